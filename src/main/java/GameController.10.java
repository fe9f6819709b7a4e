/*
 * Runs one frame of whichever minigame minigameId selects and reports whether that minigame has
 * finished. Each call first advances a shared clock (tickStep, elapsedTime, timeExpired), which
 * every game then reads through isTimeUp or its own countdowns. It then dispatches to an inline
 * state machine, or to a separate update method for games 6, 7 and 10 to 14. When autoMode is set,
 * scoreTotal counts calls and stands in for key input, spacing out the scripted moves. The
 * finished flag is stored in needsRedraw and short-circuits every later call, so a new round must
 * clear it before updates resume.
 */
import javax.microedition.lcdui.Image;

public final class GameController extends ResourceLoader {
    private int[] animationFrames = {37, 38, 39, 40, 41, 42, 43};
    private int[] animationFramesLoop = {46, 47, 48, 49, 50, 51, 52, -1, 0};
    private int[] valueBuffer;
    private int layoutIndex;
    private int layoutCount;
    private int selection;
    private int[] selectionList;
    private int rowOffset;
    private int columnOffset;
    private int spacing;
    private AnimatedSprite markerSprite;
    private int markerFrame;
    private int markerTimer;
    private int[] markerOrder;
    private Image backBuffer;
    private static int[] levelOrder;
    private static int[] levelLimits = {7, 15, 13, 9};
    private int originX;
    private int originY;
    private static int sessionCount;
    private static int sessionIndex = 0;
    private int roundCount;
    private int roundIndex;
    private int inputMode;
    private int roundTarget;
    private int levelId;
    private int bonusValue;
    private int bonusTimer;
    private String titleText;
    private int[] scoreTable;
    private int[] bonusTable;
    private int[] timeTable;
    private boolean showTimer;
    /**
     * Time limit for elapsedTime, in the same clock units. -1 disables the limit, as the check at
     * the top of updateMinigame shows.
     */
    private int deadline;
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
    private boolean timeExpired;
    private boolean inputLocked;
    private int startX;
    private int startY;
    private int missStreak;
    private long lastInputTime;
    private long lastFeedbackTime;
    private SpriteSheet mainSheet;
    private SpriteSheet overlaySheet;
    /**
     * Set once the active minigame finishes. While it is true, updateMinigame returns at once
     * without running the clock or any game logic.
     */
    private boolean needsRedraw;
    private int minigameId;
    private SpriteSheet effectSheet;
    /**
     * When set, the minigames generate their own input from scoreTotal instead of reading keys,
     * and pressing key 5 stops the round.
     */
    private boolean autoMode;
    private boolean chargeHeld;
    private boolean reverseX;
    private boolean reverseY;
    private boolean bonusUnlocked;
    /**
     * In autoplay this counts update calls. The modulo checks on it (every 10, 15, 20 or 30 calls)
     * space out the scripted moves, and reaching 150 raises bonusUnlocked in several games.
     */
    private int scoreTotal;
    /**
     * Direction request bits written by autoplay before updateMovement runs: 8 and 4 ask for
     * larger and smaller x, 2 and 1 for larger and smaller y.
     */
    private int directionBits;
    private int[] pathPoints;
    /**
     * Cursor position in fixed point, shared by every minigame that moves a cursor; whole pixels
     * come from ResourceLoader.fromFixed.
     */
    private int posX;
    private int posY;
    /**
     * Per-frame velocity in fixed point. In the stacking game's autoplay it is ramped with
     * applyAcceleration and turned around at the range edges.
     */
    private int velocityX;
    private int velocityY;
    private int acceleration;
    private int rangeWidth;
    private int rangeHeight;
    private int rangeLeft;
    private int rangeTop;
    private boolean showGuide;
    private int[] guideFrames;
    private String statusText;
    private SpriteSheet hudSheet;
    private boolean hintVisible;
    private boolean pauseRequested;
    private int distanceShown;
    private int hitCount;
    private int runTime;
    private int[] itemCounts;
    private int[] objects;
    private int dropCount;
    private int stackCount;
    private int stackColumns;
    private int stackRows;
    private int dropLimit;
    private boolean finishWhenFull;
    private boolean resultShown;
    private boolean resultAccepted;
    private AnimatedSprite aimSprite;
    private int moveState;
    /**
     * Static, so it is shared by every instance. The stacking game counts completed horizontal
     * rounds here to decide when the vertical phase starts.
     */
    private static int roundsPlayed = 0;
    /**
     * Static count of vertical layers completed in the stacking game. Once it reaches rowCount -
     * 1, the stack count is filled.
     */
    private static int layersDone = 0;
    /**
     * Static stacking phase: 0 while shots are aimed along x, 1 after the switch to vertical
     * layers, when shots are aimed along y.
     */
    private static int stackPhase = 0;
    private int stackBaseY;
    /**
     * Stacking items, five ints per item: x, y, frame, a state (0 waiting, 2 sliding, 3 settled)
     * and a value handed to isSideBlocked.
     */
    private int[] stackItems;
    private int[] stackOrder;
    private int itemsPerRow;
    private int rowCount;
    private SpriteSheet itemSheet;
    private int slideFrame;
    private int slideAnimRight;
    private int slideAnimLeft;
    private int splitIndex;
    private int itemAnim;
    private int stackStep;
    private int slideTicks;
    private AnimatedSprite brushSprite;
    private AnimatedSprite dirtSprite;
    private int gridLeft;
    private int gridTop;
    private int cellWidth;
    private int cellHeight;
    private int gridColumns;
    private int gridRows;
    /**
     * Scrub count for each cell of the cleaning grid. It stops rising at 17, and -2 marks a cell
     * that never counts as cleaned.
     */
    private int[] cellWear;
    /**
     * Object id for each cleaning cell. Its frame is advanced with every scrub that raises the
     * cell's wear.
     */
    private int[] cellObjects;
    private boolean scrubbing;
    private int cleanProgress;
    private int shakeX;
    private int shakeY;
    private SpriteSheet backgroundSheet;
    private SpriteSheet foregroundSheet;
    private int strokeDirection;
    private int outerRadiusX;
    private int outerRadiusY;
    private int innerRadiusX;
    private int innerRadiusY;
    private int idleTime;
    /**
     * Used two ways in the drawing game: in ring mode one hit counter per ring segment, otherwise
     * x,y pairs of the stroke in pixels.
     */
    private int[] strokeData;
    private int strokeLength;
    private int lastStrokeX;
    private int lastStrokeY;
    private int canvasColumns;
    private int canvasRows;
    private int canvasLeft;
    private int canvasTop;
    private int canvasCellWidth;
    private int canvasCellHeight;
    /**
     * Visit counters for the drawing canvas, one per cell. Only values from -1 to 1 are
     * incremented, so a counter stops at 2.
     */
    private int[] canvasCells;
    private boolean strokeHit;
    private int nextTipTime;
    private int sequenceState;
    private int noteX;
    private int noteY;
    private int movingNote;
    private int movingFrame;
    private int moveFromX;
    private int moveFromY;
    private int moveToX;
    private int moveToY;
    /**
     * Object ids of notes placed in the sequence game, one per target slot. Its length sets how
     * many placements end the game.
     */
    private int[] placedObjects;
    /**
     * Notes the player placed, recorded for every slot except the last one, which is filled
     * automatically.
     */
    private int[] placedNotes;
    private int[] expectedNotes;
    private int finalSlot;
    private int finalOption;
    private int placedCount;
    private int moveStartTime;
    private int waveTime;
    private int finalScore;
    private int wavesLeft;
    private int nextWaveTime;
    private int waveState;
    /**
     * Extra delay added to each waveInterval result when the next wave is scheduled: four whole
     * units converted to fixed point.
     */
    private static final int WAVE_DELAY = ResourceLoader.toFixed(4);
    private SpriteSheet propSheet;
    private SpriteSheet labelSheet;
    private AnimatedSprite dropperSprite;
    private int activeDrops;
    private int dropX;
    private int dropY;
    private AnimatedSprite extraSprite;
    private int grabMargin;
    private AnimatedSprite iconSprite;
    /**
     * Static wander target for autoplay cursors, in fixed point. It is re-rolled every 15 calls in
     * the cleaning, drawing and dropper games.
     */
    private static int bubbleX = 0;
    private static int bubbleY = 0;
    private AnimatedSprite pointerSprite;
    private AnimatedSprite[] spriteSlots;
    private int spinAngle;
    private int spinSpeed;
    private int nextFrameAngle;
    private int boostEndAngle;
    private boolean boostQueued;
    private int spinState;
    private int turns;
    private int lastPushTime;
    private AnimatedSprite wheelSprite;
    private int distance;
    private int lastPushSide;
    private int pushesLeft;
    private int stage;
    private int[] wheelAnims;
    private int spinAcceleration;
    private int spinStartSpeed;
    private int maxSpinSpeed;
    private int targetTime;
    private int friction;
    private int boostAngle;
    private int pushDistance;
    private boolean chargeReleased;
    private AnimatedSprite throwSprite;
    private int throwTarget;
    private int throwPower;
    private int chargeLevel;
    private int drainSpeed;
    private int arcX;
    private int arcY;
    private int landX;
    private int landY;
    private int flightProgress;
    private int throwTime;
    private int targetObject;
    /**
     * Throw power for each charge band. A charge is mapped to a band index, which is capped at the
     * last entry.
     */
    private final int[] powerLevels;
    private int drainAcceleration;
    private AnimatedSprite ropeSprite;
    private AnimatedSprite climberSprite;
    private int height;
    private int climbState;
    private int climbFrameBase;
    private int climbStateTime;
    private int nextClimbState;
    private int climbSpeed;
    private int slowClimbSpeed;
    private int fastClimbSpeed;
    private int maxHeight;
    private int pourLevel;
    private int remaining;
    private int variant;
    private int spillWeight;
    private int maxFlow;
    private int minFlow;
    private int bottleObjectId;
    private int glassObjectId;
    private int streamObjectId;
    private int tiltSteps;
    private int tiltTimer;
    private int endTimer;
    private int dropSteps;
    private int dropInterval;
    private int tilt;
    private int dropsPoured;
    private int perfectDrops;
    private int bottleFrameBase;
    private int dropSheet;
    private int pourAnimBase;
    private int pourAnimMax;
    private int pourAnimStart;
    private int pourAnimLimit;
    private int dropSpriteId;
    private int dropFrameId;
    private int tiltDelay;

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
            if (ResourceLoader.isPressed(5)) {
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
        if (!timeExpired) {
            this.tickStep = (int) (ResourceLoader.elapsedClock() - this.startTime2);
            this.elapsedTime += this.tickStep;
            if (deadline != -1 && deadline - elapsedTime <= 0) {
                elapsedTime = deadline;
                timeExpired = true;
            }
            // The reference is refreshed only on this path. After a call that returned early at
            // the top, the next timed call's tickStep also includes the time skipped.
            startTime2 = ResourceLoader.elapsedClock();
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
                                    if (stackPhase == 1) {
                                        if (reverseY) {
                                            velocityY = applyAcceleration(velocityY, -acceleration);
                                            if (posY < ResourceLoader.toFixed(rangeTop)) {
                                                reverseY = !reverseY;
                                                velocityY = applyAcceleration(velocityY, acceleration);
                                            }
                                        } else {
                                            velocityY = applyAcceleration(velocityY, acceleration);
                                            if (posY > ResourceLoader.toFixed(rangeTop + rangeHeight)) {
                                                velocityY = applyAcceleration(velocityY, -acceleration);
                                                reverseY = !reverseY;
                                            }
                                        }
                                        posY += velocityY;
                                    } else {
                                        if (reverseX) {
                                            velocityX = applyAcceleration(velocityX, -acceleration);
                                            if (posX < ResourceLoader.toFixed(rangeLeft)) {
                                                velocityX = applyAcceleration(velocityX, acceleration);
                                                reverseX = !reverseX;
                                            }
                                        } else {
                                            velocityX = applyAcceleration(velocityX, acceleration);
                                            if (posX > ResourceLoader.toFixed(rangeLeft + rangeWidth)) {
                                                reverseX = !reverseX;
                                            }
                                        }
                                        posX += velocityX;
                                    }
                                    // The aim starts at (88, 135), and only the axis of the
                                    // current phase follows the sweep: x in phase 0, y in phase 1.
                                    // The aim therefore moves along one fixed line.
                                    int aimY = 135;
                                    int aimX = 88;
                                    if (stackPhase == 1) {
                                        aimY = ResourceLoader.fromFixed(posY);
                                    } else {
                                        aimX = ResourceLoader.fromFixed(posX);
                                    }
                                    aimSprite.setPosition(aimX, aimY);
                                    int shotX = aimSprite.x;
                                    int shotY = aimSprite.y;
                                    boolean horizontal = true;
                                    if (stackPhase == 1) {
                                        horizontal = false;
                                    }
                                    ResourceLoader.clearInput();
                                    // In autoplay tryShot runs on every frame with the current
                                    // aim, so a shot fires whenever tryShot accepts it. A true
                                    // result moves the game to state 1.
                                    shot = tryShot(shotX, shotY, horizontal);
                                } else if (readAction() == 5) {
                                    int shotX = aimSprite.x;
                                    int shotY = aimSprite.y;
                                    boolean horizontal = true;
                                    if (stackPhase == 1) {
                                        horizontal = false;
                                    }
                                    ResourceLoader.clearInput();
                                    lastInputTime = ResourceLoader.systemTime();
                                    shot = tryShot(shotX, shotY, horizontal);
                                } else {
                                    updateMovement(true);
                                    int aimY = 135;
                                    int aimX = 88;
                                    if (stackPhase == 1) {
                                        aimY = ResourceLoader.fromFixed(posY);
                                    } else {
                                        aimX = ResourceLoader.fromFixed(posX);
                                    }
                                    aimSprite.setPosition(aimX, aimY);
                                    updateIdle();
                                    shot = false;
                                }
                                // The error is the pixel distance from the aim to the target along
                                // the phase's axis, times 20. Example: 3 px off gives 60, which
                                // takes the else branch (hitCount rises, feedback 17, missStreak
                                // reset). 2 px off gives 40, below 56, which increments missStreak
                                // and shows feedback 23, or 22 from the third such shot in a row.
                                if (shot) {
                                    moveState = 1;
                                    int offsetX = ResourceLoader.abs(aimSprite.x - targetX());
                                    int offsetY = ResourceLoader.abs(aimSprite.y - targetY());
                                    int error;
                                    // showShotLine runs from the aim to the target's x on the same
                                    // row in phase 0, or to the target's y in the same column in
                                    // phase 1.
                                    if (stackPhase == 0) {
                                        error = offsetX * 20;
                                        showShotLine(aimSprite.x, aimSprite.y, targetX(), aimSprite.y, error);
                                    } else {
                                        error = offsetY * 20;
                                        showShotLine(aimSprite.x, aimSprite.y, aimSprite.x, targetY(), error);
                                    }
                                    if (error < 56) {
                                        missStreak++;
                                        if (missStreak > 2) {
                                            showFeedback(22, 500);
                                        } else {
                                            showFeedback(23, 500);
                                        }
                                        placeFeedback(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                                    } else {
                                        hitCount++;
                                        showFeedback(17, 500);
                                        placeFeedback(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                                        missStreak = 0;
                                    }
                                }
                                // Time is checked after any shot, so a shot fired on the expiring
                                // frame is still scored. On expiry finalScore becomes 32 and
                                // moveState 5, with both result flags cleared.
                                if (isTimeUp()) {
                                    finalScore = 32;
                                    resultShown = false;
                                    resultAccepted = false;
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
                            if (isShotLineDone()) {
                                moveState = 2;
                                updateStackDrop(true);
                            }
                            posX = ResourceLoader.toFixed(startX);
                            posY = ResourceLoader.toFixed(startY);
                            aimSprite.setPosition(startX, startY);
                            done = false;
                            break;
                        case 2:
                            // updateStackDrop(false) is polled each frame, and true means the
                            // dropped item has landed. left and right are the starts of the two
                            // items on either side of splitIndex, five ints apart.
                            if (updateStackDrop(false)) {
                                int left = splitIndex - 5;
                                int right = splitIndex;
                                int rowEnd = itemsPerRow * 5;
                                // Items next to a settled one slide towards it until blocked.
                                if (stackItems[left + 3] != 3 && stackItems[right + 3] == 3) {
                                    // The walk goes outward from the gap only through items still
                                    // in state 0, and stops at the first one whose side is
                                    // blocked. Each item passed is marked sliding (2) and started.
                                    // This leftward walk stops below index 0.
                                    for (int index = left; index >= 0 && stackItems[index + 3] == 0; index -= 5) {
                                        if (isSideBlocked(stackItems[index + 4], 0)) {
                                            break;
                                        }
                                        stackItems[index + 3] = 2;
                                        startSlide(index);
                                    }
                                }
                                // Mirror case: when only the left neighbour has settled, items to
                                // the right start sliding. The walk stops at itemsPerRow * 5, so
                                // it stays inside the first row.
                                if (stackItems[left + 3] == 3 && stackItems[right + 3] != 3) {
                                    for (int index = right; index < rowEnd && stackItems[index + 3] == 0; index += 5) {
                                        if (isSideBlocked(stackItems[index + 4], 1)) {
                                            break;
                                        }
                                        stackItems[index + 3] = 2;
                                        startSlide(index);
                                    }
                                }
                                // The slide lasts three ticks of 2 px each, so every sliding item
                                // moves 6 px before it settles, as traced in state 3.
                                slideFrame = 0;
                                stackStep = 1;
                                slideTicks = 3;
                                // In variants 3 and 5 each landed item grows the count: a zero
                                // count is first raised to 1, then phase 0 adds one and phase 1
                                // doubles it. Example: 0 becomes 2 in phase 0, and 3 becomes 6 in
                                // phase 1.
                                if (variantOf(levelId) == 5 || variantOf(levelId) == 3) {
                                    if (stackCount == 0) {
                                        stackCount++;
                                    }
                                    if (stackPhase == 0) {
                                        stackCount++;
                                    } else {
                                        stackCount <<= 1;
                                    }
                                    updateStackCount();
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
                                int split = splitIndex;
                                boolean settled = true;
                                if (slideFrame + 1 < itemSheet.getFrameCount(slideAnimLeft)) {
                                    slideFrame++;
                                    settled = false;
                                }
                                if (slideTicks > 0) {
                                    slideTicks--;
                                    settled = false;
                                }
                                // Both slide directions' frame ids are looked up once per call and
                                // written into the frame slot of every sliding item.
                                int leftFrame = itemSheet.getFrame(slideAnimLeft, slideFrame);
                                int rightFrame = itemSheet.getFrame(slideAnimRight, slideFrame);
                                int rowSize;
                                int rowEnd = rowSize = itemsPerRow * 5;
                                for (int index = 0; index < stackItems.length; index += 5) {
                                    switch (stackItems[index + 3]) {
                                        case 2:
                                            // Items before split move right by 2 px per tick, and
                                            // variant 7 adds another 4 px plus a random vertical
                                            // shift between -3 and 3. Items at or after split move
                                            // left by 2 px.
                                            if (index < split) {
                                                if (variantOf(levelId) == 7) {
                                                    stackItems[index + 1] += ResourceLoader.randomRange(-3, 3);
                                                    stackItems[index] += 4;
                                                }
                                                stackItems[index] += 2;
                                                stackItems[index + 2] = leftFrame;
                                            } else {
                                                stackItems[index] -= 2;
                                                stackItems[index + 2] = rightFrame;
                                            }
                                            // Sliding items settle on the tick that brings
                                            // slideTicks to 0, and finishSlide and
                                            // updateStackCount then run once for each of them.
                                            if (slideTicks == 0) {
                                                stackItems[index + 3] = 3;
                                                finishSlide(index);
                                                updateStackCount();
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
                                    if (rowCount <= 1) {
                                        // full is the capacity stackColumns * stackRows. With
                                        // finishWhenFull the round ends at capacity and scores
                                        // stackCount; without it, the stack first falls away in
                                        // state 4.
                                        int full = stackColumns * stackRows;
                                        if (stackCount >= full) {
                                            if (finishWhenFull) {
                                                finalScore = stackCount;
                                                resultShown = false;
                                                resultAccepted = false;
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
                                        if (dropCount >= dropLimit) {
                                            if (!finishWhenFull) {
                                                moveState = 4;
                                                done = false;
                                                break;
                                            }
                                            resetDrops();
                                            spawnDrops(dropLimit);
                                        }
                                    } else if (roundsPlayed != 0 && (roundsPlayed + 2) % itemsPerRow == 0) {
                                        if (stackPhase == 0) {
                                            // Switch to the vertical phase: copy the row into every layer.
                                            stackPhase = 1;
                                            int[] layers = new int[stackItems.length * rowCount];
                                            // Each new entry copies x from the matching first-row
                                            // item (index modulo the row size). Its frame is that
                                            // item's frame plus itemsPerRow times (layer + 1), and
                                            // only layer 0 adds one item height to y. Example with
                                            // itemsPerRow 4 (row size 20): index 25 is in layer 1,
                                            // copies item 5, and its frame rises by 8. Every state
                                            // starts at 0.
                                            for (int index = 0; index < layers.length; index += 5) {
                                                layers[index] = stackItems[index % (itemsPerRow * 5)];
                                                layers[index + 2] = stackItems[index % (itemsPerRow * 5) + 2]
                                                        + itemsPerRow * (index / (itemsPerRow * 5) + 1);
                                                layers[index + 1] = stackItems[index % (itemsPerRow * 5) + 1]
                                                        + (index / (itemsPerRow * 5) == 0 ? 1 : 0) * itemSheet.getAnimHeight(itemAnim);
                                                layers[index + 3] = 0;
                                            }
                                            // The single-row array is replaced, and stackOrder is
                                            // resized to one entry per item before layoutStack and
                                            // resetStackOrder rebuild the layout. The aim is then
                                            // parked at x 88 on stackBaseY, zoomed onto, and
                                            // switched to animation 6.
                                            stackItems = layers;
                                            stackOrder = new int[itemsPerRow * rowCount];
                                            layoutStack();
                                            resetStackOrder();
                                            aimSprite.setPosition(88, stackBaseY);
                                            startZoom(ResourceLoader.toFixed(aimSprite.x), ResourceLoader.toFixed(aimSprite.y), 256, 64, 256, 512);
                                            setFocusArea(false, 44, aimSprite.y - 34, 88, viewWidth >> 2);
                                            aimSprite.setAnimation(6, -1);
                                        } else {
                                            // Each settled round in the vertical phase counts a
                                            // layer, and when layersDone + 1 reaches rowCount the
                                            // count jumps to rowCount * itemsPerRow. Example: with
                                            // rowCount 3, the second completed layer makes
                                            // layersDone 2, and 3 ≥ 3 fills the count.
                                            if (++layersDone + 1 >= rowCount) {
                                                stackCount = rowCount * itemsPerRow;
                                            }
                                            if (stackCount >= stackColumns * stackRows) {
                                                if (finishWhenFull) {
                                                    finalScore = stackCount;
                                                    resultShown = false;
                                                    resultAccepted = false;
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
                                        roundsPlayed++;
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
                                int lowest = stackItems[stackOrder[stackOrder.length - 1]];
                                for (int order = 0; order < stackOrder.length; order++) {
                                    int index = stackOrder[order];
                                    stackItems[index] += index + 7;
                                    if (stackItems[index] < lowest) {
                                        lowest = stackItems[index];
                                    }
                                }
                                if (lowest > viewHeight) {
                                    // The round ends with stackCount as the score once the count
                                    // reaches stackColumns * stackRows, or one fewer in variant 5.
                                    // Otherwise drops are refilled, and state 3 re-runs its settle
                                    // checks.
                                    int needed = (variantOf(levelId) == 5 ? -1 : 0) + stackColumns * stackRows;
                                    if (stackCount >= needed) {
                                        finalScore = stackCount;
                                        resultShown = false;
                                        resultAccepted = false;
                                        moveState = 5;
                                        done = true;
                                        break;
                                    }
                                    resetDrops();
                                    spawnDrops(dropLimit);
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
                    cleanProgress = cleaningProgress();
                    boolean done;
                    if (!isTimeUp() && cleanProgress < 100) {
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
                                int spanX = rangeWidth * radius;
                                int spanY = rangeHeight * radius;
                                int offsetX = ResourceLoader.fromFixed(spanX * ResourceLoader.cos(angle));
                                int offsetY = ResourceLoader.fromFixed(spanY * ResourceLoader.sin(angle));
                                bubbleX = offsetX + ResourceLoader.toFixed(rangeLeft);
                                bubbleY = offsetY + ResourceLoader.toFixed(rangeTop);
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
                        if (ResourceLoader.isReleased(5) && inputMode == 4) {
                            scrubbing = !scrubbing;
                        }
                        updateMovement(true);
                        boolean cleaned = false;
                        if (scrubbing) {
                            // The cursor maps to a cell only inside the gridColumns by gridRows
                            // block starting at gridLeft/gridTop, with cell = relX / cellWidth +
                            // relY / cellHeight * gridColumns. Example: cells 20 wide and 20 high
                            // with 6 columns, relX 45 and relY 30 give 2 + 6 = 8.
                            int relX = ResourceLoader.fromFixed(posX) - gridLeft;
                            int relY = ResourceLoader.fromFixed(posY) - gridTop;
                            if (relX >= 0 && relX < gridColumns * cellWidth && relY >= 0 && relY < gridRows * cellHeight) {
                                int cell;
                                // Some cells share their wear with a neighbouring cell.
                                if ((cell = relX / cellWidth + relY / cellHeight * gridColumns) == 1) {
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
                                if (cellWear[cell] == -2) {
                                    cleaned = false;
                                } else {
                                    if (cellWear[cell] + 1 < 18) {
                                        cellWear[cell]++;
                                        int frame = objectFrame(cellObjects[cell]);
                                        setObjectFrame(cellObjects[cell], frame + 1);
                                    }
                                    cleaned = true;
                                }
                            } else {
                                cleaned = false;
                            }
                            if (brushSprite.getAnimation() != 1) {
                                brushSprite.setAnimation(1, -1);
                            }
                        } else {
                            brushSprite.setAnimation(2, -1);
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
                        dirtSprite.update(1);
                        brushSprite.update(1);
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
                    setProgress(sequenceProgress());
                    boolean done;
                    switch (sequenceState) {
                        case 0:
                            if (autoMode) {
                                if (scoreTotal >= 20) {
                                    sequenceState = 1;
                                }
                                done = false;
                                break;
                            }
                            if (ResourceLoader.isPressed(5)) {
                                sequenceState = 1;
                            }
                            done = false;
                            break;
                        case 1:
                            if (isSequenceShown()) {
                                sequenceState = 2;
                                done = false;
                                break;
                            }
                            done = false;
                            break;
                        case 2:
                            {
                                if (isTimeUp()) {
                                    sequenceState = 4;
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
                                        if (noteOrder[noteCursor] != expectedNotes[placedCount]) {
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
                                if ((slot = selectSlot(key)) != -1) {
                                    startNoteMove(slot, 0);
                                    sequenceState = 3;
                                }
                                ResourceLoader.clearInput();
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
                                if ((moveTime = elapsedTime - moveStartTime) >= 250) {
                                    arrived = true;
                                } else {
                                    noteX = moveFromX + (moveToX - moveFromX) * moveTime / 250;
                                    noteY = moveFromY + (moveToY - moveFromY) * moveTime / 250;
                                    arrived = false;
                                }
                                // On arrival the note becomes a placed object, and placedNotes
                                // records every note except the last slot's. When placedCount
                                // reaches length - 1, the last note moves in automatically from
                                // finalSlot/finalOption. After it arrives, placedCount equals the
                                // length and the game ends.
                                if (arrived) {
                                    int note = movingNote;
                                    int frame = movingFrame;
                                    if (placedCount < placedObjects.length) {
                                        if (placedCount < placedObjects.length - 1) {
                                            placedNotes[placedCount] = note;
                                        }
                                        placedObjects[placedCount] = addObject(moveToX, moveToY, note, frame, note == 47 ? 3 : 0, 1);
                                    }
                                    movingNote = -1;
                                    placedCount++;
                                    if (placedCount != placedObjects.length - 1) {
                                        if (placedCount >= placedObjects.length) {
                                            sequenceState = 4;
                                            done = true;
                                            break;
                                        }
                                        sequenceState = 2;
                                        done = false;
                                        break;
                                    }
                                    startNoteMove(finalSlot, finalOption);
                                    sequenceState = 3;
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
                                if (wavesLeft > 0 && waveTime >= nextWaveTime) {
                                    spawn = true;
                                    wavesLeft--;
                                    nextWaveTime = waveInterval(3 - wavesLeft) + WAVE_DELAY;
                                }
                                updateWaves(0, true, spawn);
                                if (wavesLeft == 0) {
                                    waveState = 2;
                                }
                                done = false;
                                break;
                            }
                        case 2:
                            done = updateWaves(key, false, false);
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
                            int spanX = rangeWidth * radius;
                            int spanY = rangeTop * radius;
                            int offsetX = ResourceLoader.fromFixed(spanX * ResourceLoader.cos(angle));
                            int offsetY = ResourceLoader.fromFixed(spanY * ResourceLoader.sin(angle));
                            bubbleX = offsetX + ResourceLoader.toFixed(rangeLeft);
                            bubbleY = offsetY + ResourceLoader.toFixed(rangeTop);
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
                    if (velocityX == 0 && velocityY == 0) {
                        strokeDirection = 0;
                        idleTime = idleTime + tickStep;
                    } else {
                        if (variantOf(levelId) == 0) {
                            // Ring mode: find which ring segment around the centre is being traced.
                            int relX = ResourceLoader.fromFixed(posX) - 88;
                            int relY = ResourceLoader.fromFixed(posY) - 110;
                            int dist = relX * relX + relY * relY;
                            int angle = ResourceLoader.atan2(relX, -relY);
                            int outerX = ResourceLoader.fromFixed(outerRadiusX * ResourceLoader.cos(angle));
                            int outerY = ResourceLoader.fromFixed(outerRadiusY * ResourceLoader.sin(angle));
                            int outer = outerX * outerX + outerY * outerY;
                            int innerX = ResourceLoader.fromFixed(innerRadiusX * ResourceLoader.cos(angle));
                            int innerY = ResourceLoader.fromFixed(innerRadiusY * ResourceLoader.sin(angle));
                            int inner = innerX * innerX + innerY * innerY;
                            int sector = sectorOf(ResourceLoader.normalizeAngle(angle) + 90);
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
                            if ((ring == 1 || ring == 2) && (segment = findRingSegment(sector, ring == 1)) != -1) {
                                strokeHit = true;
                                strokeData[segment]++;
                                if (strokeData[segment] >= 4) {
                                    if (segmentLevels[segment << 1] < 2) {
                                        setSegmentLevel(segment, ++segmentLevels[segment << 1]);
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
                            int lastX = ResourceLoader.fromFixed(lastStrokeX);
                            int lastY = ResourceLoader.fromFixed(lastStrokeY);
                            if ((pointX != lastX || pointY != lastY) && strokeLength < strokeData.length) {
                                int relX = pointX - canvasLeft;
                                int relY = pointY - canvasTop;
                                if (relX >= 0 && relX < canvasColumns * canvasCellWidth && relY >= 0 && relY < canvasRows * canvasCellHeight) {
                                    int cell = relX / canvasCellWidth + relY / canvasCellHeight * canvasColumns;
                                    if (canvasCells[cell] >= -1 && canvasCells[cell] <= 1) {
                                        canvasCells[cell]++;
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
                        int speedX = ResourceLoader.abs(velocityX);
                        int speedY = ResourceLoader.abs(velocityY);
                        int direction;
                        if (speedY > speedX) {
                            direction = velocityY > 0 ? 2 : 1;
                        } else {
                            direction = velocityX > 0 ? 4 : 3;
                        }
                        if (strokeDirection == 0) {
                            strokeDirection = direction;
                        }
                        if (strokeDirection != direction) {
                            strokeDirection = 0;
                        }
                        idleTime = 0;
                        lastStrokeX = posX;
                        lastStrokeY = posY;
                    }
                    // Ring levels update progress through updateRingProgress. Drawing levels call
                    // completeDrawing on every frame once drawingProgress reaches 75.
                    if (variantOf(levelId) == 0) {
                        updateRingProgress();
                    } else if (drawingProgress() >= 75) {
                        completeDrawing();
                    }
                    setProgress(drawingProgress());
                    boolean done;
                    // The game ends at progress 100 or on time-out. Otherwise a tip appears
                    // whenever elapsedTime passes nextTipTime: tip 1 with a 5000 wait if a ring
                    // segment was hit since the last tip, else tip 0 with a 3000 wait.
                    if (drawingProgress() == 100) {
                        done = true;
                    } else if (isTimeUp()) {
                        done = true;
                    } else {
                        if (elapsedTime > nextTipTime) {
                            if (strokeHit) {
                                showTip(1, 500);
                                nextTipTime = elapsedTime + 5000;
                                strokeHit = false;
                            } else {
                                showTip(0, 500);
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
                            int spanX = rangeWidth * radius;
                            int spanY = rangeHeight * radius;
                            int offsetX = ResourceLoader.fromFixed(spanX * ResourceLoader.cos(angle));
                            int offsetY = ResourceLoader.fromFixed(spanY * ResourceLoader.sin(angle));
                            bubbleX = offsetX + ResourceLoader.toFixed(rangeLeft);
                            bubbleY = offsetY + ResourceLoader.toFixed(rangeTop);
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
                    boolean dropping = dropperSprite.getAnimation() != 0;
                    if (trigger && !dropping) {
                        dropperSprite.setAnimation(1, 1);
                    } else if (dropping && dropperSprite.isAnimationDone()) {
                        dropperSprite.setAnimation(0, -1);
                        if (activeDrops <= 0) {
                            spawnDrop();
                            dropX = ResourceLoader.fromFixed(posX);
                            dropY = ResourceLoader.fromFixed(posY);
                        }
                    }
                    updateDrops();
                    setProgress(dropProgress());
                    needsRedraw = dropProgress() == 100 ? true : isTimeUp();
                    break;
                }
            case 6:
                needsRedraw = updateMinigameSix();
                break;
            case 7:
                {
                    boolean done;
                    // Variants 0, 2 and 3 use updateMatchGame and variant 1 uses
                    // updateMatchGameAlt. Any other variant never finishes through this switch.
                    switch (variantOf(levelId)) {
                        case 0:
                        case 2:
                        case 3:
                            done = updateMatchGame();
                            break;
                        case 1:
                            done = updateMatchGameAlt();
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
                    if (inputMode == 4 && distance > 0) {
                        // The drain depends on which quarter of targetTime runTime is in. Example
                        // with targetTime 4000: below 1000 it is toFixed(1) - 2 * friction; from
                        // 1000 to 1999 and from 4000 on, toFixed(2) - 2 * friction; 2000 to 2999,
                        // toFixed(3) - 2 * friction; 3000 to 3999, toFixed(4) - 3 * friction.
                        if (runTime < targetTime >> 2) {
                            distance -= ResourceLoader.toFixed(1) - 2 * friction;
                        } else if (runTime >= targetTime >> 1) {
                            if (runTime < (targetTime >> 2) + (targetTime >> 1)) {
                                distance -= ResourceLoader.toFixed(3) - 2 * friction;
                            } else if (runTime < targetTime) {
                                distance -= ResourceLoader.toFixed(4) - 3 * friction;
                            } else {
                                distance -= ResourceLoader.toFixed(2) - 2 * friction;
                            }
                        } else {
                            distance -= ResourceLoader.toFixed(2) - 2 * friction;
                        }
                    }
                    setProgress(pushProgress());
                    distanceShown = ResourceLoader.fromFixed(distance);
                    boolean done;
                    // Reaching 500 clamps distance to exactly 500 and ends the game. distanceShown
                    // was read before the clamp, so on that last frame it can show more than 500.
                    if (ResourceLoader.fromFixed(distance) >= 500) {
                        distance = ResourceLoader.toFixed(500);
                        done = true;
                    } else if (isTimeUp()) {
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
                                    lastPushSide = 4;
                                    pushesLeft--;
                                    pushed = true;
                                    distance += ResourceLoader.toFixed(pushDistance);
                                    reverseX = !reverseX;
                                } else {
                                    lastPushTime = elapsedTime;
                                    lastPushSide = 3;
                                    pushesLeft--;
                                    pushed = true;
                                    distance += ResourceLoader.toFixed(pushDistance);
                                    reverseX = !reverseX;
                                }
                            }
                        } else if (inputMode == 4) {
                            // Pushes must alternate between the two sides.
                            if (ResourceLoader.lastKeyCode() != 4 && ResourceLoader.lastKeyCode() != 12) {
                                // Key codes 4 or 12 count as one side and 3 or 10 as the other. A
                                // push counts only when it comes from the side opposite
                                // lastPushSide, so pressing the same side twice does nothing.
                                if ((ResourceLoader.lastKeyCode() == 3 || ResourceLoader.lastKeyCode() == 10) && lastPushSide == 4) {
                                    lastPushTime = elapsedTime;
                                    lastPushSide = 3;
                                    pushesLeft--;
                                    pushed = true;
                                    distance += ResourceLoader.toFixed(pushDistance);
                                }
                            } else if (lastPushSide == 3) {
                                lastPushTime = elapsedTime;
                                lastPushSide = 4;
                                pushesLeft--;
                                pushed = true;
                                distance += ResourceLoader.toFixed(pushDistance);
                            }
                        }
                        // spinState 0 is idle and 1 is boosted. A push while idle starts a boost
                        // that lasts until spinAngle passes boostEndAngle, boostAngle further on.
                        // A push during a boost is queued and adds another boostAngle when the
                        // boost ends. While idle, pushesLeft is kept at 1 or more.
                        switch (spinState) {
                            case 0:
                                if (pushesLeft < 1) {
                                    pushesLeft = 1;
                                }
                                if (pushed) {
                                    spinState = 1;
                                    boostEndAngle = spinAngle + boostAngle;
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
                                    turns++;
                                }
                                if (spinAngle >= boostEndAngle) {
                                    if (boostQueued) {
                                        boostEndAngle = spinAngle + boostAngle;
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
                                spinSpeed = spinStartSpeed;
                            } else if (spinSpeed + spinAcceleration > maxSpinSpeed) {
                                spinSpeed = maxSpinSpeed;
                            } else {
                                spinSpeed += spinAcceleration;
                            }
                        } else if (spinSpeed > 0) {
                            spinSpeed -= spinAcceleration >> 2;
                        } else {
                            spinSpeed = 0;
                        }
                        spinAngle += spinSpeed;
                        // At most once every 2000 ms of system time, feedback 20 appears while
                        // idle or 23 while boosted, always at (125, 110).
                        if (spinState == 0) {
                            if (ResourceLoader.systemTime() - lastFeedbackTime > 2000L) {
                                showFeedback(20, 500);
                                placeFeedback(125, 110);
                                lastFeedbackTime = ResourceLoader.systemTime();
                                missStreak = 0;
                            }
                        } else if (ResourceLoader.systemTime() - lastFeedbackTime > 2000L) {
                            showFeedback(23, 500);
                            placeFeedback(125, 110);
                            lastFeedbackTime = ResourceLoader.systemTime();
                            missStreak = 0;
                        }
                        // The wheel sprite advances at most one step per maxSpinSpeed of rotation,
                        // so it animates faster when the wheel spins faster. When its animation
                        // has ended, animations above 1 restart, and the others switch to
                        // wheelAnims[1].
                        if (spinAngle > nextFrameAngle) {
                            if (wheelSprite.isAnimationDone()) {
                                if (wheelSprite.getAnimation() > 1) {
                                    wheelSprite.setAnimation(wheelSprite.getAnimation(), -1);
                                } else {
                                    wheelSprite.setAnimation(wheelAnims[1], -1);
                                }
                            } else {
                                wheelSprite.update(1);
                            }
                            nextFrameAngle += maxSpinSpeed;
                        }
                        // In stage 0, a distance of 400 moves to stage 2 and 200 moves to stage 1
                        // (400 is checked first), and running past targetTime shows wheelAnims[2].
                        // In stages 1 to 4, wheelAnims[2] is set whenever distance is at least 80.
                        switch (stage) {
                            case 0:
                                if (ResourceLoader.fromFixed(distance) >= 400) {
                                    setStage(2);
                                } else if (ResourceLoader.fromFixed(distance) >= 200) {
                                    setStage(1);
                                }
                                if (runTime > targetTime) {
                                    wheelSprite.setAnimation(wheelAnims[2], -1);
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                if (ResourceLoader.fromFixed(distance) >= 80) {
                                    wheelSprite.setAnimation(wheelAnims[2], -1);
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
                    switch (throwState) {
                        case 0:
                            if (autoMode) {
                                // Autoplay charges only while chargeHeld is set, adding 20 per
                                // call up to displayWidth, and commits the throw once the charge
                                // reaches 160.
                                if (chargeHeld) {
                                    chargeReleased = false;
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
                                        throwState = 1;
                                    }
                                }
                                done = isTimeUp();
                                break;
                            }
                            // Each frame with key 5 pressed adds 20 to the charge. The first frame
                            // without it, once some charge exists, commits the throw. With no
                            // charge the game just waits, and updateIdle runs.
                            if (ResourceLoader.isPressed(5)) {
                                chargeReleased = false;
                                chargeLevel += 20;
                                if (chargeLevel > ResourceLoader.displayWidth) {
                                    chargeLevel = ResourceLoader.displayWidth;
                                }
                                lastInputTime = ResourceLoader.systemTime();
                                done = isTimeUp();
                                break;
                            }
                            updateIdle();
                            if (chargeLevel != 0) {
                                int level;
                                if ((level = chargeLevel / (ResourceLoader.displayWidth / powerLevels.length)) >= powerLevels.length - 1) {
                                    level = powerLevels.length - 1;
                                }
                                throwPower = powerLevels[level];
                                drainSpeed = 1;
                                throwState = 1;
                            }
                            done = isTimeUp();
                            break;
                        case 1:
                            {
                                // drainSpeed grows by drainAcceleration per frame until it reaches
                                // 64, and the charge falls by drainSpeed. When the charge runs
                                // out, the target moves by throwPower through setThrowTarget: 0 to
                                // 2 gives a landing flight, below 0 the overshoot, and above 2
                                // another charge.
                                if (drainSpeed < 64) {
                                    drainSpeed += drainAcceleration;
                                } else {
                                    drainSpeed = 64;
                                }
                                chargeLevel -= drainSpeed;
                                if (chargeLevel < 0) {
                                    chargeLevel = 0;
                                    setThrowTarget(throwTarget - throwPower);
                                    if (throwTarget <= 2) {
                                        if (throwTarget >= 0) {
                                            throwState = 2;
                                            // Landing spots start from (59, 72): the first landed
                                            // throw goes 9 px left, the second 9 px right, and the
                                            // third 4 px left and 8 px up. The arc's apex is
                                            // midway between x 88 and the landing x, raised by a
                                            // third of their gap. Example: landX 50 gives arcX 69
                                            // and arcY 72 - 12 = 60.
                                            landX = 59;
                                            landY = 72;
                                            switch (throwsLanded + 1) {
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
                                            arcX = landX + 88 >> 1;
                                            arcY = landY - ResourceLoader.abs(landX - 88) / 3;
                                        } else {
                                            throwState = 3;
                                            throwSprite.setPosition(88, 83);
                                            throwSprite.setAnimation(1, 1);
                                            // A hard overshoot, with power above 7, also vibrates
                                            // for 500 when vibration is enabled.
                                            if (throwPower > 7 && vibrationEnabled) {
                                                ResourceLoader.vibrate(500);
                                            }
                                        }
                                        // Both outcomes count a throw in throwsTaken and stamp
                                        // throwTime, which the flight and the pause measure from.
                                        throwsTaken++;
                                        throwTime = elapsedTime;
                                        done = isTimeUp();
                                        break;
                                    }
                                    throwState = 0;
                                }
                                done = isTimeUp();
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
                                    throwState = 4;
                                    throwSprite.setPosition(landX, landY);
                                    throwSprite.setAnimation(0, 1);
                                    done = isTimeUp();
                                    break;
                                }
                                flightProgress = ResourceLoader.toFixed(flightTime) / 500;
                                done = isTimeUp();
                                break;
                            }
                        // Vibration is requested on every frame of this state. When the animation
                        // has finished, the game ends if throwsTaken has reached maxThrows;
                        // otherwise feedback 19 shows and the pause begins.
                        case 3:
                            if (vibrationEnabled) {
                                ResourceLoader.vibrate(1000);
                            }
                            throwSprite.update(1);
                            if (throwSprite.isAnimationDone()) {
                                if (throwsTaken >= maxThrows) {
                                    throwState = 6;
                                    done = true;
                                    break;
                                }
                                showFeedback(19, 500);
                                placeFeedback(ResourceLoader.centerX, ResourceLoader.centerY);
                                missStreak = 0;
                                throwTime = elapsedTime;
                                throwState = 5;
                            }
                            done = isTimeUp();
                            break;
                        case 4:
                            throwSprite.update(1);
                            // A finished landing animation counts a landed throw and updates
                            // progress. The first three landings show frames 2, 3 and 4 on the
                            // target object, and reaching requiredHits ends the game.
                            if (throwSprite.isAnimationDone()) {
                                throwsLanded++;
                                setProgress(throwsLanded);
                                switch (throwsLanded) {
                                    case 1:
                                        setObjectFrame(targetObject, 2);
                                        break;
                                    case 2:
                                        setObjectFrame(targetObject, 3);
                                        break;
                                    case 3:
                                        setObjectFrame(targetObject, 4);
                                        break;
                                    default:
                                        break;
                                }
                                if (throwsLanded >= requiredHits) {
                                    throwState = 6;
                                    done = true;
                                    break;
                                }
                                showFeedback(23, 500);
                                placeFeedback(ResourceLoader.centerX, ResourceLoader.centerY);
                                missStreak = 0;
                                throwTime = elapsedTime;
                                throwState = 5;
                            }
                            done = isTimeUp();
                            break;
                        case 5:
                            {
                                // After a pause of more than 400, charging resumes with
                                // flightProgress cleared and the target reset to 7 through
                                // setThrowTarget.
                                if (elapsedTime - throwTime > 400) {
                                    throwState = 0;
                                    flightProgress = 0;
                                    setThrowTarget(7);
                                }
                                done = isTimeUp();
                                break;
                            }
                        case 6:
                            done = true;
                            break;
                        default:
                            done = isTimeUp();
                            break;
                    }
                    needsRedraw = done;
                    break;
                }
            case 10:
                needsRedraw = updateMinigameTen();
                break;
            case 11:
                needsRedraw = updateMinigameEleven();
                break;
            case 12:
                needsRedraw = updateMinigameTwelve();
                break;
            case 13:
                needsRedraw = updateMinigameThirteen();
                break;
            case 14:
                needsRedraw = updateMinigameFourteen();
                break;
            case 15:
                // The rope climb ends on time-out or as soon as the climber is above the floor
                // (height > 0) while resting (climbState 0). Releasing the climb once off the
                // ground therefore finishes the game.
                if (key != 0) {
                    boolean done;
                    if (!isTimeUp() && (height <= 0 || climbState != 0)) {
                        int ropeObject = findObject(1);
                        int climberObject = findObject(6);
                        // climbState 0 rests, 1 is a 20-frame transition and 2 climbs fast. Every
                        // change passes through 1, with nextClimbState naming where it leads and
                        // climbStateTime stamping frameCounter. Autoplay starts climbing after 20
                        // calls and heads back to rest from state 2 at a shown height of 20.
                        if (autoMode) {
                            int shownHeight = ResourceLoader.fromFixed(height);
                            if (scoreTotal >= 20 && climbState == 0) {
                                climbState = 1;
                                nextClimbState = 2;
                                climbStateTime = ResourceLoader.frameCounter;
                            } else if ((shownHeight == 20) & (climbState == 2)) {
                                climbState = 1;
                                nextClimbState = 0;
                                climbStateTime = ResourceLoader.frameCounter;
                            }
                        } else if (!ResourceLoader.isHeld(1) && !ResourceLoader.isHeld(8) || climbState != 0) {
                            if ((ResourceLoader.isHeld(2) || ResourceLoader.isHeld(14)) && climbState == 2) {
                                climbState = 1;
                                nextClimbState = 0;
                                climbStateTime = ResourceLoader.frameCounter;
                            }
                        } else {
                            climbState = 1;
                            nextClimbState = 2;
                            climbStateTime = ResourceLoader.frameCounter;
                        }
                        // The rope object's frame is climbFrameBase - climbState - 1, one frame
                        // step per state.
                        setObjectFrame(ropeObject, 0 + climbFrameBase - climbState - 1);
                        climberSprite.setPosition(88, 107 - ResourceLoader.fromFixed(height));
                        if (ResourceLoader.frameCounter - climbStateTime >= 20) {
                            climbState = nextClimbState;
                        }
                        switch (climbState) {
                            // Both moving states raise height, by 40 in state 1 and 180 in state
                            // 2. A height above toFixed(maxHeight - 10) is pulled back to that
                            // limit instead, so it can overshoot by one step before the clamp.
                            case 1:
                                if (height > ResourceLoader.toFixed(maxHeight - 10)) {
                                    height = ResourceLoader.toFixed(maxHeight - 10);
                                } else {
                                    height += 40;
                                }
                                ropeSprite.setAnimation(-1, -1);
                                climberSprite.setAnimation(1, -1);
                                climberSprite.update(1);
                                climberSprite.setPosition(88, 107 - ResourceLoader.fromFixed(height));
                                climbSpeed = slowClimbSpeed;
                                break;
                            case 2:
                                if (height > ResourceLoader.toFixed(maxHeight - 10)) {
                                    height = ResourceLoader.toFixed(maxHeight - 10);
                                } else {
                                    height += 180;
                                }
                                ropeSprite.setAnimation(0, -1);
                                ropeSprite.update(1);
                                climberSprite.setAnimation(2, -1);
                                climberSprite.update(1);
                                climbSpeed = fastClimbSpeed;
                                if (vibrationEnabled) {
                                    ResourceLoader.vibrate(1000);
                                }
                                break;
                            default:
                                break;
                        }
                        // The climber object sits at toFixed(110) - height and rises as height
                        // grows. The sprite uses 107 minus the whole-pixel height.
                        setObjectY(climberObject, ResourceLoader.toFixed(110) - height);
                        setProgress(climbProgress());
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
                        if (isTimeUp()) {
                            done = true;
                        } else {
                            if (autoMode) {
                                // After 20 calls, autoplay pours while flowRate is below maxFlow -
                                // 1 and stops otherwise, which keeps the flow just under the spill
                                // level.
                                if (scoreTotal >= 20) {
                                    if (flowRate < maxFlow - 1) {
                                        pouring = true;
                                    } else {
                                        pouring = false;
                                    }
                                }
                            } else {
                                // Manual pouring needs keyHoldTimes[5] above 5, so a short tap
                                // does not tilt the bottle.
                                if ((ResourceLoader.keyHoldTimes[5] > 5 ? 1 : 0) != 0) {
                                    pouring = true;
                                    lastInputTime = ResourceLoader.systemTime();
                                } else {
                                    pouring = false;
                                }
                                updateIdle();
                            }
                            // Below tiltStart nothing flows. Otherwise flowRate is remaining times
                            // the flowCurve entry for the tilt step, in thousandths, floored at
                            // minFlow while anything remains. Example: remaining 5000 with a curve
                            // value of 20 gives 100.
                            if (tilt < tiltStart) {
                                flowRate = 0;
                            } else {
                                flowRate = remaining * flowCurve[tilt - tiltStart] / 1000;
                                if (flowRate <= minFlow) {
                                    if (remaining <= 0) {
                                        flowRate = 0;
                                    } else {
                                        flowRate = minFlow;
                                    }
                                }
                            }
                            // The flow is taken from remaining, which can go below 0 on the last
                            // step. Once nothing remains, endTimer counts down by tickStep, and
                            // the game ends when it goes negative.
                            if (remaining > 0) {
                                remaining -= flowRate;
                            } else {
                                endTimer = endTimer - tickStep;
                                if (endTimer < 0) {
                                    done = true;
                                    break pour;
                                }
                            }
                            // While pouring, each time tiltDelay runs out it is reloaded from
                            // tiltDelays[pourLevel] and tilt rises by one, up to tiltStart +
                            // tiltSteps - 1. At tilt -1 the delay is cleared so the first step
                            // comes at once. When not pouring, tilt falls by one each time
                            // tiltTimer (reloaded from param(12)) runs out, down to -1.
                            if (pouring) {
                                if (tiltDelay > 0) {
                                    if (tilt == -1) {
                                        tiltDelay = 0;
                                    } else {
                                        tiltDelay = tiltDelay - tickStep;
                                    }
                                } else {
                                    tiltDelay = tiltDelays[pourLevel];
                                    if (tilt < tiltStart + tiltSteps - 1) {
                                        tilt++;
                                    } else {
                                        tilt = tiltStart + tiltSteps - 1;
                                    }
                                }
                            } else if (tiltTimer > 0) {
                                tiltTimer = tiltTimer - tickStep;
                            } else {
                                tiltTimer = param(12);
                                if (tilt > -1) {
                                    tilt--;
                                } else {
                                    tilt = -1;
                                }
                            }
                            // Flow at or above maxFlow vibrates and adds (flowRate - maxFlow) *
                            // spillWeight to spilled. flowFrame = 2 * flowRate / maxFlow gives 0
                            // below half of maxFlow, 1 from half, and 2 at maxFlow.
                            if (flowRate >= maxFlow) {
                                if (vibrationEnabled) {
                                    ResourceLoader.vibrate(1000);
                                }
                                spilled += (flowRate - maxFlow) * spillWeight;
                            }
                            flowFrame = 2 * flowRate / maxFlow;
                            // Variants 1, 3 and 5 score, as a percentage, what reached the glass.
                            // Example: total 1000 with remaining 400 and spilled 100 gives 50.
                            if (variant != 1 && variant != 3 && variant != 5) {
                                setProgress(pourProgress());
                            } else {
                                setProgress((totalAmount - remaining - spilled) * 100 / totalAmount);
                            }
                            // Dropping below tiltStart arms tiltRestarted. Reaching tiltStart
                            // again plays pourAnimStart once, and until it finishes the
                            // flow-driven animation below is held back.
                            if (tilt < tiltStart) {
                                tiltRestarted = true;
                            }
                            if (tilt == tiltStart && tiltRestarted) {
                                pourAnim = pourAnimStart;
                                bottleSprite.setAnimation(pourAnim, 1);
                                tiltRestarted = false;
                            }
                            // Otherwise the animation follows the flow, pourAnimBase + flowFrame
                            // capped at pourAnimMax. The stream sprite moves by the PourOffsets
                            // entry for that animation, using the alternate tables in variants 3
                            // and 5.
                            if (pourAnim != pourAnimStart || bottleSprite.isAnimationDone()) {
                                pourAnim = pourAnimBase + flowFrame;
                                if (pourAnim >= pourAnimMax) {
                                    pourAnim = pourAnimMax;
                                }
                                bottleSprite.setAnimation(pourAnim, -1);
                                if (variant != 3 && variant != 5) {
                                    streamX = 99 + PourOffsets.streamX[pourAnim];
                                    streamY = 53 + PourOffsets.streamY[pourAnim];
                                    streamSprite.setPosition(streamX, streamY);
                                } else {
                                    streamX = 99 + PourOffsets.altStreamX[pourAnim];
                                    streamY = 53 + PourOffsets.altStreamY[pourAnim];
                                    streamSprite.setPosition(streamX, streamY);
                                }
                            }
                            bottleSprite.update(1);
                            streamSprite.update(1);
                            // The bottle sits at (97, 56), and its frame is tilt + bottleFrameBase
                            // + 1, so tilt -1 shows bottleFrameBase. The glass follows the
                            // bottle's x, and the stream object scrolls by streamStep for each
                            // unit of flow, capped at maxFlow.
                            bottleX = 97;
                            bottleY = 56;
                            int bottle = findObject(bottleObjectId);
                            setObjectFrame(bottle, tilt + bottleFrameBase + 1);
                            setObjectX(bottle, ResourceLoader.toFixed(bottleX));
                            setObjectY(bottle, ResourceLoader.toFixed(bottleY));
                            setObjectX(findObject(glassObjectId), ResourceLoader.toFixed(bottleX));
                            int flow = flowRate > maxFlow ? maxFlow : flowRate;
                            int stream = findObject(streamObjectId);
                            streamOffset += streamStep * flow;
                            setObjectY(stream, streamOffset);
                            // Drops start only after some liquid has left and while pourAnim is
                            // below pourAnimLimit. dropTimer counts up to dropInterval, and then a
                            // drop launches if the bottle is tilted and not empty. It becomes a
                            // new object unless dropSheet is -1 (variant 4 uses its own sprite and
                            // spout), and dropTimer restarts at 0.
                            if (remaining != totalAmount && pourAnim < pourAnimLimit) {
                                if (dropTimer < dropInterval) {
                                    dropTimer = dropTimer + tickStep;
                                } else {
                                    dropOffsetX = 0;
                                    dropOffsetY = 0;
                                    if (tilt >= tiltStart && remaining > 0) {
                                        dropFalling = true;
                                        if (dropSheet != -1) {
                                            if (variant == 4) {
                                                dropObject = addObject(ResourceLoader.toFixed(82), ResourceLoader.toFixed(47), dropSpriteId, dropFrameId, 0, 2);
                                            } else {
                                                dropObject = addObject(ResourceLoader.toFixed(99), ResourceLoader.toFixed(53), 94, 25 + ResourceLoader.randomRange(0, 5), 0, 2);
                                            }
                                        }
                                        dropsPoured++;
                                        dropTimer = 0;
                                    }
                                }
                                if (dropFalling) {
                                    if (variant != 3 && variant != 5) {
                                        dropRangeX = 70 + PourOffsets.dropX[pourAnim] - 99;
                                        dropRangeY = 116 + PourOffsets.dropY[pourAnim] - 53;
                                    } else {
                                        dropRangeX = 94 + PourOffsets.altDropX[pourAnim] - 99;
                                        dropRangeY = 110 + PourOffsets.altDropY[pourAnim] - 53;
                                    }
                                    // The drop follows a parabola from the spout to the glass.
                                    int curve = -ResourceLoader.toFixed(dropRangeY) / (dropRangeX * dropRangeX);
                                    int startHeight = ResourceLoader.toFixed(dropRangeY);
                                    int stepX = ResourceLoader.toFixed(dropRangeX) / dropSteps;
                                    dropOffsetX += stepX * dropTimer;
                                    dropOffsetY = curve * ResourceLoader.fromFixed(ResourceLoader.fromFixed(dropOffsetX * dropOffsetX)) + startHeight;
                                    // Once the offset covers the whole range, the drop is placed
                                    // at the end point with up to 5 px of random scatter per axis,
                                    // after reseeding from systemTime. A landing while pourAnim
                                    // equals pourAnimMax counts as perfect with feedback 19.
                                    // Otherwise missStreak rises and feedback 23 becomes 22 from
                                    // the third miss in a row.
                                    if (ResourceLoader.abs(dropOffsetX) >= ResourceLoader.abs(ResourceLoader.toFixed(dropRangeX))) {
                                        ResourceLoader.seedRandom(ResourceLoader.systemTime());
                                        int jitterX = ResourceLoader.randomRange(ResourceLoader.toFixed(-5), ResourceLoader.toFixed(5));
                                        int jitterY = ResourceLoader.randomRange(ResourceLoader.toFixed(-5), ResourceLoader.toFixed(5));
                                        dropOffsetX = ResourceLoader.toFixed(dropRangeX) + jitterX;
                                        dropOffsetY = jitterY;
                                        if (pourAnim == pourAnimMax) {
                                            perfectDrops++;
                                            showFeedback(19, 500);
                                            placeFeedback(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                                            missStreak = 0;
                                        } else {
                                            missStreak++;
                                            if (missStreak > 2) {
                                                showFeedback(22, 500);
                                            } else {
                                                showFeedback(23, 500);
                                            }
                                            placeFeedback(ResourceLoader.fromFixed(posX), ResourceLoader.fromFixed(posY));
                                        }
                                        dropFalling = false;
                                    }
                                    int flyX;
                                    int flyY;
                                    // The drop is drawn relative to its spout, (82, 47) in variant
                                    // 4 and (99, 53) otherwise, with y measured upward from the
                                    // bottom of the range.
                                    if (variant == 4) {
                                        flyX = ResourceLoader.toFixed(82) + dropOffsetX;
                                        flyY = ResourceLoader.toFixed(47 + dropRangeY) - dropOffsetY;
                                    } else {
                                        flyX = ResourceLoader.toFixed(99) + dropOffsetX;
                                        flyY = ResourceLoader.toFixed(53 + dropRangeY) - dropOffsetY;
                                    }
                                    if (dropSheet != -1) {
                                        setObjectX(dropObject, flyX);
                                        setObjectY(dropObject, flyY);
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
                    phaseTime += ResourceLoader.systemTime() - lastPhaseClock;
                    lastPhaseClock = ResourceLoader.systemTime();
                    level = baseLevel + (jumps + jumpsPerLevel - 1) / jumpsPerLevel;
                    levelAlt = baseLevelAlt + (jumps + jumpsPerLevel - 1) / jumpsPerLevel;
                    jumperSprite.update(1);
                    boolean done;
                    if (level <= maxLevel && !isTimeUp()) {
                        // The popup moves by 2 per frame and switches off 28 past popupStartY,
                        // after 14 frames.
                        if (popupActive) {
                            popupY += 2;
                            if (popupY >= popupStartY + 28) {
                                popupActive = false;
                            }
                        }
                        // jumpState 0 waits up to 1000 for the jump key, 1 swings, and 2 is a 500
                        // pause that leads back to 0.
                        switch (jumpState) {
                            case 0:
                                if (phaseTime >= 1000L) {
                                    phaseTime = 0L;
                                    jumpState = 2;
                                    break;
                                }
                                // Autoplay jumps every 20 calls and pauses on other multiples of
                                // 30. From call 150 on, it keeps setting bonusUnlocked.
                                if (autoMode) {
                                    if (scoreTotal >= 150) {
                                        bonusUnlocked = true;
                                    }
                                    if (scoreTotal % 20 == 0) {
                                        jumperSprite.reset();
                                        jumperSprite.setSheet(sheets[37]);
                                        jumperSprite.setAnimation(1, 1);
                                        jumperSprite.setPosition(facingLeft ? param(11) : param(10), param(9));
                                        facingLeft = !facingLeft;
                                        phaseTime = 0L;
                                        jumpState = 1;
                                        jumps++;
                                        setProgress(jumps * 100 / (1 + jumpsPerLevel * param(3)));
                                        if (jumps > jumpsPerLevel * param(3) + 1) {
                                            jumps = jumpsPerLevel * param(3) + 1;
                                        }
                                        break;
                                    }
                                    if (scoreTotal % 30 == 0) {
                                        phaseTime = 0L;
                                        jumpState = 2;
                                    }
                                    break;
                                }
                                // The jump key alternates with the side the jumper is facing.
                                if (facingLeft && ResourceLoader.isPressed(4) || !facingLeft && ResourceLoader.isPressed(3)) {
                                    // A jump restarts the jumper on sheet 37, playing animation 1
                                    // once at its side's start point: param(11) facing left,
                                    // param(10) otherwise, y param(9). It flips the side and
                                    // counts the jump. Progress is jumps * 100 / (1 +
                                    // jumpsPerLevel * param(3)), and jumps is capped at that
                                    // divisor.
                                    jumperSprite.reset();
                                    jumperSprite.setSheet(sheets[37]);
                                    jumperSprite.setAnimation(1, 1);
                                    jumperSprite.setPosition(facingLeft ? param(11) : param(10), param(9));
                                    facingLeft = !facingLeft;
                                    phaseTime = 0L;
                                    jumpState = 1;
                                    jumps++;
                                    setProgress(jumps * 100 / (1 + jumpsPerLevel * param(3)));
                                    if (jumps > jumpsPerLevel * param(3) + 1) {
                                        jumps = jumpsPerLevel * param(3) + 1;
                                    }
                                    break;
                                }
                                // Any other key press, meaning a lastKeyCode of 0 or more, leads
                                // to the pause instead of a jump.
                                if (ResourceLoader.lastKeyCode() >= 0) {
                                    phaseTime = 0L;
                                    jumpState = 2;
                                }
                                break;
                            case 1:
                                // The popup starts when the swing crosses the middle of the
                                // display between two frames while facingLeft is false.
                                if (previousSwing <= ResourceLoader.displayWidth / 2 && swing > ResourceLoader.displayWidth / 2 && !facingLeft) {
                                    popupActive = true;
                                    popupX = viewHeight / 2;
                                    popupY = popupStartY;
                                }
                                previousSwing = swing = ResourceLoader.displayWidth * (int) phaseTime / 1200;
                                // swing scales the display width by phaseTime over a period that
                                // shrinks by 120 per completed group of jumps: (jumps /
                                // jumpsPerLevel << 3) * 15. Example: two completed groups give 800
                                // - 240 = 560. Facing left mirrors the value.
                                swing = ResourceLoader.displayWidth * (int) phaseTime / (800 - (jumps / jumpsPerLevel << 3) * 15);
                                if (facingLeft) {
                                    swing = ResourceLoader.displayWidth - swing;
                                }
                                // While swing stays within 0..displayWidth, the swing continues.
                                // Once it leaves that range, it is snapped to a multiple of
                                // displayWidth and phaseTime is set to 500, so the state 2 pause
                                // ends on its next check.
                                if (swing >= 0 && swing <= ResourceLoader.displayWidth) {
                                    break;
                                }
                                swing = ResourceLoader.displayWidth * (swing / ResourceLoader.displayWidth);
                                phaseTime = 500L;
                                jumpState = 2;
                                break;
                            case 2:
                                if (phaseTime >= 500L) {
                                    jumpState = 0;
                                    phaseTime = 0L;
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
                    int column = ResourceLoader.fromFixed(scrollPos);
                    boolean done;
                    if (trackLength - column <= 0) {
                        done = true;
                    } else {
                        if (autoMode) {
                            if (scoreTotal == 150) {
                                bonusUnlocked = true;
                            }
                            // Autoplay steers towards the centre of the gap.
                            if (ResourceLoader.fromFixed(playerY) + playerOffset < trackPoints[(column << 1) + 1] - (gapSize >> 1)) {
                                // The player moves by moveSpeed per call: down while its top
                                // (shown y + playerOffset) is above the gap's upper edge, up
                                // otherwise. It stays within 162 - playerOffset at the top and 196
                                // - playerOffset - playerHeight at the bottom.
                                moving = true;
                                if (playerY < ResourceLoader.toFixed(196 - playerOffset - playerHeight)) {
                                    playerY += moveSpeed;
                                }
                            } else {
                                moving = true;
                                if (playerY > ResourceLoader.toFixed(162 - playerOffset)) {
                                    playerY -= moveSpeed;
                                }
                            }
                        } else {
                            // Keys 14 or 2 move down and 8 or 1 move up, and each press sets
                            // moving. This method only sets moving and never clears it.
                            if (ResourceLoader.isPressed(14) || ResourceLoader.isPressed(2)) {
                                moving = true;
                                if (playerY < ResourceLoader.toFixed(196 - playerOffset - playerHeight)) {
                                    playerY += moveSpeed;
                                }
                            }
                            if (ResourceLoader.isPressed(8) || ResourceLoader.isPressed(1)) {
                                moving = true;
                                if (playerY > ResourceLoader.toFixed(162 - playerOffset)) {
                                    playerY -= moveSpeed;
                                }
                            }
                        }
                        // While moving, each call adds scrollSpeed to scrollPos, and the track
                        // animation steps through trackAnimCount stages of trackLength /
                        // trackAnimCount columns each.
                        if (moving) {
                            setObjectY(playerObject, playerY);
                            trackSprite.update(1);
                            if (trackLength - column > 0) {
                                scrollPos += scrollSpeed;
                            }
                            trackSprite.setAnimation(trackAnimBase + column / (trackLength / trackAnimCount), -1);
                            int shownY = ResourceLoader.fromFixed(playerY);
                            perfectPass = false;
                            // Scoring runs once per newly entered column. The player overlaps the
                            // gap when its span, from shown y + playerOffset down playerHeight
                            // pixels, crosses the gap's edges.
                            if (lastColumn != column) {
                                if (shownY + playerOffset + playerHeight > trackPoints[(column << 1) + 1] - (gapSize >> 1)
                                        && shownY + playerOffset < trackPoints[(column << 1) + 1] + (gapSize >> 1)) {
                                    playerSprite.setAnimation(-1, -1);
                                    setProgress(trackProgress());
                                    trailGraphics.setColor(trailColor);
                                    if (column - trailOffset >= 0) {
                                        // Paint the overlap between the player and the gap onto the trail.
                                        int left = trackLength - column + trailOffset;
                                        // The rectangle spans from trackLength - column to
                                        // trackLength - lastColumn (both shifted by trailOffset),
                                        // so its width is the number of columns advanced.
                                        // Vertically it covers the overlap of player and gap,
                                        // shifted by -179 + 17. coveredArea adds exactly its area.
                                        int top = ResourceLoader.max(shownY + playerOffset, trackPoints[(column - trailOffset << 1) + 1] - (gapSize >> 1))
                                                - 179 + 17;
                                        int right = trackLength - lastColumn + trailOffset;
                                        int bottom = ResourceLoader.min(shownY + playerOffset + playerHeight,
                                                trackPoints[(column - trailOffset << 1) + 1] + (gapSize >> 1)) - 179 + 17 + 1;
                                        trailGraphics.fillRect(left, top, right - left, bottom - top);
                                        coveredArea += (bottom - top) * (column - lastColumn);
                                        // At most every 2000 ms, the overlap thickness is graded
                                        // against playerHeight. Below a fifth gives 17, strictly
                                        // between a fifth and four fifths gives 23, and anything
                                        // else gives 22 with perfectPass and the spark. Example
                                        // with playerHeight 20: 3 gives 17, 10 gives 23, and
                                        // exactly 4 or 18 gives 22.
                                        if (ResourceLoader.systemTime() - lastFeedbackTime > 2000L) {
                                            if (bottom - top < playerHeight / 5) {
                                                showFeedback(17, 500);
                                                placeFeedback(125, 110);
                                                missStreak = 0;
                                            } else if (bottom - top > playerHeight / 5 && bottom - top < (playerHeight << 2) / 5) {
                                                showFeedback(23, 500);
                                                placeFeedback(125, 110);
                                                missStreak = 0;
                                            } else {
                                                showFeedback(22, 500);
                                                placeFeedback(125, 110);
                                                missStreak = 0;
                                                perfectPass = true;
                                                sparkSprite.setAnimation(sparkAnim, -1);
                                                sparkSprite.update(1);
                                            }
                                            lastFeedbackTime = ResourceLoader.systemTime();
                                        }
                                    }
                                } else {
                                    // Missing the gap shows feedback 17 at most every 2000 ms and
                                    // switches the player sprite to animation 8 at its current
                                    // position.
                                    if (ResourceLoader.systemTime() - lastFeedbackTime > 2000L) {
                                        showFeedback(17, 500);
                                        placeFeedback(125, 110);
                                        missStreak = 0;
                                        lastFeedbackTime = ResourceLoader.systemTime();
                                    }
                                    playerSprite.setPosition(playerX, shownY);
                                    playerSprite.setAnimation(8, -1);
                                    playerSprite.update(1);
                                }
                                lastColumn = column;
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
                    int delta = (int) ResourceLoader.elapsedClock() - lastClock;
                    lastClock = (int) ResourceLoader.elapsedClock();
                    blinkTime += delta;
                    boolean done;
                    carry: {
                        if (isTimeUp()) {
                            done = true;
                        } else {
                            // blinkFrame alternates between param(21) and param(21) - 2 every 200
                            // of blinkTime.
                            if (blinkTime / 200 % 2 == 1) {
                                blinkFrame = param(21) - 2;
                            } else if (blinkTime / 200 % 2 == 0) {
                                blinkFrame = param(21);
                            }
                            switch (carryState) {
                                case 0:
                                    {
                                        if (!autoMode) {
                                            updateMovement(true);
                                        }
                                        carryTimer += delta;
                                        int handIndex;
                                        // handIndex cycles 0, 1 every 200 of carryTimer and wraps
                                        // back to 0.
                                        if ((handIndex = 0 + carryTimer / 200) >= 2) {
                                            carryTimer = 0;
                                            handIndex = 0;
                                        }
                                        // Objects have a fixed stride: offsets 1 and 2 hold x and
                                        // y in fixed point, 3 the sheet index and 4 the frame.
                                        // getBounds turns these into a box in bounds, read back as
                                        // left, top, right, bottom. pieceOrder is read in steps of
                                        // four entries.
                                        focusObject = findObject(pieceOrder[pieceIndex << 2]);
                                        int sheetIndex = objects[focusObject + 3];
                                        int frame = objects[focusObject + 4];
                                        int objectX = ResourceLoader.fromFixed(objects[focusObject + 1]);
                                        int objectY = ResourceLoader.fromFixed(objects[focusObject + 2]);
                                        int pointX = ResourceLoader.fromFixed(posX);
                                        int pointY = ResourceLoader.fromFixed(posY);
                                        sheets[sheetIndex].getBounds(bounds, frame, objectX, objectY, 0);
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
                                            handFrame = handFrames[handIndex];
                                            if (autoMode) {
                                                objects[focusObject + 1] = posX;
                                                objects[focusObject + 2] = posY;
                                                handFrame = handFrames[1];
                                                heldObject = focusObject;
                                                blinkTime = 0;
                                                carryState = 1;
                                                break;
                                            }
                                            if (ResourceLoader.isPressed(5)) {
                                                objects[focusObject + 1] = posX;
                                                objects[focusObject + 2] = posY;
                                                handFrame = handFrames[1];
                                                heldObject = focusObject;
                                                blinkTime = 0;
                                                carryState = 1;
                                                setFocusArea(false, param(5), param(6), focusWidth, param(8));
                                            }
                                            break;
                                        }
                                        handFrame = handFrames[0];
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
                                        objects[heldObject + 1] = posX;
                                        objects[heldObject + 2] = posY;
                                        focusObject = findObject(slotPieces[1]);
                                        int sheetIndex = objects[focusObject + 3];
                                        int frame = objects[focusObject + 4];
                                        int objectX = ResourceLoader.fromFixed(objects[focusObject + 1]);
                                        int objectY = ResourceLoader.fromFixed(objects[focusObject + 2]);
                                        int pointX = ResourceLoader.fromFixed(posX);
                                        int pointY = ResourceLoader.fromFixed(posY);
                                        sheets[sheetIndex].getBounds(bounds, frame, objectX, objectY, 0);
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
                                            velocityX = 0;
                                            velocityY = 0;
                                            updateMovement(true);
                                            if (scoreTotal % 10 == 0 && containsPoint(bounds, pointX, pointY)) {
                                                objects[heldObject + 1] = ResourceLoader.toFixed(dropPointX);
                                                objects[heldObject + 2] = ResourceLoader.toFixed(dropPointY);
                                                objects[heldObject + 6] = 0;
                                                blinkTime = 0;
                                                carryState = 2;
                                            }
                                            break;
                                        }
                                        if (containsPoint(bounds, pointX, pointY) && ResourceLoader.isPressed(5)) {
                                            objects[heldObject + 1] = ResourceLoader.toFixed(dropPointX);
                                            objects[heldObject + 2] = ResourceLoader.toFixed(dropPointY);
                                            objects[heldObject + 6] = 0;
                                            blinkTime = 0;
                                            carryState = 2;
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        if (!autoMode) {
                                            updateMovement(true);
                                        }
                                        handSprite.update(1);
                                        int sheetIndex = objects[focusObject + 3];
                                        int frame = objects[focusObject + 4];
                                        int objectX = ResourceLoader.fromFixed(objects[focusObject + 1]);
                                        int objectY = ResourceLoader.fromFixed(objects[focusObject + 2]);
                                        int pointX = ResourceLoader.fromFixed(posX);
                                        int pointY = ResourceLoader.fromFixed(posY);
                                        sheets[sheetIndex].getBounds(bounds, frame, objectX, objectY, 0);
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
                                                objects[heldObject + 2] = ResourceLoader.toFixed(dropPointY);
                                                posX = ResourceLoader.toFixed(dropPointX);
                                                posY = ResourceLoader.toFixed(dropPointY);
                                                if (scoreTotal % 10 == 0) {
                                                    if (nudgeCount < nudgeLimit) {
                                                        nudgeCount++;
                                                        objects[heldObject + 2] = ResourceLoader.toFixed(dropPointY + (nudgeCount << 1));
                                                        posX = ResourceLoader.toFixed(dropPointX + (nudgeCount << 1));
                                                        posY = ResourceLoader.toFixed(dropPointY + (nudgeCount << 1));
                                                        break;
                                                    }
                                                    reverseX = false;
                                                    nudgeCount = 0;
                                                    objects[heldObject + 1] = posX;
                                                    objects[heldObject + 2] = posY;
                                                    // Placement writes 7 to offset 5 in variant 1 and 1
                                                    // otherwise, and 2 + pieceCount - 1 - pieceIndex to
                                                    // offset 6. Pieces placed later have a lower
                                                    // pieceIndex and get higher values: with pieceCount
                                                    // 3, index 2 gets 2 and index 0 gets 4.
                                                    if (variantOf(levelId) == 1) {
                                                        objects[heldObject + 5] = 7;
                                                    } else {
                                                        objects[heldObject + 5] = 1;
                                                    }
                                                    objects[heldObject + 6] = 2 + pieceCount - 1 - pieceIndex;
                                                    blinkTime = 0;
                                                    carryState = 3;
                                                    setFocusArea(false, param(5), param(6), param(7), param(8));
                                                }
                                                break;
                                            }
                                            objects[heldObject + 2] = ResourceLoader.toFixed(dropPointY);
                                            posX = ResourceLoader.toFixed(dropPointX);
                                            posY = ResourceLoader.toFixed(dropPointY);
                                            if (ResourceLoader.isHeld(5)) {
                                                if (nudgeCount < nudgeLimit) {
                                                    nudgeCount++;
                                                    objects[heldObject + 2] = ResourceLoader.toFixed(dropPointY + (nudgeCount << 1));
                                                    posX = ResourceLoader.toFixed(dropPointX + (nudgeCount << 1));
                                                    posY = ResourceLoader.toFixed(dropPointY + (nudgeCount << 1));
                                                    break;
                                                }
                                                nudgeCount = 0;
                                                objects[heldObject + 1] = posX;
                                                objects[heldObject + 2] = posY;
                                                if (variantOf(levelId) == 1) {
                                                    objects[heldObject + 5] = 7;
                                                } else {
                                                    objects[heldObject + 5] = 1;
                                                }
                                                objects[heldObject + 6] = 2 + pieceCount - 1 - pieceIndex;
                                                blinkTime = 0;
                                                carryState = 3;
                                                setFocusArea(false, param(5), param(6), param(7), param(8));
                                            }
                                        }
                                        break;
                                    }
                                case 3:
                                    {
                                        if (!autoMode) {
                                            updateMovement(true);
                                        }
                                        objects[heldObject + 1] = posX;
                                        objects[heldObject + 2] = posY;
                                        focusObject = findObject(slotPieces[2]);
                                        int sheetIndex = objects[focusObject + 3];
                                        int frame = objects[focusObject + 4];
                                        int objectX = ResourceLoader.fromFixed(objects[focusObject + 1]);
                                        int objectY = ResourceLoader.fromFixed(objects[focusObject + 2]);
                                        int pointX = ResourceLoader.fromFixed(posX);
                                        int pointY = ResourceLoader.fromFixed(posY);
                                        sheets[sheetIndex].getBounds(bounds, frame, objectX, objectY, 0);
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
                                                objects[heldObject + 1] = ResourceLoader.toFixed(pieceHomeX[pieceIndex]);
                                                objects[heldObject + 2] = ResourceLoader.toFixed(pieceHomeY[pieceIndex]);
                                                carryTimer = 0;
                                                carryState = 4;
                                                lastClock = (int) ResourceLoader.elapsedClock();
                                            }
                                            break;
                                        }
                                        // Dropping on the third target puts the piece back at its
                                        // home point and moves to the next lower pieceIndex. After
                                        // index 0, the game goes to state 4 with carryTimer and
                                        // lastClock reset. Autoplay goes to state 4 directly.
                                        if (containsPoint(bounds, pointX, pointY) && ResourceLoader.isPressed(5)) {
                                            objects[heldObject + 1] = ResourceLoader.toFixed(pieceHomeX[pieceIndex]);
                                            objects[heldObject + 2] = ResourceLoader.toFixed(pieceHomeY[pieceIndex]);
                                            if (--pieceIndex >= 0) {
                                                carryState = 0;
                                                blinkTime = 0;
                                                break;
                                            }
                                            pieceIndex = 0;
                                            carryTimer = 0;
                                            carryState = 4;
                                            lastClock = (int) ResourceLoader.elapsedClock();
                                        }
                                        break;
                                    }
                                case 4:
                                    // pieceIndex is held at -1 during the wait, so progress reads
                                    // pieceCount. It is restored to 0 when the game ends after
                                    // 1000.
                                    pieceIndex = -1;
                                    carryTimer += delta;
                                    if (carryTimer >= 1000) {
                                        pieceIndex = 0;
                                        done = true;
                                        break carry;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Progress counts pieces done: with pieceCount 3, pieceIndex 2 reads 0
                            // and pieceIndex 0 reads 2.
                            setProgress(pieceCount - pieceIndex - 1);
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
}
