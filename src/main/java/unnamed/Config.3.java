/*
 * Holds the shared state of one game session and draws most of its screens each frame: the sound
 * prompt, the splash, the title menu with its help and about pages, the gameplay scene, cutscene
 * bars, dialogs, message boxes and the loading screen. drawGame sets the layering of a gameplay
 * frame, from scene layers and world objects up through the HUD and overlays. drawInterface then
 * draws menus and message boxes on top, and updateFade finishes with a timed fade that moves to
 * state 40 or 50. The state code, the letterbox height and the shapeType phase tie updateCutscene,
 * drawLoading and drawGame together. The pixy glow keeps a pixel buffer and fade counters alive
 * between calls.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;

import midlet.AFantasyMidlet;

/**
 * Most fields are public and several are static, so the static ones are shared by every instance
 * rather than held per session.
 */
public final class Config {
    public GameManager engine;
    public WorldMap level;
    public UiLayout player;
    public ChapterMenu actionBar;
    public MonsterBrain collider;
    public ObjectList items = new ObjectList();
    /**
     * Holds ActorData entries; updatePlatforms moves the kind-8 ones and draws every entry.
     */
    public ObjectList blockList = new ObjectList();
    /**
     * bulletList, actors and items2 all hold UiLayout actors, drawn by drawActors at three
     * depths: under objects, over the foreground, and last of all.
     */
    public ObjectList bulletList = new ObjectList();
    public ObjectList actors = new ObjectList();
    public ObjectList items2 = new ObjectList();
    /**
     * backdrops and bullets hold Viewport entries, and drawBackdrops draws and animates both.
     */
    public ObjectList backdrops = new ObjectList();
    public ObjectList bullets = new ObjectList();
    public ObjectList clickedKeys = new ObjectList();
    private ObjectList pendingEvents = new ObjectList();
    public Animation bossBar;
    /**
     * Screen state code, starting at 51. updateSplash sets 41, drawWaitScreen handles 42, drawGame
     * treats 33 and 35 specially and skips the actors list at 50, and updateCutscene does nothing
     * in 28, 29 or 40.
     */
    public byte state = 51;
    public static byte difficulty;
    /**
     * Cutscene phase for updateCutscene: 0 grows the letterbox bars, 1 runs the script, 2 shrinks
     * the bars and leaves for state 0.
     */
    public byte shapeType;
    /**
     * One text renderer shared by the help and about pages, the dialog box and the loading screen,
     * so any color or spacing change must be put back after use, as drawLoading does.
     */
    public TextRenderer background = new TextRenderer(PointMenuScreen.lineHeight, 0, 1);
    public SceneEffect sceneEffect;
    public ScriptPlayer levelLoader;
    public Grid fileStore;
    /**
     * drawGame shows the intro skip hints only when this name contains "000", which the default
     * value does.
     */
    public String mapFileName = "000101.orz";
    public boolean active = true;
    /**
     * When set, drawPixyLight draws nothing, and a frozen frame redraws the level instead of the
     * backBuffer snapshot.
     */
    public static boolean cinematic = false;
    private AFantasyMidlet midlet;
    private SplashScreen splash;
    private int pointerStartX = Integer.MIN_VALUE;
    private int pointerStartY = Integer.MIN_VALUE;
    private int pointerLastY = Integer.MIN_VALUE;
    private boolean showMoreGames;
    private Image moreGamesImage;
    /**
     * 0 waits for any key, 1 is the six-item menu, 2 is help and 3 is about.
     */
    private byte logoFrame;
    private byte cursorX2;
    private Image backgroundImage2;
    private Image fontImage;
    private Image hintImage;
    /**
     * 0 means no fade is running; otherwise steps from 1 up to fadeColors.length, and fadeFrame
     * holds each step for three frames.
     */
    private byte cursorY;
    private byte fadeFrame;
    /**
     * updateFade reads the top byte of each entry as alpha and the low 24 bits as the color; step
     * n shades with entry n - 1.
     */
    private int[] fadeColors = {251658240, 788529152, 1325400064, -1895825408, -1090519040, -16777216, -16777216};
    /**
     * Reset on every drawActors call: 1 on frames where frameCount is a multiple of 3, else 0, and
     * it picks the half of a two-frame enemy sheet.
     */
    public int animFrame;
    private int[] lightPixels;
    /**
     * Unchanged copy of the loaded glow pixels, used as the alpha ceiling while the glow fades
     * back in.
     */
    private int[] lightPixelsOrig;
    // true while the light fades back in, false while it fades out
    private boolean bulletCharged;
    /**
     * Rises by one per fade-out call and falls by one per fade-in call; the direction flips once
     * it passes 10 or returns to 0.
     */
    private int lightCounter;
    private int scrollX;
    private int scrollY;
    private int scrollSpeed;
    private int waitTicks;
    private boolean textComplete;
    private int tipX;
    private int tipY;
    private int tipWidth;
    private int tipHeight;
    private int targetX;
    private int targetY;
    public Image fadeImage;
    public Image fadeMask;
    private int menuTop;
    private int menuBottom;
    /**
     * For example, a font height of 12 gives a row height of 13 and a menuSpacing of 10 + 26 = 36.
     */
    private static final int rowHeight = PointMenuScreen.lineHeight + 1;
    private static final int menuSpacing = 10 + (rowHeight << 1);
    private int listOffset;
    private boolean dirty;
    public boolean soundMenuOpen;
    private int baseLayer;
    private int frameTick2;
    public Image backBuffer;
    private int shakeOffset;
    private int shakeTime;
    public byte attackState;
    public Image bannerImage;
    public Image backButtonImage;
    /**
     * Number of help frame rows shown so far; the page text appears only once this equals the
     * frame image's height.
     */
    private int animTick;
    /**
     * Frames left for the animated message box; when it reaches 0, drawInterface changes to state
     * 39.
     */
    public byte messageTimer;
    public byte messageDots;
    public String deathMessage;
    private boolean bannerVisible2;
    public boolean thanksShown;
    private int scrollOffset;
    private byte introPart;
    private int panelCursor;
    /**
     * 0 draws the normal world. 2 and 3 each draw one band and count down, and 1 keeps the
     * frozen-frame view.
     */
    public static int flashCount;
    private int menuTimer;
    public static boolean introActive;
    private int subMenuCursor;
    public Image outdoorEnemyImage;
    public Image outdoorEnemyImage2;
    private Image strobeImage;
    private Image strobeBrightImage;
    private Image shadowImage;
    /**
     * Counts down by one per drawStrobe call and reloads from strobeInterval when it reaches -3.
     */
    private byte strobeTimer;
    private byte strobeInterval;
    private Image loadingImage;
    /**
     * Loading progress from 0 to 20, mapped by drawLoading onto a bar up to 104 pixels wide.
     */
    public int bonusTime;
    public boolean hasLoaded;
    private int loadY;
    public boolean introPlaying;
    /**
     * Height of the black letterbox bars at the top and bottom, from 0 to 35.
     */
    public int barHeight;
    private boolean dialogOpen;
    private byte dialogState;
    private int dialogTicks;
    private byte dialogPage;
    /**
     * Height of the dialog frame; drawDialog anchors it to the bottom of the 320-pixel screen.
     */
    public static final int bannerHeight;
    public static boolean canAdvance;
    /**
     * When canAdvance is true, updateFade reads pageStatus[2][4], so the array must have at least
     * three rows and the third at least five entries.
     */
    public static byte[][] pageStatus;

