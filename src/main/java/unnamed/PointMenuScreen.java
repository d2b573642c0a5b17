/*
 * Runs an in-game menu of tabbed pages one frame at a time: update() handles input and render()
 * draws, and the byte field state picks the page both of them serve. A tab list opens after a
 * short animation. From it the player reaches a role grid, an item list, achievements, a skill
 * grid, a system menu and an upgrade list. Each of those pages first lets its background slide in
 * through isSlideDone(). The pages share cursor, subCursor, page and inSubSelect, which are reset
 * whenever a page is entered, and one text box that loadDescription or loadHelpText refills when
 * the selection changes. Purchases go through tryUseCost(), which checks order rules and deducts
 * points or bonus from the shared Config before the caller marks the cell bought. loadImages()
 * must run before render() and the pages, because sliding and drawing read the images it loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Built with the game's Config, which it reads and changes for points, purchases, unlocks and
 * popups. The static fields are shared by every instance.
 */
public final class PointMenuScreen {
    private Config config;
    /**
     * Page selector read by update() and render(): 0 opening animation, 1 tab list, 2 role grid, 3
     * item list, 4 achievements, 5 skill grid, 6 system menu, 7 upgrade list.
     */
    private byte state;
    /**
     * Sub-view of the system page (state 6): 0 is the option list, 1 the controls screen and 2 the
     * paged help text.
     */
    private byte systemView;
    /**
     * Top of the tab column. It starts at 0 and grows only through render() in state 0, so state 1
     * draws at the value reached when the animation ended.
     */
    private int tabsY;
    /**
     * Animation frame of state 0, counted by update() from 0 to 7. drawTabs turns it into the
     * spacing between tabs.
     */
    private int openStep;
    /**
     * Height in pixels of the background that has slid in so far. It is reset to 0 on every page
     * change, so isSlideDone() replays the slide each time a page opens.
     */
    private int slideOffset;
    /**
     * Static, so the highlighted tab survives when a new screen object is built. Tab 0 opens state
     * 2, tab 1 opens state 3, and so on up to tab 5, which opens state 7.
     */
    public static byte selectedTab;
    /**
     * Row under the selection on the current page. On paged lists it is relative to the page, so
     * the absolute entry is page * perPage + cursor.
     */
    private int cursor;
    /**
     * Column inside the role or skill grid while inSubSelect is set; it is put back to 0 whenever
     * the grid is entered or left.
     */
    private int subCursor;
    /**
     * Both counts are the number of entries divided by entries per page, rounded up, and are
     * computed in the constructor.
     */
    private int itemPageCount;
    private int achievementPageCount;
    /**
     * Current page of the item, achievement or skill list. In the help view it is 1-based and runs
     * from 1 to textBox.lineCount.
     */
    private int page;
    private int skillPageCount;
    private int itemsPerPage;
    private int achievementsPerPage;
    /**
     * Horizontal pixel offset of the selected achievement text when it is too wide for its box.
     * textPause counts frames down before the text starts moving.
     */
    private int textScroll;
    private int textPause;
    /**
     * Public title of the chosen achievement, set right before popup 4 with message 5 is
     * requested.
     */
    public String pendingTitle;
    /**
     * Parsed once, on first entry to the achievement page. Column 0 is the title that is drawn and
     * copied to pendingTitle; column 1 is the description passed to drawClippedText.
     */
    private String[][] achievementTable;
    /**
     * Popup texts chosen by index. 0 and 1 appear when points or bonus fall short. 2 appears when
     * an earlier cell of the row or skill is unbought. 3 appears when the paired even skill lacks
     * its first upgrade. 4 is used by the last system row, and 5 when an unlocked achievement is
     * picked.
     */
    public String[] messages = {"\u9ed1\u8272\u78b3\u4e0d\u8db3", "\u84dd\u8272\u78b3\u4e0d\u8db3",
            "\u4e0a\u4e00\u7ea7\u8fd8\u6ca1\u52a0\u70b9", "\u8fd8\u672a\u5b66\u4e60\u8be5\u6280\u80fd",
            "\u662f\u5426\u9000\u51fa\u6e38\u620f?", "\u662f\u5426\u66f4\u6539\u79f0\u53f7?",
            "\u8bbe\u7f6e\u6210\u529f\uff01", "\u7279\u5b9a\u5267\u60c5\u624d\u80fd\u5b66\u4f1a"};
    /**
     * Static. Entry 0 is overwritten with one of two labels each time the system page opens,
     * depending on Config.soundOn. The width of entry 1 sets the box width of both the system list
     * and the upgrade list.
     */
    public static String[] systemMenuItems = {"\u58f0\u97f3", "\u8bfb\u53d6\u6e38\u620f", "\u64cd\u4f5c\u8bf4\u660e",
            "\u5e2e\u52a9\u8bf4\u660e", "\u9000\u51fa"};
    private boolean inSubSelect;
    private Image bgImage;
    private Image typeIcons;
    private Image menuImage;
    private Image numberImage;
    private Image uiImage;
    private Image wordImage;
    private Image itemImage;
    private Image bloodlineImage;
    private Image enemyIcon;
    private Image grayEnemyIcon;
    public Image backImage;
    /**
     * Shared scratch buffer that drawClippedText clears and refills for each truncated row.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    private Animation portrait;
    private static String titleLabel = "\u79f0\u53f7\uff1a";
    private static String ellipsis = "...";
    /**
     * Item names, parsed once from a CSV resource on first entry to the item page. Column 0 is
     * drawn as the row label.
     */
    private String[][] nameTable;
    public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The line height and the two text widths below are fixed once from the small monospace font,
     * so rowHeight, achievementHeight and the layouts built from them follow the device font.
     */
    public static final int lineHeight = font.getHeight();
    private static final int titleWidth = font.stringWidth(titleLabel);
    private static final int ellipsisWidth = font.stringWidth(ellipsis);
    /**
     * One shared text box serves the description of every page. Each loadDescription or loadHelpText
     * call replaces its content.
     */
    private TextRenderer textBox = new TextRenderer(lineHeight, 0, 1);
    public static int reopenDelay;
    /**
     * Public switch that must be set, together with one of the extra input hooks, before a hook
     * can buy or trigger anything.
     */
    public boolean confirmEnabled;
    /**
     * Labels of the upgrade list. Its length sets both the row count and the cursor range of state
     * 7.
     */
    public String[] upgradeNames = {"\u6b63\u7248\u6fc0\u6d3b", "\u81ea\u7136\u4e4b\u529b", "\u5929\u8d50\u795e\u78b3",
            "\u78b3\u4e4b\u7ed3\u6676", "\u5a01\u529b\u589e\u5e45"};
    /**
     * Row lookup for the skill word image, indexed by the adjusted skill number in drawSkillMenu.
     */
    private byte[] wordRows = {0, 4, 1, 4, 2, 4, 3, 4};
    /**
     * Height of one framed menu row: one text line plus 8 px of padding.
     */
    public static final int rowHeight = lineHeight + 8;
    /**
     * Equals the vertical advance of one achievement row in drawAchievementMenu: lineHeight + 2
     * for the title, 8 for the divider, then rowHeight + 4 for the text box. With a 16 px font
     * that is 16 + 2 + 8 + 24 + 4 = 54.
     */
    private static final int achievementHeight = rowHeight + 4 + lineHeight + 2 + 8;

    /**
     * With showHint set the menu opens straight onto the upgrade list (state 7). Otherwise it starts
     * the tab opening animation at openStep 0.
     */
    public PointMenuScreen(Config config) {
        this.config = config;
        if (this.config.showHint) {
            this.cursor = 0;
            this.state = 7;
        } else {
            this.state = 0;
            this.openStep = 0;
        }
        this.inSubSelect = false;
        // Item rows that fit in 200 px, each taking rowHeight plus 20 px. With rowHeight 24 this
        // is 200 / 44 = 4.
        this.itemsPerPage = 200 / (rowHeight + 20);
        // Achievement entries that fit in 260 px. With achievementHeight 54 this is 260 / 54 = 4.
        this.achievementsPerPage = 260 / achievementHeight;
        this.config.cameraShake.reset(70, 165, 16711680);
        // Rounds up. With 10 armor entries and 4 per page, 10 / 4 = 2 and 2 * 4 = 8 < 10, so the
        // count becomes 3. An exact multiple, such as 8 entries, keeps 2.
        this.itemPageCount = this.config.armorValues.length / this.itemsPerPage;
        this.itemPageCount = this.itemPageCount * this.itemsPerPage < this.config.armorValues.length ? this.itemPageCount + 1 : this.itemPageCount;
        this.achievementPageCount = this.config.unlockFlags.length / this.achievementsPerPage;
        this.achievementPageCount = this.achievementPageCount * this.achievementsPerPage < this.config.unlockFlags.length ? this.achievementPageCount + 1 : this.achievementPageCount;
        // Ten skills are shown four per page. Since 2 * 4 = 8 < 10 there are three pages, and the
        // last holds skills 8 and 9.
        this.skillPageCount = 2;
        this.skillPageCount = 4 * this.skillPageCount < 10 ? this.skillPageCount + 1 : this.skillPageCount;
    }

    /**
     * portrait is null until loadImages() has run, so sequence changes before that are skipped.
     */
    private void setPortraitSequence(int sequence) {
        if (portrait != null) {
            portrait.setSequence(sequence, (byte) 0);
        }
    }

