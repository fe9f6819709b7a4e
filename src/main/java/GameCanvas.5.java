/*
 * Drives a 128x128 game screen drawn through the shared static screenGraphics, using sprites and
 * images decoded on first use from the record resources "/5" and "/6". Small helpers cover text
 * layout, a bouncing cursor, a count-up timer gauge, rectangle hit tests, a progress bar and a
 * two-option menu. The larger part is a results sequence. smoothPath condenses records of five
 * ints, loadLevelData turns such records into labels and bar heights and sets up the phase, and
 * updateState is then called each frame to advance phases 0 to 6 from nowMillis. drawGameScreen or
 * drawLevelContent paints the state that updateState leaves behind.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private int[] cardIds;

	private int[] cardCounts;

	private int[] frameData;

	private int[] arrowKeys;

	private int[] hitBoxes;

	private int[] bufferA;

	private int selectedCard;

	private int[] cardOwners;

	private int[] cardFlags;

	private String statusText;

	private long startTime;

	private Animation cursorSprite;

	private boolean atEnd;

	private static int[] frameDelays;

	private static int[] frameOffsets;

	private int gameState2;

	private int frameB;

	private int levelIndex;

	private static boolean invincible;

	private int ballCount;

	private int cursorY3;

	private String titleText;

	private int[] colTotals;

	private int timer;

	/**
	 * Limit for the timer gauge; -1 means no limit, so isTimeUp never reports expiry.
	 */
	private int gaugeMax;

	private int elapsed;

	private int elapsed2;

	private long keyState2;

	private boolean dirty;

	private SpriteFont font;

	private int bannerWidth;

	private String message;

	private int labelX;

	private int delay;

	private SpriteFont altFont;

	private int cursorY;

	private boolean cursorDirDown;

	private int cursorMax;

	private int cursorStep;

	private int countdownStart;

	private int countdownValue;

	private int columnCount;

	private int centerX;

	private int rowCount;

	private String levelName;

	/**
	 * Selects the highlighted menu option: 0 is the upper row and 1 is the lower row. handleInput
	 * reads it on confirm.
	 */
	private int flashTimer;

	private int labelOffset;

	private String[] labels;

	/**
	 * Number of filled icons per label row, out of three slots. When the animation is skipped it
	 * is set to the matching previousHeights entry plus one.
	 */
	private int[] currentHeights;

	/**
	 * Fourth int of each level record, used as the target for the bar animation.
	 */
	private int[] previousHeights;

	private int scoreCounter;

	private int maxScore;

	private int scoreMode;

	private String pendingLabel;

	private int rankValue;

	private int clipX;

	private int clipY;

	private int clipWidth;

	private int clipHeight;

	private long phaseStart3;

	private int durationMs;

	private SpriteFont iconSprite;

	private int phase;

	/**
	 * Set by loadLevelData. It selects the scrolling list layout in drawGameScreen and makes the
	 * last label and height a separate summary row.
	 */
	private boolean dirty2;

	/**
	 * Bitmask of the static flag* values; the draw methods render only the sections whose bit is
	 * set.
	 */
	private int displayFlags;

	private String titleLabel;

	private static int flagTitle;

	private static int flagList;

	private static int flagScore;

	private static int flagBars;

	private static int flagHint;

	private static int flagRanks;

	/**
	 * Per label, true when the label wraps to more than one line at width 66, which doubles that
	 * row's height.
	 */
	private boolean[] flags;

	/**
	 * Total pixel height of the list rows, excluding the summary row.
	 */
	private int columnOffset;

	/**
	 * True when the list is taller than its 60-pixel window; this enables scrolling and the
	 * scrollbar.
	 */
	private boolean isLoaded;

	/**
	 * Ranges from -(columnOffset - 60) up to 0. Rows are drawn shifted up by this amount.
	 */
	private int scrollOffset;

	private int detailIndex;

	private int[] enemyDefs;

	private int bestScore;

	private Animation[] cardLabels;

	private static int menuSelection2;

	private static int menuTimer;

	private static boolean introDone;

	private static boolean loadingDone;

	private static long introStart;

	private boolean needsRepaint;

	private byte[] rawBytes;

	/**
	 * Lazily filled cache indexed by record number in "/5"; a null entry means the sprite is not
	 * loaded.
	 */
	private static SpriteFont[] sprites;

	private static Image[] images;

	private int[] bestRanks;

	public static Graphics screenGraphics;

	private static int gameState;

	private static long nowMillis;

	private static int frameCounter2;

	// Merges consecutive records (5 ints each) whose enemy definition repeats, averaging their 4th value,
	// then appends a summary record holding the averages.
	private int[] smoothPath(final int[] path) {
		// Works on a copy so the caller's array is never rewritten. Merged records are packed
		// toward the front.
		final int[] copy = new int[path.length];
		try {
			copyArray(path, 0, copy, 0, copy.length);
		} catch (Exception ex) {
			new StringBuffer().append("<all> ").append(ex.toString());
		}
		int i1 = 0;
		int i2 = 0;
		int i3 = 0;
		final int[] defs = enemyDefs;
		// Each enemyDefs entry except the last consumes one five-int record. For example, defs
		// {7,7,3,x} merge records 0 and 1 into slot 0, with fields 0-2 taken from record 1 and
		// field 3 set to (a+b)/2, and record 2 moves to slot 1.
		for (int i4 = 0; i4 < defs.length - 1; i4++) {
			int i5 = 1;
			int i6 = copy[(i1 + 3)];
			final int i7 = defs[i4];
			while (
					i4 + 1 < defs.length - 1
							&& defs[i4] == defs[(i4 + 1)]
							&& i7 == defs[i4]
			) {

				i5++;
				i1 += 5;
				i6 += copy[(i1 + 3)];
				i4++;
			}
			if (i5 > 1) {
				copy[i2] = copy[i1];
				copy[(i2 + 1)] = copy[(i1 + 1)];
				copy[(i2 + 2)] = copy[(i1 + 2)];
				copy[(i2 + 3)] = (i6 / i5);
			} else {
				copy[i2] = copy[i1];
				copy[(i2 + 1)] = copy[(i1 + 1)];
				copy[(i2 + 2)] = copy[(i1 + 2)];
				copy[(i2 + 3)] = copy[(i1 + 3)];
			}
			i1 += 5;
			i2 += 5;
			i3++;
		}
		// One extra five-int slot is kept at the end for the summary record.
		final int[] merged = new int[(i3 + 1) * 5];
		try {
			copyArray(copy, 0, merged, 0, i3 * 5);
		} catch (Exception ex2) {
			new StringBuffer().append("<all> ").append(ex2.toString());
		}
		int i4 = 0;
		int i5 = 0;
		int i6 = i3 * 5;
		for (int i7 = 0; i7 < i6; i7 += 5) {
			i4 += merged[(i7 + 3)];
			i5 += merged[(i7 + 1)];
		}
		// Divides by the number of input records, not by the merged count.
		i4 /= enemyDefs.length - 1;
		i5 /= enemyDefs.length - 1;
		// The summary record is tagged with 18 in field 0. Its field 1 is what loadLevelData later
		// reads as the rank.
		merged[i6] = 18;
		merged[(i6 + 3)] = i4;
		merged[(i6 + 1)] = i5;
		return merged;
	}

	private void drawProgress() {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 128, 128);
		if (titleText != null) {
			font.drawString(screenGraphics, titleText, 64, 64, 33);
		}

		// The cursorY3 check prevents division by zero. Bar width is ballCount*128/cursorY3; for
		// example, 3 of 12 gives 384/12 = 32 pixels.
		if (cursorY3 > 0) {
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(0, 66, 128, 2);
			final int i1 = (ballCount << 7) / cursorY3;
			screenGraphics.setColor(9906729);
			screenGraphics.fillRect(0, 66, i1, 2);
		}
	}

	private void loadStageTable(final int[] stageTable) {
		colTotals = stageTable;
		timer = 0;
		// Progress is reset to 0 out of the table length, so an empty table leaves the bar hidden.
		final int i1 = colTotals.length;
		ballCount = 0;
		cursorY3 = i1;
		drawProgress();
	}

	private static void loadAndDrawSprite(final int index, final int frame, final boolean draw, boolean direct) {
		if (sprites[index] == null) {
			sprites[index] = new SpriteFont();
			// When direct is true the caller already has "/5" open. drawSprites opens the resource
			// once around its whole loop and relies on this.
			if (direct) {
				sprites[index].load(readRecord(index), 0);
			} else {
				loadResource("/5");
				sprites[index].load(readRecord(index), 0);
				closeResource();
			}
		}

		if (draw) {
			sprites[index].loadPaletteImages(frame, 0, -1, -1);
		}

	}

	private void drawSprites(final int[] ids) {
		loadResource("/5");
		for (int i1 = 0; i1 < ids.length; i1++) {
			int i = ids[i1];
			final int i2 = i;

			loadAndDrawSprite(i2, 0, true, true);
		}
		closeResource();
	}

	private void setSpriteFrame(final int index, final int frame) {
		if (sprites[index] != null) {
			// A frame of -1 drops the whole cached sprite. Any other value clears that frame's
			// image for every module but keeps the sprite.
			if (frame == -1) {
				sprites[index] = null;
			} else {
				final int i1 = sprites[index].getModuleCount();
				for (int i2 = 0; i2 < i1; i2++) {
					sprites[index].clearModuleImage(frame, i2);
				}
			}
		}
	}

	private void unloadSprites(final int[] ids) {
		for (int i1 = 0; i1 < ids.length; i1++) {
			final int i = ids[i1];
			sprites[i] = null;
		}
	}

	private static void loadImage(final int index, final boolean load) {
		// Each image is decoded from "/6" only once and then served from the cache.
		if (images[index] == null) {
			loadResource("/6");
			final byte[] data = readRecord(index);
			images[index] = Image.createImage(data, 0, data.length);
			closeResource();
		}
	}

	private void startTimer(final int max) {
		gaugeMax = max;
		elapsed = 0;
		elapsed2 = 0;
		// keyState2 = -1 marks the gauge as not yet started; resumeTimer later stores the start
		// time.
		keyState2 = -1L;
		dirty = true;
	}

	private void resumeTimer() {
		// While invincible is set, the timer stays paused because its start time is never
		// recorded.
		if (invincible) {
			return;
		}
		dirty = false;
		keyState2 = nowMillis;
	}

	private boolean isTimeUp() {
		if (gaugeMax == -1) {
			return false;
		}
		// Expires once elapsed2 reaches the limit; for example, gaugeMax 100 with elapsed2 100
		// returns true.
		if (gaugeMax - elapsed2 <= 0) {
			return true;
		}
		return false;
	}

	private void drawText(final int palette, final String text, final int unused1, final int y, final int unused2) {
		font.setPalette(palette);
		font.drawString(screenGraphics, text, 64, y, 1);
	}

	private void drawWrappedText(final int palette, final String text, final SpriteFont lettering, final int x, final int y, final int width, final int color) {
		lettering.setPalette(0);
		final short[] lines = lettering.wrapText(text, width);
		// The first element of the wrap result is stored in bannerWidth, and showStatusLabel uses
		// it to center the text vertically.
		bannerWidth = lines[0];
		lettering.drawLines(screenGraphics, text, lines, x, y, 0, -1, color);
	}

	/**
	 * Returns the width of the widest space-separated word, not the whole string. Each character
	 * is mapped to a cell through the font's character table, and the cell widths are added up.
	 */
	private int measureTextWidth(final String text) {
		int i1 = 0;
		int i2 = 0;
		for (int i3 = 0; i3 < text.length(); i3++) {
			if (text.charAt(i3) == ' ') {
				if (i2 > i1) {
					i1 = i2;
				}
				i2 = 0;
			} else {
				final int i4 = font.getSpriteData()[text.charAt(i3)] & 0xFF;
				i2 += font.getCellX(i4);
			}

		}
		if (i2 > i1) {
			i1 = i2;
		}
		return i1;
	}

	/**
	 * Loads the palette-2 images for every module of every glyph in the text, so that drawing does
	 * not decode them later.
	 */
	private static void prepareGlyphs(final String text, final SpriteFont lettering, final int palette) {
		for (int i1 = 0; i1 < text.length(); i1++) {
			final int i2 = lettering.getSpriteData()[text.charAt(i1)] & 0xFF;
			for (int i3 = 0; i3 < lettering.getCellModule(i2); i3++) {
				final int i4 = lettering.getCellImageIndex(i2, i3);
				lettering.loadPaletteImages(2, i4, i4, -1);
			}
		}
	}

	private void setWrappedMessage(final int stringId) {
		message = font.fitText(getString(stringId), 120);
	}

	private void setMessage(final int stringId, final int labelX, final int delay) {
		getString(stringId);
		this.labelX = labelX;
		this.delay = delay;
	}

	/**
	 * The bar fills y 118 to 127. The left arrow (frame 1) is anchored at x 0 and the right arrow
	 * (frame 0) at x 128, both at y 128.
	 */
	private static void drawNavArrows(final boolean left, final boolean right, final boolean showBar) {
		if (showBar) {
			screenGraphics.setColor(3420492);
			screenGraphics.fillRect(0, 118, 128, 10);
		}
		if (left) {
			sprites[1].paintFrame(screenGraphics, 1, 0, 128, 0);
		}
		if (right) {
			sprites[1].paintFrame(screenGraphics, 0, 128, 128, 0);
		}
	}

	private void pulseCursor() {
		// Bounces cursorY between 0 and cursorMax, clamping at each end so that a step that does
		// not divide cursorMax still stops exactly at the bound. For example, max 4 with step 1
		// gives 0,1,2,3,4,3,...
		if (cursorDirDown) {
			cursorY += cursorStep;
			if (cursorY >= cursorMax) {
				cursorY = cursorMax;
				cursorDirDown = false;
			}
		} else {
			cursorY -= cursorStep;
			if (cursorY <= 0) {
				cursorY = 0;
				cursorDirDown = true;
			}
		}
	}

	private void drawCursor(final int centerX, final int baseY) {
		// Centers cursor frame 3 horizontally and lifts it by the current pulse amount.
		final int i1 = centerX - (altFont.getCellX(3) >> 1);
		final int i2 = baseY - cursorY;
		altFont.paintFrame(screenGraphics, 3, i1, i2, 0);
	}

	/**
	 * Expects the rect as {left, top, right, bottom}; all four edges count as inside.
	 */
	private static boolean isPointInRect(final int[] rect, final int px, final int py) {
		final int i1 = rect[0];
		final int i2 = rect[2];
		final int i3 = rect[1];
		final int i4 = rect[3];
		if (px < i1) {
			return false;
		}
		if (px > i2) {
			return false;
		}
		if (py < i3) {
			return false;
		}
		if (py > i4) {
			return false;
		}
		return true;
	}

	/**
	 * Uses the same {left, top, right, bottom} layout as isPointInRect. Rectangles that only share
	 * an edge still count as overlapping.
	 */
	private static boolean rectsOverlap(final int[] rectA, final int[] rectB) {
		final int i1 = rectA[0];
		final int i2 = rectA[1];
		final int i3 = rectA[2];
		final int i4 = rectA[3];
		final int i5 = rectB[0];
		final int i6 = rectB[1];
		final int i7 = rectB[2];
		final int i8 = rectB[3];
		if (i4 < i6) {
			return false;
		}
		if (i2 > i8) {
			return false;
		}
		if (i3 < i5) {
			return false;
		}
		if (i1 > i7) {
			return false;
		}
		return true;
	}

	private void resetCountdown(final int value) {
		// Uses a default of 800 for columnCount.
		setCountdown(value, 800);
	}

	private void setCountdown(final int start, final int columns) {
		columnCount = columns;
		countdownValue = start;
		countdownStart = start;
	}

	private void showStatusLabel(final int id, final int labelX, final int yPos) {
		levelName = getString(id);
		final short[] lines = font.wrapText(levelName, 120);
		bannerWidth = lines[0];
		// Shift has the lowest precedence here, so the whole sum is halved. For example, 2 lines
		// with a first-module value of 10 gives (20+1-10)>>1 = 5. drawMenuScreen subtracts this
		// from y 42.
		labelOffset = (bannerWidth * font.getFirstModuleFlags()) + (bannerWidth - 1) - font.getFirstModuleFlags() >> 1;
		// The lower option returns 6 and the upper option returns yPos. The cursor starts on the
		// lower option.
		centerX = 6;
		rowCount = yPos;
		flashTimer = 1;
		cursorSprite.setOffset(
				44,
				69
						+ (3 * font.getLineHeight())
						- 2
		);
	}

	private int handleInput(final int key) {
		if (key > 0) {
			// Keys 5 and 18 confirm the choice; keys 1 and 2 move between the two rows. A return
			// of 0 means nothing was chosen yet.
			if (key == 5 || key == 18) {
				if (flashTimer == 0) {
					return rowCount;
				}

				return centerX;
			}
			if (key == 1) {
				flashTimer = 0;
				// Places the cursor just below the first option row, which drawMenuScreen draws at
				// y 69.
				cursorSprite.setOffset(
						44,
						69
								+ (font.getLineHeight())
								- 2
				);
			} else if (key == 2) {
				flashTimer = 1;
				cursorSprite.setOffset(
						44,
						69
								+ (3 * font.getLineHeight())
								- 2
				);
			}
			clearKeys();
			needsRepaint = true;
		}
		cursorSprite.advance(1);
		return 0;
	}

	private void drawMenuScreen() {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 128, 128);
		drawPanel(2, 31, 124, 65);
		font.setPalette(0);
		drawWrappedText(0, levelName, font, 64, 42 - labelOffset, 120, 17);
		final int i1 = 0;
		// State 29 uses string pair 3/4 and every other state uses 15/16. The second row sits two
		// line heights lower, matching the cursor offsets in handleInput.
		if (gameState == 29) {
			font.drawString(screenGraphics, getString(3), 64, 69, 17);
		} else {
			font.drawString(screenGraphics, getString(15), 64, 69, 17);
		}

		final int ip = 69 + (font.getLineHeight() << 1);
		if (gameState == 29) {
			font.drawString(screenGraphics, getString(4), 64, ip, 17);
		} else {
			font.drawString(screenGraphics, getString(16), 64, ip, 17);
		}

		font.setPalette(0);
		cursorSprite.draw();
	}

	private void resetPhase() {
		phaseStart3 = nowMillis;
		durationMs = 600;
		iconSprite = sprites[15];
		displayFlags = 0;
		// Starts with a zero height. Phase 0 then grows the second argument linearly to 74 over
		// durationMs; for example, at 300 of 600 ms it is 37.
		setViewport(110, 0);
	}

	private void loadLevelData(final int[] levelData) {
		dirty2 = true;
		// Each record is five ints: field 0 is a string id, field 3 is the target height, and the
		// last record's field 1 is the rank.
		final int i1 = levelData.length / 5;
		labels = new String[i1];
		currentHeights = new int[i1];
		previousHeights = new int[i1];
		int i2 = 0;
		for (int i3 = 0; i3 < labels.length; i3++) {
			labels[i3] = getString(levelData[i2]);
			currentHeights[i3] = 0;
			previousHeights[i3] = (levelData[i2 + 3]);
			i2 += 5;
		}
		rankValue = levelData[levelData.length - 5 + 1];
		// bestRanks keeps the highest rank seen for the current detailIndex.
		if (bestRanks[detailIndex] < rankValue) {
			bestRanks[detailIndex] = rankValue;
		}

		// Rank bands are below 50, 50-59, 60-74, 75-84 and 85 or more, each mapped to its own
		// string.
		if (rankValue < 50) {
			pendingLabel = getString(8);
		} else if (rankValue < 60 && rankValue >= 50) {
			pendingLabel = getString(24);
		} else if (rankValue < 75 && rankValue >= 60) {
			pendingLabel = getString(5);
		} else if (rankValue < 85 && rankValue >= 75) {
			pendingLabel = getString(21);
		} else {
			pendingLabel = getString(22);
		}

		titleLabel = getString(4);
		phase = 2;
		resetPhase();
		// Must come after resetPhase, which clears displayFlags to 0.
		displayFlags = flagList;
		columnOffset = 0;
		isLoaded = false;
		flags = new boolean[labels.length];
		// A row is the icon cell height plus 2 pixels, and wrapped labels take two rows. The
		// summary label is left out of the scroll height.
		final int i4 = iconSprite.getCellY(0) + 2;
		for (int i5 = 0; i5 < labels.length - 1; i5++) {
			final String str = labels[i5];
			short[] lines;
			final short s1;
			if ((s1 = (lines = font.wrapText(str, 66))[0]) > 1) {
				flags[i5] = true;
				columnOffset += i4;
			}
			columnOffset += i4;
		}

		if (columnOffset > 60) {
			isLoaded = true;
		}

		scrollOffset = 0;
	}

	private void releaseLevelData() {
		iconSprite = null;
		labels = null;
		currentHeights = null;
		previousHeights = null;
		titleLabel = null;
		loadingDone = false;
	}

	private void drawLevelContent() {
		screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
		drawPanel(clipX, clipY, clipWidth - 1, clipHeight - 1);
		if ((displayFlags & flagHint) != 0) {
			// Makes the hint blink by drawing it in palette 0 on every fourth frame and in palette
			// 1 otherwise.
			if (frameCounter2 % 4 == 0) {
				font.setPalette(0);
			} else {
				font.setPalette(1);
			}

			font.drawString(screenGraphics, pendingLabel, 64, clipY + 31, 17);
			font.setPalette(0);
		}

		if ((displayFlags & flagTitle) != 0) {
			font.drawString(screenGraphics, titleLabel, 64, clipY + 12, 3);
		}

		if ((displayFlags & flagList) != 0) {
			final int y1 = clipY + 42;
			for (int i1 = 0; i1 < labels.length; i1++) {
				drawWrappedText(0, labels[i1], font, 64, y1, clipWidth - 10, 17);
				if (dirty2 && i1 == labels.length - 2) {

				}
			}
		}
		if ((displayFlags & flagScore) != 0) {
			final int i2 = 0;
			String str;
			// Mode 0 shows the plain count, mode 1 adds an "x" prefix, and any other mode shows
			// "--".
			switch (scoreMode) {
				case 0:
					str = new StringBuffer().append(scoreCounter).append("").toString();
					break;
				case 1:
					str = new StringBuffer().append("x").append(scoreCounter).toString();
					break;
				default:
					str = "--";

			}
			font.drawString(screenGraphics, str, clipX + 35, clipY + 60, 24);
		}
		if ((displayFlags & flagBars) != 0) {
			int x3 = clipX + 55;
			int y1 = clipY + 60;
			if (dirty2) {
				y1 += 10;
			}

			for (int i3 = 0; i3 < currentHeights.length; i3++) {
				final int i4 = currentHeights[i3];

				for (int i5 = 0; i5 < 3; i5++) {
					// Slot i5 is filled (frame 0) when it lies below the row's height, and drawn
					// empty (frame 1) otherwise.
					if (i5 < i4) {
						iconSprite.paintFrame(screenGraphics, 0, x3, y1, 0);
					} else {
						iconSprite.paintFrame(screenGraphics, 1, x3, y1, 0);
					}

					x3 += 10;
				}

				x3 = clipX + 55 - 20;
				if (dirty2 && i3 == currentHeights.length - 2) {

				}
			}
		}

		screenGraphics.setClip(0, 0, 128, 128);
	}

	private void drawGameScreen() {
		if (dirty2) {
			final int i1 = iconSprite.getCellY(0) + 2;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, 5);
			drawPanel(10, 2, 114, 116);
			if ((displayFlags & flagRanks) != 0) {
				font.drawString(screenGraphics, titleLabel, 64, 10, 17);
				font.drawString(screenGraphics, new StringBuffer().append("").append(rankValue).toString(), 64, 21, 17);
				final int j1 = 0;
				font.drawString(screenGraphics, pendingLabel, 64, 35, 17);
			}

			// The list window spans y 45 to 104, the same 60 pixels used for the scroll threshold
			// in loadLevelData.
			screenGraphics.setClip(0, 45, 128, 60);
			if ((displayFlags & flagList) != 0) {
				final int j2 = 0;
				int i2 = 48 + scrollOffset;
				for (int i3 = 0; i3 < labels.length - 1; i3++) {
					font.setLineGap(2);
					drawWrappedText(0, labels[i3], font, 15, i2, 66, 20);
					if (flags[i3]) {
						i2 += i1;
					}
					i2 += i1;
				}

			}

			if ((displayFlags & flagBars) != 0) {
				for (int i3 = 0; i3 < 3; i3++) {
					int i4;
					// Three icon columns run right to left at x 104, 94 and 84. Column i3 is
					// filled for rows whose height exceeds i3.
					final int i5 = i4 = 104 - i3 * 10;
					int i6 = 48 + scrollOffset;
					for (int i7 = 0; i7 < currentHeights.length - 1; i7++) {
						if (i3 < currentHeights[i7]) {
							iconSprite.paintFrame(screenGraphics, 0, i4, i6, 0);
						} else {
							iconSprite.paintFrame(screenGraphics, 1, i4, i6, 0);
						}

						i4 = i5;
						if (flags[i7]) {
							i6 += i1 << 1;
						} else {
							i6 += i1;
						}

					}

				}

			}

			screenGraphics.setClip(0, 0, 128, 128);
			if (isLoaded) {
				screenGraphics.setColor(10952485);
				screenGraphics.fillRect(117, 52, 2, 45);
				screenGraphics.setColor(16082446);
				// Places the thumb within 0 to 40 pixels below y 52, using 14-bit fixed point to
				// keep the precision. For example, columnOffset 100 and scrollOffset -20 give 20.
				// isLoaded guarantees columnOffset > 60, so the divisor is positive.
				final int i2 = (-scrollOffset << 14) / (columnOffset - 60) * 40 >> 14;
				screenGraphics.fillRect(116, i2 + 52, 4, 5);
				screenGraphics.fillTriangle(118, 46, 113, 51, 122, 51);
				screenGraphics.fillTriangle(118, 102, 114, 98, 122, 98);
			}

		} else {
			drawLevelContent();
		}

		drawCursor(64, 118);
	}

	private boolean updateState() {
		// Keys 11 and 5 skip ahead. In phase 5 they either finish (return true) or, on the final
		// level, start the phase-6 intro. In earlier phases they jump straight to the end state
		// with full flags and heights.
		if (isKeyJustPressed(11) || isKeyJustPressed(5)) {
			if (phase == 5) {
				if (levelIndex == enemyDefs.length - 2) {
					introDone = true;
					menuSelection2 = 0;
					menuTimer = 64;
					phase = 6;
					introStart = nowMillis;
				} else {
					return true;
				}
			}

			if (phase != 6) {
				if (dirty2) {
					displayFlags = flagTitle | flagList | flagBars | flagRanks;
				} else {
					displayFlags = flagTitle | flagList | flagScore | flagBars | flagHint;
					scoreCounter = maxScore;
					setViewport(110, 74);
				}

				for (int i1 = 0; i1 < currentHeights.length; i1++) {
					currentHeights[i1] = previousHeights[i1] + 1;
				}

				phase = 5;
			}
		}

		boolean flag;
		switch (phase) {
			case 0: {
				final int i1;
				// Phase 0 grows the viewport over durationMs and then starts the score count-up.
				if ((i1 = (int) (nowMillis - phaseStart3)) >= durationMs) {
					setViewport(110, 74);
					flag = true;
				} else {
					setViewport(i1 * 0 / durationMs + 110, i1 * 74 / durationMs + 0);
					flag = false;
				}

				if (flag) {
					phase = 1;
					// The count-up takes 40 ms per point; for example, maxScore 25 lasts 1000 ms
					// and shows 12 at 500 ms.
					durationMs = 40 * maxScore;
					displayFlags = flagTitle | flagList | flagScore;
					phaseStart3 = nowMillis;
				}
				break;
			}
			case 1: {
				final int i2;
				if ((i2 = (int) (nowMillis - phaseStart3)) >= durationMs) {
					scoreCounter = maxScore;
					flag = true;
				} else {
					scoreCounter = maxScore * i2 / durationMs;
					flag = false;
				}

				if (flag) {
					phase = 3;
					phaseStart3 = nowMillis;
					// The bar animation is given 600 ms for each step of the first row's target
					// plus one.
					durationMs = 600 * (previousHeights[0] + 1);
					displayFlags |= flagBars;
				}
				break;
			}
			case 2:
				phase = 3;
				durationMs = 1800;
				displayFlags = flagTitle | flagList | flagBars;
				phaseStart3 = nowMillis;
				break;
			case 3:
				// When dirty2 is set, the summary row is left out here and animated on its own in
				// phase 4, after the rank is revealed.
				if (smoothHeights(0, dirty2 ? currentHeights.length - 1 : currentHeights.length)) {
					if (dirty2) {
						displayFlags |= flagRanks;
						phaseStart3 = nowMillis;
						durationMs = 1800;
						phase = 4;
					} else {
						displayFlags |= flagHint;
						phase = 5;
					}

				}
				break;
			case 4:
				if (smoothHeights(currentHeights.length - 1, currentHeights.length)) {
					phase = 5;
				}
				break;
			case 6:
				updateFrameRate();
				if (introDone) {
					break;
				}
				// Phase 6 reports completion as soon as introDone is cleared.
				return true;
			default:
				break;
		}

		// Keys 1 and 2 scroll by 5 pixels, clamped to the range described at scrollOffset. A true
		// return from this method means the results sequence is finished.
		if (isKeyDown(1) && isLoaded) {
			scrollOffset += 5;
			if (scrollOffset > 0) {
				scrollOffset = 0;
			}
		}

		if (isKeyDown(2) && isLoaded) {
			scrollOffset -= 5;
			if (scrollOffset < -(columnOffset - 60)) {
				scrollOffset = -(columnOffset - 60);
			}
		}

		return false;
	}

}
