/*
 * Turns pointer presses, releases and drags into key events or raw touch coordinates, runs a
 * horizontally scrolling item carousel, draws a rounded hint box with an animated cursor, stores
 * settings and progress in a record store, and starts music tracks. The carousel methods share
 * scrollOffset, scrollTarget, firstVisible, hoverY and pickFlags. initCarousel must run after
 * itemIds or itemCount change, so that pickFlags and scrollOffset match the list before
 * updateCarousel and drawCarousel use them. Touch state lives in static fields that the pointer
 * callbacks write and clearTouch resets to -1. saveState, loadState and resetState share one byte
 * layout taken from SaveLayout.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
	private int[] frameIds2;
	private int selectedIndex;  
	private int tickCount;
	private boolean active;
	private Image backgroundImage;
	private int[] row1Ids;
	private int[] cellMap;
	private int[] altData;
	private int[] groupIds3;
	private int[] partRows;
	private int[] bonusValues;
	private int[] menuResults;
	private boolean paused;
	private Sprite titleFont;
	private int menuX;
	private int counter2;
	private int missCount;
	private int altEvent;
	private int pendingCount;
	private int confirmChoice;
	private int cursorWidth;
	private int cursorHeight;
	private boolean autoAim;
	private int collisionMask;
	private static int[] gameStates;
	private int[] arrayB;
	private int difficulty;
	private String messageText;
	private boolean boardDirty;
	private boolean isJumping;
	private boolean dirty;
	private int bestTime;
	private int[] lockedIds;
	private int delayTicks;
	private long deadlineMillis;
	private byte[] resultBytes;
	private int[] bestScores;
	private int[][] levelData;
	private int freeEntry;
	private int[][] entityLinks;
	private boolean dirty2;
	private boolean[] flags;
	private int boardX;
	private int boardY;

	private Cursor cardSprite;
	private int boardOffsetY;
	private Cursor itemIcon;
	private Cursor itemIcon2;
	private int hitMargin;
	private int[][] enemySpawnTable;
	private int[][] bossSpawnTable;
	private boolean finished2;
	private boolean hasShape;
	private long insideMillis;
	private long endTime;
	private Cursor[] buttonBars;
	private int[] speedValues;
	private int[] distanceValues;
	private int[] configData;
	private int idleCount;
	private int lives;
	private final int[] powerLevels;
	private int maxLives;
	private int resultCode;
	private int bestScore;
	private int bonusTicks;
	private int cursorFrame3;
	private int cellW;
	/**
	 * Width in pixels of one carousel slot; offsets, arrow positions and scroll steps are all
	 * multiples or halves of it.
	 */
	private int beatLength;
	private int itemHeight;
	/**
	 * Pixels that updateCarousel moves scrollOffset toward scrollTarget on each call.
	 */
	private int pad;
	/**
	 * Horizontal pixel offset of the carousel strip; scrollStep keeps it inside (-beatLength, 0]
	 * by rotating firstVisible.
	 */
	private int scrollOffset;
	private int scrollTarget;
	/**
	 * Index into itemIds of the item the carousel currently selects; updateCarousel sets it and
	 * removes that item on action 5.
	 */
	private int ptrIdx;
	private int[] itemIds;
	private int itemCount;
	/**
	 * Maps each carousel slot to an index in itemIds; initCarousel fills hoverY entries, wrapping
	 * past itemCount back to 0.
	 */
	private int[] pickFlags;
	private int firstVisible;
	/**
	 * Number of carousel slots, set by initCarousel from roundUpToBeat(itemCount).
	 */
	private int hoverY;
	private Image backgroundImage2;
	private boolean[] levelCleared;
	private int maxLevelUnlocked;
	private int confirmedIndex;
	private static int[] thresholds;
	private int needsReset;
	private int difficulty2;
	private int savedSelectionCopy;
	private int fadeStep;
	private int[] levelCoords;
	private Sprite hintSprite;
	private Cursor hudCursor;

	private static int pointerX;
	private static int pointerY;
	private static boolean pointerDown;

	private Cursor cursorSprite;
	/**
	 * A value of -1 means no touch. touchX/Y follow presses and drags, releaseX/Y the last
	 * release, dragX/Y the last press or drag outside the on-screen controls, and hasTouchX/Y the
	 * latest point of any kind.
	 */
	private static int touchX, touchY, releaseX, releaseY, dragX, dragY, hasTouchX, hasTouchY;

	private boolean released;
	private static int pointerSelection;

	private int screenWidth;
	private int screenHeight;

	private boolean dirty3;
	private int saveVersion;
	private String message;

	private boolean firstRun;
	private static Sprite[] sprites;
	private boolean soundOn;
	private boolean debugMode;

	private String landscapeLabel;
	private Image backgroundImage3;

	/**
	 * Pixels cut from the bottom of each slot in checkSlotTap; 27 when selectedIndex is 8,
	 * otherwise 0.
	 */
	private static int keyOffset;
	/**
	 * Track that playTrack last started, or -1 after it stopped all sounds.
	 */
	private static int activeSoundId;
	private void initCarousel() {
		hoverY = roundUpToBeat(itemCount);
		int f = 0;
		// Folds whole slots out of scrollOffset into a starting item f, rounding up when the
		// offset is positive. With beatLength 40, an offset of 90 folds 3 slots back, giving f
		// itemCount - 3 (wrapped) and offset -30; an
		// offset of -90 gives f 2 and offset -10.
		if (hoverY != 1) {
			f = GameCanvas.abs(scrollOffset) / beatLength;
			if (scrollOffset > 0) {
				if (scrollOffset % beatLength != 0)
					f++;
				scrollOffset -= f * beatLength;
				if (itemCount > 0)
					f = (itemCount - f % itemCount) % itemCount;
			} else {
				scrollOffset += f * beatLength;
			}
		}
		// Slot 0 gets item f and each later slot the next item, wrapping to 0; with itemCount 3,
		// hoverY 3 and f 2 this gives 2, 0, 1.
		int f2 = f;
		for (int i = 0; i < hoverY; i++) {
			pickFlags[i] = f2;
			f2++;
			if (f2 >= itemCount)
				f2 = 0;
		}
		// pickFlags[0] now holds the leftmost item, so drawing restarts from slot 0.
		firstVisible = 0;
	}

	private void scrollStep() {
		// Shifts at most one slot per call. scrollTarget moves by the same amount, so the distance
		// still to scroll is unchanged. With beatLength 40, an offset of -45 becomes -5 and
		// firstVisible advances by one.
		if (scrollOffset <= -beatLength) { 
			scrollOffset += beatLength; 
			scrollTarget += beatLength;
			firstVisible++;
			if (firstVisible == hoverY)
				firstVisible = 0;
			
			return;
		} else if (scrollOffset > 0) {			
			
			// A positive offset means the strip moved right, so the previous slot becomes leftmost
			// and firstVisible wraps from 0 to hoverY - 1.
			scrollOffset -= beatLength;
			scrollTarget -= beatLength;
			firstVisible--;
			if (firstVisible < 0)
				firstVisible = hoverY - 1;

		}
	}

	private void drawCarousel() {
		// Nothing is drawn for an empty list.
		if (itemCount == 0)
			return;
		
		int sy = cellW;
		// Anchor 20 is TOP | LEFT in MIDP Graphics; the background sits just below the top line
		// drawn at cellW.
		GameCanvas.graphics.drawImage(backgroundImage2, 0, sy + 1, 20);
		GameCanvas.setColor(0);
		GameCanvas.drawLine(0, sy, screenWidth, sy);
		GameCanvas.drawLine(0, sy + itemHeight, screenWidth, sy + itemHeight);

		GameScreen screen = this;


		int offset = screen.scrollOffset;
		int offY = screen.cellW;
		int index = screen.firstVisible;
		// Each slot is painted centred in its beatLength-wide cell, starting at scrollOffset and
		// walking pickFlags from firstVisible with wrap-around.
		for (int i = 0; i < screen.hoverY; i++) {
			int i2 = screen.pickFlags[index];
			Sprite sprite;
			(sprite = sprites[screen.itemIds[i2]]).paintFrame(GameCanvas.graphics, 0, offset + (screen.beatLength >> 1), offY + (screen.itemHeight >> 1), 0);
			offset += screen.beatLength;
			index++;
			if (index == screen.hoverY)
				index = 0;

		}

		// Shift binds looser than minus, so these are (screenWidth - beatLength) / 2 and so on.
		// With screenWidth 240 and beatLength 40 the arrows sit at 100 and 140 and the score bar
		// at 120.
		int i4 = screenWidth - beatLength >> 1;
		int i5 = screenWidth + beatLength >> 1;
		int i6 = screenWidth >> 1;
		int i7 = sy + (itemHeight >> 1);
		// Arrows appear only when there is more than one slot to scroll through.
		if (hoverY > 1) {
			drawLeftArrow(i4, i7);
			drawRightArrow(i5, i7);
		}
		drawScoreBar(i6, sy);
	}

	private int updateCarousel(int i) {
		// Moves scrollOffset toward scrollTarget by pad and clamps it so it never overshoots, then
		// lets scrollStep renormalise it. Action codes come from i, or from collisionMask when
		// autoAim is set.
		if (scrollOffset != scrollTarget) {
			if (scrollTarget - scrollOffset < 0) {
				scrollOffset -= pad;
				if (scrollOffset < scrollTarget)
					scrollOffset = scrollTarget;
				if (hoverY > 1)
					scrollStep();
			} else {
				scrollOffset += pad;
				if (scrollOffset > scrollTarget)
					scrollOffset = scrollTarget;
				if (hoverY > 1)
					scrollStep();
			}
		}

		if (autoAim)
			i = collisionMask;

		if (i == 5) {
			// Take the selected item out of the list and return its id
			i = 0;
			int i2 = itemIds[ptrIdx];
			GameScreen game = this;
			int i3 = 0;
			int i4;
			// Removes the selected entry by shifting later ids left and writing -1 into the freed
			// last slot. For itemIds {7, 8, 9} with ptrIdx 1 this leaves {7, 9, -1}, count 2, and
			// returns 8.
			for (i4 = ptrIdx; i4 < game.itemCount - 1; i4++) {
				game.itemIds[i4] = game.itemIds[i4 + 1];
			}
			game.itemIds[i4] = -1;
			game.itemCount--;
			// Keeps ptrIdx on the new last item; if the list becomes empty it drops to -1.
			if (game.ptrIdx > game.itemCount - 1)
				game.ptrIdx = game.itemCount - 1;
			game.initCarousel();
			game.scrollTarget = game.carouselOffset(game.ptrIdx);
			return i2;
		} else if (hoverY > 1) {
			// Action 3 scrolls the strip one slot right and action 4 one slot left, through
			// scrollTarget only; the movement itself happens over later calls.
			if (i == 3)
				scrollTarget += beatLength;
			if (i == 4)
				scrollTarget -= beatLength;


			int i5 = firstVisible;
			// The selection is the slot about half a screen of slots right of firstVisible. With
			// screenWidth 240 and beatLength 40 there are 6 slots across, so it steps 3 slots with
			// wrap-around.
			int i6 = screenWidth / beatLength;
			for (int i7 = 0; i7 < i6 >> 1; i7++) {
				i5++;
				if (i5 == hoverY)
					i5 = 0;

			}
			if (scrollOffset < 0) {
				if (i5 == hoverY)
					i5 = 0;
				this.ptrIdx = pickFlags[i5];
			} else {
				this.ptrIdx = pickFlags[i5];
			}
		}
		// -1 tells the caller that nothing was taken out.
		return -1;
	}

	/**
	 * Offset that centres item i on screen. With screenWidth 240 and beatLength 40, item 0 gives
	 * 100, so its cell spans 100 to 140 around the centre 120; item 2 gives 20.
	 */
	private int carouselOffset(int i) {
		return (screenWidth + beatLength >> 1) - (i + 1) * beatLength;
	}

	/**
	 * Both cursors share sprites[4] with different animations; pointerDown is cleared so a stale
	 * press is not carried over.
	 */
	private void initSprites() {
		hintSprite = sprites[82];
		hudCursor = new Cursor(sprites[4], 0, 0);
		hudCursor.setAnimation(5, -1);
		cursorSprite = new Cursor(sprites[4], 0, 0);
		cursorSprite.setAnimation(7, 1);
		pointerDown = false;
	}

	private void drawItemBox(Sprite sprite, int i, int sx, int sy, int i4, int i5) {
		short[] v;
		// Text wraps to the box width minus the padding i5; the box height is the line count times
		// line height plus spacing, plus i5.
		short lines = (v = sprite.wrapText(this.getString(i), i4 - i5))[0];
		int s = lines * (sprite.getLineHeight() + sprite.getLineSpacing());
		int k = sx + (i5 >> 1);
		int l = sy + (i5 >> 1);
		sprite.updateStringSize(this.getString(i));
		// A single short line is centred horizontally
		if (lines == 1 && Sprite.getStringWidth() < i4 - i5) {
			int i2;
			k = sx + (i5 >> 1) + (i4 - i5 - (i2 = Sprite.getStringWidth()) >> 1);
		}


		int x, y, w, h;
		x = sx;
		y = sy;
		w = i4;
		h = (s + i5);
		// Colours are given as packed decimal RGB values.
		GameCanvas.graphics.setColor(15853516);
		GameCanvas.fillRoundRect(x, y, w, h, 20, 20);
		GameCanvas.graphics.setColor(9849110);
		GameCanvas.drawRoundRect(x, y, w, h, 20, 20);
		drawWrappedText(this.getString(i), sprite, k, l, (w - i5), 0);
		hintSprite.paintFrame(GameCanvas.graphics, 0, sx + (w - i5) >> 1, sy + h, 0);
		// Advances the cursor animation one step on every draw and places it 35 pixels in from the
		// right edge, below the box.
		hudCursor.update(1);
		int y2 = sy + h;
		int h2 = hudCursor.getSprite().getFrameHeight(18);
		// Put the cursor above the box when it would run off the bottom
		if (sy + h + h2 > screenHeight - 15) {
			y2 = sy - h2;
		}
		hudCursor.setPosition(sx + i4 - 35, y2);
		
		hudCursor.render();
		
	}

	/**
	 * Edges count as inside.
	 */
	private static boolean pointInRect(int px, int py, int x, int y, int width,
			int height) {
		return px >= x && py >= y && px <= x + width && py <= y + height;
	}

	/**
	 * The area's left x is boxW and its top y is boxH; its width is boxHeight and its height is
	 * borderW, split into borderH equal slots.
	 */
	private boolean checkSlotTap(int x, int y, int boxW, int boxH,
			int boxHeight, int borderW, int borderH) {
		
		
		if (selectedIndex == 8) {
			keyOffset = 27;
		} else
			keyOffset = 0;
		
		
		if (pointInRect(x, y, boxW, boxH, boxHeight, borderW)) {
			// Slot height is borderW / borderH. A tap counts only when it lands above the bottom
			// keyOffset pixels of its slot. With boxH 100, borderW 200 and borderH 5, slots are 40
			// high; y 190 gives slot 2, accepted while 90 < 120 - keyOffset.
			int eachBox = (y - boxH) / (borderW / borderH);
			if ((y - boxH) < (eachBox + 1) * (borderW / borderH)
					- keyOffset) {
				pointerSelection = eachBox;
				// A tap exactly on the bottom edge computes slot borderH, which is pulled back to
				// the last slot.
				if (pointerSelection == borderH) {
					pointerSelection--;
				}
				System.out.println("m_pointerCrtSelection:"
						+ pointerSelection);
				return true;
			} else
				return false;

		}
		return false;
	}

	private static void clearTouch() {
		touchX = touchY = releaseX = releaseY = dragX = dragY = hasTouchX = hasTouchY = -1;
	}

	/**
	 * Fixed screen rectangles for the on-screen controls. Bounds are exclusive, so a point on an
	 * edge matches none of them and is handled as a raw touch.
	 */
	private static boolean inBackButtonArea(int x, int y) {
		return (x > 0) && (x < 40) && (y > 230) && (y < 260);
	}

	private static boolean inFireButtonArea(int x, int y) {
		return (x > 200) && (x < 240) && (y > 237) && (y < 260);
	}

	private static boolean inUpButtonArea(int x, int y) {
		return (x > 60) && (x < 118) && (y > 260) && (y < 302);
	}

	private static boolean inDownButtonArea(int x, int y) {
		return (x > 60) && (x < 118) && (y > 306) && (y < 350);
	}

	private static boolean inLeftArrowArea(int x, int y) {
		return (x > 0) && (x < 57) && (y > 306) && (y < 350);
	}

	private static boolean inRightArrowArea(int x, int y) {
		return (x > 120) && (x < 179) && (y > 306) && (y < 350);
	}

	private static boolean inKeyTopLeftArea(int x, int y) {
		return (x > 0) && (x < 57) && (y > 260) && (y < 302);
	}

	private static boolean inKeyTopRightArea(int x, int y) {
		return (x > 182) && (x < 240) && (y > 260) && (y < 302);
	}

	private static boolean inKeyBottomRightArea(int x, int y) {
		return (x > 182) && (x < 240) && (y > 306) && (y < 350);
	}

	/**
	 * Dialogs always sees the press. With selectedIndex 7 only pointerX/Y are recorded and no
	 * control mapping is done.
	 */
	protected final void pointerPressed(int x, int y) {
		pointerDown = true;
		pointerX = x;
		pointerY = y;
		Dialogs.onPointerPressed(x, y);
		
		if (selectedIndex == 7) { 
			return;
		}
		
		// The first control area that contains the point becomes a keyPressed with its code, and
		// touch state is cleared so game logic does not also see it as a raw touch.
		if (inBackButtonArea(x, y) || inKeyTopLeftArea(x, y)) {
			((GameCanvas) GameScreen.this).keyPressed(SoftKeys.LEFT);
			clearTouch();
			return;
		}

		if (inFireButtonArea(x, y) || inKeyTopRightArea(x, y)) {
			((GameCanvas) GameScreen.this).keyPressed(SoftKeys.RIGHT);
			clearTouch();
			return;
		}

		if (inUpButtonArea(x, y)) {
			((GameCanvas) GameScreen.this).keyPressed(KeyCodes.UP);

			clearTouch();
			return;
		}

		if (inDownButtonArea(x, y)) {
			((GameCanvas) GameScreen.this).keyPressed(KeyCodes.DOWN);

			clearTouch();
			return;

		}

		if (inLeftArrowArea(x, y)) {
			((GameCanvas) GameScreen.this).keyPressed(KeyCodes.LEFT);

			clearTouch();
			return;

		}

		if (inRightArrowArea(x, y)) {
			((GameCanvas) GameScreen.this).keyPressed(KeyCodes.RIGHT);

			clearTouch();
			return;

		}

		if (inKeyBottomRightArea(x, y)) {
			((GameCanvas) GameScreen.this).keyPressed(KeyCodes.SELECT);

			clearTouch();
			return;

		}

		// Outside every control, the point starts a raw touch: press, drag and latest positions
		// all take it, and releaseX/Y keep their old values.
		released = false;
		System.out.println("Pointer pressed ");
		touchX = x;
		touchY = y;
		dragX = x;
		dragY = y;

		hasTouchX = x;
		hasTouchY = y;
	}

	protected final void pointerReleased(int x, int y) {
		Dialogs.onPointerReleased(x, y);

		// Releases over a control send the matching keyReleased, pairing with pointerPressed.
		// Unlike pointerPressed, this runs whatever selectedIndex is.
		if (inBackButtonArea(x, y) || inKeyTopLeftArea(x, y)) {
			((GameCanvas) GameScreen.this).keyReleased(SoftKeys.LEFT);
			clearTouch();
			return;
		}

		if (inFireButtonArea(x, y) || inKeyTopRightArea(x, y)) {
			((GameCanvas) GameScreen.this).keyReleased(SoftKeys.RIGHT);
			clearTouch();
			return;
		}

		if (inUpButtonArea(x, y)) {
			((GameCanvas) GameScreen.this).keyReleased(KeyCodes.UP);

			clearTouch();
			return;
		}

		if (inDownButtonArea(x, y)) {
			((GameCanvas) GameScreen.this).keyReleased(KeyCodes.DOWN);

			clearTouch();
			return;
		}

		if (inLeftArrowArea(x, y)) {
			((GameCanvas) GameScreen.this).keyReleased(KeyCodes.LEFT);

			clearTouch();
			return;
		}

		if (inRightArrowArea(x, y)) {
			((GameCanvas) GameScreen.this).keyReleased(KeyCodes.RIGHT);

			clearTouch();
			return;
		}

		if (inKeyBottomRightArea(x, y)) {
			((GameCanvas) GameScreen.this).keyReleased(KeyCodes.SELECT);
			clearTouch();
			return;
		}

		// releaseX is printed before it is updated, so it shows the previous release.
		System.out.println(" PX == " + touchX + " RX == " + releaseX);

		released = true;
		System.out.println(" pointer released");
		releaseX = x;
		releaseY = y;

		hasTouchX = x;
		hasTouchY = y;
	}

	/**
	 * touchX/Y follow every drag, even over a control; drags never produce key events.
	 */
	protected final void pointerDragged(int x, int y) {
		released = false;
		touchX = x;
		touchY = y;
		Dialogs.onPointerDragged(x, y);

		if (inBackButtonArea(x, y) || inFireButtonArea(x, y) || inUpButtonArea(x, y)
				|| inLeftArrowArea(x, y) || inRightArrowArea(x, y) || inDownButtonArea(x, y)
				|| inKeyTopLeftArea(x, y) || inKeyTopRightArea(x, y) || inKeyBottomRightArea(x, y)) {
			return;
		}

		// Only drags outside all control areas update dragX/Y and hasTouchX/Y.
		dragX = x;
		dragY = y;

		hasTouchX = x;
		hasTouchY = y;
	}

	public GameScreen(Object o1, Object o2) {
		super(o1, o2);
		frameIds2 = new int[] { 222, 223, 224, 225, 226, 227, 228 };
		selectedIndex = -1;
		active = true;
		int[] array = { 10, 14 };
		row1Ids = new int[] { 0, 1, 2, 3, 5 };
		cellMap = new int[] { 22, 23 };
		altData = new int[] { 17, 19, 15, 16, 18, 0, 1, 2, 3, 4 };
		groupIds3 = new int[] { 1, 26, 60, 63, 34, 62, 82 };
		partRows = new int[0];
		bonusValues = new int[] { 0, 1, 5, 3, 4 };
		menuResults = new int[] { 6, 7, 8, 9, 10 };
		paused = false;
		char[] array2 = { 'A', 'B', 'C', 'D', 'E', 'F' };
		arrayB = new int[] { 26, 61, 62, 82 };
		difficulty = 0;
		lockedIds = new int[] { 34 };
		delayTicks = 0;
		freeEntry = 0;
		dirty2 = false;
		boardX = 190;
		boardY = 106;
		hitMargin = 0;
		// Every row has an even number of entries.
		enemySpawnTable = new int[][] { { 0, 4000, 2, 13000, 0, 2000 },
				{ 0, 3000, 2, 5000, 1, 6000, 2, 2000, 0, 2000 },
				{ 0, 2000, 1, 3000, 0, 2000, 2, 4000, 1, 3000, 0, 2000 },
				{ 0, 3000, 1, 4000, 2, 6000, 0, 2000, 1, 2000 },
				{ 0, 1000, 2, 5000, 0, 6000, 1, 2000, 2, 3000 },
				{ 0, 3000, 1, 5000, 2, 3000, 0, 5000, 2, 1000 } };
		bossSpawnTable = new int[][] { new int[0], new int[0], new int[0], new int[0], new int[0], new int[0] };
		finished2 = false;
		hasShape = true;
		insideMillis = 0L;
		endTime = 0L;
		speedValues = new int[] { 30, 60, 90 };
		distanceValues = new int[] { 90, 80, 75 };
		configData = new int[] { 0, 3000, 1, 4000, 2, 4000, 0, 3000, 2, 5000, 0, 2000 };
		idleCount = 0;
		lives = 0;
		powerLevels = new int[] { 2, 2, 3, 3, 4, 6, 8, 8 };
		maxLives = 6;
		resultCode = 0;
		bestScore = 30;
		bonusTicks = 0;
		levelCleared = new boolean[] { false, false, false, false, false, false,false };
		
		
		
		
		maxLevelUnlocked = 0;
		confirmedIndex = 0;
		difficulty2 = 2;
		savedSelectionCopy = 80;
		fadeStep = 80;
		levelCoords = new int[] { 153, 159, 164, 170, 176, 182, 188 };
		released = false;
		dirty3 = false;
		saveVersion = 0;
		message = null;
		debugMode = false;
		landscapeLabel = "empty";
		
		setFullScreenMode(true);

		System.out.println("Fonts Loaded..............");
		
		// If anything here throws, landscapeLabel may stay "empty" and backgroundImage3 stays
		// null; the exception is dropped.
		try {
			this.initSprites2();
			landscapeLabel = getString(7);
			System.out.println("landscape mess" + landscapeLabel);
			backgroundImage3 = Image.createImage("/dpad_i900.PNG");
		} catch (Exception e) {
		}
	}

	/**
	 * Sounds stop before the canvas is hidden.
	 */
	public final void hideNotify() {
		Cursor.stopAllSounds();
		super.hideNotify();
	}

	/**
	 * Sound channel 0 resumes only after the canvas has run its own resume handling.
	 */
	public final void showNotify() {
		super.showNotify();
		GameCanvas.onResume();
		Cursor.resumeSound(0);
	}

	/**
	 * Writes a fresh SaveLayout.SIZE record. One-byte fields are read back signed by loadState, so
	 * only values from -128 to 127 survive a round trip.
	 */
	private void saveState() {
		byte[] dat = new byte[SaveLayout.SIZE];
		// Header
		dat[0] = (byte) saveVersion; // ver
		dat[1] = (byte) (this.soundOn ? 1 : 0); // sound on
		dat[2] = (byte) (this.active ? 1 : 0);
		dat[3] = (byte) Cursor.volume; // volume
		dat[5] = (byte) maxLevelUnlocked;
		// dat[4] is not written

		// Per-level values, stored backwards
		for (int i = 0; i < thresholds.length; i++) {
			// thresholds[0] sits at THRESHOLDS_OFFSET and each later entry one byte lower.
			dat[SaveLayout.THRESHOLDS_OFFSET - i] = (byte) thresholds[i];
		}

		// Reset flag
		dat[SaveLayout.RESET_FLAG_OFFSET] = (byte) needsReset;

		// Result bytes
		System.arraycopy(resultBytes, 0, dat, SaveLayout.RESULTS_OFFSET, 33);

		// Best scores, two bytes each
		for (int i = 0; i < bestScores.length; i++) {
			// Low byte first: a score of 300 is stored as 44 then 1, so only the low 16 bits are
			// kept.
			final int off = SaveLayout.BEST_SCORES_OFFSET + i * 2;
			dat[off] = (byte) bestScores[i];
			dat[off + 1] = (byte) ((bestScores[i] >> 8) & 0xFF);
		}

		// Write game states
		for (int i = 0; i < 20; i++) {
			dat[SaveLayout.GAME_STATES_OFFSET + i] = (byte) gameStates[i];
		}
		GameCanvas.saveRecord("GloftMYCC", dat);
	}

	private void loadState() {
		byte[] dat = GameCanvas.loadRecord("GloftMYCC");
		// A missing record means a first run: defaults are set and saved at once, so the next load
		// finds a record.
		if (dat == null) {

			// initial states
			saveVersion = 0;
			this.active = true;
			this.firstRun = true;
			this.soundOn = false;
			Cursor.setVolume(100);
			for (int i = 0; i < resultBytes.length; i++) {
				resultBytes[i] = -1;
				bestScores[i] = 0;
			}
			for (int i = 0; i < 20; i++) {
				gameStates[i] = 0;
			}
			// Save init states
			saveState();

		} else {

			saveVersion = dat[0];
			soundOn = (dat[1] == 1);
			this.active = (dat[2] == 1);
			Cursor.setVolume(dat[3]);
			maxLevelUnlocked = dat[5];

			// Per-level values, stored backwards
			for (int i = 0; i < thresholds.length; i++) {
				thresholds[i] = dat[SaveLayout.THRESHOLDS_OFFSET - i];
			}

			needsReset = dat[SaveLayout.RESET_FLAG_OFFSET];

			// Result bytes
			System.arraycopy(dat, SaveLayout.RESULTS_OFFSET, resultBytes, 0, 33);

			// Best scores, two bytes each
			for (int i = 0; i < bestScores.length; i++) {
				final int off = SaveLayout.BEST_SCORES_OFFSET + i * 2;
				// Masking keeps the low byte unsigned and the high byte in bits 8 to 15, so bytes
				// 44 and 1 rebuild 44 + 256 = 300.
				int score = (((int) dat[off] & 0xFF));
						score += ((((int) dat[off + 1]) << 8) & 0xFF00);
				bestScores[i] = score;
			}

			// Read game states
			for (int i = 0; i < 20; i++) {
				gameStates[i] = dat[SaveLayout.GAME_STATES_OFFSET + i];
			}

		}

		// Unlock level accordingly
		if (maxLevelUnlocked >= levelCleared.length) {
			maxLevelUnlocked = levelCleared.length - 1;
		}

		for (int i = 0; i <= maxLevelUnlocked; i++) {
			levelCleared[i] = true;
			
		}

		// A zero stored value for the highest unlocked level raises needsReset.
		if (thresholds[maxLevelUnlocked] == 0) {
			needsReset = 1;
		}

	}

	/**
	 * Keeps the header settings and result bytes, but writes the unlocked level, per-level values,
	 * reset flag and best scores as zero, then clears gameStates in memory.
	 */
	private void resetState() {
		byte[] dat = new byte[SaveLayout.SIZE];
		// Header
		dat[0] = (byte) saveVersion;
		dat[1] = (byte) (this.soundOn ? 1: 0);
		dat[2] = (byte) (this.active ? 1 : 0);
		dat[3] = (byte) Cursor.volume;

		dat[5] = 0;

		// Clear per-level values as well
		for (int i = 0; i < thresholds.length; i++) {
			dat[SaveLayout.THRESHOLDS_OFFSET - i] = 0;

		}

		// Write flag
		dat[SaveLayout.RESET_FLAG_OFFSET] = 0;

		// Result bytes
		System.arraycopy(resultBytes, 0, dat, SaveLayout.RESULTS_OFFSET, 33);

		// Best scores, two bytes each
		for (int i = 0; i < bestScores.length; i++) {
			final int off = SaveLayout.BEST_SCORES_OFFSET + i * 2;
			dat[off] = (byte) 0;
			dat[off + 1] = (byte) 0;
		}

		// Clear game states
		for (int i = 0; i < 20; i++) {
			gameStates[i] = 0;
		}

		GameCanvas.saveRecord("GloftMYCC", dat);

		// Lock all levels again
		for (int i = 0; i < levelCleared.length; i++) {
			levelCleared[i] = false;
		}

		try {
			this.loadState();
		} catch (Exception ex) {
		}
	}

	private void playTrack(int unused, int track, int fadeTime, int volume,
			int priorityOrDelay) {
		checkCurrent: {
			// The same track that is still playing on channel 0 is left alone. If it has stopped,
			// the stop step is skipped and it restarts directly.
			if (activeSoundId == track) {
				try {
					// Same track no longer playing: start it again without stopping
					if (!Cursor.isSoundPlaying(0)) {
						break checkCurrent;
					}
					// Already playing this track? Ignore then.
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Make sure everything stops
			Cursor.stopAllSounds();
			// Cleared so the next call for any track starts it, even if sound is off and nothing
			// plays now.
			activeSoundId = -1;
		}

		// Plays only when sound is on, always on channel 0 at volume 100; activeSoundId is updated
		// only when a track actually starts.
		if (soundOn) {
			Cursor.playSound(0, track, fadeTime, 100, 0);
			activeSoundId = track;
		}
	}
	
}
