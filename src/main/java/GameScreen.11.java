/*
 * Moves an on-screen cursor and runs the level flow for a game screen. Held keys, an auto-aim mask
 * or a pointer release point set direction bits, which accelerate and clamp the cursor inside a
 * rectangle, or slide it along the border of an ellipse. The same screen animates a field of
 * sparkle particles and steps a small sub-state machine for the intro banner, timed messages and
 * the result prompt. It also walks level command arrays to build a linked node chain and a fixed
 * record table, and frees all of it in reset. Call init and setCollisionRegion before
 * updateMovement, initParticles before updateParticles and drawParticles, and initRecordTable
 * before any record access.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
	private int[] sequenceTable = {27, 26, 28, 29, 34, 12, 35, 36};
	private int[][] patternTable = {{2, 4, 6, 5}, {3, 3, 5, 2}, {6, 0, 1, 5}, {1, 1, 4, 6}, {0, 5, 6, 3}, {4, 0, 2, 1},
			{0, 2, 3, 4}};
	private int[] frameSequence = {11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
			33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, -1, 0};
	private int[] idList = {222, 223, 224, 225, 226, 227, 228};
	private int selectedIndex;
	private int selectedValue;
	private int[] firstValues;
	private int[] secondValues;
	private Element firstElement;
	private Element secondElement;
	private int[] layoutValues;
	private boolean enabled;
	private boolean firstUpdate = true;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private int phase = 0;
	private int levelIndex;
	private int clockNow;
	private Sprite smallFont;
	private Sprite largeFont;
	private Sprite digitFont;
	private int counter;
	private long lastInputTime;
	private boolean paused;
	private int gameId;
	private boolean finished5;
	private boolean autoAim;
	private boolean advancing;
	private int collisionMask;
	/**
	 * Cursor position and velocity are kept in the scale that clampCoord produces; fixedToInt maps
	 * a position back to plain coordinates.
	 */
	private int cursorX;
	private int cursorY;
	private int velocityX;
	private int velocityY;
	private int accel;
	private int accel2;
	private int maxSpeedX;
	private int maxSpeedY;
	private int radiusX;
	private int radiusY;
	private int centerX;
	private int centerY;
	private int angle;
	private int targetAngle;
	private boolean elliptic;
	/**
	 * Flat triples of x, y and animation step; a step of -1 means the particle has not started
	 * yet.
	 */
	private int[] particles;
	private int centerX2;
	private int centerY2;
	private int radiusX2;
	private int radiusY2;
	private boolean particleEllipse;
	private String messageText;
	private String labelText;
	private Sprite gaugeSprite;
	private boolean gameOver2;
	private boolean boardDirty;
	private boolean isJumping;
	private boolean dirty;
	private boolean hinting;
	private boolean confirmed;
	private boolean finished;
	private int mode2;
	private int percent;
	private String hintText;
	private int subState;
	private int bestTime;
	private int timeExtra;
	private int param;
	private int nextScreen;
	private int startTime;
	private int bonusPoints2;
	private int gaugeValue;
	private int[] groupIds;
	private int[][] counts;
	private int[][] gridLayout;
	private int[][] levelData;
	private int[][] commands;
	/**
	 * Node storage addressed by offset: slot 0 holds the node id, slots 1 to 6 its data, slot 8
	 * the offset of the next node, and -1 ends the chain.
	 */
	private int[] objectChain;
	private int headNodeIndex;
	/**
	 * Fifty records of nine ints each; column 0 is -1 while a record is free.
	 */
	private int[] entityMap;
	private int entityIdCounter;
	/**
	 * One list per slot (five slots) of record numbers into entityMap.
	 */
	private int[][] autoCaptured;
	private boolean recordsDirty;
	private boolean[] spawnFlags;
	private int borderHeight;
	private int startClock;
	private int lastMode;
	private int bannerMode;
	private int levelCount;
	private int itemCount;
	private byte[][] answerGrid;
	private byte[] answerLinks;
	private Sprite[] answerImages;
	private int[] spriteIds;
	private Sprite answerArrow;
	private static int pointerX;
	private static int pointerY;
	private static int releaseX;
	private static int releaseY;
	private boolean aimMode;
	private int screenWidth;
	private int screenHeight;
	private static Sprite[] sprites;
	private static Image[] iconImages;
	private byte[] mapData;

	private void setLimits(int accel, int accel2, int maxSpeedX, int maxSpeedY) {
		this.accel = accel;
		this.accel2 = accel2;
		this.maxSpeedX = maxSpeedX;
		this.maxSpeedY = maxSpeedY;
	}

	private void init(int x, int y, int accel, int accel2, int maxSpeedX, int maxSpeedY) {
		this.cursorX = x;
		this.cursorY = y;
		velocityX = 0;
		velocityY = 0;
		// -1 in angle and targetAngle means the cursor is not sliding along an ellipse border.
		angle = targetAngle = -1;
		setLimits(accel, accel2, maxSpeedX, maxSpeedY);
	}

	private void setCollisionRegion(boolean elliptic, int x, int y, int w, int h) {
		this.radiusX = w;
		this.radiusY = h;
		this.centerX = x;
		this.centerY = y;
		"controlsInitCollision (x=".concat(String.valueOf(x)).concat(", y=").concat(String.valueOf(y))
				.concat(", w=").concat(String.valueOf(w)).concat(", h=").concat(String.valueOf(h))
				.concat(") ellipse : ").concat(String.valueOf(elliptic));
		this.elliptic = elliptic;
	}

	/**
	 * A resting cursor jumps straight to maxSpeedX in the direction of delta, and a moving one
	 * adds delta and is capped at maxSpeedY. Example with maxSpeedX 2, maxSpeedY 8, delta 3:
	 * speeds go 0, 2, 5, 8, then stay at 8 because 11 is capped.
	 */
	private int clampSpeed(int speed, int delta) {
		if(speed == 0) {
			if(delta > 0) return maxSpeedX;
			else return -maxSpeedX;
		}
		speed += delta;
		if(delta > 0) {
			if(speed <= maxSpeedY) return speed;
			else return maxSpeedY;
		} else {
			if(speed >= -maxSpeedY) return speed;
			else return -maxSpeedY;
		}
	}

	/**
	 * Pulls speed toward zero by amount without crossing it: 5 with amount 3 gives 2, then 2 - 3
	 * is negative, so the result is 0.
	 */
	private static int decelerate(int speed, int amount) {
		if(speed > 0) {
			if((speed -= amount) >= 0) return speed;
		} else if(speed < 0) if((speed += amount) <= 0) return speed;
		return 0;
	}

	private void updateMovement(boolean inCollision) {
		// Direction bits: 1 up, 2 down, 4 left, 8 right. Up is checked before down and left before
		// right, so only one bit per axis comes from keys.
		int dir = 0;
		if(!autoAim) {
			if(GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(8)) dir = 1;
			else if(GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(14)) dir = 2;
			if(GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10)) dir |= 4;
			else if(GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12)) dir |= 8;
		} else if(autoAim) dir = collisionMask;
		if(dir > 0) lastInputTime = GameCanvas.currentMillis();
		// Steers toward the pointer release point, with a dead zone of 5 units each side so the
		// cursor stops instead of jittering around it.
		if(aimMode) {
			if(cursorX < GameCanvas.clampCoord(releaseX - 5)) dir |= 8;
			else if(cursorX > GameCanvas.clampCoord(releaseX + 5)) dir |= 4;
			if(cursorY < GameCanvas.clampCoord(releaseY - 5)) dir |= 2;
			else if(cursorY > GameCanvas.clampCoord(releaseY + 5)) dir |= 1;
		}
		if((dir & 1) != 0) velocityY = clampSpeed(velocityY, -accel2);
		else if((dir & 2) != 0) velocityY = clampSpeed(velocityY, accel2);
		else velocityY = decelerate(velocityY, accel);
		if((dir & 4) != 0) velocityX = clampSpeed(velocityX, -accel2);
		else if((dir & 8) != 0) velocityX = clampSpeed(velocityX, accel2);
		else velocityX = decelerate(velocityX, accel);
		// In rectangle mode centerX and centerY are the top-left corner and radiusX and radiusY
		// the width and height, so the cursor is clamped to that box.
		if(!elliptic) {
			cursorX += velocityX;
			cursorY += velocityY;
			if(cursorX < GameCanvas.clampCoord(centerX)) cursorX = GameCanvas.clampCoord(centerX);
			else if(cursorX > GameCanvas.clampCoord(centerX + radiusX)) cursorX = GameCanvas
					.clampCoord(centerX + radiusX);
			if(cursorY < GameCanvas.clampCoord(centerY)) cursorY = GameCanvas.clampCoord(centerY);
			else if(cursorY > GameCanvas.clampCoord(centerY + radiusY)) cursorY = GameCanvas
					.clampCoord(centerY + radiusY);
		} else {
			// Inside an ellipse: on reaching the border the cursor slides along it by angle
			if(angle != -1) velocityX = velocityY = 0;
			// Predicts the next position relative to the ellipse centre; the y offset is negated
			// for angleOf so that angles grow upward on screen.
			int dx = GameCanvas.fixedToInt(cursorX + velocityX) - centerX;
			int dy = GameCanvas.fixedToInt(cursorY + velocityY) - centerY;
			int a = dx * dx + dy * dy;
			int o = GameCanvas.angleOf(dx, -dy);
			dx = GameCanvas.fixedToInt(radiusX * GameCanvas.cosFixed(o));
			dy = GameCanvas.fixedToInt(radiusY * GameCanvas.sinFixed(o));
			int b = dx * dx + dy * dy;
			// When the step would leave the ellipse, motion stops and a target angle is picked
			// from the direction: up, left, down, or right as 0 or angleFull, whichever side the
			// cursor is on. With no key held the larger velocity component gives the direction.
			if(a > b && targetAngle == -1 && (velocityX != 0 || velocityY != 0)) {
				if(dir == 0) {
					if(GameCanvas.absValue(velocityX) > GameCanvas.absValue(velocityY)) dir |= velocityX > 0 ? 8 : 4;
					else dir |= velocityY > 0 ? 2 : 1;
				}
				velocityX = velocityY = 0;
				if((dir & 1) != 0) targetAngle = GameCanvas.angleQuarter1;
				else if((dir & 2) != 0) targetAngle = GameCanvas.angleQuarter3;
				else if((dir & 4) != 0) targetAngle = GameCanvas.angleQuarter2;
				else if((dir & 8) != 0) targetAngle = o > GameCanvas.angleQuarter2 ? GameCanvas.angleFull : 0;
				// Clearing the low bit makes the start angle even, matching the steps of 2 used
				// below.
				angle = o & 0xfe;
			}
			if(targetAngle != -1 && angle != targetAngle) {
				int d = 0;
				// In each quarter of the ellipse, holding exactly one of the two keys that point
				// along the border moves the angle by 2 that way. Holding both, or neither, gives
				// 0 and ends the slide, so releasing the keys stops the cursor.
				if(angle > 0 && angle <= GameCanvas.angleQuarter1 && (dir & 9) != 0) {
					if((dir & 9) != 9) d = (dir & 1) != 0 ? 2 : -2;
					else d = 0;
				} else if(angle >= GameCanvas.angleQuarter1 && angle <= GameCanvas.angleQuarter2 && (dir & 5) != 0) {
					if((dir & 5) != 5) d = (dir & 4) != 0 ? 2 : -2;
					else d = 0;
				} else if(angle >= GameCanvas.angleQuarter2 && angle <= GameCanvas.angleQuarter3 && (dir & 6) != 0) {
					if((dir & 6) != 6) d = (dir & 2) != 0 ? 2 : -2;
					else d = 0;
				} else if(angle >= GameCanvas.angleQuarter3 && angle <= GameCanvas.angleFull && (dir & 0xa) != 0) {
					if((dir & 0xa) != 10) d = (dir & 8) != 0 ? 2 : -2;
					else d = 0;
				} else if(angle == 0 && ((dir & 2) != 0 || (dir & 1) != 0)) d = (dir & 1) != 0 ? 2 : -2;
				if(d == 0) angle = targetAngle = -1;
				else angle += d;
				if(angle != -1 && targetAngle != -1) {
					// Wraps the angle into 0 up to angleFull, so stepping below 0 continues from
					// the far end.
					int i = angle;
					if(i < 0) do
						i += GameCanvas.angleFull;
					while(i < 0);
					if(i >= GameCanvas.angleFull)
						do
							i -= GameCanvas.angleFull;
						while(i >= GameCanvas.angleFull);
					angle = i;
				}
			}
			if(angle != -1) {
				dx = radiusX * GameCanvas.cosFixed(angle);
				dy = -(radiusY * GameCanvas.sinFixed(angle));
				a = cursorX;
				b = cursorY;
				// Puts the cursor on the border at the current angle and stores the move as
				// velocity, so a slide that ends carries no leftover speed once velocity is
				// cleared on arrival.
				cursorX = GameCanvas.clampCoord(centerX) + dx;
				cursorY = GameCanvas.clampCoord(centerY) + dy;
				velocityX = cursorX - a;
				velocityY = cursorY - b;
				if(angle == targetAngle) {
					angle = targetAngle = -1;
					velocityX = velocityY = 0;
				}
			} else {
				// Inside the ellipse no clamping is needed, because the border check above has
				// already stopped any step that would leave it.
				cursorX += velocityX;
				cursorY += velocityY;
			}
		}
	}

	private void initParticles(boolean becomeTail, int count, int x, int y, int width, int height) {
		particles = new int[count * 3];
		centerX2 = x;
		centerY2 = y;
		radiusX2 = width;
		radiusY2 = height;
		particleEllipse = becomeTail;
		// Every particle starts at step -1 so the first update gives each a random step, which
		// staggers the animation.
		for(int i = 0; i < particles.length; i += 3) particles[i + 2] = -1;
	}

	private void updateParticles() {
		// Each sprite frame is shown for two updates (drawParticles uses step >> 1), so a full
		// cycle has twice the frame count.
		int extras = sprites[62].frameCount() << 1;
		int i, j;
		if(!particleEllipse) {
			for(i = 0; i < particles.length; i += 3) {
				// A particle that finishes its cycle moves to a new random spot and restarts at
				// step 0.
				if((j = particles[i + 2]) == -1 || j == extras - 1) {
					particles[i] = GameCanvas.randomInt(centerX2, radiusX2 + 1);
					particles[i + 1] = GameCanvas.randomInt(centerY2, radiusY2 + 1);
					particles[i + 2] = j == -1 ? GameCanvas.randomInt(0, extras) : 0;
				} else ++particles[i + 2];
			}
		} else {
			for(i = 0; i < particles.length; i += 3) {
				if((j = particles[i + 2]) == -1 || j == extras - 1) {
					int a = GameCanvas.randomInt(0, GameCanvas.angleFull);
					// The radius is scaled by (1 + r) << 5 for a random r, so particles land at
					// one of several distances along a random angle, with y negated as in the
					// cursor code.
					int dx = radiusX2 * (1 + GameCanvas.randomInt(0, 7) << 5);
					int dy = radiusY2 * (1 + GameCanvas.randomInt(0, 7) << 5);
					dx = GameCanvas.fixedToInt(dx * GameCanvas.cosFixed(a));
					dy = GameCanvas.fixedToInt(dy * GameCanvas.sinFixed(a));
					particles[i] = centerX2 + GameCanvas.fixedToInt(dx);
					particles[i + 1] = centerY2 + -GameCanvas.fixedToInt(dy);
					particles[i + 2] = j == -1 ? GameCanvas.randomInt(0, extras) : 0;
				} else ++particles[i + 2];
			}
		}
	}

	private void drawParticles() {
		Sprite s = sprites[62];
		for(int i = 0; i < particles.length; i += 3) {
			int frame;
			if((frame = particles[i + 2]) != -1) {
				int x = particles[i], y = particles[i + 1];
				s.draw(GameCanvas.drawAnchor, frame >> 1, x, y, 0);
			}
		}
	}

	private void initState(int mode, int percent, int maxScore) {
		this.percent = percent;
		mode2 = mode;
		// mode2 must be set before this call because buildText reads it.
		hintText = buildText(this.percent);
		param = maxScore;
		gaugeSprite = sprites[8];
		nextScreen = 240;
		setState2(0);
		gaugeValue = 0;
	}

	/**
	 * Mode 0 shows a percentage capped at 100 (130 gives "100%"), mode 1 a multiplier such as "x
	 * 3", and any other mode "?".
	 */
	private String buildText(int percent) {
		String s;
		switch(mode2) {
			case 0:
				if(percent >= 100) percent = 100;
				s = new String(percent + "%");
				break;
			case 1:
				s = new String("x " + percent);
				break;
			default:
				s = "?";
				break;
		}
		return s;
	}

	private void updateText(int percent) {
		this.percent = percent;
		hintText = buildText(this.percent);
	}

	/**
	 * Returns true when the current sub-state has finished.
	 */
	private boolean updateState(int key) {
		switch(subState) {
			case 0:
				// Key 5 or a pointer anywhere on screen skips the intro and starts the banner with
				// its border fully open.
				if(key == 5 || pointInRect(pointerX, pointerY, 0, 0, screenWidth, screenHeight)) {
					bannerMode = 1;
					lastMode = 2;
					borderHeight = 40;
					return true;
				}
				isJumping = true;
				if(advancing) return true;
				break;
			case 1:
				boolean b = false;
				// Banner phases: 0 waits for the border to reach 40, 1 passes straight to 2, and 2
				// waits for the border to reach 0, which ends the sub-state. lastMode restarts
				// startClock once per phase.
				switch(bannerMode) {
					case 0:
						if(borderHeight == 40) b = true;
						else {
							if(lastMode != 0) {
								startClock = (int) GameCanvas.gameTimeMillis();
								lastMode = 0;
							}
							isDelayOver();
						}
						if(b) bannerMode = 1;
						break;
					case 1:
						bannerMode = 2;
						break;
					case 2:
						if(borderHeight == 0) b = true;
						else {
							if(lastMode != 1) {
								startClock = (int) GameCanvas.gameTimeMillis();
								lastMode = 1;
							}
							isDelayOver();
						}
						if(b) return true;
						break;
				}
				break;
			case 2:
				// Hides the message set by showMessage once clockNow passes its start plus its
				// duration.
				if(clockNow > bestTime + timeExtra) gameOver2 = false;
				break;
			case 3:
				// Continues on key 5 or 18, a tap, or after 2000 ms counted from the startTime
				// that setState2 recorded.
				if(key == 5 || key == 18 || (int) GameCanvas.gameTimeMillis() - startTime > 2000
						|| pointInRect(pointerX, pointerY, 0, 0, screenWidth, screenHeight)) {
					nextScreen = 233;
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Clears every display flag first, so each sub-state begins only with the flags its case sets;
	 * gameId 6 and 8 change the defaults for states 1 and 2.
	 */
	private void setState2(int state) {
		subState = state;
		labelText = null;
		messageText = null;
		hinting = false;
		gameOver2 = false;
		boardDirty = false;
		dirty = false;
		isJumping = false;
		confirmed = false;
		finished = false;
		startTime = (int) GameCanvas.gameTimeMillis();
		switch(subState) {
			case 0:
				boardDirty = true;
				break;
			case 1:
				hinting = true;
				confirmed = true;
				if(gameId == 6) {
					dirty = false;
					confirmed = false;
				}
				break;
			case 2:
				dirty = true;
				confirmed = true;
				if(gameId == 8) {
					dirty = false;
					finished = true;
				} else if(gameId == 6) {
					dirty = false;
					confirmed = false;
				}
				break;
			case 3:
				int message = finished5 ? 14 : 15;
				labelText = GameCanvas.loadString(bonusPoints2);
				messageText = smallFont.wrapText(GameCanvas.loadString(message), 170);
				isJumping = true;
				break;
		}
	}

	private void showMessage(int str, int seconds) {
		// Messages are suppressed while autoAim is set.
		if(autoAim) return;
		messageText = GameCanvas.loadString(str);
		bestTime = clockNow;
		timeExtra = seconds;
		gameOver2 = true;
		counter = 0;
		lastInputTime = GameCanvas.currentMillis();
	}

	private void showHint(int hint, int seconds) {
		int str;
		// Hint 1 uses string 23, hint 2 string 22, and any other hint string 24.
		switch(hint) {
			case 1:
				str = 23;
				break;
			case 2:
				str = 22;
				break;
			default:
				str = 24;
				break;
		}
		showMessage(str, seconds);
	}

	private static int getIconIndex(int i) {
		// 0, 1 and 2 map to 12, 13 and 14; every other value maps to 15.
		switch(i) {
			case 0:
				return 12;
			case 1:
				return 13;
			case 2:
				return 14;
		}
		return 15;
	}

	private int getTile(int i) {
		// Reads the tile at position i in the row for the current levelIndex.
		return gridLayout[levelIndex][i];
	}

	private int readByte(int i, int i0, int i1) {
		byte b0;
		return b0 = GameCanvas.byteAt(mapData, i + i0);
	}

	private int getCount(int i) {
		return counts[i][0];
	}

	private void reset() {
		entityMap = null;
		entityIdCounter = 0;
		autoCaptured = null;
		recordsDirty = false;
		spawnFlags = null;
		// Walks each level command array to release what it loaded. Codes 0 and 3 free the sprite
		// named by their first argument and skip a second, code 1 clears an icon image, code 2
		// skips one argument, and unknown codes consume nothing.
		if(groupIds != null) for(int i = 0; i < groupIds.length; ++i) {
			if(levelData[i] == null) continue;
			int[] ds = levelData[i];
			for(int i1 = 0; i1 < ds.length; ++i1)
				if(ds[i1] == 0) {
					++i1;
					int i2 = ds[i1];
					++i1;
					releaseSprite(i2);
				} else if(ds[i1] == 1) {
					++i1;
					int i2;
					i2 = ds[i1];
					iconImages[i2] = null;
				} else if(ds[i1] == 2) {
					++i1;
				} else if(ds[i1] == 3) {
					++i1;
					int i2 = ds[i1];
					++i1;
					releaseSprite(i2);
				}

		}
		levelCount = 0;
		groupIds = null;
		if(counts != null) for(int i = 0; i < counts.length; ++i)
			counts[i] = null;
		counts = null;
		if(gridLayout != null) for(int i = 0; i < gridLayout.length; ++i)
			gridLayout[i] = null;
		gridLayout = null;
		if(levelData != null) for(int i = 0; i < levelData.length; ++i)
			levelData[i] = null;
		levelData = null;
		if(answerGrid != null) for(int i = 0; i < answerGrid.length; ++i)
			answerGrid[i] = null;
		answerGrid = null;
		answerLinks = null;
		// Answer sprites are released by the matching spriteIds entry, so both arrays must have
		// the same length.
		if(answerImages != null) for(int i = 0; i < answerImages.length; ++i) {
			releaseSprite(spriteIds[i]);
			answerImages[i] = null;
		}
		releaseSprite(165);
		answerArrow = null;
		answerImages = null;
		spriteIds = null;
	}

	// Runs a script: each command code is followed by its arguments in the same array
	private void runScript(int i, int eventId) {
		if(commands[i] == null) return;
		int[] ds = commands[i];
		for(int i1 = 0; i1 < ds.length; ++i1) {
			if(ds[i1] == 0) {
				// Code 0 allocates a fresh chain of 2304 ints before clearing it.
				objectChain = new int[2304];
				clearNodes();
			} else if(ds[i1] == 1) {
				int posA = ds[++i1];
				int posB = ds[++i1];
				int rangeA = ds[++i1];
				int rangeB = ds[++i1];
				int updateFlag = ds[++i1];
				int spriteId = ds[++i1];
				int runFlag = ds[++i1];
				// An updateFlag of -256 or below encodes a record group instead of a node: animId
				// is -updateFlag - 256 (for example -260 gives 4) and runFlag is the slot, 0 to 4.
				if(updateFlag <= -256) {
					if(entityMap == null) initRecordTable();
					recordsDirty = true;
					int index = runFlag, animId = 0 - updateFlag - 256;
					int[] ds1 = autoCaptured[index] == null ? null : new int[autoCaptured[index].length];
					// Records are placed only when the slot is empty, so repeating the command
					// just recentres the slot.
					if(ds1 == null) {
						resetRecord(index, countLinks(animId));
						for(int i2 = 0; i2 < countLinks(animId); ++i2) {
							int[] ds2 = getRecord(animId, i2);
							placeEntity(index, ds2);
						}
					}
					centerCell(index, posB, rangeA);
					spawnFlags[index] = true;
				} else addNode(posA, posB, rangeA, rangeB, updateFlag, spriteId, runFlag);
			} else if(ds[i1] == 2) {
				int runFlag = ds[++i1];
				int node;
				// Follows the next links from the head until the node id matches; with no match
				// node is -1 when it reaches removeNode.
				for(node = headNodeIndex; node != -1; node = objectChain[node + 8])
					if(objectChain[node] == runFlag) break;
				removeNode(node);
			} else if(ds[i1] == 3) clearNodes();
			else if(ds[i1] == 4) {
				int posA = ds[++i1];
				int posB = ds[++i1];
				int rangeA = ds[++i1];
				int rangeB = ds[++i1];
				int updateFlag = ds[++i1];
				int spriteId = ds[++i1];
				int runFlag = ds[++i1];
				// Code 4 updates an existing node in place, converting its two position values
				// with clampCoord as the chain expects.
				int offset = findNode(posA);
				objectChain[offset + 1] = GameCanvas.clampCoord(posB);
				objectChain[offset + 2] = GameCanvas.clampCoord(rangeA);
				objectChain[offset + 3] = rangeB;
				objectChain[offset + 4] = updateFlag;
				objectChain[offset + 5] = spriteId;
				objectChain[offset + 6] = runFlag;
			}
		}
	}

	private void initRecordTable() {
		entityMap = new int[450];
		for(int i = 0; i < entityMap.length; i += 9)
			entityMap[i] = -1;
		entityIdCounter = 0;
		autoCaptured = new int[5][];
		recordsDirty = false;
		spawnFlags = new boolean[5];
	}

	/**
	 * Copies the nine columns of record number index from slot epId, or returns null when the slot
	 * has no list.
	 */
	private int[] getRecord(int epId, int index) {
		if(autoCaptured[epId] == null) return null;
		int[] ds = new int[9];
		for(int i = 0; i < 9; ++i)
			ds[i] = entityMap[autoCaptured[epId][index] * 9 + i];
		return ds;
	}

	private int getRecordValue(int epId, int index, int column) {
		return getRecord(epId, index)[column];
	}

	private void resetRecord(int epId, int count) {
		// An existing list keeps its length, so count only matters on the first call for that
		// slot; every entry becomes -1.
		if(autoCaptured[epId] == null) autoCaptured[epId] = new int[count];
		for(int i = 0; i < autoCaptured[epId].length; ++i)
			autoCaptured[epId][i] = -1;
	}
}
