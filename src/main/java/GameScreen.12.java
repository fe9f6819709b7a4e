/*
 * Runs a grid-cutting game screen: buildCells lays the board out as 5-int cells, pickCell finds
 * the seam nearest a touch point and marks the cells on each side, and advanceFrames animates them
 * apart frame by frame. stepState drives that animation through gameMachine phases and reports the
 * moment a cut sequence ends; countMove and calcProgress turn finished cuts into score. Two other
 * record stores share the screen. The 9-int records in entities are reached through per-category
 * link lists and drawn by playEvents. The doubly linked nodes in cellData are drawn layer by layer
 * by fireTriggers. Positions in both stores are kept in fixed point and converted with toFixed and
 * fromFixed.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    private int[] frameIds = {
        27, 26, 28, 29, 34, 12, 35, 36
    };

    private int[][] neighbors = {
        {2, 4, 6, 5}, {3, 3, 5, 2}, {6, 0, 1, 5}, {1, 1, 4, 6}, {0, 5, 6, 3}, {4, 0, 2, 1},
        {0, 2, 3, 4}
    };

    private int[] resourceIds = {
        222, 223, 224, 225, 226, 227, 228
    };

    private int cols;
    private int pendingAction;
    private int selectedIndex = -1;
    private int[] cellCodes;
    private int lastIndex = -1;
    private int rowCount;
    private int colCount;
    private int stepCount;
    private Cursor cursorActor;
    private int animStep;
    private Image backImage;
    private boolean finished;
    private static int[] sharedBuffer;
    private static int[] angleBits = {
        0x07, 0x0F, 0x0D, 0x09
    };
    private long lastHitTime = 0L;
    private static int phaseFlag;
    private int hits = 0;
    private int misses = 0;
    private int lastAngle = 0;
    private int comboCount;
    private int maxTicks;
    private int levelIndex;
    private int[] cellStates;
    private static boolean sfxMuted = false;
    private int[] slotValues;
    private Sprite clawSprite;
    private Cursor cursorSprite2;
    private int missCount;
    private long hitTime;
    private long lastMoveTime;
    private Sprite badgeSprite;
    private boolean savedFlag;
    private int cursorX;
    private int cursorY;
    private boolean gameOver2;
    private int deaths;
    private int[][] levelData;
    // Linked node list, 9 ints per node: type, x, y, sprite, image, frame, layer, previous, next
    private int[] cellData;
    /**
     * Offset in cellData of the head node, or -1 when the list is empty; every walk of the list
     * starts here and follows the next field at offset 8.
     */
    private int firstRecord;
    // Entity records, 9 ints each
    private int[] entities;
    /**
     * After placeEntity returns, this holds the offset just past the record it wrote, not a free
     * slot.
     */
    private int freeEntry;
    /**
     * One list per category of record numbers into entities, with -1 for an empty position;
     * countLinks counts only up to the first -1, so filled positions must come first.
     */
    private int[][] links;
    /**
     * Marks the categories whose linked records playEvents draws.
     */
    private boolean[] flags;
    /**
     * Height in pixels, from 0 to 40, that isDelayOver derives from the time since startClock.
     */
    private int borderHeight;
    private int startClock;
    /**
     * 1 makes the border shrink over the delay, 2 means the delay is over, and any other value
     * makes it grow.
     */
    private int lastMode;
    private int dragDistance;
    private int cutTotal;
    private int fieldWidth;
    private int colsNeeded;
    private boolean hasTouchButton;
    private boolean introDone;
    private Cursor gameMachine;
    private boolean cleared;
    private static int lastPhase = 0;
    private static int cycleCounter = 0;
    private static int missCounter = 0;
    private int boardLeft;
    private int boardTop;
    // Grid cells, 5 ints per cell: x, y, animation, cut state, edge bits
    private int[] cellData2;
    private int cellCols;
    private int cellRows;
    private Sprite animations;
    private int gridCols;
    /**
     * Frame position shared by the four cut animations; advanceFrames moves it forward until the
     * last frame of rightCutAnim.
     */
    private int dominoIndex;
    private int leftCutAnim;
    private int rightCutAnim;
    private int leftEdgeAnim;
    private int rightEdgeAnim;
    /**
     * Widest x distance, in pixels, that a horizontal pick may be from a cell's x and still select
     * it.
     */
    private int maxColumnDistance;
    /**
     * Widest y distance a vertical pick may be from a cell's y and still select it.
     */
    private int maxRowDistance;
    /**
     * Offset in cellData2 of the cell after the seam; cells before this offset count as the left
     * or upper side in advanceFrames.
     */
    private int anchor2;
    /**
     * Set to 1 by pickCell; advanceFrames counts it down and returns sliding (state 1) cells to
     * rest when it reaches 0.
     */
    private int cutPhase;
    /**
     * Set to 3 by pickCell; cells in state 2 finish their cut in the advanceFrames call that
     * brings this to 0, which is the third call.
     */
    private int cutWait;
    /**
     * True when the seam was chosen by x position, so advanceFrames moves cells along x rather
     * than y.
     */
    private boolean reversed;
    private int selectionState;
    private static Sprite[] sprites;
    private static Image[] iconImages;

	/**
	 * Shifts every record linked in the category so that the largest x and the largest y land on
	 * the given centre. Both maxima start from 0, so negative coordinates never become the
	 * maximum. Example: with a largest fixed x of 300 and a centre that converts to 100, the
	 * offset is 200, so every x drops by 200 and that record ends at 100.
	 */
	private void centerCell(int transferNum, int centreX, int centreY) {
        if (links[transferNum] == null) {
            return;
        }
        int offsetX2 = 0;
        int offsetY2 = 0;
        for (int i = 0; i < countLinks(transferNum); i++) {
            if (getRecordValue(transferNum, i, 1) > offsetX2) {
                offsetX2 = getRecordValue(transferNum, i, 1);
            }
            if (getRecordValue(transferNum, i, 2) > offsetY2) {
                offsetY2 = getRecordValue(transferNum, i, 2);
            }
        }
		int convertedCentreX = toFixed(centreX), convertedCentreY = toFixed(centreY);
		offsetX2 -= convertedCentreX;
		offsetY2 -= convertedCentreY;
        for (int j = 0; j < countLinks(transferNum); j++) {
            entities[(links[transferNum][j] * 9) + 1] -= offsetX2;
            entities[(links[transferNum][j] * 9) + 2] -= offsetY2;
        }
    }

    /**
     * Copies the 9 values of info into the first record whose first int is -1, then links that
     * record into category transferNum. When no record is free, the table grows by 45 ints (five
     * records), and each new record start is set to -1 before the old data is copied over the
     * front. Example: a full 18-int table grows to 63, the record is written at offset 18,
     * freeEntry becomes 27, and record number 27/9-1 = 2 is linked. Returns the link position, not
     * the record offset.
     */
    private int placeEntity(int transferNum, int[] info) {
        if (entities == null) {
            initRecordTable();
        }
        freeEntry = -1;
        // Find an empty entry
        for (int scan = 0; scan < entities.length; scan += 9) {
            if (entities[scan] == -1) {
                freeEntry = scan;
                break;
            }
        }

        if (freeEntry == -1) {
            int[] temp = new int[entities.length + 45];
            for (int i = 0; i < temp.length; i += 9) {
                temp[i] = -1;
            }
            System.arraycopy(entities, 0, temp, 0, entities.length);
            freeEntry = entities.length;
            entities = temp;
        }

        for (int j = 0; j < 9; j++) {
            entities[freeEntry + j] = info[j];
        }

        freeEntry += 9;
        int freeEntryCategory = (freeEntry / 9) - 1;
        int freeLink = allocLink(transferNum, freeEntryCategory);
        return freeLink;
    }

    /** Assigns entity entryNum to an unused link entry in category transferNum. Returns index position of link. */
    private int allocLink(final int transferNum, int entryNum) {
        if (entities == null) {
            initRecordTable();
        }
        // A category without a list gets one from createLinks with room for 10.
        if (links[transferNum] == null) {
            createLinks(transferNum, 10);
        }
        // Look for an empty position
        for (int i = 0; i < links[transferNum].length; i++) {
            if (links[transferNum][i] == -1) {
                links[transferNum][i] = entryNum;
                return i;
            }
        }

        // If no empty position, reallocate

        int[] temp = new int[links[transferNum].length + 10];

        for (int i = 0; i < temp.length; i++) {
            temp[i] = -1;
        }
        System.arraycopy(links[transferNum], 0, temp, 0, links[transferNum].length);
        links[transferNum] = temp;

        return allocLink(transferNum, entryNum);
    }

    /** Changes a record link value. */
    private void setLinkField(final int transferNum, final int transferField, final int field, final int value) {
        if (links[transferNum] == null) {
            return;
        }
        entities[(links[transferNum][transferField] * 9) + field] = value;
    }

    /**
     * Returns -1 when the category has no list. Loops bounded by this result then run zero times.
     * Otherwise it returns the count of positions before the first -1; for example, [4, 7, -1,
     * ...] gives 2.
     */
    private int countLinks(int cat) {
        if (links[cat] == null) {
            return -1;
        }

        for (int j = 0; j < links[cat].length; j++) {
            if (links[cat][j] == -1) {
                return j;
            }
        }

        return links[cat].length;
    }

    /**
     * Draws every linked record in each flagged category with sprites[field 3], using field 5 as
     * the frame and field 4 as the draw state. The position comes from fields 1 and 2, converted
     * from fixed point. A record with type or state -1 is skipped. Exceptions are printed and the
     * loop carries on, so one bad record does not stop the others.
     */
    private void playEvents() {
        for (int transferNum = 0; transferNum < flags.length; transferNum++) {
            if (!flags[transferNum]) {
                continue;
            }
            for (int field = 0; field < countLinks(transferNum); field++) {
                int[] array = getRecord(transferNum, field);
                int EntityType, xPos, yPos, state, frame;
                EntityType = array[3];
                xPos = fromFixed(array[1]);
                yPos = fromFixed(array[2]);
                state = array[4];
                frame = array[5];
                if (EntityType == -1 || state == -1) {
                    continue;
                }

                try {
                    final Sprite sprite = sprites[EntityType];
					sprite.setFrame(frame);
					sprite.draw(anchorTopLeft, state, xPos, yPos, 0);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Returns the index position in the data array of the first node of the given type, or -1 if not found. */
    private int findNode(final int uid) {
        int indx = firstRecord;
        while (indx != -1) {
            if (cellData[indx] == uid) {
                return indx;

            }

            indx = cellData[indx + 8];
        }

        return -1;
    }

    /** Adds a node. Returns the node's index, or -1 if could not add. */
    private int addNode(int type, int xTip, int yTip, int colliderH, int colliderW, int animPtr, int atk) {
        // The scan moves in steps of 9, so only record starts are tested, and a negative type
        // marks a free node.
        int unused = 0;
        for (unused = 0; unused < cellData.length; unused += 9) {
            if (cellData[unused] >= 0) {
                continue;
            }
            break;
        }

        if (unused >= cellData.length || (unused % 9) != 0) {
            return -1;
        }

        // The parameter names do not match the layout: colliderH is stored as the sprite field,
        // colliderW as the image field, animPtr as the frame and atk as the trigger layer.
        cellData[unused] = type;
        cellData[(unused) + 1] = toFixed(xTip);
        cellData[(unused) + 2] = toFixed(yTip);
        cellData[(unused) + 3] = colliderH;
        cellData[(unused) + 4] = colliderW;
        cellData[(unused) + 5] = animPtr;
        cellData[(unused) + 6] = atk;

        // The node is appended at the tail after a walk from the head. Its own next field is not
        // written here, so the slot must already hold -1 from clearNodeAt or clearNodes.
        if (firstRecord == -1) {
            firstRecord = unused;

        } else {
            int index = firstRecord;

            while (cellData[(index) + 8] != -1) {
                index = cellData[(index) + 8];
            }

            cellData[(index) + 8] = unused;
            cellData[(unused) + 7] = index;
        }

        return unused;
    }

    /** Adds a node of type 256. */
    private int addPlayerNode(int xTip, int yTip, int colliderH, int colliderW, int animPtr, int atk) {
        return addNode(256, xTip, yTip, colliderH, colliderW, animPtr, atk);
    }

    /** Removes the node uid from the list. */
    private void removeNode(int uid) {
        // Offsets that are not node starts are ignored.
        if ((uid % 9) != 0) {
            return;
        }

		// The neighbours are spliced around the node, and the head moves to the next node when the
		// node removed was the head.
		int back = cellData[(uid) + 7], ptr = cellData[(uid) + 8];
		if (back != -1) {
			cellData[(back) + 8] = ptr;
		}
		if (ptr != -1) {
			cellData[(ptr) + 7] = back;
		}

		if (firstRecord == uid) {
			firstRecord = ptr;
		}
        clearNodeAt(uid);
    }

    /** Clears all nodes. */
    private void clearNodes() {
        for (int i = 0; i < cellData.length; i += 9) {
            clearNodeAt(i);
        }
        firstRecord = -1;
    }

    /**
     * Walks the node list in order and draws each node whose trigger equals the argument and whose
     * image field is not -1. A node with a sprite is drawn through sprites[sprite], using its
     * frame and its image field as the draw state. Otherwise iconImages[image] is drawn with
     * anchor 20, which is Graphics.TOP | Graphics.LEFT. Exceptions from the image draw are dropped
     * without notice.
     */
    private void fireTriggers(int trigger) {
        for (int pointer = firstRecord; pointer != -1; pointer = cellData[(pointer) + 8]) {
            if (cellData[(pointer) + 4] == -1 || cellData[(pointer) + 6] != trigger) {
                continue;
            }
            int UID = cellData[(pointer) + 3];
            int x = fromFixed(cellData[(pointer) + 1]);
            int y = fromFixed(cellData[(pointer) + 2]);
            int spin = cellData[(pointer) + 4];
            int callable = cellData[(pointer) + 5];

            if (UID != -1) {
                final Sprite sprite = sprites[UID];

                sprite.setFrame(callable);
                sprite.draw(anchorTopLeft, spin, x, y, 0);
            } else if (spin != -1) {
                try {
					drawImage(iconImages[spin], x, y, 20);
                } catch (final Exception e) {
                }
            }

        }
    }

    /** Clears the node stored at index num. */
    private void clearNodeAt(int num) {
        // Resets the type, sprite and both links to -1; x, y, image, frame and trigger keep their
        // old values until addNode overwrites them.
        if ((num % 9) != 0) {
            return;
        }

        cellData[num] = -1;
        cellData[(num) + 7] = -1;
        cellData[(num) + 8] = -1;
        cellData[(num) + 3] = -1;
    }

    /** Helper function for setting X position of node. */
    private void setNodeX(int num, int nx) {
        if ((num % 9) != 0) {
            return;
        }

        cellData[(num) + 1] = nx;
    }

    /** Helper function for setting Y position of node. */
    private void setNodeY(int num, int ny) {
        if ((num % 9) != 0) {
            return;
        }

        cellData[(num) + 2] = ny;
    }

    /** Helper function for setting type code of node. */
    private void setNodeType(int num, int type) {
        if ((num % 9) != 0) {
            return;
        }

        cellData[(num) + 3] = type;
    }

    /** Helper function for setting id code of node. */
    private void setNodeImage(int num, int id) {
        if ((num % 9) != 0) {
            return;
        }

        cellData[(num) + 4] = id;
    }

    /** Helper function for setting frame of node. */
    private void setNodeFrame(int num, int frame) {
        if ((num % 9) != 0) {
            return;
        }

        cellData[(num) + 5] = frame;
    }

    /** Helper function for setting trigger of node. */
    private void setNodeTrigger(int num, int trigger) {
        if ((num % 9) != 0) {
            return;
        }

        cellData[(num) + 6] = trigger;
    }

    /** Helper function for getting X position of node. */
    private int getNodeX(int num) {
        // Each getter returns -1 for an offset that is not a node start, which cannot be told
        // apart from a field that holds -1.
        if ((num % 9) != 0) {
            return -1;
        }

        return cellData[(num) + 1];
    }

    /** Helper function for getting Y position of node. */
    private int getNodeY(int num) {
        if ((num % 9) != 0) {
            return -1;
        }

        return cellData[(num) + 2];
    }

    /** Helper function for getting type code of node. */
    private int getNodeType(int num) {
        if ((num % 9) != 0) {
            return -1;
        }

        return cellData[(num) + 3];
    }

    /** Helper function for getting id code of node. */
    private int getNodeImage(int num) {
        if ((num % 9) != 0) {
            return -1;
        }

        return cellData[(num) + 4];
    }

    /** Helper function for getting frame of node. */
    private int getNodeFrame(int num) {
        if ((num % 9) != 0) {
            return -1;
        }

        return cellData[(num) + 5];
    }

    /** Returns whether enough time has passed between screen changes. */
    private boolean isDelayOver() {
        if (lastMode == 2) {
            return true;
        }

        int elapsed = (int) (currentTimeMs() - startClock);

        if (elapsed < 1000) {
            borderHeight = (lastMode == 1 ? 1000 - elapsed : elapsed) * 40 / 1000;
            return false;
        }

        // The final height is set once the delay ends, and lastMode becomes 2, so later calls
        // return true at once.
        borderHeight = lastMode == 1 ? 0 : 40;
        lastMode = 2;

        return true;
    }

    private void playLevelSound(int xc, int yc) {
        // The sound id comes from column 1 of the current level's row in levelData.
        playSound(levelData[levelIndex][1]);
    }

    private void resetLevel() {
        // buildCells runs before missCounter is reset, so when missCounter was 1 the cells keep
        // their positions and only their edge bits are rebuilt.
        buildCells();
        resetOrder();
        gameMachine.setPhaseFor(0, -1);
        cursorSprite2.setPhaseFor(1, 1);
        hasTouchButton = true;
        dragDistance = 0;
        missCounter = 0;
        lastPhase = 0;
        cycleCounter = 0;
    }

    /**
     * Moves the cut sequence one step through gameMachine phases. Any phase without its own case,
     * including 0 and 6, starts a new sequence when allowed: phases 1 then 2 when missCounter is
     * 0, else 7 then 8. Phases 2 and 8 call advanceFrames on every step. They end once the phase
     * is done and canAdvance agrees, landing on phase 0 or 6 respectively. Returns true only on
     * the step that ends a sequence.
     */
    private boolean stepState(boolean allowed) {
        int stage = gameMachine.currentPhase();
        gameMachine.setPhase(1);
        switch (stage) {
            default:
                if (allowed) {
                    cleared = true;
                    introDone = false;
                    if (missCounter == 0) {
                        gameMachine.setPhaseFor(1, 1);
                    } else {
                        gameMachine.setPhaseFor(7, 1);
                    }
                }
                break;
            case 1:
                if (gameMachine.isPhaseDone()) {
                    gameMachine.setPhaseFor(2, 1);
                }
                break;
            case 2:
                advanceFrames();
                if (gameMachine.isPhaseDone()) {
                    if (canAdvance()) {
                        gameMachine.setPhaseFor(0, -1);
                        introDone = true;
                        return true;
                    }
                }
                break;
            case 7:
                if (gameMachine.isPhaseDone()) {
                    gameMachine.setPhaseFor(8, 1);
                }
                break;
            case 8:
                advanceFrames();
                if (gameMachine.isPhaseDone()) {
                    if (canAdvance()) {
                        gameMachine.setPhaseFor(6, -1);
                        introDone = true;
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    private void countMove() {
        dragDistance++;
        // dragDistance always counts the move, but cutTotal does not grow on levels whose getCount
        // is 5 or 3.
        if (getCount(levelIndex) != 5 && getCount(levelIndex) != 3) {
            cutTotal++;
        }
        updateText(cutTotal);
    }

    /**
     * deaths is clamped to cutTotal, so the result is never negative. fieldWidth*colsNeeded must
     * be non-zero or the division throws. Example: a total of 4*5 = 20 with cutTotal 12 and deaths
     * 2 gives 50.
     */
    private int calcProgress() {
        int total = fieldWidth * colsNeeded;
        deaths = deaths > cutTotal ? cutTotal : deaths;
        return (cutTotal - deaths) * 100 / total;
    }

    /** Sets or clears the edge bit for direction dir. */
    private int probeCell(int type, int dir, boolean add) {
        // The direction is offset by 4, so directions 0 to 3 map to indices 4 to 7.
        return advanceFrame(type, dir + 4, add);
    }

    /**
     * Fills every 5-int cell of cellData2. When missCounter is not 1, it sets x from the running
     * sum of animation widths within the row, which restarts at each row end, and sets y 0,
     * animation gridCols+base and cut state 0. Edge bits are always rebuilt: index d and index d+4
     * for each direction 0 left, 1 right, 2 up and 3 down that has a neighbour. Example with 3
     * columns and 2 rows: cell 4 has left, right and up neighbours but no down one, since 4+3 is
     * not below 6.
     */
    private void buildCells() {
        int base = 0;
        int count = cellCols * cellRows;
        int ptr = 0;
        for (int j = 0; j < cellData2.length; j += 5) {
            int rand = 0;

            if (missCounter != 1) {
                rand = gridCols + base;

                cellData2[j] = ptr;
                cellData2[(j) + 1] = 0;
                cellData2[(j) + 2] = rand;
                cellData2[(j) + 3] = 0;
            }

			int type = 0;
            if (base % cellCols != 0 && base != 0) {
				type = probeCell(advanceFrame(0, 0, true), 0, true);
            }

            if ((base + 1) % cellCols != 0) {
				type = probeCell(advanceFrame(type, 1, true), 1, true);
            }

            if (base - cellCols >= 0) {
				type = probeCell(advanceFrame(type, 2, true), 2, true);
            }

            if (base + cellCols < count) {
				type = probeCell(advanceFrame(type, 3, true), 3, true);
            }
            cellData2[(j) + 4] = type;
            if (missCounter != 1) {
                ptr += animations.width(rand);
            }

            base++;

            if (missCounter == 1) {
                continue;
            }
            if (base % cellCols == 0) {
                ptr = 0;
            }
        }

    }

    /**
     * Finds the seam nearest the point, between two cells that are at rest and still joined, and
     * marks every cell for the cut animation. A vertical pick compares y, offset by 15, over all
     * cells and takes the cell after the nearest one, capped at the end of the first row. A
     * horizontal pick compares x across the first row only. Ties go to the later cell, since the
     * test is <=. Every failure counts a death, shows message 17 and moves the offset to the
     * cursor, unless gameOver2 is set.
     */
    private boolean pickCell(int targetX, int targetY, boolean horiz) {
        int cellWall = targetX - boardLeft;
		int cellCeiling = targetY - boardTop + 15;
        int cellFarWall = 0;
        int found = 0;
        int cutCell = 0;
        if (!horiz) {
            cellFarWall = cellCols * cellRows * 5;
            found = maxRowDistance;
            for (int i = 5; i < cellFarWall - 1; i += 5) {
                int d = absValue(cellCeiling - cellData2[i + 1]);
                if (d <= found) {
                    cutCell = i + 5;
                    found = d;
                    if (cutCell > cellCols * 5) {
                        cutCell = cellCols * 5;
                        break;
                    }
                }
            }

            if (cutCell <= 0) {
                if (!gameOver2) {
                    deaths++;
                    showMessage(17, 500);
                    setOffset(fromFixed(cursorX), fromFixed(cursorY));
                    missCount = 0;
                }
                return false;
            }

            int prevCell = cutCell - 5;
            int nextCell = cutCell;

            int prevType = cellData2[(prevCell) + 4];
            int nextType = cellData2[(nextCell) + 4];

            if (cellData2[(prevCell) + 3] != 0 || cellData2[(nextCell) + 3] != 0) {
                if (!gameOver2) {
                    deaths++;
                    showMessage(17, 500);
                    setOffset(fromFixed(cursorX), fromFixed(cursorY));
                    missCount = 0;
                }

                return false;
            }
            // The cell before the seam must still have its down bit (3) set, or the pair has
            // already been separated.
            if (!getBit(prevType, 3)) {
                if (!gameOver2) {
                    deaths++;
                    showMessage(17, 500);
                    setOffset(fromFixed(cursorX), fromFixed(cursorY));
                    missCount = 0;
                }
                return false;
            }

            // The step is the whole grid size, so this clears down on the upper cell and up on the
            // lower cell, one grid's length apart.
            for (int j = prevCell, incr = cellRows * cellCols * 5; j < cellData2.length; j += incr) {
                cellData2[(j) + 4] = advanceFrame(cellData2[(j) + 4], 3, false);
                cellData2[(j + 5) + 4] = advanceFrame(cellData2[(j + 5) + 4], 2, false);
            }

			int prevCut = 0, nextCut = 0;
            // On a single-row board, a side whose cell lacks bit 6 or 7 gets state 2 and breaks
            // off. If neither side does, both sides just slide apart with state 1.
            if (!getBit(prevType, 6) && cellRows <= 1) {
                prevCut = 2;
            }
            if (!getBit(nextType, 7) && cellRows <= 1) {
                nextCut = 2;
            }

            if (prevCut == 0 && nextCut == 0) {
                prevCut = 1;
                nextCut = 1;

            }
            markCells(prevCell, prevCut, nextCut, true);
        } else {
            cellFarWall = cellCols * 5;
            found = maxColumnDistance;
            // Example: with cells at x 0, 30, 60 and 90, a cellWall of 58 and a distance of 10,
            // only cell 2 is within range. That gives cutCell 10, so the seam lies between cells 1
            // and 2.
            for (int i = 5; i < cellFarWall - 1; i += 5) {
                int d = absValue(cellWall - cellData2[i]);

                if (d <= found) {
                    cutCell = i;
                    found = d;
                }
            }

            if (cutCell <= 0) {
                if (!gameOver2) {
                    deaths++;
                    showMessage(17, 500);
                    setOffset(fromFixed(cursorX), fromFixed(cursorY));
                    missCount = 0;
                }
                return false;
            }

            int prevCell = cutCell - 5;
            int nextCell = cutCell;

            int prevType = cellData2[(prevCell) + 4];
            int nextType = cellData2[(nextCell) + 4];
            if (cellData2[(prevCell) + 3] != 0 || cellData2[(nextCell) + 3] != 0) {
                if (!gameOver2) {
                    deaths++;
                    showMessage(17, 500);
                    setOffset(fromFixed(cursorX), fromFixed(cursorY));
                    missCount = 0;
                }
                return false;
            }

            if (!getBit(prevType, 1)) {
                if (!gameOver2) {
                    deaths++;
                    showMessage(17, 500);
                    setOffset(fromFixed(cursorX), fromFixed(cursorY));
                    missCount = 0;
                }

                return false;
            }

            // Stepping by a row's length clears the right bit on the left cell and the left bit on
            // the right cell in every row, cutting the whole column.
            for (int j = prevCell, incr = cellCols * 5; j < cellData2.length; j += incr) {
                cellData2[(j) + 4] = advanceFrame(cellData2[(j) + 4], 1, false);
                cellData2[(j + 5) + 4] = advanceFrame(cellData2[(j + 5) + 4], 0, false);
            }

            int leftHalfCell = 0, rightHalfCell = 0;
            // Levels whose getCount is 2, 4, 5 or 7 never let the left side break off, and level 5
            // never lets the right side break off either.
            if (getCount(levelIndex) != 2
                    && getCount(levelIndex) != 5
                    && getCount(levelIndex) != 4
                    && getCount(levelIndex) != 7) {

                if (!getBit(prevType, 4)
                        && cellRows <= 1) {
                    leftHalfCell = 2;
                }
            }
            if (getCount(levelIndex) != 5) {
                if (!getBit(nextType, 5)
                        && cellRows <= 1) {
                    rightHalfCell = 2;
                }
            }

            if (leftHalfCell == 0 && rightHalfCell == 0) {
                leftHalfCell = 1;
                rightHalfCell = 1;
            }

            markCells(prevCell, leftHalfCell, rightHalfCell, true);
        }

        // Sets up advanceFrames: animation frames restart from 0, sliding lasts one call and
        // breaking lasts three.
        if (cutCell > 0) {
            anchor2 = cutCell;
            reversed = horiz;
            dominoIndex = 0;
            cutPhase = 1;
            cutWait = 3;
            return true;
        }
        return false;
    }

    /**
     * Gives every cell not yet finished (state 3) the left state if its offset is at or before
     * cutCell and the right state otherwise, across all rows. Example: with one row of 4 cells and
     * cutCell 5, cells 0 and 1 take left, and 2 and 3 take right. Cells entering state 2 are
     * passed to moveToFront.
     */
    private void markCells(int cutCell, int left, int right, boolean addToWalls) {
        int rowSize = cellCols * 5;
        int rowEnd = rowSize;
        for (int i = 0; i < cellData2.length; i += 5) {
            if (cellData2[(i) + 3] != 3) {
                cellData2[(i) + 3] = i <= cutCell ? left
                        : right;
                if (cellData2[(i) + 3] == 2) {
					moveToFront(i);
                }
            }

            rowEnd += rowSize;
            if (i >= rowEnd) {
                cutCell += rowSize;
            }
        }
    }

    /**
     * Advances the cut by one frame. Cells before anchor2 move left or up and the rest move right
     * or down: sliding cells (state 1) move 1 px along x or 6 px along y, and breaking cells
     * (state 2) move 2 px and show cut-animation frames. Cells at the board ends on a single-row
     * board use the edge animations. Always returns false.
     */
    private boolean advanceFrames() {
        int cutPoint = anchor2;

        // dominoIndex stops at the last frame of rightCutAnim, so later calls repeat that frame.
        if ((dominoIndex + 1) < animations.frameCount(rightCutAnim)) {
			dominoIndex++;
		}
		// cutPhase is decremented before the cells move, so a cutPhase of 1 from pickCell lets
		// sliding cells move once and come to rest in the same call.
		if (cutPhase > 0) {
			cutPhase--;
		}
		if (cutWait > 0) {
			cutWait--;
		}

        int newFrame = animations.frameAt(rightCutAnim, dominoIndex);
        int t1 = animations.frameAt(leftCutAnim, dominoIndex);
        int t2 = animations.frameAt(rightEdgeAnim, dominoIndex);
        int t3 = animations.frameAt(leftEdgeAnim, dominoIndex);

        if (reversed) {
            int rowSize = cellCols * 5;
            int rowEnd = rowSize;
            for (int index = 0; index < cellData2.length; index += 5) {
                switch (cellData2[(index) + 3]) {
                    case 1:
                        if (index < cutPoint) {
                            cellData2[index]--;
                        } else {
                            cellData2[index]++;
                        }
                        if (cutPhase == 0) {
                            cellData2[(index) + 3] = 0;
                        }
                        break;
                    case 2:
                        if (index < cutPoint) {
                            cellData2[index] -= 2;
                            cellData2[(index) + 2] = index == 0 && cellRows <= 1 ? t3 : t1;
                        } else {
                            // On the level whose getCount is 7, breaking pieces on the right also
                            // shift 4 px further and jitter in y by randomRange(-3, 3).
                            if (getCount(levelIndex) == 7) {
                                cellData2[(index) + 1] += randomRange(-3, 3);
                                cellData2[index] += 4;
                            }
                            cellData2[index] += 2;
                            cellData2[(index) + 2] = (index + 5) % rowSize == 0 && cellRows <= 1 ? t2 : newFrame;
                        }

                        // When the wait runs out, the cell is finished, its neighbours are
                        // adjusted and the cut is scored through countMove once for each breaking
                        // cell.
                        if (cutWait == 0) {
                            cellData2[(index) + 3] = 3;
                            adjustNeighbors(index);
                            countMove();
                        }
                        break;
                    default:
                        break;
                }

                if (index + 5 >= rowEnd) {
                    rowEnd += rowSize;
                    cutPoint += rowSize;
                }
            }
        } else {
            // For vertical cuts the row size is the whole grid, so the end-cell checks for edge
            // frames apply to the grid's last cell.
            int rowSize = cellCols * cellRows * 5;
            int rowEnd = rowSize;
            for (int index = 0; index < cellData2.length; index += 5) {
                switch (cellData2[(index) + 3]) {
                    case 1:
                        if (index < cutPoint) {
                            cellData2[(index) + 1] -= 6;
                        } else {
                            cellData2[(index) + 1] += 6;
                        }
                        if (cutPhase == 0) {
                            cellData2[(index) + 3] = 0;
                        }
                        break;
                    case 2:
                        if (index < cutPoint) {
                            cellData2[(index) + 1] -= 2;
                            cellData2[(index) + 2] = index == 0 && cellRows <= 1 ? t3 : t1;
                        } else {
                            cellData2[(index) + 1] += 2;
                            cellData2[(index) + 2] = (index + 5) % rowSize == 0 && cellRows <= 1 ? t2 : newFrame;
                        }

                        if (cutWait == 0) {
                            cellData2[(index) + 3] = 3;
                            adjustNeighbors(index);
                            countMove();
                        }
                        break;
                    default:
                        break;
                }

                rowEnd += rowSize;
                if (index >= rowEnd) {
                    cutPoint += rowSize;
                }
            }
        }

        return false;
    }
}