    /**
     * Loads the images shared by the pages. wordImage is not loaded here but per page, when the
     * role or skill tab opens. The gray enemy strip is made from enemyIcon, so enemyIcon has to be
     * loaded first.
     */
    public final void loadImages() {
        bgImage = BinaryUtil.loadImage("/ui/ui_bg");
        typeIcons = BinaryUtil.loadImage("/ui/type_icon");
        menuImage = BinaryUtil.loadImage("/ui/menu");
        numberImage = BinaryUtil.loadImage("/ui/type_number");
        uiImage = BinaryUtil.loadImage("/enemy/ui5");
        this.itemImage = BinaryUtil.loadImage("/role/item");
        this.bloodlineImage = BinaryUtil.loadImage("/ui/bloodline");
        this.enemyIcon = BinaryUtil.loadImage("/ui/enemyicon");
        this.grayEnemyIcon = DrawUtil.tintImage(this.enemyIcon, 0);
        this.portrait = DrawUtil.loadAnimation("/role/ui_char");
    }

    /**
     * Handles one frame of input for the current state. The paged screens return until their
     * background slide is complete. They then compare their selection before and after input, and
     * reload the description only when it moved.
     */
    public final void update() {
        outer:
        switch (this.state) {
            case 0: {
                // Runs for eight frames (openStep 0 to 7) before the tab menu accepts input.
                // drawTabs scales this step to the tab spacing.
                if (this.openStep < 7) {
                    ++this.openStep;
                    return;
                }
                this.state = 1;
                return;
            }

            case 1: {
                // Tab taps are handled first. A tap on the tab that is already selected opens it,
                // just like the select key.
                boolean menuChosen = this.handleTabChoice();
                int pressed = 0;
                // A confirm tap that did not open a tab counts as leaving the menu, the same as
                // the right soft key.
                if (!menuChosen && GameManager.isConfirmTapped()) {
                    pressed = 1;
                }
                if (!Config.hasFlag(KeyState.KEY_SOFT2) && pressed == 0) {
                    if (Config.hasFlag(KeyState.KEY_NUM2)) {
                        // Up wraps from the first tab to tab 5. Down, two lines below, wraps from
                        // tab 5 back to 0 through the modulo.
                        selectedTab = selectedTab == 0 ? (byte) 5 : (byte) (selectedTab - 1);
                        return;
                    }
                    if (Config.hasFlag(KeyState.KEY_NUM8)) {
                        selectedTab = (byte) (++selectedTab % 6);
                        return;
                    }
                    // Nothing happens this frame unless the select key was pressed or a tab was
                    // opened by a tap.
                    if (!Config.hasFlag(KeyState.KEY_NUM5) && !menuChosen) break;
                    // Resetting slideOffset makes the new page's background slide in again.
                    // Clearing both cursors starts every page on its first entry.
                    this.slideOffset = 0;
                    this.cursor = 0;
                    this.subCursor = 0;
                    switch (selectedTab) {
                        case 0: {
                            this.state = 2;
                            // The role and skill pages each load their own word image, and drop it
                            // again when the page is left with back.
                            this.wordImage = BinaryUtil.loadImage("/ui/type_word");
                            this.setPortraitSequence(0);
                            this.loadDescription("/data/point/miao_shu_role.txt", 175, 50, 1);
                            break outer;
                        }

                        case 1: {
                            this.page = 0;
                            this.state = 3;
                            this.loadDescription("/data/point/miao_zhong_zu.txt", 175, 50, 1);
                            // Once parsed, the name table is kept, so entering the page again
                            // skips the CSV read.
                            if (this.nameTable != null) break outer;
                            this.nameTable = BinaryUtil.parseCsv("/data/point/name_zu.txt");
                            break outer;
                        }

                        case 2: {
                            this.page = 0;
                            this.resetScroll();
                            this.state = 4;
                            if (this.achievementTable == null) {
                                this.achievementTable = BinaryUtil.parseCsv("/data/point/chengjiu.txt");
                            }
                            // Achievement conditions are checked again each time the page opens,
                            // so progress made since the last visit is unlocked before drawing.
                            this.unlockAchievements();
                            break outer;
                        }

                        case 3: {
                            this.page = 0;
                            this.state = 5;
                            this.wordImage = BinaryUtil.loadImage("/ui/skill_word");
                            this.setPortraitSequence(1);
                            this.loadDescription("/data/point/miao_shu_skill.txt", 175, 50, 1);
                            break outer;
                        }

                        case 4: {
                            this.cursor = 0;
                            this.state = 6;
                            if (Config.soundOn) {
                                systemMenuItems[0] = "\u58f0\u97f3 \u5f00";
                                break outer;
                            }
                            systemMenuItems[0] = "\u58f0\u97f3 \u5173";
                            break outer;
                        }

                        case 5: {
                            this.cursor = 0;
                            this.state = 7;
                            return;
                        }
                    }
                    return;
                }
                // Leaving the menu releases the shared images, re-enters the stage and flushes the
                // screen. loadImages() is needed again before this screen draws.
                this.releaseImages();
                this.config.enterStage(false);
                Config.flushScreen();
                return;
            }

            case 2: {
                // Input is ignored while the background is still sliding in. isSlideDone() itself
                // advances the slide.
                if (!this.isSlideDone()) break;
                // The previous selection is saved so that the description is reloaded only when
                // something moved.
                int prevCol = this.cursor;
                int prevRow = this.subCursor;
                boolean prevInSub = this.inSubSelect;
                if (this.inSubSelect) {
                    if (!(Config.hasFlag(KeyState.KEY_SOFT2) || GameManager.isCancelHeld())) {
                        // In the grid, up and down move between the five rows and left and right
                        // between the five cells, both wrapping. A handled move ends input for the
                        // frame.
                        if (!this.moveCursor(true, 5) && !this.moveCursor(false, 5) && !PointMenuScreen.isHitKey()) {
                            if (!Config.isRightPressed() && !GameManager.isUpHeld()) {
                                // A hook-driven purchase needs confirmEnabled, an unbought cell
                                // and a passing tryUseCost, in that order, so a cost is only
                                // deducted for a cell that is still 0.
                                if (PointMenuScreen.isBlockKey() && this.confirmEnabled && this.config.roleGrid[this.cursor][this.subCursor] == 0 && this.tryUseCost()) {
                                    this.config.roleGrid[this.cursor][this.subCursor] = 1;
                                    if (this.cursor == 0) {
                                        // Cells in row 0 raise max HP. ammo is 10 + 2 *
                                        // getRoleValue(0); with a stat of 3 it is 16. Current HP gains
                                        // 2 and is then clamped to the new maximum.
                                        this.config.bufferStart += 2;
                                        this.config.ammo = (byte)(10 + (this.config.getRoleValue(0) << 1));
                                        this.config.bufferStart = this.config.bufferStart > this.config.ammo ? this.config.ammo : this.config.bufferStart;
                                    }
                                }
                            } else if (this.config.roleGrid[this.cursor][this.subCursor] == 0 && this.tryUseCost()) {
                                // Right or a held up buys the cell under the cursor, with the same
                                // checks and the same row-0 effect as the hook path.
                                this.config.roleGrid[this.cursor][this.subCursor] = 1;
                                if (this.cursor == 0) {
                                    this.config.bufferStart += 2;
                                    this.config.ammo = (byte)(10 + (this.config.getRoleValue(0) << 1));
                                    this.config.bufferStart = this.config.bufferStart > this.config.ammo ? this.config.ammo : this.config.bufferStart;
                                }
                            }
                        }
                    } else {
                        // Back leaves the grid and returns to row selection, with the cell reset
                        // to 0.
                        this.inSubSelect = false;
                        this.subCursor = 0;
                    }
                } else if (!(Config.hasFlag(KeyState.KEY_SOFT2) || GameManager.isCancelHeld())) {
                    // Outside the grid, up and down pick a row, and right or a held up enters that
                    // row's cells at cell 0.
                    if (!this.moveCursor(true, 5) && !PointMenuScreen.isHitKey() && (Config.isRightPressed() || GameManager.isUpHeld())) {
                        this.inSubSelect = true;
                        this.subCursor = 0;
                    }
                } else {
                    // Back returns to the tab list and drops the page's word image.
                    this.state = 1;
                    this.wordImage = null;
                }
                if (prevInSub != this.inSubSelect || prevCol != this.cursor || prevRow != this.subCursor) {
                    // Description entries come in blocks of six per row: one for the row itself
                    // and five for its cells. Row 2 maps to entry 2 + 1 + 10 = 13, and cell 3 of
                    // that row to 13 + 4 = 17.
                    int cursorIndex = this.cursor + 1 + this.cursor * 5;
                    if (this.inSubSelect) {
                        cursorIndex += 1 + this.subCursor;
                    }
                    this.loadDescription("/data/point/miao_shu_role.txt", 175, 50, cursorIndex);
                }
                return;
            }

            case 3: {
                if (!this.isSlideDone()) break;
                int prevCursor = this.cursor;
                int prevSub = this.subCursor;
                int prevPage = this.page;
                // Absolute item index, used to find the last item when wrapping.
                int index = this.page * this.itemsPerPage + this.cursor;
                if (!(Config.hasFlag(KeyState.KEY_SOFT2) || GameManager.isCancelHeld())) {
                    if (Config.hasFlag(KeyState.KEY_NUM2)) {
                        // Up from the top row jumps to the last row that holds an item on this
                        // page. With 10 items and 4 per page, page 2 starts at index 8, so last =
                        // 10 - 1 - 8 = 1 and the cursor lands on item 9. On page 0, last is 9,
                        // which is capped to row 3.
                        if (this.cursor == 0) {
                            int last = this.config.armorValues.length - 1 - index;
                            this.cursor = last < this.itemsPerPage ? last : this.itemsPerPage - 1;
                        } else {
                            --this.cursor;
                        }
                    } else if (Config.hasFlag(KeyState.KEY_NUM8)) {
                        // Down goes to row 0 after the last row of a page, and also after the last
                        // item overall.
                        if (index != this.config.armorValues.length - 1) {
                            ++this.cursor;
                            if (this.cursor == this.itemsPerPage) {
                                this.cursor = 0;
                            }
                        } else {
                            this.cursor = 0;
                        }
                    } else if (this.moveRowCursor(this.itemPageCount) || PointMenuScreen.isGuardKey()) {
                        this.cursor = 0;
                    }
                } else {
                    this.state = 1;
                }
                if (prevPage != this.page || prevCursor != this.cursor || prevSub != this.subCursor) {
                    // The description entry is the absolute item index plus one, which matches the
                    // 1-based numbering used by loadDescription.
                    loadDescription("/data/point/miao_zhong_zu.txt", 175, 50, this.page * this.itemsPerPage + this.cursor + 1);
                }
                return;
            }

            case 4: {
                if (!this.isSlideDone()) break;
                // Absolute achievement index. It is also the row of achievementTable and
                // unlockFlags read below.
                int sel = this.page * this.achievementsPerPage + this.cursor;
                if (!(Config.hasFlag(KeyState.KEY_SOFT2) || GameManager.isCancelHeld())) {
                    // Up and down follow the same wrapping rules as the item page. Every move or
                    // page turn calls resetScroll, so the newly selected text starts at its left
                    // edge after a pause.
                    if (Config.hasFlag(KeyState.KEY_NUM2)) {
                        if (this.cursor == 0) {
                            int last = this.config.unlockFlags.length - 1 - sel;
                            this.cursor = last < this.achievementsPerPage ? last : this.achievementsPerPage - 1;
                        } else {
                            --this.cursor;
                        }
                        this.resetScroll();
                        break;
                    }
                    if (Config.hasFlag(KeyState.KEY_NUM8)) {
                        if (sel != this.config.unlockFlags.length - 1) {
                            ++this.cursor;
                            if (this.cursor == this.achievementsPerPage) {
                                this.cursor = 0;
                            }
                        } else {
                            this.cursor = 0;
                        }
                        this.resetScroll();
                        break;
                    }
                    if (this.moveRowCursor(this.achievementPageCount) || PointMenuScreen.isGuardKey()) {
                        this.cursor = 0;
                        this.resetScroll();
                        break;
                    }
                    // Right or a held up on an unlocked achievement stores its title and requests
                    // popup 4 with message 5. On a locked one nothing happens.
                    if (!Config.isRightPressed() && !GameManager.isUpHeld()) {
                        if (PointMenuScreen.isDodgeKey() && this.confirmEnabled && this.config.unlockFlags[sel] != 0) {
                            this.pendingTitle = this.achievementTable[sel][0];
                            this.config.showPopup(4, messages[5]);
                        }
                    } else if (this.config.unlockFlags[sel] != 0) {
                        this.pendingTitle = this.achievementTable[sel][0];
                        this.config.showPopup(4, messages[5]);
                        break;
                    }
                } else {
                    this.state = 1;
                }
                break;
            }

            case 5: {
                if (!this.isSlideDone()) break;
                int skillCursor = this.cursor;
                int skillSub = this.subCursor;
                int skillPageBefore = this.page;
                boolean skillSubBefore = this.inSubSelect;
                if (this.inSubSelect) {
                    if (!(Config.hasFlag(KeyState.KEY_SOFT2) || GameManager.isCancelHeld())) {
                        // The row limit shrinks on the last page: 10 skills at 4 per page leave 10
                        // - 2 * 4 = 2 rows on page 2. Left and right wrap over the three upgrades
                        // of one skill.
                        if (!this.moveCursor(true, this.page * 4 + 4 > 10 ? 10 - this.page * 4 : 4) && !this.moveCursor(false, 3) && !PointMenuScreen.isDefendKey()) {
                            if (Config.hasFlag(KeyState.KEY_NUM6)) {
                                this.subCursor = this.subCursor == 2 ? 2 : ++this.subCursor;
                            } else if (!Config.isRightPressed() && !GameManager.isUpHeld()) {
                                if (PointMenuScreen.isJumpKey() && this.confirmEnabled && this.config.abilityFlags[this.cursor + this.page * 4][this.subCursor] == 0 && this.tryUseCost()) {
                                    // Upgrades are stored per absolute skill, cursor + page * 4.
                                    // loadSkillStats() is called right after each purchase.
                                    this.config.abilityFlags[this.cursor + this.page * 4][this.subCursor] = 1;
                                    this.config.loadSkillStats();
                                }
                            } else if (this.config.abilityFlags[this.cursor + this.page * 4][this.subCursor] == 0 && this.tryUseCost()) {
                                this.config.abilityFlags[this.cursor + this.page * 4][this.subCursor] = 1;
                                this.config.loadSkillStats();
                            }
                        }
                    } else {
                        // Back leaves the cells and returns to row selection.
                        this.inSubSelect = false;
                        this.subCursor = 0;
                    }
                    // The portrait follows the skill under the cursor on every frame of the page.
                    this.updateSkillPortrait();
                } else {
                    if (!(Config.hasFlag(KeyState.KEY_SOFT2) || GameManager.isCancelHeld())) {
                        // Outside the cells, up and down pick a skill, left and right turn the
                        // page and reset the row, and right or a held up enters the skill's cells.
                        if (!this.moveCursor(true, this.page * 4 + 4 > 10 ? 10 - this.page * 4 : 4) && !PointMenuScreen.isDefendKey()) {
                            if (!Config.isRightPressed() && !GameManager.isUpHeld()) {
                                if (this.moveRowCursor(this.skillPageCount) || PointMenuScreen.isSkillKey()) {
                                    this.cursor = 0;
                                }
                            } else {
                                this.inSubSelect = true;
                                this.subCursor = 0;
                            }
                        }
                    } else {
                        this.state = 1;
                        this.wordImage = null;
                    }
                    this.updateSkillPortrait();
                }
                if (skillPageBefore != this.page || skillSubBefore != this.inSubSelect || skillCursor != this.cursor || skillSub != this.subCursor) {
                    // Skill descriptions come in blocks of four, one for the skill and three for
                    // its upgrades, with 16 entries per page. Page 1, row 2 gives 2 + 1 + 6 + 16 =
                    // 25, and upgrade 1 of it gives 25 + 2 = 27.
                    int skillIndex = this.cursor + 1 + this.cursor * 3 + this.page * 16;
                    if (this.inSubSelect) {
                        skillIndex += 1 + this.subCursor;
                    }
                    this.loadDescription("/data/point/miao_shu_skill.txt", 175, 50, skillIndex);
                }
                return;
            }

            case 6: {
                // Input depends on systemView. Only the option list waits for the slide.
                switch (systemView) {
                    case 0: {
                        if (!this.isSlideDone()) break;
                        if (Config.hasFlag(KeyState.KEY_SOFT2) || GameManager.isCancelHeld()) {
                            this.state = 1;
                            break outer;
                        }
                        // Without right or up, up and down move over the list and the extra hook
                        // can trigger the selected row.
                        if (!Config.isRightPressed() && !GameManager.isUpHeld()) {
                            if (this.moveCursor(true, systemMenuItems.length)) break outer;
                            if (PointMenuScreen.isFireHeld() && this.confirmEnabled) {
                                switch (this.cursor) {
                                    case 0: {
                                        this.config.soundMenuOpen = true;
                                        break;
                                    }

                                    case 1: {
                                        this.config.saveMenuMode = 2;
                                        break;
                                    }

                                    case 2: {
                                        this.systemView = 1;
                                        break;
                                    }

                                    case 3: {
                                        this.page = 1;
                                        this.systemView = 2;
                                        this.loadHelpText("/help/help_game_in.txt", 160 - (240 - this.bgImage.getWidth() >> -4), 200, 1);
                                        break;
                                    }

                                    default: {
                                        this.config.showPopup(1, messages[4]);
                                        break outer;
                                    }
                                }
                            }
                            break;
                        }
                        // Right or a held up triggers the row directly. Row 0 asks Config to open
                        // its sound menu, row 1 sets saveMenuMode to 2, row 2 shows the controls
                        // view, row 3 opens help at page 1, and the last row requests popup 1 with
                        // message 4.
                        switch (this.cursor) {
                            case 0: {
                                this.config.soundMenuOpen = true;
                                return;
                            }

                            case 1: {
                                this.config.saveMenuMode = 2;
                                return;
                            }

                            case 2: {
                                this.systemView = 1;
                                return;
                            }

                            case 3: {
                                this.page = 1;
                                this.systemView = 2;
                                this.loadHelpText("/help/help_game_in.txt", 160 - (240 - this.bgImage.getWidth() >> -4), 200, 1);
                                return;
                            }

                            default: {
                                this.config.showPopup(1, messages[4]);
                                break outer;
                            }
                        }
                    }

                    case 1: {
                        // The controls view only waits for the flag check, a held up or cancel to
                        // return to the list.
                        if (Config.hasFlag(12288) || GameManager.isUpHeld() || GameManager.isCancelHeld()) {
                            this.systemView = 0;
                        }
                        return;
                    }

                    case 2: {
                        if (Config.hasFlag(12288) || GameManager.isUpHeld() || GameManager.isCancelHeld()) {
                            this.systemView = 0;
                            break;
                        }
                        // Left and right step through help pages, bounded by 1 and the text box's
                        // lineCount, without wrapping.
                        if (Config.hasFlag(KeyState.KEY_NUM4)) {
                            this.page = this.page != 1 ? this.page - 1 : this.page;
                            break;
                        }
                        if (!Config.hasFlag(KeyState.KEY_NUM6)) break;
                        this.page = this.page != this.textBox.lineCount ? this.page + 1 : this.page;
                    }
                }
                return;
            }

            case 7: {
                // Upgrade list, also used as the direct entry point when showHint is set.
                this.handleUpgradePick();
                return;
            }
        }
    }

