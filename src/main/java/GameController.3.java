/*
 * Paints a MIDP menu system through the shared graphics and sprite state inherited from
 * ResourceLoader. paintMenu draws only when a redraw is flagged, then picks one screen by the
 * value of bakeCount and builds it from background sprites, animated buttons, lists, text and a
 * drawBars footer. The list screens share showMainMenu and drawItemList, which also place the
 * cursor sprite on the selected row. The wheel screen lays entries on an ellipse and sorts them by
 * depth, and two screens scroll text from per-frame counters. Scroll offsets, timers and the wheel
 * angle live in fields and advance while painting, so each paint call also steps the animation;
 * countGroups and currentGroupIndex count runs in gradeCodes.
 */
import javax.microedition.lcdui.Image;

public final class GameController extends ResourceLoader {
  /**
   * Screen 2 paints one numbered frame per element of this array, so its seven entries give frames
   * 1 to 7, and frame 0 is the backdrop.
   */
  private int[] itemIds2 = { 37, 38, 39, 40, 41, 42, 43 };
  /**
   * Index of the highlighted entry: the selected list row, the picture chosen in screen 2, and the
   * slot the wheel starts from.
   */
  private int frameCount;
  /**
   * Chooses which screen paintMenu draws; values 0 to 4 and 9 to 14 have cases, and any other
   * value draws nothing.
   */
  private int bakeCount;
  private int[] buildRects;
  private int[] cellRows;
  private int wheelThemeIndex;
  private SoundPlayer buttonYes;
  private SoundPlayer buttonNo;
  private SoundPlayer cursor;
  private int itemCount;
  private int[] cellValues2;
  /**
   * When false, drawItemList draws the pixel strip in cellValues2 in place of the last list row;
   * when true it draws the cursor there.
   */
  private boolean fullyDrawn;
  private boolean lastPageReached;
  private static int[] lookupTable;
  private static int[] baseValues = { 7, 15, 13, 9 };
  private static int sharedCounter;
  /**
   * Screen 11 overwrites this with the font's line spacing, and the scroll bar uses it in its
   * height sum.
   */
  private static int frameCounter = 0;
  /**
   * Scroll position of screen 10 in pixels; it grows by delay every frame and goes back to zero
   * after the last line has passed.
   */
  private static int tickCounter;
  private static int delay;
  private static int menuY;
  private int comboCount;
  private int gridCols;
  private int hitCount;
  private Image pointerImage;
  private Image counterImage;
  private int levelIndex;
  private int[] slotValues;
  private Sprite smallFont;
  private Sprite menuFont;
  private Sprite fontActive;
  private Sprite titleFont;
  private Sprite fontCurrent;
  private static int labelWidth;
  private String label;
  private int focusIndex;
  private int scrollOffset;
  private long animTimer2;
  private int[] itemIds;
  private int[] ratingCounts;
  private int[] bestScores;
  private int itemIndex;
  private int[] gradeCodes;
  private int statusValue;
  private boolean[] unlocked;
  private int bufferHead;
  private int themeIndex;
  private static int[] bitmaskArray;
  private boolean hitPending;
  /**
   * Frames the hit effect in screen 2 has run; it is cleared together with hitPending once it
   * passes 20.
   */
  private int hitFrames;
  private boolean hasMoreBelow;
  private boolean listArmed;
  private boolean hasMoreAbove;
  /**
   * In screen 2: 0 shows the dimmed overlay panel, 1 counts introTimer down and moves to 2, and
   * any state other than 0 shows the full footer.
   */
  private int confirmState;
  private int introTimer;
  private int bannerHeight;
  private int screenWidth;
  private int screenHeight2;
  private boolean needsRedraw;
  private static Sprite[] sprites;
  private static Image[] imageCache;
  private long frameDelta;
  private boolean actionConsumed;

