/*
 * Holds the state of one game stage: the scene object lists, the sprite and image resources, the
 * timers and the state code that the per-frame loop switches on. Enemies are built from CSV tables
 * that are read in groups and cached, so a run of lookups in the same group parses its file only
 * once. Enemy sprites, recoloured variants and derived hit boxes are built from those rows.
 * enterStage drops images on pause and rebuilds them on resume, releaseStage tears the whole stage
 * down, and updateStage runs every frame and dispatches on state.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class Config {

	/**
	 * When true, loadRoleImages leaves colorPalette null whatever colorIndex holds.
	 */
	public static boolean cinematic = false;

	/** 为 true 时，释放资源后调用 System.gc()。 */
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
	private int lastScrollY = Integer.MIN_VALUE;
	private String[][] npcPaths;

	public WorldMap level;
	public GameManager engine;
	public UiLayout player;
	public ChapterMenu actionBar;
	private PointMenuScreen camera;

	public MonsterBrain collider;
	private ParticleSystem colorPalette;
	/**
	 * createEnemy adds every enemy here, and enterStage walks this list to rebind hit-effect
	 * sprites.
	 */
	public ObjectList units = new ObjectList();
	public ObjectList items = new ObjectList();
	/**
	 * createEnemy adds only enemies with spawn index 0 whose type is not 7.
	 */
	public ObjectList dropList = new ObjectList();
	public ObjectList effects = new ObjectList();
	public ObjectList blockList = new ObjectList();
	public ObjectList actors = new ObjectList();
	public ObjectList bulletList = new ObjectList();
	public ObjectList enemies = new ObjectList();
	public ObjectList items2 = new ObjectList();
	/**
	 * spawnDrops appends the drop objects it creates here.
	 */
	public ObjectList effects2 = new ObjectList();
	public ObjectList coinList = new ObjectList();
	public ObjectList projectiles = new ObjectList();
	public ObjectList bullets = new ObjectList();
	public ObjectList backdrops = new ObjectList();
	public ObjectList clickedKeys = new ObjectList();
	public ObjectList messages = new ObjectList();
	public ObjectList hudText = new ObjectList();
	private ObjectList pendingEvents = new ObjectList();
	public ObjectList dialogs = new ObjectList();

	/** 击中效果 */
	public TileMap hitEffect;
	public TileMap ashEffect;
	public TileMap hitNumberEffect;

	public Animation actionIcon;
	public Animation leachBloodEffect;
	public Animation birdEnemy;
	public Animation heroBottomBar;
	public Animation banner;
	public Animation bossBar;
	/** BOSS 形象 */
	public Animation bossFrames;
	public Animation bossAura;
	/** 冰球 */
	public TileMap iceBallFrames;
	/** 魂球 */
	public TileMap soulBallFrames;
	public TileMap downButton;
	public TileMap heroFrames;
	public NpcController hud;
	public Grid fileStore;
	/**
	 * On resume, enterStage reopens hitEffect and rebinds the units' animations only while this is
	 * true.
	 */
	private boolean running = true;
	/** 色彩变量 */
	public byte colorIndex;
	private int menuState;
	private int[] lightPixels;
	private int[] lightPixelsOrig;
	private boolean dirty;
	private int lightCounter;
	/**
	 * Picks the clock icon that enterStage reloads: 0 loads none, values below 3 load "/ui/time",
	 * and 3 or more load "/ui/eff_eyes".
	 */
	private int burstTimer;
	private int effectTimer;
	private int cameraX2;
	private int pendingRefresh;
	private Viewport cursor;
	private Viewport activePlatform;
	public Image outdoorEnemyImage;
	public Image outdoorEnemyImage2;
	private Image bannerImage3;
	private Image cursorFrameA;
	private Image cursorFrameB;
	private Image clockImage;
	public Image bannerImage2;
	public Image ringImage;
	public Image dialogSkin;
	public Image backgroundImage;
	private Image shadowImage;
	private int fadeTimer;
	private int fadeTimer2;
	private int comboStep;
	private int frameIndex;
	private Image characterImage;
	private Image rewardImage;
	/**
	 * Dispatch code for updateStage. It starts at 51, which routes the first frames to
	 * updateSplash, and enterStage sets it to 0 on resume.
	 */
	public byte state = 51;
	/**
	 * Gates the extra recoloured sets: bossBar in loadRoleImages and bossFrames in
	 * loadBossSprites.
	 */
	public boolean bossMode = false;
	/**
	 * Added to each drop chance in spawnDrops through DrawUtil.percentOf.
	 */
	private int bonusGold;
	private int lastEnemyId;
	private byte dialogState;
	private boolean bulletCharged;
	private boolean dialogOpen;
	private boolean cameraLerping;
	private boolean loaded;
	private int bannerCenterY;

	public byte attackState;
	public byte messageTimer;

	public boolean soundMenuOpen;

	/**
	 * Static, so it outlives a Config instance. releaseStage releases it and sets it to null.
	 */
	public static MusicPlayer confirmDialog;
	public TextRenderer background = new TextRenderer(PointMenuScreen.lineHeight, 0, 1);
	private int[][] script;

	/**
	 * 按当前色彩变量加载主角图像。
	 */
	public final TileMap loadRoleImages() {
		// The player's current sprite images are released first, and the GC is optionally run, so the
		// old images can be reclaimed before the new set is decoded. enterStage stores the
		// returned map in player.font.sprite.
		TileMap map = null;
		if (player.font != null) {
			player.font.dispose();
			if (gcEnabled) {
				System.gc();
			}
		}
		// For map type 10 there are two palettes. black_01 with level 9 is used only to build
		// bossBar, and only in bossMode, although it is always parsed. black_02 with level 10
		// gives the returned hero map.
		if (level.mapType == 10) {
			int[][] parsed = DrawUtil.parseHexMatrix(BinaryUtil
					.parseCsv("/data/color/color_role_black_01.txt"));
			String[] keys = new String[parsed.length];
			byte[] levels = new byte[parsed.length];
			for (int i = 0; i < keys.length; i++) {
				// Keys are numbered from 1, so a palette with 3 rows gives hero_1.png, hero_2.png
				// and hero_3.png.
				keys[i] = "hero_" + (i + 1) + ".png";
			}
			for (int i = 0; i < levels.length; i++) {
				levels[i] = 9;
			}
			if (bossMode) {
				bossBar = DrawUtil.wrapStream(DrawUtil.createResource("/role/hero", keys, parsed, levels));
			}
			int[][] parsed2 = DrawUtil.parseHexMatrix(BinaryUtil
					.parseCsv("/data/color/color_role_black_02.txt"));
			for (int i = 0; i < levels.length; i++) {
				levels[i] = 10;
			}
			TileMap result = DrawUtil.createResource("/role/hero", keys, parsed2, levels);
			// Palette choice: colorIndex 2 gives particle system 0, 3 gives 1, and any other
			// value, or cinematic mode, gives null.
			if (colorIndex == 2 && !cinematic) {
				this.colorPalette = new ParticleSystem((byte) 0);
			} else if (colorIndex == 3 && !cinematic) {
				this.colorPalette = new ParticleSystem((byte) 1);
			} else {
				this.colorPalette = null;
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
				this.colorPalette = new ParticleSystem((byte) 0);
			} else if (colorIndex == 3 && !cinematic) {
				this.colorPalette = new ParticleSystem((byte) 1);
			} else {
				this.colorPalette = null;
			}
			return map;
		}
	}

	// ========== 外部接口 ==========

	/**
	 * 创建敌人并加入场景列表。
	 */
	public final MapSprite createEnemy(int id, int enemyCode, int posX, int posY, int zOffset, int enemyIndex) {
		// The order of steps matters. The sprites must exist before the size fields are read from
		// animation 0. applyEnemyData sets hudScore (the type) before computeHitBoxes tests it for 7
		// and before the boss check. tileRow (the half width) must be set before computeHitBoxes
		// picks segment sizes.
		MapSprite enemy = new MapSprite();
		enemy.offsetY = id;
		enemy.startX = enemyCode;
		enemy.lastTileX = enemyIndex;
		enemy.boundsWidth = posX;
		enemy.boundsHeight = posY;

		// --- 路径 ---
		String[] path = findEnemyPath(enemyCode);
		enemy.colorIndex = Integer.parseInt(path[3]);
		enemy.title = path[1];
		enemy.tileMap = DrawUtil.wrapStream(loadEnemySprites(path, false));
		loadShotSprites(path);
		enemy.velocityY = Integer.parseInt(path[6]);
		enemy.velocityX = enemy.velocityY;
		// The half width comes from attribute 4 of animation 0. Wide sprites are narrowed by 20: a
		// width of 80 gives 40, then 20. A width of 60 stays at 30.
		enemy.tileRow = enemy.tileMap.getTicks(0, (byte) 4) >> 1;
		if (enemy.tileRow > 30) {
			enemy.tileRow -= 20;
		}
		enemy.tileCol = enemy.tileMap.getTicks(0, (byte) 5);
		enemy.anchorY = enemy.tileMap.getTicks(0, (byte) 3);

		enemy.currentHeight = enemy.tileCol;
		enemy.targetX = enemy.boundsWidth;
		enemy.targetY = enemy.boundsHeight;
		// The z offset is in steps of 16 units, so 2 gives a maxDistance of 32.
		enemy.maxDistance = zOffset * 16;
		// The move step is four times DrawUtil.stepSize.
		enemy.speed = DrawUtil.stepSize << 2;
		// --- 怪物数据 ---
		applyEnemyData(enemy);

		computeHitBoxes(enemy);

		if (enemy.hudScore == 12 || enemy.hudScore == 13) {
			loadBossSprites(path);
		}
		units.add(enemy);
		if (enemyIndex == 0 && enemy.hudScore != 7)
		{
			dropList.add(enemy);
		}
		if (WorldMap.cameraLocked) {
			enemy.spriteB = DrawUtil.wrapStream(heroFrames);
			enemy.spriteB.setSequence(14, (byte) 0);
		}
		// 技能类型
		switch (enemy.cacheHead) {
		case 1:
		case 4:
			enemy.timerReset = DrawUtil.unitSize3;
			enemy.timer = enemy.timerReset;
			break;
		case 2:
			enemy.timerReset = DrawUtil.unitSize3;
			enemy.timer = 1;
			break;
		case 3:
			enemy.timerReset = DrawUtil.unitSize3;
			enemy.timer = enemy.timerReset;
			break;
		case 5: {
			enemy.timerReset = DrawUtil.unitSize3;
			enemy.timer = enemy.timerReset;
			ringImage = BinaryUtil.loadImage("/ui/shadow");
		}
			break;
		case 6: {
			// Only skill type 6 draws a random range, from 3 to 5.
			enemy.timerReset = BinaryUtil.randomInt(3, 5);
			enemy.timer = enemy.timerReset;
			iceBallFrames = DrawUtil.openResource("/enemy/ice_ball");
			soulBallFrames = DrawUtil.openResource("/enemy/soul_ball");

		}
			break;
		default:
			break;
		}
		// Types 8 and 9 override whatever the skill switch set, using stepSize for both timerReset
		// and timer.
		switch (enemy.hudScore) {
		case 8:
		case 9: {
			enemy.timerReset = DrawUtil.stepSize;
			enemy.timer = enemy.timerReset;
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
			int[][] parsed2 = new int[csv.length - 1][];
			for (int i = 0; i < parsed2.length; i++) {
				parsed2[i] = new int[csv[i + 1].length];
				for (int j = 0; j < parsed2[i].length; j++) {
					parsed2[i][j] = Integer.parseInt(csv[i + 1][j], 16);
				}
			}
			byte[] levels = new byte[parsed2.length];
			for (int i = 0; i < levels.length; i++) {
				// Every boss palette row gets the fixed level 100.
				levels[i] = 100;
			}
			bossFrames = DrawUtil.wrapStream(DrawUtil.createResource("/enemy/" + enemyPath[2],
					keys, parsed2, levels));

		}
	}

	/**
	 * 解析并填充怪物数据。
	 */
	private void applyEnemyData(MapSprite enemy) {
		// Data row columns used here: 0 is the id, 1 the level (stored 0-based), 2 to 6 the stats
		// and money, 8 to 13 the drop table, 14 the type and 15 the skill type.
		short[] data = findEnemyData(enemy.startX);
		enemy.hudScore = data[14];
		enemy.cacheHead = data[15];
		enemy.element = (byte) data[2];
		enemy.attack = data[3];
		enemy.animTicks = data[4];
		enemy.animDelay = data[5];
		enemy.originX = data[1] - 1;
		enemy.money = data[6];

		// Six entries are copied, which spawnDrops reads as three pairs of chance and item type.
		for (int i = 0; i < 6; i++) {
			enemy.cache[i] = data[i + 8];
		}
		// The AI gets setup (7, 3) unless hero skin mode is on or the enemy type is 1. In those
		// cases it gets (0, 2).
		if (!WorldMap.cameraLocked && enemy.hudScore != 1) {
			collider.setAnim(enemy, 7, 3);
		} else {
			collider.setAnim(enemy, 0, 2);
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
		int gridSpec = Integer.parseInt(enemyData[isNpc ? 2 : 3]);
		// Variant 0 opens the sprite as stored. Any other variant recolours it with color_npc_0N
		// or color_enemy_0N. For example, enemy variant 3 reads color_enemy_03.txt, and every
		// palette row gets level 3.
		switch (gridSpec) {
		case 0:
			map = DrawUtil.openResource("/enemy/" + enemyData[isNpc ? 1 : 2]);
			break;
		default:
			String[][] csv;
			if (isNpc) {
				csv = BinaryUtil.parseCsv("/data/color/color_npc_0" + gridSpec
						+ ".txt");
			} else {
				csv = BinaryUtil.parseCsv("/data/color/color_enemy_0" + gridSpec
						+ ".txt");
			}
			String[] keys = new String[csv[0].length];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = csv[0][i];
			}
			int[][] parsed2 = new int[csv.length - 1][];
			for (int i = 0; i < parsed2.length; i++) {
				parsed2[i] = new int[csv[i + 1].length];
				for (int j = 0; j < parsed2[i].length; j++) {
					parsed2[i][j] = Integer.parseInt(csv[i + 1][j], 16);
				}
			}
			byte[] levels = new byte[parsed2.length];
			for (int i = 0; i < levels.length; i++) {
				levels[i] = (byte) gridSpec;
			}
			map = DrawUtil.createResource("/enemy/" + enemyData[isNpc ? 1 : 2], keys,
					parsed2, levels);
			break;
		}
		return map;
	}

	/**
	 * 按编号加载怪物弹丸图片数据。
	 */
	private static TileMap loadBulletSprites(String[] enemyData) {
		TileMap map = null;
		int gridSpec = Integer.parseInt(enemyData[5]);
		switch (gridSpec) {
		case 0:
			map = DrawUtil.openResource("/enemy/" + enemyData[4]);
			break;
		default:
			String[][] csv = BinaryUtil
					.parseCsv("/data/color/color_bullet.txt");
			int[][] parsed2 = DrawUtil.parseHexMatrix(csv);
			byte[] levels = new byte[parsed2.length];
			for (int i = 0; i < levels.length; i++) {
				levels[i] = (byte) gridSpec;
			}
			map = DrawUtil.createResourceWithData("/enemy/" + enemyData[4], parsed2,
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
		if (lastScrollY != -group - 1) {
			npcPaths = BinaryUtil.parseCsv("/data/npc_path/path_npc_0" + (group + 1)
					+ ".txt");
			lastScrollY = -group - 1;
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
		lastScrollY = Integer.MIN_VALUE;
		enemyPaths = null;
		enemyData = null;
		npcPaths = null;
	}

	// ========== 数据计算 ==========

	/**
	 * 计算敌人的碰撞框、攻击框和攻击分段。
	 */
	private static void computeHitBoxes(MapSprite enemy) {
		// Type 7 enemies get no boxes and no segments.
		if (enemy.hudScore == 7)
			return;

		// 碰撞框
		int frameCount = enemy.tileMap.lastFrame(12) + 1;
		int boxCount = 0;
		for (int i = 0; i < frameCount; i++)
		{
			for (int j = 0; j < enemy.tileMap.getSequenceTicks(12, i); j++)
			{
				// Only parts whose attribute 1 is 1 or 2 count. The box is their union: the
				// minimum left and top and the maximum right and bottom, grown from whatever
				// values the fields hold on entry. Animation 12 gives the body box and animation
				// 13 the attack box.
				if (enemy.tileMap.lookupTicks(12, i, j, (byte) 1) == 1
						|| enemy.tileMap.lookupTicks(12, i, j, (byte) 1) == 2)
				{
					short attr2 = enemy.tileMap.lookupTicks(12, i, j, (byte) 2);
					enemy.minX = enemy.minX > attr2 ? attr2 : enemy.minX;// 碰撞框左
					short attr3 = enemy.tileMap.lookupTicks(12, i, j, (byte) 3);
					enemy.minY = enemy.minY > attr3 ? attr3 : enemy.minY;// 碰撞框上
					short attr4 = enemy.tileMap.lookupTicks(12, i, j, (byte) 4);
					enemy.maxX = enemy.maxX < attr4 ? attr4 : enemy.maxX;// 碰撞框右
					short attr5 = enemy.tileMap.lookupTicks(12, i, j, (byte) 5);
					enemy.maxY = enemy.maxY < attr5 ? attr5 : enemy.maxY;// 碰撞框下
				}
			}
		}

		// 攻击框
		for (int i = 0; i < frameCount; i++)
		{
			for (int j = 0; j < enemy.tileMap.getSequenceTicks(13, i); j++)
			{
				if (enemy.tileMap.lookupTicks(13, i, j, (byte) 1) == 1
						|| enemy.tileMap.lookupTicks(13, i, j, (byte) 1) == 2)
				{
					short attr2 = enemy.tileMap.lookupTicks(13, i, j, (byte) 2);
					enemy.clipMinX = enemy.clipMinX > attr2 ? attr2 : enemy.clipMinX;// 攻击框左
					short attr3 = enemy.tileMap.lookupTicks(13, i, j, (byte) 3);
					enemy.clipMinY = enemy.clipMinY > attr3 ? attr3 : enemy.clipMinY;// 攻击框上
					short attr4 = enemy.tileMap.lookupTicks(13, i, j, (byte) 4);
					enemy.clipMaxX = enemy.clipMaxX < attr4 ? attr4 : enemy.clipMaxX;// 攻击框右
					short attr5 = enemy.tileMap.lookupTicks(13, i, j, (byte) 5);
					enemy.clipMaxY = enemy.clipMaxY < attr5 ? attr5 : enemy.clipMaxY;// 攻击框下
				}
			}
		}

		// 取动作 10 中类型为 11 的部件第 5 项作为分段总长
		for (int i = 0, j = enemy.tileMap.lastFrame(10) + 1; i < j; i++)
			for (int k = 0; k < enemy.tileMap.getSequenceTicks(10, i); k++) {
				if (enemy.tileMap.lookupTicks(10, i, k, (byte) 1) == 11) {
					enemy.pathLength = enemy.tileMap.lookupTicks(10, i, k, (byte) 5);
					break;
				}
			}
		// One row is allocated per unit of the total, which is the most segments possible because
		// each one is at least 1 long. Columns: 1 is start, 2 length, 3 and 5 random values, and 4
		// alternates between 2 and 3.
		enemy.collisionGrid = new short[enemy.pathLength][6];

		// 随机划分分段，直到长度之和等于分段总长
		short lastMaxClut = 0;
		short nextMaxClut = 0;
		// Each start is the previous start plus the previous length. Lengths are random from 1 to
		// 4 and are clipped at the total. For a total of 5: segment 0 starts at 0 with length 3,
		// then segment 1 starts at 3 and draws 4, which is clipped to 2. 3 + 2 = 5, so
		// state (the segment count) becomes 2.
		for (int i = 0; i < enemy.collisionGrid.length; i++) {
			enemy.collisionGrid[i][1] = lastMaxClut += nextMaxClut;
			enemy.collisionGrid[i][3] = (short) BinaryUtil.randomInt(2, 3);
			nextMaxClut = (short) BinaryUtil.randomInt(1, 4);
			enemy.collisionGrid[i][4] = i % 2 == 0 ? (short) 2 : (short) 3;
			// Column 5 is drawn from 4 to 6 for enemies narrower than 40 half-width, and from 3 to
			// 5 otherwise.
			if (enemy.tileRow < 40)
				enemy.collisionGrid[i][5] = (short) BinaryUtil.randomInt(4, 6);
			else
				enemy.collisionGrid[i][5] = (short) BinaryUtil.randomInt(3, 5);
			if (nextMaxClut + lastMaxClut > enemy.pathLength)
				nextMaxClut = (short) (enemy.pathLength - lastMaxClut);
			enemy.collisionGrid[i][2] = nextMaxClut;
			if (nextMaxClut + lastMaxClut == enemy.pathLength) {
				enemy.state = (byte) (i + 1);
				break;
			}
		}

	}

	// ========== 世界 ==========

	/**
	 * 创建效果对象并加入效果列表。
	 */
	public final void spawnEffect(int effectId, int npcCode, int posX, int posY, int effectType) {
		Viewport effect = new Viewport();
		effect.offsetX = effectId;
		effect.offsetY = npcCode;
		effect.viewWidth = posX;
		effect.viewHeight = posY;
		effect.frame = effectType;
		// Type 0 takes its size from part 46 of the player's own animation. Other types load the
		// NPC sprite named in column 1 of the NPC path row.
		if (effect.frame == 0) {
			effect.targetX = player.font.lookupTicks(46, 0, 0, (byte) 4) >> 1;
			effect.targetY = player.font.lookupTicks(46, 0, 0, (byte) 5);
		} else {
			String[] path = findNpcPath(npcCode);
			effect.scene = DrawUtil.openStream("/enemy/" + path[1]);
			effect.targetX = effect.scene.lookupTicks(0, 0, 0, (byte) 4) >> 1;
			effect.targetY = effect.scene.lookupTicks(0, 0, 0, (byte) 5);
		}

		effects.add(effect);
	}

	// ========== 碰撞 ==========

	/**
	 * 按掉落表概率生成掉落物。
	 */
	private void spawnDrops(MapSprite enemy) {
		int index = 0;
		// The drop table is read as pairs: even index for the chance, odd index for the item type.
		// Six entries give three rolls.
		for (int i = 0; i < enemy.cache.length >> 1; i++) {
			short chance = enemy.cache[i << 1];// 掉落概率
			// A roll from 1 to 100 succeeds when it is no more than the chance plus the bonus
			// share. Each pair rolls on its own, so one enemy can drop up to three items.
			if (BinaryUtil.randomInt(1, 100) <= chance
					+ DrawUtil.percentOf(chance, bonusGold)) {
				Viewport drop = new Viewport();
				drop.viewWidth = enemy.boundsWidth;
				drop.viewHeight = enemy.boundsHeight - (enemy.tileCol >> 1);
				drop.frame = enemy.cache[(i << 1) + 1];// 掉落物类型
				// The size of the drop comes from player animation part 59 plus the item type.
				drop.targetX = player.font.lookupTicks(59 + drop.frame, 0, 0, (byte) 4) >> 1;
				drop.targetY = player.font.lookupTicks(59 + drop.frame, 0, 0, (byte) 5);
				drop.gap = 7;
				// The second and third drops are offset by the enemy's half width to the left and
				// right, and 10 upward, so they do not overlap the first.
				if (i == 1) {
					drop.viewWidth -= enemy.tileRow;
					drop.viewHeight -= 10;
				} else if (i == 2) {
					drop.viewWidth += enemy.tileRow;
					drop.viewHeight -= 10;
				}
				// 限制在地图范围内
				drop.viewWidth = drop.viewWidth - drop.targetX < 0 ? drop.targetX : drop.viewWidth;
				drop.viewWidth = drop.viewWidth + drop.targetX > WorldMap.mapWidth ? WorldMap.mapWidth
						- drop.targetX : drop.viewWidth;
				drop.viewHeight = drop.viewHeight - drop.targetY < 0 ? drop.targetY : drop.viewHeight;
				effects2.add(drop);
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
			rewardImage = null;
			player.font.dispose();
			if (bossBar != null) bossBar.dispose();
			if (hitEffect != null) {
				hitEffect.release();
				hitEffect = null;
			}
			if (state == 28) {
				actionBar.reloadImages(true);
			}
		} else {
			if (burstTimer != 0) {
				if (burstTimer < 3)
					clockImage = BinaryUtil.loadImage("/ui/time");
				else
					clockImage = BinaryUtil.loadImage("/ui/eff_eyes");
			}

			// Role images reload before level.setSuspended(false), and the camera is then centred
			// on the player.
			player.font.sprite = loadRoleImages();
			actionBar.reloadImages(false);
			level.setSuspended(false);
			level.setCamera(player.cellWidth, player.cellHeight);
			state = 0;
			camera = null;
			loadRoleStats();
			if (running) {
				hitEffect = DrawUtil.openResource("/effect/hiteff");
				MapSprite temp = null;
				for (int i = 0; i < units.size; i++) {
					temp = (MapSprite) units.get(i);
					// pathA is read in strides of four: slot 0 holds an Animation and slot 3 a
					// String. Each animation is pointed at the new hitEffect, which replaces the
					// one cleared on pause.
					for (int j = 0; j < temp.pathA.size; j += 4) {
						Animation b = (Animation) temp.pathA.get(j);
						String hitTint = (String) temp.pathA.get(j + 3);
						if (hitTint.equals("1")) {
						}
						b.sprite = hitEffect;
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

		actionBar = null;
		camera = null;
		collider = null;
		// The BGM and vibration toggles and level suspension run only when a level exists, which
		// makes a repeat call skip them.
		if (level != null) {
			fileStore.toggleBgm(0);
			fileStore.toggleVibrate(0);
			level.setSuspended(true);
			level = null;
		}
		colorPalette = null;

		bannerImage3 = null;
		cursorFrameA = null;
		cursorFrameB = null;
		clockImage = null;
		shadowImage = null;
		bannerImage2 = null;
		outdoorEnemyImage = null;
		outdoorEnemyImage2 = null;
		rewardImage = null;
		ringImage = null;

		activePlatform = null;
		cursor = null;
		player.font = null;
		units.clear();
		items.clear();
		dropList.clear();
		effects.clear();
		blockList.clear();
		actors.clear();
		bulletList.clear();
		enemies.clear();
		items2.clear();
		effects2.clear();
		coinList.clear();
		projectiles.clear();
		bullets.clear();
		backdrops.clear();
		messages.clear();
		hudText.clear();
		pendingEvents.clear();
		dialogs.clear();

		hitEffect = null;
		iceBallFrames = null;
		heroFrames = null;
		ashEffect = null;
		hitNumberEffect = null;
		soulBallFrames = null;
		downButton = null;
		actionIcon = null;
		leachBloodEffect = null;
		birdEnemy = null;
		heroBottomBar = null;
		banner = null;
		bossBar = null;
		bossFrames = null;
		bossAura = null;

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
		loaded = false;

		DrawUtil.pixelBuffer = null;
		hud.clearDraw();
		releaseTimeBar();
		TileMap.clearCache();

		if (confirmDialog != null) {
			confirmDialog.release();
			confirmDialog = null;
		}
		messageTimer = 0;

		fileStore.resetDelay();

		// The GC runs last, after every reference above has been dropped.
		if (gcEnabled) {
			System.gc();
		}

	}

	// ========== 主循环 ==========

	/** 游戏主循环，每帧调用。 */
	public final void updateStage() {
		// When drawWaitScreen returns true, the frame ends with no other update.
		if (drawWaitScreen())
			return;
		// updateLoading runs with true before the state dispatch and with false after it.
		updateLoading(true);

		switch (state) {
		case 45:
		case 33:
		case 35:
		case 0:
			// With a dialog open, the banner intro is drawn, and the frame stops there unless
			// dialogState is 5.
			if (dialogOpen) {
				drawBannerIntro();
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
			actionBar.draw();
			break;
		// State 28 always returns early, so the second updateLoading call, drawInterface and
		// the timer update are skipped. The save, volume and popup overlays are drawn in that
		// order, each when its flag is set.
		case 28:
			camera.render();
			if (attackState != 0) {
				drawSaveMenu();
			}
			if (soundMenuOpen) {
				drawVolumeMenu();
			}
			if (dirty) {
				drawPopup();
			}
			return;
		case 51:
			updateSplash();

			break;
		default:
			break;
		}
		updateLoading(false);
		drawInterface();
		updateMessageAndTimers();

	}
}
