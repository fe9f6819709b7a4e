/*
 * Runs one stage of mini-game levels as a frame-driven state machine keyed on the int mode. Each
 * call to update2 reads one key, advances the current mode, draws it, and then checks the pause
 * key. The modes run in order: level intro (0), route map (1), ready (2), play until the game's
 * own completion test (3), post-play with periodic progress checks and result scoring (4), result
 * wait (5), result box and advance (6), stage summary (7), and unlock handling (8). Confirm
 * dialogs (9, 10), the pause menu (11) and help (12) sit beside them. The results array keeps five
 * ints per level, which later modes read back. goToState turns dialog outcomes into mode or screen
 * changes, and onSuspend sends play into the pause menu.
 */
import javax.microedition.lcdui.Image;

// Game screen: runs the per-level state machine (intro, play, results, pause menu).
public final class GameScreen extends GameCanvas {
    /**
     * Indexed by bankIndex. In the shown code it is only compared with 14 when a level hands
     * straight over to another level of the same game, which turns on autoAdvance.
     */
    private int[] stageIds = {11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34,
            35, 36, 37, 38, 39, 40, 41, 42, 43, 44, -1, 0};
    private int[] extraTextIds = {222, 223, 224, 225, 226, 227, 228};
    private int scrollOffset;
    private int menuTop;
    /**
     * The menu to open when control goes back to the menu screen. It starts at -1, and the
     * stage-end code sets it to 0, 2 or 13 before goToState(1), while goToState(4) sets it to 0.
     */
    private int nextMenu = -1;
    private int[] menuItems;
    private int[] itemValues;
    private int lastChoice = -1;
    private int cursorRow;
    private int menuState;
    private int menuTimer;
    private Cursor cursor;
    private int scrollX;
    private int scrollY;
    private int[] layout;
    private boolean redraw;
    private boolean paused;
    private boolean tutorialsOn = true;
    private boolean autoWin = false;
    private int offsetX = 0;
    private int bannerFrame = 0;
    private static int sharedCount;
    private static int sharedState = 0;
    private static int helpTextId;
    /**
     * The current state-machine step read by update2. resumeMode stores the step to return to when
     * the pause menu or a confirm dialog closes.
     */
    private int mode;
    private int resumeMode;
    private int levelIndex;
    /**
     * Five ints per level starting at levelIndex * 5: level text id, label text id (-1 when there
     * is none), percent score, an always-zero slot, and tier (-1 fail, 0 to 2 pass grades).
     */
    private int[] results;
    /**
     * Static, so it survives across screens. While set, modes 0 and 2 drop their intro and ready
     * flags and mode 0 acts as if key 5 was pressed. Modes 9, 10 and 11 clear it.
     */
    private static boolean autoAdvance = false;
    private int bannerY;
    private long bannerStart;
    private int[] menuLayout;
    private int[] scoreTable;
    private int[] timeTable;
    private int pauseIndex;
    private int pauseChoice;
    private boolean choiceMade;
    private int[] bonusTable;
    /**
     * timeLimit and timeElapsed feed the mid-play pace checks in mode 4, which scale a game's
     * percent by timeLimit / timeElapsed.
     */
    private int timeLimit;
    private int timeBonus;
    private int timeElapsed;
    private boolean interrupted;
    private boolean stageCleared;
    private Sprite smallFont;
    private Sprite buttonPanel;
    /**
     * nextCheck is the timeElapsed value at which the next progress check runs. checkInterval is
     * the gap between checks, and -1 turns the checks off entirely.
     */
    private int nextCheck;
    private int checkInterval;
    private int progressId;
    private long pauseTime;
    private long lastTick;
    private int hintIndex;
    private String menuLabel;
    private int confirmChoice;
    private String[] resultLabels;
    private int[] resultRows;
    private int[] resultTiers;
    private int resultCursor;
    private int resultValue;
    private String rankLabel;
    private int descriptionId;
    private long resumeTime;
    private Sprite starSprite;
    private Sprite resultSprite;
    private int starFrame;
    private int resultScroll;
    private int resultStyle;
    private boolean rankShown;
    private String nameText;
    private int aimIndex;
    private boolean continuing;
    private int gameId;
    private boolean finished;
    private boolean tutorialMode;
    private boolean tutorialPassed;
    private boolean tutorialSeen;
    private boolean hintShown;
    private boolean hintDone;
    private int hintTimer;
    private int hintStep;
    /**
     * Static per-game play count indexed by gameId. A tutorial run raises it and caps it at 1, and
     * a count below 1 is what lets a tutorial start.
     */
    private static int[] playCounts;
    private int[] rewardTable;
    private static boolean firstFrame;
    private int[] trackTable;
    private String statusText;
    private boolean introActive;
    private boolean readyActive;
    private boolean showScore;
    private boolean showTime;
    private int selectedIndex;
    private int bonusPoints;
    private long stateStartTime;
    private int[] introTextIds;
    private int[] resetFlags;
    /**
     * One byte per bankIndex holding the tier of the last finished level, from -1 to 2.
     */
    private byte[] records;
    private int bankIndex;
    /**
     * Game id for each level of the stage. When neighbouring entries are equal, mode 4 moves
     * straight into the next level without showing a result screen.
     */
    private int[] levelGames;
    /**
     * Per-level data. Element 0 is passed to loadGame and unloadGame, and element 1 is copied into
     * results[base] as the level's text id.
     */
    private int[][] levelInfo;
    /**
     * Flat object table with nine ints per object. A non-zero element 6 marks objects that get
     * shifted when a stage ends with its reset flag set.
     */
    private int[] objects;
    private int[][] layers;
    private boolean[] clearedFlags;
    private int collected;
    private int gridCols;
    private int gridRows;
    private boolean goalReached;
    private Sprite hudSprite;
    private int reactionTime;
    private int matchState;
    private int[] objectIds;
    private int openCount;
    private int openTarget;
    private boolean allOpened;
    private int barValue;
    private int barMax;
    private int remaining;
    private int switchState;
    private boolean targetVisible;
    private int distance;
    private boolean caught;
    private int moveLimit;
    private int moveCount;
    private Sprite overlaySprite;
    private int[] itemIds;
    private boolean[] groupUnlocked;
    private int unlockedGroup;
    private int currentGroup;
    private static int[] groupProgress;
    private boolean newUnlock;
    private boolean groupOpened;
    private boolean storyMode;
    private int unlockNotice;
    private boolean showBanner;
    private static int pointerX;
    private static int pointerY;
    private static boolean drawing;
    /**
     * Columns of 1-based entry ids, each column ended by a 0. answerRows is the column count, and
     * answerLinks holds pairs of (id, linked id in the previous column).
     */
    private byte[][] answerGrid;
    private int answerRows;
    private byte[] answerLinks;
    private Sprite[] answerImages;
    private Sprite answerArrow;
    /**
     * Pointer coordinates where -1 means no event. The completion tests read touchX/touchY,
     * releaseX/releaseY and dragX/dragY, and clearTouch is called so that one tap is not counted
     * twice.
     */
    private static int touchX;
    private static int touchY;
    private static int releaseX;
    private static int releaseY;
    private static int dragX;
    private static int dragY;
    private boolean touched;
    private int screenWidth;
    private int screenHeight;
    private static Sprite[] sprites;
    private boolean musicOn;
    private Image dpadImage;
    /**
     * Set to -1 each time all sound is stopped.
     */
    private static int activeSoundId;

