/*
 * Turns grid coordinates from script commands into pixel positions and forwards the commands to
 * the shared Config game object, which owns every list, the player, the level and the story
 * player. Spawn methods build actors, fixtures and map objects and place each in a game list
 * chosen by the method or by poolType; later lookups by id search those lists in fixed orders.
 * Grid keeps its own state for a countdown timer, a line-by-line banner dialog, selection, a
 * two-step trigger and story flow. checkCollision records the player's mode in lastType, and
 * enterStory later reads it to pick the action state. pickRandomEvent can set ended so that
 * advanceStory reports the story done at once.
 */
package unnamed;

public final class Grid {
    /**
     * Holds the map file name that was current before the last changeMap call, so isMapNamed asks
     * about the map just left.
     */
    public String mapName;
    /**
     * While true, isSelected returns false for every id; changeMap sets it back to false.
     */
    private boolean locked;
    public Config game;


    /**
     * Static, so it is shared by all Grid instances; it goes up by one on each spawnMonster call.
     */
    public static int frameCount;
    /**
     * Countdown set by startTimer and lowered by one on each tickTimer call; timerReset keeps the
     * starting value.
     */
    public int timer;
    public int timerReset;
    /**
     * True after startTimer is called with a nonzero activate, and set false when tickTimer
     * expires.
     */
    public boolean active;
    /**
     * Last text passed to setDialogText; startBattle hands it to showDialog as the title, and
     * showScript passes it to the game.
     */
    public String dialogText;
    public TextRenderer dialogBox;
    /**
     * Calls of updateBattle left before the next banner line is shown. startBattle only starts a
     * banner while this is exactly 0.
     */
    public int delay;
    /**
     * Value that delay is reloaded with each time updateBattle reveals another line.
     */
    private int delayReset;
    /**
     * Banner layout chosen by startBattle: 1 puts the box near the top, any other value near the
     * bottom, and any nonzero value also loads the pixy sprite.
     */
    public int kind;
    /**
     * Number of dialogBox lines that updateBattle draws; startBattle starts it at 1.
     */
    private int shownLines;
    public boolean finished;
    public EffectTable textEffects;
    /**
     * Player modes in which checkCollision tests an actor found by id; any other mode skips the
     * actor test.
     */
    public int[] triggerTypes;
    /**
     * Player mode saved at the last actor collision test. It starts at 0, and enterStory uses
     * action state 0 for modes 0, 8 and 1 and action state 20 for every other mode.
     */
    private byte lastType;
    /**
     * isSelected reports selected only for this id; Integer.MIN_VALUE marks that no id is
     * selected.
     */
    public int selectedId;
    public boolean selected;
    /**
     * Set by pickRandomEvent when its "null" entry is drawn, so that advanceStory returns true at
     * once; enterStory clears it.
     */
    private boolean ended;
    /**
     * Id waiting for the second step of checkTrigger; Integer.MIN_VALUE means nothing is pending.
     */
    private int pendingId;
    /**
     * Counts held polls for cases 1 and 3 of isKeyPressed, and both cases share it; it is reset
     * only when it reaches 3.
     */
    private byte pressCount;
    /**
     * True after setIdleFlag is called with 0.
     */
    public boolean idle;

    /**
     * selectedId and pendingId start at Integer.MIN_VALUE rather than -1, because -1 stands for
     * the player in several lookups.
     */
    public Grid(Config game) {
        dialogBox = new TextRenderer(PointMenuScreen.lineHeight, 0, 1);
        triggerTypes = new int[] {0, 20, 19, 8, 22, 9, 10, 1};
        selectedId = Integer.MIN_VALUE;
        pendingId = Integer.MIN_VALUE;
        this.game = game;
        textEffects = new EffectTable();
    }

    /**
     * Converts the grid point to pixels and hands it to createEnemy; the frameCount increment
     * happens before the conversion and does not depend on the arguments.
     */
    public final void spawnMonster(int id, int code, int x, int y, int range, int spawnIndex) {
        frameCount++;

        int pixelX = gridToX(x);
        int pixelY = gridToY(y);

        game.createEnemy(id, code, pixelX, pixelY, range, spawnIndex);
    }

    /**
     * An id of -1 does not create a unit: it starts a battle at the converted point and returns.
     * Every other id gets a new Actor that goes into one of four lists chosen by poolType.
     */
    public final void spawnUnit(int id, int resId, int x, int y, int sub, String name, int category, int poolType) {
        int pixelX = gridToX(x);
        int pixelY = gridToY(y);

        if (id == -1) {
            game.enterBattle(pixelX, pixelY);
            return;
        }

        Actor actor;

        (actor = new Actor()).x = pixelX;
        actor.y = pixelY;
        actor.category = category;
        actor.id = id;
        // A null name is replaced by a fixed default string, so actor.name is never null.
        if (name == null) name = "未命名";
        actor.name = name;


        // The [1] slot is read only after the resId and category checks pass, so for resId -1 or
        // category 1 it does not matter what the array holds there.
        String[] unitInfo = game.findNpcPath(resId);
        // Res id -1 and category 1 get no animation, so halfWidth and height keep their defaults.
        if (resId != -1 && category != 1 && unitInfo[1] != null) {
            actor.animation = DrawUtil.newAnimation(Config.loadEnemySprites(unitInfo, true));
            // For animated units, sub is the starting sequence. For category 1 it is stored as the
            // mode instead, further below.
            actor.animation.setSequence(sub, (byte) 0);
            // Reads frame attributes only when the animation has parts, so the size stays at its
            // defaults for an empty animation.
            if (actor.animation.partCount() > 0) {
                // halfWidth holds half the frame width, and height holds the frame height.
                actor.halfWidth = actor.animation.framePartAttr(0, 0, 0, (byte) 4) >> 1;
                actor.height = actor.animation.framePartAttr(0, 0, 0, (byte) 5);
            }
        }


        if (category == 1) {
            actor.mode = (byte) sub;
        }

        // poolType 0 to 3 picks frontActors, backActors, mapLayerActors or overlayActors. Any
        // other value leaves the actor in no list.
        switch (poolType) {
            case 0:
                game.frontActors.add(actor);
                return;
            case 1:
                game.backActors.add(actor);
                return;
            case 2:
                game.mapLayerActors.add(actor);
                return;
            case 3:
                game.overlayActors.add(actor);
        }
    }