    /**
     * Returns true only when the tab that is already selected is tapped. A tap on another tab just
     * moves selectedTab to it.
     */
    private boolean handleTabChoice() {
        for (int option = 0; option < 6; ++option) {
            if (selectedTab != (byte) option) {
                if (GameManager.isNavTapped()) {
                    selectedTab = (byte) option;
                }
                continue;
            }
            if (!GameManager.isNavTapped()) continue;
            return true;
        }
        return false;
    }

    /**
     * Raises the unlock flag of each achievement whose condition holds, with one fixed condition
     * per index from 0 to 14. A flag is only raised here, never cleared, and an index with no case
     * keeps its current value.
     */
    private void unlockAchievements() {
        int achievement;
        for (achievement = 0; achievement < this.config.unlockFlags.length; ++achievement) {
            boolean unlock = false;
            switch (achievement) {
                case 0: {
                    unlock = this.config.totalKills >= 10;
                    break;
                }

                case 1: {
                    unlock = this.config.specialKills >= 5;
                    break;
                }

                case 2: {
                    unlock = this.config.hasAchievement(1);
                    break;
                }

                case 3: {
                    unlock = this.config.hasAchievement(10);
                    break;
                }

                case 4: {
                    unlock = this.config.bonus > 0;
                    break;
                }

                case 5: {
                    unlock = this.config.bonus > 1;
                    break;
                }

                case 6: {
                    unlock = this.config.bossDefeated != 0;
                    break;
                }

                case 7: {
                    unlock = this.config.hasAchievement(32);
                    break;
                }

                case 8: {
                    unlock = this.config.bonus == 5;
                    break;
                }

                case 9: {
                    unlock = true;
                    // Unlocked when the first upgrade of every skill is bought. An empty
                    // abilityFlags array leaves it unlocked.
                    for (int skill = 0; skill < this.config.abilityFlags.length; ++skill) {
                        if (this.config.abilityFlags[skill][0] != 0) continue;
                        unlock = false;
                        break;
                    }
                    break;
                }

                case 10: {
                    // A loadedSlot of -1 (no saved game loaded) keeps the achievement locked.
                    if (this.config.loadedSlot == -1) break;
                    // loadCount is asked for loadedSlot + 1, and the result must reach 70.
                    unlock = this.config.levelLoader.loadCount(this.config.loadedSlot + 1) >= 70;
                    break;
                }

                case 11: {
                    unlock = this.config.points >= 500;
                    break;
                }

                case 12: {
                    unlock = true;
                    // Needs a nonzero count for every item.
                    for (int k = 0; k < this.config.armorValues.length; ++k) {
                        if (this.config.armorValues[k] != 0) continue;
                        unlock = false;
                        break;
                    }
                    break;
                }

                case 13: {
                    unlock = true;
                    // Needs cell 0 of every role row. The next case needs all five cells of every
                    // row.
                    for (int row = 0; row < this.config.roleGrid.length; ++row) {
                        if (this.config.roleGrid[row][0] != 0) continue;
                        unlock = false;
                        break;
                    }
                    break;
                }

                case 14: {
                    unlock = true;
                    int row = 0;
                    while (row < this.config.roleGrid.length) {
                        for (int cell = 0; cell < 5; ++cell) {
                            if (this.config.roleGrid[row][cell] != 0) continue;
                            unlock = false;
                            break;
                        }
                        ++row;
                    }
                    break;
                }
            }
            if (!unlock) continue;
            // A value that is already nonzero is kept, so only a 0 becomes 1.
            this.config.unlockFlags[achievement] = this.config.unlockFlags[achievement] == 0 ? (byte) 1 : this.config.unlockFlags[achievement];
        }
    }

