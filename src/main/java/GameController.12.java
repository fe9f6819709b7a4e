/*
 * Runs a board of items that the player splits by picking a point, plus two record pools drawn on
 * screen. buildGrid lays out the board in boardB with neighbour masks, and selectItemAt chooses a
 * split line and gives each item a motion state. advanceFrame, driven from updateState while the
 * backdrop is in state 2 or 8, then moves items tick by tick, finishing each one and counting a
 * move. cellRecords, indexed per column through boardGrid, holds records that renderItems draws.
 * animScript holds a doubly linked list of entries that playEntriesFor draws by trigger id.
 */
import javax.microedition.lcdui.Image;

public final class GameController extends ResourceLoader {
    private int[] frameIndices = new int[]{27, 26, 28, 29, 30, 31, 12, 32, 33};
    /**
     * Seven rows of four ints, each value 0 to 6, so every value can index a row of this same
     * table.
     */
    private int[][] menuNeighbours = {{2, 4, 6, 5}, {3, 3, 5, 2}, {6, 0, 1, 5}, {1, 1, 4, 6}, {0, 5, 6, 3}, {4, 0, 2, 1},
            {0, 2, 3, 4}};
    private int lives;
    private int bonusCount;
    private int comboTimer;
    private int[] cellRows;
    private int delay;
    private int gridWidth;
    private int gridCols;
    private int hitCount;
    private SoundPlayer buttonYes;
    private int columnIndex2;
    private int cursorY2;
    private Image backBuffer;
    private boolean hasBonus2;
    private static int[] levelData2;
    private static int[] colorIndices = new int[]{7, 15, 13, 9};
    private static int menuY;
    private static int menuYStep;
    private int drawCount;
    private int phase;
    private int tickCounter;
    private int colCount;
    private int comboCount;
    private int levelIndex;
    private int[] itemWeights;
    private static boolean loaded = false;
    private int[] columnWidths;
    private int[] rowOffsets;
    private SoundScript fontCurrent;
    private int missCount;
    private long menuFrame;
    private long lastSpawnTime;
    private SoundScript barFont;
    private boolean bonusActive2;
    private boolean fullyDrawn;
    private int cursorX2;
    private int cursorY;
    private boolean ignoreMisses;
    private int bonusTimer;
    private int[][] levelData;
    // Linked entries of 9 ints: id, x, y (fixed point), sprite, image/animation, frame, trigger, prev, next
    private int[] animScript;
    /**
     * Offset of the first entry in the animScript list, or -1 when the list is empty.
     */
    private int cellHead;
    /**
     * Records of 9 ints each; a record whose first int is -1 is free, and a record's id is its
     * offset divided by 9.
     */
    private int[] cellRecords;
    private int cellCount;
    /**
     * One list of record ids per column, filled from the front; the first -1 ends the used part.
     */
    private int[][] boardGrid;
    /**
     * Marks which columns of boardGrid renderItems draws.
     */
    private boolean[] activeFlags;
    private int overlayHeight;
    private int savedTicks;
    private int phase2;
    private int bulletCount;
    private int enemyCount;
    private int boardRows;
    private int boardCols;
    private boolean needsReset;
    private boolean hitTest;
    private boolean isRunning;
    private SoundPlayer backdrop;
    private boolean isCleared;
    private static int fillA = 0;
    private static int fillB = 0;
    private static int fillC = 0;
    private int baseX;
    private int baseY;
    // 5 ints per item: x, y, frame, state, neighbour bit mask
    private int[] boardB;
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
    private int scrollX;
    private int scrollY;
    private boolean reverse;
    private SoundPlayer[] enemyTypes;
    private int tickCount;
    private static SoundScript[] sprites;
    private static Image[] imageCache;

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
                cellRecords[boardGrid[column][k] * 9 + 1] -= moveX;
                cellRecords[boardGrid[column][k] * 9 + 2] -= moveY;
            }
        }
    }

    /**
     * Stores a 9-int record in the first free slot and appends its id to the column. values must
     * hold at least 9 ints.
     */
    private int addCell(int column, int[] values) {
        if (cellRecords == null) {
            allocateTables();
        }
        cellCount = -1;
        for (int j = 0; j < cellRecords.length; j += 9) {
            if (cellRecords[j] == -1) {
                cellCount = j;
                break;
            }
        }
        if (cellCount == -1) {
            // When no record is free, the table grows by 45 ints, which is five records.
            int newLen = cellRecords.length + 45;
            int[] tmp = new int[newLen];
            // Every record start, old ones included, is marked free first. The arraycopy then
            // overwrites the old part, so only the five new records stay free.
            for (int l = 0; l < newLen; l += 9) {
                tmp[l] = -1;
            }
            System.arraycopy(cellRecords, 0, tmp, 0, cellRecords.length);
            // the first free record is right after the old contents
            cellCount = cellRecords.length;
            cellRecords = tmp;
        }
        for (int i = 0; i < 9; i++) {
            cellRecords[cellCount + i] = values[i];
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
        if (cellRecords == null) {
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
        cellRecords[boardGrid[column][index] * 9 + field] = value;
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
                            font.setFrame(charRef);
                            font.draw(ResourceLoader.graphics, textRef, x, y, 0);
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
        if (pos % 9 != 0) {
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
                    script.setFrame(ch);
                    script.draw(ResourceLoader.graphics, text, x, y, 0);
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
        int elapsed = (int) (ResourceLoader.getTime() - savedTicks);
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
        ResourceLoader.playSound(levelData[levelIndex][1]);
    }

    /**
     * buildGrid runs before fillC is zeroed, so it still sees the old fillC value. When that value
     * is 1, item positions and frames are kept and only the masks are rebuilt.
     */
    private void resetGame() {
        buildGrid();
        initOffsets();
        backdrop.setState(0, -1);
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
        int state = backdrop.getState();
        backdrop.advance(1);
        switch (state) {
            case 1:
                if (backdrop.isFinished()) {
                    backdrop.setState(2, 1);
                }
                break;
            case 2:
                advanceFrame();
                if (backdrop.isFinished() && isAtEnd()) {
                    backdrop.setState(0, -1);
                    hitTest = true;
                    isRunning = true;
                    return true;
                }
                break;
            case 7:
                if (backdrop.isFinished()) {
                    backdrop.setState(8, 1);
                }
                break;
            case 8:
                advanceFrame();
                if (backdrop.isFinished() && isAtEnd()) {
                    backdrop.setState(6, -1);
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
                        backdrop.setState(1, 1);
                    } else {
                        backdrop.setState(7, 1);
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
                offsetX += cursorSprite2.frameWidth(nextIndex);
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
                    selectTarget(ResourceLoader.fromFixed(cursorX2), ResourceLoader.fromFixed(cursorY));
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
                    selectTarget(ResourceLoader.fromFixed(cursorX2), ResourceLoader.fromFixed(cursorY));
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
            int bestMetric = bestDistance;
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
                    selectTarget(ResourceLoader.fromFixed(cursorX2), ResourceLoader.fromFixed(cursorY));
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
                    selectTarget(ResourceLoader.fromFixed(cursorX2), ResourceLoader.fromFixed(cursorY));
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
        if (frameIndex + 1 < cursorSprite2.frameCount(frameIndexC)) {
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
                                boardB[i + 1] += ResourceLoader.randomInt(-3, 3);
                                boardB[i] = boardB[i] + 4;
                            }
                            boardB[i] = boardB[i] + 2;
                            boardB[i + 2] = (i + 5) % add == 0 && cellH <= 1 ? state5 : state3;
                        }
                        if (scrollY == 0) {
                            boardB[i + 3] = 3;
                            completeCell(i);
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
                            completeCell(i);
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
}
