/**
 * Drives a timed results screen as a state machine held in columnIndex, stepped once per frame by
 * stepAnimation. Each timed state measures ResourceLoader.currentTime() against elapsedMs and
 * duration, then moves to the next state, restarts the clock and ORs bits into drawFlags. The
 * sequence slides the panel in, reveals label rows, and counts item levels up through
 * advanceRange, with the last item counted on its own when hasBonus2 is set. A skip request or key
 * 11 or 5 calls resetState, which jumps straight to the final values and state 7. scrollPos is
 * clamped so the list never scrolls past its content.
 */
public final class GameController extends ResourceLoader {

    private int[] itemIds2 = new int[] { 37, 38, 39, 40, 41, 42, 43 };

    private int frameCount;

    private int[] buildRects;

    private int[] cellRows;

    private int columnIndex2;

    private boolean cheatActive;

    private static int sharedCounter;

    private int currentX;

    private int currentY;

    private int[] currentLevels;

    private int[] itemValues;

    private int labelIndex;

    private int labelRow;

    private int panelX;

    private int panelY;

    private int anchorX;

    private int anchorY;

    private int hintX;

    private int hintY;

    private long elapsedMs;

    private int duration;

    private SoundScript iconFont;

    private int menuX;

    /**
     * Animation state: 0 slide-in, 1 label reveal, 2 and 3 count-up, 4 last-item count-up, 5 and 6
     * end variants, 7 finished; only 7 and 5 let key 11 or 5 return true.
     */
    private int columnIndex;

    private int iconId;

    private boolean hasBonus2;

    private int drawFlags;

    /**
     * Single-bit masks OR'd into drawFlags, so each value must stay a distinct power of two.
     */
    private static int FLAG_HEADER = 1;

    private static int FLAG_LIST = 2;

    private static int FLAG_COUNT = 4;

    private static int FLAG_VALUES = 8;

    private static int flagBlink = 16;

    private static int FLAG_TOTAL = 32;

    private static int flagLock = 64;

    private static int FLAG_OVERLAY = 128;

    private static int FLAG_BLINK = 256;

    private int contentHeight;

    private boolean bonusActive2;

    private int scrollPos;

    private boolean[] unlocked;

    private int bufferHead;

    private int themeIndex;

    private boolean hasMoreBelow;

    private boolean hasMoreHeight;

    private static SoundScript[] sprites;

    private boolean stepAnimation() {
        // A skip in any state but 7 completes everything at once; in state 7 it does nothing.
        if (ResourceLoader.skipRequested && columnIndex != 7) {
            resetState();
        }

        if (ResourceLoader.isKeyPressed(11) || ResourceLoader.isKeyPressed(5)) {
            // The first key press during an animation only completes it, and a second press in
            // state 7 or 5 reports true to the caller.
            if (columnIndex == 7 || columnIndex == 5) {
                return true;
            }
            resetState();
        }

        switch (columnIndex) {
            case 0:
                {
                    // Milliseconds since this state began; every timed state reaches its end value
                    // once this reaches duration.
                    int acc = (int) (ResourceLoader.currentTime() - elapsedMs);

                    boolean isParentRef = false;
                    if (acc >= duration) {
                        setPosition(176, getSpriteOffset());
                        isParentRef = true;
                    } else {
                        // x stays at 176 while y grows linearly from 0 to the sprite height, e.g.
                        // acc 50 of duration 100 gives half the height.
                        setPosition(acc * 0 / duration + 176, getSpriteOffset() * acc / duration + 0);
                    }

                    if (isParentRef) {
                        columnIndex = 1;
                        // 40 ms per label row, so five rows reveal over 200 ms.
                        duration = 40 * labelRow;
                        drawFlags = (FLAG_HEADER | FLAG_LIST | FLAG_COUNT);
                        elapsedMs = ResourceLoader.currentTime();
                    }
                }
                break;
            case 1:
                {
                    int acc = (int) (ResourceLoader.currentTime() - elapsedMs);

                    boolean isParentRef = false;
                    if (acc >= duration) {
                        labelIndex = labelRow;
                        if (labelIndex < 0) labelIndex = 0;
                        isParentRef = true;
                    } else {
                        // Integer division, e.g. 3 rows with acc 60 of 120 gives labelIndex 1.
                        labelIndex = labelRow * acc / duration;
                        if (labelIndex < 0) labelIndex = 0;
                    }

                    if (isParentRef) {
                        columnIndex = 3;
                        elapsedMs = ResourceLoader.currentTime();
                        // The count-up time scales with the first item's level: itemValues[0] of 2
                        // gives 1800 ms.
                        duration = 600 * (itemValues[0] + 1);
                        drawFlags |= FLAG_VALUES;
                    }
                }
                break;
            case 2:
                if (updateAnimation()) {
                    columnIndex = 3;
                    duration = 1800;
                    drawFlags = FLAG_HEADER | FLAG_LIST | FLAG_VALUES;
                    elapsedMs = ResourceLoader.currentTime();
                }
                hintX = currentX;
                hintY = currentY;
                break;
            case 3:
                // With a bonus, the last entry is left out here and counted separately in state 4.
                if (advanceRange(0, hasBonus2 ? (currentLevels.length - 1) : currentLevels.length)) {
                    if (hasBonus2) {
                        drawFlags |= FLAG_TOTAL;
                        elapsedMs = ResourceLoader.currentTime();
                        duration = 1800;
                        columnIndex = 4;
                        break;
                    }
                    drawFlags |= flagBlink;
                    columnIndex = 7;
                }
                break;
            case 4:
                // Count-up of the last item
                if (advanceRange(currentLevels.length - 1, currentLevels.length)) {
                    if (!hasMoreBelow && !hasMoreHeight) columnIndex = 7;
                    else columnIndex = 5;
                }
                break;
            case 5:
                drawFlags |= FLAG_BLINK;
                break;
            case 6:
                drawFlags |= FLAG_OVERLAY;
                drawFlags = ~flagLock;
                columnIndex = 7;
                break;
            default:
                break;
        }

        // Advances the icon animation frame every step, wrapping to 0 after the last frame of
        // iconFont animation 0.
        menuX = (menuX + 1 < iconFont.getFrameCount(0)) ? (menuX + 1) : 0;

        if (ResourceLoader.isKeyDown(1) && bonusActive2) {
            scrollPos += 2;
            // scrollPos is never positive; 0 shows the top of the list.
            if (scrollPos > 0) scrollPos = 0;
        }

        if (ResourceLoader.isKeyDown(2) && bonusActive2) {
            scrollPos -= 2;
            // Lower bound leaves 130 pixels of content visible, e.g. contentHeight 300 stops
            // scrolling at -170.
            if (scrollPos < -(contentHeight - 130)) scrollPos = -(contentHeight - 130);
        }
        return false;
    }

