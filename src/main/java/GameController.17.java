/*
 * Runs one timed capture level and draws it. initLevel2 reads the level table into unit records,
 * entry paths, home slots and HUD players. updateState2 is then called each frame and steps a
 * phase machine: units enter along their paths, count down through stages, and are picked with the
 * cursor and carried home. paintScene draws the current state from the same arrays, so initLevel2
 * must run before either of them because it allocates everything they index. drawResultScreen
 * draws the summary panel from the item arrays and star counts.
 */
import javax.microedition.lcdui.Image;

public final class GameController extends ResourceLoader {
    private int[] actionSequence = {2, 1, 3, 7, 8, 9, 57, 10, 11, -1, -1};
    private int[] layerFlags;
    private int[] counterValues;
    private int[] tileBuffer;
    private static int[] levelTable;
    private static int activeLevel = 0;
    private int levelIndex;
    private int scrollX;
    private int scrollY;
    private int scrollLimit;
    private SoundScript font;
    private static int levelCount;
    private int stageNumber;
    private boolean paused;
    private int frameDelay;
    private int menuIndex;
    private int missCount;
    private int[] currentLevels;
    private int[] levelScores;
    private int resultOffsetX;
    private SoundScript iconFont;
    private int menuX;
    private boolean hasBonus;
    private int selectItems;
    private static int FLAG_HEADER = 1;
    private boolean musicEnabled;
    private boolean autoMode;
    private boolean showHints;
    private boolean gameStarted;
    private boolean returnFinished;
    private int prize;
    private int difficulty;
    private int warpDestination;
    private int warpPositionOffset;
    private int cellKey;
    private int underY;
    private boolean timerValue;
    private boolean dirty;
    private int[] animScript;
    private int cellHead;
    private SoundScript panelSprite;
    private SoundPlayer[] effectPlayers;
    private int[] itemCounts;
    private int[] itemLabels;
    private int[] itemIcons;
    private int curTileBlockIndex;
    private int itemCount;
    private int levelDimX;
    /**
     * Phase of updateState2: 0 start, 1 play, 2 a unit entering along its path, 3 the cursor
     * catching a unit and carrying it home, 4 every unit home.
     */
    private int levelPhase;
    /**
     * Number of units in the level, read from the difficulty table; it sizes the record array and
     * every per-unit array.
     */
    private int rank2;
    /**
     * Count of units already spawned; units from this index up to rank2 - 1 are still waiting at
     * their path start.
     */
    private int underEntities;
    /**
     * Offset of the first record in the linked list of active units, or -1 when none are on
     * screen.
     */
    private int canvasInstance;
    /**
     * moveDx and rankTimer hold the x and y deltas of the current path or return trip, used to
     * keep each step on the same slope.
     */
    private int moveDx;
    private int rankTimer;
    /**
     * Unit kind under the cursor as returned by findHitTarget, or -1; it indexes the per-unit slot
     * arrays.
     */
    private int selectedUnit;
    private int pointerSprite2;
    private int cursorFrame2;
    private int cursorScreenX;
    private int cursorScreenY;
    private int actionFlash;
    private int arrowGap;
    private int powerupX;
    private int maxOffsetX;
    private int maxOffsetY2;
    private int backOffsetX;
    private int levelOffsetY;
    private boolean ammoSpawnMax;
    private int highlightExpiry;
    private int timeLimit;
    private int ammoKey;
    /**
     * Palette per unit stage: index 0 for waiting units, then the stage number of an active or
     * returned unit.
     */
    private int[] palettes;
    /**
     * Largest number of units allowed on screen at once before another may spawn; 3 when the level
     * table lacks it.
     */
    private int resultFrameCount;
    /**
     * Milliseconds accumulated since the current phase or step began; each phase reads it as its
     * timer and clears it on a transition.
     */
    private long bossSize;
    /**
     * Time of the last frame, so phases 2 and 3 can add the real elapsed time to bossSize.
     */
    private long currencyLabelX;
    /**
     * In phase 3, false while the cursor drops onto the unit and true while the unit travels back
     * to its home slot.
     */
    private boolean returning;
    /**
     * Per-unit stage timer length in milliseconds.
     */
    private int levelOffsetX;
    /**
     * Per-unit stage recorded when it was carried home, or -1 while it has not returned; all
     * entries set ends the level.
     */
    private int[] missionStage;
    // unit records, 10 ints each; the last int links to the next record or is -1
    private int[] bamboo;
    /**
     * Pixel path start per unit, moved along the path while the unit enters; the pathEnd arrays
     * hold where it lands.
     */
    private int[] pathX;
    private int[] pathY;
    private int[] pathEndX;
    private int[] pathEndY;
    /**
     * Pixel slot position per unit; it is moved during the trip home and ends equal to homeX and
     * homeY.
     */
    private int[] slotX;
    private int[] slotY;
    private int[] homeX;
    private int[] homeY;
    private SoundScript spriteRenderer;
    private SoundScript warpIcons;
    private SoundScript cursorSprite;
    private SoundPlayer itemGauge;
    private SoundPlayer timerBar;
    private SoundPlayer[] rowLayers;
    private SoundPlayer[] columnLayers;
    private SoundPlayer[] entityLayers;
    private int screenWidth;
    private int screenHeight2;
    private static SoundScript[] sprites;
    private boolean soundEnabled;
    private long frameTime;

