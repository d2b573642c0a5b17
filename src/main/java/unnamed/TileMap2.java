/*
 * Loads a binary map resource and draws its objects. load() reads a resource list (.png images and
 * .j10 scripts), a table of short pairs (frameSizes), a per-object header table and then object
 * data blocks, keeping only the objects whose indices are passed in spawn. readObject and
 * readFrameData fill layerData with per-object cells, cellFlags with one flag per cell definition
 * and cellValues with four shorts per definition. drawObject then turns cells into tile blits or
 * Animation frames through readCellValue. Call load() before any other call; release() drops the
 * images.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class TileMap2
{

	// width/height pairs read from the map file
	private short[]			frameSizes;

	// per object cell data
	private int[][]			layerData;

	/**
	 * Seven rows of objectCount ints, stored one row after another, so row r for object i is at r
	 * * objectCount + i. Row 0 is the type (1 tile map, 2 sprite list, 3 raw values), row 1 the
	 * second byte readObject reads, row 2 a per-type byte, row 3 the frameSizes pair giving width
	 * and height, row 4 the fill colour, row 5 b3 and row 6 the fill flag.
	 */
	private int[]			objectInfo;

	/**
	 * Row stride of objectInfo, taken from the first group's object count.
	 */
	private int				objectCount;

	// object lookup table
	private int[]			objectIndex;

	/**
	 * Per object, one flag per cell definition; readCellValue treats 1 as tile fields and 2 as
	 * sprite fields.
	 */
	private byte[][]		cellFlags;

	// cell lookup table
	private short[][]		cellValues;

	// image store
	public Image[]			images;


	/**
	 * .j10 resources in the order they appear in the resource list; sprite-list objects build
	 * their Animations from these.
	 */
	private TileMap[]		scripts;

	/**
	 * Allocated by the first sprite-list object, sized to its triple count, and grown by 20 when
	 * full. The first value of each sprite-list triple indexes it.
	 */
	private Animation[]		sprites;

	private int				imageCount, scriptCount, spriteCount;

	// logical object size
	public int				tileWidth, tileHeight;

	// size of the visible region
	private int				viewWidth, viewHeight;


	// images loaded by the last load(), keyed by path
	public static Hashtable	imageCache	= new Hashtable();


	/**
	 * Only stores the sizes; the map is empty until load() runs.
	 */
	public TileMap2( int viewWidth, int viewHeight, int tileWidth, int tileHeight)
	{
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;

		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}


	private int getObjectType( int index)
	{
		return objectInfo[( 0 * objectCount) + index];
	}


	public final int getObjectWidth( int index)
	{
		// Row 3 selects a frameSizes pair; its first short is the width and its second the height.
		return frameSizes[objectInfo[( 3 * objectCount) + index] * 2];
	}


	public final int getObjectHeight( int index)
	{
		return frameSizes[objectInfo[( 3 * objectCount) + index] * 2 + 1];
	}


	/**
	 * Fixed origin of 0, added to the tile grid's pixel position in drawObject.
	 */
	private static int originX()
	{
		return 0;
	}


	private static int originY()
	{
		return 0;
	}


	/**
	 * Cells are stored column by column: layerData[index][x * H + y], where H is getObjectHeight.
	 * For example, with H = 10, (2, 3) reads element 23.
	 */
	private int getLayerValue( int index, int x, int y)
	{
		switch ( getObjectType( index))
		{
			case 1: // tile map
			case 3: // raw cell values
				if ( index >= layerData.length || ( ( x * getObjectHeight( index)) + y >= layerData[index].length))
					throw new ArrayIndexOutOfBoundsException( "" + index + ", " + layerData.length + "; " + ( ( x * getObjectHeight( index)) + y) + ", " + layerData[index].length);
				return layerData[index][( x * getObjectHeight( index)) + y];

			default:
				throw new IllegalArgumentException();
		}

	}


	/**
	 * Sprite-list data holds triples, so triple n has its middle value at 3n + 1; for n = 2 that
	 * is element 7.
	 */
	private int getCellField( int index, int offset)
	{
		switch ( getObjectType( index))
		{
			case 2: // sprite list; second value of each triple
				return layerData[index][( 3 * offset) + 1];

			default:
				throw new IllegalArgumentException( "" + index + ", " + getObjectType( index) + ", " + index);
		}

	}


	private int getCellFlag( int index, int x, int y)
	{
		return cellFlags[index][getLayerValue( index, x, y)];
	}


	private int getCellFlagIndex( int index, int offset)
	{
		return cellFlags[index][getCellField( index, offset)];
	}


	private short getCellValue( int index, int x, int y, int offset)
	{
		final int cell = getLayerValue( index, x, y);
		return readCellValue( index, offset, getCellFlag( index, x, y), cell);
	}


	/**
	 * Here offset is the triple number and x selects the field, so the call order (offset, x) is
	 * swapped relative to readCellValue.
	 */
	private short getCellValueAt( int index, int offset, int x)
	{
		return readCellValue( index, x, getCellFlagIndex( index, offset), getCellField( index, offset));
	}


	/**
	 * A cell definition occupies slots cell*4 to cell*4+3 of cellValues; cell 3 uses slots 12 to
	 * 15. Flag 1 exposes offsets 1 to 4, flag 2 exposes offsets 5 and 6, and anything else throws.
	 */
	private short readCellValue( int index, int offset, int flag, int cell)
	{
		switch ( flag)
		{
			// tile object data
			case 1:
				switch ( offset)
				{
					case 1:
						// Only the low bit of slot 0 is kept, so this yields 0 or 1.
						return (short)( cellValues[index][( cell << 2) + 0] & 0x01);
					case 2:
						return cellValues[index][( cell << 2) + 1];
					case 3:
						return cellValues[index][( cell << 2) + 2];
					case 4:
						return cellValues[index][( cell << 2) + 3];

					default:
						throw new IllegalArgumentException();
				}

				// sprite data
			case 2:
				switch ( offset)
				{
					case 5:
						return cellValues[index][( cell << 2) + 1];

					case 6:
						return cellValues[index][( cell << 2) + 2];

					default:
						throw new IllegalArgumentException();
				}

			default:
				throw new IllegalArgumentException();
		}

	}


	/**
	 * Same indexing as getLayerValue, but without its explicit bounds check.
	 */
	public final int getLayerCell( int index, int x, int y)
	{
		switch ( getObjectType( index))
		{
			case 3: // raw cell values
				return layerData[index][( x * getObjectHeight( index)) + y];

			default:
				throw new IllegalArgumentException( "" + getObjectType( index) + ", " + index);
		}

	}


	/**
	 * The object is shifted left by x - screenX and up by y - screenY. The layer argument only
	 * matters for sprite lists: 0 draws static images, 1 draws animated sprites, and 2 draws both.
	 */
	public final void drawObject( Graphics g, int index, int screenX, int screenY, int x, int y, int width, final int height, int layer)
	{
		final int xsub = x - screenX, ysub = y - screenY;
		switch ( getObjectType( index))
		{
		// draw bitmap tiles
			case 1: // tile map
			{
				// iterate through tiles
				int x1, x2, y1, y2;
				// With x = 50, tileWidth = 16 and width = 176, x1 = 3 and x2 = 3 + 11 + 1 = 15.
				// The extra column covers a partly visible tile.
				x2 = ( x1 = x / tileWidth) + ( width / tileWidth) + 1;
				if ( x2 >= getObjectHeight( index))
					x2 = getObjectHeight( index) - 1;

				y2 = ( y1 = y / tileHeight) + ( height / tileHeight) + 1;
				if ( y2 >= getObjectWidth( index))
					y2 = getObjectWidth( index) - 1;

				final int x1Pixels = originX() + x1 * tileWidth;
				final int y1Pixels = originY() + y1 * tileHeight;

				// position on screen
				int xPixels = x1Pixels - xsub;
				int yPixels = y1Pixels - ysub;

				Image tile = null;
				int   tile_x                    = 0;
				int   tile_y                    = 0;
				int   offset                    = 0; // other cell components

				// 背景描画
				fillBackground( g, index, xsub, ysub, width, height);
				// The fill runs first so tiles are painted over it.
				for ( int yy = y1; yy <= y2; yy++)
				{
					for ( int xx = x1; xx <= x2; xx++)
					{
						// yy is passed as the first coordinate, so the cell read is layerData[yy *
						// H + xx].
						final int cell = getLayerValue( index, yy, xx);

						// -1 marks an empty cell; its space is still stepped over.
						if ( cell != -1)
						{
							// which component to render
							switch ( getCellFlag( index, yy, xx))
							{
							// Sprite
								case 2:
									// Slot 1 of the definition indexes sprites directly here.
									final Animation sprite = sprites[getCellValue( index, yy, xx, 5)];
									sprite.drawFrame( g, xPixels, yPixels);
									break;
							// render a tile
								case 1:
									offset = getCellValue( index, yy, xx, 1);
									tile = images[getCellValue( index, yy, xx, 2)];
									// Slot 2 selects a frameSizes pair used as the tile's source
									// position in the image.
									tile_x = frameSizes[getCellValue( index, yy, xx, 3) * 2];
									tile_y = frameSizes[getCellValue( index, yy, xx, 3) * 2 + 1];

									// plotting position
									switch ( offset)
									{
										case 0:
											BinaryUtil.drawAnchored( tile, tile_x, tile_y, tileWidth, tileHeight, (byte) 0, xPixels, yPixels, 0);
											break;

										case 1:
											BinaryUtil.drawAnchored( tile, tile_x, tile_y, tileWidth, tileHeight, (byte) 1, xPixels, yPixels, 0);
											break;

										case 2:
											BinaryUtil.drawAnchored( tile, tile_x, tile_y, tileWidth, tileHeight, (byte) 2, xPixels, yPixels, 0);
											break;
									}
									break;
								default:
									break;
							}
						}
						xPixels += tileWidth;
					}
					// Each row starts again at the first column's screen x.
					xPixels = x1Pixels - xsub;
					yPixels += tileHeight;
				}
				return;
			}

			// draw individual sprites
			case 2: // sprite list
			{
				final int[] cellData = layerData[index];
				final int st = cellData.length;

				// each entry is a triple: sprite number, cell, position
				for ( int tPixels = 0, x1 = 0; tPixels < st; tPixels += 3, x1++)
				{

					// position on screen
					final int xPixels = frameSizes[cellData[tPixels + 2] * 2] - xsub;
					// The third value of each triple selects a frameSizes pair used as the
					// object's map position.
					final int yPixels = frameSizes[cellData[tPixels + 2] * 2 + 1] - ysub;

					// which component to render
					switch ( getCellFlagIndex( index, x1))
					{
					// render a static image
						case 1:
							if ( layer == 0 || layer == 2)
							{
								// Slot 2 gives the source position and slot 3 the drawn size, both
								// as frameSizes pairs.
								int offset = getCellValueAt( index, x1, 3);
								final int tile_x = frameSizes[offset * 2];
								final int tile_y = frameSizes[offset * 2 + 1];

								offset = getCellValueAt( index, x1, 4);

								final int xoff = frameSizes[offset * 2];
								final int yoff = frameSizes[offset * 2 + 1];

								// only draw when inside the visible region
								if ( xPixels + xoff >= 0 && xPixels <= viewWidth && yPixels + yoff >= 0 && yPixels <= viewHeight)
								{
									// Slot 1 was remapped by readFrameData from a resource number
									// to an index in images.
									BinaryUtil.drawAt( images[getCellValueAt( index, x1, 2)], tile_x, tile_y
											, xoff, yoff, xPixels, yPixels);
								}
							}
							break;

						// animated sprite
						case 2:
							if ( layer != 1 && layer != 2)
								break;
							final Animation sprite = sprites[cellData[tPixels]]; // 通し番号
							// Updating before drawing advances the animation once per drawObject
							// call on this layer.
							sprite.update();
							sprite.drawFrame( g, xPixels, yPixels);
							for ( int i = 0; i < sprite.partCount(); i++)
							{
								// boxes of type 1 set needsStartup (the hero takes a hit on its next tick)
								// when the hit test passes
								if ( sprite.partAttr( i, (byte)1 ) == 1 )
								{
									// Camera offsets are added to the screen position before the
									// test. This method only sets the flag; applyStartupState
									// clears it.
									if ( Config.isColliding( xPixels + sprite.partAttr( i, (byte)2 ) + WorldMap.cameraX,
											yPixels + sprite.partAttr( i, (byte)3 ) + WorldMap.cameraY,
											sprite.partAttr( i, (byte)4 ),
											sprite.partAttr( i, (byte)5 )) )
									{
										Config.needsStartup = true;
									}
								}
							
							}
							break;

						default:
							// Any triple whose flag is neither 1 nor 2 stops the draw with this
							// exception.
							throw new IllegalArgumentException( "" + getCellFlagIndex( index, x1) + ", " + index + ", " + x1);
					}
				}
				break;
			}
			default:
				break;
		}

	}


	/**
	 * Fills only when row 6 is 1, using row 4 as the colour. The colour is restored, but the clip
	 * is left at this rectangle for the drawing that follows.
	 */
	private void fillBackground( Graphics g, int index, int x, int y, int w, int h)
	{
		if ( objectInfo[( 6 * objectCount) + index] == 1)
		{
			final int color = g.getColor();
			g.setClip( x, y, w, h);
			g.clipRect( x, y, w, h);
			g.setColor( objectInfo[( 4 * objectCount) + index]);
			g.fillRect( x, y, w, h);
			g.setColor( color);
		}
	}


	/**
	 * spawn lists the object indices to keep. The file is read in one pass: header, resources,
	 * frame sizes, object headers, block sizes, then object blocks. Any exception is printed and
	 * stops loading, leaving whatever was filled so far.
	 */
	public final void load( String path, int[] spawn)
	{
		imageCache.clear();

		DataInputStream in = null;

		try
		{
			in = new DataInputStream( getClass().getResourceAsStream( path));

			// The copy is reordered by the key sort below, so the caller's array keeps its order.
			final int[] sort = new int[spawn.length];
			System.arraycopy( spawn, 0, sort, 0, spawn.length);

			in.skipBytes( 10); // header

			// load images and scripts as listed in index
			imageCount = 0;
			scriptCount = 0;

			Image[] imageStore = new Image[5];
			TileMap[] scriptStore = new TileMap[5];

			final byte count = in.readByte(); // resource count

			// Maps each resource number to its index in the image store or the script store,
			// depending on its type.
			final int[] imageLoc = new int[count]; // index of each resource in its store

			for ( int i = 0; i < count; i++)
			{
				final StringBuffer sb = new StringBuffer();

				in.skipBytes( 1);

				final byte c = in.readByte(); // resource name length

				// three character extension
				for ( int n = 3; --n >= 0;)
					sb.append( (char) readShort( in));

				// The extension is three 16-bit little-endian characters read before the name.
				if ( sb.toString().equals( "png")) // load image
				{
					sb.insert( 0, ".");

					// Inserting at positions 0 to c-1 places the name in order before the ".", so
					// name "ab" yields "ab.png" and then "/ab.png".
					for ( int l = c; --l >= 0;)
						sb.insert( c - l - 1, (char) readShort( in));

					sb.insert( 0, "/");

					if ( imageCount == imageStore.length)
					{
						final Image[] expan = new Image[imageCount + 5];

						System.arraycopy( imageStore, 0, expan, 0, imageCount);

						imageStore = expan;
					}
					try
					{
						// The index, and so imageCount++, is evaluated before createImage runs. A
						// failed load therefore still counts a null slot, and imageLoc points at
						// it.
						imageStore[imageCount++] = Image.createImage( "/map" + sb.toString());
						imageCache.put( sb.toString(), imageStore[imageCount - 1]);
					}
					catch ( Exception e)
					{
						System.out.println( "GTSMap::readMap()   catchException  " + e);
					}

					imageLoc[i] = imageCount - 1;
				}
				else if ( sb.toString().equals( "j10")) // load j10
				{
					// Drops the extension so only the name remains.
					sb.delete( 0, sb.length());

					// build resource name
					for ( int l = c; --l >= 0;)
					{
						sb.insert( c - l - 1, (char) readShort( in));
					}

					if ( scriptCount == scriptStore.length)
					{
						final TileMap[] expan = new TileMap[scriptCount + 5];

						System.arraycopy( scriptStore, 0, expan, 0, scriptCount);

						scriptStore = expan;
					}

					// Scripts load from /map/<name>.j10.
					scriptStore[scriptCount] = new TileMap( "/map/" + sb.toString() + ".j10", null);
					imageLoc[i] = scriptCount++;

				}
			}

			// Trims the stores to the counts actually loaded.
			images = new Image[imageCount];
			System.arraycopy( imageStore, 0, images, 0, imageCount);
			scripts = new TileMap[scriptCount];
			System.arraycopy( scriptStore, 0, scripts, 0, scriptCount);


			// frame size table
			final short frameCount = readShort( in);
			// Pairs are read in order, so pair i sits at 2i and 2i + 1.
			frameSizes = new short[frameCount * 2];

			for ( int i = 0; i < frameCount; i++)
			{
				frameSizes[( i * 2) + 0] = readShort( in);
				frameSizes[( i * 2) + 1] = readShort( in);
			}


			// object table; only the requested objects are kept
			final int length = sort.length;
			// b1 of each kept object, used as the number of the data block that holds it.
			final int[] preSort = new int[length]; // draw order key of each kept object

			final byte groups = in.readByte();
			for ( int i = 0; i < groups; i++)
			{
				final byte number = in.readByte();
				int sc = 0;
				if ( i == 0)
				{
					// The arrays are sized by the first group only. Later groups index them from 0
					// again.
					objectIndex = new int[number];
					layerData = new int[number][];
					objectInfo = new int[7 * number];
					objectCount = number;
					cellFlags = new byte[number][];
					cellValues = new short[number][];
				}

				for ( int index = 0; index < number; index++)
				{
					final short b0 = (short) in.readByte();
					final short b1 = (short) in.readByte();
					final short b2 = readShort( in);
					final short b3 = readShort( in);

					// sc advances only on a match, so spawn must be ascending. For example, {0, 2}
					// keeps both objects, while {2, 0} keeps only object 2.
					if ( sc < sort.length && index == sort[sc])
					{
						// Bits 11–15 of b2 move to bits 16–20, bits 5–10 to bits 8–13, and bits
						// 0–4 stay, so 0xFFFF becomes 0x1F3F1F.
						objectInfo[( 4 * objectCount) + index] = ( b2 << 5 & 0x1f0000) + ( b2 << 3 & 0x00003f00) + ( b2 & 0x0000001f);/* map color */
						objectInfo[( 5 * objectCount) + index] = b3;
						objectInfo[( 6 * objectCount) + index] = b0;

						preSort[sc] = b1;
						// Maps a file index to its position among the kept objects.
						objectIndex[index] = sc++;
					}
				}
			}

			// order the requested objects by their key

			final int[] orderedSort = new int[sort.length];

			for ( int i = 0; i < orderedSort.length; i++)
			{
				orderedSort[i] = preSort[i];
			}

			// Sorts block numbers ascending and swaps sort in step, so sort[i] stays the file
			// index for block orderedSort[i].
			for ( int i = 0; i < orderedSort.length - 1; i++)
				for ( int j = i + 1; j < orderedSort.length; j++)
					if ( orderedSort[i] > orderedSort[j])
					{
						int swap = orderedSort[i];
						orderedSort[i] = orderedSort[j];
						orderedSort[j] = swap;
						swap = sort[i];
						sort[i] = sort[j];
						sort[j] = swap;
					}

			final byte number = in.readByte();
			int cursor = 0;

			final int[] offSet = new int[number]; // size of each object block

			for ( int index = 0; index < number; index++)
			{
				// Byte length of each data block, used to skip blocks that were not requested.
				offSet[index] = readShort( in);
			}

			// read the requested objects, skip the rest
			for ( int index = 0; index < number && cursor < length; index++)
			{
				// This works because both the blocks and orderedSort run ascending. The loop ends
				// once every requested block has been read.
				if ( index == orderedSort[cursor])
				{
					// Results are stored under the file index, matching the header rows written
					// above.
					readObject( in, sort[cursor], imageLoc);
					cursor++;
				}
				else
				{
					in.skip( offSet[index]); // skip forward in file
				}
			}

			in.close();
			in = null;

			// Runs only after a full read; an exception skips it.
			if ( Config.gcEnabled)
				System.gc();
		}
		catch ( Exception e)
		{
			System.out.println( "GTSMap::readMap()   catch    error");
		}
		finally
		{
			try {
				if ( in != null)
				{
					// Reached with an open stream only when an exception came before the close
					// above.
					System.out.println( "GTSMap::readMap()::  final  error");
					in.close();
				}
			} catch ( Exception e) { }
		}
	}


	/**
	 * Every exception is swallowed, so a bad block leaves its object partly filled and the stream
	 * position wherever reading stopped.
	 */
	private void readObject( DataInputStream in, int indexSort, int[] imageLocation)
	{
		try {
		    int located = 0;
			int spriteDataLength = 0;
			objectInfo[( 0 * objectCount) + indexSort]/*  object data type */= (short) in.readByte();
			objectInfo[( 1 * objectCount) + indexSort] = (short) in.readByte();

			switch ( objectInfo[( 0 * objectCount) + indexSort])
			{
			// tile map
				case 1:
					final short f0 = readShort( in);
					final short f1 = readShort( in);
					objectInfo[( 2 * objectCount) + indexSort] = f0;
					objectInfo[( 3 * objectCount) + indexSort] = f1; /* frame size index */

					// The cell count is width times height of the frameSizes pair in row 3.
					int size = ( frameSizes[f1 * 2]
							* frameSizes[( f1 * 2 + 1)]);

					layerData[indexSort] = new int[size/* total tile count*/];
					// The cell definitions come before the cells in the file, and both sprite
					// lookups below rely on them.
					readFrameData( in, indexSort, indexSort, imageLocation);
					for ( int index = 0; index < size; index++)
					{
						layerData[indexSort][index] = readShort( in);
					}
					return;


				// sprite data: create a list of sprites
				case 2:
					// The file stores the triple count; three ints are kept per triple.
					spriteDataLength = readShort( in) * 3;
					byte readflg = in.readByte();
					objectInfo[( 2 * objectCount) + indexSort] = (short) readflg;

					layerData[indexSort] = new int[spriteDataLength];
					readFrameData( in, indexSort, indexSort, imageLocation);

					if ( sprites == null)
						sprites = new Animation[spriteDataLength / 3/* total sprite count */];

					// consume and store sprites
					for ( int index = 0, step = 0; step < spriteDataLength;)
					{
						layerData[indexSort][step++] = readShort( in);
						layerData[indexSort][step++] = readShort( in);
						layerData[indexSort][step++] = readShort( in);

						// The flag comes from the definition named by the triple's middle value,
						// which was just read.
						switch ( getCellFlagIndex( indexSort, index))
						{

						// spawn sprite
							case 2:
								if ( spriteCount == sprites.length)
								{
									final Animation[] expan = new Animation[spriteCount + 20];
									System.arraycopy( sprites, 0, expan, 0, spriteCount);

									sprites = expan;
								}


								// Slot 1, already remapped, is matched against 0 to length - 1 to
								// pick the script. If nothing matches, setSequence runs on an
								// empty slot.
								int i = imageLocation.length;
								while ( --i >= 0)
									if ( getCellValueAt( indexSort, index, 5) == i)
									{
										sprites[spriteCount] = new Animation( scripts[i]);
										break;
									}

								// Slot 2 gives the starting sequence.
								sprites[spriteCount].setSequence( getCellValueAt( indexSort, index, 6), (byte) 0);

								// The first value of the triple becomes the sprite number that
								// drawObject uses.
								layerData[indexSort][step - 3] = (short) spriteCount++;
								break;
							default:
								// Triples that are not animated are marked -1 in their first
								// value.
								layerData[indexSort][step - 3] = -1;
								break;
						}
						index++;
					}
					return;


				// raw cell values
				case 3:
					// Bit 0x01 selects one byte per cell, 0x02 two bytes, and neither four bytes.
					byte uppCells = in.readByte();
					final short f2 = readShort( in);
					objectInfo[( 2 * objectCount) + indexSort] = uppCells;
					objectInfo[( 3 * objectCount) + indexSort] = f2; // frame size index

					size = ( frameSizes[f2 * 2]
							* frameSizes[( f2 * 2 + 1 )] );
					layerData[indexSort] = new int[size];

					// one byte per cell
					if ( ( uppCells & 0x01) != 0)
					{
						// readByte sign-extends, so cell values range from -128 to 127.
						for ( int index = 0; index < size; index++)
						{
							layerData[indexSort][index] = in.readByte();
						}
					}
					// two bytes per cell
					else if ( ( uppCells & 0x02) != 0)
					{
						for ( int index = 0; index < size; index++)
						{
							layerData[indexSort][index] = readShort( in);
						}
					}
					// four bytes per cell
					else
					{
						for ( int index = 0; index < size; index++)
						{
							layerData[indexSort][index] = readInt( in);
						}
					}
					break;


				default:
					// The throw is caught by the catch below, so an unknown type reads nothing
					// more.
					throw new IllegalArgumentException();
			}
			
		}catch(Exception err){}
	}


	/**
	 * Reads a count and then that many definitions, each with a flag byte followed by its fields.
	 */
	private void readFrameData( DataInputStream in, int object, int index, final int[] imageLocation)
	{
		try {
		    short size = readShort( in);
			cellFlags[object] = new byte[size/* total tile count */];
			cellValues[index] = new short[4 * size];
			int pos = 0;
			for ( int i = 0; i < size; i++)
			{
				cellFlags[object][i] = in.readByte();
				// Flag bit 0 set means four fields are stored; otherwise only slots 1 and 2 are
				// read, and slots 0 and 3 keep their initial 0.
				if ( ( cellFlags[object][i] & 0x01) != 0)
				{
					cellValues[index][pos++] = (short) in.readByte();
					cellValues[index][pos++] = (short) in.readByte();
					cellValues[index][pos++] = readShort( in);
					cellValues[index][pos++] = readShort( in);
				}
				else
				{
					pos++;
					cellValues[index][pos++] = (short) in.readByte();
					cellValues[index][pos++] = readShort( in);
					pos++;
					
				}
				// map the resource number to its index in the image or script store
				int l = imageLocation.length;
				// In both branches pos - 3 is slot 1. For example, with imageLoc {0, 0, 1}, a
				// stored 2 becomes 1. Values outside 0 to length - 1 are left as they are.
				while ( --l >= 0)
				{
					// In both branches pos - 3 is slot 1. It is remapped from a resource number to
					// a store index.
					if ( cellValues[index][pos - 3] == l)
					{
						cellValues[index][pos - 3] = (short) imageLocation[l];
						break;
					}
				}
				
			}
			
		}catch (Exception err)
		{
		}  
	}


	/**
	 * Little-endian: bytes 0x34, 0x12 give 0x1234.
	 */
	private static short readShort( DataInputStream in) throws EOFException, IOException
	{
		final int ch1 = in.read() & 0xff;
		final int ch2 = in.read() & 0xff;
		if ( ( ch1 | ch2) < 0)
			throw new EOFException();

		return (short)( ( ch2 << 8) + ( ch1 << 0));
	}


	/**
	 * Little-endian, lowest byte first: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
	 */
	private static int readInt( DataInputStream in) throws IOException
	{
		final int ch1 = in.read();
		final int ch2 = in.read();
		final int ch3 = in.read();
		final int ch4 = in.read();
		if ( ( ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();

		return ( ch4 << 24) + ( ch3 << 16) + ( ch2 << 8) + ( ch1 << 0);
	}


	/**
	 * Only the images are dropped; scripts and sprites are kept.
	 */
	public final void release()
	{
		imageCache.clear();
		images = null;
	}

}
