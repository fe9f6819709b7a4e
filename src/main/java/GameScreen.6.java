/*
 * Draws one complete frame of whichever minigame `minigameId` selects, onto the shared
 * `GameCanvas.graphics`. It paints the theme background first. It then runs that minigame's
 * branch, which stacks its objects between numbered layers. Last come the overlays that every
 * minigame shares: popup, message, letterbox and tutorial, hint, countdown clock, transition bars,
 * power meter, scrolling instructions and the bottom bar. Drawing is not read-only. Several
 * branches advance animations, move the flying piece, step transition phases and clamp positions,
 * so the method must run exactly once per frame for that motion to keep its pace. Sprites come
 * from the static `sprites` table, indexed by fixed slot numbers.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
    private int[] textIds = {222, 223, 224, 225, 226, 227, 228};
    private int tutorialLine;
    private int offsetValue;
    private int[] valueList;
    private int tutorialPage;
    private int stepValue;
    private int[] paramList;
    private static int[] sharedList;
    private static int sharedValue;
    private int counter = 0;
    /**
     * Values read by the drawing code: 2 and 3 show the in-play marker, cursor and score bar; 4
     * shows the rising popup; 9, 10 and 11 hide the blinking instruction prompt; 10 and 11 also
     * hide the letterbox bars.
     */
    private int state;
    private int levelIndex;
    /**
     * Total length of the countdown. The clock compares `timeLimit` minus `timeElapsed` against
     * 4000 and divides by 1000 for its readout, so both values are kept in the same unit.
     */
    private int timeLimit;
    private int timeElapsed;
    private SpriteSet font;
    private SpriteSet messageFont;
    private static int scrollLineCount;
    private SpriteSet pointerSprite;
    private Animation cursorAnim;
    private int pointerOffset;
    private int extraX;
    private int extraY;
    private int extraWidth;
    private int extraHeight;
    private int popupX;
    private int popupY;
    private int popupRise;
    private int extraFrame;
    private int messageTextId;
    private boolean extraFlag;
    private int minigameId;
    private SpriteSet dialSprite;
    private boolean showInstructions;
    private int[] extraList;
    /**
     * `posX` and `posY` are fixed-point and always go through `GameCanvas.fromFixed` before use as
     * pixels; the list phase of minigame 12 writes clamped values back in fixed point with
     * `toFixed`.
     */
    private int posX;
    private int posY;
    private String popupText;
    private String messageText;
    private SpriteSet powerMeterSprite;
    private boolean showPopup;
    private boolean showLetterbox;
    private boolean showHint;
    private boolean showTransition;
    private boolean showTimer;
    private boolean showPowerMeter;
    private String hintText;
    private int powerValue;
    private int hintIcon;
    private int hintY;
    private int powerDisplay;
    /**
     * Vertical pixel offset of the scrolling instruction text inside the 40-pixel top bar; it
     * falls by one pixel per step and wraps back to two line heights below the top.
     */
    private int scrollOffset;
    /**
     * Time accumulated from `frameTime` since the last scroll step; reset to 0 each time it
     * reaches 50.
     */
    private long scrollTimer;
    private int[] levelTypes;
    private boolean useLinkedNodes;
    private int transitionBarHeight;
    private int transitionMessage;
    private int collectedAmount;
    private int usedAmount;
    private int stackCount;
    private int stackSize;
    private int unitSize;
    private int stackFrame;
    private int unitFrame;
    private boolean showEffect;
    private boolean highlightActive;
    private boolean showArrows;
    private boolean flyingItem;
    private int flyX;
    private int flyY;
    private Animation effectAnim;
    private int pendingCount;
    private static int controlScheme = 0;
    private int targetX;
    private int targetY;
    /**
     * Piece records of 5 ints each: x and y relative to the target, sprite frame, an unused slot,
     * and a kind at index 3 (kind 3 suppresses guide lines next to that piece).
     */
    private int[] pieceData;
    /**
     * Start offsets into `pieceData`, in the order the pieces are painted; later entries overlap
     * earlier ones.
     */
    private int[] pieceOrder;
    private SpriteSet pieceSprite;
    private Animation headAnim;
    private Animation bodyAnim;
    private int textId;
    private SpriteSet playerSprite;
    private SpriteSet dropSprite;
    private int playerFrame;
    private int dropFrame;
    /**
     * Flat x,y pairs for the falling drops; `dropCount` counts ints, not drops, so 6 means three
     * drops.
     */
    private int[] dropPositions;
    private int dropCount;
    private int rowHeight;
    private int areaTop;
    private int rowCount;
    private int cardPhase;
    private int markX;
    private int markY;
    private int markSpriteIndex;
    private int markFrame;
    /**
     * Fixed-point dial reading in degrees: 0 to 359 is the first turn on the inner ring, 360 and
     * above the second turn on the outer ring.
     */
    private int dialAngle;
    private boolean dialPressed;
    private boolean dialLocked;
    private boolean showDial;
    private int dialCenterX;
    private int dialCenterY;
    private boolean showTicks;
    private int tickStep;
    private int dialPhase;
    private Animation sparkAnim;
    /**
     * 160 ints in groups of 4 (40 particles); the first two of each group are the fixed-point x
     * and y drawn while `particleTime` is positive.
     */
    private int[] particles;
    private int particleTime;
    private int particleColor;
    private SpriteSet actionSprite;
    private Animation overlayAnim;
    private Animation itemAnim;
    private Animation glowAnim;
    private Animation waveAnim;
    private int actionState;
    private boolean glowVisible;
    private Animation buttonAnim;
    private static int emitterX = 0;
    private static int emitterY = 0;
    private boolean emitterAnimated;
    private int[] nodeIds;
    private int[] nodeValues;
    /**
     * Stage that becomes current once the second half of the transition animation finishes.
     */
    private int pendingStage;
    private int finalStage;
    private int stage;
    private Animation[] burstAnims;
    /**
     * Transition state held in its animation number: -1 idle, 0 first half, 1 second half;
     * minigame 10 steps 0 to 1 to -1 as each half finishes.
     */
    private Animation transitionAnim;
    private Animation markerAnim;
    private Animation[] markerAnims;
    private int markerPalette;
    private SpriteSet characterSprite;
    private int promptState;
    private SpriteSet boardSprite;
    private SpriteSet promptSprite;
    private int[] specialSlots;
    private int needleAngle;
    private SpriteSet gaugeSprite;
    private SpriteSet needleSprite;
    private Animation gaugeAnim;
    private int bonusTimer;
    private int meterFrame;
    private int meterThreshold;
    private int throwPhase;
    private boolean showThrowCursor;
    private SpriteSet ballSprite;
    private Animation catchAnim;
    private int ballFrame;
    private int flightStep;
    private int arcMidX;
    private int arcMidY;
    private int arcEndX;
    private int arcEndY;
    private int arcProgress;
    private SpriteSet resultSprite;
    private int resultFrame;
    private int extraLayerCount;
    private int layerMode;
    private int resultState;
    private int listPhase;
    /**
     * `itemCounts`, `itemValues`, `itemX`, `itemY`, `itemFrames`, `itemAnims` and `itemTextIds`
     * are parallel arrays indexed by item number.
     */
    private int[] itemCounts;
    private int[] itemValues;
    private int[] itemX;
    private int[] itemY;
    private int[] itemFrames;
    private Animation[] itemAnims;
    private int itemSpriteIndex;
    private int[] itemTextIds;
    /**
     * Index of the highlighted item in minigame 12, or -1 when none is selected.
     */
    private int selectedItem;
    private SpriteSet handSprite;
    private SpriteSet bubbleSprite;
    private int listedItemCount;
    private int selectTimer;
    private Animation leftAnim;
    private Animation rightAnim;
    private SpriteSet fillSprite;
    private int fillLevel;
    private int fillVisible;
    private int fillFrame;
    private int leftNodeY;
    private int rightNodeY;
    private int fillHeight;
    private int pourPhase;
    private int pourTime;
    private int liquidColor;
    private int pourCount;
    private int liquidLevel;
    private int glassOffsetX;
    private int glassOffsetY;
    private int liquidOffset;
    private Animation splashAnim;
    private Animation dropletAnim;
    private int pourDelay;
    private SpriteSet swingSprite;
    private int swingFrame;
    private int shadowFrame;
    private int shadowFrameMax;
    private SpriteSet barSprite;
    private int barFrame;
    private int barFillFrame;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private boolean facingRight;
    private int swingAmount;
    private int swingY;
    private int swingX;
    private int swingDirection;
    private int id;
    private boolean showTarget;
    private int objectX;
    private int objectY;
    private Animation swingAnim;
    private Animation tapeAnim;
    private Animation scannerAnim;
    private int scrollX;
    private int highlightX;
    private int scannerY;
    private int scannerStep;
    private int highlightWidth;
    private int scannerTop;
    private int scannerHeight;
    private Image stripImage;
    /**
     * Pairs per strip position; the odd entry at `(pos << 1) + 1` is the y of the mark at that
     * position.
     */
    private int[] stripMarks;
    private int stripLength;
    private int stripColor;
    private int highlightColor;
    private int markHeight;
    private int innerRadiusX;
    private int innerRadiusY;
    private int outerRadiusX;
    private int outerRadiusY;
    private int tileImageIndex;
    private Image[] tileImages;
    private int themeIndex;
    /**
     * Base text id per theme; the tutorial line shown is this base plus `tutorialPage` plus
     * `tutorialLine`.
     */
    private int[] tutorialTextBase;
    private boolean showTutorial;
    /**
     * Static flag cleared at the end of every `drawScene` call.
     */
    private static boolean repaintPending;
    private int screenWidth;
    private int screenHeight;
    /**
     * Static sprite table shared by all screens; slots such as 4, 8, 34, 62 and 88 are fixed, and
     * slots 133 and 173 are offset by `themeIndex`.
     */
    private static SpriteSet[] sprites;
    private Image bottomImage;
    /**
     * Duration of the current frame, added to `scrollTimer` to pace the instruction scroll.
     */
    private long frameTime;

    /**
     * Paints the whole scene in order: background, minigame branch, then shared overlays. Only
     * `barFlag` reaches `drawBottomBar`, as its second argument. Several branches change fields
     * while drawing, so calling this twice in one frame advances animations and movement twice.
     */
    private void drawScene(boolean redrawAll, boolean barFlag, boolean refreshFlag)
    {
        // Painted first so every later layer overlaps it; `themeIndex` picks one of the
        // consecutive background slots starting at 173.
        sprites[173 + this.themeIndex].drawFrame(GameCanvas.graphics, 0, 0, 0, 0);

        switch (this.minigameId)
        {
            case 0:
            {
                // Layer 0 lies behind the minigame objects, layer 1 sits between them, and layer 2
                // is drawn over them; the branches keep this order.
                this.drawLayer(0);
                this.drawLayer(1);
                // Rounds `usedAmount` up to the next multiple of `unitSize`, strictly above it.
                // With unitSize 2, used 5 gives 6 and used 4 also gives 6. With 3 stacks of 10
                // this leaves 24: 2 full stacks, leftover 4, 2 loose units. With used 15 the
                // remainder is 14: 1 stack, 2 loose units.
                int usedUnits = (this.usedAmount / this.unitSize + 1) * this.unitSize;
                int remaining;
                int fullStacks = (remaining = this.stackCount * this.stackSize - usedUnits) / this.stackSize;
                int leftover;
                int looseUnits = (leftover = remaining - fullStacks * this.stackSize) / this.unitSize;

                // At most two stacks are shown, and once two are shown no loose units appear
                // beside them, whatever the remainder.
                if (fullStacks >= 2)
                {
                    fullStacks = 2;
                    looseUnits = 0;
                }

                int drawX;

                // Stacks are laid out right to left from this x; levels whose count is 6 start
                // further left, at 103 instead of 190.
                if (this.getCount(this.levelIndex) == 6)
                {
                    drawX = 103;
                }
                else
                {
                    drawX = 190;
                }

                int stackWidth = this.pieceSprite.getFrameWidth(this.stackFrame);
                int stackIndex = 0;

                // Each stack is drawn one stack width left of the previous one; when the loop
                // ends, `drawX` is the next free slot.
                while (stackIndex < fullStacks)
                {
                    this.pieceSprite.drawFrame(GameCanvas.graphics, this.stackFrame, drawX, 106, 0);

                    // While nothing is flying, `flyX` follows the leftmost drawn piece, so a new
                    // flight starts from the left end of the row. It starts from 190, the reset
                    // value.
                    if (!this.flyingItem && drawX < this.flyX)
                    {
                        this.flyX = drawX;
                        this.flyY = 106;
                    }

                    stackIndex++;
                    drawX -= stackWidth;
                }

                // A negative `unitFrame` means no loose-unit frame; loose units are then skipped
                // and the flying piece uses the stack frame. The first loose unit sits one unit
                // width left of the next free stack slot.
                if (this.unitFrame >= 0)
                {
                    int unitWidth = this.pieceSprite.getFrameWidth(this.unitFrame);
                    int unitX = drawX - unitWidth;
                    int unitIndex = 0;

                    while (unitIndex < looseUnits)
                    {
                        this.pieceSprite.drawFrame(GameCanvas.graphics, this.unitFrame, unitX, 106, 0);

                        if (!this.flyingItem && unitX < this.flyX)
                        {
                            this.flyX = unitX;
                            this.flyY = 106;
                        }

                        unitIndex++;
                        unitX -= unitWidth;
                    }
                }

                // A flight begins once at least one unit has been collected, both counts are
                // non-negative and no highlight is active; it then continues until it lands.
                if (this.collectedAmount >= this.unitSize && looseUnits >= 0 && fullStacks >= 0 && !this.highlightActive)
                {
                    this.flyingItem = true;
                }

                // the taken piece moves towards the target in steps of 5 pixels
                if (this.flyingItem)
                {
                    if (Math.abs(this.targetY - this.flyY) > 2)
                    {
                        int step = this.flyY < this.targetY ? 5 : -5;
                        this.flyY += step;
                    }
                    else
                    {
                        this.flyY = this.targetY;
                    }

                    if (Math.abs(this.targetX - this.flyX) > 2)
                    {
                        int step = this.flyX < this.targetX ? 5 : -5;
                        this.flyX += step;
                    }
                    else
                    {
                        this.flyX = this.targetX;
                    }

                    this.pieceSprite.drawFrame(GameCanvas.graphics, this.unitFrame >= 0 ? this.unitFrame : this.stackFrame, this.flyX, this.flyY, 0);

                    // Landing needs both axes within 5 pixels and no pending pieces. Then the
                    // start point resets to (190, 106) for the next flight. From x 190 to a target
                    // at 120 the piece needs 14 steps.
                    if (Math.abs(this.targetY - this.flyY) < 5 && Math.abs(this.targetX - this.flyX) < 5 && this.pendingCount == 0)
                    {
                        this.flyingItem = false;
                        this.flyX = 190;
                        this.flyY = 106;
                    }
                }

                // Every placed piece is drawn relative to the target point with palette 11, set
                // before each draw in case the shared sprite set was left on another palette.
                for (int order = 0; order < this.pieceOrder.length; order++)
                {
                    int offset = this.pieceOrder[order];
                    int pieceX = this.pieceData[offset];
                    int pieceY = this.pieceData[offset + 1];
                    int pieceFrame = this.pieceData[offset + 2];
                    this.pieceSprite.setPalette(11);
                    this.pieceSprite.drawFrame(GameCanvas.graphics, pieceFrame, this.targetX + pieceX, this.targetY + pieceY, 0);
                }

                if (this.showInstructions)
                {
                    if (controlScheme == 0)
                    {
                        // dashed guide lines between neighbouring pieces
                        for (int piece = 5; piece < this.pieceData.length; piece += 5)
                        {
                            if (this.pieceData[piece + 3] != 3 && this.pieceData[piece + 3 - 5] != 3)
                            {
                                int lineX;
                                int cutX = lineX = this.pieceData[piece];
                                GameCanvas.setColor(1220626);

                                for (int dash = 1; dash <= 8; dash++)
                                {
                                    // Each dash spans two pixels. For dash 1 the offset is -30 +
                                    // 2*60/16 = -30 + 7, giving -25 to -24; dash 8 gives 28 to 29.
                                    // Eight short marks spread evenly over the 60-pixel height of
                                    // the piece.
                                    int dashTop = -30 + (dash << 1) * 60 / 16 - 2;
                                    int dashBottom = -30 + (dash << 1) * 60 / 16 - 1;
                                    GameCanvas.drawLine(this.targetX + cutX, this.targetY + dashTop, this.targetX + cutX, this.targetY + dashBottom);
                                }
                            }
                        }
                    }
                    else if (this.pendingCount < 4)
                    {
                        // The other control scheme draws one horizontal dashed line through the
                        // target instead, as five 6-pixel segments from -9 to +51. It stops once 4
                        // or more pieces are pending.
                        GameCanvas.setColor(1220626);

                        for (int dash = 1; dash <= 10; dash += 2)
                        {
                            GameCanvas.drawLine(this.targetX + dash * 6 - 15, this.targetY, this.targetX + (dash + 1) * 6 - 15, this.targetY);
                        }
                    }
                }

                if (this.highlightActive)
                {
                    this.drawHighlight();
                }

                if (this.showEffect)
                {
                    this.effectAnim.draw();
                }

                // The same cursor animation also runs under control scheme 1 below; when both
                // conditions hold it is updated twice in one frame, and it is drawn at two x
                // positions.
                if (this.state == 3 || this.state == 2)
                {
                    this.cursorAnim.update(1);
                    this.cursorAnim.setPosition(120, 170);

                    if (!this.cursorAnim.isFinished())
                    {
                        this.cursorAnim.draw();
                    }
                }

                if (controlScheme == 1)
                {
                    this.cursorAnim.update(1);
                    this.cursorAnim.setPosition(114, 170);

                    if (!this.cursorAnim.isFinished())
                    {
                        this.cursorAnim.draw();
                    }
                }

                if (this.showArrows)
                {
                    if (controlScheme == 0)
                    {
                        this.drawLeftArrow(17, 160);
                        this.drawRightArrow(220, 160);
                    }
                    else
                    {
                        // In the second scheme the arrows become a pointer (frame 12) raised by
                        // `pointerOffset` above y 100, plus a slider at (112, 210).
                        int pointerY = 100;
                        int pointerX = 112;
                        this.pointerSprite.drawFrame(GameCanvas.graphics, 12, 112, 100 - this.pointerOffset, 0);
                        this.drawSlider(112, 210);
                    }
                }

                this.drawLayer(2);
                break;
            }

            case 1:
            {
                this.drawLayer(0);
                this.drawLayer(1);
                this.drawLayer(2);

                if (this.state == 3 || this.state == 2)
                {
                    // Frame 12 of slot 4 marks the screen centre while play is running (states 2
                    // and 3); minigames 4 and 5 use the same marker.
                    sprites[4].drawFrame(GameCanvas.graphics, 12, this.screenWidth >> 1, this.screenHeight >> 1, 0);
                }

                // The head is drawn after the body and 10 pixels higher, so it overlaps the body's
                // top.
                this.bodyAnim.setPosition(GameCanvas.fromFixed(this.posX), GameCanvas.fromFixed(this.posY));
                this.bodyAnim.draw();
                this.headAnim.setPosition(GameCanvas.fromFixed(this.posX), GameCanvas.fromFixed(this.posY) - 10);
                this.headAnim.draw();
                this.updateText(this.textId);
                break;
            }

            case 2:
            {
                this.drawLayer(0);
                this.drawLayer(1);

                // Phase 0 shows only the score bar, a third of the way down; phase 1 and any
                // unlisted phase draw nothing between layers 1 and 2.
                switch (this.cardPhase)
                {
                    case 0:
                        this.drawScoreBar(this.screenWidth >> 1, this.screenHeight / 3);
                        break;

                    case 2:
                        this.drawCards();
                        break;

                    case 3:
                    case 4:
                        this.drawCards();

                        // A mark sprite index of 0 counts as no mark, so slot 0 can never be used
                        // as a mark.
                        if (this.markSpriteIndex > 0)
                        {
                            sprites[this.markSpriteIndex].drawFrame(GameCanvas.graphics, this.markFrame, this.markX, this.markY, 0);
                        }
                        break;

                    default:
                        break;
                }

                this.drawLayer(2);
                break;
            }

            case 3:
            {
                this.drawLayer(0);
                this.drawLayer(1);
                this.drawLayer(2);
                GameCanvas.setColor(0);

                if (this.showDial)
                {
                    int radiusX;
                    int radiusY;

                    // the second turn of the dial uses the outer ring
                    if (GameCanvas.fromFixed(this.dialAngle) < 360)
                    {
                        radiusX = this.innerRadiusX;
                        radiusY = this.innerRadiusY;
                    }
                    else
                    {
                        radiusX = this.outerRadiusX;
                        radiusY = this.outerRadiusY;
                    }

                    // 450 minus the reading is 90 minus the reading shifted by a full turn. It is
                    // converted with `toAngle` and scaled by the ring radii to place the hand on
                    // an ellipse around the dial centre.
                    int angle = GameCanvas.toAngle(450 - GameCanvas.fromFixed(this.dialAngle));
                    int pointX = GameCanvas.fromFixed(radiusX * GameCanvas.cos(angle));
                    int pointY = GameCanvas.fromFixed(radiusY * GameCanvas.sin(angle));
                    int flip = 0;
                    int degrees;

                    // During the second half of each turn (reading mod 360 from 180 to 359) the
                    // hand sprites get transform 1, so they mirror as they pass the bottom of the
                    // dial.
                    if ((degrees = GameCanvas.fromFixed(this.dialAngle) % 360) >= 180 && degrees < 360)
                    {
                        flip = 1;
                    }

                    // A locked dial draws frame 2 on the ring itself; otherwise the current slot
                    // is drawn on the ring and the hand sits just outside it.
                    if (this.dialLocked)
                    {
                        this.dialSprite.drawFrame(GameCanvas.graphics, 2, pointX + this.dialCenterX + 3, pointY + this.dialCenterY, flip);
                    }
                    else
                    {
                        int slotAngle;

                        if ((slotAngle = GameCanvas.fromFixed(this.dialAngle)) >= 360)
                        {
                            slotAngle %= 360;
                        }

                        int slotX = GameCanvas.fromFixed(radiusX * GameCanvas.cos(angle));
                        int slotY = GameCanvas.fromFixed(radiusY * GameCanvas.sin(angle));
                        this.drawRingSlot(slotAngle, slotX + this.dialCenterX, slotY + this.dialCenterY, 0);
                        // The hand sits 12 pixels further out horizontally and 8 vertically than
                        // the ring, and every dial sprite is shifted 3 pixels right.
                        int handX = GameCanvas.fromFixed((radiusX + 12) * GameCanvas.cos(angle));
                        int handY = GameCanvas.fromFixed((radiusY + 8) * GameCanvas.sin(angle));

                        if (this.dialPressed)
                        {
                            this.dialSprite.drawFrame(GameCanvas.graphics, 0, handX + this.dialCenterX + 3, handY + this.dialCenterY, flip);
                            this.dialSprite.drawFrame(GameCanvas.graphics, 1, handX + this.dialCenterX + 3, handY + this.dialCenterY, flip);
                        }
                        else
                        {
                            this.dialSprite.drawFrame(GameCanvas.graphics, 3, handX + this.dialCenterX + 3, handY + this.dialCenterY, flip);
                            this.dialSprite.drawFrame(GameCanvas.graphics, 4, handX + this.dialCenterX + 3, handY + this.dialCenterY, flip);
                        }
                    }

                    if (this.showTicks)
                    {
                        for (int tick = 1; tick < 4; tick++)
                        {
                            // Next multiple of `tickStep` above the reading. With reading 92 and
                            // step 45, tick 1 is (2+1)*45 = 135, and 92+45-135 = 2 is below 5, so
                            // it becomes 90: a tick passed less than 5 degrees ago stays shown.
                            // Its distance of 2 also selects the lit frame 10.
                            int tickAngle = (GameCanvas.fromFixed(this.dialAngle) / this.tickStep + tick) * this.tickStep;

                            if (GameCanvas.fromFixed(this.dialAngle) + this.tickStep * tick - tickAngle < 5)
                            {
                                tickAngle -= this.tickStep;
                            }

                            // Ticks never spill past the end of the current turn, so the inner
                            // ring shows none beyond 360 and the outer ring none beyond 720.
                            if (tickAngle > 360 && GameCanvas.fromFixed(this.dialAngle) < 360 || tickAngle > 720 && GameCanvas.fromFixed(this.dialAngle) < 720)
                            {
                                break;
                            }

                            int tickDirection = GameCanvas.toAngle(450 - tickAngle);
                            int tickX = GameCanvas.fromFixed(radiusX * GameCanvas.cos(tickDirection));
                            int tickY = GameCanvas.fromFixed(radiusY * GameCanvas.sin(tickDirection));
                            int tickFrame = 9;

                            if (Math.abs(GameCanvas.fromFixed(this.dialAngle) - tickAngle) < 5)
                            {
                                tickFrame = 10;
                            }

                            if (tickAngle >= 360)
                            {
                                tickAngle %= 360;
                            }

                            // Levels whose count is 1 or 2 use frames 1 and 2 instead of 9 and 10
                            // for the ticks.
                            if (this.getCount(this.levelIndex) == 1 || this.getCount(this.levelIndex) == 2)
                            {
                                tickFrame -= 8;
                            }

                            this.drawRingSlot(tickAngle, tickX + this.dialCenterX, tickY + this.dialCenterY, tickFrame);
                        }
                    }
                }

                this.drawHighlight();

                switch (this.dialPhase)
                {
                    case 0:
                        this.drawScoreBar(this.screenWidth >> 1, this.screenHeight >> 1);
                        break;

                    default:
                        break;
                }
                break;
            }

            case 4:
            {
                this.drawLayer(0);
                this.drawLayer(1);

                if (this.dropSprite != null)
                {
                    // Steps through x,y pairs; stopping at `dropCount - 2` keeps `drop + 1` inside
                    // the used part of the array.
                    for (int drop = 0; drop <= this.dropCount - 2; drop += 2)
                    {
                        int dropX = this.dropPositions[drop];
                        int dropY;

                        // Drops are drawn only strictly inside the play band. With `areaTop` 40, 5
                        // rows and row height 20, only y from 41 to 139 is visible.
                        if ((dropY = this.dropPositions[drop + 1]) < this.areaTop + this.rowCount * this.rowHeight && dropY > this.areaTop)
                        {
                            this.dropSprite.drawFrame(GameCanvas.graphics, this.dropFrame, dropX, dropY, 0);
                        }
                    }
                }

                if (this.state == 3 || this.state == 2)
                {
                    sprites[4].drawFrame(GameCanvas.graphics, 12, this.screenWidth >> 1, this.screenHeight >> 1, 0);
                }

                this.playerSprite.drawFrame(GameCanvas.graphics, this.playerFrame, GameCanvas.fromFixed(this.posX), GameCanvas.fromFixed(this.posY), 0);

                if (this.getCount(this.levelIndex) == 0)
                {
                    this.drawForeground();
                }
                else
                {
                    this.drawForeground();
                }

                this.drawLayer(2);
                break;
            }

            case 5:
            {
                this.drawLayer(0);
                this.drawLayer(1);

                if (this.state == 3 || this.state == 2)
                {
                    sprites[4].drawFrame(GameCanvas.graphics, 12, this.screenWidth >> 1, this.screenHeight >> 1, 0);
                }

                if (this.particleTime > 0)
                {
                    GameCanvas.setColor(this.particleColor);

                    // Each particle is a single pixel in `particleColor`; the step of 4 skips the
                    // two ints per particle that are not positions.
                    for (int particle = 0; particle < 160; particle += 4)
                    {
                        GameCanvas.fillRect(GameCanvas.fromFixed(this.particles[particle]), GameCanvas.fromFixed(this.particles[particle + 1]), 1, 1);
                    }
                }

                // The spark follows the player position, offset by the values `getTile` returns
                // for 3 and 4, and is advanced one step per frame.
                this.sparkAnim.setPosition(GameCanvas.fromFixed(this.posX) + this.getTile(3), GameCanvas.fromFixed(this.posY) + this.getTile(4));
                this.sparkAnim.update(1);
                this.sparkAnim.draw();
                this.drawLayer(2);
                break;
            }

            case 6:
            {
                this.drawLayer(0);
                this.drawLayer(1);

                // `levelIndex` is 1-based here; type 11 levels leave layer 2 out.
                if (this.levelTypes[this.levelIndex - 1] != 11)
                {
                    this.drawLayer(2);
                }

                if (this.getCount(this.levelIndex) == 2)
                {
                    if (this.specialSlots[0] != -1)
                    {
                    }
                }
                else
                {
                    this.boardSprite.drawFrame(GameCanvas.graphics, 0, 120, 102, 0);
                    int boardTop = 103;
                    int boardLeft = 32;
                    int tileX = 32;
                    int tileY = 103;
                    Image image = this.tileImages[this.tileImageIndex];

                    // 4 x 3 grid of tiles
                    for (int tile = 0; tile < 12; tile++)
                    {
                        // Anchor 20 is TOP|LEFT in MIDP `Graphics`. Twelve tiles form a 4 x 3 grid
                        // from (32, 103): after every fourth tile x returns to 32 and y moves down
                        // one tile height.
                        GameCanvas.graphics.drawImage(image, tileX, tileY, 20);
                        tileX += image.getWidth();

                        if ((tile + 1) % 4 == 0)
                        {
                            tileX = 32;
                            tileY += image.getHeight();
                        }
                    }
                }

                if (this.state == 2 || this.state == 3 || this.state == 4)
                {
                    // Each prompt state owns two consecutive frames, chosen by `frameCount / 6 %
                    // 2`, so the prompt blinks every 6 frames; state 1 alternates frames 2 and 3.
                    this.promptSprite.drawFrame(GameCanvas.graphics, 0 + (this.promptState << 1) + GameCanvas.frameCount / 6 % 2, 170, 246, 0);
                    this.drawSelector();
                }

                // State 4 still shows the prompt and selector but not the score bar.
                if (this.state != 3 && this.state != 2)
                {
                    break;
                }

                this.drawScoreBar(164, 220);
                break;
            }

            case 7:
            {
                this.drawLayer(0);
                int levelType;

                // Type 1 levels switch the hint and clock off by clearing their flags, so they
                // stay off afterwards, not just for this frame.
                if ((levelType = this.getCount(this.levelIndex)) == 1)
                {
                    if (this.showHint)
                    {
                        this.showHint = false;
                    }

                    this.showTimer = false;
                }

                if (levelType == 2)
                {
                    this.waveAnim.update(1);
                    this.waveAnim.draw();
                }

                this.drawLayer(1);

                if (levelType == 0 || levelType == 2 || levelType == 3)
                {
                    // With animation on, slot 88 plays animation 0, looping on `frameCount`.
                    // Otherwise five random frames of slot 62 are scattered inside the box of slot
                    // 88's frame 0. Both are drawn only while the glow is visible.
                    if (this.emitterAnimated && this.glowVisible)
                    {
                        sprites[88].drawAnimFrame(GameCanvas.graphics, 0, GameCanvas.frameCount % sprites[88].getAnimFrameCount(0), GameCanvas.fromFixed(emitterX), GameCanvas.fromFixed(emitterY), 0);
                    }
                    else
                    {
                        // `getFrameBounds` fills the array as left, top, right, bottom: x is
                        // picked from `bounds[0]`..`bounds[2]` and y from
                        // `bounds[1]`..`bounds[3]`.
                        int[] bounds = new int[4];
                        sprites[88].getFrameBounds(bounds, 0, GameCanvas.fromFixed(emitterX), GameCanvas.fromFixed(emitterY), 0);

                        for (int spark = 0; spark < 5; spark++)
                        {
                            if (this.glowVisible)
                            {
                                sprites[62].drawFrameTransformed(GameCanvas.graphics, GameCanvas.random(0, 5), GameCanvas.random(bounds[0], bounds[2]), GameCanvas.random(bounds[1], bounds[3]), 0, 0, 0);
                            }
                        }
                    }

                    this.drawForeground();

                    if (this.glowVisible)
                    {
                        this.glowAnim.update(1);
                        this.glowAnim.setPosition(GameCanvas.fromFixed(this.posX), GameCanvas.fromFixed(this.posY));
                        this.glowAnim.draw();
                    }

                    if (this.itemAnim.getAnimation() != -1)
                    {
                        this.itemAnim.getSprite().setPalette(this.getPaletteIndex());
                        this.itemAnim.setPosition(GameCanvas.fromFixed(this.posX), GameCanvas.fromFixed(this.posY));
                        this.itemAnim.update(1);
                    }
                }

                this.drawLayer(2);
                this.overlayAnim.update(1);
                this.overlayAnim.draw();

                if (levelType == 1)
                {
                    // Same two-frame blink scheme as the minigame 6 prompt, keyed by
                    // `actionState`; the button animation plays only if the slot named by
                    // `getTile(10)` is loaded and an animation is set.
                    this.actionSprite.drawFrame(GameCanvas.graphics, 0 + (this.actionState << 1) + GameCanvas.frameCount / 6 % 2, 170, 246, 0);

                    if (sprites[this.getTile(10)] != null && this.buttonAnim.getAnimation() != -1)
                    {
                        this.buttonAnim.update(1);
                        this.buttonAnim.draw();
                    }

                    this.drawSelector();
                }
                break;
            }

            case 8:
            {
                // The needle tip moves on a 14 by 10 pixel ellipse around the gauge centre (120,
                // 175).
                int angle = GameCanvas.toAngle(GameCanvas.fromFixed(this.needleAngle));
                int needleX = GameCanvas.fromFixed(14 * GameCanvas.cos(angle));
                int needleY = GameCanvas.fromFixed(10 * GameCanvas.sin(angle));
                this.drawLayer(0);
                this.drawLayer(1);
                this.gaugeSprite.drawFrame(GameCanvas.graphics, 1, 120, 175, 0);
                this.gaugeAnim.draw();
                this.needleSprite.drawFrame(GameCanvas.graphics, 0, needleX + 120, needleY + 175, 0);

                if (this.bonusTimer > 0)
                {
                    sprites[4].drawFrame(GameCanvas.graphics, 12, 120, 143, 0);
                }

                this.drawLayer(2);
                break;
            }

            case 9:
            {
                this.drawLayer(0);
                this.drawLayer(1);

                switch (this.throwPhase)
                {
                    case 0:
                    case 1:
                    {
                        // `computeArcPoint` returns its result in the static `GameCanvas.arcX` and
                        // `arcY`, so it must run right before they are read. Phases 0 and 1 follow
                        // the fixed arc from (120, 120) over (170, 80) to (220, 120).
                        GameCanvas.computeArcPoint(120, 120, 170, 80, 220, 120, this.flightStep);
                        // Picks one of four ball frames per quarter of the flight. With 20 arc
                        // steps the quarter is 5: steps 1 to 5 give 0, 6 to 10 give 1, and so on;
                        // step 0 also gives 0, because integer division truncates.
                        int frameStep = (this.flightStep - 1) / (GameCanvas.arcSteps >> 2);
                        this.ballSprite.drawFrame(GameCanvas.graphics, this.ballFrame + frameStep, GameCanvas.arcX, GameCanvas.arcY, 0);
                        break;
                    }

                    case 2:
                        GameCanvas.computeArcPoint(120, 120, this.arcMidX, this.arcMidY, this.arcEndX, this.arcEndY, this.arcProgress);
                        this.ballSprite.drawFrame(GameCanvas.graphics, this.ballFrame, GameCanvas.arcX, GameCanvas.arcY, 0);
                        break;

                    case 3:
                    case 4:
                        this.catchAnim.draw();
                        break;

                    default:
                        break;
                }

                this.drawLayer(2);

                // The throw cursor appears only before the throw (phase 0) and only while
                // `showThrowCursor` is set.
                if (this.throwPhase == 0 && this.showThrowCursor)
                {
                    this.cursorAnim.update(1);
                    this.cursorAnim.setPosition(170, 120);
                    this.cursorAnim.draw();
                }
                break;
            }

            case 10:
            {
                // Node values are pushed into the level every frame before layer 0 is drawn. Plain
                // mode sets each node's frame; linked mode writes field 5 of links 1 up to
                // `countLinks(node) - 1`. Negative ids are skipped.
                if (!this.useLinkedNodes)
                {
                    for (int node = 0; node < this.nodeIds.length; node++)
                    {
                        if (this.nodeIds[node] >= 0)
                        {
                            this.setNodeFrame(this.nodeIds[node], this.nodeValues[node]);
                        }
                    }
                }
                else
                {
                    for (int node = 0; node < this.nodeIds.length; node++)
                    {
                        if (this.nodeIds[node] >= 0)
                        {
                            for (int link = 1; link < this.countLinks(node); link++)
                            {
                                this.setLinkField(node, link, 5, this.nodeValues[node]);
                            }
                        }
                    }
                }

                this.drawLayer(0);

                // In the final stage the character is drawn before layer 1, so that layer covers
                // it; in other stages it is drawn later, over the markers and bursts.
                if (this.transitionAnim.getAnimation() == -1 && this.stage == this.finalStage)
                {
                    if (this.getCount(this.levelIndex) == 1)
                    {
                        this.characterSprite.drawFrame(GameCanvas.graphics, 5, GameCanvas.fromFixed(this.posX), GameCanvas.fromFixed(this.posY), 0);
                    }
                    else
                    {
                        this.characterSprite.drawFrame(GameCanvas.graphics, 0, GameCanvas.fromFixed(this.posX), GameCanvas.fromFixed(this.posY), 0);
                    }

                    System.out.println("1111111111111111");
                    GameCanvas.graphics.drawImage(this.bottomImage, 0, 260, 0);
                }

                this.drawLayer(1);

                if (this.useLinkedNodes)
                {
                    this.drawNodeLinks();
                }

                // First half of the transition; when it finishes, the second half (animation 1)
                // starts on the next frame.
                if (this.transitionAnim.getAnimation() == 0)
                {
                    this.transitionAnim.update(1);
                    // The bottom image is drawn both under and over the transition animation, so
                    // the strip below y 260 stays on top of it.
                    GameCanvas.graphics.drawImage(this.bottomImage, 0, 260, 0);
                    this.transitionAnim.draw();
                    GameCanvas.graphics.drawImage(this.bottomImage, 0, 260, 0);

                    if (this.transitionAnim.isFinished())
                    {
                        this.transitionAnim.setAnimation(1, 1);
                    }
                }

                if (!this.useLinkedNodes)
                {
                    if (this.markerAnim.spriteSet != null)
                    {
                        this.markerAnim.getSprite().setPalette(this.markerPalette);
                        this.markerAnim.update(1);
                        this.markerAnim.draw();
                    }
                }
                else
                {
                    for (int marker = 0; marker < this.markerAnims.length; marker++)
                    {
                        if (this.markerAnims[marker].spriteSet != null)
                        {
                            this.markerAnims[marker].getSprite().setPalette(this.markerPalette);
                            this.markerAnims[marker].update(1);
                            this.markerAnims[marker].draw();
                        }
                    }
                }

                // A burst with animation -1 is idle; each one plays once and is set back to -1
                // when finished, so it can be restarted by setting a new animation.
                for (int burst = 0; burst < this.burstAnims.length; burst++)
                {
                    if (this.burstAnims[burst].getAnimation() != -1)
                    {
                        this.burstAnims[burst].update(1);
                        this.burstAnims[burst].draw();

                        if (this.burstAnims[burst].isFinished())
                        {
                            this.burstAnims[burst].setAnimation(-1, -1);
                        }
                    }
                }

                // In every stage except the final one, the character is drawn over the markers and
                // bursts.
                if (this.transitionAnim.getAnimation() == -1 && this.stage != this.finalStage)
                {
                    if (this.getCount(this.levelIndex) == 1)
                    {
                        this.characterSprite.drawFrame(GameCanvas.graphics, 5, GameCanvas.fromFixed(this.posX), GameCanvas.fromFixed(this.posY), 0);
                    }
                    else
                    {
                        this.characterSprite.drawFrame(GameCanvas.graphics, 0, GameCanvas.fromFixed(this.posX), GameCanvas.fromFixed(this.posY), 0);
                    }

                    System.out.println("22222222222222");
                    GameCanvas.graphics.drawImage(this.bottomImage, 0, 260, 0);
                }

                // Second half of the transition; only when it finishes does `stage` take
                // `pendingStage`, so the stage changes while the screen is covered.
                if (this.transitionAnim.getAnimation() == 1)
                {
                    this.transitionAnim.update(1);
                    GameCanvas.graphics.drawImage(this.bottomImage, 0, 260, 0);
                    this.transitionAnim.draw();
                    GameCanvas.graphics.drawImage(this.bottomImage, 0, 260, 0);

                    if (this.transitionAnim.isFinished())
                    {
                        this.transitionAnim.setAnimation(-1, -1);
                        this.stage = this.pendingStage;
                    }
                }

                this.drawForeground();
                this.drawLayer(2);
                break;
            }

            case 11:
            {
                if (this.showHint)
                {
                    this.showHint = false;
                }

                this.drawLayer(0);
                this.drawLayer(1);

                if (this.useLinkedNodes)
                {
                    this.drawNodeLinks();
                }

                this.drawForeground();

                // In layer mode 1 the extra layers are drawn too: with `extraLayerCount` 1, layers
                // 2, 3 and 4 are drawn. Other modes draw only layer 2.
                if (this.extraLayerCount >= 0 && this.layerMode == 1)
                {
                    for (int layer = 0; layer <= this.extraLayerCount + 1; layer++)
                    {
                        this.drawLayer(layer + 2);
                    }
                }
                else
                {
                    this.drawLayer(2);
                }

                // Result state 0 shows the score bar instead of the result sprite; 2 adds the
                // slider outside layer mode 1, and 3 adds the centre marker, frame 17.
                if (this.resultState != 0)
                {
                    this.resultSprite.drawFrame(GameCanvas.graphics, this.resultFrame, GameCanvas.fromFixed(this.posX), GameCanvas.fromFixed(this.posY), 0);
                }
                else
                {
                    this.drawScoreBar(112, 70);
                }

                if (this.resultState == 2 && this.layerMode != 1)
                {
                    this.drawSlider(112, 70);
                }

                if (this.resultState == 3)
                {
                    sprites[4].drawFrame(GameCanvas.graphics, 17, this.screenWidth >> 1, this.screenHeight >> 1, 0);
                }
                break;
            }

            case 12:
            {
                this.drawLayer(0);
                this.drawLayer(1);

                if (this.getCount(this.levelIndex) == 9)
                {
                    this.overlayAnim.update(1);
                    this.overlayAnim.draw();
                }

                switch (this.listPhase)
                {
                    case 1:
                    {
                        // The box height is each row's icon height plus 12, plus 25 for the title.
                        // Two rows of 20-pixel icons give 2*32 + 25 = 89, and the box is centred
                        // vertically.
                        int centerY = this.screenHeight >> 1;
                        int boxHeight = 0;

                        for (int item = 0; item < this.listedItemCount; item++)
                        {
                            boxHeight += sprites[this.itemSpriteIndex].getFrameHeightAt(this.itemFrames[item], 0) + 12;
                        }

                        boxHeight += 25;
                        // Left edge of a 180-pixel column, centred: a 240-pixel screen gives 30.
                        // `>>` binds after the subtraction.
                        int boxLeft = this.screenWidth - 180 >> 1;
                        int lineY = centerY - boxHeight / 2;
                        Image image = createFilledImage(this.screenWidth, boxHeight, 0, 176);
                        GameCanvas.graphics.drawImage(image, 0, lineY, 0);
                        this.font.drawString(GameCanvas.graphics, GameCanvas.getText(146), 120, lineY + 12, 3);
                        lineY += 25;
                        // Stays 1 only when no item count is above 1; the "X 1" labels appear only
                        // in that case.
                        int allSingle = 1;

                        for (int item = 0; item < this.listedItemCount; item++)
                        {
                            if (this.itemCounts[item] > 1)
                            {
                                allSingle = 0;
                            }
                        }

                        for (int item = 0; item < this.listedItemCount; item++)
                        {
                            lineY += 6;
                            int iconStep = sprites[this.itemSpriteIndex].getFrameWidthAt(this.itemFrames[item], 0) + 10;

                            // One icon per counted item, laid out from the right edge leftwards,
                            // each step the icon width plus 10.
                            for (int copy = 0; copy < this.itemCounts[item]; copy++)
                            {
                                sprites[this.itemSpriteIndex].drawFrame(GameCanvas.graphics, this.itemFrames[item], this.screenWidth - 10 - copy * iconStep - iconStep / 2, lineY, 0);
                            }

                            this.drawLabel(GameCanvas.getText(this.itemTextIds[item]), this.font, boxLeft + 5,
                                    lineY + sprites[this.itemSpriteIndex].getFrameHeightAt(this.itemFrames[item], 0) / 2, 120, 6);

                            // A count of 1 gets its "X" label only when every item is single.
                            if (this.itemCounts[item] == 1 && allSingle != 0)
                            {
                                this.drawLabel(new StringBuffer().append("X   ").append(this.itemCounts[item]).toString(),
                                        this.font, boxLeft + 25 + 120, lineY + sprites[this.itemSpriteIndex].getFrameHeightAt(this.itemFrames[item], 0) / 2, 120,
                                        6);
                            }

                            // Each row uses 6 + icon height + 6 pixels, matching the +12 per row
                            // in the box height.
                            lineY += sprites[this.itemSpriteIndex].getFrameHeightAt(this.itemFrames[item], 0) + 6;
                        }
                        break;
                    }

                    case 2:
                        this.drawLayer(1);
                        System.out.println(" hand freeeeeeeeeeee");
                        System.out.println(new StringBuffer().append("**m_posY ").append(GameCanvas.fromFixed(this.posY)).toString());
                        System.out.println(new StringBuffer().append("** m_posX").append(GameCanvas.fromFixed(this.posX)).toString());

                        // Keeps the hand between 12 and 224 in x and 23 and 248 in y, in pixels.
                        // The clamped fixed-point value is written back, so it also limits later
                        // movement.
                        if (this.posY < GameCanvas.toFixed(23))
                        {
                            this.posY = GameCanvas.toFixed(23);
                        }

                        if (this.posY > GameCanvas.toFixed(248))
                        {
                            this.posY = GameCanvas.toFixed(248);
                        }

                        if (this.posX < GameCanvas.toFixed(12))
                        {
                            this.posX = GameCanvas.toFixed(12);
                        }

                        if (this.posX > GameCanvas.toFixed(224))
                        {
                            this.posX = GameCanvas.toFixed(224);
                        }

                        System.out.println(new StringBuffer().append("m_posY ").append(GameCanvas.fromFixed(this.posY)).toString());
                        System.out.println(new StringBuffer().append(" m_posX").append(GameCanvas.fromFixed(this.posX)).toString());
                        this.handSprite.drawFrame(GameCanvas.graphics, 5, GameCanvas.fromFixed(this.posX), GameCanvas.fromFixed(this.posY), 0);

                        for (int item = 0; item < this.itemValues.length; item++)
                        {
                            // Each item's value is printed 45 pixels above the item position.
                            this.font.drawString(GameCanvas.graphics, new StringBuffer().append("").append(this.itemValues[item]).toString(),
                                    this.itemX[item], this.itemY[item] - 45, 3);
                        }

                        // speech bubble with the name of the selected item
                        if (this.selectedItem != -1)
                        {
                            String label = GameCanvas.getText(this.itemTextIds[this.selectedItem]);
                            int anchorX = this.itemX[this.selectedItem];
                            int anchorY = this.itemY[this.selectedItem] + 20;
                            int tipX = anchorX;
                            String text = label;
                            this.font.measureText(text);
                            int textWidth = SpriteSet.getLastTextWidth();
                            int tailWidth = this.bubbleSprite.getFrameWidthAt(0, 0);
                            int tailHeight = this.bubbleSprite.getFrameHeightAt(0, 0);
                            int capWidth = this.bubbleSprite.getFrameWidthAt(1, 0);
                            int capHeight = this.bubbleSprite.getFrameHeightAt(1, 0);
                            int borderColor = 12593160;
                            int shadeColor = 14186592;
                            // The bubble opens to the right unless tip x + text width + 2*(cap
                            // width + 2) reaches the screen width. With tip 150, text 60 and cap
                            // 8: 150 + 60 + 20 = 230, below 240, so it opens right.
                            int toRight = tipX + (textWidth + (capWidth + 2 << 1)) >= this.screenWidth ? 0 : 1;
                            int top;
                            int bottom = (top = anchorY + 4) + capHeight - 1;
                            int fillTop = top + 2;
                            // Vertical middle of the bubble; the shift applies to `bottom - top`,
                            // because `>>` binds after the subtraction.
                            int textY = top + (bottom - top >> 1);
                            int fillHeight = capHeight - 4;
                            int anchor = 2;
                            int capX;
                            int lineStart;
                            int fillX;
                            int fillWidth;
                            int textX;

                            // Opening right: the cap lies text width plus cap width right of the
                            // tip, and the fill runs from the tail end to the cap. Opening left
                            // mirrors this around the tip and uses anchor 3 for the sprites.
                            if (toRight != 0)
                            {
                                capX = tipX + capWidth + textWidth;
                                fillX = lineStart = tipX + tailWidth;
                                fillWidth = capX - lineStart;
                                textX = tipX + capWidth;
                            }
                            else
                            {
                                capX = tipX - capWidth - textWidth;
                                lineStart = tipX - tailWidth;
                                fillX = capX;
                                fillWidth = lineStart - capX;
                                textX = capX;
                                anchor = 3;
                            }

                            this.bubbleSprite.drawFrame(GameCanvas.graphics, 0, tipX, anchorY + tailHeight, anchor);
                            this.bubbleSprite.drawFrame(GameCanvas.graphics, 1, capX, top + capHeight, anchor);
                            GameCanvas.graphics.setColor(borderColor);
                            // Two-pixel border top and bottom in two shades; the fill starts 2
                            // pixels lower and is 4 pixels shorter than the cap, so it stays
                            // inside the border.
                            GameCanvas.graphics.drawLine(lineStart, top, capX, top);
                            GameCanvas.graphics.drawLine(lineStart, bottom - 1, capX, bottom - 1);
                            GameCanvas.graphics.setColor(shadeColor);
                            GameCanvas.graphics.drawLine(lineStart, top + 1, capX, top + 1);
                            GameCanvas.graphics.drawLine(lineStart, bottom, capX, bottom);
                            GameCanvas.graphics.setColor(16511446);
                            GameCanvas.graphics.fillRect(fillX, fillTop, fillWidth, fillHeight);
                            this.font.drawString(GameCanvas.graphics, text, textX, textY, 6);
                        }
                        break;

                    case 3:
                    case 4:
                        for (int item = 0; item < this.itemValues.length; item++)
                        {
                            // The selected item's value stays visible only while `selectTimer` is
                            // positive; after that only its animation is shown.
                            if (item != this.selectedItem || this.selectTimer > 0)
                            {
                                this.font.drawString(GameCanvas.graphics, new StringBuffer().append("").append(this.itemValues[item]).toString(),
                                        this.itemX[item], this.itemY[item] - 45, 3);
                            }
                        }

                        if (this.selectedItem != -1)
                        {
                            this.itemAnims[this.selectedItem].draw();
                        }
                        break;

                    default:
                        break;
                }

                this.drawLayer(2);
                break;
            }

            case 13:
                this.drawMinigameThirteen();
                break;

            case 14:
                this.drawMinigameFourteen();
                break;

            case 15:
            {
                this.drawLayer(0);
                int level;

                // The fill level in pixels drives three level nodes and a liquid block above y
                // 155. Up to 18 it is one 75-pixel-wide rectangle of height level + 1 (capped at
                // 18); beyond 18 a wider upper part is added.
                if ((level = GameCanvas.fromFixed(this.fillLevel)) > 0)
                {
                    this.setNodeFrame(this.findNode(5), 1);
                    this.setNodeImage(this.findNode(6), this.leftNodeY);
                    this.setNodeImage(this.findNode(4), this.rightNodeY);
                    GameCanvas.graphics.drawImage(createFilledImage(75, (level > 18 ? 17 : level) + 1, 6332640, 127), 83,
                            155 - (level > 18 ? 17 : level) - 2 - 3, 0);

                    if (level > 18)
                    {
                        // Upper part for levels above 18. Level 25 gives height 25 + 2 - 18 = 9 at
                        // y 155 - 25 - 3 = 127, 3 pixels wider on each side and overlapping the
                        // lower part by a few rows.
                        GameCanvas.graphics.drawImage(createFilledImage(78, level + 2 - 18, 6332640, 127), 81, 155 - level - 3, 0);
                    }
                }

                this.drawLayer(1);
                this.fillSprite.setPalette(0);
                this.leftAnim.draw();
                this.rightAnim.draw();

                if (this.fillVisible != 0)
                {
                    // The pouring stream is clipped to a window from (120, 75) that gets shorter
                    // as the fill rises: `fillHeight` minus the level plus 40.
                    int clipWidth = this.fillSprite.getFrameClipWidth(this.fillFrame);
                    int clipHeight = this.fillHeight - GameCanvas.fromFixed(this.fillLevel) + 40;
                    GameCanvas.graphics.setClip(120, 75, clipWidth, clipHeight);
                    int frameOffset = 0;
                    int frame;

                    // Alternating two consecutive frames on even and odd frame counts animates the
                    // stream without an `Animation`.
                    if (GameCanvas.frameCount % 2 == 0)
                    {
                        frame = this.fillFrame;
                    }
                    else
                    {
                        frame = this.fillFrame + 1;
                    }

                    this.fillSprite.drawFrame(GameCanvas.graphics, frame, 120, 75, 0);
                    // The clip must go back to the full screen, or layer 2 and everything after it
                    // would be cut to the stream window.
                    GameCanvas.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                }

                this.drawLayer(2);

                // The cursor animation is set every frame: 1 while anything is filled, 4 when
                // empty.
                if (this.fillLevel > 0)
                {
                    this.cursorAnim.setAnimation(1, -1);
                }
                else
                {
                    this.cursorAnim.setAnimation(4, -1);
                }

                this.cursorAnim.update(1);
                this.cursorAnim.setPosition(156, 38);
                this.cursorAnim.draw();
                break;
            }

            case 16:
            {
                if (this.pourPhase == 2)
                {
                    this.showHint = false;
                }

                this.drawLayer(0);

                if (this.pourPhase == 3)
                {
                    // Phases 3 and 5 fill a 28-pixel column from x 128 down to 5 pixels above y
                    // 160, each in its own colour. All three cases are shifted by the glass
                    // offsets.
                    int left = 128 + this.glassOffsetX;
                    int bottom = 160 + this.glassOffsetY;
                    int top = GameCanvas.fromFixed(this.liquidLevel) + this.liquidOffset;
                    int height = bottom - top - 5;
                    GameCanvas.graphics.setColor(4381005);
                    GameCanvas.graphics.fillRect(left, top, 28, height);
                }
                else if (this.pourPhase == 5)
                {
                    int left = 128 + this.glassOffsetX;
                    int bottom = 160 + this.glassOffsetY;
                    int top = GameCanvas.fromFixed(this.liquidLevel) + this.liquidOffset;
                    int height = bottom - top - 5;
                    GameCanvas.graphics.setColor(14599680);
                    GameCanvas.graphics.fillRect(left, top, 28, height);
                }
                else
                {
                    // Other phases fill a 76-pixel column from x 96 down to y 169; phase 4 takes
                    // its colour from `GameTables.colors` by `liquidColor`.
                    int left = 96 + this.glassOffsetX;
                    int bottom = 169 + this.glassOffsetY;
                    int top = GameCanvas.fromFixed(this.liquidLevel) + this.liquidOffset;
                    int height = bottom - top;

                    if (this.pourPhase == 4)
                    {
                        GameCanvas.graphics.setColor(GameTables.colors[this.liquidColor]);
                    }
                    else
                    {
                        GameCanvas.graphics.setColor(6332640);
                    }

                    GameCanvas.graphics.fillRect(left, top, 76, height);
                }

                this.drawLayer(1);

                // Splash and droplets show only once the pour delay has passed and at least one
                // pour has happened.
                if (this.pourTime >= this.pourDelay && this.pourCount > 0)
                {
                    this.splashAnim.draw();
                    this.dropletAnim.draw();
                }

                if (this.state == 3 || this.state == 2)
                {
                    // For frame counts 5 to 9 of every 10, the marker moves 3 pixels right and 3
                    // up, giving a bob.
                    int bob = 0;

                    if (GameCanvas.frameCount % 10 > 4)
                    {
                        bob = 3;
                    }

                    sprites[4].drawFrame(GameCanvas.graphics, 18, bob + 168, 110 - bob, 0);
                }

                this.drawLayer(2);
                break;
            }

            case 17:
            {
                this.drawLayer(0);

                if (this.showTarget)
                {
                    sprites[this.getTile(0)].drawFrame(GameCanvas.graphics, this.getTile(4), this.objectX, this.objectY, 0);
                }

                // Clamps the field itself, so the shadow frame never passes `shadowFrameMax` on
                // later frames either.
                if (this.shadowFrame >= this.shadowFrameMax)
                {
                    this.shadowFrame = this.shadowFrameMax;
                }

                this.swingSprite.drawFrame(GameCanvas.graphics, this.shadowFrame, this.objectX, this.swingY + 40, 0);
                this.drawLayer(1);
                this.drawLayer(2);

                // Only id 0 draws the facing marker from slot 34. Frame and x switch with
                // `facingRight`; both x and y come from `getTile`.
                if (this.id == 0)
                {
                    sprites[34].drawFrame(GameCanvas.graphics, this.facingRight ? 11 : 10, this.facingRight ? this.getTile(11) : this.getTile(10), this.getTile(9), 0);
                }

                // The swinging object is offset from `swingX` by the fixed-point swing amount
                // times the direction, so a direction of -1 mirrors the swing.
                this.swingSprite.drawFrame(GameCanvas.graphics, this.swingFrame, this.swingX + GameCanvas.fromFixed(this.swingAmount * this.swingDirection), this.swingY, 0);
                this.swingAnim.draw();
                // the bar is clipped to the score percentage
                GameCanvas.graphics.setClip(this.barX - (this.barWidth >> 1), this.barY - this.barHeight, this.getScorePercent() * this.barWidth / 100, this.barHeight);
                this.barSprite.drawFrame(GameCanvas.graphics, this.barFillFrame, this.barX, this.barY, 0);
                GameCanvas.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                // The bar fill is clipped to the score share, then the frame is drawn unclipped
                // over it. With bar width 80 and 45 percent, the fill shows 36 pixels from `barX -
                // 40`.
                this.barSprite.drawFrame(GameCanvas.graphics, this.barFrame, this.barX, this.barY, 0);
                break;
            }

            case 18:
            {
                this.drawLayer(0);
                this.drawLayer(1);
                this.tapeAnim.draw();
                // The tape strip is drawn inside a 170 by 55 window at (77, 26), cleared to
                // `stripColor` first so the scrolled image leaves no trail.
                GameCanvas.graphics.setClip(77, 26, 170, 55);
                GameCanvas.graphics.setColor(this.stripColor);
                GameCanvas.graphics.fillRect(77, 26, 170, 55);
                // The strip's right end sits at x 150 when `scrollX` is 0 and moves right as
                // `scrollX` grows.
                GameCanvas.graphics.drawImage(this.stripImage, 150 - this.stripLength + GameCanvas.fromFixed(this.scrollX), 26, 0);
                GameCanvas.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.cursorAnim.update(1);
                this.cursorAnim.setPosition(180, 53);
                this.cursorAnim.draw();
                this.drawLayer(2);
                this.scannerAnim.draw();
                int scanY = GameCanvas.fromFixed(this.scannerY);
                int stripPos;

                // highlight where the scanner overlaps the mark under it
                if ((stripPos = GameCanvas.fromFixed(this.scrollX)) > 0 && stripPos < this.stripLength
                        && scanY + this.scannerTop + this.scannerHeight > this.stripMarks[(stripPos << 1) + 1] - (this.markHeight >> 1)
                        && scanY + this.scannerTop < this.stripMarks[(stripPos << 1) + 1] + (this.markHeight >> 1))
                {
                    GameCanvas.graphics.setColor(this.highlightColor);
                    int highlightLeft = this.highlightX;
                    // The highlight covers only the overlap of the scanner band and the mark band.
                    // Scanner 50..60 and a mark at 58 with height 8 (54..62) give top 54 and
                    // height 6.
                    int highlightTop = GameCanvas.max(scanY + this.scannerTop, this.stripMarks[(stripPos << 1) + 1] - (this.markHeight >> 1));
                    int highlightW = this.highlightWidth;
                    int highlightH = GameCanvas.min(scanY + this.scannerTop + this.scannerHeight, this.stripMarks[(stripPos << 1) + 1] + (this.markHeight >> 1))
                            - GameCanvas.max(scanY + this.scannerTop, this.stripMarks[(stripPos << 1) + 1] - (this.markHeight >> 1));
                    GameCanvas.graphics.fillRect(highlightLeft, highlightTop, highlightW, highlightH);
                }
                break;
            }

            case 19:
                this.drawMinigameNineteen();
                break;

            // Any other id draws nothing of its own; only the background and the shared overlays
            // below appear.
            default:
            {
                new StringBuffer().append("This minigame (id: ").append(this.minigameId)
                        .append(" does not have draw function");
                break;
            }
        }

        if (this.showPopup)
        {
            // The popup rises 2 pixels per frame, only in state 4. A `popupX` of 0 means unplaced
            // and centres it. Starting from rise 0 it disappears after 11 frames, when the rise
            // reaches -22.
            if (this.state == 4)
            {
                this.popupRise -= 2;

                if (this.popupX == 0)
                {
                    this.popupX = this.screenWidth >> 1;
                    this.popupY = this.screenHeight >> 1;
                }

                this.font.drawString(GameCanvas.graphics, this.popupText, this.popupX, this.popupY + this.popupRise, 3);

                if (this.popupRise < -20)
                {
                    this.showPopup = false;
                }
            }
        }

        // `messageText` only switches the message on; the text shown is looked up from
        // `messageTextId`.
        if (this.messageText != null)
        {
            this.drawLabel(GameCanvas.getText(this.messageTextId), this.messageFont, this.screenWidth >> 1, 131, this.screenWidth, 17);
        }

        // Black 40-pixel bars at top and bottom, except in states 10 and 11; the tutorial picture
        // and text are drawn over them.
        if (this.showLetterbox && this.state != 11 && this.state != 10)
        {
            GameCanvas.setColor(0);
            GameCanvas.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            GameCanvas.fillRect(0, 0, this.screenWidth, 40);
            GameCanvas.fillRect(0, this.screenHeight - 40, this.screenWidth, 40);

            if (this.showTutorial)
            {
                sprites[133 + this.themeIndex].drawFrame(GameCanvas.graphics, 0, 0, -10, 0);
                this.font.setPalette(1);
                // The font palette is switched to 1 only for the tutorial box and set back to 0 so
                // later text uses the default palette.
                this.drawItemBox(this.font, this.tutorialTextBase[this.themeIndex] + (this.tutorialPage + this.tutorialLine), 81, 88, 144, 22);
                this.font.setPalette(0);
            }
        }

        if (this.showHint)
        {
            // With an icon set the hint starts at x 28, otherwise at x 10.
            if (this.hintIcon != -1)
            {
                this.messageFont.drawString(GameCanvas.graphics, this.hintText, 28, this.hintY, 36);
            }
            else
            {
                this.messageFont.drawString(GameCanvas.graphics, this.hintText, 10, this.hintY, 36);
            }
        }

        if (this.showTimer)
        {
            int total;
            int limit = total = this.timeLimit;
            int remaining;

            // Nothing is drawn once the time is used up. In the last 4000 units the clock shakes
            // up to 3 pixels each way and its sprite turns to palette 1, except during minigame
            // 12's list phase.
            if ((remaining = limit - this.timeElapsed) > 0)
            {
                int shakeX = 0;
                int shakeY = 0;

                // the clock shakes during the last four seconds
                if (remaining <= 4000 && (this.listPhase != 1 || this.minigameId != 12))
                {
                    shakeX = GameCanvas.random(-3, 3);
                    shakeY = GameCanvas.random(-3, 3);
                }

                GameCanvas.setColor(15771136);
                // The first arc shows the time left from the 12 o'clock position, the second shows
                // the time used. With a limit of 20000 and 5000 left, the arcs cover 90 and 270
                // degrees.
                GameCanvas.graphics.fillArc(shakeX + 103, shakeY + 223, 34, 34, 90, remaining * 360 / total);
                GameCanvas.setColor(16711680);
                GameCanvas.graphics.fillArc(shakeX + 103, shakeY + 223, 34, 34, 90 - (360 - remaining * 360 / total), 360 - remaining * 360 / total);
                // Integer division shows whole thousands, rounded down: 3999 shows 3.
                this.font.drawString(GameCanvas.graphics, new StringBuffer().append(remaining / 1000).append("").toString(), shakeX + 120, shakeY + 240, 3);

                if (remaining <= 4000 && (this.listPhase != 1 || this.minigameId != 12))
                {
                    sprites[8].setPalette(1);
                }
                else
                {
                    sprites[8].setPalette(0);
                }

                sprites[8].drawFrame(GameCanvas.graphics, 13, shakeX + 120, shakeY + 240, 0);
                // Palette 0 is restored because slot 8 is shared with other drawing.
                sprites[8].setPalette(0);
            }
        }

        if (this.showTransition)
        {
            GameCanvas.setColor(0);
            // Bars of height `transitionBarHeight` close in from top and bottom; message 1 adds
            // text 8 at the centre.
            GameCanvas.fillRect(0, 0, this.screenWidth, this.transitionBarHeight);
            GameCanvas.fillRect(0, this.screenHeight - this.transitionBarHeight, this.screenWidth, this.transitionBarHeight);

            switch (this.transitionMessage)
            {
                case 1:
                    this.font.drawString(GameCanvas.graphics, GameCanvas.getText(8), this.screenWidth >> 1, this.screenHeight >> 1, 3);
                    break;

                default:
                    break;
            }
        }

        if (this.showPowerMeter)
        {
            int meterWidth = this.powerMeterSprite.getFrameWidth(this.meterFrame);
            this.font.measureText(GameCanvas.getText(141));
            // Half the label width plus 10; the meter moves left by this much so the label fits to
            // its right.
            int labelShift = SpriteSet.getLastTextWidth() + 10 >> 1;

            // the displayed power eases towards the real value
            if (this.powerDisplay < this.powerValue * meterWidth / 500 && this.powerDisplay < meterWidth - 10)
            {
                // The target is `powerValue * meterWidth / 500` pixels. Rising, the display closes
                // a fifth of the gap each frame: from 0 toward 50 it goes 10, 18, 24. It stops
                // once the gap is under 5 or within 10 of the full width. Falling closes half the
                // gap each frame.
                this.powerDisplay += (this.powerValue * meterWidth / 500 - this.powerDisplay) / 5;
            }
            else if (this.powerDisplay > this.powerValue * meterWidth / 500)
            {
                this.powerDisplay -= (this.powerDisplay - this.powerValue * meterWidth / 500) / 2;
            }

            int meterHeight = this.powerMeterSprite.getFrameHeight(this.meterFrame);
            GameCanvas.graphics.setColor(16546326);
            // Two background blocks split at `meterThreshold`: the first is 5 pixels shorter than
            // the threshold, the second runs from the threshold to 4 pixels short of the full
            // width.
            GameCanvas.graphics.fillRect(120 - (meterWidth >> 1) + 6 - labelShift, 220 - meterHeight, this.meterThreshold - 5, meterHeight);
            int fillColor = 832512;

            // Past the threshold, the second block flashes the other colour on 4 of every 10
            // frames.
            if (this.powerDisplay > this.meterThreshold && GameCanvas.frameCount % 10 > 5)
            {
                fillColor = 393053;
            }

            GameCanvas.graphics.setColor(fillColor);
            GameCanvas.graphics.fillRect(120 - (meterWidth >> 1) + this.meterThreshold - labelShift, 220 - meterHeight, meterWidth - this.meterThreshold - 4, meterHeight);
            this.powerMeterSprite.drawFrame(GameCanvas.graphics, this.meterFrame, 120 - labelShift, 220, 0);
            int labelX = 120 - labelShift + 10 + (meterWidth >> 1);
            // Frame 16 marks the displayed power level along the meter.
            this.powerMeterSprite.drawFrame(GameCanvas.graphics, 16, 120 - (meterWidth >> 1) + this.powerDisplay + 5 - labelShift, 216, 0);
            this.font.drawString(GameCanvas.graphics, GameCanvas.getText(141), labelX, 203, 20);
        }

        if (this.showInstructions)
        {
            GameCanvas.setColor(0);
            GameCanvas.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            GameCanvas.fillRect(0, 0, this.screenWidth, 40);
            GameCanvas.fillRect(0, this.screenHeight - 40, this.screenWidth, 40);
            this.font.setPalette(0);
            // The text scrolls up one pixel each time at least 50 units of frame time have built
            // up, independent of frame rate.
            this.scrollTimer += this.frameTime;

            if (this.scrollTimer >= 50L)
            {
                this.scrollOffset--;
                this.scrollTimer = 0L;
            }

            short[] lines;
            // Wrapping to 230 pixels returns line data whose first entry is the line count; text
            // id 277 plus `minigameId` gives each minigame its own instructions.
            scrollLineCount = (lines = this.font.wrapText(GameCanvas.getText(277 + this.minigameId), 230))[0];

            // restart the scrolling text once it has left the top bar
            if (this.scrollOffset + (scrollLineCount + 2) * this.font.getLineHeight(1) == 0)
            {
                // The restart point needs the offset to reach the exact value; single-pixel steps
                // guarantee this. With 3 lines of height 12 it restarts at -60 and jumps to 24.
                this.scrollOffset = 2 * this.font.getLineHeight(1);
            }

            // Clipped to the top bar so the scrolling text never draws over the playfield.
            GameCanvas.graphics.setClip(0, 0, this.screenWidth, 40);
            this.font.drawWrappedText(GameCanvas.graphics, GameCanvas.getText(277 + this.minigameId), lines, this.screenWidth >> 1, 4 + this.scrollOffset, 0, -1, 1);
            GameCanvas.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

            // The prompt (text 299) blinks on 4 of every 10 frames and is hidden in states 9, 10
            // and 11.
            if (GameCanvas.frameCount % 10 > 5 && this.state != 9 && this.state != 11 && this.state != 10)
            {
                this.font.drawString(GameCanvas.graphics, GameCanvas.getText(299), this.screenWidth >> 1, 250, 3);
            }
        }

        // The bottom bar is drawn last, so it overlaps every branch and overlay.
        this.drawBottomBar(false, barFlag, false);
        // Cleared only after a complete frame has been drawn.
        repaintPending = false;
    }
}
