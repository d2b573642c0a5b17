package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 21: with his last HP the hero walks onto the spikes of 020101 (cells 20-21): "你已经死了。。。",
 * the fade, and back to the title, as the unpaid billing stand-in never grants the full game.
 * Only with the full game bought (set here, as a purchase would) does death offer the revive.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest {

   @BeforeClass
   public static void start() {
      CombatTest.toChapter1();
   }

   /** Walks the hero, with 1 HP left, from cell 17 onto the spikes; returns the death text seen. */
   private static String dieOnTheSpikes() {
      final Config c = GameDriver.config;
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            c.player.x = CombatTest.HERO_X;
            c.bufferStart = 1;
         }
      });
      GameDriver.manager.keyPressed('6');
      // He stops on the spikes: a dodge (the roll in Config.hurtPlayer) lets one hit miss, and
      // the next one lands once its lockout ends.
      for (int i = 0; i < 100 && c.player.mode != 5 && c.player.mode != 27 && c.player.x < 20 * 16 + 8; i++) {
         GameDriver.frames(1);
      }
      GameDriver.manager.keyReleased('6');
      for (int i = 0; i < 100 && c.player.mode != 27; i++) {
         GameDriver.frames(1);
      }
      assertEquals("dead", 27, c.player.mode);
      assertEquals(0, c.bufferStart);
      return (String) GameDriver.field("deathMessage");
   }

   @Test
   public void a_deathFadesBackToTheTitle() {
      assertEquals("\u4f60\u5df2\u7ecf\u6b7b\u4e86\u3002\u3002\u3002", dieOnTheSpikes());
      assertTrue("fading", ((Byte) GameDriver.field("cursorY")).byteValue() != 0);
      assertTrue("title", GameDriver.waitTitle(30000));
      assertEquals(0, Config.pageStatus[2][4]);
   }

   @Test
   public void b_withTheFullGameBoughtDeathOffersTheRevive() {
      final Config c = GameDriver.config;
      for (int i = 0; i < 20 && ((Byte) GameDriver.field("titlePage")).byteValue() != 1; i++) {
         GameDriver.press('7');
      }
      GameDriver.press('5');
      Config.heroName = "Tester";
      long end = System.currentTimeMillis() + 60000;
      while (!(c.state == 0 && "010101.orz".equals(c.mapFileName) && !c.gameOver) && System.currentTimeMillis() < end) {
         if (c.state == 33) {
            GameDriver.press(c.mapFileName.startsWith("000") ? GameDriver.POUND : '5');
         }
         GameDriver.pause(100);
      }
      assertEquals("new game, prologue", "010101.orz", c.mapFileName);
      CombatTest.enterChapter1();
      Config.pageStatus[2][4] = 1;
      try {
         dieOnTheSpikes();
         assertTrue("revive offer", GameDriver.waitState(50, 30000));
         assertEquals("item 0, the revive", 0, Config.currentIndex);
      } finally {
         Config.pageStatus[2][4] = 0;
      }
   }
}
