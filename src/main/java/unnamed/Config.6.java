/*
 * Runs the per-frame game logic and most of the world drawing. update() first lets handleModal
 * claim the frame for state 42, save loading, the sound menu, popups, message time, menu input or
 * an open dialog. Otherwise it dispatches on the byte state; state 0 updates actors, counts down
 * timers, moves the camera and scrolls. drawUnits picks one of three looks for each unit: a
 * two-piece split, a break-apart dissolve, or a normal sprite with outline, health bar and icons.
 * It removes dead units in place and records kills; death effects go into items, where the same
 * pass slides them off to the left.
 */
package unnamed;
import javax.microedition.lcdui.Image;

// One part of a larger class. This part draws units, the hero and special effects each frame,
// and updates the camera, the main state switch, modal screens, dialogs and the sound menu.
// Members used here but declared in other parts:
//   isBoosted, computeDamage, spawnDrops, isTimerDone, scaleValue, drawNumberList, drawLabelList,
//   drawHitMark, findLandingPlatform, hasNearbyTarget2, checkHitEnemy, showHelp, hasKey,
//   flushScreen, setSceneState, updateActorState, checkAutoAdvance, tickProgress, updateCountdowns,
//   decrementTimers, updateScrolling, advanceGameStage, initializeWorld, handleTitleMenu,
//   updateState, isLoadingComplete, isFirePressed, enterStage, hasFlag, isLeftPressed, playMusic,
//   resetToMenu, handlePopupInput, handleMenuInput, handleMoreGamesKeys, applyActionState
public final class Config {
    public GameManager engine;
    public WorldMap level;
    public UiLayout player;
    public ChapterMenu actionBar;
    private PointMenuScreen camera;
    public MonsterBrain collider;
    private ParticleSystem colorPalette;
    public ObjectList units = new ObjectList();
    public ObjectList items = new ObjectList();
    public ObjectList effects = new ObjectList();
    public ObjectList bulletList = new ObjectList();
    public ObjectList enemies = new ObjectList();
    public ObjectList items2 = new ObjectList();
    public ObjectList projectiles = new ObjectList();
    public ObjectList backdrops = new ObjectList();
    public ObjectList clickedKeys = new ObjectList();
    public ObjectList hudText = new ObjectList();
    public TileMap ashEffect;
    public Animation actionIcon;
    public Animation birdEnemy;
    public Animation statusSprite;
    public Animation bossBar;
    public Animation bossFrames;
    public Animation hintSprite;
    public TileMap downButton;
    public TileMap heroFrames;
    /**
     * Main dispatch value read by update() and handleModal(); canShowHealthBar and recordKill also
     * treat state 33 as a mode with no health bars and no kill records.
     */
    public byte state = 51;
    public static byte difficulty;
    /**
     * State to return to when state 42 is left; handleModal maps a stored 42 to 0 so the game
     * never resumes into that same waiting state.
     */
    public byte mode;
    public OrbitRing cameraShake = new OrbitRing();
    public Grid fileStore;
    public String mapFileName = "000101.orz";
    public boolean active = true;
    private boolean running = true;
    private boolean showMoreGames;
    private Image popupImage;
    private byte popupStep;
    private int cameraX;
    /**
     * Progress of the split draw for speedLevel 10 units, counting up to 6 and then holding; -1
     * turns the split draw off. A single field shared by every such unit, so each one drawn in an
     * animated frame advances it by one.
     */
    private int attackStep;
    public boolean showHint;
    /**
     * Maximum pixels the view moves per axis per frame in state 45; with 0 both steps clamp to 0
     * and state 45 ends on its first frame.
     */
    private int levelBound;
    private boolean loadFlag;
    private int menuCursor;
    private Image hintImage;
    private boolean confirmed;
    public boolean soundMenuOpen;
    private int frameTick2;
    private int jumpTimer;
    private int waitTicks;
    private int delayTicks;
    public byte attackState;
    public boolean exiting;
    private int heroTopY;
    public Image bannerImage;
    public Image backButtonImage;
    private int animTick;
    public byte messageTimer;
    public boolean loadingSave;
    /**
     * Read as four values by drawHero when the hero is in mode 20 or 22, so it must hold at least
     * four elements by then.
     */
    public static int[] anchorY;
    public byte[][] abilityFlags;
    /**
     * Kill counters indexed by a unit's originX in recordKill; every originX that can die must be
     * a valid index.
     */
    public int[] armorValues;
    public boolean gameOver;
    public int totalKills;
    public int specialKills;
    public byte bossDefeated;
    public int gold;
    private int rewardA;
    private int crouchState;
    private int crouchTimer;
    private boolean blockFlag;
    public boolean isBlocking;
    public static boolean introActive;
    private int comboStep;
    /**
     * Animation and the split counter advance only when this is -1 or 0; other values freeze them
     * while drawing continues.
     */
    private int autoMode;
    private Image iconImage;
    private static final int HUD_WIDTH;
    private static final int HUD_HEIGHT;
    private byte stageStep;
    private int stageTimer;
    private boolean cameraLerping;
    /**
     * With cameraY, the point handed to level.setCamera while the camera eases toward the hero or
     * is held in hero modes 13 and 15.
     */
    private int cameraX3;
    private int cameraY;
    private int holdTicks;
    public boolean hasLoaded;
    private Image rewardImage;
    public Image ringImage;
    public boolean followHero;
    /**
     * X the ground ring tracks; drawUnits moves it 3 pixels toward the hero's x per call of that
     * code while followHero is set.
     */
    public int cameraFocusX;
    public static MusicPlayer confirmDialog;
    public static boolean soundOn;
    /**
     * Volume level kept between 0 and 6 by handleSoundMenu; it reaches 0 only together with
     * soundOn being cleared.
     */
    public static byte soundVolume;
    public int currentMusic;
    private boolean dialogOpen;
    private byte dialogState;

