/*
 * A full-screen MIDP canvas that holds the game's shared drawing surfaces, key maps and saved
 * settings, and starts a thread that runs itself as the Runnable. initCells builds a set of cells
 * whose positions come from AnimationTables, chosen by the level's path start value. render then
 * draws the cached 128x128 background, the cursor and the cells in layered passes, steered by the
 * per-cell flags that findHoveredCell sets. initSegments turns segment pairs into a timeline
 * scaled to ticks, and logEvent/closeLogEntry record spans in a ring buffer. saveGame writes an
 * 11-byte settings record to a record store.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
	private int[] cardIds = { 18, 17, -1, 19, 20, 25, 21, 22, 23 };

	private int[] levelKeys = { 2, 1, -1, 3, 7, 8, 9, 10, 11, -1, -1 };

	private int[] buttonCodes = { 121, 127, 124, 125, 126 };

	private int[] pauseKeys = { 1, 35, 4, 5, 6 };

	private int[] cardCounts = { 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, -1, 0 };

	private int[] frameData = { 121, 122, 123, 124, 125, 126, 127, 128 };

	private int[] arrowKeys = { 28, 104, 106 };

	private int[] hitBoxes = { 35, 36, 37, -1, 0 };

	private int[] bufferA = { -1, 28 };

	private int menuState;

	private int cursorIndex = -1;

	private int currentMenu = -1;

	private int[] cardOwners;

	private int[] cardFlags;

	private String statusText = null;

	private Animation cursorSprite;

	private static int[] frameDelays;

	private static int[] frameOffsets;

	private boolean fadingIn = false;

	private boolean fadingOut = false;

	private boolean isSoundOn = false;

	private long lastKeyTime = 0L;

	private int codeIndex = 0;

	private static int globalState;

	private int menuTop;

	private int menuCount;

	private int levelIndex;

	private static boolean firstRun;

	private static boolean paused;

	private static boolean exitRequested;

	private static int keyHeld;

	private int scrollX;

	private int scrollY;

	private String messageText = null;

	private int messageTimer;

	private int[] HUD_MAIN = { 20, 6, 7, 8, 9, 10, 11, 13, 14 };

	private int[] menuItemsPause = { 16, 19, 9, 10, 11, 14 };

	private int[] menuItemsOptions = { 10, 11, 15 };

	private int[] menuItemsHelp = { 0, 1, 2, 3, 5 };

	private int[] menuItemsLevel = { 18, 20, 10, 16, 19, 0, 1, 2, 3, 4 };

	private int[] menuItemsExtra = { 52, 1, 36 };

	private SpriteFont font;

	private int stageTimer;

	private int stageCounter;

	private int targetX;

	private int targetY;

	private int stepCount;

	private int waitTicks;

	private int scoreTotal = 0;

	private int scoreBonus = 0;

	private boolean isLoaded = false;

	private int[] introFrames = { 1, 15, 37 };

	private int cursorX;

	private int cursorY;

	private int[] bonusFrames = { 24, 23, 52 };

	private int[] rankFrames = { 60, 59, 62, 63, 64, 66, 67, 68 };

	private int[][] layoutTable;

	private String levelName2;

	private int pageIndex = 0;

	private int pageCount;

	private Animation[] labelSprites = new Animation[3];

	private int[] speedTable = { 30, 60, 90 };

	private int[] delayTable = { 90, 80, 0 };

	private int[] randomPattern = new int[20];

	private final int[] energyLevels = { 2, 2, 3, 4, 5, 6, 6, 9 };

	private int cellCursor;

	private int cacheCount;

	private int cellTileIndex;

	private int cellBlinkTile;

	private int cellHighlightTile;

	private int cellSize2;

	private int maxItems;

	private int animTimer2;

	private int currentItem;

	/**
	 * cacheA and cacheB hold each cell's x and y on screen; render draws at them and
	 * findHoveredCell compares them with the cursor.
	 */
	private int[] cacheA;

	/**
	 * Per-cell result: -1 means none yet, 0 is worth 50 and 1 is worth 100 in getAverageScore.
	 */
	private int[] cacheB;

	private int[] cacheC;

	private int cellHits;

	private int cellMisses;

	private boolean[] isCellActive;

	private boolean[] isCellLocked;

	private boolean[] checked;

	private boolean[] isCellDone;

	/**
	 * Per-cell palette index passed to setPalette in render; it also gates whether the overlay
	 * sprite is drawn.
	 */
	private int[] cacheD;

	private long[] timestamps;

	private Animation leftArrow;

	private Animation exitButtonSprite;

	private Animation[] cellSprites;

	private Animation[] cellOverlaySprites;

	private static long introStart;

	private static int frameRate;

	private int[] musicIds;

	private int[] musicOffsets;

	private int runStart;

	private int scaleNum;

	private int scaleDen;

	private int hitCount;

	private int accumulated;

	private int totalTicks;

	private int checks;

	/**
	 * Ring buffer of triples (start, length or -1 while open, tag) written by logEvent and closed
	 * by closeLogEntry.
	 */
	private int[] laneSegments;

	private int logWriteIndex;

	private int logTotal;

	private int flashTimer2;

	private boolean lineOpen;

	private int flashStep;

	private int flashCount;

	private int[] musicTimings;

	private Animation[] lineSprites;

	private int popupTimer;

	private int lastSpriteX;

	private int difficulty;

	private boolean confirmPending = false;

	private int saveSlot = 0;

	private String inputText = null;

	private boolean isResetNeeded;

	private static SpriteFont[] sprites;

	private static boolean soundOn;

	/**
	 * Off-screen 128x128 image drawn through backBuffer; render repaints it only while dirtyFlag
	 * is set.
	 */
	private static Image backgroundImage;

	private static Graphics backBuffer;

	private static boolean dirtyFlag;

	private int[] bestRanks = new int[8];

	public static Graphics screenGraphics;

	private static int keyRepeat;

	private static long nowMillis;

	private static byte[] keyState;

	private static byte[] keyCounts;

	/**
	 * keyCodeMap maps character and soft-key codes, and gameKeyMap maps negative direction/select
	 * codes, to the same internal key numbers.
	 */
	private static Hashtable keyCodeMap;

	private static Hashtable gameKeyMap;

	private static RecordStore recordStore;

	/**
	 * Must run before render, findHoveredCell or the other cell methods, because it allocates
	 * every per-cell array at the size given by getFrameEntry(4).
	 */
	private void initCells() {
		animTimer2 = 0;
		// Setting dirtyFlag makes the next render redraw the background buffer for the new layout.
		dirtyFlag = true;
		initMenu(0, 0, -1);
		resetMotion(getFrameEntry(2) << 8, getFrameEntry(3) << 8, 512);
		initCollisionArea(false, 0, 0, 128, 128);
		cellSize2 = getFrameEntry(1);
		cacheCount = getFrameEntry(4);
		cellTileIndex = getFrameEntry(5);
		cellSprites = new Animation[cacheCount];
		cellOverlaySprites = new Animation[cacheCount];
		isCellActive = new boolean[cacheCount];
		isCellLocked = new boolean[cacheCount];
		checked = new boolean[cacheCount];
		cacheA = new int[cacheCount];
		cacheB = new int[cacheCount];
		cacheC = new int[cacheCount];
		cacheD = new int[cacheCount];
		timestamps = new long[cacheCount];
		isCellDone = new boolean[cacheCount];
		// Bounds passed to the exit button sprite; path 5 moves them to 64 and 78.
		int minH = 58;
		int maxH = 74;
		for (int a = 0; a < cacheCount; a++) {
			if (getPathStart(levelIndex) == 5) {
				// Path 5 reads timesA and timesB back to front, so cell 0 takes the last entry;
				// with 4 cells, cell 0 gets x = 120 - timesA[3].
				AnimationTables.widths[a] = 120 - AnimationTables.timesA[(cacheCount - 1) - a];
				AnimationTables.offsetsA[a] = AnimationTables.timesB[(cacheCount - 1) - a];
				AnimationTables.speedsD[a] = AnimationTables.timesA[a];
				AnimationTables.speedsE[a] = AnimationTables.timesB[a];
				AnimationTables.heights[a] = AnimationTables.sizesA[a];
				AnimationTables.frameIndexesAlt[a] = AnimationTables.sizesB[a];
				minH = 64;
				maxH = 78;
			} else if (getPathStart(levelIndex) == 6) {
				AnimationTables.widths[a] = AnimationTables.defaultFrames[a];
				AnimationTables.offsetsA[a] = AnimationTables.zeroOffsets[a];
				AnimationTables.speedsD[a] = AnimationTables.rangesA[a];
				AnimationTables.speedsE[a] = AnimationTables.speedsC[a];
				AnimationTables.heights[a] = AnimationTables.paddingA[a];
				AnimationTables.frameIndexesAlt[a] = AnimationTables.paddingB[a];
			} else {
				// widths[a] must copy heights[a] before heights[a] is overwritten two lines later;
				// reordering these lines would change every x position.
				AnimationTables.widths[a] = AnimationTables.heights[a];
				AnimationTables.offsetsA[a] = AnimationTables.offsetsB[a];
				AnimationTables.speedsD[a] = AnimationTables.speedsA[a];
				AnimationTables.speedsE[a] = AnimationTables.speedsB[a];
				AnimationTables.heights[a] = AnimationTables.baseSpeeds[a];
				AnimationTables.frameIndexesAlt[a] = AnimationTables.frameIndexes[a];
			}
			// Both sprites are built from heights and frameIndexesAlt, so they must come after the
			// branch that fills those tables.
			cellSprites[a] = new Animation(sprites[cellTileIndex], AnimationTables.heights[a], AnimationTables.frameIndexesAlt[a]);
			cellSprites[a].playIndex(0, 0);
			cellOverlaySprites[a] = new Animation(sprites[17], AnimationTables.heights[a], AnimationTables.frameIndexesAlt[a]);
			cellOverlaySprites[a].playIndex(0, 0);
			isCellActive[a] = false;
			checked[a] = false;
			cacheA[a] = AnimationTables.widths[a];
			cacheB[a] = AnimationTables.offsetsA[a];
			// No result yet; getAverageScore counts -1 as zero.
			cacheC[a] = -1;
			cacheD[a] = 0;
			isCellDone[a] = false;
		}
		cellBlinkTile = getFrameEntry(10);
		cellHighlightTile = getFrameEntry(11);
		if (getPathStart(levelIndex) == 5)
			leftArrow = new Animation(sprites[46], 65, 70);
		else
			leftArrow = new Animation(sprites[46], 58, 65);
		// The palette is set on the shared sprite 46 object, so it affects every Animation built
		// on it, not only leftArrow.
		sprites[46].setPalette(getFrameEntry(12));
		leftArrow.playIndex(getFrameEntry(13), 0);
		maxItems = 1;
		exitButtonSprite = new Animation(sprites[21], minH, maxH);
		exitButtonSprite.playIndex(0, 0);
		cellHits = 0;
		cellMisses = 0;
		currentItem = -1;
		startTimer(0);
		resetCountdown(-1);
	}

	private void render() {
		// Background pieces are drawn into backBuffer only when dirty; every other frame just
		// copies the cached image, which saves redrawing them.
		if (dirtyFlag) {
			drawSprites(0, backBuffer);
			drawProgressBar(backBuffer);
			dirtyFlag = false;
		}
		screenGraphics.drawImage(backgroundImage, 0, 0, 0);
		leftArrow.draw();
		drawEntities(1);
		// The cursor is painted between entity layers 1 and 2, so layer 2 can cover it.
		GameCanvas.sprites[34].paintFrame(screenGraphics, cellSize2, roundFixed(cursorX), roundFixed(cursorY), 0);
		// Path 3 levels draw no cells in any of the three passes.
		if (getPathStart(levelIndex) != 3)
			for (int k = 0; k < cacheCount; k++) {
				// The first pass paints only finished cells, beneath entity layer 2.
				cellSprites[k].getSequence().setPalette(cacheD[k]);
				if (isCellDone[k])
					sprites[cellTileIndex].paintFrame(screenGraphics, cellBlinkTile, cacheA[k], cacheB[k], 0);
			}

		drawEntities(2);
		if (getPathStart(levelIndex) != 3)
			for (int l = cacheCount - 1; l >= 0; l--) {
				cellSprites[l].getSequence().setPalette(cacheD[l]);
				if (!isCellDone[l]) {
					if (checked[l])
						sprites[cellTileIndex].paintFrame(screenGraphics, cellHighlightTile, cacheA[l] - 2, cacheB[l] - 2, 0);
					else if (isCellActive[l]) {
						cellSprites[l].setOffset(cacheA[l], cacheB[l]);
						cellSprites[l].draw();
					} else
						sprites[cellTileIndex].paintFrame(screenGraphics, cellBlinkTile, cacheA[l], cacheB[l], 0);
					if (getPathStart(levelIndex) == 5 && isCellLocked[l] && cacheD[l] == 1) {
						drawCursor(15, 72);
					}
				}
			}

		// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the name is centred on x 64, the middle
		// of the 128-pixel buffer.
		font.drawString(screenGraphics, levelName2, 64, 12 + font.getLineHeight(), 17);
		GameCanvas game = this;
		// Overlays are drawn last, on top of everything else. They need palette 2 or more on path
		// 5 and 1 or more elsewhere.
		if (game.getPathStart(game.levelIndex) != 3)
			for (int i = 0; i < game.cacheCount; i++)
				if (game.getPathStart(game.levelIndex) == 5) {
					if (game.isCellActive[i] && game.cacheD[i] >= 2) {
						game.cellOverlaySprites[i].draw();
					}
				} else {
					if (game.isCellActive[i] && game.cacheD[i] >= 1)
						game.cellOverlaySprites[i].draw();
				}

	}

	/**
	 * Adds 50 for each cell whose result is 0 and 100 for each result of 1, then divides by the
	 * cell count. For example, results 1, 0, -1, 1 give 250 / 4 = 62. cacheCount must be non-zero,
	 * or the division throws.
	 */
	private int getAverageScore() {
		int j = 0;
		int l = cacheCount;
		int i = 0;
		int k = 0;
		do {
			if (k >= cacheCount)
				break;
			i = cacheC[k];
			if (i != -1)
				switch (i) {
				case 0:
					j += 50;
					break;

				case 1:
					j += 100;
					break;
				}
			k++;
		} while (true);
		return j /= l;
	}

	/**
	 * Marks every active cell within 5 pixels of the rounded cursor on both axes and clears the
	 * flag on all others, so render's highlight follows the cursor. If several cells qualify, all
	 * are marked but the highest index is returned. Returns -1 when none qualify.
	 */
	private int findHoveredCell() {
		int j = -1;
		for (int i = 0; i < cacheCount; i++)
			if (isCellActive[i] && Math.abs(cacheA[i] - roundFixed(cursorX)) < 6 && Math.abs(cacheB[i] - roundFixed(cursorY)) < 6) {
				checked[i] = true;
				j = i;
			} else
				checked[i] = false;

		return j;
	}

	/**
	 * Advances the overlay of active cells by one step; inactive overlays stay where they are.
	 */
	private void startCellAnimations() {
		for (int i = 0; i < cacheCount; i++)
			if (isCellActive[i])
				cellOverlaySprites[i].advance(1);

	}

	/**
	 * Measures the milliseconds since the previous call and resets the reference to now. The
	 * shifts compute about l * 64 / 2000, so 100 ms gives 3 and 50 ms gives 1.
	 */
	private static void updateFrameRate() {
		long l = nowMillis - introStart;
		introStart = nowMillis;
		frameRate = (int) ((l << 14 << 6) / 2000L >> 14);
		introStart = nowMillis;
	}

	// Builds alternating note/pause segments and scales their lengths to screen ticks
	private void initSegments(int[] segments) {
		musicOffsets = null;
		musicTimings = null;
		// One pair per entry of (id or -1 for a pause, length). The array is filled as a
		// 2000-length lead-in pause, then segment pairs from segments alternating with 1000-length
		// pauses.
		musicIds = new int[segments.length << 1];
		scaleDen = 0;
		boolean flag = false;
		int i = 0;
		musicIds[0] = -1;
		musicIds[1] = 2000;
		scaleDen += musicIds[1];
		for (int j = 2; j < musicIds.length; j += 2) {
			if (flag) {
				musicIds[j] = -1;
				musicIds[j + 1] = 1000;
			} else {
				musicIds[j] = segments[i++];
				musicIds[j + 1] = segments[i++];
			}
			scaleDen += musicIds[j + 1];
			flag = !flag;
		}

		// The raw lengths total scaleDen, and that total maps to scaleDen * 128 / 10000 ticks; for
		// example, 5000 maps to 64.
		scaleNum = (scaleDen << 7) / 10000;
		totalTicks = 0;
		accumulated = 0;
		checks = 0;
		int k = 0;
		int l = 0;
		for (int i1 = 0; i1 < musicIds.length; i1 += 2) {
			l += musicIds[i1 + 1];
			// Each pair is scaled from the running sum, and only the difference is stored, so
			// rounding never builds up and the scaled lengths always add to scaleNum. For example,
			// with scaleDen 5000 the first 2000 becomes 25 ticks.
			int j1 = l * scaleNum / scaleDen;
			musicIds[i1 + 1] = j1 - k;
			// Only non-pause pairs add to totalTicks, the denominator of getSuccessPercent.
			if (musicIds[i1] != -1)
				totalTicks += j1 - k;
			k = j1;
		}

		runStart = 0;
		hitCount = 0;
		// 60 slots hold 20 triples; -1 marks each one empty.
		laneSegments = new int[60];
		logWriteIndex = 0;
		logTotal = 0;
		lineOpen = true;
		for (int k1 = 0; k1 < laneSegments.length; k1++)
			laneSegments[k1] = -1;

		lineSprites = new Animation[6];
		for (int l1 = 0; l1 < lineSprites.length; l1++)
			lineSprites[l1] = null;

		popupTimer = 0;
		lastSpriteX = -375;
		flashTimer2 = 0;
		flashStep = 0;
		flashCount = 0;
	}

	/**
	 * Index 0 to 2 picks a colour; any other index leaves the grey default.
	 */
	private static void setHighlightColor(int i) {
		int j = 0xcccccc;
		switch (i) {
		case 0:
			j = 16774912;
			break;

		case 1:
			j = 15771136;
			break;

		case 2:
			j = 15794176;
			break;
		}
		screenGraphics.setColor(j);
	}

	/**
	 * flag chooses between two shades for each of the three indexes; other indexes fall back to
	 * grey.
	 */
	private static void setTextColor(int i, boolean flag) {
		int j = 0xcccccc;
		switch (i) {
		case 0:
			j = flag ? 15328389 : 11643698;
			break;

		case 1:
			j = flag ? 14926723 : 11174450;
			break;

		case 2:
			j = flag ? 14451587 : 10629682;
			break;
		}
		screenGraphics.setColor(j);
	}

	private void logEvent(int i, int j) {
		// The index moves before writing, so after initSegments the first entry lands at slot 3.
		// On reaching 60 it wraps to 0 and overwrites the oldest triple.
		logWriteIndex += 3;
		if (logWriteIndex >= laneSegments.length)
			logWriteIndex = 0;
		laneSegments[logWriteIndex] = i;
		// -1 marks the entry as open until closeLogEntry stores its length.
		laneSegments[logWriteIndex + 1] = -1;
		laneSegments[logWriteIndex + 2] = j;
	}

	/**
	 * Closes only the most recent entry, storing i minus its start as the length and adding it to
	 * logTotal.
	 */
	private void closeLogEntry(int i) {
		int j = i - laneSegments[logWriteIndex];
		laneSegments[logWriteIndex + 1] = j;
		logTotal += j;
	}

	private int getSuccessPercent() {
		// For example, accumulated 30 of 120 ticks gives 25. totalTicks is zero when the timeline
		// has no segment pairs, and then the division throws.
		return accumulated * 100 / totalTicks;
	}

	public GameCanvas() {
		int[] pauseItems = { 24, 17, 19 };
		(new int[1])[0] = 127;
		int[] guiFrames = { 28, 29, 30, 31, 32, 33, 34, -1, 0 };
		int[] minigameItems = { 23, 24 };
		(new int[1])[0] = 0;
		char[] lineChars = { 'A', 'B', 'C', 'D', 'E', 'F' };
		int[] rankCodes = { 131, 132, 133, 134, 135, 136, 137, 138 };
		// Sized 20 because the internal key numbers in the maps go up to 19.
		keyState = new byte[20];
		keyCounts = new byte[20];
		seedRandom(System.currentTimeMillis());
		keyRepeat = 0;
		gameKeyMap = new Hashtable();
		keyCodeMap = new Hashtable();
		// digit, '#', '*' and soft key codes mapped to game keys
		keyCodeMap.put(new Integer('0'), new Integer(6));
		keyCodeMap.put(new Integer('1'), new Integer(7));
		keyCodeMap.put(new Integer('2'), new Integer(1));
		keyCodeMap.put(new Integer('3'), new Integer(9));
		keyCodeMap.put(new Integer('4'), new Integer(3));
		keyCodeMap.put(new Integer('5'), new Integer(5));
		keyCodeMap.put(new Integer('6'), new Integer(4));
		keyCodeMap.put(new Integer('7'), new Integer(13));
		keyCodeMap.put(new Integer('8'), new Integer(2));
		keyCodeMap.put(new Integer('9'), new Integer(15));
		keyCodeMap.put(new Integer('#'), new Integer(17));
		keyCodeMap.put(new Integer('*'), new Integer(16));
		keyCodeMap.put(new Integer(-6), new Integer(18));
		keyCodeMap.put(new Integer(-7), new Integer(19));
		gameKeyMap.put(new Integer(-5), new Integer(5));
		gameKeyMap.put(new Integer(-1), new Integer(1));
		gameKeyMap.put(new Integer(-2), new Integer(2));
		gameKeyMap.put(new Integer(-3), new Integer(3));
		gameKeyMap.put(new Integer(-4), new Integer(4));
		// Full-screen mode is set before the buffer is created. The thread starts last, so every
		// shared field is assigned before run can use it.
		setFullScreenMode(true);
		backgroundImage = Image.createImage(128, 128);
		backBuffer = backgroundImage.getGraphics();
		dirtyFlag = true;
		new Thread(this).start();
	}

	final void saveGame() {
		// Layout: byte 0 is the slot, 1 is sound, 2 is difficulty and 3 to 10 are bestRanks. Each
		// value is cut to its low 8 bits, so values above 127 read back as negative.
		byte[] data = new byte[11];
		data[0] = (byte) saveSlot;
		data[1] = (byte) (soundOn ? 1 : 0);
		data[2] = (byte) difficulty;
		for (int i = 0; i < 8; i++)
			data[i + 3] = (byte) bestRanks[i];

		byte[] record = data;
		String s = "CookingApp";
		try {
			openRecordStore(s);
			// Record 1 is overwritten once any record exists; otherwise the first record is added.
			if (recordStore.getNumRecords() > 0)
				recordStore.setRecord(1, record, 0, record.length);
			else
				recordStore.addRecord(record, 0, record.length);
		} catch (RecordStoreException ignored) {
		}
		// Runs after a RecordStoreException too, because the exception is swallowed above.
		closeRecordStore();
	}

	/**
	 * Zeroes the slot, difficulty and ranks and raises isResetNeeded before saving. soundOn is
	 * left unchanged, so byte 1 keeps the current setting.
	 */
	private void resetSave() {
		saveSlot = 0;
		isResetNeeded = true;
		difficulty = 0;
		for (int i = 0; i < 8; i++)
			bestRanks[i] = 0;

		saveGame();
	}
}
