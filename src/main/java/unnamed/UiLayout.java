package unnamed;

/**
 * Layout settings for a grid of UI cells; defaults are 90 by 150 cells with 9 padding.
 */
public final class UiLayout
{
	public int		cellWidth	= 90;
	public int		cellHeight	= 150;
	public byte		mode;
	public String	title;
	public byte		alignment;
	public Animation font;
	public int		padding	= 9;
	public int		columns;
	public int		rows;
	public Animation labelFont;
	public int		selectedIndex;
	public int		scrollOffset;
	public int[][][]	cells;
	public int		cellCount;
	
}
