// One section of the GameScreen class: the per-frame state machine for the items,
// their movement and drawing, and the level setup. The members below are declared
// in other sections of the class and are used by the code here:
//   private int getCount(int index)
//   private void showMessage(int code, int duration)
//   private void setOffset(int x, int y)
//   private void startCountdown(int millis)
//   private void initState(int a, int b, int c)
//   private int readByte(int a, int b, int c)
//   private void fireTriggers(int index)
//   private int getTile(int index)
//   private int findNode(int index)
//   private int getNodeX(int index)
//   private int getNodeY(int index)
//   private int getNodeType(int index)
//   private int getNodeImage(int index)
//   private void setNodeX(int index, int value)
//   private void setNodeY(int index, int value)
//   private void initBaseSprite()
//   private static void clearTouch()

public final class GameScreen extends GameCanvas {
    /**
     * Reading `codeTable` and `frameIds2` is left out; only the fields the code below uses are
     * described.
     */
    private int[] frameIds2 = {222, 223, 224, 225, 226, 227, 228};
    private int[] codeTable = {45, 46, 47, 48, 49, 50, 51, -1, 0};
    /**
     * Not read or written by the code in this section.
     */
    private int pendingAction;
    private int selectedIndex = -1;
    private int lastIndex = -1;
    private int rowCount;
    private int colCount;
    private Cursor boardLayer;
    private int[] levelData2;
    private static int[] sharedBuffer;
    private static int instanceCount = 0;
    private int levelIndex;
    private int[] bonusValues;
    private int[] menuResults;
    private static int animTick;
    private Cursor cursorSprite2;
    private int bounceOffset;
    private int bounceMax;
    private int bounceStep;
    private int bonusPoints;
    private int barIndex;
    private int missCount;
    private long lastHitTime;
    private int pendingCount;
    private boolean autoAim;
    private boolean finished7;
    /**
     * Direction bits rebuilt by auto-aim in stepState: 8 when cursorX is below the target x, 4
     * when above it, 2 when cursorY is below the target y, 1 when above it.
     */
    private int collisionMask;
    private int difficulty;
    private static boolean debugMode2;
    /**
     * Cursor position in the same fixed-point units as itemData x and y; drawX and drawY hold its
     * pixel form for painting.
     */
    private int cursorX;
    private int cursorY;
    private int velocityX;
    private int velocityY;
    private boolean elliptic;
    /**
     * Only ever cleared, in render; nothing in this section sets it.
     */
    private boolean dirty;
    private Sprite bodyHolder;
    /**
     * Phase of stepState: 0 stamps the clock, 1 is live play, 2 flies part nextItem onto the
     * field, 3 animates a catch, 4 is entered once every part is caught.
     */
    private int pageIndex;
    /**
     * Parts below nextItem have been launched; parts nextItem through partTotal - 1 still wait at
     * currentX/currentY.
     */
    private int partTotal;
    private int nextItem;
    /**
     * Head slot offset of the live item list, chained through offset 9 of each slot; -1 means the
     * list is empty.
     */
    private int firstItem;
    /**
     * Pixel displacement for the flight in progress; phase 2 and both stages of phase 3 reuse
     * these two fields.
     */
    private int deltaX;
    private int deltaY;
    /**
     * Item type under the cursor after the last stepState check, or -1.
     */
    private int hoverIndex;
    private int cursorFrame2;
    /**
     * Item type the cursor is locked onto by findHoveredItem; -1 means no lock, and while set only
     * that type can be hovered.
     */
    private int doorTarget;
    private int drawX;
    private int drawY;
    private int cursorAnchor;
    /**
     * Play-area bounds: exitX..exitY on x and goalX..goalY on y, used both for item bouncing and
     * for random button placement.
     */
    private int exitX;
    private int exitY;
    private int goalX;
    private int goalY;
    private int hitCount3;
    private int baseFrame;
    /**
     * When set, every part and item is drawn with one shared frame instead of a frame per index.
     */
    private boolean fastMode;
    private int bonusPoints3;
    private int bgFrame;
    private int[] bonusList;
    private int livesLeft2;
    /**
     * Milliseconds accumulated in the current phase; reset at each phase change.
     */
    private long elapsedTime;
    private long lastTick;
    /**
     * In phase 3, false during the short first stage and true while the caught part flies to its
     * target.
     */
    private boolean moving;
    /**
     * Millisecond timer value given to each item when it spawns and when it enters state 1.
     */
    private int defaultDelay;
    /**
     * Per part, the state the item was in when caught (0, 1 or 2), or -1 while uncaught; no -1
     * left ends the level.
     */
    private int[] itemTypes;
    // Ten ints per item slot: type, state, timer, fixed-point x and y,
    // velocity x and y, acceleration x and y, index of the next slot.
    private int[] itemData;
    /**
     * Pixel positions of parts that are waiting or flying in during phase 2.
     */
    private int[] currentX;
    private int[] currentY;
    /**
     * Used as the pixel point where each part lands in phase 2 and where its live item spawns.
     */
    private int[] partWs;
    private int[] partHs;
    /**
     * Pixel positions of caught parts; animTargetX/animTargetY are where their flight in phase 3
     * ends.
     */
    private int[] animX2;
    private int[] animY;
    private int[] animTargetX;
    private int[] animTargetY;
    private Sprite spriteRenderer;
    private Sprite overlayRenderer;
    private Sprite cursorRenderer;
    private Cursor leftArrow;
    private Cursor rightArrow;
    /**
     * Indexed by item type, as are gearSprites.
     */
    private Cursor[] itemSprites;
    private Cursor[] buttonSprites;
    private Cursor[] gearSprites;
    private int recordState;
    /**
     * Five ints per node: node index, start x, fixed-point start y, x, y as read from the node.
     */
    private int[] records;
    private boolean canSkip;
    private Cursor digit0;
    private Cursor digit1;
    private Cursor armBar;
    private Cursor ballBar;
    private Cursor digit4;
    private Sprite bigFont;
    private int foundCount;
    private int scrollY;
    private int speedSlow;
    private int increment;
    private int offsetZ;
    private int cursorFrame3;
    /**
     * Static touch state; -1 in dragX means no drag, and -1 in releaseX means no pending release.
     */
    private static int releaseX;
    private static int dragX;
    private static int dragY;
    private int screenHeight;
    private static Sprite[] sprites;
    /**
     * The tick phase 1 uses in place of measuring uptime itself.
     */
    private long frameDelta;

