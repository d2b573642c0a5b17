/*
 * Draws a two-stage splash on a 240x320 screen. Each drawSplash call paints one frame, a centred
 * image on white, and advances a frame counter. Timing therefore depends on the caller drawing
 * once per game frame. The images load in the constructor, and unloadImages drops the references
 * to them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
	public Image logoImage;
    public Image brandImage;
    
    private int frame;
    
    public SplashScreen(GameManager manager) {
        loadImages();
    }
    
    private void loadImages() {
        // Resetting here means a newly built splash always starts at its first stage.
        frame = 0;
        logoImage = BinaryUtil.loadImage("/logo");
        brandImage = BinaryUtil.loadImage("/hyxclogo");
    }

    public final void unloadImages() {
        logoImage = null;
        brandImage = null;
    }

    /**
     * Returns true once the splash is done. The logo shows for twoSeconds frames, then the brand
     * image until fourSeconds.
     */
    public final boolean drawSplash(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        if (frame < DrawUtil.twoSeconds) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (frame < DrawUtil.fourSeconds) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(brandImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (frame >= DrawUtil.fourSeconds) {
            // From here on frame stops advancing, so every later call returns true and draws no
            // image.
            return true;
        }
        
        frame ++;

        return false;
    }

}
