/**
 * Runs the per-level logic of a board game built on ResourceLoader. initLevel must run first: it
 * reads the level's values into block ranges, cell arrays, bounds and the timer. After that,
 * updateProgress runs each tick. It moves the avatar between three lanes, from keys or from a bar
 * script, and turns progress and miss percentages into tile changes through balanceTiles.
 * findPlaceableSlot hit-tests the cursor against the hovered block's entries and uses up the
 * matched slot. releaseResources2 drops most of what initLevel built.
 */
public final class GameController extends ResourceLoader
{
	private int[] actionKeys = {2, 1, 3, 7, 8, 9, 57, 10, 11, -1, -1};
	private int[] timerMarks;
	private int boardLeft;
	private int boardTop;
	private int boardSpacing;
	private int[] rowOffsets;
	private int[] columnOffsets;
	private int stageIndex;
	private int stageTimer;
	private int stageState;
	private int stageStep;
	private int introTimer;
	private int introFrame;
	private int introState;
	private static int frameCounter;
	private static int eventCounter = 0;
	private int levelIndex;
	private int[] spawnX;
	private int[] spawnY;
	private int[] spawnType;
	private int selectedItem;
	private int selectedOption;
	private int dropTimer;
	private int elapsedTime;
	private boolean isPaused;
	private int panelState;
	private boolean cancelled;
	private boolean autoMode;
	private int difficulty;
	private int cursorX2;
	private int cursorY;
	private int[] columnCells;
	private boolean isDirty;
	private int[] hudValues;
	private int[] animScript;
	private int[][] boardGrid;
	private int dropCountdown;
	private int dropInterval;
	private SpriteLayer mainLayer;
	private int avatarOffset;
	private int lastLeftTick;
	private int lastRightTick;
	private boolean isFinished;
	private int[] laneCounts;
	private boolean isOvenReady;
	private int[] thresholds;
	private int[] levelThresholds;
	private SoundScript beatSprite;
	private SpriteLayer beatLayer;
	private int beatTimer;
	private int currentScore;
	private int hitsMax;
	private int speedIndex;
	private int indicatorFrame;
	private SoundScript pointerSprite;
	private int cursorMode;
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
	private int idleState;
	private SoundScript currentSprite;
	private int[] barSegments;
	private int currentPosition;
	private int pixelScale;
	private int screenHeight;
	private int barCursor;
	private int filledWidth;
	private int lastPosition;
	private int flashCount;
	private int pauseTicks;
	private static int accumTime;
	private int[] pathData;
	private int tickCount;
	private int targetValue;
	private int currentValue;
	private int blendDuration;
	private int blendStartTime;
	private static SoundScript[] sprites;

	private void balanceTiles(int iType, int iLimit, int iMin, int iMax)
	{
		// The countdown drops by dropTimer on every call. When it reaches zero or less, it reloads
		// from dropInterval, and param A of each entry from level value 3 through 4 goes up by
		// one.
		dropCountdown -= dropTimer;
		if (dropCountdown <= 0)
		{
			dropCountdown = dropInterval;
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
			int iSkipTarget = ResourceLoader.randomInt(0, (pathData.length / 2 - iCount));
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
			if ((iTicksLeft = elapsedTime - blendStartTime) >= blendDuration)
			{
				currentValue = tickCount = targetValue;
			}
			else
			{
				int iNewScale = tickCount;
				currentValue = iTicksLeft * (targetValue - iNewScale) / blendDuration + iNewScale;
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
			int iStart = lastPosition * pixelScale / screenHeight + 1;
			this.currentPosition = elapsedTime * pixelScale / screenHeight;
			for (int i = iStart; i <= currentPosition; i++)
			{
				iFrame = -1;
				iFunction = flashCount;
				for (int iColor = pauseTicks; iColor < barSegments.length; iColor += 2)
				{
					iFunction += barSegments[iColor + 1];
					if (i < iFunction)
					{
						iFrame = barSegments[iColor];
						break;
					}
					pauseTicks = iColor + 2;
					flashCount = iFunction;
					accumTime = iFunction;
				}
				if (iFrame == -1 && pauseTicks < barSegments.length)
				{
					if (avatarOffset > barSegments[pauseTicks + 2])
					{
						iMouseState = 1;
					}
					if (avatarOffset < barSegments[pauseTicks + 2])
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
		updateTrack(elapsedTime, avatarOffset);
		return false;
	}

	private void setMode(int iMode)
	{
		// The layer's track is only reset when the frame actually changes.
		if (beatSprite.getFrame() != iMode)
		{
			beatSprite.setFrame(iMode);
			beatLayer.setTrack(beatSprite);
		}
	}

	private int getFillPercent()
	{
		// 500 units of beatTimer, after fixed-point conversion, count as full. For example, 250
		// gives 50. Values above 500 give more than 100.
		return 100 * ResourceLoader.fromFixed(beatTimer) / 500;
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
		return 100 * currentScore / hitsMax;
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
		this.cellFlags = null;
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
		this.currentSprite = null;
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
		drawFrame(ResourceLoader.toFixed(getLevelValue(6)), ResourceLoader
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
		anchorSprite.getFrameRect(frameIndex, 0, this.blockBounds, 0);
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
		this.cellFlags = new int[cellTotal];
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
			anchorSprite.getBounds(ai, frameIndex, anchorX, anchorY, 0);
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
					this.sprites[q1].getBounds(this.cellRanges[i2], r1, ResourceLoader.fromFixed(o1), ResourceLoader.fromFixed(p1), 0);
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
			this.cellTypes[cellTotal - 1 - i] = getEntryType(n2);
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
				sprites[q1].getBounds(bounds, r1, ResourceLoader.fromFixed(o1), ResourceLoader.fromFixed(p1), 0);
				if (containsPoint(bounds, ResourceLoader.fromFixed(cursorX2), ResourceLoader.fromFixed(cursorY)))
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

}
