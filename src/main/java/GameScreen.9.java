/*
 * Sets up per-round state for a canvas that hosts many minigames: initMinigame picks a branch by
 * game id and fills only the fields that game uses, reading layout numbers from getTile,
 * difficulty-scaled numbers from readByte and images from the shared sprites table. Every branch
 * starts from the same common reset and difficulty lookup. Most branches then configure sprites or
 * cursors, a countdown in milliseconds, a focus point, a hit area and the base sprite. Some ids
 * hand the whole setup to a separate method. All games share one set of fields, so any field a
 * branch skips keeps whatever an earlier game left in it.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    private int[] frameIds2 = new int[]{222, 223, 224, 225, 226, 227, 228};
    private int[] animFrames = new int[]{45, 46, 47, 48, 49, 50, 51, -1, 0};
    private int[] animSeqB = new int[]{52, 53, 54, -1, 0};
    private int pendingAction;
    private int selectedIndex = -1;
    private int rowCount;
    private int colCount;
    private Cursor cursorActor;
    private Cursor boardLayer;
    private int animStep2;
    private int visibleCount;
    private int levelData2[];
    private int elapsedTicks = 0;
    /**
     * Static, so its value is shared by every GameScreen instance rather than held per round.
     */
    private static int frameTick;
    private int angleOffset = 0;
    private int maxTicks;
    private int levelIndex;
    private int[] levelIds = new int[]{19, 6, 7, 8, 9, 10, 11, 12, 13};
    private int row1Ids[];
    private int cellMap[];
    private int altData[];
    private int boardWidth;
    private int clockNow;
    private Sprite smallFont;
    private Cursor cursorSprite2;
    private boolean bounceUp;
    private int bonusPoints;
    private int comboCount;
    private int countC;
    private int countD;
    private int barIndex;
    private int menuX;
    private boolean dirty4;
    private boolean pendingRedraw;

    private int gameId;
    
    private int difficulty;
    private boolean finished5;
    private Sprite arrowSprite2;
    private boolean gameOver2;

    private boolean boardDirty;
    private boolean dirty;
    private int deaths;
    private int delayTicks;
    private int bankIndex;
    private int gridLayout[][];
    private int dragDistance;
    private int cutTotal;
    private int fieldWidth;
    private int colsNeeded;
    private int batchSize;
    private int speedLevel;
    private int markerIndex;
    private int markerIndex2;
    private boolean dragging;
    private boolean introDone;
    private Cursor gameMachine;
    private boolean cleared;
    private int frameAccum;
    /**
     * These three counters are static and outlive a round, which is why game 0 zeroes them again
     * on every setup.
     */
    private static int lastPhase = 0;
    private static int cycleCounter = 0;
    private static int missCounter = 0;
    private int boardLeft;
    private int boardTop;
    private int cellData2[];
    private int movingCells[];
    private int cellCols;
    private int cellRows;
    private Sprite animations;
    private int gridCols;
    private int dominoIndex;
    private int cellSpacingX;
    private int cellSpacingY;
    private int speedA;
    private int speedB;
    private int centerX3;
    private int bestDist;
    private int anchor2;
    private int maxPicks;
    private Sprite cardSheet;
    private Cursor cardSprite;
    private Cursor cardBack;
    private int boardOffsetX;
    private int boardOffsetY;
    private int boxW;
    private int boxH;
    private int anchorX2;
    private int anchorY2;
    private int columns;
    private int gridRows;
    private int gapX;
    private int gapY;
    private int cellCounts[];
    private int cellTypes[];
    private boolean hasBonus;
    private int bonusIndex;
    private int cursorPosX;
    private int cursorPosY;
    private int livesLeft;
    private int baseX;
    private int baseY;
    private int stepX;
    private int stepY;
    private int scrollSpeedX;
    private int scrollSpeedY;
    private int hintFrame;
    private int activeItems[];
    private int guessed[];
    private int answers[];
    private int returnX;
    private int returnY;
    private int angleStep;
    private int dropCount;
    private int barTotal;
    private boolean inputLocked;
    private int lastHover;
    private int maxTurns;
    private boolean cooling;
    private boolean pressed;
    private int hitsLeft;
    private int nextHitTime;
    private int originPx;
    private int originPy;
    private boolean showTicks;
    private int angleStepA;
    private int angleStepB;
    private int lastEventTime;
    private long deadline;
    private int cooldown;
    private int frameBase;
    /**
     * Four converted with toFixed, used as a fixed-point offset added to a slot angle.
     */
    private static final int TICK_SCALE = GameCanvas.toFixed(4);
    private static int altFrameBase;
    private int aimAngle;
    private int angleSpeed;
    private int angleLimit;
    private int angleTarget;
    private boolean isDone;
    private int pointsA;
    private int pointsB;
    private int lastSwingTime;
    private Sprite bigSprite;
    private Sprite bannerSheet;
    private Cursor flashBar;
    private int frameIndex;
    private int frameCount2;
    private int attempts;
    private int swingPhase;
    private int laneColors[];
    private int offsetLeft;
    private int offsetTop;
    private int offsetRight;
    private int gaugeWidth;
    private int gaugeFill;
    private int bonusChance;
    private int offsetBottom;
    private int lives;
    private int fallState;
    private int correctCount;
    private int dropsMade;
    private int dropTarget;
    private int dropDelay;
    private boolean hasExtra;
    private Sprite playerSheet;
    private Cursor bonusBar;
    private int pullPower;
    private int hitTimer;
    private int arcAngle;
    private int fallTileId;
    private int maxLives;
    private Cursor armBar2;
    private Cursor handBar;
    private Sprite barSprite;
    private int clawY;
    private int clawPhase;
    private int clawBase;
    private int clawNextPhase;
    private int clawTarget;
    private int clawSpeedA;
    private int clawSpeedB;
    private int gaugeLeft;
    private int gaugeRight;
    private int bestScore;
    private int bonusA;
    private int bonusB;
    private Sprite countSprite;
    private int startLeft;
    private int startTop;
    private int countFrame;
    private int countValue;
    private int endLeft;
    private int countMax;
    private Sprite digitSprite;
    private int leftDigit;
    private int midDigit;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipRowHeight;
    private boolean flagged;
    private int pickupState;
    private int centerLine;
    private int bonusY;
    private int rate;
    private int iconState;
    private long spawnTime;
    private int lastSpawn;
    private int faults;
    private boolean armedShot;
    private int iconX;
    private int iconBaseY;
    private Cursor background;
    private int bonusTicks;
    private int cursorFrame3;
    private int cellW;
    private int beatLength;
    private int itemHeight;
    private int pad;
    private int scrollOffset;
    private int scrollTarget;
    private int ptrIdx;
    private int itemIds[];
    private int itemCount;
    private int pickFlags[];
    private int firstVisible;
    private int hoverY;
    private Image backgroundImage2;
    private boolean aimMode;
    private int screenWidth;
    private int screenHeight;
    /**
     * One static sprite table shared by all games; each branch indexes into it with fixed slots or
     * tile values, so it must be filled before any setup runs.
     */
    private static Sprite[] sprites = null;
    private byte[] mapData;
    
    /**
     * Prepares game id with variant param in a fixed order: clear the common flags, run the level
     * script if dirty4 is set, look up the difficulty, then run the branch for the id.
     */
    private void initMinigame(int id, int param) {
		this.gameId = id;
		this.pendingRedraw = false;
		this.finished5 = false;
		this.deaths = 0;
		// Two full runs of animation 1 of smallFont, so smallFont must already be loaded.
		this.delayTicks = 2 * smallFont.getFrameCount(1);
		aimMode = false;

		if (dirty4) {
			// Runs before the difficulty lookup, so anything the script changes is already in
			// place when the branch reads tiles.
			runScript(this.levelIndex, -1);
		}
		// The stored byte is one-based, so a stored 1 gives difficulty 0; Java bytes are signed,
		// so stored values above 127 come out negative. The result is the column passed to every
		// later readByte call.
		this.difficulty = (int) mapData[LevelTable.offsets[bankIndex] + levelIndex] - 1;
		switch (id) {
		case 0:
			Sprite sheet = sprites[getTile(5)];
			sheet.setPalette(0);
			initState(1, 0, getTile(8));
			
			fieldWidth = getTile(1);
			speedLevel = getTile(2);
			markerIndex = getTile(6);
			markerIndex2 = getTile(7);
			dragging = getTile(9) > 0;
			int patternW = getTile(3);
			int patternY = getTile(4);

			int moveYBase = getTile(19);
			int moveXBase = getTile(20);
			int laneXSpacing = getTile(21);
			int laneYSpacing = getTile(22);

			int gridFrame = getTile(13);
			// Tiles 14 and 18 are read here but their values are dropped.
			getTile(14);
			int pad = getTile(15);
			int layerW = getTile(16);
			getTile(18);

			animations = sheet;
			cellCols = patternW;
			cellRows = patternY;
			gridCols = gridFrame;
			dominoIndex = 0;
			cellSpacingY = moveYBase;
			cellSpacingX = moveXBase;
			speedB = laneXSpacing;
			speedA = laneYSpacing;
			anchor2 = 0;
			maxPicks = layerW;

			// Half the frame width plus one, so a 20-pixel frame gives 11.
			centerX3 = (animations.getFrameWidth(gridCols) >> 1) + 1;
			bestDist = (animations.getFrameHeight(pad) >> 1) + 1;

			boardLeft = 120;
			boardTop = 171;
			// Shifts the row of cellCols frames so it is centred on x 120; with 16-pixel frames
			// and 5 columns it moves left by 40, giving boardLeft 80.
			boardLeft -= (sheet.getFrameWidth(gridCols)
					* cellCols) >> 1;
			
			// Five ints per column plus one moving-cell slot per column; both are allocated before
			// buildCells and resetOrder, which run next.
			cellData2 = new int[cellCols * 5];
			movingCells = new int[cellCols];
			lastPhase = 0;
			missCounter = 0;
			cycleCounter = 0;

			buildCells();
			resetOrder();
			batchSize = cellCols * cellRows;
			// The cells in one batch times the speed level; 4 columns by 2 rows at speed level 3
			// gives 24.
			colsNeeded = speedLevel * batchSize;
			dragDistance = 0;
			cutTotal = 0;
			cleared = false;

			gameMachine = new Cursor(sprites[6], 0, 0);
			resetLevel();
			// Reseeds before the jitter draw so that the machine placement comes from a fresh
			// seed.
			GameCanvas.setRandomSeed(GameCanvas.newSeed());
			// places the machine 30 to 60 pixels left or right of the middle
			int jitter;
			// A jitter of -10 gives x 80 and a jitter of 10 gives x 160; a jitter of 0 takes the
			// right-hand branch and gives 150, so x always falls between 60 and 90 or between 150
			// and 180.
			gameMachine.setPosition((jitter = GameCanvas.random(-30, 30)) < 0 ? jitter + (120) - (30) : jitter + (120) + (30), 197);
			// The focus starts on the machine, converted to fixed point because initFocus takes
			// fixed values.
			initFocus(GameCanvas.toFixed(gameMachine.x), GameCanvas.toFixed(gameMachine.y), 256, 64, 256, 512);
			
			// A 120-pixel-wide band from x 60 to 180, running the full screen height.
			this.setHitArea(false, 60, 0, 120, screenHeight);
			introDone = true;
			// The layer stack is only built when tile 9 is positive.
			if (dragging) {
				setLayers(0, sprites[12], animations, getTile(10), getTile(11), getTile(12));
			}
			initBaseSprite();
			
			// readByte gives seconds for this difficulty; multiplying by 1000 gives the
			// milliseconds startCountdown expects.
			this.startCountdown(readByte(48, difficulty, 0) * 1000);		
			resetTimeout(-1);
			frameAccum = 0;

			break;
		case 1:
			// Only variant 0 recolours sprite 9 and calls initState; other variants skip both.
			switch (param) {
			case 0:
				sprites[9].setPalette(0);
				initState(0, 0, 0);
				break;
			}

			this.cardSheet = sprites[13];
			
			cardSprite = new Cursor(this.cardSheet, getTile(8), getTile(9));
			cardSprite.setAnimation(2, -1);
			this.cursorPosX = -10;
			this.cursorPosY = -10;
			this.startCountdown(readByte(73, difficulty, 0) * 1000);
			initFocus(GameCanvas.toFixed(getTile(8)), GameCanvas.toFixed(getTile(9)), 64, 64, 256, 512);
			anchorX2 = getTile(4);
			anchorY2 = getTile(5);
			// The hit box is cut to 80 percent of the tile size with integer division, so a width
			// of 50 becomes 40 and a width of 33 becomes 26.
			setHitArea(true, anchorX2, anchorY2, getTile(6)*80/100, getTile(7)*80/100);
			
			hasBonus = false;
			bonusIndex = 0;
			
			cardBack = new Cursor(this.cardSheet, 0, 0);
			cardBack.setAnimation(0, -1);
			
			boardOffsetX = getTile(11);
			boardOffsetY = getTile(12);
			boxW = getTile(13);
			boxH = getTile(14);
			columns = getTile(15);
			gridRows = getTile(16);
			
			// If reading tiles 17 and 18 throws any exception, the cells are laid out with zero
			// gaps.
			try
			{
				gapX = getTile(17);
				gapY = getTile(18);
			}
			catch (Exception e)
			{
				gapX = 0;
				gapY = 0;
			}
			// The open and close must bracket the read; the array index comes from tile 10, and
			// the cast requires that entry to hold an int array.
			GameCanvas.openResource("/7");
			cellCounts = (int[]) GameCanvas.readResource(getTile(10));
			GameCanvas.closeResource();
			// Entries that are -2 are kept as they are; every other entry becomes -1.
			for (int i = 0; i < cellCounts.length; ++i)
			{
				if (cellCounts[i] != -2)
				{
					cellCounts[i] = -1;
				}
			}
			cellTypes = new int[cellCounts.length];
			// The first cell sits at the centre of the first box, not at its corner.
			int nowX = boardOffsetX + (boxW / 2);
			int nowY = boardOffsetY + (boxH / 2);
			int type = getTile(1);
			// lays the cells out row by row, wrapping after every "columns" cells
			for (int k = 0; k < cellCounts.length; ++k)
			{
				cellTypes[k] = addPlayerNode((int)nowX, (int)nowY, type, -1, gapX, gapY);
				// With columns 3, after cells 0, 1 and 2 x returns to the first box centre and y
				// moves down one box; a columns value of 0 would throw ArithmeticException here.
				if ((k + 1) % columns == 0)
				{
					nowX = (boardOffsetX + (boxW / 2));
					nowY += boxH;
				}
				else
				{
					nowX += boxW;
				}
			}

			initBaseSprite();
			resetTimeout(-1);


			break;
		case 2:
			initState(0, 0, 1);
			
			this.startCountdown(getTile(0) * 1000);
			angleStep = 0;
			
			this.baseX = getTile(1);
			this.baseY = getTile(2);
			this.stepX = getTile(3);
			this.stepY = getTile(4);
			// The scroll speeds are stored in fixed point, unlike the integer base and step.
			this.scrollSpeedX = GameCanvas.toFixed(getTile(5));
			this.scrollSpeedY = GameCanvas.toFixed(getTile(6));
			hintFrame = -1;

			int countX = getTile(9);
			answers = new int[countX];
			this.guessed = new int[countX];
			// One slot more than the answers: the last slot holds the return node added after the
			// answer loop.
			activeItems = new int[countX + 1];

			this.cellW = 64;
			this.beatLength = 110;
			this.itemHeight = 68;
			this.pad = 20;

			this.itemIds = new int[countX];
			this.firstVisible = 0;
			this.hoverY = 0;
			this.pickFlags = new int[roundUpToBeat(countX)];
			for (int i = 0; i < itemIds.length; ++i)
			{
				itemIds[i] = -1;
			}
			this.ptrIdx = 0;
			this.itemCount = 0;
			// Both offsets start at the carousel position for index 0, so the carousel does not
			// scroll on its first frame.
			this.scrollTarget = this.scrollOffset = this.carouselOffset(0);

			initBounce();
			backgroundImage2 = createFilledImage(this.screenWidth, this.itemHeight, 6138868, 127);

			
			for (int i = 0; i < countX; ++i)
			{
				int frame = getTile(i + 10);
				int itemIndex = frame;
				
				// itemIds has countX slots and this loop adds at most one item per pass, so the
				// guard always holds here.
				if (itemCount < itemIds.length)
				{
					itemIds[itemCount] = itemIndex;
					itemCount++;
					// The pointer moves to the middle of the items added so far; after 5 items it
					// is 2.
					this.ptrIdx = itemCount >> 1;
					this.scrollOffset = carouselOffset(this.ptrIdx); 
					this.scrollTarget = this.scrollOffset;
					initCarousel();
					// Set again after initCarousel so that the target still equals the current
					// offset when that call returns.
					this.scrollTarget = this.scrollOffset;
				}
				guessed[i] = -1;
				answers[i] = (frame);
			}
			
			// Reseeds with the stage seed before the shuffle that follows.
			GameCanvas.setRandomSeed(GameCanvas.stageSeed());
			// shuffles the answers unless param is 1
			for (int i = 0; i < countX; ++i)
			{
				int swap = i;
				if (param != 1)
				{
					swap = GameCanvas.random(0, countX - 1);
				}
				int tmp = answers[i];
				answers[i] = answers[swap];
				answers[swap] = tmp;
			}
			int x = this.baseX;
			int y = this.baseY;

			for (int i = 0; i < activeItems.length - 1; ++i)
			{
				int nodeType = 0;
				// An answer value of 43 gets node type 3; every other answer gets type 0.
				if (answers[i] == 43)
				{
					nodeType = 3;
				}
				int nodeIndex = addPlayerNode((int)x, (int)y, answers[i], 0, nodeType, 1);

				activeItems[i] = nodeIndex;
				// Each node is placed stepX to the right of the previous one and stepY higher,
				// since y decreases.
				x += stepX;
				y -= stepY;
			}
			
			returnX = getTile(7);
			returnY = getTile(8);
			// The return node goes one step past the last answer and is given returnX and returnY
			// in place of an image and frame.
			activeItems[activeItems.length-1] = addPlayerNode((int)x, (int)y, returnX, returnY, 0, 1);

			livesLeft = 0;
			initBaseSprite();
			resetTimeout(-1);
			
			break;
		case 3:
			this.frameBase = getTile(5);
			// Copied into a static, so the value is visible outside this instance and survives
			// until the next game 3 setup.
			altFrameBase = this.frameBase;
			// Only variants 1 and 2 force 25 bars; variant 0 keeps whatever barTotal already held.
			if (param == 1 || param == 2)
			{
				this.barTotal = 25;
			}
			int bobOffset;
			switch (param)
			{
			case 0:
			case 1:
			case 2:
				this.startCountdown(-1);
				initState(1, this.barTotal, 1);
				bobOffset = this.getTile(4);
				this.showTicks = true;
				break;
			// For any other variant the countdown and initState are skipped and the ring is built
			// with offset 0.
			default:
				new StringBuffer().append("Initialization missing for this parameter (id: ").append(param).append(")");
				bobOffset = 0;
				break;
			}
			originPx = getTile(6);
			originPy = getTile(7);
			initRing(barTotal, bobOffset, 66, 42);
			this.setLayers(this.barTotal, sprites[12], sprites[bobOffset], getTile(0), getTile(2), getTile(3));
			
			this.dropCount = 0;

			// Raised only after initRing and setLayers have used the original count. Below 3 the
			// divisors on the next two lines can become zero: for a count of 1, 7/10 is 0.
			if (this.barTotal < 3)
			{
				this.barTotal = 10;
			}
			// With 25 bars, (25*7)/10 is 17, so angleStepB is 360/17 = 21 and angleStepA is 360/8
			// = 45.
			this.angleStepB = 360 / ((this.barTotal * 7)/10);
			this.angleStepA = 360 / (this.barTotal - (this.barTotal * 7)/10);
			
			arrowSprite2 = sprites[15];
			cooling = false;
			
			pressed = true;
			// Variant 1 allows three times angleDegrees, variant 2 twice, and any other variant
			// once.
			if (param == 1)
			{
				maxTurns = 3 * this.angleDegrees();
			}
			else if (param == 2)
			{
				maxTurns = 2 * this.angleDegrees();
			}
			else
			{
				maxTurns = this.angleDegrees();
			}
			inputLocked = false;
			lastHover = -1;
			hitsLeft = 3;
			int ringIndex = 0;
			// The first hit is due one TICK_SCALE after the angle of slot 0.
			nextHitTime = this.slotAngle(ringIndex) + TICK_SCALE;
			lastEventTime = -1;
			deadline = -1;
			resetTimeout(-1);
			cooldown = 0;
			break;
		case 4:
			loadLevel(param);
			break;
		case 5:
			loadStage(param);
			break;
		case 6:
			setupOven(param);
			break;
		case 7:
			setupRound(param);
			break;
		case 8:
			this.swingPhase = param;
			
			this.bigSprite = sprites[this.getTile(8)];
			// Each lane-colour list sets which animations flashBar uses; variant 4 uses animation
			// 0 for all three lanes, and any unlisted variant keeps the previous array.
			this.lives = this.readByte(0, difficulty, 0);
			
			switch (param)
			{
			case 0:
				this.bigSprite.setPalette(0);
				this.laneColors = new int[4];
				this.laneColors[0] = 0;
				this.laneColors[1] = 1;
				this.laneColors[2] = 2;
				this.laneColors[3] = 3;
				break;
			case 1:
			case 2:
				this.laneColors = new int[3];
				this.laneColors[0] = 0;
				this.laneColors[1] = 1;
				this.laneColors[2] = 2;
				break;
			case 3:
				this.laneColors = new int[3];
				this.laneColors[0] = 3;
				this.laneColors[1] = 4;
				this.laneColors[2] = 5;
				break;
			case 4:
				this.laneColors = new int[3];
				this.laneColors[0] = 0;
				this.laneColors[1] = 0;
				this.laneColors[2] = 0;
				break;
			default:
				new StringBuffer().append("TODO: minigameBeatInit width param id:").append(param).append(" not inialized");
				break;
			}
			
			this.aimAngle = 0;
			this.angleSpeed = 0;
			this.pointsA = 0;
			this.isDone = false;
			this.pointsB = 0;
			this.lastSwingTime = 0;
			this.attempts = 5;
			
			this.offsetLeft = GameCanvas.toFixed(getTile(1));
			this.offsetTop = GameCanvas.toFixed(getTile(3));
			this.offsetRight = GameCanvas.toFixed(getTile(4));
			this.offsetBottom = GameCanvas.toFixed(getTile(5));
			
			// angleTarget is not set in this method, so the limit takes whatever value it already
			// holds.
			this.angleLimit = this.angleTarget;
			
			// Any exception while reading tiles 9, 10 or 12 falls back to a gauge width of 10, a
			// fill of 110 and no bonus chance.
			try
			{
				this.gaugeWidth = this.getTile(9);
				this.gaugeFill = this.getTile(10);
				this.bonusChance = this.getTile(12);
			}
			catch (Exception e)
			{
				this.gaugeWidth = 10;
				this.gaugeFill = 110;
				this.bonusChance = 0;
			}
			
			this.bannerSheet = sprites[ this.getTile(6) ];
			
			this.flashBar = new Cursor(this.bigSprite, 120, 175);
			this.frameCount2 = 4 ;
			
			// Only variant 3 switches the flash bar sprite to palette 1; this sprite is bigSprite,
			// recoloured to palette 0 for variant 0.
			if (param == 3)
			{
				this.flashBar.getSprite().setPalette(1);
			}
			// The bar starts on the first lane's animation.
			this.flashBar.setAnimation(this.laneColors[0], 1);
			this.startCountdown(this.readByte(5, difficulty, 0) * 1000);
			initBaseSprite();
			initState(0, 0, 1);
			resetTimeout(-1);

			frameIndex = 0;
			break;
		case 9:
			this.fallState = 0;
			this.correctCount = 0;
			this.dropsMade = 0;
			this.pullPower = 0;
			this.hitTimer = 0;
			this.arcAngle = 0;
			this.hasExtra = true;
			playerSheet = sprites[38];
			bonusBar = new Cursor(playerSheet, 80, 95 + 9);
			// Each gridLayout row belongs to one level; its third entry is the drop target for
			// this round.
			int[] personData = gridLayout[levelIndex];
			int speed = this.readByte(38, difficulty, 0);
			
			maxLives = this.readByte(33, difficulty, 0);
			
			int dropTarget = personData[2];
			
			this.dropTarget = dropTarget;
			this.dropDelay = speed;

			this.setSlot(7);
			
			this.startCountdown(this.readByte(43, difficulty, 0) * 1000);
			
			initBaseSprite();
			// The node's index is kept so the falling object can be found again later.
			fallTileId = this.addPlayerNode(80, 154, 37, -1, 0, 1);
			
			initState(1, 0, -1);
			resetTimeout(-1);
			// cursorSprite2 is not created in this method, so it must already exist.
			this.cursorSprite2.setAnimation(3, -1);
			break;
		case 10:
			initLevel(param);
			break;
		case 11:
			setupBoard();
			break;
		case 12:
			loadLevel2(param);
			break;
		case 13:
			initLevel2();
			break;
		case 14:
			setupField();
			break;
		case 15:
			initState(0, 0, -1);
			this.clawY = 0;
			this.clawPhase = 0;
			
			clawBase = getTile(2);
			clawSpeedA = getTile(4);
			clawSpeedB = getTile(5);
			
			// The claw starts aiming at clawSpeedA, with phase and height at zero.
			clawTarget = clawSpeedA;
			clawNextPhase = 0;
			
			barSprite = sprites[getTile(1)];
			armBar2 = new Cursor(barSprite, 168, 90);
			
			handBar = new Cursor(barSprite, 120, 155);
			
			// Node 6 is moved to y 138 in fixed point, then it and node 4 are given image -1,
			// while node 1 gets image 2.
			this.setNodeY(this.findNode(6), GameCanvas.toFixed(138));
			
			this.setNodeImage(this.findNode(1), 2);
			this.setNodeImage(this.findNode(6), -1);
			this.setNodeImage(this.findNode(4), -1);
			this.setNodeFrame(this.findNode(5), 0);
			try
			{
				gaugeLeft = getTile(8);
				gaugeRight = getTile(9);
			}
			catch(Exception e)
			{
				gaugeLeft = 19;
				gaugeRight = 20;
			}
			this.startCountdown(this.getTile(0) * 1000);
			
			initBaseSprite();

			this.bestScore = this.readByte(28, difficulty, 0);
			this.bonusA = 0;
			this.bonusB = 0;
			
			break;
		case 16:
			loadScene();
			break;
		case 17:
			initState(0, 0, -1);
			
			countSprite = sprites[getTile(0)];
			
			startLeft = getTile(1);
			countFrame = startLeft;
			// The end x and the count maximum both extend by tile 3 from their start values.
			endLeft = startLeft + getTile(3);
			
			startTop = getTile(2);
			countValue = startTop;
			countMax = startTop + getTile(3);
			
			flagged = true;
			pickupState = 0;
			
			digitSprite = sprites[getTile(12)];
			
			leftDigit = getTile(13);
			midDigit = getTile(14);
			
			clipX = getTile(15);
			clipY = getTile(16);
			clipWidth = digitSprite.getFrameWidth(midDigit);
			clipRowHeight = digitSprite.getFrameHeight(midDigit);
			
			int[] rect = new int[4];
			// Bounds of one frame drawn at (120, 160). For a rect of {40, 100, 200, 140},
			// centerLine is 120, bonusY is 40 and rate is 160.
			sprites[getTile(6)].getFrameBounds(rect, getTile(7), 120, 160, 0);
			
			centerLine = (rect[1] + rect[3]) >> 1;
			bonusY = rect[0];
			rate = rect[2] - rect[0];
			iconState = 2;
			spawnTime = 0;
			lastSpawn = 0;
			faults = 0;
			armedShot = false;
			
			// The icon starts centred horizontally on the midline found above.
			iconX = screenWidth / 2;
			iconBaseY = centerLine;
			this.startCountdown(readByte(108, difficulty, 0) * 1000);
			
			
			background = new Cursor();
			background.setSprite(sprites[34]);
			bonusTicks = readByte(103, difficulty, 0);
			
			break;
		case 18:
			loadBonusLevel();
			break;
		case 19:
			loadTrackLevel();
			break;
		// Unknown ids get only the common reset and the difficulty lookup.
		default:
			new StringBuffer().append("This minigame (id: ").append(gameId).append(" does not have init function");
			break;
		}
	}

}
