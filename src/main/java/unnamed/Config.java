/*
 * Holds the shared state of a game session: entity lists, sprites, save-slot data, role and skill
 * point tables, and screen layout constants. Static initialisation computes layout sizes from
 * PointMenuScreen.lineHeight and fills the slot tables, while the constructor sets per-session
 * defaults and stores the GameManager and midlet. A stage is set up by createLevel, which creates
 * the WorldMap, and then enterBattle, which needs that map for its camera before it loads effects,
 * fills the role grid and reads the point tables. startNewGame rebuilds the script handlers and
 * returns counters and the map name to their starting values.
 */

package unnamed;

import javax.microedition.lcdui.Image;
import midlet.AFantasyMidlet;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Config {




	// ==================== Fields ====================
public GameManager engine;
   public WorldMap level;
   public Actor player;
   private PointMenuScreen pointMenuScreen;
   public ObjectList actorList = new ObjectList();
   public ObjectList enemyList = new ObjectList();
   public ObjectList npcList = new ObjectList();
   public ObjectList effectList = new ObjectList();


	/**
	 * createEnemy adds only enemies with spawn index 0 whose type is not 7.
	 */
   public ObjectList dropList = new ObjectList();


    /**
     * backActors, frontActors and overlayActors all hold Actor actors, drawn by drawActors at three
     * depths: under objects, over the foreground, and last of all.
     */

    /**
     * Scanned first by interactWithNearby; entries are cast to Actor, and only those with rows
     * equal to 0 can be touched.
     */
   public ObjectList backActors = new ObjectList();
   public ObjectList hitNumberList = new ObjectList();
   public ObjectList popupList = new ObjectList();
   public ObjectList decorationList = new ObjectList();
   public ObjectList triggerList = new ObjectList();
   public ObjectList projectileList = new ObjectList();
   public ObjectList particleList = new ObjectList();
   public ObjectList shadowList = new ObjectList();
   public ObjectList labelList = new ObjectList();


    /**
     * Keyed by the negated pickupKey of a collected pickup's position and kind, as a string; a
     * value is stored only for pickups whose saveId is non-zero.
     */

	/**
	 * Entries are decimal integer strings: writeGameState parses each one with Integer.parseInt
	 * and readGameState appends them back as strings, so every entry must parse as an int.
	 */
   public ObjectList collectedPickups = new ObjectList();
   public ObjectList spawnQueue = new ObjectList();
   public ObjectList removalQueue = new ObjectList();
   private ObjectList renderQueue = new ObjectList();
   public ObjectList pickupList = new ObjectList();



	/** 击中效果 */
   public TileMap hitEffect;
   public TileMap ashEffect;
   public TileMap hitNumberEffect;
   public Animation hitNumberSprite;
   private Animation cursorSprite;
   public Animation leachBloodEffect;
   public Animation birdEnemy;
   public Animation skillSprite;
   public Animation levelUpBanner;
   public Animation menuSprite;
   public Animation iconSprite;
   public Animation arrowSprite;
   public TileMap enemyFrames;
   public TileMap npcFrames;
   public TileMap itemFrames;
   public TileMap birdFrames;


	/**
	 * Dispatch code for updateStage. It starts at 51, which routes the first frames to
	 * updateSplash, and enterStage sets it to 0 on resume.
	 */

    /**
     * Screen state code, starting at 51. updateSplash sets 41, drawWaitScreen handles 42, drawGame
     * treats 33 and 35 specially and skips the frontActors list at 50, and updateCutscene does nothing
     * in 28, 29 or 40.
     */


	/**
	 * openPointMenu sets this to 28 once the point menu is built.
	 */

    /**
     * Main dispatch value read by update() and handleModal(); canShowHealthBar and recordKill also
     * treat state 33 as a mode with no health bars and no kill records.
     */

    /**
     * isCutscene is true only while this holds 33; it starts at 51.
     */


    /** 游戏状态*/

    /**
     * Starting screen state; setState copies the old value into difficulty before overwriting it,
     * so that it can be restored later.
     */
   public byte state = 51;


   /**
    * Static, like the other static flags here, so it is shared by every Config and outlives any
    * one instance.
    */
   public static byte gameState;
   public byte menuIndex;
   public byte subMenuIndex;


    /**
     * One text renderer shared by the help and about pages, the dialog box and the loading screen,
     * so any color or spacing change must be put back after use, as drawLoading does.
     */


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
   public NpcController npcController;
   public StoryPlayer storyPlayer;



    /*地图脚本加载类*/
   public ScriptPlayer levelLoader;
   public Grid fileStore;


   /**
    * startNewGame restores this unless the name is "0p101.orz"; enterBattle reads the three
    * characters after the first '0' as the map number, which is 1 for this default.
    */

    /**
     * drawGame shows the intro skip hints only when this name contains "000", which the default
     * value does.
     */

    /**
     * Compared with "0101.orz" in interactWithNearby to choose between opening the menu and
     * queueing a pending id.
     */


    /** 地图名称*/

	/**
	 * pickupKey reads the three digits right after the first "0" of this name, and
	 * skipCutscene tests it for "000", so the name must keep that digit layout.
	 */
   public String mapFileName = "000101.orz";
   public boolean active = true;
   public boolean lowPerformanceMode = false;


	/**
	 * On resume, enterStage reopens hitEffect and rebinds the units' animations only while this is
	 * true.
	 */
   private boolean running = true;
   public boolean dialogOpen;
   public boolean requestExit = true;
   public static boolean isGameFromResume;
   public static boolean isGamePause;
   private boolean lightEnabled = false;
   public static boolean screenshotRequested = false;
   public static boolean gcRequested = true;
   private AFantasyMidlet midlet;
   public SplashScreen splash;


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


    /**
     * updateFade reads the top byte of each entry as alpha and the low 24 bits as the color; step
     * n shades with entry n - 1.
     */
   private int[] fadeColors = {251658240, 788529152, 1325400064, -1895825408, -1090519040, -16777216, -16777216};
   public int shadeLevel;
   private int[] shadowBuffer;
   private int[] pixelBuffer;
   private boolean shaking;
   private int shakeIndex;


	/**
	 * Read as consecutive (x, y) pairs; the shake ends only when the cursor equals the length
	 * exactly, so an even length is expected.
	 */
   private byte[] shakeOffsets;
   public static int lastKeyCode = -1;
   private int shakeX;
   private int shakeY;


	/**
	 * Horizontal pan in pixels, moved one pixel toward zero per undo call and applied only while
	 * no shake is active.
	 */

    /**
     * Set to +2 or -2 by facing during certain attack frames of mode 2.
     */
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


    /**
     * Set to -1 once the special move has hit a unit, and back to 0 at animation frame 12 in step
     * 3.
     */
   private int strikeState;
   public boolean messageVisible;
   private int messageIndex;
   private boolean messagePending;


	/**
	 * Each entry is a byte array whose element 0 is the frames left and element 1 an index into
	 * textTable.
	 */

    /**
     * Message queue that queueMessage caps at three entries; each entry is a two-byte array of
     * a display time (DrawUtil.threeSeconds frames) and a code.
     */
   private ObjectList buffer;
   private String[] textTable;


    /**
     * Player modes in which canDash refuses the double-tap dash check.
     */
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


    /**
     * Full width of the dialog box; initScript sets it to 240.
     */
   private int dialogWidth;


   /**
    * With a lineHeight of 12, rowHeight is 13, dialogBoxHeight is 10 + 26 = 36 and
    * dialogTextHeight is 26. These values depend on PointMenuScreen being initialised first.
    */

    /**
     * For example, a font height of 12 gives a row height of 13 and a dialogBoxHeight of 10 + 26 = 36.
     */
   private static final int rowHeight = PointMenuScreen.lineHeight + 1;


	/**
	 * Ten pixels plus two rows, so dialogTextHeight works out to exactly two row heights.
	 */

    /**
     * Height of the dialog box, twice rowHeight plus 10; portraits and the name label sit just
     * above it.
     */
   private static final int dialogBoxHeight = 10 + (rowHeight << 1);


    /**
     * Twice rowHeight, passed to showDialog when the text is laid out.
     */
   private static final int dialogTextHeight = dialogBoxHeight - 10;
   private String dialogText;
   private int[][] textLayout;



    /**
     * Compared with each unit's id to find the unit currently targeted; MIN_VALUE when none is.
     */
   public int targetId;
   private int levelIdTimer;
   public static boolean levelChanged;
   public byte[] gaugeCellFrames;
   public byte gaugeCellDone;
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

    /**
     * Player modes in which walkAlongPattern returns at once without moving.
     */
   public static final int[] noMoveTypes;
   public Image titleTextImage;
   private boolean zooming;
   private int zoomX;
   private int zoomY;
   private int zoomWidth;
   private int zoomHeight;
   private int zoomStep;
   private boolean rotating;
   private int rotationAngle;


	/**
	 * Quarter-wave table that sinFixed reads at indices 0 to 90, so it needs at least 91 entries;
	 * drawBannerSlice divides its products by 256.
	 */
   private short[] sinTable;
   public byte saveSlotIndex;
   public byte loadSlotIndex;
   public byte loadedSlot;
   private boolean saveBusy;
   public String[] slotNames;


	/**
	 * Per-slot tick count taken from GameManager.frameCount at save time; 0 marks an empty slot,
	 * which the save, load and draw code all test.
	 */
   public long[] musicIds;


	/**
	 * hh : mm : ss text built by setSaveSlotInfo from the matching musicIds entry.
	 */
   public String[] slotTimes;
   public static final int saveBoxHeight;
   public static final int saveBoxY;
   public boolean listVisible;


    /**
     * Refilled in mode 32 and capped at ammo; when it is zero at the end of updateKnockdown, the
     * player goes to state 27 instead of 6.
     */

	/**
	 * Lowered by a fifth of each hit's damage and clamped at 0 in hurtPlayer; reaching 0 selects
	 * action state 5 instead of 4. It is persisted by writeGameState.
	 */
   public byte bufferStart;
   public byte ammo;
   public byte stageLevel;
   private int attackCooldown;
   public byte item3Refill;
   public byte damageReduction;
   public byte dodgePercent;


    /**
     * Adds up the vertical distance covered during one fall; on landing, a total above 70 calls
     * addAshEffect, and the total then goes back to 0.
     */
   private int fallDistance;
   private int enemyCount;


    /**
     * Index 2 must be nonzero for either attack probe to fire; index 3 is the top of the 1-based
     * range that colorIndex cycles through.
     */

    /**
     * When index 2 is zero, changeEnergy ignores every change.
     */


    /** 自动攻击开关*/
   public byte[] autoFireFlags;
   public byte stageMode;
   public Image skillIconImage;
   public Image badgeImage;
   public static boolean rewardShown;
   private int rewardTimer;
   public byte rewardType;
   public byte rewardCount;
   public String rewardText;
   private boolean rewardPending;
   public boolean rewardReady;


	/**
	 * Four ints, x, y, width and height, forming the rectangle that isColliding tests against; it
	 * must be filled before projectiles are drawn.
	 */

    /**
     * Read as four values by drawHero when the hero is in mode 20 or 22, so it must hold at least
     * four elements by then.
     */

    /**
     * Static four-slot box that callers read as x, y, width, height; it is all zeros whenever
     * updateHitBox finds no matching frame entry.
     */

    /**
     * Read by hasSpecialMoveTarget as a rectangle: [0] x, [1] y, [2] width, [3] height.
     */


    /**
     * Only indexes 1 and 2 are read here: index 1 is the y used for upward scans, and the sum of 1
     * and 2 is a third probe height in checkLedge.
     */
   public static int[] anchorY;
   public int score;


    /**
     * Raised during an attack hit to the largest distance-based value seen, and reset to
     * `Integer.MIN_VALUE` by `decayTimers` whenever the player is outside modes 2 and 16.
     */
   private int strikeReach;
   private int lockDashDistance;
   private static int lockRange;
   private byte comboLevel;


	/** 色彩变量 */
   public byte colorIndex;
   private Actor targetActor;
   public int points;
   public int bonus;
   public byte[][] roleGrid;


    /**
     * Entry [0][0] unlocks the front attack and [4][0] the back attack; a zero queues message 9
     * instead.
     */


    /**
     * Row n, column 0, nonzero enables the ability checked by actions 30 (row 6), 31 (row 8) and
     * 32 (row 2).
     */
   public byte[][] abilityFlags;


    /**
     * Kill counters indexed by a unit's level in recordKill; every level that can die must be
     * a valid index.
     */
   public int[] armorValues;
   public String[][] roleTable;
   public String[][] skillTable;
   public byte[] unlockFlags;


   /**
    * Static, so when startNewGame runs on any instance it changes this name for all of them.
    */
   public static String heroName;
   public String heroTitle;


    /**
     * Bit (n - 1) set means help topic n has already been shown, so showHelp never shows it twice.
     */
   public int doneMask;
   private int doneCount;
   public boolean gameOver;



    /**
     * Loading step 1 reads it: 0 selects map 000112.orz, 1 selects 010101.orz and sets gameOver;
     * it then increments.
     */
   private byte mapStage;
   public int totalKills;
   public int specialKills;
   public byte bossDefeated;
   private int killTimer;
   private int killStreak;


	/**
	 * Threshold that comboHits must reach before tryStartBattle fires; each start raises it by 30.
	 */
   private int qteHitThreshold;
   public int experience;
   public int nextLevelExp;


    /**
     * Both attack probes fire only when this is exactly 100, and a hit spends all 100 through
     * changeEnergy(-100).
     */

    /**
     * Spent through changeEnergy by applyRepeatAttack to repeat an attack.
     */

    /**
     * changeEnergy keeps this in 0..100; updateState3 arms the special only at exactly 100 unless
     * in a cutscene.
     */


    /**
     * Paid from through changeEnergy by actions 30, 31 and 32, each of which requires gold at
     * least equal to its cost first.
     */
   public int gold;


    /**
     * Cost of repeating the mode-30 attack.
     */


    /**
     * Gold cost of action 30.
     */
   public int action30Cost;


    /**
     * Cost of repeating the mode-31 attack.
     */


    /**
     * Used as the gold cost of action 31.
     */
   private int action31Cost;
   public int lives;
   private byte[][] walkPatternA;
   private byte[][] walkPatternB;
   private byte[][] walkPatternC;
   private byte[][] walkPatternD;
   public int dragX;
   public int dragY;
   private boolean dragging;
   public byte[] runSequence;
   private byte[] idleSequence;


    /**
     * Height of the name label box: one line height plus 10.
     */
   private int nameLabelHeight;



    /**
     * Set to the animation's ticks - 1 when mode 7 begins on frame 0 while this timer is 0.
     */
   private int hitFlashTimer;



    /**
     * Heights above the player's feet (y) that hitsFootprint probes one by one.
     */
   private int[] footOffsets;


    /**
     * Indexed by the current animation frame; only negative entries cause movement, and their
     * magnitude is the upward step.
     */
   private byte[] pushTable;
   private int hitX;
   private int hitY;
   private int hitWidth;
   private int hitHeight;



    /**
     * Per-step signed offsets: the sign picks the direction relative to the facing, and the
     * magnitude is the distance. airSequence is instead applied vertically.
     */
   private byte[] triggerStates;
   private byte[] attackSequence;
   private byte[] combo2Sequence;
   private byte[] airSequence;
   private byte[] hitPush;
   private byte[] hitStun;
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


	/**
	 * Each value picks a quarter-width column of arrowKeysImage to draw for one character.
	 */

    /**
     * Each entry selects which input mask must be present for the next combo step. It is read one
     * position ahead of `qteLastArrow`.
     */
   private static int[] qteArrows;


	/**
	 * Per-character vertical drop added during intro step 3; a character stops being drawn once
	 * its drop passes 293.
	 */

    /**
     * Per-icon vertical drop in pixels; it must be at least as long as qteArrows, because
     * drawQteArrows indexes both with the same i.
     */
   private int[] qteArrowDrops;


    /**
     * -1 means no slow motion; while it holds -1 or 0, the split counter and the unit effect
     * animations advance, and any other value freezes them.
     */

    /**
     * Animation and the split counter advance only when this is -1 or 0; other values freeze them
     * while drawing continues.
     */

    /**
     * -1 turns frame skipping off; 0 marks a frame on which the full player logic runs; a positive
     * value is the number of ticks left to skip.
     */
   private int slowMotionTimer;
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
   private static final int QTE_TIME_LIMIT;
   private static final int QTE_PANEL_X;
   private static final int QTE_ARROWS_X;
   private byte weatherType;
   private byte strobeReload;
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



    /**
     * Cycles through tip numbers for the loading screen; after 10 it wraps to 1.
     */
   private byte tipIndex;
   public boolean fading;


    /**
     * Width of the name label box: the name's pixel width plus 10.
     */
   private int nameLabelWidth;
   public int minX;
   public int maxX;
   private Image mapImage;
   public Image miniMapImage;
   public boolean miniMapVisible;
   public int miniMapX;
   public boolean miniMapOpen;
   public int miniMapY;



	/**
	 * Static, so it outlives a Config instance. releaseStage releases it and sets it to null.
	 */


    /** 背景音乐播放器*/
   public static MusicPlayer musicPlayer;
   public static boolean soundEnabled;
   public static byte volume;
   public int musicId;
   private boolean musicPlaying;
   private byte musicState;
   private int musicTimer;
   private byte effectState;


    /**
     * Height of the dialog frame; drawDialog anchors it to the bottom of the 320-pixel screen.
     */
   public static final int bannerHeight;



    /**
     * canAdvance, pageStatus[2][4] == 1, pageStatus[1][4] == 0 and !autoPending must all hold
     * before a gold shortfall in actions 30 to 32 switches to state 50.
     */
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
    * Six rows of five bytes shared by all instances. startNewGame writes back only row 5.
    */

    /**
     * When canAdvance is true, updateFade reads pageStatus[2][4], so the array must have at least
     * three rows and the third at least five entries.
     */

	/**
	 * saveSettings stores every row but the last, while the per-slot game record stores row 5.
	 */

    /**
     * One row per item. Index 0 is the number of messages the order needs and index 1 the number
     * sent so far. Index 2 counts completed orders, index 3 is the count compared against it, and
     * index 4 becomes 1 once they are equal.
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


    /**
     * Set after the first message of a charged order is sent, and cleared when the order completes
     * or is abandoned.
     */
   public static boolean[] isPending;
   private static int[] feePerPage;
   private boolean tutorialShown;
   public boolean tutorialActive;
   public boolean tutorialDone;
   private int tutorialStep;
   private int extraDamage;


	/**
	 * Added to each drop chance in spawnDrops through DrawUtil.percentOf.
	 */
   private int bonusGold;
   public TextRenderer pager;


    /**
     * One-based page shown by pager, kept between 1 and pager.lineCount by updateState.
     */
   public int pageNo;



	/**
	 * When true, loadRoleImages leaves heroSparks null whatever colorIndex holds.
	 */

    /**
     * When set, drawPixyLight draws nothing, and a frozen frame redraws the level instead of the
     * backBuffer snapshot.
     */

    /**
     * When true, drawScene takes the view origin from WorldMap.cameraX/cameraY and draws straight
     * to the current Graphics, with no back buffer or scaling.
     */
	public static boolean cinematic = false;



	/** 为 true 时，释放资源后调用 System.gc()。 */


    /**是否调用垃圾回收*/
	public static boolean gcEnabled = true;



	/** 敌人弹丸图片名，与敌人路径数据第 4 列比较。 */
	public static final String[] bossNames = { "plumage", "clayball" };



	/**
	 * Cache key for enemyPaths, stored as -group-1. For non-negative ids that value is at most -1,
	 * so it never equals MIN_VALUE, which marks that no group has been loaded yet.
	 */
	private int enemyPathGroup = Integer.MIN_VALUE;


	/**
	 * Same -group-1 scheme as enemyPathGroup, but the key belongs to the enemyData table.
	 */
	private int enemyDataGroup = Integer.MIN_VALUE;
	private String[][] enemyPaths;
	private String[][] enemyData;


	/**
	 * Cache key for npcPaths, in the same -group-1 form that findNpcPath writes and clearDataCache
	 * resets.
	 */
	private int npcPathGroup = Integer.MIN_VALUE;
	private String[][] npcPaths;
	public ChapterMenu chapterMenu;
	private PointMenuScreen pointMenu;


    // 전투 시스템 — 충돌/데미지 계산
	public MonsterBrain monsterBrain;
	private ParticleSystem heroSparks;


	/**
	 * createEnemy adds every enemy here, and enterStage walks this list to rebind hit-effect
	 * sprites.
	 */

    // 오브젝트 컬렉션

    /**
     * Units struck by attack frames in applyRepeatAttack; every entry is cast to Monster.
     */

    /**
     * Holds `Monster` objects; every loop here casts its entries to that type and hits only
     * those whose `health` is non-zero.
     */

    /**
     * Every hit test in the update methods walks this list and casts each entry to Monster.
     */


    /**
     * Holds Monster entries; they are looped over to set hittable or enabled, and searched for
     * enemies and targets.
     */


	// Entity lists
public ObjectList units = new ObjectList();
	public ObjectList deathEffects = new ObjectList();


    /**
     * Holds `MapObject` platforms, treated as boxes with centre x `x`, half-width
     * `halfWidth`, bottom `y` and height `height`. The `kind` field selects which
     * searches consider a platform.
     */

    /**
     * Holds MapObject boxes: those with frame 1 block other movers in clampFallDistance and
     * clampMoveDistance, and updateBoxesAndPickups makes all of them fall and draws them.
     */
	public ObjectList boxList = new ObjectList();


    /**
     * Holds Fixture entries; updatePlatforms moves the kind-8 ones and draws every entry.
     */

    /**
     * Holds Fixture blocks. Each spans x ± halfWidth horizontally and has its top at
     * y - height; its id value is the id that clampMoveDistance keeps in standingBlockId.
     */
	public ObjectList blockList = new ObjectList();
	public ObjectList frontActors = new ObjectList();
	public ObjectList mapLayerActors = new ObjectList();
	public ObjectList overlayActors = new ObjectList();


	/**
	 * spawnDrops appends the drop objects it creates here.
	 */

    /**
     * Holds MapObject pickups. updateBoxesAndPickups drops, draws and collects them, removing each one on
     * contact or, when cameraLocked, once its y passes 293.
     */
	public ObjectList pickupItems = new ObjectList();


    /**
     * Holds `Fixture` walls; `findWallDistance` uses only entries whose `state` is 0, with
     * centre `x`, half-width `halfWidth`, bottom `y` and height `height`.
     */
	public ObjectList wallList = new ObjectList();


    /**
     * Holds `Fixture` objects with their own frame-0 hitbox; `state` decides which
     * `colorIndex` or target type each one answers to.
     */
	public ObjectList projectiles = new ObjectList();


    /**
     * Zones read as MapObject; touching one sets saveMenuMode to 1 and copies ammo into bufferStart.
     */
	public ObjectList savePoints = new ObjectList();


    /**
     * backdrops and savePoints hold MapObject entries, and drawBackdrops draws and animates both.
     */

    /**
     * MapObject zones whose id is passed to fileStore.showHistory when the player touches
     * them.
     */
	public ObjectList backdrops = new ObjectList();
	public ObjectList messages = new ObjectList();
	public ObjectList ashEffects = new ObjectList();

 // displayable thing list
private ObjectList playerHitNumbers = new ObjectList();
	public ObjectList enemyShots = new ObjectList();
	public Animation pixySprite;
	public Animation darkHeroSprite;


	/** BOSS 形象 */
	public Animation bossFrames;
	public Animation moveTipSprite;


	/** 冰球 */
	public TileMap iceBallFrames;


	/** 魂球 */
	public TileMap soulBallFrames;


	/**
	 * createEnemy gives every monster a move step of stepSize << 2 pixels per update (8, as fast
	 * as the hero walks) and spawners (types 8 and 9) a period of stepSize frames.
	 */
	private static final int stepSize = 2;
	public TileMap emoteFrames;
	public int comboHits;
	private int[] lightPixels;


    /**
     * Unchanged copy of the loaded glow pixels, used as the alpha ceiling while the glow fades
     * back in.
     */
	private int[] lightPixelsOrig;



    /**
     * True from showPopup until hidePopup.
     */
	private boolean popupOpen;


    /**
     * Rises by one per fade-out call and falls by one per fade-in call; the direction flips once
     * it passes 10 or returns to 0.
     */
	private int lightCounter;


	/**
	 * Picks the clock icon that enterStage reloads: 0 loads none, values below 3 load "/ui/time",
	 * and 3 or more load "/ui/eff_eyes".
	 */
	private int qteLastArrow;
	private int effectTimer;


    /**
     * Index of the script row being shown; showScript resets it to 0.
     */
	private int scriptRow;
	private int pendingRefresh;
	private MapObject landingPlatform;


    /**
     * Platform chosen by `findNearestPlatformDistance`; `clampHorizontal`, `clampAgainstPlatforms`
     * and `isOverlappingPlatform` read it without a null check.
     */
	private MapObject activePlatform;
	public Image outdoorEnemyImage;
	public Image outdoorEnemyImage2;
	private Image bannerImage3;
	private Image strobeNormalFrame;
	private Image strobeBrightFrame;
	private Image clockImage;
	public Image timerBarImage;
	public Image ringImage;
	public Image dialogSkin;
	public Image backgroundImage;
	private Image arrowKeysImage;
	private int fadeTimer2;


    /**
     * Current step of the special move: -1 leaves updateSpecialMove idle, and 0 to 3 select the
     * strike/fade, flash, split and finish steps.
     */
	private int sequenceStep;
	private int qteTimeUsed;
	private Image characterImage;


	/**
	 * Gates the extra recoloured sets: darkHeroSprite in loadRoleImages and bossFrames in
	 * loadBossSprites.
	 */
	public boolean bossMode = false;
	private byte dialogState;


    // true while the light fades back in, false while it fades out
private boolean bulletCharged;
	private boolean cameraLerping;
	private boolean pointMenuRequested;
	private int bannerCenterY;

	public byte saveMenuMode;


    /**
     * Frames left for the animated message box; when it reaches 0, drawInterface changes to state
     * 39.
     */
	public byte messageTimer;

	public boolean soundMenuOpen;


    /**
     * Dialog rows: column 0 holds the raw speaker code, column 1 the text passed to showDialog.
     */
	private int[][] script;


    /**
     * Holds the state that was active before the last setState call; updateState assigns it back
     * to state when a purchase screen closes.
     */
    public static byte difficulty;


    /**
     * Cutscene phase for updateCutscene: 0 grows the letterbox bars, 1 runs the script, 2 shrinks
     * the bars and leaves for state 0.
     */
    public byte cutscenePhase;
    private int pointerStartX = Integer.MIN_VALUE;
    private int pointerStartY = Integer.MIN_VALUE;
    private int pointerLastY = Integer.MIN_VALUE;
    private boolean showMoreGames;
    private Image moreGamesImage;


    /**
     * 0 waits for any key, 1 is the six-item menu, 2 is help and 3 is about.
     */
    private byte titlePage;
    private byte titleCursor;
    private Image titleBackground;
    private Image titleMenuImage;


    /**
     * 0 means no fade is running; otherwise steps from 1 up to fadeColors.length, and fadeFrame
     * holds each step for three frames.
     */
    private byte cursorY;
    private byte fadeFrame;


    /**
     * Reset on every drawActors call: 1 on frames where frameCount is a multiple of 3, else 0, and
     * it picks the half of a two-frame enemy sheet.
     */
    public int animFrame;
    private int scrollX;
    private int scrollY;
    private int scrollSpeed;
    private int waitTicks;
    private boolean textComplete;
    private int targetX;
    private int targetY;
    public Image fadeImage;
    public Image fadeMask;
    private int menuTop;
    private int menuBottom;
    private int listOffset;
    private int baseLayer;
    private int standingBlockId;



    /** 画面处理使用的图片 缓存方式*/
    public Image backBuffer;
    private int shakeOffset;
    private int shakeTime;
    public Image bannerImage;
    public Image softKeyImage;


    /**
     * Number of help frame rows shown so far; the page text appears only once this equals the
     * frame image's height.
     */
    private int bannerRevealRows;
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

	/**
	 * When nonzero, number and text sprites keep animating even when slowMotionTimer is neither -1 nor 0.
	 */

    /**
     * Static; the code sets 3 when a state-21 or fire state-1 animation finishes, and 1 or 0 lead
     * to the overlay images being cleared.
     */

    /**
     * A value of 3 makes drawScene scale the back buffer with arguments 6,5 instead of 3,2.
     */
    public static int specialScene;
    private int menuTimer;
    public static boolean qteActive;
    private int subMenuCursor;
    private Image strobeImage;
    private Image strobeBrightImage;


    /**
     * Unused: drawStrobe counts down strobeStep, which reloads from strobeReload at -3.
     */
    private byte strobeTimer;
    private byte strobeInterval;
    private Image loadingImage;


    /**
     * Loading progress from 0 to 20, mapped by drawLoading onto a bar up to 104 pixels wide.
     */


    /** 加载进度*/
    public int loadStep;
    public boolean hasLoaded;
    private int loadY;
    public boolean introPlaying;


    /**
     * Height of the black letterbox bars at the top and bottom, from 0 to 35.
     */

	/**
	 * Vertical offset added to both parts of the panel drawn by drawComboHits.
	 */

    /**
     * Smallest topLeftY that drawScene allows.
     */
    public int letterboxHeight;
    private int dialogTicks;
    private byte dialogPage;


	/**
	 * -1 means no shake is running; otherwise an even index into shakeOffsets that grows by 2 on
	 * each undo call.
	 */

    /**
     * Static, so it is shared by every instance; resetCombatState puts it back to -1.
     */

    /**
     * Static and shared; updateState3 resets it to 0 whenever the current animation has ended.
     */
	public static int shakePos = -1;
	private int shakeDx;
	private int shakeDy;


	/**
	 * Shared scratch buffer, cleared before each use; drawNumberList uses it only to count the
	 * digits of a value.
	 */
	public static StringBuffer numberBuffer = new StringBuffer();

	public int jitterX;

	public int jitterY;
	private int menuOffset;
	private boolean bannerVisible;



    /**
     * When true at loading step 1, the next map file is chosen from mapStage instead of keeping
     * mapFileName.
     */
	public boolean skippingIntro;



    /**
     * Step distance used by tryAirStep.
     */


    /**
     * Set by setActorState: 4 while the player is carrying, 15 in mode 1, 8 otherwise, and 20
     * whenever cameraLocked holds while not carrying.
     */
	public int moveSpeed;


    /**
     * When this countdown is already zero, `decayTimers` resets `comboHits` to 0 and `qteHitThreshold`
     * to 30.
     */
	public int comboTimeout;


    /**
     * Per-call counter shared by step 0 (fade levels 0 to 2) and step 2 (split keyframes 0 to 8);
     * each step resets it on exit.
     */
	private int sequenceTimer;


    /**
     * Fade amount passed to DrawUtil.fillBackground in step 0; it climbs 25, 75, 175 over three
     * calls.
     */
	private int sequenceCounter;
	private boolean qtePassing;
    public ObjectList shots = new ObjectList();
    public ObjectList queued = new ObjectList();
    private Animation specialMoveFlash;
    public TextRenderer dialog;



    /**
     * Gates loading of the highlight animation in action 16.
     */
    public boolean lightEffectEnabled = false;


    /**
     * Parallel glyph tables indexed by digit value: the source x and the width of each glyph in
     * the number sprite sheet, where index 10 is the extra glyph drawNumber uses when num is -1.
     */
    public static final int[] digitOffsets = {0, 7, 12, 18, 24, 30, 36, 42, 48, 54, 60};
    public static final byte[] digitWidths = {5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 7};



    /**
     * Popup opening step from 0 to 4; drawPopup advances it, and handlePopupInput ignores keys
     * until it reaches 4.
     */
    private int popupOpenStep;


    /**
     * Value reloaded into slowMotionTimer each time it reaches 0.
     */
    private int aimTimer;



    /**
     * 气泡框
     */
    private int popupHeight;
    public Image infoIcon;
    public byte difficulty2;


    /**
     * updateState3 raises this while a charge runs and caps it at 90.
     */
    public int chargeLevel;
    private int chargeTimer;
    private int slowMotionPeriod;
    private Image dialogBg;
    private int bonusPoints;
    public Animation statusSprite;
    public Animation hintSprite;


    /**
     * State to return to when state 42 is left; handleModal maps a stored 42 to 0 so the game
     * never resumes into that same waiting state.
     */
    public byte mode;
    private Image popupImage;
    private byte popupStep;


    /**
     * Page count of the current dialog text, copied from dialogBox.lineCount.
     */
    private int scriptPageCount;


    /**
     * Progress of the split draw for action 10 units, counting up to 6 and then holding; -1
     * turns the split draw off. A single field shared by every such unit, so each one drawn in an
     * animated frame advances it by one.
     */
    private int attackStep;
    public boolean showHint;

    private int levelBound;
    private boolean loadFlag;
    private int menuCursor;
    private boolean confirmed;


    /**
     * Counts down by one per eligible tick in `decayTimers` and stops at zero.
     */

	/**
	 * While non-zero, hurtPlayer returns at once; hurtPlayer sets it to DrawUtil.oneSecond after
	 * each handled hit, and resetGame clears it.
	 */
    private int invulnerableTimer;
    private int delayTicks;
    private int heroTopY;


    /**
     * While set, drawWaitScreen shows the thanks screen and handleModal holds the game until the
     * left soft key; clearAll sets it and resetToMenu clears it.
     */
    public boolean loadingSave;



    /**
     * In action 11 a value of 0 places the player 10 pixels lower than any other value.
     */
    private int crouchState;
    private int crouchTimer;
    private boolean blockFlag;
    public boolean isBlocking;
    private byte stageStep;
    private int stageTimer;


    /**
     * With cameraPointY, the point handed to level.setCamera while the camera eases toward the hero or
     * is held in hero modes 13 and 15.
     */


    /**
     * Together with cameraPointX, the point the view follows instead of the player while the player is
     * in mode 13 or 15.
     */
    private int cameraPointX;
    private int cameraPointY;
    private int holdTicks;
    public boolean followHero;


    /**
     * X the ground ring tracks; drawUnits moves it 3 pixels toward the hero's x per call of that
     * code while followHero is set.
     */
    public int ringX;



    /**
     * 游戏内部音效开关信号
     */
    public static boolean soundOn;


    /**
     * Volume level kept between 0 and 6 by handleSoundMenu; it reaches 0 only together with
     * soundOn being cleared.
     */


    /**
     * Raised to 6 from 0 when sound is switched on through popup type 3.
     */
    public static byte soundVolume;



    /**
     * 当前音乐编号
     */
    public int currentMusic;
    public ObjectList buffs = new ObjectList();
    public TileMap mapDecoration;
    public static boolean paused;


    /**
     * Dialog page now shown; initScript starts it at 1, and drawDialogPanel compares it with
     * scriptPageCount to choose the page indicator.
     */
    private int scriptPage;


    /**
     * Index of the last script row, script.length - 1.
     */
    private int lastScriptRow;
    private String title;


    /**
     * Width of one reveal strip: a tenth of the portrait width, or 10 when there is no portrait,
     * so the reveal fractions still work.
     */
    private int stripWidth;
    public static boolean needsStartup;
    private int bannerWavePeriod;
    private byte idleWaitTicks;


	/**
	 * Bit mask written by unlockAchievement and counted by hasAchievement; flag n is bit n - 1. It
	 * is saved with the game state.
	 */
    private int lastKey;
    private int width;
    private int comboCounter;



    /**
     * Actions 9, 10 and 46 reset it to 0; tryDoubleJump acts only when it is 1 and then sets it to
     * 2.
     */
    private int attackPhase;



    /**
     * Actions 4 and 5 clear it; tryDoubleJump sets it when flag 0x0002 or 0x0008 is held.
     */
    private boolean airborne;


    /**
     * Index into the step pattern given to walkAlongPattern. It goes up by one on each step that
     * moves and then stays on the last entry.
     */
    private int patternStep;


    /**
     * Double-tap window in ticks, started at DrawUtil.halfSecond by a first direction press and
     * counted down by decrementTimers.
     */
    private int doubleTapTimer;


    /**
     * Facing recorded when the double-tap window opened; the second press must match it.
     */
    private int doubleTapFacing;


    /**
     * Index within `boxList` of the platform stored in `landingPlatform` by the last successful
     * `findLandingPlatform`.
     */
    private int landingIndex;
    public int pendingTicks;


    /**
     * When set, initScript never loads face overlays, so portraits show without their expression
     * layer.
     */
    public static boolean lowDetail = false;


    /**
     * Speaker code of the current row. Negative codes are divided by ten to a portrait id from -1
     * to -6; other codes stay whole and are looked up as actor or monster ids.
     */
    public int speakerCode;


    /**
     * Last decimal digit of the raw speaker code; values of 2 and up pick a frame of the face
     * overlay.
     */
    private int faceVariant;


    /**
     * Reveal progress in pixels; it grows by 4 per drawn frame until it equals stripWidth.
     */
    private int revealWidth;


    /**
     * Speaker name shown in a label when the speaker has no portrait.
     */
    private String speakerName;



    /**
     * 气泡框使用
     */
    public Image overlayImage;
    private int idleTimer;
    private int repeatTicks;
    private int shakeTicks;
    private int flashTicks;


    /**
     * A frame index at or above zero turns on `applyPushback`; -1 turns it off.
     */
    private  int pushStartFrame;
    private boolean followUpArmed;


    /**
     * Frame index of the last frame that landed a hit, so one attack frame cannot hit again on
     * later ticks.
     */

    /**
     * Holds the state id that last landed a hit, so one state does not strike again on every later
     * frame.
     */
    public int lastHitFrame;


    /**
     * Set to 5 on each hit and counted down in trigger states until the player returns to idle.
     */
    private int pendingState;
    public  int            elapsed2;
    public ObjectList poolEffects = new ObjectList();
    public ObjectList itemList = new ObjectList();
    public ObjectList shotList = new ObjectList();
    public ObjectList decorList = new ObjectList();
    private ObjectList cacheList = new ObjectList();
    public ObjectList markerList = new ObjectList();
    public TileMap tileMap;
    public TileMap backTileMap;
    public Image portrait;
    public byte actionCode;
    private Monster lockedUnit;
    private int idleDelay;
    private Image flashImage;
    private byte pendingFlag;


    /**
     * Together with chargeRange, this bounds rush and fire movement to chargeAnchorX ± chargeRange,
     * and each hit on the unit with targetId moves it 8 in the facing direction.
     */


    /**
     * chargeAnchorX, cameraPointX, cameraPointY and chargeRange are written only by findNearestTarget, from the last
     * qualifying target frame.
     */
    private int chargeAnchorX;
    private int chargeRange;


    /**
     * Holds frames to freeze: while non-zero, rush and fire each spend a call only on decrementing
     * it.
     */
    private byte hitPause;
    public int viewX;
    public int viewY;
    private int energyBonus;

    private Animation cursorHighlight;

    public TileMap cameraController;

    public byte selectedIndex;


    /**
     * Maximum pixels the view moves per axis per frame in state 45, set by setSceneState(45) to a
     * quarter of the camera's distance; with 0 both steps clamp to 0 and state 45 ends on its
     * first frame.
     */
    private int cameraPanStep;



    /**
     * Chooses what the OK and cancel keys do in handlePopupInput.
     */
    private int popupType;



    /**
     * When set, stage 20 of loading copies musicIds[loadedSlot] into GameManager.frameCount and
     * then clears this flag.
     */
    private boolean musicChangePending;

    private byte strobeStep;
	private int bannerY;
	private int bannerWidth;
	private int bannerStep;
	public byte selectedSlot;
	public static boolean namingHero;
    private int helpTimer;
    private byte helpStep;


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


    /**
     * Chapter unlock bits: Grid.unlockStage sets bit stage - 1 and ChapterMenu lets the cursor
     * onto chapter c only while bit c - 1 is set. It is not saved; the chapter map's script sets
     * the bits again when it loads.
     */
    public int unlockMask;


    /**
     * Any nonzero value keeps Grid.checkCollision on the sprite boxes instead of the actor box,
     * like a nonzero messageTimer does.
     */
    public int blockCounter;


    /**
     * Set by script op 31 (Grid.resetProgress): true after every role and skill cell was filled,
     * false after progress was wiped.
     */
    public boolean editMode;


    /**
     * Story progress: countFinishedStory adds one for every finished story, setStoryIndex sets it, and
     * script condition 13 (Grid.hasEnough) tests it.
     */
    public int storyCount;


    /**
     * Value that script op 1b gives while a map is loading (state 29); Grid.setStoryIndex calls
     * setStoryIndex instead at any other time.
     */
    public int pendingDepth;


    /**
     * Counts the maps WorldMap has loaded or reloaded.
     */
    public int frameStamp;


    /**
     * With alerts on, WorldMap.drawScene marks the map sprites outside the dark view only when this
     * is 1.
     */
    public int viewMode;


    /**
     * Keeps ChapterMenu.drawAvatar from drawing the avatar next to the battle text.
     */
    public boolean hideAvatar;


    /**
     * When set, WorldMap loads the three sun frames and drawSun shows them.
     */
    public static boolean sunEnabled;


    /**
     * When set, WorldMap loads no animated tree image, skips the trees and the mist fade.
     */
    public static boolean noTreeAnim;


    /**
     * When set, Grid.addLight gives a new light object no LightEffect.
     */
    public static boolean noLight;


    /**
     * When set, ChapterMenu does not preload /effect/num_hit.
     */
    public static boolean lowMemory;


    /**
     * WorldMap.drawWithBackdrop draws its shifted, blurred copy only when this is 2 or more.
     */
    public static int shakeLevel;

   static {
      int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
      noMoveTypes = new int[]{3, 1, 9, 10, 11, 46, 12, 13, 15, 16, 17, 18, 11, 23};
      // The list is eight lines plus two pixels tall. In saveBoxY the subtraction binds tighter
      // than the shift, so the list is centred in 320: with lineHeight 16 the height is 130 and
      // the top is (320 - 130) >> 1 = 95.
      saveBoxHeight = PointMenuScreen.lineHeight * 8 + 2;
      saveBoxY = 320 - saveBoxHeight >> 1;
      anchorY = new int[4];
      lockRange = 50;
      heroName = "\u65e0";
      // qteArrows must be created before QTE_PANEL_X and QTE_ARROWS_X read its length; moved below
      // them, class initialisation would fail with a NullPointerException.
      qteArrows = new int[6];
      // Frames the key-sequence timer bar takes to fill: three seconds.
      QTE_TIME_LIMIT = DrawUtil.threeSeconds;
      // Six slots 22 pixels apart are centred in 240: (240 - 132) >> 1 = 54 on both axes.
      QTE_PANEL_X = 240 - 22 * qteArrows.length >> 1;
      QTE_ARROWS_X = 240 - 22 * qteArrows.length >> 1;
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
      targetId = Integer.MIN_VALUE;
      gaugeCellFrames = new byte[10];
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
      // bufferStart and ammo both begin at 10. startNewGame copies ammo into bufferStart so they
      // match again, while loadRoleStats later raises only ammo.
      bufferStart = 10;
      ammo = 10;
      stageLevel = 1;
      autoFireFlags = new byte[4];
      stageMode = 3;
      strikeReach = Integer.MIN_VALUE;
      lockDashDistance = Integer.MIN_VALUE;
      points = 100;
      // These sizes fix how many rows the point tables need: roleGrid (5 by 5) reaches roleTable
      // rows 0 to 24, and abilityFlags (10 by 3) reaches skillTable rows 0 to 29. All cells start
      // at 0, so both lookups return 0 until a cell is set.
      roleGrid = new byte[5][5];
      abilityFlags = new byte[10][3];
      armorValues = new int[9];
      unlockFlags = new byte[15];
      heroTitle = "\u65e0";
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
      triggerStates = new byte[]{2, 5, 7, 11, 15};
      attackSequence = new byte[]{0, 2, 0, 0, 0, 4, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0, 4, 4, 3, 2, 1, 5, 5, 0, 8, 8, 3, 0};
      combo2Sequence = new byte[]{0, 0, 5, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0};
      airSequence = new byte[]{0, 0, 15, 7, 0, 3, 4, 0, 3, 4, 0, 3, 4, 0, 3, 4, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0};
      hitPush = new byte[]{7, 0, 0, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0};
      hitStun = new byte[]{23, 0, 0, 0, 0, 7, 0, 0, 7, 0, 0, 7, 0, 0, 7, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0};
      qteArrowDrops = new int[6];
      slowMotionTimer = -1;
      strobeReload = 4;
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
    * Rebuilds the four script objects and links them. npcController must exist before storyPlayer.npcController points at
    * it, and fileStore before levelLoader.host does. Any outside reference to the old objects
    * keeps the previous instances.
    */
   private void initHandlers() {
      storyPlayer = null;
      npcController = null;
      levelLoader = null;
      fileStore = null;
      storyPlayer = new StoryPlayer();
      npcController = new NpcController(this);
      storyPlayer.npcController = npcController;
      levelLoader = new ScriptPlayer(2, "orz");
      fileStore = new Grid(this);
      levelLoader.host = fileStore;
   }

   /**
    * Returns the session to its start: restores row 5 of the shared presets, refills ammo, zeroes
    * counters and reloads the start map. initHandlers must run before fileStore.changeMap, because
    * it is what creates fileStore.
    */
   private void startNewGame() {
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
      qteHitThreshold = 30;
      heroName = "\u65e0";
      heroTitle = "\u65e0";
      resetComboHits();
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
      lastKey = 0;
      doneMask = 0;
      // frameCount is static on GameManager, so this resets the frame clock for the whole program.
      GameManager.frameCount = 0L;
      DrawUtil.clearIntArray(armorValues);
      DrawUtil.clearByteArray(unlockFlags);
      // Every map name other than "0p101.orz" falls back to the default; that one name is kept.
      if (!mapFileName.equals("0p101.orz")) {
         mapFileName = "000101.orz";
      }
      fileStore.changeMap(mapFileName);
      // Cleared after changeMap, so anything changeMap reads from collectedPickups is still the
      // previous list.
      collectedPickups.clear();
   }

   /**
    * Each call builds a new WorldMap and drops the old level. enterBattle calls level.setCamera, so
    * this must have run first.
    */
   public final void createLevel(String mapName, String mapFullName, int index, int mapType) {
      level = new WorldMap(this, mapName, mapFullName, index, mapType);
   }

   /**
    * Sets up a stage, and the order matters. The player and font must exist before setActorState
    * and level.setCamera. initRoleGrid must fill roleGrid before loadPointTables reads it.
    * fileStore must be non-null for the item scan at the end.
    */
   public final void enterBattle(int startX, int startY) {
      player = null;
      player = new Actor();
      player.id = -1;
      player.x = startX;
      player.y = startY;
      colorIndex = 1;
      player.animation = DrawUtil.newAnimation(loadRoleImages());
      // height is read from sequence 0 of the animation sprite and reused as footOffsets[3];
      // footOffsets[0] stays 0.
      player.height = player.animation.partAttr(0, (byte) 5);
      setActorState(player, 0, stageMode);
      level.setCamera(player.x, player.y);
      footOffsets[1] = 16;
      footOffsets[2] = 32;
      footOffsets[3] = player.height;
      // running starts true, so by default the hit effect is loaded here along with the others.
      if (running) {
         hitEffect = DrawUtil.openResource("/effect/hiteff");
      }
      ashEffect = DrawUtil.openResource("/effect/ash");
      hitNumberEffect = DrawUtil.openResource("/effect/hitnumber");
      hitNumberSprite = DrawUtil.newAnimation(hitNumberEffect);
      leachBloodEffect = DrawUtil.loadAnimation("/effect/ef_leachblood");
      // Shows the last frame of sequence 0 and resets its ticks. gaugeCellDone is one past the last
      // frame of sequence 1 (8 when that frame is 7), and the byte cast wraps anything above 127.
      // Every gaugeCellFrames entry starts at that value.
      leachBloodEffect.setSequenceAndFrame(0, leachBloodEffect.lastFrame(0), (byte) 0);
      leachBloodEffect.resetTicks();
      gaugeCellDone = (byte) (leachBloodEffect.lastFrame(1) + 1);
      for (int index = 0; index < gaugeCellFrames.length; index++) {
         gaugeCellFrames[index] = gaugeCellDone;
      }
      // initRoleGrid and initCounters act only under the test switch. loadPointTables must follow
      // them because loadRoleStats reads roleGrid.
      initRoleGrid();
      initCounters();
      loadPointTables();
      // With the camera locked, the start position becomes 30, 146 only after level.setCamera has
      // already received the caller's position; the bird frames and bird sprite are loaded only in
      // this case.
      if (WorldMap.cameraLocked) {
         player.x = 30;
         player.y = 146;
         birdFrames = DrawUtil.openResource("/enemy/bird");
         birdEnemy = DrawUtil
               .newAnimation(loadEnemySprites(new String[]{"2114", "0", "bird", "13", "plumage", "1", "600"}, false));
         birdEnemy.setSequence(15, (byte) 0);
      }
      fallDistance = 0;
      maxX = 0;
      // saved items carry the map number in their first three digits
      int start = mapFileName.indexOf("0") + 1;
      // For the default "000101.orz", start is 1 and substring(1, 4) is "001", so only items whose
      // leading part equals 1 are restored. Each entry's text must parse as an int or parseInt
      // throws. Values of 0 or less are skipped, and an empty list adds nothing.
      for (int entry = 0; entry < collectedPickups.size; entry++) {
         int value;
         if ((value = Integer.parseInt(String.valueOf(collectedPickups.get(entry)))) > 0
               && DrawUtil.extractDigits(value, 0, 2) == Integer.parseInt(mapFileName.substring(start, start + 3))) {
            // addItem receives the extractDigits results for digit ranges 4 to 5, 6 to 7 and 3 to 3,
            // plus the whole value.
            fileStore.addItem(DrawUtil.extractDigits(value, 4, 5), DrawUtil.extractDigits(value, 6, 7),
                  DrawUtil.extractDigits(value, 3, 3), value);
         }
      }
   }

   /**
    * The banner sprite is loaded on first use and reused after that. player must already be set by
    * enterBattle. Sequence 1 is chosen only when player.facing is 2 and the camera is unlocked;
    * otherwise sequence 0 is used.
    */
   public final void showLevelUp() {
      if (levelUpBanner == null) {
         levelUpBanner = DrawUtil.loadAnimation("/ui/lvup");
      }
      if (player.facing == 2 && !WorldMap.cameraLocked) {
         levelUpBanner.setSequence(1, (byte) 0);
         return;
      }
      levelUpBanner.setSequence(0, (byte) 0);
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
      item3Refill = (byte) getRoleValue(1);
      damageReduction = (byte) getRoleValue(2);
      getRoleValue(3);
      dodgePercent = (byte) getRoleValue(4);
   }

   /**
    * Each result is 10 minus a skill value, so skill 7 worth 4 gives action30Cost 6. A skill with no
    * set slot gives 10.
    */
   public final void loadSkillStats() {
      action30Cost = 10 - getSkillValue(7);
      action31Cost = 10 - getSkillValue(9);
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

   /*
    * Holds the state of one game stage: the scene object lists, the sprite and image resources, the
    * timers and the state code that the per-frame loop switches on. Enemies are built from CSV tables
    * that are read in groups and cached, so a run of lookups in the same group parses its file only
    * once. Enemy sprites, recoloured variants and derived hit boxes are built from those rows.
    * enterStage drops images on pause and rebuilds them on resume, releaseStage tears the whole stage
    * down, and updateStage runs every frame and dispatches on state.
    */

	/**
	 * 按当前色彩变量加载主角图像。
	 */
	public final TileMap loadRoleImages() {
		// The player's current sprite images are released first, and the GC is optionally run, so the
		// old images can be reclaimed before the new set is decoded. enterStage stores the
		// returned map in player.animation.sprite.
		TileMap map = null;
		if (player.animation != null) {
			player.animation.dispose();
			if (gcEnabled) {
				System.gc();
			}
		}
		// For map type 10 there are two palettes. black_01 with level 9 is used only to build
		// darkHeroSprite, and only in bossMode, although it is always parsed. black_02 with level 10
		// gives the returned hero map.
		if (level.mapType == 10) {
			int[][] bossPalette = DrawUtil.parseHexMatrix(BinaryUtil
					.parseCsv("/data/color/color_role_black_01.txt"));
			String[] keys = new String[bossPalette.length];
			byte[] levels = new byte[bossPalette.length];
			for (int i = 0; i < keys.length; i++) {
				// Keys are numbered from 1, so a palette with 3 rows gives hero_1.png, hero_2.png
				// and hero_3.png.
				keys[i] = "hero_" + (i + 1) + ".png";
			}
			for (int i = 0; i < levels.length; i++) {
				levels[i] = 9;
			}
			if (bossMode) {
				darkHeroSprite = DrawUtil.newAnimation(DrawUtil.createResource("/role/hero", keys, bossPalette, levels));
			}
			int[][] heroPalette = DrawUtil.parseHexMatrix(BinaryUtil
					.parseCsv("/data/color/color_role_black_02.txt"));
			for (int i = 0; i < levels.length; i++) {
				levels[i] = 10;
			}
			TileMap result = DrawUtil.createResource("/role/hero", keys, heroPalette, levels);
			// Palette choice: colorIndex 2 gives particle system 0, 3 gives 1, and any other
			// value, or cinematic mode, gives null.
			if (colorIndex == 2 && !cinematic) {
				this.heroSparks = new ParticleSystem((byte) 0);
			} else if (colorIndex == 3 && !cinematic) {
				this.heroSparks = new ParticleSystem((byte) 1);
			} else {
				this.heroSparks = null;
			}
			return result;
		} else {
			switch (colorIndex) {
			// Variant 3 uses the unrecoloured hero resource and reads no palette file.
			case 3: {
				map = DrawUtil.openResource("/role/hero");
				break;
			}
			default:
				String[][] csv = BinaryUtil
						.parseCsv("/data/color/color_role_0" + colorIndex + ".txt");
				int[][] parsed = DrawUtil.parseHexMatrix(csv);
				String[] keys = new String[parsed.length];
				byte[] levels = new byte[parsed.length];
				for (int i = 0; i < keys.length; i++) {
					keys[i] = "hero_" + (i + 1) + ".png";
				}
				for (int i = 0; i < levels.length; i++) {
					levels[i] = colorIndex;
				}
				map = DrawUtil.createResource("/role/hero", keys, parsed, levels);
				break;
			}
			if (colorIndex == 2 && !cinematic) {
				this.heroSparks = new ParticleSystem((byte) 0);
			} else if (colorIndex == 3 && !cinematic) {
				this.heroSparks = new ParticleSystem((byte) 1);
			} else {
				this.heroSparks = null;
			}
			return map;
		}
	}

	// ========== 外部接口 ==========

	/**
	 * 创建敌人并加入场景列表。
	 */
	public final Monster createEnemy(int id, int enemyCode, int posX, int posY, int zOffset, int enemyIndex) {
		// The order of steps matters. The sprites must exist before the size fields are read from
		// animation 0. applyEnemyData sets kind (the type) before computeHitBoxes tests it for 7
		// and before the boss check. halfWidth (the half width) must be set before computeHitBoxes
		// picks segment sizes.
		Monster enemy = new Monster();
		enemy.id = id;
		enemy.code = enemyCode;
		enemy.spawnIndex = enemyIndex;
		enemy.x = posX;
		enemy.y = posY;

		// --- 路径 ---
		String[] path = findEnemyPath(enemyCode);
		enemy.paletteVariant = Integer.parseInt(path[3]);
		enemy.name = path[1];
		enemy.animation = DrawUtil.newAnimation(loadEnemySprites(path, false));
		loadShotSprites(path);
		enemy.maxHealth = Integer.parseInt(path[6]);
		enemy.health = enemy.maxHealth;
		// The half width comes from attribute 4 of animation 0. Wide sprites are narrowed by 20: a
		// width of 80 gives 40, then 20. A width of 60 stays at 30.
		enemy.halfWidth = enemy.animation.partAttr(0, (byte) 4) >> 1;
		if (enemy.halfWidth > 30) {
			enemy.halfWidth -= 20;
		}
		enemy.height = enemy.animation.partAttr(0, (byte) 5);
		enemy.topOffset = enemy.animation.partAttr(0, (byte) 3);

		enemy.currentHeight = enemy.height;
		enemy.homeX = enemy.x;
		enemy.homeY = enemy.y;
		// The z offset is in steps of 16 units, so 2 gives a homeRange of 32.
		enemy.homeRange = zOffset * 16;
		// The move step is four times stepSize.
		enemy.speed = stepSize << 2;
		// --- 怪物数据 ---
		applyEnemyData(enemy);

		computeHitBoxes(enemy);

		if (enemy.kind == 12 || enemy.kind == 13) {
			loadBossSprites(path);
		}
		units.add(enemy);
		if (enemyIndex == 0 && enemy.kind != 7)
		{
			dropList.add(enemy);
		}
		if (WorldMap.cameraLocked) {
			enemy.bird = DrawUtil.newAnimation(birdFrames);
			enemy.bird.setSequence(14, (byte) 0);
		}
		// 技能类型
		switch (enemy.skill) {
		case 1:
		case 4:
			enemy.cooldownReset = DrawUtil.threeSeconds;
			enemy.cooldown = enemy.cooldownReset;
			break;
		case 2:
			enemy.cooldownReset = DrawUtil.threeSeconds;
			enemy.cooldown = 1;
			break;
		case 3:
			enemy.cooldownReset = DrawUtil.threeSeconds;
			enemy.cooldown = enemy.cooldownReset;
			break;
		case 5: {
			enemy.cooldownReset = DrawUtil.threeSeconds;
			enemy.cooldown = enemy.cooldownReset;
			ringImage = BinaryUtil.loadImage("/ui/shadow");
		}
			break;
		case 6: {
			// Only skill type 6 draws a random range, from 3 to 5.
			enemy.cooldownReset = BinaryUtil.randomInt(3, 5);
			enemy.cooldown = enemy.cooldownReset;
			iceBallFrames = DrawUtil.openResource("/enemy/ice_ball");
			soulBallFrames = DrawUtil.openResource("/enemy/soul_ball");

		}
			break;
		default:
			break;
		}
		// Types 8 and 9 override whatever the skill switch set, using stepSize for both cooldownReset
		// and cooldown.
		switch (enemy.kind) {
		case 8:
		case 9: {
			enemy.cooldownReset = stepSize;
			enemy.cooldown = enemy.cooldownReset;
		}
			break;
		default:
			break;
		}
		return enemy;
	}

	/**
	 * 加载 BOSS 的换色图片数据。
	 */
	private void loadBossSprites(String[] enemyPath) {
		// Outside bossMode this does nothing, and bossFrames keeps its previous value.
		if (bossMode) {
			String[][] csv = BinaryUtil
					.parseCsv("/data/color/color_boss.txt");
			// The CSV layout, shared with loadEnemySprites: row 0 holds the image keys, and each
			// later row is a list of hex colour values, parsed with radix 16.
			String[] keys = new String[csv[0].length];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = csv[0][i];
			}
			int[][] paletteColors = new int[csv.length - 1][];
			for (int i = 0; i < paletteColors.length; i++) {
				paletteColors[i] = new int[csv[i + 1].length];
				for (int j = 0; j < paletteColors[i].length; j++) {
					paletteColors[i][j] = Integer.parseInt(csv[i + 1][j], 16);
				}
			}
			byte[] levels = new byte[paletteColors.length];
			for (int i = 0; i < levels.length; i++) {
				// Every boss palette row gets the fixed level 100.
				levels[i] = 100;
			}
			bossFrames = DrawUtil.newAnimation(DrawUtil.createResource("/enemy/" + enemyPath[2],
					keys, paletteColors, levels));

		}
	}

	/**
	 * 解析并填充怪物数据。
	 */
	private void applyEnemyData(Monster enemy) {
		// Data row columns used here: 0 is the id, 1 the level (stored 0-based), 2 to 6 the stats
		// and money, 8 to 13 the drop table, 14 the type and 15 the skill type.
		short[] data = findEnemyData(enemy.code);
		enemy.kind = data[14];
		enemy.skill = data[15];
		enemy.element = (byte) data[2];
		enemy.attack = data[3];
		enemy.damageTaken = data[4];
		enemy.dodgeChance = data[5];
		enemy.level = data[1] - 1;
		enemy.money = data[6];

		// Six entries are copied, which spawnDrops reads as three pairs of chance and item type.
		for (int i = 0; i < 6; i++) {
			enemy.drops[i] = data[i + 8];
		}
		// The AI gets setup (7, 3) unless hero skin mode is on or the enemy type is 1. In those
		// cases it gets (0, 2).
		if (!WorldMap.cameraLocked && enemy.kind != 1) {
			monsterBrain.setAnim(enemy, 7, 3);
		} else {
			monsterBrain.setAnim(enemy, 0, 2);
		}
	}

	/**
	 * 加载敌人弹丸图像数据。
	 */
	private void loadShotSprites(String[] enemyPath) {
		// The shot sprite name in column 4 is matched against bossNames. A match loads that sprite
		// into the ice or soul ball frames, and any other name changes neither field.
		if (enemyPath[4].equals(bossNames[0])) {
			iceBallFrames = loadBulletSprites(enemyPath);

		} else if (enemyPath[4].equals(bossNames[1])) {
			soulBallFrames = loadBulletSprites(enemyPath);
		}
	}

	/**
	 * 按编号加载怪物图片数据。
	 *
	 * @param enemyData
	 *            怪物数据数组
	 * @param isNpc
	 *            是否为 NPC 类型
	 */
	public static TileMap loadEnemySprites(String[] enemyData, boolean isNpc) {
		TileMap map = null;
		// NPC rows have their columns shifted down by one: the variant is in column 2 instead of
		// 3, and the sprite name in column 1 instead of 2.
		int colorVariant = Integer.parseInt(enemyData[isNpc ? 2 : 3]);
		// Variant 0 opens the sprite as stored. Any other variant recolours it with color_npc_0N
		// or color_enemy_0N. For example, enemy variant 3 reads color_enemy_03.txt, and every
		// palette row gets level 3.
		switch (colorVariant) {
		case 0:
			map = DrawUtil.openResource("/enemy/" + enemyData[isNpc ? 1 : 2]);
			break;
		default:
			String[][] csv;
			if (isNpc) {
				csv = BinaryUtil.parseCsv("/data/color/color_npc_0" + colorVariant
						+ ".txt");
			} else {
				csv = BinaryUtil.parseCsv("/data/color/color_enemy_0" + colorVariant
						+ ".txt");
			}
			String[] keys = new String[csv[0].length];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = csv[0][i];
			}
			int[][] paletteColors = new int[csv.length - 1][];
			for (int i = 0; i < paletteColors.length; i++) {
				paletteColors[i] = new int[csv[i + 1].length];
				for (int j = 0; j < paletteColors[i].length; j++) {
					paletteColors[i][j] = Integer.parseInt(csv[i + 1][j], 16);
				}
			}
			byte[] levels = new byte[paletteColors.length];
			for (int i = 0; i < levels.length; i++) {
				levels[i] = (byte) colorVariant;
			}
			map = DrawUtil.createResource("/enemy/" + enemyData[isNpc ? 1 : 2], keys,
					paletteColors, levels);
			break;
		}
		return map;
	}

	/**
	 * 按编号加载怪物弹丸图片数据。
	 */
	private static TileMap loadBulletSprites(String[] enemyData) {
		TileMap map = null;
		int colorVariant = Integer.parseInt(enemyData[5]);
		switch (colorVariant) {
		case 0:
			map = DrawUtil.openResource("/enemy/" + enemyData[4]);
			break;
		default:
			String[][] csv = BinaryUtil
					.parseCsv("/data/color/color_bullet.txt");
			int[][] paletteColors = DrawUtil.parseHexMatrix(csv);
			byte[] levels = new byte[paletteColors.length];
			for (int i = 0; i < levels.length; i++) {
				levels[i] = (byte) colorVariant;
			}
			map = DrawUtil.createResourceWithData("/enemy/" + enemyData[4], paletteColors,
					levels);
			break;
		}
		return map;
	}

	// ========== 数据加载 ==========

	/**
	 * 查找并返回指定怪物编号的怪物路径数据。
	 */
	private String[] findEnemyPath(int enemyId) {
		// 每 20 个编号一组文件，缓存最近读取的一组
		int group = enemyId % 1000 / 20;
		if (enemyPathGroup != -group - 1) {
			enemyPaths = BinaryUtil.parseCsv("/data/enemy_path/path_enemy_0" + (group + 1) + ".txt");
			enemyPathGroup = -group - 1;
		}

		// A linear scan over the cached group. Column 0 is parsed as the id, and null is returned
		// when no row matches.
		for (int i = 0; i < enemyPaths.length; i++) {
			if (Integer.parseInt(enemyPaths[i][0]) == enemyId)
				return enemyPaths[i];
		}
		return null;
	}

	/**
	 * 查找并返回指定怪物编号的怪物数据。
	 */
	private short[] findEnemyData(int enemyId) {
		// 每 5 个编号一组文件，缓存最近读取的一组
		int group = enemyId % 1000 / 5;
		if (enemyDataGroup != -group - 1) {
			enemyData = BinaryUtil.parseCsv("/data/enemy_data/enemy_data_0" + (group + 1)
					+ ".txt");
			enemyDataGroup = -group - 1;
		}

		for (int i = 0; i < enemyData.length; i++) {
			if (Integer.parseInt(enemyData[i][0]) == enemyId) {
				// The matching row is converted to shorts, id column included, so the indexes in
				// applyEnemyData count the id as column 0.
				short[] result = DrawUtil.parseShortArray(enemyData[i]);
				return result;
			}
		}
		return null;
	}

	/**
	 * 查找并返回指定 NPC 编号的 NPC 路径数据。
	 */
	public final String[] findNpcPath(int npcId) {
		// Uses the same 20-id grouping and negative key as findEnemyPath. For example, id 5 reads
		// path_npc_01.txt.
		int group = npcId % 1000 / 20;
		if (npcPathGroup != -group - 1) {
			npcPaths = BinaryUtil.parseCsv("/data/npc_path/path_npc_0" + (group + 1)
					+ ".txt");
			npcPathGroup = -group - 1;
		}

		for (int i = 0; i < npcPaths.length; i++) {
			if (Integer.parseInt(npcPaths[i][0]) == npcId) {
				return npcPaths[i];
			}
		}
		return null;
	}

	/**
	 * Resets all three group keys to MIN_VALUE, which no stored key can equal, so the next lookup
	 * of each table parses its file again.
	 */
	public final void clearDataCache() {
		enemyPathGroup = Integer.MIN_VALUE;
		enemyDataGroup = Integer.MIN_VALUE;
		npcPathGroup = Integer.MIN_VALUE;
		enemyPaths = null;
		enemyData = null;
		npcPaths = null;
	}

	// ========== 数据计算 ==========

	/**
	 * 计算敌人的碰撞框、攻击框和攻击分段。
	 */
	private static void computeHitBoxes(Monster enemy) {
		// Type 7 enemies get no boxes and no segments.
		if (enemy.kind == 7)
			return;

		// 碰撞框
		int frameCount = enemy.animation.lastFrame(12) + 1;
		for (int i = 0; i < frameCount; i++)
		{
			for (int j = 0; j < enemy.animation.framePartCount(12, i); j++)
			{
				// Only parts whose attribute 1 is 1 or 2 count. The box is their union: the
				// minimum left and top and the maximum right and bottom, grown from whatever
				// values the fields hold on entry. Animation 12 gives the body box and animation
				// 13 the attack box.
				if (enemy.animation.framePartAttr(12, i, j, (byte) 1) == 1
						|| enemy.animation.framePartAttr(12, i, j, (byte) 1) == 2)
				{
					short partLeft = enemy.animation.framePartAttr(12, i, j, (byte) 2);
					enemy.bodyX = enemy.bodyX > partLeft ? partLeft : enemy.bodyX;// 碰撞框左
					short partTop = enemy.animation.framePartAttr(12, i, j, (byte) 3);
					enemy.bodyY = enemy.bodyY > partTop ? partTop : enemy.bodyY;// 碰撞框上
					short partRight = enemy.animation.framePartAttr(12, i, j, (byte) 4);
					enemy.bodyWidth = enemy.bodyWidth < partRight ? partRight : enemy.bodyWidth;// 碰撞框右
					short partBottom = enemy.animation.framePartAttr(12, i, j, (byte) 5);
					enemy.bodyHeight = enemy.bodyHeight < partBottom ? partBottom : enemy.bodyHeight;// 碰撞框下
				}
			}
		}

		// 攻击框
		frameCount = enemy.animation.lastFrame(13) + 1;
		for (int i = 0; i < frameCount; i++)
		{
			for (int j = 0; j < enemy.animation.framePartCount(13, i); j++)
			{
				if (enemy.animation.framePartAttr(13, i, j, (byte) 1) == 1
						|| enemy.animation.framePartAttr(13, i, j, (byte) 1) == 2)
				{
					short partLeft = enemy.animation.framePartAttr(13, i, j, (byte) 2);
					enemy.attackX = enemy.attackX > partLeft ? partLeft : enemy.attackX;// 攻击框左
					short partTop = enemy.animation.framePartAttr(13, i, j, (byte) 3);
					enemy.attackY = enemy.attackY > partTop ? partTop : enemy.attackY;// 攻击框上
					short partRight = enemy.animation.framePartAttr(13, i, j, (byte) 4);
					enemy.attackWidth = enemy.attackWidth < partRight ? partRight : enemy.attackWidth;// 攻击框右
					short partBottom = enemy.animation.framePartAttr(13, i, j, (byte) 5);
					enemy.attackHeight = enemy.attackHeight < partBottom ? partBottom : enemy.attackHeight;// 攻击框下
				}
			}
		}

		// 取动作 10 中类型为 11 的部件第 5 项作为分段总长
		for (int i = 0, j = enemy.animation.lastFrame(10) + 1; i < j; i++)
			for (int k = 0; k < enemy.animation.framePartCount(10, i); k++) {
				if (enemy.animation.framePartAttr(10, i, k, (byte) 1) == 11) {
					enemy.segmentTotal = enemy.animation.framePartAttr(10, i, k, (byte) 5);
					break;
				}
			}
		// One row is allocated per unit of the total, which is the most segments possible because
		// each one is at least 1 long. Columns: 1 is start, 2 length, 3 and 5 random values, and 4
		// alternates between 2 and 3.
		enemy.segments = new short[enemy.segmentTotal][6];

		// 随机划分分段，直到长度之和等于分段总长
		short segmentStart = 0;
		short segmentLength = 0;
		// Each start is the previous start plus the previous length. Lengths are random from 1 to
		// 4 and are clipped at the total. For a total of 5: segment 0 starts at 0 with length 3,
		// then segment 1 starts at 3 and draws 4, which is clipped to 2. 3 + 2 = 5, so
		// state (the segment count) becomes 2.
		for (int i = 0; i < enemy.segments.length; i++) {
			enemy.segments[i][1] = segmentStart += segmentLength;
			enemy.segments[i][3] = (short) BinaryUtil.randomInt(2, 3);
			segmentLength = (short) BinaryUtil.randomInt(1, 4);
			enemy.segments[i][4] = i % 2 == 0 ? (short) 2 : (short) 3;
			// Column 5 is drawn from 4 to 6 for enemies narrower than 40 half-width, and from 3 to
			// 5 otherwise.
			if (enemy.halfWidth < 40)
				enemy.segments[i][5] = (short) BinaryUtil.randomInt(4, 6);
			else
				enemy.segments[i][5] = (short) BinaryUtil.randomInt(3, 5);
			if (segmentLength + segmentStart > enemy.segmentTotal)
				segmentLength = (short) (enemy.segmentTotal - segmentStart);
			enemy.segments[i][2] = segmentLength;
			if (segmentLength + segmentStart == enemy.segmentTotal) {
				enemy.segmentCount = (byte) (i + 1);
				break;
			}
		}

	}

	// ========== 世界 ==========

	/**
	 * 创建效果对象并加入效果列表。
	 */
	public final void spawnEffect(int effectId, int npcCode, int posX, int posY, int effectType) {
		MapObject effect = new MapObject();
		effect.id = effectId;
		effect.code = npcCode;
		effect.x = posX;
		effect.y = posY;
		effect.kind = effectType;
		// Type 0 takes its size from part 46 of the player's own animation. Other types load the
		// NPC sprite named in column 1 of the NPC path row.
		if (effect.kind == 0) {
			effect.halfWidth = player.animation.framePartAttr(46, 0, 0, (byte) 4) >> 1;
			effect.height = player.animation.framePartAttr(46, 0, 0, (byte) 5);
		} else {
			String[] path = findNpcPath(npcCode);
			effect.animation = DrawUtil.loadAnimation("/enemy/" + path[1]);
			effect.halfWidth = effect.animation.framePartAttr(0, 0, 0, (byte) 4) >> 1;
			effect.height = effect.animation.framePartAttr(0, 0, 0, (byte) 5);
		}

		boxList.add(effect);
	}

	// ========== 碰撞 ==========

	/**
	 * 按掉落表概率生成掉落物。
	 */
	private void spawnDrops(Monster enemy) {
		int index = 0;
		// The drop table is read as pairs: even index for the chance, odd index for the item type.
		// Six entries give three rolls.
		for (int i = 0; i < enemy.drops.length >> 1; i++) {
			short chance = enemy.drops[i << 1];// 掉落概率
			// A roll from 1 to 100 succeeds when it is no more than the chance plus the bonus
			// share. Each pair rolls on its own, so one enemy can drop up to three items.
			if (BinaryUtil.randomInt(1, 100) <= chance
					+ DrawUtil.percentOf(chance, bonusGold)) {
				MapObject drop = new MapObject();
				drop.x = enemy.x;
				drop.y = enemy.y - (enemy.height >> 1);
				drop.kind = enemy.drops[(i << 1) + 1];// 掉落物类型
				// The size of the drop comes from player animation part 59 plus the item type.
				drop.halfWidth = player.animation.framePartAttr(59 + drop.kind, 0, 0, (byte) 4) >> 1;
				drop.height = player.animation.framePartAttr(59 + drop.kind, 0, 0, (byte) 5);
				drop.fallStep = 7;
				// The second and third drops are offset by the enemy's half width to the left and
				// right, and 10 upward, so they do not overlap the first.
				if (i == 1) {
					drop.x -= enemy.halfWidth;
					drop.y -= 10;
				} else if (i == 2) {
					drop.x += enemy.halfWidth;
					drop.y -= 10;
				}
				// 限制在地图范围内
				drop.x = drop.x - drop.halfWidth < 0 ? drop.halfWidth : drop.x;
				drop.x = drop.x + drop.halfWidth > WorldMap.mapWidth ? WorldMap.mapWidth
						- drop.halfWidth : drop.x;
				drop.y = drop.y - drop.height < 0 ? drop.height : drop.y;
				pickupItems.add(drop);
			}
		}
	}

	// ========== 生命周期 ==========

	/** isPause 为 true 时释放关卡图片，否则重新加载。 */
	public final void enterStage(boolean isPause) {
		// Pausing drops the stage images and the hitEffect sprite, so resuming has to reload them
		// and rebind every user of hitEffect.
		if (isPause) {
			level.setSuspended(true);
			dialogSkin = null;
			backgroundImage = null;
			outdoorEnemyImage = null;
			clockImage = null;
			skillIconImage = null;
			player.animation.dispose();
			if (darkHeroSprite != null) darkHeroSprite.dispose();
			if (hitEffect != null) {
				hitEffect.release();
				hitEffect = null;
			}
			if (state == 28) {
				chapterMenu.reloadImages(true);
			}
		} else {
			if (qteLastArrow != 0) {
				if (qteLastArrow < 3)
					clockImage = BinaryUtil.loadImage("/ui/time");
				else
					clockImage = BinaryUtil.loadImage("/ui/eff_eyes");
			}

			// Role images reload before level.setSuspended(false), and the camera is then centred
			// on the player.
			player.animation.sprite = loadRoleImages();
			chapterMenu.reloadImages(false);
			level.setSuspended(false);
			level.setCamera(player.x, player.y);
			state = 0;
			pointMenu = null;
			loadRoleStats();
			if (running) {
				hitEffect = DrawUtil.openResource("/effect/hiteff");
				Monster unit = null;
				for (int i = 0; i < units.size; i++) {
					unit = (Monster) units.get(i);
					// hitEffects is read in strides of four: slot 0 holds an Animation and slot 3 a
					// String. Each animation is pointed at the new hitEffect, which replaces the
					// one cleared on pause.
					for (int j = 0; j < unit.hitEffects.size; j += 4) {
						Animation hitAnim = (Animation) unit.hitEffects.get(j);
						String hitTint = (String) unit.hitEffects.get(j + 3);
						if (hitTint.equals("1")) {
						}
						hitAnim.sprite = hitEffect;
					}
				}
			}
		}
	}

	// ========= 停止系统 =========

	/**
	 * 释放关卡的所有资源。
	 */
	private void releaseStage() {

		// resetGame runs first, then the cached CSV tables are dropped.
		resetGame();
		clearDataCache();

		chapterMenu = null;
		pointMenu = null;
		monsterBrain = null;
		// The BGM and vibration toggles and level suspension run only when a level exists, which
		// makes a repeat call skip them.
		if (level != null) {
			fileStore.toggleBgm(0);
			fileStore.toggleVibrate(0);
			level.setSuspended(true);
			level = null;
		}
		heroSparks = null;

		bannerImage3 = null;
		strobeNormalFrame = null;
		strobeBrightFrame = null;
		clockImage = null;
		arrowKeysImage = null;
		timerBarImage = null;
		outdoorEnemyImage = null;
		outdoorEnemyImage2 = null;
		skillIconImage = null;
		ringImage = null;

		activePlatform = null;
		landingPlatform = null;
		player.animation = null;
		units.clear();
		deathEffects.clear();
		dropList.clear();
		boxList.clear();
		blockList.clear();
		frontActors.clear();
		backActors.clear();
		mapLayerActors.clear();
		overlayActors.clear();
		pickupItems.clear();
		wallList.clear();
		projectiles.clear();
		savePoints.clear();
		backdrops.clear();
		messages.clear();
		ashEffects.clear();
		playerHitNumbers.clear();
		enemyShots.clear();

		hitEffect = null;
		iceBallFrames = null;
		birdFrames = null;
		ashEffect = null;
		hitNumberEffect = null;
		soulBallFrames = null;
		emoteFrames = null;
		hitNumberSprite = null;
		leachBloodEffect = null;
		birdEnemy = null;
		pixySprite = null;
		levelUpBanner = null;
		darkHeroSprite = null;
		bossFrames = null;
		moveTipSprite = null;

		script = null;
		characterImage = null;
		dialogSkin = null;
		backgroundImage = null;

		// The dialog box text is cleared before it is reset.
		fileStore.dialogBox.clear();
		fileStore.dialogBox.reset();
		background.reset();

		lightPixels = null;
		lightPixelsOrig = null;
		cameraLerping = false;
		pointMenuRequested = false;

		DrawUtil.pixelBuffer = null;
		npcController.clearDraw();
		releaseTimeBar();
		TileMap.clearCache();

		if (musicPlayer != null) {
			musicPlayer.release();
			musicPlayer = null;
		}
		messageTimer = 0;

		fileStore.resetDelay();

		// The GC runs last, after every reference above has been dropped.
		if (gcEnabled) {
			System.gc();
		}

	}

	/**
	 * Stops the script countdown that drawTimer shows, so a timer still running when the stage is
	 * left does not carry its bar into the next stage.
	 */
	private void releaseTimeBar() {
		fileStore.active = false;
		fileStore.timer = 0;
	}

	// ========== 主循环 ==========

	/** 游戏主循环，每帧调用。 */
	public final void updateStage() {
		// When drawWaitScreen returns true, the frame ends with no other update.
		if (drawWaitScreen())
			return;
		// openPointMenu runs with true before the state dispatch and with false after it.
		openPointMenu(true);

		switch (state) {
		case 45:
		case 33:
		case 35:
		case 0:
			// With a dialog open, the banner intro is drawn, and the frame stops there unless
			// dialogState is 5.
			if (dialogOpen) {
				drawBlockingHelp();
				if (dialogState != 5) {
					return;
				}
			}
			if (drawGame())
				return;
			break;
		case 40:
			drawTitleMenu();
			break;
		case 41:
			drawSoundPrompt();
			break;
		case 50:
			drawScreen();
			break;
		case 39:
			drawTitleCard();
			break;
		case 29:
			drawLoading();
			break;
		case 38:
			chapterMenu.draw();
			break;
		// State 28 always returns early, so the second openPointMenu call, drawInterface and
		// the timer update are skipped. The save, volume and popup overlays are drawn in that
		// order, each when its flag is set.
		case 28:
			pointMenu.render();
			if (saveMenuMode != 0) {
				drawSaveMenu();
			}
			if (soundMenuOpen) {
				drawVolumeMenu();
			}
			if (popupOpen) {
				drawPopup();
			}
			return;
		case 51:
			updateSplash();

			break;
		default:
			break;
		}
		openPointMenu(false);
		drawInterface();
		updateCutscene();

	}

   /*
    * Holds the shared state of one game session and draws most of its screens each frame: the sound
    * prompt, the splash, the title menu with its help and about pages, the gameplay scene, cutscene
    * bars, dialogs, message boxes and the loading screen. drawGame sets the layering of a gameplay
    * frame, from scene layers and world objects up through the HUD and overlays. drawInterface then
    * draws menus and message boxes on top, and updateFade finishes with a timed fade that moves to
    * state 40 or 50. The state code, the letterbox height and the cutscenePhase tie updateCutscene,
    * drawLoading and drawGame together. The pixy glow keeps a pixel buffer and fade counters alive
    * between calls.
    */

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
            BinaryUtil.drawString("\u63095\u952e\u7ee7\u7eed", 120, 160, 5);
            return true;
        }
        if (loadingSave) {
            DrawUtil.drawFramedRect(0, 0, 240, 320, 0);
            DrawUtil.drawOutlinedText("\u8c22\u8c22\u89c2\u8d4f\uff01", 120, 160, false, 16777215, 0, 5);
            return true;
        }
        return false;
    }

    /**
     * Ends the game on the thanks screen: drawWaitScreen shows it and handleModal holds every
     * update until the left soft key returns to the title through resetToMenu. Story op 15 calls
     * it through NpcController.clearAll.
     */
    public final void clearAll() {
        loadingSave = true;
    }

    /**
     * The frame runs from x 60 to the right edge and sits on the bottom edge. Text pages are
     * numbered from 1 and loop back to 1 after lineCount.
     */
    private void drawDialog() {
        int top = 320 - bannerHeight;
        drawBox(60, top, 180, bannerHeight, 2);
        chapterMenu.drawAvatar();
        background.draw(GameManager.graphics, dialogPage, 65, top + 4);
        // The post-increment means the page changes every threeSeconds + 1 frames: dialogTicks runs
        // 0 to threeSeconds, so each page stays up for about three seconds.
        if (dialogTicks++ == DrawUtil.threeSeconds) {
            dialogTicks = 0;
            dialogPage = (byte) (dialogPage < background.lineCount ? dialogPage + 1 : 1);
        }
        drawDialogHint();
    }

    /**
     * Page mark at the right edge of the drawDialog frame, drawn like drawDialogPanel's: an arrow
     * bobbing down while more pages follow, an arrow up on the last of several pages, and a
     * blinking square when the text has one page.
     */
    private void drawDialogHint() {
        int y = 320 - 10;
        if (GameManager.frameCount % 3L == 0L) {
            --y;
        }
        DrawUtil.clipToScreen();
        if (dialogPage < background.lineCount) {
            DrawUtil.drawTilePattern(229, y, 16711680, 1);
        } else if (background.lineCount != 1) {
            DrawUtil.drawTilePattern(229, y + 2, 16711680, 0);
        } else if (GameManager.frameCount % 10L != 0L) {
            BinaryUtil.setColor(16711680);
            BinaryUtil.fillRect(229, y, 4, 4);
        }
    }

    /**
     * A blocking help tip (dialog states 1 to 4, opened by showHelp) is drawn in the drawDialog
     * frame over the last gameplay frame, since updateStage draws nothing else until it closes.
     * State 5 does not block; drawInterface draws it on top of the scene instead.
     */
    private void drawBlockingHelp() {
        if (dialogState != 5) {
            drawDialog();
        }
    }

    /**
     * Overlays are drawn in a fixed order, and updateFade comes last so its shading covers every
     * other overlay.
     */
    private void drawInterface() {
        if (saveMenuMode != 0) {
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
        if (popupOpen) {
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
                flushScreen();
                showMoreGames = false;
                releaseMoreGames();
                GameManager.moreGamesRequested = false;
            }
            return;
        }
        flushScreen();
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
            if (isCutscene()) {
                updateCutscene();
            }
            return true;
        }
        // false draws the scene layer under the world and the later call with true draws it over,
        // so the world sits between the two passes.
        shakeScreen(false);
        if (specialScene == 0) {
            level.draw();
            drawBackdrops(WorldMap.cameraX, WorldMap.cameraY);
            // Moves the platforms as well as drawing them, so platform motion advances only on
            // frames where the world is drawn.
            updatePlatforms(WorldMap.cameraX, WorldMap.cameraY);
            drawWallsAndProjectiles(WorldMap.cameraX, WorldMap.cameraY);
            drawPlayerStrobe();
            drawActors(backActors, WorldMap.cameraX, WorldMap.cameraY);
            updateBoxesAndPickups(WorldMap.cameraX, WorldMap.cameraY);
            drawUnits(true, WorldMap.cameraX, WorldMap.cameraY);
            drawHero(true, WorldMap.cameraX, WorldMap.cameraY);
            drawWorld(true, WorldMap.cameraX, WorldMap.cameraY);
            if (state != 50) {
                drawActors(frontActors, WorldMap.cameraX, WorldMap.cameraY);
            }
        } else {
            drawSpecialScene();
        }
        shakeScreen(true);
        updateSpecialMove();
        drawMessages();
        chapterMenu.drawMapName();
        drawTimer();
        drawChargeGauge();
        if (npcController.hasSelection) {
            // The top byte is masked to 0 to 255 here. 255 means fully opaque, so a plain fill is
            // used instead of shading.
            if ((npcController.selection >> 24 & 0xff) == 255) {
                DrawUtil.drawFramedRect(0, 0, 240, 320, npcController.selection & 0xffffff);
            } else {
                DrawUtil.fillBackground(npcController.selection & 0xffffff, npcController.selection >> 24);
            }
        }
        chapterMenu.drawStatusBar();
        if (fileStore.delay != 0) {
            fileStore.updateBattle();
            // The avatar is drawn only while the battle text sits at the bottom (kind 0).
            if (fileStore.kind == 0) {
                chapterMenu.drawAvatar();
            }
        }
        if (monsterBrain.messageTimer != 0) {
            monsterBrain.drawMessage();
        }
        if (specialScene == 0) {
            drawComboHits();
        }
        updateQte();
        switch (state) {
            case 33:
                DrawUtil.drawFramedRect(0, 0, 240, letterboxHeight, 0);
                DrawUtil.drawFramedRect(0, 320 - letterboxHeight, 240, letterboxHeight, 0);
                if (npcController.textSent) {
                    drawDialogPanel(letterboxHeight);
                }
                // The skip hint appears only once the bars are fully out at 35 pixels and no intro
                // is running; active picks which of two hint texts is shown.
                if (letterboxHeight == 35 && !introPlaying) {
                    BinaryUtil.resetClip();
                    BinaryUtil.setColor(16777215);
                    String hint;
                    if (active) {
                        hint = "\u6309#\u952e\u80fd\u8df3\u8fc7\u5267\u60c5";
                    } else {
                        hint = "\u91cd\u8981\u5267\u60c5\u65e0\u6cd5\u8df3\u8fc7";
                    }
                    BinaryUtil.drawString(hint, 240, 319, 3);
                }
                break;
            case 35:
                pageScript();
                // pageScript may change the state, so it is checked again before the caption
                // is drawn.
                if (state == 35) {
                    drawDialogPanel(introPlaying && state != 33 ? 35 : 0);
                }
                break;
            default:
                break;
        }
        // The intro uses fixed 35-pixel bars, whatever letterboxHeight is.
        if (introPlaying) {
            DrawUtil.drawFramedRect(0, 0, 240, 35, 0);
            DrawUtil.drawFramedRect(0, 285, 240, 35, 0);
            BinaryUtil.setColor(16777215);
            if (mapFileName.indexOf("000") != -1) {
                // Only intro parts 0 and 1 show a hint; any other value shows none.
                switch (introPart) {
                    case 0:
                        BinaryUtil.drawString("\u6309#\u952e\u80fd\u8df3\u8fc7\u4e0a\u534a\u6bb5\u7247\u5934", 240, 319, 3);
                        break;
                    case 1:
                        BinaryUtil.drawString("\u6309#\u952e\u80fd\u8df3\u8fc7\u4e0b\u534a\u6bb5\u7247\u5934", 240, 319, 3);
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
        drawActors(overlayActors, WorldMap.cameraX, WorldMap.cameraY);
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
     * Worked cycle with strobeReload 5: timer 5, 4 and 3 draw the bright image, 2, 1 and 0
     * draw the normal one, and -1 and -2 draw nothing. At -3 nothing is drawn and the timer
     * reloads to 5 and drops to 4, so each later cycle lasts 8 frames.
     */
    private void drawStrobe() {
        if (strobeStep >= 0) {
            if (strobeStep >= 3) {
                BinaryUtil.drawImage(strobeBrightFrame, 0, 0);
            } else {
                BinaryUtil.drawImage(strobeNormalFrame, 0, 0);
            }
        } else {
            strobeStep = strobeStep == -3 ? strobeReload : strobeStep;
        }
        strobeStep--;
    }

    /**
     * specialScene 3 draws one band and drops to 2, the next frame draws the other band and drops to
     * 1, and 1 then stays until changed elsewhere, showing the frozen or player-mode-2 view.
     */
    private void drawSpecialScene() {
        switch (specialScene) {
            case 1:
                if (qteActive) {
                    if (cinematic) {
                        level.draw();
                        drawScene(160, 194);
                    } else {
                        BinaryUtil.drawImage(backBuffer, 0, 0);
                    }
                    drawComboHits();
                    chapterMenu.drawStatusBar();
                    drawBottomPanel(false);
                    if (isCutscene()) {
                        updateCutscene();
                        return;
                    }
                    break;
                }
                if (player.mode == 2) {
                    drawChargeGauge();
                    drawBottomPanel(false);
                    if (isCutscene()) {
                        updateCutscene();
                    }
                }
                break;
            case 2:
                drawScene(160, 194);
                specialScene--;
                return;
            case 3:
                drawScene(200, 244);
                specialScene--;
                return;
            default:
                break;
        }
    }

    /**
     * Draws the flash image that a special move holds over its frozen frame; updateState3 drops it
     * when the freeze ends. Both callers pass false, as a frozen frame is not animated.
     */
    private void drawBottomPanel(boolean animate) {
        if (flashImage != null) {
            BinaryUtil.drawImage(flashImage, 0, 0);
        }
    }

    /**
     * Page 0 moves to page 1 on any key or touch. On page 1, key 4 steps the index down and key
     * 256 steps it up, wrapping through six items, and key 32 runs the chosen item. Any touch
     * reaches the key-32 test first, so a touch always runs the current item.
     */
    private void handleTitleMenu() {
        menu: switch (titlePage) {
            case 0:
                if (!GameManager.keys.isAnyPressed() && !GameManager.anyKeyPressed()) {
                    break;
                }
                titlePage++;
                return;
            case 1:
                if (!hasFlag(32) && !GameManager.isTouched()) {
                    if (!hasFlag(4) && !GameManager.isTouched()) {
                        if (!hasFlag(256) && !GameManager.isTouched()) {
                            break;
                        }
                        titleCursor = (byte) (titleCursor != 5 ? titleCursor + 1 : 0);
                        return;
                    }
                    titleCursor = (byte) (titleCursor != 0 ? titleCursor - 1 : 5);
                    return;
                }
                switch (titleCursor) {
                    case 0:
                        startNewGame();
                        break menu;
                    case 1:
                        saveMenuMode = 2;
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
                            titlePage = 2;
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
                            titlePage = 3;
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
                    titlePage = 1;
                    releaseImages();
                }
                break;
            default:
                break;
        }
    }

    private void drawTitleMenu() {
        BinaryUtil.drawImage(titleBackground, 0, 0);
        // The menu row sits one row height above y 284.
        int menuY = 284 - rowHeight;
        switch (titlePage) {
            case 0:
                BinaryUtil.drawImage(titleTextImage, 36, 204);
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
                    // titleMenuImage stacks 29-pixel-high item rows, and row titleCursor is drawn.
                    // Subtraction binds tighter than the shift, so the x value is (240 - width) /
                    // 2, which centers the row.
                    BinaryUtil.drawAt(titleMenuImage, 0, titleCursor * 29, titleMenuImage.getWidth(), 29, 240 - titleMenuImage.getWidth() >> 1, menuY);
                    int bounce = 0;
                    if (GameManager.frameCount % 5L != 0L) {
                        bounce = 2;
                    }
                    // The two arrow icons are 14 by 11 cuts from the bottom of the same image,
                    // drawn above and below the row. They move 2 pixels apart except on every
                    // fifth frame, which makes them bounce.
                    BinaryUtil.drawAnchored(titleMenuImage, 2, titleMenuImage.getHeight() - 11, 14, 11, (byte) 0, 120, menuY - 12 - bounce, 4);
                    BinaryUtil.drawAnchored(titleMenuImage, 17, titleMenuImage.getHeight() - 11, 14, 11, (byte) 0, 120, menuY + 40 + bounce, 4);
                    return;
                }
            case 2:
            case 3:
                {
                    BinaryUtil.clearScreen(1250067);
                    int left = 240 - bannerImage.getWidth() >> 1;
                    // Draws only the top bannerRevealRows rows of the frame, so the frame unrolls
                    // downwards.
                    BinaryUtil.drawRegionAt(bannerImage, 0, 0, bannerImage.getWidth(), bannerRevealRows, (byte) 0, left, 0);
                    if (bannerRevealRows == bannerImage.getHeight()) {
                        // The translation lets drawTitleBar work in frame coordinates and is undone
                        // before the body text, which takes the offset in its own x value instead.
                        BinaryUtil.translate(left, 0);
                        String title;
                        if (titlePage == 3) {
                            title = "\u5173\u4e8e";
                        } else {
                            title = "\u5e2e\u52a9\u8bf4\u660e";
                        }
                        int textTop = drawTitleBar(title) + 5;
                        BinaryUtil.translate(-left, 0);
                        background.draw(GameManager.graphics, 1, 40 + left, textTop);
                        drawSoftKeys(softKeyImage);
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
        titleBackground = null;
        titleMenuImage = null;
        titleTextImage = null;
        background.clear();
    }

    /**
     * Each fade step is held for 3 frames. Starting from step 1, steps 1 to 6 shade for 18 frames
     * and the 19th call finishes. A finished fade goes to state 40 after releaseStage, unless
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
                    releaseStage();
                    setSceneState((byte) 40);
                    return;
                }
                if (pageStatus[2][4] == 1) {
                    setState((byte) 50, 0);
                    return;
                }
                releaseStage();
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
     * bar and text. Afterwards it draws only the letterbox bars at letterboxHeight.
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
            // loadStep 10 gives 104 * 10 / 20 = 52 pixels, and 20 gives the full 104.
            BinaryUtil.fillRect(left + 23, top + 38, 104 * loadStep / 20, 4);
            background.color = 16777215;
            background.draw(GameManager.graphics, 1, 10, this.loadY + loadingImage.getHeight());
            // The color is put back to 0 because the text renderer is shared with other screens.
            background.color = 0;
            return;
        }
        DrawUtil.drawFramedRect(0, 0, 240, letterboxHeight, 0);
        DrawUtil.drawFramedRect(0, 320 - letterboxHeight, 240, letterboxHeight, 0);
    }

    /**
     * Runs only with a script outside states 28, 29 and 40. Outside a cutscene it only updates the
     * script; in a cutscene it steps through the bar and script phases in cutscenePhase and then
     * updates monsterBrain's simple monsters.
     */
    private void updateCutscene() {
        if (levelLoader != null && state != 29 && state != 40 && state != 28) {
            if (isCutscene()) {
                switch (cutscenePhase) {
                    case 0:
                        if (letterboxHeight < 35) {
                            // Bars grow 10 pixels per frame and are capped at 35, so from 0 they
                            // go 10, 20, 30 and 35 before the phase moves to 1. An active scene
                            // overlay jumps them straight to 35.
                            letterboxHeight = letterboxHeight + 10 > 35 ? 35 : letterboxHeight + 10;
                            if (npcController.hasSelection) {
                                letterboxHeight = 35;
                            }
                            break;
                        }
                        cutscenePhase = 1;
                        break;
                    case 1:
                        levelLoader.update();
                        if (!npcController.moving) {
                            focusCamera();
                        }
                        break;
                    case 2:
                        // Bars shrink by 10 per frame while loading is unfinished, and are then
                        // set to exactly 0 as the state returns to 0.
                        if (letterboxHeight > 0 && !hasLoaded) {
                            letterboxHeight -= 10;
                            break;
                        }
                        letterboxHeight = 0;
                        setSceneState((byte) 0);
                        break;
                    default:
                        break;
                }
                monsterBrain.updateAll();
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
            Fixture platform = (Fixture) blockList.get(index);
            // Only kind 8 moves; other entries are just drawn. Direction 2 moves x down and any
            // other value moves it up. The platform moves first, then carries the player, then
            // reverses, so it can pass the end of its range by up to one speed step.
            if (platform.state == 8) {
                short width = platform.animation.partAttr(0, (byte) 4);
                if (platform.moveDirection == 2) {
                    platform.x -= platform.speed;
                    // The player is carried only when on the platform's layer with y exactly one
                    // pixel above the platform top, y - height.
                    if (standingBlockId == platform.id && player.y + 1 == platform.y - platform.height) {
                        tryStep(platform.speed, platform.moveDirection);
                    }
                    int left = platform.x + platform.animation.partAttr(0, (byte) 2);
                    // Reverses once the sprite's horizontal span no longer overlaps centerX -
                    // range to centerX + range; with a centerX of 100 and a range of 40 that is x
                    // 60 to 140.
                    if (!DrawUtil.overlaps(left, width, platform.centerX - platform.range, platform.range << 1)) {
                        platform.moveDirection = 3;
                    }
                } else {
                    platform.x += platform.speed;
                    if (standingBlockId == platform.id && player.y + 1 == platform.y - platform.height) {
                        tryStep(platform.speed, platform.moveDirection);
                    }
                    int left = platform.x + platform.animation.partAttr(0, (byte) 2);
                    if (!DrawUtil.overlaps(left, width, platform.centerX - platform.range, platform.range << 1)) {
                        platform.moveDirection = 2;
                    }
                }
            }
            // Drawn 7 pixels higher, the same offset drawActors uses.
            platform.animation.drawFrame(GameManager.graphics, platform.x - cameraX, platform.y - cameraY - 7);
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
            Actor actor = (Actor) list.get(index);
            int screenX = actor.x - cameraX;
            int screenY = actor.y - cameraY - 7;
            switch (actor.category) {
                case 0:
                case 2:
                case 3:
                    if (actor.id == -2) {
                        drawPixyLight(screenX, screenY);
                    }
                    actor.animation.drawFrame(GameManager.graphics, screenX, screenY);
                    actor.animation.update();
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
     * One column of the light that NpcController.tickAppear lowers onto a story point, in the
     * translucent white that tickFadeOut then narrows. The pixels are DrawUtil's fill cache, which
     * NpcController.startLightFade drops once the column stops growing.
     */
    public final void drawLightColumn(int x, int y, int width, int height) {
        DrawUtil.fillTranslucentRect(x, y, width, height, 16777215, 80);
    }

    /**
     * The sheet holds two equal frames side by side: frame 0 is the left half and frame 1 the
     * right half.
     */
    private static void drawHalfFrame(Image image, int x, int y, int frame) {
        BinaryUtil.drawAt(image, frame * (image.getWidth() >> 1), 0, image.getWidth() >> 1, image.getHeight(), x, y);
    }

    /**
     * Save points are drawn straight after the backdrops with the same camera offset, and every draw
     * advances each animation by one frame.
     */
    private void drawBackdrops(int cameraX, int cameraY) {
        for (int index = 0; index < backdrops.size; index++) {
            MapObject view = (MapObject) backdrops.get(index);
            view.animation.drawFrame(GameManager.graphics, view.x - cameraX, view.y - cameraY);
            view.animation.update();
        }
        for (int index = 0; index < savePoints.size; index++) {
            MapObject view = (MapObject) savePoints.get(index);
            view.animation.drawFrame(GameManager.graphics, view.x - cameraX, view.y - cameraY);
            view.animation.update();
        }
    }

    /**
     * A positive emoteTimer (the emote timer) drops by one per draw, and the mark shows 15
     * pixels right and height pixels up while the timer is non-zero. A negative value is never
     * counted down, so the mark keeps showing.
     */
    private static void drawHitMark(Actor actor, int x, int y) {
        if (actor.emoteTimer > 0) {
            actor.emoteTimer = actor.emoteTimer != 0 ? actor.emoteTimer - 1 : 0;
        }
        if (actor.emoteTimer != 0) {
            actor.emote.drawFrame(GameManager.graphics, x + 15, y - actor.height);
            actor.emote.update();
        }
    }

   /*
    * Holds the game's object lists and drives each frame's drawing: map, units, projectiles, floating
    * numbers, rising labels, banners, screen shake and pan, and a staged intro sequence. Floating
    * numbers travel as triplets (animation, value string, kind string): sendMessage queues them in
    * playerHitNumbers or a target's hitNumbers, and drawNumberList parses and draws them until the
    * animation's timer ends. Shake is a cursor into shakeOffsets. startShake or startLightShake sets
    * it, shakeScreen(false) applies one (x, y) pair before drawing, and shakeScreen(true) undoes it
    * and moves on, so the two calls must come in pairs. Most draw methods advance their animations
    * only when slowMotionTimer is -1 or 0, and some also when specialScene is nonzero. renderFrame swaps
    * GameManager.graphics onto backBuffer for part of the scene.
    */

	/**
	 * Acts only while pointMenuRequested is set. A call with true builds the screen, gives it a 240x320 back
	 * image and points GameManager.graphics at it. A later call with false switches state, enters
	 * the stage and loads images.
	 */
	private void openPointMenu(boolean buildScreen) {
		if (pointMenuRequested) {
			if (buildScreen) {
				pointMenu = new PointMenuScreen(this);
				pointMenu.backImage = BinaryUtil.createImage(240, 320);
				GameManager.graphics = pointMenu.backImage.getGraphics();
				GameManager.graphics.setFont(PointMenuScreen.font);
				// Returning here leaves pointMenuRequested set, so the follow-up call with false can still
				// finish the load.
				return;
			} else {
				// Proceed to the next state
				state = 28;
				enterStage(true);
				if (gcEnabled) {
					System.gc();
				}
				pointMenu.loadImages();
			}
			// Clearing the flag turns every later call into a no-op until pointMenuRequested is set again.
			pointMenuRequested = false;
		}
	}

	private void drawTitleCard() {
		BinaryUtil.clearScreen(0x131313);
		// Shift binds looser than subtraction, so this is (240 - width) / 2; a 200-pixel banner
		// gives startX 20.
		final int startX = 240 - bannerImage.getWidth() >> 1;
		// bannerRevealRows is the number of rows revealed from the top, so the banner unrolls downward as
		// it grows.
		BinaryUtil.drawRegionAt(bannerImage, 0, 0, bannerImage.getWidth(),
				bannerRevealRows, (byte) 0, startX, 0);
		if (bannerRevealRows == bannerImage.getHeight()) {
			// Shifts the origin so drawTitleBar draws relative to the banner; the call after it
			// undoes the shift.
			BinaryUtil.translate(startX, 0);
			final int startY = drawTitleBar("世界文化") + 5;
			BinaryUtil.translate(-startX, 0);
			fileStore.dialogBox.draw(GameManager.graphics, 1,
					40 + startX, startY);
			drawSoftKeys(softKeyImage);
		}
	}

	public final void startLightShake() {
		// Runs only on map type 10 and only when no shake is running. The sequence starts at index
		// 6, skipping the first three pairs.
		if (level.mapType == 10 && shakePos == -1) {
			shakePos = 6;
        }
	}

	public final void startShake() {
		// A request made during a running shake is ignored. A new shake starts at pair 0 and drops
		// any pending pan.
		if (shakePos == -1) {
			shakePos = 0;
			panOffset = 0;
		}
	}

	/**
	 * Called with false before the scene is drawn and with true after it. For example, with 8
	 * offsets and the cursor at 6, the undo call moves it to 8, which equals the length, so it
	 * becomes -1 and the offset is reset.
	 */
	private void shakeScreen(boolean undo) {
		if (!undo) {
			// Handle forward direction
			if (shakePos != -1) {
				// Apply current shake position
				shakeDx = shakeOffsets[shakePos];
				// The applied pair is kept in shakeDx and shakeDy so the undo call can
				// translate back by the same amount.
				shakeDy = shakeOffsets[shakePos + 1];
				BinaryUtil.translate(shakeDx, shakeDy);
			}
		} else {
			// Handle reverse direction (undoing shake)
			if (shakePos != -1) {
				// Remove the effect of the previous shake
				BinaryUtil.translate(-shakeDx, -shakeDy);
				// Skip to next movement in the sequence
				shakePos += 2;
				shakePos = shakePos == shakeOffsets.length ? -1 : shakePos;
				// Reset offset when shake sequence complete
				if (shakePos == -1) {
					BinaryUtil.resetOffset();
				}
			}
		}
		// If no shake movements left, handle panning
		if (shakePos == -1) {
			panScreen(undo);
		}
	}

	/**
	 * Each undo call moves panOffset one pixel toward zero. A pan of 3 returns to rest after three
	 * frames, and the offset is reset at the last one.
	 */
	private void panScreen(boolean undo) {
		if (!undo) {
			// Forward pan - move by current panOffset
			if (panOffset != 0) {
				BinaryUtil.translate(panOffset, 0);
			}
		} else {
			// Backward pan - move opposite direction and step toward zero
			if (panOffset != 0) {
				// Remove current pan offset
				BinaryUtil.translate(-panOffset, 0);
			}
			// Negative pan offsets increment toward zero
			if (panOffset < 0) {
				panOffset++;
				if (panOffset == 0) {
					BinaryUtil.translate(0, 0);
				}
			}

			if (panOffset > 0) {
				panOffset--;
				if (panOffset == 0) {
					BinaryUtil.resetOffset();
				}
			}
		}
	}

	private void renderFrame() {
		// Clears the 240x293 play area before anything else is drawn.
		DrawUtil.drawFramedRect(0, 0, 240, 293, 0);
		Graphics previousGraphics;
		(previousGraphics = backBuffer.getGraphics()).setFont(PointMenuScreen.font);
		final Graphics backup = GameManager.graphics;
		// Until the graphics is restored, everything drawn through GameManager.graphics goes into
		// backBuffer rather than the screen.
		GameManager.graphics = previousGraphics;
		level.draw();
		drawUnits(true, WorldMap.cameraX, WorldMap.cameraY);
		drawWorld(true, WorldMap.cameraX, WorldMap.cameraY);
		GameManager.graphics = backup;
		drawBanner(GameManager.graphics, backBuffer, 0, 0);
		// The hero is drawn after the blit, directly on screen, so it stays on top of the buffered
		// scene.
		drawHero(true, WorldMap.cameraX, WorldMap.cameraY);
		BinaryUtil.clearTop();
		cameraShake.render();
		// When the banner is hidden and the player's font frame reaches 22, a white centre line is
		// drawn and the back buffer is released.
		if (!bannerVisible && player.animation.frameIndex == 22) {
			DrawUtil.drawFramedRect(120, 0, 2, 293, 0xffffff);
			bannerVisible2 = false;
			backBuffer = null;
		}
		chapterMenu.drawStatusBar();
	}

	/**
	 * Order sets layering. Projectiles, units and trees are drawn first, then the tile overlay and
	 * parallax strips cover them, followed by particles, scene, effects, banner, labels and
	 * numbers.
	 */
	private void drawWorld(boolean animate, int offsetX, int offsetY) {
		drawAshEffects(animate, offsetX, offsetY);
		drawEffects(animate, offsetX, offsetY);
		drawUnitHitEffects(animate, offsetX, offsetY);
		level.drawTrees(offsetX, offsetY);
		// The tile overlay and parallax strips are skipped while the camera is locked.
		if (!WorldMap.cameraLocked) {
			switch (level.mapType) {
				case 8:
					WorldMap.tileMap.drawObject(GameManager.graphics, 4, 0, 0, offsetX, offsetY, 240, 293, 0);
					DrawUtil.tileHorizontally(level.layerImages[0], level.bgScrollX, 0);
					break;
				case 5:
				case 6:
					WorldMap.tileMap.drawObject(GameManager.graphics, 4, 0, 0, offsetX, offsetY, 240, 293, 0);
					break;
				default:
					// Map types other than 5, 6 and 8 use tile layer 2 instead of 4.
					WorldMap.tileMap.drawObject(GameManager.graphics, 2, 0, 0, offsetX, offsetY, 240, 293, 0);
					switch (level.mapType) {
						case 1:
							// The strip is offset by -cameraY so it scrolls vertically with the
							// camera.
							DrawUtil.tileHorizontally(level.layerImages[1], level.scrollX, -WorldMap.cameraY);
							break;
						case 0:
							DrawUtil.tileHorizontally(level.layerImages[2], level.bgScrollX, -WorldMap.cameraY);
							break;
					}
					break;
			}
		}
		level.drawParticles();
		WorldMap.updateDust();
		level.drawSun();

		// The scene is drawn whenever alerts are on, except when the player is in mode 16 during
		// intro step 1.
		if (level.alertsOn &&
				(player.mode != 16 || sequenceStep != 1)) {
			level.drawScene(player, units, offsetX, offsetY);
		}
		if (leachBloodEffect != null &&
				!isTimerDone(leachBloodEffect)) {
			leachBloodEffect.drawFrame(GameManager.graphics,
					player.x - offsetX, player.y - offsetY - 30);
			leachBloodEffect.update();
		}
		checkSkillTrigger();
		npcController.tickAppear();
		drawBanner(animate, offsetX, offsetY);
		drawLabelList(messages, animate, player.x - 10 - (player.halfWidth >> 1) - offsetX + 18, player.y - player.height - offsetY - 7 - 20 + 55);
		drawNumberList(playerHitNumbers, animate, player.x - offsetX, player.y - player.height - 7 - offsetY + 16);
	}

	public final void sendMessage(Monster target, int value, byte kind, byte sub,
			byte tag) {
		// Kind 3 keeps sequence 19. Other kinds use 13 + kind, plus 3 when sub is 2, so kind 1
		// with sub 2 gives 17.
		int code = 19;
		// Decode message kind
		if (kind == 3) {
			// Special kind of message
		} else {
			// Regular messages - base index plus offset for special cases
			code = 13 + kind + (sub == 2 ? 3 : 0);
		}
		// Create animation from template
		Animation icon = DrawUtil.newAnimation(hitNumberEffect);
		// Set animation sequence based on message type
		icon.setSequence(code, (byte) 0);

		// With no target, the triplet goes to playerHitNumbers, which drawWorld draws centred near
		// the player.
		if (target == null) {
			playerHitNumbers.add(icon);
			playerHitNumbers.add(String.valueOf(value));
			playerHitNumbers.add(String.valueOf(tag));
		} else {
			target.hitNumbers.add(icon);
			target.hitNumbers.add(String.valueOf(value));
			target.hitNumbers.add(String.valueOf(tag));
		}
	}

	/**
	 * Walks the list in triplets (animation, value, kind), dropping a triplet once its animation's
	 * timer is done.
	 */
	private void drawNumberList(ObjectList list, boolean animate, int x, int y) {
		Animation effect = null;
		int value = 0;
		int tag = 0;
		byte kind = 0;
		// Default digit spacing for regular messages
		int spacing = 7;
		// Process each message group (icon + value + tag)
		int i = 0;
		while (i < list.size) {
			boolean finished = isTimerDone(effect = ((Animation) list.get(i)));
			// Clean up expired messages
			if (finished) {
				// Three removals at the same index drop the whole triplet as later entries shift
				// down; i -= 3 then cancels the i += 3 below.
				list.removeAt(i);
				list.removeAt(i);
				list.removeAt(i);
				i -= 3;
			} else {
				// Parse message data
				value = Integer.parseInt((String) list.get(i + 1));
				kind = Byte.parseByte((String) list.get(i + 2));
				// Build number string
				numberBuffer.setLength(0);
				numberBuffer.append(value);
				spacing = kind == 2 ? 10 : 7;
				// Calculate drawing position
				int drawX;
				int drawY;
				if (list == playerHitNumbers) {
					// Center-aligned messages
					final int centerOffset = (numberBuffer.length() - 1) * spacing >> 1;
					drawX = x + centerOffset + effect.frameLeft(effect.sequence);
					drawY = y + effect.frameTop(effect.sequence);
				} else {
					// Left-aligned messages
					drawX = x + (numberBuffer.length() - 1) * spacing + effect.frameLeft(effect.sequence);
					drawY = y + effect.frameTop(effect.sequence);
				}
				// Keep numbers on screen
				if (drawX > WorldMap.mapWidth) {
					drawX = WorldMap.mapWidth;
				}
				if (drawY < 0) {
					drawY = 20;
				}
				drawDigits(effect, value, drawX, drawY, kind, spacing);
				if (animate && (slowMotionTimer == -1 || slowMotionTimer == 0 || specialScene != 0)) {
					// Numbers freeze while the player is in mode 16, unless intro step 2 is
					// running or the font frame is at least 10.
					if (player.mode != 16 || sequenceStep == 2 || player.animation.frameIndex >= 10) {
						effect.update();
					}
				}
			}
			i += 3;
		}
	}

	/**
	 * Draws the rightmost digit at x and each higher digit dwidth further left. The do-while draws
	 * a single 0 for a value of 0, and Math.abs drops the sign of negatives.
	 */
	private static void drawDigits(Animation anim, int value, int x,
			int y, byte kind, int spacing) {
		// Calculate digit spacing (add 1 for gap between digits)
		final int dwidth = spacing + 1;
		int xo = 0;
		// Draw each digit from right to left
		int count = 0;
		int num;
		do {
			// Extract current digit (from right to left)
			num = Math.abs(value % 10);
			int softId = 0;
			// Pick the first frame of the digit set for this kind
			switch (kind) {
				case 0:
					softId = 20;
					break;
				case 1:
					softId = 30;
					break;
				case 2:
					softId = 0;
					break;
			}
			// Draw the digit
			anim.drawFrameScaled(GameManager.graphics, x - count * dwidth, y, softId + num, 0);
			// Move to next digit
			value /= 10;
			count++;
		} while (value != 0);
	}

	/**
	 * Each entry is a counter string. The icon is drawn 2 pixels higher per count, and the entry
	 * is removed when the counter reaches DrawUtil.oneSecond.
	 */
	private void drawLabelList(ObjectList list, boolean animate, int x, int y) {
		int value = 0;
		for (int i = 0; i < list.size; ++i) {
			value = Integer.parseInt((String) list.get(i));

			hitNumberSprite.drawFrameAt(GameManager.graphics,
					x, y - (value << 1), list == messages ? 10 : 11);
			if (animate && (slowMotionTimer == -1 || slowMotionTimer == 0)) {
				++value;
			}
			list.set(String.valueOf(value), i);

			if (value == DrawUtil.oneSecond) {
				list.removeAt(i);
				// The entry that shifts into slot i is handled next.
				--i;
			}
		}
	}

	/**
	 * Triplets here are an animation plus world x and y strings, turned into screen positions by
	 * subtracting the camera offsets.
	 */
	private void drawAshEffects(boolean animate, int offsetX, int offsetY) {
		// Skip processing if no ash effects exist
		if (ashEffects.size == 0) {
			return;
		}

		Animation animation = null;
		int i = 0;

		int j = 0;
		// Process each text sprite (triplet of animation, x, y)
		while (i < ashEffects.size) {
			boolean finished = isTimerDone(animation = (Animation) ashEffects.get(i));
			// Clean up expired text sprites
			if (finished) {
				ashEffects.removeAt(i);
				ashEffects.removeAt(i);
				ashEffects.removeAt(i);
				// Cancels the i += 3 below, because the next triplet has shifted into index i.
				i -= 3;
			} else {
				// Parse position data
				j = Integer.parseInt((String) ashEffects.get(i + 1)) - offsetX;
				int k = Integer.parseInt((String) ashEffects.get(i + 2)) - offsetY;
				animation.drawFrame(GameManager.graphics, j, k);
				if (animate && (slowMotionTimer == -1 || slowMotionTimer == 0 || specialScene != 0)) {
						animation.update();
				}
			}
			i += 3;
		}
	}

	/**
	 * Draws the queued text lines right-aligned above the bottom edge,
	 * counting down each line's timer and dropping it when it reaches zero.
	 */
	private void drawMessages() {
		byte[] message = null;

		BinaryUtil.clearTop();
		// Process each message in the buffer
		for (int i = 0; i < buffer.size; ++i) {
			// The last entry is drawn at y 284 and earlier ones one line higher each. With three
			// entries, entry 0 sits at 284 - 2 * lineHeight.
			message = (byte[]) buffer.get(i);
			// Draw message text at calculated position
			DrawUtil.drawOutlinedText(textTable[message[1]],
					239, 284 - ((buffer.size - i) - 1)
					* PointMenuScreen.lineHeight,
					false, 0xfd9567, 0, 3);
			// Decrement message timer
			--message[0];
			// Remove expired messages
			if (message[0] == 0) {
				buffer.removeAt(i);
				// Stepping back keeps the entry that shifted into index i from being skipped.
				--i;
			}
		}
	}

	/**
	 * Renders the current level-up banner on screen.
	 * Updates the banner animation and disposes of it when done.
	 */
	private void drawBanner(boolean animate, int x, int y) {
		if (levelUpBanner != null) {
			if (isTimerDone(levelUpBanner)) {
				levelUpBanner.dispose();
				levelUpBanner = null;
				return;
			}

			levelUpBanner.drawFrame(GameManager.graphics,
					player.x - x, player.y - y - 7);
			// The whole screen is flashed white while the banner shows its first frame.
			if (levelUpBanner.frameIndex < 1) {
				DrawUtil.drawFramedRect(0, 0, 240, 320, 0xffffff);
			}
			if (animate && (slowMotionTimer == -1 || slowMotionTimer == 0)) {
				levelUpBanner.update();
			}
		}
	}

	/**
	 * Draws and moves all active projectiles, checks their hit boxes
	 * against the anchor rectangle and removes the finished ones.
	 */
	private void drawEffects(boolean animate,
			int offsetX, int offsetY) {
		if (enemyShots.size == 0) {
			return;
		}
		Projectile shot = null;
		int hitX = 0;
		int hitY = 0;
		short hitWidth = 0;
		short hitHeight = 0;
		int offset = 0;
		// Process all active projectiles
		int i = 0;
		while (i < enemyShots.size) {
			boolean pathDone = false;
			// A projectile whose frame has no hitbox tick gets an empty box, not the previous one's.
			hitX = hitY = hitWidth = hitHeight = 0;
			// Get current projectile
			shot = (Projectile) enemyShots.get(i);
			// Handle different projectile types
			switch (shot.type) {
				case 1: // Parabolic projectile
					shot.life--;
					// Update x position based on direction
					shot.x += shot.dir == 2 ? -9 : 9;
					if (shot.dir == 2) {

					}
					// Height follows a parabola around the midpoint between startX and endX
					offset = shot.x - (shot.startX
							+ (shot.endX - shot.startX >> 1));
					shot.y = (offset * shot.accel * offset) / 10000 + shot.startY - 20;
					// Pick the sprite mode based on distance from the start
					if (shot.anim.frameIndex == 1) {
						// Only on frame 1: mode 1 once the shot is more than half of dist away
						// from its start, mode 3 before that.
						if (Math.abs(shot.x - shot.startX) > shot.dist >> 1) {
							shot.anim.mode = 1;
						} else {
							shot.anim.mode = 3;
						}
					}

					shot.anim.drawFrame(GameManager.graphics,
							shot.x - offsetX, shot.y - offsetY);
					break;
				case 0: // Linear projectile with constant velocity
					shot.anim.drawFrame(GameManager.graphics,
							shot.x - offsetX, shot.y - offsetY);
					shot.life--;
					// Move in straight line
					if (shot.dir == 2) {
						shot.x -= 3;
					} else {
						shot.x += 3;
					}
					shot.y += 5;
					break;
				case 2:	// Stationary effect
					shot.anim.drawFrame(GameManager.graphics,
							shot.x - offsetX, shot.y - offsetY);
					break;
				case 3: // Follow-path projectile
					shot.anim.drawFrame(GameManager.graphics,
							shot.x - offsetX, shot.y - offsetY);
					// Follow predefined path directions
					if (shot.dist == 130) {
						if (shot.turns.size == 0) {
							// Path complete
							pathDone = true;
							// Leaves the kind switch; the finished projectile is removed just
							// after it.
							break;
						}
						shot.dist = 0;
						shot.dir = Integer.parseInt((String) shot.turns.get(0));
						shot.turns.removeAt(0);
						shot.anim.setSequence(shot.dir, (byte) 0);
					}

					// Advance along the current path segment
					shot.dist += 10;
					// Overshoot past the end of the segment
					offset = shot.dist - 130;
					// Move based on current direction
					switch (shot.dir) {
						case 0: // Move up
							shot.y -= 10;
							if (offset > 0) {
								shot.y += offset;
								shot.dist = 130;
							}
							break;
						case 1: // Move down
							shot.y += 10;
							if (offset > 0) {
								shot.y -= offset;
								shot.dist = 130;
							}
							break;
						case 2: // Move left
							shot.x -= 10;
							if (offset > 0) {
								shot.x += offset;
								shot.dist = 130;
							}
							break;
						case 3: // Move right
							shot.x += 10;
							if (offset > 0) {
								shot.x -= offset;
								shot.dist = 130;
							}
							break;
					}
					break;
			}

			if (pathDone) {
				enemyShots.removeAt(i);
				// The index is not advanced because the next projectile has shifted into slot i.
				continue;
			}

			// Update hitbox for collision detection
			for (int j = 0; j < shot.anim.partCount(); ++j) {
				// Only ticks whose field 1 equals 1 define the hitbox; when several match, the
				// last one wins.
				if (shot.anim.partAttr(j, (byte) 1) == 1) {
					hitX = shot.x + shot.anim.partAttr(j, (byte) 2);
					hitY = shot.y + shot.anim.partAttr(j, (byte) 3);
					hitWidth = shot.anim.partAttr(j, (byte) 4);
					hitHeight = shot.anim.partAttr(j, (byte) 5);
				}
			}

			if (animate && (slowMotionTimer == -1 || slowMotionTimer == 0)) {
				shot.anim.update();
			}

			// Collision detection and effect application
			boolean remove = false;

			// kind is the number of hits left. A hit calls hurtPlayer with 3 for direction 2 and
			// 2 for any other direction.
			if (shot.hitsLeft != 0 && isColliding(hitX, hitY, hitWidth, hitHeight)) {
				// Projectile hit a target
				--shot.hitsLeft;

				hurtPlayer(shot.damage, shot.hitAction, shot.dir == 2 ? (byte) 3 : (byte) 2);

				// Only types 2 and 3 stay alive after a hit
				if (shot.type != 2 && shot.type != 3) {
					remove = true;
				}
			}
			// A projectile also ends when its life reaches 0, when it falls to the map height, or,
			// for type 2, when its animation's timer is done.
			if (!remove && (shot.life == 0 || shot.y >= WorldMap.mapHeight ||
					(shot.type == 2 && isTimerDone(shot.anim)))) {
				// Effect completed or off-screen
				remove = true;

			}
			if (remove) {
				enemyShots.removeAt(i);
				// Paired with the ++i below so the entry that shifts into slot i is processed
				// next.
				--i;
			}
			++i;
		}
	}

	public static boolean isColliding(int x, int y,
			int w, int h) {
		// The four anchorY values are read in the order x, y, width, height.
		return BinaryUtil.rectsOverlap(
				x, y, w, h, anchorY[0], anchorY[1], anchorY[2], anchorY[3]);
	}

    /**
     * Renders the sprites held in wallList and projectiles.
     */
    private void drawWallsAndProjectiles(int offsetX, int offsetY) {
        if (wallList.size != 0) {
            Fixture data = null;
            for (int i = 0; i < wallList.size; i++) {
                data = (Fixture) wallList.get(i);
                data.animation.drawFrame(GameManager.graphics,
                        data.x - offsetX, data.y - offsetY);
                data.animation.update();
                // Only entries with state 0 or 2 get an overlay: the light's effect if
                // present, otherwise two bars.
                if (data.state == 0 || data.state == 2) {
                    if (data.light != null) {
                        BinaryUtil.clearTop();
                        // Translating by the negative camera offset lets the resource draw in
                        // world coordinates; the next translate restores the origin.
                        BinaryUtil.translate(-offsetX, -offsetY);
                        data.light.update();
                        BinaryUtil.translate(offsetX, offsetY);
                    } else {
                        // Two flickering bars above the sprite
                        BinaryUtil.setColor(0xfd9567);
                        BinaryUtil.clearTop();
                        // Bar height is count minus 80, and the bars grow upward from 76 pixels
                        // above the sprite.
                        final int height = data.height - 80;
                        // Skipping every third frame makes the bars flicker; they are 2 pixels
                        // wide and 9 pixels apart.
                        if (GameManager.frameCount % 3 != 0) {
                            // Left bar
                            BinaryUtil.fillRect(data.x - offsetX - 5,
                                    data.y - 76 - height - offsetY, 2, height);
                            // Right bar
                            BinaryUtil.fillRect(data.x - offsetX - 5 + 9,
                                    data.y - 76 - height - offsetY, 2, height);
                        }
                    }
                }
            }
        }
        // Process projectiles
        if (projectiles.size != 0) {
            Fixture data = null;
            for (int i = 0; i < projectiles.size; i++) {
                data = (Fixture) projectiles.get(i);
                // While skipping the intro, fast-forward unfinished animations
                if (skippingIntro &&
                        !isTimerDone(data.animation)) {
                    // Advances at most 20 animation steps per frame, stopping early once the timer
                    // is done.
                    for (int a = 0; a < 20; ++a) {
                        data.animation.update();

                        if (isTimerDone(data.animation)) {
                            break;
                        }
                    }
                }
                // Entries with state 3 are passed to initItem with 2 once their animation
                // finishes.
                if (data.state == 3) {
                    if (isTimerDone(data.animation)) {
                        initItem(data, 2);
                    }
                }
                data.animation.drawFrame(GameManager.graphics,
                        data.x - offsetX, data.y - offsetY);
                data.animation.update();
            }
        }
    }

	public final void countComboHit() {
		// Nothing changes while isCutscene is true, not even the counter.
		if (isCutscene()) {
			return;
		}
		if (player.mode == 30 || player.mode == 31 ||
				player.mode == 43 || player.mode == 44) {
			// Restart the icon only once the previous one has finished
			if (comboTimeout == 0 || isTimerDone(hitNumberSprite)) {
				hitNumberSprite.setSequenceAndFrame(12, 0, (byte) 1);
			}
		} else {
			hitNumberSprite.setSequenceAndFrame(12, 0, (byte) 1);
		}
		++comboHits;
		// Resets the panel timer and picks a new small random offset, so the counter jumps
		// slightly each turn.
		comboTimeout = DrawUtil.twoSeconds;
		jitterX = BinaryUtil.randomInt(-2, 2);
		jitterY = BinaryUtil.randomInt(-2, 2);
	}

	private void drawComboHits() {
		// The panel is drawn only while comboTimeout is nonzero; this method never counts it down.
		if (comboTimeout == 0) {
			return;
		}

		// comboHits is drawn with the kind 2 digit set (base frame 0, spacing 10), right-aligned
		// at 185, with the icon at 197.
		drawDigits(hitNumberSprite, comboHits, 185
				+ jitterX, jitterY + letterboxHeight + 15, (byte) 2, 10);
		hitNumberSprite.drawFrame(GameManager.graphics, 197 + jitterX, 20 + jitterY + letterboxHeight);
		hitNumberSprite.update();
	}

	/**
	 * Advances one step of a state machine per frame, keyed by sequenceStep from 0 to 5, and returns
	 * at once unless qteActive is set.
	 */
	private void updateQte() {
		if (!qteActive) {
			return;
		}
		int x = 0;
		int y = 0;
		switch (sequenceStep) {
			case 0:
				DrawUtil.fillTranslucentRect(QTE_PANEL_X - 2, 142, 22 * qteArrows.length, 28, 0, 40);
				x = QTE_ARROWS_X;
				for (int i = qteArrows.length - 1; i >= 0; --i) {
					// The source region is column qteArrows[i] of a strip split into four equal
					// columns. Spacing grows from 0 to 22 pixels as sequenceTimer counts up to 6; for
					// example, i = 2 at sequenceTimer 3 sits 22 pixels right of x.
					BinaryUtil.drawAt(arrowKeysImage, qteArrows[i] * (
							arrowKeysImage.getWidth() >> 2), 0,
							arrowKeysImage.getWidth() >> 2, arrowKeysImage.getHeight(),
							x + sequenceTimer * 22 * i / 6, 146);
				}
				if (++sequenceTimer == 7) {
					sequenceTimer = 0;
					sequenceStep = 1;
					qteLastArrow = -1;
				}
				break;
			case 1:
				DrawUtil.fillTranslucentRect(QTE_PANEL_X - 2, 142, 22 * qteArrows.length, 28, 0, 40);
				drawQteArrows();
				// The bar slides in from 163 pixels to the right, moving 40 per frame and clamped
				// at 163, so sequenceTimer runs 0, 40, 80, 120, 160, 163.
				BinaryUtil.translate(163 - sequenceTimer, 0);
				drawProgressBar(clockImage, 38, 176, 0, QTE_TIME_LIMIT);
				BinaryUtil.translate(-(163 - sequenceTimer), 0);
				if (sequenceTimer == 163) {
					sequenceStep = 2;
					sequenceTimer = 0;
					qteTimeUsed = 0;
					qtePassing = true;
					showHelp((byte) 5);
				} else {
					sequenceTimer += 40;
					sequenceTimer = sequenceTimer > 163 ? 163 : sequenceTimer;
				}
				break;
			case 2:
				DrawUtil.fillTranslucentRect(QTE_PANEL_X - 2, 142, 22 * qteArrows.length, 28, 0, 40);
				drawQteArrows();
				drawProgressBar(clockImage, 38, 176, qteTimeUsed, QTE_TIME_LIMIT);
				// The bar fills by one unit per frame until it reaches QTE_TIME_LIMIT.
				qteTimeUsed = qteTimeUsed != QTE_TIME_LIMIT ? ++qteTimeUsed : qteTimeUsed;
				// Step 2 ends once the bar is full and no dialog is open. qtePassing then records
				// whether qteLastArrow reached the last character index.
				if (qteTimeUsed == QTE_TIME_LIMIT && !dialogOpen || !qtePassing) {
					sequenceStep = 3;
					sequenceCounter = 6;
					qtePassing = (qteLastArrow == qteArrows.length - 1);
				}
				// Sets the clip back to the full 240x320 screen.
				GameManager.graphics.setClip(0, 0, 240, 320);
				break;
			case 3:
				if (sequenceCounter >= 0) {
					DrawUtil.fillTranslucentRect(QTE_PANEL_X - 2, 142, 22 * qteArrows.length, 28, 0, 40);
					x = QTE_ARROWS_X;
					y = 0;
					for (int i = qteArrows.length - 1; i >= 0; --i) {
						if (qteArrowDrops[i] <= 293) {
							// Characters with an index up to qteLastArrow fall 40 pixels per frame,
							// while sequenceCounter counts from 6 down to -1, closing the spacing.
							y = qteLastArrow >= i ? 1 : 0;
							if (y == 1) {
								qteArrowDrops[i] += 40;
							}
							BinaryUtil.drawAt(arrowKeysImage, qteArrows[i] * (
									arrowKeysImage.getWidth() >> 2), 0,
									arrowKeysImage.getWidth() >> 2, arrowKeysImage.getHeight(),
									x + sequenceCounter * 22 * i / 6, 146 + qteArrowDrops[i]);
						}
					}
					--sequenceCounter;
				}
				BinaryUtil.translate(sequenceTimer, 0);
				drawProgressBar(clockImage, 38, 176, qteTimeUsed, QTE_TIME_LIMIT);
				BinaryUtil.translate(-sequenceTimer, 0);
				sequenceTimer += 40;
				// The step ends when the bar has moved at least 163 pixels right and the spacing
				// has closed. Either the image step follows, or the intro state is reset.
				if (sequenceTimer >= 163 && sequenceCounter < 0) {
					if (qtePassing) {
						sequenceStep = 4;
						sequenceTimer = 0;
						sequenceCounter = 0;
						clockImage = BinaryUtil.loadImage("/ui/eff_eyes");
					} else {
						resetState();
						qteHitThreshold = 30;
						resetComboHits();
						resetDrag();
					}
				}
				break;
			case 4:
				// The image slides in from the left at 60 pixels per frame. A 150-pixel image
				// gives -150, -90, -30 and then 0 after clamping, and it is held at 0 for three
				// frames.
				x = sequenceTimer * 60 - clockImage.getWidth();
				x = x > 0 ? 0 : x;
				// Shift binds looser than subtraction, so this centres the image vertically in the
				// 293-pixel play area.
				y = 293 - clockImage.getHeight() >> 1;
				++sequenceTimer;
				if (x == 0) {
					++sequenceCounter;
					if (sequenceCounter == 3) {
						sequenceStep = 5;
						sequenceTimer = 0;
						sequenceCounter = 0;
					}
				}
				BinaryUtil.drawImageAt(clockImage, x, y);
				break;
			case 5:
				y = (293 - clockImage.getHeight() >> 1) + sequenceTimer;
				// Trims sequenceTimer rows from the top and bottom, so the image closes toward its
				// middle 6 rows per frame.
				BinaryUtil.drawRegionAt(clockImage, 0, sequenceTimer,
						clockImage.getWidth(), clockImage.getHeight() - (sequenceTimer << 1),
						(byte) 0, 0, y);
				sequenceTimer += 6;
				if (sequenceTimer >= clockImage.getHeight() >> 1) {
					resetState();
					// Frame parity picks the next action, 16 or 17.
					if (GameManager.frameCount % 2L == 0) {
						applyActionState((byte) 16);
					} else {
						applyActionState((byte) 17);
					}
				}
				break;
			default:
				break;
		}

	}

   /*
    * Holds the shared game state (engine, player, unit and effect lists, HUD images, timers) and
    * draws HUD pieces such as glyph numbers, progress bars and the timer gauge. It also runs a
    * multi-step special-move sequence for player mode 16 and computes the damage that sequence and
    * other skills deal. The special move is driven by sequenceStep and sequenceTimer, which advance once per
    * call, and by slowMotionTimer, which setSlowMotion sets and which gates the frame counters and unit
    * effect animations. Images are loaded on first use and dropped by resetState, so the draw methods
    * reload them afterwards.
    */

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
    public final void resetComboHits() {
        comboHits = 0;
        comboTimeout = 0;
    }
    private void resetDrag() {
        dragX = dragY = 0;
    }
    public final void resetState() {
        // -1 keeps updateSpecialMove's step switch on its default branch until the animation again
        // finishes frame 6.
        sequenceStep  = -1;
        specialScene = 0;
        sequenceTimer   = 0;
        sequenceCounter   = 0;
  
        // Clears any slow motion, so slowMotionTimer returns to -1 and the frame counters gated on it
        // can run again.
        setSlowMotion(0);
        // Dropped images are reloaded on demand, as drawTimer does for timerBarImage; chapterMenu
        // must be non-null here.
        dialogBg = timerBarImage = arrowKeysImage = infoIcon = null;
        qteActive = false;
        chapterMenu.enemyNumberImage = null;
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
    private void updateSpecialMove() {
        // The whole sequence runs only while the player is in mode 16.
        if (player.mode != 16) {
            return;
        }
        if (isCutscene()) {
            strikeReach = 200;
        }
        // The end of animation frame 6 restarts the sequence at step 0.
        if (player.animation.frameIndex == 6 && player.animation.isFinished()) {
            sequenceStep = 0;
        }
        switch (sequenceStep) {
            case 0:
                if (player.animation.frameIndex == 7) {
                    for (int part = 0; part < player.animation.partCount(); part++) {
                        short kind;
                        // Only animation parts whose field 1 equals 7 act as hit boxes; fields 2
                        // to 5 give the box offset from the player position and its size.
                        if ((kind = player.animation.partAttr(part, (byte) 1)) == 7) {
                            int hitX = player.x + player.animation.partAttr(part, (byte) 2);
                            int hitY = player.y + player.animation.partAttr(part, (byte) 3);
                            short hitW = player.animation.partAttr(part, (byte) 4);
                            short hitH = player.animation.partAttr(part, (byte) 5);
                            for (int n = 0; n < units.size; n++) {
                                Monster unit;
                                // Clearing hittable after a hit means a unit takes this strike at
                                // most once, even when several hit parts overlap it.
                                if ((unit = (Monster) units.get(n)).hittable && monsterBrain.checkHit(unit, 0, hitX, hitY, hitW, hitH)) {
                                    // Uses damage formula 6, and the hit direction is 3 when
                                    // facing is 2 and 2 otherwise.
                                    monsterBrain.takeHit(unit, 0, 0, computeDamage(unit, 6), kind, player.facing == 2 ? 3 : 2, 0, 0);
                                    unit.hittable = false;
                                    strikeState = -1;
                                }
                            }
                        }
                    }
                    tryStep(strikeReach >> 1, player.facing);
                }
                // The fade runs on every call of step 0, not only on frame 7, darkening in three
                // stages before moving on.
                switch (sequenceTimer) {
                    case 0:
                        sequenceCounter = 25;
                        break;
                    case 1:
                        sequenceCounter = 75;
                        break;
                    case 2:
                        sequenceCounter = 175;
                        break;
                    default:
                        break;
                }
                BinaryUtil.resetClip();
                DrawUtil.fillBackground(0, sequenceCounter);
                sequenceTimer++;
                if (sequenceTimer == 3) {
                    sequenceStep = 1;
                    sequenceTimer = 0;
                    sequenceCounter = 0;
                    // Dropping the fade cache on exit frees what fillBackground kept for this fade.
                    DrawUtil.pixelBuffer = null;
                    return;
                }
                break;
            case 1:
                // Without the light effect the step only blacks the screen and advances at once.
                if (lightEffectEnabled) {
                    player.animation.sequence = 3;
                    DrawUtil.drawFramedRect(0, 0, 240, 320, 0);
                    specialMoveFlash.drawFrame(GameManager.graphics, 0, 0);
                    // On the animation's last frame a white diagonal line, 5 pixels thick, marks
                    // the cut; facing 2 slopes it downward to the right.
                    if (specialMoveFlash.frameIndex == specialMoveFlash.lastFrame(specialMoveFlash.sequence)) {
                        BinaryUtil.setColor(16777215);
                        for (int n = 0; n < 5; n++) {
                            if (player.facing == 2) {
                                BinaryUtil.drawLine(0, 80 + n, 240, 240 + n);
                            } else {
                                BinaryUtil.drawLine(0, 240 + n, 240, 80 + n);
                            }
                        }
                    }
                    // The animation is disposed and cleared once done, so the next special move
                    // starts with specialMoveFlash null.
                    if (isTimerDone(specialMoveFlash)) {
                        sequenceStep++;
                        specialMoveFlash.dispose();
                        specialMoveFlash = null;
                        return;
                    }
                    specialMoveFlash.update();
                    return;
                }
                player.animation.sequence = 3;
                DrawUtil.drawFramedRect(0, 0, 240, 320, 0);
                sequenceStep++;
                return;
            case 2:
                {
                    // This takes effect only if no slow motion is running; slowMotionTimer then becomes 2.
                    setSlowMotion(2);
                    int topX = 0;
                    int topY = 0;
                    // Keyframe offsets for the upper black half; sequenceTimer values 0 to 2 leave it
                    // in place, and 3 to 8 slide it further out each call.
                    switch (sequenceTimer) {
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
                    // Facing 2 mirrors the slide horizontally. Example: sequenceTimer 5 gives the top
                    // half (62, 22) instead of (-62, 22).
                    if (player.facing == 2) {
                        topX = -topX;
                    }
                    BinaryUtil.translate(topX, topY);
                    DrawUtil.drawFramedRect(0, 0, 240, 80, 0);
                    BinaryUtil.resetClip();
                    if (player.facing == 2) {
                        BinaryUtil.fillTriangle(0, 80, 240, 80, 240, 240);
                    } else {
                        BinaryUtil.fillTriangle(0, 80, 240, 80, 0, 240);
                    }
                    // Undoing the translation before the bottom half keeps its offset independent
                    // of the top half's offset.
                    BinaryUtil.translate(-topX, -topY);
                    int bottomX;
                    int bottomY;
                    switch (sequenceTimer) {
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
                    if (player.facing == 2) {
                        bottomX = -bottomX;
                    }
                    BinaryUtil.translate(bottomX, bottomY);
                    DrawUtil.drawFramedRect(0, 245, 240, 75, 0);
                    BinaryUtil.resetClip();
                    if (player.facing == 2) {
                        BinaryUtil.fillTriangle(0, 85, 0, 245, 240, 245);
                    } else {
                        BinaryUtil.fillTriangle(240, 245, 0, 245, 240, 85);
                    }
                    BinaryUtil.translate(-bottomX, -bottomY);
                    // Only the first split frame redraws the white cut line, matching the one from
                    // the flash step.
                    if (sequenceTimer == 0) {
                        BinaryUtil.setColor(16777215);
                        for (int n = 0; n < 5; n++) {
                            if (player.facing == 2) {
                                BinaryUtil.drawLine(0, 80 + n, 240, 240 + n);
                            } else {
                                BinaryUtil.drawLine(0, 240 + n, 240, 80 + n);
                            }
                        }
                    }
                    // The split only advances while slowMotionTimer is -1 or 0, so a slow motion holds
                    // the current keyframe.
                    if (slowMotionTimer == -1 || slowMotionTimer == 0) {
                        sequenceTimer++;
                    }
                    // After keyframe 8 the counter resets and the player animation returns to
                    // sequence 0.
                    if (sequenceTimer > 8) {
                        sequenceTimer = 0;
                        sequenceStep++;
                        player.animation.sequence = 0;
                        return;
                    }
                    break;
                }
            case 3:
                // Re-arms strikeState at frame 12, but only after a hit set it to -1.
                if (player.animation.frameIndex == 12 && strikeState == -1) {
                    strikeState = 0;
                }
                // When the sequence finishes, it leaves the special state, clears the pending
                // action and hands control back to every unit.
                if (isCurrentAnimationDone()) {
                    applyActionState((byte) 0);
                    setSlowMotion(0);
                    for (int n = 0; n < units.size; n++) {
                        ((Monster) units.get(n)).enabled = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 0 clears the slow motion; any other value is stored only while none is running, so the
     * first request wins until it is cleared.
     */
    private void setSlowMotion(int period) {
        if (period == 0) {
            slowMotionTimer = -1;
            return;
        }
        if (slowMotionTimer == -1) {
            slowMotionPeriod = period;
            slowMotionTimer = slowMotionPeriod;
        }
    }

    /**
     * Icons are quarter-width frames of arrowKeysImage chosen by qteArrows; qteLastArrow decides how
     * many of them, counting from index 0, are falling.
     */
    private void drawQteArrows() {
        int baseX = QTE_PANEL_X;
        for (int i = 0; i < qteArrows.length; i++) { /*UI 아이콘 랜더링*/
            // Once an icon's drop passes 293 it is no longer drawn. Example: steps of 40 reach
            // 280, which still passes the check, move to 320 and draw once more; after that the
            // icon is skipped.
            if (qteArrowDrops[i] <= 293) { /*아래로 밀려 내려가 화면 밖으로 사라짐*/
                // Icons with index at most qteLastArrow drop 40 pixels on each call, before they are
                // drawn.
                if (qteLastArrow >= i) qteArrowDrops[i] += 40;
                BinaryUtil.drawAt(arrowKeysImage,((arrowKeysImage.getWidth() >> 2) * qteArrows[i]),0, (arrowKeysImage.getWidth() >> 2),arrowKeysImage.getHeight(), baseX + (i * 22), 146 + qteArrowDrops[i]);
            }
        }
    }
    /**
     * Each unit's hitEffects holds triples of animation, x offset text and y offset text, and each
     * triple is drawn relative to the unit's bounds minus x and y.
     */
    private void drawUnitHitEffects(boolean animate, int offsetX, int offsetY) {
        if (units.size == 0) return;
        Monster unit;
        int rx = 0, ry = 0;
        Animation anim = null;

        for (int i = 0; i < units.size; i++)
        {
            unit = (Monster)units.get(i);
            for (int j = 0; j < unit.hitEffects.size; j += 3)
            {
                anim = (Animation)unit.hitEffects.get(j);
                // The offsets are stored as text and parsed on every draw, so a non-numeric entry
                // throws NumberFormatException.
                rx = (unit.x - offsetX) + Integer.parseInt((String)unit.hitEffects.get(j + 1));  /*유닛 기준 이펙트 위치*/
                ry = (unit.y - offsetY - 7) + Integer.parseInt((String)unit.hitEffects.get(j + 2));

                anim.drawFrame(GameManager.graphics, rx, ry);

                if (isTimerDone(anim))
                {
                    // Removing at the same index three times drops the whole triple, because later
                    // elements shift down after each removal.
                    unit.hitEffects.removeAt(j);
                    unit.hitEffects.removeAt(j);
                    unit.hitEffects.removeAt(j);
                    // Stepping back by 3 cancels the loop's increment, so the triple that moved
                    // into slot j is processed next.
                    j -= 3;
                } else if (animate)
                    if (slowMotionTimer == -1 || slowMotionTimer == 0) anim.update();
            }
        }
    }


    /*진행도 게이지, 캐릭터 위에 나옴*/
    private void drawChargeGauge()
    {
        // The gauge shows only in player mode 12 and while chargeTimer is nonzero.
        if (player.mode != 12) return;

        if (chargeTimer == 0) return;

        if (clockImage == null)   clockImage = BinaryUtil.loadImage("/ui/time");

        int gaugeX = player.x - 81 - WorldMap.cameraX;
        int gaugeY = player.y - player.height - 70 - WorldMap.cameraY - 40;

        // 163 is the gauge width, so a gauge that would run past the 240-pixel screen edge snaps
        // to 77 (240 - 163). Example: player x 300 with cameraX 100 gives gaugeX 119, and 119 + 163 =
        // 282 > 240, so gaugeX becomes 77.
        gaugeX = gaugeX + 163 > 240 ? 77 : gaugeX;
        gaugeX = gaugeX < 0 ? 0 : gaugeX;
        // Keeps the gauge from rising above letterboxHeight.
        gaugeY = gaugeY < letterboxHeight ? letterboxHeight : gaugeY;

        BinaryUtil.drawRegionAt(clockImage, 14, 0, 163, clockImage.getHeight(), (byte)1, gaugeX, gaugeY);

        gaugeX += 23;
        // Fills the inner bar with chargeLevel out of 90, over a full width of 104 pixels.
        drawSegmentBar(gaugeX, gaugeY + 12, chargeLevel, 90, 104);
        showBubble(gaugeY + 30 + WorldMap.cameraY, 5, true, (int)GameManager.frameCount % 2);
    }

    private void drawTimer()
    {
        if (!fileStore.active) return;
        if (timerBarImage == null)         timerBarImage = BinaryUtil.loadImage("/ui/time");
        // The bar shows elapsed time (timerReset minus timer), so it fills as time passes; a
        // zero timerReset would divide by zero.
        drawProgressBar(timerBarImage, 77, 268, fileStore.timerReset - fileStore.timer, fileStore.timerReset);
    }

    /**
     * 값 비율로 폭 계산 및 이미지 구간을 반복 출력하는 진행 바(세그먼트 바) 렌더링.
     *
     * @param x    출력 시작 x
     * @param y    출력 시작 y
     * @param val  현재 값
     * @param max  최대값
     * @param fullWidth 가득 찼을 때의 바 너비(픽셀)
     */
    private void drawSegmentBar(int x, int y, int val, int max, int fullWidth) {
        // Fill width is val * fullWidth / max; one tile is drawn per full 69 pixels, plus one
        // more for the remainder. Example: val 45, max 90, fullWidth 104 gives a fill of 52, so
        // one 52-pixel tile is drawn; val 90 gives 104, drawn as 69 plus 35.
        int i, iterations = (val * fullWidth) / max / 69 + 1; /* (69: 아이콘(타일) 너비*/
        for (i = 0; i < iterations; i++) {
            // The last tile is cut to the remainder, so a fill that is an exact multiple of 69
            // ends with a zero-width tile.
            if (i == (iterations - 1)) {
                BinaryUtil.drawAnchored(chapterMenu.uiImage, 119, 0,  ((val * fullWidth) / max)  % 69, 4, (byte) 0, x + (i * 69), y, 0);
            } else {
                BinaryUtil.drawAnchored(chapterMenu.uiImage, 119, 0, 69, 4, (byte) 0, x + (i * 69), y, 0);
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
    private int computeDamage(Monster target, int skillId) {
        int baseDmg;
        // The random base roll's bounds both scale with difficulty2.
        int r = BinaryUtil.randomInt(90 + DrawUtil.percentOf(90, difficulty2), 100 + DrawUtil.percentOf(100, difficulty2));
        
        switch (skillId) {
            case 0:
            case 1:

                // A roll at or under the target's dodgeChance is a miss, reported as
                // Integer.MIN_VALUE before armor and bonus are applied.
                if (BinaryUtil.randomInt(0, 100) <= target.dodgeChance) return 0x80000000;
                baseDmg = DrawUtil.percentOf(r, target.damageTaken);
                
                r = DrawUtil.percentOf(baseDmg / 3,
                        100 + getSkillValue(skillId == 0 ? 6 : 8));
                break;

            case 2:
                // In a cutscene, this skill skips the miss roll.
                if (!isCutscene() && BinaryUtil.randomInt(0, 100) <= target.dodgeChance) return 0x80000000;

                baseDmg = DrawUtil.percentOf(r, target.damageTaken);
                
                int ratio;
                // The multiplier depends on the player's current animation frame, so each swing
                // frame of this skill hits with its own strength.
                switch (player.animation.frameIndex) {
                    case 5: case 13:  ratio = 105;  break;
                    case 1: case 9:   ratio = 100;  break;
                    case 18: case 19: case 20: ratio = 40; break;
                    default:          ratio = 120; break;
                }
                r = DrawUtil.percentOf(baseDmg, ratio);
                break;

            case 3:
                r = DrawUtil.percentOf(r, 60);
                r = DrawUtil.percentOf(r, target.damageTaken);
                r = DrawUtil.percentOf(r, 100 + getSkillValue(0));
                break;

            case 4:
                r = DrawUtil.percentOf(r, target.damageTaken);
                r = DrawUtil.percentOf(r, 100 + getSkillValue(1));
                r = DrawUtil.percentOf(r, 130 + chargeLevel);
                break;

            case 5:
                r = DrawUtil.percentOf(r, target.damageTaken);
                r = DrawUtil.percentOf(r, 100 + getSkillValue(4));
                break;

            case 6:
                r = DrawUtil.percentOf(r, target.damageTaken);
                // Formula 6 is the special-move hit, which multiplies the result by 20.
                r = 20 * r;
                break;

            case 7:
                r = DrawUtil.percentOf(r, target.damageTaken);
                break;
        }

        // Every non-miss result is scaled by the target's armor bonus, then raised by bonusPoints
        // as a share of itself; any skillId not listed above skips straight to this step.
        baseDmg = DrawUtil.percentOf(r, 100 + getArmor(target.level));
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
        int bonus = (armorValues[index] / 100) * 10;
        // Caps the bonus at 30, so 450 would give 40 but returns 30.
        if (bonus > 30) return 30;
        return bonus;
    }

   /*
    * Runs the per-frame game logic and most of the world drawing. update() first lets handleModal
    * claim the frame for state 42, save loading, the sound menu, popups, message time, menu input or
    * an open dialog. Otherwise it dispatches on the byte state; state 0 updates actors, counts down
    * timers, moves the camera and scrolls. drawUnits picks one of three looks for each unit: a
    * two-piece split, a break-apart dissolve, or a normal sprite with outline, health bar and icons.
    * It removes dead units in place and records kills; death effects go into deathEffects, where the same
    * pass slides them off to the left.
    */

    /**
     * Draws every unit offset by the view position and, when animate is set, advances their
     * animations. Dead units are removed from units during the loop, and the index is stepped back
     * each time so the element shifted into that slot is not skipped. The pass ends by drawing and
     * sliding the death effects in deathEffects.
     */
    private void drawUnits(boolean animate, int offsetX, int offsetY) {
        if (units.size == 0) {
            return;
        }
        for (int index = 0; index < units.size; ++index) {
            Monster unit = (Monster) units.get(index);
            // A unit's own animation advances only while its hitStopTicks is 0, so a nonzero
            // hitStopTicks holds the current frame.
            if (animate && (slowMotionTimer == -1 || slowMotionTimer == 0) && unit.enabled) {
                if (unit.hitStopTicks == 0) {
                    unit.animation.update();
                }
            }
            // Monster logic runs inside the draw pass whenever isCutscene() is true and the hero is
            // not in mode 12, so it depends on drawUnits being called each frame.
            if (isCutscene() && player.mode != 12) {
                monsterBrain.updateMonster(unit);
            }
            // Sprite anchor: the unit's x, and its y minus 7,
            // both made relative to the view. The other blocks below use the same -7 lift.
            int spriteX = unit.x - offsetX;
            int spriteY = unit.y - offsetY - 7;
            // Split look: the half height comes from the frame part whose tick value 1 is 0. The
            // frame is drawn twice with different clip arguments, and the second copy is pushed
            // down by offset.
            if (unit.action == 10 && attackStep != -1) {
                if (WorldMap.cameraLocked) {
                    unit.bird.drawFrameScaled(GameManager.graphics, unit.x - offsetX
                            - 10, unit.savedY - offsetY - 7 + 5, 0, unit.bird.frameIndex);
                }
                // Starts at 0, so if no part matches, half and offset stay 0 and both copies are
                // drawn at the same place.
                int half = 0;
                for (int part = 0; part < unit.animation.partCount(); ++part) {
                    if (unit.animation.partAttr(part, (byte) 1) == 0) {
                        half = unit.animation.partAttr(part, (byte) 5) >> 1;
                    }
                }
                // Example: with a part value 5 of 40, half is 20; at attackStep 3, offset = 3 * 20
                // / 6 = 10 pixels.
                int offset = attackStep * half / 6;
                unit.animation.drawFrameTransformed(GameManager.graphics,
                        unit.x - offsetX,
                        unit.y - offsetY - 7,
                        unit.animation.sequence, unit.animation.frameIndex, 0, half, 0,
                        -half);
                unit.animation.drawFrameTransformed(GameManager.graphics,
                        unit.x - offsetX,
                        unit.y - offsetY - 7 + offset, unit.animation.sequence,
                        unit.animation.frameIndex, 0, 0, 0, -half);
                // Counts up only in active frames and stops at 6, so the damage block below runs
                // on every later pass while the counter stays 6.
                if (slowMotionTimer == -1 || slowMotionTimer == 0) {
                    attackStep = attackStep != 6 ? attackStep + 1 : attackStep;
                }
                if (attackStep == 6) {
                    // Units with kind 7 are not removed at zero hit points; they are switched
                    // to monster state 17 instead. Others spawn drops, leave a death effect,
                    // have their effects cleared, are removed from the list, and are counted.
                    unit.health -= computeDamage(unit, 6);
                    if (attackStep == 6 && unit.health <= 0) {
                        if (unit.kind == 7) {
                            monsterBrain.setAction(unit, (byte) 17);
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
                        monsterBrain.setAction(unit, (byte) 0);
                    }
                }
                if (WorldMap.cameraLocked) {
                    unit.bird.drawFrame(GameManager.graphics, unit.x - offsetX
                            - 10, unit.savedY - offsetY - 7 + 5);
                    unit.bird.update();
                }
            } else {
                if (WorldMap.cameraLocked) {
                    unit.bird.drawFrameScaled(GameManager.graphics, unit.x - offsetX
                            - 10, unit.savedY - offsetY - 7 + 5, 0, unit.bird.frameIndex);
                }
                // Dissolve for action 9 units whose timer has run out. Each such frame dissolveStep
                // grows by one. Rows outside the band from dissolveStep to segmentTotal - 1 - dissolveStep slide
                // sideways and count down their steps, so the break spreads inward from both ends.
                if (isTimerDone(unit.animation) && unit.action == 9) {
                    ++unit.dissolveStep;
                    boolean finished = true;
                    // Drops appear partway through. With segmentTotal 21 this is (20 >> 1) - 3 = 7,
                    // on the seventh such frame.
                    if (unit.dissolveStep == (unit.segmentTotal - 1 >> 1) - 3) {
                        spawnDrops(unit);
                    }
                    // Each row of segments: [0] x shift, [1] and [2] clip values, [3] speed,
                    // [4] direction (2 slides left), [5] steps left. Only rows with steps left are
                    // drawn, and any such row keeps the unit alive.
                    for (int part = 0; part < unit.segmentTotal; ++part) {
                        if (unit.segments[part][5] != 0) {
                            finished = false;
                            unit.animation.drawFrameTransformed(GameManager.graphics,
                                    unit.x + unit.segments[part][0] - offsetX,
                                    unit.y - offsetY - 7,
                                    unit.animation.sequence, unit.animation.frameIndex, 0,
                                    unit.segments[part][1], 0,
                                    -(unit.focusX - unit.segments[part][2]));
                            // Example: segmentTotal 21 and dissolveStep 1 move rows 0 and 20 only; at
                            // dissolveStep 2, rows 0, 1, 19 and 20 move.
                            if (part < unit.dissolveStep
                                    || part > unit.segmentTotal - 1 - unit.dissolveStep) {
                                unit.segments[part][0] += (short) (unit.segments[part][4] == 2 ? -unit.segments[part][3] : unit.segments[part][3]);
                                --unit.segments[part][5];
                            }
                        }
                    }
                    // When every row has spent its steps the unit is removed without the kind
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
                        for (int drawX = spriteX - 1; drawX <= spriteX + 1; ++drawX) {
                            for (int drawY = spriteY - 1; drawY <= spriteY; ++drawY) {
                                bossFrames.drawFrameScaled(GameManager.graphics, drawX, drawY,
                                        unit.animation.sequence, unit.animation.frameIndex);
                            }
                        }
                    }
                    unit.animation.drawFrame(GameManager.graphics, spriteX, spriteY);
                }
                drawStatusIcon(unit, spriteX, spriteY);
                // The bar is centred on x with width halfWidth * 2, and sits 20 pixels
                // above y plus topOffset.
                int barX = unit.x - unit.halfWidth - offsetX;
                int barY = unit.y + unit.topOffset - offsetY - 20;
                int barWidth = unit.halfWidth << 1;
                // The fill starts one pixel inside the frame. Its width comes from scaleValue of
                // health and maxHealth, with barWidth - 1 as the limit argument.
                if (canShowHealthBar(unit)) {
                    DrawUtil.drawInsetRect(barX, barY, barWidth, 5, 10187850);
                    DrawUtil.drawFramedRect(barX + 1, barY + 1, scaleValue(unit.health,
                            unit.maxHealth, barWidth - 1), 4, 16711680);
                }
                // Cleared when the skill icon is shown, so buff and other icons never overlap it.
                boolean showIcons = true;
                switch (unit.skill) {
                    case 2:
                        if (unit.action == 14) {
                            // Loaded on first use and kept for later frames.
                            if (skillIconImage == null) {
                                skillIconImage = BinaryUtil.loadImage("/ui/skillicon");
                            }
                            // Skipped on every third frame, so the icon blinks. It draws the
                            // second and third thirds of the sheet side by side, ending where the
                            // other icons would sit.
                            if (GameManager.frameCount % 3L != 0L) {
                                BinaryUtil.drawAt(skillIconImage, skillIconImage.getWidth() / 3,
                                        0, skillIconImage.getWidth() / 3, skillIconImage.getHeight(),
                                        unit.x - offsetX - 10
                                                - skillIconImage.getWidth() / 3 - 2,
                                        barY - 5 - skillIconImage.getHeight());
                                BinaryUtil.drawAt(skillIconImage,
                                        2 * skillIconImage.getWidth() / 3, 0,
                                        skillIconImage.getWidth() / 3, skillIconImage.getHeight(),
                                        unit.x - offsetX - 10,
                                        barY - 5 - skillIconImage.getHeight());
                            }
                            showIcons = false;
                        }
                        break;
                    default:
                        break;
                }
                // A running buff icon takes priority; the freezeAnim icon is shown only when
                // burnTicks is 0 and freezeTicks is nonzero.
                if (showIcons && canShowHealthBar(unit)) {
                    if (unit.burnTicks != 0) {
                        unit.burnAnim.drawFrame(GameManager.graphics, unit.x
                                - offsetX - 10, barY - 5);
                        if (animate && (slowMotionTimer == -1 || slowMotionTimer == 0)) {
                            unit.burnAnim.update();
                        }
                    } else if (unit.freezeTicks != 0) {
                        unit.freezeAnim.drawFrame(GameManager.graphics, unit.x
                                - offsetX - 10, barY - 5);
                        if (animate && (slowMotionTimer == -1 || slowMotionTimer == 0)) {
                            unit.freezeAnim.update();
                        }
                    }
                }
                if (WorldMap.cameraLocked) {
                    unit.bird.drawFrame(GameManager.graphics, unit.x - offsetX
                            - 10, unit.savedY - offsetY - 7 + 5);
                    unit.bird.update();
                }
                // Label anchor derived from the unit's position and height. Number list is drawn
                // 30 pixels above the labels.
                int labelX = unit.x - 10 - offsetX + 18;
                int labelY = unit.y - unit.height - offsetY - 7 - 10 + 45;
                drawNumberList(unit.hitNumbers, animate, unit.x - offsetX,
                        labelY - 30);
                drawLabelList(unit.missLabels, animate, labelX, labelY);
                // This block sits inside the per-unit loop, so ringX moves 3 pixels for
                // each unit drawn this way. Example: focus 100 and hero 101 gives 103, clamped to
                // 101.
                if (followHero) {
                    if (ringX > player.x) {
                        ringX -= 3;
                        ringX = ringX < player.x ? player.x : ringX;
                    } else if (ringX < player.x) {
                        ringX += 3;
                        ringX = ringX > player.x ? player.x : ringX;
                    }
                    // Scans rows from the bottom row upward in 16-pixel steps. The ring is drawn
                    // at the first row whose tile at ringX is not 1; if all are 1, nothing
                    // is drawn.
                    for (int y = 0; y < WorldMap.tileRows - 1; ++y) {
                        if (DrawUtil.tileAtPixel(ringX, (WorldMap.tileRows
                                - 1 - y)
                                * 16) != 1) {
                            BinaryUtil.drawImageAt(ringImage, ringX - (ringImage.getWidth()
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
        // left per frame; they are dropped once x goes below -10.
        for (int effectIndex = 0; effectIndex < deathEffects.size; ++effectIndex) {
            Actor effect = (Actor) deathEffects.get(effectIndex);
            effect.animation.drawFrame(GameManager.graphics, effect.x
                    - offsetX - 10, effect.y - offsetY - 7 + 5);
            if (animate && (slowMotionTimer == -1 || slowMotionTimer == 0)) {
                effect.animation.update();
                effect.x -= 15;
                if (effect.x < -10) {
                    deathEffects.removeAt(effectIndex);
                    --effectIndex;
                }
            }
        }
    }

    /**
     * Counts a kill unless state is 33. Bumps the counter for the unit's level and reports
     * progress keyed by code before updating totals.
     */
    private void recordKill(Monster actor) {
        if (state != 33) {
            int kind = actor.level;
            ++armorValues[kind];
            fileStore.textEffects.addProgress(0, actor.code, 1);
            recordStats(actor);
        }
    }

    /**
     * Every counted kill adds to totalKills. A nonzero regionSize adds to specialKills, and
     * kind 10 sets bossDefeated.
     */
    private void recordStats(Monster actor) {
        ++totalKills;
        if (actor.regionSize != 0) {
            ++specialKills;
        }
        if (actor.kind == 10) {
            bossDefeated = 1;
        }
    }

    /**
     * Hides the bar in state 33, for actions 9, 20, 21 and 22, and for kind 7 units.
     */
    private boolean canShowHealthBar(Monster actor) {
        return state != 33 && actor.action != 9 && actor.action != 21 && actor.action != 20 && actor.action != 22 && actor.kind != 7;
    }

    /**
     * Adds an effect only while WorldMap.cameraLocked is set. It holds an animation of
     * birdFrames on sequence 14 and is drawn and removed by the deathEffects loop in drawUnits.
     */
    private void addDeathEffect(Monster actor) {
        if (!WorldMap.cameraLocked) {
            return;
        }
        Actor effect = new Actor();
        effect.x = actor.x;
        effect.y = actor.y;
        effect.animation = DrawUtil.newAnimation(birdFrames);
        effect.animation.setSequence(14, (byte) 0);
        deathEffects.add(effect);
    }

    /**
     * The x and y parameters are the sprite's position. emoteTimer counts down one per call
     * and the icon is drawn only while it is still nonzero after that, so an emoteTimer of 1 draws
     * nothing.
     */
    private static void drawStatusIcon(Monster unit, int x, int y) {
        if (unit.emoteTimer > 0) {
            unit.emoteTimer = unit.emoteTimer != 0 ? unit.emoteTimer - 1 : 0;
        }
        if (unit.emoteTimer != 0) {
            unit.emote.drawFrame(GameManager.graphics, x + 15, y - unit.height);
            unit.emote.update();
        }
    }

    /**
     * Draws the hero and the things tied to it. In mode 34 only cameraShake is rendered. Otherwise
     * the order is: scaled birdEnemy behind, darkHeroSprite outline, hero frame and status, particles,
     * mode 32 shake, special units, birdEnemy in front, then interaction prompts.
     */
    private void drawHero(boolean animate, int offsetX, int offsetY) {
        if (player.mode == 34 && cameraShake != null) {
            cameraShake.render();
            return;
        }
        if (animate && (slowMotionTimer == -1 || slowMotionTimer == 0)) {
            player.animation.update();
            if (birdEnemy != null) {
                birdEnemy.update();
            }
        }
        // The hero uses the same view offset and 7-pixel lift as units, so both line up on the
        // ground.
        int heroX = player.x - offsetX;
        int heroY = player.y - offsetY - 7;
        if (birdEnemy != null) {
            birdEnemy.drawFrameScaled(GameManager.graphics, player.x - offsetX + 6, heroTopY
                    - offsetY - 7 + 5, 1, birdEnemy.frameIndex);
        }
        if (darkHeroSprite != null) {
            int drawX;
            int drawY;
            for (drawX = heroX - 1; drawX <= heroX + 1; ++drawX) {
                for (drawY = heroY - 1; drawY <= heroY; ++drawY) {
                    darkHeroSprite.drawFrameScaled(GameManager.graphics, drawX, drawY, player.animation.sequence, player.animation.frameIndex);
                }
            }
        }
        player.animation.drawFrame(GameManager.graphics, heroX, heroY);
        drawHitMark(player, heroX, heroY);
        if (heroSparks != null) {
            // Particles are emitted at each frame part whose tick value 1 is 10, offset by that
            // part's values 2 and 3 plus 3 and -5. New particles are emitted only when slowMotionTimer is
            // -1 or 0, but existing ones are always rendered.
            for (int tick = 0; tick < player.animation.partCount(); ++tick) {
                if (player.animation.partAttr(tick, (byte) 1) == 10) {
                    int sparkX = player.x + player.animation.partAttr(tick, (byte) 2) + 3;
                    int sparkY = player.y + player.animation.partAttr(tick, (byte) 3) - 5;
                    BinaryUtil.clearTop();
                    if (slowMotionTimer == -1 || slowMotionTimer == 0) {
                        heroSparks.emit(sparkX - offsetX, sparkY - offsetY);
                    }
                    heroSparks.render(0, 0);
                }
            }
        }
        if (player.mode == 32) {
            cameraShake.render();
        }
        drawSpecialEffects(animate, offsetX, offsetY);
        if (birdEnemy != null) {
            birdEnemy.drawFrame(GameManager.graphics, player.x - offsetX + 6, heroTopY
                    - offsetY - 7 + 5);
        }
        // The prompt bubble shows in idle-type modes when a landing platform or target is near,
        // unless in a cutscene. The last argument alternates 0 and 1 each frame.
        if (isHeroActionable()) {
            if (findLandingPlatform() || hasSpecialMoveTarget()) {
                if (!isCutscene()) {
                    showBubble(player.y - player.height - 30, 5, true,
                            (int) GameManager.frameCount % 2);
                }
            }
        }
        if (player.mode == 20 || player.mode == 22) {
            // In modes 20 and 22 the hit test uses the four anchorY values, and a hit shows the
            // same bubble.
            boolean hit = checkHitEnemy(anchorY[0], anchorY[1], anchorY[2], anchorY[3], 0);
            if (hit) {
                showBubble(player.y - player.height - 30, 5, true,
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
     * For each unit with code 2007 and action 15, the whole unit list is drawn again through
     * drawUnits, so those frames run its per-unit logic a second time.
     */
    private void drawSpecialEffects(boolean animate, int offsetX, int offsetY) {
        Monster unit = null;
        for (int index = 0; index < units.size; ++index) {
            if ((unit = (Monster) units.get(index)).code == 2007 && unit.action == 15) {
                drawUnits(animate, offsetX, offsetY);
            }
        }
    }

    /**
     * Shows a prompt bubble and help for certain hero animation frames. In mode 2 this happens
     * only without a QTE and camera lock: frames 14 to 17 need abilityFlags[0][0] and blockFlag,
     * and frames 22 to 25 need abilityFlags[4][0]. Mode 12 needs gold 100 on frame 18, and
     * mode 13 needs holdTicks set and gold at least action30Cost.
     */
    private void checkSkillTrigger() {
        int bubbleY = player.y - player.height - 30;
        switch (player.mode) {
            case 2:
                if (!qteActive && !WorldMap.cameraLocked) {
                    switch (player.animation.frameIndex) {
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            if (abilityFlags[0][0] != 0 && blockFlag) {
                                showBubble(bubbleY, 2, true, (int) GameManager.frameCount % 2);
                                showHelp((byte) 1);
                                return;
                            }
                            break;
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                            if (abilityFlags[4][0] != 0 && blockFlag) {
                                showBubble(bubbleY, 8, true, (int) GameManager.frameCount % 2);
                                showHelp((byte) 3);
                            }
                    }
                    return;
                }
                break;
            case 12:
                if (gold == 100 && player.animation.frameIndex == 18) {
                    showBubble(bubbleY, 5, true, (int) GameManager.frameCount % 2);
                    return;
                }
                break;
            case 13:
                if (holdTicks != 0) {
                    if (gold >= action30Cost) {
                        showBubble(bubbleY, 5, true, (int) GameManager.frameCount % 2);
                    }
                }
        }
    }

    /**
     * A negative y falls back to the hero's height minus player.height. The x is always 9
     * pixels left of the hero, and the other arguments go to drawNumber unchanged.
     */
    private void showBubble(int y, int digit, boolean worldCoords, int row) {
        int bubbleY = y < 0 ? player.y - player.height : y;

        chapterMenu.drawNumber(player.x - 9, bubbleY, digit, worldCoords, row);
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
                // and the frame ends with skippingIntro set.
                if (mapFileName.indexOf("000") != -1 && hasKey(2048)) {
                    fileStore.changeMap("010101.orz");
                    skippingIntro = true;
                    flushScreen();
                    return;
                }
                if (hasLoaded || fileStore.idle) {
                    return;
                }
                // Either key or corner tap opens state 28, remembering which one through showHint.
                // This happens only while PointMenuScreen.reopenDelay is 0, and not during hero
                // modes 16, 17 and 27, intro or game over.
                if ((hasKey(4096) || GameManager.isTapBottomLeft()) && player.mode != 27 && !qteActive && player.mode != 16
                        && player.mode != 17 && !gameOver) {
                    if (PointMenuScreen.reopenDelay == 0) {
                        setSceneState((byte) 28);
                        showHint = true;
                        return;
                    }
                } else if ((hasKey(8192) || GameManager.isTapBottomRight()) && player.mode != 27 && !qteActive && player.mode != 16
                        && player.mode != 17 && !gameOver && PointMenuScreen.reopenDelay == 0) {
                    setSceneState((byte) 28);
                    showHint = false;
                    return;
                }
                // Counts reopenDelay down by one per frame toward 0, so the menu cannot be reopened
                // until it runs out.
                PointMenuScreen.reopenDelay = PointMenuScreen.reopenDelay != 0 ? PointMenuScreen.reopenDelay - 1 : PointMenuScreen.reopenDelay;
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
                pointMenu.update();
                break;
            case 29:
                advanceGameStage();
                break;
            case 33:
                // Key 2048 starts skipCutscene unless the hero is in mode 16 or 17, in which
                // case nothing runs this frame. Without the key the level and summons keep
                // updating.
                if (active && hasKey(2048)) {
                    if (player.mode != 16 && player.mode != 17) {
                        skipCutscene();
                    }
                } else {
                    level.update();
                    tickSummons();
                }
                break;
            case 35:
                break;
            case 38:
                chapterMenu.handleInput();
                break;
            case 39:
                if (isLoadingComplete() && (isFirePressed() || GameManager.isTapBottomLeftInner() || GameManager.isTapBottomRightInner())) {
                    // The banner and soft key images are cleared before enterStage.
                    bannerImage = null;
                    softKeyImage = null;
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
                // Scroll the view towards the hero by at most cameraPanStep per axis each frame
                int targetX = player.x - 120;
                // 120 and 146 are about half of the 240 and 293 subtracted from the map size, so
                // the hero sits near the middle of that window, clamped to the map edges.
                targetX = targetX < 0 ? 0 : targetX;
                targetX = targetX > WorldMap.mapWidth - 240 ? WorldMap.mapWidth - 240 : targetX;
                int targetY = player.y - 146;
                targetY = targetY < 0 ? 0 : targetY;
                targetY = targetY > WorldMap.mapHeight - 293 ? WorldMap.mapHeight - 293 : targetY;
                int stepX = targetX - WorldMap.cameraX;
                int stepY = targetY - WorldMap.cameraY;
                // Example: target 180, cameraX 100 and cameraPanStep 20 give a step of 80, clamped to
                // 20, so cameraX becomes 120 this frame.
                stepX = stepX < -cameraPanStep ? -cameraPanStep : stepX;
                stepX = stepX > cameraPanStep ? cameraPanStep : stepX;
                stepY = stepY < -cameraPanStep ? -cameraPanStep : stepY;
                stepY = stepY > cameraPanStep ? cameraPanStep : stepY;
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
     * For action 6 units with hurtTicks at 0 or more, a finished frame 1 switches the
     * animation to mode 3. Each frame lowers the timer, and at 0 or below the mode becomes 1.
     * Example: a timer of 0 becomes -1, sets mode 1, and the unit is skipped from then on.
     */
    private void tickSummons() {
        Monster actor = null;
        for (int i = 0; i < units.size; ++i) {
            if ((actor = (Monster) units.get(i)).action == 6 && actor.hurtTicks >= 0) {
                if (actor.animation.frameIndex == 1 && actor.animation.isFinished()) {
                    actor.animation.mode = 3;
                }
                --actor.hurtTicks;
                if (actor.hurtTicks <= 0) {
                    actor.animation.mode = 1;
                }
            }
        }
    }

    /**
     * In hero modes 9 and 10 the camera aims 22 pixels below the hero. In modes 13 and 15 it holds
     * cameraPointX/cameraPointY. With cameraLerping it eases toward the hero, otherwise it follows
     * directly. level.update always runs after the new camera point is set.
     */
    private void updateCamera() {
        if (level == null) {
            return;
        }
        if (player.mode != 9 && player.mode != 10) {
            if (player.mode == 13 || player.mode == 15) {
                level.setCamera(cameraPointX, cameraPointY);
            } else if (!cameraLerping) {
                level.setCamera(player.x, player.y);
            } else {
                // Moves 10 pixels per frame and clamps at the hero, e.g. 95 becomes 105 and is
                // clamped to 100. Lerping stops once both axes match.
                if (cameraPointX < player.x) {
                    cameraPointX += 10;
                    cameraPointX = cameraPointX > player.x ? player.x : cameraPointX;
                } else if (cameraPointX > player.x) {
                    cameraPointX -= 10;
                    cameraPointX = cameraPointX < player.x ? player.x : cameraPointX;
                }
                if (cameraPointY < player.y) {
                    cameraPointY += 10;
                    cameraPointY = cameraPointY > player.y ? player.y : cameraPointY;
                } else if (cameraPointY > player.y) {
                    cameraPointY -= 10;
                    cameraPointY = cameraPointY < player.y ? player.y : cameraPointY;
                }
                level.setCamera(cameraPointX, cameraPointY);
                if (cameraPointX == player.x && cameraPointY == player.y) {
                    cameraLerping = false;
                }
            }
        } else {
            level.setCamera(player.x, player.y + 22);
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
            if (hasFlag(32) || GameManager.isScreenTapped()) {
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
                    PointMenuScreen.systemMenuItems[0] = "声音 开";
                } else {
                    PointMenuScreen.systemMenuItems[0] = "声音 关";
                }
            }
            return true;
        }
        if (popupOpen) {
            handlePopupInput();
            return true;
        }
        // Any nonzero messageTimer freezes the game; it is not counted down here.
        if (messageTimer != 0) {
            return true;
        }
        if (saveMenuMode != 0) {
            handleMenuInput();
            return true;
        }
        // Dialog state 5 never blocks, so the game runs with that dialog open.
        if (dialogOpen && dialogState != 5) {
            return handleDialogInput();
        }
        // GameManager asks for the page when the player leaves the game.
        if (GameManager.moreGamesRequested && !showMoreGames) {
            moreGamesImage = BinaryUtil.loadImage("/logo");
            showMoreGames = true;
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
            if (soundVolume != 0 && musicPlayer != null) {
                musicPlayer.applyVolume();
            }
            if (soundVolume == 0 && musicPlayer != null) {
                soundOn = false;
                musicPlayer.release();
            }
        } else {
            if (hasFlag(64) || GameManager.isExpired()) {
                soundOn = true;
                soundVolume = (byte) (soundVolume != 6 ? soundVolume + 1 : 6);
                if (musicPlayer != null && musicPlayer.player != null) {
                    musicPlayer.applyVolume();
                } else {
                    playMusic(currentMusic);
                }
            } else {
                if (isLeftPressed() || hasFlag(8192) || GameManager.isExpired()
                        || GameManager.isExpired()) {
                    // Closing also drops softKeyImage and flushes the screen, so the menu is
                    // not left drawn.
                    soundMenuOpen = false;
                    softKeyImage = null;
                    flushScreen();
                }
            }
        }
    }

   /*
    * Holds the live state of one level, including its unit, drop, effect and message lists, and runs
    * the player's per-frame logic around it. updateActorState is the central tick: it always runs the
    * startup, height and combo steps, then does the rest only on frames that slowMotionTimer allows.
    * decrementTimers counts slowMotionTimer down and reloads it. updateHitBox fills the static anchorY box,
    * which hasNearbyTarget, handleAttack and the two attack probes read, so it must run first in the
    * same tick. updateScrolling and updateCountdowns keep the units and dropList populated.
    */

    /**
     * Draws a six-bar volume meter with two buttons. With the normal barWidth=12 and heightStep=5, bar i starts
     * at x = 84 + 12i, so the bars cover x 84 to 156 around centre 120. Its height is 5 + 5i (5 up
     * to 30), and every bar's bottom sits at y 185. Bars with index below soundVolume get an inner
     * fill inset by 2 pixels on each side, so volumes 0 to 6 are shown.
     */
    private void drawVolumeMenu() {
        BinaryUtil.clearTop();
        drawBox(45, 110, 150, 100, 3);
        int barWidth = 12;
        int heightStep = 5;
        // Pause shrinks both the bar width and the height step by 5.
        if (Config.paused) {
            barWidth -= 5;
            heightStep -= 5;
        }
        BinaryUtil.clearTop();
        BinaryUtil.setColor(15695160);
        BinaryUtil.drawString("\u6e38\u620f\u97f3\u91cf", 120, 115, 5);
        for (int i = 0; i < 6; ++i) {
            BinaryUtil.setColor(13861419);
            BinaryUtil.fillRect(120 - barWidth * 3 + i * barWidth, 185 - heightStep - i * heightStep, barWidth, heightStep + i * heightStep);
            if (Config.soundVolume > i) {
                BinaryUtil.setColor(16641416);
                BinaryUtil.fillRect(120 - barWidth * 3 + i * barWidth + 2, 187 - heightStep - i * heightStep, barWidth - 4, heightStep - 4 + i * heightStep);
            }
            BinaryUtil.setColor(8735530);
            BinaryUtil.drawRect(120 - barWidth * 3 + i * barWidth, 185 - heightStep - i * heightStep, barWidth, heightStep + i * heightStep);
            BinaryUtil.setColor(14334607);
            BinaryUtil.drawRect(120 - barWidth * 3 + i * barWidth, 185 - heightStep - i * heightStep, barWidth - 2, heightStep - 2 + i * heightStep);
        }
        // The two buttons are drawn at x 51 and 189 with flags 1 and 0.
        this.drawOkCancelButton(51, 204, 1);
        this.drawOkCancelButton(189, 204, 0);
    }

    /**
     * Points the camera at the player's stored point in modes 13 and 15. Otherwise it points at
     * whatever carries npcController.currentId, searching actors before monsters. If neither holds that id,
     * the camera is left where it was.
     */
    private void focusCamera() {
        Object target;
        if (this.player.mode != 13 && this.player.mode != 15) {
            target = this.findActorById(this.npcController.currentId);
            if (target != null) {
                this.level.setCamera(((Actor)target).x, ((Actor)target).y);
            } else if ((target = this.findMonsterById(this.npcController.currentId)) != null) {
                this.level.setCamera(((Monster)target).x, ((Monster)target).y);
            }
        } else {
            this.level.setCamera(this.cameraPointX, this.cameraPointY);
        }
    }

    /**
     * Pages through the loaded script text. While skipping the intro, it drops the script and its images and
     * flushes the screen. Otherwise it acts only once drawDialogPanel has fully revealed the panel
     * (revealWidth equals stripWidth).
     * Flag 256 or a left press moves scriptPage forward, and flag 4 moves it back without going
     * below 1. Example with scriptPageCount = 3 and scriptPage at 1: two presses give 2, then 3, and the
     * next press hits the end of the page.
     */
    public final void pageScript() {
        if (this.skippingIntro) {
            this.script = null;
            this.characterImage = null;
            this.dialogSkin = null;
            this.backgroundImage = null;
            this.npcController.textSent = false;
            this.flushScreen();
            return;
        }
        if (this.revealWidth != this.stripWidth) {
            return;
        }
        if (this.hasFlag(256) || this.isLeftPressed()) {
            if (this.scriptPage >= this.scriptPageCount) {
                // More pages remain while scriptRow is below lastScriptRow; each one restarts
                // initScript with the same title and data.
                if (this.scriptRow < this.lastScriptRow) {
                    ++this.scriptRow;
                    this.initScript(this.title, this.script);
                    return;
                }
                this.script = null;
                this.characterImage = null;
                this.dialogSkin = null;
                this.backgroundImage = null;
                this.flushScreen();
                // After the last page, a cutscene only clears npcController.textSent, while any other
                // state drops the scene back to state 0.
                if (this.isCutscene()) {
                    this.npcController.textSent = false;
                } else {
                    this.setSceneState((byte)0);
                }
                return;
            }
            this.scriptPage = this.scriptPage + 1;
        } else {
            if (!this.hasFlag(4)) {
                return;
            }
            this.scriptPage = this.scriptPage == 1 ? 1 : this.scriptPage - 1;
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
            int enemyCode;
            Monster unit = null;
            for (int i = 0; i < this.units.size; ++i) {
                unit = (Monster)this.units.get(i);
                // A unit is dropped once x + halfWidth + 20 is no longer above 0. Stepping
                // i back after a removal re-examines the same slot.
                if (unit.x + unit.halfWidth + 20 > 0) continue;
                this.units.remove(unit);
                --i;
            }
            // Keeps at least two units alive until the scroll reaches the map's end. With none
            // left, the kind is chosen by frame parity. With one left, the new unit copies that
            // unit's kind, 2073 or anything else mapped to 2074.
            if (this.units.size < 2 && WorldMap.skyX < WorldMap.mapWidth - 240) {
                enemyCode = 0;
                if (this.units.size == 0) {
                    enemyCode = GameManager.frameCount % 2L == 0L ? 2073 : 2074;
                } else {
                    unit = (Monster)this.units.get(0);
                    enemyCode = unit.id == 2073 ? 2073 : 2074;
                }
                // maxX serves as a fresh id and grows by one per spawn; the spawn x is fixed at
                // 330 and the y comes from BinaryUtil.randomInt(50, 253).
                this.createEnemy(this.maxX++, enemyCode, 330, BinaryUtil.randomInt(50, 253), 0, 1);
            }
        }
    }

    /**
     * Runs only on frames that slowMotionTimer allows. It first hands every live unit to
     * monsterBrain.updateMonster, then ticks the respawn timers of dropped units.
     */
    private void updateCountdowns() {
        if (this.slowMotionTimer != -1 && this.slowMotionTimer != 0) {
            return;
        }
        Monster unit = null;
        for (int i = 0; i < this.units.size; ++i) {
            unit = (Monster)this.units.get(i);
            this.monsterBrain.updateMonster(unit);
        }
        // respawn dropped units whose countdown has run out
        for (int i = 0; i < this.dropList.size; ++i) {
            unit = (Monster)this.dropList.get(i);
            // Only entries with action 9 whose id has no live monster count down, so a unit
            // that is still alive never respawns a twin.
            if (unit.action != 9 || this.findMonsterById(unit.id) != null) continue;
            unit.respawnTicks--;
            // respawnTicks is decremented before the test, so a stored 3 respawns on the third eligible
            // call; the entry is removed and i is stepped back so the next entry is still visited.
            if (unit.respawnTicks != 0) continue;
            this.createEnemy(unit.id, unit.code, unit.homeX, unit.homeY, unit.homeRange, unit.spawnIndex);
            this.dropList.removeAt(i);
            --i;
            this.clearDataCache();
        }
    }

    /**
     * Call once per tick. slowMotionTimer cycles 0, slowMotionPeriod, ..., 1, 0, so with slowMotionPeriod 2 the
     * full player logic runs on one call in every three. doubleTapTimer simply runs down to 0 and stays
     * there. In a cutscene NpcController.updateState calls it for the scripted player actions.
     */
    public final void decrementTimers() {
        if (this.doubleTapTimer != 0) {
            --this.doubleTapTimer;
        }
        if (this.slowMotionTimer != -1) {
            if (this.slowMotionTimer != 0) {
                --this.slowMotionTimer;
            } else {
                this.slowMotionTimer = this.slowMotionPeriod;
            }
        }
    }

    private void resetCombatState() {
        Config.shakePos = -1;
        this.panOffset = 0;
        this.shakeDx = 0;
        this.shakeDy = 0;
    }

    /**
     * Rebuilds the player's hit box from the current frame's tick entries. An entry with field 1
     * equal to 0 sets the box from its own fields 2..5, with the first two values offset by the
     * player's cell position; the last such entry wins. Otherwise all four slots stay 0.
     */
    private void updateHitBox() {
        Config.anchorY[0] = 0;
        Config.anchorY[1] = 0;
        Config.anchorY[2] = 0;
        Config.anchorY[3] = 0;
        for (int i = 0; i < this.player.animation.partCount(); ++i) {
            if (this.player.animation.partAttr(i, (byte)1) != 0) continue;
            Config.anchorY[0] = this.player.x + this.player.animation.partAttr(i, (byte)2);
            Config.anchorY[1] = this.player.y + this.player.animation.partAttr(i, (byte)3);
            Config.anchorY[2] = this.player.animation.partAttr(i, (byte)4);
            Config.anchorY[3] = this.player.animation.partAttr(i, (byte)5);
        }
    }

    /**
     * Per-tick player logic. Startup, last-Y and combo updates run on every call; everything after
     * the slowMotionTimer check runs only on active frames. The early returns inside the switch also skip
     * the dash check and the trailing decayTimers/checkSpecialTile calls.
     */
    private void updateActorState() {
        this.applyStartupState();
        this.updateLastY();
        this.updateCombo();
        if (this.slowMotionTimer != -1 && this.slowMotionTimer != 0) {
            return;
        }
        this.updateHitBox();
        if (this.player.mode == 36) {
            if (this.levelUpBanner == null) {
                // Cycles colorIndex through 1..autoFireFlags[3]; with 3 it goes 1, 2, 3, 1. This
                // happens only while no level-up banner is showing.
                this.colorIndex = this.colorIndex == this.autoFireFlags[3] ? (byte)1 : (byte)(this.colorIndex + 1);
                // On map type 10 the choice shows as a title particle system (kind 0 for 2, kind 1
                // for 3, none otherwise); on other maps the role sprites are reloaded instead.
                if (this.level.mapType != 10) {
                    this.player.animation.sprite = this.loadRoleImages();
                } else if (this.colorIndex == 2) {
                    this.heroSparks = new ParticleSystem((byte)0);
                } else if (this.colorIndex == 3) {
                    this.heroSparks = new ParticleSystem((byte)1);
                } else {
                    this.heroSparks = null;
                }
                this.applyActionState((byte)0);
            }
            return;
        }
        if (this.isCarrying()) {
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
                        ++this.idleWaitTicks;
                        if (this.idleWaitTicks > DrawUtil.twoSeconds) {
                            this.setActorState(this.player, 19, this.player.facing);
                        }
                    }
                    // Flag 1024 advances to the next colorIndex through fileStore.setMode with the
                    // same wrap as above. While carrying, it only queues message 12.
                    if (this.hasFlag(1024) && this.autoFireFlags[3] != 0) {
                        if (this.isCarrying()) {
                            this.queueMessage((byte)12);
                            break;
                        }
                        this.fileStore.setMode(this.colorIndex == this.autoFireFlags[3] ? 1 : (byte)(this.colorIndex + 1));
                        this.showLevelUp();
                    }
                    break;
                }
                return;
            }
            case 1: {
                // Moves moveSpeed in the facing direction every tick until the animation ends;
                // the dash cooldown is then cleared so the same press cannot chain another dash.
                this.tryStep(this.moveSpeed, this.player.facing);
                if (!this.isCurrentAnimationDone()) break;
                this.doubleTapTimer = 0;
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
                if (this.isCarrying()) {
                    if (this.attackPhase == 2) {
                        this.updateJumpRise(this.walkPatternD);
                        break;
                    }
                    this.updateJumpRise(this.walkPatternC);
                    break;
                }
                if (this.attackPhase == 2) {
                    this.updateJumpRise(this.walkPatternB);
                    break;
                }
                this.updateJumpRise(this.walkPatternA);
                break;
            }
            case 4: {
                int side;
                byte[] walkSequence;
                // On the first frame's end, the player steps 15 opposite to the facing: facing 2
                // steps toward 3 and any other facing toward 2.
                if (this.player.animation.frameIndex == 0 && this.player.animation.isFinished()) {
                    if (this.player.facing == 2) {
                        this.tryStep(15, 3);
                    } else {
                        this.tryStep(15, 2);
                    }
                }
                if (!this.isCurrentAnimationDone()) break;
                walkSequence = this.player.mode == 7 ? this.runSequence : this.idleSequence;
                // findNearestSide on the current pattern cell picks the follow-up state: 0 goes
                // back to idle, anything else to state 7. A locked camera always yields 0.
                side = WorldMap.cameraLocked ? 0 : DrawUtil.findNearestSide(this.player.x, this.player.y, this.player.halfWidth, walkSequence[this.patternStep], 1);
                if (side == 0) {
                    this.applyActionState((byte)0);
                    break;
                }
                this.applyActionState((byte)7);
                break;
            }
            case 5: {
                this.updateKnockdown();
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
                // Key 32 leaves this mode for action 2; while carrying, it also places the landingPlatform
                // effect at the player's cell, measured from the top of the player's height.
                if (this.hasKey(32)) {
                    if (this.isCarrying()) {
                        this.fileStore.spawnEffect(this.landingPlatform.id, this.landingPlatform.code, DrawUtil.pixelToCellX(this.player.x), DrawUtil.pixelToCellY(this.player.y - this.player.height), 0);
                    }
                    this.applyActionState((byte)2);
                    return;
                }
                // On the ground and outside attack phase 2, flags 4, 2 or 8 start attack phase 1
                // through tryDoubleJump.
                if (!this.isCarrying() && this.attackPhase != 2 && (this.hasFlag(4) || this.hasFlag(2) || this.hasFlag(8))) {
                    this.attackPhase = 1;
                    this.tryDoubleJump();
                    return;
                }
                if (this.player.animation.frameIndex != 2) {
                    // Airborne drift keeps stepping until a key against the facing cancels it: key
                    // 16 cancels unless facing is 2, and key 64 cancels unless facing is 3.
                    if (this.airborne) {
                        if (this.hasKey(16)) {
                            if (this.player.facing != 2) {
                                this.airborne = false;
                            }
                        } else if (this.hasKey(64) && this.player.facing != 3) {
                            this.airborne = false;
                        }
                        if (this.airborne && this.tryStep(this.moveSpeed, this.player.facing)) {
                            return;
                        }
                    }
                    if (!this.airborne && this.tryAirStep()) {
                        return;
                    }
                    // Frame 1 is forced back each tick while hitFlashTimer is 0; otherwise the
                    // timer counts down first.
                    if (this.hitFlashTimer == 0) {
                        this.player.animation.setSequenceAndFrame(this.player.animation.sequence, 1, this.player.animation.mode);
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
                // while still in mode 8 or 22, returnToIdle runs and the tick ends.
                this.startLightShake();
                if (!this.tryAttackFront() && !this.tryAttackBack()) {
                    if (this.hasKey(16)) {
                        this.startWalk(this.player, (byte)2);
                    } else if (this.hasKey(64)) {
                        this.startWalk(this.player, (byte)3);
                    }
                    this.tryStep(this.moveSpeed, this.player.facing);
                    if (this.hasKey(4)) {
                        this.startJump();
                    } else if (this.hasKey(32)) {
                        // As in handleInput, 5 ends the hero's step here: it may have opened the
                        // chapter select, which releases the hero's sprite.
                        this.handleAttack();
                        return;
                    } else if (this.hasKey(1)) {
                        if (this.colorIndex == 2) {
                            this.applyActionState((byte)30);
                        } else if (this.colorIndex == 3) {
                            this.applyActionState((byte)31);
                        }
                    } else if (this.hasKey(2)) {
                        // Keys 2 and 8 fix the facing before jumping and set airborne, which mode
                        // 7/24 then uses for the drift.
                        this.setDirection((byte)2);
                        this.startJump();
                        this.airborne = true;
                    } else if (this.hasKey(8)) {
                        this.setDirection((byte)3);
                        this.startJump();
                        this.airborne = true;
                    }
                    if (!GameManager.keys.isAnyHeld() && (this.player.mode == 8 || this.player.mode == 22)) {
                        this.returnToIdle();
                        return;
                    }
                    break;
                }
                return;
            }
            case 9:
            case 10: {
                this.handleLadderInput();
                break;
            }
            case 11: {
                if (this.crouchState == 0) {
                    if (this.isCurrentAnimationDone()) {
                        // Snaps the player to the hit cell: x is cellToPixelX(hitColumn) + 5 and y
                        // is one pixel above cellToPixelY(hitRow).
                        this.player.x = DrawUtil.cellToPixelX(DrawUtil.hitColumn) + 8 - 3;
                        this.player.y = DrawUtil.cellToPixelY(DrawUtil.hitRow) - 1;
                        this.applyActionState((byte)0);
                        this.flushScreen();
                    }
                } else if (this.isCurrentAnimationDone()) {
                    this.applyActionState((byte)10);
                }
                break;
            }
            case 21: {
                if (this.player.animation.frameIndex == 1 && this.player.animation.isFinished()) {
                    // Clears the effect at landingIndex as the second frame finishes, before the
                    // return to state 20.
                    Config.removeByIndex(this.boxList, this.landingIndex);
                }
                if (!this.isCurrentAnimationDone()) break;
                this.applyActionState((byte)20);
                break;
            }
            case 25: {
                int edgeX = 0;
                int clearance = 0;
                // Pushes or pulls the active platform only when the player is on the side of its
                // x that matches the key. The allowed travel goes through minClearance,
                // clampHorizontal and clampAgainstPlatforms, and the platform and player move by
                // the same amount so they stay together.
                if (this.hasKey(16) && this.player.x >= this.activePlatform.x) {
                    edgeX = this.activePlatform.x - this.activePlatform.halfWidth;
                    clearance = Config.minClearance(edgeX, this.activePlatform.y, this.activePlatform.height, 4, 2);
                    int unitClear = this.clampHorizontal(edgeX, clearance, this.player.facing);
                    int shift = this.clampAgainstPlatforms(edgeX, unitClear, this.player.facing);
                    this.activePlatform.x -= shift;
                    this.player.x -= shift;
                    break;
                }
                if (this.hasKey(64) && this.player.x <= this.activePlatform.x) {
                    edgeX = this.activePlatform.x + this.activePlatform.halfWidth;
                    clearance = Config.minClearance(edgeX, this.activePlatform.y, this.activePlatform.height, 4, 3);
                    int unitClear = this.clampHorizontal(edgeX, clearance, this.player.facing);
                    int shift = this.clampAgainstPlatforms(edgeX, unitClear, this.player.facing);
                    this.activePlatform.x += shift;
                    this.player.x += shift;
                    break;
                }
                this.releasePlatform();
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
        // Double-tap dash check. The first press of flag 16 or 64 opens a DrawUtil.halfSecond window
        // and records the current facing. A later press within the window enters mode 1 only when
        // that recorded facing was 2 for flag 16 or 3 for flag 64. Input is then flushed so the
        // press is not reused.
        if (this.canDash()) {
            if (this.doubleTapTimer != 0) {
                if (this.hasFlag(16) && this.doubleTapFacing == 2) {
                    this.setActorState(this.player, 1, (byte)2);
                    this.addAshEffect();
                    GameManager.keys.reset();
                    return;
                }
                if (this.hasFlag(64) && this.doubleTapFacing == 3) {
                    this.setActorState(this.player, 1, (byte)3);
                    this.addAshEffect();
                    GameManager.keys.reset();
                    return;
                }
            } else if (this.hasFlag(16)) {
                this.doubleTapTimer = DrawUtil.halfSecond;
                this.doubleTapFacing = this.player.facing;
            } else if (this.hasFlag(64)) {
                this.doubleTapTimer = DrawUtil.halfSecond;
                this.doubleTapFacing = this.player.facing;
            }
        }
        this.decayTimers();
        this.checkSpecialTile();
    }

    /**
     * Tries attack choices in priority order: a target already inside the hit box, the special
     * move, a landing platform, an interaction, and finally a plain swing. Every path except the
     * first also resets idleWaitTicks.
     */
    private void handleAttack() {
        if (this.hasNearbyTarget()) {
            this.applyActionState((byte)2);
            return;
        }
        if (this.hasSpecialMoveTarget()) {
            if (this.colorIndex == 2) {
                this.applyActionState((byte)43);
            } else {
                this.applyActionState((byte)44);
            }
        } else if (!this.isCarrying() && this.findLandingPlatform() && this.landingPlatform != null) {
            this.setActorState(this.player, 21, this.player.facing);
        } else if (!this.interactWithNearby()) {
            // A plain swing while carrying leaves the landingPlatform effect, unless checkHitEnemy reports a
            // hit in the current anchorY box.
            if (this.isCarrying() && this.landingPlatform != null && !this.checkHitEnemy(Config.anchorY[0], Config.anchorY[1], Config.anchorY[2], Config.anchorY[3], 0)) {
                this.fileStore.spawnEffect(this.landingPlatform.id, this.landingPlatform.code, DrawUtil.pixelToCellX(this.player.x), DrawUtil.pixelToCellY(this.player.y - this.player.height), 0);
            }
            this.applyActionState((byte)2);
        }
        this.idleWaitTicks = 0;
    }

    /**
     * Reports whether any unit with kind 7 overlaps the anchorY box under check kind 0 or 12.
     * It depends on updateHitBox having run earlier in the same tick.
     */
    public final boolean hasNearbyTarget() {
        Monster unit = null;
        for (int i = 0; i < this.units.size; ++i) {
            unit = (Monster)this.units.get(i);
            if (unit.kind != 7 || !this.monsterBrain.checkHit(unit, 0, Config.anchorY[0], Config.anchorY[1], Config.anchorY[2], Config.anchorY[3]) && !this.monsterBrain.checkHit(unit, 12, Config.anchorY[0], Config.anchorY[1], Config.anchorY[2], Config.anchorY[3])) continue;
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
                        this.queueMessage((byte)10);
                    } else if (Config.pageStatus[2][4] == 1 && Config.pageStatus[1][4] == 0 && !this.autoPending && this.gold < 100 && this.autoFireFlags[2] != 0) {
                        this.setState((byte)50, 1);
                    } else {
                        this.queueMessage((byte)10);
                    }
                } else {
                    int i;
                    Monster candidate = null;
                    int probeX = 0;
                    // Picks a 30-wide strip beside the box: facing 2 starts 30 left of its x, and
                    // other facings start at x plus half the width. Example with x 100 and width
                    // 20: facing 2 probes 70 to 100, and other facings probe from 110 to 140.
                    if (this.player.facing == 2) {
                        probeX = Config.anchorY[0] - 30;
                    } else {
                        probeX = Config.anchorY[0] + (Config.anchorY[2] >> 1);
                    }
                    for (i = 0; i < this.units.size; ++i) {
                        candidate = (Monster)this.units.get(i);
                        // The first moving unit (health nonzero) in the strip becomes the
                        // target by its id; if none qualifies, message 11 is queued.
                        if (candidate.health == 0 || !this.monsterBrain.checkHit(candidate, 0, probeX, Config.anchorY[1], 30, Config.anchorY[3])) continue;
                        this.targetId = candidate.id;
                        this.applyActionState((byte)12);
                        this.changeEnergy(-100);
                        this.confirmed = true;
                        return true;
                    }
                    this.queueMessage((byte)11);
                }
            } else {
                this.queueMessage((byte)9);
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
                        this.queueMessage((byte)10);
                    } else if (Config.pageStatus[2][4] == 1 && Config.pageStatus[1][4] == 0 && !this.autoPending && this.gold < 100 && this.autoFireFlags[2] != 0) {
                        this.setState((byte)50, 1);
                    } else {
                        this.queueMessage((byte)10);
                    }
                } else {
                    int i;
                    Monster candidate = null;
                    int probeX = 0;
                    if (this.player.facing == 2) {
                        probeX = Config.anchorY[0] - 100;
                    } else {
                        probeX = Config.anchorY[0] + (Config.anchorY[2] >> 1);
                    }
                    for (i = 0; i < this.units.size; ++i) {
                        candidate = (Monster)this.units.get(i);
                        if (candidate.health == 0 || !this.monsterBrain.checkHit(candidate, 0, probeX, Config.anchorY[1], 100, Config.anchorY[3])) continue;
                        this.targetId = candidate.id;
                        this.applyActionState((byte)13);
                        this.changeEnergy(-100);
                        this.confirmed = true;
                        return true;
                    }
                    this.queueMessage((byte)11);
                }
            } else {
                this.queueMessage((byte)9);
            }
        }
        return false;
    }

    // keeps at most three queued messages, dropping the oldest
    private void queueMessage(byte messageId) {
        if (this.buffer.size == 3) {
            this.buffer.removeAt(0);
        }
        this.buffer.add(new byte[]{(byte)DrawUtil.threeSeconds, messageId});
    }

    /**
     * The player may start a dash only outside excludedStates and while not carrying.
     */
    private boolean canDash() {
        for (int i = 0; i < this.excludedStates.length; ++i) {
            if (this.player.mode != this.excludedStates[i]) continue;
            return false;
        }
        if (this.isCarrying()) {
            return false;
        }
        return true;
    }

    /**
     * Drives the knock-down (state 5). Frames 1 and 2 step 30 and then 15 opposite to the facing. Frame
     * 2 also sets moveSpeed from findNearestSide and uses it to choose animation mode 3 when
     * nonzero or 1 when zero; a locked camera forces mode 0. At the end, an empty bufferStart
     * leads to state 27 and any other value to state 6.
     */
    public final void updateKnockdown() {
        byte[] walkSequence;
        switch (this.player.animation.frameIndex) {
            case 1: {
                if (this.player.facing == 2) {
                    this.tryStep(30, 3);
                    break;
                }
                this.tryStep(30, 2);
                break;
            }
            case 2: {
                if (this.player.facing == 2) {
                    this.tryStep(15, 3);
                    break;
                }
                this.tryStep(15, 2);
            }
        }
        if (this.player.animation.frameIndex == 2) {
            if (WorldMap.cameraLocked) {
                this.player.animation.mode = 0;
            } else {
                walkSequence = this.player.mode == 7 ? this.runSequence : this.idleSequence;
                this.moveSpeed = DrawUtil.findNearestSide(this.player.x, this.player.y, this.player.halfWidth, walkSequence[this.patternStep], 1);
                if (this.moveSpeed != 0) {
                    this.player.animation.mode = 3;
                } else {
                    this.player.animation.mode = 1;
                }
            }
        }
        if (this.player.animation.frameIndex == 4) {
            this.addAshEffect();
        }
        if (this.isCurrentAnimationDone()) {
            if (this.bufferStart == 0) {
                this.applyActionState((byte)27);
                this.player.animation.mode = 1;
            } else {
                this.applyActionState((byte)6);
            }
        }
    }

    /**
     * One-shot hit taken on the first tick after needsStartup is set. Chapters 1 to 3 use 5 and
     * all others 10. Maps starting with 030501 or 031301 pass 1 as the second argument. A facing
     * of 2 stays 2 and any other facing becomes 3.
     */
    private void applyStartupState() {
        if (Config.needsStartup) {
            int damage;
            switch (ChapterMenu.selectedChapter) {
                case 1:
                case 2:
                case 3: {
                    damage = 5;
                    break;
                }
                default: {
                    damage = 10;
                }
            }
            int action = 0;
            if (this.mapFileName.startsWith("030501") || this.mapFileName.startsWith("031301")) {
                action = 1;
            }
            this.hurtPlayer(damage, action, this.player.facing == 2 ? (byte)2 : 3);
            Config.needsStartup = false;
        }
    }

    /**
     * Scales value by (100 - damageReduction)% and rounds the result to the nearest multiple of 5. Example:
     * value 137 with damageReduction 20 gives 10960 / 100 = 109, then 111 / 5 = 22, which returns 110.
     */
    public final int scaleWithRounding(int value) {
        return ((value *= 100 - this.damageReduction) / 100 + 2) / 5 * 5;
    }

    /**
     * Removes the element at index only when index lies between 0 and size-1; any other index leaves the
     * list unchanged.
     */
    private static void removeByIndex(ObjectList list, int index) {
        for (int i = 0; i < list.size; ++i) {
            if (i != index) continue;
            list.removeAt(i);
            return;
        }
    }

    /**
     * Removes only the first entry with the given id; any duplicates remain.
     */
    public static void removeById(ObjectList list, int id) {
        Monster entry = null;
        for (int i = 0; i < list.size; ++i) {
            entry = (Monster)list.get(i);
            if (entry.id != id) continue;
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
            this.heroTopY = this.player.y;
        }
    }

   /*
    * Holds the play scene's shared state and drives the player's key handling, nearby interaction,
    * scripted dialog display and repeatable attacks. Key bits read through hasKey pick one action per
    * call, in a fixed priority order. Touching an actor, zone or backdrop starts a dialog script, an
    * attack-state change or a history entry. A dialog runs showScript, then initScript, which loads
    * the speaker's portrait and text. drawDialogPanel then animates it each frame through drawBox and
    * drawTiledBackground, which share lazily loaded skin images. Attack frames are resolved by
    * checkTargetActions and applyRepeatAttack against the units list, with gold spent to repeat an
    * attack.
    */

    /**
     * Maps held keys to one action per call. Checks run in a fixed order and the first match
     * returns, so key bit 16 wins over every other key.
     */
    private void handleInput() {
        if (this.hasKey(16)) {
            this.startWalk(this.player, (byte)2);
            this.idleWaitTicks = 0;
            return;
        }
        if (this.hasKey(64)) {
            this.startWalk(this.player, (byte)3);
            this.idleWaitTicks = 0;
            return;
        }
        if (this.hasKey(4)) {
            this.startJump();
            return;
        }
        // While bit 256 is held, bits 32, 2 and 8 are never tested. If the camera is unlocked and
        // checkLedge fails, the call does nothing.
        if (this.hasKey(256)) {
            if (WorldMap.cameraLocked) {
                // Moves down by moveSpeed. E.g. y 270 and moveSpeed 10 give 280; 280 +
                // 15 > 293, so it clamps to 278, which is 293 - 15.
                this.player.y += this.moveSpeed;
                // keep the player inside the lower screen edge
                this.player.y = (this.player.y + 15 > 293) ? 278 : this.player.y;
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
            // Bits 2 and 8 set facing 2 or 3 before jumping, and mark the player airborne.
            if (this.hasKey(2)) {
                this.setDirection((byte)2);
                this.startJump();
                this.airborne = true;
                return;
            }
            if (this.hasKey(8)) {
                this.setDirection((byte)3);
                this.startJump();
                this.airborne = true;
            }
        }
    }

    /**
     * Tests a 20-pixel-wide probe just beyond the anchorY rectangle, on the side the player faces,
     * using the rectangle's y and height. Returns false for any colorIndex other than 2 or 3.
     */
    private boolean hasSpecialMoveTarget() {
        boolean hit = false;
        // Facing 2 puts the probe 5 px left of the rectangle, at x = anchorY[0] - 25; otherwise it
        // starts 5 px past the right edge. E.g. x 100 and width 30 give a left probe at 75 and a
        // right probe at 135.
        final int probeX = (this.player.facing == 2) ? (Config.anchorY[0] - 20 - 5) : (Config.anchorY[0] + Config.anchorY[2] + 5);
        // colorIndex 2 checks enemies with mode 1, and 3 with mode 2.
        switch (this.colorIndex) {
            case 2: {
                hit = this.checkHitEnemy(probeX, Config.anchorY[1], 20, Config.anchorY[3], 1);
                break;
            }
            case 3: {
                hit = this.checkHitEnemy(probeX, Config.anchorY[1], 20, Config.anchorY[3], 2);
                break;
            }
        }
        return hit;
    }

    /**
     * Returns to idle, using state 20 instead of 0 while isCarrying holds.
     */
    public final void returnToIdle() {
        if (this.isCarrying()) {
            this.applyActionState((byte)20);
            return;
        }
        this.applyActionState((byte)0);
    }

    /**
     * Starts walking in actor state 8, or 22 while carrying, passing the facing through;
     * handleInput passes 2 and 3.
     */
    public final void startWalk(final Actor actor, final byte facing) {
        if (this.isCarrying()) {
            this.setActorState(actor, 22, facing);
            return;
        }
        this.setActorState(actor, 8, facing);
    }

    // Talks to an actor, picks up an item or opens a history entry the player touches.
    private boolean interactWithNearby() {
        // Actors are checked first, then savePoints zones, then backdrops; the first touch in that
        // order is handled and ends the scan with true.
        final int actorId = 0;
        Actor actor = null;
        for (int i = 0; i < this.backActors.size; ++i) {
            actor = (Actor)this.backActors.get(i);
            // The touch box spans halfWidth on each side of x and reaches height pixels up
            // from y.
            if (actor.category == actorId && this.isColliding(actor.x - actor.halfWidth, actor.y - actor.height, actor.halfWidth << 1, actor.height)) {
                // Actors without dialog cells either open the menu or queue their id for
                // fileStore to handle later.
                if (actor.dialogScripts == null) {
                    if (this.mapFileName.equals("0101.orz")) {
                        this.fileStore.openMenu();
                    }
                    else {
                        this.fileStore.selectedId = actor.id;
                        this.fileStore.selected = true;
                    }
                }
                else {
                    // Picks one of the actor's scripts at random and shows it with dialogText as
                    // the title.
                    this.showScript(this.fileStore.dialogText, actor.dialogScripts[BinaryUtil.randomInt(0, actor.dialogScripts.length - 1)]);
                }
                return true;
            }
        }
        MapObject zone = null;
        for (int j = 0; j < this.savePoints.size; ++j) {
            zone = (MapObject)this.savePoints.get(j);
            // Zones use x and y as the box's bottom-centre point, halfWidth as half
            // its width and height as its height.
            if (this.isColliding(zone.x - zone.halfWidth, zone.y - zone.height, zone.halfWidth << 1, zone.height)) {
                this.saveMenuMode = 1;
                this.bufferStart = this.ammo;
                return true;
            }
        }
        for (int k = 0; k < this.backdrops.size; ++k) {
            zone = (MapObject)this.backdrops.get(k);
            if (this.isColliding(zone.x - zone.halfWidth, zone.y - zone.height, zone.halfWidth << 1, zone.height)) {
                this.fileStore.showHistory(zone.id);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a dialog at script row 0, switches the scene to state 35 unless isCutscene, then sets
     * up the first row.
     */
    public final void showScript(final String title, final int[][] script) {
        this.fileStore.resetDelay();
        this.scriptRow = 0;
        if (!isCutscene()) {
            this.setSceneState((byte)35);
        }
        this.initScript(title, script);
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
        // Page numbering starts at 1, matching the comparison with scriptPageCount in drawDialogPanel.
        this.scriptPage = 1;
        this.revealWidth = 0;
        this.dialogWidth = 240;
        this.speakerCode = this.script[this.scriptRow][0];
        // the last digit selects the portrait's face, the rest the speaker
        this.faceVariant = Math.abs(this.speakerCode % 10);
        // E.g. raw -23 gives faceVariant 3 and speaker -2. Raw -21 or -20 gives variant 1 or 0,
        // which skips the face overlay. A raw 57 keeps speaker 57 and gets variant 7.
        if (this.speakerCode < 0) {
            this.speakerCode /= 10;
        }
        switch (this.speakerCode) {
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
                this.speakerName = this.lookupSpeakerName(this.speakerCode);
                this.nameLabelWidth = PointMenuScreen.font.stringWidth(this.speakerName) + 10;
                this.nameLabelHeight = PointMenuScreen.lineHeight + 10;
                break;
            }
        }
        // Lays out the row's text. The box's page count is read right afterwards, so this call
        // must come first.
        this.fileStore.showDialog(title, script[this.scriptRow][1], this.dialogWidth - 20, Config.dialogTextHeight, 1);
        this.scriptPageCount = this.fileStore.dialogBox.lineCount;
        this.lastScriptRow = script.length - 1;
    }

    /**
     * Resolves a speaker code to a display name: an actor's title first, then a monster's, else a
     * fixed fallback string.
     */
    private String lookupSpeakerName(final int code) {
        Actor actor;
        if ((actor = this.findActorById(code)) != null) {
            return actor.name;
        }
        Monster monster = null;
        if ((monster = this.findMonsterById(code)) != null) {
            return monster.name;
        }
        return "\u6536\u8d39";
    }

    /**
     * Draws one frame of the dialog, raised by raise pixels. Each call advances the reveal by 4 px, so
     * the box and portrait widen over several calls before the text appears.
     */
    private void drawDialogPanel(final int raise) {
        if (this.characterImage == null) {
            this.stripWidth = 10;
        }
        else {
            this.stripWidth = this.characterImage.getWidth() / 10;
        }
        // E.g. with 20-px strips and reveal starting at 0 from initScript, calls give 4, 8, 12,
        // 16, 20, so full reveal comes on the fifth call.
        this.revealWidth = ((this.revealWidth + 4 < this.stripWidth) ? (this.revealWidth + 4) : this.stripWidth);
        int portraitX = 0;
        int stripStep = 1;
        int anchor = 2;
        int panelY = 0;
        if (this.characterImage != null) {
            // The portrait's bottom sits 2 px below the top of the dialog box, which is drawn at
            // 320 - dialogBoxHeight - raise.
            panelY = 320 - Config.dialogBoxHeight - raise + 2;
            int transform = 0;
            switch (this.speakerCode) {
                case -6:
                case -5:
                case -3:
                case -2: {
                    // These speakers are right-aligned to x 240; speaker -1 keeps portraitX at 0 and sits
                    // at the left.
                    portraitX = 240 - this.characterImage.getWidth();
                    break;
                }
                case -4: {
                    // Speaker -4 is drawn with transform 1 and anchor 3, and its strips are laid
                    // out leftward from x 240.
                    stripStep = -1;
                    portraitX = 240;
                    transform = 1;
                    anchor = 3;
                    break;
                }
            }
            // Once fully revealed, the whole portrait is drawn, then the chosen face frame on top
            // of it.
            if (this.revealWidth == this.stripWidth) {
                BinaryUtil.drawAnchored(this.characterImage, 0, 0, this.characterImage.getWidth(), this.characterImage.getHeight(), (byte)transform, portraitX, panelY, anchor);
                if (this.faceVariant > 1 && this.faceImage != null) {
                    int width = 0;
                    int faceOffsetX = 0;
                    int faceOffsetY = 0;
                    switch (this.speakerCode) {
                        case -2: {
                            // The face sheet for -2 holds six frames and the one for -1 three; faceOffsetX
                            // and faceOffsetY place the frame on the portrait. faceVariant 2 picks the
                            // first frame.
                            width = this.faceImage.getWidth() / 6;
                            faceOffsetX = 13;
                            faceOffsetY = 58;
                            break;
                        }
                        case -1: {
                            width = this.faceImage.getWidth() / 3;
                            faceOffsetX = 44;
                            faceOffsetY = 45;
                            break;
                        }
                    }
                    BinaryUtil.drawAnchored(this.faceImage, (this.faceVariant - 2) * width, 0, width, this.faceImage.getHeight(), (byte)transform, faceOffsetX + portraitX, -this.characterImage.getHeight() + faceOffsetY + panelY, 0);
                }
            }
            else {
                // reveal the portrait in ten growing strips
                for (int i = 0; i < 10; ++i) {
                    final int stripX = portraitX + stripStep * i * this.stripWidth;
                    BinaryUtil.drawAnchored(this.characterImage, i * this.stripWidth, 0, this.revealWidth, this.characterImage.getHeight(), (byte)transform, stripX, panelY, anchor);
                    this.drawPortraitFace(i * this.stripWidth, this.revealWidth, stripX, panelY, (byte)transform, anchor);
                    // Covers leftover columns when the width is not a multiple of 10. E.g. width
                    // 205 gives 20-px strips covering 200, so the last 5 columns are drawn with
                    // width min(revealWidth, 5).
                    if (i == 9 && (i + 1) * this.stripWidth < this.characterImage.getWidth()) {
                        final int lastWidth = ((i + 1) * this.stripWidth + this.revealWidth > this.characterImage.getWidth()) ? (this.characterImage.getWidth() - (i + 1) * this.stripWidth) : this.revealWidth;
                        BinaryUtil.drawAnchored(this.characterImage, (i + 1) * this.stripWidth, 0, lastWidth, this.characterImage.getHeight(), (byte)transform, portraitX + stripStep * (i + 1) * this.stripWidth, panelY, anchor);
                    }
                }
            }
        }
        else {
            panelY = 320 - Config.dialogBoxHeight - raise;
            // Without a portrait, the name label widens in proportion to the reveal: a label 60 px
            // wide at reveal 4 of 10 draws 24 px.
            this.drawBox(0, panelY - this.nameLabelHeight, this.nameLabelWidth * this.revealWidth / this.stripWidth, this.nameLabelHeight, 0);
            if (this.revealWidth == this.stripWidth) {
                BinaryUtil.clearTop();
                DrawUtil.drawOutlinedText(this.speakerName, 5, panelY - this.nameLabelHeight + 4, false, 16618855, 0, 0);
            }
        }
        // The dialog box widens the same way up to dialogWidth, e.g. 240 * 4 / 10 = 96 px.
        this.drawBox(0, panelY, this.dialogWidth * this.revealWidth / this.stripWidth, Config.dialogBoxHeight, 0);
        if (this.revealWidth == this.stripWidth) {
            BinaryUtil.clearTop();
            this.fileStore.dialogBox.draw(GameManager.graphics, this.scriptPage, 5, panelY + 4);
            int indicatorY = 320 - this.letterboxHeight - 10;
            BinaryUtil.clearTop();
            // Page indicator at x 229. While more pages remain, pattern 1 bobs up 1 px every third
            // frame. On the last of several pages, pattern 0 shows 2 px lower. A single page shows
            // a 4x4 square, skipped every tenth frame.
            if (this.scriptPage < this.scriptPageCount) {
                if (GameManager.frameCount % 3L == 0L) {
                    --indicatorY;
                }
                DrawUtil.clipToScreen();
                DrawUtil.drawTilePattern(229, indicatorY, 16711680, 1);
            }
            else if (this.scriptPageCount != 1) {
                if (GameManager.frameCount % 3L == 0L) {
                    --indicatorY;
                }
                DrawUtil.clipToScreen();
                DrawUtil.drawTilePattern(229, indicatorY + 2, 16711680, 0);
            }
            else if (GameManager.frameCount % 10L != 0L) {
                DrawUtil.clipToScreen();
                BinaryUtil.setColor(16711680);
                BinaryUtil.fillRect(229, indicatorY, 4, 4);
            }
        }
    }

    /**
     * Draws the slice of the face overlay that lines up with one reveal strip: srcX is the strip's
     * source x, sliceWidth its width, and destX and destY its destination. Only strips whose left edge lies
     * within the face's columns draw anything, clipped at the face's right edge.
     */
    private void drawPortraitFace(final int srcX, final int sliceWidth, final int destX, final int destY, final byte transform, final int anchor) {
        if (this.faceVariant < 2 || this.faceImage == null) {
            return;
        }
        int width = 0;
        int faceOffsetX = 0;
        int faceOffsetY = 0;
        switch (this.speakerCode) {
            case -2: {
                width = this.faceImage.getWidth() / 6;
                faceOffsetX = 13;
                faceOffsetY = 58;
                break;
            }
            case -1: {
                width = this.faceImage.getWidth() / 3;
                faceOffsetX = 44;
                faceOffsetY = 45;
                break;
            }
        }
        final int faceRight = faceOffsetX + width;
        if (srcX >= faceOffsetX && srcX <= faceRight) {
            // E.g. speaker -1 with a 90-px face sheet has 30-px frames at columns 44 to 74. A
            // strip at srcX 60 of width 20 starts at face column 16 and is cut to 14 px, because 80 >
            // 74.
            BinaryUtil.drawAnchored(this.faceImage, srcX - faceOffsetX + (this.faceVariant - 2) * width, 0, (srcX + sliceWidth > faceRight) ? (faceRight - srcX) : sliceWidth, this.faceImage.getHeight(), transform, destX, destY - this.characterImage.getHeight() + faceOffsetY + this.faceImage.getHeight(), anchor);
        }
    }

    /**
     * Draws a skinned box at (x, y), sized width by height, in the given style. Four corner tiles are cut from
     * the dialog skin and drawn with transforms 0 to 3, then the edges as one-pixel rows and
     * columns, then the interior.
     */
    public final void drawBox(final int x, final int y, final int width, final int height, final int style) {
        if (this.dialogSkin == null) {
            this.dialogSkin = BinaryUtil.loadImage("/ui/dialog");
        }
        int cornerSrcX = 0;
        int cornerSrcY = 0;
        int cornerHeight = 0;
        int cornerWidth = 0;
        int darkEdgeColor = 0;
        int lightEdgeColor = 0;
        int fillColor = 0;
        // The style sets the corner tile's source and size and three colours. Styles 0 and 3
        // differ only in the interior, style 1 uses the tile at the skin's origin, and style 2 a
        // 12-px tile. Any other style leaves all of these at 0 and draws no edges or fill.
        switch (style) {
            case 0: {
                cornerSrcX = 12;
                cornerSrcY = 13;
                cornerWidth = (cornerHeight = 8);
                darkEdgeColor = 1447446;
                lightEdgeColor = 16250736;
                fillColor = 16777215;
                break;
            }
            case 1: {
                cornerSrcX = 0;
                cornerSrcY = 0;
                cornerWidth = (cornerHeight = 8);
                darkEdgeColor = 1447446;
                lightEdgeColor = 16250736;
                fillColor = 16777215;
                break;
            }
            case 2: {
                cornerSrcX = 0;
                cornerSrcY = 8;
                cornerWidth = (cornerHeight = 12);
                darkEdgeColor = 10187594;
                lightEdgeColor = 16777215;
                fillColor = 14071431;
                break;
            }
            case 3: {
                cornerSrcX = 12;
                cornerSrcY = 13;
                cornerWidth = (cornerHeight = 8);
                darkEdgeColor = 1447446;
                lightEdgeColor = 16250736;
                fillColor = 14334607;
                break;
            }
        }
        BinaryUtil.drawRegion(this.dialogSkin, cornerSrcX, cornerSrcY, cornerWidth, cornerHeight, (byte)0, x, y);
        BinaryUtil.drawAnchored(this.dialogSkin, cornerSrcX, cornerSrcY, cornerWidth, cornerHeight, (byte)1, x + width, y, 1);
        BinaryUtil.drawAnchored(this.dialogSkin, cornerSrcX, cornerSrcY, cornerWidth, cornerHeight, (byte)2, x, y + height, 2);
        BinaryUtil.drawAnchored(this.dialogSkin, cornerSrcX, cornerSrcY, cornerWidth, cornerHeight, (byte)3, x + width, y + height, 3);
        switch (style) {
            case 0: {
                // Edges run between the corners: e.g. a 240-wide box with 8-px corners gets 224-px
                // rows starting at x + 8.
                final int rowLength = width - (cornerWidth << 1);
                final int columnLength = height - (cornerHeight << 1);
                DrawUtil.drawFramedRect(x + cornerWidth, y + 1, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + 2, rowLength, 1, lightEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + 3, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + height - 2, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + height - 3, rowLength, 1, lightEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + height - 4, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + 1, y + cornerHeight, 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + 2, y + cornerHeight, 1, columnLength, lightEdgeColor);
                DrawUtil.drawFramedRect(x + 3, y + cornerHeight, 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + width - 2, y + cornerHeight, 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + width - 3, y + cornerHeight, 1, columnLength, lightEdgeColor);
                DrawUtil.drawFramedRect(x + width - 4, y + cornerHeight, 1, columnLength, darkEdgeColor);
                // The interior inside the 4-px border is tiled with the background image rather
                // than filled.
                this.drawTiledBackground(x + 4, y + 4, width - 8, height - 8);
                break;
            }
            case 1: {
                // Style 1 starts its edges half a corner in, so rows are width - 8 long and the
                // border is two lines thick.
                final int rowLength = width - cornerWidth;
                final int columnLength = height - cornerWidth;
                DrawUtil.drawFramedRect(x + (cornerWidth >> 1), y + 1, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + (cornerWidth >> 1), y + 2, rowLength, 1, lightEdgeColor);
                DrawUtil.drawFramedRect(x + (cornerWidth >> 1), y + height - 2, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + (cornerWidth >> 1), y + height - 3, rowLength, 1, lightEdgeColor);
                DrawUtil.drawFramedRect(x + 1, y + (cornerHeight >> 1), 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + 2, y + (cornerHeight >> 1), 1, columnLength, lightEdgeColor);
                DrawUtil.drawFramedRect(x + width - 2, y + (cornerHeight >> 1), 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + width - 3, y + (cornerHeight >> 1), 1, columnLength, lightEdgeColor);
                this.drawTiledBackground(x + 3, y + 3, width - 6, height - 6);
                break;
            }
            case 2: {
                final int rowLength = width - (cornerWidth << 1);
                final int columnLength = height - (cornerHeight << 1);
                DrawUtil.drawFramedRect(x + cornerWidth, y, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + 1, rowLength, 2, lightEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + 3, rowLength, 9, fillColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + height - 1, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + height - 3, rowLength, 2, lightEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + height - 12, rowLength, 9, fillColor);
                DrawUtil.drawFramedRect(x, y + cornerHeight, 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + 1, y + cornerHeight, 2, columnLength, lightEdgeColor);
                DrawUtil.drawFramedRect(x + width - 1, y + cornerHeight, 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + width - 3, y + cornerHeight, 2, columnLength, lightEdgeColor);
                DrawUtil.drawFramedRect(x + 3, y + 5, width - 6, height - 10, fillColor);
                // The pointer icon cut from the skin sits 15 px left of the box, lower when
                // fileStore.kind is 0.
                if (this.fileStore.kind == 0) {
                    BinaryUtil.drawAt(this.dialogSkin, 12, 0, 18, 13, x - 15, y + 26);
                }
                else {
                    BinaryUtil.drawAt(this.dialogSkin, 12, 0, 18, 13, x - 15, y + 10);
                }
                // Kind 1 also draws the hero animation beside the box and advances it one step on
                // every call.
                if (this.fileStore.kind == 1 && this.pixySprite != null) {
                    final int heroX = x - 25;
                    final int heroY = y + 16;
                    this.drawPixyLight(heroX - 2, heroY);
                    this.pixySprite.drawFrame(GameManager.graphics, heroX, heroY);
                    this.pixySprite.update();
                    break;
                }
                break;
            }
            case 3: {
                final int rowLength = width - (cornerWidth << 1);
                final int columnLength = height - (cornerHeight << 1);
                DrawUtil.drawFramedRect(x + cornerWidth, y + 1, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + 2, rowLength, 1, lightEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + 3, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + height - 2, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + height - 3, rowLength, 1, lightEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + height - 4, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + 1, y + cornerHeight, 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + 2, y + cornerHeight, 1, columnLength, lightEdgeColor);
                DrawUtil.drawFramedRect(x + 3, y + cornerHeight, 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + width - 2, y + cornerHeight, 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + width - 3, y + cornerHeight, 1, columnLength, lightEdgeColor);
                DrawUtil.drawFramedRect(x + width - 4, y + cornerHeight, 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + 4, y + 4, width - 8, height - 8, fillColor);
                break;
            }
        }
    }

    /**
     * Draws the same frame as style 0 of drawBox but fills the interior with a solid colour
     * instead of tiling; other style values get no edges or fill.
     */
    private void drawFrameBox(final int x, final int y, final int width, final int height, final int style) {
        if (this.dialogSkin == null) {
            this.dialogSkin = BinaryUtil.loadImage("/ui/dialog");
        }
        int cornerSrcX = 0;
        int cornerSrcY = 0;
        int cornerHeight = 0;
        int cornerWidth = 0;
        int darkEdgeColor = 0;
        int lightEdgeColor = 0;
        int fillColor = 0;
        switch (style) {
            case 0: {
                cornerSrcX = 12;
                cornerSrcY = 13;
                cornerWidth = (cornerHeight = 8);
                darkEdgeColor = 1447446;
                lightEdgeColor = 16250736;
                fillColor = 16381941;
                break;
            }
        }
        BinaryUtil.drawRegion(this.dialogSkin, cornerSrcX, cornerSrcY, cornerWidth, cornerHeight, (byte)0, x, y);
        BinaryUtil.drawAnchored(this.dialogSkin, cornerSrcX, cornerSrcY, cornerWidth, cornerHeight, (byte)1, x + width, y, 1);
        BinaryUtil.drawAnchored(this.dialogSkin, cornerSrcX, cornerSrcY, cornerWidth, cornerHeight, (byte)2, x, y + height, 2);
        BinaryUtil.drawAnchored(this.dialogSkin, cornerSrcX, cornerSrcY, cornerWidth, cornerHeight, (byte)3, x + width, y + height, 3);
        switch (style) {
            case 0: {
                final int rowLength = width - (cornerWidth << 1);
                final int columnLength = height - (cornerHeight << 1);
                DrawUtil.drawFramedRect(x + cornerWidth, y + 1, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + 2, rowLength, 1, lightEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + 3, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + height - 2, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + height - 3, rowLength, 1, lightEdgeColor);
                DrawUtil.drawFramedRect(x + cornerWidth, y + height - 4, rowLength, 1, darkEdgeColor);
                DrawUtil.drawFramedRect(x + 1, y + cornerHeight, 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + 2, y + cornerHeight, 1, columnLength, lightEdgeColor);
                DrawUtil.drawFramedRect(x + 3, y + cornerHeight, 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + width - 2, y + cornerHeight, 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + width - 3, y + cornerHeight, 1, columnLength, lightEdgeColor);
                DrawUtil.drawFramedRect(x + width - 4, y + cornerHeight, 1, columnLength, darkEdgeColor);
                DrawUtil.drawFramedRect(x + 4, y + 4, width - 8, height - 8, fillColor);
                break;
            }
        }
    }

    /**
     * Tiles the background image down the area without repeating it sideways: each row is cut to
     * min(image width, width), and the last row to the height left.
     */
    public final void drawTiledBackground(final int x, final int y, final int width, final int height) {
        if (this.backgroundImage == null) {
            this.backgroundImage = BinaryUtil.loadImage("/ui/dialogRGB");
        }
        int rowWidth = 0;
        int rowHeight = 0;
        // Draws height / h + 1 rows: a height of 30 with a 16-px image gives rows of 16 and 14 px, and
        // an exact 32 gives a third row of height 0.
        for (int i = 0; i < height / this.backgroundImage.getHeight() + 1; ++i) {
            rowWidth = ((this.backgroundImage.getWidth() > width) ? width : this.backgroundImage.getWidth());
            rowHeight = ((this.backgroundImage.getHeight() + i * this.backgroundImage.getHeight() > height) ? (height - i * this.backgroundImage.getHeight()) : this.backgroundImage.getHeight());
            BinaryUtil.drawAt(this.backgroundImage, 0, 0, rowWidth, rowHeight, x, y + i * this.backgroundImage.getHeight());
        }
    }

    /**
     * Once the current action animation finishes under colour 2 or 3, either resolves the
     * repeatable attack or falls back to updateProjectiles(6). Mode 30 costs action30Cost and mode 31
     * costs action31Cost.
     */
    private void checkTargetActions() {
        switch (this.colorIndex) {
            case 2: {
                if (this.player.animation.isFinished()) {
                    if (this.player.mode == 30) {
                        // Colour 2 can repeat at frame 6, colour 3 at frame 5.
                        this.applyRepeatAttack(6, this.action30Cost);
                        return;
                    }
                    this.updateProjectiles(6);
                    return;
                }
                break;
            }
            case 3: {
                if (this.player.animation.isFinished()) {
                    if (this.player.mode == 31) {
                        this.applyRepeatAttack(5, this.action31Cost);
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
    private void applyRepeatAttack(final int repeatFrame, final int repeatCost) {
        // Walks each hit-box record of the current frame. Field 1 equal to 1 marks an active box,
        // fields 2 and 3 give its offset from the player, and fields 4 and 5 its size.
        for (int i = 0; i < this.player.animation.partCount(); ++i) {
            if (this.player.animation.partAttr(i, (byte)1) == 1) {
                final int hitX = this.player.x + this.player.animation.partAttr(i, (byte)2);
                final int hitY = this.player.y + this.player.animation.partAttr(i, (byte)3);
                final short hitWidth = this.player.animation.partAttr(i, (byte)4);
                final short hitHeight = this.player.animation.partAttr(i, (byte)5);
                for (int j = 0; j < this.units.size; ++j) {
                    final Monster monster = (Monster)this.units.get(j);
                    // Every unit overlapping the box is hit; colour 2 reads skill value 6 first,
                    // and colour 3 reads 8.
                    if (this.monsterBrain.checkHit(monster, 0, hitX, hitY, hitWidth, hitHeight)) {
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
                        final int damage = computeDamage(monster, (this.colorIndex == 2) ? 0 : 1);
                        this.monsterBrain.takeHit(monster, 0, 0, damage, -1, (this.player.facing == 2) ? 3 : 2, 0, this.colorIndex);
                    }
                }
            }
        }
        // At the repeat frame, holding key bit 1 with gold of at least repeatCost pays repeatCost through
        // changeEnergy and replays the same action. Otherwise the player returns to state 0.
        if (this.player.animation.frameIndex == repeatFrame) {
            if (this.hasKey(1) && this.gold >= repeatCost) {
                this.changeEnergy(-repeatCost);
                this.player.animation.setSequenceAndFrame(this.player.animation.sequence, 2, (byte)0);
                return;
            }
            this.applyActionState((byte)0);
        }
    }

   /*
    * Runs the player's per-tick game logic over shared world state: the player's current animation
    * frame and mode drive attacks, tile checks, falls and HUD output. Hitboxes come from
    * `player.animation`, where `partAttr(i, n)` reads field n of box i (1 type, 2 x offset, 3 y offset, 4
    * width, 5 height). These boxes are tested against the `units`, `projectiles`, `boxList` and
    * `wallList` lists. Platform searches record the chosen platform in `activePlatform`, which the
    * clamp methods then read, so a search must run before any clamp. `updatePlayerState` dispatches
    * on `player.mode` and uses the counters that `decayTimers` winds down each tick.
    */


    /**
     * Applies the player's type-1 hitbox to projectiles whose `state` matches the current
     * `colorIndex` (2 with 1, 3 with 2). Each projectile waits out its `speed` countdown before
     * it can be struck. When the animation reaches `fireFrameIndex`, the animation loops while key
     * 32 is held; otherwise every countdown is rearmed and the player goes idle.
     */
    private void updateProjectiles(int fireFrameIndex) {
        int x = 0;
        int y = 0;
        short w = 0;
        short h = 0;

        // Later type-1 boxes overwrite earlier ones, so the last one in the frame wins. With no
        // type-1 box, x, y, w and h stay 0.
        for (int i = 0; i < player.animation.partCount(); ++i) {
            if ((player.animation.partAttr(i, (byte) 1)) == 1) {
                x = player.x + player.animation.partAttr(i, (byte) 2);
                y = player.y + player.animation.partAttr(i, (byte) 3);
                w = player.animation.partAttr(i, (byte) 4);
                h = player.animation.partAttr(i, (byte) 5);
            }
        }

        for (int i = 0; i < projectiles.size; ++i) {
            Fixture shot = (Fixture) projectiles.get(i);
            if (colorIndex == 2 && shot.state == 1) {
                // `speed` acts as a per-projectile delay here: it falls by one per call and
                // blocks hits until it reaches 0.
                if (shot.speed != 0) {
                    --shot.speed;
                } else if (BinaryUtil.rectsOverlap(x, y, w, h, shot.x + shot.animation.partAttr(0, (byte) 2), shot.y + shot.animation.partAttr(0, (byte) 3), shot.animation.partAttr(0, (byte) 4), shot.animation.partAttr(0, (byte) 5))) {
                    fileStore.setStatus(shot.id, 2);
                }
            } else if (colorIndex == 3 && shot.state == 2) {
                if (shot.speed != 0) {
                    --shot.speed;
                } else if (BinaryUtil.rectsOverlap(x, y, w, h, shot.x + shot.animation.partAttr(0, (byte) 2), shot.y + shot.animation.partAttr(0, (byte) 3), shot.animation.partAttr(0, (byte) 4), shot.animation.partAttr(0, (byte) 5))) {
                    fileStore.setStatus(shot.id, 0);
                    fileStore.spawnEffect(shot.id, shot.type, DrawUtil.pixelToCellY(shot.x), DrawUtil.pixelToCellX(shot.y - shot.height), 0);
                }
            }
        }

        // Holding key 32 restarts the sequence at frame 2, so the fire frame repeats while the key
        // is held.
        if (player.animation.frameIndex == fireFrameIndex) {
            if (hasKey(32)) {
                player.animation.setSequenceAndFrame(player.animation.sequence, 2, (byte) 0);
            } else {
                for (int i = 0; i < projectiles.size; ++i) {
                    Fixture shot = (Fixture) projectiles.get(i);
                    // Every projectile gets the same delay back, so none of them can be struck
                    // again until it counts down.
                    shot.speed = DrawUtil.oneSecond;
                }

                applyActionState((byte) 0);
            }
        }

    }

    /**
     * Looks for tile 12 under the player and hurts the player by the damage it maps to, except in the
     * listed modes where this check is skipped.
     */
    private void checkSpecialTile() {
        if (level == null || level.tileMap == null) {
            return;
        }

        if (player.mode != 1 && player.mode != 12 && player.mode != 13 && player.mode != 15 && player.mode != 16 && player.mode != 17 && player.mode != 18 && player.mode != 27) {
            // The bounds are inclusive of `mapWidth` and `mapHeight`, so a player exactly on the
            // far edge is still checked.
            if (player.x >= 0 && player.x <= level.mapWidth && player.y >= 0 && player.y <= level.mapHeight) {
                int specialTile = -1;

                // Samples three points, at `x` minus `halfWidth`, at `x` and at
                // `x` plus `halfWidth`; the `specialTile == -1` guard stops the search at the first
                // match.
                for (int i = -1; i < 2; ++i) {
                    if (specialTile == -1) {
                        int tile;
                        // Modes 3 and 23 test the tile at the top of the player box (`y -
                        // height`); all other modes test at `y`.
                        if (player.mode != 3 && player.mode != 23) {
                            tile = DrawUtil.tileAtPixel(player.x + i * player.halfWidth, player.y);
                            specialTile = tile == 12 ? 12 : -1;
                        } else {
                            tile = DrawUtil.tileAtPixel(player.x + i * player.halfWidth, player.y - player.height);
                            specialTile = tile == 12 ? 12 : -1;
                        }
                    }
                }

                if (specialTile != -1) {
                    hurtPlayer(tileDamage(specialTile), 0, player.facing);
                }

            }
        }
    }

    /**
     * Only tile 12 maps to a damage (5); every other value gives 0.
     */
    private static int tileDamage(int tile) {
        int damage = 0;
        switch(tile) {
            case 12:
                damage = 5;
        }

        return damage;
    }

    /**
     * With the camera locked, lifts the player by `moveSpeed` and keeps the box top from going
     * above 0; otherwise starts the jump in state 3.
     */
    private void startJump() {
        if (level.cameraLocked) {
            player.y -= moveSpeed;
            // Example: `y` 20, `height` 30, `moveSpeed` 5 gives 15, and since 15 - 30
            // < 0 the result becomes 30, leaving the top at 0.
            player.y = player.y - player.height < 0 ? player.height : player.y;
            updateLastY();
        } else {
            // A jump that starts while isCarrying holds uses state 23; any other uses state 3.
            if (isCarrying()) {
                applyActionState((byte) 23);
            } else {
                applyActionState((byte) 3);
            }

            idleWaitTicks = 0;
        }
    }

    private void updateCombo() {
        // Every value of `sequenceStep` reaches `setSlowMotion(10)`, because cases 0 and 1 fall
        // into default.
        if (qteActive) {
            switch(sequenceStep) {
                case 0:
                case 1:
                default:
                    setSlowMotion(10);
            }

            // 340 is the sum of the four masks tested below (4 + 16 + 256 + 64).
            if (sequenceStep == 2 && hasFlag(340)) {
                int pass = 0;
                // The entry after `qteLastArrow` picks which mask must be present: 0 needs 4, 1
                // needs 16, 2 needs 256 and 3 needs 64.
                switch(qteArrows[qteLastArrow + 1]) {
                    case 0:
                        if (hasFlag(4)) {
                            pass = 1;
                        }
                        break;
                    case 1:
                        if (hasFlag(16)) {
                            pass = 1;
                        }
                        break;
                    case 2:
                        if (hasFlag(256)) {
                            pass = 1;
                        }
                        break;
                    case 3:
                        if (hasFlag(64)) {
                            pass = 1;
                        }
                }

                if (pass != 0) {
                    ++qteLastArrow;
                    // Reaching the last index finishes the sequence: `sequenceTimer` is loaded and the
                    // intro and dialog flags are cleared.
                    if (qteLastArrow == qteArrows.length - 1) {
                        sequenceTimer = QTE_TIME_LIMIT - 1;
                        qtePassing = false;
                        dialogOpen = false;
                    }
                } else if (!dialogOpen) {
                    qtePassing = false;
                }
            }
        }

    }

    /**
     * Winds down the combo, drag and invulnerability counters once per tick, but only when `slowMotionTimer` is -1 or
     * 0, the mode is not 12, 16, 17 or 18, and no QTE is running.
     */
    private void decayTimers() {
        if ((slowMotionTimer == -1 || slowMotionTimer == 0) && player.mode != 12 && player.mode != 16 && player.mode != 17 && player.mode != 18 && !qteActive) {
            // The reset of `comboHits` and `qteHitThreshold` happens on the call after the countdown
            // reaches zero, not on the decrement that reaches it.
            if (comboTimeout != 0) {
                --comboTimeout;
            } else {
                comboHits = 0;
                qteHitThreshold = 30;
            }

            if (dragY != 0) {
                --dragY;
            } else {
                dragX = 0;
            }

            if (invulnerableTimer != 0) {
                --invulnerableTimer;
            }

            // Outside modes 2 and 16, the accumulated attack value is reset so the next attack
            // starts from the minimum.
            if (!qteActive && player.mode != 2 && player.mode != 16) {
                strikeReach = Integer.MIN_VALUE;
            }

        }
    }

    private void releasePlatform() {
        activePlatform = null;
        applyActionState((byte) 0);
    }

    /**
     * Shortens a horizontal sweep of width `distance` so it stops one pixel before any unit it
     * would overlap. The vertical span is taken from `activePlatform`. When `direction` is 2 the sweep
     * extends left of `startX`; otherwise it extends right.
     */
    private int clampHorizontal(int startX, int distance, int direction) {
        int unitLeft = 0;
        int unitTop = 0;
        Monster unit = null;

        for (int i = 0; i < units.size; ++i) {
            unit = (Monster) units.get(i);
            unitLeft = unit.x - unit.halfWidth;
            unitTop = unit.y - unit.height;
            if (direction == 2) {
                if (BinaryUtil.rectsOverlap(startX - distance, activePlatform.y - activePlatform.height, distance, activePlatform.height, unitLeft, unitTop, unit.halfWidth << 1, unit.height)) {
                    // Example going left: `startX` 100, unit right edge 90, so `distance`
                    // becomes 100 - 90 - 1 = 9. Later units are tested against this shortened
                    // width.
                    distance = startX - (unitLeft + (unit.halfWidth << 1)) - 1;
                }
            } else if (BinaryUtil.rectsOverlap(startX, activePlatform.y - activePlatform.height, distance, activePlatform.height, unitLeft, unitTop, unit.halfWidth << 1, unit.height)) {
                // Example going right: `startX` 100, unit left edge 110, so `distance` becomes
                // 110 - 100 - 1 = 9.
                distance = unitLeft - startX - 1;
            }
        }

        // A unit already overlapping the start gives a negative width, which is clamped to 0.
        return distance < 0 ? 0 : distance;
    }

    /**
     * Same sweep shortening as `clampHorizontal`, but against other platforms whose `kind` is
     * non-zero. If another platform rests directly on `activePlatform`, it returns 0 at once.
     */
    private int clampAgainstPlatforms(int startX, int distance, int direction) {
        if (isOverlappingPlatform()) {
            return 0;
        }

        int unitLeft = 0;
        int unitTop = 0;
        MapObject platform = null;

        for (int i = 0; i < boxList.size; ++i) {
            platform = (MapObject) boxList.get(i);
            // Skipping `activePlatform` keeps the moving platform from blocking itself.
            if (platform != activePlatform && platform.kind != 0) {
                unitLeft = platform.x - platform.halfWidth;
                unitTop = platform.y - platform.height;
                if (direction == 2) {
                    if (BinaryUtil.rectsOverlap(startX - distance, activePlatform.y - activePlatform.height, distance, activePlatform.height, unitLeft, unitTop, platform.halfWidth << 1, platform.height)) {
                        distance = startX - (unitLeft + (platform.halfWidth << 1)) - 1;
                    }
                } else if (BinaryUtil.rectsOverlap(startX, activePlatform.y - activePlatform.height, distance, activePlatform.height, unitLeft, unitTop, platform.halfWidth << 1, platform.height)) {
                    distance = unitLeft - startX - 1;
                }
            }
        }

        return distance < 0 ? 0 : distance;
    }

    /**
     * True when another platform's bottom sits exactly one pixel above `activePlatform`'s top and
     * their horizontal spans overlap, meaning something rests on it.
     */
    private boolean isOverlappingPlatform() {
        for (int i = 0; i < boxList.size; ++i) {
            MapObject other = (MapObject) boxList.get(i);
            if (other != activePlatform && activePlatform.y - activePlatform.height - 1 == other.y && DrawUtil.overlaps(activePlatform.x - activePlatform.halfWidth, activePlatform.halfWidth << 1, other.x - other.halfWidth, other.halfWidth << 1)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the `frame == 1` platform nearest to `refLeft` inside the probe box and returns the
     * gap to it. As a side effect, it stores that platform in `activePlatform`. `reach` is the
     * horizontal reach and is returned when nothing is hit. `probeHeight` is the probe's height above
     * `refBottom`.
     */
    private int findNearestPlatformDistance(int refLeft, int refBottom, int probeHeight, int reach, int direction) {
        if (boxList.size == 0) {
            return reach;
        }

        MapObject other = null;
        int bestDist = Integer.MAX_VALUE;
        int unitLeft = 0;
        boolean overlap = false;

        for (int i = 0; i < boxList.size; ++i) {
            other = (MapObject) boxList.get(i);
            if (other.kind == 1) {
                unitLeft = other.x - other.halfWidth;
                if (direction == 2) {
                    overlap = BinaryUtil.rectsOverlap(refLeft - reach, refBottom - probeHeight, reach, probeHeight, unitLeft, other.y - other.height, other.halfWidth << 1, other.height);
                } else {
                    overlap = BinaryUtil.rectsOverlap(refLeft, refBottom - probeHeight, reach, probeHeight, unitLeft, other.y - other.height, other.halfWidth << 1, other.height);
                }

                if (overlap) {
                    // Distance is measured to the platform's left edge in both directions; a
                    // strictly smaller distance replaces the current best, so ties keep the
                    // earlier platform.
                    int dist = Math.abs(refLeft - unitLeft);
                    if (bestDist > dist) {
                        activePlatform = other;
                        bestDist = dist;
                    }
                }
            }
        }

        if (bestDist != Integer.MAX_VALUE) {
            if (player.mode == 8 && activePlatform.fallState != 7) {
                applyActionState((byte) 25);
            }

            // Going left, the gap is measured to the right edge; for example, `refLeft` 50 and a
            // platform centred at 30 with half-width 10 give 50 - 40 = 10.
            if (direction == 2) {
                return refLeft - (activePlatform.x + activePlatform.halfWidth);
            } else {
                // Going right, for example, `refLeft` 50 and a platform centred at 80 with
                // half-width 10 give 70 - 50 = 20.
                return activePlatform.x - activePlatform.halfWidth - refLeft;
            }
        } else {
            return reach;
        }
    }

    /**
     * Returns the first platform in list order (not the nearest) with `kind` 0 and `fallState`
     * other than 7 that the player's box overlaps. It records the platform in `landingPlatform` and
     * `landingIndex`.
     */
    private boolean findLandingPlatform() {
        int platformTop = 0;
        int platformLeft = 0;
        MapObject platform = null;
        // The platform box is shifted 23 pixels toward the facing direction, so the test reaches
        // ahead of the player.
        int shift = player.facing == 2 ? 23 : -23;

        for (int i = 0; i < boxList.size; ++i) {
            platform = (MapObject) boxList.get(i);
            if (platform.kind == 0 && platform.fallState != 7) {
                platformLeft = platform.x - platform.halfWidth + shift;
                platformTop = platform.y - platform.height;
                if (BinaryUtil.rectsOverlap(player.x - player.halfWidth, player.y - player.height, player.halfWidth << 1, player.height, platformLeft, platformTop, platform.halfWidth << 1, platform.height)) {
                    landingPlatform = platform;
                    landingIndex = i;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the gap from `refLeft` to the nearest wall in `wallList` that the probe hits, or
     * `reach` when none is hit. The vertical span is the player's box, and `direction` equal to
     * 2 probes leftward.
     */
    public final int findWallDistance(int refLeft, int reach, int direction) {
        if (wallList.size == 0) {
            return reach;
        }

        Fixture candidate = null;
        int wallLeft = 0;
        boolean overlap = false;
        int bestDist = Integer.MAX_VALUE;
        Fixture wall = null;

        for (int i = 0; i < wallList.size; ++i) {
            candidate = (Fixture) wallList.get(i);
            if (candidate.state == 0) {
                wallLeft = candidate.x - candidate.halfWidth;
                if (direction == 2) {
                    overlap = BinaryUtil.rectsOverlap(refLeft - reach, player.y - player.height, reach, player.height, wallLeft, candidate.y - candidate.height, candidate.halfWidth << 1, candidate.height);
                } else {
                    overlap = BinaryUtil.rectsOverlap(refLeft, player.y - player.height, reach, player.height, wallLeft, candidate.y - candidate.height, candidate.halfWidth << 1, candidate.height);
                }

                if (overlap) {
                    // As with platforms, distance is taken to the wall's left edge, and the first
                    // of equal distances is kept.
                    int distance = Math.abs(refLeft - wallLeft);
                    if (bestDist > distance) {
                        wall = candidate;
                        bestDist = distance;
                    }
                }
            }
        }

        if (bestDist != Integer.MAX_VALUE) {
            if (direction == 2) {
                return refLeft - (wall.x + wall.halfWidth);
            } else {
                return wall.x - wall.halfWidth - refLeft;
            }
        } else {
            return reach;
        }
    }

    /**
     * Returns true for the first projectile of type `targetType` whose frame-0 hitbox overlaps the
     * given box. Holding key 32 while hitting a type-0 projectile also calls `initItem` on it
     * before returning.
     */
    private boolean checkHitEnemy(int targetLeft, int targetY, int targetWidth, int targetHeight, int targetType) {
        int unitLeft = 0;
        int unitY = 0;
        int unitWidth = 0;
        int unitHeight = 0;

        for (int i = 0; i < projectiles.size; ++i) {
            Fixture enemy = (Fixture) projectiles.get(i);
            if (enemy.state == targetType) {
                unitLeft = enemy.x + enemy.animation.partAttr(0, (byte) 2);
                unitY = enemy.y + enemy.animation.partAttr(0, (byte) 3);
                unitWidth = enemy.animation.partAttr(0, (byte) 4);
                unitHeight = enemy.animation.partAttr(0, (byte) 5);
                if (BinaryUtil.rectsOverlap(targetLeft, targetY, targetWidth, targetHeight, unitLeft, unitY, unitWidth, unitHeight)) {
                    if (hasKey(32) && enemy.state == 0) {
                        initItem(enemy, 1);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only the first matching input in this order is handled: flags 16, then 64, then keys 4, 256,
     * 2 and 8. Pushback is applied afterwards in every case.
     */
    private void handleLadderInput() {
        if (hasFlag(16)) {
            moveOnLadder(2);
        } else if (hasFlag(64)) {
            moveOnLadder(3);
        } else if (hasKey(4)) {
            moveOnLadder(0);
        } else if (hasKey(256)) {
            moveOnLadder(1);
        } else if (hasKey(2)) {
            // Keys 2 and 8 also start a jump and mark the player airborne with `attackPhase` 2.
            moveOnLadder(2);
            startJump();
            airborne = true;
            attackPhase = 2;
        } else if (hasKey(8)) {
            moveOnLadder(3);
            startJump();
            airborne = true;
            attackPhase = 2;
        }

        applyPushback();
    }

    /**
     * Runs only while `pushStartFrame` is at least 0 and the current frame has finished. Landing on
     * frame 0 or 2 with a frame other than `pushStartFrame` ends the push. Otherwise, a negative
     * `pushTable` entry for the frame lifts the player by its magnitude.
     */
    private void applyPushback() {
        if (pushStartFrame >= 0 && player.animation.isFinished()) {
            int step;
            if (pushStartFrame != player.animation.frameIndex && player.animation.isFinished() && (player.animation.frameIndex == 0 || player.animation.frameIndex == 2)) {
                player.animation.mode = 3;
                pushStartFrame = -1;
            } else if ((step = pushTable[player.animation.frameIndex]) < 0) {
                step = Math.abs(step);
                // Reaching a ledge turns the push into state 11 instead of moving.
                if (checkLedge(false, step)) {
                    crouchState = 0;
                    applyActionState((byte) 11);
                } else {
                    int depth = 0;

                    // Scans three columns, 3 pixels apart, from `anchorY[1]` and keeps the
                    // smallest of the step and the block depths. For example, a step of 6 with
                    // depths 10, 4 and 8 becomes 4.
                    for (int i = -1; i < 2; ++i) {
                        int x = player.x + i * 3;
                        depth = DrawUtil.scanForBlock(x, anchorY[1], step, 0, 1);
                        step = step > depth ? depth : step;
                    }

                    if (hitsObstacle(0, step)) {
                        player.y -= step;
                        step = Math.abs(player.animation.partAttr(0, (byte) 3)) + 16;
                        // After lifting, `y` is kept at least the frame-0 box's |y
                        // offset| + 16, so the box cannot pass the top of the map.
                        player.y = player.y - step < 0 ? step : player.y;
                    }

                }
            }
        }
    }

    /**
     * Advances the current mode's state; mode 2 (attack) is handled inline and the other listed
     * modes have their own update methods.
     */
    private void updatePlayerState() {
        switch(player.mode) {
            case 2:
                int hitX = 0;
                int hitY = 0;
                short hitWidth = 0;
                short hitHeight = 0;
                // During frames 14–17 with key 4, or frames 22–25 with key 256, the matching
                // ability flag arms `followUpArmed`, which later branches the attack into state 12 or
                // 13.
                if (slowMotionTimer == -1 && !level.cameraLocked) {
                    switch(player.animation.frameIndex) {
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            if (hasKey(4) && abilityFlags[0][0] != 0) {
                                followUpArmed = true;
                            }
                            break;
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                            if (hasKey(256) && abilityFlags[4][0] != 0) {
                                followUpArmed = true;
                            }
                    }
                }

                // At the end of the animation, the attack restarts while key 32 is held; otherwise
                // the player goes idle. Both paths clear the attack flags.
                if (isCurrentAnimationDone()) {
                    followUpArmed = false;
                    blockFlag = false;
                    if (hasKey(32)) {
                        applyActionState((byte) 2);
                    } else {
                        applyActionState((byte) 0);
                    }
                } else if (!tryAttackFront() && !tryAttackBack()) {
                    if (!qteActive) {
                        if (followUpArmed && !level.cameraLocked) {
                            switch(player.animation.frameIndex) {
                                case 17:
                                    applyActionState((byte) 12);
                                    return;
                                case 25:
                                    applyActionState((byte) 13);
                                    return;
                            }
                        }

                        // A finished frame advances to the next entry of `attackSequence`.
                        if (player.animation.isFinished()) {
                            applyMoveSequence(player.animation.frameIndex + 1, attackSequence);
                        }

                        switch(player.mode) {
                            default:
                                break;
                            case 2:
                                switch(player.animation.frameIndex) {
                                    case 13:
                                        if (player.facing == 2) {
                                            panOffset = 2;
                                        } else {
                                            panOffset = -2;
                                        }
                                        break;
                                    case 18:
                                    case 19:
                                    case 20:
                                        if (player.facing == 2) {
                                            panOffset = 2;
                                        } else {
                                            panOffset = -2;
                                        }
                                        break;
                                    case 25:
                                    case 26:
                                        startShake();
                                }
                        }
                    }

                    boolean hit = false;

                    for (int m = 0; m < player.animation.partCount(); ++m) {
                        short type = player.animation.partAttr(m, (byte) 1);
                        // The `lastHitFrame` check skips every hitbox once the current frame has landed
                        // a hit. Only box types 1, 2 and 4 deal damage.
                        if ((lastHitFrame != player.animation.frameIndex) && (type == 1 || type == 2 || type == 4)) {
                            hitX = player.x + player.animation.partAttr(m, (byte) 2);
                            hitY = player.y + player.animation.partAttr(m, (byte) 3);
                            hitWidth = player.animation.partAttr(m, (byte) 4);
                            hitHeight = player.animation.partAttr(m, (byte) 5);

                            for (int i = 0; i < units.size; ++i) {
                                Monster unit = (Monster) units.get(i);
                                if (unit.health != 0 && monsterBrain.checkHit(unit, 0, hitX, hitY, hitWidth, hitHeight)) {
                                    // Example: player at x 100, unit at 130 with `halfWidth` 8 gives
                                    // 30 + 8 + 60 = 98, which replaces `strikeReach` only if
                                    // it is larger.
                                    int reach = Math.abs(player.x - unit.x) + unit.halfWidth + 60;
                                    strikeReach = strikeReach < reach ? reach : strikeReach;
                                    lastHitFrame = player.animation.frameIndex;
                                    int damage = computeDamage(unit, 2);
                                    blockFlag = true;
                                    monsterBrain.takeHit(unit, 0, 0, damage, type, player.facing == 2 ? 3 : 2, 0, 0);
                                    // `health` is read after `takeHit`, so `hit` reflects the
                                    // unit's state after the hit is applied.
                                    hit = unit.health != 0;

                                    // With `colorIndex` 1, a random roll of 5 or less plays the
                                    // leech effect and adds one unit to `bufferStart`.
                                    if (colorIndex == 1 && BinaryUtil.randomInt(0, 100) <= 5) {
                                        leachBloodEffect.setSequenceAndFrame(0, 0, (byte) 0);
                                        fillBuffer(1);
                                    }

                                    pendingState = 5;
                                    targetId = unit.id;
                                }
                            }
                        }
                    }

                    // A hit that starts a battle ends this update at once.
                    if (hit && tryStartBattle()) {
                        return;
                    }

                    if (isInTriggerState()) {
                        if (hasKey(32)) {
                            player.animation.mode = 0;
                            return;
                        }

                        // `pendingState` counts down after each hit; at 0 the attack ends and
                        // returns to idle.
                        if (pendingState == 0) {
                            applyActionState((byte) 0);
                            followUpArmed = false;
                            blockFlag = false;
                            return;
                        }

                        if (player.animation.isFinished()) {
                            player.animation.mode = 3;
                        }

                        --pendingState;
                    }
                }
                break;
            case 12:
                updateState3();
                break;
            case 13:
                updateRush();
                break;
            case 15:
                updateFire();
                break;
            case 17:
                updateStageEvents();
                break;
            case 18:
                updateGrab();
        }

    }

    // Raises bufferStart up to ammo and marks the newly filled gauge cells.
    private void fillBuffer(int amount) {
        byte previous = bufferStart;
        // The sum is capped at `ammo`, so `gained` can be 0, which fills no cells.
        bufferStart = (byte) (bufferStart + amount > ammo ? ammo : bufferStart + amount);
        int gained = bufferStart - previous;
        // Two units make one cell, rounded up: gaining 3 gives 1 + 1 = 2 cells.
        int cells = (gained >> 1) + gained % 2;

        for (int n = 0; n < cells; ++n) {
            // Example: `previous` 3 gives a start of 1 + 0 + 1 = 2. Indices past the end of
            // `gaugeCellFrames` are clamped to its last slot.
            int index = (previous >> 1) + n + previous % 2;
            int slot = index > gaugeCellFrames.length - 1 ? gaugeCellFrames.length - 1 : index;
            // The first new cell is marked 0 and the others -1.
            gaugeCellFrames[slot] = (byte) (n == 0 ? 0 : -1);
        }
    }

    /**
     * Drives a staged sequence by animation frame. Frame 12 starts the banner once. Frame 18 loops
     * back to frame 12 while `bannerVisible` is set. Frame 22 shakes the screen and damages every
     * unit in view. The end of the animation re-enables all units and returns to idle.
     */
    public final void updateStageEvents() {
        Monster unit = null;
        if (player.animation.frameIndex == 12 && sequenceStep == -1) {
            sequenceStep = 0;
            bannerVisible2 = true;
        } else if (player.animation.frameIndex == 18 && bannerVisible) {
            player.animation.setSequenceAndFrame(player.animation.sequence, 12, (byte) 0);
        }

        if (player.animation.frameIndex == 22) {
            startShake();

            for (int i = 0; i < units.size; ++i) {
                unit = (Monster) units.get(i);
                // A unit counts as in view when its position relative to the camera lies within
                // 0–240 horizontally and 0–293 vertically, inclusive.
                if (unit.x - level.cameraX >= 0 && unit.x - level.cameraX <= 240 && unit.y - level.cameraY >= 0 && unit.y - level.cameraY <= 293) {
                    // Each hit lands at a random offset inside the unit's half-width (trimmed 5
                    // pixels per side) and vertically from minus half its `height` up to 20.
                    monsterBrain.takeHit(unit, BinaryUtil.randomInt(-unit.halfWidth + 5, unit.halfWidth - 5), BinaryUtil.randomInt(-unit.height >> 1, 20), computeDamage(unit, 7), 1, unit.facing, 0, 0);
                }
            }
        }

        if (isCurrentAnimationDone()) {
            for (int i = 0; i < units.size; ++i) {
                unit = (Monster) units.get(i);
                unit.enabled = true;
            }

            bannerVisible2 = false;
            // Both cursor images are released once the sequence ends.
            strobeNormalFrame = null;
            strobeBrightFrame = null;
            applyActionState((byte) 0);
        }
    }

    /**
     * Queues one ash puff drawn 7 pixels above the player. The mode picks the puff's sequence
     * and shifts it 10 pixels toward the facing side for modes 1, 3, 13 and 15. Modes not listed
     * keep the sequence as `newAnimation` returned it.
     */
    private void addAshEffect() {
        Animation ash = DrawUtil.newAnimation(ashEffect);
        int x = player.x;
        int y = player.y - 7;
        switch(player.mode) {
            case 0:
            case 20:
                ash.setSequence(2, (byte) 1);
                break;
            case 1:
            case 13:
            case 15:
                if (player.facing == 2) {
                    x += 10;
                    ash.setSequence(1, (byte) 1);
                } else {
                    x -= 10;
                    ash.setSequence(0, (byte) 1);
                }
                break;
            case 2:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 16:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            default:
                break;
            case 3:
                if (player.facing == 2) {
                    x += 10;
                } else {
                    x -= 10;
                }

                ash.setSequence(2, (byte) 1);
                break;
            case 5:
            case 6:
            case 27:
                ash.setSequence(2, (byte) 1);
                break;
            case 17:
        }

        // Entries are appended as a triple of animation, x string and y string, so readers of
        // `ashEffects` must consume them three at a time in that order.
        ashEffects.add(ash);
        ashEffects.add(String.valueOf(x));
        ashEffects.add(String.valueOf(y));
    }

   /*
    * Holds the shared play state for the controlled actor: object lists, tile maps, energy, score and
    * the counters for charge, rush and hit pause. It also runs the per-frame attack logic for several
    * move sets. Each update method switches on player.animation.frameIndex and reads that frame's boxes
    * from player.animation, using attribute 1 as the kind and attributes 2 to 5 as x offset, y offset,
    * width and height. It offsets those boxes by the actor position and tests every entry of units
    * through monsterBrain.checkHit, then strikes through monsterBrain.takeHit and records each target once in
    * monsterBrain.heldUnits. Fields such as specialScene, hitPause, holdTicks and chargeAnchorX keep their
    * values between successive calls, so an attack's progress depends on these methods being called
    * repeatedly. Energy and score change only through changeEnergy and addScore, which clamp them.
    */

    /**
     * Runs the moves of one move set. States 18 and 21 arm the special or advance a running
     * charge, and a finished animation returns the actor to state 7 with a step back. Otherwise it
     * queues the next moves and lets hitting boxes of kinds 1, 3 and 4 strike once per state.
     */
    public final void updateState3() {
        switch (player.animation.frameIndex) {
            case 18:
                // && binds tighter than ||, so a cutscene arms the special on its own, even
                // without full energy, key 32 or a clear gameOver.
                if (gold == 100 && hasKey(32) && !gameOver || isCutscene()) {
                    isBlocking = true;
                }
                break;
            case 21:
                if (specialScene != 0) {
                    if (player.animation.mode != 0) {
                        // The charge runs while both chargeTimer and the cap allow it; once either
                        // stops it, the else path clears the overlay images and
                        // player.animation.mode.
                        if (chargeTimer != 0 && chargeLevel != 90) {
                            // Adds 2 on even frames and 8 more on every frame while flag 32 or
                            // a cutscene holds; e.g. from 0 with the flag the level goes 10, 18, 28, …
                            // and is then capped at 90.
                            if (GameManager.frameCount % 2L == 0L) {
                                chargeLevel += 2;
                            }
                            if (hasFlag(32) || isCutscene()) {
                                chargeLevel += 8;
                            }
                            chargeLevel = chargeLevel > 90 ? 90 : chargeLevel;
                            chargeTimer--;
                            return;
                        }
                        chargeTimer = 0;
                        specialScene = 0;
                        overlayImage = null;
                        flashImage = null;
                        player.animation.mode = 0;
                        return;
                    }
                    if (specialScene == 1) {
                        specialScene = 0;
                        overlayImage = null;
                        flashImage = null;
                    }
                    return;
                }
                break;
            default:
                break;
        }
        // The step is 20 in the opposite of the facing value (3 when facing 2, otherwise 2),
        // matching the direction convention used for takeHit below.
        if (isCurrentAnimationDone()) {
            shakePos = 0;
            applyActionState((byte) 7);
            if (player.facing == 2) {
                tryStep(20, 3);
                return;
            }
            tryStep(20, 2);
            return;
        }
        // At the end of a state's animation, the entries for frameIndex + 1 are applied from both
        // move tables, so each table needs an entry past every state reached here.
        if (player.animation.isFinished()) {
            applyMoveSequence(player.animation.frameIndex + 1, combo2Sequence);
            applyMoveSequence(player.animation.frameIndex + 1, airSequence);
        }
        // All targets overlapping in the first hitting frame are struck, because lastHitFrame is
        // only compared once before the loop; later frames of the same state are skipped.
        if (lastHitFrame != player.animation.frameIndex) {
            for (int box = 0; box < player.animation.partCount(); box++) {
                short kind;
                if ((kind = player.animation.partAttr(box, (byte) 1)) == 1 || kind == 3 || kind == 4) {
                    int boxX = player.x + player.animation.partAttr(box, (byte) 2);
                    int boxY = player.y + player.animation.partAttr(box, (byte) 3);
                    short boxWidth = player.animation.partAttr(box, (byte) 4);
                    short boxHeight = player.animation.partAttr(box, (byte) 5);
                    for (int n = 0; n < units.size; n++) {
                        Monster target = (Monster) units.get(n);
                        if (monsterBrain.checkHit(target, 0, boxX, boxY, boxWidth, boxHeight)) {
                            recordHitTarget(target);
                            if (isSolid(target)) {
                                // hitStun and hitPush are indexed by frameIndex, and only targets
                                // passing isSolid receive them.
                                monsterBrain.moveEntity(target, hitStun[player.animation.frameIndex], 0);
                                monsterBrain.moveEntity(target, hitPush[player.animation.frameIndex], player.facing);
                            }
                            int damage;
                            // State 23 uses damage factor 4 instead of 3 and adds the result of
                            // moveEntity to the target's vertical velocity; in a cutscene, the
                            // damage becomes target.health.
                            if (player.animation.frameIndex == 23) {
                                damage = computeDamage(target, 4);
                                if (isCutscene()) {
                                    damage = target.health;
                                }
                                target.y += monsterBrain.moveEntity(target, 50, 1);
                                startShake();
                            } else {
                                damage = computeDamage(target, 3);
                            }
                            monsterBrain.takeHit(target, 0, 0, damage, kind, player.facing == 2 ? 3 : 2, 0, 0);
                            lastHitFrame = player.animation.frameIndex;
                            // Each target struck by an armed state 23 drains 100 energy, and
                            // changeEnergy's floor of 0 absorbs the repeated drains when several
                            // are hit at once.
                            if (isBlocking && player.animation.frameIndex == 23 && !isCutscene()) {
                                changeEnergy(-100);
                            }
                        }
                    }
                }
            }
        }
        // When state 21 finishes, specialScene becomes 3; if the special is armed, a charge also
        // starts from level 0 with DrawUtil.threeSeconds frames and mode 3.
        if (player.animation.frameIndex == 21 && player.animation.isFinished()) {
            if (isBlocking) {
                chargeLevel = 0;
                chargeTimer = DrawUtil.threeSeconds;
                player.animation.mode = 3;
            }
            specialScene = 3;
        }
    }

    // Targets of types 7 to 10 take no hit effects.
    public static boolean isSolid(Monster target) {
        if (target.kind != 7 && target.kind != 8 && target.kind != 9 && target.kind != 10) {
            return true;
        }
        return false;
    }

    /**
     * Drives the rush move. State 0 steps 55 forward once its animation ends. States 1 and 2 sweep
     * kind-5 boxes widened by 55, move 55 per call, and bounce at the charge limit until effectTimer
     * goes negative.
     */
    public final void updateRush() {
        switch (player.animation.frameIndex) {
            case 0:
                if (player.animation.isFinished()) {
                    tryStep(55, player.facing);
                    addAshEffect();
                    return;
                }
                break;
            case 1:
            case 2:
                {
                    if (hitPause != 0) {
                        hitPause--;
                        return;
                    }
                    // Decremented on every call that isn't frozen by hitPause; once it drops below
                    // 0 at a limit, the rush ends in state 15.
                    effectTimer--;
                    // While waiting at a limit, key 32 with enough energy, a cutscene or gameOver
                    // skips the wait; only outside a cutscene it pays action30Cost. When the wait
                    // reaches 0, the actor turns to the other direction and the matching animation
                    // (25 or 24) is set.
                    if (holdTicks != 0) {
                        holdTicks--;
                        if (hasKey(32) && gold >= action30Cost || isCutscene() || gameOver) {
                            holdTicks = 0;
                            if (!isCutscene()) {
                                changeEnergy(-action30Cost);
                            }
                        }
                        if (holdTicks == 0) {
                            if (player.facing == 2) {
                                setDirection((byte) 3);
                                player.animation.setSequenceAndFrame(25, 1, (byte) 3);
                                addAshEffect();
                            } else {
                                setDirection((byte) 2);
                                player.animation.setSequenceAndFrame(24, 1, (byte) 3);
                                addAshEffect();
                            }
                        }
                        if (holdTicks != 0) {
                            return;
                        }
                    }
                    player.animation.mode = 3;
                    for (int box = 0; box < player.animation.partCount(); box++) {
                        short kind;
                        if ((kind = player.animation.partAttr(box, (byte) 1)) == 5) {
                            int boxX = player.x + player.animation.partAttr(box, (byte) 2);
                            int boxY = player.y + player.animation.partAttr(box, (byte) 3);
                            short boxWidth = player.animation.partAttr(box, (byte) 4);
                            short boxHeight = player.animation.partAttr(box, (byte) 5);
                            // Facing left, the widened box reaches 55 further back
                            if (player.facing == 2) {
                                boxX -= 55;
                            }
                            for (int n = 0; n < units.size; n++) {
                                Monster target = (Monster) units.get(n);
                                // A struck target is hidden so later passes skip it, and every
                                // target is made hittable again at the next limit.
                                if (target.hittable && monsterBrain.checkHit(target, 0, boxX, boxY, boxWidth + 55, boxHeight)) {
                                    int damage = computeDamage(target, 5);
                                    monsterBrain.takeHit(target, 0, 0, damage, kind, player.facing == 2 ? 3 : 2, 8, 0);
                                    recordHitTarget(target);
                                    target.hittable = false;
                                    hitPause = 1;
                                    // A hit on the unit with targetId pushes chargeAnchorX 8 further in the
                                    // facing direction, which extends the run; e.g. facing right
                                    // with anchor 100 and range 200, one hit moves the limit from
                                    // 300 to 308.
                                    if (targetId == target.id) {
                                        chargeAnchorX += player.facing == 2 ? -8 : 8;
                                    }
                                }
                            }
                        }
                    }
                    int startX = player.x;
                    tryStep(55, player.facing);
                    // isAtLimit both detects the end of the run and snaps the position onto it.
                    if (isAtLimit(startX)) {
                        for (int n = 0; n < units.size; n++) {
                            Monster target = (Monster) units.get(n);
                            target.hittable = true;
                            // A fireHits of 6 gives each target up to six fire hits, because
                            // updateFire only strikes targets whose fireHits is non-zero and
                            // decrements it per hit.
                            target.fireHits = 6;
                        }
                        if (effectTimer < 0) {
                            holdTicks = 0;
                            hitPause = 0;
                            applyActionState((byte) 15);
                            return;
                        }
                        // Before the next pass there is a 2-frame freeze, then a wait of
                        // DrawUtil.halfSecond calls counted by holdTicks.
                        hitPause = 2;
                        holdTicks = DrawUtil.halfSecond;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Keeps monsterBrain.heldUnits free of duplicates by comparing references in a linear scan before
     * adding.
     */
    private void recordHitTarget(Monster target) {
        for (int n = 0; n < monsterBrain.heldUnits.size; n++) {
            if (monsterBrain.heldUnits.get(n) == target) {
                return;
            }
        }
        monsterBrain.heldUnits.add(target);
    }

    /**
     * Drives the fire move. State 1 waits on specialScene and then turns the actor around. State 2
     * sweeps kind-6 boxes widened by 55 and scatters hit positions randomly, stopping at the
     * charge limit.
     */
    public final void updateFire() {
        switch (player.animation.frameIndex) {
            case 1:
                // When specialScene is 0 it is set to 3 and the call returns; at 1 it is cleared
                // and the actor turns around; any other value leaves the state waiting.
                if (specialScene != 0) {
                    if (specialScene == 1) {
                        specialScene = 0;
                        overlayImage = null;
                        if (player.facing == 2) {
                            setDirection((byte) 3);
                        } else {
                            setDirection((byte) 2);
                        }
                        addAshEffect();
                        return;
                    }
                    break;
                }
                specialScene = 3;
                return;
            case 2:
                {
                    if (hitPause != 0) {
                        hitPause--;
                        return;
                    }
                    player.animation.mode = 3;
                    int startX = player.x;
                    for (int box = 0; box < player.animation.partCount(); box++) {
                        short kind;
                        if ((kind = player.animation.partAttr(box, (byte) 1)) == 6) {
                            int boxX = player.x + player.animation.partAttr(box, (byte) 2);
                            int boxY = player.y + player.animation.partAttr(box, (byte) 3);
                            short boxWidth = player.animation.partAttr(box, (byte) 4);
                            short boxHeight = player.animation.partAttr(box, (byte) 5);
                            // Facing left, the widened box reaches 55 further back
                            if (player.facing == 2) {
                                boxX -= 55;
                            }
                            for (int n = 0; n < units.size; n++) {
                                Monster target = (Monster) units.get(n);
                                // Only targets with a non-zero fireHits count are struck, and
                                // each hit uses one of them up.
                                if (target.fireHits != 0 && monsterBrain.checkHit(target, 0, boxX, boxY, boxWidth + 55, boxHeight)) {
                                    int damage = computeDamage(target, 5);
                                    // Each hit is offset by random amounts in x within -45..45 and
                                    // in y within -45..15.
                                    monsterBrain.takeHit(target, BinaryUtil.randomInt(-45, 45), BinaryUtil.randomInt(-45, 15), damage, kind, player.facing == 2 ? 3 : 2, 8, 0);
                                    recordHitTarget(target);
                                    hitPause = 1;
                                    target.fireHits--;
                                    if (targetId == target.id) {
                                        chargeAnchorX += player.facing == 2 ? -8 : 8;
                                    }
                                }
                            }
                        }
                    }
                    tryStep(55, player.facing);
                    if (player.facing == 2) {
                        // The run continues while the actor moved and is still short of the limit.
                        // A blocked step or passing the limit snaps the actor onto the limit if it
                        // moved, then ends the charge; e.g. facing 2 with anchor 100 and range 40,
                        // a move to 55 is snapped to 60.
                        if (startX != player.x && player.x > chargeAnchorX - chargeRange) {
                            break;
                        }
                        if (startX != player.x) {
                            player.x = chargeAnchorX - chargeRange;
                        }
                        finishCharge();
                        return;
                    }
                    if (startX != player.x && player.x < chargeAnchorX + chargeRange) {
                        break;
                    }
                    if (startX != player.x) {
                        player.x = chargeAnchorX + chargeRange;
                    }
                    finishCharge();
                    break;
                }
            default:
                break;
        }
    }

    private void finishCharge() {
        // Integer.MIN_VALUE serves as a row that the comparisons with target.id should not
        // match, so later hits no longer move chargeAnchorX.
        targetId = Integer.MIN_VALUE;
        strobeNormalFrame = null;
        strobeBrightFrame = null;
        cameraLerping = true;
        flushScreen();
        applyActionState((byte) 0);
    }

    // Clamps the actor to the charge range; true once it stopped or reached the limit.
    private boolean isAtLimit(int startX) {
        // Example: facing 2 with anchor 100 and range 40, a move from 70 to 55 passes 60, so the
        // actor is set to 60 and true is returned; an unchanged position also returns true without
        // snapping.
        if (player.facing == 2) {
            if (startX == player.x || player.x <= chargeAnchorX - chargeRange) {
                if (startX != player.x) {
                    player.x = chargeAnchorX - chargeRange;
                }
                return true;
            }
        } else if (startX == player.x || player.x >= chargeAnchorX + chargeRange) {
            if (startX != player.x) {
                player.x = chargeAnchorX + chargeRange;
            }
            return true;
        }
        return false;
    }

    /**
     * Drives the grab move. States 2 and 3 step half of lockDashDistance (a cutscene's 50 gives 25 per
     * call), and state 3 strikes the grabbed target. Any other state returns to state 0 facing the
     * other way once its animation ends.
     */
    public final void updateGrab() {
        if (isCutscene()) {
            // A cutscene sets lockDashDistance to 50 here, and nothing in this method sets it back.
            lockDashDistance = 50;
        }
        switch (player.animation.frameIndex) {
            case 0:
            case 1:
                return;
            case 2:
                {
                    setSlowMotion(2);
                    tryStep(lockDashDistance >> 1, player.facing);
                    return;
                }
            case 3:
                {
                    setSlowMotion(4);
                    tryStep(lockDashDistance >> 1, player.facing);
                    for (int n = 0; n < units.size; n++) {
                        Monster target;
                        // In a cutscene, every hittable target is thrown, not only the grabbed one;
                        // each thrown target is hidden so it is struck only once.
                        if ((target = (Monster) units.get(n)).hittable && (lockedUnit == target || isCutscene())) {
                            lockedUnit = null;
                            target.hittable = false;
                            int power;
                            // Targets with superArmor 0 that are not type 12 or 13 take their full
                            // maxHealth; the rest take a quarter, e.g. 37 >> 2 = 9.
                            if (target.superArmor == 0 && target.kind != 12 && target.kind != 13) {
                                power = target.maxHealth;
                            } else {
                                power = target.maxHealth >> 2;
                            }
                            monsterBrain.takeHit(target, 0, 0, power, 8, player.facing == 2 ? 3 : 2, 0, 0);
                        }
                    }
                    return;
                }
            default:
                if (isCurrentAnimationDone()) {
                    setSlowMotion(0);
                    if (player.facing == 2) {
                        setDirection((byte) 3);
                    } else {
                        setDirection((byte) 2);
                    }
                    if (isCutscene()) {}
                    applyActionState((byte) 0);
                }
                return;
        }
    }

    public final boolean isCutscene() {
        if (state == 33) {
            return true;
        }
        return false;
    }

    /**
     * Applies energyBonus to every accepted change, loss or gain; e.g. amount -100 with a bonus of
     * 5 applies -95, and the result is then clamped to 0..100.
     */
    public final void changeEnergy(int amount) {
        if (autoFireFlags[2] == 0) {
            return;
        }
        // While WorldMap.cameraLocked is set, losses are dropped but gains still apply.
        if (WorldMap.cameraLocked && amount < 0) {
            return;
        }
        if (confirmed) {
            return;
        }
        int change = amount + energyBonus;
        gold += change;
        gold = gold < 0 ? 0 : gold;
        gold = gold > 100 ? 100 : gold;
    }

    public final void addScore(int amount) {
        points += amount;
        // Score is floored at 0 and has no upper cap.
        points = points < 0 ? 0 : points;
    }

    public final void addBonus(int amount) {
        bonus += amount;
    }

    /**
     * Items 0, 1 and 2 are worth 1, 5 and 10 points, with 1 and 2 also filling buffers 2 and 3.
     * Item 3 gives a bonus and refills item3Refill units without points, and unknown ids score 0.
     * Every id is queued as a message.
     */
    private void applyItem(int item) {
        int points = 0;
        switch (item) {
            case 0:
                points = 1;
                break;
            case 1:
                points = 5;
                fillBuffer(2);
                break;
            case 2:
                points = 10;
                fillBuffer(3);
                break;
            case 3:
                addBonus(1);
                fillBuffer(item3Refill);
                queueMessage((byte) item);
                return;
            default:
                break;
        }
        addScore(points);
        queueMessage((byte) item);
    }

    /**
     * Reports whether the current state id appears anywhere in triggerStates, scanning linearly.
     */
    private boolean isInTriggerState() {
        for (int n = 0; n < triggerStates.length; n++) {
            if (player.animation.frameIndex == triggerStates[n]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles input and the rise of a jump each call. Key 32 jumps to state 2 unless player.mode is
     * 9, with an effect spawned at the cell above the actor when carrying. Otherwise the
     * held-direction walk is tried, and the vertical rise for the current state is taken from the
     * steps tables and applied to y.
     */
    private void updateJumpRise(byte[][] steps) {
        if (player.mode != 9 && hasKey(32)) {
            if (isCarrying()) {
                fileStore.spawnEffect(landingPlatform.id, landingPlatform.code, DrawUtil.pixelToCellX(player.x), DrawUtil.pixelToCellY(player.y - player.height), 0);
            }
            applyActionState((byte) 2);
            return;
        }
        if (tryDoubleJump()) {
            return;
        }
        int rise = 0;
        if (player.animation.frameIndex != 0) {
            // A held direction is dropped when key 16 is pressed while not facing 2, or key 64
            // while not facing 3. While it still holds, a successful step of moveSpeed ends the
            // call.
            if (airborne) {
                if (hasKey(16)) {
                    if (player.facing != 2) {
                        airborne = false;
                    }
                } else if (hasKey(64) && player.facing != 3) {
                    airborne = false;
                }
                if (airborne && tryStep(moveSpeed, player.facing)) {
                    return;
                }
            }
            if (!airborne) {
                tryAirStep();
            }
        }
        switch (player.animation.frameIndex) {
            case 0:
                if (player.animation.isFinished()) {
                    // comboCounter advances on every lookup, so the rows of steps must be long enough
                    // for every index it reaches; a rise of 0 ends the rise in state 24 when
                    // carrying or 7 otherwise.
                    rise = DrawUtil.findNearestSide(player.x, player.y - player.height, player.halfWidth, steps[0][comboCounter++], 0);
                    player.animation.setSequenceAndFrame(player.animation.sequence, 1, (byte) 3);
                    if (rise == 0) {
                        if (isCarrying()) {
                            applyActionState((byte) 24);
                            break;
                        }
                        applyActionState((byte) 7);
                    }
                }
                break;
            case 1:
                if (attackPhase == 0) {
                    attackPhase = 1;
                }
                // Once comboCounter reaches 2, it restarts at 0 and the lookups switch to steps[1]
                // with animation attribute 2; state 2 then stops at comboCounter 3.
                if (comboCounter == 2) {
                    comboCounter = 0;
                    rise = DrawUtil.findNearestSide(player.x, player.y - player.height, player.halfWidth, steps[1][comboCounter++], 0);
                    player.animation.setSequenceAndFrame(player.animation.sequence, 2, (byte) 3);
                } else {
                    rise = DrawUtil.findNearestSide(player.x, player.y - player.height, player.halfWidth, steps[0][comboCounter++], 0);
                }
                if (rise == 0) {
                    if (isCarrying()) {
                        applyActionState((byte) 24);
                        break;
                    }
                    applyActionState((byte) 7);
                }
                break;
            case 2:
                if (comboCounter == 3) {
                    if (isCarrying()) {
                        applyActionState((byte) 24);
                        return;
                    }
                    applyActionState((byte) 7);
                    return;
                }
                if ((rise = DrawUtil.findNearestSide(player.x, player.y - player.height, player.halfWidth, steps[1][comboCounter++], 0)) == 0) {
                    if (isCarrying()) {
                        applyActionState((byte) 24);
                        break;
                    }
                    applyActionState((byte) 7);
                }
                break;
            default:
                break;
        }
        // The rise is subtracted, so a positive rise moves the actor up, and hitsObstacle then
        // checks that same offset.
        player.y -= rise;
        hitsObstacle(0, rise);
    }

   /*
    * Holds the shared game state: the player, unit and item lists, images, sound settings and
    * progress flags. Around that state it drives player action changes, scene changes, staged level
    * loading, a modal popup and music playback. applyActionState prepares fields for an action id and
    * then usually calls setActorState on the player with a facing. setSceneState writes the state
    * byte and loads or drops that scene's resources. advanceGameStage runs one loading step per call,
    * indexed by loadStep. A popup flows through showPopup, then drawPopup (which grows the panel
    * over four frames), then handlePopupInput, and closes through hidePopup.
    */

    /**
     * 设置动作状态
     */
    public final void applyActionState(byte actionId) {
        // Cases that break reach the final setActorState with the current facing. Cases that
        // return either call it themselves, with their own facing or state id, or skip it
        // entirely, as in action 12 with no enemy or action 30 without enough gold.
        switch (actionId) {
            case 0:
            case 20:
                patternStep = 0;
                setActorState(player, actionId, player.facing);
                confirmed = false;
                return;
            case 2:
                followUpArmed = false;
                blockFlag = false;
                pendingState = 0;
                setActorState(player, actionId, player.facing);
                applyMoveSequence(0, attackSequence);
                return;
            case 3:
            case 23: {
                final byte facing;
                // Flag 0x0002 gives facing 2 and 0x0008 gives facing 3, checked in that order, so
                // 0x0002 wins when both are held. With neither, the current facing is kept.
                if (hasFlag(0x0002)) {
                    facing = 2;
                } else if (hasFlag(0x0008)) {
                    facing = 3;
                } else {
                    facing = player.facing;
                }
                comboCounter = 0;
                patternStep = 0;
                setActorState(player, actionId, facing);
                addAshEffect();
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
                setActorState(player, actionId, player.facing);
                return;
            case 7:
            case 24:
                setActorState(player, actionId, player.facing);
                confirmed = false;
                return;
            case 9:
            case 10:
                patternStep = 0;
                // Snaps the player onto the hit cell: x is the cell's pixel x plus 8, and y gets
                // +16 for action 9 or +29 for action 10. For a cell at pixel y 64 that gives 80 or
                // 93.
                player.x = DrawUtil.cellToPixelX(DrawUtil.hitColumn) + 8;
                if (actionId == 9) {
                    player.y = DrawUtil.cellToPixelY(DrawUtil.hitRow) + 16;
                } else {
                    player.y = DrawUtil.cellToPixelY(DrawUtil.hitRow) + 32 - 3;
                }
                attackPhase = 0;
                patternStep = 0;
                // -1 marks that no direction has been recorded yet for this action.
                pushStartFrame = -1;
                setActorState(player, actionId, player.facing);
                flushScreen();
                return;
            case 11:
                // Both branches shift x 3 pixels left of the action 9 position; only the y offset
                // differs, 26 versus 16.
                if (crouchState == 0) {
                    player.x = DrawUtil.cellToPixelX(DrawUtil.hitColumn) + 8 - 3;
                    player.y = DrawUtil.cellToPixelY(DrawUtil.hitRow) + 16 + 10;
                } else {
                    player.x = DrawUtil.cellToPixelX(DrawUtil.hitColumn) + 8 - 3;
                    player.y = DrawUtil.cellToPixelY(DrawUtil.hitRow) + 16;
                }
                setActorState(player, actionId, player.facing);
                return;
            case 12:
                followUpArmed = false;
                blockFlag = false;
                // Without an active enemy on the level, action 12 changes nothing beyond the two
                // flags cleared above.
                if (hasActiveEnemyOnLevel()) {
                    lastHitFrame = -1;
                    isBlocking = false;
                    setActorState(player, actionId, player.facing);
                    applyMoveSequence(0, combo2Sequence);
                    applyMoveSequence(0, airSequence);
                }
                return;
            case 13:
                followUpArmed = false;
                blockFlag = false;
                // findNearestTarget runs first, so even in state 33 it updates chargeRange and the
                // target centre before the action starts.
                if (!findNearestTarget() && state != 33) {
                    return;
                }
                setActorState(player, actionId, player.facing);
                for (int i = 0; i < this.units.size; i++) {
                    ((Monster) this.units.get(i)).hittable = true;
                }
                // The effect lasts skill 5 times halfSecond plus 10; with skill 2 and a halfSecond of
                // 4 that is 18. A cutscene overrides it with 12.
                this.effectTimer = getSkillValue(5) * DrawUtil.halfSecond + 10;
                if (isCutscene()) {
                    this.effectTimer = 12;
                }
                strobeStep = strobeReload;
                strobeNormalFrame = BinaryUtil.loadImage("/effect/agrb_01");
                strobeBrightFrame = BinaryUtil.loadImage("/effect/agrb_02");
                return;
            case 15:
                setActorState(player, actionId, player.facing);
                return;
            case 16:
                setActorState(player, actionId, player.facing);
                for (int i = 0; i < this.units.size; i++) {
                    Monster unit = (Monster) this.units.get(i);
                    unit.hittable = true;
                }
                for (int i = 0; i < this.units.size; i++) {
                    Monster unit = (Monster) this.units.get(i);
                    unit.enabled = false;
                }
                // The highlight plays sequence 1 when facing 2 and sequence 0 otherwise.
                if (lightEffectEnabled) {
                    this.specialMoveFlash = DrawUtil.loadAnimation("/effect/onetotwoLight");
                    this.specialMoveFlash.setSequence(player.facing == 2 ? 1 : 0, (byte) 0);
                }
                return;
            case 17: {
                strobeStep = strobeReload;
                // The back buffer is 240 by 293, the same area drawPopup centres its panel in, and
                // initBanner draws into it.
                backBuffer = BinaryUtil.createImage(240, 293);
                strobeNormalFrame = BinaryUtil.loadImage("/effect/agrb_01");
                strobeBrightFrame = BinaryUtil.loadImage("/effect/agrb_02");
                initBanner(backBuffer);
                // The impact point is 27 pixels ahead of the player on its facing side and 56
                // pixels above it, converted to screen coordinates.
                final int impactX = player.x + (player.facing == 2 ? -27 : 27);
                cameraShake.reset(impactX - WorldMap.cameraX, player.y -
                        WorldMap.cameraY - 56, 0xff0000);
                setActorState(player, actionId, player.facing);
                for (int i = 0; i < units.size; i++) {
                    ((Monster) units.get(i)).enabled = false;
                }
                return;
            }
            case 18:
                for (int i = 0; i < this.units.size; i++) {
                    ((Monster) this.units.get(i)).hittable = true;
                }
                setActorState(player, actionId, player.facing);
                return;
            case 25:
                setActorState(player, actionId, player.facing);
                return;
            case 27:
                cursorY = (byte) 1;
                fadeFrame = (byte) 0;
                // Falls to the shared setActorState after setting the death text and resetting
                // cursorY and fadeFrame.
                deathMessage = "你已经死了。。。";
                break;
            case 30:
                // Only when the ability is enabled and gold covers action30Cost does the action start;
                // the cost is then taken through changeEnergy with a negative amount.
                if (abilityFlags[6][0] != 0 && gold >= action30Cost) {
                    setActorState(player, actionId, player.facing);
                    changeEnergy(-this.action30Cost);
                    return;
                }
                // A shortfall switches to state 50 only when every tutorial-style condition holds;
                // otherwise the key press is silently ignored.
                if (canAdvance && abilityFlags[6][0] != 0 &&
                        gold < this.action30Cost && pageStatus[2][4] == (byte) 1
                        && pageStatus[1][4] == (byte) 0 && !autoPending) {
                    setState((byte) 50, 1);
                }
                return;
            case 31:
                if (abilityFlags[8][0] != 0 && gold >= action31Cost) {
                    setActorState(player, actionId, player.facing);
                    changeEnergy(-action31Cost);
                    return;
                }
                if (canAdvance && abilityFlags[8][0] != 0 &&
                        gold < action31Cost && pageStatus[2][4] == (byte) 1
                        && pageStatus[1][4] == (byte) 0 && !autoPending) {
                    setState((byte) 50, 1);
                }
                return;
            case 32:
                if (abilityFlags[2][0] != 0 && gold >= 50) {
                    // The cooldown is (100 minus skill 2) percent of threeSeconds, so a skill of 20
                    // keeps 80 percent of it.
                    attackCooldown = DrawUtil.percentOf(DrawUtil.threeSeconds, 100 - getSkillValue(2));
                    changeEnergy(-50);
                    // The offset is not symmetric: 17 pixels back when facing 2, 24 pixels forward
                    // otherwise.
                    final int impactX =
                            player.facing == 2 ? player.x - 17
                                    : player.x + 24;
                    cameraShake.reset(impactX - WorldMap.cameraX, player.y -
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
                setActorState(player, actionId, player.facing);
                flushScreen();
                return;
            case 36:
                break;
            case 43:
            case 44:
                setActorState(player, actionId, player.facing);
                return;
            case 46:
                patternStep = 0;
                player.x = DrawUtil.cellToPixelX(DrawUtil.hitColumn) + 8;
                // Like action 9, but y moves 24 pixels up from the current position instead of
                // snapping to the cell, and the actor is put in state 9, not 46.
                player.y -= 24;
                attackPhase = 0;
                patternStep = 0;
                pushStartFrame = -1;
                setActorState(player, 9, player.facing);
                flushScreen();
                return;
            default:
                return;
        }
        setActorState(player, actionId, player.facing);
    }

    /**
     * Whether any active enemy is on the current level.
     *
     * @return {@code true} if present
     */
    private boolean hasActiveEnemyOnLevel() {
        // An enemy counts when its health is nonzero and its id equals targetId. In
        // state 33 the level check is skipped.
        for (int i = 0; i < this.units.size; i++) {
            final Monster enemy = (Monster) this.units.get(i);
            if (enemy.health != 0 && (targetId == enemy.id || state == 33)) {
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
        // Distance is horizontal only, |player.x - enemy.x|. In state 33 every unit
        // qualifies regardless of the other checks.
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < this.units.size; i++) {
            final Monster enemy = (Monster) this.units.get(i);
            if (state == 33 || (enemy.health != 0 && targetId == enemy.id &&
                    enemy.action != 20 && enemy.animation.partCount() != 0)) {
                final int dist = Math.abs(player.x - enemy.x);
                if (bestDist > dist) {
                    // Each player frame whose value 1 is 0 rewrites chargeRange as (target frame value 4
                    // + 40) / 2 + 30, so the last such frame wins. A value of 20 gives 30 + 30 =
                    // 60.
                    for (int j1 = 0; j1 < player.animation.partCount(); j1++) {
                        if (player.animation.partAttr(j1, (byte) 1) == 0) {
                            chargeRange = (enemy.animation.partAttr(j1, (byte) 4) + 40) >> 1;
                            chargeRange = chargeRange + 30;
                            chargeAnchorX = enemy.x;
                            cameraPointX = chargeAnchorX;
                            cameraPointY = enemy.y;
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
                pointMenuRequested = true;
                flushScreen();
                return;
            // Resetting loadStep makes advanceGameStage start again from step 0. The old stage is
            // released only if a player exists, and the tip screen is built only when hasLoaded is
            // false.
            case 29:
                this.state = state;
                loadStep = 0;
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
                // The cutscene starts with its bars growing from 0.
                cutscenePhase = 0;
                letterboxHeight = 0;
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
                chapterMenu.loadChapter();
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
                titleBackground = BinaryUtil.loadImage("/logo/main_menu");
                titleMenuImage = BinaryUtil.loadImage("/logo/font");
                titleTextImage = BinaryUtil.loadImage("/logo/timu");
                titlePage = 0;
                titleCursor = 0;
                stageMode = 3;
                loadSettings();
                playMusic(1);
                levelLoader = null;
                flushScreen();
                return;
            case 45:
                this.state = 45;
                // The camera target is the player x minus 120, clamped to the range 0 to mapWidth
                // - 240. cameraPanStep is a quarter of the remaining distance: with the camera at 80
                // and the target at 0 it is 20.
                int mapNextX = (player.x - 120) < 0 ? 0 : (player.x - 120);
                if (mapNextX > WorldMap.mapWidth - 240) {
                    mapNextX = WorldMap.mapWidth - 240;
                }
                this.cameraPanStep = Math.abs(WorldMap.cameraX - mapNextX) >> 2;
                flushScreen();
                break;
            default:
                break;
        }
    }

    public final void loadUiImages() {
        this.bannerImage = BinaryUtil.loadImage("/ui/ui_bg");
        this.softKeyImage = BinaryUtil.loadImage("/enemy/ui5");
        bannerRevealRows = 0;
    }

    /**
     * Setting popupOpenStep to 0 restarts the four-frame opening in drawPopup. The panel height
     * popupHeight is the laid-out text height plus 30 for margins and buttons.
     */
    public final void showPopup(final int type, final String text) {
        this.popupType = type;
        popupOpen = true;
        popupOpenStep = 0;
        if (overlayImage == null) {
            overlayImage = BinaryUtil.loadImage("/ui/type_icon");
        }
        background.setText(text);
        background.layout(PointMenuScreen.font, 4, 185, 240);
        popupHeight = background.getTotalHeight() + 30;
    }

    private void handlePopupInput() {
        // Keys are ignored until the panel has finished opening.
        if (popupOpenStep != 4) {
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
                    PointMenuScreen.systemMenuItems[0] = "声音 开";
                    break;
                // Chains into popup 5 with pointMenu.messages[6] and returns before hidePopup, so the
                // new popup stays open.
                case 4:
                    heroTitle = pointMenu.pendingTitle;
                    showPopup(5, pointMenu.messages[6]);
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
                    if (musicPlayer != null) {
                        musicPlayer.stop();
                    }
                    PointMenuScreen.systemMenuItems[0] = "声音 关";
                    break;
                default:
                    break;
            }
            hidePopup();
        }
    }

    /**
     * pointMenu is dropped and the menu index reset before the stage is released and the main menu
     * scene is entered.
     */
    private void resetToMenu() {
        loadingSave = false;
        pointMenu = null;
        PointMenuScreen.selectedTab = 0;
        releaseStage();
        setSceneState((byte) 40);
    }

    private void hidePopup() {
        popupOpen = false;
        overlayImage = null;
    }

    private void drawPopup() {
        // Top edge that centres the final panel in the 293-pixel-high area.
        final int yPos = (293 - popupHeight) >> 1;

        if (popupOpenStep != 4) {
            // Opening frames draw a centred panel at 1/4, 1/3 and 1/2 of full size: widths 50, 66
            // and 100. At index 3 it still draws 100 wide before reaching 4.
            final int panelWidth = 200 / (4 - popupOpenStep);
            final int panelHeight = popupHeight / (4 - popupOpenStep);
            drawPanel((240 - panelWidth) >> 1, (293 -
                    panelHeight) >> 1, panelWidth, panelHeight);
            ++popupOpenStep;
        } else {
            drawPanel(20, yPos, 200, popupHeight);
            background.color = 0xffffff;
            background.draw(GameManager.graphics, 1, 25, yPos + 5);
            background.color = 0;
            // The state 0 button is anchored at the right edge x 214 and the state 1 button at the
            // left x 25, both 6 pixels above the panel bottom.
            drawOkCancelButton(214, (yPos + popupHeight) - 6, 0x0000);
            drawOkCancelButton(25, (yPos + popupHeight) - 6, 0x0001);
        }
    }

    /**
     * Sizes below 26 by 22 are raised so that the inner edge lengths, size minus the two 13 by 11
     * corners, never go negative.
     */
    private void drawPanel(int x, int y, int width, int height) {
        if (width < 0x001A) {
            width = 0x001A;
        }
        if (height < 0x0016) {
            height = 0x0016;
        }
        final int innerWidth = width - 26;
        final int innerHeight = height - 22;
        /**4 corners*/
        BinaryUtil.drawRegionAt(overlayImage, 22, 46, 13, 11, (byte) 0, x, y);
        BinaryUtil.drawAnchored(overlayImage, 22, 46, 13, 11, (byte) 1,
                x + width, y, 1);
        BinaryUtil.drawAnchored(overlayImage, 22, 46, 13, 11, (byte) 2, x, y +
                height, 2);
        BinaryUtil.drawAnchored(overlayImage, 22, 46, 13, 11, (byte) 3,
                x + width, y + height, 3);
        /**4 borders*/
        int innerColor = 0x000D0D0D;
        int borderColor = 0x00F8F870;

        // Each edge is two one-pixel lines, the dark inner colour on the outside and the border
        // colour just inside it.
        DrawUtil.drawFramedRect(x + 13, y + 1, innerWidth, 1, innerColor);
        DrawUtil.drawFramedRect(x + 13, y + 2, innerWidth, 1, borderColor);
        DrawUtil.drawFramedRect(x + 13, y + height - 2, innerWidth, 1, innerColor);
        DrawUtil.drawFramedRect(x + 13, y + height - 3, innerWidth, 1, borderColor);
        DrawUtil.drawFramedRect(x + 1, y + 11, 1, innerHeight, innerColor);
        DrawUtil.drawFramedRect(x + 2, y + 11, 1, innerHeight, borderColor);
        DrawUtil.drawFramedRect(x + width - 2, y + 11, 1, innerHeight, innerColor);
        DrawUtil.drawFramedRect(x + width - 3, y + 11, 1, innerHeight, borderColor);
        /**center*/
        //* Middle background color.
        DrawUtil.drawFramedRect(x + 3, y + 3, width - 6, height - 6, 0x000D0D0D);
    }

    private void releaseImages() {
        bannerImage = null;
        softKeyImage = null;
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
        int labelHeight = 21;

        BinaryUtil.drawAnchoredOffset(image,
                0, 0, 39, labelHeight, 0,
                320, 2);

        labelHeight = 21;
        BinaryUtil.drawAnchoredOffset(image,
                39, 0, 40, labelHeight, 240,
                320, 3);
    }

    /**
     * Draws an ok/cancel button.
     *
     * @param x        the x
     * @param y        the y
     * @param button   the button
     */
    private void drawOkCancelButton(final int x, final int y, final int button) {
        // Loaded on first use, so drawPopup works even after releaseImages cleared it.
        if (softKeyImage == null) {
            softKeyImage = BinaryUtil.loadImage("/ui/OKCancel");
        }
        switch (button) {
            case 0:
                BinaryUtil.drawAnchored(softKeyImage, 0, 0,
                        softKeyImage.getWidth(), 10, (byte) 0, x, y, 3);
                return;
            case 1:
                BinaryUtil.drawAnchored(softKeyImage, 0,
                        11, softKeyImage.getWidth(), 10, (byte) 0, x, y, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Modes 2 and 3 swap to sequences 3 and 2; modes 0 and 1 map to themselves, and any other mode
     * plays sequence 0. The raw mode is stored in state either way.
     */
    public static void setItemAnimation(final Fixture item,
            final int itemMode) {
        item.state = (byte) itemMode;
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
     * oneSecond.
     */
    public static void initItem(final Fixture item,
            final int itemMode) {
        item.state = (byte) itemMode;
        item.animation.setSequence(itemMode, (byte) 0);
        item.speed = DrawUtil.oneSecond;
    }

    /**
     * Linear scan matching on the defense field; returns the first match, or null when none
     * matches or the list is empty.
     */
    public static Fixture findItemById(final int id,
            final ObjectList list) {
        Fixture item;

        for (int i = 0; i < list.size; i++) {
            item = (Fixture) list.get(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    private void advanceGameStage() {
        // loadStep rises by one on every call, but only values 0, 1, 15 and 20 do work; the calls
        // in between are idle frames, so loading spreads over 21 calls.
        switch (loadStep) {
            case 0x0000:
                Grid.frameCount = 0x0000;
                chapterMenu = new ChapterMenu(this);
                monsterBrain = new MonsterBrain(this);
                DrawUtil.pixelBuffer = null;
                if (gcEnabled) {
                    System.gc();
                }
                break;
            case 0x0001:
                if (skippingIntro) {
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
                    skippingIntro = false;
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
                // image and tip text and sets mapNameWidth to the map name width plus 8.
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
                    chapterMenu.mapNameWidth =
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
        ++loadStep;
    }

    /**
     * Remembers the music id and plays it when sound is on.
     */
    public final void playMusic(final int musicId) {
        // The id is stored even when sound is off, so popup type 3 can replay it later. The path
        // is built as /music/<musicId>.mid, for example /music/3.mid, and the player is created on first
        // use.
        this.currentMusic = musicId;
        if (!soundOn) {
            return;
        }
        if (musicPlayer == null) {
            musicPlayer = new MusicPlayer();
        }
        final String midiPath = new StringBuffer().append("/music/").append(musicId).append(".mid").toString();
        musicPlayer.load(midiPath);
        musicPlayer.play();
    }

    public static void flushScreen() {
        GameManager.keys.reset();
    }

    /**
     * airSequence moves the player up by the distance findNearestSide returns. Other sequences
     * move horizontally: for facing 2 a negative value steps toward 3, otherwise toward 2, and
     * facing 3 is the mirror. For example, facing 2 with -4 gives tryStep(4, 3). Other
     * alignments do nothing.
     */
    private void applyMoveSequence(final int frame, final byte[] sequence) {
        if (sequence == airSequence) {
            final int dist = DrawUtil.findNearestSide(player.x, player.y - player.height, player.halfWidth, Math.abs(sequence[frame]), 0);
            player.y -= dist;
            return;
        }
        switch (player.facing) {
            case 2:
                if (sequence[frame] < 0) {
                    tryStep(Math.abs(sequence[frame]), 3);
                    return;
                }
                tryStep(Math.abs(sequence[frame]), 2);
                return;
            case 3:
                if (sequence[frame] < 0) {
                    tryStep(Math.abs(sequence[frame]), 2);
                    return;
                }
                tryStep(Math.abs(sequence[frame]), 3);
                break;
            default:
                break;
        }
    }

    private boolean tryDoubleJump() {
        // Every path returns false; the effect is the state change. It needs auto-fire enabled, no
        // carried item, attackPhase 1 and one of flags 0x0004, 0x0002 or 0x0008 held.
        if (autoFireFlags[0x0000] != 0x0000 && !isCarrying()) {
            if (this.attackPhase != 0x0001) {
                return false;
            }
            if (!hasFlag(0x0004) && !hasFlag(0x0002) && !hasFlag(0x0008)) {
                return false;
            }
            this.attackPhase = 0x0002;
            applyActionState((byte) 0x0003);
            // Restarts the current animation from frame 0.
            player.animation.setSequenceAndFrame(player.animation.sequence, 0x00000000, (byte) 0);
            if (hasFlag(0x0002) || hasFlag(0x0008)) {
                this.airborne = true;
            }
        } else {
            return false;
        }
        return false;
    }

    private boolean tryAirStep() {
        // The current frame is saved so that turning to face 2 (key 16) or 3 (key 64) keeps the
        // animation position instead of restarting it. The result is tryStep's; with neither key
        // held it returns false.
        int frame = player.animation.frameIndex;
        if (hasKey(16)) {
            setActorState(player, player.mode, (byte) 2);
            player.animation.setSequenceAndFrame(player.animation.sequence, frame, player.animation.mode);
            return tryStep(moveSpeed, player.facing);
        } else if (hasKey(64)) {
            setActorState(player, player.mode, (byte) 3);
            player.animation.setSequenceAndFrame(player.animation.sequence, frame, player.animation.mode);
            return tryStep(moveSpeed, player.facing);
        }
        return false;
    }

   /*
    * Runs the player's movement, collision and scene drawing for one level, plus the object lists
    * these steps read. Horizontal steps go through tryStep, which first asks hitsObstacle and
    * hitsFootprint for blocking tiles and otherwise moves the player. Vertical steps go through
    * walkAlongPattern, which limits each step with clampMoveDistance against the boxes in boxList and
    * the blocks in blockList. setActorState maps a mode and facing to an animation id, and
    * drawScene aims the view at the player, runs the draw passes in a fixed order into a back buffer,
    * then scales and blits it. All of this shares the player's x/y as horizontal and
    * vertical pixel position, and reads the static WorldMap.cameraLocked flag, which switches
    * movement to a plain 240-pixel-wide field with no tile checks.
    */

    /**
     * Steps distance pixels toward direction (2 toward smaller x, 3 toward larger x).
     * hitsObstacle takes them in the opposite order. Returns true only when the step is blocked
     * outright.
     */
    public final boolean tryStep(int distance, int direction) {
        if (hitsObstacle(direction, distance)) {
            // A blocked step also ends the airborne flag.
            this.airborne = false;
            return true;
        }
        switch (direction) {
            case 2:
                if (WorldMap.cameraLocked) {
                    // While cameraLocked, the player moves by exactly distance and is then held within
                    // halfWidth of both edges of a 240-pixel field. Example: x 10, halfWidth
                    // 8, step 15 gives -5; -5 - 8 < 0, so x becomes 8.
                    this.player.x -= distance;
                    this.player.x = this.player.x - this.player.halfWidth < 0 ? this.player.halfWidth : this.player.x;
                    break;
                }
                // Otherwise the distance is cut three times in a row, each limit receiving the
                // previous result as the requested distance. The first limit starts at the leading
                // edge (x - halfWidth); the second probes a fixed 15 pixels ahead.
                int leftTileGap = DrawUtil.findNearestVertical(this.player.x - this.player.halfWidth, this.player.y, this.player.height, distance, direction, 1);
                int leftPlatformGap = findNearestPlatformDistance(this.player.x - 15, this.player.y, this.player.height, leftTileGap, direction);
                int leftWallGap = findWallDistance(this.player.x - this.player.halfWidth, leftPlatformGap, direction);
                this.player.x -= leftWallGap;
                break;
            case 3:
                if (WorldMap.cameraLocked) {
                    this.player.x += distance;
                    this.player.x = this.player.x + this.player.halfWidth > 240 ? 240 - this.player.halfWidth : this.player.x;
                    break;
                }
                // Mirror of the left-hand case, measured from the right edge, x + halfWidth.
                int rightTileGap = DrawUtil.findNearestVertical(this.player.x + this.player.halfWidth, this.player.y, this.player.height, distance, direction, 1);
                int rightPlatformGap = findNearestPlatformDistance(this.player.x + 15, this.player.y, this.player.height, rightTileGap, direction);
                int rightWallGap = findWallDistance(this.player.x + this.player.halfWidth, rightPlatformGap, direction);
                this.player.x += rightWallGap;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Scans from y and from y - offset and returns the smaller of the two results, so the nearer
     * obstruction along either line wins.
     */
    private static int minClearance(int x, int y, int offset, int distance, int direction) {
        return Math.min(DrawUtil.scanForBlock(x, y, distance, direction, 1), DrawUtil.scanForBlock(x, y - offset, distance, direction, 1));
    }

    private boolean checkLedge(boolean downward, int distance) {
        // Returns false in the same modes that hitsObstacle skips: while cameraLocked, in modes
        // 12, 13, 25, 4, 5, 16, 17 and 18, and while carrying.
        if (WorldMap.cameraLocked || this.player.mode == 12 || this.player.mode == 13 || isCarrying() || this.player.mode == 25 || this.player.mode == 4 || this.player.mode == 5 || this.player.mode == 16 || this.player.mode == 17 || this.player.mode == 18) {
            return false;
        }
        if (downward) {
            // With downward true, tests the tile distance pixels below the feet for type 3 and records
            // its cell in DrawUtil.hitRow/hitColumn for the caller.
            if (DrawUtil.tileAtPixel(this.player.x, this.player.y + distance) == 3) {
                DrawUtil.hitRow = DrawUtil.pixelToCellX(this.player.y + distance);
                DrawUtil.hitColumn = DrawUtil.pixelToCellY(this.player.x);
                return true;
            }
        } else {
            // With downward false, scans for type 3 at three heights (anchorY[1], the feet, and
            // anchorY[1] + anchorY[2]). A scan that returns Integer.MAX_VALUE counts as a hit.
            if (DrawUtil.scanForBlock(this.player.x, anchorY[1], distance, 0, 3) == Integer.MAX_VALUE || DrawUtil.scanForBlock(this.player.x, this.player.y, distance, 0, 3) == Integer.MAX_VALUE || DrawUtil.scanForBlock(this.player.x, anchorY[1] + anchorY[2], distance, 0, 3) == Integer.MAX_VALUE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the step is blocked by type-11 tiles. As in checkLedge, a scan result of
     * Integer.MAX_VALUE means a hit. Some branches also call applyActionState before returning.
     */
    private boolean hitsObstacle(int direction, int distance) {
        if (WorldMap.cameraLocked || this.player.mode == 12 || this.player.mode == 13 || isCarrying() || this.player.mode == 25 || this.player.mode == 4 || this.player.mode == 5 || this.player.mode == 16 || this.player.mode == 17 || this.player.mode == 18) {
            return false;
        }
        switch (direction) {
            case 0:
                // In mode 3 the upward scan uses distance >> 4 (32 becomes 2) at three x positions
                // 3 pixels apart (-3, 0, +3). Any hit calls applyActionState(9).
                if (this.player.mode == 3) {
                    for (int diff = -1; diff < 2; diff++) {
                        if (DrawUtil.scanForBlock(this.player.x + (diff * 3), anchorY[1], distance >> 4, direction, 11) == Integer.MAX_VALUE) {
                            applyActionState((byte) 9);
                            return true;
                        }
                    }
                    break;
                } else if (this.player.mode == 9 && DrawUtil.scanForBlock(this.player.x, anchorY[1], distance, direction, 11) == Integer.MAX_VALUE) {
                    return true;
                }
                break;
            case 1:
                if (this.player.mode == 9) {
                    if (DrawUtil.scanForBlock(this.player.x, this.player.y, distance, direction, 11) == Integer.MAX_VALUE) {
                        return true;
                    }
                    break;
                } else {
                    // Outside mode 9, the downward check probes the same three columns from the
                    // feet, and a hit calls applyActionState(9).
                    for (int diff2 = -1; diff2 < 2; diff2++) {
                        if (DrawUtil.scanForBlock(this.player.x + (diff2 * 3), this.player.y, distance, direction, 11) == Integer.MAX_VALUE) {
                            applyActionState((byte) 9);
                            return true;
                        }
                    }
                    break;
                }
            case 2:
                // Sideways checks start 3 pixels toward the step and probe every footOffsets
                // height. A hit calls applyActionState(46).
                if (hitsFootprint(this.player.x - 3, 2, distance)) {
                    applyActionState((byte) 46);
                    return true;
                }
                break;
            case 3:
                if (hitsFootprint(this.player.x + 3, 3, distance)) {
                    applyActionState((byte) 46);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Turns a direction into ladder movement: 0 (up) stores the facing, 1 steps down, and 2/3 step sideways
     * by 15.
     */
    private void moveOnLadder(int direction) {
        switch (direction) {
            case 0:
                // The facing is kept only while frameIndex is 0 or 2; the animation's mode is
                // reset at the same time.
                if (this.player.animation.frameIndex == 0 || this.player.animation.frameIndex == 2) {
                    this.pushStartFrame = this.player.animation.frameIndex;
                    this.player.animation.mode = 0;
                    return;
                }
                return;
            case 1:
                if (!hitsObstacle(direction, 10)) {
                    // When the downward check over 10 pixels finds no more ladder, the player
                    // steps off: dropped by findNearestSide (asking for 22, stopping on the
                    // floor) and applyActionState(7). Otherwise the climb goes 10 down.
                    this.player.y += DrawUtil.findNearestSide(this.player.x, this.player.y, this.player.halfWidth, 22, 1);
                    applyActionState((byte) 7);
                    return;
                }
                this.player.y += 10;
                return;
            case 2:
            case 3:
                this.player.facing = (byte) direction;
                this.doubleTapFacing = direction;
                // Saving the old x shows whether tryStep really moved the player. Only an actual
                // move triggers the vertical settle and applyActionState(7).
                int startX = this.player.x;
                tryStep(15, this.player.facing);
                if (startX != this.player.x) {
                    this.player.y += DrawUtil.findNearestSide(this.player.x, this.player.y, this.player.halfWidth, 22, 1);
                    applyActionState((byte) 7);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private boolean hitsFootprint(int x, int direction, int distance) {
        for (int i = 0; i < this.footOffsets.length; i++) {
            if (DrawUtil.scanForBlock(x, this.player.y - this.footOffsets[i], distance, direction, 11) == Integer.MAX_VALUE) {
                return true;
            }
        }
        return false;
    }

    public final void walkAlongPattern(byte[] pattern) {
        if (isNoMoveType() || WorldMap.cameraLocked) {
            return;
        }
        // pattern[patternStep] is the requested vertical step. It is limited first by tiles
        // (findNearestSide), then by the boxes and blocks under the player's width, which is
        // x ± halfWidth.
        int tileStep = DrawUtil.findNearestSide(this.player.x, this.player.y, this.player.halfWidth, pattern[this.patternStep], 1);
        int step = clampMoveDistance(this.player.x - this.player.halfWidth, this.player.y, this.player.halfWidth << 1, tileStep);
        if (WorldMap.cameraLocked && this.player.y + step > this.heroTopY) {
            step = this.heroTopY - this.player.y;
        }
        if (step != 0) {
            // Example: with a pattern of length 4, the index goes 0,1,2,3 and then stays at 3 for
            // as long as the player keeps moving.
            this.patternStep = this.patternStep == pattern.length - 1 ? pattern.length - 1 : this.patternStep + 1;
        }
        if (step != 0) {
            int startY = this.player.y;
            this.player.y += step;
            // While moving, applyActionState is called with 24 while carrying and 7 otherwise,
            // except in the modes that canWalk excludes.
            if (canWalk()) {
                if (isCarrying()) {
                    applyActionState((byte) 24);
                } else {
                    applyActionState((byte) 7);
                }
            }
            // The position is capped at WorldMap.mapHeight after the state change. The capped
            // change is what gets added to the fall total.
            this.player.y = this.player.y > WorldMap.mapHeight ? WorldMap.mapHeight : this.player.y;
            this.fallDistance += this.player.y - startY;
        } else if (this.player.mode == 7 || this.player.mode == 24) {
            // When no step is possible in mode 7 or 24, the landing animation is allowed to
            // finish. Once it does, the carrying state (20) or idle (0) is chosen and a long fall is passed
            // on to addAshEffect. Example: steps of 30, 30 and 20 give 80, which is over 70.
            if (this.player.animation.frameIndex != this.player.animation.lastFrame(this.player.animation.sequence)) {
                this.player.animation.setSequenceAndFrame(this.player.animation.sequence, 2, (byte) 0);
            }
            if (this.player.animation.isFinished()) {
                this.attackPhase = 0;
                this.airborne = false;
                if (isCarrying()) {
                    applyActionState((byte) 20);
                } else {
                    applyActionState((byte) 0);
                }
                if (this.fallDistance > 70) {
                    addAshEffect();
                }
                this.fallDistance = 0;
            }
        }
    }

    private boolean canWalk() {
        // False in modes 2, 4, 5, 16 and 27. walkAlongPattern checks this before it calls
        // applyActionState.
        return (this.player.mode == 2 || this.player.mode == 4 || this.player.mode == 5 || this.player.mode == 16 || this.player.mode == 27) ? false : true;
    }

    /**
     * Takes a mover's left x, top y, width and requested downward distance, and returns that
     * distance cut so the strip from y to y + distance stops one pixel above any overlapping
     * frame-1 box or block. Example: y 100 with a box top at 120 gives 19, so a requested 25
     * becomes 19.
     */
    public final int clampFallDistance(int left, int top, int width, int distance) {
        int allowed = distance;
        for (int index = 0; index < this.boxList.size; index++) {
            MapObject box = (MapObject) this.boxList.get(index);
            // A box is skipped when its x/y equal the query's x/y.
            if (box.kind == 1 && (left != box.x || top != box.y)
                    && BinaryUtil.rectsOverlap(left, top, width, distance, box.x - box.halfWidth, box.y - box.height, box.halfWidth << 1, box.height)) {
                allowed = box.y - box.height - top - 1 < allowed ? box.y - box.height - top - 1 : allowed;
            }
        }
        for (int index = 0; index < this.blockList.size; index++) {
            Fixture block = (Fixture) this.blockList.get(index);
            if (BinaryUtil.rectsOverlap(left, top, width, distance, block.x - block.halfWidth, block.y - block.height, block.halfWidth << 1, block.height)) {
                allowed = block.y - block.height - top - 1 < allowed ? block.y - block.height - top - 1 : allowed;
            }
        }
        return allowed;
    }

    /**
     * Works like clampFallDistance but also records in standingBlockId which block the player is standing
     * on.
     */
    private int clampMoveDistance(int left, int top, int width, int distance) {
        int allowed = distance;
        for (int index = 0; index < this.boxList.size; index++) {
            MapObject box = (MapObject) this.boxList.get(index);
            if (box.kind == 1 && (left != box.x || top != box.y)
                    && BinaryUtil.rectsOverlap(left, top, width, distance, box.x - box.halfWidth, box.y - box.height, box.halfWidth << 1, box.height)) {
                allowed = box.y - box.height - top - 1 < allowed ? box.y - box.height - top - 1 : allowed;
            }
        }
        // Stays 1 only if no block overlaps the swept strip; in that case the standing id is
        // cleared after the scan.
        int freeOfBlocks = 1;
        // standingBlockId holds the id of the block the player is resting on, or Integer.MIN_VALUE
        if (this.standingBlockId != Integer.MIN_VALUE) {
            for (int index = 0; index < this.blockList.size; index++) {
                Fixture block = (Fixture) this.blockList.get(index);
                // Forgets the remembered block once the strip no longer overlaps it, for example
                // after walking off its edge.
                if (this.standingBlockId == block.id && !BinaryUtil.rectsOverlap(left, top, width, distance, block.x - block.halfWidth, block.y - block.height, block.halfWidth << 1, block.height)) {
                    this.standingBlockId = Integer.MIN_VALUE;
                }
            }
        }
        for (int index = 0; index < this.blockList.size; index++) {
            Fixture block = (Fixture) this.blockList.get(index);
            if (BinaryUtil.rectsOverlap(left, top, width, distance, block.x - block.halfWidth, block.y - block.height, block.halfWidth << 1, block.height)) {
                allowed = block.y - block.height - top - 1 < allowed ? block.y - block.height - top - 1 : allowed;
                freeOfBlocks = 0;
                // A block is remembered only when the distance comes out exactly 0 (resting on it)
                // and no block is held yet, so the first one touched stays recorded.
                if (allowed == 0 && this.standingBlockId == Integer.MIN_VALUE) {
                    this.standingBlockId = block.id;
                }
            }
        }
        if (freeOfBlocks != 0) {
            this.standingBlockId = Integer.MIN_VALUE;
        }
        return allowed;
    }

    private boolean isNoMoveType() {
        for (int i = 0; i < noMoveTypes.length; i++) {
            if (this.player.mode == noMoveTypes[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean isCarrying() {
        // Modes 20 to 24 count as carrying.
        return (this.player.mode == 20 || this.player.mode == 21 || this.player.mode == 22 || this.player.mode == 23 || this.player.mode == 24) ? true : false;
    }

    /**
     * Sets the actor's mode and facing, then picks its animation. Nothing happens if both are
     * already set. isCarrying reads this.player, so moveSpeed follows the player's mode even when
     * a different actor is passed.
     */
    public final void setActorState(Actor actor, int action, byte facing) {
        if (actor.mode == action && actor.facing == facing) {
            return;
        }
        actor.mode = (byte) action;
        if (actor.id == -1) {
            // Without a landing platform, carry modes 20 to 24 use the idle animation. actor.mode has already
            // been stored, so the mode stays the carry mode while the standing animation plays.
            if (this.landingPlatform == null && (action == 20 || action == 21 || action == 22 || action == 23 || action == 24)) {
                action = 0;
            }
            // For actors with id -1 the facing goes through setDirection, which writes
            // this.player's facing rather than the actor's.
            setDirection(facing);
        } else {
            actor.facing = facing;
        }
        if (isCarrying()) {
            this.moveSpeed = 4;
        } else {
            this.moveSpeed = actor.mode == 1 ? 15 : 8;
            if (WorldMap.cameraLocked) {
                this.moveSpeed = 20;
            }
        }
        int anim = 0;
        int loopMode = 0;
        // While cameraLocked, every animation uses the facing-3 variant.
        if (WorldMap.cameraLocked) {
            facing = 3;
        }
        // In each pair, facing 2 picks the first id and any other facing the second.
        // Example: action 3 with attackPhase 2 and facing 3 gives animation 15.
        switch (action) {
            case 0:
                anim = facing == 2 ? 0 : 1;
                break;
            case 1:
                anim = facing == 2 ? 6 : 7;
                break;
            case 2:
                this.lastHitFrame = -1;
                anim = facing == 2 ? 20 : 21;
                break;
            case 3:
                switch (this.attackPhase) {
                    case 2:
                        anim = facing == 2 ? 14 : 15;
                        break;
                    default:
                        anim = facing == 2 ? 8 : 9;
                        break;
                }
                break;
            case 4:
                anim = facing == 2 ? 16 : 17;
                break;
            case 5:
            case 27:
                loopMode = 1;
                anim = facing == 2 ? 18 : 19;
                break;
            case 6:
                anim = facing == 2 ? 28 : 29;
                break;
            case 7:
                loopMode = 3;
                anim = facing == 2 ? 10 : 11;
                break;
            case 8:
                if (WorldMap.cameraLocked) {
                    anim = facing == 2 ? 0 : 1;
                    break;
                } else {
                    anim = facing == 2 ? 4 : 5;
                    break;
                }
            case 9:
            case 10:
                loopMode = 3;
                anim = 12;
                break;
            case 11:
                anim = this.crouchState == 0 ? 13 : 35;
                break;
            case 12:
                anim = facing == 2 ? 22 : 23;
                break;
            case 13:
                anim = facing == 2 ? 24 : 25;
                break;
            case 15:
                anim = facing == 2 ? 27 : 26;
                break;
            case 16:
                anim = facing == 2 ? 47 : 48;
                break;
            case 17:
                anim = facing == 2 ? 49 : 50;
                break;
            case 18:
                anim = facing == 2 ? 51 : 52;
                break;
            case 19:
                anim = facing == 2 ? 2 : 3;
                break;
            case 20:
                anim = facing == 2 ? 40 : 41;
                break;
            case 21:
                // This case tests the actor's stored facing, so the cameraLocked override of
                // the local value does not apply here.
                if (actor.facing == 2) {
                    anim = 38;
                    break;
                } else {
                    anim = 39;
                    break;
                }
            case 22:
                anim = facing == 2 ? 36 : 37;
                break;
            case 23:
                anim = facing == 2 ? 42 : 43;
                break;
            case 24:
                anim = facing == 2 ? 44 : 45;
                break;
            case 25:
                anim = facing == 2 ? 30 : 31;
                break;
            case 30:
            case 43:
                if (facing == 2) {
                    anim = 55;
                    break;
                } else {
                    anim = 56;
                    break;
                }
            case 31:
            case 44:
                if (facing == 2) {
                    anim = 53;
                    break;
                } else {
                    anim = 54;
                    break;
                }
            case 32:
                anim = facing == 2 ? 57 : 58;
                break;
            case 34:
                anim = 100;
                break;
            case 36:
                anim = facing == 2 ? 57 : 58;
                break;
            default:
                break;
        }
        // loopMode is 1 for modes 5 and 27, 3 for modes 7, 9 and 10, and 0 for every other mode.
        actor.animation.setSequence(anim, (byte) loopMode);
        if (action == 7 && actor.animation.frameIndex == 0 && this.hitFlashTimer == 0) {
            this.hitFlashTimer = actor.animation.ticks - 1;
        }
    }

    public final void setDirection(byte direction) {
        // The facing is written only when it differs from the current one.
        if (this.player.facing != direction) {
            this.player.facing = direction;
        }
    }

    /**
     * The view is viewWidth by viewHeight pixels. The order of the draw passes sets which layer ends
     * up on top.
     */
    private void drawScene(int viewWidth, int viewHeight) {
        Graphics graphics = GameManager.graphics;
        if (!cinematic) {
            if (this.player.mode == 13 || this.player.mode == 15) {
                // The view is centred on the followed point and raised by 64, so the target
                // appears below the middle of the screen.
                this.level.topLeftX = this.cameraPointX - (viewWidth >> 1);
                this.level.topLeftY = (this.cameraPointY - (viewHeight >> 1)) - 64;
            } else {
                this.level.topLeftX = this.player.x - (viewWidth >> 1);
                this.level.topLeftY = (this.player.y - (viewHeight >> 1)) - 64;
            }
            // The x clamp first limits the low side, then the high side, so the high side wins.
            // Example: x 300 and width 120 give 240; on a 320-wide map 240 + 120 = 360 > 320, so
            // topLeftX becomes 200.
            this.level.topLeftX = this.level.topLeftX < 0 ? 0 : this.level.topLeftX;
            if (WorldMap.cameraLocked) {
                this.level.topLeftX = this.level.topLeftX + viewWidth > 240 ? 240 - viewWidth : this.level.topLeftX;
            } else {
                this.level.topLeftX = this.level.topLeftX + viewWidth > WorldMap.mapWidth ? WorldMap.mapWidth - viewWidth : this.level.topLeftX;
            }
            this.level.topLeftY = this.level.topLeftY < this.letterboxHeight ? this.letterboxHeight : this.level.topLeftY;
            this.level.topLeftY = this.level.topLeftY + viewHeight > WorldMap.mapHeight ? WorldMap.mapHeight - viewHeight : this.level.topLeftY;
            this.level.viewWidth = viewWidth;
            this.level.viewHeight = viewHeight;
            // A new back buffer is made every frame. GameManager.graphics points at it so the
            // passes below draw into the buffer; the original Graphics is put back before the
            // blit.
            this.backBuffer = BinaryUtil.createImage(viewWidth, viewHeight);
            GameManager.graphics = this.backBuffer.getGraphics();
            this.level.drawWithBackdrop(this.backBuffer);
        } else {
            this.level.topLeftX = WorldMap.cameraX;
            this.level.topLeftY = WorldMap.cameraY;
        }
        drawBackdrops(this.level.topLeftX, this.level.topLeftY);
        updatePlatforms(this.level.topLeftX, this.level.topLeftY);
        drawWallsAndProjectiles(this.level.topLeftX, this.level.topLeftY);
        drawActors(this.backActors, this.level.topLeftX, this.level.topLeftY);
        updateBoxesAndPickups(this.level.topLeftX, this.level.topLeftY);
        drawUnits(false, this.level.topLeftX, this.level.topLeftY);
        drawHero(false, this.level.topLeftX, this.level.topLeftY);
        drawWorld(false, this.level.topLeftX, this.level.topLeftY);
        if (!cinematic) {
            if (specialScene == 3) {
                this.backBuffer = DrawUtil.scaleImage(this.backBuffer, 6, 5);
            } else {
                this.backBuffer = DrawUtil.scaleImage(this.backBuffer, 3, 2);
            }
            GameManager.graphics = graphics;
            BinaryUtil.drawImageAt(this.backBuffer, 0, 0);
        }
    }

    private void updateBoxesAndPickups(int offsetX, int offsetY) {
        // Makes each box in effects fall by its gap, stopping on tiles and other boxes. padding
        // marks a box as resting (0) or falling (7).
        if (this.boxList.size != 0) {
            for (int i = 0; i < this.boxList.size; i++) {
                MapObject box = (MapObject) this.boxList.get(i);
                int tileGap = DrawUtil.findNearestSide(box.x, box.y, box.halfWidth, box.fallStep, 1);
                int fall = clampFallDistance(box.x - box.halfWidth, box.y, box.halfWidth << 1, tileGap);
                box.y += fall;
                if (fall == 0) {
                    box.fallState = 0;
                } else {
                    box.fallState = 7;
                    // While any box is still falling and the player is in mode 25, releasePlatform is
                    // called.
                    if (this.player.mode == 25) {
                        releasePlatform();
                    }
                }
                if (box.animation != null) {
                    box.animation.drawFrame(GameManager.graphics, box.x - offsetX, (box.y - offsetY) - 7);
                } else {
                    // Boxes with no scene are drawn with frame 46 of the player's animation set,
                    // raised 7 pixels.
                    this.player.animation.drawFrameScaled(GameManager.graphics, box.x - offsetX, (box.y - offsetY) - 7, 46, 0);
                }
            }
        }
        if (this.pickupItems.size != 0) {
            // Resting pickups shift up by one pixel on odd frames, which makes them bob.
            int bob = GameManager.frameCount % 2 == 0 ? 0 : 1;
            for (int j = 0; j < this.pickupItems.size; j++) {
                MapObject pickup = (MapObject) this.pickupItems.get(j);
                if (WorldMap.cameraLocked) {
                    pickup.y += pickup.fallStep;
                } else if (pickup.fallStep != 0) {
                    pickup.fallStep = DrawUtil.findNearestSide(pickup.x, pickup.y, pickup.halfWidth, pickup.fallStep, 1);
                    pickup.fallStep = clampFallDistance(pickup.x - pickup.halfWidth, pickup.y, pickup.halfWidth << 1, pickup.fallStep);
                    pickup.y += pickup.fallStep;
                }
                int drawY = (pickup.y - offsetY) - 7;
                if (pickup.fallStep == 0) {
                    drawY -= bob;
                }
                this.player.animation.drawFrameScaled(GameManager.graphics, pickup.x - offsetX, drawY, 59 + pickup.kind, 0);
                // A pickup is collected when it touches the player or the player's type-13 part.
                // It is removed at once, and j is lowered so the element that moves into its
                // index is not skipped.
                if (isColliding(pickup.x - pickup.halfWidth, pickup.y - pickup.height, pickup.halfWidth << 1, pickup.height) || touchesDashPart(pickup.x - pickup.halfWidth, pickup.y - pickup.height, pickup.halfWidth << 1, pickup.height)) {
                    applyItem(pickup.kind);
                    this.fileStore.textEffects.addProgress(1, pickup.kind, 1);
                    if (pickup.saveId != 0) {
                        this.collectedPickups.set(String.valueOf(-pickupKey(pickup.col, pickup.row, pickup.kind)), indexOfPickupKey(pickup.saveId));
                    }
                    this.pickupItems.removeAt(j);
                    j--;
                } else if (WorldMap.cameraLocked && pickup.y > 293) {
                    this.pickupItems.removeAt(j);
                    j--;
                }
            }
        }
    }

    /**
     * Only in mode 1. Finds the first part of the player's current frame whose attribute 1 is 13
     * and returns whether that part's box overlaps the given rectangle. Attributes 2 and 3 are
     * offsets from the player's position and 4 and 5 are the size; any later type-13 parts are
     * ignored.
     */
    private boolean touchesDashPart(int x, int y, int width, int height) {
        if (this.player.mode == 1) {
            for (int part = 0; part < this.player.animation.partCount(); part++) {
                if (this.player.animation.partAttr(part, (byte) 1) == 13) {
                    return BinaryUtil.rectsOverlap(this.player.x + this.player.animation.partAttr(part, (byte) 2), this.player.y + this.player.animation.partAttr(part, (byte) 3),
                            this.player.animation.partAttr(part, (byte) 4), this.player.animation.partAttr(part, (byte) 5), x, y, width, height);
                }
            }
        }
        return false;
    }

   /*
    * Holds the shared state of a play session and drives several of its steps: the player, level and
    * scene references, the entity lists that other code fills, combat counters and two save slots.
    * Combat entry points such as hurtPlayer, tryStartBattle and tryAmbush read key state through the
    * static GameManager.keys wrappers and change the player's action state. A banner effect is set
    * up by initBanner and then advanced one frame per drawBanner call, using the sine table for the
    * wave. Saving writes a shared settings record and a per-slot game record in fixed field orders,
    * and the matching load methods must read them back in exactly that order.
    */

	/**
	 * Applies one hit to the player, given as a damage value and an action code of 0 or 1, and
	 * turns the player toward direction. Any other action code still applies the damage and
	 * direction but changes no action state.
	 */
	public final void hurtPlayer(int damage, int action, byte direction) {
		if (this.invulnerableTimer != 0 || this.player.mode == 34) {
            return;
        }
		// A roll from BinaryUtil.randomInt(0, 100) no greater than dodgePercent skips the hit entirely:
		// it only queues message "0" and starts the invulnerableTimer lockout.
		if (BinaryUtil.randomInt(0, 100) <= this.dodgePercent) {
			this.messages.add("0");
			this.invulnerableTimer = DrawUtil.oneSecond;
			return;
		}
		setDirection(direction);
		// Example: bufferStart 20 with damage 57 loses 57 / 5 = 11, leaving 9; damage 120 would
		// take it to -4, which the next line clamps to 0.
		this.bufferStart -= damage / 5;
		this.bufferStart = ((this.bufferStart < 0) ? 0 : this.bufferStart);
		if (isCarrying()) {
			this.fileStore.spawnEffect(this.landingPlatform.id, this.landingPlatform.code, DrawUtil.pixelToCellY(this.player.x), DrawUtil.pixelToCellX(this.player.y - this.player.height), 0);
		}
		// Action 0 picks state 5 once bufferStart is empty and 4 otherwise; action 1 always picks
		// 5 and, on mapType 10, also sets shakePos to 0.
		switch (action) {
		case 0:
			if (this.bufferStart == 0) {
				applyActionState((byte) 5);
			} else {
				applyActionState((byte) 4);
			}
			break;
		case 1:
			applyActionState((byte) 5);
			if (this.level.mapType == 10) {
				shakePos = 0;
			}
			break;
		}
		this.invulnerableTimer = DrawUtil.oneSecond;
	}

	/**
	 * Starts the QTE when nothing blocks it and comboHits has caught up with
	 * qteHitThreshold; returns true only when it started.
	 */
	private boolean tryStartBattle() {
        if (WorldMap.cameraLocked
				|| strikeReach == Integer.MIN_VALUE
                || qteActive
				|| player.mode == 12
				|| player.mode == 13
				|| player.mode == 15
				|| player.mode == 7) {
            return false;
        }
		// Resets the QTE counters, loads both images and gives every qteArrows slot a value
		// from randomInt(0, 3); qteArrows and qteArrowDrops must already be allocated. Raising
		// qteHitThreshold by 30 means comboHits must advance 30 further before the next start.
		if (this.comboHits >= this.qteHitThreshold) {
			sequenceStep = 0;
			sequenceTimer = 0;
			sequenceCounter = 0;
			this.clockImage = BinaryUtil.loadImage("/ui/time");
			arrowKeysImage = BinaryUtil.loadImage("/ui/key_direction");
			qteActive = true;
			for (int i = 0; i < qteArrows.length; i++) {
				qteArrows[i] = BinaryUtil.randomInt(0, 3);
			}
			for (int j = 0; j < qteArrowDrops.length; j++) {
				qteArrowDrops[j] = 0;
			}
			specialScene = 3;
			shakePos = -1;
			shakeDx = 0;
			shakeDy = 0;
			this.qteHitThreshold += 30;
			return true;
		}
		return false;
	}

	/**
	 * Spends 100 gold to lock onto a unit beside the player. This needs autoFireFlags[1] set, gold
	 * at exactly 100, the player in mode 0, 2 or 8, and key flag 16 or 64 pressed; flag 16 wins
	 * when both are pressed.
	 */
	private boolean tryAmbush() {
		if (this.autoFireFlags[1] != 0 && this.gold == 100
				&& (this.player.mode == 0 || this.player.mode == 2 || this.player.mode == 8)
				&& (hasFlag(16) || hasFlag(64))) {
			int side = hasFlag(16) ? 2 : 3;
			for (int i = 0; i < this.units.size; i++) {
				Monster unit = (Monster) this.units.get(i);
				// Side 2 accepts units at or to the left of the player's x, and side 3
				// those at or to the right of it. The unit must also share the player's y
				// row, be within lockRange plus its halfWidth, and be in action 2.
				if (side == 2 && this.player.x >= unit.x || side == 3 && this.player.x <= unit.x) {
					int distance = Math.abs(this.player.x - unit.x);
					if (this.player.y == unit.y && distance <= lockRange + unit.halfWidth && unit.action == 2) {
						for (int j = 0; j < unit.animation.partCount(); j++) {
							// Only a unit whose animation parts hold 9 in column 1 qualifies; the first
							// such unit in list order is taken and the search ends there.
							if (unit.animation.partAttr(j, (byte) 1) == 9) {
								changeEnergy(-100);
								if (hasFlag(16)) {
									setDirection((byte) 2);
								} else {
									setDirection((byte) 3);
								}
								// Example: a unit 30 away with halfWidth 12 gives lockDashDistance 30 +
								// 12 + 40 = 82.
								this.lockDashDistance = distance + unit.halfWidth + 40;
								applyActionState((byte) 18);
								this.lockedUnit = unit;
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Prepares the banner for drawBanner. The wave amplitude bannerY starts at 0, the wave centre
	 * sits at three quarters of the image height, the slice spans the full width, and the row trim
	 * bannerStep restarts.
	 */
	private void initBanner(Image image) {
		this.bannerY = 0;
		bannerCenterY = 3 * image.getHeight() >> 2;
		this.bannerWidth = image.getWidth();
		bannerWavePeriod = image.getHeight();
		this.bannerVisible = true;
		this.bannerStep = 0;
	}

	/**
	 * Draws one frame, then advances the animation. The amplitude grows by 2 per frame until it
	 * reaches half the image height; after that the width shrinks by 15 per frame, so a 100 pixel
	 * image goes 85, 70, ... 10, then -5, and is hidden. The wave period bannerWavePeriod grows by 2
	 * on every frame.
	 */
	private void drawBanner(Graphics g, Image image, int x, int y) {
		if (!this.bannerVisible) {
			return;
		}
		drawBannerSlice(g, image, x, y, bannerWidth, bannerY, bannerCenterY, bannerWavePeriod);
		if (bannerY < image.getHeight() >> 1) {
			this.bannerY += 2;
		} else if (bannerWidth > 2) {
			this.bannerWidth -= 15;
            if (bannerWidth > 2) {
            } else {
                this.bannerVisible = false;
            }
        }
		bannerWavePeriod += 2;
	}

	/**
	 * Draws the image one row at a time. Each row is shifted sideways by amplitude * sin((i -
	 * centerY) * 360 / period) / 256, which bends the banner into a sine wave.
	 */
	private void drawBannerSlice(Graphics g, Image image, int drawX, int drawY, int sliceWidth, int amplitude, int centerY, int period) {
		// The minus binds before the shift, so a 100 pixel image with a 70 pixel slice starts at
		// column 15 and is drawn 15 pixels in, which keeps the slice centred.
		int sourceX = image.getWidth() - sliceWidth >> 1;
		// bannerStep grows by one per call, so one more row is dropped at the top and at the
		// bottom each frame.
		this.bannerStep++;
		for (int i = 0; i < image.getHeight(); i++) {
            if (i >= bannerStep && i <= image.getHeight() - bannerStep) {
                drawImagePart(image, sourceX, i, sliceWidth, 1, drawX + sourceX + (amplitude * sinFixed((i - centerY) * 360 / period) >> 8), drawY + i);
            }
		}
	}

	private static void drawImagePart(Image image, int srcX, int srcY, int srcW, int srcH, int destX, int destY) {
		BinaryUtil.drawAt(image, srcX, srcY, srcW, srcH, destX, destY);
	}

	// Sine of an angle in degrees, looked up in a quarter-wave table
	private int sinFixed(int angle) {
		int degrees;
		// Negative angles use sin(-x) = -sin(x).
		if (angle < 0) {
            return -sinFixed(-angle);
        }
		// Example: 100 reads sinTable[80], 200 reads -sinTable[20] and 300 reads -sinTable[60]; 90
		// reaches sinTable[90] through the second branch.
		if ((degrees = (angle + 360) % 360) < 90) {
            return sinTable[degrees];
        }
		if (degrees < 180) {
            return sinTable[180 - degrees];
        }
		if (degrees < 270) {
            return -sinTable[degrees - 180];
        }
		return -sinTable[360 - degrees];
	}

	/**
	 * Forwards to GameManager.keys.isPressed, while hasKey forwards to isHeld; isLeftPressed and
	 * isRightPressed make the same split for mask 4128.
	 */
	public static boolean hasFlag(int flag) {
        return GameManager.keys.isPressed(flag);
    }

	private static boolean hasKey(int key) {
        return GameManager.keys.isHeld(key);
    }

	public static boolean isLeftPressed() {
        return GameManager.keys.isPressed(4128);
    }

	public static boolean isRightPressed() {
        return GameManager.keys.isHeld(4128);
    }

	private static boolean isFirePressed() {
        return GameManager.keys.isPressed(12288);
    }

	/**
	 * True only when the player's font animation is on the last frame of its current sequence and
	 * reports finished; isTimerDone applies the same test to any Animation.
	 */
	private boolean isCurrentAnimationDone() {
		if (player.animation.frameIndex == player.animation.lastFrame(player.animation.sequence) && player.animation.isFinished()) {
            return true;
        }
		return false;
	}

	public static boolean isTimerDone(Animation timer) {
		if (timer.frameIndex == timer.lastFrame(timer.sequence) && timer.isFinished()) {
            return true;
        }
		return false;
	}

	/**
	 * Id -1 means the player. Otherwise frontActors, backActors, mapLayerActors and overlayActors are searched in
	 * that order by id, returning the first match or null.
	 */
	public final Actor findActorById(int id) {
		if (id == -1) {
            return this.player;
        }
		for (int i = 0; i < this.frontActors.size; i++) {
			if (((Actor) this.frontActors.get(i)).id == id) {
                return (Actor) this.frontActors.get(i);
            }
        }
		for (int i = 0; i < this.backActors.size; i++) {
			if (((Actor) this.backActors.get(i)).id == id) {
                return (Actor) this.backActors.get(i);
            }
        }
		for (int i = 0; i < this.mapLayerActors.size; i++) {
			if (((Actor) this.mapLayerActors.get(i)).id == id) {
                return (Actor) this.mapLayerActors.get(i);
            }
        }
		for (int i = 0; i < this.overlayActors.size; i++) {
			if (((Actor) this.overlayActors.get(i)).id == id) {
                return (Actor) this.overlayActors.get(i);
            }
        }
		return null;
	}

	/**
	 * Returns the first unit whose id matches, or null.
	 */
	public final Monster findMonsterById(int id) {
		for (int i = 0; i < this.units.size; i++) {
			if (((Monster) this.units.get(i)).id == id) {
                return (Monster) this.units.get(i);
            }
        }
		return null;
	}

	/**
	 * Compares the absolute value of each parsed entry, so "7" and "-7" both match 7; returns the
	 * first matching index, or Integer.MIN_VALUE when none matches.
	 */
	public final int indexOfPickupKey(int value) {
		for (int i = 0; i < this.collectedPickups.size; i++) {
			if (Math.abs(Integer.parseInt((String) this.collectedPickups.get(i))) == value) {
                return i;
            }
        }
		return Integer.MIN_VALUE;
	}

	/**
	 * With the default name "000101.orz" the first "0" is at index 0, so characters 1 to 3 read
	 * "001", which gives 1; col 2, row 5 and kind 3 then yield 200 + 5 + 30000 + 100000 =
	 * 130205.
	 */
	public final int pickupKey(int col, int row, int kind) {
		int index = this.mapFileName.indexOf("0") + 1;
		return col * 100 + row + kind * 10000 + 100000 * Integer.parseInt(this.mapFileName.substring(index, index + 3));
	}

	/**
	 * Writes the shared settings record; the field order here must match loadSettings exactly.
	 */
	private void saveSettings() {
		try {
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(byteArray);
			SaveStore record;
			// The store is kept at a single record: when it does not hold exactly one, an empty
			// one is added before record 1 is overwritten.
			if ((record = new SaveStore("Fantasy_Sms")).getRecordCount() != 1) {
                record.addRecord(new byte[0]);
            }
			for (int i = 0; i < this.musicIds.length; i++) {
                dataOutput.writeLong(this.musicIds[i]);
            }
			for (int j = 0; j < this.slotNames.length; j++) {
                dataOutput.writeUTF(this.slotNames[j]);
            }
			dataOutput.writeBoolean(autoPending);
			dataOutput.writeInt(bonusPoints);
			dataOutput.writeInt(bonusGold);
			for (int k = 0; k < pageStatus.length - 1; k++) {
                for (int m = 0; m < pageStatus[k].length; m++) {
                    dataOutput.write(pageStatus[k][m]);
                }
            }
			saveData(dataOutput);
			record.writeRecord(byteArray.toByteArray(), 1);
			record.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes slot record a1, which is 1 or 2, of the game store: text effects, map file name, the
	 * fileStore name, then writeGameState, in the order loadGame reads them.
	 */
	private void saveGame(int slot) {
		DataWriter out = new DataWriter();
		this.fileStore.textEffects.save(out);
		try {
			SaveStore store;
			// A fresh store gets two empty records so that both slot numbers exist before
			// writeRecord.
			if ((store = new SaveStore("Fantasy")).getRecordCount() == 0) {
				byte[] empty = new byte[0];
				store.addRecord(empty);
				store.addRecord(empty);
			}
			out.writeUTF(this.mapFileName);
			// A null name is stored as the text "null", and loadGame turns that text back into
			// null, so a real name spelled that way also loads as null.
			if (this.fileStore.mapName == null) {
                out.writeUTF("null");
            } else {
                out.writeUTF(this.fileStore.mapName);
            }
			writeGameState(out);
			store.writeRecord(out.toByteArray(), slot);
			store.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This field order is the save format and must mirror readGameState one to one; the key list
	 * is written as a short count followed by one int per key.
	 */
	private void writeGameState(DataWriter out) {
		try {
			for (int i = 0; i < this.roleGrid.length; i++) {
                for (int j = 0; j < this.roleGrid[i].length; j++) {
                    out.writeByte(this.roleGrid[i][j]);
                }
            }
			for (int k = 0; k < this.abilityFlags.length; k++) {
                for (int s = 0; s < this.abilityFlags[k].length; s++) {
                    out.writeByte(this.abilityFlags[k][s]);
                }
            }
			for (int i = 0; i < this.armorValues.length; i++) {
                out.writeInt(this.armorValues[i]);
            }
			for (int i = 0; i < this.autoFireFlags.length; i++) {
                out.writeByte(this.autoFireFlags[i]);
            }
			out.writeShort(this.collectedPickups.size);
			for (int i = 0; i < this.collectedPickups.size; i++) {
                out.writeInt(Integer.parseInt(((String) this.collectedPickups.get(i))));
            }
			out.writeByte(ammo);
			out.writeByte(this.bufferStart);
			out.writeInt(this.points);
			out.writeInt(this.bonus);
			out.writeByte(this.colorIndex);
			out.writeInt(lastKey);
			out.writeInt(this.totalKills);
			out.writeInt(this.specialKills);
			out.writeByte(this.bossDefeated);
			out.writeUTF(Config.heroName);
			out.writeBoolean(soundOn);
			out.writeUTF(this.heroTitle);
			out.writeInt(this.gold);
			out.writeInt(this.doneMask);
			out.writeInt(this.extraDamage);
			for (int a7 = 0; a7 < pageStatus[5].length; a7++) {
                out.writeByte(pageStatus[5][a7]);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the settings record in saveSettings order; a store that does not hold exactly one
	 * record leaves every value untouched.
	 */
	private void loadSettings() {
		SaveStore musicRecord = null;
		try {
			if ((musicRecord = new SaveStore("Fantasy_Sms")).getRecordCount() != 1) {
                return;
			}
            byte[] datastr = musicRecord.readRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(datastr));
			for (int i = 0; i < this.musicIds.length; i++)
                this.musicIds[i] = dis.readLong();
			for (int j = 0; j < this.slotNames.length; j++)
                this.slotNames[j] = dis.readUTF();
			// Rebuilds the names, tick counts and time strings of slots 0 and 1 from the values
			// just read.
			for (int k = 0; k < 2; k++)
                setSaveSlotInfo(k, this.slotNames[k], this.musicIds[k]);
			this.autoPending = dis.readBoolean();
			this.bonusPoints = dis.readInt();
			this.bonusGold = dis.readInt();
			for (byte b = 0; b < pageStatus.length - 1; b++) {
                for (int i = 0; i < pageStatus[b].length; i++) {
                    pageStatus[b][i] = dis.readByte();
				}
			}
			loadData(dis);
			return;
		} catch (Exception ex) {
            ex.printStackTrace();
        } finally {
			if (musicRecord != null) {
				musicRecord.close();
			}
		}
    }

	/**
	 * gameOver is cleared first, and the store must hold both slot records or nothing is read.
	 */
	private void loadGame(int slot) {
		this.gameOver = false;
		SaveStore store = null;
		try {
            if ((store = new SaveStore("Fantasy")).getRecordCount() != 2)
                return;
            byte[] data = store.readRecord(slot);
            DataReader in = new DataReader(data);
			this.fileStore.textEffects.load(in);
			this.mapFileName = in.readUTF();
			String name;
			if ((name = in.readUTF()).equals("null")) {
				this.fileStore.mapName = null;
			} else {
                this.fileStore.mapName = name;
            }
			readGameState(in);
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (store != null) {
				store.close();
			}
		}
	}

	/**
	 * Appends to collectedPickups instead of replacing it, which is why handleMenuInput clears that
	 * list before loading.
	 */
	private void readGameState(DataReader in) {
		try {
			for (byte b = 0; b < this.roleGrid.length; b++) {
                for (int a = 0; a < this.roleGrid[b].length; a++) {
                    this.roleGrid[b][a] = in.readByte();
                }
            }
			for (byte b = 0; b < this.abilityFlags.length; b++) {
                for (int a = 0; a < this.abilityFlags[b].length; a++) {
                    this.abilityFlags[b][a] = in.readByte();
                }
            }
			for (int i = 0; i < this.armorValues.length; i++) {
                this.armorValues[i] = in.readInt();
            }
			for (int i = 0; i < this.autoFireFlags.length; i++) {
                this.autoFireFlags[i] = in.readByte();
            }
			short keyCount = in.readShort();
			for (int i = 0; i < keyCount; i++) {
                this.collectedPickups.add(String.valueOf(in.readInt()));
            }
			ammo = in.readByte();
			this.bufferStart = in.readByte();
			this.points = in.readInt();
			this.bonus = in.readInt();
			this.colorIndex = in.readByte();
			lastKey = in.readInt();
			this.totalKills = in.readInt();
			this.specialKills = in.readInt();
			this.bossDefeated = in.readByte();
			Config.heroName = in.readUTF();
			// The stored sound flag is consumed but the current setting is kept
			boolean keptSoundOn = soundOn;
			soundOn = in.readBoolean();
			soundOn = keptSoundOn;
			// The next three fields are read only while bytes remain, so a shorter record keeps
			// the current heroTitle, gold and doneMask.
			if (in.available() != 0)
                this.heroTitle = in.readUTF();
			if (in.available() != 0)
                this.gold = in.readInt();
			if (in.available() != 0)
                this.doneMask = in.readInt();
			this.extraDamage = in.readInt();
			for (int a7 = 0; a7 < pageStatus[5].length; a7++) {
                pageStatus[5][a7] = in.readByte();
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears combat timers and the selection before a fresh stage and sets moveSpeed back to 8;
	 * buffer must already exist.
	 */
	private void resetGame() {
		this.moveSpeed = 8;
		this.comboCounter = 0;
		this.patternStep = 0;
		this.hitFlashTimer = 0;
		this.doubleTapTimer = 0;
		this.attackPhase = 0;
		qteActive = false;
		this.invulnerableTimer = 0;
		this.fileStore.delay = 0;
		this.dragY = 0;
		this.buffer.clear();
		resetComboHits();
		this.landingPlatform = null;
		this.activePlatform = null;
	}

	/**
	 * Runs the two-slot menu, where saveMenuMode 1 saves and 2 loads, and selectedSlot stays within
	 * 0..1.
	 */
	private void handleMenuInput() {
		if (GameManager.isShotKey()) {
			this.selectedSlot = 0;
			return;
		}
		if (GameManager.isShotKey()) {
			this.selectedSlot = 1;
			return;
		}
		if (isLeftPressed() || GameManager.isShotKey()) {
			switch (this.saveMenuMode) {

			case 1: {
				// An occupied slot needs confirmation through popup 2 before it is overwritten; an
				// empty one is saved at once.
				if (this.musicIds[this.selectedSlot] != 0L) {
                    showPopup(2, "\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f");
                    break;
				}
                saveToSlot();
                break;
			}
			case 2:
				// Choosing an empty slot records loadedSlot but loads nothing. collectedPickups (the
				// collected pickups) is cleared only for a real load, because readGameState
				// appends to it.
				this.loadedSlot = this.selectedSlot;
				if (this.musicIds[this.selectedSlot] == 0L) {
					break;
				}
				this.collectedPickups.clear();
				this.saveMenuMode = 0;
				// From state 40 the menu images are released first; otherwise pointMenu is
				// dropped. Both paths then rebuild the handlers, read slot selectedSlot + 1, tell
				// levelLoader which slot was loaded and switch to the saved map.
				if (this.state == 40) {
					releaseTitleMenu();
					initHandlers();
					loadGame(this.selectedSlot + 1);
					this.levelLoader.setSavedSlot(this.selectedSlot + 1);
					this.fileStore.changeMap(this.mapFileName);
				} else {
					this.pointMenu = null;
					initHandlers();
					loadGame(this.selectedSlot + 1);
					this.levelLoader.setSavedSlot(this.selectedSlot + 1);
					this.fileStore.changeMap(this.mapFileName);
				}
				PointMenuScreen.selectedTab = 0;
				this.musicChangePending = true;
			}
			flushScreen();
		} else if (hasFlag(8192) || GameManager.isShotKey()) {
			this.softKeyImage = null;
			DrawUtil.pixelBuffer = null;
			this.saveMenuMode = 0;
			flushScreen();
		} else if (hasFlag(4)) {
			// Flag 4 moves the selection up and flag 256 moves it down, stopping at slots 0 and 1.
			this.selectedSlot = (byte) ((this.selectedSlot != 0) ? (this.selectedSlot - 1) : this.selectedSlot);
		} else if (hasFlag(256)) {
			this.selectedSlot = (byte) ((this.selectedSlot != 1) ? (this.selectedSlot + 1) : this.selectedSlot);
		}
	}

	/**
	 * slotNames and musicIds are updated in memory before saveSettings runs, so the settings
	 * record already holds the new map name and frame count; levelLoader and saveGame then write
	 * slot selectedSlot + 1.
	 */
	private void saveToSlot() {
		setSaveSlotInfo(this.selectedSlot, WorldMap.currentMapName, GameManager.frameCount);
		saveSettings();
		this.levelLoader.saveToSlot(this.selectedSlot + 1);
		saveGame(this.selectedSlot + 1);
	}

	/**
	 * Each half of the box shows only the slot name, 15 pixels lower, when the slot is empty, or
	 * the name and the time string one line apart when it is used. The selected half gets a frame
	 * 134 wide and half the box height minus 30 tall.
	 */
	private void drawSaveMenu() {
        drawBox(45, saveBoxY, 150, saveBoxHeight, 0);
		int textY = saveBoxY + 10;
		BinaryUtil.clearTop();
		if (this.musicIds[0] == 0L) {
			DrawUtil.drawOutlinedText(this.slotNames[0], 120, textY + 15, false, 16618855, 0, 5);
		} else {
			DrawUtil.drawOutlinedText(this.slotNames[0], 120, textY, false, 16618855, 0, 5);
			textY += PointMenuScreen.lineHeight + 2;
			DrawUtil.drawOutlinedText(this.slotTimes[0], 120, textY, false, 16618855, 0, 5);
		}
		DrawUtil.drawOutlinedText("---------------", 120, saveBoxY + (saveBoxHeight >> 1) - 25, false, 16618855, 0, 5);
		textY = saveBoxY + (saveBoxHeight >> 1) + 2;
		if (this.musicIds[1] == 0L) {
			DrawUtil.drawOutlinedText(this.slotNames[1], 120, textY + 15, false, 16618855, 0, 5);
		} else {
			DrawUtil.drawOutlinedText(this.slotNames[1], 120, textY, false, 16618855, 0, 5);
			textY += PointMenuScreen.lineHeight + 2;
			DrawUtil.drawOutlinedText(this.slotTimes[1], 120, textY, false, 16618855, 0, 5);
		}
		BinaryUtil.setColor(16711680);
		switch (this.selectedSlot) {
		case 0:
			DrawUtil.drawFrame(53, saveBoxY + 8, 134, (saveBoxHeight >> 1) - 30, 2);
			break;
		case 1:
			DrawUtil.drawFrame(53, saveBoxY + (saveBoxHeight >> 1), 134, (saveBoxHeight >> 1) - 30, 2);
			break;
		}
		drawOkCancelButton(51, saveBoxY + saveBoxHeight - 6, 1);
		drawOkCancelButton(189, saveBoxY + saveBoxHeight - 6, 0);
	}

	/**
	 * musicIds[slot] keeps the raw tick count, while the text splits totalTicks / oneSecond into
	 * hours, minutes and the remainder as seconds. Example: with oneSecond of 10 and 45670
	 * ticks, 4567 units give hours = 1, minutes = 76 - 60 = 16 and 4567 - 3600 - 960 = 7, shown as "01 : 16
	 * : 07".
	 */
	private void setSaveSlotInfo(int slot, String name, long totalTicks) {
		this.slotNames[slot] = name;
		this.musicIds[slot] = totalTicks;
		long hours = totalTicks / DrawUtil.oneSecond / 60L / 60L;
		long minutes = totalTicks / DrawUtil.oneSecond / 60L - hours * 60L;
		totalTicks = totalTicks / DrawUtil.oneSecond - hours * 3600L - minutes * 60L;
		// The shared PointMenuScreen.textBuffer is reset first; values under 10 get a leading
		// zero, and 100 hours or more print wider.
		PointMenuScreen.textBuffer.setLength(0);
		if (hours < 10L) {
            PointMenuScreen.textBuffer.append("0" + hours);
        } else {
            PointMenuScreen.textBuffer.append(hours);
        }
		PointMenuScreen.textBuffer.append(" : ");
		if (minutes < 10L) {
            PointMenuScreen.textBuffer.append("0" + minutes);
        } else {
            PointMenuScreen.textBuffer.append(minutes);
        }
		PointMenuScreen.textBuffer.append(" : ");
		if (totalTicks < 10L) {
            PointMenuScreen.textBuffer.append("0" + totalTicks);
        } else {
            PointMenuScreen.textBuffer.append(totalTicks);
        }
		this.slotTimes[slot] = PointMenuScreen.textBuffer.toString();
	}

	/**
	 * Runs storyPlayer playback for at most 4000 ticks, stopping early once it reports finished, then
	 * restarts playback.
	 */
	private void skipCutscene() {
        this.skippingIntro = true;
		for (int index = 0; index < 4000; index++) {
			if (!this.storyPlayer.isFinished()) {
				this.storyPlayer.tick();
			}
		}
		this.storyPlayer.startPlayback();
		// skippingIntro stays true only when the map name contains "000"; the same test decides whether
		// fileStore switches to the map at the end.
		if (this.skippingIntro && this.mapFileName.indexOf("000") == -1) {
            this.skippingIntro = false;
        }
		flushScreen();
		// The NPC, script and event lists are emptied, and the fileStore selection and delay are
		// reset, before any map change.
		this.npcController.movePoints.clear();
		this.npcController.pendingMoves.clear();
		this.npcController.pendingFixtureStates.clear();
		this.npcController.currentId = Integer.MIN_VALUE;
		this.npcController.setCurrentId(-1);
		this.fileStore.clearSelection();
		this.fileStore.resetDelay();
		if (this.mapFileName.indexOf("000") != -1) {
            this.fileStore.changeMap(this.mapFileName);
        }
	}

	/**
	 * Each call adds a quarter of the banner image height to bannerRevealRows, and true comes only when
	 * bannerRevealRows equals the height exactly. Example: a height of 100 goes 0, 25, 50, 75, 100 and
	 * returns true on the fifth call.
	 */
	private boolean isLoadingComplete() {
		if (this.bannerRevealRows != this.bannerImage.getHeight()) {
			this.bannerRevealRows += this.bannerImage.getHeight() >> 2;
			return false;
		}
		return true;
	}

	// True once the count-th set bit of the achievement mask has been reached
	public final boolean hasAchievement(int count) {
		int flagCount = 0;
		// Scans bits 0 to 31 of lastKey and counts the set ones, so the result is whether at least
		// count bits are set. Example: lastKey 11 (bits 0, 1 and 3) gives true for any count up to 3 and
		// false for 4; a count of 0 or less is never true.
		for (int i = 1; i <= 32; i++) {
			if ((lastKey & 1 << i - 1) != 0 && ++flagCount == count) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Flag n sets bit n - 1, so flags 1 to 32 map to bits 0 to 31. Java masks an int shift count
	 * to five bits, so flag 33 lands on bit 0 and flag 0 on bit 31.
	 */
	public final void unlockAchievement(int flag) {
		lastKey |= 1 << flag - 1;
	}

   /*
    * Runs the in-game purchase screens and the help tips for a J2ME game. setState opens a purchase
    * screen for item index 0 to 5 and saves the screen to return to; loadPageData fetches a new SMS
    * order when none is in progress. Each frame updateState reads input and the SmsSender result, and
    * drawScreen renders the text that buildMessage assembles. Per-item order data is static and kept
    * in parallel arrays indexed by currentIndex. saveData and loadData must read and write those
    * arrays in the same order, and onPhaseEnd grants the reward once an order completes.
    */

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
        if (this.isCutscene()) {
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
        this.dialogTicks = 0;
        this.dialogPage = 1;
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
            try {
                lastResult = PayCodeResolver.buildOrder("102", "005", "00", "000",
                        "" + cfg[currentIndex]);
            } catch (IllegalArgumentException e) {
                // No order without the codes (/dcn.bin): the row keeps its counts, and the order
                // is left to SmsSender, whose answer decides it.
                return;
            }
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

   /*
    * Members that Grid, ChapterMenu and WorldMap use on Config and that no other piece declares: the
    * chapter unlock bits, the story progress counter, the checks that the event script polls, and a
    * few static switches for the map drawing.
    */

    /**
     * True when the box reaching rangeX to each side of the point and rangeY above and below it
     * overlaps the player's hit box (anchorY). Grid.checkTrigger passes an actor's foot point.
     */
    public static boolean inRange(int x, int y, int rangeX, int rangeY) {
        return isColliding(x - rangeX, y - rangeY, rangeX << 1, rangeY << 1);
    }

    /**
     * Outside free play (state 0), or while a help tip is open, key 8 belongs to the open screen,
     * so Grid.checkTrigger starts no talk.
     */
    public final boolean isBusy() {
        return state != 0 || dialogOpen;
    }

    /**
     * The player's per-frame logic runs only in state 0, so anywhere else a form switch in mode 36
     * would never finish; Grid.setMode then applies the form at once.
     */
    public final boolean isOutOfPlay() {
        return state != 0;
    }

    /**
     * Called when a story has finished (Grid.advanceStory) and by script op 0d.
     */
    public final void countFinishedStory() {
        storyCount++;
    }

    /**
     * Called by script op 1b outside loading.
     */
    public final void setStoryIndex(int index) {
        storyCount = index;
    }

    /**
     * Grid calls it when a story starts (after its init events have placed the actors) and when
     * it ends: the camera jumps to whatever npcController.currentId follows.
     */
    public final void refocusCamera() {
        focusCamera();
    }

    /**
     * Script op 15: shows help topic id of /help/guide.txt, once per game like the topics the
     * game itself opens.
     */
    public final void triggerEvent(int id) {
        showHelp((byte) id);
    }
}
