/*
 * Paints the game's menu and information pages onto the shared GameCanvas graphics, choosing what
 * to draw from selectedIndex. paintPage redraws only when dirty3 or GameCanvas.forceRepaint is
 * set. It paints a background, runs the branch for the current page (menu lists, scrolling
 * credits, a scrollable text page, a two-option confirm box, a level map), then a bottom bar and
 * the pointer panel. List pages share updateMenu2 and drawMenuItems, which read cellCodes as
 * string ids, cols as the highlighted row and animStep2 as the row count plus one.
 */
import javax.microedition.lcdui.Image;

/**
 * Key game screen class that handles the user interface rendering of the
 * game's various menu and gameplay screens.
 */
public final class GameScreen extends GameCanvas {
	/**
	 * In the painting code below only the length is read: it sets how many buttons page 2 draws,
	 * so levelCleared must have at least that many entries.
	 */
	private int[] buttonIds = {40, 41, 42, 43, 44, 45, 46};
	private int[] extraTextIds = {222, 223, 224, 225, 226, 227, 228};
	private int cols;
	private int menuOffset;
	/**
	 * Page id that drives every switch here; while it is -1 no page branch matches, but the
	 * pointer panel is still drawn.
	 */
	private int selectedIndex = -1;
	/**
	 * String ids for the rows or buttons of the current page; rows holding -1 are skipped, and id
	 * 29 is shown through Dialogs.getOptionState().
	 */
	private int[] cellCodes;
	private Animation cursorActor;
	private Animation boardLayer;
	private Animation cursor;
	/**
	 * drawMenuItems draws rows 0 to animStep2 - 2 and inspects entry animStep2 - 1, so the value
	 * must be between 1 and cellCodes.length.
	 */
	private int animStep2;
	/**
	 * Pixel data for drawRGB with scan length 200 and a 200 by 19 area, so it needs at least 3800
	 * entries.
	 */
	private int[] levelData2;
	private boolean finished3;
	private boolean inputLocked2;
	private static int introPos;
	private static int instanceCount = 0;
	private static int counter;
	private static int textSpeed;
	private static int cellWidth;
	private GameSprite smallFont;
	private GameSprite buttonPanel;
	private GameSprite itemFont;
	private GameSprite titleFont;
	private GameSprite altTextSprite;
	private static int animTick;
	private String menuLabel;
	private int confirmChoice;
	private int[] introTextIds;
	private int bankIndex;
	private int itemStatus;
	private boolean[] levelCleared;
	private int maxLevelUnlocked;
	private int confirmedIndex;
	/**
	 * Indexed by confirmedIndex and compared with cols to choose the bottom bar variant on pages 3
	 * and 4.
	 */
	private static int[] thresholds;
	private boolean flagB;
	private int shakeTicks;
	private boolean hasBonus3;
	private boolean onTitle;
	private boolean bonusMode;
	private int difficulty2;
	private int fadeLevel;
	private int fadeStep;
	private static int pointerX;
	private static int pointerY;
	private int screenWidth;
	private int screenHeight;
	private boolean dirty3;
	private static GameSprite[] sprites;
	private static Image[] iconImages;
	private boolean selectionMade;

