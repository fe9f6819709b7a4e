/**
 * Runs several timed mini-game levels on top of the ResourceLoader drawing, timer and sprite-entry
 * helpers. setupLevel prepares ring and route levels and must run before spawnPoints, updateTimers
 * or the percent methods read pathData, columnCells or routeB. In ring levels updateTimers sweeps
 * an angle over two laps of 360 degrees, places one path entry per accepted press and scores its
 * spacing; getHitRatio and getProgressPercent2 later grade that same pathData. setupBonusLevel
 * builds a grid of cell sprites that spawnParticles and updateParticles advance one cell state at
 * a time, graded by getFilledPercent. Board records in boardB are five ints wide, and cellStates
 * keeps an ordering of their start offsets.
 */
public final class GameController extends ResourceLoader {

	private int[] directionCodes = {2, 1, 3, 7, 8, 9, 57, 10, 11, -1, -1};
	private int[] cellValues;
	private int colCount;
	private int bakeCount;
	private int[] buildRects;
	private int[] cellRows;
	private int lives;
	private int columnIndex2;
	private int cursorY2;
	private int tickCounter;
	private int delay;
	private int fadeAlpha;
	private static int[] levelData2;
	private long lastKeyTime;
	private int gridWidth;
	private int levelIndex;
	private int gridHeight;
	private int cellCount;
	private int[] rowOffsets;
	private int[] colWidths;
	private int[] colOffsets;
	private int[] colCounts;
	private boolean hasAction;
	private int elapsedTime;
	private boolean needsRedraw2;
	private boolean isPaused;
	private int levelIndex2;
	private int missCount;
	private long lastTick;
	private SoundScript barFont;
	private SoundScript iconFont;
	private boolean hasBonus2;
	private boolean cancelled;
	private boolean dirty2;
	private SoundScript ballSprite;
	private boolean autoMode;
	private int difficulty;
	private int cursorX2;
	private int cursorY;
	private int[] columnCells;
	private int originX;
	private int originY;
	private int spawnRangeX;
	private int spawnRangeY;
	private SoundScript barFont2;
	private int baseX;
	private int baseY;
	/**
	 * Flat board of five-int records: the first two ints are x and y offsets read by getCursorX
	 * and getCursorY, and the fifth is rewritten by markNeighbors.
	 */
	private int[] boardB;
	/**
	 * Permutation of boardB record offsets (0, 5, 10, ...); the first orderCount entries are the
	 * ones passed to markUsed, in call order.
	 */
	private int[] cellStates;
	private int cellW;
	private SoundScript cursorSprite2;
	private int baseIndex;
	private int frameIndex;
	private int frameIndexC;
	private int cursorDir;
	private int scrollX;
	private int scrollY;
	private int orderCount;
	private SoundScript actorSprite;
	private int[] mapCells;
	private SoundScript bgSprite;
	private SoundScript enemyB;
	private int bodyFrame;
	private int shadowFrame;
	private int paramA;
	private int paramB;
	private int paramC;
	private int paramD;
	private int bestScore;
	private int[] routeA;
	private int shadowCount;
	private int routeStartX;
	private int routeStartY;
	private int spanA;
	private int cellSpan;
	private int gapX;
	private int baseY2;
	private int gapY;
	private int rowCount2;
	private int[] routeB;
	private boolean loaded;
	private int timeLimit;
	private int startX;
	private int startY;
	private int deltaX;
	private int deltaY;
	private int scrollSpeedX;
	private int scrollSpeedY;
	private int posX;
	private int posY;
	private int stepX;
	private int stepY;
	private int centerX;
	private int centerY;
	private int targetX;
	private int targetY;
	private int[] clearNodes;
	private int[] guessRow;
	private int[] answerRow;
	private int stepCount;
	private int moveStartTime;
	private int angle;
	private int ringSize;
	private boolean isLarge;
	private int spinTarget;
	private int angleStep;
	private boolean hasWheel;
	private boolean isFast;
	private int knobX;
	private int knobY;
	private int angleStep2;
	private int angleSpan;
	private int lastSpawnTime;
	private long deadline;
	private int bonusBase;
	/**
	 * Static, so the image cycling in ring level mode 2 carries over between levels and instances.
	 */
	private static int bonusCounter;
	/**
	 * Fixed-point bounds for particle velocities; the x speed is negated when drawn, the y speed
	 * is used as is.
	 */
	private static final int keyRandMin = ResourceLoader.toFixed(1);
	private static final int keyRandMax = ResourceLoader.toFixed(3);
	private static final int keyRandMinB = ResourceLoader.toFixed(2);
	private static final int keyRandMaxB = ResourceLoader.toFixed(5);
	private SoundScript dialogSprite;
	private SoundScript bannerSprite;
	private SoundScript effectSpriteC;
	private SoundPlayer cursor2;
	private int[] effectPosX;
	private int particleTicks;
	private int trailColor;
	private int pointerX;
	private int pointerY;
	private int boardX;
	private int boardY;
	private int cellW2;
	private int cellH2;
	private int boardCols2;
	private int boardRows2;
	private int[] cellStates2;
	private int[] cellSlots;
	private int[] hitData;
	private int jitterX;
	private int jitterY;
	private int speedX;
	private int speedY;
	private SoundPlayer[] enemyTypes;
	private int bonusCount;
	private int panelScroll;
	/**
	 * Pairs per placed entry: even index holds a progress value from 0 to 2, odd index holds the
	 * angle in degrees (0 to 720) at which it was placed.
	 */
	private int[] pathData;
	private int[] pathSlots;
	private int dialXNear;
	private int dialYNear;
	private int dialXFar;
	private int dialYFar;
	private int firstBonus;
	private int arcA;
	private int arcB;
	private int pathCount;
	private int heightOffset;
	private int hitRow;
	private int screenWidth;
	private static SoundScript[] sprites;

