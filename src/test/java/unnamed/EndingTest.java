package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 24 and the important cutscene of job 9: leaving 070101 unlocks the last chapter, whose right
 * edge plays the ending story; # can't skip it, and it ends on "thanks for watching" until 5 goes
 * back to the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {

   @BeforeClass
   public static void start() {
      GameDriver.openTitleMenu(GameDriver.SOFT2);
      GameDriver.manager.keyPressed('5');
      GameDriver.waitState(33, 30000);
      GameDriver.manager.keyReleased('5');
   }

   /** Loads a map (set-up), puts the hero near its right edge and walks him into the exit. */
   private static void walkOffTheRightEdgeOf(String map) {
      GameDriver.changeMap(map);
      assertTrue(GameDriver.waitState(0, 30000));
      GameDriver.config.player.x = Grid.gridToX(59);
      for (int i = 0; i < 30 && GameDriver.config.state == 0; i++) {
         GameDriver.hold('6', 2);
      }
   }

   @Test
   public void a_leaving070101UnlocksTheLastChapter() {
      walkOffTheRightEdgeOf("070101.orz");
      assertTrue(GameDriver.waitState(0, 30000));
      assertEquals("0101.orz", GameDriver.field("mapFileName"));
      assertTrue((GameDriver.config.unlockMask & 1 << 7) != 0);
   }

   @Test
   public void b_theEndingIsAnImportantSceneThatPoundCannotSkip() {
      walkOffTheRightEdgeOf("080101.orz");
      assertEquals(33, GameDriver.config.state);
      assertFalse(GameDriver.config.active);
      GameDriver.hold(GameDriver.POUND, 4);
      assertEquals(33, GameDriver.config.state);
      assertEquals("080101.orz", GameDriver.field("mapFileName"));
      assertFalse(GameDriver.config.storyPlayer.isFinished());
   }

   @Test
   public void c_theStoryEndsOnThanksForWatching() {
      // 5 closes each text box; 20 frames apart, so no press lands on the thanks screen.
      for (int i = 0; i < 10; i++) {
         GameDriver.frames(20);
         if (GameDriver.config.loadingSave) {
            break;
         }
         GameDriver.press('5');
      }
      assertTrue(GameDriver.config.loadingSave);
      GameDriver.hold('6', 3);
      assertTrue("held", GameDriver.config.loadingSave);
   }

   @Test
   public void d_fiveGoesBackToTheTitle() {
      GameDriver.press('5');
      assertTrue(GameDriver.waitTitle(30000));
      assertFalse(GameDriver.config.loadingSave);
   }

   /** The ending's last step (story op 15) in skip mode, once the splash is gone, reports done. */
   @Test
   public void e_theLastStepInSkipModeIsDone() {
      final boolean[] done = new boolean[1];
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            boolean wasSkipping = GameDriver.config.skippingIntro;
            GameDriver.config.skippingIntro = true;
            try {
               done[0] = GameDriver.config.npcController.isSplashClosed();
            } finally {
               GameDriver.config.skippingIntro = wasSkipping;
            }
         }
      });
      assertTrue(done[0]);
   }
}