    // Raises the levels in [from, to) over the current duration; true once the duration has passed
    private boolean advanceRange(int from, int to) {
        int acc = (int) (ResourceLoader.currentTime() - elapsedMs);
        if (acc >= duration) {
            for (int i = from; i < to; i++) {
                currentLevels[i] = itemValues[i] + 1;
            }
            return true;
        }

        // limit grows from 0 toward 3 over the duration; with duration 1800 and acc 900, limit is
        // 1.
        int limit = acc * 3 / duration;
        for (int i = from; i < to; i++) {
            // Each level is the smaller of its final value and limit, so levels above 3 jump to
            // their final value only when the duration ends.
            if ((itemValues[i] + 1) < limit) {
                currentLevels[i] = itemValues[i] + 1;
            } else {
                currentLevels[i] = limit;
            }
        }
        return false;
    }

    private void setPosition(int x, int y) {
        anchorX = x;
        anchorY = y;
        // Centres the panel on the point (88, 110): a width of 176 gives panelX 0.
        panelX = 88 - (anchorX >> 1);
        panelY = 110 - (anchorY >> 1);
    }

    private int getSpriteOffset() {
        return sprites[3].getFrameHeight(iconId);
    }

    private void resetState() {
        if (hasBonus2) {
            // With no more below and no more height, the final screen has no overlay, blink or
            // lock bits.
            if (!hasMoreBelow && !hasMoreHeight) {
                drawFlags = FLAG_HEADER | FLAG_LIST | FLAG_VALUES | FLAG_TOTAL;
            } else if (bufferHead < unlocked.length
                    && (columnIndex2 + frameCount) == (buildRects.length - 1)
                    && themeIndex < (unlocked.length - 1)
                    && !unlocked[(themeIndex + 1)]) {
                // Adds the overlay only when the next unlocked entry after themeIndex is still
                // locked and the rows reach the last build rect.
                drawFlags = FLAG_HEADER | FLAG_LIST | FLAG_VALUES | FLAG_TOTAL | FLAG_OVERLAY;
            } else {
                drawFlags = FLAG_HEADER | FLAG_LIST | FLAG_VALUES | FLAG_TOTAL | flagLock | FLAG_BLINK;
            }
            currentX = 63;
            currentY = -28;
        } else {
            drawFlags = FLAG_HEADER | FLAG_LIST | FLAG_COUNT | FLAG_VALUES | flagBlink;
            labelIndex = labelRow;
            setPosition(176, getSpriteOffset());
        }

        // Every level ends at its item value plus one, the same end value advanceRange reaches.
        for (int i = 0; i < currentLevels.length; i++) {
            currentLevels[i] = itemValues[i] + 1;
        }
        // State 7 makes the next key 11 or 5 press return true from stepAnimation.
        columnIndex = 7;
    }
}
