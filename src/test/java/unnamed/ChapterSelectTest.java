package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11: at the world tree hub 0101.orz, 5 at the signpost opens chapter select (38). The hub's
 * script unlocks chapters 1-7; chapter 8 stays locked. 5 enters the chosen chapter's first stage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterSelectTest {

   @BeforeClass
   public static void start() {
      GameDriver.playToPrologue();
      GameDriver.changeMap("0101.orz");
      GameDriver.waitState(29, 30000);
      GameDriver.waitState(0, 30000);
      GameDriver.frames(5);
   }

   /** Presses a key on the chapter map and waits for the camera glide to end. */
   private static int move(int key) {
      GameDriver.press(key);
      GameDriver.frames(25);
      return ChapterMenu.selectedChapter;
   }

   /**
    * Walks with 6 onto the signpost and, in the frame that lets go of 6, presses 5: the menu
    * opens while the hero is still walking, and the game runs on.
    */
   @Test
   public void a_5AtTheSignpostOpensChapterSelect() {
      final int walkKey = GameDriver.walkOnto(11 * 16);
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            GameDriver.manager.keyPressed('5');
            GameDriver.manager.keyReleased(walkKey);
         }
      });
      GameDriver.frames(2);
      GameDriver.manager.keyReleased('5');
      long frame = GameManager.frameCount;
      GameDriver.frames(3);
      assertTrue(GameManager.frameCount >= frame + 3);
      assertEquals(38, GameDriver.config.state);
      assertEquals(1, ChapterMenu.selectedChapter);
   }

   @Test
   public void b_arrowsMoveOntoUnlockedChapters() {
      assertEquals(2, move('6'));
      assertEquals(1, move('4'));
      assertEquals(4, move('4'));
      assertEquals(5, move('4'));
      assertEquals(6, move('2'));
      assertEquals(7, move('6'));
   }

   @Test
   public void c_theLockedChapterIsRefused() {
      assertEquals(0, GameDriver.config.unlockMask & 1 << 7);
      assertEquals(7, move('2'));
      assertEquals(38, GameDriver.config.state);
   }

   @Test
   public void d_5EntersTheChosenChaptersFirstStage() {
      assertEquals(1, move('8'));
      assertEquals(2, move('6'));
      GameDriver.press('5');
      assertEquals("020101.orz", GameDriver.config.mapFileName);
      assertTrue(GameDriver.waitState(0, 30000));
      assertEquals("狩猎森林", WorldMap.currentMapName);
   }

   /** Opened on a stage of chapter 7, the map starts on chapter 7's cell, so 4 goes to chapter 6. */
   @Test
   public void e_openedOnAChapter7StageTheCursorStartsOnChapter7() {
      GameDriver.changeMap("070101.orz");
      assertTrue(GameDriver.waitState(0, 30000));
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            GameDriver.config.setSceneState((byte) 38);
         }
      });
      GameDriver.frames(25);
      assertEquals(7, ChapterMenu.selectedChapter);
      assertEquals(6, move('4'));
   }
}