    /**
     * Clears the screen to black, draws two centered lines around the middle, and puts one label
     * at each bottom corner for the soft keys.
     */
    private void drawSoundPrompt() {
        BinaryUtil.clearScreen(0);
        BinaryUtil.setColor(16777215);
        DrawUtil.drawOutlinedText("\u662f\u5426\u6253\u5f00\u97f3\u4e50\uff1f", 120, 160, false, 16777215, 0, 5);
        DrawUtil.drawOutlinedText("\u5173\u95ed\u97f3\u4e50\uff0c\u6e38\u620f\u66f4\u6d41\u7545", 120, 160 + PointMenuScreen.lineHeight, false, 16777215, 0, 5);
        DrawUtil.drawOutlinedText("\u5f00", 2, 320, false, 16777215, 0, 2);
        DrawUtil.drawOutlinedText("\u5173", 238, 320, false, 16777215, 0, 3);
    }

    /**
     * splash.drawSplash returns true once the splash is done. The splash is then disposed, the
     * state moves to 41 and the reference is dropped, so this must not run again afterwards.
     */
    private void updateSplash() {
        if (splash.drawSplash(GameManager.graphics)) {
            splash.unloadImages();
            state = 41;
            splash = null;
        }
    }

    /**
     * Returns true when it has covered the whole screen, either with the state-42 prompt or with
     * the thanks screen, and false when it drew nothing.
     */
    private boolean drawWaitScreen() {
        if (state == 42) {
            BinaryUtil.clearScreen(0);
            BinaryUtil.setColor(16777215);
            BinaryUtil.drawString2("\u63095\u952e\u7ee7\u7eed", 120, 160, 5);
            return true;
        }
        if (thanksShown) {
            DrawUtil.drawFramedRect(0, 0, 240, 320, 0);
            DrawUtil.drawOutlinedText("\u8c22\u8c22\u89c2\u8d4f\uff01", 120, 160, false, 16777215, 0, 5);
            return true;
        }
        return false;
    }

