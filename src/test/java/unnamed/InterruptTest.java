package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Job 22: another screen (a call) hides the game, which waits in state 42 until 5 brings back the
 * screen it was on and its music.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptTest {

   @BeforeClass
   public static void start() {
      GameDriver.openTitleMenu(GameDriver.SOFT1);
      GameDriver.press('8');
   }

   /** Shows another screen over the game, as the phone does for a call, or gives the game back. */
   private static void show(boolean game) {
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(game ? GameDriver.manager : new Form("call"));
      GameDriver.frames(3);
   }

   private static int cursor() {
      return ((Byte) GameDriver.field("titleCursor")).intValue();
   }

   @Test
   public void a_hiddenGameWaitsAndFiveResumesTheTitleWithItsMusic() {
      show(false);
      assertTrue("interrupted", GameDriver.waitState(42, 30000));
      assertEquals(40, GameDriver.config.mode);
      show(true);
      GameDriver.press('8');
      assertEquals(42, GameDriver.config.state);
      assertEquals(1, cursor());
      Config.musicPlayer = null;
      GameDriver.press('5');
      assertEquals(40, GameDriver.config.state);
      assertEquals(1, cursor());
      assertEquals("5 did not choose the item", 0, GameDriver.config.saveMenuMode);
      assertNotNull("music restarted", Config.musicPlayer);
      assertEquals(1, GameDriver.config.currentMusic);
   }

   @Test
   public void b_theNameFormDoesNotInterruptTheGame() {
      Config.namingHero = true;
      show(false);
      assertEquals(40, GameDriver.config.state);
      Config.namingHero = false;
      show(true);
   }
}
