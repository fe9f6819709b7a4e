/*
 * Switches the canvas between numbered screens and watches for a key sequence that toggles
 * autoPlay. setState takes a screen id and picks the code and key arrays the screen lists
 * (cellCodes and currentKeys). It also moves the cursor window (cols, rowCount, colCount,
 * visibleCount), starts or stops sound, and loads or releases sprites. checkCheatCode runs only
 * while screenState is 29; when it finishes the sequence it can raise every threshold and save.
 * Both methods share pageIds, pageKeys and thresholds, so these, along with cursorActor,
 * altTextSprite and sprites, must be set before either is called.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    /**
     * setState installs these arrays in pairs as cellCodes/currentKeys: frameIds with levelOrder,
     * buttonIds with optionMenuKeys, frameIds2 with animFrames, and cursorFrames with animSeqB.
     */
    private int[] frameIds = {27, 26, 28, 29, 34, 12, 35, 36};
    private int[] levelOrder = {2, 1, 3, 7, 8, 55, 9, 10, -1, -1};
    private int[] buttonIds = {40, 41, 42, 43, 44, 45, 46};
    private int[] optionMenuKeys = {45, 46, 47, 48, 49, 50, 51, -1, 0};
    private int[] frameIds2 = {222, 223, 224, 225, 226, 227, 228};
    private int[] animFrames = {45, 46, 47, 48, 49, 50, 51, -1, 0};
    private int[] cursorFrames = {47, 13, 11};
    private int[] animSeqB = {52, 53, 54, -1, 0};

    /**
     * The selected entry is cellCodes[rowCount + cols], so cols is the cursor offset inside the
     * visible window and rowCount is the first visible row.
     */
    private int cols, pendingAction;
    private int selectedIndex = -1;
    private int[] cellCodes, currentKeys;
    private int lastIndex = -1;
    private int rowCount, colCount, tickCount;
    private Cursor cursorActor;
    private int animStep2, visibleCount, alpha = 4095;
    private boolean finished3, inputLocked2;
    private boolean active = true;
    /**
     * Each step of the sequence must match the entry at scrollX2, which counts the keys matched so
     * far.
     */
    private static int[] angleBits = {7, 15, 13, 9};
    private boolean autoPlay = false;
    private long lastKeyTime = 0L;
    private int scrollX2 = 0;
    private static int frameTick, counter, frameCounter, cellWidth, cellHeight;
    private Image pointerImage, backgroundImage;
    private Sprite altTextSprite;
    private int pendingCount, pendingIndex;
    private int[] frameDelays;
    private int[][] pageIds, pageKeys;
    private int bankIndex, maxLevelUnlocked, confirmedIndex;
    private static int[] thresholds;
    private boolean flagA, flagB, hasBonus, onTitle, bonusMode;
    private int needsReset;
    private static int pointerSelection;
    private int screenWidth;
    private boolean dirty3;
    private static Sprite[] sprites;
    private boolean soundOn;
    private static int activeSoundId;

    /**
     * Resets the cursor window, sets the sound for the new id, then installs that screen's arrays
     * and resources through the switch; the common tail always clears pendingAction and resets
     * animStep2 and alpha.
     */
    private void setState(int id) {
        // The previous id decides whether returning to screen 0 stops the sound or replays it.
        int prevSelected = selectedIndex;
        selectedIndex = id;

        // When the cursor sits on the last entry, flagA is cleared here, so the bonus step below
        // cannot run; entry then falls to the else branch, which puts the cursor back at the top.
        if (cellCodes != null
                && flagA
                && cols == cellCodes.length - 1) {
            flagA = false;

            cols = 0;
        }

        // Re-entering screen 4 in bonus mode advances the cursor by one and skips an entry whose
        // key is -1.
        if (selectedIndex == 4
                && hasBonus
                && flagA
                && thresholds[maxLevelUnlocked] != 0) {
            visibleCount = 5;
            cellCodes = pageIds[tickCount];
            currentKeys = pageKeys[tickCount];

            // Caps the window at the page size: a page of 3 entries gives visibleCount 3.
            if (visibleCount > cellCodes.length) {
                visibleCount = cellCodes.length;
            }

            // Example with a page of 7, rowCount 0 and cols 2: 2 < 6 makes cols 3; then 3 > 2 and
            // 0 < 7 - 5, so cols returns to 2, rowCount becomes 1 and colCount grows by 120 / 5 =
            // 24.
            if (rowCount + cols < cellCodes.length - 1) {
                cols++;

                if (currentKeys[cols] == -1) {
                    cols++;
                }
            }

            if (cols > 2
                    && rowCount < cellCodes.length - visibleCount) {
                cols--;
                rowCount++;
                colCount += 120 / visibleCount;
            }
        }

        else if (selectedIndex == 2
                && hasBonus
                && flagB) {
            // Re-entering screen 2 in bonus mode places the cursor on the entry at
            // maxLevelUnlocked.
            cols = maxLevelUnlocked;
        }

        else {
            // Every other entry starts at the top of the list.
            cols = 0;
            pointerSelection = 0;
            rowCount = 0;
        }

        finished3 = false;
        // Default cursor mode; screen 0 overrides it with setMode(0, 1) in the switch.
        cursorActor.setMode(1, 1);

        // Screen 0 stops the sound when coming from 8, 9, 11 or 12 and otherwise starts track 5;
        // screens 2 and 4 are silent; every other screen restarts track 4. activeSoundId is reset
        // to -1 after each stop.
        if (selectedIndex == 0) {
            if (prevSelected == 9
                    || prevSelected == 12
                    || prevSelected == 11
                    || prevSelected == 8) {
                Cursor.stop();

                activeSoundId = -1;
            } else {
                playTrack(0, 5, 1, 100, 0);
            }
        } else if (selectedIndex == 2
                || selectedIndex == 4) {
            Cursor.stop();

            activeSoundId = -1;
        } else {
            System.out.println(" PLAYING SOUND IN TEXT SECTIONSSSSSS");

            Cursor.stop();

            activeSoundId = -1;

            playTrack(0, 4, 0, 100, 0);
        }

        switch (selectedIndex) {
            case 0:
                inputLocked2 = false;
                hasBonus = false;
                onTitle = false;
                bonusMode = false;

                int[] tempKeys = frameIds;
                int[] tempVals = levelOrder;

                // When Dialogs is unavailable, the entry 29 and its paired key 7 are left out of
                // the lists.
                if (!Dialogs.isAvailable()) {
                    tempKeys = removeValue(frameIds, 29);
                    tempVals = removeValue(levelOrder, 7);
                }

                cellCodes = tempKeys;
                currentKeys = tempVals;

                visibleCount = cellCodes.length;

                cursorActor.setMode(0, 1);
                break;

            // Case 3 locks input and then falls through into case 1; both write 1 or 3, chosen by
            // the id, into the last slot of every page and -1 into the slot before it.
            case 3:
                inputLocked2 = true;
            case 1:
                onTitle = true;

                for (int i = 0; i < pageKeys.length; ++i) {
                    pageKeys[i][pageKeys[i].length - 1] = (selectedIndex == 1) ? 1 : 3;
                    pageKeys[i][pageKeys[i].length - 2] = -1;
                }

                cellCodes = frameIds2;
                currentKeys = animFrames;
                visibleCount = cellCodes.length;

                drawTitle(1);

                if (!autoPlay) {
                    bonusMode = true;
                }
                break;

            case 2:
                // The same slots are rewritten with 2 for this screen, so each page ends with the
                // id of the screen it belongs to.
                for (int i = 0; i < pageKeys.length; ++i) {
                    pageKeys[i][pageKeys[i].length - 1] = 2;
                    pageKeys[i][pageKeys[i].length - 2] = -1;
                }

                cellCodes = buttonIds;
                currentKeys = optionMenuKeys;

                finished3 = true;

                if (!autoPlay) {
                    hasBonus = true;
                }
                break;

            case 4:
                finished3 = true;
                visibleCount = 5;
                cellCodes = pageIds[tickCount];

                currentKeys = pageKeys[tickCount];

                if (visibleCount > cellCodes.length) {
                    visibleCount = cellCodes.length;
                }

                // Resets the cursor to the window start if rowCount + cols would index past the
                // page.
                if (rowCount + cols >= cellCodes.length) {
                    cols = 0;
                }

                int currentLevel = cellCodes[rowCount + cols];
                int currentLevel2 = frameDelays[cols];

                GameCanvas.getText(currentLevel);
                // Releases the three sprite banks at 166, 133 and 173 for all seven frameIds2
                // positions, then loads only the confirmedIndex slot of each; for example,
                // confirmedIndex 2 loads 168, 135 and 175.
                for (int i = 0; i < frameIds2.length; ++i) {
                    if (sprites[i + 166] != null) {
                        releaseSprite(i + 166);
                    }
                    if (sprites[i + 133] != null) {
                        releaseSprite(i + 133);
                    }
                    if (sprites[i + 173] != null) {
                        releaseSprite(i + 173);
                    }
                }

                loadSprite(166 + confirmedIndex, 0, true, false);
                loadSprite(133 + confirmedIndex, 0, true, false);
                loadSprite(173 + confirmedIndex, 0, true, false);

                // Both images are created once, on the first entry to screen 4, and reused after
                // that; the pointer matches frame 35 of sprite 3.
                if (pointerImage == null) {
                    pointerImage = createFilledImage(sprites[3].getFrameWidth(35), sprites[3].getFrameHeight(35), 0, 180);
                }

                if (backgroundImage == null) {
                    backgroundImage = createFilledImage(screenWidth, 24, 0xFFFFFF, 180);
                }

                loadSprite(61, 0, true, false);
                break;

            case 7:
                cellCodes = null;
                currentKeys = null;

                finished3 = true;

                // The dialog appears only when 7 was the pending action at entry; pendingAction is
                // cleared at the end of the method.
                if (pendingAction == 7) {
                    Cursor.stop();

                    activeSoundId = -1;

                    Dialogs.show(GameCanvas.getText(19), 0);
                }
                break;

            case 8:
                // Coming from screen 11 puts the cursor back at the top; other sources keep cols
                // as set above.
                if (lastIndex == 11) {
                    cols = 0;
                }

                cellCodes = cursorFrames;
                currentKeys = animSeqB;
                visibleCount = cellCodes.length;

                // These writes change cursorFrames itself, so its first two codes follow soundOn
                // and active each time the screen opens.
                if (soundOn) {
                    cellCodes[0] = 47;
                } else {
                    cellCodes[0] = 48;
                }

                if (active) {
                    cellCodes[1] = 13;
                } else {
                    cellCodes[1] = 14;
                }

                drawTitle(1);
                break;

            case 9:
                counter = 0;
                frameCounter = 1;
                cellCodes = null;
                currentKeys = null;
                finished3 = true;
                altTextSprite.setText(GameCanvas.getText(90));
                break;

            case 10:
                cellWidth = 85;
                cellHeight = 0;
                cellCodes = null;
                currentKeys = null;
                finished3 = true;

                altTextSprite.setText(GameCanvas.getText(233 + bankIndex));

                // Screens 10 and 12 are set up the same way, except that here frameTick adds 5 to
                // the text height.
                frameTick = altTextSprite.getHeight() + 5;
                break;

            case 11:
                cellCodes = null;
                currentKeys = null;
                finished3 = true;
                break;

            case 12:
                cellWidth = 85;
                cellHeight = 0;
                cellCodes = null;
                currentKeys = null;
                finished3 = true;

                altTextSprite.setText(GameCanvas.getText(233 + bankIndex));

                frameTick = altTextSprite.getHeight();
                break;

            case 13:
                cellCodes = null;
                currentKeys = null;
                finished3 = true;
                break;

            default:
                cellCodes = null;
                currentKeys = null;
                break;
        }

        // Runs for every id, including the default case.
        pendingAction = -1;

        animStep2 = 0;
        alpha = 4095;
        dirty3 = true;
        clearTouch();
    }

    // Entering the key sequence in angleBits (at most 3 s between keys) toggles unlocking all levels.
    private void checkCheatCode() {
        // A key is polled on every call, even when the screen state is not 29.
        final int keyCode;
        keyCode = GameScreen.pollKey();

        // More than 3000 ms since the last matching key throws away the progress before this key
        // is compared.
        if (GameCanvas.now() - lastKeyTime > 3000L) {
            scrollX2 = 0;
        }

        switch (GameCanvas.screenState) {
            case 29:
                // For the sequence 7, 15, 13, 9, each matching key records its time and advances
                // scrollX2 by one.
                if (keyCode == angleBits[scrollX2]) {
                    lastKeyTime = GameCanvas.now();
                    ++scrollX2;

                    if (scrollX2 == angleBits.length) {
                        // Finishing the sequence toggles autoPlay and starts the count over, so
                        // entering it again switches autoPlay back.
                        autoPlay = !autoPlay;
                        scrollX2 = 0;

                        if (autoPlay) {
                            // Turning autoPlay on sets maxLevelUnlocked to the number of
                            // thresholds and each threshold to the length of its page, then saves;
                            // turning it off leaves these values as they are.
                            maxLevelUnlocked = thresholds.length;

                            for (int i = 0; i < thresholds.length; ++i) {
                                thresholds[i] = pageIds[i].length;
                            }

                            needsReset = 0;

                            saveState();
                            return;
                        }
                    }
                } else if (keyCode != -1) {
                    scrollX2 = 0;
                }
                break;
        }
    }

}
