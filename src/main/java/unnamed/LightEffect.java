/*
 * Builds a vertical stack of sprite pairs, each 5 units above the previous, and passes a lit
 * marker up the stack. Each pair has one sprite on a right-side path and one on a left-side path,
 * both ending at the same top point. update advances and draws every sprite and, once both sprites
 * of a pair reach state 2, resets that pair and lights the next one, wrapping back to the bottom.
 */
package unnamed;

public final class LightEffect
{
	/**
	 * Sprites are kept in pair order: pair i sits at indices 2i and 2i+1.
	 */
	private ObjectList	particles	= new ObjectList( );
	private TileMap		sheet		= DrawUtil.openResource( "/effect/light" );
	// path points (x, y) for the even pairs
	private static final short[]	PATH_A_START	= new short[] { 7, 17 };
	private static final short[]	PATH_A_RIGHT_1	= new short[] { 13, 14 };
	private static final short[]	PATH_A_RIGHT_2	= new short[] { 12, 11 };
	private static final short[]	PATH_A_TOP		= new short[] { 7, 7 };
	private static final short[]	PATH_A_LEFT_2	= new short[] { 3, 9 };
	private static final short[]	PATH_A_LEFT_1	= new short[] { 2, 12 };
	// path points (x, y) for the odd pairs
	private static final short[]	PATH_B_START	= new short[] { 7, 17 };
	/**
	 * Compared with the even-pair points, the right side here sits 2 higher and the left side 2
	 * lower.
	 */
	private static final short[]	PATH_B_RIGHT_1	= new short[] { 13, 12 };
	private static final short[]	PATH_B_RIGHT_2	= new short[] { 12, 9 };
	private static final short[]	PATH_B_TOP		= new short[] { 7, 7 };
	private static final short[]	PATH_B_LEFT_2	= new short[] { 3, 11 };
	private static final short[]	PATH_B_LEFT_1	= new short[] { 2, 14 };
	
	public LightEffect( int x, int y, int pairCount )
	{
		for( int i = 0; i < pairCount; i++ )
		{
			// Even pairs use the A points and odd pairs the B points, so neighbouring pairs
			// alternate between the two shapes.
			if( i % 2 == 0 )
			{
				addLeftPair( x, y - i * 5 );
			}
			else
			{
				addRightPair( x, y - i * 5 );
			}
		}
		// Only the bottom pair starts lit.
		lightPair( 0 );
	}
	
	private void addLeftPair( int x, int y )
	{
		AnimatedSprite sprite = new AnimatedSprite( new short[][] { PATH_A_START, PATH_A_RIGHT_1, PATH_A_RIGHT_2, PATH_A_TOP }, (byte)1, sheet );
		sprite.setOffset( x, y );
		particles.add( sprite );
		sprite = new AnimatedSprite( new short[][] { PATH_A_START, PATH_A_LEFT_1, PATH_A_LEFT_2, PATH_A_TOP }, (byte)1, sheet );
		sprite.setOffset( x, y );
		particles.add( sprite );
	}
	
	private void addRightPair( int x, int y )
	{
		AnimatedSprite sprite = new AnimatedSprite( new short[][] { PATH_B_START, PATH_B_RIGHT_1, PATH_B_RIGHT_2, PATH_B_TOP }, (byte)1, sheet );
		sprite.setOffset( x, y );
		particles.add( sprite );
		sprite = new AnimatedSprite( new short[][] { PATH_B_START, PATH_B_LEFT_1, PATH_B_LEFT_2, PATH_B_TOP }, (byte)1, sheet );
		sprite.setOffset( x, y );
		particles.add( sprite );
	}
	
	private int pairCount( )
	{
		return particles.size / 2;
	}
	
	private void lightPair( int i )
	{
		( (AnimatedSprite)particles.get( i * 2 ) ).state = 1;
		( (AnimatedSprite)particles.get( i * 2 + 1 ) ).state = 1;
	}
	
	private void unlightPair( int i )
	{
		( (AnimatedSprite)particles.get( i * 2 ) ).state = 0;
		( (AnimatedSprite)particles.get( i * 2 + 1 ) ).state = 0;
	}
	
	/**
	 * Each sprite is advanced and then drawn every update.
	 */
	private void updatePair( int i )
	{
		( (AnimatedSprite)particles.get( i * 2 ) ).advance( );
		( (AnimatedSprite)particles.get( i * 2 ) ).draw( );
		( (AnimatedSprite)particles.get( i * 2 + 1 ) ).advance( );
		( (AnimatedSprite)particles.get( i * 2 + 1 ) ).draw( );
	}
	
	private boolean isPairLit( int i )
	{
		// Both sprites must report state 2; one alone does not count.
		if( ( (AnimatedSprite)particles.get( i * 2 ) ).state == 2 && ( (AnimatedSprite)particles.get( i * 2 + 1 ) ).state == 2 )
		{
			return true;
		}
		return false;
	}
	
	public final void update( )
	{
		int a = pairCount( );
		for( int i = 0; i < a; i++ )
		{
			updatePair( i );
			if( isPairLit( i ) )
			{
				unlightPair( i );
				// Wraps around: with 3 pairs, pair 2 finishing lights pair 0 again.
				lightPair( ( i + 1 ) % a );
				// An odd pair finishing also relights the pair below it.
				if( i % 2 != 0 )
				{
					lightPair( i - 1 );
				}
			}
		}
	}
}