	private void paintPage() {
		// Without either flag nothing is painted, and the previous frame stays on screen.
		if (dirty3 || GameCanvas.forceRepaint) {
			// Frames 0 and 1 of sprite 1 are anchored at the top centre and bottom centre to form
			// the page background.
			sprites[1].paintFrame(GameCanvas.graphics, 0, screenWidth / 2, 0, 0);
			sprites[1].paintFrame(GameCanvas.graphics, 1, screenWidth / 2, screenHeight, 0);
			switch (selectedIndex) {
			case 0:
				sprites[1].paintFrame(GameCanvas.graphics, 0, screenWidth / 2, 0, 0);
				sprites[1].paintFrame(GameCanvas.graphics, 1, screenWidth / 2, screenHeight, 0);
				// The board layer replaces the cursor actor only when both the cursor has finished
				// and a selection was made.
				if (cursor.isDone() && selectionMade)
					boardLayer.paint();
				else
					cursorActor.paint();
				if (cursorActor.isDone() && !selectionMade) {
					drawHeaderText(37);
					drawMenuItems(cellCodes, cols, 120, 50, 140, 17);
				}
				drawBottomBar(false, true, false);
				break;

			case 1:
				updateMenu2();
				// The bottom bar variant depends on whether the highlighted row is within
				// maxLevelUnlocked or input is locked.
				if (cols <= maxLevelUnlocked || inputLocked2)
					drawBottomBar(false, true, true);
				else
					drawBottomBar(false, false, true);
				break;

			case 9: {
				GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
				GameCanvas.graphics.setColor(0xe6dcc1);
				GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
				smallFont.setPalette(2);
				// The credits scroll by textSpeed pixels per repaint and wrap to 0 once they pass
				// 184 pixels plus the height of 117 lines; with a 12-pixel line that limit is 184
				// + 1404 = 1588.
				counter += textSpeed;
				if (counter > 184 + 117 * (altTextSprite.getFontHeight() + altTextSprite.getLineSpacing()))
					counter = 0;
				// Enough lines to fill a 184-pixel window, plus one for partial lines; a 12-pixel
				// line gives 16.
				int visibleLines = 184 / (altTextSprite.getFontHeight() + altTextSprite.getLineSpacing()) + 1;
				int firstLine = 0;
				// Once the text has moved past the window, whole lines above the top are skipped;
				// counter 220 with 12-pixel lines gives (220 - 184) / 12 = 3.
				if (counter > 184)
					firstLine = (counter - 184) / (altTextSprite.getFontHeight() + altTextSprite.getLineSpacing());
				// Keeps the range within the 117 credit strings, ids 90 to 206.
				if (firstLine + visibleLines > 117)
					visibleLines = 117 - firstLine;
				for (int line = firstLine; line < firstLine + visibleLines; line++) {
					String text = getString(line + 90);
					if (line == 2) {
						// Replace the version placeholder with the MIDlet version
						String version = GloftMYCC.instance.getAppProperty("MIDlet-Version");
						String placeholder = "%V";
						int index;
						if ((index = text.indexOf(placeholder)) >= 0) {
							StringBuffer stringbuffer = new StringBuffer(text);
							stringbuffer.delete(index, index + placeholder.length());
							stringbuffer.insert(index, version);
							text = stringbuffer.toString();
						}
						smallFont.setPalette(0);
					} else if (text.indexOf("%B") >= 0) {
						text = text.substring(2, text.length());
						smallFont.setPalette(0);
					} else {
						smallFont.setPalette(1);
					}
					// Each line sits at 208 minus counter plus its line offset, so the whole block
					// rises as counter grows.
					drawLabel(text, smallFont, screenWidth >> 1, 208 - counter + (altTextSprite.getFontHeight() + altTextSprite.getLineSpacing()) * line, 200, 17);
				}

				// The header frames are painted after the text so that they cover lines scrolled
				// under them.
				sprites[3].paintFrame(GameCanvas.graphics, 32, 0, -20, 0);
				sprites[3].paintFrame(GameCanvas.graphics, 33, 0, -20, 0);
				GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
				titleFont.drawString(GameCanvas.graphics, getString(35), screenWidth >> 1, 40, 3);
				drawBottomBar(false, false, true);
				break;
			}

			case 10: {
				System.out.println("PAGE.INTROPAGE.INTROPAGE.INTRO ");
				GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
				GameCanvas.graphics.setColor(0xe6dcc1);
				GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
				altTextSprite.setPalette(3);
				// The line height is set to introPos for this draw, and the sprite's line spacing
				// is kept in instanceCount for the scroll bar maths below; afterwards the height
				// drops to introPos - 5.
				altTextSprite.setLineHeight(introPos);
				instanceCount = altTextSprite.getLineSpacing();
				drawLabel(getString(233 + bankIndex), altTextSprite, screenWidth >> 1, cellWidth, 200, 17);
				altTextSprite.setLineHeight(introPos - 5);
				altTextSprite.setPalette(0);
				sprites[3].paintFrame(GameCanvas.graphics, 32, 0, -20, 0);
				sprites[3].paintFrame(GameCanvas.graphics, 33, 0, -20, 0);
				smallFont.drawString(GameCanvas.graphics, getString(introTextIds[bankIndex]), screenWidth >> 1, 40, 3);
				GameCanvas.graphics.setColor(0xa71f25);
				GameCanvas.graphics.drawLine(225, 85, 225, 230);
				GameCanvas.graphics.setColor(0x5e0003);
				GameCanvas.graphics.drawLine(226, 85, 226, 230);
				// Position of the scroll bar thumb
				int scrollY = 145 * (85 - cellWidth) / ((introPos + instanceCount) * animTick - 145) + 85;
				// Only the bottom of the track is clamped.
				if (scrollY >= 230)
					scrollY = 230;
				sprites[3].paintFrame(GameCanvas.graphics, 26, 225, scrollY, 0);
				drawBottomBar(false, false, true);
				break;
			}

			case 11:
				updateConfirm();
				drawBottomBar(false, true, false);
				break;

			case 12:
				drawIntroScreen(12, 39);
				drawBottomBar(false, false, true);
				break;

			case 13: {
				sprites[1].paintFrame(GameCanvas.graphics, 0, screenWidth / 2, 0, 0);
				sprites[1].paintFrame(GameCanvas.graphics, 1, screenWidth / 2, screenHeight, 0);
				smallFont.prepareText(getString(38));
				int fontHeight = smallFont.getFontHeight();
				// The band is centred and sized to animTick + 1 lines of the small font, behind
				// the centred message string 38.
				Image image = createFilledImage(screenWidth, fontHeight * (animTick + 1), 0, 190);
				GameCanvas.graphics.drawImage(image, screenWidth >> 1, screenHeight >> 1, 3);
				drawLabel(getString(38), smallFont, screenWidth >> 1, screenHeight >> 1, 200, 3);
				drawBottomBar(false, true, false);
				break;
			}

			case 3:
				updateMenu2();
				// The bar variant switches when cols passes the threshold for confirmedIndex, but
				// only if hasBonus3 or bonusMode is set.
				if (cols <= thresholds[confirmedIndex] || !hasBonus3 && !bonusMode)
					drawBottomBar(true, true, true);
				else
					drawBottomBar(true, false, true);
				break;

			case 4:
				drawWheel();
				if (cols <= thresholds[confirmedIndex] || !hasBonus3 && !bonusMode)
					drawBottomBar(false, true, true);
				else
					drawBottomBar(false, false, true);
				break;

			case 2: {
				GameCanvas.setColor(0xffffff);
				GameCanvas.setClip(0, 0, screenWidth, screenHeight);
				GameCanvas.fillRect(0, 0, screenWidth, screenHeight);
				sprites[63].getFrameHeight(0);
				sprites[63].setPalette(0);
				sprites[63].paintFrame(GameCanvas.graphics, 0, 0, 0, 0);
				int offsetX = 0;
				int offsetY = 0;
				int frameWidth = 0;
				int frameHeight = 0;
				// Every button frame (button + 1) is anchored at the screen centre; the
				// highlighted one uses palette 1 when cleared, the others palette 0, and uncleared
				// ones palette 2.
				for (int button = 0; button < buttonIds.length; button++)
					if (cols == button) {
						sprites[63].setPalette(levelCleared[button] ? 1 : 2);
						sprites[63].paintFrame(GameCanvas.graphics, button + 1, screenWidth >> 1, screenHeight >> 1, 0);
						offsetX = sprites[63].getFrameOffsetX(button + 1, 0);
						offsetY = sprites[63].getFrameOffsetY(button + 1, 0);
						frameWidth = sprites[63].getFrameWidth(button + 1);
						frameHeight = sprites[63].getFrameHeight(button + 1);
						// Particles fill the highlighted button's rectangle; shakeTicks is raised
						// before the test, so the effect lasts 21 repaints and then flagB clears.
						if (flagB) {
							shakeTicks++;
							initParticles(false, 10, offsetX + screenWidth / 2, screenHeight / 2 + offsetY, offsetX + screenWidth / 2 + frameWidth, screenHeight / 2 + offsetY + frameHeight);
							updateParticles();
							drawParticles();
							if (shakeTicks > 20) {
								shakeTicks = 0;
								flagB = false;
							}
						}
					} else {
						sprites[63].setPalette(levelCleared[button] ? 0 : 2);
						sprites[63].paintFrame(GameCanvas.graphics, button + 1, screenWidth >> 1, screenHeight >> 1, 0);
					}
				// Callout line from the selected button to its label
				int pointX = offsetX + (screenWidth + frameWidth) / 2;
				int pointY = offsetY + (screenHeight + frameHeight) / 2;
				int labelX = pointX > screenWidth >> 1 ? pointX - screenWidth / 24 : pointX + screenWidth / 24;
				int labelY = pointY - 31 > screenHeight >> 1 ? pointY - screenWidth / 12 : pointY + screenWidth / 12;
				// Cleared and uncleared buttons use separate blocks of descriptions starting at
				// 215 and 208.
				int textId = (levelCleared[cols] ? 215 : 208) + cols;
				GameCanvas.graphics.setColor(0xfdb826);
				GameCanvas.graphics.drawLine(pointX, pointY, labelX, labelY);
				// Three lines one pixel apart give a 3-pixel stroke that matches the 3-pixel bar
				// below.
				GameCanvas.graphics.drawLine(pointX + 1, pointY, labelX + 1, labelY);
				GameCanvas.graphics.drawLine(pointX + 2, pointY, labelX + 2, labelY);
				// The bar and label extend toward whichever side is away from the centre, and any
				// exception is ignored so that the rest of the page still draws.
				try {
					if (pointX < screenWidth / 2) {
						GameCanvas.graphics.fillRect(labelX, labelY, screenWidth / 2, 3);
						smallFont.setPalette(0);
						drawLabel(getString(textId), smallFont, labelX + 1, labelY - 1, (screenWidth << 1) / 5, 36);
					} else {
						GameCanvas.graphics.fillRect(labelX - screenWidth / 2 + 3, labelY, screenWidth / 2, 3);
						smallFont.setPalette(0);
						drawLabel(getString(textId), smallFont, labelX - screenWidth / 2, labelY - 1, screenWidth / 2, 36);
					}
				} catch (Exception exception) {
				}
				// State 0 shows an info box with the lazily loaded sprite 133 + confirmedIndex;
				// state 1 lowers fadeLevel by fadeStep on each repaint and moves to state 2 when
				// it reaches 0.
				switch (difficulty2) {
				case 0:
					GameCanvas.setClip(0, 0, screenWidth, screenHeight);
					smallFont.setPalette(1);
					drawItemBox(smallFont, 82 + confirmedIndex, 65, 60, 164, 10);
					smallFont.setPalette(0);
					if (sprites[133 + confirmedIndex] == null)
						loadSprite(133 + confirmedIndex, 0, true, false);
					sprites[133 + confirmedIndex].paintFrame(GameCanvas.graphics, 0, 0, 10, 0);
					break;

				case 1:
					if (fadeLevel == 0 || difficulty2 != 1)
						break;
					fadeLevel -= fadeStep;
					if (fadeLevel <= 0) {
						fadeLevel = 0;
						difficulty2 = 2;
					}
					break;

				case 2:
				default:
					break;
				}
				sprites[3].paintFrame(GameCanvas.graphics, 33, 0, -20, 0);
				titleFont.drawString(GameCanvas.graphics, getString(cellCodes[cols]), screenWidth >> 1, 31, 17);
				if (difficulty2 != 0)
					if (levelCleared[cols])
						drawBottomBar(false, true, true);
					else
						drawBottomBar(false, false, true);
				else
					drawBottomBar(false, true, false);
				break;
			}

			case 8:
				sprites[1].paintFrame(GameCanvas.graphics, 0, ScreenLayout.width / 2, 0, 0);
				sprites[1].paintFrame(GameCanvas.graphics, 1, ScreenLayout.width / 2, ScreenLayout.height, 0);
				if (selectionMade)
					boardLayer.paint();
				else
					cursorActor.paint();
				if (cursorActor.isDone() && !selectionMade) {
					drawHeaderText(34);
					drawMenuItems(cellCodes, cols, 120, 50, 140, 17);
				}
				drawBottomBar(false, true, true);
				break;
			}
			// Drawn after every page, including when no branch matched.
			drawPanel(pointerX, pointerY);
		}
	}

