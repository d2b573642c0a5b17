package unnamed;

/**
 * The hero or an NPC on the map: position, facing, animation, body size, emote and dialog scripts.
 */
public final class Actor
{
	public int		x	= 90;
	public int		y	= 150;
	public byte		mode;
	public String	name;
	public byte		facing;
	public Animation animation;
	public int		halfWidth	= 9;
	public int		height;
	public int		category;
	public Animation emote;
	public int		emoteTimer;
	public int		id;
	public int[][][]	dialogScripts;
	public int		speed;
	
}
