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
import javax.microedition.lcdui.Image;

/**
 * Builds on ResourceLoader for its static graphics context, its fixed-point helpers (toFixed and
 * fromFixed) and its record storage.
 */
public final class GameController extends ResourceLoader {
    private int[] bonusIds = {205, 206, 207, 208, 209, 210, 211};
    private int[] pageTable = {46, 47, 48, 49, 50, 51, 52, -1, 0};
    private int[] cellValues = {44, 15, 13, 11};
    private int[] pageTableB = {53, 54, 55, 56, -1, 0};
    private int bakeCount = -1;
    private int[] auxTable;
    private int lives = -1;
    private int tickValue;
    private int fadeAlpha = 4095;
    private boolean flagE = true;
    private static int[] cachedValues;
    private boolean cheatActive = false;
    private long lastKeyTime = 0L;
    private int cursorX3 = 0;
    private int cursorY3 = 0;
    private static int sharedCounter;
    private static int frameCounter = 0;
    private static int highScore;
    private static int instanceCount;
    private int gridCols = 0;
    private int comboCount = 0;
    private int hitCount = 0;
    private int levelIndex;
    private String playerName = null;
    private int[] colWidths = {19, 6, 7, 8, 9, 10, 11, 12, 13};
    private int[] colOffsets = {10, 14};
    private int[] colCounts = {0, 1, 2, 3, 5};
    private int[] pairTable = {22, 23};
    private int[] listC = {17, 19, 15, 16, 18, 0, 1, 2, 3, 4};
    private int[] holdPieces = {1, 64, 67, 37, 66, 87};
    private int[] hitTimes = new int[0];
    private int[] enemyIds = {0, 1, 5, 3, 4};
    private int[] bonusTable2 = {6, 7, 8, 9, 10};
    private int elapsedTime;
    private boolean finished2 = false;
    private SoundScript specialFont;
    private int evalBase;
    private int layer;
    private int lockY;
    private int animStep;
    private int missCount;
    private int altValue;
    private boolean hasBonus2;
    private int contentHeight = 0;
    private boolean bonusActive2 = false;
    private boolean autoMode;
    private int cursorDirection;
    private static int[] attempts;
    private int[] markerIds = {65, 66, 87};
    private int difficulty = 0;
    private int cursorX2;
    private int cursorY;
    private boolean isActive2;
    private boolean isDirty;
    private boolean ignoreMisses;
    private boolean alive;
    private boolean dirty;
    private String hudLabel;
    private int bonusScore;
    private int[] barIds = {37};
    private int barCount = 0;
    private int[] bestTimes;
    private int[] groupIds;
    private byte[] saveBuffer;
    private int[] bestScores;
    private int cellCount2 = 0;
    private boolean gameOver = false;
    private int curX = 139;
    private int curY = 68;
    private int areaH;
    private int ringSize;
    private int bonusBase;
    private static int bonusCounter;
    private int hitMargin = 0;

