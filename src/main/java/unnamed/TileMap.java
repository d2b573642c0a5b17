/*
 * Loads one binary animation file and draws its frames from cropped image regions. loadData parses
 * image paths, a table of (x, y) pairs that the other arrays refer to by pair index, lists of
 * cells, and animations made of parts. The constructors then fetch the images through a static,
 * reference-counted cache shared by all instances, recolouring some with a palette. The getters
 * and drawFrame look up an animation by type, following alias entries to the one that holds parts.
 * release returns the images to the cache, after which the instance's arrays are null and it
 * cannot draw.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TileMap {
	
	private PackedPngArchive resources;
	/**
	 * Shared image cache, stored as (file name, ref count, image) triples.
	 */
	private static ObjectList cache = new ObjectList();
	
	/**
	 * Cache keys of this map's images; recoloured images get their palette-specific key here so
	 * release decrements the right entry.
	 */
	private String[] imagePaths;
	/**
	 * Flat (x, y) pairs, where pair n sits at [2n] and [2n + 1]; that is why every stored index is
	 * shifted left by one before use.
	 */
	private short[] frameOffsets;
	/**
	 * Pair indexes of two anchor points; the first anchor's x and y are subtracted from part
	 * positions to make them relative to it.
	 */
	private short[] anchorIndices;
	/**
	 * One row per cell list, five shorts per cell: orientation, image index, then the pair indexes
	 * read as fx/fy, width/height and dx/dy (see getCellValue).
	 */
	private short[][] cellData;
	/**
	 * For each cell list, the width and height of the box from (0, 0) that covers all of its
	 * cells.
	 */
	private short[] maxCellSize;
	/**
	 * For each animation, [0][0] holds orientation, type and alias type. When the alias is -1, [1]
	 * holds four shorts per part (orientation, a value, position pair index, cell list index) and
	 * [2] holds that part's sub-part triples.
	 */
	private short[][][][] animations;
	private Image[] images;
	/**
	 * drawX, drawY, originX and originY are recomputed on each drawFrame call and passed to
	 * BinaryUtil.drawClippedRegion.
	 */
	private int drawX;
	private int drawY;
	private int originX;
	private int originY;
	private String basePath;
	
	public TileMap(String url, PackedPngArchive resources) {
		this.resources = resources;
		loadData(url);
		loadImages(null, null, null);
	}
	
	public TileMap(String url, PackedPngArchive resources, String[] imgs, int[][] rgbs, byte[] flags) {
		this.resources = resources;
		loadData(url);
		loadImages(imgs, rgbs, flags);
	}
	
	public TileMap(String url, PackedPngArchive resources, int[][] rgbs, byte[] flags) {
		this.resources = resources;
		loadData(url);
		loadDefaultImages(rgbs, flags);
	}
	
	/**
	 * Drops every entry at once, regardless of reference counts.
	 */
	public static void clearCache() {
		cache.clear();
	}

	/**
	 * Each path decrements its cache entry, and an entry whose count is 1 is removed. An image
	 * therefore stays cached while another TileMap still uses it.
	 */
	public void release() {
		maxCellSize = null;
		anchorIndices = null;
		frameOffsets = null;
		cellData = null;
		animations = null;
		images = null;
		
		for (int i = 0; i < imagePaths.length; i++) {
			int index;
			int refs;
			if ((refs = getCacheRefCount((index = findCacheIndex(imagePaths[i])))) == 1) {
				removeCacheEntry(index);
			}
			else {
				setCacheRefCount(refs - 1, index);
			}
		}
		imagePaths = null;
	}
	
	private void loadData(String url) {
		DataReader reader;
		if (resources == null) {
			// Without an archive the file is read as a plain resource; images are loaded with the
			// same choice.
			reader = new DataReader(BinaryUtil.readResource(url));
		}
		else {
			reader = new DataReader(resources.readEntry(url));
		}
		
		reader.skip(9);
		
		char[] c = url.toCharArray();
		int a = -1;
		for (int i = c.length - 1; i >= 0; i--) {
			if (c[i] == '/') {
				a = i;
				break;
			}
		}
		// Directory part of url including the slash, e.g. "/res/hero" gives "/res/". With no
		// slash, a stays -1 and basePath is empty; image names are resolved relative to it.
		basePath = url.substring(0, a + 1);
		
		int p;
		
		// image file count.
		p = reader.readByte();
		
		// file paths.
		imagePaths = new String[p];
		for (int i = 0; i < p; i++) {
			String s = "";
			// Each name is a length byte, six skipped bytes, then that many 16-bit characters, and
			// ".png" is appended to it.
			a = reader.readByte();
			reader.skip(6);
			for (int j = 0; j < a; j++) {
				s += (char) reader.readShort();
			}
			s = new StringBuffer().append(basePath).append(s).append(".png").toString();
			imagePaths[i] = s;
		}
		
		// frame offsets.
		frameOffsets = new short[reader.readShort() << 1];
		for (int i = 0; i < frameOffsets.length; i++) {
			frameOffsets[i] = reader.readShort();
		}
		
		anchorIndices = new short[2];
		for (int i = 0; i < anchorIndices.length; i++) {
			anchorIndices[i] = reader.readShort();
		}
		
		// cell data.
		cellData = new short[reader.readShort()][];
		for (int i = 0; i < cellData.length; i++) {
			cellData[i] = new short[reader.readByte() * 5];
			for (int j = 0; j < cellData[i].length / 5; j++) {
				cellData[i][j * 5] = (short) reader.readByte();
				cellData[i][j * 5 + 1] = (short) reader.readByte();
				cellData[i][j * 5 + 2] = reader.readShort();
				cellData[i][j * 5 + 3] = reader.readShort();
				cellData[i][j * 5 + 4] = reader.readShort();
			}
		}
		
		// For example, cells at dx 0 with width 16 and at dx 10 with width 20 give a width of 30;
		// heights are found the same way.
		maxCellSize = new short[cellData.length << 1];
		for (int i = 0; i < cellData.length; i++) {
			short w = 0;
			short h = 0;
			for (int j = 0; j < getCellCount(i); j++) {
				short x = getCellValue(i, j, (byte) 7);
				short y = getCellValue(i, j, (byte) 8);
				short width = getCellValue(i, j, (byte) 5);
				short height = getCellValue(i, j, (byte) 6);
				if (x + width > w) {
					w = (short) (x + width);
				}
				if (y + height > h) {
					h = (short) (y + height);
				}
			}
			maxCellSize[i << 1] = w;
			maxCellSize[(i << 1) + 1] = h;
		}
		
		// frame data.
		animations = new short[reader.readShort()][3][][];
		for (int i = 0; i < animations.length; i++) {
			animations[i][0] = new short[1][3];
			animations[i][0][0][0] = (short) reader.readUnsignedByte();
			animations[i][0][0][1] = reader.readShort();
			animations[i][0][0][2] = reader.readShort();
			// The part count is read for every animation, but part data follows only when the
			// alias type is -1, so alias entries leave [1] and [2] null.
			p = reader.readShort();
			if (animations[i][0][0][2] == -1) {
				animations[i][1] = new short[p][4];
				animations[i][2] = new short[p][];
				
				for (int j = 0; j < animations[i][1].length; j++) {
					animations[i][1][j][0] = (short) reader.readUnsignedByte();
					animations[i][1][j][1] = (short) reader.readUnsignedByte();
					// The sub-part count sits between the part's fields in the file, so these
					// reads must keep this order.
					animations[i][2][j] = new short[reader.readUnsignedByte() * 3];
					animations[i][1][j][2] = reader.readShort();
					animations[i][1][j][3] = reader.readShort();
					for (int k = 0; k < animations[i][2][j].length / 3; k++) {
						animations[i][2][j][k * 3] = (short) reader.readUnsignedByte();
						animations[i][2][j][k * 3 + 1] = reader.readShort();
						animations[i][2][j][k * 3 + 2] = reader.readShort();
					}
				}
			}
		}
	}
	
	// Part methods
	
	public short getPartCount(int type) {
		// Part count of the animation that type resolves to, or -1 for an unknown type.
		int index;
		if ((index = resolveIndex(type)) == -1) {
			return -1;
		}
		else {
			return getAnimAttr(index, (byte) 4);
		}
	}
	
	public short getPartAttr(int type, int index, int subIndex, byte id) {
		int resIndex;
		if ((resIndex = resolveIndex(type)) == -1) {
			return -1;
		}
		else if (getPartInfo(resIndex, index, (byte) 5) == -1) {
			return -1;
		}
		
		// Ids 1 to 5 give the sub-part's first value, its first pair made relative to the first
		// anchor, and its second pair as stored.
		switch (id) {
		case 1:
			return animations[resIndex][2][index][subIndex * 3];
		case 2:
			return (short) (frameOffsets[animations[resIndex][2][index][subIndex * 3 + 1] << 1] - getBaseOffset((byte) 1));
		case 3:
			return (short) (frameOffsets[(animations[resIndex][2][index][subIndex * 3 + 1] << 1) + 1] - getBaseOffset((byte) 2));
		case 4:
			return frameOffsets[animations[resIndex][2][index][subIndex * 3 + 2] << 1];
		case 5:
			return frameOffsets[(animations[resIndex][2][index][subIndex * 3 + 2] << 1) + 1];
		}
		
		return -1;
	}
	
	public short getSubPartCount(int type, int index) {
		int resIndex;
		if ((resIndex = resolveIndex(type)) == -1) {
			return -1;
		}
		else if (getPartInfo(resIndex, index, (byte) 5) == -1) {
			return -1;
		}
		
		// Three shorts per sub-part.
		return (short) (animations[resIndex][2][index].length / 3);
	}
	
	public short getFrameAttr(int type, int index, byte id) {
		int resIndex;
		if ((resIndex = resolveIndex(type)) == -1) {
			return -1;
		}
		
		short cellIndex = getPartInfo(resIndex, index, (byte) 5);
		
		// Ids 1 and 2 give the part position relative to the first anchor, and id 5 the part's
		// second value. Ids 3 and 4 give the bounding size of its cell list, falling through to -1
		// when the cell list is -1.
		switch (id) {
		case 1:
			return (short) (getPartInfo(resIndex, index, (byte) 3) - getBaseOffset((byte) 1));
		case 2:
			return (short) (getPartInfo(resIndex, index, (byte) 4) - getBaseOffset((byte) 2));
		case 3:
			if (cellIndex != -1) {
				return maxCellSize[cellIndex << 1];
			}
			break;
		case 4:
			if (cellIndex != -1) {
				return maxCellSize[(cellIndex << 1) + 1];
			}
			break;
		case 5:
			return getPartInfo(resIndex, index, (byte) 2);
		}
		
		return -1;
	}
	
	public void drawFrame(int x, int y, int type, int index, int offX, int offY, int originOffX, int originOffY) {
		int resIndex;
		if ((resIndex = resolveIndex(type)) == -1) {
			return;
		}
		else if (getPartInfo(resIndex, index, (byte) 5) == -1) {
			return;
		}
		
		// Orientation is read from the entry for type itself, not from the entry it resolves to,
		// so an alias entry can mirror the parts it borrows.
		short animOrient = getAnimAttr(findAnimIndex(type), (byte) 1);
		short partOrient = getPartInfo(resIndex, index, (byte) 1);
		short cellRef = getPartInfo(resIndex, index, (byte) 5);
		short bx = getBaseOffset((byte) 1);
		short by = getBaseOffset((byte) 2);
		short width = getFrameAttr(type, index, (byte) 3);
		short height = getFrameAttr(type, index, (byte) 4);
		// The frame's bounding size plus the caller's origin offsets.
		originX = width + originOffX;
		originY = height + originOffY;
		
		for (int i = 0, j = getCellCount(cellRef); i < j; i++) {
			short dx = getCellValue(cellRef, i, (byte) 7);
			short dy = getCellValue(cellRef, i, (byte) 8);
			short fx = getCellValue(cellRef, i, (byte) 3);
			short fy = getCellValue(cellRef, i, (byte) 4);
			short cellWidth = getCellValue(cellRef, i, (byte) 5);
			short cellHeight = getCellValue(cellRef, i, (byte) 6);
			short cellOrient = getCellValue(cellRef, i, (byte) 1);
			
			// Part top-left is x minus the first anchor x plus the part x, e.g. x 100, anchor 10
			// and part 4 give 94. offX and offY are added only to drawX and drawY.
			drawX = x - (bx - getPartInfo(resIndex, index, (byte) 3)) + offX;
			drawY = y - (by - getPartInfo(resIndex, index, (byte) 4)) + offY;

			// orientation bits: 1 mirrors horizontally, 2 mirrors vertically
			int posX;
			int posY;
			switch (animOrient ^ partOrient) {
			case 0:
				posX = x - (bx - getPartInfo(resIndex, index, (byte) 3)) + dx;
				posY = y - (by - getPartInfo(resIndex, index, (byte) 4)) + dy;
				break;
			case 1:
				// A horizontal mirror flips the cell within the frame width, e.g. width 30, dx 0
				// and cell width 16 place the cell at 14.
				posX = x - (bx - getPartInfo(resIndex, index, (byte) 3)) + (width - dx - cellWidth);
				posY = y - (by - getPartInfo(resIndex, index, (byte) 4)) + dy;
				break;
			case 2:
				posX = x - (bx - getPartInfo(resIndex, index, (byte) 3)) + dx;
				posY = y - (by - getPartInfo(resIndex, index, (byte) 4)) + (height - dy - cellHeight);
				break;
			case 3:
				posX = x - (bx - getPartInfo(resIndex, index, (byte) 3)) + (width - dx - cellWidth);
				posY = y - (by - getPartInfo(resIndex, index, (byte) 4)) + (height - dy - cellHeight);
				break;
			default:
				posX = 0;
				posY = 0;
				break;
			}
			// The cell's own orientation is XORed in as well, and the source image is chosen by
			// the cell's image index.
			BinaryUtil.drawClippedRegion(images[getCellValue(cellRef, i, (byte) 2)], fx, fy,
					cellWidth, cellHeight, (byte) (animOrient ^ partOrient ^ cellOrient), posX, posY, drawX, drawY,
					originX, originY);
		}
	}

	private static void cacheImage(String key, Image image) {
		// A new entry starts at count 1 and is appended, so its index is getCacheSize() - 1.
		cache.add(key);
		cache.add(new Integer(1));
		cache.add(image);
	}
	
	private static void removeCacheEntry(int index) {
		// index counts triples, so removal works at slot index * 3.
		for (int i = 0; i < 3; i++) {
			cache.removeAt(index * 3);
		}
	}
	
	private int findCacheIndex(String key) {
		int i = 0;
		int j = 0;
		// i steps through slots three at a time while j counts triples; the result is a triple
		// index.
		while (i < cache.size) {
			if (getCacheKey(j).equals(key)) {
				return j;
			}
			i += 3;
			j++;
		}
		return -1;
	}
	
	private static String getCacheKey(int index) {
		return (String) cache.get(index * 3 + 0);
	}
	
	private static int getCacheRefCount(int index) {
		return ((Integer) cache.get(index * 3 + 1)).intValue();
	}
	
	private static void setCacheRefCount(int ref, int index) {
		cache.set(new Integer(ref), index * 3 + 1);
	}
	
	private static Image getCacheImage(int index) {
		return (Image) cache.get(index * 3 + 2);
	}
	
	private static int getCacheSize() {
		return cache.size / 3;
	}
	
	/**
	 * Only the part after the last '/' of path is compared, e.g. "/res/a.png" matches "a.png".
	 */
	private static boolean matchesFileName(String path, String name) {
		int i;
		if ((i = path.lastIndexOf('/')) == -1) {
			return path.equals(name);
		}
		else {
			return path.substring(i + 1).equals(name);
		}
	}
	
	private void loadImages(String[] indexedImages, int[][] indexedRGBs, byte[] flags) {
		// A recoloured key is path + prefix + flags[j]. Two maps asking for the same image with
		// the same flag therefore share one recoloured image, even if their palettes differ.
		String prefix = "_o1x_";
		// Recolouring applies only when all three arrays are given; otherwise every image loads
		// unchanged.
		boolean multiUsage = (indexedImages != null && indexedRGBs != null &&
				flags != null);
		int cacheIndex;
		
		images = new Image[imagePaths.length];
		
		if (multiUsage) {
			ImageBuilder bd = new ImageBuilder();
			String keyName;
			for (int i = 0; i < imagePaths.length; i++) {
				boolean found = false;
				for (int j = 0; j < indexedImages.length; j++) {
					// The first listed name that matches this image's file name decides its
					// palette and flag.
					if (matchesFileName(imagePaths[i], indexedImages[j])) {
						keyName = new StringBuffer().append(imagePaths[i])
								.append(prefix).append(flags[j]).toString();
						if ((cacheIndex = findCacheIndex(keyName)) != -1) {
							setCacheRefCount(getCacheRefCount(cacheIndex) + 1, cacheIndex);
						}
						else {
							if (resources == null) {
								bd.setSource(imagePaths[i]);
							}
							else {
								bd.setSource(imagePaths[i], resources);
							}
							bd.setPalette(indexedRGBs[j]);
							cacheImage(keyName, bd.build());
							cacheIndex = getCacheSize() - 1;
						}
						images[i] = getCacheImage(cacheIndex);
						// Storing the recoloured key lets release find this entry instead of the
						// plain one.
						imagePaths[i] = keyName;
						found = true;
						break;
					}
				}
				if (!found) {
					images[i] = loadImage(imagePaths[i], resources);
				}
			}
		}
		else {
			for (int i = 0; i < imagePaths.length; i++) {
				images[i] = loadImage(imagePaths[i], resources);
			}
		}
	}

	private void loadDefaultImages(int[][] indexedRGBs, byte[] flags) {
		// indexedImages is this map's own path array. Index j picks the palette and flag at the
		// position of the first path that matchesFileName accepts. Keys written into imagePaths
		// during the loop are what later images are compared against.
		String[] indexedImages = imagePaths;
		String prefix = "_o1x_";
		boolean multiUsage = (indexedImages != null && indexedRGBs != null &&
				flags != null);
		int cacheIndex;
		
		images = new Image[imagePaths.length];
		
		if (multiUsage) {
			ImageBuilder bd = new ImageBuilder();
			String keyName;
			for (int i = 0; i < imagePaths.length; i++) {
				boolean found = false;
				for (int j = 0; j < indexedImages.length; j++) {
					if (matchesFileName(imagePaths[i], indexedImages[j])) {
						keyName = new StringBuffer().append(imagePaths[i])
								.append(prefix).append(flags[j]).toString();
						if ((cacheIndex = findCacheIndex(keyName)) != -1) {
							setCacheRefCount(getCacheRefCount(cacheIndex) + 1, cacheIndex);
						}
						else {
							if (resources == null) {
								bd.setSource(imagePaths[i]);
							}
							else {
								bd.setSource(imagePaths[i], resources);
							}
							bd.setPalette(indexedRGBs[j]);
							cacheImage(keyName, bd.build());
							cacheIndex = getCacheSize() - 1;
						}
						images[i] = getCacheImage(cacheIndex);
						imagePaths[i] = keyName;
						found = true;
						break;
					}
				}
				if (!found) {
					images[i] = loadImage(imagePaths[i], resources);
				}
			}
		}
		else {
			for (int i = 0; i < imagePaths.length; i++) {
				images[i] = loadImage(imagePaths[i], resources);
			}
		}
	}
	
	/**
	 * Plain images are cached under their full path; a cache hit only raises the count.
	 */
	private Image loadImage(String name, PackedPngArchive resources) {
		int index;
		if ((index = findCacheIndex(name)) != -1) {
			setCacheRefCount(getCacheRefCount(index) + 1, index);
		}
		else {
			if (resources == null) {
				cacheImage(name, BinaryUtil.loadImage(name));
			}
			else {
				cacheImage(name, resources.createImage(name));
			}
			index = getCacheSize() - 1;
		}
		return getCacheImage(index);
	}
	
	/**
	 * Ids 1 and 2 are the first anchor's x and y, and 3 and 4 the second anchor's.
	 */
	private short getBaseOffset(byte id) {
		switch (id) {
		case 1:
			return frameOffsets[anchorIndices[0] << 1];
		case 2:
			return frameOffsets[(anchorIndices[0] << 1) + 1];
		case 3:
			return frameOffsets[anchorIndices[1] << 1];
		case 4:
			return frameOffsets[(anchorIndices[1] << 1) + 1];
		}
		return -1;
	}
	
	/**
	 * Ids: 1 orientation, 2 the part's second stored value, 3 and 4 the part position, 5 the cell
	 * list index; an out-of-range index gives -1.
	 */
	private short getPartInfo(int animIndex, int partIndex, byte id) {
		if (partIndex < 0 || partIndex >= animations[animIndex][1].length) {
			return -1;
		}
		
		switch (id) {
		case 1:
			return animations[animIndex][1][partIndex][0];
		case 2:
			return animations[animIndex][1][partIndex][1];
		case 3:
			return frameOffsets[animations[animIndex][1][partIndex][2] << 1];
		case 4:
			return frameOffsets[(animations[animIndex][1][partIndex][2] << 1) + 1];
		case 5:
			return animations[animIndex][1][partIndex][3];
		}
		
		return -1;
	}
	
	private short getAnimAttr(int animIndex, byte id) {
		switch (id) {
		case 1:
			return animations[animIndex][0][0][0];
		case 2:
			return animations[animIndex][0][0][1];
		case 3:
			return animations[animIndex][0][0][2];
		case 4:
			// Reads [1], so it only works for entries whose alias type is -1.
			return (short) animations[animIndex][1].length;
		}
		
		return -1;
	}
	
	private short getCellValue(int cellRef, int cellIndex, byte id) {
		// Ids 1 and 2 are stored directly; ids 3 to 8 look up the x or y of the cell's three
		// pairs.
		switch (id) {
		case 1:
			return cellData[cellRef][cellIndex * 5];
		case 2:
			return cellData[cellRef][cellIndex * 5 + 1];
		case 3:
			return frameOffsets[cellData[cellRef][cellIndex * 5 + 2] << 1];
		case 4:
			return frameOffsets[(cellData[cellRef][cellIndex * 5 + 2] << 1) + 1];
		case 5:
			return frameOffsets[cellData[cellRef][cellIndex * 5 + 3] << 1];
		case 6:
			return frameOffsets[(cellData[cellRef][cellIndex * 5 + 3] << 1) + 1];
		case 7:
			return frameOffsets[cellData[cellRef][cellIndex * 5 + 4] << 1];
		case 8:
			return frameOffsets[(cellData[cellRef][cellIndex * 5 + 4] << 1) + 1];
		}
		
		return -1;
	}
	
	private short getCellCount(int cellRef) {
		// An out-of-range list gives -1, so a loop bounded by this count does not run.
		if (cellRef < cellData.length && cellRef >= 0) {
			return (short) (cellData[cellRef].length / 5);
		}
		else {
			return -1;
		}
	}
	
	private short getAnimCount() {
		return (short) animations.length;
	}
	
	private int resolveIndex(int type) {
		int i = 0;
		int j;
		// An alias type other than -1 is looked up again, so chains of aliases are followed; each
		// chain must end at an entry whose alias is -1.
		if ((j = findAnimIndex(type)) != -1) {
			if ((i = getAnimAttr(j, (byte) 3)) == -1) {
				return j;
			}
			else {
				return resolveIndex(i);
			}
		}
		else {
			return -1;
		}
	}
	
	/**
	 * Finds the index of the animation whose type field equals the given type, by binary search.
	 */
	private int findAnimIndex(int type) {
		int l = 0;
		int i;
		// The search needs the animations stored in the file in ascending type order.
		int j = getAnimCount() - 1;
		while (l <= j) {
			i = (l + j) >> 1;
			int t = getAnimAttr(i, (byte) 2);
			if (type < t) {
				j = i - 1;
			}
			else if (type > t) {
				l = i + 1;
			}
			else {
				return i;
			}
		}
		return -1;
	}
	
}
