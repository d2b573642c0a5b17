package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 6-10, the new-game journey: loading with a tip, the opening skipped with # in two halves,
 * the prologue cutscene that asks the hero's name (bad names refused with their alert), and the
 * elder's dialog paged with 8, 2, the left soft key and 5.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

   @BeforeClass
   public static void start() {
      GameDriver.openTitleMenu(GameDriver.SOFT2);
   }

   private static Display display() {
      return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
   }

   /** Waits up to 2 s for the phone to show a screen of the given class. */
   private static Displayable waitScreen(Class<?> type) {
      long end = System.currentTimeMillis() + 2000;
      while (!type.isInstance(display().getCurrent()) && System.currentTimeMillis() < end) {
         GameDriver.pause(10);
      }
      return display().getCurrent();
   }

   private static int page() {
      return ((Integer) GameDriver.field("scriptPage")).intValue();
   }

   private static int row() {
      return ((Integer) GameDriver.field("scriptRow")).intValue();
   }

   private static NameInputForm form;
   private static TextField nameField;

   /** Types a name into the form and presses its OK command, as the phone's OK key does. */
   private static void enterName(String name) throws Exception {
      nameField.setString(name);
      java.lang.reflect.Field ok = NameInputForm.class.getDeclaredField("okCommand");
      ok.setAccessible(true);
      form.commandAction((Command) ok.get(form), form);
   }

   @Test
   public void a_newGameShowsTheLoadingTipThenPlaysTheOpening() {
      // Not press(): a new game sets the frame clock back to 0, which frames() would wait out.
      GameDriver.manager.keyPressed('5');
      assertTrue("loading", GameDriver.waitState(29, 30000));
      GameDriver.manager.keyReleased('5');
      assertNotNull(GameDriver.field("loadingImage"));
      assertTrue(new String(GameDriver.config.background.text).startsWith("提示：按5键攻击。"));
      assertTrue("opening story", GameDriver.waitState(33, 30000));
      assertEquals("000101.orz", GameDriver.field("mapFileName"));
      assertFalse(GameDriver.config.storyPlayer.isFinished());
   }

   @Test
   public void b_poundSkipsToTheSecondHalfThenToThePrologue() {
      GameDriver.hold(GameDriver.POUND, 4);
      assertTrue(GameDriver.waitState(29, 30000));
      assertEquals("000112.orz", GameDriver.field("mapFileName"));
      assertTrue(GameDriver.waitState(33, 30000));
      GameDriver.hold(GameDriver.POUND, 4);
      assertTrue(GameDriver.waitState(29, 30000));
      assertEquals("010101.orz", GameDriver.field("mapFileName"));
      assertTrue("prologue story", GameDriver.waitState(33, 30000));
   }

   @Test
   public void c_thePrologueCutsceneAsksTheHeroName() {
      GameDriver.frames(6);
      assertEquals(35, GameDriver.config.letterboxHeight);
      assertTrue("skippable", GameDriver.config.active);
      // 5 closes each text box of the story; the name is asked after the second.
      for (int i = 0; i < 10 && !Config.namingHero; i++) {
         GameDriver.press('5');
         GameDriver.frames(3);
      }
      assertTrue(waitScreen(NameInputForm.class) instanceof NameInputForm);
      assertTrue(Config.namingHero);
      form = (NameInputForm) display().getCurrent();
      nameField = (TextField) form.get(0);
   }

   @Test
   public void d_badNamesShowTheirAlertAndKeepNoName() throws Exception {
      String[][] bad = {{"", "名字不能为空！"}, {"A", "名字应为2-12个英文字符长度！"}, {"Ar\\ia", "不能含有' \\ '字符！"}};
      for (int i = 0; i < bad.length; i++) {
         enterName(bad[i][0]);
         Alert alert = (Alert) waitScreen(Alert.class);
         assertEquals("名字输入失败！", alert.getTitle());
         assertEquals(bad[i][1], alert.getString());
         assertEquals("无", Config.heroName);
         assertTrue(Config.namingHero);
         display().setCurrent(form);
         waitScreen(NameInputForm.class);
      }
      try {
         nameField.setString("ABCDEFGHIJKLM");
         fail("13 characters fit the name field");
      } catch (IllegalArgumentException e) {
         assertEquals("无", Config.heroName);
      }
   }

   @Test
   public void e_okStoresTheNameAndTheStoryGoesOnToPlay() throws Exception {
      enterName("Aria");
      assertEquals("Aria", Config.heroName);
      assertFalse(Config.namingHero);
      assertSame(GameDriver.manager, waitScreen(GameManager.class));
      assertEquals(33, GameDriver.config.state);
      GameDriver.frames(5);
      assertTrue(new String(GameDriver.config.fileStore.dialogBox.text).startsWith("Aria，"));
      GameDriver.press('5');
      assertTrue("play", GameDriver.waitState(0, 30000));
   }

   @Test
   public void f_fiveAtTheElderOpensHisDialog() {
      for (int i = 0; i < 40 && GameDriver.config.player.x < 132; i++) {
         GameDriver.hold('6', 1);
      }
      GameDriver.frames(4);
      GameDriver.press('5');
      assertTrue("dialog", GameDriver.waitState(35, 30000));
      GameDriver.frames(1);
      // The elder says one of his two conversations, each opening with a two-page row.
      assertEquals("长老", GameDriver.field("speakerName"));
      assertEquals(0, row());
      assertEquals(2, GameDriver.config.fileStore.dialogBox.lineCount);
      assertEquals(1, page());
   }

   @Test
   public void g_eightPagesOnTwoPagesBackThenTheNextRowsToTheEnd() {
      GameDriver.frames(6);
      GameDriver.press('8');
      assertEquals(2, page());
      GameDriver.press('2');
      assertEquals(1, page());
      GameDriver.press('2');
      assertEquals("not before the first page", 1, page());
      GameDriver.press('8');
      GameDriver.press('8');
      assertEquals(1, row());
      assertEquals(-1, GameDriver.config.speakerCode);
      assertNotNull("hero portrait", GameDriver.field("characterImage"));
      for (int i = 0; i < 3 && GameDriver.config.state == 35; i++) {
         GameDriver.frames(6);
         GameDriver.press(i == 0 ? GameDriver.SOFT1 : '5');
      }
      assertEquals(0, GameDriver.config.state);
   }

   /** Word wrap: the line after a \n starts empty, so "bb cc" fits the width of "bb cc". */
   @Test
   public void h_wrappedTextStartsTheLineAfterABreakEmpty() {
      TextRenderer text = new TextRenderer(12, 1, 0);
      text.setText("aaaa\\nbb cc");
      Font font = Font.getDefaultFont();
      text.layout(font, 0, font.stringWidth("bb cc"), 100);
      assertEquals(2 * 12, text.getTotalHeight());
   }

   /** A hero row with face digit 0 (speaker code -10) shows his portrait without a face. */
   @Test
   public void i_aHeroRowWithFaceDigit0() {
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            GameDriver.config.showScript(GameDriver.config.fileStore.dialogText, new int[][] {{-10, 2}});
         }
      });
      long frame = GameManager.frameCount;
      GameDriver.frames(12);
      assertEquals(35, GameDriver.config.state);
      assertEquals(-1, GameDriver.config.speakerCode);
      assertTrue("still running", GameManager.frameCount >= frame + 12);
   }

   /** A condition on another script's event that its saved state does not hold reads as 0. */
   @Test
   public void j_aConditionOnAnEventNotSavedReadsAsZero() throws Exception {
      ScriptState saved = new ScriptState();
      saved.name = "010101";
      saved.ids = new short[] {1, 2};
      saved.values = new byte[] {1, 1};
      ObjectList states = new ObjectList();
      states.add(saved);
      final java.lang.reflect.Method lookup = ScriptPlayer.class.getDeclaredMethod("lookupValue", ObjectList.class, String.class, int.class);
      lookup.setAccessible(true);
      final ObjectList list = states;
      final Object[] read = new Object[1];
      // Between frames: lookupValue swaps the loader's own state in for a moment.
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            try {
               read[0] = lookup.invoke(GameDriver.config.levelLoader, list, "010101", 3);
            } catch (Exception e) {
               read[0] = e.getCause();
            }
         }
      });
      assertEquals(Byte.valueOf((byte) 0), read[0]);
   }
}