    /**
     * Runs one frame of the phase in pageIndex and returns true only on the frame the last part is
     * caught and pageIndex becomes 4; every other path, including unknown phases, returns false.
     */
    private boolean stepState() {
        switch (this.pageIndex) {
            case 0:
                // Stamping lastTick gives phases 2 and 3 a start point for their uptime deltas.
                this.lastTick = GameCanvas.uptimeMillis();
                this.pageIndex = 1;
                break;

            case 1:
                // Phase 1 advances by frameDelta, yet still restamps lastTick so a switch to phase
                // 2 or 3 measures only from this frame.
                long tickMs = this.frameDelta;
                this.lastTick = GameCanvas.uptimeMillis();
                this.elapsedTime += tickMs;
                // getCount(levelIndex) gates sprite work: at 4 no arrow, player or item sprites
                // tick; at 5 leftArrow and item sprites tick but not rightArrow or the player
                // sprites.
                if (this.getCount(this.levelIndex) != 4) {
                    this.leftArrow.advance(1);
                    if (this.getCount(this.levelIndex) != 5) {
                        this.rightArrow.advance(1);
                        this.tickPlayerSprites();
                    }

                    this.tickItemSprites();
                }

                this.updateItems();

                // Jitters each live item's y by one pixel, up on even frames and down on odd,
                // rebuilding the fixed-point y from pixels and so dropping any sub-pixel fraction.
                for(int index = this.firstItem; index != -1; index = this.itemData[index + 9]) {
                    if (this.getItemType(index) != -1) {
                        int currentY = this.getItemY(index);
                        this.itemData[index + 4] = GameCanvas.toFixed(currentY + (GameCanvas.frameCounter % 2 == 0 ? 1 : -1));
                    }
                }

                int position;
                // Auto-aim targets the head slot, or slot 0 when the list is empty; velocity is
                // zeroed and the mask rebuilt every frame.
                if (this.autoAim) {
                    position = 0;
                    if (this.firstItem != -1) {
                        position = this.firstItem;
                    }

                    int targetX = this.itemData[position + 3];
                    int targetY = this.itemData[position + 4];
                    this.collisionMask = 0;
                    this.velocityX = 0;
                    this.velocityY = 0;
                    // Bits are set only when nothing is hovered and the target is in state 1 or
                    // later; e.g. cursor left of and below the target in y gives 8 | 1 = 9.
                    if (this.hoverIndex == -1 && this.itemData[position + 1] >= 1) {
                        if (this.cursorX < targetX) {
                            this.collisionMask |= 8;
                        } else if (this.cursorX > targetX) {
                            this.collisionMask |= 4;
                        } else {
                            // Equal x clears the mask; the y test below can still add 2 or 1.
                            this.collisionMask = 0;
                        }

                        if (this.cursorY < targetY) {
                            this.collisionMask |= 2;
                        } else if (this.cursorY > targetY) {
                            this.collisionMask |= 1;
                        } else {
                            // Equal y keeps only the horizontal bits 8 and 4.
                            this.collisionMask &= 12;
                        }
                    }
                }

                // A drag moves the cursor directly, but only when no release is pending and
                // auto-aim is off.
                if (dragX != -1 && releaseX == -1 && !this.autoAim) {
                    this.cursorX = GameCanvas.toFixed(dragX);
                    this.cursorY = GameCanvas.toFixed(dragY);
                }

                this.updateMovement(true);
                // drawX and drawY are refreshed from the moved fixed-point cursor.
                this.drawX = GameCanvas.toPixels(this.cursorX);
                this.drawY = GameCanvas.toPixels(this.cursorY);
                // The result is dropped; the call runs for its side effects of snapping the cursor
                // onto a nearby item and updating doorTarget, hitCount3 and cursorFrame2.
                this.findHoveredItem();
                // position now counts occupied slots on the list.
                position = 0;

                for(int slot = this.firstItem; slot != -1; slot = this.itemData[slot + 9]) {
                    if (this.itemData[slot] != -1) {
                        ++position;
                    }
                }

                // A part launches only after 500 ms in this phase, while unlaunched parts remain
                // and fewer than livesLeft2 items are live; e.g. with livesLeft2 = 3 and three
                // live items no launch happens however long it waits.
                if (this.elapsedTime >= 500L && this.nextItem < this.partTotal && position < this.livesLeft2) {
                    this.pageIndex = 2;
                    // Total pixel path from the part's waiting spot to its landing point.
                    this.deltaX = this.partWs[this.nextItem] - this.currentX[this.nextItem];
                    this.deltaY = this.partHs[this.nextItem] - this.currentY[this.nextItem];
                    this.elapsedTime = 0L;
                } else {
                    // Each item timer counts down by this frame's tick in milliseconds.
                    int elapsed = (int)tickMs;

                    for(int slot = this.firstItem; slot != -1; slot = this.itemData[slot + 9]) {
                        int stateId = this.itemData[slot + 1];
                        if (this.itemData[slot] != -1) {
                            // Timers only count down while positive; at zero or below, state 0
                            // moves to 1 with a fresh defaultDelay, state 1 moves to 2 with the
                            // timer zeroed, and any other state keeps a zero timer.
                            if (this.itemData[slot + 2] > 0) {
                                this.itemData[slot + 2] -= elapsed;
                            }

                            if (this.itemData[slot + 2] <= 0) {
                                switch (stateId) {
                                    case 0:
                                        this.itemData[slot + 1] = 1;
                                        this.itemData[slot + 2] = this.defaultDelay;
                                        break;
                                    case 1:
                                        // When getCount is 4 a state-1 item never reaches state 2
                                        // and simply stays expired.
                                        if (this.getCount(this.levelIndex) != 4) {
                                            this.itemData[slot + 1] = 2;
                                            this.itemData[slot + 2] = 0;
                                            this.showMessage(21, 500);
                                            this.setOffset(GameCanvas.toPixels(this.cursorX), GameCanvas.toPixels(this.cursorY));
                                            this.missCount = 0;
                                        }
                                        break;
                                    default:
                                        this.itemData[slot + 2] = 0;
                                }
                            }
                        }
                    }

                    // Rechecked after the timers so a catch sees this frame's states.
                    this.hoverIndex = this.findHoveredItem();
                    if (this.hoverIndex != -1) {
                        // Auto-aim catches by itself only when the item is in state 1 or later
                        // with under a third of defaultDelay left; e.g. defaultDelay 3000 needs
                        // under 1000 ms, and state-2 items always qualify with timer 0.
                        if (this.autoAim) {
                            int hoveredSlot = this.findItemIndex(this.hoverIndex);
                            if (this.itemData[hoveredSlot + 1] >= 1 && this.itemData[hoveredSlot + 2] < this.defaultDelay / 3) {
                                this.pageIndex = 3;
                                this.deltaX = 0;
                                this.deltaY = GameCanvas.toPixels(this.itemData[hoveredSlot + 4]) - this.drawY;
                                this.elapsedTime = 0L;
                            }
                        } else if (GameCanvas.isKeyHeld(5) || releaseX != -1) {
                            int hoveredSlot = this.findItemIndex(this.hoverIndex);
                            this.pageIndex = 3;
                            this.deltaX = 0;
                            // Vertical gap in pixels from the drawn cursor to the item, consumed
                            // by phase 3's first stage.
                            this.deltaY = GameCanvas.toPixels(this.itemData[hoveredSlot + 4]) - this.drawY;
                            this.elapsedTime = 0L;
                            // Catching a state-1 item raises missCount and shows message 22 from
                            // the third in a row on, else 23; catching in any other state resets
                            // the run, as a timeout into state 2 does.
                            if (this.itemData[hoveredSlot + 1] == 1) {
                                ++this.missCount;
                                if (this.missCount > 2) {
                                    this.showMessage(22, 500);
                                } else {
                                    this.showMessage(23, 500);
                                }

                                this.setOffset(GameCanvas.toPixels(this.cursorX), GameCanvas.toPixels(this.cursorY));
                            } else {
                                this.showMessage(21, 500);
                                this.setOffset(GameCanvas.toPixels(this.cursorX), GameCanvas.toPixels(this.cursorY));
                                this.missCount = 0;
                            }
                        }
                    }
                }

                // A pending release is consumed after this frame, so one tap catches at most once.
                if (releaseX != -1) {
                    clearTouch();
                }
                break;

            case 2:
                // Phases 2 and 3 measure their tick from uptime since lastTick.
                long deltaTime = GameCanvas.uptimeMillis() - this.lastTick;
                this.lastTick = GameCanvas.uptimeMillis();
                this.elapsedTime += deltaTime;
                this.updateItems();
                this.updateMovement(true);
                this.drawX = GameCanvas.toPixels(this.cursorX);
                this.drawY = GameCanvas.toPixels(this.cursorY);
                this.findHoveredItem();
                if (this.getCount(this.levelIndex) != 4) {
                    this.leftArrow.advance(1);
                    if (this.getCount(this.levelIndex) != 5) {
                        this.rightArrow.advance(1);
                        this.tickPlayerSprites();
                    }

                    this.tickItemSprites();
                }

                // The step uses accumulated elapsedTime, not the frame tick, so each frame moves
                // farther: with deltaX 200 the step is 20 px at 100 ms and 40 px at 200 ms; stepY
                // keeps the path on the deltaY/deltaX slope.
                int stepX = this.deltaX * (int)this.elapsedTime / 1000;
                int stepY = stepX * this.deltaY / this.deltaX;
                this.currentX[this.nextItem] += stepX;
                this.currentY[this.nextItem] += stepY;
                // Arrival is judged on y alone; the part is then snapped exactly onto its landing
                // point.
                if (this.currentY[this.nextItem] >= this.partHs[this.nextItem]) {
                    this.currentX[this.nextItem] = this.partWs[this.nextItem];
                    this.currentY[this.nextItem] = this.partHs[this.nextItem];
                    int newSlot = this.nextItem;

                    int freeSlot;
                    // Scans slots in steps of 10 for a negative type, the mark clearItem leaves;
                    // the new item's type is the part index.
                    for(freeSlot = 0; freeSlot < this.itemData.length && this.itemData[freeSlot] >= 0; freeSlot += 10) {
                    }

                    this.itemData[freeSlot] = newSlot;
                    // A new item starts in state 0 with a full timer, at rest at the landing
                    // point, with acceleration 64 on both axes.
                    this.itemData[freeSlot + 1] = 0;
                    this.itemData[freeSlot + 2] = this.defaultDelay;
                    this.itemData[freeSlot + 3] = GameCanvas.toFixed(this.partWs[newSlot]);
                    this.itemData[freeSlot + 4] = GameCanvas.toFixed(this.partHs[newSlot]);
                    this.itemData[freeSlot + 5] = 0;
                    this.itemData[freeSlot + 6] = 0;
                    this.itemData[freeSlot + 7] = 64;
                    this.itemData[freeSlot + 8] = 64;
                    // Appending at the tail keeps list order equal to launch order, so the head is
                    // always the oldest live item.
                    if (this.firstItem == -1) {
                        this.firstItem = freeSlot;
                    } else {
                        int lastSlot;
                        for(lastSlot = this.firstItem; this.itemData[lastSlot + 9] != -1; lastSlot = this.itemData[lastSlot + 9]) {
                        }

                        this.itemData[lastSlot + 9] = freeSlot;
                    }

                    ++this.nextItem;
                    this.pageIndex = 1;
                    this.elapsedTime = 0L;
                }
                break;

            case 3:
                long stateDelta = GameCanvas.uptimeMillis() - this.lastTick;
                this.lastTick = GameCanvas.uptimeMillis();
                this.elapsedTime += stateDelta;
                this.updateItems();
                this.findHoveredItem();
                if (this.getCount(this.levelIndex) != 4) {
                    this.leftArrow.advance(1);
                    if (this.getCount(this.levelIndex) != 5) {
                        this.rightArrow.advance(1);
                        this.tickPlayerSprites();
                    }

                    this.tickItemSprites();
                }

                int travelX;
                int travelY;
                // Stage one lasts until 100 ms accumulate; it then records the catch, aims the
                // flight from the item's pixel position toward the previous animX2/animY of that
                // type, and frees the slot.
                if (!this.moving) {
                    int slotIndex = this.findItemIndex(this.hoverIndex);
                    travelY = this.deltaY * (int)this.elapsedTime / 1000;
                    this.drawX = GameCanvas.toPixels(this.itemData[slotIndex + 3]);
                    this.drawY += travelY;
                    this.deltaY = GameCanvas.toPixels(this.itemData[slotIndex + 4]) - this.drawY;
                    // Integer division makes this true once elapsedTime reaches 100.
                    if ((int)this.elapsedTime / 100 >= 1) {
                        this.moving = true;
                        this.deltaX = this.animX2[this.hoverIndex] - GameCanvas.toPixels(this.itemData[slotIndex + 3]);
                        this.deltaY = this.animY[this.hoverIndex] - GameCanvas.toPixels(this.itemData[slotIndex + 4]);
                        this.animX2[this.hoverIndex] = GameCanvas.toPixels(this.itemData[slotIndex + 3]);
                        this.animY[this.hoverIndex] = GameCanvas.toPixels(this.itemData[slotIndex + 4]);
                        this.drawX = this.animX2[this.hoverIndex];
                        this.drawY = this.animY[this.hoverIndex];
                        // The item state at catch time is kept per part; render maps it through
                        // bonusList and computeAverage scores it.
                        this.itemTypes[this.hoverIndex] = this.itemData[slotIndex + 1];
                        this.elapsedTime = 0L;

                        // unlink the slot from the item list and free it
                        int prevSlot;
                        // Finds the predecessor whose link points at the slot; for the head none
                        // exists, prevSlot ends at -1 and firstItem is advanced instead.
                        for(prevSlot = this.firstItem; prevSlot != -1 && this.itemData[prevSlot + 9] != slotIndex; prevSlot = this.itemData[prevSlot + 9]) {
                        }

                        if (prevSlot != -1) {
                            this.itemData[prevSlot + 9] = this.itemData[slotIndex + 9];
                        }

                        if (slotIndex == this.firstItem) {
                            this.firstItem = this.itemData[slotIndex + 9];
                        }

                        // Freeing the slot lets phase 2 reuse it for a later part.
                        this.clearItem(slotIndex);
                    }
                } else {
                    // Stage two moves by deltaX * elapsed / 2000, again growing with accumulated
                    // time; e.g. deltaX 100 at 500 ms moves 25 px, with y following the
                    // deltaY/deltaX slope.
                    int dt = (int)this.elapsedTime;
                    travelX = this.deltaX * dt / 2000;
                    int sx = travelX * this.deltaY / this.deltaX;
                    this.animX2[this.hoverIndex] += travelX;
                    this.animY[this.hoverIndex] += sx;
                    this.drawX = this.animX2[this.hoverIndex];
                    this.drawY = this.animY[this.hoverIndex];
                    // Arrival is tested on x reaching animTargetX from below; the part is then
                    // snapped onto its target.
                    if (this.animX2[this.hoverIndex] >= this.animTargetX[this.hoverIndex]) {
                        this.animX2[this.hoverIndex] = this.animTargetX[this.hoverIndex];
                        this.animY[this.hoverIndex] = this.animTargetY[this.hoverIndex];
                        boolean allPlaced = true;

                        // Any part still at -1 means the level continues.
                        for(int slot = 0; slot < this.itemTypes.length; ++slot) {
                            if (this.itemTypes[slot] == -1) {
                                allPlaced = false;
                                break;
                            }
                        }

                        if (allPlaced) {
                            this.pageIndex = 4;
                            this.elapsedTime = 0L;
                            return true;
                        }

                        // Back to play: the cursor is redrawn at its own position, any lock is
                        // released and finished7 is set.
                        this.drawX = GameCanvas.toPixels(this.cursorX);
                        this.drawY = GameCanvas.toPixels(this.cursorY);
                        this.doorTarget = -1;
                        this.moving = false;
                        this.finished7 = true;
                        this.pageIndex = 1;
                        this.elapsedTime = 0L;
                    }
                }
                break;

            default:
                break;
        }

        return false;
    }