    /**
     * The frame runs from x 60 to the right edge and sits on the bottom edge. Text pages are
     * numbered from 1 and loop back to 1 after lineCount.
     */
    private void drawDialog() {
        int top = 320 - bannerHeight;
        drawBox(60, top, 180, bannerHeight, 2);
        actionBar.drawAvatar();
        background.draw(GameManager.graphics, dialogPage, 65, top + 4);
        // The post-increment means the page changes every unitSize3 + 1 frames: dialogTicks runs
        // 0 to unitSize3, so each page stays up for about three seconds.
        if (dialogTicks++ == DrawUtil.unitSize3) {
            dialogTicks = 0;
            dialogPage = (byte) (dialogPage < background.lineCount ? dialogPage + 1 : 1);
        }
        drawDialogHint();
    }

    /**
     * Overlays are drawn in a fixed order, and updateFade comes last so its shading covers every
     * other overlay.
     */
    private void drawInterface() {
        if (attackState != 0) {
            drawSaveMenu();
        }
        if (messageTimer != 0) {
            messageTimer--;
            int width = PointMenuScreen.font.stringWidth(deathMessage) + 15;
            // the message ends with three dots that are revealed one by one
            drawMessageBox(deathMessage.substring(0, deathMessage.length() - 3 + messageDots), width);
            // Cycles 0, 1, 2, 3, 0, so a message ending "..." shows no dot, then one, two and
            // three, and starts again.
            messageDots = (byte) (messageDots != 3 ? messageDots + 1 : 0);
            if (messageTimer == 0) {
                setSceneState((byte) 39);
            }
        }
        if (soundMenuOpen) {
            drawVolumeMenu();
        }
        if (dirty) {
            drawPopup();
        }
        if (dialogOpen && dialogState == 5) {
            drawDialog();
        }
        if (showMoreGames) {
            drawMoreGames();
        }
        updateFade();
    }

