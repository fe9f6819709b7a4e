/**
 * Runs one timed level: startLevel reads the layout from numbered getTile values into groups of
 * cell ids, per-cell arrays and a head bounding box, and pickCell later takes the cell under the
 * cursor out of the active group. Each frame, updateInput fades the volume and moves animStep
 * within 0 to 2, either from segmentData when autoAim is set or from touches and keys. It then
 * turns hit and miss percentages into eventQueue entries through updateTiles. The round ends when
 * the countdown finishes or health reaches the floor in distanceValues. clearState drops the
 * arrays startLevel builds.
 */
public final class GameScreen extends GameCanvas {
    private int[] laneOffsets = {222, 223, 224, 225, 226, 227, 228};
    private int[] animFrames = {45, 46, 47, 48, 49, 50, 51, -1, 0};
    private int[] animSeqB = {52, 53, 54, -1, 0};
    private int stage;
    private int pendingIndex = -1;
    private int[] pathNodes;
    private int selectedIndex = -1;
    private int scoreTotal;
    private int bestScore;
    private int roundCount;
    private SpriteLayer mainLayer;
    private int colorMask = 4095;
    private int[] levelData;
    private int offsetX = 0;
    private int offsetY = 0;
    private static int frameCounter;
    private int levelIndex;
    private int boardWidth;
    private int boardHeight;
    private int frameDelta;
    private int clockNow;
    private int tickCount;
    private int pauseTime;
    private boolean levelLoaded;
    private boolean autoAim;
    private boolean soundOn;
    private boolean vibrationOn;
    private boolean paused;
    private int difficulty;
    private int cursorX;
    private int cursorY;
    private int[] arrayC;
    private boolean dirty5;
    private int[] hitCounts;
    private int[] cellData;
    private int[][] cellGrid;
    private boolean[] unlockedLevels;
    private Sprite backgroundSprite;
    private int delayCounter;
    private int cellWidth3;
    /**
     * Kept within 0 to 2 by updateInput, which passes it to applyStep only after a change.
     */
    private int animStep;
    private int lastDownScroll;
    private int lastUpScroll;
    private boolean gameOver;
    private int[] lastTiles;
    /**
     * Ascending hit-percentage thresholds; the entry before the first one not yet passed, or 0,
     * starts the current range.
     */
    private int[] speedValues;
    /**
     * Descending health thresholds; the last entry is the floor that health is clamped to and that
     * ends the round.
     */
    private int[] distanceValues;
    private int idleCount;
    private Sprite bigSprite;
    private SpriteLayer flashBar;
    private int frameIndex;
    private int correctCount;
    private int dropDelay;
    private int fallDepth;
    private int phaseOffset;
    private Sprite currentSprite;
    private int fadeCounter;
    private int[] groupIds2;
    private int[][] groupCells;
    private int[] headBox;
    private int[] lastBounds;
    private int[][] spriteCells;
    private int[] cellWidths;
    private int[] cellIndices;
    private int[] cellTypes2;
    private int[] cellAlphas;
    private int[] cellStatus;
    private int[] cellX;
    private int[] cellY;
    private int[] cellOwners;
    private int activeCount;
    private int[] cellIds;
    private int gameMode;
    private int activeSlot;
    private int moveTarget;
    private int hoverSlot;
    private int bonusCounter;
    private int bonusValue2;
    private int comboCount2;
    private int itemCount;
    private Sprite baseSprite;
    /**
     * Pairs of value and length; segmentIndex and accumTicks remember the first pair not yet
     * passed and the bars before it.
     */
    private int[] segmentData;
    private int scrollPos2;
    private int baseSpeed;
    private int maxSpeed2;
    private int hitTotal;
    private int timelineLength;
    private int lastBar;
    private int accumTicks;
    private int segmentIndex;
    private static int lastAccum;
    /**
     * Pairs whose first int is a type; pair i starts at index 2 * i, hence the index >> 1 passed
     * to setSlot.
     */
    private int[] eventQueue;
    /**
     * A fade starts from this level and ends at pulseDuration; currentVolume holds the
     * interpolated value.
     */
    private int scrollX;
    private int pulseDuration;
    private int currentVolume;
    private int fadeDuration;
    private int fadeStart;
    private static int releaseX;
    private static int releaseY;
    private static Sprite[] sprites;