    /**
     * Draws a centred panel with one row per item, showing its icons repeated itemCounts[i] times
     * and a mark, then optional stars, a label and a blinking prompt.
     */
    private void drawResultScreen() {
        int cnt = itemCount;
        int h = 0;
        for (int i = 0; i < cnt; i++) {
            h += sprites[curTileBlockIndex].getFrameHeight(itemIcons[i], 0) + 8;
        }
        // Each row takes its icon height plus 8, and 25 and 43 are the header and the footer. With
        // icon heights 20 and 30 the rows take 66, so the panel is 134 tall.
        int panelHeight = h + 25 + 43;
        // The panel is 177 wide and is drawn with anchor 3, centring it on (88, 110). The 134-tall
        // example therefore spans y from 43 to 177.
        Image panel = createShineLayer(177, panelHeight, 0, 190);
        ResourceLoader.graphics.drawImage(panel, 88, 110, 3);
        ResourceLoader.graphics.setColor(0);
        // Separator just under the header: in the 134 example, top 43 plus 25 gives y 68.
        int y = 110 - panelHeight / 2 + 25;
        ResourceLoader.graphics.drawLine(0, y, 177, y);
        // This pass uses the same per-row height sum as the panel sizing to find where the rows
        // end. That end, 134 in the example, is the bottom of the column divider drawn next.
        for (int i = 0; i < cnt; i++) {
            y += sprites[curTileBlockIndex].getFrameHeight(itemIcons[i], 0) + 8;
        }
        ResourceLoader.graphics.drawLine(112, 110 - panelHeight / 2, 112, y);
        int top = 110 - panelHeight / 2;
        font.drawString(ResourceLoader.graphics, ResourceLoader.getText(146), 56, top + 12, 3);
        font.drawString(ResourceLoader.graphics, ResourceLoader.getText(147), 144, top + 12, 3);
        top += 25;
        int rowY = top;
        for (int i = 0; i < cnt; i++) {
            int xx = 0;
            // Icons are laid out at a pitch of twice halfWidth. A 20-wide icon gives halfWidth 16,
            // so centres fall at 16, 48, 80 and so on from the left edge.
            int halfWidth = sprites[curTileBlockIndex].getFrameWidth(itemIcons[i], 0) / 2 + 6;
            rowY += 4;
            for (int j = 0; j < itemCounts[i]; j++) {
                int iconX = xx + halfWidth;
                sprites[curTileBlockIndex].drawFrame(ResourceLoader.graphics, itemIcons[i], iconX, rowY, 0);
                xx = iconX + halfWidth;
            }
            int markFrame;
            // Frame 0 marks a row whose count equals its label value; any difference shows frame
            // 22.
            if (itemCounts[i] - itemLabels[i] == 0) {
                markFrame = 0;
            } else {
                markFrame = 22;
            }
            // The mark sits in the right column, at x 144 under the second header, centred
            // vertically on the row.
            sprites[curTileBlockIndex].drawFrame(ResourceLoader.graphics, markFrame, 144, rowY + sprites[curTileBlockIndex].getFrameHeight(itemIcons[i], 0) / 2, 0);
            // The 4 added before the icons plus this 4 add up to the same height plus 8 used in
            // the sizing loops, so the rows fill exactly the reserved space.
            rowY += sprites[curTileBlockIndex].getFrameHeight(itemIcons[i], 0) + 4;
        }
        // Stars appear only when the FLAG_HEADER bit is set in selectItems; hasBonus moves them 7
        // pixels lower.
        if ((selectItems & FLAG_HEADER) != 0) {
            int x = 90;
            int starY = rowY + 8;
            if (hasBonus) {
                starY += 7;
            }
            // Each entry of currentLevels gets three stars 21 pixels apart. The first entry's
            // count of them are filled, drawn with the menuX palette, and the rest plain.
            for (int i = 0; i < currentLevels.length; i++) {
                int left2 = currentLevels[i];
                int j = 0;
                while (j < 3) {
                    if (j < left2) {
                        iconFont.drawPaletteFrame(ResourceLoader.graphics, 0, menuX, x, starY, 0);
                    } else {
                        iconFont.drawFrame(ResourceLoader.graphics, 0, x, starY, 0);
                    }
                    j++;
                    x += 21;
                }
                // After the first group, x restarts at resultOffsetX + 106 for every further
                // group.
                x = resultOffsetX + 148 - 42;
            }
        }
        font.drawString(ResourceLoader.graphics, ResourceLoader.getText(148), 38, rowY + 20, 3);
        // frameCounter % 10 is 6 to 9 on four of every ten frames, so the prompt blinks.
        if (ResourceLoader.frameCounter % 10 > 5) {
            font.drawString(ResourceLoader.graphics, ResourceLoader.getText(7), screenWidth >> 1, 199, 3);
        }
    }

