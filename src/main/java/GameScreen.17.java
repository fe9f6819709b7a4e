/**
 * Runs one level of a piece-placing minigame. updateGame is a state machine kept in bonusAlpha: 0
 * waits for a start, 1 picks a piece, 2 carries it to a target, and 3 drops it into place. It
 * takes input from keys and touch, or, while pause is set, drives itself using the effect counter
 * and the tileDirty direction bits. The cursor is held in the fixed-point fields pCornerX (x) and
 * ballX (y), and the carried node follows it every frame. inactiveCount counts placed pieces; it
 * ends the round and feeds computeProgress2. loadLevel2 reads a slot layout from tile data,
 * shuffles it and adds one player node per slot.
 */
public final class GameScreen extends GameCanvas
{
    private int[] aniFrames = {
        11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34,
        35, 36, 37, 38, 39, 40, 41, 42, 43, 44, -1, 0
    };
    private int[] specialFrames = {
        222, 223, 224, 225, 226, 227, 228
    };
    private int[] effectFrames = {
        45, 46, 47, 48, 49, 50, 51, -1, 0
    };
    private int[] sparkFrames = {
        52, 53, 54, -1, 0
    };
    private int boneResult;
    private int selectedIndex = -1;
    private int witchAction = -1;
    private int subMode;
    private int smallTimer;
    private int counter;
    private Cursor bRain;
    private int animFrames[];
    private static int savedValue;
    private int layoutValues[];
    private int ticks;
    private Sprite rightArrow;
    private int baseValue;
    private int touchValue;
    private boolean pause;
    private boolean leftDisabled;
    private boolean witchDisabled;
    private boolean boneDisabled;
    private int effect;
    private int bontIdx;
    /**
     * Direction bits from the pause-driven steering: 8 when the cursor or piece is left of the
     * goal, 4 when right, 2 when above, 1 when below. It is 0 once both axes fall inside the goal
     * range.
     */
    private int tileDirty;
    /**
     * Cursor x in fixed point; when not touching it is moved only by updateCursor and the snap
     * code.
     */
    private int pCornerX;
    /**
     * Cursor y in fixed point, despite the name; the drop phase adds vY to it.
     */
    private int ballX;
    private int vX;
    /**
     * Vertical speed during the drop in state 3; reset to 0 whenever a carry begins or ends.
     */
    private int vY;
    private int entAccel;
    private int entAccel2;
    /**
     * Star sparkles stored as triples (x, y, frame), five per placed piece, so piece i owns
     * triples 5*i to 5*i+4; a frame of -1 hides a star.
     */
    private int starAni[];
    private boolean finished;
    private int sheet[];
    private boolean slotFlags[];
    private Sprite panelSprite;
    private Cursor hintCursor;
    private int posShift;
    private Sprite cursorSprite;
    private int effect2;
    /**
     * Node ids whose frame rectangles are hit-tested in state 1; the index of the hit becomes
     * dragBarIdx and selects the matching groopCorner row.
     */
    private int wantedFever[];
    /**
     * Rows of node ids for each group; -1 marks an empty entry and is skipped by every scan.
     */
    private int groopCorner[][];
    private int targetRect[];
    private int pieceRect[];
    /**
     * Pixel y, per placed-piece index, at which the dropping piece stops.
     */
    private int sTileCol[];
    /**
     * Node ids that receive each placed piece, indexed by inactiveCount at the moment of
     * placement.
     */
    private int wantedCell[];
    private int sCol[];
    /**
     * Filled with the node type of each piece as it lands; its length is the number of pieces the
     * round needs.
     */
    private int aniWait[];
    /**
     * Sparkle countdown per placed piece, set to 2000 on landing and reduced by ticks each frame.
     */
    private int aniFrame[];
    /**
     * Number of pieces placed so far; it indexes wantedCell, overlayNodes, sTileCol, aniWait and
     * aniFrame.
     */
    private int inactiveCount;
    private int overlayNodes[];
    /**
     * Selects the variant: 0 drags a piece and then drops it, 1 places it on confirm with no drop,
     * and other values test rectangle overlap.
     */
    private int menuMode;
    private int dragBarIdx;
    /**
     * Id of the node being carried, or -1 when nothing is held.
     */
    private int targetOffset;
    private int overlayNode;
    /**
     * Current state of updateGame, from 0 to 3.
     */
    private int bonusAlpha;
    private int bonusValue;
    private int pColumn;
    private int maxPage;
    private int selection;
    private int picture;
    private int bChapter;
    private int levelCounter;
    private int bpage[];
    private int slotID[];
    private int slotValues[];
    private int slotExtra[];
    private int slotNodes[];
    private int slotX[];
    private int slotY[];
    private int slotSecondStyle[];
    private int slotAnims[];
    private int spSecondStyle[];
    private Cursor slotCursors[];
    private int listOffset;
    private int spFirstFrame[];
    private int picTimer;
    private Sprite frameSprite;
    private Sprite overlaySprite;
    private int itemAmount;
    private boolean completed;
    private int hammer;
    private int stateValue;
    private int layoutIndex;
    /**
     * A value other than -1 confirms in menuMode 1, blocks touch tracking, and causes clearTouch
     * at the end of updateGame.
     */
    private static int gauge;
    /**
     * Touch x in pixels, -1 when there is no touch; any touch also counts as a start or confirm
     * press.
     */
    private static int pageNumber;
    /**
     * Touch y in pixels, paired with pageNumber.
     */
    private static int ballY;
    private int box;
    private static Sprite zone[];

