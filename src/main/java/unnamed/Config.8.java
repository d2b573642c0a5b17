/*
 * Holds the play scene's shared state and drives the player's key handling, nearby interaction,
 * scripted dialog display and repeatable attacks. Key bits read through hasKey pick one action per
 * call, in a fixed priority order. Touching an actor, zone or backdrop starts a dialog script, an
 * attack-state change or a history entry. A dialog runs showScript, then initScript, which loads
 * the speaker's portrait and text. drawDialogPanel then animates it each frame through drawBox and
 * drawTiledBackground, which share lazily loaded skin images. Attack frames are resolved by
 * checkTargetActions and processActionItems against the units list, with gold spent to repeat an
 * attack.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class Config {
    public GameManager engine;
    public UiLayout player;
    public MonsterBrain collider;
    private ParticleSystem colorPalette;
    /**
     * Units struck by attack frames in processActionItems; every entry is cast to PlayerState.
     */
    public ObjectList units = new ObjectList();
    public ObjectList items = new ObjectList();
    public ObjectList effects = new ObjectList();
    /**
     * Scanned first by interactWithNearby; entries are cast to UiLayout, and only those with rows
     * equal to 0 can be touched.
     */
    public ObjectList bulletList = new ObjectList();
    public ObjectList enemies = new ObjectList();
    public ObjectList items2 = new ObjectList();
    /**
     * Zones read as Viewport; touching one sets attackState to 1 and copies ammo into bufferStart.
     */
    public ObjectList bullets = new ObjectList();
    /**
     * Viewport zones whose offsetX is passed to fileStore.setIdle when the player touches
     * them.
     */
    public ObjectList backdrops = new ObjectList();
    public ObjectList clickedKeys = new ObjectList();
    public Animation actionIcon;
    public Animation heroBottomBar;
    public static byte difficulty;
    public TextRenderer background = new TextRenderer(PointMenuScreen.lineHeight, 0, 1);
    public Grid fileStore;
    /**
     * Compared with "0101.orz" in interactWithNearby to choose between opening the menu and
     * queueing a pending id.
     */
    public String mapFileName = "000101.orz";
    public boolean active = true;
    private boolean running = true;
    /**
     * When set, initScript never loads face overlays, so portraits show without their expression
     * layer.
     */
    public static boolean lowDetail = false;
    private byte cursorX2;
    /**
     * Dialog page now shown; initScript starts it at 1, and drawDialogPanel compares it with
     * cameraX to choose the page indicator.
     */
    private int frameCounter;
    /**
     * Page count of the current dialog text, copied from dialogBox.lineCount.
     */
    private int cameraX;
    /**
     * Index of the script row being shown; showScript resets it to 0.
     */
    private int cameraX2;
    /**
     * Index of the last script row, script.length - 1.
     */
    private int exitCount;
    /**
     * Speaker code of the current row. Negative codes are divided by ten to a portrait id from -1
     * to -6; other codes stay whole and are looked up as actor or monster ids.
     */
    public int feeCode;
    /**
     * Last decimal digit of the raw speaker code; values of 2 and up pick a frame of the face
     * overlay.
     */
    private int faceVariant;
    /**
     * Reveal progress in pixels; it grows by 4 per drawn frame until it equals elapsedTicks.
     */
    private int revealWidth;
    private Image characterImage;
    private Image faceImage;
    public Image dialogSkin;
    public Image backgroundImage;
    /**
     * Speaker name shown in a label when the speaker has no portrait.
     */
    private String feeLabel;
    /**
     * Width of the name label box: the name's pixel width plus 10.
     */
    private int fadeTimer;
    /**
     * Height of the name label box: one line height plus 10.
     */
    private int cursorX;
    /**
     * Full width of the dialog box; initScript sets it to 240.
     */
    private int textLines;
    /**
     * Height of the dialog box, twice rowHeight plus 10; portraits and the name label sit just
     * above it.
     */
    private static final int menuSpacing = 10 + (rowHeight << 1);
    /**
     * Twice rowHeight, passed to showDialog when the text is laid out.
     */
    private static final int contentWidth = menuSpacing - 10;
    private String title;
    /**
     * Dialog rows: column 0 holds the raw speaker code, column 1 the text passed to showDialog.
     */
    private int[][] script;
    /**
     * Width of one reveal strip: a tenth of the portrait width, or 10 when there is no portrait,
     * so the reveal fractions still work.
     */
    private int elapsedTicks;
    private int bannerCenterY;
    public byte attackState;
    public byte bufferStart;
    public byte ammo;
    /**
     * Read by hasNearbyTarget2 as a rectangle: [0] x, [1] y, [2] width, [3] height.
     */
    public static int[] anchorY;
    public int attackRange;
    private int attackCooldown2;
    private static int frameCounter2;
    private byte airState;
    public byte colorIndex;
    private int lastKey;
    private int doneMask;
    private int hitTimer;
    /**
     * Spent through changeEnergy by processActionItems to repeat an attack.
     */
    public int gold;
    /**
     * Cost of repeating the mode-30 attack.
     */
    private int rewardA;
    /**
     * Cost of repeating the mode-31 attack.
     */
    private int idleTicks;
    private boolean airborne;
    private int crouchState;
    private Image shadowImage;
    public int barHeight;

    /**
     * Maps held keys to one action per call. Checks run in a fixed order and the first match
     * returns, so key bit 16 wins over every other key.
     */
    private void handleInput() {
        if (this.hasKey(16)) {
            this.startAction(this.player, (byte)2);
            this.airState = 0;
            return;
        }
        if (this.hasKey(64)) {
            this.startAction(this.player, (byte)3);
            this.airState = 0;
            return;
        }
        if (this.hasKey(4)) {
            this.applyFall();
            return;
        }
        // While bit 256 is held, bits 32, 2 and 8 are never tested. If the camera is unlocked and
        // checkLedge fails, the call does nothing.
        if (this.hasKey(256)) {
            if (WorldMap.cameraLocked) {
                // Moves down by attackRange. E.g. cellHeight 270 and attackRange 10 give 280; 280 +
                // 15 > 293, so it clamps to 278, which is 293 - 15.
                this.player.cellHeight += this.attackRange;
                // keep the player inside the lower screen edge
                this.player.cellHeight = (this.player.cellHeight + 15 > 293) ? 278 : this.player.cellHeight;
                this.updateLastY();
                return;
            }
            if (this.checkLedge(true, 1)) {
                this.crouchState = 1;
                this.applyActionState((byte)11);
                return;
            }
        }
        else {
            if (this.hasKey(32)) {
                this.handleAttack();
                return;
            }
            // Bits 2 and 8 set facing 2 or 3 before falling, and mark the player airborne.
            if (this.hasKey(2)) {
                this.setDirection((byte)2);
                this.applyFall();
                this.airborne = true;
                return;
            }
            if (this.hasKey(8)) {
                this.setDirection((byte)3);
                this.applyFall();
                this.airborne = true;
            }
        }
    }

    /**
     * Tests a 20-pixel-wide probe just beyond the anchorY rectangle, on the side the player faces,
     * using the rectangle's y and height. Returns false for any colorIndex other than 2 or 3.
     */
    private boolean hasNearbyTarget2() {
        boolean b = false;
        // Facing 2 puts the probe 5 px left of the rectangle, at x = anchorY[0] - 25; otherwise it
        // starts 5 px past the right edge. E.g. x 100 and width 30 give a left probe at 75 and a
        // right probe at 135.
        final int n = (this.player.alignment == 2) ? (Config.anchorY[0] - 20 - 5) : (Config.anchorY[0] + Config.anchorY[2] + 5);
        // colorIndex 2 checks enemies with mode 1, and 3 with mode 2.
        switch (this.colorIndex) {
            case 2: {
                b = this.checkHitEnemy(n, Config.anchorY[1], 20, Config.anchorY[3], 1);
                break;
            }
            case 3: {
                b = this.checkHitEnemy(n, Config.anchorY[1], 20, Config.anchorY[3], 2);
                break;
            }
        }
        return b;
    }

    /**
     * Returns to idle, using state 20 instead of 0 while isJumping reports a jump.
     */
    public final void onConfirm() {
        if (this.isJumping()) {
            this.applyActionState((byte)20);
            return;
        }
        this.applyActionState((byte)0);
    }

    /**
     * Starts an action in actor state 8, or 22 while jumping, passing colorIndex through;
     * handleInput passes 2 and 3.
     */
    public final void startAction(final UiLayout uiLayout, final byte colorIndex) {
        if (this.isJumping()) {
            this.setActorState(uiLayout, 22, colorIndex);
            return;
        }
        this.setActorState(uiLayout, 8, colorIndex);
    }

    // Talks to an actor, picks up an item or opens a history entry the player touches.
    private boolean interactWithNearby() {
        // Actors are checked first, then bullets zones, then backdrops; the first touch in that
        // order is handled and ends the scan with true.
        final int actorId = 0;
        UiLayout actor = null;
        for (int i = 0; i < this.bulletList.size; ++i) {
            actor = (UiLayout)this.bulletList.get(i);
            // The touch box spans padding on each side of cellWidth and reaches columns pixels up
            // from cellHeight.
            if (actor.rows == actorId && this.isColliding(actor.cellWidth - actor.padding, actor.cellHeight - actor.columns, actor.padding << 1, actor.columns)) {
                // Actors without dialog cells either open the menu or queue their scrollOffset for
                // fileStore to handle later.
                if (actor.cells == null) {
                    if (this.mapFileName.equals("0101.orz")) {
                        this.fileStore.openMenu();
                    }
                    else {
                        this.fileStore.selectedId = actor.scrollOffset;
                        this.fileStore.selected = true;
                    }
                }
                else {
                    // Picks one of the actor's scripts at random and shows it with dialogText as
                    // the title.
                    this.showScript(this.fileStore.dialogText, actor.cells[BinaryUtil.randomInt(0, actor.cells.length - 1)]);
                }
                return true;
            }
        }
        Viewport zone = null;
        for (int j = 0; j < this.bullets.size; ++j) {
            zone = (Viewport)this.bullets.get(j);
            // Zones use viewWidth and viewHeight as the box's bottom-centre point, targetX as half
            // its width and targetY as its height.
            if (this.isColliding(zone.viewWidth - zone.targetX, zone.viewHeight - zone.targetY, zone.targetX << 1, zone.targetY)) {
                this.attackState = 1;
                this.bufferStart = this.ammo;
                return true;
            }
        }
        for (int k = 0; k < this.backdrops.size; ++k) {
            zone = (Viewport)this.backdrops.get(k);
            if (this.isColliding(zone.viewWidth - zone.targetX, zone.viewHeight - zone.targetY, zone.targetX << 1, zone.targetY)) {
                this.fileStore.setIdle(zone.offsetX);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a dialog at script row 0, switches the scene to state 35 unless isBoosted, then sets
     * up the first row.
     */
    public final void showScript(final String s, final int[][] array) {
        this.fileStore.resetDelay();
        this.cameraX2 = 0;
        if (!isBoosted()) {
            this.setSceneState((byte)35);
        }
        this.initScript(s, array);
    }

    /**
     * Prepares one script row: loads the portrait for its speaker code, lays out its text and
     * restarts the reveal animation from zero.
     */
    private void initScript(final String title, final int[][] script) {
        this.fileStore.delay = 0;
        resetState();
        this.title = title;
        this.script = script;
        // Page numbering starts at 1, matching the comparison with cameraX in drawDialogPanel.
        this.frameCounter = 1;
        this.revealWidth = 0;
        this.textLines = 240;
        this.feeCode = this.script[this.cameraX2][0];
        // the last digit selects the portrait's face, the rest the speaker
        this.faceVariant = Math.abs(this.feeCode % 10);
        // E.g. raw -23 gives faceVariant 3 and speaker -2. Raw -21 gives variant 1, which skips
        // the face overlay. A raw 57 keeps speaker 57 and gets variant 7.
        if (this.feeCode < 0) {
            this.feeCode /= 10;
        }
        switch (this.feeCode) {
            case -6: {
                this.characterImage = BinaryUtil.loadImage("/role/char_6");
                break;
            }
            case -5: {
                this.characterImage = BinaryUtil.loadImage("/role/char_5");
                break;
            }
            case -4: {
                // Speaker -4 uses a grayscale copy of its portrait and is the one drawn mirrored
                // in drawDialogPanel.
                this.characterImage = DrawUtil.toGrayscale(BinaryUtil.loadImage("/role/char_4"));
                break;
            }
            case -3: {
                this.characterImage = BinaryUtil.loadImage("/role/char_3");
                break;
            }
            case -2: {
                this.characterImage = BinaryUtil.loadImage("/role/char_2");
                if (this.faceVariant != 1 && !Config.lowDetail) {
                    this.faceImage = BinaryUtil.loadImage("/role/charFace_2");
                    break;
                }
                break;
            }
            case -1: {
                this.characterImage = BinaryUtil.loadImage("/role/char_1");
                if (this.faceVariant != 1 && !Config.lowDetail) {
                    this.faceImage = BinaryUtil.loadImage("/role/charFace_1");
                    break;
                }
                break;
            }
            // Speakers without a portrait get a name label instead, sized to the name's width plus
            // 10 and to one line height plus 10.
            default: {
                this.characterImage = null;
                this.feeLabel = this.feeName(this.feeCode);
                this.fadeTimer = PointMenuScreen.font.stringWidth(this.feeLabel) + 10;
                this.cursorX = PointMenuScreen.lineHeight + 10;
                break;
            }
        }
        // Lays out the row's text. The box's page count is read right afterwards, so this call
        // must come first.
        this.fileStore.showDialog(title, script[this.cameraX2][1], this.textLines - 20, Config.contentWidth, 1);
        this.cameraX = this.fileStore.dialogBox.lineCount;
        this.exitCount = script.length - 1;
    }

    /**
     * Resolves a speaker code to a display name: an actor's title first, then a monster's, else a
     * fixed fallback string.
     */
    private String feeName(final int n) {
        UiLayout actor;
        if ((actor = this.findActorById(n)) != null) {
            return actor.title;
        }
        MapSprite findMonsterById = null;
        if ((findMonsterById = this.findMonsterById(n)) != null) {
            return findMonsterById.title;
        }
        return "\u6536\u8d39";
    }

    /**
     * Draws one frame of the dialog, raised by n pixels. Each call advances the reveal by 4 px, so
     * the box and portrait widen over several calls before the text appears.
     */
    private void drawDialogPanel(final int n) {
        if (this.characterImage == null) {
            this.elapsedTicks = 10;
        }
        else {
            this.elapsedTicks = this.characterImage.getWidth() / 10;
        }
        // E.g. with 20-px strips and reveal starting at 0 from initScript, calls give 4, 8, 12,
        // 16, 20, so full reveal comes on the fifth call.
        this.revealWidth = ((this.revealWidth < this.elapsedTicks) ? (this.revealWidth + 4) : this.elapsedTicks);
        int a = 0;
        int a2 = 0;
        int n2 = 1;
        final int n3 = 0;
        int n4 = 2;
        final int n5 = 0;
        final int n6 = 0;
        int n7 = 0;
        if (this.characterImage != null) {
            // The portrait's bottom sits 2 px below the top of the dialog box, which is drawn at
            // 320 - menuSpacing - n.
            n7 = 320 - Config.menuSpacing - n + 2;
            int n8 = 0;
            switch (this.feeCode) {
                case -6:
                case -5:
                case -3:
                case -2: {
                    // These speakers are right-aligned to x 240; speaker -1 keeps a at 0 and sits
                    // at the left.
                    a = 240 - this.characterImage.getWidth();
                    break;
                }
                case -4: {
                    // Speaker -4 is drawn with transform 1 and anchor 3, and its strips are laid
                    // out leftward from x 240.
                    n2 = -1;
                    a = 240;
                    n8 = 1;
                    n4 = 3;
                    break;
                }
            }
            // Once fully revealed, the whole portrait is drawn, then the chosen face frame on top
            // of it.
            if (this.revealWidth == this.elapsedTicks) {
                BinaryUtil.drawAnchored(this.characterImage, 0, 0, this.characterImage.getWidth(), this.characterImage.getHeight(), (byte)n8, a, n7, n4);
                if (this.faceVariant != 1 && this.faceImage != null) {
                    int width = 0;
                    int n9 = 0;
                    int n10 = 0;
                    switch (this.feeCode) {
                        case -2: {
                            // The face sheet for -2 holds six frames and the one for -1 three; n9
                            // and n10 place the frame on the portrait. faceVariant 2 picks the
                            // first frame.
                            width = this.faceImage.getWidth() / 6;
                            n9 = 13;
                            n10 = 58;
                            break;
                        }
                        case -1: {
                            width = this.faceImage.getWidth() / 3;
                            n9 = 44;
                            n10 = 45;
                            break;
                        }
                    }
                    BinaryUtil.drawAnchored(this.faceImage, (this.faceVariant - 2) * width, 0, width, this.faceImage.getHeight(), (byte)n8, n9 + a, -this.characterImage.getHeight() + n10 + n7, 0);
                }
            }
            else {
                // reveal the portrait in ten growing strips
                for (int i = 0; i < 10; ++i) {
                    final int n11 = a + n2 * i * this.elapsedTicks;
                    final int n12 = n7;
                    BinaryUtil.drawAnchored(this.characterImage, i * this.elapsedTicks, 0, this.revealWidth, this.characterImage.getHeight(), (byte)n8, n11, n12, n4);
                    this.drawPortraitFace(i * this.elapsedTicks, this.revealWidth, n11, n12, (byte)n8, n4);
                    // Covers leftover columns when the width is not a multiple of 10. E.g. width
                    // 205 gives 20-px strips covering 200, so the last 5 columns are drawn with
                    // width min(revealWidth, 5).
                    if (i == 9 && (i + 1) * this.elapsedTicks < this.characterImage.getWidth()) {
                        final int n13 = ((i + 1) * this.elapsedTicks + this.revealWidth > this.characterImage.getWidth()) ? (this.characterImage.getWidth() - (i + 1) * this.elapsedTicks) : this.revealWidth;
                        BinaryUtil.drawAnchored(this.characterImage, (i + 1) * this.elapsedTicks, 0, n13, this.characterImage.getHeight(), (byte)n8, a + n2 * (i + 1) * this.elapsedTicks, n7, n4);
                    }
                }
            }
        }
        else {
            n7 = 320 - Config.menuSpacing - n;
            // Without a portrait, the name label widens in proportion to the reveal: a label 60 px
            // wide at reveal 4 of 10 draws 24 px.
            this.drawBox(0, n7 - this.cursorX, this.fadeTimer * this.revealWidth / this.elapsedTicks, this.cursorX, 0);
            if (this.revealWidth == this.elapsedTicks) {
                BinaryUtil.clearTop();
                DrawUtil.drawOutlinedText(this.feeLabel, 5, n7 - this.cursorX + 4, false, 16618855, 0, 0);
            }
        }
        // The dialog box widens the same way up to textLines, e.g. 240 * 4 / 10 = 96 px.
        this.drawBox(0, n7, this.textLines * this.revealWidth / this.elapsedTicks, Config.menuSpacing, 0);
        if (this.revealWidth == this.elapsedTicks) {
            BinaryUtil.clearTop();
            this.fileStore.dialogBox.draw(GameManager.graphics, this.frameCounter, 5, n7 + 4);
            int n14 = 320 - this.barHeight - 10;
            BinaryUtil.clearTop();
            // Page indicator at x 229. While more pages remain, pattern 1 bobs up 1 px every third
            // frame. On the last of several pages, pattern 0 shows 2 px lower. A single page shows
            // a 4x4 square, skipped every tenth frame.
            if (this.frameCounter < this.cameraX) {
                if (GameManager.frameCount % 3L == 0L) {
                    --n14;
                }
                DrawUtil.clearScreen();
                DrawUtil.drawTilePattern(229, n14, 16711680, 1);
            }
            else if (this.cameraX != 1) {
                if (GameManager.frameCount % 3L == 0L) {
                    --n14;
                }
                DrawUtil.clearScreen();
                DrawUtil.drawTilePattern(229, n14 + 2, 16711680, 0);
            }
            else if (GameManager.frameCount % 10L != 0L) {
                DrawUtil.clearScreen();
                BinaryUtil.setColor(16711680);
                BinaryUtil.fillRect(229, n14, 4, 4);
            }
        }
    }

    /**
     * Draws the slice of the face overlay that lines up with one reveal strip: n is the strip's
     * source x, n2 its width, and n3 and n4 its destination. Only strips whose left edge lies
     * within the face's columns draw anything, clipped at the face's right edge.
     */
    private void drawPortraitFace(final int n, final int n2, final int n3, final int n4, final byte b, final int n5) {
        if (this.faceVariant < 2 || this.faceImage == null) {
            return;
        }
        int width = 0;
        int n6 = 0;
        int n7 = 0;
        switch (this.feeCode) {
            case -2: {
                width = this.faceImage.getWidth() / 6;
                n6 = 13;
                n7 = 58;
                break;
            }
            case -1: {
                width = this.faceImage.getWidth() / 3;
                n6 = 44;
                n7 = 45;
                break;
            }
        }
        final int n8 = n6 + width;
        if (n >= n6 && n <= n8) {
            // E.g. speaker -1 with a 90-px face sheet has 30-px frames at columns 44 to 74. A
            // strip at n 60 of width 20 starts at face column 16 and is cut to 14 px, because 80 >
            // 74.
            BinaryUtil.drawAnchored(this.faceImage, n - n6 + (this.faceVariant - 2) * width, 0, (n + n2 > n8) ? (n8 - n) : n2, this.faceImage.getHeight(), b, n3, n4 - this.characterImage.getHeight() + n7 + this.faceImage.getHeight(), n5);
        }
    }

    /**
     * Draws a skinned box at (n, n2), sized n3 by n4, in style n5. Four corner tiles are cut from
     * the dialog skin and drawn with transforms 0 to 3, then the edges as one-pixel rows and
     * columns, then the interior.
     */
    public final void drawBox(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (this.dialogSkin == null) {
            this.dialogSkin = BinaryUtil.loadImage("/ui/dialog");
        }
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        int n10 = 0;
        int n11 = 0;
        int n12 = 0;
        // The style sets the corner tile's source and size and three colours. Styles 0 and 3
        // differ only in the interior, style 1 uses the tile at the skin's origin, and style 2 a
        // 12-px tile. Any other style leaves all of these at 0 and draws no edges or fill.
        switch (n5) {
            case 0: {
                n6 = 12;
                n7 = 13;
                n9 = (n8 = 8);
                n10 = 1447446;
                n11 = 16250736;
                n12 = 16777215;
                break;
            }
            case 1: {
                n6 = 0;
                n7 = 0;
                n9 = (n8 = 8);
                n10 = 1447446;
                n11 = 16250736;
                n12 = 16777215;
                break;
            }
            case 2: {
                n6 = 0;
                n7 = 8;
                n9 = (n8 = 12);
                n10 = 10187594;
                n11 = 16777215;
                n12 = 14071431;
                break;
            }
            case 3: {
                n6 = 12;
                n7 = 13;
                n9 = (n8 = 8);
                n10 = 1447446;
                n11 = 16250736;
                n12 = 14334607;
                break;
            }
        }
        BinaryUtil.drawRegion(this.dialogSkin, n6, n7, n9, n8, (byte)0, n, n2);
        BinaryUtil.drawAnchored(this.dialogSkin, n6, n7, n9, n8, (byte)1, n + n3, n2, 1);
        BinaryUtil.drawAnchored(this.dialogSkin, n6, n7, n9, n8, (byte)2, n, n2 + n4, 2);
        BinaryUtil.drawAnchored(this.dialogSkin, n6, n7, n9, n8, (byte)3, n + n3, n2 + n4, 3);
        final int n13 = 0;
        final int n14 = 0;
        switch (n5) {
            case 0: {
                // Edges run between the corners: e.g. a 240-wide box with 8-px corners gets 224-px
                // rows starting at n + 8.
                final int n15 = n3 - (n9 << 1);
                final int n16 = n4 - (n8 << 1);
                DrawUtil.drawFramedRect(n + n9, n2 + 1, n15, 1, n10);
                DrawUtil.drawFramedRect(n + n9, n2 + 2, n15, 1, n11);
                DrawUtil.drawFramedRect(n + n9, n2 + 3, n15, 1, n10);
                DrawUtil.drawFramedRect(n + n9, n2 + n4 - 2, n15, 1, n10);
                DrawUtil.drawFramedRect(n + n9, n2 + n4 - 3, n15, 1, n11);
                DrawUtil.drawFramedRect(n + n9, n2 + n4 - 4, n15, 1, n10);
                DrawUtil.drawFramedRect(n + 1, n2 + n8, 1, n16, n10);
                DrawUtil.drawFramedRect(n + 2, n2 + n8, 1, n16, n11);
                DrawUtil.drawFramedRect(n + 3, n2 + n8, 1, n16, n10);
                DrawUtil.drawFramedRect(n + n3 - 2, n2 + n8, 1, n16, n10);
                DrawUtil.drawFramedRect(n + n3 - 3, n2 + n8, 1, n16, n11);
                DrawUtil.drawFramedRect(n + n3 - 4, n2 + n8, 1, n16, n10);
                // The interior inside the 4-px border is tiled with the background image rather
                // than filled.
                this.drawTiledBackground(n + 4, n2 + 4, n3 - 8, n4 - 8);
                break;
            }
            case 1: {
                // Style 1 starts its edges half a corner in, so rows are n3 - 8 long and the
                // border is two lines thick.
                final int n17 = n3 - n9;
                final int n18 = n4 - n9;
                DrawUtil.drawFramedRect(n + (n9 >> 1), n2 + 1, n17, 1, n10);
                DrawUtil.drawFramedRect(n + (n9 >> 1), n2 + 2, n17, 1, n11);
                DrawUtil.drawFramedRect(n + (n9 >> 1), n2 + n4 - 2, n17, 1, n10);
                DrawUtil.drawFramedRect(n + (n9 >> 1), n2 + n4 - 3, n17, 1, n11);
                DrawUtil.drawFramedRect(n + 1, n2 + (n8 >> 1), 1, n18, n10);
                DrawUtil.drawFramedRect(n + 2, n2 + (n8 >> 1), 1, n18, n11);
                DrawUtil.drawFramedRect(n + n3 - 2, n2 + (n8 >> 1), 1, n18, n10);
                DrawUtil.drawFramedRect(n + n3 - 3, n2 + (n8 >> 1), 1, n18, n11);
                this.drawTiledBackground(n + 3, n2 + 3, n3 - 6, n4 - 6);
                break;
            }
            case 2: {
                final int n19 = n3 - (n9 << 1);
                final int n20 = n4 - (n8 << 1);
                DrawUtil.drawFramedRect(n + n9, n2, n19, 1, n10);
                DrawUtil.drawFramedRect(n + n9, n2 + 1, n19, 2, n11);
                DrawUtil.drawFramedRect(n + n9, n2 + 3, n19, 9, n12);
                DrawUtil.drawFramedRect(n + n9, n2 + n4 - 1, n19, 1, n10);
                DrawUtil.drawFramedRect(n + n9, n2 + n4 - 3, n19, 2, n11);
                DrawUtil.drawFramedRect(n + n9, n2 + n4 - 12, n19, 9, n12);
                DrawUtil.drawFramedRect(n, n2 + n8, 1, n20, n10);
                DrawUtil.drawFramedRect(n + 1, n2 + n8, 2, n20, n11);
                DrawUtil.drawFramedRect(n + n3 - 1, n2 + n8, 1, n20, n10);
                DrawUtil.drawFramedRect(n + n3 - 3, n2 + n8, 2, n20, n11);
                DrawUtil.drawFramedRect(n + 3, n2 + 5, n3 - 6, n4 - 10, n12);
                // The pointer icon cut from the skin sits 15 px left of the box, lower when
                // fileStore.kind is 0.
                if (this.fileStore.kind == 0) {
                    BinaryUtil.drawAt(this.dialogSkin, 12, 0, 18, 13, n - 15, n2 + 26);
                }
                else {
                    BinaryUtil.drawAt(this.dialogSkin, 12, 0, 18, 13, n - 15, n2 + 10);
                }
                // Kind 1 also draws the hero animation beside the box and advances it one step on
                // every call.
                if (this.fileStore.kind == 1 && this.heroBottomBar != null) {
                    final int n21 = n - 25;
                    final int n22 = n2 + 16;
                    this.drawPixyLight(n21 - 2, n22);
                    this.heroBottomBar.drawFrame(GameManager.graphics, n21, n22);
                    this.heroBottomBar.update();
                    break;
                }
                break;
            }
            case 3: {
                final int n23 = n3 - (n9 << 1);
                final int n24 = n4 - (n8 << 1);
                DrawUtil.drawFramedRect(n + n9, n2 + 1, n23, 1, n10);
                DrawUtil.drawFramedRect(n + n9, n2 + 2, n23, 1, n11);
                DrawUtil.drawFramedRect(n + n9, n2 + 3, n23, 1, n10);
                DrawUtil.drawFramedRect(n + n9, n2 + n4 - 2, n23, 1, n10);
                DrawUtil.drawFramedRect(n + n9, n2 + n4 - 3, n23, 1, n11);
                DrawUtil.drawFramedRect(n + n9, n2 + n4 - 4, n23, 1, n10);
                DrawUtil.drawFramedRect(n + 1, n2 + n8, 1, n24, n10);
                DrawUtil.drawFramedRect(n + 2, n2 + n8, 1, n24, n11);
                DrawUtil.drawFramedRect(n + 3, n2 + n8, 1, n24, n10);
                DrawUtil.drawFramedRect(n + n3 - 2, n2 + n8, 1, n24, n10);
                DrawUtil.drawFramedRect(n + n3 - 3, n2 + n8, 1, n24, n11);
                DrawUtil.drawFramedRect(n + n3 - 4, n2 + n8, 1, n24, n10);
                DrawUtil.drawFramedRect(n + 4, n2 + 4, n3 - 8, n4 - 8, n12);
                break;
            }
        }
    }

    /**
     * Draws the same frame as style 0 of drawBox but fills the interior with a solid colour
     * instead of tiling; other style values get no edges or fill.
     */
    private void drawFrameBox(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (this.dialogSkin == null) {
            this.dialogSkin = BinaryUtil.loadImage("/ui/dialog");
        }
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        int n10 = 0;
        int n11 = 0;
        int n12 = 0;
        switch (n5) {
            case 0: {
                n6 = 12;
                n7 = 13;
                n9 = (n8 = 8);
                n10 = 1447446;
                n11 = 16250736;
                n12 = 16381941;
                break;
            }
        }
        BinaryUtil.drawRegion(this.dialogSkin, n6, n7, n9, n8, (byte)0, n, n2);
        BinaryUtil.drawAnchored(this.dialogSkin, n6, n7, n9, n8, (byte)1, n + n3, n2, 1);
        BinaryUtil.drawAnchored(this.dialogSkin, n6, n7, n9, n8, (byte)2, n, n2 + n4, 2);
        BinaryUtil.drawAnchored(this.dialogSkin, n6, n7, n9, n8, (byte)3, n + n3, n2 + n4, 3);
        final int n13 = 0;
        final int n14 = 0;
        switch (n5) {
            case 0: {
                final int n15 = n3 - (n9 << 1);
                final int n16 = n4 - (n8 << 1);
                DrawUtil.drawFramedRect(n + n9, n2 + 1, n15, 1, n10);
                DrawUtil.drawFramedRect(n + n9, n2 + 2, n15, 1, n11);
                DrawUtil.drawFramedRect(n + n9, n2 + 3, n15, 1, n10);
                DrawUtil.drawFramedRect(n + n9, n2 + n4 - 2, n15, 1, n10);
                DrawUtil.drawFramedRect(n + n9, n2 + n4 - 3, n15, 1, n11);
                DrawUtil.drawFramedRect(n + n9, n2 + n4 - 4, n15, 1, n10);
                DrawUtil.drawFramedRect(n + 1, n2 + n8, 1, n16, n10);
                DrawUtil.drawFramedRect(n + 2, n2 + n8, 1, n16, n11);
                DrawUtil.drawFramedRect(n + 3, n2 + n8, 1, n16, n10);
                DrawUtil.drawFramedRect(n + n3 - 2, n2 + n8, 1, n16, n10);
                DrawUtil.drawFramedRect(n + n3 - 3, n2 + n8, 1, n16, n11);
                DrawUtil.drawFramedRect(n + n3 - 4, n2 + n8, 1, n16, n10);
                DrawUtil.drawFramedRect(n + 4, n2 + 4, n3 - 8, n4 - 8, n12);
                break;
            }
        }
    }

    /**
     * Tiles the background image down the area without repeating it sideways: each row is cut to
     * min(image width, n3), and the last row to the height left.
     */
    public final void drawTiledBackground(final int n, final int n2, final int n3, final int n4) {
        if (this.backgroundImage == null) {
            this.backgroundImage = BinaryUtil.loadImage("/ui/dialogRGB");
        }
        int n5 = 0;
        int n6 = 0;
        // Draws n4 / h + 1 rows: a height of 30 with a 16-px image gives rows of 16 and 14 px, and
        // an exact 32 gives a third row of height 0.
        for (int i = 0; i < n4 / this.backgroundImage.getHeight() + 1; ++i) {
            n5 = ((this.backgroundImage.getWidth() > n3) ? n3 : this.backgroundImage.getWidth());
            n6 = ((this.backgroundImage.getHeight() + i * this.backgroundImage.getHeight() > n4) ? (n4 - i * this.backgroundImage.getHeight()) : this.backgroundImage.getHeight());
            BinaryUtil.drawAt(this.backgroundImage, 0, 0, n5, n6, n, n2 + i * this.backgroundImage.getHeight());
        }
    }

    /**
     * Once the current action animation finishes under colour 2 or 3, either resolves the
     * repeatable attack or falls back to updateProjectiles(6). Mode 30 costs rewardA and mode 31
     * costs idleTicks.
     */
    private void checkTargetActions() {
        switch (this.colorIndex) {
            case 2: {
                if (this.player.font.isFinished()) {
                    if (this.player.mode == 30) {
                        // Colour 2 can repeat at frame 6, colour 3 at frame 5.
                        this.processActionItems(6, this.rewardA);
                        return;
                    }
                    this.updateProjectiles(6);
                    return;
                }
                break;
            }
            case 3: {
                if (this.player.font.isFinished()) {
                    if (this.player.mode == 31) {
                        this.processActionItems(5, this.idleTicks);
                        return;
                    }
                    this.updateProjectiles(6);
                    return;
                }
                break;
            }
        }
    }

    // Applies the hit boxes of the current attack frame to every unit and,
    // on the given frame, repeats the attack if the key is held and gold suffices.
    private void processActionItems(final int n, final int n2) {
        // Walks each hit-box record of the current frame. Field 1 equal to 1 marks an active box,
        // fields 2 and 3 give its offset from the player, and fields 4 and 5 its size.
        for (int i = 0; i < this.player.font.currentTicks(); ++i) {
            if (this.player.font.getTicks(i, (byte)1) == 1) {
                final int hitX = this.player.cellWidth + this.player.font.getTicks(i, (byte)2);
                final int hitY = this.player.cellHeight + this.player.font.getTicks(i, (byte)3);
                final short hitWidth = this.player.font.getTicks(i, (byte)4);
                final short hitHeight = this.player.font.getTicks(i, (byte)5);
                for (int j = 0; j < this.units.size; ++j) {
                    final MapSprite playerState = (MapSprite)this.units.get(j);
                    // Every unit overlapping the box is hit; colour 2 reads skill value 6 first,
                    // and colour 3 reads 8.
                    if (this.collider.checkHit(playerState, 0, hitX, hitY, hitWidth, hitHeight)) {
                        switch (this.colorIndex) {
                            case 2: {
                                this.getSkillValue(6);
                                break;
                            }
                            case 3: {
                                this.getSkillValue(8);
                                break;
                            }
                        }
                        // Damage kind is 0 for colour 2 and 1 otherwise; the hit direction is 3
                        // when facing 2, else 2.
                        final int computeDamage = computeDamage(playerState, (this.colorIndex == 2) ? 0 : 1);
                        this.collider.takeHit(playerState, 0, 0, computeDamage, -1, (this.player.alignment == 2) ? 3 : 2, 0, this.colorIndex);
                    }
                }
            }
        }
        // At the repeat frame, holding key bit 1 with gold of at least n2 pays n2 through
        // changeEnergy and replays the same action. Otherwise the player returns to state 0.
        if (this.player.font.frameIndex == n) {
            if (this.hasKey(1) && this.gold >= n2) {
                this.changeEnergy(-n2);
                this.player.font.setSequenceAndFrame(this.player.font.sequence, 2, (byte)0);
                return;
            }
            this.applyActionState((byte)0);
        }
    }
}
