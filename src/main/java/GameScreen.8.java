/*
 * Runs and draws a results panel that reveals star counts row by row and then a score. update
 * moves a step counter held in boxX forward once per tick, timing each step by comparing the time
 * since startTime2 with durationMs. Each step sets bits in drawFlags, and paint reads those bits
 * to choose which layers to draw. setupResults jumps straight to the final step with every row
 * filled; it runs when the pointer is held or a confirm key or release arrives early. A confirm in
 * the final step makes update return true, and paint calls drawLevel instead whenever done is
 * false.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    private int[] levelOrder = {2, 1, 3, 7, 8, 55, 9, 10, -1, -1};
    private int[] buttonIds = {40, 41, 42, 43, 44, 45, 46};
    private int[] optionMenuKeys = {45, 46, 47, 48, 49, 50, 51, -1, 0};
    private int[] frameIds2 = {222, 223, 224, 225, 226, 227, 228};

    private int cols;
    private int[] cellCodes;
    private int rowCount;
    private static int[] sharedBuffer;
    private static int frameTick;
    private static int instanceCount = 0;

    // Drawing state machine
    private int dragStart;
    private Sprite smallFont;
    private Sprite buttonPanel;
    private Sprite titleFont;
    private int bonusPoints;
    private int countA;
    private int pendingCount;
    private String[] labels;
    /**
     * arrayY holds the number of stars each row currently shows, while arrayZ holds each row's
     * final count minus one; animateStars and setupResults copy arrayZ[i] + 1 into arrayY.
     */
    private int[] arrayY;
    private int[] arrayZ;
    private int cursorWidth;
    private int cursorHeight;
    private int rankValue;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int panelTargetY;
    private int panelStartY;
    private long startTime2;
    private int durationMs;
    private Sprite badgeSprite;
    private Sprite bladeGroup;
    private Sprite bonusSprite;
    private int animX;
    /**
     * Current step of update's switch; 7 has no case, so the screen idles there until a confirm
     * makes update return true.
     */
    private int boxX;
    /**
     * Frame index used both for the badge drawn in paint and for the full panel height in
     * getPanelHeight.
     */
    private int boxY;
    private boolean done;
    /**
     * Bit set of the FLAG_ constants below; paint checks FLAG_PAGES, FLAG_STARS, FLAG_SCORE and
     * FLAG_IMAGE.
     */
    private int drawFlags;
    private static int FLAG_HEADER = 1;
    private static int FLAG_PAGES = 2;
    private static int FLAG_BACKGROUND = 4;
    private static int FLAG_STARS = 8;
    private static int FLAG_BUTTONS = 16;
    private static int FLAG_SCORE = 32;
    private static int FLAG_HIDDEN = 64;
    private static int FLAG_IMAGE = 128;
    private static int FLAG_DONE = 256;
    private int[] introTextIds;
    private int bankIndex;
    private boolean[] flags;
    private boolean[] levelCleared;
    private int maxLevelUnlocked;
    private int confirmedIndex;
    private static int[] thresholds;
    private boolean hasBonus3;
    private int[] levelCoords;
    private static int pointerX;
    private static int pointerY;
    private static int releaseX;
    private static int releaseY;
    private int screenWidth;
    private int screenHeight;
    private static Sprite[] sprites;

    private void paint() {
        if (done) {
            int rowHeight = bladeGroup.getFrameHeight(3);
            // vertical offset that centres a star icon on a text row
            int starOffset = smallFont.getHeight() - rowHeight >> 1;

            bonusSprite.getFrameHeight(1);
            fireTriggers(0);
            GameCanvas.setColor(0xFFFFBE);
            // Frames the panel with one line just above its top edge and one on its bottom edge.
            GameCanvas.drawLine(panelX, panelY - 1, panelX + panelW, panelY - 1);
            GameCanvas.drawLine(panelX, panelY + panelH, panelX + panelW, panelY + panelH);

            badgeSprite.drawFrame(GameCanvas.graphics, boxY, 120, 0, 0);

            // Title: centred horizontally
            titleFont.drawString(GameCanvas.graphics, GameCanvas.getString(0xb), screenWidth >> 1, 10, 17);

            // Header text: centred horizontally
            buttonPanel.setMode(0);
            // The string index is shifted from the stored id, so an id of 50 selects string 243.
            buttonPanel.drawString(GameCanvas.graphics,
                    GameCanvas.getString(introTextIds[bankIndex] - 49 + 242),
                    screenWidth >> 1, 50, 17);

            // Row labels
            if ((drawFlags & FLAG_PAGES) != 0) {
                int textY = 89;
                // Stops one short of labels.length, and the line after the loop draws a fixed
                // string half a row below the last label.
                for (int row = 0; row < labels.length - 1; row++) {
                    smallFont.drawString(GameCanvas.graphics, labels[row], 20, textY, 20);
                    textY += rowHeight;
                }
                smallFont.drawString(GameCanvas.graphics, GameCanvas.getString(0x8e), 20, textY + rowHeight / 2, 20);
            }

            // Star icons, three per row
            if ((drawFlags & FLAG_STARS) != 0) {
                int starX = 176;
                int starY = 89;
                // Each row draws three icons 18 pixels apart at x 176, 194 and 212; the first
                // arrayY[row] use frame 3 and the rest use frame 4.
                for (int row = 0; row < arrayY.length - 1; row++) {
                    int filled = arrayY[row];
                    int s = 0;
                    while (s < 3) {
                        if (s < filled) {
                            bladeGroup.drawFrame(GameCanvas.graphics, 3, starX, starY + starOffset, 0);
                        } else {
                            bladeGroup.drawFrame(GameCanvas.graphics, 4, starX, starY + starOffset, 0);
                        }
                        s++;
                        starX += 18;
                    }
                    starX = 176;
                    starY += rowHeight;
                }

                if ((drawFlags & FLAG_SCORE) != 0) {
                    // starY has already moved past the last row here, so the score sits half a row
                    // below it.
                    buttonPanel.drawString(GameCanvas.graphics, rankValue + "", 176, starY + rowHeight / 2, 20);
                }
            }

            // Full-screen image overlay
            if ((drawFlags & FLAG_IMAGE) != 0) {
                GameCanvas.setClip(0, 0, screenWidth, screenHeight);
                // Covers the whole screen with a filled image before drawing the sprite and text
                // chosen by confirmedIndex on top.
                Image imageData = createFilledImage(screenWidth, screenHeight, 0, 144);
                GameCanvas.graphics.drawImage(imageData, 0, 0, 0);
                sprites[133 + confirmedIndex].drawFrame(GameCanvas.graphics, 0, 0, 30, 0);
                smallFont.setMode(1);
                this.drawItemBox(smallFont,
                        levelCoords[confirmedIndex] + thresholds[confirmedIndex],
                        65, 60, 164, 10);
                smallFont.setMode(0);
            }

            // Blinking prompt
            if ((drawFlags & FLAG_IMAGE) == 0 && GameCanvas.frameCounter % 8 > 4) {
                smallFont.drawString(GameCanvas.graphics,
                        GameCanvas.getString(0x12a),
                        screenWidth >> 1, 248, 3);
            }
        } else {
            this.drawLevel();
        }
        this.drawPanel(pointerX, pointerY);
    }

    private boolean update() {
        // Holding the pointer skips the animation, but not in step 7, so a hold alone never exits.
        if (GameCanvas.pointerHeld && boxX != 7) {
            setupResults();
        }

        // A release anywhere on screen counts as a confirm; clearTouch runs first so the same
        // release isn't handled again next tick.
        if (GameCanvas.isKeyPressed(0xb) || GameCanvas.isKeyPressed(5) || pointInRect(releaseX, releaseY, 0, 0, screenWidth, screenHeight)) {
            clearTouch();
            if (boxX == 7) {
                return true;
            }
            setupResults();
        }

        switch (boxX) {
            case 0: // Panel expand
                int elapsed = (int) (GameCanvas.getTime() - startTime2);
                boolean expandDone;
                // If durationMs is zero or negative this branch is taken at once, so the division
                // below never sees a zero divisor.
                if (elapsed >= durationMs) {
                    this.scrollTo(240, this.getPanelHeight());
                    expandDone = true;
                } else {
                    // The width term always comes out to 240, so only the height grows; with
                    // durationMs 400, elapsed 100 and a panel height of 200, the height is 50.
                    this.scrollTo(elapsed * (240 - 240) / durationMs + 240,
                            this.getPanelHeight() * elapsed / durationMs);
                    expandDone = false;
                }
                if (expandDone) {
                    boxX = 1;
                    // The ramp lasts 40 ms per unit of target; a cursorHeight of 25 gives 1000 ms,
                    // and at 400 ms cursorWidth is 10.
                    durationMs = 40 * cursorHeight;
                    drawFlags = FLAG_HEADER | FLAG_PAGES | FLAG_BACKGROUND;
                    startTime2 = GameCanvas.getTime();
                }
                break;
            case 1: { // Counter grows to its target
                int elapsedG = (int) (GameCanvas.getTime() - startTime2);
                boolean growDone;
                if (elapsedG >= durationMs) {
                    this.cursorWidth = this.cursorHeight;
                    if (this.cursorWidth < 0) {
                        this.cursorWidth = 0;
                    }
                    growDone = true;
                } else {
                    this.cursorWidth = this.cursorHeight * elapsedG / durationMs;
                    if (this.cursorWidth < 0) {
                        this.cursorWidth = 0;
                    }
                    growDone = false;
                }
                if (growDone) {
                    boxX = 3;
                    startTime2 = GameCanvas.getTime();
                    // The star phase gets 600 ms for each star in the first row's final count.
                    durationMs = 600 * (arrayZ[0] + 1);
                    drawFlags = FLAG_STARS | drawFlags;
                }
                break;
            }
            case 2:
                if (this.updateTween()) {
                    boxX = 3;
                    durationMs = 1800;
                    drawFlags = FLAG_HEADER | FLAG_PAGES | FLAG_STARS;
                    startTime2 = GameCanvas.getTime();
                }
                // Copied on every tick of this step, not only when the tween finishes.
                this.panelTargetY = this.bonusPoints;
                this.panelStartY = this.countA;
                break;
            case 3: // Star reveal animation
                // When done is set, the last row is left out here and its stars stay at their
                // current value.
                if (animateStars(0, done ? arrayY.length - 1 : arrayY.length)) {
                    if (done) {
                        drawFlags |= FLAG_SCORE;
                        startTime2 = GameCanvas.getTime();
                        durationMs = 1800;
                        boxX = 7;
                        break;
                    }
                    drawFlags |= FLAG_BUTTONS;
                    boxX = 7;
                }
                break;
            case 4: // Last row of stars
                if (animateStars(arrayY.length - 1, arrayY.length)) {
                    if (hasBonus3) {
                        boxX = 5;
                    } else {
                        boxX = 7;
                    }
                }
                break;
            case 5:
                drawFlags |= FLAG_DONE;
                break;
            case 6:
                drawFlags |= FLAG_IMAGE;
                drawFlags = drawFlags & (~FLAG_HIDDEN);
                boxX = 7;
                break;
        }

        // Cycles animX through the frames of sequence 0 and wraps to 0 after the last one.
        animX = (animX + 1 < bladeGroup.getFrameCount(0)) ? animX + 1 : 0;
        return false;
    }

    private boolean animateStars(int fromIndex, int toIndex) {
        int elapsed = (int) (GameCanvas.getTime() - startTime2);
        if (elapsed >= durationMs) {
            for (int i = fromIndex; i < toIndex; i++) {
                arrayY[i] = arrayZ[i] + 1;
            }
            return true;
        }
        // Grows from 0 toward 3 over durationMs; with durationMs 1800 and elapsed 1300 it is 2, so
        // a row whose arrayZ is 0 shows 1 star and a row whose arrayZ is 2 shows 2 stars.
        int revealIndex = elapsed * 3 / durationMs;
        for (int i = fromIndex; i < toIndex; i++) {
            if (arrayZ[i] + 1 < revealIndex) {
                arrayY[i] = arrayZ[i] + 1;
            } else {
                arrayY[i] = revealIndex;
            }
        }
        return false;
    }

    private void scrollTo(int newWidth, int newHeight) {
        this.panelW = newWidth;
        this.panelH = newHeight;
        // Centres the panel on point (120, 160); a width of 240 puts panelX at 0, and a height of
        // 100 puts panelY at 110.
        this.panelX = 120 - (this.panelW >> 1);
        this.panelY = 160 - (this.panelH >> 1);
    }

    private int getPanelHeight() {
        return sprites[3].getFrameHeight(boxY);
    }

    private void setupResults() {
        if (done) {
            if (hasBonus3) {
                // The overlay is chosen only when maxLevelUnlocked is below the level count,
                // rowCount + cols equals cellCodes.length - 1, and a next entry exists in
                // levelCleared that is still false.
                if (maxLevelUnlocked < levelCleared.length && rowCount + cols == cellCodes.length - 1 && confirmedIndex < levelCleared.length - 1 && !levelCleared[confirmedIndex + 1]) {
                    drawFlags = FLAG_HEADER | FLAG_PAGES | FLAG_STARS | FLAG_SCORE | FLAG_IMAGE;
                } else {
                    drawFlags = FLAG_HEADER | FLAG_PAGES | FLAG_STARS | FLAG_SCORE | FLAG_HIDDEN;
                }
            } else {
                drawFlags = FLAG_HEADER | FLAG_PAGES | FLAG_STARS | FLAG_SCORE;
            }
            // Puts both values at their end positions so nothing is left mid-slide.
            panelTargetY = 86;
            panelStartY = -40;
        } else {
            drawFlags = FLAG_HEADER | FLAG_PAGES | FLAG_BACKGROUND | FLAG_STARS | FLAG_BUTTONS;
            // Not done: the counter and panel go straight to their full size so the skipped growth
            // steps leave nothing half drawn.
            cursorWidth = cursorHeight;
            scrollTo(240, getPanelHeight());
        }
        // Fills every row, the last one included, so the star display matches the final counts
        // whichever step was skipped.
        for (int i = 0; i < arrayY.length; i++) {
            arrayY[i] = arrayZ[i] + 1;
        }
        boxX = 7;
    }
}