    /**
     * Draws every unit offset by the view position and, when animate is set, advances their
     * animations. Dead units are removed from units during the loop, and the index is stepped back
     * each time so the element shifted into that slot is not skipped. The pass ends by drawing and
     * sliding the death effects in items.
     */
    private void drawUnits(boolean animate, int offsetX, int offsetY) {
        if (units.size == 0) {
            return;
        }
        for (int index = 0; index < units.size; ++index) {
            MapSprite unit = (MapSprite) units.get(index);
            // A unit's own animation advances only while its frameCount is 0, so a nonzero
            // frameCount holds the current frame.
            if (animate && (autoMode == -1 || autoMode == 0) && unit.enabled) {
                if (unit.frameCount == 0) {
                    unit.tileMap.update();
                }
            }
            // Monster logic runs inside the draw pass whenever isBoosted() is true and the hero is
            // not in mode 12, so it depends on drawUnits being called each frame.
            if (isBoosted() && player.mode != 12) {
                collider.updateMonster(unit);
            }
            // Sprite anchor: the x follows boundsWidth and the y follows boundsHeight minus 7,
            // both made relative to the view. The other blocks below use the same -7 lift.
            int spriteX3 = unit.boundsWidth - offsetX;
            int spriteY3 = unit.boundsHeight - offsetY - 7;
            // Split look: the half height comes from the frame part whose tick value 1 is 0. The
            // frame is drawn twice with different clip arguments, and the second copy is pushed
            // down by offset.
            if (unit.speedLevel == 10 && attackStep != -1) {
                if (WorldMap.cameraLocked) {
                    unit.spriteB.drawFrameScaled(GameManager.graphics, unit.boundsWidth - offsetX
                            - 10, unit.startY - offsetY - 7 + 5, 0, unit.spriteB.frameIndex);
                }
                // Starts at 0, so if no part matches, half and offset stay 0 and both copies are
                // drawn at the same place.
                int half = 0;
                for (int part = 0; part < unit.tileMap.currentTicks(); ++part) {
                    if (unit.tileMap.getTicks(part, (byte) 1) == 0) {
                        half = unit.tileMap.getTicks(part, (byte) 5) >> 1;
                    }
                }
                // Example: with a part value 5 of 40, half is 20; at attackStep 3, offset = 3 * 20
                // / 6 = 10 pixels.
                int offset = attackStep * half / 6;
                unit.tileMap.drawFrameTransformed(GameManager.graphics,
                        unit.boundsWidth - offsetX,
                        unit.boundsHeight - offsetY - 7,
                        unit.tileMap.sequence, unit.tileMap.frameIndex, 0, half, 0,
                        -half);
                unit.tileMap.drawFrameTransformed(GameManager.graphics,
                        unit.boundsWidth - offsetX,
                        unit.boundsHeight - offsetY - 7 + offset, unit.tileMap.sequence,
                        unit.tileMap.frameIndex, 0, 0, 0, -half);
                // Counts up only in active frames and stops at 6, so the damage block below runs
                // on every later pass while the counter stays 6.
                if (autoMode == -1 || autoMode == 0) {
                    attackStep = attackStep != 6 ? attackStep + 1 : attackStep;
                }
                if (attackStep == 6) {
                    // Units with hudScore 7 are not removed at zero hit points; they are switched
                    // to monster state 17 instead. Others spawn drops, leave a death effect,
                    // have their effects cleared, are removed from the list, and are counted.
                    unit.velocityX -= computeDamage(unit, 6);
                    if (attackStep == 6 && unit.velocityX <= 0) {
                        if (unit.hudScore == 7) {
                            collider.setAction(unit, (byte) 17);
                        } else {
                            spawnDrops(unit);
                            addDeathEffect(unit);
                            MonsterBrain.resetEffects(unit);
                            recordKill(unit);
                            units.removeAt(index);
                            --index;
                        }
                    } else {
                        // Reached when the unit survives the damage; state 0 returns it to normal
                        // behaviour.
                        collider.setAction(unit, (byte) 0);
                    }
                }
                if (WorldMap.cameraLocked) {
                    unit.spriteB.drawFrame(GameManager.graphics, unit.boundsWidth - offsetX
                            - 10, unit.startY - offsetY - 7 + 5);
                    unit.spriteB.update();
                }
            } else {
                if (WorldMap.cameraLocked) {
                    unit.spriteB.drawFrameScaled(GameManager.graphics, unit.boundsWidth - offsetX
                            - 10, unit.startY - offsetY - 7 + 5, 0, unit.spriteB.frameIndex);
                }
                // Dissolve for speedLevel 9 units whose timer has run out. Each such frame focusY
                // grows by one. Rows outside the band from focusY to pathLength - 1 - focusY slide
                // sideways and count down their steps, so the break spreads inward from both ends.
                if (isTimerDone(unit.tileMap) && unit.speedLevel == 9) {
                    ++unit.focusY;
                    boolean finished = true;
                    // Drops appear partway through. With pathLength 21 this is (20 >> 1) - 3 = 7,
                    // on the seventh such frame.
                    if (unit.focusY == (unit.pathLength - 1 >> 1) - 3) {
                        spawnDrops(unit);
                    }
                    // Each row of collisionGrid: [0] x shift, [1] and [2] clip values, [3] speed,
                    // [4] direction (2 slides left), [5] steps left. Only rows with steps left are
                    // drawn, and any such row keeps the unit alive.
                    for (int part = 0; part < unit.pathLength; ++part) {
                        if (unit.collisionGrid[part][5] != 0) {
                            finished = false;
                            unit.tileMap.drawFrameTransformed(GameManager.graphics,
                                    unit.boundsWidth + unit.collisionGrid[part][0] - offsetX,
                                    unit.boundsHeight - offsetY - 7,
                                    unit.tileMap.sequence, unit.tileMap.frameIndex, 0,
                                    unit.collisionGrid[part][1], 0,
                                    -(unit.focusX - unit.collisionGrid[part][2]));
                            // Example: pathLength 21 and focusY 1 move rows 0 and 20 only; at
                            // focusY 2, rows 0, 1, 19 and 20 move.
                            if (part < unit.focusY
                                    || part > unit.pathLength - 1 - unit.focusY) {
                                unit.collisionGrid[part][0] += (short) (unit.collisionGrid[part][4] == 2 ? -unit.collisionGrid[part][3] : (int) unit.collisionGrid[part][3]);
                                --unit.collisionGrid[part][5];
                            }
                        }
                    }
                    // When every row has spent its steps the unit is removed without the hudScore
                    // 7 check and without spawnDrops here, since drops came midway.
                    if (finished) {
                        addDeathEffect(unit);
                        recordKill(unit);
                        units.removeAt(index);
                        --index;
                    }
                } else {
                    // bossFrames is drawn at six positions, x - 1 to x + 1 and y - 1 to y, before
                    // the sprite itself, so it shows as a border around it.
                    if (bossFrames != null) {
                        for (int drawX = spriteX3 - 1; drawX <= spriteX3 + 1; ++drawX) {
                            for (int drawY = spriteY3 - 1; drawY <= spriteY3; ++drawY) {
                                bossFrames.drawFrameScaled(GameManager.graphics, drawX, drawY,
                                        unit.tileMap.sequence, unit.tileMap.frameIndex);
                            }
                        }
                    }
                    unit.tileMap.drawFrame(GameManager.graphics, spriteX3, spriteY3);
                }
                drawStatusIcon(unit, spriteX3, spriteY3);
                // The bar is centred on boundsWidth with width tileRow * 2, and sits 20 pixels
                // above boundsHeight plus anchorY.
                int barX = unit.boundsWidth - unit.tileRow - offsetX;
                int barY = unit.boundsHeight + unit.anchorY - offsetY - 20;
                int barWidth = unit.tileRow << 1;
                // The fill starts one pixel inside the frame. Its width comes from scaleValue of
                // velocityX and velocityY, with barWidth - 1 as the limit argument.
                if (canShowHealthBar(unit)) {
                    DrawUtil.drawInsetRect(barX, barY, barWidth, 5, 10187850);
                    DrawUtil.drawFramedRect(barX + 1, barY + 1, scaleValue(unit.velocityX,
                            unit.velocityY, barWidth - 1), 4, 16711680);
                }
                // Cleared when the skill icon is shown, so buff and other icons never overlap it.
                boolean showIcons = true;
                switch (unit.cacheHead) {
                    case 2:
                        if (unit.speedLevel == 14) {
                            // Loaded on first use and kept for later frames.
                            if (rewardImage == null) {
                                rewardImage = BinaryUtil.loadImage("/ui/skillicon");
                            }
                            // Skipped on every third frame, so the icon blinks. It draws the
                            // second and third thirds of the sheet side by side, ending where the
                            // other icons would sit.
                            if (GameManager.frameCount % 3L != 0L) {
                                BinaryUtil.drawAt(rewardImage, rewardImage.getWidth() / 3,
                                        0, rewardImage.getWidth() / 3, rewardImage.getHeight(),
                                        unit.boundsWidth - offsetX - 10
                                                - rewardImage.getWidth() / 3 - 2,
                                        barY - 5 - rewardImage.getHeight());
                                BinaryUtil.drawAt(rewardImage,
                                        2 * rewardImage.getWidth() / 3, 0,
                                        rewardImage.getWidth() / 3, rewardImage.getHeight(),
                                        unit.boundsWidth - offsetX - 10,
                                        barY - 5 - rewardImage.getHeight());
                            }
                            showIcons = false;
                        }
                        break;
                    default:
                        break;
                }
                // A running buff icon takes priority; the backLayer icon is shown only when
                // hitPoints is 0 and maxHitPoints is nonzero.
                if (showIcons && canShowHealthBar(unit)) {
                    if (unit.hitPoints != 0) {
                        unit.nextLayer.drawFrame(GameManager.graphics, unit.boundsWidth
                                - offsetX - 10, barY - 5);
                        if (animate && (autoMode == -1 || autoMode == 0)) {
                            unit.nextLayer.update();
                        }
                    } else if (unit.maxHitPoints != 0) {
                        unit.backLayer.drawFrame(GameManager.graphics, unit.boundsWidth
                                - offsetX - 10, barY - 5);
                        if (animate && (autoMode == -1 || autoMode == 0)) {
                            unit.backLayer.update();
                        }
                    }
                }
                if (WorldMap.cameraLocked) {
                    unit.spriteB.drawFrame(GameManager.graphics, unit.boundsWidth - offsetX
                            - 10, unit.startY - offsetY - 7 + 5);
                    unit.spriteB.update();
                }
                // Label anchor derived from the unit's position and tileCol. Number list is drawn
                // 30 pixels above the labels.
                int labelX = unit.boundsWidth - 10 - offsetX + 18;
                int labelY = unit.boundsHeight - unit.tileCol - offsetY - 7 - 10 + 45;
                drawNumberList(unit.openList, animate, unit.boundsWidth - offsetX,
                        labelY - 30);
                drawLabelList(unit.closedList, animate, labelX, labelY);
                // This block sits inside the per-unit loop, so cameraFocusX moves 3 pixels for
                // each unit drawn this way. Example: focus 100 and hero 101 gives 103, clamped to
                // 101.
                if (followHero) {
                    if (cameraFocusX > player.cellWidth) {
                        cameraFocusX -= 3;
                        cameraFocusX = cameraFocusX < player.cellWidth ? player.cellWidth : cameraFocusX;
                    } else if (cameraFocusX < player.cellWidth) {
                        cameraFocusX += 3;
                        cameraFocusX = cameraFocusX > player.cellWidth ? player.cellWidth : cameraFocusX;
                    }
                    // Scans rows from the bottom row upward in 16-pixel steps. The ring is drawn
                    // at the first row whose tile at cameraFocusX is not 1; if all are 1, nothing
                    // is drawn.
                    for (int y = 0; y < WorldMap.tileRows - 1; ++y) {
                        if (DrawUtil.tileAtPixel(cameraFocusX, (WorldMap.tileRows
                                - 1 - y)
                                * 16) != 1) {
                            BinaryUtil.drawImageAt(ringImage, cameraFocusX - (ringImage.getWidth()
                                            >> 1) - offsetX, (WorldMap.tileRows
                                            - 1 - y)
                                            * 16 - offsetY);
                            break;
                        }
                    }
                }
            }
        }
        // Death effects start at the dead unit's position and, in active frames, move 15 pixels
        // left per frame; they are dropped once cellWidth goes below -10.
        for (int effectIndex = 0; effectIndex < items.size; ++effectIndex) {
            UiLayout effect = (UiLayout) items.get(effectIndex);
            effect.font.drawFrame(GameManager.graphics, effect.cellWidth
                    - offsetX - 10, effect.cellHeight - offsetY - 7 + 5);
            if (animate && (autoMode == -1 || autoMode == 0)) {
                effect.font.update();
                effect.cellWidth -= 15;
                if (effect.cellWidth < -10) {
                    items.removeAt(effectIndex);
                    --effectIndex;
                }
            }
        }
    }

