/*
 * Holds the shared state of a game session: entity lists, sprites, save-slot data, role and skill
 * point tables, and screen layout constants. Static initialisation computes layout sizes from
 * PointMenuScreen.lineHeight and fills the slot tables, while the constructor sets per-session
 * defaults and stores the GameManager and midlet. A stage is set up by showDialog, which creates
 * the WorldMap, and then enterBattle, which needs that map for its camera before it loads effects,
 * fills the role grid and reads the point tables. resetGame2 rebuilds the script handlers and
 * returns counters and the map name to their starting values.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import midlet.AFantasyMidlet;

public final class Config {
   public GameManager engine;
   public WorldMap level;
   public UiLayout player;
   private PointMenuScreen pointMenuScreen;
   public ObjectList actorList = new ObjectList();
   public ObjectList enemyList = new ObjectList();
   public ObjectList npcList = new ObjectList();
   public ObjectList effectList = new ObjectList();
   public ObjectList dropList = new ObjectList();
   public ObjectList bulletList = new ObjectList();
   public ObjectList hitNumberList = new ObjectList();
   public ObjectList popupList = new ObjectList();
   public ObjectList decorationList = new ObjectList();
   public ObjectList triggerList = new ObjectList();
   public ObjectList projectileList = new ObjectList();
   public ObjectList particleList = new ObjectList();
   public ObjectList shadowList = new ObjectList();
   public ObjectList labelList = new ObjectList();
   public ObjectList clickedKeys = new ObjectList();
   public ObjectList spawnQueue = new ObjectList();
   public ObjectList removalQueue = new ObjectList();
   private ObjectList renderQueue = new ObjectList();
   public ObjectList pickupList = new ObjectList();
   public TileMap hitEffect;
   public TileMap ashEffect;
   public TileMap hitNumberEffect;
   public Animation actionIcon;
   private Animation cursorSprite;
   public Animation leachBloodEffect;
   public Animation birdEnemy;
   public Animation skillSprite;
   public Animation banner;
   public Animation menuSprite;
   public Animation iconSprite;
   public Animation arrowSprite;
   public TileMap enemyFrames;
   public TileMap npcFrames;
   public TileMap itemFrames;
   public TileMap heroFrames;
   public byte state = 51;
   /**
    * Static, like the other static flags here, so it is shared by every Config and outlives any
    * one instance.
    */
   public static byte gameState;
   public byte menuIndex;
   public byte subMenuIndex;
   public TextRenderer background = new TextRenderer(PointMenuScreen.lineHeight, 0, 1);
   public OrbitRing cameraShake = new OrbitRing();
   public NpcController hud;
   public StoryPlayer input;
   public ScriptPlayer levelLoader;
   public Grid fileStore;
   /**
    * resetGame2 restores this unless the name is "0p101.orz"; enterBattle reads the three
    * characters after the first '0' as the map number, which is 1 for this default.
    */
   public String mapFileName = "000101.orz";
   public boolean active = true;
   public boolean lowPerformanceMode = false;
   private boolean running = true;
   public boolean dialogOpen;
   public boolean requestExit = true;
   public static boolean isGameFromResume;
   public static boolean isGamePause;
   private boolean lightEnabled = false;
   public static boolean screenshotRequested = false;
   public static boolean gcRequested = true;
   private AFantasyMidlet midlet;
   private SplashScreen splash;
   /**
    * "plumage" also appears in the spawn spec that enterBattle passes for the bird enemy.
    */
   public static final String[] DROP_ITEM_NAMES = {"plumage", "clayball"};
   private int selectedRow = Integer.MIN_VALUE;
   private int selectedColumn = Integer.MIN_VALUE;
   private String[][] menuTexts;
   private String[][] helpTexts;
   private int scrollTarget = Integer.MIN_VALUE;
   private String[][] tipTexts;
   private boolean textDirty;
   private Image titleImage;
   private byte fadeStep;
   private byte fadeDirection;
   private Image frameImage;
   private Image buttonImage;
   private Image arrowImage;
   private byte blinkCounter;
   private byte blinkState;
   private int[] fadeColors = {251658240, 788529152, 1325400064, -1895825408, -1090519040, -16777216, -16777216};
   public int shadeLevel;
   private int[] shadowBuffer;
   private int[] pixelBuffer;
   private boolean shaking;
   private int shakeIndex;
   private byte[] shakeOffsets;
   public static int lastKeyCode = -1;
   private int shakeX;
   private int shakeY;
   private int panOffset;
   /**
    * Static, so text left in it by one caller is seen by every other caller until it is cleared.
    */
   public static StringBuffer textBuffer = new StringBuffer();
   public int screenOffsetX;
   public int screenOffsetY;
   /**
    * Parallel to GLYPH_WIDTHS: both arrays have 11 entries and are read at the same index.
    */
   public static final int[] GLYPH_OFFSETS = {0, 7, 12, 18, 24, 30, 36, 42, 48, 54, 60};
   public static final byte[] GLYPH_WIDTHS = {5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 7};
   private int strikeState;
   public boolean messageVisible;
   private int messageIndex;
   private boolean messagePending;
   private ObjectList buffer;
   private String[] textTable;
   private byte[] excludedStates;
   private int tipX;
   private int tipY;
   private int tipWidth;
   private int tipHeight;
   public int alpha;
   private int stepCounter;
   private int stepTarget;
   private Image panelImage;
   private Image borderImage;
   public Image faceImage;
   public Image nameImage;
   private String currentTip;
   private int textX;
   private int textY;
   private int textLines;
   /**
    * With a lineHeight of 12, rowHeight is 13, menuSpacing is 10 + 26 = 36 and
    * contentWidth is 26. These values depend on PointMenuScreen being initialised first.
    */
   private static final int rowHeight = PointMenuScreen.lineHeight + 1;
   private static final int menuSpacing = 10 + (rowHeight << 1);
   private static final int contentWidth = menuSpacing - 10;
   private String dialogText;
   private int[][] textLayout;
   public int currentLevelId;
   private int levelIdTimer;
   public static boolean levelChanged;
   public byte[] stepPattern;
   public byte tickBase;
   private boolean bloodVisible;
   public boolean bloodActive;
   private int bloodX;
   private int bloodY;
   private Image bloodImage;
   private int hintTimer;
   private int hintValue;
   /**
    * Assigned once in the static block, but the array itself is public, so its contents can still
    * be written.
    */
   public static final int[] noMoveTypes;
   public Image hintImage;
   private boolean zooming;
   private int zoomX;
   private int zoomY;
   private int zoomWidth;
   private int zoomHeight;
   private int zoomStep;
   private boolean rotating;
   private int rotationAngle;
   private short[] sinTable;
   public byte saveSlotIndex;
   public byte loadSlotIndex;
   public byte loadedSlot;
   private boolean saveBusy;
   public String[] slotNames;
   public long[] musicIds;
   public String[] slotTimes;
   public static final int boxHeight;
   public static final int boxY;
   public boolean listVisible;
   public byte bufferStart;
   public byte ammo;
   public byte stageLevel;
   private int attackCooldown;
   public byte stageFlag;
   public byte roleLevelB;
   public byte roleLevelC;
   private int lastEnemyId;
   private int enemyCount;
   public byte[] autoFireFlags;
   public byte stageMode;
   public Image rewardImage;
   public Image badgeImage;
   public static boolean rewardShown;
   private int rewardTimer;
   public byte rewardType;
   public byte rewardCount;
   public String rewardText;
   private boolean rewardPending;
   public boolean rewardReady;
   public static int[] anchorY;
   public int score;
   private int attackCooldown2;
   private int delayTimer;
   private static int frameCounter2;
   private byte comboLevel;
   public byte colorIndex;
   private UiLayout targetActor;
   public int points;
   public int bonus;
   public byte[][] roleGrid;
   public byte[][] abilityFlags;
   public int[] armorValues;
   public String[][] roleTable;
   public String[][] skillTable;
   public byte[] unlockFlags;
   /**
    * Static, so when resetGame2 runs on any instance it changes this name for all of them.
    */
   public static String nullName;
   public String selectedSaveName;
   private int doneMask;
   private int doneCount;
   public boolean gameOver;
   private byte mapStage;
   public int totalKills;
   public int specialKills;
   public byte bossDefeated;
   private int killTimer;
   private int killStreak;
   private int comboTimer;
   public int experience;
   public int nextLevelExp;
   public int gold;
   private int rewardA;
   private int idleTicks;
   public int lives;
   private byte[][] walkPatternA;
   private byte[][] walkPatternB;
   private byte[][] walkPatternC;
   private byte[][] walkPatternD;
   private int dragX;
   private int dragY;
   private boolean dragging;
   public byte[] runSequence;
   private byte[] idleSequence;
   private int cursorX;
   private int hitFlashTimer;
   private int[] footOffsets;
   private byte[] pushTable;
   private int hitX;
   private int hitY;
   private int hitWidth;
   private int hitHeight;
   private byte[] attackSequence;
   private byte[] combo2Sequence;
   private byte[] airSequence;
   private byte[] defenseBonus;
   private byte[] speedBonus;
   private byte[] rangeBonus;
   private boolean autoFire;
   private boolean autoMove;
   public int autoTimer;
   private int autoStep;
   public static int timeLimit;
   public int timeLeft;
   private int timeTick;
   public boolean timeUp;
   public static boolean timerPaused;
   private int slotX;
   private int slotY;
   private int slotWidth;
   private int slotHeight;
   private static int[] charIndices;
   private int[] charOffsets;
   private int autoMode;
   private int slotCursor;
   private int slotScroll;
   private boolean slotMenuOpen;
   public Image slotImage;
   public Image slotFrameImage;
   private Image iconImage;
   private Image lockImage;
   private Image checkImage;
   private Image starImage;
   public Image coinImage;
   private Image barImage;
   private static final int HUD_WIDTH;
   private static final int HUD_HEIGHT;
   private static final int baseY;
   private byte weatherType;
   private byte cursorFrameReset;
   private int weatherTimer;
   private boolean raining;
   private int rainX;
   private int rainY;
   private int rainSpeed;
   private int rainCount;
   private byte windDirection;
   private int windTimer;
   private int snowTimer;
   private Image weatherImage;
   public int fadeAlpha;
   private byte tipIndex;
   public boolean fading;
   private int fadeTimer;
   public int minX;
   public int maxX;
   private Image mapImage;
   public Image miniMapImage;
   public boolean miniMapVisible;
   public int miniMapX;
   public boolean miniMapOpen;
   public int miniMapY;
   public static MusicPlayer confirmDialog;
   public static boolean soundEnabled;
   public static byte volume;
   public int musicId;
   private boolean musicPlaying;
   private byte musicState;
   private int musicTimer;
   private byte effectState;
   public static final int bannerHeight;
   public static boolean canAdvance;
   public boolean autoPending;
   public SmsSender dialog2;
   public static byte phase;
   public static int currentIndex;
   /**
    * Six rows of five bytes shared by all instances. resetGame2 writes back only row 5.
    */
   public static byte[][] pageStatus;
   public static PayOrder lastResult;
   /**
    * Six entries each, one per slot. "null" here is four letters of text, not a null reference, so
    * string calls on these entries do not throw.
    */
   public static String[] titles;
   public static String[] numbers;
   public static String[] replyTexts;
   public static String[] extras;
   private static String[] serviceNotes;
   public static boolean[] isCharged;
   public static boolean[] isPending;
   private static int[] feePerPage;
   private boolean tutorialShown;
   public boolean tutorialActive;
   public boolean tutorialDone;
   private int tutorialStep;
   private int extraDamage;
   private int bonusGold;
   public TextRenderer pager;
   public int pageNo;

   static {
      int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
      noMoveTypes = new int[]{3, 1, 9, 10, 11, 46, 12, 13, 15, 16, 17, 18, 11, 23};
      // The list is eight lines plus two pixels tall. In boxY the subtraction binds tighter
      // than the shift, so the list is centred in 320: with lineHeight 16 the height is 130 and
      // the top is (320 - 130) >> 1 = 95.
      boxHeight = PointMenuScreen.lineHeight * 8 + 2;
      boxY = 320 - boxHeight >> 1;
      anchorY = new int[4];
      frameCounter2 = 50;
      nullName = "\u65e0";
      // charIndices must be created before HUD_HEIGHT and baseY read its length; moved below
      // them, class initialisation would fail with a NullPointerException.
      charIndices = new int[6];
      // Frames the key-sequence timer bar takes to fill: three seconds.
      HUD_WIDTH = DrawUtil.unitSize3;
      // Six slots 22 pixels apart are centred in 240: (240 - 132) >> 1 = 54 on both axes.
      HUD_HEIGHT = 240 - 22 * charIndices.length >> 1;
      baseY = 240 - 22 * charIndices.length >> 1;
      // Two lines plus 14 pixels, for example 38 with a lineHeight of 12.
      bannerHeight = (PointMenuScreen.lineHeight << 1) + 14;
      canAdvance = true;
      pageStatus = new byte[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 1, 0}, {0, 0, 0, 1, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0},
            {0, 0, 0, 4, 0}};
      titles = new String[]{"null", "null", "null", "null", "null", "null"};
      numbers = new String[]{"null", "null", "null", "null", "null", "null"};
      replyTexts = new String[]{"null", "null", "null", "null", "null", "null"};
      extras = new String[]{"null", "null", "null", "null", "null", "null"};
      serviceNotes = new String[]{"null", "null", "null", "null", "null", "null"};
      isCharged = new boolean[]{false, false, false, false, false, false};
      isPending = new boolean[]{false, false, false, false, false, false};
      feePerPage = new int[6];
   }

   /**
    * Sets per-session defaults and stores its arguments last. It loads no resources, so the player,
    * sprites and point tables exist only after enterBattle runs.
    */
   public Config(GameManager gm, AFantasyMidlet midlet22) {
      byte[][] frameRects = {{0, 0, 4, 10}, {5, 0, 10, 22}, {15, 0, 9, 18}, {24, 0, 14, 26}};
      shakeOffsets = new byte[]{-6, -4, 4, 6, -3, -2, 2, 3, -2, -1, 1, 2};
      panOffset = -1;
      buffer = new ObjectList();
      textTable = new String[]{"\u62fe\u53d6\u78b3X1", "\u62fe\u53d6\u8d77\u78b3X5", "\u62fe\u53d6\u78b3X10",
            "\u62fe\u53d6\u6210\u5c31\u78b3X1", "\u62fe\u53d6\u7fbd\u6bdbX1", "\u62fe\u53d6\u5947\u5f02\u82b1X1",
            "\u62fe\u53d6\u6728\u677f", "\u62fe\u53d6\u6837\u54c1", "\u62fe\u53d6\u5b9d\u77f3",
            "\u8fd8\u672a\u5b66\u4e60\uff0c\u65e0\u6cd5\u4f7f\u7528\uff01",
            "\u6012\u6c14\u672a\u6ee1\uff0c\u65e0\u6cd5\u4f7f\u7528\uff01",
            "\u9644\u8fd1\u6ca1\u6709\u602a\u7269\uff01", "\u6211\u7684\u624b\u4e0d\u7a7a\uff01"};
      excludedStates = new byte[]{1, 25, 4, 5, 16, 17, 18, 27, 12, 13, 15};
      alpha = Integer.MAX_VALUE;
      stepCounter = Integer.MIN_VALUE;
      currentLevelId = Integer.MIN_VALUE;
      stepPattern = new byte[10];
      hintValue = Integer.MIN_VALUE;
      rotationAngle = 0;
      // sine of 0..90 degrees, scaled to 0..255
      sinTable = new short[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95,
            99, 103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173, 177,
            180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231,
            232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 253, 254, 254,
            254, 254, 254, 255};
      loadedSlot = -1;
      // slotNames, musicIds and slotTimes are parallel arrays of two entries, so index
      // 0 or 1 picks a save slot. Both names start as the same placeholder text.
      slotNames = new String[]{"-\u7a7a-", "-\u7a7a-"};
      musicIds = new long[2];
      slotTimes = new String[2];
      // bufferStart and ammo both begin at 10. resetGame2 copies ammo into bufferStart so they
      // match again, while loadRoleStats later raises only ammo.
      bufferStart = 10;
      ammo = 10;
      stageLevel = 1;
      autoFireFlags = new byte[4];
      stageMode = 3;
      attackCooldown2 = Integer.MIN_VALUE;
      delayTimer = Integer.MIN_VALUE;
      points = 100;
      // These sizes fix how many rows the point tables need: roleGrid (5 by 5) reaches roleTable
      // rows 0 to 24, and abilityFlags (10 by 3) reaches skillTable rows 0 to 29. All cells start
      // at 0, so both lookups return 0 until a cell is set.
      roleGrid = new byte[5][5];
      abilityFlags = new byte[10][3];
      armorValues = new int[9];
      unlockFlags = new byte[15];
      selectedSaveName = "\u65e0";
      lives = 3;
      // Four separate arrays. The second pair starts with the same contents as the first, but
      // writing to one pair leaves the other unchanged.
      walkPatternA = new byte[][]{{36, 17}, {10, 5, 2}};
      walkPatternB = new byte[][]{{28, 13}, {8, 3, 1}};
      walkPatternC = new byte[][]{{36, 17}, {10, 5, 2}};
      walkPatternD = new byte[][]{{28, 13}, {8, 3, 1}};
      // The two cost tables share their last four entries and differ only in the first two.
      runSequence = new byte[]{2, 5, 10, 19, 30, 40};
      idleSequence = new byte[]{12, 14, 10, 19, 30, 40};
      footOffsets = new int[4];
      pushTable = new byte[]{-10, -2, -19, -3};
      attackSequence = new byte[]{2, 5, 7, 11, 15};
      combo2Sequence = new byte[]{0, 2, 0, 0, 0, 4, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0, 4, 4, 3, 2, 1, 5, 5, 0, 8, 8, 3, 0};
      airSequence = new byte[]{0, 0, 5, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0};
      defenseBonus = new byte[]{0, 0, 15, 7, 0, 3, 4, 0, 3, 4, 0, 3, 4, 0, 3, 4, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0};
      speedBonus = new byte[]{7, 0, 0, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0};
      rangeBonus = new byte[]{23, 0, 0, 0, 0, 7, 0, 0, 7, 0, 0, 7, 0, 0, 7, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0};
      charOffsets = new int[6];
      autoMode = -1;
      cursorFrameReset = 4;
      byte[] zeroBytes = {0, 0, 0, 0};
      tipIndex = 1;
      autoPending = true;
      tutorialDone = false;
      extraDamage = 0;
      bonusGold = 1;
      pager = new TextRenderer(PointMenuScreen.lineHeight, 0, 1);
      pageNo = 1;
      // The SMS sender and splash screen are built from the constructor arguments directly, not
      // read back from the fields.
      engine = gm;
      midlet = midlet22;
      dialog2 = new SmsSender(midlet22);
      splash = new SplashScreen(gm);
   }

   /**
    * Rebuilds the four script objects and links them. hud must exist before input.screen points at
    * it, and fileStore before levelLoader.host does. Any outside reference to the old objects
    * keeps the previous instances.
    */
   private void initHandlers() {
      input = null;
      hud = null;
      levelLoader = null;
      fileStore = null;
      input = new StoryPlayer();
      hud = new NpcController(this);
      input.screen = hud;
      levelLoader = new ScriptPlayer(2, "orz");
      fileStore = new Grid(this);
      levelLoader.host = fileStore;
   }

   /**
    * Returns the session to its start: restores row 5 of the shared presets, refills ammo, zeroes
    * counters and reloads the start map. initHandlers must run before fileStore.changeMap, because
    * it is what creates fileStore.
    */
   private void resetGame2() {
      extraDamage = 0;
      // pageStatus is static, so without these writes, changes made during an earlier game would
      // carry into the new one.
      pageStatus[5][0] = 0;
      pageStatus[5][1] = 0;
      pageStatus[5][2] = 0;
      pageStatus[5][3] = 4;
      pageStatus[5][4] = 0;
      gameOver = true;
      releaseTitleMenu();
      ammo = 10;
      // Set after ammo, so both hold 10.
      bufferStart = ammo;
      attackCooldown = 0;
      comboTimer = 30;
      nullName = "\u65e0";
      selectedSaveName = "\u65e0";
      resetSelection();
      resetDrag();
      mapStage = 0;
      gold = 0;
      initHandlers();
      totalKills = 0;
      specialKills = 0;
      bossDefeated = 0;
      stageLevel = 1;
      loadedSlot = -1;
      active = true;
      points = 0;
      bonus = 0;
      doneMask = 0;
      doneCount = 0;
      // frameCount is static on GameManager, so this resets the frame clock for the whole program.
      GameManager.frameCount = 0L;
      DrawUtil.clearIntArray(armorValues);
      DrawUtil.clearByteArray(unlockFlags);
      // Every map name other than "0p101.orz" falls back to the default; that one name is kept.
      if (!mapFileName.equals("0p101.orz")) {
         mapFileName = "000101.orz";
      }
      fileStore.changeMap(mapFileName);
      // Cleared after changeMap, so anything changeMap reads from clickedKeys is still the
      // previous list.
      clickedKeys.clear();
   }

   /**
    * Each call builds a new WorldMap and drops the old level. enterBattle calls level.setCamera, so
    * this must have run first.
    */
   public final void showDialog(String title, String text, int x, int y) {
      level = new WorldMap(this, title, text, x, y);
   }

   /**
    * Sets up a stage, and the order matters. The player and font must exist before setActorState
    * and level.setCamera. initRoleGrid must fill roleGrid before loadPointTables reads it.
    * fileStore must be non-null for the item scan at the end.
    */
   public final void enterBattle(int cellWidth, int cellHeight) {
      player = null;
      player = new UiLayout();
      player.scrollOffset = -1;
      player.cellWidth = cellWidth;
      player.cellHeight = cellHeight;
      colorIndex = 1;
      player.font = DrawUtil.wrapStream(loadRoleImages());
      // columns is read from sequence 0 of the font sprite and reused as footOffsets[3];
      // footOffsets[0] stays 0.
      player.columns = player.font.getTicks(0, (byte) 5);
      setActorState(player, 0, stageMode);
      level.setCamera(player.cellWidth, player.cellHeight);
      footOffsets[1] = 16;
      footOffsets[2] = 32;
      footOffsets[3] = player.columns;
      // running starts true, so by default the hit effect is loaded here along with the others.
      if (running) {
         hitEffect = DrawUtil.openResource("/effect/hiteff");
      }
      ashEffect = DrawUtil.openResource("/effect/ash");
      hitNumberEffect = DrawUtil.openResource("/effect/hitnumber");
      actionIcon = DrawUtil.wrapStream(hitNumberEffect);
      leachBloodEffect = DrawUtil.openStream("/effect/ef_leachblood");
      // Shows the last frame of sequence 0 and resets its ticks. tickBase is one past the last
      // frame of sequence 1 (8 when that frame is 7), and the byte cast wraps anything above 127.
      // Every stepPattern entry starts at that value.
      leachBloodEffect.setSequenceAndFrame(0, leachBloodEffect.lastFrame(0), (byte) 0);
      leachBloodEffect.resetTicks();
      tickBase = (byte) (leachBloodEffect.lastFrame(1) + 1);
      for (int index = 0; index < stepPattern.length; index++) {
         stepPattern[index] = tickBase;
      }
      // initRoleGrid and initCounters act only under the test switch. loadPointTables must follow
      // them because loadRoleStats reads roleGrid.
      initRoleGrid();
      initCounters();
      loadPointTables();
      // With the camera locked, the cell size becomes 30 by 146 only after level.setCamera has
      // already received the caller's sizes; the bird frames and bird sprite are loaded only in
      // this case.
      if (WorldMap.cameraLocked) {
         player.cellWidth = 30;
         player.cellHeight = 146;
         heroFrames = DrawUtil.openResource("/enemy/bird");
         birdEnemy = DrawUtil
               .wrapStream(loadEnemySprites(new String[]{"2114", "0", "bird", "13", "plumage", "1", "600"}, false));
         birdEnemy.setSequence(15, (byte) 0);
      }
      lastEnemyId = 0;
      maxX = 0;
      // saved items carry the map number in their first three digits
      int start = mapFileName.indexOf("0") + 1;
      // For the default "000101.orz", start is 1 and substring(1, 4) is "001", so only items whose
      // leading part equals 1 are restored. Each entry's text must parse as an int or parseInt
      // throws. Values of 0 or less are skipped, and an empty list adds nothing.
      for (int entry = 0; entry < clickedKeys.size; entry++) {
         int value;
         if ((value = Integer.parseInt(String.valueOf(clickedKeys.get(entry)))) > 0
               && DrawUtil.digitSum(value, 0, 2) == Integer.parseInt(mapFileName.substring(start, start + 3))) {
            // addItem receives the digitSum results for digit ranges 4 to 5, 6 to 7 and 3 to 3,
            // plus the whole value.
            fileStore.addItem(DrawUtil.digitSum(value, 4, 5), DrawUtil.digitSum(value, 6, 7),
                  DrawUtil.digitSum(value, 3, 3), value);
         }
      }
   }

   /**
    * The banner sprite is loaded on first use and reused after that. player must already be set by
    * enterBattle. Sequence 1 is chosen only when player.alignment is 2 and the camera is unlocked;
    * otherwise sequence 0 is used.
    */
   public final void showLevelUp() {
      if (banner == null) {
         banner = DrawUtil.openStream("/ui/lvup");
      }
      if (player.alignment == 2 && !WorldMap.cameraLocked) {
         banner.setSequence(1, (byte) 0);
         return;
      }
      banner.setSequence(0, (byte) 0);
   }

   /**
    * With the switch on, sets every cell of both grids to 1, so each lookup reads its top slot
    * (role r reads roleTable row r*5+4). With the switch off, the grids keep their values. The
    * inner bound uses row 0's length, which holds because the constructor allocates both grids as
    * rectangles.
    */
   private void initRoleGrid() {
      if (isTestBuild()) {
         for (int row = 0; row < roleGrid.length; row++) {
            for (int col = 0; col < roleGrid[0].length; col++) {
               roleGrid[row][col] = 1;
            }
         }
         for (int row = 0; row < abilityFlags.length; row++) {
            for (int col = 0; col < abilityFlags[0].length; col++) {
               abilityFlags[row][col] = 1;
            }
         }
      }
   }

   /**
    * Only under the switch: the first three auto-fire flags get 1, the fourth gets 3, and gold
    * becomes 100.
    */
   private void initCounters() {
      if (isTestBuild()) {
         autoFireFlags[0] = 1;
         autoFireFlags[1] = 1;
         autoFireFlags[2] = 1;
         autoFireFlags[3] = 3;
         gold = 100;
      }
   }

   // debug switch: when true, every role and skill point is unlocked
   private static boolean isTestBuild() {
      return false;
   }

   /**
    * Parses both CSV files before deriving any stats, since loadRoleStats and loadSkillStats index
    * into the parsed tables.
    */
   private void loadPointTables() {
      roleTable = BinaryUtil.parseCsv("/data/point/point_role.txt");
      skillTable = BinaryUtil.parseCsv("/data/point/point_skill.txt");
      loadRoleStats();
      loadSkillStats();
   }

   /**
    * ammo is 10 plus twice the role 0 value, so a value of 3 gives 16. The byte casts wrap: a role
    * 0 value of 59 gives (byte) 128, which is -128.
    */
   public final void loadRoleStats() {
      ammo = (byte) (10 + (getRoleValue(0) << 1));
      stageFlag = (byte) getRoleValue(1);
      roleLevelB = (byte) getRoleValue(2);
      getRoleValue(3);
      roleLevelC = (byte) getRoleValue(4);
   }

   /**
    * Each result is 10 minus a skill value, so skill 7 worth 4 gives rewardA 6. A skill with no
    * set slot gives 10.
    */
   public final void loadSkillStats() {
      rewardA = 10 - getSkillValue(7);
      idleTicks = 10 - getSkillValue(9);
   }

   /**
    * Parses one cell as an int. A non-numeric cell throws NumberFormatException, and a row or
    * column out of range throws ArrayIndexOutOfBoundsException.
    */
   public static int parseCell(String[][] table, int row, int col) {
      return Integer.parseInt(table[row][col]);
   }

   /**
    * Scans slots 4 down to 0 and uses the highest set slot, reading column 0 of row role*5+slot.
    * For example, role 1 with slots 0 and 2 set reads row 7. With no slot set it returns 0.
    */
   public final int getRoleValue(int role) {
      for (int slot = 4; slot >= 0; slot--) {
         if (roleGrid[role][slot] != 0) {
            return Integer.parseInt(roleTable[role * 5 + slot][0]);
         }
      }
      return 0;
   }

   /**
    * The same scan over three slots: skill 7 with slots 0 and 1 set reads skillTable row 22. With
    * no slot set it returns 0.
    */
   private int getSkillValue(int skill) {
      for (int slot = 2; slot >= 0; slot--) {
         if (abilityFlags[skill][slot] != 0) {
            return Integer.parseInt(skillTable[skill * 3 + slot][0]);
         }
      }
      return 0;
   }
}
