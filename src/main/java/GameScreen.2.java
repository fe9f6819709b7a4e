/*
 * Runs one frame of a page-based menu: handleInput first gives handleEvent the chance to act on a
 * pending action code, then reads held keys, pressed keys and touch coordinates for the page held
 * in cols, and finally advances the highlight and selection animations and paints. Key and touch
 * handlers almost never switch pages themselves; they write an action code to pendingAction, or
 * set selectionMade or backPressed so that a code is taken from currentKeys once boardLayer's
 * animation ends. handleEvent turns that code into a page change, a toggle or a screen switch on
 * the next call. updateFade runs the intro in which entry labels fade in one by one, and until
 * finished3 is set the first confirm only skips that intro. The static touch fields use -1 for "no
 * value" and are passed to clearTouch after each handled touch.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    /**
     * Direction table for page 2, one row per entry and one column per key: key 3 reads column 0,
     * key 4 column 1, key 1 column 2 and key 2 column 3. For example, key 1 from entry 0 moves to
     * neighbors[0][2], which is 6. A -1 entry would leave the selection where it was.
     */
    private int[][] neighbors = {{2, 4, 6, 5}, {3, 3, 5, 2}, {6, 0, 1, 5}, {1, 1, 4, 6}, {0, 5, 6, 3}, {4, 0, 2, 1},
            {0, 2, 3, 4}};
    private int[] cellLabelIds = {222, 223, 224, 225, 226, 227, 228};
    /**
     * Highlighted entry, counted from the first visible row (rowCount) on the scrolling pages 1
     * and 4, so the absolute entry there is rowCount + actor.
     */
    private int actor;
    /**
     * Action code for handleEvent; -1 means nothing is pending.
     */
    private int pendingAction;
    /**
     * Id of the current page; every branch in handleInput switches on it. It starts at -1.
     */
    private int cols = -1;
    /**
     * Text ids of the page's entries; its length is the entry count used for wrapping and
     * scrolling.
     */
    private int[] cellCodes;
    /**
     * Action code for each entry, taken when that entry is confirmed; an entry whose code is -1 is
     * stepped over by the arrow keys, and the last code is used for back. When it is null, confirm
     * and back both return to action 0.
     */
    private int[] currentKeys;
    private int lastIndex = -1;
    /**
     * Index of the first visible row on pages 1 and 4.
     */
    private int rowCount;
    /**
     * Scroll offset that moves by 120 / visibleCount for every row the list scrolls.
     */
    private int colCount;
    private int selectedIndex;
    private Cursor cursorActor;
    private Cursor boardLayer;
    private Cursor cursor;
    /**
     * Index of the next entry for updateFade to render; it is set to visibleCount + 1 to skip the
     * intro.
     */
    private int animStep2;
    private int visibleCount;
    /**
     * Starts above 255, so the first call to updateFade renders the first strip straight away.
     */
    private int alpha = 4095;
    /**
     * ARGB pixels of the 200 x 19 strip that is fading in, 3800 values in all; it is null once the
     * intro is done.
     */
    private int[] levelData2;
    private Image backImage;
    private Graphics canvasGraphics;
    /**
     * Set once the intro fade is over or has been skipped; until then a confirm only ends the
     * intro.
     */
    private boolean finished3;
    private boolean allUnlocked;
    private boolean active = true;
    private boolean autoPlay = false;
    private int elapsedTicks = 0;
    private static int baseValue;
    private static int instanceCount = 0;
    private int dragStart;
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Set to 1 when the selection moves on pages 1 and 4; on page 4 while it is 1 handleInput only
     * draws the wheel and returns.
     */
    private int hites = 0;
    /**
     * Direction of the last move on pages 1 and 4: 1 for back, -1 for forward.
     */
    private int misses = 0;
    private int[] levelIds = {19, 6, 7, 8, 9, 10, 11, 12, 13};
    private Sprite smallFont;
    private Sprite buttonPanel;
    private Sprite itemFont;
    private static int animTick;
    private int altEvent;
    private int pendingCount;
    /**
     * Highlighted choice, 0 or 1, on confirm page 11; 0 takes pendingCount and 1 takes altEvent.
     */
    private int confirmChoice;
    private int savedEvent;
    private int[] frameDelays;
    private int[] levelStars;
    private int bankIndex;
    private boolean[] itemFlags;
    private Cursor[] buttonBars;
    private int maxLevelUnlocked;
    private int confirmedIndex;
    /**
     * Per-index limits that confirms on pages 1, 2 and 4 check selections against.
     */
    private static int[] thresholds;
    private boolean inputLocked2;
    private boolean onTitle;
    private boolean bonusMode;
    private int needsReset;
    private int difficulty2;
    private int fadeLevel;
    private int savedSelectionCopy;
    /**
     * Touch coordinates shared through static fields, where -1 means no value: touchX/touchY are
     * the press, releaseX/releaseY the release and dragX/dragY the current drag point.
     */
    private static int touchX;
    private static int touchY;
    private static int releaseX;
    private static int releaseY;
    private static int dragX;
    private static int dragY;
    private static int hasTouchX;
    private static int hasTouchY;
    private boolean pointerDown;
    /**
     * Slot that the last touch hit test reported; page 4 sets it to -1 after a drag step so that
     * the release which ends the drag selects nothing.
     */
    private static int pointerSelection;
    private int screenWidth;
    private int screenHeight;
    private boolean dirty3;
    private boolean soundOn;
    private static int activeSoundId;
    private boolean selectionMade;
    private boolean backPressed;

    /**
     * Handles one frame: pending actions first, then input, then animation. Input is ignored while
     * selectionMade is set, so one confirm can only fire one action.
     */
    private void handleInput() {

        // While the wheel on page 4 is moving, only the wheel and bottom bar are drawn. The bar's
        // middle flag is off when the selection is past thresholds[confirmedIndex] and either
        // inputLocked2 or bonusMode is set.
        if (this.hites == 1 && this.cols == 4)
        {
            this.drawWheel();
            if (this.actor > thresholds[this.confirmedIndex] && (this.inputLocked2 || this.bonusMode))
            {
                this.drawBottomBar(false, false, true);
                return;
            }
            this.drawBottomBar(false, true, true);
            return;
        }
        // Page 13 waits on every frame for key code 18 or 5; it then switches to page 7, stops
        // sound and shows text 19, and falls through to the normal handling in the same frame.
        if (this.cols == 13)
        {
            this.paintPage();
            if (getKeyCode() != 18 && getKeyCode() != 5)
            {
                return;
            }
            this.cols = 7;
            Cursor.stopSound();
            activeSoundId = -1;
            Dialogs.show(GameCanvas.getText(19), 0);
        }
        // A true result means handleEvent has changed state, so this frame's input is not read.
        if (handleEvent()) {
            return;
        }

        int heldKey;
        if ((heldKey = GameCanvas.getHeldKey()) >= 0 && !this.selectionMade)
        {
            // On page 10 a held key moves cellWidth in steps of 5 every frame. cellHeight holds
            // the signed step; key 1 caps the width at 85, and key 2 floors it at 230 - (baseValue
            // + instanceCount) * (animTick + 1).
            if (this.cols == 10 && heldKey == 1)
            {
                cellHeight = 5;
                cellWidth += cellHeight;
                if (cellWidth >= 85)
                {
                    cellWidth = 85;
                }
            }

            if (this.cols == 10 && heldKey == 2)
            {
                cellHeight = -5;
                cellWidth += cellHeight;
                if (cellWidth <= 230 - (baseValue + instanceCount) * (animTick + 1))
                {
                    cellWidth = 230 - (baseValue + instanceCount) * (animTick + 1);
                }
            }
        }

        int l;
        if ((l = getKeyCode()) >= 0 && !this.selectionMade)
        {
            // Pages 9, 7, 10 and 12 respond only to key code 19, mapped to action 0, or 4 on page
            // 10. They return before dirty3 and resetKeys and before any touch handling.
            if (this.cols == 9)
            {
                if (l == 19)
                {
                    this.pendingAction = 0;
                    this.paintPage();
                }
                return;
            }

            if (this.cols == 7)
            {
                if (l == 19)
                {
                    this.pendingAction = 0;
                    this.paintPage();
                }
                return;
            }
            if (this.cols == 10)
            {
                if (l == 19)
                {
                    this.pendingAction = 4;
                    this.paintPage();
                }
                return;
            }

            if (this.cols == 12)
            {
                if (l == 19)
                {
                    this.pendingAction = 0;
                    this.paintPage();
                    // Leaving page 12 also puts smallFont back on palette 0.
                    this.smallFont.setPalette(0);
                }
                return;
            }

            // Confirm key: each page checks its lock rules first and returns without acting if the
            // selection is not allowed.
            if (l == 5)
            {
                System.out.println(" GLKEY.FIREEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
                if (this.cols == 2)
                {
                    // A selection past maxLevelUnlocked is refused while inputLocked2 is set. The
                    // first accepted confirm with difficulty2 at 0 only moves difficulty2 to 1; a
                    // later confirm goes on to the selection animation.
                    if (this.maxLevelUnlocked < this.actor && this.inputLocked2)
                        return;
                    this.confirmedIndex = this.actor;

                    if (this.difficulty2 == 0)
                    {
                        this.difficulty2 = 1;
                        return;
                    }
                }
                else if (this.cols == 4)
                {
                    // On locked or bonus pages the absolute entry may not go past
                    // thresholds[confirmedIndex].
                    if ((this.inputLocked2 || this.bonusMode) && thresholds[this.confirmedIndex] < this.rowCount + this.actor)
                        return;

                    this.elapsedTicks = this.actor;
                }
                else if (this.cols == 1)
                {
                    if (!this.autoPlay && this.maxLevelUnlocked < this.actor && this.onTitle)
                        return;
                    this.confirmedIndex = this.actor;

                    // Counts the earlier entries whose levelStars equals maxLevelUnlocked and
                    // refuses the confirm if that count is over the threshold for this entry's
                    // star value. For example, with levelStars {0,1,1,1}, maxLevelUnlocked 1 and
                    // absolute entry 3, the count is 2, so the confirm is refused when
                    // thresholds[1] < 2.
                    if (!this.autoPlay && this.onTitle && this.levelStars[this.rowCount + this.actor] == this.maxLevelUnlocked)
                    {
                        int levelIndex = 0;
                        for (int i = 0; i < this.rowCount + this.actor; ++i)
                            if (this.levelStars[i] == this.maxLevelUnlocked)
                                levelIndex++;

                        if (thresholds[this.levelStars[this.rowCount + this.actor]] < levelIndex)
                            return;
                    }
                }
                else if (this.cols == 3)
                {
                    if (!this.autoPlay && this.maxLevelUnlocked < this.actor && this.onTitle)
                        return;
                    this.confirmedIndex = this.actor;
                }
                else if (this.cols == 11)
                {
                    // Choice 0 takes pendingCount and anything else takes altEvent. Code 8 also
                    // runs resetState, and any exception it throws is ignored.
                    if (this.confirmChoice == 0)
                    {
                        this.pendingAction = this.pendingCount;

                        if (this.pendingAction == 8)
                        {
                            try
                            {
                                this.resetState();
                            }
                            catch (Exception exception)
                            {
                            }
                        }
                    }
                    else
                        this.pendingAction = this.altEvent;

                    return;
                }
                else if (this.cols == 8)
                {
                    // Page 8 acts at once, with no selection animation, and indexes currentKeys by
                    // actor alone.
                    this.pendingAction = this.currentKeys[this.actor];
                    return;
                }

                // While the intro is still running, this confirm only ends it.
                if (!this.finished3)
                {
                    this.finished3 = true;
                    this.animStep2 = this.visibleCount + 1;
                    return;
                }

                if (this.currentKeys == null)
                {
                    this.pendingAction = 0;
                    this.paintPage();
                    return;
                }

                // Page 0 plays boardLayer animation 2 and other pages play 3, except page 4, which
                // plays none. The action itself is taken at the end of handleInput once the
                // animation is done.
                if (this.cols == 0)
                {
                    this.boardLayer.setAnimation(2, 1);
                }
                else if (this.cols != 4)
                    this.boardLayer.setAnimation(3, 1);

                this.selectionMade = true;
            }
            else if (l == 1)
            {
                // Key 1. On page 11 it toggles the choice: counting down from 0 wraps to 1.
                if (this.cols == 11)
                {
                    if (--this.confirmChoice < 0)
                        this.confirmChoice = 1;

                    int resId = this.confirmChoice == 0 ? 3 : 4;
                    this.smallFont.setText(GameCanvas.getText(resId));
                    // Centres the cursor 30 pixels left of the label and puts it one row below y
                    // 180 for each choice. For example, with choice 1, a panel height of 20 and
                    // spacing of 4, y is 180 + 2 * 24 = 228.
                    this.cursor.setPosition((this.screenWidth >> 1) - 30 - (Sprite.getTextWidth() >> 1),
                            180 + (this.confirmChoice + 1) * (this.buttonPanel.getHeight() + this.buttonPanel.getSpacing()));
                }
                else if (this.cols == 2)
                {
                    int actorIndex = this.actor;
                    this.actor = this.neighbors[this.actor][2];

                    if (this.actor == -1)
                        this.actor = actorIndex;
                }
                else if (this.actor > 0)
                {
                    --this.actor;
                    if (this.currentKeys[this.actor] == -1) {
                        --this.actor;
                    }
                }
                else
                    this.actor = this.cellCodes.length - 1;

                // Scrolls the list so the highlight stays two rows from the top. After a wrap to
                // the last entry, the window is moved so that entry is on the bottom visible row;
                // with 8 entries and 5 visible, rowCount becomes 3 and actor 4.
                if (this.cols == 1 || this.cols == 4)
                {
                    // keep the selection inside the visible rows
                    if (this.actor < 2)
                    {
                        if (this.rowCount > 0)
                        {
                            this.rowCount--;
                            this.actor++;
                            this.colCount -= 120 / this.visibleCount;
                        }
                    }
                    else if (this.actor == this.cellCodes.length - 1)
                    {
                        this.rowCount = this.cellCodes.length - this.visibleCount;
                        this.actor = this.visibleCount - 1;
                    }

                    // The text looked up here is not used.
                    GameCanvas.getText(this.cellCodes[this.rowCount + this.actor]);

                    // Starts the wheel turning backward; the early return at the top of
                    // handleInput then runs on page 4.
                    this.misses = 1;
                    this.hites = 1;
                }
            }
            else if (l == 2)
            {
                if (this.cols == 11)
                {
                    if (++this.confirmChoice > 1)
                        this.confirmChoice = 0;

                    int resId = this.confirmChoice == 0 ? 3 : 4;
                    this.smallFont.setText(GameCanvas.getText(resId));
                }
                else if (this.cols == 2)
                {
                    int actorIndex = this.actor;
                    this.actor = this.neighbors[this.actor][3];

                    if (this.actor == -1)
                        this.actor = actorIndex;
                }
                else if (this.rowCount + this.actor < this.cellCodes.length - 1)
                {
                    ++this.actor;
                    if (this.currentKeys[this.actor] == -1) {
                        if (this.rowCount + this.actor + 1 <= this.cellCodes.length - 1)
                            ++this.actor;
                        else
                        {
                            this.rowCount = 0;
                            this.actor = 0;
                        }
                    }
                }
                else
                {
                    this.rowCount = 0;
                    this.actor = 0;
                }
                if (this.cols == 1 || this.cols == 4)
                {
                    // Scrolls down one row once the highlight passes row 2, as long as more rows
                    // are hidden below.
                    if (this.actor > 2 && this.rowCount < this.cellCodes.length - this.visibleCount)
                    {
                        this.actor--;
                        this.rowCount++;
                        this.colCount += 120 / this.visibleCount;
                    }

                    GameCanvas.getText(this.cellCodes[this.rowCount + this.actor]);

                    this.misses = -1;
                    this.hites = 1;
                }
            }
            else if (l == 3)
            {
                if (this.cols == 2)
                {
                    int actorIndex = this.actor;
                    this.actor = this.neighbors[this.actor][0];

                    if (this.actor == -1)
                        this.actor = actorIndex;
                }
                else if (this.cols == 1 || this.cols == 4)
                {
                    if (this.actor > 0)
                    {
                        this.actor--;
                        if (this.currentKeys[this.actor] == -1) {
                            this.actor--;
                        }
                    }
                    else
                    {
                        this.actor = this.cellCodes.length - 1;
                    }

                    // keep the selection inside the visible rows
                    if (this.actor < 2)
                    {
                        if (this.rowCount > 0)
                        {
                            this.rowCount--;
                            this.actor++;
                            this.colCount -= 120 / this.visibleCount;
                        }
                    }
                    else if (this.actor == this.cellCodes.length - 1)
                    {
                        this.rowCount = this.cellCodes.length - this.visibleCount;
                        this.actor = this.visibleCount - 1;
                    }

                    GameCanvas.getText(this.cellCodes[this.rowCount + this.actor]);

                    this.misses = 1;
                    this.hites = 1;
                }
            }
            else if (l == 4)
            {
                if (this.cols == 2)
                {
                    int actorIndex = this.actor;
                    this.actor = this.neighbors[this.actor][1];

                    if (this.actor == -1)
                        this.actor = actorIndex;
                }
                else if (this.cols == 4 || this.cols == 1)
                {
                    if (this.rowCount + this.actor < this.cellCodes.length - 1)
                    {
                        this.actor++;
                        if (this.currentKeys[this.actor] == -1) {
                            this.actor++;
                        }
                    }
                    else
                    {
                        this.rowCount = 0;
                        this.actor = 0;
                    }

                    if (this.actor > 2 && this.rowCount < this.cellCodes.length - this.visibleCount)
                    {
                        this.actor--;
                        this.rowCount++;
                        this.colCount += 120 / this.visibleCount;
                    }

                    GameCanvas.getText(this.cellCodes[this.rowCount + this.actor]);

                    this.misses = -1;
                    this.hites = 1;
                }
            }
            else if (l == 19 && this.cols != 11)
            {
                if (this.currentKeys == null) {
                    if (this.cols == 11 && this.confirmChoice == 0)
                    {
                        this.pendingAction = 8;
                        return;
                    }
                    if (this.cols == 12)
                    {
                        this.pendingAction = 8;
                        return;
                    }
                    this.pendingAction = 0;
                    this.paintPage();
                    return;
                }
                this.backPressed = true;
                this.boardLayer.setAnimation(3, 1);
            }

            // Reached only by keys that were not consumed by an early return. resetKeys keeps the
            // same press from being read again next frame.
            this.dirty3 = true;
            GameCanvas.resetKeys();
        }

        // Touch handling runs only when a touch position is set and no selection is in progress.
        if (!(hasTouchX == -1 && hasTouchY == -1) && !this.selectionMade)
        {
            boolean isOnSelect = false;
            switch (this.cols)
            {
                case 0:
                {
                    System.out.println(" PAGE.MAINNNNNNNNNNNNNNNNNNNNNNNNNNNNNN");
                    // While pointerDown is false, the press moves the highlight to the slot it
                    // hit. Once pointerDown is set, a release confirms only if it lands on the
                    // slot that is already highlighted.
                    if (checkSlotTap(touchX, touchY, 40, 53, 160, 160, this.cellCodes.length) && !this.pointerDown)
                    {
                        this.actor = pointerSelection;
                    }

                    if (checkSlotTap(releaseX, releaseY, 40, 53, 160, 160, this.cellCodes.length) && this.pointerDown)
                    {
                        System.out.println("m_menuCrtSelection= " + this.actor + "  " +
                                "m_pointerCrtSelection=" + pointerSelection);

                        isOnSelect = this.actor == pointerSelection;
                        System.out.println(" isOnSelect" + isOnSelect);
                    }
                    break;
                }
                case 1:
                case 3:
                    System.out.println("optionssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssssss ");
                    if (!this.pointerDown && checkSlotTap(touchX, touchY, 16, 53, 200, 136, this.cellCodes.length))
                    {
                        this.actor = pointerSelection;
                    }

                    // On pages 1 and 3 the release is not hit-tested again; the confirm depends
                    // only on the highlight matching pointerSelection, and page 3 ignores
                    // selections past maxLevelUnlocked.
                    if (this.pointerDown)
                    {
                        for (int i = 0; i < thresholds.length; i++)
                        {
                            System.out.println("Level ::" + " " + i + " " + thresholds[i]);
                        }

                        if (this.cols == 3 && this.actor > this.maxLevelUnlocked)
                            break;

                        isOnSelect = this.actor == pointerSelection;
                    }
                    break;
                case 2:
                {
                    // Button page: the first tap on a button highlights it and records it in
                    // pointerSelection, and a second tap on the same button confirms it.
                    if (releaseX != -1)
                    {
                        for (int i = 0; i < ButtonRects.x.length; ++i)
                        {
                            if (pointInRect(releaseX, releaseY, ButtonRects.x[i], ButtonRects.y[i], ButtonRects.width[i], ButtonRects.height[i]))
                            {
                                this.actor = i;
                                isOnSelect = this.actor == pointerSelection;
                                pointerSelection = this.actor;
                                break;
                            }
                        }
                    }
                    break;
                }
                case 4:
                {
                    // dragging the wheel sideways changes the selection
                    if (touchX != -1)
                    {
                        this.dragStart = touchX;
                    }
                    // On a release, the left strip steps forward, the right strip steps back and
                    // the middle area confirms. If pointerSelection is -1, a drag has just ended,
                    // so this release only resets it to 0.
                    if (releaseX != -1)
                    {
                        if (pointerSelection == -1)
                        {
                            pointerSelection = 0;
                            break;
                        }
                        if (pointInRect(releaseX, releaseY, 2, 63, 52, 137))
                        {
                            this.actor++;
                            if (this.actor == this.cellCodes.length)
                            {
                                this.actor = 0;
                            }
                            this.misses = -1;
                            this.hites = 1;
                            break;
                        }
                        if (pointInRect(releaseX, releaseY, 184, 63, 52, 137))
                        {
                            this.actor--;
                            if (this.actor < 0)
                            {
                                this.actor = this.cellCodes.length - 1;
                            }
                            this.misses = 1;
                            this.hites = 1;
                            break;
                        }
                        if (pointInRect(releaseX, releaseY, 58, 54, 122, 164))
                        {
                            isOnSelect = true;
                        }
                        break;
                    }
                    // Each 40 pixels of drag from dragStart steps the wheel once and moves
                    // dragStart by the same 40, so a long drag keeps stepping. For example, a drag
                    // of 100 pixels to the right gives two steps back, one per frame.
                    if (dragX - this.dragStart > 40)
                    {
                        this.dragStart += 40;
                        this.actor--;
                        if (this.actor < 0)
                        {
                            this.actor = this.cellCodes.length - 1;
                        }
                        this.misses = 1;
                        this.hites = 1;
                        pointerSelection = -1;
                        break;
                    }
                    if (dragX - this.dragStart < -40)
                    {
                        this.dragStart -= 40;
                        this.actor++;
                        if (this.actor == this.cellCodes.length)
                        {
                            this.actor = 0;
                        }
                        this.misses = -1;
                        this.hites = 1;
                        pointerSelection = -1;
                    }
                    break;
                }
                case 8:
                    if (!this.pointerDown && checkSlotTap(touchX, touchY, 16, 53, 200, 136, this.cellCodes.length))
                    {
                        this.actor = pointerSelection;
                    }
                    if (this.pointerDown)
                    {
                        if (checkSlotTap(releaseX, releaseY, 16, 53, 200, 136, this.cellCodes.length))
                        {
                            isOnSelect = this.actor == pointerSelection;
                        }
                        System.out.println("********sOME option in menu selected");
                    }
                    break;
                case 10:
                case 12:
                {
                    System.out.println(" zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz");
                    // The slider maps dragY from 83 to 232 onto a width from 85 up to the same
                    // floor that key 2 uses. For example, if that floor is 200, dragY 157 gives 74
                    // * 115 / 149 + 85 = 142.
                    if (pointInRect(dragX, dragY, 219, 83, 12, 149))
                    {
                        cellWidth = (dragY - 83) * (230 - (baseValue + instanceCount) * (animTick + 1) - 85) / 149 + 85;
                    }
                    break;
                }
                case 11:
                {
                    System.out.println("Exittttttttttttttttttttttttttttttttttttttttt ");
                    // A press on one of the two choice slots shows that choice's label, moves the
                    // cursor to it and makes it the current choice; a release on the same slot
                    // confirms it.
                    if (!this.pointerDown && checkSlotTap(touchX, touchY, 77, 195, 84, 38, 2)) {
                        if (pointerSelection == 0) {
                            this.buttonPanel.setText(GameCanvas.getText(3));
                        } else {
                            this.buttonPanel.setText(GameCanvas.getText(4));
                        }

                        this.cursor.setPosition((this.screenWidth >> 1) - 30 - (Sprite.getTextWidth() >> 1),
                                180 + (pointerSelection + 1) * (this.buttonPanel.getHeight() + this.buttonPanel.getSpacing()));
                        this.confirmChoice = pointerSelection;
                    }
                    if (this.pointerDown && checkSlotTap(releaseX, releaseY, 77, 195, 84, 38, 2))
                    {
                        isOnSelect = this.confirmChoice == pointerSelection;
                    }
                    clearTouch();
                    break;
                }
                default:
                    break;
            }

            // A touch confirm follows the confirm-key rules, with small differences. Page 1 also
            // refuses entries whose star value is above maxLevelUnlocked and has no autoPlay
            // exemption. Page 3 is gated by allUnlocked rather than onTitle. Page 4 also plays
            // animation 3.
            if (isOnSelect)
            {
                System.out.println("IN isOnSelectisOnSelectisOnSelectisOnSelect ");
                if (!this.finished3)
                {
                    this.finished3 = true;
                    this.animStep2 = this.visibleCount + 1;
                    clearTouch();
                    return;
                }

                if (this.cols == 2)
                {
                    if (this.maxLevelUnlocked < this.actor && this.inputLocked2)
                    {
                        clearTouch();
                        return;
                    }

                    this.confirmedIndex = this.actor;

                    if (this.difficulty2 == 0) {
                        this.difficulty2 = 1;
                        clearTouch();
                        return;
                    }
                }
                else if (this.cols == 4)
                {
                    if ((this.inputLocked2 || this.bonusMode) && thresholds[this.confirmedIndex] < this.rowCount + this.actor)
                    {
                        clearTouch();
                        return;
                    }

                    this.elapsedTicks = this.actor;
                }
                else if (this.cols == 1)
                {
                    if (this.levelStars[this.rowCount + this.actor] > this.maxLevelUnlocked && this.onTitle)
                    {
                        clearTouch();
                        return;
                    }
                    if (this.maxLevelUnlocked < this.actor && this.onTitle)
                    {
                        clearTouch();
                        return;
                    }

                    this.confirmedIndex = this.actor;

                    if (this.onTitle && this.levelStars[this.rowCount + this.actor] == this.maxLevelUnlocked)
                    {
                        int levelIndex = 0;
                        for (int i = 0; i < this.rowCount + this.actor; ++i)
                        {
                            if (this.levelStars[i] == this.maxLevelUnlocked)
                            {
                                levelIndex++;
                            }
                        }

                        if (thresholds[this.levelStars[this.rowCount + this.actor]] < levelIndex)
                        {
                            clearTouch();
                            return;
                        }
                    }
                }
                else if (this.cols == 3)
                {
                    if (this.maxLevelUnlocked < this.actor && !this.allUnlocked)
                    {
                        clearTouch();
                        return;
                    }

                    this.confirmedIndex = this.actor;
                }
                else if (this.cols == 11)
                {
                    if (this.confirmChoice == 0)
                    {
                        this.pendingAction = this.pendingCount;

                        if (this.pendingAction == 8)
                        {
                            try
                            {
                                this.resetState();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                    else
                        this.pendingAction = this.altEvent;

                    clearTouch();
                    return;
                }
                else if (this.cols == 8)
                {
                    System.out.println("PAGE.OPTIONSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS ");
                    this.pendingAction = this.currentKeys[this.actor];
                    clearTouch();
                    return;
                }

                if (this.currentKeys == null)
                {
                    System.out.println("m_menuEventId = EVENT_ID.MENU_MAIN;m_menuEventId = EVENT_ID.MENU_MAIN;m_menuEventId = EVENT_ID.MENU_MAIN; ");
                    this.pendingAction = 0;
                    this.paintPage();
                    clearTouch();
                    return;
                }

                if (this.cols == 0)
                {
                    System.out.println(" STAR.ANIM_CLICK in main menu");
                    this.boardLayer.setAnimation(2, 1);
                }
                else
                {
                    System.out.println(" STAR.ANIM_CLICK in main menuuuuuuuuuuu");
                    this.boardLayer.setAnimation(3, 1);
                }
                this.selectionMade = true;
            }
            // The touch is cleared once per frame so it is handled only once.
            clearTouch();
        }

        // The highlight animation runs on every frame; once it ends, the intro fade advances one
        // step per frame until finished3 is set.
        this.cursorActor.update(1);

        if (this.cursorActor.isAnimationDone() && !this.finished3)
        {
            updateFade();
        }
        paintPage();

        // boardLayer animates only while a confirm or back is waiting to complete.
        if (this.selectionMade || this.backPressed)
        {
            this.boardLayer.update(1);
        }

        // Page 4 takes its action without waiting for an animation. The action becomes
        // pendingAction, which handleEvent acts on next frame, and clearing selectionMade opens
        // input again.
        if ((this.boardLayer.isAnimationDone() || this.cols == 4) && this.selectionMade)
        {
            new StringBuffer().append(" menuUpdate() : ")
                    .append(" m_menuCrtSelection: ").append(this.actor)
                    .append(" => Test (m_menuCrtSelection >= 0 && m_menuCrtSelection < m_menuIds.length) failed !!");

            this.pendingAction = this.currentKeys[this.rowCount + this.actor];
            new StringBuffer().append("To -> ").append(this.currentKeys[this.rowCount + this.actor]);
            this.selectionMade = false;
        }

        // Back completes with the last code in currentKeys.
        if (this.boardLayer.isAnimationDone() && this.backPressed)
        {
            this.pendingAction = this.currentKeys[this.currentKeys.length - 1];
            this.backPressed = false;
        }
    }

    // renders the next entry's text into a strip and raises its alpha step by step
    private void updateFade() {
        // Once alpha passes 255 the strip is fully faded in, so the next entry's label is drawn
        // into the back image and read out as 200 x 19 pixels with alpha cleared. After the last
        // entry, finished3 ends the intro.
        if (this.alpha > 255) {
            if (this.animStep2 == this.visibleCount) {
                this.finished3 = true;
                this.levelData2 = null;
            } else {
                // Alpha restarts at 3 and is multiplied by 4 before each use, giving 12, 48, 192
                // and then 768 over four calls; the next call is over 255 and moves on to the next
                // entry.
                this.alpha = 3;
                this.canvasGraphics.setColor(0x000000);
                this.canvasGraphics.fillRect(0, 0, 200, 19);
                this.itemFont.setPalette(0);
                this.itemFont.drawString(this.canvasGraphics, GameCanvas.getText(this.cellCodes[this.animStep2]), 100, 0, 17);
                this.levelData2 = new int[3800];
                this.backImage.getRGB(this.levelData2, 0, 200, 0, 0, 200, 19);

                int i = 0;
                do {
                    this.levelData2[i] = this.levelData2[i] & 0x00ffffff;
                } while (++i < 3800);
            }
            ++this.animStep2;
        }

        // Only pixels with some colour get the new alpha in the top byte; black pixels keep alpha
        // 0, so the strip's background stays transparent.
        if (!this.finished3) {
            this.alpha = this.alpha << 2;

            int i = 0;
            do {
                if ((this.levelData2[i] & 0x00ffffff) != 0) {
                    this.levelData2[i] = this.levelData2[i] | (this.alpha << 24);
                } else
                    this.levelData2[i] = this.levelData2[i] & 0x00ffffff;

            } while (++i < 3800);
        }
    }

    /**
     * Turns pendingAction into a state change. The ranges are checked in order: 0 to 9 set that
     * state, 10 and 57 are handled by themselves, 52 and up are toggles, 45 to 51 set
     * selectedIndex, and 11 to 44 set bankIndex. It returns true when the caller should skip input
     * this frame.
     */
    private boolean handleEvent() {
        // Records the page that was current before any state change made here.
        this.lastIndex = this.cols;

        if (this.pendingAction != -1) {
            if (this.pendingAction >= 0 && this.pendingAction < 10) {
                setState(0 + this.pendingAction);
                return true;
            }

            // Opens confirm page 11 with the second choice highlighted and its label shown.
            if (this.pendingAction == 10) {
                setState(11);
                setupMenu(22, 0, 57);
                this.confirmChoice = 1;
                this.smallFont.setText(GameCanvas.getText(4));
                return true;
            }

            // Code 57 is checked before the 52-and-up range; it sets nextScreen to -1 and stops
            // sound.
            if (this.pendingAction == 57) {
                GameCanvas.nextScreen = -1;
                Cursor.stopSound();
                activeSoundId = -1;
                return true;
            }
            // toggles and dialogs handled in place
            if (this.pendingAction >= 52)
            {
                switch (this.pendingAction) {
                    case 52:
                        this.soundOn = !this.soundOn;
                        if (this.soundOn)
                        {
                            // The first entry's text id switches between 47 and 48 to show the
                            // sound state. The track starts only if channel 0 is not already
                            // playing.
                            this.cellCodes[0] = 47;
                            try
                            {
                                if (!Cursor.isPlaying(0))
                                {
                                    System.out.println("PLAYING SOUND IN MAIN MENUUUUUUUUUU ");
                                    this.playTrack(0, 4, 0, 100, 0);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            this.cellCodes[0] = 48;
                            Cursor.stopSound();
                            activeSoundId = -1;
                        }
                        break;
                    case 53:
                        this.active = !this.active;

                        // The second entry's text id switches between 13 and 14; the new setting
                        // is saved, and any exception from saveState is ignored.
                        if (this.active)
                            this.cellCodes[1] = 13;
                        else
                            this.cellCodes[1] = 14;

                        try {
                            this.saveState();
                        } catch (Exception e) {
                        }
                        break;

                    case 55:
                        setState(12);
                        break;

                    case 54:
                        setState(11);
                        setupMenu(23, 8, 8);
                        this.confirmChoice = 1;
                        this.smallFont.setText(GameCanvas.getText(4));
                        break;

                    default:
                        break;
                }
                this.pendingAction = -1;
                return false;
            }
            // Codes 45 to 51 are not cleared, so this branch runs again every frame until one of
            // its exits changes state.
            if (this.pendingAction >= 45) {
                this.selectedIndex = this.pendingAction - 45;

                // When the threshold for the confirmed index is 0 and needsReset is 1, outside
                // pages 1 and 3, difficulty2 and needsReset go back to 0 and fadeLevel is restored
                // from savedSelectionCopy.
                if (thresholds[this.confirmedIndex] == 0 && this.needsReset == 1 && this.cols != 3 && this.cols != 1) {
                    this.difficulty2 = 0;
                    this.needsReset = 0;
                    this.fadeLevel = this.savedSelectionCopy;
                    return true;
                }
                if (this.difficulty2 == 2) {
                    setState(4);
                    return true;
                }
                this.paintPage();
                // Otherwise the page is painted each frame, and key code 18 or 5, or a release on
                // the screen, moves difficulty2 from 0 to 1.
                if (getKeyCode() == 18 || getKeyCode() == 5 || pointInRect(releaseX, releaseY, 0, 0, this.screenWidth, this.screenHeight)) {
                    clearTouch();
                    if (this.difficulty2 == 0)
                    {
                        this.difficulty2 = 1;
                    }
                }
                return true;
            }
            // Codes 11 to 44 pick a bank. With allUnlocked it goes to state 10; otherwise it shows
            // the levelIds layout and asks for screen 31. Sound is stopped in both cases.
            if (this.pendingAction >= 11) {
                this.bankIndex = this.pendingAction - 11;
                if (this.allUnlocked) {
                    setState(10);
                } else {
                    this.showLayout(this.levelIds);
                    GameCanvas.nextScreen = 31;
                }

                Cursor.stopSound();
                activeSoundId = -1;
                return true;
            }
        }
        return false;
    }
}