	/**
	 * Adds eventQueue pairs of tileType in proportion to where progress lies between rangeStart
	 * and rangeEnd, and on a timer advances the frames of tile nodes getTile(3) to getTile(4). It
	 * never removes entries.
	 */
	private void updateTiles(int tileType, int progress, int rangeStart, int rangeEnd) {
        // Reloading the countdown from cellWidth3 makes the frame step run once per period instead
        // of on every call.
        this.delayCounter -= this.frameDelta;
        if (this.delayCounter <= 0) {
            this.delayCounter = this.cellWidth3;
            int firstTile = this.getTile(3);
            int lastTile = this.getTile(4);

            for(int tile = firstTile; tile < lastTile + 1; ++tile) {
                int node = this.findNode(tile);
                int frame;
                // Frames stop at 5; a node already at 5 or beyond is left alone.
                if ((frame = this.getNodeFrame(node)) < 5) {
                    this.setNodeFrame(node, frame + 1);
                }
            }
        }

        int placed = 0;
        for(int index = 0; index < this.eventQueue.length; index += 2) {
            if (this.eventQueue[index] == tileType) {
                ++placed;
            }
        }

        // Example: 10 pairs and progress 50 in the range 40 to 60 give 10 * 10 / 20 = 5 wanted,
        // rounded down.
        int wanted = (this.eventQueue.length >> 1) * (progress - rangeStart) / (rangeEnd - rangeStart);

        for(int count = placed; count < wanted; ++count) {
            // The walk below counts only pairs not yet of this type, so target picks among those.
            int target = GameCanvas.randomInt(0, (this.eventQueue.length >> 1) - placed);
            int index = 0;
            int skipped = 0;

            // skips entries of this type and stops at the randomly chosen other entry
            while(index < this.eventQueue.length && (this.eventQueue[index] == tileType || ++skipped < target)) {
                index += 2;
            }

            // placed rises even when the chosen pair is protected and left as it is, so each pass
            // uses one attempt.
            ++placed;
            // Ordinary types never overwrite type 7 or 8, and types 7 and 8 may overwrite anything
            // except type 8.
            if (tileType != 7 && tileType != 8) {
                if (this.eventQueue[index] != 7 && this.eventQueue[index] != 8) {
                    this.setSlot(index >> 1, tileType);
                }
            } else if (this.eventQueue[index] != 8) {
                this.setSlot(index >> 1, tileType);
            }
        }

    }

    /**
     * Steps 0 to 2 start the matching timer with 1000; any other step does nothing.
     */
    private void applyStep(int step) {
        switch(step) {
        case 0:
            this.startTimer(0, 1000);
            return;
        case 1:
            this.startTimer(1, 1000);
            return;
        case 2:
            this.startTimer(2, 1000);
            break;
        default:
            break;
        }

    }

