/*
 * Drives a game screen on a MIDP Canvas: it moves an 8.8 fixed-point cursor from key state, either
 * inside a rectangle or around an ellipse, and runs a small popup state machine whose flags decide
 * what is drawn. It also paints paged help text, unloads level data, and keeps entities in a flat
 * int pool threaded as a doubly linked list. updateMotion reads the keys on each call and leaves
 * the step it applied in playerFrame and velY. setPopupMode must enter a mode before updatePopup
 * polls it, and drawTextPopup sets the page count that nextPage consumes. Entity slots are reached
 * only through headIndex and the link words.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private int[] frameOffsets;
    private int[] frameDelays;
    private int[] cardIds;
    private int[] cardCounts;
    private int menuOffset;
    private int menuIndex;
    private int[] cardOwners;
    private int[] cardFlags;
    private int frameCounter;
    private boolean fullScreenPopup;
    private static int[] lookupTable;
    private static int[] scratchBuffer;
    private long lastKeyTime;
    private static int globalTicks;
    private static long lastScrollTime;
    private int levelIndex;
    /**
     * Counts drawTextPopup calls for the blinking prompt and cycles through 0..15.
     */
    private static int blinkTimer;
    private int countdownValue;
    private String hintText;
    private int[] hitBoxes;
    private int[] colTotals;
    private int tickCount;
    private long lastUpdateTime;
    private SpriteFont font;
    private SpriteFont altFont;
    private int borderSize;
    private boolean helpEnabled;
    private int minigameId;
    private boolean levelWon;
    // Cursor position and velocity in 8.8 fixed point
    private int cursorX;
    private int cursorY2;
    /**
     * Horizontal step applied per updateMotion call, in 8.8: ±speed from the keys, or the
     * displacement actually made while sliding along the ellipse.
     */
    private int playerFrame;
    /**
     * Vertical counterpart of playerFrame; it is negative for key bit 1.
     */
    private int velY;
    private int speed;
    private int areaWidth;
    private int areaHeight;
    private int areaX;
    private int areaY;
    /**
     * Current angle on the ellipse border while a slide runs, and -1 otherwise.
     */
    private int targetAngle;
    /**
     * Angle at which the running slide stops, or -1 when no slide is active.
     */
    private int targetLimit;
    /**
     * When true, the cursor is kept in an ellipse around (areaX, areaY); when false, it is clamped
     * to a rectangle.
     */
    private boolean isEllipse;
    private String messageText;
    private String titleText;
    private SpriteFont gaugeSprite;
    private SpriteFont arrowSprite;
    private boolean noticeVisible;
    private boolean startPromptVisible;
    private boolean gaugeVisible;
    private boolean curtainVisible;
    private boolean bordersVisible;
    private boolean altGaugeVisible;
    private boolean bannerVisible;
    private int valueFormat;
    private int value;
    private String valueText;
    /**
     * Popup mode 0..3. It is set only through setPopupMode, so that the visibility flags match the
     * mode.
     */
    private int menuMode;
    /**
     * Tick at which the current notice started; phaseLength holds its duration in ticks.
     */
    private int phaseStart;
    private int phaseLength;
    private int valueRange;
    private int gaugeWidth;
    /**
     * Time in ms, cut to int, at which the current popup mode began.
     */
    private int stateStartTime;
    private int messageId;
    private int gaugeFrame;
    private static boolean firstRun;
    /**
     * Static paging state shared by drawTextPopup and nextPage.
     */
    private static int lastPage;
    private static int currentPage;
    /**
     * Height of the full-screen text panel, or 0 in the normal layout.
     */
    private static int panelHeight;
    private int[] enemyDefs;
    private int[][] enemyPaths;
    private int[][] frameTable;
    private int[][] animTable;
    /**
     * Sprite indexes to release, ended by -1.
     */
    private static int[] loadedSlots;
    /**
     * Word layout per slot: id (negative when free), x and y in 8.8, sprite index, image or frame
     * index, palette, draw type, then the two links.
     */
    private int[] entityPool;
    /**
     * Base index of the first linked slot, or -1 when the list is empty.
     */
    private int headIndex;
    /**
     * Vertical offset added to every entity when it is drawn.
     */
    private static int clipShift;
    /**
     * Fade level; updatePopup treats 40 and 0 as the two ends of a fade.
     */
    private int alpha;
    private int fadeStart;
    /**
     * 0 while fading toward 40 and 1 while fading toward 0. Mode 0 sets it to 2 on exit, so the
     * next fade step restarts fadeStart.
     */
    private int fadeDirection;
    private int fadePhase;
    private String pendingText;
    private int actionIndex;
    private boolean pageChanged;
    private static SpriteFont[] sprites;
    private static Image[] images;
    private static short[] kerning;
    public static Graphics screenGraphics;
    private static int gameState;
    private static long nowMillis;
    /**
     * Built on first use in updateMotion and shared by all instances: 257 entries indexed by a
     * ratio scaled into 0..256.
     */
    private static int[] angleLut;
    /**
     * Quarter marks of fullTurn, in the angle units used by sine, cosine and angleLut.
     */
    private static int quarterPeriod;
    private static int halfPeriod;
    private static int threeQuarterPeriod;
    private static int fullTurn;

    /**
     * Places the cursor at (x, y), which are taken as 8.8 values. It stops both steps, cancels any
     * border slide and sets the per-call step size that updateMotion uses.
     */
    private void resetMotion(int x, int y, int spd) {
        cursorX = x;
        cursorY2 = y;
        playerFrame = 0;
        velY = 0;
        targetAngle = -1;
        targetLimit = -1;
        speed = spd;
    }

    /**
     * In rectangle mode, (x, y) is the top-left corner and w, h the extent. In ellipse mode, (x,
     * y) is the centre and w, h scale the border, because updateMotion measures the cursor
     * relative to areaX and areaY. All four values are whole pixels, which updateMotion shifts by
     * 8 to compare with the cursor.
     */
    private void initCollisionArea(boolean ellipse, int x, int y, int w, int h) {
        areaWidth = w;
        areaHeight = h;
        areaX = x;
        areaY = y;
        new StringBuffer().append("controlsInitCollision (x=").append(x).append(", y=").append(y).append(", w=").append(w).append(", h=").append(h).append(") ellipse : ").append(ellipse);
        isEllipse = ellipse;
    }

    /**
     * Builds a direction mask from key state and turns it into per-axis steps of ±speed. It then
     * clamps the moved cursor to the rectangle, or in ellipse mode switches to a slide along the
     * border when a step would cross it.
     */
    private void updateMotion(boolean force) {
        int dirs = 0;
        // Each axis takes only one bit. If opposing keys are held together, the first test wins,
        // so bits 1 and 2 (or 4 and 8) are never both set here.
        if (isKeyDown(1) || isKeyDown(8))
            dirs |= 1;
        else if (isKeyDown(2) || isKeyDown(14))
            dirs |= 2;
        if (isKeyDown(3) || isKeyDown(10))
            dirs |= 4;
        else if (isKeyDown(4) || isKeyDown(12))
            dirs |= 8;

        // Bit 1 gives a negative vertical step and bit 2 a positive one; likewise, bit 4 gives a
        // negative horizontal step and bit 8 a positive one.
        if ((dirs & (1)) != 0) velY = -speed;
        else if ((dirs & (2)) != 0) velY = speed;
        else velY = 0;

        if ((dirs & (4)) != 0) playerFrame = -speed;
        else if ((dirs & (8)) != 0) playerFrame = speed;
        else playerFrame = 0;

        // Rectangle mode moves first and then clamps each axis to an inclusive 8.8 range. For
        // example, with areaX = 10, a cursor that moved to 9 << 8 = 2304 is pulled back to 2560.
        if (!isEllipse) {
            cursorX += playerFrame;
            cursorY2 += velY;
            if (cursorX < (areaX << 8)) {
                cursorX = (areaX << 8);
            } else if (cursorX > ((areaX + areaWidth) << 8)) {
                cursorX = ((areaX + areaWidth) << 8);
            }
            if (cursorY2 < (areaY << 8)) {
                cursorY2 = (areaY << 8);
            } else if (cursorY2 > ((areaY + areaHeight) << 8)) {
                cursorY2 = ((areaY + areaHeight) << 8);
            }
        } else {
            // During a border slide, free movement is dropped and the keys only steer the slide
            // further down.
            if (targetAngle != -1) {
                playerFrame = 0;
                velY = 0;
            }
            // The offsets from the centre are whole pixels at the position the cursor would reach
            // after this step, so the boundary test below looks ahead.
            int px = (roundFixed(cursorX + playerFrame) - areaX);
            int py = (roundFixed(cursorY2 + velY) - areaY);
            int distSq = px * px + py * py;
            // dy flips sign, so a point above the centre on screen gives a positive dy for the
            // angle lookup.
            int dy = -py;
            int dx = px;
            // Lazily built arctangent lookup for ratios 0..256
            if (angleLut == null) {
                angleLut = new int[256 + 1];
                for (int i = 0; i < (256 + 1); i++) {
                    // For i > 0, the value passed is i itself, because (i << 8) / 256 equals i.
                    // The i == 0 entry is 0.
                    angleLut[i] = (i > 0) ? (findSegment(0, quarterPeriod, (i << 8) / 256)) :
                            ((i == 0) ? 0 : (findSegment(threeQuarterPeriod, fullTurn, (i << 8) / 256)));
                }
            }
            int ang;
            // The angle is found by octant. The smaller of |dx| and |dy| is divided by the larger
            // and scaled by 256, which keeps the index within 0..256; the table value is then
            // added to or subtracted from the nearest quarter mark. For example, dx = 10, dy = 5
            // gives index 1280 / 10 = 128 and ang = angleLut[128], while dx = 5, dy = 10 gives
            // quarterPeriod - angleLut[128].
            if (dx == 0) {
                ang = (dy > 0) ? quarterPeriod :
                        ((dy == 0) ? 0 : (threeQuarterPeriod));
            } else if (dx > 0) {
                if (dy >= 0) {
                    if (dx >= dy) {
                        ang = (angleLut[(dy << 8) / dx]);
                    } else {
                        ang = (quarterPeriod - angleLut[(dx << 8) / dy]);
                    }
                } else {
                    if (dx >= -dy) {
                        ang = (fullTurn - angleLut[((-dy) << 8) / dx]);
                    } else {
                        ang = (threeQuarterPeriod + angleLut[(dx << 8) / (-dy)]);
                    }
                }
            } else {
                if (dy >= 0) {
                    if (-dx >= dy) {
                        ang = (halfPeriod - angleLut[(dy << 8) / (-dx)]);
                    } else {
                        ang = (quarterPeriod + angleLut[((-dx) << 8) / dy]);
                    }
                } else {
                    if (-dx >= -dy) {
                        ang = (halfPeriod + angleLut[((-dy) << 8) / (-dx)]);
                    } else {
                        ang = (threeQuarterPeriod - angleLut[((-dx) << 8) / (-dy)]);
                    }
                }
            }
            // cos and sin are the border point's offsets at this angle along the width and height,
            // in pixels after roundFixed. Their squared sum is the squared border distance that
            // distSq is compared with.
            int cos = roundFixed(areaWidth * sine(ang));
            int sin = roundFixed(areaHeight * cosine(ang));
            // Leaving the ellipse: slide along its border instead
            if (distSq > (cos * cos + sin * sin) && targetLimit == -1 && (playerFrame != 0 || velY != 0)) {
                if (dirs == 0) {
                    if (Math.abs(playerFrame) > Math.abs(velY)) {
                        dirs |= (playerFrame > 0) ? (8) : (4);
                    } else {
                        dirs |= (velY > 0) ? (2) : (1);
                    }
                }
                playerFrame = 0;
                velY = 0;
                // The direction chooses the quarter mark where the slide ends: bit 1 gives
                // quarterPeriod, bit 2 threeQuarterPeriod, bit 4 halfPeriod, and bit 8 gives 0 or
                // fullTurn, whichever lies on the same side of halfPeriod as the current angle.
                if ((dirs & (1)) != 0) {
                    targetLimit = quarterPeriod;
                } else if ((dirs & (2)) != 0) {
                    targetLimit = threeQuarterPeriod;
                } else if ((dirs & (4)) != 0) {
                    targetLimit = halfPeriod;
                } else if ((dirs & (8)) != 0) {
                    targetLimit = (ang > halfPeriod) ? (fullTurn) : (0);
                }
                // Masking with 0xfe keeps bits 1 to 7, giving an even start angle. Steps of ±2
                // then keep it even, so the exact comparison with an even targetLimit can match.
                targetAngle = (ang & 0xfe);
            }
            // Each call moves the slide by ±2, depending on which of the two keys bounding the
            // current quadrant is held. Holding both keys, or neither, gives move 0, which ends
            // the slide and returns the cursor to free movement.
            if (targetLimit != -1 && targetAngle != targetLimit) {
                int move = 0;
                if (targetAngle > 0 && targetAngle <= quarterPeriod && (dirs & (1 | 8)) != 0) {
                    move = ((dirs & (1 | 8)) != (1 | 8)) ? ((dirs & (1)) != 0 ? 2 : -2) : (0);
                } else if (targetAngle >= quarterPeriod && targetAngle <= halfPeriod && (dirs & (4 | 1)) != 0) {
                    move = ((dirs & (4 | 1)) != (4 | 1)) ? ((dirs & (4)) != 0 ? 2 : -2) : (0);
                } else if (targetAngle >= halfPeriod && targetAngle <= threeQuarterPeriod && (dirs & (4 | 2)) != 0) {
                    move = ((dirs & (4 | 2)) != (4 | 2)) ? ((dirs & (2)) != 0 ? 2 : -2) : (0);
                } else if (targetAngle >= threeQuarterPeriod && targetAngle <= fullTurn && (dirs & (8 | 2)) != 0) {
                    move = ((dirs & (8 | 2)) != (8 | 2)) ? ((dirs & (8)) != 0 ? 2 : -2) : (0);
                } else if (targetAngle == 0 && ((dirs & (2)) != 0 || (dirs & (1)) != 0)) {
                    move = ((dirs & (1)) != 0 ? 2 : -2);
                }
                if (move == 0) {
                    targetAngle = -1;
                    targetLimit = -1;
                } else {
                    targetAngle += move;
                }
                // After a step, the angle is wrapped into 0..fullTurn-1; for example, -2 becomes
                // fullTurn - 2.
                if (targetAngle != -1 && targetLimit != -1) {
                    int a = targetAngle;
                    if (a < 0) {
                        while (a < 0) a += fullTurn;
                    }
                    if (a >= fullTurn) {
                        while (a >= fullTurn) a -= fullTurn;
                    }
                    targetAngle = a;
                }
            }
            // While sliding, the border offsets from sine and cosine are added to the centre
            // shifted by 8, without rounding. The step fields are then set to the displacement
            // actually made, so they report real motion.
            if (targetAngle != -1) {
                int newPx = (areaWidth * sine(targetAngle));
                int newPy = -(areaHeight * cosine(targetAngle));
                int oldX = cursorX;
                int oldY = cursorY2;
                cursorX = (areaX << 8) + newPx;
                cursorY2 = (areaY << 8) + newPy;
                playerFrame = cursorX - oldX;
                velY = cursorY2 - oldY;
                // Reaching the limit ends the slide and zeroes the steps, so the next call starts
                // again from free movement.
                if (targetAngle == targetLimit) {
                    targetAngle = -1;
                    targetLimit = -1;
                    playerFrame = 0;
                    velY = 0;
                }
            } else {
                cursorX += playerFrame;
                cursorY2 += velY;
            }
        }
    }

    /**
     * Starts a readout at 0 in the given format, keeps range in valueRange and picks the gauge and
     * arrow sprites. It then enters popup mode 0, which clears every other popup flag.
     */
    private void initValueDisplay(int format, int ignored, int range) {
        value = 0;
        valueFormat = format;
        valueText = formatValue(value);
        valueRange = range;
        gaugeSprite = sprites[23];
        arrowSprite = sprites[5];
        gaugeWidth = 128;
        setPopupMode(0);
        gaugeFrame = 0;
    }

    /**
     * Format 0 gives, for example, "42%", format 1 gives "x42", and any other format gives "?".
     */
    private String formatValue(int v) {
        switch (valueFormat) {
            case 0:
                return new String(new StringBuffer().append(v).append("%").toString());
            case 1:
                return new String(new StringBuffer().append("x").append(v).toString());
            default:
                return "?";
        }
    }

    /**
     * Keeps valueText in step with value; writing value directly would leave the cached text
     * stale.
     */
    private void setValue(int v) {
        value = v;
        valueText = formatValue(value);
    }

    /**
     * Polled with the current key code. It returns true when the active mode has finished: mode 0
     * after a start key, mode 1 once its fade to 0 is done, and mode 3 on a key or a timeout. Mode
     * 2 never returns true; it only hides the notice.
     */
    private boolean updatePopup(int key) {
        switch (menuMode) {
            case 0:
                {
                    // Only key codes 5 and 18 act here; any other key leaves mode 0 waiting.
                    if (key != 5 && key != 18) {
                        break;
                    }
                    // Help pages shown once on the first level
                    if (helpEnabled && levelIndex == 0 && firstRun) {
                        // nextPage returns true only after the last page has been passed. Until
                        // then, each press stays in help and reports false.
                        if (!nextPage(key)) {
                            return false;
                        }
                        firstRun = false;
                        finishHelp();
                        return false;
                    }
                    // fadeDirection 2 matches neither fade branch, so whichever fade step runs
                    // next restarts fadeStart from the current time.
                    pendingText = "";
                    fadePhase = 1;
                    fadeDirection = 2;
                    alpha = 40;
                    return true;
                }
            case 1:
                {
                    // Phase 0 fades until alpha reaches 40, phase 1 hands over to phase 2 on the
                    // next call, and phase 2 fades until alpha reaches 0 and then reports the mode
                    // finished.
                    switch (fadePhase) {
                        case 0:
                            {
                                boolean done;
                                if (alpha == 40) {
                                    done = true;
                                } else {
                                    // fadeStart is taken once, on the first step in this
                                    // direction; stepFade then works from it.
                                    if (fadeDirection != 0) {
                                        fadeStart = (int) nowMillis;
                                        fadeDirection = 0;
                                    }
                                    stepFade();
                                    done = false;
                                }
                                if (done) {
                                    fadePhase = 1;
                                }
                                break;
                            }
                        case 1:
                            fadePhase = 2;
                            break;
                        case 2:
                            {
                                boolean done;
                                if (alpha == 0) {
                                    done = true;
                                } else {
                                    if (fadeDirection != 1) {
                                        fadeStart = (int) nowMillis;
                                        fadeDirection = 1;
                                    }
                                    stepFade();
                                    done = false;
                                }
                                if (done) {
                                    return true;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return false;
                }
            case 2:
                // The notice from showNotice stays up for phaseLength ticks past its start and is
                // hidden on the first poll after that.
                if (tickCount > phaseStart + phaseLength) {
                    noticeVisible = false;
                }
                break;
            case 3:
                // Finishes on key 5 or 18, or once more than 2000 ms have passed since
                // setPopupMode entered mode 3.
                if (key != 5 && key != 18 && (int) nowMillis - stateStartTime <= 2000) {
                    break;
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Every flag is cleared first, so only the chosen mode's elements show. stateStartTime is
     * reset here, and the mode 3 timeout relies on it.
     */
    private void setPopupMode(int mode) {
        menuMode = mode;
        titleText = null;
        messageText = null;
        curtainVisible = false;
        noticeVisible = false;
        startPromptVisible = false;
        gaugeVisible = false;
        bordersVisible = false;
        altGaugeVisible = false;
        bannerVisible = false;
        stateStartTime = (int) nowMillis;
        switch (menuMode) {
            case 0:
                startPromptVisible = true;
                bannerVisible = true;
                break;
            case 1:
                curtainVisible = true;
                bordersVisible = true;
                break;
            case 2:
                gaugeVisible = true;
                bordersVisible = true;
                // Minigame 8 swaps the standard gauge for the alternate one.
                if (minigameId == 8) {
                    gaugeVisible = false;
                    altGaugeVisible = true;
                }
                break;
            case 3:
                {
                    // The result card uses text 7 after a win and text 8 otherwise, under a title
                    // from messageId, wrapped to 120 pixels.
                    int textId = levelWon ? 7 : 8;
                    titleText = getText(messageId);
                    messageText = font.wrapText(getText(textId), 120);
                    break;
                }
            default:
                break;
        }
        // Minigames 6 and 19 never show borders, whichever mode set them.
        if (minigameId == 6 || minigameId == 19) {
            bordersVisible = false;
        }
    }

    /**
     * Picks text 10 for kind 1, 9 for kind 2 and 11 for anything else, and times the notice from
     * the current tick.
     */
    private void showNotice(int kind, int duration) {
        int textId;
        switch (kind) {
            case 1:
                textId = 10;
                break;
            case 2:
                textId = 9;
                break;
            default:
                textId = 11;
                break;
        }
        messageText = getText(textId);
        phaseStart = tickCount;
        phaseLength = duration;
        noticeVisible = true;
    }

    /**
     * Any index outside 0..2, negatives included, maps to text 8.
     */
    private static int helpTextId(int index) {
        int textId;
        switch (index) {
            case 0:
                textId = 5;
                break;
            case 1:
                textId = 6;
                break;
            case 2:
                textId = 7;
                break;
            default:
                textId = 8;
                break;
        }
        return textId;
    }

    /**
     * Draws the text in a rounded panel, either next to frame 0 of sprite 52 at (0, 88) or as a
     * centred full-screen panel, and pages it ten lines at a time. It sets lastPage for nextPage
     * and draws with font style 2, leaving style 1 afterwards.
     */
    private void drawTextPopup(int textId) {
        font.setFontStyle(2);
        int width = 79;
        if (fullScreenPopup) {
            width = 100;
        }
        short[] lines = font.splitLines(getText(textId), width);
        // lines[0] holds the line count, so the panel is that many lines high plus 6 pixels.
        int height = (font.getLineHeight() + font.getLineSpacing()) * lines[0] + 6;
        // More than ten lines: show the text in pages of ten
        if (lines[0] > 10) {
            // lastPage is the index of the final page. For example, 25 lines gives 25 / 10 = 2
            // (pages 0, 1 and 2), while 20 lines gives 2 - 1 = 1, because a third page would be
            // empty.
            lastPage = lines[0] / 10;
            if (lines[0] % 10 == 0) {
                lastPage--;
            }
            // Paged text uses a fixed 10 pixels per line, so full pages are 100 high and the last
            // page fits its remainder. For example, 25 lines on page 2 gives (25 - 20) * 10 = 50.
            height = 100;
            if (currentPage == lastPage) {
                height = (lines[0] - currentPage * 10) * 10;
            }
        }
        if (fullScreenPopup) {
            panelHeight = height;
        } else {
            panelHeight = 0;
        }
        // The panel is centred vertically on y = 59 in the normal layout.
        int top = 59 - height / 2;
        if (!fullScreenPopup) {
            sprites[52].paintFrame(screenGraphics, 0, 0, 88, 0);
            screenGraphics.setColor(16777215);
            screenGraphics.fillRoundRect(41, top - 3, 85, height, 10, 10);
            screenGraphics.setColor(468289);
            screenGraphics.drawRoundRect(40, top - 3 - 1, 86, height + 1, 10, 10);
            // Draws at most ten lines, starting at line currentPage * 10.
            font.drawLines(screenGraphics, getText(textId), lines, 44, top, currentPage * 10, 10, 20);
        } else {
            screenGraphics.setColor(16777215);
            // The full-screen panel is centred on y = 58 (64 - 6). The clip keeps the lines inside
            // its border until the full 128 by 128 clip is restored below.
            screenGraphics.fillRoundRect(9, 64 - (panelHeight / 2 + 2) - 6, 110, 2 * (panelHeight / 2 + 2), 10, 10);
            screenGraphics.setColor(468289);
            screenGraphics.drawRoundRect(8, 64 - (panelHeight / 2 + 2) - 6 - 1, 111, 2 * (panelHeight / 2 + 2) + 1, 10, 10);
            screenGraphics.setClip(9, 64 - (panelHeight / 2 + 2) + 2 - 6, 110, (panelHeight / 2 + 2 << 1) - 4);
            font.drawLines(screenGraphics, getText(textId), lines, 14, (128 - height) / 2 - 6, currentPage * 10, 10, 20);
        }
        screenGraphics.setClip(0, 0, 128, 128);
        int promptId;
        // Game state 30 prompts with text 0, and every other state prompts with text 13.
        if (gameState == 30) {
            promptId = 0;
        } else {
            promptId = 13;
        }
        // Blinking prompt at the bottom
        if (++blinkTimer < 10) {
            font.drawString(screenGraphics, getText(promptId), 64, 119, 3);
        }
        if (blinkTimer >= 15) {
            blinkTimer = 0;
        }
        font.setFontStyle(1);
    }

    /**
     * Advances on key 18 or 5. Once currentPage passes lastPage, both reset to 0 and true is
     * returned. Text of ten lines or fewer never sets lastPage, which is then 0, so it finishes on
     * the first press.
     */
    private boolean nextPage(int key) {
        if (key == 18 || key == 5) {
            currentPage++;
            pageChanged = true;
        }
        if (currentPage > lastPage) {
            lastPage = 0;
            currentPage = 0;
            return true;
        }
        return false;
    }

    /**
     * Entry i of the current level's row.
     */
    private int getFrameEntry(int i) {
        return frameTable[levelIndex][i];
    }

    private int getPathStart(int i) {
        return enemyPaths[i][0];
    }

    /**
     * Replays each animation script into setSpriteFrame, drops the sprites listed in loadedSlots
     * and clears the level tables. It must run while enemyDefs and animTable are loaded, because
     * the first loop reads both without a null check.
     */
    private void releaseResources() {
        for (int i = 0; i < enemyDefs.length; i++) {
            if (animTable[i] != null) {
                for (int j = 0; j < animTable[i].length; j++) {
                    // Scripts are flat opcode streams. Opcode 0 takes two operands, which go to
                    // setSpriteFrame; 4 skips two operands, 5 skips one, and any other opcode is
                    // read as having none. The loop's own j++ then moves to the next opcode.
                    if (animTable[i][j] == 0) {
                        j++;
                        int b = animTable[i][j];
                        j++;
                        setSpriteFrame(b, animTable[i][j]);
                    } else if (animTable[i][j] == 4) {
                        j += 2;
                    } else if (animTable[i][j] == 5) {
                        j++;
                    }
                }
            }
        }
        // At most 53 entries are read, stopping early at the -1 end marker.
        for (int i = 0; i < 53; i++) {
            if (loadedSlots[i] == -1) {
                break;
            }
            sprites[loadedSlots[i]] = null;
        }
        actionIndex = 0;
        // enemyDefs is dropped whole, but for the other three tables the outer arrays are kept and
        // only their rows are nulled.
        enemyDefs = null;
        if (enemyPaths != null) {
            for (int i = 0; i < enemyPaths.length; i++) {
                enemyPaths[i] = null;
            }
        }
        if (frameTable != null) {
            for (int i = 0; i < frameTable.length; i++) {
                frameTable[i] = null;
            }
        }
        if (animTable != null) {
            for (int i = 0; i < animTable.length; i++) {
                animTable[i] = null;
            }
        }
    }

    /**
     * Id given to every entity created through spawnEntity.
     */
    private static final int DEFAULT_ENTITY_ID = 256;

    // Entities are stored in slots of 9 ints; +7 and +8 link the previous and next slot
    private int findEntity(int id) {
        // Follows the next links from headIndex, so only linked slots are searched. Returns the
        // base index of the first slot with this id, or -1.
        for (int i = headIndex; i != -1; i = entityPool[i + (9 - 1)]) {
            if (entityPool[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes the first slot whose id word is negative, which marks it free, so live entities need
     * ids of 0 or more. The position is stored in 8.8 as x << 8, and the slot is appended at the
     * tail after walking the whole list. For example, with slots 0 and 9 in use and 18 free, it
     * returns 18.
     */
    private int addEntity(int id, int x, int y, int spriteIdx, int imageIdx, int frameIdx, int drawType) {
        int i = 0;
        while (i < entityPool.length) {
            if (entityPool[i] < 0) {
                break;
            }
            i += 9;
        }
        if (i % 9 != 0 || i >= entityPool.length) {
            return -1;
        }
        entityPool[i] = id;
        entityPool[i + 1] = (x << 8);
        entityPool[i + 2] = (y << 8);
        entityPool[i + 3] = spriteIdx;
        entityPool[i + 4] = imageIdx;
        entityPool[i + 5] = frameIdx;
        entityPool[i + 6] = drawType;
        // An empty list makes the new slot the head. Otherwise, the slot is linked after the
        // current tail in both directions.
        if (headIndex == -1) {
            headIndex = i;
        } else {
            int last;
            for (last = headIndex; entityPool[last + (9 - 1)] != -1; last = entityPool[last + (9 - 1)]) {
            }
            entityPool[last + (9 - 1)] = i;
            entityPool[i + (9 - 2)] = last;
        }
        return i;
    }

    /**
     * Only x, y and spriteIdx reach addEntity. The entity always gets DEFAULT_ENTITY_ID, image -1,
     * word 5 set to 0 and draw type 1.
     */
    private int spawnEntity(int x, int y, int spriteIdx, int imageIdx, int frameIdx, int drawType) {
        return addEntity(DEFAULT_ENTITY_ID, x, y, spriteIdx, -1, 0, 1);
    }

    /**
     * Base indexes that are not multiples of 9 are ignored. The neighbours are relinked around the
     * slot, the head moves on if this slot was the head, and the slot then goes to clearSlot.
     */
    private void removeEntity(int i) {
        if (i % 9 != 0) {
            return;
        }
        int prev = entityPool[i + (9 - 2)];
        int next = entityPool[i + (9 - 1)];
        if (prev != -1) {
            entityPool[prev + (9 - 1)] = next;
        }
        if (next != -1) {
            entityPool[next + (9 - 2)] = prev;
        }
        if (headIndex == i) {
            headIndex = next;
        }
        clearSlot(i);
    }

    /**
     * Every slot goes to clearSlot, and the list is emptied by resetting headIndex; no links are
     * walked.
     */
    private void clearEntities() {
        for (int i = 0; i < entityPool.length; i += 9) {
            clearSlot(i);
        }
        headIndex = -1;
    }

    /**
     * Walks the list in link order, which is also the draw order. An entity is drawn when word 4
     * is set and its draw type matches. On pass 1 only, it is also drawn when its draw type is
     * above 2 and the level's enemy definition is not 11.
     */
    private void drawEntities(int drawType) {
        for (int i = headIndex; i != -1; i = entityPool[i + (9 - 1)]) {
            if (entityPool[i + 4] != -1 && entityPool[i + 6] == drawType
                    || entityPool[i + 6] > 2 && enemyDefs[levelIndex] != 11 && drawType == 1) {
                int spriteIdx = entityPool[i + 3];
                int x = roundFixed(entityPool[i + 1]);
                int y = roundFixed(entityPool[i + 2]) + clipShift;
                int imgIdx = entityPool[i + 4];
                int palIdx = entityPool[i + 5];
                // A sprite entity uses word 4 as its frame and word 5 as its palette. Without a
                // sprite, word 4 indexes images and the image is drawn with the TOP|LEFT anchor,
                // 20.
                if (spriteIdx != -1) {
                    SpriteFont spr = sprites[spriteIdx];
                    spr.setPalette(palIdx);
                    spr.paintFrame(screenGraphics, imgIdx, x, y, 0);
                } else if (imgIdx != -1) {
                    // A failing drawImage, such as one given a null image, is swallowed so that
                    // the remaining entities still draw.
                    try {
                        screenGraphics.drawImage(images[imgIdx], x, y, 20);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }
}
