/**
 * Runs a per-frame phase machine for a chain of minigame stages. The phases are an intro and a
 * stage map (0–2), a per-minigame start check (3), and live play (4), which grades progress at
 * intervals and writes a five-slot result entry per level when the round ends. After that come
 * result and reward screens (5–8), a two-option confirmation (9–10), and a pause menu with a help
 * screen (11–12). updateState polls one key per call, runs the current phase, and may then divert
 * to the pause menu; handleSoftKey does the same diversion when nextState is 30. The shared cursor
 * is phase, and gridWidth remembers where to go back after pausing. changeState2 turns a menu
 * action code into a phase change, a stage restart or a hand-off through ResourceLoader.nextState.
 */
public final class GameController extends ResourceLoader {
    private int[] keyCodes = new int[]{46, 47, 48, 49, 50, 51, 52, -1, 0};
    private int offset;
    private int colCount;
    private int bakeCount;
    private int[] buildRects;
    private int[] cellRows;
    private int lives;
    private int columnIndex2;
    private int tickCounter;
    private SoundPlayer cursor;
    private int delay;
    private int drawCount;
    private int fadeAlpha;
    private int[] cellValues2;
    private boolean fullyDrawn;
    private boolean flagE;
    private static int[] levelData2;
    private static int[] colorIndices = new int[]{7, 15, 13, 9};
    private boolean cheatActive;
    private int cursorY3;
    private static int frameCounter = 0;
    private static int menuY;
    /**
     * Current step of updateState's switch, 0 to 12; any other value draws and does nothing.
     */
    private int phase;
    /**
     * Phase to return to when the pause menu closes: pause action 6 and changeState2(2) copy it
     * back into phase.
     */
    private int gridWidth;
    /**
     * Index into gradeCodes and levelData, and, times five, into itemWeights.
     */
    private int levelIndex;
    /**
     * Flat result table with five ints per level: text id, extra text id (-1 here), percent, 0,
     * and grade from -1 to 2.
     */
    private int[] itemWeights;
    private int gridHeight;
    /**
     * Clock time when the final results screen starts; phase 7 waits 2000 ms from it before moving
     * the sprite.
     */
    private long startTime;
    private int[] colOffsets;
    private int[] listC;
    private int[] holdPieces;
    /**
     * Cursor row in the pause menu; it wraps over enemyIds.length entries and indexes bonusTable2.
     */
    private int pauseTicks;
    /**
     * Pause action code chosen by the cursor: 6 to 10 are acted on once the cursor sprite reports
     * activation.
     */
    private int delayTicks;
    /**
     * Set when a pause action is chosen, and cleared when it runs, so each choice runs once.
     */
    private boolean hasAction;
    private int[] enemyIds;
    private int[] bonusTable2;
    private int totalUnits;
    private int elapsedTime;
    private boolean needsRedraw2;
    private boolean finished2;
    private SoundScript smallFont;
    private SoundScript menuFont;
    /**
     * Next elapsedTime at which play is evaluated; it is advanced by checkInterval after each
     * evaluation.
     */
    private int coinCount;
    /**
     * Frames between progress evaluations during play; -1 turns evaluation off.
     */
    private int checkInterval;
    private int evalBase;
    private long lastTick;
    private int altValue;
    private int animPhase;
    private String label;
    /**
     * Selected option on the confirmation screen: 0 picks animPhase, 1 picks altValue.
     */
    private int focusIndex;
    private String[] itemNames;
    private int[] currentLevels;
    private int[] levelStarts;
    private int labelIndex;
    private int labelRow;
    private String headerText;
    private int headerId;
    private long elapsedMs;
    private SoundScript iconFont;
    private SoundScript hintFont;
    private int menuX;
    private int columnIndex;
    private int iconId;
    private boolean hasBonus2;
    private String footerText;
    private int captionId;
    private boolean cancelled;
    private boolean dirty2;
    private int minigameId;
    private boolean flagBlink2;
    private SoundScript ballSprite;
    /**
     * When set, phase 3 starts at once and the round ends by restarting the stage instead of
     * grading it.
     */
    private boolean autoMode;
    private boolean isBusy;
    private boolean canExit;
    private boolean gameOver2;
    private boolean dirty3;
    private int scoreTotal;
    private int pathIndex;
    /**
     * Count per minigame id; the auto path caps it at 1, and 0 there makes the stage eligible for
     * autoMode.
     */
    private static int[] attempts;
    private int[] markerIds;
    private static boolean isMuted;
    private int[] columnCells;
    private String captionText;
    private SoundScript barFont2;
    private boolean debugOverlay;
    private boolean isActive;
    private boolean dirty;
    private int scrollOffset2;
    private int barCount;
    private long animTimer2;
    private int[] itemIds;
    private int[] bestTimes;
    private int[] dropFlags;
    /**
     * Grade per itemIndex, stored as a byte; values -1 to 2 fit without loss.
     */
    private byte[] saveBuffer;
    private int itemIndex;
    /**
     * Value per level; equal neighbours make grading chain straight into the next level.
     */
    private int[] gradeCodes;
    /**
     * Per level: [0] goes to initState and uninitStage with the grade code, and [1] is the title
     * text id copied into results.
     */
    private int[][] levelData;
    private int[] animScript;
    private int[][] boardGrid;
    private int enemyCount;
    private int boardRows;
    private int boardCols;
    private boolean isCleared;
    private SoundScript cursorSprite2;
    private int bestScore;
    private int pickCount;
    private int[] clearNodes;
    private int missCount2;
    private int missLimit;
    private boolean isRewarded;
    private int currentScore;
    private int hitsMax;
    private int mistakes;
    private int stateIndex;
    private int energy;
    private int entryCount;
    private int lastPathIndex;
    private SoundScript currentSprite;
    private int[] hitRecord;
    /**
     * Theme unlock flags; phase 8 sets every entry up to bufferHead.
     */
    private boolean[] unlocked;
    private int bufferHead;
    private int themeIndex;
    /**
     * Per-theme counter compared with columnIndex2 + offset at the end of the last level.
     */
    private static int[] bitmaskArray;
    private boolean isPerfect;
    private boolean hitPending;
    private boolean hasMoreBelow;
    private int flagsByte;
    private boolean isActionPending;


    /**
     * Stage map rows; each row lists node ids ending at a 0 entry, and ids are one more than
     * getQueueValue's numbering.
     */
    private byte[][] levelMap;
    private int levelRows;
    /**
     * Pairs of bytes (node id, parent id); a parent id of 0 or below means no link is drawn.
     */
    private byte[] levelPairs;

