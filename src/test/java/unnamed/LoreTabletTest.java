package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 12: the prologue's lore tablet (history id 2, at x 15): 5 in front of it deciphers, then
 * shows the World Culture page (39) with section D2 of /data/history/history_01.txt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoreTabletTest {

   @BeforeClass
   public static void start() {
      GameDriver.playToPrologue();
   }

   @Test
   public void a_5AtTheTabletShowsTheWorldCulturePage() {
      GameDriver.walkTo(15 * 16);
      GameDriver.press('5');
      assertEquals("解读信息中。。。", GameDriver.config.deathMessage);
      assertTrue(GameDriver.config.messageTimer != 0);
      assertTrue(GameDriver.waitState(39, 30000));
      String page = new String(GameDriver.config.fileStore.dialogBox.text);
      assertTrue(page, page.startsWith("世界之树的第2段历史"));
      assertTrue("history 2 read", GameDriver.config.hasAchievement(1));
   }

   @Test
   public void b_aSoftKeyGoesBackToPlay() {
      GameDriver.frames(6);
      GameDriver.press(GameDriver.SOFT2);
      assertEquals(0, GameDriver.config.state);
      int x = GameDriver.config.player.x;
      GameDriver.hold('6', 3);
      assertTrue(GameDriver.config.player.x > x);
   }
}
