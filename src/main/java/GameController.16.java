// Main controller responsible for game logic, state, and coordination.
public final class GameController extends ResourceLoader {
	/**
	 * Bit set steering updateMovement, built in tickLevel and updateWaves: 8 or 4 when the target
	 * lies at larger or smaller x than the cursor, 2 or 1 for larger or smaller y; masking with 12
	 * keeps only the x bits.
	 */
	private int[] layerData;
	private int[] layerOffsets;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int[] entryTable;
	private int[] entryOrder;
	private int viewHeight;
	private int scrollX;
	private int scrollY;
	private int scrollSpeedX;
	private int scrollSpeedY;
	private static int instanceCount;
	private int phase;
	private int[] spriteIds;
	private int[] spriteXs;
	private int[] spriteYs;
	private int tickStep;
	private int elapsedTime;
	private SoundScript hudSprite;
	private boolean paused;
	private int panelIndex;
	private boolean soundEnabled;
	private boolean autoMode;
	private boolean foundWindow;
	private boolean bonusUnlocked;
	private int scoreTotal;
	private int pathIndex;
	/**
	 * Cursor position in fixed-point units; converted with fromFixed before any hit test against
	 * sprite bounds in screen units.
	 */
	private int cursorDirection;
	/**
	 * Per-step vertical speed added to cursorY while a block drops in tickLevel state 3; zeroed
	 * before each drop and in auto steering.
	 */
	private int cursorX2;
	private int cursorY;
	private int hoverFlags;
	private int clickFlags;
	private int friction;
	private int accelStep;
	/**
	 * Three ints per particle (x, y, animation frame), five particles per built cell, so cell i,
	 * particle k starts at (i*5+k)*3; for example cell 2, particle 1 uses indexes 33 to 35. A
	 * frame of -1 marks an idle particle.
	 */
	private int[] columnCells;
	private boolean alive;
	private int[] animScript;
	private SoundScript cursorSprite;
	private SoundScript frameSprite;
	private SoundPlayer bonusLayer;
	private int hitMargin;
	private SoundPlayer[] effectPlayers;
	private SoundScript pointerSprite;
	private int cursorMode;
	private int[] blockIds;
	/**
	 * For each block, a list of entry ids where -1 is a hole to skip; indexed by pathIndex in auto
	 * mode and by hoverIndex for the player.
	 */
	private int[][] blockRanges;
	/**
	 * Carried-block bounds in screen units, compared against blockBounds; rebuilt every step of
	 * tickLevel while animTimer is 2.
	 */
	private int[] blockBounds;
	private int[] clipRect;
	private int[] cellWidths;
	private int[] cellIndices;
	private int[] expectedTypes;
	private int[] cellTypes;
	/**
	 * Countdown per built cell, set to 2000 on landing and lowered by tickStep; while positive the
	 * cell's particles animate.
	 */
	private int[] cellStates3;
	private int builtCount;
	private int[] cellCodes;
	private int gameMode;
	private int hoverIndex;
	private int prevSlot;
	private int dragId;
	/**
	 * State of tickLevel: 0 waits to start, 1 seeks and picks a block, 2 carries it to its target,
	 * 3 drops it into its cell.
	 */
	private int animTimer;
	private int bonusType;
	private int comboCount2;
	private int pageCount;
	private int startPageIndex;
	/**
	 * State of updateWaves: 0 waits for phase 4, 1 is a 4000 intro wait, 2 is play, 3 plays a
	 * collect animation, 4 is over.
	 */
	private int mistakes;
	private int totalHp;
	private int killCount;
	private int[] cameraX;
	private int[] cameraY;
	/**
	 * Required collections per item; itemLabels counts the actual collections and may pass this
	 * value.
	 */
	private int[] itemCounts;
	private int[] itemLabels;
	private int[] scrollTableA;
	/**
	 * Item positions in screen units, parallel to labelY, cameraY (sprite index per item) and
	 * scrollTableA (entry handle per item).
	 */
	private int[] labelX;
	private int[] labelY;
	private int[] itemIcons;
	private int[] delays;
	private int[] effectIds;
	private SoundPlayer[] animLayers;
	private int currentBlockIndex;
	private int[] attackRanges;
	private int focusIndex2;
	private SoundScript mainSprite;
	private SoundScript markerSprite;
	private int itemCount;
	private boolean hovering;
	private int animCounter;
	private int inputState;
	private int themeIndex;
	private int screenWidth;
	/**
	 * Static, so every instance shares the sprite table indexed by entry type.
	 */
	private static SoundScript[] sprites;

