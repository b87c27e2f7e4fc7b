// A game unit whose states each have a handler: 0 enters the state, 1 updates it and 2 leaves it.
public final class Unit {

	static Unit current;
	static short[] scratchA = new short[4];
	static short[] scratchB = new short[4];
	static short[] scratchC = new short[4];
	public int id;
	public int posX;
	public int posY;
	public short[] bounds = new short[4];
	public int[] velocity;
	public int flags;
	public boolean facingLeft;
	public static boolean paused;
	public int frame;
	public int frameTime;
	public int width;
	public int height;
	private int hitTimer;
	public int kind;
	public int health = 0;
	private int stepCount = 0;
	private int brakeTime;
	private Unit carried;
	static int globalTick = 0;
	public int radius;
	public int timer;
	public int[] params;
	static int[] attackParams = new int[6];
	static int mode = -1;
	static int counter;
	static int controlFlags = 0;
	static Unit lastSpawned;
	static int actionType = 6;
	static Unit linked;
	static int baseOffset;
	static int playerX;
	static int screenHeight;
	static int[] curve;
	static boolean paused2;
	static boolean ready;
	static boolean hitFlag;
	static int countdown = -1;
	static int lastHitId = -1;
	static int bufPos;
	static int bufLen;
	static int bufCap;
	static int lastFrame = -1;
	static boolean comboArmed;
	private static boolean inputConsumed;
	private int abilityFlags;
	private static int contactFlags;
	private static Unit blocker;
	private static Unit chaser;
	int animId = -1;
	int frameIndex;
	int frameTimer;
	int cols;
	int loopCount;
	int animSpeed;
	int animFlags;
	Sprite sprite;
	int prevAnim = -1;
	private static int idleCounter = 0;
	private static int idleLimit = 3;
	static int pendingState = -1;
	static int savedX;
	static int savedY;
	public static int[] frameOrder = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
	public int extraState = 0;
	static byte[] byteData;
	static int globalCount = 0;
	static int[] attackAnims = {25, 26, 27};
	static final int[] animRemap = {-1, -1, 29};
	static int[] delayTable = {2, 2, 1};

	private void handleSkid(int state) {
		if (state == 1) {
			if (hasFlag(1)) {
				facingLeft = true;
			} else if (hasFlag(2)) {
				facingLeft = false;
			}
			if (hasFlag(3)) {
				velocity[0] = facingLeft ? -768 : 768;
			} else {
				velocity[0] = 0;
				velocity[2] = 0;
			}
			// A countdown of 0 or -1 at entry ends the state on the first update.
			countdown--;
			if (countdown <= 0) {
				setState(0);
				return;
			}
		} else if (state == 0) {
			abilityFlags &= ~1;
			velocity[0] = facingLeft ? -768 : 768;
			velocity[1] = -512;
			velocity[3] = 0;
			velocity[2] = 0;
			setClampX(-1536, 1536);
			setClampY(-1280, -512);
		} else if (state == 2) {
			Engine.setStat(2, 0, false);
			countdown = -1;
			resetVelocity();
			setClampY(-25600, 25600);
		}
	}

	private void handleDrag(int state) {
		if (state == 1) {
			int dx = attackParams[0] - velocity[4];
			int dy = attackParams[3] - velocity[5];
			// Each update closes half of the remaining distance on each axis, with at least 256 in
			// the direction of the difference. For example, dx=1000 moves 500 and dx=300 moves
			// 256. A difference of 0 counts as positive.
			velocity[2] = dx / 2;
			velocity[3] = dy / 2;
			if (Math.abs(velocity[2]) < 256) {
				velocity[2] = (dx < 0 ? -256 : 256);
			}
			if (Math.abs(velocity[3]) < 256) {
				velocity[3] = (dy < 0 ? -256 : 256);
			}
			// The target is overwritten after this update's speed is set, so the next update sees
			// no distance left.
			if ((flags & 0x10000000) != 0) {
				attackParams[0] = velocity[4];
				attackParams[3] = velocity[5];
			}
			boolean hx = checkHorizontal(attackParams[0], true)
					|| (contactFlags & 4) != 0 || consumeFlag(16);
			boolean vy = checkVertical(attackParams[3], true)
					|| (contactFlags & 8) != 0 || consumeFlag(32);
			// Both axes must be done and the animation finished. An attackParams[2] of 0 means no
			// follow-up state, so a charge starts instead.
			if (hx && vy && isFinished()) {
				if (attackParams[2] == 0) {
					startCharge();
				} else {
					setState(attackParams[2]);
				}
			}
		} else if (state == 0) {
			resetShared();
			abilityFlags &= ~0x201;
			setAnim(attackParams[1]);
			resetVelocity();
			setClampX(-4096, 4096);
			setClampY(-4096, 4096);
			endStep();
		} else if (state == 2) {
			velocity[2] = 0;
		}
	}

