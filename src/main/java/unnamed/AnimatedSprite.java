package unnamed;

/**
 * Moves a point along a polyline one step per tick and draws the trailing visible part, either as
 * single pixels or by stamping a sprite. State 0 and 2 are idle. Any other value runs the
 * animation, and it ends in state 2.
 */
public final class AnimatedSprite
{

	// path points
	private short		pointX[], pointY[];

	// current position on the path
	private int			segmentIndex;		// current point
	private short		progress;		// current distance along segment


	// draw offset
	private int			offsetX;
	private int			offsetY;

	/**
	 * Multiplies the path coordinates before the offset is added. The offset itself is not scaled.
	 */
	private int			scale		= 1;

	// drawing colour and the ticks until it is reset
	private int			color		= 32768;
	/**
	 * Counted down once per draw(). When it reaches 0, color goes back to 32768.
	 */
	private int			colorTimer	= 0;

	// 0 = plot single points, 1 = stamp the sprite along the path
	private byte		mode;

	public byte			state		= 0;

	// length of the visible part of the path
	private int			budget;

	// no more to draw, but still need to 'undraw'
	private boolean		finished;

	// sprite stamped along the path in mode 1
	private Animation	sprite;

	// enables drawing of the path
	public static boolean	drawPath;


	public AnimatedSprite( short[][] points, byte mode, TileMap sp)
	{
		sprite = new Animation(sp);
		pointX = new short[points.length];
		pointY = new short[points.length];
		for ( int i = 0; i < points.length; i++)
		{
			pointX[i] = points[i][0];
			pointY[i] = points[i][1];
		}
		this.mode = mode;
		switch ( mode)
		{
			case 0: /* DRAW_LINE */
				// Line mode starts with one unit visible. Sprite mode starts empty and grows in
				// advance().
				budget = 1;
				break;

			case 1: /* DRAW_SPRITE */
				budget = 0;
				break;
		}
	}


	private void reset()
	{
		budget = 0;
		progress = 0;
		segmentIndex = 0;
		finished = false;
	}

	public final void setOffset( int ox, int oy)
	{
		offsetX = ox;
		offsetY = oy;
	}


	private int nextIndex( int index)
	{
		index += 1;
		return index % pointX.length;
	}


	private int previousIndex( int index)
	{
		// Adds length - 1 instead of subtracting 1, so the modulo never sees a negative value.
		// With 4 points, index 0 gives (0 + 3) % 4 = 3.
		index += pointX.length - 1;
		return index % pointX.length;
	}


	private short getPointX( int index)
	{
		return pointX[index];
	}


	private short getPointY( int index)
	{
		return pointY[index];
	}


	private static int segmentLength( int x1, int y1, int x2, int y2)
	{
		// Chebyshev length, matching the point count in drawSegment: (0,0) to (3,5) gives 5.
		return BinaryUtil.max( BinaryUtil.abs( x2 - x1), BinaryUtil.abs( y2 - y1));
	}


	private void drawSegment( int x1, int y1, int x2, int y2, int skipStart, int skipEnd)
	{
		int count, i;

		int dx = x2 - x1;
		int dy = y2 - y1;

		// calculate the number of points to draw
		if ( ( count = BinaryUtil.max( BinaryUtil.abs( dx), BinaryUtil.abs( dy))) == 0)
			count = 1;

		// Fixed point scaled by 10000. With count = 4, d = 2500, so at i = 1 and dx = 8 the x step is
		// 1 * 2500 * 8 / 10000 = 2. The skipStart and skipEnd arguments skip points at the start and end of the
		// segment.
		final int d = 10000 / count;
		for ( i = skipStart; i < count - skipEnd; i++)
		{
			drawPoint( ( x1 * 10000 + i * d * dx) / 10000, ( y1 * 10000 + i * d * dy) / 10000);
		}
	}


