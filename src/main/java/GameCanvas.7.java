/*
 * Runs one frame of whichever minigame minigameId selects and reports whether that minigame has
 * ended. Each frame first advances the play clock: currentTime is turned into elapsed and
 * playTime, and an optional time limit is checked. One case then steps its own state machine, such
 * as stackState, throwState, sortState, pickState or serveState, using key polls, the 24.8
 * fixed-point pointer and the shared object table. Every case stores its verdict in gameFinished,
 * and that flag is what the method returns.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private int[] buffer;
    private int[] table;
    private int[] values;
    private int[] offsets;
    private int[] indices;
    private int[] lookup;
    private int mode;
    private int step;
    private int[] params;
    private int[] layout;
    private String message;
    private int counter;
    private int width;
    private long startTime;
    private int height;
    private int originX;
    private int originY;
    private int cursor;
    private int selection;
    private boolean busy;
    private boolean shown;
    private static int[] sharedTable;
    private static int[] sharedValues;
    private boolean loaded;
    private static int sharedState;
    private int gameState;
    private int frame;
    private int currentLevel;
    private static boolean enabled;
    private static boolean active;
    private static boolean ready;
    private int timer;
    private int stage;
    private int[] queue;
    /**
     * Play-time budget in milliseconds; -1 turns the check off, otherwise playTime is pinned to
     * this value and timeoutFail is set once it is reached.
     */
    private int timeFailLimit;
    /**
     * Milliseconds added to playTime during the current frame; it is forced to 0 after a timeout,
     * so countdowns that subtract it, such as sparkleTimers, stop moving.
     */
    private int elapsed;
    /**
     * Accumulated play time in milliseconds, used as the clock for key repeats, phases, beats and
     * pauses in every minigame; it stops growing once timeoutFail is set.
     */
    private int playTime;
    /**
     * Value of currentTime at the previous frame; its difference to currentTime becomes elapsed,
     * so a stale value makes the next frame count the whole gap.
     */
    private long lastTime;
    /**
     * Set once playTime reaches timeFailLimit; after that the clock is no longer read and elapsed
     * stays 0 on every frame.
     */
    private boolean timeoutFail;
    private String caption;
    private int delay;
    private int index;
    private int dropX;
    private int dropY;
    private int total;
    private String[] lines;
    private String title;
    /**
     * Sticky result: once true, updateMinigame returns true without running any minigame code or
     * advancing the clock.
     */
    private boolean gameFinished;
    /**
     * Chooses the case in updateMinigame; an id without a case falls to the default branch and
     * never sets gameFinished there.
     */
    private int minigameId;
    // Pointer position and velocity, in 24.8 fixed point.
    private int pointerX;
    private int pointerY;
    private int pointerVelocityX;
    private int pointerVelocityY;
    /**
     * Amount taken off pointerVelocityY per frame when no lift key is held; the sorting game sets
     * it to 256, which is one whole pixel per frame.
     */
    private int pointerDeceleration;
    /**
     * Added to a nonzero pointerVelocityY while a lift key is held; its sign also picks the sign
     * of the starting speed.
     */
    private int pointerAcceleration;
    /**
     * Speed given to a resting pointer on the first held frame, signed like pointerAcceleration.
     */
    private int pointerStartSpeed;
    /**
     * Cap on the size of pointerVelocityY while accelerating, applied in both directions.
     */
    private int pointerMaxSpeed;
    /**
     * Three ints per sparkle (x, y, animation step), five sparkles per placed item, so item k owns
     * the entries (k*5+s)*3 for s from 0 to 4; a step of -1 marks a sparkle that has not been
     * placed yet.
     */
    private int[] sparkles;
    private boolean timerFlag;
    private int distance;
    private int speedLevel;
    // Object table; each entry links to its previous (+7) and next (+8) entry in drawing order.
    private int[] objectData;
    /**
     * Head of the linked drawing order kept in objectData; it changes when the first entry is
     * unlinked.
     */
    private int firstObject;
    /**
     * Counts stacking rounds: it is raised when a slide-in ends and when a pick has settled, and
     * it is passed to setScore on every frame.
     */
    private int roundCount;
    /**
     * Rounds still available in the stacking game; while more than one is left, a full arrangement
     * falls away and a new round starts instead of ending the game.
     */
    private int attemptsLeft;
    private boolean controlEnabled;
    private boolean cursorVisible;
    private Animation mover;
    /**
     * Stacking phase: 0 slide-in, 1 aim and pick, 2 start the drop, 3 wait for the shift
     * animation, 4 settle and check, 5 hand over to the fall-away, 6 falling away.
     */
    private int stackState;
    /**
     * currentTime when the slide-in of state 0 began; the slide lasts 1000 ms.
     */
    private long stateStartTime;
    /**
     * currentTime when the fall-away of state 6 began; it also lasts 1000 ms.
     */
    private long fallStartTime;
    /**
     * Pixel offsets applied to the stack, animated by the slide-in and the fall-away phases.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Horizontal mover position, stepped by 2 per frame and clamped to 0..128; it is static, so it
     * keeps its value from one canvas to the next.
     */
    private static int moverX;
    /**
     * When set, the settle step moves slots by 4 and switches them to shiftedFrame.
     */
    private static boolean alignSlots;
    /**
     * Together with alignSlots, switches every slot to shiftedFrame at once instead of only the
     * picked one.
     */
    private static boolean alignAll;
    /**
     * Screen x that the slot offsets in slots are measured from.
     */
    private int slotBaseX;
    private int fallDistance;
    // Five values per slot: x offset, ?, frame, ?, state (-1 once taken).
    private int[] slots;
    /**
     * Number of five-int records in slots.
     */
    private int slotCount;
    private int idleFrame;
    private int shiftedFrame;
    /**
     * Largest horizontal distance, in pixels, between the mover and a slot offset that still
     * counts as a pick.
     */
    private int maxPickDistance;
    /**
     * Index of the slot chosen in state 1; the later stacking states read it.
     */
    private int pickedSlot;
    private Animation tool;
    private Animation toolEffect;
    private int gridX;
    private int gridY;
    private int cellWidth;
    private int cellHeight;
    private int gridColumns;
    private int gridRows;
    /**
     * Level of each grid cell in the tool game; -2 marks a cell that can never be worked, and any
     * other value climbs by one per hit while it stays below 18.
     */
    private int[] cellLevels;
    /**
     * Object ids whose frame moves forward together with the matching cellLevels entry.
     */
    private int[] cellObjects;
    /**
     * Toggled by a press of key 5; only an active tool works the cell under the pointer.
     */
    private boolean toolActive;
    private int progress;
    /**
     * Bar shake offset in pixels, kept between -10 and 0 by the tool game.
     */
    private int barOffset;
    /**
     * Recoil counter of the tool game: it is reset to -10 when a miss completes the bar's return
     * and raised by 3 per hit until it reaches 0.
     */
    private int barRecoil;
    /**
     * Player lane in the beat game, kept within 0..2.
     */
    private int lane;
    /**
     * playTime of the last move to the left; a held key moves again only after a further 500 ms.
     */
    private int leftRepeatTime;
    private int rightRepeatTime;
    /**
     * Set when health falls to the lowest threshold; from then on every frame of the beat game
     * reports finished.
     */
    private boolean healthDepleted;
    private Animation sceneAnimation;
    private Animation[] jitterAnimations;
    /**
     * Current state of each indicator, 0 or 1; the indicator's animation is restarted only when
     * this state changes.
     */
    private int[] indicatorStates;
    private Animation[] indicators;
    private Animation idleAnimation;
    /**
     * The beat game animates its scene and jitter sprites only when this is 2.
     */
    private static int graphicsLevel;
    /**
     * Percent thresholds for notes hit; an indicator switches to state 0 once the hit percent
     * reaches its threshold.
     */
    private int[] hitThresholds;
    /**
     * Health limits ordered from high to low; the last entry is the floor that health is clamped
     * to and at which healthDepleted is set.
     */
    private int[] healthThresholds;
    /**
     * Spin angle in 24.8 fixed-point degrees; each time it passes 360 degrees it is wrapped back
     * and a lap is counted.
     */
    private int angle;
    private int spinSpeed;
    /**
     * Angle at which the runner animation steps one frame; it moves forward by maxSpin each time
     * it is passed.
     */
    private int nextFrameAngle;
    /**
     * Angle that the current spin burst runs to, set one spinStep past the angle at the moment of
     * the press.
     */
    private int targetAngle;
    /**
     * Remembers a single press made during a burst, so the next burst starts as soon as the
     * current target is reached.
     */
    private boolean pressQueued;
    /**
     * 0 while the spinner coasts, 1 while a burst toward targetAngle is under way.
     */
    private int spinState;
    private int laps;
    private int lastPressTime;
    private Animation runner;
    /**
     * Runner distance in 24.8 fixed point; each alternating press adds 20 pixels, and the race
     * ends at 500 pixels.
     */
    private int runPosition;
    /**
     * Key code of the last press that counted, 3 or 4; a new press counts only if it uses the
     * other direction.
     */
    private int lastKey;
    private int pressCount;
    private int runnerStage;
    private int[] runnerAnimations;
    private int spinAcceleration;
    private int spinDeceleration;
    private int spinStartSpeed;
    private int maxSpin;
    private int speedThreshold;
    /**
     * Angle added per counted press to the burst target, in the same 24.8 degrees as angle.
     */
    private int spinStep;
    /**
     * Throw phase: 0 charging, 1 draining the charge, 2 in flight, 3 miss animation, 4 hit
     * animation, 5 pause before the next throw, 6 done.
     */
    private int throwState;
    private int successCount;
    private int throwCount;
    /**
     * Throws allowed; a finished miss animation ends the game once throwCount reaches this value.
     */
    private int maxThrows;
    /**
     * Successes needed; a finished hit animation ends the game once successCount reaches this
     * value.
     */
    private int requiredSuccesses;
    private boolean showChargeHint;
    private Animation ball;
    /**
     * Distance still to cover; it is reset to 8 between throws, and a throw resolves once it drops
     * to 2 or below.
     */
    private int remainingDistance;
    /**
     * Distance taken off remainingDistance when the charge runs out, chosen from powerLevels.
     */
    private int throwPower;
    /**
     * Throw charge in 0..256: it grows by 20 per held frame and shrinks by chargeDrain per frame
     * after release.
     */
    private int charge;
    /**
     * Drain applied per frame in state 1; it starts at 10, rises by 20 each frame while below 64,
     * and is then held at 64.
     */
    private int chargeDrain;
    /**
     * Peak of the flight arc, halfway between x 64 and the landing x and raised by a third of
     * their horizontal gap.
     */
    private int arcPeakX;
    private int arcPeakY;
    private int landingX;
    private int landingY;
    /**
     * Flight progress in steps of 1/256 over the 500 ms flight, running from 0 to 256.
     */
    private int flightProgress;
    private int phaseStartTime;
    private int scoreObject;
    /**
     * Power for each charge band; charge divided by 256/length selects an index, clamped to the
     * last entry.
     */
    private final int[] powerLevels;
    private int actionCue;
    private int[] binIds;
    /**
     * Item ids held in each bin, with -1 for an empty place; higher indices lie on top and are
     * tested first when picking.
     */
    private int[][] binContents;
    /**
     * Drop area given as left, top, right, bottom in pixels.
     */
    private int[] targetRect;
    /**
     * Screen bounds of the held item, rebuilt on each frame of sortState 2 and tested against
     * targetRect.
     */
    private int[] heldRect;
    /**
     * Object ids that take on the look of each delivered item, indexed by placedCount.
     */
    private int[] placedObjects;
    private int[] requiredItems;
    /**
     * Remaining sparkle time per placed item in milliseconds; it is counted down by elapsed, and
     * when it runs out that item's five sparkles are reset to -1.
     */
    private int[] sparkleTimers;
    private int[] placedX;
    private int[] placedY;
    private int[] placedSlots;
    private int placedCount;
    private int[] companionObjects;
    /**
     * 0 means a dropped item is split into two objects and then lifted with keys 2 and 14; 1 means
     * the item is placed directly at the pointer.
     */
    private int sortMode;
    private int hoveredBin;
    private int heldObject;
    private int heldCompanion;
    /**
     * Sorting phase: 0 waiting to start, 1 choosing from a bin, 2 carrying, 3 lifting in sortMode
     * 0.
     */
    private int sortState;
    /**
     * Object slot of the last item placed in sortMode 1, or -1; the next placed item is linked
     * directly after it in the drawing order.
     */
    private static int lastPlaced;
    /**
     * For choice k, choiceData[k] is its sprite index and choiceData[k + 3*choiceCount] is the
     * animation to play.
     */
    private int[] choiceData;
    private int choiceCount;
    private int hoveredChoice;
    private int[] choiceX;
    private Animation choiceAnimation;
    private int[] choiceCounts;
    /**
     * Pick phase: 0 waiting for gameState 3, 1 a 6000 ms lead-in, 2 choosing, 3 playing the chosen
     * animation, 4 done.
     */
    private int pickState;
    /**
     * Picks remaining; the game ends once the animation of the last pick finishes.
     */
    private int picksLeft;
    private int customerCount;
    private int maxActive;
    /**
     * Serving phase: 0 setup, 1 waiting for service, 2 customer walking to its slot, 3 served item
     * moving to its goal, 5 walking into the queue spot, 6 queue mode used by variant 5.
     */
    private int serveState;
    /**
     * Index of the newest customer, -1 before the first; customers enter in index order.
     */
    private int lastSpawned;
    private int selected;
    private int moveDx;
    private int moveDy;
    private int[] itemX;
    private int[] itemY;
    private int[] itemResults;
    private int servedCount;
    private long lastTick;
    /**
     * Real milliseconds since the last tick or action; it drives spawning after 1500 ms and the
     * impatience ticks.
     */
    private int tickAccumulator;
    private boolean[] waiting;
    private boolean[] queued;
    private boolean[] served;
    /**
     * Impatience of each customer, raised on 4000 ms ticks (2000 ms ticks in queue mode) and
     * copied into itemResults when the customer is served.
     */
    private int[] waitLevels;
    private long[] spawnTimes;
    private Animation counterAnimation;
    private Animation clerkAnimation;
    private Animation[] itemAnimations;
    // Pairs of (lane, length in beats).
    private int[] notes;
    private int currentBeat;
    /**
     * Beats per timeUnit milliseconds of play time; together they turn playTime into a beat
     * number.
     */
    private int beatsPerUnit;
    private int timeUnit;
    private int correctCount;
    private int missedCount;
    private int totalCount;
    private int noteCount;
    /**
     * Record buffer for runs of missed notes; the entry at segmentIndex+2 is compared with a
     * note's lane to decide whether the open run continues.
     */
    private int[] segments;
    private int segmentIndex;
    private int lastBeatTime;
    /**
     * False while a run of missed notes is open.
     */
    private boolean segmentClosed;
    /**
     * Beat at which notes[noteIndex] starts; noteIndex and noteStart only move forward as beats
     * pass.
     */
    private int noteStart;
    private int noteIndex;
    private Animation[] noteEffects;
    /**
     * Ring index into noteEffects, so each new effect replaces the oldest slot.
     */
    private int effectIndex;
    private int lastEffectTime;
    private static SpriteFont[] sprites;
    private static Image cachedImage;
    /**
     * Raised whenever sorting changes an object's layer or its place in the drawing order.
     */
    private static boolean layoutChanged;
    /**
     * Frame timestamp in milliseconds; every clock in updateMinigame reads it, but the method
     * never writes it.
     */
    private static long currentTime;

    /**
     * Advances the active minigame by one frame.
     *
     * @return true once the minigame is over
     */
    private boolean updateMinigame(int delta) {
        // A finished game, or gameState 1, skips everything including the clock and reports true.
        if (!gameFinished && gameState != 1) {
            if (!timeoutFail) {
                // The time since the previous frame is added to playTime; for example currentTime
                // 10250 after 10210 gives elapsed 40.
                elapsed = (int) (currentTime - lastTime);
                playTime += elapsed;
                // On reaching the limit, playTime is pinned to it exactly, so a 30000 ms limit
                // overshot to 30016 reads 30000, and timeoutFail then freezes the clock.
                if (timeFailLimit != -1 && timeFailLimit - playTime <= 0) {
                    playTime = timeFailLimit;
                    timeoutFail = true;
                }
                lastTime = currentTime;
            } else {
                // With the clock frozen, countdowns that subtract elapsed no longer move.
                elapsed = 0;
            }
            switch (minigameId) {
                case 0:
                    {
                        // The score shows the round counter and is refreshed before any state
                        // changes this frame.
                        setScore(roundCount);
                        boolean finished;
                        // The decided block lets state 4 leave with finished true, while every
                        // other path reaches finished = false at the end.
                        decided: {
                            // A stop request ends the stacking game at once: the cursor is hidden
                            // and the state is parked at 5.
                            if (shouldStop()) {
                                controlEnabled = false;
                                cursorVisible = false;
                                stackState = 5;
                                finished = true;
                            } else {
                                // Cases that only break out of the switch (state 5, and state 4
                                // with attempts left) fall into the fall-away setup below; cases
                                // that break states skip it.
                                states: {
                                    switch (stackState) {
                                        case 0:
                                            {
                                                long now = currentTime;
                                                // The slide-in runs for 1000 ms; then control
                                                // returns and a new round is counted.
                                                if (now - stateStartTime > 1000L) {
                                                    offsetY = 0;
                                                    offsetX = 0;
                                                    stackState = 1;
                                                    controlEnabled = true;
                                                    cursorVisible = true;
                                                    roundCount++;
                                                    break states;
                                                }
                                                // Both offsets shrink linearly to zero; 250 ms in,
                                                // offsetY is 750*40/1000 = 30 and offsetX is
                                                // -750*30/1000 = -22, because integer division
                                                // truncates toward zero.
                                                offsetY = (1000 - (int) (now - stateStartTime)) * 40 / 1000;
                                                offsetX = -(1000 - (int) (now - stateStartTime)) * 30 / 1000;
                                                break states;
                                            }
                                        case 1:
                                            {
                                                boolean picked;
                                                // Key 5 tries a pick at the mover's current x;
                                                // without it, the left and right keys move the
                                                // mover.
                                                if (isKeyDown(5)) {
                                                    int x = mover.x;
                                                    playActionSound();
                                                    int relativeX = x - slotBaseX;
                                                    int nearest = 0;
                                                    // The scan starts at record 1 (index 5), so slot 0
                                                    // can never be the nearest, and the <= comparison
                                                    // lets the later of two equally near slots win.
                                                    int end = slotCount * 5;
                                                    int nearestDistance = maxPickDistance;
                                                    for (int k = 5; k < end - 1; k += 5) {
                                                        int dist = Math.abs(relativeX - slots[k]);
                                                        if (dist <= nearestDistance) {
                                                            nearest = k;
                                                            nearestDistance = dist;
                                                        }
                                                    }
                                                    // With slotBaseX 20, mover x 50, offsets 0, 28, 36
                                                    // and maxPickDistance 4, relativeX is 30 and index 5
                                                    // wins at distance 2; slot 0, the one before it, is
                                                    // marked -1 and pickedSlot becomes 1. The pick fails
                                                    // if no slot was in range or the previous slot is
                                                    // already taken.
                                                    if (nearest <= 0) {
                                                        picked = false;
                                                    } else {
                                                        int previous = nearest - 5;
                                                        if (slots[previous + 4] == -1) {
                                                            picked = false;
                                                        } else {
                                                            slots[previous + 4] = -1;
                                                            pickedSlot = nearest / 5;
                                                            picked = true;
                                                        }
                                                    }
                                                } else {
                                                    // Keys 3 and 10 move the mover left and keys 4 and
                                                    // 12 move it right, by 2 pixels per frame; the
                                                    // assignment inside each test moves the mover first
                                                    // and then clamps it to 0..128.
                                                    if (!isKeyDown(3) && !isKeyDown(10)) {
                                                        if ((isKeyDown(4) || isKeyDown(12)) && (moverX += 2) > 128) {
                                                            moverX = 128;
                                                        }
                                                    } else if ((moverX -= 2) < 0) {
                                                        moverX = 0;
                                                    }
                                                    // The mover's y stays at 88 while aiming.
                                                    mover.setPosition(moverX, 88);
                                                    picked = false;
                                                }
                                                if (picked) {
                                                    stackState = 2;
                                                    // The drop starts at the picked slot's offset, at
                                                    // the mover's current height.
                                                    dropX = slotBaseX + slots[pickedSlot * 5];
                                                    dropY = mover.y;
                                                }
                                                break states;
                                            }
                                        case 2:
                                            {
                                                // State 2 lasts a single frame: it places the mover
                                                // at the drop point and starts the shift animation
                                                // with true, and state 3 then polls it with false.
                                                mover.setPosition(dropX, dropY);
                                                stackState = 3;
                                                runShiftAnimation(true);
                                                break states;
                                            }
                                        case 3:
                                            // When the shift animation is done, the slots on one
                                            // side move by 2: with 8 slots and pickedSlot 3, slots
                                            // 0 to 2 move 2 to the left; with pickedSlot 5, slots
                                            // 5 to 7 move 2 to the right.
                                            if (runShiftAnimation(false)) {
                                                if (pickedSlot < slotCount >> 1) {
                                                    for (int k = 0; k < pickedSlot; k++) {
                                                        slots[k * 5] -= 2;
                                                    }
                                                } else {
                                                    for (int k = pickedSlot; k < slotCount; k++) {
                                                        slots[k * 5] += 2;
                                                    }
                                                }
                                                roundCount++;
                                                stackState = 4;
                                            }
                                            break states;
                                        case 4:
                                            // State 4 goes back to aiming as soon as it meets a
                                            // slot that is not yet taken; the settle step below
                                            // runs only when every slot is taken.
                                            for (int k = 0; k < slotCount; k++) {
                                                if (slots[k * 5 + 4] != -1) {
                                                    if (alignSlots) {
                                                        for (int j = slotCount - 1; j >= k
                                                                && slots[(j - 1) * 5 + 4] == -1; j--) {
                                                            if (slots[j * 5 + 2] != shiftedFrame
                                                                    && slots[k * 5 + 2] != idleFrame) {
                                                                slots[j * 5] += 4;
                                                                slots[j * 5 + 2] = shiftedFrame;
                                                            }
                                                        }
                                                    }
                                                    stackState = 1;
                                                    break states;
                                                }
                                                // While the scan passes taken slots, alignSlots
                                                // without alignAll resets any slot that shows
                                                // neither idleFrame nor shiftedFrame to idleFrame.
                                                if (alignSlots && !alignAll && slots[k * 5 + 2] != idleFrame
                                                        && slots[k * 5 + 2] != shiftedFrame) {
                                                    slots[k * 5 + 2] = idleFrame;
                                                }
                                            }
                                            // Once every slot is taken, only the picked slot moves
                                            // by 4 and switches to shiftedFrame, or, with
                                            // alignAll, every slot switches to shiftedFrame.
                                            if (alignSlots && !alignAll) {
                                                slots[pickedSlot * 5] += 4;
                                                slots[pickedSlot * 5 + 2] = shiftedFrame;
                                            } else if (alignSlots && alignAll) {
                                                for (int k = 0; k < slotCount; k++) {
                                                    slots[k * 5 + 2] = shiftedFrame;
                                                }
                                            }
                                            // With more than one attempt left, the arrangement
                                            // falls away and another round follows; on the last
                                            // attempt the game ends here.
                                            if (attemptsLeft > 1) {
                                                cursorVisible = false;
                                                stackState = 5;
                                                break;
                                            }
                                            finished = true;
                                            break decided;
                                        case 5:
                                            break;
                                        case 6:
                                            {
                                                // After 1000 ms of falling, resetRound rebuilds the
                                                // round and the slide-in restarts, which costs one
                                                // attempt.
                                                long now = currentTime;
                                                if (now - fallStartTime > 1000L) {
                                                    resetRound();
                                                    offsetX = 0;
                                                    stackState = 0;
                                                    stateStartTime = currentTime;
                                                    attemptsLeft--;
                                                    break states;
                                                }
                                                // The stack drops linearly; 500 ms in, with
                                                // fallDistance 80, offsetY is -40.
                                                offsetY = -(int) (now - fallStartTime) * fallDistance / 1000;
                                                break states;
                                            }
                                        default:
                                            break states;
                                    }
                                    // the stack falls away before the next round
                                    offsetY = -100;
                                    offsetX = 0;
                                    stackState = 6;
                                    fallStartTime = currentTime;
                                    // Control and the cursor stay off while the stack falls, so no
                                    // pick can happen.
                                    controlEnabled = false;
                                    cursorVisible = false;
                                }
                                finished = false;
                            }
                        }
                        gameFinished = finished;
                        break;
                    }
                case 1:
                    {
                        // Progress is read before the check, so the tool game also ends at 100
                        // without a stop request.
                        progress = getProgress();
                        boolean finished;
                        if (!shouldStop() && progress < 100) {
                            // The pointer moves before the toggle and the cell test, so a hit uses
                            // this frame's position.
                            updatePointer(true);
                            if (isKeyPressed(5)) {
                                toolActive = !toolActive;
                            }
                            boolean hit = false;
                            if (toolActive) {
                                int px = toPixels(pointerX);
                                int py = toPixels(pointerY);
                                int relativeX = px - gridX;
                                int relativeY = py - gridY;
                                // Only a pointer inside the gridColumns by gridRows area can hit a
                                // cell; the cell index is column plus row times gridColumns, for
                                // example relative (25, 10) with cells 20 by 16 gives column 1,
                                // row 0, cell 1.
                                if (relativeX >= 0 && relativeX < gridColumns * cellWidth
                                        && relativeY >= 0 && relativeY < gridRows * cellHeight) {
                                    int cell;
                                    // Cells 0, 4, 11, 23 and 29 are redirected to 5, 9, 10, 22 and
                                    // 28, so a hit on one of them works the neighbour instead.
                                    if ((cell = relativeX / cellWidth + relativeY / cellHeight * gridColumns) == 0) {
                                        cell = 5;
                                    } else if (cell == 4) {
                                        cell = 9;
                                    } else if (cell == 11) {
                                        cell = 10;
                                    } else if (cell == 23) {
                                        cell = 22;
                                    } else if (cell == 29) {
                                        cell = 28;
                                    }
                                    // A -2 cell is never hit; any other cell counts as a hit even
                                    // at its top level, but its level and object frame rise only
                                    // while the new level stays below 18.
                                    if (cellLevels[cell] == -2) {
                                        hit = false;
                                    } else {
                                        if (cellLevels[cell] + 1 < 18) {
                                            cellLevels[cell]++;
                                            int objectFrame = getObjectFrame(cellObjects[cell]);
                                            setObjectFrame(cellObjects[cell], objectFrame + 1);
                                        }
                                        hit = true;
                                    }
                                } else {
                                    hit = false;
                                }
                                // Animation 1 is set only if it is not already playing, so it does
                                // not restart every frame; an inactive tool shows animation 2.
                                if (tool.getAnimation() != 1) {
                                    tool.setAnimation(1, -1);
                                }
                            } else {
                                tool.setAnimation(2, -1);
                            }
                            // A hit holds barOffset at -10 and lets barRecoil climb by 3 toward 0;
                            // a miss lets barOffset climb -10, -7, -4, -1 and, when the next step
                            // would reach 0, resets both to -10.
                            if (hit) {
                                if (barRecoil < 0) {
                                    barOffset = -10;
                                    barRecoil += 3;
                                    if (barRecoil > 0) {
                                        barRecoil = 0;
                                    }
                                }
                            } else if (barOffset + 3 < 0) {
                                barOffset += 3;
                            } else {
                                barOffset = -10;
                                barRecoil = -10;
                            }
                            // The effect and tool animations each advance one step per frame while
                            // the game runs.
                            toolEffect.update(1);
                            tool.update(1);
                            finished = false;
                        } else {
                            finished = true;
                        }
                        gameFinished = finished;
                        break;
                    }
                case 6:
                    {
                        // At graphics level 2 the scene animates and each jitter sprite gets a
                        // fresh random position inside the randomInt ranges on every frame.
                        if (graphicsLevel == 2) {
                            sceneAnimation.update(1);
                            for (int k = 0; k < jitterAnimations.length; k++) {
                                int x = randomInt(46, 77);
                                int y = randomInt(57, 80);
                                jitterAnimations[k].setPosition(x, y);
                            }
                            // The idle animation is paused while gameState is 2.
                            if (gameState != 2 && gameState != 1) {
                                idleAnimation.update(1);
                            }
                        }
                        boolean moveRight = false;
                        boolean moveLeft = false;
                        // A fresh press moves at once and restarts the 500 ms repeat timer for its
                        // direction; keys 10 and 3 for left take priority over keys 12 and 4 for
                        // right.
                        if (!isKeyPressed(10) && !isKeyPressed(3)) {
                            if (isKeyPressed(12) || isKeyPressed(4)) {
                                rightRepeatTime = playTime;
                                moveRight = true;
                            }
                        } else {
                            leftRepeatTime = playTime;
                            moveLeft = true;
                        }
                        // held keys repeat every 500 ms
                        if (!isKeyDown(10) && !isKeyDown(3)) {
                            if (isKeyDown(12) || isKeyDown(4)) {
                                // After a press at playTime 1000, a held key moves again on the
                                // first frame past 1500 and then after each further 500 ms.
                                if (rightRepeatTime + 500 < playTime) {
                                    rightRepeatTime = playTime;
                                    moveRight = true;
                                }
                            }
                        } else {
                            if (leftRepeatTime + 500 < playTime) {
                                leftRepeatTime = playTime;
                                moveLeft = true;
                            }
                        }
                        // Left wins if both flags are set, and lane never leaves 0..2.
                        if (moveLeft) {
                            if (lane > 0) {
                                lane--;
                            }
                        } else if (moveRight && lane < 2) {
                            lane++;
                        }
                        boolean finished;
                        if (shouldStop()) {
                            finished = true;
                        } else if (healthDepleted) {
                            finished = true;
                        } else {
                            // The hit percent is the share of counted notes that were hit; for
                            // example 30 of 40 gives 75.
                            int percent = correctCount * 100 / totalCount;
                            int reached;
                            // reached is the first threshold the percent does not exceed;
                            // thresholds 20, 50, 80 with percent 75 give reached 2.
                            for (reached = 0; reached < hitThresholds.length && percent > hitThresholds[reached]; reached++) {}
                            if (reached < hitThresholds.length) {
                                playAlert();
                                // Each indicator whose hit threshold the percent has reached, and
                                // that is not in state 0 yet, switches to state 0 and restarts its
                                // animation.
                                for (int k = 0; k < indicatorStates.length; k++) {
                                    if (percent >= hitThresholds[k] && indicatorStates[k] != 0) {
                                        indicatorStates[k] = 0;
                                        indicators[k].setAnimation(0, -1);
                                    }
                                }
                            }
                            setScore(100 - getDamage());
                            // Health is 100 minus damage, raised to at least the last health
                            // threshold.
                            int health = 100 - getDamage();
                            int minHealth = healthThresholds[healthThresholds.length - 1];
                            if (health < minHealth) {
                                health = minHealth;
                            }
                            int band;
                            // band stops at the first band where healthThresholds[band+1] <=
                            // health < healthThresholds[band]; thresholds 80, 50, 20 give band 0
                            // for health 60 and band 2 for health 90.
                            for (band = 0; band < healthThresholds.length - 1
                                    && (health >= healthThresholds[band] || health < healthThresholds[band + 1]); band++) {}
                            if (band + 1 < hitThresholds.length) {
                                playAlert();
                            } else {
                                for (int k = 0; k < indicatorStates.length; k++) {
                                    if (health <= healthThresholds[k] && indicatorStates[k] != 1) {
                                        indicatorStates[k] = 1;
                                        indicators[k].setAnimation(0, -1);
                                    }
                                }
                            }
                            // Reaching the floor fails the game: correctCount is cleared and
                            // healthDepleted makes later frames finish as well.
                            if (health <= minHealth) {
                                healthDepleted = true;
                                correctCount = 0;
                                finished = true;
                            } else {
                                int now = playTime;
                                int currentLane = lane;
                                // Each whole beat since the previous frame is processed once; with
                                // beatsPerUnit 2 and timeUnit 1000, lastBeatTime 1400 and playTime
                                // 2600 give beats 3 to 5.
                                int firstBeat = lastBeatTime * beatsPerUnit / timeUnit + 1;
                                int lastBeat = now * beatsPerUnit / timeUnit;
                                currentBeat = lastBeat;
                                for (int beat = firstBeat; beat <= lastBeat; beat++) {
                                    int noteLane = -1;
                                    int start = noteStart;
                                    // The walk adds note lengths from the saved position; the
                                    // first note ending after the beat gives its lane, and notes
                                    // already passed move noteIndex and noteStart on. With notes
                                    // (1,2),(0,3) from noteStart 0, beat 1 gets lane 1, while beat
                                    // 3 passes the first note, sets noteStart 2, and gets lane 0.
                                    // Past the last note, the lane stays -1.
                                    for (int k = noteIndex; k < notes.length; k += 2) {
                                        start += notes[k + 1];
                                        if (beat < start) {
                                            noteLane = notes[k];
                                            break;
                                        }
                                        noteIndex = k + 2;
                                        noteStart = start;
                                    }
                                    boolean onLane = noteLane == currentLane;
                                    for (int k = 0; k < noteEffects.length; k++) {
                                        if (noteEffects[k] != null) {
                                            noteEffects[k].update(1);
                                        }
                                    }
                                    // At most one new effect is made per 750 ms of play time, at x
                                    // equal to the beat and a random y; sprite 18 is used when the
                                    // player is on the note's lane, sprite 16 otherwise.
                                    if (playTime - lastEffectTime > 750) {
                                        if (noteLane != -1) {
                                            int y = randomInt(0, 5);
                                            // The ring index advances before it is used, so the
                                            // very first effect lands at index 1.
                                            if (++effectIndex >= noteEffects.length) {
                                                effectIndex = 0;
                                            }
                                            SpriteFont sprite = onLane ? sprites[18] : sprites[16];
                                            noteEffects[effectIndex] = new Animation(sprite, 0, 0);
                                            noteEffects[effectIndex].setAnimation(0, 1);
                                            noteEffects[effectIndex].setPosition(beat, y);
                                        }
                                        lastEffectTime = playTime;
                                    }
                                    // A rest or an on-lane note closes any open miss run; an
                                    // off-lane note opens a run, or closes and reopens it when its
                                    // lane differs from the open run's lane.
                                    if (noteLane == -1) {
                                        if (!segmentClosed) {
                                            closeSegment(beat);
                                            segmentClosed = true;
                                        }
                                    } else {
                                        if (noteLane == currentLane) {
                                            correctCount++;
                                            if (!segmentClosed) {
                                                closeSegment(beat);
                                                segmentClosed = true;
                                            }
                                        } else {
                                            if (segmentClosed) {
                                                openSegment(beat, noteLane);
                                                segmentClosed = false;
                                            } else if (noteLane != segments[segmentIndex + 2]) {
                                                closeSegment(beat);
                                                openSegment(beat, noteLane);
                                            }
                                            missedCount++;
                                        }
                                        // noteCount counts every beat that falls on a note, hit or
                                        // missed; rests are not counted.
                                        noteCount++;
                                    }
                                }
                                // Saving playTime makes the next frame start with the beat after
                                // the last one processed.
                                lastBeatTime = now;
                                finished = false;
                            }
                        }
                        gameFinished = finished;
                        break;
                    }
                case 8:
                    {
                        // The score is refreshed before the finish checks, so the last frame still
                        // records it.
                        setScore(getRunScore());
                        distance = toPixels(runPosition);
                        boolean finished;
                        // Reaching 500 pixels pins runPosition to exactly 500 in 24.8 fixed point,
                        // which is 128000, and ends the race.
                        if (toPixels(runPosition) >= 500) {
                            runPosition = 500 << 8;
                            finished = true;
                        } else if (shouldStop()) {
                            finished = true;
                        } else {
                            // left and right have to be pressed in turns
                            boolean pressed = false;
                            // A right press (4 or 12) counts only after a left one, and a left
                            // press (3 or 10) only after a right one; each counted press adds 20
                            // pixels, stamps lastPressTime and lowers pressCount, so holding one
                            // key counts only once.
                            if (!isKeyDown(4) && !isKeyDown(12)) {
                                if ((isKeyDown(3) || isKeyDown(10)) && lastKey == 4) {
                                    lastPressTime = playTime;
                                    lastKey = 3;
                                    pressCount--;
                                    pressed = true;
                                    runPosition = runPosition + (20 << 8);
                                }
                            } else if (lastKey == 3) {
                                lastPressTime = playTime;
                                lastKey = 4;
                                pressCount--;
                                pressed = true;
                                runPosition = runPosition + (20 << 8);
                            }
                            // A counted press while coasting starts a burst aimed one spinStep
                            // ahead; while coasting, pressCount is kept at least 1.
                            switch (spinState) {
                                case 0:
                                    if (pressCount < 1) {
                                        pressCount = 1;
                                    }
                                    if (pressed) {
                                        spinState = 1;
                                        targetAngle = angle + spinStep;
                                    }
                                    break;
                                case 1:
                                    {
                                        // Only one press can be queued per burst; further presses
                                        // during the same burst are dropped.
                                        if (pressed && !pressQueued) {
                                            pressQueued = true;
                                        }
                                        // Wrapping subtracts 360 degrees from angle, targetAngle
                                        // and nextFrameAngle together, which keeps their
                                        // differences, and counts a lap.
                                        if (angle > 360 << 8) {
                                            angle = angle - (360 << 8);
                                            targetAngle = targetAngle - (360 << 8);
                                            nextFrameAngle = nextFrameAngle - (360 << 8);
                                            laps++;
                                        }
                                        // When the target is reached, a queued press chains the
                                        // next burst; otherwise the spinner goes back to coasting.
                                        if (angle >= targetAngle) {
                                            if (pressQueued) {
                                                targetAngle = angle + spinStep;
                                                spinState = 1;
                                                pressQueued = false;
                                                break;
                                            }
                                            spinState = 0;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // During a burst, speed starts at spinStartSpeed and then grows by
                            // spinAcceleration up to maxSpin; start 64, acceleration 32 and max
                            // 160 give 64, 96, 128, 160, 160.
                            if (spinState != 0) {
                                if (spinSpeed == 0) {
                                    spinSpeed = spinStartSpeed;
                                } else if (spinSpeed + spinAcceleration > maxSpin) {
                                    spinSpeed = maxSpin;
                                } else {
                                    spinSpeed += spinAcceleration;
                                }
                            } else {
                                spinSpeed -= spinDeceleration;
                                if (spinSpeed <= 0) {
                                    spinSpeed = 0;
                                }
                            }
                            angle += spinSpeed;
                            // The runner steps one frame each time the angle passes
                            // nextFrameAngle; a finished animation is restarted, and animations 0
                            // and 1 are replaced by runnerAnimations[1].
                            if (angle > nextFrameAngle) {
                                if (runner.isFinished()) {
                                    if (runner.getAnimation() > 1) {
                                        runner.setAnimation(runner.getAnimation(), -1);
                                    } else {
                                        runner.setAnimation(runnerAnimations[1], -1);
                                    }
                                } else {
                                    runner.update(1);
                                }
                                nextFrameAngle += maxSpin;
                            }
                            switch (runnerStage) {
                                case 0:
                                    // In stage 0, setRunnerStage moves to stage 2 at 400 pixels or
                                    // to stage 1 at 200 pixels.
                                    if (toPixels(runPosition) >= 400) {
                                        setRunnerStage(2);
                                    } else if (toPixels(runPosition) >= 200) {
                                        setRunnerStage(1);
                                    }
                                    if (speedLevel > speedThreshold) {
                                        runner.setAnimation(runnerAnimations[2], -1);
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    if (toPixels(runPosition) >= 80) {
                                        runner.setAnimation(runnerAnimations[2], -1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // After 3000 ms without a counted press, feedback 0 plays and the
                            // timer restarts, so it repeats every 3000 ms of idling.
                            if (playTime - lastPressTime > 3000) {
                                playFeedback(0, 500);
                                lastPressTime = playTime;
                            }
                            finished = false;
                        }
                        gameFinished = finished;
                        break;
                    }
                case 9:
                    {
                        boolean finished;
                        if (shouldStop()) {
                            finished = true;
                        } else {
                            // The scene is updated every frame before the throw phase runs.
                            updateScene(-1);
                            switch (throwState) {
                                case 0:
                                    // Holding key 5 charges by 20 per frame up to 256; the charge
                                    // hint goes away on the first charging frame.
                                    if (isKeyDown(5)) {
                                        showChargeHint = false;
                                        charge += 20;
                                        if (charge > 256) {
                                            charge = 256;
                                        }
                                        finished = false;
                                        break;
                                    }
                                    // Releasing with some charge chooses the power band; with 4
                                    // levels each band is 64 wide, so charge 200 gives level 3 and
                                    // charge 100 gives level 1.
                                    if (charge != 0) {
                                        int level;
                                        if ((level = charge / (256 / powerLevels.length)) >= powerLevels.length - 1) {
                                            level = powerLevels.length - 1;
                                        }
                                        throwPower = powerLevels[level];
                                        chargeDrain = 10;
                                        throwState = 1;
                                    }
                                    finished = false;
                                    break;
                                case 1:
                                    {
                                        // The drain rises to 30, 50 and 70 and is then held at 64;
                                        // a charge of 200 goes to 170, 120, 50 and then below
                                        // zero, which resolves the throw on the fourth frame.
                                        if (chargeDrain < 64) {
                                            chargeDrain += 20;
                                        } else {
                                            chargeDrain = 64;
                                        }
                                        charge -= chargeDrain;
                                        if (charge < 0) {
                                            charge = 0;
                                            // When the charge is spent, throwPower is taken off
                                            // the remaining distance: a result of 0..2 lands, a
                                            // result below 0 plays the miss animation, and a
                                            // result above 2 returns to charging without counting
                                            // a throw.
                                            setRemainingDistance(remainingDistance - throwPower);
                                            if (remainingDistance <= 2) {
                                                if (remainingDistance >= 0) {
                                                    throwState = 2;
                                                    landingX = 60;
                                                    landingY = 50;
                                                    // The landing spot depends on the number of the
                                                    // coming success, so the first three hits land at
                                                    // different places.
                                                    switch (successCount + 1) {
                                                        case 1:
                                                            landingX -= 18;
                                                            landingY += 5;
                                                            break;
                                                        case 2:
                                                            landingX -= 5;
                                                            landingY += 5;
                                                            break;
                                                        case 3:
                                                            landingX -= 12;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // The shift applies after the addition, so arcPeakX
                                                    // is the midpoint of landingX and 64; for the first
                                                    // hit, landing (42, 55) gives the peak (53, 48).
                                                    arcPeakX = landingX + 64 >> 1;
                                                    arcPeakY = landingY - Math.abs(landingX - 64) / 3;
                                                } else {
                                                    throwState = 3;
                                                    ball.setPosition(64, 64);
                                                    ball.setAnimation(1, 1);
                                                }
                                                throwCount++;
                                                phaseStartTime = playTime;
                                                finished = false;
                                                break;
                                            }
                                            throwState = 0;
                                        }
                                        finished = false;
                                        break;
                                    }
                                case 2:
                                    {
                                        int sinceStart;
                                        // The flight lasts 500 ms; after that the ball is put on
                                        // the landing spot and the hit animation starts.
                                        if ((sinceStart = playTime - phaseStartTime) > 500) {
                                            throwState = 4;
                                            ball.setPosition(landingX, landingY);
                                            ball.setAnimation(0, 1);
                                            finished = false;
                                            break;
                                        }
                                        // For example, 250 ms into the flight gives flightProgress
                                        // 128, halfway.
                                        flightProgress = (sinceStart << 8) / 500;
                                        finished = false;
                                        break;
                                    }
                                case 3:
                                    {
                                        // Miss: the animation plays with feedback 0; when it ends,
                                        // the game finishes if all throws are used, otherwise it
                                        // pauses before the next throw.
                                        ball.update(1);
                                        playFeedback(0, 500);
                                        if (ball.isFinished()) {
                                            if (throwCount >= maxThrows) {
                                                throwState = 6;
                                                finished = true;
                                                break;
                                            }
                                            phaseStartTime = playTime;
                                            throwState = 5;
                                        }
                                        finished = false;
                                        break;
                                    }
                                case 4:
                                    {
                                        ball.update(1);
                                        // Feedback 1 is used for the first hit and feedback 2 once
                                        // a success already exists.
                                        if (successCount > 0) {
                                            playFeedback(2, 500);
                                        } else {
                                            playFeedback(1, 500);
                                        }
                                        // A finished hit animation counts a success, sets the
                                        // score and shows frames 2 to 4 of scoreObject for the
                                        // first three successes.
                                        if (ball.isFinished()) {
                                            successCount++;
                                            setScore(successCount);
                                            switch (successCount) {
                                                case 1:
                                                    setObjectFrame(scoreObject, 2);
                                                    break;
                                                case 2:
                                                    setObjectFrame(scoreObject, 3);
                                                    break;
                                                case 3:
                                                    setObjectFrame(scoreObject, 4);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (successCount >= requiredSuccesses) {
                                                throwState = 6;
                                                finished = true;
                                                break;
                                            }
                                            phaseStartTime = playTime;
                                            throwState = 5;
                                        }
                                        finished = false;
                                        break;
                                    }
                                case 5:
                                    {
                                        // After a 400 ms pause, the distance is reset to 8 and
                                        // charging starts again.
                                        if (playTime - phaseStartTime > 400) {
                                            throwState = 0;
                                            flightProgress = 0;
                                            setRemainingDistance(8);
                                        }
                                        finished = false;
                                        break;
                                    }
                                case 6:
                                    finished = true;
                                    break;
                                default:
                                    finished = false;
                                    break;
                            }
                        }
                        gameFinished = finished;
                        break;
                    }
                case 11:
                    {
                        boolean finished;
                        // A stop hides the items still in the first bin, and any held item, before
                        // finishing.
                        if (shouldStop()) {
                            int[] firstBin = binContents[0];
                            for (int k = 0; k < firstBin.length; k++) {
                                if (firstBin[k] != -1) {
                                    hideObject(getObjectSlot(firstBin[k]));
                                }
                            }
                            if (heldObject != -1) {
                                hideObject(getObjectSlot(heldObject));
                            }
                            finished = true;
                        } else {
                            switch (sortState) {
                                case 0:
                                    // Key 5 starts sorting; in sortMode 0, getParameter(11)
                                    // objects starting at id getParameter(12) are given frame -1.
                                    if (isKeyDown(5)) {
                                        sortState = 1;
                                        if (sortMode == 0) {
                                            int count = getParameter(11);
                                            int first = getParameter(12);
                                            for (int k = 0; k < count; k++) {
                                                setObjectFrame(getObjectSlot(first + k), -1);
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    {
                                        updatePointer(true);
                                        hoveredBin = -1;
                                        // Frame bounds come as x, y, width, height and become
                                        // left, top, right, bottom on screen by adding the size
                                        // and then the position; (-8, -6, 16, 12) at (40, 30)
                                        // becomes (32, 24, 48, 36).
                                        int[] bounds = new int[4];
                                        for (int k = 0; k < binIds.length; k++) {
                                            int slot = getObjectSlot(binIds[k]);
                                            int sprite = getObjectSprite(slot);
                                            int objectFrame = getObjectFrame(slot);
                                            int x = toPixels(getObjectX(slot));
                                            int y = toPixels(getObjectY(slot));
                                            sprites[sprite].getFrameBounds(objectFrame, 0, bounds, 0);
                                            bounds[2] += bounds[0];
                                            bounds[3] += bounds[1];
                                            bounds[0] += x;
                                            bounds[1] += y;
                                            bounds[2] += x;
                                            bounds[3] += y;
                                            if (containsPoint(bounds, toPixels(pointerX), toPixels(pointerY))) {
                                                hoveredBin = k;
                                                break;
                                            }
                                        }
                                        // Key 11 or 5 over a bin takes the topmost item under the
                                        // pointer; in sortMode 1, that item's slot and position
                                        // are saved at index placedCount.
                                        if (hoveredBin != -1 && (isKeyPressed(11) || isKeyPressed(5))) {
                                            int[] contents = binContents[hoveredBin];
                                            int picked = -1;
                                            // topmost item first
                                            for (int k = contents.length - 1; k >= 0; k--) {
                                                if (contents[k] != -1) {
                                                    int slot = getObjectSlot(contents[k]);
                                                    int sprite = getObjectSprite(slot);
                                                    int objectFrame = getObjectFrame(slot);
                                                    int x = getObjectX(slot);
                                                    int y = getObjectY(slot);
                                                    int[] itemBounds = new int[4];
                                                    sprites[sprite].getBoundsAt(itemBounds, objectFrame, toPixels(x), toPixels(y), 0);
                                                    if (containsPoint(itemBounds, toPixels(pointerX), toPixels(pointerY))) {
                                                        picked = contents[k];
                                                        if (sortMode == 1) {
                                                            placedSlots[placedCount] = slot;
                                                            placedX[placedCount] = x;
                                                            placedY[placedCount] = y;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                            // The picked id is removed from its bin by clearing
                                            // the first place that holds it.
                                            if (picked != -1) {
                                                for (int k = 0; k < contents.length; k++) {
                                                    if (contents[k] == picked) {
                                                        contents[k] = -1;
                                                        break;
                                                    }
                                                }
                                            }
                                            // heldObject is set even when nothing was under the
                                            // pointer, which leaves it at -1.
                                            heldObject = picked;
                                        }
                                        // A held item moves to layer 2 and the game enters the
                                        // carrying state, with actionCue 2.
                                        if (heldObject != -1) {
                                            sortState = 2;
                                            hoveredBin = -1;
                                            setObjectLayer(getObjectSlot(heldObject), 2);
                                            layoutChanged = true;
                                            actionCue = 2;
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        updatePointer(true);
                                        boolean overTarget;
                                        boolean confirmed;
                                        // sortMode 0 needs the held item's bounds to overlap the
                                        // target while key 2 or 14 is down; sortMode 1 needs the
                                        // pointer inside the target while key 5 or 11 is down.
                                        switch (sortMode) {
                                            case 0:
                                                overTarget = intersects(targetRect, heldRect);
                                                confirmed = isKeyDown(2) || isKeyDown(14);
                                                break;
                                            case 1:
                                                confirmed = isKeyDown(5) || isKeyDown(11);
                                                overTarget = containsPoint(targetRect, toPixels(pointerX), toPixels(pointerY));
                                                break;
                                            default:
                                                overTarget = intersects(targetRect, heldRect);
                                                confirmed = isKeyDown(2) || isKeyDown(14);
                                                break;
                                        }
                                        if (overTarget && confirmed) {
                                            switch (sortMode) {
                                                case 0:
                                                    {
                                                        // In sortMode 0, the dropped item is replaced by two
                                                        // objects that copy its position, sprite, flags and
                                                        // layer: the placed object at frame+1 and the
                                                        // companion at frame+2. The original is hidden with
                                                        // frame -1, both new objects become held for the
                                                        // lift, and the pointer is retuned and stopped.
                                                        pointerDeceleration = 256;
                                                        pointerAcceleration = 32;
                                                        pointerStartSpeed = 32;
                                                        pointerMaxSpeed = 1024;
                                                        int slot = getObjectSlot(heldObject);
                                                        setObjectLayer(slot, 1);
                                                        int objectFrame = getObjectFrame(slot);
                                                        int placedSlot = getObjectSlot(placedObjects[placedCount]);
                                                        setObjectX(placedSlot, getObjectX(slot));
                                                        setObjectY(placedSlot, getObjectY(slot));
                                                        setObjectSprite(placedSlot, getObjectSprite(slot));
                                                        setObjectFrame(placedSlot, objectFrame + 1);
                                                        setObjectFlags(placedSlot, getObjectFlags(slot));
                                                        setObjectLayer(placedSlot, getObjectLayer(slot));
                                                        setObjectFrame(slot, -1);
                                                        heldObject = placedObjects[placedCount];
                                                        heldCompanion = companionObjects[placedCount];
                                                        int companionSlot = getObjectSlot(heldCompanion);
                                                        setObjectX(companionSlot, getObjectX(slot));
                                                        setObjectY(companionSlot, getObjectY(slot));
                                                        setObjectSprite(companionSlot, getObjectSprite(slot));
                                                        setObjectFrame(companionSlot, objectFrame + 2);
                                                        setObjectFlags(companionSlot, getObjectFlags(slot));
                                                        setObjectLayer(companionSlot, getObjectLayer(slot));
                                                        pointerVelocityX = 0;
                                                        pointerVelocityY = 0;
                                                        sortState = 3;
                                                        break;
                                                    }
                                                case 1:
                                                    {
                                                        // The item drops to layer 0 and is linked right
                                                        // after lastPlaced, so later placements are drawn
                                                        // over earlier ones.
                                                        int slot = getObjectSlot(heldObject);
                                                        setObjectLayer(slot, 0);
                                                        if (lastPlaced != -1) {
                                                            // move the object right behind the last placed one in drawing order
                                                            int after = lastPlaced;
                                                            int previous = objectData[slot + 7];
                                                            int next = objectData[slot + 8];
                                                            int afterNext = objectData[after + 8];
                                                            // Unlinking: a head entry makes its next the new
                                                            // firstObject, a tail only cuts its previous entry's
                                                            // link, and a middle entry joins its two neighbours.
                                                            // The entry is then inserted between after and
                                                            // after's old next; nothing changes if it already
                                                            // follows after.
                                                            if (previous != after) {
                                                                if (previous == -1) {
                                                                    firstObject = next;
                                                                    objectData[next + 7] = -1;
                                                                } else if (next == -1) {
                                                                    objectData[previous + 8] = next;
                                                                } else {
                                                                    objectData[previous + 8] = next;
                                                                    objectData[next + 7] = previous;
                                                                }
                                                                objectData[after + 8] = slot;
                                                                objectData[slot + 8] = afterNext;
                                                                objectData[slot + 7] = after;
                                                                if (afterNext != -1) {
                                                                    objectData[afterNext + 7] = slot;
                                                                }
                                                            }
                                                        }
                                                        // Each placement advances placedCount and returns to
                                                        // choosing.
                                                        lastPlaced = slot;
                                                        layoutChanged = true;
                                                        heldObject = -1;
                                                        placedCount++;
                                                        sortState = 1;
                                                        actionCue = 3;
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                case 3:
                                    // Lift: with neither key 2 nor key 14 down, speed decays
                                    // toward 0 without changing sign; with one held, it rises 32,
                                    // 64, 96 and so on up to 1024, which is 4 pixels per frame,
                                    // and after release it stops from 1024 within four frames.
                                    if (!isKeyDown(2) && !isKeyDown(14)) {
                                        int velocity = pointerVelocityY;
                                        int deceleration = pointerDeceleration;
                                        int slowed;
                                        if (velocity > 0) {
                                            int reduced;
                                            if ((reduced = velocity - deceleration) >= 0) {
                                                slowed = reduced;
                                            } else {
                                                slowed = 0;
                                            }
                                        } else {
                                            int reduced;
                                            if (velocity < 0 && (reduced = velocity + deceleration) <= 0) {
                                                slowed = reduced;
                                            } else {
                                                slowed = 0;
                                            }
                                        }
                                        pointerVelocityY = slowed;
                                    } else {
                                        int velocity = pointerVelocityY;
                                        int acceleration = pointerAcceleration;
                                        int sped;
                                        if (velocity == 0) {
                                            sped = acceleration > 0 ? pointerStartSpeed : -pointerStartSpeed;
                                        } else {
                                            int raised = velocity + acceleration;
                                            sped = acceleration > 0
                                                    ? raised <= pointerMaxSpeed ? raised : pointerMaxSpeed
                                                    : raised >= -pointerMaxSpeed ? raised : -pointerMaxSpeed;
                                        }
                                        pointerVelocityY = sped;
                                    }
                                    pointerY += pointerVelocityY;
                                    break;
                                default:
                                    break;
                            }
                            // The held item, and its companion if there is one, follows the
                            // pointer; heldRect is rebuilt only while carrying, in the same way as
                            // the bin bounds.
                            if (heldObject != -1) {
                                int slot = getObjectSlot(heldObject);
                                setObjectX(slot, pointerX);
                                setObjectY(slot, pointerY);
                                if (heldCompanion != -1) {
                                    int companionSlot = getObjectSlot(heldCompanion);
                                    setObjectX(companionSlot, pointerX);
                                    setObjectY(companionSlot, pointerY);
                                }
                                if (sortState == 2) {
                                    int sprite = getObjectSprite(slot);
                                    int objectFrame = getObjectFrame(slot);
                                    int x = toPixels(getObjectX(slot));
                                    int y = toPixels(getObjectY(slot));
                                    sprites[sprite].getFrameBounds(objectFrame, 0, heldRect, 0);
                                    heldRect[2] += heldRect[0];
                                    heldRect[3] += heldRect[1];
                                    heldRect[0] += x;
                                    heldRect[1] += y;
                                    heldRect[2] += x;
                                    heldRect[3] += y;
                                }
                            }
                            // Sparkle countdowns run on elapsed; when one reaches zero, its item's
                            // five sparkle steps become -1.
                            for (int k = 0; k < sparkleTimers.length; k++) {
                                if (sparkleTimers[k] > 0) {
                                    sparkleTimers[k] -= elapsed;
                                    if (sparkleTimers[k] <= 0) {
                                        int base = k * 5;
                                        for (int s = 0; s < 5; s++) {
                                            sparkles[(base + s) * 3 + 2] = -1;
                                        }
                                    }
                                }
                            }
                            int[] bounds = new int[4];
                            // A sparkle cycle is twice the frame count of sprite 37. Each step
                            // advances by one, and at the end of the cycle, or when unplaced, the
                            // sparkle moves to a random point inside the item's bounds at frame-1;
                            // an unplaced sparkle starts at a random step, and a finished one
                            // restarts at 0.
                            int cycle = sprites[37].getFrameCount() << 1;
                            for (int k = 0; k < placedCount; k++) {
                                if (sparkleTimers[k] > 0) {
                                    int slot = getObjectSlot(placedObjects[k]);
                                    int sprite = getObjectSprite(slot);
                                    int objectFrame = getObjectFrame(slot) - 1;
                                    int x = getObjectX(slot);
                                    int y = getObjectY(slot);
                                    sprites[sprite].getBoundsAt(bounds, objectFrame, toPixels(x), toPixels(y), 0);
                                    int base = k * 5;
                                    // five sparkles per item: x, y and animation step
                                    for (int s = 0; s < 5; s++) {
                                        int sparkle = (base + s) * 3;
                                        int sparkleStep;
                                        if ((sparkleStep = sparkles[sparkle + 2]) != -1 && sparkleStep != cycle - 1) {
                                            sparkles[sparkle + 2]++;
                                        } else {
                                            sparkles[sparkle] = randomInt(bounds[0], bounds[2]);
                                            sparkles[sparkle + 1] = randomInt(bounds[1], bounds[3]);
                                            sparkles[sparkle + 2] = sparkleStep == -1 ? randomInt(0, cycle) : 0;
                                        }
                                    }
                                }
                            }
                            // The sorting game ends when every required item has been placed.
                            finished = placedCount == requiredItems.length;
                        }
                        gameFinished = finished;
                        break;
                    }
                case 12:
                    {
                        boolean finished;
                        switch (pickState) {
                            case 0:
                                // Once gameState is 3, a 6000 ms lead-in starts with its own time
                                // limit and a restarted clock.
                                if (gameState == 3) {
                                    setTimeLimit(6000);
                                    restartClock();
                                    pickState = 1;
                                    timerFlag = false;
                                }
                                finished = false;
                                break;
                            case 1:
                                // After the lead-in, the limit becomes getParameter(0) seconds;
                                // for example 20 gives 20000 ms.
                                if (playTime >= 6000) {
                                    setTimeLimit(getParameter(0) * 1000);
                                    restartClock();
                                    pickState = 2;
                                    timerFlag = false;
                                }
                                finished = false;
                                break;
                            case 2:
                                if (shouldStop()) {
                                    pickState = 4;
                                    finished = true;
                                    break;
                                }
                                updatePointer(true);
                                hoveredChoice = -1;
                                // A choice is hovered when the pointer is within 7 pixels of its x
                                // and within 11 pixels of y 50; the first match wins.
                                for (int k = 0; k < choiceCount; k++) {
                                    if (Math.abs(choiceX[k] - toPixels(pointerX)) < 8
                                            && Math.abs(50 - toPixels(pointerY)) < 12) {
                                        hoveredChoice = k;
                                        break;
                                    }
                                }
                                // A pick builds a one-shot animation at (78, 60) from the choice's
                                // sprite and animation, counts the choice and uses up one pick.
                                if (hoveredChoice != -1 && isKeyDown(5)) {
                                    choiceAnimation = new Animation(sprites[choiceData[hoveredChoice]], 78, 60);
                                    choiceAnimation.setAnimation(choiceData[hoveredChoice + 3 * choiceCount], 1);
                                    pickState = 3;
                                    choiceCounts[hoveredChoice]++;
                                    picksLeft--;
                                }
                                finished = false;
                                break;
                            case 3:
                                {
                                    // The game waits for the animation to finish before allowing
                                    // the next pick, or ends when no picks are left.
                                    choiceAnimation.update(1);
                                    if (choiceAnimation.isFinished()) {
                                        if (picksLeft <= 0) {
                                            pickState = 4;
                                            finished = true;
                                            break;
                                        }
                                        pickState = 2;
                                    }
                                    finished = false;
                                    break;
                                }
                            default:
                                finished = false;
                                break;
                        }
                        gameFinished = finished;
                        break;
                    }
                case 14:
                    {
                        boolean finished;
                        switch (serveState) {
                            case 0:
                                // Setup stamps the tick clock; variant 5 uses queue mode 6, and
                                // other variants serve directly in state 1.
                                lastTick = currentTime;
                                if (getVariant(currentLevel) == 5) {
                                    serveState = 6;
                                } else {
                                    serveState = 1;
                                }
                                lastSpawned = -1;
                                finished = false;
                                break;
                            case 1:
                            case 6:
                                {
                                    int activeCount = 0;
                                    // tickAccumulator grows by real time from currentTime,
                                    // independently of playTime.
                                    tickAccumulator += (int) (currentTime - lastTick);
                                    lastTick = currentTime;
                                    // Except in variant 3, the clerk and counter animate,
                                    // updateQueue runs, and every waiting or queued customer
                                    // animates and is counted; in variant 3, activeCount stays 0.
                                    if (getVariant(currentLevel) != 3) {
                                        clerkAnimation.update(1);
                                        counterAnimation.update(1);
                                        updateQueue();
                                        for (int k = 0; k < customerCount; k++) {
                                            if (waiting[k] || queued[k]) {
                                                itemAnimations[k].update(1);
                                                activeCount++;
                                            }
                                        }
                                    }
                                    updatePointer(true);
                                    pickItemUnderPointer();
                                    // In queue mode, each 2000 ms tick raises queued customers who
                                    // have been present for at least 2000 ms from level 0 to level
                                    // 1.
                                    if (tickAccumulator >= 2000 && serveState == 6) {
                                        for (int k = 0; k < customerCount; k++) {
                                            if (queued[k] && waitLevels[k] < 1 && (int) (currentTime - spawnTimes[k]) >= 2000) {
                                                waitLevels[k]++;
                                            }
                                        }
                                        lastTick = currentTime;
                                        tickAccumulator = 0;
                                    }
                                    // In state 1, each 4000 ms tick raises waiting customers
                                    // present for at least 4000 ms, up to level 2, or up to level
                                    // 3 in variant 5 because there the test is <= 2.
                                    if (tickAccumulator >= 4000 && serveState == 1) {
                                        for (int k = 0; k < customerCount; k++) {
                                            if (getVariant(currentLevel) == 5) {
                                                if (waiting[k] && waitLevels[k] <= 2
                                                        && (int) (currentTime - spawnTimes[k]) >= 4000) {
                                                    waitLevels[k]++;
                                                }
                                            } else if (waiting[k] && waitLevels[k] < 2
                                                    && (int) (currentTime - spawnTimes[k]) >= 4000) {
                                                waitLevels[k]++;
                                            }
                                        }
                                        lastTick = currentTime;
                                        tickAccumulator = 0;
                                    }
                                    // A new customer enters after 1500 ms if any are left and
                                    // fewer than maxActive are active; the move vector runs from
                                    // its start point to its slot, or to the queue spot (15, 72)
                                    // in variant 5.
                                    if (tickAccumulator >= 1500 && lastSpawned < customerCount - 1 && activeCount < maxActive) {
                                        if (getVariant(currentLevel) == 5) {
                                            serveState = 5;
                                            lastSpawned++;
                                            spawnTimes[lastSpawned] = currentTime;
                                            moveDx = 15 - MinigameLayout.startX[lastSpawned];
                                            moveDy = 72 - MinigameLayout.startY[lastSpawned];
                                            finished = false;
                                            break;
                                        }
                                        serveState = 2;
                                        lastSpawned++;
                                        spawnTimes[lastSpawned] = currentTime;
                                        moveDx = MinigameLayout.slotX[lastSpawned] - MinigameLayout.startX[lastSpawned];
                                        moveDy = MinigameLayout.slotY[lastSpawned] - MinigameLayout.startY[lastSpawned];
                                        finished = false;
                                        break;
                                    }
                                    // pickItemUnderPointer is called again for an index, with -1
                                    // taken as none.
                                    selected = pickItemUnderPointer();
                                    // In queue mode, key 5 calls the newest customer from the
                                    // queue to its slot once it has reached level 1; otherwise key
                                    // 5 serves the customer under the pointer and sends its item
                                    // from the slot toward its goal.
                                    if (isKeyDown(5)) {
                                        if (lastSpawned != -1 && serveState == 6) {
                                            if (waitLevels[lastSpawned] == 1 && queued[lastSpawned]) {
                                                serveState = 2;
                                                moveDx = MinigameLayout.slotX[lastSpawned] - 15;
                                                moveDy = MinigameLayout.slotY[lastSpawned] - 72;
                                                queued[lastSpawned] = false;
                                                tickAccumulator = 0;
                                            }
                                            finished = false;
                                            break;
                                        }
                                        if (selected != -1) {
                                            serveState = 3;
                                            moveDx = MinigameLayout.goalX[selected] - MinigameLayout.slotX[selected];
                                            moveDy = MinigameLayout.goalY[selected] - MinigameLayout.slotY[selected];
                                            waiting[selected] = false;
                                            tickAccumulator = 0;
                                        }
                                    }
                                    finished = false;
                                    break;
                                }
                            case 2:
                                // Each frame covers a tenth of the vector plus one pixel in its
                                // direction; moveDx 35 adds 4 per frame and moveDx -35 adds -4.
                                itemX[lastSpawned] += moveDx / 10 + (moveDx > 0 ? 1 : -1);
                                itemY[lastSpawned] += moveDy / 10 + (moveDy > 0 ? 1 : -1);
                                // Variant 5 limits x to the slot from above and y from below;
                                // other variants snap x to the slot at once, so only y travels.
                                if (getVariant(currentLevel) == 5) {
                                    if (itemX[lastSpawned] > MinigameLayout.slotX[lastSpawned]) {
                                        itemX[lastSpawned] = MinigameLayout.slotX[lastSpawned];
                                    }
                                    if (itemY[lastSpawned] < MinigameLayout.slotY[lastSpawned]) {
                                        itemY[lastSpawned] = MinigameLayout.slotY[lastSpawned];
                                    }
                                } else if (itemX[lastSpawned] != MinigameLayout.slotX[lastSpawned]) {
                                    itemX[lastSpawned] = MinigameLayout.slotX[lastSpawned];
                                }
                                // The customer arrives once both coordinates reach the slot and
                                // then waits in state 1.
                                if (itemX[lastSpawned] >= MinigameLayout.slotX[lastSpawned]
                                        && itemY[lastSpawned] >= MinigameLayout.slotY[lastSpawned]) {
                                    itemY[lastSpawned] = MinigameLayout.slotY[lastSpawned];
                                    waiting[lastSpawned] = true;
                                    serveState = 1;
                                }
                                updatePointer(true);
                                // Outside variant 5, a walking customer's level is held at 0.
                                if (getVariant(currentLevel) != 5) {
                                    waitLevels[lastSpawned] = 0;
                                }
                                if (getVariant(currentLevel) != 3) {
                                    clerkAnimation.update(1);
                                    counterAnimation.update(1);
                                    updateQueue();
                                }
                                finished = false;
                                break;
                            case 3:
                                {
                                    // The served item travels in tenth steps and is clamped at the
                                    // goal; the pointer follows it in 24.8 fixed point.
                                    itemX[selected] += moveDx / 10 + (moveDx > 0 ? 1 : -1);
                                    itemY[selected] += moveDy / 10 + (moveDy > 0 ? 1 : -1);
                                    if (itemX[selected] > MinigameLayout.goalX[selected]) {
                                        itemX[selected] = MinigameLayout.goalX[selected];
                                    }
                                    if (itemY[selected] < MinigameLayout.goalY[selected]) {
                                        itemY[selected] = MinigameLayout.goalY[selected];
                                    }
                                    pointerX = itemX[selected] << 8;
                                    pointerY = itemY[selected] << 8;
                                    // On reaching the goal, the customer counts as served and the
                                    // pointer returns to the point given by getParameter(2) and
                                    // getParameter(3).
                                    if (itemX[selected] == MinigameLayout.goalX[selected]
                                            && itemY[selected] == MinigameLayout.goalY[selected]) {
                                        waiting[selected] = false;
                                        served[selected] = true;
                                        servedCount++;
                                        if (getVariant(currentLevel) == 5) {
                                            serveState = 6;
                                        } else {
                                            serveState = 1;
                                        }
                                        pointerX = getParameter(2) << 8;
                                        pointerY = getParameter(3) << 8;
                                    }
                                    // The serving game ends once every customer has been served.
                                    if (servedCount == customerCount) {
                                        finished = true;
                                        break;
                                    }
                                    pickItemUnderPointer();
                                    if (getVariant(currentLevel) != 3) {
                                        clerkAnimation.update(1);
                                        counterAnimation.update(1);
                                        updateQueue();
                                    }
                                    // The stored result is the wait level, one lower in variant 5,
                                    // and the score is recomputed after each update.
                                    if (getVariant(currentLevel) == 5) {
                                        itemResults[selected] = waitLevels[selected] - 1;
                                    } else {
                                        itemResults[selected] = waitLevels[selected];
                                    }
                                    setScore(getServeScore());
                                    finished = false;
                                    break;
                                }
                            // Walking into the queue stops at x 15 and y 72; reaching y 72 marks
                            // the customer as queued and returns to queue mode.
                            case 5:
                                itemX[lastSpawned] += moveDx / 10 + (moveDx > 0 ? 1 : -1);
                                itemY[lastSpawned] += moveDy / 10 + (moveDy > 0 ? 1 : -1);
                                if (itemX[lastSpawned] >= 15) {
                                    itemX[lastSpawned] = 15;
                                }
                                if (itemY[lastSpawned] >= 72) {
                                    itemY[lastSpawned] = 72;
                                    queued[lastSpawned] = true;
                                    serveState = 6;
                                }
                                updatePointer(true);
                                if (getVariant(currentLevel) != 5) {
                                    waitLevels[lastSpawned] = 0;
                                }
                                if (getVariant(currentLevel) != 3) {
                                    clerkAnimation.update(1);
                                    counterAnimation.update(1);
                                    updateQueue();
                                }
                                finished = false;
                                break;
                            default:
                                finished = false;
                                break;
                        }
                        gameFinished = finished;
                        break;
                    }
                // An id without an update case only builds a message; gameFinished keeps the value
                // it had before.
                default:
                    {
                        new StringBuffer().append("This minigame (id: ").append(minigameId)
                                .append(" does not have update function");
                        break;
                    }
            }
            // The stored flag is returned, so a finish set on an earlier frame stays reported.
            return gameFinished;
        }
        return true;
    }
}
