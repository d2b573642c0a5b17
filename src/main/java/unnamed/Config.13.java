/*
 * Holds the shared state of a play session and drives several of its steps: the player, level and
 * scene references, the entity lists that other code fills, combat counters and two save slots.
 * Combat entry points such as performTurn, tryStartBattle and tryAmbush read key state through the
 * static GameManager.keys wrappers and change the player's action state. A banner effect is set
 * up by initBanner and then advanced one frame per drawBanner call, using the sine table for the
 * wave. Saving writes a shared settings record and a per-slot game record in fixed field orders,
 * and the matching load methods must read them back in exactly that order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Config {
	// ==================== Fields ====================

	public GameManager engine;
	public WorldMap level;
	public UiLayout player;
	private PointMenuScreen camera;

	// Entity lists
	public ObjectList units = new ObjectList();
	public ObjectList items = new ObjectList();
	public ObjectList actors = new ObjectList();
	public ObjectList bulletList = new ObjectList();
	public ObjectList enemies = new ObjectList();
	public ObjectList items2 = new ObjectList();
	public ObjectList effects2 = new ObjectList();
	public ObjectList projectiles = new ObjectList();
	public ObjectList bullets = new ObjectList();
	/**
	 * Entries are decimal integer strings: writeGameState parses each one with Integer.parseInt
	 * and readGameState appends them back as strings, so every entry must parse as an int.
	 */
	public ObjectList clickedKeys = new ObjectList();
	public ObjectList messages = new ObjectList();
	private ObjectList pendingEvents = new ObjectList();

	public TileMap ashEffect;
	public Animation birdEnemy;
	public TileMap cameraController;
	public TileMap soulBallFrames;
	public TileMap heroFrames;

	public byte state = 51;
	public byte mode;
	public byte selectedIndex;
	public TextRenderer background = new TextRenderer(PointMenuScreen.lineHeight, 0, 1);
	public OrbitRing cameraShake = new OrbitRing();
	public NpcController hud;
	public StoryPlayer input;
	public ScriptPlayer levelLoader;
	public Grid fileStore;
	/**
	 * computeSeed reads the three digits right after the first "0" of this name, and
	 * initializeWorld tests it for "000", so the name must keep that digit layout.
	 */
	public String mapFileName = "000101.orz";
	public boolean active = true;
	private boolean running = true;
	private byte cursorX2;
	private byte cursorY;
	public static int lastAction = -1;
	private int frameTick;
	private int frameTime;
	private boolean confirmed;
	private ObjectList buffer;
	private int exitCount;
	/**
	 * While non-zero, performTurn returns at once; performTurn sets it to DrawUtil.unitSize1 after
	 * each handled hit, and resetGame clears it.
	 */
	private int jumpTimer;
	private int bannerY;
	private int bannerCenterY;
	private int bannerWidth;
	private int bannerHeight2;
	private boolean bannerVisible;
	private int bannerStep;
	/**
	 * Quarter-wave table that sinFixed reads at indices 0 to 90, so it needs at least 91 entries;
	 * drawBannerSlice divides its products by 256.
	 */
	private short[] sinTable;
	public byte attackState;
	public byte selectedSlot;
	public byte loadedSlot;
	private boolean musicChangePending;
	public String[] slotNames;
	/**
	 * Per-slot tick count taken from GameManager.frameCount at save time; 0 marks an empty slot,
	 * which the save, load and draw code all test.
	 */
	public long[] musicIds;
	/**
	 * hh : mm : ss text built by setSaveSlotInfo from the matching musicIds entry.
	 */
	public String[] slotTimes;
	public static final int boxHeight;
	public static final int boxY;
	public boolean exiting;
	/**
	 * Lowered by a fifth of each hit's damage and clamped at 0 in performTurn; reaching 0 selects
	 * action state 5 instead of 4. It is persisted by writeGameState.
	 */
	public byte bufferStart;
	public byte ammo;
	public byte roleLevelC;
	private int heroTopY;
	public byte[] autoFireFlags;
	public Image bannerImage;
	public Image backButtonImage;
	private int animTick;
	public int attackRange;
	private int attackCooldown2;
	private int delayTimer;
	private static int frameCounter2;
	private byte airState;
	public byte colorIndex;
	private MapSprite selectedUnit;
	public int points;
	public int bonus;
	public byte[][] roleGrid;
	public byte[][] abilityFlags;
	public int[] armorValues;
	public static String nullName;
	public static boolean namingHero;
	public String selectedSaveName;
	/**
	 * Bit mask written by unlockAchievement and counted by hasAchievement; flag n is bit n - 1. It
	 * is saved with the game state.
	 */
	private int lastKey;
	private int doneMask;
	public boolean gameOver;
	private byte mapStage;
	public int totalKills;
	public int specialKills;
	public byte bossDefeated;
	private int menuState;
	/**
	 * Threshold that menuState must reach before tryStartBattle fires; each start raises it by 30.
	 */
	private int comboTimer;
	public int dragY;
	public int gold;
	private int comboCounter;
	private int attackPhase;
	private int actionTimer;
	private int hitFlashTimer;
	private int cooldown;
	public static int flashCount;
	public static boolean introActive;
	private int comboStep;
	private int endTimer;
	private int aimAngle;
	private int frameIndex;
	private static int[] charIndices;
	private int[] charOffsets;
	private int autoMode;
	private int aimTimer;
	private int burstTimer;
	private Image clockImage;
	private Image shadowImage;
	private static final int HUD_WIDTH;
	private byte cursorDir;
	private byte cursorFrameReset;
	private Viewport cursor;
	private Viewport activePlatform;
	public int barHeight;
	public static boolean soundOn;
	public boolean autoPending;
	/**
	 * saveSettings stores every row but the last, while the per-slot game record stores row 5.
	 */
	public static byte[][] pageStatus;
	private int bonusPoints;
	private int extraDamage;
	private int bonusGold;

	/**
	 * Applies one hit to the player, given as a damage value and an action code of 0 or 1, and
	 * turns the player toward direction. Any other action code still applies the damage and
	 * direction but changes no action state.
	 */
	public final void performTurn(int damage, int action, byte direction) {
		if (this.jumpTimer != 0 || this.player.mode == 34) {
            return;
        }
		// A roll from BinaryUtil.randomInt(0, 100) no greater than roleLevelC skips the hit entirely:
		// it only queues message "0" and starts the jumpTimer lockout.
		if (BinaryUtil.randomInt(0, 100) <= this.roleLevelC) {
			this.messages.add("0");
			this.jumpTimer = DrawUtil.unitSize1;
			return;
		}
		setDirection(direction);
		// Example: bufferStart 20 with damage 57 loses 57 / 5 = 11, leaving 9; damage 120 would
		// take it to -4, which the next line clamps to 0.
		this.bufferStart -= damage / 5;
		this.bufferStart = ((this.bufferStart < 0) ? 0 : this.bufferStart);
		if (isJumping()) {
			this.fileStore.addEffectAt(this.cursor.offsetX, this.cursor.offsetY, DrawUtil.pixelToCellY(this.player.cellWidth), DrawUtil.pixelToCellX(this.player.cellHeight - this.player.columns), 0);
		}
		// Action 0 picks state 5 once bufferStart is empty and 4 otherwise; action 1 always picks
		// 5 and, on mapType 10, also sets lastAction to 0.
		switch (action) {
		case 0:
			if (this.bufferStart == 0) {
				applyActionState((byte) 5);
			} else {
				applyActionState((byte) 4);
			}
			break;
		case 1:
			applyActionState((byte) 5);
			if (this.level.mapType == 10) {
				lastAction = 0;
			}
			break;
		}
		this.jumpTimer = DrawUtil.unitSize1;
	}

	/**
	 * Starts the timed intro sequence when nothing blocks it and menuState has caught up with
	 * comboTimer; returns true only when it started.
	 */
	private boolean tryStartBattle() {
        if (WorldMap.cameraLocked
				|| attackCooldown2 == Integer.MIN_VALUE
                || introActive
				|| player.mode == 12
				|| player.mode == 13
				|| player.mode == 15
				|| player.mode == 7) {
            return false;
        }
		// Resets the intro counters, loads both images and gives every charIndices slot a value
		// from randomInt(0, 3); charIndices and charOffsets must already be allocated. Raising
		// comboTimer by 30 means menuState must advance 30 further before the next start.
		if (this.menuState >= this.comboTimer) {
			comboStep = 0;
			endTimer = 0;
			aimAngle = 0;
			this.clockImage = BinaryUtil.loadImage("/ui/time");
			shadowImage = BinaryUtil.loadImage("/ui/key_direction");
			introActive = true;
			for (int i = 0; i < charIndices.length; i++) {
				charIndices[i] = BinaryUtil.randomInt(0, 3);
			}
			for (int j = 0; j < charOffsets.length; j++) {
				charOffsets[j] = 0;
			}
			flashCount = 3;
			lastAction = -1;
			frameTick = 0;
			frameTime = 0;
			this.comboTimer += 30;
			return true;
		}
		return false;
	}

	/**
	 * Spends 100 gold to lock onto a unit beside the player. This needs autoFireFlags[1] set, gold
	 * at exactly 100, the player in mode 0, 2 or 8, and key flag 16 or 64 pressed; flag 16 wins
	 * when both are pressed.
	 */
	private boolean tryAmbush() {
		if (this.autoFireFlags[1] != 0 && this.gold == 100
				&& (this.player.mode == 0 || this.player.mode == 2 || this.player.mode == 8)
				&& (hasFlag(16) || hasFlag(64))) {
			int side = hasFlag(16) ? 2 : 3;
			for (int i = 0; i < this.units.size; i++) {
				MapSprite unit = (MapSprite) this.units.get(i);
				// Side 2 accepts units at or to the left of the player's cellWidth, and side 3
				// those at or to the right of it. The unit must also share the player's cellHeight
				// row, be within frameCounter2 plus its tileRow, and be in speedLevel 2.
				if (side == 2 && this.player.cellWidth >= unit.boundsWidth || side == 3 && this.player.cellWidth <= unit.boundsWidth) {
					int distance = Math.abs(this.player.cellWidth - unit.boundsWidth);
					if (this.player.cellHeight == unit.boundsHeight && distance <= frameCounter2 + unit.tileRow && unit.speedLevel == 2) {
						for (int j = 0; j < unit.tileMap.currentTicks(); j++) {
							// Only a unit whose tileMap parts hold 9 in column 1 qualifies; the first
							// such unit in list order is taken and the search ends there.
							if (unit.tileMap.getTicks(j, (byte) 1) == 9) {
								changeEnergy(-100);
								if (hasFlag(16)) {
									setDirection((byte) 2);
								} else {
									setDirection((byte) 3);
								}
								// Example: a unit 30 away with tileRow 12 gives delayTimer 30 +
								// 12 + 40 = 82.
								this.delayTimer = distance + unit.tileRow + 40;
								applyActionState((byte) 18);
								this.selectedUnit = unit;
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Prepares the banner for drawBanner. The wave amplitude bannerY starts at 0, the wave centre
	 * sits at three quarters of the image height, the slice spans the full width, and the row trim
	 * bannerStep restarts.
	 */
	private void initBanner(Image image) {
		this.bannerY = 0;
		bannerCenterY = 3 * image.getHeight() >> 2;
		this.bannerWidth = image.getWidth();
		bannerHeight2 = image.getHeight();
		this.bannerVisible = true;
		this.bannerStep = 0;
	}

	/**
	 * Draws one frame, then advances the animation. The amplitude grows by 2 per frame until it
	 * reaches half the image height; after that the width shrinks by 15 per frame, so a 100 pixel
	 * image goes 85, 70, ... 10, then -5, and is hidden. The wave period bannerHeight2 grows by 2
	 * on every frame.
	 */
	private void drawBanner(Graphics g, Image image, int a, int b) {
		if (!this.bannerVisible) {
			return;
		}
		drawBannerSlice(g, image, a, b, bannerWidth, bannerY, bannerCenterY, bannerHeight2);
		if (bannerY < image.getHeight() >> 1) {
			this.bannerY += 2;
		} else if (bannerWidth > 2) {
			this.bannerWidth -= 15;
            if (bannerWidth > 2) {
            } else {
                this.bannerVisible = false;
            }
        }
		bannerHeight2 += 2;
	}

	/**
	 * Draws the image one row at a time. Each row is shifted sideways by sliceY * sin((i -
	 * centerY) * 360 / sliceHeight) / 256, which bends the banner into a sine wave.
	 */
	private void drawBannerSlice(Graphics g, Image image, int drawX, int drawY, int sliceWidth, int sliceY, int centerY, int sliceHeight) {
		// The minus binds before the shift, so a 100 pixel image with a 70 pixel slice starts at
		// column 15 and is drawn 15 pixels in, which keeps the slice centred.
		int sourceX = image.getWidth() - sliceWidth >> 1;
		// bannerStep grows by one per call, so one more row is dropped at the top and at the
		// bottom each frame.
		this.bannerStep++;
		for (int i = 0; i < image.getHeight(); i++) {
            if (i >= bannerStep && i <= image.getHeight() - bannerStep) {
                drawImagePart(image, sourceX, i, sliceWidth, 1, drawX + sourceX + (sliceY * sinFixed((i - centerY) * 360 / sliceHeight) >> 8), drawY + i);
            }
		}
	}

	private static void drawImagePart(Image image, int srcX, int srcY, int srcW, int srcH, int destX, int destY) {
		BinaryUtil.drawAt(image, srcX, srcY, srcW, srcH, destX, destY);
	}

	// Sine of an angle in degrees, looked up in a quarter-wave table
	private int sinFixed(int angle) {
		int a;
		// Negative angles fold onto their absolute value before the lookup.
		if (angle < 0) {
            return sinFixed(-angle);
        }
		// Example: 100 reads sinTable[80], 200 reads -sinTable[20] and 300 reads -sinTable[60]; 90
		// reaches sinTable[90] through the second branch.
		if ((a = (angle + 360) % 360) < 90) {
            return sinTable[a];
        }
		if (a < 180) {
            return sinTable[180 - a];
        }
		if (a < 270) {
            return -sinTable[a - 180];
        }
		return -sinTable[360 - a];
	}

	/**
	 * Forwards to GameManager.keys.isPressed, while hasKey forwards to isHeld; isLeftPressed and
	 * isRightPressed make the same split for mask 4128.
	 */
	public static boolean hasFlag(int flag) {
        return GameManager.keys.isPressed(flag);
    }

	private static boolean hasKey(int key) {
        return GameManager.keys.isHeld(key);
    }

	public static boolean isLeftPressed() {
        return GameManager.keys.isPressed(4128);
    }

	public static boolean isRightPressed() {
        return GameManager.keys.isHeld(4128);
    }

	private static boolean isFirePressed() {
        return GameManager.keys.isPressed(12288);
    }

	/**
	 * True only when the player's font animation is on the last frame of its current sequence and
	 * reports finished; isTimerDone applies the same test to any Animation.
	 */
	private boolean isCurrentAnimationDone() {
		if (player.font.frameIndex == player.font.lastFrame(player.font.sequence) && player.font.isFinished()) {
            return true;
        }
		return false;
	}

	public static boolean isTimerDone(Animation timer) {
		if (timer.frameIndex == timer.lastFrame(timer.sequence) && timer.isFinished()) {
            return true;
        }
		return false;
	}

	/**
	 * Id -1 means the player. Otherwise actors, bulletList, enemies and items2 are searched in
	 * that order by scrollOffset, returning the first match or null.
	 */
	public final UiLayout findActorById(int mode) {
		if (mode == -1) {
            return this.player;
        }
		Object result = null;
		for (int i = 0; i < this.actors.size; i++) {
			if (((UiLayout) this.actors.get(i)).scrollOffset == mode) {
                return (UiLayout) this.actors.get(i);
            }
        }
		for (int i = 0; i < this.bulletList.size; i++) {
			if (((UiLayout) this.bulletList.get(i)).scrollOffset == mode) {
                return (UiLayout) this.bulletList.get(i);
            }
        }
		for (int i = 0; i < this.enemies.size; i++) {
			if (((UiLayout) this.enemies.get(i)).scrollOffset == mode) {
                return (UiLayout) this.enemies.get(i);
            }
        }
		for (int i = 0; i < this.items2.size; i++) {
			if (((UiLayout) this.items2.get(i)).scrollOffset == mode) {
                return (UiLayout) this.items2.get(i);
            }
        }
		return null;
	}

	/**
	 * Returns the first unit whose offsetY matches, or null.
	 */
	public final MapSprite findMonsterById(int offsetY) {
		Object result = null;
		for (int i = 0; i < this.units.size; i++) {
			if (((MapSprite) this.units.get(i)).offsetY == offsetY) {
                return (MapSprite) this.units.get(i);
            }
        }
		return null;
	}

	/**
	 * Compares the absolute value of each parsed entry, so "7" and "-7" both match 7; returns the
	 * first matching index, or Integer.MIN_VALUE when none matches.
	 */
	public final int indexOfSaveSlot(int matchResult) {
		int result = Integer.MIN_VALUE;
		for (int i = 0; i < this.clickedKeys.size; i++) {
			if (Math.abs(Integer.parseInt((String) this.clickedKeys.get(i))) == matchResult) {
                return i;
            }
        }
		return result;
	}

	/**
	 * With the default name "000101.orz" the first "0" is at index 0, so characters 1 to 3 read
	 * "001", which gives 1; level 2, things 5 and type 3 then yield 200 + 5 + 30000 + 100000 =
	 * 130205.
	 */
	public final int computeSeed(int level, int things, int type) {
		int index = this.mapFileName.indexOf("0") + 1;
		return level * 100 + things + type * 10000 + 100000 * Integer.parseInt(this.mapFileName.substring(index, index + 3));
	}

	/**
	 * Writes the shared settings record; the field order here must match loadSettings exactly.
	 */
	private void saveSettings() {
		try {
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(byteArray);
			SaveStore record;
			// The store is kept at a single record: when it does not hold exactly one, an empty
			// one is added before record 1 is overwritten.
			if ((record = new SaveStore("Fantasy_Sms")).getRecordCount() != 1) {
                record.addRecord(new byte[0]);
            }
			for (int i = 0; i < this.musicIds.length; i++) {
                dataOutput.writeLong(this.musicIds[i]);
            }
			for (int j = 0; j < this.slotNames.length; j++) {
                dataOutput.writeUTF(this.slotNames[j]);
            }
			dataOutput.writeBoolean(autoPending);
			dataOutput.writeInt(bonusPoints);
			dataOutput.writeInt(bonusGold);
			for (int k = 0; k < pageStatus.length - 1; k++) {
                for (int m = 0; m < pageStatus[k].length; m++) {
                    dataOutput.write(pageStatus[k][m]);
                }
            }
			saveData(dataOutput);
			record.writeRecord(byteArray.toByteArray(), 1);
			record.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes slot record a1, which is 1 or 2, of the game store: text effects, map file name, the
	 * fileStore name, then writeGameState, in the order loadGame reads them.
	 */
	private void saveGame(int a1) {
		DataWriter ByteOut = new DataWriter();
		this.fileStore.textEffects.save(ByteOut);
		try {
			SaveStore beaverRecord;
			// A fresh store gets two empty records so that both slot numbers exist before
			// writeRecord.
			if ((beaverRecord = new SaveStore("Fantasy")).getRecordCount() == 0) {
				byte[] datastr = new byte[0];
				beaverRecord.addRecord(datastr);
				beaverRecord.addRecord(datastr);
			}
			ByteOut.writeUTF(this.mapFileName);
			// A null name is stored as the text "null", and loadGame turns that text back into
			// null, so a real name spelled that way also loads as null.
			if (this.fileStore.mapName == null) {
                ByteOut.writeUTF("null");
            } else {
                ByteOut.writeUTF(this.fileStore.mapName);
            }
			writeGameState(ByteOut);
			beaverRecord.writeRecord(ByteOut.toByteArray(), a1);
			beaverRecord.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This field order is the save format and must mirror readGameState one to one; the key list
	 * is written as a short count followed by one int per key.
	 */
	private void writeGameState(DataWriter out) {
		try {
			for (int i = 0; i < this.roleGrid.length; i++) {
                for (int j = 0; j < this.roleGrid[i].length; j++) {
                    out.writeByte(this.roleGrid[i][j]);
                }
            }
			for (int k = 0; k < this.abilityFlags.length; k++) {
                for (int s = 0; s < this.abilityFlags[k].length; s++) {
                    out.writeByte(this.abilityFlags[k][s]);
                }
            }
			for (int a4 = 0; a4 < this.armorValues.length; a4++) {
                out.writeInt(this.armorValues[a4]);
            }
			for (int a5 = 0; a5 < this.autoFireFlags.length; a5++) {
                out.writeByte(this.autoFireFlags[a5]);
            }
			out.writeShort(this.clickedKeys.size);
			for (int a6 = 0; a6 < this.clickedKeys.size; a6++) {
                out.writeInt(Integer.parseInt(((String) this.clickedKeys.get(a6))));
            }
			out.writeByte(ammo);
			out.writeByte(this.bufferStart);
			out.writeInt(this.points);
			out.writeInt(this.bonus);
			out.writeByte(this.colorIndex);
			out.writeInt(lastKey);
			out.writeInt(this.totalKills);
			out.writeInt(this.specialKills);
			out.writeByte(this.bossDefeated);
			out.writeUTF(Config.nullName);
			out.writeBoolean(soundOn);
			out.writeUTF(this.selectedSaveName);
			out.writeInt(this.gold);
			out.writeInt(this.doneMask);
			out.writeInt(this.extraDamage);
			for (int a7 = 0; a7 < pageStatus[5].length; a7++) {
                out.writeByte(pageStatus[5][a7]);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the settings record in saveSettings order; a store that does not hold exactly one
	 * record leaves every value untouched.
	 */
	private void loadSettings() {
		try {
			SaveStore musicRecord;
			if ((musicRecord = new SaveStore("Fantasy_Sms")).getRecordCount() != 1) {
                return;
			}
            byte[] datastr = musicRecord.readRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(datastr));
			for (int i = 0; i < this.musicIds.length; i++)
                this.musicIds[i] = dis.readLong();
			for (int j = 0; j < this.slotNames.length; j++)
                this.slotNames[j] = dis.readUTF();
			// Rebuilds the names, tick counts and time strings of slots 0 and 1 from the values
			// just read.
			for (int k = 0; k < 2; k++)
                setSaveSlotInfo(k, this.slotNames[k], this.musicIds[k]);
			this.autoPending = dis.readBoolean();
			this.bonusPoints = dis.readInt();
			this.bonusGold = dis.readInt();
			for (byte b = 0; b < pageStatus.length - 1; b++) {
                for (int i = 0; i < pageStatus[b].length; i++) {
                    pageStatus[b][i] = dis.readByte();
				}
			}
			loadData(dis);
			return;
		} catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * gameOver is cleared first, and the store must hold both slot records or nothing is read.
	 */
	private void loadGame(int a1) {
		this.gameOver = false;
		try {
			SaveStore s;
            if ((s = new SaveStore("Fantasy")).getRecordCount() != 2)
                return;
            byte[] datastr = s.readRecord(a1);
            DataReader ByteInput = new DataReader(datastr);
			this.fileStore.textEffects.load(ByteInput);
			this.mapFileName = ByteInput.readUTF();
			String name;
			if ((name = ByteInput.readUTF()).equals("null")) {
				this.fileStore.mapName = null;
			} else {
                this.fileStore.mapName = name;
            }
			readGameState(ByteInput);
			s.close();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Appends to clickedKeys instead of replacing it, which is why handleMenuInput clears that
	 * list before loading.
	 */
	private void readGameState(DataReader in) {
		try {
			for (byte b = 0; b < this.roleGrid.length; b++) {
                for (int a = 0; a < this.roleGrid[b].length; a++) {
                    this.roleGrid[b][a] = in.readByte();
                }
            }
			for (byte b = 0; b < this.abilityFlags.length; b++) {
                for (int a = 0; a < this.abilityFlags[b].length; a++) {
                    this.abilityFlags[b][a] = in.readByte();
                }
            }
			for (int a4 = 0; a4 < this.armorValues.length; a4++) {
                this.armorValues[a4] = in.readInt();
            }
			for (int a5 = 0; a5 < this.autoFireFlags.length; a5++) {
                this.autoFireFlags[a5] = in.readByte();
            }
			short snum = in.readShort();
			for (int a6 = 0; a6 < snum; a6++) {
                this.clickedKeys.add(String.valueOf(in.readInt()));
            }
			ammo = in.readByte();
			this.bufferStart = in.readByte();
			this.points = in.readInt();
			this.bonus = in.readInt();
			this.colorIndex = in.readByte();
			lastKey = in.readInt();
			this.totalKills = in.readInt();
			this.specialKills = in.readInt();
			this.bossDefeated = in.readByte();
			Config.nullName = in.readUTF();
			// The stored sound flag is consumed but the current setting is kept
			boolean soundOnTemp = soundOn;
			soundOn = in.readBoolean();
			soundOn = soundOnTemp;
			// The next three fields are read only while bytes remain, so a shorter record keeps
			// the current selectedSaveName, gold and doneMask.
			if (in.available() != 0)
                this.selectedSaveName = in.readUTF();
			if (in.available() != 0)
                this.gold = in.readInt();
			if (in.available() != 0)
                this.doneMask = in.readInt();
			this.extraDamage = in.readInt();
			for (int a7 = 0; a7 < pageStatus[5].length; a7++) {
                pageStatus[5][a7] = in.readByte();
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears combat timers and the selection before a fresh stage and sets attackRange back to 8;
	 * buffer must already exist.
	 */
	private void resetGame() {
		this.attackRange = 8;
		this.comboCounter = 0;
		this.actionTimer = 0;
		this.hitFlashTimer = 0;
		this.cooldown = 0;
		this.attackPhase = 0;
		introActive = false;
		this.jumpTimer = 0;
		this.fileStore.delay = 0;
		this.dragY = 0;
		this.buffer.clear();
		resetSelection();
		this.cursor = null;
		this.activePlatform = null;
	}

	/**
	 * Runs the two-slot menu, where attackState 1 saves and 2 loads, and selectedSlot stays within
	 * 0..1.
	 */
	private void handleMenuInput() {
		if (GameManager.IsShotKey()) {
			this.selectedSlot = 0;
			return;
		}
		if (GameManager.IsShotKey()) {
			this.selectedSlot = 1;
			return;
		}
		if (isLeftPressed() || GameManager.IsShotKey()) {
			switch (this.attackState) {

			case 1: {
				// An occupied slot needs confirmation through popup 2 before it is overwritten; an
				// empty one is saved at once.
				if (this.musicIds[this.selectedSlot] != 0L) {
                    showPopup(2, "\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f");
                    break;
				}
                saveToSlot();
                break;
			}
			case 2:
				// clickedKeys is cleared because readGameState appends to it. Choosing an empty
				// slot records loadedSlot but loads nothing.
				this.clickedKeys.clear();
				this.loadedSlot = this.selectedSlot;
				if (this.musicIds[this.selectedSlot] == 0L) {
					break;
				}
				this.attackState = 0;
				// From state 40 the menu images are released first; otherwise the camera screen is
				// dropped. Both paths then rebuild the handlers, read slot selectedSlot + 1, tell
				// levelLoader which slot was loaded and switch to the saved map.
				if (this.state == 40) {
					releaseTitleMenu();
					initHandlers();
					loadGame(this.selectedSlot + 1);
					this.levelLoader.setSavedSlot(this.selectedSlot + 1);
					this.fileStore.changeMap(this.mapFileName);
				} else {
					this.camera = null;
					initHandlers();
					loadGame(this.selectedSlot + 1);
					this.levelLoader.setSavedSlot(this.selectedSlot + 1);
					this.fileStore.changeMap(this.mapFileName);
				}
				PointMenuScreen.menuIndex = 0;
				this.musicChangePending = true;
			}
			flushScreen();
		} else if (hasFlag(8192) || GameManager.IsShotKey()) {
			this.backButtonImage = null;
			DrawUtil.pixelBuffer = null;
			this.attackState = 0;
			flushScreen();
		} else if (hasFlag(4)) {
			// Flag 4 moves the selection up and flag 256 moves it down, stopping at slots 0 and 1.
			this.selectedSlot = (byte) ((this.selectedSlot != 0) ? (this.selectedSlot - 1) : this.selectedSlot);
		} else if (hasFlag(256)) {
			this.selectedSlot = (byte) ((this.selectedSlot != 1) ? (this.selectedSlot + 1) : this.selectedSlot);
		}
	}

	/**
	 * slotNames and musicIds are updated in memory before saveSettings runs, so the settings
	 * record already holds the new map name and frame count; levelLoader and saveGame then write
	 * slot selectedSlot + 1.
	 */
	private void saveToSlot() {
		setSaveSlotInfo(this.selectedSlot, WorldMap.currentMapName, GameManager.frameCount);
		saveSettings();
		this.levelLoader.saveToSlot(this.selectedSlot + 1);
		saveGame(this.selectedSlot + 1);
	}

	/**
	 * Each half of the box shows only the slot name, 15 pixels lower, when the slot is empty, or
	 * the name and the time string one line apart when it is used. The selected half gets a frame
	 * 134 wide and half the box height minus 30 tall.
	 */
	private void drawSaveMenu() {
        drawBox(45, boxY, 150, boxHeight, 0);
		int dx = boxY + 10;
		BinaryUtil.clearTop();
		if (this.musicIds[0] == 0L) {
			DrawUtil.drawOutlinedText(this.slotNames[0], 120, dx + 15, false, 16618855, 0, 5);
		} else {
			DrawUtil.drawOutlinedText(this.slotNames[0], 120, dx, false, 16618855, 0, 5);
			dx += PointMenuScreen.lineHeight + 2;
			DrawUtil.drawOutlinedText(this.slotTimes[0], 120, dx, false, 16618855, 0, 5);
		}
		DrawUtil.drawOutlinedText("---------------", 120, boxY + (boxHeight >> 1) - 25, false, 16618855, 0, 5);
		dx = boxY + (boxHeight >> 1) + 2;
		if (this.musicIds[1] == 0L) {
			DrawUtil.drawOutlinedText(this.slotNames[1], 120, dx + 15, false, 16618855, 0, 5);
		} else {
			DrawUtil.drawOutlinedText(this.slotNames[1], 120, dx, false, 16618855, 0, 5);
			dx += PointMenuScreen.lineHeight + 2;
			DrawUtil.drawOutlinedText(this.slotTimes[1], 120, dx, false, 16618855, 0, 5);
		}
		BinaryUtil.setColor(16711680);
		switch (this.selectedSlot) {
		case 0:
			DrawUtil.drawFrame(53, boxY + 8, 134, (boxHeight >> 1) - 30, 2);
			break;
		case 1:
			DrawUtil.drawFrame(53, boxY + (boxHeight >> 1), 134, (boxHeight >> 1) - 30, 2);
			break;
		}
		drawOkCancelButton(51, boxY + boxHeight - 6, 1);
		drawOkCancelButton(189, boxY + boxHeight - 6, 0);
	}

	/**
	 * musicIds[i] keeps the raw tick count, while the text splits totalTicks / unitSize1 into s
	 * hours, m minutes and the remainder as seconds. Example: with unitSize1 of 10 and 45670
	 * ticks, 4567 units give s = 1, m = 76 - 60 = 16 and 4567 - 3600 - 960 = 7, shown as "01 : 16
	 * : 07".
	 */
	private void setSaveSlotInfo(int i, String name, long totalTicks) {
		this.slotNames[i] = name;
		this.musicIds[i] = totalTicks;
		long s = totalTicks / DrawUtil.unitSize1 / 60L / 60L;
		long m = totalTicks / DrawUtil.unitSize1 / 60L - s * 60L;
		totalTicks = totalTicks / DrawUtil.unitSize1 - s * 3600L - m * 60L;
		// The shared PointMenuScreen.textBuffer is reset first; values under 10 get a leading
		// zero, and 100 hours or more print wider.
		PointMenuScreen.textBuffer.setLength(0);
		if (s < 10L) {
            PointMenuScreen.textBuffer.append("0" + s);
        } else {
            PointMenuScreen.textBuffer.append(s);
        }
		PointMenuScreen.textBuffer.append(" : ");
		if (m < 10L) {
            PointMenuScreen.textBuffer.append("0" + m);
        } else {
            PointMenuScreen.textBuffer.append(m);
        }
		PointMenuScreen.textBuffer.append(" : ");
		if (totalTicks < 10L) {
            PointMenuScreen.textBuffer.append("0" + totalTicks);
        } else {
            PointMenuScreen.textBuffer.append(totalTicks);
        }
		this.slotTimes[i] = PointMenuScreen.textBuffer.toString();
	}

	/**
	 * Runs input playback for at most 4000 ticks, stopping early once it reports finished, then
	 * restarts playback.
	 */
	private void initializeWorld() {
        this.exiting = true;
		for (int index = 0; index < 4000; index++) {
			if (!this.input.isFinished()) {
				this.input.tick();
			}
		}
		this.input.startPlayback();
		// exiting stays true only when the map name contains "000"; the same test decides whether
		// fileStore switches to the map at the end.
		if (this.exiting && this.mapFileName.indexOf("000") == -1) {
            this.exiting = false;
        }
		flushScreen();
		// The NPC, script and event lists are emptied, and the fileStore selection and delay are
		// reset, before any map change.
		this.hud.movePoints.clear();
		this.hud.pendingMoves.clear();
		this.hud.pendingDialogs.clear();
		this.hud.currentId = Integer.MIN_VALUE;
		this.hud.setCurrentId(-1);
		this.fileStore.clearSelection();
		this.fileStore.resetDelay();
		if (this.mapFileName.indexOf("000") != -1) {
            this.fileStore.changeMap(this.mapFileName);
        }
	}

	/**
	 * Each call adds a quarter of the banner image height to animTick, and true comes only when
	 * animTick equals the height exactly. Example: a height of 100 goes 0, 25, 50, 75, 100 and
	 * returns true on the fifth call.
	 */
	private boolean isLoadingComplete() {
		if (this.animTick != this.bannerImage.getHeight()) {
			this.animTick += this.bannerImage.getHeight() >> 2;
			return false;
		}
		return true;
	}

	// True once the a-th set bit of the achievement mask has been reached
	public final boolean hasAchievement(int a) {
		int flagCount = 0;
		// Scans bits 0 to 31 of lastKey and counts the set ones, so the result is whether at least
		// a bits are set. Example: lastKey 11 (bits 0, 1 and 3) gives true for any a up to 3 and
		// false for 4; an a of 0 or less is never true.
		for (int i = 1; i <= 32; i++) {
			if ((lastKey & 1 << i - 1) != 0 && ++flagCount == a) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Flag n sets bit n - 1, so flags 1 to 32 map to bits 0 to 31. Java masks an int shift count
	 * to five bits, so flag 33 lands on bit 0 and flag 0 on bit 31.
	 */
	public final void unlockAchievement(int flag) {
		lastKey |= 1 << flag - 1;
	}

}