    /**
     * Paints back to front: trigger layer 0, arrows, buttons and gears, waiting parts, the cursor,
     * live items with a flashing marker on the head, caught parts, item sprites over late items,
     * the overlay cursor, then trigger layer 2.
     */
    private void render() {
        if (this.dirty) {
            this.dirty = false;
        }

        this.fireTriggers(0);
        // Before play starts trigger layer 1 runs; afterwards rightArrow is held on bgFrame
        // instead.
        if (this.pageIndex < 1 && this.getCount(this.levelIndex) != 4) {
            this.fireTriggers(1);
        } else if (this.getCount(this.levelIndex) != 4) {
            this.rightArrow.getSprite().setFrame(this.bgFrame);
        }

        if (this.getCount(this.levelIndex) != 4) {
            this.leftArrow.draw();
            if (this.getCount(this.levelIndex) != 5) {
                this.rightArrow.draw();

                for(int imgIndex = 0; imgIndex < this.buttonSprites.length; ++imgIndex) {
                    this.buttonSprites[imgIndex].draw();
                }
            }

            int slot;
            for(int index = this.firstItem; index != -1; index = this.itemData[index + 9]) {
                if ((slot = this.itemData[index]) != -1) {
                    this.gearSprites[slot].draw();
                }
            }
        }

        // Unlaunched parts, painted from last down to nextItem so lower indices land on top; the
        // part flying in phase 2 is nextItem, so it is drawn here too.
        for(int index = this.partTotal - 1; index >= this.nextItem; --index) {
            this.spriteRenderer.setFrame(this.bonusList[0]);
            int frameIndex = this.fastMode ? this.baseFrame : this.baseFrame + index;
            this.spriteRenderer.paint(GameCanvas.screenGraphics, frameIndex, this.currentX[index], this.currentY[index], 0);
        }

        int imgIndex;
        if (this.getCount(this.levelIndex) != 4) {
            // The clamp writes back into drawY, so it holds until stepState next recomputes drawY.
            if (this.drawY > this.screenHeight - 25) {
                this.drawY = this.screenHeight - 25;
            }

            this.cursorRenderer.paint(GameCanvas.screenGraphics, this.cursorAnchor, this.drawX, this.drawY, 0);
        }

        for(imgIndex = this.firstItem; imgIndex != -1; imgIndex = this.itemData[imgIndex + 9]) {
            if (this.getItemType(imgIndex) != -1) {
                // bonusList maps an item state to a frame set; the hovered item's frame is offset
                // by hitCount3 (8 while locked) or is bonusPoints3 in fast mode.
                int frameId = this.bonusList[this.itemData[imgIndex + 1]];
                int x = GameCanvas.toPixels(this.itemData[imgIndex + 3]);
                int y = this.getItemY(imgIndex);
                int frName;
                // Calling findHoveredItem per drawn item repeats its cursor snapping and lock
                // updates on every call.
                if (this.findHoveredItem() == this.getItemType(imgIndex)) {
                    frName = this.fastMode ? this.bonusPoints3 : this.baseFrame + this.getItemType(imgIndex) + this.hitCount3;
                } else {
                    frName = this.fastMode ? this.baseFrame : this.baseFrame + this.getItemType(imgIndex);
                }

                this.spriteRenderer.setFrame(frameId);
                this.spriteRenderer.paint(GameCanvas.screenGraphics, frName, x, y, 0);
                // Marker on the head item when its frame set differs from bonusList[0]; it shifts
                // 4 px right and up on frames whose counter mod 10 is 5 to 9.
                if (imgIndex == this.firstItem && frameId != this.bonusList[0]) {
                    int offset = 0;
                    if (GameCanvas.frameCounter % 10 > 4) {
                        offset = 4;
                    }

                    sprites[4].paint(GameCanvas.screenGraphics, 18, x + offset, y - offset, 0);
                }
            }
        }

        int slot;
        // Caught parts at animX2/animY, framed by the state they were caught in.
        for(imgIndex = 0; imgIndex < this.itemTypes.length; ++imgIndex) {
            if (this.itemTypes[imgIndex] != -1) {
                slot = this.bonusList[this.itemTypes[imgIndex]];
                int ox = this.animX2[imgIndex];
                int oy = this.animY[imgIndex];
                int frIndex = this.fastMode ? this.baseFrame : this.baseFrame + imgIndex;
                this.spriteRenderer.setFrame(slot);
                this.spriteRenderer.paint(GameCanvas.screenGraphics, frIndex, ox, oy, 0);
            }
        }

        if (this.getCount(this.levelIndex) != 4) {
            for(slot = this.firstItem; slot != -1; slot = this.itemData[slot + 9]) {
                // Drawn for state-2 items, or for state-1 items in the second half of their timer;
                // e.g. defaultDelay 2000 shows it once 1000 ms or less remain.
                if (this.itemData[slot + 1] == 1 && this.itemData[slot + 2] <= this.defaultDelay / 2 || this.itemData[slot + 1] == 2) {
                    int itemImageIndex = this.itemData[slot];
                    int hx = GameCanvas.toPixels(this.itemData[slot + 3]);
                    int hy = GameCanvas.toPixels(this.itemData[slot + 4]);
                    this.itemSprites[itemImageIndex].setPosition(hx, hy);
                    this.itemSprites[itemImageIndex].draw();
                }
            }
        }

        // With getCount 4 the overlay cursor stands in for cursorRenderer, except during a catch
        // in phase 3.
        if (this.pageIndex != 3 && this.getCount(this.levelIndex) == 4) {
            this.overlayRenderer.paint(GameCanvas.screenGraphics, this.cursorFrame2, GameCanvas.toPixels(this.cursorX), GameCanvas.toPixels(this.cursorY), 0);
        }

        this.fireTriggers(2);
    }