    public static int gridToY(int row) {
        // Every grid-to-pixel conversion here goes through gridToX and gridToY. A grid point maps
        // to DrawUtil's cell origin plus 8 across and 15 down, the anchor that all spawns and
        // moves share.
        return DrawUtil.cellToPixelY(row) + 16 - 1;
    }

    public static int gridToX(int col) {
        return DrawUtil.cellToPixelX(col) + 8;
    }

    /**
     * Builds a Fixture for blockList. speed decides whether it starts at rest, and centerX keeps
     * the spawn x as the middle of its range.
     */
    public final void spawnFixture(int id, int type, int x, int y, int rangeTiles, int speed) {
        int pixelX = gridToX(x);
        int pixelY = gridToY(y);

        Fixture fixture;

        (fixture = new Fixture()).id = id;
        fixture.type = type;
        fixture.x = pixelX;
        fixture.y = pixelY;
        fixture.speed = speed;
        fixture.centerX = pixelX;
        // rangeTiles is scaled by 16. For example, 3 gives a range of 48.
        fixture.range = rangeTiles * 16;
        // Speed 0 gives state 0. Any other speed gives state 8 with moveDirection 2.
        if (speed == 0) {
            fixture.state = 0;
        } else {
            fixture.state = 8;
            fixture.moveDirection = 2;
        }

        String[] unitInfo = game.findNpcPath(type);
        // unitInfo[1] is used directly as the file name, so findNpcPath must supply it for every
        // type spawned here.
        fixture.animation = DrawUtil.loadAnimation("/enemy/" + unitInfo[1]);
        fixture.halfWidth = fixture.animation.framePartAttr(0, 0, 0, (byte) 4) >> 1;
        fixture.height = fixture.animation.framePartAttr(0, 0, 0, (byte) 5);


        // removeById looks fixtures up in blockList, so a fixture added here can be removed by its
        // id.
        game.blockList.add(fixture);
    }

    public final void spawnEffect(int effectId, int npcCode, int x, int y, int effectType) {
        int pixelX = gridToX(x);
        int pixelY = gridToY(y);
        game.spawnEffect(effectId, npcCode, pixelX, pixelY, effectType);
    }

    public final void removeById(int id) {
        // Each list is searched in a fixed order and only the first match is removed. The id is
        // compared against the id field of each entry.
        game.alpha = Integer.MAX_VALUE;
        // Lists are tried in this order: units, frontActors, backActors, mapLayerActors,
        // overlayActors, blockList, boxList. wallList, projectiles, pickupItems, savePoints and
        // backdrops are not searched here.
        Monster monster = null;

        for (int i = 0; i < game.units.size; i++) {

            if ((monster = (Monster) game.units.get(i)).id == id) {

                game.units.removeAt(i);
                return;
            }
        }

        Actor actor = null;

        for (int i = 0; i < game.frontActors.size; i++) {

            if ((actor = (Actor) game.frontActors.get(i)).id == id) {

                game.frontActors.removeAt(i);
                return;
            }
        }

        for (int i = 0; i < game.backActors.size; i++) {

            if ((actor = (Actor) game.backActors.get(i)).id == id) {

                game.backActors.removeAt(i);
                return;
            }
        }

        for (int i = 0; i < game.mapLayerActors.size; i++) {

            if ((actor = (Actor) game.mapLayerActors.get(i)).id == id) {

                game.mapLayerActors.removeAt(i);
                return;
            }
        }

        for (int i = 0; i < game.overlayActors.size; i++) {

            if ((actor = (Actor) game.overlayActors.get(i)).id == id) {

                game.overlayActors.removeAt(i);
                return;
            }
        }

        Fixture fixture = null;

        for (int i = 0; i < game.blockList.size; i++) {

            if ((fixture = (Fixture) game.blockList.get(i)).id == id) {

                game.blockList.removeAt(i);
                return;
            }
        }

        MapObject object = null;

        for (int i = 0; i < game.boxList.size; i++) {

            if ((object = (MapObject) game.boxList.get(i)).id == id) {

                game.boxList.removeAt(i);
                return;
            }
        }
    }

    /**
     * Id -1 addresses the player's animation. Otherwise it searches frontActors, then backActors,
     * then units, and changes only the first match. If nothing matches, nothing happens.
     */
    public final void setUnitAnimation(int id, int sequence, int frame, int mode) {
        if (id == -1) {
            game.player.animation.setSequenceAndFrame(sequence, frame, (byte) mode);
            return;
        }

        Actor actor = null;

        for (int i = 0; i < game.frontActors.size; i++) {

            if ((actor = (Actor) game.frontActors.get(i)).id == id) {

                actor.animation.setSequenceAndFrame(sequence, frame, (byte) mode);
                return;
            }
        }

        for (int i = 0; i < game.backActors.size; i++) {

            if ((actor = (Actor) game.backActors.get(i)).id == id) {

                actor.animation.setSequenceAndFrame(sequence, frame, (byte) mode);
                return;
            }
        }

        Monster monster = null;

        for (int i = 0; i < game.units.size; i++) {

            if ((monster = (Monster) game.units.get(i)).id == id) {

                monster.animation.setSequenceAndFrame(sequence, frame, (byte) mode);
                return;
            }
        }
    }

    public final void placeItem(int col, int row, int layer) {
        // The key is derived from the position and layer. It is stored as its decimal string, so a
        // key of 1203 is recorded as "1203".
        int tileType = game.pickupKey(col, row, layer);
        // A tile type is recorded and added only when indexOfPickupKey returns Integer.MIN_VALUE
        // for it.
        if (game.indexOfPickupKey(tileType) != Integer.MIN_VALUE) return;
        game.collectedPickups.add(String.valueOf(tileType));
        addItem(col, row, layer, tileType);
    }

