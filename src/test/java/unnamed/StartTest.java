package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1-3: the splash, the sound prompt and the title menu, from the MIDlet's own start. */
public class StartTest {

   @BeforeClass
   public static void start() {
      GameDriver.boot();
   }

   @Test
   public void splashGoesToSoundPromptAndThenTheTitleMenu() {
      assertEquals(51, GameDriver.config.state);
      assertTrue("sound prompt", GameDriver.waitState(41, 10000));
      GameDriver.press(GameDriver.SOFT1);
      assertTrue("title", GameDriver.waitState(40, 5000));
      assertTrue(Config.soundOn);
      assertEquals(6, Config.soundVolume);
   }
}
