package unnamed;

public final class MonsterBrain {

	private Config game;
	/**
	 * Holds monsters that stay frozen while the hero is in state 12, 13 or 15; it is emptied
	 * otherwise.
	 */
	public ObjectList heldUnits = new ObjectList();
	
	private TileMap burnFrames;
	private TileMap freezeFrames;

	/**
	 * summonTimer, teleportDelay, targetIndex and heroHitAction live on the brain, not on each monster, so
	 * every monster updated by this instance shares them.
	 */
	private int summonTimer;
	private int teleportDelay;
	public int messageTimer;
	public String message; //当前显示的怪物消息
	public String[] messages = new String[]{
	"准备召唤小狼",
	"召唤被打断了"
	};
	private int targetIndex;
	public int orbCenterY;
	/**
	 * Tile coordinates stored as x,y pairs. Pair 0 is the home position.
	 */
	public static final byte[] positionTable;

	private int heroHitAction;

	public MonsterBrain(Config game) {
		this.game = game;
	}

	private void updateState(Monster self, int speed) { 
		applyMotion(self);
		switch (self.action) {
		case 0:
			if (isTouchingPlayer(self)) {
				setAction(self, (byte) 2);
				return;
			} else if (tickCooldown(self)) {
				startSkill(self);
				return;
			} else if (isPlayerInRange(self)) {
				setAction(self, (byte) 1);
				return;
			} else {
				// startIdle reloads walkTimer and switches to action 5, and the decrement below
				// still applies on the same tick.
				if(self.walkTimer == 0) {
					startIdle(self);
				}
				self.walkTimer = self.walkTimer - 1;
				return;
			}
		case 1:
			updateChase(self, speed);
			return;
		case 2:
			updateAttack(self);
			return;
		case 4:
		case 11:
			faceTarget(self);
			if (tickCooldown(self)) {
				startSkill(self);
				return;
			}
			// This is a post-decrement: the branch runs on the tick waitTimer was 0 and leaves it at
			// -1.
			if(self.waitTimer-- == 0) {
				if(isTouchingPlayer(self)) {
					setAction(self, (byte)2);
				} else if(isOutsideHome(self)) {
					setAction(self, (byte)8);
				} else if(isPlayerInRange(self)) {
					setAction(self, (byte)1);
				} else {
					self.walkTimer = 0;
					setAction(self, (byte)0);
				}
			}
			return;
		case 5:
			if (isTouchingPlayer(self)) {
				setAction(self, (byte) 2);
				return;
			} else if (tickCooldown(self)) {
				startSkill(self);
				return;
			} else if (isPlayerInRange(self)) {
				setAction(self, (byte) 1);
				return;
			} else {
				int originalX = self.x;
				int movedX = moveForward(self, speed);
				// Stopping needs a finished animation plus one of: no movement, the walk timer at
				// 0, a zero move, or being outside the home range.
				if (self.animation.isFinished() &&
						(originalX == self.x 
						|| self.walkTimer == 0 || movedX == 0
						|| isOutsideHome(self))) {
					// The walk only ends once the monster is back inside the home range on its
					// facing side. Otherwise it keeps walking even when blocked.
					if (self.facing == 2) {
						if (self.x < self.homeX + self.homeRange) {
							setAction(self, (byte) 0);
							return;
						}
					} else if (self.x > self.homeX - self.homeRange) {
						setAction(self, (byte) 0);
						return;
					}
				}
				return;
			} 
		case 6:
			updateHurt(self);
			return;
		case 8:
			if (isTouchingPlayer(self)) {
				setAction(self, (byte) 2);
				return;
			}
			moveForward(self, speed);
			if (self.facing == 2) {
				if (self.x <= self.homeX) {
					// setAction 0 reloads walkTimer for kinds 0 and 1, so clearing it only sticks
					// for other kinds.
					self.walkTimer = 0;
					setAction(self, (byte) 0);
				}
			} else if (self.x >= self.homeX) {
				self.walkTimer = 0;
				setAction(self, (byte) 0);
			}
			return;
			
		case 12:
			if(Config.isTimerDone(self.animation))  {
				turnIntoObject(self);
			}
			return;
		case 13:
			if (self.skill != 2) {
				int originalPos = self.x;
				int result = moveForward(self, speed);
				if (self.animation.isFinished()) {
					if (result == 0 || originalPos == self.x
							|| Math.abs(self.x-self.homeX) > 150) {
						setAction(self, (byte) 0);
						return;
					}
				}
				return;
			} else {
				int originalPos = self.x;
				// Skill type 2 dashes at double speed and turns around when blocked instead of
				// stopping.
				int result = moveForward(self, speed << 1);
				if (self.animation.isFinished()) {
					if (result == 0 || originalPos == self.x) {
						setAnim(self, self.action, self.facing == 2 ? 3 : 2);
					}
				}
				// actionCounter was loaded by action 13 and counts the dash ticks. It is reloaded
				// here before switching to action 14.
				if ((--self.actionCounter) == 0) {
					self.actionCounter = DrawUtil.threeSeconds;
					setAction(self, (byte) 14);
				}
				return;
			}
		case 14:
			// With summonStage 0, the monster waits for the animation while summonTimer is held at
			// threeSeconds. With summonStage 1, summonTimer counts down.
			switch (self.summonStage) {
				case 0:
					if (Config.isTimerDone(self.animation)) {
						self.summonStage = 1;
					}
					summonTimer = DrawUtil.threeSeconds;
					return;
				case 1:
					summonTimer--;
					Monster npc = null;
					// At most two children spawn per summon: one when summonTimer reaches oneSecond and
					// one at 0, each only while fewer than three units exist. The id is taken
					// before it is advanced, as the spawners take theirs.
					if ((summonTimer == DrawUtil.oneSecond
							|| summonTimer == 0)
							&& game.units.size < 3) {
						npc = game.createEnemy(game.maxX++,2004, self.x, self.y, 50, 1);
						npc.facing = self.facing;
						setAction(npc, (byte)13);
						game.clearDataCache();
					}
					if (summonTimer == 0) {
						setAction(self, (byte) 0);
						return;
					}
					return;
			}
			return;
		case 15:
			updateShoot(self);
			return;
		case 16:
			updateCharge(self);
			return;
		}
	}

	// ==================================================================//
	// -- private methods
    // ===================================================================//

	/** Shooting state: fires while the player is in the hit box, then picks the next action. */
	private void updateShoot(Monster self) {
		// While the current frame has an attack box of type 1 or 2 and no key is pressed, the beat
		// is stopped.
		for (int i = 0; i < self.animation.partCount(); ++i) {
			if (self.animation.partAttr(i, (byte) 1) == 1
					|| self.animation.partAttr(i, (byte) 1) == 2) {
				if (Config.shakePos == -1) {
					game.startShake();
				}
			}
		}
		if(canFire(self)) {
			game.hurtPlayer(attackDamage(self), heroHitAction , self.facing == 2 ? 
					(byte) 3 : (byte) 2 );
		}
		if (Config.isTimerDone(self.animation)) {
			self.shotsLeft = 1;
			pickRandomAnim(self);
			return;
		}
	}

	/** Charging state: dashes forward while firing, until the dash count runs out or the monster is blocked. */
	private void updateCharge(Monster self) {
		// The dash starts at animation frame 10 for skill type 1 and at frame 6 otherwise. Frozen
		// monsters dash 5 pixels per tick instead of 20.
		int attackFrame = self.skill == 1 ?  10: 6;
		if (isAnimFinished(self)) {
			self.shotsLeft = 1;
			pickRandomAnim(self);
			return;
		}
		if (self.animation.frameIndex >= attackFrame) {
			int originalX = self.x;
			moveEntity(self, self.freezeTicks != 0 ? 5 : 20, self.facing);
			if(canFire(self)) {
				game.hurtPlayer(attackDamage(self), heroHitAction  , self.facing == 2 ?
					 (byte)3 : (byte)2);
			}
			// Mode 3 holds while dash steps remain and the move made progress. A blocked or
			// finished dash drops back to mode 0.
			if (self.actionCounter != 0 && originalX != self.x) {
				self.animation.mode = 3;
				self.actionCounter--;
			} else {
				self.animation.mode = 0;
			}
		}
	}

	public final boolean checkHit(Monster self, int type, int x, int y, 
			int width, int height) {
		int baseX = self.x;
		int baseY = self.y;
		int boxX = 0;
		int boxY = 0;
		int boxW = 0;
		int boxH = 0;
		// Only the first box of the requested type in the current frame is tested, with offsets
		// relative to the monster's position. Type 0 boxes are ignored during action 13.
		for (int i = 0; i < self.animation.partCount(); i++) {
			if (self.animation.partAttr(i, (byte) 1) == type) {
				if (type == 0 && isPreparing(self)) {
					return false;
				}
				return BinaryUtil.rectsOverlap(x, y, width, 
						height,
						baseX + self.animation.partAttr(i, (byte) 2), 
						baseY + self.animation.partAttr(i,(byte) 3), 
						self.animation.partAttr(i, (byte) 4),
						self.animation.partAttr(i, (byte) 5));
			}
		}

		return false;
	}

