/*
 * Draws a rotating carousel of selectable items, along with a caption box, arrows and a score bar,
 * and counts the distinct words in a suggestion list. drawWheel runs once per frame. It advances
 * wheelRotation while spacesFound is 1, using wrongChars as the step direction, and resets all
 * three fields once a full slot step is covered. Items are placed on an ellipse, sorted by height
 * and drawn back to front, and each shows either imageSelectedKey or its stars and score,
 * depending on offsetBase255[secondsLeft].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    private int[] SPR_WordColors3 = { 222, 223, 224, 225, 226, 227, 228 };

    private int currentWordIndex;

    private int tappedSlot = -1;

    private int[] wordSpellLen;

    private int[] nameStringIds;

    private int secondsLeft;

    private static int[] RING_BIT = new int[] { 7, 15, 13, 9 };

    private int spacesFound = 0;
    private int wrongChars = 0;
    private int wheelRotation = 0;

    private Image imageSelectedKey;
    private Image imagePassedBgRays;

    private int suggestPosition;

    private Sprite sFont;
    private Sprite PAnimSelection;

    private int[] starCounts;
    private int[] score;
    private int[] suggestWordIndices;

    private int wordSpellBlockAccumLen;

    private int letterBuilt;

    private static int[] offsetBase255;

    private Sprite fontHint;

    private static boolean drawing;

    private int screenW, screenH;

    private static Sprite[] sprites;

    private void drawWheel() {
        sprites[173 + letterBuilt].draw(this.graphics, 0, 0, 0, 0);
        if (spacesFound == 1) {
            // Integer math runs left to right, so with 6 slots, wrongChars 1 and deltaTimeMs 50
            // the step is 1*360/6 = 60, then 60*50/250 = 12 degrees this frame. A whole slot
            // therefore turns in about 250 ms.
            wheelRotation += wrongChars * 360 / wordSpellLen.length * deltaTimeMs / 250;
        }
        // Once the wrapped angle passes one slot step (60 degrees for 6 slots), the turn ends.
        // Clearing spacesFound stops further rotation.
        if (wrapAngle(wheelRotation) > 360 / wordSpellLen.length) {
            wheelRotation = 0;
            spacesFound = 0;
            wrongChars = 0;
        }
        // rows: x, y, depth key, slot
        int[][] wheelRenderData = new int[4][wordSpellLen.length];
        for (int i = 0; i < wordSpellLen.length; i++) {
            // Starting from currentWordIndex means the item at angle 0 is the current word.
            int slot = (currentWordIndex + i) % wordSpellLen.length;
            int wheelAngleRaw = (i * 360 / wordSpellLen.length + wheelRotation) % 360;
            // This converts degrees into the 1 << Actions.angleBits units that cos and sin take.
            // For example, 90 degrees becomes a quarter of that range.
            int wheelAngle = (1 << Actions.angleBits) * wheelAngleRaw / 360;
            wheelRenderData[0][slot] = this.screenW / 2 + scale(70 * cos(wheelAngle));
            // The vertical radius (12) is much smaller than the horizontal one (70), so the ring
            // looks tilted. The y value doubles as the depth key.
            wheelRenderData[1][slot] = this.screenH / 8 + scale(12 * sin(wheelAngle));
            wheelRenderData[2][slot] = wheelRenderData[1][slot];
            wheelRenderData[3][slot] = slot;
        }
        // sort slots back to front so nearer items are drawn last
        for (int i = 0; i < wordSpellLen.length; i++) {
            int A1 = wheelRenderData[2][i];
            int A2 = wheelRenderData[3][i];
            for (int j = i + 1; j < wordSpellLen.length; j++) {
                // Selection sort, ascending by depth key, moves both rows together so every key
                // keeps its slot. Items with smaller y come first and end up behind the rest.
                if (wheelRenderData[2][j] < A1) {
                    wheelRenderData[2][i] = wheelRenderData[2][j];
                    wheelRenderData[3][i] = wheelRenderData[3][j];
                    wheelRenderData[2][j] = A1;
                    wheelRenderData[3][j] = A2;
                    A1 = wheelRenderData[2][i];
                    A2 = wheelRenderData[3][i];
                }
            }
        }

        for (int i = 0; i < wordSpellLen.length; i++) {
            sprites[3].draw(this.graphics, 34, wheelRenderData[0][wheelRenderData[3][i]],
                    wheelRenderData[1][wheelRenderData[3][i]], 0);
            sprites[61].draw(this.graphics, 0, wheelRenderData[0][wheelRenderData[3][i]],
                    wheelRenderData[1][wheelRenderData[3][i]] + 77, 0);
            // The frame index is offset by wrongChars. Adding the length first keeps the modulo
            // non-negative when wrongChars is between -length and -1.
            sprites[166 + letterBuilt].draw(this.graphics,
                    (wheelRenderData[3][i] + wrongChars + wordSpellLen.length) % wordSpellLen.length,
                    wheelRenderData[0][wheelRenderData[3][i]], wheelRenderData[1][wheelRenderData[3][i]] + 77, 0);

            // Items whose index is above offsetBase255[secondsLeft] get only imageSelectedKey. The
            // rest get the text, the stars and the score.
            if (((wheelRenderData[3][i] + wrongChars + wordSpellLen.length)
                    % wordSpellLen.length) > offsetBase255[secondsLeft]) {
                this.graphics.drawImage(this.imageSelectedKey,
                        wheelRenderData[0][wheelRenderData[3][i]] - (this.imageSelectedKey.getWidth() / 2),
                        wheelRenderData[1][wheelRenderData[3][i]], 0);
            } else {
                this.sFont.draw(this.graphics, textOf(229), wheelRenderData[0][wheelRenderData[3][i]] - 55, wheelRenderData[1][wheelRenderData[3][i]] + 125, 20);

                int WIDTH = sprites[0x3c].getFrameWidth(0);
                int HEIGHT = sprites[0x3c].getFrameHeight(0);
                int posX = wheelRenderData[0][wheelRenderData[3][i]] + 60 - WIDTH - 2;
                // Subtraction binds tighter than >>, so this centres the star vertically within a
                // line of sFont.
                int posY = this.sFont.getHeight() - HEIGHT >> 1;
                // Stars are drawn right to left, starting 60 px right of the item's centre and
                // stepping one frame width each time.
                for (int j = 0; j < starCounts[(wheelRenderData[3][i] + wrongChars + wordSpellLen.length) % wordSpellLen.length]; j++) {
                    sprites[0x3c].draw(this.graphics, 0, posX, wheelRenderData[1][wheelRenderData[3][i]] + 125 + posY, 0);
                    posX -= WIDTH;

                }

                this.sFont.draw(this.graphics, textOf(230), wheelRenderData[0][wheelRenderData[3][i]] - 55,
                        wheelRenderData[1][wheelRenderData[3][i]] + 146, 20);
                // Subtracting 0xb from the item's string id gives its index into score.
                int index = nameStringIds[(wheelRenderData[3][i] + wrongChars + wordSpellLen.length) % wordSpellLen.length] - 0xb;
                this.sFont.draw(this.graphics, ("" + score[index]),
                        wheelRenderData[0][wheelRenderData[3][i]] + 55,
                        wheelRenderData[1][wheelRenderData[3][i]] + 146, Graphics.RIGHT | Graphics.TOP);

            }
            sprites[3].draw(this.graphics, 35, wheelRenderData[0][wheelRenderData[3][i]],
                    wheelRenderData[1][wheelRenderData[3][i]], 0);
        }

        this.graphics.drawImage(this.imagePassedBgRays, 0, 0, 0);

        PAnimSelection.reset(0);

        drawLabel(textOf(208), PAnimSelection, this.screenW >> 1, 9, 200, 3);

        int localCache = wordSpellLen[currentWordIndex];

        Sprite localFont = sFont;
        int textId = localCache;
        Sprite font = localFont;
        GameScreen form = this;

        // The first element of the result is used as the number of lines the text takes when
        // wrapped to 154 px.
        short[] res = font.select(textOf(textId), 154);
        int actualLines = res[0];
        int h = actualLines * ( font.getHeight() + font.getLineSpacing() );
        // The box gets 10 px of padding beyond the text height and starts at 218. The hint sprite
        // sits just below it, at h2 + 218.
        int h2 = h + 10;
        int y = 70;
        font.select(textOf(textId));
        if (actualLines == 1) {
            // For a single line, the third drawLabel argument becomes 65 + (154 - textHeight) / 2.
            y = 65 + ((154 - Sprite.textHeight()) >> 1);
        }

        graphics.setColor(0xf1e7cc);
        fillRect(65, 218, 164, h2, 20, 20);
        graphics.setColor(0x964916);
        drawRectOutline(65, 218, 164, h2, 20, 20);

        form.drawLabel(textOf(textId), font, y, 223, 154, 0);

        form.fontHint.draw( this.graphics, 0, 109, h2 + 218, 0 );

        if (spacesFound != 1) {
            int pointerAdjust = 0;
            // The arrows shift by 3 px for 5 of every 10 frames, which makes them pulse.
            if ((frameCount % 10) > 4) {
                pointerAdjust = 3;
            }


            sprites[34].draw(this.graphics, 14, pointerAdjust + 30,
                    108, 0);

            
            sprites[34].draw(this.graphics, 15, 210 - pointerAdjust,
                    108, 0);

            if( currentWordIndex <= offsetBase255[letterBuilt] )
                drawScoreBar(this.screenW >> 1, this.screenH >> 1);
        } else {
            // While the wheel is turning, the arrows and score bar are skipped and drawing is
            // cleared.
            drawing = false;
        }

        sprites[133 + letterBuilt].draw(this.graphics, 0, 0, 60, 0);



    }

    /**
     * Counts runs of equal neighbouring values, so {4,4,7,7,7,2} gives 3 and an empty array gives
     * 0.
     */
    private int getTotalWords() {
        int total = 0;
        int prev = -1;
        for (int i = 0; i < suggestWordIndices.length; i++) {
            if (prev != suggestWordIndices[i]) {
                prev = suggestWordIndices[i];
                total++;
            }
        }
        return total;
    }

    /**
     * Returns the zero-based run that holds suggestPosition. For {4,4,7,7,7,2} with
     * suggestPosition 3, the count reaches 2 and the method returns 1. If the position is never
     * reached, it returns the total minus one.
     */
    private int getCurrentWordNumber() {
        int number = 0;
        int prev = -1;
        for (int i = 0; i < suggestWordIndices.length; i++) {
            if (prev != suggestWordIndices[i]) {
                prev = suggestWordIndices[i];
                number++;
            }
            if (i == suggestPosition) {
                break;
            }
        }
        return number - 1;
    }

}