    private boolean updateGame()
    {
        // A finished countdown ends the round with the same true result as placing every piece.
        if(isCountdownDone())
            return true;
        switch(bonusAlpha)
        {
        case 0: // '\0'
            // waiting for the player (or the demo) to start
            if(pause)
            {
                // The self-driven start waits until effect reaches 20.
                if(effect >= 20)
                {
                    bonusAlpha = 1;
                    // In menuMode 0, tile 11 gives a count and tile 12 the first id of a run of
                    // nodes that are hidden by setting their image to -1.
                    if(menuMode == 0)
                    {
                        int count = getTile(11);
                        int first = getTile(12);
                        for(int n = 0; n < count; n++)
                            setNodeImage(findNode(first + n), -1);

                    }
                }
                break;
            }
            // Stay in state 0 until key 5 is pressed or a touch is present.
            if(!GameCanvas.isKeyPressed(5) && pageNumber == -1)
                break;
            bonusAlpha = 1;
            if(menuMode == 0)
            {
                int count = getTile(11);
                int first = getTile(12);
                for(int n = 0; n < count; n++)
                    setNodeImage(findNode(first + n), -1);

            }
            break;

        case 1: // '\001'
            {
                // choosing a piece
                if(pause)
                {
                    if(pause && effect >= 150)
                        boneDisabled = true;
                    // Steering target: the first non-empty entry of group bontIdx, with its bounds
                    // grown by posShift on every side and converted to fixed point.
                    tileDirty = 0;
                    int group[] = groopCorner[bontIdx];
                    int left = 0;
                    int right = 0;
                    int top = 0;
                    int bottom = 0;
                    int k = 0;
                    do
                    {
                        if(k >= group.length)
                            break;
                        if(group[k] == -1)
                        {
                            k++;
                            continue;
                        }
                        leftDisabled = true;
                        int node = findNode(group[k]);
                        int type = getNodeType(node);
                        int image = getNodeImage(node);
                        int x = getNodeX(node);
                        int y = getNodeY(node);
                        int bounds[] = new int[4];
                        zone[type].getBounds(bounds, image, GameCanvas.fromFixed(x), GameCanvas.fromFixed(y), 0);
                        left = GameCanvas.toFixed(bounds[0] - posShift);
                        right = GameCanvas.toFixed(bounds[2] + posShift);
                        top = GameCanvas.toFixed(bounds[1] - posShift);
                        bottom = GameCanvas.toFixed(bounds[3] + posShift);
                        break;
                    } while(true);
                    // If the group held only -1 entries, leftDisabled stays false and the next
                    // group is tried on the next frame.
                    if(!leftDisabled)
                        bontIdx++;
                    // Horizontal bit: 8 if left of the box, 4 if right, otherwise the whole value
                    // is cleared. The vertical test below adds 2 or 1, or masks with 0xc to keep
                    // only the horizontal bits.
                    if(pCornerX < left)
                        tileDirty |= 8;
                    else
                    if(pCornerX > right)
                        tileDirty |= 4;
                    else
                        tileDirty = 0;
                    if(ballX < top)
                        tileDirty |= 2;
                    else
                    if(ballX > bottom)
                        tileDirty |= 1;
                    else
                        tileDirty &= 0xc;
                }
                updateCursor(true);
                // A live touch moves the cursor directly, unless gauge is set or the screen is
                // driving itself.
                if(pageNumber != -1 && gauge == -1 && !pause)
                {
                    pCornerX = GameCanvas.toFixed(pageNumber);
                    ballX = GameCanvas.toFixed(ballY);
                }
                dragBarIdx = -1;
                int rect[] = new int[4];
                // getFrameRect gives x, y, width, height; the adds turn it into edges relative to
                // the node's pixel position. For example, (-5, -3, 10, 6) at (50, 40) becomes (45,
                // 37, 55, 43).
                for(int g = 0; g < wantedFever.length; g++)
                {
                    int node = findNode(wantedFever[g]);
                    int type = getNodeType(node);
                    int image = getNodeImage(node);
                    int x = GameCanvas.fromFixed(getNodeX(node));
                    int y = GameCanvas.fromFixed(getNodeY(node));
                    zone[type].getFrameRect(image, 0, rect, 0);
                    rect[2] += rect[0];
                    rect[3] += rect[1];
                    rect[0] += x;
                    rect[1] += y;
                    rect[2] += x;
                    rect[3] += y;
                    if(containsPoint(rect, GameCanvas.fromFixed(pCornerX), GameCanvas.fromFixed(ballX)))
                    {
                        dragBarIdx = g;
                        break;
                    }
                }

                if(dragBarIdx != -1)
                    if(pause)
                    {
                        // While self-driving, a hovered bar picks its piece at once through
                        // countOpenSlots.
                        targetOffset = countOpenSlots();
                    } else
                    if(!GameCanvas.isKeyHeld(11) && !GameCanvas.isKeyHeld(5) && pageNumber == -1)
                    {
                        int group[];
                        // Scans the group from its last entry back to its first and stops at the
                        // first piece whose bounds contain the cursor.
                        int k = (group = groopCorner[dragBarIdx]).length - 1;
                        do
                        {
                            if(k < 0)
                                break;
                            if(group[k] != -1)
                            {
                                int node = findNode(group[k]);
                                int type = getNodeType(node);
                                int image = getNodeImage(node);
                                int x = getNodeX(node);
                                int y = getNodeY(node);
                                int bounds[] = new int[4];
                                zone[type].getBounds(bounds, image, GameCanvas.fromFixed(x), GameCanvas.fromFixed(y), 0);
                                if(containsPoint(bounds, GameCanvas.fromFixed(pCornerX), GameCanvas.fromFixed(ballX)))
                                {
                                    // hovering over a piece cycles the cursor hint
                                    pColumn += GameCanvas.frameTime;
                                    // Hover time builds up in pColumn: effect2 is 2 below 200 and
                                    // 5 from 200 to 399. The counter then wraps to 0, leaving
                                    // effect2 unchanged on that frame.
                                    if(pColumn < 200)
                                        effect2 = 2;
                                    else
                                    if(pColumn < 400)
                                        effect2 = 5;
                                    else
                                        pColumn = 0;
                                    break;
                                }
                            }
                            k--;
                        } while(true);
                    } else
                    {
                        targetOffset = countOpenSlots();
                    }
                // A pick of -1 leaves the state at 1; any other id starts the carry. In menuMode 1
                // the node's trigger is 3 plus the pieces placed so far, otherwise it is 2.
                if(targetOffset != -1)
                {
                    bonusAlpha = 2;
                    dragBarIdx = -1;
                    int node = findNode(targetOffset);
                    if(menuMode == 1)
                        setNodeTrigger(node, 2 + inactiveCount + 1);
                    else
                        setNodeTrigger(node, 2);
                    effect2 = 2;
                }
                break;
            }

        case 2: // '\002'
            {
                // carrying the chosen piece to its target
                if(pause)
                {
                    // Goal box is targetRect grown by posShift; the steering below aims at its
                    // centre.
                    int left = targetRect[0] - posShift;
                    int right = targetRect[2] + posShift;
                    int top = targetRect[1] - posShift;
                    int bottom = targetRect[3] + posShift;
                    int centerX = (left + right) / 2;
                    int centerY = (top + bottom) / 2;
                    switch(menuMode)
                    {
                    case 0: // '\0'
                        {
                            // menuMode 0 steers the carried piece's own centre, taken from
                            // pieceRect, toward the goal centre rather than the cursor point.
                            int pieceLeft = pieceRect[0] - posShift;
                            int pieceRight = pieceRect[2] + posShift;
                            int pieceTop = pieceRect[1] - posShift;
                            int pieceBottom = pieceRect[3] + posShift;
                            int pieceCenterX = (pieceLeft + pieceRight) / 2;
                            int pieceCenterY = (pieceTop + pieceBottom) / 2;
                            vX = 0;
                            vY = 0;
                            tileDirty = 0;
                            if(pieceCenterX < centerX)
                                tileDirty |= 8;
                            else
                            if(pieceCenterX > centerX)
                                tileDirty |= 4;
                            else
                                tileDirty = 0;
                            if(pieceCenterY < centerY)
                                tileDirty |= 2;
                            else
                            if(pieceCenterY > centerY)
                                tileDirty |= 1;
                            else
                                tileDirty &= 0xc;
                            break;
                        }

                    // menuMode 1 steers the cursor point itself toward the goal centre.
                    case 1: // '\001'
                        tileDirty = 0;
                        if(GameCanvas.fromFixed(pCornerX) < centerX)
                            tileDirty |= 8;
                        else
                        if(GameCanvas.fromFixed(pCornerX) > centerX)
                            tileDirty |= 4;
                        else
                            tileDirty = 0;
                        if(GameCanvas.fromFixed(ballX) < centerY)
                            tileDirty |= 2;
                        else
                        if(GameCanvas.fromFixed(ballX) > centerY)
                            tileDirty |= 1;
                        else
                            tileDirty &= 0xc;
                        break;
                    }
                }
                updateCursor(true);
                if(pageNumber != -1 && gauge == -1 && !pause)
                {
                    pCornerX = GameCanvas.toFixed(pageNumber);
                    ballX = GameCanvas.toFixed(ballY);
                }
                boolean flag;
                int confirm;
                switch(menuMode)
                {
                case 0: // '\0'
                    // A touch in the area given by 114, 94, 22, 17 snaps the cursor to pixel (124,
                    // 103) and counts as on target; nothing else sets flag in this mode.
                    if(pointInRect(pageNumber, ballY, 114, 94, 22, 17))
                    {
                        pCornerX = GameCanvas.toFixed(124);
                        ballX = GameCanvas.toFixed(103);
                        flag = true;
                    } else
                    {
                        flag = false;
                    }
                    // Confirm comes from key 2, key 14, or any touch.
                    confirm = !GameCanvas.isKeyPressed(2) && !GameCanvas.isKeyPressed(14) && pageNumber == -1 ? 0 : 1;
                    if(pause)
                    {
                        confirm = 0;
                        // While self-driving, a confirm fires only when effect is a multiple of
                        // 20.
                        if(effect % 20 == 0)
                            confirm = 1;
                    }
                    break;

                case 1: // '\001'
                    confirm = !GameCanvas.isKeyPressed(5) && !GameCanvas.isKeyPressed(11) && gauge == -1 ? 0 : 1;
                    if(pause)
                    {
                        confirm = 0;
                        // Self-driven confirm here fires every 40 effect counts and clears
                        // leftDisabled, so the next group search starts fresh.
                        if(effect % 40 == 0)
                        {
                            leftDisabled = false;
                            confirm = 1;
                        }
                    }
                    // Tested against targetRect without the posShift margin.
                    flag = containsPoint(targetRect, GameCanvas.fromFixed(pCornerX), GameCanvas.fromFixed(ballX));
                    break;

                default:
                    // In other modes, the piece counts as on target when pieceRect overlaps
                    // targetRect at all.
                    flag = rectsIntersect(targetRect, pieceRect);
                    confirm = !GameCanvas.isKeyPressed(2) && !GameCanvas.isKeyPressed(14) ? 0 : 1;
                    break;
                }
                if(flag && confirm != 0)
                    switch(menuMode)
                    {
                    case 0: // '\0'
                        {
                            setLimits(256, 4096, 32, 1024);
                            // Moves the carried piece into wantedCell[inactiveCount] with image +
                            // 1 and a layer into overlayNodes[inactiveCount] with image + 2. Both
                            // take the old node's position, type and frame, and the old node is
                            // hidden. Carrying then continues with these two nodes in state 3.
                            int oldNode = findNode(targetOffset);
                            int image = getNodeImage(oldNode);
                            int placed = findNode(wantedCell[inactiveCount]);
                            setNodeX(placed, getNodeX(oldNode));
                            setNodeY(placed, getNodeY(oldNode));
                            setNodeType(placed, getNodeType(oldNode));
                            setNodeImage(placed, image + 1);
                            setNodeFrame(placed, getNodeFrame(oldNode));
                            setNodeTrigger(placed, bonusValue);
                            setNodeImage(oldNode, -1);
                            targetOffset = wantedCell[inactiveCount];
                            overlayNode = overlayNodes[inactiveCount];
                            int overlay = findNode(overlayNode);
                            setNodeX(overlay, getNodeX(oldNode));
                            setNodeY(overlay, getNodeY(oldNode));
                            setNodeType(overlay, getNodeType(oldNode));
                            setNodeImage(overlay, image + 2);
                            setNodeFrame(overlay, getNodeFrame(oldNode));
                            setNodeTrigger(overlay, bonusValue);
                            vX = 0;
                            vY = 0;
                            bonusAlpha = 3;
                            break;
                        }

                    case 1: // '\001'
                        // menuMode 1 has no drop: the piece counts as placed at once and picking
                        // resumes.
                        targetOffset = -1;
                        inactiveCount++;
                        bonusAlpha = 1;
                        effect2 = 5;
                        break;
                    }
                break;
            }

        case 3: // '\003'
            {
                // the piece drops until it reaches its resting height
                if(pause)
                    vY = clampSpeed(vY, entAccel2);
                else
                if(!GameCanvas.isKeyPressed(2) && !GameCanvas.isKeyPressed(14) && !pointInRect(pageNumber, ballY, 101, GameCanvas.fromFixed(ballX), 48, 80))
                    vY = decelerate(vY, entAccel);
                else
                    vY = clampSpeed(vY, entAccel2);
                // Moving the cursor moves the node, because the carried node is snapped to the
                // cursor after the switch.
                ballX += vY;
                int node = findNode(targetOffset);
                // Landing test uses the node's pixel y against this piece's resting height.
                if(GameCanvas.fromFixed(getNodeY(node)) >= sTileCol[inactiveCount])
                {
                    // The node is a 9-int record in sheet starting at the index findNode returns;
                    // it is copied whole into a new entity, whose field 4 is then reduced by one.
                    int data[] = new int[9];
                    for(int k = 0; k < 9; k++)
                        data[k] = sheet[node + k];

                    int entity = placeEntity(0, data);
                    setLinkField(0, entity, 4, getRecordValue(0, entity, 4) - 1);
                    targetOffset = -1;
                    overlayNode = -1;
                    // 2000 starts the sparkles; with ticks of 50 per frame they last 40 frames.
                    aniFrame[inactiveCount] = 2000;
                    // Records the landed type so computeProgress2 can compare it with sCol.
                    aniWait[inactiveCount] = getNodeType(node);
                    inactiveCount++;
                    bonusAlpha = 1;
                    effect2 = 5;
                    // Restores the limits that were changed when the drop began.
                    setLimits(128, 128, 256, 1024);
                }
                break;
            }
        }
        if(gauge != -1)
            clearTouch();
        if(targetOffset != -1)
        {
            // The carried node sits at the cursor plus anchor 2 of cursorSprite, converted from
            // pixels to fixed point; the overlay gets the same position.
            int offset[] = cursorSprite.getAnchor(2);
            int node = findNode(targetOffset);
            int dx = GameCanvas.toFixed(offset[0]);
            int dy = GameCanvas.toFixed(offset[1]);
            setNodeX(node, pCornerX + dx);
            setNodeY(node, ballX + dy);
            if(overlayNode != -1)
            {
                int overlay = findNode(overlayNode);
                setNodeX(overlay, pCornerX + dx);
                setNodeY(overlay, ballX + dy);
            }
            // During the carry pieceRect is rebuilt each frame, in the same edge form as the hit
            // test, for the overlap test and the menuMode 0 steering.
            if(bonusAlpha == 2)
            {
                int type = getNodeType(node);
                int image = getNodeImage(node);
                int x = GameCanvas.fromFixed(getNodeX(node));
                int y = GameCanvas.fromFixed(getNodeY(node));
                zone[type].getFrameRect(image, 0, pieceRect, 0);
                pieceRect[2] += pieceRect[0];
                pieceRect[3] += pieceRect[1];
                pieceRect[0] += x;
                pieceRect[1] += y;
                pieceRect[2] += x;
                pieceRect[3] += y;
            }
        }
        for(int i = 0; i < aniFrame.length; i++)
        {
            // Only running timers count down; when one crosses to zero or below on this frame, all
            // five of its stars are hidden.
            if(aniFrame[i] <= 0)
                continue;
            aniFrame[i] -= ticks;
            if(aniFrame[i] > 0)
                continue;
            int base = 5 * i;
            for(int k = 0; k < 5; k++)
                starAni[(base + k) * 3 + 2] = -1;

        }

        // sparkles around each freshly placed piece
        int bounds[] = new int[4];
        // Star frames run from 0 to twice the frame count of sprite 62 minus one.
        int frames = zone[62].getFrameCount() << 1;
        for(int i = 0; i < inactiveCount; i++)
        {
            if(aniFrame[i] <= 0)
                continue;
            int node = findNode(wantedCell[i]);
            int type = getNodeType(node);
            // The placed node's image is the carried image plus one, so one is subtracted to
            // measure the bounds of the original frame.
            int image = getNodeImage(node) - 1;
            int x = getNodeX(node);
            int y = getNodeY(node);
            zone[type].getBounds(bounds, image, GameCanvas.fromFixed(x), GameCanvas.fromFixed(y), 0);
            int base = 5 * i;
            for(int k = 0; k < 5; k++)
            {
                int idx = (base + k) * 3;
                int frame = starAni[idx + 2];
                // A visible star steps one frame. A hidden star, or one on its last frame, is
                // moved to a random point inside the piece bounds. A newly shown star starts at a
                // random frame so the five are out of step; a looping one restarts at 0.
                if(frame != -1 && frame != frames - 1)
                {
                    starAni[idx + 2]++;
                } else
                {
                    starAni[idx] = GameCanvas.random(bounds[0], bounds[2]);
                    starAni[idx + 1] = GameCanvas.random(bounds[1], bounds[3]);
                    starAni[idx + 2] = frame == -1 ? GameCanvas.random(0, frames) : 0;
                }
            }

        }

        // The round is complete once every expected piece has been placed.
        return inactiveCount == aniWait.length;
    }

