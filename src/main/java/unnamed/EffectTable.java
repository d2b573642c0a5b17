/*
 * Keeps a state byte per entry id and, per id, an EffectRecord of counter rows {uid, key, target,
 * current}. addEntry appends a row and sets the entry to state 2. addProgress raises current
 * values and switches the entry between states 2 and 3 by whether every row has met its target,
 * setting dirty on each change; isDirty and clearDirty read and reset that flag. load mirrors the
 * field order of save.
 */
package unnamed;

public final class EffectTable
{
	/**
	 * Indexed directly by entry id; load replaces it with an array of the saved length.
	 */
	public byte[]			states	= new byte[1000];
	public ObjectList	entries	= new ObjectList( );
	public boolean			enabled	= true;
	
	/**
	 * Reads in the order save writes: states length and bytes, record count, then per record its
	 * id, row count, each row's length and shorts, and the dirty flag.
	 */
	public final void load( DataReader reader )
	{
		int len;
		states = new byte[len = reader.readShort( )];
		reader.readBytes( states );
		entries = new ObjectList( );
		len = reader.readShort( );
		EffectRecord rec = null;
		for( int i = 0; i < len; i++ )
		{
			rec = new EffectRecord( );
			rec.entryId = reader.readShort( );
			rec.counters = new int[reader.readShort( )][];
			for( int j = 0; j < rec.counters.length; j++ )
			{
				rec.counters[j] = new int[reader.readShort( )];
				for( int k = 0; k < rec.counters[j].length; k++ )
				{
					rec.counters[j][k] = reader.readShort( );
				}
			}
			rec.dirty = reader.readBoolean( );
			entries.add( rec );
		}
	}
	
	/**
	 * Exceptions are printed and swallowed, so the writer may hold only part of the data
	 * afterwards.
	 */
	public final void save( DataWriter writer )
	{
		try
		{
			writer.writeShort( states.length );
			writer.writeBytes( states );
			writer.writeShort( entries.size );
			EffectRecord rec = null;
			for( int i = 0; i < entries.size; i++ )
			{
				rec = (EffectRecord)entries.get( i );
				writer.writeShort( rec.entryId );
				writer.writeShort( rec.counters.length );
				for( int j = 0; j < rec.counters.length; j++ )
				{
					writer.writeShort( rec.counters[j].length );
					for( int k = 0; k < rec.counters[j].length; k++ )
					{
						writer.writeShort( rec.counters[j][k] );
					}
				}
				writer.writeBoolean( rec.dirty );
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace( );
		}
	}
	
	/**
	 * Removes only the first matching record and leaves its state byte unchanged.
	 */
	public final void removeEntry( int entryId )
	{
		for( int i = 0; i < entries.size; i++ )
		{
			if( ( (EffectRecord)entries.get( i ) ).entryId == entryId )
			{
				entries.removeAt( i );
				return;
			}
		}
	}
	
	public final void addEntry( int entryId, int uid, int progress, int targetProgress )
	{
		setState( entryId, 2 );
		EffectRecord rec = null, candidate = null;
		boolean found = false;
		for( int i = 0; i < entries.size; i++ )
		{
			candidate = (EffectRecord)entries.get( i );
			if( candidate.entryId == entryId )
			{
				rec = candidate;
				found = true;
				break;
			}
		}
		// [1] holds the progress argument, which addProgress matches as its index; [3] is the
		// current value and starts at 0.
		int[] counter = new int[4];
		counter[0] = uid;
		counter[1] = progress;
		counter[2] = targetProgress;
		counter[3] = 0;
		if( found == false )
		{
			entries.add( rec = new EffectRecord( ) );
			rec.entryId = entryId;
			rec.counters = new int[1][];
			rec.counters[0] = counter;
		}
		else
		{
			// Existing rows are kept and the new row goes last, so a record with 2 rows ends up
			// with 3.
			final int[][] old = candidate.counters;
			rec.counters = new int[old.length + 1][3];
			System.arraycopy( old, 0, rec.counters, 0, old.length );
			rec.counters[old.length] = counter;
		}
	}
	
	public final void addProgress( int uid, int index, int progress )
	{
		EffectRecord rec = null;
		int[] counter = null;
		for( int i = 0; i < entries.size; i++ )
		{
			rec = (EffectRecord)entries.get( i );
			for( int j = 0; j < rec.counters.length; j++ )
			{
				counter = rec.counters[j];
				if( counter[0] == uid && counter[1] == index )
				{
					counter[3] += progress;
					// Negative totals are clamped: current 3 plus -10 gives 0.
					if( counter[3] < 0 )
					{
						counter[3] = 0;
					}
					// With target 5 and current 3, adding 2 reaches 5; if every other row of the
					// record is also met and enabled is true the state becomes 3, otherwise 2.
					if( isComplete( rec.counters ) && enabled )
					{
						if( getState( rec.entryId ) != 3 )
						{
							rec.dirty = true;
						}
						setState( rec.entryId, 3 );
					}
					else
					{
						if( getState( rec.entryId ) != 2 )
						{
							rec.dirty = true;
						}
						setState( rec.entryId, 2 );
					}
				}
			}
		}
	}
	
	/**
	 * Returns true for a record with no rows.
	 */
	private static boolean isComplete( int[][] counters )
	{
		for( int i = 0; i < counters.length; i++ )
		{
			if( counters[i][3] < counters[i][2] )
			{
				return false;
			}
		}
		return true;
	}
	
	public final int getState( int entryId )
	{
		return states[entryId];
	}
	
	public final void setState( int entryId, int state )
	{
		states[entryId] = (byte)state;
	}
	
	public final boolean isDirty( int entryId )
	{
		for( int i = 0; i < entries.size; i++ )
		{
			if( ( (EffectRecord)entries.get( i ) ).entryId == entryId )
			{
				return ( (EffectRecord)entries.get( i ) ).dirty;
			}
		}
		return false;
	}
	
	/**
	 * Unlike isDirty, clears every record with this id, not just the first.
	 */
	public final void clearDirty( int entryId )
	{
		for( int i = 0; i < entries.size; i++ )
		{
			if( ( (EffectRecord)entries.get( i ) ).entryId == entryId )
			{
				( (EffectRecord)entries.get( i ) ).dirty = false;
			}
		}
	}
}