    /**
     * Scores each caught part 50 for state 0 and 100 for state 1, nothing otherwise, then divides
     * by partTotal with truncation; e.g. states 0, 1, 2 and one uncaught part give 150 / 4 = 37.
     */
    private int computeAverage() {
        int count = this.partTotal;
        int score = 0;

        for(int pieceIndex = 0; pieceIndex < this.itemTypes.length; ++pieceIndex) {
            switch (this.itemTypes[pieceIndex]) {
                case 0:
                    score += 50;
                    break;
                case 1:
                    score += 100;
                    break;
                default:
                    break;
            }
        }

        return score / count;
    }

    /**
     * Returns the type of the first list item within 7 px of the cursor on x and 7 px on y (14 px
     * when getCount is 5), snapping the cursor onto it; -1 when none qualifies.
     */
    private int findHoveredItem() {
        for(int index = this.firstItem; index != -1; index = this.itemData[index + 9]) {
            int itemType = this.itemData[index];
            int x = this.itemData[index + 3];
            int y = this.itemData[index + 4];
            // Both the cursor and item positions are fixed point, so the radius is converted too;
            // the tests are strict, so exactly 7 px away misses.
            int offset = GameCanvas.toFixed(7);
            int yOffset = this.getCount(this.levelIndex) == 5 ? offset << 1 : offset;
            if (GameCanvas.abs(x - this.cursorX) < offset && GameCanvas.abs(y - this.cursorY) < yOffset) {
                // An item in range but of another type than the lock is passed over without
                // touching the lock.
                if (this.doorTarget == -1 || this.doorTarget == itemType) {
                    this.doorTarget = itemType;
                    this.cursorX = x;
                    this.cursorY = y;
                    this.hitCount3 = 8;
                    // While locked, cursorFrame2 alternates between 2 and 5 every four frames.
                    if ((GameCanvas.frameCounter >> 2) % 2 == 1) {
                        this.cursorFrame2 = 2;
                    } else {
                        this.cursorFrame2 = 5;
                    }

                    return itemType;
                }
            } else {
                // An item leaving range releases the lock only if the lock was its own.
                if (this.doorTarget == itemType) {
                    this.doorTarget = -1;
                }

                this.cursorFrame2 = 2;
                this.hitCount3 = 0;
            }
        }

        this.cursorFrame2 = 2;
        return -1;
    }