    /**
     * Key 4096 or the left soft key closes the screen and asks the device to open the external
     * page. Key 8192 or the right soft key only closes it. Both paths clear the pressed keys first
     * so the key does not reach the next screen.
     */
    private void handleMoreGamesKeys() {
        if (!hasFlag(4096) && !GameManager.isLeftSoftKey()) {
            if (hasFlag(8192) || GameManager.isRightSoftKey()) {
                clearKeys();
                showMoreGames = false;
                releaseMoreGames();
                GameManager.moreGamesRequested = false;
            }
            return;
        }
        clearKeys();
        showMoreGames = false;
        releaseMoreGames();
        GameManager.moreGamesRequested = false;
        try {
            midlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
            return;
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * The clip is reset to the full screen before the fill so an earlier clip cannot leave parts
     * of the old frame. The image is centered, and the two labels use bottom-left and bottom-right
     * anchors.
     */
    private void drawMoreGames() {
        GameManager.graphics.setColor(0);
        GameManager.graphics.setClip(0, 0, 240, 320);
        GameManager.graphics.fillRect(0, 0, 240, 320);
        GameManager.graphics.drawImage(moreGamesImage, 120, 160, 3);
        String[] lines = {"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.studio.example"};
        GameManager.graphics.setColor(16777215);
        DrawUtil.drawLines(GameManager.graphics, lines, 16777215, 120, 110, 30);
        GameManager.graphics.drawString("\u786e\u5b9a", 1, 319, 36);
        GameManager.graphics.drawString("\u9000\u51fa", 239, 319, 40);
    }

    private void releaseMoreGames() {
        moreGamesImage = null;
    }

    /**
     * Returns true when the bannerVisible2 overlay replaced the scene and false after a full
     * scene. The world is painted back to front, and then the HUD, color overlay, battle text,
     * monster message, letterbox and strobe go on top.
     */
    private boolean drawGame() {
        if (bannerVisible2) {
            renderFrame();
            if (isBoosted()) {
                updateCutscene();
            }
            return true;
        }
        // false draws the scene layer under the world and the later call with true draws it over,
        // so the world sits between the two passes.
        shakeScreen(false);
        if (flashCount == 0) {
            level.draw();
            drawBackdrops(WorldMap.cameraX, WorldMap.cameraY);
            // Moves the platforms as well as drawing them, so platform motion advances only on
            // frames where the world is drawn.
            updatePlatforms(WorldMap.cameraX, WorldMap.cameraY);
            drawSprites2(WorldMap.cameraX, WorldMap.cameraY);
            drawPlayerStrobe();
            drawActors(bulletList, WorldMap.cameraX, WorldMap.cameraY);
            drawProjectiles(WorldMap.cameraX, WorldMap.cameraY);
            drawUnits(true, WorldMap.cameraX, WorldMap.cameraY);
            drawHero(true, WorldMap.cameraX, WorldMap.cameraY);
            drawWorld(true, WorldMap.cameraX, WorldMap.cameraY);
            if (state != 50) {
                drawActors(actors, WorldMap.cameraX, WorldMap.cameraY);
            }
        } else {
            drawSpecialScene();
        }
        shakeScreen(true);
        drawScreenEffects();
        drawMessages();
        actionBar.drawMap();
        drawStatus();
        drawHudBar();
        if (sceneEffect.overlayActive) {
            // The top byte is masked to 0 to 255 here. 255 means fully opaque, so a plain fill is
            // used instead of shading.
            if ((sceneEffect.overlayColor >> 24 & 0xff) == 255) {
                DrawUtil.drawFramedRect(0, 0, 240, 320, sceneEffect.overlayColor & 0xffffff);
            } else {
                DrawUtil.fillBackground(sceneEffect.overlayColor & 0xffffff, sceneEffect.overlayColor >> 24);
            }
        }
        actionBar.drawTopBar();
        if (fileStore.delay != 0) {
            fileStore.updateBattle();
            // The avatar is drawn only while the battle text sits at the bottom (kind 0).
            if (fileStore.kind == 0) {
                actionBar.drawAvatar();
            }
        }
        if (collider.messageTimer != 0) {
            collider.drawMessage();
        }
        if (flashCount == 0) {
            drawIndicators();
        }
        drawControls();
        switch (state) {
            case 33:
                DrawUtil.drawFramedRect(0, 0, 240, barHeight, 0);
                DrawUtil.drawFramedRect(0, 320 - barHeight, 240, barHeight, 0);
                if (sceneEffect.showsCaption) {
                    drawDialogPanel(barHeight);
                }
                // The skip hint appears only once the bars are fully out at 35 pixels and no intro
                // is running; active picks which of two hint texts is shown.
                if (barHeight == 35 && !introPlaying) {
                    BinaryUtil.resetClip();
                    BinaryUtil.setColor(16777215);
                    String hint;
                    if (active) {
                        hint = "\u6309#\u952e\u80fd\u8df3\u8fc7\u5267\u60c5";
                    } else {
                        hint = "\u91cd\u8981\u5267\u60c5\u65e0\u6cd5\u8df3\u8fc7";
                    }
                    BinaryUtil.drawString2(hint, 240, 319, 3);
                }
                break;
            case 35:
                updateState2();
                // updateState2 may change the state, so it is checked again before the caption
                // is drawn.
                if (state == 35) {
                    drawDialogPanel(introPlaying && state != 33 ? 35 : 0);
                }
                break;
            default:
                break;
        }
        // The intro uses fixed 35-pixel bars, whatever barHeight is.
        if (introPlaying) {
            DrawUtil.drawFramedRect(0, 0, 240, 35, 0);
            DrawUtil.drawFramedRect(0, 285, 240, 35, 0);
            BinaryUtil.setColor(16777215);
            if (mapFileName.indexOf("000") != -1) {
                // Only intro parts 0 and 1 show a hint; any other value shows none.
                switch (introPart) {
                    case 0:
                        BinaryUtil.drawString2("\u6309#\u952e\u80fd\u8df3\u8fc7\u4e0a\u534a\u6bb5\u7247\u5934", 240, 319, 3);
                        break;
                    case 1:
                        BinaryUtil.drawString2("\u6309#\u952e\u80fd\u8df3\u8fc7\u4e0b\u534a\u6bb5\u7247\u5934", 240, 319, 3);
                        break;
                    default:
                        break;
                }
            }
        }
        if (player.mode == 17) {
            drawStrobe();
        }
        // Overlay actors are drawn after everything else, including the HUD and the strobe.
        drawActors(items2, WorldMap.cameraX, WorldMap.cameraY);
        return false;
    }

    /**
     * In player modes 13 and 15 the strobe is drawn under the actors and objects; mode 17 draws it
     * on top in drawGame instead.
     */
    private void drawPlayerStrobe() {
        if (player != null && (player.mode == 13 || player.mode == 15)) {
            drawStrobe();
        }
    }

    /**
     * Worked cycle with strobeInterval 5: timer 5, 4 and 3 draw the bright image, 2, 1 and 0 draw
     * the normal one, and -1 and -2 draw nothing. At -3 nothing is drawn and the timer reloads to
     * 5 and drops to 4, so each later cycle lasts 8 frames.
     */
    private void drawStrobe() {
        if (strobeTimer >= 0) {
            if (strobeTimer >= 3) {
                BinaryUtil.drawImage(strobeBrightImage, 0, 0);
            } else {
                BinaryUtil.drawImage(strobeImage, 0, 0);
            }
        } else {
            strobeTimer = strobeTimer == -3 ? strobeInterval : strobeTimer;
        }
        strobeTimer--;
    }

    /**
     * flashCount 3 draws one band and drops to 2, the next frame draws the other band and drops to
     * 1, and 1 then stays until changed elsewhere, showing the frozen or player-mode-2 view.
     */
    private void drawSpecialScene() {
        switch (flashCount) {
            case 1:
                if (introActive) {
                    if (cinematic) {
                        level.draw();
                        drawScene(160, 194);
                    } else {
                        BinaryUtil.drawImage(backBuffer, 0, 0);
                    }
                    drawIndicators();
                    actionBar.drawTopBar();
                    drawBottomPanel(false);
                    if (isBoosted()) {
                        updateCutscene();
                        return;
                    }
                    break;
                }
                if (player.mode == 2) {
                    drawHudBar();
                    drawBottomPanel(false);
                    if (isBoosted()) {
                        updateCutscene();
                    }
                }
                break;
            case 2:
                drawScene(160, 194);
                flashCount--;
                return;
            case 3:
                drawScene(200, 244);
                flashCount--;
                return;
            default:
                break;
        }
    }

    /**
     * Page 0 moves to page 1 on any key or touch. On page 1, key 4 steps the index down and key
     * 256 steps it up, wrapping through six items, and key 32 runs the chosen item. Any touch
     * reaches the key-32 test first, so a touch always runs the current item.
     */
    private void handleTitleMenu() {
        menu: switch (logoFrame) {
            case 0:
                if (!GameManager.keys.isAnyPressed() && !GameManager.anyKeyPressed()) {
                    break;
                }
                logoFrame++;
                return;
            case 1:
                if (!hasFlag(32) && !GameManager.isTouched()) {
                    if (!hasFlag(4) && !GameManager.isTouched()) {
                        if (!hasFlag(256) && !GameManager.isTouched()) {
                            break;
                        }
                        cursorX2 = (byte) (cursorX2 != 5 ? cursorX2 + 1 : 0);
                        return;
                    }
                    cursorX2 = (byte) (cursorX2 != 0 ? cursorX2 - 1 : 5);
                    return;
                }
                switch (cursorX2) {
                    case 0:
                        resetGame2();
                        break menu;
                    case 1:
                        attackState = 2;
                        break menu;
                    case 2:
                        soundMenuOpen = true;
                        break menu;
                    case 3:
                        {
                            loadUiImages();
                            background.loadTextFromJar("/help/help_main_menu.txt", 3, String.valueOf(1));
                            // The layout narrows by however much the help frame falls short of the
                            // 240-pixel screen; a frame 220 pixels wide gives a margin of 20 and a
                            // width argument of 140.
                            int margin = 240 - bannerImage.getWidth();
                            background.layout(PointMenuScreen.font, 4, 160 - margin, 200);
                            // Text 195 pixels tall or more does not fit the 200-pixel box, so it
                            // switches to mode 8, which scrolls the whole text upward from the
                            // start.
                            if (background.getTotalHeight() >= 195) {
                                background.mode = 8;
                                background.resetScroll();
                            }
                            logoFrame = 2;
                            break menu;
                        }
                    case 4:
                        {
                            loadUiImages();
                            background.loadTextFromJar("/logo/about.txt", 3, String.valueOf(1));
                            int margin = 240 - bannerImage.getWidth();
                            background.layout(PointMenuScreen.font, 4, 160 - margin, 200);
                            if (background.getTotalHeight() >= 195) {
                                background.mode = 8;
                                background.resetScroll();
                            }
                            logoFrame = 3;
                            break menu;
                        }
                    case 5:
                        showPopup(0, "\u786e\u5b9a\u9000\u51fa\uff1f");
                        break;
                    default:
                        break;
                }
                return;
            case 2:
            case 3:
                // Help and about pages close only after isLoadingComplete reports the frame fully
                // unrolled, so a key held from opening the page cannot close it at once.
                if (isLoadingComplete() && (isFirePressed() || GameManager.isLeftSoftKey() || GameManager.isRightSoftKey())) {
                    logoFrame = 1;
                    releaseImages();
                }
                break;
            default:
                break;
        }
    }

    private void drawTitleMenu() {
        BinaryUtil.drawImage(backgroundImage2, 0, 0);
        // The menu row sits one row height above y 284.
        int menuY = 284 - rowHeight;
        switch (logoFrame) {
            case 0:
                BinaryUtil.drawImage(hintImage, 36, 204);
                // The prompt is hidden on frames where frameCount is a multiple of 10, which gives
                // a short blink once every ten frames.
                if (GameManager.frameCount % 10L != 0L) {
                    BinaryUtil.resetClip();
                    DrawUtil.drawOutlinedText("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 320 - PointMenuScreen.lineHeight, false, 8912764, 33629, 5);
                    return;
                }
                break;
            case 1:
                {
                    DrawUtil.fillTranslucentRect(0, menuY - 4, 240, 37, 0, 100);
                    // fontImage stacks 29-pixel-high item rows, and row cursorX2 is drawn.
                    // Subtraction binds tighter than the shift, so the x value is (240 - width) /
                    // 2, which centers the row.
                    BinaryUtil.drawAt(fontImage, 0, cursorX2 * 29, fontImage.getWidth(), 29, 240 - fontImage.getWidth() >> 1, menuY);
                    int bounce = 0;
                    if (GameManager.frameCount % 5L != 0L) {
                        bounce = 2;
                    }
                    // The two arrow icons are 14 by 11 cuts from the bottom of the same image,
                    // drawn above and below the row. They move 2 pixels apart except on every
                    // fifth frame, which makes them bounce.
                    BinaryUtil.drawAnchored(fontImage, 2, fontImage.getHeight() - 11, 14, 11, (byte) 0, 120, menuY - 12 - bounce, 4);
                    BinaryUtil.drawAnchored(fontImage, 17, fontImage.getHeight() - 11, 14, 11, (byte) 0, 120, menuY + 40 + bounce, 4);
                    return;
                }
            case 2:
            case 3:
                {
                    BinaryUtil.clearScreen(1250067);
                    int left = 240 - bannerImage.getWidth() >> 1;
                    // Draws only the top animTick rows of the frame, so the frame unrolls
                    // downwards.
                    BinaryUtil.drawRegionAt(bannerImage, 0, 0, bannerImage.getWidth(), animTick, (byte) 0, left, 0);
                    if (animTick == bannerImage.getHeight()) {
                        // The translation lets drawTitleBar work in frame coordinates and is undone
                        // before the body text, which takes the offset in its own x value instead.
                        BinaryUtil.translate(left, 0);
                        String title;
                        if (logoFrame == 3) {
                            title = "\u5173\u4e8e";
                        } else {
                            title = "\u5e2e\u52a9\u8bf4\u660e";
                        }
                        int textTop = drawTitleBar(title) + 5;
                        BinaryUtil.translate(-left, 0);
                        background.draw(GameManager.graphics, 1, 40 + left, textTop);
                        drawSoftKeys(backButtonImage);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Drops the title images and the shared text so they can be collected before gameplay.
     */
    private void releaseTitleMenu() {
        backgroundImage2 = null;
        fontImage = null;
        hintImage = null;
        background.clear();
    }

    /**
     * Each fade step is held for 3 frames. Starting from step 1, steps 1 to 6 shade for 18 frames
     * and the 19th call finishes. A finished fade goes to state 40 after clearScene, unless
     * canAdvance is set and pageStatus[2][4] is 1, which goes to state 50 through setState without
     * clearing.
     */
    private void updateFade() {
        if (cursorY != 0) {
            int width = PointMenuScreen.font.stringWidth(deathMessage) + 15;
            drawMessageBox(deathMessage, width);
            if (cursorY == fadeColors.length) {
                cursorY = 0;
                fadeImage = null;
                fadeMask = null;
                // Leaves a black frame so nothing from the faded scene shows while the state
                // changes.
                BinaryUtil.clearScreen(0);
                if (!canAdvance) {
                    clearScene();
                    setSceneState((byte) 40);
                    return;
                }
                if (pageStatus[2][4] == 1) {
                    setState((byte) 50, 0);
                    return;
                }
                clearScene();
                setSceneState((byte) 40);
                return;
            }
            DrawUtil.fillBackground(fadeColors[cursorY - 1] & 0xffffff, fadeColors[cursorY - 1] >> 24);
            fadeFrame++;
            if (fadeFrame == 3) {
                fadeFrame = 0;
                cursorY++;
            }
        }
    }

    /**
     * Centers a box of the given width horizontally at y 100, sized one text line plus 10 pixels,
     * with the text inset 4 pixels.
     */
    private void drawMessageBox(String text, int width) {
        int left = 240 - width >> 1;
        drawBox(left, 100, width, PointMenuScreen.lineHeight + 10, 1);
        left += 4;
        DrawUtil.drawOutlinedText(text, left, 104, false, 16618855, 0, 0);
    }

    /**
     * Does nothing until a loading image exists. Before loading ends it draws the image, progress
     * bar and text. Afterwards it draws only the letterbox bars at barHeight.
     */
    public final void drawLoading() {
        if (loadingImage == null) {
            return;
        }
        if (!hasLoaded) {
            DrawUtil.drawFramedRect(0, 0, 240, 320, 0);
            int left = 240 - loadingImage.getWidth() >> 1;
            int top = this.loadY;
            BinaryUtil.resetClip();
            BinaryUtil.setColor(2814496);
            BinaryUtil.drawImage(loadingImage, left, top - 20);
            // bonusTime 10 gives 104 * 10 / 20 = 52 pixels, and 20 gives the full 104.
            BinaryUtil.fillRect(left + 23, top + 38, 104 * bonusTime / 20, 4);
            background.color = 16777215;
            background.draw(GameManager.graphics, 1, 10, this.loadY + loadingImage.getHeight());
            // The color is put back to 0 because the text renderer is shared with other screens.
            background.color = 0;
            return;
        }
        DrawUtil.drawFramedRect(0, 0, 240, barHeight, 0);
        DrawUtil.drawFramedRect(0, 320 - barHeight, 240, barHeight, 0);
    }

    /**
     * Runs only with a script outside states 28, 29 and 40. When not boosted it only updates the
     * script; when boosted it steps through the bar and script phases in shapeType and then
     * updates the collider's simple monsters.
     */
    private void updateCutscene() {
        if (levelLoader != null && state != 29 && state != 40 && state != 28) {
            if (isBoosted()) {
                switch (shapeType) {
                    case 0:
                        if (barHeight < 35) {
                            // Bars grow 10 pixels per frame and are capped at 35, so from 0 they
                            // go 10, 20, 30 and 35 before the phase moves to 1. An active scene
                            // overlay jumps them straight to 35.
                            barHeight = barHeight + 10 > 35 ? 35 : barHeight + 10;
                            if (sceneEffect.overlayActive) {
                                barHeight = 35;
                            }
                            break;
                        }
                        shapeType = 1;
                        break;
                    case 1:
                        levelLoader.update();
                        if (!sceneEffect.paused) {
                            advanceScript();
                        }
                        break;
                    case 2:
                        // Bars shrink by 10 per frame while loading is unfinished, and are then
                        // set to exactly 0 as the state returns to 0.
                        if (barHeight > 0 && !hasLoaded) {
                            barHeight -= 10;
                            break;
                        }
                        barHeight = 0;
                        setSceneState((byte) 0);
                        break;
                    default:
                        break;
                }
                collider.updateAll();
                return;
            }
            levelLoader.update();
            return;
        }
    }

    // Moving platforms turn around at the ends of their range and carry the player standing on them.
    private void updatePlatforms(int cameraX, int cameraY) {
        if (blockList.size == 0) {
            return;
        }
        for (int index = 0; index < blockList.size; index++) {
            ActorData platform = (ActorData) blockList.get(index);
            // Only kind 8 moves; other entries are just drawn. Direction 2 moves x down and any
            // other value moves it up. The platform moves first, then carries the player, then
            // reverses, so it can pass the end of its range by up to one speed step.
            if (platform.directionX == 8) {
                short width = platform.animation.getTicks(0, (byte) 4);
                if (platform.directionY == 2) {
                    platform.positionX -= platform.health;
                    // The player is carried only when on the platform's layer with y exactly one
                    // pixel above the platform top, y - height.
                    if (frameTick2 == platform.defense && player.cellHeight + 1 == platform.positionY - platform.count) {
                        tryStep(platform.health, platform.directionY);
                    }
                    int left = platform.positionX + platform.animation.getTicks(0, (byte) 2);
                    // Reverses once the sprite's horizontal span no longer overlaps centerX -
                    // range to centerX + range; with a centerX of 100 and a range of 40 that is x
                    // 60 to 140.
                    if (!DrawUtil.overlaps(left, width, platform.maxHealth - platform.attack, platform.attack << 1)) {
                        platform.directionY = 3;
                    }
                } else {
                    platform.positionX += platform.health;
                    if (frameTick2 == platform.defense && player.cellHeight + 1 == platform.positionY - platform.count) {
                        tryStep(platform.health, platform.directionY);
                    }
                    int left = platform.positionX + platform.animation.getTicks(0, (byte) 2);
                    if (!DrawUtil.overlaps(left, width, platform.maxHealth - platform.attack, platform.attack << 1)) {
                        platform.directionY = 2;
                    }
                }
            }
            // Drawn 7 pixels higher, the same offset drawActors uses.
            platform.animation.drawFrame(GameManager.graphics, platform.positionX - cameraX, platform.positionY - cameraY - 7);
        }
    }

    /**
     * Kinds 0, 2 and 3 animate their own sprite, with the pixy glow drawn under it when the actor
     * state is -2. Kind 1 draws from a two-frame sheet that is loaded on first use. Every actor,
     * drawn or not, then gets its hit mark.
     */
    public final void drawActors(ObjectList list, int cameraX, int cameraY) {
        if (list.size == 0) {
            return;
        }
        animFrame = 0;
        if (GameManager.frameCount % 3L == 0L) {
            animFrame = 1;
        }
        for (int index = 0; index < list.size; index++) {
            UiLayout actor = (UiLayout) list.get(index);
            int screenX = actor.cellWidth - cameraX;
            int screenY = actor.cellHeight - cameraY - 7;
            switch (actor.rows) {
                case 0:
                case 2:
                case 3:
                    if (actor.scrollOffset == -2) {
                        drawPixyLight(screenX, screenY);
                    }
                    actor.font.drawFrame(GameManager.graphics, screenX, screenY);
                    actor.font.update();
                    break;
                case 1:
                    screenY += 3;
                    // Mode -1 picks the first enemy sheet and every other mode the second.
                    if (actor.mode == -1) {
                        if (outdoorEnemyImage == null) {
                            outdoorEnemyImage = BinaryUtil.loadImage("/enemy/outdoor");
                        }
                        // A quarter of the sheet width is half of one frame, which centers the
                        // frame on x; subtracting the height puts its bottom at y.
                        screenX -= outdoorEnemyImage.getWidth() >> 2;
                        screenY -= outdoorEnemyImage.getHeight();
                        drawHalfFrame(outdoorEnemyImage, screenX, screenY, animFrame);
                        break;
                    }
                    if (outdoorEnemyImage2 == null) {
                        outdoorEnemyImage2 = BinaryUtil.loadImage("/enemy/outdoor_2");
                    }
                    screenX -= outdoorEnemyImage2.getWidth() >> 2;
                    screenY -= outdoorEnemyImage2.getHeight();
                    drawHalfFrame(outdoorEnemyImage2, screenX, screenY, animFrame);
                    break;
                default:
                    break;
            }
            drawHitMark(actor, screenX, screenY);
        }
    }

    // Draws the pixy's glow and pulses its alpha: it fades out, then back in towards the original image.
    private void drawPixyLight(int x, int y) {
        // On the first call the glow image is read into pixels and an untouched copy is kept. Each
        // call draws the current pixels and then changes their alpha for the next call.
        if (!cinematic) {
            if (lightPixels == null) {
                Image image = BinaryUtil.loadImage("/enemy/pixylight");
                lightPixels = BinaryUtil.getRegionRgb(image, 0, 0, image.getWidth(), image.getHeight());
                lightPixelsOrig = new int[lightPixels.length];
                System.arraycopy(lightPixels, 0, lightPixelsOrig, 0, lightPixelsOrig.length);
                bulletCharged = false;
                lightCounter = 0;
            }
            if (lightPixels != null) {
                // The clip is cleared first so an earlier clip cannot crop the glow.
                BinaryUtil.resetClip();
                BinaryUtil.drawRgbAt(lightPixels, x - 14, y - 23);
                int counted = 0;
                for (int pixel = 0; pixel < lightPixels.length; pixel++) {
                    // Masking keeps only the top byte and the unsigned shift turns it into 0 to
                    // 255.
                    int alpha = (lightPixels[pixel] & ~0xffffff) >>> 24;
                    int newAlpha;
                    if (!bulletCharged) {
                        // counted makes the counter rise at most once per call, and only when some
                        // pixel is still visible.
                        if (counted == 0 && alpha > 0) {
                            lightCounter++;
                            counted = 1;
                        }
                        newAlpha = alpha - 10 < 0 ? 0 : alpha - 10;
                    } else {
                        int maxAlpha = (lightPixelsOrig[pixel] & ~0xffffff) >>> 24;
                        newAlpha = (lightPixels[pixel] & ~0xffffff) >>> 24;
                        // A pixel brightens by 10 per call, never above its original alpha, and
                        // only while counter * 10 is below that original alpha, so pixels with a
                        // brighter original alpha recover first.
                        if (lightCounter >= 0 && lightCounter * 10 < maxAlpha) {
                            newAlpha += 10;
                            newAlpha = newAlpha > maxAlpha ? maxAlpha : newAlpha;
                        }
                        if (counted == 0) {
                            lightCounter--;
                            counted = 1;
                        }
                    }
                    // Keeps the RGB bits and replaces only the alpha.
                    lightPixels[pixel] &= 0xffffff;
                    lightPixels[pixel] |= newAlpha << 24;
                }
                // Fading out, the counter reaches 11 after 11 calls and the glow turns to fading
                // in. Fading in, it counts back down to 0 and the glow turns to fading out again.
                // An image with no visible pixel keeps the counter at 0 and flips every call.
                if (lightCounter > 10 || lightCounter == 0) {
                    bulletCharged = !bulletCharged;
                }
            }
        }
    }

    /**
     * The sheet holds two equal frames side by side: frame 0 is the left half and frame 1 the
     * right half.
     */
    private static void drawHalfFrame(Image image, int x, int y, int frame) {
        BinaryUtil.drawAt(image, frame * (image.getWidth() >> 1), 0, image.getWidth() >> 1, image.getHeight(), x, y);
    }

    /**
     * Bullets are drawn straight after the backdrops with the same camera offset, and every draw
     * advances each animation by one frame.
     */
    private void drawBackdrops(int cameraX, int cameraY) {
        for (int index = 0; index < backdrops.size; index++) {
            Viewport view = (Viewport) backdrops.get(index);
            view.scene.drawFrame(GameManager.graphics, view.viewWidth - cameraX, view.viewHeight - cameraY);
            view.scene.update();
        }
        for (int index = 0; index < bullets.size; index++) {
            Viewport view = (Viewport) bullets.get(index);
            view.scene.drawFrame(GameManager.graphics, view.viewWidth - cameraX, view.viewHeight - cameraY);
            view.scene.update();
        }
    }

    /**
     * A positive selectedIndex (the emote timer) drops by one per draw, and the mark shows 15
     * pixels right and columns pixels up while the timer is non-zero. A negative value is never
     * counted down, so the mark keeps showing.
     */
    private static void drawHitMark(UiLayout actor, int x, int y) {
        if (actor.selectedIndex > 0) {
            actor.selectedIndex = actor.selectedIndex != 0 ? actor.selectedIndex - 1 : 0;
        }
        if (actor.selectedIndex != 0) {
            actor.labelFont.drawFrame(GameManager.graphics, x + 15, y - actor.columns);
            actor.labelFont.update();
        }
    }
}
