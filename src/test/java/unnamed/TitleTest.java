/*
 * Drives the game by key taps through GameDriver and MenuTest to check how a hero title is chosen
 * and how the first guide tip behaves. The tests run in name order, and each one starts from the
 * screen and config state the previous test left behind. Test a grants a bonus, opens the menu on
 * page 4, moves to the next page and confirms a title. Test b picks a second row, which brings up
 * no popup and leaves the title unchanged. Test c checks a dialog that only key 2 closes and that
 * sets bit 0 of doneMask.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 20: an earned title is chosen on the Titles tab after its question is confirmed; a title
 * not earned is not offered. The first guide tip (/help/guide.txt D1) holds play until 2 and is
 * not shown again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

   @BeforeClass
   public static void start() {
      GameDriver.playToPrologue();
   }

   @Test
   public void a_anEarnedTitleIsSetOnlyAfterTheQuestionIsConfirmed() {
      // Set before the menu opens, because the assertion below expects a bonus above 1 to have set
      // unlockFlags[5] by the time page 4 is shown.
      GameDriver.config.bonus = 2;
      GameDriver.tap(GameDriver.SOFT2);
      GameDriver.frames(10);
      GameDriver.tap('8');
      GameDriver.tap('8');
      MenuTest.open();
      assertEquals(4, MenuTest.page());
      assertEquals("bonus > 1 earns title 5", 1, GameDriver.config.unlockFlags[5]);
      // The second page starts with the title drawn first on it.
      GameDriver.tap('6');
      // The row at index achievementsPerPage is the first row of the second page. With 4 rows per
      // page, for example, that is row 4. It is read before confirming so it can be compared with
      // heroTitle afterwards.
      String shown = ((String[][]) MenuTest.menu("achievementTable"))[(Integer) MenuTest.menu("achievementsPerPage")][0];
      GameDriver.tap('5');
      assertEquals("\u662f\u5426\u66f4\u6539\u79f0\u53f7?", MenuTest.popup());
      // The right soft key cancels the question, so heroTitle keeps its starting value.
      GameDriver.tap(GameDriver.SOFT2);
      assertNull(MenuTest.popup());
      assertEquals("\u65e0", GameDriver.config.heroTitle);
      GameDriver.tap('5');
      assertNotNull(MenuTest.popup());
      GameDriver.tap('5');
      assertEquals("\u8bbe\u7f6e\u6210\u529f\uff01", MenuTest.popup());
      assertEquals(shown, GameDriver.config.heroTitle);
      // One more 5 dismisses the success popup without changing the title.
      GameDriver.tap('5');
      assertNull(MenuTest.popup());
   }

   @Test
   public void b_aTitleNotEarnedIsNotOffered() {
      GameDriver.tap('8');
      GameDriver.tap('5');
      assertNull(MenuTest.popup());
      assertEquals(((String[][]) MenuTest.menu("achievementTable"))[(Integer) MenuTest.menu("achievementsPerPage")][0],
            GameDriver.config.heroTitle);
      // Two right soft key taps back out of the menu until state reaches 0.
      GameDriver.tap(GameDriver.SOFT2);
      GameDriver.tap(GameDriver.SOFT2);
      assertEquals(0, GameDriver.config.state);
   }

   @Test
   public void c_theFirstGuideTipHoldsPlayUntil2AndShowsOnce() {
      // Set before play because the tip is expected to appear during the combo that follows. The
      // loop taps 5 at most 80 times, stopping as soon as dialogOpen turns true.
      GameDriver.config.abilityFlags[0][0] = 1;
      GameDriver.hold('6', 60);
      for (int i = 0; i < 80 && !(Boolean) GameDriver.field("dialogOpen"); i++) {
         GameDriver.tap('5');
      }
      assertTrue("tip shown in the combo", (Boolean) GameDriver.field("dialogOpen"));
      assertEquals(1, ((Byte) GameDriver.field("dialogState")).intValue());
      assertTrue(new String(GameDriver.config.background.text).startsWith("\u6307\u53571"));
      GameDriver.tap('5');
      assertTrue("5 does not close it", (Boolean) GameDriver.field("dialogOpen"));
      GameDriver.tap('2');
      assertFalse((Boolean) GameDriver.field("dialogOpen"));
      // Bit 0 of doneMask records the tip as seen, and the next 60 taps of 5 check that it never
      // opens again.
      assertEquals(1, GameDriver.config.doneMask & 1);
      for (int i = 0; i < 60; i++) {
         GameDriver.tap('5');
         assertFalse("shown once", (Boolean) GameDriver.field("dialogOpen"));
      }
   }
}
