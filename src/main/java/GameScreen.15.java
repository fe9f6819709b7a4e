/*
 * Runs the setup and per-frame logic for a station-serving round, plus the setup for a second,
 * timed mode. setupServing sizes the per-station arrays by getTile(7), resets node or link frames
 * and builds the Cursor animations; it must run before updateFrame2, which reads those arrays
 * every frame. Each frame, updateFrame2 moves a fixed-point cursor to a station, raises random
 * stations one level with a cooldown, and counts a cooldown that runs out as served. It also
 * cancels a cooldown when the cursor catches that station, and reports completion once no station
 * can rise further. Position and progress state live in fields shared by all the methods, and
 * clearLevelData drops the serving objects afterwards.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
	private int[] frameIds2 = new int[]{222, 223, 224, 225, 226, 227, 228};
	private int[] animFrames = new int[]{45, 46, 47, 48, 49, 50, 51, -1, 0};
	private int[] animSeqB = new int[]{52, 53, 54, -1, 0};
	private int screen;
	private int baseScreen;
	private int lastIndex = -1;
	private int[] cellCodes;
	private int resultIndex = -1;
	private int resultTimer;
	private int resultCount;
	private int tickCount;
	private Cursor boardLayer;
	private int combo;
	private int combo2;
	private int[] counters;
	private static int imgIndex;
	private int levelIndex;
	private String message = null;
	private int[] rowData;
	private int rowCount;
	private int elapsed;
	private int clockNow;
	private int missCount;
	private int colCount;
	private boolean stopOnLimit;
	private boolean paused;
	/**
	 * When set, updateFrame2 picks stations itself instead of reading keys or touch.
	 */
	private boolean autoAim;
	private boolean dirty;
	private boolean stopAction;
	private int forceRefresh;
	private int selectedSlot;
	private int difficulty;
	/**
	 * Fixed-point cursor coordinates; they go through GameCanvas.toPixels before placing sprites
	 * or messages.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * Particle triples of x, y and age; an age of -1 means the particle is reseeded on its next
	 * update.
	 */
	private int[] arrayC;
	private boolean goFlag;
	private Sprite handSprite;
	private int[][] gridLayout;
	private int[][] entityLinks;
	private boolean useLinkReset;
	private boolean[] flags;
	private Cursor bounceSprite;
	private int[] blobs;
	private int spriteCount;
	private int totalWidth;
	private int delayCounter;
	private int cellWidth3;
	private int currentColumn;
	/**
	 * Countdown reduced by elapsed each frame; a new raise wave can start only once it is at or
	 * below zero.
	 */
	private int spawnTimer;
	private int hitCount;
	private int earned;
	private int totalTarget;
	private int focusIndex;
	private int focusSlot;
	private int slotTotal;
	private int spawnInterval;
	/**
	 * Per-station state indexed by station. slotIds is -1 when no raise is pending, and
	 * slotBaseLevels holds the level to restore when a raise lapses.
	 */
	private int[] slotXs;
	private int[] slotLevels;
	private int[] slotServes;
	private int[] slotCooldowns;
	private int[] slotFlashes;
	private int[] slotIds;
	private int[] slotBaseLevels;
	private int homeY;
	private int serveY;
	private int targetY;
	private Cursor[] buttonBars;
	private Cursor progressBar;
	private Cursor playerBar;
	private Cursor[] playerBars;
	private int barColor;
	private Sprite gaugeSprite;
	private int phaseTimer;
	private boolean isMoveRequested;
	private int animStep;
	private Sprite effectSprite;
	private Sprite tableSprite;
	private boolean gameOver;
	private int[] lastTiles;
	private static int[] offsetTable;
	private int[] configData;
	private int cursorFrame;
	private int baseSpeed;
	private int maxSpeed2;
	private static int scaledSpeed;
	private static int[] frameMap;
	private int scrollX;
	private int pulseDuration;
	private int fadeDuration;
	private int fadeStart;
	private Image[] frameImages;
	/**
	 * CX of -1 means no pending touch; updateFrame2 reads CX and CY, then calls clearTouch.
	 */
	private static int CX;
	private static int CY;
	private static Sprite[] sprites;

	/**
	 * Integer division picks the cell the clock is in; for example, clockNow 250 with cellWidth3
	 * 100 gives column 2. cellWidth3 must be nonzero, so setupOven has to run first.
	 */
	private int computeColumn() {
		return currentColumn = clockNow / cellWidth3;
	}

	/**
	 * blobs holds four ints per sprite, with the node id fourth. Each sprite is worth two points,
	 * and every frame above 3 costs one. With two sprites at frames 3 and 5, overflow is 2 and the
	 * result is (4-2)*100/4 = 50. spriteCount must be positive, and a large overflow gives a
	 * negative percent.
	 */
	private int computeScorePercent() {
		int overflow = 0;
		for (int i = 0; i < spriteCount << 2; i += 4) {
			int level;
			if ((level = getNodeFrame(blobs[i + 3])) >= 3) {
				overflow += level - 3;
			}
		}

		return ((spriteCount << 1) - overflow) * 100 / (spriteCount << 1);
	}

	/**
	 * Drops the serving-mode references so a new setupServing starts from fresh objects;
	 * slotCooldowns, slotIds and the other per-station arrays are left as they are.
	 */
	private void clearLevelData() {
		slotLevels = null;
		slotServes = null;
		playerBar = null;
		progressBar = null;

		if (buttonBars != null) {
			for (int i = 0; i < buttonBars.length; ++i) {
				buttonBars[i] = null;
			}
			buttonBars = null;
		}

		gaugeSprite = null;
		arrayC = null;
	}

	/**
	 * Variant 1 uses sprite 15 for the gauge and progress bar; any other value uses sprite 55.
	 */
	private void setupServing(int variant) {
		setTimer(-1);
		mkInit(0, 0, 3);
		setStageTimer(-1);
		hitCount = 0;
		earned = 0;

		slotLevels = new int[getTile(7)];
		slotServes = new int[getTile(7)];
		slotCooldowns = new int[getTile(7)];
		slotIds = new int[getTile(7)];
		// -1 marks a station with no pending raise; both update branches test for this value.
		for (int i = 0; i < getTile(7); i++) {
			slotIds[i] = -1;
		}
		slotBaseLevels = new int[getTile(7)];
		slotFlashes = new int[getTile(7)];

		if (variant == 1) {
			gaugeSprite = sprites[15];
		} else {
			gaugeSprite = sprites[55];
		}

		playerBar = new Cursor();
		playerBar.sprite = null;

		progressBar = new Cursor();
		if (variant == 1) {
			progressBar.setSprite(sprites[15]);
		} else {
			progressBar.setSprite(sprites[55]);
		}
		progressBar.setAnimation(-1, -1);

		buttonBars = new Cursor[getTile(7)];
		for (int i = 0; i < buttonBars.length; i++) {
			buttonBars[i] = new Cursor();
			buttonBars[i].setSprite(sprites[getTile(15)]);
			buttonBars[i].setAnimation(-1, -1);
		}

		// phaseTimer stays -1 when getTile(19) is -1, which turns off the timed node progression
		// in updateFrame2.
		phaseTimer = -1;
		if (getTile(19) != -1) {
			phaseTimer = getTile(19) * 1000;
		}

		int timedCount = getTile(17);
		for (int i = 0; i < timedCount; i++) {
			setNodeFrame(findNode(getTile(18) + i), 0);
		}

		int stationCount = getTile(7);
		// Non-link mode treats each station as one node, resets it to frame 0 and shows image
		// getTile(10).
		if (!useLinkReset) {
			for (int i = 0; i < stationCount; i++) {
				int nodeId = findNode(getTile(8) + i);
				setNodeFrame(nodeId, 0);
				setNodeImage(nodeId, getTile(10));
			}

			int type = getNodeType(findNode(getTile(8)));
			// Each station can gain frameCount-2 levels, so 4 stations on a 6-frame sprite give
			// totalTarget 16. totalTarget is used as a divisor later.
			totalTarget = (sprites[type].frameCount - 2) * stationCount;
			// From here on stationCount is the number of cursor stops, getTile(20), which can
			// differ from the station count.
			stationCount = getTile(20);
		} else {
			int maxLinks = 0;
			for (int i = 0; i < entityLinks.length; i++) {
				if (entityLinks[i] != null && countLinks(i) > maxLinks) {
					maxLinks = countLinks(i);
				}
			}

			// Link 0 is never animated (every loop starts at link 1), so one bar per remaining
			// link of the longest chain is enough.
			playerBars = new Cursor[maxLinks - 1];
			for (int i = 0; i < playerBars.length; i++) {
				playerBars[i] = new Cursor();
				playerBars[i].sprite = null;
			}

			for (int i = 0; i < stationCount; i++) {
				for (int link = 1; link < countLinks(i); link++) {
					setLinkField(i, link, 5, 0);
				}
			}

			int type = getRecordValue(0, 1, 3);
			totalTarget = (sprites[type].frameCount - 2) * stationCount;
		}

		// Cursor stop positions are read from entry 21 onward of this level's layout row.
		int[] layout = gridLayout[levelIndex];
		slotXs = new int[stationCount];
		for (int i = 0; i < stationCount; i++) {
			slotXs[i] = GameCanvas.toFixed(layout[i + 21]);
		}

		focusIndex = getTile(stationCount + 21);
		focusSlot = focusIndex;
		slotTotal = stationCount;

		cursorX = GameCanvas.toFixed(getTile(0));
		cursorY = GameCanvas.toFixed(getTile(1));
		homeY = GameCanvas.toFixed(getTile(1));
		serveY = GameCanvas.toFixed(getTile(2));
		targetY = homeY;
		spawnInterval = 1;
		// Level parameters for the difficulty give the range, and the random value is scaled by
		// 1000.
		spawnTimer = GameCanvas.random(getLevelParam(118, difficulty, 0), getLevelParam(123, difficulty, 0)) * 1000;

		// six particles per station, three values each: x, y and age
		int particleSlots = getTile(7) * 6;
		arrayC = new int[particleSlots * 3];
		goFlag = false;
		// An age of -1 makes the first particle update pick a random age, which staggers the
		// particles.
		for (int i = 0; i < arrayC.length; i += 3) {
			arrayC[i + 2] = -1;
		}

		updateText(computeProgress());
	}

	/**
	 * The top level, getTile(9)-1, counts as full, so with getTile(9) = 4 only stations at levels
	 * 0 to 2 are open.
	 */
	private int countOpenSlots() {
		int result = 0, i = 0;

		for (i = 0; i < slotLevels.length; i++) {
			if (slotLevels[i] < getTile(9) - 1) {
				result++;
			}
		}

		return result;
	}

	/**
	 * Returns true for an empty array, since no cooldown is then positive.
	 */
	private boolean allCooldownsDone() {
		for (int i = 0; i < slotCooldowns.length; i++) {
			if (slotCooldowns[i] > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Advances one frame and returns true once no station is open and no cooldown is running. It
	 * depends on setupServing having filled every array.
	 */
	private boolean updateFrame2() {
		int i;

		// Each period, every timed node gains one frame up to getTile(9); then the period
		// restarts.
		if (getTile(19) != -1) {
			phaseTimer -= elapsed;

			if (phaseTimer <= 0) {
				int timedCount = getTile(17);
				for (i = 0; i < timedCount; i++) {
					int nb = findNode(getTile(18) + i);
					int progress;
					if ((progress = getNodeFrame(nb)) < getTile(9)) {
						progress++;
					}

					setNodeFrame(nb, progress);
				}

				phaseTimer = getTile(19) * 1000;
			}
		}

		int dirLimit;
		// The cursor moves sideways only while it is at home height, so a serve in progress cannot
		// change station.
		if (cursorY == homeY) {
			if (autoAim) {
				if (forceRefresh >= 250) {
					stopAction = true;
				}

				focusSlot = focusIndex;

				selectedSlot = -1;

				for (i = 0; i < getTile(7); i++) {
					if (slotIds[i] != -1) {
						selectedSlot = i;
						break;
					}
				}

				// Moves focusSlot at most one step per frame toward the lowest-index station with
				// a pending raise.
				if (selectedSlot != -1) {
					if (selectedSlot > focusSlot) {
						focusSlot++;
					} else if (selectedSlot < focusSlot) {
						focusSlot--;
					}
				}
			} else {
				// Keys 3 or 10 lower focusSlot and keys 4 or 12 raise it, clamped to
				// 0..slotTotal-1.
				if (GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(10)) {
					focusSlot--;

					if (focusSlot < 0) {
						focusSlot = 0;
					}
				} else if (GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(12)) {
					focusSlot++;

					if (focusSlot > slotTotal - 1) {
						focusSlot = slotTotal - 1;
					}
				}

				if (CX != -1) {
					if (pointInRect(CX, CY, 20, 106, 201, 91)) {
						// Maps the touch x across 201 pixels starting at 20. With 4 stops, CX 120
						// gives 4*100/201 = 1. The right edge, 221, gives 4, which the next check
						// lowers to 3.
						focusSlot = slotTotal * (CX - 20) / 201;

						if (focusSlot == slotTotal) {
							focusSlot--;
						}

						isMoveRequested = true;
					}
				}
			}

			// The cursor eases toward the stop until it is within 512 fixed-point units, then
			// snaps. focusIndex changes only on the snap, which gates the vertical step below.
			if ((dirLimit = GameCanvas.abs(cursorX - slotXs[focusSlot])) >= 512) {
				cursorX = interpolate(cursorX, slotXs[focusSlot], 60);
			} else {
				cursorX = slotXs[focusSlot];
				focusIndex = focusSlot;
			}
		}
		clearTouch();

		// Vertical movement waits until the cursor has arrived at the chosen station.
		if (focusIndex == focusSlot) {
			if (autoAim) {
				if (selectedSlot != -1 && cursorY == homeY) {
					targetY = serveY;
				}
			} else if (GameCanvas.isKeyPressed(5) || isMoveRequested) {
				if (cursorY == homeY) {
					targetY = serveY;
					isMoveRequested = false;
				}
			}

			if ((dirLimit = GameCanvas.abs(cursorY - targetY)) >= 512) {
				cursorY = interpolate(cursorY, targetY, 70);
			} else {
				cursorY = targetY;

				if (cursorY == serveY) {
					// State -1 means the progress bar is idle, so each arrival at serve height
					// starts the serve animation only once.
					if (progressBar.getState() == -1) {
						int px, py;

						px = GameCanvas.toPixels(cursorX);
						py = GameCanvas.toPixels(cursorY);

						progressBar.setPosition(px, py);
						progressBar.setAnimation(0, 1);

						int slotTile = getTile(8) + focusIndex;

						if (!useLinkReset) {
							int nodeId = findNode(slotTile);

							// Hides the station node and plays its sprite on playerBar in its
							// place until the animation finishes.
							setNodeImage(nodeId, -1);

							px = getNodeX(nodeId);
							py = getNodeY(nodeId);

							px = GameCanvas.toPixels(px);
							py = GameCanvas.toPixels(py);

							int nodeType = getNodeType(nodeId);

							barColor = getNodeFrame(nodeId);

							playerBar.setSprite(sprites[nodeType]);
							playerBar.setPosition(px, py);
							playerBar.setAnimation(0, 1);
						} else if (flags[focusIndex]) {
							for (int link = 1; link < countLinks(focusIndex); link++) {
								setLinkField(focusIndex, link, 4, -1);

								px = getRecordValue(focusIndex, link, 1);
								py = getRecordValue(focusIndex, link, 2);

								px = GameCanvas.toPixels(px);
								py = GameCanvas.toPixels(py);

								int linkType = getRecordValue(focusIndex, link, 3);

								barColor = getRecordValue(focusIndex, link, 5);

								playerBars[link - 1].setSprite(sprites[linkType]);
								playerBars[link - 1].setPosition(px, py);
								playerBars[link - 1].setAnimation(0, 1);
							}
						}
					}
				}
			}
		}

		// The restore runs only when every bar has a sprite and has finished; a null sprite or an
		// unfinished bar stops it.
		if (useLinkReset) {
			boolean flagOn = true, flagOff = false;

			for (int i1 = 0; i1 < playerBars.length; i1++) {
				if (playerBars[i1].sprite == null) {
					flagOn = true;
					break;
				}
				if (!playerBars[i1].isFinished()) {
					flagOff = false;
					break;
				}
				flagOn = false;
				flagOff = true;
			}

			if (!flagOn && flagOff) {
				for (int i2 = 0; i2 < playerBars.length; i2++) {
					setLinkField(this.focusIndex, i2 + 1, 4, getTile(11));
					playerBars[i2].sprite = null;
				}
			}
		} else {
			// Puts the station image back as getTile(11) once the serve animation ends.
			if (playerBar.sprite != null && playerBar.isFinished()) {
				setNodeImage(findNode(getTile(8) + this.focusIndex), getTile(11));
				playerBar.sprite = null;
			}
		}

		if ((this.spawnTimer) > 0) {
			this.spawnTimer -= this.elapsed;
		}

		// A raise wave starts only after every cooldown has ended and the spawn timer has expired.
		// It raises at most spawnInterval stations, capped by the number open.
		if (allCooldownsDone() && this.spawnTimer <= 0) {
			int openSlots = countOpenSlots();

			if (this.spawnInterval <= openSlots) {
				openSlots = this.spawnInterval;
			}

			for (i = 0; i < openSlots; i++) {
				// pick a random station that can still level up and is not cooling down
				int candidates = 0;
				for (int k = 0; k < slotLevels.length; k++) {
					if (slotLevels[k] < getTile(9) - 1 && slotCooldowns[k] <= 0) {
						candidates++;
					}
				}

				int slot = -1;
				if (candidates != 0) {
					// Takes the pick-th eligible station in index order; if none matches, the wave
					// ends early.
					int pick = GameCanvas.random(0, candidates);
					int seen = 0;
					for (int k = 0; k < slotLevels.length; k++) {
						if (slotLevels[k] < getTile(9) - 1 && slotCooldowns[k] <= 0) {
							if (seen == pick) {
								slot = k;
								break;
							}
							seen++;
						}
					}
				}

				if (slot == -1) {
					break;
				}

				int slotTile = getTile(8) + slot;

				if (!useLinkReset) {
					int nb = findNode(slotTile);

					int px = GameCanvas.toPixels(getNodeX(nb));
					int py = GameCanvas.toPixels(getNodeY(nb));
					int progress;

					// The node rises one frame unless it is already at the top level; slotIds
					// keeps the node id so it can be reverted later.
					if ((progress = getNodeFrame(nb)) < getTile(9) - 1) {
						progress++;
						slotLevels[slot]++;
					}

					setNodeFrame(nb, progress);

					slotIds[slot] = nb;
					slotBaseLevels[slot] = getNodeFrame(nb);

					buttonBars[slot].setPosition(px, py);
					buttonBars[slot].setAnimation(getTile(16), -1);

					showMessage(24, 500);
					setOffset(GameCanvas.toPixels(this.cursorX), GameCanvas.toPixels(this.cursorY));
				} else {
					// Every link of the station rises, but slotLevels advances only once per
					// station. slotIds stores the station index itself.
					int progressing = 0;
					int px = GameCanvas.toPixels(getRecordValue(slot, 2, 1));
					int py = GameCanvas.toPixels(getRecordValue(slot, 2, 2));

					for (int link = 1; link < countLinks(slot); link++) {
						int progress;

						if ((progress = getRecordValue(slot, link, 5)) < getTile(9) - 1) {
							progress++;

							if (progressing == 0) {
								slotLevels[slot]++;
								progressing = 1;
							}
						}

						setLinkField(slot, link, 5, progress);
					}

					slotIds[slot] = slot;
					slotBaseLevels[slot] = getRecordValue(slot, 3, 5);

					buttonBars[slot].setPosition(px, py);
					buttonBars[slot].setAnimation(getTile(16), -1);

					showMessage(24, 500);
					setOffset(GameCanvas.toPixels(this.cursorX), GameCanvas.toPixels(this.cursorY));
				}

				resetSlot(slot);

				// The catch window grows with the wave size; a parameter of 20 with 2 stations
				// raised gives 20*100*2 = 4000.
				slotCooldowns[slot] = getLevelParam(113, difficulty, 0) * 100 * openSlots;
			}
		}

		if (this.spawnTimer <= 0) {
			for (i = 0; i < slotCooldowns.length; i++) {
				boolean ticking = false;

				// ticking makes sure the expiry work below runs only on the frame the cooldown
				// crosses zero, not on later frames.
				if (slotCooldowns[i] > 0) {
					slotCooldowns[i] -= elapsed;
					ticking = true;
				}

				if (slotCooldowns[i] <= 0 && ticking) {
					hitCount++;
					earned += totalTarget / getTile(7);
					slotServes[i]++;

					int nodeId = findNode(getTile(8) + i);

					if (!useLinkReset) {
						// On its first expiry a station is served and forced to level getTile(9),
						// which computeProgress counts. Later expiries only restore the base
						// level.
						if (slotServes[i] == 1) {
							setNodeFrame(nodeId, getTile(9));

							slotLevels[i] = getTile(9);

							buttonBars[i].setAnimation(-1, -1);
							slotIds[i] = -1;

							showMessage(16, 500);
							setOffset(GameCanvas.toPixels(this.cursorX), GameCanvas.toPixels(this.cursorY));

							// A served station resets the run of consecutive catches.
							missCount = 0;
						} else {
							buttonBars[i].setAnimation(-1, -1);

							setNodeFrame(slotIds[i], slotBaseLevels[i]);

							slotIds[i] = -1;
						}
					} else {
						if (slotServes[i] == 1) {
							for (int link = 1; link < countLinks(i); link++) {
								setLinkField(i, link, 5, getTile(9));
								slotLevels[i] = getTile(9);
							}

							int px = GameCanvas.toPixels(getRecordValue(i, 2, 1));
							int py = GameCanvas.toPixels(getRecordValue(i, 2, 2));

							buttonBars[i].setPosition(px, py);
							buttonBars[i].setAnimation(getTile(16), -1);

							slotIds[i] = -1;

							showMessage(16, 500);
							setOffset(GameCanvas.toPixels(this.cursorX), GameCanvas.toPixels(this.cursorY));

							missCount = 0;
						} else {
							for (int link = 1; link < countLinks(i); link++) {
								setLinkField(i, link, 5, slotBaseLevels[i]);
							}

							slotIds[i] = -1;

							buttonBars[i].setAnimation(-1, -1);
						}
					}

					updateText(computeProgress());
				}
			}
		}

		// A progress bar in state 1 over a station that is still cooling counts as a catch. The
		// cooldown is cancelled and a 1000-unit flash starts; after the particles are cleared, the
		// station is not served.
		if (progressBar.getState() == 1 && slotCooldowns[this.focusIndex] > 0) {
			hitCount++;

			slotCooldowns[this.focusIndex] = 0;

			buttonBars[this.focusIndex].setAnimation(-1, -1);
			slotFlashes[this.focusIndex] = 1000;

			updateText(computeProgress());

			missCount++;

			// From the third catch in a row the code shows message 22 instead of 23.
			if (missCount > 2) {
				showMessage(22, 500);
			} else {
				showMessage(23, 500);
			}

			setOffset(GameCanvas.toPixels(this.cursorX), GameCanvas.toPixels(this.cursorY));
		}

		if (allCooldownsDone() && this.spawnTimer <= 0) {
			this.spawnTimer = GameCanvas.random(getLevelParam(118, difficulty, 0), getLevelParam(123, difficulty, 0)) * 1000;

			int percent;

			// Each wave, spawnInterval grows if the hit percentage exceeds 33 per current step; 6
			// hits of 16 gives 37, which is above 33, so waves grow to 2.
			if ((percent = this.hitCount * 100 / this.totalTarget) > this.spawnInterval * 33) {
				this.spawnInterval++;
			}
		}

		// When a flash ends, the particles of that station are cleared again.
		for (i = 0; i < this.slotFlashes.length; i++) {
			if (this.slotFlashes[i] > 0) {
				this.slotFlashes[i] -= this.elapsed;

				if (this.slotFlashes[i] <= 0) {
					resetSlot(i);
				}
			}
		}

		int[] bounds = new int[4];
		// A particle lives for twice the sequence length of sprite 62, then respawns at age 0.
		int particleLife = sprites[62].sequenceLength() << 1;
		int stationCount = getTile(7);

		for (i = 0; i < stationCount; i++) {
			// Particles play on stations at the top level that are not cooling, and on any station
			// that is flashing. A raise still pending there is undone first.
			if ((this.slotCooldowns[i] <= 0 || this.slotFlashes[i] > 0)
					&& (this.slotLevels[i] == getTile(9) - 1 || this.slotFlashes[i] > 0)) {
				int slotTile = getTile(8) + i;

				if (!useLinkReset) {
					if (slotIds[i] >= 0) {
						setNodeFrame(slotIds[i], this.slotBaseLevels[i]);
					}

					slotIds[i] = -1;

					int nodeId = findNode(slotTile);

					int nodeType = getNodeType(nodeId);
					int frame = getNodeImage(nodeId);

					int x = getNodeX(nodeId);
					int y = getNodeY(nodeId);

					if (frame != -1) {
						sprites[nodeType].getBounds(bounds, frame, GameCanvas.toPixels(x), GameCanvas.toPixels(y), 0);

						int base = i * 6;

						for (int p = 0; p < 6; p++) {
							int idx = (base + p) * 3;
							int age;

							// A live particle ages by one; a new or expired one moves to a random
							// point inside the bounds of the station sprite's frame.
							if ((age = arrayC[idx + 2]) != -1 && age != particleLife - 1) {
								arrayC[idx + 2]++;
							} else {
								arrayC[idx] = GameCanvas.random(bounds[0], bounds[2]);
								arrayC[idx + 1] = GameCanvas.random(bounds[1], bounds[3]);
								arrayC[idx + 2] = age == -1 ? GameCanvas.random(0, particleLife) : 0;
							}
						}
					}
				} else {
					if (slotIds[i] >= 0) {
						for (int link = 1; link < countLinks(i); link++) {
							setLinkField(i, link, 5, slotBaseLevels[i]);
						}
					}

					slotIds[i] = -1;

					int linkType = getRecordValue(i, 3, 3);
					int frame = getRecordValue(i, 3, 4);

					int x = getRecordValue(i, 3, 1);
					int y = getRecordValue(i, 3, 2);

					if (frame != -1) {
						sprites[linkType].getBounds(bounds, frame, GameCanvas.toPixels(x), GameCanvas.toPixels(y), 0);

						int base = i * 6;

						for (int p = 0; p < 6; p++) {
							int idx = (base + p) * 3;
							int age;

							if ((age = arrayC[idx + 2]) != -1 && age != particleLife - 1) {
								arrayC[idx + 2]++;
							} else {
								arrayC[idx] = GameCanvas.random(bounds[0], bounds[2]);
								arrayC[idx + 1] = GameCanvas.random(bounds[1], bounds[3]);
								arrayC[idx + 2] = age == -1 ? GameCanvas.random(0, particleLife) : 0;
							}
						}
					}
				}
			}
		}

		boolean finished = false;

		// The round is finished only when no station can rise and every cooldown has ended.
		if (countOpenSlots() > 0) {
			finished = false;
		} else if (!allCooldownsDone()) {
			finished = false;
		} else {
			finished = true;
		}

		if (finished) {
			// Any link image still hidden (-1) by a serve is restored to getTile(11) before
			// reporting completion.
			if (useLinkReset) {
				for (int station = 0; station < flags.length; station++) {
					for (int link = 0; link < countLinks(station); link++) {
						if ((getRecordValue(station, link, 4)) == -1) {
							setLinkField(station, link, 4, getTile(11));
						}
					}
				}
			} else {
				int timedCount = getTile(17);
				for (int k = 0; k < timedCount; k++) {
					int nodeId = findNode(getTile(8) + this.focusIndex);

					if ((getNodeImage(nodeId)) == -1) {
						setNodeImage(nodeId, getTile(11));
					}
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Percentage of stations not yet served; with 4 stations and 1 served it returns 100 - 25 =
	 * 75.
	 */
	private int computeProgress() {
		int count = 0;

		for (int i = 0; i < slotServes.length; ++i) {
			if (slotServes[i] == 1) {
				count++;
			}
		}

		return 100 - (count * 100 / getTile(7));
	}

	/**
	 * Sets the age of the station's six particles to -1 so they are reseeded when shown again.
	 */
	private void resetSlot(int slot) {
		int base = slot * 6;
		for (int i = 0; i < 6; ++i) {
			arrayC[(base + i) * 3 + 2] = -1;
		}
	}

	/**
	 * Parameters 0 and 2 share setup: nodes for tiles 0, 1 and 2 are set to frame 1.
	 */
	private void setupOven(int param) {
		switch (param) {
			case 0:
			case 2: {
				mkInit(0, 0, 0);
				int l1 = getTile(0);
				int l2 = getTile(1);
				int l3 = getTile(2);
				setNodeFrame(findNode(l1), 1);
				setNodeFrame(findNode(l2), 1);
				setNodeFrame(findNode(l3), 1);
				break;
			}

			default: {
				new StringBuffer().append("Unhandle oven backing param: ").append(param);
				break;
			}
		}

		buildSegments(configData);

		// Scales 1500 by baseSpeed over maxSpeed2; for example, 2 and 3 give 1000. maxSpeed2 must
		// be nonzero.
		scaledSpeed = 1500 * baseSpeed / maxSpeed2;
		setTimer(maxSpeed2);

		effectSprite = sprites[23];
		tableSprite = sprites[24];
		animStep = 0;
		gameOver = false;
		lastTiles = new int[3];

		totalWidth = sumSecondColumn(configData);
		// A quarter of the summed width gives the cell size that computeColumn divides by;
		// delayCounter starts one cell in.
		cellWidth3 = totalWidth / 4;
		delayCounter = cellWidth3;

		fadeDuration = 0;
		fadeStart = 0;

		scrollX = 0;
		pulseDuration = scrollX;

		frameImages = new Image[11];
		frameImages[0] = createFilledImage(44, 40, 14722561, 127);

		buildGradient(14722561, 14699777, 5, 1, 44, 40);
		buildGradient(14699777, 14681601, 5, 6, 44, 40);

		// A load failure is only printed, and setup continues.
		try {
			loadFrameImageFromPath(3);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		// -1 marks the three lastTiles entries as unset.
		lastTiles[0] = -1;
		lastTiles[1] = -1;
		lastTiles[2] = -1;

		int first = getTile(3);
		int last = getTile(4);
		// offsetTable records the starting frame of each node from tile getTile(3) through
		// getTile(4) inclusive, indexed from zero; tiles 5 to 8 give four entries.
		offsetTable = new int[last + 1 - first];

		for (int tile = first; tile < last + 1; tile++) {
			int frame = getNodeFrame(findNode(tile));
			offsetTable[tile - first] = frame;
		}

		setStageTimer(-1);

		// Fixed ten-entry table, filled in the same way on every call.
		frameMap = new int[10];
		frameMap[0] = 34;
		frameMap[1] = 32;
		frameMap[2] = 34;
		frameMap[3] = 33;
		frameMap[4] = 34;
		frameMap[5] = 34;
		frameMap[6] = 24;
		frameMap[7] = 7;
		frameMap[8] = 24;
		frameMap[9] = 8;
	}
}
