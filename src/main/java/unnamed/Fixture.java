package unnamed;

/**
 * A plain mutable record that holds no logic.
 */
public final class Fixture {
   public int positionX;
   public int positionY;
   public byte directionX;
   public byte directionY;
   public int health;
   public int maxHealth;
   public int attack;
   public int defense;
   public int level;
   public Animation animation;
   public int timer;
   public int count;
   public LightEffect resource;
}