	/**
	 * Returns true when the round is over and false while it runs.
	 */
	private boolean updateInput() {
        // fades the volume from scrollX towards pulseDuration
        if (this.scrollX != this.pulseDuration) {

            int elapsed;
            // Example: 0 to 100 over 1000 with 250 elapsed gives 25. When time runs out, both
            // fields snap to the target, which ends the fade.
            if ((elapsed = this.clockNow - this.fadeStart) >= this.fadeDuration) {
                this.currentVolume = this.scrollX = this.pulseDuration;
            } else {
                this.currentVolume = this.scrollX + elapsed * (this.pulseDuration - this.scrollX) / this.fadeDuration;
            }
        }

		int stepDown = 0;
		int stepUp = 0;
        if (this.autoAim) {

            // Walks every bar after lastBar up to the current scaled clock, so one call can handle
            // several bars.
            int firstBar = this.lastBar * this.baseSpeed / this.maxSpeed2 + 1;
            this.scrollPos2 = this.clockNow * this.baseSpeed / this.maxSpeed2;

            int bar = firstBar;
            while(bar <= this.scrollPos2) {

                int segmentValue = -1;
                int ticks = this.accumTicks;
                int segment = this.segmentIndex;

				// Pairs that end at or before bar are passed for good, so later bars start their
				// scan further on.
				while(segment < this.segmentData.length) {

                    ticks += this.segmentData[segment + 1];
                    if (bar < ticks) {
                        segmentValue = this.segmentData[segment];
                        break;
                    }

                    this.segmentIndex = segment + 2;
                    this.accumTicks = ticks;
                    lastAccum = this.accumTicks;
                    segment += 2;
                }

                // segmentIndex points at the covering pair here; a value of -1 moves animStep one
                // step toward the next pair's value.
                if (segmentValue == -1 && this.segmentIndex + 2 < this.segmentData.length) {
                    if (this.animStep > this.segmentData[this.segmentIndex + 2]) {
                        stepDown = 1;
                    }

                    if (this.animStep < this.segmentData[this.segmentIndex + 2]) {
                        stepUp = 1;
                    }
                }

                ++bar;
            }

        } else {
            // The bar spans x 154 to 209; 3 * (x - 154) / 57 maps it to 0 to 2, e.g. x 173 gives 1
            // and x 192 gives 2.
            if (hitTest(releaseX, releaseY, 154, 232, 56, 27)) {
                this.animStep = 3 * (releaseX - 154) / 57;
                onSpeedSelected();
			}

            // Keys 10 and 3 step down and keys 12 and 4 step up; down is checked first and wins,
            // and the press time starts the repeat clock.
            if (!GameCanvas.wasKeyPressed(10) && !GameCanvas.wasKeyPressed(3)) {
                if (GameCanvas.wasKeyPressed(12) || GameCanvas.wasKeyPressed(4)) {
                    this.lastUpScroll = this.clockNow;
                    stepUp = 1;
                }
            } else {
                this.lastDownScroll = this.clockNow;
                stepDown = 1;
            }

            // held keys repeat every 500 ms
            if (!GameCanvas.isKeyDown(10) && !GameCanvas.isKeyDown(3)) {
                if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(4)) {
                    if (this.lastUpScroll + 500 < this.clockNow) {
                        this.lastUpScroll = this.clockNow;
                        stepUp = 1;
                    }
                }
            } else if (this.lastDownScroll + 500 < this.clockNow) {
                this.lastDownScroll = this.clockNow;
                stepDown = 1;
            }
        }


        // A request at either end is dropped, and applyStep runs only when the value moved.
        if (stepDown != 0) {
            if (this.animStep > 0) {
                --this.animStep;
                this.applyStep(this.animStep);
            }
        } else if (stepUp != 0 && this.animStep < 2) {
            ++this.animStep;
            this.applyStep(this.animStep);
        }


        // After the countdown ends, 51 more calls return false; the next one resets idleCount and
        // returns true.
        if (this.isCountdownDone()) {

            if (this.idleCount != 0 && this.idleCount > 50) {
                this.idleCount = 0;
                return true;
            }

            ++this.idleCount;
            return false;
        }

        if (this.gameOver) {
            return true;
        }

        int hitPercent = this.hitTotal * 100 / this.timelineLength;

		int previous = 0;

		int level;

        // Example: {30, 60, 90} with hitPercent 45 stops at level 1 with previous 30, so type 5
        // fills (45 - 30) / 30 of the queue. Past the last threshold, nothing is filled.
        for(level = 0; level < this.speedValues.length && hitPercent > this.speedValues[level]; ++level) {
            previous = this.speedValues[level];
        }

        if (level < this.speedValues.length) {
            this.updateTiles(level + 3 + 1, hitPercent, previous, this.speedValues[level]);

            // Thresholds already reached get their lastTiles entry set to 0.
            for(int index = 0; index < this.lastTiles.length; ++index) {
                if (hitPercent >= this.speedValues[index] && this.lastTiles[index] != 0) {
                    this.lastTiles[index] = 0;
                }
            }
        }

