/*
 * Runs the steps of scripted cutscenes: camera pans, queued walks for actors and monsters, timed
 * waits, text boxes, scripted player actions, fixture state changes and a light column effect.
 * Most steps come as a pair: a start or set method records state in fields or queues, and a
 * matching tick, update, advance, wait or is method is polled once per frame until it returns
 * true. Camera position is shared through the WorldMap.cameraX and cameraY statics, and many calls
 * are handed on to game.fileStore. Nearly every polling method ends at once while
 * game.skippingIntro is set, so the script can jump forward.
 */
package unnamed;

public final class NpcController {
    private Config game;
    /**
     * Camera top-left goal in pixels for stepTowardTarget, never negative; scrollSpeed caps the
     * pixels moved per axis per tick.
     */
    private int targetX;
    private int targetY;
    private int scrollSpeed;
    /**
     * Id of the mover the camera follows; Integer.MIN_VALUE means none, and setTarget, walkTo and
     * refocusCamera all reset it to that.
     */
    public int currentId;
    // true while stepTowardTarget scrolls the camera; Config.updateCutscene keeps the camera on
    // currentId (focusCamera) only while it is false
    public boolean moving;
    // entries are {id, target coordinate, 1 when the move is vertical}
    public ObjectList movePoints;
    /**
     * Ticks left for tickWait; setWait loads it.
     */
    public int waitTicks;
    /**
     * Ticks left for the bar drawn by tickCountdown; showBar loads it.
     */
    public int countdown;
    /**
     * Bar geometry: boxWidth is fixed at 200, boxHeight comes from the laid-out text in showBar,
     * boxX centres the bar.
     */
    private int boxWidth;
    private int boxHeight;
    private int boxX;
    public String text;
    // true while the paged story text runs; Config.drawGame shows its panel in state 33
    public boolean textSent;
    /**
     * Where updateDialog draws, and the wrap width used for the typed text in mode 1.
     */
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    /**
     * Dialog mode: 0 draws the laid-out box whole, 1 types the text one character at a time.
     */
    private int mode;
    /**
     * Ticks the dialog stays up; in mode 1 it only counts once all text is typed.
     */
    private int stepsLeft;
    /**
     * Typing state for mode 1: charIndex characters of line pageIndex are shown, and each finished
     * row of pageBounds holds {start offset, length}.
     */
    private int charIndex;
    private int pageIndex;
    private int[][] pageBounds;
    /**
     * Ticks left before the next character is typed.
     */
    private int delayTicks;
    private String pageText;
    // story screen overlay: while hasSelection is set, Config.drawGame covers the screen with the
    // ARGB colour in selection
    public boolean hasSelection;
    public int selection;
    // entries are {id, remaining ticks}
    public ObjectList pendingMoves;
    // entries are {task id, remaining ticks}
    public ObjectList pendingFixtureStates;
    /**
     * Action number chosen by startHeroAction; repeats counts the extra loops left for actions 1
     * and 2.
     */
    private int heroAction;
    private int repeats;
    /**
     * Light column phase: -1 off, 0 growing in tickAppear, 1 set by startLightFade.
     */
    public int phase;
    /**
     * drawX is a world x and drawY a screen y; targetDrawY is the column's current lower end,
     * grown toward drawY.
     */
    private int drawY;
    private int drawX;
    private int targetDrawY;
    /**
     * fadeStep runs 0..fadeMax and scales the column widths; fadeSpeed is the pixels grown per
     * tick.
     */
    private int fadeStep;
    private int fadeMax;
    private int fadeSpeed;
    /**
     * Cached filled ARGB buffers for drawShadow (A) and drawBlurShadow (B), with the size each was
     * built for.
     */
    private int[] shadowPixelsA;
    private int[] shadowPixelsB;
    private int shadowWidthA;
    private int shadowHeightA;
    private int shadowWidthB;
    private int shadowHeightB;
    private int flashTicks;

    public NpcController(Config game) {
        this.currentId = Integer.MIN_VALUE;
        this.movePoints = new ObjectList();
        this.boxWidth = 200;
        // Subtraction binds before the shift, so this is (240 - 200) >> 1 = 20, which centres the
        // 200 px bar on a 240 px width.
        this.boxX = 240 - this.boxWidth >> 1;
        this.pendingMoves = new ObjectList();
        this.pendingFixtureStates = new ObjectList();
        this.phase = -1;
        this.fadeMax = 15;
        this.fadeSpeed = 15;
        this.game = game;
    }

    public final void setTarget(int tileX, int tileY, int speed) {
        this.setTargetTile(tileX, tileY, speed);
        // Clearing the followed id keeps the camera on the explicit target instead of a mover.
        this.currentId = Integer.MIN_VALUE;
    }

    /**
     * The row is moved up 4 before conversion, and the camera is placed so that point lands 120 px
     * right of and 146 px below the camera origin; negative results clamp to 0, so tiles near the
     * top-left corner stop the pan at the map edge.
     */
    private void setTargetTile(int tileX, int tileY, int speed) {
        tileY -= 4;
        this.targetX = Grid.gridToX(tileX) - 120;
        this.targetY = Grid.gridToY(tileY) - 146;
        this.targetX = this.targetX < 0 ? 0 : this.targetX;
        this.targetY = this.targetY < 0 ? 0 : this.targetY;
        this.scrollSpeed = speed;
        this.moving = true;
    }

