/*
 * Tears down the state of one minigame: uninitStage takes a minigame id and, for that id, either
 * removes its entries from the shared animScript node table, switches them off, puts back saved
 * positions or parameters, or drops images. The inherited entry helpers (findEntry, removeEntry,
 * setEntryTrigger, setEntryX/Y, setEntryParamA) act on the entries, and fields filled in elsewhere
 * list which entries each minigame owns. Two flags steer the choice. flagBlink2 keeps entries but
 * disables them. cancelled, which case 13 sets, sends cases 7 and 11 down their cancel paths, so
 * the order of uninit calls matters.
 */
import javax.microedition.lcdui.Image;

public final class GameController extends ResourceLoader {
    private int frameCount;
    private int bakeCount;
    private int[] cellRows;
    private int bonusLives;
    private int lives;
    private int tickCounter;
    private int[] cellValues2;
    private static int[] levelData2;
    private int levelIndex; //Current level of passing
    private int tmpVal;
    private boolean isPaused;
    private boolean isUpdating2;
    /**
     * Set by uninit case 13; when true, case 7 reads the previous level and case 11 regroups nodes
     * instead of restoring positions.
     */
    private boolean cancelled;
    /**
     * When true, several cases keep their entries and set the trigger to 0 instead of removing
     * them.
     */
    private boolean flagBlink2;
    private boolean autoMode;
    /**
     * Flat node table in records of 9 ints; a node's index is the offset of its record, so valid
     * indices are multiples of 9.
     */
    private int[] animScript;
    private int cellHead;
    private int[] initNodes;
    private int[] clearNodes;
    private int[] cellSlots;
    /**
     * Groups of four ints per sprite, with the entry index in the fourth slot; spriteCount groups
     * are in use.
     */
    private int[] hitData;
    private int spriteCount;
    private int pendingNode;
    private static int[] sequenceIds;
    private int startStage;
    private int[] blockIds;
    private int[][] blockRanges;
    private int[] cellRow;
    private int[] cellColumn;
    private int[] cellOrder;
    private int builtCount;
    private int gameMode;
    private int[] cameraY;
    private SoundPlayer counterActor;
    private Image backgroundImage;
    private int ampX;
    private int entryCount;
    /**
     * Read with stride four: entry i uses entryIds[4*i] and the four values from entryValues[4*i]
     * on.
     */
    private int[] entryIds;
    private int[] entryValues;
    private Image[] frameImages;
    private Image cachedImage;

