/*
 * Draws two screens from loaded images: the in-game HUD (status bar, map-name banner, avatar and
 * enemy number cells, read from the shared Config state) and a chapter-select world map that the
 * camera pans over. For the map, loadChapter loads the world images, derives a white and a grey
 * copy, places the selection on the 4x4 chapterGrid from the chapter digit in the map file name
 * and points the camera at that chapter. Each frame handleInput either advances the camera glide
 * in moveCamera or moves the selection to a neighbouring unlocked chapter, and draw paints the map
 * through the static camera offset with the selection outlined. Confirming frees the world images
 * and asks fileStore to change to the chosen chapter's first map, so draw needs a fresh
 * loadChapter before it runs again.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Chapter-select world map plus the in-game HUD pieces (status bar, map name banner, avatar, enemy
 * number cells) drawn from shared UI images.
 */
public final class ChapterMenu {
    /**
     * Shared UI sheet for the status bar; reloadImages(true) sets it to null, so drawStatusBar
     * needs reloadImages(false) first.
     */
    public Image uiImage;
    private Image avatarImage, numberImage, mapNameImage;
    public Image enemyNumberImage;
    private Config game;
    public Image menuTipImage;
    public int mapNameWidth;
    private Image worldImage1, worldImageGray, worldImageWhite, worldImage3, worldImage2;
    /**
     * Cell of the selected chapter in chapterGrid; chapterAt and setSelectionFromChapter keep it
     * in step with selectedChapter.
     */
    private byte selectedRow, selectedCol;
    /**
     * 1-based chapter number, so every per-chapter array here is read at selectedChapter - 1.
     */
    public static byte selectedChapter;
    /**
     * Top-left of the 240x320 view inside the 368-pixel-wide map; within this class they are
     * written only by setCamera, which keeps them clamped.
     */
    public static int cameraX, cameraY;
    /**
     * True while the camera glides to a new selection; handleInput ignores keys until it ends.
     */
    private boolean cameraMoving;
    /**
     * Pixels moved per axis per frame during a glide; moveCamera raises it by one each call, so
     * the glide speeds up, and puts it back to 1 on arrival.
     */
    private byte moveSpeed = 1;
    /**
     * viewX and viewY are the glide position before setCamera clamps it; hintScroll is the pixel
     * scroll of the hint line; titleWidth is the pixel width of the selected chapter's title.
     */
    private int viewX, viewY, hintScroll, titleWidth;
    private String hintText = "用方向键来选择想去的章节，用5键或确定键来进入章节。";
    private String[] chapterNames = {"序章", "第一章", "第二章", "第三章", "第四章", "第五章", "第六章", "第七章"};
    private String[] chapterTitles = {" 《世界之树底部》 ", " 《狩猎森林》 ", " 《地下迷宫》 ", " 《石头城》 ", " 《圣石山》 ", " 《白云间》 ", " 《世界之树中层》 ", " 《世界之树上层》 "};
    /**
     * Rows run top to bottom and 1 marks a cell that holds a chapter; chapterAt gives its number:
     * row 0 col 2 is 8, row 1 cols 1 and 2 are 6 and 7, row 2 cols 0 to 3 are 5, 4, 1, 2, row 3
     * col 2 is 3.
     */
    private byte[][] chapterGrid = {{0, 0, 1, 0}, {0, 1, 1, 0}, {1, 1, 1, 1}, {0, 0, 1, 0}};
    public static final int[][] chapterPositions;
    /**
     * World point the camera centres on for each chapter, indexed by chapter - 1.
     */
    private int[][] chapterFocus = {{213, 153}, {255, 162}, {219, 210}, {110, 166}, {0, 120}, {82, 100}, {213, 68}, {213, 0}};
    /**
     * Non-zero makes loadChapter load the move tip, and draw then reads tipPositions at this value
     * - 2; releaseChapterImages sets it back to 0.
     */
    public int unlockedChapter;
    /**
     * Source rectangle (x, y, width, height) of each chapter's region in the world image, indexed
     * by chapter - 1; draw uses it for the selected chapter's outline and top copy, placed at
     * chapterPositions.
     */
    private final int[][] chapterRects = {{0, 153, 89, 29}, {89, 90, 51, 24}, {141, 109, 43, 45}, {89, 76, 65, 14}, {89, 0, 110, 76}, {89, 153, 90, 29}, {0, 68, 89, 85}, {0, 0, 89, 68}};
    /**
     * Indexed by unlockedChapter - 2, and reads chapterPositions, which the static block fills before
     * any instance exists.
     */
    private int[][] tipPositions = {{321, 130}, {ChapterMenu.chapterPositions[2][0] + 20, ChapterMenu.chapterPositions[2][1] - 10}, {ChapterMenu.chapterPositions[3][0] + 30, ChapterMenu.chapterPositions[3][1] - 20}, {ChapterMenu.chapterPositions[4][0] + 45, ChapterMenu.chapterPositions[4][1] - 30}, {ChapterMenu.chapterPositions[5][0] + 40, ChapterMenu.chapterPositions[5][1] - 20}, {ChapterMenu.chapterPositions[6][0] + 45, ChapterMenu.chapterPositions[6][1] - 5}, {ChapterMenu.chapterPositions[7][0] + 45, ChapterMenu.chapterPositions[7][1] + 25}};

