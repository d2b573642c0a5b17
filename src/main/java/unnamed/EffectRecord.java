package unnamed;

/**
 * Progress record for one entry id; dirty is set when its state changes.
 */
public final class 	EffectRecord
{
	public int entryId;
	// {	uid, sid, target, progress 	}
	public int[][] counters;
	public boolean dirty;
}
