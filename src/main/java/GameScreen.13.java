/**
 * Runs several timed mini-games that share one canvas: a ring game where presses drop markers at
 * angles around one of two ellipses, a spray game that marks hits on a grid of cells, a cell board
 * with neighbour probing and reordering, and particle effects. loadLevel and loadStage read layout
 * values through getTile and resource "/7" to set up the matching mode, and must run before any
 * per-tick or scoring method. advanceFrame, buildCircles, tickSpray and updateBullets then advance
 * state each tick. progressPercent, scorePercent, fillPercent, filledPercent and matchPercent turn
 * the counters those ticks fill into a 0–100 score.
 */
public final class GameScreen extends GameCanvas {

    private int[] imageIds = {222, 223, 224, 225, 226, 227, 228};
    private int[] longSequence = {45, 46, 47, 48, 49, 50, 51, -1, 0};
    private int[] shortSequence = {52, 53, 54, -1, 0};
    private int selectedIndex;
    private int pendingIndex = -1;
    private int[] scratchValues;
    private int targetIndex = -1;
    private int tickCount;
    private int stepCount;
    private Cursor primaryCursor;
    private Cursor secondaryCursor;
    private int modeValue;
    private int bitMask = 4095;
    private int[] layoutData;
    private int levelIndex;
    private int[] offsetTable;
    private int itemCount;
    private int itemStart;
    private int itemEnd;
    private String message = null;
    private int[] positionTable;
    private int[] tileIds = {19, 6, 7, 8, 9, 10, 11, 12, 13};
    private int[] rowTable;
    private boolean active;
    private int clockNow;
    private boolean visible;
    private boolean finished;
    private boolean ready;
    private int animTick;
    private int missCount;
    private long startMillis;
    private int phase;
    private long lastTick;
    private Sprite backgroundSprite;
    private Sprite overlaySprite;
    private boolean enabled;
    private boolean locked;
    private boolean autoAim;
    private int difficulty;
    private int cursorX;
    private int cursorY;
    /**
     * Holds 24 particles of 3 ints each (x, y, frame). A frame of -1 marks a particle that
     * buildCircles has not placed yet.
     */
    private int[] sparkData;
    private int centerX2;
    private int centerY2;
    private int radiusX;
    private int radiusY;
    private String title;
    private int boardLeft;
    private int boardTop;
    /**
     * Holds cell records of 5 ints, addressed by their start offset. Field 0 is the x offset,
     * field 1 the y offset, and field 4 is the value passed through probeCell.
     */
    private int[] cellData2;
    /**
     * Holds record start offsets (multiples of 5). The first orderCursor entries are the ones
     * moveToFront has already placed.
     */
    private int[] movingCells;
    private int cellCols;
    private Sprite cursorActor;
    private int gridCols;
    private int dominoIndex;
    private int cellSpacingY;
    private int currentCell;
    private int cutPhase;
    private int cutWait;
    private int orderCursor;
    /**
     * A value of -2 excludes a cell from fillPercent, and any value of 0 or more counts as filled.
     */
    private int[] cellCounts;
    private Sprite cursorSprite3;
    private Sprite endBanner;
    private int cursorFrame;
    private int markerFrame;
    private int reachRadiusA;
    private int reachRadiusB;
    private int reachRadiusC;
    private int reachRadiusD;
    private int gateCount;
    private int[] history;
    private int historyPos;
    private int fromX;
    private int fromY;
    private int areaCols;
    private int areaRows;
    private int areaOffsetX;
    private int areaOffsetY;
    private int areaCellW;
    private int areaCellH;
    /**
     * A value of -2 excludes a cell, -1 marks it uncaptured, and 0 or more marks it captured.
     * loadLevel resets every non-excluded cell to -1.
     */
    private int[] areaCounts;
    private boolean hasNewCapture;
    private int nextEventTime;
    private int baseX;
    private int baseY;
    private int stepX;
    private int stepY;
    private int scrollSpeedX;
    private int scrollSpeedY;
    private int centerPx;
    private int centerPy;
    private int hintFrame;
    private int hintAnim;
    private int startPx;
    private int startPy;
    private int endX;
    private int endY;
    /**
     * Holds node ids, with -1 marking an empty slot. updateBullets moves only the highest-index
     * live entry per call.
     */
    private int[] activeItems;
    private int[] guessed;
    private int[] answers;
    private int angleStep;
    private int lastFrame;
    /**
     * Fixed-point degrees from 0 to 720. Below 360 markers sit on the centerX4/centerY3 ellipse,
     * and from 360 up they sit on the pathX2/pathY2 ellipse.
     */
    private int sweepAngle;
    private int dropCount;
    private boolean inputLocked;
    private int lastHover;
    private int maxTurns;
    private boolean cooling;
    private boolean pressed;
    private int originPx;
    private int originPy;
    private int angleStepA;
    private int angleStepB;
    private int lastEventTime;
    private long deadline;
    private int frameBase;
    /**
     * Static, so every instance shares this rotating image id. advanceFrame uses it only when
     * getCount(levelIndex) is 2.
     */
    private static int altFrameBase;
    private boolean alarm;
    /**
     * These fixed-point bounds set the speed range of spray dots; refreshPoints makes the
     * horizontal speed negative.
     */
    private static final int minSpeed = GameCanvas.toFixed(1);
    private static final int maxSpeed = GameCanvas.toFixed(3);
    private static final int minDrift = GameCanvas.toFixed(2);
    private static final int maxDrift = GameCanvas.toFixed(5);
    private Sprite bodyHolder;
    private Sprite imageHolder;
    private Cursor powerBar;
    /**
     * Holds 40 dots of 4 ints each: fixed-point x and y, then per-tick x and y deltas.
     */
    private int[] dotPositions;
    private int bubbleLeft;
    private int dotColor;
    private int bubbleAnchorX;
    private int bubbleAnchorY;
    private int gridX;
    private int gridY;
    private int gridCellW;
    private int gridCellH;
    private int gridCols2;
    private int gridRows2;
    /**
     * A value of -2 excludes a cell and -1 means untouched. tickSpray raises a cell to at most 2.
     */
    private int[] hitCounts;
    private int[] hitSlots;
    private int[] blobs;
    private int jitterX;
    private int jitterY;
    private int spreadX;
    private int spreadY;
    private int inputState;
    private int midCount;
    /**
     * Stores one pair per slot: the slot's state at even indices and its placement angle in whole
     * degrees at odd indices. The slot count is length >> 1.
     */
    private int[] eventQueue;
    private int[] slotIds2;
    private int centerX4;
    private int centerY3;
    private int pathX2;
    private int pathY2;
    /**
     * Holds the index of the first slot placed after the sweep passed 360 degrees; -1 means none
     * yet.
     */
    private int activeSlot2;
    private int angleStep1;
    private int angleStep2;
    private int ringOffset;
    private int viewTop;
    private int viewHeight;
    /**
     * A value other than -1 means a touch is pending. advanceFrame consumes it through clearTouch.
     */
    private static int touchX;
    private int screenWidth;
    private static Sprite[] sprites;