	/**
	 * Shared by pages 1 and 3: the cursor actor plays until a selection is made, and the header
	 * (26 on page 1, 28 otherwise) and list appear only after it finishes.
	 */
	private void updateMenu2() {
		if (selectionMade) {
			boardLayer.paint();
		} else {
			cursorActor.paint();
		}

		if (cursorActor.isDone() && !selectionMade) {
			int headerId = 28;
			if (selectedIndex == 1) {
				headerId = 26;
			}
			drawHeaderText(headerId);
			drawMenuItems(cellCodes, cols, 120, 50, 200 - 60, 17);
		}
	}

	private void updateConfirm() {
		// A forced repaint resets the choice to the second option, string 4.
		if (GameCanvas.forceRepaint) {
			confirmChoice = 1;
			smallFont.prepareText(getString(4));
			cursor.setPosition(82, 205 + confirmChoice * 22);
		}
		// The cursor moves 22 pixels per option, to 205 or 227.
		cursor.setPosition(82, 205 + confirmChoice * 22);
		sprites[3].paintFrame(GameCanvas.graphics, 27, screenWidth >> 1, 110, 0);
		buttonPanel.setPalette(0);
		buttonPanel.drawWrappedString(GameCanvas.graphics, menuLabel, screenWidth >> 1, 132, 17);
		int centerX = screenWidth >> 1;
		int secondY = 0;

		// The chosen option's label uses palette 1 and the other palette 0; the second label sits
		// one line height below 200, less 7.
		buttonPanel.setPalette(confirmChoice != 0 ? 0 : 1);
		buttonPanel.drawString(GameCanvas.graphics, getString(3), centerX, 193, 17);
		secondY = 200 + (buttonPanel.getFontHeight() + buttonPanel.getLineSpacing());
		buttonPanel.setPalette(confirmChoice != 0 ? 1 : 0);
		buttonPanel.drawString(GameCanvas.graphics, getString(4), centerX, secondY - 7, 17);
		buttonPanel.setPalette(0);
		try {
			System.out.println("ask MM infoo*******");
			int boxY = 196;
			// Outline boxes at 195 and 216 frame the two options, white for the current choice and
			// yellow otherwise.
			for (int option = 0; option < 2; option++) {
				System.out.println("Drawing MM conf");
				if (option == confirmChoice) {
					GameCanvas.graphics.setColor(0xffffff);
				} else {
					GameCanvas.graphics.setColor(0xffff00);
				}
				GameCanvas.graphics.drawRoundRect(72, boxY - 1, 95, 20, 10, 10);
				boxY += 21;
			}

		} catch (Exception exception) {
			System.out.println((new StringBuffer("eee")).append(exception).toString());
		}
		cursor.paint();
	}

