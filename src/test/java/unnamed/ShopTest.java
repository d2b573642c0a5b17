/*
 * Walks the SMS shop from play through the activation offer to the failed order and back, each
 * test picking up where the previous one left the screen, in method-name order. Test a copies
 * Config.pageStatus[2], the status bytes of the activation row, so that c and e can show the
 * failed order and the guard's prompts leave them unchanged.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 23: the SMS shop (50). The left soft key opens the shop list, 5 the activation offer, whose
 * pages turn with 4/6 and the left soft key. There are no SMS codes here (/dcn.bin) and the billing
 * stand-in answers unpaid, so the order fails with its message and grants nothing; the rows after
 * activation stay closed, and the guard on map 020101 keeps asking for activation.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
   /**
    * The exact text of the order's failure page, compared whole.
    */
   static final String FAILED = "\u8bf7\u68c0\u67e5\u7f51\u7edc\uff0c\u77ed\u4fe1\u7834\u89e3\u5931\u8d25\uff01";
   static byte[] activation;

   @BeforeClass
   public static void start() {
      GameDriver.playToPrologue();
   }

   static String shown() {
      GameDriver.frames(2);
      return new String(GameDriver.config.pager.text);
   }

   @Test
   public void a_leftSoftKeyOpensTheShopAnd5TheActivationOffer() {
      GameDriver.tap(GameDriver.SOFT1);
      assertEquals(28, GameDriver.config.state);
      GameDriver.frames(6);
      assertEquals("shop list", 7, MenuTest.page());
      // The clone keeps the snapshot apart from later writes to pageStatus[2].
      activation = (byte[]) Config.pageStatus[2].clone();
      GameDriver.tap('5');
      assertEquals(50, GameDriver.config.state);
      // Row 2 is the activation offer; phase 1 is its text pages, phase 3 (test c) the result
      // page.
      assertEquals(2, Config.currentIndex);
      assertEquals(1, Config.phase);
      assertTrue(shown().indexOf("500\u78b3") >= 0);
      // A growing frame count shows the shop state keeps the game loop running.
      long frame = GameManager.frameCount;
      GameDriver.frames(3);
      assertTrue("the game runs on", GameManager.frameCount > frame);
   }

   @Test
   public void b_pagesTurnWith6And4UpToTheOrderPage() {
      int pages = GameDriver.config.pager.lineCount;
      GameDriver.tap('6');
      // With a one-page offer Math.min gives 1, so 6 stays on page 1.
      assertEquals(Math.min(2, pages), GameDriver.config.pageNo);
      GameDriver.tap('4');
      assertEquals(1, GameDriver.config.pageNo);
      // Bounded by the page count, so the loop ends even if lastPage is never set.
      for (int i = 0; i < pages && !GameDriver.config.lastPage; i++) {
         GameDriver.tap(GameDriver.SOFT1);
      }
      assertTrue(GameDriver.config.lastPage);
      assertEquals(pages, GameDriver.config.pageNo);
      assertEquals(1, Config.phase);
   }

   @Test
   public void c_theUnpaidOrderFailsWithItsMessageAndGrantsNothing() {
      int points = GameDriver.config.points;
      GameDriver.tap(GameDriver.SOFT1);
      assertEquals(3, Config.phase);
      assertEquals(FAILED, shown());
      assertTrue(Arrays.equals(activation, Config.pageStatus[2]));
      // Byte 4 of the activation row stays 0 after the failed order.
      assertEquals(0, Config.pageStatus[2][4]);
      assertEquals(points, GameDriver.config.points);
      GameDriver.tap(GameDriver.SOFT1);
      assertEquals("back to the shop list", 28, GameDriver.config.state);
   }

   @Test
   public void d_theOtherRowsWaitForActivation() {
      // Two presses of 8 pass the activation row, and 5 on the later row shows a popup instead of
      // an offer.
      GameDriver.tap('8');
      GameDriver.tap('8');
      GameDriver.tap('5');
      assertEquals("\u672a\u6fc0\u6d3b", MenuTest.popup());
      assertEquals(28, GameDriver.config.state);
      // 5 closes the popup and the right soft key leaves the menu for play.
      GameDriver.tap('5');
      GameDriver.tap(GameDriver.SOFT2);
      assertEquals(0, GameDriver.config.state);
   }

   @Test
   public void e_theGuardOn020101KeepsAskingForActivation() {
      GameDriver.changeMap("020101.orz");
      GameDriver.pause(300);
      assertTrue(GameDriver.waitState(0, 30000));
      GameDriver.frames(5);
      Actor guard = null;
      // Keeps the last actor with id 51 as the guard.
      for (int i = 0; i < GameDriver.config.backActors.size; i++) {
         Actor a = (Actor) GameDriver.config.backActors.get(i);
         if (a.id == 51) {
            guard = a;
         }
      }
      assertNotNull(guard);
      GameDriver.config.player.x = guard.x - 12;
      GameDriver.frames(3);
      // Asked twice, so dismissing the offer with the right soft key does not stop the guard
      // offering it again on the same map.
      for (int ask = 0; ask < 2; ask++) {
         GameDriver.tap('8');
         assertEquals(50, GameDriver.config.state);
         assertEquals(2, Config.currentIndex);
         GameDriver.tap(GameDriver.SOFT2);
         assertEquals(0, GameDriver.config.state);
         assertEquals("020101.orz", GameDriver.config.mapFileName);
      }
      assertTrue(Arrays.equals(activation, Config.pageStatus[2]));
   }
}