    static {
        int[] offsets = {0,25,41,61,80,100,120,140,160,180};
        byte[] sizes = {19,10,18,18,20,20,20,20,19,20};
        // Destination of each chapter's region on the map; it equals chapterFocus except that x is
        // 40 smaller for chapters 1, 7 and 8 and 30 smaller for chapter 3.
        chapterPositions = new int[][]{{173, 153}, {255, 162}, {189, 210}, {110, 166}, {0, 120}, {82, 100}, {173, 68}, {173, 0}};
        int[][] rects = {{chapterPositions[0][0], chapterPositions[0][1], 100, 38}, {chapterPositions[1][0], chapterPositions[1][1], 113, 49}, {chapterPositions[2][0], chapterPositions[2][1], 58, 72}, {chapterPositions[3][0], chapterPositions[3][1], 71, 57}, {chapterPositions[4][0], chapterPositions[4][1], 106, 110}, {chapterPositions[5][0], chapterPositions[5][1], 113, 49}, {chapterPositions[6][0], chapterPositions[6][1], 113, 49}, {chapterPositions[7][0], chapterPositions[7][1], 113, 49}};
    }

    /**
     * Loads only the HUD images; the world map images come from loadChapter.
     */
    public ChapterMenu(Config game) {
        this.game = game;
        if (!Config.lowMemory) BinaryUtil.loadImage("/effect/num_hit");

        this.mapNameImage = BinaryUtil.loadImage("/ui/mapname");
        this.menuTipImage = BinaryUtil.loadImage("/ui/menu_tip");
        this.uiImage = BinaryUtil.loadImage("/ui/ui");
        this.avatarImage = BinaryUtil.loadImage("/role/touxiang");
        this.numberImage = BinaryUtil.loadImage("/ui/wite_number");
    }

