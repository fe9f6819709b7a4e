/*
 * Runs the game's per-frame state machine: update() reads the shared current state and either
 * shows the splash, the sound prompt or the title, hands off to the menu or play, or runs one step
 * of a load list per frame. State 0 sets up resources, fonts and sounds, then calls loadGameState
 * to fill the shared progress arrays from the saved record, or to create defaults and save them.
 * The load-step list (rowOffsets, walked with colCount) builds the item tables, reads the
 * per-stage data and node tree, and prepares or releases each stage's sprites, images and fields.
 * When the list ends, the code of the last step picks the next state. drawPath starts sounds and
 * tracks which music track is active, and getPressedKey turns either per-key states or a key
 * bitmask into one key index that every state uses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController extends ResourceLoader
{
    /**
     * Only its length is used here: it sets how many item groups load step 3 counts, so every
     * group id read from the item records must be below it.
     */
    private int[] bonusIds;
    private int[] stageFlags;
    private int selection;
    private int scrollOffset;
    private int menuMode;
    private int[] stageOrder;
    private int selectedItem;
    private SoundPlayer buttonYes;
    private SoundPlayer buttonNo;
    private SoundPlayer cursor;
    private int timer;
    private int[] scoreDigits;
    private Image backBuffer;
    private Graphics graphics;
    private boolean flagE;
    private static int[] levelThresholds;
    /**
     * Key sequence that toggles the cheat in state 29; cursorX3 is the index of the next key
     * expected.
     */
    private static int[] colorIndices = {7, 15, 13, 9};
    private boolean cheatActive;
    /**
     * Time of the last correct key in the cheat sequence; after 3000 ms with no correct key, the
     * partial sequence is dropped.
     */
    private long lastKeyTime;
    /**
     * Number of cheat keys matched so far. It goes back to 0 when the sequence completes, so it
     * never indexes past colorIndices.
     */
    private int cursorX3;
    private static int frameCounter;
    /**
     * Play phase. Load steps 13 and 14 set it to 1, and phases 10, 11 and 12 stop update() from
     * resuming channel 0 after a repaint.
     */
    private int phase;
    private int currentStage;
    private int[] resultTable;
    /**
     * Counts executed load steps; it goes up once for each step run in state 31.
     */
    private int cellCount;
    /**
     * Step codes of the load list that state 31 walks, one code per frame; colCount is the
     * position in it.
     */
    private int[] rowOffsets;
    private int colCount;
    /**
     * Load list opened from the sound prompt (state 6) once the player confirms.
     */
    private int[] menuLoadSteps;
    /**
     * Load list opened in state 1, right after the splash.
     */
    private int[] startupLoadSteps;
    /**
     * Sprite ids loaded in load step 1 and released through copyValues in load step 6.
     */
    private int[] holdPieces;
    private int[] extraSprites;
    private int pendingPhase;
    private SoundScript smallFont;
    private SoundScript menuFont;
    private SoundScript fontActive;
    private SoundScript titleFont;
    private SoundScript fontCurrent;
    private SoundScript selectionSprite;
    private int offsetX;
    private int offsetY;
    private int targetX;
    private int targetY;
    private int elapsed;
    private int highlight;
    private int focusIndex;
    private String[] textLines;
    private boolean cancelled;
    private int minigameId;
    private static int[] attempts;
    private int[] minigameSprites;
    /**
     * Static, so it keeps its value across instances; load step 13 sets it to 1.
     */
    private static int lastMode;
    private int[] columnCells;
    private String editorText;
    private String captionText;
    private SoundScript barFont2;
    private boolean dirty;
    private int bestStage;
    private int[] barIds;
    private int[] itemIds;
    private int[] itemTypes;
    private int[] bestTimes;
    private int[] groupIds;
    private int[] dropFlags;
    /**
     * Item ids for each group, in the order their records appear in resource /3.
     */
    private int[][] itemSlots;
    /**
     * For each group: 12 plus the record index of each item in that group, followed by -1 and then
     * 3. For example, a group with items 4 and 9 gets {16, 21, -1, 3}.
     */
    private int[][] itemSlotCounts;
    private int[][] itemEffects;
    private byte[] saveBuffer;
    private int[] bestScores;
    /**
     * Record index in resource /3 that load step 9 reads the stage data from.
     */
    private int itemIndex;
    /**
     * Minigame type of each stage. Consecutive equal values form the runs that pick the block
     * sprites, and load steps 13 to 15 switch on it.
     */
    private int[] gradeCodes;
    /**
     * Six values per stage, read straight after the type; column 0 is passed to initState.
     */
    private int[][] levelData;
    private int[][] frameRows;
    private int[][] commandTable;
    private int[][] commandLists;
    /**
     * Flat linked list: a node at index li stores a sprite id at li+3, a frame or image id at li+5
     * and the next node at li+8. cellHead is the first node and -1 ends the list.
     */
    private int[] animScript;
    private int cellHead;
    private SoundPlayer cursorSprite;
    private int[] boardB;
    private SoundScript bgSprite;
    private SoundScript actorSprite;
    private SoundPlayer actorLayer;
    private SoundPlayer overlayLayer;
    private int[] mapCells;
    private int[] initNodes;
    private SoundScript enemyA;
    private SoundScript enemyB;
    private int[] routeA;
    private int[] routeB;
    private int[] clearNodes;
    private int[] guessRow;
    private int[] answerRow;
    private boolean isFirstRound;
    private SoundScript dialogSprite;
    private SoundScript bannerSprite;
    private SoundScript effectSpriteC;
    private SoundPlayer cursor2;
    private int[] effectPosX;
    private int[] cellStates2;
    private int[] cellSlots;
    private SoundScript bossSpriteA;
    private SoundScript avatarSprite;
    private SoundPlayer bonusLayer;
    private SoundPlayer bonusSprite;
    private SoundPlayer itemSpriteA;
    private SoundPlayer hintActor;
    private int[] hitData;
    private int[] itemPosY;
    private SoundPlayer altActor;
    private boolean itemActive;
    private SoundScript hudSprite2;
    private SoundScript badgeSprite;
    private int[] laneCounts;
    private SoundScript beatBack;
    private SoundScript beatSprite;
    private SoundScript beatTarget;
    private SoundPlayer beatLayer;
    private int[] goalFrames;
    private SoundScript hazardSprite;
    private SoundPlayer hazardLayer;
    private int[] cameraX;
    private int[] cameraY;
    private int[] scrollTableA;
    private int[] labelX;
    private int[] labelY;
    private int[] delays;
    private SoundPlayer[] animLayers;
    private SoundScript animSprite;
    private int animCounter;
    private int[] paletteA;
    private int[] entityData;
    private int[] paletteC;
    private int[] paletteD;
    private int[] paletteE;
    private int[] paletteF;
    private int[] paletteG;
    private int[] paletteH;
    private SoundScript spriteRenderer;
    private SoundScript markerSprite;
    private SoundScript cursorSprite2;
    private SoundPlayer gaugeLayer;
    private SoundPlayer timerBar;
    private SoundPlayer[] rowLayers;
    private SoundPlayer[] columnLayers;
    private SoundPlayer[] entityLayers;
    private int[] segmentData;
    private SoundPlayer meterLayer;
    private SoundPlayer speedLayer;
    private SoundPlayer shieldLayer;
    private SoundPlayer chargeLayer;
    private SoundPlayer powerLayer;
    private SoundScript hudSprite;
    private SoundPlayer cardLayer;
    private SoundPlayer cardLayer2;
    private SoundScript cardSprite;
    private int[] endTableA;
    private int[] endTableB;
    private SoundScript endBackground;
    private SoundPlayer endOverlayA;
    private SoundPlayer endOverlayB;
    private SoundScript creditsSprite;
    private SoundScript creditsBackground;
    private SoundPlayer counterActor;
    private SoundPlayer bonusActor;
    private SoundPlayer helpLayerA;
    private SoundScript helpSprite;
    private Image backgroundImage;
    private Graphics helpGraphics;
    private int[] curvePoints;
    private int[] curveLine;
    private int itemState;
    private SoundPlayer gaugeSprite;
    private int[] pauseTableA;
    private int[] entryIds;
    private int[] pathX;
    private int[] pathY;
    private int[] entryValues;
    private int[] badgeData;
    private SoundScript pointerSprite2;
    private Image[] frameImages;
    private int[] hitRecord;
    private int[] hitSlots;
    private Image cachedImage;
    /**
     * Entries 0 through bufferHead are set true when the save loads; the rest keep their initial
     * value.
     */
    private boolean[] unlocked;
    /**
     * Highest unlocked index. It is clamped to the last index of unlocked when the save loads.
     */
    private int bufferHead;
    private int themeIndex;
    /**
     * Progress value for each level. It is read from the save in reverse order, and the cheat sets
     * each entry to the size of the matching item group.
     */
    private static int[] bitmaskArray;
    private boolean hasMoreBelow;
    /**
     * Loaded from the save, but forced to 1 when the highest unlocked level has no progress; the
     * cheat clears it.
     */
    private int flagsByte;
    private boolean isActionPending;
    /**
     * Rows of a node tree built in load step 9: row 0 holds the root and each later row holds the
     * children of the row above. A 0 marks an empty slot.
     */
    private byte[][] levelMap;
    /**
     * Number of filled rows in levelMap.
     */
    private int levelRows;
    /**
     * This level's slice of byteBuffer, read as (node, parent) byte pairs.
     */
    private byte[] levelBytes;
    /**
     * One sprite for each run of equal types in gradeCodes; layerIndices holds the matching sprite
     * ids (155 plus the type).
     */
    private SoundScript[] blockSprites;
    private int[] layerIndices;
    private SoundScript backgroundSprite;
    private int screenWidth;
    private int screenHeight2;
    /**
     * Redraw request for the splash and title states. On the splash it also means sprite 0 still
     * has to be drawn or released.
     */
    private boolean hasPanel;
    private int saveSlot;
    private String lastMessage;
    private boolean firstRun2;
    private byte[] singleByteBuffer;
    /**
     * End of the splash display, set to 4000 ms after the splash image is drawn.
     */
    private long introDeadline;
    /**
     * Static sprite table with 192 slots, indexed by sprite id throughout this class.
     */
    private static SoundScript[] sprites;
    /**
     * Static cache with two image slots, indexed by image id in the stage ops of load step 10.
     */
    private static Image[] imageCache;
    /**
     * Sound switch: drawPath queues sounds only while it is true, and the sound prompt sets it.
     */
    private boolean musicOn;
    /**
     * Milliseconds from the end of the previous update() call to the start of this one.
     */
    private long frameDelta;
    private long lastFrameTime2;
    /**
     * Music id last queued on action 0; -1 after everything has been stopped.
     */
    private static int activeMusicId;
    /**
     * Set when the sound prompt is confirmed, so the menu loads only after the cursor's confirm
     * animation finishes.
     */
    private boolean actionConsumed;
    /**
     * Entry 6 of resource /7. Load step 9 cuts each level's node pairs out of it using
     * LevelTable.offsets.
     */
    private byte[] byteBuffer;

    /**
     * Fills the settings, progress, slot, score and attempt arrays from the saved record, or
     * resets them and writes a new record if none exists. It then unlocks every index up to
     * bufferHead. saveBuffer, bestScores and attempts must already be allocated; state 0 does this
     * before calling.
     */
    private void loadGameState()
    {
        byte[] data;

        // A null result means no record has been saved yet, so defaults are used.
        if ((data = ResourceLoader.readRecord("GloftMYCC")) == null)
        {
            saveSlot = 0;
            musicOn = false;
            // firstRun2 stays true only on this fresh path; state 0 checks it right after loading.
            flagE = firstRun2 = true;
            SoundPlayer.setMasterVolume(100);

            // The loop bound is saveBuffer.length, so bestScores must be at least as long; both
            // have 33 entries.
            for (int idx = 0; idx < saveBuffer.length; idx++)
            {
                saveBuffer[idx] = -1;
                bestScores[idx] = 0;
            }

            for (int idx = 0; idx < 20; idx++)
            {
                attempts[idx] = 0;
            }

            // The defaults are written at once, so the next start finds a record.
            saveState();
        }
        else
        {
            // Header bytes: 0 is the slot, 1 the music flag, 2 flagE, 3 the master volume and 5
            // bufferHead; byte 4 is not read here.
            saveSlot = data[0];
            musicOn = data[1] == 1;
            flagE = data[2] == 1;
            SoundPlayer.setMasterVolume(data[3]);
            bufferHead = data[5];

            // Level progress is stored backwards from its end offset
            for (int idx = 0; idx < bitmaskArray.length; idx++)
            {
                // For example, level 0 comes from byte progressEnd, level 1 from progressEnd - 1,
                // and so on.
                bitmaskArray[idx] = data[SaveLayout.progressEnd - idx];
            }

            flagsByte = data[SaveLayout.flagsOffset];

            // Copies exactly 33 bytes, which fills saveBuffer.
            System.arraycopy(data, SaveLayout.slotsOffset, saveBuffer, 0, 33);

            // Scores are little-endian 16-bit values
            for (int idx = 0; idx < bestScores.length; idx++)
            {
                // The & 0xff stops sign extension. Bytes 0x34 then 0x12 give 0x34 + (0x12 << 8) =
                // 4660, and a byte of -1 counts as 255.
                int pos = SaveLayout.scoresOffset + (idx << 1), value = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);

                bestScores[idx] = value;
            }

            for (int idx = 0; idx < 20; idx++)
            {
                // Attempts are stored one byte each and read back as signed values in -128..127.
                attempts[idx] = data[SaveLayout.attemptsOffset + idx];
            }
        }

        // Clamping keeps the inclusive loop below inside the bounds of unlocked.
        if (bufferHead >= unlocked.length)
        {
            bufferHead = unlocked.length - 1;
        }

        // The loop is inclusive, so index bufferHead itself is unlocked as well.
        for (int idx = 0; idx <= bufferHead; idx++)
        {
            unlocked[idx] = true;
        }

        // This check runs after the load or reset, so an empty highest level always forces
        // flagsByte to 1, whatever was saved.
        if (bitmaskArray[bufferHead] == 0)
        {
            flagsByte = 1;
        }
    }
    /**
     * Plays soundId through SoundPlayer.queueSound with action as the first argument and the given
     * volume. For action 0 (music) it keeps the same track running: if soundId is already active
     * and channel 0 reports ready, it returns without queueing. If the track is active but the
     * channel is not ready, it skips the stop and queues the track again. A different track stops
     * every sound first. Stopping happens even when musicOn is false, so switching sound off
     * silences the old track on the next music call.
     */
    private void drawPath(final int action, final int soundId, final int volume, final int unusedLevel, final int unusedDelay)
    {
        if (action == 0)
        {
            boolean stop = true;

            // Only a repeat of the active track reaches the readiness check.
            if (activeMusicId == soundId)
            {
                try
                {
                    if (SoundPlayer.isChannelReady(0))
                    {
                        return;
                    }

                    stop = false;
                }
                catch (final Exception local)
                {
                    // If the check throws, stop is still true, so everything is stopped and the
                    // track is queued again.
                    local.printStackTrace();
                }
            }

            if (stop)
            {
                SoundPlayer.stopAll();
                // The id is cleared here and set again below only if the new track is really
                // queued.
                activeMusicId = -1;
            }
        }

        if (musicOn)
        {
            // The last two values passed to queueSound are always 100 and 0.
            SoundPlayer.queueSound(action, soundId, volume, 100, 0);

            if (action == 0)
            {
                // Only music calls record the track, so sound effects never change activeMusicId.
                activeMusicId = soundId;
            }
        }
    }
    /**
     * Called once per frame. It measures frame time, reads a key, handles the cheat sequence in
     * the menu, resumes music after a repaint, runs the current state's work, and finally ticks
     * the sound player and stores the frame end time. States change only by assigning
     * ResourceLoader.currentState, so the new state runs on the next call.
     */
    final void update()
    {
        frameDelta = ResourceLoader.nowMillis() - lastFrameTime2;
        // Read once here for the cheat check. States further down call getPressedKey again, which
        // gives the same key as long as the key input has not changed.
        int pressedKey = getPressedKey();

        // A partial cheat sequence is dropped once 3 s pass after the last correct key.
        if (ResourceLoader.nowMillis() - lastKeyTime > 3000L)
        {
            cursorX3 = 0;
        }

        switch (ResourceLoader.currentState)
        {
            case 29:
                // Entering the key sequence toggles the cheat that unlocks every level
                if (pressedKey == colorIndices[cursorX3])
                {
                    lastKeyTime = ResourceLoader.nowMillis();
                    cursorX3++;

                    if (cursorX3 == colorIndices.length)
                    {
                        cheatActive = !cheatActive;
                        cursorX3 = 0;

                        if (cheatActive)
                        {
                            // Sets every level's progress to the item count of the group with the
                            // same index, so itemSlots needs at least as many groups as
                            // bitmaskArray has entries.
                            bufferHead = bitmaskArray.length;
                            for (int level = 0; level < bitmaskArray.length; ++level)
                            {
                                bitmaskArray[level] = itemSlots[level].length;
                            }
                            this.flagsByte = 0;
                            // The unlock is saved at once. Turning the cheat off only flips the
                            // flag, so the unlocked progress stays.
                            saveState();
                        }
                    }
                }
                else if (pressedKey != -1)
                {
                    cursorX3 = 0;
                }
                break;
            default:
                break;
        }

        // After a repaint, channel 0 is resumed unless the phase is 10, 11 or 12.
        if (ResourceLoader.repaintFlag && phase != 11 && phase != 12 && phase != 10)
        {
            SoundPlayer.queueResume(0);
        }

        switch (ResourceLoader.currentState)
        {
            case -1:
                SoundPlayer.pauseAll();
                break;
            // One-time startup: reads the screen size, opens the resources, loads nine sounds, the
            // fonts and the save, then moves on to the splash (state 4).
            case 0:
                screenWidth = ResourceLoader.getScreenWidth();
                screenHeight2 = ResourceLoader.getScreenHeight();
                // attempts is created here, before loadGameState writes its 20 entries.
                attempts = new int[20];
                new StringBuffer().append("<all> Screen : ").append(screenWidth).append("x").append(screenHeight2);
                createBuffer(146, 13, 16777215, 127);
                ResourceLoader.openResource("/7");
                byteBuffer = ResourceLoader.readBytes(6);
                ResourceLoader.closeResource();
                ResourceLoader.selectBank("/0");
                ResourceLoader.openResourceAt("/1", 0, 1);
                // The player is set up with 33, then sounds 0 to 8 are loaded from resource /4.
                SoundPlayer.initialize(33);
                SoundPlayer.loadSound("/4", 5);
                SoundPlayer.loadSound("/4", 4);
                SoundPlayer.loadSound("/4", 2);
                SoundPlayer.loadSound("/4", 1);
                SoundPlayer.loadSound("/4", 6);
                SoundPlayer.loadSound("/4", 3);
                SoundPlayer.loadSound("/4", 0);
                SoundPlayer.loadSound("/4", 7);
                SoundPlayer.loadSound("/4", 8);
                SoundPlayer.setMasterVolume(100);
                ResourceLoader.setEncoding("UTF-8");
                singleByteBuffer = new byte[]{0};

                // The sprite and image tables are static and created only when missing, so a
                // second start reuses the existing ones.
                if (sprites == null)
                {
                    sprites = new SoundScript[192];
                }
                if (imageCache == null)
                {
                    imageCache = new Image[2];
                }

                smallFont = new SoundScript();
                fontCurrent = new SoundScript();
                fontActive = new SoundScript();
                menuFont = new SoundScript();
                titleFont = new SoundScript();

                ResourceLoader.openResource("/2");

                // Each font loads its bytes from an even entry and its data from the next odd one:
                // title 0/1, small 6/7, menu 2/3.
                titleFont.load(ResourceLoader.readBytes(0), 0);
                titleFont.setData((byte[]) ResourceLoader.readObject(1));

                titleFont.setMode(1);
                smallFont.load(ResourceLoader.readBytes(6), 0);
                smallFont.setData((byte[]) ResourceLoader.readObject(7));
                smallFont.setMode(1);
                menuFont.load(ResourceLoader.readBytes(2), 0);
                menuFont.setData((byte[]) ResourceLoader.readObject(3));
                menuFont.setMode(6);
                ResourceLoader.closeResource();
                titleFont.setRegion(0, 1, -1, -1);
                menuFont.setRegion(0, 1, -1, -1);
                smallFont.setRegion(0, 1, -1, -1);
                // Both references are pointed at menuFont, which replaces the two objects created
                // just above.
                fontActive = menuFont;
                fontCurrent = menuFont;
                menuFont.setIndex(-1);
                // These must exist before loadGameState, which fills them.
                saveBuffer = new byte[33];
                bestScores = new int[33];
                loadGameState();
                ResourceLoader.currentState = 4;
                // When a save existed, the stored music flag is kept in firstRun2. Either way,
                // musicOn starts false until the sound prompt.
                if (!firstRun2)
                {
                    firstRun2 = musicOn;
                    musicOn = false;
                }

                Overlay.init(GloftMYCC.midlet, GloftMYCC.controller, screenWidth, screenHeight2);
                break;
            case 1:
                // The message resource shown by load steps 0, 8 and 22.
                lastMessage = "/8";
                openList(startupLoadSteps);
                ResourceLoader.currentState = 31;
                break;
            case 31:
                // Runs one step of the current load list per frame
                int step = rowOffsets[colCount];
                switch (step)
                {
                    case 0:
                        ResourceLoader.showMessage(lastMessage, 1);
                        break;
                    case 1:
                        // Loads the base sprites, builds two button players on sprite 3 at (88,
                        // 110) and a cursor on sprite 26, and creates the 146x13 off-screen image
                        // and its graphics.
                        loadSprites(holdPieces);
                        initPanel();
                        buttonYes = new SoundPlayer(sprites[3], 88, 110);
                        buttonNo = new SoundPlayer(sprites[3], 88, 110);
                        buttonYes.setCurrentSound(0, 1);
                        cursor = new SoundPlayer(sprites[26], 0, 0);
                        backBuffer = Image.createImage(146, 13);
                        graphics = backBuffer.getGraphics();
                        break;
                    case 3:
                        // Built only on the first pass; itemIds stays set afterwards, so later
                        // load lists skip this step.
                        if (itemIds == null)
                        {
                            itemIds = new int[33];
                            itemTypes = new int[33];
                            bestTimes = new int[33];
                            groupIds = new int[33];
                            dropFlags = new int[33];
                            // Counts the items in each group. The counts are used first to size
                            // the group arrays and then as countdowns while filling them.
                            int[] used = new int[bonusIds.length];

                            for (int k = 0; k < used.length; ++k)
                            {
                                used[k] = 0;
                            }

                            itemEffects = new int[33][];
                            ResourceLoader.openResource("/3");

                            for (int k = 0; k < 33; ++k)
                            {
                                byte[] bs;
                                // Record layout, as 16-bit values: 0 id, 2 type, 4 best time, 6
                                // group, 8 drop flag, 10 effect count, then that many effect
                                // values.
                                itemIds[k] = ResourceLoader.readShort(bs = ResourceLoader.readBytes(k), 0);
                                itemTypes[k] = ResourceLoader.readShort(bs, 2);
                                bestTimes[k] = ResourceLoader.readShort(bs, 4);
                                groupIds[k] = ResourceLoader.readShort(bs, 6);
                                // A group id outside 0..bonusIds.length-1 throws here.
                                ++used[groupIds[k]];
                                dropFlags[k] = ResourceLoader.readShort(bs, 8);
                                int p = 10;
                                short count;
                                itemEffects[k] = new int[count = ResourceLoader.readShort(bs, p)];
                                p += 2;

                                for (int m = 0; m < count; ++m)
                                {
                                    itemEffects[k][m] = ResourceLoader.readShort(bs, p);
                                    p += 2;
                                }
                            }

                            ResourceLoader.closeResource();
                            itemSlots = new int[used.length][];
                            itemSlotCounts = new int[used.length][];

                            for (int k = 0; k < used.length; ++k)
                            {
                                // used[k] still holds the full count, so the fill below starts at
                                // slot 0.
                                itemSlots[k] = new int[used[k]];
                                itemSlotCounts[k] = new int[2 + used[k]];
                                // The last two entries are fixed to -1 and 3; the item entries
                                // come before them.
                                itemSlotCounts[k][itemSlotCounts[k].length - 1] = 3;
                                itemSlotCounts[k][itemSlotCounts[k].length - 2] = -1;
                            }

                            for (int k = 0; k < 33; ++k)
                            {
                                int len;
                                // The slot is len - used[group] for both arrays, and the decrement
                                // happens only after both indexes are taken. For a group of 3 the
                                // items go to slots 0, 1 and 2 in record order.
                                itemSlots[groupIds[k]][(len = itemSlots[groupIds[k]].length) - used[groupIds[k]]] = itemIds[k];
                                itemSlotCounts[groupIds[k]][len - used[groupIds[k]]--] = 12 + k;
                            }
                        }
                        break;
                    case 4:
                        // If this is the last step, the list ends in the menu (state 29).
                        startPlay();
                        break;
                    case 6:
                        // Releases the sprites loaded in step 1, and the yes button player with
                        // them.
                        copyValues(holdPieces);
                        buttonYes = null;
                        break;
                    case 8:
                        ResourceLoader.showMessage(lastMessage, 2);
                        break;
                    case 9:
                    {
                        int level = itemIndex;
                        ResourceLoader.openResource("/3");
                        byte[] bs;
                        // Skips the effect list: 10 + 2 + 2 × count. With 3 effects, scriptStart
                        // is 18.
                        int scriptStart = 10 + (2 + (ResourceLoader.readShort(bs = ResourceLoader.readBytes(level), 10) << 1));
                        // Skips a second count-prefixed list. If scriptStart holds 4, the stage
                        // count is at 18 + 2 + 8 = 28.
                        int pos = scriptStart + (2 + (ResourceLoader.readShort(bs, scriptStart) << 1));
                        short count = ResourceLoader.readShort(bs, pos);
                        pos += 2;
                        gradeCodes = new int[count];
                        levelData = new int[count][6];
                        frameRows = new int[count][];
                        commandTable = new int[count][];
                        commandLists = new int[count][];
                        int r;

                        // Each stage is its type, six levelData values, then three count-prefixed
                        // lists: commandTable, commandLists and frameRows.
                        for (r = 0; r < count; r++)
                        {
                            gradeCodes[r] = ResourceLoader.readShort(bs, pos);
                            pos += 2;

                            for (int col = 0; col < 6; ++col)
                            {
                                levelData[r][col] = ResourceLoader.readShort(bs, pos);
                                pos += 2;
                            }

                            short tableCount;
                            commandTable[r] = new int[tableCount = ResourceLoader.readShort(bs, pos)];
                            pos += 2;

                            for (int col = 0; col < tableCount; ++col)
                            {
                                commandTable[r][col] = ResourceLoader.readShort(bs, pos);
                                pos += 2;
                            }

                            short listCount;
                            commandLists[r] = new int[listCount = ResourceLoader.readShort(bs, pos)];
                            pos += 2;

                            for (int col = 0; col < listCount; ++col)
                            {
                                commandLists[r][col] = ResourceLoader.readShort(bs, pos);
                                pos += 2;
                            }

                            short rowCount;
                            frameRows[r] = new int[rowCount = ResourceLoader.readShort(bs, pos)];
                            pos += 2;

                            for (int col = 0; col < rowCount; ++col)
                            {
                                frameRows[r][col] = ResourceLoader.readShort(bs, pos);
                                pos += 2;
                            }
                        }

                        // LevelTable.offsets needs an entry at level + 1, because the slice runs
                        // between consecutive offsets.
                        int size = LevelTable.offsets[level + 1] - LevelTable.offsets[level];
                        levelBytes = new byte[size];
                        System.arraycopy(this.byteBuffer, LevelTable.offsets[level], levelBytes, 0, size);
                        levelMap = new byte[10][10];

                        // Zeroing matters because 0 marks an empty slot in the tree scan below.
                        for (r = 0; r < levelMap.length; r++)
                        {
                            for (int parent = 0; parent < levelMap[r].length; parent++)
                            {
                                levelMap[r][parent] = 0;
                            }
                        }

                        // Pairs are (node, parent); the root has parent -1
                        for (r = 0; r < size / 2; r++)
                        {
                            // Only the first pair with parent -1 is taken. If no pair has parent
                            // -1, levelMap[0][0] stays 0 and levelRows keeps its earlier value.
                            if (levelBytes[(r << 1) + 1] == -1)
                            {
                                levelMap[0][0] = levelBytes[r << 1];
                                levelRows = 1;
                                break;
                            }
                        }
                        // Each row lists the children of the previous row's nodes, in that row's
                        // order and then pair order. For example, pairs (5,-1), (6,5), (7,5) give
                        // row 0 = [5] and row 1 = [6, 7]. Row 2 then finds no children and stops,
                        // leaving levelRows at 2. A row can hold at most 10 children.
                        for (r = 1; r < levelMap.length; r++)
                        {
                            int filled = 0;

                            for (int parent = 0; parent < levelMap[r - 1].length; parent++)
                            {
                                for (int pair = 0; pair < size / 2; pair++)
                                {
                                    // Empty slots in the previous row hold 0, so they match any
                                    // pair whose parent byte is 0.
                                    if (levelBytes[(pair << 1) + 1] == levelMap[r - 1][parent])
                                    {
                                        levelMap[r][filled] = levelBytes[pair << 1];
                                        filled++;
                                    }
                                }
                            }

                            if (levelMap[r][0] == 0)
                            {
                                break;
                            }

                            levelRows++;
                        }

                        // The run search below needs gradeCodes to contain at least countGroups()
                        // runs, or index runs past its end.
                        blockSprites = new SoundScript[countGroups()];
                        layerIndices = new int[countGroups()];

                        for (int y = 0; y < blockSprites.length; y++)
                        {
                            // Value of the (y + 1)-th run of equal entries in gradeCodes
                            int groups = 0;
                            int group = -1;
                            int index = 0;

                            while (groups < y + 1)
                            {
                                if (group != gradeCodes[index])
                                {
                                    group = gradeCodes[index];
                                    groups++;
                                }
                                index++;
                            }

                            // For example, gradeCodes [2, 2, 5, 2] has runs 2, 5, 2, so y = 1
                            // gives type 5 and sprite id 160.
                            layerIndices[y] = 155 + group;

                            boolean z = false;
                            drawCell(layerIndices[y], 0, true, z);
                            blockSprites[y] = sprites[layerIndices[y]];
                        }

                        drawCell(175, 0, true, false);
                        backgroundSprite = sprites[175];
                        // Closes resource /3, which was opened at the start of this step.
                        ResourceLoader.closeResource();
                        break;
                    }
                    case 10:
                    {
                        int cmds[] = commandLists[currentStage];

                        for (int k = 0; k < cmds.length; ++k)
                        {
                            if (cmds[k] == 0 || cmds[k] == 3)
                            {
                                executeCommands(currentStage, cmds[k]);
                            }
                            else if (cmds[k] == 1 || cmds[k] == 4)
                            {
                                k += 7;
                            }
                            else if (cmds[k] == 2)
                            {
                                executeCommands(currentStage, cmds[k]);
                                k += 1;
                            }
                        }

                        int ops[];
                        if ((ops = commandTable[currentStage]) != null)
                        {
                            // Opcodes and operands: 0 sprite, frame draws a cell; 1 image loads an
                            // image; 2 skips one value; 3 sprite, image splits the image into
                            // per-frame RGB images; 4 sprite, frame sets a frame; 5 image drops a
                            // cached image. The operands are consumed by stepping k.
                            for (int k = 0; k < ops.length; k++)
                            {
                                if (ops[k] == 0)
                                {
                                    k++;
                                    int spriteId = ops[k];
                                    k++;

                                    drawCell(spriteId, ops[k], true, false);
                                }
                                else if (ops[k] == 1)
                                {
                                    k++;
                                    loadImage(ops[k], false);
                                }
                                else if (ops[k] == 2)
                                {
                                    k++;
                                }
                                else if (ops[k] == 3)
                                {
                                    k++;
                                    int spriteId = ops[k];
                                    k++;
                                    int imageId = ops[k];

                                    loadImage(imageId, false);
                                    drawCell(spriteId, 0, true, false);

                                    SoundScript lc = sprites[spriteId];
                                    Image image = imageCache[imageId];
                                    // One row of images, one per frame of the sprite.
                                    lc.rgbFrames = new Image[1][lc.count];

                                    // Cuts every frame out of the shared image into its own RGB image
                                    for (int frame = 0; frame < lc.count; ++frame)
                                    {
                                        // The frame rectangle bytes are masked, so values from 128
                                        // to 255 stay positive.
                                        byte b1 = lc.xs[frame];
                                        byte b2 = lc.ys[frame];
                                        int x = b1 & 255;
                                        int y = b2 & 255;
                                        int w = lc.ws[frame] & 255;
                                        int h = lc.hs[frame] & 255;

                                        // The RGB buffer is static and shared. It is created once
                                        // with DeviceConfig.rgbBufferSize ints, which must cover w
                                        // × h for the largest frame.
                                        if (SoundScript.rgbBuffer == null)
                                        {
                                            SoundScript.rgbBuffer = new int[DeviceConfig.rgbBufferSize];
                                        }

                                        int[] buf = SoundScript.rgbBuffer;
                                        int scanLength = w;

                                        // Pixels are stored row-packed from index 0, w per row.
                                        image.getRGB(buf, 0, scanLength, x, y, w, h);

                                        int pad;
                                        int shift;

                                        if ((shift = (pad = scanLength - w) * h) != 0)
                                        {
                                            for (int row = h - 1; row >= 0; --row)
                                            {
                                                shift -= pad;
                                                int rowStart = row * w;

                                                for (int col = 0; col < w; ++col)
                                                {
                                                    buf[shift + rowStart + col] = buf[col + rowStart];
                                                    buf[rowStart + col] = 0;
                                                }
                                            }
                                        }

                                        // The alpha channel is kept, so transparent pixels stay
                                        // transparent.
                                        lc.rgbFrames[0][frame] = Image.createRGBImage(SoundScript.rgbBuffer, w, h, true);
                                    }

                                    // Sets bit 24 (16777216) in the sprite's flags, then drops the
                                    // source image from the cache.
                                    lc.flags |= 16777216;
                                    imageCache[imageId] = null;
                                }
                                else if (ops[k] == 4)
                                {
                                    k++;
                                    int spriteId = ops[k];
                                    k++;
                                    int frameId = ops[k];
                                    boolean found = false;

                                    // Sets the frame only if no node in the animScript list
                                    // already uses this sprite and frame pair.
                                    if (cellHead != -1)
                                    {
                                        int li = cellHead;

                                        while (li != -1)
                                        {
                                            int nodeSprite = animScript[li + 3];
                                            int nodeFrame = animScript[li + 5];

                                            if (nodeSprite == spriteId && frameId == nodeFrame)
                                            {
                                                found = true;
                                                break;
                                            }

                                            li = animScript[8 + li];
                                        }

                                        if (!found)
                                        {
                                            setSpriteFrame(spriteId, frameId);
                                        }
                                        // continue skips the direct call below, which is only for
                                        // an empty list.
                                        continue;
                                    }

                                    setSpriteFrame(spriteId, frameId);
                                }
                                else if (ops[k] == 5)
                                {
                                    k++;
                                    int imageId = ops[k];
                                    boolean found = false;

                                    // The image is dropped only if no list node has sprite -1 and
                                    // this image id.
                                    if (cellHead != -1)
                                    {
                                        int li = cellHead;

                                        while (li != -1)
                                        {
                                            int nodeSprite = animScript[li + 3];
                                            int nodeFrame = animScript[li + 5];

                                            if (nodeSprite == -1 && imageId == nodeFrame)
                                            {
                                                found = true;
                                                break;
                                            }

                                            li = animScript[8 + li];
                                        }

                                        if (!found)
                                        {
                                            imageCache[imageId] = null;
                                        }
                                        continue;
                                    }

                                    imageCache[imageId] = null;
                                }
                            }
                        }

                        int gameType = gradeCodes[currentStage];
                        // These sprites are loaded for every stage, whatever its type.
                        loadSprites(minigameSprites);

                        switch (gameType)
                        {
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
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 12:
                            case 19:
                            case 13:
                            case 14:
                                break;
                            default:
                                new StringBuffer().append("This minigame (id: ").append(minigameId).append(" does not have preload function");
                                break;
                        }
                        break;
                    }
                    case 12:
                        // Loads the bar sprites and sets up the panel.
                        loadSprites(barIds);
                        initPanel();
                        break;
                    case 13:
                        // Starts the current stage fresh: sprite 37 is the selection, the scroll
                        // is reset, the stage is set up from its type and levelData[0], and a
                        // random music track starts.
                        selectionSprite = sprites[37];
                        resetScroll();
                        cancelled = true;
                        initState(gradeCodes[currentStage], levelData[currentStage][0]);
                        playLevelSound(countGroups(), countGroupsUntilCursor());
                        // Five entries per stage plus five more; for example, 4 stages give 25
                        // entries.
                        resultTable = new int[5 * (1 + gradeCodes.length)];
                        // The random source is seeded from the clock before a track is picked.
                        ResourceLoader.setTime(System.currentTimeMillis());
                        drawPath(0, ResourceLoader.randomRange(0, 2), 0, 100, 0);
                        setState(0);
                        phase = 1;
                        lastMode = 1;
                        // When hasMoreBelow is set, an action is marked pending for the new stage.
                        if (hasMoreBelow)
                        {
                            isActionPending = true;
                        }
                        break;
                    case 14:
                        // Restarts the current stage like step 13, but keeps the scroll,
                        // resultTable and selection sprite.
                        initState(gradeCodes[currentStage], levelData[currentStage][0]);
                        playLevelSound(countGroups(), countGroupsUntilCursor());
                        setState(0);
                        phase = 1;
                        drawPath(0, ResourceLoader.randomRange(0, 2), 0, 100, 0);
                        break;
                    case 15:
                        // Goes through every stage's type, clears the fields used by that minigame
                        // type, and releases minigameSprites once per stage.
                        for (int k = 0; k < gradeCodes.length; ++k)
                        {
                            switch (gradeCodes[k])
                            {
                                case 0:
                                    cursorSprite = null;
                                    bgSprite = null;
                                    boardB = null;
                                    clearPanels();
                                    pointerSprite2 = null;
                                    break;
                                case 1:
                                    actorSprite = null;
                                    actorLayer = null;
                                    overlayLayer = null;
                                    mapCells = null;
                                    initNodes = null;
                                    pointerSprite2 = null;
                                    break;
                                case 2:
                                    clearNodes = null;
                                    guessRow = null;
                                    answerRow = null;
                                    hitRecord = null;
                                    hitSlots = null;
                                    cachedImage = null;
                                    break;
                                case 3:
                                    releaseWheel();
                                    clearPanels();
                                    isFirstRound = false;
                                    break;
                                case 4:
                                    enemyA = null;
                                    enemyB = null;
                                    routeA = null;
                                    routeB = null;
                                    columnCells = null;
                                    break;
                                case 5:
                                    dialogSprite = null;
                                    bannerSprite = null;
                                    effectSpriteC = null;
                                    cursor2 = null;
                                    effectPosX = null;
                                    cellStates2 = null;
                                    cellSlots = null;
                                    columnCells = null;
                                    break;
                                case 6:
                                    hudSprite2 = null;
                                    badgeSprite = null;
                                    laneCounts = null;
                                    frameImages = null;
                                    releaseTrack();
                                    break;
                                case 7:
                                    itemSpriteA = null;
                                    bossSpriteA = null;
                                    bonusLayer = null;
                                    bonusSprite = null;
                                    altActor = null;
                                    hitData = null;
                                    itemPosY = null;
                                    avatarSprite = null;
                                    hintActor = null;
                                    itemActive = false;
                                    columnCells = null;
                                    releaseTrack();
                                    break;
                                case 8:
                                    beatBack = null;
                                    beatTarget = null;
                                    beatSprite = null;
                                    beatLayer = null;
                                    goalFrames = null;
                                    pointerSprite2 = null;
                                    break;
                                case 9:
                                    hazardSprite = null;
                                    hazardLayer = null;
                                    break;
                                case 10:
                                    clearBuffers();
                                    break;
                                case 11:
                                    releaseResources2();
                                    break;
                                case 12:
                                    cameraX = null;
                                    cameraY = null;
                                    scrollTableA = null;
                                    labelX = null;
                                    labelY = null;
                                    delays = null;
                                    pointerSprite2 = null;
                                    animSprite = null;
                                    animLayers = null;
                                    // bonusLayer is cleared here only when getLevelMode returns 9
                                    // for the current stage.
                                    if (getLevelMode(currentStage) == 9)
                                    {
                                        bonusLayer = null;
                                    }
                                    animCounter = 0;
                                    break;
                                case 13:
                                    segmentData = null;
                                    meterLayer = null;
                                    speedLayer = null;
                                    shieldLayer = null;
                                    chargeLayer = null;
                                    powerLayer = null;
                                    pointerSprite2 = null;
                                    if (hudSprite != null)
                                    {
                                        hudSprite.reset();
                                    }
                                    hudSprite = null;
                                    break;
                                case 14:
                                    paletteA = null;
                                    entityData = null;
                                    paletteC = null;
                                    paletteD = null;
                                    paletteE = null;
                                    paletteF = null;
                                    paletteG = null;
                                    paletteH = null;
                                    spriteRenderer = null;
                                    markerSprite = null;
                                    cursorSprite2 = null;
                                    gaugeLayer = null;
                                    timerBar = null;
                                    rowLayers = null;
                                    entityLayers = null;
                                    columnLayers = null;
                                    pointerSprite2 = null;
                                    break;
                                case 15:
                                    cardLayer = null;
                                    cardLayer2 = null;
                                    cardSprite = null;
                                    pointerSprite2 = null;
                                    break;
                                case 16:
                                    endTableA = null;
                                    endTableB = null;
                                    endBackground = null;
                                    endOverlayA = null;
                                    endOverlayB = null;
                                    pointerSprite2 = null;
                                    break;
                                case 17:
                                    creditsBackground = null;
                                    creditsSprite = null;
                                    counterActor = null;
                                    break;
                                case 18:
                                    bonusActor = null;
                                    helpLayerA = null;
                                    backgroundImage = null;
                                    curvePoints = null;
                                    curveLine = null;
                                    if (helpSprite != null)
                                    {
                                        helpSprite.reset();
                                        helpSprite = null;
                                    }
                                    helpGraphics = null;
                                    break;
                                case 19:
                                    pauseTableA = null;
                                    entryIds = null;
                                    pathX = null;
                                    pathY = null;
                                    badgeData = null;
                                    gaugeSprite = null;
                                    entryValues = null;
                                    break;
                                default:
                                    new StringBuffer().append("This minigame (id: ").append(minigameId).append(" does not have unload function");
                                    break;
                            }

                            copyValues(minigameSprites);
                        }

                        // Sound 0 is unloaded after all the stages are released.
                        SoundPlayer.unload(0);
                        break;
                    case 16:
                        // Releases the theme sprite, id 184 plus themeIndex.
                        releaseSprite(184 + themeIndex);
                        break;
                    case 17:
                        // Releases the bar sprites loaded in step 12 and clears the editor texts,
                        // font and selection.
                        copyValues(barIds);
                        editorText = null;
                        captionText = null;
                        barFont2 = null;
                        selectionSprite = null;
                        dirty = false;
                        break;
                    case 18:
                        releaseResources();
                        break;
                    case 19:
                        ResourceLoader.exit();
                        break;
                    case 22:
                        ResourceLoader.showMessage(lastMessage, 0);
                        break;
                    case 23:
                        loadSprites(extraSprites);
                        break;
                    default:
                        break;
                }
                // Counted and painted after every step, including codes with no work.
                cellCount++;
                paintProgress();

                // After the last step, the resources are flushed and the last code picks the next
                // state: 4 opens the menu (29); 5 opens the title (7) with music 5; 13 or 14
                // starts play (30); 23 opens the sound prompt (6). Any other code leaves
                // currentState as it is.
                if (++colCount >= rowOffsets.length)
                {
                    ResourceLoader.flushResources();
                    switch (step)
                    {
                        case 4:
                            ResourceLoader.currentState = 29;
                            break;
                        case 5:
                            ResourceLoader.currentState = 7;
                            drawPath(0, 5, 1, 100, 0);
                            break;
                        case 13:
                        case 14:
                            ResourceLoader.currentState = 30;
                            break;
                        case 23:
                            // Builds the prompt cursor, shows text 5, and places the cursor on the
                            // second option row.
                            cursor = new SoundPlayer(sprites[26], 0, 0);
                            cursor.restart(1);
                            smallFont.setText(ResourceLoader.getText(5));
                            // x centres the widest text, minus 11. y is two text lines below 130.
                            cursor.setPosition((screenWidth >> 1) - 11 - (SoundScript.maxWidth() >> 1), 130 + (SoundScript.lineHeight << 1));
                            ResourceLoader.currentState = 6;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 4:
                // Splash: the first frame only loads sprite 0. The next frame draws it centred on
                // white and starts a 4 s timer, and once the timer runs out the sprite is released
                // and state 1 begins.
                if (sprites[0] == null)
                {
                    boolean z = false;
                    drawCell(0, 0, true, z);
                    hasPanel = true;
                }
                else if (hasPanel || ResourceLoader.repaintFlag)
                {
                    ResourceLoader.setColor(16777215);
                    ResourceLoader.clearRect(0, 0, screenWidth, screenHeight2);
                    // Centring example: a 176-pixel-wide screen with a 100-pixel frame gives x =
                    // 88 - 50 = 38.
                    sprites[0].draw(ResourceLoader.screenGraphics, 0, screenWidth / 2 - (sprites[0].getFrameWidth(0) / 2), screenHeight2 / 2 - (sprites[0].getFrameHeight(0) / 2), 0);
                    hasPanel = false;
                    introDeadline = ResourceLoader.nowMillis() + 4000L;
                }

                if (!hasPanel && ResourceLoader.nowMillis() > introDeadline)
                {
                    releaseSprite(0);
                    ResourceLoader.currentState = 1;
                    // Set again so the next drawing state starts with a redraw.
                    hasPanel = true;
                }

                // Called on every splash frame, so these sprites load while the splash is showing.
                loadSprites(new int[]
                    {
                        3, 86, 4, 26
                    });
                break;
            case 7:
                if (hasPanel || ResourceLoader.repaintFlag)
                {
                    // Title: frames 0 and 1 of sprite 1 are drawn at the top and bottom centre.
                    sprites[1].draw(ResourceLoader.screenGraphics, 0, screenWidth / 2, 0, 0);
                    sprites[1].draw(ResourceLoader.screenGraphics, 1, screenWidth / 2, screenHeight2, 0);

                    // The prompt text shows when frameTick % 10 is 6 to 9, which gives a blink.
                    if (ResourceLoader.frameTick % 10 > 5)
                    {
                        drawLabel(0, ResourceLoader.getText(20), screenWidth / 2, screenHeight2 - 10, 33);
                    }

                    hasPanel = false;
                }

                // Set again at once, so the title is redrawn every frame.
                hasPanel = true;

                // Any key starts play and opens the menu.
                if (getPressedKey() >= 0)
                {
                    startPlay();
                    ResourceLoader.currentState = 29;
                }
                break;
            case 29:
                // In menu modes 7 and 8, keys become Overlay commands: 1→21, 2→32, 3→23, 4→24, 5
                // or 18→25, 19→26 (key 19 also calls changeState(0)). Other keys leave command 0.
                // The overlay is drawn only when isAvailable reports false.
                if (menuMode == 7 || menuMode == 8)
                {
                    int command = 0;

                    switch (getPressedKey())
                    {
                        case 1:
                            command = 21;
                            break;
                        case 2:
                            command = 32;
                            break;
                        case 3:
                            command = 23;
                            break;
                        case 4:
                            command = 24;
                            break;
                        case 5:
                        case 18:
                            command = 25;
                            break;
                        case 19:
                            command = 26;
                            changeState(0);
                            break;
                        default:
                            break;
                    }

                    if (!Overlay.isAvailable(command))
                    {
                        Overlay.draw(ResourceLoader.screenGraphics);
                    }
                }
                else
                {
                    // Every other menu mode is handled by updateMenu.
                    updateMenu();
                }
                break;
            case 30:
                // Play is run entirely by updateState.
                updateState();
                break;
            case 6:
                // After a repaint, the prompt goes back to sound off with the cursor on the second
                // option.
                if (ResourceLoader.repaintFlag)
                {
                    focusIndex = 1;
                    cursor.setPosition((screenWidth >> 1) - 11 - (SoundScript.maxWidth() >> 1), 130 + (SoundScript.lineHeight << 1));
                    musicOn = false;
                }

                int key;
                if ((key = getPressedKey()) >= 0)
                {
                    // 5 or 18 confirms: the cursor plays animation 2, and the menu loads once that
                    // animation finishes.
                    if (key == 18 || key == 5)
                    {
                        cursor.setCurrentSound(2, 1);
                        actionConsumed = true;
                    }
                    else if (key == 1)
                    {
                        musicOn = true;
                        smallFont.setText(ResourceLoader.getText(4));
                        cursor.setPosition((screenWidth >> 1) - 11 - (SoundScript.maxWidth() >> 1), 130);
                    }
                    else if (key == 2)
                    {
                        smallFont.setText(ResourceLoader.getText(5));
                        cursor.setPosition((screenWidth >> 1) - 11 - (SoundScript.maxWidth() >> 1), 130 + (SoundScript.lineHeight << 1));
                        musicOn = false;
                    }
                }

                // The menu load list opens only after both the confirm and the end of the cursor
                // animation.
                if (cursor.isFinished() && actionConsumed)
                {
                    openList(menuLoadSteps);
                    ResourceLoader.currentState = 31;
                    actionConsumed = false;
                }
                else
                {
                    ResourceLoader.screenGraphics.setColor(0);
                    ResourceLoader.screenGraphics.fillRect(0, 0, screenWidth, screenHeight2);
                    cursor.advance(1);
                    cursor.draw();
                    drawLabel(0, ResourceLoader.getText(3), screenWidth >> 1, 110, 33);
                    // The selected option is drawn with style 3 and the other with style 0. During
                    // a repaint, the off option is the one shown as selected.
                    drawLabel(musicOn && !ResourceLoader.repaintFlag ? 3 : 0, ResourceLoader.getText(4), screenWidth >> 1, 110 + (SoundScript.lineHeight << 1), 33);
                    drawLabel(musicOn && !ResourceLoader.repaintFlag ? 0 : 3, ResourceLoader.getText(5), screenWidth >> 1, 110 + (SoundScript.lineHeight << 2), 33);
                    drawBars(false, true, false);
                }
                break;
            default:
                break;
        }

        // The sound player is ticked every frame, whatever the state.
        SoundPlayer.tick();
        // The end time of this frame, used as the start of the next frame's delta.
        lastFrameTime2 = ResourceLoader.nowMillis();
    }
    /**
     * Returns the lowest key index from 1 to 19 that is pressed, or -1 if none is; index 0 is
     * never returned. In per-key mode a negative keyStates entry counts as pressed. Otherwise the
     * bit at each index of keyMask is tested; for example, a mask of 0b1010 returns 1.
     */
    private static int getPressedKey()
    {
        int idx;

        if (DeviceConfig.keyInputMode)
        {
            for (idx = 1; idx < 20; ++idx)
            {
                if (ResourceLoader.keyStates[idx] < 0)
                {
                    return idx;
                }
            }

            return -1;
        }

        // An empty mask returns at once, without scanning.
        if (ResourceLoader.keyMask == 0)
        {
            return -1;
        }
        else
        {
            for (idx = 1; idx < 20; ++idx)
            {
                if ((ResourceLoader.keyMask & (1 << idx)) != 0)
                {
                    return idx;
                }
            }

            return -1;
        }
    }
    /**
     * Returns the live progress array itself, so any writes by callers change the shared progress
     * values.
     */
    static int[] getLevelCounts()
    {
        return bitmaskArray;
    }
}