	public final void restart() {
		resetState();
		Engine.setStat(3, Engine.getStat(7), false);
		// getTimer returns stat 5, so each restart lowers it by one.
		Engine.setStat(5, Engine.getStat(5) - 1, false);
		unlockFlags(Integer.MAX_VALUE);
		setState(0);
	}

	public final int getTimer() {
		return Engine.getStat(5);
	}

	private void endStep() {
		if (hasBestTarget()) {
			resetIfChasing();
		}
		if (carried != null) {
			// The carried unit is marked before the reference is dropped.
			carried.flags |= 0x20000;
			carried.kind = 27;
			carried = null;
		}
		unlockFlags(Integer.MAX_VALUE);
		if (mode == 1) {
			setAnim(pickAirMove(0));
		} else if (mode == 0) {
			setAnim(pickLandMove());
		}
	}

	private void handleCruise(int state) {
		if (state == 1) {
			if (tryRoll()) {
				return;
			}
			if (tryGrabAction()) {
				return;
			}
			if (tryLanding()) {
				return;
			}
			if (tryThrow()) {
				return;
			}
			if (canAttackNow()) {
				startBrake(99);
				return;
			}
			if (!tryTurn() && hasFlag(3075)) {
				setState(1);
				return;
			}
			int idleAnim = getMoveDuration(0);
			// The idle animation replays every 120 ticks of counter. Tick 0 is skipped.
			if (animId == idleAnim && counter > 0 && counter % 120 == 0 && !Engine.isLocked()) {
				playAnim(1, idleAnim, false);
			}
		} else if (state == 0) {
			paused = false;
			setAnim(pickLandMove());
			resetVelocity();
			setClampX(0, 0);
			setClampY(-25600, 25600);
			shiftBounds(18, 47);
		}
	}

	private void handleDecel(int state) {
		int cf;
		if (state == 1) {
			if (tryRoll()) {
				return;
			}
			if (tryGrabAction()) {
				return;
			}
			if (tryDefend(false, false)) {
				return;
			}
			if (canAttackNow()) {
				startBrake(99);
				return;
			}
			if (!tryTurn() && hasFlag(3)) {
				setState(1);
				return;
			}
			if (velocity[2] > 0) {
				// Each update accelerates 256 against the motion, capped at ±2048. The state ends
				// at 1024 or less, or when the edge cell lacks bit 8.
				velocity[0] -= 256;
				if (velocity[0] < -2048) {
					velocity[0] = -2048;
				}
			} else {
				velocity[0] += 256;
				if (velocity[0] > 2048) {
					velocity[0] = 2048;
				}
			}
			if (Math.abs(velocity[2]) <= 1024) {
				setState(0);
				return;
			}
			if (((cf = cellFlags(edgeX(1), edgeY(2))) & 8) == 0) {
				setState(0);
				return;
			}
		} else if (state == 0) {
			if (velocity[2] > 0) {
				velocity[0] = -128;
				// The lower clamp of 1024 matches the exit threshold in the update.
				setClampX(1024, velocity[2]);
			} else {
				velocity[0] = 128;
				setClampX(velocity[2], -1024);
			}
		}
	}