	// Runs one step of the stacking round; returns true once every cell is built
	private boolean tickLevel() {
		// A finished timer ends the round whatever animTimer is.
		if (isTimerDone()) {
			return true;
		}

		switch (animTimer) {
		    case 0:
		        // Auto mode starts only once scoreTotal reaches 20; a player starts with key 5.
		        if (autoMode) {
		            if (scoreTotal >= 20) {
		                animTimer = 1;
						// Hide the entries
						if (gameMode == 0) {
							// Value 11 is the count and value 12 the first id of the entries
							// hidden by giving them image -1; both branches do the same in mode 0.
							int frameIndex = getLevelValue(11);
							int frameBase = getLevelValue(12);
							for (int i = 0; i < frameIndex; i++) {
								setEntryImage(findEntry(frameBase + i), -1);
							}
						}
		            }
		        } else if (isKeyPressed(5)) {
		            animTimer = 1;
		   			if (gameMode == 0) {
						int frameIndex = getLevelValue(11);
						int frameBase = getLevelValue(12);
						for (int i = 0; i < frameIndex; i++) {
							setEntryImage(findEntry(frameBase + i), -1);
						}
					}
		        }
		        break;

		    case 1:
		        if (autoMode) {
		            if (scoreTotal >= 150) {
		                bonusUnlocked = true;
		            }

		            // Auto steering aims at the first entry of the current block's range that
		            // isn't -1, expanded by hitMargin on each side and converted to fixed-point
		            // for comparison with the cursor.
		            cursorDirection = 0;
		            int top = 0, right = 0, bottom = 0, left = 0;
		            int[] m5 = blockRanges[pathIndex];
		            for (int i = 0; i < m5.length; i++) {
		                if (m5[i] == -1) {
		                    continue;
		                }

		                foundWindow = true;

		                int m6 = findEntry(m5[i]);
		                int m7 = getEntryType(m6);
		                int window = getEntryImage(m6);
		                int m9 = getEntryX(m6);
		                int m10 = getEntryY(m6);

		                int[] rect5 = new int[4];
		                sprites[m7].getBounds(rect5, window, fromFixed(m9), fromFixed(m10), 0);

		                top = toFixed(rect5[0] - hitMargin);
		                right = toFixed(rect5[2] + hitMargin);
		                bottom = toFixed(rect5[1] - hitMargin);
		                left = toFixed(rect5[3] + hitMargin);

		                break;
		            }

		            // foundWindow is only set here and cleared in mode 1 auto selection, so
		            // pathIndex advances past a block only while no entry has been found.
		            if (!foundWindow) {
		                pathIndex++;
		            }

		            // The names top/right/bottom/left hold left x, right x, top y and bottom y in
		            // that order, matching rect5 indexes 0, 2, 1, 3.
		            if (cursorX2 < top) {
		                cursorDirection |= 8;
		            } else if (cursorX2 > right) {
		                cursorDirection |= 4;
		            } else {
		                // Clearing everything here is safe because the y bits are set afterwards;
		                // the y else branch uses &= 12 so the x bit already chosen survives.
		                cursorDirection = 0;
		            }

		            if (cursorY < bottom) {
		                cursorDirection |= 2;
		            } else if (cursorY > left) {
		                cursorDirection |= 1;
		            } else {
		                cursorDirection &= 12;
		            }
		        }

		        updateMovement(true);

		        // Search for the block under the cursor
		        hoverIndex = -1;
		        int[] hitRect = new int[4];
		        for (int i = 0; i < blockIds.length; i++) {
		            int m5 = findEntry(blockIds[i]);
		            int m6 = getEntryType(m5);
		            int m7 = getEntryImage(m5);
		     		int m8 = fromFixed(getEntryX(m5));
		     		int m13 = fromFixed(getEntryY(m5));

		            sprites[m6].getFrameRect(m7, 0, hitRect, 0);
		            // getFrameRect gives offset and size, so adding the offset to the size yields
		            // the far edges, then the entry position moves all four to the screen; for
		            // example frame {-4,-6,8,12} at (100,50) becomes {96,44,104,56}.
		            hitRect[2] += hitRect[0]; hitRect[3] += hitRect[1];
		   			hitRect[0] += m8; hitRect[1] += m13;
		      		hitRect[2] += m8; hitRect[3] += m13;
		            if (containsPoint(hitRect, fromFixed(cursorX2), fromFixed(cursorY))) {
		                hoverIndex = i;
		                break;
		            }
		        }

		        if (hoverIndex != -1) {
		            if (autoMode) {
		                // In auto mode, or while key 11 or 5 is held, the first placeable slot is
		                // taken at once; otherwise hovering only drives the cursor animation.
		                prevSlot = findPlaceableSlot();
		            } else {
			            if (ResourceLoader.isKeyHeld(11) || ResourceLoader.isKeyHeld(5)) {
			                prevSlot = findPlaceableSlot();
			            } else {
				            int[] m5 = blockRanges[hoverIndex];

				            // Walk the list from the last entry
				            for (int iter = m5.length - 1; iter >= 0; iter--) {
				                if (m5[iter] == -1) {
				                    continue;
				                }

				                int m6 = findEntry(m5[iter]);
				                int m7 = getEntryType(m6);
				                int window = getEntryImage(m6);
				                int m9 = getEntryX(m6);
				                int m10 = getEntryY(m6);

				                int[] rect5;

				                rect5 = new int[4];
				                sprites[m7].getBounds(rect5, window, fromFixed(m9), fromFixed(m10), 0);

				                if (containsPoint(rect5, fromFixed(cursorX2), fromFixed(cursorY))) {
				                   	// comboCount2 adds frame time while the cursor stays over the
				                   	// block, giving cursorMode 2 until 200, mode 5 until 400, then
				                   	// resetting to 0 so the cycle repeats; with frameDelta 50 that
				                   	// is 4 steps of mode 2, then 4 of mode 5.
				                   	comboCount2 += frameDelta;
				                    if (comboCount2 < 200) {
				                        cursorMode = 2;
				                    } else if (comboCount2 < 400) {
				                        cursorMode = 5;
				                    } else {
				                        comboCount2 = 0;
				                    }
				                    break;
				                }
				            }
			            }
		            }
		        }

		        // Pick up the selected slot
		        if (prevSlot != -1) {
		            animTimer = 2;
		            hoverIndex = -1;
					int m5 = findEntry(prevSlot);
					if (gameMode == 1) {
						// Mode 1 gives each picked block its own trigger after builtCount, e.g. 5
						// when two cells are built; mode 0 always uses 2.
						setEntryTrigger(m5, 2 + builtCount + 1);
					} else {
						setEntryTrigger(m5, 2);
					}
		            cursorMode = 2;
		        }
		        break;
		    case 2:
		        // Set the new target
		        if (autoMode) {
		            // Auto mode in state 2 steers by the centres of blockBounds and clipRect (mode
		            // 0) or of blockBounds and the cursor (mode 1), halved from the
		            // margin-expanded edges.
		            int top = blockBounds[0] - hitMargin;
		            int right = blockBounds[2] + hitMargin;
		            int bottom = blockBounds[1] - hitMargin;
		            int left = blockBounds[3] + hitMargin;
		            int m6 = (top + right) / 2;
		            int m7 = (bottom + left) / 2;

					switch (gameMode) {
						case 0:
							int top2 = clipRect[0] - hitMargin;
							int right2 = clipRect[2] + hitMargin;
							int bottom2 = clipRect[1] - hitMargin;
							int left2 = clipRect[3] + hitMargin;
							int m20 = (top2 + right2) / 2;
							int m21 = (bottom2 + left2) / 2;

							hoverFlags = 0;
			   				clickFlags = 0;
							cursorDirection = 0;
			    			if (m20 < m6) {
			        			cursorDirection |= 8;
			    			} else if (m20 > m6) {
			        			cursorDirection |= 4;
			    			} else {
			        			cursorDirection = 0;
			    			}
							if (m21 < m7) {
			        			cursorDirection |= 2;
			    			} else if (m21 > m7) {
				        		cursorDirection |= 1;
			    			} else {
				        		cursorDirection &= 12;
			    			}
			            	break;
			            case 1:
			    			cursorDirection = 0;
			    			if (fromFixed(cursorX2) < m6) {
			        			cursorDirection |= 8;
			    			} else if (fromFixed(cursorX2) > m6) {
			        			cursorDirection |= 4;
			    			} else {
			        			cursorDirection = 0;
			    			}
							if (fromFixed(cursorY) < m7) {
			        			cursorDirection |= 2;
			    			} else if (fromFixed(cursorY) > m7) {
				        		cursorDirection |= 1;
			    			} else {
				        		cursorDirection &= 12;
			    			}
			            	break;
					}
				}

		        updateMovement(true);

		        // Stop the block when the targets collide
		        boolean match;
		        boolean selectPressed;
				switch (gameMode) {
					// Mode 0 needs the carried block to overlap its target and key 2 or 14; auto
					// mode presses select only when scoreTotal is a multiple of 20.
					case 0:
			            match = intersects(blockBounds, clipRect);
			            if (isKeyPressed(2) || isKeyPressed(14)) {
			                selectPressed = true;
			            } else {
			            	selectPressed = false;
			            }

			            if (autoMode) {
			                selectPressed = false;
			                if (scoreTotal % 20 == 0) {
			                    selectPressed = true;
			                }
			            }
			            break;
			   		// Mode 1 instead needs the cursor itself inside blockBounds and key 5 or 11,
			   		// or in auto mode a scoreTotal that is a multiple of 40.
			   		case 1:
			            if (isKeyPressed(5) || isKeyPressed(11)) {
			                selectPressed = true;
			            } else {
			            	selectPressed = false;
			            }

			            if (autoMode) {
			                selectPressed = false;
			                if (scoreTotal % 40 == 0) {
					            foundWindow = false;
			                    selectPressed = true;
			                }
			            }

			            match = containsPoint(blockBounds, fromFixed(cursorX2), fromFixed(cursorY));
			            break;
			   		// Any other mode tests like mode 0 but has no drop branch below, so the match
			   		// changes nothing.
			   		default:
			            match = intersects(blockBounds, clipRect);
			            if (isKeyPressed(2) || isKeyPressed(14)) {
			                selectPressed = true;
			            } else {
			            	selectPressed = false;
			            }
		       		    break;
				}

		        if (match && selectPressed) {
		            int m5;
		            switch (gameMode) {
						case 0:
				            // Set the drop speed
				            setSpeedLimits(256, 32, 32, 1024);

				            // The picked entry is copied twice, into the cell's entry with the
				            // next image and into its code entry with the image after that, then
				            // hidden; both copies now follow the cursor through prevSlot and
				            // dragId.
				            m5 = findEntry(prevSlot);
				            int m7 = getEntryImage(m5);
				            int m8 = findEntry(cellIndices[builtCount]);
				            setEntryX(m8, getEntryX(m5));
				            setEntryY(m8, getEntryY(m5));
				            setEntryType(m8, getEntryType(m5));
				            setEntryImage(m8, m7 + 1);
				            setEntryParamA(m8, getEntryParamA(m5));
				            setEntryTrigger(m8, bonusType);
				            setEntryImage(m5, -1);

				            prevSlot = cellIndices[builtCount];
			            	dragId = cellCodes[builtCount];

					        int m9 = findEntry(dragId);

							setEntryX(m9, getEntryX(m5));
							setEntryY(m9, getEntryY(m5));
							setEntryType(m9, getEntryType(m5));
							setEntryImage(m9, m7 + 2);
							setEntryParamA(m9, getEntryParamA(m5));
							setEntryTrigger(m9, bonusType);

			                // Start the drop
			                hoverFlags = 0;
			    			clickFlags = 0;
			                animTimer = 3;
		                    break;
	                    // Mode 1 counts the cell as built at once, with no drop.
	                    case 1:
				            prevSlot = -1;
				            builtCount++;
		                    animTimer = 1;
		                    cursorMode = 5;
		                    break;
					}
		        }
		        break;
			case 3:
			    if (autoMode) {
			        // Auto mode always speeds up; a player speeds up only while holding key 2 or
			        // 14, otherwise friction slows the drop.
			        clickFlags = clampSpeed(clickFlags, accelStep);
			    } else if (!isKeyPressed(2) && !isKeyPressed(14)) {
					clickFlags = decelerate(clickFlags, friction);
			    } else {
			        clickFlags = clampSpeed(clickFlags, accelStep);
				}
				// The cursor falls and the follow code below moves the block with it, so its y is
				// read after that move on the next step.
				cursorY += clickFlags;

				// Check whether the block reached its cell
				int m5 = findEntry(prevSlot);
				int m6 = fromFixed(getEntryY(m5));
				// Landing is when the block's top reaches the target y for the current cell,
				// cellWidths[builtCount].
				if (m6 >= cellWidths[builtCount]) {
					int[] m7 = new int[9];
					for (int i = 0; i < 9; i++) {
			    		// Nine consecutive animScript values starting at the entry index become
			    		// the new cell's data, whose field 4 is then lowered by one.
			    		m7[i] = animScript[m5 + i];
			    	}
	        		int m8 = addCell(0, m7);
					setCellField(0, m8, 4, computeIndex(0, m8, 4) - 1);

		            prevSlot = -1;
		            dragId = -1;

					cellStates3[builtCount] = 2000;
				    // Recording the landed type lets getTowerProgress compare it with
				    // expectedTypes.
				    cellTypes[builtCount] = getEntryType(m5);

		            builtCount++;
		            animTimer = 1;
		            cursorMode = 5;

		    		// Move back to the default speed
		    		setSpeedLimits(128, 128, 256, 1024);
				}
			    break;
		}

		// Make the selected block follow the cursor
		if (prevSlot != -1) {
			// Anchor 2 of pointerSprite is the offset that keeps the carried block attached to the
			// cursor.
			int[] m4 = pointerSprite.getAnchor(2);
			int m3 = findEntry(prevSlot);
			int m5 = toFixed(m4[0]);
			int m6 = toFixed(m4[1]);

			setEntryX(m3, cursorX2 + m5);
			setEntryY(m3, cursorY + m6);

			if (dragId != -1) {
	    		int m9 = findEntry(dragId);
				setEntryX(m9, cursorX2 + m5);
				setEntryY(m9, cursorY + m6);
			}

			// Update the carried block's bounds
			if (animTimer == 2) {
				int m7 = getEntryType(m3);
				int m8 = getEntryImage(m3);
				int m11 = fromFixed(getEntryX(m3));
				int m12 = fromFixed(getEntryY(m3));

				clipRect[0] = 0;
				clipRect[1] = 0;
				clipRect[2] = 0;
				clipRect[3] = 0;
				sprites[m7].getFrameRect(m8, 0, clipRect, 0);
				clipRect[2] += clipRect[0]; clipRect[3] += clipRect[1];
				clipRect[0] += m11; clipRect[1] += m12;
				clipRect[2] += m11; clipRect[3] += m12;
			}
		}

		// Update the cell timers
		for (int i = 0; i < cellStates3.length; i++) {
			// When a cell's timer runs out, all five of its particles are set idle; cells with 0
			// or less are skipped.
			if (cellStates3[i] > 0) {
	 		    cellStates3[i] -= tickStep;

				if (cellStates3[i] <= 0) {
		    		int m7 = i*5;
		    		for (int j = 0; j < 5; j++) {
		    	    	columnCells[(m7 + j)*3 + 2] = -1;
		    		}
				}
			}
		}

		// Animate the cells
		int[] rect5 = new int[4];
		// Particles run through twice the frame count of sprite 66 before restarting.
		int m15 = sprites[66].getFrameCount() << 1;
		for (int i = 0; i < builtCount; i++) {
			if (cellStates3[i] > 0) {
				int m7 = findEntry(cellIndices[i]);
				int m8 = getEntryType(m7);
				// The placed copy carries image one above the picked one, so subtracting 1
				// measures the picked image's bounds.
				int m11 = getEntryImage(m7) - 1;
				int m9 = getEntryX(m7);
				int m10 = getEntryY(m7);

				sprites[m8].getBounds(rect5, m11, fromFixed(m9), fromFixed(m10), 0);

				int m14 = i*5;
	    		for (int k = 0; k < 5; k++) {
		    		int m16 = (m14 + k)*3;
		       		// An idle particle restarts at a random frame and a finished one at 0, each at
		       		// a new random point inside the cell; any other advances one frame.
		       		if (columnCells[m16 + 2] == -1 || columnCells[m16 + 2] == m15 - 1) {
		        		columnCells[m16] = randomInt(rect5[0], rect5[2]);
		        		columnCells[m16+1] = randomInt(rect5[1], rect5[3]);
		        		columnCells[m16+2] = ((columnCells[m16+2] == -1) ? randomInt(0, m15) : 0);
		       		} else {
		        		columnCells[m16+2]++;
					}
				}
			}
		}

		// All cells built ends the round; with a mode whose state 2 never builds, only the timer
		// ends it.
		if (builtCount == cellTypes.length) {
			return true;
		}
		return false;

	}

