/**
 *
 * @brief 游戏引擎类
 */
public final class GameScreen extends GameCanvas
{
    /**
     * Not read by any method shown here.
     */
    private int[]                frameIds2 = { 222, 223, 224, 225, 226, 227, 228 };

    private int[]                animFrames = { 45, 46, 47, 48, 49, 50, 51, -1, 0 };

    private int[]                animSeqB = { 52, 53, 54, -1, 0 };

    private int                  pendingAction;

    private int                  selectedIndex = -1;

    private int[]                cellCodes;

    private int                  lastIndex = -1;

    private int                  rowCount;

    private int                  colCount;

    private int                  tickCount;

    private Cursor               cursorActor;

    private Cursor               boardLayer;

    private int[]                levelData2;

    private int                  scrollX2 = 0;

    private static int           counter;

    private int                  mode;

    private int                  levelIndex;

    private String               statusText = null;

    /**
     * Not read by any method shown here.
     */
    private int                  currentPos;

    private int[]                cellMap;

    private int                  elapsed;

    private int                  clockNow;

    private Sprite               arrowSprite;

    private int                  barIndex;

    private int                  missCount;

    private int                  pendingCount;

    private Sprite               bonusSprite;

    private boolean              finished5;

    private Sprite               arrowSprite2;

    /**
     * When true, updateFrame derives collisionMask from the cursor's position relative to the
     * target point, and onPointerPressed takes its actions from the segment and edge timeline
     * instead of from keys and taps.
     */
    private boolean              autoAim;

    /**
     * Set by updateFrame once frameCount equals 150, and by onPointerPressed once frameCount
     * reaches 210, in both cases only while autoAim is on.
     */
    private boolean              finished7;

    private int                  frameCount;

    /**
     *
     * @brief 方向掩码
     */
    private int                  collisionMask;

    private int                  difficulty;

    /**
     * Fixed-point cursor position; it is compared directly with bubbleStaticX and bubbleStaticY
     * and passed through fromFixed before any pixel hit test.
     */
    private int                  cursorX;

    private int                  cursorY;

    /**
     * When both velocityX and velocityZ are zero the cursor counts as idle: the item icon hides
     * and missCount2 gathers elapsed time; otherwise half of each is handed to a blob the cursor
     * has just left.
     */
    private int                  velocityX;

    private int                  velocityZ;

    private boolean              finished2;

    private String               hintText;

    private int[]                laneOffsets;

    /**
     *
     * @brief 节点数据，每个节点占 9 个元素
     */
    private int[]                cellData;

    /**
     *
     * @brief 节点链表的首个下标
     */
    private int                  firstRecord;

    private boolean[]            flags;

    private int                  bannerMode;

    private int                  missCount2;

    private int                  scaleBase;

    private Sprite               waveSprite;

    private Sprite               bossSprite;

    private Cursor               ballSprite;

    private Cursor               itemIcon;

    private Cursor               itemIcon2;

    private Cursor               bounceSprite;

    /**
     *
     * @brief 各节点的运动数据
     */
    private int[]                blobs;

    /**
     * Number of groups in blobs. Each group is four ints for level types 0, 2 and 3, and two ints
     * for type 1, so every loop over blobs must use the stride that matches the level type.
     */
    private int                  spriteCount;

    private int                  rowStart;

    private int                  hitIndex;

    /**
     * Half-axes, in pixels, of the ellipse around (jitterX, jitterY) that bounds blob movement in
     * updateFrame.
     */
    private int                  radiusX;

    private int                  radiusY;

    private int                  marginIndex;

    private int                  totalWidth;

    /**
     * For level types 0, 2 and 3 this is a threshold compared with clockNow, and half of it is the
     * blob linger limit. For type 1 it is a countdown reduced by elapsed and refilled from
     * cellWidth3.
     */
    private int                  delayCounter;

    private int                  cellWidth3;

    private int                  missLimit;

    /**
     * Centre, in pixels, of both the blob ellipse and the target area. resetPosition converts it
     * to fixed point before adding its random offset.
     */
    private int                  jitterX;

    private int                  jitterY;

    /**
     * Multipliers that resetPosition applies to its random radius, giving the half-axes of the
     * ellipse on which new target points are placed.
     */
    private int                  spreadX;

    private int                  spreadY;

    private int                  originX;

    private int                  originY;

    /**
     * Amplitude and phase of the wobble applied in onPointerPressed. The amplitude drops by one
     * each time the phase wraps past phasePeriod.
     */
    private int                  shakeLevel;

    private int                  shakePhase;

    private int                  lastCount;

    /**
     * clockNow value at the last up or down step. While the key is held, another step is taken
     * once more than 500 has passed since this value.
     */
    private int                  upTime;

    private int                  downTime;

    private int                  exitCell;

    private int                  bonusX;

    private int                  bonusY;

    private int                  tailX;

    private int                  tailY;

    private int                  tailFrame;

    private int                  hitMargin;

    private int                  pathIndex;

    /**
     *
     * @brief 路径数据，每项 5 个值：节点、当前 X、当前 Y、目标 X、目标 Y
     */
    private int[]                pathSteps;

    /**
     * False while the intro items are still sliding along pathSteps. Both per-frame methods do
     * only that sliding until it becomes true.
     */
    private boolean              hasTarget;

    private boolean              hasBonus2;

    private Cursor               hitEffect;

    private int                  levelSelect;

    private int[][]              enemySpawnTable;