	public final void updateMonster(Monster self) {
		// isHeld runs first, so a monster held in heldUnits skips the whole update, including
		// the invincibility countdown.
		if (isHeld(self) || !self.enabled || Config.qteActive) {
			return;
		}
		int speed;
		// getSpeed also ticks the freeze and burn counters, so it must run once per update.
		speed = getSpeed(self);
		if(self.invincibleTicks != 0) {
			self.invincibleTicks--;
		}
		if(WorldMap.cameraLocked) {
			updateLocked(self);
			return;
		}
		// kind picks the behaviour. Kinds 5 and 6, and any value above 14, do nothing
		// here.
		switch (self.kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 14:
				updateState(self,speed);
				return;
			case 7:
				applyMotion(self);
				switch (self.action) {
				case 17:
					if (isAnimFinished(self)) {
						setAction(self, (byte) 18);
					}
					return;
				case 18:
					self.walkTimer--;
					int originalPos = self.x;
					int result = moveForward(self, speed);
					if (self.animation.isFinished() 
							&& (originalPos == self.x
							|| self.walkTimer == 0 
							|| result == 0)) {
						// Hit points are restored to maxHealth once the revive walk ends.
						// tickCooldown halves the same value for its summon threshold.
						self.health = self.maxHealth;
						setAction(self, (byte) 0);
					}
					return;
				}
				return;
			case 9:
			case 8:
				// The countdown only advances while the spawner lies inside a 240 by 293 window
				// measured from the camera position.
				if (self.x - WorldMap.cameraX >= 0
						&& self.x - WorldMap.cameraX <= 240
						&& self.y - WorldMap.cameraY >= 0
						&& self.y - WorldMap.cameraY <= 293) {
	
					if (self.cooldown != 0) {
						self.cooldown--;
					}
				}
				// This check sits outside the on-screen test, so a cooldown already at 0 spawns even
				// while off screen. A cooldownReset of 0 spawns on every tick.
				if(self.cooldown == 0) {
					game.createEnemy(game.maxX++,self.code - 1,
							self.x, self.y, 10, 1);
					self.cooldown = self.cooldownReset;
				}
				return;
			case 10:
				updateBoss(self);
				return;
			case 13:
			case 12:
			case 11:
				updateMove(self);
				return;
			default:
		}

	}

	private void updateBoss(Monster self) {
		switch(self.action) {
			case 0:
			case 4:
			case 6:
			case 7:
			case 11:
				// cooldown counts the repositions left. At 0 the monster heads home (action 25).
				if(self.cooldown == 0) {
					setAction(self, (byte) 25);
					self.cooldownReset = BinaryUtil.randomInt(3, 5);
					return;
				}
				faceTarget(self);
				// waitTimer was loaded by action 4 or 11. When it runs out, the monster moves to a
				// random table position and one reposition is used up.
				if(self.waitTimer == 0) {
					setAction(self, (byte)24);
					self.cooldown--;
				}
				self.waitTimer--;
				return;
			case 2:
				updateAttack(self);
				return;
			case 24:
				if(moveTowardPosition(self, targetIndex)) {
					setAction(self, (byte) 2);
				}
				return;
			case 25:
				if(moveTowardPosition(self, 0)) {
					setAction(self, (byte) 27);
				}
				return;
			case 27:
				if(--self.actionCounter == 0) {
					setAction(self, (byte) 28);
				}
				return;
			case 28:
				// Fires shotsLeft projectiles, one per tick, then waits until every projectile on
				// the map is gone before the next round.
				if(self.shotsLeft != 0) {
					spawnProjectile(self);
					self.shotsLeft--;
				} else if(game.enemyShots.size == 0){
					self.cooldown = self.cooldownReset = 
						BinaryUtil.randomInt(3, 5);
					pickRandomAnim(self);
				}
				return;
		}
	}

	/** 朝目标位置移动 */
	private static boolean moveTowardPosition(Monster self, 
			int targetIndex) {
		// Entries are tile coordinates stored as x,y pairs and scaled by 16 to pixels.
		int targetX = positionTable[targetIndex << 1]*16;
		// Each axis steps by self.speed and is clamped so it never overshoots. It returns true
		// only when both axes match, so with speed 0 it arrives only if it is already there.
		if(self.x < targetX) {
			self.x += self.speed;
			self.x = self.x > targetX ? targetX : self.x;
		} else if(self.x > targetX) {
			self.x -= self.speed;
			self.x = self.x < targetX ? targetX : self.x;
		}
		int targetY = positionTable[(targetIndex << 1) + 1]*16;
		if(self.y < targetY) {
			self.y += self.speed;
			self.y = self.y > targetY ? targetY : self.y;
		} else if(self.y > targetY) {
			self.y -= self.speed;
			self.y = self.y < targetY ? targetY : self.y;
		}
		if(self.x == positionTable[targetIndex << 1]*16 
				&& self.y == targetY) {
			return true;
		}
		return false;
	}

	private void updateMove(Monster self) {
		// Actions 2, 20, 21, 22 and 23 are exempt from gravity.
		if(self.action != 21 && self.action != 20 
				&& self.action != 2
				&& self.action != 22 
				&& self.action != 23) {
			applyMotion(self);
		}
		switch(self.action) {
			case 0:
			case 4:
			case 6:
			case 11:
			case 19:
				if (tickCooldown(self)) {
					startSkill(self);
				}
				if(self.action != 6) 
					faceTarget(self);
				// This is a post-decrement, so the transition fires one tick after waitTimer reaches
				// 0, when the tested value is already negative.
				if(self.waitTimer-- < 0) {
					setAction(self, (byte)20);
				}
				if(self.action == 6 && isAnimFinished(self)) {
					setAction(self, (byte)0);
				}
				checkDeath(self);
				return;
				case 2:
					updateAttack(self);
					return;
				case 20:
					if (isAnimFinished(self)) {
						teleportDelay--;
						if (teleportDelay <= 0) {
							byte side = game.player.facing;
							if (self.kind == 13) {
								side = side == 2 ? (byte) 3 
										: (byte) 2;
							}
							// Direction 2 places the monster 40 pixels plus its half-width to the
							// hero's right, and direction 3 places it on the left. Both are
							// clamped to the screen, and kind 13 flips the hero's facing before
							// the choice.
							if (side == 2) {
								setDirection(self, 2);
								self.x = game.player.x + self.halfWidth + 40;
								self.x = self.x + self.halfWidth 
										> WorldMap.mapWidth ? 
											WorldMap.mapWidth
										- self.halfWidth 
										: self.x;
							} else {
								setDirection(self, 3);
								self.x = game.player.x - self.halfWidth - 40;
								self.x = self.x - self.halfWidth
									< 0
									? self.halfWidth : self.x;
							}
							//查找高度
							for (int i=0;i<WorldMap.tileRows-1;i++) {
								// Rows are scanned from the top, and the feet are put one pixel
								// above the first tile of type 1 in this column. If none is found,
								// y keeps its old value.
								if (DrawUtil.tileAtPixel(self.x, i * 16) == 1) {
									self.y = i * 16 - 1;
									break;
								}
							}
							setAction(self, (byte) 21);
						}
					}
					return;
				case 21:
					if (isAnimFinished(self)) {
						setAction(self, (byte) 2);
					}
					return;

				case 22:
					switch (self.actionCounter) {
					case -1:
						// An actionCounter of -1 means the monster is rising 30 pixels per tick. Once
						// it is above the map top or the camera top, a random hidden time is drawn
						// and its x becomes the start of the ground ring (ringX).
						self.y -= 30;
						if (self.y < 0 
								|| self.y - WorldMap.cameraY < 0) {
							self.actionCounter = 
									BinaryUtil.randomInt(
									DrawUtil.threeSeconds, DrawUtil.fiveSeconds);
							self.animation.setSequenceAndFrame(20, 0, (byte) 0);
							game.ringX = self.x;
							return;
						}
						return;
					default:
						// While hidden, followHero makes drawUnits slide the ground ring toward
						// the hero. When the count reaches 0, the monster reappears at the ring's x
						// at y 0, kept inside the screen, and drops in action 23.
						game.followHero = true;
						--self.actionCounter;
						if (self.actionCounter == 0) {
							game.followHero = false;
							self.x = game.ringX;
							self.y = 0;
							self.x = self.x + self.halfWidth 
							> WorldMap.mapWidth 
								? WorldMap.mapWidth - self.halfWidth 
								: self.x;
							self.x = self.x - self.halfWidth < 0 
								? self.halfWidth : self.x;
							setAction(self, (byte) 23);
							return;
						}
				}
				return;
				case 23:
					updateAttack(self);
					if (self.animation.mode == 3) {
						int maxY = 0;
						//查找高度
						for (int i=0;i<WorldMap.tileRows-1;i++) {
							if (DrawUtil.tileAtPixel(
									self.x, (WorldMap.tileRows-1-i)*16) 
									!= 1) {
								maxY = (WorldMap.tileRows - i)*16;
								break;
							}
						}
						maxY--;
						// The monster drops 60 pixels per tick while the animation mode is 3,
						// clamped so it lands exactly on maxY.
						int offsetY = self.y + 60;
						self.y = offsetY > maxY ? maxY : offsetY;

						if (self.y == maxY) {
							self.animation.mode = 0;
							game.startShake();
							Animation ash = DrawUtil.newAnimation(game.ashEffect);
							int x = self.x;
							int y = self.y - 7;
							ash.setSequence(2, (byte) 1);
							// ashEffects is read as triples of animation, x string and y string.
							// These three adds must stay together and in this order.
							game.ashEffects.add(ash);
							game.ashEffects.add(String.valueOf(x));
							game.ashEffects.add(String.valueOf(y));
						}
						return;
					}
					if (isAnimFinished(self)) {
						game.startShake();
						setAction(self, (byte) 19);
					}
					return;
		}
	}

