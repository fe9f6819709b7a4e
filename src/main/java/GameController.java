/*
 * Holds the state of a large, multi-screen game controller in one final class built on
 * ResourceLoader, plus two helpers that act on that state. Most members are plain instance fields
 * for positions, timers, counters, sprites and SoundPlayer layers. A smaller group is static,
 * among them levelData2, sprites, imageCache, highScore and the RND_ masks, and each of those has
 * one copy shared by every instance. removeValue builds a shortened int array and also leaves it
 * in the static levelData2, so that field always points at the latest result. resetSafely drives a
 * state change and restarts the cursor player, falling back to the script in sprites[26] when the
 * first try throws, so that table must be filled before the fallback can run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Declared final, so no subclass can override its behaviour; it reaches the static
 * ResourceLoader.bitMask helper, which builds the RND_ constants.
 */
public final class GameController extends ResourceLoader {
	// Class-level fields
	private int[] frameIndices = {27, 26, 28, 29, 30, 31, 12, 32, 33};
	/**
	 * Eleven entries; the last two are -1, a value no other slot holds, so a lookup at index 9 or
	 * 10 yields -1 rather than one of the positive codes.
	 */
	private int[] directionCodes = {2, 1, 3, 7, 8, 9, 57, 10, 11, -1, -1};
	/**
	 * Seven consecutive values, 37 through 43, so itemIds2[i] equals 37 + i for every index 0 to
	 * 6.
	 */
	private int[] itemIds2 = {37, 38, 39, 40, 41, 42, 43};
	/**
	 * The first seven slots run 46 to 52 in steps of one; index 7 holds -1 and index 8 holds 0,
	 * breaking that pattern.
	 */
	private int[] keyCodes = {46, 47, 48, 49, 50, 51, 52, -1, 0};
	/**
	 * Seven rows of four, and every value lies in 0..6, so each entry can index back into this
	 * same table. No row names its own index; for example, row 0 lists 2, 4, 6 and 5. Rows 1 and 3
	 * each repeat one value (3 and 1).
	 */
	private int[][] menuNeighbours = {{2, 4, 6, 5}, {3, 3, 5, 2}, {6, 0, 1, 5}, {1, 1, 4, 6}, {0, 5, 6, 3}, {4, 0, 2, 1}, {0, 2, 3, 4}};
	/**
	 * These arrays have no initialiser, so each is null until something assigns it, and indexing
	 * one before then throws NullPointerException.
	 */
	private int[] bonusIds;
	private int[] menuLinks;
	private int[] cellValues;
	private int[] menuLinksToggle;
	private int frameCount;
	private int colCount;
	private int bakeCount;
	private int[] buildRects;
	private int[] cellRows;
	private int lives;
	private int columnIndex2;
	private int cursorY2;
	private int tickCounter;
	/**
	 * SoundPlayer fields like these take a SoundScript through setScript and are started with
	 * play, as resetSafely does with cursor.
	 */
	private SoundPlayer buttonYes;
	private SoundPlayer buttonNo;
	private SoundPlayer cursor;
	private int delay;
	private int drawCount;
	private int fadeAlpha;
	private int[] cellValues2;
	private Image backBuffer;
	private Graphics graphics;
	private boolean fullyDrawn;
	private boolean lastPageReached;
	private boolean flagE;
	/**
	 * Static and replaced by a fresh array on every removeValue call, so all instances share it
	 * and it only ever references the most recent result.
	 */
	private static int[] levelData2;
	/**
	 * Static, so these four values are one table shared by all instances rather than a copy per
	 * object.
	 */
	private static int[] colorIndices = {7, 15, 13, 9};
	private boolean cheatActive;
	private long lastKeyTime;
	private int cursorX3;
	private int cursorY3;
	/**
	 * These static counters have one copy for the whole program, so a change made through one
	 * instance is seen by all others.
	 */
	private static int sharedCounter;
	/**
	 * Set to zero once, when the class is initialised, and not reset when a new instance is
	 * created.
	 */
	private static int frameCounter = 0;
	private static int highScore;
	private static int instanceCount;
	private static int menuY;
	private static int menuYStep;
	private int comboCount;
	private int gridCols;
	private int hitCount;
	private Image pointerImage;
	private Image counterImage;
	private int phase;
	private int gridWidth;
	private int levelIndex;
	private int[] itemWeights;
	/**
	 * Static and false at class initialisation; it keeps whatever value it is given across
	 * instances instead of starting over per object.
	 */
	private static boolean loaded = false;
	private int gridHeight;
	private long startTime;
	private int cellCount;
	private int total;
	private String playerName;
	private int[] rowOffsets;
	private int cursorPos;
	private int[] colWidths;
	private int[] colOffsets;
	private int[] colCounts;
	private int[] pageTableB;
	private int[] listC;
	private int[] holdPieces;
	private int[] emptyIds;
	private int pauseTicks;
	private int delayTicks;
	private boolean hasAction;
	private int[] enemyIds;
	private int[] bonusTable2;
	private int sequenceR;
	private int sequenceS;
	private int sequenceT;
	private long startTime2;
	private boolean needsRedraw2;
	private boolean finished2;
	private SoundScript smallFont;
	private SoundScript menuFont;
	private SoundScript fontActive;
	private SoundScript titleFont;
	private SoundScript fontCurrent;
	/**
	 * Static, so one width value is shared by every instance.
	 */
	private static int labelWidth;
	private SoundScript arrowSprite;
	private int arrowGap;
	private boolean isPaused;
	private int pendingCount;
	private int cursorX;
	private int currentX;
	private int currentY;
	private int animFrame;
	private int bonus;
	private int bonusPoints;
	private int scoreValue;
	private int durationMs;
	private int levelIndex2;
	private int coinCount;
	private int checkInterval;
	private int evalBase;
	private int layer;
	private int lockY;
	private int animStep;
	private int missCount;
	private long menuStartTime;
	private long menuTickTime;
	private long menuLastTime;
	private int altValue;
	private int animPhase;
	private String titleText;
	private int focusIndex;
	private String[] textLines;
	private int[] lineWidths;
	private int[] lineOffsets;
	private int labelIndex;
	private int labelRow;
	private String captionLabel;
	private int headerId;
	private int scoreValue2;
	private int panelX;
	private int panelY;
	private int anchorX;
	private int anchorY;
	private int hintX;
	private int hintY;
	private long blinkTime;
	private int duration;
	private SoundScript iconSprite;
	private SoundScript frameSprite;
	private SoundScript highlightSprite;
	private int menuX;
	private int columnIndex;
	private int iconId;
	private boolean menuVisible;
	private int drawFlags;
	private String footerText;
	private int captionId;
	/**
	 * The nine F_ values are distinct single bits from 1 to 256, so they can be combined with |
	 * and tested with &; all nine together give 511. They are static but not final, so their
	 * values can still be reassigned at run time.
	 */
	private static int F_HEADER = 1;
	private static int F_LIST = 2;
	private static int F_COUNT = 4;
	private static int F_VALUES = 8;
	private static int F_BLINK = 16;
	private static int F_TOTAL = 32;
	private static int F_LOCK = 64;
	private static int F_OVERLAY = 128;
	private static int F_BLINK2 = 256;
	private boolean[] checked;
	private int contentHeight;
	private boolean bonusActive2;
	private int scrollPos;
	private boolean cancelled;
	private boolean dirty2;
	private int minigameId;
	private boolean blinkState;
	private SoundScript ballSprite;
	private boolean autoMode;
	private boolean isBusy;
	private boolean canExit;
	private boolean gameOver2;
	private boolean dirty3;
	private boolean bonusUnlocked;
	private int scoreTotal;
	private int pathIndex;
	private int cursorDirection;
	/**
	 * Static and null until assigned, so once an array is stored here every instance reads and
	 * writes the same one.
	 */
	private static int[] attempts;
	private int[] markerIds;
	private int difficulty;
	/**
	 * isMuted and lastMode are static, defaulting to false and 0, and hold one value for all
	 * instances.
	 */
	private static boolean isMuted;
	private static int lastMode;
	private int cursorX2;
	private int cursorY;
	private int hoverFlags;
	private int clickFlags;
	private int friction;
	private int accelStep;
	private int minSpeed;
	private int maxSpeed;
	private int boxWidth;
	private int boxHeight;
	private int boxX;
	private int boxY;
	private int targetAngle;
	private int lastTargetAngle;
	private boolean bannerShown;
	private int[] columnCells;
	private int columnLeft;
	private int columnTop;
	private int columnStep;
	private int columnSize;
	private boolean isDirty;
	private String messageText;
	private String captionText;
	private SoundScript barFont2;
	private boolean isRunning;
	private boolean alive;
	private boolean backRequested;
	private boolean dirtyFlag;
	private boolean debugOverlay;
	private boolean isActive;
	private boolean dirty;
	private int hudMode;
	private int hudValue;
	private String hudLabel;
	private int barMax;
	private int bonusScore;
	private int stateStart;
	private int stateDuration;
	private int bonusTimer;
	private int hudMax;
	private int delayTicks2;
	private int stateTimestamp;
	private int scrollOffset2;
	private int barValue;
	private int[] barIds;
	private int scrollOffset;
	private int barCount;
	private long animTimer2;
	private int[] itemIds;
	private int[] itemTypes;
	private int[] bestTimes;
	private int[] groupIds;
	private int[] dropFlags;
	private int[][] itemSlots;
	private int[][] itemSlotCounts;
	private int[][] itemEffects;
	private byte[] saveBuffer;
	private int[] bestScores;
	private int itemIndex;
	private int[] gradeCodes;
	private int[][] levelData;
	private int[][] frameRows;
	private int[][] commandTable;
	private int[][] commandLists;
	private int[] animScript;
	private int cellHead;
	private int[] cellRecords;
	private int cellCount2;
	private int[][] boardGrid;
	private boolean gameOver;
	private boolean[] activeFlags;
	private int overlayHeight;
	private int savedTicks;
	private int phase2;
	private int overlayMode;
	private int bulletCount;
	private int enemyCount;
	private int boardRows;
	private int boardCols;
	private int cellCount3;
	private int rowCount;
	private int mainFrame;
	private int subFrame;
	private boolean needsReset2;
	private boolean isActive2;
	private boolean hitPending;
	private boolean hasTrophy;
	private boolean isCleared2;
	private int boardOffsetX;
	private int boardOffsetY;
	private SoundPlayer boardSound;
	private boolean moving;
	private int moveState;
	/**
	 * fillA, fillB and fillC start at zero and are static, so all instances read and write the
	 * same three values.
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
	private int scrollX;
	private int scrollY;
	private boolean isReady;
	private int orderCount;
	private SoundScript backdrop;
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
	private boolean isCleared;
	private int posX;
	private int posY;
	private int bodyFrame;
	private SoundScript bodySprite;
	private SoundScript shadowSprite;
	private int shadowFrame;
	private int rangeMinX;
	private int rangeMaxX;
	private int rangeMinY;
	private int rangeMaxY;
	private int pendingSpecial;
	private int bestScore;
	private int[] routeA;
	private int shadowCount;
	private int cellSpan;
	private int baseY2;
	private int rowCount2;
	private int pickCount;
	private int originXBase;
	private int originYBase;
	private int stepX;
	private int stepY;
	private int[] routeB;
	private boolean unlocked;
	private int maxX;
	private int maxY;
	private int fullyDrawn2;
	private int effectX;
	private int effectY;
	private int dirX;
	private int dirY;
	private int targetX;
	private int targetY;
	private int targetX2;
	private int targetY2;
	private int moveCount;
	private int tailIndex;
	private int angle;
	private int ringSize;
	private int spinTarget;
	private int[] ringCells;
	private int[] ringAngles;
	private int[] ringFlags;
	private int angleStep;
	private int ringStep;
	private int ringStart;
	private int knobX;
	private int knobY;
	private int angleStep2;
	private boolean reverse;
	private int angleSpan;
	private int lastSpawnTime;
	private boolean paused;
	private boolean isFast;
	private int wheelMode;
	private int bonusBase;
	private int spinSpeed;
	private int spinDelay;
	private boolean hasWheel;
	private int wheelX;
	private int wheelY;
	private int wheelFrame;
	private long startTime3;
	private int wheelTicks;
	private int wheelStep;
	/**
	 * Computed once during class initialisation by calling ResourceLoader.bitMask with 4; the
	 * other RND_ masks use 1, 3, 2 and 5. As static finals, each keeps that first result for the
	 * life of the class.
	 */
	private static final int RND_PAGE = ResourceLoader.bitMask(4);
	private static int bonusCounter;
	private static final int RND_A = ResourceLoader.bitMask(1);
	private static final int RND_B = ResourceLoader.bitMask(3);
	private static final int RND_C = ResourceLoader.bitMask(2);
	private static final int RND_D = ResourceLoader.bitMask(5);
	private SoundScript dialogSprite;
	private SoundScript bannerSprite;
	private SoundScript effectSpriteC;
	private SoundPlayer cursor3;
	private int[] effectPosX;
	private int particleTicks;
	private int trailColor;
	private int pointerX;
	private int pointerY;
	private int boardX;
	private int boardY;
	private int cellW2;
	private int cellH2;
	private int boardCols2;
	private int boardRows2;
	private int[] cellStates2;
	private int[] cellSlots;
	private int missCount2;
	private int shotCount;
	private SoundScript bossSpriteA;
	private SoundScript avatarSprite;
	private SoundPlayer bonusLayer;
	private SoundPlayer barSprites;
	private SoundPlayer bonusSprite;
	private SoundPlayer itemSpriteA;
	private int[] hitData;
	private int spriteCount;
	private int spriteCountB;
	private int spriteCountC;
	private int spriteCountD;
	private int spriteCountE;
	private int spriteCountF;
	private int maxTime;
	private int dropTimer;
	private int dropInterval;
	private int missLimit;
	private int earnedMoney;
	private int quotaMoney;
	private int selectedSlot;
	private int targetIndex;
	private int slotLimit;
	private int levelMultiplier;
	private int startIndex;
	private int endIndex;
	private int activeIndex;
	private int ovenCode;
	private int refreshTimer;
	private int avatarOffset;
	private int lastLeftTick;
	private int lastRightTick;
	private int angleSeed;
	private int roundTwo;
	private int startRow;
	private int startCol2;
	private int hitCount2;
	private int[] levelData3;
	private boolean isMusicOn;
	private boolean itemActive;
	private SoundPlayer altActor;
	private int stepIndex;
	private int[][] rowTimings;
	private int[][] columnTimings;
	/**
	 * touchXs and touchYs are static and start at zero, shared across instances.
	 */
	private static int touchXs = 0;
	private static int touchYs = 0;
	private boolean hasTouch2;
	private boolean hasTouch3;
	private long deadlineTick;
	private long lastTick2;
	private int stepIndex2;
	private int spawnTimer2;
	private int servedCount2;
	private int earnedMoney2;
	private int quotaMoney2;
	private int selectedSlot2;
	private int targetIndex2;
	private int slotLimit2;
	private int levelMultiplier2;
	private int[] slotTargets;
	private int[] slotLevels;
	private int[] slotServed;
	private int[] slotCooldown;
	private int[] slotRecover;
	private int[] gridRow;
	private int[] gridCol;
	private int startIndex3;
	private int endIndex2;
	private int activeIndex2;
	private SoundPlayer[] sliderActors;
	private SoundPlayer ovenTimer;
	private SoundPlayer backingTimer;
	private SoundPlayer[] enemyTypes;
	private int ovenCode2;
	private SoundScript spriteSlot;
	private int refreshTimer2;
	private int avatarOffset2;
	private SoundScript hudSprite2;
	private SoundScript badgeSprite;
	private int lastLeftTick2;
	private int lastRightTick2;
	private boolean isHeld;
	private int[] laneCounts;
	/**
	 * Static and null until assigned, shared by every instance.
	 */
	private static int[] sequenceIds;
	private boolean isRewarded;
	private int[] thresholds;
	private int[] levelThresholds;
	private int[] bonusTable;
	private int angleSeed2;
	private int roundTwo2;
	private int startRow2;
	private int startCol3;
	private boolean isBeaten;
	private int hitCount3;
	private int missCount4;
	private int streak2;
	private SoundScript beatBack;
	private SoundScript beatSprite;
	private SoundScript beatTarget;
	private SoundPlayer beatLayer;
	private int beatTimer2;
	private int beatFrames2;
	private int beatSpeed2;
	private int beatId2;
	private int[] goalFrames;
	private int minX2;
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
	private int speedIndex;
	private int indicatorFrame;
	private int indicatorStep;
	private int indicatorCount;
	private int walkY;
	private int boxX1;
	private int boxY1;
	private int boxX2;
	private int boxY2;
	private int boxFill;
	private int boxBorder;
	private int startStage;
	/**
	 * A blank final: Java requires it to be assigned exactly once in every constructor, and
	 * afterwards it can never point at another array, though its elements stay writable.
	 */
	private final int[] cellColors;
	private int cursorMode;
	private SoundScript pointerSprite;
	private int lineCount;
	private int[] blockIds;
	private int[][] blockRanges;
	private int[] blockBounds;
	private int[] clipRect;
	private int[][] cellRanges;
	private int[] cellWidths;
	private int[] cellIndices;
	private int[] cellTypes;
	private int[] cellFlags;
	private int[] cellStates3;
	private int[] cellRow;
	private int[] cellColumn;
	private int[] cellOrder;
	private int builtCount;
	private int[] cellCodes;
	private int gameMode;
	private int hoverIndex;
	private int prevSlot;
	private int dragId;
	private int animTimer;
	private int bonusType;
	private int comboCount2;
	private int pageCount;
	private int startPageIndex;
	private int mistakes;
	private int totalHp;
	private int killCount;
	private int[] cameraX;
	private int[] cameraY;
	private int[] itemCounts;
	private int[] itemLabels;
	private int[] itemPrices;
	private int[] itemStock;
	private int[] itemOrder;
	private int[] slotItems;
	private int[] slotTimers;
	private int[] itemRewards;
	private SoundPlayer[] itemActors;
	private int currentBlockIndex;
	private int[] attackRanges;
	private int focusIndex2;
	private SoundScript animSprite;
	private SoundScript balloonSprite;
	private int itemCount;
	private boolean hovering;
	private int animCounter;
	private int levelNumber;
	private int stateIndex;
	private int rowCount3;
	private int unitIndex;
	private int headIndex;
	private int moveDx;
	private int moveDy;
	private int selectedUnit;
	private int pointerIcon;
	private int focusId;
	private int cursorScreenX;
	private int cursorScreenY;
	private int cursorFrame;
	private int clipLeft;
	private int clipRight;
	private int clipTop;
	private int clipBottom;
	private int extraOffset;
	private int baseOffset;
	private boolean fixedSpawn;
	private int reverseOffset;
	private int timeLimit;
	private int maxEnemies;
	private int[] spawnTypes;
	private int reserveCount;
	private long stageElapsed;
	private long lastTickTime;
	private boolean moving2;
	private int moveDelay;
	private int[] paletteA;
	private int[] entityData;
	private int[] paletteC;
	private int[] paletteD;
	private int[] paletteE;
	private int[] paletteF;
	private int[] paletteG;
	private int[] paletteH;
	private int[] unitHomeX;
	private int[] unitHomeY;
	private SoundScript spriteRenderer;
	private SoundScript pointerSprite2;
	private SoundScript cursorSprite;
	private SoundPlayer baseGauge;
	private SoundPlayer timerBar;
	private SoundPlayer[] rowLayers;
	private SoundPlayer[] columnLayers2;
	private SoundPlayer[] entityLayers;
	private int currentSegment;
	private int[] segmentData;
	private boolean segmentsDone;
	private boolean pendingReset;
	private boolean buttonHeld;
	private SoundPlayer meterLayer;
	private SoundPlayer speedLayer;
	private SoundPlayer shieldLayer;
	private SoundPlayer chargeLayer;
	private SoundPlayer powerLayer;
	private SoundScript shieldSprite;
	private int energy;
	private int tension;
	private int tensionLevel;
	private int tensionStep;
	private int warningThreshold;
	private int progressRate;
	private int dangerOffset;
	private SoundPlayer cardLayer;
	private SoundPlayer cardLayer2;
	private SoundScript cardSprite;
	private int flipIndex;
	private int flipCount;
	private int flipLimit;
	private int rowsLeft;
	private int gaugeCountA;
	private int matchCount;
	private int gaugeFrame;
	private int pairCount;
	private int pairLimit;
	private int bonusLow;
	private int bonusHigh;
	private int cardTime;
	private int entityCount;
	private int selectedIndex;
	private int baseRate;
	private int barMode;
	private int goalScore;
	private int initialLives;
	private int bonusLimit;
	private int startDelay;
	private int spawnWeight;
	private int stageCount;
	private int paletteSize;
	private int rowOffset;
	private int columnOffset;
	private int frameRate;
	private int speedScale;
	private int spriteSheetIndex;
	private int meterValue;
	private int baseValue;
	private int prevValue;
	private int segmentStart;
	private int segmentEnd;
	private int minBound;
	private int maxBound;
	private int startFrame;
	private int endFrame;
	private int finalFrame;
	private int bossFrame;
	private int bossStep;
	private int[] endTableA;
	private int[] endTableB;
	private int activeSequence;
	private int comboCount3;
	private int offsetDelta;
	private int pulseDir;
	private int barBaseY;
	private int stepSize;
	private int barOffsetX;
	private int barOffsetY;
	private int barTop;
	private int groundY;
	private int ceilingY;
	private int scrollX2;
	private int scrollY2;
	private int scrollMinX;
	private int scrollMaxX;
	private int scrollDx;
	private int scrollDy;
	private int scrollLimit;
	private int timeLeft;
	private boolean finished3;
	private boolean bonusActive3;
	private boolean firstRun;
	private SoundScript endBackground;
	private int gemFrame;
	private SoundPlayer endOverlayA;
	private SoundPlayer endOverlayB;
	private int hudHeight;
	private int hudWidth;
	private SoundScript creditsSprite;
	private int hudX;
	private int hudY;
	private int hudZ;
	private int hudW;
	private int hudV;
	private int hudU;
	private SoundScript creditsBackground;
	private int hudT;
	private int hudS;
	private int hudR;
	private int hudQ;
	private int maxHealth;
	private int meterThreshold;
	private boolean isServing;
	private int startTileX;
	private int startTileY;
	private int curTileX;
	private int curTileY;
	private int maxTileX;
	private long ballTime;
	private long lastCheckTime;
	private int courtCenter;
	private int haloY;
	private boolean isBallOut;
	private int multiplier;
	private int labelMax;
	private SoundPlayer helpLayerA;
	private int elapsedSteps;
	private SoundPlayer paddleLayer;
	private SoundPlayer ballLayer;
	private SoundPlayer netLayer;
	private SoundScript helpSprite;
	private boolean showTrophy;
	private int paddleX;
	private int paddleIndex;
	private int paddleMin;
	private int paddleMax;
	private int clipWidth;
	private int clipHeight;
	private int ballAngle;
	private int ballCenter;
	private int ballX;
	private int ballW;
	private int ballSpeed;
	private int ballDx;
	private int ballDy;
	private int progressCount;
	private boolean isLoaded;
	private Image backgroundImage;
	private Graphics helpGraphics2;
	private int[] curvePoints;
	private int[] curveLine;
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
	/**
	 * Five rows of five values. The first column rises 220, 260, 260, 280, 300. The second and
	 * third change once, at row 2, from 12 and 20 to 13 and 19, so their sum stays 32. The fourth
	 * and fifth change once, at row 3, from 4 and 10 to 3 and 11, so their sum stays 14. A row
	 * index outside 0..4 throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[][] difficultyTable = new int[][] {
		{ 220, 12, 20, 4, 10 },
		{ 260, 12, 20, 4, 10 },
		{ 260, 13, 19, 4, 10 },
		{ 280, 13, 19, 3, 11 },
		{ 300, 13, 19, 3, 11 }
	};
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
	private SoundPlayer gaugeSprite;
	private int iconType;
	private int iconOffsetX;
	private int iconOffsetY;
	private int gaugeOffset;
	private int sequenceLength;
	private int[] pauseTableA;
	private int startX2;
	private int startY2;
	private int endX;
	private int endY;
	private int originX2;
	private int originY2;
	private int[] entryIds;
	private int gaugeDelta;
	private int[] pathX;
	private int[] pathY;
	private int badgeId;
	private int badgeFrame;
	private int panelOffset;
	private int panelScroll;
	private int[] entryValues;
	private int panelX2;
	private int panelY2;
	private int[] badgeData;
	private SoundScript trackSprite;
	private SoundScript rightPanel;
	private int currentPosition;
	private int pixelScale;
	private int screenHeight;
	private int barCursor;
	private SoundScript currentSprite;
	private int[] barSegments;
	private int[] flashSegments;
	private int lastBarOffset;
	private int filledWidth;
	private int attemptCount;
	private int bonusCounter2;
	private int eventHead;
	private int eventDuration;
	private int lastPosition;
	private int accumTime;
	private int[] eventQueue;
	private int flashCount;
	private int effectIndex;
	private int flagOffset;
	private boolean isTrackReady;
	private int trackSpeed;
	private int trackLength;
	private int[] flashData;
	private SoundPlayer[] effects;
	private int effectCount;
	private int effectTimer;
	/**
	 * globalCounter, segmentState2, segmentHeat, barInset, barSprites2 and colorTable are static
	 * with one copy each for the program; the array fields start null until assigned.
	 */
	private static int globalCounter;
	private static byte[] segmentState2;
	private static int[] segmentHeat;
	private static int barInset;
	private static SoundPlayer[] barSprites2;
	private static int[] colorTable;
	private SoundScript wheelImage;
	private int[] pathData;
	private int[] pathSlots;
	private int dialXNear;
	private int dialYNear;
	private int dialXFar;
	private int dialYFar;
	private int innerCount;
	private int outerCount;
	private int firstBonus;
	private int arcA;
	private int arcB;
	private int pathCount;
	private int tickCount;
	private int bannerTimer;
	private int currentValue;
	private int bannerDuration;
	private int bannerStart;
	private Image[] frameImages;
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
	private Image cachedImage2;
	private boolean[] unlocked2;
	private int bufferHead;
	private int themeIndex;
	/**
	 * Seven entries, all starting at zero; static, so a write through one instance is visible to
	 * all.
	 */
	private static int[] bitmaskArray = new int[] {
		0, 0, 0, 0, 0, 0, 0
	};
	private boolean isPerfect;
	private boolean hitPending2;
	private int hitFrames;
	private boolean hasMoreBelow;
	private boolean listArmed;
	private boolean hasMoreAbove;
	private int flagsByte;
	private int confirmState;
	private int introTimer;
	private int bannerWidth;
	private int bannerHeight;
	private int[] lanePositions;
	private boolean isActionPending;
	private SoundScript wheelSprite;
	private SoundPlayer boardLayer;
	private byte[][] levelMap;
	private int levelRows;
	private byte[] levelPairs;
	private SoundScript[] blockSprites;
	private int[] layerIndices;
	private SoundScript backgroundSprite;
	private int screenWidth;
	private int screenHeight2;
	private boolean hasPanel;
	private int saveSlot;
	private String lastMessage2;
	private boolean firstRun2;
	private byte[] singleByteBuffer2;
	private long introDeadline;
	/**
	 * Static and shared; resetSafely reads sprites[26], so this must hold at least 27 entries
	 * before that fallback runs, or the catch block itself throws.
	 */
	private static SoundScript[] sprites;
	/**
	 * Static, so one image array is shared by all instances; null until assigned.
	 */
	private static Image[] imageCache;
	private boolean musicOn;
	private boolean soundEnabled;
	private long frameDelta;
	private long lastFrameTime2;
	/**
	 * Starts at -1 at class initialisation, a value outside any array index range, and is shared
	 * by every instance.
	 */
	private static int activeMusicId = -1;
	private boolean actionConsumed;
	private boolean backRequested2;
	private byte[] byteBuffer;