    /**
     * Restarts the scrolling of the selected achievement text: the offset goes back to 0, with a
     * pause of DrawUtil.oneSecond frames before it moves.
     */
    private void resetScroll() {
        this.textScroll = 0;
        this.textPause = DrawUtil.oneSecond;
    }

    /**
     * With wrap true, up and down move cursor over 0 to limit - 1; with wrap false, left and right
     * move subCursor the same way. Both wrap, so with limit 5, up from 0 gives 4 and down from 4
     * gives 0. It returns true when a key was handled, and callers use that to skip the rest of
     * the frame's input.
     */
    private boolean moveCursor(boolean wrap, int limit) {
        if (wrap) {
            if (Config.hasFlag(KeyState.KEY_NUM2)) {
                this.cursor = this.cursor == 0 ? limit - 1 : this.cursor - 1;
                return true;
            }
            if (Config.hasFlag(KeyState.KEY_NUM8)) {
                this.cursor = this.cursor == limit - 1 ? 0 : ++this.cursor;
                return true;
            }
        } else {
            if (Config.hasFlag(KeyState.KEY_NUM4)) {
                this.subCursor = this.subCursor == 0 ? limit - 1 : this.subCursor - 1;
                return true;
            }
            if (Config.hasFlag(KeyState.KEY_NUM6)) {
                this.subCursor = this.subCursor == limit - 1 ? 0 : ++this.subCursor;
                return true;
            }
        }
        return false;
    }

    // Extra input hooks; all disabled in this build.
    private static boolean isFireHeld() {
        return false;
    }

    private static boolean isHitKey() {
        return false;
    }

    private static boolean isDodgeKey() {
        return false;
    }

    private static boolean isBlockKey() {
        return false;
    }

    private static boolean isJumpKey() {
        return false;
    }

    private static boolean isDefendKey() {
        return false;
    }

    /**
     * Turns the page with left and right, wrapping over 0 to limit - 1, and returns true when it
     * did.
     */
    private boolean moveRowCursor(int limit) {
        if (Config.hasFlag(KeyState.KEY_NUM4)) {
            this.page = this.page == 0 ? limit - 1 : this.page - 1;
            return true;
        }
        if (Config.hasFlag(KeyState.KEY_NUM6)) {
            this.page = this.page == limit - 1 ? 0 : ++this.page;
            return true;
        }
        return false;
    }

    private static boolean isSkillKey() {
        return false;
    }

    private static boolean isGuardKey() {
        return false;
    }

    /**
     * Skill pairs share a portrait sequence, absolute skill index / 2 + 1. Skills 0 and 1 use
     * sequence 1, skills 8 and 9 use sequence 5, and sequence 0 is the one the role page sets.
     */
    private void updateSkillPortrait() {
        int index = this.page * 4 + this.cursor;
        this.setPortraitSequence((index >> 1) + 1);
    }

    /**
     * Loads the description numbered entry and lays it out for a box of width by height pixels, with
     * margins taken off.
     */
    private void loadDescription(String file, int width, int height, int entry) {
        this.textBox.loadTextFromJar(file, 3, String.valueOf(entry));
        // On the item page, the highest 100-count threshold reached adds a second entry, numbered
        // level + armorValues.length, after the base text. A count of 250 adds level 2; a count
        // below 100 adds nothing.
        if (this.state == 3) {
            int index = this.page * this.itemsPerPage + this.cursor;
            for (int level = 3; level > 0; --level) {
                if (this.config.armorValues[index] < 100 * level) continue;
                String before = String.valueOf(this.textBox.text);
                this.textBox.loadTextFromJar(file, 3, String.valueOf(level + this.config.armorValues.length));
                this.textBox.setText(String.valueOf(before) + String.valueOf(this.textBox.text));
                break;
            }
        }
        // Lays out the text with 12 px taken off the width and 5 px off the height. If the
        // laid-out text is at least as tall as that area, the box is switched to mode 8 and
        // restarted.
        this.textBox.layout(font, 4, width - 12, height - 5);
        if (this.textBox.getTotalHeight() >= height - 5) {
            this.textBox.mode = 8;
            this.textBox.resetScroll();
        }
    }

    /**
     * Unlike loadDescription, the help text uses layout mode 2 and black text. Its lineCount then
     * serves as the number of help pages in update() and drawSystemMenu().
     */
    private void loadHelpText(String file, int width, int height, int entry) {
        this.textBox.loadTextFromJar(file, 3, String.valueOf(entry));
        this.textBox.layout(font, 2, width - 12, height - 5);
        this.textBox.color = 0;
    }

    /**
     * Checks whether the selected role cell or skill upgrade may be bought, and pays for it. It
     * returns true only after deducting the cost, and leaves the caller to mark the purchase. On
     * any refusal it shows a popup or plays an effect and returns false.
     */
    private boolean tryUseCost() {
        int idx = 0;
        switch (this.state) {
            case 2: {
                // Cells must be bought from left to right: buying cell 3 needs cells 0 to 2, and
                // the first gap found shows message 2.
                for (int i = 0; i < this.subCursor; ++i) {
                    if (this.config.roleGrid[this.cursor][i] != 0) continue;
                    this.config.showPopup(5, this.messages[2]);
                    return false;
                }
                // Costs are laid out five per role row. Cell 4 is paid in bonus and the
                // others in points. addBonus and addScore are passed a negated amount.
                int cost = Config.parseCell(this.config.roleTable, this.cursor * 5 + this.subCursor, 1);
                if (this.subCursor == 4) {
                    if (cost <= this.config.bonus) {
                        this.config.addBonus(-cost);
                        return true;
                    }
                    break;
                }
                if (cost <= this.config.points) {
                    this.config.addScore(-cost);
                    return true;
                }
                break;
            }
            case 5: {
                int skill = this.cursor + this.page * 4;
                for (int i = 0; i < this.subCursor; ++i) {
                    if (this.config.abilityFlags[skill][i] != 0) continue;
                    this.config.showPopup(5, this.messages[2]);
                    return false;
                }
                // An odd skill needs the first upgrade of the even skill just before it, so skill
                // 5 checks skill 4.
                if (skill % 2 != 0 && this.config.abilityFlags[skill - 1][0] == 0) {
                    this.config.showPopup(5, this.messages[3]);
                    return false;
                }
                int cost;
                // Skill costs sit three per skill, so upgrade 2 of skill 5 reads entry 5 * 3 + 2 =
                // 17 of skillTable.
                if ((cost = Config.parseCell(this.config.skillTable, this.cursor * 3 + this.page * 4 * 3 + this.subCursor, 1)) <= this.config.points) {
                    this.config.addScore(-cost);
                    return true;
                }
                break;
            }
        }
        // Reached only when there is not enough to pay. idx selects the hint: message 1 for bonus,
        // message 0 for points.
        switch (this.state) {
            case 2: {
                idx = this.subCursor == 4 ? 1 : 0;
                break;
            }
            case 5: {
                idx = 0;
                break;
            }
        }
        // When the upgrade feature is available and pageStatus[2][4] is set, an effect is played
        // instead of the shortage hint. The purchase still fails.
        if (!Config.canAdvance) {
            this.config.showPopup(5, this.messages[idx]);
        } else if (Config.pageStatus[2][4] == 0) {
            this.config.showPopup(5, this.messages[idx]);
        } else {
            switch (idx) {
                case 0: {
                    this.config.setState((byte) 50, 3);
                    break;
                }

                case 1: {
                    this.config.setState((byte) 50, 4);
                }
            }
        }
        return false;
    }

