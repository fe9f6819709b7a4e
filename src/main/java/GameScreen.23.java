/*
 * Runs a per-frame state machine on top of GameCanvas. updateFrame is called once per frame. It
 * first refuses to run while the canvas is wider than DisplaySize.width, then dispatches on
 * GameCanvas.gameState. Startup goes from resource setup (0) to a timed splash (4), then into the
 * loader (31), which runs one step code from currentData per frame, draws a progress bar, and
 * picks the next state from the last step it ran. The other states are a two-option screen that
 * sets soundOn (6), a tap-to-continue screen (7), menu input and dialogs (29), and the running
 * minigame (30).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    /**
     * Only the length, 7, is used here: it sets how many groups step 3 of the loader builds in
     * pageIds and pageKeys. Every levelStars value must therefore be below 7.
     */
    private int[] anim_frames_id = {222, 223, 224, 225, 226, 227, 228};
    /**
     * A value of 7 switches state 29 from handleInput into Dialogs key handling and painting.
     */
    private int selectedIndex = -1;
    private int prevSelectedIndex = -1;
    private int tickCount;
    private Cursor cursorActor;
    private Cursor boardLayer;
    private Cursor cursor;
    private int subState;
    private Image backImage;
    private Graphics canvasGraphics;
    private static int pauseState;
    private int mode;
    private int levelIndex;
    /**
     * Sized (groupIds.length + 1) * 5 when the first minigame starts in loader step 13, giving
     * five slots per group plus one extra set of five.
     */
    private int[] cellStates2;
    /**
     * Counts loader steps executed; the progress bar width is cellWidth2 * screenWidth /
     * cellHeight2.
     */
    private int cellWidth2;
    /**
     * Total number of loader steps; the progress bar is only drawn while it is above zero, which
     * also avoids dividing by zero.
     */
    private int cellHeight2;
    /**
     * When non-null, the loader draws this text centred on a translucent strip above the progress
     * bar.
     */
    private String statusText = null;
    /**
     * Sequence of loader step codes run by state 31, one entry per frame; currentPos is the index
     * of the next step.
     */
    private int[] currentData;
    private int currentPos;
    /**
     * Layout handed to showLayout before the two-option screen hands over to the loader.
     */
    private int[] loadSteps;
    /**
     * Layout handed to showLayout by state 1 at startup.
     */
    private int[] cellMap;
    /**
     * Sprite ids loaded in loader step 1 and released again in step 6.
     */
    private int[] groupIds3;
    /**
     * Sprite ids loaded by loader step 23, after which the loader moves to state 6.
     */
    private int[] arrayC;
    private int cursorX;
    private int cursorY;
    private Sprite smallFont;
    private Sprite arrowSprite;
    private Cursor cursorSprite2;
    private int animFrame;
    private int animTimer;
    private int ringIndex;
    private int spriteCount;
    private int touchState;
    private int menuFocus;
    private int stateFlags;
    private boolean dirty4;
    private int gameId;
    private static int[] gameStates;
    /**
     * Sprite ids loaded for every minigame group in loader step 10 and released for every group in
     * step 15.
     */
    private int[] arrayB;
    private static int stageFlag;
    private int[] boardIds;
    private String messageText;
    private String labelText;
    private Sprite gaugeSprite;
    private boolean finished;
    private int bonusScore;
    /**
     * Sprite ids loaded in loader step 12 and released in step 17.
     */
    private int[] lockedIds;
    /**
     * Read in loader step 3 as one entry per each of the 33 level records in pack "/3". Being null
     * is the sign that the records have not been parsed yet.
     */
    private int[] introTextIds;
    private int[] laneOffsets;
    private int[] frameDelays;
    /**
     * Group index of each level, read from offset 6 of its record; it selects the row of pageIds
     * and pageKeys the level is placed in.
     */
    private int[] levelStars;
    private int[] hasExtras;
    /**
     * Per group, the intro text ids of its levels in ascending level order. pageKeys holds the
     * matching level index plus 11, and its last two slots are fixed at -1 and 3.
     */
    private int[][] pageIds;
    private int[][] pageKeys;
    /**
     * Per level, the list of part ids stored at offset 10 of its record as a count followed by
     * that many shorts.
     */
    private int[][] partLists;
    /**
     * Both arrays have one slot per level record, 33 in all, matching the records parsed from pack
     * "/3".
     */
    private byte[] resultBytes;
    private int[] bestScores;
    /**
     * Record index in pack "/3" read by loader step 9; it also selects the slice of mapData
     * between LevelIndex.offsets[bankIndex] and LevelIndex.offsets[bankIndex + 1].
     */
    private int bankIndex;
    /**
     * Parallel arrays with one row per minigame group of the current bank, filled in loader step
     * 9. levelData holds the load opcodes run in step 10.
     */
    private int[] groupIds;
    private int[][] counts;
    private int[][] gridLayout;
    private int[][] levelData;
    private int[][] commands;
    private boolean[] flags;
    private Cursor gameMachine;
    private int[] cellData2;
    private Sprite homeBg;
    private Sprite cardSprite;
    private Cursor cardSprite2;
    private Cursor flagSprite;
    private int[] cardIds2;
    private int[] cellCounts;
    private Sprite scrambleSprite;
    private Sprite scrambleArrow;
    private int[] history;
    private int[] areaCounts;
    private int[] activeItems;
    private int[] guessed;
    private int[] answers;
    private boolean showTicks;
    private Sprite powerSprite;
    private Sprite powerFrame;
    private Cursor powerBar;
    private int[] dotPositions;
    private int[] hitCounts;
    private int[] hitSlots;
    private Sprite ballSprite;
    private Sprite bossSprite;
    private Cursor itemIcon;
    private Cursor hintLabel;
    private Cursor waveSprite;
    private Cursor bounceSprite;
    private int[] pathSteps;
    private int[] trackPoints2;
    private Cursor waveCursor;
    private boolean finished2;
    private Cursor[] slotCursors;
    private Sprite tableSprite;
    private Sprite handSprite;
    private int[] scrambleHits;
    private Sprite bigSprite;
    private Sprite itemIcon2;
    private Cursor eventCursor;
    private int[] extraPathXs;
    private Sprite bonusSprite;
    private Cursor bonusCursor;
    private int[] pathXs2;
    private int[] pathXs3;
    private int[] pathYs3;
    private int[] trackSamples3;
    private int[] oldPositions2;
    private int[] linkStates;
    private Cursor[] linkCursors;
    private Sprite linkSprite;
    private int resultCode;
    private int[] itemIds;
    private int[] imageIds;
    private int[] targetColumns;
    private int[] targetX;
    private int[] objectXPositions;
    private int[] objectYPositions;
    private int[] cellPositions;
    private int[] targetY2;
    private Sprite spriteRenderer;
    private Sprite overlayRenderer;
    private Sprite cursorRenderer;
    private Cursor leftArrow;
    private Cursor rightArrow;
    private Cursor[] buttonSprites;
    private Cursor[] curtainCursors;
    private Cursor[] buttons;
    private int[] stepCounts;
    private Cursor ovalCursor;
    private Cursor wakeCursor;
    private Cursor scaleCursor;
    private Cursor curtainCursor;
    private Cursor dancerCursor;
    private Sprite labelRenderer;
    private Cursor frameCursor;
    private Cursor pairCursor;
    private Sprite sceneRenderer;
    private int[] oldPositions;
    private int[] newPositions;
    private Sprite moverSprite;
    private Cursor moverCursor;
    private Cursor targetCursor;
    private Sprite unlockedIcon;
    private Sprite lockedIcon;
    private Cursor lockCursor;
    private Cursor popupCursor;
    private Cursor popupFrame;
    private Sprite popupFont;
    private int itemState;
    private Image popupImage;
    private Graphics popupGraphics;
    private int[] popupXs;
    private int[] popupYs;
    private Cursor mapCursor;
    private int[] mapTable;
    private int[] entryKeys;
    private int[] pathXs;
    private int[] pathYs2;
    private int[] entryValues;
    private int[] pairData;
    private Sprite bannerBg;
    private Image[] tileImages;
    private int[] pickFlags;
    private int[] itemTypes;
    private Image itemImage;
    private int confirmedIndex;
    private static int[] thresholds;
    private boolean hasBonus3;
    private boolean showBanner;
    /**
     * Tree of link ids with the root at [0][0]; each row holds the children of the ids in the row
     * above. 0 marks an empty cell. answerRows counts the filled rows.
     */
    private byte[][] answerGrid;
    private int answerRows;
    /**
     * Flat (child, parent) byte pairs copied from mapData for the current bank; a parent of -1
     * marks the root.
     */
    private byte[] linkIds;
    /**
     * One sprite per run of equal ids in groupIds; the sprite id is 145 plus the group id.
     */
    private Sprite[] answerImages;
    private int[] spriteIds;
    private Sprite answerArrow;
    /**
     * Screen points of the last press and release, shared as statics with the touch code. State 6
     * previews an option on press and confirms it on release.
     */
    private static int pressX;
    private static int pressY;
    private static int releaseX;
    private static int releaseY;
    /**
     * Distinguishes a finished touch from one still held. State 6 clears it after using a release,
     * so one tap confirms only once.
     */
    private boolean touchReleased;
    /**
     * Which of the two stacked options, 0 or 1, the last touch fell into, as set through
     * touchInArea.
     */
    private static int touchedOption;
    private int screenWidth;
    private int screenHeight;
    /**
     * Forces the splash or the tap-to-continue screen to redraw. State 7 sets it again every
     * frame, so that screen is repainted continuously.
     */
    private boolean dirty3;
    private String message;
    /**
     * Set at startup from soundOn's value when it was false, and soundOn is then cleared, so both
     * screens start with the option off.
     */
    private boolean firstRun;
    private byte[] stringData;
    /**
     * Time at which the splash ends, set to 4000 ms after its sprite is first loaded.
     */
    private long introDeadline;
    /**
     * Static cache of up to 180 sprites indexed by sprite id. It is created only once and survives
     * later runs of state 0.
     */
    private static Sprite[] sprites;
    /**
     * Two image slots loaded by id. Loader step 10 empties a slot after cutting its image into
     * sprite modules.
     */
    private static Image[] iconImages;
    private boolean soundOn;
    /**
     * True while the wide-screen message is shown; cleared on the first portrait frame after it.
     */
    private boolean debugMode;
    private String landscapeLabel;
    private Image backgroundImage3;
    private long frameDelta;
    /**
     * Timestamp taken at the end of each full frame. The wide-screen path returns before updating
     * it, so returning to portrait after more than 1500 ms replays hideNotify and showNotify.
     */
    private long lastFrameTime;
    private static int activeSoundId;
    /**
     * Set once the option choice is confirmed. The screen only hands over to the loader after the
     * cursor's confirm animation has finished.
     */
    private boolean leavingMenu;
    /**
     * Entry 6 of pack "/7", loaded once at startup and sliced per bank into linkIds.
     */
    private byte[] mapData;

    final void updateFrame() {
        // Landscape orientation is not supported
        if (getWidth() > DisplaySize.width) {
            debugMode = true;
            Cursor.stopSounds();
            activeSoundId = -1;
            Graphics g = GameCanvas.graphics;
            int centerX = getWidth() >> 1;
            int centerY = getHeight() >> 1;
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            g.drawString("THIS GAME IS NOT", centerX, centerY - 50, 17);
            g.drawString("SUPPORTED IN LANDSCAPE", centerX, centerY - 30, 17);
            g.drawString("MODE. PLEASE SWITCH", centerX, centerY - 10, 17);
            g.drawString("YOUR DEVICE BACK TO", centerX, centerY + 10, 17);
            g.drawString("PORTRAIT MODE.", centerX, centerY + 30, 17);
            System.out.println(new StringBuffer().append("landscape_message:").append(landscapeLabel).toString());
            return;
        }
        if (debugMode) {
            debugMode = false;
        }

        // Elapsed time since the end of the previous full frame.
        frameDelta = GameCanvas.currentTime() - lastFrameTime;
        checkCheatCode();

        // A gap of more than 1500 ms since the last frame, for example after the wide-screen
        // notice or a stall, is handled as a hide followed by a show.
        if (System.currentTimeMillis() - lastFrameTime > 1500L) {
            hideNotify();
            showNotify();
        }

        // When the whole screen is being repainted outside modes 10, 11 and 12, sound 0 is
        // stopped.
        if (GameCanvas.repaintAll && mode != 11 && mode != 12 && mode != 10) {
            Cursor.stopSound(0);
        }

        switch (GameCanvas.gameState) {
        case -1:
            Cursor.pauseSounds();
            break;
        case 0:
            // One-time startup: reads screen size and pack data, loads the text and sound
            // resources, creates the sprite tables, restores saved state, then moves straight to
            // the splash state 4.
            screenWidth = DisplaySize.width;
            screenHeight = DisplaySize.height;
            gameStates = new int[20];
            new StringBuffer().append("<all> Screen : ").append(screenWidth).append("x").append(screenHeight);
            createFilledImage(200, 19, 16777215, 127);
            GameCanvas.openPack("/7");
            // mapData must be read before the pack is closed; loader step 9 later copies per-bank
            // slices out of it.
            mapData = GameCanvas.readPackEntry(6);
            GameCanvas.closePack();
            GameCanvas.loadTextPack("/0");
            GameCanvas.loadStringRange("/1", 0, 1);
            // Nine sound slots are reserved, and ids 0 through 8 are each loaded from "/4" in the
            // order below.
            Cursor.initSounds(9);
            Cursor.loadSound("/4", 5);
            Cursor.loadSound("/4", 4);
            Cursor.loadSound("/4", 2);
            Cursor.loadSound("/4", 1);
            Cursor.loadSound("/4", 6);
            Cursor.loadSound("/4", 3);
            Cursor.loadSound("/4", 0);
            Cursor.loadSound("/4", 7);
            Cursor.loadSound("/4", 8);
            Cursor.setVolume(100);
            GameCanvas.setEncoding("UTF-8");
            // A single zero byte.
            stringData = new byte[1];
            stringData[0] = 0;
            if (sprites == null) {
                sprites = new Sprite[180];
            }

            if (iconImages == null) {
                iconImages = new Image[2];
            }

            initResources();
            // One slot per level record; loadState runs after these arrays exist so it can fill
            // them.
            resultBytes = new byte[33];
            bestScores = new int[33];
            loadState();
            GameCanvas.gameState = 4;
            // Decides the initial on/off value: a stored false is replaced by soundOn's value, and
            // soundOn is reset so the two-option screen begins on the off row.
            if (!firstRun) {
                firstRun = soundOn;
                soundOn = false;
            }

            Dialogs.init(GloftMYCC.display, GloftMYCC.instance, screenWidth, screenHeight);
            break;
        case 1:
            // Points the loader's pack steps 0, 8 and 22 at pack "/8" before cellMap's steps start
            // running.
            message = "/8";
            showLayout(cellMap);
            GameCanvas.gameState = 31;
            break;
        case 4:
            // The first frame of the splash only loads sprite 0 and starts the 4000 ms timer.
            // Later frames draw frame 0 centred on a filled background whenever a redraw is due.
            if (sprites[0] == null) {
                loadSprite(0, 0, true, false);
                dirty3 = true;
                introDeadline = GameCanvas.currentTime() + 4000L;
            } else if (dirty3 || GameCanvas.repaintAll) {
                GameCanvas.setColor(16777215);
                GameCanvas.fillRect(0, 0, screenWidth, screenHeight);
                sprites[0].paintFrame(GameCanvas.graphics, 0, screenWidth / 2 - sprites[0].getFrameWidth(0) / 2, screenHeight / 2 - sprites[0].getFrameHeight(0) / 2, 0);
                dirty3 = false;
            }

            // When the timer runs out, the splash sprite is released and control goes to state 1,
            // which starts the loader.
            if (GameCanvas.currentTime() > introDeadline) {
                releaseSprite(0);
                GameCanvas.gameState = 1;
                dirty3 = true;
            }

            // Requested on every splash frame. Sprites 3, 26 and 4 are used later by loader steps
            // 1 and 13 when they build Cursor objects.
            loadSprites(new int[]{3, 81, 4, 26});
            break;
        case 6:
            {
                // On a full repaint the focus returns to the second row, the off option, at y =
                // 172 + 2 * lineHeight, and soundOn is cleared.
                if (GameCanvas.repaintAll) {
                    menuFocus = 1;
                    cursor.setPosition((screenWidth >> 1) - 25 - (Sprite.getCharWidth() >> 1), 172 + (Sprite.lineHeight << 1));
                    soundOn = false;
                }
                int key;
                // Key 1 selects the first row at y = 172 and key 2 the second; keys 18 and 5
                // confirm by starting the cursor's animation 2.
                if ((key = countGroupsUpTo()) >= 0) {
                    if (key != 18 && key != 5) {
                        if (key == 1) {
                            soundOn = true;
                            smallFont.setText(GameCanvas.getString(4));
                            cursor.setPosition((screenWidth >> 1) - 25 - (Sprite.getCharWidth() >> 1), 172);
                        } else if (key == 2) {
                            smallFont.setText(GameCanvas.getString(5));
                            cursor.setPosition((screenWidth >> 1) - 25 - (Sprite.getCharWidth() >> 1), 172 + (Sprite.lineHeight << 1));
                            soundOn = false;
                        }
                    } else {
                        cursor.setAnimation(2, 1);
                        leavingMenu = true;
                    }
                }
                // The touch area is 93x68 at (72,153), split into 2 options. A press previews the
                // option under the finger, and the cursor y becomes 172 + 2 * lineHeight *
                // touchedOption.
                if (touchInArea(pressX, pressY, 72, 153, 93, 68, 2) && !touchReleased) {
                    if (touchedOption == 0) {
                        soundOn = true;
                        smallFont.setText(GameCanvas.getString(4));
                    } else {
                        smallFont.setText(GameCanvas.getString(5));
                        soundOn = false;
                    }
                    cursor.setPosition((screenWidth >> 1) - 25 - (Sprite.getCharWidth() >> 1), 172 + (Sprite.lineHeight << 1) * touchedOption);
                }
                // A release inside the area confirms the choice. touchReleased and the touch state
                // are cleared so the same release is not acted on again.
                if (touchInArea(releaseX, releaseY, 72, 153, 93, 68, 2) && touchReleased) {
                    cursor.setAnimation(2, 1);
                    leavingMenu = true;
                    touchReleased = false;
                    clearTouch();
                }
                // The handover waits for the confirm animation to finish; the loader then runs
                // loadSteps.
                if (cursor.isAnimationDone() && leavingMenu) {
                    System.out.println("GO TO LOAD_MENUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUU ");
                    showLayout(loadSteps);
                    GameCanvas.gameState = 31;
                    leavingMenu = false;
                    break;
                }
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                cursor.update(1);
                cursor.draw();
                drawText(0, GameCanvas.getString(3), screenWidth >> 1, 149, 33);
                // The chosen option's text uses palette 3 and the other palette 0. During a full
                // repaint both fall back to the off-selected look, because soundOn is forced false
                // then anyway.
                drawText(soundOn && !GameCanvas.repaintAll ? 3 : 0, GameCanvas.getString(4), screenWidth >> 1, 149 + (Sprite.lineHeight << 1), 33);
                drawText(soundOn && !GameCanvas.repaintAll ? 0 : 3, GameCanvas.getString(5), screenWidth >> 1, 149 + (Sprite.lineHeight << 2), 33);
                drawSoftKeys(false, true, false);
                // Two rounded boxes are drawn at y 158 and 191, 33 pixels apart. The chosen
                // option's box uses the first color and the other box the second, so the colors
                // swap when soundOn changes.
                int boxY = 159;
                int option = 0;
                try {
                    for (; option < 2; option++) {
                        if (soundOn) {
                            if (option != 0) {
                                GameCanvas.graphics.setColor(16776960);
                            } else {
                                GameCanvas.graphics.setColor(16777215);
                            }
                        } else if (option == 0) {
                            GameCanvas.graphics.setColor(16776960);
                        } else {
                            GameCanvas.graphics.setColor(16777215);
                        }
                        GameCanvas.graphics.drawRoundRect(71, boxY - 1, 93, 25, 10, 10);
                        boxY += 33;
                    }
                    break;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("eee").append(ex).toString());
                    break;
                }
            }
        case 7:
            if (dirty3 || GameCanvas.repaintAll) {
                // Frames 0 and 1 of sprite 1 are drawn at the top and bottom centre. The prompt
                // string 25 shows only on frames where frameCount % 10 is 6 to 9, which makes it
                // blink.
                sprites[1].paintFrame(GameCanvas.graphics, 0, screenWidth / 2, 0, 0);
                sprites[1].paintFrame(GameCanvas.graphics, 1, screenWidth / 2, screenHeight, 0);
                if (GameCanvas.frameCount % 10 > 5) {
                    drawText(0, GameCanvas.getString(25), screenWidth / 2, screenHeight - 14, 33);
                }

                dirty3 = false;
            }

            dirty3 = true;
            // The screen stays until a release lands anywhere on screen or key 5 is pressed. Touch
            // and selection are then reset before entering state 29.
            if (!pointInRect(releaseX, releaseY, 0, 0, screenWidth, screenHeight) && countGroupsUpTo() != 5) {
                break;
            }
            clearTouch();
            resetSelection();
            GameCanvas.gameState = 29;
            break;
        case 29:
            // Key codes are translated into dialog actions, for example key 2 becomes 32, and keys
            // 5 and 18 both become 25. Other keys pass 0.
            if (selectedIndex == 7) {
                int action = 0;
                clearTouch();
                switch (countGroupsUpTo()) {
                case 1:
                    action = 21;
                    break;
                case 2:
                    action = 32;
                    break;
                case 3:
                    action = 23;
                    break;
                case 4:
                    action = 24;
                    break;
                case 5:
                case 18:
                    action = 25;
                    break;
                case 19:
                    action = 26;
                    break;
                default:
                    break;
                }

                // While handleKey returns false the dialog keeps being painted; once it returns
                // true the state is reset with setState(0).
                if (!Dialogs.handleKey(action)) {
                    Dialogs.paint(GameCanvas.graphics);
                    break;
                }
                setState(0);
                break;
            }

            handleInput();
            break;
        case 30:
            update2();
            break;
        case 31:
            {
                // Loading runs one step per frame
                int step = currentData[currentPos];
                switch (step) {
                case 0:
                    GameCanvas.loadPackPart(message, 1);
                    break;
                case 1:
                    loadSprites(groupIds3);
                    initSprites();
                    // cursorActor and boardLayer share sprite 3 at (120,90). backImage is a 200x19
                    // off-screen image whose Graphics is kept for later drawing.
                    cursorActor = new Cursor(sprites[3], 120, 90);
                    boardLayer = new Cursor(sprites[3], 120, 90);
                    cursorActor.setAnimation(0, 1);
                    cursor = new Cursor(sprites[26], 0, 0);
                    backImage = Image.createImage(200, 19);
                    canvasGraphics = backImage.getGraphics();
                    break;
                case 3:
                    // Level records are parsed only once. Each record holds shorts at 0, 2, 4, 6
                    // and 8, then a part count at 10 followed by that many part ids, all read with
                    // readShort.
                    if (introTextIds == null) {
                        introTextIds = new int[33];
                        laneOffsets = new int[33];
                        frameDelays = new int[33];
                        levelStars = new int[33];
                        hasExtras = new int[33];
                        int groupCount;
                        int[] groupSizes = new int[groupCount = anim_frames_id.length];
                        for (int k = 0; k < groupCount; k++) {
                            groupSizes[k] = 0;
                        }
                        partLists = new int[33][];
                        GameCanvas.openPack("/3");
                        for (int k = 0; k < 33; k++) {
                            byte[] entry = GameCanvas.readPackEntry(k);
                            introTextIds[k] = GameCanvas.readShort(entry, 0);
                            laneOffsets[k] = GameCanvas.readShort(entry, 2);
                            frameDelays[k] = GameCanvas.readShort(entry, 4);
                            levelStars[k] = GameCanvas.readShort(entry, 6);
                            // Counts the levels in each group; the counts size the per-group
                            // arrays below and are then reused as countdowns.
                            groupSizes[levelStars[k]]++;
                            hasExtras[k] = GameCanvas.readShort(entry, 8);
                            int offset = 10;
                            short partCount = GameCanvas.readShort(entry, 10);
                            partLists[k] = new int[partCount];
                            offset += 2;
                            for (int n = 0; n < partCount; n++) {
                                partLists[k][n] = GameCanvas.readShort(entry, offset);
                                offset += 2;
                            }
                        }
                        GameCanvas.closePack();
                        pageIds = new int[groupCount][];
                        pageKeys = new int[groupCount][];
                        // Each pageKeys row is two slots longer than its pageIds row, and its last
                        // two slots are set to -1 and 3.
                        for (int k = 0; k < groupCount; k++) {
                            pageIds[k] = new int[groupSizes[k]];
                            pageKeys[k] = new int[groupSizes[k] + 2];
                            pageKeys[k][pageKeys[k].length - 1] = 3;
                            pageKeys[k][pageKeys[k].length - 2] = -1;
                        }
                        // Index size - remaining gives positions 0, 1, … in ascending level order
                        // as the counter is decremented. For example, levels 4 and 9 in one group
                        // give pageIds [text4, text9] and pageKeys [15, 20, -1, 3].
                        for (int k = 0; k < 33; k++) {
                            int size = pageIds[levelStars[k]].length;
                            pageIds[levelStars[k]][size - groupSizes[levelStars[k]]] = introTextIds[k];
                            pageKeys[levelStars[k]][size - groupSizes[levelStars[k]]--] = k + 11;
                        }
                    }
                    break;
                case 4:
                    resetSelection();
                    break;
                case 6:
                    releaseSprites(groupIds3);
                    cursorActor = null;
                    break;
                case 8:
                    GameCanvas.loadPackPart(message, 2);
                    break;
                case 9:
                    {
                        int bank = bankIndex;
                        GameCanvas.openPack("/3");
                        byte[] data;
                        // Skips the part list at offset 10 and the count-prefixed list after it.
                        // For example, with 3 parts the first skip lands at 10 + 2 + 6 = 18, and a
                        // second list of 2 puts the group count at 18 + 2 + 4 = 24.
                        int offset = 10 + (2 + (GameCanvas.readShort(data = GameCanvas.readPackEntry(bank), 10) << 1));
                        int pos = offset + (2 + (GameCanvas.readShort(data, offset) << 1));
                        short groupCount = GameCanvas.readShort(data, pos);
                        pos += 2;
                        groupIds = new int[groupCount];
                        counts = new int[groupCount][6];
                        gridLayout = new int[groupCount][];
                        levelData = new int[groupCount][];
                        commands = new int[groupCount][];
                        // Each group record is an id, six counts, then three count-prefixed short
                        // lists: load opcodes, commands and grid layout. The reads must stay in
                        // this order because pos only moves forward.
                        for (int group = 0; group < groupCount; group++) {
                            groupIds[group] = GameCanvas.readShort(data, pos);
                            pos += 2;
                            for (int n = 0; n < 6; n++) {
                                counts[group][n] = GameCanvas.readShort(data, pos);
                                pos += 2;
                            }
                            short levelDataCount = GameCanvas.readShort(data, pos);
                            pos += 2;
                            levelData[group] = new int[levelDataCount];
                            for (int n = 0; n < levelDataCount; n++) {
                                levelData[group][n] = GameCanvas.readShort(data, pos);
                                pos += 2;
                            }
                            short commandCount = GameCanvas.readShort(data, pos);
                            pos += 2;
                            commands[group] = new int[commandCount];
                            for (int n = 0; n < commandCount; n++) {
                                commands[group][n] = GameCanvas.readShort(data, pos);
                                pos += 2;
                            }
                            short layoutCount = GameCanvas.readShort(data, pos);
                            pos += 2;
                            gridLayout[group] = new int[layoutCount];
                            for (int n = 0; n < layoutCount; n++) {
                                gridLayout[group][n] = GameCanvas.readShort(data, pos);
                                pos += 2;
                            }
                        }
                        // The bank's link pairs are the bytes of mapData between two consecutive
                        // LevelIndex.offsets entries, so each pair takes two bytes.
                        int linkLength = LevelIndex.offsets[bank + 1] - LevelIndex.offsets[bank];
                        linkIds = new byte[linkLength];
                        System.arraycopy(mapData, LevelIndex.offsets[bank], linkIds, 0, linkLength);
                        answerGrid = new byte[10][10];
                        for (int row = 0; row < answerGrid.length; row++) {
                            for (int col = 0; col < answerGrid[row].length; col++) {
                                answerGrid[row][col] = 0;
                            }
                        }
                        // The root link has -1 as its parent
                        for (int n = 0; n < linkLength / 2; n++) {
                            if (linkIds[(n << 1) + 1] == -1) {
                                answerGrid[0][0] = linkIds[n << 1];
                                answerRows = 1;
                                break;
                            }
                        }
                        // Each row holds the children of the row above
                        for (int row = 1; row < answerGrid.length; row++) {
                            int col = 0;
                            for (int parent = 0; parent < answerGrid[row - 1].length; parent++) {
                                for (int n = 0; n < linkLength / 2; n++) {
                                    if (linkIds[(n << 1) + 1] == answerGrid[row - 1][parent]) {
                                        answerGrid[row][col] = linkIds[n << 1];
                                        col++;
                                    }
                                }
                            }
                            if (answerGrid[row][0] == 0) {
                                break;
                            }
                            answerRows++;
                        }
                        answerImages = new Sprite[countGroups()];
                        spriteIds = new int[countGroups()];
                        for (int n = 0; n < answerImages.length; n++) {
                            // Find the id of the (n + 1)-th distinct group
                            int groupsSeen = 0;
                            int groupId = -1;
                            int index = 0;
                            // Counts changes between consecutive group ids rather than distinct
                            // values. With groupIds [3,3,5], n = 0 picks 3 and loads sprite 148,
                            // and n = 1 picks 5 and loads sprite 150.
                            while (groupsSeen < n + 1) {
                                if (groupId != groupIds[index]) {
                                    groupId = groupIds[index];
                                    groupsSeen++;
                                }
                                index++;
                            }
                            spriteIds[n] = 145 + groupId;
                            loadSprite(spriteIds[n], 0, true, false);
                            answerImages[n] = sprites[spriteIds[n]];
                        }
                        // Sprite 165 is loaded as answerArrow. The pack stays open until after all
                        // these loads and is closed only then.
                        loadSprite(165, 0, true, false);
                        answerArrow = sprites[165];
                        GameCanvas.closePack();
                        break;
                    }
                case 10:
                    // Runs each group's levelData as opcodes: 0 takes a sprite id and a parameter,
                    // 1 takes an image index, 2 skips one operand, and 3 takes a sprite id and an
                    // image index. Each opcode advances n past its operands.
                    for (int group = 0; group < groupIds.length; group++) {
                        if (levelData[group] != null) {
                            int[] ops = levelData[group];
                            for (int n = 0; n < ops.length; n++) {
                                if (ops[n] == 0) {
                                    n++;
                                    int spriteId = ops[n];
                                    n++;
                                    loadSprite(spriteId, ops[n], true, false);
                                } else if (ops[n] == 1) {
                                    n++;
                                    loadImage(ops[n], false);
                                } else if (ops[n] == 2) {
                                    // operand is skipped
                                    n++;
                                } else if (ops[n] == 3) {
                                    n++;
                                    int spriteId = ops[n];
                                    n++;
                                    int imageIndex = ops[n];
                                    loadImage(imageIndex, false);
                                    loadSprite(spriteId, 0, true, false);
                                    Sprite sprite = sprites[spriteId];
                                    Image image = iconImages[imageIndex];
                                    // Each module is cut out of the shared image
                                    sprite.frameImages = new Image[1][sprite.moduleCount];
                                    for (int mod = 0; mod < sprite.moduleCount; mod++) {
                                        int x = sprite.moduleX[mod] & 0xff;
                                        int y = sprite.moduleY[mod] & 0xff;
                                        int width = sprite.moduleWidth[mod] & 0xff;
                                        int height = sprite.moduleHeight[mod] & 0xff;
                                        if (Sprite.pixelBuffer == null) {
                                            Sprite.pixelBuffer = new int[Config.pixelBufferSize];
                                        }
                                        int[] buffer = Sprite.pixelBuffer;
                                        int stride = width;
                                        image.getRGB(buffer, 0, width, x, y, width, height);
                                        int padding;
                                        int shift;
                                        if ((shift = (padding = stride - width) * height) != 0) {
                                            for (int row = height - 1; row >= 0; row--) {
                                                shift -= padding;
                                                int rowStart = row * width;
                                                for (int col = 0; col < width; col++) {
                                                    buffer[rowStart + shift + col] = buffer[rowStart + col];
                                                    buffer[rowStart + col] = 0;
                                                }
                                            }
                                        }
                                        sprite.frameImages[0][mod] = Image.createRGBImage(Sprite.pixelBuffer, stride, height, true);
                                    }
                                    // Once all modules have their own images the source image is
                                    // no longer needed, so its iconImages slot is cleared.
                                    sprite.flags |= 0x1000000;
                                    iconImages[imageIndex] = null;
                                }
                            }
                        }
                        int gameType = groupIds[group];
                        // arrayB is loaded once for every group, matching the release for every
                        // group in step 15.
                        loadSprites(arrayB);
                        switch (gameType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                            break;
                        default:
                            new StringBuffer().append("This minigame (id: ").append(gameId)
                                    .append(" does not have preload function");
                            break;
                        }
                    }
                    // A fresh cursor on sprite 26 is created after the minigame resources are
                    // loaded.
                    cursor = new Cursor(sprites[26], 0, 0);
                    break;
                case 12:
                    loadSprites(lockedIds);
                    initSprites();
                    break;
                case 13:
                    // Starts the first minigame of the bank: levelIndex 0 selects groupIds[0] and
                    // counts[0][0]. The random seed comes from the clock before the random track
                    // choice below.
                    levelIndex = 0;
                    arrowSprite = sprites[34];
                    cursorSprite2 = new Cursor(sprites[4], 0, 0);
                    initBounce();
                    dirty4 = true;
                    initMinigame(groupIds[levelIndex], counts[levelIndex][0]);
                    prepareMinigame(countGroups(), currentGroupCount());
                    cellStates2 = new int[(groupIds.length + 1) * 5];
                    GameCanvas.setRandomSeed(System.currentTimeMillis());
                    playTrack(0, GameCanvas.random(0, 2) + 0, 0, 100, 0);
                    setState2(0);
                    mode = 1;
                    stageFlag = 1;
                    if (hasBonus3) {
                        showBanner = true;
                    }
                    break;
                case 14:
                    // Restarts at the current levelIndex without reseeding or rebuilding the
                    // per-group state.
                    initMinigame(groupIds[levelIndex], counts[levelIndex][0]);
                    prepareMinigame(countGroups(), currentGroupCount());
                    setState2(0);
                    mode = 1;
                    break;
                case 15:
                    // Drops each group's minigame references according to its type id. Renderers
                    // that have a release method are released before being nulled. Sound 0 is
                    // freed once all groups are done.
                    for (int group = 0; group < groupIds.length; group++) {
                        int gameType = groupIds[group];
                        switch (gameType) {
                        case 0:
                            gameMachine = null;
                            homeBg = null;
                            cellData2 = null;
                            clearLayers();
                            bannerBg = null;
                            break;
                        case 1:
                            cardSprite = null;
                            cardSprite2 = null;
                            flagSprite = null;
                            cardIds2 = null;
                            cellCounts = null;
                            bannerBg = null;
                            break;
                        case 2:
                            activeItems = null;
                            guessed = null;
                            answers = null;
                            pickFlags = null;
                            itemTypes = null;
                            itemImage = null;
                            break;
                        case 3:
                            releaseRing();
                            clearLayers();
                            showTicks = false;
                            break;
                        case 4:
                            scrambleSprite = null;
                            scrambleArrow = null;
                            history = null;
                            areaCounts = null;
                            boardIds = null;
                            break;
                        case 5:
                            powerSprite = null;
                            powerFrame = null;
                            powerBar = null;
                            dotPositions = null;
                            hitCounts = null;
                            hitSlots = null;
                            boardIds = null;
                            break;
                        case 6:
                            tableSprite = null;
                            handSprite = null;
                            scrambleHits = null;
                            tileImages = null;
                            releaseSegments();
                            break;
                        case 7:
                            waveSprite = null;
                            ballSprite = null;
                            itemIcon = null;
                            hintLabel = null;
                            waveCursor = null;
                            pathSteps = null;
                            trackPoints2 = null;
                            bossSprite = null;
                            bounceSprite = null;
                            finished2 = false;
                            boardIds = null;
                            releaseSegments();
                            break;
                        case 8:
                            itemIcon2 = null;
                            bigSprite = null;
                            eventCursor = null;
                            extraPathXs = null;
                            bannerBg = null;
                            break;
                        case 9:
                            bonusSprite = null;
                            bonusCursor = null;
                            break;
                        case 10:
                            clearLevelData();
                            break;
                        case 11:
                            clearRuntimeData();
                            break;
                        case 12:
                            pathXs2 = null;
                            pathXs3 = null;
                            pathYs3 = null;
                            trackSamples3 = null;
                            oldPositions2 = null;
                            linkStates = null;
                            bannerBg = null;
                            linkSprite = null;
                            linkCursors = null;
                            if (getCount(levelIndex) == 9) {
                                itemIcon = null;
                            }
                            resultCode = 0;
                            break;
                        case 13:
                            stepCounts = null;
                            ovalCursor = null;
                            wakeCursor = null;
                            scaleCursor = null;
                            curtainCursor = null;
                            dancerCursor = null;
                            bannerBg = null;
                            if (labelRenderer != null) {
                                labelRenderer.release();
                            }
                            labelRenderer = null;
                            break;
                        case 14:
                            itemIds = null;
                            imageIds = null;
                            targetColumns = null;
                            targetX = null;
                            objectXPositions = null;
                            objectYPositions = null;
                            cellPositions = null;
                            targetY2 = null;
                            spriteRenderer = null;
                            overlayRenderer = null;
                            cursorRenderer = null;
                            leftArrow = null;
                            rightArrow = null;
                            buttonSprites = null;
                            buttons = null;
                            curtainCursors = null;
                            bannerBg = null;
                            break;
                        case 15:
                            frameCursor = null;
                            pairCursor = null;
                            sceneRenderer = null;
                            bannerBg = null;
                            break;
                        case 16:
                            oldPositions = null;
                            newPositions = null;
                            moverSprite = null;
                            moverCursor = null;
                            targetCursor = null;
                            bannerBg = null;
                            break;
                        case 17:
                            lockedIcon = null;
                            unlockedIcon = null;
                            lockCursor = null;
                            break;
                        case 18:
                            popupCursor = null;
                            popupFrame = null;
                            popupImage = null;
                            popupXs = null;
                            popupYs = null;
                            if (popupFont != null) {
                                popupFont.release();
                                popupFont = null;
                            }
                            popupGraphics = null;
                            break;
                        case 19:
                            mapTable = null;
                            entryKeys = null;
                            pathXs = null;
                            pathYs2 = null;
                            pairData = null;
                            mapCursor = null;
                            entryValues = null;
                            break;
                        default:
                            new StringBuffer().append("This minigame (id: ").append(gameId)
                                    .append(" does not have unload function");
                            break;
                        }
                        releaseSprites(arrayB);
                    }
                    Cursor.freeSound(0);
                    break;
                case 16:
                    // Releases the sprite chosen by confirmedIndex, counting from sprite 173.
                    releaseSprite(173 + confirmedIndex);
                    break;
                case 17:
                    releaseSprites(lockedIds);
                    messageText = null;
                    labelText = null;
                    gaugeSprite = null;
                    arrowSprite = null;
                    cursorSprite2 = null;
                    finished = false;
                    break;
                case 18:
                    reset();
                    break;
                case 19:
                    GameCanvas.loadSounds();
                    break;
                case 22:
                    GameCanvas.loadPackPart(message, 0);
                    break;
                case 23:
                    loadSprites(arrayC);
                    break;
                default:
                    break;
                }

                // Progress screen
                cellWidth2++;
                GameCanvas.setColor(0);
                GameCanvas.fillRect(0, 0, screenWidth, screenHeight);
                if (statusText != null) {
                    Image image = createFilledImage(240, 20, 0, 190);
                    GameCanvas.graphics.drawImage(image, screenWidth >> 1, screenHeight >> 1, 3);
                    smallFont.drawString(GameCanvas.graphics, statusText, screenWidth >> 1, screenHeight >> 1, 3);
                }

                if (cellHeight2 > 0) {
                    GameCanvas.setColor(16777215);
                    GameCanvas.fillRect(0, screenHeight - 2 - 12, screenWidth, 2);
                    int barWidth = cellWidth2 * screenWidth / cellHeight2;
                    GameCanvas.setColor(9906729);
                    GameCanvas.fillRect(0, screenHeight - 2 - 12, barWidth, 2);
                }

                // After the last step the next state depends on that final step code: 4 goes to
                // menu input (29), 5 goes to the tap-to-continue screen with track 5, 13 and 14 go
                // to the minigame (30), and 23 goes to the two-option screen.
                if (++currentPos >= currentData.length) {
                    GameCanvas.finishLoading();
                    switch (step) {
                    case 4:
                        GameCanvas.gameState = 29;
                        break;
                    case 5:
                        GameCanvas.gameState = 7;
                        playTrack(0, 5, 1, 100, 0);
                        break;
                    case 13:
                    case 14:
                        GameCanvas.gameState = 30;
                        break;
                    case 23:
                        // Rebuilds the cursor on the second row with the off text shown, so the
                        // option screen starts consistent with soundOn being false.
                        cursor = new Cursor(sprites[26], 0, 0);
                        cursor.setState(1);
                        smallFont.setText(GameCanvas.getString(5));
                        cursor.setPosition((screenWidth >> 1) - 25 - (Sprite.getCharWidth() >> 1), 172 + (Sprite.lineHeight << 1));
                        GameCanvas.gameState = 6;
                        break;
                    default:
                        break;
                    }
                }
                break;
            }
        default:
            break;
        }

        // Every completed frame ends by updating sounds and stamping lastFrameTime. It then
        // redraws backgroundImage3, when present, into the strip at (0,260), 240x90, and leaves the
        // clip set to that strip.
        Cursor.updateSounds();
        lastFrameTime = GameCanvas.currentTime();
        GameCanvas.graphics.setClip(0, 260, 240, 90);
        if (backgroundImage3 != null) {
            GameCanvas.graphics.drawImage(backgroundImage3, 0, 260, 0);
        }
    }

    /**
     * Returns the lowest key number from 1 to 19 that is active, or -1 if none is. In touch mode a
     * key is active when touchKeys[key] is negative; otherwise it is active when bit key of
     * keysPressed is set. For example, keysPressed 0b100100 returns 2. Key 0 is never reported.
     */
    private static int countGroupsUpTo() {
        if (Config.touchEnabled) {
            for (int key = 1; key < 20; key++) {
                if (GameCanvas.touchKeys[key] < 0) {
                    return key;
                }
            }
            return -1;
        }

        if (GameCanvas.keysPressed == 0) {
            return -1;
        }
        for (int key = 1; key < 20; key++) {
            if ((GameCanvas.keysPressed & 1 << key) != 0) {
                return key;
            }
        }
        return -1;
    }

    /**
     * Returns the shared static array itself, so changes made through the result are seen by every
     * other user of thresholds.
     */
    static int[] getThresholds() {
        return thresholds;
    }
}
