/*
 * Draws one frame of the current minigame onto the shared screen Graphics, chosen by minigameId,
 * on an assumed 128×128 screen. Most games keep their static scenery in an off-screen image that
 * is repainted only when bufferDirty is set and is otherwise just copied each frame. Game-specific
 * sprites are drawn between drawLayer(1) and drawLayer(2). The shared overlays follow in a fixed
 * order: side label, centre message, letterbox, intro text, message line, timer bar, fade bars and
 * meter, so later ones cover earlier ones. screenGraphics must be assigned before drawing, and the
 * static frameCounter drives every blink and alternation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private int[]        dataArray;
	private int[]        stateArray;
	private int[]        paramArray;
	private int[]        valueArray;
	private int[]        indexArray;
	private int          counter;
	private int[]        tempArray;
	private Animation    animation;
	private boolean      active;
	private static int[] sharedTable;
	private static int   sharedValue;
	private int          gameState;
	private int          stageIndex;
	private int[]        bufferArray;
	private static int   sharedCounter;
	private int[]        listArray;
	private int[]        extraArray;
	private int          timeLimit;
	private int          timeElapsed;
	private SpriteFont   font;
	private int          textLineCount;
	private SpriteFont   arrowSprite;
	private int          arrowOffset;
	private boolean      captionEnabled;
	private int          minigameId;
	private int          cursorX;
	private int          cursorY;
	private int[]        fillSlots;
	private String       sideLabel;
	private String       centerMessage;
	private SpriteFont   iconSprite;
	private SpriteFont   meterSprite;
	private boolean      showSideLabel;
	private boolean      letterboxVisible;
	private boolean      messageVisible;
	private boolean      fadeVisible;
	private boolean      timerVisible;
	private boolean      meterVisible;
	private boolean      introVisible;
	private String       messageText;
	private int          meterValue;
	private int          messageIcon;
	private int          messageY;
	private int          meterPosition;
	private static int   introScroll;
	private static boolean tutorialMode;
	private int[]        captionIds;
	private int          captionIndex;
	private int[]        stageGames;
	private static int   layerOffsetY;
	private int          fadeHeight;
	private int          fadeTextMode;
	private String       fadeText;
	private int          rowCount;
	private boolean      drawPointer;
	private boolean      checkPointer;
	private boolean      showArrows;
	private Animation    pointer;
	private int          stackOffsetY;
	private int          stackOffsetX;
	private int          rowFrame;
	private int          stackX;
	private int          stackY;
	/**
	 * Five ints per block; drawing reads only the first three, which are x, y and sprite frame,
	 * relative to stackX and stackY.
	 */
	private int[]        stackBlocks;
	private int          blockCount;
	private SpriteFont   blockSprite;
	private int          fallingFrame;
	private int          blockMargin;
	private Animation    headAnimation;
	private Animation    bodyAnimation;
	private int          statusValue;
	private int          lineTop;
	private int          lineBottom;
	private int          beatFrame;
	private SpriteFont   beatSprite;
	private Animation    boardAnimation;
	private Animation[]  pieceAnimations;
	private int[]        effectSlots;
	private Animation[]  effectAnimations;
	private Animation    topAnimation;
	private static int   drawMode;
	private int          dialAngle;
	private SpriteFont   hintSprite;
	private SpriteFont   dialSprite;
	private SpriteFont   needleSprite;
	private Animation    dialAnimation;
	private int          hintSide;
	private int          hintTimer;
	private int          meterFrame;
	private int          phase;
	private boolean      blinkHint;
	private SpriteFont   actorSprite;
	private Animation    actorAnimation;
	private int          actorFrame;
	private int          defaultTriangleColor;
	private int          triangleX2;
	private int          triangleY2;
	private int          triangleX3;
	private int          triangleY3;
	private int          triangleColor;
	private SpriteFont   itemSprite;
	private int          itemFrame;
	/**
	 * Each entry is read with indexes 0 and 2 as the horizontal edges and 1 and 3 as the vertical
	 * edges of a zone.
	 */
	private int[][]      zoneBounds;
	private int          zoneIndex;
	private int          itemState;
	/**
	 * Laid out in rewardCount-long runs: the sprite index at reward, the text id at reward +
	 * rewardCount, and the amount at reward + 2 * rewardCount.
	 */
	private int[]        rewardData;
	private int          rewardCount;
	private int          selectedReward;
	private int[]        rewardX;
	private Animation    rewardAnimation;
	private int[]        rewardValues;
	private int          rewardPhase;
	/**
	 * Pairs of (colour kind, width in pixels), laid end to end along the track.
	 */
	private int[]        trackSegments;
	private int          trackScroll;
	/**
	 * Triples of (start on the track, width or -1, colour kind); a start of -1 disables the mark.
	 */
	private int[]        trackMarks;
	private Animation[]  trackAnimations;
	private static SpriteFont[] sprites;
	private static Image dataBuffer;
	private static Graphics bufferGraphics;
	/**
	 * Set when the cached scenery must be rebuilt; the draw code clears it after repainting
	 * dataBuffer.
	 */
	private static boolean bufferDirty;
	public static Graphics screenGraphics;
	private static int   frameCounter;
	private static int   actorX;
	private static int   actorY;

	/** Draws the screen of the current minigame and the overlays shown above it. */
	private void drawMinigame() {
		switch (minigameId) {
			case 0 : {
				// Scenery is repainted only on the first frame after bufferDirty is set; every
				// later frame just copies the cached image, which is much cheaper than redrawing
				// it.
				if (bufferDirty) {
					renderBackground(0, bufferGraphics);
					renderForeground(bufferGraphics);
					bufferDirty = false;
				}
				screenGraphics.drawImage(dataBuffer, 0, 0, 0);
				drawLayer(1);
				// Starting at 1 means a rowCount of 1 or less draws no row sprites; rows sit 15
				// pixels apart from x = 95.
				for (int row = 1; row < rowCount; row++) {
					blockSprite.paintFrame(screenGraphics, rowFrame, 80 + row * 15, 50, 0);
				}
				int block = 0;
				while (block < stackBlocks.length) {
					int blockX = stackBlocks[block];
					int blockY = stackBlocks[block + 1];
					int frame;
					// Blocks before the one showing fallingFrame are drawn in array order with
					// both stack offsets applied.
					if ((frame = stackBlocks[block + 2]) != fallingFrame) {
						blockSprite.paintFrame(screenGraphics, frame, stackX + blockX + stackOffsetX, stackY + blockY + stackOffsetY, 0);
						block += 5;
						continue;
					}
					// from the falling block on, blocks are drawn top-down without the vertical offset
					for (int top = stackBlocks.length - 5; top >= block; top -= 5) {
						int topX = stackBlocks[top];
						int topY = stackBlocks[top + 1];
						int topFrame = stackBlocks[top + 2];
						blockSprite.paintFrame(screenGraphics, topFrame, stackX + topX + stackOffsetX, stackY + topY, 0);
					}
					break;
				}
				if (drawPointer) {
					pointer.draw();
				}
				if (checkPointer) {
					// The hint appears while the pointer x lies within the range taken from the
					// first and last block records, widened by blockMargin on each side. For
					// example, with stackX 20, values 10 and 50 and margin 4, x from 26 to 74
					// shows it.
					int left = stackBlocks[0] - blockMargin;
					int right = stackBlocks[(blockCount - 1) * 5] + blockMargin;
					if (pointer.x >= stackX + left && pointer.x <= stackX + right) {
						drawKeyHint(64, 45);
					}
				}
				// Both arrows move apart as arrowOffset grows.
				if (showArrows) {
					arrowSprite.paintFrame(screenGraphics, 5, 20 - arrowOffset, 76, 0);
					arrowSprite.paintFrame(screenGraphics, 6, 106 + arrowOffset, 76, 0);
				}
				drawLayer(2);
				break;
			}
			case 1 : {
				if (bufferDirty) {
					renderBackground(0, bufferGraphics);
					renderForeground(bufferGraphics);
					bufferDirty = false;
				}
				screenGraphics.drawImage(dataBuffer, 0, 0, 0);
				drawLayer(1);
				// The vertical line is 2 pixels wide and is drawn only when it has positive
				// height, starting lineTop pixels below the cursor.
				if (lineBottom > lineTop) {
					screenGraphics.setColor(14340388);
					screenGraphics.fillRect(fromFixed(cursorX), fromFixed(cursorY) + lineTop, 2, lineBottom - lineTop);
				}
				drawLayer(2);
				// Head and body follow the same fixed-point cursor, with the head 10 pixels
				// higher, and are drawn after layer 2 so they stay in front.
				bodyAnimation.setOffset(fromFixed(cursorX), fromFixed(cursorY));
				bodyAnimation.draw();
				headAnimation.setOffset(fromFixed(cursorX), fromFixed(cursorY) - 10);
				headAnimation.draw();
				drawStatus(statusValue);
				break;
			}
			case 6 : {
				if (bufferDirty) {
					renderBackground(0, bufferGraphics);
					renderForeground(bufferGraphics);
					bufferDirty = false;
				}
				screenGraphics.drawImage(dataBuffer, 0, 0, 0);
				drawLayer(1);
				drawLayer(2);
				// A slot value of -1 marks an unused effect. Live effects are advanced here, so
				// they step one frame per paint, not per game tick.
				for (int slot = 0; slot < effectSlots.length; slot++) {
					if (effectSlots[slot] != -1) {
						effectAnimations[slot].advance(1);
						effectAnimations[slot].draw();
					}
				}
				if (drawMode == 2) {
					boardAnimation.draw();
					for (int piece = 0; piece < pieceAnimations.length; piece++) {
						// The palette is set on every frame just before each piece is drawn.
						pieceAnimations[piece].getSequence().setPalette(3);
						pieceAnimations[piece].draw();
					}
					topAnimation.draw();
				}
				if (gameState == 1 || gameState == 2 || gameState == 3) {
					// Each beatFrame owns two sprite frames that alternate every 6 ticks. For
					// example, beatFrame 2 gives frame 4 at frameCounter 13 and frame 5 at
					// frameCounter 18.
					beatSprite.paintFrame(screenGraphics, 0 + (beatFrame << 1) + frameCounter / 6 % 2, 100, 98, 0);
					screenGraphics.setColor(13421772);
					screenGraphics.fillRect(0, 112, 128, 5);
					screenGraphics.setColor(0);
					screenGraphics.drawRect(-2, 110, 131, 8);
					screenGraphics.setColor(16777215);
					screenGraphics.drawRect(-1, 111, 129, 6);
					// the track scrolls past the marker at x = 58
					int segmentX = 58 - trackScroll;
					// segmentX accumulates widths, so each segment starts where the previous one
					// ended. Segments wholly left of the screen are skipped, the first one
					// starting past x 128 ends the loop, and the rest are clipped to 0..128.
					for (int seg = 0; seg < trackSegments.length; seg += 2) {
						int x = segmentX;
						int width = trackSegments[seg + 1];
						segmentX += width;
						if (x + width >= 0) {
							if (x > 128) {
								break;
							}
							if (x < 0) {
								width -= 0 - x;
								x = 0;
							}
							if (x + width > 128) {
								width = 128 - x;
							}
							// A segment crossing the marker is split. For example, x 50 with width
							// 20 gives before = 7, filling 50..56 in the passed style and 13
							// pixels from 58 in the plain style. Pixel 57 is left to the marker
							// outline drawn later.
							if (x < 58) {
								if (x + width >= 58) {
									int before = 58 - x - 1;
									setTrackColor(trackSegments[seg], true);
									screenGraphics.fillRect(x, 112, before, 5);
									setPlainTrackColor(trackSegments[seg]);
									screenGraphics.fillRect(58, 112, width - before, 5);
								} else {
									setTrackColor(trackSegments[seg], true);
									screenGraphics.fillRect(x, 112, width, 5);
								}
							} else {
								setPlainTrackColor(trackSegments[seg]);
								screenGraphics.fillRect(x, 112, width, 5);
							}
						}
					}
					for (int mark = 0; mark < trackMarks.length; mark += 3) {
						int start;
						if ((start = trackMarks[mark]) != -1) {
							int x = start + (58 - trackScroll);
							int width;
							// A width of -1 makes the mark run from its start up to the marker at
							// x 58.
							if ((width = trackMarks[mark + 1]) == -1) {
								width = 58 - x;
							}
							if (x + width >= 0) {
								setTrackColor(trackMarks[mark + 2], false);
								screenGraphics.fillRect(x, 112, width, 5);
							}
						}
					}
					// Marker positions are kept relative to the track. They are shifted onto the
					// scrolled bar only while drawing and then restored, and a negative x keeps a
					// marker hidden.
					int trackOrigin = 58 - trackScroll;
					for (int index = 0; index < trackAnimations.length; index++) {
						Animation marker;
						if ((marker = trackAnimations[index]) != null) {
							int markerX = marker.x;
							int markerY = marker.y;
							if (markerX >= 0) {
								marker.setOffset(trackOrigin + markerX, markerY + 112);
								marker.draw();
								marker.setOffset(markerX, markerY);
							}
						}
					}
					// The marker is drawn after segments, marks and markers so it always sits on
					// top of the bar.
					screenGraphics.setColor(16777215);
					screenGraphics.fillRect(58, 109, 2, 11);
					screenGraphics.setColor(0);
					screenGraphics.drawRect(57, 108, 3, 13);
				}
				// The key hint is shown only in states 1 and 2.
				if (gameState != 2 && gameState != 1) {
					break;
				}
				drawKeyHint(64, 106);
				break;
			}
			case 8 : {
				// The needle tip moves on an ellipse around the dial centre (64, 73), with a
				// horizontal radius of 7 and a vertical radius of 10.
				int angle = normalizeAngle(fromFixed(dialAngle));
				int needleX = fromFixed(7 * cosFixed(angle));
				int needleY = fromFixed(10 * sinFixed(angle));
				if (bufferDirty) {
					renderBackground(0, bufferGraphics);
					renderForeground(bufferGraphics);
					bufferDirty = false;
				}
				screenGraphics.drawImage(dataBuffer, 0, 0, 0);
				drawLayer(1);
				dialSprite.paintFrame(screenGraphics, 1, 64, 73, 0);
				dialAnimation.draw();
				needleSprite.paintFrame(screenGraphics, 0, needleX + 64, needleY + 73, 0);
				// The hint arrow appears only while hintTimer is positive in states 2 or 3. A
				// hintSide of 4 shows the left arrow at x 26; any other value shows the right one
				// at x 102.
				if (hintTimer > 0 && (gameState == 3 || gameState == 2)) {
					if (hintSide == 4) {
						hintSprite.paintFrame(screenGraphics, 5, 26, 51, 0);
					} else {
						hintSprite.paintFrame(screenGraphics, 6, 102, 51, 0);
					}
				}
				drawLayer(2);
				break;
			}
			case 9 : {
				if (bufferDirty) {
					renderBackground(0, bufferGraphics);
					renderForeground(bufferGraphics);
					bufferDirty = false;
				}
				screenGraphics.drawImage(dataBuffer, 0, 0, 0);
				drawLayer(1);
				// Phases 0 and 1 use a fixed triangle, phase 2 uses the vertices and colour stored
				// in the triangle fields, and phases 3 and 4 replace the sprite with
				// actorAnimation.
				switch (phase) {
					case 0 :
					case 1 :
						fillTriangle(64, 64, 94, 52, 118, 60, defaultTriangleColor);
						actorSprite.paintFrame(screenGraphics, actorFrame, actorX, actorY, 0);
						break;
					case 2 :
						fillTriangle(64, 64, triangleX2, triangleY2, triangleX3, triangleY3, triangleColor);
						actorSprite.paintFrame(screenGraphics, actorFrame, actorX, actorY, 0);
						break;
					case 3 :
					case 4 :
						actorAnimation.draw();
						break;
					default :
						break;
				}
				drawLayer(2);
				if (phase == 0) {
					// The blink is visible for 4 ticks and hidden for 4, and only while blinkHint
					// is set.
					if (blinkHint && frameCounter / 4 % 2 == 1) {
						sprites[31].paintFrame(screenGraphics, 1, 90, 62, 0);
					}
					drawKeyHint(64, 95);
				}
				break;
			}
			case 11 : {
				// The message line is switched off on every frame of this game, so it never
				// appears over it.
				if (messageVisible) {
					messageVisible = false;
				}
				if (bufferDirty) {
					renderBackground(0, bufferGraphics);
					renderForeground(bufferGraphics);
					bufferDirty = false;
				}
				screenGraphics.drawImage(dataBuffer, 0, 0, 0);
				drawLayer(1);
				final SpriteFont slotSprite = sprites[37];
				// Slots are (x, y, level) triples, and a level of -1 leaves a slot empty. The
				// frame is level >> 1, so levels 4 and 5 both show frame 2.
				for (int slot = 0; slot < fillSlots.length; slot += 3) {
					int level;
					if ((level = fillSlots[slot + 2]) != -1) {
						int slotX = fillSlots[slot];
						int slotY = fillSlots[slot + 1];
						slotSprite.paintFrame(screenGraphics, level >> 1, slotX, slotY, 0);
					}
				}
				drawLayer(2);
				// With itemState 0 only the key hint shows, state 2 shows both the item and the
				// hint, and any other non-zero state shows just the item at the cursor.
				if (itemState != 0) {
					itemSprite.paintFrame(screenGraphics, itemFrame, fromFixed(cursorX), fromFixed(cursorY), 0);
				} else {
					drawKeyHint(56, 35);
				}
				if (itemState == 2) {
					drawKeyHint(56, 35);
				}
				if (itemState == 3) {
					final int[] zone = zoneBounds[zoneIndex];
					// The arrows frame the current zone, moving out with arrowOffset. For example,
					// zone {20, 30, 60, 50} with offset 2 puts them at x 14 and 66, at y 40.
					int left = zone[0] - 4 - arrowOffset;
					int right = zone[2] + 4 + arrowOffset;
					int middle = (zone[3] + zone[1]) / 2;
					arrowSprite.paintFrame(screenGraphics, 10, left, middle, 0);
					arrowSprite.paintFrame(screenGraphics, 9, right, middle, 0);
				}
				break;
			}
			case 12 : {
				if (bufferDirty) {
					renderBackground(0, bufferGraphics);
					renderForeground(bufferGraphics);
					bufferDirty = false;
				}
				screenGraphics.drawImage(dataBuffer, 0, 0, 0);
				drawLayer(1);
				// Phase 1 is the summary box, phase 2 is the choice with the cursor, and phase 3
				// plays the animation for the chosen reward.
				switch (rewardPhase) {
					case 1 : {
						int labelWidth = 0;
						int countWidth = 0;
						int boxHeight = 0;
						// The gap is widened to 2 for the summary and set back to 1 at the end of
						// this case, so other text keeps a gap of 1.
						font.setLineGap(2);
						for (int reward = 0; reward < rewardCount; reward++) {
							int textId = rewardData[reward + 1 * rewardCount];
							int labelW = textWidth(getText(textId));
							// Each reward adds its wrapped line count times the line pitch, plus 5
							// pixels, to the box height.
							boxHeight = boxHeight + font.wrapText(getText(textId), labelW)[0] * (font.getLineHeight() + font.getLineGap()) + 5;
							if (labelW > labelWidth) {
								labelWidth = labelW;
							}
							int countW;
							if ((countW = textWidth(new StringBuffer().append("x").append(rewardData[reward + 2 * rewardCount])
									.toString())) > countWidth) {
								countWidth = countW;
							}
						}
						int height = boxHeight + 5;
						// The box is the widest label plus the widest "x" count plus 30 pixels of
						// padding, centred on the screen.
						int width = labelWidth + 10 + 10 + countWidth + 10;
						screenGraphics.setColor(8655653);
						screenGraphics.fillRect((128 - width) / 2, (128 - height) / 2, width, height);
						screenGraphics.setColor(0);
						screenGraphics.drawRect((128 - width) / 2 - 1, (128 - height) / 2 - 1, width + 1, height + 1);
						int left = (128 - width) / 2;
						for (int reward = 0; reward < rewardCount; reward++) {
							// Row r is centred at (2r + 1)/(2n) of the box height. For example,
							// with a height of 60 and 3 rewards, rows sit 10, 30 and 50 pixels
							// below the box top.
							drawTextBox(0, getText(rewardData[reward + 1 * rewardCount]), font, left + 5 + labelWidth / 2,
									(128 - height) / 2 + ((reward << 1) + 1) * height / rewardCount / 2, labelWidth, 3);
							font.drawString(screenGraphics,
									new StringBuffer().append("x").append(rewardData[reward + 2 * rewardCount]).toString(),
									left + 5 + labelWidth + 10 + countWidth / 2 + 5,
									(128 - height) / 2 + ((reward << 1) + 1) * height / rewardCount / 2, 3);
						}
						font.setLineGap(1);
						break;
					}
					case 2 :
						for (int reward = 0; reward < rewardValues.length; reward++) {
							sprites[rewardData[reward]].paintFrame(screenGraphics, reward == selectedReward ? 1 : 0, rewardX[reward], 50, 0);
							font.drawString(screenGraphics, new StringBuffer().append("").append(rewardValues[reward]).toString(),
									rewardX[reward], 33, 3);
						}
						sprites[9].paintFrame(screenGraphics, 3, fromFixed(cursorX), fromFixed(cursorY), 0);
						if (selectedReward != -1) {
							// measureText stores the width that getTextWidth returns, and the
							// label centre is clamped so the label stays on screen. For example,
							// cursor x 120 with width 30 becomes 113.
							font.measureText(getText(rewardData[selectedReward + 1 * rewardCount]));
							int labelX;
							if ((labelX = fromFixed(cursorX)) + SpriteFont.getTextWidth() / 2 > 128) {
								labelX = 128 - SpriteFont.getTextWidth() / 2;
							}
							if (labelX - SpriteFont.getTextWidth() / 2 < 0) {
								labelX = SpriteFont.getTextWidth() / 2;
							}
							drawTextBox(0, getText(rewardData[selectedReward + 1 * rewardCount]), font, labelX, fromFixed(cursorY) + 5, 35, 1);
						}
						break;
					case 3 :
						// The chosen reward is left out here because rewardAnimation draws it
						// instead.
						for (int reward = 0; reward < rewardCount; reward++) {
							if (reward != selectedReward) {
								sprites[rewardData[reward]].paintFrame(screenGraphics, 0, rewardX[reward], 50, 0);
								font.drawString(screenGraphics, new StringBuffer().append("").append(rewardValues[reward]).toString(),
										rewardX[reward], 33, 3);
							}
						}
						rewardAnimation.draw();
						break;
					default :
						break;
				}
				drawLayer(2);
				break;
			}
			case 14 :
				drawSpecialScreen();
				break;
			case 19 : {
				// This game copies the buffer without checking bufferDirty. All three layers are
				// drawn 13 pixels higher through the static layerOffsetY, which is reset to 0 so
				// other games draw unshifted.
				screenGraphics.drawImage(dataBuffer, 0, 0, 0);
				layerOffsetY = -13;
				drawLayer(0);
				drawLayer(1);
				drawLayer(2);
				layerOffsetY = 0;
				break;
			}
			default : {
				new StringBuffer().append("This minigame (id: ").append(minigameId)
						.append(" does not have draw function");
				break;
			}
		}
		// The side label is hidden while the current stage's game is 12 or while the reward
		// summary is open.
		if (showSideLabel && stageGames[stageIndex] != 12 && rewardPhase != 1) {
			font.drawString(screenGraphics, sideLabel, 89, 80, 3);
		}
		if (centerMessage != null) {
			font.drawString(screenGraphics, centerMessage, 64, 60, 17);
		}
		if (letterboxVisible) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 128, 40);
			screenGraphics.fillRect(0, 88, 128, 40);
			// Captions appear only on the first stage in tutorial mode, and only inside the
			// letterbox.
			if (captionEnabled && stageIndex == 0 && tutorialMode) {
				drawCaption(captionIds[captionIndex]);
			}
		}
		if (introVisible && minigameId != 19 && !tutorialMode) {
			// The description text id is 100 plus the minigame id.
			short[] lines = font.wrapText(getText(100 + minigameId), 128);
			textLineCount = lines[0];
			// long descriptions scroll upwards and start over once fully shown
			if (textLineCount > 3) {
				introScroll += 2;
			} else {
				introScroll = 0;
			}
			// Once the whole text has scrolled past, it restarts at -40 so it enters again from
			// below the 40-pixel band.
			if (introScroll > textLineCount * (font.getLineHeight() + font.getLineGap())) {
				introScroll = -40;
			}
			// The clip keeps the text inside the top band and is restored to the full screen
			// straight after.
			screenGraphics.setClip(0, 0, 128, 40);
			font.drawLines(screenGraphics, getText(100 + minigameId), lines, 64, 20 - introScroll, 0, textLineCount, 3);
			screenGraphics.setClip(0, 0, 128, 128);
			font.drawString(screenGraphics, getText(0), 64, 114, 3);
		}
		if (messageVisible) {
			if (messageIcon != -1) {
				int iconHeight;
				// The icon is centred on the text line. For example, an icon height of 8 with a
				// line height of 12 gives iconTop = 8 + 2 = 10 above messageY.
				int iconTop = (iconHeight = iconSprite.getFrameHeight(messageIcon)) + (font.getLineHeight() - iconHeight >> 1);
				iconSprite.paintFrame(screenGraphics, messageIcon, 110, messageY - iconTop, 0);
				font.drawString(screenGraphics, messageText, 28, messageY, 36);
			} else {
				font.drawString(screenGraphics, messageText, 110, messageY, 40);
			}
		}
		if (timerVisible) {
			// The bar shrinks in proportion to the remaining time and is not drawn once time is
			// up.
			int total = timeLimit;
			int remaining;
			if ((remaining = total - timeElapsed) > 0) {
				font.drawString(screenGraphics, getText(99), 2, 106, 20);
				int labelWidth = textWidth(getText(99)) + 2;
				int shift = 0;
				// A label wider than 40 pixels pushes the bar right by the excess plus 1, and the
				// bar shortens by the same amount.
				if (40 < labelWidth) {
					shift = labelWidth - 40 + 1;
				}
				int barWidth;
				int innerColor;
				int outerColor;
				// the bar turns from green to orange to red as time runs out
				if ((barWidth = (80 - shift) * remaining / total) <= 80 - shift && barWidth > (80 - shift << 1) / 3) {
					innerColor = 327192;
					outerColor = 8388366;
				} else if (barWidth <= (80 - shift << 1) / 3 && barWidth > (80 - shift) / 3) {
					innerColor = 16753152;
					outerColor = 16566333;
				} else {
					innerColor = 16711680;
					outerColor = 267014964;
				}
				screenGraphics.setColor(outerColor);
				screenGraphics.fillRect(shift + 40, 106, barWidth, 6);
				screenGraphics.setColor(innerColor);
				screenGraphics.fillRect(shift + 40, 108, barWidth, 3);
				screenGraphics.setColor(2522367);
				screenGraphics.drawRect(shift + 40, 106, 80 - shift, 6);
			}
		}
		if (fadeVisible) {
			screenGraphics.setColor(0);
			// The two bars grow from the top and bottom edges, and a fadeHeight of 64 covers the
			// whole screen.
			screenGraphics.fillRect(0, 0, 128, fadeHeight);
			screenGraphics.fillRect(0, 128 - fadeHeight, 128, fadeHeight);
			// Mode 1 shows fixed text id 1, mode 2 shows fadeText, and any other mode shows only
			// the bars.
			switch (fadeTextMode) {
				case 1 :
					font.drawString(screenGraphics, getText(1), 64, 64, 3);
					break;
				case 2 :
					font.drawString(screenGraphics, fadeText, 64, 64, 3);
					break;
				default :
					break;
			}
		}
		if (meterVisible) {
			int meterWidth = meterSprite.getFrameWidth(meterFrame);
			// ease the indicator towards the meter value (0..500)
			if (meterPosition < meterValue * meterWidth / 500 && meterPosition < meterWidth - 5) {
				meterPosition += (meterValue * meterWidth / 500 - meterPosition) / 2;
			} else if (meterPosition > meterValue * meterWidth / 500) {
				meterPosition -= (meterPosition - meterValue * meterWidth / 500) / 2;
			}
			// The width is measured on meterFrame, but frame 1 is the one painted, placed relative
			// to a bar centred at x 64.
			meterSprite.paintFrame(screenGraphics, 1, 64 - (meterWidth >> 1) + meterPosition + 5, 96, 0);
		}
	}
}