    /**
     * Advances the background slide by a quarter of bgImage's height per call and reports when it
     * is complete. With a 200 px background the offset goes 50, 100, 150, 200 over four calls that
     * return false, and the fifth call returns true. Meanwhile the draw methods show only the top
     * slideOffset rows.
     */
    private boolean isSlideDone() {
        if (this.slideOffset != this.bgImage.getHeight()) {
            this.slideOffset += this.bgImage.getHeight() >> 2;
            return false;
        }
        return true;
    }

    /**
     * Draws the current state. States 2 to 7 hand off to their own draw methods.
     */
    public final void render() {
        switch (this.state) {
            case 0: {
                // backImage is drawn first, then the tabs at the animation's current spacing.
                BinaryUtil.drawImage(this.backImage, 0, 0);
                this.drawTabs(this.openStep, this.tabsY);
                // tabsY keeps growing by 2 on each frame of the opening animation and stays at its
                // final value for state 1.
                this.tabsY += 2;
                return;
            }

            case 1: {
                BinaryUtil.drawImage(this.backImage, 0, 0);
                // The finished tab list is drawn at the full spacing of step 7.
                this.drawTabs(7, this.tabsY);
                return;
            }

            case 2: {
                this.drawRoleMenu();
                return;
            }

            case 3: {
                this.drawItemMenu();
                return;
            }

            case 4: {
                this.drawAchievementMenu();
                return;
            }

            case 5: {
                this.drawSkillMenu();
                return;
            }

            case 6: {
                this.drawSystemMenu();
                return;
            }

            case 7: {
                this.drawUpgradeMenu();
            }
        }
    }

    /**
     * Upgrade list input. Back leaves it. With showHint set, leaving also clears it and resumes
     * the game, the same as leaving the tab menu.
     */
    private void handleUpgradePick() {
        if (!this.isSlideDone()) {
            return;
        }
        if (Config.hasFlag(KeyState.KEY_SOFT2) || GameManager.isBackHeld()) {
            if (this.config.showHint) {
                this.config.showHint = false;
                this.state = 1;
                this.releaseImages();
                this.config.enterStage(false);
                Config.flushScreen();
                return;
            }
            this.state = 1;
            return;
        }
        // Rows 1 to 4 need pageStatus[2][4], which row 0 sets up, before they play their effect.
        // Row 1 also needs autoFireFlags[2].
        if ((Config.isRightPressed() || GameManager.isOkHeld()) && Config.canAdvance) {
            // Rows map to setState(50, n) as follows: row 0 to 2, row 1 to 1, and rows 2, 3 and 4
            // to 3, 4 and 5. Cases that are already done, or that lack a prerequisite, show a
            // fixed popup text instead. Without canAdvance, right does nothing here and input
            // falls through to the cursor keys.
            switch (this.cursor) {
                case 0: {
                    if (Config.pageStatus[2][4] == 0) {
                        this.config.setState((byte) 50, 2);
                        break;
                    }
                    this.config.showPopup(5, "\u5df2\u6fc0\u6d3b");
                    break;
                }
                case 1: {
                    if (this.config.autoFireFlags[2] == 0) {
                        this.config.showPopup(5, "\u6012\u6c14\u69fd\u672a\u5f00\u542f");
                        break;
                    }
                    if (Config.pageStatus[2][4] == 1) {
                        if (Config.pageStatus[1][4] == 0) {
                            this.config.setState((byte) 50, 1);
                            break;
                        }
                        this.config.showPopup(5, "\u5df2\u5f00\u542f");
                        break;
                    }
                    this.config.showPopup(5, "\u672a\u6fc0\u6d3b");
                    break;
                }
                case 2: {
                    if (Config.pageStatus[2][4] == 1) {
                        this.config.setState((byte) 50, 3);
                        break;
                    }
                    this.config.showPopup(5, "\u672a\u6fc0\u6d3b");
                    break;
                }
                case 3: {
                    if (Config.pageStatus[2][4] == 1) {
                        this.config.setState((byte) 50, 4);
                        break;
                    }
                    this.config.showPopup(5, "\u672a\u6fc0\u6d3b");
                    break;
                }
                case 4: {
                    if (Config.pageStatus[2][4] == 1) {
                        if (Config.pageStatus[5][4] == 0) {
                            this.config.setState((byte) 50, 5);
                            break;
                        }
                        this.config.showPopup(5, "\u8d2d\u4e70\u5df2\u8fbe\u4e0a\u9650");
                        break;
                    }
                    this.config.showPopup(5, "\u672a\u6fc0\u6d3b");
                    break;
                }
            }
            return;
        }
        // Up and down move over the rows with wrapping. The hook path below repeats the same row
        // actions.
        if (this.moveCursor(true, this.upgradeNames.length)) {
            return;
        }
        if (PointMenuScreen.isFireHeld() && this.confirmEnabled) {
            switch (this.cursor) {
                case 0: {
                    if (Config.pageStatus[2][4] == 0) {
                        this.config.setState((byte) 50, 2);
                        break;
                    }
                    this.config.showPopup(5, "\u5df2\u6fc0\u6d3b");
                    break;
                }

                case 1: {
                    if (this.config.autoFireFlags[2] == 0) {
                        this.config.showPopup(5, "\u6012\u6c14\u69fd\u672a\u5f00\u542f");
                        break;
                    }
                    if (Config.pageStatus[2][4] == 1) {
                        if (Config.pageStatus[1][4] == 0) {
                            this.config.setState((byte) 50, 1);
                            break;
                        }
                        this.config.showPopup(5, "\u5df2\u5f00\u542f");
                        break;
                    }
                    this.config.showPopup(5, "\u672a\u6fc0\u6d3b");
                    break;
                }

                case 2: {
                    if (Config.pageStatus[2][4] == 1) {
                        this.config.setState((byte) 50, 3);
                        break;
                    }
                    this.config.showPopup(5, "\u672a\u6fc0\u6d3b");
                    break;
                }

                case 3: {
                    if (Config.pageStatus[2][4] == 1) {
                        this.config.setState((byte) 50, 4);
                        break;
                    }
                    this.config.showPopup(5, "\u672a\u6fc0\u6d3b");
                    break;
                }

                case 4: {
                    if (Config.pageStatus[2][4] == 1) {
                        if (Config.pageStatus[5][4] == 0) {
                            this.config.setState((byte) 50, 5);
                            break;
                        }
                        this.config.showPopup(5, "\u8d2d\u4e70\u5df2\u8fbe\u4e0a\u9650");
                        break;
                    }
                    this.config.showPopup(5, "\u672a\u6fc0\u6d3b");
                    break;
                }
            }
        }
    }

    private void drawUpgradeMenu() {
        // Centers the background on the 240 px screen, so a 200 px wide image gives offsetX 20.
        // Until the slide ends only the top slideOffset rows are drawn, and nothing else.
        int offsetX = 240 - this.bgImage.getWidth() >> 1;
        BinaryUtil.drawRegionAt(this.bgImage, 0, 0, this.bgImage.getWidth(), this.slideOffset, (byte) 0, offsetX, 0);
        if (this.slideOffset != this.bgImage.getHeight()) {
            return;
        }
        // All boxes share one width, taken from systemMenuItems[1] plus 10 px. Without canAdvance
        // every label gets a suffix, so the width is measured with it.
        int menuWidth = font.stringWidth(systemMenuItems[1]) + 10;
        if (!Config.canAdvance) {
            menuWidth = font.stringWidth(String.valueOf(systemMenuItems[1]) + "(\u672a\u5f00\u542f)") + 10;
        }
        int menuX = 240 - menuWidth >> 1;
        // Centers the stack of rows in 293 px. With 5 rows of 24 px and 10 px gaps, (293 - 120 -
        // 40) >> 1 = 66 is the top of the first row.
        int menuY = 293 - rowHeight * this.upgradeNames.length - 10 * (this.upgradeNames.length - 1) >> 1;
        for (int row = 0; row < this.upgradeNames.length; ++row) {
            PointMenuScreen.drawFrame(menuX, menuY, menuWidth, rowHeight);
            BinaryUtil.setColor(0);
            // A row is drawn in red (0xFF0000) when its action is already done or its prerequisite
            // is missing, and in black otherwise, following the same checks as handleUpgradePick.
            if (Config.canAdvance) {
                switch (row) {
                    case 0: {
                        if (Config.pageStatus[2][4] == 1) {
                            BinaryUtil.setColor(16711680);
                        }
                        break;
                    }

                    case 1: {
                        if (Config.pageStatus[2][4] == 0 || this.config.autoFireFlags[2] == 0) {
                            BinaryUtil.setColor(16711680);
                            break;
                        }
                        if (Config.pageStatus[1][4] == 1) {
                            BinaryUtil.setColor(16711680);
                        }
                        break;
                    }

                    case 2: {
                        if (Config.pageStatus[2][4] == 0) {
                            BinaryUtil.setColor(16711680);
                            break;
                        }
                        if (Config.pageStatus[3][4] == 1) {
                            BinaryUtil.setColor(16711680);
                        }
                        break;
                    }

                    case 3: {
                        if (Config.pageStatus[2][4] == 0) {
                            BinaryUtil.setColor(16711680);
                            break;
                        }
                        if (Config.pageStatus[4][4] == 1) {
                            BinaryUtil.setColor(16711680);
                        }
                        break;
                    }

                    case 4: {
                        if (Config.pageStatus[2][4] == 0) {
                            BinaryUtil.setColor(16711680);
                            break;
                        }
                        if (Config.pageStatus[5][4] == 1) {
                            BinaryUtil.setColor(16711680);
                        }
                    }
                }
                // x 120 is the middle of the 240 px screen.
                BinaryUtil.drawString(this.upgradeNames[row], 120, menuY + 6, 5);
            } else {
                BinaryUtil.drawString(this.upgradeNames[row] + "(\u672a\u5f00\u542f)", 120, menuY + 6, 5);
            }
            // The selection corners sit 2 px outside the box under the cursor.
            if (row == this.cursor) {
                this.drawCorners(menuX - 2, menuY - 2, menuWidth + 4, rowHeight + 4);
            }
            menuY += 10 + rowHeight;
        }
        Config.drawSoftKeys(uiImage);
    }

