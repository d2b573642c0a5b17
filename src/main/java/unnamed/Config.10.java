/*
 * Holds the shared play state for the controlled actor: object lists, tile maps, energy, score and
 * the counters for charge, rush and hit pause. It also runs the per-frame attack logic for several
 * move sets. Each update method switches on actor.resource.stateId and reads that frame's boxes
 * from actor.resource, using attribute 1 as the kind and attributes 2 to 5 as x offset, y offset,
 * width and height. It offsets those boxes by the actor position and tests every entry of targets
 * through brain.hits, then strikes through brain.dealDamage and records each target once in
 * brain.effects. Fields such as overlayState, hitPause, rushTimer and chargeAnchor keep their
 * values between successive calls, so an attack's progress depends on these methods being called
 * repeatedly. Energy and score change only through changeEnergy and addScore, which clamp them.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class Config {
    public GameManager gameManager;
    public UiLayout actor;
    public MonsterBrain brain;
    /**
     * Every hit test in the update methods walks this list and casts each entry to PlayerState.
     */
    public ObjectList targets = new ObjectList();
    public ObjectList poolEffects = new ObjectList();
    public ObjectList bulletList = new ObjectList();
    public ObjectList effectList = new ObjectList();
    public ObjectList itemList = new ObjectList();
    public ObjectList shotList = new ObjectList();
    public ObjectList decorList = new ObjectList();
    private ObjectList cacheList = new ObjectList();
    public ObjectList markerList = new ObjectList();
    public TileMap tileMap;
    public TileMap backTileMap;
    /**
     * isBoosted is true only while this holds 33; it starts at 51.
     */
    public byte powerState = 51;
    public static byte stage;
    public TextRenderer textRenderer = new TextRenderer(PointMenuScreen.lineHeight, 0, 1);
    public NpcController npcController;
    public Grid scriptHost;
    public boolean paused = false;
    private boolean firstUpdate = true;
    private byte phase;
    /**
     * Static and shared; updateState3 resets it to 0 whenever the current animation has ended.
     */
    public static int comboIndex = -1;
    private boolean energyLocked;
    private ObjectList savedList;
    public Image portrait;
    public int targetRow;
    public Image overlayImage;
    public byte bonusSlot;
    /**
     * When index 2 is zero, changeEnergy ignores every change.
     */
    public byte[] settings;
    public int walkSpeed;
    private int dashSpeed;
    public byte actionCode;
    private MapSprite grabbedTarget;
    public int score;
    public int bonusCount;
    public boolean freeSpecial;
    /**
     * changeEnergy keeps this in 0..100; updateState3 arms the special only at exactly 100 unless
     * boosted.
     */
    public int energy;
    public int specialCost;
    private int comboStep;
    private int jumpStarted;
    private boolean holdingDirection;
    private int idleTimer;
    private int idleDelay;
    private byte[] triggerStates;
    private byte[] primaryMoves;
    private byte[] secondaryMoves;
    private byte[] hitPush;
    private byte[] hitStun;
    /**
     * updateState3 raises this while a charge runs and caps it at 90.
     */
    public int chargeLevel;
    private int chargeTimer;
    /**
     * Static; the code sets 3 when a state-21 or fire state-1 animation finishes, and 1 or 0 lead
     * to the overlay images being cleared.
     */
    public static int overlayState;
    /**
     * Holds the state id that last landed a hit, so one state does not strike again on every later
     * frame.
     */
    public int lastHitState;
    public boolean specialReady;
    private Image flashImage;
    private Image trailImage;
    private Image trailMask;
    private Image shadowImage;
    private byte pendingFlag;
    /**
     * Together with chargeRange, this bounds rush and fire movement to chargeAnchor ± chargeRange,
     * and each hit on targetRow moves it 8 in the facing direction.
     */
    private int chargeAnchor;
    private boolean chargeDone;
    private int chargeRange;
    private int rushCount;
    /**
     * Holds frames to freeze: while non-zero, rush and fire each spend a call only on decrementing
     * it.
     */
    private byte hitPause;
    private int rushTimer;
    private Viewport effectInfo;
    private Image iconImage;
    public int viewX;
    public int viewY;
    private int energyBonus;

    /**
     * Runs the moves of one move set. States 18 and 21 arm the special or advance a running
     * charge, and a finished animation returns the actor to state 7 with a step back. Otherwise it
     * queues the next moves and lets hitting boxes of kinds 1, 3 and 4 strike once per state.
     */
    public final void updateState3() {
        switch (actor.resource.stateId) {
            case 18:
                // && binds tighter than ||, so being boosted arms the special on its own, even
                // without full energy, key 32 or a clear freeSpecial.
                if (energy == 100 && hasKey(32) && !freeSpecial || isBoosted()) {
                    specialReady = true;
                }
                break;
            case 21:
                if (overlayState != 0) {
                    if (actor.resource.counter != 0) {
                        // The charge runs while both chargeTimer and the cap allow it; once either
                        // stops it, the else path clears the overlay images and
                        // actor.resource.counter.
                        if (chargeTimer != 0 && chargeLevel != 90) {
                            // Adds 2 on even frames and 8 more on every frame while flag 32 or
                            // boost holds; e.g. from 0 with the flag the level goes 10, 18, 28, …
                            // and is then capped at 90.
                            if (GameManager.frameCount % 2L == 0L) {
                                chargeLevel += 2;
                            }
                            if (hasFlag(32) || isBoosted()) {
                                chargeLevel += 8;
                            }
                            chargeLevel = chargeLevel > 90 ? 90 : chargeLevel;
                            chargeTimer--;
                            return;
                        }
                        chargeTimer = 0;
                        overlayState = 0;
                        overlayImage = null;
                        flashImage = null;
                        actor.resource.counter = 0;
                        return;
                    }
                    if (overlayState == 1) {
                        overlayState = 0;
                        overlayImage = null;
                        flashImage = null;
                    }
                    return;
                }
                break;
            default:
                break;
        }
        // The step is 20 in the opposite of the facing value (3 when facing 2, otherwise 2),
        // matching the direction convention used for dealDamage below.
        if (isCurrentAnimationDone()) {
            comboIndex = 0;
            applyActionState((byte) 7);
            if (actor.directionY == 2) {
                tryStep(20, 3);
                return;
            }
            tryStep(20, 2);
            return;
        }
        // At the end of a state's animation, the entries for stateId + 1 are applied from both
        // move tables, so each table needs an entry past every state reached here.
        if (actor.resource.isFinished()) {
            applyMoveSequence(actor.resource.stateId + 1, primaryMoves);
            applyMoveSequence(actor.resource.stateId + 1, secondaryMoves);
        }
        // All targets overlapping in the first hitting frame are struck, because lastHitState is
        // only compared once before the loop; later frames of the same state are skipped.
        if (lastHitState != actor.resource.stateId) {
            for (int box = 0; box < actor.resource.getCount(); box++) {
                short kind;
                if ((kind = actor.resource.getAttr(box, (byte) 1)) == 1 || kind == 3 || kind == 4) {
                    int boxX = actor.positionX + actor.resource.getAttr(box, (byte) 2);
                    int boxY = actor.positionY + actor.resource.getAttr(box, (byte) 3);
                    short boxWidth = actor.resource.getAttr(box, (byte) 4);
                    short boxHeight = actor.resource.getAttr(box, (byte) 5);
                    for (int n = 0; n < targets.size; n++) {
                        MapSprite target = (MapSprite) targets.get(n);
                        if (brain.hits(target, 0, boxX, boxY, boxWidth, boxHeight)) {
                            addAssetSlot(target);
                            if (isSolid(target)) {
                                // hitStun and hitPush are indexed by stateId, and only targets
                                // passing isSolid receive them.
                                brain.applyEffect(target, hitStun[actor.resource.stateId], 0);
                                brain.applyEffect(target, hitPush[actor.resource.stateId], actor.directionY);
                            }
                            int damage;
                            // State 23 uses damage factor 4 instead of 3 and adds the result of
                            // applyEffect to the target's vertical velocity; when boosted, the
                            // damage becomes target.hudScore.
                            if (actor.resource.stateId == 23) {
                                damage = computeDamage(target, 4);
                                if (isBoosted()) {
                                    damage = target.hudScore;
                                }
                                target.velocityY += brain.applyEffect(target, 50, 1);
                                updateHud();
                            } else {
                                damage = computeDamage(target, 3);
                            }
                            brain.dealDamage(target, 0, 0, damage, kind, actor.directionY == 2 ? 3 : 2, 0, 0);
                            lastHitState = actor.resource.stateId;
                            // Each target struck by an armed state 23 drains 100 energy, and
                            // changeEnergy's floor of 0 absorbs the repeated drains when several
                            // are hit at once.
                            if (specialReady && actor.resource.stateId == 23 && !isBoosted()) {
                                changeEnergy(-100);
                            }
                        }
                    }
                }
            }
        }
        // When state 21 finishes, overlayState becomes 3; if the special is armed, a charge also
        // starts from level 0 with TileMath.unitSize3 frames and counter 3.
        if (actor.resource.stateId == 21 && actor.resource.isFinished()) {
            if (specialReady) {
                chargeLevel = 0;
                chargeTimer = DrawUtil.unitSize3;
                actor.resource.counter = 3;
            }
            overlayState = 3;
        }
    }

    // Targets of types 7 to 10 take no hit effects.
    public static boolean isSolid(MapSprite target) {
        if (target.typeId != 7 && target.typeId != 8 && target.typeId != 9 && target.typeId != 10) {
            return true;
        }
        return false;
    }

    /**
     * Drives the rush move. State 0 steps 55 forward once its animation ends. States 1 and 2 sweep
     * kind-5 boxes widened by 55, move 55 per call, and bounce at the charge limit until rushCount
     * goes negative.
     */
    public final void updateAttack() {
        switch (actor.resource.stateId) {
            case 0:
                if (actor.resource.isFinished()) {
                    tryStep(55, actor.directionY);
                    drawHud();
                    return;
                }
                break;
            case 1:
            case 2:
                {
                    if (hitPause != 0) {
                        hitPause--;
                        return;
                    }
                    // Decremented on every call that isn't frozen by hitPause; once it drops below
                    // 0 at a limit, the rush ends in state 15.
                    rushCount--;
                    // While waiting at a limit, key 32 with enough energy, boost or freeSpecial
                    // skips the wait; only the unboosted case pays specialCost. When the wait
                    // reaches 0, the actor turns to the other direction and the matching animation
                    // (25 or 24) is set.
                    if (rushTimer != 0) {
                        rushTimer--;
                        if (hasKey(32) && energy >= specialCost || isBoosted() || freeSpecial) {
                            rushTimer = 0;
                            if (!isBoosted()) {
                                changeEnergy(-specialCost);
                            }
                        }
                        if (rushTimer == 0) {
                            if (actor.directionY == 2) {
                                setDirection((byte) 3);
                                actor.resource.setAttr(25, 1, (byte) 3);
                                drawHud();
                            } else {
                                setDirection((byte) 2);
                                actor.resource.setAttr(24, 1, (byte) 3);
                                drawHud();
                            }
                        }
                        if (rushTimer != 0) {
                            return;
                        }
                    }
                    actor.resource.counter = 3;
                    for (int box = 0; box < actor.resource.getCount(); box++) {
                        short kind;
                        if ((kind = actor.resource.getAttr(box, (byte) 1)) == 5) {
                            int boxX = actor.positionX + actor.resource.getAttr(box, (byte) 2);
                            int boxY = actor.positionY + actor.resource.getAttr(box, (byte) 3);
                            short boxWidth = actor.resource.getAttr(box, (byte) 4);
                            short boxHeight = actor.resource.getAttr(box, (byte) 5);
                            // Facing left, the widened box reaches 55 further back
                            if (actor.directionY == 2) {
                                boxX -= 55;
                            }
                            for (int n = 0; n < targets.size; n++) {
                                MapSprite target = (MapSprite) targets.get(n);
                                // A struck target is hidden so later passes skip it, and every
                                // target is made visible again at the next limit.
                                if (target.visible && brain.hits(target, 0, boxX, boxY, boxWidth + 55, boxHeight)) {
                                    int damage = computeDamage(target, 5);
                                    brain.dealDamage(target, 0, 0, damage, kind, actor.directionY == 2 ? 3 : 2, 8, 0);
                                    addAssetSlot(target);
                                    target.visible = false;
                                    hitPause = 1;
                                    // A hit on targetRow pushes chargeAnchor 8 further in the
                                    // facing direction, which extends the run; e.g. facing right
                                    // with anchor 100 and range 200, one hit moves the limit from
                                    // 300 to 308.
                                    if (targetRow == target.offsetY) {
                                        chargeAnchor += actor.directionY == 2 ? -8 : 8;
                                    }
                                }
                            }
                        }
                    }
                    int startX = actor.positionX;
                    tryStep(55, actor.directionY);
                    // isAtLimit both detects the end of the run and snaps the position onto it.
                    if (isAtLimit(startX)) {
                        for (int n = 0; n < targets.size; n++) {
                            MapSprite target = (MapSprite) targets.get(n);
                            target.visible = true;
                            // A direction of 6 gives each target up to six fire hits, because
                            // updateFire only strikes targets whose direction is non-zero and
                            // decrements it per hit.
                            target.direction = 6;
                        }
                        if (rushCount < 0) {
                            rushTimer = 0;
                            hitPause = 0;
                            applyActionState((byte) 15);
                            return;
                        }
                        // Before the next pass there is a 2-frame freeze, then a wait of
                        // TileMath.halfUnit calls counted by rushTimer.
                        hitPause = 2;
                        rushTimer = DrawUtil.halfUnit;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Keeps brain.effects free of duplicates by comparing references in a linear scan before
     * adding.
     */
    private void addAssetSlot(MapSprite target) {
        for (int n = 0; n < brain.effects.size; n++) {
            if ((MapSprite) brain.effects.get(n) == target) {
                return;
            }
        }
        brain.effects.add(target);
    }

    /**
     * Drives the fire move. State 1 waits on overlayState and then turns the actor around. State 2
     * sweeps kind-6 boxes widened by 55 and scatters hit positions randomly, stopping at the
     * charge limit.
     */
    public final void updateFire() {
        switch (actor.resource.stateId) {
            case 1:
                // When overlayState is 0 it is set to 3 and the call returns; at 1 it is cleared
                // and the actor turns around; any other value leaves the state waiting.
                if (overlayState != 0) {
                    if (overlayState == 1) {
                        overlayState = 0;
                        overlayImage = null;
                        if (actor.directionY == 2) {
                            setDirection((byte) 3);
                        } else {
                            setDirection((byte) 2);
                        }
                        drawHud();
                        return;
                    }
                    break;
                }
                overlayState = 3;
                return;
            case 2:
                {
                    if (hitPause != 0) {
                        hitPause--;
                        return;
                    }
                    actor.resource.counter = 3;
                    int startX = actor.positionX;
                    for (int box = 0; box < actor.resource.getCount(); box++) {
                        short kind;
                        if ((kind = actor.resource.getAttr(box, (byte) 1)) == 6) {
                            int boxX = actor.positionX + actor.resource.getAttr(box, (byte) 2);
                            int boxY = actor.positionY + actor.resource.getAttr(box, (byte) 3);
                            short boxWidth = actor.resource.getAttr(box, (byte) 4);
                            short boxHeight = actor.resource.getAttr(box, (byte) 5);
                            // Facing left, the widened box reaches 55 further back
                            if (actor.directionY == 2) {
                                boxX -= 55;
                            }
                            for (int n = 0; n < targets.size; n++) {
                                MapSprite target = (MapSprite) targets.get(n);
                                // Only targets with a non-zero direction count are struck, and
                                // each hit uses one of them up.
                                if (target.direction != 0 && brain.hits(target, 0, boxX, boxY, boxWidth + 55, boxHeight)) {
                                    int damage = computeDamage(target, 5);
                                    // Each hit is offset by random amounts in x within -45..45 and
                                    // in y within -45..15.
                                    brain.dealDamage(target, BinaryUtil.randomInt(-45, 45), BinaryUtil.randomInt(-45, 15), damage, kind, actor.directionY == 2 ? 3 : 2, 8, 0);
                                    addAssetSlot(target);
                                    hitPause = 1;
                                    target.direction--;
                                    if (targetRow == target.offsetY) {
                                        chargeAnchor += actor.directionY == 2 ? -8 : 8;
                                    }
                                }
                            }
                        }
                    }
                    tryStep(55, actor.directionY);
                    if (actor.directionY == 2) {
                        // The run continues while the actor moved and is still short of the limit.
                        // A blocked step or passing the limit snaps the actor onto the limit if it
                        // moved, then ends the charge; e.g. facing 2 with anchor 100 and range 40,
                        // a move to 55 is snapped to 60.
                        if (startX != actor.positionX && actor.positionX > chargeAnchor - chargeRange) {
                            break;
                        }
                        if (startX != actor.positionX) {
                            actor.positionX = chargeAnchor - chargeRange;
                        }
                        finishCharge();
                        return;
                    }
                    if (startX != actor.positionX && actor.positionX < chargeAnchor + chargeRange) {
                        break;
                    }
                    if (startX != actor.positionX) {
                        actor.positionX = chargeAnchor + chargeRange;
                    }
                    finishCharge();
                    break;
                }
            default:
                break;
        }
    }

    private void finishCharge() {
        // Integer.MIN_VALUE serves as a row that the comparisons with target.offsetY should not
        // match, so later hits no longer move chargeAnchor.
        targetRow = Integer.MIN_VALUE;
        trailImage = null;
        trailMask = null;
        chargeDone = true;
        flushScreen();
        applyActionState((byte) 0);
    }

    // Clamps the actor to the charge range; true once it stopped or reached the limit.
    private boolean isAtLimit(int startX) {
        // Example: facing 2 with anchor 100 and range 40, a move from 70 to 55 passes 60, so the
        // actor is set to 60 and true is returned; an unchanged position also returns true without
        // snapping.
        if (actor.directionY == 2) {
            if (startX == actor.positionX || actor.positionX <= chargeAnchor - chargeRange) {
                if (startX != actor.positionX) {
                    actor.positionX = chargeAnchor - chargeRange;
                }
                return true;
            }
        } else if (startX == actor.positionX || actor.positionX >= chargeAnchor + chargeRange) {
            if (startX != actor.positionX) {
                actor.positionX = chargeAnchor + chargeRange;
            }
            return true;
        }
        return false;
    }

    /**
     * Drives the grab move. States 2 and 3 step half of dashSpeed (a boosted 50 gives 25 per
     * call), and state 3 strikes the grabbed target. Any other state returns to state 0 facing the
     * other way once its animation ends.
     */
    public final void updateAttackRound() {
        if (isBoosted()) {
            // Boosting sets dashSpeed to 50 here, and nothing in this method sets it back.
            dashSpeed = 50;
        }
        switch (actor.resource.stateId) {
            case 0:
            case 1:
                return;
            case 2:
                {
                    setPendingAction(2);
                    tryStep(dashSpeed >> 1, actor.directionY);
                    return;
                }
            case 3:
                {
                    setPendingAction(4);
                    tryStep(dashSpeed >> 1, actor.directionY);
                    for (int n = 0; n < targets.size; n++) {
                        MapSprite target;
                        // When boosted, every visible target is thrown, not only the grabbed one;
                        // each thrown target is hidden so it is struck only once.
                        if ((target = (MapSprite) targets.get(n)).visible && (grabbedTarget == target || isBoosted())) {
                            grabbedTarget = null;
                            target.visible = false;
                            int power;
                            // Targets with stance 0 that are not type 12 or 13 take their full
                            // attackPower; the rest take a quarter, e.g. 37 >> 2 = 9.
                            if (target.stance == 0 && target.typeId != 12 && target.typeId != 13) {
                                power = target.attackPower;
                            } else {
                                power = target.attackPower >> 2;
                            }
                            brain.dealDamage(target, 0, 0, power, 8, actor.directionY == 2 ? 3 : 2, 0, 0);
                        }
                    }
                    return;
                }
            default:
                if (isCurrentAnimationDone()) {
                    setPendingAction(0);
                    if (actor.directionY == 2) {
                        setDirection((byte) 3);
                    } else {
                        setDirection((byte) 2);
                    }
                    if (isBoosted()) {}
                    applyActionState((byte) 0);
                }
                return;
        }
    }

    public final boolean isBoosted() {
        if (powerState == 33) {
            return true;
        }
        return false;
    }

    /**
     * Applies energyBonus to every accepted change, loss or gain; e.g. amount -100 with a bonus of
     * 5 applies -95, and the result is then clamped to 0..100.
     */
    public final void changeEnergy(int amount) {
        if (settings[2] == 0) {
            return;
        }
        // While Global.cameraLocked is set, losses are dropped but gains still apply.
        if (WorldMap.cameraLocked && amount < 0) {
            return;
        }
        if (energyLocked) {
            return;
        }
        int change = amount + energyBonus;
        energy += change;
        energy = energy < 0 ? 0 : energy;
        energy = energy > 100 ? 100 : energy;
    }

    public final void addScore(int amount) {
        score += amount;
        // Score is floored at 0 and has no upper cap.
        score = score < 0 ? 0 : score;
    }

    public final void addBonus(int amount) {
        bonusCount += amount;
    }

    /**
     * Items 0, 1 and 2 are worth 1, 5 and 10 points, with 1 and 2 also filling buffers 2 and 3.
     * Item 3 gives a bonus and fills bonusSlot without points, and unknown ids score 0. Every id
     * is queued as a command.
     */
    private void applyItem(int item) {
        int points = 0;
        switch (item) {
            case 0:
                points = 1;
                break;
            case 1:
                points = 5;
                fillBuffer(2);
                break;
            case 2:
                points = 10;
                fillBuffer(3);
                break;
            case 3:
                addBonus(1);
                fillBuffer(bonusSlot);
                queueCommand((byte) item);
                return;
            default:
                break;
        }
        addScore(points);
        queueCommand((byte) item);
    }

    /**
     * Reports whether the current state id appears anywhere in triggerStates, scanning linearly.
     */
    private boolean isInTriggerState() {
        for (int n = 0; n < triggerStates.length; n++) {
            if (actor.resource.stateId == triggerStates[n]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles input and the climb step each call. Key 32 jumps to state 2 unless actor.hudScore is
     * 9, with an effect spawned at the cell above the actor when jumping. Otherwise the
     * held-direction walk is tried, and the vertical rise for the current state is taken from the
     * steps tables and applied to positionY.
     */
    private void handleInput(byte[][] steps) {
        if (actor.hudScore != 9 && hasKey(32)) {
            if (isJumping()) {
                scriptHost.addEffectAt(effectInfo.type, effectInfo.frame, DrawUtil.pixelToCellX(actor.positionX), DrawUtil.pixelToCellY(actor.positionY - actor.hitHeight), 0);
            }
            applyActionState((byte) 2);
            return;
        }
        if (checkAutoFire()) {
            return;
        }
        int rise = 0;
        if (actor.resource.stateId != 0) {
            // A held direction is dropped when key 16 is pressed while not facing 2, or key 64
            // while not facing 3. While it still holds, a successful step of walkSpeed ends the
            // call.
            if (holdingDirection) {
                if (hasKey(16)) {
                    if (actor.directionY != 2) {
                        holdingDirection = false;
                    }
                } else if (hasKey(64) && actor.directionY != 3) {
                    holdingDirection = false;
                }
                if (holdingDirection && tryStep(walkSpeed, actor.directionY)) {
                    return;
                }
            }
            if (!holdingDirection) {
                tryMoveAttack();
            }
        }
        switch (actor.resource.stateId) {
            case 0:
                if (actor.resource.isFinished()) {
                    // comboStep advances on every lookup, so the rows of steps must be long enough
                    // for every index it reaches; a rise of 0 ends the climb in state 24 when
                    // jumping or 7 otherwise.
                    rise = DrawUtil.findNearestSide(actor.positionX, actor.positionY - actor.hitHeight, actor.hitWidth, steps[0][comboStep++], 0);
                    actor.resource.setAttr(actor.resource.animIndex, 1, (byte) 3);
                    if (rise == 0) {
                        if (isJumping()) {
                            applyActionState((byte) 24);
                            break;
                        }
                        applyActionState((byte) 7);
                    }
                }
                break;
            case 1:
                if (jumpStarted == 0) {
                    jumpStarted = 1;
                }
                // Once comboStep reaches 2, it restarts at 0 and the lookups switch to steps[1]
                // with animation attribute 2; state 2 then stops at comboStep 3.
                if (comboStep == 2) {
                    comboStep = 0;
                    rise = DrawUtil.findNearestSide(actor.positionX, actor.positionY - actor.hitHeight, actor.hitWidth, steps[1][comboStep++], 0);
                    actor.resource.setAttr(actor.resource.animIndex, 2, (byte) 3);
                } else {
                    rise = DrawUtil.findNearestSide(actor.positionX, actor.positionY - actor.hitHeight, actor.hitWidth, steps[0][comboStep++], 0);
                }
                if (rise == 0) {
                    if (isJumping()) {
                        applyActionState((byte) 24);
                        break;
                    }
                    applyActionState((byte) 7);
                }
                break;
            case 2:
                if (comboStep == 3) {
                    if (isJumping()) {
                        applyActionState((byte) 24);
                        return;
                    }
                    applyActionState((byte) 7);
                    return;
                }
                if ((rise = DrawUtil.findNearestSide(actor.positionX, actor.positionY - actor.hitHeight, actor.hitWidth, steps[1][comboStep++], 0)) == 0) {
                    if (isJumping()) {
                        applyActionState((byte) 24);
                        break;
                    }
                    applyActionState((byte) 7);
                }
                break;
            default:
                break;
        }
        // The rise is subtracted, so a positive rise moves the actor up, and hitsObstacle then
        // checks that same offset.
        actor.positionY -= rise;
        hitsObstacle(0, rise);
    }
}