    public final void drawStatusBar() {
        // State 33 hides the HUD, as do a running countdown bar and the intro letterbox.
        if (!this.game.fileStore.active && !this.game.introPlaying && this.game.state != 33) {
            // Bar background across the bottom of the 320-pixel screen, then the 68-pixel left cap
            // of the ammo strip.
            BinaryUtil.drawAnchored(this.uiImage, 0, 18, this.uiImage.getWidth(), 32, (byte)0, 0, 320, 2);
            BinaryUtil.drawAnchored(this.uiImage, 0, 0, 68, 18, (byte)0, 43, 303, 2);
            int offset = 68;

            int i;
            // One 12-pixel extension for every two ammo above 10: with ammo 15, i takes 10, 12 and
            // 14, so three pieces are drawn and the end cap lands at 43 + 104 = 147.
            for(i = 10; i < this.game.ammo; i += 2) {
                BinaryUtil.drawAnchored(this.uiImage, 56, 0, 12, 18, (byte)0, 43 + offset, 303, 2);
                offset += 12;
            }

            BinaryUtil.drawAnchored(this.uiImage, 68, 0, 45, 18, (byte)0, 43 + offset, 303, 2);

            int x;
            // Draws bufferStart >> 1 full cells 12 pixels apart from x 65. A gaugeCellFrames entry
            // of -1 means not started, gaugeCellDone draws the finished icon, and any other value
            // is a frame of leachBloodEffect that advances once per call; when a cell reaches
            // frame 3 it starts the next cell if that one is still -1, so the fill ripples along.
            // With bufferStart 5, cells 0 and 1 are full and i ends at 2.
            for(i = 0; i < this.game.bufferStart >> 1; ++i) {
                x = 65 + i * 12;
                if (this.game.gaugeCellFrames[i] != this.game.gaugeCellDone) {
                    if (this.game.gaugeCellFrames[i] != -1) {
                        this.game.leachBloodEffect.drawFrameScaled(GameManager.graphics, x + 4, 295, 1, this.game.gaugeCellFrames[i]);
                        ++this.game.gaugeCellFrames[i];
                        if (this.game.gaugeCellFrames[i] == 3 && i + 1 != this.game.gaugeCellFrames.length && this.game.gaugeCellFrames[i + 1] == -1) {
                            this.game.gaugeCellFrames[i + 1] = 0;
                        }
                    }
                } else {
                    BinaryUtil.drawAnchored(this.uiImage, 224, 7, 9, 7, (byte)0, x, 298, 2);
                }
            }

            // An odd bufferStart adds a half cell (5-pixel source) at index i, the loop's end
            // value, one pixel further left than a full cell would sit.
            if (this.game.bufferStart % 2 == 1) {
                x = 64 + i * 12;
                if (this.game.gaugeCellFrames[i] != this.game.gaugeCellDone) {
                    if (this.game.gaugeCellFrames[i] != -1) {
                        this.game.leachBloodEffect.drawFrameScaled(GameManager.graphics, x + 4, 295, 1, this.game.gaugeCellFrames[i]);
                        ++this.game.gaugeCellFrames[i];
                        if (this.game.gaugeCellFrames[i] == 3 && i + 1 != this.game.gaugeCellFrames.length && this.game.gaugeCellFrames[i + 1] == -1) {
                            this.game.gaugeCellFrames[i + 1] = 0;
                        }
                    }
                } else {
                    BinaryUtil.drawAnchored(this.uiImage, 234, 7, 5, 7, (byte)0, x, 298, 2);
                }
            }

            // Gold bar, shown only when autoFireFlags[2] is non-zero; the first 96 gold scale to
            // 69 pixels, so gold 48 gives 48 * 69 / 96 = 34.
            if (this.game.autoFireFlags[2] != 0) {
                BinaryUtil.drawAnchored(this.uiImage, 116, 4, 88, 14, (byte)0, 46, 318, 2);
                BinaryUtil.drawAnchored(this.uiImage, 119, 0, (this.game.gold > 96 ? 96 : this.game.gold) * 69 / 96, 4, (byte)0, 50, 313, 2);
                // Gold above 96 fills a second piece at 18/4 pixels per unit: gold 100 leaves 4,
                // which gives 18 pixels; gold at or below 96 clamps to 0 width.
                int overflow = this.game.gold - 96;
                overflow = overflow < 0 ? 0 : overflow;
                BinaryUtil.drawAnchored(this.uiImage, 206, 4, overflow * 18 / 4, 14, (byte)0, 116, 318, 2);
            }

            Config.drawNumber(this.numberImage, this.game.points, 195, 305, 1, 0);
            int tipHalfWidth = this.menuTipImage.getWidth() >> 1;
            int tipHeight = this.menuTipImage.getHeight();
            // The tip image's two halves are drawn swapped: its right half at x 0 and its left
            // half at x 240 with anchor 3.
            BinaryUtil.drawAnchored(this.menuTipImage, this.menuTipImage.getWidth() >> 1, 0, tipHalfWidth, tipHeight, (byte)0, 0, 320, 2);
            BinaryUtil.drawAnchored(this.menuTipImage, 0, 0, tipHalfWidth, tipHeight, (byte)0, 240, 320, 3);
        }
    }