	/**
	 * Updates the fifth field of the four grid neighbours of the record at index; left and right
	 * are one record (5 ints) away, up and down one row (cellW records) away. Each neighbour
	 * passes a different direction code (1, 0, 2, 3) to findSlot, and edges are skipped only by
	 * array bounds, so a record at a row end still reaches the next row's first record.
	 */
	private void markNeighbors(final int index) {
		final int rowStride = this.cellW * 5;
		int neighbor;
		if ((neighbor = index - 5) >= 0) {
			final int slot = this.findSlot(this.boardB[neighbor + 4], 1, false);
			this.boardB[neighbor + 4] = slot;
		}
		if ((neighbor = index + 5) < this.boardB.length) {
			final int slot = this.findSlot(this.boardB[neighbor + 4], 0, false);
			this.boardB[neighbor + 4] = slot;
		}
		if ((neighbor = index - rowStride) >= 0) {
			final int slot = this.findSlot(this.boardB[neighbor + 4], 2, false);
			this.boardB[neighbor + 4] = slot;
		}
		if ((neighbor = index + rowStride) < this.boardB.length) {
			final int slot = this.findSlot(this.boardB[neighbor + 4], 3, false);
			this.boardB[neighbor + 4] = slot;
		}
	}

	/**
	 * cursorDir is an index into boardB, so dividing by 5 gives the cell number used to pick the
	 * sprite frame; the record's own x offset is added on top.
	 */
	private int getCursorX() {
		final int cell = this.cursorDir / 5;
		return this.baseX + this.cursorSprite2.getFrameX(this.baseIndex + cell, 0) + this.boardB[this.cursorDir];
	}

	private int getCursorY() {
		final int cell = this.cursorDir / 5;
		return this.baseY + this.cursorSprite2.getFrameY(this.baseIndex + cell, 0) + this.boardB[this.cursorDir + 1];
	}

	private boolean isAtEnd() {
		// True only once the last frame of animation frameIndexC is showing and both scroll values
		// have reached their stopping sides.
		if (this.frameIndex + 1 >= this.cursorSprite2.getFrameCount(this.frameIndexC) && this.scrollX >= 0 && this.scrollY <= 0) {
			return true;
		}
		return false;
	}

	private void initOffsets() {
		this.orderCount = 0;
		int offset = 0;
		// Offsets step by 5 so each entry is the start of one boardB record; e.g. four cells give
		// 0, 5, 10, 15.
		for (int i = 0; i < this.cellStates.length; ++i) {
			this.cellStates[i] = offset;
			offset += 5;
		}
	}

	/**
	 * Swaps value into position orderCount and grows the used prefix; e.g. [0,5,10,15] with
	 * orderCount 0 and value 10 becomes [10,5,0,15] with orderCount 1. The value must already be
	 * in cellStates.
	 */
	private void markUsed(final int value) {
		int found = -1;
		for (int i = 0; i < this.cellStates.length; ++i) {
			if (this.cellStates[i] == value) {
				found = i;
				break;
			}
		}
		this.cellStates[found] = this.cellStates[this.orderCount];
		this.cellStates[this.orderCount] = value;
		++this.orderCount;
	}

	/**
	 * Cells of -2 lie outside the playable map and are not counted; cells of 0 or more are filled.
	 */
	private int getCompletionPercent() {
		int filled = 0;
		int total = 0;
		for (int i = 0; i < this.mapCells.length; ++i) {
			if (this.mapCells[i] >= 0) {
				++filled;
			}
			if (this.mapCells[i] != -2) {
				++total;
			}
		}
		final int percent;
		// The divisor is 95% of the playable cells, so filling 95% already reads as 100; e.g. 200
		// playable cells give 190, and 190 filled cells give 100, clamped at 100 beyond that.
		if ((percent = filled * 100 / (total * 95 / 100)) > 100) {
			return 100;
		}
		return percent;
	}

