package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 17: the prologue's pickups on the floor (x 23-26: carbon X1, carbon X5, achievement carbon,
 * a feather) and on the slab (x 48: carbon X10, x 52: a strange flower).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PickupTest {

   @BeforeClass
   public static void start() {
      GameDriver.playToPrologue();
   }

   /** The ids of the queued pick-up messages (at most three, the oldest dropped first). */
   private static String messages() {
      ObjectList queue = (ObjectList) GameDriver.field("buffer");
      String[] texts = (String[]) GameDriver.field("textTable");
      String s = "";
      for (int i = 0; i < queue.size; i++) {
         s += texts[((byte[]) queue.get(i))[1]] + " ";
      }
      return s.trim();
   }

   @Test
   public void a_walkingOverPickupsCollectsThemWithTheirMessages() {
      Config c = GameDriver.config;
      assertEquals(6, c.pickupItems.size);
      c.bufferStart = 4;
      GameDriver.walkTo(26 * 16 + 8);
      assertEquals("carbon X1 + X5", 6, c.points);
      assertEquals("achievement carbon", 1, c.bonus);
      assertTrue("X5 heals", c.bufferStart >= 6);
      assertEquals("拾取起碳X5 拾取成就碳X1 拾取羽毛X1", messages());
      assertEquals(2, c.pickupItems.size);
   }

   @Test
   public void b_collectedPickupsStayCollected() {
      GameDriver.changeMap("010101.orz");
      assertTrue(GameDriver.waitState(29, 30000));
      assertTrue(GameDriver.waitState(0, 30000));
      assertEquals("only the two on the slab", 2, GameDriver.config.pickupItems.size);
      assertEquals(6, GameDriver.config.points);
   }
}