    /**
     * Advances item sprites 0 to partTotal - 1 by one step; itemSprites must hold at least
     * partTotal entries.
     */
    private void tickItemSprites() {
        for(int index = 0; index < this.partTotal; ++index) {
            this.itemSprites[index].advance(1);
        }

    }

    private void tickPlayerSprites() {
        // Reseeded from frame time on every call, so draws follow the frame clock.
        GameCanvas.seedRandom(GameCanvas.frameTime());

        int index;
        for(index = 0; index < this.buttonSprites.length; ++index) {
            this.buttonSprites[index].advance(1);
            // A finished button moves to a random spot inside the play bounds; button 0 always
            // restarts its sequence, and each later one restarts only while the previous button
            // shows frame 3.
            if (this.buttonSprites[index].isFinished()) {
                int randomX = GameCanvas.randomInRange(this.exitX, this.exitY);
                int randomY = GameCanvas.randomInRange(this.goalX, this.goalY);
                if (index == 0) {
                    this.buttonSprites[index].setSequence(1, 1);
                } else if (this.buttonSprites[index - 1].frame() == 3) {
                    this.buttonSprites[index].setSequence(1, 1);
                }

                this.buttonSprites[index].setPosition(randomX, randomY);
            }
        }

        for(index = 0; index < this.partTotal; ++index) {
            this.gearSprites[index].advance(1);
        }

    }