	// Percentage of the tower that was built correctly
	private int getTowerProgress() {
		// Mode 0 counts cells whose landed type matches the expected one, mode 1 counts built
		// cells, and any other mode counts 0; for example 7 of 10 gives 70. Integer division
		// rounds down, and an empty cellTypes throws ArithmeticException.
		int m5 = 0;
		switch (gameMode) {
			case 0:
				for (int i = 0; i < cellTypes.length; i++) {
	 				if (expectedTypes[i] == cellTypes[i]) {
						m5++;
					}
				}
				break;
			case 1:
		 		m5 = builtCount;
		 		break;
		}
		return (m5*100/cellTypes.length);
	}

	// Sets up the item round for the given level
	private void loadLevel(int level) {
		initHud(0, 0, 1);
		// Level values 7 and 8 give the frame position, converted to fixed-point.
		int m5 = toFixed(getLevelValue(7)), m6 = toFixed(getLevelValue(8));
		drawFrame(m5, m6, 256, 256, 512, 2048);

		setCollisionArea(false, getLevelValue(9), getLevelValue(10), getLevelValue(11), getLevelValue(12));

	    // Value 1 is the number of pages and cameraX holds one item count per page, read from
	    // value 16 on; the page at startPageIndex sets how many items this round has.
	    pageCount = getLevelValue(1);
	    startPageIndex = getLevelValue(2);
	    killCount = 0;

	    hovering = false;
	    cameraX = new int[pageCount];
	    for (int i = 0; i < cameraX.length; i++) {
           cameraX[i] = getLevelValue(16 + i);
	    }

	    mainSprite = sprites[16];
	    markerSprite = sprites[86];

	    m5 = cameraX[startPageIndex]; // Number of items
	    cameraY = new int[m5];
	    itemCounts = new int[m5];
	    itemLabels = new int[m5];
	    scrollTableA = new int[m5];
	    delays = new int[m5];
	    labelX = new int[m5];
	    labelY = new int[m5];
	    itemIcons = new int[m5];
	    animLayers = new SoundPlayer[m5];
	    attackRanges = new int[m5];
	    effectIds = new int[m5];

	    itemCount = m5;
	    totalHp = 0;

	    currentBlockIndex = getLevelValue(3);

	    // Get variables
	    m5 = getLevelValue(1);
	    m6 = getLevelValue(15);
	    int m7 = 16 + m5 + m6;
	    int m8 = 16 + m5 + (m6 << 1);
	    int m9 = 16 + m5 + (m6*3);
	    int m10 = 16 + m5 + (m6*4);
	    int m11 = 16 + m5 + (m6*5);
	    for (int i = 0; i < itemCount; i++) {
	    	itemIcons[i] = getLevelValue(m7 + i);
	    	attackRanges[i] = getLevelValue(m8 + i);
		    itemCounts[i] = getLevelValue(m9 + i);
		    // totalHp starts as the sum of all required counts and drops by one per collection.
		    totalHp += itemCounts[i];
		    delays[i] = getLevelValue(m10 + i);
		    try {
		    	// A failing read of the effect block leaves the effect at 0, which updateWaves
		    	// treats as no effect.
		    	effectIds[i] = getLevelValue(m11 + i);
			} catch (Exception e1) {
				effectIds[i] = 0;
			}

	    	cameraY[i] = getLevelValue(m5 + 16 + i);

		    // Variables 13 and 14
		    int m13 = getLevelValue(13);
		    int m14 = getLevelValue(14);
	    	animLayers[i] = new SoundPlayer(sprites[cameraY[i]], m13, m14);
		    animLayers[i].setAnimation(delays[i], 2);
	    }

	    for (int i = 0; i < itemCount; i++) {
	    	m5 = 0;
	    	// Items are spaced evenly across screenWidth at the centres of itemCount equal slots;
	    	// width 240 with 4 items gives 30, 90, 150 and 210.
	    	labelX[i] = (2*(i+1)-1)*screenWidth/(itemCount<<1);
	    	labelY[i] = LevelTables.tileGrid[themeIndex][i];
	    }

	    // Shuffle the positions
    	seedRandom(seedValue());
    	// Each slot swaps its x and y together with a random slot, so positions keep their pairs
    	// and only their order depends on seedValue().
    	for (int i = 0; i < itemCount; i++) {
    		m8 = randomInt(0, itemCount - 1);
    		m9 = labelX[i]; m10 = labelY[i]; m11 = labelX[m8]; int m12 = labelY[m8];
    		labelX[i] = m11; labelY[i] = m12;
           	labelX[m8] = m9; labelY[m8] = m10;
    	}

    	// Place the items
	    for (int i = 0; i < itemCount; i++) {
	    	m5 = labelX[i];
	    	m6 = labelY[i];
	    	// Value 4 is the normal item image and value 6 the highlighted one.
	    	m7 = getLevelValue(4);
	    	m8 = addSprite(m5, m6, cameraY[i], m7, 0, 1);
	    	scrollTableA[i] = m8;
	    }

	    mistakes = 0;
	    focusIndex2 = -1;

	    startTimer(0);
		setDefaultPanel();

		alive = false;

	    // mistakes is reset to 0 so updateWaves starts from its waiting state.
	    initCounters(-1);

	    if (level == 9) {
			bonusLayer = new SoundPlayer(sprites[34], 89, 116);
			bonusLayer.setAnimation(0, -1);
	    }

	    animCounter = 0;

	}