    private int[][]              bossSpawnTable;

    /**
     * Static fixed-point position of the current target point, so every instance shares one value.
     * resetPosition writes it, and updateFrame tests the cursor and the blobs against it.
     */
    private static int           bubbleStaticX = 0;

    private static int           bubbleStaticY = 0;

    /**
     * Holds the previous frame's inside result, so insideMillis only grows across consecutive
     * frames in which the cursor stays inside the target.
     */
    private boolean              finished2Flag;

    /**
     * True while a target point is shown and being timed. False during the pause after the cursor
     * has held it for a full second.
     */
    private boolean              hasShape;

    /**
     * insideMillis counts the unbroken time inside the target. endTime counts the time since the
     * target appeared, or since it was hidden while hasShape is false.
     */
    private long                 insideMillis;

    private long                 endTime;

    private int                  animStep;

    private int                  cursorFrame3;

    /**
     * Read in pairs of value and duration. onPointerPressed keeps a running tick sum over these
     * pairs in accumTicks and starts each scan at segmentIndex, so segments already passed are
     * never scanned again.
     */
    private int[]                segmentData;

    /**
     * Four ints per entry: kind, scaled start, scaled length and -1, built by setupLevel from
     * triples in bossSpawnTable.
     */
    private int[]                edgeData;

    private int                  scrollPos2;

    private int                  baseSpeed;

    private int                  maxSpeed2;

    private int                  missedCount;

    private int                  lastBar;

    private int                  accumTicks;

    private int                  segmentIndex;

    private int[]                itemKinds;

    private static int           lastAccum;

    /**
     * Static width derived in setupLevel as 1500 times baseSpeed divided by maxSpeed2.
     */
    private static int           markWidth;

    private static int[]         frameMap;

    /**
     * A value other than -1 in releaseX marks a pending touch release. Each per-frame method ends
     * its handling of that touch by calling clearTouch.
     */
    private static int           releaseX;

    private static int           releaseY;

    /**
     * A drag in progress (dragX not -1) switches on aimMode unless autoAim is active; a release
     * switches it off.
     */
    private static int           dragX;

    private boolean              aimMode;

    private int                  screenWidth;

    private int                  screenHeight;

    /**
     *
     * @brief 精灵表
     */
    private static Sprite[]      sprites;

