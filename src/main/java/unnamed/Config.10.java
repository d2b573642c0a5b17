/*
 * Holds the shared play state for the controlled actor: object lists, tile maps, energy, score and
 * the counters for charge, rush and hit pause. It also runs the per-frame attack logic for several
 * move sets. Each update method switches on player.font.frameIndex and reads that frame's boxes
 * from player.font, using attribute 1 as the kind and attributes 2 to 5 as x offset, y offset,
 * width and height. It offsets those boxes by the actor position and tests every entry of units
 * through collider.checkHit, then strikes through collider.takeHit and records each target once in
 * collider.effects. Fields such as flashCount, hitPause, holdTicks and centerX keep their
 * values between successive calls, so an attack's progress depends on these methods being called
 * repeatedly. Energy and score change only through changeEnergy and addScore, which clamp them.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class Config {
    public GameManager engine;
    public UiLayout player;
    public MonsterBrain collider;
    /**
     * Every hit test in the update methods walks this list and casts each entry to MapSprite.
     */
    public ObjectList units = new ObjectList();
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
    public byte state = 51;
    public static byte difficulty;
    public TextRenderer background = new TextRenderer(PointMenuScreen.lineHeight, 0, 1);
    public NpcController hud;
    public Grid fileStore;
    private boolean running = true;
    /**
     * Static and shared; updateState3 resets it to 0 whenever the current animation has ended.
     */
    public static int lastAction = -1;
    private boolean confirmed;
    private ObjectList buffer;
    public Image portrait;
    public int currentLevelId;
    public Image overlayImage;
    public byte stageFlag;
    /**
     * When index 2 is zero, changeEnergy ignores every change.
     */
    public byte[] autoFireFlags;
    public int attackRange;
    private int delayTimer;
    public byte actionCode;
    private MapSprite selectedUnit;
    public int points;
    public int bonus;
    public boolean gameOver;
    /**
     * changeEnergy keeps this in 0..100; updateState3 arms the special only at exactly 100 unless
     * boosted.
     */
    public int gold;
    public int rewardA;
    private int comboCounter;
    private int attackPhase;
    private boolean airborne;
    private int idleTimer;
    private int idleDelay;
    private byte[] triggerStates;
    private byte[] combo2Sequence;
    private byte[] airSequence;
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
    public static int flashCount;
    /**
     * Holds the state id that last landed a hit, so one state does not strike again on every later
     * frame.
     */
    public int elapsed;
    public boolean isBlocking;
    private Image flashImage;
    private Image cursorFrameA;
    private Image cursorFrameB;
    private Image shadowImage;
    private byte pendingFlag;
    /**
     * Together with range, this bounds rush and fire movement to centerX ± range,
     * and each hit on currentLevelId moves it 8 in the facing direction.
     */
    private int centerX;
    private boolean cameraLerping;
    private int range;
    private int effectTimer;
    /**
     * Holds frames to freeze: while non-zero, rush and fire each spend a call only on decrementing
     * it.
     */
    private byte hitPause;
    private int holdTicks;
    private Viewport cursor;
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
        switch (player.font.frameIndex) {
            case 18:
                // && binds tighter than ||, so being boosted arms the special on its own, even
                // without full energy, key 32 or a clear gameOver.
                if (gold == 100 && hasKey(32) && !gameOver || isBoosted()) {
                    isBlocking = true;
                }
                break;
            case 21:
                if (flashCount != 0) {
                    if (player.font.mode != 0) {
                        // The charge runs while both chargeTimer and the cap allow it; once either
                        // stops it, the else path clears the overlay images and
                        // player.font.mode.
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
                        flashCount = 0;
                        overlayImage = null;
                        flashImage = null;
                        player.font.mode = 0;
                        return;
                    }
                    if (flashCount == 1) {
                        flashCount = 0;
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
        // matching the direction convention used for takeHit below.
        if (isCurrentAnimationDone()) {
            lastAction = 0;
            applyActionState((byte) 7);
            if (player.alignment == 2) {
                tryStep(20, 3);
                return;
            }
            tryStep(20, 2);
            return;
        }
        // At the end of a state's animation, the entries for frameIndex + 1 are applied from both
        // move tables, so each table needs an entry past every state reached here.
        if (player.font.isFinished()) {
            applyMoveSequence(player.font.frameIndex + 1, combo2Sequence);
            applyMoveSequence(player.font.frameIndex + 1, airSequence);
        }
        // All targets overlapping in the first hitting frame are struck, because elapsed is
        // only compared once before the loop; later frames of the same state are skipped.
        if (elapsed != player.font.frameIndex) {
            for (int box = 0; box < player.font.currentTicks(); box++) {
                short kind;
                if ((kind = player.font.getTicks(box, (byte) 1)) == 1 || kind == 3 || kind == 4) {
                    int boxX = player.cellWidth + player.font.getTicks(box, (byte) 2);
                    int boxY = player.cellHeight + player.font.getTicks(box, (byte) 3);
                    short boxWidth = player.font.getTicks(box, (byte) 4);
                    short boxHeight = player.font.getTicks(box, (byte) 5);
                    for (int n = 0; n < units.size; n++) {
                        MapSprite target = (MapSprite) units.get(n);
                        if (collider.checkHit(target, 0, boxX, boxY, boxWidth, boxHeight)) {
                            addAssetSlot(target);
                            if (isSolid(target)) {
                                // hitStun and hitPush are indexed by frameIndex, and only targets
                                // passing isSolid receive them.
                                collider.moveEntity(target, hitStun[player.font.frameIndex], 0);
                                collider.moveEntity(target, hitPush[player.font.frameIndex], player.alignment);
                            }
                            int damage;
                            // State 23 uses damage factor 4 instead of 3 and adds the result of
                            // moveEntity to the target's vertical velocity; when boosted, the
                            // damage becomes target.velocityX.
                            if (player.font.frameIndex == 23) {
                                damage = computeDamage(target, 4);
                                if (isBoosted()) {
                                    damage = target.velocityX;
                                }
                                target.boundsHeight += collider.moveEntity(target, 50, 1);
                                updateHud();
                            } else {
                                damage = computeDamage(target, 3);
                            }
                            collider.takeHit(target, 0, 0, damage, kind, player.alignment == 2 ? 3 : 2, 0, 0);
                            elapsed = player.font.frameIndex;
                            // Each target struck by an armed state 23 drains 100 energy, and
                            // changeEnergy's floor of 0 absorbs the repeated drains when several
                            // are hit at once.
                            if (isBlocking && player.font.frameIndex == 23 && !isBoosted()) {
                                changeEnergy(-100);
                            }
                        }
                    }
                }
            }
        }
        // When state 21 finishes, flashCount becomes 3; if the special is armed, a charge also
        // starts from level 0 with DrawUtil.unitSize3 frames and mode 3.
        if (player.font.frameIndex == 21 && player.font.isFinished()) {
            if (isBlocking) {
                chargeLevel = 0;
                chargeTimer = DrawUtil.unitSize3;
                player.font.mode = 3;
            }
            flashCount = 3;
        }
    }

    // Targets of types 7 to 10 take no hit effects.
    public static boolean isSolid(MapSprite target) {
        if (target.hudScore != 7 && target.hudScore != 8 && target.hudScore != 9 && target.hudScore != 10) {
            return true;
        }
        return false;
    }

    /**
     * Drives the rush move. State 0 steps 55 forward once its animation ends. States 1 and 2 sweep
     * kind-5 boxes widened by 55, move 55 per call, and bounce at the charge limit until effectTimer
     * goes negative.
     */
    public final void updateAttack() {
        switch (player.font.frameIndex) {
            case 0:
                if (player.font.isFinished()) {
                    tryStep(55, player.alignment);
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
                    effectTimer--;
                    // While waiting at a limit, key 32 with enough energy, boost or gameOver
                    // skips the wait; only the unboosted case pays rewardA. When the wait
                    // reaches 0, the actor turns to the other direction and the matching animation
                    // (25 or 24) is set.
                    if (holdTicks != 0) {
                        holdTicks--;
                        if (hasKey(32) && gold >= rewardA || isBoosted() || gameOver) {
                            holdTicks = 0;
                            if (!isBoosted()) {
                                changeEnergy(-rewardA);
                            }
                        }
                        if (holdTicks == 0) {
                            if (player.alignment == 2) {
                                setDirection((byte) 3);
                                player.font.setSequenceAndFrame(25, 1, (byte) 3);
                                drawHud();
                            } else {
                                setDirection((byte) 2);
                                player.font.setSequenceAndFrame(24, 1, (byte) 3);
                                drawHud();
                            }
                        }
                        if (holdTicks != 0) {
                            return;
                        }
                    }
                    player.font.mode = 3;
                    for (int box = 0; box < player.font.currentTicks(); box++) {
                        short kind;
                        if ((kind = player.font.getTicks(box, (byte) 1)) == 5) {
                            int boxX = player.cellWidth + player.font.getTicks(box, (byte) 2);
                            int boxY = player.cellHeight + player.font.getTicks(box, (byte) 3);
                            short boxWidth = player.font.getTicks(box, (byte) 4);
                            short boxHeight = player.font.getTicks(box, (byte) 5);
                            // Facing left, the widened box reaches 55 further back
                            if (player.alignment == 2) {
                                boxX -= 55;
                            }
                            for (int n = 0; n < units.size; n++) {
                                MapSprite target = (MapSprite) units.get(n);
                                // A struck target is hidden so later passes skip it, and every
                                // target is made visible again at the next limit.
                                if (target.visible && collider.checkHit(target, 0, boxX, boxY, boxWidth + 55, boxHeight)) {
                                    int damage = computeDamage(target, 5);
                                    collider.takeHit(target, 0, 0, damage, kind, player.alignment == 2 ? 3 : 2, 8, 0);
                                    addAssetSlot(target);
                                    target.visible = false;
                                    hitPause = 1;
                                    // A hit on currentLevelId pushes centerX 8 further in the
                                    // facing direction, which extends the run; e.g. facing right
                                    // with anchor 100 and range 200, one hit moves the limit from
                                    // 300 to 308.
                                    if (currentLevelId == target.offsetY) {
                                        centerX += player.alignment == 2 ? -8 : 8;
                                    }
                                }
                            }
                        }
                    }
                    int startX = player.cellWidth;
                    tryStep(55, player.alignment);
                    // isAtLimit both detects the end of the run and snaps the position onto it.
                    if (isAtLimit(startX)) {
                        for (int n = 0; n < units.size; n++) {
                            MapSprite target = (MapSprite) units.get(n);
                            target.visible = true;
                            // A fireHits of 6 gives each target up to six fire hits, because
                            // updateFire only strikes targets whose fireHits is non-zero and
                            // decrements it per hit.
                            target.fireHits = 6;
                        }
                        if (effectTimer < 0) {
                            holdTicks = 0;
                            hitPause = 0;
                            applyActionState((byte) 15);
                            return;
                        }
                        // Before the next pass there is a 2-frame freeze, then a wait of
                        // DrawUtil.halfUnit calls counted by holdTicks.
                        hitPause = 2;
                        holdTicks = DrawUtil.halfUnit;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Keeps collider.effects free of duplicates by comparing references in a linear scan before
     * adding.
     */
    private void addAssetSlot(MapSprite target) {
        for (int n = 0; n < collider.effects.size; n++) {
            if ((MapSprite) collider.effects.get(n) == target) {
                return;
            }
        }
        collider.effects.add(target);
    }

    /**
     * Drives the fire move. State 1 waits on flashCount and then turns the actor around. State 2
     * sweeps kind-6 boxes widened by 55 and scatters hit positions randomly, stopping at the
     * charge limit.
     */
    public final void updateFire() {
        switch (player.font.frameIndex) {
            case 1:
                // When flashCount is 0 it is set to 3 and the call returns; at 1 it is cleared
                // and the actor turns around; any other value leaves the state waiting.
                if (flashCount != 0) {
                    if (flashCount == 1) {
                        flashCount = 0;
                        overlayImage = null;
                        if (player.alignment == 2) {
                            setDirection((byte) 3);
                        } else {
                            setDirection((byte) 2);
                        }
                        drawHud();
                        return;
                    }
                    break;
                }
                flashCount = 3;
                return;
            case 2:
                {
                    if (hitPause != 0) {
                        hitPause--;
                        return;
                    }
                    player.font.mode = 3;
                    int startX = player.cellWidth;
                    for (int box = 0; box < player.font.currentTicks(); box++) {
                        short kind;
                        if ((kind = player.font.getTicks(box, (byte) 1)) == 6) {
                            int boxX = player.cellWidth + player.font.getTicks(box, (byte) 2);
                            int boxY = player.cellHeight + player.font.getTicks(box, (byte) 3);
                            short boxWidth = player.font.getTicks(box, (byte) 4);
                            short boxHeight = player.font.getTicks(box, (byte) 5);
                            // Facing left, the widened box reaches 55 further back
                            if (player.alignment == 2) {
                                boxX -= 55;
                            }
                            for (int n = 0; n < units.size; n++) {
                                MapSprite target = (MapSprite) units.get(n);
                                // Only targets with a non-zero fireHits count are struck, and
                                // each hit uses one of them up.
                                if (target.fireHits != 0 && collider.checkHit(target, 0, boxX, boxY, boxWidth + 55, boxHeight)) {
                                    int damage = computeDamage(target, 5);
                                    // Each hit is offset by random amounts in x within -45..45 and
                                    // in y within -45..15.
                                    collider.takeHit(target, BinaryUtil.randomInt(-45, 45), BinaryUtil.randomInt(-45, 15), damage, kind, player.alignment == 2 ? 3 : 2, 8, 0);
                                    addAssetSlot(target);
                                    hitPause = 1;
                                    target.fireHits--;
                                    if (currentLevelId == target.offsetY) {
                                        centerX += player.alignment == 2 ? -8 : 8;
                                    }
                                }
                            }
                        }
                    }
                    tryStep(55, player.alignment);
                    if (player.alignment == 2) {
                        // The run continues while the actor moved and is still short of the limit.
                        // A blocked step or passing the limit snaps the actor onto the limit if it
                        // moved, then ends the charge; e.g. facing 2 with anchor 100 and range 40,
                        // a move to 55 is snapped to 60.
                        if (startX != player.cellWidth && player.cellWidth > centerX - range) {
                            break;
                        }
                        if (startX != player.cellWidth) {
                            player.cellWidth = centerX - range;
                        }
                        finishCharge();
                        return;
                    }
                    if (startX != player.cellWidth && player.cellWidth < centerX + range) {
                        break;
                    }
                    if (startX != player.cellWidth) {
                        player.cellWidth = centerX + range;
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
        // match, so later hits no longer move centerX.
        currentLevelId = Integer.MIN_VALUE;
        cursorFrameA = null;
        cursorFrameB = null;
        cameraLerping = true;
        flushScreen();
        applyActionState((byte) 0);
    }

    // Clamps the actor to the charge range; true once it stopped or reached the limit.
    private boolean isAtLimit(int startX) {
        // Example: facing 2 with anchor 100 and range 40, a move from 70 to 55 passes 60, so the
        // actor is set to 60 and true is returned; an unchanged position also returns true without
        // snapping.
        if (player.alignment == 2) {
            if (startX == player.cellWidth || player.cellWidth <= centerX - range) {
                if (startX != player.cellWidth) {
                    player.cellWidth = centerX - range;
                }
                return true;
            }
        } else if (startX == player.cellWidth || player.cellWidth >= centerX + range) {
            if (startX != player.cellWidth) {
                player.cellWidth = centerX + range;
            }
            return true;
        }
        return false;
    }

    /**
     * Drives the grab move. States 2 and 3 step half of delayTimer (a boosted 50 gives 25 per
     * call), and state 3 strikes the grabbed target. Any other state returns to state 0 facing the
     * other way once its animation ends.
     */
    public final void updateAttackRound() {
        if (isBoosted()) {
            // Boosting sets delayTimer to 50 here, and nothing in this method sets it back.
            delayTimer = 50;
        }
        switch (player.font.frameIndex) {
            case 0:
            case 1:
                return;
            case 2:
                {
                    setPendingAction(2);
                    tryStep(delayTimer >> 1, player.alignment);
                    return;
                }
            case 3:
                {
                    setPendingAction(4);
                    tryStep(delayTimer >> 1, player.alignment);
                    for (int n = 0; n < units.size; n++) {
                        MapSprite target;
                        // When boosted, every visible target is thrown, not only the grabbed one;
                        // each thrown target is hidden so it is struck only once.
                        if ((target = (MapSprite) units.get(n)).visible && (selectedUnit == target || isBoosted())) {
                            selectedUnit = null;
                            target.visible = false;
                            int power;
                            // Targets with superArmor 0 that are not type 12 or 13 take their full
                            // velocityY; the rest take a quarter, e.g. 37 >> 2 = 9.
                            if (target.superArmor == 0 && target.hudScore != 12 && target.hudScore != 13) {
                                power = target.velocityY;
                            } else {
                                power = target.velocityY >> 2;
                            }
                            collider.takeHit(target, 0, 0, power, 8, player.alignment == 2 ? 3 : 2, 0, 0);
                        }
                    }
                    return;
                }
            default:
                if (isCurrentAnimationDone()) {
                    setPendingAction(0);
                    if (player.alignment == 2) {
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
        if (state == 33) {
            return true;
        }
        return false;
    }

    /**
     * Applies energyBonus to every accepted change, loss or gain; e.g. amount -100 with a bonus of
     * 5 applies -95, and the result is then clamped to 0..100.
     */
    public final void changeEnergy(int amount) {
        if (autoFireFlags[2] == 0) {
            return;
        }
        // While WorldMap.cameraLocked is set, losses are dropped but gains still apply.
        if (WorldMap.cameraLocked && amount < 0) {
            return;
        }
        if (confirmed) {
            return;
        }
        int change = amount + energyBonus;
        gold += change;
        gold = gold < 0 ? 0 : gold;
        gold = gold > 100 ? 100 : gold;
    }

    public final void addScore(int amount) {
        points += amount;
        // Score is floored at 0 and has no upper cap.
        points = points < 0 ? 0 : points;
    }

    public final void addBonus(int amount) {
        bonus += amount;
    }

    /**
     * Items 0, 1 and 2 are worth 1, 5 and 10 points, with 1 and 2 also filling buffers 2 and 3.
     * Item 3 gives a bonus and refills stageFlag units without points, and unknown ids score 0.
     * Every id is queued as a command.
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
                fillBuffer(stageFlag);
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
            if (player.font.frameIndex == triggerStates[n]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles input and the climb step each call. Key 32 jumps to state 2 unless player.mode is
     * 9, with an effect spawned at the cell above the actor when jumping. Otherwise the
     * held-direction walk is tried, and the vertical rise for the current state is taken from the
     * steps tables and applied to cellHeight.
     */
    private void handleInput(byte[][] steps) {
        if (player.mode != 9 && hasKey(32)) {
            if (isJumping()) {
                fileStore.addEffectAt(cursor.offsetX, cursor.offsetY, DrawUtil.pixelToCellX(player.cellWidth), DrawUtil.pixelToCellY(player.cellHeight - player.columns), 0);
            }
            applyActionState((byte) 2);
            return;
        }
        if (checkAutoFire()) {
            return;
        }
        int rise = 0;
        if (player.font.frameIndex != 0) {
            // A held direction is dropped when key 16 is pressed while not facing 2, or key 64
            // while not facing 3. While it still holds, a successful step of attackRange ends the
            // call.
            if (airborne) {
                if (hasKey(16)) {
                    if (player.alignment != 2) {
                        airborne = false;
                    }
                } else if (hasKey(64) && player.alignment != 3) {
                    airborne = false;
                }
                if (airborne && tryStep(attackRange, player.alignment)) {
                    return;
                }
            }
            if (!airborne) {
                tryMoveAttack();
            }
        }
        switch (player.font.frameIndex) {
            case 0:
                if (player.font.isFinished()) {
                    // comboCounter advances on every lookup, so the rows of steps must be long enough
                    // for every index it reaches; a rise of 0 ends the climb in state 24 when
                    // jumping or 7 otherwise.
                    rise = DrawUtil.findNearestSide(player.cellWidth, player.cellHeight - player.columns, player.padding, steps[0][comboCounter++], 0);
                    player.font.setSequenceAndFrame(player.font.sequence, 1, (byte) 3);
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
                if (attackPhase == 0) {
                    attackPhase = 1;
                }
                // Once comboCounter reaches 2, it restarts at 0 and the lookups switch to steps[1]
                // with animation attribute 2; state 2 then stops at comboCounter 3.
                if (comboCounter == 2) {
                    comboCounter = 0;
                    rise = DrawUtil.findNearestSide(player.cellWidth, player.cellHeight - player.columns, player.padding, steps[1][comboCounter++], 0);
                    player.font.setSequenceAndFrame(player.font.sequence, 2, (byte) 3);
                } else {
                    rise = DrawUtil.findNearestSide(player.cellWidth, player.cellHeight - player.columns, player.padding, steps[0][comboCounter++], 0);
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
                if (comboCounter == 3) {
                    if (isJumping()) {
                        applyActionState((byte) 24);
                        return;
                    }
                    applyActionState((byte) 7);
                    return;
                }
                if ((rise = DrawUtil.findNearestSide(player.cellWidth, player.cellHeight - player.columns, player.padding, steps[1][comboCounter++], 0)) == 0) {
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
        player.cellHeight -= rise;
        hitsObstacle(0, rise);
    }
}
