package unnamed;

public final class Display2 {
   /**
    * Public and mutable; any class can change it from its starting value of 70.
    */
   public static int threshold = 70;
}