    /**
     * Each row is a flat run of pairs: a lane id, then a length.
     */
    private int[][] tierTimings = {
            {0, 4000, 2, 13000, 0, 2000},
            {0, 3000, 2, 5000, 1, 6000, 2, 2000, 0, 2000},
            {0, 2000, 1, 3000, 0, 2000, 2, 4000, 1, 3000, 0, 2000},
            {0, 3000, 1, 4000, 2, 6000, 0, 2000, 1, 2000},
            {0, 1000, 2, 5000, 0, 6000, 1, 2000, 2, 3000},
            {0, 3000, 1, 5000, 2, 3000, 0, 5000, 2, 1000}
    };
    /**
     * Each row is a flat run of triples: a lane id, a start value, then a value that is 800 in
     * every row.
     */
    private int[][] rowTimings = {
            {0, 7000, 800, 1, 12000, 800, 0, 16000, 800},
            {0, 5000, 800, 1, 11000, 800},
            {0, 9000, 800},
            {0, 4000, 800, 0, 8000, 800},
            {0, 3000, 800, 1, 8000, 800},
            {1, 5000, 800, 0, 13000, 800}
    };
    private boolean itemActive = false;
    private boolean hasTouch = true;
    private long timerStart = 0L;
    private long timerEnd = 0L;
    private int[] flagI = {30, 60, 90};
    private int[] cardFills = {90, 80, 75};
    /**
     * Read as pairs of lane id and length, in the same layout as the rows of tierTimings.
     */
    private int[] cardTimings = {0, 3000, 1, 4000, 2, 4000, 0, 3000, 2, 5000, 0, 2000};
    private int cardIndex = 0;
    private final int[] cellColors = {2, 2, 3, 3, 4, 6, 8, 8};
    private int lineCount = 6;
    private int animCounter = 0;
    private int cardTime = 30;
    private int multiplier = 0;
    private int itemState;
    /**
     * Read in pairs by advanceTrack: a lane id, then that lane's length in slots; the lengths add
     * up into slot boundaries.
     */
    private int[] barSegments;
    /**
     * Read in groups of four: kind, start slot, length, and a marker that isHitAt raises from a
     * negative value to 0 on the first hit.
     */
    private int[] flashSegments;
    private int currentPosition;
    private int pixelScale;
    private int screenHeight;
    private int barCursor;
    private int lastBarOffset;
    private int filledWidth;
    private int attemptCount;
    private int bonusHits;
    /**
     * The entry at eventHead + 2 holds the lane id of the open event, and advanceTrack compares it
     * with the current lane.
     */
    private int[] eventQueue;
    private int eventHead;
    private int lastPosition;
    private boolean isTrackReady;
    private int accumTime;
    private int flashCount;
    private SoundPlayer[] effects;
    private int effectIndex;
    private int flagOffset;
    private static int globalCounter;
    /**
     * Indexed by flashCount / 4. flashCount moves in steps of 2, so each byte covers two lane
     * pairs of barSegments. 1 means hit and 2 means missed; a 1 is never overwritten with 2.
     */
    private static byte[] segmentState;
    private static int barInset;
    private SoundScript wheelImages;
    /**
     * Two ints per ring slot: the state at the even index and an angle at the odd index, which
     * findNearestSlot reads.
     */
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
    private int bannerTimer;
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
    private Image cachedImage;
    private boolean[] unlocked = {false, false, false, false, false, false, false};
    private int bufferHead = 0;
    private int themeIndex = 0;
    private static int[] bitmaskArray;
    private int flagsByte;
    private int confirmState = 2;
    private int animI = 80;
    private int animJ = 80;
    private int[] bakeRefs = {153, 159, 164, 170, 176, 182, 188};
    private SoundScript panelIcon;
    private SoundPlayer panelText;
    private int screenWidth;
    private int screenHeight2;
    private boolean hasPanel = false;
    private int saveSlot = 0;
    private String lastMessage = null;
    private static SoundScript[] sprites;
    private boolean musicOn;
    private boolean soundEnabled = true;