    public final void drawMapName() {
        // The banner is skipped in state 33, in any special scene and while there is no current
        // map name.
        if (this.game.state != 33 && Config.specialScene == 0 && WorldMap.currentMapName != null) {
            int leftWidth = this.mapNameImage.getWidth() - 20;
            // The banner is stretched to mapNameWidth: left part up to width - 20, repeated middle for the
            // rest, and a mirrored 20-pixel cap ending at mapNameWidth.
            BinaryUtil.drawAt(this.mapNameImage, 0, 0, this.mapNameWidth - 20 < leftWidth ? this.mapNameWidth - 20 : leftWidth, this.mapNameImage.getHeight(), 0, 2);
            int middleWidth;
            // A middle piece is drawn only when mapNameWidth exceeds the image width: with a
            // 60-pixel image and mapNameWidth 100, the left part is 40 pixels, the middle takes 40
            // pixels from source x 20 at x 40, and the cap ends at x 100.
            if ((middleWidth = this.mapNameWidth - 20 - (this.mapNameImage.getWidth() - 20)) > 0) {
                BinaryUtil.drawAt(this.mapNameImage, 20, 0, middleWidth, this.mapNameImage.getHeight(), this.mapNameImage.getWidth() - 20, 2);
            }

            BinaryUtil.drawAnchoredOffset(this.mapNameImage, this.mapNameImage.getWidth() - 20, 0, 20, this.mapNameImage.getHeight(), this.mapNameWidth, 2, 1);
            // Clip is reset before the text so the name, centred on mapNameWidth / 2, is not cut
            // by the last region draw.
            BinaryUtil.resetClip();
            BinaryUtil.setColor(0);
            BinaryUtil.drawString(WorldMap.currentMapName, this.mapNameWidth >> 1, 2, 5);
        }
    }

    public final void drawAvatar() {
        // Drawn at the bottom-left corner; skipped while the image is released or hideAvatar is
        // set.
        if (this.avatarImage != null && !this.game.hideAvatar) {
            BinaryUtil.drawImage(this.avatarImage, 0, 320 - this.avatarImage.getHeight());
        }
    }

    /**
     * With inWorld set, world coordinates are turned into screen coordinates. Digit 0 uses the tenth
     * cell, 1..9 the cells before it.
     */
    public final void drawNumber(int x, int y, int digit, boolean inWorld, int row) {
        if (inWorld) {
            x -= WorldMap.cameraX;
            y -= WorldMap.cameraY;
        }

        int prev;
        // Example: digit 3 gives cell 2, read from source x 38; digit 0 gives cell 9 at x 171.
        int cell = (prev = digit - 1) < 0 ? 9 : prev;
        // Loaded lazily, because reloadImages(false) does not restore this image.
        if (this.enemyNumberImage == null) {
            this.enemyNumberImage = BinaryUtil.loadImage("/enemy/number");
        }

        // Cells sit 19 pixels apart and 18 pixels are drawn; row picks a 19-pixel-high strip.
        BinaryUtil.drawRegionAt(this.enemyNumberImage, cell * 19, 19 * row, 18, 18, (byte)0, x, y);
    }

    /**
     * With release true, five image references are dropped while menuTipImage is kept; with false,
     * four are loaded again and enemyNumberImage waits for drawNumber to load it.
     */
    public final void reloadImages(boolean release) {
        if (release) {
            this.uiImage = null;
            this.avatarImage = null;
            this.numberImage = null;
            this.mapNameImage = null;
            this.enemyNumberImage = null;
        } else {
            this.uiImage = BinaryUtil.loadImage("/ui/ui");
            if (!Config.lowMemory) BinaryUtil.loadImage("/effect/num_hit");
            this.avatarImage = BinaryUtil.loadImage("/role/touxiang");
            this.numberImage = BinaryUtil.loadImage("/ui/wite_number");

            this.mapNameImage = BinaryUtil.loadImage("/ui/mapname");
        }
    }

    public final void loadChapter() {
        this.worldImage1 = BinaryUtil.loadImage("/ui/bigworld_1");
        // The white and grey copies are derived from worldImage1, so it has to be loaded first.
        this.worldImageWhite = DrawUtil.recolorImage(this.worldImage1, 16777215);
        this.worldImageGray = DrawUtil.toGrayscale(this.worldImage1);
        this.worldImage3 = BinaryUtil.loadImage("/ui/bigworld_3");
        this.worldImage2 = BinaryUtil.loadImage("/ui/bigworld_2");
        // The second character of the map file name is the chapter digit: "030101.orz", the form
        // handleInput builds, gives 3.
        selectedChapter = (byte) (this.game.mapFileName.charAt(1) - 48);
        this.titleWidth = PointMenuScreen.font.stringWidth(chapterTitles[selectedChapter - 1]);
        this.setSelectionFromChapter();
        // View is copied from the clamped camera so the map opens still, with no glide.
        setCamera(chapterFocus[selectedChapter - 1][0],  chapterFocus[selectedChapter - 1][1]);
        this.hintScroll = 0;
        this.viewX = cameraX;
        this.viewY = cameraY;
        // The move tip is loaded only when unlockedChapter is non-zero, which draw needs to be at
        // least 2.
        if (this.unlockedChapter != 0) {
            this.game.moveTipSprite = DrawUtil.loadAnimation("/enemy/movetip");
            this.game.moveTipSprite.setSequence(10, (byte)0);
        }
    }