	private void setupLevel(final int mode) {
		int backgroundIndex = 0;
		switch (mode) {
		case 0: {
			// Mode 0 takes its time limit in seconds from a per-difficulty byte table and converts
			// to milliseconds; mode 1 always gets 16 seconds.
			this.startTimer(this.readByte(470, this.difficulty, 0) * 1000);
			this.setDefaultPanel();
			this.initHud(0, 0, 3);
			break;
		}
		case 1: {
			this.startTimer(16000);
			this.setDefaultPanel();
			this.initHud(0, 0, 3);
			break;
		}
		}
		if (mode == 0) {
			// Mode 0 clears the progress value of the first ringSize path entries and their sprite
			// parameter so a retried ring starts from zero.
			for (int i = 0; i < this.ringSize && this.pathData != null; ++i) {
				this.pathData[i << 1] = 0;
				this.setEntryParamA(this.pathSlots[i], 0);
			}
		}
		// If level value 24 cannot be read, background sprite 22 is used instead.
		try {
			backgroundIndex = this.getLevelValue(24);
		}
		catch (Exception ex) {
			backgroundIndex = 22;
		}
		this.bgSprite = GameController.sprites[backgroundIndex];
		this.bodyFrame = 0;
		this.enemyB = null;
		this.shadowFrame = -1;
		this.bestScore = 0;
		this.paramA = this.getLevelValue(9);
		this.paramB = this.getLevelValue(10);
		this.paramC = this.getLevelValue(11);
		this.paramD = this.getLevelValue(12);
		this.drawFrame(ResourceLoader.toFixed(this.getLevelValue(7)), ResourceLoader.toFixed(this.getLevelValue(8)), 64, 64, 256, 512);
		this.setCollisionArea(true, this.getLevelValue(3), this.getLevelValue(4), this.getLevelValue(5), this.getLevelValue(6));
		// Ring levels (mode 0) keep one routeA slot per path entry; other modes load a route grid.
		if (this.getLevelMode(this.levelIndex) == 0) {
			this.routeA = new int[this.pathData.length >> 1];
		}
		else {
			this.gapX = this.getLevelValue(18);
			this.baseY2 = this.getLevelValue(19);
			this.gapY = this.getLevelValue(20);
			this.rowCount2 = this.getLevelValue(21);
			this.spanA = this.getLevelValue(22);
			this.cellSpan = this.getLevelValue(23);
			this.routeA = new int[1024];
			this.shadowCount = 0;
			this.routeStartX = ResourceLoader.toFixed(this.getLevelValue(7));
			this.routeStartY = ResourceLoader.toFixed(this.getLevelValue(8));
			(this.enemyB = GameController.sprites[this.getLevelValue(1)]).setVariant(0);
			this.shadowFrame = this.getLevelValue(2);
			// The route grid is read from resource "/7" at the index in level value 17; the
			// resource must be opened before reading and closed afterwards.
			ResourceLoader.openResource("/7");
			this.routeB = (int[]) ResourceLoader.readResource(this.getLevelValue(17));
			ResourceLoader.closeResource();
			// Every cell except the -2 outside marker is reset to -1, meaning not yet reached,
			// because the loaded values are only a layout.
			for (int i = 0; i < this.routeB.length; ++i) {
				if (this.routeB[i] != -2) {
					this.routeB[i] = -1;
				}
			}
		}
		this.loaded = false;
		this.timeLimit = 3000;
		if (this.getLevelMode(this.levelIndex) == 0) {
			final int centerH = this.getLevelValue(13);
			final int centerV = this.getLevelValue(14);
			final int rangeX = this.getLevelValue(15);
			final int rangeY = this.getLevelValue(16);
			final int elementCount = 24;
			// 24 spawn points of three ints each (x, y, animation timer); a timer of -1 marks a
			// point not yet spawned, which spawnPoints uses to give it a random start phase.
			this.columnCells = new int[72];
			this.originX = centerH;
			this.originY = centerV;
			this.spawnRangeX = rangeX;
			this.spawnRangeY = rangeY;
			for (int i = 0; i < this.columnCells.length; i += 3) {
				this.columnCells[i + 2] = -1;
			}
		}
		else {
			this.setupSpawnArea(true, 10, this.getLevelValue(13), this.getLevelValue(14), this.getLevelValue(15), this.getLevelValue(16));
		}
		this.initCounters(-1);
	}

