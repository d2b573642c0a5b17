package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 14 on chapter 1 (020101): 5 attacks and combos, 7 and 9 need a learned skill, full rage
 * and a monster near, and the enemies (made from /data/enemy_*) bite back and die. The map's own
 * monsters are moved behind the wall; each test places the one it fights in front of the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
   static final int WOLF = 2002, SLIME = 2001, HERO_X = 280;
   private static int spawned = 300;

   @BeforeClass
   public static void start() {
      toChapter1();
   }

   /** Free play on 020101 with the prologue's skills, its monsters moved behind the wall. */
   static void toChapter1() {
      GameDriver.playToPrologue();
      enterChapter1();
   }

   /** From free play: on to 020101, its monsters moved behind the wall. */
   static void enterChapter1() {
      final Config c = GameDriver.config;
      GameDriver.changeMap("020101.orz");
      assertTrue(GameDriver.waitState(0, 20000));
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            for (int i = 0; i < c.units.size; i++) {
               Monster u = (Monster) c.units.get(i);
               u.x = u.homeX = 850 + 60 * i;
            }
         }
      });
      GameDriver.frames(5);
   }

   /**
    * Waits until the combo counter has run out and the hero stands idle, then puts him, healed,
    * at HERO_X facing right, and a new monster of the given kind 26 px in front of him (the one
    * placed before is taken away). invulnerable keeps bites from breaking combos.
    */
   static Monster placeFoe(final int code, final boolean invulnerable) {
      final Config c = GameDriver.config;
      final Monster[] foe = new Monster[1];
      GameDriver.frames(DrawUtil.twoSeconds + 2);
      for (int i = 0; i < 100 && c.player.mode != 0 && c.player.mode != 19; i++) {
         GameDriver.frames(1);
      }
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            for (int i = c.units.size - 1; i >= 0; i--) {
               if (((Monster) c.units.get(i)).id >= 300) {
                  c.units.removeAt(i);
               }
            }
            c.bufferStart = c.ammo;
            c.player.x = HERO_X;
            c.setDirection((byte) 3);
            foe[0] = c.createEnemy(++spawned, code, HERO_X + 26, c.player.y, 1, 0);
            GameDriver.setField("invulnerableTimer", invulnerable ? 100000 : 0);
         }
      });
      return foe[0];
   }

   /**
    * Holds 5 for n frames. The first combo on a save stops at the guide tips 1 and 3 (job 20),
    * which wait for 2 (hammer) or 8 (rush): they are answered as a player would.
    */
   static void attack(int n) {
      Config c = GameDriver.config;
      GameDriver.manager.keyPressed('5');
      for (int i = 0; i < n; i++) {
         GameDriver.frames(1);
         if (c.dialogOpen && ((Byte) GameDriver.field("dialogState")).byteValue() != 5) {
            GameDriver.press(((Byte) GameDriver.field("dialogState")).byteValue() == 1 ? '2' : '8');
         }
      }
      GameDriver.manager.keyReleased('5');
      GameDriver.frames(2);
   }

   static boolean present(Monster foe) {
      return GameDriver.config.units.indexOf(foe) != -1;
   }

   /** The text of the last message queued at the bottom of the screen. */
   static String lastMessage() {
      ObjectList queue = (ObjectList) GameDriver.field("buffer");
      String[] texts = (String[]) GameDriver.field("textTable");
      return queue.size == 0 ? null : texts[((byte[]) queue.get(queue.size - 1))[1]];
   }

   @Test
   public void a_fiveAttacksCountTheComboFillRageAndWoundTheWolf() {
      Config c = GameDriver.config;
      Monster wolf = placeFoe(WOLF, true);
      c.gold = 0;
      attack(40);
      assertTrue("wolf hit", wolf.health < 300);
      assertTrue("combo counter " + c.comboHits, c.comboHits >= 3);
      assertTrue("rage from hits", c.gold > 0);
   }

   @Test
   public void b_twoInTheComboGivesTheLearnedHammer() {
      Config c = GameDriver.config;
      c.abilityFlags[0][0] = 1;
      Monster wolf = placeFoe(WOLF, true);
      GameDriver.manager.keyPressed('5');
      for (int i = 0; i < 60 && c.player.mode != 12; i++) {
         GameDriver.frames(1);
         if (c.dialogOpen) {
            // The first time, guide tip 1 stops the combo there and waits for 2 (job 20).
            GameDriver.press('2');
         } else if (c.player.mode == 2 && c.player.animation.frameIndex >= 14 && c.player.animation.frameIndex <= 17) {
            // 2 counts on frames 14 to 17 of the combo.
            GameDriver.manager.keyPressed('2');
         }
      }
      GameDriver.manager.keyReleased('2');
      GameDriver.manager.keyReleased('5');
      assertEquals("hammer", 12, c.player.mode);
      int hp = wolf.health;
      GameDriver.frames(30);
      assertTrue("hammer hits", wolf.health < hp);
   }

   @Test
   public void c_sevenAndNineRefuseWithTheirMessages() {
      Config c = GameDriver.config;
      placeFoe(WOLF, true);
      c.setDirection((byte) 2);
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
         assertEquals("the wolf is behind", "\u9644\u8fd1\u6ca1\u6709\u602a\u7269\uff01", lastMessage());
         assertEquals("no rage spent", 100, c.gold);
         assertTrue("no special", c.player.mode == 0 || c.player.mode == 19);
      }
   }

   @Test
   public void d_sevenWithFullRageHammersTheMonsterInFront() {
      Config c = GameDriver.config;
      Monster wolf = placeFoe(WOLF, true);
      c.gold = 100;
      GameDriver.press('7');
      assertEquals(12, c.player.mode);
      assertEquals("rage spent", 0, c.gold);
      GameDriver.frames(30);
      assertTrue(wolf.health < 300);
   }

   @Test
   public void e_nineWithFullRageRushesThroughTheMonster() {
      Config c = GameDriver.config;
      Monster wolf = placeFoe(WOLF, true);
      c.gold = 100;
      GameDriver.press('9');
      assertEquals(13, c.player.mode);
      assertEquals("rage spent", 0, c.gold);
      GameDriver.frames(20);
      assertTrue(wolf.health < 300);
   }

   @Test
   public void f_theSlimeDiesAndIsCounted() {
      Config c = GameDriver.config;
      final Monster slime = placeFoe(SLIME, true);
      int kills = c.totalKills;
      for (int i = 0; i < 10 && slime.health > 0; i++) {
         attack(30);
         // The hits knock it away: the hero steps up to it again.
         GameDriver.betweenFrames(new Runnable() {
            public void run() {
               GameDriver.config.player.x = slime.x - 26;
               GameDriver.config.setDirection((byte) 3);
            }
         });
      }
      assertEquals(0, slime.health);
      for (int i = 0; i < 100 && present(slime); i++) {
         GameDriver.frames(1);
      }
      assertFalse("removed", present(slime));
      assertEquals(kills + 1, c.totalKills);
   }

   @Test
   public void g_theWolfBitesBack() {
      Config c = GameDriver.config;
      placeFoe(WOLF, false);
      for (int i = 0; i < 300 && c.bufferStart == c.ammo; i++) {
         GameDriver.frames(1);
      }
      assertTrue("hero hurt", c.bufferStart < c.ammo);
   }

   /** A thrower (kind 2) facing left throws at a hero 55 px to its left, past him. */
   @Test
   public void h_aThrowAtAHeroCloseByLandsBeyondHim() throws Exception {
      final Config c = GameDriver.config;
      final Monster foe = placeFoe(WOLF, true);
      final java.lang.reflect.Method spawn = MonsterBrain.class.getDeclaredMethod("spawnProjectile", Monster.class);
      spawn.setAccessible(true);
      final Object[] thrown = new Object[1];
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            TileMap balls = c.soulBallFrames;
            c.soulBallFrames = new TileMap("/enemy/bat.j10", null);
            foe.kind = 2;
            foe.facing = 2;
            foe.aimX = foe.x - 55;
            try {
               spawn.invoke(c.monsterBrain, foe);
               thrown[0] = c.enemyShots.get(c.enemyShots.size - 1);
               c.enemyShots.removeAt(c.enemyShots.size - 1);
            } catch (Exception e) {
               thrown[0] = e.getCause();
            }
            c.soulBallFrames = balls;
            c.units.removeAt(c.units.indexOf(foe));
         }
      });
      assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof Projectile);
      assertEquals(foe.aimX - 30, ((Projectile) thrown[0]).endX);
   }

   /** Two monsters of kind 11 wait in action 20 at once; both teleport next to the hero. */
   @Test
   public void i_twoTeleportersBothTeleport() {
      final Config c = GameDriver.config;
      final Monster[] foes = {placeFoe(WOLF, true), null};
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            foes[1] = c.createEnemy(++spawned, WOLF, HERO_X + 80, c.player.y, 1, 0);
            for (int i = 0; i < 2; i++) {
               foes[i].kind = 11;
               c.monsterBrain.setAction(foes[i], (byte) 20);
            }
         }
      });
      boolean[] left = new boolean[2];
      for (int f = 0; f < 100 && !(left[0] && left[1]); f++) {
         GameDriver.frames(1);
         for (int i = 0; i < 2; i++) {
            left[i] |= foes[i].action != 20;
         }
      }
      assertTrue("first", left[0]);
      assertTrue("second", left[1]);
   }
}
