/*
 * Boots the game once and walks its sound settings by key presses, with tests run in name order so
 * each continues from the last. The first declines sound at the prompt (state 41), and music stays
 * off on the title. The next opens title item 2 and raises the volume, which stops at 6. The third
 * lowers the volume to 0, which turns sound off and clears the player, then closes the menu to
 * state 40. The last clears the player and sets volume 3, then checks that lowering still works.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 4 from the title, after the sound prompt's right soft key: the volume menu turns the music
 * on with 6 and off again at volume 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VolumeMenuTest {

   @BeforeClass
   public static void start() {
      GameDriver.boot();
   }

   @Test
   public void a_rightSoftKeyLeavesMusicOff() {
      assertTrue("sound prompt", GameDriver.waitState(41, 30000));
      GameDriver.press(GameDriver.SOFT2);
      assertTrue("title", GameDriver.waitTitle(30000));
      assertFalse(Config.soundOn);
      assertEquals(0, Config.soundVolume);
      assertEquals(1, GameDriver.config.currentMusic);
      assertNull("no music player", Config.musicPlayer);
   }

   @Test
   public void b_titleItem2OpensTheVolumeMenuAnd6TurnsMusicOn() {
      GameDriver.press('5');
      // The two 8 presses move the title cursor to item 2, which the third test reads back as
      // titleCursor after the menu closes.
      GameDriver.press('8');
      GameDriver.press('8');
      GameDriver.press('5');
      assertTrue(GameDriver.config.soundMenuOpen);
      // Pressing 4 at volume 0 leaves it at 0, so 0 is the floor.
      GameDriver.press('4');
      assertEquals(0, Config.soundVolume);
      assertFalse(Config.soundOn);
      GameDriver.press('6');
      assertEquals(1, Config.soundVolume);
      assertTrue(Config.soundOn);
      assertNotNull("title music /music/1.mid started", Config.musicPlayer);
      assertNotNull(getClass().getResource("/music/1.mid"));
      // Seven more presses starting from 1 would reach 8, but the volume stops at 6.
      for (int i = 0; i < 7; i++) {
         GameDriver.press('6');
      }
      assertEquals(6, Config.soundVolume);
   }

   @Test
   public void c_volumeDownTo0TurnsSoundOffAndRightSoftKeyCloses() {
      // Five presses of 4 take the volume from 6 down to 1 with sound still on, and the sixth
      // press reaches 0.
      for (int i = 0; i < 5; i++) {
         GameDriver.press('4');
      }
      assertEquals(1, Config.soundVolume);
      assertTrue(Config.soundOn);
      GameDriver.press('4');
      assertEquals(0, Config.soundVolume);
      assertFalse(Config.soundOn);
      assertNull(Config.musicPlayer.player);
      GameDriver.press(GameDriver.SOFT2);
      assertFalse(GameDriver.config.soundMenuOpen);
      assertEquals(40, GameDriver.config.state);
      assertEquals(2, ((Byte) GameDriver.field("titleCursor")).intValue());
   }

   /** Sound switched off in a game keeps its volume, and a stage's end drops the music player. */
   @Test
   public void d_volumeDownWithoutAMusicPlayer() {
      // Both fields are changed inside betweenFrames. One press of 4 then takes the volume from 3
      // to 2 with no player present.
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            Config.musicPlayer = null;
            Config.soundVolume = 3;
         }
      });
      GameDriver.press('5');
      assertTrue(GameDriver.config.soundMenuOpen);
      GameDriver.press('4');
      assertEquals(2, Config.soundVolume);
      GameDriver.press(GameDriver.SOFT2);
      assertFalse("the menu still answers", GameDriver.config.soundMenuOpen);
   }
}
