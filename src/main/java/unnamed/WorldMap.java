/*
 * Loads, updates and draws the scene for one map, chosen by mapType. The constructor and the
 * resume path go through loadMap, which loads the tile map, sizes the map and picks per-type
 * background images. draw then paints backgrounds, tile layers and actors in a per-type order,
 * using the static camera that setCamera and panCamera keep clamped. Camera moves set scrollState,
 * which the next update turns into a background scroll before it fades the fog and mist alphas. A
 * separate alert mode loads a mask image; drawScene uses it to darken all but a window around one
 * actor and to mark alert tiles and sprites outside it, while dust and rain-like particles are
 * independent overlays.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class WorldMap {
	/**
	 * Parallax offsets for background strips: each update that follows a camera move shifts
	 * scrollX by 1 and bgScrollX by 2, both clamped to 0..mapWidth-240.
	 */
	public int scrollX, bgScrollX;
	/**
	 * Shared across instances; it is null for mapType 7 and while the map is suspended.
	 */
	public static TileMap2 tileMap;
	private int[] tileLayers;
	/**
	 * cameraX and cameraY are the top-left of the 240x293 view in map pixels; mapWidth, mapHeight,
	 * tileRows and tileCols are set by loadTileMap and read by the clamping, tree and tile-scan
	 * code.
	 */
	public static int cameraX, cameraY, skyX, mapWidth, mapHeight, tileRows, tileCols;
	public int mapType;
	/**
	 * When true, setCamera ignores its input; panCamera does not check it. loadMap sets it for
	 * mapType 7 and clears it for every other type.
	 */
	public static boolean cameraLocked;

	public static String currentMapName;
	public boolean alertsOn;
	/**
	 * Flat lists of string triples (row, column, frame counter), filled by collectTilesOfType;
	 * readers parse each entry back with Integer.parseInt.
	 */
	private ObjectList alertPoints = new ObjectList();
	private ObjectList treePoints = new ObjectList();
	public String mapName;

	private Config game;
	public Image layerImages[];
	private Image blackView, alertImage, bigWorldBase, bigWorldTop,
			bigWorldBottom;
	private Image[] sunFrames;
	private Image treeImage;
	private boolean particlesReady;
	private boolean particlesActive = false;
	private int particleCount = 120;
	private int particleSpeedBase = 3;
	private int[] particleX;
	private int particleY[];
	private int[] particleDepth;
	private int spawnTimer;
	private int spawnDelay = 20;
	private byte[] particleType;
	/**
	 * Size of the particle arrays; startParticles keeps particleCount within 1..120, so loops up
	 * to particleCount stay inside the pool.
	 */
	private int particlePoolSize = 120;

	/**
	 * Each dust array holds 120 entries once initDust runs and is null after releaseDust;
	 * updateDust does nothing while dustX is null.
	 */
	public static int[] dustX;
	public static int dustY[];
	public static int[] dustDriftX;
	public static byte[] dustType;
	public static boolean dustMoving = true;
	public static int flashType;
	public static int flashTimer;

	/**
	 * Set by clampCamera: 2 after the camera moved left, 3 after it moved right, Integer.MIN_VALUE
	 * when it did not move. update consumes it once and resets it.
	 */
	private int scrollState;

	// 每棵树四个值: x, y 偏移, 翻转, 未用
	private int[] treeOffsets;

	/**
	 * Counts update calls: fades run on every 5th call, the fog direction flips every 280 calls
	 * and the mist direction every 100.
	 */
	private long updateCount;
	/**
	 * Working ARGB pixels whose alpha byte is faded; the Base arrays hold the alpha each pixel may
	 * rise back to, and the Round counters track how many fade passes have run.
	 */
	private int[] fogPixels, fogPixelsBase;
	private boolean fogFlip;
	private int fogRound;
	private int[] mistPixels, mistPixelsBase;
	private boolean mistFlip;
	private int mistRound;
	public int topLeftX, topLeftY, viewWidth, viewHeight;

	/**
	 * mapType 4 loads a fifth tile layer (index 4), which draw paints over layers 0 and 1 for that
	 * type. loadMap runs with isFirstLoad true, so tree offsets are built here and not on later
	 * reloads.
	 */
	public WorldMap(Config instance, String mapName, String mapFullName, int index, int mapType) {
		game = instance;
		this.mapName = mapName;
		WorldMap.currentMapName = mapFullName;
		this.mapType = mapType;
		if (mapType == 4) {
			tileLayers = new int[] { 0, 1, 2, 3, 4 };
		}
		else {
			tileLayers = new int[] { 0, 1, 2, 3 };
		}
		loadMap(mapName, true);

	}

	/**
	 * Background slots stay null when Config.lowDetail is set; draw checks the same flag before
	 * touching them, except in types 2, 3 and 7, whose images are loaded regardless.
	 */
	private void loadMap(String mapName, boolean isFirstLoad) {
		cameraX = cameraY = skyX = 0;
		WorldMap.cameraLocked = false;
		alertPoints.clear();
		treePoints.clear();

		loadSunFrames();
		// Must run before the switch: buildTreeOffsets reads mapWidth and collectTilesOfType reads
		// tileRows and tileCols, all set here.
		loadTileMap("/map/" + mapName);

		switch (mapType) {
		case 0:
			layerImages = new Image[3];
			if (!Config.lowDetail) {
				layerImages[0] = BinaryUtil.loadImage("/map/worldtree_1");
				// Tree offsets are built only on the first load, so a resume through
				// setSuspended(false) keeps the same tree positions.
				if (isFirstLoad) {
					buildTreeOffsets(layerImages[0]);
				}
				layerImages[1] = BinaryUtil.loadImage("/map/forest_bg_01");
				layerImages[2] = BinaryUtil.loadImage("/map/worldtreeup_1");
			}
			loadTreeImage();
			// Tiles with id 4 become tree anchors; drawTrees paints treeImage at each one.
			collectTilesOfType(treePoints, 4);
			break;
		case 1:
			layerImages = new Image[3];
			if (!Config.lowDetail) {
				layerImages[0] = BinaryUtil.loadImage("/map/forest_bg_02");
				layerImages[1] = BinaryUtil.loadImage("/map/forest_5");
				layerImages[2] = BinaryUtil.loadImage("/map/forest_2");
				if (isFirstLoad) {
					buildTreeOffsets(layerImages[2]);
				}
			}
			break;
		case 2:
		case 3:
			layerImages = new Image[1];
			layerImages[0] = BinaryUtil.loadImage("/map/dungeons_1");
			break;
		case 4:
			layerImages = new Image[3];
			if (!Config.lowDetail) {
				layerImages[0] = BinaryUtil.loadImage("/map/stonecity_1");
				layerImages[1] = BinaryUtil.loadImage("/map/stonecity_3");
				layerImages[2] = BinaryUtil.loadImage("/map/stonehill_1");
				if (isFirstLoad) {
					buildTreeOffsets(layerImages[1]);
				}
			}
			// Gives this map type a random starting parallax offset instead of 0.
			scrollX = BinaryUtil.randomInt(0, 120);
			break;
		case 5:
		case 6:
			layerImages = new Image[2];
			if (!Config.lowDetail) {
				if (mapType == 6) {
					layerImages[0] = BinaryUtil.loadImage("/map/stonehill_4");
				}
				else {
					layerImages[0] = BinaryUtil.loadImage("/map/stonehill_1");
				}
				layerImages[1] = BinaryUtil.loadImage("/map/stonecity_1");
			}
			break;
		case 7:
			// Type 7 has no tile map, so the camera is locked and only the sky strip and actors
			// are drawn.
			game.changeEnergy(100);
			WorldMap.cameraLocked = true;
			layerImages = new Image[1];
			layerImages[0] = BinaryUtil.loadImage("/map/sky");
			break;
		case 8:
			layerImages = new Image[2];
			if (!Config.lowDetail) {
				layerImages[0] = BinaryUtil.loadImage("/map/worldtreeup_1");
				layerImages[1] = BinaryUtil.loadImage("/map/worldtreeup_2");
			}
			break;
		case 9:
			bigWorldBase = BinaryUtil.loadImage("/ui/bigworld_1");
			bigWorldTop = BinaryUtil.loadImage("/ui/bigworld_3");
			bigWorldBottom = BinaryUtil.loadImage("/ui/bigworld_2");
			break;
		case 10:
			bigWorldBase = BinaryUtil.loadImage("/ui/bigworld_1");
			// Type 10 reuses the same base image as type 9 but runs it through
			// DrawUtil.recolorImage first.
			bigWorldBase = DrawUtil.recolorImage(bigWorldBase, 0);
			bigWorldTop = BinaryUtil.loadImage("/ui/bigworld_4");
			bigWorldBottom = BinaryUtil.loadImage("/ui/bigworld_2");
			break;
		}
		// Runs after the images are loaded so alert mode, if on, gets its mask and alert points
		// for the fresh tile map.
		loadAlerts();
		game.frameStamp++;
		game.flushScreen();
		if (Config.gcEnabled) {
			System.gc();
		}

	}

	/**
	 * One slot of four ints per full image width across the map, e.g. mapWidth 960 and a 240-wide
	 * image give 4 trees and 16 ints. The first slot is skipped, so tree 0 stays at x 0 with no y
	 * offset and transform 0. An image wider than the map gives an empty array.
	 */
	private void buildTreeOffsets(Image img) {
		treeOffsets = new int[(mapWidth / img.getWidth()) << 2];
		int DeltaX = img.getWidth();
		for (int i = 0; i < treeOffsets.length >> 2; i++) {
			if (i == 0) {
				continue;
			}
			// Each x is drawn from the range DeltaX+20 to DeltaX+30, and DeltaX then moves on by
			// one image width, so tree i stands 20 to 30 pixels past i image widths. The x slots
			// therefore rise strictly from tree to tree.
			treeOffsets[i << 2] = BinaryUtil.randomInt(DeltaX + 20, DeltaX + 30);
			DeltaX += img.getWidth();
			// Added to the draw y in drawLayer.
			treeOffsets[(i << 2) + 1] = BinaryUtil.randomInt(0, 5);
			// Passed to drawRegion in drawLayer as the transform byte.
			treeOffsets[(i << 2) + 2] = BinaryUtil.randomInt(0, 1);
		}
	}

	private void loadAlerts() {
		// The blackView null check means repeated calls load the mask and collect points only once
		// until the images are released.
		if (alertsOn && blackView == null) {
			fogPixels = fogPixelsBase = null;
			// Dropping the sun frames makes drawSun skip while alerts are on; setAlertsEnabled
			// reloads them when alerts turn off.
			sunFrames = null;
			blackView = BinaryUtil.loadImage("/map/black_view");
			alertImage = BinaryUtil.loadImage("/map/alert");
			collectTilesOfType(alertPoints, 4);
			
			// 剔除四连点

			int row = 0;
			int col = 0;
			int nextRow = 0;
			int nextCol = 0;
			
			// Each alert point takes three entries (row, column, start frame), as
			// collectTilesOfType adds them. When a later point sits one row below (nextRow == row+1) in
			// the same column, the current point is dropped: removeAt(i * 3) is called three times
			// because each later entry shifts into that slot, and i is decremented so the loop
			// looks again at the index that now holds the next point.
			for (int i = 0; i < alertPoints.size / 3; i++) {
				row = Integer.parseInt((String) alertPoints.get(i * 3));
				col = Integer.parseInt((String) alertPoints.get(i * 3 + 1));
				
				// The inner scan starts at i itself, which never matches because it needs row + 1.
				// Example: points (3,5) and (4,5): at i 0 the scan finds (4,5), so (3,5) is
				// removed and i returns to 0; (4,5) has no point below it and is kept, so a
				// vertical run leaves only its bottom point.
				for (int ii = i; ii < alertPoints.size / 3; ii++) {
					nextRow = Integer.parseInt((String) alertPoints.get(ii * 3));
					if (nextRow == row+1) {
						nextCol = Integer.parseInt((String) alertPoints.get(ii * 3 + 1));

						if (nextCol == col) {
							alertPoints.removeAt(i * 3);
							alertPoints.removeAt(i * 3);
							alertPoints.removeAt(i * 3);
							i--;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Scans every tile of the grid through DrawUtil.tileAt and appends, for each tile equal to
	 * tileId, its row, its column and a random start frame from BinaryUtil.randomInt(0, 30), all
	 * as strings. The local tileX holds the tile id, not a coordinate.
	 */
	private static void collectTilesOfType(ObjectList out, int tileId) {
		int tileX, tileY;
		for (int i = 0; i < WorldMap.tileRows; i++) {
			for (int j = 0; j < WorldMap.tileCols; j++) {
				tileX = DrawUtil.tileAt(i, j);
				if (tileX == tileId) {
					out.add(String.valueOf(i));
					out.add(String.valueOf(j));
					out.add(String.valueOf(BinaryUtil.randomInt(0, 30)));
				}
			}
		}
	}

	private void loadSunFrames() {
		// When the sun is disabled, sunFrames is left as it was.
		if (Config.sunEnabled) {
			sunFrames = new Image[3];
			for (int i = 0; i < 3; i++) {
				sunFrames[i] = BinaryUtil.loadImage("/effect/sun_" + i);
			}
		}
	}

	private void loadTreeImage() {
		if (!Config.noTreeAnim) {
			treeImage = BinaryUtil.loadImage("/map/worldtree_3");
		}
	}

	private void loadTileMap(String ptcMapName) {
		tileMap = null;
		// Type 7 gets a fixed 5100x293 map with no tiles; tileRows and tileCols keep their
		// previous values.
		if (mapType == 7) {
			WorldMap.mapWidth = 5100;
			WorldMap.mapHeight = 293;
			return;
		}

		// 加载地图
		tileMap = new TileMap2(240, 293, 16, 16);
		tileMap.load(ptcMapName, tileLayers);
		WorldMap.mapWidth = 16 * tileMap.getObjectHeight(3);
		WorldMap.mapHeight = 16 * tileMap.getObjectWidth(3) - 27;
		WorldMap.tileRows = tileMap.getObjectWidth(3) - 2;
		WorldMap.tileCols = tileMap.getObjectHeight(3);
	}

	public final void update() {
		updateCount += 1L;

		// The state is reset after one step, so backgrounds scroll only on updates that follow a
		// camera move; a camera pinned at an edge leaves the state at Integer.MIN_VALUE.
		switch (scrollState) {
		case 2:
			scrollX--;
			bgScrollX -= 2;
			scrollX = scrollX < 0 ? 0 : scrollX;
			bgScrollX = bgScrollX < 0 ? 0 : bgScrollX;
			scrollState = Integer.MIN_VALUE;
			break;

		case 3:
			scrollX++;
			bgScrollX += 2;
			scrollX = scrollX > WorldMap.mapWidth - 240 ? WorldMap.mapWidth - 240 : scrollX;
			bgScrollX = bgScrollX > WorldMap.mapWidth - 240 ? WorldMap.mapWidth - 240 : bgScrollX;
			scrollState = Integer.MIN_VALUE;
			break;
		}

		// Alert mode skips fog and mist animation entirely; the flip timers below are not reached
		// either.
		if (alertsOn) {
			return;
		}

		if (updateCount % 5L == 0L) {

			// 雾气循环
			if (fogPixels != null) {
				int alpha = 0;
				int newAlpha = 0;
				boolean counted = false;
				for (int k = 2; k < fogPixels.length; k++) {
					alpha = (fogPixels[k] & 0xff000000) >>> 24;

					if (!fogFlip) {
						if (!counted && alpha > 0) {
							fogRound++;
							counted = true;
						}
						newAlpha = alpha - 5 < 0 ? 0 : alpha - 5;
					}
					else {
						alpha = (fogPixelsBase[k] & 0xff000000) >>> 24;
						newAlpha = (fogPixels[k] & 0xff000000) >>> 24;

						if (fogRound >= 0 && fogRound * 5 < alpha) {
							newAlpha += 5;
							newAlpha = newAlpha > alpha ? alpha : newAlpha;
						}
						if (!counted) {
							fogRound--;
							counted = true;
						}
					}
					// Only the alpha byte is replaced. The RGB bits are kept, and newAlpha stays within
					// 0..255 because it is clamped to 0 or to the base alpha.
					fogPixels[k] &= 0xffffff;
					fogPixels[k] |= newAlpha << 24;
				}
			}

			// 瘴气循环
			if (mistPixels != null && !Config.noTreeAnim) {
				int alpha = 0;
				int newAlpha = 0;
				boolean counted = false;
				for (int k = 0; k < mistPixels.length; k++) {
					alpha = (mistPixels[k] & 0xff000000) >>> 24;

					if (!mistFlip) {
						if (!counted && alpha > 0) {
							mistRound++;
							counted = true;
						}
						newAlpha = alpha - 10 < 0 ? 0 : alpha - 10;
					}
					else {
						alpha = (mistPixelsBase[k] & 0xff000000) >>> 24;
						newAlpha = (mistPixels[k] & 0xff000000) >>> 24;

						if (mistRound >= 0 && mistRound * 10 < alpha) {
							newAlpha += 10;
							newAlpha = newAlpha > alpha ? alpha : newAlpha;
						}
						if (!counted) {
							mistRound--;
							counted = true;
						}
					}
					mistPixels[k] &= 0xffffff;
					mistPixels[k] |= newAlpha << 24;
				}
			}
		}

		// 反转雾气循环
		if (fogPixels != null) {
			// 280 is a multiple of 5, so each flip lands on a fade call; 280 calls are 56 fade
			// passes in one direction.
			if (updateCount % 280L == 0L) {
				fogFlip = !fogFlip;
			}
		}

		// 反转瘴气循环
		if (mistPixels != null) {
			if (updateCount % 100L == 0L) {
				mistFlip = !mistFlip;
			}
		}
	}

	/**
	 * The first parameter offsets x and the second offsets y, as the arithmetic below uses them.
	 * Each anchor is the tile centre (+8) moved back by 29 pixels each way.
	 */
	public final void drawTrees(int cameraY, int cameraX) {
		for (int i = 0; i < treePoints.size; i += 3) {
			int tileY = Integer.parseInt((String) treePoints.get(i));
			int tileX = Integer.parseInt((String) treePoints.get(i + 1));
			int animFrame = Integer.parseInt((String) treePoints.get(i + 2));

			// 树的坐标
			int treeX = tileX * 16 - cameraY + 8 - 29;
			int treeY = tileY * 16 - cameraX + 8 - 29;

			if (!Config.noTreeAnim) {
				// 绘制树
				BinaryUtil.drawAnchoredOffset(treeImage, ((animFrame % 30 < 14 ? 0 : 1) 
						* treeImage.getWidth()) >> 1, 0, treeImage.getWidth() >> 1, treeImage.getHeight(), treeX, treeY, 0);
				// The counter is written back as a string, so the animation advances once per
				// drawTrees call.
				treePoints.set(String.valueOf(animFrame + 1), i + 2);
			}
		}
	}

	public final void draw() {
		// Clears the whole 240x293 view first; each case then paints back to front.
		DrawUtil.drawFramedRect(0, 0, 240, 293, 0);

		int l = 0;
		switch (mapType) {
		case -1:
			DrawUtil.drawFramedRect(0, 0, 240, 320, 0xffffff);
			break;

		// 主线地图树层
		case 0:
			// Baseline 32 pixels above the map bottom in screen space; background strips are
			// bottom-aligned to it. Example: mapHeight 293, cameraY 0 gives 261, so a 100-pixel
			// strip is drawn at y 161.
			l = mapHeight - 32 - WorldMap.cameraY;
			// 绘制背景远景
			if (!Config.lowDetail) {
				DrawUtil.tileHorizontally(layerImages[1], bgScrollX, l - layerImages[1].getHeight());
				drawLayer(layerImages[0], bgScrollX, -WorldMap.cameraY, treeOffsets, (byte) 0);
			}

			// 地图底层
			tileMap.drawObject(GameManager.graphics, 0, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);
			// Actors are drawn between tile layers 0 and 1, so layer 1 covers them.
			game.drawActors(game.mapLayerActors, WorldMap.cameraX, WorldMap.cameraY);
			// 地图顶层
			tileMap.drawObject(GameManager.graphics, 1, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);
			break;

		// 主线地图森林
		case 1:
			l = mapHeight - 32 - WorldMap.cameraY;
			// 绘制背景远景
			if (!Config.lowDetail) {
				DrawUtil.tileHorizontally(layerImages[0], scrollX, l - layerImages[0].getHeight());
				drawLayer(layerImages[2], bgScrollX, l - layerImages[2].getHeight(),
						treeOffsets, (byte) 0);
			}

			// 地图底层
			tileMap.drawObject(GameManager.graphics, 0, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);
			game.drawActors(game.mapLayerActors, WorldMap.cameraX, WorldMap.cameraY);
			// 地图顶层
			tileMap.drawObject(GameManager.graphics, 1, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);
			break;

		case 2:
		case 3:
			DrawUtil.tileImage(layerImages[0], WorldMap.cameraX, WorldMap.cameraY);
			tileMap.drawObject(GameManager.graphics, 0, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);
			game.drawActors(game.mapLayerActors, WorldMap.cameraX, WorldMap.cameraY);
			tileMap.drawObject(GameManager.graphics, 1, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 2);
			break;

		case 4:
			// 绘制背景远景
			if (!Config.lowDetail) {
				BinaryUtil.drawImage(layerImages[0], 0, -WorldMap.cameraY);
				l = mapHeight - 32 - WorldMap.cameraY;
				DrawUtil.tileHorizontally(layerImages[2], scrollX, l - layerImages[2].getHeight());
				drawLayer(layerImages[1], bgScrollX, l - layerImages[1].getHeight(),
						treeOffsets, (byte) 0);
			}

			// 地图底层
			tileMap.drawObject(GameManager.graphics, 0, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);

			// 地图顶层
			tileMap.drawObject(GameManager.graphics, 1, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);
			tileMap.drawObject(GameManager.graphics, 4, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 2);

			// For this type actors come after every tile layer, so no layer covers them.
			game.drawActors(game.mapLayerActors, WorldMap.cameraX, WorldMap.cameraY);
			break;

		case 5:
			// 绘制背景远景
			if (!Config.lowDetail) {
				BinaryUtil.drawImage(layerImages[1], 0, 0);
				// Strip top is 287 minus its height, plus up to 20 pixels that shrink as the
				// camera goes down. Example: height 100, mapHeight 586: cameraY 0 gives 207,
				// cameraY 293 gives 187.
				l = 293 - layerImages[0].getHeight() - 48 + 42;
				l = l + 20 - (20 * WorldMap.cameraY / (mapHeight - 293));
				DrawUtil.tileHorizontally(layerImages[0], scrollX, l);
			}

			// Layers 0 and 1 use a 48x32 grid here; the size is set back to 16x16 before layer 2
			// so later draws use the normal grid.
			tileMap.tileWidth = 48;
			tileMap.tileHeight = 32;
			tileMap.drawObject(GameManager.graphics, 0, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);
			tileMap.drawObject(GameManager.graphics, 1, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);
			tileMap.tileWidth = 16;
			tileMap.tileHeight = 16;
			tileMap.drawObject(GameManager.graphics, 2, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);

			game.drawActors(game.mapLayerActors, WorldMap.cameraX, WorldMap.cameraY);
			break;

		case 6:
			// 绘制背景远景
			if (!Config.lowDetail) {
				BinaryUtil.drawImage(layerImages[1], 0, 0);
				l = 293 - layerImages[0].getHeight() - 48 + 42;
				l = l + 20 - (20 * WorldMap.cameraY / (mapHeight - 293));
				DrawUtil.tileHorizontally(layerImages[0], scrollX, l);
			}

			tileMap.tileWidth = 48;
			tileMap.tileHeight = 48;
			tileMap.drawObject(GameManager.graphics, 0, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);
			tileMap.tileWidth = 16;
			tileMap.tileHeight = 16;
			tileMap.drawObject(GameManager.graphics, 1, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);
			tileMap.drawObject(GameManager.graphics, 2, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);

			game.drawActors(game.mapLayerActors, WorldMap.cameraX, WorldMap.cameraY);
			break;

		case 7:
			// Centres the sky strip vertically and fills the bands above and below it with flat
			// colours.
			l = ((293 - layerImages[0].getHeight()) >> 1);

			// 绘制上半背景
			DrawUtil.drawFramedRect(0, 0, 240, l, 0x72B1DE);

			// 绘制下半背景
			DrawUtil.drawFramedRect(0, l + layerImages[0].getHeight(), 240, 
					293 - (l + layerImages[0].getHeight()), 0xe1f1f9);

			DrawUtil.tileHorizontally(layerImages[0], skyX, l);

			game.drawActors(game.mapLayerActors, WorldMap.cameraX, WorldMap.cameraY);
			break;

		case 8:
			// 绘制背景远景
			if (!Config.lowDetail) {
				DrawUtil.tileImage(layerImages[1], WorldMap.cameraX, WorldMap.cameraY);
			}

			tileMap.drawObject(GameManager.graphics, 0, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);
			tileMap.drawObject(GameManager.graphics, 1, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);
			tileMap.drawObject(GameManager.graphics, 2, 0, 0, WorldMap.cameraX, WorldMap.cameraY, 240, 
					293, 0);
			game.drawActors(game.mapLayerActors, WorldMap.cameraX, WorldMap.cameraY);
			break;

		case 9:
		case 10:

			// 背景素材不要动
			BinaryUtil.resetClip();
			BinaryUtil.translate(-WorldMap.cameraX, -WorldMap.cameraY);

			l = bigWorldTop.getHeight();

			// 绘制树叶
			BinaryUtil.drawImage(bigWorldTop, 0, 0);

			// 绘制树干
			BinaryUtil.drawImage(bigWorldBottom, 0, 178);

			// 绘制背景
			DrawUtil.drawFramedRect(0, l, 368, 320 - l, 0x101010);

			// 绘制藤蔓
			BinaryUtil.drawAnchoredOffset(bigWorldBase, 89, 114, 18, 13, 360, 183, 1);
			BinaryUtil.drawAt(bigWorldBase, 89, 90, 51, 24, ChapterMenu.chapterPositions[1][0],
					ChapterMenu.chapterPositions[1][1]);
			BinaryUtil.drawAnchoredOffset(bigWorldBase, 90, 127, 42, 21, 346, 173, 1);
			BinaryUtil.drawAt(bigWorldBase, 89, 76, 65, 14, ChapterMenu.chapterPositions[3][0],
					ChapterMenu.chapterPositions[3][1]);

			// 绘制倾斜的石台
			BinaryUtil.drawAt(bigWorldBase, 0, bigWorldBase.getHeight() - 29, 89, 29,
					ChapterMenu.chapterPositions[0][0], ChapterMenu.chapterPositions[0][1]);

			// 绘制直立的石台
			BinaryUtil.drawAt(bigWorldBase, 0, 
					bigWorldBase.getHeight() - 29 - 85, 89, 85,
					ChapterMenu.chapterPositions[6][0], ChapterMenu.chapterPositions[6][1]);

			// 绘制透视的石台
			BinaryUtil.drawAt(bigWorldBase, 0, 0, 89, bigWorldBase.getHeight() - 29 - 85,
					ChapterMenu.chapterPositions[7][0], ChapterMenu.chapterPositions[7][1]);

			// 绘制荆棘0
			BinaryUtil.drawAt(bigWorldBase, 89, 0, 110, 76, ChapterMenu.chapterPositions[4][0],
					ChapterMenu.chapterPositions[4][1]);

			// 绘制荆棘1
			BinaryUtil.drawAt(bigWorldBase, 89, 153, 90, 29, ChapterMenu.chapterPositions[5][0],
					ChapterMenu.chapterPositions[5][1]);

			BinaryUtil.translate(WorldMap.cameraX, WorldMap.cameraY);

			game.drawActors(game.mapLayerActors, WorldMap.cameraX, WorldMap.cameraY);
			break;
		}
	}

	public final void drawWithBackdrop(Image backdrop) {
		// Draws the map offset by the camera's distance from topLeftX and topLeftY, then the
		// blurred backdrop strip; the closing translate must mirror the opening one or later
		// drawing stays shifted.
		if (Config.shakeLevel > 0 && Config.shakeLevel > 1) {
			BinaryUtil.translate(- Math.abs(this.topLeftX - WorldMap.cameraX), 
					-Math.abs(this.topLeftY - WorldMap.cameraY));
			this.draw();
			BinaryUtil.resetClip();
			
			DrawUtil.drawBlurredStrip(backdrop, 0, 0, this.viewWidth, 
					this.viewHeight, 500, 0, 2);
			BinaryUtil.translate(Math.abs(this.topLeftX - WorldMap.cameraX), 
					Math.abs(this.topLeftY - WorldMap.cameraY));
		}
	}

	public static void releaseDust() {
		WorldMap.dustX = null;
		WorldMap.dustY = null;
		WorldMap.dustDriftX = null;
		WorldMap.dustType = null;
	}

	/**
	 * Positions spread over the view in steps of one percent, e.g. a roll of 50 gives x 120 and y
	 * 146.
	 */
	public static void initDust() {
		WorldMap.dustX = new int[120];
		WorldMap.dustY = new int[120];
		WorldMap.dustDriftX = new int[120];
		WorldMap.dustType = new byte[120];
		for (int i = 0; i < 120; i++) {
			WorldMap.dustX[i] = BinaryUtil.randomInt(0, 100) * 240 / 100;
			WorldMap.dustY[i] = BinaryUtil.randomInt(0, 100) * 293 / 100;
			WorldMap.dustDriftX[i] = BinaryUtil.randomInt(0, 2);
			WorldMap.dustType[i] = (byte) BinaryUtil.randomInt(0, 2);
		}
	}

	public static void updateDust() {
		if (WorldMap.dustX == null) {
			return;
		}
		// Colour 16777215 is 0xffffff.
		BinaryUtil.setColor(16777215);
		BinaryUtil.resetClip();
		if (WorldMap.dustMoving) {
			// Counts flashTimer down; at 1 or below it restarts at 20 plus up to 8 and draws a new
			// flashType, retrying until it is not 0.
			if (WorldMap.flashTimer > 1) {
				WorldMap.flashTimer--;
			}
			else {
				WorldMap.flashTimer = (20 + BinaryUtil.randomInt(0, 8));
				WorldMap.flashType = BinaryUtil.randomInt(0, 2);
				while (WorldMap.flashType == 0) {
					WorldMap.flashType = BinaryUtil.randomInt(0, 2);
				}
			}
		}
		for (int i = 0; i < 120; i++) {
			if (WorldMap.dustMoving) {
				WorldMap.dustX[i] += WorldMap.dustDriftX[i];
				WorldMap.dustY[i] += 1;
				// Adding the size before the modulo keeps the result in range, e.g. y 292 moves to
				// 293 and wraps to 0.
				WorldMap.dustX[i] = ((WorldMap.dustX[i] + 240) % 240);
				WorldMap.dustY[i] = ((WorldMap.dustY[i] + 293) % 293);
			}
			// The line's end equals its start, so both types draw a single dot.
			if (WorldMap.dustType[i] != 0) {
				BinaryUtil.drawLine(WorldMap.dustX[i], WorldMap.dustY[i], WorldMap.dustX[i], WorldMap.dustY[i] - 0);
			}
			else {
				BinaryUtil.fillRect(WorldMap.dustX[i], WorldMap.dustY[i], 1, 1);
			}
		}
	}

	public final void drawSun() {
		if (sunFrames != null) {
			// Cycles over 60 frames in thirds: 0-19 shows frame 2, 20-39 frame 1, 40-59 frame 0.
			int i = (int) GameManager.frameCount % 60;
			if (i >= 40) {
				BinaryUtil.drawImage(sunFrames[0], 0, 20);
			}
			else if (i >= 20) {
				BinaryUtil.drawImage(sunFrames[1], 0, 20);
			}
			else {
				BinaryUtil.drawImage(sunFrames[2], 0, 20);
			}
		}
	}

	private static void drawLayer(Image image, int offsetX, int offsetY, int[] treeOffsets,
			byte transform) {
		if (image == null) {
			return;
		}

		if (treeOffsets == null) {
			// With a null treeOffsets the image is drawn as a looping strip: the visible part from
			// shift, then the wrapped-around head. Case 1 mirrors every other copy, chosen by
			// index parity. The second draw is skipped when shift is 0.
			int index = offsetX / image.getWidth();
			// Example with transform 0: width 240, offsetX 300 gives shift 60; columns 60..239 are
			// drawn at x 0, then columns 0..59 at x 180.
			int deltaX = offsetX % image.getWidth();
			int shift = Math.abs(deltaX);
			switch (transform) {

			case 0:
				BinaryUtil.drawRegion(image, shift, 0, image.getWidth() - shift, 
						image.getHeight(), transform, 0, offsetY);
				if (240 - shift != 240) {
					BinaryUtil.drawRegion(image, 0, 0, shift, image.getHeight(),
							transform, image.getWidth() - shift, offsetY);
				}
				break;

			case 1:
				if (index % 2 == 0) {
					BinaryUtil.drawRegion(image, shift, 0, image.getWidth() - shift, 
							image.getHeight(), (byte) 0, 0, offsetY);
					if (240 - shift != 240) {
						BinaryUtil.drawRegion(image, image.getWidth() - shift, 0, shift, 
								image.getHeight(), (byte) 1, 240 - shift, offsetY);
					}
				}
				else {
					BinaryUtil.drawRegion(image, 0, 0, image.getWidth() - shift, 
							image.getHeight(), (byte) 1, 0, offsetY);
					if (240 - shift != 240) {
						BinaryUtil.drawRegion(image, 0, 0, shift, image.getHeight(),
								(byte) 0, image.getWidth() - shift, offsetY);
					}
				}
				break;
			}
		}
		else {
			// Each tree slot is drawn when its span, starting at the stored x, overlaps the
			// 240-wide view starting at offsetX; it lands at its x minus offsetX, lowered by the
			// slot's y offset and using the slot's transform.
			int Position = 0;
			int LayerNum = 0;
			for (int i = 0; i < treeOffsets.length >> 2; i++) {
				Position = treeOffsets[(i << 2)];
				LayerNum = treeOffsets[(i << 2) + 2];
				if (DrawUtil.overlaps(offsetX, 240, Position, image.getWidth())) {
					BinaryUtil.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 
							(byte) LayerNum,
							Position - offsetX, offsetY + treeOffsets[(i << 2) + 1]);
				}
			}
		}
	}

	public final void setSuspended(boolean isSuspended) {
		// Suspending releases the tile map and drops the images; the release happens only if a
		// tile map is loaded.
		if (isSuspended) // 切换
		{
			if (tileMap != null) {
				tileMap.release();
				tileMap = null;
				layerImages = null;
				blackView = alertImage = null;
				fogPixelsBase = null;
				sunFrames = null;
				treeImage = null;
			}
		}
		else // 恢复
		{
			// Resuming reloads everything with isFirstLoad false, keeping treeOffsets; since
			// blackView was dropped, loadAlerts reloads the mask if alerts are on.
			loadMap(mapName, false);
		}
	}

	public final void setCamera(int x, int y) {
		if (WorldMap.cameraLocked) {
			return;
		}
		// Centres the view on a point 64 pixels above y, using half of 240 and 146 for half of
		// 293. Example: (500, 400) gives cameraX 380 and cameraY 190 before clamping.
		y -= 64;

		int oldX = WorldMap.cameraX;
		WorldMap.cameraX = x - 120;
		WorldMap.cameraY = y - 146;
		clampCamera(oldX);
	}

	public final void panCamera(int dx, int dy) {
		int oldX = WorldMap.cameraX;
		WorldMap.cameraX += dx;
		WorldMap.cameraY += dy;
		clampCamera(oldX);
	}

	/**
	 * The upper bound is applied after the lower, so a map narrower than 240 or shorter than 293
	 * ends with a negative camera. The old x is compared with the clamped x, so a move stopped at
	 * an edge leaves scrollState at Integer.MIN_VALUE.
	 */
	private void clampCamera(int oldCameraX) {
		WorldMap.cameraX = WorldMap.cameraX < 0 ? 0 : WorldMap.cameraX;
		WorldMap.cameraX = WorldMap.cameraX > WorldMap.mapWidth - 240 ?
				WorldMap.mapWidth - 240 : WorldMap.cameraX;
		WorldMap.cameraY = WorldMap.cameraY < 0 ? 0 : WorldMap.cameraY;
		WorldMap.cameraY = WorldMap.cameraY + 293 > WorldMap.mapHeight ?
				WorldMap.mapHeight - 293 : WorldMap.cameraY;

		if (oldCameraX > WorldMap.cameraX) {
			scrollState = 2;
		}
		else if (oldCameraX < WorldMap.cameraX) {
			scrollState = 3;
		}
		else {
			scrollState = Integer.MIN_VALUE;
		}
	}

	public final void drawScene(Actor focusActor, ObjectList mapSprites, int viewX, int viewY) {
		int windowX = focusActor.x - viewX;
		// This method needs blackView, which loadAlerts loads only while alerts are on. The
		// visible window spans two blackView tiles each way around the point (windowX, windowY).
		int windowY = focusActor.y - this.blackView.getHeight() - viewY - 30;

		// During a shake, black bars as wide as the current translation cover each edge of the
		// view.
		if (Config.shakePos != -1) {
			// 上绘制黑幕
			DrawUtil.drawFramedRect(-BinaryUtil.getOffsetX(), -BinaryUtil.getOffsetY(), 240, Math.abs(BinaryUtil
					.getOffsetY()), 0);
			// 左绘制黑幕
			DrawUtil.drawFramedRect(-BinaryUtil.getOffsetX(), -BinaryUtil.getOffsetY(), Math.abs(BinaryUtil.getOffsetX()
					), 293, 0);
			// 右绘制黑幕
			DrawUtil.drawFramedRect(-BinaryUtil.getOffsetX() + 240 - Math.abs(BinaryUtil.getOffsetX()), 
					-BinaryUtil.getOffsetY(), Math.abs(BinaryUtil.getOffsetX()), 293, 0);
			// 下绘制黑幕
			DrawUtil.drawFramedRect(-BinaryUtil.getOffsetX(), -BinaryUtil.getOffsetY() + 293 
					- Math.abs(BinaryUtil.getOffsetY()),
					240, Math.abs(BinaryUtil.getOffsetY()), 0);
		}

		// Actors in mode 9 or 10 get the window 30 pixels lower.
		if (focusActor.mode == 9 || focusActor.mode == 10) {
			windowY += 30;
		}

		// top marks the start of the window. windowY is then moved down by two tile heights to mark its
		// bottom edge.
		int top = windowY;
		// 绘制左暗黑
		BinaryUtil.drawAnchored(blackView, 0, 0, blackView.getWidth(), 
				blackView.getHeight(), (byte) 0, windowX, windowY, 1);

		// 绘制右暗黑
		BinaryUtil.drawAnchored(blackView, 0, 0, blackView.getWidth(), 
				blackView.getHeight(), (byte) 1, windowX, windowY, 0);

		// 上绘制黑幕
		DrawUtil.drawFramedRect(0, 0, 240, windowY, 0);

		windowY += blackView.getHeight();

		// 绘制右暗黑
		BinaryUtil.drawAnchored(blackView, 0, 0, blackView.getWidth(), blackView.getHeight(), (byte) 2, 
				windowX, windowY, 1);

		// 绘制左暗黑
		BinaryUtil.drawAnchored(blackView, 0, 0, blackView.getWidth(), blackView.getHeight(), (byte) 3, 
				windowX, windowY, 0);

		windowY += blackView.getHeight();

		// 下绘制黑幕
		DrawUtil.drawFramedRect(0, windowY, 240, 293 - windowY, 0);

		DrawUtil.drawFramedRect(0, top, windowX - blackView.getWidth(), windowY - top, 0);
		DrawUtil.drawFramedRect(windowX + blackView.getWidth(), top, 240 - (windowX + blackView.getWidth()), 
				windowY - top, 0);

		// Alert marks are drawn only when game.viewMode is 1.
		if (game.viewMode != 1) {
			return;
		}

		// 遮罩外的精灵绘制惊叹号
		Monster talkSprite = null;
		// Every entry of mapSprites is cast to Monster. A sprite whose box lies outside the window
		// gets alertImage above it, skipped on frames where frameCount is a multiple of
		// DrawUtil.oneSecond.
		for (int index = 0; index < mapSprites.size; index++) {
			talkSprite = (Monster) mapSprites.get(index);
			// 判断是否在遮罩区域内.
			if (!BinaryUtil.rectsOverlap(talkSprite.x - talkSprite.halfWidth - viewX, 
					talkSprite.y - talkSprite.height - viewY, talkSprite.halfWidth << 1,
					talkSprite.height, windowX - blackView.getWidth(), top, blackView.getWidth() << 1,
					blackView.getHeight() << 1) && GameManager.frameCount % DrawUtil.oneSecond != 0L) {
				BinaryUtil.drawImage(alertImage, talkSprite.x - viewX, talkSprite.y - 
						(talkSprite.currentHeight >> 1) - viewY);
			}
		}

		// 绘制惊叹号
		int alertY = 0, alertX = 0;
		for (int index = 0; index < alertPoints.size / 3; index++) {
			alertY = Integer.parseInt((String) alertPoints.get(index * 3));
			alertX = Integer.parseInt((String) alertPoints.get(index * 3 + 1));
			// Tile row and column become screen pixels, e.g. row 10 with viewY 100 gives y 60.
			alertY = alertY * 16 - viewY;
			alertX = alertX * 16 - viewX;
			// 判断是否在遮罩区域内.
			if (!BinaryUtil.rectsOverlap(alertX, alertY, 16, 16, windowX - blackView.getWidth(), top, 
					blackView.getWidth() << 1, blackView.getHeight() << 1) && GameManager.frameCount % DrawUtil.oneSecond != 0L) {
				BinaryUtil.drawImage(alertImage, alertX, alertY);
			}
		}
	}

	/**
	 * Ignored while particles are already active. The arrays are dropped and particlesReady
	 * cleared so drawParticles rebuilds them; a count outside 1..120, such as 0 or 150, falls back
	 * to 20.
	 */
	public final void startParticles(int particleCount) {
		if (this.particlesActive) {
			return;
		}

		this.particlesActive = true;
		this.particlesReady = false;
		this.particleX = this.particleDepth = null;
		this.particleY = null;
		this.particleType = null;

		if (particleCount > 0 && particleCount <= 120) {
			this.particleCount = particleCount;
		}
		else {
			this.particleCount = 20;
		}
	}

	public final void stopParticles() {
		this.particlesActive = false;
		// particlesReady is set true and the arrays nulled; this is consistent only because
		// drawParticles returns at once while inactive.
		this.particlesReady = true;
		this.particleX = this.particleDepth = null;
		this.particleY = null;
		this.particleType = null;
	}

	public final void drawParticles() {
		if (!this.particlesActive) {
			return;
		}

		if (!this.particlesReady) {
			this.particleX = new int[this.particlePoolSize];
			this.particleY = new int[this.particlePoolSize];
			this.particleDepth = new int[this.particlePoolSize];
			this.particleType = new byte[this.particlePoolSize];
			// Particles start 8 pixels apart in x, e.g. 30 particles span x 0..232, at random
			// heights in the view.
			for (int i = 0; i < this.particleCount; i++) {
				this.particleX[i] = i * 8;
				this.particleY[i] = BinaryUtil.randomInt(0, 100) * 293 / 100 + 0;
				this.particleDepth[i] = Math.abs(this.particleSpeedBase + BinaryUtil.randomInt(0, 5));
				this.particleType[i] = (byte) BinaryUtil.randomInt(0, 6);
			}

			this.particlesReady = true;
		}

		BinaryUtil.setColor(0xe1e1e1);
		BinaryUtil.resetClip();

		if (this.particlesActive && this.spawnTimer <= 1) {
			this.spawnTimer = (this.spawnDelay + BinaryUtil.randomInt(0, 80));
			Math.abs(BinaryUtil.randomInt(0, 5));
		}

		for (int i = 0; i < this.particleCount; i++) {
			if (this.particlesActive) {
				// Type 0 drifts 5 down and 3 left and draws a one-pixel diagonal; every other type
				// falls 7 down and 5 left and draws a 7-by-13 streak.
				if (this.particleType[i] == 0) {
					this.particleY[i] += 5;
					this.particleX[i] = (this.particleX[i] - 3);
				}
				else {
					this.particleY[i] += 7;
					this.particleX[i] = (this.particleX[i] - 5);
				}
				this.particleY[i] = ((this.particleY[i] - 0 + 293) % 
						293 + 0);
				this.particleX[i] = (this.particleX[i] - 0 + 240) % 240 + 0;
				// Depth takes a random step of one up or down, then is held in 0..5, with any
				// value above 5 set to 4.
				int roll = BinaryUtil.randomInt(0, 10);
				if (roll > 8) {
					this.particleDepth[i] += 1;
				}

				if (roll < 2) {
					this.particleDepth[i] -= 1;
				}
				if (this.particleDepth[i] < 0) {
					this.particleDepth[i] = 0;
				}
				if (this.particleDepth[i] > 5) {
					this.particleDepth[i] = 4;
				}

			}

			if (this.particleType[i] == 0) {
				BinaryUtil.drawLine(this.particleX[i] - 0, this.particleY[i] - 0, this.particleX[i] - 0 - 
						1,
						this.particleY[i] - 0 + 1);
			}
			else {
				BinaryUtil.drawLine(this.particleX[i] - 0, this.particleY[i] - 0, this.particleX[i] - 0 - 
						7,
						this.particleY[i] - 0 + 13);
			}
		}
	}

	public final void setAlertsEnabled(int enabled) {
		// Any nonzero value turns alerts on; loadAlerts then loads the mask and points if they are
		// missing.
		alertsOn = enabled != 0;
		loadAlerts();

		if (!alertsOn) {
			// Turning alerts off drops the mask images and reloads the sun frames that loadAlerts
			// cleared.
			blackView = alertImage = null;
			loadSunFrames();
		}
	}
}