	private int getSpeed(Monster self) {
		int speed = self.speed;
		// Actions 20 and 21 neither slow nor burn, and both counters pause during them.
		if (self.action != 21 && self.action != 20) {
			//减速效果
			if (self.freezeTicks != 0) {
				speed = speed >> 1;
				if (speed == 0) {
					speed = 1;
				}
				self.freezeTicks--;
			}
			//灼烧效果
			if (self.burnTicks != 0) {
				self.burnTicks--;
				if (self.burnTicks % 6 == 0) {
					self.health -= 19;
					checkDeath(self);
				}
			}
		}
		return speed;
	}

	/** Start walking: reset the walk timer and pick a direction, preferring
	 * the home range and avoiding edges. */
	private void startIdle(Monster self) {
		self.walkTimer = DrawUtil.fourSeconds;
		// pendingFacing holds a pending direction, with Integer.MIN_VALUE meaning none. It is used
		// once and then cleared.
		if (self.pendingFacing != Integer.MIN_VALUE) {
			setDirection(self, self.pendingFacing);
			self.pendingFacing = Integer.MIN_VALUE;
		} else {
			setDirection(self, 
					BinaryUtil.randomInt(0,1) == 0 ? 2 : 3);
			// Outside the home range the direction is forced back toward homeX. The edge check
			// comes last, so a ledge always reverses the choice.
			if (self.x < self.homeX - self.homeRange) {
				setDirection(self,3 );
			} else if(self.x > self.homeX + self.homeRange) {
				setDirection(self, 2);
			}

			//如果走到边界
			if (isEdgeAhead(self)) {
				//反向
				if (self.facing == 2) {
					setDirection(self, 3);
				} else {
					setDirection(self, 2);
				}
			}
		}
		setAction(self, (byte) 5);
	}

	public final void updateAll() {
		Monster self = null;
		for (int i = 0; i < game.units.size; ++i) {
			self = (Monster) (game.units.get(i));
			// Only kind 6 is handled here; the other kinds go through updateMonster.
			if(self.kind == 6) {
				updateSimple(self);
			}
		}
	}

	/**
	 * Per-frame update for simplified monster types (kind 6).
	 */
	private void updateSimple(Monster self) {
		switch (self.action) {
		case 0:
			return;
		case 6:
			updateHurt(self);
		}
	}

	/** Update used while the camera is locked; idle monsters drift left. */
	private void updateLocked(Monster self) {
		// savedY is recorded first so that moveEntity can stop falls at it while the camera is
		// locked.
		saveY(self);
		switch (self.action) {
		case 0:
			if (isTouchingPlayer(self)) {
				setAction(self, (byte) 2);
				return;
			}
			break;
		case 2:
			updateAttack(self);
			break;
		case 4:
		case 11:
			if (self.waitTimer-- == 0) {
				if (isTouchingPlayer(self)) {
					setAction(self, (byte) 2);
					return;
				} else {
					self.walkTimer = 0;
					setAction(self, (byte) 0);
				}
			}
			break;
		case 6:
			updateHurt(self);
			break;
		default:
			break;
		}
		// Idle monsters drift toward smaller x by their speed while the camera is locked.
		if (self.action == 0) {
			self.x -= self.speed;
		}
	}

	/** Start the action that matches the monster's skill type. */
	private void startSkill(Monster self) {
		int anim = 0;
		switch (self.skill) {
		case 1:
		case 4:
			anim = 16;
			break;
		case 2:
			anim = 13;
			break;
		case 3:
			anim = 15;
			break;
		case 5:
			anim = 22;
			break;
		}
		setAction(self, (byte) anim);
	}

	/** Face toward the player if not already facing them. */
	private void faceTarget(Monster self) {
		if (self.facing == 2) {
			if (game.player.x > self.x) {
				setAnim(self, self.action, 3);
			}
		} else if (game.player.x < self.x) {
			setAnim(self, self.action, 2);	
		}
	}

	/**
	 * Chasing state: stop when the player leaves range, return home when too
	 * far, attack on contact, and turn around at edges or walls.
	 */
	private void updateChase(Monster self, int speed) {
		// The checks run in priority order. The cooldown only ticks while the player is in range,
		// the monster is inside its home range, and it is not touching the player.
		if (!isPlayerInRange(self)) {
			self.walkTimer = 0;
			setAction(self, (byte) 0);
			return;
		}
		if (isOutsideHome(self)) {
			setAction(self, (byte) 8);
			return;
		}
		if (isTouchingPlayer(self)) {
			setAction(self, (byte) 2);
			return;
		}
		if (tickCooldown(self)) {
			startSkill(self);
			return;
		}
		// Hitting a ledge or a wall turns the monster around without leaving the chase.
		if (isEdgeAhead(self) || moveForward(self, speed) == 0) {
			if (self.facing == 2) {
				setAnim(self, self.action, 3);
				return;
			} else {
				setAnim(self, self.action, 2);
				return;
			}
		}
	}

	/** Hurt state: count down the stun, then return to idle. */
	private void updateHurt(Monster self) {
		// The hurt animation is held in mode 3 from the end of frame 1 until hurtTicks runs out.
		if (self.animation.frameIndex == 1 
				&& self.animation.isFinished()) {
			self.animation.mode = 3;
		}
		self.hurtTicks--;
		if(self.hurtTicks <= 0) 
			self.animation.mode = 0;
		if (isAnimFinished(self)) {
			setAction(self, (byte) 0);
			if (tickCooldown(self)) {
				startSkill(self);
			}
			checkDeath(self);
		} else {
			// The cooldown keeps running during the hurt animation, so a skill can fire the moment
			// it ends.
			tickCooldown(self);
		}
	}

	/**
	 * Per-frame update for the attack state: waits out the attack delay, then
	 * fires or spawns projectiles depending on the monster kind, and picks the
	 * next action when the animation finishes.
	 */
	private void updateAttack(Monster self) {
		// windUpTicks is the wind-up delay set by action 2 for most kinds, and nothing fires until it
		// runs out.
		if (self.windUpTicks != 0) {
			--self.windUpTicks;
		} else {
			switch (self.kind) {
			case 10:
				if (isAnimFinished(self)) {
					spawnProjectile(self);
				}
				break;
			case 14:
			case 2:
				if (self.shotsLeft != 0
						&& isAnimFinished(self)) {
					spawnProjectile(self);
					--self.shotsLeft;
				}
				break;
			case 1:
				if (self.shotsLeft != 0
						&& isAnimFinished(self)) {
					spawnProjectile(self);
					--self.shotsLeft;
				}
				break;
			case 3: 
				// Kind 3 lunges 10 pixels per step from frame 3 on, or from the end of frame 2,
				// for the actionCounter steps set by action 2. The lunge stops when blocked.
				if ((self.animation.frameIndex == 3) 
						|| (self.animation.frameIndex == 2
						&& self.animation.isFinished())) {
					if (self.animation.frameIndex == 3) {
						self.animation.mode = 3;
					}
					self.actionCounter--;
					int pos = self.x;
					moveForward(self, 10);
					if (self.actionCounter == 0 
							|| pos == self.x) {
						self.animation.mode = 0;
					}
				}
				if (canFire(self)) {
					game.hurtPlayer(attackDamage(self), 
							heroHitAction  
							, self.facing == 2 ? (byte) 3 : (byte) 2);
				}
				break;
			case 11:
			case 12:
			case 13:
			case 4:
				if (canFire(self)) {
					game.hurtPlayer(attackDamage(self), 
							heroHitAction  
							, self.facing == 2 ? (byte) 3 : (byte) 2);
				}
				break;
			case 0:
				if (canFire(self)) {
					game.hurtPlayer(attackDamage(self),
							heroHitAction  , self.facing == 2
									? (byte) 3 : (byte) 2);
				}
				break;
			default:
				break;
			}
			if (isAnimFinished(self)) {
				self.shotsLeft = 1;
				pickRandomAnim(self);
				return;
			}
		}
	}