	private int getProgressPercent2() {
		int total = 0;
		int reached = 0;
		// In ring levels each path entry is worth 2 and contributes its progress value (0 to 2);
		// otherwise every route cell except -2 is worth 1 and counts once reached (above -1).
		if (this.getLevelMode(this.levelIndex) == 0) {
			for (int i = 0; i < this.pathCount << 1; i += 2) {
				total += 2;
				reached += this.pathData[i];
			}
		}
		else {
			for (int i = 0; i < this.routeB.length; ++i) {
				if (this.routeB[i] != -2) {
					++total;
					reached += ((this.routeB[i] > -1) ? 1 : 0);
				}
			}
		}
		// With no placed entries or no route cells the result is 0 instead of dividing by zero.
		if (total == 0) {
			return 0;
		}
		return reached * 100 / total;
	}

	// Respawns points in each 60-degree sector that no placed path entry covers yet.
	private void spawnPoints() {
		// Timers run over twice the frame count of sprite 66 before a point is moved again.
		final int frameLimit = GameController.sprites[66].getFrameTotal() << 1;
		for (int sector = 0; sector < 6; ++sector) {
			final int nearStart = 60 * sector;
			final int nearEnd = 60 * (sector + 1);
			// A sector matches angles in either lap: sector 1 covers 60 to 120 and also 420 to
			// 480.
			final int farStart = 60 * sector + 360;
			final int farEnd = 60 * (sector + 1) + 360;
			int sectorFree = 1;
			for (int i = 0; i < this.pathCount << 1; i += 2) {
				if ((this.pathData[i + 1] >= nearStart && this.pathData[i + 1] <= nearEnd) || (this.pathData[i + 1] >= farStart && this.pathData[i + 1] <= farEnd)) {
					// Any entry in the sector whose progress value is still below 2 stops
					// respawning there for this call.
					if (this.pathData[i] < 2) {
						sectorFree = 0;
						break;
					}
					continue;
				}
			}
			if (sectorFree != 0) {
				// Each sector owns four consecutive spawn points, so sector 2 handles points 8 to
				// 11 (columnCells 24 to 35).
				for (int i = sector << 2; i < sector + 1 << 2; ++i) {
					final int base = i * 3;
					int timer;
					if ((timer = this.columnCells[base + 2]) == -1 || timer == frameLimit - 1) {
						// A random angle within the sector, shifted back by 90 degrees, is turned
						// into a table index; the radius is a random fraction of the spawn range
						// on each axis.
						final int angleIndex = ResourceLoader.toAngleIndex(this.normalizeAngle(nearStart + ResourceLoader.random(0, 60) - 90));
						final int radiusX = this.spawnRangeX * ResourceLoader.random(0, ResourceLoader.toFixed(1));
						final int radiusY = this.spawnRangeY * ResourceLoader.random(0, ResourceLoader.toFixed(1));
						final int offsetX = ResourceLoader.fromFixed(radiusX * ResourceLoader.cos(angleIndex));
						final int offsetY = ResourceLoader.fromFixed(radiusY * ResourceLoader.sin(angleIndex));
						// fromFixed is applied twice because the offset went through two
						// fixed-point products (range times random fraction, then times cos or
						// sin). The y offset is subtracted.
						this.columnCells[base] = this.originX + ResourceLoader.fromFixed(offsetX);
						this.columnCells[base + 1] = this.originY + -ResourceLoader.fromFixed(offsetY);
						// A first spawn gets a random timer so points do not animate in step; a
						// respawn restarts at 0.
						this.columnCells[base + 2] = ((timer == -1) ? ResourceLoader.random(0, frameLimit) : 0);
					}
					else {
						++this.columnCells[base + 2];
					}
				}
			}
		}
	}

	private boolean updateProjectiles() {
		// Scans from the end and moves only the first live entry it finds, then returns false; it
		// returns true only when every slot is -1.
		for (int i = this.clearNodes.length - 1; i >= 0; --i) {
			int entry;
			if ((entry = this.clearNodes[i]) != -1) {
				if (this.scrollSpeedX != 0) {
					final int position = this.getEntryX(entry) + this.scrollSpeedX;
					this.setEntryX(entry, position);
					// Entries move right by scrollSpeedX and up by scrollSpeedY and are removed
					// once past the right edge or above 0, with their slot set to -1.
					if (position > this.screenWidth) {
						this.removeEntry(entry);
						this.clearNodes[i] = -1;
					}
				}
				if (this.scrollSpeedY != 0) {
					final int position = this.getEntryY(entry) - this.scrollSpeedY;
					this.setEntryY(entry, position);
					if (position < 0) {
						this.removeEntry(entry);
						this.clearNodes[i] = -1;
					}
				}
				return false;
			}
		}
		return true;
	}

	private void resetPosition(final int stepX, final int stepY) {
		// The start point is the horizontal middle of the screen and halfway down hitRow below
		// heightOffset; the target moves stepCount steps from the start, subtracting deltaY on y.
		this.centerX = this.screenWidth >> 1;
		this.posX = this.centerX;
		this.centerY = this.heightOffset + (this.hitRow >> 1);
		this.posY = this.centerY;
		this.stepX = stepX;
		this.stepY = stepY;
		this.targetX = this.startX + this.stepCount * this.deltaX;
		this.targetY = this.startY - this.stepCount * this.deltaY;
		this.moveStartTime = this.elapsedTime;
	}

