/*
 * Advances the flow of one level of a minigame run by one frame. update2 takes the lowest pressed
 * key from keyState and steps gameState2 through the states for intro, instructions, waiting to
 * start, play with periodic hints, scoring, result screen, averaged score screen and end of run.
 * Results go into cellValues, five ints per level, and enemyDefs decides whether the next level
 * carries on in the same minigame. After the switch it draws shared black bars and may switch
 * gameState to 32. transition applies the value returned by the menu states 7 and 8.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	private int[] cardIds;
	private int[] cardCounts;
	private int[] frameData;
	private int[] hitBoxes;
	private int[] cardOwners;
	private int menuWidth;
	private int menuHeight;
	private int selectorX;
	private int currentMenu;
	private int[] cardFlags;
	private int[] arrowKeys;
	private long tick;
	private boolean soundOn;
	private boolean musicOn;
	private boolean paused;
	private static int[] spriteOffsets;
	private static int[] spriteDelays;
	private boolean fadingIn;
	private boolean fadingOut;
	private boolean isSoundOn;
	private long startTime;
	private int gameState2;       // main state of the level flow
	private int frameB;           // state restored when a menu closes
	private int levelIndex;
	/** Per-level results, 5 ints per level: title id, percent, bonus, grade. */
	private int[] cellValues;
	private static boolean pointerPressed;
	private static boolean invincible;
	private static boolean autoPlay;
	private String bonusCount;
	private int timer;
	private int[] frameDelays;
	private int[] frameOffsets;
	private int[] exitFrames;
	private int gaugeMax;
	private int elapsed2;
	private long lastKeyTime;
	private boolean dirty;
	private int delay;
	private String titleText;
	private int cursorStep;
	private SpriteFont altFont;
	private int messageY;
	private int countdownStart2;
	private int countdownValue;
	private int columnCount;
	private String[] labels;
	private int[] currentHeights;
	private int[] previousHeights;
	private int scoreCounter;
	private int maxScore;
	private int scoreMode2;
	private String pendingLabel;
	private int phase;
	private boolean dirty2;
	private String titleLabel;
	private boolean minigameStarted;
	private boolean isSelecting;
	private int minigameId;
	private boolean hasStatusBar;
	private static boolean pendingReset;
	private int messageId;
	private int[][] progressTable;
	private int detailIndex;
	/** Minigame id of each level in the current run. */
	private int[] enemyDefs;
	/**
	 * Per level: entry 0 is passed to initMinigame and uninitMinigame, and entry 1 is the string
	 * id stored as the level title in result slot 0.
	 */
	private int[][] enemyPaths;
	private int phase2;
	private boolean pendingExit;
	private static int cellSize;
	private int comboCount2;
	private int bounceCount;
	private int dropCount;
	private int bounceGoal;
	private int flipCount;
	private int animTimer2;
	private static int menuSelection2;
	private static int menuTimer;
	private static boolean introDone;
	private static boolean loadingDone;
	private static int frameRate;
	private int difficulty;
	public static Graphics screenGraphics;
	private static int gameState;
	/**
	 * Indexed by key id 0 to 19; a positive entry means the key is pressed.
	 */
	private static byte[] keyState;

	/**
	 * Called once per frame. Every branch either redraws or changes state, so nothing is drawn
	 * twice in one pass except the overlays after the switch.
	 */
	private void update2() {
		int key = -1;
		// Only the lowest-numbered pressed key counts this frame; -1 means no key is pressed.
		for (int i = 0; i < 20; i++) if (keyState[i] > 0) { key = i; break; }
		switch (gameState2) {
			case 0: {
				// Minigame 19 shows an extra panel first: loadingDone keeps it drawn until
				// checkLevelComplete(key) returns true, and only then is handleKey consulted.
				if (minigameId == 19) {
					if (introDone) clearIntro();
					if (!introDone) loadingDone = true;
					boolean levelDone;
					if (!introDone && loadingDone && checkLevelComplete(key)) {
						loadingDone = false;
						levelDone = true;
					} else {
						levelDone = false;
					}
					if (!levelDone) {
						drawMinigame();
						break;
					}
				}
				if (!handleKey(key)) {
					pendingReset = false;
					drawMinigame();
					break;
				}
				// clearKeys drops the key that ended state 0, so it does not also act in state 1
				// on the next frame.
				gameState2 = 1;
				setState(1);
				clearKeys();
				break;
			}
			case 1: {
				if (!handleKey(key)) {
					updateMinigame(0);
					drawMinigame();
					break;
				}
				// Minigame 19 skips the start, play and result states and goes straight to the
				// score screen with dirty2 set.
				if (minigameId == 19) {
					dirty2 = true;
					gameState2 = 5;
					break;
				}
				gameState2 = 2;
				setState(2);
				break;
			}
			case 2: {
				boolean resume;
				// Each minigame has its own start condition: 0 waits for pendingExit, 8 for key 3
				// or 8, 12 for flipCount to reach zero, 14 for animTimer2 to equal 1, and the rest
				// for key 18 or 5.
				switch (minigameId) {
					case 0: resume = pendingExit; break;
					case 8: resume = isKeyDown(3) || isKeyDown(8); break;
					case 12: resume = flipCount == 0; break;
					case 14: resume = (animTimer2 == 1); break;
					default: resume = isKeyDown(18) || isKeyDown(5); break;
				}
				if (!resume) {
					handleKey(key);
					updateMinigame(key);
					pulseCursor();
					drawMinigame();
					drawNavArrows(true, false, false);
				} else {
					updateMinigame(key);
					resumeTimer();
					setState(2);
					gameState2 = 3;
				}
				break;
			}
			case 3: {
				// updateMinigame returns false while the minigame is still running and true once
				// it is cleared.
				if (!updateMinigame(key)) {
					// periodic progress hint while the minigame is running
					if (countdownValue != -1 && elapsed2 >= countdownStart2) {
						int hintLevel;
						switch (minigameId) {
							case 0: {
								// A nonzero hint is given only if phase2 has changed since the
								// last hint. Example: cellSize 10 and phase2 8 gives 80, so level
								// 2; phase2 6 gives 60, so level 1; 5 or less gives level 0.
								if (comboCount2 != phase2) {
									int total = cellSize;
									comboCount2 = phase2;
									int pct = phase2 * 100 / total;
									if (pct > 75) {
										hintLevel = 2;
										break;
									}
									if (pct > 50) {
										hintLevel = 1;
										break;
									}
								}
								hintLevel = 0;
								break;
							}
							case 1: {
								int pct = computeFillPercent();
								// Percent is scaled by gaugeMax over elapsed2, which rates
								// progress against time used. Example: pct 40, gaugeMax 200 and
								// elapsed2 100 give 80, so level 2.
								int used = pct * gaugeMax / elapsed2;
								hintLevel = used > 75 ? 2 : used > 65 ? 1 : 0;
								break;
							}
							case 6:
								hintLevel = 0;
								break;
							case 8: {
								int pct = computeScorePercent();
								int got = pct * gaugeMax / elapsed2;
								hintLevel = got >= 75 ? 2 : got >= 50 ? 1 : 0;
								break;
							}
							case 9: {
								int pct = bounceCount * 100 / bounceGoal;
								int avg = pct * gaugeMax / elapsed2;
								hintLevel = avg >= 75 ? 2 : avg >= 50 ? 1 : 0;
								break;
							}
							case 11:
							case 12:
							case 14:
								hintLevel = 0;
								break;
							default:
								// debug message, built and discarded
								new StringBuffer().append("This minigame (id: ").append(minigameId)
										.append(" does not have evaluate progress function");
								hintLevel = 0;
								break;
						}
						showHint(hintLevel, columnCount);
						// The next hint is due countdownValue units after the current elapsed2.
						countdownStart2 = elapsed2 + countdownValue;
					}
					pulseCursor();
					handleKey(0);
					drawMinigame();
					drawNavArrows(true, false, false);
					break;
				}
				// Minigame cleared. Decide outcome.
				int base = levelIndex * 5;
				switch (minigameId) {
					case 0: {
						cellValues[base] = enemyPaths[levelIndex][1];
						int total = cellSize;
						cellValues[base + 1] = phase2 * 100 / total;
						cellValues[base + 2] = 0;
						// When getPathStart returns 5, one fewer cell is needed for the grade.
						// Example: phase2 9 of cellSize 10 stores 90 percent but grades as 100,
						// which gives 2.
						if (getPathStart(levelIndex) == 5) total--;
						int pct = phase2 * 100 / total;
						cellValues[base + 3] = (pct == 100) ? 2 : (pct >= 90) ? 1 : (pct >= 75) ? 0 : -1;
						break;
					}
					case 1: {
						cellValues[base] = enemyPaths[levelIndex][1];
						cellValues[base + 1] = computeFillPercent();
						cellValues[base + 2] = 0;
						int pct = computeFillPercent();
						cellValues[base + 3] = (pct >= 85) ? 2 : (pct >= 75) ? 1 : (pct >= 65) ? 0 : -1;
						break;
					}
					case 6: {
						// Minigame 6 fills its result slots in initUnitStats instead.
						initUnitStats(base);
						break;
					}
					case 8: {
						cellValues[base] = enemyPaths[levelIndex][1];
						cellValues[base + 1] = computeScorePercent();
						cellValues[base + 2] = 0;
						int pct = computeScorePercent();
						cellValues[base + 3] = (pct >= 90) ? 2 : (pct >= 75) ? 1 : (pct >= 50) ? 0 : -1;
						break;
					}
					case 9: {
						cellValues[base] = enemyPaths[levelIndex][1];
						cellValues[base + 1] = bounceCount * 100 / bounceGoal;
						cellValues[base + 2] = 0;
						// Failing to reach bounceGoal gives -1. Otherwise the grade is 2 when
						// dropCount equals the goal, 1 when it is one more and 0 beyond that.
						// Example: with a goal of 5, drops of 5, 6 and 7 give 2, 1 and 0.
						cellValues[base + 3] = (bounceCount < bounceGoal) ? -1
								: (dropCount == bounceGoal) ? 2 : (dropCount == bounceGoal + 1) ? 1 : 0;
						break;
					}
					case 11: {
						cellValues[base] = enemyPaths[levelIndex][1];
						cellValues[base + 1] = computeMatchPercent();
						cellValues[base + 2] = 0;
						int pct = computeMatchPercent();
						cellValues[base + 3] = (pct == 100) ? 2 : (pct >= 75) ? 1 : (pct >= 50) ? 0 : -1;
						break;
					}
					case 12: {
						int pct = computeProgressPercent();
						cellValues[base] = enemyPaths[levelIndex][1];
						cellValues[base + 1] = pct;
						cellValues[base + 2] = 0;
						cellValues[base + 3] = (pct == 100) ? 2 : (pct >= 75) ? 1 : (pct >= 50) ? 0 : -1;
						break;
					}
					case 14: {
						int avg = getAverageScore();
						cellValues[base] = enemyPaths[levelIndex][1];
						cellValues[base + 1] = avg;
						cellValues[base + 2] = 0;
						cellValues[base + 3] = (avg == 100) ? 2 : (avg >= 75) ? 1 : (avg >= 50) ? 0 : -1;
						break;
					}
					default:
						// debug message, built and discarded
						new StringBuffer().append("This minigame (id: ").append(minigameId)
								.append(" does not have get_result function");
						break;
				}
				int outcome = cellValues[levelIndex * 5 + 3];
				// hasStatusBar marks success. While fadingIn is set, fadingOut forces one success
				// and isSoundOn forces one failure, and each flag is cleared once it is used.
				hasStatusBar = (outcome != -1);
				if (fadingIn) {
					if (fadingOut) {
						hasStatusBar = true;
						fadingOut = false;
					} else if (isSoundOn) {
						hasStatusBar = false;
						isSoundOn = false;
					}
				}
				clearKeys();
				dirty = true;
				// If the next level belongs to the same minigame, continue with it.
				if (levelIndex < enemyDefs.length - 1 && enemyDefs[levelIndex] == enemyDefs[levelIndex + 1]) {
					levelIndex++;
					minigameStarted = true;
					loadStageTable(frameOffsets);
					gameState = 31;
					break;
				}
				messageId = iconIndexFor(outcome);
				setState(3);
				gameState2 = 4;
				break;
			}
			case 4: {
				if (handleKey(key)) {
					// Sound 3 plays for success and sound 0 for failure.
					if (hasStatusBar) playSound(3);
					else playSound(0);
					gameState2 = 5;
					// Average the percent over the preceding levels of the same minigame
					int base = levelIndex * 5;
					int n = 1;
					int sum = cellValues[base + 1];
					// Walks back over the earlier levels that share this minigame id. Example:
					// levels 2 to 4 with 60, 80 and 100 percent give sum 240 and n 3, so 80 is
					// stored at level 4; the division truncates.
					while (levelIndex > 0 && enemyDefs[levelIndex] == enemyDefs[levelIndex - n]) {
						sum += cellValues[base - n * 5 + 1];
						n++;
						if (levelIndex - n < 0) break;
					}
					cellValues[base + 1] = sum / n;
					int title = enemyPaths[levelIndex][1];
					int percent = cellValues[base + 1];
					int powerUp = cellValues[base + 2];
					int grade = cellValues[base + 3];
					dirty2 = false;
					// Builds a one-column score display: scoreCounter counts up to maxScore, the
					// averaged percent, and previousHeights keeps the grade.
					labels = new String[1];
					currentHeights = new int[1];
					previousHeights = new int[1];
					labels[0] = getString(title);
					currentHeights[0] = 0;
					previousHeights[0] = grade;
					pendingLabel = getString(iconIndexFor(grade));
					scoreCounter = 0;
					maxScore = percent;
					scoreMode2 = powerUp;
					titleLabel = getString(4);
					phase = 0;
					resetPhase();
					clearKeys();
				} else {
					updateMinigame(0);
				}
				drawMinigame();
				// For minigame 12 the results panel is drawn over the minigame, and autoPlay is
				// set for the drawing in state 5.
				if (minigameId == 12) {
					drawResultsPanel();
					autoPlay = true;
				}
				break;
			}
			case 5: {
				if (!updateState()) {
					if (autoPlay) {
						drawMinigame();
						autoPlay = false;
					}
					autoPlay = true;
					pulseCursor();
					drawGameScreen();
					break;
				}
				// Past the last level, levelIndex steps back so it stays a valid index, and the
				// results are smoothed and loaded before saveGame. In selecting mode detailIndex
				// also advances and becomes the difficulty.
				levelIndex++;
				if (levelIndex < enemyDefs.length) {
					minigameStarted = true;
					releaseLevelData();
					loadStageTable(frameOffsets);
					gameState = 31;
				} else {
					levelIndex--;
					cellValues = smoothPath(cellValues);
					loadLevelData(cellValues);
					if (isSelecting) {
						detailIndex++;
						difficulty = detailIndex;
					}
					saveGame();
					gameState2 = 6;
				}
				clearKeys();
				break;
			}
			case 6:
				if (updateState()) {
					releaseLevelData();
					if (isSelecting) {
						// Selecting mode restarts at level 0 with frameDelays until difficulty
						// reaches 8, and then it loads exitFrames with currentMenu 2 and paused
						// set.
						if (difficulty < 8) {
							levelIndex = 0;
							loadStageTable(frameDelays);
							gameState = 31;
						} else {
							paused = true;
							loadStageTable(exitFrames);
							currentMenu = 2;
							gameState = 31;
						}
					} else {
						transition(1);
					}
				} else {
					if (autoPlay) {
						drawMinigame();
						autoPlay = false;
					}
					autoPlay = true;
					pulseCursor();
					drawGameScreen();
				}
				break;
			case 7:
			case 8:
				drawMenuScreen();
				// The menu result goes through transition, and the early return skips the bars and
				// the key-18 check below.
				transition(handleInput(key));
				return;
			default:
				break;
		}

		// closing / opening black bars
		if (introDone) {
			// menuSelection2 is the bar height and menuTimer its target on the 128-pixel screen,
			// changing by frameRate each frame. Example: from 0 toward 40 with frameRate 8, the
			// heights are 8 to 40 and the bars stop on the sixth frame at 48.
			int target = menuSelection2 - menuTimer;
			boolean growing = (target > 0) ? false : true;
			menuSelection2 += growing ? frameRate : -frameRate;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, menuSelection2);
			screenGraphics.fillRect(0, 128 - menuSelection2, 128, menuSelection2);
			if ((growing && menuSelection2 > menuTimer) || (!growing && menuSelection2 < menuTimer)) {
				introDone = false;
				menuSelection2 = 0;
				menuTimer = 0;
			}
		}

		if (loadingDone) {
			drawPanel(isSelecting ? 70 : 71);
		}

		// Key 18, or the one-shot invincible flag, switches gameState to 32 while starting or
		// playing; dirty is set only during play.
		if ((key == 18 || invincible) && (gameState2 == 3 || gameState2 == 2)) {
			if (gameState2 == 3) {
				dirty = true;
			}
			autoPlay = true;
			setScreenQuiet(0);
			gameState = 32;
			clearKeys();
			invincible = false;
		}
	}

	/**
	 * 1 leaves through exitFrames with menu 0. 2 restores frameB and restarts the timer if play
	 * resumes. 3 restarts the current level by uninitialising and then re-initialising the same
	 * minigame and resetting its progress display. Any other value changes nothing.
	 */
	private void transition(int state) {
		switch (state) {
			case 1:
				loadStageTable(exitFrames);
				gameState = 31;
				currentMenu = 0;
				return;
			case 2:
				gameState2 = frameB;
				if (gameState2 == 3) resumeTimer();
				clearKeys();
				return;
			case 3:
				gameState2 = 0;
				setState(0);
				minigameStarted = false;
				uninitMinigame(enemyDefs[levelIndex], enemyPaths[levelIndex][0]);
				initMinigame(enemyDefs[levelIndex], enemyPaths[levelIndex][0]);
				setProgress(countGroups(), countGroupsBefore(), getString(enemyPaths[levelIndex][1]));
				break;
			default:
				break;
		}
	}
}