    /**
     * @函数名 setupLevel
     * @brief  初始化当前关卡的游戏数据
     * @param levelType 闯关类型
     */
    private void setupLevel(int levelType)
    {
        // readByte(93, difficulty, 0) sets how fast a blob's linger timer grows: updateFrame adds
        // elapsed times scaleBase divided by 2 on each frame.
        scaleBase = readByte(93, difficulty, 0);

        originX = getTile(0);
        originY = getTile(1);

        // The ball starts at the level origin read from tiles 0 and 1. Level type 2 plays
        // animation 1, and every other type plays animation 0.
        ballSprite = new Cursor(sprites[32], originX, originY);

        if (levelType == 2)
        {
            ballSprite.setAnimation(1, -1);
        }
        else
        {
            ballSprite.setAnimation(0, -1);
        }

        // The row is picked from the range random gives for 0 and enemySpawnTable.length. Only
        // type 1 uses it, and it indexes both enemySpawnTable and bossSpawnTable, so
        // bossSpawnTable needs at least as many rows.
        levelSelect = GameCanvas.random(0, enemySpawnTable.length);

        int[] address = null;

        switch (levelType)
        {
        // Types 0, 2 and 3 share this setup. Type 3 skips the first spawnRow call, and type 2 also
        // creates bounceSprite.
        case 0:
        case 2:
        case 3:

            jitterX = getTile(2);
            jitterY = getTile(3);
            spreadX = getTile(4);
            spreadY = getTile(5);

            radiusX = getTile(14);
            radiusY = getTile(15);

            // Tile 21 may be absent. Any exception while reading it falls back to index 0, so
            // Tables.margins must have at least one entry.
            try
            {
                marginIndex = getTile(21);
            }
            catch (Exception ve)
            {
                marginIndex = 0;
            }

            hitMargin = Tables.margins[marginIndex];

            // Four tile values are scaled by 1000. For example, tile 7 holding 5 gives a
            // delayCounter of 5000, which updateFrame compares with clockNow.
            totalWidth = readByte(98, difficulty, 0) * 1000;
            delayCounter = getTile(7) * 1000;
            cellWidth3 = getTile(8) * 1000;
            missLimit = getTile(9) * 1000;

            waveSprite = sprites[getTile(11)];

            // The item icon is hidden at first (animation -1). updateFrame switches it to the tile
            // 16 animation whenever the cursor velocity is non-zero.
            itemIcon = new Cursor();
            itemIcon.setSprite(waveSprite);
            itemIcon.setAnimation(-1, -1);

            itemIcon2 = new Cursor();
            itemIcon2.setSprite(sprites[31]);
            itemIcon2.setAnimation(0, -1);

            hitIndex = -1;

            // Four ints per sprite: X step, Y step, linger timer, and in slot 3 the node id that
            // updateFrame reads.
            spriteCount = getTile(10);
            blobs = new int[spriteCount << 2];

            if (levelType != 3)
            {
                spawnRow(getTile(11), getTile(12), getTile(13), 0, spriteCount);
            }

            // The origin is converted to fixed point before it is passed to init together with the
            // other parameters.
            int h_x = GameCanvas.toFixed(originX);
            int h_y = GameCanvas.toFixed(originY);

            init(h_x, h_y, 512, 512, 512, 512);

            setCollisionRegion(true, jitterX, jitterY, spreadX, spreadY);
            initParticles(true, 16, jitterX, jitterY, spreadX, spreadY);
            initBaseSprite();

            startCountdown(totalWidth);

            initState(0, 0, -1);
            resetPosition();

            insideMillis = 0L;
            endTime = 0L;

            int item_count = 0;
            int address_id = 0;

            // Tiles 22 and 23 are optional and give how many intro items slide in and the first
            // node id. If either read throws, both fall back to 0 and no slide is set up.
            try
            {
                item_count = getTile(22);
                address_id = getTile(23);
            }
            catch (Exception ve)
            {
                item_count = 0;
                address_id = 0;
            }

            // hasBonus2 records whether both bonus tiles 24 and 25 could be read; updateFrame only
            // touches the bonus node when it is true.
            try
            {
                bonusX = getTile(24);
                bonusY = getTile(25);
                hasBonus2 = true;
            }
            catch (Exception ve)
            {
                hasBonus2 = false;
            }

            if (levelType == 2)
            {
                // If any of tiles 26 to 28 is missing, the bounce sprite uses position (125, 138)
                // and frame 0.
                try
                {
                    tailX = getTile(26);
                    tailY = getTile(27);
                    tailFrame = getTile(28);
                }
                catch (Exception ve)
                {
                    tailX = 125;
                    tailY = 138;
                    tailFrame = 0;
                }

                bounceSprite = new Cursor(sprites[85], tailX, tailY);
                bounceSprite.setAnimation(tailFrame, -1);
            }

            // With no intro items, the intro phase is skipped: hasTarget is true from the start
            // and pathSteps stays null.
            if (item_count <= 0)
            {
                hasTarget = true;
                pathIndex = -1;
                pathSteps = null;
                break;
            }

            hasTarget = false;
            pathIndex = 0;
            // Five ints per item: node id, current X, current Y, target X and target Y. The target
            // is the node's own position.
            pathSteps = new int[item_count * 5];

            int[] arrayEx = new int[4];

            for (int item_id = 0; item_id < item_count; item_id++)
            {
                int itemIndex = findNode(address_id + item_id);
                int itemPictId = getNodeType(itemIndex);
                int itemPictPosX = getNodeX(itemIndex);
                int itemPictPosY = getNodeY(itemIndex);
                int itemPictStartFrame = getNodeImage(itemIndex);

                // Items are given trigger 1 while they slide in. updateFrame switches every one of
                // them to trigger 4 once the last item arrives.
                setNodeTrigger(itemIndex, 1);

                Sprite itemPict = sprites[itemPictId];
                // The frame's bounds are taken at position 0,0. Negating arrayEx[3] places the
                // item so that edge sits at Y 0, and the item then moves down to its real Y.
                itemPict.getFrameBounds(arrayEx, itemPictStartFrame, 0, 0, 0);

                // X starts at the final X, so only the Y gap closes during the slide.
                int endX = itemPictPosX;
                int endY = GameCanvas.toFixed(0 - arrayEx[3]);

                int offset = item_id * 5;

                pathSteps[offset] = itemIndex;
                pathSteps[offset + 1] = endX;
                pathSteps[offset + 2] = endY;
                pathSteps[offset + 3] = itemPictPosX;
                pathSteps[offset + 4] = itemPictPosY;

                setNodeX(itemIndex, endX);
                setNodeY(itemIndex, endY);
            }
            break;
        case 1:
            int[] kinds = new int[] { 34, 8, 34, 9, 34, 32, 34, 33, 34, 34 };
            frameMap = new int[] { 34, 32, 34, 33, 34, 34, 24, 7, 24, 8 };

            // Each spawn-table row supplies the segment data (address) and the edge triples
            // (edges) for this type 1 level.
            address = enemySpawnTable[levelSelect];
            int[] edges = bossSpawnTable[levelSelect];

            buildSegments(address);

            // Every triple of kind, start and length becomes four ints with both positions passed
            // through scaleTicks and -1 in the last slot. For example, six values in edges give
            // two entries and an edgeData of length 8.
            edgeData = new int[(edges.length / 3) << 2];

            for (int j = 0; j < (edges.length / 3); j++)
            {
                int offset = j * 3;
                int n = j << 2;

                int m_position1 = edges[offset + 1];
                int m_position2 = edges[offset + 2];

                edgeData[n]     = edges[offset];
                edgeData[n + 1] = this.scaleTicks(m_position1);
                edgeData[n + 2] = this.scaleTicks(m_position2);
                edgeData[n + 3] = -1;
            }

            this.itemKinds = kinds;

            // maxSpeed2 must not be zero here. For example, baseSpeed 100 and maxSpeed2 3000 give
            // a markWidth of 50.
            markWidth = (1500 * baseSpeed) / maxSpeed2;
            startCountdown(maxSpeed2);

            bossSprite = sprites[24];

            lastCount = 0;
            initState(0, 0, -1);

            shakeLevel = 0;
            shakePhase = 0;
            missCount2 = 0;
            missedCount = 0;

            spriteCount = getTile(4);
            rowStart = getTile(5);

            // Type 1 uses two ints per sprite: the node's resting Y, and a phase offset that is a
            // random multiple of phaseStep / 5. The offsets make the row wobble out of step.
            blobs = new int[spriteCount << 1];

            for (int b_x = 0; b_x < spriteCount; b_x++)
            {
                int c_id = findNode(rowStart + b_x);
                int rd = GameCanvas.random(1, 5);

                int offset = b_x << 1;

                blobs[offset]     = getNodeY(c_id);
                blobs[offset + 1] = rd * (GameCanvas.phaseStep / 5);
            }

            // A quarter of the summed second column becomes the period for advancing node frames.
            // For example, a sum of 8000 gives a cellWidth3 and a starting delayCounter of 2000.
            totalWidth = sumSecondColumn(address);

            cellWidth3 = totalWidth / 4;
            delayCounter = cellWidth3;

            resetTimeout(-1);

            int _alen = getTile(8);
            int _astart = getTile(9);

            // Tiles 8 and 9 give the intro items for type 1, laid out in pathSteps exactly as for
            // the other types. Here the target X is the node's current X.
            if (_alen <= 0)
            {
                hasTarget = true;
                pathIndex = -1;
                pathSteps = null;
            }
            else
            {
                hasTarget = false;
                pathIndex = 0;

                pathSteps = new int[_alen * 5];
                arrayEx = new int[4];

                for (int v = 0; v < _alen; v++)
                {
                    int nodeIndex = findNode(_astart + v);
                    int nodeType = getNodeType(nodeIndex);

                    int endX = getNodeX(nodeIndex);
                    int posY = getNodeY(nodeIndex);
                    int img = getNodeImage(nodeIndex);

                    Sprite sprite = sprites[nodeType];
                    sprite.getFrameBounds(arrayEx, img, 0, 0, 0);

                    int endY = GameCanvas.toFixed(0 - arrayEx[3]);

                    int offset = v * 5;

                    pathSteps[offset]     = nodeIndex;
                    pathSteps[offset + 1] = endX;
                    pathSteps[offset + 2] = endY;
                    pathSteps[offset + 3] = endX;
                    pathSteps[offset + 4] = posY;

                    setNodeX(nodeIndex, endX);
                    setNodeY(nodeIndex, endY);
                }
            }

            // The hit effect uses the sprite named by tile 10 and stays hidden (animation -1)
            // until a hit replays it.
            hitEffect = new Cursor();

            int picPosX = 0;
            int v = getTile(10);

            hitEffect.setSprite(sprites[v]);
            hitEffect.setAnimation(-1, -1);
            break;
        default:
            break;
        }
    }