    private void drawAchievementMenu() {
        int offsetX = 240 - this.bgImage.getWidth() >> 1;
        BinaryUtil.drawRegionAt(this.bgImage, 0, 0, this.bgImage.getWidth(), this.slideOffset, (byte) 0, offsetX, 0);
        if (this.slideOffset != this.bgImage.getHeight()) {
            return;
        }
        // Layout: titles start at left, then come a 19 px icon and a 10 px gap, then the text box,
        // which reaches to the mirrored margin on the right.
        int left = 40 + offsetX;
        int right = left + 19 + 10;
        int rowTop = 30;
        int rowWidth = 240 - (left << 1) - 19 - 10;
        int index = 0;
        // On the last page the loop stops early, once the absolute index passes the end of
        // achievementTable.
        for (int i = 0; i < this.achievementsPerPage && (index = this.page * this.achievementsPerPage + i) <= this.achievementTable.length - 1; ++i) {
            BinaryUtil.resetClip();
            BinaryUtil.setColor(0);
            BinaryUtil.drawString(titleLabel, left, rowTop, 0);
            // Unlocked titles are drawn in black, locked ones in a second, lighter color.
            if (this.config.unlockFlags[index] != 0) {
                BinaryUtil.setColor(0);
            } else {
                BinaryUtil.setColor(10328985);
            }
            BinaryUtil.drawString(this.achievementTable[index][0], left + titleWidth, rowTop, 0);
            rowTop += lineHeight + 2;
            DrawUtil.drawFramedRect(left, rowTop, 100, 2, 10187850);
            DrawUtil.drawFramedRect(left, rowTop + 3, 100, 1, 10187850);
            if (this.config.unlockFlags[index] != 0) {
                // The rating icon is filled for unlocked rows, and rowTop moves 8 px down below
                // the divider in the same call.
                this.drawRatingIcon(left, rowTop += 8, 1);
            } else {
                this.drawRatingIcon(left, rowTop += 8, 0);
            }
            PointMenuScreen.drawFrame(right, rowTop, rowWidth, rowHeight);
            this.drawClippedText(this.achievementTable[index][1], index, right + 2, rowTop - 2, rowWidth);
            rowTop += rowHeight + 4;
        }
        // Selection corners sit on the icon of the row under the cursor. Each row steps down by
        // achievementHeight.
        this.drawCorners(left - 2, 30 + lineHeight + 10 - 3 + this.cursor * achievementHeight, 23, 25);
        this.drawPageIndicator(122, 283, this.page, this.achievementPageCount);
        Config.drawSoftKeys(uiImage);
    }

    /**
     * Draws one line of achievement text inside its box in one of three ways. Text narrower than
     * the box is drawn as is, the selected row scrolls, and other rows are truncated and followed
     * by an ellipsis. The clip set here stays after return, so drawAchievementMenu resets it at
     * the start of each row.
     */
    private void drawClippedText(String text, int entry, int x, int y, int boxWidth) {
        int textWidth = font.stringWidth(text);
        y += 2;
        x += 2;
        boxWidth -= 10;
        BinaryUtil.setColor(0);
        BinaryUtil.setClip(x, y, boxWidth, lineHeight);
        if (textWidth < boxWidth) {
            BinaryUtil.drawString(text, x, y, 0);
        } else if (entry % this.achievementsPerPage == this.cursor) {
            // The selected row scrolls its full text instead of truncating it.
            BinaryUtil.drawString(text, x - this.textScroll, y + 2, 0);
            if (this.textPause == 0) {
                // Once the pause has counted down, the offset moves 1 px per drawn frame and goes
                // back to 0 when the whole text width has passed.
                this.textScroll = this.textScroll > textWidth ? 0 : ++this.textScroll;
            } else {
                --this.textPause;
            }
        } else {
            BinaryUtil.drawString(ellipsis, x + boxWidth, y + 2, 1);
            textBuffer.setLength(0);
            int limit = boxWidth - ellipsisWidth;
            int index = 0;
            // Characters are added until the width reaches the limit, then the last one is dropped
            // so the result fits. With 8 px characters and a 100 px limit, 13 characters make 104
            // px, so 12 are drawn.
            while (font.stringWidth(textBuffer.toString()) < limit) {
                textBuffer.append(text.charAt(index));
                ++index;
            }
            String clipped = textBuffer.toString();
            clipped = clipped.substring(0, textBuffer.length() - 1);
            BinaryUtil.drawString(clipped, x, y + 2, 0);
        }
    }

    /**
     * Draws up to four skills of the current page. lastRow records the last row drawn, so the page
     * indicator sits just below it.
     */
    private void drawSkillMenu() {
        int offsetX = 240 - this.bgImage.getWidth() >> 1;
        BinaryUtil.drawRegionAt(this.bgImage, 0, 0, this.bgImage.getWidth(), this.slideOffset, (byte) 0, offsetX, 0);
        if (this.slideOffset != this.bgImage.getHeight()) {
            return;
        }
        int left = 38 + offsetX;
        int right = left + 106 + 10;
        int index = 0;
        int iconX = 0;
        int lastRow = 0;
        for (int i = 0; i < 4 && (index = this.page * 4 + i) <= 9; ++i) {
            lastRow = i;
            PointMenuScreen.drawFrame(left, 38 + i * 22, 106, 19);
            // Skills 2 and 3 use rows 0 and 1 of the word image. Other skills go through
            // wordRows at an offset of 2.
            if (index == 2 || index == 3) {
                BinaryUtil.drawRegionAt(this.wordImage, 0, 13 * (index - 2), this.wordImage.getWidth(), 13, (byte) 0, left + 16, 41 + i * 22);
            } else if (index % 2 == 0) {
                if (index != 0 && index != 1) {
                    index -= 2;
                }
                BinaryUtil.drawRegionAt(this.wordImage, 0, 13 * (this.wordRows[index] + 2), this.wordImage.getWidth(), 13, (byte) 0, left + 16, 41 + i * 22);
            } else {
                if (index != 0 && index != 1) {
                    index -= 2;
                }
                // Odd skills draw a 53 px word and then a 25 px fragment at iconX, taken from the
                // row selected by wordRows.
                BinaryUtil.drawRegionAt(this.wordImage, 0, 13 * (this.wordRows[index] + 2), 53, 13, (byte) 0, left + 16, 41 + i * 22);
                switch (index) {
                    case 1: {
                        iconX = 53;
                        break;
                    }
                    case 3: {
                        iconX = 0;
                        break;
                    }
                    case 5: {
                        iconX = 25;
                        break;
                    }
                    case 7: {
                        iconX = 50;
                    }
                }
                BinaryUtil.drawRegionAt(this.wordImage, iconX, 13 * (this.wordRows[index] + (index >> 1 >= 1 ? 3 : 2)), 25, 13, (byte) 0, left + 16 + 53, 41 + i * 22);
            }
            int col = 0;
            while (col < 3) {
                // Each row shows the three upgrade flags of its absolute skill, page * 4 + i.
                this.drawRatingIcon(right + col * 19, 38 + i * 22, this.config.abilityFlags[i + this.page * 4][col]);
                ++col;
            }
        }
        // In the cells, the corners frame the 19 px upgrade icon under subCursor; otherwise they
        // frame the whole skill row.
        if (this.inSubSelect) {
            this.drawCorners(right - 2 + this.subCursor * 19, 36 + this.cursor * 22, 23, 23);
        } else {
            this.drawCorners(left - 2, 36 + this.cursor * 22, 110, 23);
        }
        // On page 2, with two rows drawn, lastRow is 1 and the indicator goes at y 38 + 44 = 82.
        this.drawPageIndicator(122, 38 + 22 * (lastRow + 1), this.page, this.skillPageCount);
        this.drawBalance(76, 272, true);
        this.drawBalance(146, 272, false);
        PointMenuScreen.drawFrame(32, 215, 175, 50);
        // The translation shifts the portrait area right by offsetX + 10. It is undone after the
        // portrait, so the text box below is drawn in screen coordinates.
        BinaryUtil.translate(offsetX + 10, 0);
        DrawUtil.drawFramedRect(40, 209, 120, 2, 10187850);
        DrawUtil.drawFramedRect(40, 212, 120, 1, 10187850);
        if (this.portrait != null) {
            this.portrait.drawFrame(GameManager.graphics, 50, 205);
            this.portrait.update();
            // The orbit ring set up in the constructor is drawn only while skill 2 or 3 is
            // selected.
            if (this.page * 4 + this.cursor == 2 || this.page * 4 + this.cursor == 3) {
                this.config.cameraShake.render();
            }
        }
        BinaryUtil.translate(-offsetX - 10, 0);
        this.textBox.draw(GameManager.graphics, 1, 36, 217);
        Config.drawSoftKeys(uiImage);
    }