    /**
     * Percent of the level solved: in menuMode 0 the count of slots whose landed type equals sCol,
     * in menuMode 1 the pieces placed, and 0 in any other mode. For example, 3 of 4 gives 75,
     * rounded down by integer division.
     */
    private int computeProgress2()
    {
        int i = 0;
        switch(menuMode)
        {
        case 0: // '\0'
            for(int j = 0; j < aniWait.length; j++)
                if(sCol[j] == aniWait[j])
                    i++;

            break;

        case 1: // '\001'
            i = inactiveCount;
            break;
        }
        return (i * 100) / aniWait.length;
    }

    private void loadLevel2(int level)
    {
        initState(0, 0, 1);
        init(GameCanvas.toFixed(getTile(7)), GameCanvas.toFixed(getTile(8)), 256, 256, 512, 2048);
        int left = getTile(9);
        int top = getTile(10);
        int right = getTile(11);
        int bottom = getTile(12);
        setCollisionRegion(false, left, top, right, bottom);
        // Tile data layout: 1 is the page count, 2 the selected page, 3 the list offset, 4 the
        // node layer, 7 and 8 the start point, 9 to 12 the collision region, 13 and 14 the cursor
        // size, 15 the block stride, and from 16 one count per page.
        maxPage = getTile(1);
        selection = getTile(2);
        levelCounter = 0;
        completed = false;
        bpage = new int[maxPage];
        for(int k = 0; k < bpage.length; k++)
            bpage[k] = getTile(k + 16);

        frameSprite = zone[15];
        overlaySprite = zone[81];
        // The selected page's count sizes every per-slot array below.
        int count = bpage[selection];
        slotID = new int[count];
        slotValues = new int[count];
        slotExtra = new int[count];
        slotNodes = new int[count];
        slotAnims = new int[count];
        slotX = new int[count];
        slotY = new int[count];
        slotSecondStyle = new int[count];
        slotCursors = new Cursor[count];
        spFirstFrame = new int[count];
        spSecondStyle = new int[count];
        itemAmount = count;
        bChapter = 0;
        listOffset = getTile(3);
        int pages = getTile(1);
        int stride = getTile(15);
        // After the per-page counts come blocks of stride tiles: ids, styles, first frames,
        // values, anims and second styles. With 3 pages and a stride of 8 they start at 19, 27,
        // 35, 43, 51 and 59.
        int styleBase = (pages + 16) + stride;
        int frameBase = pages + 16 + (stride << 1);
        int valueBase = (pages + 16) + stride * 3;
        int animBase = valueBase + stride;
        int secondBase = animBase + stride;
        for(int k = 0; k < count; k++)
        {
            slotSecondStyle[k] = getTile(styleBase + k);
            spFirstFrame[k] = getTile(frameBase + k);
            slotValues[k] = getTile(valueBase + k);
            // bChapter totals the values of all slots.
            bChapter += slotValues[k];
            slotAnims[k] = getTile(animBase + k);
            // Any exception from reading the last block gives that slot a second style of 0.
            try
            {
                spSecondStyle[k] = getTile(secondBase + k);
            }
            catch(Exception _ex)
            {
                spSecondStyle[k] = 0;
            }
            slotID[k] = getTile((pages + 16) + k);
            int width = getTile(13);
            int height = getTile(14);
            slotCursors[k] = new Cursor(zone[slotID[k]], width, height);
            slotCursors[k].setAnimation(slotAnims[k], 2);
        }

        for(int k = 0; k < count; k++)
        {
            int offset = 0;
            // Places slot centres at the middle of count equal columns across box; for box 240 and
            // count 4 this gives 30, 90, 150 and 210.
            slotX[k] = (2 * (k + 1) - 1) * box / (count << 1);
            // Each layout row of Tables.slotYTable must hold at least count entries.
            slotY[k] = Tables.slotYTable[layoutIndex][k];
        }

        // shuffle the slot positions
        GameCanvas.setRandomSeed(GameCanvas.currentTime());
        for(int k = 0; k < count; k++)
        {
            // x and y are swapped together, so every slot keeps a valid column and height pair.
            int other = GameCanvas.random(0, count - 1);
            int x = slotX[k];
            int y = slotY[k];
            int otherX = slotX[other];
            int otherY = slotY[other];
            slotX[k] = otherX;
            slotY[k] = otherY;
            slotX[other] = x;
            slotY[other] = y;
        }

        for(int k = 0; k < count; k++)
        {
            int x = slotX[k];
            int y = slotY[k];
            int layer = getTile(4);
            // One player node per slot, drawn with that slot's id on the layer from tile 4; its
            // handle is kept in slotNodes.
            int node = addPlayerNode(x, y, slotID[k], layer, 0, 1);
            slotNodes[k] = node;
        }

        picture = 0;
        picTimer = -1;
        startCountdown(0);
        initBaseSprite();
        finished = false;
        resetTimeout(-1);
        // Only level 9 creates the hint cursor, from sprite 32 at size 122 by 159, with animation
        // 0.
        if(level == 9)
        {
            hintCursor = new Cursor(zone[32], 122, 159);
            hintCursor.setAnimation(0, -1);
        }
        hammer = 0;
    }
}