    /**
     * Builds a pickup at the grid point. Its size comes from the player's own animation at frame
     * 59 plus layer, so layer 2 reads frame 61, and tileId is stored as saveId.
     */
    public final void addItem(int col, int row, int layer, int tileId) {
        int drawX = gridToX(col);
        int drawY = gridToY(row);

        MapObject item;
        (item = new MapObject()).kind = layer;
        item.x = drawX;
        item.y = drawY;
        item.row = row;
        item.col = col;
        item.saveId = tileId;
        // halfWidth is half of attribute 4, rounded down, and height is attribute 5 of the same
        // frame.
        item.halfWidth = game.player.animation.framePartAttr(59 + item.kind, 0, 0, (byte) 4) >> 1;
        item.height = game.player.animation.framePartAttr(59 + item.kind, 0, 0, (byte) 5);

        game.pickupItems.add(item);
    }

    public final void triggerEvent(int id) {
        game.triggerEvent(id);
    }

    public final void startTimer(int activate, int length) {
        // Rounds length up in steps of 12, with at least one step, then scales by oneSecond. For
        // example, length = 30 gives (2 + 1) * oneSecond, and length = 0 gives one oneSecond.
        timer = (length / 12 + 1) * DrawUtil.oneSecond;
        timerReset = timer;
        // Any nonzero activate makes the timer active, so 1 and -5 have the same effect.
        active = activate != 0;
    }

    public final boolean tickTimer() {
        // Keeps counting below zero while state is not 0. The timer only expires, and returns
        // true, on a tick where state is 0.
        timer--;
        if (timer <= 0) {
            if (game.state == 0) {
                active = false;
                game.timerBarImage = null;
                return true;
            }
        }

        return false;
    }

    public final void createLevel(String mapName, String mapFullName, int index, int mapType) {
        game.createLevel(mapName, mapFullName, index, mapType);
    }

    /**
     * The old file name is saved in mapName before the new one is stored, and the scene moves to
     * state 29. setStoryIndex checks for state 29 and defers its index while in it.
     */
    public final void changeMap(String name) {
        mapName = game.mapFileName;
        game.mapFileName = name;
        locked = false;
        // The player's facing is copied into stageMode only when a player exists; otherwise
        // stageMode keeps its old value.
        if (game.player != null) {
            game.stageMode = game.player.facing;
        }
        game.setSceneState((byte) 29);
    }

    /**
     * Keeps the raw text as well as giving it to dialogBox, because startBattle and showScript use
     * dialogText later.
     */
    public final void setDialogText(String content) {
        dialogBox.setText(content);
        dialogText = content;
    }

    public final void showDialog(String title, int width, int pos, int duration, int speed) {
        // The width argument is passed to loadTextFromStore as its decimal string, along with the
        // fixed dialog file; startBattle passes its textId here.
        dialogBox.loadTextFromStore(title, 3, String.valueOf(width), "/dialog/dialog.wp");


        // Replace the 'X' placeholder with the prefix and suffix names
        int xPos;
        // Only the first 'X' is replaced. If both the title and the hero name equal the fixed "无"
        // string, text stays null and the 'X' is left in place.
        if ((xPos = this.findPlaceholder()) != -1) {
            String text = null;
            if (!game.heroTitle.equals("无")) {
                text = game.heroTitle;
            }

            if (!Config.heroName.equals("无")) {
                if (text == null) text = Config.heroName;
                else text += Config.heroName;
            }

            if (text != null) {
                // Example: text of length 10 with 'X' at 4 and a name of length 3 gives a new
                // array of length 12. The first copy fills slots 0 to 9, the name goes into 4 to
                // 6, and the second copy moves the original 5 to 9 into 7 to 11.
                char[] t = new char[this.dialogBox.text.length + text.length() - 1];
                System.arraycopy(this.dialogBox.text, 0, t, 0, this.dialogBox.text.length);

                for (int i = 0; i < text.length(); ++i) {
                    t[xPos + i] = text.charAt(i);
                }

                System.arraycopy(this.dialogBox.text, xPos + 1, t, xPos + text.length(), this.dialogBox.text.length - xPos - 1);
                this.dialogBox.text = null;
                this.dialogBox.text = t;

                // A tag whose range contains the placeholder has its end pushed out by the name
                // length minus one, so it still covers the inserted name.
                for (int i = 0; i < this.dialogBox.tagStarts.length; ++i) {
                    if (this.dialogBox.tagStarts[i] <= xPos && xPos <= this.dialogBox.tagEnds[i]) {
                        this.dialogBox.tagEnds[i] += text.length() - 1;
                    }
                }

                this.dialogBox.textLength = this.dialogBox.text.length;
            }
        }

        // Layout runs after the replacement, so line breaks are computed from the final text.
        dialogBox.layout(PointMenuScreen.font, speed, pos, duration);
    }

    /**
     * Returns the index of the first uppercase 'X' in dialogBox.text, or -1 if there is none;
     * lowercase 'x' does not count.
     */
    private int findPlaceholder() {

        for (int i = 0; i < dialogBox.text.length; ++i) {
            if (dialogBox.text[i] == 'X') {
                return i;
            }
        }

        return -1;
    }

    /**
     * Only frontActors and then backActors are searched, and only the first actor with the id gets
     * the scripts; an id with no match is ignored.
     */
    public final void setDialogScripts(int id, int[][][] scripts) {
        Actor unit = null;

        for (int i = 0; i < game.frontActors.size; i++) {

            if ((unit = (Actor) game.frontActors.get(i)).id == id) {

                unit.dialogScripts = scripts;
                return;
            }
        }

        for (int i = 0; i < game.backActors.size; i++) {

            if ((unit = (Actor) game.backActors.get(i)).id == id) {

                unit.dialogScripts = scripts;
                return;
            }
        }

    }

    public final void showScript(int[][] data) {
        game.showScript(dialogText, data);
    }


