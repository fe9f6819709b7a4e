public final class GameController extends ResourceLoader {

    private int[] cellValues = {2, 1, 3, 7, 8, 9, 57, 10, 11, -1, -1};
    private int[] valueTable;
    private int frameCount;
    private int colCount;
    private int rowCount;
    private int[] cellRows;
    private int[] rowValues;
    private int columnIndex2;
    private int cursorY2;
    private int tickCounter;
    private int columnIndex;
    private int cursorX;
    private int[] cellValues2;
    private static int[] levelData;
    private long lastKeyTime;
    private int animPending;
    private static int frameCounter = 0;
    private int phase;
    private int levelIndex;
    private int total;
    private int[] stepValues;
    private int tickStep;
    private int elapsedTime;
    private SoundScript panelScript;
    private boolean isMuted2;
    private int currentState;
    private int missCount;
    private SoundScript overlayScript;
    private boolean autoMode;
    private boolean bonusUnlocked;
    private int scoreTotal;
    private int cursorDirection;
    private int difficulty;
    private static boolean isMuted;
    private int cursorX2;
    private int cursorY;
    /**
     * guiMode and clickFlags are read as the two input axes: both zero counts as idle, and halved
     * they become the velocity given to an item when the cursor leaves it.
     */
    private int guiMode;
    private int clickFlags;
    private String hudLabel;
    private int[] groupIds;
    /**
     * Records of nine ints: slots 1 to 4 hold x, y, sprite type and image, slot 6 equal to 1 marks
     * a record that jitters, and slot 8 links to the next record, with -1 ending the chain that
     * starts at cellHead.
     */
    private int[] animScript;
    private int cellHead;
    private int overlayMode;
    /**
     * In updateLevel this counts idle ticks; in updateCounters it is the shake countdown, where
     * values below 12 allow a new shake.
     */
    private int missCount2;
    private int tileSize;
    private SoundScript hintFont;
    private SoundScript avatarSprite;
    private SoundPlayer bonusLayer;
    private SoundPlayer bonusSprite;
    private SoundPlayer itemSpriteA;
    private SoundPlayer hintActor;
    /**
     * Stages 0, 2 and 3 keep four ints per item (x velocity, y velocity, dwell timer, entry
     * index); stage 1 keeps two per sprite (rest y, phase offset).
     */
    private int[] hitData;
    private int spriteCount;
    private int spriteBase;
    /**
     * Offset into hitData of the item last marked in the hit loop, or -1; when the mark moves
     * away, that item gets flung.
     */
    private int prevHitIndex;
    private int bounceX;
    private int bounceY;
    private int laneIndex;
    private int maxTime;
    /**
     * In stages 0, 2 and 3 a fixed threshold in milliseconds; in stage 1 a countdown reloaded from
     * dropInterval each time it reaches zero.
     */
    private int dropTimer;
    private int dropInterval;
    private int missLimit;
    private int centerX;
    private int centerY;
    private int radiusX;
    private int radiusY;
    private int startX;
    private int startY;
    private int shakeLevel;
    private int shakePhase;
    /**
     * Kept between 0 and 2 by updateCounters and passed to updateTrack.
     */
    private int avatarFrame;
    /**
     * elapsedTime of the last accepted press or repeat; a held key repeats once it is more than
     * 500 behind.
     */
    private int lastTapA;
    private int lastTapB;
    private int pendingNode;
    private int triggerIndex;
    private int triggerValue;
    private int bossX;
    private int bossY;
    private int bossMode;
    private int hitMargin;
    private int pathIndex;
    /**
     * Five ints per follower: entry index, current x, current y, target x, target y; pathIndex
     * points at the follower that is moving now.
     */
    private int[] pathData;
    /**
     * Set when there are no followers or the last one has arrived; until then both updaters only
     * run the path motion.
     */
    private boolean isRewarded;
    /**
     * True only when the optional values 24 and 25 exist; advancing the level then writes
     * triggerValue into that entry's paramA.
     */
    private boolean hasTrigger;
    private SoundPlayer altActor;
    private int trackIndex;
    /**
     * tierTimings and rowTimings are indexed by the same trackIndex, so the tier list and its row
     * series always come from the same track.
     */
    private int[][] tierTimings;
    private int[][] rowTimings;
    /**
     * Fixed-point target centre; static, so it is shared by every instance and outlives a single
     * level.
     */
    private static int targetX = 0;
    private static int targetY = 0;
    /**
     * onTarget from the previous frame, so dwell time only builds over consecutive on-target
     * frames.
     */
    private boolean itemActive;
    /**
     * True while a target waits for the cursor; false during the cooldown after a completed dwell.
     */
    private boolean hasTouch;
    /**
     * Dwell time on the target; lastActionTime2 is total time since the target appeared, or
     * cooldown time while hasTouch is false.
     */
    private long lastActionTime;
    private long lastActionTime2;
    private SoundPlayer[] enemyTypes;
    private int avatarOffset;
    private int bonusCount;
    /**
     * Pairs of tier and length on the bar; flashCount is the offset of the first pair not yet
     * passed, and accumTime is the bar position where that pair starts.
     */
    private int[] barSegments;
    /**
     * Four ints per segment: kind, start, length and -1; kind 0 and 1 fire the two autoMode
     * actions in updateCounters.
     */
    private int[] flashSegments;
    private int currentPosition;
    private int pixelScale;
    private int screenHeight;
    private int bonusCounter2;
    private int lastPosition;
    private int accumTime;
    private int flashCount;
    private int[] flashData;
    private static int globalCounter;
    private static int barInset;
    private static int[] levelData2;
    private int screenWidth;
    private int screenHeight2;
    /**
     * Shared sprite scripts indexed by entry type or by the fixed indices used below.
     */
    private static SoundScript[] sprites;

    /**
     * Reads the current level's values into fields for the given stage; stages 0, 2 and 3 share
     * one set-up and stage 1 has its own, while other values only set bonusLayer and trackIndex.
     */
    private void setupLevel(int stage) {
        // Table 93 per difficulty; updateLevel multiplies this into how fast an item's dwell timer
        // grows.
        tileSize = readByte(93, difficulty, 0);
        startX = getLevelValue(0);
        startY = getLevelValue(1);
        bonusLayer = new SoundPlayer(sprites[34], startX, startY);
        if (stage == 2) {
            bonusLayer.setCurrentSound(1, -1);
        } else {
            bonusLayer.setCurrentSound(0, -1);
        }
        // Picked for every stage but only read by stage 1 and updateCounters; used as an index, so
        // it must fall inside tierTimings.
        trackIndex = ResourceLoader.randomInt(0, tierTimings.length);
        switch (stage) {
            case 0:
            case 2:
            case 3: {
                // Values 2 to 5 give the target ellipse used by resetTarget and the collision and
                // particle set-up; values 14 and 15 give the ellipse items bounce inside.
                centerX = getLevelValue(2);
                centerY = getLevelValue(3);
                radiusX = getLevelValue(4);
                radiusY = getLevelValue(5);
                bounceX = getLevelValue(14);
                bounceY = getLevelValue(15);
                // Value 21 is optional: getLevelValue throws when it is absent, and lane 0 is used
                // instead.
                try {
                    laneIndex = getLevelValue(21);
                } catch (Exception ex) {
                    laneIndex = 0;
                }
                hitMargin = LevelTables.laneOffsets[laneIndex];
                // Stored in whole seconds and scaled to milliseconds, so a stored 30 gives 30000;
                // the same holds for values 7, 8 and 9.
                maxTime = readByte(98, difficulty, 0) * 1000;
                dropTimer = getLevelValue(7) * 1000;
                dropInterval = getLevelValue(8) * 1000;
                missLimit = getLevelValue(9) * 1000;
                // Value 11 picks the sprite for bonusSprite, which starts hidden and is shown by
                // updateLevel only while there is input.
                hintFont = sprites[getLevelValue(11)];
                bonusSprite = new SoundPlayer();
                bonusSprite.setTrack(hintFont);
                bonusSprite.setCurrentSound(-1, -1);
                itemSpriteA = new SoundPlayer();
                itemSpriteA.setTrack(sprites[33]);
                itemSpriteA.setCurrentSound(0, -1);
                prevHitIndex = -1;
                spriteCount = getLevelValue(10);
                // Four ints per item, so 5 items give 20 slots; the hit loops in updateLevel walk
                // this in steps of 4.
                hitData = new int[spriteCount << 2];
                // Stage 3 skips this drawBox call here.
                if (stage != 3) {
                    drawBox(getLevelValue(11), getLevelValue(12), getLevelValue(13), 0, spriteCount);
                }
                drawFrame(toFixed(startX), toFixed(startY), 512, 512, 512, 512);
                setCollisionArea(true, centerX, centerY, radiusX, radiusY);
                initParticles(true, 16, centerX, centerY, radiusX, radiusY);
                setDefaultPanel();
                // Started with maxTime after the target ellipse is known, and before resetTarget
                // below, which needs centerX, centerY and the radii.
                startTimer(maxTime);
                initHud(0, 0, -1);
                resetTarget();
                lastActionTime = 0L;
                lastActionTime2 = 0L;
                int followCount;
                int followStart;
                // Values 22 and 23 are optional follower count and first follower id; missing
                // values mean no followers.
                try {
                    followCount = getLevelValue(22);
                    followStart = getLevelValue(23);
                } catch (Exception ignored) {
                    followCount = 0;
                    followStart = 0;
                }
                try {
                    triggerIndex = getLevelValue(24);
                    triggerValue = getLevelValue(25);
                    hasTrigger = true;
                } catch (Exception ignored) {
                    hasTrigger = false;
                }
                // Only stage 2 shows hintActor; when values 26 to 28 are absent it falls back to
                // the fixed position and mode given here.
                if (stage == 2) {
                    try {
                        bossX = getLevelValue(26);
                        bossY = getLevelValue(27);
                        bossMode = getLevelValue(28);
                    } catch (Exception ignored) {
                        bossX = 92;
                        bossY = 95;
                        bossMode = 0;
                    }
                    hintActor = new SoundPlayer(sprites[90], bossX, bossY);
                    hintActor.setCurrentSound(bossMode, -1);
                }
                // With no followers play starts at once and pathData stays null, so nothing may
                // read it.
                if (followCount <= 0) {
                    isRewarded = true;
                    pathIndex = -1;
                    pathData = null;
                } else {
                    isRewarded = false;
                    pathIndex = 0;
                    pathData = new int[followCount * 5];
                    int[] _db = new int[4];
                    for (int i = 0; i < followCount; i++) {
                        int wi = findEntry(followStart + i);
                        int type = getEntryType(wi);
                        int fx = getEntryX(wi);
                        int fy = getEntryY(wi);
                        int fd = getEntryImage(wi);
                        // Followers get trigger 1 while they move; updateLevel switches them to 4
                        // once the last one arrives.
                        setEntryTrigger(wi, 1);
                        SoundScript fs = sprites[type];
                        // Bounds are taken at the origin; the centre maths in updateLevel reads
                        // _db as left, top, right, bottom.
                        fs.getBounds(_db, fd, 0, 0, 0);
                        int mx = fx;
                        // Start y is minus the bottom edge, so a bottom of 20 gives toFixed(-20)
                        // and the follower starts with its lower edge at y 0, keeping its own x so
                        // it moves only vertically.
                        int my = toFixed(0 - _db[3]);
                        int base = i * 5;
                        pathData[base] = wi;
                        pathData[base + 1] = mx;
                        pathData[base + 2] = my;
                        pathData[base + 3] = fx;
                        pathData[base + 4] = fy;
                        // Moves the entry to its start at once, so it is never drawn at its stored
                        // place before the path runs.
                        setEntryX(wi, mx);
                        setEntryY(wi, my);
                    }
                }
                break;
            }
            case 1: {
                int[] speedValues = new int[10];
                speedValues[0] = 37;
                speedValues[1] = 8;
                speedValues[2] = 37;
                speedValues[3] = 9;
                speedValues[4] = 37;
                speedValues[5] = 32;
                speedValues[6] = 37;
                speedValues[7] = 33;
                speedValues[8] = 37;
                speedValues[9] = 34;
                levelData2 = new int[10];
                levelData2[0] = 37;
                levelData2[1] = 32;
                levelData2[2] = 37;
                levelData2[3] = 33;
                levelData2[4] = 37;
                levelData2[5] = 34;
                levelData2[6] = 24;
                levelData2[7] = 7;
                levelData2[8] = 24;
                levelData2[9] = 8;
                // Row timings come in triples of kind, start and end; each becomes four ints, so 9
                // values give 3 segments and 12 ints.
                int[] tiers = tierTimings[trackIndex];
                int[] series = rowTimings[trackIndex];
                initTrack(tiers);
                flashSegments = new int[series.length / 3 << 2];
                for (int i = 0; i < series.length / 3; i++) {
                    int bi = i * 3;
                    int fi = i << 2;
                    int st = series[bi + 1];
                    int en = series[bi + 2];
                    flashSegments[fi + 0] = series[bi + 0];
                    // Start and end are converted by scaleToTrack; updateCounters compares
                    // currentPosition with them, reading the third slot as a length.
                    flashSegments[fi + 1] = scaleToTrack(st);
                    flashSegments[fi + 2] = scaleToTrack(en);
                    flashSegments[fi + 3] = -1;
                }
                flashData = speedValues;
                barInset = 1500 * pixelScale / screenHeight;
                startTimer(screenHeight);
                avatarSprite = sprites[24];
                avatarFrame = 0;
                initHud(0, 0, -1);
                shakeLevel = 0;
                shakePhase = 0;
                missCount2 = 0;
                bonusCounter2 = 0;
                // Stage 1 reads different value indices: 4 is the sprite count and 5 the first
                // sprite id.
                spriteCount = getLevelValue(4);
                spriteBase = getLevelValue(5);
                hitData = new int[spriteCount << 1];
                for (int i = 0; i < spriteCount; i++) {
                    int li = findEntry(spriteBase + i);
                    int speed = ResourceLoader.randomInt(1, 5);
                    int base = i << 1;
                    hitData[base] = getEntryY(li);
                    // Each sprite keeps its rest y and a random phase offset of speed times
                    // angleStep/5, so if angleStep were 50 a speed of 3 gives 30; updateCounters
                    // adds this to the shake phase.
                    hitData[base + 1] = speed * (angleStep / 5);
                }
                // The track's total time is the sum of the odd-indexed tier values; a total of
                // 20000 gives dropInterval 5000, so entry states rise four times over the track.
                maxTime = sumOddIndexed(tierTimings[trackIndex]);
                dropInterval = maxTime / 4;
                dropTimer = dropInterval;
                initCounters(-1);
                int followCount = 0, followStart = 0;
                // Stage 1 reads its followers from values 8 and 9 and does not set their trigger.
                followCount = getLevelValue(8);
                followStart = getLevelValue(9);
                if (followCount <= 0) {
                    isRewarded = true;
                    pathIndex = -1;
                    pathData = null;
                } else {
                    isRewarded = false;
                    pathIndex = 0;
                    pathData = new int[followCount * 5];
                    int[] _db = new int[4];
                    for (int i = 0; i < followCount; i++) {
                        int wi = findEntry(followStart + i);
                        int type = getEntryType(wi);
                        int fx = getEntryX(wi);
                        int fy = getEntryY(wi);
                        int fd = getEntryImage(wi);
                        SoundScript fs = sprites[type];
                        fs.getBounds(_db, fd, 0, 0, 0);
                        int mx = fx;
                        int my = toFixed(0 - _db[3]);
                        int base = i * 5;
                        pathData[base] = wi;
                        pathData[base + 1] = mx;
                        pathData[base + 2] = my;
                        pathData[base + 3] = fx;
                        pathData[base + 4] = fy;
                        setEntryX(wi, mx);
                        setEntryY(wi, my);
                    }
                }
                // altActor starts hidden and is played by updateCounters on the second action.
                altActor = new SoundPlayer();
                int actorMode = 0;
                int actorSprite = getLevelValue(10);
                altActor.setTrack(sprites[actorSprite]);
                altActor.setCurrentSound(-1, -1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Per-frame update for the layout of stages 0, 2 and 3; returns true only once the timer is
     * done, otherwise false. Play runs when isRewarded is set or the level mode is not 3;
     * otherwise only the follower path moves.
     */
    private boolean updateLevel() {
        if (isRewarded || getLevelMode(levelIndex) != 3) {
            if (autoMode) {
                // Only an exact score of 150 unlocks the bonus here.
                if (scoreTotal == 150) {
                    bonusUnlocked = true;
                }
                // Direction bits: 8 when the cursor is left of the target, 4 when right of it, 2
                // when above, 1 when below; left and above gives 10.
                cursorDirection = 0;
                if (cursorX2 < targetX) {
                    cursorDirection |= 8;
                } else if (cursorX2 > targetX) {
                    cursorDirection |= 4;
                } else {
                    cursorDirection = 0;
                }
                if (cursorY < targetY) {
                    cursorDirection |= 2;
                } else if (cursorY > targetY) {
                    cursorDirection |= 1;
                } else {
                    // When y lines up, only the horizontal bits 8 and 4 are kept, so 10 becomes 8.
                    cursorDirection &= 0xC;
                }
            }
            // Called after the direction is chosen so the autopilot moves the cursor in the same
            // frame.
            updateMovement(true);

            if (hasTouch) {
                int[] _db = new int[4];
                // The target's area is the bounds of sprites[93], frame 0, placed at the target in
                // pixels.
                sprites[93].getBounds(_db, 0, fromFixed(targetX), fromFixed(targetY), 0);
                boolean onTarget = containsPoint(_db, fromFixed(cursorX2), fromFixed(cursorY));
                long elapsed = (long) frameDelta;
                lastActionTime2 += elapsed;
                // Dwell needs this frame and the previous one on target; with 50 ms frames the
                // first on-target frame adds nothing and 20 more reach 1000.
                if (itemActive && onTarget) {
                    lastActionTime += elapsed;
                } else {
                    lastActionTime = 0L;
                }
                // A full second of dwell completes the target: the message depends on whether more
                // than two have been done, and hasTouch going false starts the cooldown.
                if (lastActionTime >= 1000L) {
                    missCount++;
                    if (missCount > 2) {
                        showMessage(22, 500);
                    } else {
                        showMessage(23, 500);
                    }
                    selectTarget(fromFixed(cursorX2), fromFixed(cursorY));
                    hasTouch = false;
                    lastActionTime2 = 0L;
                }
                // After 3 seconds without a completed dwell the target moves, missCount goes back
                // to zero and both timers restart.
                if (lastActionTime2 >= 3000L) {
                    showMessage(16, 500);
                    selectTarget(fromFixed(cursorX2), fromFixed(cursorY));
                    missCount = 0;
                    resetTarget();
                }
                itemActive = onTarget;
            } else {
                // Cooldown: once more than a second has passed, resetTarget places a new target
                // and enables dwell again.
                if (lastActionTime2 <= 1000L) {
                    lastActionTime2 += (long) frameDelta;
                } else {
                    resetTarget();
                    hasTouch = true;
                }
            }
            setHudValue(getScorePercent2());
            if (guiMode == 0 && clickFlags == 0) {
                bonusSprite.setCurrentSound(-1, -1);
            } else {
                bonusSprite.setCurrentSound(getLevelValue(16), -1);
            }
            // Here dropTimer is a time threshold; the level advances only after it is reached with
            // at least 75 percent.
            if (elapsedTime >= dropTimer && getScorePercent2() >= 75) {
                advanceLevel();
                if (hasTrigger) {
                    int wi2 = findEntry(triggerIndex);
                    setEntryParamA(wi2, triggerValue);
                }
            }
            // Checked after the advance, so the last frame can still advance before the level
            // ends.
            if (isTimerDone()) {
                return true;
            }
            if (guiMode == 0 && clickFlags == 0) {
                missCount2 += tickStep;
            } else {
                missCount2 = 0;
            }
            int lastHitIndex = -1;
            int[] _db = new int[4];
            int[] _db2 = new int[4];
            sprites[93].getBounds(_db2, 0, fromFixed(targetX), fromFixed(targetY), 0);
            int mode = getLevelMode(levelIndex);
            // hitData[i + 3] holds the entry index of each item.
            for (int i = 0; i < spriteCount << 2; i += 4) {
                int wi2 = hitData[i + 3];
                int wx = getEntryX(wi2);
                int wy = getEntryY(wi2);
                int wt = getEntryType(wi2);
                int wd = getEntryImage(wi2);
                int cx = fromFixed(cursorX2);
                int cy = fromFixed(cursorY);
                SoundScript wo = sprites[wt];
                wo.getBounds(_db, wd, fromFixed(wx), fromFixed(wy), 0);
                // An item builds dwell only when the cursor is off it and its centre lies in the
                // target area; otherwise its timer is cleared and it becomes the marked item, the
                // last such item in the loop winning.
                if (!containsPoint(_db, cx, cy) && containsPoint(_db2, (_db[0] + _db[2]) >> 1, (_db[1] + _db[3]) >> 1)) {
                    if (hasTouch) {
                        // Growth per frame is tickStep * tileSize / 2, so tickStep 2 and tileSize
                        // 10 add 10; nothing builds during the cooldown.
                        hitData[i + 2] += tickStep * tileSize / 2;
                    }
                } else {
                    lastHitIndex = i;
                    hitData[i + 2] = 0;
                }
            }
            if (mode == 2) {
                // In mode 2, jittering records the cursor is over get moved by a random multiple
                // of moveUnit / 4 on each axis.
                for (int i = cellHead; i != -1; i = animScript[i + 8]) {
                    if (animScript[i + 6] == 1) {
                        int wx = animScript[i + 1];
                        int wy = animScript[i + 2];
                        int wt = animScript[i + 3];
                        int wd = animScript[i + 4];
                        SoundScript wo = sprites[wt];
                        wo.getBounds(_db, wd, fromFixed(wx), fromFixed(wy), 0);
                        boolean near = containsPoint(_db, fromFixed(cursorX2), fromFixed(cursorY));
                        if (near) {
                            animScript[i + 1] += ResourceLoader.randomInt(-1, 2) * moveUnit / 4;
                            animScript[i + 2] += ResourceLoader.randomInt(-1, 2) * moveUnit / 4;
                        }
                    }
                }
            }
            // When the mark moves off an item, that item takes half the current input as velocity,
            // so guiMode 6 gives an x velocity of 3.
            if (prevHitIndex != -1 && prevHitIndex != lastHitIndex) {
                hitData[prevHitIndex] = guiMode >> 1;
                hitData[prevHitIndex + 1] = clickFlags >> 1;
            }
            prevHitIndex = lastHitIndex;
            // The step index picks the friction from values 17 to 20; index 3 and anything higher
            // use value 20.
            int stage = computeStepIndex();
            int friction = 0;
            switch (stage) {
                case 0:
                    friction = getLevelValue(17);
                    break;
                case 1:
                    friction = getLevelValue(18);
                    break;
                case 2:
                    friction = getLevelValue(19);
                    break;
                case 3:
                default:
                    friction = getLevelValue(20);
                    break;
            }
            for (int i = 0; i < spriteCount << 2; i += 4) {
                int wi2 = hitData[i + 3];
                int wx = getEntryX(wi2);
                int wy = getEntryY(wi2);
                int curParamA = getEntryParamA(wi2);
                // Below 4 the step index can only raise paramA, never lower it.
                if (curParamA < stage && stage < 4) {
                    curParamA = stage;
                }
                int t = hitData[i + 2];
                // Half of dropTimer, so a threshold of 8000 ms turns an item at a dwell of 4000.
                int thresh = dropTimer / 2;
                if (t >= thresh) {
                    int newParamA2 = curParamA;
                    // A dwelt item moves to state 4, or to 5 if already at 4 or more, and its
                    // dwell starts again.
                    if (curParamA < 4) {
                        newParamA2 = 4;
                    } else {
                        newParamA2 = 5;
                    }
                    curParamA = newParamA2;
                    hitData[i + 2] = 0;
                }
                setEntryParamA(wi2, curParamA);
                int vx = hitData[i];
                int vy = hitData[i + 1];
                // Items with zero velocity are left where they are.
                if (vx != 0 || vy != 0) {
                    int nx = wx + vx;
                    int ny = wy + vy;
                    int dx = fromFixed(nx) - centerX;
                    int dy = fromFixed(ny) - centerY;
                    int distSq = dx * dx + dy * dy;
                    // The boundary is the point on the bounce ellipse in the direction of the
                    // item, and squared distances are compared, so no square root is needed.
                    int angle = atan2(dx, -dy);
                    int maxDx = fromFixed(cos(angle) * bounceX);
                    int maxDy = fromFixed(sin(angle) * bounceY);
                    // Outside the ellipse: reverse velocity
                    if (distSq >= maxDx * maxDx + maxDy * maxDy) {
                        vx = -vx;
                        vy = -vy;
                    }
                    // The new position is kept even when velocity flips, so the reversed velocity
                    // carries the item back on the next frame.
                    setEntryX(wi2, nx);
                    setEntryY(wi2, ny);
                    // Friction slows each axis every frame.
                    hitData[i] = decelerate(vx, friction);
                    hitData[i + 1] = decelerate(vy, friction);
                }
            }
            // Animation scripts
            int i = 0;
            while (i < animScript.length) {
                if (animScript[i + 6] == 1) {
                    int wy = getEntryY(i);
                    // Jittering records move one pixel down on even frameTicks and one up on odd
                    // ones.
                    int dir = frameTicks % 2 == 0 ? 1 : -1;
                    setEntryY(i, toFixed(fromFixed(wy) + dir));
                }
                i += 9;
            }
        } else {
            // Character follows waypoint path
            if (phase == 2) {
                // Moves the current follower toward its target with blend(..., 70); arrival is
                // judged only by vertical distance, since x was kept at its stored value.
                int i = pathIndex * 5;
                int wx = pathData[i + 1];
                int wy = pathData[i + 2];
                int tx = pathData[i + 3];
                int ty = pathData[i + 4];
                int nx, ny;
                int dist = abs(ty - wy);
                if (dist > 512) {
                    nx = blend(wx, tx, 70);
                    ny = blend(wy, ty, 70);
                } else {
                    nx = tx;
                    ny = ty;
                    // Within 512 the follower snaps to its target and the next one starts moving
                    // on the next frame.
                    pathIndex++;
                }
                pathData[i + 1] = nx;
                pathData[i + 2] = ny;
                int wi = pathData[i];
                setEntryX(wi, nx);
                setEntryY(wi, ny);
                // After the last follower, play starts, all followers get trigger 4 and the
                // drawBox skipped for stage 3 runs now.
                if (pathIndex * 5 >= pathData.length) {
                    isRewarded = true;
                    int followCount = getLevelValue(22);
                    int followStart = getLevelValue(23);
                    for (int j = 0; j < followCount; j++) {
                        int wi2 = findEntry(followStart + j);
                        setEntryTrigger(wi2, 4);
                    }
                    pendingNode = addSprite(89, 110, 35, 0, 0, 0);
                    drawBox(getLevelValue(11), getLevelValue(12), getLevelValue(13), 0, spriteCount);
                } else {
                    // overlayMode 1 is set every frame while followers are still moving.
                    overlayMode = 1;
                }
            }
        }
        return false;
    }

    /**
     * Places a new target at a random angle inside the target ellipse, scaling both radii by a
     * random multiple of 64 and by the cosine or sine, with fromFixed bringing the product back
     * before the centre is added in fixed point.
     */
    private void resetTarget() {
        int dist = ResourceLoader.randomInt(1, 3) << 6;
        int angle = ResourceLoader.randomInt(0, 360);
        int rdx = radiusX * dist;
        int rdy = radiusY * dist;
        int adx = fromFixed(rdx * cos(angle));
        int ady = fromFixed(rdy * sin(angle));
        int screenX = adx + toFixed(centerX);
        int screenY = ady + toFixed(centerY);
        targetX = screenX;
        targetY = screenY;
        // Clearing both timers and setting hasTouch restarts dwell from zero for the new target.
        lastActionTime = 0L;
        lastActionTime2 = 0L;
        hasTouch = true;
    }

    /**
     * Per-frame update for the stage 1 layout; returns true only once the timer is done. While
     * followers still move it only runs the path and resumes the timer when they are done.
     */
    private boolean updateCounters() {
        if (isRewarded) {
            if (isTimerDone()) {
                return true;
            }
            boolean wrongInput = false;
            boolean bossInput = false;
            boolean k7Special = false;
            boolean k8Special = false;
            if (autoMode) {
                if (scoreTotal >= 210) {
                    bonusUnlocked = true;
                }
                // Times become bar positions by pixelScale / screenHeight, so elapsedTime 3000
                // with pixelScale 200 and screenHeight 1000 gives 600.
                int y1 = (lastPosition * pixelScale) / screenHeight;
                currentPosition = (elapsedTime * pixelScale) / screenHeight;
                // Each bar position passed since lastPosition is handled once.
                for (int y = y1 + 1; y <= currentPosition; y++) {
                    int tier = -1;
                    int n = accumTime;
                    // Walks the pairs from flashCount, passing each whose end is at or before y;
                    // with pairs (0, 100) and (1, 50) and y 120, the first is passed and tier
                    // becomes 1.
                    for (int i = flashCount; i < barSegments.length; i = i + 2) {
                        n += barSegments[i + 1];
                        if (y < n) {
                            tier = barSegments[i];
                            break;
                        } else {
                            flashCount = i + 2;
                            accumTime = n;
                            globalCounter = accumTime;
                        }
                    }
                    // A segment of tier -1 compares avatarOffset with the next segment's tier:
                    // above it sets wrongInput, below it sets bossInput.
                    if (tier == -1 && flashCount < barSegments.length) {
                        if (avatarOffset > barSegments[flashCount + 2]) {
                            wrongInput = true;
                        }
                        if (avatarOffset < barSegments[flashCount + 2]) {
                            bossInput = true;
                        }
                    }
                    // Any segment covering currentPosition fires its action: kind 0 sets
                    // k7Special, kind 1 sets k8Special.
                    for (int j = 0; j < flashSegments.length; j = j + 4) {
                        int start = flashSegments[j + 1];
                        int length = flashSegments[j + 2];
                        if (currentPosition >= start && currentPosition <= start + length) {
                            if (0 == flashSegments[j]) {
                                k7Special = true;
                            }
                            if (1 == flashSegments[j]) {
                                k8Special = true;
                            }
                        }
                    }
                }
            } else {
                // A press acts at once; holding repeats it each time more than 500 has passed, so
                // a press at 1000 repeats once elapsedTime passes 1500.
                if (keyPressed(10) || keyPressed(3)) {
                    lastTapA = elapsedTime;
                    wrongInput = true;
                } else if (keyPressed(12) || keyPressed(4)) {
                    lastTapB = elapsedTime;
                    bossInput = true;
                }
                if (keyHeld(10) || keyHeld(3)) {
                    if (lastTapA + 500 < elapsedTime) {
                        lastTapA = elapsedTime;
                        wrongInput = true;
                    }
                } else if (keyHeld(12) || keyHeld(4)) {
                    if (lastTapB + 500 < elapsedTime) {
                        lastTapB = elapsedTime;
                        bossInput = true;
                    }
                }
            }
            // wrongInput lowers avatarFrame and bossInput raises it, always kept within 0 to 2.
            if (wrongInput) {
                if (avatarFrame > 0) {
                    avatarFrame--;
                }
            } else if (bossInput) {
                if (avatarFrame < 2) {
                    avatarFrame++;
                }
            }
            // A shake starts only when missCount2 has fallen below 12; setting it to 24 means 13
            // calls pass before another can start.
            if ((keyHeld(5) && !autoMode) || k7Special) {
                if (missCount2 < 12) {
                    shakeLevel = 3;
                    shakePhase = 0;
                    missCount2 = 24;
                    // Each sprite gets a new random phase offset, so the sprites shake out of
                    // step.
                    for (int i = 0; i < spriteCount; i = i + 1) {
                        int fixed = 0;
                        int rnd = ResourceLoader.randomInt(1, 5);
                        hitData[(i << 1) + 1] = rnd * (angleStep / 5);
                    }
                    if (isHitAt(0)) {
                        showMessage(22, 500);
                        bonusCounter2++;
                    } else {
                        showMessage(24, 500);
                    }
                }
            }
            if (((keyHeld(8) || keyHeld(1)) && !autoMode) || k8Special) {
                // A hit counts only if altActor has finished its last run; either way it is moved
                // and replayed.
                if (isHitAt(1) && altActor.isFinished()) {
                    showMessage(22, 500);
                    bonusCounter2++;
                } else {
                    showMessage(24, 500);
                }
                altActor.setPosition(screenWidth / 2, screenHeight2 / 4 - 11);
                altActor.setCurrentSound(2, 3);
            }
            // A finished altActor is hidden by setting no sound.
            if (altActor.isFinished()) {
                altActor.setCurrentSound(-1, -1);
            }
            // Each call the phase moves by angleStep / 2 and the level drops by one at every full
            // turn; once the countdown ends the shake stops.
            if (missCount2 > 0) {
                missCount2 = missCount2 - 1;
                shakePhase = shakePhase + angleStep / 2;
                if (shakePhase >= fullAngle) {
                    shakePhase = shakePhase % fullAngle;
                    shakeLevel = shakeLevel - 1;
                }
            } else {
                shakeLevel = 0;
                shakePhase = 0;
            }
            // The entries named by values 2 and 3 swing together around startY.
            int n = findEntry(getLevelValue(2));
            int n2 = findEntry(getLevelValue(3));
            int value = toFixed(startY) + sin(shakePhase) * shakeLevel;
            setEntryY(n, value);
            setEntryY(n2, value);
            for (int i = 0; i < spriteCount; i = i + 1) {
                int n3 = findEntry(spriteBase + i);
                // Each sprite swings around its rest y from hitData with its own phase offset.
                value = (shakePhase + hitData[(i << 1) + 1]) % fullAngle;
                setEntryY(n3, hitData[i << 1] + sin(value) * shakeLevel);
            }
            // Jitter only runs when no shake is active, so the two never write the same y in one
            // call.
            if (missCount2 <= 0) {
                for (int i = 0; i < animScript.length; i = i + 9) {
                    if (animScript[i + 6] == 1) {
                        value = fromFixed(getEntryY(i)) + (frameTicks % 2 == 0 ? 0 : -1);
                        setEntryY(i, toFixed(value));
                    }
                }
            }
            // Each time the countdown ends it reloads from dropInterval and raises paramA by one
            // on the entries from id value 6 over value 7 entries, never above 4.
            dropTimer = dropTimer - tickStep;
            if (dropTimer <= 0) {
                dropTimer = dropInterval;
                int followCount = getLevelValue(6);
                int followStart = getLevelValue(7);
                for (int i = followCount; i < followCount + followStart; i++) {
                    int n3 = findEntry(i);
                    int n4;
                    if ((n4 = getEntryParamA(n3)) < 4) {
                        setEntryParamA(n3, n4 + 1);
                    }
                }
            }
            // The HUD shows the share not missed, and updateTrack gets the time and avatarFrame.
            setHudValue(100 - getMissPercent());
            updateTrack(elapsedTime, avatarFrame);

        } else {
            // Same motion as the path in updateLevel, but it runs without a phase check and
            // resumes the timer when the last follower arrives.
            int i6 = pathIndex * 5;
            int wx = pathData[i6 + 1];
            int wy = pathData[i6 + 2];
            int tx = pathData[i6 + 3];
            int ty = pathData[i6 + 4];
            int nx, ny;
            int dist = abs(ty - wy);
            if (dist > 512) {
                nx = blend(wx, tx, 70);
                ny = blend(wy, ty, 70);
            } else {
                nx = tx;
                ny = ty;
                pathIndex++;
            }
            pathData[i6 + 1] = nx;
            pathData[i6 + 2] = ny;
            int wi = pathData[i6];
            setEntryX(wi, nx);
            setEntryY(wi, ny);
            if (pathIndex * 5 >= pathData.length) {
                isRewarded = true;
                resumeTimer();
            } else {
                overlayMode = 1;
            }
        }
        return false;
    }
}