    private void drawSystemMenu() {
        int offsetX = 240 - this.bgImage.getWidth() >> 1;
        BinaryUtil.drawRegionAt(this.bgImage, 0, 0, this.bgImage.getWidth(), this.slideOffset, (byte) 0, offsetX, 0);
        if (this.slideOffset != this.bgImage.getHeight()) {
            return;
        }
        switch (this.systemView) {
            case 0: {
                // Uses the same width and vertical centering as the upgrade list, over the five
                // system rows.
                int menuWidth = font.stringWidth(systemMenuItems[1]) + 10;
                int menuX = 240 - menuWidth >> 1;
                int menuY = 293 - rowHeight * systemMenuItems.length - 10 * (systemMenuItems.length - 1) >> 1;
                for (int row = 0; row < systemMenuItems.length; ++row) {
                    PointMenuScreen.drawFrame(menuX, menuY, menuWidth, rowHeight);
                    BinaryUtil.setColor(0);
                    BinaryUtil.drawString(systemMenuItems[row], 120, menuY + 4, 5);
                    if (row == this.cursor) {
                        this.drawCorners(menuX - 2, menuY - 2, menuWidth + 4, rowHeight + 4);
                    }
                    menuY += 10 + rowHeight;
                }
                break;
            }

            case 1: {
                BinaryUtil.resetClip();
                int color = 16618855;
                BinaryUtil.translate(offsetX, 0);
                // The title bar returns the y below itself. Each following line pairs a key digit
                // drawn by chapterMenu with a label, 25 px apart.
                int textY = Config.drawTitleBar("\u64cd\u4f5c\u8bf4\u660e");
                BinaryUtil.translate(-offsetX, 0);
                int labelX = 45 + offsetX;
                textY += 5;
                this.config.chapterMenu.drawNumber(labelX + 15, textY, 2, false, 0);
                BinaryUtil.resetClip();
                DrawUtil.drawOutlinedText("\u8df3\u8dc3", labelX + 70, textY, false, color, 0, 0);
                textY += 25;
                this.config.chapterMenu.drawNumber(labelX + 15, textY, 8, false, 0);
                BinaryUtil.resetClip();
                DrawUtil.drawOutlinedText("\u722c\u4e0b", labelX + 70, textY, false, color, 0, 0);
                textY += 25;
                this.config.chapterMenu.drawNumber(labelX + 15, textY, 4, false, 0);
                this.config.chapterMenu.drawNumber(labelX + 15 + 25, textY, 6, false, 0);
                BinaryUtil.resetClip();
                DrawUtil.drawOutlinedText("\u5de6\u53f3\u79fb\u52a8", labelX + 70, textY, false, color, 0, 0);
                textY += 25;
                this.config.chapterMenu.drawNumber(labelX + 15, textY, 1, false, 0);
                this.config.chapterMenu.drawNumber(labelX + 15 + 25, textY, 3, false, 0);
                BinaryUtil.resetClip();
                DrawUtil.drawOutlinedText("\u659c\u8df3", labelX + 70, textY, false, color, 0, 0);
                textY += 25;
                this.config.chapterMenu.drawNumber(labelX + 15, textY, 5, false, 0);
                BinaryUtil.resetClip();
                DrawUtil.drawOutlinedText("\u653b\u51fb/\u5bf9\u8bdd", labelX + 70, textY, false, color, 0, 0);
                textY += 25;
                this.config.chapterMenu.drawNumber(labelX + 15, textY, 7, false, 0);
                BinaryUtil.resetClip();
                DrawUtil.drawOutlinedText("\u5de8\u9524\u653b\u51fb", labelX + 70, textY, false, color, 0, 0);
                textY += 25;
                this.config.chapterMenu.drawNumber(labelX + 15, textY, 9, false, 0);
                BinaryUtil.resetClip();
                DrawUtil.drawOutlinedText("\u7a7f\u523a\u653b\u51fb", labelX + 70, textY, false, color, 0, 0);
                textY += 25;
                this.config.chapterMenu.drawNumber(labelX + 15, textY, 0, false, 0);
                GameManager.graphics.setClip(0, 0, 240, 320);
                DrawUtil.drawOutlinedText("\u4f7f\u7528\u6280\u80fd", labelX + 70, textY, false, color, 0, 0);
                break;
            }

            case 2: {
                BinaryUtil.translate(offsetX, 0);
                Config.drawTitleBar("\u5e2e\u52a9\u8bf4\u660e");
                BinaryUtil.translate(-offsetX, 0);
                this.textBox.draw(GameManager.graphics, this.page, 40 + offsetX, 75);
                // page is 1-based here and drawPageIndicator adds 1, so page - 1 is passed to show
                // the same number.
                this.drawPageIndicator(122, 283, this.page - 1, this.textBox.lineCount);
            }
        }
        Config.drawSoftKeys(uiImage);
    }

    private void drawRoleMenu() {
        int offsetX = 240 - this.bgImage.getWidth() >> 1;
        BinaryUtil.drawRegionAt(this.bgImage, 0, 0, this.bgImage.getWidth(), this.slideOffset, (byte) 0, offsetX, 0);
        int left = 38 + offsetX;
        int right = left + 64 + 10;
        if (this.slideOffset != this.bgImage.getHeight()) {
            return;
        }
        int row = 0;
        while (row < 5) {
            PointMenuScreen.drawFrame(left, 38 + row * 22, 64, 19);
            this.drawTypeIcon(left - 4, 38 + row * 22 - 1, row);
            BinaryUtil.resetClip();
            // The word image holds five labels side by side, and row r uses the r-th fifth of its
            // width.
            BinaryUtil.drawRegionAt(this.wordImage, row * this.wordImage.getWidth() / 5, 0, this.wordImage.getWidth() / 5, this.wordImage.getHeight(), (byte) 0, left + 32 - 10, 38 + row * 22 + 4);
            int col = 0;
            while (col < 5) {
                // Draws the five cells of roleGrid for this row, filled once bought.
                this.drawRatingIcon(right + col * 19, 38 + row * 22, this.config.roleGrid[row][col]);
                ++col;
            }
            ++row;
        }
        if (this.inSubSelect) {
            this.drawCorners(right - 3 + this.subCursor * 19, 35 + this.cursor * 22, 25, 25);
        } else {
            this.drawCorners(left - 2, 35 + this.cursor * 22, 68, 24);
        }
        // The points and bonus counters are stacked at y 153 and 173, beside the grid.
        this.drawBalance(146, 153, true);
        this.drawBalance(146, 173, false);
        DrawUtil.drawFramedRect(35, 220, 120, 2, 10187850);
        DrawUtil.drawFramedRect(35, 223, 120, 1, 10187850);
        if (this.portrait != null) {
            this.portrait.drawFrame(GameManager.graphics, 95, 215);
            // Rows 1 and 3 put the current sequence back to frame 0 once it finishes on the
            // checked frame, so the portrait keeps replaying.
            switch (this.cursor) {
                case 1: {
                    if (this.portrait.frameIndex == 2 && this.portrait.isFinished()) {
                        this.portrait.setSequenceAndFrame(this.portrait.sequence, 0, (byte) 0);
                    }
                }

                case 3: {
                    if (this.portrait.frameIndex == 4 && this.portrait.isFinished()) {
                        this.portrait.setSequenceAndFrame(this.portrait.sequence, 0, (byte) 0);
                    }
                    break;
                }
            }
            this.portrait.update();
        }
        PointMenuScreen.drawFrame(32, 230, 175, 50);
        this.textBox.draw(GameManager.graphics, 1, 36, 232);
        Config.drawSoftKeys(uiImage);
    }

    /**
     * Draws a framed counter. showPoints picks config.points with one icon from itemImage;
     * otherwise it shows config.bonus with a different icon.
     */
    private void drawBalance(int x, int y, boolean showPoints) {
        PointMenuScreen.drawFrame(x + 23, y, 38, 14);
        if (showPoints) {
            BinaryUtil.drawRegionAt(this.itemImage, 18, 20, 16, 15, (byte) 0, x, y - 2);
            Config.drawNumber(numberImage, this.config.points, x + 58, y + 3, 1, 0);
        } else {
            BinaryUtil.drawRegionAt(this.itemImage, 0, 0, 18, 19, (byte) 0, x, y - 4);
            Config.drawNumber(numberImage, this.config.bonus, x + 58, y + 3, 1, 0);
        }
    }