	/** Spawn the projectiles for the monster's attack. */
	private void spawnProjectile(Monster self) {
		Projectile proj = new Projectile();
		proj.hitsLeft = 1;
		proj.life = DrawUtil.threeSeconds;
		switch (self.kind) {
		case 10:
			if(self.action == 2) {
				// The projectile is placed at the hero's x and y.
				proj.x = game.player.x;
	            proj.y = game.player.y;
	            proj.type = 2;
	            proj.anim = DrawUtil.newAnimation(game.iceBallFrames);
	            proj.hitAction = 0;
	            proj.damage = attackDamage(self);
				break;
			}
			// Four particles are placed 30 above, 30 below, 20 left and 20 right of a point 50
			// pixels above the monster. They are added here, and the method returns before the
			// shared add at the end.
			orbCenterY = self.y - 50;
	        for (int i = 0; i < 4; i++) {
	        	Projectile orb;
	        	orb = new Projectile();
	        	orb.hitsLeft = 1;
	            orb.type = 3;
	            orb.anim = DrawUtil.newAnimation(game.soulBallFrames);
	            orb.anim.setSequence(i, (byte) 0);
	            orb.hitAction = 0;
	            orb.life = Integer.MAX_VALUE;
	            orb.damage = attackDamage(self);
	            orb.turns = new ObjectList();
	            switch (i) {
	            case 0:
	                orb.x = self.x;
	                orb.y = orbCenterY - 30;
	                orb.turns.add(String.valueOf(2));
	                orb.turns.add(String.valueOf(1));
	                orb.turns.add(String.valueOf(3));
	                break;
	            case 1:
	                orb.x = self.x;
	                orb.y = orbCenterY + 30;
	                orb.turns.add(String.valueOf(3));
	                orb.turns.add(String.valueOf(0));
	                orb.turns.add(String.valueOf(2));
	                break;
	            case 2:
	                orb.x = self.x - 20;
	                orb.y = orbCenterY;
	                orb.turns.add(String.valueOf(1));
	                orb.turns.add(String.valueOf(3));
	                orb.turns.add(String.valueOf(0));
	                break;
	            case 3:
	                orb.x = self.x + 20;
	                orb.y = orbCenterY;
	                orb.turns.add(String.valueOf(0));
	                orb.turns.add(String.valueOf(2));
	                orb.turns.add(String.valueOf(1));
	                break;
	            }
	            orb.dir = i;
	            game.enemyShots.add(orb);
	        }
	        return;
		case 2:
		case 14:
			proj.y = self.y - self.height;
			proj.type = 1;
			proj.dir = self.facing;
			proj.damage = attackDamage(self);
			proj.anim = DrawUtil.newAnimation(game.soulBallFrames);
			// Facing 3 uses sequence 1 and spawns 25 pixels to the right; otherwise the projectile
			// spawns 25 pixels to the left.
			if (self.facing == 3) {
				proj.anim.setSequence(1, (byte) 0);
				proj.x = self.x + 25;
			} else {
				proj.x = self.x - 25;
			}
			proj.startX = proj.x;
			// The throw lands 30 pixels beyond aimX, the hero x recorded when action 2 began.
			proj.endX = proj.dir == 2 ? self.aimX - 30
					: self.aimX + 30;
            proj.startY = proj.y;
			proj.dist = Math.abs(proj.startX - proj.endX);
			// Shorter throws get a larger value. A dist of 200 gives 800000 / 40000 = 20, and any
			// dist above 894 rounds down to 0. The monster faces the hero, so the end lies at
			// least 5 pixels past the start and dist is never 0.
			proj.accel = 800000 / (proj.dist * proj.dist);
			proj.hitAction = 0;
			break;
		case 1:
			proj.y = self.y + 10;
			proj.type = 0;
			proj.dir = self.facing;
			proj.damage = attackDamage(self);
			proj.anim = DrawUtil.newAnimation(game.iceBallFrames);
			if (self.facing == 3) {
				proj.anim.setSequence(1, (byte) 0);
				proj.x = self.x + 20;
			} else {
				proj.x = self.x - 20;
			}
			proj.hitAction = 0;
			break;
		}
		game.enemyShots.add(proj);
	}

	/** Helper: damage this monster deals with its attack value, as scaled by the game. */
	private int attackDamage(Monster self) {
		return game.scaleWithRounding(self.attack);
	}

	private void pickRandomAnim(Monster self) {
		if (BinaryUtil.randomInt(0, 100) < 50) {
			setAction(self, (byte) 4);
			return;
		}
		setAction(self, (byte) 11);
	}

	/**
	 * Check if the player is inside one of the current hit boxes and record
	 * heroHitAction. Rate-limited: only once per animation frame.
	 * 
	 * @return true if player is in attack range
	 */
	private boolean canFire(Monster self) {
		// Fires at most once per animation frame, and never while the hero is in state 4 or 5.
		// Type 1 boxes are tried before type 2 and set heroHitAction to 0 or 1.
		if(canHitThisFrame(self)) {
			if (checkHit(self, 1, Config.anchorY[0], Config.anchorY[1],
					Config.anchorY[2], Config.anchorY[3])) {
				heroHitAction = 0;
				self.lastHitFrame = self.animation.frameIndex;
				return true;
			} else if (checkHit(self, 2, Config.anchorY[0], Config.anchorY[1],
					Config.anchorY[2], Config.anchorY[3])) {
				heroHitAction = 1;
				self.lastHitFrame = self.animation.frameIndex;
				return true;
			}
		}
		return false;
		
	}

	private boolean canHitThisFrame(Monster self) {
		if(self.lastHitFrame != self.animation.frameIndex 
				&& game.player.mode != 4
				&& game.player.mode != 5) {
			return true;
		}
		return false;
	}

	/** True while the monster is held in heldUnits; outside hero states 12, 13 and 15 it empties heldUnits and checks for death. */
	private boolean isHeld(Monster self) {
		// Outside hero states 12, 13 and 15, heldUnits is emptied on every call. During those
		// states, any monster held in it returns true and stays frozen.
		if (game.player.mode != 12
				&& game.player.mode != 13
				&& game.player.mode != 15) {
			heldUnits.clear();
			if(self.kind != 7 && self.health <= 0 && self.action != 9 && self.action != 10) {
				checkDeath(self);
			}
		} else {
			for (int i = 0; i < heldUnits.size; ++i) {
				Monster temp = (Monster) (heldUnits.get(i));
				if (temp == self && self.action == 6) {
					if (self.animation.frameIndex == 1 
							&& self.animation.isFinished()) {
						self.animation.mode = 3;
					}
					self.hurtTicks--;
					if(self.hurtTicks <= 0) 
						self.animation.mode = 1;
				}
				if (temp == self) {
					return true;
				}
			}
		}
		return false;
	}

	/** Handle death: set dead state and clean up effects. Returns true if HP
	 * <= 0. */
	private boolean checkDeath(Monster self) {
		// health serves as hit points: takeHit subtracts damage from it and clamps it at 0, and
		// any value of 0 or below counts as dead.
		if (self.health <= 0) {
			if(self.kind == 7) {
				setAction(self, (byte)17);
			} else { 
				setAction(self, (byte) 9);
				resetEffects(self);
			}
			return true;
		}
		return false;
	}

	/** Clear pending damage texts and status effects. */
	public static void resetEffects(Monster self) {
		self.hitEffects.clear();
		self.missLabels.clear();
		self.burnTicks = 0;
		self.freezeTicks = 0;
	}


	/**
	 * Move the entity along its facing direction. Entities in mode 1 only
	 * move once their animation has finished.
	 */
	public final int moveForward(Monster self, int distance) {
		// Until the animation finishes, the requested distance is returned unchanged, so callers
		// do not read it as blocked.
		if (self.mode == 1) {
			if (self.animation.isFinished())
				return moveEntity(self, distance, self.facing);
			return distance;			
		}
		return moveEntity(self, distance, self.facing);
	}

