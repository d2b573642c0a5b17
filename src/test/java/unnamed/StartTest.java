/*
 * Boots the MIDlet once and runs the start screens in method-name order, each test beginning where
 * the previous one left the title. The helpers read the byte fields titlePage and titleCursor
 * through GameDriver.field, and move presses one key a given number of times. The journey ends
 * with the exit popup confirmed, after which the frame count must stop.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1-3: the splash, the sound prompt and the title menu, from the MIDlet's own start, as one
 * journey that ends with the exit popup ending the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

   @BeforeClass
   public static void start() {
      GameDriver.boot();
   }

   private static int cursor() {
      return ((Byte) GameDriver.field("titleCursor")).intValue();
   }

   private static int page() {
      return ((Byte) GameDriver.field("titlePage")).intValue();
   }

   private static void move(int key, int times) {
      for (int i = 0; i < times; i++) {
         GameDriver.press(key);
      }
   }

   @Test
   public void a_splashShowsBothLogosThenTheSoundPrompt() {
      assertEquals(51, GameDriver.config.state);
      assertNotNull(GameDriver.config.splash.logoImage);
      assertNotNull(GameDriver.config.splash.brandImage);
      assertTrue("sound prompt", GameDriver.waitState(41, 30000));
      // The sound prompt comes only after DrawUtil.fourSeconds frames, and the splash is released
      // by then.
      assertTrue(GameManager.frameCount >= DrawUtil.fourSeconds);
      assertNull(GameDriver.config.splash);
   }

   @Test
   public void b_leftSoftKeyTurnsMusicOnAndOpensTheTitle() {
      GameDriver.press(GameDriver.SOFT1);
      assertTrue("title", GameDriver.waitTitle(30000));
      assertTrue(Config.soundOn);
      assertEquals(6, Config.soundVolume);
      assertEquals(1, GameDriver.config.currentMusic);
      assertNotNull(Config.musicPlayer);
   }

   @Test
   public void c_anyKeyOpensTheMenuAnd2And8MoveTheCursorRound() {
      assertEquals(0, page());
      GameDriver.press('7');
      assertEquals(1, page());
      assertEquals(0, cursor());
      GameDriver.press('8');
      assertEquals(1, cursor());
      // The cursor wraps: from 1, two presses of 2 give 0 then 5, and 8 from 5 returns to 0, so
      // the menu has six entries, 0 to 5.
      move('2', 2);
      assertEquals(5, cursor());
      GameDriver.press('8');
      assertEquals(0, cursor());
   }

   @Test
   public void d_helpOpensWith5AndASoftKeyCloses() {
      // From 0, three presses of 8 reach entry 3, the help.
      move('8', 3);
      GameDriver.press('5');
      assertEquals(2, page());
      GameDriver.frames(6);
      GameDriver.press(GameDriver.SOFT2);
      assertEquals(1, page());
      assertEquals(3, cursor());
   }

   @Test
   public void e_exitPopupCancelKeepsTheGameRunning() {
      // From 3, two presses of 8 reach entry 5, exit.
      move('8', 2);
      assertEquals(5, cursor());
      GameDriver.press('5');
      assertTrue("popup open", (Boolean) GameDriver.field("popupOpen"));
      GameDriver.press(GameDriver.SOFT2);
      assertFalse("popup closed", (Boolean) GameDriver.field("popupOpen"));
      assertTrue(GameManager.running);
      // Cancelling keeps the title state 40 and the frames advancing.
      assertEquals(40, GameDriver.config.state);
      long before = GameManager.frameCount;
      GameDriver.frames(3);
      assertTrue(GameManager.frameCount > before);
   }

   @Test
   public void f_exitPopupConfirmShowsMoreGamesThenRightSoftKeyEndsTheGame() {
      GameDriver.press('5');
      assertTrue("popup open", (Boolean) GameDriver.field("popupOpen"));
      GameDriver.press('5');
      // Confirming clears GameManager.running at once; the more games page is checked after 20
      // frames.
      assertFalse(GameManager.running);
      GameDriver.frames(20);
      assertTrue("more games page", (Boolean) GameDriver.field("showMoreGames"));
      GameDriver.press(GameDriver.SOFT2);
      // A frame count unchanged after 300 ms shows the game has ended.
      long stopped = GameManager.frameCount;
      GameDriver.pause(300);
      assertEquals(stopped, GameManager.frameCount);
   }
}