    private void drawItemMenu() {
        int offsetX = 240 - this.bgImage.getWidth() >> 1;
        BinaryUtil.drawRegionAt(this.bgImage, 0, 0, this.bgImage.getWidth(), this.slideOffset, (byte) 0, offsetX, 0);
        if (this.slideOffset != this.bgImage.getHeight()) {
            return;
        }
        int left = 59 + offsetX;
        int right = left + 64 + 20 + 57;
        int rowStep = rowHeight + 20;
        int barY = 30 + rowHeight + 5;
        // enemyIcon is a strip with one equal-width cell per item, so a 300 px strip over 10 items
        // gives 30 px each. Items with a count of 0 use the gray copy.
        int iconWidth = this.enemyIcon.getWidth() / this.config.armorValues.length;
        for (int i = 0; i < this.itemsPerPage; ++i) {
            int itemId;
            if ((itemId = this.page * this.itemsPerPage + i) > this.config.armorValues.length - 1) continue;
            if (this.config.armorValues[itemId] > 0) {
                BinaryUtil.drawRegionAt(this.enemyIcon, itemId * iconWidth, 0, iconWidth, this.enemyIcon.getHeight(), (byte) 0, left - 30, 30 + i * rowStep);
            } else {
                BinaryUtil.drawRegionAt(this.grayEnemyIcon, itemId * iconWidth, 0, iconWidth, this.enemyIcon.getHeight(), (byte) 0, left - 30, 30 + i * rowStep);
            }
            PointMenuScreen.drawFrame(left, 30 + i * rowStep, 64, rowHeight);
            DrawUtil.drawOutlinedText(this.nameTable[itemId][0], left + 32, 30 + i * rowStep + 2, false, 16618855, 0, 5);
            // The three rating icons fill at counts of 100, 200 and 300, so a count of 250 fills
            // the first two.
            for (int e = 0; e < 3; ++e) {
                int filled;
                if (this.config.armorValues[itemId] >= e * 100 + 100) {
                    filled = 1;
                } else {
                    filled = 0;
                }
                this.drawRatingIcon(left + 64 + 20 + e * 19, 30 + i * rowStep, filled);
            }
            BinaryUtil.resetClip();
            DrawUtil.drawSlantBar(left - 25, barY, 114, 8, 2, 10187850);
            DrawUtil.drawSlantBarOutline(left - 25, barY + 1, 112, 5, 1, 13938560);
            // The bar shows progress within the current hundred and is full at 300 or more: 250
            // draws 50 of 100, and 350 draws 100.
            this.drawBloodlineBar(left - 25 + 3, barY + 2, this.config.armorValues[itemId] >= 300 ? 100 : this.config.armorValues[itemId] % 100, 100, 107);
            // limitLevel is the next hundred to reach, capped at 3: a count of 50 gives 1 (100),
            // 250 gives 3 (300), and 350 stays at 3 (300).
            int star = 0;
            while (star < 3 && this.config.armorValues[itemId] >= 100 + star * 100) {
                ++star;
            }
            int limitLevel = ++star > 3 ? 3 : star;
            // Right-aligned "count/limit" text drawn from right to left.
            int limitWidth = Config.drawNumber(numberImage, limitLevel * 100, right, barY, 1, 1) + 2;
            int totalWidth = limitWidth + (Config.drawNumber(numberImage, -1, right - limitWidth, barY, 1, 1) + 2);
            Config.drawNumber(numberImage, this.config.armorValues[itemId], right - totalWidth, barY, 1, 1);
            barY += rowStep;
        }
        // The corners frame the name box of the selected row, one rowStep per row.
        this.drawCorners(left - 2, 27 + this.cursor * rowStep, 68, rowHeight + 6);
        PointMenuScreen.drawFrame(32, 230, 175, 50);
        this.textBox.draw(GameManager.graphics, 1, 36, 232);
        this.drawPageIndicator(122, 283, this.page, this.itemPageCount);
        Config.drawSoftKeys(uiImage);
    }

    /**
     * The bar length, value * barWidth / max, is drawn in 69 px tiles of bloodlineImage, with a
     * shorter last tile. With barWidth 107 and max 100, a value of 50 gives 53 px in one tile, and
     * 100 gives 107 px as 69 + 38. A value of 0 draws a zero-width tile.
     */
    private void drawBloodlineBar(int x, int y, int value, int max, int barWidth) {
        int segments = value * barWidth / max / 69 + 1;
        for (int i = 0; i < segments; ++i) {
            if (i == segments - 1) {
                BinaryUtil.drawAnchored(this.bloodlineImage, 0, 0, value * barWidth / max % 69, 4, (byte) 0, x + i * 69, y, 0);
                continue;
            }
            BinaryUtil.drawAnchored(this.bloodlineImage, 0, 0, 69, 4, (byte) 0, x + i * 69, y, 0);
        }
    }

    /**
     * Shows page + 1, a separator glyph passed as -1, and totalPages, centered on xCenter. An
     * arrow sits on each side and moves 2 px outward on every fifth frame.
     */
    private void drawPageIndicator(int xCenter, int y, int page, int totalPages) {
        Config.drawNumber(numberImage, -1, xCenter - (Config.digitWidths[Config.digitWidths.length - 1] >> 1), y, 0, 0);
        Config.drawNumber(numberImage, page + 1, xCenter - (Config.digitWidths[Config.digitWidths.length - 1] >> 1) - 5, y, 1, 0);
        Config.drawNumber(numberImage, totalPages, xCenter - (Config.digitWidths[Config.digitWidths.length - 1] >> 1) + 10, y, 0, 0);
        int pulse = 0;
        if (GameManager.frameCount % 5L == 0L) {
            pulse = 2;
        }
        this.drawArrow(xCenter - (25 + pulse), y - 1, (byte) 2);
        this.drawArrow(xCenter + (15 + pulse), y - 1, (byte) 3);
    }

    /**
     * Direction 3 takes the arrow 11 px to the right in uiImage; any other value takes the one at
     * x 0.
     */
    private void drawArrow(int x, int y, byte direction) {
        int sx = 0;
        if (direction == 3) {
            sx += 11;
        }
        BinaryUtil.drawRegionAt(uiImage, sx, 21, 10, 10, (byte) 0, x, y);
        BinaryUtil.drawRegionAt(uiImage, sx, 21, 10, 10, (byte) 0, x, y);
    }

    /**
     * Framed box used by every page: an outer rectangle, then an inset rectangle one pixel inside
     * and 3 px smaller.
     */
    private static void drawFrame(int x, int y, int width, int height) {
        DrawUtil.drawFramedRect(x, y, width, height, 10187850);
        DrawUtil.drawInsetRect(x + 1, y + 1, width - 3, height - 3, 13938560);
    }

    /**
     * Type icons are 21 px squares stacked in one column. Index 4 comes from the next column, at
     * the fourth square down.
     */
    private void drawTypeIcon(int x, int y, int index) {
        if (index == 4) {
            BinaryUtil.drawRegionAt(this.typeIcons, 21, 63, 21, 21, (byte) 0, x, y);
            return;
        }
        BinaryUtil.drawRegionAt(this.typeIcons, 0, index * 21, 21, 21, (byte) 0, x, y);
    }

    /**
     * Level 1 selects the filled icon at y 0, and level 0 the empty one at y 19 of the same
     * column.
     */
    private void drawRatingIcon(int x, int y, int level) {
        BinaryUtil.drawRegionAt(this.typeIcons, 22, 19 - level * 19, 19, 19, (byte) 0, x, y);
    }

    /**
     * Maps the animation step 0 to 7 to a tab spacing of 0 to 48 px, so step 3 gives 48 * 3 / 7 =
     * 20. The side strips grow to six spacings, and each tab sits one spacing below the previous
     * one.
     */
    private void drawTabs(int step, int y) {
        step = 48 * step / 7;
        this.drawVerticalStrip(73, 0, step * 6, (byte) 0);
        this.drawVerticalStrip(160, 0, step * 6, (byte) 1);
        int tab = 0;
        while (tab < 6) {
            this.drawTabHighlight(58, y + tab * step, tab == selectedTab);
            this.drawTabButton(88, y + 5 + tab * step, tab, tab == selectedTab);
            ++tab;
        }
    }

    private void drawTabButton(int x, int y, int index, boolean active) {
        int sx = 0;
        if (active) {
            sx += 64;
        }
        BinaryUtil.drawRegionAt(this.menuImage, sx, 68 + index * 21, 64, 21, (byte) 0, x, y);
    }

    private void drawTabHighlight(int x, int y, boolean active) {
        if (active) {
            BinaryUtil.drawRegionAt(this.menuImage, 0, 0, 126, 36, (byte) 0, x, y);
            return;
        }
        BinaryUtil.drawRegionAt(this.menuImage, 0, 35, 123, 33, (byte) 0, x, y);
    }

    /**
     * Tiles a 7 px wide column of menuImage down to the given height, cutting the last tile to the
     * remainder. A height of 0 draws nothing. With a 100 px image and a height of 288 it draws
     * 100, 100 and 88 px.
     */
    private void drawVerticalStrip(int x, int y, int height, byte flip) {
        if (height != 0) {
            int count = height / this.menuImage.getHeight() + 1;
            for (int i = 0; i < count; ++i) {
                if (i == count - 1) {
                    BinaryUtil.drawRegionAt(this.menuImage, 129, 0, 7, height % this.menuImage.getHeight(), flip, x, y + i * this.menuImage.getHeight());
                    continue;
                }
                BinaryUtil.drawRegionAt(this.menuImage, 129, 0, 7, this.menuImage.getHeight(), flip, x, y + i * this.menuImage.getHeight());
            }
        }
    }

    /**
     * Four 7 px corner marks, each a flipped copy of one region, placed at the corners of the box.
     * They move 1 px outward on every fifth frame.
     */
    private void drawCorners(int x, int y, int width, int height) {
        int dx = 0;
        int dy = 0;
        if (GameManager.frameCount % 5L == 0L) {
            ++dx;
            ++dy;
        }
        BinaryUtil.drawRegionAt(this.typeIcons, 22, 38, 7, 7, (byte) 0, x - dx, y - dy);
        BinaryUtil.drawAnchored(this.typeIcons, 22, 38, 7, 7, (byte) 1, x + width + dx, y - dy, 1);
        BinaryUtil.drawAnchored(this.typeIcons, 22, 38, 7, 7, (byte) 2, x - dx, y + height + dy, 2);
        BinaryUtil.drawAnchored(this.typeIcons, 22, 38, 7, 7, (byte) 3, x + width + dx, y + height + dy, 3);
    }

    /**
     * Drops the references to the shared images and disposes the portrait, then requests garbage
     * collection when Config.gcEnabled is set. portrait must be non-null here, so loadImages() has
     * to have run.
     */
    private void releaseImages() {
        this.bgImage = null;
        this.menuImage = null;
        this.typeIcons = null;
        this.backImage = null;
        this.numberImage = null;
        uiImage = null;
        this.portrait.dispose();
        if (Config.gcEnabled) {
            System.gc();
        }
    }
}