    /**
     * Only game state 35 counts as busy here; every other state returns true.
     */
    public final boolean isNotBusy() {
        return game.state != 35;
    }

    public final boolean isMode(int sub) {
        return game.colorIndex == sub;
    }

    /**
     * When out of play, the colour index changes at once and the role images are reloaded.
     * Otherwise, if the value differs, action state 36 starts, and isFormSwitchDone stays false
     * while the player's mode is 36.
     */
    public final void setMode(int sub) {
        if (game.isOutOfPlay()) {
            game.colorIndex = (byte) sub;
            game.player.animation.sprite = game.loadRoleImages();
        }
        else if (game.colorIndex != sub) game.applyActionState((byte) 36);
    }

    public final boolean isFormSwitchDone() {
        return game.player.mode != 36;
    }

    /**
     * Actors are looked up first and monsters second, so an id found among actors never moves a
     * monster. The camera follows the moved object only when it is the current focus.
     */
    public final void moveObject(int id, int x, int y) {
        int pixelX = gridToX(x);
        int pixelY = gridToY(y);
        Actor actor;
        Monster sprite;

        if ((actor = game.findActorById(id)) != null) {
            actor.x = pixelX;
            actor.y = pixelY;

            // For the player, id -1, the camera follows when the focus is -1 or unset
            // (Integer.MIN_VALUE), and it is set from game.player's position.
            if (id == -1 && (game.npcController.currentId == -1 || game.npcController.currentId == Integer.MIN_VALUE)) {
                game.level.setCamera(game.player.x, game.player.y);
            } else if (game.npcController.currentId == actor.id) {
                game.level.setCamera(actor.x, actor.y);
            }
        } else if ((sprite = game.findMonsterById(id)) != null) {

            sprite.x = pixelX;
            sprite.y = pixelY;

            if (game.npcController.currentId == sprite.id) {
                game.level.setCamera(sprite.x, sprite.y);
            }
        }
    }

    /**
     * Moves actors only and leaves the camera alone. When the player moves with the focus at -1 or
     * unset, the scene goes to state 45.
     */
    public final void updateUnitPos(int id, int x, int y) {
        int pixelX = gridToX(x);
        int pixelY = gridToY(y);

        Actor actor;


        if ((actor = game.findActorById(id)) != null) {
            actor.x = pixelX;
            actor.y = pixelY;

            if (id == -1 && (game.npcController.currentId == -1 || game.npcController.currentId == Integer.MIN_VALUE)) {
                game.setSceneState((byte) 45);
            }
        }
    }

    public final void setPortrait(int id, int sub, int offsetY) {
        // The emote frames are loaded once and shared; each call still creates a fresh animation
        // from them.
        if (game.emoteFrames == null) {
            game.emoteFrames = DrawUtil.openResource("/role/phiz");
        }

        Actor actor;
        Monster sprite;

        // Actors are tried before monsters. offsetY is stored as emoteTimer on whichever one is
        // found.
        if ((actor = game.findActorById(id)) != null) {

            actor.emote = DrawUtil.newAnimation(game.emoteFrames);
            actor.emote.setSequence(sub, (byte) 0);
            actor.emoteTimer = offsetY;
        } else if ((sprite = game.findMonsterById(id)) != null) {

            sprite.emote = DrawUtil.newAnimation(game.emoteFrames);
            sprite.emote.setSequence(sub, (byte) 0);
            sprite.emoteTimer = offsetY;
        }
    }

    public final void startBattle(int textId, int interval, int kind) {
        // Only starts when no banner is counting down (delay 0) and the game is not in state 33 or
        // 35. Otherwise the call does nothing.
        if (this.delay == 0 && game.state != 33 && game.state != 35) {
            this.delay = interval;
            this.delayReset = interval;
            this.kind = kind;
            if (kind != 0) {
                game.pixySprite = DrawUtil.loadAnimation("/enemy/pixy");
                game.pixySprite.setSequence(1, (byte) 0);
            }

            // dialogText is the title, textId goes on as the width key, and the fixed 160,
            // bannerHeight - 5 and 1 reach layout as pos, duration and speed.
            showDialog(dialogText, textId, 160, Config.bannerHeight - 5, 1);
            shownLines = 1;
        }
    }

    /**
     * Meant to be called once per frame. It draws nothing while specialScene is nonzero or the
     * player's mode is 16 or 17.
     */
    public final void updateBattle() {
        if (Config.specialScene == 0 && game.player.mode != 16 && game.player.mode != 17) {
            this.delay--;
            int x = 60;
            // kind 1 draws the box at (50, 50); any other kind draws it at (60, 320 -
            // bannerHeight). The text is inset 5 pixels right and 5 down.
            int y = this.kind == 1 ? 50 : 320 - Config.bannerHeight;
            if (this.kind == 1) {
                x -= 10;
            }

            game.drawBox(x, y, 180, Config.bannerHeight, 2);
            dialogBox.draw(GameManager.graphics, this.shownLines, x + 5, y + 4 + 1);
            if (this.delay == 0 && this.shownLines < dialogBox.lineCount) {
                this.shownLines++;
                this.delay = this.delayReset;
            }
            return;

        }
    }

    /**
     * Setting delay to 0 lets the next startBattle call show a new banner.
     */
    public final void resetDelay() {
        delay = 0;
    }

    /**
     * finished is only cleared and read in Grid; nothing here sets it to true.
     */
    public final void clearDone() {
        finished = false;
    }

    public final boolean isDone() {
        return finished;
    }

    public final void refresh() {
        game.countFinishedStory();
    }

    public final void clearTextEffectDirty(int id) {
        textEffects.clearDirty(id);
    }

    /**
     * Effects 1 and 2 are both stored as effect 1, and after either one the table ends up enabled.
     * Any other effect is stored as given and leaves enabled unchanged.
     */
    public final void addTextEffect(int slot, int effect, int duration, int alpha) {
        if (effect != 1 && effect != 2) {
            textEffects.addEntry(slot, effect, duration, alpha);
        } else {
            textEffects.addEntry(slot, 1, duration, alpha);
        }

        if (effect == 1 || effect == 2) {
            if (effect == 1) {
                textEffects.enabled = false;
            }

            textEffects.enabled = true;
        }

    }