    /**
     * Moves every live item unless getCount is 4; the gear follows 2 px below the item, and unless
     * getCount is 5 the item also accelerates and bounces within the play bounds.
     */
    private void updateItems() {
        if (this.getCount(this.levelIndex) != 4) {
            for(int index = this.firstItem; index != -1; index = this.itemData[index + 9]) {
                int type = this.itemData[index];
                int x = GameCanvas.toPixels(this.itemData[index + 3]);
                int y = GameCanvas.toPixels(this.itemData[index + 4]);
                this.gearSprites[type].setPosition(x, y + 2);
                if (this.getCount(this.levelIndex) != 5) {
                    int frIndex;
                    if (this.findHoveredItem() == type) {
                        frIndex = this.fastMode ? this.bonusPoints3 : this.baseFrame + type + this.hitCount3;
                    } else {
                        frIndex = this.fastMode ? this.baseFrame : this.baseFrame + type;
                    }

                    // Bounds come from the frame the item will be drawn with, so the hover frame
                    // affects the bounce test.
                    int[] outBBox = new int[4];
                    x = GameCanvas.toPixels(this.itemData[index + 3]);
                    y = GameCanvas.toPixels(this.itemData[index + 4]);
                    this.spriteRenderer.getBounds(outBBox, frIndex, x, y, 0);
                    int xLow = outBBox[0];
                    int yLow = outBBox[1];
                    int xHigh = outBBox[2];
                    int yHigh = outBBox[3];
                    // bounce off the play area edges
                    if (xLow < this.exitX || xHigh > this.exitY) {
                        this.itemData[index + 5] = 0;
                        this.itemData[index + 7] = -this.itemData[index + 7];
                    }

                    if (yLow < this.goalX || yHigh > this.goalY) {
                        this.itemData[index + 6] = 0;
                        this.itemData[index + 8] = -this.itemData[index + 8];
                    }

                    int varX = this.itemData[index + 7];
                    int varY = this.itemData[index + 8];
                    this.itemData[index + 5] += varX;
                    this.itemData[index + 6] += varY;
                    // Velocity is capped at ±64 fixed-point units per frame; with acceleration ±64
                    // the cap is reached in one frame.
                    if (this.itemData[index + 5] >= 64) {
                        this.itemData[index + 5] = 64;
                    }

                    if (this.itemData[index + 5] <= -64) {
                        this.itemData[index + 5] = -64;
                    }

                    if (this.itemData[index + 6] >= 64) {
                        this.itemData[index + 6] = 64;
                    }

                    if (this.itemData[index + 6] <= -64) {
                        this.itemData[index + 6] = -64;
                    }

                    int xVar = this.itemData[index + 5];
                    int yVar = this.itemData[index + 6];
                    // Position integrates after the cap.
                    this.itemData[index + 3] += xVar;
                    this.itemData[index + 4] += yVar;
                }
            }

        }
    }