	// Table entry times a factor with 8 fraction bits; missing entries count as 0.
	private int tableScale(int[] table, int i, int scale) {
		int v = 0;
		if (i < table.length) {
			v = table[i];
		}
		// A scale of 256 means 1.0, e.g. v=1000 and scale=512 gives 2000. The arithmetic shift
		// rounds negative products toward minus infinity, so -1 becomes -1, not 0.
		int prod = v * scale;
		int res = prod >> 8;
		return res;
	}

	private void applyCurveSpeed(boolean z) {
		int s = (!z && !ready) ? attackParams[3] : attackParams[4];
		velocity[3] = tableScale(curve, playerX, s);
	}

	private void applyTurnRate(boolean z) {
		if (attackParams[1] == 2201
				&& attackParams[2] == 2201
				&& attackParams[0] != 0) {
			if (velocity[3] < 0) {
				if (z) {
					velocity[0] = 0 * attackParams[0];
				}
			} else {
				if (z) {
					velocity[0] = -(0 * attackParams[0]);
				} else {
					velocity[0] = -(768 * attackParams[0]);
				}
			}
			int base = (z || paused2) ? attackParams[2] : attackParams[1];
			int clamped = base + baseOffset;
			// The range excludes -256..256, so the unit keeps moving in the sign of
			// attackParams[0].
			int bv = Engine.clamp(clamped, -3072, 3072);
			if (attackParams[0] < 0) {
				setClampX(-bv, -256);
			} else if (attackParams[0] > 0) {
				setClampX(256, bv);
			}
		} else {
			velocity[2] = (z || paused2) ? attackParams[2] : attackParams[1];
			velocity[2] += baseOffset;
			// attackParams[0] acts as the direction factor, and 0 gives no horizontal speed.
			velocity[2] *= attackParams[0];
			velocity[0] = 0;
		}
	}

	private void handleReverse(int state) {
		if (state == 1) {
			Engine.cameraMode = 8;
			if (tryDash()) {
				return;
			}
			boolean turning = hasFlag(0x80004 | (
					attackParams[0] == 0 ? 0
							: attackParams[0] < 0 ? 8 : 16));
			if (animId == 9 || animId == 19) {
				turning = true;
			}
			boolean jumpCancel;
			// hitFlag latches. Once set, the rest of the state runs the fall branch below.
			// jumpCancel is assigned whenever the outer test runs, so the read just below is
			// defined.
			if (!hitFlag && ((jumpCancel = canJumpCancel()) || (counter >= 3 && !turning))) {
				if (jumpCancel) {
					velocity[3] = 0;
				}
				hitFlag = true;
			}
			if (hitFlag) {
				if (attackParams[0] < 0) {
					setClampX(-attackParams[1], -256);
				} else if (attackParams[0] > 0) {
					setClampX(256, attackParams[1]);
				}
				velocity[0] = -(512 * attackParams[0]);
				velocity[1] = 768;
				if (tryWalk(1792, 1792, false, true)) {
					velocity[0] = (facingLeft) ? -256 : 256;
					attackParams[0] = 0;
					if (hasFlag(524316)) {
						setInputLocked();
					}
				}
			} else {
				applyTurnRate(turning);
				applyCurveSpeed(turning);
			}
			// This is the index into curve for the next update. The state ends once it passes
			// screenHeight, which entry sets to curve.length.
			playerX++;
			if (velocity[3] > 0 && attackParams[5] == -1) {
				setAnim(10);
			}
			if (velocity[3] < 0 && canJumpCancel()) {
				// Multiplying by 192 and shifting by 8 keeps 75% of the horizontal speed, e.g.
				// 2048 becomes 1536.
				velocity[2] = (velocity[2] * 192) >> 8;
				setClampY(0, 25600);
			}
			if (playerX > screenHeight || (velocity[3] > 0 && (contactFlags & 0x100000) != 0)) {
				if (!isInvincible()) {
					setState(2);
				} else {
					spawnEffect(12, 11, 57344);
					if (!tryTurn() && hasFlag(3)) {
						setState(1);
						return;
					}
					if (velocity[2] == 0) {
						setClampX(0, 0);
						setState(0);
					} else {
						velocity[2] = Engine.clamp(velocity[2], -256, 256);
						setState(6);
					}
				}
			}
		} else if (state == 0) {
			setClampX(0, 0);
			if (attackParams[5] != -1) {
				setAnim(attackParams[5]);
			}
			resetShared();
			setInputLocked();
			paused2 = false;
			ready = false;
			hitFlag = false;
			// Entering faster than 1792 switches both helpers to their alternate parameters.
			if (Math.abs(velocity[2]) > 1792) {
				paused2 = true;
				ready = true;
			}
			curve = Engine.jumpCurve;
			baseOffset = Math.abs(velocity[2]);
			if (baseOffset > 0) {
				baseOffset = 0;
			}
			playerX = 0;
			screenHeight = curve.length;
			abilityFlags &= ~1;
			velocity[0] = 0;
			velocity[1] = 0;
			if (attackParams[1] == 2201 && attackParams[2] == 2201) {
				velocity[2] = 2201 * attackParams[0];
			} else {
				setClampX(-25600, 25600);
			}
			applyCurveSpeed(true);
			applyTurnRate(true);
			// Entry has already used index 0, so the first update reads index 1.
			playerX++;
			Engine.cameraMode = 8;
			setClampY(-25600, 25600);
			endStep();
		} else if (state == 2) {
			Engine.cameraMode = 0;
			if (hitFlag) {
				clearInputLocked();
			}
		}
	}

