package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 13: moving in a stage of the prologue 010101 (floor row 17, so the hero stands at y 271; a
 * platform in row 14 over x 37-41; a slab in row 11 over x 42-55 with the ladder top at x 54 and
 * the ladder down to the floor; the crate at x 27; spikes at x 59-60), then the flight stage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
   private static final int FLOOR = 271;

   @BeforeClass
   public static void start() {
      GameDriver.playToPrologue();
   }

   private static Actor hero() {
      return GameDriver.config.player;
   }

   /** Puts the hero standing at grid (col, row), as a script's op 02 does. */
   private static void place(int col, int row) {
      hero().x = col * 16 + 8;
      hero().y = row * 16 + 15;
      GameDriver.frames(4);
   }

   private static void waitStanding() {
      for (int i = 0; i < 60 && hero().mode != 0; i++) {
         GameDriver.frames(1);
      }
   }

   @Test
   public void a_4And6Walk() {
      int x = hero().x;
      GameDriver.hold('6', 6);
      assertTrue(hero().x > x + 20);
      assertEquals(3, hero().facing);
      x = hero().x;
      GameDriver.hold('4', 3);
      assertTrue(hero().x < x);
      assertEquals(2, hero().facing);
      assertEquals(FLOOR, hero().y);
   }

   /** A key the game does not map (the phone's clear key, -8) neither presses every key nor lets go of 6. */
   @Test
   public void a_6WalksOnThroughAKeyTheGameDoesNotMap() {
      GameDriver.manager.keyPressed('6');
      GameDriver.frames(2);
      GameDriver.tap(-8);
      int x = hero().x;
      GameDriver.frames(3);
      GameDriver.manager.keyReleased('6');
      GameDriver.frames(2);
      assertTrue(hero().x > x);
      assertEquals(0, GameDriver.config.state);
   }

   @Test
   public void b_2JumpsAndTheHeroLandsAgain() {
      waitStanding();
      GameDriver.press('2');
      assertTrue("rises", hero().y < FLOOR - 40);
      waitStanding();
      assertEquals(0, hero().mode);
      assertEquals(FLOOR, hero().y);
   }

   @Test
   public void c_3JumpsRightOntoThePlatform() {
      place(35, 16);
      GameDriver.press('3');
      waitStanding();
      assertEquals(0, hero().mode);
      assertEquals(14 * 16 - 1, hero().y);
      assertTrue(hero().x >= 37 * 16);
   }

   @Test
   public void d_doubleTapping6Dashes() {
      place(20, 16);
      GameDriver.press('6');
      GameDriver.press('6');
      assertEquals(1, hero().mode);
      int x = hero().x;
      GameDriver.frames(1);
      assertTrue(hero().x >= x + 15);
   }

   @Test
   public void e_8AtTheLadderTopClimbsDownToTheFloor() {
      place(52, 10);
      GameDriver.walkTo(54 * 16);
      assertEquals(11 * 16 - 1, hero().y);
      boolean climbed = false;
      for (int i = 0; i < 12 && hero().y != FLOOR; i++) {
         GameDriver.press('8');
         climbed |= hero().mode == 9 || hero().mode == 10;
      }
      assertTrue("on the ladder", climbed);
      waitStanding();
      assertEquals("on the floor, not in it", FLOOR, hero().y);
      assertEquals(54 * 16 + 8, hero().x);
      GameDriver.hold('6', 3);
      assertTrue("walks on", hero().x > 54 * 16 + 8);
   }

   @Test
   public void f_6AgainstTheCratePushesIt() {
      MapObject crate = null;
      for (int i = 0; i < GameDriver.config.boxList.size; i++) {
         MapObject v = (MapObject) GameDriver.config.boxList.get(i);
         if (v.kind == 1) {
            crate = v;
         }
      }
      assertNotNull(crate);
      int crateX = crate.x;
      place(25, 16);
      GameDriver.hold('6', 20);
      assertTrue("crate moved", crate.x > crateX);
      assertTrue("hero behind it", hero().x < crate.x - crate.halfWidth);
      assertTrue(hero().x > 25 * 16 + 8);
   }

   @Test
   public void g_spikesTake5Hp() {
      place(57, 16);
      int hp = GameDriver.config.bufferStart;
      GameDriver.walkTo(59 * 16);
      for (int i = 0; i < 40 && GameDriver.config.bufferStart == hp; i++) {
         GameDriver.frames(1);
      }
      // Damage 5 takes 5 / 5 = 1 from bufferStart (Config.hurtPlayer).
      assertEquals(hp - 1, GameDriver.config.bufferStart);
   }

   @Test
   public void h_theFlightStageScrollsByItself() {
      GameDriver.changeMap("060101.orz");
      assertTrue(GameDriver.waitState(29, 30000));
      assertTrue(GameDriver.waitState(0, 30000));
      assertEquals(7, GameDriver.config.level.mapType);
      assertTrue(WorldMap.cameraLocked);
      int sky = WorldMap.skyX;
      GameDriver.frames(10);
      assertTrue("scrolls without keys", WorldMap.skyX >= sky + 30);
      int x = hero().x, y = hero().y;
      GameDriver.hold('6', 4);
      GameDriver.hold('2', 4);
      assertTrue(hero().x > x);
      assertTrue(hero().y < y);
      assertTrue(hero().x <= 240);
   }

   /** A script's op 0x10 asks for the state of a sprite that its op 0x21 placed (Grid.spawnLight). */
   @Test
   public void g1_aPlacedSpriteAnswersItsStateCondition() {
      final Config c = GameDriver.config;
      final boolean[] answers = new boolean[2];
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            c.fileStore.spawnLight(77, 1007, 2, 2, 1);
            answers[0] = c.fileStore.isLightState(77, 1);
            answers[1] = c.fileStore.isLightState(77, 0);
            c.wallList.removeAt(c.wallList.size - 1);
         }
      });
      assertTrue(answers[0]);
      assertFalse(answers[1]);
   }

   /** Two alert tiles one above the other: the upper one is dropped, the lower one kept whole. */
   @Test
   public void g2_alertsKeepTheLowerOfTwoStackedAlertTiles() {
      final int[] cells = ((int[][]) GameDriver.field(TileMap2.class, "layerData", WorldMap.tileMap))[3];
      final int height = WorldMap.tileMap.getObjectHeight(3), a = 2 * height + 5, b = 3 * height + 5;
      final int oldA = cells[a], oldB = cells[b];
      final ObjectList points = (ObjectList) GameDriver.field(WorldMap.class, "alertPoints", GameDriver.config.level);
      final int[] size = new int[1];
      GameDriver.betweenFrames(new Runnable() {
         public void run() {
            cells[a] = cells[b] = 4;
            GameDriver.config.level.setAlertsEnabled(1);
            size[0] = points.size;
            GameDriver.config.level.setAlertsEnabled(0);
            points.clear();
            cells[a] = oldA;
            cells[b] = oldB;
         }
      });
      assertEquals("row 3, column 5 and its start frame", 3, size[0]);
   }
}
