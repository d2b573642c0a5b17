package unnamed;

/**
 * One event of a script: its id, flags, phase and chosen branch, and per branch its conditions
 * (negation, type and data of each) and its ops (type, data and state of each).
 */
public final class ScriptEvent
{
	public short		id;
	public byte			flags;
	public byte			phase;
	public byte			branch;
	public byte[][]		negations;
	public byte[][]		conditionTypes;
	public byte[][][]	conditionData;
	public byte[][]		opTypes;
	public byte[][]		opStates;
	public byte[][][]	opData;
	public int			storedArg;	
}