    /**
     * @函数名 updateFrame
     * @brief  处理每一帧的逻辑更新
     * @return isCountdownDone 为真时返回 true，否则 false
     */
    private boolean updateFrame()
    {
        // Intro phase: while items still slide in and getCount reports 3, only mode 2 makes
        // progress. Each call moves only the item at pathIndex.
        if (!hasTarget && getCount(levelIndex) == 3)
        {
            if (mode != 2) return false;

            int offset = pathIndex * 5;

            int currentPosX = pathSteps[offset + 1];
            int currentPosY = pathSteps[offset + 2];

            int targetPosX = pathSteps[offset + 3];
            int targetPosY = pathSteps[offset + 4];

            int diffY = targetPosY - currentPosY;

            diffY = GameCanvas.abs(diffY);

            // Each call moves the item a step toward its target through interpolate, until the
            // vertical gap is 512 fixed units or less; then it snaps to the target and the next
            // item begins. Only Y is tested, because X already equals the target.
            if (diffY > 512)
            {
                currentPosX = interpolate(currentPosX, targetPosX, 70);
                currentPosY = interpolate(currentPosY, targetPosY, 70);
            }
            else
            {
                currentPosX = targetPosX;
                currentPosY = targetPosY;

                pathIndex++;
            }

            pathSteps[offset + 1] = currentPosX;
            pathSteps[offset + 2] = currentPosY;

            int id = pathSteps[offset];

            setNodeX(id, currentPosX);
            setNodeY(id, currentPosY);

            offset = pathIndex * 5;

            // Once every item has arrived, they all get trigger 4, an exit node is added and the
            // row is spawned from tiles 11 to 13.
            if (offset >= pathSteps.length)
            {
                hasTarget = true;

                int p_cnt = getTile(22);
                int p_sid = getTile(23);

                for (int i = 0; i < p_cnt; i++)
                {
                    int i_id = findNode(p_sid + i);

                    setNodeTrigger(i_id, 4);
                }

                exitCell = addPlayerNode(122, 159, 33, 0, 0, 0);

                spawnRow(getTile(11), getTile(12), getTile(13), 0, spriteCount);
            }
            else
            {
                bannerMode = 1;
            }
            return false;
        }

        // 方向计算
        if (autoAim)
        {
            if (frameCount == 150)
            {
                finished7 = true;
            }

            // Bits say where the target lies: 8 to the right, 4 to the left, 2 below, 1 above. An
            // equal X clears the mask before the Y bits are added, and an equal Y keeps only the X
            // bits. For example, a cursor to the left of and above the target gives 10.
            collisionMask = 0;

            if (cursorX < bubbleStaticX)
            {
                collisionMask |= 8;
            }
            else if (cursorX > bubbleStaticX)
            {
                collisionMask |= 4;
            }
            else
            {
                collisionMask = 0;
            }

            if (cursorY < bubbleStaticY)
            {
                collisionMask |= 2;
            }
            else if (cursorY > bubbleStaticY)
            {
                collisionMask |= 1;
            }
            else
            {
                collisionMask &= 12;
            }

        }

        if (releaseX != -1)
        {
            clearTouch();
            aimMode = false;
        }

        if (dragX != -1 && !autoAim)
        {
            aimMode = true;
        }

        updateMovement(true);

        // The target's bounds come from frame 0 of sprite 88 placed at the target's pixel
        // position.
        if (hasShape)
        {
            int[] array = new int[4];
            int image = 0;
            int l_x = GameCanvas.fromFixed(bubbleStaticX);
            int l_y = GameCanvas.fromFixed(bubbleStaticY);
            Sprite picture = sprites[88];

            picture.getFrameBounds(array, image, l_x, l_y, 0);

            boolean flag = containsPoint(array, GameCanvas.fromFixed(cursorX), GameCanvas.fromFixed(cursorY));

            endTime += GameCanvas.frameMillis;

            // Time inside counts only if the cursor was also inside on the previous frame, so a
            // single frame inside never adds time.
            if (finished2Flag && flag)
            {
                insideMillis += GameCanvas.frameMillis;
            }
            else
            {
                insideMillis = 0L;
            }

            // After a full second inside, missCount rises and message 22 is shown from the third
            // time on, message 23 before that. The target is then hidden, and because endTime is
            // reset the 3000 check below cannot fire on the same frame.
            if (insideMillis >= 1000L)
            {
                missCount++;

                if (missCount > 2)
                {
                    showMessage(22, 500);
                }
                else
                {
                    showMessage(23, 500);
                }

                setOffset(GameCanvas.fromFixed(cursorX), GameCanvas.fromFixed(cursorY));

                hasShape = false;
                endTime = 0L;
            }

            // A target left untouched for 3 seconds shows message 16, clears missCount and moves
            // to a new random point.
            if (endTime >= 3000L)
            {
                showMessage(16, 500);

                setOffset(GameCanvas.fromFixed(cursorX), GameCanvas.fromFixed(cursorY));

                missCount = 0;

                resetPosition();
            }

            finished2Flag = flag;
        }
        else
        {
            // While hidden, endTime keeps counting until it passes 1000, and then a new target
            // appears. For example, with frameMillis of 50 the target returns on the 22nd frame
            // after it was hidden.
            if (endTime <= 1000L)
            {
                endTime += GameCanvas.frameMillis;
            }
            else
            {
                resetPosition();
                hasShape = true;
            }
        }

        int percent = computeScorePercent();
        updateText(percent);

        if (velocityX == 0 && velocityZ == 0)
        {
            itemIcon.setAnimation(-1, -1);
        }
        else
        {
            int v = getTile(16);
            itemIcon.setAnimation(v, -1);
        }

        // Particles and the bonus node frame update only once clockNow has reached delayCounter
        // and the score is at least 75 percent.
        if (clockNow >= delayCounter)
        {
            percent = computeScorePercent();

            if (percent >= 75)
            {
                updateParticles();

                if (hasBonus2)
                {
                    int i_id = findNode(bonusX);
                    setNodeFrame(i_id, bonusY);
                }
            }
        }

        // The countdown is checked before any blob updates, so the frame on which it finishes
        // moves nothing.
        if (isCountdownDone())
        {
            return true;
        }

        if (velocityX == 0 && velocityZ == 0)
        {
            missCount2 += elapsed;
        }
        else
        {
            missCount2 = 0;
        }

        // Each blob whose frame centre lies inside the target but not under the cursor builds up
        // linger time. Any other blob resets its timer and becomes highlightId, so the last such
        // blob in the array wins.
        int highlightId = -1;
        int[] boundsA = new int[4];
        int[] boundsB = new int[4];
        int imgClipped = 0;
        int type = 88;
        Sprite spriteA = sprites[type];

        spriteA.getFrameBounds(boundsB, imgClipped, GameCanvas.fromFixed(bubbleStaticX), GameCanvas.fromFixed(bubbleStaticY), 0);

        int itemKind = getCount(levelIndex);

        for (int idx = 0; idx < spriteCount << 2; idx += 4)
        {
            int id  = blobs[idx + 3];

            int posX  = getNodeX(id);
            int posY  = getNodeY(id);

            int pictId  = getNodeType(id);
            int imgClip = getNodeImage(id);

            int realX = GameCanvas.fromFixed(cursorX);
            int realY = GameCanvas.fromFixed(cursorY);

            Sprite sprite = sprites[pictId];
            sprite.getFrameBounds(boundsA, imgClip, GameCanvas.fromFixed(posX), GameCanvas.fromFixed(posY), 0);

            // The >> binds after the +, so each argument is the midpoint of the bounds.
            if (!containsPoint(boundsA, realX, realY) && containsPoint(boundsB, boundsA[0] + boundsA[2] >> 1, boundsA[1] + boundsA[3] >> 1))
            {
                if (hasShape)
                {
                    blobs[idx + 2] += (elapsed * scaleBase) / 2;
                }
            }
            else
            {
                highlightId = idx;
                blobs[idx + 2] = 0;
            }

        }

        if (itemKind == 2)
        {
            // cellData is a list of 9-int records linked through slot 8 and ended by -1. Each
            // active record (slot 6 is 1) under the cursor jumps a random -1, 0 or 1 quarter unit
            // on each axis.
            for (int k = firstRecord; k != -1; k = cellData[k + 8])
            {
                int status = cellData[k + 6];

                if (status != 1) continue;

                int nodeX = cellData[k + 1];
                int nodeY = cellData[k + 2];
                int nodeType = cellData[k + 3];
                int nodeImage = cellData[k + 4];

                Sprite sp = sprites[nodeType];
                sp.getFrameBounds(boundsA, nodeImage, GameCanvas.fromFixed(nodeX), GameCanvas.fromFixed(nodeY), 0);

                if (containsPoint(boundsA, GameCanvas.fromFixed(cursorX), GameCanvas.fromFixed(cursorY)))
                {
                    int randX = GameCanvas.random(-1, 2);
                    int randY = GameCanvas.random(-1, 2);

                    cellData[k + 1] += (randX * GameCanvas.unitSize) / 4;
                    cellData[k + 2] += (randY * GameCanvas.unitSize) / 4;
                }
            }
        }

        // When the cursor moves off one blob, the blob it left receives half the cursor velocity
        // as a push. hitIndex holds an offset into blobs, not a node id.
        if (hitIndex != -1 && hitIndex != highlightId)
        {
            blobs[hitIndex]     = velocityX >> 1;
            blobs[hitIndex + 1] = velocityZ >> 1;
        }

        hitIndex = highlightId;
        // The column from computeColumn (0 to 3) selects the deceleration from tiles 17 to 20. Any
        // other value uses tile 20.
        int targetScreen = computeColumn();

        int sT = 0;

        switch (targetScreen)
        {
        case 0 :
            sT = getTile(17);
            break;
        case 1 :
            sT = getTile(18);
            break;
        case 2 :
            sT = getTile(19);
            break;
        case 3 :
            sT = getTile(20);
            break;
        default :
            sT = getTile(20);
            break;
        }

        for (int h = 0; h < spriteCount << 2; h += 4)
        {
            int id = blobs[h + 3];

            int posX = getNodeX(id);
            int posY = getNodeY(id);
            int cTarget = getNodeFrame(id);

            // A blob's frame is only ever raised toward the column, and only while the column is
            // below 4.
            if (cTarget < targetScreen && targetScreen < 4)
            {
                cTarget = targetScreen;
            }

            // Once a blob lingers for half of delayCounter, its frame goes to 4, or to 5 if it was
            // already at 4 or more, and the timer restarts.
            if (blobs[h + 2] >= delayCounter / 2)
            {
                if (cTarget < 4)
                {
                    cTarget = 4;
                }
                else
                {
                    cTarget = 5;
                }

                blobs[h + 2] = 0;
            }

            setNodeFrame(id, cTarget);

            int gx = blobs[h];
            int gy = blobs[h + 1];

            if (gx == 0 && gy == 0) continue;

            int nGx = posX + gx;
            int nGy = posY + gy;

            // The distance squared from the ellipse centre is compared with the squared ellipse
            // radius at the same angle. For example, with radiusX 40 and the blob at dx 45 on the
            // axis, 2025 >= 1600 and the step reverses. The move itself is still applied on that
            // frame.
            int dx = GameCanvas.fromFixed(nGx) - jitterX;
            int dy = GameCanvas.fromFixed(nGy) - jitterY;

            int dist = dx * dx + dy * dy;
            int angle = GameCanvas.angle(dx, -dy);
            int edgeX = GameCanvas.fromFixed(radiusX * GameCanvas.cos(angle));
            int edgeY = GameCanvas.fromFixed(radiusY * GameCanvas.sin(angle));

            int hurt = edgeX * edgeX + edgeY * edgeY;

            // 超出椭圆边界时反向
            if (dist >= hurt)
            {
                gx = -gx;
                gy = -gy;
            }

            setNodeX(id, nGx);
            setNodeY(id, nGy);

            gx = decelerate(gx, sT);
            gy = decelerate(gy, sT);

            blobs[h]     = gx;
            blobs[h + 1] = gy;
        }

        // Each active record is moved down one pixel on even frameTick values and up one on odd
        // ones, so it shakes in place.
        for (int z = 0; z < cellData.length; z += 9)
        {
            if (cellData[z + 6] != 1) continue;

            int posY = getNodeY(z);
            posY = GameCanvas.fromFixed(posY);

            int newPosY = 0;

            if (GameCanvas.frameTick % 2 == 0)
            {
                newPosY = 1;
            }
            else
            {
                newPosY = -1;
            }

            newPosY += posY;

            newPosY = GameCanvas.toFixed(newPosY);

            setNodeY(z, newPosY);
        }

        return false;
    }

