/*
 * Drives the menu screens of a 128x128 canvas: each update call first acts on a pending selection
 * code held in bonusCount, then routes one pressed key by currentMenu, advances cursorSprite and
 * repaints the active screen into the shared static screenGraphics. A selection made with the
 * cursor animation is stored in backPressed and only becomes a pending code once cursorSprite
 * finishes, so the screen switch happens on the following frame. The drawing helpers (drawPanel,
 * drawCenteredText, drawMenuList, drawTextBox) all paint into screenGraphics and read font,
 * cursorSprite and images. countGroups and countGroupsBefore count runs of equal values in
 * enemyDefs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // <editor-fold defaultstate="collapsed" desc="Member Variables">
    private int[] cardIds;
    private int[] arrowKeys;
    private int[] frameData;
    private int[] levelIds;
    /**
     * Index of the highlighted row; in menus 1 and 3 it is relative to menuOffset, so the absolute
     * entry is menuOffset + menuSelection.
     */
    private int menuSelection;
    /**
     * Pending selection code, -1 when none: 0 to 10 go straight to setScreen, 11, 35, 36 and 37
     * have their own actions, and 12 or more select entry bonusCount - 12.
     */
    private int bonusCount;
    private int cursorIndex;
    /**
     * Chooses both the key handling and the drawing branch in update; -1 matches no branch, so
     * nothing is drawn.
     */
    private int currentMenu;
    private int[] cardOwners; // string ids of the menu items
    /**
     * Per-entry code that becomes bonusCount when the entry is chosen; an entry whose code minus
     * 12 reaches difficulty is treated as locked, and the last element is the code queued by key
     * 19 in menus 1 and 3.
     */
    private int[] cardFlags;
    private String statusText;
    private int menuOffset;
    /**
     * In menu 2 this is 0 while the intro reveal is running and 1 once it has finished or been
     * skipped.
     */
    private int gridWidth;
    private long startTime;
    /**
     * Intro reveal progress from 0 to 24; each step uncovers one more pixel above and below the
     * screen middle.
     */
    private int animStep;
    private Animation cursorSprite;
    private int cursorX2;
    private int bonusCount2;
    /**
     * One-based page number in menu 12, where each page shows seven wrapped lines.
     */
    private int chainLength;
    private boolean atStart;
    private boolean atEnd;
    private boolean paused;
    private static int frameCounter3;
    private static long lastScrollTime;
    private int levelIndex;
    private int countdownValue;
    private int[] cosTable;
    private SpriteFont font;
    /**
     * Holds a wrapped line count from the last wrapText call, not a pixel width; the menu 12
     * paging logic reads the value set while drawing.
     */
    private int bannerWidth;
    private String message;
    private int labelX;
    private int delay;
    private SpriteFont altFont;
    private int cursorBase;
    private int flashTimer;
    private int scrollStep;
    private boolean isSelecting;
    private int[] menuDataIds;
    private int[] cardDetails;
    private int detailIndex;
    private int[] enemyDefs;
    private int difficulty;
    private boolean needsRepaint;
    private static SpriteFont[] sprites;
    private static Image[] images;
    private static boolean soundOn;
    private static Image backgroundImage;
    private static String creditsText;
    /**
     * Line table passed with creditsText to drawLines; element 0 is compared as the total line
     * count when the credits wrap around.
     */
    private static short[] kerning;
    private int[] bestRanks;
    private boolean backPressed;
    public static Graphics screenGraphics;
    private static int gameState;
    private static long nowMillis;
    private static boolean activated;
    private static int frameCounter2;
    // </editor-fold>

    private void update() {
        // Set when a pending code has moved to another screen; the rest of the frame, including
        // key handling and drawing, is then skipped.
        boolean gotoNewState = false;

        if (bonusCount != -1) {
            // A code of 0 to 10 is used as the screen number itself, e.g. bonusCount 4 calls
            // setScreen(4).
            if (bonusCount >= 0 && bonusCount < 11) {
                setScreen(0 + bonusCount);
                gotoNewState = true;
            } else {
                if (bonusCount == 11) {
                    showStatusLabel(14, 6, 4);
                    setScreen(13);
                    gotoNewState = true;
                } else if (bonusCount == 36) {
                    setScreen(11);
                    gotoNewState = true;
                } else if (bonusCount == 35) {
                    if ((soundOn = (!soundOn))) {  // toggle the sound and start or stop the music
                        playSound(3);
                    } else {
                        stopSound();
                    }
                    // This branch and the code 37 branch leave gotoNewState false, so key handling
                    // and drawing still run in the same frame.
                    setScreen(9);
                } else {
                    if (bonusCount == 37) {
                        showStatusLabel(107, 6, 5);
                        setScreen(13);
                    } else if (bonusCount >= 12) {
                        this.isSelecting = false;
                        detailIndex = bonusCount - 12;
                        if (detailIndex < difficulty) {
                            // Menu 1 starts a stage from level 0, menu 3 opens the detail screen
                            // 12; for any other menu nothing happens and bonusCount keeps its
                            // value for the next frame.
                            if (currentMenu == 1) {
                                levelIndex = 0;
                                stopSound();
                                loadStageTable(cosTable);
                                gameState = 31;
                                gotoNewState = true;
                            } else if (currentMenu == 3) {
                                setScreen(12);
                                gotoNewState = true;
                            }
                        } else {
                            bonusCount = -1;
                        }
                    }
                }
            }
        }

        if (gotoNewState) {
            return;
        }

        int key = findPressedKey();
        // Keys are ignored while backPressed is set; it is cleared only when cursorSprite
        // finishes, at the end of this method.
        if (key >= 0 && !backPressed) {
            switch (currentMenu) {
                case 0:
                    handleKey2(key);
                    break;
                case 1:
                case 3:
                    handleKey2(key);
                    // Uses the absolute entry index; an entry is locked when its code minus 12
                    // reaches difficulty, except code 12 itself, which is always shown. With
                    // difficulty 3, code 15 gives 3 and shows message 105, while code 13 gives 1
                    // and shows its details.
                    if ((cardFlags[menuOffset + menuSelection] - 12) >= difficulty && (cardFlags[menuOffset + menuSelection] - 12) != 0) {
                        setWrappedMessage(105);
                    } else {
                        setMessage(cardOwners[menuOffset + menuSelection], cardDetails[menuOffset + menuSelection], bestRanks[menuOffset + menuSelection]);
                    }
                    // Key 19 queues the last cardFlags code, which the next update acts on.
                    if (key == 19) {
                        needsRepaint = true;
                        bonusCount = cardFlags[cardFlags.length - 1];
                    }
                    break;
                case 2:
                    // Only key codes 18 and 5 act on the intro screen.
                    if (key != 18 && key != 5) {
                        break;
                    }
                    if (gridWidth == 0) {
                        // skip the intro animation
                        gridWidth = 1;
                        animStep = 24;
                        needsRepaint = true;
                        break;
                    }
                    // When paused, a showing Dialog moves to menu 15; otherwise code 0 is queued
                    // and the method returns before clearKeys and drawing.
                    if (gridWidth == 1 && isConfirmKey(key)) {
                        if (paused) {
                            if (Dialog.isShowing()) {
                                currentMenu = 15;
                                paused = false;
                                break;
                            }
                            bonusCount = 0;
                            needsRepaint = true;
                            paused = false;
                            return;
                        }
                        // Leaving the menus: -1 matches no drawing branch, so this frame draws
                        // nothing while the stage table is loaded and gameState becomes 31.
                        currentMenu = -1;
                        loadStageTable(cosTable);
                        gameState = 31;
                    }
                    break;
                case 7:
                case 10:
                case 11:
                    if (key == 19) {
                        needsRepaint = true;
                        setScreen(cursorIndex);
                    }
                    break;
                case 9:
                    handleKey2(key);
                    if (key == 19) {
                        bonusCount = 0;
                        needsRepaint = true;
                    }
                    break;
                case 12:
                    // Paging in menu 12: key 1 moves back one page and is clamped at page 1, which
                    // also sets atStart to hide the upper arrow.
                    if (key == 1) {
                        needsRepaint = true;

                        this.atEnd = false;
                        chainLength--;

                        if (chainLength <= 1) {
                            chainLength = 1;
                            this.atStart = true;
                        }
                    } else if (key == 2) {
                        needsRepaint = true;

                        this.atStart = false;
                        chainLength++;
                        // y is the line count covered up to the end of this page, and bannerWidth
                        // is the total wrapped line count. With 16 lines, page 3 gives 21, sets
                        // atEnd and is kept, since 21 - 16 = 5; page 4 would give 28 - 16 = 12, so
                        // it steps back to 3.
                        int y = 7 * chainLength;

                        if (y >= bannerWidth) {
                            atEnd = true;
                        }

                        if (y - bannerWidth >= 7) {
                            chainLength--;
                        }
                    } else if (key == 19) {
                        needsRepaint = true;
                        bonusCount = 3;
                    }
                    break;
                case 13: {
                    // handleInput codes: 4 ends the application with notifyDestroyed, 5 resets the
                    // save and shows string 108 on screen 14, and 6 returns to the cursorIndex
                    // screen. A failing resetSave is only printed, and the message is still shown.
                    int iTmp = handleInput(key);
                    if (iTmp != 0) {
                        if (iTmp == 4) {
                            GloftMYCC.midlet.notifyDestroyed();
                        }
                        if (iTmp == 5) {
                            try {
                                resetSave();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            statusText = getString(108);
                            currentMenu = 14;
                            needsRepaint = true;
                            break;
                        }
                        if (iTmp == 6) {
                            setScreen(cursorIndex);
                        }
                    }
                    break;
                }
                case 14:
                    if (key == 18) {
                        needsRepaint = true;
                        setScreen(cursorIndex);
                    }
                    break;
                case 15:
                    // Key 18 here only acts while a Dialog is showing; it moves to menu 7 and
                    // shows string 11.
                    if (key == 18 && Dialog.isShowing()) {
                        currentMenu = 7;
                        paused = false;
                        Dialog.show(getString(11), 0);
                    }
                    break;
                default:
                    break;
            }
            clearKeys();
        }
        // The reveal is linear over two seconds: after 500 ms, animStep = 500 * 24 / 2000 = 6.
        // From 2000 ms on, it is fixed at 24 and gridWidth becomes 1.
        if (currentMenu == 2 && gridWidth == 0) {
            // intro animation runs for two seconds
            if (nowMillis - startTime < 2000L) {
                animStep = (int) (nowMillis - startTime) * 24 / 2000;
            } else {
                gridWidth = 1;
                animStep = 24;
            }

            needsRepaint = true;
        }

        cursorSprite.advance(1);

        if (!cursorSprite.isFinished()) {
            needsRepaint = true;
        }

        // Both flags are cleared on every frame; of the drawing branches below, only menu 10 sets
        // needsRepaint again.
        needsRepaint = false;
        activated = false;

        switch (currentMenu) {

            case 0:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                drawPanel(2, 1, 124, 115);

                drawCenteredText(24, 13);

                drawMenuList(cardOwners, menuSelection, 64, 30, 115 - 25, 17);

                drawNavArrows(true, false, false);
                break;

            case 1:
            case 3:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);

                // The panel height is the sum of the wrapped heights of the three visible entries
                // at width 100, plus one extra line, so cardOwners must hold at least menuOffset +
                // 3 entries.
                int panelHeight = 0;
                for (int i = menuOffset; i < menuOffset + 3; ++i) {
                    font.setLineGap(2);
                    short sText[] = font.wrapText(getString(cardOwners[i]), 100);
                    panelHeight += sText[0] * (font.getLineHeight() + font.getLineGap());
                }
                panelHeight += font.getLineHeight() + font.getLineGap();

                drawPanel(4, 2, 120, panelHeight + 32);

                drawCenteredText(currentMenu == 1 ? 17 : 19, 12);

                int listHeight = panelHeight - SpriteFont.rowHeight;
                int itemY = 34;
                // scroll bar when the list has more than three entries
                if (cardOwners.length > 3) {
                    screenGraphics.setColor(10952485);
                    screenGraphics.fillRect(116, 39, 2, listHeight - 5);
                }
                for (int i = menuOffset; i < menuOffset + 3; i++) {
                    short[] lines = font.wrapText(getString(cardOwners[i]), 100);
                    if (i == menuOffset + menuSelection) {
                        if (cardOwners.length > 3) {
                            screenGraphics.setColor(16082446);
                            // The scroll thumb moves in proportion to the absolute index: with 5
                            // entries and listHeight 60, entry 2 sits at 39 + 2 * 50 / 4 = 64,
                            // entry 0 at 39 and the last at 89.
                            screenGraphics.fillRect(115, 39 + (menuOffset + menuSelection) * (listHeight - 10) / (cardOwners.length - 1), 4, 5);
                            int arrowY = listHeight + 34 + 8;
                            screenGraphics.fillTriangle(117, 28, 112, 33, 121, 33);
                            screenGraphics.fillTriangle(117, arrowY, 113, arrowY - 4, 121, arrowY - 4);
                        }
                        font.setPalette(0);
                        // The cursor sits to the left of the selected entry, halfway down its
                        // wrapped lines.
                        cursorSprite.setOffset(12, itemY + (lines[0] * SpriteFont.rowHeight >> 1));
                    } else {
                        font.setPalette(1);
                    }
                    // locked entries are drawn in the dimmed palette
                    if (cardFlags[i] - 12 >= difficulty) {
                        font.setPalette(1);
                    }
                    font.setLineGap(2);
                    font.drawLines(screenGraphics, getString(cardOwners[i]), lines, 66, itemY, 0, -1, Graphics.TOP | Graphics.HCENTER);
                    font.setPalette(0);
                    // Each entry takes its wrapped line count plus one blank row.
                    itemY += (lines[0] + 1) * SpriteFont.rowHeight;
                }
                cursorSprite.draw();

                // An unlocked selection fills the bottom band with string 100 and labelX icons,
                // plus string 101 with delay right-aligned; a locked one shows message in a
                // shorter band.
                if (cardFlags[menuOffset + menuSelection] - 12 < difficulty) {
                    screenGraphics.setColor(10197674);
                    screenGraphics.fillRect(0, 98, 128, 25 + 2);
                    font.drawString(screenGraphics, getString(100), 12, 101, Graphics.TOP | Graphics.LEFT);

                    SpriteFont poin = sprites[36];
                    int pointWidth = poin.getCellX(0);
                    int pointHeight = poin.getCellY(0);
                    int pointx = 128 - pointWidth - 12;
                    int pointy = 101 + ((font.getFirstModuleFlags() - pointHeight) >> 1);

                    // The icons are drawn from right to left, starting at 128 - pointWidth - 12
                    // and stepping pointWidth + 4 to the left each time.
                    for (int i = 0; i < 0 + labelX; i++) {
                        poin.paintFrame(screenGraphics, 0, pointx, pointy, 0);
                        pointx -= pointWidth + 4;
                    }

                    font.drawString(screenGraphics, getString(101), 12, 101 + (font.getFirstModuleFlags() + font.getLineGap()), Graphics.TOP | Graphics.LEFT);
                    font.drawString(screenGraphics, new StringBuffer().append("").append(delay).toString(), 128 - 6, 101 + (font.getFirstModuleFlags() + font.getLineGap()), Graphics.TOP | Graphics.RIGHT);
                    font.setPalette(0);
                } else {
                    screenGraphics.setColor(10197674);
                    screenGraphics.fillRect(0, 106, 128, 17);
                    font.drawMultiline(screenGraphics, message, 2, 111, Graphics.TOP | Graphics.LEFT);
                }
                drawNavArrows(true, true, true);
                break;

            case 2: // Intro Animation
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                screenGraphics.setColor(0);
                // The black bars shrink as animStep grows: at 0 they cover the whole screen, and
                // at 24 the top bar is 40 high while the bottom bar starts at 88, leaving rows 40
                // to 87 uncovered.
                screenGraphics.fillRect(0, 0, 128, 64 - animStep);
                screenGraphics.fillRect(0, 64 + animStep, 128, 64 - animStep + 1);

                if (backPressed) {
                    // While a choice is waiting for the cursor animation, the text palette
                    // alternates on the parity of frameCounter2, which makes it blink.
                    font.setPalette(frameCounter2 % 2 == 0 ? 0 : 1);
                } else {
                    font.setPalette(0);
                }
                if (gridWidth == 1) {
                    drawPrompt(paused ? 32 : 30);
                }

                drawNavArrows(true, false, false);
                break;

            case 9:
                if (gameState == 29) {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 128);
                }
                // Row height is the font's first-module value plus 5, and the panel grows by one
                // row per entry: 4 entries with a value of 10 give 30 + 60 = 90.
                int h = font.getFirstModuleFlags() + 5;
                int p = 30 + cardOwners.length * h;

                drawPanel(
                        5, 19, 118, p);

                // In gameState 32 the title is string 123 at y 12; otherwise it is string 21 at y
                // 30.
                if (gameState == 32) {
                    font.drawString(screenGraphics, getString(123), 64, 12, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawCenteredText(21, 30);
                }

                drawMenuList(
                        cardOwners,
                        menuSelection,
                        64, 30 + 19,
                        p - 25 - 5,
                        Graphics.TOP | Graphics.HCENTER);

                drawNavArrows(true, true, false);
                break;

            case 10:
                needsRepaint = true;
                // needsRepaint is forced every frame so that the timer keeps being checked, but
                // the credits are redrawn only after more than 3000 ms. Each redraw shows up to 12
                // lines from frameCounter3, then moves on 12 lines and wraps to 0 at the line
                // count.
                long j = nowMillis;
                long nowTime = j - lastScrollTime;

                // scroll the text one step every three seconds
                if (nowTime > 3000L) {
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    screenGraphics.setColor(0);
                    screenGraphics.drawRect(1, 1, 125, 125);
                    screenGraphics.drawRect(2, 2, 123, 123);

                    font.drawString(screenGraphics, getString(22), 64, 5, Graphics.HCENTER);

                    font.drawLines(screenGraphics, creditsText, kerning, 64, 15, frameCounter3, 12, Graphics.HCENTER);

                    frameCounter3 += 12;
                    if (frameCounter3 >= kerning[0]) {
                        frameCounter3 = 0;
                    }

                    lastScrollTime = nowMillis;
                }
                drawNavArrows(false, true, false);
                break;

            case 11:
                drawTextBox();
                drawNavArrows(false, true, false);
                break;

            case 12:
                drawPanel(-1, -1, 128, 128);
                int panelEnd;
                if (!atStart) {
                    screenGraphics.fillTriangle(64, 26, 57, 34, 71, 34);
                }

                font.setLineGap(2);
                int bannetHor = 7 * (font.getLineHeight() + font.getLineGap());
                panelEnd = 39 + bannetHor;

                if (!atEnd) {
                    screenGraphics.fillTriangle(64, panelEnd + 8, 57, panelEnd, 71, panelEnd);
                }

                short[] ss = font.wrapText(
                        getString(menuDataIds[detailIndex]), 124);
                font.drawLines(
                        screenGraphics,
                        getString(menuDataIds[detailIndex]),
                        ss,
                        64, 12,
                        0,
                        ss[0],
                        Graphics.HCENTER | Graphics.VCENTER);

                ss = font.wrapText(
                        getString(frameData[detailIndex]), 100);
                // This line count is what the key 2 paging check in update compares against.
                bannerWidth = ss[0];

                font.setLineGap(2);
                // seven lines are shown, starting at the current scroll line
                font.drawLines(
                        screenGraphics,
                        getString(frameData[detailIndex]),
                        ss,
                        cursorX2, bonusCount2,
                        7 * (chainLength - 1), 7, Graphics.TOP | Graphics.LEFT);

                screenGraphics.setClip(0, 0, 128, 128);

                drawNavArrows(false, true, false);
                break;

            case 13:
                drawMenuScreen();
                drawNavArrows(true, false, false);
                break;

            case 14:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                bannerWidth = font.wrapText(statusText, 98)[0];

                // Block height is lines times the first-module value, plus one pixel per gap, plus
                // 10: three lines of 10 give 30 + 2 + 10 = 42, placed at y (128 - 42) / 2 + 5 =
                // 48.
                int stringHeight = bannerWidth * font.getFirstModuleFlags() + (bannerWidth - 1) + 10;
                drawWrappedText(
                        0,
                        statusText,
                        font,
                        64, ((128 - stringHeight) >> 1) + 5,
                        98,
                        Graphics.TOP | Graphics.HCENTER);

                drawNavArrows(true, false, false);
                break;

            case 15:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 128);
                font.setLineGap(2);
                bannerWidth = font.wrapText(getString(120), 98)[0];
                int lineHei = bannerWidth * font.getFirstModuleFlags() + (bannerWidth - 1) + 10;

                screenGraphics.setColor(16777215);
                // The rounded box is 8 pixels taller than the text block and vertically centred
                // around it.
                screenGraphics.fillRoundRect(10, (128 - lineHei) / 2 - 4, 108, lineHei + 8, 10, 10);
                screenGraphics.setColor(468289);
                screenGraphics.drawRoundRect(10, (128 - lineHei) / 2 - 4, 108, lineHei + 8, 11, 11);
                drawWrappedText(
                        0,
                        getString(120),
                        font,
                        64, ((128 - lineHei) >> 1) + 5,
                        98,
                        Graphics.TOP | Graphics.HCENTER);

                drawNavArrows(true, false, false);
                break;

            default:
                break;
        }

        // Once the cursor animation ends after a choice, the selected entry's code becomes pending
        // and backPressed is released, which re-enables key input.
        if (cursorSprite.isFinished() && backPressed) {
            new StringBuffer()
                    .append(" menuUpdate() :  m_menuCrtSelection: ")
                    .append(menuSelection)
                    .append(" => Test (m_menuCrtSelection >= 0 && m_menuCrtSelection < m_menuIds.length) failed !!");

            bonusCount = cardFlags[menuOffset + menuSelection];
            new StringBuffer()
                    .append("To -> ").append(cardFlags[menuOffset + menuSelection]);

            backPressed = false;
        }
    }

    /**
     * Paints a filled body, a 25-pixel title band along its top edge, and outlines around the band
     * and the body below it; height must exceed 25 for the body outline to have positive size.
     */
    private static void drawPanel(int left, int top, int width, int height) {
        screenGraphics.setColor(6752007);
        screenGraphics.fillRect(left + 1, top + 1, width - 1, height - 1);

        screenGraphics.setColor(2428416);
        screenGraphics.fillRect(left + 1, top + 1, width - 1, 25);     // Dialog title bar

        screenGraphics.setColor(16082446);
        screenGraphics.drawRect(left + 1, top + 1, width - 2, 25);
        screenGraphics.drawRect(left + 1, (top + 1) + 25, width - 2, height - 25 - 1);
    }

    /**
     * Sizes a box to its text, centres it on screen and draws the title and wrapped body; the line
     * gap is set to 2 for the measurement and drawing and put back to 1 afterwards.
     */
    private void drawTextBox() {
        // Text Box ID.
        int strID = gameState == 29 ? 109 : 130;
        // Get Text Box Thresholds...
        font.setLineGap(2);
        // The width is the text width plus 10 of padding, raised to at least 124: a 60-pixel
        // string gives 124 and a 130-pixel string gives 140, which puts the panel's left edge at
        // -6.
        int w = measureWidth(getString(strID)) + 10;
        if (w < 124) {
            w = 124;
        }

        short[] sText = font.wrapText(getString(strID), w - 10);
        // Initialize Height.
        int h = sText[0] * (font.getLineHeight() + font.getLineGap()) + 10;
        // If Displayed In-Stage then fill the Surrounding Area with Background Color...
        if (gameState == 29) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 128);
        }
        // Draw Background.
        drawPanel((128 - w) >> 1, ((128 - h) - 25 - 10) >> 1, w, h + 25);
        // Draw Title.
        drawCenteredText(gameState == 29 ? 104 : 124, (((128 - h) - 25 - 10) >> 1) + 11);
        //Draw Text.
        drawWrappedText(0, getString(strID), font, ((128 - w) >> 1) + 5, (((128 - h) - 25 - 10) >> 1) + 25 + 5, w - 10, Graphics.TOP | Graphics.LEFT);
        // Set the line gap back to its default value.
        font.setLineGap(1);
    }

    /**
     * Draws string id horizontally centred on x 64, with its top at y.
     */
    private void drawCenteredText(int id, int y) {
        font.drawString(screenGraphics, getString(id), 64, y, (Graphics.TOP | Graphics.HCENTER));
    }

    /**
     * Spaces rows evenly as height / ResIDs.length, so an empty array throws ArithmeticException.
     * An id of -1 is a separator that pulls the following rows up by half a step. The selected row
     * uses palette 0 and carries the cursor, ids 20 and 25 use palette 2, and other rows use
     * palette 1. images[3] is loaded on first use for the icons after ids 20 and 25.
     */
    private void drawMenuList(int ResIDs[], int crtItem, int x, int y, int height, int anchor) {
        int stepY = height / ResIDs.length;

        for (int i = 0; i < ResIDs.length; i++) {
            if (ResIDs[i] == -1) {
                y -= stepY / 2;
            } else {
                font.measureText(getString(ResIDs[i]));

                if (i == crtItem) {
                    font.setPalette(0);
                    // Places the cursor 5 pixels left of the centred text, using the size read
                    // from SpriteFont after the measureText call above.
                    cursorSprite.setOffset(64 - (SpriteFont.getTextWidth() >> 1) - 5, y + SpriteFont.getTextHeight() / 2 + 2);
                } else if (ResIDs[i] != 20 && ResIDs[i] != 25) {
                    font.setPalette(1);
                } else {
                    font.setPalette(2);
                }

                font.drawString(screenGraphics, getString(ResIDs[i]), 65, y + 1, Graphics.TOP | Graphics.HCENTER);
                font.setPalette(0);

                if (images[3] == null) {
                    loadImage(3, false);
                }

                if (ResIDs[i] == 20) {
                    Dialog.drawIcon(screenGraphics, images[3], 64 + SpriteFont.getTextWidth() / 2 + 2, y + 1, 20);
                }

                if (Dialog.isOverlayShown() && ResIDs[i] == 25) {
                    Dialog.drawOverlay(screenGraphics, images[3], 64 + SpriteFont.getTextWidth() / 2 + 2, y + 1, 20);
                }
            }

            y += stepY;
        }

        cursorSprite.draw();
    }

    /**
     * Counts runs of equal consecutive values and subtracts one: {0, 0, 1, 1, 2} has three runs
     * and returns 2, and an empty array returns -1. A leading value of -1 matches the start value
     * and does not open a run.
     */
    private int countGroups() {
        int count = 0;
        int prevGrp = -1;
        for (int i = 0; i < enemyDefs.length; ++i) {
            if (prevGrp != enemyDefs[i]) {
                prevGrp = enemyDefs[i];
                ++count;
            }
        }

        return count - 1;
    }

    private int countGroupsBefore() {        // index of the group that holds the current level
        int count = 0;
        int prevGrp = -1;
        // Counts runs up to and including index levelIndex: with {0, 0, 1, 1, 2} and levelIndex 3,
        // two runs are seen and the result is 1. If levelIndex is past the end, the result equals
        // countGroups.
        for (int i = 0; i < enemyDefs.length; ++i) {
            if (prevGrp != enemyDefs[i]) {
                prevGrp = enemyDefs[i];
                ++count;
            }

            if (i == levelIndex) {
                break;
            }
        }

        return count - 1;
    }

}
