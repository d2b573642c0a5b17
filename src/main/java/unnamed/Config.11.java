/*
 * Holds the shared game state: the player, unit and item lists, images, sound settings and
 * progress flags. Around that state it drives player action changes, scene changes, staged level
 * loading, a modal popup and music playback. applyActionState prepares fields for an action id and
 * then usually calls setActorState on the player with a facing. setSceneState writes the state
 * byte and loads or drops that scene's resources. advanceGameStage runs one loading step per call,
 * indexed by bonusTime. A popup flows through showPopup, then drawPopup (which grows the panel
 * over four frames), then handlePopupInput, and closes through hidePopup.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class Config {

    public GameManager engine;

    public UiLayout player;

    public ChapterMenu actionBar;

    private PointMenuScreen camera;

    public MonsterBrain collider;

    /**
     * Holds PlayerState entries; they are looped over to set visible or enabled, and searched for
     * enemies and targets.
     */
    public ObjectList units = new ObjectList();

    public ObjectList items = new ObjectList();

    public ObjectList effects = new ObjectList();

    public ObjectList items2 = new ObjectList();

    public ObjectList clickedKeys = new ObjectList();

    private Animation cursorHighlight;

    public Animation birdEnemy;

    public Animation heroBottomBar;

    public TileMap cameraController;

    /** 游戏状态*/
    public byte state = 51;

    public static byte difficulty;

    public byte selectedIndex;

    /**
     * One renderer serves two uses: the loading tip text in scene 29 and the popup text set by
     * showPopup. Stage 20 of loading clears it.
     */
    public TextRenderer background = new TextRenderer(PointMenuScreen.lineHeight, 0, 1);

    /**
     * Reset by actions 17 and 32 with screen coordinates, made by subtracting the WorldMap camera
     * from world positions, and a colour.
     */
    public OrbitRing cameraShake = new OrbitRing();

    public NpcController hud;

    /*地图脚本加载类*/
    public ScriptPlayer levelLoader;

    public Grid fileStore;

    /** 地图名称*/
    public String mapFileName = "000101.orz";

    private boolean running = true;

    /**
     * Gates loading of the highlight animation in action 16.
     */
    private boolean lightEffectEnabled = false;

    /**是否调用垃圾回收*/
    public static boolean gcEnabled = true;

    private byte logoFrame;

    private byte cursorX2;

    private Image backgroundImage2;

    private Image fontImage;

    private Image hintImage;

    private byte cursorY;

    private byte fadeFrame;

    private boolean bulletCharged;

    private int animStep;

    private boolean confirmed;

    /**
     * Compared with each unit's offsetY to decide whether that unit belongs to the current level.
     */
    public int currentLevelId;

    /**
     * True from showPopup until hidePopup.
     */
    private boolean dirty;

    /**
     * Popup opening step from 0 to 4; drawPopup advances it, and handlePopupInput ignores keys
     * until it reaches 4.
     */
    private int cursorIndex;

    /**
     * Chooses what the OK and cancel keys do in handlePopupInput.
     */
    private int popupType;

    /**
     * 气泡框使用
     */
    private Image overlayImage;

    /**
     * 气泡框
     */
    private int cooldown2;

    /** 画面处理使用的图片 缓存方式*/
    public Image backBuffer;

    private boolean loaded;

    public byte loadedSlot;

    /**
     * When set, stage 20 of loading copies musicIds[loadedSlot] into GameManager.frameCount and
     * then clears this flag.
     */
    private boolean musicChangePending;

    public long[] musicIds;

    /**
     * When true at loading step 1, the next map file is chosen from mapStage instead of keeping
     * mapFileName.
     */
    public boolean exiting;

    private int attackCooldown;

    /** 自动攻击开关*/
    public byte[] autoFireFlags;

    public byte stageMode;

    public Image bannerImage;

    public Image backButtonImage;

    private int animTick;

    public String deathMessage;

    public boolean loadingSave;

    /**
     * Step distance used by tryMoveAttack.
     */
    public int attackRange;

    private int attackCooldown2;

    private static int frameCounter2;

    /**
     * Row n, column 0, nonzero enables the ability checked by actions 30 (row 6), 31 (row 8) and
     * 32 (row 2).
     */
    public byte[][] abilityFlags;

    public String selectedSaveName;

    public boolean gameOver;

    /**
     * Loading step 1 reads it: 0 selects map 000112.orz, 1 selects 010101.orz and sets gameOver;
     * it then increments.
     */
    private byte mapStage;

    public byte bossDefeated;

    /**
     * Paid from through changeEnergy by actions 30, 31 and 32, each of which requires gold at
     * least equal to its cost first.
     */
    public int gold;

    /**
     * Gold cost of action 30.
     */
    private int rewardA;

    /**
     * Used as the gold cost of action 31.
     */
    private int idleTicks;

    private int comboCounter;

    /**
     * Actions 9, 10 and 46 reset it to 0; checkAutoFire acts only when it is 1 and then sets it to
     * 2.
     */
    private int attackPhase;

    /**
     * Actions 4 and 5 clear it; checkAutoFire sets it when flag 0x0002 or 0x0008 is held.
     */
    private boolean airborne;

    private int actionTimer;

    private int hitFlashTimer;

    private int lastDirection;

    /**
     * In action 11 a value of 0 places the player 10 pixels lower than any other value.
     */
    private int crouchState;

    private int cooldown;

    private int lastActionCode;

    /**
     * Per-step signed offsets: the sign picks the direction relative to the facing, and the
     * magnitude is the distance. airSequence is instead applied vertically.
     */
    private byte[] attackSequence;

    private byte[] combo2Sequence;

    private byte[] airSequence;

    private boolean airborne2;

    private boolean blockFlag;

    private int fadeTimer2;

    public int elapsed;

    private int pendingState;

    public boolean isBlocking;

    private int comboStep;

    private int aimAngle;

    private int aimTimer;

    private Image cursorFrameA;

    private Image cursorFrameB;

    private byte cursorDir;

    private byte cursorFrameReset;

    /**
     * centerX, cameraX3, cameraY and range are written only by findNearestTarget, from the last
     * qualifying target frame.
     */
    private int centerX;

    private int cameraX3;

    private int cameraY;

    private int range;

    private int effectTimer;

    private Image loadingImage;

    /** 加载进度*/
    public int bonusTime;

    /**
     * Cycles through tip numbers for the loading screen; after 10 it wraps to 1.
     */
    private byte tipIndex;

    public boolean hasLoaded;

    private int loadY;

    public int barHeight;

    /** 背景音乐播放器*/
    public static MusicPlayer confirmDialog;

    /**
     * 游戏内部音效开关信号
     */
    public static boolean soundOn;

    /**
     * Raised to 6 from 0 when sound is switched on through popup type 3.
     */
    public static byte soundVolume;

    /**
     * 当前音乐编号
     */
    public int currentMusic;

    /**
     * canAdvance, pageStatus[2][4] == 1, pageStatus[1][4] == 0 and !autoPending must all hold
     * before a gold shortfall in actions 30 to 32 switches to state 50.
     */
    public static boolean canAdvance;

    public boolean autoPending;

    public static byte[][] pageStatus;

    /**
     * 设置动作状态
     */
    public final void applyActionState(byte actionId) {
        // Cases that break reach the final setActorState with the current alignment. Cases that
        // return either call it themselves, with their own facing or state id, or skip it
        // entirely, as in action 12 with no enemy or action 30 without enough gold.
        switch (actionId) {
            case 0:
            case 20:
                actionTimer = 0;
                setActorState(player, actionId, player.alignment);
                confirmed = false;
                return;
            case 2:
                airborne2 = false;
                blockFlag = false;
                pendingState = 0;
                setActorState(player, actionId, player.alignment);
                applyMoveSequence(0, attackSequence);
                return;
            case 3:
            case 23: {
                final byte facing;
                // Flag 0x0002 gives facing 2 and 0x0008 gives facing 3, checked in that order, so
                // 0x0002 wins when both are held. With neither, the current alignment is kept.
                if (hasFlag(0x0002)) {
                    facing = 2;
                } else if (hasFlag(0x0008)) {
                    facing = 3;
                } else {
                    facing = player.alignment;
                }
                comboCounter = 0;
                actionTimer = 0;
                setActorState(player, actionId, facing);
                drawHud();
                return;
            }
            // Actions 4 and 5 only clear airborne and fall to the shared setActorState at the end.
            case 4:
                airborne = false;
                break;
            case 5:
                airborne = false;
                break;
            case 6:
                setActorState(player, actionId, player.alignment);
                return;
            case 7:
            case 24:
                setActorState(player, actionId, player.alignment);
                confirmed = false;
                return;
            case 9:
            case 10:
                actionTimer = 0;
                // Snaps the player onto the hit cell: x is the cell's pixel x plus 8, and y gets
                // +16 for action 9 or +29 for action 10. For a cell at pixel y 64 that gives 80 or
                // 93.
                player.cellWidth = DrawUtil.cellToPixelX(DrawUtil.hitColumn) + 8;
                if (actionId == 9) {
                    player.cellHeight = DrawUtil.cellToPixelY(DrawUtil.hitIndex) + 16;
                } else {
                    player.cellHeight = DrawUtil.cellToPixelY(DrawUtil.hitIndex) + 32 - 3;
                }
                attackPhase = 0;
                actionTimer = 0;
                // -1 marks that no direction has been recorded yet for this action.
                lastDirection = -1;
                setActorState(player, actionId, player.alignment);
                flushScreen();
                return;
            case 11:
                // Both branches shift x 3 pixels left of the action 9 position; only the y offset
                // differs, 26 versus 16.
                if (crouchState == 0) {
                    player.cellWidth = DrawUtil.cellToPixelX(DrawUtil.hitColumn) + 8 - 3;
                    player.cellHeight = DrawUtil.cellToPixelY(DrawUtil.hitIndex) + 16 + 10;
                } else {
                    player.cellWidth = DrawUtil.cellToPixelX(DrawUtil.hitColumn) + 8 - 3;
                    player.cellHeight = DrawUtil.cellToPixelY(DrawUtil.hitIndex) + 16;
                }
                setActorState(player, actionId, player.alignment);
                return;
            case 12:
                airborne2 = false;
                blockFlag = false;
                // Without an active enemy on the level, action 12 changes nothing beyond the two
                // flags cleared above.
                if (hasActiveEnemyOnLevel()) {
                    elapsed = -1;
                    isBlocking = false;
                    setActorState(player, actionId, player.alignment);
                    applyMoveSequence(0, combo2Sequence);
                    applyMoveSequence(0, airSequence);
                }
                return;
            case 13:
                airborne2 = false;
                blockFlag = false;
                // findNearestTarget runs first, so even in state 33 it updates range and the
                // target centre before the action starts.
                if (!findNearestTarget() && state != 33) {
                    return;
                }
                setActorState(player, actionId, player.alignment);
                for (int i = 0; i < this.units.size; i++) {
                    ((MapSprite) this.units.get(i)).visible = true;
                }
                // The effect lasts skill 5 times halfUnit plus 10; with skill 2 and a halfUnit of
                // 4 that is 18. A boosted state overrides it with 12.
                this.effectTimer = getSkillValue(5) * DrawUtil.halfUnit + 10;
                if (isBoosted()) {
                    this.effectTimer = 12;
                }
                cursorDir = cursorFrameReset;
                cursorFrameA = BinaryUtil.loadImage("/effect/agrb_01");
                cursorFrameB = BinaryUtil.loadImage("/effect/agrb_02");
                return;
            case 15:
                setActorState(player, actionId, player.alignment);
                return;
            case 16:
                setActorState(player, actionId, player.alignment);
                for (int i = 0; i < this.units.size; i++) {
                    MapSprite p = (MapSprite) this.units.get(i);
                    p.visible = true;
                }
                for (int i = 0; i < this.units.size; i++) {
                    MapSprite p = (MapSprite) this.units.get(i);
                    p.enabled = false;
                }
                // The highlight plays sequence 1 when facing 2 and sequence 0 otherwise.
                if (lightEffectEnabled) {
                    this.cursorHighlight = DrawUtil.openStream("/effect/onetotwoLight");
                    this.cursorHighlight.setSequence(player.alignment == 2 ? 1 : 0, (byte) 0);
                }
                return;
            case 17: {
                cursorDir = cursorFrameReset;
                // The back buffer is 240 by 293, the same area drawPopup centres its panel in, and
                // initBanner draws into it.
                backBuffer = BinaryUtil.createImage(240, 293);
                cursorFrameA = BinaryUtil.loadImage("/effect/agrb_01");
                cursorFrameB = BinaryUtil.loadImage("/effect/agrb_02");
                initBanner(backBuffer);
                // The impact point is 27 pixels ahead of the player on its facing side and 56
                // pixels above it, converted to screen coordinates.
                final int impactX = player.cellWidth + (player.alignment == 2 ? -27 : 27);
                cameraShake.reset(impactX - WorldMap.cameraX, player.cellHeight -
                        WorldMap.cameraY - 56, 0xff0000);
                setActorState(player, actionId, player.alignment);
                for (int i = 0; i < units.size; i++) {
                    ((MapSprite) units.get(i)).enabled = false;
                }
                return;
            }
            case 18:
                for (int i = 0; i < this.units.size; i++) {
                    ((MapSprite) this.units.get(i)).visible = true;
                }
                setActorState(player, actionId, player.alignment);
                return;
            case 25:
                setActorState(player, actionId, player.alignment);
                return;
            case 27:
                cursorY = (byte) 1;
                fadeFrame = (byte) 0;
                // Falls to the shared setActorState after setting the death text and resetting
                // cursorY and fadeFrame.
                deathMessage = "你已经死了。。。";
                break;
            case 30:
                // Only when the ability is enabled and gold covers rewardA does the action start;
                // the cost is then taken through changeEnergy with a negative amount.
                if (abilityFlags[6][0] != 0 && gold >= rewardA) {
                    setActorState(player, actionId, player.alignment);
                    changeEnergy(-this.rewardA);
                    return;
                }
                // A shortfall switches to state 50 only when every tutorial-style condition holds;
                // otherwise the key press is silently ignored.
                if (canAdvance && abilityFlags[6][0] != 0 &&
                        gold < this.rewardA && pageStatus[2][4] == (byte) 1
                        && pageStatus[1][4] == (byte) 0 && !autoPending) {
                    setState((byte) 50, 1);
                }
                return;
            case 31:
                if (abilityFlags[8][0] != 0 && gold >= idleTicks) {
                    setActorState(player, actionId, player.alignment);
                    changeEnergy(-idleTicks);
                    return;
                }
                if (canAdvance && abilityFlags[8][0] != 0 &&
                        gold < idleTicks && pageStatus[2][4] == (byte) 1
                        && pageStatus[1][4] == (byte) 0 && !autoPending) {
                    setState((byte) 50, 1);
                }
                return;
            case 32:
                if (abilityFlags[2][0] != 0 && gold >= 50) {
                    // The cooldown is (100 minus skill 2) percent of unitSize3, so a skill of 20
                    // keeps 80 percent of it.
                    attackCooldown = DrawUtil.percentOf(DrawUtil.unitSize3, 100 - getSkillValue(2));
                    changeEnergy(-50);
                    // The offset is not symmetric: 17 pixels back when facing 2, 24 pixels forward
                    // otherwise.
                    final int impactX =
                            player.alignment == 2 ? player.cellWidth - 17
                                    : player.cellWidth + 24;
                    cameraShake.reset(impactX - WorldMap.cameraX, player.cellHeight -
                            45 - WorldMap.cameraY, 0xff0000);
                    // Breaks rather than returns, so the shared setActorState at the end starts
                    // the action.
                    break;
                }
                if (canAdvance && abilityFlags[2][0] != 0 &&
                        gold < 50 && pageStatus[2][4] == (byte) 1
                        && pageStatus[1][4] == (byte) 0 && !autoPending) {
                    setState((byte) 50, 1);
                }
                return;
            case 34:
                setActorState(player, actionId, player.alignment);
                flushScreen();
                return;
            case 36:
                break;
            case 43:
            case 44:
                setActorState(player, actionId, player.alignment);
                return;
            case 46:
                actionTimer = 0;
                player.cellWidth = DrawUtil.cellToPixelX(DrawUtil.hitColumn) + 8;
                // Like action 9, but y moves 24 pixels up from the current position instead of
                // snapping to the cell, and the actor is put in state 9, not 46.
                player.cellHeight -= 24;
                attackPhase = 0;
                actionTimer = 0;
                lastDirection = -1;
                setActorState(player, 9, player.alignment);
                flushScreen();
                return;
            default:
                return;
        }
        setActorState(player, actionId, player.alignment);
    }

    /**
     * Whether any active enemy is on the current level.
     *
     * @return {@code true} if present
     */
    private boolean hasActiveEnemyOnLevel() {
        // An enemy counts when its velocityX is nonzero and its offsetY equals currentLevelId. In
        // state 33 the level check is skipped.
        for (int i = 0; i < this.units.size; i++) {
            final MapSprite e = (MapSprite) this.units.get(i);
            if (e.velocityX != 0 && (currentLevelId == e.offsetY || state == 33)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the nearest target and records its position and range.
     *
     * @return {@code true} if a target was found
     */
    private boolean findNearestTarget() {
        // Distance is horizontal only, |player.cellWidth - e.boundsWidth|. In state 33 every unit
        // qualifies regardless of the other checks.
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < this.units.size; i++) {
            final MapSprite e = (MapSprite) this.units.get(i);
            if (state == 33 || (e.velocityX != 0 && currentLevelId == e.offsetY &&
                    e.speedLevel != 20 && e.tileMap.currentTicks() != 0)) {
                final int dist = Math.abs(player.cellWidth - e.boundsWidth);
                if (bestDist > dist) {
                    final int dist2 = Math.abs(e.boundsWidth - player.cellWidth);
                    // Each player frame whose value 1 is 0 rewrites range as (target frame value 4
                    // + 40) / 2 + 30, so the last such frame wins. A value of 20 gives 30 + 30 =
                    // 60.
                    for (int j1 = 0; j1 < player.font.currentTicks(); j1++) {
                        if (player.font.getTicks(j1, (byte) 1) == 0) {
                            range = (e.tileMap.getTicks(j1, (byte) 4) + 40) >> 1;
                            range = range + 30;
                            centerX = e.boundsWidth;
                            cameraX3 = centerX;
                            cameraY = e.boundsHeight;
                        }
                    }
                    bestDist = dist;
                }
            }
        }
        // The result is true exactly when at least one unit qualified, whatever its distance.
        if (bestDist != Integer.MAX_VALUE) {
            return true;
        }
        return false;
    }

    public final void setSceneState(byte state) {
        switch (state) {
            case 0:
                this.state = state;
                return;
            // Scene 28 leaves the state byte unchanged and only marks loading as done.
            case 28:
                loaded = true;
                flushScreen();
                return;
            // Resetting bonusTime makes advanceGameStage start again from step 0. The old stage is
            // released only if a player exists, and the tip screen is built only when hasLoaded is
            // false.
            case 29:
                this.state = state;
                bonusTime = 0;
                if (player != null) {
                    releaseStage();
                }
                if (!hasLoaded) {
                    loadingImage = BinaryUtil.loadImage("/ui/load");
                    background.loadTextFromJar("/help/load_tip.txt", 3, String.valueOf(tipIndex));
                    background.layout(PointMenuScreen.font, 4, 200, 320);
                    // The tip shown uses the value before this increment, so from the initial 0
                    // the tips run 0, 1, through 10, then 1 again.
                    tipIndex = (byte) (tipIndex == 10 ? 1 : tipIndex + 1);
                    // Puts the tip text and loading image at the bottom of the 320-pixel screen
                    // with 12 pixels to spare. Text 40 high and image 50 high give 218.
                    loadY = 320 - background.getTotalHeight() - loadingImage.getHeight() - 12;
                }
                flushScreen();
                return;
            case 33:
                flushScreen();
                this.state = state;
                selectedIndex = 0;
                barHeight = 0;
                // On entering scene 33, player modes 1 and 8 restart action 0 and mode 22 restarts
                // action 20; other modes are kept.
                switch (player.mode) {
                    case 1:
                    case 8:
                        applyActionState((byte) 0);
                        return;
                    case 22:
                        applyActionState((byte) 20);
                        break;
                    default:
                        break;
                }
                return;
            case 35:
                flushScreen();
                this.state = state;
                return;
            case 38:
                this.state = 38;
                enterStage(true);
                actionBar.loadChapter();
                flushScreen();
                return;
            case 39:
                this.state = 39;
                enterStage(true);
                flushScreen();
                return;
            /** 主系统界面*/
            case 40:
                this.state = 40;
                backgroundImage2 = BinaryUtil.loadImage("/logo/main_menu");
                fontImage = BinaryUtil.loadImage("/logo/font");
                hintImage = BinaryUtil.loadImage("/logo/timu");
                logoFrame = 0;
                cursorX2 = 0;
                stageMode = 3;
                loadSettings();
                playMusic(1);
                levelLoader = null;
                flushScreen();
                return;
            case 45:
                this.state = 45;
                // The camera target is the player x minus 120, clamped to the range 0 to mapWidth
                // - 240. animStep is a quarter of the remaining distance: with the camera at 80
                // and the target at 0 it is 20.
                int mapNextX = (player.cellWidth - 120) < 0 ? 0 : (player.cellWidth - 120);
                if (mapNextX > WorldMap.mapWidth - 240) {
                    mapNextX = WorldMap.mapWidth - 240;
                }
                this.animStep = Math.abs(WorldMap.cameraX - mapNextX) >> 2;
                flushScreen();
                break;
            default:
                break;
        }
    }

    public final void loadUiImages() {
        this.bannerImage = BinaryUtil.loadImage("/ui/ui_bg");
        this.backButtonImage = BinaryUtil.loadImage("/enemy/ui5");
        animTick = 0;
    }

    /**
     * Setting cursorIndex to 0 restarts the four-frame opening in drawPopup. The panel height
     * cooldown2 is the laid-out text height plus 30 for margins and buttons.
     */
    public final void showPopup(final int type, final String args) {
        this.popupType = type;
        dirty = true;
        cursorIndex = 0;
        if (overlayImage == null) {
            overlayImage = BinaryUtil.loadImage("/ui/type_icon");
        }
        background.setText(args);
        background.layout(PointMenuScreen.font, 4, 185, 240);
        cooldown2 = background.getTotalHeight() + 30;
    }

    private void handlePopupInput() {
        // Keys are ignored until the panel has finished opening.
        if (cursorIndex != 4) {
            return;
        }
        // isExpired also satisfies the OK branch, which is tested first, so the cancel branch's
        // isExpired check is never what selects it.
        if (hasFlag(4096) || isLeftPressed() ||
                GameManager.isExpired()) {

            //* Clicked Ok.
            flushScreen();
            switch (popupType) {
                case 0:
                    GameManager.running = false;
                    break;
                case 1:
                    resetToMenu();
                    break;
                case 2:
                    saveToSlot();
                    break;
                case 3:
                    if (soundVolume == (byte) 0) {
                        soundVolume = (byte) 6;
                    }
                    soundOn = true;
                    playMusic(currentMusic);
                    PointMenuScreen.mainMenuItems[0] = "声音 开";
                    break;
                // Chains into popup 5 with camera.messages[6] and returns before hidePopup, so the
                // new popup stays open.
                case 4:
                    selectedSaveName = camera.selectedName;
                    showPopup(5, camera.messages[6]);
                    return;
                default:
                    break;
            }

            hidePopup();
        } else if (hasFlag(8192) || GameManager.isExpired()) {
            flushScreen();
            switch (popupType) {
                case 3:
                    soundOn = false;
                    if (confirmDialog != null) {
                        confirmDialog.stop();
                    }
                    PointMenuScreen.mainMenuItems[0] = "声音 关";
                    break;
                default:
                    break;
            }
            hidePopup();
        }
    }

    /**
     * camera is dropped and the menu index reset before the stage is released and the main menu
     * scene is entered.
     */
    private void resetToMenu() {
        loadingSave = false;
        camera = null;
        PointMenuScreen.menuIndex = 0;
        releaseStage();
        setSceneState((byte) 40);
    }

    private void hidePopup() {
        dirty = false;
        overlayImage = null;
    }

    private void drawPopup() {
        // Top edge that centres the final panel in the 293-pixel-high area.
        final int yPos = (293 - cooldown2) >> 1;

        if (cursorIndex != 4) {
            // Opening frames draw a centred panel at 1/4, 1/3 and 1/2 of full size: widths 50, 66
            // and 100. At index 3 it still draws 100 wide before reaching 4.
            final int panelWidth = 200 / (4 - cursorIndex);
            final int panelHeight = cooldown2 / (4 - cursorIndex);
            drawPanel((240 - panelWidth) >> 1, (293 -
                    panelHeight) >> 1, panelWidth, panelHeight);
            ++cursorIndex;
        } else {
            drawPanel(20, yPos, 200, cooldown2);
            background.color = 0xffffff;
            background.draw(GameManager.graphics, 1, 25, yPos + 5);
            background.color = 0;
            // The state 0 button is anchored at the right edge x 214 and the state 1 button at the
            // left x 25, both 6 pixels above the panel bottom.
            drawOkCancelButton(214, (yPos + cooldown2) - 6, 0x0000);
            drawOkCancelButton(25, (yPos + cooldown2) - 6, 0x0001);
        }
    }

    /**
     * Sizes below 26 by 22 are raised so that the inner edge lengths, size minus the two 13 by 11
     * corners, never go negative.
     */
    private void drawPanel(int x, int y, int minWidth, int minHeight) {
        if (minWidth < 0x001A) {
            minWidth = 0x001A;
        }
        if (minHeight < 0x0016) {
            minHeight = 0x0016;
        }
        final int innerWidth = minWidth - 26;
        final int innerHeight = minHeight - 22;
        /**4 corners*/
        BinaryUtil.drawRegionAt(overlayImage, 22, 46, 13, 11, (byte) 0, x, y);
        BinaryUtil.drawAnchored(overlayImage, 22, 46, 13, 11, (byte) 1,
                x + minWidth, y, 1);
        BinaryUtil.drawAnchored(overlayImage, 22, 46, 13, 11, (byte) 2, x, y +
                minHeight, 2);
        BinaryUtil.drawAnchored(overlayImage, 22, 46, 13, 11, (byte) 3,
                x + minWidth, y + minHeight, 3);
        /**4 borders*/
        int innerColor = 0x000D0D0D;
        int borderColor = 0x00F8F870;

        // Each edge is two one-pixel lines, the dark inner colour on the outside and the border
        // colour just inside it.
        DrawUtil.drawFramedRect(x + 13, y + 1, innerWidth, 1, innerColor);
        DrawUtil.drawFramedRect(x + 13, y + 2, innerWidth, 1, borderColor);
        DrawUtil.drawFramedRect(x + 13, y + minHeight - 2, innerWidth, 1, innerColor);
        DrawUtil.drawFramedRect(x + 13, y + minHeight - 3, innerWidth, 1, borderColor);
        DrawUtil.drawFramedRect(x + 1, y + 11, 1, innerHeight, innerColor);
        DrawUtil.drawFramedRect(x + 2, y + 11, 1, innerHeight, borderColor);
        DrawUtil.drawFramedRect(x + minWidth - 2, y + 11, 1, innerHeight, innerColor);
        DrawUtil.drawFramedRect(x + minWidth - 3, y + 11, 1, innerHeight, borderColor);
        /**center*/
        //* Middle background color.
        DrawUtil.drawFramedRect(x + 3, y + 3, minWidth - 6, minHeight - 6, 0x000D0D0D);
    }

    private void releaseImages() {
        bannerImage = null;
        backButtonImage = null;
    }

    /**
     * Draws the two soft key labels at the bottom corners.
     *
     * @param image the image holding both labels
     */
    public static void drawSoftKeys(final Image image) {

        // The left label is 39 pixels from x 0 and the right label 40 pixels from x 39 in the
        // image. Both are 21 high and placed at the bottom (y 320), at the left and right screen
        // edges.
        int pad = 21;

        BinaryUtil.drawAnchoredOffset(image,
                0, 0, 39, pad, 0,
                320, 2);

        pad = 21;
        BinaryUtil.drawAnchoredOffset(image,
                39, 0, 40, pad, 240,
                320, 3);
    }

    /**
     * Draws an ok/cancel button.
     *
     * @param x        the x
     * @param y        the y
     * @param state    the state
     */
    private void drawOkCancelButton(final int x, final int y, final int state) {
        // Loaded on first use, so drawPopup works even after releaseImages cleared it.
        if (backButtonImage == null) {
            backButtonImage = BinaryUtil.loadImage("/ui/OKCancel");
        }
        switch (state) {
            case 0:
                BinaryUtil.drawAnchored(backButtonImage, 0, 0,
                        backButtonImage.getWidth(), 10, (byte) 0, x, y, 3);
                return;
            case 1:
                BinaryUtil.drawAnchored(backButtonImage, 0,
                        11, backButtonImage.getWidth(), 10, (byte) 0, x, y, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Modes 2 and 3 swap to sequences 3 and 2; modes 0 and 1 map to themselves, and any other mode
     * plays sequence 0. The raw mode is stored in directionX either way.
     */
    public static void setItemAnimation(final ActorData item,
            final int itemMode) {
        item.directionX = (byte) itemMode;
        int animId = 0;

        switch (itemMode) {
            case 0:
                animId = 0;
                break;
            case 1:
                animId = 1;
                break;
            case 2:
                animId = 3;
                break;
            case 3:
                animId = 2;
                break;
            default:
                break;
        }
        item.animation.setSequence(animId, (byte) 1);
    }

    /**
     * Unlike setItemAnimation, the sequence index is the mode itself, and health is reset to
     * unitSize1.
     */
    public static void initItem(final ActorData item,
            final int itemMode) {
        item.directionX = (byte) itemMode;
        item.animation.setSequence(itemMode, (byte) 0);
        item.health = DrawUtil.unitSize1;
    }

    /**
     * Linear scan matching on the defense field; returns the first match, or null when none
     * matches or the list is empty.
     */
    public static ActorData findItemById(final int id,
            final ObjectList list) {
        ActorData item;

        for (int i = 0; i < list.size; i++) {
            item = (ActorData) list.get(i);
            if (item.defense == id) {
                return item;
            }
        }
        return null;
    }

    private void advanceGameStage() {
        // bonusTime rises by one on every call, but only values 0, 1, 15 and 20 do work; the calls
        // in between are idle frames, so loading spreads over 21 calls.
        switch (bonusTime) {
            case 0x0000:
                Grid.frameCount = 0x0000;
                actionBar = new ChapterMenu(this);
                collider = new MonsterBrain(this);
                DrawUtil.pixelBuffer = null;
                if (gcEnabled) {
                    System.gc();
                }
                break;
            case 0x0001:
                if (exiting) {
                    // Maps starting with 000112 or 000113 force mapStage to 1, so leaving them
                    // always selects 010101.orz and sets gameOver.
                    if (mapFileName.startsWith("000112") || mapFileName.startsWith("000113")) {
                        mapStage = (byte) 0x0001;
                    }
                    switch (mapStage) {
                        case 0x0000:
                            mapFileName = "000112.orz";
                            break;
                        case 0x0001:
                            mapFileName = "010101.orz";
                            gameOver = true;
                            break;
                        default:
                            break;
                    }
                    mapStage++;
                    exiting = false;
                }
                // Input is disabled for any map whose name does not contain "000".
                if (mapFileName.indexOf("000") == -1) {
                    fileStore.disableInput();
                }
                levelLoader.loadScript(mapFileName);

                clearDataCache();
                break;
            case 15:

                // With gcEnabled off, up to 100 blocks of 100 KB are allocated until total memory
                // reaches 1900 KB. The array is local, so the blocks become unreachable when this
                // step ends.
                if (!gcEnabled) {
                    final byte mem[][] = new byte[100][];
                    for (int i = 0; i < mem.length; i++) {
                        if ((Runtime.getRuntime().totalMemory()) / 1024 >= 1900) {
                            break;
                        }
                        mem[i] = new byte[1024 * 100];
                    }
                }
                break;
            case 20:
                // The final step enters scene 0 and starts currentMusic. It also drops the loading
                // image and tip text and sets mapX to the map name width plus 8.
                setSceneState((byte) 0);
                /**
                 play song*/
                playMusic(currentMusic);
                flushScreen();
                hasLoaded = false;
                loadingImage = null;
                if (musicChangePending) {
                    GameManager.frameCount = musicIds[loadedSlot];
                    musicChangePending = false;
                }
                if (WorldMap.currentMapName != null) {
                    actionBar.mapX =
                            PointMenuScreen.font.stringWidth(WorldMap.currentMapName) + 8;
                }
                background.clear();
                if (gcEnabled) {
                    System.gc();
                }
                break;
            default:
                break;
        }
        ++bonusTime;
    }

    /**
     * Remembers the music id and plays it when sound is on.
     */
    public final void playMusic(final int n) {
        // The id is stored even when sound is off, so popup type 3 can replay it later. The path
        // is built as /music/<n>.mid, for example /music/3.mid, and the player is created on first
        // use.
        this.currentMusic = n;
        if (!soundOn) {
            return;
        }
        if (confirmDialog == null) {
            confirmDialog = new MusicPlayer();
        }
        final String midiPath = new StringBuffer().append("/music/").append(n).append(".mid").toString();
        confirmDialog.load(midiPath);
        confirmDialog.play();
    }

    public static void flushScreen() {
        GameManager.keys.reset();
    }

    /**
     * airSequence moves the player up by the distance findNearestSide returns. Other sequences
     * move horizontally: for alignment 2 a negative value steps toward 3, otherwise toward 2, and
     * alignment 3 is the mirror. For example, alignment 2 with -4 gives tryStep(4, 3). Other
     * alignments do nothing.
     */
    private void applyMoveSequence(final int param_2, final byte[] move) {
        if (move == airSequence) {
            int my = player.cellHeight;

            final int dist = DrawUtil.findNearestSide(player.cellWidth, my - player.columns, player.padding, Math.abs(move[param_2]), 0);
            player.cellHeight -= dist;
            return;
        }
        switch (player.alignment) {
            case 2:
                if (move[param_2] < 0) {
                    tryStep(Math.abs(move[param_2]), 3);
                    return;
                }
                tryStep(Math.abs(move[param_2]), 2);
                return;
            case 3:
                if (move[param_2] < 0) {
                    tryStep(Math.abs(move[param_2]), 2);
                    return;
                }
                tryStep(Math.abs(move[param_2]), 3);
                break;
            default:
                break;
        }
    }

    private boolean checkAutoFire() {
        // Every path returns false; the effect is the state change. It needs auto-fire enabled, no
        // jump, attackPhase 1 and one of flags 0x0004, 0x0002 or 0x0008 held.
        if (autoFireFlags[0x0000] != 0x0000 && !isJumping()) {
            if (this.attackPhase != 0x0001) {
                return false;
            }
            if (!hasFlag(0x0004) && !hasFlag(0x0002) && !hasFlag(0x0008)) {
                return false;
            }
            this.attackPhase = 0x0002;
            applyActionState((byte) 0x0003);
            // Restarts the current animation from frame 0.
            player.font.setSequenceAndFrame(player.font.sequence, 0x00000000, (byte) 0);
            if (hasFlag(0x0002) || hasFlag(0x0008)) {
                this.airborne = true;
            }
        } else {
            return false;
        }
        return false;
    }

    private boolean tryMoveAttack() {
        // The current frame is saved so that turning to face 2 (key 16) or 3 (key 64) keeps the
        // animation position instead of restarting it. The result is tryStep's; with neither key
        // held it returns false.
        int pos = player.font.frameIndex;
        if (hasKey(16)) {
            setActorState(player, player.mode, (byte) 2);
            player.font.setSequenceAndFrame(player.font.sequence, pos, player.font.mode);
            return tryStep(attackRange, player.alignment);
        } else if (hasKey(64)) {
            setActorState(player, player.mode, (byte) 3);
            player.font.setSequenceAndFrame(player.font.sequence, pos, player.font.mode);
            return tryStep(attackRange, player.alignment);
        }
        return false;
    }

}