    /**
     * @函数名 resetPosition
     * @brief  将目标点重置到新的随机位置
     */
    private void resetPosition()
    {
        // A random multiple of 64 scales the spread half-axes, and a random angle places the point
        // on that ellipse around the fixed-point centre.
        int scale = GameCanvas.random(1, 3);
        int radius = scale << 6;
        int angle = GameCanvas.random(0, 360);
        int rx = spreadX * radius;
        int ry = spreadY * radius;
        int cosA = GameCanvas.cos(angle);
        int sinA = GameCanvas.sin(angle);
        // The half-axes times cos or sin are fixed-point products, so fromFixed scales them back
        // before the fixed-point centre is added.
        int fx = rx * cosA;
        int fy = ry * sinA;
        int px = GameCanvas.fromFixed(fx);
        int py = GameCanvas.fromFixed(fy);
        px += GameCanvas.toFixed(jitterX);
        py += GameCanvas.toFixed(jitterY);
        bubbleStaticX = px;
        bubbleStaticY = py;
        insideMillis = 0L;
        endTime = 0L;
        hasShape = true;
    }

    /**
     * @函数名 onPointerPressed
     * @brief  处理序列关卡的每帧逻辑更新
     * @return isCountdownDone 为真时返回 true，否则 false
     */
    private boolean onPointerPressed()
    {
        int k;
        int xStart;
        int yStart;
        int station;
        int stationBox;
        int sourceIndex;
        int targetIndex;
        int type;
        int startX;
        int startY;
        int startStation;
        // Same intro slide as in updateFrame, without the mode check. Here station holds X, xStart
        // the current Y, yStart the target X and endX the target Y. When the last item arrives,
        // the countdown stops.
        if (!hasTarget)
        {
            stationBox = pathIndex * 5;
            station = pathSteps[stationBox + 1];

            xStart = pathSteps[stationBox + 2];
            yStart = pathSteps[stationBox + 3];

            int endX = pathSteps[stationBox + 4];
            int endY = endX - xStart;

            endY = GameCanvas.abs(endY);

            if (endY > 512)
            {
                station = interpolate(station, yStart, 70);
                startStation = interpolate(xStart, endX, 70);
            }
            else
            {
                station = yStart;
                startStation = endX;

                pathIndex++;
            }

            pathSteps[stationBox + 1] = station;
            pathSteps[stationBox + 2] = startStation;

            sourceIndex = pathSteps[stationBox];

            setNodeX(sourceIndex, station);
            setNodeY(sourceIndex, startStation);

            stationBox = pathIndex * 5;

            if (stationBox >= pathSteps.length)
            {
                hasTarget = true;
                stopCountdown();
            }
            else
            {
                bannerMode = 1;
            }

            return false;
        }

        if (isCountdownDone()) return true;

        // yStart: 升一级, station: 降一级, stationBox: 触发晃动, startStation: 触发命中
        yStart = 0;
        station = 0;
        stationBox = 0;
        startStation = 0;

        if (autoAim)
        {
            type = 210;

            if (frameCount >= type)
            {
                finished7 = true;
            }

            // lastBar and clockNow are both turned into ticks with baseSpeed / maxSpeed2, and
            // every tick from the one after lastBar up to the current tick is processed. For
            // example, with 4 / 1000, lastBar 500 and clockNow 1000, ticks 3 and 4 are processed.
            sourceIndex = lastBar;
            sourceIndex = (baseSpeed * sourceIndex) / maxSpeed2;
            sourceIndex++;

            targetIndex = clockNow;
            targetIndex = (baseSpeed * targetIndex) / maxSpeed2;
            scrollPos2 = targetIndex;

            int k1 = sourceIndex;
            int k2 = targetIndex;

            for (k = k1; k <= k2; k++)
            {
                int found = -1;
                int total = accumTicks;

                // The running sum moves the saved cursor past each segment that ends at or before
                // tick k. For example, durations 3 and 5 from a sum of 0 find the second segment
                // for k = 4 and leave segmentIndex on it.
                for (int k1n = segmentIndex; k1n < segmentData.length; k1n += 2)
                {
                    int duration = segmentData[k1n + 1];

                    total += duration;

                    if (k < total)
                    {
                        found = segmentData[k1n];
                        break;
                    }
                    else
                    {
                        segmentIndex = k1n + 2;
                        accumTicks = total;
                        lastAccum = accumTicks;
                    }

                }

                if (found == -1 && segmentIndex < segmentData.length)
                {
                    if (animStep > segmentData[segmentIndex + 2])
                    {
                        station = 1;
                    }

                    if (animStep < segmentData[segmentIndex + 2])
                    {
                        yStart = 1;
                    }

                }

                // An edge is active when the current tick lies within start to start + length,
                // both ends included. Kind 0 requests a shake and kind 1 a hit.
                for (int m = 0; m < edgeData.length; m += 4)
                {
                    int m_start = edgeData[m + 1];
                    int m_dist = edgeData[m + 2];

                    if (scrollPos2 >= m_start && scrollPos2 <= (m_start + m_dist))
                    {
                        if (0 == edgeData[m])
                        {
                            stationBox = 1;
                        }

                        if (1 == edgeData[m])
                        {
                            startStation = 1;
                        }

                    }

                }

            }

        }
        else
        {
            // A tap in this strip sets the level directly. With 57 as the divisor the result stays
            // between 0 and 2; for example, a tap at x 173 gives 3 * 19 / 57 = 1.
            if (pointInRect(releaseX, releaseY, 154, 232, 56, 27))
            {
                lastCount = 3 * (releaseX - 154) / 57;
            }

            // Keys 10 and 3 step down a level, keys 12 and 4 step up, and the press time is stored
            // so that holding the key repeats the step.
            if (GameCanvas.isKeyPressed(10) || GameCanvas.isKeyPressed(3))
            {
                upTime = clockNow;
                station = 1;
            }
            else if (GameCanvas.isKeyPressed(12) || GameCanvas.isKeyPressed(4))
            {
                downTime = clockNow;
                yStart = 1;
            }

            // 按住时每 500 毫秒重复一次
            if (GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(3))
            {
                type = upTime + 500;

                if (type < clockNow)
                {
                    upTime = clockNow;
                    station = 1;
                }

            }
            else if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(4))
            {
                type = downTime + 500;

                if (type < clockNow)
                {
                    downTime = clockNow;
                    yStart = 1;
                }

            }

        }

