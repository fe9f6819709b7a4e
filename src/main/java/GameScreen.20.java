/*
 * Runs the meter, bonus-track and track modes of the game on top of GameCanvas, keeping all
 * per-level state in fields. The load methods read a level's values through getTile and readByte
 * into those fields, build the cursors, and start the countdown. Each frame, update first moves
 * the listed nodes to their targets, then turns key, touch or auto-aim input into sideBarPos,
 * fills bonsSubLevel and picks meterStage and glowLevel. paintScene draws from exactly those
 * fields, so update must run before it every frame. The percent getters report progress from the
 * same fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{

	private int[] effectFrames = { 222, 223, 224, 225, 226, 227, 228 };

	private int[] longLoopFrames = { 45, 46, 47, 48, 49, 50, 51, -1, 0 };

	private int[] shortLoopFrames = { 52, 53, 54, -1, 0 };

	private int menuOption;

	private int selectedIndex = -1;

	private Cursor activeCursor;

	private int[] levelData;

	private static int[] sharedData;

	private int gameState;

	private int levelIndex;

	private Sprite hudFont;

	private Cursor difficultyChecked;

	private int viewX, viewY, viewWidth, viewHeight;

	private int frameDelay;

	private int messageCount;

	private long lastMessageTime;

	private long lastPraiseTime;

	private int pauseTime;

	private int[] pathX, pathY;

	private boolean paused;

	private boolean autoAim;

	private boolean autoAimFinished;

	private int autoAimTimer;

	private static int[] highScores;

	private int[] itemCounts;

	private int difficulty;

	private int[] rewards;

	private boolean touchPaused;

	private boolean dirty;

	private int nextScreen;

	private int[] nodeData;

	private boolean[] nodeActive;

	private int bannerMode;

	private Sprite overlaySprite;

	/**
	 * Index of the five-int record in records that update is moving; once recordState * 5 reaches
	 * records.length, the intro phase ends.
	 */
	private int recordState;

	private int[] records;

	private boolean yeah, pendingSpawn, topTouching;

	private Cursor ballBarMortarHighlighted, itemHighlighted, ballBarBoltsHighlighted, bounce,
			overchargeGlow;

	private Sprite meterSprite;

	/**
	 * sideBarPos stays in 0..45 and bonsSubLevel counts fill toward 400, so the percentages are
	 * bonsSubLevel * 100 / 400.
	 */
	private int bonsSubLevel, sideBarPos, glowLevel, meterStage, gameSpeed, fillDelay,
			needleOffset, clawY;

	private int stageCount, startStage, remainingHealth, layerType, tile5, tile6, tile7,
			tile9, tile10, tile11, pathLength, tile12, tile13, tile14, easeTime_2,
			layerSpriteIndex, watcher, goalTotal, goalRemaining, rangeStart, rangeEnd,
			tile19, tile20, tile21, introFrame, loopFrame, bonusTile, bonusCount,
			bonusMode;

	private int[] screenX, screenY;

	private int currentStageTile, stageProgress, healthPenalty, direction, soundLayerAim,
			soundLayerAccuracy, healthLayer, healthYShift, shaftXOffset, middleOffset,
			xOffset, backgroundColor, bgColor, middleDist, middle_size, shaft2;

	private boolean hitRegistered, layerCleared, layerActive;

	private Sprite baseAccess;

	private int Visual2;

	private Cursor scroll1, scroll1Amount;

	private int health, rangeSpan, hitCount, roundCount;

	private Cursor topSeq, baseAccessSeq, seq;

	private Sprite hudSet;

	private int scrollAmount, scrollspeed, depthIdx2, hsLen, bonusScroll, bonusDraw,
			bonusIndex, bonusLength, bonusStartY, scrollPos, bonusFontX, lives, bonusFontY;

	private boolean bonusEntered;

	private Image bonusSprite;

	private Graphics fakeSprites;

	private int[] graphX, graphData;

	private int altSpeed, lastTime, deathCountTime, timer, dropoff2, dropoff3,
			seamlessFlip, seamlessFlip2, columnThingsExpr, sx_1, sx_2, expr1, expr2,
			radius;

	private static final int[][] historyItems = new int[0][];

	private int parCopy, trackStartTime, touchReleaseX, powY, realY, powHitboxX,
			powHitboxY, powDuration, powTimer, shieldDuration, shieldTimer;

	private Cursor mockup;

	private int shieldX, shieldY, targetRadius, shieldHP, numbersTotalNo;

	private int[] shopScreenIdsIntArray;

	private int leftX, leftY, rightX, rightY, shopAnimationIcon, trackNodeCount;

	private int[] trackNodes;

	private int topAI;

	private int[] shield, topMode;

	private int shopX, shopY, iconFlipped;

	private int[] trackNodeBounds;

	private int shopX2, shopIcon;

	private int[] shopScreenIdsIntArray2;

	private static int touchX, touchY, releaseX;

	private int screenWidth, screenHeight;

	private static Sprite[] sprites;


	private boolean update()
	{
		if (!yeah)
		{
			// each record holds: node, current x, current y, target x, target y
			int pos;
			// pos is the offset of the current record, so record 2 starts at index 10.
			int fx = records
					[(pos = recordState * 5) + 1];
			int fy = records[pos + 2];
			int tx = records[pos + 3];
			int ty;
			int dis;
			// Only the vertical distance decides the step; while it exceeds 512 both coordinates
			// ease toward the target by interpolate, otherwise both snap to it and the next record
			// begins, e.g. fy 0 and ty 2000 keep easing.
			if ((dis = GameCanvas.abs((ty = records[pos + 4]) - fy)) > 512)
			{
				fx = interpolate(fx, tx, 70);
				fy = interpolate(fy, ty, 70);
			} else
			{
				fx = tx;
				fy = ty;
				recordState++;
			}
			// The eased position is stored back so the next frame continues from it, then pushed
			// to the node itself.
			records[pos + 1] = fx;
			records[pos + 2] = fy;
			setNodeX(records[pos], fx);
			setNodeY(records[pos], fy);
			// After the last record the meter phase starts on the next call, and pendingSpawn
			// makes the first press remove the spawn nodes; update returns false for every intro
			// frame.
			if (recordState * 5 >= records.length)
			{
				yeah = true;
				pendingSpawn = true;
			} else
			{
				bannerMode = 1;
			}
			return false;
		}
		bounce.setAnimation(13, 4);
		bounce.advance(1);
		// An expired countdown ends the level before any input is read.
		if (isCountdownDone())
		{
			return true;
		}
		boolean changed = false;
		// In auto-aim sideBarPos rises while below 35, and at 35 the else branch lowers it to 34,
		// so it settles between 34 and 35 with changed kept true.
		if (autoAim)
		{
			if (autoAimTimer == 150)
			{
				autoAimFinished = true;
			}
			if (sideBarPos < 35 && sideBarPos < 45)
			{
				if (sideBarPos < 45)
				{
					sideBarPos++;
				}
				changed = true;
				// On the first raised frame, getTile(3) consecutive nodes starting at id
				// getTile(4) are removed, once only, since pendingSpawn is cleared.
				if (pendingSpawn)
				{
					int type = getTile(3);
					int spawnIndex = getTile(4);
					for (int j = 0; j < type; j++)
					{
						removeNode(findNode(spawnIndex + j));
					}
					pendingSpawn = false;
				}
			} else
			{
				if (sideBarPos > 0)
				{
					sideBarPos--;
				}
				changed = sideBarPos != 0;
			}
		} else
		{
			if (releaseX != -1)
			{
				clearTouch();
			}
			// Holding key 5 or 11, or touching the 19 by 19 box at (110, 146), raises sideBarPos
			// by one per frame up to 45; releasing lowers it by one per frame to 0.
			if (!GameCanvas.isKeyDown(5) && !GameCanvas.isKeyDown(11)
					&& !pointInRect(touchX, touchY, 110, 146, 19, 19))
			{
				topTouching = false;
				if (sideBarPos > 0)
				{
					sideBarPos--;
				}
				changed = sideBarPos != 0;
			} else
			{
				topTouching = true;
				if (sideBarPos < 45)
				{
					sideBarPos++;
				}
				changed = true;
				if (pendingSpawn)
				{
					int spawnCount = getTile(3);
					int spawnId = getTile(4);
					for (int i = 0; i < spawnCount; i++)
					{
						removeNode(findNode(spawnId + i));
					}
					pendingSpawn = false;
				}
			}
		}
		// Fill grows by fillDelay per frame only while sideBarPos is above gameSpeed and the fill
		// is below 400. Messages are limited to one per 2000 ms: above 40 shows 18 and resets the
		// count; otherwise the count picks 23 for the first two and 22 after.
		if (sideBarPos > gameSpeed && bonsSubLevel < 400)
		{
			bonsSubLevel = Math.min(400, bonsSubLevel + fillDelay);
			if (GameCanvas.currentTime() - lastMessageTime > 2000L)
			{
				if (sideBarPos > 40)
				{
					showMessage(18, 500);
					setOffset(120, 150);
					messageCount = 0;
					lastMessageTime = GameCanvas.currentTime();
					lastPraiseTime = GameCanvas.currentTime();
				} else
				{
					messageCount++;
					if (messageCount > 2)
					{
						showMessage(22, 500);
					} else
					{
						showMessage(23, 500);
					}
					setOffset(120, 150);
					lastMessageTime = GameCanvas.currentTime();
					lastPraiseTime = GameCanvas.currentTime();
				}
			}
		} else if (GameCanvas.currentTime() - lastMessageTime > 2000L
				&& GameCanvas.currentTime() - lastPraiseTime > 3000L)
		{
			showMessage(24, 500);
			setOffset(120, 150);
			messageCount = 0;
			lastMessageTime = GameCanvas.currentTime();
		}
		// Completion needs bonsSubLevel to equal 400 exactly; the fill guard above stops adding
		// once it reaches 400 or more.
		if (bonsSubLevel == 400)
		{
			return true;
		}
		// Each five steps of sideBarPos raise meterStage by one, e.g. 27 gives stage 5 with glow
		// 1. Glow stays -1 up to 10, 0 up to 20, 1 up to 35 and 2 above. Above 40, stage 8 also
		// drains 2 per frame, so the net fill is fillDelay - 2.
		glowLevel = -1;
		meterStage = 0;
		if (sideBarPos > 40)
		{
			glowLevel = 2;
			meterStage = 8;
			if (bonsSubLevel > 1)
			{
				bonsSubLevel -= 2;
			}
		} else if (sideBarPos > 35)
		{
			glowLevel = 2;
			meterStage = 7;
		} else if (sideBarPos > 30)
		{
			glowLevel = 1;
			meterStage = 6;
		} else if (sideBarPos > 25)
		{
			glowLevel = 1;
			meterStage = 5;
		} else if (sideBarPos > 20)
		{
			glowLevel = 1;
			meterStage = 4;
		} else if (sideBarPos > 15)
		{
			glowLevel = 0;
			meterStage = 3;
		} else if (sideBarPos > 10)
		{
			glowLevel = 0;
			meterStage = 2;
		} else if (sideBarPos > 5)
		{
			meterStage = 1;
		}
		// Animations are chosen again only when the bar moved or the current one ended, so a
		// steady bar does not restart them each frame; glow -1 leaves the mortar cursor untouched
		// and undrawn.
		if ((changed || !ballBarMortarHighlighted.isAnimating()) && glowLevel >= 0)
		{
			ballBarMortarHighlighted.setAnimation(1 + glowLevel, 1);
			ballBarMortarHighlighted.advance(1);
		}
		if (meterStage == 0 && !pendingSpawn)
		{
			itemHighlighted.setAnimation(4, 4);
			itemHighlighted.advance(1);
		} else if (changed || !itemHighlighted.isAnimating())
		{
			// A count of 1 for the level index selects the sequence starting at 15 instead of 4.
			if (getCount(levelIndex) == 1)
			{
				itemHighlighted.setAnimation(15 + meterStage, 1);
			} else
			{
				itemHighlighted.setAnimation(4 + meterStage, 1);
			}
			itemHighlighted.advance(1);
		}
		if (changed || !ballBarBoltsHighlighted.isAnimating())
		{
			ballBarBoltsHighlighted.setAnimation(0, 4);
			ballBarBoltsHighlighted.advance(1);
		}
		if (meterStage == 8)
		{
			overchargeGlow.setAnimation(14, 2);
			overchargeGlow.advance(1);
		}
		return false;
	}


	/**
	 * Draws the charge meter and, once the intro movement is done, the fill gauge.
	 */
	private void paintScene()
	{
		// Clearing dirty has no other effect in this method.
		if (dirty)
		{
			dirty = false;
		}
		// Trigger layers 0 and 1 paint beneath the meter and layer 2 after everything, so anything
		// drawn by layer 2 sits on top.
		fireTriggers(0);
		fireTriggers(1);
		// All meter frames share the anchor at screen centre x and y 135.
		meterSprite.drawFrame(GameCanvas.graphics, 6, screenWidth >> 1, 135, 0);
		itemHighlighted.draw();
		if (glowLevel >= 0)
		{
			ballBarMortarHighlighted.draw();
		}
		ballBarBoltsHighlighted.draw();
		sprites[88].drawFrame(GameCanvas.graphics, 4, screenWidth >> 1, 135, 0);
		// Frame 49 covers the meter up to 40; above that, the overcharge glow is drawn in its
		// place.
		if (sideBarPos <= 40)
		{
			meterSprite.drawFrame(GameCanvas.graphics, 49, screenWidth >> 1, 135, 0);
		} else if (sideBarPos > 40)
		{
			overchargeGlow.draw();
		}
		// Frame 2 shows while the key is held after the intro, frame 3 otherwise.
		meterSprite.drawFrame(GameCanvas.graphics,
				yeah && (GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(11)) ? 2
						: 3,
				screenWidth >> 1, 135, 0);
		meterSprite.drawFrame(GameCanvas.graphics, 62, screenWidth >> 1,
				135 - needleOffset, 0);
		if (yeah)
		{
			if (pendingSpawn && gameState != 2)
			{
				bounce.draw();
				difficultyChecked.advance(1);
				difficultyChecked.setPosition(120, 155);
				difficultyChecked.draw();
				// frameCounter % 15 > 5 shows the prompt on 9 of every 15 frames; the line below
				// shows it on frames 51 to 59 of every 60.
				if (GameCanvas.frameCounter % 15 > 5)
				{
					hudFont.drawString(GameCanvas.graphics, GameCanvas.getText(297),
							screenWidth >> 1, 190, 17);
				}
			}
			if (!topTouching && GameCanvas.frameCounter % 60 > 50)
			{
				hudFont.drawString(GameCanvas.graphics, GameCanvas.getText(297),
						screenWidth >> 1, 190, 17);
			}
			sprites[8].drawFrame(GameCanvas.graphics, 11, 180, 125, 0);
			// The gauge is 150 pixels for a full fill and grows upward from y 125: bonsSubLevel
			// 200 draws 75 segments and puts the cap at y 50.
			for (int i = 0; i < 150 * bonsSubLevel
					/ 400; i++)
			{
				if (i > 0)
				{
					sprites[8].drawFrame(GameCanvas.graphics, 7, 180, 125, 0);
				}
				sprites[8].drawFrame(GameCanvas.graphics, 12, 180, 125 - i, 0);
			}
			sprites[8].drawFrame(GameCanvas.graphics, 14, 180,
					125 - 150 * bonsSubLevel / 400, 0);
			int textY;
			// Above 60 percent the label is pinned at y 45; otherwise it follows the cap, e.g. 50
			// percent gives 135 - 75 = 60.
			if (bonsSubLevel * 100 / 400 > 60)
			{
				textY = 45;
			} else
			{
				textY = 135 - 150 * bonsSubLevel / 400;
			}
			hudFont.drawString(GameCanvas.graphics,
					bonsSubLevel * 100 / 400 + "%",
					180 + (sprites[8].frameWidth(11) >> 1),
					textY, 33);
		}
		fireTriggers(2);
	}


	private int getProgressPercent()
	{
		return bonsSubLevel * 100 / 400;
	}


	private int getBlinkPercent()
	{
		int phase;
		// Folds phase 0..40 into a triangle that peaks at 20: phase 30 becomes 10 and gives 50
		// percent; inputs outside 0..40 give values outside 0..100.
		if ((phase = GameCanvas.toInt(clawY)) > 20)
		{
			phase = 40 - phase;
		}
		return phase * 100 / 20;
	}


	private void loadLevel()
	{
		initState(0, 0, 1);
		stageCount = getTile(1);
		startStage = getTile(2);
		// Health starts full, scaled by 100 from the difficulty table, and must be nonzero because
		// the accuracy step below divides by it.
		health = readByte(78, difficulty, 0) * 100;
		remainingHealth = health;
		layerType = getTile(4);
		tile5 = getTile(5);
		tile6 = getTile(6);
		tile7 = getTile(7);
		tile9 = getTile(9);
		tile10 = getTile(10);
		tile11 = getTile(11);
		pathLength = getTile(24);
		tile12 = getTile(12);
		tile13 = getTile(13);
		tile14 = getTile(14);
		easeTime_2 = readByte(83, difficulty, 0) * 100;
		layerSpriteIndex = getTile(16);
		rangeStart = getTile(17);
		rangeEnd = getTile(18);
		tile19 = getTile(19);
		tile20 = getTile(20);
		tile21 = getTile(21);
		introFrame = getTile(22);
		loopFrame = getTile(23);
		// Layer type 4 reads three extra values after the path table; any exception, such as
		// reading past the data, falls back to 131, 2 and 1.
		if (layerType == 4)
		{
			try
			{
				bonusTile = getTile(28 + pathLength);
				bonusCount = getTile(29 + pathLength);
				bonusMode = getTile(30 + pathLength);
			} catch (Exception e)
			{
				bonusTile = 131;
				bonusCount = 2;
				bonusMode = 1;
			}
		}
		watcher = -1;
		goalTotal = 0;
		goalRemaining = 0;
		// Path values come from tiles 25 onward and stage values follow directly, so pathLength 3
		// puts the stage table at tile 28; startStage must index within stageCount.
		screenX = new int[pathLength];
		for (int i = 0; i < pathLength; i++)
		{
			screenX[i] = getTile(i + 25);
		}
		int stageStart = 25 + pathLength;
		screenY = new int[stageCount];
		for (int i = 0; i < stageCount; i++)
		{
			screenY[i] = getTile(stageStart + i);
		}
		currentStageTile = screenY[startStage];
		stageProgress = 0;
		healthPenalty = 0;
		direction = 1;
		// Layer types 3 and 5 use a different aim value and offsets; all others share the first
		// set.
		if (layerType != 3 && layerType != 5)
		{
			soundLayerAim = GameCanvas.toFixed(169);
			soundLayerAccuracy = GameCanvas.toFixed(getTile(8)) / remainingHealth;
			healthLayer = -40;
			healthYShift = 14;
			shaftXOffset = 6;
			middleOffset = 132;
			xOffset = 81;
		} else
		{
			soundLayerAim = GameCanvas.toFixed(160);
			soundLayerAccuracy = GameCanvas.toFixed(getTile(8)) / remainingHealth;
			healthLayer = -15;
			healthYShift = 6;
			shaftXOffset = -2;
			middleOffset = 132;
			xOffset = 81;
		}
		backgroundColor = 0;
		bgColor = 0;
		middleDist = 0;
		middle_size = 0;
		shaft2 = 1200;
		hitRegistered = false;
		layerCleared = false;
		layerActive = true;
		baseAccess = sprites[layerSpriteIndex];
		Visual2 = introFrame;
		// The intro frame plays once at (135, 77), while the loop frame repeats with count -1 at
		// the origin, since both colour fields were just zeroed.
		scroll1 = new Cursor(baseAccess, 135, 77);
		scroll1.setAnimation(Visual2, 1);
		scroll1Amount = new Cursor(baseAccess, backgroundColor, bgColor);
		scroll1Amount.setAnimation(loopFrame, -1);
		startCountdown(readByte(88, difficulty, 0) * 1000);
		initBaseSprite();
		// The span excludes both ends, so a range of 10 to 15 gives 4.
		rangeSpan = rangeEnd - rangeStart - 1;
		touchPaused = false;
		resetTimeout(-1);
	}


	private int getHealthPercent()
	{
		int percent;
		// Goal layers measure goals cleared; others measure damage minus penalty, e.g. health 500,
		// remaining 200, penalty 50 gives 50. goalTotal is 0 after loadLevel, and while it is 0
		// type 2 gives 0.
		if (layerType == 2)
		{
			int total;
			percent = (total = goalTotal) == 0 ? 0 : (total - goalRemaining) * 100 / total;
		} else
		{
			int total;
			percent = ((total = health) - remainingHealth - healthPenalty) * 100 / total;
		}
		return percent;
	}


	private int getScorePercent()
	{
		// The added 1 keeps the divisor nonzero when rounds are 0: hits 3, rounds 2, tile 2 gives
		// 300 / 5 = 60.
		return hitCount * 100 / (1 + roundCount * getTile(3));
	}


	private void loadBonusLevel()
	{
		initState(0, 0, -1);
		nextScreen -= 6;
		hudSet = sprites[getTile(1)];
		topSeq = new Cursor(hudSet, 100, 168);
		baseAccessSeq = new Cursor(hudSet, 150, 2);
		seq = new Cursor(hudSet, 150, 12);
		scrollAmount = 0;
		scrollspeed = 0;
		bonusEntered = false;
		depthIdx2 = getTile(2);
		hsLen = getTile(3);
		bonusScroll = findNode(2);
		bonusLength = 150;
		bonusDraw = 150;
		scrollPos = 150;
		bonusStartY = bonusIndex = GameCanvas.toFixed(2);
		setNodeX(bonusScroll, GameCanvas.toFixed(bonusDraw));
		setNodeY(bonusScroll, bonusIndex);
		scrollPos = GameCanvas.toInt(scrollspeed);
		// Three tiles pack one 0xRRGGBB colour: lastTime fills the image, deathCountTime draws
		// inner track rows and timer draws edge rows.
		lastTime = getTile(7) << 16 | getTile(8) << 8 | getTile(9);
		deathCountTime = getTile(10) << 16 | getTile(11) << 8
				| getTile(12);
		timer = getTile(13) << 16 | getTile(14) << 8
				| getTile(15);
		bonusFontX = getTile(23);
		lives = getTile(24);
		bonusFontY = getTile(25);
		dropoff2 = getTile(21);
		dropoff3 = getTile(22);
		seamlessFlip = getTile(26);
		seamlessFlip2 = getTile(27);
		topSeq.setAnimation(seamlessFlip, -1);
		columnThingsExpr = getTile(28);
		sx_1 = getTile(29);
		sx_2 = getTile(30);
		expr1 = getTile(31);
		expr2 = getTile(32);
		radius = getTile(33);
		try
		{
			// Tile 34 selects a preset row that overrides five values; a missing or out-of-range
			// row throws and the tile values stay.
			int preset = getTile(34) - 1;
			depthIdx2 = historyItems[preset][0];
			sx_1 = historyItems[preset][1];
			sx_2 = historyItems[preset][2];
			expr1 = historyItems[preset][3];
			expr2 = historyItems[preset][4];
		} catch (Exception e)
		{
			// no preset for this level: keep the values read above
		}
		startCountdown(0);
		// graphX holds radius + 1 control points as x, y pairs, starting at (0, 53). Each pass
		// adds four points whose x always advances by sx_1 to sx_2, while y moves up, down, down
		// and up again, clamped to expr2 around 53.
		graphX = new int[(radius << 1) + 2];
		GameCanvas.setSeed(System.currentTimeMillis());
		graphX[0] = 0;
		graphX[1] = 53;
		// random control points of the track, four points per step
		for (int i = 2; i < radius << 1; i += 8)
		{
			graphX[i] = GameCanvas.random(graphX[i - 2] + sx_1,
					graphX[i - 2] + sx_2);
			graphX[i + 1] = GameCanvas.random(
					graphX[i - 1] - expr2,
					graphX[i - 1] - expr1);
			if (graphX[i + 1] < 53 - expr2)
			{
				graphX[i + 1] = 53 - expr2;
			}
			graphX[i + 2] = GameCanvas.random(graphX[i] + sx_1,
					graphX[i] + sx_2);
			graphX[i + 3] = GameCanvas.random(
					graphX[i + 1] + expr1,
					graphX[i + 1] + expr2);
			graphX[i + 4] = GameCanvas.random(
					graphX[i + 2] + sx_1,
					graphX[i + 2] + sx_2);
			graphX[i + 5] = GameCanvas.random(
					graphX[i + 3] + expr1,
					graphX[i + 3] + expr2);
			graphX[i + 6] = GameCanvas.random(
					graphX[i + 4] + sx_1,
					graphX[i + 4] + sx_2);
			graphX[i + 7] = GameCanvas.random(
					graphX[i + 5] - expr2,
					graphX[i + 5] - expr1);
			if (graphX[i + 7] > 53 + expr2)
			{
				graphX[i + 7] = 53 + expr2;
			}
		}
		// graphData holds one x, y pair per pixel of x span between the first control point and
		// point radius.
		graphData = new int[graphX[radius << 1]
				- graphX[0] << 1];
		graphData[0] = graphX[0];
		graphData[1] = graphX[1];
		int count = 0;
		// sample the curve segments into (x, y) pairs
		for (int seg = 0; seg < radius << 1; seg += 4)
		{
			for (int step = 0; step < graphX[seg + 4]
					- graphX[seg]; step++)
			{
				int t = GameCanvas.curveScale / (graphX[seg + 4] - graphX[seg]) * step;
				GameCanvas.computeCurve(graphX[seg],
						graphX[seg + 1],
						graphX[seg + 2],
						graphX[seg + 3],
						graphX[seg + 4],
						graphX[seg + 5],
						t);
				// The index count++ is taken before the value is read, so at count 2 the pair goes
				// to index 2 with x 3 >> 1 = 1; x is therefore the pair number, and the first pair
				// overwrites the seed values.
				graphData[count++] = count >> 1;
				graphData[count++] = GameCanvas.curveY;
			}
		}
		// Every sampled point is one pixel column, so the image is altSpeed - 1 wide and 55 tall,
		// and curve y maps to row y - 53 + 27.
		altSpeed = count >> 1;
		bonusSprite = Image.createImage(altSpeed - 1, 55);
		fakeSprites = bonusSprite.getGraphics();
		fakeSprites.setColor(lastTime);
		fakeSprites.fillRect(0, 0, altSpeed, 55);
		// Decorations are scattered above the curve, then below it, mirrored to altSpeed - x,
		// stopping once the next step could pass the width.
		int x = 0;
		do
		{
			x = GameCanvas.random(x + sx_1,
					x + sx_2);
			int y = GameCanvas.random(0,
					graphData[(x << 1) + 1]
							- 53 + 27);
			int frame = GameCanvas.random(dropoff2, dropoff3);
			hudSet.drawFrame(fakeSprites, frame, altSpeed - x,
					y, 0);
		} while (x + sx_2 < altSpeed);
		int lowerX = 0;
		do
		{
			lowerX = GameCanvas.random(lowerX + sx_1,
					lowerX + sx_2);
			int y = GameCanvas.random(
					graphData[(lowerX << 1) + 1]
							- 53 + 27,
					55);
			int frame = GameCanvas.random(dropoff2, dropoff3);
			hudSet.drawFrame(fakeSprites, frame, altSpeed - lowerX,
					y, 0);
		} while (lowerX + sx_2 < altSpeed);
		// The track is drawn as columnThingsExpr parallel lines, e.g. 6 gives rows -3 to 2, with
		// the two outer rows in the edge colour.
		for (int row = -(columnThingsExpr >> 1); row < columnThingsExpr >> 1;
				row++)
		{
			if (row != -(columnThingsExpr >> 1)
					&& row != (columnThingsExpr >> 1) - 1)
			{
				fakeSprites.setColor(deathCountTime);
			} else
			{
				fakeSprites.setColor(timer);
			}
			for (int i = 0; i < (altSpeed << 1) - 2; i += 2)
			{
				fakeSprites.drawLine(altSpeed
								- graphData[i],
						graphData[i + 1] - 53 + 27
								- row,
						altSpeed
								- graphData[i + 2],
						graphData[i + 3] - 53 + 27
								- row);
			}
		}
		resetTimeout(-1);
		difficultyChecked.setAnimation(8, -1);
	}


	private int getTrackPercent()
	{
		// Divides by the track width and then by the line count: altSpeed 201, 4 lines and
		// scrollAmount 400 give 40000 / 200 / 4 = 50.
		return scrollAmount * 100 / (altSpeed - 1) / columnThingsExpr;
	}


	private void loadTrackLevel()
	{
		initState(1, 0, 1);
		init(GameCanvas.toFixed(getTile(3)),
				GameCanvas.toFixed(getTile(4)), 512, 256, 512,
				2048);
		setCollisionRegion(false, getTile(5), getTile(6),
				getTile(7), getTile(8));
		parCopy = 0;
		powY = getTile(13);
		realY = getTile(14);
		// Hit box is 12 percent of width and 2 percent of height: 240 by 320 gives 28 by 6.
		powHitboxX = screenWidth * 12 / 100;
		powHitboxY = (screenHeight << 1) / 100;
		powDuration = getTile(15);
		powTimer = 0;
		shieldDuration = getTile(17);
		shieldTimer = getTile(18);
		mockup = new Cursor(sprites[4], 0, 0);
		mockup.setAnimation(6, -1);
		shieldX = getTile(19);
		shieldY = getTile(20);
		targetRadius = getTile(21);
		shieldHP = 0;
		numbersTotalNo = getTile(26);
		// Indexes 0 and 2 are read below, so at least three ids must be listed.
		shopScreenIdsIntArray = new int[numbersTotalNo];
		for (int i = 0; i < numbersTotalNo; i++)
		{
			shopScreenIdsIntArray[i] = getTile(i + 28);
		}
		trackNodeCount = getTile(2);
		topAI = trackNodeCount - 1;
		int nodeId = getTile(27);
		// Four ints per node: id, 0, x and y as integers. The id check always holds inside the
		// loop, so ids run consecutively from tile 27.
		trackNodes = new int[trackNodeCount << 2];
		for (int i = 0; i < trackNodeCount; i++)
		{
			trackNodes[i << 2] = nodeId;
			int node = findNode(nodeId);
			int nodeX = GameCanvas.toInt(nodeData[node + 1]);
			int nodeY = GameCanvas.toInt(nodeData[node + 2]);
			trackNodes[(i << 2) + 1] = 0;
			trackNodes[(i << 2) + 2] = nodeX;
			trackNodes[(i << 2) + 3] = nodeY;
			if (nodeId < trackNodeCount + getTile(27))
			{
				nodeId++;
			}
		}
		// Bounds keep the raw node values at offsets 1, 2, 5 and 6 without converting them with
		// toInt.
		trackNodeBounds = new int[trackNodeCount << 2];
		for (int i = 0; i < trackNodeCount; i++)
		{
			int node = findNode(trackNodes[i << 2]);
			trackNodeBounds[i << 2] = nodeData[node + 1];
			trackNodeBounds[(i << 2) + 1] = nodeData[node + 2];
			trackNodeBounds[(i << 2) + 2] = nodeData[node + 5];
			trackNodeBounds[(i << 2) + 3] = nodeData[node + 6];
		}
		int rightNode = findNode(shopScreenIdsIntArray[2]);
		int rightNodeX = GameCanvas.toInt(nodeData[rightNode + 1]);
		int rightNodeY = GameCanvas.toInt(nodeData[rightNode + 2]);
		rightX = rightNodeX;
		rightY = rightNodeY;
		int leftNode = findNode(shopScreenIdsIntArray[0]);
		leftX = GameCanvas.toInt(nodeData[leftNode + 1]);
		leftY = GameCanvas.toInt(nodeData[leftNode + 2]);
		// Each node is shifted by the offset from the left to the right reference node and stored
		// in reverse order, so node 0 lands in the last slot.
		int shiftX = rightNodeX - leftX;
		int shiftY = rightNodeY - leftY;
		shield = new int[trackNodeCount];
		topMode = new int[trackNodeCount];
		for (int i = 0; i < trackNodeCount; i++)
		{
			shield[trackNodeCount - i - 1]
					= trackNodes[(i << 2) + 2] + shiftX;
			topMode[trackNodeCount - i - 1]
					= trackNodes[(i << 2) + 3] + shiftY;
		}
		shopX = getTile(11);
		shopY = getTile(12);
		shopAnimationIcon = getTile(25);
		iconFlipped = 0;
		shopX2 = getTile(22);
		shopScreenIdsIntArray2 = new int[2];
		for (int i = 0; i < 2; i++)
		{
			shopScreenIdsIntArray2[i]
					= getTile(i + 23);
		}
		// Starts on the first of the two ids read from tiles 23 and 24.
		shopIcon = shopScreenIdsIntArray2[0];
		trackStartTime = (int) GameCanvas.elapsedTime();
		touchReleaseX = 0;
		initBaseSprite();
		startCountdown(readByte(53, difficulty, 0) * 1000);
	}
}