	// Copies values into a one-shorter array, skipping entries equal to value.
	private static int[] removeValue(int[] values, int value) {
	    // The result is always one shorter than the input, so values must be non-empty, since new
	    // int[-1] throws NegativeArraySizeException. values must also contain value; with no
	    // match, the last copy targets index values.length - 1 and throws
	    // ArrayIndexOutOfBoundsException.
	    levelData2 = new int[values.length - 1];
	    // ii reads from values and kk writes into the result; they advance together except when a
	    // match makes ii jump one extra place, which is how the matched element is dropped.
	    int ii = 0;
	    // Only ii is tested, because kk always trails ii by the number of matches skipped so far.
	    for (int kk = 0; ii < values.length; ) {
	      // At most one element is skipped per pass: with {7, 7, 9} and value 7, the first 7 is
	      // skipped but the second is then copied, giving {7, 9}.
	      if (values[ii] == value)
	        ii++;
	      // Covers a match in the last slot: for {5, 7} removing 7, ii becomes 2 here, nothing is
	      // copied, and the result is {5}.
	      if (ii < values.length)
	        levelData2[kk] = values[ii];
	      // Trace for {5, 7, 9} removing 7. Pass one copies 5 to slot 0. Pass two sees 7, moves ii
	      // to 2 and copies 9 to slot 1. Then ii reaches 3, the loop ends, and the result is {5,
	      // 9}.
	      ii++; kk++;
	    } 
	    // Returns the same array object now held by the static levelData2, so the caller and that
	    // field share it until the next call replaces the field.
	    return levelData2;
	  }

	  // Retries the state change with the default sprite if the first attempt fails.
	  private void resetSafely() {
	    // The first attempt runs with whatever script cursor currently holds.
	    try {
	      // A bakeCount of -1 is mapped to state 0, so this method never passes -1; every other
	      // value, including other negatives, goes through unchanged.
	      changeState((bakeCount == -1) ? 0 : bakeCount);
	      // play runs only after changeState returns normally. If changeState succeeds but play
	      // throws, the catch block runs changeState a second time.
	      cursor.play(1, -1);
	    } catch (Exception exception) {
	      // Swaps in the script at sprites[26] before retrying, so the retry differs from the
	      // first try only in the cursor's script.
	      cursor.setScript(sprites[26]);
	      // Uses the same state choice as the first attempt; this call is outside any try, so an
	      // exception here propagates to the caller of resetSafely.
	      changeState((bakeCount == -1) ? 0 : bakeCount);
	      // Same arguments as the first play call; a failure here also propagates, because no
	      // further fallback exists in this method.
	      cursor.play(1, -1);
	    }
	  }

}