	private int getMatchPercent() {
		int matched = 0;
		for (int i = 0; i < this.answerRow.length; ++i) {
			// Counts positions where guess and answer agree; e.g. 3 of 4 matching gives 75.
			if (this.guessRow[i] == this.answerRow[i]) {
				++matched;
			}
		}
		final int percent;
		return percent = matched * 100 / this.answerRow.length;
	}

	private int getAngle() {
		// Shift binds after the multiply, so this is 2 times dialXNear times fixedPi, the
		// circumference of the near dial.
		final int circumference = this.dialXNear * ResourceLoader.fixedPi << 1;
		final int travelled = circumference / (GameSettings.defaultDelay * 14);
		// The per-step distance is divided by the near circumference on the first lap and by the
		// far one (dialXFar) on the second, so it maps to a different number of degrees on each
		// lap.
		if (ResourceLoader.fromFixed(this.angle) < 360) {
			return travelled * 360 / ResourceLoader.fromFixed(circumference);
		}
		return travelled * 360 / ResourceLoader.fromFixed(this.dialXFar * ResourceLoader.fixedPi << 1);
	}

	/**
	 * Called once per step for a ring level; returns true when the round ends because every path
	 * slot is used or the angle has reached 720, and false otherwise.
	 */
	private boolean updateTimers(final int key, final boolean forced, final boolean confirmed) {
		final int remaining = (this.pathData.length >> 1) - this.pathCount;
		this.setHudValue(remaining);
		final int placed = this.pathCount;
		if (placed >= this.pathData.length >> 1) {
			this.isFast = false;
			return true;
		}
		// On the second lap the angle gains an extra two steps per call, so it turns three times
		// as fast as on the first lap.
		if (ResourceLoader.fromFixed(this.angle) >= 360) {
			this.angle += this.angleStep << 1;
			this.angleSpan = this.angleStep2;
		}
		this.angle += this.angleStep;
		// The angle is clamped at exactly two laps, which ends the round.
		if (ResourceLoader.fromFixed(this.angle) >= 720) {
			this.angle = ResourceLoader.toFixed(720);
			this.isFast = false;
			return true;
		}
		// In autoMode a press (action 5) is simulated whenever the raw angle value is a multiple
		// of 14.
		final int action = (this.autoMode && this.angle % 14 == 0) ? 5
				: key;
		// A press is accepted only after the spinTarget cooldown, unless forced and confirmed
		// together; hasWheel blocks repeats until the key has been released for more than 250 ms.
		if (this.elapsedTime > this.spinTarget || (forced && confirmed)) {
			if (!this.hasWheel && (action == 5 || (forced && confirmed))) {
				this.isLarge = false;
				this.hasWheel = true;
				this.deadline = ResourceLoader.currentTime();
				final int degrees = ResourceLoader.fromFixed(this.angle);
				final int dialX = this.knobX;
				final int dialY = this.knobY;
				if (this.pathCount < this.pathData.length >> 1) {
					this.pathData[this.pathCount << 1] = 0;
					this.pathData[(this.pathCount << 1) + 1] = degrees;
					// Degrees are turned into table angle 450 minus degrees, which is 90 minus
					// degrees plus a full turn, and projected on the near or far dial radii around
					// the knob.
					final int angleIndex = ResourceLoader.toAngleIndex(450 - degrees);
					final int offsetX;
					final int offsetY;
					if (degrees < 360) {
						offsetX = ResourceLoader.fromFixed(this.dialXNear * ResourceLoader.cos(angleIndex));
						offsetY = ResourceLoader.fromFixed(this.dialYNear * ResourceLoader.sin(angleIndex));
					}
					else {
						offsetX = ResourceLoader.fromFixed(this.dialXFar * ResourceLoader.cos(angleIndex));
						offsetY = ResourceLoader.fromFixed(this.dialYFar * ResourceLoader.sin(angleIndex));
					}
					int segment;
					// The image is chosen by 22-degree segment within the lap, capped at 15; e.g.
					// 350 degrees gives 350 / 22 = 15 and 359 gives 16, which is capped to 15.
					if ((segment = degrees % 360 / 22) > 15) {
						segment = 15;
					}
					final int image = segment + this.bonusBase;
					final int slot = this.pathSlots[this.pathCount];
					this.setEntryX(slot, ResourceLoader.toFixed(offsetX + dialX));
					this.setEntryY(slot, ResourceLoader.toFixed(offsetY + dialY));
					this.setEntryParamA(slot, 0);
					if (this.getLevelMode(this.levelIndex) == 2) {
						// In level mode 2 images cycle through the bonus range instead of
						// following the angle; passing bonusBase + 15 steps the counter back by
						// 15.
						this.setEntryImage(slot, GameController.bonusCounter);
						if (++GameController.bonusCounter > this.bonusBase + 15) {
							GameController.bonusCounter -= 15;
						}
					}
					else {
						this.setEntryImage(slot, image);
					}
					// Remembers the index of the first entry placed beyond 360 degrees, that is,
					// on the second lap.
					if (degrees > 360 && this.firstBonus == -1) {
						this.firstBonus = this.pathCount;
					}
					++this.pathCount;
				}
				final int scrollStep = 1;
				if (this.panelScroll - scrollStep >= 0) {
					--this.panelScroll;
				}
				else {
					this.panelScroll = 0;
				}
				// Forced placements skip the spacing check. Otherwise the new angle must lie
				// within 40% of the lap's spacing from the previous angle plus spacing; e.g.
				// spacing 30 gives tolerance 12, so after 40 any angle from 58 to 82 counts. An
				// entry that crosses into the second lap is measured from 360.
				if (this.pathCount > 1 && !forced) {
					final int last = this.pathCount - 1;
					final int current = this.pathData[(last << 1) + 1];
					final int previous = this.pathData[(last << 1) - 1];
					final int spacing;
					final int tolerance;
					if (current < 360) {
						spacing = ResourceLoader.fromFixed(this.arcA);
						tolerance = ResourceLoader.fromFixed(this.arcA * 40 / 100);
					}
					else {
						spacing = ResourceLoader.fromFixed(this.arcB);
						tolerance = ResourceLoader.fromFixed(this.arcB * 40 / 100);
					}
					if ((current >= 360 && previous < 360 && current >= spacing + 360 - tolerance && current <= spacing + 360 + tolerance) || (current >= previous + spacing - tolerance && current <= previous + spacing + tolerance)) {
						// missCount goes up on each in-tolerance placement and is reset to 0
						// otherwise; message 22 appears from the third in a row, 23 before that,
						// and 16 when out of tolerance. Both cases add a 400 ms cooldown.
						++this.missCount;
						if (this.missCount > 2) {
							this.showMessage(22, 500);
						}
						else {
							this.showMessage(23, 500);
						}
						this.selectTarget(ResourceLoader.fromFixed(this.cursorX2), ResourceLoader.fromFixed(this.cursorY));
						this.spinTarget = this.elapsedTime + 400;
					}
					else {
						this.showMessage(16, 500);
						this.selectTarget(ResourceLoader.fromFixed(this.cursorX2), ResourceLoader.fromFixed(this.cursorY));
						this.missCount = 0;
						this.spinTarget = this.elapsedTime + 400;
					}
				}
				this.lastSpawnTime = this.elapsedTime;
				this.lastTick = ResourceLoader.gameTime();
			}
			else {
				this.isLarge = true;
			}
			this.checkIdle();
		}
		// Once more than 250 ms pass after a press without action 5, hasWheel is cleared so the
		// next press can be accepted.
		if (this.deadline != -1L && action != 5 && ResourceLoader.currentTime() - this.deadline > 250L) {
			final long deadline = -1L;
			this.hasWheel = false;
			this.deadline = deadline;
		}
		final int idleLimit = 3000;
		// After more than 3000 ms without a placement message 24 is shown, and lastSpawnTime is
		// set 1000 ms back so the reminder repeats after another 2000 ms.
		if (!(this.elapsedTime - this.lastSpawnTime <= idleLimit)) {
			this.lastSpawnTime = this.elapsedTime - 3000 + 2000;
			this.showMessage(24, 500);
		}
		return false;
	}