    /**
     * Prepares the level from the table read by getLevelValue, with fixed layout fields first and
     * then an optional tail. Each tail field falls back to a default when its read throws.
     */
    private void initLevel2() {
        initView(0, 0, 1);
        drawFrame(ResourceLoader.toFixed(getLevelValue(4)), ResourceLoader.toFixed(getLevelValue(5)), 512, 256, 512, 2048);
        setCollisionArea(false, getLevelValue(12), getLevelValue(13), getLevelValue(14), getLevelValue(15));
        levelDimX = getLevelValue(2);
        levelPhase = 0;
        // Unit count for this difficulty; records are 10 ints, so 4 units need 40 ints.
        rank2 = readByte(22, difficulty, 0);
        underEntities = 0;
        bamboo = new int[rank2 * 10];
        for (int i = 0; i < bamboo.length; i += 10) {
            initUnit(i);
        }
        // Empty active list, no unit under the cursor and the cursor at the level start position.
        canvasInstance = -1;
        selectedUnit = -1;
        pointerSprite2 = 2;
        cursorFrame2 = -1;
        cursorScreenX = getLevelValue(4);
        cursorScreenY = getLevelValue(5);
        // Cursor frame depends on level mode: 0 for mode 5, 6 for mode 1 and 3 otherwise.
        if (getLevelMode(levelIndex) == 5) {
            actionFlash = 0;
        } else if (getLevelMode(levelIndex) == 1) {
            actionFlash = 6;
        } else {
            actionFlash = 3;
        }
        arrowGap = getLevelValue(6);
        powerupX = getLevelValue(7);
        maxOffsetX = getLevelValue(8);
        maxOffsetY2 = getLevelValue(9);
        backOffsetX = 0;
        bossSize = 0L;
        currencyLabelX = 0L;
        returning = false;
        levelOffsetX = readByte(10, difficulty, 0) * 1000;
        // The optional tail begins after levelDimX entries past index 16. Each block sets the next
        // index only when its read succeeds, so after one failure every later block reads with
        // index -1.
        int frameIndex = 16 + levelDimX;
        int singleFrameIndex = frameIndex + 1;
        int highlightIndex = singleFrameIndex + 1;
        int timeLimitIndex = -1;
        int ammoKeyIndex = -1;
        int paletteIndex = -1;
        int maxActiveIndex = -1;
        int slotIndex = -1;
        try {
            levelOffsetY = getLevelValue(frameIndex);
            ammoSpawnMax = getLevelValue(singleFrameIndex) > 0;
            highlightExpiry = getLevelValue(highlightIndex);
            timeLimitIndex = highlightIndex + 1;
        } catch (Exception e) {
            levelOffsetY = 0;
            ammoSpawnMax = false;
            highlightExpiry = 0;
        }
        try {
            timeLimit = getLevelValue(timeLimitIndex);
            ammoKeyIndex = timeLimitIndex + 1;
        } catch (Exception e) {
            timeLimit = 0;
        }
        try {
            ammoKey = getLevelValue(ammoKeyIndex);
            paletteIndex = ammoKeyIndex + 1;
        } catch (Exception e) {
            ammoKey = 0;
        }
        try {
            // Palette list is a count followed by that many values, so the next field begins
            // paletteCount + 1 entries later.
            int paletteCount = getLevelValue(paletteIndex);
            palettes = new int[paletteCount];
            for (int k = 1; k <= paletteCount; k++) {
                palettes[k - 1] = getLevelValue(paletteIndex + k);
            }
            maxActiveIndex = paletteIndex + paletteCount + 1;
        } catch (Exception e) {
            // Default palettes map stage n to palette n for stages 0, 1 and 2.
            palettes = new int[3];
            for (int k = 0; k < 3; k++) {
                palettes[k] = k;
            }
        }
        try {
            resultFrameCount = getLevelValue(maxActiveIndex);
            slotIndex = maxActiveIndex + 1;
        } catch (Exception e) {
            resultFrameCount = 3;
        }
        // Stage timer length: the table byte times 1000, so a byte of 3 gives a 3000 ms stage.
        levelOffsetX = readByte(16, difficulty, 0) * 1000;
        pathX = new int[rank2];
        pathY = new int[rank2];
        pathEndX = new int[rank2];
        pathEndY = new int[rank2];
        slotX = new int[rank2];
        slotY = new int[rank2];
        homeX = new int[rank2];
        homeY = new int[rank2];
        // Six values per unit: path start, path end and slot. The slot is also kept as the home
        // position that the trip home stops at.
        int jj = 0;
        try {
            for (; jj < rank2; jj++) {
                int base = slotIndex + jj * 6;
                pathX[jj] = getLevelValue(base);
                pathY[jj] = getLevelValue(base + 1);
                pathEndX[jj] = getLevelValue(base + 2);
                pathEndY[jj] = getLevelValue(base + 3);
                slotX[jj] = getLevelValue(base + 4);
                slotY[jj] = getLevelValue(base + 5);
                homeX[jj] = slotX[jj];
                homeY[jj] = slotY[jj];
            }
        } catch (Exception e) {
            // If any per-unit read throws, all eight arrays are refilled from the LevelTables
            // defaults, including entries already read.
            System.arraycopy(LevelTables.defaultStartX, 0, pathX, 0, pathX.length);
            System.arraycopy(LevelTables.defaultStartY, 0, pathY, 0, pathY.length);
            System.arraycopy(LevelTables.defaultEndX, 0, pathEndX, 0, pathEndX.length);
            System.arraycopy(LevelTables.defaultEndY, 0, pathEndY, 0, pathEndY.length);
            System.arraycopy(LevelTables.defaultSlotX, 0, slotX, 0, slotX.length);
            System.arraycopy(LevelTables.defaultSlotY, 0, slotY, 0, slotY.length);
            System.arraycopy(LevelTables.defaultSlotX, 0, homeX, 0, homeX.length);
            System.arraycopy(LevelTables.defaultSlotY, 0, homeY, 0, homeY.length);
        }
        missionStage = new int[rank2];
        for (int k2 = 0; k2 < rank2; k2++) {
            missionStage[k2] = -1;
        }
        // Unit sprite sheet is chosen by level value 11; the warp icon and cursor use fixed sheet
        // slots.
        spriteRenderer = sprites[getLevelValue(11)];
        warpIcons = sprites[16];
        cursorSprite = sprites[59];
        // Mode 4 creates no HUD players, and every later use of them in this class is guarded by
        // the same mode check.
        if (getLevelMode(levelIndex) != 4) {
            itemGauge = new SoundPlayer(sprites[34], 85, 102);
            itemGauge.setCurrentSound(0, 1);
            int a = 0, b = 0;
            // Walks the animScript list, linked through field 8, and keeps the position of the
            // last record whose field 6 is 1. The timer bar is placed there, or at (0, 0) if none
            // matches.
            for (int k = cellHead; k != -1; k = animScript[k + 8]) {
                if (animScript[k + 6] == 1) {
                    a = ResourceLoader.fromFixed(animScript[k + 1]);
                    b = ResourceLoader.fromFixed(animScript[k + 2]);
                }
            }
            timerBar = new SoundPlayer(sprites[90], a, b);
            timerBar.setCurrentSound(ammoKey, -1);
            rowLayers = new SoundPlayer[rank2];
            for (int j = 0; j < rank2; j++) {
                rowLayers[j] = new SoundPlayer(sprites[29], 0, 0);
                rowLayers[j].setCurrentSound(0, -1);
            }
            columnLayers = new SoundPlayer[3];
            for (int j = 0; j < columnLayers.length; j++) {
                columnLayers[j] = new SoundPlayer(sprites[90], screenWidth / 2, screenHeight2 / 2);
                columnLayers[j].setCurrentSound(1, 1);
            }
            entityLayers = new SoundPlayer[rank2];
            for (int j = 0; j < rank2; j++) {
                entityLayers[j] = new SoundPlayer(sprites[90], 0, 0);
                entityLayers[j].setCurrentSound(2, -1);
            }
        }
        // Tile layers, panel, timer flag and counters are reset last, after all level data is in
        // place.
        markAllTileLayersDirty(0);
        setDefaultPanel();
        timerValue = false;
        initCounters(-1);
    }

