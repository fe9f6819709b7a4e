/*
 * Runs the game's main canvas as a state machine that moves between the main menu, sub-menus,
 * options, text screens, an intro screen and play, and draws the menu screens. setState and
 * setPauseState choose which pair of parallel arrays, menuItems and menuActions, is active for a
 * state and reset the selection. handleMenuKey then moves the selection through those arrays, and
 * paintMenu redraws only when a repaint has been flagged. Much of the shared state is static,
 * including strings, images, fonts, timing, sound, records and the back buffer. setState reads
 * selectedAction before clearing it, so the action that caused a transition must be stored before
 * the call.
 */
import com.nokia.mid.sound.Sound;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	private int[] mainMenuItems;
	private int[] mainMenuActions;
	private int[] pauseMenuItems;
	private int[] pauseMenuActions;
	private int[] subMenuActions;
	private int[] levelNameIds;
	private int[] optionsItems;
	private int[] optionsActions;
	private int[] introActions;
	/**
	 * Row of the highlight inside the visible window; the absolute entry is scrollOffset +
	 * selectedIndex.
	 */
	private int selectedIndex;
	/**
	 * Set before a transition and read by setState to decide sound and link opening, then reset to
	 * -1 at the end of setState.
	 */
	private int selectedAction;
	/**
	 * Written only by setState; setPauseState changes state without updating it.
	 */
	private int previousState;
	private int state;
	/**
	 * Parallel to menuActions: entry i shows menuItems[i] and triggers menuActions[i], and an
	 * action of -1 marks a separator the cursor jumps over.
	 */
	private int[] menuItems;
	private int[] menuActions;
	private String titleText;
	/**
	 * Index of the first menu entry shown, so the window covers scrollOffset up to scrollOffset +
	 * visibleItems - 1.
	 */
	private int scrollOffset;
	private int stageStep;
	private long levelStartTime;
	private int menuTimer;
	private Sprite menuSprite;
	/**
	 * Size of the scrolling window: the full menu length for the main, options and pause menus,
	 * and 3 for the sub-menus.
	 */
	private int visibleItems;
	private int textLeft;
	private int textTop;
	private int textLineStep;
	private boolean textActive;
	private boolean textFinished;
	private boolean forceNewGame;
	/**
	 * Holds the array most recently built by removeItem; each call replaces the reference, so
	 * earlier results keep their own arrays.
	 */
	private static int[] filteredItems;
	private static int[] specialTiles;
	private boolean paused;
	private boolean gameOver;
	private boolean levelComplete;
	private long pauseStartTime;
	private int pauseFrames;
	private static int textScrollLine;
	private static long textScrollTime;
	private int gameMode;
	private int savedGameMode;
	private int score;
	private int[] scoreDigits;
	private static boolean vibrationEnabled;
	private static boolean lightEnabled;
	private static boolean backgroundDirty;
	private static int frameCount;
	private int bonusScore;
	private int comboCount;
	private String scoreText;
	private int[] levelLayout;
	private int levelTime;
	private int[] levelData;
	private int[] rowOffsets;
	private int[] columnOffsets;
	private int[] tileTypes;
	private int[] tileStates;
	private int[] tileTimers;
	private int playerTile;
	private int playerX;
	private int playerY;
	private long moveStartTime;
	private boolean moving;
	private BitmapFont textFont;
	private int introLineCount;
	private String messageText;
	private int messageX;
	private int messageY;
	private BitmapFont messageFont;
	private int messageTimer;
	private boolean messageVisible;
	private int targetX;
	private int targetY;
	private int directionX;
	private int directionY;
	private int stepSize;
	private int stepCount;
	private int animFrame;
	private int animTimer;
	private int animDelay;
	private String hintText;
	private int hintX;
	private int hintY;
	private String[] hintLines;
	private int[] hintOffsets;
	private int[] hintWidths;
	private int bonusX;
	private int bonusY;
	private int bonusTimer;
	private String bonusText;
	private int lives;
	private int livesShown;
	private int timeLeft;
	private int timeShown;
	private int timeBonus;
	private long lastTickTime;
	private int tickCounter;
	private BitmapFont scoreFont;
	private int scoreWidth;
	private boolean scoreChanged;
	private int highScore;
	private String highScoreText;
	private static int bitMask1;
	private static int bitMask2;
	private static int bitMask4;
	private static int bitMask8;
	private static int bitMask16;
	private static int bitMask32;
	private boolean[] tileFlags;
	private int flagCount;
	private boolean shaking;
	private int shakeOffset;
	private boolean flashing;
	private boolean hintShown;
	private boolean inCampaign;
	private int effectType;
	private boolean effectActive;
	private int[] effectFrames;
	private static boolean firstRun;
	private static int loadStep;
	private int cursorX;
	private int cursorY;
	private int cursorFrame;
	private int cursorTimer;
	private int selectionX;
	private int selectionY;
	private int selectionWidth;
	private int selectionHeight;
	private int dragStartX;
	private int dragStartY;
	private int dragOffsetX;
	private int dragOffsetY;
	private int swapFrom;
	private int swapTo;
	private int swapTimer;
	private boolean swapping;
	private int[] swapPath;
	private String levelTitle;
	private String levelSubtitle;
	private BitmapFont titleFont;
	private BitmapFont subtitleFont;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean upPressed;
	private boolean downPressed;
	private boolean firePressed;
	private boolean softLeftPressed;
	private boolean softRightPressed;
	private int popupX;
	private int popupY;
	private String popupText;
	private int popupWidth;
	private int popupHeight;
	private int popupTimer;
	private int popupState;
	private int popupLines;
	private int popupScroll;
	private int popupColor;
	private int popupBorder;
	private int popupPadding;
	private int[] popupLineBreaks;
	private static int slideOffset;
	private static boolean sliding;
	private static int slideX;
	private static int slideY;
	private static int slideSpeed;
	private int[] creditsItems;
	private int[] subMenuItems;
	private int[] subMenuTitles;
	private int[] subMenuParams;
	private int[][] levelGrids;
	private int[][] levelGoals;
	private int currentLevel;
	private int[] levelScores;
	private int[][] pieceShapes;
	private int[][] pieceColors;
	private int[][] pieceOffsetsX;
	private int[][] pieceOffsetsY;
	private static int[] slotValues;
	private int[] slotStates;
	private int slotIndex;
	private static int slotCount;
	private int boardX;
	private int boardY;
	private int boardWidth;
	private int boardHeight;
	private String statusText;
	private int statusX;
	private int statusY;
	private String infoText;
	private int infoX;
	private int infoY;
	private boolean infoVisible;
	private boolean statusVisible;
	private boolean boardVisible;
	private Sprite boardSprite;
	private boolean boardReady;
	private int boardFrame;
	private long boardTime;
	private long effectTime;
	private int effectX;
	private int effectY;
	private int effectFrame;
	private static int fontHeight;
	private static int lineSpacing;
	private static boolean drawBorders;
	private static boolean smallScreen;
	private int itemX;
	private int itemY;
	private int itemType;
	private int[] itemTypes;
	private int itemCount;
	private int itemTimer;
	private BitmapFont itemFont;
	private int dropX;
	private int dropY;
	private int dropSpeed;
	private int dropTimer;
	private int dropFrame;
	private int dropCount;
	private BitmapFont dropFont;
	private Sprite dropSprite;
	private Sprite splashSprite;
	private int splashX;
	private int splashY;
	private int splashFrame;
	private int splashTimer;
	private int splashCount;
	private int splashType;
	private int[] splashXs;
	private int[] splashYs;
	private boolean splashActive;
	private int arrowX;
	private int arrowY;
	private int arrowFrame;
	private int arrowTimer;
	private BitmapFont arrowFont;
	private BitmapFont labelFont;
	private int labelX;
	private int labelY;
	private boolean labelVisible;
	private int starCount;
	private int starTimer;
	private int starFrame;
	private Sprite starSprite;
	private Sprite[] iconSprites;
	private int[] iconIds;
	private Sprite[] effectSprites;
	private Sprite backgroundSprite;
	private static int[] colorTable;
	private static int colorIndex;
	private int[] particleXs;
	private int[] particleYs;
	private int particleCount;
	private int particleTimer;
	private int[] particleTypes;
	private int windX;
	private int windY;
	private int windTimer;
	private int windStrength;
	private boolean windActive;
	private int bubbleX;
	private int bubbleY;
	private int bubbleTimer;
	private BitmapFont bubbleFont;
	private BitmapFont tipFont;
	private BitmapFont helpFont;
	private Sprite bubbleSprite;
	private int tipX;
	private int tipY;
	private int tipTimer;
	private int tipIndex;
	private int[] tipIds;
	private int helpPage;
	private int helpPageCount;
	private int helpLine;
	private int helpLineCount;
	private int helpX;
	private int helpY;
	private int helpWidth;
	private int helpHeight;
	private int helpScroll;
	private int helpTimer;
	private int helpFrame;
	private int helpState;
	private boolean helpVisible;
	private BitmapFont statsFont;
	private Sprite statsSprite;
	private int statsX;
	private int statsY;
	private int statsWidth;
	private int statsHeight;
	private int statsLevel;
	private int statsScore;
	private int statsTime;
	private int statsMoves;
	private int statsBonus;
	private int statsTotal;
	private int statsTimer;
	private int statsStep;
	private int[] statsValues;
	private BitmapFont resultFont;
	private int resultTimer;
	private int[] resultValues;
	private int[][] resultTable;
	private int[] rankScores;
	private int[] rankLevels;
	private int[][] rankTable;
	private int[] enemyXs;
	private int[] enemyYs;
	private int[] enemyTypes;
	private int[] enemyStates;
	private int[] enemyTimers;
	private int[] enemyFrames;
	private int[] enemySpeeds;
	private int[] enemyTargets;
	private int enemyCount;
	private int[] spawnTimes;
	private int spawnIndex;
	private int spawnTimer;
	private int spawnDelay;
	private int spawnCount;
	private int spawnLimit;
	private static int lastSpawn;
	private int[] pathXs;
	private int pathLength;
	private int pathIndex;
	private int[] pathYs;
	private Sprite pathSprite;
	private int pathTimer;
	private int[] pathFlags;
	private int cameraX;
	private int cameraY;
	private int cameraTargetX;
	private int cameraTargetY;
	private int cameraSpeed;
	private int viewWidth;
	private int viewHeight;
	private int mapWidth;
	private int mapHeight;
	private int mapColumns;
	private int mapRows;
	private int tileWidth;
	private int tileHeight;
	private int[] mapTiles;
	private int[] mapLayers;
	private int[] mapObjects;
	private int objectCount;
	private long objectTime;
	private int objectIndex;
	private boolean[] objectVisible;
	private boolean[] objectActive;
	private boolean[] objectCollected;
	private boolean[] objectMoved;
	private int[] objectTypes;
	private long[] objectTimes;
	private Sprite objectSprite;
	private Sprite playerSprite;
	private Sprite[] objectSprites;
	private Sprite[] extraSprites;
	private static int stageIndex;
	private static int stageCount;
	private static boolean stageLoaded;
	private static boolean stageLocked;
	private static long stageTime;
	private static int stageResult;
	private int[] targetXs;
	private int[] targetYs;
	private int targetCount;
	private int targetIndex;
	private int targetTimer;
	private int hitCount;
	private int missCount;
	private int streak;
	private int bestStreak;
	private int[] hitTimes;
	private int fadeLevel;
	private int fadeStep;
	private int fadeTarget;
	private boolean fading;
	private int loadProgress;
	private int loadTotal;
	private int[] loadOrder;
	private Sprite[] loadedSprites;
	private int heldKeys;
	private int pressedKeys;
	private long keyTime;
	private int unlockedLevels;
	/**
	 * Set by every state change and menu move, and cleared by paintMenu after it draws, so idle
	 * frames skip drawing.
	 */
	private boolean needsRepaint;
	private int repaintCount;
	private String recordName;
	private boolean recordLoaded;
	private byte[] recordData;
	private long recordTime;
	private static BitmapFont[] fonts;
	private static Image[] images;
	private static boolean soundEnabled;
	private static Image backgroundImage;
	private static Graphics backBuffer;
	private static boolean suspended;
	private static String textContent;
	private static short[] textLineBreaks;
	private static int currentSceneIndex;
	private static long[] sceneTimeouts;
	private static long sceneStartTime;
	private int[] subMenuFlags;
	private long frameDelta;
	private long lastFrameMillis;
	private boolean backPressed;
	private static int gameState;
	public static Graphics screenGraphics;
	private static int pendingCommand;
	private static long nowMillis;
	private static boolean activated2;
	private static int frameDelayMs;
	private long lastFrameTime2;
	private static int frameCounter2;
	private static String resourceName;
	private static InputStream resourceStream;
	private static int streamPos;
	private static short recordCount;
	private static int[] recordOffsets;
	private static short recordTotal;
	private static short[] recordStarts;
	private static int recordIndex;
	private static byte[] skipBuffer;
	private static byte[][] saveRecords;
	private static byte[] keyState;
	private static byte[] keyCounts;
	private static Hashtable keyCodeMap;
	private static Hashtable gameKeyMap;
	private static Random random;
	private static int randomValue;
	private static int randomBound;
	private static int[] sineTable;
	private static int[] cosineTable;
	private static int quarterPeriod;
	private static int halfPeriod;
	private static int threeQuarterPeriod;
	private static int fullTurn;
	private static int angleBase;
	private static int stringCount;
	private static String encoding;
	private static byte[] stringBytes;
	private static int[] stringOffsets;
	private static String[] strings;
	private static RecordStore recordStore;
	private static Sound sound;
	private static byte[][] soundData;

	static
	{
		boolean[] defaults = {true, false, false, false, false, false, false};
		specialTiles = new int[]{7, 9, 13, 15};
		vibrationEnabled = false;
		lightEnabled = false;
		backgroundDirty = false;
		frameCount = 0;
		bitMask1 = 1;
		bitMask2 = 2;
		bitMask4 = 4;
		bitMask8 = 8;
		bitMask16 = 16;
		bitMask32 = 32;
		slideOffset = -40;
		sliding = false;
		slideX = 0;
		slideY = 0;
		slideSpeed = 0;
		// Holds 53 entries, all zero at start.
		slotValues = new int[53];
		slotCount = 0;
		drawBorders = true;
		smallScreen = false;
		lastSpawn = -1;
		stageIndex = 0;
		stageCount = 0;
		stageLoaded = false;
		stageLocked = false;
		stageTime = 0L;
		stageResult = 0;
		// -1 means no scene index has been set yet; setState compares it with 1 before stopping
		// sound on the main menu.
		currentSceneIndex = -1;
		// Five durations in milliseconds, one per entry.
		sceneTimeouts = new long[]{2000L, 360000L, 24000L, 3000L, 9000L};
		sceneStartTime = 0L;
		gameState = -1;
		screenGraphics = null;
		frameDelayMs = 40;
		// Angle constants for a quarter, half, three quarters and a full turn, converted from
		// degrees by degreesToUnits so that angle code can compare against them in its own units.
		quarterPeriod = degreesToUnits(90);
		halfPeriod = degreesToUnits(180);
		threeQuarterPeriod = degreesToUnits(270);
		fullTurn = degreesToUnits(360);
		angleBase = 0;
		encoding = "UTF-8";
	}

	// Returns a copy of the items without the given value
	private static int[] removeItem(int[] items, int value)
	{
		// The result is always one shorter than the input, so exactly one element is dropped even
		// if the value occurs more than once. For example, items {4, 7, 9} with value 7 give {4,
		// 9}.
		filteredItems = new int[items.length - 1];
		int source = 0;
		int target = 0;
		while (source < items.length)
		{
			// On a match the source index jumps one ahead while target stays put, and the element
			// after the match is copied into the gap.
			if (items[source] == value)
			{
				source++;
			}
			// Guards the case where the removed value was the last element, since the jump has
			// then moved source past the end.
			if (source < items.length)
			{
				filteredItems[target] = items[source];
			}
			source++;
			target++;
		}
		return filteredItems;
	}

	private void reenterState()
	{
		// Runs setState again for the current state, with -1 mapped to the main menu, so the menu
		// arrays are rebuilt and the selection and scroll return to the top.
		setState(state == -1 ? 0 : state);
		menuSprite.playIndex(0, 1);
	}

	private void setState(int newState)
	{
		// Saved before the overwrite so that the state being left can be returned to later.
		previousState = this.state;
		this.state = newState;
		selectedIndex = 0;
		scrollOffset = 0;
		// Entering the main menu stops sound only when currentSceneIndex is 1. Any other state,
		// unless the triggering action is 35, plays sound 1, except state 2, which stops sound.
		if (this.state == 0)
		{
			if (currentSceneIndex == 1)
			{
				stopSound();
			}
		}
		else if (selectedAction != 35)
		{
			if (this.state != 2)
			{
				playSound(1);
			}
			else
			{
				stopSound();
			}
		}
		switch (this.state)
		{
			case 0:
				// menuItems and menuActions start as the full main-menu arrays. Each missing link
				// platform then removes its item id and its action together, which keeps the two
				// arrays the same length and aligned.
				menuItems = mainMenuItems;
				menuActions = mainMenuActions;
				// hide the link entries the platform does not offer
				if (!GameMidlet.hasPrimaryLink())
				{
					menuItems = removeItem(menuItems, 20);
					menuActions = removeItem(menuActions, 7);
				}
				if (!GameMidlet.hasSecondaryLink())
				{
					menuItems = removeItem(menuItems, 25);
					menuActions = removeItem(menuActions, 8);
				}
				visibleItems = menuItems.length;
				break;
			case 1:
			case 3:
				menuItems = subMenuItems;
				menuActions = subMenuActions;
				visibleItems = 3;
				// The first sub-menu action, minus 12, is compared against the number of unlocked
				// levels. For example, action 14 with unlockedLevels 3 gives 2 < 3, so the entry
				// is shown; otherwise selectItem(105) is called.
				if (menuActions[0] - 12 < unlockedLevels)
				{
					showEntry(menuItems[0], subMenuParams[0], subMenuFlags[0]);
					break;
				}
				selectItem(105);
				break;
			case 2:
				levelStartTime = nowMillis;
				stageStep = 0;
				// While fewer than 8 levels are unlocked, play runs in campaign mode on the next
				// locked level. After that, a level is picked by randomRange(0, 8).
				if (unlockedLevels < 8)
				{
					inCampaign = true;
					currentLevel = unlockedLevels;
				}
				else
				{
					inCampaign = false;
					currentLevel = randomRange(0, 8);
				}
				score = 0;
				// When levels are unlocked and a new game is not forced, the canvas drops back to
				// state 0, loads levelData and queues command 31 instead of showing the start
				// image.
				if (unlockedLevels > 0 && !forceNewGame)
				{
					this.state = 0;
					loadLevel(levelData);
					int i = 31;
					pendingCommand = 31;
					break;
				}
				loadImage(1, false);
				// The start image is drawn once onto the back buffer, and the images slot is then
				// cleared so the array no longer holds the image.
				backBuffer.drawImage(images[1], 0, 0, 0);
				images[1] = null;
				break;
			case 7:
			case 8:
				menuItems = null;
				menuActions = null;
				// The action stored before this call picks which link opens; both use string 11 as
				// the argument.
				if (selectedAction == 7)
				{
					GameMidlet.openPrimaryLink(getString(11), 0);
				}
				if (selectedAction == 8)
				{
					GameMidlet.openSecondaryLink(getString(11), 0);
				}
				break;
			case 9:
				menuItems = optionsItems;
				menuActions = optionsActions;
				visibleItems = menuItems.length;
				// menuItems is the optionsItems array itself, so this write changes the shared
				// options array: entry 0 becomes string id 28 with sound on or 29 with sound off.
				if (soundEnabled)
				{
					menuItems[0] = 28;
				}
				else
				{
					menuItems[0] = 29;
				}
				selectItem(1);
				break;
			case 10:
				menuItems = null;
				menuActions = null;
				textFont.prepare(textContent);
				// The scroll clock is set 3000 ms in the past, so timing checks made against it
				// see that time as already elapsed.
				textScrollTime = nowMillis - 3000L;
				textScrollLine = 0;
				textFont.setAlignment(1);
				textLineBreaks = textFont.wrap(textContent, 128);
				break;
			case 11:
				menuItems = null;
				menuActions = null;
				break;
			case 12:
				textLeft = 15;
				textTop = 39;
				textLineStep = 1;
				menuItems = null;
				menuActions = this.introActions;
				textActive = true;
				textFinished = false;
				// The text is prepared and wrapped at width 120, and element 0 of the wrap result
				// becomes introLineCount.
				textFont.prepare(getString(levelNameIds[currentLevel]));
				introLineCount = textFont.wrap(getString(levelNameIds[currentLevel]), 120)[0];
				break;
			case 13:
				break;
			default:
				menuItems = null;
				menuActions = null;
				break;
		}
		// Cleared last because the sound and link choices above still read the triggering action.
		selectedAction = -1;
		needsRepaint = true;
	}

	/**
	 * Changes state for the pause screens without recording previousState or touching sound, and
	 * stores the current gameMode in savedGameMode.
	 */
	private void setPauseState(int newState)
	{
		this.state = newState;
		selectedIndex = 0;
		scrollOffset = 0;
		savedGameMode = gameMode;
		switch (this.state)
		{
			case 0:
				menuItems = pauseMenuItems;
				menuActions = pauseMenuActions;
				if (soundEnabled)
				{
					// As in the options menu, this writes into the shared pauseMenuItems array:
					// entry 1 becomes id 127 with sound on or 128 with sound off.
					menuItems[1] = 127;
				}
				else
				{
					menuItems[1] = 128;
				}
				visibleItems = menuItems.length;
				break;
			case 11:
				menuItems = subMenuItems;
				menuActions = subMenuActions;
				// The sub-menu is shown three rows at a time, which matches the fixed limit of 3
				// in handleMenuKey when scrolling down.
				visibleItems = 3;
				break;
			default:
				menuItems = null;
				menuActions = null;
				break;
		}
		selectedAction = -1;
		needsRepaint = true;
	}

	private void paintMenu()
	{
		// Draws only when a repaint is pending or activated2 is set. The background is refreshed
		// first so that the menu is drawn over it.
		if (needsRepaint || activated2)
		{
			if (backgroundDirty)
			{
				refreshBackground();
				backgroundDirty = false;
			}
			needsRepaint = false;
			// States 0, 11 and 13 each draw their own screen and soft keys; every other state
			// draws nothing here.
			switch (state)
			{
				case 0:
					{
						GameCanvas self = this;
						fillPanel(2, 1, 124, 115);
						self.paintTitle(120, 13);
						self.paintMenuItems(self.menuItems, self.selectedIndex, 64, 30, 90, 17);
						paintSoftKeys(true, true, false);
						return;
					}
				case 11:
					paintPauseMenu();
					paintSoftKeys(false, true, false);
					return;
				case 13:
					paintWaitScreen();
					paintSoftKeys(true, false, false);
					break;
				default:
					break;
			}
		}
	}

	// Moves the menu selection, skipping separator entries (-1)
	private void handleMenuKey(int key)
	{
		// Keys 18 and 5 restart the menu sprite and set backPressed instead of moving the cursor.
		// Key 1 moves up, key 2 moves down, and any other key is ignored.
		if (key != 18 && key != 5)
		{
			if (key == 1)
			{
				needsRepaint = true;
				if (scrollOffset + selectedIndex > 0)
				{
					selectedIndex--;
					// Only one separator is skipped per step, so two separators in a row would
					// leave the cursor on the second one.
					if (menuActions[scrollOffset + selectedIndex] == -1)
					{
						selectedIndex--;
					}
				}
				else
				{
					// Moving up from the first entry wraps to the last, with the window scrolled
					// to the end. For example, with 5 items and 3 visible, scrollOffset becomes 2
					// and selectedIndex becomes 2.
					scrollOffset = menuItems.length - visibleItems;
					selectedIndex = visibleItems - 1;
				}
				// When the cursor has moved above the window and there is more above, the window
				// scrolls up one row and the row index returns to 0.
				if (selectedIndex < 0 && scrollOffset > 0)
				{
					scrollOffset--;
					selectedIndex++;
					return;
				}
			}
			else if (key == 2)
			{
				needsRepaint = true;
				if (scrollOffset + selectedIndex < menuItems.length - 1)
				{
					selectedIndex++;
					if (menuActions[scrollOffset + selectedIndex] == -1)
					{
						selectedIndex++;
					}
				}
				else
				{
					// Moving down from the last entry wraps to the top of the list.
					scrollOffset = 0;
					selectedIndex = 0;
				}
				// Once the cursor passes row 2 and more items lie below, the window scrolls down
				// instead. For example, with 5 items and 3 visible, moving from scrollOffset 0 and
				// selectedIndex 2 gives selectedIndex 3, which is corrected to selectedIndex 2
				// with scrollOffset 1, keeping the absolute index at 3.
				if (selectedIndex >= 3 && scrollOffset < menuItems.length - visibleItems)
				{
					selectedIndex--;
					scrollOffset++;
				}
			}
			return;
		}
		menuSprite.playIndex(0, 1);
		backPressed = true;
	}
}