	/**
	 * Hits and slots both start at 1 because the first placement always counts. Each later gap
	 * either hits (within 40% of the spacing) or adds the number of whole spacings it skipped to
	 * slots.
	 */
	private int getHitRatio() {
		int hits = 1;
		int slots = 1;
		int spacing = ResourceLoader.fromFixed(this.arcA);
		int tolerance = ResourceLoader.fromFixed(this.arcA * 40 / 100);
		for (int i = 2; i < this.pathCount << 1; i += 2) {
			final int current = this.pathData[i + 1];
			final int previous = this.pathData[i - 1];
			// On the step into the second lap only the upper bound is checked, and the spacing
			// switches to arcB for all later entries.
			if (current >= 360 && previous < 360) {
				if (current <= spacing + 360 + tolerance) {
					++hits;
					++slots;
					spacing = ResourceLoader.fromFixed(this.arcB);
					tolerance = ResourceLoader.fromFixed(this.arcB * 40 / 100);
				}
				else {
					slots += (current - 360) / spacing;
					spacing = ResourceLoader.fromFixed(this.arcB);
					tolerance = ResourceLoader.fromFixed(this.arcB * 40 / 100);
				}
			}
			else if (current >= previous + spacing - tolerance && current <= previous + spacing + tolerance) {
				++hits;
				++slots;
			}
			else {
				slots += (current - previous) / spacing;
			}
		}
		// With no entries the index falls back to 0 instead of -1.
		final int last = this.pathData[((this.pathCount << 1) - 1 >= 0) ? ((this.pathCount << 1) - 1) : 0];
		int total;
		// Slots still unplayed up to 720 are added; e.g. last 300 with spacings of 30 and 45 gives
		// 2 slots for the rest of lap one and 8 for lap two, so 10 hits in 10 slots gives 10 * 100
		// / 20 = 50.
		if (last >= 360) {
			total = slots + ResourceLoader.toFixed(720 - last) / this.arcB;
		}
		else {
			final int outerTotal = slots + ResourceLoader.toFixed(360) / this.arcB;
			total = outerTotal + ResourceLoader.toFixed(360 - last) / this.arcA;
		}
		return hits * 100 / total;
	}