	private void drawIntroScreen(int titleId, int textId) {
		GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
		GameCanvas.graphics.setColor(0xe6dcc1);
		GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
		altTextSprite.setPalette(3);
		drawLabel(getString(textId), altTextSprite, screenWidth >> 1, cellWidth - 10, 200, 17);
		altTextSprite.setPalette(0);
		// Sprite 3 is loaded on first use before its header frames are painted.
		if (sprites[3] == null)
			loadSprite(3, 0, true, false);
		sprites[3].paintFrame(GameCanvas.graphics, 32, 0, -20, 0);
		sprites[3].paintFrame(GameCanvas.graphics, 33, 0, -20, 0);
		titleFont.drawString(GameCanvas.graphics, getString(titleId).toUpperCase(), screenWidth >> 1, 40, 3);
	}

	/**
	 * Draws the header text at the top of the page.
	 * 
	 * @param idx		Id of string to be fetched
	 */
	private void drawHeaderText(int idx) {
		titleFont.drawString(GameCanvas.graphics, getString(idx), screenWidth >> 1, 20, 17);
	}

	/**
	 * Row boxes follow the length of cellCodes and text follows animStep2, so callers pass
	 * cellCodes as idx.
	 */
	private void drawMenuItems(int idx[], int selected, int x, int y, int width, int anchor) {
		int extraSpacing = 0;
		if (idx == null || idx.length <= 0)
			return;
		// The 140-pixel list area is split evenly; 4 items give 35-pixel rows.
		int rowHeight = 140 / idx.length;
		try {
			switch (selectedIndex) {

			case 0:
				// Page 0 adds 3 pixels per row, both to the boxes here and to the text below, so
				// that they stay aligned.
				extraSpacing = 3;
				System.out.println((new StringBuffer()).append("111111111111111111111 ").append(cellCodes.length).toString());
				int boxY = 49;
				for (int row = 0; row < cellCodes.length; row++) {
					if (row == cols) {
						System.out.println("222222222222222222222 ");
						GameCanvas.graphics.setColor(0xffffff);
					} else {
						System.out.println(" 33333333333333");
						GameCanvas.graphics.setColor(0xffff00);
					}
					System.out.println("ROund rect ");
					GameCanvas.graphics.drawRoundRect(35, boxY + 3, 170, 19, 10, 10);
					boxY += rowHeight + 3;
				}

				break;

			case 1:
			case 3:
			case 8:
				extraSpacing = 0;
				int rowY = 53;
				for (int row = 0; row < cellCodes.length; row++) {
					if (row == cols) {
						GameCanvas.graphics.setColor(0xffffff);
					} else {
						GameCanvas.graphics.setColor(0xffff00);
					}
					System.out.println((new StringBuffer()).append("i is::").append(rowY).toString());
					GameCanvas.graphics.drawRoundRect(11, rowY - 3, 210, 18, 10, 10);
					rowY += rowHeight;
				}
				break;
			}
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("e ").append(exception).toString());
		}