    public final void removeTextEffect(int id) {
        textEffects.removeEntry(id);
    }

    public final void setTextEffectState(int entryId, int state) {
        textEffects.setState(entryId, state);
    }

    /**
     * Returns false while the player's mode is 12, 13, 15, 16 or 17. Otherwise state is cast to
     * byte before comparing, so 300 compares as 44.
     */
    public final boolean isTextEffectState(int slot, int state) {
        if (game.player.mode != 16 && game.player.mode != 17 && game.player.mode != 12 && game.player.mode != 13 && game.player.mode != 15) {
            return textEffects.getState(slot) == (byte) state;
        } else {
            return false;
        }
    }

    public final boolean isTextEffectDirty(int id) {
        return textEffects.isDirty(id);
    }

    /**
     * Two nulls count as a match; a null name never matches a non-null mapName.
     */
    public final boolean isMapNamed(String name) {
        if (name == null && mapName == null) {

            return true;
        } else {
            return mapName != null && mapName.equals(name);
        }
    }

    public final boolean checkEventValue(int eventId, int value) {
        return game.levelLoader.checkFlag(eventId, value);
    }

    public final boolean checkScriptEventValue(String script, int eventId, int value) {
        return game.levelLoader.checkState(script, eventId, value);
    }

    /**
     * Converts the grid corners to pixels, and the box size is their pixel difference. If the id
     * is an actor but the player's mode is not a trigger type, the code goes on to look the same
     * id up among monsters.
     */
    public final boolean checkCollision(int id, int minX, int minY, int maxX, int maxY) {
        int pixelMinX = gridToX(minX);
        int pixelMinY = gridToY(minY);
        int pixelMaxX = gridToX(maxX);
        int pixelMaxY = gridToY(maxY);
        Actor actor;
        Monster sprite;

        if ((actor = game.findActorById(id)) != null && isTriggerType(game.player.mode)) {
            // Saved before the overlap test, so enterStory sees this mode even when the boxes do
            // not overlap.
            lastType = game.player.mode;
            // halfWidth is half the frame width, so halfWidth << 1 gives back the width rounded down
            // to even. For example, width 21 gives halfWidth 10 and a box 20 wide, centred on
            // x and ending at y.
            return BinaryUtil.rectsOverlap(actor.x - actor.halfWidth, actor.y - actor.height, actor.halfWidth << 1, actor.height, pixelMinX, pixelMinY, pixelMaxX - pixelMinX, pixelMaxY - pixelMinY);
        } else {
            return (sprite = game.findMonsterById(id)) != null && BinaryUtil.rectsOverlap(sprite.x - sprite.halfWidth, sprite.y - sprite.height, sprite.halfWidth << 1, sprite.height, pixelMinX, pixelMinY, pixelMaxX - pixelMinX, pixelMaxY - pixelMinY);
        }
    }

