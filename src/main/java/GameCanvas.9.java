/*
 * Keeps per-entity state in a flat pool of nine-int slots chained through their last int, and
 * draws that chain each frame. It also builds, scores and frees the state of two screen types: a
 * board of cells and a set of icons to collect, both configured from getFrameEntry values in a
 * fixed layout. The init methods allocate the arrays that the matching percent, summary and
 * release methods later index, so they must run first. Scores are whole percentages from integer
 * division, and storeLevelResult turns the match ratio into a grade. A timed fade, a stage
 * progress bar and a drag-menu cursor animation cover transitions, all laid out for a
 * 128-pixel-wide screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One of twelve parts of the GameCanvas class. This part holds the entity slot accessors, the
// fade and progress bar, the drag menu, and the setup, scoring and cleanup of the board and icon
// screens. Members used here and declared in other parts:
//   private static int roundFixed(int value)
//   private static int randomRange(int min, int max)
//   private static String getString(int index)
//   private int getFrameEntry(int index)
//   private int findEntity(int index)
//   private int getSuccessPercent()
//   private void startTimer(int ticks)
//   private void resetCountdown(int value)
//   private void resetMotion(int x, int y, int speed)
//   private void initMenu(int mode, int count, int icon)
//   private void setViewport(boolean clip, int x, int y, int width, int height)
//   private int textWidth(String text)
//   private void drawTextBlock(int mode, String text, SpriteFont font, int x, int y, int width, int anchor)
public final class GameCanvas
extends Canvas
implements Runnable {
    private int[] dataTable;
    private int[] auxTable;
    private int[] layerTable;
    private int[] orderTable;
    private int[] valueList;
    private int[] flagList;
    private int counter;
    private int timerValue;
    private int offsetX;
    private int offsetY;
    private int limitX;
    private int limitY;
    private int stepValue;
    private boolean paused;
    private static int[] sharedTable;
    private static int[] sharedValues;
    private boolean visible;
    private boolean active;
    private boolean redraw;
    private static int gameMode;
    private static long startTime;
    private int level;
    private int stage;
    private int levelIndex;
    /**
     * Holds four ints per stored result, written by storeLevelResult at whatever offset the caller
     * passes.
     */
    private int[] levelResults;
    private static boolean loaded;
    private int score;
    private int bestScore;
    private int lives;
    private int[] tempValues;
    private int frameTime;
    private int frameCount;
    private SpriteFont font;
    private int textX;
    private String message;
    private int textY;
    private SpriteFont smallFont;
    private String[] lines;
    private boolean[] options;
    /**
     * Three ints per particle, sized by initBoard at five particles per cell; the third int is -1
     * while the entry is free.
     */
    private int[] particles;
    private int[][] levelData;
    /**
     * Nine ints per slot. Offsets 1 and 2 hold fixed-point x and y, 3 a sprite bank index or -1
     * for a plain image, 4 a frame or image index, 5 a palette, 6 a mode that must be 0 for
     * drawing, and 8 the start index of the next slot or -1.
     */
    private int[] entityPool;
    /**
     * Start index of the first slot in the draw chain, or -1 when the chain is empty.
     */
    private int headIndex;
    private int fadeLevel;
    private int fadeStart;
    /**
     * 1 fades fadeLevel down from 40 to 0, 2 marks a finished fade, and any other value fades it
     * up from 0 to 40.
     */
    private int fadeMode;
    private int stageTotal;
    private int stageCurrent;
    private String levelName2;
    private boolean menuReady;
    private boolean dragActive;
    private boolean arrowsVisible;
    private Animation dragCursor;
    private boolean pendingExit;
    /**
     * Five ints per menu row, as filled by layoutDragBlocks.
     */
    private int[] dragBlocks;
    private SpriteFont menuFont;
    private int dragRowStart;
    private int dragRowEnd;
    private int[] cellLevels;
    private int incTimer;
    private int incSpeed;
    private int matchSprite;
    private int matchPalette;
    private SpriteFont actorSpritesB;
    private Animation actorTable;
    private int power;
    private int direction;
    private int animFrame;
    private SpriteFont actionSprites;
    private int actionFrame;
    private int[] spawnIds;
    private int[][] pathGroups;
    private int[] boardBounds;
    private int[] boardRect;
    private int[][] actionTable;
    private int[] cellTops;
    private int[] cellIndices;
    private int[] cellKinds;
    private int[] slotIds;
    private int[] cellLinks;
    private int[] cellTimers;
    private int[] cellDurations;
    private int[] cellLocks;
    private int actionIndex;
    private int[] cellOrder;
    private int cellMode;
    private int hoverIndex;
    private int hoverIcon;
    private int selectedSlot;
    private int actionKind;
    private static int activeLevel;
    private int[] iconIds;
    private int iconCount;
    private int selectedIcon;
    private int[] iconXs;
    private int iconsNeeded;
    private int[] iconCounts;
    private int iconCursor;
    private int iconsRemaining;
    private int targetCount;
    private int[] targetXs;
    private int[] targetYs;
    private int[] targetKinds;
    private boolean[] targetHit;
    private boolean[] targetDone;
    private int[] targetScores;
    private long[] targetTimes;
    private Animation[] targetAnimations;
    private Animation[] effectAnimations;
    private int matchedCount;
    private int totalCount;
    private static SpriteFont[] spriteBank;
    private static Image[] imageBank;
    private static Image backgroundImage;
    private static boolean sceneReady;
    public static Graphics screenGraphics;
    private static long nowMillis;

    // Walks the slot list and draws every visible slot, either as a sprite frame or as a plain image.
    private void drawSprites(int phase, Graphics g) {
        // Follows the link at offset 8 until it reaches -1, so chain order is paint order and
        // later slots cover earlier ones.
        for (int slot = this.headIndex; slot != -1; slot = this.entityPool[slot + 8]) {
            // Skips a slot whose offset 4 is -1 or whose mode at offset 6 is non-zero.
            if (this.entityPool[slot + 4] != -1 && this.entityPool[slot + 6] == 0) {
                int depth = this.entityPool[slot + 3];
                int px = GameCanvas.roundFixed(this.entityPool[slot + 1]);
                int py = GameCanvas.roundFixed(this.entityPool[slot + 2]);
                int frame = this.entityPool[slot + 4];
                int palette = this.entityPool[slot + 5];
                // A sprite bank index selects a sprite that is tinted with the slot's palette.
                // With -1, offset 4 instead indexes imageBank and the image is drawn with anchor
                // 20, MIDP's TOP|LEFT.
                if (depth != -1) {
                    SpriteFont sprite = GameCanvas.spriteBank[depth];
                    sprite.setPalette(palette);
                    sprite.paintFrame(g, frame, px, py, 0);
                } else if (frame != -1) {
                    // Any exception from this draw is dropped, so one bad image entry does not
                    // stop the rest of the chain from being drawn.
                    try {
                        g.drawImage(GameCanvas.imageBank[frame], px, py, 20);
                    }
                    catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Sets offsets 0, 3, 7 and 8 to -1. Only this slot's own link is cut; a slot that links to it
     * keeps that link.
     */
    private void clearSlot(int index) {
        // Slot indices must be multiples of 9. Any other value is ignored here and by every setter
        // below, and the getters return -1 for it. This includes -1 from a failed lookup, because
        // -1 % 9 is -1 in Java.
        if (index % 9 != 0) {
            return;
        }
        this.entityPool[index] = -1;
        this.entityPool[index + 7] = -1;
        this.entityPool[index + 8] = -1;
        this.entityPool[index + 3] = -1;
    }

    /**
     * Each setter and getter below reaches one offset. The Frame pair uses offset 3, which
     * drawSprites reads as the sprite bank index. The Depth pair uses offset 4, the drawn frame,
     * and the Hp pair uses offset 5, the palette.
     */
    private void setSlotX(int index, int value) {
        if (index % 9 != 0) {
            return;
        }
        this.entityPool[index + 1] = value;
    }

    private void setSlotY(int index, int value) {
        if (index % 9 != 0) {
            return;
        }
        this.entityPool[index + 2] = value;
    }

    private void setSlotFrame(int index, int value) {
        if (index % 9 != 0) {
            return;
        }
        this.entityPool[index + 3] = value;
    }

    private void setSlotDepth(int index, int value) {
        if (index % 9 != 0) {
            return;
        }
        this.entityPool[index + 4] = value;
    }

    private void setSlotHp(int index, int value) {
        if (index % 9 != 0) {
            return;
        }
        this.entityPool[index + 5] = value;
    }

    private void setSlotMode(int index, int value) {
        if (index % 9 != 0) {
            return;
        }
        this.entityPool[index + 6] = value;
    }

    /**
     * A -1 from a getter cannot be told apart from a stored -1, so callers that need the
     * difference must check the index themselves.
     */
    private int getSlotX(int index) {
        if (index % 9 != 0) {
            return -1;
        }
        return this.entityPool[index + 1];
    }

    private int getSlotY(int index) {
        if (index % 9 != 0) {
            return -1;
        }
        return this.entityPool[index + 2];
    }

    private int getSlotFrame(int index) {
        if (index % 9 != 0) {
            return -1;
        }
        return this.entityPool[index + 3];
    }

    private int getSlotDepth(int index) {
        if (index % 9 != 0) {
            return -1;
        }
        return this.entityPool[index + 4];
    }

    private int getSlotHp(int index) {
        if (index % 9 != 0) {
            return -1;
        }
        return this.entityPool[index + 5];
    }

    private int getSlotMode(int index) {
        if (index % 9 != 0) {
            return -1;
        }
        return this.entityPool[index + 6];
    }

    // Advances the one-second fade in 40 steps; returns true once the fade has finished.
    private boolean updateFade() {
        // Once finished, fadeLevel is left as it is and the fade reports done straight away.
        if (this.fadeMode == 2) {
            return true;
        }
        int elapsed;
        // Past one second the level snaps to its end value, 0 for mode 1 and 40 otherwise.
        if ((elapsed = (int)(GameCanvas.nowMillis - this.fadeStart)) >= 1000) {
            this.fadeLevel = this.fadeMode == 1 ? 0 : 40;
            this.fadeMode = 2;
            return true;
        }
        // At elapsed 250, mode 1 gives (1000 - 250) * 40 / 1000 = 30, and any other mode gives 250
        // * 40 / 1000 = 10.
        this.fadeLevel = (this.fadeMode == 1 ? 1000 - elapsed : elapsed) * 40 / 1000;
        return false;
    }

    /**
     * current is zero-based: drawProgressBar labels box i as i + 1 and highlights the box where i
     * equals stageCurrent.
     */
    private void setProgress(int total, int current, String levelName) {
        this.stageTotal = total;
        this.stageCurrent = current;
        this.levelName2 = levelName;
    }

    private void drawProgressBar(Graphics g) {
        g.setColor(8781824);
        // A rule across the top at y 9, the vertical middle of the 12-pixel boxes drawn over it.
        g.drawLine(0, 9, 128, 9);
        // Boxes are 12 wide with 3-pixel gaps and are centred on x 64. For five stages, the width
        // is 5 * 12 + 4 * 3 = 72, so the first box starts at 64 - 36 = 28.
        int x = 64 - (this.stageTotal * 12 + (this.stageTotal - 1) * 3) / 2;
        int innerStart = 0;
        // With more than seven stages, boxes start at x 13 and the first one drawn scrolls to keep
        // the current stage in view. For total 10 and current 8, innerStart is 8 - 3 = 5, then 5 +
        // (2 - 3) = 4, so boxes 4 to 9 are drawn.
        if (this.stageTotal > 7) {
            x = 13;
            if (this.stageCurrent > 3) {
                innerStart = 0 + (this.stageCurrent - 3);
            }
            if (this.stageTotal - this.stageCurrent < 3) {
                innerStart += this.stageTotal - this.stageCurrent - 3;
            }
        }
        int i = innerStart;
        while (i < this.stageTotal) {
            if (i == this.stageCurrent) {
                g.setColor(16747068);
            } else {
                g.setColor(7864834);
            }
            g.fillRect(x, 3, 12, 12);
            this.font.drawString(g, new StringBuffer().append("").append(i + 1).toString(), x + 6, 9, 3);
            // Stops once the next box would pass x 128. With a start at x 13, at most seven boxes
            // fit.
            if ((x += 15) > 128 || x + 15 > 128) break;
            ++i;
        }
        // The level name is centred on x 64, one line height below y 12.
        this.font.drawString(g, this.levelName2, 64, 12 + this.font.getLineHeight(), 17);
    }

    private void resetDrag() {
        // Rebuilds the row blocks before the cursor restarts on sequence 0, so the menu never
        // shows stale positions once menuReady is set.
        this.layoutDragBlocks();
        this.dragCursor.playIndex(0, -1);
        this.menuReady = true;
    }

    private boolean processInput(boolean keyHit) {
        boolean returnToMenu = false;
        // The index is read before advancing, so the switch acts on the sequence that was playing
        // when this call began.
        int index = this.dragCursor.getIndex();
        this.dragCursor.advance(1);
        switch (index) {
            // Sequence 2 is the one started by a key hit. On the frame it finishes, the cursor
            // goes back to sequence 0, drag and arrows are turned back on, and the method returns
            // true. It returns false on every other frame.
            case 2: {
                if (!this.dragCursor.isFinished()) break;
                this.dragCursor.playIndex(0, -1);
                this.dragActive = true;
                this.arrowsVisible = true;
                returnToMenu = true;
                break;
            }
            default: {
                // In any other sequence, a key hit sets pendingExit, turns off drag and arrows,
                // and starts sequence 2 with argument 1.
                if (!keyHit) break;
                this.pendingExit = true;
                this.dragActive = false;
                this.arrowsVisible = false;
                this.dragCursor.playIndex(2, 1);
            }
        }
        return returnToMenu;
    }

    // Fills one five-int block per menu row: x, y, frame, 0 and the next frame (-1 after the last row).
    private void layoutDragBlocks() {
        int row = 0;
        int x = 0;
        // Rows sit side by side at y 0, each x advanced by the previous frame's width. For
        // example, with dragRowStart 4, dragRowEnd 6 and fifteen ints, the frames are 4, 5 and 6
        // at x 0, w4 and w4 + w5, and the last block's next frame is -1.
        for (int i = 0; i < this.dragBlocks.length; i += 5) {
            int frame = this.dragRowStart + row;
            this.dragBlocks[i] = x;
            this.dragBlocks[i + 1] = 0;
            this.dragBlocks[i + 2] = frame;
            this.dragBlocks[i + 3] = 0;
            this.dragBlocks[i + 4] = frame + 1;
            if (frame == this.dragRowEnd) {
                this.dragBlocks[i + 4] = -1;
            }
            x += this.menuFont.getFrameWidth(frame);
            ++row;
        }
    }

    private int computeFillPercent() {
        int filled = 0;
        int total = 0;
        // A level of 0 or more counts as filled. Every cell except one marked -2 counts toward the
        // total, so -1 cells are unfilled but counted.
        for (int i = 0; i < this.cellLevels.length; ++i) {
            if (this.cellLevels[i] >= 0) {
                ++filled;
            }
            if (this.cellLevels[i] == -2) continue;
            ++total;
        }
        int percent;
        // The divisor is 95% of the total, so near-complete boards reach 100. With 20 counted
        // cells the divisor is 19: 19 filled gives 100, and 10 filled gives 52. The divisor must
        // be non-zero, so at least two cells must count.
        if ((percent = filled * 100 / (total * 95 / 100)) > 100) {
            return 100;
        }
        return percent;
    }

    /**
     * Reads the array as pairs and sums the second int of each. The length must be even, or the
     * last read goes past the end.
     */
    private static int sumSecondElements(int[] arr) {
        int sum = 0;
        int i = 0;
        while (i < arr.length) {
            sum += arr[i + 1];
            i += 2;
        }
        return sum;
    }

    // Each time the timer runs out, raises the palette stage of the grown entities up to 5.
    private void updateGrowth() {
        // The timer reloads to incSpeed without carrying over any overshoot, so one step happens
        // per expiry however late the frame is.
        this.incTimer -= this.frameTime;
        if (this.incTimer <= 0) {
            this.incTimer = this.incSpeed;
            int first = this.getFrameEntry(3);
            int last = this.getFrameEntry(4);
            // Frame entries 3 and 4 give an inclusive range of entity indices. A missing entity
            // comes back as -1: getSlotHp(-1) returns -1, which is below 5, and the setSlotHp call
            // on it is ignored.
            for (int i = first; i < last + 1; ++i) {
                int entity = this.findEntity(i);
                int stage;
                // Offset 5 is the palette drawSprites applies, so each step changes how the entity
                // is drawn, stopping at palette 5.
                if ((stage = this.getSlotHp(entity)) < 5) {
                    this.setSlotHp(entity, stage + 1);
                }
            }
        }
    }

    private void storeLevelResult(int offset) {
        // The four ints are: entry 1 of the current level's data, 100 minus the success percent, a
        // 0, and a grade.
        this.levelResults[offset] = this.levelData[this.levelIndex][1];
        this.levelResults[offset + 1] = 100 - this.getSuccessPercent();
        this.levelResults[offset + 2] = 0;
        // With no items to match, the ratio counts as 100, which gives the top grade.
        int ratio = this.totalCount == 0 ? 100 : this.matchedCount * 100 / this.totalCount;
        // 95 and up gives 2, 85 to 94 gives 1, 75 to 84 gives 0, and lower gives -1. For example,
        // 17 of 20 matched is 85, so the grade is 1.
        this.levelResults[offset + 3] = ratio >= 95 ? 2 : ratio >= 85 ? 1 : ratio >= 75 ? 0 : -1;
        // For any passing grade, every slot whose sprite index equals matchSprite is switched to
        // matchPalette.
        if (this.matchSprite != -1 && this.levelResults[offset + 3] != -1) {
            for (int slot = this.headIndex; slot != -1; slot = this.entityPool[slot + 8]) {
                if (this.entityPool[slot + 3] == this.matchSprite) {
                    this.setSlotHp(slot, this.matchPalette);
                }
            }
        }
    }

    private void setCurrentScreen(int screen) {
        // Rebinds the actor sequence only when the palette actually changes, so repeated calls
        // with the same screen cost nothing.
        if (this.actorSpritesB.getPalette() != screen) {
            this.actorSpritesB.setPalette(screen);
            this.actorTable.setSequence(this.actorSpritesB);
        }
    }

    private int computeScorePercent() {
        // power is fixed-point and rounded first, with 500 mapping to 100. For example, a rounded
        // 250 gives 50. The result is not capped.
        return GameCanvas.roundFixed(this.power) * 100 / 500;
    }

    private void setDirection(int dir) {
        this.direction = dir;
        // Frame 0 is used for zero and positive directions, and frame 1 for negative ones.
        if (this.direction >= 0) {
            this.animFrame = 0;
        } else {
            this.animFrame = 1;
        }
    }

    private void releaseBoard() {
        this.actionSprites = null;
        this.spawnIds = null;
        this.boardBounds = null;
        this.boardRect = null;
        this.cellTops = null;
        this.cellIndices = null;
        this.cellKinds = null;
        this.slotIds = null;
        this.cellLinks = null;
        this.cellOrder = null;
        // The outer pathGroups and actionTable arrays stay allocated with null rows, so their
        // lengths are still readable after release.
        if (this.pathGroups != null) {
            for (int i = 0; i < this.pathGroups.length; ++i) {
                this.pathGroups[i] = null;
            }
        }
        if (this.actionTable != null) {
            for (int i = 0; i < this.actionTable.length; ++i) {
                this.actionTable[i] = null;
            }
        }
        this.particles = null;
    }

    private void initBoard() {
        GameCanvas.sceneReady = true;
        GameCanvas.activeLevel = -1;
        // Also clears activeLevel, so no level is selected when the board opens.
        this.initMenu(0, 0, -1);
        int startX = this.getFrameEntry(6);
        int startY = this.getFrameEntry(7);
        // The start position from frame entries 6 and 7 is shifted left by 8, that is multiplied
        // by 256, into the same fixed-point form as the slot coordinates.
        this.resetMotion(startX << 8, startY << 8, 1024);
        this.setViewport(false, this.getFrameEntry(2), this.getFrameEntry(3), this.getFrameEntry(4), this.getFrameEntry(5));
        this.resetCountdown(-1);
        // Entry 0 picks the cell mode. Only mode 1 starts a timer, of entry 1 times 1000; every
        // other mode starts it with -1.
        this.cellMode = this.getFrameEntry(0);
        switch (this.cellMode) {
            case 0: {
                this.startTimer(-1);
                break;
            }
            case 1: {
                this.startTimer(this.getFrameEntry(1) * 1000);
                break;
            }
            default: {
                this.startTimer(-1);
            }
        }
        this.actionSprites = GameCanvas.spriteBank[9];
        this.actionFrame = 3;
        this.actionKind = 0;
        // Entry 15 is the path count. Spawn ids follow from entry 16, then one (size, first) pair
        // per path group.
        int pathCount = this.getFrameEntry(15);
        this.hoverIndex = -1;
        this.hoverIcon = -1;
        this.selectedSlot = -1;
        this.spawnIds = new int[pathCount];
        for (int i = 0; i < this.spawnIds.length; ++i) {
            this.spawnIds[i] = this.getFrameEntry(i + 16);
        }
        // For two paths, the spawn ids are entries 16 and 17, and pos starts at 18. Group 0 then
        // reads entries 18 and 19, and group 1 reads entries 20 and 21.
        int pos = 16 + this.spawnIds.length;
        this.pathGroups = new int[pathCount][];
        for (int i = 0; i < this.pathGroups.length; ++i) {
            int size = this.getFrameEntry(pos++);
            int first = this.getFrameEntry(pos++);
            this.pathGroups[i] = new int[size];
            for (int j = 0; j < this.pathGroups[i].length; ++j) {
                // Each group lists consecutive ids from first. A group with size 3 and first 40
                // holds 40, 41 and 42.
                this.pathGroups[i][j] = first + j;
            }
        }
        int boardSprite = this.getFrameEntry(8);
        int boardFrame = this.getFrameEntry(9);
        // Entries 8 and 9 give the board's sprite and frame, and entry 10 the entity whose
        // position places it.
        int boardEntity = this.findEntity(this.getFrameEntry(10));
        int boardX = GameCanvas.roundFixed(this.getSlotX(boardEntity));
        int boardY = GameCanvas.roundFixed(this.getSlotY(boardEntity));
        SpriteFont sprite = GameCanvas.spriteBank[boardSprite];
        // The frame bounds come back as x, y, width, height and are turned into screen corners.
        this.boardBounds = new int[4];
        sprite.getFrameBounds(boardFrame, 0, this.boardBounds, 0);
        // For example, bounds (-10, -5, 20, 10) with the board at (40, 30) become corners (30, 25)
        // and (50, 35).
        this.boardBounds[2] += this.boardBounds[0];
        this.boardBounds[3] += this.boardBounds[1];
        this.boardBounds[0] += boardX;
        this.boardBounds[1] += boardY;
        this.boardBounds[2] += boardX;
        this.boardBounds[3] += boardY;
        this.boardRect = new int[4];
        // Entries 11 to 14 give the cell count, the first cell entity, the order count and the
        // first order value.
        int cellCount = this.getFrameEntry(11);
        int firstCell = this.getFrameEntry(12);
        int orderCount = this.getFrameEntry(13);
        int firstOrder = this.getFrameEntry(14);
        this.actionIndex = 0;
        this.cellTops = new int[cellCount];
        this.cellIndices = new int[cellCount];
        this.cellKinds = new int[cellCount];
        this.slotIds = new int[cellCount];
        // Only mode 1 allocates locks, all starting at -1, plus per-cell timers and durations.
        if (this.cellMode == 1) {
            this.cellLocks = new int[cellCount];
            for (int i = 0; i < this.cellLocks.length; ++i) {
                this.cellLocks[i] = -1;
            }
            this.cellTimers = new int[cellCount];
            this.cellDurations = new int[cellCount];
        }
        // The fill loop below writes cellCount entries into cellOrder, so orderCount must be at
        // least cellCount.
        this.cellOrder = new int[orderCount];
        int[] frameRect = new int[4];
        sprite.getScreenRect(frameRect, boardFrame, boardX, boardY, 0);
        this.actionTable = new int[cellCount][];
        // Skipped in mode 1. Each cell's screen rect has elements 0 and 2 replaced with those of
        // the board frame's rect, so every row shares the board's horizontal extent.
        for (int i = 0; i < cellCount && this.cellMode != 1; ++i) {
            int entity = this.findEntity(firstCell + i);
            int row = cellCount - 1 - i;
            int spriteIndex = this.getSlotFrame(entity);
            int frame = this.getSlotDepth(entity);
            int x = this.getSlotX(entity);
            int y = this.getSlotY(entity);
            this.actionTable[row] = new int[4];
            GameCanvas.spriteBank[spriteIndex].getScreenRect(this.actionTable[row], frame, GameCanvas.roundFixed(x), GameCanvas.roundFixed(y), 0);
            this.actionTable[row][0] = frameRect[0];
            this.actionTable[row][2] = frameRect[2];
        }
        // Cells are stored in reverse. With cellCount 4, entity firstCell + 0 goes to index 3 and
        // firstCell + 3 goes to index 0.
        for (int i = 0; i < cellCount; ++i) {
            int entity = this.findEntity(firstCell + i);
            this.cellTops[cellCount - 1 - i] = GameCanvas.roundFixed(this.getSlotY(entity));
            this.cellIndices[cellCount - 1 - i] = firstCell + i;
            this.cellKinds[cellCount - 1 - i] = this.getSlotFrame(entity);
            this.cellOrder[cellCount - 1 - i] = firstOrder + i;
        }
        this.cellLinks = new int[cellCount];
        int particleCount = cellCount * 5;
        // Three ints per particle; the third one marks a free entry with -1.
        this.particles = new int[particleCount * 3];
        for (int i = 0; i < this.particles.length; i += 3) {
            this.particles[i + 2] = -1;
        }
    }

    private int computeBoardPercent() {
        int count = 0;
        switch (this.cellMode) {
            case 0: {
                // Mode 0 counts cells whose kind equals the slot id placed there, and mode 1 uses
                // actionIndex. Three of four cells gives 75. slotIds must not be empty.
                for (int i = 0; i < this.slotIds.length; ++i) {
                    if (this.cellKinds[i] == this.slotIds[i]) {
                        ++count;
                    }
                }
                break;
            }
            case 1: {
                count = this.actionIndex;
                break;
            }
            default: {
                break;
            }
        }
        return count * 100 / this.slotIds.length;
    }

    private void initIcons() {
        GameCanvas.sceneReady = true;
        this.selectedIcon = -1;
        int startX = this.getFrameEntry(4);
        int startY = this.getFrameEntry(5);
        this.resetMotion(startX << 8, startY << 8, 1024);
        // The view covers the whole 128 by 128 screen.
        this.setViewport(false, 0, 0, 128, 128);
        this.iconCursor = 0;
        this.iconCount = this.getFrameEntry(12);
        // Builds a random order of the icon rows without repeats.
        int filled = 1;
        int[] order = new int[this.iconCount];
        order[0] = GameCanvas.randomRange(0, this.iconCount);
        do {
            int pick = GameCanvas.randomRange(0, this.iconCount);
            // Scans the entries filled so far and stops at a match. Reaching the last one without
            // a match appends the pick. Because the scan runs only while i < filled, the first
            // entry is always checked.
            for (int i = 0; i < filled && order[i] != pick; ++i) {
                if (i == filled - 1) {
                    order[filled++] = pick;
                }
            }
        } while (filled != this.iconCount);
        // The same order[i] picks both the source entry and the target index, and it visits every
        // row. So iconIds ends up an index-for-index copy of frame entries 13 onward, and the
        // reads below use that layout: field k of icon i is at k * iconCount + i.
        this.iconIds = new int[this.iconCount * 5];
        for (int field = 0; field < 5; ++field) {
            for (int i = 0; i < this.iconCount; ++i) {
                this.iconIds[field + order[i] * 5] = this.getFrameEntry(field + 13 + order[i] * 5);
            }
        }
        this.iconXs = new int[this.iconCount];
        this.iconCounts = new int[this.iconCount];
        this.iconsNeeded = 0;
        for (int i = 0; i < this.iconCount; ++i) {
            // Icons are spread over 108 pixels from x 10 at the centres of equal bands. For three
            // icons this gives 28, 64 and 100.
            this.iconXs[i] = 10 + ((i << 1) + 1) * 108 / (this.iconCount << 1);
            // Field 2 is how many of each icon are needed. The sum is the same in any visiting
            // order.
            this.iconsNeeded += this.iconIds[order[i] + 2 * this.iconCount];
            this.iconCounts[i] = 0;
        }
        this.iconsRemaining = this.iconsNeeded;
    }

    private int computeIconPercent() {
        int sum = 0;
        for (int i = 0; i < this.iconCount; ++i) {
            // Each icon counts at most its needed amount, so extra pickups add nothing. With needs
            // 3 and 2 and counts 5 and 1, the sum is 3 + 1 = 4, which gives 80. iconsNeeded must
            // be non-zero.
            sum += this.iconCounts[i] < this.iconIds[i + 2 * this.iconCount] ? this.iconCounts[i] : this.iconIds[i + 2 * this.iconCount];
        }
        return sum * 100 / this.iconsNeeded;
    }

    // Draws the centred summary box: icon, name, collected count and a tick or cross per row.
    private void drawIconSummary() {
        int maxTextWidth = 0;
        int maxCountWidth = 0;
        int textHeight = 0;
        int maxIconWidth = 0;
        int iconHeight = 0;
        // Measurement and drawing both use font size 2, which is restored to 1 at the end.
        this.font.setFontSize(2);
        for (int i = 0; i < this.iconCount; ++i) {
            int nameId = this.iconIds[i + 1 * this.iconCount];
            int nameWidth = this.textWidth(GameCanvas.getString(nameId));
            // Each name adds the first int of its wrap result times the line pitch, plus a
            // 10-pixel gap.
            textHeight = textHeight + this.font.wrapText(GameCanvas.getString(nameId), nameWidth)[0] * (this.font.getLineHeight() + this.font.getLineSpacing()) + 10;
            if (nameWidth > maxTextWidth) {
                maxTextWidth = nameWidth;
            }
            int countWidth;
            if ((countWidth = this.textWidth(new StringBuffer().append("x").append(this.iconCounts[i]).toString())) > maxCountWidth) {
                maxCountWidth = countWidth;
            }
            int iconWidth;
            if ((iconWidth = GameCanvas.spriteBank[45].getFrameWidth(this.iconIds[i + 4 * this.iconCount])) > maxIconWidth) {
                maxIconWidth = iconWidth;
            }
            if (iconWidth > maxIconWidth) {
                maxIconWidth = iconWidth;
            }
            // Field 4 is the icon's frame in sprite bank 45. Each icon adds its frame height plus
            // a 5-pixel gap.
            iconHeight = iconHeight + GameCanvas.spriteBank[45].getFrameHeight(this.iconIds[i + 4 * this.iconCount]) + 5;
        }
        // The height is the taller of the text and icon columns, plus 5 pixels above and below.
        int boxHeight = 5 + (textHeight > iconHeight ? textHeight : iconHeight) + 5;
        // The width adds the icon, text and count columns with their margins, plus 13 pixels for
        // the tick or cross.
        int boxWidth = maxIconWidth + 2 + 3 + maxTextWidth + 3 + maxCountWidth + 3 + 13;
        GameCanvas.screenGraphics.setColor(8655653);
        GameCanvas.screenGraphics.fillRect((128 - boxWidth) / 2, (128 - boxHeight) / 2, boxWidth, boxHeight);
        GameCanvas.screenGraphics.setColor(0);
        // The outline is drawn one pixel outside the fill on every side.
        GameCanvas.screenGraphics.drawRect((128 - boxWidth) / 2 - 1, (128 - boxHeight) / 2 - 1, boxWidth + 1, boxHeight + 1);
        int left = (128 - boxWidth) / 2 + 2;
        for (int i = 0; i < this.iconCount; ++i) {
            // Rows sit at the centres of equal bands of the box height. For a 60-pixel box and
            // three icons, that is 10, 30 and 50 below the top.
            int rowY = (128 - boxHeight) / 2 + ((i << 1) + 1) * boxHeight / this.iconCount / 2;
            GameCanvas.spriteBank[45].paintFrame(GameCanvas.screenGraphics, this.iconIds[i + 4 * this.iconCount], left + maxIconWidth / 2, rowY, 0);
            this.drawTextBlock(0, GameCanvas.getString(this.iconIds[i + 1 * this.iconCount]), this.font, left + maxIconWidth + maxTextWidth / 2 + 3, rowY, maxTextWidth, 3);
            this.font.drawString(GameCanvas.screenGraphics, new StringBuffer().append("x").append(this.iconCounts[i]).toString(), left + maxIconWidth + 6 + maxTextWidth + 6, rowY + 1, 3);
            // Frame 2 is drawn only when the count exactly equals the need; any other count gets
            // frame 4.
            GameCanvas.spriteBank[45].paintFrame(GameCanvas.screenGraphics, this.iconCounts[i] == this.iconIds[i + 2 * this.iconCount] ? 2 : 4, left + maxIconWidth + 3 + maxTextWidth + 6 + maxCountWidth + 3, rowY, 0);
            GameCanvas.screenGraphics.setColor(65280);
        }
        this.font.setFontSize(1);
    }

    private void releaseTargets() {
        this.targetXs = null;
        this.targetYs = null;
        this.targetKinds = null;
        this.targetHit = null;
        this.targetDone = null;
        // Per-index animations are dropped before the arrays, which relies on targetCount not
        // exceeding either array's length.
        for (int i = 0; i < this.targetCount; ++i) {
            if (this.targetAnimations != null) {
                this.targetAnimations[i] = null;
            }
            if (this.effectAnimations != null) {
                this.effectAnimations[i] = null;
            }
        }
        this.targetTimes = null;
        this.targetScores = null;
        this.targetAnimations = null;
        this.effectAnimations = null;
    }
}
