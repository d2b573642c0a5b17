package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Job 5: leaving the game from the title shows the more games page; its left soft key asks the
 * phone to open the portal (the headless device reports each platformRequest as an info message)
 * and the game ends.
 */
public class MoreGamesTest {

   @Test
   public void leftSoftKeyOnTheExitPageAsksThePhoneToOpenThePortal() {
      final Vector requests = new Vector();
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable throwable) {
            if (text != null && text.indexOf("handle the following URL") != -1) {
               requests.addElement(text);
            }
         }
      });
      GameDriver.openTitleMenu(GameDriver.SOFT2);
      GameDriver.press('2');
      GameDriver.press('5');
      GameDriver.press('5');
      GameDriver.frames(20);
      assertTrue("more games page", (Boolean) GameDriver.field("showMoreGames"));
      assertEquals(0, requests.size());
      GameDriver.press(GameDriver.SOFT1);
      GameDriver.pause(300);
      assertEquals(1, requests.size());
      assertTrue((String) requests.elementAt(0), ((String) requests.elementAt(0)).indexOf("http://portal.example/") != -1);
      assertFalse(GameManager.moreGamesRequested);
      long stopped = GameManager.frameCount;
      GameDriver.pause(300);
      assertEquals("the game ended", stopped, GameManager.frameCount);
   }
}