    /**
     * index is a record start offset. Horizontal neighbours are one record (5 ints) away and
     * vertical ones a row (cellCols * 5) away; each neighbour's field 4 is passed through
     * probeCell with a different direction code. For example, with cellCols 4 and index 25, the
     * neighbours start at 20, 30, 5 and 45, each tested only against the array ends.
     */
    private void adjustNeighbors(int index) {
        int rowSpan = this.cellCols * 5;
        int left;
        if ((left = index - 5) >= 0) {
            int probed;
            probed = probeCell(this.cellData2[left + 4], 1, false);
            this.cellData2[left + 4] = (probed);
        }
        int right;
        if ((right = index + 5) < this.cellData2.length) {
            int probed;
            probed = probeCell(this.cellData2[right + 4], 0, false);
            this.cellData2[right + 4] = (probed);
        }
        int up;
        if ((up = index - rowSpan) >= 0) {
            int probed;
            probed = probeCell(this.cellData2[up + 4], 2, false);
            this.cellData2[up + 4] = (probed);
        }
        int down;
        if ((down = index + rowSpan) < this.cellData2.length) {
            int probed;
            probed = probeCell(this.cellData2[down + 4], 3, false);
            this.cellData2[down + 4] = (probed);
        }
    }

    /**
     * currentCell / 5 is the record number, which selects sequence gridCols + n in cursorActor.
     * The result adds the board origin, that sequence's frame-0 offset and the cell's own x in
     * field 0. For example, currentCell 10 uses sequence gridCols + 2.
     */
    private int currentX() {
        final int idx = this.currentCell / 5;
        return this.boardLeft
                + this.cursorActor.getOffsetX((this.gridCols + idx), 0)
                + this.cellData2[this.currentCell];
    }

    /**
     * Works the same way as currentX, but uses the y offset and field 1 of the record.
     */
    private int currentY() {
        final int idx = this.currentCell / 5;
        return this.boardTop
                + this.cursorActor.getOffsetY((this.gridCols + idx), 0)
                + this.cellData2[this.currentCell + 1];
    }

    /**
     * Is true only once dominoIndex has reached the last element of sequence cellSpacingY,
     * cutPhase is non-negative and cutWait has run out. For a sequence of length 4, dominoIndex
     * must be at least 3.
     */
    private boolean canAdvance() {
        return this.dominoIndex + 1 >= this.cursorActor.getSequenceLength(this.cellSpacingY)
                && this.cutPhase >= 0
                && this.cutWait <= 0;
    }

    /**
     * Restores natural order 0, 5, 10, … so that moveToFront starts again from slot 0.
     */
    private void resetOrder() {
        this.orderCursor = 0;
        int offset = 0;
        for (int i = 0; i < this.movingCells.length; i++) {
            this.movingCells[i] = offset;
            offset += 5;
        }
    }