    /**
     * Counts a kill unless state is 33. Bumps the counter for the unit's originX and reports
     * progress keyed by startX before updating totals.
     */
    private void recordKill(MapSprite actor) {
        if (state != 33) {
            int kind = actor.originX;
            ++armorValues[kind];
            fileStore.textEffects.addProgress(0, actor.startX, 1);
            recordStats(actor);
        }
    }

    /**
     * Every counted kill adds to totalKills. A nonzero regionSize adds to specialKills, and
     * hudScore 10 sets bossDefeated.
     */
    private void recordStats(MapSprite actor) {
        ++totalKills;
        if (actor.regionSize != 0) {
            ++specialKills;
        }
        if (actor.hudScore == 10) {
            bossDefeated = 1;
        }
    }

    /**
     * Hides the bar in state 33, for speedLevels 9, 20, 21 and 22, and for hudScore 7 units.
     */
    private boolean canShowHealthBar(MapSprite actor) {
        return state != 33 && actor.speedLevel != 9 && actor.speedLevel != 21 && actor.speedLevel != 20 && actor.speedLevel != 22 && actor.hudScore != 7;
    }

    /**
     * Adds an effect only while WorldMap.cameraLocked is set. It holds an animation of
     * heroFrames on sequence 14 and is drawn and removed by the items loop in drawUnits.
     */
    private void addDeathEffect(MapSprite actor) {
        if (!WorldMap.cameraLocked) {
            return;
        }
        UiLayout effect = new UiLayout();
        effect.cellWidth = actor.boundsWidth;
        effect.cellHeight = actor.boundsHeight;
        effect.font = DrawUtil.wrapStream(heroFrames);
        effect.font.setSequence(14, (byte) 0);
        items.add(effect);
    }

