package unnamed;

import static org.junit.Assert.*;

import java.io.UnsupportedEncodingException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 18: the prologue's save stone (x 12): 5 heals and opens the two slots; 5 saves, into an
 * occupied slot only after the overwrite popup. Load from the in-game System tab and from the
 * title restores the saved map and values.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

   @BeforeClass
   public static void start() {
      GameDriver.playToPrologue();
   }

   private static int saveMenuMode() {
      return GameDriver.config.saveMenuMode;
   }

   private static String[] names() {
      return (String[]) GameDriver.field("slotNames");
   }

   /**
    * The long array in musicIds is used here as each slot's save time: nonzero once the slot is
    * written and larger after an overwrite.
    */
   private static long[] times() {
      return (long[]) GameDriver.field("musicIds");
   }

   private static byte[] record(String store, int id) {
      SaveStore s = new SaveStore(store);
      // The check getRecordCount() >= id treats record ids as counting from 1, and a store with
      // fewer records yields null.
      byte[] data = s.getRecordCount() >= id ? s.readRecord(id) : null;
      s.close();
      return data;
   }

   /** Whether data holds the string as DataOutputStream.writeUTF writes it. */
   private static boolean holdsUtf(byte[] data, String text) {
      try {
         // writeUTF puts a two-byte big-endian length before the bytes, so for "Tester" the search
         // looks for 0x00 0x06 followed by the six letters.
         byte[] b = text.getBytes("UTF-8");
         // The bound i + b.length + 2 <= data.length keeps both the length prefix and the compared
         // bytes inside data.
         search: for (int i = 0; i + b.length + 2 <= data.length; i++) {
            if (data[i] != (byte) (b.length >> 8) || data[i + 1] != (byte) b.length) {
               continue;
            }
            for (int j = 0; j < b.length; j++) {
               if (data[i + 2 + j] != b[j]) {
                  // A mismatch drops this start offset and tries the next i.
                  continue search;
               }
            }
            return true;
         }
         return false;
      } catch (UnsupportedEncodingException e) {
         // Every Java runtime supports UTF-8, so this checked exception does not arise.
         throw new RuntimeException(e);
      }
   }

   /** From play: the right soft key opens the menu, 8 moves to the System tab, 5 opens it. */
   private static void openSystemTab() {
      GameDriver.press(GameDriver.SOFT2);
      assertEquals(28, GameDriver.config.state);
      GameDriver.frames(10);
      // At most six presses of 8, so the loop ends even if tab 4 is never selected.
      for (int i = 0; i < 6 && PointMenuScreen.selectedTab != 4; i++) {
         GameDriver.press('8');
      }
      GameDriver.press('5');
      GameDriver.frames(10);
   }

   @Test
   public void a_5AtTheSaveStoneHealsAndOpensBothSlots() {
      // Lowering bufferStart to 3 makes the heal visible: after 5 it must equal ammo.
      GameDriver.config.bufferStart = 3;
      GameDriver.walkTo(12 * 16);
      GameDriver.press('5');
      // Mode 1 is the save menu the stone opens; mode 2 (below) is the slot list used for loading.
      assertEquals("save menu", 1, saveMenuMode());
      assertEquals(GameDriver.config.ammo, GameDriver.config.bufferStart);
      assertEquals("-空-", names()[0]);
      assertEquals("-空-", names()[1]);
   }

   @Test
   public void b_5SavesTheGameIntoTheEmptySlot() {
      // The cursor starts on slot 0, so 5 saves there at once and slot 1 stays empty.
      GameDriver.press('5');
      assertFalse("no question for an empty slot", (Boolean) GameDriver.field("popupOpen"));
      assertEquals("世界之树底部", names()[0]);
      assertTrue(times()[0] != 0L);
      assertEquals("-空-", names()[1]);
      assertTrue("map", holdsUtf(record("Fantasy", 1), "010101.orz"));
      assertTrue("name", holdsUtf(record("Fantasy", 1), "Tester"));
      assertTrue("slot list", holdsUtf(record("Fantasy_Sms", 1), "世界之树底部"));
      assertTrue("script values", holdsUtf(record("fantasy_script_rms", 1), "010101"));
   }

   @Test
   public void c_overwritingAsksFirst() {
      // Slot 0's time tells a cancelled overwrite from a real one.
      long saved = times()[0];
      GameDriver.frames(5);
      GameDriver.press('5');
      assertTrue("asks", (Boolean) GameDriver.field("popupOpen"));
      // Popup type 2 is the overwrite question.
      assertEquals(2, GameDriver.field("popupType"));
      assertEquals("是否覆盖存档？", new String(((TextRenderer) GameDriver.field("background")).text));
      GameDriver.frames(6);
      GameDriver.press(GameDriver.SOFT2);
      assertFalse((Boolean) GameDriver.field("popupOpen"));
      assertEquals("cancel keeps the slot", saved, times()[0]);
      // 5 raises the question again and the second 5 confirms it, so the slot's time must grow
      // past saved.
      GameDriver.press('5');
      GameDriver.frames(6);
      GameDriver.press('5');
      assertFalse((Boolean) GameDriver.field("popupOpen"));
      assertTrue("overwritten", times()[0] > saved);
      GameDriver.press(GameDriver.SOFT2);
      assertEquals("closed", 0, saveMenuMode());
   }

   @Test
   public void d_anEmptySlotShowsEmptyAndLoadingItDoesNothing() {
      // Taking the pickups after the save raises points to 6, which the later load must undo.
      GameDriver.walkTo(26 * 16 + 8);
      assertEquals("pickups taken after the save", 6, GameDriver.config.points);
      GameDriver.changeMap("0101.orz");
      assertTrue(GameDriver.waitState(29, 30000));
      assertTrue(GameDriver.waitState(0, 30000));
      GameDriver.frames(5);
      openSystemTab();
      GameDriver.press('8');
      GameDriver.press('5');
      assertEquals("slot list", 2, saveMenuMode());
      GameDriver.press('8');
      assertEquals("-空-", names()[1]);
      int collected = GameDriver.config.collectedPickups.size;
      // Loading an empty slot leaves the menu, the state, the collected pickups, the map and the
      // points as they were.
      GameDriver.press('5');
      assertEquals(2, saveMenuMode());
      assertEquals(28, GameDriver.config.state);
      assertEquals("the collected pickups are kept", collected, GameDriver.config.collectedPickups.size);
      assertEquals("0101.orz", GameDriver.config.mapFileName);
      assertEquals(6, GameDriver.config.points);
   }

   @Test
   public void e_loadFromTheSystemTabRestoresTheSavedGame() {
      // 2 moves back to slot 0 and 5 loads it, closing the menu.
      GameDriver.press('2');
      GameDriver.press('5');
      assertEquals(0, saveMenuMode());
      assertEquals("010101.orz", GameDriver.config.mapFileName);
      assertTrue(GameDriver.waitState(0, 30000));
      assertEquals(0, GameDriver.config.points);
      assertEquals("the pickups are back", 6, GameDriver.config.pickupItems.size);
   }

   @Test
   public void f_loadFromTheTitleRestoresTheSavedGame() {
      GameDriver.changeMap("0101.orz");
      assertTrue(GameDriver.waitState(29, 30000));
      assertTrue(GameDriver.waitState(0, 30000));
      GameDriver.frames(5);
      // Changing points and heroName first shows that the load restores both.
      GameDriver.config.points = 99;
      Config.heroName = "Other";
      openSystemTab();
      for (int i = 0; i < 4; i++) {
         GameDriver.press('8');
      }
      GameDriver.press('5');
      GameDriver.frames(6);
      GameDriver.press('5');
      assertTrue("title", GameDriver.waitTitle(30000));
      // At the title 7 opens the menu, 8 moves to the second entry and 5 opens the slot list.
      GameDriver.press('7');
      GameDriver.press('8');
      GameDriver.press('5');
      assertEquals(2, saveMenuMode());
      GameDriver.press('5');
      assertTrue(GameDriver.waitState(0, 30000));
      assertEquals("010101.orz", GameDriver.config.mapFileName);
      assertEquals(0, GameDriver.config.points);
      assertEquals("Tester", Config.heroName);
   }
}
