/*
 * Plays frame sequences from a TileMap. A sequence and frame are chosen first, and update is then
 * called once per tick to count ticks down and advance frames according to mode. The draw methods
 * render through the sprite. Each frame's tick count is read from frame attribute 5 whenever that
 * frame is entered. When mode 2 runs off its last frame, the active flag is cleared, and no
 * drawing happens until setSequenceAndFrame, or setSequence with a different sequence, is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animation {
   public TileMap sprite;
   public int sequence;
   public int frameIndex;
   public byte mode;
   public short ticks;
   /**
    * Cleared only by mode 2 after its last frame, and checked by every draw method.
    */
   private boolean active = true;

   public Animation(TileMap sprite) {
      this.sprite = sprite;
   }

   /**
    * The sprite is released and set to null, so methods that read the sprite can no longer be used
    * on this instance.
    */
   public final void dispose() {
      if(this.sprite != null) {
         this.sprite.release();
         this.sprite = null;
      }
   }

   public final int lastFrame(int sequence) {
      return this.sprite.getPartCount(sequence) - 1;
   }

   public final void resetTicks() {
      this.ticks = 0;
   }

   private short loadFrameTicks() {
      return this.sprite.getFrameAttr(this.sequence, this.frameIndex, (byte)5);
   }

   public final short partAttr(int part, byte attr) {
      return this.framePartAttr(this.sequence, this.frameIndex, part, attr);
   }

   public final short framePartAttr(int sequence, int frame, int part, byte attr) {
      return this.sprite.getPartAttr(sequence, frame, part, attr);
   }

   public final short partCount() {
      return this.framePartCount(this.sequence, this.frameIndex);
   }

   public final short framePartCount(int sequence, int frame) {
      return this.sprite.getSubPartCount(sequence, frame);
   }

   public final int frameLeft(int sequence) {
      return this.sprite.getFrameAttr(sequence, this.frameIndex, (byte)1);
   }

   public final int frameTop(int sequence) {
      return this.sprite.getFrameAttr(sequence, this.frameIndex, (byte)2);
   }

   public final int frameHeight(int sequence) {
      return this.sprite.getFrameAttr(sequence, this.frameIndex, (byte)4);
   }

   /**
    * Nothing happens when the sequence is already current, so calling this every tick keeps the
    * running frame and ignores the mode passed. setSequenceAndFrame restarts unconditionally.
    */
   public final void setSequence(int sequence, byte mode) {
      if(sequence != this.sequence) {
         this.sequence = sequence;
         this.frameIndex = 0;
         this.ticks = this.loadFrameTicks();
         this.mode = mode;
         this.active = true;
      }

   }

   public final void setSequenceAndFrame(int sequence, int frame, byte mode) {
      this.sequence = sequence;
      this.frameIndex = frame;
      this.ticks = this.loadFrameTicks();
      this.mode = mode;
      this.active = true;
   }

   public final boolean isFinished() {
      return this.ticks == 0;
   }

   /**
    * A part count of -1 or 0 from the sprite means there are no frames to step through, so nothing
    * changes.
    */
   public final void update() {
      short frameCount;
      if((frameCount = this.sprite.getPartCount(this.sequence)) != -1 && frameCount != 0) {
         switch(this.mode) {
         case 0:
            // Mode 0 loops. With frameCount 3, frameIndex 2 and ticks 0, ticks drops to -1 and
            // frameIndex wraps to (2+1)%3 = 0. Ticks is then reloaded for frame 0, because
            // frameIndex is set before loadFrameTicks reads it.
            if(--this.ticks < 0) {
               this.frameIndex = (this.frameIndex + 1) % frameCount;
               this.ticks = (short)(this.loadFrameTicks() - 1);
            }
            break;
         case 1:
            // Mode 1 plays once and holds: on the last frame, ticks only counts down to 0, at
            // which point isFinished becomes true.
            if(this.frameIndex == frameCount - 1 && this.ticks > 0) {
               --this.ticks;
            } else if(this.frameIndex != frameCount - 1 && --this.ticks < 0) {
               this.frameIndex = (this.frameIndex + 1) % frameCount;
               this.ticks = (short)(this.loadFrameTicks() - 1);
            }
            break;
         case 2:
            // Mode 2 plays once and then hides: passing the last frame sets ticks to 0 and clears
            // active.
            if(this.active && --this.ticks < 0) {
               if(this.frameIndex == frameCount - 1) {
                  this.ticks = 0;
                  this.active = false;
               } else {
                  ++this.frameIndex;
                  this.ticks = (short)(this.loadFrameTicks() - 1);
               }
            }
            break;
         case 3:
            // Mode 3 never changes the frame; it only counts ticks down to 0.
            if(this.ticks > 0) {
               --this.ticks;
            }
         }

      }
   }

   public final void drawFrame(Graphics g, int x, int y) {
      this.drawFrameScaled(g, x, y, this.sequence, this.frameIndex);
   }

   public final void drawFrameAt(Graphics g, int x, int y, int sequence) {
      this.drawFrameScaled(g, x, y, sequence, 0);
   }

   public final void drawFrameScaled(Graphics g, int x, int y, int sequence, int frame) {
      if(this.active) {
         this.sprite.drawFrame(x, y, sequence, frame, 0, 0, 0, 0);
      }

   }

   public final void drawFrameTransformed(Graphics g, int x, int y, int sequence, int frame, int transform, int anchor, int offsetX, int offsetY) {
      if(this.active) {
         this.sprite.drawFrame(x, y, sequence, frame, transform, anchor, offsetX, offsetY);
      }

   }
}