    /**
     * Runs one frame. The key is read once and passed to the mode's handler, then checked against
     * the pause key 18 after the switch. updateState is called before the switch with its result
     * ignored, and again inside modes 0, 2 and 5, where its boolean return means the current
     * presentation step has finished.
     */
    private void update2() {
        int key = GameCanvas.readKey();
        updateState(key);
        switch (mode) {
            case 0:
                // Auto-advance skips the intro by dropping the intro flag and faking key 5.
                if (autoAdvance) {
                    introActive = false;
                    key = 5;
                }
                // The intro keeps drawing only while updateState is unfinished and showBanner is
                // set. With showBanner clear, control falls through to the ready step on the first
                // frame.
                if (!updateState(key) && showBanner) {
                    firstFrame = false;
                    drawScene(false, true, false);
                    break;
                }
                // A tutorial run is armed only when this level has not shown one yet, the game was
                // never played (count below 1), and tutorials are enabled.
                if (!tutorialSeen && playCounts[gameId] < 1 && tutorialsOn) {
                    tutorialMode = true;
                }
                GameCanvas.clearKeys();
                mode = 2;
                setState2(1);
                showBanner = false;
                break;
            case 1:
                // The route map stays up until key 5 is pressed or a release lands anywhere on
                // screen. Either one falls to the code after the block, which returns to the intro
                // (mode 0).
                if (key != 5 && !pointInRect(releaseX, releaseY, 0, 0, screenWidth, screenHeight)) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                    smallFont.setPalette(0);
                    sprites[3].drawFrame(GameCanvas.graphics, 30, screenWidth >> 1, 42, 0);
                    // find the column that holds the current game
                    int column;
                    // Searches columns from last to first for the entry equal to countGroupsUpTo()
                    // + 1, since ids are 1-based. When nothing matches, column ends at -1.
                    for (column = answerRows - 1; column >= 0; column--) {
                        boolean found = false;
                        for (int row = 0; answerGrid[column][row] != 0; row++) {
                            if (countGroupsUpTo() == answerGrid[column][row] - 1) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                    // With two or fewer columns the pair is centred. For example, screenWidth 240
                    // gives x = (240 - 90) / 2 = 75.
                    int x = 45;
                    if (answerRows <= 2) {
                        x = (screenWidth - 90) / 2;
                    }
                    // Columns are drawn from last to first, 90 px apart, so the found column sits
                    // at x + (answerRows - 1 - column) * 90. x moves left in steps of 90 until
                    // that fits within screenWidth - 21. With 4 columns, column 0 and width 240 it
                    // goes 315, then 225, then 135, so x ends at -135.
                    for (; x + (answerRows - 1 - column) * 90 > screenWidth - 21; x -= 90) {}
                    int clipWidth = sprites[3].frameWidth(30);
                    // Clips the columns to the centred width of frame 30 of sprites[3], which
                    // frames the map.
                    GameCanvas.graphics.setClip((screenWidth - clipWidth) / 2, 0, clipWidth, screenHeight);
                    for (int col = answerRows - 1; col >= 0; col--) {
                        int count;
                        // Counts entries in this column up to its 0 terminator.
                        for (count = 0; answerGrid[col][count] != 0; count++) {}
                        for (int row = 0; row < count; row++) {
                            // Rows sit 40 px apart, with y = ((2 * row - count) * 40 / 2) + 180.
                            // For count 3 the rows land at y 120, 160 and 200.
                            answerArrow.drawFrame(GameCanvas.graphics, 0, x, ((row << 1) - count) * 40 / 2 + 180, 0);
                            // The entry for the current group is animated at half the frame rate,
                            // and all others show a still frame.
                            if (countGroupsUpTo() == answerGrid[col][row] - 1) {
                                answerImages[answerGrid[col][row] - 1]
                                        .drawAnimFrame(GameCanvas.graphics, 0,
                                        GameCanvas.frameCounter / 2 % answerImages[answerGrid[col][row] - 1].frameCount(0), x,
                                        ((row << 1) - count) * 40 / 2 + 180, 0);
                            } else {
                                answerImages[answerGrid[col][row] - 1].drawFrame(GameCanvas.graphics, 0, x,
                                        ((row << 1) - count) * 40 / 2 + 180, 0);
                            }
                            // The link line starts 21 px right of and 21 px above the icon centre,
                            // and its end x is 47 px further right.
                            int startX = x + 21;
                            int startY = ((row << 1) - count) * 40 / 2 + 180 - 21;
                            int endX = startX + 90 - 43;
                            int link;
                            // Linear search of the id pairs for this entry's id. The search has no
                            // bound, so every id in the grid must appear in answerLinks.
                            for (link = 0; answerGrid[col][row] != answerLinks[link << 1]; link++) {}
                            // A positive linked id draws a dotted line to that entry in the
                            // previous column.
                            if (answerLinks[(link << 1) + 1] > 0) {
                                // dotted line to the linked entry in the previous column
                                int target;
                                // Finds the linked entry's row in the previous column and counts
                                // that column, so endY uses the same row formula as the icons.
                                for (target = 0; target < answerGrid[col - 1].length
                                        && answerGrid[col - 1][target] != answerLinks[(link << 1) + 1]; target++) {}
                                int prevCount;
                                for (prevCount = 0; answerGrid[col - 1][prevCount] > 0; prevCount++) {}
                                int endY = ((target << 1) - prevCount) * 40 / 2 + 180 - 21;
                                // Dots are spaced about 8 px apart. For example, dx 47 and dy 0
                                // give isqrt(2209) = 47 and 47 / 8 = 5 dots. A line shorter than 8
                                // px gives 0 steps, so only the end marker (frame 3) is drawn.
                                int steps = GameCanvas.isqrt((endX - startX) * (endX - startX)
                                        + (endY - startY) * (endY - startY)) / 8;
                                for (int step = 0; step < steps; step++) {
                                    answerArrow.drawFrame(GameCanvas.graphics, 2, startX + (endX - startX) / steps * step,
                                            startY + (endY - startY) / steps * step, 0);
                                }
                                answerArrow.drawFrame(GameCanvas.graphics, 3, endX, endY, 0);
                            }
                        }
                        x += 90;
                    }
                    // Restores the full clip before the header frame and titles are drawn over the
                    // map.
                    GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
                    sprites[3].drawFrame(GameCanvas.graphics, 31, screenWidth >> 1, 42, 0);
                    // The stage title uses the same text-id expression as the stage summary in
                    // mode 7.
                    smallFont.drawString(GameCanvas.graphics, GameCanvas.getText(introTextIds[bankIndex] - 49 + 242),
                            screenWidth >> 1, 10, 17);
                    smallFont.drawString(GameCanvas.graphics, GameCanvas.getText(levelInfo[levelIndex][1]),
                            screenWidth >> 1, 38, 17);
                    // The prompt blinks: it shows when frameCounter % 8 is 5, 6 or 7, and never
                    // while the confirm dialog (mode 10) is up.
                    if (GameCanvas.frameCounter % 8 > 4 && mode != 10) {
                        smallFont.drawString(GameCanvas.graphics, GameCanvas.getText(298), screenWidth >> 1, 250, 3);
                    }
                    drawing = false;
                    break;
                }
                // Leaving the map resets the bonus and the state start time, and clears touch so
                // the closing tap does not carry into the intro.
                mode = 0;
                GameCanvas.clearKeys();
                bonusPoints = 0;
                stateStartTime = 0L;
                clearTouch();
                break;
            case 2:
                // Ready step. processInput(0) keeps the game animating without passing a key until
                // updateState reports the step has finished.
                if (autoAdvance) {
                    readyActive = false;
                }
                if (!updateState(key)) {
                    processInput(0);
                    drawScene(false, true, false);
                    break;
                }
                mode = 3;
                setState2(2);
                break;
            case 3: {
                // each game decides when its stage is done
                boolean done;
                // A tutorial pass ends play at once. It counts as a play of this game, capped at
                // 1, and mode 4 then restarts the level for real.
                if (tutorialMode) {
                    playCounts[gameId]++;
                    if (playCounts[gameId] >= 1) {
                        playCounts[gameId] = 1;
                    }
                    tutorialPassed = true;
                    hintTimer = 0;
                    done = true;
                } else {
                    // Each game id has its own completion test. Games that are not listed end on
                    // key 5 or on a release anywhere on screen.
                    switch (gameId) {
                        case 0:
                            done = goalReached;
                            break;
                        case 2:
                            done = matchState == 2;
                            break;
                        case 4:
                            // Any of the key codes 1, 8, 2, 14, 3, 10, 4 or 12, or any touch, ends
                            // game 4.
                            done = key == 1 || key == 8 || key == 2 || key == 14 || key == 3 || key == 10 || key == 4
                                    || key == 12 || touched;
                            break;
                        case 6: {
                            boolean pressed = GameCanvas.isKeyPressed(5)
                                    || pointInRect(releaseX, releaseY, 0, 0, screenWidth, screenHeight);
                            // The release is cleared right after it is sampled, so it cannot also
                            // act in the next step.
                            clearTouch();
                            done = pressed;
                            break;
                        }
                        case 7: {
                            int count;
                            // When getCount for the level is not 0, 2 or 3, the game ends once
                            // every slot is opened. Otherwise any of the listed keys or a touch
                            // ends it.
                            done = (count = getCount(levelIndex)) != 0 && count != 2 && count != 3 ? allOpened
                                    : key == 1 || key == 8 || key == 2 || key == 14 || key == 3 || key == 10
                                    || key == 4 || key == 12 || touchX != -1;
                            break;
                        }
                        case 8:
                            done = GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(8)
                                    || pointInRect(dragX, dragY, 35, 96, 170, 96);
                            break;
                        case 9:
                            done = GameCanvas.isKeyPressed(5) || pointInRect(touchX, touchY, 114, 78, 20, 59);
                            break;
                        case 10:
                            done = true;
                            break;
                        case 12:
                            done = remaining == 0;
                            break;
                        case 13:
                            // Input counts only once the target is visible. Earlier touches are
                            // cleared, so a tap before the target appears cannot finish the game.
                            if (targetVisible) {
                                done = GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)
                                        || pointInRect(touchX, touchY, 110, 146, 19, 19);
                                break;
                            }
                            clearTouch();
                            done = false;
                            break;
                        case 14:
                            done = switchState == 1;
                            break;
                        case 15:
                            done = GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(8) || caught;
                            break;
                        case 16:
                            done = touchX != -1 || GameCanvas.isKeyPressed(18) || GameCanvas.isKeyPressed(5);
                            break;
                        case 17:
                            done = true;
                            break;
                        case 18:
                            done = GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(8) || GameCanvas.isKeyHeld(14)
                                    || GameCanvas.isKeyHeld(2) || pointInRect(touchX, touchY, 150, 20, 35, 64);
                            break;
                        case 19:
                            done = true;
                            break;
                        default:
                            done = GameCanvas.isKeyPressed(5)
                                    || pointInRect(releaseX, releaseY, 0, 0, screenWidth, screenHeight);
                            break;
                    }
                }
                // Not finished: runs one normal game frame (state, input, bounce, draw).
                if (!done) {
                    updateState(key);
                    processInput(key);
                    updateBounce();
                    drawScene(false, true, false);
                    break;
                }
                // Finished: passes the key one last time, stops the countdown, and moves to
                // post-play.
                processInput(key);
                stopCountdown();
                setState2(2);
                mode = 4;
                break;
            }
            case 4: {
                // processInput returns false while the game is still running. On true the level is
                // scored below.
                if (!processInput(key)) {
                    // Mid-play checks run only when checkInterval is not -1. Each time timeElapsed
                    // reaches nextCheck, a pace tier is recorded and the next check is scheduled
                    // checkInterval later.
                    if (checkInterval != -1) {
                        // periodic progress evaluation while the stage runs
                        if (timeElapsed >= nextCheck) {
                            int tier;
                            switch (gameId) {
                                case 0: {
                                    int cells = gridCols * gridRows;
                                    // Expected pickups grow in line with elapsed time. For
                                    // example, with 80 cells, 3000 of 12000 elapsed gives 20
                                    // expected; 16 collected is 80%, which is over 75, so the tier
                                    // is 2.
                                    int expected = (int) ((long) (cells * timeElapsed) / timeLimit);
                                    int percent;
                                    tier = (percent = collected * 100 / expected) > 75 ? 2 : percent > 50 ? 1 : 0;
                                    break;
                                }
                                case 1: {
                                    // The fill percent is scaled by timeLimit / timeElapsed, which
                                    // compares progress with the share of time used. For example,
                                    // fill 30 with limit 10000 and elapsed 5000 gives 60, which is
                                    // not over 65, so the tier is 0.
                                    int scaled = fillPercent() * timeLimit;
                                    int percent;
                                    tier = (percent = scaled / timeElapsed) > 75 ? 2 : percent > 65 ? 1 : 0;
                                    break;
                                }
                                case 2:
                                    tier = 0;
                                    break;
                                case 3:
                                    tier = 0;
                                    break;
                                case 4:
                                    tier = reactionTime < 5000 ? 1 : 0;
                                    break;
                                case 5: {
                                    int scaled = filledPercent() * timeLimit;
                                    int percent;
                                    tier = (percent = scaled / timeElapsed) > 75 ? 2 : percent > 50 ? 1 : 0;
                                    break;
                                }
                                case 6:
                                    tier = 0;
                                    break;
                                case 7: {
                                    int count;
                                    // For counts 0, 2 and 3, tier 1 is given only while openCount
                                    // is still below openTarget. Every other count gives tier 0.
                                    tier = (count = getCount(levelIndex)) != 0 && count != 2 && count != 3
                                            || openCount >= openTarget ? 0 : 1;
                                    break;
                                }
                                case 8: {
                                    int scaled = tilePercent() * timeLimit;
                                    int percent;
                                    tier = (percent = scaled / timeElapsed) >= 75 ? 2 : percent >= 50 ? 1 : 0;
                                    break;
                                }
                                case 9: {
                                    // The bar is turned into a percent first and then time-scaled.
                                    // For example, 40 of 80 gives 50; at half time that becomes
                                    // 100, which is tier 2.
                                    int scaled = barValue * 100 / barMax * timeLimit;
                                    int percent;
                                    tier = (percent = scaled / timeElapsed) >= 75 ? 2 : percent >= 50 ? 1 : 0;
                                    break;
                                }
                                case 10:
                                    tier = 0;
                                    break;
                                case 11:
                                    tier = 0;
                                    break;
                                case 12:
                                    tier = 0;
                                    break;
                                case 13: {
                                    // The distance is measured against 400 and then time-scaled.
                                    // For example, 200 at half the limit gives 50 * 2 = 100, which
                                    // is tier 2.
                                    int scaled = distance * timeLimit * 100 / 400;
                                    int percent;
                                    tier = (percent = scaled / timeElapsed) >= 75 ? 2 : percent >= 50 ? 1 : 0;
                                    break;
                                }
                                case 14:
                                    tier = 0;
                                    break;
                                case 15: {
                                    int scaled = blinkPercent() * timeLimit;
                                    int percent;
                                    tier = (percent = scaled / timeElapsed) >= 75 ? 2 : percent >= 50 ? 1 : 0;
                                    break;
                                }
                                case 16:
                                    tier = 0;
                                    break;
                                case 17:
                                    tier = 1;
                                    break;
                                case 18: {
                                    int percent;
                                    // The track percent is used as it is, without any time
                                    // scaling.
                                    tier = (percent = trackPercent()) >= 75 ? 2 : percent >= 50 ? 1 : 0;
                                    break;
                                }
                                case 19:
                                    tier = 0;
                                    break;
                                default:
                                    new StringBuffer().append("This minigame (id: ").append(gameId)
                                            .append(" does not have evaluate progress function");
                                    tier = 0;
                                    break;
                            }
                            // Stores the tier under progressId and sets the next check time.
                            recordProgress(tier, progressId);
                            nextCheck = timeElapsed + checkInterval;
                        }
                    }
                    updateBounce();
                    updateState(0);
                    drawScene(false, true, false);
                    break;
                }
                // Tutorial finished: clears the hint state and reloads the same level to play it
                // for real. When the game is 7 and getCount is 2, the game is loaded again without
                // being unloaded first.
                if (tutorialMode) {
                    // tutorial finished: restart the same level for real
                    tutorialPassed = false;
                    tutorialSeen = true;
                    hintShown = false;
                    hintDone = false;
                    hintStep = 0;
                    hintTimer = 0;
                    mode = 0;
                    setState2(0);
                    continuing = false;
                    int count;
                    if ((count = getCount(levelIndex)) != 2 || levelGames[levelIndex] != 7) {
                        unloadGame(levelGames[levelIndex], levelInfo[levelIndex][0]);
                    }
                    loadGame(levelGames[levelIndex], levelInfo[levelIndex][0]);
                    playLevelSound(countGroups(), countGroupsUpTo());
                    tutorialMode = false;
                    break;
                }
                // Fills this level's five result slots. autoWin always records 100% at tier 2.
                int base = levelIndex * 5;
                if (autoWin) {
                    results[base] = levelInfo[levelIndex][1];
                    results[base + 1] = -1;
                    results[base + 2] = 100;
                    results[base + 3] = 0;
                    results[base + 4] = 2;
                } else {
                    switch (gameId) {
                        case 0: {
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = collectPercent();
                            results[base + 3] = 0;
                            int percent;
                            // The usual tier ladder is 90 or more for 2, 70 or more for 1, 50 or
                            // more for 0, and -1 below that. For example, 75 gives 1 and 49 gives
                            // -1.
                            results[base + 4] = (percent = collectPercent()) >= 90 ? 2 : percent >= 70 ? 1
                                    : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 1: {
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = fillPercent();
                            results[base + 3] = 0;
                            int percent;
                            results[base + 4] = (percent = fillPercent()) >= 90 ? 2 : percent >= 70 ? 1
                                    : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 2: {
                            int percent = matchPercent();
                            int tier;
                            if (percent >= 90) {
                                tier = 2;
                            } else if (percent >= 70) {
                                tier = 1;
                            } else if (percent >= 50) {
                                // For game 2, a score of 50 to 69 passes with tier 0 only when
                                // itemIds[0] is -1. Otherwise it fails.
                                if (itemIds[0] == -1) {
                                    tier = 0;
                                } else {
                                    tier = -1;
                                }
                            } else {
                                tier = -1;
                            }
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = percent;
                            results[base + 3] = 0;
                            results[base + 4] = tier;
                            break;
                        }
                        case 3: {
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = scorePercent();
                            results[base + 3] = 0;
                            int percent;
                            results[base + 4] = (percent = scorePercent()) >= 90 ? 2 : percent >= 70 ? 1
                                    : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 4: {
                            int value = progressPercent();
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = value;
                            results[base + 3] = 0;
                            int percent;
                            results[base + 4] = (percent = progressPercent()) >= 90 ? 2 : percent >= 70 ? 1
                                    : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 5: {
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = filledPercent();
                            results[base + 3] = 0;
                            int percent;
                            results[base + 4] = (percent = filledPercent()) >= 90 ? 2 : percent >= 70 ? 1
                                    : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 6:
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = hitPercent();
                            results[base + 3] = 0;
                            results[base + 4] = ratingTier();
                            break;
                        case 7: {
                            results[base] = levelInfo[levelIndex][1];
                            int count;
                            // Game 7 is scored by getCount. Counts 0, 2 and 3 use the open-slot
                            // count with the usual ladder, and count 1 uses the hit percent with
                            // ratingTier. Any other count leaves slots 1 to 4 unchanged.
                            switch (count = getCount(levelIndex)) {
                                case 0:
                                case 2:
                                case 3: {
                                    results[base + 1] = -1;
                                    results[base + 2] = countOpenSlots();
                                    results[base + 3] = 0;
                                    int[] target = results;
                                    int slot = base + 4;
                                    int percent = 0;
                                    int kind;
                                    switch (kind = getCount(levelIndex)) {
                                        case 0:
                                        case 2:
                                        case 3:
                                            percent = countOpenSlots();
                                            break;
                                        case 1:
                                            percent = hitPercent();
                                            break;
                                        default:
                                            break;
                                    }
                                    target[slot] = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                                    break;
                                }
                                case 1:
                                    results[base + 1] = -1;
                                    results[base + 2] = hitPercent();
                                    results[base + 3] = 0;
                                    results[base + 4] = ratingTier();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 8: {
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = tilePercent();
                            results[base + 3] = 0;
                            int percent;
                            results[base + 4] = (percent = tilePercent()) >= 90 ? 2 : percent >= 70 ? 1
                                    : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 9: {
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = barPercent();
                            results[base + 3] = 0;
                            int percent;
                            results[base + 4] = (percent = barPercent()) >= 90 ? 2 : percent >= 70 ? 1
                                    : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 10: {
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = computeProgress();
                            results[base + 3] = 0;
                            int percent;
                            results[base + 4] = (percent = computeProgress()) >= 90 ? 2 : percent >= 70 ? 1
                                    : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 11: {
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = computeProgress2();
                            results[base + 3] = 0;
                            int percent;
                            results[base + 4] = (percent = computeProgress2()) >= 90 ? 2 : percent >= 70 ? 1
                                    : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 12: {
                            int percent = solvedPercent();
                            int tier = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = percent;
                            results[base + 3] = 0;
                            results[base + 4] = tier;
                            break;
                        }
                        case 13: {
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = getProgressPercent();
                            results[base + 3] = 0;
                            int percent;
                            results[base + 4] = (percent = getProgressPercent()) >= 90 ? 2 : percent >= 70 ? 1
                                    : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 14: {
                            int percent = progressPercent2();
                            int tier = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = percent;
                            results[base + 3] = 0;
                            results[base + 4] = tier;
                            break;
                        }
                        case 15: {
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = blinkPercent();
                            results[base + 3] = 0;
                            int percent;
                            results[base + 4] = (percent = blinkPercent()) >= 90 ? 2 : percent >= 70 ? 1
                                    : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 16: {
                            int percent = healthPercent();
                            int tier = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = percent;
                            results[base + 3] = 0;
                            results[base + 4] = tier;
                            break;
                        }
                        case 17: {
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = getScorePercent();
                            results[base + 3] = 0;
                            int percent;
                            results[base + 4] = (percent = getScorePercent()) >= 90 ? 2 : percent >= 70 ? 1
                                    : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 18: {
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = trackPercent();
                            results[base + 3] = 0;
                            int percent;
                            results[base + 4] = (percent = trackPercent()) >= 90 ? 2 : percent >= 70 ? 1
                                    : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 19: {
                            // Fewer moves score higher. Zero moves give 100. Otherwise moveCount
                            // itself is first raised by one, then the score is 100 - moves * 100 /
                            // (moveLimit - 1). For example, limit 11 and 1 move becomes 2 moves,
                            // 100 - 20 = 80, which is tier 1.
                            int limit = moveLimit - 1;
                            int percent = moveCount == 0 ? 100 : 100 - ++moveCount * 100 / limit;
                            int tier = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            results[base] = levelInfo[levelIndex][1];
                            results[base + 1] = -1;
                            results[base + 2] = percent;
                            results[base + 3] = 0;
                            results[base + 4] = tier;
                            break;
                        }
                        default:
                            new StringBuffer().append("This minigame (id: ").append(gameId)
                                    .append(" does not have get_result function");
                            break;
                    }
                }
                // Saves this level's tier into the bank's record byte.
                int tier = results[levelIndex * 5 + 4];
                records[bankIndex] = (byte) tier;
                finished = true;
                aimIndex = getIconIndex(results[levelIndex * 5 + 4]) - 12 + 149;
                GameCanvas.clearKeys();
                interrupted = true;
                // When the next level uses the same game, play moves straight on: levelIndex
                // advances, the game is swapped and the intro restarts with no result screen.
                // Otherwise mode 5 shows the result.
                if (levelIndex < levelGames.length - 1 && levelGames[levelIndex] == levelGames[levelIndex + 1]) {
                    // next level uses the same game
                    levelIndex++;
                    tutorialSeen = false;
                    continuing = true;
                    unloadGame(levelGames[levelIndex - 1], levelInfo[levelIndex - 1][0]);
                    loadGame(levelGames[levelIndex], levelInfo[levelIndex][0]);
                    playLevelSound(countGroups(), countGroupsUpTo());
                    setState2(0);
                    mode = 0;
                    if (stageIds[bankIndex] == 14) {
                        autoAdvance = true;
                    }
                } else {
                    selectedIndex = getIconIndex(tier);
                    setState2(3);
                    overlaySprite = null;
                    mode = 5;
                }
                // All sound stops and the cue is chosen by the tier of the level just scored:
                // track 3 for -1, track 6 otherwise.
                int resultBase = levelIndex * 5;
                Cursor.stopAll();
                activeSoundId = -1;
                if (tier == -1) {
                    playTrack(0, 3, 1, 100, 0);
                    break;
                }
                playTrack(0, 6, 1, 100, 0);
                break;
            }
            case 5:
                // Waits for updateState to finish. finished leads to the result box, and otherwise
                // the fail track plays and the confirm dialog (mode 9) opens.
                if (!updateState(key)) {
                    processInput(0);
                } else {
                    if (finished) {
                        tutorialSeen = false;
                        mode = 6;
                        int base = levelIndex * 5;
                        int textId = results[base + 1];
                        int value = results[base + 2];
                        int tier = results[base + 4];
                        rankShown = false;
                        // A single-row result box. When the label text id is negative (mode 4
                        // stores -1 in every scored case), a single space is shown.
                        resultLabels = new String[1];
                        resultRows = new int[1];
                        resultTiers = new int[1];
                        resultSprite = null;
                        if (textId >= 0) {
                            resultLabels[0] = GameCanvas.getText(textId);
                        } else {
                            resultLabels[0] = " ";
                        }
                        resultRows[0] = 0;
                        resultTiers[0] = tier;
                        rankLabel = GameCanvas.getText(getIconIndex(tier));
                        resultCursor = 0;
                        resultValue = value;
                        nameText = GameCanvas.getText(11);
                        resultStyle = 27;
                        resultScroll = 0;
                        showResultBox();
                    } else {
                        Cursor.stopAll();
                        activeSoundId = -1;
                        playTrack(0, 3, 1, 100, 0);
                        mode = 9;
                    }
                    GameCanvas.clearKeys();
                    clearTouch();
                }
                // Each result frame redraws the scene and then the on-screen pad image at y 260.
                drawScene(false, false, false);
                System.out.println("virt d pad drawn again ::in result!!!!!!!!!!!!!!!!");
                GameCanvas.graphics.drawImage(dpadImage, 0, 260, 0);
                break;
            case 6:
                System.out.println("virt d pad drawn again: in result box!!!!!!!!!!!!!!!!");
                GameCanvas.graphics.drawImage(dpadImage, 0, 260, 0);
                // updateResultBox returns false when the box is dismissed. Game 12 then ends
                // through endSpecialLevel, and other games return to the menu. True means go on to
                // the next level.
                if (!updateResultBox()) {
                    statusText = null;
                    drawScene(false, false, false);
                    if (gameId == 12) {
                        endSpecialLevel();
                        break;
                    }
                    returnToMenu();
                    break;
                }
                // More levels remain: swap to the next game and show the route map (mode 1).
                if (++levelIndex < levelGames.length) {
                    continuing = true;
                    unloadGame(levelGames[levelIndex - 1], levelInfo[levelIndex - 1][0]);
                    loadGame(levelGames[levelIndex], levelInfo[levelIndex][0]);
                    playLevelSound(countGroups(), countGroupsUpTo());
                    mode = 1;
                    setState2(0);
                    playTrack(0, GameCanvas.random(0, 2) + 0, 0, 100, 0);
                    setNewSong();
                } else {
                    // last level of the stage: show the summary
                    levelIndex--;
                    this.results = sortResults(this.results);
                    storeResults(this.results);
                    mode = 7;
                    bannerStart = GameCanvas.currentTime();
                    bannerY = screenHeight / 2;
                    playTrack(0, 7, 1, 100, 0);
                    // In story mode, finishing the group's current frontier entry advances its
                    // progress, marks a new unlock and saves.
                    if (groupProgress[currentGroup] == cursorRow + scrollOffset && storyMode) {
                        groupProgress[currentGroup]++;
                        newUnlock = true;
                        saveProgress();
                    }
                    // A stage with its reset flag set puts all listed objects into state 1 and
                    // moves the flagged objects by (-40, -110). The move is done in whole units
                    // and converted back to fixed point.
                    if (resetFlags[bankIndex] != 0) {
                        if (objectIds != null) {
                            for (int i = 0; i < objectIds.length; i++) {
                                setObjectState(objectIds[i], 1);
                            }
                        }
                        for (int i = 0; i < objects.length; i += 9) {
                            if (objects[i + 6] != 0) {
                                setObjectX(i, GameCanvas.toFixed(GameCanvas.fromFixed(objectX(i)) - 40));
                                setObjectY(i, GameCanvas.toFixed(GameCanvas.fromFixed(objectY(i)) - 110));
                            }
                        }
                        // After the inner loop, lastX and lastY hold the last item of the layer,
                        // and the whole layer is moved relative to that item.
                        int lastX = 0;
                        int lastY = 0;
                        if (layers != null) {
                            for (int layer = 0; layer < layers.length; layer++) {
                                for (int item = 0; item < layerSize(layer); item++) {
                                    lastX = layerValue(layer, item, 1);
                                    lastY = layerValue(layer, item, 2);
                                }
                                moveLayer(layer, GameCanvas.fromFixed(lastX) - 40, GameCanvas.fromFixed(lastY) - 55);
                            }
                        }
                    }
                }
                GameCanvas.clearKeys();
                break;
            case 7: {
                // Stage summary: group background and panel, with a banner whose y rises over
                // time.
                sprites[173 + currentGroup].drawFrame(GameCanvas.graphics, 0, 0, 0, 0);
                sprites[61].drawFrame(GameCanvas.graphics, 0, screenWidth >> 1, screenHeight >> 1, 0);
                sprites[166 + currentGroup].drawFrame(GameCanvas.graphics, bannerFrame, screenWidth >> 1,
                        screenHeight >> 1, 0);
                sprites[61].drawFrame(GameCanvas.graphics, 1, screenWidth >> 1, bannerY, 0);
                smallFont.setPalette(0);
                smallFont.drawString(GameCanvas.graphics, GameCanvas.getText(introTextIds[bankIndex] - 49 + 242),
                        screenWidth >> 1, 10, 17);
                int starHeight = starSprite.frameHeight(3);
                int top = smallFont.getHeight() - starHeight >> 1;
                resultSprite.frameHeight(1);
                smallFont.drawString(GameCanvas.graphics, nameText, screenWidth >> 1, 29, 17);
                smallFont.drawString(GameCanvas.graphics, rankLabel, screenWidth >> 1, 46, 17);
                int starX = screenWidth / 2 - 43;
                // Filled stars equal the last row's tier + 1, so tier -1 shows none and tier 2
                // shows all three. The three slots are 29 px apart.
                int stars = this.resultTiers[this.resultRows.length - 1] + 1;
                int star = 0;
                while (star < 3) {
                    if (star < stars) {
                        starSprite.drawAnimFrame(GameCanvas.graphics, 0, starFrame, starX, top + 65, 0);
                    } else {
                        starSprite.drawFrame(GameCanvas.graphics, 0, starX, 65, 0);
                    }
                    star++;
                    starX += 29;
                }
                // Once the banner has risen above y -40, the description is shown and key 11, key
                // 5 or a release goes on to mode 8.
                if (bannerY < -40) {
                    sprites[133 + currentGroup].drawFrame(GameCanvas.graphics, 0, 0, 10, 0);
                    drawTextBox(smallFont, descriptionId, 65, 195, 164, 10);
                    if (GameCanvas.isKeyHeld(11) || GameCanvas.isKeyHeld(5) || releaseX != -1) {
                        mode = 8;
                    }
                } else if (GameCanvas.currentTime() - bannerStart >= 2000L) {
                    bannerY -= screenHeight >> 5;
                } else {
                    bannerY += GameCanvas.frameCounter % 2 == 1 ? 2 : -2;
                }
                drawPanel(pointerX, pointerY);
                clearTouch();
                System.out.println("virt d pad drawn again!!!!!!!!!!!!!!!!");
                GameCanvas.graphics.drawImage(dpadImage, 0, 260, 0);
                break;
            }
            case 8:
                // updateResultBox returns false when the box is dismissed, which goes straight to
                // the menu.
                if (!updateResultBox()) {
                    drawScene(false, false, false);
                    returnToMenu();
                    break;
                }
                // Last level of the last menu row of the last group, in story mode: the menu opens
                // on 13 if Progress.allCompleted(), and on 0 otherwise.
                if (levelIndex == levelGames.length - 1 && cursorRow + scrollOffset == menuItems.length - 1
                        && unlockedGroup == groupUnlocked.length - 1 && storyMode
                        && currentGroup == groupUnlocked.length - 1) {
                    if (Progress.allCompleted()) {
                        nextMenu = 13;
                        newUnlock = false;
                    } else {
                        nextMenu = 0;
                    }
                    setNewSong();
                    goToState(1);
                    return;
                }
                // Finishing the last row of a group whose next group is still locked unlocks it.
                // unlockedGroup is clamped to the last index, and every group up to it is marked
                // unlocked and saved.
                if (unlockedGroup < groupUnlocked.length && cursorRow + scrollOffset == menuItems.length - 1
                        && currentGroup < groupUnlocked.length - 1 && !groupUnlocked[currentGroup + 1] && storyMode) {
                    // open the next group
                    unlockedGroup++;
                    if (unlockedGroup >= groupUnlocked.length) {
                        unlockedGroup = groupUnlocked.length - 1;
                        scrollOffset = unlockedGroup;
                        if (Progress.allCompleted()) {
                            nextMenu = 13;
                            newUnlock = false;
                        }
                    }
                    for (int i = 0; i <= unlockedGroup; i++) {
                        groupUnlocked[i] = true;
                        unlockNotice = 1;
                    }
                    saveProgress();
                    groupOpened = true;
                    // Menu 2 is the default after an unlock, unless menu 13 was already chosen.
                    if (nextMenu != 13) {
                        nextMenu = 2;
                    }
                    cursorRow = 0;
                }
                setNewSong();
                goToState(1);
                break;
            case 9:
            case 10: {
                // Confirm dialog over the group background. handleConfirmInput's return value is
                // routed through goToState.
                if (autoAdvance) {
                    autoAdvance = false;
                }
                sprites[173 + currentGroup].drawFrame(GameCanvas.graphics, 0, 0, 0, 0);
                // In pointer mode the second option is forced as the choice, and the cursor is
                // placed beside it.
                if (GameCanvas.pointerMode) {
                    confirmChoice = 1;
                    cursor.setPosition((screenWidth >> 1) - 30 - (Sprite.charWidth() >> 1),
                            200 + (confirmChoice + 1) * smallFont.lineHeight() - 5);
                }
                sprites[3].drawFrame(GameCanvas.graphics, 27, screenWidth >> 1, 110, 0);
                buttonPanel.setPalette(0);
                buttonPanel.drawText(GameCanvas.graphics, menuLabel, screenWidth >> 1, 132, 17);
                int centerX = screenWidth >> 1;
                // The selected option is drawn with palette 1 and the other with palette 0.
                buttonPanel.setPalette(confirmChoice == 0 ? 1 : 0);
                buttonPanel.drawString(GameCanvas.graphics, GameCanvas.getText(26), centerX, 192, 17);
                int secondY = 200 + buttonPanel.lineHeight();
                buttonPanel.setPalette(confirmChoice == 0 ? 0 : 1);
                buttonPanel.drawString(GameCanvas.graphics, GameCanvas.getText(27), centerX, secondY - 8 + 7, 17);
                buttonPanel.setPalette(0);
                drawPanel(pointerX, pointerY);
                drawBottomBar(false, true, false);
                goToState(handleConfirmInput(key));
                break;
            }
            case 11: {
                // pause menu
                if (autoAdvance) {
                    autoAdvance = false;
                }
                sprites[173 + currentGroup].drawFrame(GameCanvas.graphics, 0, 0, 0, 0);
                drawPauseMenu();
                handlePauseInput(key);
                pauseTime = GameCanvas.systemTime();
                if (cursor.isReady() && this.choiceMade) {
                    switch (pauseChoice) {
                        // Resume: returns to resumeMode. Only mode 4 stops the countdown. For
                        // modes 1, 3 and 4 the sound pack "/4" is reloaded and track 0 restarts,
                        // and a load failure is only printed.
                        case 6:
                            pauseChoice = 0;
                            choiceMade = false;
                            Cursor.stopAll();
                            activeSoundId = -1;
                            System.out.println("STOP ALLLLLLLLL ");
                            mode = resumeMode;
                            if (mode == 4 || mode == 1 || mode == 3) {
                                if (mode != 1 && mode != 3) {
                                    stopCountdown();
                                }
                                if (musicOn) {
                                    System.out.println("--------------------------- ");
                                    Cursor.release(0);
                                    Cursor.release(1);
                                }
                                try {
                                    Cursor.load("/4", 0);
                                    playTrack(0, 0, 0, 100, 0);
                                } catch (Exception e) {
                                    System.out.println(new StringBuffer().append("PACK SOUND---------").append(e)
                                            .toString());
                                }
                            }
                            GameCanvas.clearKeys();
                            break;
                        case 7:
                            pauseChoice = 0;
                            choiceMade = false;
                            // Toggles music. Turning it on plays track 6, and turning it off stops
                            // all sound.
                            musicOn = !musicOn;
                            System.out.println(new StringBuffer().append("playing IGM_OPTION sound.....")
                                    .append(musicOn).toString());
                            if (musicOn) {
                                System.out.println("playing confirm sound.....");
                                playTrack(0, 6, 1, 100, 0);
                                break;
                            }
                            Cursor.stopAll();
                            activeSoundId = -1;
                            break;
                        // Help screen (mode 12) with text id 85.
                        case 8:
                            pauseChoice = 0;
                            choiceMade = false;
                            mode = 12;
                            helpTextId = 85;
                            break;
                        // Both options open confirm dialog mode 10 through setupMenu. Option 10
                        // also stops all sound first.
                        case 9:
                            pauseChoice = 0;
                            choiceMade = false;
                            mode = 10;
                            setupMenu(25, 5, 4);
                            break;
                        case 10:
                            pauseChoice = 0;
                            choiceMade = false;
                            mode = 10;
                            Cursor.stopAll();
                            activeSoundId = -1;
                            setupMenu(4, 5, 11);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 12: {
                // Help screen. Key 19 goes back to the pause menu through goToState(5). Other keys
                // are cleared, and goToState(0) changes nothing, so help stays up.
                drawIntroScreen(5, 6);
                drawBottomBar(false, false, true);
                int next;
                if (key > 0) {
                    if (key == 19) {
                        pauseChoice = 0;
                        next = 5;
                    } else {
                        GameCanvas.clearKeys();
                        next = 0;
                    }
                } else {
                    next = 0;
                }
                goToState(next);
                break;
            }
            default:
                break;
        }
        // key 18 opens the pause menu
        if (key == 18 && mode != 11 && mode != 12 && mode != 8 && mode != 7 && mode != 1 && mode != 6) {
            // Pausing during post-play sets interrupted.
            if (mode == 4) {
                this.interrupted = true;
            }
            pauseIndex = 0;
            // A pause opened from a confirm dialog keeps the earlier resumeMode, so resuming goes
            // back to the mode that opened the dialog.
            if (mode != 10) {
                resumeMode = mode;
            }
            mode = 11;
            // The cursor starts on the first pause row. Rows start at y 140 and are 21 px apart.
            cursor.setPosition((screenWidth >> 1) - 10, 140 + 21 * pauseIndex);
            Cursor.stop(0);
            Cursor.stop(1);
        }
    }

    /**
     * Called on suspend. Sound channel 0 is stopped when sound is on, with any exception ignored,
     * and resumeTime is reset. When nextScreen is 30 it enters the pause menu like key 18, with
     * two differences: resumeMode is kept when the mode is 10, 11 or 12, and channel 1 is paused
     * instead of stopped.
     */
    protected final void onSuspend() {
        if (GameMidlet.soundOn) {
            try {
                Cursor.stop(0);
            } catch (Exception e) {}
        }
        GameCanvas.suspended = true;
        resumeTime = 0L;
        switch (GameCanvas.nextScreen) {
            case 30:
                if (mode == 4) {
                    interrupted = true;
                }
                pauseIndex = 0;
                if (mode != 10 && mode != 11 && mode != 12) {
                    resumeMode = mode;
                }
                // The mode changes to the pause menu only from modes that allow a pause. The
                // summary, result and dialog screens keep their mode.
                if (mode != 10 && mode != 12 && mode != 6 && mode != 7 && mode != 8 && mode != 1) {
                    mode = 11;
                }
                cursor.setPosition((screenWidth >> 1) - 10, 140 + 21 * pauseIndex);
                Cursor.stop(0);
                Cursor.pause(1);
                break;
            default:
                break;
        }
    }

    /**
     * Maps a dialog outcome to an action. 1 and 4 show the menu layout and switch to screen 31 (4
     * also selects menu 0). 2 resumes the stored mode. 3 restarts the current level. 5 reopens the
     * pause menu. 11 sets nextScreen to -1. Any other value, including 0, leaves everything
     * unchanged.
     */
    private void goToState(int state) {
        switch (state) {
            case 1:
                showLayout(menuLayout);
                GameCanvas.nextScreen = 31;
                return;
            case 2:
                // Resuming post-play stops the countdown, and keys and touch are cleared so the
                // closing input does not reach the game.
                mode = resumeMode;
                if (mode == 4) {
                    stopCountdown();
                }
                GameCanvas.clearKeys();
                clearTouch();
                return;
            case 3: {
                mode = 0;
                setState2(0);
                continuing = false;
                int count;
                // Restart uses the same reload as the end of a tutorial. For game 7 with getCount
                // 2, the unload is skipped.
                if ((count = getCount(levelIndex)) != 2 || levelGames[levelIndex] != 7) {
                    unloadGame(levelGames[levelIndex], levelInfo[levelIndex][0]);
                }
                loadGame(levelGames[levelIndex], levelInfo[levelIndex][0]);
                playLevelSound(countGroups(), countGroupsUpTo());
                return;
            }
            case 4:
                showLayout(menuLayout);
                GameCanvas.nextScreen = 31;
                nextMenu = 0;
                return;
            case 5:
                pauseChoice = 0;
                choiceMade = false;
                pauseIndex = 0;
                mode = 11;
                cursor.setPosition((screenWidth >> 1) - 10, 140 + 21 * pauseIndex);
                GameCanvas.clearKeys();
                return;
            case 11:
                GameCanvas.nextScreen = -1;
                break;
            default:
                break;
        }
    }
}