	private void handleBoost(int state) {
		if (state == 1) {
			if (isInvincible()) {
				addGlobalFlag(1);
				if (blocker != null) {
					blocker.addFlag(131072);
				}
				if (chaser != null) {
					chaser.addFlag(131072);
				}
				setNextState(20, 0);
				spawnEffect(28, 1, 8192);
				Engine.playClip(sprite.getSound(20));
			} else if (lastHitId != -1 && chaser == null) {
				setState(2);
			}
		} else if (state == 0) {
			lastHitId = -1;
			setClampX(0, 0);
			velocity[3] = 6400;
		} else if (state == 2) {
			velocity[3] = 0;
		}
	}

	private void startTrick() {
		lastFrame = -1;
		if (lastSpawned != null && lastSpawned.animData != null
				&& lastSpawned.animData[2] > 0
				&& lastSpawned.animData[2] < 3) {
			// animData[2] of 1 or 2 starts at combo step 2 or 1, so fewer steps remain. Any other
			// value starts at step 0.
			bufCap = 3 - lastSpawned.animData[2];
		} else {
			bufCap = 0;
		}
		Engine.shake(3);
		setState(11);
	}

	private boolean advanceTrick() {
		if (comboArmed && hasBestTarget()) {
			// bufCap indexes attackAnims, delayTable and animRemap, which all have length 3.
			// Stopping at 3 keeps the re-entered state in range.
			bufCap++;
			if (bufCap >= attackAnims.length) {
				return false;
			} else {
				setState(11);
				return true;
			}
		}
		return false;
	}

	private void handleTrick(int state) {
		if (state == 1) {
			if (Engine.isKeyPressed(65568)) {
				comboArmed = true;
			}

			if (hasBestTarget()) {
				if (cols == delayTable[bufCap]) {
					// lastFrame limits the flag and effect to once per combo step. startTrick
					// resets it to -1.
					if (bufCap != lastFrame) {
						lastSpawned.addFlag(2048);
						lastFrame = bufCap;
						createWithLayer(Engine.spriteId(10, 2), 32 + bufCap,
								lastSpawned.posX, lastSpawned.posY,
								11, 8192)
								.setFlipped(facingLeft);
					}
					resetShared();
				}
			} else if (isOpponentBehind()) {
				restoreBest();
			}
			if (isFinished() && !advanceTrick()) {
				resetShared();
				setState(0);
			}
		} else if (state == 0) {
			setClampX(-1792, 1792);
			if (lastSpawned != null) {
				int ox = (posX < lastSpawned.posX ?
						lastSpawned.bounds[0] - bounds[2] : lastSpawned.bounds[2] - bounds[0]);
				int dy = Math.abs(this.posY - lastSpawned.posY);
				int oy = posY;
				// The ground is only rescanned when the two heights differ by more than 2.
				if (dy > 2) {
					oy = scanDown(posX + ox, bounds[1], 8);
				}
				// Positions are whole units and velocities carry 8 fraction bits, hence the
				// shifts.
				setVelocity(ox << 8, (oy - this.posY) << 8);
			}
			resetVelocity();
			setAnim(attackAnims[bufCap]);
			int ai = animRemap[bufCap];
			if (ai != -1) {
				spawnEffect(ai, 1, 24576);
			}

			comboArmed = false;
		} else if (state == 2) {
			velocity[0] = 0;
			velocity[2] = 0;
		}
	}