    /**
     * Handles every slot between the previous position and the new one, so no slot is skipped or
     * done twice. Example: pixelScale 10, screenHeight 100, lastPosition 30, position 50 gives
     * slots 4 and 5, since slot 3 belonged to the previous call. Slots must come in rising order,
     * because the lane search only moves forward.
     */
    private void advanceTrack(int position, int activeLane) {
        int firstSlot = this.lastPosition * pixelScale / screenHeight + 1;
        int lastSlot = position * pixelScale / screenHeight;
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
                    int randomRoll = ResourceLoader.randomInt(0, 7);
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
                    selectTarget(ResourceLoader.fromFixed(cursorX2), ResourceLoader.fromFixed(cursorY));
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
                        selectTarget(ResourceLoader.fromFixed(cursorX2), ResourceLoader.fromFixed(cursorY));
                    }
                } else {
                    if (isTrackReady) {
                        pushEvent(slot, trackId);
                        isTrackReady = false;
                        showMessage(21, 500);
                        selectTarget(ResourceLoader.fromFixed(cursorX2), ResourceLoader.fromFixed(cursorY));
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
            bonusHits = bonusHits > flashSegments.length / 4 ? flashSegments.length / 4 : bonusHits;
            return (bonusHits + segmentState.length - doneCount) * 100 / (segmentState.length + flashSegments.length / 4);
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
        wheelImages = sprites[spriteIndex];
        pathData = new int[count << 1];
        pathSlots = new int[count];
        for (int k = 0; k < pathSlots.length; ++k) {
            pathData[k << 1] = -1;
            pathSlots[k] = addSprite(0, 0, spriteIndex, -1, 0, 1);
        }
        dialXNear = 32;
        dialYNear = 18;
        dialXFar = 16;
        dialYFar = 9;
        pathCount = 0;
        if (count >= 32) {
            innerCount = 24;
            outerCount = count - 24;
        } else {
            innerCount = count - 8;
            outerCount = 8;
        }
        arcA = ResourceLoader.toFixed(360) / innerCount;
        arcB = ResourceLoader.toFixed(360) / outerCount;
        firstBonus = -1;
    }

    /**
     * The null check lets this run when no ring exists. Clearing pathSlots makes the next
     * resetWheel build the ring again.
     */
    private void releaseWheel() {
        wheelImages = null;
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
        int lowerDist = pathData[(lowerSlot << 1) + 1] - angle;
        int upperDist = angle - pathData[(upperSlot << 1) + 1];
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
        wheelImages.setPalette(frame);
        if (getLevelMode(levelIndex) == 2) {
            wheelImages.drawFrameAt(ResourceLoader.graphics, bonusCounter, x, y, 0, 0, 0);
            return;
        }
        int iconIndex;
        if ((iconIndex = value / 22) > 15) {
            iconIndex = 15;
        }
        wheelImages.drawFrameAt(ResourceLoader.graphics, bonusBase + iconIndex, x, y, 0, 0, 0);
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
        bannerDuration = 1000;
        bannerStart = elapsedTime;
        bannerTimer = durationUnits * 5;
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
            (icon = sprites[this.hitRecord[hitId]]).drawFrame(ResourceLoader.graphics, 0, centerX, centerY, 0);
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
            key = cursorDirection;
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
        short frameCount = (sizeData = itemScript.wrapText(ResourceLoader.getText(imageIndex), width - padding))[0];
        int stackHeight = frameCount * (itemScript.getLineHeight() + itemScript.getLineSpacing());
        int innerWidth = width - padding;
        int bottomY = stackHeight + padding;
        int textX = x + (padding >> 1);
        int textY = y + (padding >> 1);
        itemScript.setText(ResourceLoader.getText(imageIndex));
        // A single short line is centred. Example: width 100, padding 10, text 50 wide gives textX
        // = x + 5 + 20.
        if (frameCount == 1 && SoundScript.getTextWidth() < innerWidth) {
            textX = x + (padding >> 1) + (innerWidth - SoundScript.getTextWidth() >> 1);
        }
        ResourceLoader.graphics.setColor(15853516);
        ResourceLoader.fillRoundRect(x, y, width, bottomY, 20, 20);
        ResourceLoader.graphics.setColor(9849110);
        ResourceLoader.drawRoundRect(x, y, width, bottomY, 20, 20);
        drawSpriteText(ResourceLoader.getText(imageIndex), itemScript, textX, textY, innerWidth, 0);
        // The shift applies to x + innerWidth, so the icon sits at (x + innerWidth) / 2, on the
        // box's bottom edge.
        panelIcon.drawFrame(ResourceLoader.graphics, 0, x + innerWidth >> 1, y + bottomY, 0);
        // The label moves one frame per draw. It sits at the box's right edge below the box, or
        // above it if it would reach past screenHeight2 - 17.
        panelText.advance(1);
        int labelY = y + bottomY;
        int labelHeight = panelText.getTrack().getFrameHeight(8);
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
            data[SaveLayout.bitmaskEnd - index] = (byte)bitmaskArray[index];
        }
        data[SaveLayout.flagsOffset] = (byte)this.flagsByte;
        // Copies exactly 0x21 (33) bytes, so saveBuffer must hold at least that many.
        System.arraycopy(this.saveBuffer, 0, data, SaveLayout.bufferOffset, 0x21);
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
}