    /**
     * Centres a 240x320 view on (x, y) inside the 368x320 map: x is kept in 0..128, and y is 0
     * whenever x - 160 is not positive or the view would pass 320. Example: focus (255, 162) gives
     * x 135, which ends past 368, so 128; y 2 gives 0.
     */
    private static void setCamera(int x, int y) {
        cameraX = x - 120;
        cameraY = y - 160;
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraX = cameraX + 240 > 368 ? 128 : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY;
        cameraY = cameraY + 320 > 320 ? 0 : cameraY;
    }

    public final void handleInput() {
        if (cameraMoving) {
            moveCamera();
            return;
        }

        byte next;
        if (Config.hasFlag(KeyState.KEY_NUM4)) {
            // Moving a column searches the target column by rows from the current row; the row it
            // returns becomes the selection, and -1 (a locked chapter in the way) leaves
            // everything unchanged.
            if (this.selectedCol != 0 && (next = this.findNextChapter(true, this.selectedRow, this.selectedCol - 1, 1)) != -1) {
                this.selectedRow = next;
                --this.selectedCol;
                selectedChapter = this.chapterAt(this.selectedRow, this.selectedCol);
                this.titleWidth = PointMenuScreen.font.stringWidth(chapterTitles[selectedChapter - 1]);
                cameraMoving = true;
            }
        } else if (Config.hasFlag(KeyState.KEY_NUM6)) {
            if (this.selectedCol != 3 && (next = this.findNextChapter(true, this.selectedRow, this.selectedCol + 1, 1)) != -1) {
                this.selectedRow = next;
                ++this.selectedCol;
                selectedChapter = this.chapterAt(this.selectedRow, this.selectedCol);
                this.titleWidth = PointMenuScreen.font.stringWidth(chapterTitles[selectedChapter - 1]);
                cameraMoving = true;
            }
        } else if (Config.hasFlag(KeyState.KEY_NUM2)) {
            // Moving a row searches the target row by columns from the current column; the column
            // it returns becomes the selection.
            if (this.selectedRow != 0 && (next = this.findNextChapter(false, this.selectedRow - 1, this.selectedCol, 1)) != -1) {
                this.selectedCol = next;
                --this.selectedRow;
                selectedChapter = this.chapterAt(this.selectedRow, this.selectedCol);
                this.titleWidth = PointMenuScreen.font.stringWidth(chapterTitles[selectedChapter - 1]);
                cameraMoving = true;
            }
        } else if (Config.hasFlag(KeyState.KEY_NUM8)) {
            if (this.selectedRow != 3 && (next = this.findNextChapter(false, this.selectedRow + 1, this.selectedCol, 1)) != -1) {
                this.selectedCol = next;
                ++this.selectedRow;
                selectedChapter = this.chapterAt(this.selectedRow, this.selectedCol);
                this.titleWidth = PointMenuScreen.font.stringWidth(chapterTitles[selectedChapter - 1]);
                cameraMoving = true;
            }
        } else if (Config.isLeftPressed()) {
            // World images are freed and unlockedChapter cleared before the map change; chapter 3
            // builds "030101.orz".
            this.releaseChapterImages();
            String fileName = (new StringBuffer()).append("0").append(String.valueOf(selectedChapter)).append("0101").append(".orz").toString();
            this.game.fileStore.changeMap(fileName);
        }
    }

    private void releaseChapterImages() {
        this.worldImage1 = null;
        this.worldImageWhite = null;
        this.worldImageGray = null;
        this.worldImage3 = null;
        this.worldImage2 = null;
        this.unlockedChapter = 0;
    }