    /**
     * value must be in movingCells; otherwise found stays -1 and the write throws. Example:
     * [0,5,10,15] with cursor 0 and value 10 becomes [10,5,0,15] with cursor 1.
     */
    private void moveToFront(int value) {
        int found = -1;
        for (int i = 0; i < this.movingCells.length; i++) {
            if (this.movingCells[i] == value) {
                found = i;
                break;
            }
        }
        this.movingCells[found] = this.movingCells[this.orderCursor];
        this.movingCells[this.orderCursor] = value;
        this.orderCursor++;
    }

    /**
     * The divisor is 95% of the counted cells, so the score reaches 100 once 95% are filled. For
     * example, 40 counted cells give a divisor of 38, and 38 filled cells return 100. At least two
     * counted cells are needed to keep the divisor above zero.
     */
    private int fillPercent() {
        int filled = 0;
        int total = 0;
        for (int i = 0; i < this.cellCounts.length; i++) {
            if (this.cellCounts[i] >= 0) {
                filled++;
            }
            if (this.cellCounts[i] != -2) {
                total++;
            }
        }
        int percent;
        if ((percent = filled * 100 / (total * 95 / 100)) > 100) {
            return 100;
        }
        return percent;
    }

    /**
     * Mode 0 takes its countdown in seconds from readByte(470, difficulty, 0) and clears the first
     * dropCount ring slots; mode 1 uses a fixed 16000. After that, getCount(levelIndex) picks the
     * setup: 0 prepares the ring game with sparks, and any other value prepares area capture with
     * a 1024-entry history. Both setups start the player at tiles 7 and 8 converted to fixed
     * point.
     */
    private void loadLevel(int mode) {
        switch (mode) {
            case 0:
                startCountdown(readByte(470, this.difficulty, 0) * 1000);
                initBaseSprite();
                initState(0, 0, 3);
                break;

            case 1:
                startCountdown(16000);
                initBaseSprite();
                initState(0, 0, 3);
                break;
        }
        if (mode == 0) {
            for (int i = 0; i < this.dropCount
                    && this.eventQueue != null; i++) {
                // i << 1 is slot i's state entry, so this marks the slot as not yet scored.
                this.eventQueue[i << 1] = 0;
                this.setNodeFrame(this.slotIds2[i], 0);
            }
        }
        int spriteIndex;
        try {
            // If getTile(24) throws, sprite 21 is used instead.
            spriteIndex = getTile(24);
        } catch (Exception e1) {
            spriteIndex = 21;
        }
        this.cursorSprite3 = sprites[spriteIndex];
        this.cursorFrame = 0;
        this.endBanner = null;
        this.markerFrame = -1;
        this.gateCount = 0;
        this.reachRadiusA = getTile(9);
        this.reachRadiusB = getTile(10);
        this.reachRadiusC = getTile(11);
        this.reachRadiusD = getTile(12);
        this.init(GameCanvas.toFixed(getTile(7)),
                GameCanvas.toFixed(getTile(8)), 256, 256, 256, 512);
        this.setCollisionRegion(true, getTile(3), getTile(4),
                getTile(5), getTile(6));
        if (this.getCount(this.levelIndex) == 0) {
            // Sizes the history to one entry per ring slot.
            this.history = new int[this.eventQueue.length >> 1];
        } else {
            this.areaOffsetX = getTile(18);
            this.areaOffsetY = getTile(19);
            this.areaCellW = getTile(20);
            this.areaCellH = getTile(21);
            this.areaCols = getTile(22);
            this.areaRows = getTile(23);
            this.history = new int[1024];
            this.historyPos = 0;
            this.fromX = GameCanvas.toFixed(getTile(7));
            this.fromY = GameCanvas.toFixed(getTile(8));
            this.endBanner = sprites[getTile(1)];
            this.endBanner.selectVariant(0);
            this.markerFrame = getTile(2);
            // The resource must stay open between these two calls so that readResource can return
            // the array.
            GameCanvas.openResource("/7");
            this.areaCounts = (int[]) GameCanvas.readResource(getTile(17));
            GameCanvas.closeResource();
            // Excluded cells (-2) are kept as they are, and all others become uncaptured, so
            // progressPercent starts from zero.
            for (int i = 0; i < this.areaCounts.length; i++) {
                if (this.areaCounts[i] != -2) {
                    this.areaCounts[i] = -1;
                }
            }
        }
        this.hasNewCapture = false;
        this.nextEventTime = 3000;
        if (this.getCount(this.levelIndex) == 0) {
            final int value13 = getTile(13);
            final int value14 = getTile(14);
            final int value15 = getTile(15);
            final int value16 = getTile(16);
            // 24 个粒子，每个占 3 个 int（x, y, 帧）
            this.sparkData = new int[72];
            this.centerX2 = value13;
            this.centerY2 = value14;
            this.radiusX = value15;
            this.radiusY = value16;
            // Marking every particle unplaced makes buildCircles give each one a random first
            // frame, so they do not animate in step.
            for (int i2 = 0; i2 < this.sparkData.length; i2 += 3) {
                this.sparkData[i2 + 2] = -1;
            }
        } else {
            this.setupScatterArea(true, 10, getTile(13), getTile(14),
                    getTile(15), getTile(16));
        }
        this.resetTimeout(-1);
    }