    /**
     * Moves the camera at most scrollSpeed per axis and returns true once a tick leaves it
     * unmoved. Example with speed 5: target x 300, camera 290 gives dx 5, then 298 gives dx 2,
     * then dx 0.
     */
    public final boolean stepTowardTarget() {
        int dx;
        if ((dx = this.targetX - WorldMap.cameraX) < 0) {
            dx = (dx < -this.scrollSpeed ? -this.scrollSpeed : dx);
        } else if (dx > 0) {
            dx = (dx > this.scrollSpeed ? this.scrollSpeed : dx);
        }
        int dy;
        if ((dy = this.targetY - WorldMap.cameraY) < 0) {
            dy = (dy < -this.scrollSpeed ? -this.scrollSpeed : dy);
        } else if (dy > 0) {
            dy = (dy > this.scrollSpeed ? this.scrollSpeed : dy);
        }
        final int oldX = WorldMap.cameraX;
        final int oldY = WorldMap.cameraY;
        this.game.level.panCamera(dx, dy);
        // Completion is judged by the camera not changing, so the pan also ends if panCamera stops
        // it short of the target.
        this.moving = (oldX != WorldMap.cameraX || oldY != WorldMap.cameraY);
        if (!this.moving) {
            return true;
        }
        return false;
    }

    /**
     * Jumps the camera straight to the tile's pixel position with no scrolling.
     */
    public final void walkTo(int tileX, int tileY) {
        this.currentId = Integer.MIN_VALUE;
        this.game.level.setCamera(Grid.gridToX(tileX), Grid.gridToY(tileY));
    }

    /**
     * Queues one straight-line move. An actor already in column tileX moves vertically to row
     * tileY; otherwise it moves horizontally to column tileX and tileY is ignored. Monsters always
     * move horizontally. An unknown id queues nothing.
     */
    public final void moveMover(final int id, final int tileX, final int tileY, final int speed) {
        boolean vertical = false;
        final Actor actor;
        if ((actor = this.game.findActorById(id)) != null) {
            int target;
            if (DrawUtil.pixelToCellX(actor.x) == tileX) {
                vertical = true;
                target = Grid.gridToY(tileY);
            } else {
                target = Grid.gridToX(tileX);
            }
            // Entry format is read back by pathPointValue; duplicates for one id are served
            // first-in, first-out because lookups take the first match.
            this.movePoints.add(new int[]{id, target, vertical ? 1 : 0});
            actor.speed = speed;
            if (vertical) {
                // A vertical move keeps the actor's current facing.
                this.game.startWalk(actor, actor.facing);
                return;
            }
            // Direction codes 3 and 2 are used here for increasing and decreasing x, matching the
            // sprite branch below and the side mapping in setFacing.
            if (actor.x < target) {
                this.game.startWalk(actor, (byte) 3);
                return;
            }
            this.game.startWalk(actor, (byte) 2);
            return;
        } else {
            // Facing 3 moves toward larger x and 2 toward smaller, matching the test in
            // advanceMover; action 5 starts the monster walking.
            Monster sprite;
            if ((sprite = this.game.findMonsterById(id)) != null) {
                final int target = Grid.gridToX(tileX);
                this.movePoints.add(new int[] { id, target, 0 });
                if (sprite.x < target) {
                    sprite.facing = 3;
                }
                else {
                    sprite.facing = 2;
                }
                this.game.monsterBrain.setAction(sprite, (byte)5);
            }
        }
    }

