/*
 * Sets up and tears down the per-level minigames of a MIDP canvas. initMinigame first replays the
 * current level's entity script against a doubly linked entity list that lives flat in entityPool.
 * It then switches on the minigame id to load frame-table entries, sprites, animations, entities
 * and time limits into that minigame's fields. uninitMinigame undoes the entity changes for the
 * ids that leave any, and for id 11 sets levelScriptsActive so that later inits replay level
 * scripts. updateStepProgress and setViewport are timing and layout helpers that read shared state
 * such as the static nowTime.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private int[] levelData;
    private int[] tileData;
    private int[] mapData;
    private int[] layerData;
    private int[] indexTable;
    private int stateCounter;
    private int[] offsetsX;
    private int[] offsetsY;
    private int entityCursor;
    private Animation mainAnimation;
    private int slotValue;
    private boolean frameLoaded;
    private static int[] sharedTable;
    private int menuIndex;
    private int levelIndex;
    private static int globalState;
    private int cursorX;
    private int cursorY;
    private int timeLimit;
    private int elapsedTime;
    private int minigameTimer;
    private int score;
    private int bonus;
    /**
     * Per-step progress values written by updateStepProgress, each capped at its stepTargets entry
     * plus one.
     */
    private int[] stepProgress;
    private int[] stepTargets;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private long stepStartTime;
    private int stepDuration;
    private boolean[] flags;
    private boolean levelScriptsActive;
    private boolean minigameWon;
    private boolean introPending;
    private int minigameId;
    private boolean minigameFailed;
    private static boolean showIntro;
    private int[][] levelParams;
    /**
     * One opcode script per level index, or null when a level has none; it is only run while
     * levelScriptsActive is true.
     */
    private int[][] levelScripts;
    /**
     * Flat entity storage: from a base index, slot 0 holds the tag, slots 1 and 2 hold x and y
     * shifted left by 8, slots 3 to 6 hold further values, slot 7 holds the previous base and slot
     * 8 the next base, with -1 ending the list.
     */
    private int[] entityPool;
    /**
     * Base index of the first entity in the linked list kept in entityPool, or -1 when the list is
     * empty.
     */
    private int headIndex;
    private int plugPhase;
    private int plugStep;
    private boolean plugVisible;
    private boolean plugActive;
    private Animation plugAnimation;
    private boolean plugConnected;
    private int plugDirection;
    private long plugStartTime;
    private int plugFrame;
    private int plugTicks;
    private int plugTarget;
    private static int plugX;
    private static int plugTravel;
    private static boolean coversEnabled;
    private static boolean sameCover;
    private int iconX;
    private int iconY;
    /**
     * Five ints per icon, sized as icon count times 5 in minigame 0.
     */
    private int[] iconStates;
    private int iconCount;
    private int iconTag;
    private Sprite iconSprite;
    private int iconFrameOn;
    private int iconFrameOff;
    private int coverFrameOff;
    private int coverFrameOn;
    private int iconHalfWidth;
    private int selectedIcon;
    private Sprite cloudSprite;
    private Animation cursorAnimation;
    private Animation cloudAnimation;
    private int cloudGridStartX;
    private int cloudGridStartY;
    private int cloudCellWidth;
    private int cloudCellHeight;
    private int cloudGridColumns;
    private int totalObstacles;
    /**
     * Cloud grid cells in row-major order; after loading, a value of -2 is kept and every other
     * value is reset to -1.
     */
    private int[] cloudSetting;
    private int[] cloudsEntityId;
    private boolean emitParticles;
    private int particleTicker;
    private int localGoalHintY;
    private int localGoalHintX;
    private int ovenState;
    private Sprite ovenBackSprite;
    private Sprite ovenFrontSprite;
    private boolean ovenDone;
    private int mainOvenTime;
    private int ovenWarnRemaining;
    private int ovenWarnTime;
    private Animation ovenTopAnimation;
    private Animation[] ovenBubbles;
    /**
     * Per-tray times for the three tray animations, each started at -1.
     */
    private int[] trayTimes;
    private Animation[] trayAnimations;
    private Animation ovenMidAnimation;
    private static int[] ovenItemValues;
    private static int ovenMode;
    private int ovenSetFrame;
    private int ovenOkFrame;
    /**
     * Alternating pairs of step kind (even index) and duration in milliseconds (odd index), filled
     * randomly when the oven minigame starts.
     */
    private int[] ovenSteps;
    private int beatIndex;
    private int beatHits;
    private int beatPosition;
    private int beatStartPosition;
    private boolean beatPressed;
    private int beatMisses;
    private int beatTimer;
    private int beatCombo;
    private Sprite beatMarkerSprite;
    private Sprite beatSprite;
    private Sprite beatTrackSprite;
    private Animation beatAnimation;
    private int beatState;
    private int beatFrameIndex;
    private int beatLives;
    private int beatMode;
    private int[] beatFrames;
    private int beatSpeedMin;
    private int beatSpeedMax;
    private int beatSpeedStep;
    private int beatInterval;
    private int beatOffset;
    private int beatRange;
    private int beatWindow;
    private int targetTick;
    private int targetScore;
    private int targetRound;
    private int enemyPoint;
    private int playerPoint;
    private boolean targetReady;
    private Sprite targetSprite;
    private Animation targetAnimation;
    private int targetFrame;
    private int targetLevel;
    private int targetHits;
    private int targetEntity;
    /**
     * Frame, x and entity arrays at the same index describe one entity to restore when minigame 11
     * ends in stadiumMode 1; an entity of -1 is skipped.
     */
    private int[] savedImages;
    private int[] savedX;
    private int[] savedEntities;
    private int stadiumMode;
    private static int fadeAlpha;
    private static int fadeTime;
    private static boolean fadeActive;
    private static boolean inputLocked;
    private int ovenTimeLimit;
    private static Sprite[] sprites;
    private static Image bufferImage;
    private static boolean dirty;
    /**
     * Shared clock read by the timing code here; it must be refreshed before updateStepProgress or
     * the plug start time see a current value.
     */
    private static long nowTime;

    /**
     * Returns true once stepDuration milliseconds have passed since stepStartTime, and then sets
     * every entry in [start, end) to its target plus one. Before that, elapsed time maps to a
     * phase 0..2 (elapsed*3/stepDuration); for example, 450 ms of a 900 ms step gives 1. Each
     * entry takes that phase, capped at its target plus one, so a target of -1 stays at 0.
     */
    private boolean updateStepProgress( int start , int end ) {
        int duration;
        // A zero stepDuration returns true here for any non-negative elapsed time, before the
        // division below is reached.
        if ( ( duration = (int) ( nowTime - stepStartTime ) ) >= stepDuration ) {
            for ( int i = start; i < end; ++i ) {
                stepProgress[ i ] = stepTargets[ i ] + 1;
            }
            return true;
        }
        int diff = duration * 3 / stepDuration;
        for ( int i = start; i < end; ++i ) {
            if ( stepTargets[i] + 1 < diff ) {
                stepProgress[i] = stepTargets[i] + 1;
            } else {
                stepProgress[ i ] = diff;
            }
        }
        return false;
    }

    /**
     * Centres a w by h view horizontally in a 128-pixel width and vertically inside a 74-pixel
     * band that starts at y 39. For example, w 100 and h 50 give viewX 14 and viewY 39+12 = 51;
     * odd differences round down through the shift.
     */
    private void setViewport( int w , int h ) {
        viewWidth = w;
        viewHeight = h;
        viewX = ( 128 - w ) >> 1;
        viewY = 39 + ( ( 74 - h ) >> 1 );
    }

    /**
     * Resets the shared minigame flags, replays the level's entity script when level scripts are
     * active, then runs the setup for id. The param argument picks a variant inside minigames 1, 6
     * and 8. Most branches read their settings from getFrameEntry indexes, so the frame data for
     * that minigame must be in place first.
     */
    private void initMinigame( int id , int param ) {
        this.minigameId = id;
        minigameWon = false;
        minigameFailed = false;
        inputLocked = false;
        minigameTimer = 0;
        // The intro flag is only raised for the first level and is never cleared here.
        if ( introPending && levelIndex == 0 ) {
            showIntro = true;
        }
        if ( levelScriptsActive ) {
            if ( levelScripts[ levelIndex ] != null ) {
                int[] script = levelScripts[ levelIndex ];
                // run the level's entity script: each opcode is followed by its operands
                for ( int k = 0; k < script.length; k++ ) {
                    // Opcode 0 allocates a fresh 2304-int pool before resetting, so entity bases
                    // from the previous pool no longer apply. Opcode values other than 0 to 4 are
                    // skipped one int at a time.
                    if ( script[k] == 0 ) {
                        entityPool = new int[2304];
                        resetEntities();
                    } else if ( script[k] == 1 ) {
                        // Opcode 1 consumes seven operands, and the final k++ leaves k on the last
                        // one, so the loop's own k++ moves to the next opcode.
                        k++;
                        int a0 = script[k];
                        k++;
                        int a1 = script[k];
                        k++;
                        int a2 = script[k];
                        k++;
                        int a3 = script[k];
                        k++;
                        int a4 = script[k];
                        k++;
                        int a5 = script[k];
                        k++;
                        addEntity(a0, a1, a2, a3, a4, a5, script[k]);
                    } else if ( script[k] == 2 ) {
                        k++;
                        int tag = script[k];
                        // walk the entity list until the tag matches
                        int entity;
                        // When no entity carries the tag, the walk ends with entity -1, and that
                        // value is what removeEntity receives.
                        for ( entity = headIndex; entity != -1 && entityPool[entity] != tag; entity = entityPool[entity + 8] ) {}
                        removeEntity(entity);
                    } else if ( script[k] == 3 ) {
                        resetEntities();
                    } else if ( script[k] == 4 ) {
                        // Opcode 4 reads a tag and six values; x and y are stored shifted left by
                        // 8, so x 10 is kept as 2560. The base from findEntity is used unchecked.
                        k++;
                        int tag = script[k];
                        k++;
                        int x = script[k];
                        k++;
                        int y = script[k];
                        k++;
                        int v3 = script[k];
                        k++;
                        int v4 = script[k];
                        k++;
                        int v5 = script[k];
                        k++;
                        int v6 = script[k];
                        int entity = findEntity(tag);
                        entityPool[entity + 1] = x << 8;
                        entityPool[entity + 2] = y << 8;
                        entityPool[entity + 3] = v3;
                        entityPool[entity + 4] = v4;
                        entityPool[entity + 5] = v5;
                        entityPool[entity + 6] = v6;
                    }
                }
            }
        }
        switch ( id )
        {
        case 0:
            {
                dirty = true;
                // Settings for the icon row and plug come from frame entries, such as the sprite
                // index (5), palette (6), plug step (1), icon count (3) and tag (4), the on and
                // off icon frames (13, 14) and the cover frames (19, 20).
                Sprite sprite = sprites[getFrameEntry(5)];
                sprite.setPalette(getFrameEntry(6));
                initMenu(1, 0, getFrameEntry(8));
                plugStep = getFrameEntry( 1 );
                int pIndex = getFrameEntry( 3 );
                int pQuantity = getFrameEntry( 4 );
                int coverT = getFrameEntry( 19 );
                int ui = getFrameEntry( 20 );
                getFrameEntry( 21 );
                getFrameEntry( 22 );
                int ofT = getFrameEntry( 13 );
                int ofF = getFrameEntry( 14 );
                getFrameEntry( 15 );
                getFrameEntry( 16 );
                getFrameEntry( 18 );
                iconX = 64;
                iconY = 78;
                iconSprite = sprite;
                iconCount = pIndex;
                iconTag = pQuantity;
                iconFrameOn = ofT;
                iconFrameOff = ofF;
                coverFrameOn = coverT;
                coverFrameOff = ui;
                selectedIcon = 0;
                iconHalfWidth = iconSprite.getFrameWidth(iconFrameOn) >> 1;
                // center the icon row
                iconX -= sprite.getFrameWidth(iconFrameOn) * iconCount >> 1;
                iconStates = new int[pIndex * 5];
                coversEnabled = true;
                sameCover = false;
                initPlugSlots();
                // Covers are drawn only when both cover frames are set (not -1); sameCover marks
                // the case where both frames are the same.
                if ( coverFrameOn != -1 && coverFrameOff != -1 ) {
                    coversEnabled = true;
                } else {
                    coversEnabled = false;
                }
                if ( coverFrameOn == coverFrameOff && coversEnabled ) {
                    sameCover = true;
                }
                plugPhase = 1;
                plugConnected = false;
                plugAnimation = new Animation(sprites[3], 0, 0);
                resetPlugState();
                plugFrame = 0;
                plugStartTime = nowTime;
                plugX = 66;
                plugAnimation.setPosition(plugX, 88);
                // The plug's total travel is one plug step per icon, for example 12 * 4 = 48.
                plugTravel = plugStep * iconCount;
                plugVisible = true;
                plugActive = true;
                plugFrame = 0;
                setTimeLimit(getFrameEntry(0) * 1000);
                // The warning starts at a quarter of the limit, so a 20-second entry gives a 20000
                // ms limit and a warning at 5000 ms.
                setWarningTime(timeLimit >> 2);
                plugDirection = 1;
                plugTarget = getFrameEntry(23);
                plugTicks = 0;
                plugFrame = 0;
                return;
            }

        case 1:
            {
                dirty = true;

                switch(param)
                {
                case 0:
                    initMenu(0, 0, -1);
                    break;
                default:
                    break;
                }

                cloudSprite = sprites[7];
                cursorAnimation = new Animation(cloudSprite, getFrameEntry(8), getFrameEntry(9));
                cursorAnimation.play(2, -1);
                localGoalHintY = -10;
                localGoalHintX = -10;

                setTimeLimit(getFrameEntry(0) * 1000);

                // The start position comes from frame entries 8 and 9, shifted left by 8 into the
                // same fixed-point form the entity pool uses.
                resetMotion(getFrameEntry(8)<<8, getFrameEntry(9)<<8, 512);
                initCollisionArea(true, getFrameEntry(4), getFrameEntry(5), getFrameEntry(6), getFrameEntry(7));

                emitParticles = false;
                particleTicker = 0;
                cloudAnimation = new Animation(cloudSprite, 0, 0);
                cloudAnimation.play(0, -1);
                cloudGridStartX = getFrameEntry(11);
                cloudGridStartY = getFrameEntry(12);
                cloudCellWidth = getFrameEntry(13);
                cloudCellHeight = getFrameEntry(14);
                cloudGridColumns = getFrameEntry(15);
                totalObstacles = getFrameEntry(16);
                // The cloud layout is read as an int array from resource "/7" at the object index
                // in frame entry 10; the resource is opened before the read and closed straight
                // after.
                loadResource( "/7" );
                cloudSetting = (int[]) readObject(getFrameEntry(10));
                closeResource();
                for(int i = 0; i < cloudSetting.length; i++) {
                    if(cloudSetting[i] != -2)
                        cloudSetting[i] = -1;
                }
                cloudsEntityId = new int[cloudSetting.length];
                // Spawning starts at the centre of the first cell and moves one cell width right
                // per entity. After every cloudGridColumns entities it returns to the first column
                // and moves one row down; for example, start 10, width 20 and 3 columns give x 20,
                // 40, 60, then 20 again. A zero column count would make the % throw
                // ArithmeticException.
                int cellX = cloudGridStartX + cloudCellWidth / 2;
                int cellY = cloudGridStartY + cloudCellHeight / 2;
                int ballId = getFrameEntry(1);
                for(int i = 0; i < cloudSetting.length; i++)
                {
                    cloudsEntityId[i] = spawnEntity(cellX, cellY, ballId, -1, 0, 1);
                    if((i+1) % cloudGridColumns == 0)
                    {
                        cellX = cloudGridStartX + cloudCellWidth / 2;
                        cellY += cloudCellHeight;
                    }else
                    {
                        cellX += cloudCellWidth;
                    }
                }
                setWarningTime(timeLimit >> 2);
                return;
            }

        case 6:
            {
                dirty = true;
                // ovenMode keeps param for other oven code; param 2 gets no entity setup in the
                // switch below but gets its own sprites further down.
                ovenMode = param;
                initMenu(0, 0, -1);
                switch(param)
                {
                case 0:
                    {
                        int tag8 = getFrameEntry(0);
                        int tag9 = getFrameEntry(1);
                        int tag10 = getFrameEntry(2);
                        // Variant 0 sets the slot state of the three entities tagged by frame
                        // entries 0 to 2 to 1.
                        setSlotState(findEntity(tag8), 1);
                        setSlotState(findEntity(tag9), 1);
                        setSlotState(findEntity(tag10), 1);
                        break;
                    }

                case 1:
                    {
                        // relink entity 100 next to the head of the entity list
                        int pi = findEntity(100);
                        // The entity is inserted in front of the current head, becoming the new
                        // head when the head had no previous link. It is then unlinked from its
                        // old place using the prev and next values captured before the insert.
                        if (pi == headIndex) break;
                        int heap = headIndex;
                        int prev = entityPool[pi + 7];
                        int next = entityPool[pi + 8];
                        int headPrev;
                        if ((headPrev = entityPool[heap + 7]) == -1) {
                            headIndex = pi;
                        } else {
                            entityPool[headPrev + 8] = pi;
                        }
                        entityPool[heap + 7] = pi;
                        entityPool[pi + 7] = headPrev;
                        entityPool[pi + 8] = heap;
                        if (prev == -1) {
                            entityPool[next + 7] = -1;
                            headIndex = next;
                        } else {
                            entityPool[prev + 8] = next;
                        }
                        if (next != -1) {
                            entityPool[next + 7] = prev;
                        }
                        break;
                    }

                default:
                    {
                        new StringBuffer().append("Unhandle oven backing param: ").append(param);
                        break;
                    }
                }
                setRandomSeed(System.currentTimeMillis());
                // even entries pick a step kind unlike the one two before, odd entries a duration
                for (int i = 0; i < ovenSteps.length; i++) {
                    if (i % 2 == 0) {
                        // randomRange is seeded from the wall clock just above, so each start
                        // gives a different sequence.
                        int v = randomRange(0, 3);
                        // Only even indexes from 2 on are redrawn until they differ from the kind
                        // two entries back; index 0 keeps its first draw.
                        if (i >= 2) {
                            while ((v = randomRange(0, 3)) == ovenSteps[i-2]) {}
                        }
                        ovenSteps[i] = v;
                    }else {
                        // Durations are whole seconds in milliseconds; a draw of 3 gives 3000.
                        ovenSteps[i] = randomRange(2, 5)*1000;
                    }
                }

                applyOvenSteps(ovenSteps);

                setTimeLimit(ovenTimeLimit);
                // Variant 2 builds its own top, middle and bubble animations from sprites 20 to
                // 22; every other variant uses sprite 13 for the back.
                if (param == 2) {
                    initMenu(0, 0, -1);
                    ovenBackSprite = sprites[21];
                    ovenTopAnimation = new Animation(ovenBackSprite, 62, 80);
                    ovenTopAnimation.setAnimation(0);
                    ovenMidAnimation = new Animation(sprites[20], 53, 62);
                    ovenMidAnimation.setAnimation(0);
                    for (int i = 0;i < ovenBubbles.length; i++) {
                        ovenBubbles[i] = new Animation();
                        ovenBubbles[i].setSprite(sprites[22]);
                        ovenBubbles[i].setAnimation(0);
                        randomRange(41, 72);
                        randomRange(57, 80);
                    }
                }else {
                    ovenBackSprite = sprites[13];
                }
                ovenFrontSprite = sprites[14];
                ovenState = 0;
                ovenDone = false;
                trayAnimations = new Animation[3];
                trayTimes = new int[3];

                mainOvenTime = sumSecondElements( ovenSteps );
                // The warning point is a quarter of mainOvenTime, which is computed from ovenSteps
                // by sumSecondElements.
                ovenWarnTime = mainOvenTime / 4;
                ovenWarnRemaining = ovenWarnTime;
                int x;
                int y;
                // If frame entries 7 and 8 cannot be read, the trays centre on (64, 80). The three
                // trays form a triangle: one 10 pixels above and two 10 pixels below, offset 10 to
                // each side.
                try {
                    x = getFrameEntry(7);
                    y = getFrameEntry(8);
                } catch (Exception e) {
                    x = 64;
                    y = 80;
                }
                trayAnimations[ 0 ] = new Animation(sprites[17], x, y-10);
                trayTimes[0] = -1;
                trayAnimations[ 1 ] = new Animation(sprites[17], x-10, y+10);
                trayTimes[1] = -1;
                trayAnimations[ 2 ] = new Animation(sprites[17], x+10, y+10);
                trayTimes[2] = -1;

                int firstTag = getFrameEntry(3);
                int lastTag = getFrameEntry(4);
                // Tags run from firstTag to lastTag inclusive, so tags 5 to 8 give four values,
                // each read from the matching entity's slot timer.
                ovenItemValues = new int[lastTag + 1 - firstTag];
                for(int i = firstTag; i < lastTag + 1; i++){
                    int entity = getSlotTimer(findEntity(i));
                    ovenItemValues[i-firstTag] = entity;
                }

                // A warning time of -1 is passed here instead of a quarter of the limit, as the
                // oven tracks its own warning through ovenWarnTime.
                setWarningTime(-1);
                // Frames 5 and 6 are optional; when they cannot be read, both frames are -1.
                try {
                    ovenSetFrame = getFrameEntry(5);
                    ovenOkFrame = getFrameEntry(6);
                } catch (Exception e) {
                    ovenSetFrame = -1;
                    ovenOkFrame = -1;
                }
                break;
            }

        case 8:
            {
                dirty = true;
                beatMode = param;
                beatSprite = sprites[ getFrameEntry( 9 ) ];
                // Param chooses the animation frames: 0 uses four frames 0 to 3 with palette 0, 1
                // uses frames 0 to 2, and 2 and 3 use frames 3 to 5. Any other param leaves
                // beatFrames as it was.
                switch( param )
                {
                case 0:
                    beatSprite.setPalette( 0 );
                    beatFrames = new int[ 4 ];
                    beatFrames[0] = 0;
                    beatFrames[1] = 1;
                    beatFrames[2] = 2;
                    beatFrames[3] = 3;
                    break;

                case 1:
                    beatFrames = new int[ 3 ];
                    beatFrames[0] = 0;
                    beatFrames[1] = 1;
                    beatFrames[2] = 2;
                    break;

                case 2:
                case 3:
                    beatFrames = new int[ 3 ];
                    beatFrames[0] = 3;
                    beatFrames[1] = 4;
                    beatFrames[2] = 5;
                    break;

                default:
                    new StringBuffer().append("TODO: minigameBeatInit width param id:").append(param).append(" not inialized");
                    break;
                }

                beatIndex = 0;
                beatHits = 0;
                beatMisses = 0;
                beatPressed = false;
                beatTimer = 0;
                beatCombo = 0;
                beatLives = 5;
                // Speeds, interval and window are shifted left by 8 into fixed point, so an entry
                // of 3 becomes 768.
                beatSpeedMin = getFrameEntry( 2 ) << 8;
                beatSpeedMax = getFrameEntry( 3 ) << 8;
                beatSpeedStep = getFrameEntry( 4 ) << 8;
                beatInterval = getFrameEntry( 5 ) << 8;
                beatWindow = getFrameEntry( 6 ) << 8;
                // beatStartPosition is not set in this method, so the position restarts from
                // whatever value it already holds.
                beatPosition = beatStartPosition;

                // When frame entries 10 and 11 cannot be read, the offset falls back to 0 and the
                // range to 60.
                try {
                    beatOffset = getFrameEntry(10);
                    beatRange = getFrameEntry( 11 );
                } catch ( Exception ex ) {
                    beatOffset = 0;
                    beatRange = 60;
                }

                beatTrackSprite = sprites[ getFrameEntry( 7 ) ];
                beatMarkerSprite = sprites[ 24 ];
                beatAnimation = new Animation( beatSprite , 64 , 73 );
                beatFrameIndex = 4;

                // Param 3 shares the frames of param 2 but switches the sprite to palette 1; this
                // runs before the first frame is played.
                if ( param == 3 ) {
                    beatAnimation.getSprite().setPalette( 1 );
                }
                beatAnimation.play( beatFrames[ 0 ] , 1 );

                setTimeLimit( getFrameEntry( 0 ) * 1000 );
                initMenu(0, 0, -1);
                setWarningTime( timeLimit >> 2 );
                beatState = 0;
                return;
            }

        case 9:
            {
                dirty = true;
                targetTick = 0;
                targetScore = 0;
                targetRound = 0;
                targetFrame = 0;
                targetLevel = 0;
                targetHits = 0;
                targetReady = true;
                targetSprite = sprites[28];
                targetAnimation = new Animation(targetSprite, 60, 50);
                // Level parameters give the countdown source in index 0 (halved before use), the
                // player point in index 1 and the enemy point in index 2.
                int[] logic = levelParams[ levelIndex ];
                playerPoint = logic[1];
                enemyPoint = logic[2];

                setDirection(8);
                setTimeLimit(getFrameEntry(0) * 1000);

                // The spawned entity's base is kept so that uninitMinigame can remove it when id 9
                // ends.
                targetEntity = spawnEntity( 50, 79, 27, -1, 0, 1) ;
                initMenu(1, 0, -1);

                startCountdown( logic[0] >> 1 , -1 );
                return;
            }

        case 11:
            {
                initStadiumGame();
                return;
            }

        case 12:
            {
                initTimedGame();
                return;
            }

        case 14:
            {
                initReceptionGame();
                return;
            }

        case 19:
            {
                // The fade starts from alpha 64 with its timer at zero.
                fadeAlpha = 64;
                fadeTime = 0;
                fadeActive = true;
                return;
            }

        default:
            new StringBuffer().append("This minigame (id: ").append(this.minigameId).append(" does not have init function");
            break;
        }
    }

    /**
     * Reverses the entity changes an init made: id 1 clears the flag on every cloud entity, id 9
     * removes the target entity, and id 11 restores saved entities. Ids whose init leaves nothing
     * behind return at once.
     */
    private void uninitMinigame( int id , int param ) {
        switch( id )
        {
        case 0:
            return;

        case 1:
            {
                for(int i = 0; i < cloudsEntityId.length; i++)
                    setSlotFlag(cloudsEntityId[i] , 0);
                return;
            }

        case 6:
            return;

        case 8:
            return;

        case 9:
            {
                removeEntity(targetEntity);
                return;
            }

        case 11:
            {
                // restore the saved entities unless the level script state is already active
                if ( !levelScriptsActive && stadiumMode == 1 ) {
                    for (int i = 0; i < savedEntities.length; i++) {
                        int entity = savedEntities[i];
                        int frame = savedImages[i];
                        int x = savedX[i];
                        if (entity != -1) {
                            setSlotImage(entity, frame);
                            setSlotX(entity, x);
                            setSlotFlag(entity, 0);
                        }
                    }
                    savedEntities = null;
                    savedImages = null;
                    savedX = null;
                }
                // In stadiumMode 1 the saved arrays are dropped either way, so a later init must
                // fill them again.
                if (stadiumMode == 1) {
                    savedEntities = null;
                    savedImages = null;
                    savedX = null;
                }
                // From here on, each initMinigame replays the level script for the current level.
                levelScriptsActive = true;
                return;
            }

        case 12:
            return;

        case 14:
            return;

        default:
            new StringBuffer().append("This minigame (id: ").append(id).append(" does not have uninit function");
            return;
        }
    }
}
