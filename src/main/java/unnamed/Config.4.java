/*
 * Holds the game's object lists and drives each frame's drawing: map, units, projectiles, floating
 * numbers, rising labels, banners, screen shake and pan, and a staged intro sequence. Floating
 * numbers travel as triplets (animation, value string, kind string): sendMessage queues them in
 * pendingEvents or a target's openList, and drawNumberList parses and draws them until the
 * animation's timer ends. Shake is a cursor into shakeOffsets. startShake or checkStageClear sets
 * it, shakeScreen(false) applies one (x, y) pair before drawing, and shakeScreen(true) undoes it
 * and moves on, so the two calls must come in pairs. Most draw methods advance their animations
 * only when autoMode is -1 or 0, and some also when flashCount is nonzero. renderFrame swaps
 * GameManager.graphics onto backBuffer for part of the scene.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Config {
	public GameManager engine;
	public WorldMap level;

	public UiLayout player;

	public ChapterMenu actionBar;
	private PointMenuScreen camera;

	public ObjectList units = new ObjectList();

	public ObjectList items = new ObjectList();
	public ObjectList effects = new ObjectList();

	public ObjectList bulletList = new ObjectList();
	public ObjectList enemies = new ObjectList();

	public ObjectList items2 = new ObjectList();
	public ObjectList effects2 = new ObjectList();
	public ObjectList coinList = new ObjectList();
	public ObjectList projectiles = new ObjectList();

	public ObjectList clickedKeys = new ObjectList();

	public ObjectList messages = new ObjectList();

	public ObjectList hudText = new ObjectList();

	private ObjectList pendingEvents = new ObjectList();

	public ObjectList dialogs = new ObjectList();

	public TileMap hitNumberEffect;
	public Animation actionIcon;
	public Animation leachBloodEffect;

	public Animation banner;

	public Animation bossFrames;

	/**
	 * updateLoading sets this to 28 once loading finishes.
	 */
	public byte state = 51;

	public static byte difficulty;

	public OrbitRing cameraShake = new OrbitRing();

	public NpcController hud;
	public Grid fileStore;

	private boolean running = true;


	public static boolean gcEnabled = true;
	/**
	 * Read as consecutive (x, y) pairs; the shake ends only when the cursor equals the length
	 * exactly, so an even length is expected.
	 */
	private byte[] shakeOffsets;
	/**
	 * -1 means no shake is running; otherwise an even index into shakeOffsets that grows by 2 on
	 * each undo call.
	 */
	public static int lastAction = -1;
	private int frameTick;
	private int frameTime;
	/**
	 * Horizontal pan in pixels, moved one pixel toward zero per undo call and applied only while
	 * no shake is active.
	 */
	private int panOffset;
	/**
	 * Shared scratch buffer, cleared before each use; drawNumberList uses it only to count the
	 * digits of a value.
	 */
	public static StringBuffer numberBuffer = new StringBuffer();

	public int jitterX;

	public int jitterY;
	/**
	 * Each entry is a byte array whose element 0 is the frames left and element 1 an index into
	 * textTable.
	 */
	private ObjectList buffer;

	private String[] textTable;

	private int fadeTimer;

	private int cursorX;
	private int textLines;
	private static final int rowHeight = PointMenuScreen.lineHeight + 1;
	/**
	 * Ten pixels plus two rows, so contentWidth works out to exactly two row heights.
	 */
	private static final int menuSpacing = 10 + (rowHeight << 1);
	private static final int contentWidth = menuSpacing - 10;
	private int menuOffset;
	private int levelIdTimer;
	public Image backBuffer;
	private boolean loaded;
	private boolean bannerVisible;
	public boolean exiting;
	public Image bannerImage;
	public Image backButtonImage;
	private int animTick;
	private boolean bannerVisible2;
	/**
	 * Four ints, x, y, width and height, forming the rectangle that isColliding tests against; it
	 * must be filled before projectiles are drawn.
	 */
	public static int[] anchorY;
	public int attackRange;

	private int menuState;
	private int hitTimer;
	private int comboTimer;
	/**
	 * When nonzero, number and text sprites keep animating even when autoMode is neither -1 nor 0.
	 */
	public static int flashCount;
	public static boolean introActive;
	private int comboStep;
	private int endTimer;
	private int aimAngle;

	private int frameIndex;
	/**
	 * Each value picks a quarter-width column of shadowImage to draw for one character.
	 */
	private static int[] charIndices;
	/**
	 * Per-character vertical drop added during intro step 3; a character stops being drawn once
	 * its drop passes 293.
	 */
	private int[] charOffsets;
	private int autoMode;
	private int burstTimer;
	private boolean introPlayed;
	private Image clockImage;
	private Image shadowImage;
	private static final int HUD_WIDTH;
	private static final int HUD_HEIGHT;
	private static final int baseY;
	/**
	 * Vertical offset added to both parts of the panel drawn by drawPanel.
	 */
	public int barHeight;

	private boolean dialogOpen;

	/**
	 * Acts only while loaded is set. A call with true builds the screen, gives it a 240x320 back
	 * image and points GameManager.graphics at it. A later call with false switches state, enters
	 * the stage and loads images.
	 */
	private void updateLoading(boolean loading) {
		if (loaded) {
			if (loading) {
				camera = new PointMenuScreen(this);
				camera.backImage = BinaryUtil.createImage(240, 320);
				GameManager.graphics = camera.backImage.getGraphics();
				GameManager.graphics.setFont(PointMenuScreen.font);
				// Returning here leaves loaded set, so the follow-up call with false can still
				// finish the load.
				return;
			} else {
				// Proceed to the next state
				state = 28;
				enterStage(true);
				if (gcEnabled) {
					System.gc();
				}
				camera.loadImages();
			}
			// Clearing the flag turns every later call into a no-op until loaded is set again.
			loaded = false;
		}
	}

	private void drawTitleCard() {
		BinaryUtil.clearScreen(0x131313);
		// Shift binds looser than subtraction, so this is (240 - width) / 2; a 200-pixel banner
		// gives startX 20.
		final int startX = 240 - bannerImage.getWidth() >> 1;
		// animTick is the number of rows revealed from the top, so the banner unrolls downward as
		// it grows.
		BinaryUtil.drawRegionAt(bannerImage, 0, 0, bannerImage.getWidth(),
				animTick, (byte) 0, startX, 0);
		if (animTick == bannerImage.getHeight()) {
			// Shifts the origin so drawTitleBar draws relative to the banner; the call after it
			// undoes the shift.
			BinaryUtil.translate(startX, 0);
			final int startY = drawTitleBar("世界文化") + 5;
			BinaryUtil.translate(-startX, 0);
			fileStore.dialogBox.draw(GameManager.graphics, 1,
					40 + startX, startY);
			drawSoftKeys(backButtonImage);
		}
	}

	public final void checkStageClear() {
		// Runs only on map type 10 and only when no shake is running. The sequence starts at index
		// 6, skipping the first three pairs.
		if (level.mapType == 10 && lastAction == -1) {
			lastAction = 6;
        }
	}

	public final void startShake() {
		// A request made during a running shake is ignored. A new shake starts at pair 0 and drops
		// any pending pan.
		if (lastAction == -1) {
			lastAction = 0;
			panOffset = 0;
		}
	}

	/**
	 * Called with false before the scene is drawn and with true after it. For example, with 8
	 * offsets and the cursor at 6, the undo call moves it to 8, which equals the length, so it
	 * becomes -1 and the offset is reset.
	 */
	private void shakeScreen(boolean undo) {
		if (!undo) {
			// Handle forward direction
			if (lastAction != -1) {
				// Apply current shake position
				frameTick = shakeOffsets[lastAction];
				// The applied pair is kept in frameTick and frameTime so the undo call can
				// translate back by the same amount.
				frameTime = shakeOffsets[lastAction + 1];
				BinaryUtil.translate(frameTick, frameTime);
			}
		} else {
			// Handle reverse direction (undoing shake)
			if (lastAction != -1) {
				// Remove the effect of the previous shake
				BinaryUtil.translate(-frameTick, -frameTime);
				// Skip to next movement in the sequence
				lastAction += (byte) 2;
				lastAction = lastAction == shakeOffsets.length ? -1 : lastAction;
				// Reset offset when shake sequence complete
				if (lastAction == -1) {
					BinaryUtil.resetOffset();
				}
			}
		}
		// If no shake movements left, handle panning
		if (lastAction == -1) {
			panScreen(undo);
		}
	}

	/**
	 * Each undo call moves panOffset one pixel toward zero. A pan of 3 returns to rest after three
	 * frames, and the offset is reset at the last one.
	 */
	private void panScreen(boolean undo) {
		if (!undo) {
			// Forward pan - move by current panOffset
			if (panOffset != 0) {
				BinaryUtil.translate(panOffset, 0);
			}
		} else {
			// Backward pan - move opposite direction and step toward zero
			if (panOffset != 0) {
				// Remove current pan offset
				BinaryUtil.translate(-panOffset, 0);
			}
			// Negative pan offsets increment toward zero
			if (panOffset < 0) {
				panOffset++;
				if (panOffset == 0) {
					BinaryUtil.translate(0, 0);
				}
			}

			if (panOffset > 0) {
				panOffset--;
				if (panOffset == 0) {
					BinaryUtil.resetOffset();
				}
			}
		}
	}

	private void renderFrame() {
		// Clears the 240x293 play area before anything else is drawn.
		DrawUtil.drawFramedRect(0, 0, 240, 293, 0);
		Graphics previousGraphics;
		(previousGraphics = backBuffer.getGraphics()).setFont(PointMenuScreen.font);
		final Graphics backup = GameManager.graphics;
		// Until the graphics is restored, everything drawn through GameManager.graphics goes into
		// backBuffer rather than the screen.
		GameManager.graphics = previousGraphics;
		level.draw();
		drawUnits(true, WorldMap.cameraX, WorldMap.cameraY);
		drawWorld(true, WorldMap.cameraX, WorldMap.cameraY);
		GameManager.graphics = backup;
		drawBanner(GameManager.graphics, backBuffer, 0, 0);
		// The hero is drawn after the blit, directly on screen, so it stays on top of the buffered
		// scene.
		drawHero(true, WorldMap.cameraX, WorldMap.cameraY);
		BinaryUtil.clearTop();
		cameraShake.render();
		// When the banner is hidden and the player's font frame reaches 22, a white centre line is
		// drawn and the back buffer is released.
		if (!bannerVisible && player.font.frameIndex == 22) {
			DrawUtil.drawFramedRect(120, 0, 2, 293, 0xffffff);
			bannerVisible2 = false;
			backBuffer = null;
		}
		actionBar.drawTopBar();
	}

	/**
	 * Order sets layering. Projectiles, units and trees are drawn first, then the tile overlay and
	 * parallax strips cover them, followed by particles, scene, effects, banner, labels and
	 * numbers.
	 */
	private void drawWorld(boolean animate, int offsetX, int offsetY) {
		drawTextSprites(animate, offsetX, offsetY);
		drawEffects(animate, offsetX, offsetY);
		updateUnits(animate, offsetX, offsetY);
		level.drawTrees(offsetX, offsetY);
		// The tile overlay and parallax strips are skipped while the camera is locked.
		if (!WorldMap.cameraLocked) {
			switch (level.mapType) {
				case 8:
					WorldMap.tileMap.drawObject(GameManager.graphics, 4, 0, 0, offsetX, offsetY, 240, 293, 0);
					DrawUtil.tileHorizontally(level.layerImages[0], level.bgScrollX, 0);
					break;
				case 5:
				case 6:
					WorldMap.tileMap.drawObject(GameManager.graphics, 4, 0, 0, offsetX, offsetY, 240, 293, 0);
					break;
				default:
					// Map types other than 5, 6 and 8 use tile layer 2 instead of 4.
					WorldMap.tileMap.drawObject(GameManager.graphics, 2, 0, 0, offsetX, offsetY, 240, 293, 0);
					switch (level.mapType) {
						case 1:
							// The strip is offset by -cameraY so it scrolls vertically with the
							// camera.
							DrawUtil.tileHorizontally(level.layerImages[1], level.scrollX, -WorldMap.cameraY);
							break;
						case 0:
							DrawUtil.tileHorizontally(level.layerImages[2], level.bgScrollX, -WorldMap.cameraY);
							break;
					}
					break;
			}
		}
		level.drawParticles();
		WorldMap.updateDust();
		level.drawSun();

		// The scene is drawn whenever alerts are on, except when the player is in mode 16 during
		// intro step 1.
		if (level.alertsOn &&
				(player.mode != 16 || comboStep != 1)) {
			level.drawScene(player, units, offsetX, offsetY);
		}
		if (leachBloodEffect != null &&
				!isTimerDone(leachBloodEffect)) {
			leachBloodEffect.drawFrame(GameManager.graphics,
					player.cellWidth - offsetX, player.cellHeight - offsetY - 30);
			leachBloodEffect.update();
		}
		checkSkillTrigger();
		hud.tickAppear();
		drawBanner(animate, offsetX, offsetY);
		drawLabelList(messages, animate, player.cellWidth - 10 - (player.padding >> 1) - offsetX + 18, player.cellHeight - player.columns - offsetY - 7 - 20 + 55);
		drawNumberList(pendingEvents, animate, player.cellWidth - offsetX, player.cellHeight - player.columns - 7 - offsetY + 16);
	}

	public final void sendMessage(MapSprite target, int value, byte kind, byte sub,
			byte tag) {
		// Kind 3 keeps sequence 19. Other kinds use 13 + kind, plus 3 when sub is 2, so kind 1
		// with sub 2 gives 17.
		int code = 19;
		// Decode message kind
		if (kind == 3) {
			// Special kind of message
		} else {
			// Regular messages - base index plus offset for special cases
			code = 13 + kind + (sub == 2 ? 3 : 0);
		}
		// Create animation from template
		Animation icon = DrawUtil.wrapStream(hitNumberEffect);
		// Set animation sequence based on message type
		icon.setSequence(code, (byte) 0);

		// With no target, the triplet goes to pendingEvents, which drawWorld draws centred near
		// the player.
		if (target == null) {
			pendingEvents.add(icon);
			pendingEvents.add(String.valueOf(value));
			pendingEvents.add(String.valueOf(tag));
		} else {
			target.openList.add(icon);
			target.openList.add(String.valueOf(value));
			target.openList.add(String.valueOf(tag));
		}
	}

	/**
	 * Walks the list in triplets (animation, value, kind), dropping a triplet once its animation's
	 * timer is done.
	 */
	private void drawNumberList(ObjectList list, boolean animate, int x, int y) {
		Animation effect = null;
		int value = 0;
		int tag = 0;
		byte kind = 0;
		// Default digit spacing for regular messages
		int spacing = 7;
		// Process each message group (icon + value + tag)
		int i = 0;
		while (i < list.size) {
			boolean finished = isTimerDone(effect = ((Animation) list.get(i)));
			// Clean up expired messages
			if (finished) {
				// Three removals at the same index drop the whole triplet as later entries shift
				// down; i -= 3 then cancels the i += 3 below.
				list.removeAt(i);
				list.removeAt(i);
				list.removeAt(i);
				i -= 3;
			} else {
				// Parse message data
				value = Integer.parseInt((String) list.get(i + 1));
				kind = Byte.parseByte((String) list.get(i + 2));
				// Build number string
				numberBuffer.setLength(0);
				numberBuffer.append(value);
				// Calculate drawing position
				int drawX;
				int drawY;
				if (list == pendingEvents) {
					// Center-aligned messages
					final int centerOffset = (numberBuffer.length() - 1) * spacing >> 1;
					drawX = x + centerOffset + effect.getModeOneFrame(effect.sequence);
					drawY = y + effect.getModeTwoFrame(effect.sequence);
				} else {
					// Left-aligned messages
					drawX = x + (numberBuffer.length() - 1) * spacing + effect.getModeOneFrame(effect.sequence);
					drawY = y + effect.getModeTwoFrame(effect.sequence);
				}
				// Keep numbers on screen
				if (drawX > WorldMap.mapWidth) {
					drawX = WorldMap.mapWidth;
				}
				if (drawY < 0) {
					drawY = 20;
				}
				spacing = kind == 2 ? 10 : 7;
				drawDigits(effect, value, drawX, drawY, kind, spacing);
				if (animate && (autoMode == -1 || autoMode == 0 || flashCount != 0)) {
					// Numbers freeze while the player is in mode 16, unless intro step 2 is
					// running or the font frame is at least 10.
					if (player.mode != 16 || comboStep == 2 || player.font.frameIndex >= 10) {
						effect.update();
					}
				}
			}
			i += 3;
		}
	}

	/**
	 * Draws the rightmost digit at x and each higher digit dwidth further left. The do-while draws
	 * a single 0 for a value of 0, and Math.abs drops the sign of negatives.
	 */
	private static void drawDigits(Animation anim, int value, int x,
			int y, byte kind, int spacing) {
		// Calculate digit spacing (add 1 for gap between digits)
		final int dwidth = spacing + 1;
		int xo = 0;
		// Draw each digit from right to left
		int count = 0;
		int num;
		do {
			// Extract current digit (from right to left)
			num = Math.abs(value % 10);
			int softId = 0;
			// Pick the first frame of the digit set for this kind
			switch (kind) {
				case 0:
					softId = 20;
					break;
				case 1:
					softId = 30;
					break;
				case 2:
					softId = 0;
					break;
			}
			// Draw the digit
			anim.drawFrameScaled(GameManager.graphics, x - count * dwidth, y, softId + num, 0);
			// Move to next digit
			value /= 10;
			count++;
		} while (value != 0);
	}

	/**
	 * Each entry is a counter string. The icon is drawn 2 pixels higher per count, and the entry
	 * is removed when the counter reaches DrawUtil.unitSize1.
	 */
	private void drawLabelList(ObjectList list, boolean animate, int x, int y) {
		int value = 0;
		for (int i = 0; i < list.size; ++i) {
			value = Integer.parseInt((String) list.get(i));

			actionIcon.drawFrameAt(GameManager.graphics,
					x, y - (value << 1), list == messages ? 10 : 11);
			if (animate && (autoMode == -1 || autoMode == 0)) {
				++value;
			}
			list.set(String.valueOf(value), i);

			if (value == DrawUtil.unitSize1) {
				list.removeAt(i);
			}
		}
	}

	/**
	 * Triplets here are an animation plus world x and y strings, turned into screen positions by
	 * subtracting the camera offsets.
	 */
	private void drawTextSprites(boolean animate, int offsetX, int offsetY) {
		// Skip processing if no text sprites exist
		if (hudText.size == 0) {
			return;
		}

		Animation animation = null;
		int i = 0;

		int j = 0;
		// Process each text sprite (triplet of animation, x, y)
		while (i < hudText.size) {
			boolean finished = isTimerDone(animation = (Animation) hudText.get(i));
			// Clean up expired text sprites
			if (finished) {
				hudText.removeAt(i);
				hudText.removeAt(i);
				hudText.removeAt(i);
				// Cancels the i += 3 below, because the next triplet has shifted into index i.
				i -= 3;
			} else {
				// Parse position data
				j = Integer.parseInt((String) hudText.get(i + 1)) - offsetX;
				int k = Integer.parseInt((String) hudText.get(i + 2)) - offsetY;
				animation.drawFrame(GameManager.graphics, j, k);
				if (animate && (autoMode == -1 || autoMode == 0 || flashCount != 0)) {
						animation.update();
				}
			}
			i += 3;
		}
	}

	/**
	 * Draws the queued text lines right-aligned above the bottom edge,
	 * counting down each line's timer and dropping it when it reaches zero.
	 */
	private void drawMessages() {
		byte[] message = null;

		BinaryUtil.clearTop();
		// Process each message in the buffer
		for (int i = 0; i < buffer.size; ++i) {
			// The last entry is drawn at y 284 and earlier ones one line higher each. With three
			// entries, entry 0 sits at 284 - 2 * lineHeight.
			message = (byte[]) (byte[]) buffer.get(i);
			// Draw message text at calculated position
			DrawUtil.drawOutlinedText(textTable[message[1]],
					239, 284 - ((buffer.size - i) - 1)
					* PointMenuScreen.lineHeight,
					false, 0xfd9567, 0, 3);
			// Decrement message timer
			--message[0];
			// Remove expired messages
			if (message[0] == 0) {
				buffer.removeAt(i);
				// Stepping back keeps the entry that shifted into index i from being skipped.
				--i;
			}
		}
	}

	/**
	 * Renders the current banner on screen.
	 * Updates the banner animation and disposes of it when done.
	 */
	private void drawBanner(boolean animate, int x, int y) {
		if (banner != null) {
			if (isTimerDone(banner)) {
				banner.dispose();
				banner = null;
				return;
			}

			banner.drawFrame(GameManager.graphics,
					player.cellWidth - x, player.cellHeight - y - 7);
			// The whole screen is flashed white while the banner shows its first frame.
			if (banner.frameIndex < 1) {
				DrawUtil.drawFramedRect(0, 0, 240, 320, 0xffffff);
			}
			if (animate && (autoMode == -1 || autoMode == 0)) {
				banner.update();
			}
		}
	}

	/**
	 * Draws and moves all active projectiles, checks their hit boxes
	 * against the anchor rectangle and removes the finished ones.
	 */
	private void drawEffects(boolean animate,
			int offsetX, int offsetY) {
		if (dialogs.size == 0) {
			return;
		}
		Projectile ctr = null;
		int hitX = 0;
		int hitY = 0;
		short hitWidth = 0;
		short hitHeight = 0;
		int tmp = 0;
		// Process all active projectiles
		int i = 0;
		while (i < dialogs.size) {
			boolean pathDone = false;
			// Get current projectile
			ctr = (Projectile) (Projectile) dialogs.get(i);
			// Handle different projectile types
			switch (ctr.type) {
				case 1: // Parabolic projectile
					ctr.life--;
					// Update x position based on direction
					ctr.x += ctr.dir == 2 ? -9 : 9;
					if (ctr.dir == 2) {

					}
					// Height follows a parabola around the midpoint between startX and endX
					tmp = ctr.x - (ctr.startX
							+ (ctr.endX - ctr.startX >> 1));
					ctr.y = (tmp * ctr.accel * tmp) / 10000 + ctr.startY - 20;
					// Pick the sprite mode based on distance from the start
					if (ctr.anim.frameIndex == 1) {
						// Only on frame 1: mode 1 once the shot is more than half of dist away
						// from its start, mode 3 before that.
						if (Math.abs(ctr.x - ctr.startX) > ctr.dist >> 1) {
							ctr.anim.mode = 1;
						} else {
							ctr.anim.mode = 3;
						}
					}

					ctr.anim.drawFrame(GameManager.graphics,
							ctr.x - offsetX, ctr.y - offsetY);
					break;
				case 0: // Linear projectile with constant velocity
					ctr.anim.drawFrame(GameManager.graphics,
							ctr.x - offsetX, ctr.y - offsetY);
					ctr.life--;
					// Move in straight line
					if (ctr.dir == 2) {
						ctr.x -= 3;
					} else {
						ctr.x += 3;
					}
					ctr.y += 5;
					break;
				case 2:	// Stationary effect
					ctr.anim.drawFrame(GameManager.graphics,
							ctr.x - offsetX, ctr.y - offsetY);
					break;
				case 3: // Follow-path projectile
					ctr.anim.drawFrame(GameManager.graphics,
							ctr.x - offsetX, ctr.y - offsetY);
					// Follow predefined path directions
					if (ctr.dist == 130) {
						if (ctr.labels.size == 0) {
							// Path complete
							pathDone = true;
							// Leaves the kind switch; the finished projectile is removed just
							// after it.
							break;
						}
						ctr.dist = 0;
						ctr.dir = Integer.parseInt((String) ctr.labels.get(0));
						ctr.labels.removeAt(0);
						ctr.anim.setSequence(ctr.dir, (byte) 0);
					}

					// Advance along the current path segment
					ctr.dist += 10;
					// Overshoot past the end of the segment
					tmp = ctr.dist - 130;
					// Move based on current direction
					switch (ctr.dir) {
						case 0: // Move up
							ctr.y -= 10;
							if (tmp > 0) {
								ctr.y += tmp;
								ctr.dist = 130;
							}
							break;
						case 1: // Move down
							ctr.y += 10;
							if (tmp > 0) {
								ctr.y -= tmp;
								ctr.dist = 130;
							}
							break;
						case 2: // Move left
							ctr.x -= 10;
							if (tmp > 0) {
								ctr.x += tmp;
								ctr.dist = 130;
							}
							break;
						case 3: // Move right
							ctr.x += 10;
							if (tmp > 0) {
								ctr.x -= tmp;
								ctr.dist = 130;
							}
							break;
					}
					break;
			}

			if (pathDone) {
				dialogs.removeAt(i);
				// The index is not advanced because the next projectile has shifted into slot i.
				continue;
			}

			// Update hitbox for collision detection
			for (int j = 0; j < ctr.anim.currentTicks(); ++j) {
				// Only ticks whose field 1 equals 1 define the hitbox; when several match, the
				// last one wins.
				if (ctr.anim.getTicks(j, (byte) 1) == 1) {
					hitX = ctr.x + ctr.anim.getTicks(j, (byte) 2);
					hitY = ctr.y + ctr.anim.getTicks(j, (byte) 3);
					hitWidth = ctr.anim.getTicks(j, (byte) 4);
					hitHeight = ctr.anim.getTicks(j, (byte) 5);
				}
			}

			if (animate && (autoMode == -1 || autoMode == 0)) {
				ctr.anim.update();
			}

			// Collision detection and effect application
			boolean remove = false;

			// kind is the number of hits left. A hit calls performTurn with 3 for direction 2 and
			// 2 for any other direction.
			if (ctr.kind != 0 && isColliding(hitX, hitY, hitWidth, hitHeight)) {
				// Projectile hit a target
				--ctr.kind;

				performTurn(ctr.frameIndex, ctr.frame, ctr.dir == 2 ? (byte) 3 : (byte) 2);

				// Only types 2 and 3 stay alive after a hit
				if (ctr.type != 2 && ctr.type != 3) {
					remove = true;
				}
			}
			// A projectile also ends when its life reaches 0, when it falls to the map height, or,
			// for type 2, when its animation's timer is done.
			if (!remove && (ctr.life == 0 || ctr.y >= WorldMap.mapHeight ||
					(ctr.type == 2 && isTimerDone(ctr.anim)))) {
				// Effect completed or off-screen
				remove = true;

			}
			if (remove) {
				dialogs.removeAt(i);
				// Paired with the ++i below so the entry that shifts into slot i is processed
				// next.
				--i;
			}
			++i;
		}
	}

	public static boolean isColliding(int x, int y,
			int w, int h) {
		// The four anchorY values are read in the order x, y, width, height.
		return BinaryUtil.rectsOverlap(
				x, y, w, h, anchorY[0], anchorY[1], anchorY[2], anchorY[3]);
	}

    /**
     * Renders the sprites held in coinList and projectiles.
     */
    private void drawSprites2(int offsetX, int offsetY) {
        if (coinList.size != 0) {
            ActorData data = null;
            for (int i = 0; i < coinList.size; i++) {
                data = (ActorData) coinList.get(i);
                data.animation.drawFrame(GameManager.graphics,
                        data.positionX - offsetX, data.positionY - offsetY);
                data.animation.update();
                // Only entries with directionX 0 or 2 get an overlay: the resource's effect if
                // present, otherwise two bars.
                if (data.directionX == 0 || data.directionX == 2) {
                    if (data.resource != null) {
                        BinaryUtil.clearTop();
                        // Translating by the negative camera offset lets the resource draw in
                        // world coordinates; the next translate restores the origin.
                        BinaryUtil.translate(-offsetX, -offsetY);
                        data.resource.update();
                        BinaryUtil.translate(offsetX, offsetY);
                    } else {
                        // Two flickering bars above the sprite
                        BinaryUtil.setColor(0xfd9567);
                        BinaryUtil.clearTop();
                        // Bar height is count minus 80, and the bars grow upward from 76 pixels
                        // above the sprite.
                        final int height = data.count - 80;
                        // Skipping every third frame makes the bars flicker; they are 2 pixels
                        // wide and 9 pixels apart.
                        if (GameManager.frameCount % 3 != 0) {
                            // Left bar
                            BinaryUtil.fillRect(data.positionX - offsetX - 5,
                                    data.positionY - 76 - height - offsetY, 2, height);
                            // Right bar
                            BinaryUtil.fillRect(data.positionX - offsetX - 5 + 9,
                                    data.positionY - 76 - height - offsetY, 2, height);
                        }
                    }
                }
            }
        }
        // Process projectiles
        if (projectiles.size != 0) {
            ActorData data = null;
            for (int i = 0; i < projectiles.size; i++) {
                data = (ActorData) projectiles.get(i);
                // While exiting, fast-forward unfinished animations
                if (exiting &&
                        !isTimerDone(data.animation)) {
                    // Advances at most 20 animation steps per frame, stopping early once the timer
                    // is done.
                    for (int a = 0; a < 20; ++a) {
                        data.animation.update();

                        if (isTimerDone(data.animation)) {
                            break;
                        }
                    }
                }
                // Entries with directionX 3 are passed to initItem with 2 once their animation
                // finishes.
                if (data.directionX == 3) {
                    if (isTimerDone(data.animation)) {
                        initItem(data, 2);
                    }
                }
                data.animation.drawFrame(GameManager.graphics,
                        data.positionX - offsetX, data.positionY - offsetY);
                data.animation.update();
            }
        }
    }

	public final void nextTurn() {
		// Nothing changes while isBoosted is true, not even the counter.
		if (isBoosted()) {
			return;
		}
		if (player.mode == 30 || player.mode == 31 ||
				player.mode == 43 || player.mode == 44) {
			// Restart the icon only once the previous one has finished
			if (hitTimer == 0 || isTimerDone(actionIcon)) {
				actionIcon.setSequenceAndFrame(12, 0, (byte) 1);
			}
		} else {
			actionIcon.setSequenceAndFrame(12, 0, (byte) 1);
		}
		++menuState;
		// Resets the panel timer and picks a new small random offset, so the counter jumps
		// slightly each turn.
		hitTimer = DrawUtil.unitSize2;
		jitterX = BinaryUtil.randomInt(-2, 2);
		jitterY = BinaryUtil.randomInt(-2, 2);
	}

	private void drawPanel() {
		// The panel is drawn only while hitTimer is nonzero; this method never counts it down.
		if (hitTimer == 0) {
			return;
		}

		// menuState is drawn with the kind 2 digit set (base frame 0, spacing 10), right-aligned
		// at 185, with the icon at 197.
		drawDigits(actionIcon, menuState, 185
				+ jitterX, jitterY + barHeight + 15, (byte) 2, 10);
		actionIcon.drawFrame(GameManager.graphics, 197 + jitterX, 20 + jitterY + barHeight);
		actionIcon.update();
	}

	/**
	 * Advances one step of a state machine per frame, keyed by comboStep from 0 to 5, and returns
	 * at once unless introActive is set.
	 */
	private void updateIntroScene() {
		if (!introActive) {
			return;
		}
		int x = 0;
		int y = 0;
		switch (comboStep) {
			case 0:
				DrawUtil.fillTranslucentRect(HUD_HEIGHT - 2, 142, 22 * charIndices.length, 28, 0, 40);
				x = baseY;
				for (int i = charIndices.length - 1; i >= 0; --i) {
					// The source region is column charIndices[i] of a strip split into four equal
					// columns. Spacing grows from 0 to 22 pixels as endTimer counts up to 6; for
					// example, i = 2 at endTimer 3 sits 22 pixels right of x.
					BinaryUtil.drawAt(shadowImage, charIndices[i] * (
							shadowImage.getWidth() >> 2), 0,
							shadowImage.getWidth() >> 2, shadowImage.getHeight(),
							x + endTimer * 22 * i / 6, 146);
				}
				if (++endTimer == 7) {
					endTimer = 0;
					comboStep = 1;
					burstTimer = -1;
				}
				break;
			case 1:
				DrawUtil.fillTranslucentRect(HUD_HEIGHT - 2, 142, 22 * charIndices.length, 28, 0, 40);
				drawIcons();
				// The bar slides in from 163 pixels to the right, moving 40 per frame and clamped
				// at 163, so endTimer runs 0, 40, 80, 120, 160, 163.
				BinaryUtil.translate(163 - endTimer, 0);
				drawProgressBar(clockImage, 38, 176, 0, HUD_WIDTH);
				BinaryUtil.translate(-(163 - endTimer), 0);
				if (endTimer == 163) {
					comboStep = 2;
					endTimer = 0;
					frameIndex = 0;
					introPlayed = true;
					showHelp((byte) 5);
				} else {
					endTimer += 40;
					endTimer = endTimer > 163 ? 163 : endTimer;
				}
				break;
			case 2:
				DrawUtil.fillTranslucentRect(HUD_HEIGHT - 2, 142, 22 * charIndices.length, 28, 0, 40);
				drawIcons();
				drawProgressBar(clockImage, 38, 176, frameIndex, HUD_WIDTH);
				// The bar fills by one unit per frame until it reaches HUD_WIDTH.
				frameIndex = frameIndex != HUD_WIDTH ? ++frameIndex : frameIndex;
				// Step 2 ends once the bar is full and no dialog is open. introPlayed then records
				// whether burstTimer reached the last character index.
				if (frameIndex == HUD_WIDTH && !dialogOpen || !introPlayed) {
					comboStep = 3;
					aimAngle = 6;
					introPlayed = (burstTimer == charIndices.length - 1);
				}
				// Sets the clip back to the full 240x320 screen.
				GameManager.graphics.setClip(0, 0, 240, 320);
				break;
			case 3:
				if (aimAngle >= 0) {
					DrawUtil.fillTranslucentRect(HUD_HEIGHT - 2, 142, 22 * charIndices.length, 28, 0, 40);
					x = baseY;
					y = 0;
					for (int i = charIndices.length - 1; i >= 0; --i) {
						if (charOffsets[i] <= 293) {
							// Characters with an index up to burstTimer fall 40 pixels per frame,
							// while aimAngle counts from 6 down to -1, closing the spacing.
							y = burstTimer >= i ? 1 : 0;
							if (y == 1) {
								charOffsets[i] += 40;
							}
							BinaryUtil.drawAt(shadowImage, charIndices[i] * (
									shadowImage.getWidth() >> 2), 0,
									shadowImage.getWidth() >> 2, shadowImage.getHeight(),
									x + aimAngle * 22 * i / 6, 146 + charOffsets[i]);
						}
					}
					--aimAngle;
				}
				BinaryUtil.translate(endTimer, 0);
				drawProgressBar(clockImage, 38, 176, frameIndex, HUD_WIDTH);
				BinaryUtil.translate(-endTimer, 0);
				endTimer += 40;
				// The step ends when the bar has moved at least 163 pixels right and the spacing
				// has closed. Either the image step follows, or the intro state is reset.
				if (endTimer >= 163 && aimAngle < 0) {
					if (introPlayed) {
						comboStep = 4;
						endTimer = 0;
						aimAngle = 0;
						clockImage = BinaryUtil.loadImage("/ui/eff_eyes");
					} else {
						resetState();
						comboTimer = 30;
						resetSelection();
						resetDrag();
					}
				}
				break;
			case 4:
				// The image slides in from the left at 60 pixels per frame. A 150-pixel image
				// gives -150, -90, -30 and then 0 after clamping, and it is held at 0 for three
				// frames.
				x = endTimer * 60 - clockImage.getWidth();
				x = x > 0 ? 0 : x;
				// Shift binds looser than subtraction, so this centres the image vertically in the
				// 293-pixel play area.
				y = 293 - clockImage.getHeight() >> 1;
				++endTimer;
				if (x == 0) {
					++aimAngle;
					if (aimAngle == 3) {
						comboStep = 5;
						endTimer = 0;
						aimAngle = 0;
					}
				}
				BinaryUtil.drawImageAt(clockImage, x, y);
				break;
			case 5:
				y = (293 - clockImage.getHeight() >> 1) + endTimer;
				// Trims endTimer rows from the top and bottom, so the image closes toward its
				// middle 6 rows per frame.
				BinaryUtil.drawRegionAt(clockImage, 0, endTimer,
						clockImage.getWidth(), clockImage.getHeight() - (endTimer << 1),
						(byte) 0, 0, y);
				endTimer += 6;
				if (endTimer >= clockImage.getHeight() >> 1) {
					resetState();
					// Frame parity picks the next action, 16 or 17.
					if (GameManager.frameCount % 2L == 0) {
						applyActionState((byte) 16);
					} else {
						applyActionState((byte) 17);
					}
				}
				break;
			default:
				break;
		}

	}
}
