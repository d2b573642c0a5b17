package unnamed;

/**
 * Plain holder for one level's map data.
 */
public final class ScriptEvent
{
	public short		mapId;
	public byte			flags;
	public byte			tileSize;
	public byte			palette;
	public byte[][]		tiles;
	public byte[][]		collisions;
	public byte[][][]	animations;
	public byte[][]		objects;
	public byte[][]		spawns;
	public byte[][][]	scripts;
	public int			checksum;	
}
