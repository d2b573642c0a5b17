package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Job 5: the more games page. No code of the game opens it (showMoreGames is never set and its
 * image never loaded), so the test opens it over the title by those two fields; the keys then
 * run the page's own code. The headless device reports each platformRequest as an info message.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {
   static final Vector requests = new Vector();

   @BeforeClass
   public static void start() {
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable throwable) {
            if (text != null && text.indexOf("handle the following URL") != -1) {
               requests.addElement(text);
            }
         }
      });
      GameDriver.boot();
      GameDriver.waitState(41, 10000);
      GameDriver.press(GameDriver.SOFT2);
      GameDriver.waitState(40, 5000);
   }

   private static void openPage() {
      GameDriver.setField("moreGamesImage", Image.createImage(10, 10));
      GameDriver.setField("showMoreGames", Boolean.TRUE);
      GameManager.moreGamesRequested = true;
      GameDriver.frames(2);
   }

   @Test
   public void a_leftSoftKeyAsksThePhoneToOpenThePortal() {
      openPage();
      GameDriver.press(GameDriver.SOFT1);
      assertFalse((Boolean) GameDriver.field("showMoreGames"));
      assertFalse(GameManager.moreGamesRequested);
      GameDriver.pause(300);
      assertEquals(1, requests.size());
      assertTrue((String) requests.elementAt(0), ((String) requests.elementAt(0)).indexOf("http://portal.example/") != -1);
      assertEquals("the key stays on the page", 0, ((Byte) GameDriver.field("logoFrame")).intValue());
   }

   @Test
   public void b_rightSoftKeyClosesWithoutARequest() {
      openPage();
      GameDriver.press(GameDriver.SOFT2);
      assertFalse((Boolean) GameDriver.field("showMoreGames"));
      assertFalse(GameManager.moreGamesRequested);
      GameDriver.pause(300);
      assertEquals(1, requests.size());
      assertEquals(40, GameDriver.config.state);
   }
}
