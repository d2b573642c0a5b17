package unnamed;

/**
 * The saved values of one event script: the script's name, its event ids, the flag byte of
 * each event (1 marks those that are saved), and the value of each.
 */
public final class ScriptState {
   public String name;
   public short[] ids;
   public byte[] marked;
   public byte[] values;
}
