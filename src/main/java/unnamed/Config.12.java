/*
 * Runs the player's movement, collision and scene drawing for one level, plus the object lists
 * these steps read. Horizontal steps go through tryStep, which first asks hitsObstacle and
 * hitsFootprint for blocking tiles and otherwise moves the player. Vertical steps go through
 * walkAlongPattern, which limits each step with clampMoveDistance against the boxes in effects and
 * the blocks in blockList. setActorState maps a mode and alignment to an animation id, and
 * drawScene aims the view at the player, runs the draw passes in a fixed order into a back buffer,
 * then scales and blits it. All of this shares the player's cellWidth/cellHeight as horizontal and
 * vertical pixel position, and reads the static WorldMap.cameraLocked flag, which switches
 * movement to a plain 240-pixel-wide field with no tile checks.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Config {
    public GameManager engine;
    public WorldMap level;
    public UiLayout player;
    public ChapterMenu actionBar;

    private PointMenuScreen camera;
    public MonsterBrain collider;

    public ObjectList items = new ObjectList();
    /**
     * Holds Viewport boxes: those with frame 1 block other movers in nearestCeiling and
     * clampMoveDistance, and drawProjectiles makes all of them fall and draws them.
     */
    public ObjectList effects = new ObjectList();
    /**
     * Holds ActorData blocks. Each spans positionX ± timer horizontally and has its top at
     * positionY - count; its defense value is the id that clampMoveDistance keeps in frameTick2.
     */
    public ObjectList blockList = new ObjectList();

    public ObjectList bulletList = new ObjectList();
    public ObjectList enemies = new ObjectList();
    public ObjectList items2 = new ObjectList();
    /**
     * Holds Viewport pickups. drawProjectiles drops, draws and collects them, removing each one on
     * contact or, when cameraLocked, once its viewHeight passes 293.
     */
    public ObjectList effects2 = new ObjectList();
    public ObjectList coinList = new ObjectList();
    public ObjectList projectiles = new ObjectList();
    /**
     * Keyed by the negated computeSeed of a collected pickup's position and frame, as a string; a
     * value is stored only for pickups whose zoom is non-zero.
     */
    public ObjectList clickedKeys = new ObjectList();

    public TileMap hitEffect;

    public byte mode;
    public NpcController hud;
    public StoryPlayer input;
    public ScriptPlayer levelLoader;
    public Grid fileStore;
    /**
     * When true, drawScene takes the view origin from WorldMap.cameraX/cameraY and draws straight
     * to the current Graphics, with no back buffer or scaling.
     */
    public static boolean cinematic;
    public static int lastAction = -1;

    public Image backgroundImage;
    public byte[] stepPattern;
    private int frameTick2;
    /**
     * Player modes in which walkAlongPattern returns at once without moving.
     */
    public static final int[] noMoveTypes;

    public Image backBuffer;
    private int bannerCenterY;
    /**
     * Adds up the vertical distance covered during one fall; on landing, a total above 70 calls
     * drawHud, and the total then goes back to 0.
     */
    private int lastEnemyId;
    private int heroTopY;

    /**
     * Only indexes 1 and 2 are read here: index 1 is the y used for upward scans, and the sum of 1
     * and 2 is a third probe height in checkLedge.
     */
    public static int[] anchorY;

    /**
     * Set by setActorState: 4 while the player is jumping, 15 in mode 1, 8 otherwise, and 20
     * whenever cameraLocked holds outside a jump.
     */
    public int attackRange;

    private int idleTicks;
    private int attackPhase;

    private boolean airborne;
    /**
     * Index into the step pattern given to walkAlongPattern. It goes up by one on each step that
     * moves and then stays on the last entry.
     */
    private int actionTimer;

    /**
     * Set to the animation's ticks - 1 when mode 7 begins on frame 0 while this timer is 0.
     */
    private int hitFlashTimer;

    /**
     * Heights above the player's feet (cellHeight) that hitsFootprint probes one by one.
     */
    private int[] footOffsets;
    private int lastDirection;

    private int crouchState;
    private int lastActionCode;
    /**
     * A value of 3 makes drawScene scale the back buffer with arguments 6,5 instead of 3,2.
     */
    public static int flashCount;
    public int elapsed;
    private Image shadowImage;

    /**
     * Together with cameraY, the point the view follows instead of the player while the player is
     * in mode 13 or 15.
     */
    private int cameraX3;
    private int cameraY;
    private Viewport cursor;

    public int maxX;
    public int cameraFocusX;
    /**
     * Smallest topLeftY that drawScene allows.
     */
    public int barHeight;

    /**
     * Parameter i is the step length and i2 the direction (2 toward smaller x, 3 toward larger x).
     * hitsObstacle takes them in the opposite order. Returns true only when the step is blocked
     * outright.
     */
    public final boolean tryStep(int i, int i2) {
        if (hitsObstacle(i2, i)) {
            // A blocked step also ends the airborne flag.
            this.airborne = false;
            return true;
        }
        switch (i2) {
            case 2:
                if (WorldMap.cameraLocked) {
                    // While cameraLocked, the player moves by exactly i and is then held within
                    // padding of both edges of a 240-pixel field. Example: cellWidth 10, padding
                    // 8, step 15 gives -5; -5 - 8 < 0, so cellWidth becomes 8.
                    this.player.cellWidth -= i;
                    this.player.cellWidth = this.player.cellWidth - this.player.padding < 0 ? this.player.padding : this.player.cellWidth;
                    break;
                }
                // Otherwise the distance is cut three times in a row, each limit receiving the
                // previous result as the requested distance. The first limit starts at the leading
                // edge (cellWidth - padding); the second probes a fixed 15 pixels ahead.
                int findNearestVertical = DrawUtil.findNearestVertical(this.player.cellWidth - this.player.padding, this.player.cellHeight, this.player.columns, i, i2, 1);
                int findNearestPlatformDistance = findNearestPlatformDistance(this.player.cellWidth - 15, this.player.cellHeight, this.player.columns, findNearestVertical, i2);
                int findWallDistance = findWallDistance(this.player.cellWidth - this.player.padding, findNearestPlatformDistance, i2);
                this.player.cellWidth -= findWallDistance;
                break;
            case 3:
                if (WorldMap.cameraLocked) {
                    this.player.cellWidth += i;
                    this.player.cellWidth = this.player.cellWidth + this.player.padding > 240 ? 240 - this.player.padding : this.player.cellWidth;
                    break;
                }
                // Mirror of the left-hand case, measured from the right edge, cellWidth + padding.
                int findNearestVertical2 = DrawUtil.findNearestVertical(this.player.cellWidth + this.player.padding, this.player.cellHeight, this.player.columns, i, i2, 1);
                int findNearestPlatformDistance2 = findNearestPlatformDistance(this.player.cellWidth + 15, this.player.cellHeight, this.player.columns, findNearestVertical2, i2);
                int findWallDistance2 = findWallDistance(this.player.cellWidth + this.player.padding, findNearestPlatformDistance2, i2);
                this.player.cellWidth += findWallDistance2;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Scans from y and from y - offset and returns the smaller of the two results, so the nearer
     * obstruction along either line wins.
     */
    private static int minClearance(int i, int i2, int offset, int i4, int i5) {
        return Math.min(DrawUtil.scanForBlock(i, i2, i4, i5, 1), DrawUtil.scanForBlock(i, i2 - offset, i4, i5, 1));
    }

    private boolean checkLedge(boolean result, int i) {
        // Returns false in the same modes that hitsObstacle skips: while cameraLocked, in modes
        // 12, 13, 25, 4, 5, 16, 17 and 18, and during any jump mode.
        if (WorldMap.cameraLocked || this.player.mode == 12 || this.player.mode == 13 || isJumping() || this.player.mode == 25 || this.player.mode == 4 || this.player.mode == 5 || this.player.mode == 16 || this.player.mode == 17 || this.player.mode == 18) {
            return false;
        }
        if (result) {
            // With result true, tests the tile at distance i below the feet for type 3 and records
            // its cell in TileMath.hitIndex/hitColumn for the caller.
            if (DrawUtil.tileAtPixel(this.player.cellWidth, this.player.cellHeight + i) == 3) {
                DrawUtil.hitIndex = DrawUtil.pixelToCellX(this.player.cellHeight + i);
                DrawUtil.hitColumn = DrawUtil.pixelToCellY(this.player.cellWidth);
                return true;
            }
        } else {
            // With result false, scans for type 3 at three heights (anchorY[1], the feet, and
            // anchorY[1] + anchorY[2]). A scan that returns Integer.MAX_VALUE counts as a hit.
            if (DrawUtil.scanForBlock(this.player.cellWidth, anchorY[1], i, 0, 3) == Integer.MAX_VALUE || DrawUtil.scanForBlock(this.player.cellWidth, this.player.cellHeight, i, 0, 3) == Integer.MAX_VALUE || DrawUtil.scanForBlock(this.player.cellWidth, anchorY[1] + anchorY[2], i, 0, 3) == Integer.MAX_VALUE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the step is blocked by type-11 tiles. As in checkLedge, a scan result of
     * Integer.MAX_VALUE means a hit. Some branches also call applyActionState before returning.
     */
    private boolean hitsObstacle(int direction, int distance) {
        if (WorldMap.cameraLocked || this.player.mode == 12 || this.player.mode == 13 || isJumping() || this.player.mode == 25 || this.player.mode == 4 || this.player.mode == 5 || this.player.mode == 16 || this.player.mode == 17 || this.player.mode == 18) {
            return false;
        }
        switch (direction) {
            case 0:
                // In mode 3 the upward scan uses distance >> 4 (32 becomes 2) at three x positions
                // 3 pixels apart (-3, 0, +3). Any hit calls applyActionState(9).
                if (this.player.mode == 3) {
                    for (int diff = -1; diff < 2; diff++) {
                        if (DrawUtil.scanForBlock(this.player.cellWidth + (diff * 3), anchorY[1], distance >> 4, direction, 11) == Integer.MAX_VALUE) {
                            applyActionState((byte) 9);
                            return true;
                        }
                    }
                    break;
                } else if (this.player.mode == 9 && DrawUtil.scanForBlock(this.player.cellWidth, anchorY[1], distance, direction, 11) == Integer.MAX_VALUE) {
                    return true;
                }
                break;
            case 1:
                if (this.player.mode == 9) {
                    if (DrawUtil.scanForBlock(this.player.cellWidth, this.player.cellHeight, distance, direction, 11) == Integer.MAX_VALUE) {
                        return true;
                    }
                    break;
                } else {
                    // Outside mode 9, the downward check probes the same three columns from the
                    // feet, and a hit calls applyActionState(9).
                    for (int diff2 = -1; diff2 < 2; diff2++) {
                        if (DrawUtil.scanForBlock(this.player.cellWidth + (diff2 * 3), this.player.cellHeight, distance, direction, 11) == Integer.MAX_VALUE) {
                            applyActionState((byte) 9);
                            return true;
                        }
                    }
                    break;
                }
            case 2:
                // Sideways checks start 3 pixels toward the step and probe every footOffsets
                // height. A hit calls applyActionState(46).
                if (hitsFootprint(this.player.cellWidth - 3, 2, distance)) {
                    applyActionState((byte) 46);
                    return true;
                }
                break;
            case 3:
                if (hitsFootprint(this.player.cellWidth + 3, 3, distance)) {
                    applyActionState((byte) 46);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Turns an action code into movement: 0 stores the facing, 1 steps down, and 2/3 step sideways
     * by 15.
     */
    private void handleAction(int action) {
        switch (action) {
            case 0:
                // The facing is kept only while frameIndex is 0 or 2; the animation's mode is
                // reset at the same time.
                if (this.player.font.frameIndex == 0 || this.player.font.frameIndex == 2) {
                    this.lastDirection = this.player.font.frameIndex;
                    this.player.font.mode = 0;
                    return;
                }
                return;
            case 1:
                if (!hitsObstacle(action, 10)) {
                    // When the downward check over 10 pixels finds nothing, the player is first
                    // dropped by findNearestSide (asking for 22) and applyActionState(7) is
                    // called. The extra 10 below is added in both cases.
                    this.player.cellHeight += DrawUtil.findNearestSide(this.player.cellWidth, this.player.cellHeight, this.player.padding, 22, 1);
                    applyActionState((byte) 7);
                }
                this.player.cellHeight += 10;
                return;
            case 2:
            case 3:
                this.player.alignment = (byte) action;
                this.lastActionCode = action;
                // Saving the old x shows whether tryStep really moved the player. Only an actual
                // move triggers the vertical settle and applyActionState(7).
                int i = this.player.cellWidth;
                tryStep(15, this.player.alignment);
                if (i != this.player.cellWidth) {
                    this.player.cellHeight += DrawUtil.findNearestSide(this.player.cellWidth, this.player.cellHeight, this.player.padding, 22, 1);
                    applyActionState((byte) 7);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private boolean hitsFootprint(int px, int mainDir, int distance) {
        for (int i = 0; i < this.footOffsets.length; i++) {
            if (DrawUtil.scanForBlock(px, this.player.cellHeight - this.footOffsets[i], distance, mainDir, 11) == Integer.MAX_VALUE) {
                return true;
            }
        }
        return false;
    }

    public final void walkAlongPattern(byte[] pattern) {
        if (isNoMoveType() || WorldMap.cameraLocked) {
            return;
        }
        // pattern[actionTimer] is the requested vertical step. It is limited first by tiles
        // (findNearestSide), then by the boxes and blocks under the player's width, which is
        // cellWidth ± padding.
        int findNearestSide = DrawUtil.findNearestSide(this.player.cellWidth, this.player.cellHeight, this.player.padding, pattern[this.actionTimer], 1);
        int clampMoveDistance = clampMoveDistance(this.player.cellWidth - this.player.padding, this.player.cellHeight, this.player.padding << 1, findNearestSide);
        if (WorldMap.cameraLocked && this.player.cellHeight + clampMoveDistance > this.heroTopY) {
            clampMoveDistance = this.heroTopY - this.player.cellHeight;
        }
        if (clampMoveDistance != 0) {
            // Example: with a pattern of length 4, the index goes 0,1,2,3 and then stays at 3 for
            // as long as the player keeps moving.
            this.actionTimer = this.actionTimer == pattern.length - 1 ? pattern.length - 1 : this.actionTimer + 1;
        }
        if (clampMoveDistance != 0) {
            int i = this.player.cellHeight;
            this.player.cellHeight += clampMoveDistance;
            // While moving, applyActionState is called with 24 during a jump and 7 otherwise,
            // except in the modes that canWalk excludes.
            if (canWalk()) {
                if (isJumping()) {
                    applyActionState((byte) 24);
                } else {
                    applyActionState((byte) 7);
                }
            }
            // The position is capped at WorldMap.mapHeight after the state change. The capped
            // change is what gets added to the fall total.
            this.player.cellHeight = this.player.cellHeight > WorldMap.mapHeight ? WorldMap.mapHeight : this.player.cellHeight;
            this.lastEnemyId += this.player.cellHeight - i;
        } else if (this.player.mode == 7 || this.player.mode == 24) {
            // When no step is possible in mode 7 or 24, the landing animation is allowed to
            // finish. Once it does, the jump state or idle (0) is chosen and a long fall is passed
            // on to drawHud. Example: steps of 30, 30 and 20 give 80, which is over 70.
            if (this.player.font.frameIndex != this.player.font.lastFrame(this.player.font.sequence)) {
                this.player.font.setSequenceAndFrame(this.player.font.sequence, 2, (byte) 0);
            }
            if (this.player.font.isFinished()) {
                this.attackPhase = 0;
                this.airborne = false;
                if (isJumping()) {
                    applyActionState((byte) 20);
                } else {
                    applyActionState((byte) 0);
                }
                if (this.lastEnemyId > 70) {
                    drawHud();
                }
                this.lastEnemyId = 0;
            }
        }
    }

    private boolean canWalk() {
        // False in modes 2, 4, 5, 16 and 27. walkAlongPattern checks this before it calls
        // applyActionState.
        return (this.player.mode == 2 || this.player.mode == 4 || this.player.mode == 5 || this.player.mode == 16 || this.player.mode == 27) ? false : true;
    }

    /**
     * Takes a mover's left x, top y, width and requested downward distance, and returns that
     * distance cut so the strip from y to y + distance stops one pixel above any overlapping
     * frame-1 box or block. Example: y 100 with a box top at 120 gives 19, so a requested 25
     * becomes 19.
     */
    public final int nearestCeiling(int i, int i2, int i4, int i5) {
        int i8 = i5;
        for (int i10 = 0; i10 < this.effects.size; i10++) {
            Viewport viewport = (Viewport) this.effects.get(i10);
            // A box is skipped when its viewWidth/viewHeight equal the query's x/y.
            if (viewport.frame == 1 && (i != viewport.viewWidth || i2 != viewport.viewHeight)
                    && BinaryUtil.rectsOverlap(i, i2, i4, i5, viewport.viewWidth - viewport.targetX, viewport.viewHeight - viewport.targetY, viewport.targetX << 1, viewport.targetY)) {
                i8 = viewport.viewHeight - viewport.targetY - i2 - 1 < i8 ? viewport.viewHeight - viewport.targetY - i2 - 1 : i8;
            }
        }
        for (int i10 = 0; i10 < this.blockList.size; i10++) {
            ActorData actorData = (ActorData) this.blockList.get(i10);
            if (BinaryUtil.rectsOverlap(i, i2, i4, i5, actorData.positionX - actorData.timer, actorData.positionY - actorData.count, actorData.timer << 1, actorData.count)) {
                i8 = actorData.positionY - actorData.count - i2 - 1 < i8 ? actorData.positionY - actorData.count - i2 - 1 : i8;
            }
        }
        return i8;
    }

    /**
     * Works like nearestCeiling but also records in frameTick2 which block the player is standing
     * on.
     */
    private int clampMoveDistance(int i, int i2, int i4, int i5) {
        int i8 = i5;
        for (int i10 = 0; i10 < this.effects.size; i10++) {
            Viewport viewport = (Viewport) this.effects.get(i10);
            if (viewport.frame == 1 && (i != viewport.viewWidth || i2 != viewport.viewHeight)
                    && BinaryUtil.rectsOverlap(i, i2, i4, i5, viewport.viewWidth - viewport.targetX, viewport.viewHeight - viewport.targetY, viewport.targetX << 1, viewport.targetY)) {
                i8 = viewport.viewHeight - viewport.targetY - i2 - 1 < i8 ? viewport.viewHeight - viewport.targetY - i2 - 1 : i8;
            }
        }
        // Stays 1 only if no block overlaps the swept strip; in that case the standing id is
        // cleared after the scan.
        int i16 = 1;
        // frameTick2 holds the id of the block the player is resting on, or Integer.MIN_VALUE
        if (this.frameTick2 != Integer.MIN_VALUE) {
            for (int i10 = 0; i10 < this.blockList.size; i10++) {
                ActorData actorData = (ActorData) this.blockList.get(i10);
                // Forgets the remembered block once the strip no longer overlaps it, for example
                // after walking off its edge.
                if (this.frameTick2 == actorData.defense && !BinaryUtil.rectsOverlap(i, i2, i4, i5, actorData.positionX - actorData.timer, actorData.positionY - actorData.count, actorData.timer << 1, actorData.count)) {
                    this.frameTick2 = Integer.MIN_VALUE;
                }
            }
        }
        for (int i10 = 0; i10 < this.blockList.size; i10++) {
            ActorData actorData2 = (ActorData) this.blockList.get(i10);
            if (BinaryUtil.rectsOverlap(i, i2, i4, i5, actorData2.positionX - actorData2.timer, actorData2.positionY - actorData2.count, actorData2.timer << 1, actorData2.count)) {
                i8 = actorData2.positionY - actorData2.count - i2 - 1 < i8 ? actorData2.positionY - actorData2.count - i2 - 1 : i8;
                i16 = 0;
                // A block is remembered only when the distance comes out exactly 0 (resting on it)
                // and no block is held yet, so the first one touched stays recorded.
                if (i8 == 0 && this.frameTick2 == Integer.MIN_VALUE) {
                    this.frameTick2 = actorData2.defense;
                }
            }
        }
        if (i16 != 0) {
            this.frameTick2 = Integer.MIN_VALUE;
        }
        return i8;
    }

    private boolean isNoMoveType() {
        for (int i = 0; i < noMoveTypes.length; i++) {
            if (this.player.mode == noMoveTypes[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean isJumping() {
        // Modes 20 to 24 count as jumping.
        return (this.player.mode == 20 || this.player.mode == 21 || this.player.mode == 22 || this.player.mode == 23 || this.player.mode == 24) ? true : false;
    }

    /**
     * Sets the actor's mode and facing, then picks its animation. Nothing happens if both are
     * already set. isJumping reads this.player, so attackRange follows the player's mode even when
     * a different actor is passed.
     */
    public final void setActorState(UiLayout actor, int action, byte alignment) {
        if (actor.mode == action && actor.alignment == alignment) {
            return;
        }
        actor.mode = (byte) action;
        if (actor.scrollOffset == -1) {
            // Without a cursor, jump modes 20 to 24 use the idle animation. actor.mode has already
            // been stored, so the mode stays the jump mode while the standing animation plays.
            if (this.cursor == null && (action == 20 || action == 21 || action == 22 || action == 23 || action == 24)) {
                action = 0;
            }
            // For actors with scrollOffset -1 the facing goes through setDirection, which writes
            // this.player's alignment rather than the actor's.
            setDirection(alignment);
        } else {
            actor.alignment = alignment;
        }
        if (isJumping()) {
            this.attackRange = 4;
        } else {
            this.attackRange = actor.mode == 1 ? 15 : 8;
            if (WorldMap.cameraLocked) {
                this.attackRange = 20;
            }
        }
        int anim = 0;
        int loopMode = 0;
        // While cameraLocked, every animation uses the alignment-3 variant.
        if (WorldMap.cameraLocked) {
            alignment = 3;
        }
        // In each pair, alignment 2 picks the first id and any other alignment the second.
        // Example: action 3 with attackPhase 2 and alignment 3 gives animation 15.
        switch (action) {
            case 0:
                anim = alignment == 2 ? 0 : 1;
                break;
            case 1:
                anim = alignment == 2 ? 6 : 7;
                break;
            case 2:
                this.elapsed = -1;
                anim = alignment == 2 ? 20 : 21;
                break;
            case 3:
                switch (this.attackPhase) {
                    case 2:
                        anim = alignment == 2 ? 14 : 15;
                        break;
                    default:
                        anim = alignment == 2 ? 8 : 9;
                        break;
                }
                break;
            case 4:
                anim = alignment == 2 ? 16 : 17;
                break;
            case 5:
            case 27:
                loopMode = 1;
                anim = alignment == 2 ? 18 : 19;
                break;
            case 6:
                anim = alignment == 2 ? 28 : 29;
                break;
            case 7:
                loopMode = 3;
                anim = alignment == 2 ? 10 : 11;
                break;
            case 8:
                if (WorldMap.cameraLocked) {
                    anim = alignment == 2 ? 0 : 1;
                    break;
                } else {
                    anim = alignment == 2 ? 4 : 5;
                    break;
                }
            case 9:
            case 10:
                loopMode = 3;
                anim = 12;
                break;
            case 11:
                anim = this.crouchState == 0 ? 13 : 35;
                break;
            case 12:
                anim = alignment == 2 ? 22 : 23;
                break;
            case 13:
                anim = alignment == 2 ? 24 : 25;
                break;
            case 15:
                anim = alignment == 2 ? 27 : 26;
                break;
            case 16:
                anim = alignment == 2 ? 47 : 48;
                break;
            case 17:
                anim = alignment == 2 ? 49 : 50;
                break;
            case 18:
                anim = alignment == 2 ? 51 : 52;
                break;
            case 19:
                anim = alignment == 2 ? 2 : 3;
                break;
            case 20:
                anim = alignment == 2 ? 40 : 41;
                break;
            case 21:
                // This case tests the actor's stored alignment, so the cameraLocked override of
                // the local value does not apply here.
                if (actor.alignment == 2) {
                    anim = 38;
                    break;
                } else {
                    anim = 39;
                    break;
                }
            case 22:
                anim = alignment == 2 ? 36 : 37;
                break;
            case 23:
                anim = alignment == 2 ? 42 : 43;
                break;
            case 24:
                anim = alignment == 2 ? 44 : 45;
                break;
            case 25:
                anim = alignment == 2 ? 30 : 31;
                break;
            case 30:
            case 43:
                if (alignment == 2) {
                    anim = 55;
                    break;
                } else {
                    anim = 56;
                    break;
                }
            case 31:
            case 44:
                if (alignment == 2) {
                    anim = 53;
                    break;
                } else {
                    anim = 54;
                    break;
                }
            case 32:
                anim = alignment == 2 ? 57 : 58;
                break;
            case 34:
                anim = 100;
                break;
            case 36:
                anim = alignment == 2 ? 57 : 58;
                break;
            default:
                break;
        }
        // loopMode is 1 for modes 5 and 27, 3 for modes 7, 9 and 10, and 0 for every other mode.
        actor.font.setSequence(anim, (byte) loopMode);
        if (action == 7 && actor.font.frameIndex == 0 && this.hitFlashTimer == 0) {
            this.hitFlashTimer = actor.font.ticks - 1;
        }
    }

    public final void setDirection(byte direction) {
        // The alignment is written only when it differs from the current one.
        if (this.player.alignment != direction) {
            this.player.alignment = direction;
        }
    }

    /**
     * i and i2 are the view width and height. The order of the draw passes sets which layer ends
     * up on top.
     */
    private void drawScene(int i, int i2) {
        Graphics graphics = GameManager.graphics;
        if (!cinematic) {
            if (this.player.mode == 13 || this.player.mode == 15) {
                // The view is centred on the followed point and raised by 64, so the target
                // appears below the middle of the screen.
                this.level.topLeftX = this.cameraX3 - (i >> 1);
                this.level.topLeftY = (this.cameraY - (i2 >> 1)) - 64;
            } else {
                this.level.topLeftX = this.player.cellWidth - (i >> 1);
                this.level.topLeftY = (this.player.cellHeight - (i2 >> 1)) - 64;
            }
            // The x clamp first limits the low side, then the high side, so the high side wins.
            // Example: x 300 and width 120 give 240; on a 320-wide map 240 + 120 = 360 > 320, so
            // topLeftX becomes 200.
            this.level.topLeftX = this.level.topLeftX < 0 ? 0 : this.level.topLeftX;
            if (WorldMap.cameraLocked) {
                this.level.topLeftX = this.level.topLeftX + i > 240 ? 240 - i : this.level.topLeftX;
            } else {
                this.level.topLeftX = this.level.topLeftX + i > WorldMap.mapWidth ? WorldMap.mapWidth - i : this.level.topLeftX;
            }
            this.level.topLeftY = this.level.topLeftY < this.barHeight ? this.barHeight : this.level.topLeftY;
            this.level.topLeftY = this.level.topLeftY + i2 > WorldMap.mapHeight ? WorldMap.mapHeight - i2 : this.level.topLeftY;
            this.level.cx = i;
            this.level.cy = i2;
            // A new back buffer is made every frame. GameManager.graphics points at it so the
            // passes below draw into the buffer; the original Graphics is put back before the
            // blit.
            this.backBuffer = BinaryUtil.createImage(i, i2);
            Graphics graphics2 = this.backBuffer.getGraphics();
            GameManager.graphics = graphics2;
            this.level.drawWithBackdrop(this.backBuffer);
        } else {
            this.level.topLeftX = WorldMap.cameraX;
            this.level.topLeftY = WorldMap.cameraY;
        }
        drawBackdrops(this.level.topLeftX, this.level.topLeftY);
        updatePlatforms(this.level.topLeftX, this.level.topLeftY);
        drawSprites2(this.level.topLeftX, this.level.topLeftY);
        drawActors(this.bulletList, this.level.topLeftX, this.level.topLeftY);
        drawProjectiles(this.level.topLeftX, this.level.topLeftY);
        drawUnits(false, this.level.topLeftX, this.level.topLeftY);
        drawHero(false, this.level.topLeftX, this.level.topLeftY);
        drawWorld(false, this.level.topLeftX, this.level.topLeftY);
        if (!cinematic) {
            if (flashCount == 3) {
                this.backBuffer = DrawUtil.scaleImage(this.backBuffer, 6, 5);
            } else {
                this.backBuffer = DrawUtil.scaleImage(this.backBuffer, 3, 2);
            }
            GameManager.graphics = graphics;
            BinaryUtil.drawImageAt(this.backBuffer, 0, 0);
        }
    }

    private void drawProjectiles(int offsetX, int offsetY) {
        // Makes each box in effects fall by its gap, stopping on tiles and other boxes. padding
        // marks a box as resting (0) or falling (7).
        if (this.effects.size != 0) {
            for (int i = 0; i < this.effects.size; i++) {
                Viewport viewport = (Viewport) this.effects.get(i);
                int findNearestSide = DrawUtil.findNearestSide(viewport.viewWidth, viewport.viewHeight, viewport.targetX, viewport.gap, 1);
                int nearestCeiling = nearestCeiling(viewport.viewWidth - viewport.targetX, viewport.viewHeight, viewport.targetX << 1, findNearestSide);
                viewport.viewHeight += nearestCeiling;
                if (nearestCeiling == 0) {
                    viewport.padding = 0;
                } else {
                    viewport.padding = 7;
                    // While any box is still falling and the player is in mode 25, resetTarget is
                    // called.
                    if (this.player.mode == 25) {
                        resetTarget();
                    }
                }
                if (viewport.scene != null) {
                    viewport.scene.drawFrame(GameManager.graphics, viewport.viewWidth - offsetX, (viewport.viewHeight - offsetY) - 7);
                } else {
                    // Boxes with no scene are drawn with frame 46 of the player's animation set,
                    // raised 7 pixels.
                    this.player.font.drawFrameScaled(GameManager.graphics, viewport.viewWidth - offsetX, (viewport.viewHeight - offsetY) - 7, 46, 0);
                }
            }
        }
        if (this.effects2.size != 0) {
            // Resting pickups shift up by one pixel on odd frames, which makes them bob.
            int h2 = GameManager.frameCount % 2 == 0 ? 0 : 1;
            for (int i2 = 0; i2 < this.effects2.size; i2++) {
                Viewport viewport2 = (Viewport) this.effects2.get(i2);
                if (WorldMap.cameraLocked) {
                    viewport2.viewHeight += viewport2.gap;
                } else if (viewport2.gap != 0) {
                    viewport2.gap = DrawUtil.findNearestSide(viewport2.viewWidth, viewport2.viewHeight, viewport2.targetX, viewport2.gap, 1);
                    viewport2.gap = nearestCeiling(viewport2.viewWidth - viewport2.targetX, viewport2.viewHeight, viewport2.targetX << 1, viewport2.gap);
                    viewport2.viewHeight += viewport2.gap;
                }
                int i9 = (viewport2.viewHeight - offsetY) - 7;
                if (viewport2.gap == 0) {
                    i9 -= h2;
                }
                this.player.font.drawFrameScaled(GameManager.graphics, viewport2.viewWidth - offsetX, i9, 59 + viewport2.frame, 0);
                // A pickup is collected when it touches the player or the player's type-13 part.
                // It is removed at once, and i2 is lowered so the element that moves into its
                // index is not skipped.
                if (isColliding(viewport2.viewWidth - viewport2.targetX, viewport2.viewHeight - viewport2.targetY, viewport2.targetX << 1, viewport2.targetY) || hitsTrap(viewport2.viewWidth - viewport2.targetX, viewport2.viewHeight - viewport2.targetY, viewport2.targetX << 1, viewport2.targetY)) {
                    applyItem(viewport2.frame);
                    this.fileStore.textEffects.addProgress(1, viewport2.frame, 1);
                    if (viewport2.zoom != 0) {
                        this.clickedKeys.set(String.valueOf(-computeSeed(viewport2.posX, viewport2.posY, viewport2.frame)), indexOfSaveSlot(viewport2.zoom));
                    }
                    this.effects2.removeAt(i2);
                    i2--;
                } else if (WorldMap.cameraLocked && viewport2.viewHeight > 293) {
                    this.effects2.removeAt(i2);
                    i2--;
                }
            }
        }
    }

    /**
     * Only in mode 1. Finds the first part of the player's current frame whose attribute 1 is 13
     * and returns whether that part's box overlaps the given rectangle. Attributes 2 and 3 are
     * offsets from the player's position and 4 and 5 are the size; any later type-13 parts are
     * ignored.
     */
    private boolean hitsTrap(int x, int y, int width, int height) {
        if (this.player.mode == 1) {
            for (int i5 = 0; i5 < this.player.font.currentTicks(); i5++) {
                if (this.player.font.getTicks(i5, (byte) 1) == 13) {
                    return BinaryUtil.rectsOverlap(this.player.cellWidth + this.player.font.getTicks(i5, (byte) 2), this.player.cellHeight + this.player.font.getTicks(i5, (byte) 3),
                            this.player.font.getTicks(i5, (byte) 4), this.player.font.getTicks(i5, (byte) 5), x, y, width, height);
                }
            }
        }
        return false;
    }
}
