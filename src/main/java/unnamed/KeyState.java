/*
 * Turns MIDP key codes into one bit per key and keeps per-frame key state for a game loop.
 * pressKey and releaseKey update a live mask and queue a snapshot of it. update, called once per
 * frame, takes the oldest snapshot, or the live mask when the queue is empty. From it update
 * derives the held, newly pressed and double-tapped masks that the is* queries read. Because of
 * the queue, a press and a release that both land between two frames still show up as a press on
 * one frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyState {
	
	/**
	 * Each key owns one bit, so several keys combine into one mask, e.g. KEY_NUM2 | KEY_NUM5 = 36.
	 */
	public static final int KEY_NUM0 = 1;
    public static final int KEY_NUM1 = 2;
    public static final int KEY_NUM2 = 4;
    public static final int KEY_NUM3 = 8;
    public static final int KEY_NUM4 = 16;
    public static final int KEY_NUM5 = 32;
    public static final int KEY_NUM6 = 64;
    public static final int KEY_NUM7 = 128;
    public static final int KEY_NUM8 = 256;
    public static final int KEY_NUM9 = 512;
    public static final int KEY_STAR = 1024;
    public static final int KEY_POND = 2048;
    public static final int KEY_SOFT1 = 4096;
    public static final int KEY_SOFT2 = 8192;
    
    /**
     * Raw key codes: the digits, star and pound use their ASCII character codes, and the soft keys
     * use negative codes.
     */
    public static final int VK_NUM0 = 48;
    public static final int VK_NUM1 = 49;
    public static final int VK_NUM2 = 50;
    public static final int VK_NUM3 = 51;
    public static final int VK_NUM4 = 52;
    public static final int VK_NUM5 = 53;
    public static final int VK_NUM6 = 54;
    public static final int VK_NUM7 = 55;
    public static final int VK_NUM8 = 56;
    public static final int VK_NUM9 = 57;
    public static final int VK_STAR = 42;
    public static final int VK_POND = 35;
    public static final int VK_SOFT1 = -6;
    public static final int VK_SOFT2 = -7;
    
    private Canvas canvas;
    
    /**
     * Mask as of the latest update; pressedKeys holds only the bits that were not set in the
     * update before it.
     */
    private int heldKeys;
    private int pressedKeys;
    /**
     * doubleTapKeys is set when the same mask is pressed again soon. lastPressedKeys is the
     * earlier press it is compared with, and tapFrames counts updates since that press.
     */
    private int doubleTapKeys;
    private int lastPressedKeys;
    /**
     * Live mask kept by pressKey and releaseKey between frames; dequeue returns it when no
     * snapshot is waiting.
     */
    private int currentKeys;
    private int tapFrames;
    
    // event queue
    private int[] keyQueue = new int[4];
    /**
     * Snapshots are written at queueTail and read at queueHead, and equal indexes mean empty. One
     * slot always stays unused, so the four-slot array holds at most three snapshots.
     */
    private int queueTail;
    private int queueHead;
    
    /**
     * Codes mapped to the soft-key bits; toKeyMask checks them before any game-action mapping.
     */
    private int[] leftSoftKeys = {VK_SOFT1, 21, -21};
    private int[] rightSoftKeys = {VK_SOFT2, 22, -22};
    
    static {
        int[][] areas = {{30, 175, 30, 30}, {30, 235, 30, 30}, {0, 205, 30, 30}, {60, 205, 30, 30}, {0, 27, 240, 266},
                {120, 293, 120, 27}, {0, 0, 240, 285}, {0, 0, 240, 320}};
    }
    
    public KeyState(Canvas canvas) {
    	this.canvas = canvas;
	}
    
    public final boolean isHeld(int keyMask) {
        if ((heldKeys & keyMask) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isPressed(int keyMask) {
        if ((pressedKeys & keyMask) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isAnyPressed() {
        if (pressedKeys != 0) {
            return true;
        }
        return false;
    }
    
    public final boolean isAnyHeld() {
        if (heldKeys != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears every mask and the queue. Afterwards update reports nothing held until a new pressKey
     * arrives, even for a key that is still physically down.
     */
    public final void reset() {
        heldKeys = 0;
        pressedKeys = 0;
        doubleTapKeys = 0;
        lastPressedKeys = 0;
        tapFrames = 0;
        currentKeys = 0;
        for (int i = 0; i < keyQueue.length; i++) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }

    public final void update() {
        int keys = dequeue();
        // Bits set now but not in the last update: held KEY_NUM2 (4) plus a new 4 | KEY_NUM5 (36)
        // gives pressed 32.
        pressedKeys = ~heldKeys & keys;
        heldKeys = keys;

        // The count is raised before the check, so a repeat press k updates after the first sees
        // tapFrames == k. A double tap needs k of 5 or less. Because pressed needs the bit to be
        // clear in between, the key must also be released within that window.
        tapFrames++;
        if (pressedKeys != 0) {
            if (lastPressedKeys != 0 && tapFrames < 6 &&
                lastPressedKeys == pressedKeys) {
                doubleTapKeys = pressedKeys;
                // Clearing this keeps a third quick tap from counting as another double tap; it
                // starts a new pair instead.
                lastPressedKeys = 0;
            } else {
                tapFrames = 0;
                
                doubleTapKeys = 0;
                lastPressedKeys = pressedKeys;
            }
        } else if (doubleTapKeys != 0) {
            // A double tap is reported for a single update only.
            doubleTapKeys = 0;
        }
    }
    
    public final void pressKey(int keyCode) {
        this.currentKeys = currentKeys | toKeyMask(keyCode);
        // The whole mask is queued rather than the single key, so every snapshot is a complete
        // state that update can use as is.
        enqueue(currentKeys);
    }

    public final void releaseKey(int keyCode) {
        currentKeys = currentKeys & ~toKeyMask(keyCode);
        enqueue(currentKeys);
    }
    
    private final boolean enqueue(int keys) {
        // The queue is full when advancing the tail would meet the head, and the snapshot is then
        // dropped. currentKeys already includes the change, so later snapshots and the empty-queue
        // fallback still carry it.
        if ((queueTail + 1) % keyQueue.length == queueHead) {
            return false;
        }
        keyQueue[queueTail] = keys;
        queueTail = (queueTail + 1) % keyQueue.length;
        return true;
    }
    
    private int dequeue() {
        if (queueTail == queueHead) {
            return currentKeys;
        }
        int keyMask = keyQueue[queueHead];
        queueHead = (queueHead + 1) % keyQueue.length;
        return keyMask;
    }

    private int toKeyMask(int keyCode) {
        for (int j = 0; j < leftSoftKeys.length; j++) {
            if (keyCode == leftSoftKeys[j]) {
                return KEY_SOFT1;
            }
        }
        for (int j = 0; j < rightSoftKeys.length; j++) {
            if (keyCode == rightSoftKeys[j]) {
                return KEY_SOFT2;
            }
        }
        // Fire and the four direction actions fold into the 5, 2, 8, 4 and 6 bits, so arrow keys
        // and keypad digits give the same mask; branches are tried in order and the first match
        // wins.
        int gameAction = canvas.getGameAction(keyCode);
        if (keyCode == VK_NUM0) {
            return KEY_NUM0;
        }
        else if (keyCode == VK_NUM1) {
            return KEY_NUM1;
        }
        else if (keyCode == VK_NUM3) {
            return KEY_NUM3;
        }
        else if (keyCode == VK_NUM5 || gameAction == Canvas.FIRE) {
            return KEY_NUM5;
        }
        else if (keyCode == VK_NUM7) {
            return KEY_NUM7;
        }
        else if (keyCode == VK_NUM9) {
            return KEY_NUM9;
        }
        else if (keyCode == VK_STAR) {
            return KEY_STAR;
        }
        else if (keyCode == VK_POND) {
            return KEY_POND;
        }
        else if (keyCode == VK_NUM2 || gameAction == Canvas.UP) {
            return KEY_NUM2;
        }
        else if (keyCode == VK_NUM8 || gameAction == Canvas.DOWN) {
            return KEY_NUM8;
        }
        else if (keyCode == VK_NUM4 || gameAction == Canvas.LEFT) {
            return KEY_NUM4;
        }
        else if (keyCode == VK_NUM6 || gameAction == Canvas.RIGHT) {
            return KEY_NUM6;
        }
        else {
            // An unknown key sets no bit, so it neither presses nor releases any other key.
            return 0;
        }
    }

}