	/**
	 * Core entity movement: vertical clipping, ground following, wall and
	 * platform clipping, and snapping back from ledges.
	 */
	public final int moveEntity(Monster self, int distance, int direction) {
		int grounded = 0;
		// grounded is worked out before the move. It is 1 when findNearestSide at the current fall
		// speed returns 0, and only then is the monster snapped back from a ledge after a sideways
		// move. Kind 1 and a locked camera skip this.
		if (!WorldMap.cameraLocked && self.kind != 1) {
			grounded = DrawUtil.findNearestSide(self.x, 
					self.y, self.halfWidth,
					game.runSequence[self.fallIndex], 1) 
							== 0
					? 1 : 0;
		}
		switch (direction) {
		case 0:
			distance = DrawUtil.findNearestSide(self.x, 
					self.y - self.height, self.halfWidth, 
					distance, 0);
			// Only upward moves change y here. For direction 1 the clipped distance is
			// returned, and the caller adds it.
			self.y = self.y - distance;
			break;
		case 1:
			distance = DrawUtil.findNearestSide(self.x, self.y, self.halfWidth, distance, 1);
			distance = game.clampFallDistance(self.x, self.y, self.halfWidth << 1,
					distance);
			// When birdEnemy is set, a fall stops at savedY, which saveY records while the camera
			// is locked.
			if(game.birdEnemy != null && (self.y + distance) > self.savedY) {
				distance = self.savedY - self.y;
			}
			break;
		case 2:
			if(WorldMap.cameraLocked) {
				self.x = self.x - distance;
			} else {
				int clip = clipAgainstObjects(self, 
						DrawUtil.findNearestVertical(self.x 
						- self.halfWidth, self.y, 
						self.height, distance, direction, 1),
						direction);
				distance = game.findWallDistance(self.x - self.halfWidth,
						clip, direction);
				self.x = self.x - distance;
			}
			if(grounded!= 0) {
				snapToTile(self, 2);
			}
			break;
		case 3:
			if(WorldMap.cameraLocked) {
				self.x += distance;
				self.x = self.x + self.halfWidth 
						> WorldMap.mapWidth 
							? WorldMap.mapWidth 
									- self.halfWidth : self.x;
			} else {
				int clip = clipAgainstObjects(self, DrawUtil.findNearestVertical(self.x + self.halfWidth,
		                 self.y, self.height,
		                 distance, direction, 1), direction);
				distance = game.findWallDistance(
						self.x + self.halfWidth, clip, direction);
				self.x = self.x + distance;				
			}
			if(grounded!= 0) {
				snapToTile(self, 3);
			}
			// With the camera locked, x is on the screen, so rightward moves also keep the right
			// side plus the sky scroll (skyX) inside the map width.
			if (WorldMap.cameraLocked 
					&& self.x + self.halfWidth + WorldMap.skyX
					> WorldMap.mapWidth) {
				self.x = WorldMap.mapWidth - self.halfWidth 
				- WorldMap.skyX;
			}
			break;
		}
		return distance;
	}

	// ==================================================================//
	// -- Player interaction methods
    // ===================================================================//

	/**
	 * Check if the entity is about to walk off a ledge. Kind 1 monsters never
	 * are.
	 */
	private static boolean isEdgeAhead(Monster self) {
		if (self.kind == 1) {
			return false;
		}
		// The probe point is one pixel beyond the leading side and one pixel below the feet.
		int x = self.facing == 2 ? self.x - self.halfWidth - 1
				: self.x + self.halfWidth + 1;
		int tileType = DrawUtil.tileAtPixel(x, 
				self.y + 1);
		if (!DrawUtil.isWalkable(tileType, -1)) {
			return true;
		}
		return false;
	}

	/**
	 * Steps back 16 pixels at a time until the tile under the leading side, one pixel below the
	 * feet, is walkable. Moving left, the left side ends on a tile's left boundary; moving right,
	 * the right side ends on the tile's last pixel.
	 */
	private static void snapToTile(Monster self, int direction) {
		int x = 0;
		if (direction == 2) {
			x = self.x - self.halfWidth;
			while (!DrawUtil.isWalkable(DrawUtil.tileAtPixel(
					x, self.y + 1),-1)) {
				x += 16;
				self.x = (DrawUtil.pixelToCellY(x) << 4)
						+ self.halfWidth;
				x = self.x - self.halfWidth;
			}
			return;
		}
		x = self.x + self.halfWidth;
		while (!DrawUtil.isWalkable(DrawUtil.tileAtPixel(x,
				self.y + 1),-1)) {
			x -= 16;
			self.x = (DrawUtil.pixelToCellY(x) << 4)
					+ 16 - self.halfWidth - 1;
		}
	}

	private static boolean isOutsideHome(Monster self) {
		// True when x lies outside the span of width 2 * homeRange that starts at homeX
		// - homeRange.
		if (!DrawUtil.overlaps(self.x, 1, 
				self.homeX - self.homeRange,
				self.homeRange << 1))
			return true;
		return false;
	}

	/** Check if player is within the activation range at the entity feet. */
	private boolean isPlayerInRange(Monster self) {
		int range = 0;
		// The detection box is 2 * sightRange wide and as tall as the monster. It starts at
		// x - sightRange and is shifted 30 pixels toward the facing side. Facing 2 at x 200
		// with sightRange 60, it spans 110 to 230.
		if(self.facing == 2) {
			range = self.x - self.sightRange;
			range -= 30;
		} else {
			range = self.x - self.sightRange;
			range += 30;
		}
		if (BinaryUtil.rectsOverlap(game.player.x - game.player.halfWidth, 
				game.player.y - game.player.height, 
				game.player.halfWidth << 1, game.player.height, 
				range, self.y - self.height,
				self.sightRange << 1, self.height)) {
			return true;
		}
		return false;
	}