    /**
     * Advances one frame of the phase machine and returns true only on the frame every unit
     * reaches home, leaving levelPhase at 4.
     */
    private boolean updateState2() {
        switch (levelPhase) {
            case 0:
                // 开始
                currencyLabelX = ResourceLoader.currentTime();
                levelPhase = 1;
                break;
            case 1:
                {
                    // 正常
                    long t1 = frameTime;
                    currencyLabelX = ResourceLoader.currentTime();
                    // Phase 1 accumulates the frame duration in frameTime, while phases 2 and 3
                    // measure it themselves from currencyLabelX.
                    bossSize += t1;
                    if (getLevelMode(levelIndex) != 4) {
                        itemGauge.advance(1);
                        if (getLevelMode(levelIndex) != 5) {
                            timerBar.advance(1);
                            updateTimer();
                        }
                        updateHud();
                    }
                    updateEntities();
                    // Units alternate one pixel up and down on even and odd frames, writing the
                    // position back in fixed point.
                    for (int e = canvasInstance; e != -1; e = bamboo[e + 9]) {
                        if (getUnitKind(e) != -1) {
                            int unitY = getUnitY(e);
                            bamboo[e + 4] = ResourceLoader.toFixed(unitY + (ResourceLoader.frameCounter % 2 == 0 ? 1 : -1));
                        }
                    }
                    // Auto mode steers the cursor toward the first active unit, or record 0 when
                    // the list is empty. It sets direction bits in prize: 8 when the cursor x is
                    // below the target x, 4 when above, 2 and 1 likewise for y.
                    if (autoMode) {
                        int autoEntity = canvasInstance != -1 ? canvasInstance : 0;
                        int targetX = bamboo[autoEntity + 3];
                        int targetY = bamboo[autoEntity + 4];
                        prize = 0;
                        cellKey = 0;
                        underY = 0;
                        // Steering happens only when nothing is under the cursor and the target
                        // has reached stage 1 or more; otherwise prize stays 0.
                        if (selectedUnit == -1 && bamboo[autoEntity + 1] >= 1) {
                            if (warpDestination < targetX) {
                                prize |= 8;
                            } else if (warpDestination > targetX) {
                                prize |= 4;
                            } else {
                                prize = 0;
                            }
                            if (warpPositionOffset < targetY) {
                                prize |= 2;
                            } else if (warpPositionOffset > targetY) {
                                prize |= 1;
                            } else {
                                // On an equal y only the x bits (4 and 8) are kept.
                                prize &= 0xc;
                            }
                        }
                    }
                    updateMovement(true);
                    cursorScreenX = ResourceLoader.fromFixed(warpDestination);
                    cursorScreenY = ResourceLoader.fromFixed(warpPositionOffset);
                    findHitTarget();
                    int activeEnemies = 0;
                    for (int e = canvasInstance; e != -1; e = bamboo[e + 9]) {
                        if (bamboo[e] != -1) {
                            activeEnemies += 1;
                        }
                    }
                    // A new unit enters once at least 500 ms have passed, units remain unspawned
                    // and fewer than resultFrameCount are active. A path from (10, 0) to (40, 60)
                    // gives deltas of 30 and 60.
                    if (bossSize >= 500L && underEntities < rank2 && activeEnemies < resultFrameCount) {
                        levelPhase = 2;
                        moveDx = pathEndX[underEntities] - pathX[underEntities];
                        rankTimer = pathEndY[underEntities] - pathY[underEntities];
                        bossSize = 0L;
                        break;
                    }
                    // Each active unit's stage timer in field 2 drops by the frame time, and the
                    // stage in field 1 advances only once the timer reaches 0 or less.
                    int t = (int) t1;
                    for (int e = canvasInstance; e != -1; e = bamboo[e + 9]) {
                        int code = bamboo[e + 1];
                        if (bamboo[e] == -1) {
                            continue;
                        }
                        if (bamboo[e + 2] > 0) {
                            bamboo[e + 2] -= t;
                        }
                        if (bamboo[e + 2] > 0) {
                            continue;
                        }
                        // Stage 0 moves to stage 1 with a new full timer. Stage 1 expiring moves
                        // to stage 2 with feedback, except in mode 4, where the unit stays in
                        // stage 1.
                        switch (code) {
                            case 0:
                                bamboo[e + 1] = 1;
                                bamboo[e + 2] = levelOffsetX;
                                break;
                            case 1:
                                if (getLevelMode(levelIndex) != 4) {
                                    bamboo[e + 1] = 2;
                                    if (soundEnabled) {
                                        ResourceLoader.vibrate(500);
                                    }
                                    bamboo[e + 2] = 0;
                                    showMessage(21, 500);
                                    selectTarget(ResourceLoader.fromFixed(warpDestination), ResourceLoader.fromFixed(warpPositionOffset));
                                    missCount = 0;
                                }
                                break;
                            default:
                                bamboo[e + 2] = 0;
                                break;
                        }
                    }
                    // findHitTarget gives a unit kind, and findUnitRecord maps it back to the
                    // offset of its record.
                    selectedUnit = findHitTarget();
                    if (selectedUnit != -1) {
                        // Auto mode catches the unit itself once it is in stage 1 or more with
                        // less than a third of the timer left. It does not look at the key.
                        if (autoMode) {
                            int coin = findUnitRecord(selectedUnit);
                            if (bamboo[coin + 1] >= 1 && bamboo[coin + 2] < levelOffsetX / 3) {
                                levelPhase = 3;
                                moveDx = 0;
                                rankTimer = ResourceLoader.fromFixed(bamboo[coin + 4]) - cursorScreenY;
                                bossSize = 0L;
                            }
                            break;
                        }
                        // Key 5 catches the unit under the cursor. The initial y delta is the
                        // unit's pixel y minus the cursor y.
                        if (ResourceLoader.isKeyPressed(5)) {
                            int coin = findUnitRecord(selectedUnit);
                            levelPhase = 3;
                            moveDx = 0;
                            rankTimer = ResourceLoader.fromFixed(bamboo[coin + 4]) - cursorScreenY;
                            bossSize = 0L;
                            // Catching a stage 1 unit counts as a miss: the first two show message
                            // 23, and from the third in a row message 22. Catching in another
                            // stage shows 21 and resets the count.
                            if (bamboo[coin + 1] == 1) {
                                missCount += 1;
                                if (missCount > 2) {
                                    showMessage(22, 500);
                                } else {
                                    showMessage(23, 500);
                                }
                                selectTarget(ResourceLoader.fromFixed(warpDestination), ResourceLoader.fromFixed(warpPositionOffset));
                            } else {
                                showMessage(21, 500);
                                selectTarget(ResourceLoader.fromFixed(warpDestination), ResourceLoader.fromFixed(warpPositionOffset));
                                missCount = 0;
                            }
                        }
                    }
                    break;
                }
            case 2:
                {
                    long d = ResourceLoader.currentTime() - currencyLabelX;
                    currencyLabelX = ResourceLoader.currentTime();
                    bossSize += d;
                    updateEntities();
                    updateMovement(true);
                    cursorScreenX = ResourceLoader.fromFixed(warpDestination);
                    cursorScreenY = ResourceLoader.fromFixed(warpPositionOffset);
                    findHitTarget();
                    if (getLevelMode(levelIndex) != 4) {
                        itemGauge.advance(1);
                        if (getLevelMode(levelIndex) != 5) {
                            timerBar.advance(1);
                            updateTimer();
                        }
                        updateHud();
                    }
                    // bossSize is the total time since the entry began, and the step is added
                    // every frame, so the unit speeds up. With a delta of 30, 100 ms gives a step
                    // of 3 and 500 ms a step of 15.
                    int dx = moveDx * (int) bossSize / 1000;
                    // dy scales dx by the path slope: with deltas 30 and 60, a step of 3 in x
                    // gives 6 in y.
                    int dy = dx * rankTimer / moveDx;
                    pathX[underEntities] += dx;
                    pathY[underEntities] += dy;

                    // Arrival is tested on y only; the position then snaps exactly to the path
                    // end.
                    if (pathY[underEntities] >= pathEndY[underEntities]) {
                        pathX[underEntities] = pathEndX[underEntities];
                        pathY[underEntities] = pathEndY[underEntities];

                        int kind = underEntities;
                        int j3;
                        // Finds the first record whose field 0 is negative, meaning free, and
                        // fills it as a stage 0 unit with a full timer.
                        for (j3 = 0; j3 < bamboo.length && bamboo[j3] >= 0; j3 += 10) {
                        }

                        bamboo[j3] = kind;
                        bamboo[j3 + 1] = 0;
                        bamboo[j3 + 2] = levelOffsetX;
                        bamboo[j3 + 3] = ResourceLoader.toFixed(pathEndX[kind]);
                        bamboo[j3 + 4] = ResourceLoader.toFixed(pathEndY[kind]);
                        bamboo[j3 + 5] = 0;
                        bamboo[j3 + 6] = 0;
                        // Fields 7 and 8 start at 64, and fields 5 and 6 at 0.
                        bamboo[j3 + 7] = 64;
                        bamboo[j3 + 8] = 64;
                        // The new record is appended at the tail, so the list stays in spawn
                        // order, and the auto mode target stays the oldest unit.
                        if (canvasInstance == -1) {
                            canvasInstance = j3;
                        } else {
                            int e = canvasInstance;
                            while (bamboo[e + 9] != -1) {
                                e = bamboo[e + 9];
                            }
                            bamboo[e + 9] = j3;
                        }
                        // One more unit is spawned, and the spawn timer restarts back in phase 1.
                        underEntities += 1;
                        levelPhase = 1;
                        bossSize = 0L;
                    }
                    break;
                }
            case 3:
                {
                    long d = ResourceLoader.currentTime() - currencyLabelX;
                    currencyLabelX = ResourceLoader.currentTime();
                    bossSize += d;
                    updateEntities();
                    findHitTarget();
                    if (getLevelMode(levelIndex) != 4) {
                        itemGauge.advance(1);
                        if (getLevelMode(levelIndex) != 5) {
                            timerBar.advance(1);
                            updateTimer();
                        }
                        updateHud();
                    }
                    if (!returning) {
                        int e = findUnitRecord(selectedUnit);
                        // First part of the catch: the cursor y moves toward the unit by the
                        // accumulated time, and the remaining distance is recomputed every frame.
                        int dy = rankTimer * (int) bossSize / 1000;
                        cursorScreenX = bamboo[e + 3];
                        cursorScreenY += dy;
                        rankTimer = bamboo[e + 4] - cursorScreenY;

                        // After 100 ms of accumulated time the unit is taken off the field and the
                        // trip home begins.
                        if ((int) bossSize / 100 >= 1) {
                            returning = true;
                            // The trip runs from the unit's current pixel position to its slot, so
                            // the slot is first moved to where the unit is.
                            moveDx = slotX[selectedUnit] - ResourceLoader.fromFixed(bamboo[e + 3]);
                            rankTimer = slotY[selectedUnit] - ResourceLoader.fromFixed(bamboo[e + 4]);
                            slotX[selectedUnit] = ResourceLoader.fromFixed(bamboo[e + 3]);
                            slotY[selectedUnit] = ResourceLoader.fromFixed(bamboo[e + 4]);
                            cursorScreenX = slotX[selectedUnit];
                            cursorScreenY = slotY[selectedUnit];
                            // The stage at the moment of the catch is kept. It later selects the
                            // palette of the returned unit and marks it as home.
                            missionStage[selectedUnit] = bamboo[e + 1];
                            bossSize = 0L;
                            // Unlinks the record by pointing its predecessor, or the list head,
                            // past it, then resets it with initUnit for reuse.
                            int prev = canvasInstance;
                            while (prev != -1 && bamboo[prev + 9] != e) {
                                prev = bamboo[prev + 9];
                            }
                            if (prev != -1) {
                                bamboo[prev + 9] = bamboo[e + 9];
                            }
                            if (e == canvasInstance) {
                                canvasInstance = bamboo[e + 9];
                            }
                            initUnit(e);
                        }
                        break;
                    }
                    // The trip home moves at half the entry rate, 2000 instead of 1000, while
                    // keeping the same slope.
                    int dx = moveDx * (int) bossSize / 2000;
                    int dy = dx * rankTimer / moveDx;
                    slotX[selectedUnit] += dx;
                    slotY[selectedUnit] += dy;
                    cursorScreenX = slotX[selectedUnit];
                    cursorScreenY = slotY[selectedUnit];

                    // Arrival is tested on x only; the slot then snaps exactly to home.
                    if (slotX[selectedUnit] >= homeX[selectedUnit]) {
                        slotX[selectedUnit] = homeX[selectedUnit];
                        slotY[selectedUnit] = homeY[selectedUnit];

                        // The level ends once every unit has a recorded stage; otherwise the
                        // cursor goes back to its position and play resumes.
                        boolean allReturned = true;
                        for (int jj = 0; jj < missionStage.length; jj++) {
                            if (missionStage[jj] == -1) {
                                allReturned = false;
                                break;
                            }
                        }
                        if (allReturned) {
                            levelPhase = 4;
                            bossSize = 0L;
                            return true;
                        }
                        cursorScreenX = ResourceLoader.fromFixed(warpDestination);
                        cursorScreenY = ResourceLoader.fromFixed(warpPositionOffset);
                        cursorFrame2 = -1;
                        returning = false;
                        returnFinished = true;
                        levelPhase = 1;
                        bossSize = 0L;
                    }
                    break;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Draws one frame in layers: background entries, HUD, waiting units, the cursor, active and
     * returned units, warning effects, then overlay entries. The order sets which layer covers
     * which.
     */
    private void paintScene() {
        if (dirty) {
            dirty = false;
        }
        // Entry group 0 is the background; group 1 is drawn only before play starts, and group 2
        // is drawn last as the overlay.
        playEntriesFor(0);
        if (levelPhase < 1 && getLevelMode(levelIndex) != 4) {
            playEntriesFor(1);
        } else if (getLevelMode(levelIndex) != 4) {
            timerBar.getTrack().setPalette(timeLimit);
        }
        if (getLevelMode(levelIndex) != 4) {
            itemGauge.draw();

            if (getLevelMode(levelIndex) != 5) {
                timerBar.draw();
                for (int jj = 0; jj < columnLayers.length; jj++) {
                    columnLayers[jj].draw();
                }
            }
            // Each active unit's HUD player is chosen by its kind, stored in field 0 of its
            // record.
            for (int e = canvasInstance; e != -1; e = bamboo[e + 9]) {
                int n;
                if ((n = bamboo[e]) != -1) {
                    entityLayers[n].draw();
                }
            }
        }
        // Only units not yet spawned are drawn at their path positions; spawned and returned units
        // are drawn by the later loops.
        for (int jj = rank2 - 1; jj >= underEntities; jj--) {
            try {
                spriteRenderer.setPalette(palettes[0]);
                // ammoSpawnMax makes all units share frame levelOffsetY; otherwise unit n uses
                // levelOffsetY + n.
                int frame = ammoSpawnMax ? levelOffsetY : levelOffsetY + jj;
                spriteRenderer.drawFrame(ResourceLoader.graphics, frame, pathX[jj], pathY[jj], 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (getLevelMode(levelIndex) != 4) {
            // The cursor y is clamped so the cursor stays at least 25 pixels above the bottom of
            // the screen; the clamp also changes the stored cursor y.
            if (cursorScreenY > screenHeight2 - 25) {
                cursorScreenY = screenHeight2 - 25;
            }
            cursorSprite.drawFrame(ResourceLoader.graphics, actionFlash, cursorScreenX, cursorScreenY, 0);
        }
        for (int e = canvasInstance; e != -1; e = bamboo[e + 9]) {
            if (getUnitKind(e) != -1) {
                // An active unit's palette is chosen by its stage, and the unit under the cursor
                // uses the highlight frame.
                int n = palettes[bamboo[e + 1]];
                int x = ResourceLoader.fromFixed(bamboo[e + 3]);
                int y = getUnitY(e);
                int sum2;
                if (findHitTarget() == getUnitKind(e)) {
                    sum2 = ammoSpawnMax ? highlightExpiry : levelOffsetY + getUnitKind(e) + backOffsetX;
                } else {
                    sum2 = ammoSpawnMax ? levelOffsetY : levelOffsetY + getUnitKind(e);
                }
                spriteRenderer.setPalette(n);
                spriteRenderer.drawFrame(ResourceLoader.graphics, sum2, x, y, 0);
            }
        }
        // Returned units are drawn at their slots in the palette of the stage they were caught in.
        for (int jj = 0; jj < missionStage.length; jj++) {
            if (missionStage[jj] != -1) {
                int n = palettes[missionStage[jj]];
                int x = slotX[jj];
                int y = slotY[jj];
                int sum2 = ammoSpawnMax ? levelOffsetY : levelOffsetY + jj;
                spriteRenderer.setPalette(n);
                spriteRenderer.drawFrame(ResourceLoader.graphics, sum2, x, y, 0);
            }
        }
        if (getLevelMode(levelIndex) != 4) {
            for (int e = canvasInstance; e != -1; e = bamboo[e + 9]) {
                // The warning effect shows on a unit in stage 1 once half its timer has run out,
                // and on every unit in stage 2.
                if (bamboo[e + 1] == 1 && bamboo[e + 2] <= levelOffsetX / 2 || bamboo[e + 1] == 2) {
                    int jj = bamboo[e];
                    int x = ResourceLoader.fromFixed(bamboo[e + 3]);
                    int y = ResourceLoader.fromFixed(bamboo[e + 4]);
                    rowLayers[jj].setPosition(x, y);
                    rowLayers[jj].draw();
                }
            }
        }
        // In mode 4 the warp icon marks the cursor position, except while a catch is in progress.
        if (levelPhase != 3 && getLevelMode(levelIndex) == 4) {
            warpIcons.drawFrame(ResourceLoader.graphics, pointerSprite2, ResourceLoader.fromFixed(warpDestination), ResourceLoader.fromFixed(warpPositionOffset), 0);
        }

        playEntriesFor(2);
    }
}
