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
	/**
     * String ids of the main menu items; mainMenuLinks is read in parallel, so the link at index i
     * is the state or action reached from item i.
     */
	// Class-level fields
	private int[] mainMenuIds = {27, 26, 28, 29, 30, 31, 12, 32, 33};
	/**
     * Two entries longer than mainMenuIds; back reads the last entry, which as declared is -1, so
     * back on the main menu leaves nextMenuState at -1 and no action follows.
     */
	/**
	 * Eleven entries; the last two are -1, a value no other slot holds, so a lookup at index 9 or
	 * 10 yields -1 rather than one of the positive codes.
	 */
	private int[] mainMenuLinks = {2, 1, 3, 7, 8, 9, 57, 10, 11, -1, -1};
	/**
   * Screen 2 paints one numbered frame per element of this array, so its seven entries give frames
   * 1 to 7, and frame 0 is the backdrop.
   */
	/**
	 * Seven consecutive values, 37 through 43, so itemIds2[i] equals 37 + i for every index 0 to
	 * 6.
	 */
	private int[] itemIds2 = {37, 38, 39, 40, 41, 42, 43};
	/**
     * Links 46 to 52 give one group per grid cell, since dispatchGameAction subtracts 46 (cell 3
     * links to 49, group 3); the final 0 is the back target.
     */
	/**
	 * The first seven slots run 46 to 52 in steps of one; index 7 holds -1 and index 8 holds 0,
	 * breaking that pattern.
	 */
	private int[] keyCodes = {46, 47, 48, 49, 50, 51, 52, -1, 0};
	// Left, right, up and down neighbours of each grid cell.
	/**
     * Seven rows of four ints, each value 0 to 6, so every value can index a row of this same
     * table.
     */
	/**
	 * Seven rows of four, and every value lies in 0..6, so each entry can index back into this
	 * same table. No row names its own index; for example, row 0 lists 2, 4, 6 and 5. Rows 1 and 3
	 * each repeat one value (3 and 1).
	 */
	private int[][] gridNeighbours = {{2, 4, 6, 5}, {3, 3, 5, 2}, {6, 0, 1, 5}, {1, 1, 4, 6}, {0, 5, 6, 3}, {4, 0, 2, 1}, {0, 2, 3, 4}};
	/**
     * Only its length is used here: it sets how many item groups load step 3 counts, so every
     * group id read from the item records must be below it.
     */
	/**
	 * These arrays have no initialiser, so each is null until something assigns it, and indexing
	 * one before then throws NullPointerException.
	 */
	private int[] bonusIds = {205, 206, 207, 208, 209, 210, 211};
	private int[] campaignMenuLinks = {46, 47, 48, 49, 50, 51, 52, -1, 0};
	/**
	 * Bit set steering updateMovement, built in tickLevel and updateWaves: 8 or 4 when the target
	 * lies at larger or smaller x than the cursor, 2 or 1 for larger or smaller y; masking with 12
	 * keeps only the x bits.
	 */
	private int[] cellValues = {44, 15, 13, 11};
	private int[] menuLinksToggle = {53, 54, 55, 56, -1, 0};
	/**
     * In list states 1 and 4 this is a row within the visible window; the absolute item index is
     * scrollOffset + menuCrtSelection.
     */
	/**
   * Index of the highlighted entry: the selected list row, the picture chosen in screen 2, and the
   * slot the wheel starts from.
   */
	private int menuCrtSelection;
	/**
     * Pending transition or action code, -1 when none; set by input handling and consumed by
     * dispatchGameAction on the next frame.
     */
	private int nextMenuState;
	/**
   * Chooses which screen paintMenu draws; values 0 to 4 and 9 to 14 have cases, and any other
   * value draws nothing.
   */
	private int menuState = -1;
	private int[] menuIds;
	private int[] menuLinks;
	/**
     * Copy of menuState taken at the start of every dispatchGameAction call, so setMenuState can
     * tell which screen it came from.
     */
	private int previousMenuState = -1;
	private int scrollOffset;
	/**
     * Moves by 83 / visibleItemCount per scrolled row, e.g. 83 / 5 = 16 pixels with five visible
     * rows.
     */
	private int scrollBarPos;
	private int selectedGroup;
	/**
	 * SoundPlayer fields like these take a SoundScript through setScript and are started with
	 * play, as resetSafely does with cursor.
	 */
	private SoundPlayer buttonYes;
	private SoundPlayer menuSoftkeyAnim;
	private SoundPlayer cursor;
	/**
     * Index of the next item to fade in; once it reaches visibleItemCount the fade ends.
     */
	private int fadeItemIndex;
	private int visibleItemCount;
	/**
     * Shifted left two bits per fade frame; any value above 255 means the current item is done and
     * the next label is drawn.
     */
	private int fadeAlpha = 4095;
	/**
     * ARGB pixels of one 146 x 13 item label, 1898 values, whose alpha is built up frame by frame.
     */
	private int[] fadePixels;
	private Image backBuffer;
	private Graphics fadeGraphics;
	/**
     * True once all items are shown; screens without an item fade set it at once, and a select
     * only takes effect after it is true.
     */
	/**
   * When false, drawItemList draws the pixel strip in cellValues2 in place of the last list row;
   * when true it draws the cursor there.
   */
	private boolean fadeFinished;
	/**
     * Set by state 3; makes a chosen level open its text screen (state 11) instead of loading the
     * level.
     */
	private boolean infoMode;
	private boolean flagE = true;
	/**
     * Static fields such as this one, totalScore and bestScore belong to the class, not to one
     * controller, so they keep their values across instances.
     */
	/**
	 * Static and replaced by a fresh array on every removeValue call, so all instances share it
	 * and it only ever references the most recent result.
	 */
	private static int[] levelData2;
	/**
     * Key sequence that toggles the cheat in state 29; cursorX3 is the index of the next key
     * expected.
     */
	/**
	 * Static, so these four values are one table shared by all instances rather than a copy per
	 * object.
	 */
	private static int[] colorIndices = {7, 15, 13, 9};
	private boolean cheatActive = false;
	/**
     * Time of the last correct key in the cheat sequence; after 3000 ms with no correct key, the
     * partial sequence is dropped.
     */
	private long lastKeyTime = 0L;
	/**
     * Number of cheat keys matched so far. It goes back to 0 when the sequence completes, so it
     * never indexes past colorIndices.
     */
	private int cursorX3 = 0;
	private int cursorY3 = 0;
	/**
	 * These static counters have one copy for the whole program, so a change made through one
	 * instance is seen by all others.
	 */
	private static int sharedCounter;
	/**
   * Screen 11 overwrites this with the font's line spacing, and the scroll bar uses it in its
   * height sum.
   */
	/**
	 * Set to zero once, when the class is initialised, and not reset when a new instance is
	 * created.
	 */
	private static int frameCounter = 0;
	/**
   * Scroll position of screen 10 in pixels; it grows by delay every frame and goes back to zero
   * after the last line has passed.
   */
	private static int tickCounter;
	private static int instanceCount;
	private static int creditsScrollY;
	private static int creditsScrollStep;
	private int comboCount = 0;
	private int gridCols = 0;
	private int hitCount = 0;
	private Image pointerImage;
	private Image counterImage;
	/**
     * Current step of updateState's switch, 0 to 12; any other value draws and does nothing.
     */
	/**
     * Play phase. Load steps 13 and 14 set it to 1, and phases 10, 11 and 12 stop update() from
     * resuming channel 0 after a repaint.
     */
	private int phase;
	/**
     * Phase to return to when the pause menu closes: pause action 6 and changeState2(2) copy it
     * back into phase.
     */
	private int gridWidth;
	/**
     * Index into gradeCodes and levelData, and, times five, into itemWeights.
     */
	private int levelIndex;
	/**
     * Flat result table with five ints per level: text id, extra text id (-1 here), percent, 0,
     * and grade from -1 to 2.
     */
	private int[] itemWeights;
	/**
	 * Static and false at class initialisation; it keeps whatever value it is given across
	 * instances instead of starting over per object.
	 */
	private static boolean loaded = false;
	private int levelId;
	/**
     * Clock time when the final results screen starts; phase 7 waits 2000 ms from it before moving
     * the sprite.
     */
	private long startTime;
	/**
     * Counts executed load steps; it goes up once for each step run in state 31.
     */
	private int cellCountSlot;
	private int gridCount;
	private String waveCount = null;
	/**
     * Step codes of the load list that state 31 walks, one code per frame; colCount is the
     * position in it.
     */
	private int[] loadingList;
	private int colCount;
	private int[] colWidths = {19, 6, 7, 8, 9, 10, 11, 12, 13};
	private int[] colOffsets = {10, 14};
	private int[] colCounts = {0, 1, 2, 3, 5};
	/**
     * Load list opened from the sound prompt (state 6) once the player confirms.
     */
	private int[] pageTableB = {22, 23};
	/**
     * Load list opened in state 1, right after the splash.
     */
	private int[] listC = {17, 19, 15, 16, 18, 0, 1, 2, 3, 4};
	/**
     * Sprite ids loaded in load step 1 and released through copyValues in load step 6.
     */
	private int[] holdPieces = {1, 64, 67, 37, 66, 87};
	private int[] emptyIds = new int[0];
	/**
     * Cursor row in the pause menu; it wraps over enemyIds.length entries and indexes bonusTable2.
     */
	private int pauseTicks;
	/**
     * Pause action code chosen by the cursor: 6 to 10 are acted on once the cursor sprite reports
     * activation.
     */
	private int delayTicks;
	/**
     * Set when a pause action is chosen, and cleared when it runs, so each choice runs once.
     */
	private boolean hasAction;
	private int[] enemyIds = {0, 1, 5, 3, 4};
	private int[] menuArray = {6, 7, 8, 9, 10};
	/**
     * Time limit for elapsedTime, in the same clock units. -1 disables the limit, as the check at
     * the top of updateMinigame shows.
     */
	private int compareTime;
	/**
     * Clock time that passed during the current call. It is forced to 0 once time has expired,
     * which freezes every countdown that subtracts it.
     */
	private int tickStep;
	/**
     * Total clock time of the round, summed from tickStep and clamped to deadline when the limit
     * is reached.
     */
	private int elapsedTime;
	/**
     * Clock reading taken at the end of the previous timed call; the next tickStep is measured
     * from it.
     */
	private long startTime2;
	private boolean needsRedraw2;
	private boolean needTime = false;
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
	//Current level of passing
	private int listFocusYPrev;
	private boolean listFocusY;
    private SoundScript textFont;
	private int pendingCount;
	private int listFocusTimer;
	private int currentX;
	private int currentY;
	private int result4;
	private int result1;
	private int result3;
	private int fromResult1;
	private int fromResult2;
	private int directFillRect;
	/**
     * Next elapsedTime at which play is evaluated; it is advanced by checkInterval after each
     * evaluation.
     */
	private int coinCount;
	/**
     * Frames between progress evaluations during play; -1 turns evaluation off.
     */
	private int checkInterval;
	private int frame;
	private int layer;
	private int lockY;
	private int animStep;
	private int missCount;
	private long menuStartTime;
	private long lastFrameTime;
	private long lastSpawnTime2;
	private int altValue;
	private int animPhase;
	private String label;
	/**
     * Selected option on the confirmation screen: 0 picks animPhase, 1 picks altValue.
     */
	private int focusIndex;
	private String[] itemNames;
	private int[] currentLevels;
	private int[] itemValues;
	private int labelIndex;
	private int labelRow;
	private String headerText;
	private int headerId;
	private int scoreValue2;
	private int panelX;
	private int panelY;
	private int anchorX;
	private int anchorY;
	private int hintX;
	private int hintY;
	private long elapsedMs;
	private int duration;
	private SoundScript panelSprite;
	private SoundScript itemMenuFont;
	private SoundScript listFont;
	private int menuX;
	/**
     * Animation state: 0 slide-in, 1 label reveal, 2 and 3 count-up, 4 last-item count-up, 5 and 6
     * end variants, 7 finished; only 7 and 5 let key 11 or 5 return true.
     */
	private int columnIndex;
	private int iconId;
	private boolean hasBonus2;
	private int drawFlags;
	private String footerText;
	private int captionId;
	/**
	 * Bit masks, not bit indexes, combined into drawFlags and tested with & by drawScreen and
	 * drawResults; setBit and getBit take an index instead.
	 */
	/**
     * Single-bit masks OR'd into drawFlags, so each value must stay a distinct power of two.
     */
	/**
	 * The nine F_ values are distinct single bits from 1 to 256, so they can be combined with |
	 * and tested with &; all nine together give 511. They are static but not final, so their
	 * values can still be reassigned at run time.
	 */
	private static int FLAG_HEADER = 1;
	private static int FLAG_LIST = 2;
	private static int FLAG_COUNT = 4;
	private static int FLAG_VALUES = 8;
	private static int flagBlink = 16;
	private static int FLAG_TOTAL = 32;
	private static int flagLock = 64;
	private static int FLAG_OVERLAY = 128;
	private static int FLAG_BLINK = 256;
	private boolean[] checked;
	private int contentHeight = 0;
	private boolean bonusActive2 = false;
	private int scrollPos;
    /**
     * Set from currentTime() whenever a direction is active and whenever a message is shown.
     */
    private long lastInputTime;
	/**
     * Set by uninit case 13; when true, case 7 reads the previous level and case 11 regroups nodes
     * instead of restoring positions.
     */
	private boolean cancelled;
	/**
     * Set once the active minigame finishes. While it is true, updateMinigame returns at once
     * without running the clock or any game logic.
     */
	private boolean needsRedraw;
	private int minigameId;
	/**
     * When true, several cases keep their entries and set the trigger to 0 instead of removing
     * them.
     */
	private boolean flagBlink2;
	private SoundScript dialSprite;
	/**
     * When set, phase 3 starts at once and the round ends by restarting the stage instead of
     * grading it.
     */
	/**
     * When set, the minigames generate their own input from scoreTotal instead of reading keys,
     * and pressing key 5 stops the round.
     */
	private boolean autoMode;
	private boolean isBusy;
	private boolean canExit;
	private boolean reverseX;
	/**
     * When set, updateMovement takes its direction bits from autoKeys instead of the keys, and
     * showMessage shows nothing.
     */
	private boolean reverseY;
	private boolean bonusUnlocked;
	/**
     * In autoplay this counts update calls. The modulo checks on it (every 10, 15, 20 or 30 calls)
     * space out the scripted moves, and reaching 150 raises bonusUnlocked in several games.
     */
	private int scoreTotal;
	private int pathIndex;
	/**
     * 0 picks yes (text 3, confirmYesAction), 1 picks no (text 4, confirmNoAction); every dialog
     * opens on 1.
     */
	/**
     * Direction request bits written by autoplay before updateMovement runs: 8 and 4 ask for
     * larger and smaller x, 2 and 1 for larger and smaller y.
     */
	/**
	 * Cursor position in fixed-point units; converted with fromFixed before any hit test against
	 * sprite bounds in screen units.
	 */
	private int directionBits;
	/**
     * Count per minigame id; the auto path caps it at 1, and 0 there makes the stage eligible for
     * autoMode.
     */
	/**
	 * Static and null until assigned, so once an array is stored here every instance reads and
	 * writes the same one.
	 */
	private static int[] attempts;
	private int[] minigameSprites = {65, 66, 87};
	/**
     * Uses the same bit layout as the keys built in updateMovement. Unlike real keys, it can hold
     * both bits of one axis, which the orbit code treats as no step.
     */
	private int difficulty = 0;
	/**
	 * isMuted and lastMode are static, defaulting to false and 0, and hold one value for all
	 * instances.
	 */
	private static boolean isMuted;
	/**
     * Static, so it keeps its value across instances; load step 13 sets it to 1.
     */
	private static int lastMode;
	/**
     * Cursor position in fixed point, shared by every minigame that moves a cursor; whole pixels
     * come from ResourceLoader.fromFixed.
     */
	/**
	 * Per-step vertical speed added to cursorY while a block drops in tickLevel state 3; zeroed
	 * before each drop and in auto steering.
	 */
	private int posX;
	private int posY;
	/**
     * guiMode and clickFlags are read as the two input axes: both zero counts as idle, and halved
     * they become the velocity given to an item when the cursor leaves it.
     */
	private int speedX;
	/**
     * Per-frame velocity in fixed point. In the stacking game's autoplay it is ramped with
     * applyAcceleration and turned around at the range edges.
     */
	private int speedY;
	private int deceleration;
	private int acceleration;
	private int startSpeed;
	private int maxSpeed;
	private int areaWidth;
	private int areaHeight;
	private int areaX;
	private int areaY;
	/**
     * -1 while not orbiting. Otherwise it is the current angle on the ellipse border, wrapped back
     * into 0 up to ANGLE_360 after each step.
     */
	private int orbitAngle;
	/**
     * -1 while idle. Otherwise it is the angle where the orbit stops: 0, ANGLE_90, ANGLE_180,
     * ANGLE_270 or ANGLE_360.
     */
	private int targetAngle;
	private boolean ellipseArea;
	/**
     * Sized to count * 3 by initParticles; updateParticles and drawParticles both walk it in steps
     * of 3.
     */
	/**
	 * Three ints per particle (x, y, animation frame), five particles per built cell, so cell i,
	 * particle k starts at (i*5+k)*3; for example cell 2, particle 1 uses indexes 33 to 35. A
	 * frame of -1 marks an idle particle.
	 */
	private int[] columnCells;
	private int warpDestination;
	private int warpPositionOffset;
	private int particleWidth;
	private int particleHeight;
	private boolean isDirty;
	private String messageText;
	private String captionText;
	private SoundScript barFont2;
	private boolean ignoreMisses;
	private boolean alive;
	private boolean confirmPending;
	private boolean dirtyFlag;
	private boolean transitionActive;
	private boolean hudVisible;
	private boolean dirty;
	private int hudFormat;
	private int hudValue;
	private String hudLabel;
	private int barMax;
	private int bonusScore;
	private int stateStart;
	private int stateDuration;
	private int bonusTimer;
	/**
     * Selects the branch taken in setState and handleStateInput; only values 0 to 3 are handled
     * there.
     */
	private int state;
	/**
     * Both messageStart and messageDuration count in tick units, compared with tick in state 2 of
     * handleStateInput.
     */
	private int delayTicks2;
	private int messageDuration;
	private int scrollOffset2;
	private int barValue;
	private int[] barIds = {37};
	/**
     * The value of uptime() when setState last ran, truncated to int. State 3 measures its
     * 2000-unit timeout from it.
     */
	private int stateStartTime;
	private int barCount = 0;
	private long animTimer2;
	private int[] itemIds;
	private int[] itemTypes;
	private int[] bestTimes;
	private int[] groupIds;
	private int[] dropFlags;
	/**
     * Item ids for each group, in the order their records appear in resource /3.
     */
	private int[][] itemSlots;
	/**
     * For each group: 12 plus the record index of each item in that group, followed by -1 and then
     * 3. For example, a group with items 4 and 9 gets {16, 21, -1, 3}.
     */
	private int[][] itemSlotCounts;
	private int[][] groupItemLinks;
	/**
     * Grade per itemIndex, stored as a byte; values -1 to 2 fit without loss.
     */
	private byte[] saveBuffer;
	private int[] bestScores;
	/**
     * Record index in resource /3 that load step 9 reads the stage data from.
     */
	private int itemIndex;
	/**
     * Minigame 8's friction compares it with the quarters of targetTime; initHud clears it.
     */
	private int runTime;
	/**
     * Value per level; equal neighbours make grading chain straight into the next level.
     */
	/**
     * Minigame type of each stage. Consecutive equal values form the runs that pick the block
     * sprites, and load steps 13 to 15 switch on it.
     */
	private int[] gradeCodes;
	/**
     * Per level: [0] goes to initState and uninitStage with the grade code, and [1] is the title
     * text id copied into results.
     */
	/**
     * Six values per stage, read straight after the type; column 0 is passed to initState.
     */
	private int[][] levelData;
	private int[][] frameRows;
	private int[][] resourceLists;
	private int[][] commandLists;
	/**
     * Flat node table in records of 9 ints; a node's index is the offset of its record, so valid
     * indices are multiples of 9.
     */
	/**
     * Holds the fixed-point x and y at offsets 1 and 2 of each 9-int entry. Command 0 allocates
     * 2304 ints, which is 256 entries.
     */
	// Linked entries of 9 ints: id, x, y (fixed point), sprite, image/animation, frame, trigger, prev, next
	/**
     * Records of nine ints: slots 1 to 4 hold x, y, sprite type and image, slot 6 equal to 1 marks
     * a record that jitters, and slot 8 links to the next record, with -1 ending the chain that
     * starts at cellHead.
     */
	/**
     * Flat linked list: a node at index li stores a sprite id at li+3, a frame or image id at li+5
     * and the next node at li+8. cellHead is the first node and -1 ends the list.
     */
	private int[] animScript;
	/**
     * The start of the entry chain walked by command 2; that walk stops at -1.
     */
	/**
     * Offset of the first entry in the animScript list, or -1 when the list is empty.
     */
	private int cellHead;
	/**
     * allocateTables marks the first int of every 9-int record -1.
     */
	/**
     * Records of 9 ints each; a record whose first int is -1 is free, and a record's id is its
     * offset divided by 9.
     */
	private int[] objects;
	private int cellCount = 0;
	/**
     * Holds five groups. Each is an array of record numbers into cells, which getCellRecord
     * multiplies by 9; unused slots hold -1.
     */
	/**
     * One list of record ids per column, filled from the front; the first -1 ends the used part.
     */
	private int[][] boardGrid;
	private boolean gameOver = false;
	/**
     * Marks which columns of boardGrid renderItems draws.
     */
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
	private boolean needsReset;
	private boolean hasBonus;
	private boolean hitTest;
	private boolean isRunning;
	private boolean moving;
	private int curX = 139;
	private int curY = 68;
	private SoundPlayer backdrop;
	private boolean isCleared;
	private int moveState;
	/**
     * These three counters are static, so they are shared by every instance; case 0 resets all of
     * them before it builds the board.
     */
	/**
     * Static, so it is shared by every instance. The stacking game counts completed horizontal
     * rounds here to decide when the vertical phase starts.
     */
	/**
	 * fillA, fillB and fillC start at zero and are static, so all instances read and write the
	 * same three values.
	 */
	private static int fillA = 0;
	/**
     * Static count of vertical layers completed in the stacking game. Once it reaches rowCount -
     * 1, the stack count is filled.
     */
	private static int fillB = 0;
	/**
     * Picks the layout of minigame 0. With 0, guide lines are vertical dashes at each cell, the
     * detection window runs along x and the arrows point left and right. Any other value gives a
     * horizontal dash row, a window along y and arrows pointing up and down.
     */
	/**
     * Static stacking phase: 0 while shots are aimed along x, 1 after the switch to vertical
     * layers, when shots are aimed along y.
     */
	private static int fillC = 0;
	private int baseX;
	private int baseY;
	/**
     * Flat table of 5-int records, read by record offset: +0 is an x offset and +1 a y offset from
     * baseX/baseY, +2 is the sprite frame, and +3 is a type code. Type 3 suppresses the guide line
     * next to that record.
     */
	/**
     * Stacking items, five ints per item: x, y, frame, a state (0 waiting, 2 sliding, 3 settled)
     * and a value handed to isSideBlocked.
     */
	// 5 ints per item: x, y, frame, state, neighbour bit mask
	/**
	 * Flat board of five-int records: the first two ints are x and y offsets read by getCursorX
	 * and getCursorY, and the fifth is rewritten by markNeighbors.
	 */
	private int[] boardB;
	/**
     * Each entry is an offset into boardB that marks the start of one record, not a record number,
     * so each value must be a multiple of 5 that leaves room for fields +1 and +2.
     */
	/**
	 * Permutation of boardB record offsets (0, 5, 10, ...); the first orderCount entries are the
	 * ones passed to markUsed, in call order.
	 */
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
	private int slideFrame;
	private int bestDistance2;
	private int cursorDir;
	private int splitIndex;
	private int scrollX;
	private int scrollY;
	private boolean isReady;
	private int orderCount;
	private SoundScript actorSprite;
	private SoundPlayer actorLayer;
	private SoundPlayer overlayLayer;
	private int areaXSlot;
	private int areaYSlot;
	private int areaW;
	private int areaH;
	private int startX;
	private int gridTop;
	private int rowLength;
	private int rowSpacing;
	private int padX;
	private int padY;
	/**
     * Scrub count for each cell of the cleaning grid. It stops rising at 17, and -2 marks a cell
     * that never counts as cleaned.
     */
	private int[] mapCells;
	/**
     * Object id for each cleaning cell. Its frame is advanced with every scrub that raises the
     * cell's wear.
     */
	private int[] initNodes;
	private boolean scrubbing;
	private int cleanProgress;
	private int shakeX;
	private int shakeY;
	private SoundScript bgSprite;
	private SoundScript enemyB;
	private int shadowFrame;
	private int strokeDirection;
	private int rangeMaxX;
	private int rangeMinY;
	private int rangeMaxY;
	private int pendingSpecial;
	private int bestScore;
	/**
     * Used two ways in the drawing game: in ring mode one hit counter per ring segment, otherwise
     * x,y pairs of the stroke in pixels.
     */
	private int[] strokeData;
	private int strokeLength;
	private int routeStartX;
	private int routeStartY;
	private int spanA;
	private int cellSpan;
	private int gapX;
	private int baseY2;
	private int gapY;
	private int rowCount2;
	private boolean loaded13;
	private int pickCount;
	private int originXBase;
	private int originYBase;
	private int stepX;
	private int stepY;
	/**
     * Visit counters for the drawing canvas, one per cell. Only values from -1 to 1 are
     * incremented, so a counter stops at 2.
     */
	private int[] routeB;
	private boolean strokeHit;
	private int maxX;
	private int maxY;
	private int fullyDrawn2;
	private int effectX;
	private int effectY;
	private int dirX;
    private int[] clearNodes;
    private int[] guessRow;
    private int[] answerRow;
	private int nextTipTime;
	private int sequenceState;
	private int targetY;
	private int targetX2;
	private int targetY2;
	private int moveCount;
	private int tailIndex;
	private int angle;
    private boolean isLarge;
	private int ringSize;
	private int spinTarget;
	/**
     * Object ids of notes placed in the sequence game, one per target slot. Its length sets how
     * many placements end the game.
     */
	private int[] placedObjects;
	/**
     * Notes the player placed, recorded for every slot except the last one, which is filled
     * automatically.
     */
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
	private long deadline;
	private boolean paused;
	private boolean isFast;
	private int wheelMode;
	private int bonusBase;
	private int placedCount;
	private int spinDelay;
	private boolean hasWheel;
	private int wheelX;
	private int finalScore;
	private int wavesLeft;
	private long startTime3;
	private int nextWaveTime;
	private int waveState;
	/**
	 * Computed once during class initialisation by calling ResourceLoader.bitMask with 4; the
	 * other RND_ masks use 1, 3, 2 and 5. As static finals, each keeps that first result for the
	 * life of the class.
	 */
	private static final int RND_PAGE = ResourceLoader.bitMask(4);
	/**
	 * Static, so the image cycling in ring level mode 2 carries over between levels and instances.
	 */
	private static int bonusCounter;
	/**
	 * Fixed-point bounds for particle velocities; the x speed is negated when drawn, the y speed
	 * is used as is.
	 */
	private static final int RND_A = ResourceLoader.bitMask(1);
	private static final int RND_B = ResourceLoader.bitMask(3);
	private static final int RND_C = ResourceLoader.bitMask(2);
	/**
     * Extra delay added to each waveInterval result when the next wave is scheduled: four whole
     * units converted to fixed point.
     */
	private static final int RND_D = ResourceLoader.bitMask(5);
	private SoundScript dialogSprite;
	private SoundScript bannerSprite;
	private SoundScript effectSpriteC;
	private SoundPlayer cursor2;
	private int[] effectPosX;
	private int particleTicks;
	private int trailColor;
	private int pointerX;
	private int pointerY;
    private boolean wheelActive;
	private int boardX;
	private int boardY;
	private int cellW2;
	private int cellH2;
	private int boardCols2;
	private int boardRows2;
	private int[] cellStates2;
	private int[] cellSlots;
	/**
     * In updateLevel this counts idle ticks; in updateCounters it is the shake countdown, where
     * values below 12 allow a new shake.
     */
	private int missCount2;
	private int dropY;
	private SoundScript bossSpriteA;
	private SoundScript avatarSprite;
	private SoundPlayer bonusLayer;
	private SoundPlayer trackActor;
	private SoundPlayer bonusSprite;
	private SoundPlayer itemSpriteA;
    private SoundPlayer hintActor;
	/**
     * Groups of four ints per sprite, with the entry index in the fourth slot; spriteCount groups
     * are in use.
     */
	/**
     * Stages 0, 2 and 3 keep four ints per item (x velocity, y velocity, dwell timer, entry
     * index); stage 1 keeps two per sprite (rest y, phase offset).
     */
	private int[] hitData;
	private int spriteCount;
	private int spriteBase;
	/**
     * Offset into hitData of the item last marked in the hit loop, or -1; when the mark moves
     * away, that item gets flung.
     */
	private int prevHitIndex;
	private int bounceX;
	private int bounceY;
	private int laneIndex;
	private int maxTime;
	/**
     * In stages 0, 2 and 3 a fixed threshold in milliseconds; in stage 1 a countdown reloaded from
     * dropInterval each time it reaches zero.
     */
	private int dropTimer;
	private int dropInterval;
	private int missLimit;
	private int centerX;
	private int centerY;
	private int radiusX;
	private int radiusY;
	private int slotLimit;
	private int startY;
	private int shakeLevel;
	private int shakePhase;
	/**
     * Kept between 0 and 2 by updateCounters and passed to updateTrack.
     */
	private int avatarFrame;
	/**
     * elapsedTime of the last accepted press or repeat; a held key repeats once it is more than
     * 500 behind.
     */
	private int lastTapA;
	private int lastTapB;
	private int avatarOffset;
    private long spinStartTime;
	private int lastLeftTick;
	private int lastRightTick;
    // Fixed-point offset added to the wheel's starting angle.
    private static final int ANGLE_OFFSET = ResourceLoader.toFixed(4);
    /**
     * Static, so it keeps the wheel sprite index of the most recent wheel setup even after a later
     * setup of another kind.
     */
    private static int lastWheelSprite;
	private int bossX;
	private int bossY;
	private int bossMode;
	private int hitMargin = 0;
    private boolean isFirstRound;
	private int grabMargin;
	/**
     * Five ints per follower: entry index, current x, current y, target x, target y; pathIndex
     * points at the follower that is moving now.
     */
	private int[] levelData3;
	/**
     * Set when there are no followers or the last one has arrived; until then both updaters only
     * run the path motion.
     */
	private boolean isRewarded;
	/**
     * True only when the optional values 24 and 25 exist; advancing the level then writes
     * triggerValue into that entry's paramA.
     */
	private boolean hasTrigger;
	private SoundPlayer altActor;
	private int trackIndex;
    /**
     * tierTimings and rowTimings are indexed by the same trackIndex, so the tier list and its row
     * series always come from the same track.
     */
    private int[][] tierTimings = {{0, 4000, 2, 13000, 0, 2000}, {0, 3000, 2, 5000, 1, 6000, 2, 2000, 0, 2000}, {0, 2000, 1, 3000, 0, 2000, 2, 4000, 1, 3000, 0, 2000}, {0, 3000, 1, 4000, 2, 6000, 0, 2000, 1, 2000}, {0, 1000, 2, 5000, 0, 6000, 1, 2000, 2, 3000}, {0, 3000, 1, 5000, 2, 3000, 0, 5000, 2, 1000}};
	/**
     * Each row is a flat run of triples: a lane id, a start value, then a value that is 800 in
     * every row.
     */
	private int[][] rowTimings = { {0, 7000, 800, 1, 12000, 800, 0, 16000, 800}, {0, 5000, 800, 1, 11000, 800}, {0, 9000, 800}, {0, 4000, 800, 0, 8000, 800}, {0, 3000, 800, 1, 8000, 800}, {1, 5000, 800, 0, 13000, 800} };
	private int[][] columnTimings;
	/**
     * Static like touchY, so every instance shares one touch point; minigame 7 passes both through
     * ResourceLoader.toInt before using them as screen coordinates.
     */
	/**
     * Static wander target for autoplay cursors, in fixed point. It is re-rolled every 15 calls in
     * the cleaning, drawing and dropper games.
     */
	/**
     * Fixed-point target centre; static, so it is shared by every instance and outlives a single
     * level.
     */
	/**
	 * touchXs and touchYs are static and start at zero, shared across instances.
	 */
	private static int bubbleX = 0;
	private static int bubbleY = 0;
	/**
     * onTarget from the previous frame, so dwell time only builds over consecutive on-target
     * frames.
     */
	private boolean itemActive = false;
	/**
     * True while a target waits for the cursor; false during the cooldown after a completed dwell.
     */
	private boolean hasTouch = true;
	/**
     * Dwell time on the target; lastActionTime2 is total time since the target appeared, or
     * cooldown time while hasTouch is false.
     */
	private long lastActionTime = 0L;
	private long lastActionTime2 = 0L;
	private int stepIndex2;
	private int spawnTimer2;
	private int servedCount2;
	private int earnedMoney2;
	private int totalRises;
	private int cursorStop;
	private int targetStop;
	private int slotLimit2;
	private int waveSize;
	private int[] slotTargets;
	private int[] slotLevels;
	private int[] slotServed;
	private int[] slotCooldown;
	private int[] slotRecover;
	private int[] gridRow;
	private int[] gridCol;
	private int cursorHomeY;
	private int endIndex;
	private int activeIndex;
	private SoundPlayer[] sliderActors;
	private SoundPlayer ovenTimer;
	private SoundPlayer backingTimer;
	private SoundPlayer[] enemyTypes;
	private int ovenCode;
	private SoundScript ovenSprite;
	private int refreshTimer2;
	private int avatarOffset2;
	private SoundScript hudSprite2;
	private SoundScript badgeSprite;
	private int lastLeftTick2;
	private int lastRightTick2;
	private boolean isFinished;
	private int[] laneCounts;
	/**
	 * Static and null until assigned, shared by every instance.
	 */
	private static int[] sequenceIds;
	private boolean isOvenReady;
	private int[] thresholds = {30, 60, 90};
	private int[] levelThresholds = {90, 80, 75};
	private int[] bonusTable = {90, 80, 75};
	private int spinAngle;
	private int spinSpeed;
	private int nextFrameAngle;
	private int boostEndAngle;
	private boolean boostQueued;
	private int hitCount3;
	private int missCount4;
	private int streak2;
	private SoundScript beatBack;
	private SoundScript beatSprite;
	private SoundScript beatTarget;
	private SoundPlayer beatLayer;
	private int beatTimer;
	private int beatFrames;
	private int beatSpeed;
	private int beatId2;
	/**
     * Read as pairs of lane id and length, in the same layout as the rows of tierTimings.
     */
	private int[] goalFrames = {0, 3000, 1, 4000, 2, 4000, 0, 3000, 2, 5000, 0, 2000};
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
	private int spinState;
	private int pathLen;
	private int lastPushTime;
	private boolean isPathing;
	private SoundScript hazardSprite;
	private SoundPlayer wheelSprite;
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
	private int startStage = 0;
	/**
	 * A blank final: Java requires it to be assigned exactly once in every constructor, and
	 * afterwards it can never point at another array, though its elements stay writable.
	 */
	private final int[] cellColors = {2, 2, 3, 3, 4, 6, 8, 8};
	private int cursorModeSlot;
	private SoundScript pointerSprite;
	private int cursorMode = 6;
	private int[] blockIds;
	/**
	 * For each block, a list of entry ids where -1 is a hole to skip; indexed by pathIndex in auto
	 * mode and by hoverIndex for the player.
	 */
	private int[][] blockRanges;
	/**
	 * Carried-block bounds in screen units, compared against blockBounds; rebuilt every step of
	 * tickLevel while animTimer is 2.
	 */
	private int[] blockBounds;
	private int[] clipRect;
	private int[][] cellRanges;
	private int[] cellWidths;
	private int[] cellIndices;
	private int[] expectedTypes;
	private int[] cellTypes;
	/**
	 * Countdown per built cell, set to 2000 on landing and lowered by tickStep; while positive the
	 * cell's particles animate.
	 */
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
	/**
	 * State of tickLevel: 0 waits to start, 1 seeks and picks a block, 2 carries it to its target,
	 * 3 drops it into its cell.
	 */
	private int animTimer;
	private int bonusType;
	private int comboCount2;
	private int pageCount;
	private int startPageIndex;
	/**
	 * State of updateWaves: 0 waits for phase 4, 1 is a 4000 intro wait, 2 is play, 3 plays a
	 * collect animation, 4 is over.
	 */
	private int distance;
	private int totalHp;
	private int killCount;
	private int[] cameraX;
	private int[] cameraY;
	/**
	 * Required collections per item; itemLabels counts the actual collections and may pass this
	 * value.
	 */
	private int[] itemCounts;
	private int[] itemLabels;
	private int[] scrollTableA;
	/**
	 * Item positions in screen units, parallel to labelY, cameraY (sprite index per item) and
	 * scrollTableA (entry handle per item).
	 */
	private int[] labelX;
	private int[] labelY;
	private int[] itemIcons;
	private int[] delays;
	private int[] effectIds;
	private SoundPlayer[] animLayers;
	private int currentBlockIndex;
	private int[] attackRanges;
	private int focusIndex2;
	private SoundScript animSprite;
	private SoundScript balloonSprite;
	private int itemCount;
	private boolean hovering;
	private int animCounter = 0;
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
	private int pointerIcon;
	/**
   * Holds -1 when no entity has the cursor; otherwise it keeps the id of the entity that
   * findHitTarget has locked on.
   */
	private int focusId;
	private int cursorScreenX;
	private int cursorScreenY;
	private int actionFlash;
	private int clipLeft;
	private int clipRight;
	private int clipTop;
	private int clipBottom;
	private int extraOffset;
	private int levelOffsetY;
	private boolean ammoSpawnMax;
	private int highlightExpiry;
	private int timeLimit;
	private int targetTime;
	/**
     * Palette per unit stage: index 0 for waiting units, then the stage number of an active or
     * returned unit.
     */
	private int[] palettes;
	/**
     * Largest number of units allowed on screen at once before another may spawn; 3 when the level
     * table lacks it.
     */
	private int friction;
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
	// Entity records: id at offset 0, x/y at 3/4, velocity at 5/6, acceleration at 7/8, next record at 9.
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
	private int currentSegment;
	// Five ints per segment: entry id, current x, current y, target x, target y.
	private int[] segmentData;
	/**
   * Stays false while intro entries are still moving into place; runFrame ignores input until this
   * turns true.
   */
	private boolean segmentsDone;
	/**
   * Set when the last intro entry lands. The next charge frame removes those entries and clears
   * it; until then renderScene draws the prompt.
   */
	private boolean pendingReset;
	private boolean buttonHeld;
	private SoundPlayer meterLayer;
	private SoundPlayer speedLayer;
	private SoundPlayer shieldLayer;
	private SoundPlayer chargeLayer;
	private SoundPlayer powerLayer;
	private SoundScript hudSprite;
	/**
   * Charge progress out of 400. runFrame ends the session when this equals exactly 400, and
   * renderScene scales it to the bar height and the percentage.
   */
	private int energy;
	/**
   * Runs from 0 to 45. It rises by one per frame while charging and falls by one otherwise.
   */
	private int tension;
	/**
   * Set to -1 for no meter animation, or 0 to 2, from the tension bands in runFrame.
   */
	private int tensionLevel;
	private int tensionStep;
	private int warningThreshold;
	private int progressRate;
	private int dangerOffset;
	private SoundPlayer cardLayer;
	private SoundPlayer throwSprite;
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
	private int cardTime = 30;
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
	private int throwPower;
	private int chargeLevel;
	private int drainSpeed;
	private int minBound;
	private int maxBound;
	private int landX;
	private int landY;
	private int finalFrame;
	private int throwTime;
	private int bossStep;
  private int bossDelay;
	private int[] endTableA;
	private int[] endTableB;
	/**
     * Throw power for each charge band. A charge is mapped to a band index, which is capped at the
     * last entry.
     */
	private int[] powerLevels = {2, 2, 3, 3, 4, 6, 8, 8};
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
	private int multiplier = 0;
	private int labelMax;
	private SoundPlayer helpLayerA;
	private int elapsedSteps;
	private SoundPlayer paddleLayer;
	private SoundPlayer ballLayer;
	private SoundPlayer ropeSprite;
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
    private SoundPlayer counterActor;
    private SoundPlayer bonusActor;
    private SoundPlayer menuButton;
    private int lastProgress;
    private int colorLevelA;
    private int highlightBase;
	private int ballDx;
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
	private int entryCount;
	/**
     * Read with stride four: entry i uses entryIds[4*i] and the four values from entryValues[4*i]
     * on.
     */
	/**
     * Four ints per entry: entry id, a zero slot, then integer x and y taken from animScript.
     */
	private int[] entryIds;
	private int gaugeDelta;
	/**
     * Path positions in reverse entry order, each shifted by the offset between the two reference
     * entries.
     */
	private int[] pathXSlot;
	private int[] pathYSlot;
	private int badgeId;
	private int badgeFrame;
    private SoundScript leftPanel;
	private int panelOffset;
	private int panelScroll;
	/**
     * Pairs of tier and length on the bar; flashCount is the offset of the first pair not yet
     * passed, and accumTime is the bar position where that pair starts.
     */
	/**
     * Read in pairs by advanceTrack: a lane id, then that lane's length in slots; the lengths add
     * up into slot boundaries.
     */
	private int[] entryValues;
	private int panelX2;
	private int panelY2;
	/**
     * Four ints per segment: kind, start, length and -1; kind 0 and 1 fire the two autoMode
     * actions in updateCounters.
     */
	/**
     * Pairs of (type, pixel width); type -1 marks a gap between value pairs.
     */
	/**
     * Read in groups of four: kind, start slot, length, and a marker that isHitAt raises from a
     * negative value to 0 on the first hit.
     */
	private int[] flashSegments;
	private SoundScript trackSprite;
	private SoundScript rightPanel;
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
	private int trackTotalLength;
	private int barCursor;
	private SoundScript currentSprite;
	private int[] barSegments;
	private int[] flashSegmentsSlot;
	private int lastBarOffset;
	/**
     * Pixel width covered by non-gap segments only.
     */
	private int filledWidth;
	private int attemptCount;
	private int bonusCounter2;
	/**
     * Index of the newest event, always a multiple of 3.
     */
	private int eventHead;
	private int eventDuration;
	private int lastPosition;
	private int accumTime;
	private int[] eventQueue;
	private int flashCount;
	/**
     * handleStateInput tests this against 38 and 0, and key 5 in the intro sets it to 38.
     */
	private int fadeLevel;
	private int fadeStartTime;
	private boolean isTrackReady;
	private int fadeDirection;
	private int fadePhase;
	private int[] flashData;
	private SoundPlayer[] effects;
	private int effectIndex;
	private int flagOffset;
	/**
	 * globalCounter, segmentState2, segmentHeat, barInset, barSprites2 and colorTable are static
	 * with one copy each for the program; the array fields start null until assigned.
	 */
	private static int globalCounter;
	/**
     * One state byte per value pair; paintTrack picks the pair's sprite from it (0 by type, 1 and
     * 2 fixed table entries).
     */
	/**
     * Indexed by flashCount / 4. flashCount moves in steps of 2, so each byte covers two lane
     * pairs of barSegments. 1 means hit and 2 means missed; a 1 is never overwritten with 2.
     */
	private static byte[] segmentState;
	/**
     * Per-pair counter that grows by frameDelta while a state 1 or 2 sprite shows, capped at 250.
     */
	private static int[] segmentHeat;
	private static int barInset;
	private static SoundPlayer[] barSprites;
	private static int[] colorTable;
	private SoundScript pointerSprite2;
	/**
	 * Pairs per placed entry: even index holds a progress value from 0 to 2, odd index holds the
	 * angle in degrees (0 to 720) at which it was placed.
	 */
	/**
     * Two ints per ring slot: the state at the even index and an angle at the odd index, which
     * findNearestSlot reads.
     */
	private int[] pathData;
	private int[] pathSlots;
	private int dialXNear;
	private int dialYNear;
	private int height;
	private int climbState;
	private int innerCount;
	private int climbStateTime;
	private int firstBonus;
	private int arcA;
	private int arcB;
	private int pathCount;
	private int tickCount;
	private int targetValue;
	private int remaining;
	private int variant;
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
	private Image cachedImage;
	/**
     * Theme unlock flags; phase 8 sets every entry up to bufferHead.
     */
	/**
     * Entries 0 through bufferHead are set true when the save loads; the rest keep their initial
     * value.
     */
	private boolean[] unlocked = {false, false, false, false, false, false, false};
	/**
     * Highest unlocked index. It is clamped to the last index of unlocked when the save loads.
     */
	private int bufferHead = 0;
	private int themeIndex = 0;
	/**
     * Per level, the highest mission index that may be chosen while a lock is active; select is
     * refused past it.
     */
	/**
     * Per-theme counter compared with columnIndex2 + offset at the end of the last level.
     */
	/**
     * Progress value for each level. It is read from the save in reverse order, and the cheat sets
     * each entry to the size of the matching item group.
     */
	/**
	 * Seven entries, all starting at zero; static, so a write through one instance is visible to
	 * all.
	 */
	private static int[] bitmaskArray = new int[] {
		0, 0, 0, 0, 0, 0, 0
	};
	private boolean isPerfect;
	private boolean hitPending;
	/**
   * Frames the hit effect in screen 2 has run; it is cleared together with hitPending once it
   * passes 20.
   */
	private int hitFrames;
	/**
     * Set on entering the grid or list screens without the cheat; each enables the unlock checks
     * in the matching select branch.
     */
	private boolean hasMoreBelow;
	private boolean resourceLocked;
	private boolean hasMoreAbove;
	/**
     * Loaded from the save, but forced to 1 when the highest unlocked level has no progress; the
     * cheat clears it.
     */
	int flagsByte;
	/**
   * In screen 2: 0 shows the dimmed overlay panel, 1 counts introTimer down and moves to 2, and
   * any state other than 0 shows the full footer.
   */
	private int confirmState = 2;
	private int introTimer;
	/**
     * 0 before the first select on a grid cell, 1 after it; the group screen opens only once it
     * equals 2.
     */
	private int confirmStage = 80;
	private int bannerHeight = 80;
	private int[] lanePositions = {153, 159, 164, 170, 176, 182, 188};
	private boolean isActionPending;
	private SoundScript panelIcon;
	private SoundPlayer panelText;
	/**
     * Stage map rows; each row lists node ids ending at a 0 entry, and ids are one more than
     * getQueueValue's numbering.
     */
	/**
     * Rows of a node tree built in load step 9: row 0 holds the root and each later row holds the
     * children of the row above. A 0 marks an empty slot.
     */
	private byte[][] levelMap;
	/**
     * Number of filled rows in levelMap.
     */
	private int levelRows;
	/**
     * Pairs of bytes (node id, parent id); a parent id of 0 or below means no link is drawn.
     */
	/**
     * This level's slice of byteBuffer, read as (node, parent) byte pairs.
     */
	private byte[] levelBytes;
	/**
     * Node sprites indexed by node id minus 1.
     */
	/**
     * One sprite for each run of equal types in gradeCodes; layerIndices holds the matching sprite
     * ids (155 plus the type).
     */
	private SoundScript[] blockSprites;
	private int[] layerIndices;
	private SoundScript backgroundSprite;
	private int screenWidth;
	private int screenHeight2;
	/**
     * Redraw request for the splash and title states. On the splash it also means sprite 0 still
     * has to be drawn or released.
     */
	private boolean hasPanel = false;
	private int saveSlot = 0;
	private String lastMessage = null;
	private boolean firstRun2;
	private byte[] singleByteBuffer2;
	/**
     * End of the splash display, set to 4000 ms after the splash image is drawn.
     */
	private long introDeadline;
	/**
     * Shared sprite table reached by fixed slot numbers: 184 + themeIndex for the backdrop, 142 +
     * themeIndex for the action panel, 8 for the countdown dial, and 93, 66, 51 and 37 inside
     * single minigames. themeIndex therefore has to stay within the range of slots filled in at
     * both bases.
     */
	/**
	 * Sprite cache indexed by resource id; a null slot means not loaded, and drawCell fills it
	 * lazily.
	 */
	/**
     * Static sprite table that every case indexes, both by level parameters and by fixed slots
     * such as 6, 13, 14, 16, 37 and 42. It must be filled before initState runs.
     */
	/**
     * Shared sprite scripts indexed by entry type or by the fixed indices used below.
     */
	/**
	 * Static, so every instance shares the sprite table indexed by entry type.
	 */
	/**
     * Static sprite table with 192 slots, indexed by sprite id throughout this class.
     */
	/**
	 * Static and shared; resetSafely reads sprites[26], so this must hold at least 27 entries
	 * before that fallback runs, or the catch block itself throws.
	 */
	private static SoundScript[] sprites;
	/**
     * Static cache with two image slots, indexed by image id in the stage ops of load step 10.
     */
	/**
	 * Static, so one image array is shared by all instances; null until assigned.
	 */
	private static Image[] imageCache;
	/**
     * Sound switch: drawPath queues sounds only while it is true, and the sound prompt sets it.
     */
	private boolean musicOn;
	private boolean soundEnabled = true;
	/**
     * Added to animTimer2 on each frame that shows the help text. Each time the sum reaches 100
     * the text scrolls one pixel and the sum starts again at zero, so the scroll speed depends on
     * this value and not on the frame rate.
     */
	/**
     * Milliseconds from the end of the previous update() call to the start of this one.
     */
	private long frameDelta;
	private long lastFrameTime2;
	/**
     * Music id last queued on action 0; -1 after everything has been stopped.
     */
	/**
	 * Starts at -1 at class initialisation, a value outside any array index range, and is shared
	 * by every instance.
	 */
	private static int currentMusic = -1;
	/**
     * Held while the select animation plays; new key presses are ignored until menuUpdate turns
     * the selection into nextMenuState.
     */
	/**
     * Set when the sound prompt is confirmed, so the menu loads only after the cursor's confirm
     * animation finishes.
     */
	private boolean actionConsumed;
	/**
     * Held while the back animation plays; when it ends, the last link of the current array
     * becomes nextMenuState.
     */
	private boolean backPending;
	/**
     * Entries are one-based difficulty levels; initState subtracts one from them.
     */
	/**
     * Entry 6 of resource /7. Load step 9 cuts each level's node pairs out of it using
     * PathTable.yTable.
     */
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
	      setMenuState((menuState == -1) ? 0 : menuState);
	      // play runs only after changeState returns normally. If changeState succeeds but play
	      // throws, the catch block runs changeState a second time.
	      cursor.setCurrentSound(1, -1);
	    } catch (Exception exception) {
	      // Swaps in the script at sprites[26] before retrying, so the retry differs from the
	      // first try only in the cursor's script.
	      cursor.setTrack(sprites[26]);
	      // Uses the same state choice as the first attempt; this call is outside any try, so an
	      // exception here propagates to the caller of resetSafely.
	      setMenuState((menuState == -1) ? 0 : menuState);
	      // Same arguments as the first play call; a failure here also propagates, because no
	      // further fallback exists in this method.
	      cursor.setCurrentSound(1, -1);
	    }
	  }

/*
    * Drives the game's menu screens as a state machine that menuUpdate runs once per frame.
    * setMenuState installs a screen: it picks the item-id and link arrays, resets or restores the
    * cursor and scroll window, starts the title animation and music, and loads per-screen resources.
    * menuUpdate reads keys and moves the cursor through lists, the level grid or the yes/no dialog.
    * It also fades items in one by one and, when a select or back animation finishes, writes the
    * chosen link into nextMenuState. On the next frame dispatchGameAction turns that value into a
    * screen change, an option toggle, a group or level choice, or a level load, so nextMenuState is
    * the one hand-off between input and transitions.
    */

/**
    * Menu state lives in instance fields shared by the three methods; the static fields belong to the
    * class rather than to one instance, such as the text scroll position and the unlocked missions.
    */

    /**
     * Installs a screen: resets or restores the cursor, chooses the item and link arrays, starts
     * music and the title animation, and loads per-screen resources. It always ends by clearing
     * nextMenuState and rearming the item fade, so a transition fires once.
     */
    private void setMenuState(int state) {
        int previousState = menuState;
        menuState = state;
        // A remembered cursor that sits on the last item is dropped and the screen opens at the
        // top.
        if (menuIds != null && isPerfect && menuCrtSelection == menuIds.length - 1) {
            isPerfect = false;
            menuCrtSelection = 0;
        }
        // Returning to a mission list whose level has unlocked missions moves the cursor one item
        // past where it was, skipping one separator (link -1) and scrolling once it passes row 2.
        // Example: eight items, five visible, offset 0, cursor 2 moves to 3, then the window
        // scrolls to offset 1 with cursor 2 and scrollBarPos grows by 16.
        if (menuState == 4 && hasMoreBelow && isPerfect && bitmaskArray[bufferHead] != 0) {
            visibleItemCount = 5;
            menuIds = itemSlots[selectedGroup];
            menuLinks = itemSlotCounts[selectedGroup];
            if (visibleItemCount > menuIds.length) {
                visibleItemCount = menuIds.length;
            }
            if (scrollOffset + menuCrtSelection < menuIds.length - 1) {
                menuCrtSelection++;
                if (menuLinks[menuCrtSelection] == -1) {
                    menuCrtSelection++;
                }
            }
            if (menuCrtSelection > 2 && scrollOffset < menuIds.length - visibleItemCount) {
                menuCrtSelection--;
                scrollOffset++;
                scrollBarPos += 83 / visibleItemCount;
            }
        } else if (menuState == 2 && hasMoreBelow && hitPending) {
            menuCrtSelection = bufferHead;
        } else {
            menuCrtSelection = 0;
            scrollOffset = 0;
        }
        fadeFinished = false;
        buttonYes.setCurrentSound(1, 1);
        // The main menu restarts its music unless the previous state is 9, 10, 12 or 13, where all
        // sound stops and currentMusic is marked -1; every other screen plays sound 4.
        if (menuState == 0) {
            if (previousState != 10 && previousState != 13 && previousState != 12 && previousState != 9) {
                drawPath(0, 5, 1, 100, 0);
            } else {
                SoundPlayer.stopAll();
                currentMusic = -1;
            }
        } else {
            drawPath(0, 4, 0, 100, 0);
        }
        switch (menuState) {
            case 0:
                {
                    infoMode = false;
                    hasMoreBelow = false;
                    resourceLocked = false;
                    hasMoreAbove = false;
                    // Starts from the full arrays and removes the sound and vibration entries
                    // together with their links, so ids and links stay aligned index by index.
                    int[] mainIds = this.mainMenuIds;
                    int[] mainLinks = this.mainMenuLinks;
                    if (!Overlay.isPrimaryLinkShown()) {
                        mainIds = removeValue(this.mainMenuIds, 29);
                        mainLinks = removeValue(this.mainMenuLinks, 7);
                    }
                    if (!Overlay.isSecondaryLinkShown()) {
                        mainIds = removeValue(mainIds, 30);
                        mainLinks = removeValue(mainLinks, 8);
                    }
                    menuIds = mainIds;
                    menuLinks = mainLinks;
                    visibleItemCount = menuIds.length;
                    buttonYes.setCurrentSound(0, 1);
                    break;
                }
            // State 3 sets infoMode and then falls through to run the whole state 1 setup.
            case 3:
                infoMode = true;
            case 1:
                resourceLocked = true;
                for (int i = 0; i < itemSlotCounts.length; i++) {
                    // The last link of every group list is its back target, so back from a group
                    // returns to the screen that opened it, 3 or 1; the entry before it becomes
                    // -1, which the cursor skips.
                    itemSlotCounts[i][itemSlotCounts[i].length - 1] = menuState != 1 ? 3 : 1;
                    itemSlotCounts[i][itemSlotCounts[i].length - 2] = -1;
                }
                menuIds = bonusIds;
                menuLinks = campaignMenuLinks;
                visibleItemCount = menuIds.length;
                showMessage(1);
                // Without the cheat, mission choice in the groups is limited by unlockedMissions.
                if (!cheatActive) {
                    hasMoreAbove = true;
                }
                break;
            case 2:
                for (int i = 0; i < itemSlotCounts.length; i++) {
                    // Back from a group opened from the grid returns to state 2.
                    itemSlotCounts[i][itemSlotCounts[i].length - 1] = 2;
                    itemSlotCounts[i][itemSlotCounts[i].length - 2] = -1;
                }
                menuIds = itemIds2;
                menuLinks = keyCodes;
                // The grid is shown at once, without the item fade.
                fadeFinished = true;
                if (!cheatActive) {
                    hasMoreBelow = true;
                }
                break;
            case 4:
                {
                    fadeFinished = true;
                    visibleItemCount = 5;
                    menuIds = itemSlots[selectedGroup];
                    menuLinks = itemSlotCounts[selectedGroup];
                    if (visibleItemCount > menuIds.length) {
                        visibleItemCount = menuIds.length;
                    }
                    int itemId = menuIds[scrollOffset + menuCrtSelection];
                    getString(itemId);
                    // Drop the sprites of every level, then load the ones of the current level.
                    for (int i = 0; i < bonusIds.length; i++) {
                        if (sprites[i + 177] != null) {
                            releaseSprite(i + 177);
                        }
                        if (sprites[i + 142] != null) {
                            releaseSprite(i + 142);
                        }
                        if (sprites[i + 184] != null) {
                            releaseSprite(i + 184);
                        }
                    }
                    // Level sprites sit in three id ranges offset by the level number, e.g. level
                    // 2 uses 179, 144 and 186.
                    drawCell(177 + themeIndex, 0, true, false);
                    drawCell(142 + themeIndex, 0, true, false);
                    drawCell(184 + themeIndex, 0, true, false);
                    // Both overlay buffers are built on the first visit only and reused
                    // afterwards.
                    if (pointerImage == null) {
                        pointerImage = createBuffer(sprites[3].getCellX(35), sprites[3].getCellY(35), 0, 180);
                    }
                    if (counterImage == null) {
                        counterImage = createBuffer(screenWidth, 18, 16777215, 180);
                    }
                    drawCell(65, 0, true, false);
                    break;
                }
            case 7:
            case 8:
                menuIds = null;
                menuLinks = null;
                fadeFinished = true;
                // nextMenuState still holds the requested state here because it is cleared only at
                // the end; 7 and 8 stop sound and pass string 19 to the primary or secondary link
                // launcher.
                if (nextMenuState == 7) {
                    SoundPlayer.stopAll();
                    currentMusic = -1;
                    Overlay.launchPrimaryLink(getString(19), 0);
                }
                if (nextMenuState == 8) {
                    SoundPlayer.stopAll();
                    currentMusic = -1;
                    Overlay.launchSecondaryLink(getString(19), 0);
                }
                break;
            case 9:
                // Returning from the confirm dialog puts the cursor on the third option instead of
                // the first.
                if (previousMenuState == 12) {
                    menuCrtSelection = 2;
                }
                menuIds = cellValues;
                menuLinks = menuLinksToggle;
                visibleItemCount = menuIds.length;
                // menuIds refers to the same array as optionsMenuIds, so these writes change the
                // option labels in place and they persist across visits.
                if (musicOn) {
                    menuIds[0] = 44;
                } else {
                    menuIds[0] = 45;
                }
                if (flagE) {
                    menuIds[2] = 13;
                } else {
                    menuIds[2] = 14;
                }
                showMessage(1);
                break;
            case 10:
                tickCounter = 0;
                instanceCount = 1;
                menuIds = null;
                menuLinks = null;
                fadeFinished = true;
                fontCurrent.measureText(getString(87));
                break;
            case 11:
                // Scrolling starts at y 65, which is also the top clamp in menuUpdate; here the
                // line height gets 3 extra pixels, unlike state 13.
                creditsScrollY = 65;
                creditsScrollStep = 0;
                menuIds = null;
                menuLinks = null;
                fadeFinished = true;
                fontCurrent.measureText(getString(216 + itemIndex));
                sharedCounter = fontCurrent.getLineHeight() + 3;
                break;
            case 12:
                menuIds = null;
                menuLinks = null;
                fadeFinished = true;
                break;
            case 13:
                // Same setup as state 11 but with the font's plain line height.
                creditsScrollY = 65;
                creditsScrollStep = 0;
                menuIds = null;
                menuLinks = null;
                fadeFinished = true;
                fontCurrent.measureText(getString(216 + itemIndex));
                sharedCounter = fontCurrent.getLineHeight();
                break;
            case 14:
                menuIds = null;
                menuLinks = null;
                fadeFinished = true;
                break;
            default:
                menuIds = null;
                menuLinks = null;
                break;
        }
        // Clearing the request stops the same transition from firing again; fadeAlpha 4095 is
        // above 255, so the first fade frame draws item 0 straight away.
        nextMenuState = -1;
        fadeItemIndex = 0;
        fadeAlpha = 4095;
        hasPanel = true;
    }

    /**
     * Runs one frame of menu input, animation and drawing. Order matters: a running list slide
     * takes the whole frame; then dispatchGameAction acts on last frame's request and, if it
     * reports a change, nothing else runs. Otherwise keys are read, the title, cursor and fade
     * animations advance, the screen is painted, and finished select or back animations produce
     * the next request.
     */
    private void menuUpdate() {
        // While the slide plays only softkeys and arrows are repainted; the middle argument is
        // false when the highlighted mission lies past unlockedMissions[currentLevel] under a
        // lock.
        if (comboCount == 1 && menuState == 4) {
            drawWheel();
            if (menuCrtSelection > bitmaskArray[themeIndex] && (hasMoreBelow || hasMoreAbove)) {
                drawBars(false, false, true);
                return;
            }
            drawBars(false, true, true);
            return;
        }
        // In state 14 a select key (18 or 5) switches to state 7 and opens the primary link, then
        // the frame carries on to dispatching.
        if (menuState == 14) {
            paintMenu();
            if (getPressedKey() != 18 && getPressedKey() != 5) {
                return;
            }
            menuState = 7;
            SoundPlayer.stopAll();
            currentMusic = -1;
            Overlay.launchPrimaryLink(getString(19), 0);
        }
        // True means a screen change or a pending group or level step was handled, and the rest of
        // the frame is skipped.
        if (dispatchGameAction()) {
            return;
        }
        int scrollKey;
        // pollKey is read apart from getPressedKey; in state 11 keys 1 and 2 move the text by 5
        // pixels per call, never above 65.
        if ((scrollKey = lastKeyCode()) >= 0 && !actionConsumed) {
            if (menuState == 11 && scrollKey == 1) {
                creditsScrollStep = 5;
                if ((creditsScrollY += creditsScrollStep) >= 65) {
                    creditsScrollY = 65;
                }
            }
            if (menuState == 11 && scrollKey == 2) {
                creditsScrollStep = -5;
                // The bottom limit lets the last line reach y 179: e.g. line height 18, spacing 0
                // and 20 lines give 179 - 18 * 21 = -199.
                if ((creditsScrollY += creditsScrollStep) <= 179 - (sharedCounter + frameCounter) * (labelWidth + 1)) {
                    creditsScrollY = 179 - (sharedCounter + frameCounter) * (labelWidth + 1);
                }
            }
        }
        int key;
        if ((key = getPressedKey()) >= 0 && !actionConsumed) {
            // Text-only screens react to key 19 alone, returning to state 0, or to 4 from state
            // 11.
            if (menuState == 10) {
                if (key == 19) {
                    nextMenuState = 0;
                    paintMenu();
                }
                return;
            }
            if (menuState == 7) {
                if (key == 19) {
                    nextMenuState = 0;
                    paintMenu();
                }
                return;
            }
            if (menuState == 11) {
                if (key == 19) {
                    nextMenuState = 4;
                    paintMenu();
                }
                return;
            }
            if (menuState == 13) {
                if (key == 19) {
                    nextMenuState = 0;
                    paintMenu();
                    smallFont.setPalette(0);
                }
                return;
            }
            // Keys other than the two select keys: 1 and 2 use the up and down neighbours, 3 and 4
            // left and right, and 19 starts back.
            if (key != 18 && key != 5) {
                if (key == 1) {
                    // In the dialog the choice wraps between 0 and 1, and the cursor is centred
                    // against the width of the text just set, on row confirmSelection + 1 below y
                    // 128.
                    if (menuState == 12) {
                        focusIndex--;
                        if (focusIndex < 0) {
                            focusIndex = 1;
                        }
                        int textId = focusIndex == 0 ? 3 : 4;
                        smallFont.measureText(getString(textId));
                        cursor.setPosition((screenWidth >> 1) - 11 - (SoundScript.getTextWidth() >> 1), 128 + (focusIndex + 1) * (menuFont.getLineHeight() + menuFont.getLineGap()));
                    } else if (menuState == 2) {
                        // Grid moves follow gridNeighbours; a -1 entry would keep the old cell,
                        // though the table as declared holds none.
                        int oldSelection = menuCrtSelection;
                        menuCrtSelection = gridNeighbours[menuCrtSelection][2];
                        if (menuCrtSelection == -1) {
                            menuCrtSelection = oldSelection;
                        }
                    } else if (menuCrtSelection > 0) {
                        menuCrtSelection--;
                        if (menuLinks[menuCrtSelection] == -1) {
                            menuCrtSelection--;
                        }
                    } else {
                        menuCrtSelection = menuIds.length - 1;
                    }
                    switch (menuState) {
                        case 1:
                        case 4:
                            {
                                // Keeps the cursor on row 2 or below while items remain above;
                                // after a wrap the window is pinned to the last page. Example:
                                // eight items, five visible give offset 3 and cursor 4, the
                                // absolute item 7.
                                if (menuCrtSelection < 2) {
                                    if (scrollOffset > 0) {
                                        scrollOffset--;
                                        menuCrtSelection++;
                                        scrollBarPos -= 83 / visibleItemCount;
                                    }
                                } else if (menuCrtSelection == menuIds.length - 1) {
                                    scrollOffset = menuIds.length - visibleItemCount;
                                    menuCrtSelection = visibleItemCount - 1;
                                }
                                int itemId = menuIds[scrollOffset + menuCrtSelection];
                                getString(itemId);
                                // Direction 1 with state 1 starts the slide that the top of the
                                // next frame animates.
                                gridCols = 1;
                                comboCount = 1;
                                break;
                            }
                        default:
                            break;
                    }
                } else if (key == 2) {
                    if (menuState == 12) {
                        focusIndex++;
                        if (focusIndex > 1) {
                            focusIndex = 0;
                        }
                        int textId = focusIndex == 0 ? 3 : 4;
                        smallFont.measureText(getString(textId));
                        cursor.setPosition((screenWidth >> 1) - 11 - (SoundScript.getTextWidth() >> 1), 128 + (focusIndex + 1) * (menuFont.getLineHeight() + menuFont.getLineGap()));
                    } else if (menuState == 2) {
                        int oldSelection = menuCrtSelection;
                        menuCrtSelection = gridNeighbours[menuCrtSelection][3];
                        if (menuCrtSelection == -1) {
                            menuCrtSelection = oldSelection;
                        }
                    } else if (scrollOffset + menuCrtSelection < menuIds.length - 1) {
                        menuCrtSelection++;
                        if (menuLinks[menuCrtSelection] == -1) {
                            if (scrollOffset + menuCrtSelection + 1 < menuIds.length - 1) {
                                menuCrtSelection++;
                            } else {
                                scrollOffset = 0;
                                menuCrtSelection = 0;
                            }
                        }
                    } else {
                        scrollOffset = 0;
                        menuCrtSelection = 0;
                    }
                    switch (menuState) {
                        case 1:
                        case 4:
                            {
                                // Scrolls once the cursor passes row 2 and the window is not on
                                // its last page, so the highlight stays on the third row while
                                // scrolling.
                                if (menuCrtSelection > 2 && scrollOffset < menuIds.length - visibleItemCount) {
                                    menuCrtSelection--;
                                    scrollOffset++;
                                    scrollBarPos += 83 / visibleItemCount;
                                }
                                int itemId = menuIds[scrollOffset + menuCrtSelection];
                                getString(itemId);
                                gridCols = -1;
                                comboCount = 1;
                                break;
                            }
                        default:
                            break;
                    }
                } else if (key == 3) {
                    // Left follows the grid's left column and mirrors up in lists 1 and 4; other
                    // screens ignore it.
                    if (menuState == 2) {
                        int oldSelection = menuCrtSelection;
                        menuCrtSelection = gridNeighbours[menuCrtSelection][0];
                        if (menuCrtSelection == -1) {
                            menuCrtSelection = oldSelection;
                        }
                    } else if (menuState == 1 || menuState == 4) {
                        if (menuCrtSelection > 0) {
                            menuCrtSelection--;
                            if (menuLinks[menuCrtSelection] == -1) {
                                menuCrtSelection--;
                            }
                        } else {
                            menuCrtSelection = menuIds.length - 1;
                        }
                        if (menuCrtSelection < 2) {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                                menuCrtSelection++;
                                scrollBarPos -= 83 / visibleItemCount;
                            }
                        } else if (menuCrtSelection == menuIds.length - 1) {
                            scrollOffset = menuIds.length - visibleItemCount;
                            menuCrtSelection = visibleItemCount - 1;
                        }
                        int itemId = menuIds[scrollOffset + menuCrtSelection];
                        getString(itemId);
                        gridCols = 1;
                        comboCount = 1;
                    }
                } else if (key == 4) {
                    // Right follows the grid's right column and, in lists, steps forward with the
                    // same separator skip and scroll rule as down.
                    if (menuState == 2) {
                        int oldSelection = menuCrtSelection;
                        menuCrtSelection = gridNeighbours[menuCrtSelection][1];
                        if (menuCrtSelection == -1) {
                            menuCrtSelection = oldSelection;
                        }
                    } else if (menuState == 4 || menuState == 1) {
                        if (scrollOffset + menuCrtSelection < menuIds.length - 1) {
                            menuCrtSelection++;
                            if (menuLinks[menuCrtSelection] == -1) {
                                menuCrtSelection++;
                            }
                        } else {
                            scrollOffset = 0;
                            menuCrtSelection = 0;
                        }
                        if (menuCrtSelection > 2 && scrollOffset < menuIds.length - visibleItemCount) {
                            menuCrtSelection--;
                            scrollOffset++;
                            scrollBarPos += 83 / visibleItemCount;
                        }
                        int itemId = menuIds[scrollOffset + menuCrtSelection];
                        getString(itemId);
                        gridCols = -1;
                        comboCount = 1;
                    }
                } else if (key == 19 && menuState != 12) {
                    // Back on a screen without links returns straight to state 0; otherwise the
                    // back animation plays first.
                    if (menuLinks == null) {
                        if (menuState == 12 && focusIndex == 0) {
                            nextMenuState = 9;
                            return;
                        }
                        if (menuState == 13) {
                            nextMenuState = 9;
                            return;
                        }
                        nextMenuState = 0;
                        paintMenu();
                        return;
                    }
                    backPending = true;
                    menuSoftkeyAnim.setCurrentSound(3, 1);
                }
            } else {
                // A grid cell past unlockedLevel is refused under the lock; the first accepted
                // press only records the level and sets confirmState to 1.
                if (menuState == 2) {
                    if (bufferHead < menuCrtSelection && hasMoreBelow) {
                        return;
                    }
                    themeIndex = menuCrtSelection;
                    if (confirmState == 0) {
                        confirmState = 1;
                        return;
                    }
                } else if (menuState == 4) {
                    // Missions past unlockedMissions[currentLevel] are refused while either lock
                    // is set.
                    if ((hasMoreBelow || hasMoreAbove) && bitmaskArray[themeIndex] < scrollOffset + menuCrtSelection) {
                        return;
                    }
                    cursorY3 = menuCrtSelection;
                } else if (menuState == 1) {
                    if (!cheatActive && bufferHead < menuCrtSelection && resourceLocked) {
                        return;
                    }
                    themeIndex = menuCrtSelection;
                    // For an item of the newest unlocked group, its position inside that group is
                    // counted and compared with unlockedMissions. Example: groups {0,0,1,1,1},
                    // unlockedLevel 1, absolute item 4 counts 2 (items 2 and 3) and is refused if
                    // unlockedMissions[1] is below 2.
                    if (!cheatActive && resourceLocked && groupIds[scrollOffset + menuCrtSelection] == bufferHead) {
                        int count = 0;
                        for (int i = 0; i < scrollOffset + menuCrtSelection; i++) {
                            if (groupIds[i] == bufferHead) {
                                count++;
                            }
                        }
                        if (bitmaskArray[groupIds[scrollOffset + menuCrtSelection]] < count) {
                            return;
                        }
                    }
                } else if (menuState == 3) {
                    if (!cheatActive && bufferHead < menuCrtSelection && resourceLocked) {
                        return;
                    }
                    themeIndex = menuCrtSelection;
                } else {
                    if (menuState == 12) {
                        if (focusIndex == 0) {
                            // Yes hands confirmYesAction to the dispatcher; no hands over
                            // confirmNoAction.
                            nextMenuState = animPhase;
                            if (nextMenuState == 9) {
                                // Wipe the saved progress.
                                try {
                                    // Rebuilds the whole record: settings bytes are kept, unlock
                                    // bytes, the flag and the two-byte best scores are zeroed, and
                                    // levelProgress is copied as it stands into its 33 bytes.
                                    byte[] record = new byte[SaveLayout.recordSize];
                                    record[0] = (byte) saveSlot;
                                    record[1] = (byte) (musicOn ? 1 : 0);
                                    record[2] = (byte) (flagE ? 1 : 0);
                                    record[3] = (byte) SoundPlayer.masterVolume;
                                    record[5] = 0;
                                    for (int i = 0; i < bitmaskArray.length; i++) {
                                        // One mission byte per level, written downward from
                                        // MISSIONS_END.
                                        record[SaveLayout.progressEnd - i] = 0;
                                    }
                                    record[SaveLayout.flagsOffset] = 0;
                                    System.arraycopy(saveBuffer, 0, record, SaveLayout.slotsOffset, 33);
                                    for (int i = 0; i < bestScores.length; i++) {
                                        int index = SaveLayout.scoresOffset + i * 2;
                                        record[index] = 0;
                                        record[index + 1] = 0;
                                    }
                                    for (int i = 0; i < 20; i++) {
                                        attempts[i] = 0;
                                    }
                                    // If any step throws, the handler returns at that point, so
                                    // later steps such as clearing achievementFlags do not run.
                                    saveRecord("GloftMYCC", record);
                                    for (int i = 0; i < unlocked.length; i++) {
                                        unlocked[i] = false;
                                    }
                                    // Every path out of the wipe returns, so the fade skip and
                                    // select animation below never run for it.
                                    try {
                                        loadGameState();
                                        return;
                                    } catch (Exception e) {}
                                    return;
                                } catch (Exception e) {
                                    return;
                                }
                            }
                        } else {
                            nextMenuState = altValue;
                        }
                        return;
                    }
                    if (menuState == 9) {
                        // Options act at once: the link goes to nextMenuState without the select
                        // animation.
                        nextMenuState = menuLinks[menuCrtSelection];
                        return;
                    }
                }
                // A select during the fade only finishes it, by setting fadeItemIndex past
                // visibleItemCount; choosing needs another press.
                if (!fadeFinished) {
                    fadeFinished = true;
                    fadeItemIndex = visibleItemCount + 1;
                    return;
                }
                if (menuLinks == null) {
                    nextMenuState = 0;
                    paintMenu();
                    return;
                }
                // The cursor animation always starts; the main menu and every list except the
                // mission list also play a softkey animation, and selectPending blocks input until
                // they finish.
                cursor.setCurrentSound(2, 1);
                if (menuState == 0) {
                    menuSoftkeyAnim.setCurrentSound(2, 1);
                } else if (menuState != 4) {
                    menuSoftkeyAnim.setCurrentSound(3, 1);
                }
                actionConsumed = true;
            }
            hasPanel = true;
            ResourceLoader.flushInput();
        }
        buttonYes.advance(1);
        cursor.advance(1);
        // Fade the menu items in one after another.
        if (buttonYes.isFinished() && !fadeFinished) {
            // Above 255 the current item is done: either the fade ends, or the next label is drawn
            // into the 146 x 13 buffer, read back as 1898 pixels and stripped of alpha.
            if (fadeAlpha > 255) {
                if (fadeItemIndex == visibleItemCount) {
                    fadeFinished = true;
                    fadePixels = null;
                    cursor.setCurrentSound(1, -1);
                } else {
                    // Starting at 3 and shifting two bits per frame gives 12, 48 and 192, ORed
                    // into the alpha byte to reach 252; the next shift gives 768, which passes 255
                    // and moves on to the next item.
                    fadeAlpha = 3;
                    fadeGraphics.setColor(0);
                    fadeGraphics.fillRect(0, 0, 146, 13);
                    fontActive.setPalette(0);
                    fontActive.drawString(fadeGraphics, getString(menuIds[fadeItemIndex]), 73, 0, 17);
                    fadePixels = new int[1898];
                    backBuffer.getRGB(fadePixels, 0, 146, 0, 0, 146, 13);
                    int i = 0;
                    do {
                        fadePixels[i] &= 0xffffff;
                        i++;
                    } while (i < 1898);
                }
                fadeItemIndex++;
            }
            if (!fadeFinished) {
                fadeAlpha <<= 2;
                int i = 0;
                do {
                    // Pixels with colour keep the growing alpha; pixels with no colour, the
                    // cleared background, keep alpha 0.
                    if ((fadePixels[i] & 0xffffff) != 0) {
                        fadePixels[i] = fadePixels[i] | fadeAlpha << 24;
                    } else {
                        fadePixels[i] = fadePixels[i] & 0xffffff;
                    }
                } while (++i < 1898);
            }
        }
        paintMenu();
        // The softkey animation advances once the cursor animation is done for a select, or at
        // once for back.
        if (cursor.isFinished() && actionConsumed || backPending) {
            menuSoftkeyAnim.advance(1);
        }
        // The mission list does not wait for the softkey animation; the link is read at the
        // absolute index and acted on next frame by dispatchGameAction.
        if ((menuSoftkeyAnim.isFinished() || menuState == 4) && actionConsumed) {
            new StringBuffer().append(" menuUpdate() :  m_menuCrtSelection: ").append(menuCrtSelection)
                    .append(" => Test (m_menuCrtSelection >= 0 && m_menuCrtSelection < m_menuIds.length) failed !!");
            nextMenuState = menuLinks[scrollOffset + menuCrtSelection];
            new StringBuffer().append("To -> ").append(menuLinks[scrollOffset + menuCrtSelection]);
            actionConsumed = false;
        }
        if (menuSoftkeyAnim.isFinished() && backPending) {
            // Back uses the last link of the current array, which setMenuState sets for the group
            // lists.
            nextMenuState = menuLinks[menuLinks.length - 1];
            backPending = false;
        }
    }

    /**
     * Turns nextMenuState into its effect and returns true when the caller should skip the rest of
     * the frame. Values 0 to 10 are screens, 11 opens a confirm dialog, 12 to 45 pick a level, 46
     * to 52 a group, 53 to 57 act on options and 59 stops sound.
     */
    private boolean dispatchGameAction() {
        previousMenuState = menuState;
        if (nextMenuState != -1) {
            if (nextMenuState >= 0 && nextMenuState < 11) {
                // States 0 to 10 map one to one onto the requested value.
                setMenuState(0 + nextMenuState);
                return true;
            }
            if (nextMenuState == 11) {
                setMenuState(12);
                // The dialog opens on the second choice with the cursor centred on text 4.
                setupLabel(22, 0, 59);
                focusIndex = 1;
                smallFont.measureText(getString(4));
                cursor.setPosition((screenWidth >> 1) - 11 - (SoundScript.getTextWidth() >> 1), 128 + (focusIndex + 1) * (menuFont.getLineHeight() + menuFont.getLineGap()));
                return true;
            }
            // Stops sound and clears pendingKey but leaves nextMenuState set, so this branch runs
            // again each frame.
            if (nextMenuState == 59) {
                ResourceLoader.currentState = -1;
                SoundPlayer.stopAll();
                currentMusic = -1;
                return true;
            }
            // Option actions return false so input is still read this frame; nextMenuState is
            // cleared after the switch.
            if (nextMenuState >= 53) {
                switch (nextMenuState) {
                    case 53:
                        musicOn = !musicOn;
                        // The label in slot 0 follows the setting; enabling plays sound 4 only
                        // when isChannelReady(0) is false.
                        if (musicOn) {
                            menuIds[0] = 44;
                            try {
                                if (!SoundPlayer.isChannelReady(0)) {
                                    drawPath(0, 4, 0, 100, 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            menuIds[0] = 45;
                            SoundPlayer.stopAll();
                            currentMusic = -1;
                        }
                        break;
                    case 54:
                        // The label in slot 1 follows the setting; enabling calls vibrate(100) as
                        // feedback.
                        soundEnabled = !soundEnabled;
                        if (soundEnabled) {
                            menuIds[1] = 15;
                            try {
                                vibrate(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            menuIds[1] = 16;
                        }
                        break;
                    case 55:
                        flagE = !flagE;
                        if (flagE) {
                            menuIds[2] = 13;
                        } else {
                            menuIds[2] = 14;
                        }
                        // Any exception from enqueuePreloadSound is ignored, so the toggle itself
                        // always stands.
                        try {
                            saveState();
                        } catch (Exception e) {
                        }
                        break;
                    case 56:
                        setMenuState(12);
                        // The yes branch in menuUpdate wipes the save only when confirmYesAction
                        // ends up as 9.
                        setupLabel(23, 9, 9);
                        focusIndex = 1;
                        smallFont.measureText(getString(4));
                        cursor.setPosition((screenWidth >> 1) - 11 - (SoundScript.getTextWidth() >> 1), 128 + (focusIndex + 1) * (menuFont.getLineHeight() + menuFont.getLineGap()));
                        break;
                    case 57:
                        setMenuState(13);
                        break;
                    default:
                        break;
                }
                nextMenuState = -1;
                return false;
            }
            if (nextMenuState >= 46) {
                // Example: link 48 selects group 2.
                selectedGroup = nextMenuState - 46;
                // When the level has no unlocked missions and the tutorial is on, outside states 1
                // and 3, the tutorial ends, its timer is set to the full duration and the group
                // waits for a fresh confirm.
                if (bitmaskArray[themeIndex] == 0 && introTimer == 1 && menuState != 3 && menuState != 1) {
                    confirmState = 0;
                    introTimer = 0;
                    bannerHeight = levelRows;
                    return true;
                }
                // The group screen opens only at confirmState 2; until then the branch returns
                // true without clearing nextMenuState, so it repeats each frame and a select press
                // moves confirmState from 0 to 1.
                if (confirmState == 2) {
                    setMenuState(4);
                    return true;
                }
                paintMenu();
                if ((getPressedKey() == 18 || getPressedKey() == 5) && confirmState == 0) {
                    confirmState = 1;
                }
                return true;
            }
            if (nextMenuState >= 12) {
                // Example: link 15 gives selectedLevel 3, whose text in info mode is string 219.
                itemIndex = nextMenuState - 12;
                levelIndex = 0;
                if (infoMode) {
                    setMenuState(11);
                } else {
                    // Otherwise the level is loaded with levelParams and pendingKey 31 is queued.
                    openList(colWidths);
                    ResourceLoader.currentState = 31;
                }
                SoundPlayer.stopAll();
                currentMusic = -1;
                return true;
            }
        }
        return false;
    }

/*
    * Paints a MIDP menu system through the shared graphics and sprite state inherited from
    * ResourceLoader. paintMenu draws only when a redraw is flagged, then picks one screen by the
    * value of bakeCount and builds it from background sprites, animated buttons, lists, text and a
    * drawBars footer. The list screens share showMainMenu and drawItemList, which also place the
    * cursor sprite on the selected row. The wheel screen lays entries on an ellipse and sorts them by
    * depth, and two screens scroll text from per-frame counters. Scroll offsets, timers and the wheel
    * angle live in fields and advance while painting, so each paint call also steps the animation;
    * countGroups and currentGroupIndex count runs in gradeCodes.
    */

  private void paintMenu() {
    // No redraw flag means nothing is painted, including the animation steps inside the cases, so
    // timers and scroll offsets only move on frames that redraw.
    if ((this.firstRun2) || (ResourceLoader.repaintFlag)) {
      sprites[1].paintFrame(ResourceLoader.graphics, 0, this.screenWidth / 2, 0, 0);
      sprites[1].paintFrame(ResourceLoader.graphics, 1, this.screenWidth / 2, this.screenHeight2, 0);

      // The cases are not in numeric order; each value of bakeCount is a separate screen, and
      // several of them repeat the top and bottom background frames of sprites[1].
      switch (this.menuState) {
        case 1: 
          showMainMenu();

          // The second drawBars flag is false only while the selection lies past bufferHead and
          // lastPageReached is not set.
          if ((this.menuCrtSelection > this.bufferHead) && (!this.infoMode)) {
            drawBars(false, false, true);
          } else {
            drawBars(false, true, true);
          }
          break;

        case 0: 
          sprites[1].paintFrame(ResourceLoader.graphics, 0, this.screenWidth / 2, 0, 0);
          sprites[1].paintFrame(ResourceLoader.graphics, 1, this.screenWidth / 2, this.screenHeight2, 0);
          // The same button rule is used here, in case 9 and in showMainMenu: buttonNo shows only
          // when the cursor animation has finished and actionConsumed is set, and buttonYes shows
          // otherwise.
          if (this.cursor.isFinished()) {
            if (this.actionConsumed) {
              this.menuSoftkeyAnim.draw();
            } else {
              this.buttonYes.draw();
            }
          } else {
            this.buttonYes.draw();
          }
          // The heading and the list appear only after buttonYes has finished and the buttonNo
          // state is not active, so they stay hidden while the No button is showing.
          if ((this.buttonYes.isFinished()) && ((!this.cursor.isFinished()) || (!this.actionConsumed))) {
            drawHeading(34);
            drawItemList(this.menuIds, this.menuCrtSelection, 88, 48, 135, 17);
          }
          drawBars(false, true, false);
          break;

        case 3: 
          showMainMenu();
          // bitmaskArray holds a per-theme limit; the selection must pass it and one of the
          // more-above or more-below flags must be set for the second drawBars flag to be false.
          if ((this.menuCrtSelection > bitmaskArray[this.themeIndex]) && ((this.hasMoreBelow) || (this.hasMoreAbove))) {
            drawBars(true, false, true);
          } else {
            drawBars(true, true, true);
          }
          break;

        case 4: 
          drawWheel();
          if ((this.menuCrtSelection > bitmaskArray[this.themeIndex]) && ((this.hasMoreBelow) || (this.hasMoreAbove))) {
            drawBars(false, false, true);
          } else {
            drawBars(false, true, true);
          }
          break;

        case 2: 
          // Clear the entire screen each frame.
          ResourceLoader.setColor(16777215);
          ResourceLoader.setClip(0, 0, this.screenWidth, this.screenHeight2);
          ResourceLoader.fillRect(0, 0, this.screenWidth, this.screenHeight2);
          sprites[67].getCellY(0);
          sprites[67].setPalette(0);
          sprites[67].paintFrame(ResourceLoader.graphics, 0, 0, 0, 0);
          int frameX = 0;
          int frameY = 0;
          int frameWidth = 0;
          int frameHeight = 0;
          // Every picture frame is drawn centred on the screen. The selected one uses palette 1
          // when unlocked, and every locked one uses palette 2. Its bounds are kept for the
          // callout line.
          for (int pointX = 0; pointX < this.itemIds2.length; pointX++) {
            if (this.menuCrtSelection == pointX) {
              sprites[67].setPalette(this.unlocked[pointX] ? 1 : 2);
              sprites[67].paintFrame(ResourceLoader.graphics, pointX + 1, this.screenWidth >> 1, this.screenHeight2 >> 1, 0);
              frameX = sprites[67].getFrameX(pointX + 1, 0);
              frameY = sprites[67].getFrameY(pointX + 1, 0);
              frameWidth = sprites[67].getCellX(pointX + 1);
              frameHeight = sprites[67].getCellY(pointX + 1);

              // While hitPending is set, the hit area, level advance and particles run once per
              // frame; 21 frames pass before hitFrames exceeds 20 and the effect stops.
              if (this.hitPending) {
                this.hitFrames += 1;
                initParticles(false, 10, frameX + this.screenWidth / 2, this.screenHeight2 / 2 + frameY, frameX + this.screenWidth / 2 + frameWidth, this.screenHeight2 / 2 + frameY + frameHeight);
                updateParticles();
                drawParticles();
                if (this.hitFrames > 20) {
                  this.hitFrames = 0;
                  this.hitPending = false;
                }
              }
            } else {
              sprites[67].setPalette(this.unlocked[pointX] ? 0 : 2);
              sprites[67].paintFrame(ResourceLoader.graphics, pointX + 1, this.screenWidth >> 1, this.screenHeight2 >> 1, 0);
            }
          }


          // The frame offsets are relative to the screen centre, so this gives the middle of the
          // selected frame. With screen width 240, frameX -30 and width 40, pointX = -30 + 280/2 =
          // 110.
          int pointX = frameX + (this.screenWidth + frameWidth) / 2;
          int pointY = frameY + (this.screenHeight2 + frameHeight) / 2 + 5;
          // The callout's end moves by a twenty-fourth of the width horizontally and a twelfth
          // vertically. With width 240 and pointX 110, which is not past 120, lineX = 110 + 10 =
          // 120.
          int lineX = pointX > this.screenWidth >> 1 ? pointX - this.screenWidth / 24 : pointX + this.screenWidth / 24;
          int lineY = pointY - 30 > this.screenHeight2 >> 1 ? pointY - this.screenWidth / 12 : pointY + this.screenWidth / 12;
          // Description strings come in two blocks of seven, 191 to 197 for locked entries and 198
          // to 204 for unlocked ones, indexed by the selection.
          int descBase = this.unlocked[this.menuCrtSelection] ? 198 : 191;
          int descId = descBase + this.menuCrtSelection;
          ResourceLoader.graphics.setColor(16627750);
          ResourceLoader.graphics.drawLine(pointX, pointY, lineX, lineY);
          // Three one-pixel lines side by side draw the callout 3 pixels wide.
          ResourceLoader.graphics.drawLine(pointX + 1, pointY, lineX + 1, lineY);
          ResourceLoader.graphics.drawLine(pointX + 2, pointY, lineX + 2, lineY);
          try {
            // The 3-pixel bar and its text go right of lineX when the point is in the left half,
            // and end at lineX when it is in the right half. Any exception from text drawing is
            // ignored, so the frame is still finished.
            if (pointX < this.screenWidth / 2) {
              ResourceLoader.graphics.fillRect(lineX, lineY, this.screenWidth / 2, 3);
              this.smallFont.setPalette(0);
              drawSpriteText(ResourceLoader.getString(descId), this.smallFont, lineX + 1, lineY - 1, this.screenWidth * 4 / 9, 36);
            } else {
              ResourceLoader.graphics.fillRect(lineX - this.screenWidth / 2 + 3, lineY, this.screenWidth / 2, 3);
              this.smallFont.setPalette(0);
              drawSpriteText(ResourceLoader.getString(descId), this.smallFont, lineX - this.screenWidth / 2, lineY - 1, this.screenWidth / 2, 36);
            }
          } catch (Exception e) {
          }
          switch (this.confirmState) {
            case 0: 
              ResourceLoader.setClip(0, 0, this.screenWidth, this.screenHeight2);
              Image buffer = createBuffer(this.screenWidth, this.screenHeight2, 0, 144);
              ResourceLoader.graphics.drawImage(buffer, 0, 0, 0);

              // The theme sprite is built on first use through drawCell before it is painted.
              if (sprites[142 + this.themeIndex] == null) {
                drawCell(142 + this.themeIndex, 0, true, false);
              }
              sprites[142 + this.themeIndex].paintFrame(ResourceLoader.graphics, 0, -10, 0, 0);
              this.smallFont.setPalette(1);
              drawPanelItem(this.smallFont, 79 + this.themeIndex, 45, 54, 125, 10);
              this.smallFont.setPalette(0);

              break;

            case 1: 
              if ((this.introTimer != 0) && (this.confirmState == 1)) {
                // Each frame takes bannerHeight off introTimer; for example 30 and 10 reach zero
                // after three frames. It is then pinned to 0 and the state moves to 2.
                this.introTimer -= this.bannerHeight;
                if (this.introTimer <= 0) {
                  this.introTimer = 0;
                  this.confirmState = 2;
                }
              }
              break;
          }

          sprites[3].paintFrame(ResourceLoader.graphics, 33, 86, 120, 0);
          this.titleFont.measureText(ResourceLoader.getString(this.menuIds[this.menuCrtSelection]));
          int textWidth;
          // Titles wider than the box scroll through a clipped strip.
          if ((textWidth = SoundScript.getTextWidth()) > 156) {
            ResourceLoader.setClip(11, 29, 156, 14);
            ResourceLoader.graphics.setColor(1908787);
            ResourceLoader.graphics.fillRect(11, 29, 156, 14);
            // frameDelta builds up until 100 ms, then the title moves 3 pixels left and the timer
            // restarts, so scroll speed does not depend on frame rate.
            this.animTimer2 += this.frameDelta;
            if (this.animTimer2 >= 100L) {
              this.stateStartTime -= 3;

              this.animTimer2 = 0L;
            }
            // When the right side has scrolled far enough off, the offset jumps to +textWidth/2
            // and the title comes in again from the right.
            if (this.stateStartTime + this.screenWidth < -textWidth / 2) {
              this.stateStartTime = (textWidth / 2);
            }
          } else {
            // Short titles get offset -textWidth/2 and are drawn from screenWidth/2 with anchor 0,
            // which centres them.
            this.stateStartTime = (-textWidth / 2);
          }

          this.titleFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(this.menuIds[this.menuCrtSelection]), this.screenWidth / 2 + this.stateStartTime, 30, 0);
          ResourceLoader.setClip(0, 0, this.screenWidth, this.screenHeight2);

          if (this.confirmState != 0) {
            // After the overlay is gone, the second drawBars flag follows whether the selected
            // picture is unlocked.
            if (this.unlocked[this.menuCrtSelection]) {
              drawBars(false, true, true);
            } else {
              drawBars(false, false, true);
            }
          } else {
            drawBars(false, true, false);
          }

          break;

        case 9: 
          // Uses ResourceLoader.getScreenWidth and getScreenHeight where the other cases use the
          // screenWidth and screenHeight2 fields.
          sprites[1].paintFrame(ResourceLoader.graphics, 0, ResourceLoader.displayWidth / 2, 0, 0);
          sprites[1].paintFrame(ResourceLoader.graphics, 1, ResourceLoader.displayWidth / 2, ResourceLoader.displayHeight, 0);
          if (this.cursor.isFinished()) {
            if (this.actionConsumed) {
              this.menuSoftkeyAnim.draw();
            } else {
              this.buttonYes.draw();
            }
          } else {
            this.buttonYes.draw();
          }
          if ((this.buttonYes.isFinished()) && ((!this.cursor.isFinished()) || (!this.actionConsumed))) {
            drawHeading(31);
            drawItemList(this.menuIds, this.menuCrtSelection, 88, 54, 120, 17);
          }
          drawBars(false, true, true);
          break;

        case 10: 
          ResourceLoader.graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
          ResourceLoader.graphics.setColor(15129793);
          ResourceLoader.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight2);
          this.smallFont.setPalette(2);
          // Scrolling text: restart once every line has passed.
          if ((tickCounter += instanceCount) > 126 + (this.fontCurrent.getLineHeight() + this.fontCurrent.getLineGap()) * 103) {
            tickCounter = 0;
          }
          int wrappedWidth = 126 / (this.fontCurrent.getLineHeight() + this.fontCurrent.getLineGap()) + 1;
          int wrappedSkip;
          if (tickCounter > 126) {
            wrappedSkip = (tickCounter - 126) / (this.fontCurrent.getLineHeight() + this.fontCurrent.getLineGap());
          } else {
            wrappedSkip = 0;
          }
          if (wrappedSkip + wrappedWidth > 103) {
            wrappedWidth = 103 - wrappedSkip;
          }

          for (int pos = wrappedSkip; pos < wrappedSkip + wrappedWidth; pos++) {
            String lineText;
            String tempBase = lineText = ResourceLoader.getString(pos + 87);
            // Line index 2 has %V replaced by the MIDlet-Version application property. If the
            // marker is missing, the text is kept as it is.
            if (pos == 2) {
              String buildNumber = GloftMYCC.midlet.getAppProperty("MIDlet-Version");
              String variableKey = "%V";
              String replaceTarget = tempBase;
              String replaceTokenAlt = tempBase;
              int varIndex;
              if ((varIndex = replaceTarget.indexOf(variableKey)) < 0) {
                lineText = replaceTokenAlt;
              } else {
                StringBuffer replaceScratch;
                (replaceScratch = new StringBuffer(replaceTokenAlt)).delete(varIndex, varIndex + variableKey.length());
                replaceScratch.insert(varIndex, buildNumber);
                lineText = replaceScratch.toString();
              }
              tempBase = lineText;

              this.smallFont.setPalette(0);
            } else if (tempBase.indexOf("%B") >= 0) {
              tempBase = tempBase.substring(2, tempBase.length());
              this.smallFont.setPalette(0);
            } else if (tempBase.indexOf("%n") >= 0) {
              tempBase = " ";
            } else {
              this.smallFont.setPalette(1);
            }
            drawSpriteText(tempBase, this.smallFont, this.screenWidth >> 1, 186 - tickCounter + (this.fontCurrent.getLineHeight() + this.fontCurrent.getLineGap()) * pos, 174, 17);
          }

          sprites[3].paintFrame(ResourceLoader.graphics, 33, 86, 120, 0);
          ResourceLoader.graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
          this.titleFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(32), this.screenWidth >> 1, 36, 3);
          drawBars(false, false, true);
          break;

        case 11: 
          ResourceLoader.graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
          ResourceLoader.graphics.setColor(15129793);
          ResourceLoader.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight2);
          this.fontCurrent.setPalette(3);
          // The body text uses sharedCounter as line spacing. The spacing is set back to
          // sharedCounter - 3 right after, so other screens use the smaller value.
          this.fontCurrent.setLineGap(sharedCounter);

          frameCounter = this.fontCurrent.getLineGap();

          drawSpriteText(ResourceLoader.getString(216 + this.itemIndex), this.fontCurrent, this.screenWidth >> 1, creditsScrollY, 146, 17);

          this.fontCurrent.setLineGap(sharedCounter - 3);
          this.fontCurrent.setPalette(0);

          sprites[3].paintFrame(ResourceLoader.graphics, 32, 87, 120, 0);
          sprites[3].paintFrame(ResourceLoader.graphics, 33, 86, 120, 0);
          this.smallFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(this.itemIds[this.itemIndex]), this.screenWidth >> 1, 36, 3);
          ResourceLoader.graphics.setColor(10952485);
          ResourceLoader.graphics.drawLine(165, 65, 165, 179);
          ResourceLoader.graphics.setColor(6160387);
          ResourceLoader.graphics.drawLine(166, 65, 166, 179);

          // Scroll bar handle follows the text position.
          int highlightY;
          // Maps the text scroll onto the 114-pixel track from y 65 to 179. With menuY at 65 the
          // handle is at 65; when menuY has moved up by the text height minus 114, the handle
          // reaches 179. Higher values are clamped to 179.
          if ((highlightY = 65 + (114 * (65 - creditsScrollY)) / ((sharedCounter + frameCounter) * labelWidth - 114)) >= 179) {
            highlightY = 179;
          }
          sprites[3].paintFrame(ResourceLoader.graphics, 26, 165, highlightY, 0);
          drawBars(false, false, true);
          break;

        case 12: 
          // Only a full redraw resets the focus to the second option and moves the cursor left of
          // its text, one row height below row 0. Later frames keep the cursor where input left
          // it.
          if (ResourceLoader.repaintFlag) {
            this.focusIndex = 1;

            this.menuFont.measureText(ResourceLoader.getString(4));
            this.cursor.setPosition((this.screenWidth >> 1) - 11 - (SoundScript.getTextWidth() >> 1), 128 + (this.focusIndex + 1) * (this.menuFont.getLineHeight() + this.menuFont.getLineGap()));
          }

          sprites[3].paintFrame(ResourceLoader.graphics, 27, this.screenWidth >> 1, 76, 0);
          this.menuFont.setPalette(0);
          this.menuFont.drawString(ResourceLoader.graphics, this.label, this.screenWidth >> 1, 103, 17);
          int cursorYBase = 128;
          int cursorSpacing = this.menuFont.getLineHeight() + this.menuFont.getLineGap();
          // The focused option is drawn with palette 1. Row 0 is at y 134, and row 1 is one font
          // line height plus spacing lower.
          this.menuFont.setPalette(this.focusIndex == 0 ? 1 : 0);
          this.menuFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(3), this.screenWidth >> 1, cursorYBase + 6, 17);
          cursorYBase += cursorSpacing;
          this.menuFont.setPalette(this.focusIndex == 0 ? 0 : 1);
          this.menuFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(4), this.screenWidth >> 1, cursorYBase + 6, 17);
          this.menuFont.setPalette(0);
          this.cursor.draw();
          drawBars(false, true, false);

          break;

        case 13: 
          showTitledScreen(12, 36);
          drawBars(false, false, true);
          break;

        case 14: 
          ResourceLoader.graphics.setColor(0);
          ResourceLoader.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight2);
          this.smallFont.measureText(ResourceLoader.getString(35));
          int dhY = this.smallFont.getLineHeight();
          // The backing strip is one font height times labelWidth + 1 high, drawn centred behind
          // the centred message. With anchor 3, drawImage centres it horizontally and vertically.
          Image disasterHeartImage = createBuffer(this.screenWidth, dhY * (labelWidth + 1), 0, 190);
          ResourceLoader.graphics.drawImage(disasterHeartImage, this.screenWidth >> 1, this.screenHeight2 >> 1, 3);
          drawSpriteText(ResourceLoader.getString(35), this.smallFont, this.screenWidth >> 1, this.screenHeight2 >> 1, 174, 3);
          drawBars(false, true, false);
          break;

        default:
          break;
      }
    }
  }

  /**
   * Draws the shared button header, then the heading and list once the Yes animation has finished.
   * Screen 1 uses heading 26 and the other callers heading 28; the list fills 105 pixels from y
   * 49.
   */
  private void showMainMenu() {
    if (this.cursor.isFinished()) {
      if (this.actionConsumed) {
        this.menuSoftkeyAnim.draw();
      } else {
        this.buttonYes.draw();
      }
    } else {
      this.buttonYes.draw();
    }
    if ((this.buttonYes.isFinished()) && ((!this.cursor.isFinished()) || (!this.actionConsumed))) {
      int headingId = 28;
      if (this.menuState == 1) {
        headingId = 26;
      }
      drawHeading(headingId);
      drawItemList(this.menuIds, this.menuCrtSelection, 88, 49, 105, 17);
    }
  }

  /**
   * Paints a plain screen with body text at the shared menuY scroll position, the frame sprites
   * and an upper-cased title centred at y 36. sprites[3] is loaded on first use.
   */
  private void showTitledScreen(int titleId, int messageId) {
    ResourceLoader.graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
    ResourceLoader.graphics.setColor(15129793);
    ResourceLoader.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight2);
    this.fontCurrent.setPalette(3);
    drawSpriteText(ResourceLoader.getString(messageId), this.fontCurrent, this.screenWidth >> 1, creditsScrollY, 146, 17);
    this.fontCurrent.setPalette(0);

    if (sprites[3] == null) {
      drawCell(3, 0, true, false);
    }
    sprites[3].paintFrame(ResourceLoader.graphics, 32, 87, 120, 0);
    sprites[3].paintFrame(ResourceLoader.graphics, 33, 86, 120, 0);
    this.titleFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(titleId).toUpperCase(), this.screenWidth >> 1, 36, 3);
  }

  private void drawHeading(int messageId) {
    this.titleFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(messageId), this.screenWidth >> 1, 31, 17);
  }

  /**
   * Rows share onPixelHeight evenly by array length; for example 105/7 gives 15 pixels a row. Only
   * the first itemCount - 1 rows are drawn as text, so itemCount must be between 1 and the array
   * length. The last row is the pixel strip or the cursor.
   */
  private void drawItemList(int [] itemsToCopy, int currentSelected, int x, int y, int onPixelHeight, int flags) {
    if (itemsToCopy != null) {
      if (itemsToCopy.length > 0) {
        int lineHeightPx = onPixelHeight / itemsToCopy.length;

        for (int s = 0; s < this.fadeItemIndex - 1; s++) {
          // Rows holding -1 draw nothing but still move y down, which leaves a blank gap.
          if (itemsToCopy[s] != -1) {
            // In screen 0, id 28 adds a 5-pixel gap above its row; the same gap is applied to the
            // final row below.
            if ((this.menuState == 0) && (itemsToCopy[s] == 28)) {
              y += 5;
            }
            if (s == currentSelected) {
              this.fontActive.setPalette(1);
              this.fontActive.measureText(ResourceLoader.getString(itemsToCopy[s]));

              // The cursor goes 3 pixels left of the selected text, which is centred near x 88,
              // and just below its measured height. This is why updateStringSize comes first.
              this.cursor.setPosition(88 - (SoundScript.getTextWidth() >> 1) - 3, y + SoundScript.getTextHeight() + 1);
            } else if ((itemsToCopy[s] == 29) || (itemsToCopy[s] == 30)) {
              // Ids 29 and 30 try palette 4 and fall back to palette 2 if setting it throws.
              try {
                this.fontActive.setPalette(4);
              } catch (Exception localException) {
                this.fontActive.setPalette(2);
              }
            } else {
              this.fontActive.setPalette(0);
            }
            // Rows past bufferHead are greyed with palette 2 whenever both hasMoreAbove and
            // listArmed are set. This overrides the palettes chosen above, including the selected
            // row's.
            if ((s > this.bufferHead) && (this.hasMoreAbove) && (this.resourceLocked)) {
              this.fontActive.setPalette(2);
            }
            this.fontActive.drawString(ResourceLoader.graphics, ResourceLoader.getString(itemsToCopy[s]), 89, y + 1, 17);
            if (this.menuState == 0) {
              // The icon image is loaded on first use; the Settings icons for ids 29 and 30 are
              // drawn at x 145 only on screen 0.
              if (imageCache[1] == null) {
                loadImage(1, false);
              }
              this.fontActive.measureText(ResourceLoader.getString(itemsToCopy[s]));
              if ((Overlay.isPrimaryLinkShown()) && (itemsToCopy[s] == 29)) {
                Overlay.drawIcon(ResourceLoader.graphics, imageCache[1], 145, y + 4, 20);
              }
              if ((Overlay.isSecondaryLinkShown()) && (itemsToCopy[s] == 30)) {
                Overlay.drawIcon(ResourceLoader.graphics, imageCache[1], 145, y + 4, 20);
              }
            }
          }
          y += lineHeightPx;
        }
        if (!this.fadeFinished) {
          if ((this.menuState == 0) && (itemsToCopy[(this.fadeItemIndex - 1)] == 28)) {
            y += 5;
          }
          // Draws the 146×13 pixel strip from cellValues2 with alpha at x 16, just below the last
          // text row.
          ResourceLoader.graphics.drawRGB(this.fadePixels, 0, 146, 16, y + 1, 146, 13, true);
        } else {
          this.cursor.draw();
        }
      }
    }
  }

  private void drawWheel() {
    sprites[184 + this.themeIndex].paintFrame(ResourceLoader.graphics, 0, 0, 0, 0);
    // While comboCount is 1 the wheel turns one slot (360/n degrees) every 250 ms, and gridCols
    // gives direction and size. With n = 6, gridCols 1 and a 50 ms frame: 1*360/6*50/250 = 12
    // degrees a frame.
    if (this.comboCount == 1) {
      this.hitCount += this.gridCols * 360 / this.menuIds.length * ResourceLoader.frameDelta / 250;
    }

    // Once the turn passes one slot angle, the angle, the combo flag and gridCols are all cleared.
    // The turn ends without the selection being changed here.
    if (ResourceLoader.abs(this.hitCount) > 360 / this.menuIds.length) {
      this.hitCount = 0;
      this.comboCount = 0;
      this.gridCols = 0;
    }

    // Place the entries on an ellipse, then sort them by depth so the front ones draw last.
    int [][]positions = new int[4][this.menuIds.length];
    for (int slot = 0; slot < this.menuIds.length; slot++) {
      // Slot s shows entry (frameCount + s) mod n, so the selected entry sits in slot 0, at angle
      // 0 plus the current turn.
      int ft = (this.menuCrtSelection + slot) % this.menuIds.length;
      int cp = (slot * 360 / this.menuIds.length + this.hitCount) % 360;

      // Degrees are scaled to the trig table's fixed-point range of 1 << angleShift units per full
      // turn. The ellipse is 70 pixels wide on each side and 12 high, centred at an eighth of the
      // screen height.
      int angle = ResourceLoader.angleIndex(cp);
      positions[0][ft] = (this.screenWidth / 2 + ResourceLoader.fromFixed(70 * ResourceLoader.cos(angle)));
      positions[1][ft] = (this.screenHeight2 / 8 + ResourceLoader.fromFixed(12 * ResourceLoader.sin(angle)));
      positions[2][ft] = positions[1][ft];
      positions[3][ft] = ft;
    }
    // A selection sort on y, ascending. Entries higher on screen come first and are drawn first,
    // so the lower, nearer cards cover them.
    for (int first = 0; first < this.menuIds.length; first++) {
      int depth = positions[2][first];
      int entry = positions[3][first];
      for (int other = first + 1; other < this.menuIds.length; other++) {
        if (positions[2][other] < depth) {
          positions[2][first] = positions[2][other];
          positions[3][first] = positions[3][other];
          positions[2][other] = depth;
          positions[3][other] = entry;
          depth = positions[2][first];
          entry = positions[3][first];
        }
      }
    }
    for (int i = 0; i < this.menuIds.length; i++) {
      sprites[3].paintFrame(ResourceLoader.graphics, 34, positions[0][positions[3][i]], positions[1][positions[3][i]], 0);
      sprites[65].paintFrame(ResourceLoader.graphics, 0, positions[0][positions[3][i]], positions[1][positions[3][i]] + 53, 0);
      // Adding gridCols and n before the modulo moves the pictures by the turn direction and keeps
      // the index non-negative when gridCols is -1.
      sprites[177 + this.themeIndex].paintFrame(ResourceLoader.graphics, (positions[3][i] + this.gridCols + this.menuIds.length) % this.menuIds.length, positions[0][positions[3][i]], positions[1][positions[3][i]] + 53, 0);
      // Entries whose shifted index is above the theme limit in bitmaskArray show only
      // pointerImage. The others show rating icons and a best score.
      if ((positions[3][i] + this.gridCols + this.menuIds.length) % this.menuIds.length > bitmaskArray[this.selectedGroup]) {
        ResourceLoader.graphics.drawImage(this.pointerImage, positions[0][positions[3][i]] - this.pointerImage.getWidth() / 2, positions[1][positions[3][i]], 0);
      } else {
        this.smallFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(212), positions[0][positions[3][i]] + -53 + 5, positions[1][positions[3][i]] + 87, 20);
        SoundScript countSprite = sprites[64];
        int countWidth = countSprite.getCellX(0);
        int countHeight = countSprite.getCellY(0);
        int iconX = positions[0][positions[3][i]] + 53 - countWidth - 2;
        // Subtraction comes before the shift, so the icons sit centred in the text line:
        // (lineHeight - iconHeight) / 2.
        int offY = this.smallFont.getLineHeight() - countHeight >> 1;
        for (int j = 0; j < this.dropFlags[(positions[3][i] + this.gridCols + this.menuIds.length) % this.menuIds.length]; j++) {
          countSprite.paintFrame(ResourceLoader.graphics, 0, iconX, positions[1][positions[3][i]] + 87 + offY, 0);
          // Icons are drawn right to left and each overlaps the previous one by one pixel.
          iconX -= (countWidth - 1);
        }
        this.smallFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(213), positions[0][positions[3][i]] + -53 + 5, positions[1][positions[3][i]] + 98, 20);
        // cellRows values are offset by 12 to index bestScores, so they must be at least 12.
        int bestScore = this.bestScores[(this.menuLinks[((positions[3][i] + this.gridCols + this.menuIds.length) % this.menuIds.length)] - 12)];
        this.smallFont.drawString(ResourceLoader.graphics, "" + bestScore, positions[0][positions[3][i]] + 53 - 5, positions[1][positions[3][i]] + 98, 24);
      }
      sprites[3].paintFrame(ResourceLoader.graphics, 35, positions[0][positions[3][i]], positions[1][positions[3][i]], 0);
    }
    ResourceLoader.graphics.drawImage(this.counterImage, 0, 0, 0);
    drawSpriteText(ResourceLoader.getString(191), this.menuFont, this.screenWidth >> 1, 7, 150, 3);
    drawPanelItem(this.smallFont, this.menuIds[this.menuCrtSelection], 50, 150, 125, 10);
    sprites[142 + this.themeIndex].paintFrame(ResourceLoader.graphics, 0, -8, 45, 0);
  }

  /**
   * Counts runs of equal adjacent values; for {1,1,2,2,2,3} the result is 3. The start value -1
   * means a leading -1 is not counted as a new run.
   */
  private int countGroups() {
    int rv = 0;
    int answerSoFar = -1;
    for (int i = 0; i < this.gradeCodes.length; i++) {
      if (answerSoFar != this.gradeCodes[i]) {
        answerSoFar = this.gradeCodes[i];
        rv++;
      }
    }

    return rv;
  }

  /**
   * Returns the zero-based run that holds levelIndex. In {1,1,2,2,2,3} with levelIndex 3, two runs
   * have started by i = 3, so the result is 1. If levelIndex is past the end the last run is
   * returned, and an empty array gives -1.
   */
  private int currentGroupIndex() {
    int rv = 0;
    int answerSoFar = -1;
    for (int i = 0; i < this.gradeCodes.length; i++) {
      if (answerSoFar != this.gradeCodes[i]) {
        answerSoFar = this.gradeCodes[i];
        rv++;
      }
      if (i == this.levelIndex) {
        break;
      }
    }

    return rv - 1;
  }

/**
    * Runs a per-frame phase machine for a chain of minigame stages. The phases are an intro and a
    * stage map (0–2), a per-minigame start check (3), and live play (4), which grades progress at
    * intervals and writes a five-slot result entry per level when the round ends. After that come
    * result and reward screens (5–8), a two-option confirmation (9–10), and a pause menu with a help
    * screen (11–12). updateState polls one key per call, runs the current phase, and may then divert
    * to the pause menu; handleSoftKey does the same diversion when nextState is 30. The shared cursor
    * is phase, and gridWidth remembers where to go back after pausing. changeState2 turns a menu
    * action code into a phase change, a stage restart or a hand-off through ResourceLoader.nextState.
    */

    /**
     * Runs one frame. It reads a key and passes it to handleStateInput, then acts on phase. After
     * the switch, key 18 opens the pause menu, except in phases 1, 6, 7, 8, 11 and 12.
     */
    private void updateState() {
        // Only values above 0 count as a press in the branches below.
        int key = ResourceLoader.lastKeyCode();
        this.handleStateInput(key);
        switch (this.phase) {
            // Intro. While handleStateInput returns false and isActionPending is set, the screen
            // keeps painting. Otherwise the stage moves to phase 2.
            case 0:
                if (!this.handleStateInput(key) && this.isActionPending) {
                    isMuted = false;
                    this.paintScreen(false, true, false);
                } else {
                    // Auto mode applies only while the stage cannot be exited yet, this minigame
                    // has no counted attempt, and flagE is set.
                    if (!this.canExit && attempts[this.minigameId] < 1 && this.flagE) {
                        this.autoMode = true;
                    }

                    // Flushing here keeps the key that ended the intro from reaching the next
                    // phase.
                    ResourceLoader.flushInput();
                    this.phase = 2;
                    this.setState(1);
                    this.isActionPending = false;
                }
                break;
            // Stage map screen; key 5 goes back to the intro and resets barCount and animTimer2.
            case 1: {
                if (key == 5) {
                    this.phase = 0;
                    ResourceLoader.flushInput();
                    this.barCount = 0;
                    this.animTimer2 = 0L;
                    break;
                }

                // Clears the screen to colour 0, then draws frame 30 of sprite 3 centred near the
                // top as the panel.
                ResourceLoader.graphics.setColor(0);
                ResourceLoader.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight2);
                this.smallFont.setPalette(0);
                sprites[3].paintFrame(ResourceLoader.graphics, 30, this.screenWidth >> 1, 30, 0);

                // find the deepest row holding the current node
                int selectedRow;
                // Scans rows from the last index down to 0 and stops at the first row that holds
                // the current node. If no row matches, selectedRow ends at -1.
                for (selectedRow = this.levelRows - 1; selectedRow >= 0; --selectedRow) {
                    boolean found = false;

                    // The inner loop has no length bound, so every row must end with a 0 entry.
                    for (int pressed = 0; this.levelMap[selectedRow][pressed] != 0; ++pressed) {
                        if (this.currentGroupIndex() == this.levelMap[selectedRow][pressed] - 1) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }
                }

                // Rows are laid out as columns 65 pixels apart, starting at x 32. With two rows or
                // fewer, the first column is centred instead.
                int rowX = 32;
                if (this.levelRows <= 2) {
                    rowX = (this.screenWidth - 65) / 2;
                }

                // Shifts the layout left by whole columns until the selected row's column is
                // within 10 pixels of the right edge. Example: screenWidth 176, levelRows 4,
                // selectedRow 0 gives 32 + 195 = 227 > 166, so rowX goes to -33 and then 162 stops
                // the loop.
                while (rowX + (this.levelRows - 1 - selectedRow) * 65 > this.screenWidth - 10) {
                    rowX -= 65;
                }
                int clipWidth = sprites[3].getCellX(30);
                // The clip is frame 30's width, centred, so columns pushed off the panel are cut.
                ResourceLoader.graphics.setClip((this.screenWidth - clipWidth) / 2, 0, clipWidth, this.screenHeight2);

                // Row levelRows - 1 is drawn leftmost and each lower index one column further
                // right.
                for (int rowY = this.levelRows - 1; rowY >= 0; --rowY) {
                    int colCount;
                    // Counts the entries before the 0 terminator.
                    for (colCount = 0; this.levelMap[rowY][colCount] != 0; ++colCount) {
                    }

                    for (int colX = 0; colX < colCount; ++colX) {
                        // Nodes in a column are 28 pixels apart and centred on y 135. Example:
                        // with 3 nodes, colX 0, 1, 2 land at y 93, 121 and 149.
                        this.backgroundSprite.paintFrame(ResourceLoader.graphics, 0, rowX, ((colX << 1) - colCount) * 28 / 2 + 135, 0);
                        int entity;
                        // The current node cycles through its frames, advancing every two ticks;
                        // other nodes use the plain draw call.
                        if (this.currentGroupIndex() == this.levelMap[rowY][colX] - 1) {
                            entity = ResourceLoader.frameTick / 2 % this.blockSprites[this.levelMap[rowY][colX] - 1].getCellAttr(0);
                            this.blockSprites[this.levelMap[rowY][colX] - 1].drawCell(ResourceLoader.graphics, 0, entity, rowX, ((colX << 1) - colCount) * 28 / 2 + 135, 0, 0, 0);
                        } else {
                            this.blockSprites[this.levelMap[rowY][colX] - 1].paintFrame(ResourceLoader.graphics, 0, rowX, ((colX << 1) - colCount) * 28 / 2 + 135, 0);
                        }

                        // The link starts 10 pixels right of and 10 above the node and ends 45
                        // pixels right of that start, which reaches into the next column.
                        entity = rowX + 10;
                        int y = ((colX << 1) - colCount) * 28 / 2 + 135 - 10;
                        int endX = entity + 65 - 20;

                        int pair;
                        // Finds this node's pair by matching its id. The loop has no bound, so
                        // every id in levelMap must appear as a first byte in levelPairs.
                        for (pair = 0; this.levelMap[rowY][colX] != this.levelBytes[pair << 1]; ++pair) {
                        }

                        // draw the link to the parent node in the previous row
                        if (this.levelBytes[(pair << 1) + 1] > 0) {
                            int tx;
                            // Finds the parent's column in the previous row. rowY - 1 is read, so
                            // only rows after row 0 may have a positive parent.
                            for (tx = 0; tx < this.levelMap[rowY - 1].length && this.levelMap[rowY - 1][tx] != this.levelBytes[(pair << 1) + 1]; ++tx) {
                            }

                            int prevCount;
                            for (prevCount = 0; this.levelMap[rowY - 1][prevCount] > 0; ++prevCount) {
                            }

                            // The end point takes the parent's vertical position with the same
                            // 28-pixel spacing as the nodes.
                            int endY = ((tx << 1) - prevCount) * 28 / 2 + 135 - 10;
                            // One dot per 8 pixels of length. Example: dx 45 and dy 28 give
                            // sqrt(2809) = 53, so 6 dots. A link shorter than 8 pixels draws no
                            // dots, only the end mark.
                            int steps = ResourceLoader.sqrt((endX - entity) * (endX - entity) + (endY - y) * (endY - y)) / 8;

                            for (int step = 0; step < steps; ++step) {
                                // Step sizes are truncated integer quotients, so the last dot can
                                // fall short of the end mark drawn after the loop.
                                this.backgroundSprite.paintFrame(ResourceLoader.graphics, 2, entity + (endX - entity) / steps * step, y + (endY - y) / steps * step, 0);
                            }

                            this.backgroundSprite.paintFrame(ResourceLoader.graphics, 3, endX, endY, 0);
                        }
                    }

                    // Moves to the next column for the next row.
                    rowX += 65;
                }

                // Restores the full-screen clip so the text below is not cut to the panel.
                ResourceLoader.graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
                // The title text id is itemIds[itemIndex] - 46 + 242; for example, item id 47
                // gives text 243.
                this.smallFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(this.itemIds[this.itemIndex] - 46 + 242), this.screenWidth >> 1, 3, 17);
                this.drawSpriteText(ResourceLoader.getString(this.levelData[this.levelIndex][1]), this.smallFont, this.screenWidth >> 1, 32, 140, 17);
                // The prompt (text 7) shows while tick % 8 is 5, 6 or 7, so it blinks.
                if (ResourceLoader.frameTick % 8 > 4 && this.phase != 10) {
                    this.smallFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(7), this.screenWidth >> 1, 186, 3);
                }
                break;
            }
            // Waits for handleStateInput to return true, then enters the start check with
            // setState(2).
            case 2:
                if (!this.handleStateInput(key)) {
                    this.updateMinigame(0);
                    this.paintScreen(false, true, false);
                } else {
                    this.phase = 3;
                    this.setState(2);
                }
                break;
            case 3: {
                boolean ok;
                // In auto mode the attempt count for this minigame is raised and capped at 1, and
                // play starts at once.
                if (this.autoMode) {
                    attempts[this.minigameId]++;
                    if (attempts[this.minigameId] >= 1) {
                        attempts[this.minigameId] = 1;
                    }

                    this.isBusy = true;
                    this.scoreTotal = 0;
                    ok = true;
                } else {
                    switch (this.minigameId) {
                        case 0:
                            ok = this.isCleared;
                            break;
                        case 2:
                            ok = this.pickCount == 2;
                            break;
                        case 4:
                            // Minigame 4 starts on any of these eight key codes.
                            ok = key == 1 || key == 8 || key == 2 || key == 14 || key == 3 || key == 10 || key == 4 || key == 12;
                            break;
                        case 7:
                            // Minigame 7 uses those keys in level modes 0, 2 and 3; in other modes
                            // it waits for isRewarded.
                            int levelMode = this.getLevelMode(this.levelIndex);
                            if (levelMode != 0 && levelMode != 2 && levelMode != 3) {
                                ok = this.isRewarded;
                            } else {
                                ok = key == 1 || key == 8 || key == 2 || key == 14 || key == 3 || key == 10 || key == 4 || key == 12;
                            }
                            break;
                        case 8:
                            ok = ResourceLoader.isKeyDown(3) || ResourceLoader.isKeyDown(8);
                            break;
                        case 10:
                            ok = true;
                            break;
                        case 12:
                            ok = this.distance == 0;
                            break;
                        case 14:
                            ok = this.levelPhase == 1;
                            break;
                        case 15:
                            ok = ResourceLoader.isKeyPressed(1) || ResourceLoader.isKeyPressed(8);
                            break;
                        case 16:
                            ok = true;
                            break;
                        case 17:
                            ok = true;
                            break;
                        case 18:
                            ok = ResourceLoader.isKeyPressed(1) || ResourceLoader.isKeyPressed(8) || ResourceLoader.isKeyPressed(14) || ResourceLoader.isKeyPressed(2);
                            break;
                        case 19:
                            ok = true;
                            break;
                        // Minigames not listed start while key 5 is held.
                        default:
                            ok = ResourceLoader.isKeyDown(5);
                            break;
                    }
                }

                // Starting play consumes the key and resumes the timer before switching to phase
                // 4.
                if (ok) {
                    this.updateMinigame(key);
                    this.resumeTimer();
                    this.setState(2);
                    this.phase = 4;
                    break;
                }

                // Before the start condition holds, the minigame still steps its animation and
                // paints each frame.
                this.handleStateInput(key);
                this.updateMinigame(key);
                this.updateScroll();
                this.paintScreen(false, true, false);
                break;
            }
            // A true result from consumeKey ends the round and falls through to the grading below;
            // false keeps play going.
            case 4: {
                if (!this.updateMinigame(key)) {
                    // Evaluation runs once elapsedTime reaches coinCount, and then coinCount moves
                    // one interval further on.
                    if (this.checkInterval != -1 && this.elapsedTime >= this.coinCount) {
                        int progress;
                        switch (this.minigameId) {
                            case 0: {
                                // Compares the count against a linear pace over the board.
                                // Example: 80 cells at elapsedTime 30 of totalUnits 60 expect 40,
                                // and enemyCount 34 gives ratio 85, so progress 2.
                                int cells = this.boardRows * this.boardCols;
                                int expected = (int) ((long) (cells * this.elapsedTime) / this.compareTime);
                                int ratio = this.enemyCount * 100 / expected;
                                progress = ratio > 75 ? 2 : ratio > 50 ? 1 : 0;
                                break;
                            }
                            case 1: {
                                // Scales the percent by totalUnits / elapsedTime, so 40% done at
                                // half time reads as 80 (above 75, so 2). This minigame's middle
                                // band starts above 65.
                                int ratio = this.getCompletionPercent() * this.compareTime / this.elapsedTime;
                                progress = ratio > 75 ? 2 : ratio > 65 ? 1 : 0;
                                break;
                            }
                            case 2:
                                progress = 0;
                                break;
                            case 3:
                                progress = 0;
                                break;
                            case 4:
                                // Progress is 1 only while bestScore is under 5000.
                                progress = this.bestScore < 5000 ? 1 : 0;
                                break;
                            case 5: {
                                int ratio = this.getFilledPercent() * this.compareTime / this.elapsedTime;
                                progress = ratio > 75 ? 2 : ratio > 50 ? 1 : 0;
                                break;
                            }
                            case 6:
                                progress = 0;
                                break;
                            case 7: {
                                int lm = this.getLevelMode(this.levelIndex);
                                // Progress is 1 only in level modes 0, 2 and 3 while missCount2 is
                                // below missLimit.
                                progress = lm != 0 && lm != 2 && lm != 3 || this.missCount2 >= this.missLimit ? 0 : 1;
                                break;
                            }
                            case 8: {
                                int ratio = this.getFillPercent() * this.compareTime / this.elapsedTime;
                                // From here on the bands include their bounds (>= 75, >= 50),
                                // unlike the strict cases above.
                                progress = ratio >= 75 ? 2 : ratio >= 50 ? 1 : 0;
                                break;
                            }
                            case 9: {
                                // Divides hits first, then applies the time scale. Example: 6 of
                                // 10 hits at half time gives 60 * 2 = 120, so progress 2.
                                int ratio = this.currentScore * 100 / this.lastPushTime * this.compareTime / this.elapsedTime;
                                progress = ratio >= 75 ? 2 : ratio >= 50 ? 1 : 0;
                                break;
                            }
                            case 10:
                                progress = 0;
                                break;
                            case 11:
                                progress = 0;
                                break;
                            case 12:
                                progress = 0;
                                break;
                            case 13: {
                                // Energy is read out of 400. Example: energy 200 at elapsedTime 50
                                // of totalUnits 100 gives 100, so progress 2.
                                int ratio = this.energy * this.compareTime * 100 / 400 / this.elapsedTime;
                                progress = ratio >= 75 ? 2 : ratio >= 50 ? 1 : 0;
                                break;
                            }
                            case 14:
                                progress = 0;
                                break;
                            case 15: {
                                int ratio = this.pulsePercent() * this.compareTime / this.elapsedTime;
                                progress = ratio >= 75 ? 2 : ratio >= 50 ? 1 : 0;
                                break;
                            }
                            case 16:
                                progress = 0;
                                break;
                            case 17:
                                progress = 1;
                                break;
                            case 18: {
                                // Minigame 18's percent is used as is, with no time scaling.
                                int ratio = this.getProgressPercent();
                                progress = ratio >= 75 ? 2 : ratio >= 50 ? 1 : 0;
                                break;
                            }
                            case 19:
                                progress = 0;
                                break;
                            default:
                                new StringBuffer().append("This minigame (id: ").append(this.minigameId).append(" does not have evaluate progress function");
                                progress = 0;
                                break;
                        }

                        // Passes the progress level, 0 to 2, together with evalBase.
                        this.startMessageForCode(progress, this.frame);
                        this.coinCount = this.elapsedTime + this.checkInterval;
                    }

                    // Each play frame steps the animation, calls handleStateInput with no key and
                    // repaints.
                    this.updateScroll();
                    this.handleStateInput(0);
                    this.paintScreen(false, true, false);
                    break;
                }

                // Auto mode ends the round by resetting the run flags and restarting the same
                // stage through phase 0, the same steps as changeState2(3).
                if (this.autoMode) {
                    this.isBusy = false;
                    this.canExit = true;
                    this.reverseX = false;
                    this.reverseY = false;
                    this.pathIndex = 0;
                    this.scoreTotal = 0;
                    this.phase = 0;
                    this.setState(0);
                    this.cancelled = false;
                    int lm = this.getLevelMode(this.levelIndex);
                    // uninitStage is skipped only when the level mode is 2 and the grade code is
                    // 7; initState always runs.
                    if (lm != 2 || this.gradeCodes[this.levelIndex] != 7) {
                        this.uninitStage(this.gradeCodes[this.levelIndex], this.levelData[this.levelIndex][0]);
                    }

                    this.initState(this.gradeCodes[this.levelIndex], this.levelData[this.levelIndex][0]);
                    this.playLevelSound(this.countGroups(), this.currentGroupIndex());
                    this.autoMode = false;
                    break;
                }

                // each result entry: text id, extra id, percent, reserved, grade
                int base = this.levelIndex * 5;
                // This path writes full marks: 100 percent and grade 2.
                if (this.cheatActive) {
                    this.itemWeights[base] = this.levelData[this.levelIndex][1];
                    this.itemWeights[base + 1] = -1;
                    this.itemWeights[base + 2] = 100;
                    this.itemWeights[base + 3] = 0;
                    this.itemWeights[base + 4] = 2;
                } else {
                    switch (this.minigameId) {
                        case 0: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.computeScore();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            // Grades are >= 90 for 2, >= 70 for 1, >= 50 for 0, and -1 below that;
                            // for example, 75 gives 1.
                            this.itemWeights[base + 4] = (percent = this.computeScore()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 1: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getCompletionPercent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getCompletionPercent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 2: {
                            int percent = this.getMatchPercent();
                            int grade;
                            if (percent >= 90) {
                                grade = 2;
                            } else if (percent >= 70) {
                                grade = 1;
                            } else if (percent >= 50) {
                                // In the 50–69 band, minigame 2 gets grade 0 only when
                                // hitRecord[0] is -1; otherwise it fails.
                                if (this.hitRecord[0] == -1) {
                                    grade = 0;
                                } else {
                                    grade = -1;
                                }
                            } else {
                                grade = -1;
                            }
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = percent;
                            this.itemWeights[base + 3] = 0;
                            this.itemWeights[base + 4] = grade;
                            break;
                        }
                        case 3: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getHitRatio();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getHitRatio()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 4: {
                            // Slot 2 stores the first call's value, and the grade comes from a
                            // second call.
                            int score = this.getProgressPercent2();
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = score;
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getProgressPercent2()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 5: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getFilledPercent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getFilledPercent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 6:
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getScorePercent();
                            this.itemWeights[base + 3] = 0;
                            // Minigame 6 takes its grade from getMinigame6Grade instead of the
                            // percent bands.
                            this.itemWeights[base + 4] = this.getStarRating();
                            break;
                        case 7: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            // Level modes 0, 2 and 3 grade by getMinigame7Percent. Mode 1 grades
                            // like minigame 6, and any other mode leaves slots 1 to 4 as they
                            // were.
                            switch (this.getLevelMode(this.levelIndex)) {
                                case 0:
                                case 2:
                                case 3: {
                                    this.itemWeights[base + 1] = -1;
                                    this.itemWeights[base + 2] = this.getMinigame7Percent();
                                    this.itemWeights[base + 3] = 0;
                                    int percent = 0;
                                    switch (this.getLevelMode(this.levelIndex)) {
                                        case 0:
                                        case 2:
                                        case 3:
                                            percent = this.getMinigame7Percent();
                                            break;
                                        case 1:
                                            percent = this.getScorePercent();
                                            break;
                                        default:
                                            break;
                                    }
                                    this.itemWeights[base + 4] = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                                    break;
                                }
                                case 1:
                                    this.itemWeights[base + 1] = -1;
                                    this.itemWeights[base + 2] = this.getScorePercent();
                                    this.itemWeights[base + 3] = 0;
                                    this.itemWeights[base + 4] = this.getStarRating();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 8: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getFillPercent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getFillPercent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 9: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getProgressPercent4();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getProgressPercent4()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 10: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getMinigame10Percent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getMinigame10Percent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 11: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getTowerProgress();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getTowerProgress()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 12: {
                            int percent = this.getSpawnProgress();
                            int grade = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = percent;
                            this.itemWeights[base + 3] = 0;
                            this.itemWeights[base + 4] = grade;
                            break;
                        }
                        case 13: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.progressPercent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.progressPercent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 14: {
                            int percent = this.rewardAverage();
                            int grade = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = percent;
                            this.itemWeights[base + 3] = 0;
                            this.itemWeights[base + 4] = grade;
                            break;
                        }
                        case 15: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.pulsePercent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.pulsePercent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 16: {
                            int percent = this.progressRatio();
                            int grade = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = percent;
                            this.itemWeights[base + 3] = 0;
                            this.itemWeights[base + 4] = grade;
                            break;
                        }
                        case 17: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.computeRate();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.computeRate()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 18: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getProgressPercent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getProgressPercent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 19: {
                            // Percent falls as the path index grows. lastPathIndex is incremented
                            // and kept. Example: entryCount 11 and lastPathIndex 2 give 100 - 3 *
                            // 100 / 10 = 70, so grade 1.
                            int divisor = this.entryCount - 1;
                            int percent = this.gaugeDelta == 0 ? 100 : 100 - ++this.gaugeDelta * 100 / divisor;
                            int grade = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = percent;
                            this.itemWeights[base + 3] = 0;
                            this.itemWeights[base + 4] = grade;
                            break;
                        }
                        default:
                            new StringBuffer().append("This minigame (id: ").append(this.minigameId).append(" does not have get_result function");
                            break;
                    }
                }

                // Reads the grade just written for this level and stores it for the current item.
                int resultGrade = this.itemWeights[this.levelIndex * 5 + 4];
                this.saveBuffer[this.itemIndex] = (byte) resultGrade;
                this.flagBlink2 = true;
                // Offsets the grade's text id by 137, so gradeTextId 13 gives caption 150.
                this.captionId = this.gradeTextId(this.itemWeights[this.levelIndex * 5 + 4]) - 12 + 149;
                ResourceLoader.flushInput();
                this.needsRedraw2 = true;
                // When the next level has the same grade code, the round chains on. It moves to
                // that level, releases the old stage, opens colOffsets and hands off with
                // nextState 31. Otherwise it shows results in phase 5.
                if (this.levelIndex < this.gradeCodes.length - 1 && this.gradeCodes[this.levelIndex] == this.gradeCodes[this.levelIndex + 1]) {
                    this.levelIndex++;
                    this.canExit = false;
                    this.cancelled = true;
                    this.uninitStage(this.gradeCodes[this.levelIndex - 1], this.levelData[this.levelIndex - 1][0]);
                    this.openList(this.colOffsets);
                    ResourceLoader.currentState = 31;
                } else {
                    this.scrollOffset2 = this.gradeTextId(resultGrade);
                    this.setState(3);
                    this.currentSprite = null;
                    this.phase = 5;
                }

                SoundPlayer.queueStop(0);
                // The sound path is 3 for a failing grade of -1 and 6 otherwise; channel 0 is
                // stopped first.
                if (resultGrade == -1) {
                    this.drawPath(0, 3, 1, 100, 0);
                    break;
                }

                this.drawPath(0, 6, 1, 100, 0);
                break;
            }
            // Results screen; handleStateInput returning true moves on.
            case 5:
                if (!this.handleStateInput(key)) {
                    this.updateMinigame(0);
                } else {
                    // Builds a one-entry list from the level's result entry (text, grade, percent)
                    // and starts the animated result display in phase 6. Without flagBlink2 it
                    // plays path 3 and shows the confirmation in phase 9.
                    if (this.flagBlink2) {
                        this.canExit = false;
                        this.phase = 6;
                        int dir = this.levelIndex * 5;
                        int textId = this.itemWeights[dir + 1];
                        int score = this.itemWeights[dir + 2];
                        int grade = this.itemWeights[dir + 4];
                        this.hasBonus2 = false;
                        this.itemNames = new String[1];
                        this.currentLevels = new int[1];
                        this.itemValues = new int[1];
                        this.listFont = null;
                        // A negative text id, which grading writes as -1, shows a single space.
                        if (textId >= 0) {
                            this.itemNames[0] = ResourceLoader.getString(textId);
                        } else {
                            this.itemNames[0] = " ";
                        }

                        this.currentLevels[0] = 0;
                        this.itemValues[0] = grade;
                        this.headerText = ResourceLoader.getString(this.gradeTextId(grade));
                        this.labelIndex = 0;
                        this.labelRow = score;
                        this.footerText = ResourceLoader.getString(11);
                        this.iconId = 27;
                        this.columnIndex = 0;
                        this.initResults();
                    } else {
                        SoundPlayer.queueStop(0);
                        this.drawPath(0, 3, 1, 100, 0);
                        this.phase = 9;
                    }

                    ResourceLoader.flushInput();
                }

                this.paintScreen(false, false, false);
                break;
            case 6: {
                // While updateTransition returns false the display keeps painting. Minigame 12
                // finishes through finishRound and the others through dispatchPendingAction.
                if (!this.stepAnimation()) {
                    this.captionText = null;
                    this.paintScreen(false, false, false);
                    if (this.minigameId == 12) {
                        this.drawResultScreen();
                    } else {
                        this.drawScreen();
                    }
                } else if (++this.levelIndex < this.gradeCodes.length) {
                    this.cancelled = true;
                    this.uninitStage(this.gradeCodes[this.levelIndex - 1], this.levelData[this.levelIndex - 1][0]);
                    this.openList(this.colOffsets);
                    ResourceLoader.currentState = 31;
                    this.clearData();
                } else {
                    // Undoes the increment so levelIndex points at the last level again.
                    this.levelIndex--;
                    this.itemWeights = this.cloneArray(this.itemWeights);
                    this.loadLevelData(this.itemWeights);
                    this.phase = 7;
                    this.startTime = ResourceLoader.currentTime();
                    // Starts the moving sprite at mid-screen; phase 7 then animates gridHeight.
                    this.levelId = this.screenHeight2 / 2;
                    this.drawPath(0, 7, 1, 100, 0);
                    // The theme counter advances, and isPerfect is set, only when it equals
                    // columnIndex2 + offset and hasMoreBelow holds.
                    if (bitmaskArray[this.themeIndex] == this.scrollOffset + this.menuCrtSelection && this.hasMoreBelow) {
                        bitmaskArray[this.themeIndex]++;
                        this.isPerfect = true;
                        this.saveState();
                    }

                    int i;
                    // For items with a drop flag: clear nodes are triggered, marked script entries
                    // are moved to screen space and shifted, and board groups are recentred.
                    if (this.dropFlags[this.itemIndex] != 0) {
                        if (this.placedObjects != null) {
                            for (i = 0; i < this.placedObjects.length; ++i) {
                                this.setEntryTrigger(this.placedObjects[i], 1);
                            }
                        }

                        // Script entries are 9 ints long, and index 6 of each marks the entries
                        // that get moved by -27, -75.
                        for (i = 0; i < this.animScript.length; i += 9) {
                            if (this.animScript[i + 6] != 0) {
                                this.setEntryX(i, ResourceLoader.toFixed(ResourceLoader.fromFixed(this.getEntryX(i)) - 27));
                                this.setEntryY(i, ResourceLoader.toFixed(ResourceLoader.fromFixed(this.getEntryY(i)) - 75));
                            }
                        }

                        i = 0;
                        int i2 = 0;
                        if (this.boardGrid != null) {
                            for (int i1 = 0; i1 < this.boardGrid.length; ++i1) {
                                int i3;
                                // Only the last slot's coordinates survive the loop. A group with
                                // no slots reuses the previous group's values, or 0 for the first
                                // group.
                                for (i3 = 0; i3 < this.countSlots(i1); ++i3) {
                                    i = this.computeIndex(i1, i3, 1);
                                    i2 = this.computeIndex(i1, i3, 2);
                                }

                                this.alignGroup(i1, ResourceLoader.fromFixed(i) - 27, ResourceLoader.fromFixed(i2) - 37);
                            }
                        }
                    }
                }

                ResourceLoader.flushInput();
                break;
            }
            // Final results screen, drawn over the theme's background sprite.
            case 7: {
                sprites[184 + this.themeIndex].paintFrame(ResourceLoader.graphics, 0, 0, 0, 0);
                this.menuFont.setPalette(0);
                int iconWidth = this.itemMenuFont.getCellX(3);
                int iconY = this.smallFont.getTextWidth() - iconWidth >> 1;
                this.listFont.getCellX(0);
                this.smallFont.drawString(ResourceLoader.graphics, this.footerText, this.screenWidth >> 1, 16, 17);
                this.smallFont.drawString(ResourceLoader.graphics, this.headerText, this.screenWidth >> 1, 28, 17);
                int starX = this.screenWidth / 2 - 31;
                // Stars shown equal grade + 1, so grade -1 shows none and grade 2 shows all three.
                // The three icons are 21 pixels apart, starting 31 left of centre.
                int stars = this.itemValues[this.currentLevels.length - 1] + 1;

                for (int i = 0; i < 3; ++i) {
                    if (i < stars) {
                        this.itemMenuFont.drawCell(ResourceLoader.graphics, 0, this.menuX, starX, iconY + 40, 0, 0, 0);
                    } else {
                        this.itemMenuFont.paintFrame(ResourceLoader.graphics, 0, starX, 40, 0);
                    }

                    starX += 21;
                }

                sprites[65].paintFrame(ResourceLoader.graphics, 0, this.screenWidth >> 1, this.screenHeight2 >> 1, 0);
                sprites[177 + this.themeIndex].paintFrame(ResourceLoader.graphics, this.cursorY3, this.screenWidth >> 1, this.screenHeight2 >> 1, 0);
                sprites[65].paintFrame(ResourceLoader.graphics, 1, this.screenWidth >> 1, this.levelId, 0);
                // For 2000 ms the sprite jiggles by 2 pixels on tick parity, then it rises by
                // screenHeight2 / 32 per frame. Once it is above y -35 the panel shows and key 11
                // or 5 moves to phase 8.
                if (this.levelId < -35) {
                    sprites[142 + this.themeIndex].paintFrame(ResourceLoader.graphics, 0, -10, 16, 0);
                    this.drawPanelItem(this.smallFont, this.headerId, 50, 120, 120, 10);
                    if (ResourceLoader.isKeyPressed(11) || ResourceLoader.isKeyPressed(5)) {
                        this.phase = 8;
                    }
                } else if (ResourceLoader.currentTime() - this.startTime >= 2000L) {
                    this.levelId -= this.screenHeight2 >> 5;
                } else {
                    this.levelId += ResourceLoader.frameTick % 2 == 1 ? 2 : -2;
                }
                break;
            }
            case 8:
                // Until updateTransition returns true, the screen keeps painting and dispatching
                // pending actions.
                if (!this.stepAnimation()) {
                    this.paintScreen(false, false, false);
                    this.drawScreen();
                } else if (this.levelIndex == this.gradeCodes.length - 1 && this.scrollOffset + this.menuCrtSelection == this.menuIds.length - 1 && this.bufferHead == this.unlocked.length - 1 && this.hasMoreBelow && this.themeIndex == this.unlocked.length - 1) {
                    if (Progress.isFlagSet()) {
                        this.menuState = 14;
                        this.isPerfect = false;
                    } else {
                        this.menuState = 0;
                    }

                    this.clearData();
                    this.changeState2(1);
                } else {
                    // Unlocks the next theme after the last build rect when that theme is still
                    // locked. bufferHead is clamped to the last index, and offset follows it at
                    // the limit.
                    if (this.bufferHead < this.unlocked.length && this.scrollOffset + this.menuCrtSelection == this.menuIds.length - 1 && this.themeIndex < this.unlocked.length - 1 && !this.unlocked[this.themeIndex + 1] && this.hasMoreBelow) {
                        ++this.bufferHead;
                        if (this.bufferHead >= this.unlocked.length) {
                            this.bufferHead = this.unlocked.length - 1;
                            this.menuCrtSelection = this.bufferHead;
                            if (Progress.isFlagSet()) {
                                this.menuState = 14;
                                this.isPerfect = false;
                            }
                        }

                        // Marks every theme up to bufferHead as unlocked.
                        for (int i = 0; i <= this.bufferHead; ++i) {
                            this.unlocked[i] = true;
                            this.flagsByte = 1;
                        }

                        this.saveState();
                        this.hitPending = true;
                        // bakeCount 2 flags the unlock, unless the 14 from the end condition is
                        // already set.
                        if (this.menuState != 14) {
                            this.menuState = 2;
                        }

                        this.scrollOffset = 0;
                    }

                    this.clearData();
                    this.changeState2(1);
                }
                break;
            // Two-option confirmation with texts 26 and 27. Alignment 1 goes to the option in
            // focus.
            case 9:
            case 10: {
                sprites[184 + this.themeIndex].paintFrame(ResourceLoader.graphics, 0, 0, 0, 0);
                // A soft key press moves focus to option 1.
                if (ResourceLoader.repaintFlag) {
                    this.focusIndex = 1;
                    // The cursor's y is 128 + (focusIndex + 1) rows of font height + 3.
                    this.cursor.setPosition((this.screenWidth >> 1) - 11 - (SoundScript.getTextWidth() >> 1), 128 + (this.focusIndex + 1) * this.smallFont.getLineHeight() + 3);
                }

                sprites[3].paintFrame(ResourceLoader.graphics, 27, this.screenWidth >> 1, 76, 0);
                this.menuFont.setPalette(0);
                this.menuFont.drawString(ResourceLoader.graphics, this.label, this.screenWidth >> 1, 103, 17);
                int centerX = this.screenWidth >> 1;
                this.menuFont.setPalette(this.focusIndex == 0 ? 1 : 0);
                this.menuFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(26), centerX, 133, 17);
                int secondY = 128 + this.menuFont.getLineHeight();
                this.menuFont.setPalette(this.focusIndex == 0 ? 0 : 1);
                this.menuFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(27), centerX, secondY + 5, 17);
                this.menuFont.setPalette(0);
                this.cursor.resetState();
                this.drawBars(false, true, false);
                int action;
                if (key > 0) {
                    // Key 5 or 18 confirms, picking animPhase for option 0 and altValue for option
                    // 1; changeState2 then acts on that code.
                    if (key == 5 || key == 18) {
                        action = this.focusIndex == 0 ? this.animPhase : this.altValue;
                    } else {
                        // Keys 1 and 2 move focus, wrapping between 0 and 1.
                        if (key == 1) {
                            --this.focusIndex;
                            if (this.focusIndex < 0) {
                                this.focusIndex = 1;
                            }

                            this.menuFont.measureText(ResourceLoader.getString(this.focusIndex == 0 ? 26 : 27));
                            this.cursor.setPosition((this.screenWidth >> 1) - 11 - (SoundScript.getTextWidth() >> 1), 128 + (this.focusIndex + 1) * this.smallFont.getLineHeight() + 3);
                        } else if (key == 2) {
                            ++this.focusIndex;
                            if (this.focusIndex > 1) {
                                this.focusIndex = 0;
                            }

                            this.menuFont.measureText(ResourceLoader.getString(this.focusIndex == 0 ? 26 : 27));
                            this.cursor.setPosition((this.screenWidth >> 1) - 11 - (SoundScript.getTextWidth() >> 1), 128 + (this.focusIndex + 1) * this.smallFont.getLineHeight() + 3);
                        }

                        ResourceLoader.flushInput();
                        this.cursor.advance(1);
                        action = 0;
                    }
                } else {
                    this.cursor.advance(1);
                    action = 0;
                }

                // Action 0 falls to changeState2's default and does nothing.
                this.changeState2(action);
                break;
            }
            // Pause menu over the theme background.
            case 11:
                sprites[184 + this.themeIndex].paintFrame(ResourceLoader.graphics, 0, 0, 0, 0);
                this.drawMenu();
                if (key > 0) {
                    // Key 5 or 18 takes the action code for the cursor row from bonusTable2. Key
                    // 19 picks 6 (resume) directly.
                    if (key == 5 || key == 18) {
                        this.cursor.setCurrentSound(2, 1);
                        this.delayTicks = this.menuArray[this.pauseTicks];
                        this.hasAction = true;
                    }

                    if (key == 19) {
                        this.delayTicks = 6;
                        this.cursor.setCurrentSound(2, 1);
                        this.hasAction = true;
                    }

                    if (key == 1) {
                        --this.pauseTicks;
                        if (this.pauseTicks < 0) {
                            this.pauseTicks = this.enemyIds.length - 1;
                        }
                    } else if (key == 2) {
                        ++this.pauseTicks;
                        if (this.pauseTicks > this.enemyIds.length - 1) {
                            this.pauseTicks = 0;
                        }
                    }

                    ResourceLoader.flushInput();
                }

                this.lastSpawnTime2 = ResourceLoader.currentTime();
                // The chosen action waits until the cursor sprite reports activation.
                if (this.cursor.isFinished() && this.hasAction) {
                    switch (this.delayTicks) {
                        // Resume restores the saved phase. The timer restarts except for phases 1
                        // and 3, and both sound channels resume for phases 0 to 4 only when
                        // musicOn.
                        case 6:
                            this.delayTicks = 0;
                            this.hasAction = false;
                            this.phase = this.gridWidth;
                            if (this.phase == 4 || this.phase == 1 || this.phase == 3 || this.phase == 2 || this.phase == 0) {
                                if (this.phase != 1 && this.phase != 3) {
                                    this.resumeTimer();
                                }

                                if (this.musicOn) {
                                    SoundPlayer.queueResume(0);
                                    SoundPlayer.queueResume(1);
                                }
                            }

                            ResourceLoader.flushInput();
                            break;
                        case 7:
                            this.delayTicks = 0;
                            this.hasAction = false;
                            // Toggles music; turning it on plays path 8 on channel 1.
                            this.musicOn = !this.musicOn;
                            if (this.musicOn) {
                                this.drawPath(1, 8, 1, 100, 0);
                            }
                            break;
                        case 8:
                            this.delayTicks = 0;
                            this.hasAction = false;
                            // Opens help (phase 12) with menuY reset to 65.
                            this.phase = 12;
                            creditsScrollY = 65;
                            break;
                        case 9:
                            this.delayTicks = 0;
                            this.hasAction = false;
                            this.phase = 10;
                            this.setupLabel(25, 5, 4);
                            break;
                        case 10:
                            this.delayTicks = 0;
                            this.hasAction = false;
                            this.phase = 10;
                            // Stops all sound and clears activeMusicId before showing the
                            // confirmation.
                            SoundPlayer.stopAll();
                            currentMusic = -1;
                            this.setupLabel(4, 5, 11);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Help screen; key 19 returns to the pause menu through changeState2(5), and other
            // keys are flushed.
            case 12: {
                this.showTitledScreen(5, 6);
                this.drawBars(false, false, true);
                int action;
                if (key > 0) {
                    if (key == 19) {
                        this.delayTicks = 0;
                        action = 5;
                    } else {
                        ResourceLoader.flushInput();
                        action = 0;
                    }
                } else {
                    action = 0;
                }

                this.changeState2(action);
                break;
            }
            default:
                break;
        }

        // Phase 10 keeps the earlier gridWidth, so pausing from the confirmation returns to the
        // phase that opened it. Phase 4 sets needsRedraw2.
        if (key == 18 && this.phase != 11 && this.phase != 12 && this.phase != 8 && this.phase != 7 && this.phase != 1 && this.phase != 6) {
            if (this.phase == 4) {
                this.needsRedraw2 = true;
            }

            this.pauseTicks = 0;
            if (this.phase != 10) {
                this.gridWidth = this.phase;
            }

            this.phase = 11;
            // Puts the cursor on the first row, y 85, with rows 22 pixels apart.
            this.cursor.setPosition((this.screenWidth >> 1) - 10, 85 + 22 * this.pauseTicks);
            SoundPlayer.queuePause(0);
            SoundPlayer.queuePause(1);
        }

    }

    /**
     * Soft key handler: optionally pauses channel 0, ignoring any exception, sets pauseRequested
     * and zeroes elapsedMs. In state 30 it opens the pause menu.
     */
    protected final void handleSoftKey() {
        if (GameConfig.setting34) {
            try {
                SoundPlayer.queuePause(0);
            } catch (Exception ignored) {
            }
        }

        ResourceLoader.pauseRequested = true;
        this.elapsedMs = 0L;

        switch (ResourceLoader.currentState) {
            case 30:
                if (this.phase == 4) {
                    this.needsRedraw2 = true;
                }

                this.pauseTicks = 0;
                // gridWidth is saved unless already in a menu phase. Phases 1, 6, 7 and 8 keep
                // running, though their phase is still saved.
                if (this.phase != 10 && this.phase != 11 && this.phase != 12) {
                    this.gridWidth = this.phase;
                }

                if (this.phase != 10 && this.phase != 12 && this.phase != 6 && this.phase != 7 && this.phase != 8 && this.phase != 1) {
                    this.phase = 11;
                }

                this.cursor.setPosition((this.screenWidth >> 1) - 10, 85 + 22 * this.pauseTicks);
                SoundPlayer.queuePause(0);
                // Unlike the key 18 path, channel 1 is stopped here rather than paused.
                SoundPlayer.queueStop(1);
                break;
            default:
                break;
        }
    }

    /**
     * Applies a menu action code. 1 opens listC and 4 does the same with bakeCount 0. 2 returns to
     * the saved phase and 3 restarts the stage. 5 reopens the pause menu and 11 sets nextState to
     * -1; any other code does nothing.
     */
    private void changeState2(int mode) {
        switch (mode) {
            case 1:
                this.openList(this.listC);
                ResourceLoader.currentState = 31;
                return;
            case 2:
                this.phase = this.gridWidth;
                // Only a return to play restarts the timer.
                if (this.phase == 4) {
                    this.resumeTimer();
                }

                ResourceLoader.flushInput();
                return;
            case 3:
                this.phase = 0;
                this.setState(0);
                this.cancelled = false;
                int lm = this.getLevelMode(this.levelIndex);
                // As in the auto path, uninitStage is skipped only for level mode 2 with grade
                // code 7 before initState rebuilds the stage.
                if (lm != 2 || this.gradeCodes[this.levelIndex] != 7) {
                    this.uninitStage(this.gradeCodes[this.levelIndex], this.levelData[this.levelIndex][0]);
                }

                this.initState(this.gradeCodes[this.levelIndex], this.levelData[this.levelIndex][0]);
                this.playLevelSound(this.countGroups(), this.currentGroupIndex());
                return;
            case 4:
                this.openList(this.listC);
                ResourceLoader.currentState = 31;
                this.menuState = 0;
                return;
            case 5:
                this.delayTicks = 0;
                this.hasAction = false;
                this.pauseTicks = 0;
                this.phase = 11;
                this.cursor.setPosition((this.screenWidth >> 1) - 10, 85 + 22 * this.pauseTicks);
                ResourceLoader.flushInput();
                return;
            case 11:
                ResourceLoader.currentState = -1;
                break;
            default:
                break;
        }

    }

/*
    * Renders one whole game frame into the shared back buffer: first the theme backdrop, then the
    * scene of the active minigame chosen by minigameId, then overlays shared by every minigame. Most
    * scenes follow one pattern: playEntriesFor(0) and playEntriesFor(1) paint the lower layers, the
    * scene's own sprites, shapes and actors go on top of them, and playEntriesFor(2) paints the top
    * layer. Drawing is not free of side effects, since several branches move actors forward, ease
    * values towards targets or change state flags (curX, curY, moving, activeIndex, barValue,
    * barCount, animStep and others). That means paintScreen is expected to run once per frame,
    * because each call moves those animations one step. drawBars runs last, so its output is never
    * covered by anything painted earlier in the frame.
    */

/**
    * bufferGraphics, frameTick, frameStride and the static drawing helpers are used here without a
    * qualifier or a declaration, so they are inherited from ResourceLoader. Every draw call in this
    * class targets that shared buffer.
    */

    /**
     * Of the three flags, only statusBar changes the output: it is passed on to drawBars at the
     * end. The per-minigame switch and the overlays that follow it all read and update instance
     * state.
     */
    private void paintScreen(boolean background, boolean statusBar, boolean overlay) {
        // The theme backdrop is drawn first, at the origin, and everything after it is painted on
        // top.
        sprites[184 + this.themeIndex].paintFrame(graphics, 0, 0, 0, 0);
        switch (this.minigameId) {
            // Minigame 0: a stack of pieces waits to the left of a start point, one piece slides
            // to the board at baseX/baseY, and the board cells, guide lines, hit window and arrows
            // are drawn around it.
            case 0: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                // Rounds enemyCount (pieces done) up to the next multiple of cellCount3 (pieces
                // per item) that is strictly above it, because of the +1: enemyCount 10 with
                // cellCount3 4 gives (2+1)*4 = 12, and 8 also gives 12, which counts the item on
                // the board as used. cellCount3 and boardCols must not be zero.
                int used = (this.enemyCount / this.cellCount3 + 1) * this.cellCount3;
                int remaining = this.boardRows * this.boardCols - used;
                // The pieces left are split into whole big pieces of boardCols, and the remainder
                // into small pieces of cellCount3. With boardRows 3, boardCols 10 and used 12:
                // remaining 18, mainCount 1, rest 8, subCount 2. If remaining is negative the
                // counts are negative and the drawing loops below do not run.
                int mainCount = remaining / this.boardCols;
                int rest = remaining - mainCount * this.boardCols;
                int subCount = rest / this.cellCount3;
                // When at least two big pieces fit, the stack shows exactly two and hides the
                // small ones.
                if (mainCount >= 2) {
                    mainCount = 2;
                    subCount = 0;
                }
                int drawX;
                // Level mode 6 starts the stack further left. Pieces are placed right to left,
                // each one main-frame width to the left of the one before.
                if (this.getLevelMode(this.levelIndex) == 6) {
                    drawX = 75;
                } else {
                    drawX = 139;
                }
                int mainWidth = this.cursorSprite2.getCellX(this.mainFrame);
                for (int k = 0; k < mainCount; k++) {
                    this.cursorSprite2.paintFrame(graphics, this.mainFrame, drawX, 68, 0);
                    // While no piece is travelling, curX/curY follow the leftmost piece drawn,
                    // because drawX only decreases. That piece is where the next slide starts.
                    // Once curX is below the start x it stays there until the slide resets it.
                    if (!this.moving && drawX < this.curX) {
                        this.curX = drawX;
                        this.curY = 68;
                    }
                    drawX -= mainWidth;
                }
                if (this.subFrame >= 0) {
                    int subWidth = this.cursorSprite2.getCellX(this.subFrame);
                    // drawX already points one main width past the last big piece, so the small
                    // pieces continue from there, each one small width further left.
                    int subX = drawX - subWidth;
                    for (int k = 0; k < subCount; k++) {
                        this.cursorSprite2.paintFrame(graphics, this.subFrame, subX, 68, 0);
                        if (!this.moving && subX < this.curX) {
                            this.curX = subX;
                            this.curY = 68;
                        }
                        subX -= subWidth;
                    }
                }
                // A slide starts once bulletCount reaches cellCount3. It needs both counts to be
                // non-negative (a deficit like remaining -18 truncates mainCount to -1) and no
                // bonus effect running.
                if (this.bulletCount >= this.cellCount3 && subCount >= 0 && mainCount >= 0 && !this.hasBonus) {
                    this.moving = true;
                }
                if (this.moving) {
                    // Each axis moves 4 pixels per frame towards baseX/baseY and snaps exactly to
                    // the target once it is within 2. For example, curY 68 towards baseY 100 goes
                    // 72, 76 … 100 in eight frames.
                    if (Math.abs(this.baseY - this.curY) > 2) {
                        int step = this.curY < this.baseY ? 4 : -4;
                        this.curY += step;
                    } else {
                        this.curY = this.baseY;
                    }
                    if (Math.abs(this.baseX - this.curX) > 2) {
                        int step = this.curX < this.baseX ? 4 : -4;
                        this.curX += step;
                    } else {
                        this.curX = this.baseX;
                    }
                    // The moving piece uses the small-piece frame when there is one, otherwise the
                    // big-piece frame.
                    this.cursorSprite2.paintFrame(graphics, this.subFrame >= 0 ? this.subFrame : this.mainFrame, this.curX, this.curY, 0);
                    // The slide ends only when both axes have arrived and moveState is 0.
                    // Otherwise the piece keeps being drawn at the board. On ending, the start
                    // point goes back to 139,68, so the next frame picks the leftmost stacked
                    // piece again.
                    if (Math.abs(this.baseY - this.curY) < 4 && Math.abs(this.baseX - this.curX) < 4 && this.moveState == 0) {
                        this.moving = false;
                        this.curX = 139;
                        this.curY = 68;
                    }
                }
                // Board cells are drawn at their record offsets relative to baseX/baseY, with the
                // frame taken from field +2. The sprite's frame state is set to 11 before every
                // cell, the same for all cells.
                for (int k = 0; k < this.cellStates.length; k++) {
                    int offset = this.cellStates[k];
                    int cellX = this.boardB[offset];
                    int cellY = this.boardB[offset + 1];
                    int frame = this.boardB[offset + 2];
                    this.cursorSprite2.setPalette(11);
                    this.cursorSprite2.paintFrame(graphics, frame, this.baseX + cellX, this.baseY + cellY, 0);
                }
                if (this.autoMode) {
                    // dashed guide lines between the cells
                    if (fillC == 0) {
                        // k starts at the second record and steps one record at a time. A dash
                        // column is drawn at record k's x only when neither record k nor the
                        // record before it has type code 3.
                        for (int k = 5; k < this.boardB.length; k += 5) {
                            if (this.boardB[k + 3] != 3 && this.boardB[k + 3 - 5] != 3) {
                                int lineX = this.boardB[k];
                                ResourceLoader.setColor(2053117);
                                for (int dash = 1; dash <= 4; dash++) {
                                    // Four 2-pixel dashes, 11 pixels apart, relative to baseY:
                                    // dash 1 gives -22 + 2*44/8 - 2 = -13 to -12, and the others
                                    // fall at -2, 9 and 20.
                                    int top = -22 + (dash << 1) * 44 / 8 - 2;
                                    int bottom = -22 + (dash << 1) * 44 / 8 - 1;
                                    ResourceLoader.drawLine(this.baseX + lineX, this.baseY + top, this.baseX + lineX, this.baseY + bottom);
                                }
                            }
                        }
                    } else if (this.moveState < 4) {
                        ResourceLoader.setColor(2053117);
                        // Only odd dash values 1, 3, 5 and 7 are used, so four 5-pixel segments
                        // are drawn along baseY at x offsets -5..0, 5..10, 15..20 and 25..30, with
                        // gaps between them. They show only while moveState is below 4.
                        for (int dash = 1; dash <= 8; dash += 2) {
                            ResourceLoader.drawLine(this.baseX + dash * 5 - 10, this.baseY, this.baseX + (dash + 1) * 5 - 10, this.baseY);
                        }
                    }
                }
                if (this.hasBonus) {
                    this.paintPanels();
                }
                if (this.needsReset) {
                    this.backdrop.draw();
                }
                if (this.hitTest) {
                    if (fillC == 0) {
                        // Horizontal window from the first record's x minus checkInterval to the
                        // x of record cellW-1 plus checkInterval, relative to baseX. The
                        // centred sprite at 82,78 appears only while the backdrop actor's x is
                        // inside it.
                        int left = this.boardB[0] - this.slideFrame;
                        int right = this.boardB[(this.cellW - 1) * 5] + this.slideFrame;
                        if (this.backdrop.originX >= this.baseX + left && this.backdrop.originX <= this.baseX + right) {
                            this.drawCenteredSprite(82, 78);
                        }
                    } else {
                        // Vertical window, shifted up 10 pixels and widened by bestDistance2 on
                        // both sides. It reads the +1 field of record cellW+1, so boardB must hold
                        // at least cellW+2 records in this layout.
                        int top = this.boardB[1] - this.bestDistance2 - 10;
                        int bottom = this.boardB[(this.cellW + 1) * 5 + 1] + this.bestDistance2 - 10;
                        if (this.backdrop.originY >= this.baseY + top && this.backdrop.originY <= this.baseY + bottom) {
                            if (fillC == 0) {
                                this.drawCenteredSprite(82, 78);
                            } else {
                                this.drawCenteredSprite(29, 116);
                            }
                        }
                    }
                }
                if (this.isRunning) {
                    if (fillC == 0) {
                        this.drawSpriteLeft(15, 110);
                        this.drawSpriteRight(161, 110);
                    } else {
                        this.drawSpriteUp(82, 69);
                        this.drawSpriteDown(82, 158);
                    }
                }
                // Layer 2 comes after the pieces, window sprite and arrows, so it covers all of
                // them.
                this.playEntriesFor(2);
                break;
            }
            case 1: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                this.playEntriesFor(2);
                // The overlay sits at the cursor and the actor 7 pixels above it. Both coordinates
                // go through ResourceLoader.toInt, like every other use of cursorX2/cursorY.
                this.overlayLayer.setPosition(ResourceLoader.fromFixed(this.posX), ResourceLoader.fromFixed(this.posY));
                this.overlayLayer.draw();
                this.actorLayer.setPosition(ResourceLoader.fromFixed(this.posX), ResourceLoader.fromFixed(this.posY) - 7);
                this.actorLayer.draw();
                // Called on every frame of minigame 1, with whatever value pendingSpecial holds at
                // that moment.
                this.setHudValue(this.cleanProgress);
                break;
            }
            case 2: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                // pickCount selects the stage picture: 0 shows a sprite centred at half the width
                // and a third of the height, 2 shows only the scrolling strip, and 3 and 4 add an
                // effect over the strip. Stage 1 and any other value add nothing between the
                // layers.
                switch (this.pickCount) {
                    case 0:
                        this.drawCenteredSprite(this.screenWidth >> 1, this.screenHeight2 / 3);
                        break;
                    case 2:
                        this.drawScrollStrip();
                        break;
                    case 3:
                    case 4:
                        this.drawScrollStrip();
                        // dirX is used as a slot in the sprite table and dirY as the frame. Slot 0
                        // and negative values mean no effect.
                        if (this.dirX > 0) {
                            sprites[this.dirX].paintFrame(graphics, this.nextTipTime, this.effectX, this.effectY, 0);
                        }
                        break;
                    default:
                        break;
                }
                this.playEntriesFor(2);
                break;
            }
            // Minigame 3: a marker travels around an elliptical dial centred on knobX/knobY. The
            // angle can pass 360 and 720, and the radii change after the first full turn.
            case 3: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                this.playEntriesFor(2);
                ResourceLoader.setColor(0);
                if (this.isFast) {
                    int radiusX;
                    int radiusY;
                    // The near radii apply while the angle is below 360, the far radii from the
                    // second turn on.
                    if (ResourceLoader.fromFixed(this.angle) < 360) {
                        radiusX = this.dialXNear;
                        radiusY = this.dialYNear;
                    } else {
                        radiusX = this.height;
                        radiusY = this.climbState;
                    }
                    // The table index comes from 450 minus the angle, so the argument falls as the
                    // angle grows: angle 0 gives 450, angle 90 gives 360. The offsets are the
                    // radii times the table values, converted by ResourceLoader.toInt.
                    int index = ResourceLoader.angleIndex(450 - ResourceLoader.fromFixed(this.angle));
                    int offsetX = ResourceLoader.fromFixed(radiusX * ResourceLoader.cos(index));
                    int offsetY = ResourceLoader.fromFixed(radiusY * ResourceLoader.sin(index));
                    int flip = 0;
                    // The marker is mirrored for the second half of each turn: 180 to 359 after
                    // the modulo. For example, angle 540 gives 180, which is mirrored.
                    int degrees = ResourceLoader.fromFixed(this.angle) % 360;
                    if (degrees >= 180 && degrees < 360) {
                        flip = 1;
                    }
                    // With a wheel only frame 2 is drawn. Otherwise the level icon goes on the
                    // ellipse and a two-frame hand is drawn further out: 9 pixels more horizontal
                    // radius, 6 more vertical.
                    if (this.hasWheel) {
                        this.dialSprite.paintFrame(graphics, 2, offsetX + this.knobX + 2, offsetY + this.knobY, flip);
                    } else {
                        int iconAngle = ResourceLoader.fromFixed(this.angle);
                        if (iconAngle >= 360) {
                            iconAngle %= 360;
                        }
                        int iconX = ResourceLoader.fromFixed(radiusX * ResourceLoader.cos(index));
                        int iconY = ResourceLoader.fromFixed(radiusY * ResourceLoader.sin(index));
                        this.drawLevelIcon(iconAngle, iconX + this.knobX, iconY + this.knobY, 0);
                        int handX = ResourceLoader.fromFixed((radiusX + 9) * ResourceLoader.cos(index));
                        int handY = ResourceLoader.fromFixed((radiusY + 6) * ResourceLoader.sin(index));
                        if (this.isLarge) {
                            this.dialSprite.paintFrame(graphics, 0, handX + this.knobX + 2, handY + this.knobY, flip);
                            this.dialSprite.paintFrame(graphics, 1, handX + this.knobX + 2, handY + this.knobY, flip);
                        } else {
                            this.dialSprite.paintFrame(graphics, 3, handX + this.knobX + 2, handY + this.knobY, flip);
                            this.dialSprite.paintFrame(graphics, 4, handX + this.knobX + 2, handY + this.knobY, flip);
                        }
                    }
                    if (this.wheelActive) {
                        // the next three marks ahead of the current angle
                        for (int tick = 1; tick < 4; tick++) {
                            // Marks sit at multiples of angleSpan ahead of the angle. With span 30
                            // and angle 95 they are 120, 150 and 180. When the angle is less than
                            // 5 past a multiple, each mark moves back one span: with angle 93 the
                            // first mark becomes 90, because 93 + 30 - 120 = 3 is below 5.
                            int tickAngle = (ResourceLoader.fromFixed(this.angle) / this.angleSpan + tick) * this.angleSpan;
                            if (ResourceLoader.fromFixed(this.angle) + this.angleSpan * tick - tickAngle < 5) {
                                tickAngle -= this.angleSpan;
                            }
                            // Marks stop at the end of the current turn, so while the angle is
                            // below 360 (or below 720) no mark past that boundary is drawn.
                            if (tickAngle > 360 && ResourceLoader.fromFixed(this.angle) < 360 || tickAngle > 720 && ResourceLoader.fromFixed(this.angle) < 720) {
                                break;
                            }
                            int tickIndex = ResourceLoader.angleIndex(450 - tickAngle);
                            int tickX = ResourceLoader.fromFixed(radiusX * ResourceLoader.cos(tickIndex));
                            int tickY = ResourceLoader.fromFixed(radiusY * ResourceLoader.sin(tickIndex));
                            int frame = 9;
                            // The mark within 5 degrees of the angle uses frame 10 instead of 9,
                            // and level modes 1 and 2 lower both frames by 8, to 1 and 2.
                            if (Math.abs(ResourceLoader.fromFixed(this.angle) - tickAngle) < 5) {
                                frame = 10;
                            }
                            // Only the icon choice is reduced to 0..359. The position was already
                            // worked out from the full angle above.
                            if (tickAngle >= 360) {
                                tickAngle %= 360;
                            }
                            if (this.getLevelMode(this.levelIndex) == 1 || this.getLevelMode(this.levelIndex) == 2) {
                                frame -= 8;
                            }
                            this.drawLevelIcon(tickAngle, tickX + this.knobX, tickY + this.knobY, frame);
                        }
                    }
                }
                this.paintPanels();
                // Only wheel mode 0 adds the sprite centred on the screen.
                switch (this.waveState) {
                    case 0:
                        this.drawCenteredSprite(this.screenWidth >> 1, this.screenHeight2 >> 1);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 4: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                if (this.enemyB != null) {
                    // routeA holds x,y pairs, and shadowCount counts ints, not pairs. Stopping at
                    // shadowCount - 2 keeps k + 1 inside the counted part.
                    for (int k = 0; k <= this.strokeLength - 2; k += 2) {
                        int shadowX = this.strokeData[k];
                        int shadowY = this.strokeData[k + 1];
                        // Shadows appear only strictly inside the vertical band from baseY2 to
                        // baseY2 + rowCount2 * cellSpan. Points on either edge are skipped.
                        if (shadowY < this.baseY2 + this.rowCount2 * this.cellSpan && shadowY > this.baseY2) {
                            this.enemyB.paintFrame(graphics, this.shadowFrame, shadowX, shadowY, 0);
                        }
                    }
                }
                this.bgSprite.paintFrame(graphics, this.shakeY, ResourceLoader.fromFixed(this.posX), ResourceLoader.fromFixed(this.posY), 0);
                if (this.getLevelMode(this.levelIndex) == 0) {
                    this.drawParticles();
                } else {
                    this.drawParticles();
                }
                this.playEntriesFor(2);
                break;
            }
            case 5: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                // The body uses frame 3 of the effect sprite at the cursor. The trail below is
                // drawn over it.
                this.effectSpriteC.paintFrame(graphics, 3, ResourceLoader.fromFixed(this.posX), ResourceLoader.fromFixed(this.posY), 0);
                if (this.particleTicks > 0) {
                    ResourceLoader.setColor(this.trailColor);
                    // The trail is 40 one-pixel dots: the loop reads entries k and k+1 of every
                    // group of four, as x and y through toInt. The array must hold at least 158
                    // entries.
                    for (int k = 0; k < 160; k += 4) {
                        ResourceLoader.fillRect(ResourceLoader.fromFixed(this.effectPosX[k]), ResourceLoader.fromFixed(this.effectPosX[k + 1]), 1, 1);
                    }
                }
                // cursor2 follows the cursor, offset by level values 3 and 4, and moves one step
                // per painted frame before it is drawn.
                this.cursor2.setPosition(ResourceLoader.fromFixed(this.posX) + this.getLevelValue(3), ResourceLoader.fromFixed(this.posY) + this.getLevelValue(4));
                this.cursor2.advance(1);
                this.cursor2.draw();
                this.playEntriesFor(2);
                break;
            }
            case 6: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                // gradeCodes is read at levelIndex - 1, so levelIndex counts from 1 here. A code
                // of 11 hides layer 2 for the level.
                if (this.gradeCodes[this.levelIndex - 1] != 11) {
                    this.playEntriesFor(2);
                }
                if (this.getLevelMode(this.levelIndex) == 2) {
                    if (this.laneCounts[0] != -1) {
                    }
                } else {
                    // Outside level mode 2, a panel sprite is drawn, followed by a 4 by 3 grid of
                    // tile images.
                    this.hudSprite2.paintFrame(graphics, 0, 88, 70, 0);
                    // 4 x 3 grid of tiles
                    int tileX = 23;
                    int tileY = 71;
                    Image image = this.frameImages[this.remaining];
                    for (int k = 0; k < 12; k++) {
                        // Anchor 20 is TOP|LEFT in the MIDP Graphics constants, so each tile's
                        // top-left corner is placed at tileX,tileY. After every fourth tile the
                        // column goes back to 23 and the row moves down one tile height.
                        graphics.drawImage(image, tileX, tileY, 20);
                        tileX += image.getWidth();
                        if ((k + 1) % 4 == 0) {
                            tileX = 23;
                            tileY += image.getHeight();
                        }
                    }
                }
                if (this.phase == 2 || this.phase == 3 || this.phase == 4) {
                    // The badge switches between two frames every 6 ticks (frameTick / 6 % 2), and
                    // the pair is chosen by avatarOffset * 2.
                    this.badgeSprite.paintFrame(graphics, 0 + (this.avatarOffset << 1) + ResourceLoader.frameTick / 6 % 2, 29, 176, 0);
                    this.paintTrack();
                }
                if (this.phase == 3 || this.phase == 2) {
                    this.drawCenteredSprite(88, 110);
                }
                break;
            }
            case 7: {
                this.playEntriesFor(0);
                // The level mode is read once and used for all the checks below. Mode 2 draws and
                // advances animSprite between layers 0 and 1.
                int mode = this.getLevelMode(this.levelIndex);
                if (mode == 2) {
                    this.itemSpriteA.advance(1);
                    this.itemSpriteA.draw();
                }
                this.playEntriesFor(1);
                if (mode == 0 || mode == 2 || mode == 3) {
                    // With touch input and a reward, the touch sprite plays frame frameTick modulo
                    // its frame count, so it loops. Otherwise its bounds are measured at the touch
                    // point into a 4-int array.
                    if (this.hasTouch && this.isRewarded) {
                        sprites[93].drawCell(graphics, 0, ResourceLoader.frameTick % sprites[93].getCellAttr(0), ResourceLoader.fromFixed(bubbleX), ResourceLoader.fromFixed(bubbleY), 0, 0, 0);
                    } else {
                        int[] bounds = new int[4];
                        sprites[93].measureFrame(bounds, 0, ResourceLoader.fromFixed(bubbleX), ResourceLoader.fromFixed(bubbleY), 0);
                        // Each rewarded frame scatters five randomly chosen modules at random
                        // points between bounds 0 and 2 on x and bounds 1 and 3 on y, so the
                        // sparkle moves every frame.
                        for (int k = 0; k < 5; k++) {
                            if (this.isRewarded) {
                                sprites[66].drawFrame(graphics, ResourceLoader.randomRange(0, 5), ResourceLoader.randomRange(bounds[0], bounds[2]), ResourceLoader.randomRange(bounds[1], bounds[3]), 0, 0, 0);
                            }
                        }
                    }
                    this.drawParticles();
                    if (this.isRewarded) {
                        this.bonusSprite.advance(1);
                        this.bonusSprite.setPosition(ResourceLoader.fromFixed(this.posX), ResourceLoader.fromFixed(this.posY));
                        this.bonusSprite.draw();
                    }
                    // When the track actor has a current sound (not -1), its track frame is set
                    // from getFrameIndex, it is moved to the cursor and advanced. It is not drawn
                    // in this branch.
                    if (this.trackActor.getCurrentSound() != -1) {
                        this.trackActor.getTrack().setPalette(this.getFrameIndex());
                        this.trackActor.setPosition(ResourceLoader.fromFixed(this.posX), ResourceLoader.fromFixed(this.posY));
                        this.trackActor.advance(1);
                    }
                }
                this.playEntriesFor(2);
                this.bonusLayer.advance(1);
                this.bonusLayer.draw();
                if (mode == 1) {
                    this.avatarSprite.paintFrame(graphics, 0 + (this.grabMargin << 1) + ResourceLoader.frameTick / 6 % 2, 29, 176, 0);
                    // Mode 1 advances and draws the level actor only when the sprite slot named by
                    // level value 10 is filled and the actor has a current sound.
                    if (sprites[this.getLevelValue(10)] != null && this.altActor.getCurrentSound() != -1) {
                        this.altActor.advance(1);
                        this.altActor.draw();
                    }
                    this.paintTrack();
                }
                break;
            }
            case 8: {
                // The needle tip sits on a small ellipse, 10 pixels across and 7 down, around the
                // gauge centre at 88,110.
                int index = ResourceLoader.angleIndex(ResourceLoader.fromFixed(this.spinAngle));
                int needleX = ResourceLoader.fromFixed(10 * ResourceLoader.cos(index));
                int needleY = ResourceLoader.fromFixed(7 * ResourceLoader.sin(index));
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                this.beatSprite.paintFrame(graphics, 1, 88, 110, 0);
                this.beatLayer.draw();
                this.beatTarget.paintFrame(graphics, 0, needleX + 88, needleY + 110, 0);
                // While beatSpeed is positive, one side marker shows: the left one (frame 10) when
                // beatFrames is 4, the right one (frame 11) otherwise.
                if (this.killCount > 0) {
                    if (this.totalHp == 4) {
                        this.beatBack.paintFrame(graphics, 10, 45, 95, 0);
                    } else {
                        this.beatBack.paintFrame(graphics, 11, 131, 95, 0);
                    }
                }
                this.playEntriesFor(2);
                break;
            }
            case 9: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                switch (this.pulse) {
                    case 0:
                    case 1: {
                        // In pulses 0 and 1 the segments run from 88,83 through 125,55 to 161,83,
                        // up to indicatorCount.
                        ResourceLoader.drawBarSegments(88, 83, 125, 55, 161, 83, this.chargeLevel);
                        // Sprite frames advance one step for every frameStride/4 indicators, so
                        // frameStride must be at least 4. For example, frameStride 16 and
                        // indicatorCount 9 give (9-1)/4 = 2, which draws frame indicatorFrame + 2.
                        int step = (this.chargeLevel - 1) / (ResourceLoader.curveRange >> 2);
                        this.hazardSprite.paintFrame(graphics, this.indicatorFrame + step, ResourceLoader.frameXOffset, ResourceLoader.frameYOffset, 0);
                        break;
                    }
                    case 2:
                        // Pulse 2 uses the stored box corners and fill, and the indicator sprite
                        // stays on its base frame.
                        ResourceLoader.drawBarSegments(88, 83, this.minBound, this.maxBound, this.landX, this.landY, this.finalFrame);
                        this.hazardSprite.paintFrame(graphics, this.indicatorFrame, ResourceLoader.frameXOffset, ResourceLoader.frameYOffset, 0);
                        break;
                    case 3:
                    case 4:
                        this.wheelSprite.draw();
                        break;
                    default:
                        break;
                }
                this.playEntriesFor(2);
                if (this.pulse == 0) {
                    // In pulse 0, slot 51 blinks while pathing: frameTick / 4 % 2 == 1 keeps it on
                    // for 4 ticks and off for 4.
                    if (this.isPathing && ResourceLoader.frameTick / 4 % 2 == 1) {
                        sprites[51].paintFrame(graphics, 1, 110, 56, 0);
                    }
                    this.drawCenteredSprite(103, 96);
                }
                break;
            }
            case 10: {
                // Before any layer is drawn, grid entries with a non-negative row get their
                // parameters: one entry parameter while play goes on, or field 5 of every slot
                // from 1 up to countSlots(k) - 1 once the game is over.
                if (!this.gameOver) {
                    for (int k = 0; k < this.gridRow.length; k++) {
                        if (this.gridRow[k] >= 0) {
                            this.setEntryParamA(this.gridRow[k], this.gridCol[k]);
                        }
                    }
                } else {
                    for (int k = 0; k < this.gridRow.length; k++) {
                        if (this.gridRow[k] >= 0) {
                            for (int slot = 1; slot < this.countSlots(k); slot++) {
                                this.setCellField(k, slot, 5, this.gridCol[k]);
                            }
                        }
                    }
                }
                this.playEntriesFor(0);
                // The oven sprite is drawn in one of two places in the order. When activeIndex
                // equals endIndex it goes under layer 1. When they differ it goes after the
                // sliders (see below), over them. Either way, only while the oven timer has no
                // sound.
                if (this.ovenTimer.getCurrentSound() == -1 && this.activeIndex == this.endIndex) {
                    if (this.getLevelMode(this.levelIndex) == 1) {
                        this.ovenSprite.paintFrame(graphics, 5, ResourceLoader.fromFixed(this.posX), ResourceLoader.fromFixed(this.posY), 0);
                    } else {
                        this.ovenSprite.paintFrame(graphics, 0, ResourceLoader.fromFixed(this.posX), ResourceLoader.fromFixed(this.posY), 0);
                    }
                }
                this.playEntriesFor(1);
                if (this.gameOver) {
                    this.renderItems();
                }
                // The oven timer runs in two stages: sound 0 plays here and, when finished,
                // switches to sound 1. Sound 1 plays after the sliders and, when finished, clears
                // to -1 and resets activeIndex to startIndex.
                if (this.ovenTimer.getCurrentSound() == 0) {
                    this.ovenTimer.advance(1);
                    this.ovenTimer.draw();
                    if (this.ovenTimer.isFinished()) {
                        this.ovenTimer.setCurrentSound(1, 1);
                    }
                }
                if (!this.gameOver) {
                    // While play goes on, the single backing timer is shown. After game over, each
                    // enemy type with a track is shown instead. Both set their track frame from
                    // ovenCode first.
                    if (this.backingTimer.track != null) {
                        this.backingTimer.getTrack().setPalette(this.ovenCode);
                        this.backingTimer.advance(1);
                        this.backingTimer.draw();
                    }
                } else {
                    for (int k = 0; k < this.enemyTypes.length; k++) {
                        if (this.enemyTypes[k].track != null) {
                            this.enemyTypes[k].getTrack().setPalette(this.ovenCode);
                            this.enemyTypes[k].advance(1);
                            this.enemyTypes[k].draw();
                        }
                    }
                }
                // Each slider actor with a sound plays it once and then clears it to -1, so it
                // stops being drawn on the next frame.
                for (int k = 0; k < this.sliderActors.length; k++) {
                    if (this.sliderActors[k].getCurrentSound() != -1) {
                        this.sliderActors[k].advance(1);
                        this.sliderActors[k].draw();
                        if (this.sliderActors[k].isFinished()) {
                            this.sliderActors[k].setCurrentSound(-1, -1);
                        }
                    }
                }
                if (this.ovenTimer.getCurrentSound() == -1 && this.activeIndex != this.endIndex) {
                    if (this.getLevelMode(this.levelIndex) == 1) {
                        this.ovenSprite.paintFrame(graphics, 5, ResourceLoader.fromFixed(this.posX), ResourceLoader.fromFixed(this.posY), 0);
                    } else {
                        this.ovenSprite.paintFrame(graphics, 0, ResourceLoader.fromFixed(this.posX), ResourceLoader.fromFixed(this.posY), 0);
                    }
                }
                if (this.ovenTimer.getCurrentSound() == 1) {
                    this.ovenTimer.advance(1);
                    this.ovenTimer.draw();
                    if (this.ovenTimer.isFinished()) {
                        this.ovenTimer.setCurrentSound(-1, -1);
                        this.activeIndex = this.cursorHomeY;
                    }
                }
                this.drawParticles();
                this.playEntriesFor(2);
                break;
            }
            case 11: {
                // dirtyFlag is cleared before the overlays run, so minigame 11 never shows the HUD
                // label drawn near the end of this method.
                if (this.dirtyFlag) {
                    this.dirtyFlag = false;
                }
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                if (this.gameOver) {
                    this.renderItems();
                }
                this.drawParticles();
                // In build mode, layers 2 through builtCount + 3 are painted. For example,
                // builtCount 1 paints entries 2, 3 and 4. Otherwise only layer 2 is painted.
                if (this.builtCount >= 0 && this.gameMode == 1) {
                    for (int k = 0; k <= this.builtCount + 1; k++) {
                        this.playEntriesFor(k + 2);
                    }
                } else {
                    this.playEntriesFor(2);
                }
                // animTimer 0 shows the centred sprite at 82,48 instead of the cursor. Value 2
                // also adds a down arrow outside build mode, and value 3 adds arrows on both sides
                // of the current block.
                if (this.animTimer != 0) {
                    this.pointerSprite.paintFrame(graphics, this.cursorMode, ResourceLoader.fromFixed(this.posX), ResourceLoader.fromFixed(this.posY), 0);
                } else {
                    this.drawCenteredSprite(82, 48);
                }
                if (this.animTimer == 2 && this.gameMode != 1) {
                    this.drawSpriteDown(82, 48);
                }
                if (this.animTimer == 3) {
                    // A range is read as left, top, right, bottom. The arrows sit 5 + arrowGap
                    // pixels outside the left and right edges, halfway between top and bottom.
                    // builtCount must be a valid index into cellRanges.
                    int[] range = this.cellRanges[this.builtCount];
                    int leftX = range[0] - 5 - this.listFocusYPrev;
                    int rightX = range[2] + 5 + this.listFocusYPrev;
                    int middleY = (range[3] + range[1]) / 2;
                    this.arrowSprite.paintFrame(graphics, 15, leftX, middleY, 0);
                    this.arrowSprite.paintFrame(graphics, 14, rightX, middleY, 0);
                }
                break;
            }
            case 12: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                if (this.getLevelMode(this.levelIndex) == 9) {
                    this.bonusLayer.advance(1);
                    this.bonusLayer.draw();
                }
                switch (this.distance) {
                    case 1: {
                        // Each item row takes its icon height plus 8, and 25 is added for the
                        // title. For example, icons 20 and 16 high give 28 + 24 + 25 = 77, so the
                        // panel starts at 82 - 38 = 44, centred on y 82.
                        int panelHeight = 0;
                        for (int k = 0; k < this.itemCount; k++) {
                            panelHeight += sprites[this.currentBlockIndex].getCellY(this.itemIcons[k]) + 8;
                        }
                        panelHeight += 25;
                        // Subtraction binds tighter than shift, so this is (screenWidth - 160) >>
                        // 1. A width of 176 gives 8.
                        int textX = this.screenWidth - 160 >> 1;
                        int rowY = 82 - panelHeight / 2;
                        Image panel = createBuffer(this.screenWidth, panelHeight, 0, 176);
                        graphics.drawImage(panel, 0, rowY, 0);
                        this.smallFont.drawString(graphics, ResourceLoader.getString(146), 88, rowY + 12, 3);
                        rowY += 25;
                        // Stays 1 only if no item has a count above 1. Counts 1,1 keep it; counts
                        // 1,2 clear it.
                        int singles = 1;
                        for (int k = 0; k < this.itemCount; k++) {
                            if (this.itemCounts[k] > 1) {
                                singles = 0;
                            }
                        }
                        for (int k = 0; k < this.itemCount; k++) {
                            // Each row adds 4 before and height + 4 after, which matches the
                            // height + 8 reserved for it. Icons repeat right to left from
                            // screenWidth - 1 - spacing/2, spacing being the icon width plus 12.
                            rowY += 4;
                            int spacing = sprites[this.currentBlockIndex].getCellX(this.itemIcons[k]) + 12;
                            for (int n = 0; n < this.itemCounts[k]; n++) {
                                sprites[this.currentBlockIndex].paintFrame(graphics, this.itemIcons[k], this.screenWidth - 1 - n * spacing - spacing / 2, rowY, 0);
                            }
                            this.drawSpriteText(ResourceLoader.getString(this.attackRanges[k]), this.smallFont, textX + 4,
                                    rowY + sprites[this.currentBlockIndex].getCellY(this.itemIcons[k]) / 2, 80, 6);
                            // The "X" count text appears only when this item and every other item
                            // have a count of exactly one or less.
                            if (this.itemCounts[k] == 1 && singles != 0) {
                                this.drawSpriteText(new StringBuffer().append("X   ").append(this.itemCounts[k]).toString(),
                                        this.smallFont, textX + 20 + 80, rowY + sprites[this.currentBlockIndex].getCellY(this.itemIcons[k]) / 2, 80, 6);
                            }
                            rowY += sprites[this.currentBlockIndex].getCellY(this.itemIcons[k]) + 4;
                        }
                        break;
                    }
                    case 2:
                        this.playEntriesFor(1);
                        this.animSprite.paintFrame(graphics, 5, ResourceLoader.fromFixed(this.posX), ResourceLoader.fromFixed(this.posY), 0);
                        for (int k = 0; k < this.itemLabels.length; k++) {
                            this.smallFont.drawString(graphics, new StringBuffer().append("").append(this.itemLabels[k]).toString(),
                                    this.labelX[k] + 3, this.labelY[k] - 6, 3);
                        }
                        if (this.focusIndex2 != -1) {
                            // speech balloon under the focused label
                            String label = ResourceLoader.getString(this.attackRanges[this.focusIndex2]);
                            int anchorX = this.labelX[this.focusIndex2];
                            int anchorY = this.labelY[this.focusIndex2] + 20;
                            this.smallFont.measureText(label);
                            int textWidth = SoundScript.getTextWidth();
                            int tipWidth = this.balloonSprite.getCellX(0);
                            int tipHeight = this.balloonSprite.getCellY(0);
                            int capWidth = this.balloonSprite.getCellX(1);
                            int capHeight = this.balloonSprite.getCellY(1);
                            int borderDark = 12593160;
                            int borderLight = 14186592;
                            // The shifts bind after the addition, so this tests anchorX +
                            // textWidth + 2 * (capWidth + 1) against the screen width. With anchor
                            // 100, text 50 and cap 6, 164 < 176, so the balloon grows right. If it
                            // would reach the edge, it is mirrored to the left of the anchor.
                            int toRight = anchorX + (textWidth + (capWidth + 1 << 1)) >= this.screenWidth ? 0 : 1;
                            int top = anchorY + 3;
                            int bottom = top + capHeight - 1;
                            int fillTop = top + 1;
                            int middleY = top + (bottom - top >> 1);
                            int fillHeight = capHeight - 2;
                            int anchor = 2;
                            int capX;
                            int lineStart;
                            int fillX;
                            int fillWidth;
                            int labelTextX;
                            // Growing right, the body runs from the end of the tip to the cap and
                            // the text starts one cap width in. Growing left, the body ends at the
                            // tip, starts at the cap, and the draw anchor changes from 2 to 3.
                            if (toRight != 0) {
                                capX = anchorX + capWidth + textWidth;
                                fillX = lineStart = anchorX + tipWidth;
                                fillWidth = capX - lineStart;
                                labelTextX = anchorX + capWidth;
                            } else {
                                capX = anchorX - capWidth - textWidth;
                                lineStart = anchorX - tipWidth;
                                fillX = capX;
                                fillWidth = lineStart - capX;
                                labelTextX = capX;
                                anchor = 3;
                            }
                            this.balloonSprite.paintFrame(graphics, 0, anchorX, anchorY + tipHeight, anchor);
                            this.balloonSprite.paintFrame(graphics, 1, capX, top + capHeight, anchor);
                            // The border lines are drawn before the fill. The fill covers rows top
                            // + 1 to bottom - 1, so where they overlap it paints over the two
                            // inner lines.
                            graphics.setColor(borderDark);
                            graphics.drawLine(lineStart, top, capX, top);
                            graphics.drawLine(lineStart, bottom - 1, capX, bottom - 1);
                            graphics.setColor(borderLight);
                            graphics.drawLine(lineStart, top + 1, capX, top + 1);
                            graphics.drawLine(lineStart, bottom, capX, bottom);
                            graphics.setColor(16511446);
                            graphics.fillRect(fillX, fillTop, fillWidth, fillHeight);
                            this.smallFont.drawString(graphics, label, labelTextX, middleY, 6);
                        }
                        break;
                    case 3:
                    case 4:
                        for (int k = 0; k < this.itemLabels.length; k++) {
                            // The focused label is hidden while animCounter is 0 or below, and its
                            // animation layer is drawn in its place.
                            if (k != this.focusIndex2 || this.animCounter > 0) {
                                this.smallFont.drawString(graphics, new StringBuffer().append("").append(this.itemLabels[k]).toString(),
                                        this.labelX[k] + 3, this.labelY[k] - 6, 3);
                            }
                        }
                        if (this.focusIndex2 != -1) {
                            this.animLayers[this.focusIndex2].draw();
                        }
                        break;
                    default:
                        break;
                }
                this.playEntriesFor(2);
                break;
            }
            case 13:
                this.renderScene();
                break;
            case 14:
                this.paintScene();
                break;
            case 15: {
                this.playEntriesFor(0);
                // flipIndex goes through toInt. When positive, three entries found by number get
                // fixed parameters and images, and a filled strip grows upward.
                int flip = ResourceLoader.fromFixed(this.flipIndex);
                if (flip > 0) {
                    this.setEntryParamA(this.findEntry(5), 1);
                    this.setEntryImage(this.findEntry(6), this.bonusLow);
                    this.setEntryImage(this.findEntry(4), this.bonusHigh);
                    // The first strip is at most 17 + 1 high and ends on row 110: flip 10 gives
                    // height 11 at y 100. From flip 19 on, a second strip 2 pixels wider is drawn:
                    // flip 25 adds height 9 at y 87.
                    graphics.drawImage(createBuffer(55, (flip > 18 ? 17 : flip) + 1, 6332640, 127), 61,
                            107 - (flip > 18 ? 17 : flip) - 2 + 5, 0);
                    if (flip > 18) {
                        graphics.drawImage(createBuffer(57, flip + 2 - 18, 6332640, 127), 60, 107 - flip + 5, 0);
                    }
                }
                this.playEntriesFor(1);
                this.cardSprite.setPalette(0);
                this.cardLayer.draw();
                this.throwSprite.draw();
                if (this.flipCount != 0) {
                    int visibleWidth = this.cardSprite.getCellX(this.gaugeFrame);
                    // The card is clipped to a window at 88,51 that shrinks as flipIndex grows,
                    // and it alternates between two frames on even and odd ticks. The clip is
                    // restored to the full screen right after.
                    int visibleHeight = this.cardTime - ResourceLoader.fromFixed(this.flipIndex) + 40;
                    graphics.setClip(88, 51, visibleWidth, visibleHeight);
                    int frame;
                    if (ResourceLoader.frameTick % 2 == 0) {
                        frame = this.gaugeFrame;
                    } else {
                        frame = this.gaugeFrame + 1;
                    }
                    this.cardSprite.paintFrame(graphics, frame, 88, 51, 0);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
                }
                this.playEntriesFor(2);
                // A down arrow while flipping, otherwise an up arrow higher on the screen.
                if (this.flipIndex > 0) {
                    this.drawSpriteDown(117, 55);
                    break;
                }
                this.drawSpriteUp(117, 20);
                break;
            }
            case 16: {
                // barMode 2 clears dirtyFlag, which hides the HUD label for this frame.
                if (this.barMode == 2) {
                    this.dirtyFlag = false;
                }
                this.playEntriesFor(0);
                // Modes 3 and 5 draw a 19-pixel column ending 3 above y 110, in two different
                // colours. Other modes draw a 56-pixel column down to y 116, and mode 4 takes its
                // colour from LevelTables.colorTable[bossDelay]. Top converted to 70 gives height
                // 37 in mode 3. MIDP fillRect draws nothing when the height is zero or negative.
                if (this.barMode == 3) {
                    int barX = 94 + this.barOffsetX;
                    int bottom = 110 + this.barOffsetY;
                    int top = ResourceLoader.fromFixed(this.barBaseY) + this.barTop;
                    int height = bottom - top - 3;
                    graphics.setColor(6723840);
                    graphics.fillRect(barX, top, 19, height);
                } else if (this.barMode == 5) {
                    int barX = 94 + this.barOffsetX;
                    int bottom = 110 + this.barOffsetY;
                    int top = ResourceLoader.fromFixed(this.barBaseY) + this.barTop;
                    int height = bottom - top - 3;
                    graphics.setColor(14599680);
                    graphics.fillRect(barX, top, 19, height);
                } else {
                    int barX = 70 + this.barOffsetX;
                    int bottom = 116 + this.barOffsetY;
                    int top = ResourceLoader.fromFixed(this.barBaseY) + this.barTop;
                    int height = bottom - top;
                    if (this.barMode == 4) {
                        graphics.setColor(LevelTables.colorTable[this.bossDelay]);
                    } else {
                        graphics.setColor(6332640);
                    }
                    graphics.fillRect(barX, top, 56, height);
                }
                this.playEntriesFor(1);
                // Both end overlays appear only once the meter reaches its threshold and at least
                // one combo has been counted.
                if (this.meterValue >= this.meterThreshold && this.comboCount3 > 0) {
                    this.endOverlayA.draw();
                    this.endOverlayB.draw();
                }
                this.playEntriesFor(2);
                this.drawCenteredSprite(145, 60);
                break;
            }
            case 17: {
                this.playEntriesFor(0);
                if (this.isBallOut) {
                    sprites[this.getLevelValue(0)].paintFrame(graphics, this.getLevelValue(4), this.courtCenter, this.haloY, 0);
                }
                // The tile row is clamped to labelMax, and the clamp is stored, so the field keeps
                // the clamped value after this frame.
                if (this.curTileY >= this.labelMax) {
                    this.curTileY = this.labelMax;
                }
                this.creditsBackground.paintFrame(graphics, this.curTileY, this.courtCenter, this.ballCenter + 28, 0);
                this.playEntriesFor(1);
                this.playEntriesFor(2);
                // While the ball is still, the serve marker from slot 37 shows frame 11 at level x
                // value 11 when serving, or frame 10 at level x value 10 otherwise, on y level
                // value 9.
                if (this.ballSpeed == 0) {
                    sprites[37].paintFrame(graphics, this.isServing ? 11 : 10,
                            this.isServing ? this.getLevelValue(11) : this.getLevelValue(10), this.getLevelValue(9), 0);
                }
                // The ball's x is ballX plus toInt(ballAngle * ballW). Its y is ballCenter, and
                // the halo frame below it is drawn 28 pixels lower.
                this.creditsBackground.paintFrame(graphics, this.curTileX, this.ballX + ResourceLoader.fromFixed(this.ballAngle * this.ballW), this.ballCenter, 0);
                this.counterActor.draw();
                // filled part of the power meter
                graphics.setClip(this.paddleMin - (this.clipWidth >> 1), this.paddleMax - this.clipHeight,
                        this.computeRate() * this.clipWidth / 100, this.clipHeight);
                // The filled meter frame is clipped to a width of computeRate() * clipWidth / 100,
                // starting half the clip width left of paddleMin. Rate 50 with clipWidth 40 shows
                // 20 pixels. The frame paddleX is then drawn unclipped on top.
                this.helpSprite.paintFrame(graphics, this.paddleIndex, this.paddleMin, this.paddleMax, 0);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
                this.helpSprite.paintFrame(graphics, this.paddleX, this.paddleMin, this.paddleMax, 0);
                break;
            }
            case 18: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                this.helpLayerA.draw();
                // The slider strip is a 117 by 35 window at 59,162. It is filled with
                // highlightColor, then the background image is scrolled inside it: sliderLength
                // 100 with progress 30 puts the image at x 38.
                graphics.setClip(59, 162, 117, 35);
                graphics.setColor(this.highlightColor);
                graphics.fillRect(59, 162, 117, 35);
                graphics.drawImage(this.backgroundImage, 108 - this.sliderLength + ResourceLoader.fromFixed(this.lastProgress), 162, 0);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
                this.drawSpriteDown(132, 193);
                this.drawSpriteUp(132, 158);
                this.playEntriesFor(2);
                if (this.showTrophy) {
                    this.menuButton.draw();
                }
                this.bonusActor.draw();
                int markerY = ResourceLoader.fromFixed(this.highlightBase);
                int progress = ResourceLoader.fromFixed(this.lastProgress);
                // The progress check, 1 to sliderLength - 1, keeps the curveLine index (progress *
                // 2 + 1) inside a table of x,y pairs. The overlap is drawn only when the marker
                // span and the curve span, knobHeight tall around the curve's y, overlap strictly.
                if (progress > 0 && progress < this.sliderLength
                        && markerY + this.knobOffset + this.knobWidth > this.curveLine[(progress << 1) + 1] - (this.knobHeight >> 1)
                        && markerY + this.knobOffset < this.curveLine[(progress << 1) + 1] + (this.knobHeight >> 1)) {
                    // overlap of the marker and the curve
                    graphics.setColor(this.fillColor);
                    int overlapX = this.colorLevelA;
                    // The fill covers both spans from the higher top to the lower bottom. A marker
                    // at 50..60 and a curve point at 58 with knobHeight 8 (54..62) give y 50 and
                    // height 12.
                    int overlapY = ResourceLoader.min(markerY + this.knobOffset, this.curveLine[(progress << 1) + 1] - (this.knobHeight >> 1));
                    int overlapWidth = this.ballDx;
                    int overlapHeight = ResourceLoader.max(markerY + this.knobOffset + this.knobWidth, this.curveLine[(progress << 1) + 1] + (this.knobHeight >> 1))
                            - ResourceLoader.min(markerY + this.knobOffset, this.curveLine[(progress << 1) + 1] - (this.knobHeight >> 1));
                    graphics.fillRect(overlapX, overlapY, overlapWidth, overlapHeight);
                }
                break;
            }
            case 19:
                this.paintHud();
                break;
            default: {
                new StringBuffer().append("This minigame (id: ").append(this.minigameId)
                        .append(" does not have draw function");
                break;
            }
        }
        // floating message rising above its position
        if (this.ignoreMisses) {
            // The floating message shows only in phase 4 and rises one pixel per painted frame.
            // Its centre is pushed back inside the screen: text 60 wide at 160 on a 176-pixel
            // screen moves to 146. Once it has risen past 20 above lockY, the message flag is
            // cleared.
            if (this.phase == 4) {
                this.animStep--;
                this.smallFont.measureText(this.messageText);
                int textWidth = SoundScript.getTextWidth();
                if (this.layer + textWidth / 2 > this.screenWidth) {
                    this.layer = this.screenWidth - textWidth / 2;
                }
                if (this.layer - textWidth / 2 < 0) {
                    this.layer = textWidth / 2;
                }
                this.smallFont.drawString(graphics, this.messageText, this.layer, this.lockY + this.animStep, 3);
                if (this.animStep < -20) {
                    this.ignoreMisses = false;
                }
            }
        }
        // captionText only decides whether a caption shows. The text drawn comes from captionId.
        if (this.captionText != null) {
            this.drawSpriteText(ResourceLoader.getString(this.captionId), this.titleFont, this.screenWidth >> 1, 75, this.screenWidth, 17);
        }
        // The clip is reset before the bands because earlier cases may leave a clip set. The two
        // black bands are 38 pixels high, top and bottom, and are skipped in phases 10 and 11.
        if (this.alive && this.phase != 11 && this.phase != 10) {
            ResourceLoader.setColor(0);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
            ResourceLoader.fillRect(0, 0, this.screenWidth, 38);
            ResourceLoader.fillRect(0, this.screenHeight2 - 38, this.screenWidth, 38);
            if (this.isActionPending) {
                sprites[142 + this.themeIndex].paintFrame(graphics, 0, 0, 15, 0);
                // The action panel text uses font frame 1, and the font is set back to frame 0 so
                // later text keeps the normal style.
                this.smallFont.setPalette(1);
                this.drawPanelItem(this.smallFont, this.lanePositions[this.themeIndex] + (this.scrollOffset + this.menuCrtSelection), 55, 68, 120, 15);
                this.smallFont.setPalette(0);
            }
        }
        if (this.dirtyFlag) {
            // The HUD label is indented to x 20 when a bar is selected. Otherwise it goes at x 2,
            // except in minigames 6 and 7, where it is not drawn.
            if (this.state != -1) {
                this.titleFont.drawString(graphics, this.hudLabel, 20, this.delayTicks2, 36);
            } else if (this.minigameId != 7 && this.minigameId != 6) {
                this.titleFont.drawString(graphics, this.hudLabel, 2, this.delayTicks2, 36);
            }
        }
        // countdown dial
        if (this.hudVisible) {
            // The time left is elapsedTime minus timeLimit, and elapsedTime is used as the full
            // span for the dial, so the dial shows only while the left value is positive.
            int duration = this.elapsedTime;
            int left = duration - this.timeLimit;
            if (left > 0) {
                int shakeX = 0;
                int shakeY = 0;
                // In the last 4000 units the dial shakes up to 3 pixels each way and uses the
                // urgent frame, except while minigame 12 shows its item panel (mistakes 1).
                if (left <= 4000 && (this.distance != 1 || this.minigameId != 12)) {
                    shakeX = ResourceLoader.randomRange(-3, 3);
                    shakeY = ResourceLoader.randomRange(-3, 3);
                }
                ResourceLoader.setColor(15771136);
                // Using the MIDP fillArc angles, one slice starts at 90 and sweeps the share left;
                // the second slice fills the rest. With elapsedTime 20000 and limit 5000: left
                // 15000, sweeps of 270 and 90. The number shows whole thousands, so 15000 shows 15
                // and 999 shows 0.
                graphics.fillArc(shakeX + 76, shakeY + 171, 24, 24, 90, left * 360 / duration);
                ResourceLoader.setColor(16711680);
                graphics.fillArc(shakeX + 76, shakeY + 171, 24, 24, 90 - (360 - left * 360 / duration), 360 - left * 360 / duration);
                this.smallFont.drawString(graphics, new StringBuffer().append(left / 1000).append("").toString(), shakeX + 88, shakeY + 183, 3);
                if (left <= 4000 && (this.distance != 1 || this.minigameId != 12)) {
                    sprites[8].setPalette(1);
                } else {
                    sprites[8].setPalette(0);
                }
                sprites[8].paintFrame(graphics, 13, shakeX + 88, shakeY + 181, 0);
                // The frame state of slot 8 is set back to 0 after drawing, so other users of that
                // sprite are not left on the urgent frame.
                sprites[8].setPalette(0);
                // Below 5000, with sound on, playTone is called on every painted frame, not just
                // once.
                if (left <= 5000 && (this.distance != 1 || this.minigameId != 12) && this.soundEnabled) {
                    ResourceLoader.playTone(1000);
                }
            }
        }
        if (this.transitionActive) {
            ResourceLoader.setColor(0);
            // The curtain bands close in from the top and the bottom by curtainHeight each.
            // Overlay mode 1 adds text in the middle of the screen.
            ResourceLoader.fillRect(0, 0, this.screenWidth, this.phase2);
            ResourceLoader.fillRect(0, this.screenHeight2 - this.phase2, this.screenWidth, this.phase2);
            switch (this.overlayMode) {
                case 1:
                    this.smallFont.drawString(graphics, ResourceLoader.getString(8), this.screenWidth >> 1, this.screenHeight2 >> 1, 3);
                    break;
                default:
                    break;
            }
        }
        if (this.dirty) {
            int meterWidth = this.barFont2.getCellX(this.barIndex);
            this.smallFont.measureText(ResourceLoader.getString(141));
            // ease the marker towards its target
            if (this.barValue < this.barMax * meterWidth / 500 && this.barValue < meterWidth - 10) {
                // Integer division stops the easing early: going up, the marker can stay up to 4
                // below the target, and going down, up to 1 above it.
                this.barValue += (this.barMax * meterWidth / 500 - this.barValue) / 5;
            } else if (this.barValue > this.barMax * meterWidth / 500) {
                this.barValue -= (this.barValue - this.barMax * meterWidth / 500) / 2;
            }
            int meterHeight = this.barFont2.getCellY(this.barIndex);
            graphics.setColor(16546326);
            // The part left of barThreshold and the part right of it are filled in two colours,
            // and the right part blinks for 4 of every 10 ticks once the marker passes the
            // threshold. The meter frame and the marker (frame 16) are drawn over these fills.
            graphics.fillRect(88 - (meterWidth >> 1) + 3, 150 - meterHeight, this.barThreshold - 3, meterHeight);
            int color = 832512;
            if (this.barValue > this.barThreshold && ResourceLoader.frameTick % 10 > 5) {
                color = 393053;
            }
            graphics.setColor(color);
            graphics.fillRect(88 - (meterWidth >> 1) + this.barThreshold, 150 - meterHeight, meterWidth - this.barThreshold - 2, meterHeight);
            this.barFont2.paintFrame(graphics, this.barIndex, 88, 150, 0);
            this.barFont2.paintFrame(graphics, 16, 88 - (meterWidth >> 1) + this.barValue + 5, 146, 0);
            this.smallFont.drawString(graphics, ResourceLoader.getString(141), this.screenWidth >> 1, 152, 17);
        }
        // scrolling help text at the top of the screen
        if (this.autoMode) {
            ResourceLoader.setColor(0);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
            ResourceLoader.fillRect(0, 0, this.screenWidth, 28);
            switch (this.minigameId) {
                // Minigame 18 keeps its bottom area clear of the band, because its slider is drawn
                // there.
                case 18:
                    break;
                default:
                    ResourceLoader.fillRect(0, this.screenHeight2 - 38, this.screenWidth, 38);
                    break;
            }
            this.smallFont.setPalette(0);
            this.animTimer2 += this.frameDelta;
            // Every time the accumulated frameDelta reaches 100, barCount drops by one, which
            // moves the help text up one pixel.
            if (this.animTimer2 >= 100L) {
                this.barCount--;
                this.animTimer2 = 0L;
            }
            // The help text for each minigame is found by offsetting its id from 222 and wrapped
            // to 168 pixels. The first value of the returned array is stored in the static
            // labelWidth.
            short[] lines = this.smallFont.wrapText(ResourceLoader.getString(222 + this.minigameId), 168);
            labelWidth = lines[0];
            if (this.barCount + (labelWidth + 2) * this.smallFont.getModuleFlags(1) == 0) {
                this.barCount = 2 * this.smallFont.getModuleFlags(1);
            }
            // The wrapped text is clipped to the 28-pixel top band, then the clip is restored
            // before the blinking prompt.
            graphics.setClip(0, 0, this.screenWidth, 28);
            this.smallFont.drawLines(graphics, ResourceLoader.getString(222 + this.minigameId), lines, this.screenWidth >> 1, 3 + this.barCount, 0, -1, 1);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
            // The prompt near the bottom blinks on for 4 of every 10 ticks and stays hidden in
            // phases 9, 10 and 11.
            if (ResourceLoader.frameTick % 10 > 5 && this.phase != 9 && this.phase != 11 && this.phase != 10) {
                this.smallFont.drawString(graphics, ResourceLoader.getString(276), this.screenWidth >> 1, 198, 3);
            }
        }
        // Bars are drawn last, over every scene and overlay. Only statusBar is passed through from
        // the caller.
        this.drawBars(false, statusBar, false);
    }

/*
    * Drives the front-end screens of the game: the loading progress view, the main menu, and the
    * results panel shown after a level, plus small shared helpers for geometry, bit flags, timing and
    * tweening. Sprites are loaded on demand from resource "/5" into the static bitmaskArray cache,
    * indexed by resource id, and images from "/6" into imageCache. Each slot stays until
    * releaseSprite clears it. loadLevelData must run before drawScreen or drawResults: it builds the
    * item lists, calls initResults and sets drawFlags, which the draw methods then test bit by bit.
    */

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
		for (int i = 0; i < gradeCodes.length; i++) {
			int count = 1;
			int val   = a[p + 4];
			int type  = gradeCodes[i];
			// Extends the run while the next type matches, summing field 4; e.g. types {2,2,5}
			// with values 10,20,30 give records (2, avg 15) and (5, 30), so size is 2.
			while (( i + 1 < gradeCodes.length )
					  && ( gradeCodes[i] == gradeCodes[i + 1] )
					  && ( type == gradeCodes[i] )) {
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
			copyArray(a, 0, b, 0, size * 5);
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
		time /= gradeCodes.length;
		h /= gradeCodes.length;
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
			graphics.drawImage(image, screenWidth >> 1, screenHeight2 >> 1, Graphics.HCENTER
					| Graphics.VCENTER);

			smallFont.drawString(graphics, waveCount, screenWidth >> 1, screenHeight2 >> 1,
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
			int x = ( cellCountSlot * screenWidth ) / gridCount;
			setColor(151 << 16 | 42 << 8 | 41);
			fillRect(0, y, x, 2 >> 0);
		}
	}

	private void openList(int[] waves)
	{
		int resId = -1;

		canExit = false;
		isBusy    = false;

		// Resets progress so cellCount counts up toward the list length as entries are handled.
		loadingList = waves;
		colCount        = 0;
		cellCountSlot              = 0;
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
			if (sprites[1] == null) {
				drawCell(1, 0, true, false);
			}
			else {
				for (int i = 0; i < sprites[1].paletteCount; i++) {
					for (int j = 0; j < sprites[1].getModuleCount(); j++) {
						sprites[1].clearModuleImage(i, j);
					}
				}
				sprites[1].loadPaletteImages( 0, 0, -1, -1);
			}
			sprites[1].setPalette( 0);
			// Frame 0 is drawn centred at the top edge and frame 1 centred at the bottom edge.
			sprites[1].paintFrame(
					graphics,
					0,
					getWidth() / 2,
					0,
					0);
			sprites[1].paintFrame(
					graphics,
					1,
					getWidth() / 2,
					getHeight(),
					0);
			// The cache slot is cleared without release(), so a later drawCell(1, ...) reloads it.
			sprites[1] = null;
			paintProgress();
		}
	}

	/**
	 * Lazily loads sprite id into the cache; compress true means the caller already holds "/5"
	 * open, as loadSprites does, so no open or close happens here.
	 */
	private static void drawCell(int id, int frame, boolean bound, boolean compress)
	{
		if (sprites[id] == null)
		{
			sprites[id] = new SoundScript();
			if (compress)
			{
				sprites[id].loadSprite(readBytes(id), 0);
			}
			else
			{
				openResource("/5");
				sprites[id].loadSprite(readBytes(id), 0);
				closeResource();
			}
		}
		// When bound is set, the sprite is limited to the given frame even if it was already
		// cached.
		if (bound)
			sprites[id].loadPaletteImages(frame, 0, -1, -1);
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
		if (sprites[id] != null) {
			sprites[id].release();
			sprites[id] = null;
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

			int length = sprites[id].getModuleCount();
			for (int i = 0; i < length; i++) {
				sprites[id].clearModuleImage(frame, i);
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
			byte[] data = readBytes(id);
			imageCache[id] = Image.createImage(data, 0, data.length);
			closeResource();
		}
	}

	private void drawMenu() {
		sprites[3].paintFrame(graphics, 29, screenWidth >> 1, 76, 0);
		// Menu row 1 toggles between string ids 1 and 2 to show the current sound state.
		if (actionConsumed) {
			enemyIds[1] = 1;
		}
		else {
			enemyIds[1] = 2;
		}
		for (int i = 0; i < enemyIds.length; i++) {
			if (i == pauseTicks) {
				menuFont.setPalette(1);
				// setText must run before getMaxWidth so the cursor offset uses the highlighted
				// row's width.
				menuFont.measureText(getString(enemyIds[i]));
				// The cursor sound restarts only after it finishes, so it loops without restarting
				// every frame.
				if (cursor.isFinished()) {
					cursor.setCurrentSound(1, -1);
				}
				// Rows sit 22 pixels apart from y 74; the cursor sits 11 pixels below its row
				// start, e.g. row 2 is at 118 and the cursor at 129, left of the text by half its
				// width plus 10.
				cursor.setPosition( ( screenWidth >> 1 ) //center
						- ( SoundScript.getTextWidth() >> 1 ) - 10,
						85 + 11 * 2 * pauseTicks);
			}
			else {
				menuFont.setPalette( 0);
			}

			String str = getString(enemyIds[i]);
			menuFont.drawString(
					graphics,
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

		tickStep = 0;
		elapsedTime = 0;
		startTime2 = -1;
		needTime = true;
	}

	private void resumeTimer() {
		needTime = false;
		startTime2 = currentTime();
	}

	private boolean isTimerDone() {
		if (compareTime == -1) {
			return false;
		}

		// Remaining time is compareTime minus time2; zero or less counts as done and also stops
		// sound channel 0 when sound is playing.
		long currentTime = compareTime - elapsedTime;

		if (currentTime <= 0)
		{
			if (backPending)
			{
				SoundPlayer.queueStop(0);
			}
			return true;
		}

		return false;
	}

	private void drawLabel(int index, String label, int x, int y, int anchor) {
		smallFont.setPalette(index);
		// 33 equals Graphics.HCENTER | Graphics.BOTTOM; the anchor argument is not passed on.
		smallFont.drawString(graphics, label, x, y, 33);
	}

	private void drawSpriteText(final String text, final SoundScript font, int x, int y, int width, int align) {

		final short[] info = font.wrapText(text, width);
		// The measured width is kept in the static textWidth for later layout.
		labelWidth = info[0];
		font.drawLines(graphics, text, info, x, y, 0, -1, align);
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
		SoundScript p = sprites[4];

		// On platform code 30, only the listed waveId values get the configurable bar parts; every
		// other wave there draws frame 2 of sprite 4 alone.
		if (ResourceLoader.currentState == 30)
		{
			if ((phase == 1)
					|| (phase == 10)
					|| (phase == 11)
					|| (phase == 12)
					|| (phase == 6)
					|| (phase == 5)
					|| (phase == 8 ))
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
					p.paintFrame(graphics, 1, 0, screenHeight2, 0);
				}
				if (top)
				{
					// Despite the flag name, frame 0 is drawn at the bottom-right corner point
					// (screenWidth, screenHeight2).
					p.paintFrame(graphics, 0, screenWidth, screenHeight2, 0);
				}
			}
			else
			{
				p.paintFrame(graphics, 2, 0, screenHeight2, 0);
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
				p.paintFrame(graphics, 1, 0, screenHeight2, 0);
			}
			if (top)
			{
				p.paintFrame(graphics, 0, screenWidth, screenHeight2, 0);
			}
		}
	}

	private void resetScroll()
	{
		// Starts the bounce at offset 0 moving up by 1 toward a peak of 4.
		listFocusY = true;
		listFocusYPrev = 0;
		listFocusTimer = 4;
		currentX = 1;
	}

	// Moves the focus offset back and forth between 0 and listFocusTimer.
	private void updateScroll()
	{
		// listFocusY true means rising; with the defaults the offset runs 0,1,2,3,4,3,2,1,0,1...
		// one step per call.
		if (listFocusY)
		{
			listFocusYPrev += currentX;

			if (listFocusYPrev >= listFocusTimer)
			{
				listFocusYPrev = listFocusTimer;
				listFocusY = false;
			}
		}
		else
		{
			listFocusYPrev -= currentX;

			if (listFocusYPrev <= 0)
			{
				listFocusYPrev = 0;
				listFocusY = true;
			}
		}
	}

	private void drawCenteredSprite(int x, int y) {
		// Centres frame 8 on x by subtracting half its width, then lifts it by the bounce offset.
		x = x - ( arrowSprite.getCellX( 8) >> 1);
		y = y - listFocusYPrev;

		arrowSprite.paintFrame(graphics, 8, x, y, 0);
	}

	private void drawSpriteLeft(int x, int y)
	{
		// Each arrow moves by the bounce offset in its own direction, so left and right arrows
		// spread apart together.
		x = (x - listFocusYPrev);
		arrowSprite.paintFrame(graphics, 10, x, y, 0);
	}

	private void drawSpriteRight(int x, int y)
	{
		x = (x + listFocusYPrev);
		arrowSprite.paintFrame(graphics, 11, x, y, 0);
	}

	private void drawSpriteUp(int x, int y)
	{
		y = (y - listFocusYPrev);
		arrowSprite.paintFrame(graphics, 12, x, y, 0);
	}

	private void drawSpriteDown(int x, int y)
	{
		y = (y + listFocusYPrev);
		arrowSprite.paintFrame(graphics, 13, x, y, 0);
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
		currentY = fromX;

		result3 = fromY;
		result4 = fromY;

		fromResult1 = toX;
		fromResult2 = toY;

		coinCount = (int)currentTime();
		directFillRect = time;
	}

	private boolean updateAnimation()
	{
		int time = (int)currentTime();
		// The difference is taken in int after the casts, so it stays correct across a wrap for
		// intervals under 2^31.
		int elapsedTime = time - coinCount;

		// When time is up, the position snaps exactly to the target and true is returned; a
		// duration of 0 ends at once before any division.
		if (elapsedTime >= directFillRect)
		{
			currentY = fromResult1;
			result4 = fromResult2;

			return true;
		}

		// Linear interpolation; e.g. from y 32 to -28 over 800 ms gives 32 + (-60 * 400) / 800 = 2
		// at 400 ms.
		currentY = ( result1 + ( ( (fromResult1 - result1) * elapsedTime ) / directFillRect ) );
		result4 = ( result3 + ( ( (fromResult2 - result3) * elapsedTime ) / directFillRect ) );

		return false;
	}

	private void initCounters(int counters)
	{
		layer = 800;

		frame = -1;

		checkInterval = -1;

		missCount = 0;

		// Marks the start of the idle period that checkIdle measures.
		lastSpawnTime2 = currentTime();
	}

	private void checkIdle()
	{
		long time = currentTime();

		// elapsedTime is not refreshed here, so once past 3000 ms every later call repeats both
		// steps until initCounters runs again.
		if (time - lastSpawnTime2 > 3000)
		{
			showMessage(24, 500);
			selectTarget(125, 110);
		}
	}

	private void selectTarget(int side, int targetX)
	{
		this.lockY = side;

		this.animStep = targetX;
	}

	private void setupLabel(int textId, int x, int y)
	{
		label = menuFont.fitText(getString(textId), 147);

		altValue = x;
		animPhase = y;
		focusIndex = 1;

		int w = 0;

		// w is the width of the string the cursor sits beside: string 4 in smallFont when
		// labelOffset is 12, otherwise string 27 in menuFont.
		if (menuState == 12)
		{
			smallFont.measureText(getString(4));
			w = SoundScript.getTextWidth();
		}
		else
		{
			menuFont.measureText(getString(27));
			w = SoundScript.getTextWidth();
		}

		// menuFont is left holding string 27 whichever branch ran above.
		menuFont.measureText(getString(27));

		// place cursor
		cursor = new SoundPlayer(
				sprites[26],
				(screenWidth >> 1) - 11 - (w >> 1),
				131 + 2 * smallFont.getLineHeight());
		cursor.setCurrentSound(1, -1);
	}

	private void initResults()
	{
		elapsedMs = currentTime();
		duration = 600;

		itemMenuFont = sprites[26];

		menuX = 0;

		panelSprite = sprites[3];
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

		listFont = sprites[65];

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
		hintX = 63;
		hintY = 32;
		// The panel starts at (63, 32) and slides to (63, -28) over 800 ms.
		startAnimation(hintX, hintY, 63, -28, 800);
		iconId = 36;
		columnIndex = 2;
		// ---------------------------------------------
		initResults();
		drawFlags  = FLAG_LIST;
		// ---------------------------------------------
		contentHeight = 0;
		bonusActive2 = false;
		checked = new boolean[itemNames.length];
		int d = itemMenuFont.getModuleFlags(3);
		// The last item is skipped; rows whose measureText first value exceeds 1 are marked in
		// checked and take two line heights instead of one.
		for (int j = 0; j < itemNames.length - 1; j++)
		{
			short[] info = smallFont.wrapText(itemNames[j], 117);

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
		contentHeight += (smallFont.getLineHeight() << 1);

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
		panelSprite.paintFrame(graphics, 27, (screenWidth >> 1), panelY, 0);
		panelSprite.setPalette(pal);
		setClip(0, 0, screenWidth, screenHeight2);
		// The caption is drawn with the full-screen clip so it is not cut by the panel area.
		drawSpriteText(getString(captionId), fontCurrent, screenWidth >> 1, 75, screenWidth - 10, 1 | 16);

		setClip(panelX, panelY, anchorX, anchorY);

		if ((drawFlags & FLAG_HEADER) != 0)
		{
			smallFont.drawString(graphics, footerText, panelX + 10, panelY + 67, 20);
		}

		if ((drawFlags & FLAG_LIST) != 0)
		{
			int startY = panelY + 67;

			for (int i = 0; i < itemNames.length; i++)
			{
				smallFont.drawString(graphics, itemNames[i], panelX + 15, startY, 20);

				if (hasBonus2 && i == itemNames.length - 2)
				{
				}
			}
		}

		if ((drawFlags & FLAG_COUNT) != 0)
		{
			smallFont.drawString(graphics, labelIndex + "", panelX + 100, panelY + 67, 24);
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
						itemMenuFont.drawCell(graphics, 0, menuX, startX, startY, 0, 0, 0);
					} else {
						itemMenuFont.paintFrame(graphics, 0, startX, startY, 0);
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
		if ((frameTick % 10) > 5)
		{
			smallFont.drawString(graphics, getString(7), (screenWidth >> 1), 199, 3);
		}
		// ---------------------------------------------
	}

	private void drawScreen()
	{
		if (hasBonus2)
		{
			final int d = itemMenuFont.getModuleFlags(3);
			// sy centres a pip of height d within a text line.
			final int sy = (smallFont.getLineHeight() - d) >> 1;

			listFont.getModuleFlags(0);
			playEntriesFor(0);

			// border
			setColor(16777150);
			drawLine(panelX, panelY - 1, panelX + anchorX, panelY - 1);
			drawLine(panelX, panelY + anchorY,
					panelX + anchorX, panelY + anchorY);

			final int dx = 88;
			final int dy = 80;

			panelSprite.paintFrame(graphics, iconId, dx, dy, 0);

			int x = 0;
			int y = 0;

			x = (screenWidth >> 1);
			y = 6;

			fontCurrent.drawString(graphics, getString(11), x, y, 17);

			x = (screenWidth >> 1);
			y = 33 + 3;
			menuFont.setPalette(0);
			// The title string id is the current item id plus 196; e.g. item id 47 uses string
			// 243.
			menuFont.drawString(graphics, getString(itemIds[itemIndex] - 46 + 242),
					x, y, 17);

			// The list is clipped to a 130-pixel band starting at y 60, the height loadLevelData
			// compares contentHeight against.
			graphics.setClip(0, 60, 176, 130);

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
				smallFont.drawString(graphics, getString(11), x, y + smallFont.getLineHeight(), 20);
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
							itemMenuFont.paintFrame(graphics, 3, x, y + sy, 0);
						}
						else
						{
							itemMenuFont.paintFrame(graphics, 4, x, y + sy, 0);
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
					smallFont.drawString(graphics, scoreValue2 + "", x, y + smallFont.getLineHeight(), 20);

					graphics.setClip(0, 0, screenWidth, screenHeight2);
					if (bonusActive2)
					{
						// scroll bar
						graphics.setColor(10952485);
						graphics.drawLine(176 - 4, 114, 176 - 4, 114 + 78);
						graphics.setColor(6160387);
						graphics.drawLine(176 - 4 + 1, 114, 176 - 4 + 1, 114 + 78);

						// The thumb position uses 14-bit fixed point: scrollPos from 0 to
						// -(contentHeight - 130) maps to y 114..192; e.g. contentHeight 230 and
						// scrollPos -50 give 114 + 39 = 153.
						sprites[3].paintFrame(graphics, 26, 176 - 4,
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
				graphics.drawImage(image, 0, 0, 0);

				sprites[142 + themeIndex].paintFrame(graphics, 0, 0, 21, 0);

				smallFont.setPalette(1);
				drawPanelItem(smallFont, lanePositions[themeIndex] + bitmaskArray[themeIndex], 50, 23, 120, 10);
				smallFont.setPalette(0);
			}

			// The blinking prompt is hidden while the overlay is shown; lifetime % 8 above 4 keeps
			// it visible on 3 of every 8 ticks.
			if ((drawFlags & FLAG_BLINK) != 0 && (drawFlags & FLAG_OVERLAY) == 0)
			{
				// blinking prompt
				if ((frameTick % 8) > 4)
				{
					smallFont.drawString(graphics, getString(7), (screenWidth >> 1), 199, 3);
				}
			}
		}
		else
		{
			drawResults();
		}
	}

/**
    * Drives a timed results screen as a state machine held in columnIndex, stepped once per frame by
    * stepAnimation. Each timed state measures ResourceLoader.currentTime() against elapsedMs and
    * duration, then moves to the next state, restarts the clock and ORs bits into drawFlags. The
    * sequence slides the panel in, reveals label rows, and counts item levels up through
    * advanceRange, with the last item counted on its own when hasBonus2 is set. A skip request or key
    * 11 or 5 calls resetState, which jumps straight to the final values and state 7. scrollPos is
    * clamped so the list never scrolls past its content.
    */

    private boolean stepAnimation() {
        // A skip in any state but 7 completes everything at once; in state 7 it does nothing.
        if (ResourceLoader.repaintFlag && columnIndex != 7) {
            resetState();
        }

        if (ResourceLoader.isKeyPressed(11) || ResourceLoader.isKeyPressed(5)) {
            // The first key press during an animation only completes it, and a second press in
            // state 7 or 5 reports true to the caller.
            if (columnIndex == 7 || columnIndex == 5) {
                return true;
            }
            resetState();
        }

        switch (columnIndex) {
            case 0:
                {
                    // Milliseconds since this state began; every timed state reaches its end value
                    // once this reaches duration.
                    int acc = (int) (ResourceLoader.currentTime() - elapsedMs);

                    boolean isParentRef = false;
                    if (acc >= duration) {
                        setPosition(176, getSpriteOffset());
                        isParentRef = true;
                    } else {
                        // x stays at 176 while y grows linearly from 0 to the sprite height, e.g.
                        // acc 50 of duration 100 gives half the height.
                        setPosition(acc * 0 / duration + 176, getSpriteOffset() * acc / duration + 0);
                    }

                    if (isParentRef) {
                        columnIndex = 1;
                        // 40 ms per label row, so five rows reveal over 200 ms.
                        duration = 40 * labelRow;
                        drawFlags = (FLAG_HEADER | FLAG_LIST | FLAG_COUNT);
                        elapsedMs = ResourceLoader.currentTime();
                    }
                }
                break;
            case 1:
                {
                    int acc = (int) (ResourceLoader.currentTime() - elapsedMs);

                    boolean isParentRef = false;
                    if (acc >= duration) {
                        labelIndex = labelRow;
                        if (labelIndex < 0) labelIndex = 0;
                        isParentRef = true;
                    } else {
                        // Integer division, e.g. 3 rows with acc 60 of 120 gives labelIndex 1.
                        labelIndex = labelRow * acc / duration;
                        if (labelIndex < 0) labelIndex = 0;
                    }

                    if (isParentRef) {
                        columnIndex = 3;
                        elapsedMs = ResourceLoader.currentTime();
                        // The count-up time scales with the first item's level: itemValues[0] of 2
                        // gives 1800 ms.
                        duration = 600 * (itemValues[0] + 1);
                        drawFlags |= FLAG_VALUES;
                    }
                }
                break;
            case 2:
                if (updateAnimation()) {
                    columnIndex = 3;
                    duration = 1800;
                    drawFlags = FLAG_HEADER | FLAG_LIST | FLAG_VALUES;
                    elapsedMs = ResourceLoader.currentTime();
                }
                hintX = currentX;
                hintY = currentY;
                break;
            case 3:
                // With a bonus, the last entry is left out here and counted separately in state 4.
                if (advanceRange(0, hasBonus2 ? (currentLevels.length - 1) : currentLevels.length)) {
                    if (hasBonus2) {
                        drawFlags |= FLAG_TOTAL;
                        elapsedMs = ResourceLoader.currentTime();
                        duration = 1800;
                        columnIndex = 4;
                        break;
                    }
                    drawFlags |= flagBlink;
                    columnIndex = 7;
                }
                break;
            case 4:
                // Count-up of the last item
                if (advanceRange(currentLevels.length - 1, currentLevels.length)) {
                    if (!hasMoreBelow && !firstRun2) columnIndex = 7;
                    else columnIndex = 5;
                }
                break;
            case 5:
                drawFlags |= FLAG_BLINK;
                break;
            case 6:
                drawFlags |= FLAG_OVERLAY;
                drawFlags = ~flagLock;
                columnIndex = 7;
                break;
            default:
                break;
        }

        // Advances the icon animation frame every step, wrapping to 0 after the last frame of
        // iconFont animation 0.
        menuX = (menuX + 1 < itemMenuFont.getCellAttr(0)) ? (menuX + 1) : 0;

        if (ResourceLoader.isKeyDown(1) && bonusActive2) {
            scrollPos += 2;
            // scrollPos is never positive; 0 shows the top of the list.
            if (scrollPos > 0) scrollPos = 0;
        }

        if (ResourceLoader.isKeyDown(2) && bonusActive2) {
            scrollPos -= 2;
            // Lower bound leaves 130 pixels of content visible, e.g. contentHeight 300 stops
            // scrolling at -170.
            if (scrollPos < -(contentHeight - 130)) scrollPos = -(contentHeight - 130);
        }
        return false;
    }

    // Raises the levels in [from, to) over the current duration; true once the duration has passed
    private boolean advanceRange(int from, int to) {
        int acc = (int) (ResourceLoader.currentTime() - elapsedMs);
        if (acc >= duration) {
            for (int i = from; i < to; i++) {
                currentLevels[i] = itemValues[i] + 1;
            }
            return true;
        }

        // limit grows from 0 toward 3 over the duration; with duration 1800 and acc 900, limit is
        // 1.
        int limit = acc * 3 / duration;
        for (int i = from; i < to; i++) {
            // Each level is the smaller of its final value and limit, so levels above 3 jump to
            // their final value only when the duration ends.
            if ((itemValues[i] + 1) < limit) {
                currentLevels[i] = itemValues[i] + 1;
            } else {
                currentLevels[i] = limit;
            }
        }
        return false;
    }

    private void setPosition(int x, int y) {
        anchorX = x;
        anchorY = y;
        // Centres the panel on the point (88, 110): a width of 176 gives panelX 0.
        panelX = 88 - (anchorX >> 1);
        panelY = 110 - (anchorY >> 1);
    }

    private int getSpriteOffset() {
        return sprites[3].getCellY(iconId);
    }

    private void resetState() {
        if (hasBonus2) {
            // With no more below and no more height, the final screen has no overlay, blink or
            // lock bits.
            if (!hasMoreBelow && !firstRun2) {
                drawFlags = FLAG_HEADER | FLAG_LIST | FLAG_VALUES | FLAG_TOTAL;
            } else if (bufferHead < unlocked.length
                    && (scrollOffset + menuCrtSelection) == (menuIds.length - 1)
                    && themeIndex < (unlocked.length - 1)
                    && !unlocked[(themeIndex + 1)]) {
                // Adds the overlay only when the next unlocked entry after themeIndex is still
                // locked and the rows reach the last build rect.
                drawFlags = FLAG_HEADER | FLAG_LIST | FLAG_VALUES | FLAG_TOTAL | FLAG_OVERLAY;
            } else {
                drawFlags = FLAG_HEADER | FLAG_LIST | FLAG_VALUES | FLAG_TOTAL | flagLock | FLAG_BLINK;
            }
            currentX = 63;
            currentY = -28;
        } else {
            drawFlags = FLAG_HEADER | FLAG_LIST | FLAG_COUNT | FLAG_VALUES | flagBlink;
            labelIndex = labelRow;
            setPosition(176, getSpriteOffset());
        }

        // Every level ends at its item value plus one, the same end value advanceRange reaches.
        for (int i = 0; i < currentLevels.length; i++) {
            currentLevels[i] = itemValues[i] + 1;
        }
        // State 7 makes the next key 11 or 5 press return true from stepAnimation.
        columnIndex = 7;
    }

/*
    * Sets up a chosen minigame: initState stores the minigame id, clears the shared flags and bonus
    * timer, and looks up a zero-based difficulty before switching on the id. Inline cases fill fields
    * from level parameters read with getLevelValue, with fixed indices into the static sprites array
    * and with tuning values scaled by difficulty. The remaining ids are handed to initMinigameN
    * methods. Most inline cases end by starting the clock, setting a time limit in milliseconds and
    * calling setMinigameState(-1). Several minigames share fields such as ringSize or the static fill
    * counters, so what one setup leaves behind can reach the next.
    */

/**
    * The ResourceLoader helpers used here (toFixed, the random seed and randomInt, openResource,
    * readObject and closeResource) are called as static members of that base class.
    */

    /** Sets up the state, sprites and timer of the given minigame. */
    private void initState(int minigameId, int variant) {
        this.minigameId = minigameId;
        needsRedraw = false;
        flagBlink2 = false;
        bonusTimer = 0;
        // barCount is twice the value that smallFont.lineHeight(1) returns, and it is computed
        // before any case runs.
        barCount = 2 * smallFont.getModuleFlags(1);
        // This runs before the difficulty lookup and before any per-minigame setup.
        if (cancelled) {
            executeCommands(levelIndex, -1);
        }
        // The row for itemIndex starts at PathTable.xTable[itemIndex] and is offset by
        // levelIndex. For example, with offset 12, levelIndex 2 and a stored byte of 3, the code
        // reads entry 14 and difficulty becomes 2. An index outside the table throws
        // ArrayIndexOutOfBoundsException.
        difficulty = byteBuffer[PathTable.xTable[itemIndex] + levelIndex] - 1;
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
                    splitIndex = stepFrame;
                    // Half the base frame width, plus one. A frame 20 pixels wide gives 11, and
                    // its height counterpart uses the frame picked by level parameter 15.
                    slideFrame = (cursorSprite2.getCellX(baseIndex) >> 1) + 1;
                    bestDistance2 = (cursorSprite2.getCellY(heightFrame) >> 1) + 1;
                    // Center the board horizontally around baseX
                    baseX -= boardSprite.getCellX(baseIndex) * cellW >> 1;
                    // boardB holds five ints per column, and cellStates holds one per column.
                    boardB = new int[columns * 5];
                    cellStates = new int[columns];
                    // initBoard and initBoardState run only after the geometry fields above are
                    // set and these statics are cleared.
                    fillA = 0;
                    fillC = 0;
                    fillB = 0;
                    buildGrid();
                    initOffsets();
                    // For example, 5 columns by 4 rows gives 20 cells; with rowCount 3, boardCols
                    // becomes 60.
                    cellCount3 = cellW * cellH;
                    boardCols = rowCount * cellCount3;
                    bulletCount = 0;
                    enemyCount = 0;
                    isCleared = false;
                    backdrop = new SoundPlayer(sprites[6], 0, 0);
                    resetGame();
                    // The seed comes from the clock, so the backdrop side and offset differ from
                    // one run to the next.
                    ResourceLoader.seedRandom(ResourceLoader.currentTime());
                    // Random offset left or right of the center, never closer than 22 pixels
                    int offset;
                    // A negative offset moves the backdrop 22 further left and any other offset
                    // moves it 22 further right. An offset of -5 gives x 61, 0 gives 110 and 22
                    // gives 132.
                    backdrop.setPosition((offset = ResourceLoader.randomRange(-22, 22)) < 0 ? offset + 88 - 22 : offset + 88 + 22, 135);
                    // The cursor starts on the backdrop's position, converted to fixed point.
                    initPosition(ResourceLoader.toFixed(backdrop.originX), ResourceLoader.toFixed(backdrop.originY), 256, 64, 256, 512);
                    setCollisionArea(false, 44, 0, 88, screenHeight2);
                    hitTest = true;
                    isRunning = true;
                    // The overlay is built only when level parameter 9 is positive, and it uses
                    // parameters 10 to 12.
                    if (hasBonus) {
                        setPanels(0, sprites[13], cursorSprite2, getLevelValue(10), getLevelValue(11), getLevelValue(12));
                    }
                    setDefaultPanel();
                    // Tuning values are seconds, so a value of 30 becomes a 30000 ms limit.
                    startTimer(readByte(48, difficulty, 0) * 1000);
                    initCounters(-1);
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
                    actorLayer.setCurrentSound(2, -1);
                    cleanProgress = -7;
                    shakeX = -7;
                    startTimer(readByte(73, difficulty, 0) * 1000);
                    initPosition(ResourceLoader.toFixed(getLevelValue(8)), ResourceLoader.toFixed(getLevelValue(9)), 64, 64, 256, 512);
                    startX = getLevelValue(4);
                    gridTop = getLevelValue(5);
                    // The play area is 80 percent of level parameters 6 and 7, using integer
                    // division. A width of 57 gives 4560 / 100 = 45.
                    setCollisionArea(true, startX, gridTop, getLevelValue(6) * 80 / 100, getLevelValue(7) * 80 / 100);
                    scrubbing = false;
                    pendingSpecial = 0;
                    overlayLayer = new SoundPlayer(actorSprite, 0, 0);
                    overlayLayer.setCurrentSound(0, -1);
                    areaXSlot = getLevelValue(11);
                    areaYSlot = getLevelValue(12);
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
                    int x = areaXSlot + areaW / 2;
                    int y = areaYSlot + areaH / 2;
                    int kind = getLevelValue(1);
                    // Place one object per map cell, row by row
                    for (int i = 0; i < mapCells.length; i++) {
                        initNodes[i] = addSprite(x, y, kind, -1, padX, padY);
                        // For example, with rowLength 3, areaX 10, areaW 20 and areaH 16, x goes
                        // 20, 40, 60. After the third object, x goes back to 20 and y grows by 16.
                        // A rowLength of 0 would throw ArithmeticException here.
                        if ((i + 1) % rowLength == 0) {
                            x = areaXSlot + areaW / 2;
                            y += areaH;
                        } else {
                            x += areaW;
                        }
                    }
                    setDefaultPanel();
                    initCounters(-1);
                    return;
                }
            case 2:
                {
                    initHud(0, 0, 1);
                    // This case takes its time limit straight from level parameter 0, in seconds,
                    // rather than from the tuning table.
                    startTimer(getLevelValue(0) * 1000);
                    placedCount = 0;
                    originXBase = getLevelValue(1);
                    originYBase = getLevelValue(2);
                    stepX = getLevelValue(3);
                    stepY = getLevelValue(4);
                    // Only the speeds at which the shown answers leave are converted to fixed
                    // point; the origin and step values stay in plain pixels.
                    maxX = ResourceLoader.toFixed(getLevelValue(5));
                    maxY = ResourceLoader.toFixed(getLevelValue(6));
                    dirX = -1;
                    int count = getLevelValue(9);
                    ringFlags = answerRow = new int[count];
                    ringAngles = guessRow = new int[count];
                    // clearNodes has one slot more than the answers, and the last slot holds the
                    // target object spawned after the loop.
                    placedObjects = clearNodes = new int[count + 1];
                    heightOffset = 47;
                    hitValueB = 59;
                    hitRow = 41;
                    hitCol = 20;
                    hitRecord = new int[count];
                    dropCount = 0;
                    dropIndex = 0;
                    // The slot count is derived from the answer count by slotCount, and
                    // layoutSlots runs after hitX and hitY are set for slot 0.
                    hitSlots = new int[roundUpToStep(count)];
                    // A value of -1 marks a record slot that is still empty.
                    for (int i = 0; i < hitRecord.length; i++) {
                        hitRecord[i] = -1;
                    }
                    hitCount22 = 0;
                    hitIndex = 0;
                    hitY = hitX = slotX(0);
                    resetScroll();
                    cachedImage = createBuffer(screenWidth, hitRow, 6138868, 127);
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
                            hitX = slotX(hitCount22);
                            hitY = hitX;
                            initScrollStrip();
                            hitY = hitX;
                        }
                        guessRow[i] = -1;
                        answerRow[i] = value;
                    }
                    // The shuffle uses the session seed, not the clock seed used in case 0.
                    ResourceLoader.seedRandom(ResourceLoader.currentTime());
                    // Shuffle the answers, except for variant 1 which keeps them in order
                    for (int i = 0; i < count; i++) {
                        int other;
                        if (variant == 1) {
                            other = i;
                        } else {
                            // Each position swaps with a random index from 0 to count - 1. In
                            // variant 1 it swaps with itself, which keeps the order.
                            other = ResourceLoader.randomRange(0, count - 1);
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
                        int node = addSprite(x, y, answerRow[i], 0, answerRow[i] == 47 ? 3 : 0, 1);
                        clearNodes[i] = node;
                        x += stepX;
                        y -= stepY;
                    }
                    targetX2 = getLevelValue(7);
                    targetY2 = getLevelValue(8);
                    // The target takes the position after the last answer and uses level
                    // parameters 7 and 8 in place of an answer value.
                    clearNodes[clearNodes.length - 1] = addSprite(x, y, targetX2, targetY2, 0, 1);
                    pickCount = 0;
                    setDefaultPanel();
                    initCounters(-1);
                    return;
                }
            case 3:
                {
                    bonusBase = getLevelValue(5);
                    bonusCounter = bonusBase;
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
                            startTimer(-1);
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
                    knobX = getLevelValue(6);
                    knobY = getLevelValue(7);
                    // initHud, initRing and initOverlay all receive ringSize before the adjustment
                    // below, so they can see a value under 3 that the segment math never uses.
                    handleHit(ringSize, spriteIndex, 48, 29);
                    setPanels(ringSize, sprites[13], sprites[spriteIndex], getLevelValue(0), getLevelValue(2), getLevelValue(3));
                    angle = 0;
                    // This also keeps the divisions below defined. A ringSize of 1 would give 1 *
                    // 7 / 10 = 0 large segments and divide by zero.
                    if (ringSize < 3) {
                        ringSize = 10;
                    }
                    // Seventy percent of the segments are large, the rest small
                    angleSpan = 360 / (ringSize * 7 / 10);
                    angleStep2 = 360 / (ringSize - ringSize * 7 / 10);
                    dialSprite = sprites[16];
                    isFast = true;
                    hasWheel = false;
                    // The wheel turns three times the base speed in variant 1 and twice it in
                    // variant 2; every other variant turns at the base speed.
                    if (variant == 1) {
                        angleStep = 3 * getAngle();
                    } else if (variant == 2) {
                        angleStep = 2 * getAngle();
                    } else {
                        angleStep = getAngle();
                    }
                    isLarge = false;
                    spinTarget = -1;
                    // Each wheel setup allows three spins, and lastSpawnTime and the key
                    // release time deadline start at -1.
                    wavesLeft = 3;
                    nextWaveTime = angleForSlot(0) + ANGLE_OFFSET;
                    lastSpawnTime = -1;
                    deadline = -1L;
                    initCounters(-1);
                    waveState = 0;
                    return;
                }
            case 4:
                setupLevel4(variant);
                return;
            case 5:
                setupBonusLevel(variant);
                return;
            case 6:
                initMinigame6(variant);
                return;
            case 7:
                setupLevel7(variant);
                return;
            case 8:
                {
                    // The variant doubles as the beat id and also picks the goal frames below.
                    beatId2 = variant;
                    beatSprite = sprites[getLevelValue(8)];
                    fillCount = readByte(0, difficulty, 0);
                    // Variant 0 uses four goal frames, 0 to 3, with palette 0. Variants 1 and 2
                    // use frames 0 to 2, variant 3 uses frames 3 to 5, and variant 4 repeats frame
                    // 0 three times.
                    switch (variant) {
                        case 0:
                            beatSprite.setPalette(0);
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
                    spinState = 0;
                    spinSpeed = 0;
                    nextFrameAngle = 0;
                    boostQueued = false;
                    missCount4 = 0;
                    spinAngle = 0;
                    killCount = 5;
                    // The wheel's spin acceleration, start and top speeds and the push distance come
                    // from level parameters 1, 3, 4 and 5 and are stored in fixed point.
                    minX2 = ResourceLoader.toFixed(getLevelValue(1));
                    maxXCell = ResourceLoader.toFixed(getLevelValue(3));
                    minY = ResourceLoader.toFixed(getLevelValue(4));
                    maxY2 = ResourceLoader.toFixed(getLevelValue(5));
                    bossMode = hitMargin;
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
                    beatTarget = sprites[getLevelValue(6)];
                    beatBack = sprites[37];
                    // The dancer is centered at x 88, the same center used by the other setups.
                    wheelSprite = beatLayer = new SoundPlayer(beatSprite, 88, 110);
                    totalHp = 4;
                    // Variant 3 sets palette 1 through the dancer's sprite, while variant 0 set
                    // palette 0 on dancerSprite earlier.
                    if (variant == 3) {
                        beatLayer.getTrack().setPalette(1);
                    }
                    // The dancer starts on the first goal frame of its variant.
                    beatLayer.setCurrentSound(goalFrames[0], 1);
                    startTimer(readByte(5, difficulty, 0) * 1000);
                    setDefaultPanel();
                    initHud(0, 0, 1);
                    initCounters(-1);
                    distance = 0;
                    return;
                }
            case 9:
                {
                    pulse = 0;
                    currentScore = 0;
                    spinState = 0;
                    chargeLevel = 0;
                    walkY = 0;
                    boxFill = 0;
                    isPathing = true;
                    hazardSprite = sprites[42];
                    throwSprite = wheelSprite = new SoundPlayer(hazardSprite, 59, 72);
                    // The row for the current level supplies pathLen from its third element.
                    int[] row = frameRows[levelIndex];
                    lastPushTime = readByte(38, difficulty, 0);
                    cursorMode = readByte(33, difficulty, 0);
                    pathLen = row[2];
                    setSpeedLevel(7);
                    startTimer(readByte(43, difficulty, 0) * 1000);
                    setDefaultPanel();
                    // The start object is placed at x 59, the same column as the hazard layer, and
                    // its handle is kept in startStage.
                    startStage = addSprite(59, 106, 41, -1, 0, 1);
                    initHud(1, 0, -1);
                    initCounters(-1);
                    return;
                }
            case 10:
                initMinigame10(variant);
                return;
            case 11:
                initLevel();
                return;
            case 12:
                loadLevel(variant);
                return;
            case 13:
                initSession();
                return;
            case 14:
                initLevel2();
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
                    throwSprite = new SoundPlayer(cardSprite, 88, 107);
                    // Object 6 is offset by 110 in fixed point, and objects 6 and 4 get animation
                    // -1.
                    setEntryY(findEntry(6), ResourceLoader.toFixed(110));
                    setEntryImage(findEntry(1), 2);
                    setEntryImage(findEntry(6), -1);
                    setEntryImage(findEntry(4), -1);
                    setEntryImage(findEntry(5), 0);
                    // If level parameters 8 or 9 cannot be read, the bonus frames fall back to 19
                    // and 20.
                    try {
                        bonusLow = getLevelValue(8);
                        bonusHigh = getLevelValue(9);
                    } catch (Exception e) {
                        bonusLow = 19;
                        bonusHigh = 20;
                    }
                    startTimer(getLevelValue(0) * 1000);
                    setDefaultPanel();
                    cardTime = readByte(28, difficulty, 0);
                    return;
                }
            case 16:
                loadLevel();
                return;
            case 17:
                {
                    initHud(0, 0, -1);
                    creditsBackground = sprites[getLevelValue(0)];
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
                    helpSprite = sprites[getLevelValue(12)];
                    paddleX = getLevelValue(13);
                    paddleIndex = getLevelValue(14);
                    paddleMin = getLevelValue(15);
                    paddleMax = getLevelValue(16);
                    // The clip size is the size of the paddle frame in the background sprite.
                    clipWidth = helpSprite.getCellX(paddleIndex);
                    clipHeight = helpSprite.getCellY(paddleIndex);
                    // Bounds as left, top, right, bottom
                    int[] bounds = new int[4];
                    // The bounds are measured for the frame chosen by level parameter 7, placed at
                    // (88, 110).
                    sprites[getLevelValue(6)].measureFrame(bounds, getLevelValue(7), 88, 110, 0);
                    // Addition binds tighter than the shift, so this is the vertical midpoint: top
                    // 90 and bottom 120 give 105. ballW is the frame width, right minus left.
                    ballCenter = bounds[1] + bounds[3] >> 1;
                    ballX = bounds[0];
                    ballW = bounds[2] - bounds[0];
                    ballSpeed = 2;
                    ballTime = 0L;
                    ballDx = 0;
                    knobOffset = 0;
                    isBallOut = false;
                    // The court center is half the screen width, and the halo starts at the ball's
                    // vertical center.
                    courtCenter = screenWidth / 2;
                    haloY = ballCenter;
                    startTimer(readByte(108, difficulty, 0) * 1000);
                    // The counter actor uses sprite 37, the same sprite that case 8 uses for its
                    // beat background.
                    counterActor = new SoundPlayer();
                    counterActor.setTrack(sprites[37]);
                    multiplier = readByte(103, difficulty, 0);
                    return;
                }
            case 18:
                initLayout();
                return;
            case 19:
                loadLevel2();
                return;
            default:
                {
                    new StringBuffer().append("This minigame (id: ").append(this.minigameId)
                            .append(" does not have init function");
                    return;
                }
        }
    }

/*
    * Tears down the state of one minigame: uninitStage takes a minigame id and, for that id, either
    * removes its entries from the shared animScript node table, switches them off, puts back saved
    * positions or parameters, or drops images. The inherited entry helpers (findEntry, removeEntry,
    * setEntryTrigger, setEntryX/Y, setEntryParamA) act on the entries, and fields filled in elsewhere
    * list which entries each minigame owns. Two flags steer the choice. flagBlink2 keeps entries but
    * disables them. cancelled, which case 13 sets, sends cases 7 and 11 down their cancel paths, so
    * the order of uninit calls matters.
    */

    // Releases what the given minigame set up; ids without anything to free do nothing.
    private void uninitStage(int stage, int extra) {
        switch (stage) {
            case 0:
                break;
            case 1:
                // Both paths visit every initNodes entry; only the way each entry is retired
                // differs.
                if (this.flagBlink2) {
                    for (int i = 0; i < this.initNodes.length; i++) {
                        this.setEntryTrigger(this.initNodes[i], 0);
                    }
                } else {

                    for (int i = 0; i < this.initNodes.length; i++) {
                        this.removeEntry(this.initNodes[i]);
                    }
                }
                break;
            case 2:
                if (this.flagBlink2) {
                    for (int i = 0; i < this.placedObjects.length; i++) {
                        this.setEntryTrigger(this.placedObjects[i], 0);
                    }
                } else {

                    for (int i = 0; i < this.placedObjects.length; i++) {
                        // A -1 slot holds no entry, so it is skipped before removal; the trigger
                        // path above does not skip it.
                        if (this.placedObjects[i] != -1) {
                            this.removeEntry(this.placedObjects[i]);
                        }
                    }
                }
                // Cleared on both paths, so the image is dropped even when the entries are kept.
                this.cachedImage = null;
                break;
            case 3:
                if (!this.flagBlink2) {
                    this.releaseWheel();
                }
                break;
            case 4:
                break;
            case 5:
                if (!this.flagBlink2) {
                    for (int i = 0; i < this.cellSlots.length; i++) {
                        this.removeEntry(this.cellSlots[i]);
                    }

                }
                break;
            case 6:
                int skip = this.getLevelValue(3);
                final int tc2 = this.getLevelValue(4);
                // Covers level ids skip through tc2 inclusive; with skip 3 and tc2 5, ids 3, 4 and
                // 5 get sequenceIds[0], [1] and [2].
                for (int i = skip; i < tc2 + 1; i++) {
                    this.setEntryParamA(this.findEntry(i), sequenceIds[i - skip]);
                }
                // Each slot is nulled before the array itself is dropped, so the images go even if
                // the array is still referenced elsewhere.
                for (int i = 0; i < this.frameImages.length; i++) {
                    this.frameImages[i] = null;
                }
                this.frameImages = null;
                break;
            case 7:
                // A local copy, so the field is left untouched; after a cancel the previous
                // level's mode decides what is freed.
                int levelIndex = this.levelIndex;
                if (this.cancelled) {
                    levelIndex--;
                }

                // The pending node is removed only when the level finished in mode 3, not after a
                // cancel.
                if (this.getLevelMode(levelIndex) == 3 && !this.cancelled) {
                    this.removeEntry(this.avatarOffset);
                }
                if (this.getLevelMode(levelIndex) == 0 || this.getLevelMode(levelIndex) == 3) {
                    if (this.flagBlink2) {
                        // The limit is spriteCount times four, so i walks the start of each
                        // four-int group and i + 3 is its entry index.
                        for (int i = 0; i < this.spriteCount << 2; i += 4) {
                            this.setEntryTrigger(this.hitData[i + 3], 0);
                        }
                    } else {
                        for (int i = 0; i < this.spriteCount << 2; i += 4) {
                            this.removeEntry(this.hitData[i + 3]);
                        }
                    }
                }
                break;
            case 8:
                break;
            case 9:
                this.removeEntry(this.startStage);
                break;
            case 10:
                break;
            case 11:
                if (this.gameMode == 1) {
                    if (!this.autoMode) {
                        // In gameMode 1 without autoMode, every entry named in blockRanges is
                        // removed by id, and -1 marks an empty slot.
                        for (int i = 0; i < this.blockIds.length; i++) {
                            final int[] a1 = this.blockRanges[i];
                            for (int j = 0; j < a1.length; j++) {
                                if (a1[j] != -1) {
                                    this.removeEntry(this.findEntry(a1[j]));
                                }
                            }
                        }
                    }
                }
                if (!this.cancelled) {
                    if (this.gameMode == 1) {
                        // Puts each entry back at its saved position and enables it again; the
                        // three arrays run in parallel by index.
                        for (int i = 0; i < this.cellOrder.length; i++) {
                            final int ss = this.cellOrder[i];
                            final int ss2 = this.cellRow[i];
                            final int ss3 = this.cellColumn[i];
                            if (ss != -1) {
                                this.setEntryX(ss, ss2);
                                this.setEntryY(ss, ss3);
                                this.setEntryTrigger(ss, 1);
                            }
                        }
                        this.cellOrder = null;
                        this.cellRow = null;
                        this.cellColumn = null;
                    }

                } else if (this.builtCount >= 0) {
                    int force = -1;
                    // Group values start at 3, since node slot 6 must equal i + 2, and go through
                    // builtCount + 2.
                    for (int i = 1; i <= this.builtCount; i++) {
                        // Follows the list from cellHead through each node's next link; -1 ends
                        // it.
                        for (int j = this.cellHead; j != -1; j = this.animScript[j + 8]) {
                            // Indices that are not multiples of 9 give -1, which never equals a
                            // group value of 3 or more.
                            if ((j % 9 == 0 ? this.animScript[j + 6] : -1) == i + 2) {
                                this.setEntryTrigger(j, 1);
                                if (force != -1) {
                                    int a1 = j;
                                    int a2 = force;

                                    // Relink node a1 directly after node a2 (slot 7 = previous, slot 8 = next)
                                    final int p1 = this.animScript[a2 + 8];
                                    final int p2 = this.animScript[a1 + 7];
                                    final int p3 = this.animScript[a1 + 8];
                                    // Skips the move when a1 already follows a2, so a node already
                                    // in place is not unlinked from itself.
                                    if (p1 != a1 && p2 != a2) {
                                        this.animScript[a2 + 8] = a1;
                                        this.animScript[a1 + 7] = a2;
                                        this.animScript[a1 + 8] = p1;
                                        if (p1 != -1) {
                                            this.animScript[p1 + 7] = a1;
                                        }
                                        if (p2 != -1) {
                                            this.animScript[p2 + 8] = p3;
                                        } else {
                                            this.cellHead = p3;
                                        }
                                        if (p3 != -1) {
                                            this.animScript[p3 + 7] = p2;
                                        }
                                    }
                                }
                                // force is never reset between groups, so each matched node is
                                // chained after the previous one across all groups; group 3 nodes
                                // come first, then group 4 nodes, and so on.
                                force = j;
                            }
                        }
                    }
                }
                // Runs on both the cancel and the normal path, so the per-cell arrays are always
                // released in gameMode 1.
                if (this.gameMode == 1) {
                    this.cellOrder = null;
                    this.cellRow = null;
                    this.cellColumn = null;
                }
                break;
            case 12:
                // Scans every record slot in the table, not just the linked list, stepping by the
                // 9-int record size.
                for (int j = 0; j < this.animScript.length; j += 9) {
                    for (int l = 0; l < this.cameraY.length; l++) {
                        if (this.animScript[j + 3] == this.cameraY[l]) {
                            this.removeEntry(j);
                            // Stops after the first match so a removed node is not handled twice.
                            break;
                        }
                    }
                }
                break;
            case 13:
                // Only sets the flag; it changes the later teardown of cases 7 and 11.
                this.cancelled = true;
                break;
            case 14:
                break;
            case 15:
                break;
            case 16:
                for (int i = 0; i < this.animScript.length; i += 9) {
                    // Removes every node whose slot 6 holds 2, wherever it sits in the table.
                    if (this.animScript[i + 6] == 2) {
                        this.removeEntry(i);
                    }
                }
                break;
            case 17:
                this.ropeSprite = null;
                break;
            case 18:
                this.backgroundImage = null;

                break;
            case 19:
                for (int i = 0; i < this.entryCount; i++) {
                    // Looks up the entry by its saved id and writes the four saved values back
                    // into slots 1, 2, 5 and 6 of its record.
                    final int j = this.findEntry(this.entryIds[i << 2]);
                    this.animScript[j + 1] = this.entryValues[i << 2];
                    this.animScript[j + 2] = this.entryValues[(i << 2) + 1];
                    this.animScript[j + 5] = this.entryValues[(i << 2) + 2];
                    this.animScript[j + 6] = this.entryValues[(i << 2) + 3];
                }
                break;
            default:
                // The message is built and then discarded, so an id without a case changes
                // nothing.
                new StringBuffer().append("This minigame (id: ").append(stage).append(" does not have uninit function");
                break;
        }
    }

/*
    * Runs one frame of whichever minigame minigameId selects and reports whether that minigame has
    * finished. Each call first advances a shared clock (tickStep, elapsedTime, timeExpired), which
    * every game then reads through isTimeUp or its own countdowns. It then dispatches to an inline
    * state machine, or to a separate update method for games 6, 7 and 10 to 14. When autoMode is set,
    * scoreTotal counts calls and stands in for key input, spacing out the scripted moves. The
    * finished flag is stored in needsRedraw and short-circuits every later call, so a new round must
    * clear it before updates resume.
    */

    /**
     * Advances the active minigame by one frame and returns true once it has finished. key is the
     * current key code; the sequence, wave, climb and track games read it directly, and the climb
     * and track games skip their update entirely while it is 0. The result is latched in
     * needsRedraw, so every later call returns true at once, without touching the clock, until
     * something else clears the flag.
     */
    private boolean updateMinigame(int key) {
        if (needsRedraw) {
            return true;
        }
        // In autoplay, pressing key 5 or a pending bonusUnlocked ends the call early with true.
        // These returns do not set needsRedraw. bonusUnlocked is cleared when used, so it triggers
        // a single early return, on the call after a game raised it.
        if (autoMode) {
            scoreTotal += 1;
            if (ResourceLoader.isKeyDown(5)) {
                return true;
            }
            if (bonusUnlocked) {
                bonusUnlocked = false;
                return true;
            }
        }
        // The clock is built from wall-clock differences, not frame counts. Example: with deadline
        // 30000 and elapsedTime 29980, a 50-unit tick would give 30030, so elapsedTime is clamped
        // to 30000 and timeExpired is set. From then on tickStep stays 0, which stops every
        // countdown that subtracts it.
        if (!needTime) {
            this.tickStep = (int) (ResourceLoader.currentTime() - this.startTime2);
            this.elapsedTime += this.tickStep;
            if (compareTime != -1 && compareTime - elapsedTime <= 0) {
                elapsedTime = compareTime;
                needTime = true;
            }
            // The reference is refreshed only on this path. After a call that returned early at
            // the top, the next timed call's tickStep also includes the time skipped.
            startTime2 = ResourceLoader.currentTime();
        } else {
            this.tickStep = 0;
        }
        // Every case ends by storing its finished flag in needsRedraw. Cases 6, 7 and 10 to 14
        // hand the frame to separate update methods, whose result is stored the same way.
        switch (minigameId) {
            case 0:
                {
                    // Stacking game, driven by moveState: 0 aims and shoots, 1 waits for the shot
                    // line, 2 drops the item and starts its neighbours sliding, 3 animates the
                    // slide and picks the next step, 4 sends the whole stack off screen, and 5 is
                    // the finished state.
                    boolean done;
                    switch (moveState) {
                        case 0:
                            {
                                boolean shot;
                                if (autoMode) {
                                    // Autoplay sweeps the aim back and forth inside the range.
                                    if (fillC == 1) {
                                        if (reverseY) {
                                            this.speedY = clampSpeed(this.speedY, -acceleration);
                                            if (posY < ResourceLoader.toFixed(areaY)) {
                                                reverseY = !reverseY;
                                                this.speedY = clampSpeed(this.speedY, acceleration);
                                            }
                                        } else {
                                            this.speedY = clampSpeed(this.speedY, acceleration);
                                            if (posY > ResourceLoader.toFixed(areaY + areaHeight)) {
                                                this.speedY = clampSpeed(this.speedY, -acceleration);
                                                reverseY = !reverseY;
                                            }
                                        }
                                        posY += this.speedY;
                                    } else {
                                        if (reverseX) {
                                            this.speedX = clampSpeed(this.speedX, -acceleration);
                                            if (posX < ResourceLoader.toFixed(areaX)) {
                                                this.speedX = clampSpeed(this.speedX, acceleration);
                                                reverseX = !reverseX;
                                            }
                                        } else {
                                            this.speedX = clampSpeed(this.speedX, acceleration);
                                            if (posX > ResourceLoader.toFixed(areaX + areaWidth)) {
                                                reverseX = !reverseX;
                                            }
                                        }
                                        posX += this.speedX;
                                    }
                                    // The aim starts at (88, 135), and only the axis of the
                                    // current phase follows the sweep: x in phase 0, y in phase 1.
                                    // The aim therefore moves along one fixed line.
                                    int aimY = 135;
                                    int aimX = 88;
                                    if (fillC == 1) {
                                        aimY = ResourceLoader.fromFixed(posY);
                                    } else {
                                        aimX = ResourceLoader.fromFixed(posX);
                                    }
                                    backdrop.setPosition(aimX, aimY);
                                    int shotX = backdrop.originX;
                                    int shotY = backdrop.originY;
                                    boolean horizontal = true;
                                    if (fillC == 1) {
                                        horizontal = false;
                                    }
                                    ResourceLoader.flushInput();
                                    // In autoplay tryShot runs on every frame with the current
                                    // aim, so a shot fires whenever tryShot accepts it. A true
                                    // result moves the game to state 1.
                                    shot = selectItemAt(shotX, shotY, horizontal);
                                } else if (getPressedKey() == 5) {
                                    int shotX = backdrop.originX;
                                    int shotY = backdrop.originY;
                                    boolean horizontal = true;
                                    if (fillC == 1) {
                                        horizontal = false;
                                    }
                                    ResourceLoader.flushInput();
                                    lastSpawnTime2 = ResourceLoader.currentTime();
                                    shot = selectItemAt(shotX, shotY, horizontal);
                                } else {
                                    updateMovement(true);
                                    int aimY = 135;
                                    int aimX = 88;
                                    if (fillC == 1) {
                                        aimY = ResourceLoader.fromFixed(posY);
                                    } else {
                                        aimX = ResourceLoader.fromFixed(posX);
                                    }
                                    backdrop.setPosition(aimX, aimY);
                                    checkIdle();
                                    shot = false;
                                }
                                // The error is the pixel distance from the aim to the target along
                                // the phase's axis, times 20. Example: 3 px off gives 60, which
                                // takes the else branch (hitCount rises, feedback 17, missStreak
                                // reset). 2 px off gives 40, below 56, which increments missStreak
                                // and shows feedback 23, or 22 from the third such shot in a row.
                                if (shot) {
                                    moveState = 1;
                                    int offsetX = ResourceLoader.abs(backdrop.originX - getCursorX());
                                    int offsetY = ResourceLoader.abs(backdrop.originY - getCursorY());
                                    int error;
                                    // showShotLine runs from the aim to the target's x on the same
                                    // row in phase 0, or to the target's y in the same column in
                                    // phase 1.
                                    if (fillC == 0) {
                                        error = offsetX * 20;
                                        startAnimation(backdrop.originX, backdrop.originY, getCursorX(), backdrop.originY, error);
                                    } else {
                                        error = offsetY * 20;
                                        startAnimation(backdrop.originX, backdrop.originY, backdrop.originX, getCursorY(), error);
                                    }
                                    if (error < 56) {
                                        missCount++;
                                        if (missCount > 2) {
                                            showMessage(22, 500);
                                        } else {
                                            showMessage(23, 500);
                                        }
                                        selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                                    } else {
                                        barCount++;
                                        showMessage(17, 500);
                                        selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                                        missCount = 0;
                                    }
                                }
                                // Time is checked after any shot, so a shot fired on the expiring
                                // frame is still scored. On expiry finalScore becomes 32 and
                                // moveState 5, with both result flags cleared.
                                if (isTimerDone()) {
                                    finalScore = 32;
                                    hitTest = false;
                                    isRunning = false;
                                    moveState = 5;
                                    done = true;
                                    break;
                                }
                                done = false;
                                break;
                            }
                        // While the shot line plays, the cursor is held at startX/startY, and this
                        // reset is written on every frame of the state. When isShotLineDone
                        // reports true, updateStackDrop(true) starts the drop, and state 2 runs
                        // it.
                        case 1:
                            if (updateAnimation()) {
                                moveState = 2;
                                updateState(true);
                            }
                            posX = ResourceLoader.toFixed(lockY);
                            posY = ResourceLoader.toFixed(animStep);
                            backdrop.setPosition(lockY, animStep);
                            done = false;
                            break;
                        case 2:
                            // updateStackDrop(false) is polled each frame, and true means the
                            // dropped item has landed. left and right are the starts of the two
                            // items on either side of splitIndex, five ints apart.
                            if (updateState(false)) {
                                int left = cursorDir - 5;
                                int right = cursorDir;
                                int rowEnd = cellW * 5;
                                // Items next to a settled one slide towards it until blocked.
                                if (boardB[left + 3] != 3 && boardB[right + 3] == 3) {
                                    // The walk goes outward from the gap only through items still
                                    // in state 0, and stops at the first one whose side is
                                    // blocked. Each item passed is marked sliding (2) and started.
                                    // This leftward walk stops below index 0.
                                    for (int index = left; index >= 0 && boardB[index + 3] == 0; index -= 5) {
                                        if (isSideBlocked(boardB[index + 4], 0)) {
                                            break;
                                        }
                                        boardB[index + 3] = 2;
                                        markUsed(index);
                                    }
                                }
                                // Mirror case: when only the left neighbour has settled, items to
                                // the right start sliding. The walk stops at itemsPerRow * 5, so
                                // it stays inside the first row.
                                if (boardB[left + 3] == 3 && boardB[right + 3] != 3) {
                                    for (int index = right; index < rowEnd && boardB[index + 3] == 0; index += 5) {
                                        if (isSideBlocked(boardB[index + 4], 1)) {
                                            break;
                                        }
                                        boardB[index + 3] = 2;
                                        markUsed(index);
                                    }
                                }
                                // The slide lasts three ticks of 2 px each, so every sliding item
                                // moves 6 px before it settles, as traced in state 3.
                                frameIndex = 0;
                                scrollX = 1;
                                scrollY = 3;
                                // In variants 3 and 5 each landed item grows the count: a zero
                                // count is first raised to 1, then phase 0 adds one and phase 1
                                // doubles it. Example: 0 becomes 2 in phase 0, and 3 becomes 6 in
                                // phase 1.
                                if (getLevelMode(levelIndex) == 5 || getLevelMode(levelIndex) == 3) {
                                    if (enemyCount == 0) {
                                        enemyCount++;
                                    }
                                    if (fillC == 0) {
                                        enemyCount++;
                                    } else {
                                        enemyCount <<= 1;
                                    }
                                    countMove();
                                }
                                moveState = 3;
                            }
                            done = false;
                            break;
                        case 3:
                            {
                                // settled stays true only when the slide animation is on its last
                                // frame and slideTicks was already 0 at the start of this frame.
                                // Trace from slideTicks 3: frames one to three count it down to 0,
                                // and on the third frame the sliding items make their last move
                                // and become state 3. The earliest frame that can report settled
                                // is the fourth.
                                int split = cursorDir;
                                boolean settled = true;
                                if (frameIndex + 1 < cursorSprite2.getCellAttr(frameIndexC)) {
                                    frameIndex++;
                                    settled = false;
                                }
                                if (scrollY > 0) {
                                    scrollY--;
                                    settled = false;
                                }
                                // Both slide directions' frame ids are looked up once per call and
                                // written into the frame slot of every sliding item.
                                int leftFrame = cursorSprite2.frameAt(frameIndexC, frameIndex);
                                int rightFrame = cursorSprite2.frameAt(frameIndexB, frameIndex);
                                int rowSize;
                                int rowEnd = rowSize = cellW * 5;
                                for (int index = 0; index < boardB.length; index += 5) {
                                    switch (boardB[index + 3]) {
                                        case 2:
                                            // Items before split move right by 2 px per tick, and
                                            // variant 7 adds another 4 px plus a random vertical
                                            // shift between -3 and 3. Items at or after split move
                                            // left by 2 px.
                                            if (index < split) {
                                                if (getLevelMode(levelIndex) == 7) {
                                                    boardB[index + 1] += ResourceLoader.randomRange(-3, 3);
                                                    boardB[index] += 4;
                                                }
                                                boardB[index] += 2;
                                                boardB[index + 2] = leftFrame;
                                            } else {
                                                boardB[index] -= 2;
                                                boardB[index + 2] = rightFrame;
                                            }
                                            // Sliding items settle on the tick that brings
                                            // slideTicks to 0, and finishSlide and
                                            // updateStackCount then run once for each of them.
                                            if (scrollY == 0) {
                                                boardB[index + 3] = 3;
                                                markNeighbors(index);
                                                countMove();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    rowEnd += rowSize;
                                    if (index >= rowEnd) {
                                        split += rowSize;
                                    }
                                }
                                // Once everything has settled, the next step is chosen. A single
                                // row ends the round or refills drops based on the counts, several
                                // rows check for the phase switch or the layer count, and
                                // otherwise roundsPlayed advances. Unless a branch breaks out
                                // first, moveState returns to 0 for the next shot.
                                if (settled) {
                                    if (cellH <= 1) {
                                        // full is the capacity stackColumns * stackRows. With
                                        // finishWhenFull the round ends at capacity and scores
                                        // stackCount; without it, the stack first falls away in
                                        // state 4.
                                        int full = boardRows * boardCols;
                                        if (enemyCount >= full) {
                                            if (hasBonus) {
                                                finalScore = enemyCount;
                                                hitTest = false;
                                                isRunning = false;
                                                moveState = 5;
                                                done = true;
                                                break;
                                            }
                                            moveState = 4;
                                            done = false;
                                            break;
                                        }
                                        // Running out of drops leads to state 4 unless
                                        // finishWhenFull is set. In that case the drops are
                                        // refilled to dropLimit and play continues.
                                        if (bulletCount >= cellCount3) {
                                            if (!hasBonus) {
                                                moveState = 4;
                                                done = false;
                                                break;
                                            }
                                            resetGame();
                                            initCounters(cellCount3);
                                        }
                                    } else if (fillA != 0 && (fillA + 2) % cellW == 0) {
                                        if (fillC == 0) {
                                            // Switch to the vertical phase: copy the row into every layer.
                                            fillC = 1;
                                            int[] layers = new int[boardB.length * cellH];
                                            // Each new entry copies x from the matching first-row
                                            // item (index modulo the row size). Its frame is that
                                            // item's frame plus itemsPerRow times (layer + 1), and
                                            // only layer 0 adds one item height to y. Example with
                                            // itemsPerRow 4 (row size 20): index 25 is in layer 1,
                                            // copies item 5, and its frame rises by 8. Every state
                                            // starts at 0.
                                            for (int index = 0; index < layers.length; index += 5) {
                                                layers[index] = boardB[index % (cellW * 5)];
                                                layers[index + 2] = boardB[index % (cellW * 5) + 2]
                                                        + cellW * (index / (cellW * 5) + 1);
                                                layers[index + 1] = boardB[index % (cellW * 5) + 1]
                                                        + (index / (cellW * 5) == 0 ? 1 : 0) * cursorSprite2.getAnimHeight(splitIndex);
                                                layers[index + 3] = 0;
                                            }
                                            // The single-row array is replaced, and stackOrder is
                                            // resized to one entry per item before layoutStack and
                                            // resetStackOrder rebuild the layout. The aim is then
                                            // parked at x 88 on stackBaseY, zoomed onto, and
                                            // switched to animation 6.
                                            boardB = layers;
                                            cellStates = new int[cellW * cellH];
                                            buildGrid();
                                            initOffsets();
                                            backdrop.setPosition(88, baseY);
                                            initPosition(ResourceLoader.toFixed(backdrop.originX), ResourceLoader.toFixed(backdrop.originY), 256, 64, 256, 512);
                                            setCollisionArea(false, 44, backdrop.originY - 34, 88, screenWidth >> 2);
                                            backdrop.setCurrentSound(6, -1);
                                        } else {
                                            // Each settled round in the vertical phase counts a
                                            // layer, and when layersDone + 1 reaches rowCount the
                                            // count jumps to rowCount * itemsPerRow. Example: with
                                            // rowCount 3, the second completed layer makes
                                            // layersDone 2, and 3 ≥ 3 fills the count.
                                            if (++fillB + 1 >= cellH) {
                                                enemyCount = cellH * cellW;
                                            }
                                            if (enemyCount >= boardRows * boardCols) {
                                                if (hasBonus) {
                                                    finalScore = enemyCount;
                                                    hitTest = false;
                                                    isRunning = false;
                                                    moveState = 5;
                                                    done = true;
                                                    break;
                                                }
                                                moveState = 4;
                                                done = false;
                                                break;
                                            }
                                        }
                                    } else {
                                        fillA++;
                                    }
                                    moveState = 0;
                                }
                                done = false;
                                break;
                            }
                        case 4:
                            {
                                // stackItems[index] for each entry of stackOrder grows by index +
                                // 7 per frame, so later entries move faster. lowest tracks the
                                // smallest value, seeded from the last entry before it moves. Once
                                // even that exceeds viewHeight, the stack is treated as gone.
                                int lowest = boardB[cellStates[cellStates.length - 1]];
                                for (int order = 0; order < cellStates.length; order++) {
                                    int index = cellStates[order];
                                    boardB[index] += index + 7;
                                    if (boardB[index] < lowest) {
                                        lowest = boardB[index];
                                    }
                                }
                                if (lowest > screenHeight2) {
                                    // The round ends with stackCount as the score once the count
                                    // reaches stackColumns * stackRows, or one fewer in variant 5.
                                    // Otherwise drops are refilled, and state 3 re-runs its settle
                                    // checks.
                                    int needed = (getLevelMode(levelIndex) == 5 ? -1 : 0) + boardRows * boardCols;
                                    if (enemyCount >= needed) {
                                        finalScore = enemyCount;
                                        hitTest = false;
                                        isRunning = false;
                                        moveState = 5;
                                        done = true;
                                        break;
                                    }
                                    resetGame();
                                    initCounters(cellCount3);
                                    moveState = 3;
                                }
                                done = false;
                                break;
                            }
                        default:
                            done = false;
                            break;
                    }
                    needsRedraw = done;
                    break;
                }
            case 1:
                {
                    // The cleaning game ends on time-out or when cleaningProgress reaches 100. The
                    // value is read before this frame's scrubbing, so a cell cleaned now is
                    // counted on the next call.
                    cleanProgress = getCompletionPercent();
                    boolean done;
                    if (!isTimerDone() && cleanProgress < 100) {
                        if (autoMode) {
                            // In autoplay scrubbing is forced on, and a new wander target is
                            // chosen every 15 calls. At call 150 bonusUnlocked is set, which ends
                            // the round early on the following call.
                            if (scoreTotal == 150) {
                                bonusUnlocked = true;
                            }
                            directionBits = 0;
                            scrubbing = true;
                            if (scoreTotal % 15 == 0) {
                                // Pick a new random point inside the play area to move towards.
                                int radius = ResourceLoader.randomRange(1, 3) << 6;
                                int angle = ResourceLoader.randomRange(0, 360);
                                // The offset is a multiple of 64 (randomRange(1, 3) shifted left
                                // by 6) times the range size, projected on a random angle with cos
                                // and sin and brought back with fromFixed. It is then placed
                                // relative to rangeLeft and rangeTop.
                                int spanX = areaWidth * radius;
                                int spanY = areaHeight * radius;
                                int offsetX = ResourceLoader.fromFixed(spanX * ResourceLoader.cos(angle));
                                int offsetY = ResourceLoader.fromFixed(spanY * ResourceLoader.sin(angle));
                                bubbleX = offsetX + ResourceLoader.toFixed(areaX);
                                bubbleY = offsetY + ResourceLoader.toFixed(areaY);
                                System.out.println(new StringBuffer().append("m_bubbleX=").append(bubbleX).toString());
                                System.out.println(new StringBuffer().append("m_posX=").append(posX).toString());
                            }
                            // directionBits gets 8 when posX is below the target and 4 when above,
                            // and 2 or 1 likewise for y. An exact x match clears all bits before y
                            // is examined, and an exact y match keeps only the x bits.
                            if (posX < bubbleX) {
                                directionBits |= 8;
                            } else if (posX > bubbleX) {
                                directionBits |= 4;
                            } else {
                                directionBits = 0;
                            }
                            if (posY < bubbleY) {
                                directionBits |= 2;
                            } else if (posY > bubbleY) {
                                directionBits |= 1;
                            } else {
                                directionBits &= 0xc;
                            }
                        }
                        // With inputMode 4, releasing key 5 toggles scrubbing, so the brush stays
                        // on or off between presses.
                        if (ResourceLoader.isReleased(5) && phase == 4) {
                            scrubbing = !scrubbing;
                        }
                        updateMovement(true);
                        boolean cleaned = false;
                        if (scrubbing) {
                            // The cursor maps to a cell only inside the gridColumns by gridRows
                            // block starting at gridLeft/gridTop, with cell = relX / cellWidth +
                            // relY / cellHeight * gridColumns. Example: cells 20 wide and 20 high
                            // with 6 columns, relX 45 and relY 30 give 2 + 6 = 8.
                            int relX = ResourceLoader.fromFixed(posX) - areaXSlot;
                            int relY = ResourceLoader.fromFixed(posY) - areaYSlot;
                            if (relX >= 0 && relX < rowLength * areaW && relY >= 0 && relY < rowSpacing * areaH) {
                                int cell;
                                // Some cells share their wear with a neighbouring cell.
                                if ((cell = relX / areaW + relY / areaH * rowLength) == 1) {
                                    // Cells 1, 4, 11, 23 and 29 are redirected to 7, 10, 10, 22
                                    // and 28, so scrubbing them raises the other cell's counter
                                    // and frame instead.
                                    cell = 7;
                                } else if (cell == 4) {
                                    cell = 10;
                                } else if (cell == 11) {
                                    cell = 10;
                                } else if (cell == 23) {
                                    cell = 22;
                                } else if (cell == 29) {
                                    cell = 28;
                                }
                                // A wear of -2 never counts as cleaned. Otherwise wear rises by
                                // one per scrubbed frame, and the increment stops once the next
                                // value would reach 18, so the cap is 17. Each step advances the
                                // cell object's frame by one, and a capped cell still counts as
                                // cleaned.
                                if (mapCells[cell] == -2) {
                                    cleaned = false;
                                } else {
                                    if (mapCells[cell] + 1 < 18) {
                                        mapCells[cell]++;
                                        int frame = getEntryImage(initNodes[cell]);
                                        setEntryImage(initNodes[cell], frame + 1);
                                    }
                                    cleaned = true;
                                }
                            } else {
                                cleaned = false;
                            }
                            if (actorLayer.getCurrentSound() != 1) {
                                actorLayer.setCurrentSound(1, -1);
                            }
                        } else {
                            actorLayer.setCurrentSound(2, -1);
                        }
                        // While cleaning, a negative shakeY climbs by 3 per frame to 0 and shakeX
                        // is pinned at -7. Otherwise shakeX climbs by 3 while the result stays
                        // below 0, then both reset to -7. Example: shakeX goes -7, -4, -1, then
                        // back to -7.
                        if (cleaned) {
                            if (shakeY < 0) {
                                shakeX = -7;
                                shakeY += 3;
                                if (shakeY > 0) {
                                    shakeY = 0;
                                }
                            }
                        } else if (shakeX + 3 < 0) {
                            shakeX += 3;
                        } else {
                            shakeX = -7;
                            shakeY = -7;
                        }
                        // Both sprites advance one step on every frame that the game runs, whether
                        // or not anything was cleaned.
                        overlayLayer.advance(1);
                        actorLayer.advance(1);
                        done = false;
                    } else {
                        done = true;
                    }
                    needsRedraw = done;
                    break;
                }
            case 2:
                {
                    // Sequence game: state 0 waits for a start press (or 20 autoplay calls), 1
                    // waits for isSequenceShown, 2 lets the player pick a slot, and 3 animates the
                    // chosen note into place. Progress is refreshed from sequenceProgress on every
                    // call that reaches this case.
                    setHudValue(getMatchPercent());
                    boolean done;
                    switch (pickCount) {
                        case 0:
                            if (autoMode) {
                                if (scoreTotal >= 20) {
                                    pickCount = 1;
                                }
                                done = false;
                                break;
                            }
                            if (ResourceLoader.isKeyDown(5)) {
                                pickCount = 1;
                            }
                            done = false;
                            break;
                        case 1:
                            if (updateProjectiles()) {
                                pickCount = 2;
                                done = false;
                                break;
                            }
                            done = false;
                            break;
                        case 2:
                            {
                                if (isTimerDone()) {
                                    pickCount = 4;
                                    done = true;
                                    break;
                                }
                                if (autoMode) {
                                    // Autoplay acts only on every 20th call. It compares the note
                                    // at noteCursor with the next expected note and sets
                                    // directionBits to 3 on a mismatch or 5 on a match, before
                                    // selectSlot is consulted.
                                    directionBits = 0;
                                    if (scoreTotal % 20 == 0) {
                                        if (hitRecord[hitCount22] != ringFlags[placedCount]) {
                                            directionBits = 3;
                                        } else {
                                            directionBits = 5;
                                        }
                                    }
                                }
                                int slot;
                                // selectSlot returns -1 while nothing is chosen. Any other value
                                // starts the move from that slot, and state 3 takes over. Input is
                                // cleared on every frame of this state.
                                if ((slot = handleScrollKey(key)) != -1) {
                                    resetPosition(slot, 0);
                                    pickCount = 3;
                                }
                                // (no flush: the strip reads each key once, on its release)
                                done = false;
                                break;
                            }
                        case 3:
                            {
                                int moveTime;
                                boolean arrived;
                                // The note moves linearly over 250 clock units from its start to
                                // its target. Example: going from x 20 to 120, a moveTime of 100
                                // gives 20 + 100 * 100 / 250 = 60.
                                if ((moveTime = elapsedTime - spinDelay) >= 250) {
                                    arrived = true;
                                } else {
                                    effectX = tailIndex + (sequenceState - tailIndex) * moveTime / 250;
                                    effectY = fullyDrawn2 + (targetY - fullyDrawn2) * moveTime / 250;
                                    arrived = false;
                                }
                                // On arrival the note becomes a placed object, and placedNotes
                                // records every note except the last slot's. When placedCount
                                // reaches length - 1, the last note moves in automatically from
                                // finalSlot/finalOption. After it arrives, placedCount equals the
                                // length and the game ends.
                                if (arrived) {
                                    int note = dirX;
                                    int frame = nextTipTime;
                                    if (placedCount < placedObjects.length) {
                                        if (placedCount < placedObjects.length - 1) {
                                            ringAngles[placedCount] = note;
                                        }
                                        placedObjects[placedCount] = addSprite(sequenceState, targetY, note, frame, note == 47 ? 3 : 0, 1);
                                    }
                                    dirX = -1;
                                    placedCount++;
                                    if (placedCount != placedObjects.length - 1) {
                                        if (placedCount >= placedObjects.length) {
                                            pickCount = 4;
                                            done = true;
                                            break;
                                        }
                                        pickCount = 2;
                                        done = false;
                                        break;
                                    }
                                    resetPosition(targetX2, targetY2);
                                    pickCount = 3;
                                }
                                done = false;
                                break;
                            }
                        default:
                            done = false;
                            break;
                    }
                    needsRedraw = done;
                    break;
                }
            case 3:
                {
                    boolean done;
                    // Wave game: state 0 waits for key 5, or starts at once in autoplay. State 1
                    // releases waves on a schedule while updateWaves runs in spawning mode. State
                    // 2 hands each key to updateWaves until it reports the game finished.
                    switch (waveState) {
                        case 0:
                            if (autoMode) {
                                waveState = 1;
                                done = false;
                                break;
                            }
                            if (key == 5) {
                                waveState = 1;
                            }
                            done = false;
                            break;
                        case 1:
                            {
                                boolean spawn = false;
                                // A wave spawns when waveTime reaches nextWaveTime, and the next
                                // time is waveInterval of the number already released, plus
                                // WAVE_DELAY. Example: from wavesLeft 3, the first spawn leaves 2
                                // and asks for waveInterval(1). The move to state 2 happens on the
                                // same frame as the last spawn.
                                if (wavesLeft > 0 && angle >= nextWaveTime) {
                                    spawn = true;
                                    wavesLeft--;
                                    nextWaveTime = angleForSlot(3 - wavesLeft) + ANGLE_OFFSET;
                                }
                                updateTimers(0, true, spawn);
                                if (wavesLeft == 0) {
                                    waveState = 2;
                                }
                                done = false;
                                break;
                            }
                        case 2:
                            done = updateTimers(key, false, false);
                            break;
                        default:
                            done = false;
                            break;
                    }
                    needsRedraw = done;
                    break;
                }
            case 4:
                {
                    // Autoplay picks a wander target every 15 calls, as the cleaning game does,
                    // and sets directionBits towards it with the same rules.
                    if (autoMode) {
                        if (scoreTotal == 150) {
                            bonusUnlocked = true;
                        }
                        directionBits = 0;
                        if (scoreTotal % 15 == 0) {
                            int radius = ResourceLoader.randomRange(1, 3) << 6;
                            int angle = ResourceLoader.randomRange(0, 360);
                            int spanX = areaWidth * radius;
                            int spanY = areaY * radius;
                            int offsetX = ResourceLoader.fromFixed(spanX * ResourceLoader.cos(angle));
                            int offsetY = ResourceLoader.fromFixed(spanY * ResourceLoader.sin(angle));
                            bubbleX = offsetX + ResourceLoader.toFixed(areaX);
                            bubbleY = offsetY + ResourceLoader.toFixed(areaY);
                        }
                        if (posX < bubbleX) {
                            directionBits |= 8;
                        } else if (posX > bubbleX) {
                            directionBits |= 4;
                        } else {
                            directionBits = 0;
                        }
                        if (posY < bubbleY) {
                            directionBits |= 2;
                        } else if (posY > bubbleY) {
                            directionBits |= 1;
                        } else {
                            directionBits &= 0xc;
                        }
                    }
                    if (!needsRedraw) {
                        updateMovement(true);
                    }
                    // A still cursor clears strokeDirection and adds tickStep to idleTime. Any
                    // motion processes the stroke and then resets idleTime to 0.
                    if (speedX == 0 && speedY == 0) {
                        strokeDirection = 0;
                        bestScore = bestScore + tickStep;
                    } else {
                        if (getLevelMode(levelIndex) == 0) {
                            // Ring mode: find which ring segment around the centre is being traced.
                            int relX = ResourceLoader.fromFixed(posX) - 88;
                            int relY = ResourceLoader.fromFixed(posY) - 110;
                            int dist = relX * relX + relY * relY;
                            int angle = ResourceLoader.atan2(relX, -relY);
                            int outerX = ResourceLoader.fromFixed(rangeMaxX * ResourceLoader.cos(angle));
                            int outerY = ResourceLoader.fromFixed(rangeMinY * ResourceLoader.sin(angle));
                            int outer = outerX * outerX + outerY * outerY;
                            int innerX = ResourceLoader.fromFixed(rangeMaxY * ResourceLoader.cos(angle));
                            int innerY = ResourceLoader.fromFixed(pendingSpecial * ResourceLoader.sin(angle));
                            int inner = innerX * innerX + innerY * innerY;
                            int sector = normalizeAngle(angle * 360 / ResourceLoader.ANGLE_360 + 90);
                            int ring = 0;
                            if (dist < outer) {
                                ring = 1;
                            }
                            if (dist < inner) {
                                ring = 2;
                            }
                            int segment;
                            // Each hit on a segment raises its counter. Every fourth hit resets
                            // the counter and raises the segment's level by one, up to 2, through
                            // setSegmentLevel. segmentLevels holds two ints per segment, and only
                            // the even slot is read here.
                            if ((ring == 1 || ring == 2) && (segment = findNearestSlot(sector, ring == 1)) != -1) {
                                strokeHit = true;
                                strokeData[segment]++;
                                if (strokeData[segment] >= 4) {
                                    if (pathData[segment << 1] < 2) {
                                        setSlotState(segment, ++pathData[segment << 1]);
                                    }
                                    strokeData[segment] = 0;
                                }
                            }
                        } else {
                            // A point is recorded only when the whole-pixel position changed and
                            // strokeData still has room. The first entry of a stroke also stores
                            // the previous point, so the stroke starts where the cursor was. The
                            // visited canvas cell's counter rises if it lies between -1 and 1.
                            int pointX = ResourceLoader.fromFixed(posX);
                            int pointY = ResourceLoader.fromFixed(posY);
                            int lastX = ResourceLoader.fromFixed(routeStartX);
                            int lastY = ResourceLoader.fromFixed(routeStartY);
                            if ((pointX != lastX || pointY != lastY) && strokeLength < strokeData.length) {
                                int relX = pointX - gapX;
                                int relY = pointY - baseY2;
                                if (relX >= 0 && relX < gapY * spanA && relY >= 0 && relY < rowCount2 * cellSpan) {
                                    int cell = relX / spanA + relY / cellSpan * gapY;
                                    if (routeB[cell] >= -1 && routeB[cell] <= 1) {
                                        routeB[cell]++;
                                    }
                                }
                                if (strokeLength == 0) {
                                    strokeData[strokeLength] = lastX;
                                    strokeData[strokeLength + 1] = lastY;
                                    strokeLength += 2;
                                }
                                strokeData[strokeLength] = pointX;
                                strokeData[strokeLength + 1] = pointY;
                                strokeLength += 2;
                            }
                        }
                        // The larger velocity component sets the direction: 2 for positive y, 1
                        // for negative y, 4 for positive x and 3 otherwise, with ties going to x.
                        // strokeDirection takes the first direction of a stroke and drops to 0 as
                        // soon as the direction changes.
                        int speedX = ResourceLoader.abs(this.speedX);
                        int speedY = ResourceLoader.abs(this.speedY);
                        int direction;
                        if (speedY > speedX) {
                            direction = this.speedY > 0 ? 2 : 1;
                        } else {
                            direction = this.speedX > 0 ? 4 : 3;
                        }
                        if (strokeDirection == 0) {
                            strokeDirection = direction;
                        }
                        if (strokeDirection != direction) {
                            strokeDirection = 0;
                        }
                        bestScore = 0;
                        routeStartX = posX;
                        routeStartY = posY;
                    }
                    // Ring levels update progress through updateRingProgress. Drawing levels call
                    // completeDrawing on every frame once drawingProgress reaches 75.
                    if (getLevelMode(levelIndex) == 0) {
                        spawnPoints();
                    } else if (getProgressPercent2() >= 75) {
                        completeDrawing();
                    }
                    setHudValue(getProgressPercent2());
                    boolean done;
                    // The game ends at progress 100 or on time-out. Otherwise a tip appears
                    // whenever elapsedTime passes nextTipTime: tip 1 with a 5000 wait if a ring
                    // segment was hit since the last tip, else tip 0 with a 3000 wait.
                    if (getProgressPercent2() == 100) {
                        done = true;
                    } else if (isTimerDone()) {
                        done = true;
                    } else {
                        if (elapsedTime > nextTipTime) {
                            if (strokeHit) {
                                startMessageForCode(1, 500);
                                nextTipTime = elapsedTime + 5000;
                                strokeHit = false;
                            } else {
                                startMessageForCode(0, 500);
                                nextTipTime = elapsedTime + 3000;
                            }
                        }
                        done = false;
                    }
                    needsRedraw = done;
                    break;
                }
            case 5:
                {
                    // trigger is the release of key 5. Autoplay overrides it, firing only on the
                    // calls that pick a new wander target, once every 15 calls.
                    boolean trigger = ResourceLoader.isReleased(5);
                    if (autoMode) {
                        if (scoreTotal == 150) {
                            bonusUnlocked = true;
                        }
                        directionBits = 0;
                        trigger = false;
                        if (scoreTotal % 15 == 0) {
                            int radius = ResourceLoader.randomRange(1, 3) << 6;
                            int angle = ResourceLoader.randomRange(0, 360);
                            int spanX = areaWidth * radius;
                            int spanY = areaHeight * radius;
                            int offsetX = ResourceLoader.fromFixed(spanX * ResourceLoader.cos(angle));
                            int offsetY = ResourceLoader.fromFixed(spanY * ResourceLoader.sin(angle));
                            bubbleX = offsetX + ResourceLoader.toFixed(areaX);
                            bubbleY = offsetY + ResourceLoader.toFixed(areaY);
                            trigger = true;
                        }
                        if (posX < bubbleX) {
                            directionBits |= 8;
                        } else if (posX > bubbleX) {
                            directionBits |= 4;
                        } else {
                            directionBits = 0;
                        }
                        if (posY < bubbleY) {
                            directionBits |= 2;
                        } else if (posY > bubbleY) {
                            directionBits |= 1;
                        } else {
                            directionBits &= 0xc;
                        }
                    }
                    updateMovement(true);
                    // Animation 0 is the idle dropper. A trigger while idle plays animation 1
                    // once, and a trigger during it is ignored. When it ends, the dropper returns
                    // to 0 and, if no drop is active, spawns one and records the cursor pixel
                    // position as the drop point.
                    boolean dropping = cursor2.getCurrentSound() != 0;
                    if (trigger && !dropping) {
                        cursor2.setCurrentSound(1, 1);
                    } else if (dropping && cursor2.isFinished()) {
                        cursor2.setCurrentSound(0, -1);
                        if (particleTicks <= 0) {
                            spawnParticles();
                            pointerX = ResourceLoader.fromFixed(posX);
                            pointerY = ResourceLoader.fromFixed(posY);
                        }
                    }
                    updateBurst();
                    setHudValue(getFilledPercent());
                    needsRedraw = getFilledPercent() == 100 ? true : isTimerDone();
                    break;
                }
            case 6:
                needsRedraw = updateProgress();
                break;
            case 7:
                {
                    boolean done;
                    // Variants 0, 2 and 3 use updateMatchGame and variant 1 uses
                    // updateMatchGameAlt. Any other variant never finishes through this switch.
                    switch (getLevelMode(levelIndex)) {
                        case 0:
                        case 2:
                        case 3:
                            done = updateLevel();
                            break;
                        case 1:
                            done = updateCounters();
                            break;
                        default:
                            done = false;
                            break;
                    }
                    needsRedraw = done;
                    break;
                }
            case 8:
                {
                    // Friction slows the wheel down depending on how long the run has lasted.
                    if (phase == 4 && distance > 0) {
                        // The drain depends on which quarter of barIndex (the drain phase) runTime is
                        // in, with barThreshold as the friction. Example with barIndex 4000: below 1000
                        // it is toFixed(1) - 2 * barThreshold; from 1000 to 1999 and from 4000 on,
                        // toFixed(2) - 2 * barThreshold; 2000 to 2999, toFixed(3) - 2 * barThreshold;
                        // 3000 to 3999, toFixed(4) - 3 * barThreshold.
                        if (runTime < barIndex >> 2) {
                            distance -= ResourceLoader.toFixed(1) - 2 * barThreshold;
                        } else if (runTime >= barIndex >> 1) {
                            if (runTime < (barIndex >> 2) + (barIndex >> 1)) {
                                distance -= ResourceLoader.toFixed(3) - 2 * barThreshold;
                            } else if (runTime < barIndex) {
                                distance -= ResourceLoader.toFixed(4) - 3 * barThreshold;
                            } else {
                                distance -= ResourceLoader.toFixed(2) - 2 * barThreshold;
                            }
                        } else {
                            distance -= ResourceLoader.toFixed(2) - 2 * barThreshold;
                        }
                    }
                    setHudValue(getFillPercent());
                    barMax = ResourceLoader.fromFixed(distance);
                    boolean done;
                    // Reaching 500 clamps distance to exactly 500 and ends the game. barMax (the
                    // meter) was read before the clamp, so on that last frame it can show more than 500.
                    if (ResourceLoader.fromFixed(distance) >= 500) {
                        distance = ResourceLoader.toFixed(500);
                        done = true;
                    } else if (isTimerDone()) {
                        done = true;
                    } else {
                        boolean pushed = false;
                        // Autoplay pushes every 10 calls and alternates between sides 4 and 3 by
                        // flipping reverseX. Each push adds pushDistance and uses one of
                        // pushesLeft.
                        if (autoMode) {
                            if (scoreTotal == 150) {
                                bonusUnlocked = true;
                            }
                            if (scoreTotal % 10 == 0) {
                                if (!reverseX) {
                                    lastPushTime = elapsedTime;
                                    totalHp = 4;
                                    killCount--;
                                    pushed = true;
                                    distance += ResourceLoader.toFixed(maxY2);
                                    reverseX = !reverseX;
                                } else {
                                    lastPushTime = elapsedTime;
                                    totalHp = 3;
                                    killCount--;
                                    pushed = true;
                                    distance += ResourceLoader.toFixed(maxY2);
                                    reverseX = !reverseX;
                                }
                            }
                        } else if (phase == 4) {
                            // Pushes must alternate between the two sides.
                            if (ResourceLoader.lastKeyCode() != 4 && ResourceLoader.lastKeyCode() != 12) {
                                // Key codes 4 or 12 count as one side and 3 or 10 as the other. A
                                // push counts only when it comes from the side opposite
                                // lastPushSide, so pressing the same side twice does nothing.
                                if ((ResourceLoader.lastKeyCode() == 3 || ResourceLoader.lastKeyCode() == 10) && totalHp == 4) {
                                    lastPushTime = elapsedTime;
                                    totalHp = 3;
                                    killCount--;
                                    pushed = true;
                                    distance += ResourceLoader.toFixed(maxY2);
                                }
                            } else if (totalHp == 3) {
                                lastPushTime = elapsedTime;
                                totalHp = 4;
                                killCount--;
                                pushed = true;
                                distance += ResourceLoader.toFixed(maxY2);
                            }
                        }
                        // spinState 0 is idle and 1 is boosted. A push while idle starts a boost
                        // that lasts until spinAngle passes boostEndAngle, boostAngle further on.
                        // A push during a boost is queued and adds another boostAngle when the
                        // boost ends. While idle, pushesLeft is kept at 1 or more.
                        switch (spinState) {
                            case 0:
                                if (killCount < 1) {
                                    killCount = 1;
                                }
                                if (pushed) {
                                    spinState = 1;
                                    boostEndAngle = spinAngle + lapBonus;
                                }
                                break;
                            case 1:
                                if (pushed && !boostQueued) {
                                    boostQueued = true;
                                }
                                // While boosted, passing a full turn of toFixed(360) wraps
                                // spinAngle and shifts boostEndAngle and nextFrameAngle by the
                                // same amount, so comparisons with them still hold. turns counts
                                // the wraps.
                                if (spinAngle > ResourceLoader.toFixed(360)) {
                                    spinAngle -= ResourceLoader.toFixed(360);
                                    boostEndAngle -= ResourceLoader.toFixed(360);
                                    nextFrameAngle -= ResourceLoader.toFixed(360);
                                    pathLen++;
                                }
                                if (spinAngle >= boostEndAngle) {
                                    if (boostQueued) {
                                        boostEndAngle = spinAngle + lapBonus;
                                        spinState = 1;
                                        boostQueued = false;
                                        break;
                                    }
                                    spinState = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        // While boosted, the speed starts at spinStartSpeed and then gains
                        // spinAcceleration per frame up to maxSpinSpeed. While idle, it loses a
                        // quarter of spinAcceleration per frame while positive, and any value of 0
                        // or less is set to 0 on the next idle frame.
                        if (spinState != 0) {
                            if (spinSpeed == 0) {
                                spinSpeed = maxXCell;
                            } else if (spinSpeed + minX2 > minY) {
                                spinSpeed = minY;
                            } else {
                                spinSpeed += minX2;
                            }
                        } else if (spinSpeed > 0) {
                            spinSpeed -= minX2 >> 2;
                        } else {
                            spinSpeed = 0;
                        }
                        spinAngle += spinSpeed;
                        // At most once every 2000 ms of system time, feedback 20 appears while
                        // idle or 23 while boosted, always at (125, 110).
                        if (spinState == 0) {
                            if (ResourceLoader.currentTime() - elapsedMs > 2000L) {
                                showMessage(20, 500);
                                selectTarget(125, 110);
                                elapsedMs = ResourceLoader.currentTime();
                                missCount = 0;
                            }
                        } else if (ResourceLoader.currentTime() - elapsedMs > 2000L) {
                            showMessage(23, 500);
                            selectTarget(125, 110);
                            elapsedMs = ResourceLoader.currentTime();
                            missCount = 0;
                        }
                        // The wheel sprite advances at most one step per maxSpinSpeed of rotation,
                        // so it animates faster when the wheel spins faster. When its animation
                        // has ended, animations above 1 restart, and the others switch to
                        // wheelAnims[1].
                        if (spinAngle > nextFrameAngle) {
                            if (wheelSprite.isFinished()) {
                                if (wheelSprite.getCurrentSound() > 1) {
                                    wheelSprite.setCurrentSound(wheelSprite.getCurrentSound(), -1);
                                } else {
                                    wheelSprite.setCurrentSound(goalFrames[1], -1);
                                }
                            } else {
                                wheelSprite.advance(1);
                            }
                            nextFrameAngle += minY;
                        }
                        // In stage 0, a distance of 400 moves to stage 2 and 200 moves to stage 1
                        // (400 is checked first), and running past targetTime shows wheelAnims[2].
                        // In stages 1 to 4, wheelAnims[2] is set whenever distance is at least 80.
                        switch (beatSprite.getPalette()) {
                            case 0:
                                if (ResourceLoader.fromFixed(distance) >= 400) {
                                    setMode(2);
                                } else if (ResourceLoader.fromFixed(distance) >= 200) {
                                    setMode(1);
                                }
                                if (runTime > barIndex) {
                                    wheelSprite.setCurrentSound(goalFrames[2], -1);
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                if (ResourceLoader.fromFixed(distance) >= 80) {
                                    wheelSprite.setCurrentSound(goalFrames[2], -1);
                                }
                                break;
                            default:
                                break;
                        }
                        // If no push came for 3000, lastPushTime is moved up to now, so the gap
                        // read from it stays near 3000 at most.
                        if (elapsedTime - lastPushTime > 3000) {
                            lastPushTime = elapsedTime;
                        }
                        done = false;
                    }
                    needsRedraw = done;
                    break;
                }
            case 9:
                {
                    boolean done;
                    // Throwing game: state 0 charges, 1 drains the charge and moves the target, 2
                    // flies to a landing spot, 3 plays the overshoot when the target falls below
                    // 0, 4 plays a landing, 5 pauses before the next throw, and 6 is finished.
                    switch (pulse) {
                        case 0:
                            if (autoMode) {
                                // Autoplay charges only while chargeHeld is set, adding 20 per
                                // call up to displayWidth, and commits the throw once the charge
                                // reaches 160.
                                if (canExit) {
                                    isPathing = false;
                                    chargeLevel += 20;
                                    if (chargeLevel > ResourceLoader.displayWidth) {
                                        chargeLevel = ResourceLoader.displayWidth;
                                    }
                                    if (chargeLevel >= 160) {
                                        int level;
                                        // The display width is split into powerLevels.length equal
                                        // bands, and the band a charge falls in picks the power,
                                        // capped at the last entry. Example: a 176-pixel display
                                        // with 8 levels gives bands of 22, so a charge of 100
                                        // picks level 4, and 160 picks level 7, the last.
                                        if ((level = chargeLevel / (ResourceLoader.displayWidth / powerLevels.length)) >= powerLevels.length - 1) {
                                            level = powerLevels.length - 1;
                                        }
                                        throwPower = powerLevels[level];
                                        drainSpeed = 1;
                                        pulse = 1;
                                    }
                                }
                                done = isTimerDone();
                                break;
                            }
                            // Each frame with key 5 pressed adds 20 to the charge. The first frame
                            // without it, once some charge exists, commits the throw. With no
                            // charge the game just waits, and updateIdle runs.
                            if (ResourceLoader.isKeyDown(5)) {
                                isPathing = false;
                                chargeLevel += 20;
                                if (chargeLevel > ResourceLoader.displayWidth) {
                                    chargeLevel = ResourceLoader.displayWidth;
                                }
                                lastSpawnTime2 = ResourceLoader.currentTime();
                                done = isTimerDone();
                                break;
                            }
                            checkIdle();
                            if (chargeLevel != 0) {
                                int level;
                                if ((level = chargeLevel / (ResourceLoader.displayWidth / powerLevels.length)) >= powerLevels.length - 1) {
                                    level = powerLevels.length - 1;
                                }
                                throwPower = powerLevels[level];
                                drainSpeed = 1;
                                pulse = 1;
                            }
                            done = isTimerDone();
                            break;
                        case 1:
                            {
                                // drainSpeed grows by drainAcceleration per frame until it reaches
                                // 64, and the charge falls by drainSpeed. When the charge runs
                                // out, the target moves by throwPower through setThrowTarget: 0 to
                                // 2 gives a landing flight, below 0 the overshoot, and above 2
                                // another charge.
                                if (drainSpeed < 64) {
                                    drainSpeed += pathLen;
                                } else {
                                    drainSpeed = 64;
                                }
                                chargeLevel -= drainSpeed;
                                if (chargeLevel < 0) {
                                    chargeLevel = 0;
                                    setSpeedLevel(speedIndex - throwPower);
                                    if (speedIndex <= 2) {
                                        if (speedIndex >= 0) {
                                            pulse = 2;
                                            // Landing spots start from (59, 72): the first landed
                                            // throw goes 9 px left, the second 9 px right, and the
                                            // third 4 px left and 8 px up. The arc's apex is
                                            // midway between x 88 and the landing x, raised by a
                                            // third of their gap. Example: landX 50 gives arcX 69
                                            // and arcY 72 - 12 = 60.
                                            landX = 59;
                                            landY = 72;
                                            switch (currentScore + 1) {
                                                case 1:
                                                    landX -= 9;
                                                    landY = landY;
                                                    break;
                                                case 2:
                                                    landX += 9;
                                                    landY = landY;
                                                    break;
                                                case 3:
                                                    landX -= 4;
                                                    landY -= 8;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            minBound = landX + 88 >> 1;
                                            maxBound = landY - ResourceLoader.abs(landX - 88) / 3;
                                        } else {
                                            pulse = 3;
                                            throwSprite.setPosition(88, 83);
                                            throwSprite.setCurrentSound(1, 1);
                                            // A hard overshoot, with power above 7, also vibrates
                                            // for 500 when vibration is enabled.
                                            if (throwPower > 7 && soundEnabled) {
                                                ResourceLoader.vibrate(500);
                                            }
                                        }
                                        // Both outcomes count a throw in throwsTaken and stamp
                                        // throwTime, which the flight and the pause measure from.
                                        spinState++;
                                        throwTime = elapsedTime;
                                        done = isTimerDone();
                                        break;
                                    }
                                    pulse = 0;
                                }
                                done = isTimerDone();
                                break;
                            }
                        case 2:
                            {
                                int flightTime;
                                // The flight takes 500 clock units, and flightProgress is the
                                // elapsed fraction in fixed point. Example: 250 units in gives
                                // toFixed(250) / 500, half of toFixed(1). After 500, the sprite
                                // moves to the landing spot and plays animation 0 once.
                                if ((flightTime = elapsedTime - throwTime) > 500) {
                                    pulse = 4;
                                    throwSprite.setPosition(landX, landY);
                                    throwSprite.setCurrentSound(0, 1);
                                    done = isTimerDone();
                                    break;
                                }
                                finalFrame = ResourceLoader.toFixed(flightTime) / 500;
                                done = isTimerDone();
                                break;
                            }
                        // Vibration is requested on every frame of this state. When the animation
                        // has finished, the game ends if throwsTaken has reached maxThrows;
                        // otherwise feedback 19 shows and the pause begins.
                        case 3:
                            if (soundEnabled) {
                                ResourceLoader.vibrate(1000);
                            }
                            throwSprite.advance(1);
                            if (throwSprite.isFinished()) {
                                if (spinState >= cursorMode) {
                                    pulse = 6;
                                    done = true;
                                    break;
                                }
                                showMessage(19, 500);
                                selectTarget(ResourceLoader.centerX, ResourceLoader.centerY);
                                missCount = 0;
                                throwTime = elapsedTime;
                                pulse = 5;
                            }
                            done = isTimerDone();
                            break;
                        case 4:
                            throwSprite.advance(1);
                            // A finished landing animation counts a landed throw and updates
                            // progress. The first three landings show frames 2, 3 and 4 on the
                            // target object, and reaching requiredHits ends the game.
                            if (throwSprite.isFinished()) {
                                currentScore++;
                                setHudValue(currentScore);
                                switch (currentScore) {
                                    case 1:
                                        setEntryImage(startStage, 2);
                                        break;
                                    case 2:
                                        setEntryImage(startStage, 3);
                                        break;
                                    case 3:
                                        setEntryImage(startStage, 4);
                                        break;
                                    default:
                                        break;
                                }
                                if (currentScore >= lastPushTime) {
                                    pulse = 6;
                                    done = true;
                                    break;
                                }
                                showMessage(23, 500);
                                selectTarget(ResourceLoader.centerX, ResourceLoader.centerY);
                                missCount = 0;
                                throwTime = elapsedTime;
                                pulse = 5;
                            }
                            done = isTimerDone();
                            break;
                        case 5:
                            {
                                // After a pause of more than 400, charging resumes with
                                // flightProgress cleared and the target reset to 7 through
                                // setThrowTarget.
                                if (elapsedTime - throwTime > 400) {
                                    pulse = 0;
                                    finalFrame = 0;
                                    setSpeedLevel(7);
                                }
                                done = isTimerDone();
                                break;
                            }
                        case 6:
                            done = true;
                            break;
                        default:
                            done = isTimerDone();
                            break;
                    }
                    needsRedraw = done;
                    break;
                }
            case 10:
                needsRedraw = updateMinigameTen();
                break;
            case 11:
                needsRedraw = tickLevel();
                break;
            case 12:
                needsRedraw = updateWaves();
                break;
            case 13:
                needsRedraw = runFrame();
                break;
            case 14:
                needsRedraw = updateState2();
                break;
            case 15:
                // The rope climb ends on time-out or as soon as the climber is above the floor
                // (height > 0) while resting (climbState 0). Releasing the climb once off the
                // ground therefore finishes the game.
                if (key != 0) {
                    boolean done;
                    if (!isTimerDone() && (flipIndex <= 0 || flipCount != 0)) {
                        int ropeObject = findEntry(1);
                        int climberObject = findEntry(6);
                        // climbState 0 rests, 1 is a 20-frame transition and 2 climbs fast. Every
                        // change passes through 1, with nextClimbState naming where it leads and
                        // climbStateTime stamping frameCounter. Autoplay starts climbing after 20
                        // calls and heads back to rest from state 2 at a shown height of 20.
                        if (autoMode) {
                            int shownHeight = ResourceLoader.fromFixed(flipIndex);
                            if (scoreTotal >= 20 && flipCount == 0) {
                                flipCount = 1;
                                gaugeCountA = 2;
                                rowsLeft = ResourceLoader.frameTick;
                            } else if ((shownHeight == 20) & (flipCount == 2)) {
                                flipCount = 1;
                                gaugeCountA = 0;
                                rowsLeft = ResourceLoader.frameTick;
                            }
                        } else if (!ResourceLoader.isKeyDown(1) && !ResourceLoader.isKeyDown(8) || flipCount != 0) {
                            if ((ResourceLoader.isKeyDown(2) || ResourceLoader.isKeyDown(14)) && flipCount == 2) {
                                flipCount = 1;
                                gaugeCountA = 0;
                                rowsLeft = ResourceLoader.frameTick;
                            }
                        } else {
                            flipCount = 1;
                            gaugeCountA = 2;
                            rowsLeft = ResourceLoader.frameTick;
                        }
                        // The rope object's frame is climbFrameBase - climbState - 1, one frame
                        // step per state.
                        setEntryImage(ropeObject, 0 + flipLimit - flipCount - 1);
                        throwSprite.setPosition(88, 107 - ResourceLoader.fromFixed(flipIndex));
                        if (ResourceLoader.frameTick - rowsLeft >= 20) {
                            flipCount = gaugeCountA;
                        }
                        switch (flipCount) {
                            // Both moving states raise height, by 40 in state 1 and 180 in state
                            // 2. A height above toFixed(maxHeight - 10) is pulled back to that
                            // limit instead, so it can overshoot by one step before the clamp.
                            case 1:
                                if (flipIndex > ResourceLoader.toFixed(cardTime - 10)) {
                                    flipIndex = ResourceLoader.toFixed(cardTime - 10);
                                } else {
                                    flipIndex += 40;
                                }
                                cardLayer.setCurrentSound(-1, -1);
                                throwSprite.setCurrentSound(1, -1);
                                throwSprite.advance(1);
                                throwSprite.setPosition(88, 107 - ResourceLoader.fromFixed(flipIndex));
                                gaugeFrame = pairCount;
                                break;
                            case 2:
                                if (flipIndex > ResourceLoader.toFixed(cardTime - 10)) {
                                    flipIndex = ResourceLoader.toFixed(cardTime - 10);
                                } else {
                                    flipIndex += 180;
                                }
                                cardLayer.setCurrentSound(0, -1);
                                cardLayer.advance(1);
                                throwSprite.setCurrentSound(2, -1);
                                throwSprite.advance(1);
                                gaugeFrame = pairLimit;
                                if (soundEnabled) {
                                    ResourceLoader.vibrate(1000);
                                }
                                break;
                            default:
                                break;
                        }
                        // The climber object sits at toFixed(110) - height and rises as height
                        // grows. The sprite uses 107 minus the whole-pixel height.
                        setEntryY(climberObject, ResourceLoader.toFixed(110) - flipIndex);
                        setHudValue(climbProgress());
                        done = false;
                    } else {
                        done = true;
                    }
                    needsRedraw = done;
                }
                break;
            case 16:
                {
                    // Pouring game: holding the key tilts the bottle step by step, the tilt sets
                    // the flow out of remaining, flow at or above maxFlow spills, and drops arc
                    // into the glass. It ends on time-out, or once the bottle is empty and
                    // endTimer has run out.
                    boolean done;
                    pour: {
                        if (isTimerDone()) {
                            done = true;
                        } else {
                            if (autoMode) {
                                // After 20 calls, autoplay pours while flowRate is below maxFlow -
                                // 1 and stops otherwise, which keeps the flow just under the spill
                                // level.
                                if (scoreTotal >= 20) {
                                    if (comboCount3 < initialLives - 1) {
                                        finished3 = true;
                                    } else {
                                        finished3 = false;
                                    }
                                }
                            } else {
                                // Manual pouring needs keyHoldTimes[5] above 5, so a short tap
                                // does not tilt the bottle.
                                if ((ResourceLoader.keyHoldTimes[5] > 5 ? 1 : 0) != 0) {
                                    finished3 = true;
                                    lastSpawnTime2 = ResourceLoader.currentTime();
                                } else {
                                    finished3 = false;
                                }
                                checkIdle();
                            }
                            // Below tiltStart nothing flows. Otherwise flowRate is remaining times
                            // the flowCurve entry for the tilt step, in thousandths, floored at
                            // minFlow while anything remains. Example: remaining 5000 with a curve
                            // value of 20 gives 100.
                            if (meterValue < meterThreshold) {
                                comboCount3 = 0;
                            } else {
                                comboCount3 = baseRate * endTableA[meterValue - meterThreshold] / 1000;
                                if (comboCount3 <= bonusLimit) {
                                    if (baseRate <= 0) {
                                        comboCount3 = 0;
                                    } else {
                                        comboCount3 = bonusLimit;
                                    }
                                }
                            }
                            // The flow is taken from remaining, which can go below 0 on the last
                            // step. Once nothing remains, endTimer counts down by tickStep, and
                            // the game ends when it goes negative.
                            if (baseRate > 0) {
                                baseRate -= comboCount3;
                            } else {
                                columnOffset = columnOffset - tickStep;
                                if (columnOffset < 0) {
                                    done = true;
                                    break pour;
                                }
                            }
                            // While pouring, each time tiltDelay runs out it is reloaded from
                            // tiltDelays[pourLevel] and tilt rises by one, up to tiltStart +
                            // tiltSteps - 1. At tilt -1 the delay is cleared so the first step
                            // comes at once. When not pouring, tilt falls by one each time
                            // tiltTimer (reloaded from getLevelValue(12)) runs out, down to -1.
                            if (finished3) {
                                if (activeSequence > 0) {
                                    if (meterValue == -1) {
                                        activeSequence = 0;
                                    } else {
                                        activeSequence = activeSequence - tickStep;
                                    }
                                } else {
                                    activeSequence = endTableB[selectedIndex];
                                    if (meterValue < meterThreshold + paletteSize - 1) {
                                        meterValue++;
                                    } else {
                                        meterValue = meterThreshold + paletteSize - 1;
                                    }
                                }
                            } else if (rowOffset > 0) {
                                rowOffset = rowOffset - tickStep;
                            } else {
                                rowOffset = getLevelValue(12);
                                if (meterValue > -1) {
                                    meterValue--;
                                } else {
                                    meterValue = -1;
                                }
                            }
                            // Flow at or above maxFlow vibrates and adds (flowRate - maxFlow) *
                            // spillWeight to spilled. flowFrame = 2 * flowRate / maxFlow gives 0
                            // below half of maxFlow, 1 from half, and 2 at maxFlow.
                            if (comboCount3 >= initialLives) {
                                if (soundEnabled) {
                                    ResourceLoader.vibrate(1000);
                                }
                                offsetDelta += (comboCount3 - initialLives) * goalScore;
                            }
                            flowFrame = 2 * comboCount3 / initialLives;
                            // Variants 1, 3 and 5 score, as a percentage, what reached the glass.
                            // Example: total 1000 with remaining 400 and spilled 100 gives 50.
                            if (barMode != 1 && barMode != 3 && barMode != 5) {
                                setHudValue(progressRatio());
                            } else {
                                setHudValue((maxHealth - baseRate - offsetDelta) * 100 / maxHealth);
                            }
                            // Dropping below tiltStart arms tiltRestarted. Reaching tiltStart
                            // again plays pourAnimStart once, and until it finishes the
                            // flow-driven animation below is held back.
                            if (meterValue < meterThreshold) {
                                firstRun = true;
                            }
                            if (meterValue == meterThreshold && firstRun) {
                                gemFrame = landY;
                                endOverlayA.setCurrentSound(gemFrame, 1);
                                firstRun = false;
                            }
                            // Otherwise the animation follows the flow, pourAnimBase + flowFrame
                            // capped at pourAnimMax. The stream sprite moves by the PourOffsets
                            // entry for that animation, using the alternate tables in variants 3
                            // and 5.
                            if (gemFrame != landY || endOverlayA.isFinished()) {
                                gemFrame = maxBound + flowFrame;
                                if (gemFrame >= landX) {
                                    gemFrame = landX;
                                }
                                endOverlayA.setCurrentSound(gemFrame, -1);
                                if (barMode != 3 && barMode != 5) {
                                    scrollX2 = 99 + LevelTables.lanePosX[gemFrame];
                                    scrollY2 = 53 + LevelTables.lanePosY[gemFrame];
                                    endOverlayB.setPosition(scrollX2, scrollY2);
                                } else {
                                    scrollX2 = 99 + LevelTables.laneAltPosX[gemFrame];
                                    scrollY2 = 53 + LevelTables.laneAltPosY[gemFrame];
                                    endOverlayB.setPosition(scrollX2, scrollY2);
                                }
                            }
                            endOverlayA.advance(1);
                            endOverlayB.advance(1);
                            // The bottle sits at (97, 56), and its frame is tilt + bottleFrameBase
                            // + 1, so tilt -1 shows bottleFrameBase. The glass follows the
                            // bottle's x, and the stream object scrolls by streamStep for each
                            // unit of flow, capped at maxFlow.
                            groundY = 97;
                            ceilingY = 56;
                            int bottle = findEntry(startDelay);
                            setEntryImage(bottle, meterValue + chargeLevel + 1);
                            setEntryX(bottle, ResourceLoader.toFixed(groundY));
                            setEntryY(bottle, ResourceLoader.toFixed(ceilingY));
                            setEntryX(findEntry(spawnWeight), ResourceLoader.toFixed(groundY));
                            int flow = comboCount3 > initialLives ? initialLives : comboCount3;
                            int stream = findEntry(stageCount);
                            barBaseY += stepSize * flow;
                            setEntryY(stream, barBaseY);
                            // Drops start only after some liquid has left and while pourAnim is
                            // below pourAnimLimit. dropTimer counts up to dropInterval, and then a
                            // drop launches if the bottle is tilted and not empty. It becomes a
                            // new object unless dropSheet is -1 (variant 4 uses its own sprite and
                            // spout), and dropTimer restarts at 0.
                            if (baseRate != maxHealth && gemFrame < finalFrame) {
                                if (dropTimer < speedScale) {
                                    dropTimer = dropTimer + tickStep;
                                } else {
                                    scrollDx = 0;
                                    scrollDy = 0;
                                    if (meterValue >= meterThreshold && baseRate > 0) {
                                        bonusActive3 = true;
                                        if (minBound != -1) {
                                            if (barMode == 4) {
                                                dropObject = addSprite(ResourceLoader.toFixed(82), ResourceLoader.toFixed(47), throwTime, bossStep, 0, 2);
                                            } else {
                                                dropObject = addSprite(ResourceLoader.toFixed(99), ResourceLoader.toFixed(53), 94, 25 + ResourceLoader.randomRange(0, 5), 0, 2);
                                            }
                                        }
                                        baseValue++;
                                        dropTimer = 0;
                                    }
                                }
                                if (bonusActive3) {
                                    if (barMode != 3 && barMode != 5) {
                                        dropRangeX = 70 + LevelTables.pointX[gemFrame] - 99;
                                        dropRangeY = 116 + LevelTables.pointY[gemFrame] - 53;
                                    } else {
                                        dropRangeX = 94 + LevelTables.pointAltX[gemFrame] - 99;
                                        dropRangeY = 110 + LevelTables.pointAltY[gemFrame] - 53;
                                    }
                                    // The drop follows a parabola from the spout to the glass.
                                    int curve = -ResourceLoader.toFixed(dropRangeY) / (dropRangeX * dropRangeX);
                                    int startHeight = ResourceLoader.toFixed(dropRangeY);
                                    int stepX = ResourceLoader.toFixed(dropRangeX) / frameRate;
                                    scrollDx += stepX * dropTimer;
                                    scrollDy = curve * ResourceLoader.fromFixed(ResourceLoader.fromFixed(scrollDx * scrollDx)) + startHeight;
                                    // Once the offset covers the whole range, the drop is placed
                                    // at the end point with up to 5 px of random scatter per axis,
                                    // after reseeding from systemTime. A landing while pourAnim
                                    // equals pourAnimMax counts as perfect with feedback 19.
                                    // Otherwise missStreak rises and feedback 23 becomes 22 from
                                    // the third miss in a row.
                                    if (ResourceLoader.abs(scrollDx) >= ResourceLoader.abs(ResourceLoader.toFixed(dropRangeX))) {
                                        ResourceLoader.seedRandom(ResourceLoader.currentTime());
                                        int jitterX = ResourceLoader.randomRange(ResourceLoader.toFixed(-5), ResourceLoader.toFixed(5));
                                        int jitterY = ResourceLoader.randomRange(ResourceLoader.toFixed(-5), ResourceLoader.toFixed(5));
                                        scrollDx = ResourceLoader.toFixed(dropRangeX) + jitterX;
                                        scrollDy = jitterY;
                                        if (gemFrame == landX) {
                                            throwPower++;
                                            showMessage(19, 500);
                                            selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                                            missCount = 0;
                                        } else {
                                            missCount++;
                                            if (missCount > 2) {
                                                showMessage(22, 500);
                                            } else {
                                                showMessage(23, 500);
                                            }
                                            selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                                        }
                                        bonusActive3 = false;
                                    }
                                    int flyX;
                                    int flyY;
                                    // The drop is drawn relative to its spout, (82, 47) in variant
                                    // 4 and (99, 53) otherwise, with y measured upward from the
                                    // bottom of the range.
                                    if (barMode == 4) {
                                        flyX = ResourceLoader.toFixed(82) + scrollDx;
                                        flyY = ResourceLoader.toFixed(47 + dropRangeY) - scrollDy;
                                    } else {
                                        flyX = ResourceLoader.toFixed(99) + scrollDx;
                                        flyY = ResourceLoader.toFixed(53 + dropRangeY) - scrollDy;
                                    }
                                    if (minBound != -1) {
                                        setEntryX(dropObject, flyX);
                                        setEntryY(dropObject, flyY);
                                    }
                                }
                            }
                            done = false;
                        }
                    }
                    needsRedraw = done;
                    break;
                }
            case 17:
                {
                    // The jump game keeps its own phaseTime from systemTime differences rather
                    // than tickStep. level and levelAlt rise by one per started group of
                    // jumpsPerLevel jumps, a rounded-up division: with jumpsPerLevel 5, 0 jumps
                    // add 0, 1 to 5 add 1, and 6 adds 2.
                    ballTime += ResourceLoader.currentTime() - lastCheckTime;
                    lastCheckTime = ResourceLoader.currentTime();
                    curTileX = startTileX + (ballDx + multiplier - 1) / multiplier;
                    curTileY = startTileY + (ballDx + multiplier - 1) / multiplier;
                    counterActor.advance(1);
                    boolean done;
                    if (curTileX <= maxTileX && !isTimerDone()) {
                        // The popup moves by 2 per frame and switches off 28 past popupStartY,
                        // after 14 frames.
                        if (isBallOut) {
                            haloY += 2;
                            if (haloY >= ballCenter + 28) {
                                isBallOut = false;
                            }
                        }
                        // jumpState 0 waits up to 1000 for the jump key, 1 swings, and 2 is a 500
                        // pause that leads back to 0.
                        switch (ballSpeed) {
                            case 0:
                                if (ballTime >= 1000L) {
                                    ballTime = 0L;
                                    ballSpeed = 2;
                                    break;
                                }
                                // Autoplay jumps every 20 calls and pauses on other multiples of
                                // 30. From call 150 on, it keeps setting bonusUnlocked.
                                if (autoMode) {
                                    if (scoreTotal >= 150) {
                                        bonusUnlocked = true;
                                    }
                                    if (scoreTotal % 20 == 0) {
                                        counterActor.resetState();
                                        counterActor.setTrack(sprites[37]);
                                        counterActor.setCurrentSound(1, 1);
                                        counterActor.setPosition(isServing ? getLevelValue(11) : getLevelValue(10), getLevelValue(9));
                                        isServing = !isServing;
                                        ballTime = 0L;
                                        ballSpeed = 1;
                                        ballDx++;
                                        setHudValue(ballDx * 100 / (1 + multiplier * getLevelValue(3)));
                                        if (ballDx > multiplier * getLevelValue(3) + 1) {
                                            ballDx = multiplier * getLevelValue(3) + 1;
                                        }
                                        break;
                                    }
                                    if (scoreTotal % 30 == 0) {
                                        ballTime = 0L;
                                        ballSpeed = 2;
                                    }
                                    break;
                                }
                                // The jump key alternates with the side the jumper is facing.
                                if (isServing && ResourceLoader.isKeyDown(4) || !isServing && ResourceLoader.isKeyDown(3)) {
                                    // A jump restarts the jumper on sheet 37, playing animation 1
                                    // once at its side's start point: getLevelValue(11) facing left,
                                    // getLevelValue(10) otherwise, y getLevelValue(9). It flips the side and
                                    // counts the jump. Progress is jumps * 100 / (1 +
                                    // jumpsPerLevel * getLevelValue(3)), and jumps is capped at that
                                    // divisor.
                                    counterActor.resetState();
                                    counterActor.setTrack(sprites[37]);
                                    counterActor.setCurrentSound(1, 1);
                                    counterActor.setPosition(isServing ? getLevelValue(11) : getLevelValue(10), getLevelValue(9));
                                    isServing = !isServing;
                                    ballTime = 0L;
                                    ballSpeed = 1;
                                    ballDx++;
                                    setHudValue(ballDx * 100 / (1 + multiplier * getLevelValue(3)));
                                    if (ballDx > multiplier * getLevelValue(3) + 1) {
                                        ballDx = multiplier * getLevelValue(3) + 1;
                                    }
                                    break;
                                }
                                // Any other key press, meaning a lastKeyCode of 0 or more, leads
                                // to the pause instead of a jump.
                                if (ResourceLoader.lastKeyCode() >= 0) {
                                    ballTime = 0L;
                                    ballSpeed = 2;
                                }
                                break;
                            case 1:
                                // The popup starts when the swing crosses the middle of the
                                // display between two frames while facingLeft is false.
                                if (knobOffset <= ResourceLoader.displayWidth / 2 && ballAngle > ResourceLoader.displayWidth / 2 && !isServing) {
                                    isBallOut = true;
                                    courtCenter = screenWidth / 2;
                                    haloY = ballCenter;
                                }
                                knobOffset = ballAngle = ResourceLoader.displayWidth * (int) ballTime / 1200;
                                // swing scales the display width by phaseTime over a period that
                                // shrinks by 120 per completed group of jumps: (jumps /
                                // jumpsPerLevel << 3) * 15. Example: two completed groups give 800
                                // - 240 = 560. Facing left mirrors the value.
                                ballAngle = ResourceLoader.displayWidth * (int) ballTime / (800 - (ballDx / multiplier << 3) * 15);
                                if (isServing) {
                                    ballAngle = ResourceLoader.displayWidth - ballAngle;
                                }
                                // While swing stays within 0..displayWidth, the swing continues.
                                // Once it leaves that range, it is snapped to a multiple of
                                // displayWidth and phaseTime is set to 500, so the state 2 pause
                                // ends on its next check.
                                if (ballAngle >= 0 && ballAngle <= ResourceLoader.displayWidth) {
                                    break;
                                }
                                ballAngle = ResourceLoader.displayWidth * (ballAngle / ResourceLoader.displayWidth);
                                ballTime = 500L;
                                ballSpeed = 2;
                                break;
                            case 2:
                                if (ballTime >= 500L) {
                                    ballSpeed = 0;
                                    ballTime = 0L;
                                }
                                break;
                            default:
                                break;
                        }
                        done = false;
                    } else {
                        done = true;
                    }
                    needsRedraw = done;
                    break;
                }
            case 18:
                if (key != 0) {
                    // Track game: the column is the whole part of scrollPos, and the game ends
                    // when it reaches trackLength. trackPoints holds two ints per column, and the
                    // odd one is the gap's centre y, with the gap spanning gapSize / 2 either
                    // side.
                    int column = ResourceLoader.fromFixed(lastProgress);
                    boolean done;
                    if (sliderLength - column <= 0) {
                        done = true;
                    } else {
                        if (autoMode) {
                            if (scoreTotal == 150) {
                                bonusUnlocked = true;
                            }
                            // Autoplay steers towards the centre of the gap.
                            if (ResourceLoader.fromFixed(highlightBase) + knobOffset < curveLine[(column << 1) + 1] - (knobHeight >> 1)) {
                                // The player moves by moveSpeed per call: down while its top
                                // (shown y + playerOffset) is above the gap's upper edge, up
                                // otherwise. It stays within 162 - playerOffset at the top and 196
                                // - playerOffset - playerHeight at the bottom.
                                isLoaded = true;
                                if (highlightBase < ResourceLoader.toFixed(196 - knobOffset - knobWidth)) {
                                    highlightBase += clipWidth;
                                }
                            } else {
                                isLoaded = true;
                                if (highlightBase > ResourceLoader.toFixed(162 - knobOffset)) {
                                    highlightBase -= clipWidth;
                                }
                            }
                        } else {
                            // Keys 14 or 2 move down and 8 or 1 move up, and each press sets
                            // moving. This method only sets moving and never clears it.
                            if (ResourceLoader.isKeyDown(14) || ResourceLoader.isKeyDown(2)) {
                                isLoaded = true;
                                if (highlightBase < ResourceLoader.toFixed(196 - knobOffset - knobWidth)) {
                                    highlightBase += clipWidth;
                                }
                            }
                            if (ResourceLoader.isKeyDown(8) || ResourceLoader.isKeyDown(1)) {
                                isLoaded = true;
                                if (highlightBase > ResourceLoader.toFixed(162 - knobOffset)) {
                                    highlightBase -= clipWidth;
                                }
                            }
                        }
                        // While moving, each call adds scrollSpeed to scrollPos, and the track
                        // animation steps through trackAnimCount stages of trackLength /
                        // trackAnimCount columns each.
                        if (isLoaded) {
                            setEntryY(clipHeight, highlightBase);
                            helpLayerA.advance(1);
                            if (sliderLength - column > 0) {
                                lastProgress += paddleMax;
                            }
                            helpLayerA.setCurrentSound(iconFrame + column / (sliderLength / iconCount), -1);
                            int shownY = ResourceLoader.fromFixed(highlightBase);
                            showTrophy = false;
                            // Scoring runs once per newly entered column. The player overlaps the
                            // gap when its span, from shown y + playerOffset down playerHeight
                            // pixels, crosses the gap's edges.
                            if (ballSpeed != column) {
                                if (shownY + knobOffset + knobWidth > curveLine[(column << 1) + 1] - (knobHeight >> 1)
                                        && shownY + knobOffset < curveLine[(column << 1) + 1] + (knobHeight >> 1)) {
                                    bonusActor.setCurrentSound(-1, -1);
                                    setHudValue(getProgressPercent());
                                    helpGraphics.setColor(fillColor);
                                    if (column - trailOffset >= 0) {
                                        // Paint the overlap between the player and the gap onto the trail.
                                        int left = sliderLength - column + trailOffset;
                                        // The rectangle spans from trackLength - column to
                                        // trackLength - lastColumn (both shifted by trailOffset),
                                        // so its width is the number of columns advanced.
                                        // Vertically it covers the overlap of player and gap,
                                        // shifted by -179 + 17. coveredArea adds exactly its area.
                                        int top = ResourceLoader.max(shownY + knobOffset, curveLine[(column - trailOffset << 1) + 1] - (knobHeight >> 1))
                                                - 179 + 17;
                                        int right = sliderLength - ballSpeed + trailOffset;
                                        int bottom = ResourceLoader.min(shownY + knobOffset + knobWidth,
                                                curveLine[(column - trailOffset << 1) + 1] + (knobHeight >> 1)) - 179 + 17 + 1;
                                        helpGraphics.fillRect(left, top, right - left, bottom - top);
                                        paddleIndex += (bottom - top) * (column - ballSpeed);
                                        // At most every 2000 ms, the overlap thickness is graded
                                        // against playerHeight. Below a fifth gives 17, strictly
                                        // between a fifth and four fifths gives 23, and anything
                                        // else gives 22 with perfectPass and the spark. Example
                                        // with playerHeight 20: 3 gives 17, 10 gives 23, and
                                        // exactly 4 or 18 gives 22.
                                        if (ResourceLoader.currentTime() - elapsedMs > 2000L) {
                                            if (bottom - top < knobWidth / 5) {
                                                showMessage(17, 500);
                                                selectTarget(125, 110);
                                                missCount = 0;
                                            } else if (bottom - top > knobWidth / 5 && bottom - top < (knobWidth << 2) / 5) {
                                                showMessage(23, 500);
                                                selectTarget(125, 110);
                                                missCount = 0;
                                            } else {
                                                showMessage(22, 500);
                                                selectTarget(125, 110);
                                                missCount = 0;
                                                showTrophy = true;
                                                menuButton.setCurrentSound(paddleX, -1);
                                                menuButton.advance(1);
                                            }
                                            elapsedMs = ResourceLoader.currentTime();
                                        }
                                    }
                                } else {
                                    // Missing the gap shows feedback 17 at most every 2000 ms and
                                    // switches the player sprite to animation 8 at its current
                                    // position.
                                    if (ResourceLoader.currentTime() - elapsedMs > 2000L) {
                                        showMessage(17, 500);
                                        selectTarget(125, 110);
                                        missCount = 0;
                                        elapsedMs = ResourceLoader.currentTime();
                                    }
                                    bonusActor.setPosition(colorLevelA, shownY);
                                    bonusActor.setCurrentSound(8, -1);
                                    bonusActor.advance(1);
                                }
                                ballSpeed = column;
                            }
                        }
                        done = false;
                    }
                    needsRedraw = done;
                }
                break;
            case 19:
                {
                    // Carry game: pieces are taken in pieceOrder from pieceIndex downward. State 0
                    // grabs, 1 carries to slotPieces[1], 2 nudges into place there, and 3 carries
                    // to slotPieces[2] and returns the piece to pieceHomeX/Y. State 4 waits 1000
                    // and finishes. Its clock is the lastClock difference, not tickStep.
                    int[] bounds = new int[4];
                    int delta = (int) ResourceLoader.currentTime() - elapsedTicks;
                    elapsedTicks = (int) ResourceLoader.currentTime();
                    tickOffset += delta;
                    boolean done;
                    carry: {
                        if (isTimerDone()) {
                            done = true;
                        } else {
                            // blinkFrame alternates between getLevelValue(21) and getLevelValue(21) - 2 every 200
                            // of blinkTime.
                            if (tickOffset / 200 % 2 == 1) {
                                iconOffsetY = getLevelValue(21) - 2;
                            } else if (tickOffset / 200 % 2 == 0) {
                                iconOffsetY = getLevelValue(21);
                            }
                            switch (phase3) {
                                case 0:
                                    {
                                        if (!autoMode) {
                                            updateMovement(true);
                                        }
                                        gaugeOffset += delta;
                                        int handIndex;
                                        // handIndex cycles 0, 1 every 200 of carryTimer and wraps
                                        // back to 0.
                                        if ((handIndex = 0 + gaugeOffset / 200) >= 2) {
                                            gaugeOffset = 0;
                                            handIndex = 0;
                                        }
                                        // Objects have a fixed stride: offsets 1 and 2 hold x and
                                        // y in fixed point, 3 the sheet index and 4 the frame.
                                        // getBounds turns these into a box in bounds, read back as
                                        // left, top, right, bottom. pieceOrder is read in steps of
                                        // four entries.
                                        focusObject = findEntry(entryIds[gaugeDelta << 2]);
                                        int sheetIndex = animScript[focusObject + 3];
                                        int frame = animScript[focusObject + 4];
                                        int objectX = ResourceLoader.fromFixed(animScript[focusObject + 1]);
                                        int objectY = ResourceLoader.fromFixed(animScript[focusObject + 2]);
                                        int pointX = ResourceLoader.fromFixed(posX);
                                        int pointY = ResourceLoader.fromFixed(posY);
                                        sprites[sheetIndex].measureFrame(bounds, frame, objectX, objectY, 0);
                                        // Autoplay aims at the box centre, since the grab margin
                                        // on both sides cancels out, and snaps to it once within 5
                                        // px on an axis.
                                        if (autoMode) {
                                            int left = bounds[0] - grabMargin;
                                            int right = bounds[2] + grabMargin;
                                            int top = bounds[1] - grabMargin;
                                            int bottom = bounds[3] + grabMargin;
                                            int goalX = ResourceLoader.toFixed((left + right) / 2);
                                            int goalY = ResourceLoader.toFixed((top + bottom) / 2);
                                            directionBits = 0;
                                            if (posX > goalX - ResourceLoader.toFixed(5) && posX < goalX + ResourceLoader.toFixed(5)) {
                                                posX = goalX;
                                            } else if (posX < goalX) {
                                                directionBits |= 8;
                                            } else if (posX > goalX) {
                                                directionBits |= 4;
                                            }
                                            if (posY > goalY - ResourceLoader.toFixed(5) && posY < goalY + ResourceLoader.toFixed(5)) {
                                                posY = goalY;
                                            } else if (posY < goalY) {
                                                directionBits |= 2;
                                            } else if (posY > goalY) {
                                                directionBits |= 1;
                                            }
                                            updateMovement(true);
                                        }
                                        // Over the piece the hand animates. Autoplay grabs at
                                        // once, while a manual grab needs key 5 and also sets the
                                        // focus area. Grabbing moves the piece to the cursor and
                                        // makes it heldObject.
                                        if (containsPoint(bounds, pointX, pointY)) {
                                            badgeFrame = flashSegments[handIndex];
                                            if (autoMode) {
                                                animScript[focusObject + 1] = posX;
                                                animScript[focusObject + 2] = posY;
                                                badgeFrame = flashSegments[1];
                                                heldObject = focusObject;
                                                tickOffset = 0;
                                                phase3 = 1;
                                                break;
                                            }
                                            if (ResourceLoader.isKeyDown(5)) {
                                                animScript[focusObject + 1] = posX;
                                                animScript[focusObject + 2] = posY;
                                                badgeFrame = flashSegments[1];
                                                heldObject = focusObject;
                                                tickOffset = 0;
                                                phase3 = 1;
                                                setCollisionArea(false, getLevelValue(5), getLevelValue(6), focusWidth, getLevelValue(8));
                                            }
                                            break;
                                        }
                                        badgeFrame = flashSegments[0];
                                        break;
                                    }
                                case 1:
                                    {
                                        if (!autoMode) {
                                            updateMovement(true);
                                        }
                                        // The held piece follows the cursor every frame. Dropping
                                        // it on the target piece's box parks it at dropPointX/Y
                                        // and clears offset 6. Autoplay drops only on every 10th
                                        // call, after zeroing velocity.
                                        animScript[heldObject + 1] = posX;
                                        animScript[heldObject + 2] = posY;
                                        focusObject = findEntry(pauseTableA[1]);
                                        int sheetIndex = animScript[focusObject + 3];
                                        int frame = animScript[focusObject + 4];
                                        int objectX = ResourceLoader.fromFixed(animScript[focusObject + 1]);
                                        int objectY = ResourceLoader.fromFixed(animScript[focusObject + 2]);
                                        int pointX = ResourceLoader.fromFixed(posX);
                                        int pointY = ResourceLoader.fromFixed(posY);
                                        sprites[sheetIndex].measureFrame(bounds, frame, objectX, objectY, 0);
                                        if (autoMode) {
                                            int left = bounds[0] - grabMargin;
                                            int right = bounds[2] + grabMargin;
                                            int top = bounds[1] - grabMargin;
                                            int bottom = bounds[3] + grabMargin;
                                            int goalX = ResourceLoader.toFixed((left + right) / 2);
                                            int goalY = ResourceLoader.toFixed((top + bottom) / 2);
                                            directionBits = 0;
                                            if (posX < goalX) {
                                                directionBits |= 8;
                                            } else if (posX > goalX) {
                                                directionBits |= 4;
                                            } else {
                                                directionBits = 0;
                                            }
                                            if (posY < goalY) {
                                                directionBits |= 2;
                                            } else if (posY > goalY) {
                                                directionBits |= 1;
                                            } else {
                                                directionBits &= 0xc;
                                            }
                                            speedX = 0;
                                            speedY = 0;
                                            updateMovement(true);
                                            if (scoreTotal % 10 == 0 && containsPoint(bounds, pointX, pointY)) {
                                                animScript[heldObject + 1] = ResourceLoader.toFixed(originX2);
                                                animScript[heldObject + 2] = ResourceLoader.toFixed(originY2);
                                                animScript[heldObject + 6] = 0;
                                                tickOffset = 0;
                                                phase3 = 2;
                                            }
                                            break;
                                        }
                                        if (containsPoint(bounds, pointX, pointY) && ResourceLoader.isKeyDown(5)) {
                                            animScript[heldObject + 1] = ResourceLoader.toFixed(originX2);
                                            animScript[heldObject + 2] = ResourceLoader.toFixed(originY2);
                                            animScript[heldObject + 6] = 0;
                                            tickOffset = 0;
                                            phase3 = 2;
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        if (!autoMode) {
                                            updateMovement(true);
                                        }
                                        gaugeSprite.advance(1);
                                        int sheetIndex = animScript[focusObject + 3];
                                        int frame = animScript[focusObject + 4];
                                        int objectX = ResourceLoader.fromFixed(animScript[focusObject + 1]);
                                        int objectY = ResourceLoader.fromFixed(animScript[focusObject + 2]);
                                        int pointX = ResourceLoader.fromFixed(posX);
                                        int pointY = ResourceLoader.fromFixed(posY);
                                        sprites[sheetIndex].measureFrame(bounds, frame, objectX, objectY, 0);
                                        if (autoMode) {
                                            int left = bounds[0] - grabMargin;
                                            int right = bounds[2] + grabMargin;
                                            int top = bounds[1] - grabMargin;
                                            int bottom = bounds[3] + grabMargin;
                                            int goalX = ResourceLoader.toFixed((left + right) / 2);
                                            int goalY = ResourceLoader.toFixed((top + bottom) / 2);
                                            directionBits = 0;
                                            if (posX < goalX) {
                                                directionBits |= 8;
                                            } else if (posX > goalX) {
                                                directionBits |= 4;
                                            } else {
                                                directionBits = 0;
                                            }
                                            if (posY < goalY) {
                                                directionBits |= 2;
                                            } else if (posY > goalY) {
                                                directionBits |= 1;
                                            } else {
                                                directionBits &= 0xc;
                                            }
                                            updateMovement(true);
                                        }
                                        // Inside the box, the piece's y and the cursor are pulled
                                        // back to the drop point every frame. Each frame with key
                                        // 5 held (every 10 calls in autoplay) pushes them 2 px
                                        // down and right per nudge, up to nudgeLimit. The next
                                        // such frame after that places the piece at the drop point
                                        // and resets the count.
                                        if (containsPoint(bounds, pointX, pointY)) {
                                            if (autoMode) {
                                                reverseX = true;
                                                animScript[heldObject + 2] = ResourceLoader.toFixed(originY2);
                                                posX = ResourceLoader.toFixed(originX2);
                                                posY = ResourceLoader.toFixed(originY2);
                                                if (scoreTotal % 10 == 0) {
                                                    if (gaugeValue < gaugeMax) {
                                                        gaugeValue++;
                                                        animScript[heldObject + 2] = ResourceLoader.toFixed(originY2 + (gaugeValue << 1));
                                                        posX = ResourceLoader.toFixed(originX2 + (gaugeValue << 1));
                                                        posY = ResourceLoader.toFixed(originY2 + (gaugeValue << 1));
                                                        break;
                                                    }
                                                    reverseX = false;
                                                    gaugeValue = 0;
                                                    animScript[heldObject + 1] = posX;
                                                    animScript[heldObject + 2] = posY;
                                                    // Placement writes 7 to offset 5 in variant 1 and 1
                                                    // otherwise, and 2 + pieceCount - 1 - pieceIndex to
                                                    // offset 6. Pieces placed later have a lower
                                                    // pieceIndex and get higher values: with pieceCount
                                                    // 3, index 2 gets 2 and index 0 gets 4.
                                                    if (getLevelMode(levelIndex) == 1) {
                                                        animScript[heldObject + 5] = 7;
                                                    } else {
                                                        animScript[heldObject + 5] = 1;
                                                    }
                                                    animScript[heldObject + 6] = 2 + entryCount - 1 - gaugeDelta;
                                                    tickOffset = 0;
                                                    phase3 = 3;
                                                    setCollisionArea(false, getLevelValue(5), getLevelValue(6), getLevelValue(7), getLevelValue(8));
                                                }
                                                break;
                                            }
                                            animScript[heldObject + 2] = ResourceLoader.toFixed(originY2);
                                            posX = ResourceLoader.toFixed(originX2);
                                            posY = ResourceLoader.toFixed(originY2);
                                            if (ResourceLoader.isKeyDown(5)) {
                                                if (gaugeValue < gaugeMax) {
                                                    gaugeValue++;
                                                    animScript[heldObject + 2] = ResourceLoader.toFixed(originY2 + (gaugeValue << 1));
                                                    posX = ResourceLoader.toFixed(originX2 + (gaugeValue << 1));
                                                    posY = ResourceLoader.toFixed(originY2 + (gaugeValue << 1));
                                                    break;
                                                }
                                                gaugeValue = 0;
                                                animScript[heldObject + 1] = posX;
                                                animScript[heldObject + 2] = posY;
                                                if (getLevelMode(levelIndex) == 1) {
                                                    animScript[heldObject + 5] = 7;
                                                } else {
                                                    animScript[heldObject + 5] = 1;
                                                }
                                                animScript[heldObject + 6] = 2 + entryCount - 1 - gaugeDelta;
                                                tickOffset = 0;
                                                phase3 = 3;
                                                setCollisionArea(false, getLevelValue(5), getLevelValue(6), getLevelValue(7), getLevelValue(8));
                                            }
                                        }
                                        break;
                                    }
                                case 3:
                                    {
                                        if (!autoMode) {
                                            updateMovement(true);
                                        }
                                        animScript[heldObject + 1] = posX;
                                        animScript[heldObject + 2] = posY;
                                        focusObject = findEntry(pauseTableA[2]);
                                        int sheetIndex = animScript[focusObject + 3];
                                        int frame = animScript[focusObject + 4];
                                        int objectX = ResourceLoader.fromFixed(animScript[focusObject + 1]);
                                        int objectY = ResourceLoader.fromFixed(animScript[focusObject + 2]);
                                        int pointX = ResourceLoader.fromFixed(posX);
                                        int pointY = ResourceLoader.fromFixed(posY);
                                        sprites[sheetIndex].measureFrame(bounds, frame, objectX, objectY, 0);
                                        if (autoMode) {
                                            int left = bounds[0] - grabMargin;
                                            int right = bounds[2] + grabMargin;
                                            int top = bounds[1] - grabMargin;
                                            int bottom = bounds[3] + grabMargin;
                                            int goalX = ResourceLoader.toFixed((left + right) / 2);
                                            int goalY = ResourceLoader.toFixed((top + bottom) / 2);
                                            directionBits = 0;
                                            if (posX < goalX) {
                                                directionBits |= 8;
                                            } else if (posX > goalX) {
                                                directionBits |= 4;
                                            } else {
                                                directionBits = 0;
                                            }
                                            if (posY < goalY) {
                                                directionBits |= 2;
                                            } else if (posY > goalY) {
                                                directionBits |= 1;
                                            } else {
                                                directionBits &= 0xc;
                                            }
                                            updateMovement(true);
                                            if (containsPoint(bounds, pointX, pointY) && scoreTotal % 10 == 0) {
                                                animScript[heldObject + 1] = ResourceLoader.toFixed(pathXSlot[gaugeDelta]);
                                                animScript[heldObject + 2] = ResourceLoader.toFixed(pathYSlot[gaugeDelta]);
                                                gaugeOffset = 0;
                                                phase3 = 4;
                                                elapsedTicks = (int) ResourceLoader.currentTime();
                                            }
                                            break;
                                        }
                                        // Dropping on the third target puts the piece back at its
                                        // home point and moves to the next lower pieceIndex. After
                                        // index 0, the game goes to state 4 with carryTimer and
                                        // lastClock reset. Autoplay goes to state 4 directly.
                                        if (containsPoint(bounds, pointX, pointY) && ResourceLoader.isKeyDown(5)) {
                                            animScript[heldObject + 1] = ResourceLoader.toFixed(pathXSlot[gaugeDelta]);
                                            animScript[heldObject + 2] = ResourceLoader.toFixed(pathYSlot[gaugeDelta]);
                                            if (--gaugeDelta >= 0) {
                                                phase3 = 0;
                                                tickOffset = 0;
                                                break;
                                            }
                                            gaugeDelta = 0;
                                            gaugeOffset = 0;
                                            phase3 = 4;
                                            elapsedTicks = (int) ResourceLoader.currentTime();
                                        }
                                        break;
                                    }
                                case 4:
                                    // pieceIndex is held at -1 during the wait, so progress reads
                                    // pieceCount. It is restored to 0 when the game ends after
                                    // 1000.
                                    gaugeDelta = -1;
                                    gaugeOffset += delta;
                                    if (gaugeOffset >= 1000) {
                                        gaugeDelta = 0;
                                        done = true;
                                        break carry;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Progress counts pieces done: with pieceCount 3, pieceIndex 2 reads 0
                            // and pieceIndex 0 reads 2.
                            setHudValue(entryCount - gaugeDelta - 1);
                            done = false;
                        }
                    }
                    needsRedraw = done;
                    break;
                }
            // An unknown id changes nothing. needsRedraw keeps the false value it had on entry,
            // and the call returns false.
            default:
                {
                    new StringBuffer().append("This minigame (id: ").append(minigameId).append(" does not have update function");
                    break;
                }
        }
        // The value returned is whatever the active case stored this frame, and it stays latched
        // for every later call.
        return needsRedraw;
    }

/*
    * Runs one play screen. It moves a controlled position inside a box or an ellipse, driven by held
    * keys or scripted key bits, and animates a pool of particles. A small state machine covers the
    * intro, a fade transition, timed in-play messages and a result screen. It also builds per-level
    * entry lists and cell groups from command lists, and later releases them. updateMovement turns
    * direction bits into speeds and then moves, clamping to the box or walking an orbit angle along
    * the ellipse border. setState clears every display flag before setting those of the new state,
    * and handleStateInput reports when that state is done.
    */


    private void setSpeedLimits(int deceleration, int acceleration, int startSpeed, int maxSpeed) {
        this.deceleration = deceleration;
        this.acceleration = acceleration;
        this.startSpeed = startSpeed;
        this.maxSpeed = maxSpeed;
    }

    /**
     * Stops all motion and leaves orbit mode by setting both angles to -1, then applies the new
     * speed limits. posX and posY are taken as given, in the same units as toFixed results.
     */
    private void initPosition(int posX, int posY, int deceleration, int acceleration, int startSpeed, int maxSpeed) {
        this.posX = posX;
        this.posY = posY;
        speedX = 0;
        speedY = 0;
        orbitAngle = -1;
        targetAngle = -1;
        setSpeedLimits(deceleration, acceleration, startSpeed, maxSpeed);
    }

    /**
     * In ellipse mode, updateMovement treats areaX and areaY as the centre and areaWidth and
     * areaHeight as the radii. Otherwise they span a box from (areaX, areaY) to (areaX +
     * areaWidth, areaY + areaHeight).
     */
    private void setCollisionArea(boolean ellipseArea, int areaX, int areaY, int areaWidth, int areaHeight) {
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        this.areaX = areaX;
        this.areaY = areaY;
        // debug text, built but never output
        new StringBuffer().append("controlsInitCollision (x=").append(areaX).append(", y=").append(areaY).append(", w=")
                .append(areaWidth).append(", h=").append(areaHeight).append(") ellipse : ").append(ellipseArea);
        this.ellipseArea = ellipseArea;
    }

    /**
     * From rest, speed jumps straight to startSpeed with delta's sign; otherwise delta is added
     * and the magnitude is capped at maxSpeed. Example with startSpeed 2 and maxSpeed 8: (0, 3)
     * gives 2, (6, 3) gives 8, (-7, -3) gives -8, and (5, -3) gives 2, so reversing slows first. A
     * delta of 0 from rest returns -startSpeed.
     */
    private int clampSpeed(int speed, int delta) {
        if (speed == 0) {
            if (delta > 0) {
                return startSpeed;
            }
            return -startSpeed;
        }
        int result = speed + delta;
        if (delta > 0) {
            if (result <= maxSpeed) {
                return result;
            }
            return maxSpeed;
        }
        if (result >= -maxSpeed) {
            return result;
        }
        return -maxSpeed;
    }

    /**
     * Moves speed toward zero by amount without crossing it. For example, (5, 2) gives 3, (1, 2)
     * gives 0, (-3, 2) gives -1, and zero stays zero.
     */
    private static int decelerate(int speed, int amount) {
        if (speed > 0) {
            int result;
            if ((result = speed - amount) >= 0) {
                return result;
            }
        } else {
            int result;
            if (speed < 0 && (result = speed + amount) <= 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Runs one movement tick. It builds direction bits, turns them into per-axis speeds with
     * clampSpeed or decelerate, then moves. Box mode clamps the new position to the edges. In
     * ellipse mode, a move that would leave the ellipse becomes orbit steps along the border until
     * targetAngle is reached.
     */
    private void updateMovement(boolean ignored) {
        // bits: 1 up, 2 down, 4 left, 8 right
        int keys = 0;
        if (!autoMode) {
            // Up wins over down and left over right, so held keys give at most one bit per axis.
            if (isKeyDown(1) || isKeyDown(8)) {
                keys = 1;
            } else
            if (isKeyDown(2) || isKeyDown(14)) {
                keys = 2;
            }
            if (isKeyDown(3) || isKeyDown(10)) {
                keys |= 4;
            } else
            if (isKeyDown(4) || isKeyDown(12)) {
                keys |= 8;
            }
        } else
        if (autoMode) {
            keys = directionBits;
        }
        if (keys > 0) {
            lastInputTime = currentTime();
        }
        // Bit 1 pushes speedY negative and bit 2 positive; with neither bit, deceleration brings
        // speedY back toward zero. The horizontal axis below follows the same pattern.
        if ((keys & 1) != 0) {
            speedY = clampSpeed(speedY, -acceleration);
        } else
        if ((keys & 2) != 0) {
            speedY = clampSpeed(speedY, acceleration);
        } else {
            speedY = decelerate(speedY, deceleration);
        }
        if ((keys & 4) != 0) {
            speedX = clampSpeed(speedX, -acceleration);
        } else
        if ((keys & 8) != 0) {
            speedX = clampSpeed(speedX, acceleration);
        } else {
            speedX = decelerate(speedX, deceleration);
        }
        // Positions are compared with toFixed of the area bounds, so posX and posY are kept in
        // toFixed units while the area fields are not.
        if (!ellipseArea) {
            posX += speedX;
            posY += speedY;
            if (posX < toFixed(areaX)) {
                posX = toFixed(areaX);
            }
            else
            if (posX > toFixed(areaX + areaWidth)) {
                posX = toFixed(areaX + areaWidth);
            }
            // The return after clamping the top edge skips the bottom check, which could only also
            // apply with a negative areaHeight.
            if (posY < toFixed(areaY)) {
                posY = toFixed(areaY);
                return;
            }
            if (posY > toFixed(areaY + areaHeight)) {
                posY = toFixed(areaY + areaHeight);
            }
            return;
        }
        // Free movement is suppressed while orbiting; the orbit step below recomputes both speeds.
        if (orbitAngle != -1) {
            speedX = 0;
            speedY = 0;
        }
        // dx and dy are the would-be position relative to the centre, in plain units. dy is
        // negated for angleOf, matching the negated sine used when placing the orbit position.
        int dx = fromFixed(posX + speedX) - areaX;
        int dy = fromFixed(posY + speedY) - areaY;
        int distanceSq = dx * dx + dy * dy;
        int angle = atan2(dx, -dy);
        // edgeX and edgeY give the border point at that angle. The move counts as leaving the
        // ellipse when the squared distance from the centre exceeds that point's.
        int edgeX = fromFixed(areaWidth * cos(angle));
        int edgeY = fromFixed(areaHeight * sin(angle));
        // leaving the ellipse: start sliding along its border
        if (distanceSq > edgeX * edgeX + edgeY * edgeY && targetAngle == -1 && (speedX != 0 || speedY != 0)) {
            // With no direction held, the faster axis picks the direction, so a coasting exit
            // still gets a target.
            if (keys == 0) {
                if (abs(speedX) > abs(speedY)) {
                    keys |= speedX > 0 ? 8 : 4;
                } else {
                    keys |= speedY > 0 ? 2 : 1;
                }
            }
            speedX = 0;
            speedY = 0;
            // The target is the quarter angle that the chosen direction points to. For right,
            // ANGLE_360 or 0 is chosen by which half of the circle the exit angle lies in.
            if ((keys & 1) != 0) {
                targetAngle = ANGLE_90;
            }
            else
            if ((keys & 2) != 0) {
                targetAngle = ANGLE_270;
            }
            else
            if ((keys & 4) != 0) {
                targetAngle = ANGLE_180;
            }
            else
            if ((keys & 8) != 0) {
                targetAngle = angle > ANGLE_180 ? ANGLE_360 : 0;
            }
            // angle & 0xfe keeps bits 1 to 7, giving an even start from 0 to 254 for the steps of
            // 2.
            orbitAngle = angle & 0xfe;
        }
        // Each quadrant accepts the two keys that border it: one steps +2, the other -2, and both
        // together give no step. Example: in the first quadrant, up (1) gives +2, right (8) gives
        // -2, and up plus right (9) gives 0.
        if (targetAngle != -1 && orbitAngle != targetAngle) {
            int step = 0;
            if (orbitAngle > 0 && orbitAngle <= ANGLE_90 && (keys & 9) != 0) {
                if ((keys & 9) != 9) {
                    step = (keys & 1) != 0 ? 2 : -2;
                }
            }
            else
            if (orbitAngle >= ANGLE_90 && orbitAngle <= ANGLE_180 && (keys & 5) != 0) {
                if ((keys & 5) != 5) {
                    step = (keys & 4) != 0 ? 2 : -2;
                }
            }
            else
            if (orbitAngle >= ANGLE_180 && orbitAngle <= ANGLE_270 && (keys & 6) != 0) {
                if ((keys & 6) != 6) {
                    step = (keys & 2) != 0 ? 2 : -2;
                }
            }
            else
            if (orbitAngle >= ANGLE_270 && orbitAngle <= ANGLE_360 && (keys & 10) != 0) {
                if ((keys & 10) != 10) {
                    step = (keys & 8) != 0 ? 2 : -2;
                }
            }
            else
            if (orbitAngle == 0 && ((keys & 2) != 0 || (keys & 1) != 0)) {
                step = (keys & 1) != 0 ? 2 : -2;
            }
            // With no matching key the orbit ends, and this tick falls through to free movement
            // with the zeroed speeds.
            if (step == 0) {
                orbitAngle = -1;
                targetAngle = -1;
            }
            else {
                orbitAngle += step;
            }
            if (orbitAngle != -1 && targetAngle != -1) {
                int wrapped;
                for (wrapped = orbitAngle; wrapped < 0; wrapped += ANGLE_360);
                for (; wrapped >= ANGLE_360; wrapped -= ANGLE_360);
                orbitAngle = wrapped;
            }
        }
        // Places the position exactly on the border. speedX and speedY record the jump taken this
        // tick.
        if (orbitAngle != -1) {
            int offsetX = areaWidth * cos(orbitAngle);
            int offsetY = -(areaHeight * sin(orbitAngle));
            int oldX = posX;
            int oldY = posY;
            posX = toFixed(areaX) + offsetX;
            posY = toFixed(areaY) + offsetY;
            speedX = posX - oldX;
            speedY = posY - oldY;
            // Reaching the target ends the orbit and stops all motion.
            if (orbitAngle == targetAngle) {
                orbitAngle = -1;
                targetAngle = -1;
                speedX = 0;
                speedY = 0;
                return;
            }
        } else {
            posX += speedX;
            posY += speedY;
        }
    }

    /**
     * Places count particles over a box starting at (x, y) of size width by height, or around the
     * centre (x, y) when elliptic. Nothing is positioned until updateParticles runs.
     */
    private void initParticles(boolean elliptic, int count, int x, int y, int width, int height) {
        // each particle holds x, y and its animation step (-1 = not started)
        columnCells = new int[count * 3];
        warpDestination = x;
        warpPositionOffset = y;
        particleWidth = width;
        particleHeight = height;
        isDirty = elliptic;
        for (int i = 0; i < columnCells.length; i += 3) {
            columnCells[i + 2] = -1;
        }
    }

    /**
     * Each particle walks stepCount steps, which is twice sprite 66's frame count; drawParticles
     * halves a step to get its frame, so each frame shows for two ticks. With 5 frames, steps 0 to
     * 9 map to frames 0 to 4. A particle that is unset or on its last step is placed again at
     * random.
     */
    private void updateParticles() {
        int stepCount = sprites[66].getFrameCount() << 1;
        if (!isDirty) {
            for (int i = 0; i < columnCells.length; i += 3) {
                int step;
                if ((step = columnCells[i + 2]) != -1 && step != stepCount - 1) {
                    columnCells[i + 2]++;
                } else {
                    columnCells[i] = randomRange(warpDestination, particleWidth + 1);
                    columnCells[i + 1] = randomRange(warpPositionOffset, particleHeight + 1);
                    // An unset particle starts at a random step so the pool is staggered, while a
                    // recycled one restarts at step 0.
                    columnCells[i + 2] = (step == -1 ? randomRange(0, stepCount) : 0);
                }
            }
        } else {
            for (int i = 0; i < columnCells.length; i += 3) {
                int step;
                if ((step = columnCells[i + 2]) != -1 && step != stepCount - 1) {
                    columnCells[i + 2]++;
                } else {
                    int angle = randomRange(0, ANGLE_360);
                    // Shift binds looser than addition, so the factor is (1 + random(0, 7)) * 32.
                    // fromFixed is then applied twice on the way to the final position.
                    int radiusX = particleWidth * (1 + randomRange(0, 7) << 5);
                    int radiusY = particleHeight * (1 + randomRange(0, 7) << 5);
                    int offsetX = fromFixed(radiusX * cos(angle));
                    int offsetY = fromFixed(radiusY * sin(angle));
                    columnCells[i] = warpDestination + fromFixed(offsetX);
                    columnCells[i + 1] = warpPositionOffset + -fromFixed(offsetY);
                    columnCells[i + 2] = (step == -1 ? randomRange(0, stepCount) : 0);
                }
            }
        }
    }

    /**
     * Draws with the shared graphics object. Before the first updateParticles, every step is -1,
     * so nothing is drawn.
     */
    private void drawParticles() {
        SoundScript sprite = sprites[66];
        for (int i = 0; i < columnCells.length; i += 3) {
            int step;
            if ((step = columnCells[i + 2]) != -1) {
                int x = columnCells[i];
                int y = columnCells[i + 1];
                sprite.paintFrame(graphics, step >> 1, x, y, 0);
            }
        }
    }

    /**
     * Stores the HUD value together with its label, picks sprite 8, sets nextScreen to 190 and
     * enters state 0 through setState.
     */
    private void initHud(int format, int value, int target) {
        hudValue = value;
        hudFormat = format;
        hudLabel = formatHudLabel(hudValue);
        scrollOffset2 = target;
        barFont2 = sprites[8];
        barValue = 190;
        setState(0);
        runTime = 0;
    }

    /**
     * Format 0 shows a percentage capped at 100, so 150 becomes "100%". Format 1 shows a count
     * such as "x 3", and any other format gives "?".
     */
    private String formatHudLabel(int value) {
        switch (hudFormat) {
            case 0:
                if (value >= 100) {
                    value = 100;
                }
                return new String(new StringBuffer().append(value).append("%").toString());

            case 1:
                return new String(new StringBuffer().append("x ").append(value).toString());
        }
        return "?";
    }

    /**
     * Keeps hudLabel in step with hudValue, which is why hudValue is changed only here and in
     * initHud.
     */
    private void setHudValue(int value) {
        hudValue = value;
        hudLabel = formatHudLabel(hudValue);
    }

    /**
     * Returns true when the current state is finished. Only the state 3 exit changes nextScreen,
     * setting it to 174.
     */
    private boolean handleStateInput(int key) {
        switch (state) {
            case 0:
                // Key 5 in the intro skips the fade straight to phase 1, with overlayHeight already at
                // 38, the level that phase 0 waits for.
                if (key == 5) {
                    fadePhase = 1;
                    phase2 = 2;
                    overlayHeight = 38;
                    return true;
                }
                // Any other key marks a confirmation; it ends the intro only when skipAllowed is
                // set.
                confirmPending = true;
                if (bonusUnlocked) {
                    return true;
                }
                break;

            case 1:
                // The fade has three phases. Phase 0 waits for overlayHeight 38, phase 1 lasts one
                // call, and phase 2 waits for overlayHeight 0 and then ends the state. overlayHeight is
                // not changed here; a change of phase2 restamps savedTicks.
                switch (fadePhase) {
                    case 0:
                        boolean fadedIn;
                        if (overlayHeight == 38) {
                            fadedIn = true;
                        } else {
                            if (phase2 != 0) {
                                savedTicks = (int) currentTime();
                                phase2 = 0;
                            }
                            isTimeUp();
                            fadedIn = false;
                        }
                        if (fadedIn) {
                            fadePhase = 1;
                        }
                        break;

                    case 1:
                        fadePhase = 2;
                        break;

                    case 2:
                        boolean fadedOut;
                        if (overlayHeight == 0) {
                            fadedOut = true;
                        } else {
                            if (phase2 != 1) {
                                savedTicks = (int) currentTime();
                                phase2 = 1;
                            }
                            isTimeUp();
                            fadedOut = false;
                        }
                        if (fadedOut) {
                            return true;
                        }
                        break;
                }
                break;

            case 2:
                // A message shown at tick 100 for a duration of 30 stays through tick 130 and
                // hides from tick 131.
                if (listFocusYPrev > delayTicks2 + messageDuration) {
                    ignoreMisses = false;
                }
                break;

            case 3:
                // The result screen ends on key 5 or 18, or once more than 2000 units of uptime()
                // have passed since setState.
                if (key != 5 && key != 18 && (int) currentTime() - stateStartTime <= 2000) {
                    break;
                }
                barValue = 174;
                return true;
        }
        return false;
    }

    /**
     * Clears the texts and every display flag and restamps stateStartTime. It then sets only the
     * flags of the new state; gameMode 6 and 8 turn some of them back off.
     */
    private void setState(int state) {
        this.state = state;
        captionText = null;
        messageText = null;
        transitionActive = false;
        ignoreMisses = false;
        alive = false;
        dirtyFlag = false;
        confirmPending = false;
        hudVisible = false;
        dirty = false;
        stateStartTime = (int) currentTime();
        switch (this.state) {
            case 0:
                alive = true;
                return;

            case 1:
                transitionActive = true;
                hudVisible = true;
                if (minigameId == 6) {
                    dirtyFlag = false;
                    hudVisible = false;
                    return;
                }
                break;

            case 2:
                dirtyFlag = true;
                hudVisible = true;
                if (minigameId == 8) {
                    dirtyFlag = false;
                    dirty = true;
                    return;
                }
                if (minigameId == 6) {
                    dirtyFlag = false;
                    hudVisible = false;
                    return;
                }
                break;

            case 3:
                // Picks text 14 or 15 by succeeded and wraps it to width 125, so smallFont must be
                // set before entering state 3.
                int textId = reverseX ? 14 : 15;
                captionText = getString(barCount);
                messageText = smallFont.fitText(getString(textId), 125);
                confirmPending = true;
                break;
        }
    }

    /**
     * Times the message from the current tick; state 2 of handleStateInput hides it once the
     * duration has passed.
     */
    private void showMessage(int textId, int duration) {
        if (autoMode) {
            return;
        }
        messageText = getString(textId);
        delayTicks2 = listFocusYPrev;
        messageDuration = duration;
        ignoreMisses = true;
        scrollPos = 0;
        lastInputTime = currentTime();
    }

    /**
     * Any code other than 1 or 2, including 0 and negative codes, falls back to text 24.
     */
    private void startMessageForCode(int code, int duration) {
        int textId;
        switch (code) {
            case 1:
                textId = 23;
                break;

            case 2:
                textId = 22;
                break;

            default:
                textId = 24;
                break;
        }
        showMessage(textId, duration);
    }

    /**
     * Directions 0 to 2 map to frames 12 to 14; every other value, negatives included, gives 15.
     */
    private static int selectDirectionFrame(int direction) {
        int frame;
        switch (direction) {
            case 0:
                frame = 12;
                break;

            case 1:
                frame = 13;
                break;

            case 2:
                frame = 14;
                break;

            default:
                frame = 15;
                break;
        }
        return frame;
    }

    /**
     * Reads the current level's row, so levelValues must be loaded and level must be a valid row.
     */
    private int getLevelValue(int index) {
        return frameRows[levelIndex][index];
    }

    private int readByte(int offset, int index, int unused) {
        return byteAt(byteBuffer, offset + index);
    }

    /**
     * index picks the levelInfo row directly, not through level.
     */
    private int getLevelMode(int index) {
        return levelData[index][0];
    }

    /**
     * Walks each entry's resource list. Codes 0 and 3 take two arguments and release the first as
     * a sprite, code 1 clears the image slot named by its one argument, codes 2 and 5 skip one
     * argument, and code 4 skips two. Example: {0, 12, 7, 1, 4} releases sprite 12, skips 7 and
     * clears images[4]. Every per-level table and sprite is then dropped, sprite 175 included, and
     * loadStep returns to 0.
     */
    private void releaseResources() {
        objects = null;
        cellCount = 0;
        boardGrid = null;
        gameOver = false;
        activeFlags = null;
        if (gradeCodes != null) {
            // resourceLists is read at each levelEntries position, so it must be at least as long
            // as levelEntries.
            for (int i = 0; i < gradeCodes.length; i++) {
                if (resourceLists[i] != null) {
                    int[] commands = resourceLists[i];
                    for (int pos = 0; pos < commands.length; pos++) {
                        if (commands[pos] == 0) {
                            pos++;
                            int spriteId = commands[pos];
                            pos++;
                            releaseSprite(spriteId);
                        } else if (commands[pos] == 1) {
                            pos++;
                            imageCache[commands[pos]] = null;
                        } else if (commands[pos] == 2) {
                            pos++;
                        } else if (commands[pos] == 3) {
                            pos++;
                            int spriteId = commands[pos];
                            pos++;
                            releaseSprite(spriteId);
                        } else if (commands[pos] == 4) {
                            pos++;
                            pos++;
                        } else if (commands[pos] == 5) {
                            pos++;
                        }
                    }
                }
            }
        }
        confirmStage = 0;
        gradeCodes = null;
        if (levelData != null) {
            for (int i = 0; i < levelData.length; i++) {
                levelData[i] = null;
            }
        }
        levelData = null;
        if (frameRows != null) {
            for (int i = 0; i < frameRows.length; i++) {
                frameRows[i] = null;
            }
        }
        frameRows = null;
        if (resourceLists != null) {
            for (int i = 0; i < resourceLists.length; i++) {
                resourceLists[i] = null;
            }
        }
        resourceLists = null;
        if (levelMap != null) {
            for (int i = 0; i < levelMap.length; i++) {
                levelMap[i] = null;
            }
        }
        levelMap = null;
        levelBytes = null;
        if (blockSprites != null) {
            for (int i = 0; i < blockSprites.length; i++) {
                releaseSprite(layerIndices[i]);
                blockSprites[i] = null;
            }
        }
        releaseSprite(175);
        backgroundSprite = null;
        blockSprites = null;
        layerIndices = null;
    }

    /**
     * Runs command list listIndex. With filter -1 every command runs; otherwise only commands
     * equal to filter run, and the others are stepped over together with their arguments. Code 0
     * allocates and clears the entries, 1 adds an entry from seven values, 2 removes the entry
     * with an id, 3 clears, and 4 rewrites an existing entry.
     */
    private void executeCommands(int listIndex, int filter) {
        if (commandLists[listIndex] == null) {
            return;
        }
        int[] commands = commandLists[listIndex];
        for (int pos = 0; pos < commands.length; pos++) {
            if (filter != -1 && commands[pos] != filter) {
                // skip the arguments of commands that do not match the filter
                if (commands[pos] != 1 && commands[pos] != 4) {
                    if (commands[pos] == 2) {
                        pos++;
                    }
                } else {
                    pos += 7;
                }
            } else if (commands[pos] == 0) {
                animScript = new int[2304];
                clearEntries();
            } else if (commands[pos] == 1) {
                pos++;
                int entryId = commands[pos];
                pos++;
                int x = commands[pos];
                pos++;
                int y = commands[pos];
                pos++;
                int param3 = commands[pos];
                pos++;
                int kind = commands[pos];
                pos++;
                int param5 = commands[pos];
                pos++;
                int param6 = commands[pos];
                // A kind of -256 or lower names cell template 0 - kind - 256 instead of a plain
                // entry: -256 is template 0 and -259 is template 3. param6 picks the group, which
                // must be 0 to 4.
                if (kind <= -256) {
                    if (objects == null) {
                        allocateTables();
                    }
                    gameOver = true;
                    int group = param6;
                    int templateIndex = 0 - kind - 256;
                    int[] existing;
                    // The copy only serves to test whether the group is already filled. A filled
                    // group keeps its cells and is just recentred and enabled again.
                    if (boardGrid[group] == null) {
                        existing = null;
                    } else {
                        int[] copy = new int[boardGrid[group].length];
                        System.arraycopy(boardGrid[group], 0, copy, 0, copy.length);
                        existing = copy;
                    }
                    if (existing == null) {
                        ensureCellSlots(group, countSlots(templateIndex));
                        for (int slot = 0; slot < countSlots(templateIndex); slot++) {
                            addCell(group, getCellRecord(templateIndex, slot));
                        }
                    }
                    alignGroup(group, x, y);
                    activeFlags[group] = true;
                } else {
                    appendEntry(entryId, x, y, param3, kind, param5, param6);
                }
            } else if (commands[pos] == 2) {
                pos++;
                int entryId = commands[pos];
                // entries are 9 ints wide; slot 8 links to the next entry
                int entry;
                // If no entry has the id, the walk ends at -1, and removeEntry receives -1.
                for (entry = cellHead; entry != -1 && animScript[entry] != entryId; entry = animScript[entry + 8]);
                removeEntry(entry);
            } else if (commands[pos] == 3) {
                clearEntries();
            } else if (commands[pos] == 4) {
                pos++;
                int entryId = commands[pos];
                pos++;
                int x = commands[pos];
                pos++;
                int y = commands[pos];
                pos++;
                int param3 = commands[pos];
                pos++;
                int param4 = commands[pos];
                pos++;
                int param5 = commands[pos];
                pos++;
                int param6 = commands[pos];
                // x and y are stored through toFixed, while the other four values are stored as
                // given.
                int entry = findEntry(entryId);
                animScript[entry + 1] = toFixed(x);
                animScript[entry + 2] = toFixed(y);
                animScript[entry + 3] = param3;
                animScript[entry + 4] = param4;
                animScript[entry + 5] = param5;
                animScript[entry + 6] = param6;
            }
        }
    }

    /**
     * Creates the cell pool and five groups with no slot arrays and none enabled. executeCommands
     * calls it on the first template command.
     */
    private void allocateTables() {
        // 50 cell records of 9 ints each
        objects = new int[450];
        for (int i = 0; i < objects.length; i += 9) {
            objects[i] = -1;
        }
        cellCount = 0;
        boardGrid = new int[5][];
        gameOver = false;
        activeFlags = new boolean[5];
    }

    /**
     * Returns a new 9-int copy of the record that this slot of the group names; for example,
     * record 3 starts at cells[27]. Writing to the copy does not change cells. Returns null when
     * the group has no slot array.
     */
    private int[] getCellRecord(int group, int slot) {
        if (boardGrid[group] == null) {
            return null;
        }
        int[] record = new int[9];
        for (int i = 0; i < 9; i++) {
            record[i] = objects[boardGrid[group][slot] * 9 + i];
        }
        return record;
    }

    /**
     * Throws NullPointerException when the group has no slot array, since getCellRecord then
     * returns null.
     */
    private int computeIndex(int group, int slot, int field) {
        return getCellRecord(group, slot)[field];
    }

    /**
     * Allocates the slot array only if the group has none, so size is ignored for an existing
     * group. Either way, every slot is reset to -1.
     */
    private void ensureCellSlots(int group, int size) {
        if (boardGrid[group] == null) {
            boardGrid[group] = new int[size];
        }
        for (int i = 0; i < boardGrid[group].length; i++) {
            boardGrid[group][i] = -1;
        }
    }

/*
    * Runs a board of items that the player splits by picking a point, plus two record pools drawn on
    * screen. buildGrid lays out the board in boardB with neighbour masks, and selectItemAt chooses a
    * split line and gives each item a motion state. advanceFrame, driven from updateState while the
    * backdrop is in state 2 or 8, then moves items tick by tick, finishing each one and counting a
    * move. cellRecords, indexed per column through boardGrid, holds records that renderItems draws.
    * animScript holds a doubly linked list of entries that playEntriesFor draws by trigger id.
    */

    /**
     * Finds the largest values computeIndex gives for fields 1 and 2 over the column, each axis on
     * its own. It then subtracts from fields 1 and 2 of every record the amount that brings those
     * maxima to the fixed-point values of rows and timeSeconds. The whole group moves together and
     * keeps its shape. A missing column does nothing.
     */
    private void alignGroup(int column, int rows, int timeSeconds) {
        if (boardGrid[column] != null) {
            int maxIndexX = 0;
            int maxIndexY = 0;
            for (int i = 0; i < countSlots(column); i++) {
                if (computeIndex(column, i, 1) > maxIndexX) {
                    maxIndexX = computeIndex(column, i, 1);
                }
                if (computeIndex(column, i, 2) > maxIndexY) {
                    maxIndexY = computeIndex(column, i, 2);
                }
            }
            int rowsFixed = ResourceLoader.toFixed(rows);
            int timeFixed = ResourceLoader.toFixed(timeSeconds);
            int moveX = maxIndexX - rowsFixed;
            int moveY = maxIndexY - timeFixed;
            for (int k = 0; k < countSlots(column); k++) {
                objects[boardGrid[column][k] * 9 + 1] -= moveX;
                objects[boardGrid[column][k] * 9 + 2] -= moveY;
            }
        }
    }

    /**
     * Stores a 9-int record in the first free slot and appends its id to the column. values must
     * hold at least 9 ints.
     */
    private int addCell(int column, int[] values) {
        if (objects == null) {
            allocateTables();
        }
        cellCount = -1;
        for (int j = 0; j < objects.length; j += 9) {
            if (objects[j] == -1) {
                cellCount = j;
                break;
            }
        }
        if (cellCount == -1) {
            // When no record is free, the table grows by 45 ints, which is five records.
            int newLen = objects.length + 45;
            int[] tmp = new int[newLen];
            // Every record start, old ones included, is marked free first. The arraycopy then
            // overwrites the old part, so only the five new records stay free.
            for (int l = 0; l < newLen; l += 9) {
                tmp[l] = -1;
            }
            System.arraycopy(objects, 0, tmp, 0, objects.length);
            // the first free record is right after the old contents
            cellCount = objects.length;
            objects = tmp;
        }
        for (int i = 0; i < 9; i++) {
            objects[cellCount + i] = values[i];
        }
        // Moving cellCount past the record makes cellCount / 9 - 1 its id. A record written at
        // offset 18 leaves cellCount at 27 and gives id 2.
        cellCount += 9;
        return allocateSlot(column, cellCount / 9 - 1);
    }

    /**
     * Puts cellId in the column's first -1 slot and returns that slot's position. ensureCellSlots
     * is called with 10 when the column has no list yet.
     */
    private int allocateSlot(int column, int cellId) {
        if (objects == null) {
            allocateTables();
        }
        if (boardGrid[column] == null) {
            ensureCellSlots(column, 10);
        }
        int k = 0;
        while (true) {
            if (k >= boardGrid[column].length) {
                // A full list grows by 10 slots filled with -1, and the call repeats so the first
                // new slot is used.
                int[] tmp = new int[boardGrid[column].length + 10];
                for (int l = 0; l < tmp.length; l++) {
                    tmp[l] = -1;
                }
                System.arraycopy(boardGrid[column], 0, tmp, 0, boardGrid[column].length);
                boardGrid[column] = tmp;
                return allocateSlot(column, cellId);
            } else if (boardGrid[column][k] == -1) {
                boardGrid[column][k] = cellId;
                return k;
            } else {
                k++;
            }
        }
    }

    /**
     * index is a slot position in the column's list, not a record id. A column with no list is
     * ignored.
     */
    private void setCellField(int column, int index, int field, int value) {
        if (boardGrid[column] == null) {
            return;
        }
        objects[boardGrid[column][index] * 9 + field] = value;
    }

    /**
     * Counts the used slots before the first -1, or returns the full length when there is no -1. A
     * column with no list gives -1, so loops bounded by this run zero times.
     */
    private int countSlots(int column) {
        if (boardGrid[column] == null) {
            return -1;
        }
        int i = 0;
        while (true) {
            if (i >= boardGrid[column].length) {
                return boardGrid[column].length;
            } else if (boardGrid[column][i] == -1) {
                return i;
            } else {
                i++;
            }
        }
    }

    /**
     * For each active column, draws every record using field 3 as a sprite index into sprites,
     * field 5 as its frame, field 4 as the draw argument, and fields 1 and 2 converted from fixed
     * point as the position.
     */
    private void renderItems() {
        for (int i = 0; i < activeFlags.length; i++) {
            if (activeFlags[i]) {
                for (int j = 0; j < countSlots(i); j++) {
                    int[] field = getCellRecord(i, j);
                    int fontRef = field[3];
                    int x = ResourceLoader.fromFixed(field[1]);
                    int y = ResourceLoader.fromFixed(field[2]);
                    int textRef = field[4];
                    int charRef = field[5];
                    // Records with -1 in field 3 or 4 are skipped. A failing draw is printed and
                    // skipped, so one bad record does not stop the rest.
                    if (fontRef != -1 && textRef != -1) {
                        try {
                            SoundScript font = sprites[fontRef];
                            font.setPalette(charRef);
                            font.paintFrame(ResourceLoader.graphics, textRef, x, y, 0);
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows next links (offset 8) from cellHead and returns the offset of the first entry whose
     * id at offset 0 equals min, or -1.
     */
    private int findEntry(int min) {
        for (int pos = cellHead; pos != -1; pos = animScript[pos + 8]) {
            if (animScript[pos] == min) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Takes the first entry whose id is negative, as clearEntry leaves it. The second and third
     * arguments are stored in fixed point at offsets 1 and 2, and the rest as given at offsets 3
     * to 6. The entry is linked in as the new tail.
     */
    private int appendEntry(int min, int fontIndex, int textIndex, int x, int y, int animFrame, int triggerId) {
        int pos = 0;
        while (pos < animScript.length && animScript[pos] >= 0) {
            pos += 9;
        }
        if (pos % 9 != 0 || pos >= animScript.length) {
            return -1;
        }
        animScript[pos] = min;
        animScript[pos + 1] = ResourceLoader.toFixed(fontIndex);
        animScript[pos + 2] = ResourceLoader.toFixed(textIndex);
        animScript[pos + 3] = x;
        animScript[pos + 4] = y;
        animScript[pos + 5] = animFrame;
        animScript[pos + 6] = triggerId;
        if (cellHead == -1) {
            cellHead = pos;
        } else {
            // Finding the tail walks the whole list from the head, so each append costs one pass
            // over the list.
            int last = cellHead;
            while (animScript[last + 8] != -1) {
                last = animScript[last + 8];
            }
            animScript[last + 8] = pos;
            animScript[pos + 7] = last;
        }
        return pos;
    }

    /**
     * Stores 256 as the id, then its six arguments in order at offsets 1 to 6, the first two in
     * fixed point.
     */
    private int addSprite(int min, int fontIndex, int textIndex, int x, int y, int animFrame) {
        return appendEntry(256, min, fontIndex, textIndex, x, y, animFrame);
    }

    /**
     * Joins the entry's neighbours to each other and moves cellHead on when the head is removed,
     * then frees the entry. Offsets that do not start an entry are ignored.
     */
    private void removeEntry(int index) {
        if (index % 9 != 0) {
            return;
        }
        int prev = animScript[index + 7];
        int next = animScript[index + 8];
        if (prev != -1) {
            animScript[prev + 8] = next;
        }
        if (next != -1) {
            animScript[next + 7] = prev;
        }
        if (cellHead == index) {
            cellHead = next;
        }
        clearEntry(index);
    }

    /**
     * Frees every entry in the table, linked or not, and empties the list.
     */
    private void clearEntries() {
        for (int i = 0; i < animScript.length; i += 9) {
            clearEntry(i);
        }
        cellHead = -1;
    }

    /**
     * Draws, in list order, the entries whose trigger at offset 6 matches and whose offset 4 is
     * not -1. A sprite index at offset 3 draws that sprite with the frame at offset 5. Otherwise
     * offset 4 indexes imageCache.
     */
    private void playEntriesFor(int triggerId) {
        for (int i = cellHead; i != -1; i = animScript[i + 8]) {
            if (animScript[i + 4] != -1 && animScript[i + 6] == triggerId) {
                int font = animScript[i + 3];
                int x = ResourceLoader.fromFixed(animScript[i + 1]);
                int y = ResourceLoader.fromFixed(animScript[i + 2]);
                int text = animScript[i + 4];
                int ch = animScript[i + 5];
                if (font != -1) {
                    SoundScript script = sprites[font];
                    script.setPalette(ch);
                    script.paintFrame(ResourceLoader.graphics, text, x, y, 0);
                } else if (text != -1) {
                    try {
                        Image image = imageCache[text];
                        // 20 equals Graphics.TOP | Graphics.LEFT in MIDP, which anchors the image
                        // by its top-left corner. A failing image draw is skipped without a
                        // message.
                        ResourceLoader.drawImage(image, x, y, 20);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * An id of -1 is what appendEntry treats as free. The links and the sprite field are reset
     * too, and the other fields are left for the next append to overwrite.
     */
    private void clearEntry(int entryIndex) {
        if (entryIndex % 9 != 0) {
            return;
        }
        animScript[entryIndex] = -1;
        animScript[entryIndex + 7] = -1;
        animScript[entryIndex + 8] = -1;
        animScript[entryIndex + 3] = -1;
    }

    /**
     * Like the other accessors, this ignores offsets that do not start an entry. The value is
     * stored raw, so unlike appendEntry the caller must pass fixed point.
     */
    private void setEntryX(int entryIndex, int x) {
        if (entryIndex % 9 != 0) {
            return;
        }
        animScript[entryIndex + 1] = x;
    }

    private void setEntryY(int entryIndex, int y) {
        if (entryIndex % 9 != 0) {
            return;
        }
        animScript[entryIndex + 2] = y;
    }

    private void setEntryType(int entryIndex, int type) {
        if (entryIndex % 9 != 0) {
            return;
        }
        animScript[entryIndex + 3] = type;
    }

    private void setEntryImage(int entryIndex, int image) {
        if (entryIndex % 9 != 0) {
            return;
        }
        animScript[entryIndex + 4] = image;
    }

    private void setEntryParamA(int entryIndex, int paramA) {
        if (entryIndex % 9 != 0) {
            return;
        }
        animScript[entryIndex + 5] = paramA;
    }

    private void setEntryTrigger(int entryIndex, int triggerId) {
        if (entryIndex % 9 != 0) {
            return;
        }
        animScript[entryIndex + 6] = triggerId;
    }

    /**
     * These getters return -1 for offsets that do not start an entry, which cannot be told apart
     * from a stored -1.
     */
    private int getEntryX(int entryIndex) {
        if (entryIndex % 9 != 0) {
            return -1;
        }
        return animScript[entryIndex + 1];
    }

    private int getEntryY(int entryIndex) {
        if (entryIndex % 9 != 0) {
            return -1;
        }
        return animScript[entryIndex + 2];
    }

    private int getEntryType(int entryIndex) {
        if (entryIndex % 9 != 0) {
            return -1;
        }
        return animScript[entryIndex + 3];
    }

    private int getEntryImage(int entryIndex) {
        if (entryIndex % 9 != 0) {
            return -1;
        }
        return animScript[entryIndex + 4];
    }

    private int getEntryParamA(int entryIndex) {
        if (entryIndex % 9 != 0) {
            return -1;
        }
        return animScript[entryIndex + 5];
    }

    /**
     * Runs a 1000-unit overlay animation measured from savedTicks. When phase2 is 1, overlayHeight
     * shrinks from 38 to 0; otherwise it grows from 0 to 38. At 250 units elapsed it is
     * 250*38/1000 = 9 when growing, or 750*38/1000 = 28 when shrinking.
     */
    private boolean isTimeUp() {
        if (phase2 == 2) {
            return true;
        }
        int elapsed = (int) (ResourceLoader.currentTime() - savedTicks);
        if (elapsed >= 1000) {
            // Once time is up, the end height is set exactly and phase2 becomes 2, so later calls
            // return true at once.
            overlayHeight = phase2 == 1 ? 0 : 38;
            phase2 = 2;
            return true;
        }
        overlayHeight = (phase2 == 1 ? 1000 - elapsed : elapsed) * 38 / 1000;
        return false;
    }

    /**
     * col and row are not used; the sound id comes from the current level's entry 1.
     */
    private void playLevelSound(int col, int row) {
        // Nothing to play: levelData[levelIndex][1] is the stage title text id, not a sound slot.
    }

    /**
     * buildGrid runs before fillC is zeroed, so it still sees the old fillC value. When that value
     * is 1, item positions and frames are kept and only the masks are rebuilt.
     */
    private void resetGame() {
        buildGrid();
        initOffsets();
        backdrop.setCurrentSound(0, -1);
        needsReset = true;
        bulletCount = 0;
        fillC = 0;
        fillA = 0;
        fillB = 0;
    }

    /**
     * The backdrop state is read before advance(1), so this call acts on the state that held at
     * the start of the tick. Sequence 1 to 2 and sequence 7 to 8 each play, then animate the board
     * until both the backdrop and isAtEnd report done. The call returns true only on the tick a
     * sequence ends, after input flags are turned back on.
     */
    private boolean updateState(boolean debugTrigger) {
        int state = backdrop.getCurrentSound();
        backdrop.advance(1);
        switch (state) {
            case 1:
                if (backdrop.isFinished()) {
                    backdrop.setCurrentSound(2, 1);
                }
                break;
            case 2:
                advanceFrame();
                if (backdrop.isFinished() && isAtEnd()) {
                    backdrop.setCurrentSound(0, -1);
                    hitTest = true;
                    isRunning = true;
                    return true;
                }
                break;
            case 7:
                if (backdrop.isFinished()) {
                    backdrop.setCurrentSound(8, 1);
                }
                break;
            case 8:
                advanceFrame();
                if (backdrop.isFinished() && isAtEnd()) {
                    backdrop.setCurrentSound(6, -1);
                    hitTest = true;
                    isRunning = true;
                    return true;
                }
                break;
            // States 0 and 6 and any others wait for debugTrigger. It turns the flags off and
            // starts sequence 1 when fillC is 0, or sequence 7 otherwise.
            default:
                if (debugTrigger) {
                    isCleared = true;
                    hitTest = false;
                    isRunning = false;
                    if (fillC == 0) {
                        backdrop.setCurrentSound(1, 1);
                    } else {
                        backdrop.setCurrentSound(7, 1);
                    }
                }
                break;
        }
        return false;
    }

    /**
     * bulletCount counts every finished item, but enemyCount, which the HUD shows and computeScore
     * uses, is not counted in level modes 3 and 5.
     */
    private void countMove() {
        bulletCount++;
        if (getLevelMode(levelIndex) != 5 && getLevelMode(levelIndex) != 3) {
            enemyCount++;
        }
        setHudValue(enemyCount);
    }

    /**
     * Clamping bonusTimer to enemyCount keeps the score from going negative. With a 3 by 4 board,
     * enemyCount 9 and bonusTimer 3, the score is 6*100/12 = 50. boardRows * boardCols must not be
     * zero.
     */
    private int computeScore() {
        int maxMoves = boardRows * boardCols;
        if (bonusTimer > enemyCount) {
            bonusTimer = enemyCount;
        }
        return (enemyCount - bonusTimer) * 100 / maxMoves;
    }

    /**
     * Mirrors a direction into the upper half of the mask by calling setBit on position index + 4.
     */
    private int findSlot(int dir, int index, boolean val) {
        return setBit(dir, index + 4, val);
    }

    /**
     * Walks the items in rows of cellW. Unless fillC is 1, it sets x to the summed frame widths of
     * earlier items in the row, y and state to 0, and the frame to baseIndex plus the item number.
     * Every item gets direction bits: 0 when not first in its row, 1 when not last, 2 when a row
     * lies above, 3 when a row lies below, each copied to bit d + 4.
     */
    private void buildGrid() {
        int i = 0;
        int maxCells = cellW * cellH;
        int offsetX = 0;
        for (int j = 0; j < boardB.length; j += 5) {
            int nextIndex = 0;
            if (fillC != 1) {
                nextIndex = baseIndex + i;
                boardB[j] = offsetX;
                boardB[j + 1] = 0;
                boardB[j + 2] = nextIndex;
                boardB[j + 3] = 0;
            }
            int mask = 0;
            // With cellW 3 and cellH 2, item 4 gets bits 0, 1 and 2 but not 3, since 4 + 3 is not
            // below 6. Bits 4 to 6 are set too, giving a mask of 119.
            if (i % cellW != 0 && i != 0) {
                mask = findSlot(setBit(mask, 0, true), 0, true);
            }
            if ((i + 1) % cellW != 0) {
                mask = findSlot(setBit(mask, 1, true), 1, true);
            }
            if (i - cellW >= 0) {
                mask = findSlot(setBit(mask, 2, true), 2, true);
            }
            if (i + cellW < maxCells) {
                mask = findSlot(setBit(mask, 3, true), 3, true);
            }
            boardB[j + 4] = mask;
            if (fillC != 1) {
                offsetX += cursorSprite2.getCellX(nextIndex);
            }
            i++;
            if (fillC != 1 && i % cellW == 0) {
                offsetX = 0;
            }
        }
    }

    /**
     * Finds the split nearest to (x, y) relative to the board origin. It compares y with item y
     * when vertical is false, and x with first-row item x when vertical is true. A candidate must
     * lie within bestDistance2 or bestDistance. The split falls between item bestPos - 5 and item
     * bestPos, and both must be idle with the link across the split still set.
     */
    private boolean selectItemAt(int x, int y, boolean vertical) {
        int diffX = x - baseX;
        int diffY = y - baseY + 10;
        int bestPos = 0;
        if (!vertical) {
            int totalLen = cellW * cellH * 5;
            int bestMetric = bestDistance2;
            for (int k = 5; k < totalLen - 1; k += 5) {
                int dist = ResourceLoader.abs(diffY - boardB[k + 1]);
                if (dist > bestMetric) {
                    continue;
                }
                // In this branch bestPos is set one item past the closest match and capped at
                // cellW * 5.
                bestPos = k + 5;
                bestMetric = dist;
                if (bestPos > cellW * 5) {
                    bestPos = cellW * 5;
                    break;
                }
            }
            if (bestPos <= 0) {
                // A miss raises bonusTimer, which lowers computeScore, shows message 17 for 500
                // and re-targets the cursor, unless ignoreMisses is set.
                if (!ignoreMisses) {
                    bonusTimer++;
                    showMessage(17, 500);
                    selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                    missCount = 0;
                }
                return false;
            }
            int index0 = bestPos - 5;
            int index1 = bestPos;
            int mask0 = boardB[index0 + 4];
            int mask1 = boardB[index1 + 4];
            if (boardB[index0 + 3] != 0 || boardB[index1 + 3] != 0 || !(getBit(mask0, 3))) {
                if (!ignoreMisses) {
                    bonusTimer++;
                    showMessage(17, 500);
                    selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                    missCount = 0;
                }
                return false;
            }
            int lim = cellH * cellW * 5;
            // Clears the link across the split: the down bit of the first item and the up bit of
            // the second, stepping through the board.
            for (int i = index0; i < boardB.length; i += lim) {
                boardB[i + 4] = setBit(boardB[i + 4], 3, false);
                boardB[i + 5 + 4] = setBit(boardB[i + 5 + 4], 2, false);
            }
            int lastC = 0;
            int nextC = 0;
            // Bits 4 to 7 keep the layout from buildGrid, because only bits 0 to 3 are cleared. A
            // clear bit 6 or 7 therefore marks an outer edge of the original board, and on a
            // single-row board that side gets state 2 and is finished. Otherwise both sides get
            // state 1 and only slide apart.
            if (!getBit(mask0, 2 + 4) && cellH <= 1) {
                lastC = 2;
            }
            if (!getBit(mask1, 3 + 4) && cellH <= 1) {
                nextC = 2;
            }
            if (lastC == 0 && nextC == 0) {
                lastC = 1;
                nextC = 1;
            }
            setItemStates(index0, lastC, nextC, true);
        } else {
            int lim = cellW * 5;
            int bestMetric = slideFrame;
            for (int k = 5; k < lim - 1; k += 5) {
                int dist = ResourceLoader.abs(diffX - boardB[k]);
                if (dist > bestMetric) {
                    continue;
                }
                bestPos = k;
                bestMetric = dist;
            }
            if (bestPos <= 0) {
                if (!ignoreMisses) {
                    bonusTimer++;
                    showMessage(17, 500);
                    selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                    missCount = 0;
                }
                return false;
            }

            int index0 = bestPos - 5;
            int index1 = bestPos;

            int mask0 = boardB[index0 + 4];
            int mask1 = boardB[index1 + 4];
            if (boardB[index0 + 3] != 0 || boardB[index1 + 3] != 0 || !(getBit(mask0, 1))) {
                if (!ignoreMisses) {
                    bonusTimer++;
                    showMessage(17, 500);
                    selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                    missCount = 0;
                }
                return false;
            }

            int step = cellW * 5;
            for (int i = index0; i < boardB.length; i += step) {
                boardB[i + 4] = setBit(boardB[i + 4], 1, false);
                boardB[i + 5 + 4] = setBit(boardB[i + 5 + 4], 0, false);
            }

            int lastC = 0;
            int nextC = 0;
            // Level modes 2, 5 and 7 never finish the left piece this way, and mode 5 never
            // finishes the right one either, so those modes split with state 1 unless the other
            // side qualifies.
            if (getLevelMode(levelIndex) != 2 && getLevelMode(levelIndex) != 5 && getLevelMode(levelIndex) != 7 && !getBit(mask0, 0 + 4) && cellH <= 1) {
                lastC = 2;
            }
            if (getLevelMode(levelIndex) != 5 && !getBit(mask1, 1 + 4) && cellH <= 1) {
                nextC = 2;
            }
            if (lastC == 0 && nextC == 0) {
                lastC = 1;
                nextC = 1;
            }
            setItemStates(index0, lastC, nextC, true);
        }

        // Starts the animation: scrollX 1 lets state-1 items move for one tick, and scrollY 3 lets
        // state-2 items move for three ticks.
        if (bestPos > 0) {
            cursorDir = bestPos;
            reverse = vertical;
            frameIndex = 0;
            scrollX = 1;
            scrollY = 3;
            return true;
        }
        return false;
    }

    /**
     * Items at or before index get attr0, and later ones get attr1. Finished items (state 3) keep
     * their state, and every item set to state 2 is passed to markUsed.
     */
    private void setItemStates(int index, int attr0, int attr1, boolean newState) {
        int step = cellW * 5;
        int lim = step;
        for (int i = 0; i < boardB.length; i += 5) {
            if (boardB[i + 3] != 3) {
                boardB[i + 3] = i <= index ? attr0 : attr1;
                if (boardB[i + 3] == 2) {
                    markUsed(i);
                }
            }
            lim += step;
            if (i >= lim) {
                index += step;
            }
        }
    }

    /**
     * Each call is one tick. Counters drop first, so with scrollX starting at 1 a state-1 item
     * moves once, by 1 horizontally or 6 vertically, and returns to idle. With scrollY starting at
     * 3 a state-2 item moves 2 per tick for three ticks, 6 in all, then becomes state 3, is
     * completed and is counted. Items before cursorDir move toward lower coordinates and the rest
     * toward higher ones.
     */
    private boolean advanceFrame() {
        int dir = cursorDir;
        // The frame stops at the last frame of animation frameIndexC and is shared by all four
        // animations.
        if (frameIndex + 1 < cursorSprite2.getCellAttr(frameIndexC)) {
            frameIndex++;
        }
        if (scrollX > 0) {
            scrollX--;
        }
        if (scrollY > 0) {
            scrollY--;
        }
        int state3 = cursorSprite2.frameAt(frameIndexC, frameIndex);
        int state4 = cursorSprite2.frameAt(frameIndexB, frameIndex);
        int state5 = cursorSprite2.frameAt(frameIndexE, frameIndex);
        int state6 = cursorSprite2.frameAt(frameIndexD, frameIndex);
        if (reverse) {
            int add = cellW * 5;
            int lim = add;
            for (int i = 0; i < boardB.length; i += 5) {
                switch (boardB[i + 3]) {
                    case 1: {
                        if (i < dir) {
                            boardB[i] = boardB[i] - 1;
                        } else {
                            boardB[i] = boardB[i] + 1;
                        }
                        if (scrollX == 0) {
                            boardB[i + 3] = 0;
                        }
                        break;
                    }
                    case 2: {
                        if (i < dir) {
                            boardB[i] -= 2;
                            // On a single-row board the first item uses the frameIndexD animation
                            // and the row's last item uses frameIndexE; other items use
                            // frameIndexB before the split and frameIndexC after it.
                            boardB[i + 2] = i == 0 && cellH <= 1 ? state6 : state4;
                        } else {
                            // In level mode 7, state-2 items after the split also move 4 more each
                            // tick and jitter vertically by a random amount from -3 to 3.
                            if (getLevelMode(levelIndex) == 7) {
                                boardB[i + 1] += ResourceLoader.randomRange(-3, 3);
                                boardB[i] = boardB[i] + 4;
                            }
                            boardB[i] = boardB[i] + 2;
                            boardB[i + 2] = (i + 5) % add == 0 && cellH <= 1 ? state5 : state3;
                        }
                        if (scrollY == 0) {
                            boardB[i + 3] = 3;
                            markNeighbors(i);
                            countMove();
                        }
                        break;
                    }
                    default:
                        break;
                }
                lim += add;
                if (i >= lim) {
                    dir += add;
                }
            }
        } else {
            int add = cellW * cellH * 5;
            int lim = add;
            for (int i = 0; i < boardB.length; i += 5) {
                switch (boardB[i + 3]) {
                    case 1: {
                        if (i < dir) {
                            boardB[i + 1] -= 6;
                        } else {
                            boardB[i + 1] += 6;
                        }
                        if (scrollX == 0) {
                            boardB[i + 3] = 0;
                        }
                        break;
                    }
                    case 2: {
                        if (i < dir) {
                            boardB[i + 1] = boardB[i + 1] - 2;
                            boardB[i + 2] = i == 0 && cellH <= 1 ? state6 : state4;
                        } else {
                            boardB[i + 1] = boardB[i + 1] + 2;
                            boardB[i + 2] = (i + 5) % add == 0 && cellH <= 1 ? state5 : state3;
                        }
                        if (scrollY == 0) {
                            boardB[i + 3] = 3;
                            markNeighbors(i);
                            countMove();
                        }
                        break;
                    }
                    default:
                        break;
                }
                lim += add;
                if (i >= lim) {
                    dir += add;
                }
            }
        }
        // Always returns false; callers read progress from the item states and isAtEnd.
        return false;
    }

/**
    * Runs several timed mini-game levels on top of the ResourceLoader drawing, timer and sprite-entry
    * helpers. setupLevel prepares ring and route levels and must run before spawnPoints, updateTimers
    * or the percent methods read pathData, columnCells or routeB. In ring levels updateTimers sweeps
    * an angle over two laps of 360 degrees, places one path entry per accepted press and scores its
    * spacing; getHitRatio and getProgressPercent2 later grade that same pathData. setupBonusLevel
    * builds a grid of cell sprites that spawnParticles and updateParticles advance one cell state at
    * a time, graded by getFilledPercent. Board records in boardB are five ints wide, and cellStates
    * keeps an ordering of their start offsets.
    */

	/**
	 * Updates the fifth field of the four grid neighbours of the record at index; left and right
	 * are one record (5 ints) away, up and down one row (cellW records) away. Each neighbour
	 * passes a different direction code (1, 0, 2, 3) to findSlot, and edges are skipped only by
	 * array bounds, so a record at a row end still reaches the next row's first record.
	 */
	private void markNeighbors(final int index) {
		final int rowStride = this.cellW * 5;
		int neighbor;
		if ((neighbor = index - 5) >= 0) {
			final int slot = this.findSlot(this.boardB[neighbor + 4], 1, false);
			this.boardB[neighbor + 4] = slot;
		}
		if ((neighbor = index + 5) < this.boardB.length) {
			final int slot = this.findSlot(this.boardB[neighbor + 4], 0, false);
			this.boardB[neighbor + 4] = slot;
		}
		if ((neighbor = index - rowStride) >= 0) {
			final int slot = this.findSlot(this.boardB[neighbor + 4], 2, false);
			this.boardB[neighbor + 4] = slot;
		}
		if ((neighbor = index + rowStride) < this.boardB.length) {
			final int slot = this.findSlot(this.boardB[neighbor + 4], 3, false);
			this.boardB[neighbor + 4] = slot;
		}
	}

	/**
	 * cursorDir is an index into boardB, so dividing by 5 gives the cell number used to pick the
	 * sprite frame; the record's own x offset is added on top.
	 */
	private int getCursorX() {
		final int cell = this.cursorDir / 5;
		return this.baseX + this.cursorSprite2.getFrameX(this.baseIndex + cell, 0) + this.boardB[this.cursorDir];
	}

	private int getCursorY() {
		final int cell = this.cursorDir / 5;
		return this.baseY + this.cursorSprite2.getFrameY(this.baseIndex + cell, 0) + this.boardB[this.cursorDir + 1];
	}

	private boolean isAtEnd() {
		// True only once the last frame of animation frameIndexC is showing and both scroll values
		// have reached their stopping sides.
		if (this.frameIndex + 1 >= this.cursorSprite2.getCellAttr(this.frameIndexC) && this.scrollX >= 0 && this.scrollY <= 0) {
			return true;
		}
		return false;
	}

	private void initOffsets() {
		this.orderCount = 0;
		int offset = 0;
		// Offsets step by 5 so each entry is the start of one boardB record; e.g. four cells give
		// 0, 5, 10, 15.
		for (int i = 0; i < this.cellStates.length; ++i) {
			this.cellStates[i] = offset;
			offset += 5;
		}
	}

	/**
	 * Swaps value into position orderCount and grows the used prefix; e.g. [0,5,10,15] with
	 * orderCount 0 and value 10 becomes [10,5,0,15] with orderCount 1. The value must already be
	 * in cellStates.
	 */
	private void markUsed(final int value) {
		int found = -1;
		for (int i = 0; i < this.cellStates.length; ++i) {
			if (this.cellStates[i] == value) {
				found = i;
				break;
			}
		}
		this.cellStates[found] = this.cellStates[this.orderCount];
		this.cellStates[this.orderCount] = value;
		++this.orderCount;
	}

	/**
	 * Cells of -2 lie outside the playable map and are not counted; cells of 0 or more are filled.
	 */
	private int getCompletionPercent() {
		int filled = 0;
		int total = 0;
		for (int i = 0; i < this.mapCells.length; ++i) {
			if (this.mapCells[i] >= 0) {
				++filled;
			}
			if (this.mapCells[i] != -2) {
				++total;
			}
		}
		final int percent;
		// The divisor is 95% of the playable cells, so filling 95% already reads as 100; e.g. 200
		// playable cells give 190, and 190 filled cells give 100, clamped at 100 beyond that.
		if ((percent = filled * 100 / (total * 95 / 100)) > 100) {
			return 100;
		}
		return percent;
	}

	private void setupLevel4(final int mode) {
		int backgroundIndex = 0;
		switch (mode) {
		case 0: {
			// Mode 0 takes its time limit in seconds from a per-difficulty byte table and converts
			// to milliseconds; mode 1 always gets 16 seconds.
			this.startTimer(this.readByte(470, this.difficulty, 0) * 1000);
			this.setDefaultPanel();
			this.initHud(0, 0, 3);
			break;
		}
		case 1: {
			this.startTimer(16000);
			this.setDefaultPanel();
			this.initHud(0, 0, 3);
			break;
		}
		}
		if (mode == 0) {
			// Mode 0 clears the progress value of the first ringSize path entries and their sprite
			// parameter so a retried ring starts from zero.
			for (int i = 0; i < this.ringSize && this.pathData != null; ++i) {
				this.pathData[i << 1] = 0;
				this.setEntryParamA(this.pathSlots[i], 0);
			}
		}
		// If level value 24 cannot be read, background sprite 22 is used instead.
		try {
			backgroundIndex = this.getLevelValue(24);
		}
		catch (Exception ex) {
			backgroundIndex = 22;
		}
		this.bgSprite = GameController.sprites[backgroundIndex];
		this.shakeY = 0;
		this.enemyB = null;
		this.shadowFrame = -1;
		this.bestScore = 0;
		this.rangeMaxX = this.getLevelValue(9);
		this.rangeMinY = this.getLevelValue(10);
		this.rangeMaxY = this.getLevelValue(11);
		this.pendingSpecial = this.getLevelValue(12);
		this.initPosition(ResourceLoader.toFixed(this.getLevelValue(7)), ResourceLoader.toFixed(this.getLevelValue(8)), 64, 64, 256, 512);
		this.setCollisionArea(true, this.getLevelValue(3), this.getLevelValue(4), this.getLevelValue(5), this.getLevelValue(6));
		// Ring levels (mode 0) keep one routeA slot per path entry; other modes load a route grid.
		if (this.getLevelMode(this.levelIndex) == 0) {
			this.strokeData = new int[this.pathData.length >> 1];
		}
		else {
			this.gapX = this.getLevelValue(18);
			this.baseY2 = this.getLevelValue(19);
			this.gapY = this.getLevelValue(20);
			this.rowCount2 = this.getLevelValue(21);
			this.spanA = this.getLevelValue(22);
			this.cellSpan = this.getLevelValue(23);
			this.strokeData = new int[1024];
			this.strokeLength = 0;
			this.routeStartX = ResourceLoader.toFixed(this.getLevelValue(7));
			this.routeStartY = ResourceLoader.toFixed(this.getLevelValue(8));
			(this.enemyB = GameController.sprites[this.getLevelValue(1)]).setPalette(0);
			this.shadowFrame = this.getLevelValue(2);
			// The route grid is read from resource "/7" at the index in level value 17; the
			// resource must be opened before reading and closed afterwards.
			ResourceLoader.openResource("/7");
			this.routeB = (int[]) ResourceLoader.readObject(this.getLevelValue(17));
			ResourceLoader.closeResource();
			// Every cell except the -2 outside marker is reset to -1, meaning not yet reached,
			// because the loaded values are only a layout.
			for (int i = 0; i < this.routeB.length; ++i) {
				if (this.routeB[i] != -2) {
					this.routeB[i] = -1;
				}
			}
		}
		this.loaded13 = false;
		this.pickCount = 3000;
		if (this.getLevelMode(this.levelIndex) == 0) {
			final int centerH = this.getLevelValue(13);
			final int centerV = this.getLevelValue(14);
			final int rangeX = this.getLevelValue(15);
			final int rangeY = this.getLevelValue(16);
			final int elementCount = 24;
			// 24 spawn points of three ints each (x, y, animation timer); a timer of -1 marks a
			// point not yet spawned, which spawnPoints uses to give it a random start phase.
			this.columnCells = new int[72];
			this.warpDestination = centerH;
			this.warpPositionOffset = centerV;
			this.particleWidth = rangeX;
			this.particleHeight = rangeY;
			for (int i = 0; i < this.columnCells.length; i += 3) {
				this.columnCells[i + 2] = -1;
			}
		}
		else {
			this.initParticles(true, 10, this.getLevelValue(13), this.getLevelValue(14), this.getLevelValue(15), this.getLevelValue(16));
		}
		this.initCounters(-1);
	}

	private int getProgressPercent2() {
		int total = 0;
		int reached = 0;
		// In ring levels each path entry is worth 2 and contributes its progress value (0 to 2);
		// otherwise every route cell except -2 is worth 1 and counts once reached (above -1).
		if (this.getLevelMode(this.levelIndex) == 0) {
			for (int i = 0; i < this.pathCount << 1; i += 2) {
				total += 2;
				reached += this.pathData[i];
			}
		}
		else {
			for (int i = 0; i < this.routeB.length; ++i) {
				if (this.routeB[i] != -2) {
					++total;
					reached += ((this.routeB[i] > -1) ? 1 : 0);
				}
			}
		}
		// With no placed entries or no route cells the result is 0 instead of dividing by zero.
		if (total == 0) {
			return 0;
		}
		return reached * 100 / total;
	}

	// Respawns points in each 60-degree sector that no placed path entry covers yet.
	private void spawnPoints() {
		// Timers run over twice the frame count of sprite 66 before a point is moved again.
		final int frameLimit = GameController.sprites[66].getFrameCount() << 1;
		for (int sector = 0; sector < 6; ++sector) {
			final int nearStart = 60 * sector;
			final int nearEnd = 60 * (sector + 1);
			// A sector matches angles in either lap: sector 1 covers 60 to 120 and also 420 to
			// 480.
			final int farStart = 60 * sector + 360;
			final int farEnd = 60 * (sector + 1) + 360;
			int sectorFree = 1;
			for (int i = 0; i < this.pathCount << 1; i += 2) {
				if ((this.pathData[i + 1] >= nearStart && this.pathData[i + 1] <= nearEnd) || (this.pathData[i + 1] >= farStart && this.pathData[i + 1] <= farEnd)) {
					// Any entry in the sector whose progress value is still below 2 stops
					// respawning there for this call.
					if (this.pathData[i] < 2) {
						sectorFree = 0;
						break;
					}
					continue;
				}
			}
			if (sectorFree != 0) {
				// Each sector owns four consecutive spawn points, so sector 2 handles points 8 to
				// 11 (columnCells 24 to 35).
				for (int i = sector << 2; i < sector + 1 << 2; ++i) {
					final int base = i * 3;
					int timer;
					if ((timer = this.columnCells[base + 2]) == -1 || timer == frameLimit - 1) {
						// A random angle within the sector, shifted back by 90 degrees, is turned
						// into a table index; the radius is a random fraction of the spawn range
						// on each axis.
						final int angleIndex = ResourceLoader.angleIndex(this.normalizeAngle(nearStart + ResourceLoader.randomRange(0, 60) - 90));
						final int radiusX = this.particleWidth * ResourceLoader.randomRange(0, ResourceLoader.toFixed(1));
						final int radiusY = this.particleHeight * ResourceLoader.randomRange(0, ResourceLoader.toFixed(1));
						final int offsetX = ResourceLoader.fromFixed(radiusX * ResourceLoader.cos(angleIndex));
						final int offsetY = ResourceLoader.fromFixed(radiusY * ResourceLoader.sin(angleIndex));
						// fromFixed is applied twice because the offset went through two
						// fixed-point products (range times random fraction, then times cos or
						// sin). The y offset is subtracted.
						this.columnCells[base] = this.warpDestination + ResourceLoader.fromFixed(offsetX);
						this.columnCells[base + 1] = this.warpPositionOffset + -ResourceLoader.fromFixed(offsetY);
						// A first spawn gets a random timer so points do not animate in step; a
						// respawn restarts at 0.
						this.columnCells[base + 2] = ((timer == -1) ? ResourceLoader.randomRange(0, frameLimit) : 0);
					}
					else {
						++this.columnCells[base + 2];
					}
				}
			}
		}
	}

	private boolean updateProjectiles() {
		// Scans from the end and moves only the first live entry it finds, then returns false; it
		// returns true only when every slot is -1.
		for (int i = this.clearNodes.length - 1; i >= 0; --i) {
			int entry;
			if ((entry = this.clearNodes[i]) != -1) {
				if (this.maxX != 0) {
					final int position = this.getEntryX(entry) + this.maxX;
					this.setEntryX(entry, position);
					// Entries move right by maxX and up by maxY and are removed
					// once past the right edge or above 0, with their slot set to -1.
					if (ResourceLoader.fromFixed(position) > this.screenWidth) {
						this.removeEntry(entry);
						this.clearNodes[i] = -1;
					}
				}
				if (this.maxY != 0) {
					final int position = this.getEntryY(entry) - this.maxY;
					this.setEntryY(entry, position);
					if (position < 0) {
						this.removeEntry(entry);
						this.clearNodes[i] = -1;
					}
				}
				return false;
			}
		}
		return true;
	}

	private void resetPosition(final int stepX, final int stepY) {
		// The start point is the horizontal middle of the screen and halfway down hitRow below
		// heightOffset; the target moves stepCount steps from the start, subtracting deltaY on y.
		this.tailIndex = this.screenWidth >> 1;
		this.effectX = this.tailIndex;
		this.fullyDrawn2 = this.heightOffset + (this.hitRow >> 1);
		this.effectY = this.fullyDrawn2;
		this.dirX = stepX;
		this.nextTipTime = stepY;
		this.sequenceState = this.originXBase + this.placedCount * this.stepX;
		this.targetY = this.originYBase - this.placedCount * this.stepY;
		this.spinDelay = this.elapsedTime;
	}

	private int getMatchPercent() {
		int matched = 0;
		for (int i = 0; i < this.answerRow.length; ++i) {
			// Counts positions where guess and answer agree; e.g. 3 of 4 matching gives 75.
			if (this.guessRow[i] == this.answerRow[i]) {
				++matched;
			}
		}
		final int percent;
		return percent = matched * 100 / this.answerRow.length;
	}

	private int getAngle() {
		// Shift binds after the multiply, so this is 2 times dialXNear times fixedPi, the
		// circumference of the near dial.
		final int circumference = this.dialXNear * ResourceLoader.fixedPi << 1;
		final int travelled = circumference / (Tuning.defaultDelay * 14);
		// The per-step distance is divided by the near circumference on the first lap and by the
		// far one (dialXFar) on the second, so it maps to a different number of degrees on each
		// lap.
		if (ResourceLoader.fromFixed(this.angle) < 360) {
			return travelled * 360 / ResourceLoader.fromFixed(circumference);
		}
		return travelled * 360 / ResourceLoader.fromFixed(this.height * ResourceLoader.fixedPi << 1);
	}

	/**
	 * Called once per step for a ring level; returns true when the round ends because every path
	 * slot is used or the angle has reached 720, and false otherwise.
	 */
	private boolean updateTimers(final int key, final boolean forced, final boolean confirmed) {
		final int remaining = (this.pathData.length >> 1) - this.pathCount;
		this.setHudValue(remaining);
		final int placed = this.pathCount;
		if (placed >= this.pathData.length >> 1) {
			this.isFast = false;
			return true;
		}
		// On the second lap the angle gains an extra two steps per call, so it turns three times
		// as fast as on the first lap.
		if (ResourceLoader.fromFixed(this.angle) >= 360) {
			this.angle += this.angleStep << 1;
			this.angleSpan = this.angleStep2;
		}
		this.angle += this.angleStep;
		// The angle is clamped at exactly two laps, which ends the round.
		if (ResourceLoader.fromFixed(this.angle) >= 720) {
			this.angle = ResourceLoader.toFixed(720);
			this.isFast = false;
			return true;
		}
		// In autoMode a press (action 5) is simulated whenever the raw angle value is a multiple
		// of 14.
		final int action = (this.autoMode && this.angle % 14 == 0) ? 5
				: key;
		// A press is accepted only after the spinTarget cooldown, unless forced and confirmed
		// together; hasWheel blocks repeats until the key has been released for more than 250 ms.
		if (this.elapsedTime > this.spinTarget || (forced && confirmed)) {
			if (!this.hasWheel && (action == 5 || (forced && confirmed))) {
				this.isLarge = false;
				this.hasWheel = true;
				this.deadline = ResourceLoader.currentTime();
				final int degrees = ResourceLoader.fromFixed(this.angle);
				final int dialX = this.knobX;
				final int dialY = this.knobY;
				if (this.pathCount < this.pathData.length >> 1) {
					this.pathData[this.pathCount << 1] = 0;
					this.pathData[(this.pathCount << 1) + 1] = degrees;
					// Degrees are turned into table angle 450 minus degrees, which is 90 minus
					// degrees plus a full turn, and projected on the near or far dial radii around
					// the knob.
					final int angleIndex = ResourceLoader.angleIndex(450 - degrees);
					final int offsetX;
					final int offsetY;
					if (degrees < 360) {
						offsetX = ResourceLoader.fromFixed(this.dialXNear * ResourceLoader.cos(angleIndex));
						offsetY = ResourceLoader.fromFixed(this.dialYNear * ResourceLoader.sin(angleIndex));
					}
					else {
						offsetX = ResourceLoader.fromFixed(this.height * ResourceLoader.cos(angleIndex));
						offsetY = ResourceLoader.fromFixed(this.climbState * ResourceLoader.sin(angleIndex));
					}
					int segment;
					// The image is chosen by 22-degree segment within the lap, capped at 15; e.g.
					// 350 degrees gives 350 / 22 = 15 and 359 gives 16, which is capped to 15.
					if ((segment = degrees % 360 / 22) > 15) {
						segment = 15;
					}
					final int image = segment + this.bonusBase;
					final int slot = this.pathSlots[this.pathCount];
					this.setEntryX(slot, ResourceLoader.toFixed(offsetX + dialX));
					this.setEntryY(slot, ResourceLoader.toFixed(offsetY + dialY));
					this.setEntryParamA(slot, 0);
					if (this.getLevelMode(this.levelIndex) == 2) {
						// In level mode 2 images cycle through the bonus range instead of
						// following the angle; passing bonusBase + 15 steps the counter back by
						// 15.
						this.setEntryImage(slot, GameController.bonusCounter);
						if (++GameController.bonusCounter > this.bonusBase + 15) {
							GameController.bonusCounter -= 15;
						}
					}
					else {
						this.setEntryImage(slot, image);
					}
					// Remembers the index of the first entry placed beyond 360 degrees, that is,
					// on the second lap.
					if (degrees > 360 && this.firstBonus == -1) {
						this.firstBonus = this.pathCount;
					}
					++this.pathCount;
				}
				final int scrollStep = 1;
				if (this.panelScroll - scrollStep >= 0) {
					--this.panelScroll;
				}
				else {
					this.panelScroll = 0;
				}
				// Forced placements skip the spacing check. Otherwise the new angle must lie
				// within 40% of the lap's spacing from the previous angle plus spacing; e.g.
				// spacing 30 gives tolerance 12, so after 40 any angle from 58 to 82 counts. An
				// entry that crosses into the second lap is measured from 360.
				if (this.pathCount > 1 && !forced) {
					final int last = this.pathCount - 1;
					final int current = this.pathData[(last << 1) + 1];
					final int previous = this.pathData[(last << 1) - 1];
					final int spacing;
					final int tolerance;
					if (current < 360) {
						spacing = ResourceLoader.fromFixed(this.arcA);
						tolerance = ResourceLoader.fromFixed(this.arcA * 40 / 100);
					}
					else {
						spacing = ResourceLoader.fromFixed(this.arcB);
						tolerance = ResourceLoader.fromFixed(this.arcB * 40 / 100);
					}
					if ((current >= 360 && previous < 360 && current >= spacing + 360 - tolerance && current <= spacing + 360 + tolerance) || (current >= previous + spacing - tolerance && current <= previous + spacing + tolerance)) {
						// missCount goes up on each in-tolerance placement and is reset to 0
						// otherwise; message 22 appears from the third in a row, 23 before that,
						// and 16 when out of tolerance. Both cases add a 400 ms cooldown.
						++this.missCount;
						if (this.missCount > 2) {
							this.showMessage(22, 500);
						}
						else {
							this.showMessage(23, 500);
						}
						this.selectTarget(ResourceLoader.fromFixed(this.posX), ResourceLoader.fromFixed(this.posY));
						this.spinTarget = this.elapsedTime + 400;
					}
					else {
						this.showMessage(16, 500);
						this.selectTarget(ResourceLoader.fromFixed(this.posX), ResourceLoader.fromFixed(this.posY));
						this.missCount = 0;
						this.spinTarget = this.elapsedTime + 400;
					}
				}
				this.lastSpawnTime = this.elapsedTime;
				this.elapsedMs = ResourceLoader.currentTime();
			}
			else {
				this.isLarge = true;
			}
			this.checkIdle();
		}
		// Once more than 250 ms pass after a press without action 5, hasWheel is cleared so the
		// next press can be accepted.
		if (this.deadline != -1L && action != 5 && ResourceLoader.currentTime() - this.deadline > 250L) {
			final long deadline = -1L;
			this.hasWheel = false;
			this.deadline = deadline;
		}
		final int idleLimit = 3000;
		// After more than 3000 ms without a placement message 24 is shown, and lastSpawnTime is
		// set 1000 ms back so the reminder repeats after another 2000 ms.
		if (!(this.elapsedTime - this.lastSpawnTime <= idleLimit)) {
			this.lastSpawnTime = this.elapsedTime - 3000 + 2000;
			this.showMessage(24, 500);
		}
		return false;
	}

	/**
	 * Hits and slots both start at 1 because the first placement always counts. Each later gap
	 * either hits (within 40% of the spacing) or adds the number of whole spacings it skipped to
	 * slots.
	 */
	private int getHitRatio() {
		int hits = 1;
		int slots = 1;
		int spacing = ResourceLoader.fromFixed(this.arcA);
		int tolerance = ResourceLoader.fromFixed(this.arcA * 40 / 100);
		for (int i = 2; i < this.pathCount << 1; i += 2) {
			final int current = this.pathData[i + 1];
			final int previous = this.pathData[i - 1];
			// On the step into the second lap only the upper bound is checked, and the spacing
			// switches to arcB for all later entries.
			if (current >= 360 && previous < 360) {
				if (current <= spacing + 360 + tolerance) {
					++hits;
					++slots;
					spacing = ResourceLoader.fromFixed(this.arcB);
					tolerance = ResourceLoader.fromFixed(this.arcB * 40 / 100);
				}
				else {
					slots += (current - 360) / spacing;
					spacing = ResourceLoader.fromFixed(this.arcB);
					tolerance = ResourceLoader.fromFixed(this.arcB * 40 / 100);
				}
			}
			else if (current >= previous + spacing - tolerance && current <= previous + spacing + tolerance) {
				++hits;
				++slots;
			}
			else {
				slots += (current - previous) / spacing;
			}
		}
		// With no entries the index falls back to 0 instead of -1.
		final int last = this.pathData[((this.pathCount << 1) - 1 >= 0) ? ((this.pathCount << 1) - 1) : 0];
		int total;
		// Slots still unplayed up to 720 are added; e.g. last 300 with spacings of 30 and 45 gives
		// 2 slots for the rest of lap one and 8 for lap two, so 10 hits in 10 slots gives 10 * 100
		// / 20 = 50.
		if (last >= 360) {
			total = slots + ResourceLoader.toFixed(720 - last) / this.arcB;
		}
		else {
			final int outerTotal = slots + ResourceLoader.toFixed(360) / this.arcB;
			total = outerTotal + ResourceLoader.toFixed(360 - last) / this.arcA;
		}
		return hits * 100 / total;
	}

	private void setupBonusLevel(final int mode) {
		switch (mode) {
		case 0: {
			this.initHud(0, 0, 3);
			break;
		}
		case 1: {
			this.initHud(0, 0, 3);
			break;
		}
		}
		// Both modes set up the same HUD; the time limit in seconds comes from a per-difficulty
		// byte table.
		this.startTimer(this.readByte(68, this.difficulty, 0) * 1000);
		this.dialogSprite = GameController.sprites[17];
		this.bannerSprite = GameController.sprites[this.getLevelValue(2)];
		this.effectSpriteC = GameController.sprites[14];
		this.dialogSprite.setPalette(this.getLevelValue(1));
		this.cursor2 = new SoundPlayer(this.dialogSprite, 0, 0);
		this.cursor2.setCurrentSound(0, -1);
		final int[] data = (int[]) this.bannerSprite.getData(0);
		this.effectPosX = new int[160];
		this.particleTicks = 0;
		// The trail colour is taken from the second int of the banner sprite's first data block.
		this.trailColor = data[1];
		this.boardX = this.getLevelValue(12);
		this.boardY = this.getLevelValue(13);
		this.cellW2 = this.getLevelValue(14);
		this.cellH2 = this.getLevelValue(15);
		this.boardCols2 = this.getLevelValue(16);
		this.boardRows2 = this.getLevelValue(17);
		this.initPosition(ResourceLoader.toFixed(this.getLevelValue(9)), ResourceLoader.toFixed(this.getLevelValue(10)), 64, 64, 256, 512);
		this.setCollisionArea(true, this.getLevelValue(5), this.getLevelValue(6), this.getLevelValue(7), this.getLevelValue(8));
		this.pointerX = ResourceLoader.fromFixed(this.posX);
		this.pointerY = ResourceLoader.fromFixed(this.posY);
		ResourceLoader.openResource("/7");
		// Board cell states come from resource "/7" at the index in level value 11; every cell
		// except -2 starts at -1.
		this.cellStates2 = (int[]) ResourceLoader.readObject(this.getLevelValue(11));
		ResourceLoader.closeResource();
		for (int i = 0; i < this.cellStates2.length; ++i) {
			if (this.cellStates2[i] != -2) {
				this.cellStates2[i] = -1;
			}
		}
		this.cellSlots = new int[this.cellStates2.length];
		int x = this.boardX + this.cellW2 / 2;
		int y = this.boardY + this.cellH2 / 2;
		// One sprite per cell is placed at the cell centres in row-major order, wrapping to the
		// next row after every boardCols2 cells; e.g. with 4 columns, cell 3 ends the first row.
		for (int i = 0; i < this.cellStates2.length; ++i) {
			final int slot = this.addSprite(x, y, this.getLevelValue(2), -1, 0, 1);
			this.cellSlots[i] = slot;
			if ((i + 1) % this.boardCols2 == 0) {
				x = this.boardX + this.cellW2 / 2;
				y += this.cellH2;
			}
			else {
				x += this.cellW2;
			}
		}
		this.initCounters(-1);
	}

	private void spawnParticles() {
		// Fills 40 particles of four fixed-point ints each (x, y, x speed, y speed) from the
		// bounds of the cursor's current frame, offset by level values 3 and 4.
		final SoundScript track = this.cursor2.getTrack();
		final int[] bounds = new int[4];
		track.getBounds(bounds, this.cursor2.getCurrentSound(), this.cursor2.getFrameIndex(), ResourceLoader.fromFixed(this.posX) + this.getLevelValue(3), ResourceLoader.fromFixed(this.posY) + this.getLevelValue(4),
				this.cursor2.getOffset());
		final int width = track.getCellX(this.cursor2.getFrameIndex());
		final int height = track.getCellY(this.cursor2.getFrameIndex());
		final int left = bounds[0];
		final int bottom = bounds[3];
		for (int i = 0; i < 160; i += 4) {
			// Particles start within a quarter of the frame width from its left edge and a quarter
			// of its height above its bottom, moving left and with a positive y speed.
			this.effectPosX[i] = ResourceLoader.toFixed(left + ResourceLoader.randomRange(0, width / 4));
			this.effectPosX[i + 1] = ResourceLoader.toFixed(bottom - ResourceLoader.randomRange(0, height / 4));
			this.effectPosX[i + 2] = -ResourceLoader.randomRange(GameController.RND_A, GameController.RND_B);
			this.effectPosX[i + 3] = ResourceLoader.randomRange(GameController.RND_C, GameController.RND_D);
		}
		// The burst lives for 10 calls of updateParticles, after which it lands on a board cell.
		this.particleTicks = 10;
	}

	private void updateBurst() {
		if (this.particleTicks <= 0) {
			return;
		}
		for (int i = 0; i < 160; i += 4) {
			this.effectPosX[i] += this.effectPosX[i + 2];
			this.effectPosX[i + 1] += this.effectPosX[i + 3];
		}
		--this.particleTicks;
		// On the last tick the pointer position is turned into a cell; e.g. cell size 20, 5
		// columns, offsets 45 and 30 give 2 + 1 * 5 = 7. A pointer outside the board changes
		// nothing.
		if (this.particleTicks == 0) {
			final int pointerX = this.pointerX;
			final int pointerY = this.pointerY;
			final int column = pointerX - this.boardX;
			final int row = pointerY - this.boardY;
			if (column < 0 || column >= this.boardCols2 * this.cellW2 || row < 0 || row >= this.boardRows2 * this.cellH2) {
				return;
			}
			final int cell = column / this.cellW2 + row / this.cellH2 * this.boardCols2;
			// Only states -1, 0 and 1 advance, so a cell can be raised at most to 2 and -2 cells
			// never change; the sprite image advances with the state.
			if (this.cellStates2[cell] < -1 || this.cellStates2[cell] > 1) {
				return;
			}
			++this.cellStates2[cell];
			final int image = this.getEntryImage(this.cellSlots[cell]);
			this.setEntryImage(this.cellSlots[cell], image + 1);
		}
	}

	private int getFilledPercent() {
		int filled = 0;
		for (int i = 0; i < this.cellStates2.length; ++i) {
			if (this.cellStates2[i] >= 0) {
				++filled;
			}
		}
		final int percent;
		// Ten filled cells count as 100%, whatever the board size; more are clamped at 100.
		if ((percent = filled * 100 / 10) > 100) {
			return 100;
		}
		return percent;
	}

	// Places the given number of sprites at even angles around the ring at a random radius.
	private void drawBox(final int image, final int frame, final int frameRange, final int unused, final int count) {
		// hitData holds four ints per sprite, so it must have room for count * 4 entries; the last
		// of each four is the sprite slot, the rest start at 0.
		final int angleStep = ResourceLoader.ANGLE_360 / count;
		int angleIndex = 0;
		final int end = 0 + (count << 2);
		final int levelMode = this.getLevelMode(this.levelIndex);
		for (int i = 0; i < end; i += 4) {
			// Each sprite gets a random radius multiplier, shifted left by 6, applied to radiusX
			// and radiusY around the target ellipse centre.
			final int scale = ResourceLoader.randomRange(1, 4) << 6;
			final int radiusX = this.radiusX * scale;
			final int radiusY = this.radiusY * scale;
			final int offsetX = ResourceLoader.fromFixed(radiusX * ResourceLoader.cos(angleIndex));
			final int offsetY = ResourceLoader.fromFixed(radiusY * ResourceLoader.sin(angleIndex));
			final int x = offsetX + ResourceLoader.toFixed(this.centerX);
			final int y = offsetY + ResourceLoader.toFixed(this.centerY);
			int layer = 1;
			// Level mode 2 places the sprites on layer 4, all other modes on layer 1.
			if (levelMode == 2) {
				layer = 4;
			}
			final int slot = this.addSprite(ResourceLoader.fromFixed(x), ResourceLoader.fromFixed(y), image, frame + ResourceLoader.randomRange(0, frameRange),
					0, layer);
			this.hitData[i] = 0;
			this.hitData[i + 1] = 0;
			this.hitData[i + 2] = 0;
			this.hitData[i + 3] = slot;
			angleIndex += angleStep;
		}
	}

	/**
	 * Sums the odd-indexed ints, such as the angle halves of pathData; e.g. [0,30,2,60] gives 90.
	 * The array length must be even or the last read goes out of bounds.
	 */
	private static int sumOddIndexed(final int[] values) {
		int sum = 0;
		for (int i = 0; i < values.length; i += 2) {
			sum += values[i + 1];
		}
		return sum;
	}

    /**
     * Reads the current level's values into fields for the given stage; stages 0, 2 and 3 share
     * one set-up and stage 1 has its own, while other values only set bonusLayer and trackIndex.
     */
    private void setupLevel7(int stage) {
        // Table 93 per difficulty; updateLevel multiplies this into how fast an item's dwell timer
        // grows.
        dropY = readByte(93, difficulty, 0);
        slotLimit = getLevelValue(0);
        startY = getLevelValue(1);
        bonusLayer = new SoundPlayer(sprites[34], slotLimit, startY);
        if (stage == 2) {
            bonusLayer.setCurrentSound(1, -1);
        } else {
            bonusLayer.setCurrentSound(0, -1);
        }
        // Picked for every stage but only read by stage 1 and updateCounters; used as an index, so
        // it must fall inside tierTimings.
        trackIndex = ResourceLoader.randomRange(0, tierTimings.length);
        switch (stage) {
            case 0:
            case 2:
            case 3: {
                // Values 2 to 5 give the target ellipse used by resetTarget and the collision and
                // particle set-up; values 14 and 15 give the ellipse items bounce inside.
                centerX = getLevelValue(2);
                centerY = getLevelValue(3);
                radiusX = getLevelValue(4);
                radiusY = getLevelValue(5);
                bounceX = getLevelValue(14);
                bounceY = getLevelValue(15);
                // Value 21 is optional: getLevelValue throws when it is absent, and lane 0 is used
                // instead.
                try {
                    laneIndex = getLevelValue(21);
                } catch (Exception ex) {
                    laneIndex = 0;
                }
                hitMargin = LevelTables.laneOffsets[laneIndex];
                // Stored in whole seconds and scaled to milliseconds, so a stored 30 gives 30000;
                // the same holds for values 7, 8 and 9.
                maxTime = readByte(98, difficulty, 0) * 1000;
                dropTimer = getLevelValue(7) * 1000;
                dropInterval = getLevelValue(8) * 1000;
                missLimit = getLevelValue(9) * 1000;
                // Value 11 picks the sprite for bonusSprite, which starts hidden and is shown by
                // updateLevel only while there is input.
                bossSpriteA = sprites[getLevelValue(11)];
                trackActor = bonusSprite = new SoundPlayer();
                bonusSprite.setTrack(bossSpriteA);
                bonusSprite.setCurrentSound(-1, -1);
                itemSpriteA = new SoundPlayer();
                itemSpriteA.setTrack(sprites[33]);
                itemSpriteA.setCurrentSound(0, -1);
                prevHitIndex = -1;
                spriteCount = getLevelValue(10);
                // Four ints per item, so 5 items give 20 slots; the hit loops in updateLevel walk
                // this in steps of 4.
                hitData = new int[spriteCount << 2];
                // Stage 3 skips this drawBox call here.
                if (stage != 3) {
                    drawBox(getLevelValue(11), getLevelValue(12), getLevelValue(13), 0, spriteCount);
                }
                initPosition(toFixed(slotLimit), toFixed(startY), 512, 512, 512, 512);
                setCollisionArea(true, centerX, centerY, radiusX, radiusY);
                initParticles(true, 16, centerX, centerY, radiusX, radiusY);
                setDefaultPanel();
                // Started with maxTime after the target ellipse is known, and before resetTarget
                // below, which needs centerX, centerY and the radii.
                startTimer(maxTime);
                initHud(0, 0, -1);
                resetTarget();
                lastActionTime = 0L;
                lastActionTime2 = 0L;
                int followCount;
                int followStart;
                // Values 22 and 23 are optional follower count and first follower id; missing
                // values mean no followers.
                try {
                    followCount = getLevelValue(22);
                    followStart = getLevelValue(23);
                } catch (Exception ignored) {
                    followCount = 0;
                    followStart = 0;
                }
                try {
                    lastLeftTick = getLevelValue(24);
                    lastRightTick = getLevelValue(25);
                    hasTrigger = true;
                } catch (Exception ignored) {
                    hasTrigger = false;
                }
                // Only stage 2 shows hintActor; when values 26 to 28 are absent it falls back to
                // the fixed position and mode given here.
                if (stage == 2) {
                    try {
                        bossX = getLevelValue(26);
                        bossY = getLevelValue(27);
                        bossMode = getLevelValue(28);
                    } catch (Exception ignored) {
                        bossX = 92;
                        bossY = 95;
                        bossMode = 0;
                    }
                    hintActor = new SoundPlayer(sprites[90], bossX, bossY);
                    hintActor.setCurrentSound(bossMode, -1);
                }
                // With no followers play starts at once and pathData stays null, so nothing may
                // read it.
                if (followCount <= 0) {
                    isRewarded = true;
                    grabMargin = -1;
                    levelData3 = null;
                } else {
                    isRewarded = false;
                    grabMargin = 0;
                    levelData3 = new int[followCount * 5];
                    int[] _db = new int[4];
                    for (int i = 0; i < followCount; i++) {
                        int wi = findEntry(followStart + i);
                        int type = getEntryType(wi);
                        int fx = getEntryX(wi);
                        int fy = getEntryY(wi);
                        int fd = getEntryImage(wi);
                        // Followers get trigger 1 while they move; updateLevel switches them to 4
                        // once the last one arrives.
                        setEntryTrigger(wi, 1);
                        SoundScript fs = sprites[type];
                        // Bounds are taken at the origin; the centre maths in updateLevel reads
                        // _db as left, top, right, bottom.
                        fs.measureFrame(_db, fd, 0, 0, 0);
                        int mx = fx;
                        // Start y is minus the bottom edge, so a bottom of 20 gives toFixed(-20)
                        // and the follower starts with its lower edge at y 0, keeping its own x so
                        // it moves only vertically.
                        int my = toFixed(0 - _db[3]);
                        int base = i * 5;
                        levelData3[base] = wi;
                        levelData3[base + 1] = mx;
                        levelData3[base + 2] = my;
                        levelData3[base + 3] = fx;
                        levelData3[base + 4] = fy;
                        // Moves the entry to its start at once, so it is never drawn at its stored
                        // place before the path runs.
                        setEntryX(wi, mx);
                        setEntryY(wi, my);
                    }
                }
                break;
            }
            case 1: {
                int[] speedValues = new int[10];
                speedValues[0] = 37;
                speedValues[1] = 8;
                speedValues[2] = 37;
                speedValues[3] = 9;
                speedValues[4] = 37;
                speedValues[5] = 32;
                speedValues[6] = 37;
                speedValues[7] = 33;
                speedValues[8] = 37;
                speedValues[9] = 34;
                colorTable = new int[10];
                colorTable[0] = 37;
                colorTable[1] = 32;
                colorTable[2] = 37;
                colorTable[3] = 33;
                colorTable[4] = 37;
                colorTable[5] = 34;
                colorTable[6] = 24;
                colorTable[7] = 7;
                colorTable[8] = 24;
                colorTable[9] = 8;
                // Row timings come in triples of kind, start and end; each becomes four ints, so 9
                // values give 3 segments and 12 ints.
                int[] tiers = tierTimings[trackIndex];
                int[] series = rowTimings[trackIndex];
                initTrack(tiers);
                flashSegments = new int[series.length / 3 << 2];
                for (int i = 0; i < series.length / 3; i++) {
                    int bi = i * 3;
                    int fi = i << 2;
                    int st = series[bi + 1];
                    int en = series[bi + 2];
                    flashSegments[fi + 0] = series[bi + 0];
                    // Start and end are converted by scaleToTrack; updateCounters compares
                    // currentPosition with them, reading the third slot as a length.
                    flashSegments[fi + 1] = scaleToTrack(st);
                    flashSegments[fi + 2] = scaleToTrack(en);
                    flashSegments[fi + 3] = -1;
                }
                flashData = speedValues;
                barInset = 1500 * pixelScale / trackTotalLength;
                startTimer(trackTotalLength);
                avatarSprite = sprites[24];
                avatarFrame = 0;
                initHud(0, 0, -1);
                shakeLevel = 0;
                shakePhase = 0;
                missCount2 = 0;
                bonusCounter2 = 0;
                // Stage 1 reads different value indices: 4 is the sprite count and 5 the first
                // sprite id.
                spriteCount = getLevelValue(4);
                spriteBase = getLevelValue(5);
                hitData = new int[spriteCount << 1];
                for (int i = 0; i < spriteCount; i++) {
                    int li = findEntry(spriteBase + i);
                    int speed = ResourceLoader.randomRange(1, 5);
                    int base = i << 1;
                    hitData[base] = getEntryY(li);
                    // Each sprite keeps its rest y and a random phase offset of speed times
                    // angleStep/5, so if angleStep were 50 a speed of 3 gives 30; updateCounters
                    // adds this to the shake phase.
                    hitData[base + 1] = speed * (angleStep / 5);
                }
                // The track's total time is the sum of the odd-indexed tier values; a total of
                // 20000 gives dropInterval 5000, so entry states rise four times over the track.
                maxTime = sumOddIndexed(tierTimings[trackIndex]);
                dropInterval = maxTime / 4;
                dropTimer = dropInterval;
                initCounters(-1);
                int followCount = 0, followStart = 0;
                // Stage 1 reads its followers from values 8 and 9 and does not set their trigger.
                followCount = getLevelValue(8);
                followStart = getLevelValue(9);
                if (followCount <= 0) {
                    isRewarded = true;
                    grabMargin = -1;
                    levelData3 = null;
                } else {
                    isRewarded = false;
                    grabMargin = 0;
                    levelData3 = new int[followCount * 5];
                    int[] _db = new int[4];
                    for (int i = 0; i < followCount; i++) {
                        int wi = findEntry(followStart + i);
                        int type = getEntryType(wi);
                        int fx = getEntryX(wi);
                        int fy = getEntryY(wi);
                        int fd = getEntryImage(wi);
                        SoundScript fs = sprites[type];
                        fs.measureFrame(_db, fd, 0, 0, 0);
                        int mx = fx;
                        int my = toFixed(0 - _db[3]);
                        int base = i * 5;
                        levelData3[base] = wi;
                        levelData3[base + 1] = mx;
                        levelData3[base + 2] = my;
                        levelData3[base + 3] = fx;
                        levelData3[base + 4] = fy;
                        setEntryX(wi, mx);
                        setEntryY(wi, my);
                    }
                }
                // altActor starts hidden and is played by updateCounters on the second action.
                altActor = new SoundPlayer();
                int actorMode = 0;
                int actorSprite = getLevelValue(10);
                altActor.setTrack(sprites[actorSprite]);
                altActor.setCurrentSound(-1, -1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Per-frame update for the layout of stages 0, 2 and 3; returns true only once the timer is
     * done, otherwise false. Play runs when isRewarded is set or the level mode is not 3;
     * otherwise only the follower path moves.
     */
    private boolean updateLevel() {
        if (isRewarded || getLevelMode(levelIndex) != 3) {
            if (autoMode) {
                // Only an exact score of 150 unlocks the bonus here.
                if (scoreTotal == 150) {
                    bonusUnlocked = true;
                }
                // Direction bits: 8 when the cursor is left of the target, 4 when right of it, 2
                // when above, 1 when below; left and above gives 10.
                directionBits = 0;
                if (posX < bubbleX) {
                    directionBits |= 8;
                } else if (posX > bubbleX) {
                    directionBits |= 4;
                } else {
                    directionBits = 0;
                }
                if (posY < bubbleY) {
                    directionBits |= 2;
                } else if (posY > bubbleY) {
                    directionBits |= 1;
                } else {
                    // When y lines up, only the horizontal bits 8 and 4 are kept, so 10 becomes 8.
                    directionBits &= 0xC;
                }
            }
            // Called after the direction is chosen so the autopilot moves the cursor in the same
            // frame.
            updateMovement(true);

            if (hasTouch) {
                int[] _db = new int[4];
                // The target's area is the bounds of sprites[93], frame 0, placed at the target in
                // pixels.
                sprites[93].measureFrame(_db, 0, fromFixed(bubbleX), fromFixed(bubbleY), 0);
                boolean onTarget = containsPoint(_db, fromFixed(posX), fromFixed(posY));
                long elapsed = (long) frameDelta;
                lastActionTime2 += elapsed;
                // Dwell needs this frame and the previous one on target; with 50 ms frames the
                // first on-target frame adds nothing and 20 more reach 1000.
                if (itemActive && onTarget) {
                    lastActionTime += elapsed;
                } else {
                    lastActionTime = 0L;
                }
                // A full second of dwell completes the target: the message depends on whether more
                // than two have been done, and hasTouch going false starts the cooldown.
                if (lastActionTime >= 1000L) {
                    missCount++;
                    if (missCount > 2) {
                        showMessage(22, 500);
                    } else {
                        showMessage(23, 500);
                    }
                    selectTarget(fromFixed(posX), fromFixed(posY));
                    hasTouch = false;
                    lastActionTime2 = 0L;
                }
                // After 3 seconds without a completed dwell the target moves, missCount goes back
                // to zero and both timers restart.
                if (lastActionTime2 >= 3000L) {
                    showMessage(16, 500);
                    selectTarget(fromFixed(posX), fromFixed(posY));
                    missCount = 0;
                    resetTarget();
                }
                itemActive = onTarget;
            } else {
                // Cooldown: once more than a second has passed, resetTarget places a new target
                // and enables dwell again.
                if (lastActionTime2 <= 1000L) {
                    lastActionTime2 += (long) frameDelta;
                } else {
                    resetTarget();
                    hasTouch = true;
                }
            }
            setHudValue(getMinigame7Percent());
            if (speedX == 0 && speedY == 0) {
                bonusSprite.setCurrentSound(-1, -1);
            } else {
                bonusSprite.setCurrentSound(getLevelValue(16), -1);
            }
            // Here dropTimer is a time threshold; the level advances only after it is reached with
            // at least 75 percent.
            if (elapsedTime >= dropTimer && getMinigame7Percent() >= 75) {
                updateParticles();
                if (hasTrigger) {
                    int wi2 = findEntry(lastLeftTick);
                    setEntryParamA(wi2, lastRightTick);
                }
            }
            // Checked after the advance, so the last frame can still advance before the level
            // ends.
            if (isTimerDone()) {
                return true;
            }
            if (speedX == 0 && speedY == 0) {
                missCount2 += tickStep;
            } else {
                missCount2 = 0;
            }
            int lastHitIndex = -1;
            int[] _db = new int[4];
            int[] _db2 = new int[4];
            sprites[93].measureFrame(_db2, 0, fromFixed(bubbleX), fromFixed(bubbleY), 0);
            int mode = getLevelMode(levelIndex);
            // hitData[i + 3] holds the entry index of each item.
            for (int i = 0; i < spriteCount << 2; i += 4) {
                int wi2 = hitData[i + 3];
                int wx = getEntryX(wi2);
                int wy = getEntryY(wi2);
                int wt = getEntryType(wi2);
                int wd = getEntryImage(wi2);
                int cx = fromFixed(posX);
                int cy = fromFixed(posY);
                SoundScript wo = sprites[wt];
                wo.measureFrame(_db, wd, fromFixed(wx), fromFixed(wy), 0);
                // An item builds dwell only when the cursor is off it and its centre lies in the
                // target area; otherwise its timer is cleared and it becomes the marked item, the
                // last such item in the loop winning.
                if (!containsPoint(_db, cx, cy) && containsPoint(_db2, (_db[0] + _db[2]) >> 1, (_db[1] + _db[3]) >> 1)) {
                    if (hasTouch) {
                        // Growth per frame is tickStep * tileSize / 2, so tickStep 2 and tileSize
                        // 10 add 10; nothing builds during the cooldown.
                        hitData[i + 2] += tickStep * dropY / 2;
                    }
                } else {
                    lastHitIndex = i;
                    hitData[i + 2] = 0;
                }
            }
            if (mode == 2) {
                // In mode 2, jittering records the cursor is over get moved by a random multiple
                // of moveUnit / 4 on each axis.
                for (int i = cellHead; i != -1; i = animScript[i + 8]) {
                    if (animScript[i + 6] == 1) {
                        int wx = animScript[i + 1];
                        int wy = animScript[i + 2];
                        int wt = animScript[i + 3];
                        int wd = animScript[i + 4];
                        SoundScript wo = sprites[wt];
                        wo.measureFrame(_db, wd, fromFixed(wx), fromFixed(wy), 0);
                        boolean near = containsPoint(_db, fromFixed(posX), fromFixed(posY));
                        if (near) {
                            animScript[i + 1] += ResourceLoader.randomRange(-1, 2) * moveUnit / 4;
                            animScript[i + 2] += ResourceLoader.randomRange(-1, 2) * moveUnit / 4;
                        }
                    }
                }
            }
            // When the mark moves off an item, that item takes half the current input as velocity,
            // so guiMode 6 gives an x velocity of 3.
            if (prevHitIndex != -1 && prevHitIndex != lastHitIndex) {
                hitData[prevHitIndex] = speedX >> 1;
                hitData[prevHitIndex + 1] = speedY >> 1;
            }
            prevHitIndex = lastHitIndex;
            // The step index picks the friction from values 17 to 20; index 3 and anything higher
            // use value 20.
            int stage = computeStepIndex();
            int friction = 0;
            switch (stage) {
                case 0:
                    friction = getLevelValue(17);
                    break;
                case 1:
                    friction = getLevelValue(18);
                    break;
                case 2:
                    friction = getLevelValue(19);
                    break;
                case 3:
                default:
                    friction = getLevelValue(20);
                    break;
            }
            for (int i = 0; i < spriteCount << 2; i += 4) {
                int wi2 = hitData[i + 3];
                int wx = getEntryX(wi2);
                int wy = getEntryY(wi2);
                int curParamA = getEntryParamA(wi2);
                // Below 4 the step index can only raise paramA, never lower it.
                if (curParamA < stage && stage < 4) {
                    curParamA = stage;
                }
                int t = hitData[i + 2];
                // Half of dropTimer, so a threshold of 8000 ms turns an item at a dwell of 4000.
                int thresh = dropTimer / 2;
                if (t >= thresh) {
                    int newParamA2 = curParamA;
                    // A dwelt item moves to state 4, or to 5 if already at 4 or more, and its
                    // dwell starts again.
                    if (curParamA < 4) {
                        newParamA2 = 4;
                    } else {
                        newParamA2 = 5;
                    }
                    curParamA = newParamA2;
                    hitData[i + 2] = 0;
                }
                setEntryParamA(wi2, curParamA);
                int vx = hitData[i];
                int vy = hitData[i + 1];
                // Items with zero velocity are left where they are.
                if (vx != 0 || vy != 0) {
                    int nx = wx + vx;
                    int ny = wy + vy;
                    int dx = fromFixed(nx) - centerX;
                    int dy = fromFixed(ny) - centerY;
                    int distSq = dx * dx + dy * dy;
                    // The boundary is the point on the bounce ellipse in the direction of the
                    // item, and squared distances are compared, so no square root is needed.
                    int angle = atan2(dx, -dy);
                    int maxDx = fromFixed(cos(angle) * bounceX);
                    int maxDy = fromFixed(sin(angle) * bounceY);
                    // Outside the ellipse: reverse velocity
                    if (distSq >= maxDx * maxDx + maxDy * maxDy) {
                        vx = -vx;
                        vy = -vy;
                    }
                    // The new position is kept even when velocity flips, so the reversed velocity
                    // carries the item back on the next frame.
                    setEntryX(wi2, nx);
                    setEntryY(wi2, ny);
                    // Friction slows each axis every frame.
                    hitData[i] = decelerate(vx, friction);
                    hitData[i + 1] = decelerate(vy, friction);
                }
            }
            // Animation scripts
            int i = 0;
            while (i < animScript.length) {
                if (animScript[i + 6] == 1) {
                    int wy = getEntryY(i);
                    // Jittering records move one pixel down on even frameTicks and one up on odd
                    // ones.
                    int dir = frameTick % 2 == 0 ? 1 : -1;
                    setEntryY(i, toFixed(fromFixed(wy) + dir));
                }
                i += 9;
            }
        } else {
            // Character follows waypoint path
            if (phase == 2) {
                // Moves the current follower toward its target with blend(..., 70); arrival is
                // judged only by vertical distance, since x was kept at its stored value.
                int i = grabMargin * 5;
                int wx = levelData3[i + 1];
                int wy = levelData3[i + 2];
                int tx = levelData3[i + 3];
                int ty = levelData3[i + 4];
                int nx, ny;
                int dist = abs(ty - wy);
                if (dist > 512) {
                    nx = blend(wx, tx, 70);
                    ny = blend(wy, ty, 70);
                } else {
                    nx = tx;
                    ny = ty;
                    // Within 512 the follower snaps to its target and the next one starts moving
                    // on the next frame.
                    grabMargin++;
                }
                levelData3[i + 1] = nx;
                levelData3[i + 2] = ny;
                int wi = levelData3[i];
                setEntryX(wi, nx);
                setEntryY(wi, ny);
                // After the last follower, play starts, all followers get trigger 4 and the
                // drawBox skipped for stage 3 runs now.
                if (grabMargin * 5 >= levelData3.length) {
                    isRewarded = true;
                    int followCount = getLevelValue(22);
                    int followStart = getLevelValue(23);
                    for (int j = 0; j < followCount; j++) {
                        int wi2 = findEntry(followStart + j);
                        setEntryTrigger(wi2, 4);
                    }
                    avatarOffset = addSprite(89, 110, 35, 0, 0, 0);
                    drawBox(getLevelValue(11), getLevelValue(12), getLevelValue(13), 0, spriteCount);
                } else {
                    // overlayMode 1 is set every frame while followers are still moving.
                    overlayMode = 1;
                }
            }
        }
        return false;
    }

    /**
     * Places a new target at a random angle inside the target ellipse, scaling both radii by a
     * random multiple of 64 and by the cosine or sine, with fromFixed bringing the product back
     * before the centre is added in fixed point.
     */
    private void resetTarget() {
        int dist = ResourceLoader.randomRange(1, 3) << 6;
        int angle = ResourceLoader.randomRange(0, 360);
        int rdx = radiusX * dist;
        int rdy = radiusY * dist;
        int adx = fromFixed(rdx * cos(angle));
        int ady = fromFixed(rdy * sin(angle));
        int screenX = adx + toFixed(centerX);
        int screenY = ady + toFixed(centerY);
        bubbleX = screenX;
        bubbleY = screenY;
        // Clearing both timers and setting hasTouch restarts dwell from zero for the new target.
        lastActionTime = 0L;
        lastActionTime2 = 0L;
        hasTouch = true;
    }

    /**
     * Per-frame update for the stage 1 layout; returns true only once the timer is done. While
     * followers still move it only runs the path and resumes the timer when they are done.
     */
    private boolean updateCounters() {
        if (isRewarded) {
            if (isTimerDone()) {
                return true;
            }
            boolean wrongInput = false;
            boolean bossInput = false;
            boolean k7Special = false;
            boolean k8Special = false;
            if (autoMode) {
                if (scoreTotal >= 210) {
                    bonusUnlocked = true;
                }
                // Times become bar positions by pixelScale / trackTotalLength, so elapsedTime 3000
                // with pixelScale 200 and trackTotalLength 1000 gives 600.
                int y1 = (lastPosition * pixelScale) / trackTotalLength;
                currentPosition = (elapsedTime * pixelScale) / trackTotalLength;
                // Each bar position passed since lastPosition is handled once.
                for (int y = y1 + 1; y <= currentPosition; y++) {
                    int tier = -1;
                    int n = accumTime;
                    // Walks the pairs from flashCount, passing each whose end is at or before y;
                    // with pairs (0, 100) and (1, 50) and y 120, the first is passed and tier
                    // becomes 1.
                    for (int i = flashCount; i < barSegments.length; i = i + 2) {
                        n += barSegments[i + 1];
                        if (y < n) {
                            tier = barSegments[i];
                            break;
                        } else {
                            flashCount = i + 2;
                            accumTime = n;
                            globalCounter = accumTime;
                        }
                    }
                    // A segment of tier -1 compares avatarOffset with the next segment's tier:
                    // above it sets wrongInput, below it sets bossInput.
                    if (tier == -1 && flashCount < barSegments.length) {
                        if (sliderLength > barSegments[flashCount + 2]) {
                            wrongInput = true;
                        }
                        if (sliderLength < barSegments[flashCount + 2]) {
                            bossInput = true;
                        }
                    }
                    // Any segment covering currentPosition fires its action: kind 0 sets
                    // k7Special, kind 1 sets k8Special.
                    for (int j = 0; j < flashSegments.length; j = j + 4) {
                        int start = flashSegments[j + 1];
                        int length = flashSegments[j + 2];
                        if (currentPosition >= start && currentPosition <= start + length) {
                            if (0 == flashSegments[j]) {
                                k7Special = true;
                            }
                            if (1 == flashSegments[j]) {
                                k8Special = true;
                            }
                        }
                    }
                }
            } else {
                // A press acts at once; holding repeats it each time more than 500 has passed, so
                // a press at 1000 repeats once elapsedTime passes 1500.
                if (ResourceLoader.isKeyPressed(10) || ResourceLoader.isKeyPressed(3)) {
                    lastTapA = elapsedTime;
                    wrongInput = true;
                } else if (ResourceLoader.isKeyPressed(12) || ResourceLoader.isKeyPressed(4)) {
                    lastTapB = elapsedTime;
                    bossInput = true;
                }
                if (isKeyDown(10) || isKeyDown(3)) {
                    if (lastTapA + 500 < elapsedTime) {
                        lastTapA = elapsedTime;
                        wrongInput = true;
                    }
                } else if (isKeyDown(12) || isKeyDown(4)) {
                    if (lastTapB + 500 < elapsedTime) {
                        lastTapB = elapsedTime;
                        bossInput = true;
                    }
                }
            }
            // wrongInput lowers avatarFrame and bossInput raises it, always kept within 0 to 2.
            if (wrongInput) {
                if (avatarFrame > 0) {
                    avatarFrame--;
                }
            } else if (bossInput) {
                if (avatarFrame < 2) {
                    avatarFrame++;
                }
            }
            // A shake starts only when missCount2 has fallen below 12; setting it to 24 means 13
            // calls pass before another can start.
            if ((isKeyDown(5) && !autoMode) || k7Special) {
                if (missCount2 < 12) {
                    shakeLevel = 3;
                    shakePhase = 0;
                    missCount2 = 24;
                    // Each sprite gets a new random phase offset, so the sprites shake out of
                    // step.
                    for (int i = 0; i < spriteCount; i = i + 1) {
                        int fixed = 0;
                        int rnd = ResourceLoader.randomRange(1, 5);
                        hitData[(i << 1) + 1] = rnd * (angleStep / 5);
                    }
                    if (isHitAt(0)) {
                        showMessage(22, 500);
                        bonusCounter2++;
                    } else {
                        showMessage(24, 500);
                    }
                }
            }
            if (((isKeyDown(8) || isKeyDown(1)) && !autoMode) || k8Special) {
                // A hit counts only if altActor has finished its last run; either way it is moved
                // and replayed.
                if (isHitAt(1) && altActor.isFinished()) {
                    showMessage(22, 500);
                    bonusCounter2++;
                } else {
                    showMessage(24, 500);
                }
                altActor.setPosition(screenWidth / 2, screenHeight2 / 4 - 11);
                altActor.setCurrentSound(2, 3);
            }
            // A finished altActor is hidden by setting no sound.
            if (altActor.isFinished()) {
                altActor.setCurrentSound(-1, -1);
            }
            // Each call the phase moves by angleStep / 2 and the level drops by one at every full
            // turn; once the countdown ends the shake stops.
            if (missCount2 > 0) {
                missCount2 = missCount2 - 1;
                shakePhase = shakePhase + angleStep / 2;
                if (shakePhase >= ANGLE_360) {
                    shakePhase = shakePhase % ANGLE_360;
                    shakeLevel = shakeLevel - 1;
                }
            } else {
                shakeLevel = 0;
                shakePhase = 0;
            }
            // The entries named by values 2 and 3 swing together around startY.
            int n = findEntry(getLevelValue(2));
            int n2 = findEntry(getLevelValue(3));
            int value = toFixed(startY) + sin(shakePhase) * shakeLevel;
            setEntryY(n, value);
            setEntryY(n2, value);
            for (int i = 0; i < spriteCount; i = i + 1) {
                int n3 = findEntry(spriteBase + i);
                // Each sprite swings around its rest y from hitData with its own phase offset.
                value = (shakePhase + hitData[(i << 1) + 1]) % ANGLE_360;
                setEntryY(n3, hitData[i << 1] + sin(value) * shakeLevel);
            }
            // Jitter only runs when no shake is active, so the two never write the same y in one
            // call.
            if (missCount2 <= 0) {
                for (int i = 0; i < animScript.length; i = i + 9) {
                    if (animScript[i + 6] == 1) {
                        value = fromFixed(getEntryY(i)) + (frameTick % 2 == 0 ? 1 : -1);
                        setEntryY(i, toFixed(value));
                    }
                }
            }
            // Each time the countdown ends it reloads from dropInterval and raises paramA by one
            // on the entries from id value 6 over value 7 entries, never above 4.
            dropTimer = dropTimer - tickStep;
            if (dropTimer <= 0) {
                dropTimer = dropInterval;
                int followCount = getLevelValue(6);
                int followStart = getLevelValue(7);
                for (int i = followCount; i < followCount + followStart; i++) {
                    int n3 = findEntry(i);
                    int n4;
                    if ((n4 = getEntryParamA(n3)) < 4) {
                        setEntryParamA(n3, n4 + 1);
                    }
                }
            }
            // The HUD shows the share not missed, and updateTrack gets the time and avatarFrame.
            setHudValue(100 - getMissPercent());
            advanceTrack(elapsedTime, avatarFrame);

        } else {
            // Same motion as the path in updateLevel, but it runs without a phase check and
            // resumes the timer when the last follower arrives.
            int i6 = grabMargin * 5;
            int wx = levelData3[i6 + 1];
            int wy = levelData3[i6 + 2];
            int tx = levelData3[i6 + 3];
            int ty = levelData3[i6 + 4];
            int nx, ny;
            int dist = abs(ty - wy);
            if (dist > 512) {
                nx = blend(wx, tx, 70);
                ny = blend(wy, ty, 70);
            } else {
                nx = tx;
                ny = ty;
                grabMargin++;
            }
            levelData3[i6 + 1] = nx;
            levelData3[i6 + 2] = ny;
            int wi = levelData3[i6];
            setEntryX(wi, nx);
            setEntryY(wi, ny);
            if (grabMargin * 5 >= levelData3.length) {
                isRewarded = true;
                resumeTimer();
            } else {
                overlayMode = 1;
            }
        }
        return false;
    }

/**
    * Runs the per-level logic of a board game built on ResourceLoader. initLevel must run first: it
    * reads the level's values into block ranges, cell arrays, bounds and the timer for tickLevel.
    * Minigame 6's updateProgress moves the avatar between three lanes, from keys or from a bar
    * script, and turns progress and miss percentages into tile changes through balanceTiles.
    * findPlaceableSlot hit-tests the cursor against the hovered block's entries and uses up the
    * matched slot. releaseResources2 drops most of what initLevel built.
    */

	private void balanceTiles(int iType, int iLimit, int iMin, int iMax)
	{
		// The countdown drops by dropTimer on every call. When it reaches zero or less, it reloads
		// from dropInterval, and param A of each entry from level value 3 through 4 goes up by
		// one.
		dropTimer -= tickStep;
		if (dropTimer <= 0)
		{
			dropTimer = dropInterval;
			int iStart = getLevelValue(3);
			int iEnd = getLevelValue(4);
			for (int iEntry = iStart; iEntry <= iEnd; iEntry++)
			{
				int iEntryIndex = findEntry(iEntry);
				int iParamA;
				// Param A only rises while it is below 5, so repeated ticks leave it at 5 at most.
				if (5 > (iParamA = getEntryParamA(iEntryIndex)))
				{iParamA++;
					setEntryParamA(iEntryIndex, iParamA);
				}
			}
		}
		// pathData holds two ints per slot, with the slot's type at the even index.
		int iCount = 0;
		for (int i = 0; i < pathData.length; i += 2)
		{
			if (pathData[i] == iType)
			{++iCount;
			}
		}
		// This is the number of slots that should hold iType, taken from where iLimit falls
		// between iMin and iMax. For example, 10 slots with iLimit 30, iMin 20 and iMax 40 give
		// 10*10/20 = 5. The multiply runs before the divide, so the fraction is not lost to
		// integer division.
		int iLimitCount = pathData.length / 2 * (iLimit - iMin) / (iMax - iMin);
		for (int i = iCount; i < iLimitCount; ++i)
		{
			int iSkipTarget = ResourceLoader.randomRange(0, (pathData.length / 2 - iCount));
			int p = 0, iSkip = 0;
			// Skip past slots of this type and pick the iSkipTarget-th other slot
			while (p < pathData.length)
			{
				// Because of short-circuiting, iSkip only counts slots of another type. The walk
				// stops at the first such slot once the count reaches iSkipTarget.
				if (pathData[p] == iType || ++iSkip < iSkipTarget)
				{
					p += 2;
					continue;
				}
				break;
			}
			// iCount goes up even when the slot below is left alone, so the loop always ends after
			// iLimitCount - iCount tries.
			++iCount;
			// Types 7 and 8 may overwrite any slot except one already holding 8. Every other type
			// leaves slots holding 7 or 8 untouched.
			if ((iType == 7 || iType == 8))
			{
				if (pathData[p] != 8)
				{
					setSlotState(p / 2, iType);
				}
				continue;
			}
			if (pathData[p] == 7 || pathData[p] == 8)
			{
				continue;
			}
			setSlotState(p / 2, iType);
		}
	}

	private void applyEffect(int iDirection)
	{
		// Only lanes 0 to 2 trigger a move. Any other value does nothing.
		switch (iDirection)
		{
		case 0:
			moveUnit(0, 1000);
			break;
		case 1:
			moveUnit(1, 1000);
			break;
		case 2:
			moveUnit(2, 1000);
			break;
		}
	}

	// Handles lane input and progress thresholds;
	// returns true when the level is over.
	private boolean updateProgress()
	{
		// The value blends linearly from tickCount to targetValue over blendDuration ticks. For
		// example, a blend from 0 to 100 over 400 ticks gives 25 at 100 ticks in. tickCount keeps
		// the start value until the blend ends.
		if (tickCount != targetValue)
		{
			int iTicksLeft;
			if ((iTicksLeft = elapsedTime - bannerStart) >= variant)
			{
				remaining = tickCount = targetValue;
			}
			else
			{
				int iNewScale = tickCount;
				remaining = iTicksLeft * (targetValue - iNewScale) / variant + iNewScale;
			}
		}
		int iMouseState = 0;
		int iDragDirection = 0;
		int iFrame;
		int iFunction;
		if (autoMode)
		{
			// In auto mode, elapsed time is scaled into bar positions, and each new position is
			// looked up in barSegments, which holds (value, length) pairs. flashCount holds the
			// summed lengths of segments already passed, and pauseTicks holds the index of the
			// current pair. With segments [1,3, 2,5], position 4 passes the first pair (3 <= 4)
			// and lands in the second, giving iFrame 2.
			int iStart = lastPosition * pixelScale / trackTotalLength + 1;
			this.currentPosition = elapsedTime * pixelScale / trackTotalLength;
			for (int i = iStart; i <= currentPosition; i++)
			{
				iFrame = -1;
				iFunction = accumTime;
				for (int iColor = flashCount; iColor < barSegments.length; iColor += 2)
				{
					iFunction += barSegments[iColor + 1];
					if (i < iFunction)
					{
						iFrame = barSegments[iColor];
						break;
					}
					flashCount = iColor + 2;
					accumTime = iFunction;
					globalCounter = iFunction;
				}
				if (iFrame == -1 && flashCount < barSegments.length)
				{
					if (avatarOffset > barSegments[flashCount + 2])
					{
						iMouseState = 1;
					}
					if (avatarOffset < barSegments[flashCount + 2])
					{
						iDragDirection = 1;
					}
				}
			}
		}
		else
		{
			// A fresh press of keys 10 or 3 moves left, and a fresh press of keys 12 or 4 moves
			// right. Left wins if both are pressed.
			if (isKeyPressed(10) || isKeyPressed(3))
			{
				iMouseState = 1;
				lastLeftTick = elapsedTime;
			}
			else if (isKeyPressed(12) || isKeyPressed(4))
			{
				iDragDirection = 1;
				lastRightTick = elapsedTime;
			}
			// Held keys repeat every 500 ticks
			if (isKeyDown(10) || isKeyDown(3))
			{
				if (lastLeftTick + 500 < elapsedTime)
				{
					iMouseState = 1;
					lastLeftTick = elapsedTime;
				}
			}
			else if (isKeyDown(12) || isKeyDown(4))
			{
				if (lastRightTick + 500 < elapsedTime)
				{
					iDragDirection = 1;
					lastRightTick = elapsedTime;
				}
			}
		}
		// A left move is checked first. avatarOffset stays within 0 to 2, and applyEffect gets the
		// new lane.
		if (iMouseState != 0)
		{
			if (avatarOffset > 0)
			{
				avatarOffset--;
				applyEffect(avatarOffset);
			}
		}
		else if (iDragDirection != 0)
		{
			if (avatarOffset < 2)
			{
				avatarOffset++;
				applyEffect(avatarOffset);
			}
		}

		// A finished timer or level ends the tick before any threshold work or track update.
		if (isTimerDone())
		{
			if (isOvenReady)
			{
				isOvenReady = true;
			}
			return true;
		}
		if (isFinished)
		{
			return true;
		}

		// iFunction is the bar fill as a percentage. The scan stops at the first threshold not
		// below it, and iVector holds the last threshold passed. With thresholds [20,50,80] and
		// 60%, iFrame is 2 and iVector is 50, so balanceTiles(6, 60, 50, 80) runs.
		iFunction = barCursor * 100 / filledWidth;
		iFrame = 0;
		int iVector = 0;
		for (; iFrame < thresholds.length; iFrame++)
		{
			if (iFunction > thresholds[iFrame])
			{
				iVector = thresholds[iFrame];
			}
			else
			{
				break;
			}
		}
		if (iFrame < thresholds.length)
		{
			balanceTiles(iFrame + 3 + 1, iFunction, iVector, thresholds[iFrame]);
			// Each lane whose threshold the fill has reached is reset to 0.
			for (int i = 0; i < laneCounts.length; i++)
			{
				if (iFunction < thresholds[i] || laneCounts[i] == 0)
				{
					continue;
				}
				laneCounts[i] = 0;
			}
		}
		setHudValue(100 - getMissPercent());
		// The hit percentage is floored at the last, lowest level threshold h. levelThresholds are
		// scanned as descending bands. With [100,70,40,10] and i = 55, l becomes 1, and
		// balanceTiles(8, 45, 30, 60) runs.
		int i = 100 - getMissPercent();
		int h = levelThresholds[levelThresholds.length - 1];
		if (i < h)
		{
			i = h;
		}
		int l;
		for (l = 0; l < levelThresholds.length - 1; l++)
		{
			if (i < levelThresholds[l] && i >= levelThresholds[l + 1])
			{
				break;
			}
		}
		if (l + 1 < thresholds.length)
		{
			balanceTiles(l + 7, 100 - i, 100 - levelThresholds[l], 100 - levelThresholds[l + 1]);
		}
		else
		{
			// Each lane whose level threshold is not below i is set to 1.
			for (int j = 0; j < laneCounts.length; j++)
			{
				if (i > levelThresholds[j] || laneCounts[j] == 1)
				{
					continue;
				}
				laneCounts[j] = 1;
			}
		}
		// i was floored at h, so this only holds when the score has fallen to the lowest
		// threshold. That ends the level and empties the bar.
		if (i <= h)
		{
			isFinished = true;
			barCursor = 0;
			return true;
		}
		// The track only advances on ticks that do not end the level.
		advanceTrack(elapsedTime, avatarOffset);
		return false;
	}

	private void setMode(int iMode)
	{
		// The layer's track is only reset when the frame actually changes.
		if (beatSprite.getPalette() != iMode)
		{
			beatSprite.setPalette(iMode);
			beatLayer.setTrack(beatSprite);
		}
	}

	private int getFillPercent()
	{
		// 500 units of beatTimer, after fixed-point conversion, count as full. For example, 250
		// gives 50. Values above 500 give more than 100.
		return 100 * ResourceLoader.fromFixed(distance) / 500;
	}

	private void setSpeedLevel(int i)
	{
		speedIndex = i;
		// The indicator frame steps by 4 as the speed drops: 7 and up gives 0, 5 to 6 gives 4, 3
		// to 4 gives 8, 0 to 2 gives 12, and negative values give 16.
		if (i >= 7)
		{
			indicatorFrame = 0;
		}
		else if (i >= 5)
		{
			indicatorFrame = 4;
		}
		else if (i >= 3)
		{
			indicatorFrame = 8;
		}
		else if (i >= 0)
		{
			indicatorFrame = 12;
		}
		else
		{
			indicatorFrame = 16;
		}
	}

	private int getProgressPercent4()
	{
		// This is an integer percentage, and a hitsMax of zero throws ArithmeticException.
		return 100 * currentScore / lastPushTime;
	}
	private void releaseResources2()
	{
		this.pointerSprite = null;
		this.blockIds = null;
		this.blockBounds = null;
		this.clipRect = null;
		this.cellWidths = null;
		this.cellIndices = null;
		this.cellTypes = null;
		this.expectedTypes = null;
		this.cellStates3 = null;
		this.cellCodes = null;
		// Only the rows are cleared. blockRanges and cellRanges stay allocated with null rows, so
		// findPlaceableSlot must not run again until initLevel rebuilds them.
		if (this.blockRanges != null)
		{
			for (int i = 0; i < this.blockRanges.length; i++)
			{
				this.blockRanges[i] = null;
			}
		}
		if (this.cellRanges != null)
		{
			for (int i = 0; i < this.cellRanges.length; i++)
			{
				this.cellRanges[i] = null;
			}
		}
		this.helpSprite = null;
		this.columnCells = null;
	}

	private void initLevel()
	{
		// gameMode still holds the previous level's mode here, because it is only reloaded further
		// down.
		if (!cancelled && gameMode == 0)
		{
			executeCommands(levelIndex, -1);
			if (this.boardGrid[0] != null
					&& 0 < this.boardGrid[0].length)
			{
				for (int x = 0; x < this.boardGrid[0].length; ++x)
				{
					// Clear every occupied cell of the first row
					if (this.boardGrid[0] != null
							&& this.boardGrid[0][x] != -1)
					{
						setCellField(0, x, 0, -1);
						this.boardGrid[0][x] = -1;
					}
				}
			}
		}

		initHud(0, 0, -1);
		initPosition(ResourceLoader.toFixed(getLevelValue(6)), ResourceLoader
				.toFixed(getLevelValue(7)), 128, 128, 256, 1024);
		setCollisionArea(false, getLevelValue(2), getLevelValue(3),
				getLevelValue(4), getLevelValue(5));
		initCounters(-1);
		// Level value 0 picks the mode. Mode 1 gets a timer of 1000 times the byte read for the
		// difficulty, plus the default panel. Every other mode runs without a time limit.
		gameMode = getLevelValue(0);
		switch (gameMode)
		{
		case 0:
			startTimer(-1);
			break;
		case 1:
			startTimer(1000 * readByte(460, difficulty, 0));
			setDefaultPanel();
			break;
		default:
			startTimer(-1);
			break;
		}
		pointerSprite = sprites[16];
		cursorMode = 5;
		animTimer = 0;
		int n = getLevelValue(15);
		this.hoverIndex = -1;
		this.prevSlot = -1;
		dragId = -1;
		this.blockIds = new int[n];
		int iLineIndex;
		for (iLineIndex = 0; iLineIndex < this.blockIds.length; ++iLineIndex)
		{
			this.blockIds[iLineIndex] = getLevelValue(16 + iLineIndex);
		}
		int iDataLineIndex = 16 + this.blockIds.length;
		this.blockRanges = new int[n][];
		int iRangesIndex;
		// Each block reads a (count, base) pair and fills consecutive ids. For example, count 3
		// with base 40 gives [40,41,42].
		for (iRangesIndex = 0; iRangesIndex < this.blockRanges.length; ++iRangesIndex)
		{
			int iCount = getLevelValue(iDataLineIndex++);
			int iBase = getLevelValue(iDataLineIndex++);
			this.blockRanges[iRangesIndex] = new int[iCount];
			int iRangeItem;
			for (iRangeItem = 0; iRangeItem < this.blockRanges[iRangesIndex].length; ++iRangeItem)
			{
				this.blockRanges[iRangesIndex][iRangeItem] = iBase + iRangeItem;
			}
		}
		int spriteIndex = getLevelValue(8);
		int frameIndex = getLevelValue(9);
		int anchorEntry = findEntry(getLevelValue(10));
		int anchorX = ResourceLoader.fromFixed(getEntryX(anchorEntry));
		int anchorY = ResourceLoader.fromFixed(getEntryY(anchorEntry));
		SoundScript anchorSprite = this.sprites[spriteIndex];
		this.blockBounds = new int[4];
		anchorSprite.getFrameBounds(frameIndex, 0, this.blockBounds, 0);
		// Turn width/height into right/bottom, then move to the anchor
		this.blockBounds[2] += this.blockBounds[0];
		this.blockBounds[3] += this.blockBounds[1];
		this.blockBounds[0] += anchorX;
		this.blockBounds[1] += anchorY;
		this.blockBounds[2] += anchorX;
		this.blockBounds[3] += anchorY;

		this.clipRect = new int[4];

		// Number of cells
		int cellTotal = getLevelValue(11);
		int cellStart = getLevelValue(12);
		int cellSpriteStart = getLevelValue(13);
		int cellCodeStart = getLevelValue(14);
		this.builtCount = 0;
		this.cellWidths = new int[cellTotal];
		this.cellIndices = new int[cellTotal];
		this.cellTypes = new int[cellTotal];
		this.expectedTypes = new int[cellTotal];
		if (gameMode == 1)
		{
			this.cellOrder = new int[cellTotal];
			for (int i = 0; i < this.cellOrder.length; ++i)
			{
				this.cellOrder[i] = -1;
			}
			this.cellRow = new int[cellTotal];
			this.cellColumn = new int[cellTotal];
		}

		this.cellCodes = new int[cellSpriteStart];
		{
			int[] ai = new int[4];
			anchorSprite.measureFrame(ai, frameIndex, anchorX, anchorY, 0);
			this.cellRanges = new int[cellTotal][];
			// Entry cellStart+i is stored at the reversed index cellTotal-1-i. It keeps its own
			// vertical bounds but takes the anchor's horizontal edges.
			if (gameMode != 1)
			{
				for (int i = 0; i < cellTotal; ++i)
				{
					int n2 = findEntry(cellStart + i);
					int i2 = cellTotal - 1 - i;
					int q1 = getEntryType(n2);
					int r1 = getEntryImage(n2);
					int o1 = getEntryX(n2);
					int p1 = getEntryY(n2);
					this.cellRanges[i2] = new int[4];
					this.sprites[q1].measureFrame(this.cellRanges[i2], r1, ResourceLoader.fromFixed(o1), ResourceLoader.fromFixed(p1), 0);
					this.cellRanges[i2][0] = ai[0];
					this.cellRanges[i2][2] = ai[2];
				}
			}
		}
		for (int i = 0; i < cellTotal; ++i)
		{
			int n2 = findEntry(cellStart + i);
			// The same reversed order is used here, so all cell arrays line up index for index
			// with cellRanges.
			this.cellWidths[cellTotal - 1 - i] = ResourceLoader.fromFixed(getEntryY(n2));
			this.cellIndices[cellTotal - 1 - i] = cellStart + i;
			this.expectedTypes[cellTotal - 1 - i] = getEntryType(n2);
			this.cellCodes[cellTotal - 1 - i] = cellCodeStart + i;
		}
		cellStates3 = new int[cellTotal];

		this.comboCount2 = 0;
		// Each cell gets five triples, and a -1 in a triple's third int marks it empty. For
		// example, 4 cells give 60 ints.
		int columnCount = cellTotal * 5;
		this.columnCells = new int[columnCount * 3];
		{
			this.isDirty = false;
			for (int i = 0; i < this.columnCells.length; i += 3)
			{
				this.columnCells[i + 2] = -1;
			}
		}
		if (gameMode == 0)
		{
			// animScript holds 9-int records. Only the first record with 63 in field 3 is copied
			// into cell 0, and its field 6 becomes bonusType.
			for (int i = 0; i < this.animScript.length; i += 9)
			{
				if (this.animScript[i + 3] == 63)
				{
					int[] ai = new int[9];
					bonusType = this.animScript[i + 6];
					for (int k = 0; k < 9; k++)
					{
						ai[k] = this.animScript[i + k];
					}
					addCell(0, ai);
					break;
				}
			}
		}

	}
	private int findPlaceableSlot()
	{
		// This needs hoverIndex to be a valid block. initLevel sets it to -1.
		int[] ai = blockRanges[hoverIndex];
		int iMatched = -1;
		// The scan runs from the end and skips ids already used (-1). The first entry whose sprite
		// bounds hold the cursor wins.
		for (int v = ai.length - 1; v >= 0; --v)
		{
			if (ai[v] != -1)
			{
				int n = findEntry(ai[v]);
				int q1 = getEntryType(n);
				int r1 = getEntryImage(n);
				int o1 = getEntryX(n);
				int p1 = getEntryY(n);
				int[] bounds = new int[4];
				sprites[q1].measureFrame(bounds, r1, ResourceLoader.fromFixed(o1), ResourceLoader.fromFixed(p1), 0);
				if (containsPoint(bounds, ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY)))
				{
					iMatched = ai[v];
					if (gameMode == 1)
					{
						// Mode 1 records the entry and its raw fixed-point X/Y at builtCount. That
						// counter is not advanced here.
						cellOrder[builtCount] = n;
						cellRow[builtCount] = o1;
						cellColumn[builtCount] = p1;
					}
					break;
				}
			}
		}
		if (iMatched != -1)
		{
			for (int i = 0; i < ai.length; i++)
			{
				if (ai[i] == iMatched)
				{
					// The matched id is set to -1 so the same slot cannot be matched again. The
					// method returns the id, or -1 when nothing was hit.
					ai[i] = -1;
					return iMatched;
				}
			}
		}
		return iMatched;
	}

// Main controller responsible for game logic, state, and coordination.

	// Runs one step of the stacking round; returns true once every cell is built
	private boolean tickLevel() {
		// A finished timer ends the round whatever animTimer is.
		if (isTimerDone()) {
			return true;
		}

		switch (animTimer) {
		    case 0:
		        // Auto mode starts only once scoreTotal reaches 20; a player starts with key 5.
		        if (autoMode) {
		            if (scoreTotal >= 20) {
		                animTimer = 1;
						// Hide the entries
						if (gameMode == 0) {
							// Value 11 is the count and value 12 the first id of the entries
							// hidden by giving them image -1; both branches do the same in mode 0.
							int frameIndex = getLevelValue(11);
							int frameBase = getLevelValue(12);
							for (int i = 0; i < frameIndex; i++) {
								setEntryImage(findEntry(frameBase + i), -1);
							}
						}
		            }
		        } else if (isKeyPressed(5)) {
		            animTimer = 1;
		   			if (gameMode == 0) {
						int frameIndex = getLevelValue(11);
						int frameBase = getLevelValue(12);
						for (int i = 0; i < frameIndex; i++) {
							setEntryImage(findEntry(frameBase + i), -1);
						}
					}
		        }
		        break;

		    case 1:
		        if (autoMode) {
		            if (scoreTotal >= 150) {
		                bonusUnlocked = true;
		            }

		            // Auto steering aims at the first entry of the current block's range that
		            // isn't -1, expanded by hitMargin on each side and converted to fixed-point
		            // for comparison with the cursor.
		            directionBits = 0;
		            int top = 0, right = 0, bottom = 0, left = 0;
		            int[] m5 = blockRanges[pathIndex];
		            for (int i = 0; i < m5.length; i++) {
		                if (m5[i] == -1) {
		                    continue;
		                }

		                reverseY = true;

		                int m6 = findEntry(m5[i]);
		                int m7 = getEntryType(m6);
		                int window = getEntryImage(m6);
		                int m9 = getEntryX(m6);
		                int m10 = getEntryY(m6);

		                int[] rect5 = new int[4];
		                sprites[m7].measureFrame(rect5, window, fromFixed(m9), fromFixed(m10), 0);

		                top = toFixed(rect5[0] - hitMargin);
		                right = toFixed(rect5[2] + hitMargin);
		                bottom = toFixed(rect5[1] - hitMargin);
		                left = toFixed(rect5[3] + hitMargin);

		                break;
		            }

		            // foundWindow is only set here and cleared in mode 1 auto selection, so
		            // pathIndex advances past a block only while no entry has been found.
		            if (!reverseY) {
		                pathIndex++;
		            }

		            // The names top/right/bottom/left hold left x, right x, top y and bottom y in
		            // that order, matching rect5 indexes 0, 2, 1, 3.
		            if (posX < top) {
		                directionBits |= 8;
		            } else if (posX > right) {
		                directionBits |= 4;
		            } else {
		                // Clearing everything here is safe because the y bits are set afterwards;
		                // the y else branch uses &= 12 so the x bit already chosen survives.
		                directionBits = 0;
		            }

		            if (posY < bottom) {
		                directionBits |= 2;
		            } else if (posY > left) {
		                directionBits |= 1;
		            } else {
		                directionBits &= 12;
		            }
		        }

		        updateMovement(true);

		        // Search for the block under the cursor
		        hoverIndex = -1;
		        int[] hitRect = new int[4];
		        for (int i = 0; i < blockIds.length; i++) {
		            int m5 = findEntry(blockIds[i]);
		            int m6 = getEntryType(m5);
		            int m7 = getEntryImage(m5);
		     		int m8 = fromFixed(getEntryX(m5));
		     		int m13 = fromFixed(getEntryY(m5));

		            sprites[m6].getFrameBounds(m7, 0, hitRect, 0);
		            // getFrameRect gives offset and size, so adding the offset to the size yields
		            // the far edges, then the entry position moves all four to the screen; for
		            // example frame {-4,-6,8,12} at (100,50) becomes {96,44,104,56}.
		            hitRect[2] += hitRect[0]; hitRect[3] += hitRect[1];
		   			hitRect[0] += m8; hitRect[1] += m13;
		      		hitRect[2] += m8; hitRect[3] += m13;
		            if (containsPoint(hitRect, fromFixed(posX), fromFixed(posY))) {
		                hoverIndex = i;
		                break;
		            }
		        }

		        if (hoverIndex != -1) {
		            if (autoMode) {
		                // In auto mode, or while key 11 or 5 is held, the first placeable slot is
		                // taken at once; otherwise hovering only drives the cursor animation.
		                prevSlot = findPlaceableSlot();
		            } else {
			            if (ResourceLoader.isKeyDown(11) || ResourceLoader.isKeyDown(5)) {
			                prevSlot = findPlaceableSlot();
			            } else {
				            int[] m5 = blockRanges[hoverIndex];

				            // Walk the list from the last entry
				            for (int iter = m5.length - 1; iter >= 0; iter--) {
				                if (m5[iter] == -1) {
				                    continue;
				                }

				                int m6 = findEntry(m5[iter]);
				                int m7 = getEntryType(m6);
				                int window = getEntryImage(m6);
				                int m9 = getEntryX(m6);
				                int m10 = getEntryY(m6);

				                int[] rect5;

				                rect5 = new int[4];
				                sprites[m7].measureFrame(rect5, window, fromFixed(m9), fromFixed(m10), 0);

				                if (containsPoint(rect5, fromFixed(posX), fromFixed(posY))) {
				                   	// comboCount2 adds frame time while the cursor stays over the
				                   	// block, giving cursorMode 2 until 200, mode 5 until 400, then
				                   	// resetting to 0 so the cycle repeats; with frameDelta 50 that
				                   	// is 4 steps of mode 2, then 4 of mode 5.
				                   	comboCount2 += frameDelta;
				                    if (comboCount2 < 200) {
				                        cursorMode = 2;
				                    } else if (comboCount2 < 400) {
				                        cursorMode = 5;
				                    } else {
				                        comboCount2 = 0;
				                    }
				                    break;
				                }
				            }
			            }
		            }
		        }

		        // Pick up the selected slot
		        if (prevSlot != -1) {
		            animTimer = 2;
		            hoverIndex = -1;
					int m5 = findEntry(prevSlot);
					if (gameMode == 1) {
						// Mode 1 gives each picked block its own trigger after builtCount, e.g. 5
						// when two cells are built; mode 0 always uses 2.
						setEntryTrigger(m5, 2 + builtCount + 1);
					} else {
						setEntryTrigger(m5, 2);
					}
		            cursorMode = 2;
		        }
		        break;
		    case 2:
		        // Set the new target
		        if (autoMode) {
		            // Auto mode in state 2 steers by the centres of blockBounds and clipRect (mode
		            // 0) or of blockBounds and the cursor (mode 1), halved from the
		            // margin-expanded edges.
		            int top = blockBounds[0] - hitMargin;
		            int right = blockBounds[2] + hitMargin;
		            int bottom = blockBounds[1] - hitMargin;
		            int left = blockBounds[3] + hitMargin;
		            int m6 = (top + right) / 2;
		            int m7 = (bottom + left) / 2;

					switch (gameMode) {
						case 0:
							int top2 = clipRect[0] - hitMargin;
							int right2 = clipRect[2] + hitMargin;
							int bottom2 = clipRect[1] - hitMargin;
							int left2 = clipRect[3] + hitMargin;
							int m20 = (top2 + right2) / 2;
							int m21 = (bottom2 + left2) / 2;

							speedX = 0;
			   				speedY = 0;
							directionBits = 0;
			    			if (m20 < m6) {
			        			directionBits |= 8;
			    			} else if (m20 > m6) {
			        			directionBits |= 4;
			    			} else {
			        			directionBits = 0;
			    			}
							if (m21 < m7) {
			        			directionBits |= 2;
			    			} else if (m21 > m7) {
				        		directionBits |= 1;
			    			} else {
				        		directionBits &= 12;
			    			}
			            	break;
			            case 1:
			    			directionBits = 0;
			    			if (fromFixed(posX) < m6) {
			        			directionBits |= 8;
			    			} else if (fromFixed(posX) > m6) {
			        			directionBits |= 4;
			    			} else {
			        			directionBits = 0;
			    			}
							if (fromFixed(posY) < m7) {
			        			directionBits |= 2;
			    			} else if (fromFixed(posY) > m7) {
				        		directionBits |= 1;
			    			} else {
				        		directionBits &= 12;
			    			}
			            	break;
					}
				}

		        updateMovement(true);

		        // Stop the block when the targets collide
		        boolean match;
		        boolean selectPressed;
				switch (gameMode) {
					// Mode 0 needs the carried block to overlap its target and key 2 or 14; auto
					// mode presses select only when scoreTotal is a multiple of 20.
					case 0:
			            match = intersects(blockBounds, clipRect);
			            if (isKeyPressed(2) || isKeyPressed(14)) {
			                selectPressed = true;
			            } else {
			            	selectPressed = false;
			            }

			            if (autoMode) {
			                selectPressed = false;
			                if (scoreTotal % 20 == 0) {
			                    selectPressed = true;
			                }
			            }
			            break;
			   		// Mode 1 instead needs the cursor itself inside blockBounds and key 5 or 11,
			   		// or in auto mode a scoreTotal that is a multiple of 40.
			   		case 1:
			            if (isKeyPressed(5) || isKeyPressed(11)) {
			                selectPressed = true;
			            } else {
			            	selectPressed = false;
			            }

			            if (autoMode) {
			                selectPressed = false;
			                if (scoreTotal % 40 == 0) {
					            reverseY = false;
			                    selectPressed = true;
			                }
			            }

			            match = containsPoint(blockBounds, fromFixed(posX), fromFixed(posY));
			            break;
			   		// Any other mode tests like mode 0 but has no drop branch below, so the match
			   		// changes nothing.
			   		default:
			            match = intersects(blockBounds, clipRect);
			            if (isKeyPressed(2) || isKeyPressed(14)) {
			                selectPressed = true;
			            } else {
			            	selectPressed = false;
			            }
		       		    break;
				}

		        if (match && selectPressed) {
		            int m5;
		            switch (gameMode) {
						case 0:
				            // Set the drop speed
				            setSpeedLimits(256, 32, 32, 1024);

				            // The picked entry is copied twice, into the cell's entry with the
				            // next image and into its code entry with the image after that, then
				            // hidden; both copies now follow the cursor through prevSlot and
				            // dragId.
				            m5 = findEntry(prevSlot);
				            int m7 = getEntryImage(m5);
				            int m8 = findEntry(cellIndices[builtCount]);
				            setEntryX(m8, getEntryX(m5));
				            setEntryY(m8, getEntryY(m5));
				            setEntryType(m8, getEntryType(m5));
				            setEntryImage(m8, m7 + 1);
				            setEntryParamA(m8, getEntryParamA(m5));
				            setEntryTrigger(m8, bonusType);
				            setEntryImage(m5, -1);

				            prevSlot = cellIndices[builtCount];
			            	dragId = cellCodes[builtCount];

					        int m9 = findEntry(dragId);

							setEntryX(m9, getEntryX(m5));
							setEntryY(m9, getEntryY(m5));
							setEntryType(m9, getEntryType(m5));
							setEntryImage(m9, m7 + 2);
							setEntryParamA(m9, getEntryParamA(m5));
							setEntryTrigger(m9, bonusType);

			                // Start the drop
			                speedX = 0;
			    			speedY = 0;
			                animTimer = 3;
		                    break;
	                    // Mode 1 counts the cell as built at once, with no drop.
	                    case 1:
				            prevSlot = -1;
				            builtCount++;
		                    animTimer = 1;
		                    cursorMode = 5;
		                    break;
					}
		        }
		        break;
			case 3:
			    if (autoMode) {
			        // Auto mode always speeds up; a player speeds up only while holding key 2 or
			        // 14, otherwise friction slows the drop.
			        speedY = clampSpeed(speedY, acceleration);
			    } else if (!isKeyPressed(2) && !isKeyPressed(14)) {
					speedY = decelerate(speedY, deceleration);
			    } else {
			        speedY = clampSpeed(speedY, acceleration);
				}
				// The cursor falls and the follow code below moves the block with it, so its y is
				// read after that move on the next step.
				posY += speedY;

				// Check whether the block reached its cell
				int m5 = findEntry(prevSlot);
				int m6 = fromFixed(getEntryY(m5));
				// Landing is when the block's top reaches the target y for the current cell,
				// cellWidths[builtCount].
				if (m6 >= cellWidths[builtCount]) {
					int[] m7 = new int[9];
					for (int i = 0; i < 9; i++) {
			    		// Nine consecutive animScript values starting at the entry index become
			    		// the new cell's data, whose field 4 is then lowered by one.
			    		m7[i] = animScript[m5 + i];
			    	}
	        		int m8 = addCell(0, m7);
					setCellField(0, m8, 4, computeIndex(0, m8, 4) - 1);

		            prevSlot = -1;
		            dragId = -1;

					cellStates3[builtCount] = 2000;
				    // Recording the landed type lets getTowerProgress compare it with
				    // expectedTypes.
				    cellTypes[builtCount] = getEntryType(m5);

		            builtCount++;
		            animTimer = 1;
		            cursorMode = 5;

		    		// Move back to the default speed
		    		setSpeedLimits(128, 128, 256, 1024);
				}
			    break;
		}

		// Make the selected block follow the cursor
		if (prevSlot != -1) {
			// Anchor 2 of pointerSprite is the offset that keeps the carried block attached to the
			// cursor.
			int[] m4 = pointerSprite.getAnchor(2);
			int m3 = findEntry(prevSlot);
			int m5 = toFixed(m4[0]);
			int m6 = toFixed(m4[1]);

			setEntryX(m3, posX + m5);
			setEntryY(m3, posY + m6);

			if (dragId != -1) {
	    		int m9 = findEntry(dragId);
				setEntryX(m9, posX + m5);
				setEntryY(m9, posY + m6);
			}

			// Update the carried block's bounds
			if (animTimer == 2) {
				int m7 = getEntryType(m3);
				int m8 = getEntryImage(m3);
				int m11 = fromFixed(getEntryX(m3));
				int m12 = fromFixed(getEntryY(m3));

				clipRect[0] = 0;
				clipRect[1] = 0;
				clipRect[2] = 0;
				clipRect[3] = 0;
				sprites[m7].getFrameBounds(m8, 0, clipRect, 0);
				clipRect[2] += clipRect[0]; clipRect[3] += clipRect[1];
				clipRect[0] += m11; clipRect[1] += m12;
				clipRect[2] += m11; clipRect[3] += m12;
			}
		}

		// Update the cell timers
		for (int i = 0; i < cellStates3.length; i++) {
			// When a cell's timer runs out, all five of its particles are set idle; cells with 0
			// or less are skipped.
			if (cellStates3[i] > 0) {
	 		    cellStates3[i] -= tickStep;

				if (cellStates3[i] <= 0) {
		    		int m7 = i*5;
		    		for (int j = 0; j < 5; j++) {
		    	    	columnCells[(m7 + j)*3 + 2] = -1;
		    		}
				}
			}
		}

		// Animate the cells
		int[] rect5 = new int[4];
		// Particles run through twice the frame count of sprite 66 before restarting.
		int m15 = sprites[66].getFrameCount() << 1;
		for (int i = 0; i < builtCount; i++) {
			if (cellStates3[i] > 0) {
				int m7 = findEntry(cellIndices[i]);
				int m8 = getEntryType(m7);
				// The placed copy carries image one above the picked one, so subtracting 1
				// measures the picked image's bounds.
				int m11 = getEntryImage(m7) - 1;
				int m9 = getEntryX(m7);
				int m10 = getEntryY(m7);

				sprites[m8].measureFrame(rect5, m11, fromFixed(m9), fromFixed(m10), 0);

				int m14 = i*5;
	    		for (int k = 0; k < 5; k++) {
		    		int m16 = (m14 + k)*3;
		       		// An idle particle restarts at a random frame and a finished one at 0, each at
		       		// a new random point inside the cell; any other advances one frame.
		       		if (columnCells[m16 + 2] == -1 || columnCells[m16 + 2] == m15 - 1) {
		        		columnCells[m16] = randomRange(rect5[0], rect5[2]);
		        		columnCells[m16+1] = randomRange(rect5[1], rect5[3]);
		        		columnCells[m16+2] = ((columnCells[m16+2] == -1) ? randomRange(0, m15) : 0);
		       		} else {
		        		columnCells[m16+2]++;
					}
				}
			}
		}

		// All cells built ends the round; with a mode whose state 2 never builds, only the timer
		// ends it.
		if (builtCount == cellTypes.length) {
			return true;
		}
		return false;

	}

	// Percentage of the tower that was built correctly
	private int getTowerProgress() {
		// Mode 0 counts cells whose landed type matches the expected one, mode 1 counts built
		// cells, and any other mode counts 0; for example 7 of 10 gives 70. Integer division
		// rounds down, and an empty cellTypes throws ArithmeticException.
		int m5 = 0;
		switch (gameMode) {
			case 0:
				for (int i = 0; i < cellTypes.length; i++) {
	 				if (expectedTypes[i] == cellTypes[i]) {
						m5++;
					}
				}
				break;
			case 1:
		 		m5 = builtCount;
		 		break;
		}
		return (m5*100/cellTypes.length);
	}

	// Sets up the item round for the given level
	private void loadLevel(int level) {
		initHud(0, 0, 1);
		// Level values 7 and 8 give the frame position, converted to fixed-point.
		int m5 = toFixed(getLevelValue(7)), m6 = toFixed(getLevelValue(8));
		initPosition(m5, m6, 256, 256, 512, 2048);

		setCollisionArea(false, getLevelValue(9), getLevelValue(10), getLevelValue(11), getLevelValue(12));

	    // Value 1 is the number of pages and cameraX holds one item count per page, read from
	    // value 16 on; the page at startPageIndex sets how many items this round has.
	    pageCount = getLevelValue(1);
	    startPageIndex = getLevelValue(2);
	    killCount = 0;

	    hovering = false;
	    cameraX = new int[pageCount];
	    for (int i = 0; i < cameraX.length; i++) {
           cameraX[i] = getLevelValue(16 + i);
	    }

	    animSprite = sprites[16];
	    balloonSprite = sprites[86];

	    m5 = cameraX[startPageIndex]; // Number of items
	    cameraY = new int[m5];
	    itemCounts = new int[m5];
	    itemLabels = new int[m5];
	    scrollTableA = new int[m5];
	    delays = new int[m5];
	    labelX = new int[m5];
	    labelY = new int[m5];
	    itemIcons = new int[m5];
	    animLayers = new SoundPlayer[m5];
	    attackRanges = new int[m5];
	    effectIds = new int[m5];

	    itemCount = m5;
	    totalHp = 0;

	    currentBlockIndex = getLevelValue(3);

	    // Get variables
	    m5 = getLevelValue(1);
	    m6 = getLevelValue(15);
	    int m7 = 16 + m5 + m6;
	    int m8 = 16 + m5 + (m6 << 1);
	    int m9 = 16 + m5 + (m6*3);
	    int m10 = 16 + m5 + (m6*4);
	    int m11 = 16 + m5 + (m6*5);
	    for (int i = 0; i < itemCount; i++) {
	    	itemIcons[i] = getLevelValue(m7 + i);
	    	attackRanges[i] = getLevelValue(m8 + i);
		    itemCounts[i] = getLevelValue(m9 + i);
		    // totalHp starts as the sum of all required counts and drops by one per collection.
		    totalHp += itemCounts[i];
		    delays[i] = getLevelValue(m10 + i);
		    try {
		    	// A failing read of the effect block leaves the effect at 0, which updateWaves
		    	// treats as no effect.
		    	effectIds[i] = getLevelValue(m11 + i);
			} catch (Exception e1) {
				effectIds[i] = 0;
			}

	    	cameraY[i] = getLevelValue(m5 + 16 + i);

		    // Variables 13 and 14
		    int m13 = getLevelValue(13);
		    int m14 = getLevelValue(14);
	    	animLayers[i] = new SoundPlayer(sprites[cameraY[i]], m13, m14);
		    animLayers[i].setCurrentSound(delays[i], 2);
	    }

	    for (int i = 0; i < itemCount; i++) {
	    	m5 = 0;
	    	// Items are spaced evenly across screenWidth at the centres of itemCount equal slots;
	    	// width 240 with 4 items gives 30, 90, 150 and 210.
	    	labelX[i] = (2*(i+1)-1)*screenWidth/(itemCount<<1);
	    	labelY[i] = LevelTables.tileGrid[themeIndex][i];
	    }

	    // Shuffle the positions
    	seedRandom(currentTime());
    	// Each slot swaps its x and y together with a random slot, so positions keep their pairs
    	// and only their order depends on seedValue().
    	for (int i = 0; i < itemCount; i++) {
    		m8 = randomRange(0, itemCount - 1);
    		m9 = labelX[i]; m10 = labelY[i]; m11 = labelX[m8]; int m12 = labelY[m8];
    		labelX[i] = m11; labelY[i] = m12;
           	labelX[m8] = m9; labelY[m8] = m10;
    	}

    	// Place the items
	    for (int i = 0; i < itemCount; i++) {
	    	m5 = labelX[i];
	    	m6 = labelY[i];
	    	// Value 4 is the normal item image and value 6 the highlighted one.
	    	m7 = getLevelValue(4);
	    	m8 = addSprite(m5, m6, cameraY[i], m7, 0, 1);
	    	scrollTableA[i] = m8;
	    }

	    distance = 0;
	    focusIndex2 = -1;

	    startTimer(0);
		setDefaultPanel();

		alive = false;

	    // mistakes is reset to 0 so updateWaves starts from its waiting state.
	    initCounters(-1);

	    if (level == 9) {
			bonusLayer = new SoundPlayer(sprites[34], 89, 116);
			bonusLayer.setCurrentSound(0, -1);
	    }

	    animCounter = 0;

	}

	// Runs one step of the item round; returns true when it is over
	private boolean updateWaves() {
		// Play runs only in state 2; states 0 and 1 add a wait until phase is 4 and then a 4000
		// intro before the level time limit starts.
		switch (distance) {
			case 0:
				if (phase != 4) {
					break;
				}

		    	if (elapsedTime >= 0) {
		    		startTimer(4000);
					resumeTimer();
		    		distance = 1;
		    	}
		    	break;
			case 1:
				if (elapsedTime >= 4000) {
		    		startTimer(getLevelValue(0)*1000); // The maximum time the player can spend on the level
		    		distance = 2;
				}
				break;
		    case 2:
				if (isTimerDone()) { // Time is up
		            distance = 4;
		            return true;
				}

		        if (autoMode) {
		        	// Auto mode moves pathIndex to the next item only while one is focused, the
		        	// current item's collections equal its required count, and it isn't the last.
		        	if (focusIndex2 == -1 || itemLabels[pathIndex] != itemCounts[pathIndex] || pathIndex >= labelX.length - 1) {
			        } else {
			            pathIndex++;
			        }

		            directionBits = 0;

		            speedX = 0;
		    		speedY = 0;

		            // The x bits here are the reverse of tickLevel's tests, yet both give 4 for a
		            // target at smaller x and 8 for larger.
		            if (labelX[pathIndex] < fromFixed(posX)) {
		                directionBits |= 4;
		            } else if (labelX[pathIndex] > fromFixed(posX)) {
		                directionBits |= 8;
		            } else {
		                directionBits = 0;
		            }

		            if (labelY[pathIndex] < fromFixed(posY)) {
		                directionBits |= 1;
		            } else if (labelY[pathIndex] > fromFixed(posY)) {
		                directionBits |= 2;
		            } else {
		                directionBits &= 12;
		            }
		        }

		        updateMovement(true);

		        // Search for the item under the cursor
		        int m13 = -1;
		        for (int i = 0; i < labelX.length; i++) {
		        	int[] rect5 = new int[4];
		        	int m6 = getLevelValue(4);

			   		sprites[cameraY[i]].measureFrame(rect5, m6, labelX[i], labelY[i], 0);
			        // The cursor snaps to an item's centre only on first entering it; hovering
			        // stays true until no item is under the cursor, so the player can then move
			        // freely.
			        if (containsPoint(rect5, fromFixed(posX), fromFixed(posY))) {
			            m13 = i;
			            if (!hovering) {
				            posX = toFixed(labelX[i]);
				            posY = toFixed(labelY[i]);
			            	hovering = true;
			            }
			            break;
			        }
		        }
		        if (m13 == -1) {
		        	hovering = false;
		        }
		        focusIndex2 = m13;
		        if (focusIndex2 == -1) {
		        	// With nothing focused, every highlighted item is returned to the normal image
		        	// and play continues next step.
		        	for (int i = 0; i < scrollTableA.length; i++) {
			            if (getEntryImage(scrollTableA[i]) == getLevelValue(6)) {
			            	setEntryImage(scrollTableA[i], getLevelValue(4));
				    		setEntryX(scrollTableA[i], getEntryX(scrollTableA[i]));
				    		setEntryY(scrollTableA[i], getEntryY(scrollTableA[i]));
			             }
			        }
			        break;
		        }
		        int m14 = scrollTableA[focusIndex2];
		   		int m7 = getEntryX(m14);
		   		int m8 = getEntryY(m14);
		        setEntryX(m14, m7);
		        setEntryY(m14, m8);
		        setEntryImage(m14, getLevelValue(6));

		        if (autoMode) {
		        	// Auto mode collects only when the item still needs collections and scoreTotal
		        	// is a multiple of 20.
		        	if (itemLabels[focusIndex2] >= itemCounts[focusIndex2] || scoreTotal % 20 != 0) {
			        } else {
			            int total = 0;
	           			for (int i = 0; i < itemLabels.length; i++) {
             				total += itemCounts[i];
           				}
			            totalHp--;
			            itemLabels[focusIndex2]++;
			            if (itemLabels[focusIndex2] <= itemCounts[focusIndex2]) {
							killCount++;
						}
						// The HUD shows the share of required collections made; total is
						// recomputed as the sum of counts, so 3 of 12 shows 25. Extra collections
						// lower totalHp but don't raise killCount.
						setHudValue(killCount*100/total);
				        removeEntry(m14);

						distance = 3;
			        }

			        break;
			    }

		        if (isKeyPressed(5)) {
			        resumeTimer();
			        int total = 0;
	           		for (int i = 0; i < itemLabels.length; i++) {
             			total += itemCounts[i];
        			}

	         		totalHp--;
		    		itemLabels[focusIndex2]++;
		    		if (itemLabels[focusIndex2] <= itemCounts[focusIndex2]) {
						killCount++;
					}
	       			setHudValue(killCount*100/total);
					removeEntry(m14);
	         		distance = 3;
		        }
		        break;
			case 3:
				// The collected item's animation plays one step per call; on finishing it is
				// rearmed with the item's delay.
				animLayers[focusIndex2].advance(1);
	    		if (animLayers[focusIndex2].isFinished()) {
					animLayers[focusIndex2].setCurrentSound(delays[focusIndex2], 2);
		    		// animCounter lets the round report its end only once.
		    		if (totalHp <= 0) {
		    			if (animCounter < 1) {
		    				animCounter++;
							distance = 4;
		            		return true;
		    			}
		    		} else {
						// While collections remain, the item returns highlighted at its place with
						// a new entry handle.
						scrollTableA[focusIndex2] = addSprite(labelX[focusIndex2], labelY[focusIndex2], cameraY[focusIndex2], getLevelValue(6), 0, 1);
		    			distance = 2;
					}
					if (effectIds[focusIndex2] != 0) {
						// The effect sprite's y grows by 3 per remaining collection, so 4 left
						// puts it at 130.
						addSprite(88, 118 + totalHp*3, cameraY[focusIndex2], effectIds[focusIndex2], 0, 0);
					}
				}
		        break;
		}

		return false;
	}

	// Percentage of item groups that were fully collected
	private int getSpawnProgress() {
		// Counts items collected exactly their required number; more or fewer don't count. 3 of 4
		// gives 75, with integer division and an ArithmeticException for no items.
		int m5 = 0;

		for (int i = 0; i < itemCounts.length; i++) {
	 		if (itemLabels[i] == itemCounts[i]) {
				m5++;
			}
		}

		int m6;
		return m6 = m5*100/itemCounts.length;
	}

/*
    * Runs one timed capture level and draws it. initLevel2 reads the level table into unit records,
    * entry paths, home slots and HUD players. updateState2 is then called each frame and steps a
    * phase machine: units enter along their paths, count down through stages, and are picked with the
    * cursor and carried home. paintScene draws the current state from the same arrays, so initLevel2
    * must run before either of them because it allocates everything they index. drawResultScreen
    * draws the summary panel from the item arrays and star counts.
    */

    /**
     * Draws a centred panel with one row per item, showing its icons repeated itemCounts[i] times
     * and a mark, then optional stars, a label and a blinking prompt.
     */
    private void drawResultScreen() {
        int cnt = itemCount;
        int h = 0;
        for (int i = 0; i < cnt; i++) {
            h += sprites[currentBlockIndex].getCellY(itemIcons[i]) + 8;
        }
        // Each row takes its icon height plus 8, and 25 and 43 are the header and the footer. With
        // icon heights 20 and 30 the rows take 66, so the panel is 134 tall.
        int panelHeight = h + 25 + 43;
        // The panel is 177 wide and is drawn with anchor 3, centring it on (88, 110). The 134-tall
        // example therefore spans y from 43 to 177.
        Image panel = createBuffer(177, panelHeight, 0, 190);
        ResourceLoader.graphics.drawImage(panel, 88, 110, 3);
        ResourceLoader.graphics.setColor(0);
        // Separator just under the header: in the 134 example, top 43 plus 25 gives y 68.
        int y = 110 - panelHeight / 2 + 25;
        ResourceLoader.graphics.drawLine(0, y, 177, y);
        // This pass uses the same per-row height sum as the panel sizing to find where the rows
        // end. That end, 134 in the example, is the bottom of the column divider drawn next.
        for (int i = 0; i < cnt; i++) {
            y += sprites[currentBlockIndex].getCellY(itemIcons[i]) + 8;
        }
        ResourceLoader.graphics.drawLine(112, 110 - panelHeight / 2, 112, y);
        int top = 110 - panelHeight / 2;
        fontCurrent.drawString(ResourceLoader.graphics, ResourceLoader.getString(146), 56, top + 12, 3);
        fontCurrent.drawString(ResourceLoader.graphics, ResourceLoader.getString(147), 144, top + 12, 3);
        top += 25;
        int rowY = top;
        for (int i = 0; i < cnt; i++) {
            int xx = 0;
            // Icons are laid out at a pitch of twice halfWidth. A 20-wide icon gives halfWidth 16,
            // so centres fall at 16, 48, 80 and so on from the left edge.
            int halfWidth = sprites[currentBlockIndex].getCellX(itemIcons[i]) / 2 + 6;
            rowY += 4;
            for (int j = 0; j < itemCounts[i]; j++) {
                int iconX = xx + halfWidth;
                sprites[currentBlockIndex].paintFrame(ResourceLoader.graphics, itemIcons[i], iconX, rowY, 0);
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
            sprites[currentBlockIndex].paintFrame(ResourceLoader.graphics, markFrame, 144, rowY + sprites[currentBlockIndex].getCellY(itemIcons[i]) / 2, 0);
            // The 4 added before the icons plus this 4 add up to the same height plus 8 used in
            // the sizing loops, so the rows fill exactly the reserved space.
            rowY += sprites[currentBlockIndex].getCellY(itemIcons[i]) + 4;
        }
        // Stars appear only when the FLAG_HEADER bit is set in selectItems; hasBonus moves them 7
        // pixels lower.
        if ((drawFlags & FLAG_HEADER) != 0) {
            int x = 90;
            int starY = rowY + 8;
            if (hasBonus2) {
                starY += 7;
            }
            // Each entry of currentLevels gets three stars 21 pixels apart. The first entry's
            // count of them are filled, drawn with the menuX palette, and the rest plain.
            for (int i = 0; i < currentLevels.length; i++) {
                int left2 = currentLevels[i];
                int j = 0;
                while (j < 3) {
                    if (j < left2) {
                        itemMenuFont.drawCell(ResourceLoader.graphics, 0, menuX, x, starY, 0, 0, 0);
                    } else {
                        itemMenuFont.paintFrame(ResourceLoader.graphics, 0, x, starY, 0);
                    }
                    j++;
                    x += 21;
                }
                // After the first group, x restarts at resultOffsetX + 106 for every further
                // group.
                x = panelX + 148 - 42;
            }
        }
        fontCurrent.drawString(ResourceLoader.graphics, ResourceLoader.getString(148), 38, rowY + 20, 3);
        // frameCounter % 10 is 6 to 9 on four of every ten frames, so the prompt blinks.
        if (ResourceLoader.frameTick % 10 > 5) {
            fontCurrent.drawString(ResourceLoader.graphics, ResourceLoader.getString(7), screenWidth >> 1, 199, 3);
        }
    }

    /**
     * Prepares the level from the table read by getLevelValue, with fixed layout fields first and
     * then an optional tail. Each tail field falls back to a default when its read throws.
     */
    private void initLevel2() {
        initHud(0, 0, 1);
        initPosition(ResourceLoader.toFixed(getLevelValue(4)), ResourceLoader.toFixed(getLevelValue(5)), 512, 256, 512, 2048);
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
        pointerIcon = 2;
        focusId = -1;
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
        clipLeft = getLevelValue(6);
        clipRight = getLevelValue(7);
        clipTop = getLevelValue(8);
        clipBottom = getLevelValue(9);
        extraOffset = 0;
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
            targetTime = getLevelValue(ammoKeyIndex);
            paletteIndex = ammoKeyIndex + 1;
        } catch (Exception e) {
            targetTime = 0;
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
            friction = getLevelValue(maxActiveIndex);
            slotIndex = maxActiveIndex + 1;
        } catch (Exception e) {
            friction = 3;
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
            System.arraycopy(LevelTables.slotX, 0, pathX, 0, pathX.length);
            System.arraycopy(LevelTables.slotY, 0, pathY, 0, pathY.length);
            System.arraycopy(LevelTables.slotSizeX, 0, pathEndX, 0, pathEndX.length);
            System.arraycopy(LevelTables.slotSizeY, 0, pathEndY, 0, pathEndY.length);
            System.arraycopy(LevelTables.slotAltX, 0, slotX, 0, slotX.length);
            System.arraycopy(LevelTables.slotAltY, 0, slotY, 0, slotY.length);
            System.arraycopy(LevelTables.slotAltX, 0, homeX, 0, homeX.length);
            System.arraycopy(LevelTables.slotAltY, 0, homeY, 0, homeY.length);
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
            timerBar.setCurrentSound(targetTime, -1);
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
        startTimer(0);
        setDefaultPanel();
        hudVisible = false;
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
                    long t1 = frameDelta;
                    currencyLabelX = ResourceLoader.currentTime();
                    // Phase 1 accumulates the frame duration in frameTime, while phases 2 and 3
                    // measure it themselves from currencyLabelX.
                    bossSize += t1;
                    if (getLevelMode(levelIndex) != 4) {
                        itemGauge.advance(1);
                        if (getLevelMode(levelIndex) != 5) {
                            timerBar.advance(1);
                            updateAllLayers();
                        }
                        updateRowLayers();
                    }
                    updateEntities();
                    // Units alternate one pixel up and down on even and odd frames, writing the
                    // position back in fixed point.
                    for (int e = canvasInstance; e != -1; e = bamboo[e + 9]) {
                        if (entityField(e) != -1) {
                            int unitY = entityValue(e);
                            bamboo[e + 4] = ResourceLoader.toFixed(unitY + (ResourceLoader.frameTick % 2 == 0 ? 1 : -1));
                        }
                    }
                    // Auto mode steers the cursor toward the first active unit, or record 0 when
                    // the list is empty. It sets direction bits in prize: 8 when the cursor x is
                    // below the target x, 4 when above, 2 and 1 likewise for y.
                    if (autoMode) {
                        int autoEntity = canvasInstance != -1 ? canvasInstance : 0;
                        int targetX = bamboo[autoEntity + 3];
                        int targetY = bamboo[autoEntity + 4];
                        directionBits = 0;
                        speedX = 0;
                        speedY = 0;
                        // Steering happens only when nothing is under the cursor and the target
                        // has reached stage 1 or more; otherwise prize stays 0.
                        if (selectedUnit == -1 && bamboo[autoEntity + 1] >= 1) {
                            if (posX < targetX) {
                                directionBits |= 8;
                            } else if (posX > targetX) {
                                directionBits |= 4;
                            } else {
                                directionBits = 0;
                            }
                            if (posY < targetY) {
                                directionBits |= 2;
                            } else if (posY > targetY) {
                                directionBits |= 1;
                            } else {
                                // On an equal y only the x bits (4 and 8) are kept.
                                directionBits &= 0xc;
                            }
                        }
                    }
                    updateMovement(true);
                    cursorScreenX = ResourceLoader.fromFixed(posX);
                    cursorScreenY = ResourceLoader.fromFixed(posY);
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
                    if (bossSize >= 500L && underEntities < rank2 && activeEnemies < friction) {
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
                                    selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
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
                                selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                            } else {
                                showMessage(21, 500);
                                selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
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
                    cursorScreenX = ResourceLoader.fromFixed(posX);
                    cursorScreenY = ResourceLoader.fromFixed(posY);
                    findHitTarget();
                    if (getLevelMode(levelIndex) != 4) {
                        itemGauge.advance(1);
                        if (getLevelMode(levelIndex) != 5) {
                            timerBar.advance(1);
                            updateAllLayers();
                        }
                        updateRowLayers();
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
                            updateAllLayers();
                        }
                        updateRowLayers();
                    }
                    if (!returning) {
                        int e = findUnitRecord(selectedUnit);
                        // First part of the catch: the cursor y moves toward the unit by the
                        // accumulated time, and the remaining distance is recomputed every frame.
                        int dy = rankTimer * (int) bossSize / 1000;
                        cursorScreenX = ResourceLoader.fromFixed(bamboo[e + 3]);
                        cursorScreenY += dy;
                        rankTimer = ResourceLoader.fromFixed(bamboo[e + 4]) - cursorScreenY;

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
                        cursorScreenX = ResourceLoader.fromFixed(posX);
                        cursorScreenY = ResourceLoader.fromFixed(posY);
                        focusId = -1;
                        returning = false;
                        bonusUnlocked = true;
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
                spriteRenderer.paintFrame(ResourceLoader.graphics, frame, pathX[jj], pathY[jj], 0);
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
            cursorSprite.paintFrame(ResourceLoader.graphics, actionFlash, cursorScreenX, cursorScreenY, 0);
        }
        for (int e = canvasInstance; e != -1; e = bamboo[e + 9]) {
            if (entityField(e) != -1) {
                // An active unit's palette is chosen by its stage, and the unit under the cursor
                // uses the highlight frame.
                int n = palettes[bamboo[e + 1]];
                int x = ResourceLoader.fromFixed(bamboo[e + 3]);
                int y = entityValue(e);
                int sum2;
                if (findHitTarget() == entityField(e)) {
                    sum2 = ammoSpawnMax ? highlightExpiry : levelOffsetY + entityField(e) + extraOffset;
                } else {
                    sum2 = ammoSpawnMax ? levelOffsetY : levelOffsetY + entityField(e);
                }
                spriteRenderer.setPalette(n);
                spriteRenderer.paintFrame(ResourceLoader.graphics, sum2, x, y, 0);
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
                spriteRenderer.paintFrame(ResourceLoader.graphics, sum2, x, y, 0);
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
            warpIcons.paintFrame(ResourceLoader.graphics, pointerIcon, ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY), 0);
        }

        playEntriesFor(2);
    }

/**
    * Runs a hold-to-charge session, a scene of moving entities and the loading of level settings into
    * fields. In the charge session, a held key or auto mode raises a tension value, and tension above
    * a threshold fills a 400-point energy bar. Entities are linked records in one int array: they
    * accelerate, bounce inside a clip rectangle, and a cursor can lock onto one of them. initSession
    * must run before runFrame and renderScene, because it creates the HUD players and the intro
    * segments. runFrame first moves each intro entry into place, one at a time, and only then reads
    * input. renderScene draws from the tension bands and energy that runFrame leaves behind.
    */

  /**
   * Adds 50 for each paletteA entry equal to 0 and 100 for each entry equal to 1; other values add
   * nothing. For example, {0,1,1,2} with rowCount3 of 4 gives 250 / 4 = 62.
   */
  private int rewardAverage()
  {
    int total = rank2;
    int sum = 0;

    for (int k = 0; k < missionStage.length; k++) {
      switch (missionStage[k]) {
      case 0:
        sum += 50;
        break;
      case 1:
        sum += 100;
      }

    }

    int average;
    // Integer division truncates, and a rowCount3 of zero throws ArithmeticException.
    return average = sum / total;
  }

  /**
   * Walks the entity list and returns the id of the first entity within reach of the cursor that
   * is not blocked by another focused entity. Returns -1 and resets the pointer icon when no
   * entity qualifies.
   */
  private int findHitTarget()
  {
    for (int node = canvasInstance; node != -1; node = bamboo[(node + 9)]) {
      int id = bamboo[node];
      int tx = bamboo[(node + 3)];
      int ty = bamboo[(node + 4)];
      // Reach is 7 in the same fixed-point units as the stored positions, so the check compares
      // fixed values directly.
      int reach = ResourceLoader.toFixed(7);

      int reachY = 0;
      // In level mode 5, the vertical reach is twice the horizontal one.
      if (getLevelMode(levelIndex) == 5)
        reachY = reach << 1;
      else {
        reachY = reach;
      }

      if ((ResourceLoader.abs(tx - posX) >= reach) || 
        (ResourceLoader.abs(ty - posY) >= reachY)) {
        // An out-of-reach entity gives up focus only if it was the focused one, so focus on
        // another entity survives the loop.
        if (focusId == id) {
          focusId = -1;
        }
        pointerIcon = 2;
        extraOffset = 0;
      } else {
        // While a different entity holds focus, this entity is skipped even though it is in reach.
        if ((focusId != -1) && 
          (focusId != id)) {
          continue;
        }

        focusId = id;
        // Snapping the cursor onto the target keeps the same entity in reach on later calls, as
        // long as it moves less than reach per call.
        posX = tx;
        posY = ty;
        extraOffset = 6;
        // Swaps between icon 2 and icon 5 every four ticks, so the locked pointer blinks.
        if ((ResourceLoader.frameTick >> 2) % 2 == 1) {
          pointerIcon = 2;
        }
        else {
          pointerIcon = 5;
        }

        return id;
      }
    }
    pointerIcon = 2;
    return -1;
  }

  /**
   * Assumes rowLayers holds at least rowCount3 players.
   */
  private void updateRowLayers()
  {
    for (int i = 0; i < rank2; i++)
      rowLayers[i].advance(1);
  }

  private void updateAllLayers()
  {
    // Reseeds from the clock on every call, so the random positions below depend on call timing.
    ResourceLoader.seedRandom(ResourceLoader.currentTime());

    for (int i = 0; i < columnLayers.length; i++) {
      columnLayers[i].advance(1);
      if (columnLayers[i].isFinished()) {
        int x = ResourceLoader.randomRange(clipLeft, clipRight);
        int y = ResourceLoader.randomRange(clipTop, clipBottom);
        // Layer 0 restarts as soon as it finishes. Each later layer restarts only when the layer
        // before it shows frame 3, which staggers the layers.
        if (i == 0) {
          columnLayers[i].setCurrentSound(1, 1);
        }
        else if (columnLayers[(i - 1)].getFrameIndex() == 3)
        {
          columnLayers[i].setCurrentSound(1, 1);
        }

        // The finished layer moves to a random point in the clip rectangle even when its track was
        // not restarted.
        columnLayers[i].setPosition(x, y);
      }
    }

    for (int i = 0; i < rank2; i++)
      entityLayers[i].advance(1);
  }

  private void updateEntities()
  {
    // Level mode 4 neither moves nor draws entities here.
    if (getLevelMode(levelIndex) == 4) {
      return;
    }
    for (int node = canvasInstance; node != -1; node = bamboo[(node + 9)]) {
      int id = bamboo[node];
      int sx = ResourceLoader.fromFixed(bamboo[(node + 3)]);
      int sy = ResourceLoader.fromFixed(bamboo[(node + 4)]);
      // Converts the fixed-point position to pixels and draws it two pixels lower.
      entityLayers[id].setPosition(sx, sy + 2);

      // In level mode 5, entities only have their layers placed; they never move.
      if (getLevelMode(levelIndex) != 5) {
        int offset = 0;

        // findHitTarget runs once per entity, and every call can change focusId, the cursor and
        // extraOffset.
        if (findHitTarget() == id) {
          // For example, with baseOffset 10 and id 2, the hovered frame is 10 + 2 + 6 = 18 and the
          // normal frame is 12. adjustOnly replaces both with fixed frames.
          offset = ammoSpawnMax ? highlightExpiry : levelOffsetY + id + extraOffset;
        }
        else
        {
          offset = ammoSpawnMax ? levelOffsetY : levelOffsetY + id;
        }

        int[] box = new int[4];
        int bx = ResourceLoader.fromFixed(bamboo[(node + 3)]);
        int by = ResourceLoader.fromFixed(bamboo[(node + 4)]);
        // Measures the frame that will be drawn, so the bounce test uses the sprite's real extent
        // at its current position.
        spriteRenderer.measureFrame(box, offset, bx, by, 0);
        int left = box[0];
        int top = box[1];
        int right = box[2];
        int bottom = box[3];

        // Bounce off the clip rectangle.
        if ((left < clipLeft) || (right > clipRight)) {
          // Crossing the left or right edge stops horizontal velocity and reverses the
          // acceleration. Speed then builds back up in the opposite direction.
          bamboo[(node + 5)] = 0;
          bamboo[(node + 7)] = (-bamboo[(node + 7)]);
        }

        if ((top < clipTop) || (bottom > clipBottom)) {
          bamboo[(node + 6)] = 0;
          bamboo[(node + 8)] = (-bamboo[(node + 8)]);
        }

        int dx = bamboo[(node + 7)];
        int dy = bamboo[(node + 8)];

        // Acceleration feeds velocity, which then feeds position, all in fixed-point units.
        bamboo[(node + 5)] += dx;
        bamboo[(node + 6)] += dy;

        // Velocity is capped at ±64 per frame. For example, 60 plus an acceleration of 8 becomes
        // 64, not 68.
        if (bamboo[(node + 5)] >= 64)
          bamboo[(node + 5)] = 64;
        if (bamboo[(node + 5)] <= -64) {
          bamboo[(node + 5)] = -64;
        }
        if (bamboo[(node + 6)] >= 64) {
          bamboo[(node + 6)] = 64;
        }
        if (bamboo[(node + 6)] <= -64) {
          bamboo[(node + 6)] = -64;
        }

        int vx = bamboo[(node + 5)];
        int vy = bamboo[(node + 6)];

        bamboo[(node + 3)] += vx;
        bamboo[(node + 4)] += vy;
      }
    }
  }

  private int entityField(int index)
  {
    return bamboo[index]; }

  /**
   * index is a record start; returns the record's y coordinate in pixels.
   */
  private int entityValue(int index) {
    return ResourceLoader.fromFixed(bamboo[(index + 4)]);
  }

  /**
   * Leaves slots 5 to 8 untouched, so a reused record keeps its old velocity and acceleration
   * until they are written.
   */
  private void initUnit(int index) {
    bamboo[index] = -1;
    bamboo[(index + 3)] = 0;
    bamboo[(index + 4)] = 0;
    bamboo[(index + 9)] = -1;
  }

  /**
   * Linear search from headIndex. It returns the first record with a matching id, or -1.
   */
  private int findUnitRecord(int id) {
    for (int node = canvasInstance; node != -1; node = bamboo[(node + 9)])
      if (bamboo[node] == id)
        return node;
    return -1;
  }

  /**
   * Resets the charge state, builds five HUD players at the same spot, and loads this difficulty's
   * thresholds. It then prepares the intro segments that runFrame moves into place.
   */
  private void initSession()
  {
    initHud(0, 0, -1);
    energy = 0;
    tension = 0;

    hudSprite = sprites[getLevelValue(5)];
    hudSprite.setPalette(getLevelValue(6));

    meterLayer = new SoundPlayer(hudSprite, 88, 93);
    speedLayer = new SoundPlayer(hudSprite, 88, 93);
    shieldLayer = new SoundPlayer(hudSprite, 88, 93);
    chargeLayer = new SoundPlayer(hudSprite, 88, 93);
    powerLayer = new SoundPlayer(hudSprite, 88, 93);

    // Table lookups keyed by difficulty: the tension needed to charge, the offset of the danger
    // marker and the energy added per frame.
    warningThreshold = readByte(440, difficulty, 0);
    dangerOffset = readByte(430, difficulty, 0);
    progressRate = readByte(425, difficulty, 0);

    // The table value is multiplied by 1000 before the timer starts.
    startTimer(readByte(435, difficulty, 0) * 1000);
    setDefaultPanel();

    int count = getLevelValue(3);
    int firstIndex = getLevelValue(4);

    // With no intro entries, runFrame goes straight to input handling.
    if (count <= 0) {
      segmentsDone = true;
      currentSegment = -1;
      segmentData = null;
    } else {
      segmentsDone = false;
      currentSegment = 0;
      segmentData = new int[count * 5];

      int[] box = new int[4];
      for (int i = 0; i < count; i++) {
        int id = findEntry(firstIndex + i);
        int type = getEntryType(id);
        int x = getEntryX(id);
        int y = getEntryY(id);
        int img = getEntryImage(id);

        SoundScript sprite = sprites[type];
        sprite.measureFrame(box, img, 0, 0, 0);

        // x starts at its target, so only y moves. y starts at toFixed of minus the bottom bound
        // of the entry's frame drawn at the origin.
        int sy = x;
        int rx = ResourceLoader.toFixed(0 - box[3]);

        int base = i * 5;
        segmentData[base] = id;
        segmentData[(base + 1)] = sy;
        segmentData[(base + 2)] = rx;
        segmentData[(base + 3)] = x;
        segmentData[(base + 4)] = y;

        // Entries are placed at their start positions at once, so the first frame already shows
        // them there.
        setEntryX(id, sy);
        setEntryY(id, rx);
      }
    }

    // Starts the clock for the two-second prompt checks in runFrame.
    lastFrameTime = ResourceLoader.currentTime();
  }

  /**
   * Plays one frame. It returns true when the timer ends or energy reaches 400, and false
   * otherwise. Until every intro entry has landed, it moves only those entries and returns false.
   */
  private boolean runFrame()
  {
    if (!segmentsDone) {
      int base = currentSegment * 5;

      int sy = segmentData[(base + 1)];
      int rx = segmentData[(base + 2)];

      int ex = segmentData[(base + 3)];
      int ey = segmentData[(base + 4)];
      int dist;
      // While the vertical gap exceeds 512, the entry steps toward its target; once the gap is 512
      // or less, it snaps there and the next segment begins.
      if ((dist = ResourceLoader.abs(ey - rx)) > 512)
      {
        int nx = blend(sy, ex, 70);
        int ny = blend(rx, ey, 70);

        segmentData[(base + 1)] = nx;
        segmentData[(base + 2)] = ny;

        int id = segmentData[base];
        setEntryX(id, nx);
        setEntryY(id, ny);

        if (currentSegment * 5 >= segmentData.length) {
          segmentsDone = true;
          pendingReset = true;
        } else {
          overlayMode = 1;
        }
      } else {
        sy = ex;
        rx = ey;

        segmentData[(base + 1)] = sy;
        segmentData[(base + 2)] = rx;

        int id = segmentData[base];
        setEntryX(id, sy);
        setEntryY(id, rx);

        currentSegment += 1;

        // After the last segment lands, pendingReset is set so that the first charge removes the
        // intro entries.
        if (currentSegment * 5 >= segmentData.length) {
          segmentsDone = true;
          pendingReset = true;
        } else {
          overlayMode = 1;
        }
      }

      return false;
    }

    // The charge prompt animates every frame, but it is drawn only while pendingReset is set.
    chargeLayer.setCurrentSound(13, 4);
    chargeLayer.advance(1);

    if (isTimerDone()) {
      return true;
    }

    boolean active = false;

    if (autoMode)
    {
      // Only a scoreTotal of exactly 150 sets bonusUnlocked.
      if (scoreTotal == 150) {
        bonusUnlocked = true;
      }

      // Auto mode rises below 35 and falls at 35, so tension swings between 34 and 35.
      if ((tension < 35) && (tension < 45)) {
        if (tension < 45) {
          tension += 1;
        }

        active = true;

        if (pendingReset)
        {
          int count = getLevelValue(3);
          int firstIndex = getLevelValue(4);

          for (int i = 0; i < count; i++) {
            removeEntry(findEntry(firstIndex + i));
          }
          pendingReset = false;
        }

        if (tension > 40);
      }
      else
      {
        if (tension > 0) {
          tension -= 1;
        }

        if (tension != 0) {
          active = true;
        }
      }
    }
    else if ((ResourceLoader.isKeyDown(5)) || (ResourceLoader.isKeyDown(11))) {
      // A held key vibrates for 100; releasing it passes 0 below.
      if (soundEnabled) {
        ResourceLoader.vibrate(100);
      }
      buttonHeld = true;

      // Tension is capped at 45.
      if (tension < 45) {
        tension += 1;
      }

      active = true;

      if (pendingReset)
      {
        int count = getLevelValue(3);
        int firstIndex = getLevelValue(4);

        for (int i = 0; i < count; i++) {
          removeEntry(findEntry(firstIndex + i));
        }
        pendingReset = false;
      }

      if (tension > 40);
    }
    else
    {
      if (soundEnabled) {
        ResourceLoader.vibrate(0);
      }

      buttonHeld = false;

      // After release, tension falls by one per frame. The frame counts as active until it reaches
      // zero, so the animations can settle.
      if (tension > 0) {
        tension -= 1;
      }

      if (tension != 0) {
        active = true;
      }

    }

    // Energy grows only while tension is above warningThreshold.
    if ((tension > warningThreshold) && (energy < 400))
    {
      energy += progressRate;
      if (energy > 400)
        energy = 400;

      // Every two seconds of charging, a message appears: message 18 if tension is above 40,
      // otherwise 23. After more than two such low-tension messages in a row, it is message 22.
      if (ResourceLoader.currentTime() - lastFrameTime > 2000L)
      {
        if (tension > 40) {
          showMessage(18, 500);

          selectTarget(screenWidth >> 2, screenHeight2 >> 1);
          missCount = 0;

          lastFrameTime = ResourceLoader.currentTime();
          lastSpawnTime2 = ResourceLoader.currentTime();
        }
        else {
          missCount += 1;

          if (missCount > 2)
            showMessage(22, 500);
          else {
            showMessage(23, 500);
          }
          selectTarget(screenWidth >> 2, screenHeight2 >> 1);

          lastFrameTime = ResourceLoader.currentTime();
          lastSpawnTime2 = ResourceLoader.currentTime();
        }

      }

    }
    else if ((ResourceLoader.currentTime() - lastFrameTime > 2000L) && 
      (ResourceLoader.currentTime() - lastSpawnTime2 > 3000L)) {
      // While not charging, message 24 repeats every two seconds, once three seconds have passed
      // since the last charging message; lastSpawnTime2 is not reset here.
      showMessage(24, 500);

      selectTarget(screenWidth >> 2, screenHeight2 >> 1);
      missCount = 0;

      lastFrameTime = ResourceLoader.currentTime();
    }

    // This is checked before the drain below, so reaching 400 ends the session at once.
    if (energy == 400) {
      return true;
    }

    tensionLevel = -1;
    tensionStep = 0;

    // Bands run from the top: 41–45 gives step 8 and drains 2 energy per frame; 36–40 gives 7; and
    // so on down to 6–10, which gives 1. For example, tension 33 gives level 1, step 6.
    if (tension > 40) {
      tensionLevel = 2;
      tensionStep = 8;

      if (energy > 1)
        energy -= 2;
    }
    else if (tension > 35) {
      tensionLevel = 2;
      tensionStep = 7;
    }
    else if (tension > 30) {
      tensionLevel = 1;
      tensionStep = 6;
    }
    else if (tension > 25) {
      tensionLevel = 1;
      tensionStep = 5;
    }
    else if (tension > 20) {
      tensionLevel = 1;
      tensionStep = 4;
    }
    else if (tension > 15) {
      tensionLevel = 0;
      tensionStep = 3;
    }
    else if (tension > 10) {
      tensionLevel = 0;
      tensionStep = 2;
    }
    else if (tension > 5) {
      tensionStep = 1;
    }

    // Once activity stops, a started animation keeps playing until it finishes.
    if ((active) || (!meterLayer.isFinished()))
    {
      if (tensionLevel >= 0) {
        meterLayer.setCurrentSound(1 + tensionLevel, 1);
        meterLayer.advance(1);
      }

    }

    // Step 0 plays the idle track, but only after the intro entries have been removed.
    if ((tensionStep == 0) && (!pendingReset)) {
      speedLayer.setCurrentSound(4, 4);
      speedLayer.advance(1);
    }
    else if ((active) || (!speedLayer.isFinished())) {
      // Level mode 1 uses a different range of speed tracks.
      if (getLevelMode(levelIndex) == 1) {
        speedLayer.setCurrentSound(15 + tensionStep, 1);
      }
      else {
        speedLayer.setCurrentSound(4 + tensionStep, 1);
      }
      speedLayer.advance(1);
    }

    if ((active) || (!shieldLayer.isFinished()))
    {
      shieldLayer.setCurrentSound(0, 4);
      shieldLayer.advance(1);
    }

    // The power animation advances only at the top band.
    if (tensionStep == 8) {
      powerLayer.setCurrentSound(14, 2);
      powerLayer.advance(1);
    }
    return false;
  }

  /**
   * Draws the charge screen: labels, HUD frames and players, the prompts, and after the intro the
   * vertical energy bar with its percentage.
   */
  private void renderScene()
  {
    if (dirtyFlag) {
      dirtyFlag = false;
    }

    playEntriesFor(0);
    playEntriesFor(1);

    hudSprite.paintFrame(ResourceLoader.graphics, 6, screenWidth >> 1, 93, 0);

    speedLayer.draw();
    // The meter track is set only when tensionLevel is 0 or more, so it is drawn only then.
    if (tensionLevel >= 0) {
      meterLayer.draw();
    }
    shieldLayer.draw();

    sprites[93].paintFrame(ResourceLoader.graphics, 3, screenWidth >> 1, 93, 0);

    // Above 40, the animated power layer replaces static frame 49.
    if (tension <= 40) {
      hudSprite.paintFrame(ResourceLoader.graphics, 49, screenWidth >> 1, 93, 0);
    }
    else if (tension > 40) {
      powerLayer.draw();
    }

    int playerFrame = segmentsDone ? 3 : 3;
    // After the intro, the player frame switches to 2 while a charge key is held.
    if ((segmentsDone) && 
      ((ResourceLoader.isKeyDown(5)) || (ResourceLoader.isKeyDown(11)))) {
      playerFrame = 2;
    }
    hudSprite.paintFrame(ResourceLoader.graphics, playerFrame, screenWidth >> 1, 93, 0);

    // The marker rises as dangerOffset grows.
    hudSprite.paintFrame(ResourceLoader.graphics, 62, screenWidth >> 1, 93 - dangerOffset + 18, 0);

    if (segmentsDone)
    {
      if ((pendingReset) && (phase != 2)) {
        chargeLayer.draw();

        // Blinks the prompt: it shows on 10 of every 15 ticks.
        if (ResourceLoader.frameTick % 15 > 5) {
          smallFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(7), screenWidth >> 1, 130, 17);
        }

      }

      // When the button is not held, the prompt also flashes on 9 of every 60 ticks.
      if ((!buttonHeld) && 
        (ResourceLoader.frameTick % 60 > 50)) {
        smallFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(7), screenWidth >> 1, 130, 17);
      }

      sprites[8].paintFrame(ResourceLoader.graphics, 11, 133, 86, 0);

      // The fill is 105 pixels at full energy. For example, energy 200 draws 52 rows, since 105 ×
      // 200 / 400 = 52.5 truncates to 52.
      for (int i = 0; i < 105 * energy / 400; i++)
      {
        if (i > 0) {
          sprites[8].paintFrame(ResourceLoader.graphics, 7, 133, 86, 0);
        }
        sprites[8].paintFrame(ResourceLoader.graphics, 12, 133, 86 - i, 0);
      }

      // The cap sits at the top of the fill.
      sprites[8].paintFrame(ResourceLoader.graphics, 14, 133, 86 - 105 * energy / 400, 0);

      // Up to 60%, the label rides just above the fill; energy 200 puts it at 96 − 52 = 44. Above
      // 60%, it stays at 33.
      int labelY = energy * 100 / 400 > 60 ? 33 : 96 - 105 * energy / 400;
      smallFont.drawString(ResourceLoader.graphics, new StringBuffer().append(energy * 100 / 400).append("%").toString(), 
        133 + (sprites[8].getCellX(11) >> 1), labelY, 33);
    }

    playEntriesFor(2);
  }

  private int progressPercent()
  {
    // Shows 400 energy as 100; partial values truncate.
    return energy * 100 / 400;
  }

  /**
   * Folds a fixed value into a triangle that peaks at 20. For example, 30 becomes 40 − 30 = 10,
   * which is 50%.
   */
  private int pulsePercent()
  {
    int value;
    if ((value = ResourceLoader.fromFixed(flipIndex)) > 20) {
      value = 40 - value;
    }
    return value * 100 / 20;
  }

  /**
   * Copies the current level's values into fields, builds the reference tables and the bar
   * geometry, and then starts the timer.
   */
  private void loadLevel()
  {
    initHud(0, 0, 1);

    entityCount = getLevelValue(1);
    selectedIndex = getLevelValue(2);
    // baseRate starts equal to maxHealth, so progressRatio reads 0 right after loading.
    maxHealth = readByte(78, difficulty, 0) * 100;
    baseRate = maxHealth;
    barMode = getLevelValue(4);
    goalScore = getLevelValue(5);
    initialLives = getLevelValue(6);
    bonusLimit = getLevelValue(7);

    startDelay = getLevelValue(9);
    spawnWeight = getLevelValue(10);
    stageCount = getLevelValue(11);
    paletteSize = getLevelValue(24);
    rowOffset = getLevelValue(12);
    columnOffset = getLevelValue(13);
    frameRate = getLevelValue(14);
    speedScale = readByte(83, difficulty, 0) * 100;
    spriteSheetIndex = getLevelValue(16);
    chargeLevel = getLevelValue(17);
    drainSpeed = getLevelValue(18);
    minBound = getLevelValue(19);
    maxBound = getLevelValue(20);
    landX = getLevelValue(21);
    landY = getLevelValue(22);
    finalFrame = getLevelValue(23);

    if (barMode == 4) {
      try {
        throwTime = getLevelValue(28 + paletteSize);
        bossStep = getLevelValue(29 + paletteSize);
        bossDelay = getLevelValue(30 + paletteSize);
      }
      catch (Exception ex) {
        // If reading these boss values throws, these defaults are used instead.
        throwTime = 139;
        bossStep = 2;
        bossDelay = 1;
      }
    }

    meterValue = -1;
    baseValue = (throwPower = 0);

    // Level values from 25 onward hold paletteSize entries, followed by entityCount entries.
    endTableA = new int[paletteSize];
    for (int i = 0; i < paletteSize; i++) {
      endTableA[i] = getLevelValue(i + 25);
    }
    int offset = 25 + paletteSize;

    endTableB = new int[entityCount];
    for (int i = 0; i < entityCount; i++) {
      endTableB[i] = getLevelValue(offset + i);
    }
    // selectedIndex must be below entityCount, or this throws.
    activeSequence = endTableB[selectedIndex];

    comboCount3 = 0;
    offsetDelta = 0;
    pulseDir = 1;

    // Bar modes 3 and 5 use a shorter bar base and tighter offsets than the other modes.
    if ((barMode == 3) || (barMode == 5)) {
      barBaseY = ResourceLoader.toFixed(110);
      // Divides by baseRate, so a table value of zero at 78 would throw here.
      stepSize = ResourceLoader.toFixed(getLevelValue(8)) / baseRate;
      barOffsetX = -13;
      barOffsetY = 4;
      barTop = -2;
      groundY = 97;
      ceilingY = 56;
    }
    else {
      barBaseY = ResourceLoader.toFixed(116);
      stepSize = ResourceLoader.toFixed(getLevelValue(8)) / baseRate;
      barOffsetX = -29;
      barOffsetY = 10;
      barTop = 4;
      groundY = 97;
      ceilingY = 56;
    }

    scrollX2 = (scrollY2 = 0);
    scrollDx = (scrollDy = 0);

    timeLeft = 1200;
    finished3 = false;
    bonusActive3 = false;
    firstRun = true;

    endBackground = sprites[spriteSheetIndex];
    gemFrame = landY;

    endOverlayA = new SoundPlayer(endBackground, 99, 53);
    endOverlayA.setCurrentSound(gemFrame, 1);

    // Created at the scroll origin, which is zero at this point.
    endOverlayB = new SoundPlayer(endBackground, scrollX2, scrollY2);
    endOverlayB.setCurrentSound(finalFrame, -1);

    startTimer(readByte(88, difficulty, 0) * 1000);
    setDefaultPanel();

    // For example, segmentStart 2 and segmentEnd 10 give 7.
    meterThreshold = drainSpeed - chargeLevel - 1;
    alive = false;
    initCounters(-1);
  }

  private int progressRatio()
  {
    int a = 0; int b = 0; int result = 0;

    if (barMode == 2) {
      // In mode 2, baseValue counts up from 0 (loadLevel); until it is nonzero the ratio is 0.
      result = baseValue == 0 ? 0 : (baseValue - throwPower) * 100 / baseValue;
    } else {
      int max = maxHealth;
      // For example, max 500, baseRate 300 and offsetDelta 50 give 150 × 100 / 500 = 30.
      result = (max - baseRate - offsetDelta) * 100 / max;
    }

    return result;
  }

  private int computeRate() {
    // The divisor is 1 when multiplier is 0. For example, ballDx 40, multiplier 2 and level value
    // 4 give 4000 / 9 = 444.
    return ballDx * 100 / (1 + multiplier * getLevelValue(3));
  }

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
        paddleX = getLevelValue(35);
        paddleIndex = 0;
        lastProgress = 0;
        isLoaded = false;

        paddleMax = getLevelValue(2);
        clipWidth = getLevelValue(3);
        clipHeight = findEntry(2);
        colorLevelA = 103;
        ballAngle = 103;
        ballSpeed = 103;
        highlightBase = ballCenter = ResourceLoader.toFixed(156);
        setEntryX(clipHeight, ResourceLoader.toFixed(ballAngle));
        setEntryY(clipHeight, ballCenter);
        ballSpeed = ResourceLoader.fromFixed(lastProgress);
        // Each color packs three level values as 0xRRGGBB; for 10, 20, 30 that is 10*65536 +
        // 20*256 + 30 = 660510. Each value must lie in 0..255 or its bits run into the next
        // channel.
        bonusCount = getLevelValue(7) << 16 | getLevelValue(8) << 8 | getLevelValue(9);
        highlightColor = getLevelValue(10) << 16 | getLevelValue(11) << 8 | getLevelValue(12);
        fillColor = getLevelValue(13) << 16 | getLevelValue(14) << 8 | getLevelValue(15);
        ballDx = getLevelValue(23);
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
            paddleMax = difficultyTable[tableRow][0];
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
        ResourceLoader.seedRandom(System.currentTimeMillis());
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
                ResourceLoader.drawBarSegments(
                        curvePoints[seg], curvePoints[seg + 1],
                        curvePoints[seg + 2], curvePoints[seg + 3], 
                        curvePoints[seg + 4], curvePoints[seg + 5], t);
                // The left index is taken before the increment and the right side sees the new
                // value, so the stored x is (old + 1) >> 1: 0 for index 0, 1 for index 2, 2 for
                // index 4, the sample number.
                curveLine[lineIndex++] = lineIndex >> 1;
                // evalCurve leaves its result in the static curveResult, which must be read right
                // after each call.
                curveLine[lineIndex++] = ResourceLoader.frameYOffset;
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
            helpSprite.paintFrame(helpGraphics, spriteX, sliderLength - xPos, baseY, 0);
        } while (xPos + stepMaxX < sliderLength);
        int yPos2 = 0;
        // Same scatter below the curve, with y between the curve's row and the bottom row 35.
        do {
            yPos2 = ResourceLoader.randomRange(yPos2 + stepMinX, yPos2 + stepMaxX);
            int baseY = ResourceLoader.randomRange(curveLine[(yPos2 << 1) + 1] - 179 + 17, 35);
            int spriteX = ResourceLoader.randomRange(labelX2, labelY2);
            helpSprite.paintFrame(helpGraphics, spriteX, sliderLength - yPos2, baseY, 0);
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
        return paddleIndex * 100 / (sliderLength - 1) / knobHeight;
    }

    /**
     * Reads the level into entries, path, gauge and badge fields used by paintHud, then starts a
     * timer whose length comes from readByte(53, difficulty, 0) seconds.
     */
    private void loadLevel2() {
        initHud(1, 0, 1);
        initPosition(ResourceLoader.toFixed(getLevelValue(3)), ResourceLoader.toFixed(getLevelValue(4)), 512, 256, 512, 2048);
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
        gaugeDelta = entryCount - 1;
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
        pathXSlot = new int[entryCount];
        pathYSlot = new int[entryCount];
        for (int i = 0; i < entryCount; i++) {
            // Entry 0 goes last: with start (10, 20), end (40, 25) and entry 0 at (50, 60),
            // pathX[entryCount - 1] = 80 and pathY = 65.
            pathXSlot[entryCount - i - 1] = entryIds[(i << 2) + 2] + dx;
            pathYSlot[entryCount - i - 1] = entryIds[(i << 2) + 3] + dy;
        }

        originX2 = getLevelValue(11);
        originY2 = getLevelValue(12);
        focusWidth = getLevelValue(25);
        heldObject = 0;
        badgeId = getLevelValue(22);
        flashSegments = new int[2];
        for (int i = 0; i < 2; i++) {
            flashSegments[i] = getLevelValue(i + 23);
        }
        badgeFrame = flashSegments[0];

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
        playEntriesFor(0);
        switch (phase3) {
            // Phase 0 draws the icon at the start entry and then falls into case 1, whose guard
            // stops it there.
            case 0: {
                sprites[iconType].paintFrame(ResourceLoader.graphics, 35, startX2 + iconOffsetX, startY2 + iconOffsetY, 0);
            }
            case 1: {
                if (phase3 != 1) break;
                sprites[iconType].paintFrame(ResourceLoader.graphics, 35, originX2 + iconOffsetX, originY2 + iconOffsetY, 0);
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
                sprites[iconType].paintFrame(ResourceLoader.graphics, 35, endX + iconOffsetX, endY + iconOffsetY, 0);
                break;
            }
        }
        playEntriesFor(1);
        for (int i = 0; i < entryCount; i++) {
            playEntriesFor(i + 2);
        }
        sprites[badgeId].paintFrame(ResourceLoader.graphics, badgeFrame, ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY), 0);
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
        leftPanel.paintFrame(ResourceLoader.graphics, 0, panelX2, panelY2, 0);
        if (panelScroll > 0) {
            rightPanel.setPalette(0);
            rightPanel.paintFrame(ResourceLoader.graphics, panelOffset + panelScroll - 1, panelX2, panelY2, 0);
        }
        leftPanel.paintFrame(ResourceLoader.graphics, 1, panelX2, panelY2, 0);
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

        trackTotalLength = 0;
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
            trackTotalLength += barSegments[i + 1];
            flip = flip == 0 ? 1 : 0;
        }

        // Needs a nonzero total length, or this and the later divisions fail.
        pixelScale = trackTotalLength * 176 / 10000;
        filledWidth = 0;
        lastBarOffset = 0;
        attemptCount = 0;
        int prevOffset = 0;
        int runningTotal = 0;

        // convert segment lengths to pixels
        for (int i = 0; i < barSegments.length; i += 2) {
            int pixelOffset = (runningTotal += barSegments[i + 1]) * pixelScale / trackTotalLength;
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
     * Same scaling as initTrack, so it needs trackTotalLength set by initTrack.
     */
    private int scaleToTrack(int value) {
        return value * pixelScale / trackTotalLength;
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
                int spriteHeight = spriteRef.getCellY(spriteFrame);
                sprites[24].paintFrame(ResourceLoader.graphics, 9, segStart, 153, 0);
                spriteRef.paintFrame(ResourceLoader.graphics, spriteFrame, segStart - (barInset >> 1),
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
            int effectX = effect.originX;
            int effectY = effect.originY;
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
                int flashHalf = flashSprite.getCellX(flashFrame) >> 1;
                int flashHeight = flashSprite.getCellY(flashFrame);
                // The sprite is centred on the flash segment.
                flashSprite.paintFrame(ResourceLoader.graphics, flashFrame, flashPos + (flashWidth >> 1) - flashHalf,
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

/*
    * Runs a lane-matching track game. advanceTrack turns screen positions into track slots and
    * compares each slot's scripted lane with the player's active lane. It updates hit and miss
    * counters, an event queue and per-segment states, which getScorePercent, getMissPercent and
    * getStarRating turn into results. The same controller also runs a ring of sprite entries placed
    * by angle, a scrolling strip of item icons that can be cycled and removed, and a text panel with
    * an animated label. It saves settings and best scores as one byte record. Static arrays
    * (segmentState, sprites, attempts, bitmaskArray) carry state between these methods. handleHit or
    * resetWheel must build the ring before the slot methods run, and initScrollStrip must run before
    * the strip is drawn.
    */

/**
    * Builds on ResourceLoader for its static graphics context, its fixed-point helpers (toFixed and
    * fromFixed) and its record storage.
    */


    /**
     * Handles every slot between the previous position and the new one, so no slot is skipped or
     * done twice. Example: pixelScale 10, trackTotalLength 100, lastPosition 30, position 50 gives
     * slots 4 and 5, since slot 3 belonged to the previous call. Slots must come in rising order,
     * because the lane search only moves forward.
     */
    private void advanceTrack(int position, int activeLane) {
        int firstSlot = this.lastPosition * pixelScale / trackTotalLength + 1;
        int lastSlot = position * pixelScale / trackTotalLength;
        currentPosition = lastSlot;
        for (int slot = firstSlot; slot <= lastSlot; slot++) {
            int trackId = -1;
            int edge = this.accumTime;

            // Find which scripted lane this slot belongs to.
            for (int index = this.flashCount; index < barSegments.length; index += 2) {
                edge += barSegments[index + 1];
                if (slot < edge) {
                    trackId = barSegments[index];
                    break;
                }
                this.flashCount = index + 2;
                this.accumTime = edge;
                globalCounter = this.accumTime;
            }

            // nearEnd is true while the newest slot lies fewer than barInset slots after the start
            // of the current entry.
            boolean nearEnd = false;
            if (lastSlot - globalCounter > 0 && lastSlot - globalCounter < barInset) {
                nearEnd = true;
            }
            // Past that window, a segment not yet marked as hit is marked as missed.
            if (lastSlot - globalCounter > barInset && segmentState[this.flashCount / 4] != 1) {
                segmentState[this.flashCount / 4] = 2;
            }

            boolean matches = trackId == activeLane;
            // Every live effect moves one step for each slot handled.
            for (int effectIdx = 0; effectIdx < effects.length; effectIdx++) {
                if (effects[effectIdx] != null) {
                    effects[effectIdx].advance(1);
                }
            }

            // Spawning is limited to one effect per 750 units of elapsedTime. flagOffset resets
            // even on slots with no lane, so those slots also use up the interval. New effects
            // overwrite the ring buffer in turn and show a different sprite for the matching lane.
            if (elapsedTime - flagOffset > 750) {
                if (trackId != -1) {
                    int randomRoll = ResourceLoader.randomRange(0, 7);
                    if (++effectIndex >= effects.length) {
                        effectIndex = 0;
                    }
                    SoundScript script = matches ? sprites[31] : sprites[28];
                    effects[effectIndex] = new SoundPlayer(script, 0, 0);
                    effects[effectIndex].setCurrentSound(0, 1);
                    effects[effectIndex].setPosition(slot, randomRoll);
                }
                flagOffset = elapsedTime;
            }

            // isTrackReady true means no event is open. The first slot with no lane or with the
            // active lane closes the open event, shows message 22 once missCount exceeds 2 (23
            // otherwise) and reselects the cursor target.
            if (trackId == -1) {
                if (!isTrackReady) {
                    extendLastEvent(slot);
                    isTrackReady = true;
                    missCount++;
                    if (missCount > 2) {
                        showMessage(22, 500);
                    } else {
                        showMessage(23, 500);
                    }
                    selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                }
            } else {
                if (trackId == activeLane) {
                    barCursor++;
                    if (!isTrackReady) {
                        extendLastEvent(slot);
                        isTrackReady = true;
                        missCount++;
                        if (missCount > 2) {
                            showMessage(22, 500);
                        } else {
                            showMessage(23, 500);
                        }
                        selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                    }
                } else {
                    if (isTrackReady) {
                        pushEvent(slot, trackId);
                        isTrackReady = false;
                        showMessage(21, 500);
                        selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                        missCount = 0;
                    } else if (trackId != eventQueue[eventHead + 2]) {
                        extendLastEvent(slot);
                        pushEvent(slot, trackId);
                    }
                    lastBarOffset++;
                }

                // attemptCount counts every slot that has a lane, whether it matched or not, and
                // is the denominator for the default score.
                attemptCount++;
                // Inside the start window, a matching slot marks the segment as hit. A mismatch
                // marks it as missed only if it was not already hit.
                if (nearEnd) {
                    if (trackId == activeLane) {
                        segmentState[this.flashCount / 4] = 1;
                    } else if (segmentState[this.flashCount / 4] != 1) {
                        segmentState[this.flashCount / 4] = 2;
                    }
                }
            }
        }
        this.lastPosition = position;
    }

    /**
     * Thresholds from getScorePercent: 90 and up gives 2, 70–89 gives 1, 50–69 gives 0 and below
     * 50 gives -1; for example 75 gives 1.
     */
    private int getStarRating() {
        int percent;
        if ((percent = getScorePercent()) >= 90) {
            return 2;
        }
        if (percent >= 70) {
            return 1;
        }
        if (percent >= 50) {
            return 0;
        }
        return -1;
    }

    /**
     * In mode 1 the score is the segments not missed plus bonusHits, over all segments plus the
     * flash groups. bonusHits is first capped at the group count, and the cap is written back to
     * the field. Example: 4 segments with 1 missed, 8 flash ints (2 groups) and bonusHits 3 capped
     * to 2 gives (2+4-1)*100/6 = 83.
     */
    private int getScorePercent() {
        if (getLevelMode(levelIndex) == 1) {
            int doneCount = 0;
            for (int idx = 0; idx < segmentState.length; ++idx) {
                if (segmentState[idx] == 2) {
                    ++doneCount;
                }
            }
            bonusCounter2 = bonusCounter2 > flashSegments.length / 4 ? flashSegments.length / 4 : bonusCounter2;
            return (bonusCounter2 + segmentState.length - doneCount) * 100 / (segmentState.length + flashSegments.length / 4);
        }
        // With no attempts the score counts as 100, which also avoids dividing by zero.
        if (attemptCount == 0) {
            return 100;
        }
        return barCursor * 100 / attemptCount;
    }

    /**
     * Mode 1 uses the same denominator as getScorePercent, with missed segments as the numerator.
     * Other modes divide the mismatched slots by filledWidth, which must be non-zero here.
     */
    private int getMissPercent() {
        if (getLevelMode(levelIndex) == 1) {
            int doneCount = 0;
            for (int idx = 0; idx < segmentState.length; ++idx) {
                if (segmentState[idx] == 2) {
                    ++doneCount;
                }
            }
            return doneCount * 100 / (segmentState.length + flashSegments.length / 4);
        }
        return lastBarOffset * 100 / filledWidth;
    }

    /**
     * Only the first group whose inclusive range [start, start+len] holds currentPosition decides
     * the result. Example: group {2,10,5,-1} at position 15 hits for kind 2 and sets the marker to
     * 0. Any other kind returns false without checking later groups.
     */
    private boolean isHitAt(int kind) {
        for (int k = 0; k < flashSegments.length; k += 4) {
            int segStart = flashSegments[k + 1];
            int segLen = flashSegments[k + 2];
            if (currentPosition >= segStart && currentPosition <= segStart + segLen) {
                if (kind == flashSegments[k]) {
                    if (flashSegments[k + 3] < 0) {
                        flashSegments[k + 3] = 0;
                    }
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Builds the ring. Each slot gets state -1 and its own sprite entry. With 32 or more slots, 24
     * go on the inner ring and the rest outside; otherwise 8 go outside. Example: count 20 gives
     * 12 inner slots, so arcA is fixed-point 30 degrees and arcB 45. count must exceed 8 so
     * innerCount is not zero.
     */
    private void handleHit(int count, int spriteIndex, int spareA, int spareB) {
        pointerSprite2 = sprites[spriteIndex];
        pathData = new int[count << 1];
        pathSlots = new int[count];
        for (int k = 0; k < pathSlots.length; ++k) {
            pathData[k << 1] = -1;
            pathSlots[k] = addSprite(0, 0, spriteIndex, -1, 0, 1);
        }
        dialXNear = 32;
        dialYNear = 18;
        height = 16;
        climbState = 9;
        pathCount = 0;
        if (count >= 32) {
            innerCount = 24;
            climbStateTime = count - 24;
        } else {
            innerCount = count - 8;
            climbStateTime = 8;
        }
        arcA = ResourceLoader.toFixed(360) / innerCount;
        arcB = ResourceLoader.toFixed(360) / climbStateTime;
        firstBonus = -1;
    }

    /**
     * The null check lets this run when no ring exists. Clearing pathSlots makes the next
     * resetWheel build the ring again.
     */
    private void releaseWheel() {
        pointerSprite2 = null;
        pathData = null;
        if (pathSlots != null) {
            for (int k = 0; k < pathSlots.length; ++k) {
                removeEntry(pathSlots[k]);
            }
        }
        pathSlots = null;
    }

    /**
     * Outer-ring slots start after a full fixed-point 360, so their angles never overlap inner
     * ones. Example with 12 inner slots: slot 13 gives arcB + toFixed(360).
     */
    private int angleForSlot(int slot) {
        if (slot < innerCount) {
            return slot * arcA;
        }
        return (slot - innerCount) * arcB + ResourceLoader.toFixed(360);
    }

    /**
     * Builds the ring on first use with ringSize slots and sprite 5, then sets every slot to state
     * 3 in both pathData and its sprite entry.
     */
    private void resetWheel(int ignored) {
        if (pathSlots == null) {
            handleHit(ringSize, 5, 48, 29);
        }
        for (int k = 0; k < pathSlots.length; ++k) {
            pathData[k << 1] = 3;
            setEntryParamA(pathSlots[k], 3);
        }
    }

    /**
     * Keeps the stored state and the sprite entry's parameter in step; slot must be below the ring
     * size.
     */
    private void setSlotState(int slot, int state) {
        pathData[slot << 1] = state;
        setEntryParamA(pathSlots[slot], state);
    }

    /**
     * Forward searches slots below firstBonus. Backward adds 360 to the angle and searches from
     * firstBonus to the end. With firstBonus still -1 no slot can match.
     */
    private int findNearestSlot(int angle, boolean forward) {
        int startSlot;
        int endSlot;
        if (forward) {
            startSlot = 0;
            endSlot = this.firstBonus;
        } else {
            angle += 360;
            startSlot = this.firstBonus;
            endSlot = pathData.length >> 1;
        }
        if (this.firstBonus == -1) {
            return -1;
        }
        // Finds the first slot in range whose stored angle is at least the given angle, then
        // weighs it against the slot before it. When that is the first slot, it wraps to the last
        // slot of the range and to slot 0.
        int bestSlot = startSlot;
        for (int k = startSlot << 1; k < endSlot << 1; k += 2) {
            if (angle <= pathData[k + 1]) {
                bestSlot = k >> 1;
                break;
            }
        }
        int lowerSlot;
        int upperSlot;
        if (bestSlot == startSlot) {
            lowerSlot = endSlot - 1;
            upperSlot = 0;
        } else {
            lowerSlot = bestSlot - 1;
            upperSlot = bestSlot;
        }
        int lowerDist = ResourceLoader.abs(angle - pathData[(lowerSlot << 1) + 1]);
        int upperDist = ResourceLoader.abs(pathData[(upperSlot << 1) + 1] - angle);
        // The closer of the two candidates wins, but only within 5 units; otherwise -1 means
        // nothing is near enough.
        if (lowerDist < upperDist) {
            if (lowerDist <= 5) {
                return lowerSlot;
            }
            return -1;
        }
        if (upperDist <= 5) {
            return upperSlot;
        }
        return -1;
    }

    /**
     * Mode 2 always draws frame bonusCounter. Other modes pick one of 16 frames from bonusBase by
     * value / 22, so 0–21 gives frame 0, 100 gives 4 and anything from 330 up gives 15.
     */
    private void drawLevelIcon(int value, int x, int y, int frame) {
        pointerSprite2.setPalette(frame);
        if (getLevelMode(levelIndex) == 2) {
            pointerSprite2.drawFrame(ResourceLoader.graphics, bonusCounter, x, y, 0, 0, 0);
            return;
        }
        int iconIndex;
        if ((iconIndex = value / 22) > 15) {
            iconIndex = 15;
        }
        pointerSprite2.drawFrame(ResourceLoader.graphics, bonusBase + iconIndex, x, y, 0, 0, 0);
    }

    /**
     * Makes five buffers stepping from colorA toward colorB with weights 0/5 to 4/5, so colorB
     * itself is never reached. Alpha is dropped and each buffer gets 127. In each channel the
     * addition happens before the shift, because + binds tighter than <<. Example: red 0 to 250 at
     * step 2 gives 100. frameImages needs startIndex + 5 slots.
     */
    private void drawGradientBar(int colorA, int colorB, int spare, int startIndex, int width, int height) {
        int[] colorFrom = new int[4];
        int[] colorTo = new int[4];
        unpackArgb(colorFrom, colorA);
        unpackArgb(colorTo, colorB);
        for (int step = 0; step < 5; ++step) {
            int weight = ResourceLoader.toFixed(step) / 5;
            int blended = ResourceLoader.fromFixed((colorTo[1] - colorFrom[1]) * weight) + colorFrom[1] << 16
                    | ResourceLoader.fromFixed((colorTo[2] - colorFrom[2]) * weight) + colorFrom[2] << 8
                    | ResourceLoader.fromFixed((colorTo[3] - colorFrom[3]) * weight) + colorFrom[3];
            frameImages[startIndex + step] = createBuffer(width, height, blended, 127);
        }
    }

    /**
     * Starts a banner: it lasts 1000 units from the current elapsedTime, with a timer five times
     * the given units.
     */
    private void moveUnit(int durationUnits, int spare) {
        variant = 1000;
        bannerStart = elapsedTime;
        targetValue = durationUnits * 5;
    }

    /**
     * Fills slots 0–3 with alpha, red, green, blue; 0x80FF4000 gives {128, 255, 64, 0}.
     */
    private static void unpackArgb(int[] components, int argb) {
        components[0] = 0xFF & argb >> 24;
        components[1] = 0xFF & argb >> 16;
        components[2] = 0xFF & argb >> 8;
        components[3] = 0xFF & argb;
    }

    /**
     * Works out how many strip cells to fill: the cells across the screen plus one or two spare,
     * rounded up to a multiple of step. Example: width 240, cell 40, step 4: 7 leaves 3, so 9,
     * then 3 rows gives 12. step 0 or less gives 0 and step 1 gives 1.
     */
    private int roundUpToStep(int step) {
        if (step <= 0) {
            return 0;
        }
        if (step == 1) {
            return 1;
        }
        int count;
        if ((count = screenWidth / hitValueB + 1) % step != 0) {
            count += 2;
        } else {
            ++count;
        }
        int rows = count / step;
        if (count % step != 0) {
            ++rows;
        }
        return rows * step;
    }

    private void initScrollStrip() {
        dropIndex = roundUpToStep(hitIndex);
        int shift = 0;
        // With more than one cell, hitX is pulled back into the range (-cell, 0] by whole cells.
        // The number of cells removed becomes the first item shown.
        if (dropIndex != 1) {
            shift = ResourceLoader.abs(hitX) / hitValueB;
            if (hitX > 0) {
                if (hitX % hitValueB != 0) {
                    ++shift;
                }
                hitX -= shift * hitValueB;
            } else {
                hitX += shift * hitValueB;
            }
        }
        // Fills the cells with item indices in a cycle; 3 items starting at 1 give 1,2,0,1,2,0,…
        int slot = shift;
        for (int k = 0; k < dropIndex; ++k) {
            hitSlots[k] = slot;
            ++slot;
            if (slot >= hitIndex) {
                slot = 0;
            }
        }
        dropCount = 0;
    }

    /**
     * Keeps hitX within one cell. Moving it by a cell moves the target hitY with it and turns the
     * strip's start index, wrapping at both ends.
     */
    private void scrollStripStep() {
        if (hitX < -hitValueB) {
            hitX += hitValueB;
            hitY += hitValueB;
            ++dropCount;
            if (dropCount == dropIndex) {
                dropCount = 0;
                return;
            }
        } else if (hitX > 0) {
            hitX -= hitValueB;
            hitY -= hitValueB;
            --dropCount;
            if (dropCount < 0) {
                dropCount = dropIndex - 1;
            }
        }
    }

    private void drawScrollStrip() {
        if (hitIndex == 0) {
            return;
        }
        // Anchor 20 is TOP|LEFT in MIDP Graphics. The background sits one pixel below the top
        // border line.
        int baseY = this.heightOffset;
        ResourceLoader.graphics.drawImage(cachedImage, 0, baseY + 1, 20);
        ResourceLoader.setColor(0);
        ResourceLoader.drawLine(0, baseY, screenWidth, baseY);
        ResourceLoader.drawLine(0, baseY + hitRow, screenWidth, baseY + hitRow);
        int scrollX = this.hitX;
        int stripY = this.heightOffset;
        int dropPos = this.dropCount;
        // Draws dropIndex icons from hitX, each centred in its cell, reading hitSlots round from
        // dropCount.
        for (int k = 0; k < this.dropIndex; ++k) {
            int hitId = this.hitSlots[dropPos];
            int centerX = scrollX + (this.hitValueB >> 1);
            int centerY = stripY + (this.hitRow >> 1);
            SoundScript icon;
            (icon = sprites[this.hitRecord[hitId]]).paintFrame(ResourceLoader.graphics, 0, centerX, centerY, 0);
            scrollX += this.hitValueB;
            ++dropPos;
            if (dropPos == this.dropIndex) {
                dropPos = 0;
            }
        }
        // Subtraction binds before the shift, so leftX is (width - cell) / 2, the left edge of the
        // centre cell. Side markers appear only when the strip can scroll.
        int leftX = screenWidth - hitValueB >> 1;
        int rightX = screenWidth + hitValueB >> 1;
        int midX = screenWidth >> 1;
        int midY = baseY + (hitRow >> 1);
        if (dropIndex > 1) {
            drawSpriteLeft(leftX, midY);
            drawSpriteRight(rightX, midY);
        }
        drawCenteredSprite(midX, midY);
    }

    /**
     * Each call eases hitX toward the target hitY by hitCol without passing it, and keeps the
     * strip inside one cell as it goes.
     */
    private int handleScrollKey(int key) {
        if (hitX != hitY) {
            if (hitY - hitX < 0) {
                hitX -= hitCol;
                if (hitX < hitY) {
                    hitX = hitY;
                }
                if (dropIndex > 1) {
                    scrollStripStep();
                }
            } else {
                hitX += hitCol;
                if (hitX > hitY) {
                    hitX = hitY;
                }
                if (dropIndex > 1) {
                    scrollStripStep();
                }
            }
        }
        if (autoMode) {
            key = directionBits;
        }
        // Key 5 removes the selected item by shifting later ones down, marks the freed last entry
        // -1 and clamps the selection. Emptying the list leaves the selection at -1. The strip is
        // rebuilt, and the removed id is returned.
        if (key == 5) {
            int unusedA = 0;
            int removedId = hitRecord[this.hitCount22];
            int slot = this.hitCount22;
            int unusedB = 0;
            int shift;
            for (shift = slot; shift < this.hitIndex - 1; ++shift) {
                this.hitRecord[shift] = this.hitRecord[shift + 1];
            }
            this.hitRecord[shift] = -1;
            --this.hitIndex;
            if (this.hitCount22 > this.hitIndex - 1) {
                this.hitCount22 = this.hitIndex - 1;
            }
            initScrollStrip();
            this.hitY = slotX(this.hitCount22);
            return removedId;
        }
        // Keys 3 and 4 move the target one cell. The selection becomes the item half a screen of
        // cells past the strip start, the one under the centre. Example: width 240, cell 40 gives
        // 6 cells, so 3 steps on.
        if (dropIndex > 1) {
            if (key == 3) {
                this.hitY += this.hitValueB;
            }
            if (key == 4) {
                this.hitY -= this.hitValueB;
            }
            int dropPos = this.dropCount;
            int half = screenWidth / this.hitValueB;
            for (int n = 0; n < half >> 1; ++n) {
                ++dropPos;
                if (dropPos == this.dropIndex) {
                    dropPos = 0;
                }
            }
            if (this.hitX < 0) {
                if (dropPos == this.dropIndex) {
                    dropPos = 0;
                }
                this.hitCount22 = this.hitSlots[dropPos];
            } else {
                this.hitCount22 = this.hitSlots[dropPos];
            }
        }
        return -1;
    }

    /**
     * Example: width 240, cell 40: index 0 gives 100, the centre cell's left edge, and each later
     * index is one cell further left.
     */
    private int slotX(int index) {
        return (screenWidth + hitValueB >> 1) - (index + 1) * hitValueB;
    }

    /**
     * Must run before drawPanelItem, which draws panelIcon and advances panelText.
     */
    private void initPanel() {
        panelIcon = sprites[87];
        panelText = new SoundPlayer(sprites[37], 0, 0);
        panelText.setCurrentSound(2, -1);
    }

    private void drawPanelItem(SoundScript itemScript, int imageIndex, int x, int y, int width, int padding) {
        short[] sizeData;
        // The first short from wrapText is the line count. The box height is lines times (line
        // height + spacing) plus padding.
        short frameCount = (sizeData = itemScript.wrapText(ResourceLoader.getString(imageIndex), width - padding))[0];
        int stackHeight = frameCount * (itemScript.getLineHeight() + itemScript.getLineGap());
        int innerWidth = width - padding;
        int bottomY = stackHeight + padding;
        int textX = x + (padding >> 1);
        int textY = y + (padding >> 1);
        itemScript.measureText(ResourceLoader.getString(imageIndex));
        // A single short line is centred. Example: width 100, padding 10, text 50 wide gives textX
        // = x + 5 + 20.
        if (frameCount == 1 && SoundScript.getTextWidth() < innerWidth) {
            textX = x + (padding >> 1) + (innerWidth - SoundScript.getTextWidth() >> 1);
        }
        ResourceLoader.graphics.setColor(15853516);
        ResourceLoader.fillRoundRect(x, y, width, bottomY, 20, 20);
        ResourceLoader.graphics.setColor(9849110);
        ResourceLoader.drawRoundRect(x, y, width, bottomY, 20, 20);
        drawSpriteText(ResourceLoader.getString(imageIndex), itemScript, textX, textY, innerWidth, 0);
        // The shift applies to x + innerWidth, so the icon sits at (x + innerWidth) / 2, on the
        // box's bottom edge.
        panelIcon.paintFrame(ResourceLoader.graphics, 0, x + innerWidth >> 1, y + bottomY, 0);
        // The label moves one frame per draw. It sits at the box's right edge below the box, or
        // above it if it would reach past screenHeight2 - 17.
        panelText.advance(1);
        int labelY = y + bottomY;
        int labelHeight = panelText.getTrack().getCellY(8);
        if (y + bottomY + labelHeight > screenHeight2 - 14 - 3) {
            labelY = y - labelHeight;
        }
        panelText.setPosition(x + width - 4, labelY);
        panelText.draw();
    }

    public GameController(Object first, Object second) {
        super(first, second);
        int[] ids = {12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36,
                37, 38, 39, 40, 41, 42, 43, 44, 45, -1, 0};
        char[] letters = {'A', 'B', 'C', 'D', 'E', 'F'};
    }

    /**
     * Lays out one record of SaveLayout.recordSize bytes. Byte 4 is never written, so it keeps
     * Java's zero fill.
     */
    private void saveState() {
        byte[] data;
        (data = new byte[SaveLayout.recordSize])[0] = (byte)this.saveSlot;
        data[1] = (byte)(this.musicOn ? 1 : 0);
        data[2] = (byte)(this.flagE ? 1 : 0);
        data[3] = (byte)SoundPlayer.masterVolume;
        data[5] = (byte)this.bufferHead;
        // Bitmask entries go in reverse: entry 0 at bitmaskEnd, entry 1 one byte before it, and so
        // on.
        for (int index = 0; index < bitmaskArray.length; ++index) {
            data[SaveLayout.progressEnd - index] = (byte)bitmaskArray[index];
        }
        data[SaveLayout.flagsOffset] = (byte)this.flagsByte;
        // Copies exactly 0x21 (33) bytes, so saveBuffer must hold at least that many.
        System.arraycopy(this.saveBuffer, 0, data, SaveLayout.slotsOffset, 0x21);
        // Two bytes per score, low byte first: 300 is stored as 0x2C, 0x01, and bits above 16 are
        // lost.
        for (int index = 0; index < this.bestScores.length; ++index) {
            int offset = SaveLayout.scoresOffset + index * 2;
            data[offset] = (byte)this.bestScores[index];
            data[offset + 1] = (byte)(this.bestScores[index] >> 8 & 0xFF);
        }
        // Writes the first 20 attempt counts, one byte each, keeping only the low 8 bits.
        for (int index = 0; index < 20; ++index) {
            data[SaveLayout.attemptsOffset + index] = (byte)GameController.attempts[index];
        }
        ResourceLoader.saveRecord("GloftMYCC", data);
    }

/*
    * Runs the game's per-frame state machine: update() reads the shared current state and either
    * shows the splash, the sound prompt or the title, hands off to the menu or play, or runs one step
    * of a load list per frame. State 0 sets up resources, fonts and sounds, then calls loadGameState
    * to fill the shared progress arrays from the saved record, or to create defaults and save them.
    * The load-step list (rowOffsets, walked with colCount) builds the item tables, reads the
    * per-stage data and node tree, and prepares or releases each stage's sprites, images and fields.
    * When the list ends, the code of the last step picks the next state. drawPath starts sounds and
    * tracks which music track is active, and getPressedKey turns either per-key states or a key
    * bitmask into one key index that every state uses.
    */

    /**
     * Fills the settings, progress, slot, score and attempt arrays from the saved record, or
     * resets them and writes a new record if none exists. It then unlocks every index up to
     * bufferHead. saveBuffer, bestScores and attempts must already be allocated; state 0 does this
     * before calling.
     */
    private void loadGameState()
    {
        byte[] data;

        // A null result means no record has been saved yet, so defaults are used.
        if ((data = ResourceLoader.readRecord("GloftMYCC")) == null)
        {
            saveSlot = 0;
            musicOn = false;
            // firstRun2 stays true only on this fresh path; state 0 checks it right after loading.
            flagE = firstRun2 = true;
            SoundPlayer.setMasterVolume(100);

            // The loop bound is saveBuffer.length, so bestScores must be at least as long; both
            // have 33 entries.
            for (int idx = 0; idx < saveBuffer.length; idx++)
            {
                saveBuffer[idx] = -1;
                bestScores[idx] = 0;
            }

            for (int idx = 0; idx < 20; idx++)
            {
                attempts[idx] = 0;
            }

            // The defaults are written at once, so the next start finds a record.
            saveState();
        }
        else
        {
            // Header bytes: 0 is the slot, 1 the music flag, 2 flagE, 3 the master volume and 5
            // bufferHead; byte 4 is not read here.
            saveSlot = data[0];
            musicOn = data[1] == 1;
            flagE = data[2] == 1;
            SoundPlayer.setMasterVolume(data[3]);
            bufferHead = data[5];

            // Level progress is stored backwards from its end offset
            for (int idx = 0; idx < bitmaskArray.length; idx++)
            {
                // For example, level 0 comes from byte progressEnd, level 1 from progressEnd - 1,
                // and so on.
                bitmaskArray[idx] = data[SaveLayout.progressEnd - idx];
            }

            flagsByte = data[SaveLayout.flagsOffset];

            // Copies exactly 33 bytes, which fills saveBuffer.
            System.arraycopy(data, SaveLayout.slotsOffset, saveBuffer, 0, 33);

            // Scores are little-endian 16-bit values
            for (int idx = 0; idx < bestScores.length; idx++)
            {
                // The & 0xff stops sign extension. Bytes 0x34 then 0x12 give 0x34 + (0x12 << 8) =
                // 4660, and a byte of -1 counts as 255.
                int pos = SaveLayout.scoresOffset + (idx << 1), value = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);

                bestScores[idx] = value;
            }

            for (int idx = 0; idx < 20; idx++)
            {
                // Attempts are stored one byte each and read back as signed values in -128..127.
                attempts[idx] = data[SaveLayout.attemptsOffset + idx];
            }
        }

        // Clamping keeps the inclusive loop below inside the bounds of unlocked.
        if (bufferHead >= unlocked.length)
        {
            bufferHead = unlocked.length - 1;
        }

        // The loop is inclusive, so index bufferHead itself is unlocked as well.
        for (int idx = 0; idx <= bufferHead; idx++)
        {
            unlocked[idx] = true;
        }

        // This check runs after the load or reset, so an empty highest level always forces
        // flagsByte to 1, whatever was saved.
        if (bitmaskArray[bufferHead] == 0)
        {
            flagsByte = 1;
        }
    }
    /**
     * Plays soundId through SoundPlayer.queueSound with action as the first argument and the given
     * volume. For action 0 (music) it keeps the same track running: if soundId is already active
     * and channel 0 reports ready, it returns without queueing. If the track is active but the
     * channel is not ready, it skips the stop and queues the track again. A different track stops
     * every sound first. Stopping happens even when musicOn is false, so switching sound off
     * silences the old track on the next music call.
     */
    private void drawPath(final int action, final int soundId, final int volume, final int unusedLevel, final int unusedDelay)
    {
        if (action == 0)
        {
            boolean stop = true;

            // Only a repeat of the active track reaches the readiness check.
            if (currentMusic == soundId)
            {
                try
                {
                    if (SoundPlayer.isChannelReady(0))
                    {
                        return;
                    }

                    stop = false;
                }
                catch (final Exception local)
                {
                    // If the check throws, stop is still true, so everything is stopped and the
                    // track is queued again.
                    local.printStackTrace();
                }
            }

            if (stop)
            {
                SoundPlayer.stopAll();
                // The id is cleared here and set again below only if the new track is really
                // queued.
                currentMusic = -1;
            }
        }

        if (musicOn)
        {
            // The last two values passed to queueSound are always 100 and 0.
            SoundPlayer.queueSound(action, soundId, volume, 100, 0);

            if (action == 0)
            {
                // Only music calls record the track, so sound effects never change activeMusicId.
                currentMusic = soundId;
            }
        }
    }
    /**
     * Called once per frame. It measures frame time, reads a key, handles the cheat sequence in
     * the menu, resumes music after a repaint, runs the current state's work, and finally ticks
     * the sound player and stores the frame end time. States change only by assigning
     * ResourceLoader.currentState, so the new state runs on the next call.
     */
    final void update()
    {
        frameDelta = ResourceLoader.currentTime() - lastFrameTime2;
        // Read once here for the cheat check. States further down call getPressedKey again, which
        // gives the same key as long as the key input has not changed.
        int pressedKey = getPressedKey();

        // A partial cheat sequence is dropped once 3 s pass after the last correct key.
        if (ResourceLoader.currentTime() - lastKeyTime > 3000L)
        {
            cursorX3 = 0;
        }

        switch (ResourceLoader.currentState)
        {
            case 29:
                // Entering the key sequence toggles the cheat that unlocks every level
                if (pressedKey == colorIndices[cursorX3])
                {
                    lastKeyTime = ResourceLoader.currentTime();
                    cursorX3++;

                    if (cursorX3 == colorIndices.length)
                    {
                        cheatActive = !cheatActive;
                        cursorX3 = 0;

                        if (cheatActive)
                        {
                            // Sets every level's progress to the item count of the group with the
                            // same index, so itemSlots needs at least as many groups as
                            // bitmaskArray has entries.
                            bufferHead = bitmaskArray.length;
                            for (int level = 0; level < bitmaskArray.length; ++level)
                            {
                                bitmaskArray[level] = itemSlots[level].length;
                            }
                            this.flagsByte = 0;
                            // The unlock is saved at once. Turning the cheat off only flips the
                            // flag, so the unlocked progress stays.
                            saveState();
                        }
                    }
                }
                else if (pressedKey != -1)
                {
                    cursorX3 = 0;
                }
                break;
            default:
                break;
        }

        // After a repaint, channel 0 is resumed unless the phase is 10, 11 or 12.
        if (ResourceLoader.repaintFlag && phase != 11 && phase != 12 && phase != 10)
        {
            SoundPlayer.queueResume(0);
        }

        switch (ResourceLoader.currentState)
        {
            case -1:
                SoundPlayer.pauseAll();
                break;
            // One-time startup: reads the screen size, opens the resources, loads nine sounds, the
            // fonts and the save, then moves on to the splash (state 4).
            case 0:
                screenWidth = ResourceLoader.displayWidth;
                screenHeight2 = ResourceLoader.displayHeight;
                // attempts is created here, before loadGameState writes its 20 entries.
                attempts = new int[20];
                new StringBuffer().append("<all> Screen : ").append(screenWidth).append("x").append(screenHeight2);
                createBuffer(146, 13, 16777215, 127);
                ResourceLoader.openResource("/7");
                byteBuffer = ResourceLoader.readBytes(6);
                ResourceLoader.closeResource();
                ResourceLoader.selectBank("/0");
                ResourceLoader.openResourceAt("/1", 0, 1);
                // The player is set up with 33, then sounds 0 to 8 are loaded from resource /4.
                SoundPlayer.initialize(33);
                SoundPlayer.loadSound("/4", 5);
                SoundPlayer.loadSound("/4", 4);
                SoundPlayer.loadSound("/4", 2);
                SoundPlayer.loadSound("/4", 1);
                SoundPlayer.loadSound("/4", 6);
                SoundPlayer.loadSound("/4", 3);
                SoundPlayer.loadSound("/4", 0);
                SoundPlayer.loadSound("/4", 7);
                SoundPlayer.loadSound("/4", 8);
                SoundPlayer.setMasterVolume(100);
                ResourceLoader.setEncoding("UTF-8");
                singleByteBuffer2 = new byte[]{0};

                // The sprite and image tables are static and created only when missing, so a
                // second start reuses the existing ones.
                if (sprites == null)
                {
                    sprites = new SoundScript[192];
                }
                if (imageCache == null)
                {
                    imageCache = new Image[2];
                }

                smallFont = new SoundScript();
                fontCurrent = new SoundScript();
                fontActive = new SoundScript();
                menuFont = new SoundScript();
                titleFont = new SoundScript();

                ResourceLoader.openResource("/2");

                // Each font loads its bytes from an even entry and its data from the next odd one:
                // title 0/1, small 6/7, menu 2/3.
                titleFont.loadSprite(ResourceLoader.readBytes(0), 0);
                titleFont.setSpriteData((byte[]) ResourceLoader.readObject(1));

                titleFont.setPalette(1);
                smallFont.loadSprite(ResourceLoader.readBytes(6), 0);
                smallFont.setSpriteData((byte[]) ResourceLoader.readObject(7));
                smallFont.setPalette(1);
                menuFont.loadSprite(ResourceLoader.readBytes(2), 0);
                menuFont.setSpriteData((byte[]) ResourceLoader.readObject(3));
                menuFont.setPalette(6);
                ResourceLoader.closeResource();
                titleFont.loadPaletteImages(0, 1, -1, -1);
                menuFont.loadPaletteImages(0, 1, -1, -1);
                smallFont.loadPaletteImages(0, 1, -1, -1);
                // Both references are pointed at menuFont, which replaces the two objects created
                // just above.
                fontActive = menuFont;
                fontCurrent = menuFont;
                menuFont.setIndex(-1);
                // These must exist before loadGameState, which fills them.
                saveBuffer = new byte[33];
                bestScores = new int[33];
                loadGameState();
                ResourceLoader.currentState = 4;
                // When a save existed, the stored music flag is kept in firstRun2. Either way,
                // musicOn starts false until the sound prompt.
                if (!firstRun2)
                {
                    firstRun2 = musicOn;
                    musicOn = false;
                }

                Overlay.init(GloftMYCC.midlet, GloftMYCC.controller, screenWidth, screenHeight2);
                break;
            case 1:
                // The message resource shown by load steps 0, 8 and 22.
                lastMessage = "/8";
                openList(pageTableB);
                ResourceLoader.currentState = 31;
                break;
            case 31:
                // Runs one step of the current load list per frame
                int step = loadingList[colCount];
                switch (step)
                {
                    case 0:
                        ResourceLoader.showMessage(lastMessage, 1);
                        break;
                    case 1:
                        // Loads the base sprites, builds two button players on sprite 3 at (88,
                        // 110) and a cursor on sprite 26, and creates the 146x13 off-screen image
                        // and its graphics.
                        loadSprites(holdPieces);
                        initPanel();
                        buttonYes = new SoundPlayer(sprites[3], 88, 110);
                        menuSoftkeyAnim = new SoundPlayer(sprites[3], 88, 110);
                        buttonYes.setCurrentSound(0, 1);
                        cursor = new SoundPlayer(sprites[26], 0, 0);
                        backBuffer = Image.createImage(146, 13);
                        fadeGraphics = backBuffer.getGraphics();
                        break;
                    case 3:
                        // Built only on the first pass; itemIds stays set afterwards, so later
                        // load lists skip this step.
                        if (itemIds == null)
                        {
                            itemIds = new int[33];
                            itemTypes = new int[33];
                            bestTimes = new int[33];
                            groupIds = new int[33];
                            dropFlags = new int[33];
                            // Counts the items in each group. The counts are used first to size
                            // the group arrays and then as countdowns while filling them.
                            int[] used = new int[bonusIds.length];

                            for (int k = 0; k < used.length; ++k)
                            {
                                used[k] = 0;
                            }

                            groupItemLinks = new int[33][];
                            ResourceLoader.openResource("/3");

                            for (int k = 0; k < 33; ++k)
                            {
                                byte[] bs;
                                // Record layout, as 16-bit values: 0 id, 2 type, 4 best time, 6
                                // group, 8 drop flag, 10 effect count, then that many effect
                                // values.
                                itemIds[k] = ResourceLoader.readShort(bs = ResourceLoader.readBytes(k), 0);
                                itemTypes[k] = ResourceLoader.readShort(bs, 2);
                                bestTimes[k] = ResourceLoader.readShort(bs, 4);
                                groupIds[k] = ResourceLoader.readShort(bs, 6);
                                // A group id outside 0..bonusIds.length-1 throws here.
                                ++used[groupIds[k]];
                                dropFlags[k] = ResourceLoader.readShort(bs, 8);
                                int p = 10;
                                short count;
                                groupItemLinks[k] = new int[count = ResourceLoader.readShort(bs, p)];
                                p += 2;

                                for (int m = 0; m < count; ++m)
                                {
                                    groupItemLinks[k][m] = ResourceLoader.readShort(bs, p);
                                    p += 2;
                                }
                            }

                            ResourceLoader.closeResource();
                            itemSlots = new int[used.length][];
                            itemSlotCounts = new int[used.length][];

                            for (int k = 0; k < used.length; ++k)
                            {
                                // used[k] still holds the full count, so the fill below starts at
                                // slot 0.
                                itemSlots[k] = new int[used[k]];
                                itemSlotCounts[k] = new int[2 + used[k]];
                                // The last two entries are fixed to -1 and 3; the item entries
                                // come before them.
                                itemSlotCounts[k][itemSlotCounts[k].length - 1] = 3;
                                itemSlotCounts[k][itemSlotCounts[k].length - 2] = -1;
                            }

                            for (int k = 0; k < 33; ++k)
                            {
                                int len;
                                // The slot is len - used[group] for both arrays, and the decrement
                                // happens only after both indexes are taken. For a group of 3 the
                                // items go to slots 0, 1 and 2 in record order.
                                itemSlots[groupIds[k]][(len = itemSlots[groupIds[k]].length) - used[groupIds[k]]] = itemIds[k];
                                itemSlotCounts[groupIds[k]][len - used[groupIds[k]]--] = 12 + k;
                            }
                        }
                        break;
                    case 4:
                        // If this is the last step, the list ends in the menu (state 29).
                        resetSafely();
                        break;
                    case 6:
                        // Releases the sprites loaded in step 1, and the yes button player with
                        // them.
                        copyValues(holdPieces);
                        buttonYes = null;
                        break;
                    case 8:
                        ResourceLoader.showMessage(lastMessage, 2);
                        break;
                    case 9:
                    {
                        int level = itemIndex;
                        ResourceLoader.openResource("/3");
                        byte[] bs;
                        // Skips the effect list: 10 + 2 + 2 × count. With 3 effects, scriptStart
                        // is 18.
                        int scriptStart = 10 + (2 + (ResourceLoader.readShort(bs = ResourceLoader.readBytes(level), 10) << 1));
                        // Skips a second count-prefixed list. If scriptStart holds 4, the stage
                        // count is at 18 + 2 + 8 = 28.
                        int pos = scriptStart + (2 + (ResourceLoader.readShort(bs, scriptStart) << 1));
                        short count = ResourceLoader.readShort(bs, pos);
                        pos += 2;
                        gradeCodes = new int[count];
                        levelData = new int[count][6];
                        frameRows = new int[count][];
                        resourceLists = new int[count][];
                        commandLists = new int[count][];
                        int r;

                        // Each stage is its type, six levelData values, then three count-prefixed
                        // lists: commandTable, commandLists and frameRows.
                        for (r = 0; r < count; r++)
                        {
                            gradeCodes[r] = ResourceLoader.readShort(bs, pos);
                            pos += 2;

                            for (int col = 0; col < 6; ++col)
                            {
                                levelData[r][col] = ResourceLoader.readShort(bs, pos);
                                pos += 2;
                            }

                            short tableCount;
                            resourceLists[r] = new int[tableCount = ResourceLoader.readShort(bs, pos)];
                            pos += 2;

                            for (int col = 0; col < tableCount; ++col)
                            {
                                resourceLists[r][col] = ResourceLoader.readShort(bs, pos);
                                pos += 2;
                            }

                            short listCount;
                            commandLists[r] = new int[listCount = ResourceLoader.readShort(bs, pos)];
                            pos += 2;

                            for (int col = 0; col < listCount; ++col)
                            {
                                commandLists[r][col] = ResourceLoader.readShort(bs, pos);
                                pos += 2;
                            }

                            short rowCount;
                            frameRows[r] = new int[rowCount = ResourceLoader.readShort(bs, pos)];
                            pos += 2;

                            for (int col = 0; col < rowCount; ++col)
                            {
                                frameRows[r][col] = ResourceLoader.readShort(bs, pos);
                                pos += 2;
                            }
                        }

                        // PathTable.yTable needs an entry at level + 1, because the slice runs
                        // between consecutive offsets.
                        int size = PathTable.yTable[level + 1] - PathTable.yTable[level];
                        levelBytes = new byte[size];
                        System.arraycopy(this.byteBuffer, PathTable.yTable[level], levelBytes, 0, size);
                        levelMap = new byte[10][10];

                        // Zeroing matters because 0 marks an empty slot in the tree scan below.
                        for (r = 0; r < levelMap.length; r++)
                        {
                            for (int parent = 0; parent < levelMap[r].length; parent++)
                            {
                                levelMap[r][parent] = 0;
                            }
                        }

                        // Pairs are (node, parent); the root has parent -1
                        for (r = 0; r < size / 2; r++)
                        {
                            // Only the first pair with parent -1 is taken. If no pair has parent
                            // -1, levelMap[0][0] stays 0 and levelRows keeps its earlier value.
                            if (levelBytes[(r << 1) + 1] == -1)
                            {
                                levelMap[0][0] = levelBytes[r << 1];
                                levelRows = 1;
                                break;
                            }
                        }
                        // Each row lists the children of the previous row's nodes, in that row's
                        // order and then pair order. For example, pairs (5,-1), (6,5), (7,5) give
                        // row 0 = [5] and row 1 = [6, 7]. Row 2 then finds no children and stops,
                        // leaving levelRows at 2. A row can hold at most 10 children.
                        for (r = 1; r < levelMap.length; r++)
                        {
                            int filled = 0;

                            for (int parent = 0; parent < levelMap[r - 1].length; parent++)
                            {
                                for (int pair = 0; pair < size / 2; pair++)
                                {
                                    // Empty slots in the previous row hold 0, so they match any
                                    // pair whose parent byte is 0.
                                    if (levelBytes[(pair << 1) + 1] == levelMap[r - 1][parent])
                                    {
                                        levelMap[r][filled] = levelBytes[pair << 1];
                                        filled++;
                                    }
                                }
                            }

                            if (levelMap[r][0] == 0)
                            {
                                break;
                            }

                            levelRows++;
                        }

                        // The run search below needs gradeCodes to contain at least countGroups()
                        // runs, or index runs past its end.
                        blockSprites = new SoundScript[countGroups()];
                        layerIndices = new int[countGroups()];

                        for (int y = 0; y < blockSprites.length; y++)
                        {
                            // Value of the (y + 1)-th run of equal entries in gradeCodes
                            int groups = 0;
                            int group = -1;
                            int index = 0;

                            while (groups < y + 1)
                            {
                                if (group != gradeCodes[index])
                                {
                                    group = gradeCodes[index];
                                    groups++;
                                }
                                index++;
                            }

                            // For example, gradeCodes [2, 2, 5, 2] has runs 2, 5, 2, so y = 1
                            // gives type 5 and sprite id 160.
                            layerIndices[y] = 155 + group;

                            boolean z = false;
                            drawCell(layerIndices[y], 0, true, z);
                            blockSprites[y] = sprites[layerIndices[y]];
                        }

                        drawCell(175, 0, true, false);
                        backgroundSprite = sprites[175];
                        // Closes resource /3, which was opened at the start of this step.
                        ResourceLoader.closeResource();
                        break;
                    }
                    case 10:
                    {
                        int cmds[] = commandLists[levelIndex];

                        for (int k = 0; k < cmds.length; ++k)
                        {
                            if (cmds[k] == 0 || cmds[k] == 3)
                            {
                                executeCommands(levelIndex, cmds[k]);
                            }
                            else if (cmds[k] == 1 || cmds[k] == 4)
                            {
                                k += 7;
                            }
                            else if (cmds[k] == 2)
                            {
                                executeCommands(levelIndex, cmds[k]);
                                k += 1;
                            }
                        }

                        int ops[];
                        if ((ops = resourceLists[levelIndex]) != null)
                        {
                            // Opcodes and operands: 0 sprite, frame draws a cell; 1 image loads an
                            // image; 2 skips one value; 3 sprite, image splits the image into
                            // per-frame RGB images; 4 sprite, frame sets a frame; 5 image drops a
                            // cached image. The operands are consumed by stepping k.
                            for (int k = 0; k < ops.length; k++)
                            {
                                if (ops[k] == 0)
                                {
                                    k++;
                                    int spriteId = ops[k];
                                    k++;

                                    drawCell(spriteId, ops[k], true, false);
                                }
                                else if (ops[k] == 1)
                                {
                                    k++;
                                    loadImage(ops[k], false);
                                }
                                else if (ops[k] == 2)
                                {
                                    k++;
                                }
                                else if (ops[k] == 3)
                                {
                                    k++;
                                    int spriteId = ops[k];
                                    k++;
                                    int imageId = ops[k];

                                    loadImage(imageId, false);
                                    drawCell(spriteId, 0, true, false);

                                    SoundScript lc = sprites[spriteId];
                                    Image image = imageCache[imageId];
                                    // One row of images, one per frame of the sprite.
                                    lc.frameImages = new Image[1][lc.moduleCount];

                                    // Cuts every frame out of the shared image into its own RGB image
                                    for (int frame = 0; frame < lc.moduleCount; ++frame)
                                    {
                                        // The frame rectangle bytes are masked, so values from 128
                                        // to 255 stay positive.
                                        byte b1 = lc.xs[frame];
                                        byte b2 = lc.ys[frame];
                                        int x = b1 & 255;
                                        int y = b2 & 255;
                                        int w = lc.moduleTypes[frame] & 255;
                                        int h = lc.moduleFlags[frame] & 255;

                                        // The RGB buffer is static and shared. It is created once
                                        // with DeviceConfig.rgbBufferSize ints, which must cover w
                                        // × h for the largest frame.
                                        if (SoundScript.rgbBuffer == null)
                                        {
                                            SoundScript.rgbBuffer = new int[DeviceConfig.rgbBufferSize];
                                        }

                                        int[] buf = SoundScript.rgbBuffer;
                                        int scanLength = w;

                                        // Pixels are stored row-packed from index 0, w per row.
                                        image.getRGB(buf, 0, scanLength, x, y, w, h);

                                        int pad;
                                        int shift;

                                        if ((shift = (pad = scanLength - w) * h) != 0)
                                        {
                                            for (int row = h - 1; row >= 0; --row)
                                            {
                                                shift -= pad;
                                                int rowStart = row * w;

                                                for (int col = 0; col < w; ++col)
                                                {
                                                    buf[shift + rowStart + col] = buf[col + rowStart];
                                                    buf[rowStart + col] = 0;
                                                }
                                            }
                                        }

                                        // The alpha channel is kept, so transparent pixels stay
                                        // transparent.
                                        lc.frameImages[0][frame] = Image.createRGBImage(SoundScript.rgbBuffer, w, h, true);
                                    }

                                    // Sets bit 24 (16777216) in the sprite's flags, then drops the
                                    // source image from the cache.
                                    lc.formatFlags |= 16777216;
                                    imageCache[imageId] = null;
                                }
                                else if (ops[k] == 4)
                                {
                                    k++;
                                    int spriteId = ops[k];
                                    k++;
                                    int frameId = ops[k];
                                    boolean found = false;

                                    // Sets the frame only if no node in the animScript list
                                    // already uses this sprite and frame pair.
                                    if (cellHead != -1)
                                    {
                                        int li = cellHead;

                                        while (li != -1)
                                        {
                                            int nodeSprite = animScript[li + 3];
                                            int nodeFrame = animScript[li + 5];

                                            if (nodeSprite == spriteId && frameId == nodeFrame)
                                            {
                                                found = true;
                                                break;
                                            }

                                            li = animScript[8 + li];
                                        }

                                        if (!found)
                                        {
                                            setSpriteFrame(spriteId, frameId);
                                        }
                                        // continue skips the direct call below, which is only for
                                        // an empty list.
                                        continue;
                                    }

                                    setSpriteFrame(spriteId, frameId);
                                }
                                else if (ops[k] == 5)
                                {
                                    k++;
                                    int imageId = ops[k];
                                    boolean found = false;

                                    // The image is dropped only if no list node has sprite -1 and
                                    // this image id.
                                    if (cellHead != -1)
                                    {
                                        int li = cellHead;

                                        while (li != -1)
                                        {
                                            int nodeSprite = animScript[li + 3];
                                            int nodeFrame = animScript[li + 5];

                                            if (nodeSprite == -1 && imageId == nodeFrame)
                                            {
                                                found = true;
                                                break;
                                            }

                                            li = animScript[8 + li];
                                        }

                                        if (!found)
                                        {
                                            imageCache[imageId] = null;
                                        }
                                        continue;
                                    }

                                    imageCache[imageId] = null;
                                }
                            }
                        }

                        int gameType = gradeCodes[levelIndex];
                        // These sprites are loaded for every stage, whatever its type.
                        loadSprites(minigameSprites);

                        switch (gameType)
                        {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 12:
                            case 19:
                            case 13:
                            case 14:
                                break;
                            default:
                                new StringBuffer().append("This minigame (id: ").append(minigameId).append(" does not have preload function");
                                break;
                        }
                        break;
                    }
                    case 12:
                        // Loads the bar sprites and sets up the panel.
                        loadSprites(barIds);
                        initPanel();
                        break;
                    case 13:
                        // Starts the current stage fresh: sprite 37 is the selection, the scroll
                        // is reset, the stage is set up from its type and levelData[0], and a
                        // random music track starts.
                        arrowSprite = sprites[37];
                        resetScroll();
                        cancelled = true;
                        initState(gradeCodes[levelIndex], levelData[levelIndex][0]);
                        playLevelSound(countGroups(), currentGroupIndex());
                        // Five entries per stage plus five more; for example, 4 stages give 25
                        // entries.
                        itemWeights = new int[5 * (1 + gradeCodes.length)];
                        // The random source is seeded from the clock before a track is picked.
                        ResourceLoader.seedRandom(System.currentTimeMillis());
                        drawPath(0, ResourceLoader.randomRange(0, 2), 0, 100, 0);
                        setState(0);
                        phase = 1;
                        lastMode = 1;
                        // When hasMoreBelow is set, an action is marked pending for the new stage.
                        if (hasMoreBelow)
                        {
                            isActionPending = true;
                        }
                        break;
                    case 14:
                        // Restarts the current stage like step 13, but keeps the scroll,
                        // resultTable and selection sprite.
                        initState(gradeCodes[levelIndex], levelData[levelIndex][0]);
                        playLevelSound(countGroups(), currentGroupIndex());
                        setState(0);
                        phase = 1;
                        drawPath(0, ResourceLoader.randomRange(0, 2), 0, 100, 0);
                        break;
                    case 15:
                        // Goes through every stage's type, clears the fields used by that minigame
                        // type, and releases minigameSprites once per stage.
                        for (int k = 0; k < gradeCodes.length; ++k)
                        {
                            switch (gradeCodes[k])
                            {
                                case 0:
                                    backdrop = null;
                                    cursorSprite2 = null;
                                    boardB = null;
                                    clearPanels();
                                    pointerSprite2 = null;
                                    break;
                                case 1:
                                    actorSprite = null;
                                    actorLayer = null;
                                    overlayLayer = null;
                                    mapCells = null;
                                    initNodes = null;
                                    pointerSprite2 = null;
                                    break;
                                case 2:
                                    placedObjects = null;
                                    ringAngles = null;
                                    ringFlags = null;
                                    hitRecord = null;
                                    hitSlots = null;
                                    cachedImage = null;
                                    break;
                                case 3:
                                    releaseWheel();
                                    clearPanels();
                                    hasWheel = false;
                                    break;
                                case 4:
                                    bgSprite = null;
                                    enemyB = null;
                                    strokeData = null;
                                    routeB = null;
                                    columnCells = null;
                                    break;
                                case 5:
                                    dialogSprite = null;
                                    bannerSprite = null;
                                    effectSpriteC = null;
                                    cursor2 = null;
                                    effectPosX = null;
                                    cellStates2 = null;
                                    cellSlots = null;
                                    columnCells = null;
                                    break;
                                case 6:
                                    hudSprite2 = null;
                                    badgeSprite = null;
                                    laneCounts = null;
                                    frameImages = null;
                                    releaseTrack();
                                    break;
                                case 7:
                                    itemSpriteA = null;
                                    bossSpriteA = null;
                                    bonusLayer = null;
                                    bonusSprite = null;
                                    altActor = null;
                                    hitData = null;
                                    levelData3 = null;
                                    avatarSprite = null;
                                    hintActor = null;
                                    itemActive = false;
                                    columnCells = null;
                                    releaseTrack();
                                    break;
                                case 8:
                                    beatBack = null;
                                    beatTarget = null;
                                    beatSprite = null;
                                    beatLayer = null;
                                    goalFrames = null;
                                    pointerSprite2 = null;
                                    break;
                                case 9:
                                    hazardSprite = null;
                                    wheelSprite = null;
                                    break;
                                case 10:
                                    clearBuffers();
                                    break;
                                case 11:
                                    releaseResources2();
                                    break;
                                case 12:
                                    cameraX = null;
                                    cameraY = null;
                                    scrollTableA = null;
                                    labelX = null;
                                    labelY = null;
                                    delays = null;
                                    pointerSprite2 = null;
                                    animSprite = null;
                                    animLayers = null;
                                    // bonusLayer is cleared here only when getLevelMode returns 9
                                    // for the current stage.
                                    if (getLevelMode(levelIndex) == 9)
                                    {
                                        bonusLayer = null;
                                    }
                                    animCounter = 0;
                                    break;
                                case 13:
                                    segmentData = null;
                                    meterLayer = null;
                                    speedLayer = null;
                                    shieldLayer = null;
                                    chargeLayer = null;
                                    powerLayer = null;
                                    pointerSprite2 = null;
                                    if (hudSprite != null)
                                    {
                                        hudSprite.reset();
                                    }
                                    hudSprite = null;
                                    break;
                                case 14:
                                    missionStage = null;
                                    bamboo = null;
                                    pathX = null;
                                    pathY = null;
                                    pathEndX = null;
                                    pathEndY = null;
                                    slotX = null;
                                    slotY = null;
                                    spriteRenderer = null;
                                    warpIcons = null;
                                    cursorSprite = null;
                                    itemGauge = null;
                                    timerBar = null;
                                    rowLayers = null;
                                    entityLayers = null;
                                    columnLayers = null;
                                    pointerSprite2 = null;
                                    break;
                                case 15:
                                    cardLayer = null;
                                    throwSprite = null;
                                    cardSprite = null;
                                    pointerSprite2 = null;
                                    break;
                                case 16:
                                    endTableA = null;
                                    endTableB = null;
                                    endBackground = null;
                                    endOverlayA = null;
                                    endOverlayB = null;
                                    pointerSprite2 = null;
                                    break;
                                case 17:
                                    creditsBackground = null;
                                    creditsSprite = null;
                                    counterActor = null;
                                    break;
                                case 18:
                                    bonusActor = null;
                                    helpLayerA = null;
                                    backgroundImage = null;
                                    curvePoints = null;
                                    curveLine = null;
                                    if (helpSprite != null)
                                    {
                                        helpSprite.reset();
                                        helpSprite = null;
                                    }
                                    helpGraphics = null;
                                    break;
                                case 19:
                                    pauseTableA = null;
                                    entryIds = null;
                                    pathXSlot = null;
                                    pathYSlot = null;
                                    flashSegments = null;
                                    gaugeSprite = null;
                                    entryValues = null;
                                    break;
                                default:
                                    new StringBuffer().append("This minigame (id: ").append(minigameId).append(" does not have unload function");
                                    break;
                            }

                            copyValues(minigameSprites);
                        }

                        // Sound 0 is unloaded after all the stages are released.
                        SoundPlayer.unload(0);
                        break;
                    case 16:
                        // Releases the theme sprite, id 184 plus themeIndex.
                        releaseSprite(184 + themeIndex);
                        break;
                    case 17:
                        // Releases the bar sprites loaded in step 12 and clears the editor texts,
                        // font and selection.
                        copyValues(barIds);
                        messageText = null;
                        captionText = null;
                        barFont2 = null;
                        arrowSprite = null;
                        dirty = false;
                        break;
                    case 18:
                        releaseResources();
                        break;
                    case 19:
                        ResourceLoader.flushResources();
                        break;
                    case 22:
                        ResourceLoader.showMessage(lastMessage, 0);
                        break;
                    case 23:
                        loadSprites(menuArray);
                        break;
                    default:
                        break;
                }
                // Counted and painted after every step, including codes with no work.
                cellCountSlot++;
                paintProgress();

                // After the last step, the resources are flushed and the last code picks the next
                // state: 4 opens the menu (29); 5 opens the title (7) with music 5; 13 or 14
                // starts play (30); 23 opens the sound prompt (6). Any other code leaves
                // currentState as it is.
                if (++colCount >= loadingList.length)
                {
                    ResourceLoader.flushResources();
                    switch (step)
                    {
                        case 4:
                            ResourceLoader.currentState = 29;
                            break;
                        case 5:
                            ResourceLoader.currentState = 7;
                            drawPath(0, 5, 1, 100, 0);
                            break;
                        case 13:
                        case 14:
                            ResourceLoader.currentState = 30;
                            break;
                        case 23:
                            // Builds the prompt cursor, shows text 5, and places the cursor on the
                            // second option row.
                            cursor = new SoundPlayer(sprites[26], 0, 0);
                            cursor.restart(1);
                            smallFont.measureText(ResourceLoader.getString(5));
                            // x centres the widest text, minus 11. y is two text lines below 130.
                            cursor.setPosition((screenWidth >> 1) - 11 - (SoundScript.getTextWidth() >> 1), 130 + (SoundScript.textHeight << 1));
                            ResourceLoader.currentState = 6;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 4:
                // Splash: the first frame only loads sprite 0. The next frame draws it centred on
                // white and starts a 4 s timer, and once the timer runs out the sprite is released
                // and state 1 begins.
                if (sprites[0] == null)
                {
                    boolean z = false;
                    drawCell(0, 0, true, z);
                    hasPanel = true;
                }
                else if (hasPanel || ResourceLoader.repaintFlag)
                {
                    ResourceLoader.setColor(16777215);
                    ResourceLoader.fillRect(0, 0, screenWidth, screenHeight2);
                    // Centring example: a 176-pixel-wide screen with a 100-pixel frame gives x =
                    // 88 - 50 = 38.
                    sprites[0].paintFrame(ResourceLoader.graphics, 0, screenWidth / 2 - (sprites[0].getCellX(0) / 2), screenHeight2 / 2 - (sprites[0].getCellY(0) / 2), 0);
                    hasPanel = false;
                    introDeadline = ResourceLoader.currentTime() + 4000L;
                }

                if (!hasPanel && ResourceLoader.currentTime() > introDeadline)
                {
                    releaseSprite(0);
                    ResourceLoader.currentState = 1;
                    // Set again so the next drawing state starts with a redraw.
                    hasPanel = true;
                }

                // Called on every splash frame, so these sprites load while the splash is showing.
                loadSprites(new int[]
                    {
                        3, 86, 4, 26
                    });
                break;
            case 7:
                if (hasPanel || ResourceLoader.repaintFlag)
                {
                    // Title: frames 0 and 1 of sprite 1 are drawn at the top and bottom centre.
                    sprites[1].paintFrame(ResourceLoader.graphics, 0, screenWidth / 2, 0, 0);
                    sprites[1].paintFrame(ResourceLoader.graphics, 1, screenWidth / 2, screenHeight2, 0);

                    // The prompt text shows when frameTick % 10 is 6 to 9, which gives a blink.
                    if (ResourceLoader.frameTick % 10 > 5)
                    {
                        drawLabel(0, ResourceLoader.getString(20), screenWidth / 2, screenHeight2 - 10, 33);
                    }

                    hasPanel = false;
                }

                // Set again at once, so the title is redrawn every frame.
                hasPanel = true;

                // Any key starts play and opens the menu.
                if (getPressedKey() >= 0)
                {
                    resetSafely();
                    ResourceLoader.currentState = 29;
                }
                break;
            case 29:
                // In menu modes 7 and 8, keys become Overlay commands: 1→21, 2→32, 3→23, 4→24, 5
                // or 18→25, 19→26 (key 19 also calls changeState(0)). Other keys leave command 0.
                // The overlay is drawn only when isAvailable reports false.
                if (menuState == 7 || menuState == 8)
                {
                    int command = 0;

                    switch (getPressedKey())
                    {
                        case 1:
                            command = 21;
                            break;
                        case 2:
                            command = 32;
                            break;
                        case 3:
                            command = 23;
                            break;
                        case 4:
                            command = 24;
                            break;
                        case 5:
                        case 18:
                            command = 25;
                            break;
                        case 19:
                            command = 26;
                            setMenuState(0);
                            break;
                        default:
                            break;
                    }

                    if (!Overlay.isAvailable(command))
                    {
                        Overlay.draw(ResourceLoader.graphics);
                    }
                }
                else
                {
                    // Every other menu mode is handled by updateMenu.
                    menuUpdate();
                }
                break;
            case 30:
                // Play is run entirely by updateState.
                updateState();
                break;
            case 6:
                // After a repaint, the prompt goes back to sound off with the cursor on the second
                // option.
                if (ResourceLoader.repaintFlag)
                {
                    focusIndex = 1;
                    cursor.setPosition((screenWidth >> 1) - 11 - (SoundScript.getTextWidth() >> 1), 130 + (SoundScript.textHeight << 1));
                    musicOn = false;
                }

                int key;
                if ((key = getPressedKey()) >= 0)
                {
                    // 5 or 18 confirms: the cursor plays animation 2, and the menu loads once that
                    // animation finishes.
                    if (key == 18 || key == 5)
                    {
                        cursor.setCurrentSound(2, 1);
                        actionConsumed = true;
                    }
                    else if (key == 1)
                    {
                        musicOn = true;
                        smallFont.measureText(ResourceLoader.getString(4));
                        cursor.setPosition((screenWidth >> 1) - 11 - (SoundScript.getTextWidth() >> 1), 130);
                    }
                    else if (key == 2)
                    {
                        smallFont.measureText(ResourceLoader.getString(5));
                        cursor.setPosition((screenWidth >> 1) - 11 - (SoundScript.getTextWidth() >> 1), 130 + (SoundScript.textHeight << 1));
                        musicOn = false;
                    }
                }

                // The menu load list opens only after both the confirm and the end of the cursor
                // animation.
                if (cursor.isFinished() && actionConsumed)
                {
                    openList(colCounts);
                    ResourceLoader.currentState = 31;
                    actionConsumed = false;
                }
                else
                {
                    ResourceLoader.graphics.setColor(0);
                    ResourceLoader.graphics.fillRect(0, 0, screenWidth, screenHeight2);
                    cursor.advance(1);
                    cursor.draw();
                    drawLabel(0, ResourceLoader.getString(3), screenWidth >> 1, 110, 33);
                    // The selected option is drawn with style 3 and the other with style 0. During
                    // a repaint, the off option is the one shown as selected.
                    drawLabel(musicOn && !ResourceLoader.repaintFlag ? 3 : 0, ResourceLoader.getString(4), screenWidth >> 1, 110 + (SoundScript.textHeight << 1), 33);
                    drawLabel(musicOn && !ResourceLoader.repaintFlag ? 0 : 3, ResourceLoader.getString(5), screenWidth >> 1, 110 + (SoundScript.textHeight << 2), 33);
                    drawBars(false, true, false);
                }
                break;
            default:
                break;
        }

        // The sound player is ticked every frame, whatever the state.
        SoundPlayer.resumeThread();
        // The end time of this frame, used as the start of the next frame's delta.
        lastFrameTime2 = ResourceLoader.currentTime();
    }
    /**
     * Returns the lowest key index from 1 to 19 that is pressed, or -1 if none is; index 0 is
     * never returned. In per-key mode a negative keyStates entry counts as pressed. Otherwise the
     * bit at each index of keyMask is tested; for example, a mask of 0b1010 returns 1.
     */
    private static int getPressedKey()
    {
        int idx;

        if (DeviceConfig.keyInputMode)
        {
            for (idx = 1; idx < 20; ++idx)
            {
                if (ResourceLoader.keyStates[idx] < 0)
                {
                    return idx;
                }
            }

            return -1;
        }

        // An empty mask returns at once, without scanning.
        if (ResourceLoader.keyMask == 0)
        {
            return -1;
        }
        else
        {
            for (idx = 1; idx < 20; ++idx)
            {
                if ((ResourceLoader.keyMask & (1 << idx)) != 0)
                {
                    return idx;
                }
            }

            return -1;
        }
    }
    /**
     * Returns the live progress array itself, so any writes by callers change the shared progress
     * values.
     */
    static int[] getLevelCounts()
    {
        return bitmaskArray;
    }

    /**
     * Minigame 0: true while the item whose mask is given is still joined on that side (bits 0 to
     * 3 are the links a cut clears), so a slide walk takes only pieces already cut free on both
     * sides and stops at the first one still joined to the rest.
     */
    private static boolean isSideBlocked(int mask, int side) {
        return getBit(mask, side);
    }

    /**
     * Minigame 4, route levels: once three quarters of the route are drawn the rest of it counts
     * as drawn, which takes getProgressPercent2 to 100 and ends the round.
     */
    private void completeDrawing() {
        for (int i = 0; i < routeB.length; i++) {
            if (routeB[i] == -1) {
                routeB[i] = 0;
            }
        }
    }

    /**
     * Minigame 15: the climber's height as a percentage of the highest point the climb is
     * clamped to, maxHeight - 10.
     */
    private int climbProgress() {
        return ResourceLoader.fromFixed(flipIndex) * 100 / (cardTime - 10);
    }

    // Minigame 16 (pouring): the bottle animation step from the flow, 2 * flow / maxFlow (0 to 2),
    // added to the first pouring animation.
    private int flowFrame;
    // Minigame 16: the entry of the drop in flight, from addObject.
    private int dropObject;
    // Minigame 16: the span of the drop's arc, from the spout to the glass point of the current
    // pouring animation.
    private int dropRangeX;
    private int dropRangeY;
    // Minigame 18 (curve track): columns between the scroll position and the column whose trail is
    // painted. Nothing sets it, so the trail is painted at the scroll column itself.
    private int trailOffset;
    // Minigame 19 (carry the pieces): the entry under the cursor's check (the piece to grab, then the
    // slot or the end reference) and the entry being carried.
    private int focusObject;
    private int heldObject;
    // Minigame 19: the width of the cursor's area while a piece is carried (level value 25).
    private int focusWidth;
    // Minigame 19: y of the slot where a carried piece is parked and nudged (level value 12); the
    // hint icon and the gauge are drawn relative to it.
    private int originY2;


    /**
     * One unit in fixed point (8 fractional bits); minigame 7 jitters records by a random
     * multiple of a quarter unit.
     */
    private static final int moveUnit = 1 << 8;

    /**
     * Text id for a grade: 0, 1 and 2 give 12, 13 and 14, and every other value (the fail grade
     * -1) gives 15. The caption of the round result adds 137 to it.
     */
    private static int gradeTextId(int grade) {
        switch (grade) {
            case 0:
                return 12;
            case 1:
                return 13;
            case 2:
                return 14;
        }
        return 15;
    }

    /**
     * Minigame 7 (modes 0, 2 and 3) score: every item is worth 2 and loses 1 for each palette
     * step above 3 (4 once it has dwelt in the target, 5 after a second dwell). For example two
     * items at palettes 3 and 5 give (4 - 2) * 100 / 4 = 50. hitData holds 4 ints per item, the
     * entry index last.
     */
    private int getMinigame7Percent() {
        int overflow = 0;
        for (int i = 0; i < spriteCount << 2; i += 4) {
            int state = getEntryParamA(hitData[i + 3]);
            if (state >= 3) {
                overflow += state - 3;
            }
        }
        return ((spriteCount << 1) - overflow) * 100 / (spriteCount << 1);
    }

    /**
     * Minigame 7 step: the number of whole dropInterval periods played so far. It picks the item
     * friction (level values 17 to 20) and the palette the items age to.
     */
    private int computeStepIndex() {
        return elapsedTime / dropInterval;
    }

    /**
     * Palette of minigame 7's cursor item: the step index, held at 3 like the items, whose
     * palette the step raises only while it is below 4.
     */
    private int getFrameIndex() {
        int step = computeStepIndex();
        return step < 3 ? step : 3;
    }

    /**
     * The oven's heat script: (lane, duration in ms) pairs that initMinigame6 turns into the lane
     * track. The master list gave its slot (with these values) to minigame 8's goalFrames, which
     * overwrites it, so it is held here.
     */
    private int[] cardTimings = {0, 3000, 1, 4000, 2, 4000, 0, 3000, 2, 5000, 0, 2000};

    /**
     * Minigame 6, the oven: variants 0 and 2 switch on the three entries named by level values 0
     * to 2, then the heat script becomes the lane track, whose length is also the time limit.
     * Entries from level value 3 to level value 4 are the baked goods: their paramA is kept in
     * sequenceIds for uninitStage, and updateProgress browns them. updateProgress also bakes the
     * ring (pathData) that an earlier minigame 3 stage of the level left, and the draw code reads
     * the stage before this one, so the oven is never a level's first stage.
     */
    private void initMinigame6(int variant) {
        switch (variant) {
            case 0:
            case 2: {
                initHud(0, 0, 0);
                int first = getLevelValue(0);
                int second = getLevelValue(1);
                int third = getLevelValue(2);
                setEntryParamA(findEntry(first), 1);
                setEntryParamA(findEntry(second), 1);
                setEntryParamA(findEntry(third), 1);
                break;
            }
            default:
                new StringBuffer().append("Unhandle oven backing param: ").append(variant);
                break;
        }
        initTrack(cardTimings);
        // The hit window after a note starts: 1500 ms in track pixels.
        barInset = 1500 * pixelScale / trackTotalLength;
        startTimer(trackTotalLength);
        hudSprite2 = sprites[23];
        badgeSprite = sprites[24];
        avatarOffset = 0;
        isFinished = false;
        laneCounts = new int[3];
        // The baked entries brown one step every quarter of the script's time.
        maxTime = sumOddIndexed(cardTimings);
        dropInterval = maxTime / 4;
        dropTimer = dropInterval;
        // The glow fade starts settled at image 0 (lane 0).
        this.variant = 0;
        bannerStart = 0;
        tickCount = 0;
        targetValue = tickCount;
        remaining = 0;
        // Oven window glow: image 0, then five steps to a second colour, then five to a third
        // (frameImages[lane * 5] is each lane's settled glow).
        frameImages = new Image[11];
        frameImages[0] = createBuffer(32, 27, 14722561, 127);
        drawGradientBar(14722561, 14699777, 5, 1, 32, 27);
        drawGradientBar(14699777, 14681601, 5, 6, 32, 27);
        laneCounts[0] = -1;
        laneCounts[1] = -1;
        laneCounts[2] = -1;
        int first = getLevelValue(3);
        int last = getLevelValue(4);
        sequenceIds = new int[last + 1 - first];
        for (int id = first; id < last + 1; id++) {
            sequenceIds[id - first] = getEntryParamA(findEntry(id));
        }
        initCounters(-1);
        // Track icons as (sprite, frame) pairs: lanes 0 to 2, then hit and missed.
        colorTable = new int[10];
        colorTable[0] = 37;
        colorTable[1] = 32;
        colorTable[2] = 37;
        colorTable[3] = 33;
        colorTable[4] = 37;
        colorTable[5] = 34;
        colorTable[6] = 24;
        colorTable[7] = 7;
        colorTable[8] = 24;
        colorTable[9] = 8;
    }

    /**
     * Minigame 10, serving stations. Level values: 0 cursor x, 1 home y, 2 serve y, 7 station
     * count, 8 first station entry (the stations are entries 8.. in entry mode, cell groups when
     * the level's commands built cell templates), 9 station top level, 10 and 11 station image
     * before and after a serve, 15 and 16 sprite and animation of the station alert, 17 to 19 a
     * group of entries that step up every value-19 seconds (-1 = off), 20 cursor stop count, then
     * from 21 the stop x positions and after them the starting stop. Variant 1 uses sprite 15 for
     * the cursor, others sprite 55. No time limit: the round ends when no station can rise.
     */
    private void initMinigame10(int variant) {
        startTimer(-1);
        initHud(0, 0, 3);
        initCounters(-1);
        servedCount2 = 0;
        earnedMoney2 = 0;
        slotLevels = new int[getLevelValue(7)];
        slotServed = new int[getLevelValue(7)];
        slotCooldown = new int[getLevelValue(7)];
        gridRow = new int[getLevelValue(7)];
        // -1 marks a station with no pending rise.
        for (int i = 0; i < getLevelValue(7); i++) {
            gridRow[i] = -1;
        }
        gridCol = new int[getLevelValue(7)];
        slotRecover = new int[getLevelValue(7)];
        if (variant == 1) {
            ovenSprite = sprites[15];
        } else {
            ovenSprite = sprites[55];
        }
        backingTimer = new SoundPlayer();
        backingTimer.track = null;
        ovenTimer = new SoundPlayer();
        if (variant == 1) {
            ovenTimer.setTrack(sprites[15]);
        } else {
            ovenTimer.setTrack(sprites[55]);
        }
        ovenTimer.setCurrentSound(-1, -1);
        sliderActors = new SoundPlayer[getLevelValue(7)];
        for (int i = 0; i < sliderActors.length; i++) {
            sliderActors[i] = new SoundPlayer();
            sliderActors[i].setTrack(sprites[getLevelValue(15)]);
            sliderActors[i].setCurrentSound(-1, -1);
        }
        refreshTimer2 = -1;
        if (getLevelValue(19) != -1) {
            refreshTimer2 = getLevelValue(19) * 1000;
        }
        int timedCount = getLevelValue(17);
        for (int i = 0; i < timedCount; i++) {
            setEntryParamA(findEntry(getLevelValue(18) + i), 0);
        }
        int stationCount = getLevelValue(7);
        if (!gameOver) {
            // Entry mode: each station is one entry, reset to paramA 0 and image value 10.
            for (int i = 0; i < stationCount; i++) {
                int entry = findEntry(getLevelValue(8) + i);
                setEntryParamA(entry, 0);
                setEntryImage(entry, getLevelValue(10));
            }
            int type = getEntryType(findEntry(getLevelValue(8)));
            // Every station can rise frameCount - 2 times; this total is a divisor below.
            totalRises = (sprites[type].getFrameCount() - 2) * stationCount;
            // From here on stationCount is the number of cursor stops.
            stationCount = getLevelValue(20);
        } else {
            int maxLinks = 0;
            for (int i = 0; i < boardGrid.length; i++) {
                if (boardGrid[i] != null && countSlots(i) > maxLinks) {
                    maxLinks = countSlots(i);
                }
            }
            // Slot 0 of a group never animates, so one player per further slot of the longest.
            enemyTypes = new SoundPlayer[maxLinks - 1];
            for (int i = 0; i < enemyTypes.length; i++) {
                enemyTypes[i] = new SoundPlayer();
                enemyTypes[i].track = null;
            }
            for (int i = 0; i < stationCount; i++) {
                for (int link = 1; link < countSlots(i); link++) {
                    setCellField(i, link, 5, 0);
                }
            }
            int type = getCellRecord(0, 1)[3];
            totalRises = (sprites[type].getFrameCount() - 2) * stationCount;
        }
        slotTargets = new int[stationCount];
        for (int i = 0; i < stationCount; i++) {
            slotTargets[i] = ResourceLoader.toFixed(getLevelValue(i + 21));
        }
        cursorStop = getLevelValue(stationCount + 21);
        targetStop = cursorStop;
        slotLimit2 = stationCount;
        posX = ResourceLoader.toFixed(getLevelValue(0));
        posY = ResourceLoader.toFixed(getLevelValue(1));
        cursorHomeY = ResourceLoader.toFixed(getLevelValue(1));
        endIndex = ResourceLoader.toFixed(getLevelValue(2));
        activeIndex = cursorHomeY;
        waveSize = 1;
        spawnTimer2 = ResourceLoader.randomRange(readByte(118, difficulty, 0), readByte(123, difficulty, 0)) * 1000;
        // Six particles per station, each x, y and age; age -1 is reseeded on its next update.
        columnCells = new int[getLevelValue(7) * 6 * 3];
        for (int i = 0; i < columnCells.length; i += 3) {
            columnCells[i + 2] = -1;
        }
        setHudValue(getMinigame10Percent());
    }

    /**
     * Stations below the top level (level value 9 minus 1) that can still rise.
     */
    private int countOpenSlots() {
        int result = 0;
        for (int i = 0; i < slotLevels.length; i++) {
            if (slotLevels[i] < getLevelValue(9) - 1) {
                result++;
            }
        }
        return result;
    }

    /**
     * True when no station's catch window is running (also for no stations).
     */
    private boolean allCooldownsDone() {
        for (int i = 0; i < slotCooldown.length; i++) {
            if (slotCooldown[i] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * One frame of minigame 10; true once no station can rise and no catch window runs. Each wave
     * raises random open stations one level and opens a catch window on them: moving the cursor
     * to the station and serving (key 5) while the window runs is a catch; a window that runs out
     * first burns the station (it jumps to the top level and counts against the percent).
     */
    private boolean updateMinigameTen() {
        int i;
        // Every value-19 seconds each timed entry steps up one paramA, up to level value 9.
        if (getLevelValue(19) != -1) {
            refreshTimer2 -= tickStep;
            if (refreshTimer2 <= 0) {
                int timedCount = getLevelValue(17);
                for (i = 0; i < timedCount; i++) {
                    int entry = findEntry(getLevelValue(18) + i);
                    int progress;
                    if ((progress = getEntryParamA(entry)) < getLevelValue(9)) {
                        progress++;
                    }
                    setEntryParamA(entry, progress);
                }
                refreshTimer2 = getLevelValue(19) * 1000;
            }
        }
        // The station autoplay heads for (the first one with a pending rise), -1 for none.
        int pick = -1;
        // The cursor changes stop only at home height, so a serve cannot change station.
        if (posY == cursorHomeY) {
            if (autoMode) {
                if (scoreTotal >= 250) {
                    bonusUnlocked = true;
                }
                targetStop = cursorStop;
                for (i = 0; i < getLevelValue(7); i++) {
                    if (gridRow[i] != -1) {
                        pick = i;
                        break;
                    }
                }
                if (pick != -1) {
                    if (pick > targetStop) {
                        targetStop++;
                    } else if (pick < targetStop) {
                        targetStop--;
                    }
                }
            } else {
                if (ResourceLoader.isKeyPressed(3) || ResourceLoader.isKeyPressed(10)) {
                    targetStop--;
                    if (targetStop < 0) {
                        targetStop = 0;
                    }
                } else if (ResourceLoader.isKeyPressed(4) || ResourceLoader.isKeyPressed(12)) {
                    targetStop++;
                    if (targetStop > slotLimit2 - 1) {
                        targetStop = slotLimit2 - 1;
                    }
                }
            }
            // Eases toward the stop, then snaps within 512 (2 px); cursorStop follows on the snap.
            if (ResourceLoader.abs(posX - slotTargets[targetStop]) >= 512) {
                posX = blend(posX, slotTargets[targetStop], 60);
            } else {
                posX = slotTargets[targetStop];
                cursorStop = targetStop;
            }
        }
        // The serve goes down only once the cursor stands at the chosen stop.
        if (cursorStop == targetStop) {
            if (autoMode) {
                if (pick != -1 && posY == cursorHomeY) {
                    activeIndex = endIndex;
                }
            } else if (ResourceLoader.isKeyDown(5)) {
                if (posY == cursorHomeY) {
                    activeIndex = endIndex;
                }
            }
            if (ResourceLoader.abs(posY - activeIndex) >= 512) {
                posY = blend(posY, activeIndex, 70);
            } else {
                posY = activeIndex;
                // At serve height the serve animation starts once; the draw code plays ovenTimer
                // 0 then 1 and sends the cursor home (activeIndex = cursorHomeY) when it ends.
                if (posY == endIndex && ovenTimer.getCurrentSound() == -1) {
                    int px = ResourceLoader.fromFixed(posX);
                    int py = ResourceLoader.fromFixed(posY);
                    ovenTimer.setPosition(px, py);
                    ovenTimer.setCurrentSound(0, 1);
                    int slotTile = getLevelValue(8) + cursorStop;
                    if (!gameOver) {
                        // The station entry is hidden and played on backingTimer until it ends.
                        int entry = findEntry(slotTile);
                        setEntryImage(entry, -1);
                        px = ResourceLoader.fromFixed(getEntryX(entry));
                        py = ResourceLoader.fromFixed(getEntryY(entry));
                        int type = getEntryType(entry);
                        ovenCode = getEntryParamA(entry);
                        backingTimer.setTrack(sprites[type]);
                        backingTimer.setPosition(px, py);
                        backingTimer.setCurrentSound(0, 1);
                    } else if (activeFlags[cursorStop]) {
                        for (int link = 1; link < countSlots(cursorStop); link++) {
                            setCellField(cursorStop, link, 4, -1);
                            int[] record = getCellRecord(cursorStop, link);
                            px = ResourceLoader.fromFixed(record[1]);
                            py = ResourceLoader.fromFixed(record[2]);
                            ovenCode = record[5];
                            enemyTypes[link - 1].setTrack(sprites[record[3]]);
                            enemyTypes[link - 1].setPosition(px, py);
                            enemyTypes[link - 1].setCurrentSound(0, 1);
                        }
                    }
                }
            }
        }
        // When the serve animation ends the station shows image value 11 again; in cell mode only
        // once every player has a sprite and has finished.
        if (gameOver) {
            boolean flagOn = true;
            boolean flagOff = false;
            for (int k = 0; k < enemyTypes.length; k++) {
                if (enemyTypes[k].track == null) {
                    flagOn = true;
                    break;
                }
                if (!enemyTypes[k].isFinished()) {
                    flagOff = false;
                    break;
                }
                flagOn = false;
                flagOff = true;
            }
            if (!flagOn && flagOff) {
                for (int k = 0; k < enemyTypes.length; k++) {
                    setCellField(cursorStop, k + 1, 4, getLevelValue(11));
                    enemyTypes[k].track = null;
                }
            }
        } else {
            if (backingTimer.track != null && backingTimer.isFinished()) {
                setEntryImage(findEntry(getLevelValue(8) + cursorStop), getLevelValue(11));
                backingTimer.track = null;
            }
        }
        if (spawnTimer2 > 0) {
            spawnTimer2 -= tickStep;
        }
        // A wave starts when every window has ended and the spawn timer has run out; it raises at
        // most waveSize stations, capped by the open ones.
        if (allCooldownsDone() && spawnTimer2 <= 0) {
            int openSlots = countOpenSlots();
            if (waveSize <= openSlots) {
                openSlots = waveSize;
            }
            for (i = 0; i < openSlots; i++) {
                // A random station that can still rise and has no window running.
                int candidates = 0;
                for (int k = 0; k < slotLevels.length; k++) {
                    if (slotLevels[k] < getLevelValue(9) - 1 && slotCooldown[k] <= 0) {
                        candidates++;
                    }
                }
                int slot = -1;
                if (candidates != 0) {
                    int chosen = ResourceLoader.randomRange(0, candidates);
                    int seen = 0;
                    for (int k = 0; k < slotLevels.length; k++) {
                        if (slotLevels[k] < getLevelValue(9) - 1 && slotCooldown[k] <= 0) {
                            if (seen == chosen) {
                                slot = k;
                                break;
                            }
                            seen++;
                        }
                    }
                }
                if (slot == -1) {
                    break;
                }
                int slotTile = getLevelValue(8) + slot;
                if (!gameOver) {
                    int entry = findEntry(slotTile);
                    int px = ResourceLoader.fromFixed(getEntryX(entry));
                    int py = ResourceLoader.fromFixed(getEntryY(entry));
                    int progress;
                    if ((progress = getEntryParamA(entry)) < getLevelValue(9) - 1) {
                        progress++;
                        slotLevels[slot]++;
                    }
                    setEntryParamA(entry, progress);
                    // gridRow keeps the entry so the draw code and the window's end can restore
                    // its paramA from gridCol.
                    gridRow[slot] = entry;
                    gridCol[slot] = getEntryParamA(entry);
                    sliderActors[slot].setPosition(px, py);
                    sliderActors[slot].setCurrentSound(getLevelValue(16), -1);
                    showMessage(24, 500);
                    selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                } else {
                    // Every slot of the group rises, the station level only once.
                    int progressing = 0;
                    int[] record = getCellRecord(slot, 2);
                    int px = ResourceLoader.fromFixed(record[1]);
                    int py = ResourceLoader.fromFixed(record[2]);
                    for (int link = 1; link < countSlots(slot); link++) {
                        int progress;
                        if ((progress = getCellRecord(slot, link)[5]) < getLevelValue(9) - 1) {
                            progress++;
                            if (progressing == 0) {
                                slotLevels[slot]++;
                                progressing = 1;
                            }
                        }
                        setCellField(slot, link, 5, progress);
                    }
                    gridRow[slot] = slot;
                    gridCol[slot] = getCellRecord(slot, 3)[5];
                    sliderActors[slot].setPosition(px, py);
                    sliderActors[slot].setCurrentSound(getLevelValue(16), -1);
                    showMessage(24, 500);
                    selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                }
                resetSlot(slot);
                // The window grows with the wave: tuning 113 in tenths of a second per station.
                slotCooldown[slot] = readByte(113, difficulty, 0) * 100 * openSlots;
            }
        }
        if (spawnTimer2 <= 0) {
            for (i = 0; i < slotCooldown.length; i++) {
                // ticking keeps the expiry below to the frame on which the window crosses zero.
                boolean ticking = false;
                if (slotCooldown[i] > 0) {
                    slotCooldown[i] -= tickStep;
                    ticking = true;
                }
                if (slotCooldown[i] <= 0 && ticking) {
                    servedCount2++;
                    earnedMoney2 += totalRises / getLevelValue(7);
                    slotServed[i]++;
                    int entry = findEntry(getLevelValue(8) + i);
                    if (!gameOver) {
                        // The first missed window burns the station: top level, message 16.
                        if (slotServed[i] == 1) {
                            setEntryParamA(entry, getLevelValue(9));
                            slotLevels[i] = getLevelValue(9);
                            sliderActors[i].setCurrentSound(-1, -1);
                            gridRow[i] = -1;
                            showMessage(16, 500);
                            selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                            missCount = 0;
                        } else {
                            sliderActors[i].setCurrentSound(-1, -1);
                            setEntryParamA(gridRow[i], gridCol[i]);
                            gridRow[i] = -1;
                        }
                    } else {
                        if (slotServed[i] == 1) {
                            for (int link = 1; link < countSlots(i); link++) {
                                setCellField(i, link, 5, getLevelValue(9));
                                slotLevels[i] = getLevelValue(9);
                            }
                            int[] record = getCellRecord(i, 2);
                            int px = ResourceLoader.fromFixed(record[1]);
                            int py = ResourceLoader.fromFixed(record[2]);
                            sliderActors[i].setPosition(px, py);
                            sliderActors[i].setCurrentSound(getLevelValue(16), -1);
                            gridRow[i] = -1;
                            showMessage(16, 500);
                            selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                            missCount = 0;
                        } else {
                            for (int link = 1; link < countSlots(i); link++) {
                                setCellField(i, link, 5, gridCol[i]);
                            }
                            gridRow[i] = -1;
                            sliderActors[i].setCurrentSound(-1, -1);
                        }
                    }
                    setHudValue(getMinigame10Percent());
                }
            }
        }
        // A serve landing (ovenTimer on its second animation) on a station whose window runs is a
        // catch: the window closes, the station flashes for 1000 ms, messages 23, then 22 from the
        // third catch in a row.
        if (ovenTimer.getCurrentSound() == 1 && slotCooldown[cursorStop] > 0) {
            servedCount2++;
            slotCooldown[cursorStop] = 0;
            sliderActors[cursorStop].setCurrentSound(-1, -1);
            slotRecover[cursorStop] = 1000;
            setHudValue(getMinigame10Percent());
            missCount++;
            if (missCount > 2) {
                showMessage(22, 500);
            } else {
                showMessage(23, 500);
            }
            selectTarget(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
        }
        // After a wave the next spawn time is drawn; waves grow while the resolved share of all
        // possible rises is above 33 % per station already raised at once.
        if (allCooldownsDone() && spawnTimer2 <= 0) {
            spawnTimer2 = ResourceLoader.randomRange(readByte(118, difficulty, 0), readByte(123, difficulty, 0)) * 1000;
            if (servedCount2 * 100 / totalRises > waveSize * 33) {
                waveSize++;
            }
        }
        for (i = 0; i < slotRecover.length; i++) {
            if (slotRecover[i] > 0) {
                slotRecover[i] -= tickStep;
                if (slotRecover[i] <= 0) {
                    resetSlot(i);
                }
            }
        }
        // Sparkles (columnCells, drawn with sprite 66) over stations at their top level with no
        // window running, and over flashing ones; a rise still pending there is undone first.
        int[] bounds = new int[4];
        int particleLife = sprites[66].getFrameCount() << 1;
        int stationCount = getLevelValue(7);
        for (i = 0; i < stationCount; i++) {
            if ((slotCooldown[i] <= 0 || slotRecover[i] > 0) && (slotLevels[i] == getLevelValue(9) - 1 || slotRecover[i] > 0)) {
                int slotTile = getLevelValue(8) + i;
                int type;
                int frame;
                int x;
                int y;
                if (!gameOver) {
                    if (gridRow[i] >= 0) {
                        setEntryParamA(gridRow[i], gridCol[i]);
                    }
                    gridRow[i] = -1;
                    int entry = findEntry(slotTile);
                    type = getEntryType(entry);
                    frame = getEntryImage(entry);
                    x = getEntryX(entry);
                    y = getEntryY(entry);
                } else {
                    if (gridRow[i] >= 0) {
                        for (int link = 1; link < countSlots(i); link++) {
                            setCellField(i, link, 5, gridCol[i]);
                        }
                    }
                    gridRow[i] = -1;
                    int[] record = getCellRecord(i, 3);
                    type = record[3];
                    frame = record[4];
                    x = record[1];
                    y = record[2];
                }
                if (frame != -1) {
                    sprites[type].measureFrame(bounds, frame, ResourceLoader.fromFixed(x), ResourceLoader.fromFixed(y), 0);
                    int base = i * 6;
                    for (int p = 0; p < 6; p++) {
                        int idx = (base + p) * 3;
                        int age;
                        // A live sparkle ages by one; a new or expired one moves to a random point
                        // of the station's frame box.
                        if ((age = columnCells[idx + 2]) != -1 && age != particleLife - 1) {
                            columnCells[idx + 2]++;
                        } else {
                            columnCells[idx] = ResourceLoader.randomRange(bounds[0], bounds[2]);
                            columnCells[idx + 1] = ResourceLoader.randomRange(bounds[1], bounds[3]);
                            columnCells[idx + 2] = age == -1 ? ResourceLoader.randomRange(0, particleLife) : 0;
                        }
                    }
                }
            }
        }
        if (countOpenSlots() > 0 || !allCooldownsDone()) {
            return false;
        }
        // Any station image still hidden by a serve is shown again before the round ends.
        if (gameOver) {
            for (int station = 0; station < activeFlags.length; station++) {
                for (int link = 0; link < countSlots(station); link++) {
                    if (getCellRecord(station, link)[4] == -1) {
                        setCellField(station, link, 4, getLevelValue(11));
                    }
                }
            }
        } else {
            int timedCount = getLevelValue(17);
            for (int k = 0; k < timedCount; k++) {
                int entry = findEntry(getLevelValue(8) + cursorStop);
                if (getEntryImage(entry) == -1) {
                    setEntryImage(entry, getLevelValue(11));
                }
            }
        }
        return true;
    }

    /**
     * Puts the station's six sparkles back to age -1, so they are reseeded when shown again.
     */
    private void resetSlot(int slot) {
        int base = slot * 6;
        for (int i = 0; i < 6; ++i) {
            columnCells[(base + i) * 3 + 2] = -1;
        }
    }

    /**
     * Minigame 10's percent (HUD and grade): 100 minus the share of stations burnt once; with 4
     * stations and 1 burnt, 75.
     */
    private int getMinigame10Percent() {
        int count = 0;
        for (int i = 0; i < slotServed.length; ++i) {
            if (slotServed[i] == 1) {
                count++;
            }
        }
        return 100 - count * 100 / getLevelValue(7);
    }

    /**
     * Release of minigame 10: drops the serving players, arrays and sprite; slotCooldown,
     * gridRow and the other per-station arrays stay until the next init.
     */
    private void clearBuffers() {
        slotLevels = null;
        slotServed = null;
        backingTimer = null;
        ovenTimer = null;
        if (sliderActors != null) {
            for (int i = 0; i < sliderActors.length; ++i) {
                sliderActors[i] = null;
            }
            sliderActors = null;
        }
        ovenSprite = null;
        columnCells = null;
    }

}