        // lastCount stays within 0 to 2. If both a down and an up step are requested, only the
        // down step is applied.
        if (station != 0)
        {
            if (lastCount > 0)
            {
                lastCount--;
            }

        }
        else if (yStart != 0)
        {
            if (lastCount < 2)
            {
                lastCount++;
            }

        }

        boolean dragActive = false;
        boolean btnDown = false;

        // The shake comes from key 5 or a tap in the middle rectangle when not in autoAim, or from
        // a kind 0 edge; the && binds before the ||.
        dragActive =
                GameCanvas.isKeyDown(5) || pointInRect(releaseX, releaseY, 79, 106, 92, 71);

        if (dragActive && !autoAim || stationBox != 0)
        {
            // A new shake can start only once the previous one has fewer than 12 frames left.
            // Starting one sets 24 frames at amplitude 4 with fresh random phases, and shaking
            // while isOnItem(0) counts a miss.
            if (missCount2 < 12)
            {
                shakeLevel = 4;
                shakePhase = 0;
                missCount2 = 24;

                for (int l = 0; l < spriteCount; l++)
                {
                    type = 0;
                    startX = GameCanvas.random(1, 5);
                    blobs[(l << 1) + 1] = startX * (GameCanvas.phaseStep / 5);
                }

                if (isOnItem(0))
                {
                    showMessage(22, 500);
                    missedCount++;
                }

            }

        }

