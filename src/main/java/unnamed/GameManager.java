package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.AFantasyMidlet;

/**
 * The full-screen 240 x 320 canvas that runs the game: its thread calls Config.update for the
 * logic and Config.updateStage for the drawing once a frame, every FrameTimer.threshold ms. The
 * frame is drawn into an off-screen buffer through the static graphics, which Config may point at
 * other images for one frame, so it is set back at the start of every frame.
 */
public final class GameManager extends Canvas implements Runnable {
   public static Graphics graphics;
   /** Frames since the game started; the play-time clock of a save. */
   public static long frameCount;
   public static KeyState keys;
   /** Cleared by the exit popup; the loop then ends, after the more-games page, and the MIDlet is destroyed. */
   public static boolean running = true;
   /** Set on leaving the game; Config shows the more-games page until one of its keys clears it. */
   public static boolean moreGamesRequested;
   /** Where the screen was tapped this frame, or -1. */
   private static int tapX = -1;
   private static int tapY = -1;

   private AFantasyMidlet midlet;
   Config config;
   private Image buffer;
   private Thread thread;

   public GameManager(AFantasyMidlet midlet) {
      this.midlet = midlet;
      setFullScreenMode(true);
      keys = new KeyState(this);
   }

   /**
    * Shows the game and starts its loop. NameInputForm calls it again to hand the screen back, so
    * Config and the thread are made only the first time.
    */
   public final void start() {
      if (config == null) {
         buffer = Image.createImage(240, 320);
         config = new Config(this, midlet);
      }

      getDisplay().setCurrent(this);
      keys.reset();
      if (thread == null) {
         thread = new Thread(this);
         thread.start();
      }
   }

   public final Display getDisplay() {
      return Display.getDisplay(midlet);
   }

   public final void run() {
      boolean leaving = false;
      // Leaving the game shows the more-games page first: the loop ends when that page is closed.
      while (running || moreGamesRequested) {
         long frameStart = System.currentTimeMillis();
         keys.update();
         config.update();
         if (!running && !leaving) {
            leaving = moreGamesRequested = true;
         }
         graphics = buffer.getGraphics();
         graphics.setFont(PointMenuScreen.font);
         graphics.setClip(0, 0, 240, 320);
         config.updateStage();
         repaint();
         serviceRepaints();
         tapX = tapY = -1;
         ++frameCount;
         long rest = FrameTimer.frameMillis - (System.currentTimeMillis() - frameStart);
         try {
            Thread.sleep(rest > 0 ? rest : 1);
         } catch (InterruptedException e) {
            break;
         }
      }

      if (Config.musicPlayer != null) {
         Config.musicPlayer.release();
      }
      midlet.notifyDestroyed();
   }

   protected final void paint(Graphics g) {
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   protected final void keyPressed(int keyCode) {
      keys.pressKey(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      keys.releaseKey(keyCode);
   }

   protected final void pointerPressed(int x, int y) {
      tapX = x;
      tapY = y;
   }

   /**
    * The phone hid the game (a call, another screen): wait in state 42 and come back to the state
    * it was in. The name form hides the canvas too, and the game goes on under it.
    */
   protected final void hideNotify() {
      if (config == null || Config.namingHero || config.state == 42) {
         return;
      }

      config.mode = config.state;
      config.state = 42;
      if (Config.musicPlayer != null) {
         Config.musicPlayer.stop();
      }
   }

   private static boolean tapIn(int x, int y, int w, int h) {
      return tapX >= x && tapX < x + w && tapY >= y && tapY < y + h;
   }

   public static boolean anyKeyPressed() {
      return keys.isAnyPressed() || tapX >= 0;
   }

   public static boolean isScreenTapped() {
      return tapX >= 0;
   }

   // Taps on the left soft key's label, at the bottom left of the screen.
   public static boolean isLeftSoftKey() {
      return tapIn(0, 293, 120, 27);
   }

   public static boolean isTapBottomLeft() {
      return isLeftSoftKey();
   }

   public static boolean isTapBottomLeftInner() {
      return isLeftSoftKey();
   }

   public static boolean isTapLeftMid() {
      return isLeftSoftKey();
   }

   public static boolean isUpHeld() {
      return isLeftSoftKey();
   }

   public static boolean isOkHeld() {
      return isLeftSoftKey();
   }

   public static boolean isConfirmTapped() {
      return isLeftSoftKey();
   }

   // Taps on the right soft key's label, at the bottom right of the screen.
   public static boolean isRightSoftKey() {
      return tapIn(120, 293, 120, 27);
   }

   public static boolean isTapBottomRight() {
      return isRightSoftKey();
   }

   public static boolean isTapBottomRightInner() {
      return isRightSoftKey();
   }

   public static boolean isTapRightMid() {
      return isRightSoftKey();
   }

   public static boolean isCancelHeld() {
      return isRightSoftKey();
   }

   public static boolean isBackHeld() {
      return isRightSoftKey();
   }

   /*
    * The callers of these four lost the screen areas that they tested, so no tap is taken for
    * them; the keys do the same.
    */
   public static boolean isExpired() {
      return false;
   }

   public static boolean isTouched() {
      return false;
   }

   public static boolean isShotKey() {
      return false;
   }

   public static boolean isNavTapped() {
      return false;
   }
}