    /**
     * Advances one tick of the move queued by moveMover and returns true when it arrives and the
     * entry has been removed. An id that is neither an actor nor a monster always yields false.
     */
    public final boolean advanceMover(int id) {
        Actor actor;
        if ((actor = game.findActorById(id)) != null) {
            return advanceActor(actor);
        }
        Monster sprite;
        if ((sprite = game.findMonsterById(id)) != null) {
            // Unlike actors, monsters are not snapped, so they may stop a little past the target.
            final int target = pathPointValue(id, 1);
            if (sprite.facing == 3) {
                game.monsterBrain.moveForward(sprite, sprite.speed);
                if (sprite.x >= target) {
                    game.monsterBrain.setAction(sprite, (byte) 0);
                    removePathPoint(id);
                    return true;
                }
            } else {
                game.monsterBrain.moveForward(sprite, sprite.speed);
                if (sprite.x <= target) {
                    game.monsterBrain.setAction(sprite, (byte) 0);
                    removePathPoint(id);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Steps an actor toward its queued target along the axis stored in column 2, snapping exactly
     * onto the target when a step overshoots. Id -1 is the player, moved horizontally through
     * tryStep by the player's moveSpeed rather than by actor.speed; vertical moves treat
     * the player like any other actor.
     */
    private boolean advanceActor(final Actor actor) {
        final int target = pathPointValue(actor.id, 1);
        final int vertical;
        if ((vertical = pathPointValue(actor.id, 2)) == 0) {
            if (actor.x < target) {
                if (actor.id == -1) {
                    this.game.tryStep(this.game.moveSpeed, actor.facing);
                }
                else {
                    actor.x += actor.speed;
                }
                // Snapping avoids overshoot: x 98, speed 4, target 100 becomes 102 and is set back
                // to 100 before the move ends.
                if (actor.x >= target) {
                    actor.x = target;
                    if (actor.id == -1) {
                        this.game.returnToIdle();
                    }
                    else {
                        this.game.setActorState(actor, 0, actor.facing);
                    }
                    this.removePathPoint(actor.id);
                    return true;
                }
            }
            else {
                if (actor.id == -1) {
                    this.game.tryStep(this.game.moveSpeed, actor.facing);
                }
                else {
                    actor.x -= actor.speed;
                }
                if (actor.x <= target) {
                    actor.x = target;
                    if (actor.id == -1) {
                        this.game.returnToIdle();
                    }
                    else {
                        this.game.setActorState(actor, 0, actor.facing);
                    }
                    this.removePathPoint(actor.id);
                    return true;
                }
            }
        }
        else if (actor.y < target) {
            actor.y += actor.speed;
            if (actor.y >= target) {
                actor.y = target;
                this.game.setActorState(actor, 0, actor.facing);
                this.removePathPoint(actor.id);
                return true;
            }
        }
        else {
            actor.y -= actor.speed;
            if (actor.y <= target) {
                actor.y = target;
                this.game.setActorState(actor, 0, actor.facing);
                this.removePathPoint(actor.id);
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search for the first queue entry with this id. A missing id prints a message and
     * returns 0, which callers read as target 0 and as a horizontal move.
     */
    private int pathPointValue(final int id, final int column) {
        for (int i = 0; i < this.movePoints.size; ++i) {
            final int[] point;
            if ((point = (int[]) this.movePoints.get(i))[0] == id) {
                return point[column];
            }
        }
        System.out.println(new StringBuffer().append("未找到指定NPC移动点   ").append(id).toString());
        return 0;
    }

    /**
     * Removes only the first matching entry, so a second queued move for the same id becomes the
     * next one served.
     */
    private void removePathPoint(final int id) {
        for (int i = 0; i < this.movePoints.size; ++i) {
            final int[] point;
            if ((point = (int[]) this.movePoints.get(i))[0] == id) {
                this.movePoints.removeAt(i);
                return;
            }
        }
    }

    public final void setUnitAnimation(final int id, final int sequence, final int frame, final int mode) {
        this.game.fileStore.setUnitAnimation(id, sequence, frame, mode);
    }

    public final void removeById(final int id) {
        this.game.fileStore.removeById(id);
    }

    /**
     * Only an id that matches an actor or a monster is followed; the camera then starts panning
     * toward its cell at 5 px per tick. Without a loaded level, only the id is recorded.
     */
    public final void setCurrentId(int id) {
        Actor actor;
        if ((actor = game.findActorById(id)) != null) {
            currentId = id;
            if (game.level != null) {
                setTargetTile(DrawUtil.pixelToCellX(actor.x), DrawUtil.pixelToCellY(actor.y), 5);
            }
        }
        else
        {
            Monster sprite;
            if ((sprite = game.findMonsterById(id)) != null) {
                currentId = id;
                if (game.level != null) {
                    setTargetTile(DrawUtil.pixelToCellX(sprite.x), DrawUtil.pixelToCellY(sprite.y), 5);
                }
            }
        }
    }

    /**
     * Loads the counter polled by tickWait, after calling Config.flushScreen.
     */
    public final void setWait(final int waitTicks) {
        Config.flushScreen();
        this.waitTicks = waitTicks;
    }

    /**
     * Counts the wait down by one per tick without going below zero and reports true when it
     * reaches zero. While waiting, input is cleared each tick that no screen shake runs; skip mode
     * ends the wait at once.
     */
    public final boolean tickWait() {
        // Example: setWait(3) gives false, false, then true on the third tick; setWait(0) ends on
        // the first tick.
        this.waitTicks = ((this.waitTicks != 0) ? (this.waitTicks - 1) : 0);
        if (this.waitTicks != 0 && Config.shakePos == -1) {
            Config.flushScreen();
        }
        if (this.game.skippingIntro) {
            this.waitTicks = 0;
        }
        if (this.waitTicks == 0) {
            return true;
        }
        return false;
    }

    public final void spawnUnit(final int id, final int resId, final int x, final int y, final int sub, final String name, final int category, final int poolType) {
        this.game.fileStore.spawnUnit(id, resId, x, y, sub, name, category, poolType);
    }

    public final void spawnFixture(final int id, final int type, final int x, final int y, final int rangeTiles, final int speed) {
        this.game.fileStore.spawnFixture(id, type, x, y, rangeTiles, speed);
    }

    public final void spawnEffect(final int effectId, final int npcCode, final int x, final int y, final int effectType) {
        this.game.fileStore.spawnEffect(effectId, npcCode, x, y, effectType);
    }

    /**
     * Grid.frameCount is reset to 0 before the spawn is handed on.
     */
    public final void spawnMonster(final int id, final int code, final int x, final int y, final int range, final int spawnIndex) {
        Grid.frameCount = 0;
        this.game.fileStore.spawnMonster(id, code, x, y, range, spawnIndex);
    }

    public final boolean isIdle() {
        return false;
    }

    /**
     * Counts down once per tick and draws the bar each tick, including the last. Any key press or
     * skip mode ends it. showBar must load a positive count: from 0 or below the count never
     * reaches 0 by itself.
     */
    public final boolean tickCountdown() {
        --this.countdown;
        if (GameManager.keys.isAnyPressed()) {
            this.countdown = 0;
        }
        this.game.drawBox(this.boxX, 100, this.boxWidth, this.boxHeight, 1);
        this.game.fileStore.dialogBox.draw(GameManager.graphics, 1, this.boxX + 5, 104);
        if (this.game.skippingIntro) {
            this.countdown = 0;
        }
        if (this.countdown == 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops this class's follow target and passes camera focus to fileStore for the given id.
     */
    public final void refocusCamera(final int id) {
        this.currentId = Integer.MIN_VALUE;
        this.game.fileStore.clearCameraFocus();
        this.game.fileStore.setCameraFocus(id);
    }

    /**
     * Done once the mover's emoteTimer is 0; skip mode zeroes it first. An unknown id is never
     * done.
     */
    public final boolean isEmoteDone(final int id) {
        Actor actor;
        if ((actor = this.game.findActorById(id)) != null) {
            if (this.game.skippingIntro) {
                actor.emoteTimer = 0;
            }
            if (actor.emoteTimer == 0) {
                return true;
            }
            return false;
        }
        else {
            Monster sprite;
            if ((sprite = this.game.findMonsterById(id)) != null) {
                if (this.game.skippingIntro) {
                    sprite.emoteTimer = 0;
                }
                if (sprite.emoteTimer == 0) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Lays out the text stored by setText at width boxWidth - 10 = 190, so setText must come
     * first. The bar is 10 px taller than the laid-out text.
     */
    public final void showBar(final int style, final int countdown) {
        this.countdown = countdown;
        this.game.fileStore.showDialog(this.text, style, this.boxWidth - 10, 240, 4);
        this.boxHeight = this.game.fileStore.dialogBox.getTotalHeight() + 10;
        Config.flushScreen();
    }

    public final void setText(final String text) {
        this.game.fileStore.dialogBox.setText(text);
        this.text = text;
    }

    /**
     * Marks the paged text as running and hands it to the game with the page table; isPagesDone
     * then polls it.
     */
    public final void setPages(final int[][] pages) {
        this.textSent = true;
        this.game.showScript(this.text, pages);
    }

    /**
     * Drives one step of the paged text each tick and reports done once textSent is false. This
     * class only ever sets it to true, so the clearing has to happen in the game's paging code.
     */
    public final boolean isPagesDone() {
        this.game.pageScript();
        if (!this.textSent) {
            return true;
        }
        return false;
    }

    public final void triggerEvent(final int eventId) {
        this.game.fileStore.triggerEvent(eventId);
    }

    /**
     * Lays out the current text at width 220 and draws the first frame at once. steps is the tick
     * count the dialog stays up; the style, width and height arguments are not used beyond the
     * layout call.
     */
    public final void startDialog(int style, final int x, final int y, final int width, final int height, final int mode, final int steps) {
        this.dialogWidth = 220;
        this.game.fileStore.showDialog(this.text, style, 220, 243, 2);
        this.dialogX = x;
        this.dialogY = y;
        this.mode = mode;
        this.stepsLeft = steps;
        switch (this.mode) {
            case 0: {
                break;
            }
            case 1: {
                // Mode 1 tracks up to 20 wrapped lines and types from a copy of the laid-out text.
                this.pageBounds = new int[20][2];
                this.pageIndex = 0;
                this.charIndex = 0;
                this.pageText = String.valueOf(this.game.fileStore.dialogBox.text);
                break;
            }
        }
        // The extra step pays for the updateDialog call below: in mode 0, steps 30 becomes 31 and
        // that first call brings it back to 30, so the box then shows for 30 polls.
        this.stepsLeft += 1;
        this.updateDialog();
    }

    /**
     * Draws one dialog frame and returns true when stepsLeft reaches 0. Skip mode ends at once and
     * drops the line table.
     */
    public final boolean updateDialog() {
        if (this.game.skippingIntro) {
            this.pageBounds = (int[][])null;
            return true;
        }
        switch (this.mode) {
            case 0: {
                this.game.fileStore.dialogBox.draw(GameManager.graphics, 1, this.dialogX, this.dialogY);
                // Counts down without going below 0; a left press closes the box at once.
                this.stepsLeft = ((this.stepsLeft == 0) ? 0 : (this.stepsLeft - 1));
                if (Config.isLeftPressed()) {
                    this.stepsLeft = 0;
                    break;
                }
                break;
            }
            case 1: {
                BinaryUtil.resetClip();
                BinaryUtil.setColor(16777215);
                // One character is added every 5th tick: a 4-tick pause follows each one, and
                // holding any key removes the pause.
                if (this.delayTicks > 0) {
                    --this.delayTicks;
                }
                else if (this.pageBounds[this.pageIndex][0] + this.charIndex < this.pageText.length()) {
                    // The line keeps growing while one more character still fits in dialogWidth.
                    if (PointMenuScreen.font.substringWidth(this.pageText, this.pageBounds[this.pageIndex][0], this.charIndex + 1) < this.dialogWidth) {
                        ++this.charIndex;
                    }
                    else {
                        if (this.pageIndex == 0) {
                            this.pageBounds[this.pageIndex][0] = 0;
                        }
                        this.pageBounds[this.pageIndex][1] = this.charIndex;
                        this.pageBounds[++this.pageIndex][0] = this.pageBounds[this.pageIndex - 1][0] + this.charIndex;
                        this.charIndex = 1;
                    }
                    this.delayTicks = 4;
                    if (GameManager.keys.isAnyHeld()) {
                        this.delayTicks = 0;
                    }
                }
                else {
                    // After the last character, stepsLeft counts the ticks the finished text stays
                    // up; a held key closes it.
                    --this.stepsLeft;
                    if (GameManager.keys.isAnyHeld()) {
                        this.stepsLeft = 0;
                    }
                }
                // Earlier lines are drawn whole from their stored bounds and the current line up
                // to charIndex, stacked lineHeight + 2 px apart.
                final int lineHeight = PointMenuScreen.lineHeight + 2;
                for (int i = 0; i < this.pageBounds.length; ++i) {
                    if (i == this.pageIndex) {
                        BinaryUtil.drawSubstring(this.pageText, this.pageBounds[this.pageIndex][0], this.charIndex, this.dialogX, this.dialogY + this.pageIndex * lineHeight, 0);
                    }
                    else if (i < this.pageIndex) {
                        BinaryUtil.drawSubstring(this.pageText, this.pageBounds[i][0], this.pageBounds[i][1], this.dialogX, this.dialogY + i * lineHeight, 0);
                    }
                }
                if (this.stepsLeft == 0) {
                    this.pageBounds = (int[][])null;
                    break;
                }
                break;
            }
        }
        if (this.stepsLeft == 0) {
            return true;
        }
        return false;
    }

    public final void addTextEffect(final int slot, final int effect, final int duration, final int alpha) {
        this.game.fileStore.addTextEffect(slot, effect, duration, alpha);
    }

    public final void setSelection(final int selection) {
        this.hasSelection = true;
        this.selection = selection;
    }

    public final void clearSelection() {
        this.hasSelection = false;
    }

    public final void placeItem(final int col, final int row, final int layer) {
        this.game.fileStore.placeItem(col, row, layer);
    }

    public final void setPortrait(final int id, final int sequence, final int ticks) {
        this.game.fileStore.setPortrait(id, sequence, ticks);
    }

    /**
     * Queues a timed wait for an id; tickMove counts it down.
     */
    public final void addMove(final int id, final int ticks) {
        this.pendingMoves.add(new int[] { id, ticks });
    }

    /**
     * Counts the first entry for this id down by one per call and removes it when it reaches 0.
     * Example: ticks 2 gives false, then true. Skip mode ends it at once, and an id with no entry
     * returns false.
     */
    public final boolean tickMove(final int id) {
        for (int i = 0; i < this.pendingMoves.size; ++i) {
            final int[] entry;
            if ((entry = (int[]) this.pendingMoves.get(i))[0] == id) {
                entry[1]--;
                if (this.game.skippingIntro) {
                    entry[1] = 0;
                }
                if (entry[1] == 0) {
                    this.pendingMoves.removeAt(i);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Waits on a task whose state was raised by 2 in setFixtureState. States 2 and 3 mean its
     * animation is running; when it finishes the state drops back to 0 or 1. State 0 then counts
     * down the entry's ticks, while state 1 ends the wait at once.
     */
    public final boolean waitFixtureState(final int id) {
        for (int i = 0; i < this.pendingFixtureStates.size; ++i) {
            final int[] entry;
            if ((entry = (int[]) this.pendingFixtureStates.get(i))[0] == id) {
                final Fixture task;
                // Looks up the fixture by id in game.projectiles each tick; only the transition
                // states 2 and 3 advance its animation here.
                if ((task = Config.findItemById(id, this.game.projectiles)).state == 2 || task.state == 3) {
                    if (this.game.skippingIntro) {
                        // Skip mode pushes the animation 200 steps in one tick so it can reach its
                        // end.
                        for (int j = 0; j < 200; ++j) {
                            task.animation.update();
                        }
                    }
                    if (Config.isTimerDone(task.animation)) {
                        // A task that settles in state 0 with no resource is shown on screen.
                        Config.setItemAnimation(task, task.state - 2);
                        if (task.state == 0 && task.light == null) {
                            this.game.fileStore.addLight(task);
                        }
                    }
                }
                // While still in state 2 or 3, neither case matches and the entry stays in place,
                // so the wait goes on.
                switch (task.state) {
                    case 0: {
                        entry[1]--;
                        if (entry[1] == 0) {
                            this.pendingFixtureStates.removeAt(i);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        entry[1] = 0;
                        this.pendingFixtureStates.removeAt(i);
                        break;
                    }
                }
                // State 1 sets the count to 0 before removal so this check reports done on the
                // same tick.
                if (entry[1] == 0) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Only a real change starts the transition: the task goes to state + 2 and a wait entry with
     * the default delay is queued for waitFixtureState. Setting the current state again does nothing.
     */
    public final void setFixtureState(final int id, final int state) {
        // Only the first fixture with a matching id is changed.
        for (int i = 0; i < this.game.projectiles.size; ++i) {
            final Fixture task;
            if ((task = (Fixture)this.game.projectiles.get(i)).id == id) {
                if (task.state != state) {
                    Config.setItemAnimation(task, state + 2);
                    // The queued wait lasts DrawUtil.oneSecond ticks once the fixture settles in
                    // state 0.
                    this.pendingFixtureStates.add(new int[] { id, DrawUtil.oneSecond });
                    break;
                }
                break;
            }
        }
    }

    public final boolean isFormSwitchDone() {
        return this.game.fileStore.isFormSwitchDone();
    }

    public final void setMode(final int mode) {
        this.game.fileStore.setMode(mode);
    }

    public final void playMusic(final int musicId) {
        this.game.fileStore.playMusic(musicId);
    }

    public final void setStatus(final int id, final int mode) {
        this.game.fileStore.setStatus(id, mode);
    }

    public final boolean canMove(final int id) {
        return this.game.fileStore.canMove(id);
    }

    /**
     * Runs one tick of the scripted player action chosen by startHeroAction and returns true when it
     * ends. Skip mode ends any state at once and resets the player to action 0.
     */
    public final boolean updateHeroAction() {
        if (this.game.skippingIntro) {
            this.game.applyActionState((byte)0);
            return true;
        }
        final Actor playerActor = this.game.player;
        final ObjectList units = this.game.units;
        switch (this.heroAction) {
            case 0: {
                if (Config.isTimerDone(playerActor.animation)) {
                    this.game.applyActionState((byte)0);
                    return true;
                }
                // Action 0 applies hits from the current animation frame: parts whose attribute 1
                // is 1, 2 or 4 are hit boxes, offset from the player's position. Once a unit is
                // hit, lastHitFrame blocks later parts of the same frame, while every unit
                // overlapping the current part is still hit.
                for (int i = 0; i < playerActor.animation.partCount(); ++i) {
                    final short boxType = playerActor.animation.partAttr(i, (byte)1);
                    if (this.game.lastHitFrame != playerActor.animation.frameIndex && (boxType == 1 || boxType == 2 || boxType == 4)) {
                        final int hitX = playerActor.x + playerActor.animation.partAttr(i, (byte)2);
                        final int hitY = playerActor.y + playerActor.animation.partAttr(i, (byte)3);
                        final short hitWidth = playerActor.animation.partAttr(i, (byte)4);
                        final short hitHeight = playerActor.animation.partAttr(i, (byte)5);
                        for (int j = 0; j < units.size; ++j) {
                            final Monster unit = (Monster)units.get(j);
                            if (this.game.monsterBrain.checkHit(unit, 0, hitX, hitY, hitWidth, hitHeight)) {
                                this.game.lastHitFrame = playerActor.animation.frameIndex;
                                // Knockback direction is the opposite of the player's facing:
                                // facing 2 sends 3, any other sends 2.
                                this.game.monsterBrain.takeHit(unit, 0, 0, 100, boxType, playerActor.facing == 2 ? 3 : 2, 0, 0);
                            }
                        }
                    }
                }
                break;
            }
            case 1:
            case 2: {
                if (Config.isTimerDone(playerActor.animation)) {
                    this.game.applyActionState((byte)0);
                    return true;
                }
                // Actions 1 and 2 apply type-1 hit boxes only on ticks where the animation reports
                // isFinished.
                if (playerActor.animation.isFinished()) {
                    for (int k = 0; k < playerActor.animation.partCount(); ++k) {
                        final short boxType;
                        if ((boxType = playerActor.animation.partAttr(k, (byte)1)) == 1) {
                            final int hitX = playerActor.x + playerActor.animation.partAttr(k, (byte)2);
                            final int hitY = playerActor.y + playerActor.animation.partAttr(k, (byte)3);
                            final short hitWidth = playerActor.animation.partAttr(k, (byte)4);
                            final short hitHeight = playerActor.animation.partAttr(k, (byte)5);
                            for (int l = 0; l < units.size; ++l) {
                                final Monster unit = (Monster)units.get(l);
                                if (this.game.monsterBrain.checkHit(unit, 0, hitX, hitY, hitWidth, hitHeight)) {
                                    this.game.monsterBrain.takeHit(unit, hitX, hitY + (hitHeight >> 1), 100, -1, playerActor.facing == 2 ? 3 : 2, 0, (this.heroAction == 1) ? 2 : 3);
                                }
                            }
                        }
                    }
                    // While repeats remain, reaching frame 6 (action 1) or frame 5 (action 2)
                    // jumps back to frame 2. startHeroAction sets 5, so the middle of the move
                    // plays five extra times.
                    if (this.repeats != 0 && playerActor.animation.frameIndex == ((this.heroAction == 1) ? 6 : 5)) {
                        playerActor.animation.setSequenceAndFrame(playerActor.animation.sequence, 2, (byte)0);
                        this.repeats--;
                    }
                    break;
                }
                break;
            }
            // Actions 3 to 8 wait on the player's mode, which the game's own update routines
            // change.
            case 3: {
                this.game.updateGrab();
                this.game.decrementTimers();
                if (this.game.player.mode != 18) {
                    return true;
                }
                return false;
            }
            case 4: {
                // Mode 12 keeps updating in place; otherwise the player follows runSequence until
                // its mode returns to 0.
                if (playerActor.mode == 12) {
                    this.game.updateState3();
                    break;
                }
                this.game.walkAlongPattern(this.game.runSequence);
                if (playerActor.mode == 0) {
                    return true;
                }
                return false;
            }
            case 5: {
                // Only rush (13) and fire (15) modes continue; any other mode ends the action.
                switch (this.game.player.mode) {
                    case 13: {
                        this.game.updateRush();
                        return false;
                    }
                    case 15: {
                        this.game.updateFire();
                        return false;
                    }
                    default: {
                        return true;
                    }
                }
            }
            case 6: {
                this.game.decrementTimers();
                if (this.game.player.mode == 0) {
                    return true;
                }
                return false;
            }
            case 7: {
                this.game.decrementTimers();
                this.game.updateStageEvents();
                if (this.game.player.mode == 0) {
                    return true;
                }
                return false;
            }
            // Knockdown mode 5 is updated each tick; afterwards the action ends when the animation
            // timer is done.
            case 8: {
                if (this.game.player.mode == 5) {
                    this.game.updateKnockdown();
                    break;
                }
                if (Config.isTimerDone(playerActor.animation)) {
                    this.game.applyActionState((byte)0);
                    return true;
                }
                break;
            }
        }
        // Action numbers outside 0..8 fall through here and never report done.
        return false;
    }

    /**
     * Starts a scripted player action; the same action number must then be driven by
     * updateHeroAction each tick.
     */
    public final void startHeroAction(final int action) {
        this.heroAction = action;
        switch (this.heroAction) {
            case 0: {
                this.game.applyActionState((byte)2);
                break;
            }
            case 1: {
                this.game.applyActionState((byte)43);
                this.repeats = 5;
                break;
            }
            case 2: {
                this.game.applyActionState((byte)44);
                this.repeats = 5;
                break;
            }
            case 3: {
                this.game.applyActionState((byte)18);
                break;
            }
            case 4: {
                this.game.applyActionState((byte)12);
                break;
            }
            case 5: {
                for (int i = 0; i < this.game.units.size; ++i) {
                    final Monster sprite;
                    // Action 5 targets the first unit whose kind is 6; if there is none, targetId
                    // keeps its previous value.
                    if ((sprite = (Monster)this.game.units.get(i)).kind == 6) {
                        this.game.targetId = sprite.id;
                        break;
                    }
                }
                this.game.applyActionState((byte)13);
                break;
            }
            case 6: {
                this.game.resetState();
                this.game.applyActionState((byte)16);
                break;
            }
            case 7: {
                this.game.resetState();
                this.game.applyActionState((byte)17);
                break;
            }
            case 8: {
                // Action 8 does not set a state directly; it starts the player's hurt reaction,
                // which updateHeroAction then follows.
                this.game.hurtPlayer(0, 1, (byte)2);
                break;
            }
        }
    }

    public final void toggleBgm(final int id) {
        this.game.fileStore.toggleBgm(id);
    }

    public final void toggleVibrate(final int id) {
        this.game.fileStore.toggleVibrate(id);
    }

    /**
     * Sets up the light column: its x is kept in world pixels, its bottom y in screen pixels, and
     * it grows from height 0.
     */
    public final void startLightColumn(final int tileX, final int tileY) {
        this.targetDrawY = 0;
        this.fadeStep = 0;
        this.drawX = Grid.gridToX(tileX);
        this.drawY = Grid.gridToY(tileY) - WorldMap.cameraY;
        this.phase = 0;
    }

    /**
     * Grows the column by fadeSpeed (15) px per tick until it reaches drawY, then widens it one
     * fadeStep per tick up to fadeMax (15). Example: drawY 100 takes 7 growth ticks (15, 30 … 90,
     * 100), then 15 widening ticks, so true comes on tick 22. With lighting off it ends at once.
     */
    public final boolean tickAppear() {
        if (!this.game.lightEffectEnabled) {
            return true;
        }
        if (this.phase != 0) {
            // Polling before startLightColumn, or after startLightFade, never completes.
            return false;
        }
        if (this.game.skippingIntro) {
            this.targetDrawY = this.drawY;
            this.fadeStep = this.fadeMax;
        }
        if (this.targetDrawY != this.drawY) {
            this.targetDrawY = ((this.targetDrawY + this.fadeSpeed > this.drawY) ? this.drawY : (this.targetDrawY + this.fadeSpeed));
        }
        else {
            this.fadeStep = ((this.fadeStep != this.fadeMax) ? (this.fadeStep + 1) : this.fadeStep);
        }
        int narrowWidth;
        int wideWidth = narrowWidth = 2;
        if (this.fadeStep != 0) {
            // Widths scale with fadeStep: step 5 of 15 gives 48*5/15 = 16 and 24*5/15 = 8. Both
            // stay 2 px wide while the column is still growing.
            wideWidth = 48 * this.fadeStep / this.fadeMax;
            narrowWidth = 24 * this.fadeStep / this.fadeMax;
        }
        // Both strips hang from the letterbox edge down to the column's current bottom, centred on
        // drawX in screen space.
        this.game.drawLightColumn(this.drawX - (wideWidth >> 1) - WorldMap.cameraX, this.game.letterboxHeight, wideWidth, this.targetDrawY - this.game.letterboxHeight);
        this.game.drawLightColumn(this.drawX - (narrowWidth >> 1) - WorldMap.cameraX, this.game.letterboxHeight, narrowWidth, this.targetDrawY - this.game.letterboxHeight);
        if (this.fadeStep == this.fadeMax) {
            return true;
        }
        return false;
    }

    /**
     * Switches the column to phase 1 and drops the shared DrawUtil pixel buffer; tickFadeOut is
     * polled next.
     */
    public final void startLightFade() {
        this.phase = 1;
        DrawUtil.pixelBuffer = null;
    }

    /**
     * Narrows the column by 2 steps per tick with translucent white strips: from 15 it takes 8
     * ticks (13, 11 … 1, 0). On reaching 0 it releases the buffers and resets the phase.
     */
    public final boolean tickFadeOut() {
        if (this.game.skippingIntro) {
            this.fadeStep = 0;
        }
        if (this.fadeStep != 0) {
            this.fadeStep = ((this.fadeStep - 2 < 0) ? 0 : (this.fadeStep - 2));
        }
        final int wideWidth = 48 * this.fadeStep / this.fadeMax;
        final int narrowWidth = 24 * this.fadeStep / this.fadeMax;
        this.drawShadow(this.drawX - (wideWidth >> 1) - WorldMap.cameraX, -WorldMap.cameraY + this.game.letterboxHeight, wideWidth, this.targetDrawY - this.game.letterboxHeight, 16777215, 80);
        this.drawBlurShadow(this.drawX - (narrowWidth >> 1) - WorldMap.cameraX, -WorldMap.cameraY + this.game.letterboxHeight, narrowWidth, this.targetDrawY - this.game.letterboxHeight, 16777215, 80);
        if (this.fadeStep == 0) {
            this.clearDraw();
        }
        if (this.fadeStep == 0) {
            return true;
        }
        return false;
    }

    public final void clearDraw() {
        this.phase = -1;
        this.shadowPixelsA = null;
        this.shadowPixelsB = null;
    }

    // the pixel buffer is rebuilt only when size, color or alpha change
    private void drawShadow(final int x, final int y, final int width, final int height, final int color, final int alpha) {
        if (height < 0) {
            return;
        }
        if (this.shadowPixelsA == null || width != this.shadowWidthA || height != this.shadowHeightA || color != (this.shadowPixelsA[0] & 0xFFFFFF) || alpha != (this.shadowPixelsA[0] >> 24 & 0xFF)) {
            this.shadowPixelsA = new int[width * height];
            final int argb = alpha << 24 | color;
            for (int i = 0; i < this.shadowPixelsA.length; ++i) {
                this.shadowPixelsA[i] = argb;
            }
            this.shadowWidthA = width;
            this.shadowHeightA = height;
        }
        BinaryUtil.setClip(x, y, width, height);
        // The clip is set to the strip's rectangle before the ARGB buffer is drawn with alpha
        // processing on.
        BinaryUtil.drawRgb(this.shadowPixelsA, 0, width, x, y, width, height, true);
    }

    /**
     * Same as drawShadow but with its own buffer, so the wide and the narrow strip don't rebuild
     * each other's cache every tick.
     */
    private void drawBlurShadow(final int x, final int y, final int width, final int height, final int color, final int alpha) {
        if (height < 0) {
            return;
        }
        if (this.shadowPixelsB == null || width != this.shadowWidthB || height != this.shadowHeightB || color != (this.shadowPixelsB[0] & 0xFFFFFF) || alpha != (this.shadowPixelsB[0] >> 24 & 0xFF)) {
            this.shadowPixelsB = new int[width * height];
            final int argb = alpha << 24 | color;
            for (int i = 0; i < this.shadowPixelsB.length; ++i) {
                this.shadowPixelsB[i] = argb;
            }
            this.shadowWidthB = width;
            this.shadowHeightB = height;
        }
        BinaryUtil.setClip(x, y, width, height);
        BinaryUtil.drawRgb(this.shadowPixelsB, 0, width, x, y, width, height, true);
    }

    public final void clearAll() {
        this.game.clearAll();
    }

    /**
     * Skip mode unloads and drops the splash at once; otherwise this waits until the splash
     * reference has been cleared elsewhere.
     */
    public final boolean isSplashClosed() {
        if (this.game.skippingIntro && this.game.splash != null) {
            this.game.splash.unloadImages();
            this.game.splash = null;
        }
        if (this.game.splash == null) {
            return true;
        }
        return false;
    }

    /**
     * Counts down the highlight started by showHighlight and ends at 0 or in skip mode.
     */
    public final boolean tickHighlight() {
        --this.flashTicks;
        if (this.game.skippingIntro) {
            this.flashTicks = 0;
        }
        if (this.flashTicks == 0) {
            return true;
        }
        return false;
    }

    /**
     * Lasts DrawUtil.oneSecond ticks and resets cameraShake at the tile's pixel position.
     */
    public final void showHighlight(final int tileX, final int tileY) {
        this.flashTicks = DrawUtil.oneSecond;
        this.game.cameraShake.reset(Grid.gridToX(tileX), Grid.gridToY(tileY), 16711680);
    }

    public final void markRefresh() {
        Config.needsStartup = true;
    }

    /**
     * Side 0 maps to direction 2 and any other side to 3, the same codes moveMover uses for moving
     * toward smaller and larger x.
     */
    public final void setFacing(final int id, final int side) {
        final int direction = (side == 0) ? 2 : 3;
        Actor actor;
        if ((actor = this.game.findActorById(id)) != null) {
            this.game.setDirection((byte)direction);
        }
        else {
            Monster sprite;
            if ((sprite = this.game.findMonsterById(id)) != null) {
                MonsterBrain.setDirection(sprite, (byte)direction);
            }
        }
    }

    /**
     * If the hero name still equals the fixed placeholder string, sets the naming flag and shows
     * the name input form on the engine's display. flushScreen is called in both cases.
     */
    public final void askName() {
        if (Config.heroName.equals("无")) {
            Config.namingHero = true;
            this.game.engine.getDisplay().setCurrent(new NameInputForm(this.game.engine, "请输入英雄的名字："));
        }
        Config.flushScreen();
    }

    /**
     * Sets both the bgm and vibrate toggles to 0 and marks the game active again.
     */
    public final void resetInput() {
        this.game.fileStore.toggleBgm(0);
        this.game.fileStore.toggleVibrate(0);
        this.game.active = true;
        Config.flushScreen();
    }
}