    /**
     * The graphics and i parameters are the x and y of the sprite. hudX counts down one per call
     * and the icon is drawn only while it is still nonzero after that, so a hudX of 1 draws
     * nothing.
     */
    private static void drawStatusIcon(MapSprite actor, int graphics, int i) {
        if (actor.hudX > 0) {
            actor.hudX = actor.hudX != 0 ? actor.hudX - 1 : 0;
        }
        if (actor.hudX != 0) {
            actor.spriteA.drawFrame(GameManager.graphics, graphics + 15, i - actor.tileCol);
            actor.spriteA.update();
        }
    }

    /**
     * Draws the hero and the things tied to it. In mode 34 only cameraShake is rendered. Otherwise
     * the order is: scaled birdEnemy behind, bossBar outline, hero frame and status, particles,
     * mode 32 shake, special units, birdEnemy in front, then interaction prompts.
     */
    private void drawHero(boolean animate, int offsetX, int offsetY) {
        if (player.mode == 34 && cameraShake != null) {
            cameraShake.render();
            return;
        }
        if (animate && (autoMode == -1 || autoMode == 0)) {
            player.font.update();
            if (birdEnemy != null) {
                birdEnemy.update();
            }
        }
        // The hero uses the same view offset and 7-pixel lift as units, so both line up on the
        // ground.
        int heroX = player.cellWidth - offsetX;
        int heroY = player.cellHeight - offsetY - 7;
        if (birdEnemy != null) {
            birdEnemy.drawFrameScaled(GameManager.graphics, player.cellWidth - offsetX + 6, heroTopY
                    - offsetY - 7 + 5, 1, birdEnemy.frameIndex);
        }
        if (bossBar != null) {
            int drawX;
            int drawY;
            for (drawX = heroX - 1; drawX <= heroX + 1; ++drawX) {
                for (drawY = heroY - 1; drawY <= heroY; ++drawY) {
                    bossBar.drawFrameScaled(GameManager.graphics, drawX, drawY, player.font.sequence, player.font.frameIndex);
                }
            }
        }
        player.font.drawFrame(GameManager.graphics, heroX, heroY);
        drawHitMark(player, heroX, heroY);
        if (colorPalette != null) {
            // Particles are emitted at each frame part whose tick value 1 is 10, offset by that
            // part's values 2 and 3 plus 3 and -5. New particles are emitted only when autoMode is
            // -1 or 0, but existing ones are always rendered.
            for (int tick = 0; tick < player.font.currentTicks(); ++tick) {
                if (player.font.getTicks(tick, (byte) 1) == 10) {
                    int graphics = player.cellWidth + player.font.getTicks(tick, (byte) 2) + 3;
                    int px = player.cellHeight + player.font.getTicks(tick, (byte) 3) - 5;
                    BinaryUtil.clearTop();
                    if (autoMode == -1 || autoMode == 0) {
                        colorPalette.emit(graphics - offsetX, px - offsetY);
                    }
                    colorPalette.render(0, 0);
                }
            }
        }
        if (player.mode == 32) {
            cameraShake.render();
        }
        drawSpecialEffects(animate, offsetX, offsetY);
        if (birdEnemy != null) {
            birdEnemy.drawFrame(GameManager.graphics, player.cellWidth - offsetX + 6, heroTopY
                    - offsetY - 7 + 5);
        }
        // The prompt bubble shows in idle-type modes when a landing platform or target is near,
        // unless boosted. The last argument alternates 0 and 1 each frame.
        if (isHeroActionable()) {
            if (findLandingPlatform() || hasNearbyTarget2()) {
                if (!isBoosted()) {
                    showBubble(player.cellHeight - player.columns - 30, 5, true,
                            (int) GameManager.frameCount % 2);
                }
            }
        }
        if (player.mode == 20 || player.mode == 22) {
            // In modes 20 and 22 the hit test uses the four anchorY values, and a hit shows the
            // same bubble.
            boolean hit = checkHitEnemy(anchorY[0], anchorY[1], anchorY[2], anchorY[3], 0);
            if (hit) {
                showBubble(player.cellHeight - player.columns - 30, 5, true,
                        (int) GameManager.frameCount % 2);
            }
        }
    }