	private void handleSlope(int state) {
		if (state == 1) {
			int push = 0;
			boolean against = false;
			boolean grounded;
			if (grounded = isGrounded()) {
				int surface;
				int speed;
				if ((surface = slopeType()) == 0) {
					speed = -153;
					against = true;
				} else {
					// against is true when facing opposite to the slope. Then only a small -64
					// push applies. Flat ground (type 0) always counts as against.
					against = facingLeft != Engine.slopeLeft;
					if ((surface & 0x10000) != 0) {
						speed = against ? -64 : 1536;
					} else {
						speed = against ? -64 : 2048;
					}
				}
				push = facingLeft ? -speed : speed;
			}
			velocity[0] = push;
			if (against && Math.abs(velocity[2]) < 768) {
				velocity[2] = 0;
				setState(0);
				return;
			}
			if (Engine.isKeyPressed(16398) && grounded) {
				Engine.consumeInput();
				velocity[2] = 0;
				setState(0);
				return;
			}
			if (hitsWall()) {
				velocity[2] = 0;
				return;
			}
		} else if (state == 0) {
			int kick = facingLeft ? -attackParams[0] : attackParams[0];
			// The kick only raises the speed and never slows a faster entry.
			if (Math.abs(kick) > Math.abs(velocity[2])) {
				velocity[2] = kick;
			}
			// The clamp only allows motion in the facing direction.
			setClampX(facingLeft ? -3072 : 0, facingLeft ? 0 : 3072);
			shiftBounds(18, 30);
			endStep();
		} else if (state == 2) {
			shiftBounds(18, 47);
		}
	}

	private void handleSlopeRide(int state) {
		if (state == 1) {
			if (canAttackNow()) {
				startBrake(99);
				return;
			}
			if (velocity[2] > 0) {
				// Speed grows by attackParams[0] per update toward the current motion, capped at
				// 1024.
				velocity[0] += attackParams[0];
				velocity[0] = Engine.clamp(velocity[0], 0, 1024);
			} else {
				velocity[0] -= attackParams[0];
				velocity[0] = Engine.clamp(velocity[0], -1024, 0);
			}
			int surface;
			if ((surface = slopeType()) != 196611 && surface != 196612) {
				setState(6);
				return;
			}
		} else if (state == 0) {
			// Called before Engine.slopeLeft is read; its return value is not needed here.
			slopeType();
			setPose(0);
			int lo = Engine.slopeLeft ? -attackParams[2] : attackParams[1];
			int hi = Engine.slopeLeft ? -attackParams[1] : attackParams[2];
			facingLeft = Engine.slopeLeft;
			setClampX(lo, hi);
			Engine.playSound(25);
		} else if (state == 2) {
			unlockFlags(8);
			unlockFlags(16);
		}
	}

	private void checkCrashState() {
		int anim = currentAnim();
		if (velocity[2] == 0 && velocity[3] == 0) {
			if (anim != 13 && anim != 18) {
				spawnEffect(17, 11, 0);
			}
		} else if (anim != 13 && anim != 18) {
			spawnEffect(18, 11, 0);
		}
	}