    /**
     * Steps each axis toward the clamped focus by moveSpeed and snaps to it instead of
     * overshooting. Example: from viewX 0 to 93, steps of 1, 2, 3 and so on reach 91 after 13
     * calls, and the 14th would give 105, so it is set to 93.
     */
    private void moveCamera() {
        if (this.viewX < clampX(chapterFocus[selectedChapter - 1][0])) {
            this.viewX += this.moveSpeed;
            this.viewX = this.viewX > clampX(chapterFocus[selectedChapter - 1][0]) ? clampX(chapterFocus[selectedChapter - 1][0]) : this.viewX;
        } else if (this.viewX > clampX(chapterFocus[selectedChapter - 1][0])) {
            this.viewX -= this.moveSpeed;
            this.viewX = this.viewX < clampX(chapterFocus[selectedChapter - 1][0]) ? clampX(chapterFocus[selectedChapter - 1][0]) : this.viewX;
        }

        if (this.viewY < clampY(chapterFocus[selectedChapter - 1][1])) {
            this.viewY += this.moveSpeed;
            this.viewY = this.viewY > clampY(chapterFocus[selectedChapter - 1][1]) ? clampY(chapterFocus[selectedChapter - 1][1]) : this.viewY;
        } else if (this.viewY > clampY(chapterFocus[selectedChapter - 1][1])) {
            this.viewY -= this.moveSpeed;
            this.viewY = this.viewY < clampY(chapterFocus[selectedChapter - 1][1]) ? clampY(chapterFocus[selectedChapter - 1][1]) : this.viewY;
        }

        ++this.moveSpeed;
        // The glide ends only when both axes have reached their target.
        if (this.viewX == clampX(chapterFocus[selectedChapter - 1][0]) && this.viewY == clampY(chapterFocus[selectedChapter - 1][1])) {
            cameraMoving = false;
            this.moveSpeed = 1;
        }

        // Adding back 120 and 160 lets setCamera re-apply its clamps, including the right edge
        // that clampX does not check.
        setCamera(this.viewX + 120, this.viewY + 160);
    }

    /**
     * Clamps only the lower bound; the upper bound is applied in setCamera.
     */
    private static int clampX(int x) {
        return x - 120 < 0 ? 0 : x - 120;
    }

    private static int clampY(int y) {
        return y - 160 < 0 ? 0 : y - 160;
    }

    /**
     * Walks chapterGrid from (row, col) along a column (scanRows) or a row, returning the first
     * filled cell's row or column. A filled cell holding a locked chapter returns -1. Reaching
     * index 3 with step 1 turns the walk back with step -1. Example from chapter 2 at (2, 3)
     * moving up: (1, 3) is empty, col is 3 so the walk reverses, and (1, 2) returns 2 if chapter 7
     * is unlocked.
     */
    private byte findNextChapter(boolean scanRows, int row, int col, int step) {
        if (this.chapterGrid[row][col] == 0 || this.isChapterUnlocked(chapterAt(row, col))) {
        if (scanRows) {
            if (row == 3 && step == 1) {
                return this.findNextChapter(scanRows, row, col, -1);
            }
            return this.chapterGrid[row][col] != 0 ? (byte)row : this.findNextChapter(scanRows, row + step, col, step);
        }

        if (col == 3 && step == 1) {
            return this.findNextChapter(scanRows, row, col, -1);
        }
        return this.chapterGrid[row][col] != 0 ? (byte)col : this.findNextChapter(scanRows, row, col + step, step);
        }
        return -1;
    }

    /**
     * Gives -1 for a row outside 0..3 or a row-2 column outside 0..3.
     */
    private static byte chapterAt(int row, int col) {
        byte chapter = -1;
        switch(row) {
        case 0:
            chapter = 8;
            break;
        case 1:
            if (col == 1) {
                chapter = 6;
            } else {
                chapter = 7;
            }
            break;
        case 2:
            switch(col) {
            case 0:
                chapter = 5;
                break;
            case 1:
                chapter = 4;
                break;
            case 2:
                chapter = 1;
                break;
            case 3:
                chapter = 2;
                break;
            default:
            }
            break;
        case 3:
            chapter = 3;
            break;
        default:
        }
        return chapter;
    }