  private void paintMenu() {
    // No redraw flag means nothing is painted, including the animation steps inside the cases, so
    // timers and scroll offsets only move on frames that redraw.
    if ((this.needsRedraw) || (ResourceLoader.fullRedraw)) {
      sprites[1].paintFrame(ResourceLoader.graphics, 0, this.screenWidth / 2, 0, 0);
      sprites[1].paintFrame(ResourceLoader.graphics, 1, this.screenWidth / 2, this.screenHeight2, 0);

      // The cases are not in numeric order; each value of bakeCount is a separate screen, and
      // several of them repeat the top and bottom background frames of sprites[1].
      switch (this.bakeCount) {
        case 1: 
          showMainMenu();

          // The second drawBars flag is false only while the selection lies past bufferHead and
          // lastPageReached is not set.
          if ((this.frameCount > this.bufferHead) && (!this.lastPageReached)) {
            drawBars(false, false, true);
          } else {
            drawBars(false, true, true);
          }
          break;

        case 0: 
          sprites[1].paintFrame(ResourceLoader.graphics, 0, this.screenWidth / 2, 0, 0);
          sprites[1].paintFrame(ResourceLoader.graphics, 1, this.screenWidth / 2, this.screenHeight2, 0);
          // The same button rule is used here, in case 9 and in showMainMenu: buttonNo shows only
          // when the cursor animation has finished and actionConsumed is set, and buttonYes shows
          // otherwise.
          if (this.cursor.isFinished()) {
            if (this.actionConsumed) {
              this.buttonNo.draw();
            } else {
              this.buttonYes.draw();
            }
          } else {
            this.buttonYes.draw();
          }
          // The heading and the list appear only after buttonYes has finished and the buttonNo
          // state is not active, so they stay hidden while the No button is showing.
          if ((this.buttonYes.isFinished()) && ((!this.cursor.isFinished()) || (!this.actionConsumed))) {
            drawHeading(34);
            drawItemList(this.buildRects, this.frameCount, 88, 48, 135, 17);
          }
          drawBars(false, true, false);
          break;

        case 3: 
          showMainMenu();
          // bitmaskArray holds a per-theme limit; the selection must pass it and one of the
          // more-above or more-below flags must be set for the second drawBars flag to be false.
          if ((this.frameCount > bitmaskArray[this.themeIndex]) && ((this.hasMoreBelow) || (this.hasMoreAbove))) {
            drawBars(true, false, true);
          } else {
            drawBars(true, true, true);
          }
          break;

        case 4: 
          drawWheel();
          if ((this.frameCount > bitmaskArray[this.themeIndex]) && ((this.hasMoreBelow) || (this.hasMoreAbove))) {
            drawBars(false, false, true);
          } else {
            drawBars(false, true, true);
          }
          break;

        case 2: 
          // Clear the entire screen each frame.
          ResourceLoader.setCurrentColor(16777215);
          ResourceLoader.setClip(0, 0, this.screenWidth, this.screenHeight2);
          ResourceLoader.fillRect(0, 0, this.screenWidth, this.screenHeight2);
          sprites[67].getFrameHeight(0);
          sprites[67].setPalette(0);
          sprites[67].paintFrame(ResourceLoader.graphics, 0, 0, 0, 0);
          int frameX = 0;
          int frameY = 0;
          int frameWidth = 0;
          int frameHeight = 0;
          // Every picture frame is drawn centred on the screen. The selected one uses palette 1
          // when unlocked, and every locked one uses palette 2. Its bounds are kept for the
          // callout line.
          for (int pointX = 0; pointX < this.itemIds2.length; pointX++) {
            if (this.frameCount == pointX) {
              sprites[67].setPalette(this.unlocked[pointX] ? 1 : 2);
              sprites[67].paintFrame(ResourceLoader.graphics, pointX + 1, this.screenWidth >> 1, this.screenHeight2 >> 1, 0);
              frameX = sprites[67].getFrameX(pointX + 1, 0);
              frameY = sprites[67].getFrameY(pointX + 1, 0);
              frameWidth = sprites[67].getFrameWidth(pointX + 1);
              frameHeight = sprites[67].getFrameHeight(pointX + 1);

              // While hitPending is set, the hit area, level advance and particles run once per
              // frame; 21 frames pass before hitFrames exceeds 20 and the effect stops.
              if (this.hitPending) {
                this.hitFrames += 1;
                setCollisionArea(false, 10, frameX + this.screenWidth / 2, this.screenHeight2 / 2 + frameY, frameX + this.screenWidth / 2 + frameWidth, this.screenHeight2 / 2 + frameY + frameHeight);
                advanceLevel();
                drawParticles();
                if (this.hitFrames > 20) {
                  this.hitFrames = 0;
                  this.hitPending = false;
                }
              }
            } else {
              sprites[67].setPalette(this.unlocked[pointX] ? 0 : 2);
              sprites[67].paintFrame(ResourceLoader.graphics, pointX + 1, this.screenWidth >> 1, this.screenHeight2 >> 1, 0);
            }
          }


          // The frame offsets are relative to the screen centre, so this gives the middle of the
          // selected frame. With screen width 240, frameX -30 and width 40, pointX = -30 + 280/2 =
          // 110.
          int pointX = frameX + (this.screenWidth + frameWidth) / 2;
          int pointY = frameY + (this.screenHeight2 + frameHeight) / 2 + 5;
          // The callout's end moves by a twenty-fourth of the width horizontally and a twelfth
          // vertically. With width 240 and pointX 110, which is not past 120, lineX = 110 + 10 =
          // 120.
          int lineX = pointX > this.screenWidth >> 1 ? pointX - this.screenWidth / 24 : pointX + this.screenWidth / 24;
          int lineY = pointY - 30 > this.screenHeight2 >> 1 ? pointY - this.screenWidth / 12 : pointY + this.screenWidth / 12;
          // Description strings come in two blocks of seven, 191 to 197 for locked entries and 198
          // to 204 for unlocked ones, indexed by the selection.
          int descBase = this.unlocked[this.frameCount] ? 198 : 191;
          int descId = descBase + this.frameCount;
          ResourceLoader.graphics.setColor(16627750);
          ResourceLoader.graphics.drawLine(pointX, pointY, lineX, lineY);
          // Three one-pixel lines side by side draw the callout 3 pixels wide.
          ResourceLoader.graphics.drawLine(pointX + 1, pointY, lineX + 1, lineY);
          ResourceLoader.graphics.drawLine(pointX + 2, pointY, lineX + 2, lineY);
          try {
            // The 3-pixel bar and its text go right of lineX when the point is in the left half,
            // and end at lineX when it is in the right half. Any exception from text drawing is
            // ignored, so the frame is still finished.
            if (pointX < this.screenWidth / 2) {
              ResourceLoader.graphics.fillRect(lineX, lineY, this.screenWidth / 2, 3);
              this.smallFont.setPalette(0);
              drawSpriteText(ResourceLoader.getString(descId), this.smallFont, lineX + 1, lineY - 1, this.screenWidth * 4 / 9, 36);
            } else {
              ResourceLoader.graphics.fillRect(lineX - this.screenWidth / 2 + 3, lineY, this.screenWidth / 2, 3);
              this.smallFont.setPalette(0);
              drawSpriteText(ResourceLoader.getString(descId), this.smallFont, lineX - this.screenWidth / 2, lineY - 1, this.screenWidth / 2, 36);
            }
          } catch (Exception e) {
          }
          switch (this.confirmState) {
            case 0: 
              ResourceLoader.setClip(0, 0, this.screenWidth, this.screenHeight2);
              Image buffer = createBuffer(this.screenWidth, this.screenHeight2, 0, 144);
              ResourceLoader.graphics.drawImage(buffer, 0, 0, 0);

              // The theme sprite is built on first use through drawCell before it is painted.
              if (sprites[142 + this.themeIndex] == null) {
                drawCell(142 + this.themeIndex, 0, true, false);
              }
              sprites[142 + this.themeIndex].paintFrame(ResourceLoader.graphics, 0, -10, 0, 0);
              this.smallFont.setPalette(1);
              drawPanelItem(this.smallFont, 79 + this.themeIndex, 45, 54, 125, 10);
              this.smallFont.setPalette(0);

              break;

            case 1: 
              if ((this.introTimer != 0) && (this.confirmState == 1)) {
                // Each frame takes bannerHeight off introTimer; for example 30 and 10 reach zero
                // after three frames. It is then pinned to 0 and the state moves to 2.
                this.introTimer -= this.bannerHeight;
                if (this.introTimer <= 0) {
                  this.introTimer = 0;
                  this.confirmState = 2;
                }
              }
              break;
          }

          sprites[3].paintFrame(ResourceLoader.graphics, 33, 86, 120, 0);
          this.titleFont.updateStringSize(ResourceLoader.getString(this.buildRects[this.frameCount]));
          int textWidth;
          // Titles wider than the box scroll through a clipped strip.
          if ((textWidth = Sprite.getStringWidth()) > 156) {
            ResourceLoader.setClip(11, 29, 156, 14);
            ResourceLoader.graphics.setColor(1908787);
            ResourceLoader.graphics.fillRect(11, 29, 156, 14);
            // frameDelta builds up until 100 ms, then the title moves 3 pixels left and the timer
            // restarts, so scroll speed does not depend on frame rate.
            this.animTimer2 += this.frameDelta;
            if (this.animTimer2 >= 100L) {
              this.scrollOffset -= 3;

              this.animTimer2 = 0L;
            }
            // When the right side has scrolled far enough off, the offset jumps to +textWidth/2
            // and the title comes in again from the right.
            if (this.scrollOffset + this.screenWidth < -textWidth / 2) {
              this.scrollOffset = (textWidth / 2);
            }
          } else {
            // Short titles get offset -textWidth/2 and are drawn from screenWidth/2 with anchor 0,
            // which centres them.
            this.scrollOffset = (-textWidth / 2);
          }

          this.titleFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(this.buildRects[this.frameCount]), this.screenWidth / 2 + this.scrollOffset, 30, 0);
          ResourceLoader.setClip(0, 0, this.screenWidth, this.screenHeight2);

          if (this.confirmState != 0) {
            // After the overlay is gone, the second drawBars flag follows whether the selected
            // picture is unlocked.
            if (this.unlocked[this.frameCount]) {
              drawBars(false, true, true);
            } else {
              drawBars(false, false, true);
            }
          } else {
            drawBars(false, true, false);
          }

          break;

        case 9: 
          // Uses ResourceLoader.getScreenWidth and getScreenHeight where the other cases use the
          // screenWidth and screenHeight2 fields.
          sprites[1].paintFrame(ResourceLoader.graphics, 0, ResourceLoader.getScreenWidth() / 2, 0, 0);
          sprites[1].paintFrame(ResourceLoader.graphics, 1, ResourceLoader.getScreenWidth() / 2, ResourceLoader.getScreenHeight(), 0);
          if (this.cursor.isFinished()) {
            if (this.actionConsumed) {
              this.buttonNo.draw();
            } else {
              this.buttonYes.draw();
            }
          } else {
            this.buttonYes.draw();
          }
          if ((this.buttonYes.isFinished()) && ((!this.cursor.isFinished()) || (!this.actionConsumed))) {
            drawHeading(31);
            drawItemList(this.buildRects, this.frameCount, 88, 54, 120, 17);
          }
          drawBars(false, true, true);
          break;

        case 10: 
          ResourceLoader.graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
          ResourceLoader.graphics.setColor(15129793);
          ResourceLoader.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight2);
          this.smallFont.setPalette(2);
          // Scrolling text: restart once every line has passed.
          if ((tickCounter += delay) > 126 + (this.fontCurrent.getFontHeight() + this.fontCurrent.getLineSpacing()) * 103) {
            tickCounter = 0;
          }
          int wrappedWidth = 126 / (this.fontCurrent.getFontHeight() + this.fontCurrent.getLineSpacing()) + 1;
          int wrappedSkip;
          if (tickCounter > 126) {
            wrappedSkip = (tickCounter - 126) / (this.fontCurrent.getFontHeight() + this.fontCurrent.getLineSpacing());
          } else {
            wrappedSkip = 0;
          }
          if (wrappedSkip + wrappedWidth > 103) {
            wrappedWidth = 103 - wrappedSkip;
          }

          for (int pos = wrappedSkip; pos < wrappedSkip + wrappedWidth; pos++) {
            String lineText;
            String tempBase = lineText = ResourceLoader.getString(pos + 87);
            // Line index 2 has %V replaced by the MIDlet-Version application property. If the
            // marker is missing, the text is kept as it is.
            if (pos == 2) {
              String buildNumber = GloftMYCC.midlet.getAppProperty("MIDlet-Version");
              String variableKey = "%V";
              String replaceTarget = tempBase;
              String replaceTokenAlt = tempBase;
              int varIndex;
              if ((varIndex = replaceTarget.indexOf(variableKey)) < 0) {
                lineText = replaceTokenAlt;
              } else {
                StringBuffer replaceScratch;
                (replaceScratch = new StringBuffer(replaceTokenAlt)).delete(varIndex, varIndex + variableKey.length());
                replaceScratch.insert(varIndex, buildNumber);
                lineText = replaceScratch.toString();
              }
              tempBase = lineText;

              this.smallFont.setPalette(0);
            } else if (tempBase.indexOf("%B") >= 0) {
              tempBase = tempBase.substring(2, tempBase.length());
              this.smallFont.setPalette(0);
            } else if (tempBase.indexOf("%n") >= 0) {
              tempBase = " ";
            } else {
              this.smallFont.setPalette(1);
            }
            drawSpriteText(tempBase, this.smallFont, this.screenWidth >> 1, 186 - tickCounter + (this.fontCurrent.getFontHeight() + this.fontCurrent.getLineSpacing()) * pos, 174, 17);
          }

          sprites[3].paintFrame(ResourceLoader.graphics, 33, 86, 120, 0);
          ResourceLoader.graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
          this.titleFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(32), this.screenWidth >> 1, 36, 3);
          drawBars(false, false, true);
          break;

