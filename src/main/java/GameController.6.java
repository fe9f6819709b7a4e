/*
 * Drives the front-end screens of the game: the loading progress view, the main menu, and the
 * results panel shown after a level, plus small shared helpers for geometry, bit flags, timing and
 * tweening. Sprites are loaded on demand from resource "/5" into the static bitmaskArray cache,
 * indexed by resource id, and images from "/6" into imageCache. Each slot stays until
 * releaseSprite clears it. loadLevelData must run before drawScreen or drawResults: it builds the
 * item lists, calls initResults and sets drawFlags, which the draw methods then test bit by bit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController extends ResourceLoader
{
	private int[] weaponItemIds = {37, 38, 39, 40, 41, 42, 43};
	private int[] waveTable;
	private int[] spawnTable;
	private int[] pathTable;
	private int labelOffset;
	private int[] tileTable;
	private int[] mapTable;
	private int mapColumns;
	private int mapRows;
	private int viewX;
	private int viewY;
	private SoundPlayer cursor;
	private int money;
	private int lives;
	private int score;
	private static int[] sharedTable;
	private int pointerX;
	private int pointerY;
	private int waveId;
	private int[] itemWeights;
	private int cellCount;
	private int gridCount;
	private String waveCount;
	private int[] loadingList;
	private int loadingIndex;
	private int[] colWidths;
	private int[] colOffsets;
	private int[] listC;
	private int cursorYMenu;
	private int[] menuArray;
	private int compareTime;
	private int varForTime;
	private int time2;
	private long startTime2;
	private boolean needTime;
	private SoundScript smallFont;
	private SoundScript menuFont;
	private SoundScript spoolFont;
	private static int textWidth;
	private SoundScript arrowSprite;
	private int listFocusYPrev;
	private boolean listFocusY;
	private int listFocusTimer;
	private int listFocusStep;
	private int result2;
	private int result4;
	private int result1;
	private int result3;
	private int fromResult1;
	private int fromResult2;
	private int directFillRect;
	private int animStartTime;
	private int idleTarget;
	private int frame;
	private int timeCompare;
	private int side;
	private int targetX;
	private int idleStep;
	private long elapsedTime;
	private int labelX;
	private int labelY;
	private String labelText;
	private int labelMode;
	private String[] itemNames;
	private int[] currentLevels;
	private int[] itemValues;
	private int labelIndex;
	private String headerText;
	private int headerId;
	private int scoreValue2;
	private int panelX;
	private int panelY;
	private int anchorX;
	private int anchorY;
	private int topX;
	private int topY;
	private long elapsedMs;
	private int duration;
	private SoundScript panelSprite;
	private SoundScript itemMenuFont;
	private SoundScript listFont;
	private int menuX;
	private int resultMode;
	private int iconId;
	private boolean hasBonus2;
	private int drawFlags;
	private String footerText;
	private int captionId;
	/**
	 * Bit masks, not bit indexes, combined into drawFlags and tested with & by drawScreen and
	 * drawResults; setBit and getBit take an index instead.
	 */
	private static int FLAG_HEADER      = 1 << 0;
	private static int FLAG_LIST        = 1 << 1;
	private static int FLAG_COUNT       = 1 << 2;
	private static int FLAG_VALUES      = 1 << 3;
	private static int FLAG_TOTAL       = 1 << 5;
	private static int FLAG_OVERLAY     = 1 << 7;
	private static int FLAG_BLINK       = 1 << 8;
	private boolean[] checked;
	private int contentHeight;
	private boolean bonusActive2;
	private int scrollPos;
	private boolean expert;
	private boolean canExit;
	private int bonusCount;
	private int[] itemIds;
	private int[] bestScores;
	private int itemIndex;
	private int[] levelOfEnemies;
	private int hitMargin;
	private int stageCount;
	private int themeIndex;
	private static int[] laneOffsets;
	private int[] lanePositions;
	private int screenWidth;
	private int screenHeight2;
	/**
	 * Sprite cache indexed by resource id; a null slot means not loaded, and drawCell fills it
	 * lazily.
	 */
	private static SoundScript[] bitmaskArray;
	private static Image[] imageCache;
	private boolean soundOn;
	private boolean soundPlaying;

	// Merges consecutive entries of the same enemy type and appends a summary entry.
	private int[] cloneArray(int[] A) {
		// Works on a copy so A is left untouched; records are 5 ints wide, one per levelOfEnemies
		// entry, with field 4 read as the value to average.
		int a[] = new int[A.length];

		// A failed copy is caught and otherwise ignored, so the method carries on with whatever a
		// holds.
		try {
			copyArray(A, 0, a, 0, a.length);
		}
		catch (Exception e) {
			"<all> ".concat(e.toString());
		}
		int[] b = null;
		int size = 0;
		int p    = 0;
		int q    = 0;
		// p walks source records and q walks compacted output; q never passes p, so writing in
		// place cannot overwrite a record not yet read.
		for (int i = 0; i < levelOfEnemies.length; i++) {
			int count = 1;
			int val   = a[p + 4];
			int type  = levelOfEnemies[i];
			// Extends the run while the next type matches, summing field 4; e.g. types {2,2,5}
			// with values 10,20,30 give records (2, avg 15) and (5, 30), so size is 2.
			while (( i + 1 < levelOfEnemies.length )
					  && ( levelOfEnemies[i] == levelOfEnemies[i + 1] )
					  && ( type == levelOfEnemies[i] )) {
				count++;
				p += 5;
				val += a[p + 4];
				i++;
			}
			//  just copy
			if (count == 1) {
				a[q] = a[p];
				a[q + 1] = a[p + 1];
				a[q + 2] = a[p + 2];
				a[q + 3] = a[p + 3];
				a[q + 4] = a[p + 4];
			}
			//  zip
			else {
				a[q] = a[p];
				a[q + 1] = a[p + 1];
				a[q + 2] = a[p + 2];
				a[q + 3] = a[p + 3];
				a[q + 4] = val / count;
			}
			p += 5;
			q += 5;
			size++;
		}
		// One extra record is reserved at the end for the summary.
		b = new int[( size + 1 ) * 5];
		try {
			copyArray(a, 0, b, 0, b.length);
		}
		catch (Exception e) {
			"<all> ".concat(e.toString());
		}

		int time = 0;
		int h    = 0;
		int i    = size * 5;

		//  zip with total values
		for (int n = 0; n < b.length; n += 5) {
			time += b[n + 4];
			h += b[n + 2];
		}
		time /= levelOfEnemies.length;
		h /= levelOfEnemies.length;
		// The summary record carries 29 in field 0 and the two averages in fields 2 and 4.
		b[i] = 29;
		b[i + 4] = time;
		b[i + 2] = h;

		return b;
	}

	private void paintProgress()
	{
		// Clears the whole screen to black before the caption and bar are drawn.
		setColor(0x00 << 16 | 0x00 << 8 | 0x00);
		fillRect(0, 0, screenWidth, screenHeight2);
		if (waveCount != null)
		{
			// draw text
			Image image = createBuffer(176, 14, 0x00 << 16 | 0x00 << 8 | 0x00, 190);
			g.drawImage(image, screenWidth >> 1, screenHeight2 >> 1, Graphics.HCENTER
					| Graphics.VCENTER);

			smallFont.drawText(g, waveCount, screenWidth >> 1, screenHeight2 >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
		}

		// draw progress bar
		int y = ( screenHeight2 - 2 - 8 ) >> 0;
		// The gridCount check avoids dividing by zero when the list is empty.
		if (gridCount > 0)
		{
			setColor(0xffffff);
			fillRect(0, y, screenWidth, 2 >> 0);

			// Filled width is proportional to progress; e.g. cellCount 3 of gridCount 12 on a
			// 176-pixel screen fills 44 pixels.
			int x = ( cellCount * screenWidth ) / gridCount;
			setColor(151 << 16 | 42 << 8 | 41);
			fillRect(0, y, x, 2 >> 0);
		}
	}

	private void openList(int[] waves)
	{
		int resId = -1;

		canExit = false;
		expert    = false;

		// Resets progress so cellCount counts up toward the list length as entries are handled.
		loadingList = waves;
		loadingIndex        = 0;
		cellCount              = 0;
		gridCount           = loadingList.length;
		// == compares array references, so only the exact arrays held in these fields trigger the
		// caption and the sprite drawing, not lists with equal contents.
		if (loadingList == colWidths)
		{
			waveCount = getString(19);
		}

		if (loadingList == colWidths
				|| loadingList == listC
				|| loadingList == colOffsets) {
			// When sprite 1 is not cached, drawCell loads it from "/5" and bounds it to frame 0;
			// otherwise every frame cell of the cached sprite is reset before its bounds are
			// widened.
			if (bitmaskArray[1] == null) {
				drawCell(1, 0, true, false);
			}
			else {
				for (int i = 0; i < bitmaskArray[1].frameCount; i++) {
					for (int j = 0; j < bitmaskArray[1].getSequenceLength(); j++) {
						bitmaskArray[1].setFrameCell(i, j);
					}
				}
				bitmaskArray[1].setBounds( 0, 0, -1, -1);
			}
			bitmaskArray[1].setPalette( 0);
			// Frame 0 is drawn centred at the top edge and frame 1 centred at the bottom edge.
			bitmaskArray[1].drawFrame(
					g,
					0,
					getWidth() / 2,
					0,
					0);
			bitmaskArray[1].drawFrame(
					g,
					1,
					getWidth() / 2,
					getHeight(),
					0);
			// The cache slot is cleared without release(), so a later drawCell(1, ...) reloads it.
			bitmaskArray[1] = null;
			paintProgress();
		}
	}

	/**
	 * Lazily loads sprite id into the cache; compress true means the caller already holds "/5"
	 * open, as loadSprites does, so no open or close happens here.
	 */
	private static void drawCell(int id, int frame, boolean bound, boolean compress)
	{
		if (bitmaskArray[id] == null)
		{
			bitmaskArray[id] = new SoundScript();
			if (compress)
			{
				bitmaskArray[id].load(readResource(id), 0);
			}
			else
			{
				openResource("/5");
				bitmaskArray[id].load(readResource(id), 0);
				closeResource();
			}
		}
		// When bound is set, the sprite is limited to the given frame even if it was already
		// cached.
		if (bound)
			bitmaskArray[id].setBounds(frame, 0, -1, -1);
	}

	/**
	 * Opens "/5" once for the whole batch and passes compress true so drawCell reads without
	 * reopening.
	 */
	private void loadSprites(int ids[]) {
		openResource("/5");
		for (int j = 0; j < ids.length; j++) {
			drawCell(ids[j], 0, true, true);
		}
		closeResource();

	}

	/**
	 * Does nothing when the slot is empty, so ids may be released more than once.
	 */
	private static void releaseSprite(int id) {
		if (bitmaskArray[id] != null) {
			bitmaskArray[id].release();
			bitmaskArray[id] = null;
		}

	}

	/**
	 * A frame of -1 releases the sprite; any other value fills every sequence cell with that
	 * frame, which requires the sprite to be loaded.
	 */
	private void setSpriteFrame(int id, int frame) {
		if (frame == -1) {
			releaseSprite(id);
		}
		else {

			int length = bitmaskArray[id].getSequenceLength();
			for (int i = 0; i < length; i++) {
				bitmaskArray[id].setFrameCell(frame, i);
			}

		}
	}

	/**
	 * Releases every listed sprite id from the cache.
	 */
	private void copyValues(int ids[]) {
		for (int j = 0; j < ids.length; j++) {
			releaseSprite(ids[j]);
		}
	}

	private static void loadImage(int id, boolean compress)
	{
		// Decodes the image only on first request; later calls return at once and keep the cached
		// Image.
		if (imageCache[id] == null) {
			openResource("/6");
			byte[] data = readResource(id);
			imageCache[id] = Image.createImage(data, 0, data.length);
			closeResource();
		}
	}

	private void drawMenu() {
		bitmaskArray[3].drawFrame(g, 29, screenWidth >> 1, 76, 0);
		// Menu row 1 toggles between string ids 1 and 2 to show the current sound state.
		if (soundOn) {
			menuArray[1] = 1;
		}
		else {
			menuArray[1] = 2;
		}
		for (int i = 0; i < menuArray.length; i++) {
			if (i == cursorYMenu) {
				menuFont.setPalette(1);
				// setText must run before getMaxWidth so the cursor offset uses the highlighted
				// row's width.
				menuFont.setText(getString(menuArray[i]));
				// The cursor sound restarts only after it finishes, so it loops without restarting
				// every frame.
				if (cursor.isFinished()) {
					cursor.setCurrentSound(1, -1);
				}
				// Rows sit 22 pixels apart from y 74; the cursor sits 11 pixels below its row
				// start, e.g. row 2 is at 118 and the cursor at 129, left of the text by half its
				// width plus 10.
				cursor.setPosition( ( screenWidth >> 1 ) //center
						- ( SoundScript.getMaxWidth() >> 1 ) - 10,
						85 + 11 * 2 * cursorYMenu);
			}
			else {
				menuFont.setPalette( 0);
			}

			String str = getString(menuArray[i]);
			menuFont.drawTextBox(
					g,
					str,
					screenWidth >> 1,
					74 + i * 11 * 2,
					17);
		}
		// The cursor is advanced and drawn once per call, after all rows, so it appears above the
		// menu text.
		cursor.advance(1);
		cursor.draw();

		drawBars(false, true, true);

	}

	/**
	 * compareTime is the limit; -1 makes isTimerDone never report done. needTime marks that the
	 * start time still has to be captured by resumeTimer.
	 */
	private void startTimer(int time) {
		compareTime = time;

		varForTime = 0;
		time2 = 0;
		startTime2 = -1;
		needTime = true;
	}

	private void resumeTimer() {
		needTime = false;
		startTime2 = frameMillis();
	}

	private boolean isTimerDone() {
		if (compareTime == -1) {
			return false;
		}

		// Remaining time is compareTime minus time2; zero or less counts as done and also stops
		// sound channel 0 when sound is playing.
		long currentTime = compareTime - time2;

		if (currentTime <= 0)
		{
			if (soundPlaying)
			{
				stopSound(0);
			}
			return true;
		}

		return false;
	}

	private void drawLabel(int index, String label, int x, int y, int anchor) {
		smallFont.setPalette(index);
		// 33 equals Graphics.HCENTER | Graphics.BOTTOM; the anchor argument is not passed on.
		smallFont.drawText(g, label, x, y, 33);
	}

	private void drawSpriteText(final String text, final SoundScript font, int x, int y, int width, int align) {

		final short[] info = font.measureText(text, width);
		// The measured width is kept in the static textWidth for later layout.
		textWidth = info[0];
		font.drawWrapped(g, text, info, x, y, 0, -1, align);
	}

	private void showMessage(int id)
	{
		String text;

		text = getString(1);

		// First, size the text to be displayed
		smallFont.wrapText(text, 125);
	}

	private void drawBars(boolean px, boolean v, boolean top)
	{
		SoundScript p = bitmaskArray[4];

		// On platform code 30, only the listed waveId values get the configurable bar parts; every
		// other wave there draws frame 2 of sprite 4 alone.
		if (platformCode == 30)
		{
			if ((waveId == 1)
					|| (waveId == 10)
					|| (waveId == 11)
					|| (waveId == 12)
					|| (waveId == 6)
					|| (waveId == 5)
					|| (waveId == 8 ))
			{
				if (px == true)
				{
					// Fills a 14-pixel strip along the bottom edge in a dark colour.
					final int x1 = screenHeight2 - 14;
					setColor(( 52 << 16 | 49 << 8 | 76 ));
					fillRect(0, x1, screenWidth, screenHeight2 - x1);
				}
				if (v == true)
				{
					p.drawFrame(g, 1, 0, screenHeight2, 0);
				}
				if (top)
				{
					// Despite the flag name, frame 0 is drawn at the bottom-right corner point
					// (screenWidth, screenHeight2).
					p.drawFrame(g, 0, screenWidth, screenHeight2, 0);
				}
			}
			else
			{
				p.drawFrame(g, 2, 0, screenHeight2, 0);
			}
		}
		else
		{
			if (px == true)
			{
				final int x1 = screenHeight2 - 14;
				setColor(( 52 << 16 | 49 << 8 | 76 ));
				fillRect(0, x1, screenWidth, screenHeight2 - x1);
			}
			if (v == true)
			{
				p.drawFrame(g, 1, 0, screenHeight2, 0);
			}
			if (top)
			{
				p.drawFrame(g, 0, screenWidth, screenHeight2, 0);
			}
		}
	}

	private void resetScroll()
	{
		// Starts the bounce at offset 0 moving up by 1 toward a peak of 4.
		listFocusY = true;
		listFocusYPrev = 0;
		listFocusTimer = 4;
		listFocusStep = 1;
	}

	// Moves the focus offset back and forth between 0 and listFocusTimer.
	private void updateScroll()
	{
		// listFocusY true means rising; with the defaults the offset runs 0,1,2,3,4,3,2,1,0,1...
		// one step per call.
		if (listFocusY)
		{
			listFocusYPrev += listFocusStep;

			if (listFocusYPrev >= listFocusTimer)
			{
				listFocusYPrev = listFocusTimer;
				listFocusY = false;
			}
		}
		else
		{
			listFocusYPrev -= listFocusStep;

			if (listFocusYPrev <= 0)
			{
				listFocusYPrev = 0;
				listFocusY = true;
			}
		}
	}

	private void drawCenteredSprite(int x, int y) {
		// Centres frame 8 on x by subtracting half its width, then lifts it by the bounce offset.
		x = x - ( arrowSprite.getFrameWidth( 8) >> 1);
		y = y - listFocusYPrev;

		arrowSprite.drawFrame(g, 8, x, y, 0);
	}

	private void drawSpriteLeft(int x, int y)
	{
		// Each arrow moves by the bounce offset in its own direction, so left and right arrows
		// spread apart together.
		x = (x - listFocusYPrev);
		arrowSprite.drawFrame(g, 10, x, y, 0);
	}

	private void drawSpriteRight(int x, int y)
	{
		x = (x + listFocusYPrev);
		arrowSprite.drawFrame(g, 11, x, y, 0);
	}

	private void drawSpriteUp(int x, int y)
	{
		y = (y - listFocusYPrev);
		arrowSprite.drawFrame(g, 12, x, y, 0);
	}

	private void drawSpriteDown(int x, int y)
	{
		y = (y + listFocusYPrev);
		arrowSprite.drawFrame(g, 13, x, y, 0);
	}

	/**
	 * Wraps any angle into 0..359; e.g. -30 becomes 330 and 725 becomes 5.
	 */
	private static int normalizeAngle(int angle)
	{
		if (angle < 0)
		{
			do
			{
				angle += 360;
			}
			while (angle < 0);
		}

		if (angle >= 360)
		{
			do
			{
				angle -= 360;
			}
			while (angle >= 360);
		}

		return angle;
	}

	private boolean containsPoint(int[] info, int x, int y)
	{
		// info is {x1, y1, x2, y2}; the box is grown by hitMargin on every side and edges count as
		// inside, so with margin 3 a span of 10..20 accepts 7..23.
		int x1 = info[0] - hitMargin;
		int x2 = info[2] + hitMargin;

		int y1 = info[1] - hitMargin;
		int y2 = info[3] + hitMargin;

		if (x < x1)
		{
			return false;
		}

		if (x > x2)
		{
			return false;
		}

		if (y < y1)
		{
			return false;
		}

		if (y > y2)
		{
			return false;
		}

		return true;
	}

	private static boolean intersects(int[] a, int[] b)
	{
		int aX1 = a[0];
		int aY1 = a[1];
		int aX2 = a[2];
		int aY2 = a[3];

		int bX1 = b[0];
		int bY1 = b[1];
		int bX2 = b[2];
		int bY2 = b[3];

		// Each while returns on its first test, so it acts as an if; boxes that only touch at an
		// edge count as intersecting.
		if (aY2 < bY1)
			while (aY2 < bY1)
				return false;
		if (aY1 > bY2)
			while (aY1 > bY2)
				return false;
		if (aX2 < bX1)
			while (aX2 < bX1)
				return false;
		if (aX1 > bX2)
			while (aX1 > bX2)
				return false;

		return true;
	}

	private static int blend(int a, int b, int blend)
	{
		// Integer weighted mix where blend is the percentage of a: 100 gives a, 0 gives b, and
		// a=200, b=100, blend=25 gives 125, truncated toward zero.
		return ( ( ( a * ( blend ) ) + ( b * ( 100 - blend ) ) ) / 100 );
	}

	private static Image createBuffer(int width, int height, int col, int a)
	{
		// Every pixel gets alpha a in the top byte over col; col must fit in 24 bits or its top
		// byte would merge into the alpha.
		int[] image = new int[width * height];

		Image img = null;

		for (int i = 0; i < image.length; i++)
		{
			image[i] = ( a << 24 | col);
		}

		// Passing true keeps the alpha channel, so the result is translucent when drawn.
		img = Image.createRGBImage(image, width, height, true);

		return img;
	}

	private static int setBit(int value, int flag, boolean enabled)
	{
		if (enabled)
		{
			// flag is a bit index, e.g. setBit(0, 3, true) gives 8.
			value = value | 1 << flag;
		}
		else
		{
			value = value & ~( 1 << flag );
		}

		return value;
	}

	private static boolean getBit(int value, int flag)
	{
		if ((1 & ( value >> flag )) == 1)
		{
			return true;
		}

		return false;
	}

	private void startAnimation(int fromX, int fromY, int toX, int toY, int time)
	{
		// result1/result3 keep the start, result2/result4 the current position,
		// fromResult1/fromResult2 the target, and directFillRect the duration in milliseconds.
		result1 = fromX;
		result2 = fromX;

		result3 = fromY;
		result4 = fromY;

		fromResult1 = toX;
		fromResult2 = toY;

		animStartTime = (int)frameMillis();
		directFillRect = time;
	}

	private boolean updateAnimation()
	{
		int time = (int)frameMillis();
		// The difference is taken in int after the casts, so it stays correct across a wrap for
		// intervals under 2^31.
		int elapsedTime = time - animStartTime;

		// When time is up, the position snaps exactly to the target and true is returned; a
		// duration of 0 ends at once before any division.
		if (elapsedTime >= directFillRect)
		{
			result2 = fromResult1;
			result4 = fromResult2;

			return true;
		}

		// Linear interpolation; e.g. from y 32 to -28 over 800 ms gives 32 + (-60 * 400) / 800 = 2
		// at 400 ms.
		result2 = ( result1 + ( ( (fromResult1 - result1) * elapsedTime ) / directFillRect ) );
		result4 = ( result3 + ( ( (fromResult2 - result3) * elapsedTime ) / directFillRect ) );

		return false;
	}

	private void initCounters(int counters)
	{
		timeCompare = 800;

		frame = -1;

		idleTarget = -1;

		idleStep = 0;

		// Marks the start of the idle period that checkIdle measures.
		elapsedTime = systemMillis();
	}

	private void checkIdle()
	{
		long time = systemMillis();

		// elapsedTime is not refreshed here, so once past 3000 ms every later call repeats both
		// steps until initCounters runs again.
		if (time - elapsedTime > 3000)
		{
			showNotice(24, 500);
			selectTarget(125, 110);
		}
	}

	private void selectTarget(int side, int targetX)
	{
		this.side = side;

		this.targetX = targetX;
	}

	private void setupLabel(int textId, int x, int y)
	{
		labelText = menuFont.wrapText(getString(textId), 147);

		labelX = x;
		labelY = y;
		labelMode = 1;

		int w = 0;

		// w is the width of the string the cursor sits beside: string 4 in smallFont when
		// labelOffset is 12, otherwise string 27 in menuFont.
		if (labelOffset == 12)
		{
			smallFont.setText(getString(4));
			w = SoundScript.getMaxWidth();
		}
		else
		{
			menuFont.setText(getString(27));
			w = SoundScript.getMaxWidth();
		}

		// menuFont is left holding string 27 whichever branch ran above.
		menuFont.setText(getString(27));

		// place cursor
		cursor = new SoundPlayer(
				bitmaskArray[26],
				(screenWidth >> 1) - 11 - (w >> 1),
				131 + 2 * smallFont.getBaseline());
		cursor.setCurrentSound(1, -1);
	}

	private void initResults()
	{
		elapsedMs = frameMillis();
		duration = 600;

		itemMenuFont = bitmaskArray[26];

		menuX = 0;

		panelSprite = bitmaskArray[3];
		// Clears every draw flag; loadLevelData sets its own flags only after this call, so that
		// order matters.
		drawFlags = 0;

		setPosition(176, 0);
	}

	private void loadLevelData(int[] list)
	{
		hasBonus2     = true;

		// list holds 5-int records: field 0 is a string id for the name and field 4 its value.
		int listLength = list.length / 5;

		itemNames = new String[listLength];
		currentLevels    = new int   [listLength];
		itemValues   = new int   [listLength];

		listFont = bitmaskArray[65];

		int k;
		int i = 0;
		for (k = 0; k < itemNames.length; k++)
		{
			itemNames[k] = getString(list[i]);
			currentLevels   [k] = 0;
			itemValues  [k] = list[i + 4];

			i += 5;
		}

		// i is the offset of the last record, used to index itemWeights, so itemWeights must be at
		// least as long as list.
		i = list.length - 5;

		// Field 4 picks the header: 0, 1 and 2 map to strings 30, 31 and 32 with ids 34, 35 and
		// 36; any other value uses 152 for both.
		switch (itemWeights[i + 4])
		{
			case 0:
				headerText = getString(30);
				headerId     = 34;
				break;
			case 1:
				headerText = getString(31);
				headerId     = 35;
				break;
			case 2:
				headerText = getString(32);
				headerId     = 36;
				break;
			default:
				headerText = getString(152);
				headerId     = 152;
				break;
		}

		scoreValue2 = itemWeights[i + 2];

		// Keeps the highest scoreValue2 seen for the current itemIndex.
		if (bestScores[itemIndex] < scoreValue2)
		{
			bestScores[itemIndex] = scoreValue2;
		}

		footerText = getString(11);
		topX = 63;
		topY = 32;
		// The panel starts at (63, 32) and slides to (63, -28) over 800 ms.
		startAnimation(topX, topY, 63, -28, 800);
		iconId = 36;
		resultMode = 2;
		// ---------------------------------------------
		initResults();
		drawFlags  = FLAG_LIST;
		// ---------------------------------------------
		contentHeight = 0;
		bonusActive2 = false;
		checked = new boolean[itemNames.length];
		int d = itemMenuFont.getLineHeight(3);
		// The last item is skipped; rows whose measureText first value exceeds 1 are marked in
		// checked and take two line heights instead of one.
		for (int j = 0; j < itemNames.length - 1; j++)
		{
			short[] info = smallFont.measureText(itemNames[j], 117);

			int width = info[0];
			if (width > 1)
			{
				checked[j] = true;

				contentHeight += d;
			}

			contentHeight += d;
		}

		// One more line plus two font heights leave room for the total; e.g. d 10, three rows with
		// one checked and font height 12 give 40 + 10 + 24 = 74.
		contentHeight += d;
		contentHeight += (smallFont.getHeight() << 1);

		// Scrolling is enabled only when the content is taller than the 130-pixel list clip used
		// by drawScreen.
		if (contentHeight > 130)
		{
			bonusActive2 = true;
		}

		scrollPos = 0;
	}

	private void clearData()
	{
		itemMenuFont      = null;
		panelSprite = null;
		listFont = null;

		itemNames = null;
		currentLevels = null;
		itemValues = null;

		footerText = null;
	}

	private void drawResults()
	{
		setClip(panelX, panelY, anchorX, anchorY);

		int pal = panelSprite.getPalette();

		// Palette follows itemValues[0]: 1 maps to palette 0, -1 to palette 2, and 0 to palette 1;
		// the previous palette is restored after drawing.
		int col = itemValues[0] + 1;
		if (col == 2)
		{
			col = 0;
		}
		else if (col == 0 )
		{
			col = 2;
		}
		panelSprite.setPalette(col);
		panelSprite.drawFrame(g, 27, (screenWidth >> 1), panelY, 0);
		panelSprite.setPalette(pal);
		setClip(0, 0, screenWidth, screenHeight2);
		// The caption is drawn with the full-screen clip so it is not cut by the panel area.
		drawSpriteText(getString(captionId), spoolFont, screenWidth >> 1, 75, screenWidth - 10, 1 | 16);

		setClip(panelX, panelY, anchorX, anchorY);

		if ((drawFlags & FLAG_HEADER) != 0)
		{
			smallFont.drawText(g, footerText, panelX + 10, panelY + 67, 20);
		}

		if ((drawFlags & FLAG_LIST) != 0)
		{
			int startY = panelY + 67;

			for (int i = 0; i < itemNames.length; i++)
			{
				smallFont.drawText(g, itemNames[i], panelX + 15, startY, 20);

				if (hasBonus2 && i == itemNames.length - 2)
				{
				}
			}
		}

		if ((drawFlags & FLAG_COUNT) != 0)
		{
			smallFont.drawText(g, labelIndex + "", panelX + 100, panelY + 67, 24);
		}

		if ((drawFlags & FLAG_VALUES) != 0)
		{
			// Three pips per row start at panelX + 106, 21 pixels apart; filled pips use the menuX
			// variant of frame 0.
			int startX = panelX + 148 - 7 * 6;
			int startY = panelY + 60;

			if (hasBonus2)
			{
				startY += 7;
			}

			for (int i = 0; i < currentLevels.length; i++)
			{
				int sublevels = currentLevels[i];

				for (int j = 0; j < 3; j++)
				{
					if (j < sublevels)
					{
						itemMenuFont.drawFrame(g, 0, menuX, startX, startY, 0);
					} else {
						itemMenuFont.drawFrame(g, 0, startX, startY, 0);
					}

					startX += 21;
				}

				startX = panelX + 148 - 7 * 6;

				if (hasBonus2 && i == currentLevels.length - 2)
				{
				}
			}
		}

		// ---------------------------------------------
		setClip(0, 0, screenWidth, screenHeight2);
		// Blinks the prompt: visible when lifetime % 10 is 6 to 9.
		if ((lifetime % 10) > 5)
		{
			smallFont.drawText(g, getString(7), (screenWidth >> 1), 199, 3);
		}
		// ---------------------------------------------
	}

	private void drawScreen()
	{
		if (hasBonus2)
		{
			final int d = itemMenuFont.getLineHeight(3);
			// sy centres a pip of height d within a text line.
			final int sy = (smallFont.getHeight() - d) >> 1;

			listFont.getLineHeight(0);
			playEntriesFor(0);

			// border
			setColor(16777150);
			drawLine(panelX, panelY - 1, panelX + anchorX, panelY - 1);
			drawLine(panelX, panelY + anchorY,
					panelX + anchorX, panelY + anchorY);

			final int dx = 88;
			final int dy = 80;

			panelSprite.drawFrame(g, iconId, dx, dy, 0);

			int x = 0;
			int y = 0;

			x = (screenWidth >> 1);
			y = 6;

			spoolFont.drawText(g, getString(11), x, y, 17);

			x = (screenWidth >> 1);
			y = 33 + 3;
			menuFont.setPalette(0);
			// The title string id is the current item id plus 196; e.g. item id 47 uses string
			// 243.
			menuFont.drawText(g, getString(itemIds[itemIndex] - 46 + 242),
					x, y, 17);

			// The list is clipped to a 130-pixel band starting at y 60, the height loadLevelData
			// compares contentHeight against.
			g.setClip(0, 60, 176, 130);

			if ((drawFlags & FLAG_LIST) != 0)
			{
				// scrollPos is zero or negative and shifts every row up together with the pips
				// below.
				y = 63 + scrollPos;
				for (int i = 0; i < itemNames.length - 1; i++)
				{
					drawSpriteText(itemNames[i], smallFont,
							10, y, 117,
							20);

					if (checked[i])
					{
						y += d;
					}

					y += d;
				}

				x = 10;
				smallFont.drawText(g, getString(11), x, y + smallFont.getHeight(), 20);
			}

			if ((drawFlags & FLAG_VALUES) != 0)
			{
				x = 130;
				y = 63 + scrollPos;

				for (int i = 0; i < currentLevels.length - 1; i++)
				{
					final int levelCount = currentLevels[i];

					for (int j = 0; j < 3; j++)
					{
						if (j < levelCount)
						{
							// Frame 3 marks each earned level and frame 4 the rest, three pips per
							// row 12 pixels apart.
							itemMenuFont.drawFrame(g, 3, x, y + sy, 0);
						}
						else
						{
							itemMenuFont.drawFrame(g, 4, x, y + sy, 0);
						}

						x += 12;
					}

					x = 130;

					// Checked rows advance two lines, matching the extra line they were given in
					// loadLevelData.
					if (checked[i])
					{
						y += (d << 1);
					}
					else
					{
						y += d;
					}
				}

				if ((drawFlags & FLAG_TOTAL) != 0)
				{
					x = 130;
					smallFont.drawText(g, scoreValue2 + "", x, y + smallFont.getHeight(), 20);

					g.setClip(0, 0, screenWidth, screenHeight2);
					if (bonusActive2)
					{
						// scroll bar
						g.setColor(10952485);
						g.drawLine(176 - 4, 114, 176 - 4, 114 + 78);
						g.setColor(6160387);
						g.drawLine(176 - 4 + 1, 114, 176 - 4 + 1, 114 + 78);

						// The thumb position uses 14-bit fixed point: scrollPos from 0 to
						// -(contentHeight - 130) maps to y 114..192; e.g. contentHeight 230 and
						// scrollPos -50 give 114 + 39 = 153.
						bitmaskArray[3].drawFrame(g, 26, 176 - 4,
							(( (-scrollPos << 14) / (contentHeight - 130)) * 78 >> 14)
									+ 114, 0);
					}
				}
			}

			if ((drawFlags & FLAG_OVERLAY) != 0)
			{
				setClip(0, 0, screenWidth, screenHeight2);
				// A full-screen black layer at alpha 144 dims everything beneath the theme sprite
				// and lane text.
				Image image = createBuffer(screenWidth, screenHeight2, 0 << 16 | 0 << 8 | 0, 144);
				g.drawImage(image, 0, 0, 0);

				bitmaskArray[142 + themeIndex].drawFrame(g, 0, 0, 21, 0);

				smallFont.setPalette(1);
				drawPanelItem(smallFont, lanePositions[themeIndex] + laneOffsets[themeIndex], 50, 23, 120, 10);
				smallFont.setPalette(0);
			}

			// The blinking prompt is hidden while the overlay is shown; lifetime % 8 above 4 keeps
			// it visible on 3 of every 8 ticks.
			if ((drawFlags & FLAG_BLINK) != 0 && (drawFlags & FLAG_OVERLAY) == 0)
			{
				// blinking prompt
				if ((lifetime % 8) > 4)
				{
					smallFont.drawText(g, getString(7), (screenWidth >> 1), 199, 3);
				}
			}
		}
		else
		{
			drawResults();
		}
	}
}
