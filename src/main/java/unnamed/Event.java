package unnamed;

/**
 * One event of a story script: its id, opcode, the events it depends on and its data.
 */
public final class Event {
   public byte kind;
   public byte opcode;
   public short id;
   public short[] dependencies;
   public byte[] data;
   public int targetId;
}
