/*
 * Builds and draws level screens with the MIDP lcdui API, using drawing, timing, random and
 * fixed-point helpers inherited from ResourceLoader. initLayout makes a random curve from level
 * values and bakes it into an offscreen image, with scattered sprites and a band along the curve.
 * loadLevel2 reads level values into entry records, a reversed and shifted path and a gauge, which
 * paintHud then draws according to phase3. initTrack turns value pairs into a scrolling bar of
 * pixel segments that paintTrack draws around a fixed marker at x 29, together with an event ring
 * buffer filled by pushEvent and extendLastEvent, effects and flashes. initTrack must run before
 * paintTrack, pushEvent, extendLastEvent or scaleToTrack, and releaseTrack drops that state;
 * segmentState, segmentHeat and barSprites are static, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController extends ResourceLoader {
    private int[] directionCodes = {2, 1, 3, 7, 8, 9, 57, 10, 11, -1, -1};

    private int[] cellValues;

    private int frameCount;
    private int bakeCount;
    private int[] buildRects;
    private int[] cellRows;

    private int lives;
    private int cursorX3;
    private static int highScore;
    private boolean isPaused;
    private int animFrame;

    private int bonus;
    private int bonusPoints;
    private int scoreValue;
    private int durationMs;
    private int levelIndex2;

    private int coinCount;
    private int checkInterval;
    private boolean bonusActive2;
    private int difficulty;

    private static boolean isMuted;
    private int cursorX2;
    private int cursorY;
    private String captionText;
    private boolean isActive;

    private int delayTicks2;

    private int[] animScript;
    private SoundPlayer[] enemyTypes;

    private SoundPlayer helpLayerA;
    private SoundPlayer bonusActor;
    private SoundPlayer menuButton;

    private SoundScript helpSprite;

    private int elapsedSteps;
    private int progressCount;
    private int lastProgress;
    private int difficultyA;
    private int difficultyB;
    private int startIndex2;
    private int colorLevelB;
    private int trackHeight;
    private int colorLevelA;
    private int highlightBase;
    private int colorLevelC;
    private int highlightWidth;
    private int knobOffset;
    private int knobWidth;
    private boolean isLoaded;
    private Image backgroundImage;
    private Graphics helpGraphics;
    private int[] curvePoints;
    /**
     * Sampled curve as (x, y) pairs, one pair per x step, filled by initLayout and read by its
     * sprite and band drawing.
     */
    private int[] curveLine;
    /**
     * Number of samples in curveLine, which equals the total x span of the curve; it sets the
     * baked image width and the progress scale.
     */
    private int sliderLength;

    private int bonusCount;
    private int highlightColor;
    private int fillColor;
    private int labelX2;
    private int labelY2;
    private int iconFrame;
    private int iconCount;
    private int knobHeight;
    private int stepMinX;
    private int stepMaxX;
    private int stepMinY;
    private int stepMaxY;
    private int pointCount;

    // Difficulty table
    private static int[][] difficultyTable;

    private int phase3;
    private int elapsedTicks;

    private int tickOffset;
    private int menuX2;
    private int menuY2;
    private int gaugeWidth;
    private int gaugeHeight;
    private int gaugeMax;

    private int gaugeValue;
    private int buttonType;
    private int buttonX;
    private int buttonY;
    private int iconType;

    private int iconOffsetX;
    private int iconOffsetY;
    private int gaugeOffset;
    private int sequenceLength;

    private SoundPlayer gaugeSprite;
    private int[] pauseTableA;
    private int startX2;
    private int startY2;

    private int endX;
    private int endY;
    private int trackRow;
    private int entryCount;

    /**
     * Four ints per entry: entry id, a zero slot, then integer x and y taken from animScript.
     */
    private int[] entryIds;
    private int lastPathIndex;
    /**
     * Path positions in reverse entry order, each shifted by the offset between the two reference
     * entries.
     */
    private int[] pathX;
    private int[] pathY;

    private int originX2;
    private int originY2;
    private int gaugeDelta;
    /**
     * Four raw animScript values per entry (script fields 1, 2, 5 and 6), kept without fixed-point
     * conversion.
     */
    private int[] entryValues;

    private int badgeId;
    private int badgeFrame;
    private int[] badgeData;
    private SoundScript leftPanel;
    private SoundScript rightPanel;
    private int panelOffset;
    private int panelScroll;
    private int panelX2;

    private int panelY2;
    private SoundScript currentSprite;
    /**
     * Pairs of (type, pixel width); type -1 marks a gap between value pairs.
     */
    private int[] barSegments;
    private int[] flashSegments;
    /**
     * Scroll offset of the track; segments are drawn starting at x = 29 - currentPosition.
     */
    private int currentPosition;

    /**
     * Total track width in pixels, total length * 176 / 10000.
     */
    private int pixelScale;
    /**
     * Sum of all segment lengths in input units, including the 1000-unit gaps, used as the divisor
     * when scaling to pixels.
     */
    private int screenHeight;
    private int barCursor;
    private int lastBarOffset;
    /**
     * Pixel width covered by non-gap segments only.
     */
    private int filledWidth;

    private int attemptCount;
    /**
     * 20 events of three ints each; -1 in the first slot marks a free event.
     */
    private int[] eventQueue;
    /**
     * Index of the newest event, always a multiple of 3.
     */
    private int eventHead;
    private int eventDuration;
    private int lastPosition;

    private boolean isTrackReady;
    private int accumTime;
    private int flashCount;
    private int[] flashData;

    private SoundPlayer[] effects;
    private int effectIndex;
    private int flagOffset;

    private static int globalCounter;
    /**
     * One state byte per value pair; paintTrack picks the pair's sprite from it (0 by type, 1 and
     * 2 fixed table entries).
     */
    private static byte[] segmentState;
    /**
     * Per-pair counter that grows by frameDelta while a state 1 or 2 sprite shows, capped at 250.
     */
    private static int[] segmentHeat;

    private static int barInset;
    private static SoundPlayer[] barSprites;
    private static int[] colorTable;

    private int screenWidth;
    private int screenHeight2;
    private static SoundScript[] sprites;

    /**
     * Sets up the curve screen: HUD actors, level values, an optional difficulty table override,
     * then the random curve, its samples and the baked background image with sprites and a band
     * along the curve.
     */
    private void initLayout() {
        initHud(0, 0, -1);
        delayTicks2 -= 15;

        helpSprite = sprites[getLevelValue(1)];
        helpLayerA = new SoundPlayer(helpSprite, 73, 124);
        bonusActor = new SoundPlayer(helpSprite, 103, 156);
        menuButton = new SoundPlayer(helpSprite, 103, 166);
        elapsedSteps = getLevelValue(35);
        progressCount = 0;
        lastProgress = 0;
        isLoaded = false;

        difficultyA = getLevelValue(2);
        difficultyB = getLevelValue(3);
        startIndex2 = findEntry(2);
        colorLevelA = 103;
        colorLevelB = 103;
        colorLevelC = 103;
        highlightBase = trackHeight = ResourceLoader.toFixed(156);
        setEntryX(startIndex2, ResourceLoader.toFixed(colorLevelB));
        setEntryY(startIndex2, trackHeight);
        colorLevelC = ResourceLoader.fromFixed(lastProgress);
        // Each color packs three level values as 0xRRGGBB; for 10, 20, 30 that is 10*65536 +
        // 20*256 + 30 = 660510. Each value must lie in 0..255 or its bits run into the next
        // channel.
        bonusCount = getLevelValue(7) << 16 | getLevelValue(8) << 8 | getLevelValue(9);
        highlightColor = getLevelValue(10) << 16 | getLevelValue(11) << 8 | getLevelValue(12);
        fillColor = getLevelValue(13) << 16 | getLevelValue(14) << 8 | getLevelValue(15);
        highlightWidth = getLevelValue(23);
        knobOffset = getLevelValue(24);
        knobWidth = getLevelValue(25);
        labelX2 = getLevelValue(21);
        labelY2 = getLevelValue(22);
        iconFrame = getLevelValue(26);
        iconCount = getLevelValue(27);
        helpLayerA.setCurrentSound(iconFrame, -1);
        knobHeight = getLevelValue(28);
        stepMinX = getLevelValue(29);
        stepMaxX = getLevelValue(30);
        stepMinY = getLevelValue(31);
        stepMaxY = getLevelValue(32);
        pointCount = getLevelValue(33);
        // Row getLevelValue(34) - 1 overrides difficultyA and the four step limits; if that row or
        // the table does not exist, the exception is swallowed and the values read above stay.
        try {
            int tableRow = getLevelValue(34) - 1;
            difficultyA = difficultyTable[tableRow][0];
            stepMinX = difficultyTable[tableRow][1];
            stepMaxX = difficultyTable[tableRow][2];
            stepMinY = difficultyTable[tableRow][3];
            stepMaxY = difficultyTable[tableRow][4];
        } catch (Exception e1) {
            // empty catch block
        }
        startTimer(0);

        // pointCount points need pointCount*2 ints plus one extra pair after the last point.
        curvePoints = new int[(pointCount << 1) + 2];
        // Seeding with the current time gives a different curve on each call.
        ResourceLoader.setSeed(System.currentTimeMillis());
        curvePoints[0] = 0;
        curvePoints[1] = 179;
        // random control points in groups of four: up, down, down, up, kept near the base line 179
        for (int i = 2; i < pointCount << 1; i += 8) {
            // x always advances by stepMinX to stepMaxX, so with stepMinX above zero every segment
            // width used as a divisor below is positive.
            curvePoints[i] = ResourceLoader.randomRange(curvePoints[i - 2] + stepMinX, curvePoints[i - 2] + stepMaxX);
            curvePoints[i + 1] = ResourceLoader.randomRange(curvePoints[i - 1] - stepMaxY, curvePoints[i - 1] - stepMinY);
            if (curvePoints[i + 1] < 179 - stepMaxY) {
                curvePoints[i + 1] = 179 - stepMaxY;
            }
            
            curvePoints[i + 2] = ResourceLoader.randomRange(curvePoints[i] + stepMinX, curvePoints[i] + stepMaxX);
            curvePoints[i + 3] = ResourceLoader.randomRange(curvePoints[i + 1] + stepMinY, curvePoints[i + 1] + stepMaxY);
            
            curvePoints[i + 4] = ResourceLoader.randomRange(curvePoints[i + 2] + stepMinX, curvePoints[i + 2] + stepMaxX);
            curvePoints[i + 5] = ResourceLoader.randomRange(curvePoints[i + 3] + stepMinY, curvePoints[i + 3] + stepMaxY);
            
            curvePoints[i + 6] = ResourceLoader.randomRange(curvePoints[i + 4] + stepMinX, curvePoints[i + 4] + stepMaxX);
            curvePoints[i + 7] = ResourceLoader.randomRange(curvePoints[i + 5] - stepMaxY, curvePoints[i + 5] - stepMinY);
            
            if (curvePoints[i + 7] > 179 + stepMaxY) {
                curvePoints[i + 7] = 179 + stepMaxY;
            }
        }
        // Length is twice the x span of the control points, one (x, y) pair per unit of x; the
        // first x is 0, so the span is the last point's x.
        curveLine = new int[curvePoints[pointCount << 1] - curvePoints[0] << 1];
        curveLine[0] = curvePoints[0];
        curveLine[1] = curvePoints[1];

        int lineIndex = 0;
        // sample each curve segment once per x step
        for (int seg = 0; seg < pointCount << 1; seg += 4) {
            for (int step = 0; step < curvePoints[seg + 4] - curvePoints[seg]; step++) {
                // The division runs first, so t climbs in whole steps of curveRange / width; with
                // width 20, step 10 gives t = (curveRange / 20) * 10.
                int t = ResourceLoader.curveRange / (curvePoints[seg + 4] - curvePoints[seg]) * step;
                ResourceLoader.evalCurve(
                        curvePoints[seg], curvePoints[seg + 1],
                        curvePoints[seg + 2], curvePoints[seg + 3], 
                        curvePoints[seg + 4], curvePoints[seg + 5], t);
                // The left index is taken before the increment and the right side sees the new
                // value, so the stored x is (old + 1) >> 1: 0 for index 0, 1 for index 2, 2 for
                // index 4, the sample number.
                curveLine[lineIndex++] = lineIndex >> 1;
                // evalCurve leaves its result in the static curveResult, which must be read right
                // after each call.
                curveLine[lineIndex++] = ResourceLoader.curveResult;
            }
        }
        // Each sample used two ints, so halving lineIndex gives the sample count.
        sliderLength = lineIndex >> 1;

        backgroundImage = Image.createImage(sliderLength - 1, 35);
        helpGraphics = backgroundImage.getGraphics();
        helpGraphics.setColor(bonusCount);
        // Background fill uses the first packed color before sprites and band are drawn over it.
        helpGraphics.fillRect(0, 0, sliderLength, 35);
        int xPos = 0;
        int yPos = 0;
        int rowPos = 0;
        // Scatters sprites above the curve: x jumps forward by stepMinX to stepMaxX and y falls
        // between row 0 and the curve's row, where curve y 179 maps to image row 17.
        do {
            xPos = ResourceLoader.randomRange(xPos + stepMinX, xPos + stepMaxX);
            int baseY = ResourceLoader.randomRange(0, curveLine[(xPos << 1) + 1] - 179 + 17);
            int spriteX = ResourceLoader.randomRange(labelX2, labelY2);
            // Drawn at sliderLength - xPos, so the image is the curve mirrored left to right.
            helpSprite.paint(helpGraphics, spriteX, sliderLength - xPos, baseY, 0);
        } while (xPos + stepMaxX < sliderLength);
        int yPos2 = 0;
        // Same scatter below the curve, with y between the curve's row and the bottom row 35.
        do {
            yPos2 = ResourceLoader.randomRange(yPos2 + stepMinX, yPos2 + stepMaxX);
            int baseY = ResourceLoader.randomRange(curveLine[(yPos2 << 1) + 1] - 179 + 17, 35);
            int spriteX = ResourceLoader.randomRange(labelX2, labelY2);
            helpSprite.paint(helpGraphics, spriteX, sliderLength - yPos2, baseY, 0);
        } while (yPos2 + stepMaxX < sliderLength);
        // Draws the curve knobHeight times, one row offset each; with knobHeight 6 rows -3..2 are
        // drawn, rows -3 and 2 in fillColor as the edge and rows -2..1 in highlightColor.
        for (int row = -(knobHeight >> 1); row < knobHeight >> 1; row++) {
            if (row != -(knobHeight >> 1) && row != (knobHeight >> 1) - 1) {
                helpGraphics.setColor(highlightColor);
            } else {
                helpGraphics.setColor(fillColor);
            }
            // Joins neighbouring samples, mirrored like the sprites; the last pair is only an
            // endpoint, hence the bound (sliderLength*2) - 2.
            for (int col = 0; col < (sliderLength << 1) - 2; col += 2) {
                helpGraphics.drawLine(sliderLength - curveLine[col], curveLine[col + 1] - 179 + 17 - row, 
                        sliderLength - curveLine[col + 2], curveLine[col + 3] - 179 + 17 - row);
            }
        }
        initCounters(-1);
    }

    /**
     * Scales progressCount to a percentage of the image width times the band height: progressCount
     * 1000, sliderLength 201 and knobHeight 10 give 1000*100/200/10 = 50. Needs sliderLength above
     * 1 and knobHeight nonzero.
     */
    private int getProgressPercent() {
        return progressCount * 100 / (sliderLength - 1) / knobHeight;
    }

    /**
     * Reads the level into entries, path, gauge and badge fields used by paintHud, then starts a
     * timer whose length comes from readByte(53, difficulty, 0) seconds.
     */
    private void loadLevel2() {
        initHud(1, 0, 1);
        drawFrame(ResourceLoader.toFixed(getLevelValue(3)), ResourceLoader.toFixed(getLevelValue(4)), 512, 256, 512, 2048);
        setCollisionArea(false, getLevelValue(5), getLevelValue(6), getLevelValue(7), getLevelValue(8));

        phase3 = 0;
        menuX2 = getLevelValue(13);
        menuY2 = getLevelValue(14);
        // Gauge is 12% of screenWidth wide and 2% of screenHeight2 high; a 176-pixel width gives
        // 21.
        gaugeWidth = screenWidth * 12 / 100;
        gaugeHeight = (screenHeight2 << 1) / 100;
        gaugeMax = getLevelValue(15);
        gaugeValue = 0;

        buttonType = getLevelValue(16);
        buttonX = getLevelValue(17);
        buttonY = getLevelValue(18);
        gaugeSprite = new SoundPlayer(sprites[buttonType], 0, 0);
        gaugeSprite.setCurrentSound(1, 1);
        iconType = getLevelValue(19);
        iconOffsetX = getLevelValue(20);
        iconOffsetY = getLevelValue(21);
        gaugeOffset = 0;

        sequenceLength = getLevelValue(26);
        // Sequence of entry ids read from consecutive level values from 28 on; items 0 and 2 serve
        // as the start and end reference entries below and must exist.
        pauseTableA = new int[sequenceLength];
        for (int i = 0; i < sequenceLength; i++) {
            pauseTableA[i] = getLevelValue(i + 28);
        }

        entryCount = getLevelValue(2);
        lastPathIndex = entryCount - 1;
        int startId = getLevelValue(27);
        entryIds = new int[entryCount << 2];
        // Within the loop startId always stays below the bound, so the ids run consecutively from
        // getLevelValue(27).
        for (int i = 0; i < entryCount; i++) {
            entryIds[i << 2] = startId;
            int entryIndex = findEntry(startId);
            int entryX = ResourceLoader.fromFixed(animScript[entryIndex + 1]);
            int entryY = ResourceLoader.fromFixed(animScript[entryIndex + 2]);
            entryIds[(i << 2) + 1] = 0;
            entryIds[(i << 2) + 2] = entryX;
            entryIds[(i << 2) + 3] = entryY;
            if (startId < entryCount + getLevelValue(27)) startId++;
        }

        entryValues = new int[entryCount << 2];
        for (int i = 0; i < entryCount; i++) {
            int entryIndex = findEntry(entryIds[i << 2]);
            entryValues[i << 2] = animScript[entryIndex + 1];
            entryValues[(i << 2) + 1] = animScript[entryIndex + 2];
            entryValues[(i << 2) + 2] = animScript[entryIndex + 5];
            entryValues[(i << 2) + 3] = animScript[entryIndex + 6];
        }
        int lastIndex = findEntry(pauseTableA[2]);
        int lastX = ResourceLoader.fromFixed(animScript[lastIndex + 1]);
        int lastY = ResourceLoader.fromFixed(animScript[lastIndex + 2]);
        endX = lastX;
        endY = lastY;
        int firstIndex = findEntry(pauseTableA[0]);
        startX2 = ResourceLoader.fromFixed(animScript[firstIndex + 1]);
        startY2 = ResourceLoader.fromFixed(animScript[firstIndex + 2]);

        // Offset from the start reference to the end reference, added to every entry position for
        // the path.
        int dx = lastX - startX2;
        int dy = lastY - startY2;

        // entry positions shifted by the offset between the two reference entries, in reverse order
        pathX = new int[entryCount];
        pathY = new int[entryCount];
        for (int i = 0; i < entryCount; i++) {
            // Entry 0 goes last: with start (10, 20), end (40, 25) and entry 0 at (50, 60),
            // pathX[entryCount - 1] = 80 and pathY = 65.
            pathX[entryCount - i - 1] = entryIds[(i << 2) + 2] + dx;
            pathY[entryCount - i - 1] = entryIds[(i << 2) + 3] + dy;
        }

        originX2 = getLevelValue(11);
        originY2 = getLevelValue(12);
        trackRow = getLevelValue(25);
        gaugeDelta = 0;
        badgeId = getLevelValue(22);
        badgeData = new int[2];
        for (int i = 0; i < 2; i++) {
            badgeData[i] = getLevelValue(i + 23);
        }
        badgeFrame = badgeData[0];

        // Timestamp of the level start, with tickOffset reset alongside it.
        elapsedTicks = (int) ResourceLoader.currentTime();
        tickOffset = 0;

        setDefaultPanel();

        // The byte read is taken as seconds and multiplied by 1000 for startTimer.
        startTimer(readByte(53, difficulty, 0) * 1000);
    }

    /**
     * Paints in layers: entry 0, the element for the current phase3, entry 1, entries
     * 2..entryCount+1, and last the badge frame at the fixed-point cursor.
     */
    private void paintHud() {
        drawEntries(0);
        switch (phase3) {
            // Phase 0 draws the icon at the start entry and then falls into case 1, whose guard
            // stops it there.
            case 0: {
                sprites[iconType].paint(ResourceLoader.graphics, 35, startX2 + iconOffsetX, startY2 + iconOffsetY, 0);
            }
            case 1: {
                if (phase3 != 1) break;
                sprites[iconType].paint(ResourceLoader.graphics, 35, originX2 + iconOffsetX, originY2 + iconOffsetY, 0);
                break;
            }
            case 2: {
                Graphics targetGraphics = ResourceLoader.graphics;
                int drawX = originX2 + menuX2;
                int drawY = originY2 + menuY2;
                int barWidth = gaugeWidth;
                int barHeight = gaugeHeight;
                int barValue = gaugeValue;
                int barMax = gaugeMax;
                // Filled width is gaugeValue*gaugeWidth/gaugeMax, so gaugeMax must be nonzero;
                // value 5 of 20 on a 21-pixel gauge fills 105/20 = 5 pixels. The outline then
                // covers the full gauge width.
                int filled = (barValue * barWidth / barMax);
                int h = barHeight;
                targetGraphics.setColor(16711680);
                targetGraphics.fillRect(drawX, drawY, filled, h);
                targetGraphics.setColor(16777215);
                targetGraphics.drawRect(drawX, drawY, barWidth, barHeight);
                // The gauge button is placed relative to the origin on each paint before it is
                // drawn.
                gaugeSprite.setPosition(originX2 + buttonX, originY2 + buttonY);
                gaugeSprite.draw();
                break;
            }
            case 3: {
                sprites[iconType].paint(ResourceLoader.graphics, 35, endX + iconOffsetX, endY + iconOffsetY, 0);
                break;
            }
        }
        drawEntries(1);
        for (int i = 0; i < entryCount; i++) {
            drawEntries(i + 2);
        }
        sprites[badgeId].paint(ResourceLoader.graphics, badgeFrame, ResourceLoader.fromFixed(cursorX2), ResourceLoader.fromFixed(cursorY), 0);
    }

    /**
     * Stores the two panel sprites and their frame offset, scroll and screen position for
     * paintPanels.
     */
    private void setPanels(int scroll, SoundScript left, SoundScript right, int offset, int x, int y) {
        leftPanel = left;
        rightPanel = right;
        this.panelOffset = offset;
        this.panelScroll = scroll;
        this.panelX2 = x;
        this.panelY2 = y;
    }

    /**
     * Moves the scroll by delta with no bounds and always reports true.
     */
    private boolean advanceScroll(int delta) {
        panelScroll += delta;
        return true;
    }

    /**
     * Draws left frame 0, then, only while scroll is positive, right frame panelOffset +
     * panelScroll - 1 (offset 4, scroll 2 gives frame 5), then left frame 1 over them.
     */
    private void paintPanels() {
        leftPanel.paint(ResourceLoader.graphics, 0, panelX2, panelY2, 0);
        if (panelScroll > 0) {
            rightPanel.setMode(0);
            rightPanel.paint(ResourceLoader.graphics, panelOffset + panelScroll - 1, panelX2, panelY2, 0);
        }
        leftPanel.paint(ResourceLoader.graphics, 1, panelX2, panelY2, 0);
    }

    /**
     * After this paintPanels must not run until setPanels is called again.
     */
    private void clearPanels() {
        leftPanel = null;
        rightPanel = null;
    }

    /**
     * Only the assignment of sprites[8] to currentSprite has any effect.
     */
    private void setDefaultPanel() {
        SoundScript sprite = sprites[8];
        int slotCount = 3;
        int slotStep = 1;
        int slotBase = 0;
        int slotLimit = 6;
        int slotFlag = 1;
        SoundScript sprite2 = sprite;
        GameController owner = this;
        currentSprite = sprite2;
    }

    /**
     * Builds the track from values read as (type, length) pairs and resets all scroll, event,
     * effect and flash state.
     */
    private void initTrack(int[] values) {
        flashSegments = null;
        flashData = null;
        // n values give n/2 pairs and n/2 - 1 gaps, 2n - 2 ints in all; six values give 3 pairs, 2
        // gaps and 10 ints.
        barSegments = new int[(values.length << 1) - 2];
        // The shared per-pair arrays are replaced, so any other instance's track state is lost.
        segmentState = new byte[values.length >> 1];
        segmentHeat = new int[values.length >> 1];

        barSprites = new SoundPlayer[values.length >> 1];
        for (int i = 0; i < barSprites.length; i++) {
            barSprites[i] = new SoundPlayer();
        }

        screenHeight = 0;
        int flip = 0;
        int valueIndex = 0;
        // value pairs alternate with empty gaps of length 1000
        for (int i = 0; i < barSegments.length; i += 2) {
            if (flip != 0) {
                barSegments[i] = -1;
                barSegments[i + 1] = 1000;
            } else {
                barSegments[i] = values[valueIndex++];
                barSegments[i + 1] = values[valueIndex++];
            }
            screenHeight += barSegments[i + 1];
            flip = flip == 0 ? 1 : 0;
        }

        // Needs a nonzero total length, or this and the later divisions fail.
        pixelScale = screenHeight * 176 / 10000;
        filledWidth = 0;
        lastBarOffset = 0;
        attemptCount = 0;
        int prevOffset = 0;
        int runningTotal = 0;

        // convert segment lengths to pixels
        for (int i = 0; i < barSegments.length; i += 2) {
            int pixelOffset = (runningTotal += barSegments[i + 1]) * pixelScale / screenHeight;
            barSegments[i + 1] = pixelOffset - prevOffset;
            if (barSegments[i] != -1) filledWidth += pixelOffset - prevOffset;
            prevOffset = pixelOffset;
        }

        currentPosition = 0;
        barCursor = 0;
        eventQueue = new int[60];
        eventHead = 0;
        eventDuration = 0;
        isTrackReady = true;

        for (int i = 0; i < eventQueue.length; i++) {
            eventQueue[i] = -1;
        }
        effects = new SoundPlayer[6];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        effectIndex = 0;
        // Starting values for the flag offset and timing fields used by the rest of the track
        // code.
        flagOffset = -375;
        lastPosition = 0;
        accumTime = 0;
        globalCounter = 0;
        flashCount = 0;
    }

    /**
     * Same scaling as initTrack, so it needs screenHeight set by initTrack.
     */
    private int scaleToTrack(int value) {
        return value * pixelScale / screenHeight;
    }

    /**
     * After this paintTrack, pushEvent and extendLastEvent must not run until initTrack builds the
     * track again.
     */
    private void releaseTrack() {
        eventQueue = null;
        barSegments = null;
        effects = null;
        flashSegments = null;
        flashData = null;
    }

    /**
     * Draws the bar at y 153 from x = 29 - currentPosition: segments, per-pair sprites, events,
     * effects, flashes and finally the marker, in that order so each layer covers the last.
     */
    private void paintTrack() {
        int zero = 0;

        ResourceLoader.setColor(13421772);
        ResourceLoader.fillRect(0, 153, 176, 7);

        ResourceLoader.setColor(0);
        ResourceLoader.drawRect(-2, 151, 179, 10);
        ResourceLoader.setColor(16777215);
        ResourceLoader.drawRect(-1, 152, 177, 8);
        int cursor = 29 - currentPosition;

        for (int i = 0; i < barSegments.length; i += 2) {
            int segStart = cursor;
            int segLength = barSegments[i + 1];
            cursor += segLength;

            // Skips segments wholly off the left edge and stops at the first one past the right
            // edge at 176.
            if (segStart + segLength < zero) {
                continue;
            }

            if (segStart > 176) {
                break;
            }
            // Types 0 to 2 get their own color; a gap (-1) keeps the default.
            int segType = barSegments[i];
            int segFlag = 0, segColor = 13421772;
            switch (segType) {
                case 0: {
                    segColor = 16774912;
                    break;
                }
                case 1: {
                    segColor = 15771136;
                    break;
                }
                case 2: {
                    segColor = 14942208;
                    break;
                }
            }
            ResourceLoader.setColor(segColor);
            ResourceLoader.fillRect(segStart, 153, segLength, 7);

            // part of the segment left of the marker at x = 29
            if (segStart < 29) {
                setBarColor(barSegments[i], true);
                ResourceLoader.fillRect(segStart, 153, 29 - segStart - 1, 7);
            }
            // Every second pair of ints is a value pair rather than a gap, so i / 4 is that pair's
            // index.
            if (i % 4 == 0) {
                int spriteIndex = 0;
                int spriteColor = 0;
                int spriteFrame = 0;
                switch (segmentState[i / 4]) {
                    case 0: {
                        spriteColor = colorTable[barSegments[i] << 1];
                        spriteFrame = colorTable[(barSegments[i] << 1) + 1];
                        spriteIndex = 153;
                        break;
                    }
                    case 1: {
                        spriteColor = colorTable[6];
                        spriteFrame = colorTable[7];
                        spriteIndex = 155;
                        break;
                    }
                    case 2: {
                        spriteColor = colorTable[8];
                        spriteFrame = colorTable[9];
                        spriteIndex = 155;
                        break;
                    }
                }

                // Heat rises from 0 to 250 and the percentage passed to blend falls from 100 to 0;
                // heat 125 gives 50. The result lowers the sprite's y.
                int blendAmount = 0;
                if (spriteFrame == colorTable[7] || spriteFrame == colorTable[9]) {
                    segmentHeat[i / 4] += ResourceLoader.frameDelta;
                    if (segmentHeat[i / 4] > 250) {
                        segmentHeat[i / 4] = 250;
                    }
                    blendAmount = blend(0, 7, 100 - segmentHeat[i / 4] * 100 / 250);
                }
                SoundScript spriteRef = sprites[spriteColor];
                int spriteZero = 0;
                int spriteHeight = spriteRef.frameHeight(spriteFrame);
                sprites[24].paint(ResourceLoader.graphics, 9, segStart, 153, 0);
                spriteRef.paint(ResourceLoader.graphics, spriteFrame, segStart - (barInset >> 1),
                        spriteIndex - blendAmount - spriteHeight + 8, 0);
            }
        }

        // Open events (length -1) reach to the marker; events wholly off the left edge are
        // skipped.
        for (int i = 0; i < eventQueue.length; i += 3) {
            int eventStart;
            if ((eventStart = eventQueue[i]) == -1) {
                continue;
            }
            int eventX = eventStart + (29 - currentPosition);
            int eventWidth;
            // an open event reaches up to the marker
            if ((eventWidth = eventQueue[i + 1]) == -1) {
                eventWidth = 29 - eventX;
            }
            if (eventX + eventWidth < 0) {
                continue;
            }
            setBarColor(eventQueue[i + 2], false);
            ResourceLoader.fillRect(eventX, 153, eventWidth, 7);
        }

        int trackY = 29 - currentPosition;
        int trackBaseY = 153;
        int trackX = trackY;
        GameController self = this;
        for (int i = 0; i < self.effects.length; i++) {
            SoundPlayer effect;
            if ((effect = self.effects[i]) == null) {
                continue;
            }
            // An effect with negative x is skipped.
            int effectX = effect.x;
            int effectY = effect.y;
            if (effectX < 0) {
                continue;
            }
            // draw relative to the track, then restore the stored position
            effect.setPosition(trackX + effectX, effectY + trackBaseY);
            effect.draw();
            effect.setPosition(effectX, effectY);
            continue;
        }

        if (flashSegments != null) {
            // Four ints per flash: index into flashData pairs (sprite, frame), start position,
            // width, and a lift counter that stays off while negative.
            for (int i = 0; i < flashSegments.length; i += 4) {
                int flashX;
                int flashPos = (flashX = flashSegments[i + 1]) + (29 - currentPosition);
                int flashWidth = flashSegments[i + 2];
                if (flashPos + flashWidth < 0) {
                    continue;
                }
                // alpha is the millisecond within the current second as 0..99, so the fade repeats
                // every second; alpha 0 gives 0xFFFFFF and alpha 50 gives red 127, green 254, blue
                // 127.
                int alpha = (int) (ResourceLoader.currentTime() % 1000L) * 100 / 1000;
                int colorWhite = 16777215;
                int colorGreen = 65280;
                if (alpha > 100) {
                    alpha = 100;
                }
                int blendColor;
                // blink between white and green
                ResourceLoader.setColor(blendColor = alpha * 0 / 100 + 0 * (100 - alpha) / 100 << 24
                        | alpha * 0 / 100 + 0xFF * (100 - alpha) / 100 << 16
                        | alpha * 0xFF / 100 + 0xFF * (100 - alpha) / 100 << 8
                        | alpha * 0 / 100 + 0xFF * (100 - alpha) / 100);
                ResourceLoader.fillRect(flashPos, 153, flashWidth, 7);
                int flashBlend = 0;
                // Like segmentHeat, the counter grows by frameDelta up to 250 and raises the
                // sprite through blend.
                if (flashSegments[i + 3] >= 0) {
                    flashSegments[i + 3] += ResourceLoader.frameDelta;
                    if (flashSegments[i + 3] > 250) {
                        flashSegments[i + 3] = 250;
                    }
                    flashBlend = blend(0, 7, 100 - flashSegments[i + 3] * 100 / 250);
                }
                int flashIndex = flashSegments[i] << 1;
                SoundScript flashSprite = sprites[flashData[flashIndex]];
                int flashFrame = flashData[flashIndex + 1];
                int flashHalf = flashSprite.frameWidth(flashFrame) >> 1;
                int flashHeight = flashSprite.frameWidth(flashFrame);
                // The sprite is centred on the flash segment.
                flashSprite.paint(ResourceLoader.graphics, flashFrame, flashPos + (flashWidth >> 1) - flashHalf,
                        153 - flashBlend - flashHeight + 9, 0);
            }
        }
        // marker
        ResourceLoader.setColor(16777215);
        ResourceLoader.fillRect(29, 150, 2, 13);
        ResourceLoader.setColor(0);
        ResourceLoader.drawRect(28, 149, 3, 15);
    }

    /**
     * Sets the color for a segment type; types 0 to 2 have an active shade for the part already
     * past the marker and another for events, and any other type gets the default grey.
     */
    private static void setBarColor(int type, boolean active) {
        int unused = 0;
        int color = 13421772;
        switch (type) {
            case 0: {
                color = active ? 15328389 : 11643698;
                break;
            }
            case 1: {
                color = active ? 14926723 : 11174450;
                break;
            }
            case 2: {
                color = active ? 14451587 : 10629682;
                break;
            }
        }
        ResourceLoader.setColor(color);
    }

    // ring buffer of events: start, length (-1 while open), type
    private void pushEvent(int type, int value) {
        // The head moves before writing, so after initTrack the first event lands at index 3; it
        // wraps to 0 at 60 and overwrites the oldest event.
        eventHead += 3;
        if (eventHead >= eventQueue.length) {
            eventHead = 0;
        }
        // The first argument fills the start slot that paintTrack reads as a track position and
        // the second fills the slot it passes to setBarColor.
        eventQueue[eventHead] = type;
        eventQueue[eventHead + 1] = -1;
        eventQueue[eventHead + 2] = value;
    }

    // closes the latest event at the given position
    private void extendLastEvent(int position) {
        // Length is position minus the stored start, so start 40 and position 55 give 15; this is
        // also added to eventDuration.
        int duration = position - eventQueue[eventHead];
        eventQueue[eventHead + 1] = duration;
        eventDuration += duration;
    }
}