	private void handleAirTurn(int state) {
		if (state == 1) {
			int cell = cellOf(0, 1);
			// 1 << cell only uses the low 5 bits of cell. The masks select cells 12–13 (horizontal
			// push) and 10–11 (vertical push).
			boolean onX = ((1 << cell) & 0x3000) != 0;
			boolean onY = ((1 << cell) & 0xc00) != 0;
			if (!onX && !onY && hasFlag(128)) {
				Engine.shake(3);
				setState(14);
				return;
			}
			setClampY(-1792, 1792);
			setClampX(-1792, 1792);
			if (onY) {
				setClampY(-3840, 3840);
				if (cell == 10) {
					velocity[1] = -1024;
				} else if (cell == 11) {
					velocity[1] = 1024;
				}
			} else if (hasFlag(8192) && !onX) {
				velocity[1] = 512;
			} else if (hasFlag(4096) && !onX) {
				velocity[1] = -512;
			} else {
				// With no input, the push is a sixth of the speed against the motion, e.g.
				// velocity[3]=1200 gives -200. Speeds of 128 or less are zeroed.
				boolean s = (velocity[3] > 0);
				int abs = Math.abs(velocity[3]);
				if (abs > 128) {
					velocity[1] = abs / 6;
					velocity[1] = (s ?
							-velocity[1] : velocity[1]);
				} else {
					velocity[1] = (velocity[3] = 0);
				}
			}
			if (onX) {
				setClampX(-3840, 3840);

				if (cell == 13) {
					velocity[0] = -1024;
				} else if (cell == 12) {
					velocity[0] = 1024;
				}
				// 3840 is exactly the clamp set just above.
				if (Math.abs(velocity[2]) == 3840
						|| !hasFlag(61440)) {
					facingLeft = velocity[2] < 0;
				}
			} else if (hasFlag(16384) && !onY) {
				facingLeft = true;
				velocity[0] = -512;
			} else if (hasFlag(32768) && !onY) {
				facingLeft = false;
				velocity[0] = 512;
			} else {
				boolean s = (velocity[2] > 0);
				int abs = Math.abs(velocity[2]);
				if (abs > 128) {
					velocity[0] = abs / 6;
					velocity[0] = (s ?
							-velocity[0] : velocity[0]);
				} else {
					velocity[0] = (velocity[2] = 0);
				}
			}
			checkCrashState();
			// Only cell 31 lets the unit leave through startTurn.
			if (cellOf(0, 0) != 31) {
				return;
			}
			if (velocity[3] <= 0 && hasFlag(524316)) {
				paused = false;
				clearEffect();
				startTurn();
				return;
			}
		} else if (state == 0) {
			setAnim(32);
			abilityFlags &= ~1;
			setClampX(-1792, 1792);
			setClampY(-1792, 1792);

			shiftBounds(18, 25);
			Engine.playSound(41);
			endStep();
		}
	}

	private void handleLanding(int state) {
		if (state == 1) {
			// The state ends after counter reaches 12, or earlier while the input away from the
			// facing is held. In handleAirTurn, 16384 means left and 32768 means right.
			int key = facingLeft ? 32768 : 16384;
			if ((contactFlags & 4) != 0
					&& (contactFlags & 0x10) == 0) {
				resetVelocity();
			}
			if (counter < 12 && !hasFlag(key)) {
				return;
			}
			setState(13);
		} else if (state == 0) {
			abilityFlags &= ~1;
			shiftBounds(18, 25);
			Engine.playSound(41);
			resetVelocity();
			velocity[2] = (facingLeft ? -1536 : 1536);
			setClampX(-1536, 1536);
			setClampY(0, 0);
		}
	}

	private void handleSlowdown(int state) {
		if (state == 1) {
			if (hasFlag(128) || hasFlag(16384)) {
				idleCounter = 0;
				velocity[2] += (facingLeft ? -1280 : 1280);
				Engine.consumeInput();
			} else {
				// After idleLimit updates without input, speed decays by 256 per update toward 0
				// and never crosses it. Entry sets the static idleLimit to 2.
				idleCounter++;
				if (idleCounter >= idleLimit) {
					if (facingLeft && velocity[2] < 0) {
						velocity[2] += Math.min(-velocity[2], 256);
					} else if (!facingLeft && velocity[2] > 0) {
						velocity[2] -= Math.min(velocity[2], 256);
					}
				}
			}
			checkCrashState();
			// A single shared marker follows the unit. Exit recycles it.
			if (current == null) {
				current = create(Engine.spriteId(13, 2), 25, posX + 15,
						posY - 65, 1);
			} else {
				current.setPosition(posX + 15, posY - 65);
			}
		} else if (state == 0) {
			setAnim(32);
			abilityFlags &= ~1;
			setClampX(-2560, -1280);
			setClampY(0, 0);
			shiftBounds(18, 25);
			idleLimit = 2;
			velocity[2] = -1280;
		} else if (state == 2) {
			Engine.playSound(9);
			Engine.setControlEnabled(true);
			if (current != null) {
				current.recycle();
				current = null;
			}
			clearEffect();
		}
	}

