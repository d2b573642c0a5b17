/*
 * Holds the live state of one level, including its unit, drop, effect and message lists, and runs
 * the player's per-frame logic around it. updateActorState is the central tick: it always runs the
 * startup, height and combo steps, then does the rest only on frames that autoMode allows.
 * decrementTimers counts autoMode down and reloads it. updateHitBox fills the static anchorY box,
 * which hasNearbyTarget, handleAttack and the two attack probes read, so it must run first in the
 * same tick. updateScrolling and updateCountdowns keep the units and dropList populated.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Config {
    public GameManager engine;
    public WorldMap level;
    public UiLayout player;
    public ChapterMenu actionBar;
    public MonsterBrain collider;
    private ParticleSystem colorPalette;
    public ObjectList units = new ObjectList();
    public ObjectList items = new ObjectList();
    public ObjectList dropList = new ObjectList();
    public ObjectList effects = new ObjectList();
    public ObjectList bulletList = new ObjectList();
    public ObjectList items2 = new ObjectList();
    public ObjectList effects2 = new ObjectList();
    public ObjectList buffs = new ObjectList();
    public ObjectList bullets = new ObjectList();
    public ObjectList backdrops = new ObjectList();
    public ObjectList clickedKeys = new ObjectList();
    public ObjectList hudText = new ObjectList();
    public TileMap mapDecoration;
    public Animation actionIcon;
    public Animation leachBloodEffect;
    public Animation birdEnemy;
    public Animation banner;
    public Animation bossFrames;
    public static byte difficulty;
    public TextRenderer background = new TextRenderer(PointMenuScreen.lineHeight, 0, 1);
    public OrbitRing cameraShake = new OrbitRing();
    public NpcController hud;
    public Grid fileStore;
    public String mapFileName = "000101.orz";
    public boolean active = true;
    private boolean running = true;
    public static boolean paused;
    private byte cursorX2;
    private Image backgroundImage2;
    private Image fontImage;
    private Image hintImage;
    /**
     * Static, so it is shared by every instance; resetCombatState puts it back to -1.
     */
    public static int lastAction = -1;
    private int frameTick;
    private int frameTime;
    private int panOffset;
    private boolean confirmed;
    /**
     * Message queue that queueCommand caps at three entries; each entry is a two-byte array of
     * a display time (DrawUtil.unitSize3 frames) and a code.
     */
    private ObjectList buffer;
    /**
     * Player modes in which canAct refuses the double-tap dash check.
     */
    private byte[] excludedStates;
    private int frameCounter;
    private int cameraX;
    private int cameraX2;
    private int exitCount;
    private int stageTimer;
    private Image characterImage;
    private Image faceImage;
    public Image dialogSkin;
    public Image backgroundImage;
    private String title;
    private int[][] script;
    public int currentLevelId;
    private int elapsedTicks;
    public static boolean needsStartup;
    private int bannerHeight2;
    public boolean exiting;
    /**
     * Refilled in mode 32 and capped at ammo; when it is zero at the end of updateHeldItem, the
     * player goes to state 27 instead of 6.
     */
    public byte bufferStart;
    public byte ammo;
    private int attackCooldown;
    public byte roleLevelB;
    private int lastEnemyId;
    private int heroTopY;
    /**
     * Index 2 must be nonzero for either attack probe to fire; index 3 is the top of the 1-based
     * range that colorIndex cycles through.
     */
    public byte[] autoFireFlags;
    private int animTick;
    /**
     * Static four-slot box that callers read as x, y, width, height; it is all zeros whenever
     * updateHitBox finds no matching frame entry.
     */
    public static int[] anchorY;
    public int attackRange;
    private int attackCooldown2;
    private int delayTimer;
    private static int frameCounter2;
    private byte airState;
    public byte colorIndex;
    /**
     * Entry [0][0] unlocks the front attack and [4][0] the back attack; a zero queues message 9
     * instead.
     */
    public byte[][] abilityFlags;
    private int lastKey;
    private int doneMask;
    private byte mapStage;
    private int menuState;
    private int hitTimer;
    private int width;
    /**
     * Both attack probes fire only when this is exactly 100, and a hit spends all 100 through
     * changeEnergy(-100).
     */
    public int gold;
    private int rewardA;
    private int idleTicks;
    private byte[][] walkPatternA;
    private byte[][] walkPatternB;
    private byte[][] walkPatternC;
    private byte[][] walkPatternD;
    private int comboCounter;
    private int attackPhase;
    private boolean airborne;
    public byte[] runSequence;
    private byte[] idleSequence;
    private int actionTimer;
    private int hitFlashTimer;
    private int crouchState;
    /**
     * Double-tap window in ticks, started at TileMath.halfUnit by a first direction press and
     * counted down by decrementTimers.
     */
    private int cooldown;
    /**
     * Facing recorded when the double-tap window opened; the second press must match it.
     */
    private int lastActionCode;
    /**
     * -1 turns frame skipping off; 0 marks a frame on which the full player logic runs; a positive
     * value is the number of ticks left to skip.
     */
    private int autoMode;
    /**
     * Value reloaded into autoMode each time it reaches 0.
     */
    private int aimTimer;
    private Image shadowImage;
    private byte cursorFrameReset;
    private int cameraX3;
    private int cameraY;
    private Viewport cursor;
    private int landingIndex;
    private Viewport activePlatform;
    private Image loadingImage;
    public int bonusTime;
    public int pendingTicks;
    public int maxX;
    public int barHeight;
    public static byte soundVolume;
    public static boolean canAdvance;
    public boolean autoPending;
    public static byte[][] pageStatus;

    /**
     * Draws a six-bar volume meter with two buttons. With the normal n=12 and n2=5, bar i starts
     * at x = 84 + 12i, so the bars cover x 84 to 156 around centre 120. Its height is 5 + 5i (5 up
     * to 30), and every bar's bottom sits at y 185. Bars with index below soundVolume get an inner
     * fill inset by 2 pixels on each side, so volumes 0 to 6 are shown.
     */
    private void drawVolumeMenu() {
        BinaryUtil.clearTop();
        drawBox(45, 110, 150, 100, 3);
        int n = 12;
        int n2 = 5;
        // Pause shrinks both the bar width and the height step by 5.
        if (Config.paused) {
            n -= 5;
            n2 -= 5;
        }
        BinaryUtil.clearTop();
        BinaryUtil.setColor(15695160);
        BinaryUtil.drawString2("\u6e38\u620f\u97f3\u91cf", 120, 115, 5);
        for (int i = 0; i < 6; ++i) {
            BinaryUtil.setColor(13861419);
            BinaryUtil.fillRect((int)(120 - n * 3 + i * n), 185 - n2 - i * n2, n, n2 + i * n2);
            if (Config.soundVolume > i) {
                BinaryUtil.setColor(16641416);
                BinaryUtil.fillRect((int)(120 - n * 3 + i * n + 2), 187 - n2 - i * n2, n - 4, n2 - 4 + i * n2);
            }
            BinaryUtil.setColor(8735530);
            BinaryUtil.drawRect((int)(120 - n * 3 + i * n), 185 - n2 - i * n2, n, n2 + i * n2);
            BinaryUtil.setColor(14334607);
            BinaryUtil.drawRect((int)(120 - n * 3 + i * n), 185 - n2 - i * n2, n - 2, n2 - 2 + i * n2);
        }
        // The two buttons are drawn at x 51 and 189 with flags 1 and 0.
        this.drawOkCancelButton(51, 204, 1);
        this.drawOkCancelButton(189, 204, 0);
    }

    /**
     * Points the camera at the player's stored point in modes 13 and 15. Otherwise it points at
     * whatever carries hud.currentId, searching actors before monsters. If neither holds that id,
     * the camera is left where it was.
     */
    private void focusCamera() {
        Object object;
        if (this.player.mode != 13 && this.player.mode != 15) {
            object = this.findActorById(this.hud.currentId);
            if (object != null) {
                this.level.setCamera(((UiLayout)object).cellWidth, ((UiLayout)object).cellHeight);
            } else if ((object = this.findMonsterById(this.hud.currentId)) != null) {
                this.level.setCamera(((MapSprite)object).boundsWidth, ((MapSprite)object).boundsHeight);
            }
        } else {
            this.level.setCamera(this.cameraX3, this.cameraY);
        }
    }

    /**
     * Pages through the loaded script text. While exiting, it drops the script and its images and
     * flushes the screen. Otherwise it acts only on the tick where stageTimer equals elapsedTicks.
     * Flag 256 or a left press moves frameCounter forward, and flag 4 moves it back without going
     * below 1. Example with cameraX = 3 and frameCounter at 1: two presses give 2, then 3, and the
     * next press hits the end of the page.
     */
    public final void updateState2() {
        if (this.exiting) {
            this.script = null;
            this.characterImage = null;
            this.dialogSkin = null;
            this.backgroundImage = null;
            this.hud.textSent = false;
            this.flushScreen();
            return;
        }
        if (this.stageTimer != this.elapsedTicks) {
            return;
        }
        if (this.hasFlag(256) || this.isLeftPressed()) {
            if (this.frameCounter >= this.cameraX) {
                // More pages remain while cameraX2 is below exitCount; each one restarts
                // initScript with the same title and data.
                if (this.cameraX2 < this.exitCount) {
                    ++this.cameraX2;
                    this.initScript(this.title, this.script);
                    return;
                }
                this.script = null;
                this.characterImage = null;
                this.dialogSkin = null;
                this.backgroundImage = null;
                this.flushScreen();
                // After the last page, a boosted state only clears hud.textSent, while any other
                // state drops the scene back to state 0.
                if (this.isBoosted()) {
                    this.hud.textSent = false;
                } else {
                    this.setSceneState((byte)0);
                }
                return;
            }
            this.frameCounter = this.frameCounter + 1;
        } else {
            if (!this.hasFlag(4)) {
                return;
            }
            this.frameCounter = this.frameCounter == 1 ? 1 : this.frameCounter - 1;
        }
    }

    /**
     * Auto-scroll run, active only while WorldMap.cameraLocked is set. It moves skyX 6 pixels per
     * call and clamps it so that a 240-pixel view never passes mapWidth. Example: with mapWidth
     * 1000, skyX 758 becomes 764, which would end at 1004, so it is held at 760.
     */
    private void updateScrolling() {
        if (!WorldMap.cameraLocked) {
            return;
        }
        WorldMap.skyX += 6;
        WorldMap.skyX = WorldMap.skyX + 240 > WorldMap.mapWidth ? WorldMap.mapWidth - 240 : WorldMap.skyX;
        if (this.level != null) {
            int n;
            Object object = null;
            for (int i = 0; i < this.units.size; ++i) {
                object = (MapSprite)this.units.get(i);
                // A unit is dropped once boundsWidth + tileRow + 20 is no longer above 0. Stepping
                // i back after a removal re-examines the same slot.
                if (((MapSprite)object).boundsWidth + ((MapSprite)object).tileRow + 20 > 0) continue;
                this.units.remove(object);
                --i;
            }
            // Keeps at least two units alive until the scroll reaches the map's end. With none
            // left, the kind is chosen by frame parity. With one left, the new unit copies that
            // unit's kind, 2073 or anything else mapped to 2074.
            if (this.units.size < 2 && WorldMap.skyX < WorldMap.mapWidth - 240) {
                n = 0;
                if (this.units.size == 0) {
                    n = GameManager.frameCount % 2L == 0L ? 2073 : 2074;
                } else {
                    object = (MapSprite)this.units.get(0);
                    n = ((MapSprite)object).offsetY == 2073 ? 2073 : 2074;
                }
                // maxX serves as a fresh id and grows by one per spawn; the spawn x is fixed at
                // 330 and the y comes from BinaryUtil.randomInt(50, 253).
                this.createEnemy(this.maxX++, n, 330, BinaryUtil.randomInt(50, 253), 0, 1);
            }
        }
    }

    /**
     * Runs only on frames that autoMode allows. It first hands every live unit to
     * collider.updateMonster, then ticks the respawn timers of dropped units.
     */
    private void updateCountdowns() {
        if (this.autoMode != -1 && this.autoMode != 0) {
            return;
        }
        Object object = null;
        for (int i = 0; i < this.units.size; ++i) {
            object = (MapSprite)this.units.get(i);
            this.collider.updateMonster((MapSprite)object);
        }
        // respawn dropped units whose countdown has run out
        for (int i = 0; i < this.dropList.size; ++i) {
            object = (MapSprite)this.dropList.get(i);
            // Only entries with speedLevel 9 whose id has no live monster count down, so a unit
            // that is still alive never respawns a twin.
            if (((MapSprite)object).speedLevel != 9 || this.findMonsterById(((MapSprite)object).offsetY) != null) continue;
            ((MapSprite)object).hudY--;
            // hudY is decremented before the test, so a stored 3 respawns on the third eligible
            // call; the entry is removed and i is stepped back so the next entry is still visited.
            if (((MapSprite)object).hudY != 0) continue;
            this.createEnemy(((MapSprite)object).offsetY, ((MapSprite)object).startX, ((MapSprite)object).targetX, ((MapSprite)object).targetY, ((MapSprite)object).maxDistance, ((MapSprite)object).lastTileX);
            this.dropList.removeAt(i);
            --i;
            this.clearDataCache();
        }
    }

    /**
     * Call once per tick. autoMode cycles 0, aimTimer, ..., 1, 0, so with aimTimer 2 the full
     * player logic runs on one call in every three. cooldown simply runs down to 0 and stays
     * there.
     */
    public final void decrementTimers() {
        if (this.cooldown != 0) {
            --this.cooldown;
        }
        if (this.autoMode != -1) {
            if (this.autoMode != 0) {
                --this.autoMode;
            } else {
                this.autoMode = this.aimTimer;
            }
        }
    }

    private void resetCombatState() {
        Config.lastAction = -1;
        this.panOffset = 0;
        this.frameTick = 0;
        this.frameTime = 0;
    }

    /**
     * Rebuilds the player's hit box from the current frame's tick entries. If any entry has field
     * 1 equal to 0, the box is set from getTicks(0, 2..5), with the first two values offset by the
     * player's cell position. Otherwise all four slots stay 0.
     */
    private void updateHitBox() {
        Config.anchorY[0] = 0;
        Config.anchorY[1] = 0;
        Config.anchorY[2] = 0;
        Config.anchorY[3] = 0;
        for (int i = 0; i < this.player.font.currentTicks(); ++i) {
            if (this.player.font.getTicks(i, (byte)1) != 0) continue;
            Config.anchorY[0] = this.player.cellWidth + this.player.font.getTicks(0, (byte)2);
            Config.anchorY[1] = this.player.cellHeight + this.player.font.getTicks(0, (byte)3);
            Config.anchorY[2] = this.player.font.getTicks(0, (byte)4);
            Config.anchorY[3] = this.player.font.getTicks(0, (byte)5);
        }
    }

    /**
     * Per-tick player logic. Startup, last-Y and combo updates run on every call; everything after
     * the autoMode check runs only on active frames. The early returns inside the switch also skip
     * the dash check and the trailing decayTimers/checkSpecialTile calls.
     */
    private void updateActorState() {
        this.applyStartupState();
        this.updateLastY();
        this.updateCombo();
        if (this.autoMode != -1 && this.autoMode != 0) {
            return;
        }
        this.updateHitBox();
        if (this.player.mode == 36) {
            if (this.banner == null) {
                // Cycles colorIndex through 1..autoFireFlags[3]; with 3 it goes 1, 2, 3, 1. This
                // happens only while no banner is showing.
                this.colorIndex = this.colorIndex == this.autoFireFlags[3] ? (byte)1 : (byte)(this.colorIndex + 1);
                // On map type 10 the choice shows as a title particle system (kind 0 for 2, kind 1
                // for 3, none otherwise); on other maps the role sprites are reloaded instead.
                if (this.level.mapType != 10) {
                    this.player.font.sprite = this.loadRoleImages();
                } else if (this.colorIndex == 2) {
                    this.colorPalette = new ParticleSystem((byte)0);
                } else if (this.colorIndex == 3) {
                    this.colorPalette = new ParticleSystem((byte)1);
                } else {
                    this.colorPalette = null;
                }
                this.applyActionState((byte)0);
            }
            return;
        }
        if (this.isJumping()) {
            this.walkAlongPattern(this.idleSequence);
        } else {
            this.walkAlongPattern(this.runSequence);
        }
        // A successful ambush uses up the whole tick.
        if (this.tryAmbush()) {
            return;
        }
        switch (this.player.mode) {
            case 0:
            case 19:
            case 20: {
                this.handleInput();
                // The front and back attack probes take priority; when either fires, the method
                // returns at once.
                if (!this.tryAttackFront() && !this.tryAttackBack()) {
                    if (this.hasFlag(1)) {
                        switch (this.colorIndex) {
                            case 1: {
                                this.applyActionState((byte)32);
                                break;
                            }
                            case 2: {
                                this.applyActionState((byte)30);
                                break;
                            }
                            case 3: {
                                this.applyActionState((byte)31);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    } else if (!this.hasKey(128) && this.player.mode == 0) {
                        ++this.airState;
                        if (this.airState > DrawUtil.unitSize2) {
                            this.setActorState(this.player, 19, this.player.alignment);
                        }
                    }
                    // Flag 1024 advances to the next colorIndex through fileStore.setMode with the
                    // same wrap as above. While jumping, it only queues message 12.
                    if (this.hasFlag(1024) && this.autoFireFlags[3] != 0) {
                        if (this.isJumping()) {
                            this.queueCommand((byte)12);
                            break;
                        }
                        this.fileStore.setMode(this.colorIndex == this.autoFireFlags[3] ? 1 : (int)((byte)(this.colorIndex + 1)));
                        this.showLevelUp();
                    }
                    break;
                }
                return;
            }
            case 1: {
                // Moves attackRange in the facing direction every tick until the animation ends;
                // the dash cooldown is then cleared so the same press cannot chain another dash.
                this.tryStep(this.attackRange, this.player.alignment);
                if (!this.isCurrentAnimationDone()) break;
                this.cooldown = 0;
                this.applyActionState((byte)0);
                break;
            }
            case 2:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18: {
                this.updatePlayerState();
                break;
            }
            case 3:
            case 23: {
                if (this.isJumping()) {
                    if (this.attackPhase == 2) {
                        this.handleInput(this.walkPatternD);
                        break;
                    }
                    this.handleInput(this.walkPatternC);
                    break;
                }
                if (this.attackPhase == 2) {
                    this.handleInput(this.walkPatternB);
                    break;
                }
                this.handleInput(this.walkPatternA);
                break;
            }
            case 4: {
                int n;
                byte[] arrby;
                // On the first frame's end, the player steps 15 opposite to the facing: facing 2
                // steps toward 3 and any other facing toward 2.
                if (this.player.font.frameIndex == 0 && this.player.font.isFinished()) {
                    if (this.player.alignment == 2) {
                        this.tryStep(15, 3);
                    } else {
                        this.tryStep(15, 2);
                    }
                }
                if (!this.isCurrentAnimationDone()) break;
                arrby = this.player.mode == 7 ? this.runSequence : this.idleSequence;
                // findNearestSide on the current pattern cell picks the follow-up state: 0 goes
                // back to idle, anything else to state 7. A locked camera always yields 0.
                n = WorldMap.cameraLocked ? 0 : DrawUtil.findNearestSide(this.player.cellWidth, this.player.cellHeight, this.player.padding, arrby[this.actionTimer], 1);
                if (n == 0) {
                    this.applyActionState((byte)0);
                    break;
                }
                this.applyActionState((byte)7);
                break;
            }
            case 5: {
                this.updateHeldItem();
                break;
            }
            case 6: {
                if (!this.isCurrentAnimationDone()) break;
                this.attackPhase = 0;
                this.applyActionState((byte)0);
                break;
            }
            case 7:
            case 24: {
                // Key 32 leaves this mode for action 2; while jumping, it also places a cursor
                // effect at the player's cell, measured from the top of the player's columns.
                if (this.hasKey(32)) {
                    if (this.isJumping()) {
                        this.fileStore.addEffectAt(this.cursor.offsetX, this.cursor.offsetY, DrawUtil.pixelToCellX(this.player.cellWidth), DrawUtil.pixelToCellY(this.player.cellHeight - this.player.columns), 0);
                    }
                    this.applyActionState((byte)2);
                    return;
                }
                // On the ground and outside attack phase 2, flags 4, 2 or 8 start attack phase 1
                // through checkAutoFire.
                if (!this.isJumping() && this.attackPhase != 2 && (this.hasFlag(4) || this.hasFlag(2) || this.hasFlag(8))) {
                    this.attackPhase = 1;
                    this.checkAutoFire();
                    return;
                }
                if (this.player.font.frameIndex != 2) {
                    // Airborne drift keeps stepping until a key against the facing cancels it: key
                    // 16 cancels unless facing is 2, and key 64 cancels unless facing is 3.
                    if (this.airborne) {
                        if (this.hasKey(16)) {
                            if (this.player.alignment != 2) {
                                this.airborne = false;
                            }
                        } else if (this.hasKey(64) && this.player.alignment != 3) {
                            this.airborne = false;
                        }
                        if (this.airborne && this.tryStep(this.attackRange, this.player.alignment)) {
                            return;
                        }
                    }
                    if (!this.airborne && this.tryMoveAttack()) {
                        return;
                    }
                    // Frame 1 is forced back each tick while hitFlashTimer is 0; otherwise the
                    // timer counts down first.
                    if (this.hitFlashTimer == 0) {
                        this.player.font.setSequenceAndFrame(this.player.font.sequence, 1, this.player.font.mode);
                    } else {
                        --this.hitFlashTimer;
                    }
                }
                if (!GameManager.keys.isHeld(128)) break;
                return;
            }
            case 8:
            case 22: {
                // Any key that remains unclaimed keeps the step going. If no key is held at all
                // while still in mode 8 or 22, onConfirm runs and the tick ends.
                this.checkStageClear();
                if (!this.tryAttackFront() && !this.tryAttackBack()) {
                    if (this.hasKey(16)) {
                        this.startAction(this.player, (byte)2);
                    } else if (this.hasKey(64)) {
                        this.startAction(this.player, (byte)3);
                    }
                    this.tryStep(this.attackRange, this.player.alignment);
                    if (this.hasKey(4)) {
                        this.applyFall();
                    } else if (this.hasKey(32)) {
                        this.handleAttack();
                    } else if (this.hasKey(1)) {
                        if (this.colorIndex == 2) {
                            this.applyActionState((byte)30);
                        } else if (this.colorIndex == 3) {
                            this.applyActionState((byte)31);
                        }
                    } else if (this.hasKey(2)) {
                        // Keys 2 and 8 fix the facing before falling and set airborne, which mode
                        // 7/24 then uses for the drift.
                        this.setDirection((byte)2);
                        this.applyFall();
                        this.airborne = true;
                    } else if (this.hasKey(8)) {
                        this.setDirection((byte)3);
                        this.applyFall();
                        this.airborne = true;
                    }
                    if (!GameManager.keys.isAnyHeld() && (this.player.mode == 8 || this.player.mode == 22)) {
                        this.onConfirm();
                        return;
                    }
                    break;
                }
                return;
            }
            case 9:
            case 10: {
                this.handleInput2();
                break;
            }
            case 11: {
                if (this.crouchState == 0) {
                    if (this.isCurrentAnimationDone()) {
                        // Snaps the player to the hit cell: x is cellToPixelX(hitColumn) + 5 and y
                        // is one pixel above cellToPixelY(hitIndex).
                        this.player.cellWidth = DrawUtil.cellToPixelX(DrawUtil.hitColumn) + 8 - 3;
                        this.player.cellHeight = DrawUtil.cellToPixelY(DrawUtil.hitIndex) - 1;
                        this.applyActionState((byte)0);
                        this.flushScreen();
                    }
                } else if (this.isCurrentAnimationDone()) {
                    this.applyActionState((byte)10);
                }
                break;
            }
            case 21: {
                if (this.player.font.frameIndex == 1 && this.player.font.isFinished()) {
                    // Clears the effect at landingIndex as the second frame finishes, before the
                    // return to state 20.
                    Config.removeByIndex(this.effects, this.landingIndex);
                }
                if (!this.isCurrentAnimationDone()) break;
                this.applyActionState((byte)20);
                break;
            }
            case 25: {
                int n = 0;
                int n2 = 0;
                // Pushes or pulls the active platform only when the player is on the side of its
                // viewWidth that matches the key. The allowed travel goes through minClearance,
                // clampHorizontal and clampAgainstPlatforms, and the platform and player move by
                // the same amount so they stay together.
                if (this.hasKey(16) && this.player.cellWidth >= this.activePlatform.viewWidth) {
                    n = this.activePlatform.viewWidth - this.activePlatform.targetX;
                    n2 = Config.minClearance(n, this.activePlatform.viewHeight, this.activePlatform.targetY, 4, 2);
                    int n3 = this.clampHorizontal(n, n2, this.player.alignment);
                    int n4 = this.clampAgainstPlatforms(n, n3, this.player.alignment);
                    Viewport ui = this.activePlatform;
                    ui.viewWidth -= n4;
                    UiLayout ui2 = this.player;
                    ui2.cellWidth -= n4;
                    break;
                }
                if (this.hasKey(64) && this.player.cellWidth <= this.activePlatform.viewWidth) {
                    n = this.activePlatform.viewWidth + this.activePlatform.targetX;
                    n2 = Config.minClearance(n, this.activePlatform.viewHeight, this.activePlatform.targetY, 4, 3);
                    int n5 = this.clampHorizontal(n, n2, this.player.alignment);
                    int n6 = this.clampAgainstPlatforms(n, n5, this.player.alignment);
                    Viewport ui = this.activePlatform;
                    ui.viewWidth += n6;
                    UiLayout ui3 = this.player;
                    ui3.cellWidth += n6;
                    break;
                }
                this.resetTarget();
                break;
            }
            case 30:
            case 31:
            case 43:
            case 44: {
                this.checkTargetActions();
                break;
            }
            case 32: {
                if (this.attackCooldown != 0) {
                    --this.attackCooldown;
                } else {
                    this.setSceneState((byte)0);
                    // Refills bufferStart by twice skill 3 plus 2, then caps it at ammo. Example:
                    // skill 3, bufferStart 1 and ammo 6 give 1 + 8 = 9, which is capped to 6.
                    this.bufferStart += (this.getSkillValue(3) << 1) + 2;
                    this.bufferStart = this.bufferStart > this.ammo ? this.ammo : this.bufferStart;
                    this.applyActionState((byte)0);
                }
                this.handleInput();
                break;
            }
            case 34: {
                // Mode 34 only runs pendingTicks down and ends the tick there.
                --this.pendingTicks;
                return;
            }
            default: {
                break;
            }
        }
        // Double-tap dash check. The first press of flag 16 or 64 opens a TileMath.halfUnit window
        // and records the current facing. A later press within the window enters mode 1 only when
        // that recorded facing was 2 for flag 16 or 3 for flag 64. Input is then flushed so the
        // press is not reused.
        if (this.canAct()) {
            if (this.cooldown != 0) {
                if (this.hasFlag(16) && this.lastActionCode == 2) {
                    this.setActorState(this.player, 1, (byte)2);
                    this.drawHud();
                    GameManager.keys.reset();
                    return;
                }
                if (this.hasFlag(64) && this.lastActionCode == 3) {
                    this.setActorState(this.player, 1, (byte)3);
                    this.drawHud();
                    GameManager.keys.reset();
                    return;
                }
            } else if (this.hasFlag(16)) {
                this.cooldown = DrawUtil.halfUnit;
                this.lastActionCode = this.player.alignment;
            } else if (this.hasFlag(64)) {
                this.cooldown = DrawUtil.halfUnit;
                this.lastActionCode = this.player.alignment;
            }
        }
        this.decayTimers();
        this.checkSpecialTile();
    }

    /**
     * Tries attack choices in priority order: a target already inside the hit box, the special
     * move, a landing platform, an interaction, and finally a plain swing. Every path except the
     * first also resets airState.
     */
    private void handleAttack() {
        if (this.hasNearbyTarget()) {
            this.applyActionState((byte)2);
            return;
        }
        if (this.canUseSpecial()) {
            if (this.colorIndex == 2) {
                this.applyActionState((byte)43);
            } else {
                this.applyActionState((byte)44);
            }
        } else if (!this.isJumping() && this.findLandingPlatform() && this.cursor != null) {
            this.setActorState(this.player, 21, this.player.alignment);
        } else if (!this.interactWithNearby()) {
            // A plain swing while jumping leaves a cursor effect, unless checkHitEnemy reports a
            // hit in the current anchorY box.
            if (this.isJumping() && this.cursor != null && !this.checkHitEnemy(Config.anchorY[0], Config.anchorY[1], Config.anchorY[2], Config.anchorY[3], 0)) {
                this.fileStore.addEffectAt(this.cursor.offsetX, this.cursor.offsetY, DrawUtil.pixelToCellX(this.player.cellWidth), DrawUtil.pixelToCellY(this.player.cellHeight - this.player.columns), 0);
            }
            this.applyActionState((byte)2);
        }
        this.airState = 0;
    }

    /**
     * Reports whether any unit with hudScore 7 overlaps the anchorY box under check kind 0 or 12.
     * It depends on updateHitBox having run earlier in the same tick.
     */
    public final boolean hasNearbyTarget() {
        Object object = null;
        for (int i = 0; i < this.units.size; ++i) {
            object = (MapSprite)this.units.get(i);
            if (((MapSprite)object).hudScore != 7 || !this.collider.checkHit((MapSprite)object, 0, Config.anchorY[0], Config.anchorY[1], Config.anchorY[2], Config.anchorY[3]) && !this.collider.checkHit((MapSprite)object, 12, Config.anchorY[0], Config.anchorY[1], Config.anchorY[2], Config.anchorY[3])) continue;
            return true;
        }
        return false;
    }

    /**
     * Front attack on flag 128. Returns true only when a target was struck, so the caller knows
     * the tick is used up; every refusal returns false after at most queuing a message.
     */
    private boolean tryAttackFront() {
        if (WorldMap.cameraLocked) {
            return false;
        }
        if (this.hasFlag(128)) {
            if (this.autoFireFlags[2] == 0) {
                return false;
            }
            if (this.abilityFlags[0][0] != 0) {
                if (this.gold != 100) {
                    // When energy is short, state 50 is entered only when the pageStatus pair,
                    // autoPending and energy all allow it; otherwise message 10 is queued.
                    if (!Config.canAdvance) {
                        this.queueCommand((byte)10);
                    } else if (Config.pageStatus[2][4] == 1 && Config.pageStatus[1][4] == 0 && !this.autoPending && this.gold < 100 && this.autoFireFlags[2] != 0) {
                        this.setState((byte)50, 1);
                    } else {
                        this.queueCommand((byte)10);
                    }
                } else {
                    int n;
                    Object object = null;
                    int n2 = 0;
                    // Picks a 30-wide strip beside the box: facing 2 starts 30 left of its x, and
                    // other facings start at x plus half the width. Example with x 100 and width
                    // 20: facing 2 probes 70 to 100, and other facings probe from 110 to 140.
                    if (this.player.alignment == 2) {
                        n2 = Config.anchorY[0] - 30;
                    } else {
                        n2 = Config.anchorY[0] + (Config.anchorY[2] >> 1);
                    }
                    for (n = 0; n < this.units.size; ++n) {
                        object = (MapSprite)this.units.get(n);
                        // The first moving unit (velocityX nonzero) in the strip becomes the
                        // target by its id; if none qualifies, message 11 is queued.
                        if (((MapSprite)object).velocityX == 0 || !this.collider.checkHit((MapSprite)object, 0, n2, Config.anchorY[1], 30, Config.anchorY[3])) continue;
                        this.currentLevelId = ((MapSprite)object).offsetY;
                        this.applyActionState((byte)12);
                        this.changeEnergy(-100);
                        this.confirmed = true;
                        return true;
                    }
                    this.queueCommand((byte)11);
                }
            } else {
                this.queueCommand((byte)9);
            }
        }
        return false;
    }

    /**
     * Back attack on flag 512, built like the front attack. It is gated by abilityFlags[4][0],
     * probes a 100-wide strip (facing 2 starts 100 left of x) and enters action 13.
     */
    private boolean tryAttackBack() {
        if (WorldMap.cameraLocked) {
            return false;
        }
        if (this.hasFlag(512)) {
            if (this.autoFireFlags[2] == 0) {
                return false;
            }
            if (this.abilityFlags[4][0] != 0) {
                if (this.gold != 100) {
                    if (!Config.canAdvance) {
                        this.queueCommand((byte)10);
                    } else if (Config.pageStatus[2][4] == 1 && Config.pageStatus[1][4] == 0 && !this.autoPending && this.gold < 100 && this.autoFireFlags[2] != 0) {
                        this.setState((byte)50, 1);
                    } else {
                        this.queueCommand((byte)10);
                    }
                } else {
                    int n;
                    Object object = null;
                    int n2 = 0;
                    if (this.player.alignment == 2) {
                        n2 = Config.anchorY[0] - 100;
                    } else {
                        n2 = Config.anchorY[0] + (Config.anchorY[2] >> 1);
                    }
                    for (n = 0; n < this.units.size; ++n) {
                        object = (MapSprite)this.units.get(n);
                        if (((MapSprite)object).velocityX == 0 || !this.collider.checkHit((MapSprite)object, 0, n2, Config.anchorY[1], 100, Config.anchorY[3])) continue;
                        this.currentLevelId = ((MapSprite)object).offsetY;
                        this.applyActionState((byte)13);
                        this.changeEnergy(-100);
                        this.confirmed = true;
                        return true;
                    }
                    this.queueCommand((byte)11);
                }
            } else {
                this.queueCommand((byte)9);
            }
        }
        return false;
    }

    // keeps at most three queued messages, dropping the oldest
    private void queueCommand(byte by) {
        if (this.buffer.size == 3) {
            this.buffer.removeAt(0);
        }
        this.buffer.add(new byte[]{(byte)DrawUtil.unitSize3, by});
    }

    /**
     * The player may start a dash only outside excludedStates and while not jumping.
     */
    private boolean canAct() {
        for (int i = 0; i < this.excludedStates.length; ++i) {
            if (this.player.mode != this.excludedStates[i]) continue;
            return false;
        }
        if (this.isJumping()) {
            return false;
        }
        return true;
    }

    /**
     * Drives the carry animation. Frames 1 and 2 step 30 and then 15 opposite to the facing. Frame
     * 2 also sets attackRange from findNearestSide and uses it to choose animation mode 3 when
     * nonzero or 1 when zero; a locked camera forces mode 0. At the end, an empty bufferStart
     * leads to state 27 and any other value to state 6.
     */
    public final void updateHeldItem() {
        byte[] arrby;
        switch (this.player.font.frameIndex) {
            case 1: {
                if (this.player.alignment == 2) {
                    this.tryStep(30, 3);
                    break;
                }
                this.tryStep(30, 2);
                break;
            }
            case 2: {
                if (this.player.alignment == 2) {
                    this.tryStep(15, 3);
                    break;
                }
                this.tryStep(15, 2);
            }
        }
        if (this.player.font.frameIndex == 2) {
            if (WorldMap.cameraLocked) {
                this.player.font.mode = 0;
            } else {
                arrby = this.player.mode == 7 ? this.runSequence : this.idleSequence;
                this.attackRange = DrawUtil.findNearestSide(this.player.cellWidth, this.player.cellHeight, this.player.padding, arrby[this.actionTimer], 1);
                if (this.attackRange != 0) {
                    this.player.font.mode = 3;
                } else {
                    this.player.font.mode = 1;
                }
            }
        }
        if (this.player.font.frameIndex == 4) {
            this.drawHud();
        }
        if (this.isCurrentAnimationDone()) {
            if (this.bufferStart == 0) {
                this.applyActionState((byte)27);
                this.player.font.mode = 1;
            } else {
                this.applyActionState((byte)6);
            }
        }
    }

    /**
     * One-shot turn made on the first tick after needsStartup is set. Chapters 1 to 3 use 5 and
     * all others 10. Maps starting with 030501 or 031301 pass 1 as the second argument. A facing
     * of 2 stays 2 and any other facing becomes 3.
     */
    private void applyStartupState() {
        if (Config.needsStartup) {
            int n;
            switch (ChapterMenu.chapterIndex) {
                case 1:
                case 2:
                case 3: {
                    n = 5;
                    break;
                }
                default: {
                    n = 10;
                }
            }
            int n2 = 0;
            if (this.mapFileName.startsWith("030501") || this.mapFileName.startsWith("031301")) {
                n2 = 1;
            }
            this.performTurn(n, n2, this.player.alignment == 2 ? (byte)2 : 3);
            Config.needsStartup = false;
        }
    }

    /**
     * Scales n by (100 - roleLevelB)% and rounds the result to the nearest multiple of 5. Example:
     * n 137 with roleLevelB 20 gives 10960 / 100 = 109, then 111 / 5 = 22, which returns 110.
     */
    public final int scaleWithRounding(int n) {
        return ((n *= 100 - this.roleLevelB) / 100 + 2) / 5 * 5;
    }

    /**
     * Removes the element at index n only when n lies between 0 and size-1; any other n leaves the
     * list unchanged.
     */
    private static void removeByIndex(ObjectList list, int n) {
        for (int i = 0; i < list.size; ++i) {
            if (i != n) continue;
            list.removeAt(i);
            return;
        }
    }

    /**
     * Removes only the first entry whose offsetY equals n; any duplicates remain.
     */
    public static void removeById(ObjectList list, int n) {
        Object object = null;
        for (int i = 0; i < list.size; ++i) {
            object = (MapSprite)list.get(i);
            if (((MapSprite)object).offsetY != n) continue;
            list.removeAt(i);
            return;
        }
    }

    /**
     * Records the player's y as heroTopY except in modes 1, 3, 5, 7 and 12. During those modes it
     * keeps the value taken just before the mode began.
     */
    private void updateLastY() {
        if (this.player.mode != 12 && this.player.mode != 3 && this.player.mode != 5 && this.player.mode != 7 && this.player.mode != 1) {
            this.heroTopY = this.player.cellHeight;
        }
    }
}