	public final void advance()
	{
		if ( state == 0 || state == 2)
			return;

		if ( !finished)
		{
			// grow the visible part
			if ( budget < 1)
			{
				// The budget never exceeds 1 while growing.
				budget += 2;
				if ( budget > 1)
					budget = 1;
			}

			// forwards
			int next = nextIndex( segmentIndex);
			int segment = segmentLength( getPointX( segmentIndex), getPointY( segmentIndex), getPointX( next), getPointY( next));

			// Two units per tick. The loop below carries any overshoot across as many short
			// segments as needed.
			progress += 2;

			// calculate current position on path
			while ( progress >= segment)
			{
				progress -= segment;
				segmentIndex = next;

				// end of the line
				if ( mode == 1 && segmentIndex == ( pointX.length - 1))
				{
					finished = true;

					budget -= progress;
					if ( budget < 0)
						budget = 0;
					progress = 0;
					return;
				}

				next = nextIndex( segmentIndex);
				segment = segmentLength( getPointX( segmentIndex), getPointY( segmentIndex), getPointX( next), getPointY( next));
			}
		}
		else
		{
			// move on to the deletion stage
			if ( budget > 0)
			{
				budget -= 2;
				if ( budget < 0)
					budget = 0;
			}
			if ( budget == 0)
			{
				reset();
				state = 2;
			}
		}
	}


	public final void draw()
	{
		if ( state == 0 || state == 2)
			return;

		int x1, y1, x2, y2, segment, skipStart, skipEnd;
		int startIndex, endIndex;
		int cumulative;

		// With progress 0 the point sits exactly on a vertex, so the segment ending there is drawn
		// instead.
		if ( progress != 0)
		{
			startIndex = segmentIndex;
			endIndex = nextIndex( startIndex);

			x1 = getPointX( startIndex);
			y1 = getPointY( startIndex);

			x2 = getPointX( endIndex);
			y2 = getPointY( endIndex);

			// total length of current segment
			segment = segmentLength( x1, y1, x2, y2);

			// current segment visible in full
			if ( progress <= budget)
			{
				skipStart = 0;
				skipEnd = segment - progress;
				cumulative = progress;
			}
			// current segment visible in part
			else
			{
				skipStart = progress - budget;
				skipEnd = segment - progress;
				cumulative = budget;
			}
		}
		else
		{
			// rewind one segment
			startIndex = previousIndex( segmentIndex);
			endIndex = segmentIndex;

			x1 = getPointX( startIndex);
			y1 = getPointY( startIndex);
			x2 = getPointX( endIndex);
			y2 = getPointY( endIndex);

			if ( ( segment = segmentLength( x1, y1, x2, y2)) <= budget)
			{
				cumulative = segment;
				skipStart = 0;
				skipEnd = 0;
			}
			else
			{
				skipStart = segment - budget;
				skipEnd = 0;
				cumulative = budget;
			}
		}

		if ( colorTimer > 0 && --colorTimer == 0)
			color = 32768;
		BinaryUtil.setColor( color);

		// walk backwards along the path until the visible length is used up
		while ( cumulative <= budget)
		{
			if ( drawPath)
				drawSegment( x1 * scale + offsetX, y1 * scale + offsetY, x2 * scale + offsetX, y2 * scale + offsetY, skipStart * scale, skipEnd * scale);

			// The walk ends as soon as the drawn length equals the budget. A partial segment sets
			// cumulative to budget, so this break always ends the walk.
			if ( cumulative == budget)
				break;

			x2 = x1;
			y2 = y1;
			startIndex = previousIndex( startIndex);

			x1 = getPointX( startIndex);
			y1 = getPointY( startIndex);

			if ( cumulative + ( segment = segmentLength( x1, y1, x2, y2)) <= budget)
			{
				skipStart = 0;
				skipEnd = 0;
				cumulative += segment;
			}
			else
			{
				skipStart = segment - ( budget - cumulative);
				skipEnd = 0;
				cumulative = budget;
			}
		}
	}


	private void drawPoint( int x, int y)
	{
		switch ( mode)
		{
			case 0: // DRAW_LINE
				BinaryUtil.drawLine( x, y, x, y);
				break;
			case 1: // DRAW_SPRITE
				// The animation advances once per stamped point, not once per frame.
				sprite.drawFrame( GameManager.graphics, x, y);
				sprite.update();
				break;
		}
	}

}