        btnDown = GameCanvas.isKeyDown(8) || GameCanvas.isKeyDown(1) || pointInRect(releaseX, releaseY, 79, 18, 92, 72);

        // A hit penalizes isOnItem(1) only when the previous hit effect has finished. The effect
        // is then replayed at the horizontal centre, 15 pixels above a quarter of the screen
        // height.
        if (btnDown && !autoAim || startStation != 0)
        {
            if (isOnItem(1))
            {
                if (hitEffect.isFinished())
                {
                    showMessage(22, 500);
                    missedCount++;
                }
            }

            type = screenWidth / 2;
            startX = screenHeight / 4 - 15;

            hitEffect.setPosition(type, startX);
            hitEffect.setAnimation(2, 3);
        }

        if (hitEffect.isFinished())
        {
            hitEffect.setAnimation(-1, -1);
        }

        if (releaseX != -1)
        {
            clearTouch();
        }

        // missCount2 counts the shake frames down. Each frame advances the phase by half a
        // phaseStep, and every full period lowers the amplitude by one.
        if (missCount2 > 0)
        {
            missCount2--;

            shakePhase += GameCanvas.phaseStep / 2;

            if (shakePhase >= GameCanvas.phasePeriod)
            {
                shakePhase %= GameCanvas.phasePeriod;
                shakeLevel--;
            }

        }
        else
        {
            shakeLevel = 0;
            shakePhase = 0;
        }

