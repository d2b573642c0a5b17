package unnamed;

/**
 * A fixture on the map that moves back and forth within a range, with its animation and light.
 */
public final class Fixture {
   public int x;
   public int y;
   public byte state;
   public byte moveDirection;
   public int speed;
   public int centerX;
   public int range;
   public int id;
   public int type;
   public Animation animation;
   public int halfWidth;
   public int height;
   public LightEffect light;
}