        // The gauge shows health before it is clamped.
        this.showGauge(100 - this.missPercent());

		int health = 100 - this.missPercent();

		int minHealth = this.distanceValues[this.distanceValues.length - 1];
        if (health < minHealth) {
            health = minHealth;
        }

        // The loop stops at the first band where distanceValues[band + 1] <= health <
        // distanceValues[band]. With {80, 50, 20}, health 60 stops at 0 and health 90 runs to 2.
        int band;

        // finds the band of distanceValues that holds the current health
        for(band = 0; band < this.distanceValues.length - 1 && (health >= this.distanceValues[band] || health < this.distanceValues[band + 1]); ++band) {
        }

        // Misses use types from 7 up, measuring lost health against 100 minus each band edge.
        // Otherwise, lastTiles entries whose threshold health has fallen to are set to 1.
        if (band + 1 < this.distanceValues.length) {
            this.updateTiles(band + 7, 100 - health, 100 - this.distanceValues[band], 100 - this.distanceValues[band + 1]);
        } else {
            for(int index = 0; index < this.lastTiles.length; ++index) {
                if (health <= this.distanceValues[index] && this.lastTiles[index] != 1) {
                    this.lastTiles[index] = 1;
                }
            }
        }


        // Because health was clamped up to minHealth, this fires once health reaches the floor or
        // would go below it.
        if (health <= minHealth) {
            this.gameOver = true;
            this.hitTotal = 0;
            return true;
        } else {

            // The timeline advances only while the round runs, using the speed step chosen above.
            this.advanceTimeline(this.clockNow, this.animStep);

            return false;
        }
    }

    private void updateSprite(int frame) {
        // flashBar is rebuilt only on a real frame change.
        if (this.bigSprite.getFrame() != frame) {
            this.bigSprite.setFrame(frame);
            this.flashBar.refresh(this.bigSprite);
        }

    }

    private int frameScore() {
        // Fixed-point frameIndex as a percentage of 500, so 250 gives 50.
        return GameCanvas.fixedToInt(this.frameIndex) * 100 / 500;
    }

    /**
     * 7 and up give 0, 5 to 6 give 4, 3 to 4 give 8, 0 to 2 give 12, and negatives give 16.
     */
    private void setFallPhase(int depth) {
        this.fallDepth = depth;
        if (depth >= 7) {
            this.phaseOffset = 0;
        } else if (depth >= 5) {
            this.phaseOffset = 4;
        } else if (depth >= 3) {
            this.phaseOffset = 8;
        } else if (depth >= 0) {
            this.phaseOffset = 12;
        } else {
            this.phaseOffset = 16;
        }

    }

    private int correctPercent() {
        // Rounded down, e.g. 7 of 9 gives 77; dropDelay must be nonzero.
        return 100 * this.correctCount / this.dropDelay;
    }

    /**
     * The rows of groupCells and spriteCells are nulled while the outer arrays stay; cellOwners,
     * cellX, cellY and cellGrid are left as they are.
     */
    private void clearState() {
        this.currentSprite = null;
        this.groupIds2 = null;
        this.headBox = null;
        this.lastBounds = null;

        this.cellWidths = null;
        this.cellIndices = null;
        this.cellTypes2 = null;
        this.cellAlphas = null;
        this.cellStatus = null;
        this.cellIds = null;

        int index;

		if (this.groupCells != null) {
            for(index = 0; index < this.groupCells.length; ++index) {
                this.groupCells[index] = null;
            }
        }

        if (this.spriteCells != null) {
            for(index = 0; index < this.spriteCells.length; ++index) {
                this.spriteCells[index] = null;
            }

        }

        this.baseSprite = null;
        this.arrayC = null;
	}

	private void startLevel() {

        // gameMode still holds the previous level's mode here, because tile 0 is read only further
        // down. Cleared columns are marked -1 so they are not cleared twice.
        if (!this.levelLoaded && this.gameMode == 0) {
            this.runScript(this.levelIndex, -1);
            if (this.cellGrid[0] != null) {
                for(int column = 0; column < this.cellGrid[0].length; ++column) {
                    if (this.cellGrid[0] != null && this.cellGrid[0][column] != -1) {
                        this.updateCell(0, column, 0, -1);
                        this.cellGrid[0][column] = -1;
                    }
                }
            }
        }

		this.initState(0, 0, -1);
		this.init(GameCanvas.intToFixed(this.getTile(6)), GameCanvas.intToFixed(this.getTile(7)), 128, 128, 256, 1024);
        this.setCollisionRegion(false, this.getTile(2), this.getTile(3), this.getTile(4), this.getTile(5));
        this.resetTimeout(-1);
        this.gameMode = this.getTile(0);

        switch(this.gameMode) {
        case 0:
            this.startCountdown(-1);
			break;
        case 1:
            // Mode 1 counts down from the readByte value for the current difficulty times 1000;
            // other modes pass -1.
            this.startCountdown(this.readByte(460, this.difficulty, 0) * 1000);

            this.initBaseSprite();
            break;
        default:
            this.startCountdown(-1);
            break;
        }

        this.currentSprite = sprites[15];
        this.fadeCounter = 5;
        this.bonusCounter = 0;

        // Tile 15 holds the group count, the next tiles hold group ids, and after them comes one
        // size and first-cell pair per group.
        int groupCount = this.getTile(15);

        this.activeSlot = -1;
        this.moveTarget = -1;
        this.hoverSlot = -1;

		this.groupIds2 = new int[groupCount];

        for(int group = 0; group < this.groupIds2.length; ++group) {
            this.groupIds2[group] = this.getTile(group + 16);
        }

        int tileIndex = 16 + this.groupIds2.length;
        this.groupCells = new int[groupCount][];

        // Ids are consecutive, e.g. size 3 and first cell 40 give {40, 41, 42}.
        for(int group = 0; group < this.groupCells.length; ++group) {
            int size = this.getTile(tileIndex++);
            int firstCell = this.getTile(tileIndex++);
            this.groupCells[group] = new int[size];

            for(int cell = 0; cell < this.groupCells[group].length; ++cell) {
                this.groupCells[group][cell] = firstCell + cell;
            }
        }

		// Tiles 8, 9 and 10 give the head's sprite index, frame and node.
		int spriteIndex = this.getTile(8);
        int frame = this.getTile(9);
        int headNode = this.findNode(this.getTile(10));
        int headX = GameCanvas.fixedToInt(this.getNodeX(headNode));
        int headY = GameCanvas.fixedToInt(this.getNodeY(headNode));
        Sprite headSprite = sprites[spriteIndex];

        this.headBox = new int[4];
        headSprite.getFrameRect(frame, 0, this.headBox, 0);

        // turns width and height into right and bottom edges
        this.headBox[2] += this.headBox[0];
        this.headBox[3] += this.headBox[1];

        // Example: a box at -5, -10 of size 20 by 30 with the head at 100, 200 becomes 95, 190,
        // 115, 220.
        this.headBox[0] += headX;
        this.headBox[1] += headY;
        this.headBox[2] += headX;
        this.headBox[3] += headY;

        this.lastBounds = new int[4];
        // idCount must be at least cellCount, because cellIds is filled by cell slot.
        int cellCount = this.getTile(11);

        int firstCellTile = this.getTile(12);
        int idCount = this.getTile(13);
        int firstId = this.getTile(14);

        this.activeCount = 0;

        this.cellWidths = new int[cellCount];
        this.cellIndices = new int[cellCount];
        this.cellTypes2 = new int[cellCount];
        this.cellAlphas = new int[cellCount];

        if (this.gameMode == 1) {
            this.cellOwners = new int[cellCount];

            for(int index = 0; index < this.cellOwners.length; ++index) {
                this.cellOwners[index] = -1;
            }

            this.cellX = new int[cellCount];
            this.cellY = new int[cellCount];
        }

        this.cellIds = new int[idCount];
        int[] headBounds = new int[4];
        headSprite.getCollisionRect(headBounds, frame, headX, headY, 0);
        this.spriteCells = new int[cellCount][];
        // Runs only outside mode 1; slots are filled in reverse, so the last cell tile lands in
        // slot 0.
        for(int cell = 0; cell < cellCount && this.gameMode != 1; ++cell) {

            int node = this.findNode(firstCellTile + cell);
            int slot = cellCount - 1 - cell;
            int type = this.getNodeType(node);
            int image = this.getNodeImage(node);
            int nodeX = this.getNodeX(node);
            int nodeY = this.getNodeY(node);
            this.spriteCells[slot] = new int[4];

            sprites[type].getCollisionRect(this.spriteCells[slot], image, GameCanvas.fixedToInt(nodeX), GameCanvas.fixedToInt(nodeY), 0);

            // Each row keeps the cell's vertical extent but takes the head's left and right edges.
            this.spriteCells[slot][0] = headBounds[0];
            this.spriteCells[slot][2] = headBounds[2];

        }

        for(int cell = 0; cell < cellCount; ++cell) {
            int node = this.findNode(firstCellTile + cell);
            // cellWidths holds each cell node's integer Y, in the same reversed order.
            this.cellWidths[cellCount - 1 - cell] = GameCanvas.fixedToInt(this.getNodeY(node));
            this.cellIndices[cellCount - 1 - cell] = firstCellTile + cell;
            this.cellTypes2[cellCount - 1 - cell] = this.getNodeType(node);
            this.cellIds[cellCount - 1 - cell] = firstId + cell;
        }

        this.cellStatus = new int[cellCount];
        this.comboCount2 = 0;
        // Five three-int entries per cell; the third int stays -1 until the entry is used.
        int slotCount = cellCount * 5;

        this.arrayC = new int[slotCount * 3];

        this.dirty5 = false;

        for(int index = 0; index < this.arrayC.length; index += 3) {
            this.arrayC[index + 2] = -1;
        }

        if (this.gameMode == 0) {
            // Only the first nine-int record whose field 3 is 59 is copied and placed.
            for(int entry = 0; entry < this.cellData.length; entry += 9) {
                if (this.cellData[entry + 3] == 59) {
                    int[] entity = new int[9];
                    this.bonusValue2 = this.cellData[entry + 6];

					for(int field = 0; field < 9; ++field) {
						 entity[field] = this.cellData[entry + field];
					}

                   this.placeEntity(0, entity);

					break;
                }
            }
        }

	}

    /**
     * Returns the hit cell's id, or -1, and removes it from the active group; activeSlot must be a
     * valid group index, not the -1 left by startLevel.
     */
    private int pickCell() {
        int[] cells = this.groupCells[this.activeSlot];
        int picked = -1;

        int index;
		// Scans from the end, so the last listed cell wins where cells overlap; -1 entries were
		// already taken.
		for(index = cells.length - 1; index >= 0; --index) {
            if (cells[index] != -1) {
                int node = this.findNode(cells[index]);
                int type = this.getNodeType(node);
                int image = this.getNodeImage(node);
                int nodeX = this.getNodeX(node);
                int nodeY = this.getNodeY(node);
                int[] bounds = new int[4];
                sprites[type].getCollisionRect(bounds, image, GameCanvas.fixedToInt(nodeX), GameCanvas.fixedToInt(nodeY), 0);
                if (containsPoint(bounds, GameCanvas.fixedToInt(this.cursorX), GameCanvas.fixedToInt(this.cursorY))) {
                    picked = cells[index];
                    // Mode 1 stores the node and its fixed-point position at activeCount, which
                    // this method leaves unchanged.
                    if (this.gameMode == 1) {
                        this.cellOwners[this.activeCount] = node;
                        this.cellX[this.activeCount] = nodeX;
                        this.cellY[this.activeCount] = nodeY;
                    }
                    break;
                }
            }
        }

        // Overwriting the id with -1 keeps it from being picked again.
        if (picked != -1) {
            for(index = 0; index < cells.length; ++index) {
                if (cells[index] == picked) {
                    cells[index] = -1;
                    break;
                }
            }

            return picked;
        } else {
            return picked;
        }
    }

}