        // The two nodes named by tiles 2 and 3 move together to the origin Y plus sin(phase) times
        // the amplitude.
        int phase = shakePhase;
        int amplitude = shakeLevel;
        sourceIndex = getTile(2);
        targetIndex = getTile(3);

        int val1 = findNode(sourceIndex);
        int val2 = findNode(targetIndex);

        int shiftY = GameCanvas.toFixed(originY) + GameCanvas.sin(phase) * amplitude;

        setNodeY(val1, shiftY);
        setNodeY(val2, shiftY);

        // Each row node moves about its resting Y, using its own phase offset added to the shared
        // phase, so the row ripples instead of moving as one.
        for (k = 0; k < spriteCount; k++)
        {
            station = findNode(rowStart + k);

            type = k << 1;

            startX = blobs[type + 1];

            startX += phase;
            startX %= GameCanvas.phasePeriod;

            startY = blobs[type];

            startStation = GameCanvas.sin(startX) * amplitude;
            startStation += startY;

            setNodeY(station, startStation);
        }

        // While nothing shakes, each active record is moved down one pixel on even frameTick values
        // and up one on odd ones, so it shakes in place.
        if (missCount2 <= 0)
        {
            for (int z = 0; z < cellData.length; z += 9)
            {
                if (cellData[z + 6] != 1) continue;

                xStart = getNodeY(z);
                xStart = GameCanvas.fromFixed(xStart);

                if (GameCanvas.frameTick % 2 == 0)
                {
                    yStart = 1;
                }
                else
                {
                    yStart = -1;
                }

                yStart += xStart;

                xStart = GameCanvas.toFixed(yStart);

                setNodeY(z, xStart);
            }

        }

        // On expiry the counter refills from cellWidth3 and the frame of every node from tile 6
        // onward, tile 7 of them, rises by one up to 4. For example, with 2000 and an elapsed of
        // 50, this happens every 40 frames.
        delayCounter -= elapsed;

        if (delayCounter <= 0)
        {
            delayCounter = cellWidth3;

            k = getTile(6);
            int sT = getTile(7);

            for (int i_i = k; i_i < k + sT; i_i++)
            {
                station = findNode(i_i);
                int frame = getNodeFrame(station);

                if (frame < 4)
                {
                    frame = frame + 1;
                    setNodeFrame(station, frame);
                }

            }

        }

        // The text shows the share not missed; for example, a missPercent of 30 shows 70.
        int helfPercent = 100 - missPercent();
        updateText(helfPercent);

        // The timeline is advanced with the current clock and the level chosen this frame.
        advanceTimeline(clockNow, lastCount);

        return false;
    }
}