    /**
     * In the ring game each placed slot adds 2 to the total and its state to hits. Slots with
     * states 2, 1 and 0 give 3 out of 6, which is 50. In area capture the score is captured cells
     * over non-excluded cells. An empty total returns 0 rather than dividing.
     */
    private int progressPercent() {
        int total = 0;
        int hits = 0;
        if (this.getCount(this.levelIndex) == 0) {
            for (int i = 0; i < this.ringOffset << 1; i += 2) {
                total += 2;
                hits += this.eventQueue[i];
            }
        } else {
            for (int i = 0; i < this.areaCounts.length; i++) {
                if (this.areaCounts[i] != -2) {
                    total++;
                    hits += this.areaCounts[i] > -1 ? 1 : 0;
                }
            }
        }
        if (total == 0) {
            return 0;
        }
        return hits * 100 / total;
    }

    /**
     * Splits the circle into six 60-degree sectors, each owning 4 of the 24 particles. A sector
     * animates only when no placed slot in it, on either lap, has a state below 2. frameCount is
     * twice the frame count of sprites[62]; a particle advances until its last frame and then
     * respawns at a random point inside its sector.
     */
    private void buildCircles() {
        final int frameCount;
        frameCount = sprites[62].getFrameCount() << 1;
        for (int sector = 0; sector < 6; sector++) {
            final int startAngle = 60 * sector;
            final int endAngle = 60 * (sector + 1);
            final int startAngleMirror = 60 * sector + 360;
            final int endAngleMirror = 60 * (sector + 1) + 360;
            boolean free = true;
            for (int j = 0; j < this.ringOffset << 1; j += 2) {
                if (((this.eventQueue[j + 1] >= startAngle && this.eventQueue[j + 1] <= endAngle) || (this.eventQueue[j + 1] >= startAngleMirror && this.eventQueue[j + 1] <= endAngleMirror))
                        && this.eventQueue[j] < 2) {
                    free = false;
                    break;
                }
            }
            if (free) {
                // + binds tighter than <<, so this runs from 4 * sector to 4 * (sector + 1). For
                // example, sector 2 covers particles 8 to 11, whose data starts at 24 to 33.
                for (int k2 = sector << 2; k2 < sector + 1 << 2; k2++) {
                    final int base = k2 * 3;
                    final int state;
                    if ((state = this.sparkData[base + 2]) != -1 && state != frameCount - 1) {
                        this.sparkData[base + 2]++;
                    } else {
                        final int angle;
                        angle = GameCanvas.normalizeAngle(this.adjustAngle(startAngle + GameCanvas.random(0, 60) - 90));
                        // The radius times a random fixed-point fraction from 0 to 1 gives a
                        // fixed-point radius. After multiplying by cos or sin, two fromFixed calls
                        // bring the value back to whole pixels.
                        final int rx = this.radiusX * GameCanvas.random(0, GameCanvas.toFixed(1));
                        final int ry = this.radiusY * GameCanvas.random(0, GameCanvas.toFixed(1));
                        final int cosPart = GameCanvas.fromFixed(rx * GameCanvas.cos(angle));
                        final int sinPart = GameCanvas.fromFixed(ry * GameCanvas.sin(angle));
                        this.sparkData[base] = this.centerX2 + GameCanvas.fromFixed(cosPart);
                        // Screen y grows downward, so the sine part is negated.
                        this.sparkData[base + 1] = this.centerY2 + -GameCanvas.fromFixed(sinPart);
                        // A first placement gets a random frame, while a respawn restarts at frame
                        // 0.
                        this.sparkData[base + 2] = state == -1 ? GameCanvas.random(0, frameCount) : 0;
                    }
                }
            }
        }
    }

