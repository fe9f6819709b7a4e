/*
 * A canvas screen that draws option menus, a yes/no confirmation, a countdown, a value tween and a
 * results panel, and keeps a static cache of sprites and images. Sprites and images load lazily
 * into slot arrays from resource bundles; each load is bracketed by beginLoad and endLoad. The
 * menu handlers are called once per frame with a key code. They redraw their rows and read touch
 * and release coordinates from static fields. The results panel runs in order: loadLevel starts a
 * tween and calls initScreen, drawLevel paints each frame, and clearLevel drops the references.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    private int[] buttonIds = {40, 41, 42, 43, 44, 45, 46};
    private int[] frameIds2 = {222, 223, 224, 225, 226, 227, 228};
    private int[] animFrames = {45, 46, 47, 48, 49, 50, 51, -1, 0};
    private int[] cursorFrames = {47, 13, 11};
    private int[] animSeqB = {52, 53, 54, -1, 0};
    private int selectedIndex = -1;
    private int rowCount;
    private int colCount;
    private int tickCount;
    private Cursor cursor;
    private int animStep2;
    private int visibleCount;
    private int alpha = 4095;
    private boolean autoPlay = false;
    private int scrollX2 = 0;
    private int elapsedTicks = 0;
    private static int frameTick;
    private int mode;
    private int[] cellStates2;
    private int cellWidth2;
    private int cellHeight2;
    private String statusText = null;
    private int[] currentData;
    private int currentPos;
    private int[] levelIds = {19, 6, 7, 8, 9, 10, 11, 12, 13};
    private int[] altData;
    private int optionIndex;
    private int result;
    private boolean finished4;
    private int[] bonusValues;
    private int[] menuResults;
    private int countdownDuration;
    private int elapsed;
    private int clockNow;
    private long countdownStartTime;
    private boolean countdownActive;
    private Sprite smallFont;
    private Sprite buttonPanel;
    private Sprite itemFont;
    private Sprite titleFont;
    private Sprite altTextSprite;
    private static int textWidth;
    private Sprite arrowSprite;
    private int bounceOffset;
    private boolean bounceUp;
    private int bounceMax;
    private int bounceStep;
    private int bonusPoints;
    private int countA;
    private int comboCount;
    private int countC;
    private int countD;
    private int pulseTicks;
    private int fallSpeed;
    private int tempoIndex;
    private int barIndex;
    private int checkInterval;
    private int bonusValue;
    private int anchor;
    private int menuX;
    private int missCount;
    private long idleStartTime;
    private int altEvent;
    private int pendingCount;
    private String menuLabel;
    private int confirmChoice;
    private String[] labels;
    private int[] starCounts;
    private int[] entryValues;
    private int cursorWidth;
    private String rankLabel;
    private int cueIndex;
    private int rankValue;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int panelTargetY;
    private int panelStartY;
    private long startTime2;
    private int durationMs;
    private Sprite badgeSprite;
    private Sprite bladeGroup;
    private Sprite bonusSprite;
    private int animX;
    private int boxX;
    private int boxY;
    private boolean done;
    private int drawFlags;
    private String nameText;
    private int aimIndex;
    /**
     * Bit masks tested against drawFlags in drawLevel; each one turns on one section of the
     * results panel.
     */
    private static int FLAG_HEADER = 1;
    private static int FLAG_PAGES = 2;
    private static int FLAG_BACKGROUND = 4;
    private static int FLAG_STARS = 8;
    private boolean autoAim;
    private boolean advancing;
    private int bestTime;
    private int[] bestScores;
    private int bankIndex;
    private int[] groupIds;
    private int hitMargin;
    private Cursor[] buttonBars;
    private int cursorFrame3;
    private Cursor hudCursor;
    private static int pointerX;
    private static int pointerY;
    private static boolean drawing;
    private Cursor cursorSprite;
    private static int touchX;
    private static int touchY;
    private static int releaseX;
    private static int releaseY;
    private boolean pointerDown;
    private static int pointerSelection;
    private int screenWidth;
    private int screenHeight;
    /**
     * Slot cache shared by every instance; loadSprite fills a slot only when it is null, and
     * releaseSprite empties it.
     */
    private static Sprite[] sprites;
    private static Image[] iconImages;
    private boolean soundOn;

    // Merges consecutive entries of the same group and appends a summary entry.
    private int[] safeCopy(int[] arr) {
        // Works on a copy so that the caller's array is never rewritten. Each entry is five ints
        // and groupIds holds one id per entry, so arr must hold at least groupIds.length * 5
        // values.
        int[] dst = new int[arr.length];
        try {
            GameCanvas.copy(arr, 0, dst, 0, dst.length);
        } catch (Exception e) {
            new StringBuffer().append("<all> ").append(e.toString());
        }

        int writeIdx = 0;
        int estimatedEntries = 0;
        int off = 0;
        for (int i1 = 0; i1 < groupIds.length; i1++) {
            int groupCount = 1;
            int totalVal = dst[off + 4];
            int expectedId = groupIds[i1];
            // Consumes a run of equal adjacent ids. off ends on the last entry of the run, and
            // that entry supplies fields 0 to 3 of the merged row.
            while (i1 + 1 < groupIds.length && groupIds[i1] == groupIds[i1 + 1] && expectedId == groupIds[i1]) {
                groupCount++;
                off += 5;
                totalVal += dst[off + 4];
                i1++;
            }
            if (groupCount > 1) {
                dst[writeIdx] = dst[off];
                dst[writeIdx + 1] = dst[off + 1];
                dst[writeIdx + 2] = dst[off + 2];
                dst[writeIdx + 3] = dst[off + 3];
                // Field 4 of a merged row is the truncated average of the run. For example, ids
                // {3,3,7} with field-4 values 10, 20 and 5 become two rows holding 15 and 5.
                dst[writeIdx + 4] = totalVal / groupCount;
            } else {
                dst[writeIdx] = dst[off];
                dst[writeIdx + 1] = dst[off + 1];
                dst[writeIdx + 2] = dst[off + 2];
                dst[writeIdx + 3] = dst[off + 3];
                dst[writeIdx + 4] = dst[off + 4];
            }
            off += 5;
            writeIdx += 5;
            estimatedEntries++;
        }

        // One extra five-int row is reserved at lastIdx for the summary entry written below.
        int[] result = new int[(estimatedEntries + 1) * 5];
        try {
            GameCanvas.copy(dst, 0, result, 0, estimatedEntries * 5);
        } catch (Exception e) {
            new StringBuffer().append("<all> ").append(e.toString());
        }

        int sumValLoc = 0;
        int sumKeyLoc = 0;
        int lastIdx = estimatedEntries * 5;
        // Sums field 4 and field 2 over every row of result, including the reserved last row.
        for (int k1 = 0; k1 < result.length; k1 += 5) {
            sumValLoc += result[k1 + 4];
            sumKeyLoc += result[k1 + 2];
        }
        // Both averages divide by the unmerged entry count groupIds.length. A negative field-4 sum
        // is kept whole instead of being divided.
        int sumVal = sumValLoc >= 0 ? (sumValLoc / groupIds.length) : sumValLoc;
        int sumKey = sumKeyLoc / groupIds.length;
        result[lastIdx] = 29;
        result[lastIdx + 4] = sumVal;
        result[lastIdx + 2] = sumKey;
        return result;
    }

    private void showLayout(int[] layoutData) {
        advancing = false;
        autoAim = false;
        // Switches the active data array and rewinds currentPos. cellHeight2 takes the array
        // length and cellWidth2 restarts at 0.
        currentData = layoutData;
        currentPos = 0;
        int len3 = currentData.length;
        cellWidth2 = 0;
        cellHeight2 = len3;
        // The comparison uses reference equality, so only the exact levelIds array matches, not an
        // array with equal contents.
        if (currentData == levelIds) {
            statusText = GameCanvas.getText(19);
        }
        if (currentData == levelIds || currentData == altData) {
            // Sprite slot 1 is loaded on first use. Otherwise every cell is reset and frame 0 is
            // selected again before drawing.
            if (sprites[1] == null) {
                loadSprite(1, 0, true, false);
            } else {
                for (int i2 = 0; i2 < sprites[1].rows; i2++) {
                    for (int i3 = 0; i3 < sprites[1].getColumns(); i3++) {
                        sprites[1].setCell(i2, i3);
                    }
                }
                sprites[1].setFrame(0, 0, -1, -1);
            }
            sprites[1].setSequence(0);
            // Draws element 0 centred at the top edge and element 1 centred at the bottom edge.
            sprites[1].draw(GameCanvas.graphics, 0, ScreenLayout.width / 2, 0, 0);
            sprites[1].draw(GameCanvas.graphics, 1, ScreenLayout.width / 2, ScreenLayout.height, 0);
            // Empties the slot without calling release, so the next call takes the loadSprite
            // branch again.
            sprites[1] = null;
        }
    }

    private static void loadSprite(int size, int framesCount, boolean load, boolean animate) {
        // Loads a slot only when it is empty; a filled slot is reused as is. When animate is true
        // the caller must already have opened the "/5" bundle, as loadSprites does. Otherwise this
        // method opens and closes the bundle itself.
        if (sprites[size] == null) {
            sprites[size] = new Sprite();
            if (animate) {
                sprites[size].load(GameCanvas.readBytes(size), 0);
            } else {
                GameCanvas.beginLoad("/5");
                sprites[size].load(GameCanvas.readBytes(size), 0);
                GameCanvas.endLoad();
            }
        }
        // Even a cached sprite gets its frame reset to framesCount when load is true.
        if (load) {
            sprites[size].setFrame(framesCount, 0, -1, -1);
        }
    }

    private void loadSprites(int[] indices) {
        // Opens the bundle once for the whole batch, so each loadSprite call passes animate=true
        // to skip its own beginLoad.
        GameCanvas.beginLoad("/5");
        for (int i1 = 0; i1 < indices.length; i1++) {
            loadSprite(indices[i1], 0, true, true);
        }
        GameCanvas.endLoad();
    }

    private static void releaseSprite(int size) {
        // Calls release before clearing the slot; an empty slot is left untouched.
        if (sprites[size] != null) {
            sprites[size].release();
            sprites[size] = null;
        }
    }

    private void releaseSprites(int[] indices) {
        for (int i1 = 0; i1 < indices.length; i1++) {
            releaseSprite(indices[i1]);
        }
    }

    private static void loadImage(int size, boolean animate) {
        // Images are created once per slot from the raw bytes of the "/6" bundle and kept until
        // the slot is cleared.
        if (iconImages[size] == null) {
            GameCanvas.beginLoad("/6");
            byte[] buf = GameCanvas.readBytes(size);
            iconImages[size] = Image.createImage(buf, 0, buf.length);
            GameCanvas.endLoad();
        }
    }

    private void updateSelectMenu(int menuCursor) {
        // Key codes: 5 confirms the highlighted option, 19 confirms with the fixed result 6, and 1
        // and 2 move the highlight with wrap-around. For example, with three options, moving up
        // from 0 lands on 2.
        if (menuCursor > 0) {
            if (menuCursor == 5) {
                cursor.setState(2, 1);
                result = menuResults[optionIndex];
                finished4 = true;
            }

            if (menuCursor == 19) {
                result = 6;
                cursor.setState(2, 1);
                finished4 = true;
            }

            if (menuCursor == 1) {
                optionIndex--;
                if (optionIndex < 0) {
                    optionIndex = bonusValues.length - 1;
                }
            } else if (menuCursor == 2) {
                optionIndex++;
                if (optionIndex > (bonusValues.length - 1)) {
                    optionIndex = 0;
                }
            }

            GameCanvas.repaint();
        }

        // Draw menu options
        int startY = 133;
        // Outlines one box per option, 21 pixels apart from y 133. The highlighted row is white
        // and the rest are yellow.
        for (int i = 0; i < bonusValues.length; i++) {
            if (i == optionIndex) {
                GameCanvas.graphics.setColor(0xFFFFFF);
            } else {
                GameCanvas.graphics.setColor(0xFFFF00);
            }
            System.out.println(new StringBuffer().append("i:::: ").append(startY).toString());
            GameCanvas.graphics.drawRoundRect(25, startY, 183, 18, 10, 10);
            startY += 21;
        }

        // Touch handling
        System.out.println("PRESSED ");
        // A press that checkSlotTap accepts, while no hold is active, only moves the highlight to
        // row pointerSelection and the cursor beside it. The choice is not confirmed here.
        if (checkSlotTap(touchX, touchY, 34, 132, 170, 101, bonusValues.length) && !pointerDown) {
            cursor.setPosition((screenWidth >> 1) - 10, 140 + 21 * pointerSelection);
            optionIndex = pointerSelection;
        }

        // A release confirms only when a hold is active and the release lands on the row already
        // highlighted. A release that hits the box area in any other way is simply cleared.
        if (checkSlotTap(releaseX, releaseY, 34, 132, 170, 101, bonusValues.length)) {
            if (pointerDown && optionIndex == pointerSelection) {
                System.out.println("RELEASED ");
                cursor.setState(2, 1);
                result = menuResults[optionIndex];
                finished4 = true;
                pointerDown = false;
            }
            clearTouch();
        }
    }

    private void drawOptionsMenu() {
        sprites[3].draw(GameCanvas.graphics, 29, (screenWidth >> 1), 110, 0);
        // Row 1 shows a different text id depending on soundOn, so the sound toggle label follows
        // the current setting.
        if (soundOn) {
            bonusValues[1] = 1;
        } else {
            bonusValues[1] = 2;
        }
        for (int i1 = 0; i1 < bonusValues.length; i1++) {
            if (i1 == optionIndex) {
                buttonPanel.setSequence(1);
                // The highlighted caption is loaded into buttonPanel before Sprite.getWidth() is
                // read. The cursor is then placed 10 pixels left of the centred text, at y 140 +
                // 21 * row.
                buttonPanel.load(GameCanvas.getText(bonusValues[i1]));
                if (cursor.isPlaying()) {
                    cursor.setState(1, -1);
                }
                cursor.setPosition(((screenWidth >> 1) - (Sprite.getWidth() >> 1)) - 10, 140 + 21 * optionIndex);
            } else {
                buttonPanel.setSequence(0);
            }
            String caption2 = (GameCanvas.getText(bonusValues[i1]));
            // Captions are drawn on rows 21 pixels apart starting at y 130, centred on the screen.
            buttonPanel.drawMenuText(GameCanvas.graphics, caption2, (screenWidth >> 1), 130 + (i1 * 21), 17);
        }
        cursor.setState(1);
        cursor.paint();
        // drawPanel paints the pointer marker at the last pointer position after the menu has been
        // drawn.
        drawBottomBar(false, true, true);
        drawPanel(pointerX, pointerY);
    }

    private void startCountdown(int elapsedMs) {
        countdownDuration = elapsedMs;
        elapsed = 0;
        clockNow = 0;
        // A start time of -1 marks a countdown that has been armed but has not started ticking
        // yet.
        countdownStartTime = -1L;
        countdownActive = true;
    }

    private void stopCountdown() {
        countdownActive = false;
        countdownStartTime = GameCanvas.currentTime();
    }

    private boolean isCountdownDone() {
        // A duration of -1 means no time limit, so the countdown never reports done.
        if (countdownDuration == -1) {
            return false;
        }
        // Done once clockNow reaches the duration. For example, with a duration of 5000 and
        // clockNow at 5000, the difference is 0 and the method returns true.
        if ((countdownDuration - clockNow) <= 0) {
            return true;
        }
        return false;
    }

    private void initSprites2() {
        smallFont = new Sprite();
        altTextSprite = new Sprite();
        itemFont = new Sprite();
        buttonPanel = new Sprite();
        titleFont = new Sprite();
        GameCanvas.beginLoad("/2");
        // Each font is built from a pair of resources: readBytes(n) followed by readObject(n + 1),
        // read while the "/2" bundle is open.
        titleFont.load(GameCanvas.readBytes(0), 0);
        titleFont.load((byte[]) GameCanvas.readObject(1));
        titleFont.setAnimation(1);
        smallFont.load(GameCanvas.readBytes(4), 0);
        smallFont.load((byte[]) GameCanvas.readObject(5));
        smallFont.setAnimation(1);
        buttonPanel.load(GameCanvas.readBytes(2), 0);
        buttonPanel.load((byte[]) GameCanvas.readObject(3));
        buttonPanel.setAnimation(8);
        GameCanvas.endLoad();
        titleFont.setFrame(0, 1, -1, -1);
        buttonPanel.setFrame(0, 1, -1, -1);
        smallFont.setFrame(0, 1, -1, -1);
        // itemFont and altTextSprite become aliases of buttonPanel. A sequence or text loaded into
        // buttonPanel therefore also shows through them, and the two Sprites created above for
        // them are dropped.
        itemFont = buttonPanel;
        altTextSprite = buttonPanel;
    }

    private void drawText(int sequenceId, String text, int x, int y, int anchor) {
        smallFont.setSequence(sequenceId);
        smallFont.drawText(GameCanvas.graphics, text, x, y, 33);
    }

    private void drawLabel(String text, Sprite sprite, int x, int y, int maxWidth, int colorId) {
        short[] lines;
        // Element 0 of the wrap result is stored in the static textWidth before the wrapped lines
        // are drawn.
        textWidth = (lines = sprite.wrap(text, maxWidth))[0];
        sprite.drawWrapped(GameCanvas.graphics, text, lines, x, y, 0, -1, colorId);
    }

    private void drawTitle(int index) {
        String title = (GameCanvas.getText(1));
        smallFont.wrapText(title, 170);
    }

    private void drawBottomBar(boolean respectSelection, boolean invert, boolean fullWidth) {
        Sprite panel = sprites[4];
        // The full bar is drawn outside screen state 30, or in any of the listed modes. Otherwise
        // element 2 of sprite slot 4 is drawn at the bottom-left corner.
        if (GameCanvas.screenState != 30 || mode == 1 || mode == 10 || mode == 11 || mode == 12 || mode == 6 || mode == 5 || mode == 8) {
            if (respectSelection) {
                // Fills a strip 15 pixels high along the bottom edge before the bar graphic is
                // drawn over it.
                int top = screenHeight - 15;
                GameCanvas.setColor(0x34314C);
                GameCanvas.fillRect(0, top, screenWidth, screenHeight - top);
            }
            if (fullWidth) {
                panel.draw(GameCanvas.graphics, 0, screenWidth, screenHeight, 0);
            }
        } else {
            panel.draw(GameCanvas.graphics, 2, 0, screenHeight, 0);
        }
    }
    
    private void initBounce() {
        bounceUp = true;
        bounceOffset = 0;
        bounceMax = 4;
        bounceStep = 1;
        bounceUp = true;
        bounceOffset = 0;
    }

    /**
     * Produces a triangle wave between 0 and bounceMax. With the values set by initBounce, one
     * step per call gives 0,1,2,3,4,3,2,1,0,1 and so on.
     */
    private void updateBounce() {
        if (bounceUp) {
            bounceOffset += bounceStep;
            if (bounceOffset >= bounceMax) {
                bounceOffset = bounceMax;
                bounceUp = false;
            }
        } else {
            bounceOffset -= bounceStep;
            if (bounceOffset <= 0) {
                bounceOffset = 0;
                bounceUp = true;
            }
        }
    }

    private void drawScoreBar(int x, int y) {
        hudCursor.setState(1);
        hudCursor.setPosition(x,y);
        hudCursor.paint();
    }

    private void drawPanel(int x, int y) {
        // Once cursorSprite reports that it is playing, drawing is cleared and state 7 is set. The
        // marker is then not painted again until drawing becomes true.
        if (cursorSprite.isPlaying()) {
            drawing = false;
            cursorSprite.setState(7, 1);
        }

        if (drawing) {
            cursorSprite.setState(1);
            cursorSprite.setPosition(x, y);
            cursorSprite.paint();
        }
    }

    private void drawLeftArrow(int x, int y) {
        // The left arrow moves left and the right arrow moves right by the same bounce offset, so
        // the pair spreads apart and closes in step.
        arrowSprite.draw(GameCanvas.graphics, 10, x - bounceOffset, y, 0);
    }

    private void drawRightArrow(int x, int y) {
        arrowSprite.draw(GameCanvas.graphics, 11, x + bounceOffset, y, 0);
    }

    private void drawSlider(int x, int y) {
        // Drawn at the fixed x of 112; the bounce moves it up and down instead.
        arrowSprite.draw(GameCanvas.graphics, 13, 112, y + bounceOffset, 0);
    }

    /**
     * Wraps any angle into the range 0 to 359. For example, -30 becomes 330 and 725 becomes 5.
     * Far-off values loop once for each 360 degrees.
     */
    private static int normalizeAngle(int ang) {
        int angle = ang;
        if (angle < 0) {
            while (angle < 0) {
                angle += 360;
            }
        }
        if (angle >= 360) {
            while (angle >= 360) {
                angle -= 360;
            }
        }
        return angle;
    }

    /**
     * hitArea is {left, top, right, bottom}, enlarged by hitMargin on every side, and the edges
     * are inclusive. For example, {10,10,50,30} with a margin of 5 accepts x from 5 to 55.
     */
    private boolean containsPoint(int[] hitArea, int px, int py) {
        int minX = hitArea[0] - hitMargin;
        int maxX = hitArea[2] + hitMargin;
        int minY = hitArea[1] - hitMargin;
        int maxY = hitArea[3] + hitMargin;
        if (px < minX) {
            return false;
        }
        if (px > maxX) {
            return false;
        }
        if (py < minY) {
            return false;
        }
        if (py > maxY) {
            return false;
        }
        return true;
    }

    private static boolean rectsIntersect(int[] a, int[] b) {
        int aLeft = a[0];
        int aTop = a[1];
        int aRight = a[2];
        int aBottom = a[3];
        int bLeft = b[0];
        int bTop = b[1];
        int bRight = b[2];
        int bBottom = b[3];
        // Uses inclusive bounds, so rectangles that only share an edge still count as
        // intersecting.
        if (aBottom < bTop) {
            return false;
        }
        if (aTop > bBottom) {
            return false;
        }
        if (aRight < bLeft) {
            return false;
        }
        if (aLeft > bRight) {
            return false;
        }
        return true;
    }

    private static int interpolate(int value1, int value2, int weight) {
        // weight is the percentage given to value1. For example, (200, 100, 25) gives (5000 +
        // 7500) / 100 = 125; integer division truncates toward zero.
        return ((value1 * weight) + (value2 * (100 - weight))) / 100;
    }

    private static Image createFilledImage(int w, int h, int color, int alpha) {
        Image image;
        // alpha must fit in 0 to 255 and color in 24 bits. Any bits in the top byte of color are
        // ORed into the alpha. For example, black with alpha 128 gives 0x80000000, which is half
        // transparent.
        int colorAlpha = (alpha << 24) | color;
        // Allocates one int per pixel, so w * h must stay small enough to fit in memory.
        int[] rgb = new int[w * h];
        for (int i1 = 0; i1 < rgb.length; i1++) {
            rgb[i1] = colorAlpha;
        }
        image = null;
        image = Image.createRGBImage(rgb, w, h, true);
        return image;
    }

    private static int setBit(int index, int x, boolean value) {
        int n;
        if (value) {
            // Valid bit positions are 0 to 31. For example, setBit(5, 1, true) returns 7 and
            // setBit(5, 0, false) returns 4.
            n = index | (1 << x);
        } else {
            n = index & ~(1 << x);
        }
        return n;
    }

    private static boolean getBit(int flags, int bit) {
        // Masking with 1 after the shift makes bit 31 work even though the shift keeps the sign.
        if ((1 & (flags >> bit)) == 1) {
            return true;
        } else {
            return false;
        }
    }

    private void startTween(int fromA, int fromC, int toD, int toA, int durationMs) {
        // Two channels are tweened together. bonusPoints moves from comboCount to countD, and
        // countA moves from countC to pulseTicks. tempoIndex records the start time and fallSpeed
        // the duration.
        bonusPoints = comboCount = fromA;
        countA = countC = fromC;
        countD = toD;
        pulseTicks = toA;
        tempoIndex = (int) GameCanvas.currentTime();
        fallSpeed = durationMs;
    }

    private boolean updateTween() {
        int i1 = (int) GameCanvas.currentTime();
        int dt = i1 - tempoIndex;
        // Snaps both channels to their end values once the duration has passed and reports
        // completion. A duration of 0 therefore finishes on the first call and never reaches the
        // division.
        if (dt >= fallSpeed) {
            bonusPoints = countD;
            countA = pulseTicks;
            return true;
        }
        bonusPoints = comboCount + (((countD - comboCount) * dt) / fallSpeed);
        // Linear in elapsed time. For example, the tween from loadLevel moves countA from 46 to
        // -40 over 800 ms; at 400 ms it is 46 + (-86 * 400) / 800 = 3.
        countA = countC + (((pulseTicks - countC) * dt) / fallSpeed);
        return false;
    }

    private void resetTimer(int barCount) {
        bonusValue = 800;
        checkInterval = -1;
        barIndex = -1;
        missCount = 0;
        // Only the idle clock and the bar counters are reset here; checkIdleTimeout measures from
        // this moment.
        idleStartTime = GameCanvas.nowMillis();
    }

    private void checkIdleTimeout() {
        // After 3 seconds without a reset, every call shows message 24 again and moves the offset,
        // until resetTimer runs again.
        if (GameCanvas.nowMillis() - idleStartTime > 3000L) {
            showMessage(24, 500);
            setOffset(120, 150);
        }
    }

    private void setOffset(int primary, int secondary) {
        anchor = primary;
        menuX = secondary;
    }

    private void setupMenu(int labelId, int primaryChoice, int secondaryChoice) {
        // altEvent is returned when choice 1 is confirmed and pendingCount when choice 0 is
        // confirmed. The dialog starts on choice 1.
        this.altEvent = primaryChoice;
        pendingCount = secondaryChoice;
        menuLabel = buttonPanel.wrapText(GameCanvas.getText(labelId), 200);
        confirmChoice = 1;
        int i5;
        if (selectedIndex == 11) {
            smallFont.load(GameCanvas.getText(4));
            i5 = Sprite.getWidth();
        } else {
            buttonPanel.load(GameCanvas.getText(27));
            i5 = Sprite.getWidth();	
        }
        buttonPanel.load(GameCanvas.getText(27));
        // The cursor is placed to the left of the centred button label by half of its measured
        // width i5. It sits below the prompt, two font heights under y 195.
        cursor = new Cursor(sprites[26], (((screenWidth >> 1) - 30) - (i5 >> 1)), (195 + (2 * smallFont.getHeight())));
        cursor.setState(1, -1);
    }

    private int updateMenu(int menuCursor) {
        int startY;

        try {
            startY = 204;
            int i1 = 0;
            while (i1 < 2) {
                // Outlines the two answer boxes, 24 pixels apart from y 192, with the current
                // choice in white.
                if (i1 == confirmChoice) {
                    GameCanvas.graphics.setColor(0xFFFFFF);
                } else {
                    GameCanvas.graphics.setColor(0xFFFF00);
                }
                GameCanvas.graphics.drawRoundRect(61, startY - 12, 122, 19, 10, 10);
                startY += 24 ;
                i1 += 1;
            }
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append("eee").append(e1).toString());
        }

        if (menuCursor > 0) {
            // Returns the chosen value on key 5 or 18. Keys 1 and 2 flip between the two choices;
            // with only two rows, both directions wrap.
            if (menuCursor == 5 || menuCursor == 18) {
                if (confirmChoice == 0) return pendingCount;
                else return altEvent;
            }

            if (menuCursor == 1) {
                confirmChoice--;
                if (confirmChoice < 0) {
                    confirmChoice = 1;
                }
                buttonPanel.load(GameCanvas.getText(confirmChoice == 0 ? 26 : 27));
                cursor.setPosition(((screenWidth >> 1) - 30) - (Sprite.getWidth() >> 1), (200 + (confirmChoice + 1) * smallFont.getHeight()) - 5);
            } else if (menuCursor == 2) {
                confirmChoice++;
                if (confirmChoice > 1) {
                    confirmChoice = 0;
                }
                buttonPanel.load(GameCanvas.getText(confirmChoice == 0 ? 26 : 27));
                cursor.setPosition(((screenWidth >> 1) - 30) - (Sprite.getWidth() >> 1), (200 + (confirmChoice + 1) * smallFont.getHeight()) - 5);
            }
            GameCanvas.repaint();
        }

        // A press on one of the two slots, while no hold is active, moves the highlight and the
        // cursor. The cursor goes to y 192 for the first slot and 195 for the second.
        if (checkSlotTap(touchX, touchY, 66, 188, 112, 48, 2) && !pointerDown) {
            System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa ");
            if (pointerSelection == 0) {
                buttonPanel.load(GameCanvas.getText(26));
                cursor.setPosition(((screenWidth >> 1) - 30) - (Sprite.getWidth() >> 1), 192);
            } else {
                buttonPanel.load(GameCanvas.getText(27));
                cursor.setPosition(((screenWidth >> 1) - 30) - (Sprite.getWidth() >> 1), 195);
            }
            confirmChoice = pointerSelection;
        }

        // Confirms on a release over the highlighted slot while a hold is active; it clears the
        // touch and the hold before returning.
        if (checkSlotTap(releaseX, releaseY, 66, 188, 112, 48, 2) && pointerDown && confirmChoice == pointerSelection) {
            clearTouch();
            if (confirmChoice == 0) {
                pointerDown = false;
                return pendingCount;
            }
            pointerDown = false;
            return altEvent;
        }
        // Touch coordinates are cleared on every frame without a confirming release. A return
        // value of 0 tells the caller that nothing has been decided yet.
        clearTouch();

        cursor.setState(1);
        return 0;
    }

    private void initScreen() {
        startTime2 = GameCanvas.currentTime();
        durationMs = 600;
        bladeGroup = sprites[26];
        animX = 0;
        badgeSprite = sprites[3];
        drawFlags = 0;
        // Also clears drawFlags, so callers must set their flags after this call, as loadLevel
        // does.
        scrollTo(240, 0);
    }

    private void loadLevel(int[] levelData) {
        done = true;
        // levelData holds five-int entries. Field 0 is a text id for the label and field 4 is the
        // value kept in entryValues; star counts start at 0.
        int numEntries = levelData.length / 5;
        labels = new String[numEntries];
        starCounts = new int[numEntries];
        entryValues = new int[numEntries];
        bonusSprite = sprites[61];
        int src3 = 0;
        int idx = 0;
        while (idx < labels.length) {
            labels[idx] = GameCanvas.getText(levelData[src3]);
            starCounts[idx] = 0;
            entryValues[idx] = levelData[src3 + 4];
            idx++;
            src3 += 5;
        }
        int lastOff = levelData.length - 5;
        // The rank is read from the last entry of cellStates2, at the offset computed from
        // levelData. cellStates2 must therefore be at least as long as levelData. Field 4 picks
        // cases 0 to 2, and any other value uses the default text and cue.
        switch (cellStates2[lastOff + 4]) {
            case 0:
                rankLabel = GameCanvas.getText(30);
                cueIndex = 34;
                break;
            case 1:
                rankLabel = GameCanvas.getText(31);
                cueIndex = 35;
                break;
            case 2:
                rankLabel = GameCanvas.getText(32);
                cueIndex = 36;
                break;
            default:
                rankLabel = GameCanvas.getText(152);
                cueIndex = 33;
        }
        rankValue = cellStates2[lastOff + 2];
        // Keeps the higher of the stored best score and this rank value for the current bank.
        if (bestScores[bankIndex] < rankValue) {
            bestScores[bankIndex] = rankValue;
        }
        nameText = GameCanvas.getText(11);
        panelTargetY = 86;
        panelStartY = 46;
        // The first channel stays at 86 while the second slides from 46 to -40 over 800 ms.
        startTween(panelTargetY, panelStartY, 86, -40, 800);
        boxY = 36;
        boxX = 2;
        initScreen();
        // Set after initScreen, because initScreen resets drawFlags to 0.
        drawFlags = FLAG_PAGES;
    }

    private void clearLevel() {
        // Only drops the aliases. bladeGroup, badgeSprite and bonusSprite still sit in the sprites
        // cache, so nothing is released here.
        bladeGroup = null;
        badgeSprite = null;
        bonusSprite = null;
        labels = null;
        starCounts = null;
        entryValues = null;
        nameText = null;
    }

    private void drawLevel() {
        int oldFrame = badgeSprite.getCurrentFrame();
        // Maps entryValues[0] to a sequence: -1 gives 2, 0 gives 1 and 1 gives 0. The badge is
        // drawn with that sequence, and then the value from getCurrentFrame is restored.
        int newFrame = entryValues[0] + 1;
        if (newFrame == 2) {
            newFrame = 0;
        } else if (newFrame == 0) {
            newFrame = 2;
        }
        badgeSprite.setSequence(newFrame);
        badgeSprite.draw(GameCanvas.graphics, 27, screenWidth >> 1, panelY, 0);
        badgeSprite.setSequence(oldFrame);
        // The title is drawn at full-screen clip. The panel sections after it are clipped to the
        // panel rectangle so content sliding outside it is hidden.
        GameCanvas.setClip(0, 0, screenWidth, screenHeight);
        drawLabel(GameCanvas.getText(aimIndex), titleFont, (screenWidth >> 1), 131, screenWidth, 17);
        GameCanvas.setClip(panelX, panelY, panelW, panelH);
        if ((drawFlags & FLAG_HEADER) != 0) {
            smallFont.drawText(GameCanvas.graphics, nameText, (panelX + 20), (panelY + 76), 20);
        }

        if ((drawFlags & FLAG_PAGES) != 0) {
            int i1 = 0;
            int y2 = panelY + 76;
            while (i1 < labels.length) {
                smallFont.drawText(GameCanvas.graphics, labels[i1], ((panelX + 20) - 0), (y2 - 0), 20);
                if (done && i1 == labels.length - 2) {}
                i1++;
            }
        }
        if ((drawFlags & FLAG_BACKGROUND) != 0) {
            smallFont.drawText(GameCanvas.graphics, new StringBuffer().append(cursorWidth).append("").toString(), (panelX + 120), (panelY + 76), 24);
        }
        if ((drawFlags & FLAG_STARS) != 0) {
            // Each entry draws three stars 29 pixels apart. Filled stars, up to starCount, use
            // animX as an extra argument. x returns to the first column before each entry.
            int x3 = ((panelX + 202) - 58) - 0;
            int y3 = (panelY + 66) - 0;
            if (done) {
                y3 += 10;
            }
            int i2 = 0;
            while (i2 < starCounts.length) {
                int starCount = starCounts[i2];
                int i3 = 0;
                while (i3 < 3) {
                    if (i3 < starCount) {
                        bladeGroup.draw(GameCanvas.graphics, 0, animX, x3, y3, 0);
                    } else {
                        bladeGroup.draw(GameCanvas.graphics, 0, x3, y3, 0);
                    }
                    i3++;
                    x3 += 29;
                }
                x3 = ((panelX + 202) - 58) - 0;
                if (done && i2 == starCounts.length - 2) {}
                i2++;
            }
        }
        // The clip is restored before the prompt. The prompt blinks, showing on counter values 6
        // to 9 of every 10 frames.
        GameCanvas.setClip(0, 0, screenWidth, screenHeight);
        if (GameCanvas.frameCounter % 10 > 5) {
            smallFont.drawText(GameCanvas.graphics, GameCanvas.getText(298), (screenWidth >> 1), 248, 3);
        }
    }
}
