/*
 * Sets up a chosen minigame: initState stores the minigame id, clears the shared flags and bonus
 * timer, and looks up a zero-based difficulty before switching on the id. Inline cases fill fields
 * from level parameters read with getLevelValue, with fixed indices into the static sprites array
 * and with tuning values scaled by difficulty. The remaining ids are handed to initMinigameN
 * methods. Most inline cases end by starting the clock, setting a time limit in milliseconds and
 * calling setMinigameState(-1). Several minigames share fields such as ringSize or the static fill
 * counters, so what one setup leaves behind can reach the next.
 */
import javax.microedition.lcdui.Image;

/**
 * The ResourceLoader helpers used here (toFixed, the random seed and randomInt, openResource,
 * readObject and closeResource) are called as static members of that base class.
 */
public final class GameController extends ResourceLoader {
    private int[] directionCodes = {2, 1, 3, 7, 8, 9, 57, 10, 11, -1, -1};
    private int[] cellValues;
    private int frameCount;
    private int[] buildRects;
    private int[] cellRows;
    private int lives;
    private int cursorY2;
    private int tickCounter;
    private int drawCount;
    private int cursorY3;
    private static int sharedCounter;
    private int gridCols;
    private int phase;
    private int gridWidth;
    private int levelIndex;
    private int[] colOffsets;
    private int[] colCounts;
    private int[] pageTableB;
    private int delayTicks;
    private int tickStep;
    private SoundScript smallFont;
    private boolean isPaused;
    private int cursorX;
    private int currentY;
    private int animFrame;
    private int bonus;
    private int levelIndex2;
    private int layer;
    private boolean cancelled;
    private boolean dirty2;
    private int minigameId;
    private boolean flagBlink2;
    private SoundScript ballSprite;
    private int difficulty;
    private boolean isActive2;
    private boolean isDirty;
    private boolean alive;
    private int bonusTimer;
    private int barCount;
    private int itemIndex;
    private int[][] frameRows;
    private int bulletCount;
    private int enemyCount;
    private int boardRows;
    private int boardCols;
    private int cellCount3;
    private int rowCount;
    private int mainFrame;
    private int subFrame;
    private boolean hasBonus;
    private boolean hitTest;
    private boolean isRunning;
    private SoundPlayer backdrop;
    private boolean isCleared;
    private int moveState;
    /**
     * These three counters are static, so they are shared by every instance; case 0 resets all of
     * them before it builds the board.
     */
    private static int fillA = 0;
    private static int fillB = 0;
    private static int fillC = 0;
    private int baseX;
    private int baseY;
    private int[] boardB;
    private int[] cellStates;
    private int cellW;
    private int cellH;
    private SoundScript cursorSprite2;
    private int baseIndex;
    private int frameIndex;
    private int frameIndexB;
    private int frameIndexC;
    private int frameIndexD;
    private int frameIndexE;
    private int bestDistance;
    private int bestDistance2;
    private int cursorDir;
    private int cursorStep;
    private SoundScript actorSprite;
    private SoundPlayer actorLayer;
    private SoundPlayer overlayLayer;
    private int areaX;
    private int areaY;
    private int areaW;
    private int areaH;
    private int startX;
    private int startY;
    private int rowLength;
    private int rowSpacing;
    private int padX;
    private int padY;
    private int[] mapCells;
    private int[] initNodes;
    private boolean isReady;
    private int pendingSpecial;
    private int posX;
    private int posY;
    private int pickCount;
    private int originXBase;
    private int originYBase;
    private int stepX;
    private int stepY;
    private int maxX;
    private int maxY;
    private int dirX;
    private int[] clearNodes;
    private int[] guessRow;
    private int[] answerRow;
    private int targetX2;
    private int targetY2;
    private int moveCount;
    private int angle;
    private int ringSize;
    private boolean isLarge;
    private int spinTarget;
    private int angleStep;
    private boolean hasStopped;
    private boolean canSpin;
    private int spinsLeft;
    private int wheelAngle;
    private int pointerX;
    private int pointerY;
    private boolean wheelActive;
    private int smallSegmentAngle;
    private int largeSegmentAngle;
    private int selectedSegment;
    private long spinStartTime;
    private int spinResult;
    private int wheelSpriteIndex;
    // Fixed-point offset added to the wheel's starting angle.
    private static final int ANGLE_OFFSET = ResourceLoader.toFixed(4);
    /**
     * Static, so it keeps the wheel sprite index of the most recent wheel setup even after a later
     * setup of another kind.
     */
    private static int lastWheelSprite;
    private int angleSeed;
    private int roundTwo;
    private int startRow;
    private int startCol2;
    private boolean isFirstRound;
    private int hitCount2;
    private int missCount3;
    private int streak;
    private SoundScript beatBack;
    private SoundScript dancerSprite;
    private SoundScript beatMarkerSprite;
    private SoundPlayer dancer;
    private int beatTimer;
    private int beatFrames;
    private int beatSpeed;
    private int beatId;
    private int[] goalFrames;
    private int minX;
    private int maxXCell;
    private int minY;
    private int barIndex;
    private int barThreshold;
    private int lapBonus;
    private int maxY2;
    private int fillCount;
    private int pulse;
    private int currentScore;
    private int pathY2;
    private int pathLen;
    private int hitsMax;
    private boolean isPathing;
    private SoundScript hazardSprite;
    private SoundPlayer hazardLayer;
    private int indicatorCount;
    private int walkY;
    private int boxFill;
    private int startStage;
    private int lineCount;
    private SoundPlayer cardLayer;
    private SoundPlayer cardLayer2;
    private SoundScript cardSprite;
    private int flipIndex;
    private int flipCount;
    private int flipLimit;
    private int matchCount;
    private int gaugeFrame;
    private int pairCount;
    private int pairLimit;
    private int bonusLow;
    private int bonusHigh;
    private int cardTime;
    private SoundScript creditsSprite;
    private int startTileX;
    private int startTileY;
    private int curTileX;
    private int curTileY;
    private int maxTileX;
    private int labelMax;
    private SoundScript creditsBackground;
    private int paddleX;
    private int paddleIndex;
    private int paddleMin;
    private int paddleMax;
    private int clipWidth;
    private int clipHeight;
    private boolean isServing;
    private int ballAngle;
    private int ballCenter;
    private int ballX;
    private int ballW;
    private int ballSpeed;
    private long ballTime;
    private int ballDx;
    private int ballDy;
    private boolean isBallOut;
    private int courtCenter;
    private int haloY;
    private SoundPlayer counterActor;
    private int multiplier;
    private int bonusCount;
    private int heightOffset;
    private int hitValueB;
    private int hitRow;
    private int hitCol;
    private int hitX;
    private int hitY;
    private int hitCount22;
    private int[] hitRecord;
    private int hitIndex;
    private int[] hitSlots;
    private int dropCount;
    private int dropIndex;
    private Image cachedImage;
    private int screenWidth;
    private int screenHeight2;
    /**
     * Static sprite table that every case indexes, both by level parameters and by fixed slots
     * such as 6, 13, 14, 16, 37 and 42. It must be filled before initState runs.
     */
    private static SoundScript[] sprites;
    /**
     * Entries are one-based difficulty levels; initState subtracts one from them.
     */
    private byte[] difficultyTable;