    /**
     * Node sprites indexed by node id minus 1.
     */
    private SoundScript[] blockSprites;
    private SoundScript backgroundSprite;

    private int screenWidth;
    private int screenHeight2;
    private static SoundScript[] sprites;
    private boolean musicOn;
    private static int activeMusicId;

    /**
     * Runs one frame. It reads a key and passes it to handleStateInput, then acts on phase. After
     * the switch, key 18 opens the pause menu, except in phases 1, 6, 7, 8, 11 and 12.
     */
    private void updateState() {
        // Only values above 0 count as a press in the branches below.
        int key = ResourceLoader.pollKey();
        this.handleStateInput(key);
        switch (this.phase) {
            // Intro. While handleStateInput returns false and isActionPending is set, the screen
            // keeps painting. Otherwise the stage moves to phase 2.
            case 0:
                if (!this.handleStateInput(key) && this.isActionPending) {
                    isMuted = false;
                    this.paintScreen(false, true, false);
                } else {
                    // Auto mode applies only while the stage cannot be exited yet, this minigame
                    // has no counted attempt, and flagE is set.
                    if (!this.canExit && attempts[this.minigameId] < 1 && this.flagE) {
                        this.autoMode = true;
                    }

                    // Flushing here keeps the key that ended the intro from reaching the next
                    // phase.
                    ResourceLoader.flushInput();
                    this.phase = 2;
                    this.setState(1);
                    this.isActionPending = false;
                }
                break;
            // Stage map screen; key 5 goes back to the intro and resets barCount and animTimer2.
            case 1: {
                if (key == 5) {
                    this.phase = 0;
                    ResourceLoader.flushInput();
                    this.barCount = 0;
                    this.animTimer2 = 0L;
                    break;
                }

                // Clears the screen to colour 0, then draws frame 30 of sprite 3 centred near the
                // top as the panel.
                ResourceLoader.canvas.setColor(0);
                ResourceLoader.canvas.fillRect(0, 0, this.screenWidth, this.screenHeight2);
                this.smallFont.setAlignment(0);
                sprites[3].draw(ResourceLoader.canvas, 30, this.screenWidth >> 1, 30, 0);

                // find the deepest row holding the current node
                int selectedRow;
                // Scans rows from the last index down to 0 and stops at the first row that holds
                // the current node. If no row matches, selectedRow ends at -1.
                for (selectedRow = this.levelRows - 1; selectedRow >= 0; --selectedRow) {
                    boolean found = false;

                    // The inner loop has no length bound, so every row must end with a 0 entry.
                    for (int pressed = 0; this.levelMap[selectedRow][pressed] != 0; ++pressed) {
                        if (this.getQueueValue() == this.levelMap[selectedRow][pressed] - 1) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }
                }

                // Rows are laid out as columns 65 pixels apart, starting at x 32. With two rows or
                // fewer, the first column is centred instead.
                int rowX = 32;
                if (this.levelRows <= 2) {
                    rowX = (this.screenWidth - 65) / 2;
                }

                // Shifts the layout left by whole columns until the selected row's column is
                // within 10 pixels of the right edge. Example: screenWidth 176, levelRows 4,
                // selectedRow 0 gives 32 + 195 = 227 > 166, so rowX goes to -33 and then 162 stops
                // the loop.
                while (rowX + (this.levelRows - 1 - selectedRow) * 65 > this.screenWidth - 10) {
                    rowX -= 65;
                }
                int clipWidth = sprites[3].getPixelWidth(30);
                // The clip is frame 30's width, centred, so columns pushed off the panel are cut.
                ResourceLoader.canvas.setClip((this.screenWidth - clipWidth) / 2, 0, clipWidth, this.screenHeight2);

                // Row levelRows - 1 is drawn leftmost and each lower index one column further
                // right.
                for (int rowY = this.levelRows - 1; rowY >= 0; --rowY) {
                    int colCount;
                    // Counts the entries before the 0 terminator.
                    for (colCount = 0; this.levelMap[rowY][colCount] != 0; ++colCount) {
                    }

                    for (int colX = 0; colX < colCount; ++colX) {
                        // Nodes in a column are 28 pixels apart and centred on y 135. Example:
                        // with 3 nodes, colX 0, 1, 2 land at y 93, 121 and 149.
                        this.backgroundSprite.draw(ResourceLoader.canvas, 0, rowX, ((colX << 1) - colCount) * 28 / 2 + 135, 0);
                        int entity;
                        // The current node cycles through its frames, advancing every two ticks;
                        // other nodes use the plain draw call.
                        if (this.getQueueValue() == this.levelMap[rowY][colX] - 1) {
                            entity = ResourceLoader.tick / 2 % this.blockSprites[this.levelMap[rowY][colX] - 1].getFrameCount(0);
                            this.blockSprites[this.levelMap[rowY][colX] - 1].draw(ResourceLoader.canvas, 0, entity, rowX, ((colX << 1) - colCount) * 28 / 2 + 135, 0);
                        } else {
                            this.blockSprites[this.levelMap[rowY][colX] - 1].draw(ResourceLoader.canvas, 0, rowX, ((colX << 1) - colCount) * 28 / 2 + 135, 0);
                        }

                        // The link starts 10 pixels right of and 10 above the node and ends 45
                        // pixels right of that start, which reaches into the next column.
                        entity = rowX + 10;
                        int y = ((colX << 1) - colCount) * 28 / 2 + 135 - 10;
                        int endX = entity + 65 - 20;

                        int pair;
                        // Finds this node's pair by matching its id. The loop has no bound, so
                        // every id in levelMap must appear as a first byte in levelPairs.
                        for (pair = 0; this.levelMap[rowY][colX] != this.levelPairs[pair << 1]; ++pair) {
                        }

                        // draw the link to the parent node in the previous row
                        if (this.levelPairs[(pair << 1) + 1] > 0) {
                            int tx;
                            // Finds the parent's column in the previous row. rowY - 1 is read, so
                            // only rows after row 0 may have a positive parent.
                            for (tx = 0; tx < this.levelMap[rowY - 1].length && this.levelMap[rowY - 1][tx] != this.levelPairs[(pair << 1) + 1]; ++tx) {
                            }

                            int prevCount;
                            for (prevCount = 0; this.levelMap[rowY - 1][prevCount] > 0; ++prevCount) {
                            }

                            // The end point takes the parent's vertical position with the same
                            // 28-pixel spacing as the nodes.
                            int endY = ((tx << 1) - prevCount) * 28 / 2 + 135 - 10;
                            // One dot per 8 pixels of length. Example: dx 45 and dy 28 give
                            // sqrt(2809) = 53, so 6 dots. A link shorter than 8 pixels draws no
                            // dots, only the end mark.
                            int steps = ResourceLoader.sqrt((endX - entity) * (endX - entity) + (endY - y) * (endY - y)) / 8;

                            for (int step = 0; step < steps; ++step) {
                                // Step sizes are truncated integer quotients, so the last dot can
                                // fall short of the end mark drawn after the loop.
                                this.backgroundSprite.draw(ResourceLoader.canvas, 2, entity + (endX - entity) / steps * step, y + (endY - y) / steps * step, 0);
                            }

                            this.backgroundSprite.draw(ResourceLoader.canvas, 3, endX, endY, 0);
                        }
                    }

                    // Moves to the next column for the next row.
                    rowX += 65;
                }

                // Restores the full-screen clip so the text below is not cut to the panel.
                ResourceLoader.canvas.setClip(0, 0, this.screenWidth, this.screenHeight2);
                // The title text id is itemIds[itemIndex] - 46 + 242; for example, item id 47
                // gives text 243.
                this.smallFont.drawText(ResourceLoader.canvas, ResourceLoader.getText(this.itemIds[this.itemIndex] - 46 + 242), this.screenWidth >> 1, 3, 17);
                this.drawSpriteText(ResourceLoader.getText(this.levelData[this.levelIndex][1]), this.smallFont, this.screenWidth >> 1, 32, 140, 17);
                // The prompt (text 7) shows while tick % 8 is 5, 6 or 7, so it blinks.
                if (ResourceLoader.tick % 8 > 4 && this.phase != 10) {
                    this.smallFont.drawText(ResourceLoader.canvas, ResourceLoader.getText(7), this.screenWidth >> 1, 186, 3);
                }
                break;
            }
            // Waits for handleStateInput to return true, then enters the start check with
            // setState(2).
            case 2:
                if (!this.handleStateInput(key)) {
                    this.consumeKey(0);
                    this.paintScreen(false, true, false);
                } else {
                    this.phase = 3;
                    this.setState(2);
                }
                break;
            case 3: {
                boolean ok;
                // In auto mode the attempt count for this minigame is raised and capped at 1, and
                // play starts at once.
                if (this.autoMode) {
                    attempts[this.minigameId]++;
                    if (attempts[this.minigameId] >= 1) {
                        attempts[this.minigameId] = 1;
                    }

                    this.isBusy = true;
                    this.scoreTotal = 0;
                    ok = true;
                } else {
                    switch (this.minigameId) {
                        case 0:
                            ok = this.isCleared;
                            break;
                        case 2:
                            ok = this.pickCount == 2;
                            break;
                        case 4:
                            // Minigame 4 starts on any of these eight key codes.
                            ok = key == 1 || key == 8 || key == 2 || key == 14 || key == 3 || key == 10 || key == 4 || key == 12;
                            break;
                        case 7:
                            // Minigame 7 uses those keys in level modes 0, 2 and 3; in other modes
                            // it waits for isRewarded.
                            int levelMode = this.getLevelMode(this.levelIndex);
                            if (levelMode != 0 && levelMode != 2 && levelMode != 3) {
                                ok = this.isRewarded;
                            } else {
                                ok = key == 1 || key == 8 || key == 2 || key == 14 || key == 3 || key == 10 || key == 4 || key == 12;
                            }
                            break;
                        case 8:
                            ok = ResourceLoader.isKeyHeld(3) || ResourceLoader.isKeyHeld(8);
                            break;
                        case 10:
                            ok = true;
                            break;
                        case 12:
                            ok = this.mistakes == 0;
                            break;
                        case 14:
                            ok = this.stateIndex == 1;
                            break;
                        case 15:
                            ok = ResourceLoader.isKeyPressed(1) || ResourceLoader.isKeyPressed(8);
                            break;
                        case 16:
                            ok = true;
                            break;
                        case 17:
                            ok = true;
                            break;
                        case 18:
                            ok = ResourceLoader.isKeyPressed(1) || ResourceLoader.isKeyPressed(8) || ResourceLoader.isKeyPressed(14) || ResourceLoader.isKeyPressed(2);
                            break;
                        case 19:
                            ok = true;
                            break;
                        // Minigames not listed start while key 5 is held.
                        default:
                            ok = ResourceLoader.isKeyHeld(5);
                            break;
                    }
                }

                // Starting play consumes the key and resumes the timer before switching to phase
                // 4.
                if (ok) {
                    this.consumeKey(key);
                    this.resumeTimer();
                    this.setState(2);
                    this.phase = 4;
                    break;
                }

                // Before the start condition holds, the minigame still steps its animation and
                // paints each frame.
                this.handleStateInput(key);
                this.consumeKey(key);
                this.stepAnimation();
                this.paintScreen(false, true, false);
                break;
            }
            // A true result from consumeKey ends the round and falls through to the grading below;
            // false keeps play going.
            case 4: {
                if (!this.consumeKey(key)) {
                    // Evaluation runs once elapsedTime reaches coinCount, and then coinCount moves
                    // one interval further on.
                    if (this.checkInterval != -1 && this.elapsedTime >= this.coinCount) {
                        int progress;
                        switch (this.minigameId) {
                            case 0: {
                                // Compares the count against a linear pace over the board.
                                // Example: 80 cells at elapsedTime 30 of totalUnits 60 expect 40,
                                // and enemyCount 34 gives ratio 85, so progress 2.
                                int cells = this.boardRows * this.boardCols;
                                int expected = (int) ((long) (cells * this.elapsedTime) / this.totalUnits);
                                int ratio = this.enemyCount * 100 / expected;
                                progress = ratio > 75 ? 2 : ratio > 50 ? 1 : 0;
                                break;
                            }
                            case 1: {
                                // Scales the percent by totalUnits / elapsedTime, so 40% done at
                                // half time reads as 80 (above 75, so 2). This minigame's middle
                                // band starts above 65.
                                int ratio = this.getCompletionPercent() * this.totalUnits / this.elapsedTime;
                                progress = ratio > 75 ? 2 : ratio > 65 ? 1 : 0;
                                break;
                            }
                            case 2:
                                progress = 0;
                                break;
                            case 3:
                                progress = 0;
                                break;
                            case 4:
                                // Progress is 1 only while bestScore is under 5000.
                                progress = this.bestScore < 5000 ? 1 : 0;
                                break;
                            case 5: {
                                int ratio = this.getProgressPercent() * this.totalUnits / this.elapsedTime;
                                progress = ratio > 75 ? 2 : ratio > 50 ? 1 : 0;
                                break;
                            }
                            case 6:
                                progress = 0;
                                break;
                            case 7: {
                                int lm = this.getLevelMode(this.levelIndex);
                                // Progress is 1 only in level modes 0, 2 and 3 while missCount2 is
                                // below missLimit.
                                progress = lm != 0 && lm != 2 && lm != 3 || this.missCount2 >= this.missLimit ? 0 : 1;
                                break;
                            }
                            case 8: {
                                int ratio = this.getMinigame8Percent() * this.totalUnits / this.elapsedTime;
                                // From here on the bands include their bounds (>= 75, >= 50),
                                // unlike the strict cases above.
                                progress = ratio >= 75 ? 2 : ratio >= 50 ? 1 : 0;
                                break;
                            }
                            case 9: {
                                // Divides hits first, then applies the time scale. Example: 6 of
                                // 10 hits at half time gives 60 * 2 = 120, so progress 2.
                                int ratio = this.currentScore * 100 / this.hitsMax * this.totalUnits / this.elapsedTime;
                                progress = ratio >= 75 ? 2 : ratio >= 50 ? 1 : 0;
                                break;
                            }
                            case 10:
                                progress = 0;
                                break;
                            case 11:
                                progress = 0;
                                break;
                            case 12:
                                progress = 0;
                                break;
                            case 13: {
                                // Energy is read out of 400. Example: energy 200 at elapsedTime 50
                                // of totalUnits 100 gives 100, so progress 2.
                                int ratio = this.energy * this.totalUnits * 100 / 400 / this.elapsedTime;
                                progress = ratio >= 75 ? 2 : ratio >= 50 ? 1 : 0;
                                break;
                            }
                            case 14:
                                progress = 0;
                                break;
                            case 15: {
                                int ratio = this.getProgressPercent4() * this.totalUnits / this.elapsedTime;
                                progress = ratio >= 75 ? 2 : ratio >= 50 ? 1 : 0;
                                break;
                            }
                            case 16:
                                progress = 0;
                                break;
                            case 17:
                                progress = 1;
                                break;
                            case 18: {
                                // Minigame 18's percent is used as is, with no time scaling.
                                int ratio = this.getMinigame18Percent();
                                progress = ratio >= 75 ? 2 : ratio >= 50 ? 1 : 0;
                                break;
                            }
                            case 19:
                                progress = 0;
                                break;
                            default:
                                new StringBuffer().append("This minigame (id: ").append(this.minigameId).append(" does not have evaluate progress function");
                                progress = 0;
                                break;
                        }

                        // Passes the progress level, 0 to 2, together with evalBase.
                        this.startMessageForCode(progress, this.evalBase);
                        this.coinCount = this.elapsedTime + this.checkInterval;
                    }

                    // Each play frame steps the animation, calls handleStateInput with no key and
                    // repaints.
                    this.stepAnimation();
                    this.handleStateInput(0);
                    this.paintScreen(false, true, false);
                    break;
                }

                // Auto mode ends the round by resetting the run flags and restarting the same
                // stage through phase 0, the same steps as changeState2(3).
                if (this.autoMode) {
                    this.isBusy = false;
                    this.canExit = true;
                    this.gameOver2 = false;
                    this.dirty3 = false;
                    this.pathIndex = 0;
                    this.scoreTotal = 0;
                    this.phase = 0;
                    this.setState(0);
                    this.cancelled = false;
                    int lm = this.getLevelMode(this.levelIndex);
                    // uninitStage is skipped only when the level mode is 2 and the grade code is
                    // 7; initState always runs.
                    if (lm != 2 || this.gradeCodes[this.levelIndex] != 7) {
                        this.uninitStage(this.gradeCodes[this.levelIndex], this.levelData[this.levelIndex][0]);
                    }

                    this.initState(this.gradeCodes[this.levelIndex], this.levelData[this.levelIndex][0]);
                    this.playLevelSound(this.countGroups(), this.getQueueValue());
                    this.autoMode = false;
                    break;
                }

                // each result entry: text id, extra id, percent, reserved, grade
                int base = this.levelIndex * 5;
                // This path writes full marks: 100 percent and grade 2.
                if (this.cheatActive) {
                    this.itemWeights[base] = this.levelData[this.levelIndex][1];
                    this.itemWeights[base + 1] = -1;
                    this.itemWeights[base + 2] = 100;
                    this.itemWeights[base + 3] = 0;
                    this.itemWeights[base + 4] = 2;
                } else {
                    switch (this.minigameId) {
                        case 0: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getMinigame0Percent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            // Grades are >= 90 for 2, >= 70 for 1, >= 50 for 0, and -1 below that;
                            // for example, 75 gives 1.
                            this.itemWeights[base + 4] = (percent = this.getMinigame0Percent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 1: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getCompletionPercent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getCompletionPercent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 2: {
                            int percent = this.getMatchPercent();
                            int grade;
                            if (percent >= 90) {
                                grade = 2;
                            } else if (percent >= 70) {
                                grade = 1;
                            } else if (percent >= 50) {
                                // In the 50–69 band, minigame 2 gets grade 0 only when
                                // hitRecord[0] is -1; otherwise it fails.
                                if (this.hitRecord[0] == -1) {
                                    grade = 0;
                                } else {
                                    grade = -1;
                                }
                            } else {
                                grade = -1;
                            }
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = percent;
                            this.itemWeights[base + 3] = 0;
                            this.itemWeights[base + 4] = grade;
                            break;
                        }
                        case 3: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getMinigame3Percent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getMinigame3Percent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 4: {
                            // Slot 2 stores the first call's value, and the grade comes from a
                            // second call.
                            int score = this.getMinigame4Percent();
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = score;
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getMinigame4Percent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 5: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getProgressPercent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getProgressPercent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 6:
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getMinigame6Percent();
                            this.itemWeights[base + 3] = 0;
                            // Minigame 6 takes its grade from getMinigame6Grade instead of the
                            // percent bands.
                            this.itemWeights[base + 4] = this.getMinigame6Grade();
                            break;
                        case 7: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            // Level modes 0, 2 and 3 grade by getMinigame7Percent. Mode 1 grades
                            // like minigame 6, and any other mode leaves slots 1 to 4 as they
                            // were.
                            switch (this.getLevelMode(this.levelIndex)) {
                                case 0:
                                case 2:
                                case 3: {
                                    this.itemWeights[base + 1] = -1;
                                    this.itemWeights[base + 2] = this.getMinigame7Percent();
                                    this.itemWeights[base + 3] = 0;
                                    int percent = 0;
                                    switch (this.getLevelMode(this.levelIndex)) {
                                        case 0:
                                        case 2:
                                        case 3:
                                            percent = this.getMinigame7Percent();
                                            break;
                                        case 1:
                                            percent = this.getMinigame6Percent();
                                            break;
                                        default:
                                            break;
                                    }
                                    this.itemWeights[base + 4] = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                                    break;
                                }
                                case 1:
                                    this.itemWeights[base + 1] = -1;
                                    this.itemWeights[base + 2] = this.getMinigame6Percent();
                                    this.itemWeights[base + 3] = 0;
                                    this.itemWeights[base + 4] = this.getMinigame6Grade();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 8: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getMinigame8Percent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getMinigame8Percent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 9: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getMinigame9Percent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getMinigame9Percent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 10: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getMinigame10Percent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getMinigame10Percent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 11: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getMinigame11Percent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getMinigame11Percent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 12: {
                            int percent = this.getMinigame12Percent();
                            int grade = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = percent;
                            this.itemWeights[base + 3] = 0;
                            this.itemWeights[base + 4] = grade;
                            break;
                        }
                        case 13: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getMinigame13Percent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getMinigame13Percent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 14: {
                            int percent = this.getMinigame14Percent();
                            int grade = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = percent;
                            this.itemWeights[base + 3] = 0;
                            this.itemWeights[base + 4] = grade;
                            break;
                        }
                        case 15: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getProgressPercent4();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getProgressPercent4()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 16: {
                            int percent = this.getMinigame16Percent();
                            int grade = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = percent;
                            this.itemWeights[base + 3] = 0;
                            this.itemWeights[base + 4] = grade;
                            break;
                        }
                        case 17: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getMinigame17Percent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getMinigame17Percent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 18: {
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = this.getMinigame18Percent();
                            this.itemWeights[base + 3] = 0;
                            int percent;
                            this.itemWeights[base + 4] = (percent = this.getMinigame18Percent()) >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            break;
                        }
                        case 19: {
                            // Percent falls as the path index grows. lastPathIndex is incremented
                            // and kept. Example: entryCount 11 and lastPathIndex 2 give 100 - 3 *
                            // 100 / 10 = 70, so grade 1.
                            int divisor = this.entryCount - 1;
                            int percent = this.lastPathIndex == 0 ? 100 : 100 - ++this.lastPathIndex * 100 / divisor;
                            int grade = percent >= 90 ? 2 : percent >= 70 ? 1 : percent >= 50 ? 0 : -1;
                            this.itemWeights[base] = this.levelData[this.levelIndex][1];
                            this.itemWeights[base + 1] = -1;
                            this.itemWeights[base + 2] = percent;
                            this.itemWeights[base + 3] = 0;
                            this.itemWeights[base + 4] = grade;
                            break;
                        }
                        default:
                            new StringBuffer().append("This minigame (id: ").append(this.minigameId).append(" does not have get_result function");
                            break;
                    }
                }

                // Reads the grade just written for this level and stores it for the current item.
                int resultGrade = this.itemWeights[this.levelIndex * 5 + 4];
                this.saveBuffer[this.itemIndex] = (byte) resultGrade;
                this.flagBlink2 = true;
                // Offsets the grade's text id by 137, so gradeTextId 13 gives caption 150.
                this.captionId = this.gradeTextId(this.itemWeights[this.levelIndex * 5 + 4]) - 12 + 149;
                ResourceLoader.flushInput();
                this.needsRedraw2 = true;
                // When the next level has the same grade code, the round chains on. It moves to
                // that level, releases the old stage, opens colOffsets and hands off with
                // nextState 31. Otherwise it shows results in phase 5.
                if (this.levelIndex < this.gradeCodes.length - 1 && this.gradeCodes[this.levelIndex] == this.gradeCodes[this.levelIndex + 1]) {
                    this.levelIndex++;
                    this.canExit = false;
                    this.cancelled = true;
                    this.uninitStage(this.gradeCodes[this.levelIndex - 1], this.levelData[this.levelIndex - 1][0]);
                    this.openList(this.colOffsets);
                    ResourceLoader.nextState = 31;
                } else {
                    this.scrollOffset2 = this.gradeTextId(resultGrade);
                    this.setState(3);
                    this.currentSprite = null;
                    this.phase = 5;
                }

                int resultBase = this.levelIndex * 5;
                SoundPlayer.stop(0);
                // The sound path is 3 for a failing grade of -1 and 6 otherwise; channel 0 is
                // stopped first.
                if (this.itemWeights[resultBase + 4] == -1) {
                    this.drawPath(0, 3, 1, 100, 0);
                    break;
                }

                this.drawPath(0, 6, 1, 100, 0);
                break;
            }
            // Results screen; handleStateInput returning true moves on.
            case 5:
                if (!this.handleStateInput(key)) {
                    this.consumeKey(0);
                } else {
                    // Builds a one-entry list from the level's result entry (text, grade, percent)
                    // and starts the animated result display in phase 6. Without flagBlink2 it
                    // plays path 3 and shows the confirmation in phase 9.
                    if (this.flagBlink2) {
                        this.canExit = false;
                        this.phase = 6;
                        int dir = this.levelIndex * 5;
                        int textId = this.itemWeights[dir + 1];
                        int score = this.itemWeights[dir + 2];
                        int grade = this.itemWeights[dir + 4];
                        this.hasBonus2 = false;
                        this.itemNames = new String[1];
                        this.currentLevels = new int[1];
                        this.levelStarts = new int[1];
                        this.hintFont = null;
                        // A negative text id, which grading writes as -1, shows a single space.
                        if (textId >= 0) {
                            this.itemNames[0] = ResourceLoader.getText(textId);
                        } else {
                            this.itemNames[0] = " ";
                        }

                        this.currentLevels[0] = 0;
                        this.levelStarts[0] = grade;
                        this.headerText = ResourceLoader.getText(this.gradeTextId(grade));
                        this.labelIndex = 0;
                        this.labelRow = score;
                        this.footerText = ResourceLoader.getText(11);
                        this.iconId = 27;
                        this.columnIndex = 0;
                        this.startResultDisplay();
                    } else {
                        SoundPlayer.stop(0);
                        this.drawPath(0, 3, 1, 100, 0);
                        this.phase = 9;
                    }

                    ResourceLoader.flushInput();
                }

                this.paintScreen(false, false, false);
                break;
            case 6: {
                // While updateTransition returns false the display keeps painting. Minigame 12
                // finishes through finishRound and the others through dispatchPendingAction.
                if (!this.updateTransition()) {
                    this.captionText = null;
                    this.paintScreen(false, false, false);
                    if (this.minigameId == 12) {
                        this.finishRound();
                    } else {
                        this.dispatchPendingAction();
                    }
                } else if (++this.levelIndex < this.gradeCodes.length) {
                    this.cancelled = true;
                    this.uninitStage(this.gradeCodes[this.levelIndex - 1], this.levelData[this.levelIndex - 1][0]);
                    this.openList(this.colOffsets);
                    ResourceLoader.nextState = 31;
                    this.clearData();
                } else {
                    // Undoes the increment so levelIndex points at the last level again.
                    this.levelIndex--;
                    this.itemWeights = this.cloneArray(this.itemWeights);
                    this.loadLevelData(this.itemWeights);
                    this.phase = 7;
                    this.startTime = ResourceLoader.clockMs();
                    // Starts the moving sprite at mid-screen; phase 7 then animates gridHeight.
                    this.gridHeight = this.screenHeight2 / 2;
                    this.drawPath(0, 7, 1, 100, 0);
                    // The theme counter advances, and isPerfect is set, only when it equals
                    // columnIndex2 + offset and hasMoreBelow holds.
                    if (bitmaskArray[this.themeIndex] == this.columnIndex2 + this.offset && this.hasMoreBelow) {
                        bitmaskArray[this.themeIndex]++;
                        this.isPerfect = true;
                        this.updateMenuHelper();
                    }

                    int i;
                    // For items with a drop flag: clear nodes are triggered, marked script entries
                    // are moved to screen space and shifted, and board groups are recentred.
                    if (this.dropFlags[this.itemIndex] != 0) {
                        if (this.clearNodes != null) {
                            for (i = 0; i < this.clearNodes.length; ++i) {
                                this.setEntryTrigger(this.clearNodes[i], 1);
                            }
                        }

                        // Script entries are 9 ints long, and index 6 of each marks the entries
                        // that get moved by -27, -75.
                        for (i = 0; i < this.animScript.length; i += 9) {
                            if (this.animScript[i + 6] != 0) {
                                this.setEntryX(i, ResourceLoader.clamp(ResourceLoader.toScreen(this.getEntryX(i)) - 27));
                                this.setEntryY(i, ResourceLoader.clamp(ResourceLoader.toScreen(this.getEntryY(i)) - 75));
                            }
                        }

                        i = 0;
                        int i2 = 0;
                        if (this.boardGrid != null) {
                            for (int i1 = 0; i1 < this.boardGrid.length; ++i1) {
                                int i3;
                                // Only the last slot's coordinates survive the loop. A group with
                                // no slots reuses the previous group's values, or 0 for the first
                                // group.
                                for (i3 = 0; i3 < this.countSlots(i1); ++i3) {
                                    i = this.computeIndex(i1, i3, 1);
                                    i2 = this.computeIndex(i1, i3, 2);
                                }

                                this.recenterGroup(i1, ResourceLoader.toScreen(i) - 27, ResourceLoader.toScreen(i2) - 37);
                            }
                        }
                    }
                }

                ResourceLoader.flushInput();
                break;
            }
            // Final results screen, drawn over the theme's background sprite.
            case 7: {
                sprites[184 + this.themeIndex].draw(ResourceLoader.canvas, 0, 0, 0, 0);
                this.menuFont.setAlignment(0);
                int iconWidth = this.iconFont.getSize(3);
                int iconY = this.smallFont.getTextWidth() - iconWidth >> 1;
                this.hintFont.getSize(0);
                this.smallFont.drawText(ResourceLoader.canvas, this.footerText, this.screenWidth >> 1, 16, 17);
                this.smallFont.drawText(ResourceLoader.canvas, this.headerText, this.screenWidth >> 1, 28, 17);
                int starX = this.screenWidth / 2 - 31;
                // Stars shown equal grade + 1, so grade -1 shows none and grade 2 shows all three.
                // The three icons are 21 pixels apart, starting 31 left of centre.
                int stars = this.levelStarts[this.currentLevels.length - 1] + 1;

                for (int i = 0; i < 3; ++i) {
                    if (i < stars) {
                        this.iconFont.draw(ResourceLoader.canvas, 0, this.menuX, starX, iconY + 40, 0);
                    } else {
                        this.iconFont.draw(ResourceLoader.canvas, 0, starX, 40, 0);
                    }

                    starX += 21;
                }

                sprites[65].draw(ResourceLoader.canvas, 0, this.screenWidth >> 1, this.screenHeight2 >> 1, 0);
                sprites[177 + this.themeIndex].draw(ResourceLoader.canvas, this.cursorY3, this.screenWidth >> 1, this.screenHeight2 >> 1, 0);
                sprites[65].draw(ResourceLoader.canvas, 1, this.screenWidth >> 1, this.gridHeight, 0);
                // For 2000 ms the sprite jiggles by 2 pixels on tick parity, then it rises by
                // screenHeight2 / 32 per frame. Once it is above y -35 the panel shows and key 11
                // or 5 moves to phase 8.
                if (this.gridHeight < -35) {
                    sprites[142 + this.themeIndex].draw(ResourceLoader.canvas, 0, -10, 16, 0);
                    this.drawPanelItem(this.smallFont, this.headerId, 50, 120, 120, 10);
                    if (ResourceLoader.isKeyPressed(11) || ResourceLoader.isKeyPressed(5)) {
                        this.phase = 8;
                    }
                } else if (ResourceLoader.clockMs() - this.startTime >= 2000L) {
                    this.gridHeight -= this.screenHeight2 >> 5;
                } else {
                    this.gridHeight += ResourceLoader.tick % 2 == 1 ? 2 : -2;
                }
                break;
            }
            case 8:
                // Until updateTransition returns true, the screen keeps painting and dispatching
                // pending actions.
                if (!this.updateTransition()) {
                    this.paintScreen(false, false, false);
                    this.dispatchPendingAction();
                } else if (this.levelIndex == this.gradeCodes.length - 1 && this.columnIndex2 + this.offset == this.buildRects.length - 1 && this.bufferHead == this.unlocked.length - 1 && this.hasMoreBelow && this.themeIndex == this.unlocked.length - 1) {
                    if (Progress.isFlagSet()) {
                        this.bakeCount = 14;
                        this.isPerfect = false;
                    } else {
                        this.bakeCount = 0;
                    }

                    this.clearData();
                    this.changeState2(1);
                } else {
                    // Unlocks the next theme after the last build rect when that theme is still
                    // locked. bufferHead is clamped to the last index, and offset follows it at
                    // the limit.
                    if (this.bufferHead < this.unlocked.length && this.columnIndex2 + this.offset == this.buildRects.length - 1 && this.themeIndex < this.unlocked.length - 1 && !this.unlocked[this.themeIndex + 1] && this.hasMoreBelow) {
                        ++this.bufferHead;
                        if (this.bufferHead >= this.unlocked.length) {
                            this.bufferHead = this.unlocked.length - 1;
                            this.offset = this.bufferHead;
                            if (Progress.isFlagSet()) {
                                this.bakeCount = 14;
                                this.isPerfect = false;
                            }
                        }

                        // Marks every theme up to bufferHead as unlocked.
                        for (int i = 0; i <= this.bufferHead; ++i) {
                            this.unlocked[i] = true;
                            this.flagsByte = 1;
                        }

                        this.updateMenuHelper();
                        this.hitPending = true;
                        // bakeCount 2 flags the unlock, unless the 14 from the end condition is
                        // already set.
                        if (this.bakeCount != 14) {
                            this.bakeCount = 2;
                        }

                        this.columnIndex2 = 0;
                    }

                    this.clearData();
                    this.changeState2(1);
                }
                break;
            // Two-option confirmation with texts 26 and 27. Alignment 1 goes to the option in
            // focus.
            case 9:
            case 10: {
                sprites[184 + this.themeIndex].draw(ResourceLoader.canvas, 0, 0, 0, 0);
                // A soft key press moves focus to option 1.
                if (ResourceLoader.softKeyPressed) {
                    this.focusIndex = 1;
                    // The cursor's y is 128 + (focusIndex + 1) rows of font height + 3.
                    this.cursor.setPosition((this.screenWidth >> 1) - 11 - (SoundScript.getWidth() >> 1), 128 + (this.focusIndex + 1) * this.smallFont.getHeight() + 3);
                }

                sprites[3].draw(ResourceLoader.canvas, 27, this.screenWidth >> 1, 76, 0);
                this.menuFont.setAlignment(0);
                this.menuFont.drawPlainText(ResourceLoader.canvas, this.label, this.screenWidth >> 1, 103, 17);
                int centerX = this.screenWidth >> 1;
                this.menuFont.setAlignment(this.focusIndex == 0 ? 1 : 0);
                this.menuFont.drawText(ResourceLoader.canvas, ResourceLoader.getText(26), centerX, 133, 17);
                int secondY = 128 + this.menuFont.getHeight();
                this.menuFont.setAlignment(this.focusIndex == 0 ? 0 : 1);
                this.menuFont.drawText(ResourceLoader.canvas, ResourceLoader.getText(27), centerX, secondY + 5, 17);
                this.menuFont.setAlignment(0);
                this.cursor.resetSelection();
                this.drawBars(false, true, false);
                int action;
                if (key > 0) {
                    // Key 5 or 18 confirms, picking animPhase for option 0 and altValue for option
                    // 1; changeState2 then acts on that code.
                    if (key == 5 || key == 18) {
                        action = this.focusIndex == 0 ? this.animPhase : this.altValue;
                    } else {
                        // Keys 1 and 2 move focus, wrapping between 0 and 1.
                        if (key == 1) {
                            --this.focusIndex;
                            if (this.focusIndex < 0) {
                                this.focusIndex = 1;
                            }

                            this.menuFont.setText(ResourceLoader.getText(this.focusIndex == 0 ? 26 : 27));
                            this.cursor.setPosition((this.screenWidth >> 1) - 11 - (SoundScript.getWidth() >> 1), 128 + (this.focusIndex + 1) * this.smallFont.getHeight() + 3);
                        } else if (key == 2) {
                            ++this.focusIndex;
                            if (this.focusIndex > 1) {
                                this.focusIndex = 0;
                            }

                            this.menuFont.setText(ResourceLoader.getText(this.focusIndex == 0 ? 26 : 27));
                            this.cursor.setPosition((this.screenWidth >> 1) - 11 - (SoundScript.getWidth() >> 1), 128 + (this.focusIndex + 1) * this.smallFont.getHeight() + 3);
                        }

                        ResourceLoader.flushInput();
                        this.cursor.advanceFrame(1);
                        action = 0;
                    }
                } else {
                    this.cursor.advanceFrame(1);
                    action = 0;
                }

                // Action 0 falls to changeState2's default and does nothing.
                this.changeState2(action);
                break;
            }
            // Pause menu over the theme background.
            case 11:
                sprites[184 + this.themeIndex].draw(ResourceLoader.canvas, 0, 0, 0, 0);
                this.updateMenu();
                if (key > 0) {
                    // Key 5 or 18 takes the action code for the cursor row from bonusTable2. Key
                    // 19 picks 6 (resume) directly.
                    if (key == 5 || key == 18) {
                        this.cursor.setFrameRange(2, 1);
                        this.delayTicks = this.bonusTable2[this.pauseTicks];
                        this.hasAction = true;
                    }

                    if (key == 19) {
                        this.delayTicks = 6;
                        this.cursor.setFrameRange(2, 1);
                        this.hasAction = true;
                    }

                    if (key == 1) {
                        --this.pauseTicks;
                        if (this.pauseTicks < 0) {
                            this.pauseTicks = this.enemyIds.length - 1;
                        }
                    } else if (key == 2) {
                        ++this.pauseTicks;
                        if (this.pauseTicks > this.enemyIds.length - 1) {
                            this.pauseTicks = 0;
                        }
                    }

                    ResourceLoader.flushInput();
                }

                this.lastTick = ResourceLoader.frameTime();
                // The chosen action waits until the cursor sprite reports activation.
                if (this.cursor.isActivated() && this.hasAction) {
                    switch (this.delayTicks) {
                        // Resume restores the saved phase. The timer restarts except for phases 1
                        // and 3, and both sound channels resume for phases 0 to 4 only when
                        // musicOn.
                        case 6:
                            this.delayTicks = 0;
                            this.hasAction = false;
                            this.phase = this.gridWidth;
                            if (this.phase == 4 || this.phase == 1 || this.phase == 3 || this.phase == 2 || this.phase == 0) {
                                if (this.phase != 1 && this.phase != 3) {
                                    this.resumeTimer();
                                }

                                if (this.musicOn) {
                                    SoundPlayer.resume(0);
                                    SoundPlayer.resume(1);
                                }
                            }

                            ResourceLoader.flushInput();
                            break;
                        case 7:
                            this.delayTicks = 0;
                            this.hasAction = false;
                            // Toggles music; turning it on plays path 8 on channel 1.
                            this.musicOn = !this.musicOn;
                            if (this.musicOn) {
                                this.drawPath(1, 8, 1, 100, 0);
                            }
                            break;
                        case 8:
                            this.delayTicks = 0;
                            this.hasAction = false;
                            // Opens help (phase 12) with menuY reset to 65.
                            this.phase = 12;
                            menuY = 65;
                            break;
                        case 9:
                            this.delayTicks = 0;
                            this.hasAction = false;
                            this.phase = 10;
                            this.setupLabel(25, 5, 4);
                            break;
                        case 10:
                            this.delayTicks = 0;
                            this.hasAction = false;
                            this.phase = 10;
                            // Stops all sound and clears activeMusicId before showing the
                            // confirmation.
                            SoundPlayer.stopAll();
                            activeMusicId = -1;
                            this.setupLabel(4, 5, 11);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Help screen; key 19 returns to the pause menu through changeState2(5), and other
            // keys are flushed.
            case 12: {
                this.showTitledScreen(5, 6);
                this.drawBars(false, false, true);
                int action;
                if (key > 0) {
                    if (key == 19) {
                        this.delayTicks = 0;
                        action = 5;
                    } else {
                        ResourceLoader.flushInput();
                        action = 0;
                    }
                } else {
                    action = 0;
                }

                this.changeState2(action);
                break;
            }
            default:
                break;
        }

        // Phase 10 keeps the earlier gridWidth, so pausing from the confirmation returns to the
        // phase that opened it. Phase 4 sets needsRedraw2.
        if (key == 18 && this.phase != 11 && this.phase != 12 && this.phase != 8 && this.phase != 7 && this.phase != 1 && this.phase != 6) {
            if (this.phase == 4) {
                this.needsRedraw2 = true;
            }

            this.pauseTicks = 0;
            if (this.phase != 10) {
                this.gridWidth = this.phase;
            }

            this.phase = 11;
            // Puts the cursor on the first row, y 85, with rows 22 pixels apart.
            this.cursor.setPosition((this.screenWidth >> 1) - 10, 85 + 22 * this.pauseTicks);
            SoundPlayer.pause(0);
            SoundPlayer.pause(1);
        }

    }

    /**
     * Soft key handler: optionally pauses channel 0, ignoring any exception, sets pauseRequested
     * and zeroes elapsedMs. In state 30 it opens the pause menu.
     */
    protected final void handleSoftKey() {
        if (Settings.setting34) {
            try {
                SoundPlayer.pause(0);
            } catch (Exception ignored) {
            }
        }

        ResourceLoader.pauseRequested = true;
        this.elapsedMs = 0L;

        switch (ResourceLoader.nextState) {
            case 30:
                if (this.phase == 4) {
                    this.needsRedraw2 = true;
                }

                this.pauseTicks = 0;
                // gridWidth is saved unless already in a menu phase. Phases 1, 6, 7 and 8 keep
                // running, though their phase is still saved.
                if (this.phase != 10 && this.phase != 11 && this.phase != 12) {
                    this.gridWidth = this.phase;
                }

                if (this.phase != 10 && this.phase != 12 && this.phase != 6 && this.phase != 7 && this.phase != 8 && this.phase != 1) {
                    this.phase = 11;
                }

                this.cursor.setPosition((this.screenWidth >> 1) - 10, 85 + 22 * this.pauseTicks);
                SoundPlayer.pause(0);
                // Unlike the key 18 path, channel 1 is stopped here rather than paused.
                SoundPlayer.stop(1);
                break;
            default:
                break;
        }
    }

    /**
     * Applies a menu action code. 1 opens listC and 4 does the same with bakeCount 0. 2 returns to
     * the saved phase and 3 restarts the stage. 5 reopens the pause menu and 11 sets nextState to
     * -1; any other code does nothing.
     */
    private void changeState2(int mode) {
        switch (mode) {
            case 1:
                this.openList(this.listC);
                ResourceLoader.nextState = 31;
                return;
            case 2:
                this.phase = this.gridWidth;
                // Only a return to play restarts the timer.
                if (this.phase == 4) {
                    this.resumeTimer();
                }

                ResourceLoader.flushInput();
                return;
            case 3:
                this.phase = 0;
                this.setState(0);
                this.cancelled = false;
                int lm = this.getLevelMode(this.levelIndex);
                // As in the auto path, uninitStage is skipped only for level mode 2 with grade
                // code 7 before initState rebuilds the stage.
                if (lm != 2 || this.gradeCodes[this.levelIndex] != 7) {
                    this.uninitStage(this.gradeCodes[this.levelIndex], this.levelData[this.levelIndex][0]);
                }

                this.initState(this.gradeCodes[this.levelIndex], this.levelData[this.levelIndex][0]);
                this.playLevelSound(this.countGroups(), this.getQueueValue());
                return;
            case 4:
                this.openList(this.listC);
                ResourceLoader.nextState = 31;
                this.bakeCount = 0;
                return;
            case 5:
                this.delayTicks = 0;
                this.hasAction = false;
                this.pauseTicks = 0;
                this.phase = 11;
                this.cursor.setPosition((this.screenWidth >> 1) - 10, 85 + 22 * this.pauseTicks);
                ResourceLoader.flushInput();
                return;
            case 11:
                ResourceLoader.nextState = -1;
                break;
            default:
                break;
        }

    }
}
