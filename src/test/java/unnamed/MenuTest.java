/*
 * Tests the in-game point menu in the prologue, reading PointMenuScreen's private fields by
 * reflection. The methods run in name order and share one open menu, so each continues from the
 * tab, page, cursor and carbon counts the previous one left. points stands for black carbon and
 * bonus for blue carbon. A page is the menu's state byte: 1 is the tab list, 2 the role cells, 3
 * to 5 the pages of tabs 1 to 3, and 6 the System page.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 19: the in-game menu (28), opened with the right soft key in the prologue. Role cells are
 * bought left to right with black carbon (cell 4 with blue), short carbon shows its message and
 * buys nothing; the other tabs open their pages, and the System tab's exit goes to the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

   @BeforeClass
   public static void start() {
      GameDriver.playToPrologue();
   }

   /** A private field of the open menu screen (PointMenuScreen). */
   static Object menu(String name) {
      try {
         // The screen is reached through Config's pointMenu field, which is null once the menu has
         // closed. Any reflection failure becomes a RuntimeException that fails the test.
         Object screen = GameDriver.field("pointMenu");
         java.lang.reflect.Field f = PointMenuScreen.class.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(screen);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   static int page() {
      return ((Byte) menu("state")).intValue();
   }

   /** The text of the open popup, or null when none is open. */
   static String popup() {
      // Five frames let a popup opened by the last tap appear before popupOpen is read. The text
      // is taken from the background renderer.
      GameDriver.frames(5);
      return (Boolean) GameDriver.field("popupOpen") ? new String(GameDriver.config.background.text) : null;
   }

   /** Opens the selected tab and waits for its page to slide in. */
   static void open() {
      GameDriver.tap('5');
      // Six frames allow for the page slide-in.
      GameDriver.frames(6);
   }

   @Test
   public void a_rightSoftKeyOpensTheTabsAnd2And8MoveThem() {
      assertFalse("the prologue's story released the lock", GameDriver.config.gameOver);
      // The right soft key opens the menu (state 28). Ten frames later it shows the tab list, page
      // 1.
      GameDriver.tap(GameDriver.SOFT2);
      assertEquals(28, GameDriver.config.state);
      GameDriver.frames(10);
      assertEquals(1, page());
      GameDriver.tap('8');
      assertEquals(1, PointMenuScreen.selectedTab);
      GameDriver.tap('2');
      assertEquals(0, PointMenuScreen.selectedTab);
   }

   @Test
   public void b_aRoleCellIsBoughtWithBlackCarbon() {
      GameDriver.config.points = 10;
      open();
      assertEquals(2, page());
      // The first 5 enters sub-selection on the role page, and the second buys cell 0.
      GameDriver.tap('5');
      assertTrue((Boolean) menu("inSubSelect"));
      GameDriver.tap('5');
      assertEquals(1, GameDriver.config.roleGrid[0][0]);
      // Cell 0 costs one black carbon: 10 leaves 9.
      assertEquals(9, GameDriver.config.points);
   }

   @Test
   public void c_aCellBeforeAnEmptyOneIsRefused() {
      // Two moves right reach cell 2 while cell 1 is still empty, so the purchase is refused.
      GameDriver.tap('6');
      GameDriver.tap('6');
      GameDriver.tap('5');
      assertEquals("\u4e0a\u4e00\u7ea7\u8fd8\u6ca1\u52a0\u70b9", popup());
      assertEquals(0, GameDriver.config.roleGrid[0][2]);
      assertEquals(9, GameDriver.config.points);
      // This 5 closes the popup, and popup() then returns null.
      GameDriver.tap('5');
      assertNull(popup());
   }

   @Test
   public void d_shortBlackCarbonShowsItsMessageAndBuysNothing() {
      GameDriver.config.points = 1;
      // The cursor moves back to cell 1. With one carbon the purchase fails, so cell 1 costs more
      // than 1.
      GameDriver.tap('4');
      GameDriver.tap('5');
      assertEquals("\u9ed1\u8272\u78b3\u4e0d\u8db3", popup());
      assertEquals(0, GameDriver.config.roleGrid[0][1]);
      assertEquals(1, GameDriver.config.points);
      // State stays 28: a lack of carbon opens no shop.
      assertEquals("no shop while the game is not activated", 28, GameDriver.config.state);
      // This closes the message popup before the next test.
      GameDriver.tap('5');
   }

   @Test
   public void e_shortBlueCarbonShowsItsMessageAndBuysNothing() {
      GameDriver.config.points = 100;
      GameDriver.config.bonus = 0;
      // Each round buys the cell under the cursor with ample black carbon, then moves right. Cells
      // 1 to 3 are bought and the cursor ends on cell 4.
      for (int cell = 1; cell < 4; cell++) {
         GameDriver.tap('5');
         GameDriver.tap('6');
      }
      assertEquals(1, GameDriver.config.roleGrid[0][3]);
      GameDriver.tap('5');
      // Cell 4 needs blue carbon, and bonus was set to 0.
      assertEquals("\u84dd\u8272\u78b3\u4e0d\u8db3", popup());
      assertEquals(0, GameDriver.config.roleGrid[0][4]);
      GameDriver.tap('5');
   }

   @Test
   public void f_speciesTitlesAndSkillsOpenTheirPages() {
      // Two soft-key taps bring the menu back to the tab list, page 1.
      GameDriver.tap(GameDriver.SOFT2);
      GameDriver.tap(GameDriver.SOFT2);
      assertEquals(1, page());
      int[] pages = {3, 4, 5};
      // Tabs 1, 2 and 3 open pages 3, 4 and 5, and the soft key returns each time. The loop leaves
      // tab 3 selected for the next test.
      for (int i = 0; i < pages.length; i++) {
         GameDriver.tap('8');
         open();
         assertEquals(pages[i], page());
         GameDriver.tap(GameDriver.SOFT2);
      }
      assertEquals(1, page());
   }

   @Test
   public void g_aSkillCellIsBoughtWithBlackCarbon() {
      assertEquals(3, PointMenuScreen.selectedTab);
      assertEquals(0, GameDriver.config.abilityFlags[0][0]);
      GameDriver.config.points = 10;
      open();
      // As on the role page, one 5 enters sub-selection and the next buys skill cell 0 for one
      // carbon.
      GameDriver.tap('5');
      GameDriver.tap('5');
      assertEquals(1, GameDriver.config.abilityFlags[0][0]);
      assertEquals(9, GameDriver.config.points);
      // Back out to the tab list, ready to move to the System tab.
      GameDriver.tap(GameDriver.SOFT2);
      GameDriver.tap(GameDriver.SOFT2);
   }

   @Test
   public void h_systemTabOpensSoundControlsAndHelp() {
      GameDriver.tap('8');
      open();
      assertEquals(6, page());
      // The first System item opens the volume menu, and the soft key closes it.
      GameDriver.tap('5');
      assertTrue("volume menu", GameDriver.config.soundMenuOpen);
      GameDriver.tap(GameDriver.SOFT2);
      assertFalse(GameDriver.config.soundMenuOpen);
      // Two moves down reach the controls view (systemView 1). After going back, one more move
      // reaches help (2), whose text is checked for a known phrase.
      GameDriver.tap('8');
      GameDriver.tap('8');
      GameDriver.tap('5');
      assertEquals("controls", 1, ((Byte) menu("systemView")).intValue());
      GameDriver.tap(GameDriver.SOFT2);
      GameDriver.tap('8');
      GameDriver.tap('5');
      assertEquals("help", 2, ((Byte) menu("systemView")).intValue());
      assertTrue(new String(((TextRenderer) menu("textBox")).text).indexOf("\u64cd\u4f5c\u8bf4\u660e") >= 0);
      GameDriver.tap(GameDriver.SOFT2);
      assertEquals(0, ((Byte) menu("systemView")).intValue());
   }

   @Test
   public void i_exitAsksAndReturnsToTheTitle() {
      // One more move down reaches the exit item. Its confirmation popup is accepted with 5.
      GameDriver.tap('8');
      GameDriver.tap('5');
      assertEquals("\u662f\u5426\u9000\u51fa\u6e38\u620f?", popup());
      GameDriver.tap('5');
      assertTrue(GameDriver.waitTitle(30000));
      // Once the title is back, Config no longer holds the menu screen.
      assertNull(GameDriver.field("pointMenu"));
   }
}
