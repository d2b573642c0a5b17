package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 14: on chapter 1 (020101, wolves 201 and 203 with 300 HP, slime 202 with 100), 5 attacks
 * and combos, 7 and 9 need a learned skill, full rage and a monster near, and the enemies bite
 * back and die.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
   private static Config c;

   @BeforeClass
   public static void start() {
      GameDriver.playToPrologue();
      c = GameDriver.config;
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            c.fileStore.changeMap("020101.orz");
         }
      });
      assertTrue(GameDriver.waitState(0, 20000));
      GameDriver.frames(5);
   }

   static MapSprite unit(int id) {
      for (int i = 0; i < c.units.size; i++) {
         if (((MapSprite) c.units.get(i)).offsetY == id) {
            return (MapSprite) c.units.get(i);
         }
      }
      return null;
   }

   /**
    * Puts the hero, healed, on the floor at x facing right, and waits until the combo counter has
    * run out and he stands idle.
    */
   static void placeHero(final int x) {
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            c.bufferStart = c.ammo;
            c.player.cellWidth = x;
            c.setDirection((byte) 3);
         }
      });
      GameDriver.frames(DrawUtil.unitSize2 + 2);
      for (int i = 0; i < 100 && c.player.mode != 0 && c.player.mode != 19; i++) {
         GameDriver.frames(1);
      }
   }

   /** The text of the last message queued at the bottom of the screen. */
   static String lastMessage() {
      ObjectList queue = (ObjectList) GameDriver.field("buffer");
      String[] texts = (String[]) GameDriver.field("textTable");
      return queue.size == 0 ? null : texts[((byte[]) queue.get(queue.size - 1))[1]];
   }

   @Test
   public void a_fiveAttacksCountTheComboFillRageAndWoundTheWolf() {
      MapSprite wolf = unit(201);
      placeHero(wolf.boundsWidth - 24);
      GameDriver.hold('5', 40);
      assertTrue("wolf hit", wolf.velocityX < 300);
      assertTrue("combo counter " + c.menuState, c.menuState >= 3);
      assertTrue("rage from hits", c.gold > 0);
   }

   @Test
   public void b_twoInTheComboGivesTheLearnedHammer() {
      c.abilityFlags[0][0] = 1;
      MapSprite wolf = unit(201);
      placeHero(wolf.boundsWidth - 24);
      int hp = wolf.velocityX;
      GameDriver.manager.keyPressed('5');
      for (int i = 0; i < 60 && c.player.font.frameIndex != 15; i++) {
         GameDriver.frames(1);
      }
      GameDriver.manager.keyPressed('2');
      GameDriver.frames(4);
      GameDriver.manager.keyReleased('2');
      GameDriver.manager.keyReleased('5');
      assertEquals("hammer", 12, c.player.mode);
      GameDriver.frames(30);
      assertTrue("hammer hits", wolf.velocityX < hp);
   }

   @Test
   public void c_sevenAndNineRefuseWithTheirMessages() {
      placeHero(72);
      int[][] skills = {{'7', 0}, {'9', 4}};
      for (int i = 0; i < skills.length; i++) {
         c.abilityFlags[skills[i][1]][0] = 0;
         c.gold = 100;
         GameDriver.press(skills[i][0]);
         assertEquals("\u8fd8\u672a\u5b66\u4e60\uff0c\u65e0\u6cd5\u4f7f\u7528\uff01", lastMessage());
         c.abilityFlags[skills[i][1]][0] = 1;
         c.gold = 99;
         GameDriver.press(skills[i][0]);
         assertEquals("\u6012\u6c14\u672a\u6ee1\uff0c\u65e0\u6cd5\u4f7f\u7528\uff01", lastMessage());
         c.gold = 100;
         GameDriver.press(skills[i][0]);
         assertEquals("\u9644\u8fd1\u6ca1\u6709\u602a\u7269\uff01", lastMessage());
         assertEquals("no rage spent", 100, c.gold);
         assertTrue("still idle", c.player.mode == 0 || c.player.mode == 19);
      }
   }

   @Test
   public void d_sevenWithFullRageHammersTheMonsterInFront() {
      MapSprite wolf = unit(203);
      placeHero(wolf.boundsWidth - 24);
      int hp = wolf.velocityX;
      c.gold = 100;
      GameDriver.press('7');
      assertEquals(12, c.player.mode);
      assertEquals("rage spent", 0, c.gold);
      GameDriver.frames(30);
      assertTrue(wolf.velocityX < hp);
   }

   @Test
   public void e_nineWithFullRageRushesThroughTheMonsters() {
      MapSprite wolf = unit(203);
      placeHero(wolf.boundsWidth - 60);
      int hp = wolf.velocityX;
      c.gold = 100;
      GameDriver.press('9');
      assertEquals(13, c.player.mode);
      GameDriver.frames(20);
      assertTrue(wolf.velocityX < hp);
   }

   @Test
   public void f_theSlimeDiesUnderTheCombo() {
      MapSprite slime = unit(202);
      for (int i = 0; i < 10 && unit(202) != null; i++) {
         placeHero(slime.boundsWidth - 24);
         GameDriver.hold('5', 30);
      }
      GameDriver.frames(40);
      assertEquals(0, slime.velocityX);
      assertNull("removed", unit(202));
   }

   @Test
   public void g_theWolfBitesBack() {
      MapSprite wolf = unit(201);
      c.bufferStart = 10;
      placeHero(wolf.boundsWidth - 20);
      for (int i = 0; i < 300 && c.bufferStart == 10; i++) {
         GameDriver.frames(1);
      }
      assertTrue("hero hurt", c.bufferStart < 10);
   }
}
