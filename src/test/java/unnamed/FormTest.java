/*
 * Tests the hero's forms on the first chapter map. Star cycles the form, which shows in colorIndex
 * and a reloaded sprite, and 0 spends rage (gold) on the current form's skill. Star is refused
 * while the hero carries a box. The methods run in name order on one live game, so each starts
 * from the form and mode the previous one left.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 15 on 020101 with the three forms the prologue grants: * cycles the hero's form (new
 * palette, /ui/lvup), 0 uses the form's skill for rage, and * is refused while his hands are full
 * (carrying a box), with "我的手不空！".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormTest {

   @BeforeClass
   public static void start() {
      CombatTest.toChapter1();
   }

   /** Presses * and waits for the form change (hero mode 36) to end. */
   private static void star() {
      Config c = GameDriver.config;
      GameDriver.press('*');
      // Mode 36 lasts while the form change plays. Up to 60 frames are allowed before going on
      // regardless.
      for (int i = 0; i < 60 && c.player.mode == 36; i++) {
         GameDriver.frames(1);
      }
   }

   @Test
   public void a_starCyclesTheThreeForms() {
      Config c = GameDriver.config;
      // This entry being 3 is taken as the three forms granted by the prologue.
      assertEquals(3, c.autoFireFlags[3]);
      assertEquals(1, c.colorIndex);
      TileMap look = c.player.animation.sprite;
      // The banner is cleared first, so the not-null check below proves this press set it.
      c.levelUpBanner = null;
      GameDriver.press('*');
      assertEquals("changing", 36, c.player.mode);
      assertNotNull("lvup shown", c.levelUpBanner);
      for (int i = 0; i < 60 && c.player.mode == 36; i++) {
         GameDriver.frames(1);
      }
      assertEquals(2, c.colorIndex);
      // A different sprite object shows the palette was reloaded, not just recoloured in place.
      assertNotSame("palette reloaded", look, c.player.animation.sprite);
      star();
      assertEquals(3, c.colorIndex);
      star();
      // From form 3, star wraps back to 1, so the forms cycle 1, 2, 3, 1.
      assertEquals(1, c.colorIndex);
   }

   @Test
   public void b_zeroUsesTheFormSkillForRage() {
      Config c = GameDriver.config;
      // bufferStart is the HP value the death test also sets, so 4 leaves room for the heal to
      // show.
      c.bufferStart = 4;
      c.gold = 100;
      GameDriver.press('0');
      assertEquals("healing skill of form 1", 32, c.player.mode);
      // The skill of form 1 costs 50 here: 100 rage drops to 50.
      assertEquals(50, c.gold);
      for (int i = 0; i < 100 && c.player.mode == 32; i++) {
         GameDriver.frames(1);
      }
      assertTrue("healed", c.bufferStart > 4);
      star();
      GameDriver.press('0');
      // The form-2 skill is run with the 50 left, and costs some of it.
      assertEquals("skill of form 2", 30, c.player.mode);
      assertTrue(c.gold < 50);
   }

   @Test
   public void c_zeroWithoutRageDoesNothing() {
      Config c = GameDriver.config;
      // The loop waits for the hero to settle into mode 0 or 19 before testing 0 with no rage.
      for (int i = 0; i < 100 && c.player.mode != 0 && c.player.mode != 19; i++) {
         GameDriver.frames(1);
      }
      c.gold = 0;
      GameDriver.press('0');
      assertTrue(c.player.mode == 0 || c.player.mode == 19);
      assertEquals("no shop while the full game is not bought", 0, c.state);
   }

   @Test
   public void d_starWhileCarryingABoxIsRefused() {
      final Config c = GameDriver.config;
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            c.player.x = CombatTest.HERO_X;
            c.setDirection((byte) 3);
            // Effect 90, placed 20 pixels ahead of the hero as he faces direction 3, is the box he
            // picks up.
            c.spawnEffect(90, 0, CombatTest.HERO_X + 20, c.player.y, 0);
         }
      });
      GameDriver.frames(10);
      GameDriver.press('5');
      // 5 in front of the box starts the pickup, which reaches carrying mode 20 within 40 frames.
      for (int i = 0; i < 40 && c.player.mode != 20; i++) {
         GameDriver.frames(1);
      }
      assertEquals("carrying", 20, c.player.mode);
      byte form = c.colorIndex;
      GameDriver.press('*');
      assertEquals("\u6211\u7684\u624b\u4e0d\u7a7a\uff01", CombatTest.lastMessage());
      // The refusal leaves both the form and the carrying mode unchanged.
      assertEquals(form, c.colorIndex);
      assertEquals(20, c.player.mode);
   }
}