    /**
     * True only for hero modes 0, 1, 8, 19, 20, 22, 43 and 44.
     */
    private boolean isHeroActionable() {
        if (player.mode != 0 && player.mode != 19 && player.mode != 8
                && player.mode != 1 && player.mode != 20 && player.mode != 22
                && player.mode != 43 && player.mode != 44) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * For each unit with startX 2007 and speedLevel 15, the whole unit list is drawn again through
     * drawUnits, so those frames run its per-unit logic a second time.
     */
    private void drawSpecialEffects(boolean animate, int offsetX, int offsetY) {
        MapSprite unit = null;
        for (int index = 0; index < units.size; ++index) {
            if ((unit = (MapSprite) units.get(index)).startX == 2007 && unit.speedLevel == 15) {
                drawUnits(animate, offsetX, offsetY);
            }
        }
    }

    /**
     * Shows a prompt bubble and help for certain hero animation frames. In mode 2 this happens
     * only without intro and camera lock: frames 14 to 17 need abilityFlags[0][0] and blockFlag,
     * and frames 22 to 25 need abilityFlags[4][0]. Mode 12 needs gold 100 on frame 18, and
     * mode 13 needs holdTicks set and gold at least rewardA.
     */
    private void checkSkillTrigger() {
        int sy = player.cellHeight - player.columns - 30;
        switch (player.mode) {
            case 2:
                if (!introActive && !WorldMap.cameraLocked) {
                    switch (player.font.frameIndex) {
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            if (abilityFlags[0][0] != 0 && blockFlag) {
                                showBubble(sy, 2, true, (int) GameManager.frameCount % 2);
                                showHelp((byte) 1);
                                return;
                            }
                            break;
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                            if (abilityFlags[4][0] != 0 && blockFlag) {
                                showBubble(sy, 8, true, (int) GameManager.frameCount % 2);
                                showHelp((byte) 3);
                            }
                    }
                    return;
                }
                break;
            case 12:
                if (gold == 100 && player.font.frameIndex == 18) {
                    showBubble(sy, 5, true, (int) GameManager.frameCount % 2);
                    return;
                }
                break;
            case 13:
                if (holdTicks != 0) {
                    if (gold >= rewardA) {
                        showBubble(sy, 5, true, (int) GameManager.frameCount % 2);
                    }
                }
        }
    }

    /**
     * A negative y falls back to the hero's height minus player.columns. The x is always 9
     * pixels left of the hero, and the other arguments go to drawNumber unchanged.
     */
    private void showBubble(int y, int sx, boolean sy, int cx) {
        int bubbleY = y < 0 ? player.cellHeight - player.columns : y;

        actionBar.drawNumber(player.cellWidth - 9, bubbleY, sx, sy, cx);
    }

    /**
     * Per-frame entry point. handleModal runs first and a true result skips the state logic for
     * this frame.
     */
    public final void update() {
        if (handleModal()) {
            return;
        }

        switch (state) {
            case 0:
                // When the map name contains "000" and key 2048 is held, fileStore switches map
                // and the frame ends with exiting set.
                if (mapFileName.indexOf("000") != -1 && hasKey(2048)) {
                    fileStore.changeMap("010101.orz");
                    exiting = true;
                    flushScreen();
                    return;
                }
                if (hasLoaded || fileStore.idle) {
                    return;
                }
                // Either key or corner tap opens state 28, remembering which one through showHint.
                // This happens only while PointMenuScreen.lastIndex is 0, and not during hero
                // modes 16, 17 and 27, intro or game over.
                if ((hasKey(4096) || GameManager.isTapBottomLeft()) && player.mode != 27 && !introActive && player.mode != 16
                        && player.mode != 17 && !gameOver) {
                    if (PointMenuScreen.lastIndex == 0) {
                        setSceneState((byte) 28);
                        showHint = true;
                        return;
                    }
                } else if ((hasKey(8192) || GameManager.isTapBottomRight()) && player.mode != 27 && !introActive && player.mode != 16
                        && player.mode != 17 && !gameOver && PointMenuScreen.lastIndex == 0) {
                    setSceneState((byte) 28);
                    showHint = false;
                    return;
                }
                // Counts lastIndex down by one per frame toward 0, so the menu cannot be reopened
                // until it runs out.
                PointMenuScreen.lastIndex = PointMenuScreen.lastIndex != 0 ? PointMenuScreen.lastIndex - 1 : PointMenuScreen.lastIndex;
                updateActorState();
                // updateActorState may leave state 0; the remaining timers and camera work are
                // then skipped for this frame.
                if (state != 0) {
                    return;
                }
                checkAutoAdvance();
                tickProgress();
                updateCountdowns();
                decrementTimers();
                // The camera is set before scrolling, so updateScrolling sees this frame's view
                // position.
                updateCamera();
                updateScrolling();
                break;
            case 28:
                camera.update();
                break;
            case 29:
                advanceGameStage();
                break;
            case 33:
                // Key 2048 starts initializeWorld unless the hero is in mode 16 or 17, in which
                // case nothing runs this frame. Without the key the level and summons keep
                // updating.
                if (active && hasKey(2048)) {
                    if (player.mode != 16 && player.mode != 17) {
                        initializeWorld();
                    }
                } else {
                    level.update();
                    tickSummons();
                }
                break;
            case 35:
                break;
            case 38:
                actionBar.handleInput();
                break;
            case 39:
                if (isLoadingComplete() && (isFirePressed() || GameManager.isTapBottomLeftInner() || GameManager.isTapBottomRightInner())) {
                    // The banner and back button images are cleared before enterStage.
                    bannerImage = null;
                    backButtonImage = null;
                    enterStage(false);
                    flushScreen();
                }
                break;
            case 40:
                handleTitleMenu();
                break;
            case 41:
                // The left choice turns sound on at full volume 6; the right one leaves sound
                // settings as they are. Both continue to state 40.
                if (hasFlag(4096) || GameManager.isTapBottomLeftInner()) {
                    soundOn = true;
                    soundVolume = 6;
                    setSceneState((byte) 40);
                    break;
                } else if (hasFlag(8192) || GameManager.isTapBottomRightInner()) {
                    setSceneState((byte) 40);
                }
                break;
            case 45:
                // Scroll the view towards the hero by at most levelBound per axis each frame
                int targetX = player.cellWidth - 120;
                // 120 and 146 are about half of the 240 and 293 subtracted from the map size, so
                // the hero sits near the middle of that window, clamped to the map edges.
                targetX = targetX < 0 ? 0 : targetX;
                targetX = targetX > WorldMap.mapWidth - 240 ? WorldMap.mapWidth - 240 : targetX;
                int targetY = player.cellHeight - 146;
                targetY = targetY < 0 ? 0 : targetY;
                targetY = targetY > WorldMap.mapHeight - 293 ? WorldMap.mapHeight - 293 : targetY;
                int stepX = targetX - WorldMap.cameraX;
                int stepY = targetY - WorldMap.cameraY;
                // Example: target 180, cameraX 100 and levelBound 20 give a step of 80, clamped to
                // 20, so cameraX becomes 120 this frame.
                stepX = stepX < -levelBound ? -levelBound : stepX;
                stepX = stepX > levelBound ? levelBound : stepX;
                stepY = stepY < -levelBound ? -levelBound : stepY;
                stepY = stepY > levelBound ? levelBound : stepY;
                WorldMap.cameraX += stepX;
                WorldMap.cameraY += stepY;
                // The move ends only when both axes reached their targets in the same frame;
                // control then returns to state 0.
                if (stepX == 0 && stepY == 0) {
                    setSceneState((byte) 0);
                    flushScreen();
                    return;
                }
                break;
            case 50:
                updateState();
        }
    }

    /**
     * For speedLevel 6 units with hurtTicks at 0 or more, a finished frame 1 switches the
     * animation to mode 3. Each frame lowers the timer, and at 0 or below the mode becomes 1.
     * Example: a timer of 0 becomes -1, sets mode 1, and the unit is skipped from then on.
     */
    private void tickSummons() {
        MapSprite actor = null;
        for (int i = 0; i < units.size; ++i) {
            if ((actor = (MapSprite) units.get(i)).speedLevel == 6 && actor.hurtTicks >= 0) {
                if (actor.tileMap.frameIndex == 1 && actor.tileMap.isFinished()) {
                    actor.tileMap.mode = 3;
                }
                --actor.hurtTicks;
                if (actor.hurtTicks <= 0) {
                    actor.tileMap.mode = 1;
                }
            }
        }
    }

    /**
     * In hero modes 9 and 10 the camera aims 22 pixels below the hero. In modes 13 and 15 it holds
     * cameraX3/cameraY. With cameraLerping it eases toward the hero, otherwise it follows
     * directly. level.update always runs after the new camera point is set.
     */
    private void updateCamera() {
        if (level == null) {
            return;
        }
        if (player.mode != 9 && player.mode != 10) {
            if (player.mode == 13 || player.mode == 15) {
                level.setCamera(cameraX3, cameraY);
            } else if (!cameraLerping) {
                level.setCamera(player.cellWidth, player.cellHeight);
            } else {
                // Moves 10 pixels per frame and clamps at the hero, e.g. 95 becomes 105 and is
                // clamped to 100. Lerping stops once both axes match.
                if (cameraX3 < player.cellWidth) {
                    cameraX3 += 10;
                    cameraX3 = cameraX3 > player.cellWidth ? player.cellWidth : cameraX3;
                } else if (cameraX3 > player.cellWidth) {
                    cameraX3 -= 10;
                    cameraX3 = cameraX3 < player.cellWidth ? player.cellWidth : cameraX3;
                }
                if (cameraY < player.cellHeight) {
                    cameraY += 10;
                    cameraY = cameraY > player.cellHeight ? player.cellHeight : cameraY;
                } else if (cameraY > player.cellHeight) {
                    cameraY -= 10;
                    cameraY = cameraY < player.cellHeight ? player.cellHeight : cameraY;
                }
                level.setCamera(cameraX3, cameraY);
                if (cameraX3 == player.cellWidth && cameraY == player.cellHeight) {
                    cameraLerping = false;
                }
            }
        } else {
            level.setCamera(player.cellWidth, player.cellHeight + 22);
        }
        level.update();
    }

    /**
     * Checks the blocking cases in fixed priority and returns true to skip the rest of update. An
     * open dialog returns false in the same frame it closes, so normal logic still runs.
     * showMoreGames is handled without blocking.
     */
    private boolean handleModal() {
        // State 42 blocks everything until flag 32 or debug mode. Then music resumes if sound is
        // on, the saved mode is restored as state and the screen is cleared.
        if (state == 42) {
            if (hasFlag(32) || GameManager.isDebugMode()) {
                if (soundOn) {
                    playMusic(currentMusic);
                }
                if (mode == 42) {
                    mode = 0;
                }
                state = mode;
                BinaryUtil.clearScreen(0);
                flushScreen();
            }
            return true;
        }
        if (loadingSave) {
            if (isLeftPressed() || GameManager.isExpired()) {
                resetToMenu();
            }
            return true;
        }
        if (soundMenuOpen) {
            handleSoundMenu();
            // While the menu state 28 is active, the first main menu label is rewritten to one of
            // two texts to match soundOn.
            if (state == 28) {
                if (soundOn) {
                    PointMenuScreen.mainMenuItems[0] = "声音 开";
                } else {
                    PointMenuScreen.mainMenuItems[0] = "声音 关";
                }
            }
            return true;
        }
        if (confirmed) {
            handlePopupInput();
            return true;
        }
        // Any nonzero messageTimer freezes the game; it is not counted down here.
        if (messageTimer != 0) {
            return true;
        }
        if (attackState != 0) {
            handleMenuInput();
            return true;
        }
        // Dialog state 5 never blocks, so the game runs with that dialog open.
        if (dialogOpen && dialogState != 5) {
            return handleDialogInput();
        }
        if (showMoreGames) {
            handleMoreGamesKeys();
        }

        return false;
    }

    /**
     * Each dialog state 1 to 4 waits for its own input, then closes. States 1 and 3 apply hero
     * action states 12 and 13, state 2 sets isBlocking, and state 4 clears holdTicks. Returns
     * whether the dialog is still open.
     */
    private boolean handleDialogInput() {
        switch (dialogState) {
            case 1:
                if (hasFlag(4)) {
                    dialogOpen = false;
                    applyActionState((byte) 12);
                }
                break;
            case 2:
                if (isLeftPressed()) {
                    dialogOpen = false;
                    isBlocking = true;
                }
                break;
            case 3:
                if (hasFlag(256)) {
                    dialogOpen = false;
                    applyActionState((byte) 13);
                }
                break;
            case 4:
                if (isLeftPressed()) {
                    dialogOpen = false;
                    holdTicks = 0;
                }
                break;
            default:
        }
        return dialogOpen;
    }

    /**
     * Input has a fixed priority: lower volume, then raise volume, then close. Lowering clamps at
     * 0, and reaching 0 turns sound off and releases the player. Raising clamps at 6 and restarts
     * music when there is no active player. Example: volume 1 lowered gives 0 and releases the
     * player.
     */
    private void handleSoundMenu() {
        if (hasFlag(16) || GameManager.isExpired()) {
            soundVolume = (byte) (soundVolume != 0 ? soundVolume - 1 : 0);
            if (soundVolume != 0) {
                confirmDialog.applyVolume();
            }
            if (soundVolume == 0 && confirmDialog != null) {
                soundOn = false;
                confirmDialog.release();
            }
        } else {
            if (hasFlag(64) || GameManager.isExpired()) {
                soundOn = true;
                soundVolume = (byte) (soundVolume != 6 ? soundVolume + 1 : 6);
                if (confirmDialog != null && confirmDialog.player != null) {
                    confirmDialog.applyVolume();
                } else {
                    playMusic(currentMusic);
                }
            } else {
                if (isLeftPressed() || hasFlag(8192) || GameManager.isExpired()
                        || GameManager.isExpired()) {
                    // Closing also drops backButtonImage and flushes the screen, so the menu is
                    // not left drawn.
                    soundMenuOpen = false;
                    backButtonImage = null;
                    flushScreen();
                }
            }
        }
    }

}