        case 11: 
          ResourceLoader.graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
          ResourceLoader.graphics.setColor(15129793);
          ResourceLoader.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight2);
          this.fontCurrent.setPalette(3);
          // The body text uses sharedCounter as line spacing. The spacing is set back to
          // sharedCounter - 3 right after, so other screens use the smaller value.
          this.fontCurrent.setLineSpacing(sharedCounter);

          frameCounter = this.fontCurrent.getLineSpacing();

          drawSpriteText(ResourceLoader.getString(216 + this.itemIndex), this.fontCurrent, this.screenWidth >> 1, menuY, 146, 17);

          this.fontCurrent.setLineSpacing(sharedCounter - 3);
          this.fontCurrent.setPalette(0);

          sprites[3].paintFrame(ResourceLoader.graphics, 32, 87, 120, 0);
          sprites[3].paintFrame(ResourceLoader.graphics, 33, 86, 120, 0);
          this.smallFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(this.itemIds[this.itemIndex]), this.screenWidth >> 1, 36, 3);
          ResourceLoader.graphics.setColor(10952485);
          ResourceLoader.graphics.drawLine(165, 65, 165, 179);
          ResourceLoader.graphics.setColor(6160387);
          ResourceLoader.graphics.drawLine(166, 65, 166, 179);

          // Scroll bar handle follows the text position.
          int highlightY;
          // Maps the text scroll onto the 114-pixel track from y 65 to 179. With menuY at 65 the
          // handle is at 65; when menuY has moved up by the text height minus 114, the handle
          // reaches 179. Higher values are clamped to 179.
          if ((highlightY = 65 + (114 * (65 - menuY)) / ((sharedCounter + frameCounter) * labelWidth - 114)) >= 179) {
            highlightY = 179;
          }
          sprites[3].paintFrame(ResourceLoader.graphics, 26, 165, highlightY, 0);
          drawBars(false, false, true);
          break;

        case 12: 
          // Only a full redraw resets the focus to the second option and moves the cursor left of
          // its text, one row height below row 0. Later frames keep the cursor where input left
          // it.
          if (ResourceLoader.fullRedraw) {
            this.focusIndex = 1;

            this.menuFont.updateStringSize(ResourceLoader.getString(4));
            this.cursor.setPosition((this.screenWidth >> 1) - 11 - (Sprite.getStringWidth() >> 1), 128 + (this.focusIndex + 1) * (this.menuFont.getFontHeight() + this.menuFont.getLineSpacing()));
          }

          sprites[3].paintFrame(ResourceLoader.graphics, 27, this.screenWidth >> 1, 76, 0);
          this.menuFont.setPalette(0);
          this.menuFont.drawStringBlock(ResourceLoader.graphics, this.label, this.screenWidth >> 1, 103, 17);
          int cursorYBase = 128;
          int cursorSpacing = this.menuFont.getFontHeight() + this.menuFont.getLineSpacing();
          // The focused option is drawn with palette 1. Row 0 is at y 134, and row 1 is one font
          // line height plus spacing lower.
          this.menuFont.setPalette(this.focusIndex == 0 ? 1 : 0);
          this.menuFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(3), this.screenWidth >> 1, cursorYBase + 6, 17);
          cursorYBase += cursorSpacing;
          this.menuFont.setPalette(this.focusIndex == 0 ? 0 : 1);
          this.menuFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(4), this.screenWidth >> 1, cursorYBase + 6, 17);
          this.menuFont.setPalette(0);
          this.cursor.draw();
          drawBars(false, true, false);

          break;

        case 13: 
          showTitledScreen(12, 36);
          drawBars(false, false, true);
          break;

        case 14: 
          ResourceLoader.graphics.setColor(0);
          ResourceLoader.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight2);
          this.smallFont.updateStringSize(ResourceLoader.getString(35));
          int dhY = this.smallFont.getFontHeight();
          // The backing strip is one font height times labelWidth + 1 high, drawn centred behind
          // the centred message. With anchor 3, drawImage centres it horizontally and vertically.
          Image disasterHeartImage = createBuffer(this.screenWidth, dhY * (labelWidth + 1), 0, 190);
          ResourceLoader.graphics.drawImage(disasterHeartImage, this.screenWidth >> 1, this.screenHeight2 >> 1, 3);
          drawSpriteText(ResourceLoader.getString(35), this.smallFont, this.screenWidth >> 1, this.screenHeight2 >> 1, 174, 3);
          drawBars(false, true, false);
          break;

        default:
          break;
      }
    }
  }

  /**
   * Draws the shared button header, then the heading and list once the Yes animation has finished.
   * Screen 1 uses heading 26 and the other callers heading 28; the list fills 105 pixels from y
   * 49.
   */
  private void showMainMenu() {
    if (this.cursor.isFinished()) {
      if (this.actionConsumed) {
        this.buttonNo.draw();
      } else {
        this.buttonYes.draw();
      }
    } else {
      this.buttonYes.draw();
    }
    if ((this.buttonYes.isFinished()) && ((!this.cursor.isFinished()) || (!this.actionConsumed))) {
      int headingId = 28;
      if (this.bakeCount == 1) {
        headingId = 26;
      }
      drawHeading(headingId);
      drawItemList(this.buildRects, this.frameCount, 88, 49, 105, 17);
    }
  }

  /**
   * Paints a plain screen with body text at the shared menuY scroll position, the frame sprites
   * and an upper-cased title centred at y 36. sprites[3] is loaded on first use.
   */
  private void showTitledScreen(int titleId, int messageId) {
    ResourceLoader.graphics.setClip(0, 0, this.screenWidth, this.screenHeight2);
    ResourceLoader.graphics.setColor(15129793);
    ResourceLoader.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight2);
    this.fontCurrent.setPalette(3);
    drawSpriteText(ResourceLoader.getString(messageId), this.fontCurrent, this.screenWidth >> 1, menuY, 146, 17);
    this.fontCurrent.setPalette(0);

    if (sprites[3] == null) {
      drawCell(3, 0, true, false);
    }
    sprites[3].paintFrame(ResourceLoader.graphics, 32, 87, 120, 0);
    sprites[3].paintFrame(ResourceLoader.graphics, 33, 86, 120, 0);
    this.titleFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(titleId).toUpperCase(), this.screenWidth >> 1, 36, 3);
  }

  private void drawHeading(int messageId) {
    this.titleFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(messageId), this.screenWidth >> 1, 31, 17);
  }

  /**
   * Rows share onPixelHeight evenly by array length; for example 105/7 gives 15 pixels a row. Only
   * the first itemCount - 1 rows are drawn as text, so itemCount must be between 1 and the array
   * length. The last row is the pixel strip or the cursor.
   */
  private void drawItemList(int [] itemsToCopy, int currentSelected, int x, int y, int onPixelHeight, int flags) {
    if (itemsToCopy != null) {
      if (itemsToCopy.length > 0) {
        int lineHeightPx = onPixelHeight / itemsToCopy.length;

        for (int s = 0; s < this.itemCount - 1; s++) {
          // Rows holding -1 draw nothing but still move y down, which leaves a blank gap.
          if (itemsToCopy[s] != -1) {
            // In screen 0, id 28 adds a 5-pixel gap above its row; the same gap is applied to the
            // final row below.
            if ((this.bakeCount == 0) && (itemsToCopy[s] == 28)) {
              y += 5;
            }
            if (s == currentSelected) {
              this.fontActive.setPalette(1);
              this.fontActive.updateStringSize(ResourceLoader.getString(itemsToCopy[s]));

              // The cursor goes 3 pixels left of the selected text, which is centred near x 88,
              // and just below its measured height. This is why updateStringSize comes first.
              this.cursor.setPosition(88 - (Sprite.getStringWidth() >> 1) - 3, y + Sprite.getStringHeight() + 1);
            } else if ((itemsToCopy[s] == 29) || (itemsToCopy[s] == 30)) {
              // Ids 29 and 30 try palette 4 and fall back to palette 2 if setting it throws.
              try {
                this.fontActive.setPalette(4);
              } catch (Exception localException) {
                this.fontActive.setPalette(2);
              }
            } else {
              this.fontActive.setPalette(0);
            }
            // Rows past bufferHead are greyed with palette 2 whenever both hasMoreAbove and
            // listArmed are set. This overrides the palettes chosen above, including the selected
            // row's.
            if ((s > this.bufferHead) && (this.hasMoreAbove) && (this.listArmed)) {
              this.fontActive.setPalette(2);
            }
            this.fontActive.drawString(ResourceLoader.graphics, ResourceLoader.getString(itemsToCopy[s]), 89, y + 1, 17);
            if (this.bakeCount == 0) {
              // The icon image is loaded on first use; the Settings icons for ids 29 and 30 are
              // drawn at x 145 only on screen 0.
              if (imageCache[1] == null) {
                loadImage(1, false);
              }
              this.fontActive.updateStringSize(ResourceLoader.getString(itemsToCopy[s]));
              if ((Settings.isFirstIconVisible()) && (itemsToCopy[s] == 29)) {
                Settings.drawFirstIcon(ResourceLoader.graphics, imageCache[1], 145, y + 4, 20);
              }
              if ((Settings.isSecondIconVisible()) && (itemsToCopy[s] == 30)) {
                Settings.drawSecondIcon(ResourceLoader.graphics, imageCache[1], 145, y + 4, 20);
              }
            }
          }
          y += lineHeightPx;
        }
        if (!this.fullyDrawn) {
          if ((this.bakeCount == 0) && (itemsToCopy[(this.itemCount - 1)] == 28)) {
            y += 5;
          }
          // Draws the 146×13 pixel strip from cellValues2 with alpha at x 16, just below the last
          // text row.
          ResourceLoader.graphics.drawRGB(this.cellValues2, 0, 146, 16, y + 1, 146, 13, true);
        } else {
          this.cursor.draw();
        }
      }
    }
  }

  private void drawWheel() {
    sprites[184 + this.themeIndex].paintFrame(ResourceLoader.graphics, 0, 0, 0, 0);
    // While comboCount is 1 the wheel turns one slot (360/n degrees) every 250 ms, and gridCols
    // gives direction and size. With n = 6, gridCols 1 and a 50 ms frame: 1*360/6*50/250 = 12
    // degrees a frame.
    if (this.comboCount == 1) {
      this.hitCount += this.gridCols * 360 / this.buildRects.length * ResourceLoader.frameTime / 250;
    }

    // Once the turn passes one slot angle, the angle, the combo flag and gridCols are all cleared.
    // The turn ends without the selection being changed here.
    if (ResourceLoader.abs(this.hitCount) > 360 / this.buildRects.length) {
      this.hitCount = 0;
      this.comboCount = 0;
      this.gridCols = 0;
    }

    // Place the entries on an ellipse, then sort them by depth so the front ones draw last.
    int [][]positions = new int[4][this.buildRects.length];
    for (int slot = 0; slot < this.buildRects.length; slot++) {
      // Slot s shows entry (frameCount + s) mod n, so the selected entry sits in slot 0, at angle
      // 0 plus the current turn.
      int ft = (this.frameCount + slot) % this.buildRects.length;
      int cp = (slot * 360 / this.buildRects.length + this.hitCount) % 360;

      // Degrees are scaled to the trig table's fixed-point range of 1 << angleShift units per full
      // turn. The ellipse is 70 pixels wide on each side and 12 high, centred at an eighth of the
      // screen height.
      int angle = (1 << TrigTable.angleShift) * cp / 360;
      positions[0][ft] = (this.screenWidth / 2 + ResourceLoader.fromFixed(70 * ResourceLoader.cos(angle)));
      positions[1][ft] = (this.screenHeight2 / 8 + ResourceLoader.fromFixed(12 * ResourceLoader.sin(angle)));
      positions[2][ft] = positions[1][ft];
      positions[3][ft] = ft;
    }
    // A selection sort on y, ascending. Entries higher on screen come first and are drawn first,
    // so the lower, nearer cards cover them.
    for (int first = 0; first < this.buildRects.length; first++) {
      int depth = positions[2][first];
      int entry = positions[3][first];
      for (int other = first + 1; other < this.buildRects.length; other++) {
        if (positions[2][other] < depth) {
          positions[2][first] = positions[2][other];
          positions[3][first] = positions[3][other];
          positions[2][other] = depth;
          positions[3][other] = entry;
          depth = positions[2][first];
          entry = positions[3][first];
        }
      }
    }
    for (int i = 0; i < this.buildRects.length; i++) {
      sprites[3].paintFrame(ResourceLoader.graphics, 34, positions[0][positions[3][i]], positions[1][positions[3][i]], 0);
      sprites[65].paintFrame(ResourceLoader.graphics, 0, positions[0][positions[3][i]], positions[1][positions[3][i]] + 53, 0);
      // Adding gridCols and n before the modulo moves the pictures by the turn direction and keeps
      // the index non-negative when gridCols is -1.
      sprites[177 + this.themeIndex].paintFrame(ResourceLoader.graphics, (positions[3][i] + this.gridCols + this.buildRects.length) % this.buildRects.length, positions[0][positions[3][i]], positions[1][positions[3][i]] + 53, 0);
      // Entries whose shifted index is above the theme limit in bitmaskArray show only
      // pointerImage. The others show rating icons and a best score.
      if ((positions[3][i] + this.gridCols + this.buildRects.length) % this.buildRects.length > bitmaskArray[this.wheelThemeIndex]) {
        ResourceLoader.graphics.drawImage(this.pointerImage, positions[0][positions[3][i]] - this.pointerImage.getWidth() / 2, positions[1][positions[3][i]], 0);
      } else {
        this.smallFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(212), positions[0][positions[3][i]] + -53 + 5, positions[1][positions[3][i]] + 87, 20);
        Sprite countSprite = sprites[64];
        int countWidth = countSprite.getFrameWidth(0);
        int countHeight = countSprite.getFrameHeight(0);
        int iconX = positions[0][positions[3][i]] + 53 - countWidth - 2;
        // Subtraction comes before the shift, so the icons sit centred in the text line:
        // (lineHeight - iconHeight) / 2.
        int offY = this.smallFont.getLineHeight() - countHeight >> 1;
        for (int j = 0; j < this.ratingCounts[(positions[3][i] + this.gridCols + this.buildRects.length) % this.buildRects.length]; j++) {
          countSprite.paintFrame(ResourceLoader.graphics, 0, iconX, positions[1][positions[3][i]] + 87 + offY, 0);
          // Icons are drawn right to left and each overlaps the previous one by one pixel.
          iconX -= (countWidth - 1);
        }
        this.smallFont.drawString(ResourceLoader.graphics, ResourceLoader.getString(213), positions[0][positions[3][i]] + -53 + 5, positions[1][positions[3][i]] + 98, 20);
        // cellRows values are offset by 12 to index bestScores, so they must be at least 12.
        int bestScore = this.bestScores[(this.cellRows[((positions[3][i] + this.gridCols + this.buildRects.length) % this.buildRects.length)] - 12)];
        this.smallFont.drawString(ResourceLoader.graphics, "" + bestScore, positions[0][positions[3][i]] + 53 - 5, positions[1][positions[3][i]] + 98, 24);
      }
      sprites[3].paintFrame(ResourceLoader.graphics, 35, positions[0][positions[3][i]], positions[1][positions[3][i]], 0);
    }
    ResourceLoader.graphics.drawImage(this.counterImage, 0, 0, 0);
    drawSpriteText(ResourceLoader.getString(191), this.menuFont, this.screenWidth >> 1, 7, 150, 3);
    drawPanelItem(this.smallFont, this.buildRects[this.frameCount], 50, 150, 125, 10);
    sprites[142 + this.themeIndex].paintFrame(ResourceLoader.graphics, 0, -8, 45, 0);
  }

  /**
   * Counts runs of equal adjacent values; for {1,1,2,2,2,3} the result is 3. The start value -1
   * means a leading -1 is not counted as a new run.
   */
  private int countGroups() {
    int rv = 0;
    int answerSoFar = -1;
    for (int i = 0; i < this.gradeCodes.length; i++) {
      if (answerSoFar != this.gradeCodes[i]) {
        answerSoFar = this.gradeCodes[i];
        rv++;
      }
    }

    return rv;
  }

  /**
   * Returns the zero-based run that holds levelIndex. In {1,1,2,2,2,3} with levelIndex 3, two runs
   * have started by i = 3, so the result is 1. If levelIndex is past the end the last run is
   * returned, and an empty array gives -1.
   */
  private int currentGroupIndex() {
    int rv = 0;
    int answerSoFar = -1;
    for (int i = 0; i < this.gradeCodes.length; i++) {
      if (answerSoFar != this.gradeCodes[i]) {
        answerSoFar = this.gradeCodes[i];
        rv++;
      }
      if (i == this.levelIndex) {
        break;
      }
    }

    return rv - 1;
  }
}