	/** Check if player overlaps with AABB1 or AABB2. */
	public static boolean isTouchingPlayer(Monster self) {
		// Box 1 is trimmed by half its width on the left, and box 2 loses the same amount from its
		// width. A bodyWidth of 20 gives an offset of 10 on both.
		int offset = self.bodyWidth >> 1;
		if (Config.isColliding(self.x + self.bodyX + offset,
				self.y + self.bodyY, self.bodyWidth - offset, self.bodyHeight)
				|| Config.isColliding(self.x + self.attackX,
						self.y + self.attackY, self.attackWidth - offset,
						self.attackHeight)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Handle cooldown timer. Special handling per cooldown type. Returns true
	 * when cooldown expires.
	 */
	private boolean tickCooldown(Monster self) {
		if (self.skill == 0) {
			return false;
		}
		switch (self.skill) {
				case 2:
				//召唤小狼
					if(game.units.size < 3 
							&& self.health <= self.maxHealth >> 1) {
						self.cooldown = self.cooldown != 0 
								? self.cooldown - 1 
										: self.cooldown;
					}
					break;		
				default:
					self.cooldown = self.cooldown != 0 
							? self.cooldown - 1 : self.cooldown;
					break;
		}
		// The cooldown stays at 0 once it expires. This keeps returning true on every call until an
		// action that reloads cooldown from cooldownReset is set.
		if (self.cooldown != 0) {
			return false;
		}
		switch (self.skill) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			return true;
		default:
			break;
		}
		return false;
	}

	/** Check if the current sequence animation is finished. */
	private static boolean isAnimFinished(Monster self) {
		// The animation counts as finished only once the last frame of the current sequence has
		// itself completed.
		if (self.animation.frameIndex 
				== self.animation.lastFrame(
						self.animation.sequence)
				&& self.animation.isFinished()) {
			return true;
		}
		return false;
	}

	/**
	 * Limit a horizontal move so the entity stops at the nearest solid object
	 * standing on its row.
	 */
	private int clipAgainstObjects(Monster self, int maxY, int direction) {
		int checkX = direction == 2 ? self.x - self.halfWidth
				: self.x + self.halfWidth;
		int entityY = self.y;
		MapObject closest = null;
		int minDistance = Integer.MAX_VALUE;
		int platformX = 0;
		int platformY = 0;
		// Only objects with kind 1, a fallState other than 7 and a y equal to this monster's
		// y are counted. Each spans 2 * halfWidth pixels centred on x; turnIntoObject builds
		// them with halfWidth 23.
		for (int i = 0; i < game.boxList.size; ++i) {
			MapObject obj = (MapObject) (game.boxList.get(i));
			if (obj.kind == 1 && obj.fallState != 7) {
				if (entityY == obj.y) {
					platformY = obj.halfWidth;
					platformX = obj.x - platformY;
					if (direction == 2) {
						if (DrawUtil.overlaps(checkX - maxY, maxY, platformX,
								platformY << 1)) {
							int dist = Math.abs(checkX - platformX);
							if (minDistance > dist) {
								closest = obj;
								minDistance = dist;
							}
						}
					} else if (DrawUtil.overlaps(checkX,
							maxY, platformX, platformY << 1)) {
						int distX = Math.abs(checkX - platformX);
						if (minDistance > distX) {
							closest = obj;
							minDistance = distX;
						}
					}
				}
			}
		}
		// When an object overlaps, the move is shortened to the gap between the leading side and
		// that object. Otherwise maxY, the distance already allowed by the tile check, is
		// returned.
		if (minDistance != Integer.MAX_VALUE) {
			if (direction == 2)
				return checkX - (closest.x + closest.halfWidth);
			return closest.x - closest.halfWidth - checkX;
		}
		return maxY;
	}
	
	/**
	 * Transition to a new action state. Resets state-specific counters/timers.
	 */
	public final void setAction(Monster self, byte action) {
		// Every action except 2 clears the attack wind-up, and setting action 2 again re-arms it
		// below.
		if (action != 2) { 
			self.windUpTicks = 0;
		}
		switch (action) {
		case 0:
			switch (self.kind) {
			case 0:
				self.walkTimer = DrawUtil.fourSeconds;
				break;
			case 1:
				self.walkTimer = DrawUtil.twoSeconds;
				break;
			}
			setAnim(self, action, self.facing);
			break;
		case 10:
			setAnim(self, action, self.facing);
			break;
		case 9:
			setAnim(self, action, self.facing);
			break;
		case 6:
			setAnim(self, action, self.facing);
			break;
		case 7:
			setAnim(self, action, self.facing);
			break;
		case 5:
			setAnim(self, action, self.facing);
			break;
		case 18:
			self.walkTimer = DrawUtil.twoSeconds;
			setAnim(self, action, self.facing);
			break;
		case 1:
			if (game.player.x < self.x) {
				setAnim(self, action, 2);
			} else {
				setAnim(self, action, 3);
			}
			break;
		case 13:
			if (self.skill == 2) {
                self.lastHitFrame = -1;
                self.actionCounter = DrawUtil.oneSecond;
                if (game.player.x < self.x) {
                    setAnim(self, action, 2);
                } else {
                    setAnim(self, action, 3);
                }
                setMessage(self);
            }
			// For skill type 2 the facing was already set by the call above, so this call returns
			// early because action and direction now match.
			setAnim(self, action, self.facing);
			break;
		case 2:
			self.shotsLeft = 1;
			// A lastHitFrame of -1 lets canFire trigger on the first frame of the new action.
			self.lastHitFrame = -1;
			if(self.kind == 11
					|| self.kind == 12
					|| self.kind == 13) {
				setAnim(self, action, self.facing);				
			} else {
				if (game.player.x < self.x) {
					setAnim(self, action, 2);
				} else {
					setAnim(self, action, 3);
				}
			}
			if(self.kind == 3) {
				self.actionCounter = 4;
			}
			if(self.kind == 2 || self.kind == 14) {
				self.aimX = game.player.x;
			}
			if(self.kind != 1 && self.kind != 11
					&& self.kind != 12 && self.kind !=13) {
				self.windUpTicks = DrawUtil.oneSecond;
			}
			break;
		case 4:
		case 11:
			self.waitTimer = DrawUtil.threeSeconds;
			if(self.kind == 13) {
				self.waitTimer = DrawUtil.nineSeconds;
			}
			setAnim(self, action, self.facing);
			break;
		case 8:
			if (self.homeX < self.x) {
				setAnim(self, action, 2);
			} else {
				setAnim(self, action, 3);
			}
			break;
		case 19:
			self.waitTimer = DrawUtil.threeSeconds;
			setAnim(self, action, self.facing);
			break;
		case 20:
			// teleportDelay is counted down in updateMove only on ticks after the animation has finished.
			teleportDelay = BinaryUtil.randomInt(12, 30);
			setAnim(self, action, self.facing);
			break;
		case 21:
			setAnim(self, action, self.facing);
			break;
		case 22:
			self.actionCounter = -1;
			self.cooldown = self.cooldownReset;
			setAnim(self, action, self.facing);
			break;
			
		case 23:
			self.lastHitFrame = -1;
			setAnim(self, action, self.facing);
			break;
		case 24:
			// Index 0 is the home position used by action 25, so picks start at 1. The table holds
			// x,y pairs, hence the halved length.
			targetIndex = 
					BinaryUtil.randomInt(1,(positionTable.length >> 1) -1);
			if(self.x < positionTable[targetIndex << 1]*16) {
				setAnim(self, action, 3);
			} else {
				setAnim(self, action, 2);
			}
			break;
		case 25:
			self.lastHitFrame = -1;
			setAnim(self, action, self.x 
					< positionTable[0]*16 ? 3 : 2);
			break;
		case 27:
			self.actionCounter = DrawUtil.twoSeconds;
			setAnim(self, action, self.x < game.player.x ? 3 : 2);
			break;
		case 28:
			self.shotsLeft = 1;
			setAnim(self, action, self.facing);
			break;
		case 12:
			self.freezeTicks = 0;
			self.burnTicks = 0;
			setAnim(self, action, self.facing);
			break;
		case 16:
			self.lastHitFrame = -1;
			self.cooldown = self.cooldownReset;
			if (self.skill == 1) {
				self.actionCounter = DrawUtil.sevenSeconds;
			} else {
				self.actionCounter = DrawUtil.twoSeconds;
			}
			setAnim(self, action, self.facing);
			break;
		case 17:
			setAnim(self, action, self.facing);
			break;
		
		case 15:
			self.lastHitFrame = -1;
			self.cooldown = self.cooldownReset;
			if (game.player.x < self.x) {
				setAnim(self, action, 2);
			} else {
				setAnim(self, action, 3);
			}
			break;
		case 14:
			self.cooldown = self.cooldownReset;
			self.actionCounter = DrawUtil.twoSeconds;
			self.summonStage = 0;
			if (game.player.x < self.x) {
				setAnim(self, action, 3);
			} else {
				setAnim(self, action, 2);
			}
			break;
		default:
			break;
		}
	}
	
	public final void applyMotion(Monster self) {
		if (self.kind != 1 && self.hitStopTicks == 0) {
			// Gravity takes the fall distance from runSequence at fallIndex, which advances one
			// step per tick and holds at the last entry. moveEntity returns the clipped distance,
			// which is added below.
			int clip = moveEntity(self, game.runSequence[self.fallIndex], 
					1);
			self.fallIndex = self.fallIndex == game.runSequence.length - 1 ? self.fallIndex : self.fallIndex + 1;
			self.y = self.y + clip;
			// Any nonzero fall switches to action 7, except while in action 6 or 10. A tick with
			// no fall in action 7 returns to action 0.
			if (clip != 0 && self.action != 6
					&& self.action != 10) {
				setAction(self, (byte) 7);
			}
			// pushedBack pushes the monster 5 pixels opposite to its facing each tick, and is cleared
			// on the first tick with no fall.
			if (self.pushedBack) {
				moveEntity(self, 5, self.facing == 2 ? 3 : 2);
				self.pushedBack = clip == 0 ? false : self.pushedBack;
			}
			if (clip == 0 && self.action == 7) {
				setAction(self, (byte) 0);
				return;
			}
			return;
		}
		// During hit stop, gravity is skipped and the count runs down one per tick. Kind 1 never
		// falls.
		self.hitStopTicks = self.hitStopTicks != 0 ? self.hitStopTicks - 1 : self.hitStopTicks;
	}
	
	/** Save current Y position for ground-following and away-from-wall logic. */
	private static void saveY(Monster self) {
		if (self.action != 6) {
			self.savedY = self.y;
		}
	}
	
	/**
	 * 设置动画
	 */
	public final void setAnim(Monster self, int action, int facing) {
		// Repeating the current action and direction does nothing, so looping animations are not
		// restarted every tick. Action 6 is exempt and restarts from frame 0 on every hit.
		if(!(self.action != action || self.facing != facing) && action != 6) {
			return;
		}
		self.action = (byte) action;
		setDirection(self, facing);
		int sequence = self.animation.sequence;
		int mode = 0;
		// With the camera locked the left-facing sequence is always picked, but self.facing has
		// already been set to the requested value above.
		if (WorldMap.cameraLocked) {
			facing = 2;
		}
		switch (action) {
	          default:
	              break;
	          case 18: 
	        	  if (facing == 2) {
	        		  sequence = 4;
	        	  } else {
	        		  sequence = 5;
	        	  }
	              break;
	          case 13: 
	        	  if (facing == 2) {
	        		  sequence = 4;
	        	  } else {
	        		  sequence = 5;
	        	  }
	              break;
        	  case 24: 
	        	  if (facing == 2) {
	        		  sequence = 4;
	        	  } else {
	        		  sequence = 5;
	        	  }
	              break;
        	  case 25: 
	        	  if (facing == 2) {
	        		  sequence = 4;
	        	  } else {
	        		  sequence = 5;
	        	  }
	              break;
	          case 5: 
	        	  if (facing == 2) {
	        		  sequence = 4;
	        	  } else {
	        		  sequence = 5;
	        	  }
	              break;
	          case 1: 
	        	  if (facing == 2) {
	        		  sequence = 4;
	        	  } else {
	        		  sequence = 5;
	        	  }
	              break;
	          case 8: 
	        	  if (facing == 2) {
	        		  sequence = 4;
	        	  } else {
	        		  sequence = 5;
	        	  }
	              break;
	          case 28: 
	        	  if (facing == 2) {
	        		  sequence = 16;
	        	  } else {
	        		  sequence = 17;
	        	  }	        	  
	              break;
	          case 16: 
	        	  if (facing == 2) {
	        		  sequence = 14;
	        	  } else {
	        		  sequence = 15;
	        	  }	        	  
	              break;
	          case 11:
	          case 17: 
	        	  if (facing == 2) {
	        		  sequence = 6;
	        	  } else {
	        		  sequence = 7;
	        	  }
	              break;
	          case 0: 
	        	  if (facing == 2) {
	        		  sequence = 0;
	        	  } else {
	        		  sequence = 1;
	        	  }
	              break;
	          case 19: 
	          case 4: 
	          case 7: 
	        	  if (facing == 2) {
	        		  sequence = 2;
	        	  } else {
	        		  sequence = 3;                          
	        	  }                          
	              break;
	          case 2: 
	        	  if (facing == 2) {
	        		  sequence = 12;
	        	  } else {
	        		  sequence = 13;
	        	  }
	              break;
	          case 20: 
	        	  if (facing == 2) {
	        		  sequence = 16;
	        	  } else {
	        		  sequence = 17;
	        	  }
	              mode = 1;
	              break;
	          case 21: 
	        	  if (facing == 2) {
	        		  sequence = 18;
	        	  } else {
	        		  sequence = 19;                          
	        	  }
	              mode = 1;
	              break;
	          case 23: 
	        	  if (facing == 2) {
	        		  sequence = 22;
	        	  } else {
	        		  sequence = 23;                          
	        	  }
	              mode = 3;
	              break;
	          case 22: 
	        	  if (facing == 2) {
	        		  sequence = 14;
	        	  } else {
	        		  sequence = 15;                          
	        	  }
	              mode = 1;
	              break;
	          case 14: 
	        	  if (facing == 2) {
	        		  sequence = 14;
	        	  } else {
	        		  sequence = 15;                          
	        	  }
	              break;
	          case 15: 
	        	  if (facing == 2) {
	        		  sequence = 14;
	        	  } else {
	        		  sequence = 15;                          
	        	  }
	              break;
	          case 27: 
	        	  if (facing == 2) {
	        		  sequence = 14;
	        	  } else {
	        		  sequence = 15;                          
	        	  }
	              break;
	          case 10: 
	        	  self.animation.mode = 3;
	              break;
	          case 9:
	        	  if (facing == 2) {
	        		  sequence = 10;
	        	  } else {
	        		  sequence = 11;
	        	  }
	              mode = 1;
	              break;
	          case 12: 
	        	  if (facing == 2) {
	        		  sequence = 16;
	        	  } else {
	        		  sequence = 17;
	        	  }
	              mode = 1;
	              break;
	          case 6:
	        	  if (facing == 2) {
	        		  sequence = 8;
	        	  } else {
	        		  sequence = 9;
	        	  }
	        	  self.animation.setSequenceAndFrame(sequence, 0, (byte) 0);
	              return;
			}
		self.animation.setSequence( sequence, (byte) mode);
	}
	
	/** Set the entity facing direction. */
	public static void setDirection(Monster self, int facing) {
		if (self.facing != facing) {
			self.facing = (byte) facing;
		}
	}
	
	/** Set the activation message based on the monster type and state. */
	private void setMessage(Monster self) {
		int messageIndex = 0;
		switch (self.skill) {
			case 2:
				// Message 0 is shown while action 13 is current; any other action shows message 1.
				if (self.action != 13) {
					messageIndex = 1;
				}
				break;
		}
		messageTimer = DrawUtil.threeSeconds;
		message = messages[messageIndex];
	}

	/** Draw the summon message panel. */
	public final void drawMessage() {
		if (game.comboHits != 0 
				|| game.player.mode == 16
				|| game.player.mode == 17) {
			return;
		}
		int width = PointMenuScreen.font.stringWidth(message);
		width += 20;
		// The shift binds looser than the minus, so this is (240 - width) >> 1, which centres the
		// panel on a 240-pixel-wide screen. A 100-pixel message gives width 120 and x 60.
		game.drawBox(240 - width >> 1, 20, width,
				PointMenuScreen.rowHeight, 1);
		BinaryUtil.setColor(0);
		BinaryUtil.clearTop();
		BinaryUtil.drawString(message, 120, 22, 5);
		// Each draw uses up one tick of messageTimer, and setMessage reloads it.
		messageTimer--;
	}

	/**
	 * Apply damage to the entity from a hit. Handles invulnerability, score,
	 * knockback, status effects and death.
	 */
	public final void takeHit(Monster self, int x, int y, int damage,
			int hitType, int direction, int knockback, int element) {
		if (self.invincibleTicks != 0) {
			return;
		}
		// Integer.MIN_VALUE is a marker, not damage. It grants 3 ticks of invincibility, queues
		// "0" on missLabels and counts as a combo hit (comboHits, shown while comboTimeout runs)
		// without touching hit points.
		if(damage == Integer.MIN_VALUE) {
			self.invincibleTicks = 3;
			self.missLabels.add("0");
			game.comboTimeout = DrawUtil.twoSeconds;
			game.comboHits++;
			return;
		}
		if(self.action == 12) {
			return;
		}
		// Element 3 on kind 14 switches to action 12, which clears burn and freeze. updateState
		// then replaces the monster with a solid object once that animation ends.
		if(self.kind == 14 && element == 3) {
			setAction(self, (byte)12);
			return;
		}
		if (WorldMap.cameraLocked) {
			direction = 2;
		}
		// A monster that still had hit points, hit outside hero states 30 and 31, gives the light
		// shake of map type 10. The check runs before the damage is taken off.
		if(game.player.mode != 30 && game.player.mode != 31
				&& self.health != 0) {
			game.startLightShake();
		}
		self.health -=  damage;
		self.health = self.health < 0 ? 0 : self.health;
		if(hitType == 7) {
			setAction(self, (byte)10);
		} else {
			switch(self.kind) {
			case 7:
				if(self.health == 0) {
					setDirection(self, direction == 2 ? 3 : 2);
					setAction(self, (byte)17);
				}
				break;
			case 8:
			case 9:
				checkDeath(self);
				break;
			case 10:
				switch(self.action) {
				case 0:
				case 7:
					if(game.player.mode == 12
							|| game.player.mode == 13
							|| game.player.mode == 15) {
						setAction(self, (byte)6);
					} else if((canAct(self) 
							&& BinaryUtil.randomInt(0, 100) > 20)
							|| self.health == 0) {
						setAction(self, (byte)6);
					}
					break;
				case 27:
					if(hitType == 4 
							|| hitType == 2) {
						setAction(self, (byte)6);
					}
					break;
				}
				checkDeath(self);
				break;
			default:
				if (canAct(self)) {
					setDirection(self, direction);
				}
				if(hitType == 7) {
					setAction(self, (byte)10);
					break;
				}
				boolean canStagger = true;
				switch(self.skill) {
					case 2:
						// A skill type 2 monster that is summoning is only interrupted by hitType
						// 4 or 2. It then shows message 1, because the action is 14, not 13.
						if(self.action == 14) {
							canStagger = false;
							if((hitType == 4 
								|| hitType == 2)
									&& self.action == 14) {
								setMessage(self);
								setAction(self, (byte)6);
							}
						}
						break;
					case 6:
						// Skill type 6 can only be staggered while in action 0 or 7.
						if(self.action == 0
								|| self.action == 7) {
							
						} else {
							canStagger = false;
						}
						break;
				}
				if(!canStagger) {
					break;
				}
				// During hero states 12, 13 and 15 every hit staggers. Otherwise a hit staggers
				// when the monster can act and either has no super armor with skill type 0 or wins
				// the random roll, and it always staggers once hit points reach 0.
				if(game.player.mode == 12
						|| game.player.mode == 13
						|| game.player.mode == 15) {
					setAction(self, (byte)6);
				} else if((canAct(self) 
						&& ((self.superArmor == 0 
						&& self.skill == 0)
						|| BinaryUtil.randomInt(0, 100) > 20))
						|| self.health == 0) {
					setAction(self, (byte)6);
				}
				break;
			}
			// knockBack moves the monster as well as giving the stun length, so it runs for every hit that is not type 7,
			// even when no stagger happened.
			byte stunTicks = knockBack(self, knockback, direction);
			switch(self.kind) {
			case 10:
			case 11:
			case 12:
			case 13:
				if(self.action == 6) {
					self.hurtTicks = stunTicks;
				}
				break;
			default:
				if(self.action == 6) {
					if(self.superArmor == 0 
							&& self.skill == 0) {
					}
					self.hurtTicks = stunTicks;
				} 
				break;
			}
		}
		switch (hitType) {
		case 1:
			game.changeEnergy(4);
			break;
		case 2:
			game.changeEnergy(5);
			break;
		case 3:
			game.changeEnergy(1);
			break;
		case 4:
			game.changeEnergy(4);
			break;
		case 6:
			game.changeEnergy(1);
			break;
		case 8:
			game.changeEnergy(-100);
			break;
		}
		// Operator precedence groups this as (hero not in state 16 or 17 and a random roll of at
		// most 10) or state 30 or state 31. In hero states 30 and 31 the status effect is always
		// applied, even when the roll fails.
		if(game.player.mode != 16
				&& game.player.mode != 17 
				&& BinaryUtil.randomInt(0, 100) <= 10 
				|| game.player.mode == 30
				|| game.player.mode == 31) {
			switch (game.colorIndex) {
			case 2:
				self.burnTicks = DrawUtil.fiveSeconds;
				// Each effect resource is opened once and shared by every monster, and each
				// monster wraps its own animation only once.
				if (burnFrames == null) {
					burnFrames = DrawUtil.openResource(
							"/effect/ef_zhuoshao");
				}
				if (self.burnAnim == null) {
					self.burnAnim = DrawUtil.newAnimation(
							burnFrames);
				}
				break;
			case 3:
				self.freezeTicks = DrawUtil.fiveSeconds;
				if (freezeFrames == null) {
					freezeFrames = DrawUtil.openResource("/effect/ef_bingdong");
				}
				if (self.freezeAnim == null) {
					self.freezeAnim = DrawUtil.newAnimation(freezeFrames);
				}
				break;
			}
		}
		spawnHitEffect(self, x, y, hitType, direction);
		if (hitType != 4) {
			game.countComboHit();
		}
		if (!game.isCutscene()) {
			game.sendMessage(self, damage, (byte)
					(hitType == 7 ? 0 : 1), (byte) (direction == 2 ? 3 : 2),
					(byte) (hitType == 7 ? 2 : 0));
		}
	}
	
	private void spawnHitEffect(Monster self, int x, int y, int hitType, int direction) {
		if (hitType == -1 
				|| game.hitEffect == null) {
			return;
		}
		Animation anim = null;
		anim = DrawUtil.newAnimation(game.hitEffect);
		int sequence = 0;
		if(game.requestExit) {
			switch(game.player.mode) {
			case 17:
				if(game.player.animation.isFinished()) {
					sequence = direction == 2 ? 2 : 3;
				} else {
					if(direction == 2) {
						sequence = GameManager.frameCount % 2 == 0 ? 0 : 10;
					} else {
						sequence = GameManager.frameCount % 2 == 0 ? 1 : 11;
					}
				}
				break;
			case 12:
				if(hitType == 4) {
					sequence = direction == 2 ? 2 : 3;
				} else {
					if(direction == 2) {
						sequence = GameManager.frameCount % 2 == 0 ? 0 : 10;
					} else {
						sequence = GameManager.frameCount % 2 == 0 ? 1 : 11;
					}
				}
				break;
			case 15:
			case 18:
			case 13:
				sequence = BinaryUtil.randomInt(4, 9);
				break;
			default:
				if (hitType == 2) { 
					if(direction == 2) {
						sequence = 2;
					} else {
						sequence = 3;
					}
				} else {
					switch(game.player.animation.frameIndex) {
					case 13:
					case 5:
					case 18:
					case 19:
					case 20:
						sequence = direction == 2 ? 0 : 1;
						break;
					default:
						sequence = direction == 2 ? 10 : 11;
						break;
					}
				}
				break;
			}
		} else {
			switch(game.player.mode) {
			case 2:
			case 12:
			case 17:
				switch (hitType) {
					case 4: 
						sequence = 8;
						break;
					case 2: 
						if (direction == 2) { 
							sequence = 7;
						} else {
							sequence = 6;
						}
						break;
					default:
						if (direction == 2) { 
								sequence = 0;
						} else {
								sequence = 1;
						}
						break;
					}					
				break;
			case 13:
				if (direction == 2) { 
					sequence = 2;
				} else {
					sequence = 3;
				}
				break;
			case 15:
			case 18:
				if (direction == 2) { 
					sequence = 4;
				} else {
					sequence = 5;
				}
				break;
			default:
				break;
			}
		}
			anim.setSequence(sequence, (byte) 0);
			// hitEffects uses the same triple layout: the animation, then x and y as strings.
			// resetEffects clears it.
			self.hitEffects.add(anim);
			int textX = x + BinaryUtil.randomInt(-self.halfWidth, self.halfWidth);
			self.hitEffects.add(String.valueOf(textX));
			// Text y is offset by the frame's top plus half its height, give or take
			// 5 pixels. x is spread up to half the width to either side.
			int pos = self.animation.frameTop(
					self.animation.sequence);
			pos = pos + (self.animation.frameHeight(
					self.animation.sequence) >> 1);
			int textY = y + BinaryUtil.randomInt(pos - 5,
					pos + 5);
			self.hitEffects.add(String.valueOf(textY));
	}

	/**
	 * Knock the monster back and compute how many ticks it stays stunned,
	 * based on the player's current attack.
	 */
	private byte knockBack(Monster self, int distance, final int direction) {
		int stunTicks = 3;
		// Only hero state 2 overrides the caller's knockback and stun length, keyed by the hero's
		// animation frame. Frames 18 to 20 add 5 hit-stop ticks and lift an already-hurt solid
		// monster 10 pixels with its fall reset. Frame 25 sets pushedBack, so applyMotion keeps
		// pushing the monster back until it stops falling.
		switch (game.player.mode) {
			case 2:
			switch (game.player.animation.frameIndex) {
				case 1:
					distance = 6;
					break;
				case 5:
					distance = 8;
					stunTicks = 4;
					break;
				case 9:
					distance = 6;
					break;
				case 13:
					distance = 8;
					stunTicks = 4;
					break;
				case 18:
					   distance = 10;
			            stunTicks = 4;
			            self.hitStopTicks = 5;
			            if(self.action == 6) {
			            	if(Config.isSolid(self)) {
			            		moveEntity(self, 10, 0);
			            		self.fallIndex = 0;
			            	}
			            }
			            break;
				case 19:
				case 20:
					distance = 10;
					stunTicks = 4;
					self.hitStopTicks = 5;
					if(self.action == 6) {
						if(Config.isSolid(self)) {
		            		moveEntity(self, 10, 0);
		            		self.fallIndex = 0;
		            	}
					}
					break;
				case 25:
					distance = 50;
					stunTicks = 6;
					self.pushedBack = true;
					break;
			}
			break;
		}
		if(!Config.isSolid(self)) {
		} else {
			// Knockback goes away from the hit: a hit from direction 2 pushes toward larger x.
			// Monsters that are not solid (kinds 7 to 10) are not moved.
			if (direction == 2) {
				moveEntity(self, distance, 3);
			} else {
				moveEntity(self, distance, 2);
			}
		}
		
		return (byte) stunTicks;
	}

	/** 是否可以行动 */
	private static boolean canAct(Monster self) {
		// A monster cannot act during an attack once its wind-up is over, or during actions 14, 15
		// and 16.
		if ((self.action == 2 
				&& self.windUpTicks == 0)
				|| self.action == 14 
				|| self.action == 15
				|| self.action == 16) {
			return false;
		}
		return true;
	}

	/** 是否准备启动 */
	private static boolean isPreparing(Monster self) {
        if (self.action == 13) {
            return true;
        }
        return false;
	}
	
	/** Replace the monster with a solid object at its position. */
	private void turnIntoObject(Monster self) {
		MapObject object = null;
		// Removing it from both lists stops this monster being drawn or updated as an actor. Its
		// animation is handed to the new object.
		Config.removeById(game.dropList, self.id);
		Config.removeById(game.units, self.id);
		object = new MapObject();
		object.x = self.x;
		object.y = self.y;
		object.animation = self.animation;
		// clipAgainstObjects treats halfWidth as the half-width, x as the centre x and
		// y as the feet y. Kind 1 is what makes the object block.
		object.halfWidth = 23;
		object.height = 46;
		object.kind = 1;
		game.boxList.add(object);
	}
	static{
		positionTable = new byte[]{12, 14, 6, 10, 12, 10, 19, 10, 14, 7, 3, 14, 21, 14};
	}
}
