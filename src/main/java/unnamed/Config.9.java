/*
 * Runs the player's per-tick game logic over shared world state: the player's current animation
 * frame and mode drive attacks, tile checks, falls and HUD output. Hitboxes come from
 * `player.font`, where `getTicks(i, n)` reads field n of box i (1 type, 2 x offset, 3 y offset, 4
 * width, 5 height). These boxes are tested against the `units`, `projectiles`, `effects` and
 * `coinList` lists. Platform searches record the chosen platform in `activePlatform`, which the
 * clamp methods then read, so a search must run before any clamp. `updatePlayerState` dispatches
 * on `player.mode` and uses the counters that `decayTimers` winds down each tick.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class Config {
    public GameManager  engine;
    public WorldMap     level;
    public UiLayout     player;
    public MonsterBrain collider;
    /**
     * Holds `PlayerState` objects; every loop here casts its entries to that type and hits only
     * those whose `velocityX` is non-zero.
     */
    public ObjectList units      = new ObjectList();
    public ObjectList items      = new ObjectList();
    /**
     * Holds `Viewport` platforms, treated as boxes with centre x `viewWidth`, half-width
     * `targetX`, bottom `viewHeight` and height `targetY`. The `frame` field selects which
     * searches consider a platform.
     */
    public  ObjectList effects    = new ObjectList();
    public  ObjectList enemies    = new ObjectList();
    public  ObjectList items2     = new ObjectList();
    /**
     * Holds `ActorData` walls; `findWallDistance` uses only entries whose `directionX` is 0, with
     * centre `positionX`, half-width `timer`, bottom `positionY` and height `count`.
     */
    public  ObjectList coinList   = new ObjectList();
    /**
     * Holds `ActorData` objects with their own frame-0 hitbox; `directionX` decides which
     * `colorIndex` or target type each one answers to.
     */
    public ObjectList projectiles = new ObjectList();
    public ObjectList clickedKeys = new ObjectList();
    public ObjectList hudText    = new ObjectList(); // displayable thing list
    private ObjectList pendingEvents = new ObjectList();
    public ObjectList dialogs     = new ObjectList();
    public TileMap      hitEffect;
    public TileMap      ashEffect;
    public Animation    actionIcon;
    public Animation    leachBloodEffect;
    public TileMap      downButton;
    public Grid              fileStore;
    private boolean     running = true;
    private Image     backgroundImage2;
    private Image      fontImage;
    /**
     * Set to +2 or -2 by facing during certain attack frames of mode 2.
     */
    private int panOffset;
    private ObjectList buffer;
    public Image      backgroundImage;
    public int currentLevelId;
    public byte[] stepPattern;
    private Image overlayImage;
    /**
     * Counts down by one per eligible tick in `decayTimers` and stops at zero.
     */
    private int jumpTimer;
    private int idleTimer;
    private boolean bannerVisible;
    public byte bufferStart;
    public byte ammo;
    public byte stageFlag;
    private boolean bannerVisible2;
    public static int[] anchorY;
    public int attackRange;
    /**
     * Raised during an attack hit to the largest distance-based value seen, and reset to
     * `Integer.MIN_VALUE` by `decayTimers` whenever the player is outside modes 2 and 16.
     */
    private int attackCooldown2;
    private           byte airState;
    public byte colorIndex;
    public byte[][] abilityFlags;
    private int menuState;
    /**
     * When this countdown is already zero, `decayTimers` resets `menuState` to 0 and `comboTimer`
     * to 30.
     */
    private int hitTimer;
    private int comboTimer;
    public int dragX;
    public int dragY;
    private int delayTicks;
    private int holdTicks;
    private int repeatTicks;
    private int attackPhase;
    private boolean airborne;
    private int shakeTicks;
    private int flashTicks;
    /**
     * Indexed by the current animation frame; only negative entries cause movement, and their
     * magnitude is the upward step.
     */
    private byte[] pushTable;
    /**
     * A frame index at or above zero turns on `applyPushback`; -1 turns it off.
     */
    private  int lastDirection;
    private int crouchState;
    private byte[] attackSequence;
    private boolean airborne2;
    private boolean blockFlag;
    /**
     * Frame index of the last frame that landed a hit, so one attack frame cannot hit again on
     * later ticks.
     */
    public int elapsed;
    /**
     * Set to 5 on each hit and counted down in trigger states until the player returns to idle.
     */
    private int pendingState;
    public  static boolean introActive;
    private int comboStep;
    private int endTimer;
    /**
     * Each entry selects which input mask must be present for the next combo step. It is read one
     * position ahead of `burstTimer`.
     */
    private static int[] charIndices;
    private  int autoMode;
    private int     burstTimer;
    private boolean introPlayed;
    private Image      cursorFrameA;
    private Image      cursorFrameB;
    private Image shadowImage;
    private static final int HUD_WIDTH;
    private byte cursorFrameReset;
    private Viewport cursor;
    /**
     * Index within `effects` of the platform stored in `cursor` by the last successful
     * `findLandingPlatform`.
     */
    private int landingIndex;
    /**
     * Platform chosen by `findNearestPlatformDistance`; `clampHorizontal`, `clampAgainstPlatforms`
     * and `isOverlappingPlatform` read it without a null check.
     */
    private Viewport activePlatform;
    public  int            elapsed2;
    private  boolean dialogOpen;


    /**
     * Applies the player's type-1 hitbox to projectiles whose `directionX` matches the current
     * `colorIndex` (2 with 1, 3 with 2). Each projectile waits out its `health` countdown before
     * it can be struck. When the animation reaches `fireFrameIndex`, the animation loops while key
     * 32 is held; otherwise every countdown is rearmed and the player goes idle.
     */
    private void updateProjectiles(int fireFrameIndex) {
        int x = 0;
        int y = 0;
        short w = 0;
        short h = 0;

        // Later type-1 boxes overwrite earlier ones, so the last one in the frame wins. With no
        // type-1 box, x, y, w and h stay 0.
        for (int i = 0; i < player.font.currentTicks(); ++i) {
            if ((player.font.getTicks(i, (byte) 1)) == 1) {
                x = player.cellWidth + player.font.getTicks(i, (byte) 2);
                y = player.cellHeight + player.font.getTicks(i, (byte) 3);
                w = player.font.getTicks(i, (byte) 4);
                h = player.font.getTicks(i, (byte) 5);
            }
        }

        for (int i = 0; i < projectiles.size; ++i) {
            ActorData e = (ActorData) projectiles.get(i);
            if (colorIndex == 2 && e.directionX == 1) {
                // `health` acts as a per-projectile delay here: it falls by one per call and
                // blocks hits until it reaches 0.
                if (e.health != 0) {
                    --e.health;
                } else if (BinaryUtil.rectsOverlap(x, y, w, h, e.positionX + e.animation.getTicks(0, (byte) 2), e.positionY + e.animation.getTicks(0, (byte) 3), e.animation.getTicks(0, (byte) 4), e.animation.getTicks(0, (byte) 5))) {
                    fileStore.setStatus(e.defense, 2);
                }
            } else if (colorIndex == 3 && e.directionX == 2) {
                if (e.health != 0) {
                    --e.health;
                } else if (BinaryUtil.rectsOverlap(x, y, w, h, e.positionX + e.animation.getTicks(0, (byte) 2), e.positionY + e.animation.getTicks(0, (byte) 3), e.animation.getTicks(0, (byte) 4), e.animation.getTicks(0, (byte) 5))) {
                    fileStore.setStatus(e.defense, 0);
                    fileStore.addEffectAt(e.defense, e.level, DrawUtil.pixelToCellY(e.positionX), DrawUtil.pixelToCellX(e.positionY - e.count), 0);
                }
            }
        }

        // Holding key 32 restarts the sequence at frame 2, so the fire frame repeats while the key
        // is held.
        if (player.font.frameIndex == fireFrameIndex) {
            if (hasKey(32)) {
                player.font.setSequenceAndFrame(player.font.sequence, 2, (byte) 0);
            } else {
                for (int i = 0; i < projectiles.size; ++i) {
                    ActorData e = (ActorData) projectiles.get(i);
                    // Every projectile gets the same delay back, so none of them can be struck
                    // again until it counts down.
                    e.health = DrawUtil.unitSize1;
                }

                applyActionState((byte) 0);
            }
        }

    }

    /**
     * Looks for tile 12 under the player and starts the turn state it maps to, except in the
     * listed modes where this check is skipped.
     */
    private void checkSpecialTile() {
        if (level == null || level.tileMap == null) {
            return;
        }

        if (player.mode != 1 && player.mode != 12 && player.mode != 13 && player.mode != 15 && player.mode != 16 && player.mode != 17 && player.mode != 18 && player.mode != 27) {
            // The bounds are inclusive of `mapWidth` and `mapHeight`, so a player exactly on the
            // far edge is still checked.
            if (player.cellWidth >= 0 && player.cellWidth <= level.mapWidth && player.cellHeight >= 0 && player.cellHeight <= level.mapHeight) {
                int pos = -1;

                // Samples three points, at `cellWidth` minus `padding`, at `cellWidth` and at
                // `cellWidth` plus `padding`; the `pos == -1` guard stops the search at the first
                // match.
                for (int i = -1; i < 2; ++i) {
                    if (pos == -1) {
                        int tile;
                        // Modes 3 and 23 test the tile at the top of the player box (`cellHeight -
                        // columns`); all other modes test at `cellHeight`.
                        if (player.mode != 3 && player.mode != 23) {
                            tile = DrawUtil.tileAtPixel(player.cellWidth + i * player.padding, player.cellHeight);
                            pos = tile == 12 ? 12 : -1;
                        } else {
                            tile = DrawUtil.tileAtPixel(player.cellWidth + i * player.padding, player.cellHeight - player.columns);
                            pos = tile == 12 ? 12 : -1;
                        }
                    }
                }

                if (pos != -1) {
                    performTurn(tileToState(pos), 0, player.alignment);
                }

            }
        }
    }

    /**
     * Only tile 12 maps to a state (5); every other value gives 0.
     */
    private static int tileToState(int i) {
        int s = 0;
        switch(i) {
            case 12:
                s = 5;
        }

        return s;
    }

    /**
     * With the camera locked, lifts the player by `attackRange` and keeps the box top from going
     * above 0; otherwise enters a falling state.
     */
    private void applyFall() {
        if (level.cameraLocked) {
            player.cellHeight -= attackRange;
            // Example: `cellHeight` 20, `columns` 30, `attackRange` 5 gives 15, and since 15 - 30
            // < 0 the result becomes 30, leaving the top at 0.
            player.cellHeight = player.cellHeight - player.columns < 0 ? player.columns : player.cellHeight;
            updateLastY();
        } else {
            // A fall that starts during a jump uses state 23; any other fall uses state 3.
            if (isJumping()) {
                applyActionState((byte) 23);
            } else {
                applyActionState((byte) 3);
            }

            airState = 0;
        }
    }

    private void updateCombo() {
        // Every value of `comboStep` reaches `setPendingAction(10)`, because cases 0 and 1 fall
        // into default.
        if (introActive) {
            switch(comboStep) {
                case 0:
                case 1:
                default:
                    setPendingAction(10);
            }

            // 340 is the sum of the four masks tested below (4 + 16 + 256 + 64).
            if (comboStep == 2 && hasFlag(340)) {
                int pass = 0;
                // The entry after `burstTimer` picks which mask must be present: 0 needs 4, 1
                // needs 16, 2 needs 256 and 3 needs 64.
                switch(charIndices[burstTimer + 1]) {
                    case 0:
                        if (hasFlag(4)) {
                            pass = 1;
                        }
                        break;
                    case 1:
                        if (hasFlag(16)) {
                            pass = 1;
                        }
                        break;
                    case 2:
                        if (hasFlag(256)) {
                            pass = 1;
                        }
                        break;
                    case 3:
                        if (hasFlag(64)) {
                            pass = 1;
                        }
                }

                if (pass != 0) {
                    ++burstTimer;
                    // Reaching the last index finishes the sequence: `endTimer` is loaded and the
                    // intro and dialog flags are cleared.
                    if (burstTimer == charIndices.length - 1) {
                        endTimer = HUD_WIDTH - 1;
                        introPlayed = false;
                        dialogOpen = false;
                    }
                } else if (!dialogOpen) {
                    introPlayed = false;
                }
            }
        }

    }

    /**
     * Winds down the hit, drag and jump counters once per tick, but only when `autoMode` is -1 or
     * 0, the mode is not 12, 16, 17 or 18, and no intro is running.
     */
    private void decayTimers() {
        if ((autoMode == -1 || autoMode == 0) && player.mode != 12 && player.mode != 16 && player.mode != 17 && player.mode != 18 && !introActive) {
            // The reset of `menuState` and `comboTimer` happens on the call after the countdown
            // reaches zero, not on the decrement that reaches it.
            if (hitTimer != 0) {
                --hitTimer;
            } else {
                menuState = 0;
                comboTimer = 30;
            }

            if (dragY != 0) {
                --dragY;
            } else {
                dragX = 0;
            }

            if (jumpTimer != 0) {
                --jumpTimer;
            }

            // Outside modes 2 and 16, the accumulated attack value is reset so the next attack
            // starts from the minimum.
            if (!introActive && player.mode != 2 && player.mode != 16) {
                attackCooldown2 = Integer.MIN_VALUE;
            }

        }
    }

    private void resetTarget() {
        activePlatform = null;
        applyActionState((byte) 0);
    }

    /**
     * Shortens a horizontal sweep of width `targetDx` so it stops one pixel before any unit it
     * would overlap. The vertical span is taken from `activePlatform`. When `dx` is 2 the sweep
     * extends left of `targetTop`; otherwise it extends right.
     */
    private int clampHorizontal(int targetTop, int targetDx, int dx) {
        int unitTop = 0;
        int unitDy = 0;
        MapSprite unit = null;

        for (int i = 0; i < units.size; ++i) {
            unit = (MapSprite) units.get(i);
            unitTop = unit.boundsWidth - unit.tileRow;
            unitDy = unit.boundsHeight - unit.tileCol;
            if (dx == 2) {
                if (BinaryUtil.rectsOverlap(targetTop - targetDx, activePlatform.viewHeight - activePlatform.targetY, targetDx, activePlatform.targetY, unitTop, unitDy, unit.tileRow << 1, unit.tileCol)) {
                    // Example going left: `targetTop` 100, unit right edge 90, so `targetDx`
                    // becomes 100 - 90 - 1 = 9. Later units are tested against this shortened
                    // width.
                    targetDx = targetTop - (unitTop + (unit.tileRow << 1)) - 1;
                }
            } else if (BinaryUtil.rectsOverlap(targetTop, activePlatform.viewHeight - activePlatform.targetY, targetDx, activePlatform.targetY, unitTop, unitDy, unit.tileRow, unit.tileCol)) {
                // Example going right: `targetTop` 100, unit left edge 110, so `targetDx` becomes
                // 110 - 100 - 1 = 9.
                targetDx = unitTop - targetTop - 1;
            }
        }

        // A unit already overlapping the start gives a negative width, which is clamped to 0.
        return targetDx < 0 ? 0 : targetDx;
    }

    /**
     * Same sweep shortening as `clampHorizontal`, but against other platforms whose `frame` is
     * non-zero. If another platform rests directly on `activePlatform`, it returns 0 at once.
     */
    private int clampAgainstPlatforms(int targetTop, int targetDx, int dx) {
        if (isOverlappingPlatform()) {
            return 0;
        }

        int unitTop = 0;
        int unitDy = 0;
        Viewport platform = null;

        for (int i = 0; i < effects.size; ++i) {
            platform = (Viewport) effects.get(i);
            // Skipping `activePlatform` keeps the moving platform from blocking itself.
            if (platform != activePlatform && platform.frame != 0) {
                unitTop = platform.viewWidth - platform.targetX;
                unitDy = platform.viewHeight - platform.targetY;
                if (dx == 2) {
                    if (BinaryUtil.rectsOverlap(targetTop - targetDx, activePlatform.viewHeight - activePlatform.targetY, targetDx, activePlatform.targetY, unitTop, unitDy, platform.targetX << 1, platform.targetY)) {
                        targetDx = targetTop - (unitTop + (platform.targetX << 1)) - 1;
                    }
                } else if (BinaryUtil.rectsOverlap(targetTop, activePlatform.viewHeight - activePlatform.targetY, targetDx, activePlatform.targetY, unitTop, unitDy, platform.targetX << 1, platform.targetY)) {
                    targetDx = unitTop - targetTop - 1;
                }
            }
        }

        return targetDx < 0 ? 0 : targetDx;
    }

    /**
     * True when another platform's bottom sits exactly one pixel above `activePlatform`'s top and
     * their horizontal spans overlap, meaning something rests on it.
     */
    private boolean isOverlappingPlatform() {
        for (int i = 0; i < effects.size; ++i) {
            Viewport other = (Viewport) effects.get(i);
            if (other != activePlatform && activePlatform.viewHeight - activePlatform.targetY - 1 == other.viewHeight && DrawUtil.overlaps(activePlatform.viewWidth - activePlatform.targetX, activePlatform.targetX << 1, other.viewWidth - other.targetX, other.targetX << 1)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the `frame == 1` platform nearest to `refLeft` inside the probe box and returns the
     * gap to it. As a side effect, it stores that platform in `activePlatform`. `boxHeight` is the
     * horizontal reach and is returned when nothing is hit. `boxWidth` is the probe's height above
     * `refBottom`.
     */
    private int findNearestPlatformDistance(int refLeft, int refBottom, int boxWidth, int boxHeight, int dx) {
        if (effects.size == 0) {
            return boxHeight;
        }

        Viewport other = null;
        int bestDist = Integer.MAX_VALUE;
        int unitLeft = 0;
        boolean overlap = false;

        for (int i = 0; i < effects.size; ++i) {
            other = (Viewport) effects.get(i);
            if (other.frame == 1) {
                unitLeft = other.viewWidth - other.targetX;
                if (dx == 2) {
                    overlap = BinaryUtil.rectsOverlap(refLeft - boxHeight, refBottom - boxWidth, boxHeight, boxWidth, unitLeft, other.viewHeight - other.targetY, other.targetX << 1, other.targetY);
                } else {
                    overlap = BinaryUtil.rectsOverlap(refLeft, refBottom - boxWidth, boxHeight, boxWidth, unitLeft, other.viewHeight - other.targetY, other.targetX << 1, other.targetY);
                }

                if (overlap) {
                    // Distance is measured to the platform's left edge in both directions; a
                    // strictly smaller distance replaces the current best, so ties keep the
                    // earlier platform.
                    int dist = Math.abs(refLeft - unitLeft);
                    if (bestDist > dist) {
                        activePlatform = other;
                        bestDist = dist;
                    }
                }
            }
        }

        if (bestDist != Integer.MAX_VALUE) {
            if (player.mode == 8 && other.padding != 7) {
                applyActionState((byte) 25);
            }

            // Going left, the gap is measured to the right edge; for example, `refLeft` 50 and a
            // platform centred at 30 with half-width 10 give 50 - 40 = 10.
            if (dx == 2) {
                return refLeft - (activePlatform.viewWidth + activePlatform.targetX);
            } else {
                // Going right, for example, `refLeft` 50 and a platform centred at 80 with
                // half-width 10 give 70 - 50 = 20.
                return activePlatform.viewWidth - activePlatform.targetX - refLeft;
            }
        } else {
            return boxHeight;
        }
    }

    /**
     * Returns the first platform in list order (not the nearest) with `frame` 0 and `padding`
     * other than 7 that the player's box overlaps. It records the platform in `cursor` and
     * `landingIndex`.
     */
    private boolean findLandingPlatform() {
        int unitBottom = 0;
        int unitRight = 0;
        Viewport platform = null;
        // The platform box is shifted 23 pixels toward the facing direction, so the test reaches
        // ahead of the player.
        int shift = player.alignment == 2 ? 23 : -23;

        for (int i = 0; i < effects.size; ++i) {
            platform = (Viewport) effects.get(i);
            if (platform.frame == 0 && platform.padding != 7) {
                unitRight = platform.viewWidth - platform.targetX + shift;
                unitBottom = platform.viewHeight - platform.targetY;
                if (BinaryUtil.rectsOverlap(player.cellWidth - player.padding, player.cellHeight - player.columns, player.padding << 1, player.columns, unitRight, unitBottom, platform.targetX << 1, platform.targetY)) {
                    cursor = platform;
                    landingIndex = i;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the gap from `refLeft` to the nearest wall in `coinList` that the probe hits, or
     * `boxWidth` when none is hit. The vertical span is the player's box, and `boxHeight` equal to
     * 2 probes leftward.
     */
    public final int findWallDistance(int refLeft, int boxWidth, int boxHeight) {
        if (coinList.size == 0) {
            return boxWidth;
        }

        ActorData w = null;
        int unitRight = 0;
        boolean overlap = false;
        int bestDist = Integer.MAX_VALUE;
        ActorData wall = null;

        for (int i = 0; i < coinList.size; ++i) {
            w = (ActorData) coinList.get(i);
            if (w.directionX == 0) {
                unitRight = w.positionX - w.timer;
                if (boxHeight == 2) {
                    overlap = BinaryUtil.rectsOverlap(refLeft - boxWidth, player.cellHeight - player.columns, boxWidth, player.columns, unitRight, w.positionY - w.count, w.timer << 1, w.count);
                } else {
                    overlap = BinaryUtil.rectsOverlap(refLeft, player.cellHeight - player.columns, boxWidth, player.columns, unitRight, w.positionY - w.count, w.timer << 1, w.count);
                }

                if (overlap) {
                    // As with platforms, distance is taken to the wall's left edge, and the first
                    // of equal distances is kept.
                    int distance = Math.abs(refLeft - unitRight);
                    if (bestDist > distance) {
                        wall = w;
                        bestDist = distance;
                    }
                }
            }
        }

        if (bestDist != Integer.MAX_VALUE) {
            if (boxHeight == 2) {
                return refLeft - (wall.positionX + wall.timer);
            } else {
                return wall.positionX - wall.timer - refLeft;
            }
        } else {
            return boxWidth;
        }
    }

    /**
     * Returns true for the first projectile of type `targetType` whose frame-0 hitbox overlaps the
     * given box. Holding key 32 while hitting a type-0 projectile also calls `initItem` on it
     * before returning.
     */
    private boolean checkHitEnemy(int targetLeft, int targetBottom, int targetWidth, int targetHeight, int targetType) {
        int unitLeft = 0;
        int unitBottom = 0;
        int unitWidth = 0;
        int unitHeight = 0;

        for (int i = 0; i < projectiles.size; ++i) {
            ActorData enemy = (ActorData) projectiles.get(i);
            if (enemy.directionX == targetType) {
                unitLeft = enemy.positionX + enemy.animation.getTicks(0, (byte) 2);
                unitBottom = enemy.positionY + enemy.animation.getTicks(0, (byte) 3);
                unitWidth = enemy.animation.getTicks(0, (byte) 4);
                unitHeight = enemy.animation.getTicks(0, (byte) 5);
                if (BinaryUtil.rectsOverlap(targetLeft, targetBottom, targetWidth, targetHeight, unitLeft, unitBottom, unitWidth, unitHeight)) {
                    if (hasKey(32) && enemy.directionX == 0) {
                        initItem(enemy, 1);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only the first matching input in this order is handled: flags 16, then 64, then keys 4, 256,
     * 2 and 8. Pushback is applied afterwards in every case.
     */
    private void handleInput2() {
        if (hasFlag(16)) {
            handleAction(2);
        } else if (hasFlag(64)) {
            handleAction(3);
        } else if (hasKey(4)) {
            handleAction(0);
        } else if (hasKey(256)) {
            handleAction(1);
        } else if (hasKey(2)) {
            // Keys 2 and 8 also start a fall and mark the player airborne with `attackPhase` 2.
            handleAction(2);
            applyFall();
            airborne = true;
            attackPhase = 2;
        } else if (hasKey(8)) {
            handleAction(3);
            applyFall();
            airborne = true;
            attackPhase = 2;
        }

        applyPushback();
    }

    /**
     * Runs only while `lastDirection` is at least 0 and the current frame has finished. Landing on
     * frame 0 or 2 with a frame other than `lastDirection` ends the push. Otherwise, a negative
     * `pushTable` entry for the frame lifts the player by its magnitude.
     */
    private void applyPushback() {
        if (lastDirection >= 0 && player.font.isFinished()) {
            int direction;
            if (lastDirection != player.font.frameIndex && player.font.isFinished() && (player.font.frameIndex == 0 || player.font.frameIndex == 2)) {
                player.font.mode = 3;
                lastDirection = -1;
            } else if ((direction = pushTable[player.font.frameIndex]) < 0) {
                direction = Math.abs(direction);
                // Reaching a ledge turns the push into state 11 instead of moving.
                if (checkLedge(false, direction)) {
                    crouchState = 0;
                    applyActionState((byte) 11);
                } else {
                    int depth = 0;

                    // Scans three columns, 3 pixels apart, from `anchorY[1]` and keeps the
                    // smallest of the step and the block depths. For example, a step of 6 with
                    // depths 10, 4 and 8 becomes 4.
                    for (int i = -1; i < 2; ++i) {
                        int x = player.cellWidth + i * 3;
                        depth = DrawUtil.scanForBlock(x, anchorY[1], direction, 0, 1);
                        direction = direction > depth ? depth : direction;
                    }

                    if (hitsObstacle(0, direction)) {
                        player.cellHeight -= direction;
                        direction = Math.abs(player.font.getTicks(0, (byte) 3)) + 16;
                        // After lifting, `cellHeight` is kept at least the frame-0 box's |y
                        // offset| + 16, so the box cannot pass the top of the map.
                        player.cellHeight = player.cellHeight - direction < 0 ? direction : player.cellHeight;
                    }

                }
            }
        }
    }

    /**
     * Advances the current mode's state; mode 2 (attack) is handled inline and the other listed
     * modes have their own update methods.
     */
    private void updatePlayerState() {
        switch(player.mode) {
            case 2:
                int targetTileX = 0;
                int targetTileY = 0;
                short targetW = 0;
                short targetH = 0;
                // During frames 14–17 with key 4, or frames 22–25 with key 256, the matching
                // ability flag arms `airborne2`, which later branches the attack into state 12 or
                // 13.
                if (autoMode == -1 && !level.cameraLocked) {
                    switch(player.font.frameIndex) {
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            if (hasKey(4) && abilityFlags[0][0] != 0) {
                                airborne2 = true;
                            }
                            break;
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                            if (hasKey(256) && abilityFlags[4][0] != 0) {
                                airborne2 = true;
                            }
                    }
                }

                // At the end of the animation, the attack restarts while key 32 is held; otherwise
                // the player goes idle. Both paths clear the attack flags.
                if (isCurrentAnimationDone()) {
                    airborne2 = false;
                    blockFlag = false;
                    if (hasKey(32)) {
                        applyActionState((byte) 2);
                    } else {
                        applyActionState((byte) 0);
                    }
                } else if (!tryAttackFront() && !tryAttackBack()) {
                    if (!introActive) {
                        if (airborne2 && !level.cameraLocked) {
                            switch(player.font.frameIndex) {
                                case 17:
                                    applyActionState((byte) 12);
                                    return;
                                case 25:
                                    applyActionState((byte) 13);
                                    return;
                            }
                        }

                        // A finished frame advances to the next entry of `attackSequence`.
                        if (player.font.isFinished()) {
                            applyMoveSequence(player.font.frameIndex + 1, attackSequence);
                        }

                        switch(player.mode) {
                            default:
                                break;
                            case 2:
                                switch(player.font.frameIndex) {
                                    case 13:
                                        if (player.alignment == 2) {
                                            panOffset = 2;
                                        } else {
                                            panOffset = -2;
                                        }
                                        break;
                                    case 18:
                                    case 19:
                                    case 20:
                                        if (player.alignment == 2) {
                                            panOffset = 2;
                                        } else {
                                            panOffset = -2;
                                        }
                                        break;
                                    case 25:
                                    case 26:
                                        startShake();
                                }
                        }
                    }

                    boolean hit = false;

                    for (int m = 0; m < player.font.currentTicks(); ++m) {
                        short type = player.font.getTicks(m, (byte) 1);
                        // The `elapsed` check skips every hitbox once the current frame has landed
                        // a hit. Only box types 1, 2 and 4 deal damage.
                        if ((elapsed != player.font.frameIndex) && (type == 1 || type == 2 || type == 4)) {
                            targetTileX = player.cellWidth + player.font.getTicks(m, (byte) 2);
                            targetTileY = player.cellHeight + player.font.getTicks(m, (byte) 3);
                            targetW = player.font.getTicks(m, (byte) 4);
                            targetH = player.font.getTicks(m, (byte) 5);

                            for (int i = 0; i < units.size; ++i) {
                                MapSprite u = (MapSprite) units.get(i);
                                if (u.velocityX != 0 && collider.checkHit(u, 0, targetTileX, targetTileY, targetW, targetH)) {
                                    // Example: player at x 100, unit at 130 with `tileRow` 8 gives
                                    // 30 + 8 + 60 = 98, which replaces `attackCooldown2` only if
                                    // it is larger.
                                    int temp = Math.abs(player.cellWidth - u.boundsWidth) + u.tileRow + 60;
                                    attackCooldown2 = attackCooldown2 < temp ? temp : attackCooldown2;
                                    elapsed = player.font.frameIndex;
                                    int dmg = computeDamage(u, 2);
                                    blockFlag = true;
                                    collider.takeHit(u, 0, 0, dmg, type, player.alignment == 2 ? 3 : 2, 0, 0);
                                    // `velocityX` is read after `takeHit`, so `hit` reflects the
                                    // unit's state after the hit is applied.
                                    hit = u.velocityX != 0;

                                    // With `colorIndex` 1, a random roll of 5 or less plays the
                                    // leech effect and adds one unit to `bufferStart`.
                                    if (colorIndex == 1 && BinaryUtil.randomInt(0, 100) <= 5) {
                                        leachBloodEffect.setSequenceAndFrame(0, 0, (byte) 0);
                                        fillBuffer(1);
                                    }

                                    pendingState = 5;
                                    currentLevelId = u.offsetY;
                                }
                            }
                        }
                    }

                    // A hit that starts a battle ends this update at once.
                    if (hit && tryStartBattle()) {
                        return;
                    }

                    if (isInTriggerState()) {
                        if (hasKey(32)) {
                            player.font.mode = 0;
                            return;
                        }

                        // `pendingState` counts down after each hit; at 0 the attack ends and
                        // returns to idle.
                        if (pendingState == 0) {
                            applyActionState((byte) 0);
                            airborne2 = false;
                            blockFlag = false;
                            return;
                        }

                        if (player.font.isFinished()) {
                            player.font.mode = 3;
                        }

                        --pendingState;
                    }
                }
                break;
            case 12:
                updateState3();
                break;
            case 13:
                updateAttack();
                break;
            case 15:
                updateFire();
                break;
            case 17:
                updateStageEvents();
                break;
            case 18:
                updateAttackRound();
        }

    }

    // Raises bufferStart up to ammo and marks the newly filled gauge cells.
    private void fillBuffer(int amount) {
        byte previous = bufferStart;
        // The sum is capped at `ammo`, so `gained` can be 0, which fills no cells.
        bufferStart = (byte) (bufferStart + amount > ammo ? (int) ammo : bufferStart + amount);
        int gained = bufferStart - previous;
        // Two units make one cell, rounded up: gaining 3 gives 1 + 1 = 2 cells.
        int cells = (gained >> 1) + gained % 2;

        for (int n = 0; n < cells; ++n) {
            // Example: `previous` 3 gives a start of 1 + 0 + 1 = 2. Indices past the end of
            // `stepPattern` are clamped to its last slot.
            int index = (previous >> 1) + n + previous % 2;
            int slot = index > stepPattern.length - 1 ? stepPattern.length - 1 : index;
            // The first new cell is marked 0 and the others -1.
            stepPattern[slot] = (byte) (n == 0 ? 0 : -1);
        }
    }

    /**
     * Drives a staged sequence by animation frame. Frame 12 starts the banner once. Frame 18 loops
     * back to frame 12 while `bannerVisible` is set. Frame 22 shakes the screen and damages every
     * unit in view. The end of the animation re-enables all units and returns to idle.
     */
    public final void updateStageEvents() {
        MapSprite unit = null;
        if (player.font.frameIndex == 12 && comboStep == -1) {
            comboStep = 0;
            bannerVisible2 = true;
        } else if (player.font.frameIndex == 18 && bannerVisible) {
            player.font.setSequenceAndFrame(player.font.sequence, 12, (byte) 0);
        }

        if (player.font.frameIndex == 22) {
            startShake();

            for (int i = 0; i < units.size; ++i) {
                unit = (MapSprite) units.get(i);
                // A unit counts as in view when its position relative to the camera lies within
                // 0–240 horizontally and 0–293 vertically, inclusive.
                if (unit.boundsWidth - level.cameraX >= 0 && unit.boundsWidth - level.cameraX <= 240 && unit.boundsHeight - level.cameraY >= 0 && unit.boundsHeight - level.cameraY <= 293) {
                    // Each hit lands at a random offset inside the unit's half-width (trimmed 5
                    // pixels per side) and vertically from minus half its `tileCol` up to 20.
                    collider.takeHit(unit, BinaryUtil.randomInt(-unit.tileRow + 5, unit.tileRow - 5), BinaryUtil.randomInt(-unit.tileCol >> 1, 20), computeDamage(unit, 7), 1, unit.direction, 0, 0);
                }
            }
        }

        if (isCurrentAnimationDone()) {
            for (int i = 0; i < units.size; ++i) {
                unit = (MapSprite) units.get(i);
                unit.enabled = true;
            }

            bannerVisible2 = false;
            // Both cursor images are released once the sequence ends.
            cursorFrameA = null;
            cursorFrameB = null;
            applyActionState((byte) 0);
        }
    }

    /**
     * Queues one HUD marker drawn 7 pixels above the player. The mode picks the marker's sequence
     * and shifts it 10 pixels toward the facing side for modes 1, 3, 13 and 15. Modes not listed
     * keep the sequence as `wrapStream` returned it.
     */
    private void drawHud() {
        Animation hud = DrawUtil.wrapStream(ashEffect);
        int x = player.cellWidth;
        int y = player.cellHeight - 7;
        switch(player.mode) {
            case 0:
            case 20:
                hud.setSequence(2, (byte) 1);
                break;
            case 1:
            case 13:
            case 15:
                if (player.alignment == 2) {
                    x += 10;
                    hud.setSequence(1, (byte) 1);
                } else {
                    x -= 10;
                    hud.setSequence(0, (byte) 1);
                }
                break;
            case 2:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 16:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            default:
                break;
            case 3:
                if (player.alignment == 2) {
                    x += 10;
                } else {
                    x -= 10;
                }

                hud.setSequence(2, (byte) 1);
                break;
            case 5:
            case 6:
            case 27:
                hud.setSequence(2, (byte) 1);
                break;
            case 17:
        }

        // Entries are appended as a triple of animation, x string and y string, so readers of
        // `hudText` must consume them three at a time in that order.
        hudText.add(hud);
        hudText.add(String.valueOf(x));
        hudText.add(String.valueOf(y));
    }

}