	private void setupBonusLevel(final int mode) {
		switch (mode) {
		case 0: {
			this.initHud(0, 0, 3);
			break;
		}
		case 1: {
			this.initHud(0, 0, 3);
			break;
		}
		}
		// Both modes set up the same HUD; the time limit in seconds comes from a per-difficulty
		// byte table.
		this.startTimer(this.readByte(68, this.difficulty, 0) * 1000);
		this.dialogSprite = GameController.sprites[17];
		this.bannerSprite = GameController.sprites[this.getLevelValue(2)];
		this.effectSpriteC = GameController.sprites[14];
		this.dialogSprite.setVariant(this.getLevelValue(1));
		this.cursor2 = new SoundPlayer(this.dialogSprite, 0, 0);
		this.cursor2.setCurrentSound(0, -1);
		final int[] data = (int[]) this.bannerSprite.getData(0);
		this.effectPosX = new int[160];
		this.particleTicks = 0;
		// The trail colour is taken from the second int of the banner sprite's first data block.
		this.trailColor = data[1];
		this.boardX = this.getLevelValue(12);
		this.boardY = this.getLevelValue(13);
		this.cellW2 = this.getLevelValue(14);
		this.cellH2 = this.getLevelValue(15);
		this.boardCols2 = this.getLevelValue(16);
		this.boardRows2 = this.getLevelValue(17);
		this.drawFrame(ResourceLoader.toFixed(this.getLevelValue(9)), ResourceLoader.toFixed(this.getLevelValue(10)), 64, 64, 256, 512);
		this.setCollisionArea(true, this.getLevelValue(5), this.getLevelValue(6), this.getLevelValue(7), this.getLevelValue(8));
		this.pointerX = ResourceLoader.fromFixed(this.cursorX2);
		this.pointerY = ResourceLoader.fromFixed(this.cursorY);
		ResourceLoader.openResource("/7");
		// Board cell states come from resource "/7" at the index in level value 11; every cell
		// except -2 starts at -1.
		this.cellStates2 = (int[]) ResourceLoader.readResource(this.getLevelValue(11));
		ResourceLoader.closeResource();
		for (int i = 0; i < this.cellStates2.length; ++i) {
			if (this.cellStates2[i] != -2) {
				this.cellStates2[i] = -1;
			}
		}
		this.cellSlots = new int[this.cellStates2.length];
		int x = this.boardX + this.cellW2 / 2;
		int y = this.boardY + this.cellH2 / 2;
		// One sprite per cell is placed at the cell centres in row-major order, wrapping to the
		// next row after every boardCols2 cells; e.g. with 4 columns, cell 3 ends the first row.
		for (int i = 0; i < this.cellStates2.length; ++i) {
			final int slot = this.addSprite(x, y, this.getLevelValue(2), -1, 0, 1);
			this.cellSlots[i] = slot;
			if ((i + 1) % this.boardCols2 == 0) {
				x = this.boardX + this.cellW2 / 2;
				y += this.cellH2;
			}
			else {
				x += this.cellW2;
			}
		}
		this.initCounters(-1);
	}

