/*
 * Members that Grid, ChapterMenu and WorldMap use on Config and that no other piece declares: the
 * chapter unlock bits, the story progress counter, the checks that the event script polls, and a
 * few static switches for the map drawing.
 */
package unnamed;

public final class Config {

    /**
     * Chapter unlock bits: Grid.unlockStage sets bit stage - 1 and ChapterMenu lets the cursor
     * onto chapter c only while bit c - 1 is set. It is not saved; the chapter map's script sets
     * the bits again when it loads.
     */
    public int unlockMask;

    /**
     * Any nonzero value keeps Grid.checkCollision on the sprite boxes instead of the actor box,
     * like a nonzero messageTimer does.
     */
    public int blockCounter;

    /**
     * Set by script op 31 (Grid.resetProgress): true after every role and skill cell was filled,
     * false after progress was wiped.
     */
    public boolean editMode;

    /**
     * Story progress: updateStory adds one for every finished story, setStoryIndex sets it, and
     * script condition 13 (Grid.hasEnough) tests it.
     */
    public int storyCount;

    /**
     * Value that script op 1b gives while a map is loading (state 29); Grid.setDepth calls
     * setStoryIndex instead at any other time.
     */
    public int pendingDepth;

    /**
     * Counts the maps WorldMap has loaded or reloaded.
     */
    public int frameStamp;

    /**
     * With alerts on, WorldMap.drawScene marks the map sprites outside the dark view only when this
     * is 1.
     */
    public int viewMode;

    /**
     * Keeps ChapterMenu.drawAvatar from drawing the avatar next to the battle text.
     */
    public boolean hideAvatar;

    /**
     * When set, WorldMap loads the three sun frames and drawSun shows them.
     */
    public static boolean sunEnabled;

    /**
     * When set, WorldMap loads no animated tree image, skips the trees and the mist fade.
     */
    public static boolean noTreeAnim;

    /**
     * When set, Grid.addLight gives a new light object no LightEffect.
     */
    public static boolean noLight;

    /**
     * When set, ChapterMenu does not preload /effect/num_hit.
     */
    public static boolean lowMemory;

    /**
     * WorldMap.drawWithBackdrop draws its shifted, blurred copy only when this is 2 or more.
     */
    public static int shakeLevel;

    /**
     * True when the box reaching rangeX to each side of the point and rangeY above and below it
     * overlaps the player's hit box (anchorY). Grid.checkTrigger passes an actor's foot point.
     */
    public static boolean inRange(int x, int y, int rangeX, int rangeY) {
        return isColliding(x - rangeX, y - rangeY, rangeX << 1, rangeY << 1);
    }

    /**
     * Outside free play (state 0), or while a help tip is open, key 8 belongs to the open screen,
     * so Grid.checkTrigger starts no talk.
     */
    public final boolean isBusy() {
        return state != 0 || dialogOpen;
    }

    /**
     * The player's per-frame logic runs only in state 0, so anywhere else a form switch in mode 36
     * would never finish; Grid.setMode then applies the form at once.
     */
    public final boolean isTimerActive() {
        return state != 0;
    }

    /**
     * Called when a story has finished (Grid.advanceStory) and by script op 0d.
     */
    public final void updateStory() {
        storyCount++;
    }

    /**
     * Called by script op 1b outside loading.
     */
    public final void setStoryIndex(int index) {
        storyCount = index;
    }

    /**
     * Grid calls it when a story starts (after its init events have placed the actors) and when
     * it ends: the camera jumps to whatever hud.currentId follows.
     */
    public final void reloadMap() {
        focusCamera();
    }

    /**
     * Script op 15: shows help topic id of /help/guide.txt, once per game like the topics the
     * game itself opens.
     */
    public final void triggerEvent(int id) {
        showHelp((byte) id);
    }
}
