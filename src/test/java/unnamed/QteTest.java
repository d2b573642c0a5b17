package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 16: 30 hits in one combo start the QTE (/ui/key_direction arrows, /ui/time bar); pressing
 * 2/4/8/6 in the order shown plays finisher 16 or 17, a wrong arrow or the end of the time bar
 * ends it without one. Played on 020101 against a 300-HP wolf (CombatTest.placeFoe).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QteTest {
   private static final char[] ARROWS = {'2', '4', '8', '6'};

   @BeforeClass
   public static void start() {
      CombatTest.toChapter1();
   }

   /** Puts the hero, facing right, 26 px before the wolf, between two frames. */
   private static void standBefore(final Monster wolf) {
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            GameDriver.config.player.x = wolf.x - 26;
            GameDriver.config.setDirection((byte) 3);
         }
      });
   }

   /** Holds 5 at the wolf, stepping up to it again as the hits push it, until the QTE starts. */
   private static void comboUntilQte(final Monster wolf) {
      for (int i = 0; i < 40 && !Config.qteActive; i++) {
         standBefore(wolf);
         GameDriver.manager.keyPressed('5');
         for (int j = 0; j < 15 && !Config.qteActive; j++) {
            GameDriver.frames(1);
            if (GameDriver.config.dialogOpen && ((Byte) GameDriver.field("dialogState")).byteValue() != 5) {
               GameDriver.press(((Byte) GameDriver.field("dialogState")).byteValue() == 1 ? '2' : '8');
            }
         }
      }
      GameDriver.manager.keyReleased('5');
      assertTrue("QTE started", Config.qteActive);
      for (int i = 0; i < 40 && ((Integer) GameDriver.field("sequenceStep")).intValue() != 2; i++) {
         GameDriver.frames(1);
      }
      assertEquals("arrows shown, time running", 2, ((Integer) GameDriver.field("sequenceStep")).intValue());
   }

   private static int[] arrows() {
      return (int[]) GameDriver.field("qteArrows");
   }

   /** Waits for the QTE to end; returns whether a finisher (16 or 17) was played. */
   private static boolean finisherAfterQte() {
      boolean finisher = false;
      for (int i = 0; i < 200 && (Config.qteActive || GameDriver.config.player.mode == 16
            || GameDriver.config.player.mode == 17 || finisher && GameDriver.config.player.mode != 0); i++) {
         GameDriver.frames(1);
         finisher |= GameDriver.config.player.mode == 16 || GameDriver.config.player.mode == 17;
      }
      return finisher;
   }

   @Test
   public void a_thirtyHitsShowTheArrowsAndTheRightOnesPlayTheFinisher() {
      Config c = GameDriver.config;
      Monster wolf = CombatTest.placeFoe(CombatTest.WOLF, true);
      comboUntilQte(wolf);
      assertTrue("hit counter " + c.comboHits, c.comboHits >= 30);
      assertNotNull(GameDriver.field("clockImage"));
      assertNotNull(GameDriver.field("arrowKeysImage"));
      int hp = wolf.health;
      standBefore(wolf);
      int[] keys = arrows();
      for (int i = 0; i < keys.length; i++) {
         GameDriver.press(ARROWS[keys[i]]);
      }
      assertTrue("finisher played", finisherAfterQte());
      assertFalse(Config.qteActive);
      assertTrue("finisher hit the wolf", wolf.health < hp);
   }

   @Test
   public void b_aWrongArrowEndsTheQteWithoutFinisher() {
      Config c = GameDriver.config;
      Monster wolf = CombatTest.placeFoe(CombatTest.WOLF, true);
      c.comboHits = 29;
      comboUntilQte(wolf);
      GameDriver.press(ARROWS[(arrows()[0] + 1) % 4]);
      assertFalse("no finisher", finisherAfterQte());
      assertFalse(Config.qteActive);
      assertEquals("hit counter cleared", 0, c.comboHits);
   }

   @Test
   public void c_theTimeRunningOutEndsTheQteWithoutFinisher() {
      Config c = GameDriver.config;
      Monster wolf = CombatTest.placeFoe(CombatTest.WOLF, true);
      c.comboHits = 29;
      comboUntilQte(wolf);
      assertFalse("no finisher", finisherAfterQte());
      assertFalse(Config.qteActive);
   }
}
