/*
 * Tears down what a minigame built once it ends. runUninit picks a case by minigame id. In most
 * cases it either removes that minigame's nodes or, when finished5 is set, keeps them and sets
 * their trigger to 0. Nodes are 9-int records in the flat cellData array, addressed by their start
 * offset, and the inherited node helpers take that offset. Several cases null out images and
 * arrays, so those fields must not be used after the matching case has run.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

	private int[] frameIds2 = { 222, 223, 224, 225, 226, 227, 228 };
	private int pendingAction;
	private int selectedIndex = -1;
	private int colCount;
	private int tickCount;
	private int[] levelData2;
	private int levelIndex;
	private int anchor;
	private boolean done;
	private boolean dirty4;
	private boolean finished5;
	private boolean autoAim;
	private int[] cellData;
	private int firstRecord;
	private int[] cellTypes;
	private int[] activeItems;
	private int[] hitSlots;
	private int[] blobs;
	private int spriteCount;
	private int exitCell;
	private static int[] offsetTable;
	private int fallTileId;
	private int[] groupIds2;
	private int[][] groupCells;
	private int[] cellX;
	private int[] cellY;
	private int[] cellOwners;
	private int activeCount;
	private int gameMode;
	private int[] partTypes;
	private Cursor background;
	private int cursorFrame3;
	private Image bannerImage;
	private int entryCount;
	private int[] entryKeys;
	private int[] entryValues;
	private Image[] frameImages;
	private Image backgroundImage2;

	private void runUninit(final int method, final int unused1) {

		switch (method) {
		case 0:
			return;
		case 1:
			// When finished5 is true the nodes stay in cellData with trigger 0; otherwise they are
			// removed outright.
			if (this.finished5 == true) {
				for (int i = 0; i < this.cellTypes.length; i++) {
					this.setNodeTrigger(this.cellTypes[i], 0);
				}
			} else {
				for (int i = 0; i < this.cellTypes.length; i++) {
					this.removeNode(this.cellTypes[i]);
				}
			}
			return;
		case 2:
			if (this.finished5 == true) {
				for (int i = 0; i < this.activeItems.length; i++) {
					this.setNodeTrigger(this.activeItems[i], 0);
				}
			} else {
				for (int i = 0; i < this.activeItems.length; i++) {
					// A value of -1 marks an empty slot, and it is skipped so removeNode only gets
					// real offsets.
					if (this.activeItems[i] != -1) {
						this.removeNode(this.activeItems[i]);
					}
				}
			}
			this.backgroundImage2 = null;
			return;
		case 3:
			if (!this.finished5) {
				this.releaseRing();
			}
			return;
		case 4:
			return;
		case 5:
			if (!this.finished5) {
				for (int i = 0; i < this.hitSlots.length; i++) {
					this.removeNode(this.hitSlots[i]);
				}
			}
			return;
		case 6:
			// Resets every node whose id is in the inclusive range min..max to a frame from
			// offsetTable, indexed from min; for example min 10 and max 12 read offsetTable[0] to
			// offsetTable[2].
			int min = this.getTile(3);
			int max = this.getTile(4);
			for (int i = min; i < max + 1; i++) {
				this.setNodeFrame(this.findNode(i),
						GameScreen.offsetTable[i - min]);
			}
			for (int i = 0; i < this.frameImages.length; i++) {
				this.frameImages[i] = null;
			}
			this.frameImages = null;
			return;
		case 7:
			// After case 0xd has set dirty4, the count is read for the previous levelIndex.
			int itemCount = this.levelIndex;
			if (this.dirty4) {
				itemCount--;
			}
			// exitCell is removed only when the count is 3 and dirty4 is clear.
			if (this.getCount(itemCount) == 3 && !this.dirty4) {
				this.removeNode(this.exitCell);
			}
			if (this.getCount(itemCount) == 0 || this.getCount(itemCount) == 3) {
				if (this.finished5) {
					// blobs holds 4 ints per sprite with the node offset at +3; with spriteCount 2
					// this visits i=0 and i=4, reading blobs[3] and blobs[7].
					for (int i = 0; i < this.spriteCount << 2; i += 4) {
						this.setNodeTrigger(this.blobs[i + 3], 0);
					}
				} else {
					for (int i = 0; i < this.spriteCount << 2; i += 4) {
						this.removeNode(this.blobs[i + 3]);
					}
				}
			}
			return;
		case 8:
			return;
		case 9:
			this.removeNode(this.fallTileId);
			return;
		case 0xa:
			return;
		case 0xb:
			// Group cells are removed only in mode 1 without autoAim, and -1 entries are empty.
			if (this.gameMode == 1 && !this.autoAim) {
				for (int i = 0; i < this.groupIds2.length; i++) {
					final int[] ids = this.groupCells[i];
					for (int j = 0; j < ids.length; j++) {
						if (ids[j] != -1) {
							this.removeNode(this.findNode(ids[j]));
						}
					}
				}
			}

			if (this.dirty4) {
				// For each i from 1 to activeCount, walks the list from firstRecord through the
				// next links at +8. Records whose value at +6 equals i+2 get trigger 1, and only
				// offsets divisible by 9 count as record starts. Each match is spliced in right
				// after the previous match, and lastId carries over between passes.
				if (this.activeCount >= 0) {
					int lastId = -1;
					for (int i = 1; i <= this.activeCount; i++) {
						int nptr = this.firstRecord;
						while (nptr != -1) {
							final int chunkBegin = nptr;
							final int cid = nptr % 9 == 0 ? this.cellData[chunkBegin + 6] : -1;
							if (cid == i + 2) {
								this.setNodeTrigger(nptr, 1);
								if (lastId != -1) {
									// move this record right after the previous match
									// in the doubly linked record list (prev at +7, next at +8)
									final int n1 = chunkBegin;
									final int n2 = lastId;
									final int n1After = this.cellData[n2 + 8];
									final int n1Prev = this.cellData[n1 + 7];
									final int n1Succ = this.cellData[n1 + 8];
									// Skips the splice when n1 already follows n2, since relinking
									// two adjacent records would break their links.
									if (n1After != n1 && n1Prev != n2) {
										final int nextAfterLast = n1After;
										this.cellData[n2 + 8] = n1;
										this.cellData[n1 + 7] = n2;
										this.cellData[n1 + 8] = nextAfterLast;
										if (nextAfterLast != -1) {
											this.cellData[nextAfterLast + 7] = n1;
										}
										if (n1Prev != -1) {
											this.cellData[n1Prev + 8] = n1Succ;
										} else {
											this.firstRecord = n1Succ;
										}
										if (n1Succ != -1) {
											this.cellData[n1Succ + 7] = n1Prev;
										}
									}
								}
								lastId = nptr;
							}
							nptr = this.cellData[nptr + 8];
						}
					}
				}
			} else if (this.gameMode == 1) {
				// Restores each saved owner node's x and y and sets its trigger to 1; owners of -1
				// are skipped.
				for (int i = 0; i < this.cellOwners.length; i++) {
					final int owner = this.cellOwners[i];
					final int x = this.cellX[i];
					final int y = this.cellY[i];
					if (owner != -1) {
						this.setNodeX(owner, x);
						this.setNodeY(owner, y);
						this.setNodeTrigger(owner, 1);
					}
				}
				this.cellOwners = null;
				this.cellX = null;
				this.cellY = null;
			}
			if (this.gameMode == 1) {
				this.cellOwners = null;
				this.cellX = null;
				this.cellY = null;
			}

			return;
		case 0xc:
			// Removes each record whose value at +3 matches any partTypes entry; the break ensures
			// a record is removed at most once.
			for (int i = 0; i < this.cellData.length; i += 9) {
				for (int j = 0; j < this.partTypes.length; j++) {
					if (this.cellData[i + 3] == this.partTypes[j]) {
						this.removeNode(i);
						break;
					}
				}
			}
			return;
		case 0xd:
			// Only sets the flag that cases 7 and 0xb read on later calls.
			this.dirty4 = true;
			return;
		case 0xe:
			return;
		case 0xf:
			return;
		case 0x10:
			for (int i = 0; i < this.cellData.length; i += 9) {
				if (this.cellData[i + 6] == 2) {
					this.removeNode(i);
				}
			}
			return;
		case 0x11:
			this.background = null;
			return;
		case 0x12:
			this.bannerImage = null;
			return;
		case 0x13:
			// Each entry spans 4 ints: its first key finds the node, and its four values restore
			// fields +1, +2, +5 and +6. For example, entry 1 reads entryValues[4] to
			// entryValues[7].
			for (int i = 0; i < this.entryCount; i++) {
				final int node = this.findNode(this.entryKeys[i << 2]);
				this.cellData[node + 1] = this.entryValues[i << 2];
				this.cellData[node + 2] = this.entryValues[(i << 2) + 1];
				this.cellData[node + 5] = this.entryValues[(i << 2) + 2];
				this.cellData[node + 6] = this.entryValues[(i << 2) + 3];
			}
			return;
		}

		// Ids without a case reach here and build a message naming the id.
		final StringBuffer message = new StringBuffer();

		message
		.append("This minigame (id: ")
		.append(method)
		.append(" does not have uninit function");

	}

}
