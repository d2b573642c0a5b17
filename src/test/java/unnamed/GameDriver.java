package unnamed;

import midlet.AFantasyMidlet;

import org.microemu.MIDletBridge;

/**
 * Starts midlet.AFantasyMidlet headless in MicroEmulator, in this JVM, with the game's classes
 * loaded by the test's own class loader, and drives it with key presses as a player would.
 * MicroEmulator runs one MIDlet per JVM, so each test class gets a JVM of its own (pom.xml).
 */
final class GameDriver {
   static final int SOFT1 = -6, SOFT2 = -7, STAR = '*', POUND = '#';
   static GameManager manager;
   static Config config;

   private GameDriver() {
   }

   /** Boots the MIDlet once and waits for its canvas and Config. */
   static synchronized void boot() {
      if (config != null) {
         return;
      }
      Thread host = new Thread(new Runnable() {
         public void run() {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                  "--resizableDevice", "240", "320", "midlet.AFantasyMidlet"});
         }
      });
      host.setDaemon(true);
      host.start();
      long end = System.currentTimeMillis() + 60000;
      while (config == null && System.currentTimeMillis() < end) {
         pause(50);
         // The manager is read off the MIDlet, not off its Display: asking for the Display from
         // this thread while the host is still starting can give the test a second one.
         if (MIDletBridge.getCurrentMIDlet() instanceof AFantasyMidlet && GameManager.frameCount > 0) {
            try {
               java.lang.reflect.Field f = AFantasyMidlet.class.getDeclaredField("gameManager");
               f.setAccessible(true);
               manager = (GameManager) f.get(MIDletBridge.getCurrentMIDlet());
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
            config = manager.config;
         }
      }
      if (config == null) {
         throw new IllegalStateException("the game did not start");
      }
   }

   static void pause(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   /** Waits until the game loop has run n more frames. */
   static void frames(int n) {
      long target = GameManager.frameCount + n;
      long end = System.currentTimeMillis() + 1000L + n * 500L;
      while (GameManager.frameCount < target && System.currentTimeMillis() < end) {
         pause(10);
      }
   }

   /** Presses and releases a key, a frame or two apart, as a player does. */
   static void press(int keyCode) {
      manager.keyPressed(keyCode);
      frames(2);
      manager.keyReleased(keyCode);
      frames(2);
   }

   static void hold(int keyCode, int n) {
      manager.keyPressed(keyCode);
      frames(n);
      manager.keyReleased(keyCode);
      frames(2);
   }

   /** Reads a field of the live Config by name, private ones too (menu cursors, screen flags). */
   static Object field(String name) {
      return field(Config.class, name, config);
   }

   /** Reads a field of any of the game's objects by name, private ones too. */
   static Object field(Class<?> type, String name, Object owner) {
      try {
         java.lang.reflect.Field f = type.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(owner);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** Sets a field of the live Config by name, to set up the state that reaches a job. */
   static void setField(String name, Object value) {
      try {
         java.lang.reflect.Field f = Config.class.getDeclaredField(name);
         f.setAccessible(true);
         f.set(config, value);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** Waits up to timeoutMs for the game's state byte to become the given state. */
   static boolean waitState(int state, long timeoutMs) {
      long end = System.currentTimeMillis() + timeoutMs;
      while (config.state != state) {
         if (System.currentTimeMillis() > end) {
            return false;
         }
         pause(10);
      }
      // The state is set first and its screen made after it, within the same frame.
      endOfFrame();
      return true;
   }

   /** Waits for the frame being run to end (the counter moves on, or a new game sets it back). */
   private static void endOfFrame() {
      long frame = GameManager.frameCount;
      long end = System.currentTimeMillis() + 2000;
      while (GameManager.frameCount == frame && System.currentTimeMillis() < end) {
         pause(1);
      }
   }

   /**
    * Runs a setup step (a map change, placing the hero) just after a frame ends, while the game
    * loop sleeps, so that it does not change the world in the middle of a frame being drawn.
    */
   static void betweenFrames(Runnable step) {
      endOfFrame();
      step.run();
   }

   /** Changes the map between two frames, as the game's own exits do inside a frame. */
   static void changeMap(final String name) {
      betweenFrames(new Runnable() {
         public void run() {
            config.fileStore.changeMap(name);
         }
      });
   }

   /** Waits for the title, then for its first frames, which reset the title menu to its first page. */
   static boolean waitTitle(long timeoutMs) {
      boolean reached = waitState(40, timeoutMs);
      frames(3);
      return reached;
   }

   /** From the start: the sound prompt answered with the given soft key, then any key (7) on the title. */
   static void openTitleMenu(int soundKey) {
      boot();
      waitState(41, 30000);
      press(soundKey);
      waitTitle(30000);
      press('7');
   }

   /** A quick tap: pressed and released within one frame, so the game sees the key held once. */
   static void tap(int keyCode) {
      manager.keyPressed(keyCode);
      manager.keyReleased(keyCode);
      frames(3);
   }

   /**
    * From the start to free play on the prologue map 010101: sound off, new game, # through both
    * halves of the opening, then 5 through the prologue's story. The hero's name is set once the
    * new game has reset it, so the story does not stop at the name form (job 8).
    */
   static void playToPrologue() {
      openTitleMenu(SOFT2);
      press('5');
      Config.heroName = "Tester";
      long end = System.currentTimeMillis() + 60000;
      while (!(config.state == 0 && "010101.orz".equals(config.mapFileName) && !config.gameOver)
            && System.currentTimeMillis() < end) {
         if (config.state == 33) {
            press(config.mapFileName.startsWith("000") ? POUND : '5');
         }
         pause(100);
      }
      frames(5);
   }

   /** Holds 6 (or 4) until the hero has walked to pixel column x, then lets go and waits for him to stand. */
   static void walkTo(int x) {
      manager.keyReleased(walkOnto(x));
      frames(4);
   }

   /** Holds 6 (or 4) until the hero has walked to pixel column x, and returns the key, still held. */
   static int walkOnto(int x) {
      int key = config.player.x < x ? '6' : '4';
      manager.keyPressed(key);
      long end = System.currentTimeMillis() + 20000;
      while ((key == '6' ? config.player.x < x : config.player.x > x) && System.currentTimeMillis() < end) {
         frames(1);
      }
      return key;
   }
}
