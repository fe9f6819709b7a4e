/*
 * Runs the part-placing phase of a game screen on a MIDP canvas and draws its summary board.
 * initLevel reads tiles and per-difficulty bytes into per-part arrays and cursor sprites.
 * updateStep is a state machine kept in hitCount2. It moves a cursor, hit-tests it against each
 * item's sprite frame, and on a confirm removes that item's node, raises the placed counters and
 * plays the item's animator before re-adding a node. drawBoard shows required against placed
 * counts. itemNames (placed) and itemCounts (required) are the per-kind state that all three
 * share.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
    // Advances the part-placing phase; returns true once the phase is over.
    private boolean updateStep()
    {
	// Phases are 0 (wait for mode 4), 1 (wait on clockNow), 2 (selection), 3 (placement animation)
	// and 4 (ended). Any other value falls to default and returns false.
	switch (hitCount2)
		{
		case 0:
            // Outside mode 4 the method returns false at once, and the phase stays 0 so the check
            // repeats on the next call.
            if (mode == 4)
			{
				  if(clockNow >= 0)
                   {
				// The countdown is started with 4000 and stopped at once. Phase 1 then compares
				// clockNow against that same 4000 itself.
				startCountdown(4000);
				stopCountdown();
				hitCount2 = 1;
                   }
			}
                else
                return false;
			break;
		case 1:
            if(clockNow >= 4000)
                {
		// The selection countdown is the value of tile 0 times 1000; a tile of 30 gives 30000.
		startCountdown(getTile(0) * 1000);
		hitCount2 = 2;
                }
			break;
		case 2:
		{
			// Once the countdown is done the phase ends with true, however many parts have been
			// placed.
			if (isCountdownDone())
			{
				hitCount2 = 4;
				return true;
			}
			if(autoAim)
            {
                // With autoAim the target moves to the next item once the target item has exactly
                // its required count, but never past the last index.
                if(curImgNotFound != -1 && itemNames[currentPart] == itemCounts[currentPart] && currentPart < itemX.length - 1)
                    currentPart++;
                // The mask is rebuilt every frame as direction bits toward the target: 4 or 8 on
                // x, 1 or 2 on y. A target left of and below the cursor gives 4|2 = 6. Velocities
                // are zeroed before updateMovement runs.
                collisionMask = 0;
                velocityX = 0;
                velocityZ = 0;
                if(itemX[currentPart] < GameCanvas.fromFixed(cursorX))
                    collisionMask |= 4;
                else
                if(itemX[currentPart] > GameCanvas.fromFixed(cursorX))
                    collisionMask |= 8;
                else
                    collisionMask = 0;
                if(itemY[currentPart] < GameCanvas.fromFixed(cursorY))
                    collisionMask |= 1;
                else
                if(itemY[currentPart] > GameCanvas.fromFixed(cursorY))
                    collisionMask |= 2;
                else
                    collisionMask &= 0xc;
            }
            // This runs on every selection frame, with or without autoAim, and the hit test below
            // reads cursorX and cursorY after it.
            updateMovement(true);
			int tempCurImgNotFound = -1;
			curImgNotFound = -1;
			// The hit test uses a box reaching 2 pixels each side of the cursor. A cursor at
			// (100,80) gives (98,78)-(102,82). The first item whose frame rectangle overlaps it
			// becomes curImgNotFound, and later items are not checked.
			for(int t = 0; t < itemX.length; t++)
			{
				int _rect[] = {
					0, 0, 0, 0
				};
				int _rect2[] = {
					GameCanvas.fromFixed(cursorX) - 2, GameCanvas.fromFixed(cursorY) - 2, GameCanvas.fromFixed(cursorX) + 2, GameCanvas.fromFixed(cursorY) + 2
				};
                int z[] = {
				10,180,40,220
			};
			int frameNum =  getTile(4);
			// Every item's rectangle uses the frame number from tile 4, placed at that item's own
			// position.
			sprites[partTypes[t]].getFrameRect(_rect, frameNum, itemX[t], itemY[t], 0);
			System.out.println("m_posX" + cursorX);
                System.out.println("m_posY" + cursorY);
                System.out.println("_rect[0]"+_rect[0]);
				System.out.println("_rect[1]"+_rect[1]);
				System.out.println("_rect[2]"+_rect[2]);
				System.out.println("_rect[3]"+_rect[3]);
			System.out.println("$$_rect2[0]"+_rect2[0]);
			System.out.println("$$_rect2[2]"+_rect2[2]);
				if(!rectsIntersect(_rect, _rect2))
				{
					tempCurImgNotFound = -1;
					curImgNotFound = tempCurImgNotFound;
					continue;
				}
				System.out.println("____________Successful collision");
				tempCurImgNotFound = t;
				curImgNotFound = tempCurImgNotFound;
				// The first hit snaps the cursor onto the item and locks it. While it is locked,
				// further hits leave the cursor in place, and a frame with no hit unlocks it.
				if(!cursorLocked)
				{
					cursorX = GameCanvas.toFixed(itemX[t]);
					cursorY = GameCanvas.toFixed(itemY[t]);
                    cursorLocked = true;
				}
				break;
			}

			if(curImgNotFound == -1)
				cursorLocked = false;
			curImgNotFound = tempCurImgNotFound;
			// Selection acts only when an item is under the cursor and no press coordinate is
			// pending, that is while touchX is -1.
			if(curImgNotFound != -1 && touchX == -1)
			{
				int animId = partSlots[curImgNotFound];
				int curPosX = getNodeX(animId);
				int curPosY = getNodeY(animId);
				 setNodeX(animId,curPosX);
				setNodeY(animId,curPosY);
                System.out.println("Selected part of code----------------");
                // The hovered node shows the tile 6 image. The else branch below turns such nodes
                // back to tile 4 when nothing is hovered.
                setNodeImage(animId, getTile(6));
          	if(autoAim)
                {
                    if(itemNames[curImgNotFound] < itemCounts[curImgNotFound])
                    {
                        // Automatic placement happens at most once per 20 counter values, and only
                        // while the item is below its required count.
                        if(m_globalAnimationCounter % 20 == 0)
                        {
                            // temp is the sum of all required counts, so the text shows overall
                            // progress. Counts 2, 3 and 5 give 10, and 4 placed gives 40.
                            int temp = 0;
                            for(int a = 0; a < itemNames.length; a++)
                                temp += itemCounts[a];

                            partsLeft--;
                            itemNames[curImgNotFound]++;
                            if(itemNames[curImgNotFound] <= itemCounts[curImgNotFound])
                                partsPlaced++;
                            updateText((partsPlaced * 100) / temp);
                            removeNode(animId);
                            hitCount2 = 3;
                        }
                    }
                }else
				if(GameCanvas.isKeyPressed(5) || releaseX != -1 || releaseY != -1 ||  touchY != -1 )
				{
                                                    System.out.println("INSIDELKSJDSDJh");
                                            GameCanvas.graphics.drawString("m_currentPointerReleasedX"
				+ releaseX, 20, 20, 0);
                    releaseX = -1;
                    System.out.println("m_currentPointerReleasedX"+ releaseX);
                    System.out.println("m_currentPointerPressedX"+ touchX);
                    System.out.println("m_currentPointerReleasedY" + releaseY);
                    System.out.println("m_currentPointerPressedY" + touchY);
					stopCountdown();
					int temp = 0;
					for(int a = 0; a < itemNames.length; a++)
					{
						temp += itemCounts[a];
					}

					partsLeft--;
					itemNames[curImgNotFound]++;
					// Placements beyond an item's required count still raise itemNames, but not
					// partsPlaced, so the percentage cannot exceed the true share.
					if(itemNames[curImgNotFound] <= itemCounts[curImgNotFound])
						partsPlaced++;
					updateText((partsPlaced * 100) / temp);
					removeNode(animId);
					// Phase 3 plays this item's animator before anything else can be selected.
					hitCount2 = 3;
					clearTouch();
				}
			} else
			{
				// With nothing under the cursor, every node still showing the tile 6 highlight
				// reverts to the tile 4 image.
				for(int a = 0; a < partSlots.length; a++)
                    if(getNodeImage(partSlots[a]) == getTile(6))
                    {
						setNodeImage(partSlots[a], getTile(4));
                        setNodeX(partSlots[a],getNodeX(partSlots[a]));
                        setNodeY(partSlots[a],getNodeY(partSlots[a]));
                    }

				clearTouch();
			}
			break;
		}

		case 3:
        {
            // The animator of the just-placed item advances one step per call, and nothing else
            // happens until it reports finished.
            Cursor anim = animators[curImgNotFound];
            anim.update(1);
            if(anim.isFinished())
			{
                animators[curImgNotFound].setAnimation(columnData[curImgNotFound], 2);
                // The first time all parts are used up, m_part is incremented and the phase ends
                // with true. Once m_part is 1 or more, hitCount2 stays 3.
                if(partsLeft <= 0)
				{
					if(m_part < 1)
					{
						m_part++;
						hitCount2 = 4;
						return true;
					}
                }else
				{
					// Otherwise a new node for the same item is added with the tile 6 image, its
					// id replaces the removed one in partSlots, and selection resumes.
					partSlots[curImgNotFound] = addPlayerNode(itemX[curImgNotFound], itemY[curImgNotFound], partTypes[curImgNotFound], getTile(6), 0, 1);
					hitCount2 = 2;
				}
                // A nonzero extraData adds a node at x 120, 3 pixels lower for each remaining
                // part; 4 parts left gives y 184.
                if(extraData[curImgNotFound] != 0)
					addPlayerNode(120, 172 + 3 * partsLeft, partTypes[curImgNotFound], extraData[curImgNotFound], 0, 0);
			}
			break;
		}
		default:
			break;
		}
		return false;
	}

    // Percentage of part kinds whose required count has been fully placed.
    private int getCompletionPercent()
    {
        // Only kinds whose placed count exactly equals the required count are counted, so
        // over-placed kinds are not complete. If 3 of 4 kinds are complete the result is 75, and
        // integer division rounds down.
        int complete = 0;
        for(int i = 0; i < itemCounts.length; i++)
            if(itemNames[i] == itemCounts[i])
                complete++;

        return complete * 100 / itemCounts.length;
    }

    /**
     * Draws a panel with a header row and one row per item kind: required-count icons on the left
     * and a status frame on the right. Optional blade rows follow when FLAG_HEADER is set, then
     * footer text and a blinking prompt.
     */
    private void drawBoard()
    {
        // Each row's height is its frame height plus 12, and 25 for the header and 52 for the
        // footer are added. Two rows of height 20 give 32+32+25+52 = 141.
        int totalh = 0;
        for(int i = 0; i < itemTotal; i++)
            totalh += sprites[fontIndex].getFrameHeight(itemFrames[i], 0) + 12;

        totalh += 25;
        totalh += 52;
        // Anchor 3 is HCENTER|VCENTER, so the image is centred on (120,150) and its top is at 150
        // - totalh/2, which the line positions below rely on.
        Image background = createFilledImage(224, totalh, 0, 190);
        GameCanvas.graphics.drawImage(background,120, 150, 3);
        GameCanvas.graphics.setColor(0);
        // The first line sits 25 below the panel top, and each later line steps by the same height
        // plus 12 used in totalh.
        int ypos = 150 - totalh / 2 + 25;
        GameCanvas.graphics.drawLine(8, ypos, 231, ypos);
        for(int i = 0; i < itemTotal; i++)
        {
            ypos += sprites[fontIndex].getFrameHeight(itemFrames[i], 0) + 12;
            GameCanvas.graphics.drawLine(8, ypos, 231, ypos);
        }

        GameCanvas.graphics.drawLine(140, 150 - totalh / 2, 140, ypos);
        int y = 150 - totalh / 2;
        smallFont.drawText(GameCanvas.graphics, GameCanvas.getText(146), 74, y + 12, 3);
        smallFont.drawText(GameCanvas.graphics, GameCanvas.getText(147), 186, y + 12, 3);
        y += 25;
        for(int i = 0; i < itemTotal; i++)
        {
            // Icons are spaced by their full frame width plus 10, because x moves by half-width
            // plus 5 before and after each draw. A width of 20 puts icons at 23, 53 and 83.
            int x = 8;
            int w = sprites[fontIndex].getFrameWidth(itemFrames[i], 0) / 2;
            int tempCharWidth = w + 5;
            // The row moves 6 before drawing and frame height plus 6 after, matching the height
            // plus 12 used for the divider lines.
            y += 6;
            for(int count = 0; count < itemCounts[i]; count++)
            {
                x += tempCharWidth;
                sprites[fontIndex].drawFrame(GameCanvas.graphics, itemFrames[i], x, y, 0);
                x += tempCharWidth;
            }

            // The status frame is 22 while placed and required differ and 0 once they match. It is
            // drawn at x 186, half a frame height into the row.
            int z = itemCounts[i] - itemNames[i] != 0 ? 22 : 0;
            sprites[fontIndex].drawFrame(GameCanvas.graphics, z, 186, y + sprites[fontIndex].getFrameHeight(itemFrames[i], 0) / 2, 0);
            y = y + (sprites[fontIndex].getFrameHeight(itemFrames[i], 0) + 6);
        }

            // For each arrayY entry, three slots 29 apart are drawn on rowY; the first group
            // starts at x 138 and later groups at panelX + 144. The first arrayY[i] slots use the
            // animated frame and the rest the static one. For example, arrayY[0] = 2 gives
            // animated slots at 138 and 167 and a static one at 196.
            if((m_drawFlags & FLAG_HEADER) != 0)
            {
                int x = 138;
                int rowY = y + 13;
                if(extraSpacing)
                    rowY += 10;
                for(int i = 0; i < arrayY.length; i++)
                {
                    int filled = arrayY[i];
                    for(int k = 0; k < 3; k++)
                    {
                        if(k < filled)
                        {
                            if(i != 1)
                                bladeGroup.drawAnimFrame(GameCanvas.graphics, 0, animX, x, rowY, 0);
                            else
                                bladeGroup.drawAnimFrame(GameCanvas.graphics, 0, animX, x, rowY, 0);
                        } else
                        {
                            if(i != 1)
                                bladeGroup.drawFrame(GameCanvas.graphics, 0, x, rowY, 0);
                            else
                                bladeGroup.drawFrame(GameCanvas.graphics, 0, x, rowY, 0);
                        }
                        x += 29;
                    }

                    x = panelX + 202 - 58;
                }

            }
            smallFont.drawText(GameCanvas.graphics, GameCanvas.getText(148), 144 / 3, y + 25, 3);
            // The prompt blinks, drawn only while frameCounter mod 10 is 6 to 9, that is four
            // frames of every ten.
            if(GameCanvas.frameCounter % 10 > 5)
                smallFont.drawText(GameCanvas.graphics, GameCanvas.getText(298), screenWidth >> 1, 248, 3);
     
    }


    private void initLevel()
    {
        initState(0, 0, 1);
        // The start position comes from tiles 4 and 5, converted to fixed point.
        init(GameCanvas.toFixed(getTile(4)), GameCanvas.toFixed(getTile(5)), 512, 256, 512, 2048);
        setCollisionRegion(false, getTile(12), getTile(13), getTile(14), getTile(15));
        // levelSize decides where the optional settings start: at index 16 + levelSize.
        levelSize = getTile(2);
        pageIndex = 0;
        partTotal = readByte(22, difficulty, 0);
        nextItem = 0;
        // itemData holds ten ints per part, and clearItem receives each block's start offset.
        // Three parts give 30 ints cleared at 0, 10 and 20.
        itemData = new int[partTotal * 10];
        for(int i = 0; i < itemData.length; i += 10)
            clearItem(i);

        firstItem = -1;
        hoverIndex = -1;
        cursorFrame2 = 2;
        doorTarget = -1;
        drawX = getTile(4);
        drawY = getTile(5);
        
        // Level count 5 gives anchor 0, count 1 gives 6, and any other count gives 3.
        if(getCount(levelIndex) == 5)
            cursorAnchor = 0;
        else if(getCount(levelIndex) == 1)
            cursorAnchor = 6;
        else
            cursorAnchor = 3;
        
        exitX = getTile(6);
        exitY = getTile(7);
        goalX = getTile(8);
        goalY = getTile(9);
        hitCount3 = 0;
        elapsedTime = 0L;
        lastTick = 0L;
        moving = false;
        int i = 0;
        defaultDelay = readByte(10, difficulty, 0) * 1000;
        // Optional level settings follow the header; each falls back to a default when missing.
        int baseIdx = 16 + levelSize;
        // Each setting's index is assigned only after the read before it succeeds. If a read
        // throws, the next index stays -1.
        int fastIdx = baseIdx + 1;
        int bonusIdx = fastIdx + 1;

        int bgIdx = -1;
        int scoreIdx = -1;
        int listIdx = -1;
        int livesIdx = -1;
        int partsIdx = -1;
        try
        {
            baseFrame = getTile(baseIdx);
            fastMode = getTile(fastIdx) > 0;
            bonusPoints3 = getTile(bonusIdx);
            bgIdx = bonusIdx + 1;
        } catch(Exception e)
        {
            baseFrame = 0;
            fastMode = false;
            bonusPoints3 = 0;
        }
        try
        {
            bgFrame = getTile(bgIdx);
            scoreIdx = bgIdx + 1;
        } catch(Exception e)
        {
            bgFrame = 0;
        }
        try
        {
            bonusScore = getTile(scoreIdx);
            listIdx = scoreIdx + 1;
        } catch(Exception e)
        {
            bonusScore = 0;
        }
        // The bonus list is a count followed by that many entries. With listIdx 20 and a count of
        // 2, tiles 21 and 22 are read and livesIdx becomes 23. On failure the list is {0, 1, 2}.
        try
        {
            int count = getTile(listIdx);
            bonusList = new int[count];
            for(int n = 1; n <= count; n++)
                bonusList[n - 1] = getTile(listIdx + n);

            livesIdx = listIdx + count + 1;
        } catch(Exception e)
        {
            bonusList = new int[3];
            for(int n = 0; n < 3; n++)
                bonusList[n] = n;
        }
        try
        {
            livesLeft2 = getTile(livesIdx);
            partsIdx = livesIdx + 1;
        } catch(Exception e)
        {
            livesLeft2 = 3;
        }
        defaultDelay = readByte(16, difficulty, 0) * 1000;
        // Part records start at partsIdx with six ints each: x, y, width, height and two animation
        // coordinates, so part n begins at partsIdx + 6n. The animation targets start equal to the
        // read animation values.
        i = partsIdx;
        currentX = new int[partTotal];
        currentY = new int[partTotal];
        partWs = new int[partTotal];
        partHs = new int[partTotal];
        animX2 = new int[partTotal];
        animY = new int[partTotal];
        animTargetX = new int[partTotal];
        animTargetY = new int[partTotal];
        int part = 0;
        try
        {
            for(; part < partTotal; part++)
            {
                int k = i + 0 + part * 6;
                currentX[part] = getTile(k + 0);
                currentY[part] = getTile(k + 1);
                partWs[part] = getTile(k + 2);
                partHs[part] = getTile(k + 3);
                animX2[part] = getTile(k + 4);
                animY[part] = getTile(k + 5);
                animTargetX[part] = animX2[part];
                animTargetY[part] = animY[part];
            }

        }
        catch(Exception e)
        {
            // Any failed read replaces all eight arrays from LevelDefaults, overwriting parts that
            // were read successfully. Each LevelDefaults array needs at least partTotal entries or
            // arraycopy throws.
            System.arraycopy(LevelDefaults.posX, 0, currentX, 0, currentX.length);
            System.arraycopy(LevelDefaults.posY, 0, currentY, 0, currentY.length);
            System.arraycopy(LevelDefaults.widths, 0, partWs, 0, partWs.length);
            System.arraycopy(LevelDefaults.heights, 0, partHs, 0, partHs.length);
            System.arraycopy(LevelDefaults.animX, 0, animX2, 0, animX2.length);
            System.arraycopy(LevelDefaults.animY, 0, animY, 0, animY.length);
            System.arraycopy(LevelDefaults.animX, 0, animTargetX, 0, animTargetX.length);
            System.arraycopy(LevelDefaults.animY, 0, animTargetY, 0, animTargetY.length);
        }
        itemTypes = new int[partTotal];
        for(int idx = 0; idx < partTotal; idx++)
            itemTypes[idx] = -1;

        spriteRenderer = sprites[getTile(11)];
        overlayRenderer = sprites[15];
        cursorRenderer = sprites[55];
        // Cursors are built only when the level count is not 4; otherwise these fields keep
        // whatever they held before.
        if(getCount(levelIndex) != 4)
        {
            leftArrow = new Cursor(sprites[32], 116, 148);
            leftArrow.setAnimation(0, -1);
            int targetX = 0;
            int targetY = 0;
            // Walk the linked record list; records of type 1 give the target position.
            for(int record = firstRecord; record != -1; record = cellData[record + 8])
                if(cellData[record + 6] == 1)
                {
                    // When several type 1 records exist the last one wins, and with none the
                    // position stays (0,0).
                    targetX = GameCanvas.fromFixed(cellData[record + 1]);
                    targetY = GameCanvas.fromFixed(cellData[record + 2]);
                }

            rightArrow = new Cursor(sprites[85], targetX, targetY);
            rightArrow.setAnimation(bonusScore, -1);
            itemSprites = new Cursor[partTotal];
            for(int n = 0; n < partTotal; n++)
            {
                itemSprites[n] = new Cursor(sprites[28], 0, 0);
                itemSprites[n].setAnimation(0, -1);
            }

            buttonSprites = new Cursor[3];
            for(int n = 0; n < buttonSprites.length; n++)
            {
                buttonSprites[n] = new Cursor(sprites[85], screenWidth / 2, screenHeight / 2);
                buttonSprites[n].setAnimation(1, 1);
            }

            gearSprites = new Cursor[partTotal];
            for(int n = 0; n < partTotal; n++)
            {
                gearSprites[n] = new Cursor(sprites[85], 0, 0);
                gearSprites[n].setAnimation(2, -1);
            }

        }
        // The countdown and timeout are reset last, after every array and cursor is in place.
        startCountdown(0);
        initBaseSprite();
        boardDirty = false;
        resetTimeout(-1);
    }


    private int[] frameIds2 = {
        222, 223, 224, 225, 226, 227, 228
    };
    private int[] animFrames = {
        45, 46, 47, 48, 49, 50, 51, -1, 0
    };
    private int[] animSeqB = {
        52, 53, 54, -1, 0
    };
    private int pendingAction;
    private int selectedIndex = -1;
    private int[] cellCodes;
    private int lastIndex = -1;
    private int rowCount;
    private int colCount;

    private Cursor cursorActor;
    private Cursor boardLayer;
    private int[] levelData;
    private static int instanceCount = 0;

    private int mode;
    private int levelIndex;
    private int[] stateData;
    private int modeFrame;
    private int clockNow;
    private Sprite smallFont;
    private int bgTile;
    private int subState;
    private int[] arrayY;
    private int panelX;
    private Sprite bladeGroup;
    private int animX;
    private boolean extraSpacing;
    private int m_drawFlags;
    private static int FLAG_HEADER = 0x01;
    private boolean autoAim;
    private int m_globalAnimationCounter;
    private int currentPart;
    private int collisionMask;
    private int difficulty;
    /**
     * This is a fixed-point position, converted with fromFixed for hit tests and set with toFixed
     * when snapping to an item.
     */
    private int cursorX;
    private int cursorY;
    private int velocityX;
    private int velocityZ;
    private boolean boardDirty;
    private int[] cellData;
    private int firstRecord;
    private Sprite iconSprite;
    /**
     * Holds the phase of updateStep, 0 to 4. initLevel does not reset it.
     */
    private int hitCount2;
    private int partsLeft;
    private int partsPlaced;
    private int[] partTypes;
    /**
     * Required count per part kind; the sum is the denominator of the progress percentage.
     */
    private int[] itemCounts;
    /**
     * Placed count per part kind, raised on each confirm and compared against itemCounts.
     */
    private int[] itemNames;
    /**
     * Node id per item as returned by addPlayerNode, replaced whenever the node is re-added.
     */
    private int[] partSlots;
    private int[] itemX;
    private int[] itemY;
    private int[] itemFrames;
    private int[] columnData;
    private int[] extraData;
    private Cursor[] animators;
    private int fontIndex;
    /**
     * Index of the item under the cursor, or -1. Phase 3 also uses it as the index of the item
     * being animated.
     */
    private int curImgNotFound;
    private int itemTotal;
    private boolean cursorLocked;
    private int m_part;
    private int levelSize;
    private int pageIndex;
    private int partTotal;
    private int nextItem;
    private int firstItem;
    private int hoverIndex;
    private int cursorFrame2;
    private int doorTarget;
    private int drawX;
    private int drawY;
    private int cursorAnchor;
    private int exitX;
    private int exitY;
    private int goalX;
    private int goalY;
    private int hitCount3;
    private int baseFrame;
    private boolean fastMode;
    private int bonusPoints3;
    private int bgFrame;
    private int bonusScore;
    private int[] bonusList;
    private int livesLeft2;
    private long elapsedTime;
    private long lastTick;
    private boolean moving;
    private int defaultDelay;
    private int[] itemTypes;
    private int[] itemData;
    private int[] currentX;
    private int[] currentY;
    private int[] partWs;
    private int[] partHs;
    private int[] animX2;
    private int[] animY;
    private int[] animTargetX;
    private int[] animTargetY;
    private Sprite spriteRenderer;
    private Sprite overlayRenderer;
    private Sprite cursorRenderer;

    private Cursor leftArrow;
    private Cursor rightArrow;
    private Cursor itemSprites[];
    private Cursor buttonSprites[];
    private Cursor gearSprites[];
    private int cursorFrame3;
    /**
     * A value of -1 means no pending pointer coordinate. These are static and shared by every
     * instance.
     */
    private static int touchX;
    private static int touchY;
    private static int releaseX;
    private static int releaseY;

    private int screenWidth, screenHeight;
    private static Sprite[] sprites;


}