    // Releases what the given minigame set up; ids without anything to free do nothing.
    private void uninitStage(int stage, int extra) {
        switch (stage) {
            case 0:
                break;
            case 1:
                // Both paths visit every initNodes entry; only the way each entry is retired
                // differs.
                if (this.flagBlink2) {
                    for (int i = 0; i < this.initNodes.length; i++) {
                        this.setEntryTrigger(this.initNodes[i], 0);
                    }
                } else {

                    for (int i = 0; i < this.initNodes.length; i++) {
                        this.removeEntry(this.initNodes[i]);
                    }
                }
                break;
            case 2:
                if (this.flagBlink2) {
                    for (int i = 0; i < this.clearNodes.length; i++) {
                        this.setEntryTrigger(this.clearNodes[i], 0);
                    }
                } else {

                    for (int i = 0; i < this.clearNodes.length; i++) {
                        // A -1 slot holds no entry, so it is skipped before removal; the trigger
                        // path above does not skip it.
                        if (this.clearNodes[i] != -1) {
                            this.removeEntry(this.clearNodes[i]);
                        }
                    }
                }
                // Cleared on both paths, so the image is dropped even when the entries are kept.
                this.cachedImage = null;
                break;
            case 3:
                if (!this.flagBlink2) {
                    this.releaseWheel();
                }
                break;
            case 4:
                break;
            case 5:
                if (!this.flagBlink2) {
                    for (int i = 0; i < this.cellSlots.length; i++) {
                        this.removeEntry(this.cellSlots[i]);
                    }

                }
                break;
            case 6:
                int skip = this.getLevelValue(3);
                final int tc2 = this.getLevelValue(4);
                // Covers level ids skip through tc2 inclusive; with skip 3 and tc2 5, ids 3, 4 and
                // 5 get sequenceIds[0], [1] and [2].
                for (int i = skip; i < tc2 + 1; i++) {
                    this.setEntryParamA(this.findEntry(i), sequenceIds[i - skip]);
                }
                // Each slot is nulled before the array itself is dropped, so the images go even if
                // the array is still referenced elsewhere.
                for (int i = 0; i < this.frameImages.length; i++) {
                    this.frameImages[i] = null;
                }
                this.frameImages = null;
                break;
            case 7:
                // A local copy, so the field is left untouched; after a cancel the previous
                // level's mode decides what is freed.
                int levelIndex = this.levelIndex;
                if (this.cancelled) {
                    levelIndex--;
                }

                // The pending node is removed only when the level finished in mode 3, not after a
                // cancel.
                if (this.getLevelMode(levelIndex) == 3 && !this.cancelled) {
                    this.removeEntry(this.pendingNode);
                }
                if (this.getLevelMode(levelIndex) == 0 || this.getLevelMode(levelIndex) == 3) {
                    if (this.flagBlink2) {
                        // The limit is spriteCount times four, so i walks the start of each
                        // four-int group and i + 3 is its entry index.
                        for (int i = 0; i < this.spriteCount << 2; i += 4) {
                            this.setEntryTrigger(this.hitData[i + 3], 0);
                        }
                    } else {
                        for (int i = 0; i < this.spriteCount << 2; i += 4) {
                            this.removeEntry(this.hitData[i + 3]);
                        }
                    }
                }
                break;
            case 8:
                break;
            case 9:
                this.removeEntry(this.startStage);
                break;
            case 10:
                break;
            case 11:
                if (this.gameMode == 1) {
                    if (!this.autoMode) {
                        // In gameMode 1 without autoMode, every entry named in blockRanges is
                        // removed by id, and -1 marks an empty slot.
                        for (int i = 0; i < this.blockIds.length; i++) {
                            final int[] a1 = this.blockRanges[i];
                            for (int j = 0; j < a1.length; j++) {
                                if (a1[j] != -1) {
                                    this.removeEntry(this.findEntry(a1[j]));
                                }
                            }
                        }
                    }
                }
                if (!this.cancelled) {
                    if (this.gameMode == 1) {
                        // Puts each entry back at its saved position and enables it again; the
                        // three arrays run in parallel by index.
                        for (int i = 0; i < this.cellOrder.length; i++) {
                            final int ss = this.cellOrder[i];
                            final int ss2 = this.cellRow[i];
                            final int ss3 = this.cellColumn[i];
                            if (ss != -1) {
                                this.setEntryX(ss, ss2);
                                this.setEntryY(ss, ss3);
                                this.setEntryTrigger(ss, 1);
                            }
                        }
                        this.cellOrder = null;
                        this.cellRow = null;
                        this.cellColumn = null;
                    }

                } else if (this.builtCount >= 0) {
                    int force = -1;
                    // Group values start at 3, since node slot 6 must equal i + 2, and go through
                    // builtCount + 2.
                    for (int i = 1; i <= this.builtCount; i++) {
                        // Follows the list from cellHead through each node's next link; -1 ends
                        // it.
                        for (int j = this.cellHead; j != -1; j = this.animScript[j + 8]) {
                            // Indices that are not multiples of 9 give -1, which never equals a
                            // group value of 3 or more.
                            if ((j % 9 == 0 ? this.animScript[j + 6] : -1) == i + 2) {
                                this.setEntryTrigger(j, 1);
                                if (force != -1) {
                                    int a1 = j;
                                    int a2 = force;

                                    // Relink node a1 directly after node a2 (slot 7 = previous, slot 8 = next)
                                    final int p1 = this.animScript[a2 + 8];
                                    final int p2 = this.animScript[a1 + 7];
                                    final int p3 = this.animScript[a1 + 8];
                                    // Skips the move when a1 already follows a2, so a node already
                                    // in place is not unlinked from itself.
                                    if (p1 != a1 && p2 != a2) {
                                        this.animScript[a2 + 8] = a1;
                                        this.animScript[a1 + 7] = a2;
                                        this.animScript[a1 + 8] = p1;
                                        this.animScript[p1 + 7] = a1;
                                        this.animScript[p2 + 8] = p3;
                                        this.animScript[p3 + 7] = p2;
                                    }
                                }
                                // force is never reset between groups, so each matched node is
                                // chained after the previous one across all groups; group 3 nodes
                                // come first, then group 4 nodes, and so on.
                                force = j;
                            }
                        }
                    }
                }
                // Runs on both the cancel and the normal path, so the per-cell arrays are always
                // released in gameMode 1.
                if (this.gameMode == 1) {
                    this.cellOrder = null;
                    this.cellRow = null;
                    this.cellColumn = null;
                }
                break;
            case 12:
                // Scans every record slot in the table, not just the linked list, stepping by the
                // 9-int record size.
                for (int j = 0; j < this.animScript.length; j += 9) {
                    for (int l = 0; l < this.cameraY.length; l++) {
                        if (this.animScript[j + 3] == this.cameraY[l]) {
                            this.removeEntry(j);
                            // Stops after the first match so a removed node is not handled twice.
                            break;
                        }
                    }
                }
                break;
            case 13:
                // Only sets the flag; it changes the later teardown of cases 7 and 11.
                this.cancelled = true;
                break;
            case 14:
                break;
            case 15:
                break;
            case 16:
                for (int i = 0; i < this.animScript.length; i += 9) {
                    // Removes every node whose slot 6 holds 2, wherever it sits in the table.
                    if (this.animScript[i + 6] == 2) {
                        this.removeEntry(i);
                    }
                }
                break;
            case 17:
                this.counterActor = null;
                break;
            case 18:
                this.backgroundImage = null;

                break;
            case 19:
                for (int i = 0; i < this.entryCount; i++) {
                    // Looks up the entry by its saved id and writes the four saved values back
                    // into slots 1, 2, 5 and 6 of its record.
                    final int j = this.findEntry(this.entryIds[i << 2]);
                    this.animScript[j + 1] = this.entryValues[i << 2];
                    this.animScript[j + 2] = this.entryValues[(i << 2) + 1];
                    this.animScript[j + 5] = this.entryValues[(i << 2) + 2];
                    this.animScript[j + 6] = this.entryValues[(i << 2) + 3];
                }
                break;
            default:
                // The message is built and then discarded, so an id without a case changes
                // nothing.
                new StringBuffer().append("This minigame (id: ").append(stage).append(" does not have uninit function");
                break;
        }
    }
}