	private void spawnParticles() {
		// Fills 40 particles of four fixed-point ints each (x, y, x speed, y speed) from the
		// bounds of the cursor's current frame, offset by level values 3 and 4.
		final SoundScript track = this.cursor2.getTrack();
		final int[] bounds = new int[4];
		track.getBounds(bounds, this.cursor2.getCurrentSound(), this.cursor2.getFrameIndex(), ResourceLoader.fromFixed(this.cursorX2) + this.getLevelValue(3), ResourceLoader.fromFixed(this.cursorY) + this.getLevelValue(4),
				this.cursor2.getOffset());
		final int width = track.getFrameWidth(this.cursor2.getFrameIndex());
		final int height = track.getFrameHeight(this.cursor2.getFrameIndex());
		final int left = bounds[0];
		final int bottom = bounds[3];
		for (int i = 0; i < 160; i += 4) {
			// Particles start within a quarter of the frame width from its left edge and a quarter
			// of its height above its bottom, moving left and with a positive y speed.
			this.effectPosX[i] = ResourceLoader.toFixed(left + ResourceLoader.random(0, width / 4));
			this.effectPosX[i + 1] = ResourceLoader.toFixed(bottom - ResourceLoader.random(0, height / 4));
			this.effectPosX[i + 2] = -ResourceLoader.random(GameController.keyRandMin, GameController.keyRandMax);
			this.effectPosX[i + 3] = ResourceLoader.random(GameController.keyRandMinB, GameController.keyRandMaxB);
		}
		// The burst lives for 10 calls of updateParticles, after which it lands on a board cell.
		this.particleTicks = 10;
	}

	private void updateParticles() {
		if (this.particleTicks <= 0) {
			return;
		}
		for (int i = 0; i < 160; i += 4) {
			this.effectPosX[i] += this.effectPosX[i + 2];
			this.effectPosX[i + 1] += this.effectPosX[i + 3];
		}
		--this.particleTicks;
		// On the last tick the pointer position is turned into a cell; e.g. cell size 20, 5
		// columns, offsets 45 and 30 give 2 + 1 * 5 = 7. A pointer outside the board changes
		// nothing.
		if (this.particleTicks == 0) {
			final int pointerX = this.pointerX;
			final int pointerY = this.pointerY;
			final int column = pointerX - this.boardX;
			final int row = pointerY - this.boardY;
			if (column < 0 || column >= this.boardCols2 * this.cellW2 || row < 0 || row >= this.boardRows2 * this.cellH2) {
				return;
			}
			final int cell = column / this.cellW2 + row / this.cellH2 * this.boardCols2;
			// Only states -1, 0 and 1 advance, so a cell can be raised at most to 2 and -2 cells
			// never change; the sprite image advances with the state.
			if (this.cellStates2[cell] < -1 || this.cellStates2[cell] > 1) {
				return;
			}
			++this.cellStates2[cell];
			final int image = this.getEntryImage(this.cellSlots[cell]);
			this.setEntryImage(this.cellSlots[cell], image + 1);
		}
	}

	private int getFilledPercent() {
		int filled = 0;
		for (int i = 0; i < this.cellStates2.length; ++i) {
			if (this.cellStates2[i] >= 0) {
				++filled;
			}
		}
		final int percent;
		// Ten filled cells count as 100%, whatever the board size; more are clamped at 100.
		if ((percent = filled * 100 / 10) > 100) {
			return 100;
		}
		return percent;
	}

	// Places the given number of sprites at even angles around the ring at a random radius.
	private void drawBox(final int image, final int frame, final int frameRange, final int unused, final int count) {
		// hitData holds four ints per sprite, so it must have room for count * 4 entries; the last
		// of each four is the sprite slot, the rest start at 0.
		final int angleStep = ResourceLoader.fullCircle / count;
		int angleIndex = 0;
		final int end = 0 + (count << 2);
		final int levelMode = this.getLevelMode(this.levelIndex);
		for (int i = 0; i < end; i += 4) {
			// Each sprite gets a random radius multiplier, shifted left by 6, applied to speedX
			// and speedY around the jitter point.
			final int scale = ResourceLoader.random(1, 4) << 6;
			final int radiusX = this.speedX * scale;
			final int radiusY = this.speedY * scale;
			final int offsetX = ResourceLoader.fromFixed(radiusX * ResourceLoader.cos(angleIndex));
			final int offsetY = ResourceLoader.fromFixed(radiusY * ResourceLoader.sin(angleIndex));
			final int x = offsetX + ResourceLoader.toFixed(this.jitterX);
			final int y = offsetY + ResourceLoader.toFixed(this.jitterY);
			int layer = 1;
			// Level mode 2 places the sprites on layer 4, all other modes on layer 1.
			if (levelMode == 2) {
				layer = 4;
			}
			final int slot = this.addSprite(ResourceLoader.fromFixed(x), ResourceLoader.fromFixed(y), image, frame + ResourceLoader.random(0, frameRange),
					0, layer);
			this.hitData[i] = 0;
			this.hitData[i + 1] = 0;
			this.hitData[i + 2] = 0;
			this.hitData[i + 3] = slot;
			angleIndex += angleStep;
		}
	}

	/**
	 * Sums the odd-indexed ints, such as the angle halves of pathData; e.g. [0,30,2,60] gives 90.
	 * The array length must be even or the last read goes out of bounds.
	 */
	private static int sumOddIndexed(final int[] values) {
		int sum = 0;
		for (int i = 0; i < values.length; i += 2) {
			sum += values[i + 1];
		}
		return sum;
	}
}