    /**
     * Returns false while blockCounter or messageTimer is nonzero. Otherwise the mode must appear
     * in triggerTypes, so mode 19 passes and mode 2 does not.
     */
    private boolean isTriggerType(byte mode) {
        if (game.blockCounter == 0 && game.messageTimer == 0) {
            for (int i = 0; i < triggerTypes.length; i++) {
                if (mode == triggerTypes[i]) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * True only when not locked, the id equals selectedId and selected is set.
     */
    public final boolean isSelected(int id) {
        if (locked) {
            return false;
        } else if (id == selectedId) {
            return this.selected;
        } else {
            return false;
        }
    }

    /**
     * Does nothing unless selected is true, so an unselected selectedId is left as it is.
     */
    public final void clearSelection() {
        if (selected) {
            selected = false;
            selectedId = Integer.MIN_VALUE;
        }
    }

    /**
     * ended is cleared and the scene set to 33 before anything else. The two branches differ only
     * in the action state: 20 for most last modes, 0 when lastType is 0, 8 or 1.
     */
    public final void enterStory(String id) {
        ended = false;
        game.setSceneState((byte) 33);
        if (lastType != 0 && lastType != 8 && lastType != 1) {
            game.applyActionState((byte) 20);

            Monster o = null;

            for (int i = 0; i < game.units.size; i++) {
                // Every monster except those with action 9 is put back to action 0.
                if ((o = (Monster) game.units.get(i)).action != 9) {
                    game.monsterBrain.setAction(o, (byte) 0);
                }
            }

            // After loading, the banner delay, the selection and the camera are reset, so no
            // leftover banner blocks startBattle during the story.
            game.storyPlayer.load("/story/" + id);
            resetDelay();
            clearSelection();
            game.refocusCamera();
        } else {
            game.applyActionState((byte) 0);
            Monster x = null;

            for (int i = 0; i < game.units.size; i++) {
                if ((x = (Monster) game.units.get(i)).action != 9) {
                    game.monsterBrain.setAction(x, (byte) 0);
                }
            }

            game.storyPlayer.load("/story/" + id);
            resetDelay();
            clearSelection();
            game.refocusCamera();
        }
    }

    /**
     * Call each frame until it returns true. When the story player finishes, the story ends,
     * gameOver is set and the finished-story count is refreshed; until then each call advances the
     * story one tick.
     */
    public final boolean advanceStory() {
        if (ended) {
            return true;
        } else if (game.storyPlayer.isFinished()) {
            endStory();
            clearSelection();
            game.refocusCamera();
            game.gameOver = true;
            game.countFinishedStory();
            return true;
        } else {

            game.storyPlayer.tick();
            return false;
        }

    }

    /**
     * Sets cutscenePhase to 2 after flushing the screen and releases the resource named by the NPC
     * controller's text.
     */
    public final void endStory() {
        Config.flushScreen();
        game.cutscenePhase = 2;
        dialogBox.removeResource(game.npcController.text);

    }

    /**
     * Only the first "null" entry is noted, and every entry before it must be non-null because
     * equals is called on it. Example: for {"a", "null", "b"} a draw of 1 sets ended, and 0 or 2
     * enters that story.
     */
    public final void pickRandomEvent(String[] pool) {
        Config.flushScreen();
        int nullIndex = -1;


        for (int i = 0; i < pool.length; i++) {
            if (pool[i].equals("null")) {
                nullIndex = i;
                break;
            }
        }

        int pick;

        if ((pick = BinaryUtil.randomInt(0, pool.length - 1)) == nullIndex) {
            ended = true;
            return;
        }

        enterStory(pool[pick]);
    }

    public final void setStoryIndex(int index) {
        // In state 29, which changeMap sets, the index is kept in pendingDepth instead of being
        // applied at once.
        if (game.state == 29) {
            game.pendingDepth = index;
        } else {
            game.setStoryIndex(index);
        }
    }

    public final void playMusic(int musicId) {
        game.playMusic(musicId);
    }

    /**
     * Succeeds when the drawn value is at most percent, so percent 30 passes on draws 0 through
     * 30.
     */
    public final boolean rollChance(int percent) {
        if (BinaryUtil.randomInt(0, 100) <= percent) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean checkTrigger(int id) {
        // Works in two steps. A call that sees key 256 near a matching ally only records pendingId
        // and returns false. A later call for the same id returns true once pendingTicks is no
        // longer positive, and clears pendingId.
        if (this.pendingId == id && game.pendingTicks <= 0) {
            this.pendingId = Integer.MIN_VALUE;
            return true;
        } else if ((game.player.mode == 0 || game.player.mode == 19) && Config.hasFlag(256) && !game.isBusy()) {

            Actor actor = null;

            for (int i = 0; i < game.backActors.size; i++) {
                if (isActiveUnit(actor = (Actor) game.backActors.get(i))
                        && actor.id == id
                        && Config.inRange(actor.x, actor.y, 16, 16)) {
                    // On maps starting with "020101", ally 51 is turned away while item 2 (the full
                    // game) is not bought: the purchase screen (state 50) opens for item 2 and
                    // nothing is left pending.
                    if (game.mapFileName.startsWith("020101") && id == 51 && Config.canAdvance && Config.pageStatus[2][4] == 0) {
                        game.setState((byte) 50, 2);
                        this.pendingId = Integer.MIN_VALUE;
                        return false;
                    }

                    // Units with rows 1 also set pendingTicks, which holds back the true result from
                    // the pending step.
                    if (actor.category == 1) {
                        game.applyActionState((byte) 34);
                        game.pendingTicks = DrawUtil.oneSecond;
                        game.cameraShake.reset(game.player.x - WorldMap.cameraX, game.player.y - WorldMap.cameraY - 35, 16777215);
                    }

                    // Recording the id here is what lets a later call with the same id return
                    // true.
                    this.pendingId = actor.id;
                    return false;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Categories 1 and 2 count as active; every other category is skipped by checkTrigger.
     */
    private static boolean isActiveUnit(Actor actor) {
        return actor.category == 1 || actor.category == 2;
    }

    /**
     * Stage n sets bit n - 1, so stage 3 sets bit 2 (value 4). Stage 0 shifts by -1, which Java
     * masks to 31.
     */
    public final void unlockStage(int stageId) {
        game.chapterMenu.unlockedChapter = stageId;
        game.unlockMask |= 1 << stageId - 1;
    }

    public final void openMenu() {
        game.setSceneState((byte) 38);
    }

    /**
     * Shows a message timer and loads the history text for id from one of several files. The
     * layout width shrinks as the banner image gets wider.
     */
    public final void showHistory(int id) {
        game.loadUiImages();
        delay = 0;
        game.messageTimer = (byte) DrawUtil.twoSeconds;
        game.deathMessage = "解读信息中。。。";
        game.messageDots = 0;

        game.unlockAchievement(id);

        // Five ids share each file. For example, id 12 gives (11 % 1000) / 5 = 2 and loads
        // history_03.txt, and id 1001 goes back to history_01.txt.
        int historyIndex = (id - 1) % 1000 / 5;
        String path = "/data/history/history_0" + (historyIndex + 1) + ".txt";
        dialogBox.loadTextFromJar(path, 3, String.valueOf(id));
        // Example: a banner image 200 wide gives iconSpace 40 and a layout width of 160 - 40 =
        // 120.
        int iconSpace = 240 - game.bannerImage.getWidth();
        dialogBox.layout(PointMenuScreen.font, 4, 160 - iconSpace, 200);
        // Text 195 or more pixels tall switches to mode 8 and starts scrolling from the top.
        if (dialogBox.getTotalHeight() >= 195) {
            dialogBox.mode = 8;
            dialogBox.resetScroll();
        }
    }


    /**
     * True once storyCount has reached id; equal counts pass.
     */
    public final boolean hasEnough(int id) {

        if (game.storyCount >= id) return true;
        else return false;
    }


    /**
     * This query and the nine after it, through isFlying, return false whatever the state, so a
     * script condition on any of them never holds.
     */
    public final boolean isHidden() {
        return false;
    }

    public final boolean isLocked() {
        return false;
    }

    public final boolean isBlocked() {
        return false;
    }

    public final boolean isFull() {
        return false;
    }

    public final boolean isEmpty() {
        return false;
    }

    public final boolean isReady() {
        return false;
    }

    public final boolean isOver() {
        return false;
    }

    public final boolean isPaused() {
        return false;
    }

    public final boolean isDead() {
        return false;
    }

    public final boolean isFlying() {
        return false;
    }


    /**
     * halfWidth is fixed at 16 before addLight runs, because addLight positions the light and
     * measures the ground from it. Every light goes into wallList, which isLightState searches.
     */
    public final void spawnLight(int id, int type, int x, int y, int state) {
        int pixelX = gridToX(x);
        int pixelY = gridToY(y);

        Fixture fixture;
        (fixture = new Fixture()).id = id;
        fixture.type = type;
        fixture.x = pixelX;
        fixture.y = pixelY;
        fixture.halfWidth = 16;
        fixture.animation = DrawUtil.newAnimation(Config.loadEnemySprites(game.findNpcPath(type), true));
        // initItem receives the state; only state 0 also gets a light and its warm-up below.
        Config.initItem(fixture, state);
        if (state == 0) {
            this.addLight(fixture);
            AnimatedSprite.drawPath = false;
            if (fixture.light != null) {
                // A new light is advanced 270 updates at once, only for state 0.
                // AnimatedSprite.drawPath is held false while this runs and set true again
                // afterwards.
                for (int i = 0; i < 270; ++i) {
                    fixture.light.update();
                }
            }
        }

        // Reset to true after every call, including those with a nonzero state that never cleared
        // it.
        AnimatedSprite.drawPath = true;
        game.wallList.add(fixture);
    }

    /**
     * Height is 76 plus the gap up to the first solid tile above, in steps of 5. Example: a gap of
     * 5 rows gives 5 * 16 / 5 = 16 and a height of 76 + 80 = 156. The light is made only when
     * noLight is false.
     */
    public final void addLight(Fixture fixture) {
        int until = findGroundRow(fixture.x - fixture.halfWidth, fixture.y - 76) * 16 / 5;
        fixture.height = 76 + until * 5;
        if (!Config.noLight) {
            fixture.light = new LightEffect(fixture.x - (fixture.halfWidth >> 1) + 1, fixture.y - 76 - 10, until);
        }
    }

    /**
     * Starts at the row from pixelToCellX(y) and column pixelToCellY(x), as passed to tileAt, and
     * climbs toward row 0. Example: a start row of 10 with the first non-empty tile at row 7 gives
     * 3, and if none is found the result is 12.
     */
    private static int findGroundRow(int x, int y) {

        for (int row = DrawUtil.pixelToCellX(y); row >= 0; --row) {
            if (!DrawUtil.isEmptyTile(DrawUtil.tileAt(row, DrawUtil.pixelToCellY(x)))) {
                return DrawUtil.pixelToCellX(y) - row;
            }
        }

        return DrawUtil.pixelToCellX(y) + 2;
    }

    /**
     * Only the first wallList entry with the id decides; later entries with the same id are never
     * checked.
     */
    public final boolean isLightState(int id, int state) {
        Fixture entry = null;

        for (int i = 0; i < game.wallList.size; i++) {
            if ((entry = (Fixture) game.wallList.get(i)).id == id) {
                if (entry.state == state) {
                    return true;
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Added to projectiles, which isStateEqual, setStatus and canMove search by id.
     * setItemAnimation receives state before the size is read from frame 0.
     */
    public final void spawnNpc(int id, int type, int x, int y, int state) {
        int pixelX = gridToX(x);
        int pixelY = gridToY(y);

        Fixture fixture;

        (fixture = new Fixture()).id = id;
        fixture.type = type;
        fixture.x = pixelX;
        fixture.y = pixelY;
        fixture.animation = DrawUtil.newAnimation(Config.loadEnemySprites(game.findNpcPath(type), true));
        Config.setItemAnimation(fixture, state);
        fixture.halfWidth = fixture.animation.framePartAttr(0, 0, 0, (byte) 4) >> 1;
        fixture.height = fixture.animation.framePartAttr(0, 0, 0, (byte) 5);
        game.projectiles.add(fixture);
    }

    /**
     * Builds a MapObject for savePoints, sized from frame 0 of the animation named by the code.
     */
    public final void spawnObject(int id, int code, int x, int y) {
        int pixelX = gridToX(x);
        int pixelY = gridToY(y);

        MapObject object;

        (object = new MapObject()).x = pixelX;
        object.y = pixelY;
        object.id = id;
        object.code = code;

        String[] unitInfo = game.findNpcPath(code);
        object.animation = DrawUtil.loadAnimation("/enemy/" + unitInfo[1]);
        object.halfWidth = object.animation.framePartAttr(0, 0, 0, (byte) 4) >> 1;
        object.height = object.animation.framePartAttr(0, 0, 0, (byte) 5);
        game.savePoints.add(object);
    }

    /**
     * Unlike the other spawns, the size is read from the frame the chosen sequence starts on, not
     * from frame 0, and the object goes into backdrops.
     */
    public final void spawnBackdrop(int id, int code, int x, int y, int sequence) {
        int pixelX = gridToX(x);
        int pixelY = gridToY(y);

        MapObject object;
        (object = new MapObject()).x = pixelX;
        object.y = pixelY;
        object.id = id;
        object.code = code;

        String[] unitInfo = game.findNpcPath(code);
        object.animation = DrawUtil.loadAnimation("/enemy/" + unitInfo[1]);
        object.animation.setSequence(sequence, (byte) 0);
        object.halfWidth = object.animation.framePartAttr(object.animation.frameIndex, 0, 0, (byte) 4) >> 1;
        object.height = object.animation.framePartAttr(object.animation.frameIndex, 0, 0, (byte) 5);
        game.backdrops.add(object);
    }

    public final boolean isStateEqual(int id, int sub) {
        Fixture actor;

        // The id must be present in projectiles, because the result is used without a null check.
        if ((actor = Config.findItemById(id, game.projectiles)).state == sub) {

            return true;
        } else {
            return false;
        }

    }

    /**
     * A status of 2 requested outside state 29 is stored as 3, which makes canMove return false
     * for that id.
     */
    public final void setStatus(int id, int mode) {
        Fixture actor = Config.findItemById(id, game.projectiles);
        // Outside state 29, status 2 is applied as 3.
        if (game.state != 29 && mode == 2) {
            mode = 3;
        }

        Config.setItemAnimation(actor, mode);
    }

    /**
     * While the intro is being skipped, true is returned before any lookup. Otherwise only state 3
     * blocks.
     */
    public final boolean canMove(int id) {
        if (game.skippingIntro) {
            return true;
        } else {
            Fixture actor;

            if ((actor = Config.findItemById(id, game.projectiles)).state != 3) {

                return true;
            } else {
                return false;
            }
        }

    }

    public final void toggleBgm(int id) {
        // Id 0 stops the level particles; any other id starts them with 90.
        if (id == 0) {
            game.level.stopParticles();
        } else {
            game.level.startParticles(90);
        }
    }

    public final void toggleVibrate(int id) {
        // Id 0 releases the world dust; any other id creates it.
        if (id == 0) {
            WorldMap.releaseDust();
        } else {
            WorldMap.initDust();
        }
    }

    /**
     * Sets the focus that moveObject follows; clearCameraFocus restores the unset value, which
     * moveObject treats like -1 for the player.
     */
    public final void setCameraFocus(int id) {
        game.npcController.setCurrentId(id);
    }

    public final void clearCameraFocus() {
        game.npcController.currentId = Integer.MIN_VALUE;
    }

    /**
     * counterId must be a valid index into autoFireFlags. Each call also copies ammo into
     * bufferStart, whatever the counter.
     */
    public final void countAction(int counterId) {
        game.autoFireFlags[counterId]++;
        // The counter at index 3 is capped at 3. Repeated calls therefore keep landing on case 3
        // and re-setting abilityFlags[8][0].
        game.autoFireFlags[3] = game.autoFireFlags[3] > 3 ? (byte) 3 : game.autoFireFlags[3];
        game.bufferStart = game.ammo;
        // Counter 2 sets abilityFlags[2][0]. For counter 3, a count of 2 sets abilityFlags[6][0]
        // and a count of 3 sets abilityFlags[8][0], so the third call with id 3 sets the latter
        // and a count of 1 sets nothing.
        switch (counterId) {
            case 2:
                game.abilityFlags[2][0] = 1;
                return;
            case 3:
                switch (game.autoFireFlags[3]) {
                    case 2:
                        game.abilityFlags[6][0] = 1;
                        return;
                    case 3:
                        game.abilityFlags[8][0] = 1;
                        return;
                    default:
                }
            default:
        }
    }

    public final void enableInput() {
        game.active = true;
    }

    public final void disableInput() {
        game.active = false;
    }

    /**
     * True only when skyX sits exactly at the last screen, so for a map 960 wide skyX must be 720.
     */
    public final boolean isAtEnd() {
        return WorldMap.skyX == WorldMap.mapWidth - 240;
    }

    /**
     * Any nonzero type grants everything: the two countAction calls come first, then every
     * roleGrid and abilityFlags cell is set to 1 and the stats are reloaded. gold is only reset
     * for type 0.
     */
    public final void resetProgress(int type) {
        if (type == 0) {
            // Type 0 wipes all progress and leaves only abilityFlags[0][0] set.
            DrawUtil.clearByteGrid(game.roleGrid);
            DrawUtil.clearByteGrid(game.abilityFlags);
            DrawUtil.clearByteArray(game.autoFireFlags);
            game.abilityFlags[0][0] = 1;
            game.editMode = false;
            game.loadRoleStats();
            game.loadSkillStats();
            game.bufferStart = game.ammo;
            // The stats are reloaded after the flags are cleared, so they reflect the wiped state.
            game.gold = 0;

        } else {
            countAction(0);
            countAction(2);
            game.editMode = true;

            for (int i = 0; i < game.roleGrid.length; i++) {
                // Uses row 0's length for every row, so roleGrid and abilityFlags must be rectangular.
                for (int j = 0; j < game.roleGrid[0].length; j++) {
                    game.roleGrid[i][j] = 1;
                }
            }

            for (int i = 0; i < game.abilityFlags.length; i++) {
                for (int j = 0; j < game.abilityFlags[0].length; j++) {
                    game.abilityFlags[i][j] = 1;
                }
            }

            game.loadRoleStats();
            game.loadSkillStats();
            game.bufferStart = game.ammo;

        }
    }

    /**
     * Clears the flag that advanceStory sets when a story finishes.
     */
    public final void clearGameOver() {
        game.gameOver = false;
    }

    /**
     * Ids 0 and 2 test a press of key 32 and key 1. Ids 1 and 3 count held polls and return true
     * on every third one, e.g. on polls 3 and 6. The count is shared between them and is not reset
     * when the key is released.
     */
    public final boolean isKeyPressed(int id) {
        switch (id) {
            case 0:
                if (GameManager.keys.isPressed(32)) {
                    return true;
                }
                break;
            case 1:
                if (GameManager.keys.isHeld(32)) {
                    this.pressCount++;
                    if (this.pressCount == 3) {
                        this.pressCount = 0;
                        return true;
                    }
                }
                break;
            case 2:
                if (GameManager.keys.isPressed(1)) {
                    return true;
                }
                break;
            case 3:
                if (GameManager.keys.isHeld(1)) {
                    this.pressCount++;
                    if (this.pressCount == 3) {
                        this.pressCount = 0;
                        return true;
                    }
                }
        }

        return false;
    }

    /**
     * Ids 0 and 1 return true when any key is held but key 32 is not pressed, and ids 2 and 3 do
     * the same for key 1. Every other id returns false.
     */
    public final boolean isKeyTapped(int id) {
        switch (id) {
            case 0:
                if (GameManager.keys.isAnyHeld() && !GameManager.keys.isPressed(32)) {
                    return true;
                }
                break;
            case 1:
                if (GameManager.keys.isAnyHeld() && !GameManager.keys.isPressed(32)) {
                    return true;
                }
                break;
            case 2:
                if (GameManager.keys.isAnyHeld() && !GameManager.keys.isPressed(1)) {
                    return true;
                }
                break;
            case 3:
                if (GameManager.keys.isAnyHeld() && !GameManager.keys.isPressed(1)) {
                    return true;
                }
        }

        return false;
    }

    /**
     * Only a value of 0 makes idle true; any other value clears it.
     */
    public final void setIdleFlag(int value) {
        this.idle = value == 0;
    }
}
