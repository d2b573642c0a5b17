/*
 * Holds the shared game state (engine, player, unit and effect lists, HUD images, timers) and
 * draws HUD pieces such as glyph numbers, progress bars and the timer gauge. It also runs a
 * multi-step special-move sequence for player mode 16 and computes the damage that sequence and
 * other skills deal. The special move is driven by comboStep and endTimer, which advance once per
 * call, and by autoMode, which setPendingAction sets and which gates the frame counters and unit
 * effect animations. Images are loaded on first use and dropped by resetState, so the draw methods
 * reload them afterwards.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class Config {
    public GameManager engine;
    public UiLayout player;
    public ChapterMenu actionBar;
    // 전투 시스템 — 충돌/데미지 계산
    public MonsterBrain collider;
    // 오브젝트 컬렉션
    public ObjectList units = new ObjectList();
    public ObjectList items2 = new ObjectList();
    public ObjectList effects = new ObjectList();
    public ObjectList shots = new ObjectList();
    public ObjectList queued = new ObjectList();
    private Animation introAnim;
    public static byte difficulty;
    public TextRenderer dialog;
    public Grid fileStore;
    private boolean running = true;
    private boolean lightEffectEnabled = false;
    /**
     * Parallel glyph tables indexed by digit value: the source x and the width of each glyph in
     * the number sprite sheet, where index 10 is the extra glyph drawNumber uses when num is -1.
     */
    public static final int[] digitOffsets = {0, 7, 12, 18, 24, 30, 36, 42, 48, 54, 60};
    public static final byte[] digitWidths = {5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 7};
    /**
     * Set to -1 once the special move has hit a unit, and back to 0 at animation frame 12 in step
     * 3.
     */
    private int strikeState;
    private int cursorIndex;
    private int aimTimer;
    private int cooldown2;
    public Image infoIcon;
    public byte difficulty2;
    private int attackCooldown2;
    public int[] armorValues;
    private int menuState;
    private int hitTimer;
    public int dragX;
    public int dragY;
    public int chargeLevel;
    private int chargeTimer;
    public static int flashCount;
    public static boolean introActive;
    /**
     * Current step of the special move: -1 leaves updateIntro idle, and 0 to 3 select the
     * strike/fade, flash, split and finish steps.
     */
    private int comboStep;
    /**
     * Per-call counter shared by step 0 (fade levels 0 to 2) and step 2 (split keyframes 0 to 8);
     * each step resets it on exit.
     */
    private int endTimer;
    /**
     * Fade amount passed to DrawUtil.fillBackground in step 0; it climbs 25, 75, 175 over three
     * calls.
     */
    private int aimAngle;
    private static int[] charIndices;
    /**
     * Per-icon vertical drop in pixels; it must be at least as long as charIndices, because
     * drawIcons indexes both with the same i.
     */
    private int[] charOffsets;
    /**
     * -1 means no pending action; while it holds -1 or 0, the split counter and the unit effect
     * animations advance, and any other value freezes them.
     */
    private int autoMode;
    private int pendingAction;
    private int burstTimer;
    private Image clockImage;
    private Image dialogBg;
    public Image bannerImage2;
    private Image shadowImage;
    private static final int HUD_HEIGHT;
    private byte cursorFrameReset;
    public int barHeight;
    private int bonusPoints;

    /**
     * Draws the gauge frame, then refills only the empty part of the bar by clipping to the right
     * of the filled width. maxValue must be nonzero or the division throws. Example: value 50 of
     * 100 gives progressWidth 51, so the clip starts 51 pixels into the bar and spans 163 - 51 =
     * 112 pixels.
     */
    private static void drawProgressBar(Image img, int col, int row, int value, int maxValue) {
        final int w = 14; // 프레임 너비
        final int height = 4; // 바 높이
        final int middleWidth = 163;
        // 103 is the pixel length of the fillable bar, so a full value reaches the bar's end.
        final int progressWidth = 103 * value / maxValue;
        BinaryUtil.drawRegionAt(img, 14, 0, 163, img.getHeight(), (byte) 0, col, row);
        col += 35; // 내부 오프셋
        row += 12; // 시작 Y 보정
        // Every tile drawn below is cut to this region, so only the unfilled part beyond
        // progressWidth shows the tile graphic.
        BinaryUtil.setClip(col + progressWidth, row, middleWidth - progressWidth, height);

        for (int i = 0; i < 8; i++) {
            // Eight 14-pixel tiles cover 112 pixels, and only the last pass (8 * 14 = 112 > 103)
            // moves col left by 9, so that tile ends at 103; the shift persists in col afterwards.
            if ((i + 1) * w > 103) col -= ((i + 1) * w) - 103;
            BinaryUtil.drawRegion(img, 0, 19, w, height, (byte) 0, col + (i * w), row);
        }
        // col here still carries the 9-pixel leftward shift applied on the loop's last pass.
        BinaryUtil.drawRegionAt(img, 0, 4, w, w, (byte) 0, col + progressWidth, row - 7); // 마지막 캡 핸들

    }
    public final void resetSelection() {
        menuState = 0;
        hitTimer = 0;
    }
    private void resetDrag() {
        dragX = dragY = 0;
    }
    public final void resetState() {
        // -1 keeps updateIntro's step switch on its default branch until the animation again
        // finishes frame 6.
        comboStep  = -1;
        flashCount = 0;
        endTimer   = 0;
        aimAngle   = 0;
  
        // Clears any pending action, so autoMode returns to -1 and the frame counters gated on it
        // can run again.
        setPendingAction(0);
        // Dropped images are reloaded on demand, as drawTimer does for bannerImage2; actionBar
        // must be non-null here.
        dialogBg = bannerImage2 = shadowImage = infoIcon = null;
        introActive = false;
        actionBar.enemyNumberImage = null;
    }

    /**
     * 숫자를 이미지로 렌더링
     *
     * @param img      숫자 폰트 스프라이트시트
     * @param num      표시할 숫자 (-1이면 마지막 글리프 출력)
     * @param x 기준 X좌표
     * @param y 기준 Y좌표
     * @param mode     0이면 x에서 시작하도록, 그 외에는 x에서 끝나도록 그림 (-1일 때는 앵커로 사용)
     * @param interval 숫자 간 간격 (픽셀)
     * @return int    실제 그려진 가로 픽셀 길이
     */
    public static int drawNumber(Image img, int num, int x, int y, int mode, int interval) {
        int totalWidth = 0;
        // -1 draws only the extra glyph (index 10), anchored by mode, and reports its 7-pixel
        // width.
        if (num == -1) {
            BinaryUtil.drawAnchored(img, digitOffsets[digitOffsets.length - 1], 0,
                    digitWidths[digitOffsets.length - 1], img.getHeight(), (byte) 0, 
                    x, y, mode);
            return digitWidths[digitOffsets.length - 1];
        }

        // For mode 0 the loop below draws right to left, so x is first pushed to the right edge of
        // the whole number; any other mode leaves x as the right edge.
        switch (mode) {
            case 0: // 오른쪽에서 왼쪽으로 그리므로 시작 X좌표를 전체 너비만큼 확장
                int index = 0; // 소스 버퍼 인덱스
                int currentDigit = 0;
                // The text buffer is shared static state, so its contents are overwritten on every
                // call.
                PointMenuScreen.textBuffer.setLength(0);
                PointMenuScreen.textBuffer.append(num); // 숫자를 문자열로 변환
                index = PointMenuScreen.textBuffer.length();
                while(index != 0)
                {
                    index--;
                    currentDigit = PointMenuScreen.textBuffer.charAt(index) - '0';
                    // Example: num 42, interval 1, x 10 gives x = 10 + (5 + 1) + (5 + 1) = 22, so
                    // the digits drawn below land at 16 and 10 and the number starts at the
                    // original x.
                    x += digitWidths[currentDigit] + interval; /* 자릿수 너비만큼 X좌표 이동*/
                }
        }

        int digit;
        // A do-while, so 0 still draws a single "0" glyph.
        do {
            // abs keeps the table index non-negative, because % on a negative number yields a
            // negative remainder.
            digit = Math.abs(num % 10);
            totalWidth += digitWidths[digit] + interval;
            // Each digit sits left of the one drawn before it; the returned width counts one
            // interval per digit, including the trailing one.
            BinaryUtil.drawRegionAt(img, digitOffsets[digit], 0,digitWidths[digit], img.getHeight(), (byte) 0,x - totalWidth, y);
        } while ((num /= 10) != 0);
        return totalWidth; // 전체 그려진 너비 반환
    }

    // 플레이어 모드 16의 연출: 타격 판정, 화면 암전, 분할 연출 후 종료 처리
    private void updateIntro() {
        // The whole sequence runs only while the player is in mode 16.
        if (player.mode != 16) {
            return;
        }
        if (isBoosted()) {
            attackCooldown2 = 200;
        }
        // The end of animation frame 6 restarts the sequence at step 0.
        if (player.font.frameIndex == 6 && player.font.isFinished()) {
            comboStep = 0;
        }
        switch (comboStep) {
            case 0:
                if (player.font.frameIndex == 7) {
                    for (int part = 0; part < player.font.currentTicks(); part++) {
                        short kind;
                        // Only animation parts whose field 1 equals 7 act as hit boxes; fields 2
                        // to 5 give the box offset from the player position and its size.
                        if ((kind = player.font.getTicks(part, (byte) 1)) == 7) {
                            int hitX = player.cellWidth + player.font.getTicks(part, (byte) 2);
                            int hitY = player.cellHeight + player.font.getTicks(part, (byte) 3);
                            short hitW = player.font.getTicks(part, (byte) 4);
                            short hitH = player.font.getTicks(part, (byte) 5);
                            for (int n = 0; n < units.size; n++) {
                                MapSprite unit;
                                // Clearing visible after a hit means a unit takes this strike at
                                // most once, even when several hit parts overlap it.
                                if ((unit = (MapSprite) units.get(n)).visible && collider.checkHit(unit, 0, hitX, hitY, hitW, hitH)) {
                                    // Uses damage formula 6, and the hit direction is 3 when
                                    // facing is 2 and 2 otherwise.
                                    collider.takeHit(unit, 0, 0, computeDamage(unit, 6), kind, player.alignment == 2 ? 3 : 2, 0, 0);
                                    unit.visible = false;
                                    strikeState = -1;
                                }
                            }
                        }
                    }
                    applyImpact(attackCooldown2 >> 1, player.alignment);
                }
                // The fade runs on every call of step 0, not only on frame 7, darkening in three
                // stages before moving on.
                switch (endTimer) {
                    case 0:
                        aimAngle = 25;
                        break;
                    case 1:
                        aimAngle = 75;
                        break;
                    case 2:
                        aimAngle = 175;
                        break;
                    default:
                        break;
                }
                BinaryUtil.resetClip();
                DrawUtil.fillBackground(0, aimAngle);
                endTimer++;
                if (endTimer == 3) {
                    comboStep = 1;
                    endTimer = 0;
                    aimAngle = 0;
                    // Dropping the fade cache on exit frees what fillBackground kept for this fade.
                    DrawUtil.pixelBuffer = null;
                    return;
                }
                break;
            case 1:
                // Without the light effect the step only blacks the screen and advances at once.
                if (lightEffectEnabled) {
                    player.font.sequence = 3;
                    DrawUtil.drawFramedRect(0, 0, 240, 320, 0);
                    introAnim.drawFrame(GameManager.graphics, 0, 0);
                    // On the animation's last frame a white diagonal line, 5 pixels thick, marks
                    // the cut; facing 2 slopes it downward to the right.
                    if (introAnim.frameIndex == introAnim.lastFrame(introAnim.sequence)) {
                        BinaryUtil.setColor(16777215);
                        for (int n = 0; n < 5; n++) {
                            if (player.alignment == 2) {
                                BinaryUtil.drawLine(0, 80 + n, 240, 240 + n);
                            } else {
                                BinaryUtil.drawLine(0, 240 + n, 240, 80 + n);
                            }
                        }
                    }
                    // The animation is disposed and cleared once done, so the next special move
                    // starts with introAnim null.
                    if (isTimerDone(introAnim)) {
                        comboStep++;
                        introAnim.dispose();
                        introAnim = null;
                        return;
                    }
                    introAnim.update();
                    return;
                }
                player.font.sequence = 3;
                DrawUtil.drawFramedRect(0, 0, 240, 320, 0);
                comboStep++;
                return;
            case 2:
                {
                    // This takes effect only if no action is pending; autoMode then becomes 2.
                    setPendingAction(2);
                    int topX = 0;
                    int topY = 0;
                    // Keyframe offsets for the upper black half; endTimer values 0 to 2 leave it
                    // in place, and 3 to 8 slide it further out each call.
                    switch (endTimer) {
                        case 3:
                            topX = -7;
                            topY = 3;
                            break;
                        case 4:
                            topX = -27;
                            topY = 9;
                            break;
                        case 5:
                            topX = -62;
                            topY = 22;
                            break;
                        case 6:
                            topX = -65;
                            topY = 45;
                            break;
                        case 7:
                            topX = -75;
                            topY = 78;
                            break;
                        case 8:
                            topX = -146;
                            topY = 167;
                            break;
                        default:
                            break;
                    }
                    // Facing 2 mirrors the slide horizontally. Example: endTimer 5 gives the top
                    // half (62, 22) instead of (-62, 22).
                    if (player.alignment == 2) {
                        topX = -topX;
                    }
                    BinaryUtil.translate(topX, topY);
                    DrawUtil.drawFramedRect(0, 0, 240, 80, 0);
                    BinaryUtil.resetClip();
                    if (player.alignment == 2) {
                        BinaryUtil.fillTriangle(0, 80, 240, 80, 240, 240);
                    } else {
                        BinaryUtil.fillTriangle(0, 80, 240, 80, 0, 240);
                    }
                    // Undoing the translation before the bottom half keeps its offset independent
                    // of the top half's offset.
                    BinaryUtil.translate(-topX, -topY);
                    int bottomX;
                    int bottomY;
                    switch (endTimer) {
                        case 3:
                            bottomX = 4;
                            bottomY = 0;
                            break;
                        case 4:
                            bottomX = 7;
                            bottomY = 4;
                            break;
                        case 5:
                            bottomX = 9;
                            bottomY = 12;
                            break;
                        case 6:
                            bottomX = 12;
                            bottomY = 34;
                            break;
                        case 7:
                            bottomX = 31;
                            bottomY = 79;
                            break;
                        case 8:
                            bottomX = 166;
                            bottomY = 60;
                            break;
                        default:
                            bottomX = 0;
                            bottomY = 0;
                            break;
                    }
                    if (player.alignment == 2) {
                        bottomX = -bottomX;
                    }
                    BinaryUtil.translate(bottomX, bottomY);
                    DrawUtil.drawFramedRect(0, 245, 240, 75, 0);
                    BinaryUtil.resetClip();
                    if (player.alignment == 2) {
                        BinaryUtil.fillTriangle(0, 85, 0, 245, 240, 245);
                    } else {
                        BinaryUtil.fillTriangle(240, 245, 0, 245, 240, 85);
                    }
                    BinaryUtil.translate(-bottomX, -bottomY);
                    // Only the first split frame redraws the white cut line, matching the one from
                    // the flash step.
                    if (endTimer == 0) {
                        BinaryUtil.setColor(16777215);
                        for (int n = 0; n < 5; n++) {
                            if (player.alignment == 2) {
                                BinaryUtil.drawLine(0, 80 + n, 240, 240 + n);
                            } else {
                                BinaryUtil.drawLine(0, 240 + n, 240, 80 + n);
                            }
                        }
                    }
                    // The split only advances while autoMode is -1 or 0, so a pending action holds
                    // the current keyframe.
                    if (autoMode == -1 || autoMode == 0) {
                        endTimer++;
                    }
                    // After keyframe 8 the counter resets and the player animation returns to
                    // sequence 0.
                    if (endTimer > 8) {
                        endTimer = 0;
                        comboStep++;
                        player.font.sequence = 0;
                        return;
                    }
                    break;
                }
            case 3:
                // Re-arms strikeState at frame 12, but only after a hit set it to -1.
                if (player.font.frameIndex == 12 && strikeState == -1) {
                    strikeState = 0;
                }
                // When the sequence finishes, it leaves the special state, clears the pending
                // action and hands control back to every unit.
                if (introFinished()) {
                    setSceneState((byte) 0);
                    setPendingAction(0);
                    for (int n = 0; n < units.size; n++) {
                        ((MapSprite) units.get(n)).enabled = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 0 clears the pending action; any other value is stored only while nothing is pending, so the
     * first request wins until it is cleared.
     */
    private void setPendingAction(int action) {
        if (action == 0) {
            autoMode = -1;
            return;
        }
        if (autoMode == -1) {
            pendingAction = action;
            autoMode = pendingAction;
        }
    }

    /**
     * Icons are quarter-width frames of shadowImage chosen by charIndices; burstTimer decides how
     * many of them, counting from index 0, are falling.
     */
    private void drawIcons() {
        int baseX = HUD_HEIGHT;
        for (int i = 0; i < charIndices.length; i++) { /*UI 아이콘 랜더링*/
            // Once an icon's drop passes 293 it is no longer drawn. Example: steps of 40 reach
            // 280, which still passes the check, move to 320 and draw once more; after that the
            // icon is skipped.
            if (charOffsets[i] <= 293) { /*아래로 밀려 내려가 화면 밖으로 사라짐*/
                boolean s;
                // Icons with index at most burstTimer drop 40 pixels on each call, before they are
                // drawn.
                if(s = (burstTimer >= i)) charOffsets[i] += 40;
                BinaryUtil.drawAt(shadowImage,((shadowImage.getWidth() >> 2) * charIndices[i]),0, (shadowImage.getWidth() >> 2),shadowImage.getHeight(), baseX + (i * 22), 146 + charOffsets[i]);
            }
        }
    }
    /**
     * Each unit's pathA holds triples of animation, x offset text and y offset text, and each
     * triple is drawn relative to the unit's bounds minus x and y.
     */
    private void updateUnits(boolean m, int x, int y) {
        if (units.size == 0) return;
        MapSprite u;
        int rx = 0, ry = 0;
        Animation anim = null;

        for (int i = 0; i < units.size; i++)
        {
            u = (MapSprite)units.get(i);
            for (int j = 0; j < u.pathA.size; j += 3)
            {
                anim = (Animation)u.pathA.get(j);
                // The offsets are stored as text and parsed on every draw, so a non-numeric entry
                // throws NumberFormatException.
                rx = (u.boundsWidth - x) + Integer.parseInt((String)u.pathA.get(j + 1));  /*유닛 기준 이펙트 위치*/
                ry = (u.boundsHeight - y - 7) + Integer.parseInt((String)u.pathA.get(j + 2));

                anim.drawFrame(GameManager.graphics, rx, ry);

                if (isTimerDone(anim))
                {
                    // Removing at the same index three times drops the whole triple, because later
                    // elements shift down after each removal.
                    u.pathA.removeAt(j);
                    u.pathA.removeAt(j);
                    u.pathA.removeAt(j);
                    // Stepping back by 3 cancels the loop's increment, so the triple that moved
                    // into slot j is processed next.
                    j -= 3;
                } else if (m)
                    if (autoMode == -1 || autoMode == 0) anim.update();
            }
        }
    }


    /*진행도 게이지, 캐릭터 위에 나옴*/
    private void drawTimeBar()
    {
        // The gauge shows only in player mode 12 and while chargeTimer is nonzero.
        if (player.mode != 12) return;

        if (chargeTimer == 0) return;

        if (clockImage == null)   clockImage = BinaryUtil.loadImage("/ui/time");

        int rx = player.cellWidth - 81 - WorldMap.cameraX;
        int ry = player.cellHeight - player.columns - 70 - WorldMap.cameraY - 40;

        // 163 is the gauge width, so a gauge that would run past the 240-pixel screen edge snaps
        // to 77 (240 - 163). Example: cellWidth 300 with cameraX 100 gives rx 119, and 119 + 163 =
        // 282 > 240, so rx becomes 77.
        rx = rx + 163 > 240 ? 77 : rx;
        rx = rx < 0 ? 0 : rx;
        // Keeps the gauge from rising above barHeight.
        ry = ry < barHeight ? barHeight : ry;

        BinaryUtil.drawRegionAt(clockImage, 14, 0, 163, clockImage.getHeight(), (byte)1, rx, ry);

        rx += 23;
        // Fills the inner bar with chargeLevel out of 90, over a full width of 104 pixels.
        drawSegmentBar(rx, ry + 12, chargeLevel, 90, 104);
        showBubble(ry + 30 + WorldMap.cameraY, 5, true, (int)GameManager.frameCount % 2);
    }

    private void drawTimer()
    {
        if (!fileStore.active) return;
        if (bannerImage2 == null)         bannerImage2 = BinaryUtil.loadImage("/ui/time");
        // The bar shows elapsed time (timerReset minus timer), so it fills as time passes; a
        // zero timerReset would divide by zero.
        drawProgressBar(bannerImage2, 77, 268, fileStore.timerReset - fileStore.timer, fileStore.timerReset);
    }

    /**
     * 값 비율로 폭 계산 및 이미지 구간을 반복 출력하는 진행 바(세그먼트 바) 렌더링.
     *
     * @param x    출력 시작 x
     * @param y    출력 시작 y
     * @param val  현재 값
     * @param max  최대값
     * @param segmentCount 가득 찼을 때의 바 너비(픽셀)
     */
    private void drawSegmentBar(int x, int y, int val, int max, int segmentCount) {
        // Fill width is val * segmentCount / max; one tile is drawn per full 69 pixels, plus one
        // more for the remainder. Example: val 45, max 90, segmentCount 104 gives a fill of 52, so
        // one 52-pixel tile is drawn; val 90 gives 104, drawn as 69 plus 35.
        int i, iterations = (val * segmentCount) / max / 69 + 1; /* (69: 아이콘(타일) 너비*/
        for (i = 0; i < iterations; i++) {
            // The last tile is cut to the remainder, so a fill that is an exact multiple of 69
            // ends with a zero-width tile.
            if (i == (iterations - 1)) {
                BinaryUtil.drawAnchored(actionBar.uiImage, 119, 0,  ((val * segmentCount) / max)  % 69, 4, (byte) 0, x + (i * 69), y, 0);
            } else {
                BinaryUtil.drawAnchored(actionBar.uiImage, 119, 0, 69, 4, (byte) 0, x + (i * 69), y, 0);
            }
        }

    }

    /**
     * range * sight / current 비율 계산
     */
    private static int scaleValue(int range, int current, int sight) {
        // Multiplying before dividing keeps precision in integer math; a zero current throws.
        return (range * sight) / current;
    }
    private int computeDamage(MapSprite a1, int skillId) {
        int baseDmg;
        // The random base roll's bounds both scale with difficulty2.
        int r = BinaryUtil.randomInt(90 + DrawUtil.percentOf(90, difficulty2), 100 + DrawUtil.percentOf(100, difficulty2));
        
        switch (skillId) {
            case 0:
            case 1:

                // A roll at or under the target's animDelay is a miss, reported as
                // Integer.MIN_VALUE before armor and bonus are applied.
                if (BinaryUtil.randomInt(0, 100) <= a1.animDelay) return 0x80000000;
                baseDmg = DrawUtil.percentOf(r, a1.animTicks);
                
                r = DrawUtil.percentOf(baseDmg / 3,
                        100 + getSkillValue(skillId == 0 ? 6 : 8));
                break;

            case 2:
                // When boosted, this skill skips the miss roll.
                if (!isBoosted() && BinaryUtil.randomInt(0, 100) <= a1.animDelay) return 0x80000000;

                baseDmg = DrawUtil.percentOf(r, a1.animTicks);
                
                int ratio;
                // The multiplier depends on the player's current animation frame, so each swing
                // frame of this skill hits with its own strength.
                switch (player.font.frameIndex) {
                    case 5: case 13:  ratio = 105;  break;
                    case 1: case 9:   ratio = 100;  break;
                    case 18: case 19: case 20: ratio = 40; break;
                    default:          ratio = 120; break;
                }
                r = DrawUtil.percentOf(baseDmg, ratio);
                break;

            case 3:
                r = DrawUtil.percentOf(r, 60);
                r = DrawUtil.percentOf(r, a1.animTicks);
                r = DrawUtil.percentOf(r, 100 + getSkillValue(0));
                break;

            case 4:
                r = DrawUtil.percentOf(r, a1.animTicks);
                r = DrawUtil.percentOf(r, 100 + getSkillValue(1));
                r = DrawUtil.percentOf(r, 130 + chargeLevel);
                break;

            case 5:
                r = DrawUtil.percentOf(r, a1.animTicks);
                r = DrawUtil.percentOf(r, 100 + getSkillValue(4));
                break;

            case 6:
                r = DrawUtil.percentOf(r, a1.animTicks);
                // Formula 6 is the special-move hit, which multiplies the result by 20.
                r = 20 * r;
                break;

            case 7:
                r = DrawUtil.percentOf(r, a1.animTicks);
                break;
        }

        // Every non-miss result is scaled by the target's armor bonus, then raised by bonusPoints
        // as a share of itself; any skillId not listed above skips straight to this step.
        baseDmg = DrawUtil.percentOf(r, 100 + getArmor(a1.originX));
        return baseDmg + DrawUtil.percentOf(baseDmg, bonusPoints);
    }

    /**
     * 지정된 인덱스의 추가 배율 조회 (최대 30)
     *
     * @param index 슬롯 인덱스 (-1 또는 범위 밖이면 0)
     * @return int  추가 배율 (0~30)
     */
    private int getArmor(int index) {
        // -1 or an index past the table gives no bonus.
        if (index == -1 || index > armorValues.length - 1) return 0;
        // Integer division makes the bonus step by 10 for every full 100. Example: 250 gives 2 *
        // 10 = 20.
        int v = (armorValues[index] / 100) * 10;
        // Caps the bonus at 30, so 450 would give 40 but returns 30.
        if (v > 30) return 30;
        return v;
    }
}