		// Rows holding -1 still advance y, leaving a gap.
		for (int item = 0; item < animStep2 - 1; item++) {
			if (idx[item] != -1) {
				if (item == selected) {
					itemFont.setPalette(1);
					itemFont.prepareText(GameCanvas.getString(idx[item]));
				} else if (idx[item] == 29) {
					try {
						itemFont.setPalette(4);
					} catch (Exception exception1) {
						itemFont.setPalette(2);
					}
				} else {
					itemFont.setPalette(0);
				}
				// In bonus mode on the title, rows past maxLevelUnlocked are greyed with palette
				// 2.
				if (item > maxLevelUnlocked && bonusMode && onTitle) {
					itemFont.setPalette(2);
				}
				if (idx[item] == 29) {
					// The label for option 29 is chosen from strings 32, 31 or 30 according to the
					// option state; other states draw nothing.
					switch (Dialogs.getOptionState()) {
					case 0:
						itemFont.drawString(GameCanvas.graphics, GameCanvas.getString(32), 121, y + 1, 17);
						getString(32);
						break;

					case 1:
						itemFont.drawString(GameCanvas.graphics, GameCanvas.getString(31), 121, y + 1, 17);
						getString(31);
						break;

					case 2:
						itemFont.drawString(GameCanvas.graphics, GameCanvas.getString(30), 121, y + 1, 17);
						getString(30);
						break;
					}
				} else {
					itemFont.drawString(GameCanvas.graphics, GameCanvas.getString(idx[item]), 121, y + 1, 17);
				}
				if (selectedIndex == 0) {
					// Icon 0 is loaded on first use and drawn beside option 29 only when Dialogs
					// reports the icon as shown.
					if (iconImages[0] == null) {
						loadImage(0, false);
					}
					itemFont.prepareText(GameCanvas.getString(idx[item]));
					if (Dialogs.isIconShown() && idx[item] == 29) {
						Dialogs.drawImage(GameCanvas.graphics, iconImages[0], 205, y + 6, 20);
					}
				}
			}
			y += rowHeight + extraSpacing;
		}

		// Unless finished3 is set, a 200 by 19 pixel strip is drawn just below the last row, 10
		// pixels lower on page 0 when the next entry is 28.
		if (!finished3) {
			if (selectedIndex == 0 && idx[animStep2 - 1] == 28) {
				y += 10;
			}
			GameCanvas.graphics.drawRGB(levelData2, 0, 200, 21, y + 1, 200, 19, true);
		}
	}
}