    /** Sets up the state, sprites and timer of the given minigame. */
    private void initState(int minigameId, int variant) {
        this.minigameId = minigameId;
        dirty2 = false;
        flagBlink2 = false;
        bonusTimer = 0;
        // barCount is twice the value that smallFont.lineHeight(1) returns, and it is computed
        // before any case runs.
        barCount = 2 * smallFont.lineHeight(1);
        // This runs before the difficulty lookup and before any per-minigame setup.
        if (cancelled) {
            executeCommands(levelIndex, -1);
        }
        // The row for itemIndex starts at StageTable.rowOffsets[itemIndex] and is offset by
        // levelIndex. For example, with offset 12, levelIndex 2 and a stored byte of 3, the code
        // reads entry 14 and difficulty becomes 2. An index outside the table throws
        // ArrayIndexOutOfBoundsException.
        difficulty = difficultyTable[StageTable.rowOffsets[itemIndex] + levelIndex] - 1;
        // Every case returns, so nothing follows the switch. An id outside 0 to 19 gets only the
        // common resets above.
        switch (minigameId) {
            case 0:
                {
                    // The board sprite is chosen by level parameter 5. It is also stored as
                    // cursorSprite2, so the frame sizes measured below come from the same sprite.
                    SoundScript boardSprite = sprites[getLevelValue(5)];
                    boardSprite.setPalette(0);
                    initHud(1, 0, getLevelValue(8));
                    boardRows = getLevelValue(1);
                    rowCount = getLevelValue(2);
                    mainFrame = getLevelValue(6);
                    subFrame = getLevelValue(7);
                    hasBonus = getLevelValue(9) > 0;
                    int columns = getLevelValue(3);
                    int rows = getLevelValue(4);
                    int frameC = getLevelValue(19);
                    int frameB = getLevelValue(20);
                    int frameE = getLevelValue(21);
                    int frameD = getLevelValue(22);
                    int baseFrame = getLevelValue(13);
                    getLevelValue(14);
                    int heightFrame = getLevelValue(15);
                    int stepFrame = getLevelValue(16);
                    getLevelValue(18);
                    // The x value 88 is also the center used for the backdrop offset further down.
                    baseX = 88;
                    baseY = 117;
                    cursorSprite2 = boardSprite;
                    cellW = columns;
                    cellH = rows;
                    baseIndex = baseFrame;
                    frameIndex = 0;
                    frameIndexC = frameC;
                    frameIndexB = frameB;
                    frameIndexE = frameE;
                    frameIndexD = frameD;
                    cursorDir = 0;
                    cursorStep = stepFrame;
                    // Half the base frame width, plus one. A frame 20 pixels wide gives 11, and
                    // its height counterpart uses the frame picked by level parameter 15.
                    bestDistance = (cursorSprite2.frameWidth(baseIndex) >> 1) + 1;
                    bestDistance2 = (cursorSprite2.frameHeight(heightFrame) >> 1) + 1;
                    // Center the board horizontally around baseX
                    baseX -= boardSprite.frameWidth(baseIndex) * cellW >> 1;
                    // boardB holds five ints per column, and cellStates holds one per column.
                    boardB = new int[columns * 5];
                    cellStates = new int[columns];
                    // initBoard and initBoardState run only after the geometry fields above are
                    // set and these statics are cleared.
                    fillA = 0;
                    fillC = 0;
                    fillB = 0;
                    initBoard();
                    initBoardState();
                    // For example, 5 columns by 4 rows gives 20 cells; with rowCount 3, boardCols
                    // becomes 60.
                    cellCount3 = cellW * cellH;
                    boardCols = rowCount * cellCount3;
                    bulletCount = 0;
                    enemyCount = 0;
                    isCleared = false;
                    backdrop = new SoundPlayer(sprites[6], 0, 0);
                    initMarker();
                    // The seed comes from the clock, so the backdrop side and offset differ from
                    // one run to the next.
                    ResourceLoader.setRandomSeed(ResourceLoader.clockSeed());
                    // Random offset left or right of the center, never closer than 22 pixels
                    int offset;
                    // A negative offset moves the backdrop 22 further left and any other offset
                    // moves it 22 further right. An offset of -5 gives x 61, 0 gives 110 and 22
                    // gives 132.
                    backdrop.setPosition((offset = ResourceLoader.randomInt(-22, 22)) < 0 ? offset + 88 - 22 : offset + 88 + 22, 135);
                    // The cursor starts on the backdrop's position, converted to fixed point.
                    initCursor(ResourceLoader.toFixed(backdrop.x), ResourceLoader.toFixed(backdrop.y), 256, 64, 256, 512);
                    setPlayArea(false, 44, 0, 88, screenHeight2);
                    hitTest = true;
                    isRunning = true;
                    // The overlay is built only when level parameter 9 is positive, and it uses
                    // parameters 10 to 12.
                    if (hasBonus) {
                        initOverlay(0, sprites[13], cursorSprite2, getLevelValue(10), getLevelValue(11), getLevelValue(12));
                    }
                    startClock();
                    // Tuning values are seconds, so a value of 30 becomes a 30000 ms limit.
                    setTimeLimit(tuningValue(48, difficulty, 0) * 1000);
                    setMinigameState(-1);
                    moveState = 0;
                    return;
                }
            case 1:
                {
                    // Only variant 0 sets palette 0 on sprite 10 and calls initHud; every other
                    // variant skips the HUD setup.
                    switch (variant) {
                        case 0:
                            {
                                sprites[10].setPalette(0);
                                initHud(0, 0, 0);
                                break;
                            }
                        default:
                            break;
                    }
                    actorSprite = sprites[14];
                    // The actor starts at the position given by level parameters 8 and 9. The
                    // cursor below starts at the same point, in fixed point.
                    actorLayer = new SoundPlayer(actorSprite, getLevelValue(8), getLevelValue(9));
                    actorLayer.setAnimation(2, -1);
                    posX = -7;
                    posY = -7;
                    setTimeLimit(tuningValue(73, difficulty, 0) * 1000);
                    initCursor(ResourceLoader.toFixed(getLevelValue(8)), ResourceLoader.toFixed(getLevelValue(9)), 64, 64, 256, 512);
                    startX = getLevelValue(4);
                    startY = getLevelValue(5);
                    // The play area is 80 percent of level parameters 6 and 7, using integer
                    // division. A width of 57 gives 4560 / 100 = 45.
                    setPlayArea(true, startX, startY, getLevelValue(6) * 80 / 100, getLevelValue(7) * 80 / 100);
                    isReady = false;
                    pendingSpecial = 0;
                    overlayLayer = new SoundPlayer(actorSprite, 0, 0);
                    overlayLayer.setAnimation(0, -1);
                    areaX = getLevelValue(11);
                    areaY = getLevelValue(12);
                    areaW = getLevelValue(13);
                    areaH = getLevelValue(14);
                    rowLength = getLevelValue(15);
                    rowSpacing = getLevelValue(16);
                    // Some levels may lack parameters 17 and 18; if reading either throws, both
                    // paddings fall back to 0.
                    try {
                        padX = getLevelValue(17);
                        padY = getLevelValue(18);
                    } catch (Exception e) {
                        padX = 0;
                        padY = 0;
                    }
                    // The map is read by the index in level parameter 10, and the read must happen
                    // between openResource and closeResource.
                    ResourceLoader.openResource("/7");
                    mapCells = (int[]) ResourceLoader.readObject(getLevelValue(10));
                    ResourceLoader.closeResource();
                    // Cells marked -2 are kept, and every other cell is reset to -1.
                    for (int i = 0; i < mapCells.length; i++) {
                        if (mapCells[i] != -2) {
                            mapCells[i] = -1;
                        }
                    }
                    // initNodes runs parallel to mapCells and holds the handle that spawnObject
                    // returns for each cell.
                    initNodes = new int[mapCells.length];
                    // Objects are placed at cell centers, starting with the first cell of the
                    // first row.
                    int x = areaX + areaW / 2;
                    int y = areaY + areaH / 2;
                    int kind = getLevelValue(1);
                    // Place one object per map cell, row by row
                    for (int i = 0; i < mapCells.length; i++) {
                        initNodes[i] = spawnObject(x, y, kind, -1, padX, padY);
                        // For example, with rowLength 3, areaX 10, areaW 20 and areaH 16, x goes
                        // 20, 40, 60. After the third object, x goes back to 20 and y grows by 16.
                        // A rowLength of 0 would throw ArithmeticException here.
                        if ((i + 1) % rowLength == 0) {
                            x = areaX + areaW / 2;
                            y += areaH;
                        } else {
                            x += areaW;
                        }
                    }
                    startClock();
                    setMinigameState(-1);
                    return;
                }
            case 2:
                {
                    initHud(0, 0, 1);
                    // This case takes its time limit straight from level parameter 0, in seconds,
                    // rather than from the tuning table.
                    setTimeLimit(getLevelValue(0) * 1000);
                    moveCount = 0;
                    originXBase = getLevelValue(1);
                    originYBase = getLevelValue(2);
                    stepX = getLevelValue(3);
                    stepY = getLevelValue(4);
                    // Only the maxima are converted to fixed point; the origin and step values
                    // stay in plain pixels.
                    maxX = ResourceLoader.toFixed(getLevelValue(5));
                    maxY = ResourceLoader.toFixed(getLevelValue(6));
                    dirX = -1;
                    int count = getLevelValue(9);
                    answerRow = new int[count];
                    guessRow = new int[count];
                    // clearNodes has one slot more than the answers, and the last slot holds the
                    // target object spawned after the loop.
                    clearNodes = new int[count + 1];
                    heightOffset = 47;
                    hitValueB = 59;
                    hitRow = 41;
                    hitCol = 20;
                    hitRecord = new int[count];
                    dropCount = 0;
                    dropIndex = 0;
                    // The slot count is derived from the answer count by slotCount, and
                    // layoutSlots runs after hitX and hitY are set for slot 0.
                    hitSlots = new int[slotCount(count)];
                    // A value of -1 marks a record slot that is still empty.
                    for (int i = 0; i < hitRecord.length; i++) {
                        hitRecord[i] = -1;
                    }
                    hitCount22 = 0;
                    hitIndex = 0;
                    hitY = hitX = slotPosition(0);
                    layoutSlots();
                    cachedImage = createBarImage(screenWidth, hitRow, 6138868, 127);
                    // Each answer comes from level parameter i + 10 and is recorded in hitRecord.
                    // hitCount22 is half the entries recorded so far, so three entries give 1.
                    // hitY is set to hitX again after updateSlots, so it always ends equal to
                    // hitX.
                    for (int i = 0; i < count; i++) {
                        int value = getLevelValue(i + 10);
                        if (hitIndex < hitRecord.length) {
                            hitRecord[hitIndex] = value;
                            hitIndex++;
                            hitCount22 = hitIndex >> 1;
                            hitX = slotPosition(hitCount22);
                            hitY = hitX;
                            updateSlots();
                            hitY = hitX;
                        }
                        guessRow[i] = -1;
                        answerRow[i] = value;
                    }
                    // The shuffle uses the session seed, not the clock seed used in case 0.
                    ResourceLoader.setRandomSeed(ResourceLoader.sessionSeed());
                    // Shuffle the answers, except for variant 1 which keeps them in order
                    for (int i = 0; i < count; i++) {
                        int other;
                        if (variant == 1) {
                            other = i;
                        } else {
                            // Each position swaps with a random index from 0 to count - 1. In
                            // variant 1 it swaps with itself, which keeps the order.
                            other = ResourceLoader.randomInt(0, count - 1);
                        }
                        int first = answerRow[i];
                        int second = answerRow[other];
                        answerRow[i] = second;
                        answerRow[other] = first;
                    }
                    int x = originXBase;
                    int y = originYBase;
                    for (int i = 0; i < clearNodes.length - 1; i++) {
                        // Answers are laid out on a diagonal, moving right by stepX and up by
                        // stepY. From (20, 100) with steps (10, 5) they land at (20, 100), (30,
                        // 95) and (40, 90). An answer value of 47 passes 3 instead of 0 as the
                        // fifth argument.
                        int node = spawnObject(x, y, answerRow[i], 0, answerRow[i] == 47 ? 3 : 0, 1);
                        clearNodes[i] = node;
                        x += stepX;
                        y -= stepY;
                    }
                    targetX2 = getLevelValue(7);
                    targetY2 = getLevelValue(8);
                    // The target takes the position after the last answer and uses level
                    // parameters 7 and 8 in place of an answer value.
                    clearNodes[clearNodes.length - 1] = spawnObject(x, y, targetX2, targetY2, 0, 1);
                    pickCount = 0;
                    startClock();
                    setMinigameState(-1);
                    return;
                }
            case 3:
                {
                    wheelSpriteIndex = getLevelValue(5);
                    lastWheelSprite = wheelSpriteIndex;
                    // Variant 0 keeps whatever value ringSize already holds; only variants 1 and 2
                    // force 22.
                    if (variant == 1 || variant == 2) {
                        ringSize = 22;
                    }
                    int spriteIndex;
                    switch (variant) {
                        case 0:
                        case 1:
                        case 2:
                            // All three wheel variants pass -1 to setTimeLimit, unlike the other
                            // minigames, which pass a limit in milliseconds.
                            setTimeLimit(-1);
                            initHud(1, ringSize, 1);
                            spriteIndex = getLevelValue(4);
                            wheelActive = true;
                            break;
                        default:
                            {
                                new StringBuffer().append("Initialization missing for this parameter (id: ").append(variant)
                                        .append(")");
                                spriteIndex = 0;
                                break;
                            }
                    }
                    pointerX = getLevelValue(6);
                    pointerY = getLevelValue(7);
                    // initHud, initRing and initOverlay all receive ringSize before the adjustment
                    // below, so they can see a value under 3 that the segment math never uses.
                    initRing(ringSize, spriteIndex, 48, 29);
                    initOverlay(ringSize, sprites[13], sprites[spriteIndex], getLevelValue(0), getLevelValue(2), getLevelValue(3));
                    angle = 0;
                    // This also keeps the divisions below defined. A ringSize of 1 would give 1 *
                    // 7 / 10 = 0 large segments and divide by zero.
                    if (ringSize < 3) {
                        ringSize = 10;
                    }
                    // Seventy percent of the segments are large, the rest small
                    largeSegmentAngle = 360 / (ringSize * 7 / 10);
                    smallSegmentAngle = 360 / (ringSize - ringSize * 7 / 10);
                    ballSprite = sprites[16];
                    hasStopped = false;
                    canSpin = true;
                    // The wheel turns three times the base speed in variant 1 and twice it in
                    // variant 2; every other variant turns at the base speed.
                    if (variant == 1) {
                        angleStep = 3 * baseSpeed();
                    } else if (variant == 2) {
                        angleStep = 2 * baseSpeed();
                    } else {
                        angleStep = baseSpeed();
                    }
                    isLarge = false;
                    spinTarget = -1;
                    // Each wheel setup allows three spins, and spinStartTime and selectedSegment
                    // start at -1.
                    spinsLeft = 3;
                    wheelAngle = angleAt(0) + ANGLE_OFFSET;
                    selectedSegment = -1;
                    spinStartTime = -1L;
                    setMinigameState(-1);
                    spinResult = 0;
                    return;
                }
            case 4:
                initMinigame4(variant);
                return;
            case 5:
                initMinigame5(variant);
                return;
            case 6:
                initMinigame6(variant);
                return;
            case 7:
                initMinigame7(variant);
                return;
            case 8:
                {
                    // The variant doubles as the beat id and also picks the goal frames below.
                    beatId = variant;
                    dancerSprite = sprites[getLevelValue(8)];
                    fillCount = tuningValue(0, difficulty, 0);
                    // Variant 0 uses four goal frames, 0 to 3, with palette 0. Variants 1 and 2
                    // use frames 0 to 2, variant 3 uses frames 3 to 5, and variant 4 repeats frame
                    // 0 three times.
                    switch (variant) {
                        case 0:
                            dancerSprite.setPalette(0);
                            goalFrames = new int[4];
                            goalFrames[0] = 0;
                            goalFrames[1] = 1;
                            goalFrames[2] = 2;
                            goalFrames[3] = 3;
                            break;
                        case 1:
                        case 2:
                            goalFrames = new int[3];
                            goalFrames[0] = 0;
                            goalFrames[1] = 1;
                            goalFrames[2] = 2;
                            break;
                        case 3:
                            goalFrames = new int[3];
                            goalFrames[0] = 3;
                            goalFrames[1] = 4;
                            goalFrames[2] = 5;
                            break;
                        case 4:
                            goalFrames = new int[3];
                            goalFrames[0] = 0;
                            goalFrames[1] = 0;
                            goalFrames[2] = 0;
                            break;
                        default:
                            {
                                new StringBuffer().append("TODO: minigameBeatInit width param id:").append(variant)
                                        .append(" not inialized");
                                break;
                            }
                    }
                    angleSeed = 0;
                    roundTwo = 0;
                    hitCount2 = 0;
                    isFirstRound = false;
                    missCount3 = 0;
                    streak = 0;
                    beatSpeed = 5;
                    // The x and y bounds come from level parameters 1, 3, 4 and 5 and are stored
                    // in fixed point.
                    minX = ResourceLoader.toFixed(getLevelValue(1));
                    maxXCell = ResourceLoader.toFixed(getLevelValue(3));
                    minY = ResourceLoader.toFixed(getLevelValue(4));
                    maxY2 = ResourceLoader.toFixed(getLevelValue(5));
                    startRow = startCol2;
                    // If level parameters 9, 10 or 12 cannot be read, the defaults are 10, 110 and
                    // 0.
                    try {
                        barIndex = getLevelValue(9);
                        barThreshold = getLevelValue(10);
                        lapBonus = getLevelValue(12);
                    } catch (Exception e) {
                        barIndex = 10;
                        barThreshold = 110;
                        lapBonus = 0;
                    }
                    beatMarkerSprite = sprites[getLevelValue(6)];
                    beatBack = sprites[37];
                    // The dancer is centered at x 88, the same center used by the other setups.
                    dancer = new SoundPlayer(dancerSprite, 88, 110);
                    beatFrames = 4;
                    // Variant 3 sets palette 1 through the dancer's sprite, while variant 0 set
                    // palette 0 on dancerSprite earlier.
                    if (variant == 3) {
                        dancer.getSprite().setPalette(1);
                    }
                    // The dancer starts on the first goal frame of its variant.
                    dancer.setAnimation(goalFrames[0], 1);
                    setTimeLimit(tuningValue(5, difficulty, 0) * 1000);
                    startClock();
                    initHud(0, 0, 1);
                    setMinigameState(-1);
                    beatTimer = 0;
                    return;
                }
            case 9:
                {
                    pulse = 0;
                    currentScore = 0;
                    pathY2 = 0;
                    indicatorCount = 0;
                    walkY = 0;
                    boxFill = 0;
                    isPathing = true;
                    hazardSprite = sprites[42];
                    hazardLayer = new SoundPlayer(hazardSprite, 59, 72);
                    // The row for the current level supplies pathLen from its third element.
                    int[] row = frameRows[levelIndex];
                    hitsMax = tuningValue(38, difficulty, 0);
                    lineCount = tuningValue(33, difficulty, 0);
                    pathLen = row[2];
                    setStage(7);
                    setTimeLimit(tuningValue(43, difficulty, 0) * 1000);
                    startClock();
                    // The start object is placed at x 59, the same column as the hazard layer, and
                    // its handle is kept in startStage.
                    startStage = spawnObject(59, 106, 41, -1, 0, 1);
                    initHud(1, 0, -1);
                    setMinigameState(-1);
                    return;
                }
            case 10:
                initMinigame10(variant);
                return;
            case 11:
                initMinigame11();
                return;
            case 12:
                initMinigame12(variant);
                return;
            case 13:
                initMinigame13();
                return;
            case 14:
                initMinigame14();
                return;
            case 15:
                {
                    initHud(0, 0, -1);
                    flipIndex = 0;
                    flipCount = 0;
                    flipLimit = getLevelValue(2);
                    pairCount = getLevelValue(4);
                    pairLimit = getLevelValue(5);
                    // The gauge starts at the pair count read from level parameter 4.
                    gaugeFrame = pairCount;
                    matchCount = 0;
                    cardSprite = sprites[getLevelValue(1)];
                    cardLayer = new SoundPlayer(cardSprite, 123, 62);
                    cardLayer2 = new SoundPlayer(cardSprite, 88, 107);
                    // Object 6 is offset by 110 in fixed point, and objects 6 and 4 get animation
                    // -1.
                    setObjectOffset(objectHandle(6), ResourceLoader.toFixed(110));
                    setObjectAnimation(objectHandle(1), 2);
                    setObjectAnimation(objectHandle(6), -1);
                    setObjectAnimation(objectHandle(4), -1);
                    setObjectFrame(objectHandle(5), 0);
                    // If level parameters 8 or 9 cannot be read, the bonus frames fall back to 19
                    // and 20.
                    try {
                        bonusLow = getLevelValue(8);
                        bonusHigh = getLevelValue(9);
                    } catch (Exception e) {
                        bonusLow = 19;
                        bonusHigh = 20;
                    }
                    setTimeLimit(getLevelValue(0) * 1000);
                    startClock();
                    cardTime = tuningValue(28, difficulty, 0);
                    return;
                }
            case 16:
                initMinigame16();
                return;
            case 17:
                {
                    initHud(0, 0, -1);
                    creditsSprite = sprites[getLevelValue(0)];
                    startTileX = getLevelValue(1);
                    curTileX = startTileX;
                    // Both maxima add level parameter 3 to their start; for example, a start of 4
                    // and a span of 3 give 7.
                    maxTileX = startTileX + getLevelValue(3);
                    startTileY = getLevelValue(2);
                    curTileY = startTileY;
                    labelMax = startTileY + getLevelValue(3);
                    isServing = true;
                    ballAngle = 0;
                    creditsBackground = sprites[getLevelValue(12)];
                    paddleX = getLevelValue(13);
                    paddleIndex = getLevelValue(14);
                    paddleMin = getLevelValue(15);
                    paddleMax = getLevelValue(16);
                    // The clip size is the size of the paddle frame in the background sprite.
                    clipWidth = creditsBackground.frameWidth(paddleIndex);
                    clipHeight = creditsBackground.frameHeight(paddleIndex);
                    // Bounds as left, top, right, bottom
                    int[] bounds = new int[4];
                    // The bounds are measured for the frame chosen by level parameter 7, placed at
                    // (88, 110).
                    sprites[getLevelValue(6)].getFrameBounds(bounds, getLevelValue(7), 88, 110, 0);
                    // Addition binds tighter than the shift, so this is the vertical midpoint: top
                    // 90 and bottom 120 give 105. ballW is the frame width, right minus left.
                    ballCenter = bounds[1] + bounds[3] >> 1;
                    ballX = bounds[0];
                    ballW = bounds[2] - bounds[0];
                    ballSpeed = 2;
                    ballTime = 0L;
                    ballDx = 0;
                    ballDy = 0;
                    isBallOut = false;
                    // The court center is half the screen width, and the halo starts at the ball's
                    // vertical center.
                    courtCenter = screenWidth / 2;
                    haloY = ballCenter;
                    setTimeLimit(tuningValue(108, difficulty, 0) * 1000);
                    // The counter actor uses sprite 37, the same sprite that case 8 uses for its
                    // beat background.
                    counterActor = new SoundPlayer();
                    counterActor.setSprite(sprites[37]);
                    multiplier = tuningValue(103, difficulty, 0);
                    return;
                }
            case 18:
                initMinigame18();
                return;
            case 19:
                initMinigame19();
                return;
            default:
                {
                    new StringBuffer().append("This minigame (id: ").append(this.minigameId)
                            .append(" does not have init function");
                    return;
                }
        }
    }
}
