package unnamed;

/**
 * Plain field holder; offsets and data stay null until assigned.
 */
public final class Event {
   public byte kind;
   public byte level;
   public short flags;
   public short[] offsets;
   public byte[] data;
   public int length;
}
