package unnamed;

public final class FrameTimer {
   /**
    * Milliseconds per game frame.
    */
   public static int frameMillis = 70;
}