    private int getItemType(int index) {
        return this.itemData[index];
    }

    /**
     * Pixel y of the slot at offset index.
     */
    private int getItemY(int index) {
        return GameCanvas.toPixels(this.itemData[index + 4]);
    }

    /**
     * Marks the slot free with type -1 and cuts its link; state, timer, velocity and acceleration
     * stay, and phase 2 overwrites them on reuse.
     */
    private void clearItem(int index) {
        this.itemData[index] = -1;
        this.itemData[index + 3] = 0;
        this.itemData[index + 4] = 0;
        this.itemData[index + 9] = -1;
    }

    /**
     * Returns the offset, a multiple of 10, of the first live slot of the given type, or -1.
     */
    private int findItemIndex(int itemType) {
        for(int index = this.firstItem; index != -1; index = this.itemData[index + 9]) {
            if (this.itemData[index] == itemType) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Sets up a level: clears state, builds five digit cursors, reads difficulty-keyed values,
     * starts the countdown and lifts each node above the top edge, recording its start and target.
     */
    private void initLevel2() {
        this.initState(0, 0, -1);
        this.foundCount = 0;
        this.scrollY = 0;
        this.bigFont = sprites[this.getTile(5)];
        this.bigFont.setFrame(this.getTile(6));
        // All five cursors share bigFont and start at 120, 135.
        this.digit0 = new Cursor(this.bigFont, 120, 135);
        this.digit1 = new Cursor(this.bigFont, 120, 135);
        this.armBar = new Cursor(this.bigFont, 120, 135);
        this.ballBar = new Cursor(this.bigFont, 120, 135);
        this.digit4 = new Cursor(this.bigFont, 120, 135);
        this.speedSlow = this.readByte(440, this.difficulty, 0);
        this.offsetZ = this.readByte(430, this.difficulty, 0);
        this.increment = this.readByte(425, this.difficulty, 0);
        // The value read is in seconds; e.g. 30 starts a 30000 ms countdown.
        this.startCountdown(this.readByte(435, this.difficulty, 0) * 1000);
        this.initBaseSprite();
        int nodeCount = this.getTile(3);
        int firstNode = this.getTile(4);
        // With no nodes, canSkip is set and records stays null.
        if (nodeCount <= 0) {
            this.canSkip = true;
            this.recordState = -1;
            this.records = null;
        } else {
            this.canSkip = false;
            this.recordState = 0;
            this.records = new int[nodeCount * 5];
            int[] bounds = new int[4];

            for(int nodeIndex = 0; nodeIndex < nodeCount; ++nodeIndex) {
                int index = this.findNode(firstNode + nodeIndex);
                int imgIndex = this.getNodeType(index);
                int x = this.getNodeX(index);
                int y = this.getNodeY(index);
                int image = this.getNodeImage(index);
                sprites[imgIndex].getBounds(bounds, image, 0, 0, 0);
                // start just above the top edge
                int startY = GameCanvas.toFixed(0 - bounds[3]);
                int base = nodeIndex * 5;
                this.records[base] = index;
                this.records[base + 1] = x;
                this.records[base + 2] = startY;
                this.records[base + 3] = x;
                this.records[base + 4] = y;
                // The node keeps its x and takes the fixed-point start y; its own y survives in
                // records[base + 4].
                this.setNodeX(index, x);
                this.setNodeY(index, startY);
            }
        }

        // Resets the hit clock to this frame's time.
        this.lastHitTime = GameCanvas.frameTime();
        this.cursorSprite2.setSequence(6, -1);
    }

}