	// Runs one step of the item round; returns true when it is over
	private boolean updateWaves() {
		// Play runs only in state 2; states 0 and 1 add a wait until phase is 4 and then a 4000
		// intro before the level time limit starts.
		switch (mistakes) {
			case 0:
				if (phase != 4) {
					break;
				}

		    	if (elapsedTime >= 0) {
		    		startTimer(4000);
					resumeTimer();
		    		mistakes = 1;
		    	}
		    	break;
			case 1:
				if (elapsedTime >= 4000) {
		    		startTimer(getLevelValue(0)*1000); // The maximum time the player can spend on the level
		    		mistakes = 2;
				}
				break;
		    case 2:
				if (isTimerDone()) { // Time is up
		            mistakes = 4;
		            return true;
				}

		        if (autoMode) {
		        	// Auto mode moves pathIndex to the next item only while one is focused, the
		        	// current item's collections equal the focused item's required count, and it
		        	// isn't the last.
		        	if (focusIndex2 == -1 || itemLabels[pathIndex] != itemCounts[focusIndex2] || pathIndex >= labelX.length - 1) {
			        } else {
			            pathIndex++;
			        }

		            cursorDirection = 0;

		            hoverFlags = 0;
		    		clickFlags = 0;

		            // The x bits here are the reverse of tickLevel's tests, yet both give 4 for a
		            // target at smaller x and 8 for larger.
		            if (labelX[pathIndex] < fromFixed(cursorX2)) {
		                cursorDirection |= 4;
		            } else if (labelX[pathIndex] > fromFixed(cursorX2)) {
		                cursorDirection |= 8;
		            } else {
		                cursorDirection = 0;
		            }

		            if (labelY[pathIndex] < fromFixed(cursorY)) {
		                cursorDirection |= 1;
		            } else if (labelY[pathIndex] > fromFixed(cursorY)) {
		                cursorDirection |= 2;
		            } else {
		                cursorDirection &= 12;
		            }
		        }

		        updateMovement(true);

		        // Search for the item under the cursor
		        int m13 = -1;
		        for (int i = 0; i < labelX.length; i++) {
		        	int[] rect5 = new int[4];
		        	int m6 = getLevelValue(4);

			   		sprites[cameraY[i]].getBounds(rect5, m6, labelX[i], labelY[i], 0);
			        // The cursor snaps to an item's centre only on first entering it; hovering
			        // stays true until no item is under the cursor, so the player can then move
			        // freely.
			        if (containsPoint(rect5, fromFixed(cursorX2), fromFixed(cursorY))) {
			            m13 = i;
			            if (!hovering) {
				            cursorX2 = toFixed(labelX[i]);
				            cursorY = toFixed(labelY[i]);
			            	hovering = true;
			            }
			            break;
			        }
		        }
		        if (m13 == -1) {
		        	hovering = false;
		        }
		        focusIndex2 = m13;
		        if (focusIndex2 == -1) {
		        	// With nothing focused, every highlighted item is returned to the normal image
		        	// and play continues next step.
		        	for (int i = 0; i < scrollTableA.length; i++) {
			            if (getEntryImage(scrollTableA[i]) == getLevelValue(6)) {
			            	setEntryImage(scrollTableA[i], getLevelValue(4));
				    		setEntryX(scrollTableA[i], getEntryX(scrollTableA[i]));
				    		setEntryY(scrollTableA[i], getEntryY(scrollTableA[i]));
			             }
			        }
			        break;
		        }
		        int m14 = scrollTableA[focusIndex2];
		   		int m7 = getEntryX(m14);
		   		int m8 = getEntryY(m14);
		        setEntryX(m14, m7);
		        setEntryY(m14, m8);
		        setEntryImage(m14, getLevelValue(6));

		        if (autoMode) {
		        	// Auto mode collects only when the item still needs collections and scoreTotal
		        	// is a multiple of 20.
		        	if (itemLabels[focusIndex2] >= itemCounts[focusIndex2] || scoreTotal % 20 != 0) {
			        } else {
			            int total = 0;
	           			for (int i = 0; i < itemLabels.length; i++) {
             				total += itemCounts[i];
           				}
			            totalHp--;
			            itemLabels[focusIndex2]++;
			            if (itemLabels[focusIndex2] <= itemCounts[focusIndex2]) {
							killCount++;
						}
						// The HUD shows the share of required collections made; total is
						// recomputed as the sum of counts, so 3 of 12 shows 25. Extra collections
						// lower totalHp but don't raise killCount.
						setHudValue(killCount*100/total);
				        removeEntry(m14);

						mistakes = 3;
			        }

			        break;
			    }

		        if (isKeyPressed(5)) {
			        resumeTimer();
			        int total = 0;
	           		for (int i = 0; i < itemLabels.length; i++) {
             			total += itemCounts[i];
        			}

	         		totalHp--;
		    		itemLabels[focusIndex2]++;
		    		if (itemLabels[focusIndex2] <= itemCounts[focusIndex2]) {
						killCount++;
					}
	       			setHudValue(killCount*100/total);
					removeEntry(m14);
	         		mistakes = 3;
		        }
		        break;
			case 3:
				// The collected item's animation plays one step per call; on finishing it is
				// rearmed with the item's delay.
				animLayers[focusIndex2].update(1);
	    		if (animLayers[focusIndex2].isFinished()) {
					animLayers[focusIndex2].setAnimation(delays[focusIndex2], 2);
		    		// animCounter lets the round report its end only once.
		    		if (totalHp <= 0) {
		    			if (animCounter < 1) {
		    				animCounter++;
							mistakes = 4;
		            		return true;
		    			}
		    		} else {
						// While collections remain, the item returns highlighted at its place with
						// a new entry handle.
						scrollTableA[focusIndex2] = addSprite(labelX[focusIndex2], labelY[focusIndex2], cameraY[focusIndex2], getLevelValue(6), 0, 1);
		    			mistakes = 2;
					}
					if (effectIds[focusIndex2] != 0) {
						// The effect sprite's y grows by 3 per remaining collection, so 4 left
						// puts it at 130.
						addSprite(88, 118 + totalHp*3, cameraY[focusIndex2], effectIds[focusIndex2], 0, 0);
					}
				}
		        break;
		}

		return false;
	}

	// Percentage of item groups that were fully collected
	private int getSpawnProgress() {
		// Counts items collected exactly their required number; more or fewer don't count. 3 of 4
		// gives 75, with integer division and an ArithmeticException for no items.
		int m5 = 0;

		for (int i = 0; i < itemCounts.length; i++) {
	 		if (itemLabels[i] == itemCounts[i]) {
				m5++;
			}
		}

		int m6;
		return m6 = m5*100/itemCounts.length;
	}

}