    /**
     * Scans from the highest index and handles only the first live item, then returns false. An
     * item is removed when x passes screenWidth or when y goes below 0. The method returns true
     * only when every slot is -1.
     */
    private boolean updateBullets() {
        for (int i = this.activeItems.length - 1; i >= 0; i--) {
            final int item;
            if ((item = this.activeItems[i]) != -1) {
                if (this.scrollSpeedX != 0) {
                    final int nx = this.getNodeX(item) + this.scrollSpeedX;
                    this.setNodeX(item, nx);
                    if (GameCanvas.fromFixed(nx) > this.screenWidth) {
                        this.removeNode(item);
                        this.activeItems[i] = -1;
                    }
                }
                if (this.scrollSpeedY != 0) {
                    final int ny = this.getNodeY(item) - this.scrollSpeedY;
                    this.setNodeY(item, ny);
                    if (ny < 0) {
                        this.removeNode(item);
                        this.activeItems[i] = -1;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Both the start and the centre are set to the middle of the screen width and of the view
     * band. The end point is baseX/baseY moved angleStep steps: baseX 10, angleStep 3 and stepX 4
     * give endX 22, and y subtracts in the same way.
     */
    private void setTarget(int targetFrame, int targetAnim) {
        centerPx = startPx = this.screenWidth >> 1;
        centerPy = startPy = viewTop + (viewHeight >> 1);
        hintFrame = targetFrame;
        hintAnim = targetAnim;
        endX = baseX + angleStep * stepX;
        endY = baseY - angleStep * stepY;
        lastFrame = clockNow;
    }

    /**
     * Counts positions where the guess equals the answer; 3 of 4 returns 75. answers must not be
     * empty.
     */
    private int matchPercent() {
        int matches = 0;
        for (int i = 0; i < this.answers.length; i++) {
            if (this.guessed[i] == this.answers[i]) {
                matches++;
            }
        }
        final int percent;
        return percent = matches * 100 / this.answers.length;
    }

    /**
     * wheelRadius holds 2·piFixed·centerX4, and circumference divides it by unitSize * 14. The
     * numerator always uses centerX4; on the second lap only the denominator switches to the
     * pathX2 ellipse.
     */
    private int angleDegrees() {
        final int wheelRadius = (GameCanvas.piFixed * this.centerX4) << 1;
        final int circumference = wheelRadius
                / (KeyCodes.unitSize * 14);
        if (GameCanvas.fromFixed(this.sweepAngle) < 360) {
            return circumference
                    * 360
                    / GameCanvas.fromFixed(wheelRadius);
        }
        return circumference * 360
                / GameCanvas.fromFixed((GameCanvas.piFixed * this.pathX2) << 1);
    }

    /**
     * Runs one tick of the ring game and returns true once every slot is used or the sweep reaches
     * 720. An accepted press stores the slot as state 0 at the current angle and places its node
     * on the ellipse for that lap. It then checks the gap to the previous slot against the
     * expected step, shows a message and blocks further presses for 400 clock units. cooling
     * allows only one placement per press until 250 ms pass with kind not equal to 5.
     */
    private boolean advanceFrame(int kind, boolean first, boolean second) {
        this.updateRemaining((this.eventQueue.length >> 1) - this.ringOffset);
        if (this.ringOffset >= this.eventQueue.length >> 1) {
            pressed = false;
            return true;
        }
        // On the second lap the sweep gains an extra 2 * maxTurns here, so it moves three times as
        // fast.
        if (GameCanvas.fromFixed(this.sweepAngle) >= 360) {
            this.sweepAngle += this.maxTurns << 1;
            this.angleStepB = this.angleStepA;
        }
        this.sweepAngle += this.maxTurns;
        if (GameCanvas.fromFixed(this.sweepAngle) >= 720) {
            this.sweepAngle = GameCanvas.toFixed(720);
            pressed = false;
            return true;
        }
        // sweepAngle is fixed point, so this fires on raw values divisible by 14, not on whole
        // degrees.
        if (this.autoAim && this.sweepAngle % 14 == 0) {
            kind = 5;
        }
        if (touchX != -1) {
            alarm = true;
            clearTouch();
        } else {
            alarm = false;
        }
        if (this.clockNow > lastHover || (first && second)) {
            if (!cooling && (kind == 5 || alarm || (first && second))) {
                this.inputLocked = false;
                cooling = true;
                this.deadline = GameCanvas.timeMillis();
                final int angle = GameCanvas.fromFixed(this.sweepAngle);
                final int originX;
                final int originY;
                final int bx = originX = originPx;
                final int by = originY = originPy;
                final int ba = angle;
                int unusedCount = 0;
                if (ringOffset < this.eventQueue.length >> 1) {
                    this.eventQueue[this.ringOffset << 1] = 0;
                    this.eventQueue[(this.ringOffset << 1) + 1] = ba;
                    // normalizeAngle(450 - ba) equals 90 - ba modulo 360, so ba 0 maps to 90 and
                    // ba 90 maps to 0.
                    final int cosAngle = GameCanvas.normalizeAngle(450 - ba);
                    int px;
                    int py;
                    if (ba < 360) {
                        px = GameCanvas.fromFixed(this.centerX4 * GameCanvas.cos(cosAngle));
                        py = GameCanvas.fromFixed(this.centerY3 * GameCanvas.sin(cosAngle));
                    } else {
                        px = GameCanvas.fromFixed(this.pathX2 * GameCanvas.cos(cosAngle));
                        py = GameCanvas.fromFixed(this.pathY2 * GameCanvas.sin(cosAngle));
                    }
                    int level;
                    // Splits a lap into image steps of 22 degrees, capped at 15. For example, ba
                    // 100 gives 4 and ba 350 gives 15.
                    if ((level = ba % 360 / 22) > 15) {
                        level = 15;
                    }
                    final int frame = level + this.frameBase;
                    final int slot = this.slotIds2[this.ringOffset];
                    this.setNodeX(slot, GameCanvas.toFixed(px + bx));
                    this.setNodeY(slot, GameCanvas.toFixed(py + by));
                    this.setNodeFrame(slot, 0);
                    if (this.getCount(this.levelIndex) == 2) {
                        this.setNodeImage(slot, altFrameBase);
                        // After passing frameBase + 15 the id steps back by 15, so it cycles
                        // through the range.
                        if (++altFrameBase > this.frameBase + 15) {
                            altFrameBase -= 15;
                        }
                    } else {
                        this.setNodeImage(slot, frame);
                    }
                    if (ba > 360 && this.activeSlot2 == -1) {
                        this.activeSlot2 = this.ringOffset;
                    }
                    ringOffset++;
                }
                final int step = 1;
                if (midCount - 1 >= 0) {
                    midCount--;
                } else {
                    midCount = 0;
                }
                // At this point prev is the most recently placed slot, and prevPrev is the angle
                // of the slot before it, read from that slot's odd entry at (prev << 1) - 1.
                if (ringOffset > 1 && !first) {
                    int prev = ringOffset - 1;
                    final int prevAngle = eventQueue[(prev << 1) + 1];
                    final int prevPrev = eventQueue[(prev << 1) - 1];
                    int span1;
                    int span2;
                    if (prevAngle < 360) {
                        span1 = (int) GameCanvas.fromFixed(angleStep1);
                        span2 = (int) GameCanvas
                                .fromFixed(angleStep1 * step * 40 / 100);
                    } else {
                        span1 = (int) GameCanvas.fromFixed(angleStep2);
                        span2 = (int) GameCanvas
                                .fromFixed(angleStep2 * step * 40 / 100);
                    }
                    final boolean alignment;
                    // The gap counts as aligned within span1 ± 40% of span1, or, when crossing
                    // into the second lap, with the angle within 360 + span1 ± span2. With span1
                    // 30, span2 is 12, so prevPrev 100 accepts prevAngle 118 to 142.
                    if ((prevAngle >= 360 && prevPrev < 360
                            && prevAngle >= span1 + 360 - span2 && prevAngle <= span1
                            + 360 + span2)
                            || (prevAngle >= prevPrev + span1 - span2 && prevAngle <= prevPrev
                            + span1 + span2)) {
                        alignment = true;
                    } else {
                        alignment = false;
                    }
                    if (alignment) {
                        missCount++;
                        // missCount counts consecutive aligned placements. The third one and later
                        // show message 22, and a misaligned gap resets the count.
                        if (this.missCount > 2) {
                            showMessage(22, 500);
                        } else {
                            showMessage(23, 500);
                        }
                        this.setOffset(GameCanvas.fromFixed(cursorX), GameCanvas.fromFixed(cursorY));
                        lastHover = clockNow + 400;
                    } else {
                        showMessage(16, 500);
                        this.setOffset(GameCanvas.fromFixed(cursorX), GameCanvas.fromFixed(cursorY));
                        missCount = 0;
                        lastHover = clockNow + 400;
                    }
                }
                lastEventTime = clockNow;
                this.startMillis = GameCanvas.systemMillis();
            } else {
                this.inputLocked = true;
            }
            this.checkIdleTimeout();
        }
        if (this.deadline != -1L && kind != 5
                && GameCanvas.timeMillis() - this.deadline > 250L) {
            this.deadline = -1L;
            cooling = false;
        }
        final boolean willExit;
        // If more than 3000 units pass with no placement, message 24 is shown and the last time is
        // set to 1000 units back, so the message repeats every 2000 units.
        willExit = clockNow - lastEventTime <= 3000;
        if (!willExit) {
            lastEventTime = clockNow - 3000 + 2000;
            showMessage(24, 500);
        }
        return false;
    }

    /**
     * ringsA counts aligned gaps, starting at 1 for the first slot. ringsB counts the steps that
     * should have happened, adding gap / span1 for each unaligned gap. Once the sweep crosses 360,
     * spans switch to angleStep2. The denominator also adds the steps still possible in the
     * unswept arc: the rest of lap two, plus the rest of lap one when the last angle is below 360.
     */
    private int scorePercent() {
        int ringsA = 1;
        int ringsB = 1;
        int span1 = GameCanvas.fromFixed(angleStep1);
        int span2 = GameCanvas.fromFixed(angleStep1 * 1 * 40 / 100);
        for (int i = 2; i < ringOffset << 1; i += 2) {
            final int cur = eventQueue[i + 1];
            final int prev = eventQueue[i - 1];
            if (cur >= 360 && prev < 360) {
                // The crossing accepts any angle up to 360 + span1 + span2, with no lower bound.
                if (cur <= span1 + 360 + span2) {
                    ringsA++;
                    ringsB++;
                } else {
                    ringsB += (cur - 360) / span1;
                }
                span1 = GameCanvas.fromFixed(angleStep2);
                span2 = GameCanvas.fromFixed(angleStep2 * 1 * 40 / 100);
            } else if (cur >= prev + span1 - span2
                    && cur <= prev + span1 + span2) {
                ringsA++;
                ringsB++;
            } else {
                ringsB += (cur - prev) / span1;
            }
        }
        final int last;
        final int denom;
        if ((last = eventQueue[(ringOffset << 1) - 1 >= 0 ? (ringOffset << 1)
                - 1
                : 0]) >= 360) {
            denom = ringsB + GameCanvas.toFixed(720 - last) / angleStep2;
        } else {
            final int sumB;
            // Example: with angleStep1 = toFixed(30), angleStep2 = toFixed(45) and presses at 0,
            // 30 and 60, ringsA = ringsB = 3. The denominator is 3 + 8 + 10 = 21, giving a score
            // of 14.
            denom = (sumB = ringsB + GameCanvas.toFixed(360) / angleStep2)
                    + GameCanvas.toFixed(360 - last) / angleStep1;
        }
        return ringsA * 100 / denom;
    }

    /**
     * Sets up the spray game: a countdown from readByte(68, difficulty, 0) seconds, the spray
     * cursor built from sprites[16], a 40-dot buffer, and grid geometry from tiles 12 to 17. Hit
     * counts come from resource "/7" and are reset as in loadLevel. One node per grid cell is
     * stored in hitSlots. The spray anchor is taken from the cursor position at this moment.
     */
    private void loadStage(int mode) {
        switch (mode) {
            case 0:
                initState(0, 0, 3);
                break;

            case 1:
                initState(0, 0, 3);
                break;
        }
        startCountdown(readByte(68, this.difficulty, 0) * 1000);
        this.bodyHolder = sprites[16];
        this.imageHolder = sprites[getTile(2)];
        this.bodyHolder.selectVariant(getTile(1));
        this.powerBar = new Cursor(this.bodyHolder, 0, 0);
        this.powerBar.setAnimation(0, -1);
        final int[] frame;
        frame = (int[]) this.imageHolder.getData(0);
        this.dotPositions = new int[40 * 4];
        this.bubbleLeft = 0;
        // Takes the dot colour from element 1 of the first data entry of the tile-2 sprite.
        this.dotColor = frame[1];
        this.gridX = getTile(12);
        this.gridY = getTile(13);
        this.gridCellW = getTile(14);
        this.gridCellH = getTile(15);
        this.gridCols2 = getTile(16);
        this.gridRows2 = getTile(17);
        this.init(GameCanvas.toFixed(getTile(9)),
                GameCanvas.toFixed(getTile(10)), 64, 64, 256, 512);
        this.setCollisionRegion(true, getTile(5), getTile(6),
                getTile(7), getTile(8));
        this.bubbleAnchorX = GameCanvas.fromFixed(cursorX);
        this.bubbleAnchorY = GameCanvas.fromFixed(cursorY);
        GameCanvas.openResource("/7");
        this.hitCounts = (int[]) GameCanvas.readResource(getTile(11));
        GameCanvas.closeResource();
        for (int i = 0; i < this.hitCounts.length; i++) {
            if (this.hitCounts[i] != -2) {
                this.hitCounts[i] = -1;
            }
        }
        this.hitSlots = new int[this.hitCounts.length];
        int px = this.gridX + this.gridCellW / 2;
        int py = this.gridY + this.gridCellH / 2;
        // Places nodes at cell centres in row-major order and wraps after gridCols2 columns. For
        // example, gridX 10 and gridCellW 20 put the centres at x 20, 40, 60 and so on.
        for (int i = 0; i < this.hitCounts.length; i++) {
            final int node = addPlayerNode(px, py, getTile(2), -1, 0, 1);
            this.hitSlots[i] = node;
            if ((i + 1) % this.gridCols2 == 0) {
                px = this.gridX + this.gridCellW / 2;
                py += this.gridCellH;
            } else {
                px += this.gridCellW;
            }
        }
        this.resetTimeout(-1);
    }

    /**
     * Measures the spray cursor's bounds at the cursor position plus the tile 3/4 offset, then
     * seeds all 40 dots near bounds[0] and bounds[3]. Each dot starts within a quarter of the
     * sprite width to the right and a quarter of its height above, moves left at minSpeed to
     * maxSpeed and drifts down at minDrift to maxDrift. bubbleLeft starts the 10-tick spray.
     */
    private void refreshPoints() {
        final Sprite sprite = this.powerBar.getSprite();
        final int[] bounds = new int[4];
        sprite.getBounds(bounds, this.powerBar.getAnimation(), this.powerBar.getFrame(),
                (GameCanvas.fromFixed(cursorX)) + getTile(3),
                (GameCanvas.fromFixed(cursorY)) + getTile(4), this.powerBar.getTransform());
        final int w1 = sprite.getWidth(this.powerBar.getFrame());
        final int h1 = sprite.getHeight(this.powerBar.getFrame());
        final int left = bounds[0];
        final int top = bounds[3];
        for (int i = 0; i < 40 * 4; i += 4) {
            this.dotPositions[i] = GameCanvas.toFixed(left
                    + GameCanvas.random(0, w1 / 4));
            this.dotPositions[i + 1] = GameCanvas.toFixed(top
                    - GameCanvas.random(0, h1 / 4));
            this.dotPositions[i + 2] = -GameCanvas.random(minSpeed, maxSpeed);
            this.dotPositions[i + 3] = GameCanvas.random(minDrift, maxDrift);
        }
        this.bubbleLeft = 10;
    }

    /**
     * Moves the dots once per tick while bubbleLeft is positive. On the tick where it reaches 0,
     * the cell under the anchor is scored once. An anchor outside the grid scores nothing.
     */
    private void tickSpray() {
        if (this.bubbleLeft <= 0) {
            return;
        }
        for (int i = 0; i < 40 * 4; i += 4) {
            this.dotPositions[i] += this.dotPositions[i + 2];
            this.dotPositions[i + 1] += this.dotPositions[i + 3];
        }
        bubbleLeft--;
        if (bubbleLeft == 0) {
            final int bubbleX = this.bubbleAnchorX, bubbleY = this.bubbleAnchorY;
            int x = bubbleX;
            final int dx = x - this.gridX;
            final int dy = bubbleY - this.gridY;
            if (dx < 0
                    || dx >= this.gridCols2 * this.gridCellW
                    || dy < 0
                    || dy >= this.gridRows2 * this.gridCellH) {
                return;
            }
            // The cell index is row-major. Example: gridX 10, gridY 0, 20-pixel cells and 5
            // columns with the anchor at (55, 30) give column 2, row 1, cell 7.
            final int cell = dx / this.gridCellW
                    + dy / this.gridCellH
                    * this.gridCols2;
            // Only values -1, 0 and 1 advance, so excluded cells (-2) never change and a cell
            // stops at 2.
            if (this.hitCounts[cell] < -1 || this.hitCounts[cell] > 1) {
                return;
            }
            this.hitCounts[cell]++;
            final int imageNow = this.getNodeImage(this.hitSlots[cell]);
            // Stepping the node image by one shows the cell's new hit level.
            this.setNodeImage(this.hitSlots[cell], imageNow + 1);
        }
    }

    /**
     * Ten hit cells make 100, and more are capped; for example, 7 hit cells return 70.
     */
    private int filledPercent() {
        int filled = 0;
        for (int i = 0; i < this.hitCounts.length; i++) {
            if (this.hitCounts[i] >= 0) {
                filled++;
            }
        }
        int percent;
        if ((percent = filled * 100 / 10) > 100) {
            percent = 100;
        }
        return percent;
    }

    /**
     * Places spread nodes at equal steps of fullCircle / spread around (jitterX, jitterY). Each
     * node sits at a random distance of random(1, 4) << 6 scaled by spreadX/spreadY. blobs must
     * hold spread * 4 ints; each entry zeroes its first three and stores the node id last. Mode 2
     * places nodes on layer 4, all others on layer 1.
     */
    private void spawnRow(int frameA, int frameB, int frameC, int count,
                          int spread) {
        final int step = GameCanvas.fullCircle / spread;
        int angle = 0;
        final int end = 0 + (spread << 2);
        final int mode = this.getCount(this.levelIndex);
        // 沿圆周均匀分布，每个占 4 个 int
        for (int sequence = 0; sequence < end; sequence += 4) {
            final int dist;
            final int dxRaw;
            final int dyRaw;
            final int dxScaled;
            final int dyScaled;
            final int x;
            final int y;
            final int node;
            dxRaw = spreadX
                    * (dist = GameCanvas.random(1, 4) << 6);
            dyRaw = spreadY * dist;
            dxScaled = GameCanvas.fromFixed(dxRaw * GameCanvas.cos(angle));
            dyScaled = GameCanvas.fromFixed(dyRaw * GameCanvas.sin(angle));
            x = dxScaled + GameCanvas.toFixed(this.jitterX);
            y = dyScaled + GameCanvas.toFixed(this.jitterY);
            int layer;
            layer = 1;
            if (mode == 2) {
                layer = 4;
            }
            node = this.addPlayerNode(((int) GameCanvas.fromFixed(x)),
                    ((int) GameCanvas.fromFixed(y)), frameA,
                    frameB + GameCanvas.random(0, frameC), 0, layer);
            this.blobs[sequence] = 0;
            this.blobs[sequence + 1] = 0;
            this.blobs[sequence + 2] = 0;
            this.blobs[sequence + 3] = node;
            angle += step;
        }
    }

    // 累加成对数组中每对的第二个值
    private static int sumSecondColumn(int[] values) {
        int sum = 0;
        for (int i = 0; i < values.length; i += 2) {
            sum += values[i + 1];
        }
        return sum;
    }
}