    /**
     * Inverse of chapterAt; a value outside 1..8 leaves the selection unchanged.
     */
    private void setSelectionFromChapter() {
        switch(selectedChapter) {
        case 1:
            this.selectedRow = 2;
            this.selectedCol = 2;
            return;
        case 2:
            this.selectedRow = 2;
            this.selectedCol = 3;
            return;
        case 3:
            this.selectedRow = 3;
            this.selectedCol = 2;
            return;
        case 4:
            this.selectedRow = 2;
            this.selectedCol = 1;
            return;
        case 5:
            this.selectedRow = 2;
            this.selectedCol = 0;
            return;
        case 6:
            this.selectedRow = 1;
            this.selectedCol = 1;
            return;
        case 7:
            this.selectedRow = 1;
            this.selectedCol = 2;
            return;
        case 8:
            this.selectedRow = 0;
            this.selectedCol = 2;
        default:
        }
    }

    public final void draw() {
        // World drawing is shifted by the camera so chapter positions are in map coordinates until
        // the matching translate further down.
        BinaryUtil.translate(-cameraX, -cameraY);
        int mapHeight = this.worldImage3.getHeight();
        BinaryUtil.drawImage(this.worldImage3, 0, 0);
        BinaryUtil.drawImage(this.worldImage2, 0, 178);
        // Fills the rest of the 320-pixel map height below worldImage3 across the full 368-pixel
        // width.
        DrawUtil.drawFramedRect(0, mapHeight, 368, 320 - mapHeight, 1052688);
        // Each unselected chapter is drawn in colour when unlocked and in grey when locked;
        // chapter 2 is made of three pieces, two of them drawn with drawAnchoredOffset.
        if (selectedChapter != 2) {
            BinaryUtil.drawAnchoredOffset(getChapterImage(2), 89, 114, 18, 13, 360, 182, 1);
            BinaryUtil.drawAt(getChapterImage(2), 89, 90, 51, 24, chapterPositions[1][0], chapterPositions[1][1]);
            BinaryUtil.drawAnchoredOffset(getChapterImage(2), 90, 127, 42, 21, 346, 172, 1);
        }

        if (selectedChapter != 4) {
            BinaryUtil.drawAt(getChapterImage(4), 89, 76, 65, 14, chapterPositions[3][0], chapterPositions[3][1]);
        }

        if (selectedChapter != 1) {
            BinaryUtil.drawAt(getChapterImage(1), 0, this.worldImage1.getHeight() - 29, 89, 29, chapterPositions[0][0], chapterPositions[0][1]);
        }

        if (selectedChapter != 7) {
            BinaryUtil.drawAt(getChapterImage(7), 0, this.worldImage1.getHeight() - 29 - 85, 89, 85, chapterPositions[6][0], chapterPositions[6][1]);
        }

        if (selectedChapter != 8) {
            BinaryUtil.drawAt(getChapterImage(8), 0, 0, 89, this.worldImage1.getHeight() - 29 - 85, chapterPositions[7][0], chapterPositions[7][1]);
        }

        if (selectedChapter != 3) {
            BinaryUtil.drawAt(getChapterImage(3), 141, 109, 43, 45, chapterPositions[2][0], chapterPositions[2][1]);
        }

        if (selectedChapter != 5) {
            BinaryUtil.drawAt(getChapterImage(5), 89, 0, 110, 76, chapterPositions[4][0], chapterPositions[4][1]);
        }

        if (selectedChapter != 6) {
            BinaryUtil.drawAt(getChapterImage(6), 89, 153, 90, 29, chapterPositions[5][0], chapterPositions[5][1]);
        }

        // On 7 of every 8 frames, 6 x 5 offsets minus the centre give 29 white copies of the
        // selected region around its position, forming an outline that blinks.
        if (GameManager.frameCount % 8L < 7L) {
            for(int dx = -2; dx <= 3; ++dx) {
                for(int dy = -2; dy <= 2; ++dy) {
                    if (dx != 0 || dy != 0) {
                        if (selectedChapter == 2) {
                            BinaryUtil.drawAnchoredOffset(getChapterImage(-selectedChapter), 89, 114, 18, 13, 360 + dx, 182 + dy, 1);
                        }

                        BinaryUtil.drawAt(getChapterImage(-selectedChapter), chapterRects[selectedChapter - 1][0], chapterRects[selectedChapter - 1][1], chapterRects[selectedChapter - 1][2], chapterRects[selectedChapter - 1][3], chapterPositions[selectedChapter - 1][0] + dx, chapterPositions[selectedChapter - 1][1] + dy);
                        if (selectedChapter == 2) {
                            BinaryUtil.drawAnchoredOffset(getChapterImage(-selectedChapter), 90, 127, 42, 21, 346 + dx, 172 + dy, 1);
                        }
                    }
                }
            }
        }

        if (selectedChapter == 2) {
            BinaryUtil.drawAnchoredOffset(getChapterImage(2), 89, 114, 18, 13, 360, 182, 1);
        }

        // The selected chapter is drawn on top of its outline at its real position.
        BinaryUtil.drawAt(getChapterImage(1), chapterRects[selectedChapter - 1][0], chapterRects[selectedChapter - 1][1], chapterRects[selectedChapter - 1][2], chapterRects[selectedChapter - 1][3], chapterPositions[selectedChapter - 1][0], chapterPositions[selectedChapter - 1][1]);
        if (selectedChapter == 2) {
            BinaryUtil.drawAnchoredOffset(getChapterImage(2), 90, 127, 42, 21, 346, 172, 1);
        }

        // The tip sprite is drawn then advanced by one step each call.
        if (this.game.moveTipSprite != null) {
            // moveTipSprite holds the move tip here. It reads tipPositions at unlockedChapter - 2, so a
            // non-null tip expects unlockedChapter to be at least 2.
            this.game.moveTipSprite.drawFrame(GameManager.graphics, tipPositions[this.unlockedChapter - 2][0], tipPositions[this.unlockedChapter - 2][1]);
            this.game.moveTipSprite.update();
        }

        // Undoing the camera shift puts the title box and hint line in screen coordinates.
        BinaryUtil.translate(cameraX, cameraY);
        DrawUtil.clipToScreen();
        // Subtraction binds before the shift, so this is (240 - titleWidth) / 2: a 100-pixel title
        // gives 70.
        int titleX = 240 - this.titleWidth >> 1;
        int titleY = 320 - (PointMenuScreen.rowHeight << 1);
        // Two text rows tall, across the bottom of the screen.
        DrawUtil.drawFramedRect(0, 320 - (PointMenuScreen.rowHeight << 1), 240, PointMenuScreen.rowHeight << 1, 10187850);
        BinaryUtil.translate(titleX, titleY);
        DrawUtil.clipToScreen();
        DrawUtil.drawOutlinedText(this.chapterNames[selectedChapter - 1], 8 + (this.titleWidth >> 1), 4, false, 16618855, 0, 5);
        DrawUtil.drawOutlinedText(this.chapterTitles[selectedChapter - 1], 8 + (this.titleWidth >> 1), 4 + PointMenuScreen.rowHeight, false, 16618855, 0, 5);
        BinaryUtil.translate(-titleX, -titleY);
        // Translucent strip for the hint, which scrolls left 2 pixels per frame and restarts at 0
        // once hintScroll passes the text width.
        DrawUtil.fillTranslucentRect(0, 0, 240, PointMenuScreen.lineHeight + 5, 16777215, 150);
        DrawUtil.clipToScreen();
        BinaryUtil.setColor(0);
        BinaryUtil.drawString(this.hintText, 30 - this.hintScroll, 2, 0);
        if (this.hintScroll > PointMenuScreen.font.stringWidth(this.hintText)) {
            this.hintScroll = 0;
        } else {
            this.hintScroll += 2;
        }
    }

    // A negative chapter selects the highlight image.
    private Image getChapterImage(int chapter) {
        // An unselected chapter is grey when locked; the selected chapter always uses the colour
        // image.
        if (chapter < 0) {
            return this.worldImageWhite;
        } else if (selectedChapter != chapter) {
            return this.isChapterUnlocked(chapter) ? this.worldImage1 : this.worldImageGray;
        } else {
            return this.worldImage1;
        }
    }

    private boolean isChapterUnlocked(int chapter) {
        // Chapter n is bit n - 1 of unlockMask: chapter 3 tests the value 4.
        return (this.game.unlockMask & 1 << chapter - 1) != 0;
    }

}
