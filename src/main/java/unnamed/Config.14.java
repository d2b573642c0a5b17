/*
 * Runs the in-game purchase screens and the help tips for a J2ME game. setState opens a purchase
 * screen for item index 0 to 5 and saves the screen to return to; loadPageData fetches a new SMS
 * order when none is in progress. Each frame updateState reads input and the SmsSender result, and
 * drawScreen renders the text that buildMessage assembles. Per-item order data is static and kept
 * in parallel arrays indexed by currentIndex. saveData and loadData must read and write those
 * arrays in the same order, and onPhaseEnd grants the reward once an order completes.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import midlet.AFantasyMidlet;

public final class Config {
    public GameManager engine;
    public WorldMap level;
    public ObjectList items = new ObjectList();
    public ObjectList effects = new ObjectList();
    public ObjectList items2 = new ObjectList();
    public ObjectList clickedKeys = new ObjectList();
    /**
     * Starting screen state; setState copies the old value into difficulty before overwriting it,
     * so that it can be restored later.
     */
    public byte state = 51;
    /**
     * Holds the state that was active before the last setState call; updateState assigns it back
     * to state when a purchase screen closes.
     */
    public static byte difficulty;
    public TextRenderer background = new TextRenderer(PointMenuScreen.lineHeight, 0, 1);
    public Grid fileStore;
    public static boolean paused;
    private AFantasyMidlet midlet;
    private byte cursorX2;
    private byte cursorY;
    private boolean dirty;
    public byte bufferStart;
    public byte ammo;
    public byte[] autoFireFlags;
    public int points;
    public int bonus;
    /**
     * Bit (n - 1) set means help topic n has already been shown, so showHelp never shows it twice.
     */
    private int doneMask;
    public boolean gameOver;
    public byte bossDefeated;
    public int gold;
    public int elapsed;
    private int endTimer;
    private static final int HUD_HEIGHT;
    private static final int baseY;
    private int centerX;
    private int cameraX3;
    private int cameraY;
    private int range;
    private int effectTimer;
    private boolean dialogOpen;
    private byte dialogState;
    private int helpTimer;
    private byte helpStep;
    public static final int bannerHeight;
    public static boolean canAdvance;
    public boolean autoPending;
    public SmsSender dialog2;
    /**
     * Purchase screen phase: 1 shows the offer and sends messages, 2 shows the success result, 3
     * shows the failure result.
     */
    public static byte phase;
    public static int currentIndex;
    /**
     * One row per item. Index 0 is the number of messages the order needs and index 1 the number
     * sent so far. Index 2 counts completed orders, index 3 is the count compared against it, and
     * index 4 becomes 1 once they are equal.
     */
    public static byte[][] pageStatus;
    public static PayOrder lastResult;
    public static String[] titles;
    public static String[] numbers;
    public static String[] replyTexts;
    public static String[] extras;
    private static String[] serviceNotes;
    public static boolean[] isCharged;
    /**
     * Set after the first message of a charged order is sent, and cleared when the order completes
     * or is abandoned.
     */
    public static boolean[] isPending;
    private static int[] feePerPage;
    /**
     * True from sendSmsAsync until dialog2 reports a result; while it is set, drawScreen shows
     * only a status line and input is ignored.
     */
    private boolean waitingReply;
    /**
     * True when the pager shows its last page, which turns the confirm key from paging into
     * sending.
     */
    public boolean lastPage;
    public boolean carbonGained;
    private int extraDamage;
    private int bonusPoints;
    private int bonusGold;
    public TextRenderer pager;
    /**
     * One-based page shown by pager, kept between 1 and pager.lineCount by updateState.
     */
    public int pageNo;

    // Help topic n is marked done by bit (n - 1) of doneMask.
    private boolean isDone(int mask) {
        // The loop visits bits 1 to 32 and returns true only when bit i is set and i equals mask,
        // so mask 3 tests value 4 and any mask outside 1..32 returns false.
        for (int i = 1; i <= 32; ++i) {
            int bit = 1 << i - 1;
            if ((this.doneMask & bit) == 0 || i != mask) continue;
            return true;
        }
        return false;
    }

    /**
     * Shows help topic mode at most once per doneMask. Topic 1 also needs an active enemy and
     * topic 3 needs a target, otherwise it returns without marking the topic done, so it can be
     * retried later.
     */
    private void showHelp(byte mode) {
        if (this.gameOver) {
            return;
        }
        if (this.isDone(mode)) {
            return;
        }
        if (this.isBoosted()) {
            return;
        }
        switch (mode) {
            case 1: {
                if (!this.hasActiveEnemyOnLevel()) {
                    return;
                }
                break;
            }
            case 3: {
                if (this.findNearestTarget()) break;
                return;
            }
        }
        // Marking the topic before loading means a failed or repeated call still won't show it
        // again.
        this.doneMask |= 1 << mode - 1;
        this.dialogOpen = true;
        this.dialogState = mode;
        this.helpTimer = 0;
        this.helpStep = 1;
        // Loads the section of the guide file keyed by the topic number and lays it out 160 pixels
        // wide, in a box 5 pixels shorter than bannerHeight.
        this.background.loadTextFromJar("/help/guide.txt", 3, String.valueOf(mode));
        this.background.layout(PointMenuScreen.font, 1, 160, bannerHeight - 5);
        this.fileStore.kind = 0;
        this.fileStore.delay = 0;
    }

    /**
     * Draws a title and a double rule under it, and returns the y where content may start. With
     * lineHeight 14 the first rule is at 40 + 16 = 56 and the second at 59, and the method returns
     * 64.
     */
    public static int drawTitleBar(String title) {
        BinaryUtil.clearTop();
        int textY = 40;
        int headerH = PointMenuScreen.lineHeight + 2;
        int baseline = textY;
        int sepY = baseline + headerH;
        int lineW = 70;
        int sx = 40;
        DrawUtil.drawOutlinedText(title, sx + 5, textY, false, 16618855, 0, 0);
        DrawUtil.drawFramedRect(sx, sepY, lineW, 2, 10054983);
        DrawUtil.drawFramedRect(sx, sepY += 3, lineW, 1, 10054983);
        sepY += 5;
        return sepY;
    }

    private void checkAutoAdvance() {
        // Fires only once: it opens the purchase screen for item 1 (state 50) when item 2's order
        // is marked done and item 1's is not, and it clears autoPending so it won't repeat.
        if (canAdvance && autoPending
                && autoFireFlags[2] == 1 && !gameOver
                && pageStatus[2][4] == 1 && pageStatus[1][4] == 0 && autoPending) {
            setState((byte) 50, 1);
            autoPending = false;
        }
    }

    /**
     * Opening the current state again does nothing, so the saved previous state is not overwritten
     * by itself.
     */
    public final void setState(byte state, int id) {
        if (this.state == state) {
            return;
        }
        difficulty = this.state;
        this.state = state;
        phase = 1;
        currentIndex = id;
        pageNo = 1;
        lastPage = false;
        // Runs after currentIndex is set, because loadPageData reads the item's row through it.
        loadPageData();
    }

    // Fetches a new SMS order for the current item once all its messages are sent.
    private static void loadPageData() {
        // Item parameter passed to PayCodeResolver per item index; the index also selects the row,
        // so only indices 0 to 5 are valid.
        int[] cfg = new int[]{2, 2, 2, 2, 0, 2};
        // A new order is fetched only when required minus sent is zero, i.e. none is in progress;
        // a half-sent order is kept as is.
        if (pageStatus[currentIndex][0] - pageStatus[currentIndex][1] == 0) {
            lastResult = PayCodeResolver.buildOrder("102", "005", "00", "000",
                    "" + cfg[currentIndex]);
            titles[currentIndex] = lastResult.name;
            numbers[currentIndex] = lastResult.label;
            // When both name and label are present the order counts as charged and needs width + 1
            // messages; with width 2 that is 3, of which buildMessage shows 2 as paid.
            if (titles[currentIndex] != null && numbers[currentIndex] != null) {
                replyTexts[currentIndex] = lastResult.path;
                extras[currentIndex] = lastResult.text;
                serviceNotes[currentIndex] = lastResult.value;
                feePerPage[currentIndex] = lastResult.height;
                int n = lastResult.width;
                isCharged[currentIndex] = true;
                pageStatus[currentIndex][0] = (byte) (n + 1);
            } else {
                replyTexts[currentIndex] = lastResult.path;
                extras[currentIndex] = lastResult.text;
                serviceNotes[currentIndex] = lastResult.value;
                feePerPage[currentIndex] = lastResult.height;
                int n = lastResult.width;
                isCharged[currentIndex] = false;
                pageStatus[currentIndex][0] = (byte) n;
            }
        }
    }

    /**
     * Writes six fixed-size records; loadData reads the same fields in the same order, so both
     * must change together.
     */
    private static void saveData(DataOutputStream out) {
        try {
            for (int i = 0; i < 6; ++i) {
                // writeUTF throws NullPointerException on null, so the two fields that may be
                // unset get a placeholder before writing.
                if (titles[i] == null) {
                    titles[i] = "10086";
                }
                if (numbers[i] == null) {
                    numbers[i] = "10086";
                }
                out.writeUTF(titles[i]);
                out.writeUTF(numbers[i]);
                out.writeUTF(replyTexts[i]);
                out.writeUTF(extras[i]);
                out.writeUTF(serviceNotes[i]);
                out.writeBoolean(isCharged[i]);
                out.writeBoolean(isPending[i]);
                out.writeInt(feePerPage[i]);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the six records written by saveData; on an IOException the arrays keep whatever was
     * read before it.
     */
    private static void loadData(DataInputStream in) {
        try {
            for (int i = 0; i < 6; ++i) {
                titles[i] = in.readUTF();
                numbers[i] = in.readUTF();
                replyTexts[i] = in.readUTF();
                extras[i] = in.readUTF();
                serviceNotes[i] = in.readUTF();
                isCharged[i] = in.readBoolean();
                isPending[i] = in.readBoolean();
                feePerPage[i] = in.readInt();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void updateState() {
        switch (phase) {
            case 1: {
                // While waiting, nothing happens until dialog2 reports. A failure sends the screen
                // to phase 3 at once, and a success is acted on only once done is also set.
                if (this.waitingReply) {
                    if (this.dialog2.success) {
                        if (this.dialog2.done) {
                            this.waitingReply = false;
                            this.pageNo = 1;
                            this.lastPage = false;
                            int n = 1;
                            byte[] byArray = pageStatus[currentIndex];
                            // Counts one more sent message. When sent reaches required, the row is
                            // reset so that loadPageData will fetch a fresh order, and the
                            // completed-order counter goes up.
                            byArray[n] = (byte) (byArray[n] + 1);
                            if (pageStatus[currentIndex][1] == pageStatus[currentIndex][0]) {
                                pageStatus[currentIndex][1] = 0;
                                pageStatus[currentIndex][0] = 0;
                                isPending[currentIndex] = false;
                                n = 2;
                                byte[] byArray2 = pageStatus[currentIndex];
                                byArray2[n] = (byte)(byArray2[n] + 1);
                                // Reaching the count stored at index 3 marks the item done, which
                                // tickProgress and checkAutoAdvance read.
                                if (pageStatus[currentIndex][2] == pageStatus[currentIndex][3]) {
                                    pageStatus[currentIndex][4] = 1;
                                    pageStatus[currentIndex][0] = 0;
                                    isPending[currentIndex] = false;
                                }
                                phase = 2;
                                onPhaseEnd();
                            }
                            // After a reset the sent count is 0, so this marks pending only for a
                            // charged order that has just sent its first message.
                            if (isCharged[currentIndex] && pageStatus[currentIndex][1] == 1) {
                                isPending[currentIndex] = true;
                            }
                            // Persists progress after every successful message, not just when the
                            // order completes.
                            saveSettings();
                        }
                    } else {
                        phase = 3;
                        this.waitingReply = false;
                    }
                } else if (this.hasFlag(4096) || GameManager.isTapLeftMid()) {
                    flushScreen();
                    // Item 4 sends no message; confirm completes it directly and onPhaseEnd
                    // decides the outcome.
                    if (currentIndex == 4) {
                        phase = 2;
                        onPhaseEnd();
                    } else if (this.lastPage) {
                        this.waitingReply = true;
                        this.dialog2.sendSmsAsync();
                    } else {
                        // Moves forward one page and stays on the last one: with lineCount 3, page
                        // 2 becomes 3 and sets lastPage, and page 3 stays 3.
                        int n = this.pageNo;
                        this.pageNo = n + 1;
                        this.pageNo = n >= this.pager.lineCount ? this.pager.lineCount : this.pageNo;
                        if (this.pageNo >= this.pager.lineCount) {
                            this.lastPage = true;
                        }
                    }
                } else if (this.hasFlag(8192) || GameManager.isTapRightMid()) {
                    flushScreen();
                    switch (currentIndex) {
                        case 0: {
                            this.releaseStage();
                            this.setSceneState((byte) 40);
                            break;
                        }
                        case 1: 
                        case 2: 
                        case 3: 
                        case 4: 
                        case 5: {
                            this.state = difficulty;
                            break;
                        }
                    }
                    // Clears an abandoned order only if no paid message went out: a charged order
                    // allows the one extra message it counts, and an uncharged one needs zero
                    // sent. Otherwise the order is kept so progress is not lost.
                    if (isCharged[currentIndex]) {
                        if (pageStatus[currentIndex][1] <= 1) {
                            byte[] byArray = pageStatus[currentIndex];
                            pageStatus[currentIndex][0] = 0;
                            byArray[1] = 0;
                            isPending[currentIndex] = false;
                            saveSettings();
                        }
                    } else if (pageStatus[currentIndex][1] == 0) {
                        byte[] byArray = pageStatus[currentIndex];
                        pageStatus[currentIndex][0] = 0;
                        byArray[1] = 0;
                        isPending[currentIndex] = false;
                        saveSettings();
                    }
                } else if (this.hasFlag(16) || GameManager.isExpired()) {
                    // Moves back one page, never below 1: page 3 becomes 2 and page 1 stays 1;
                    // lastPage is then recomputed against lineCount.
                    int n = this.pageNo;
                    this.pageNo = n + -1;
                    this.pageNo = n <= 1 ? 1 : this.pageNo;
                    if (this.pageNo >= this.pager.lineCount) {
                        this.lastPage = true;
                    } else {
                        this.lastPage = false;
                    }
                } else if (this.hasFlag(64) || GameManager.isExpired()) {
                    int n = this.pageNo;
                    this.pageNo = n + 1;
                    this.pageNo = n >= this.pager.lineCount ? this.pager.lineCount : this.pageNo;
                    if (this.pageNo >= this.pager.lineCount) {
                        this.lastPage = true;
                    } else {
                        this.lastPage = false;
                    }
                }
                break;
            }
            // The result screens close on either soft key and return to the previous state.
            case 2: {
                if (this.hasFlag(8192) || GameManager.isTapRightMid()) {
                    flushScreen();
                } else {
                    if (!this.hasFlag(4096) && !GameManager.isTapLeftMid()) break;
                    flushScreen();
                }
                this.state = difficulty;
                break;
            }
            case 3: {
                if (this.hasFlag(8192) || GameManager.isTapRightMid()) {
                    flushScreen();
                } else {
                    if (!this.hasFlag(4096) && !GameManager.isTapLeftMid()) break;
                    flushScreen();
                }
                // On failure, item 0 also releases the stage and goes to scene state 40 instead of
                // returning to the previous state.
                switch (currentIndex) {
                    case 0: {
                        this.releaseStage();
                        this.setSceneState((byte) 40);
                        return;
                    }
                }
                this.state = difficulty;
            }
        }
    }

    /**
     * Grants the reward for the completed item. Items 2, 3 and 5 add fixed points, and item 1
     * raises extraDamage and bonusGold.
     */
    private void onPhaseEnd() {
        switch (currentIndex) {
            case 0: {
                this.resetAndExit();
                break;
            }
            case 1: {
                ++extraDamage;
                bonusGold += 100;
                break;
            }
            case 2: {
                this.points += 500;
                break;
            }
            case 3: {
                this.points += 1000;
                break;
            }
            case 4: {
                // Item 4 exchanges 2000 points for one bonus. carbonGained records the outcome so
                // that drawScreen can pick the matching result text; with 1500 points nothing is
                // spent.
                if (this.points >= 2000) {
                    this.carbonGained = true;
                    this.points -= 2000;
                    ++this.bonus;
                    break;
                }
                this.carbonGained = false;
                break;
            }
            case 5: {
                this.bonusPoints += 50;
                this.points += 200;
            }
        }
    }

    private void tickProgress() {
        // Once item 1 is marked done, gold rises by 1 every 8 frames up to 100, so going from 0 to
        // 100 takes 800 frames.
        if (pageStatus[1][4] == 1 && this.gold < 100 && GameManager.frameCount % 8L == 0L) {
            ++this.gold;
        }
    }

    /**
     * Reward for item 0: resets cursorY, restores bufferStart from ammo, sets energy to 100 and
     * action state 0.
     */
    private void resetAndExit() {
        this.cursorY = 0;
        this.bufferStart = this.ammo;
        this.changeEnergy(100);
        this.applyActionState((byte) 0);
    }

    private void drawScreen() {
        GameManager.graphics.setColor(0);
        // Clears the whole 240x320 screen before drawing, so no earlier frame shows through.
        GameManager.graphics.fillRect(0, 0, 240, 320);
        if (this.waitingReply) {
            GameManager.graphics.setColor(16777215);
            // Anchor 33 is HCENTER | BOTTOM, so the text is centred on x 120 with its bottom at y
            // 160.
            GameManager.graphics.drawString("\u7834\u89e3\u77ed\u4fe1\u4e2d...", 120, 160, 33);
            return;
        }
        String s = "\u65e0\u63cf\u8ff0";
        switch (phase) {
            case 1: {
                s = this.buildMessage();
                break;
            }
            // Result phases force a single page shown as the last page, so that either soft key
            // closes them.
            case 2: {
                this.pageNo = 1;
                this.lastPage = true;
                // For item 4, carbonGained set by onPhaseEnd selects one of two result texts.
                if (currentIndex == 4) {
                    this.lastPage = true;
                    s = this.carbonGained ? "\u64cd\u4f5c\u6210\u529f\uff0c\u83b7\u5f97\u4e00\u84dd\u8272\u78b3\u3002\u8bf7\u6ce8\u610f\u5b58\u76d8\uff01" : "\u78b3\u4e0d\u8db3\uff0c\u64cd\u4f5c\u5931\u8d25\uff0c\u53ef\u4ee5\u8d2d\u4e70\u5929\u8d50\u795e\u78b3\u6765\u83b7\u5f97\u66f4\u591a\u78b3\u3002";
                } else {
                    s = "\u6210\u529f\u7834\u89e3\u77ed\u4fe1\uff0c\u8c22\u8c22\u4f7f\u7528\uff01\u8bf7\u6ce8\u610f\u5b58\u76d8\uff01";
                }
                break;
            }
            case 3: {
                this.pageNo = 1;
                this.lastPage = true;
                s = "\u8bf7\u68c0\u67e5\u7f51\u7edc\uff0c\u77ed\u4fe1\u7834\u89e3\u5931\u8d25\uff01";
            }
        }
        this.drawFrameBox(20, 20, 200, 280, 0);
        GameManager.graphics.setColor(0);
        // Text is laid out again every frame, 180 wide and 260 - lineHeight high, and page pageNo
        // is drawn at (30, 30).
        this.pager.setText(s);
        this.pager.layout(PointMenuScreen.font, 1, 180, 260 - PointMenuScreen.lineHeight);
        this.pager.draw(GameManager.graphics, this.pageNo, 30, 30);
        // Resets the clip after pager.draw so that the page indicator and soft key labels below
        // the text area remain visible.
        GameManager.graphics.setClip(0, 0, 240, 320);
        GameManager.graphics.setColor(0);
        GameManager.graphics.drawString("<" + this.pageNo + "/" + this.pager.lineCount + ">", 120, 298, 33);
        GameManager.graphics.setClip(0, 0, 240, 320);
        GameManager.graphics.setColor(0);
        // The left soft key label follows what confirm will do: item 4 and the result phases use
        // one label, the last offer page uses a second label that goes with sending, and earlier
        // pages use a third label that goes with paging.
        if (currentIndex == 4) {
            DrawUtil.drawOutlinedText("\u786e\u5b9a", 25, 295, false, 16618855, 0, 2);
        } else if (this.lastPage || this.pageNo >= this.pager.lineCount) {
            if (phase == 2 || phase == 3) {
                DrawUtil.drawOutlinedText("\u786e\u5b9a", 25, 295, false, 16618855, 0, 2);
            } else {
                DrawUtil.drawOutlinedText("\u70b9\u64ad", 25, 295, false, 16618855, 0, 2);
            }
        } else {
            DrawUtil.drawOutlinedText("\u4e0b\u4e00\u9875", 25, 295, false, 16618855, 0, 2);
        }
        DrawUtil.drawOutlinedText("\u8fd4\u56de", 215, 295, false, 16618855, 0, 3);
    }

    /**
     * Assembles the offer text for currentIndex. Each paid item joins its description with the fee
     * per message, the paid count, the total, the service note, the sent count and the remaining
     * count.
     */
    private String buildMessage() {
        String s = "";
        String s2 = null;
        String s3 = "";
        int paid = 0;
        // For a charged order one message is left out of the paid count: with required 3 and a fee
        // of 2, the text shows 2 messages and a total of 4.
        if (isCharged[currentIndex]) {
            paid = 1;
            s3 = "\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002";
            s2 = "\u9700\u7834\u89e31\u6761\u514d\u8d39\u77ed\u4fe1\u548c2\u6761\u6536\u8d39\u77ed\u4fe1\u3002";
        } else {
            s2 = "\u9700\u7834\u89e31\u6761\u6536\u8d39\u77ed\u4fe1\u3002";
        }
        switch (currentIndex) {
            case 0: {
                // The remaining count is required minus sent; with required 3 and 1 sent it shows
                // 1 sent and 2 remaining.
                s = "   \u70b9\u51fb\u201c\u70b9\u64ad\u201d,\u60a8\u5c06\u53ef\u5728\u4e16\u754c\u4e4b\u6811\u7684\u5b88\u62a4\u4e0b\u83b7\u5f97\u5b8c\u5168\u91cd\u751f\uff0c\u540c\u65f6\u6012\u6c14\u5168\u6ee1\u3002" + s2 + "\u4fe1\u606f\u8d39" + feePerPage[currentIndex] + "\u5143/\u6761\uff0c\u5171" + (pageStatus[currentIndex][0] - paid) + "\u6761,\u5408\u8ba1" + (pageStatus[currentIndex][0] - paid) * feePerPage[currentIndex] + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u70b9\u64ad\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000.\\n   " + serviceNotes[currentIndex] + "\\n" + "\u60a8\u5df2\u7ecf\u7834\u89e3" + pageStatus[currentIndex][1] + "\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u7834\u89e3" + (pageStatus[currentIndex][0] - pageStatus[currentIndex][1]) + "\u6761\u3002" + s3;
                break;
            }
            case 1: {
                s = "   \u70b9\u51fb\u201c\u70b9\u64ad\u201d,\u60a8\u5c06\u4e60\u5f97\u81ea\u7136\u4e4b\u529b\u53ef\u4ee5\u63d0\u9ad8\u6012\u6c14\u503c\u83b7\u53d6\u901f\u5ea6\u5e76\u4e14\u80fd\u591f\u81ea\u52a8\u6da8\u6ee1\uff0c\u5e76\u53ef\u4ee5\u589e\u52a02\u500d\u78b3\u6389\u7387\u3002" + s2 + "\u4fe1\u606f\u8d39" + feePerPage[currentIndex] + "\u5143/\u6761\uff0c\u5171" + (pageStatus[currentIndex][0] - paid) + "\u6761,\u5408\u8ba1" + (pageStatus[currentIndex][0] - paid) * feePerPage[currentIndex] + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u70b9\u64ad\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000.\\n   " + serviceNotes[currentIndex] + "\\n" + "\u60a8\u5df2\u7ecf\u7834\u89e3" + pageStatus[currentIndex][1] + "\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u7834\u89e3" + (pageStatus[currentIndex][0] - pageStatus[currentIndex][1]) + "\u6761\u3002" + s3;
                break;
            }
            case 2: {
                s = "   \u70b9\u51fb\u201c\u70b9\u64ad\u201d,\u60a8\u5c06\u4f53\u9a8c\u5b8c\u6574\u6e38\u620f,\u8e0f\u4e0a\u6210\u957f\u4e4b\u8def,\u963b\u6b62\u4e16\u754c\u88ab\u7834\u574f\u3002\u5e76\u9644\u8d60500\u78b3\u3002" + s2 + "\u4fe1\u606f\u8d39" + feePerPage[currentIndex] + "\u5143/\u6761\uff0c\u5171" + (pageStatus[currentIndex][0] - paid) + "\u6761,\u5408\u8ba1" + (pageStatus[currentIndex][0] - paid) * feePerPage[currentIndex] + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u70b9\u64ad\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000.\\n   " + serviceNotes[currentIndex] + "\\n" + "\u60a8\u5df2\u7ecf\u7834\u89e3" + pageStatus[currentIndex][1] + "\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u7834\u89e3" + (pageStatus[currentIndex][0] - pageStatus[currentIndex][1]) + "\u6761\u3002" + s3;
                break;
            }
            case 3: {
                s = "   \u70b9\u51fb\u201c\u70b9\u64ad\u201d,\u60a8\u5c06\u83b7\u53d61000\u78b3\uff0c\u5f53\u524d\u5b58\u6863\u6709\u6548\u3002" + s2 + "\u4fe1\u606f\u8d39" + feePerPage[currentIndex] + "\u5143/\u6761\uff0c\u5171" + (pageStatus[currentIndex][0] - paid) + "\u6761,\u5408\u8ba1" + (pageStatus[currentIndex][0] - paid) * feePerPage[currentIndex] + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u70b9\u64ad\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000.\\n   " + serviceNotes[currentIndex] + "\\n" + "\u60a8\u5df2\u7ecf\u7834\u89e3" + pageStatus[currentIndex][1] + "\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u7834\u89e3" + (pageStatus[currentIndex][0] - pageStatus[currentIndex][1]) + "\u6761\u3002" + s3;
                break;
            }
            case 5: {
                s = "   \u70b9\u51fb\u201c\u70b9\u64ad\u201d,\u60a8\u5c06\u9886\u609f\u529b\u91cf\u7684\u771f\u8c1b\u4f7f\u5f97\u4f60\u6240\u9020\u6210\u7684\u4f24\u5bb3\u5927\u5e45\u63d0\u5347\uff0c\u6bcf\u6b21\u63d0\u9ad850%\uff0c\u6700\u9ad8\u81f3200%\uff0c\u9644\u8d60200\u78b3\uff08\u8d2d\u4e70\u4e0a\u96504\u6b21\uff09,\u672c\u6b21\u5b58\u6863\u6709\u6548\u3002" + s2 + "\u4fe1\u606f\u8d39" + feePerPage[currentIndex] + "\u5143/\u6761\uff0c\u5171" + (pageStatus[currentIndex][0] - paid) + "\u6761,\u5408\u8ba1" + (pageStatus[currentIndex][0] - paid) * feePerPage[currentIndex] + "\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u70b9\u51fb\u201c\u70b9\u64ad\u201d\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000.\\n   " + serviceNotes[currentIndex] + "\\n" + "\u60a8\u5df2\u7ecf\u7834\u89e3" + pageStatus[currentIndex][1] + "\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u7834\u89e3" + (pageStatus[currentIndex][0] - pageStatus[currentIndex][1]) + "\u6761\u3002" + s3;
                break;
            }
            case 4: {
                // Item 4 has a single page with no fee text, so setting lastPage lets the first
                // confirm finish it.
                this.lastPage = true;
                s = "\u6d88\u80172000\u78b3\u51dd\u805a\u5176\u4e2d\u7cbe\u534e\uff0c\u53d6\u5f971\u4e2a\u84dd\u8272\u78b3\u3002";
                break;
            }
            // Any index outside 0 to 5 gets the fallback text that drawScreen also starts from.
            default: {
                s = "\u65e0\u63cf\u8ff0";
            }
        }
        return s;
    }

} // end of Config