	/**
	 * handlePickup reads these: bufPos is the animation and bufLen the next state. The low 16 bits
	 * of bufLen hold the state number, and bit 0x1000000 hands the state to Engine.enterState.
	 */
	private void setNextState(int anim, int next) {
		bufPos = anim;
		bufLen = next;
		setState(18);
	}

	private void handlePickup(int state) {
		if (state == 1) {
			if (!isFinished()) {
				return;
			}
			int next = bufLen & 0xffff;
			if (actionType == 3) {
				// Action types 3 and 4 need lastSpawned to be set.
				short cell = lastSpawned.getCell(0);
				resetShared();
				claimBest(Engine.findUnit(cell), 4);
				restoreBest();
				lastSpawned.checkAttack(this, 0);
				lastSpawned.bounce(1);
			} else if (actionType == 4) {
				lastSpawned.checkAttack(this, 1);
				resetShared();
				setState(next);
				Engine.player.flags &= ~0x200000;
				unlockFlags(Integer.MAX_VALUE);
			} else if ((bufLen & 0x1000000) != 0) {
				Engine.enterState(next);
				setState(0);
			} else {
				setState(next);
			}
		} else if (state == 0) {
			setAnim(bufPos);
		}
	}

	private void applyBoostOffset() {
		int boost;
		if (Engine.isBoosting() && (boost = Engine.boostAmount) > 0) {
			// boost is shifted into the 8-fraction-bit velocity scale and only raises the lower
			// clamp.
			setClampX(velocity[6] + (boost << 8), velocity[7]);
		}
	}

	private void handleGlide(int state) {
		if (state == 1) {
			if (tryRoll()) {
				return;
			}
			if ((controlFlags & 2) != 0 && canAttackNow()) {
				startBrake(99);
				return;
			}
			if (!tryWalk(1024, 2304, true, false) && counter >= 3) {
				// After 3 updates without a walk, the unit goes to state 6 if faster than 1280,
				// otherwise to 0. actionType 2 always goes to 0.
				int next = Math.abs(velocity[2]) <= 1280 ? 0 : 6;
				if (actionType == 2) {
					next = 0;
				}
				setState(next);
				return;
			}
			// Moving against the facing stops the unit outright.
			if (velocity[2] > 0 && facingLeft || velocity[2] < 0 && !facingLeft) {
				Math.abs(velocity[0]);
				velocity[0] = 0;
				velocity[2] = 0;
			} else {
				velocity[0] += facingLeft ? -128 : 128;
			}
			applyBoostOffset();
			setAnim(pickAirMove(velocity[2]));
		} else if (state == 0) {
			velocity[0] = 0;
			velocity[2] = 0;
			velocity[0] = facingLeft ? -256 : 256;
			setClampX(-2304, 2304);
			setAnim(pickAirMove(0));
		}
	}

	private void handleBackup(int state) {
		if (state == 1) {
			if (consumeFlag(2)) {
				setState(0);
				return;
			}
			if (consumeFlag(4)) {
				setNextState(39, 0);
				return;
			}
			if (Engine.isKeyJustPressed(32)) {
				lastSpawned.startBonusPhase();
			}
		} else if (state == 0) {
			setClampX(0, 0);
			// Stale flags are cleared on entry so only new ones trigger the update.
			consumeFlag(2);
			consumeFlag(4);
			int tx = lastSpawned.posX;
			int ty = lastSpawned.posY;
			// The shift binds looser than +, so this is (tx ± 1) << 8.
			moveTo(tx + (facingLeft ? 1 : -1) << 8, ty << 8);
		} else if (state == 2) {
			resetShared();
		}
	}
}
