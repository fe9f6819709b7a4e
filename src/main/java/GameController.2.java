/*
 * Drives the game's menu screens as a state machine that menuUpdate runs once per frame.
 * setMenuState installs a screen: it picks the item-id and link arrays, resets or restores the
 * cursor and scroll window, starts the title animation and music, and loads per-screen resources.
 * menuUpdate reads keys and moves the cursor through lists, the level grid or the yes/no dialog.
 * It also fades items in one by one and, when a select or back animation finishes, writes the
 * chosen link into nextMenuState. On the next frame dispatchGameAction turns that value into a
 * screen change, an option toggle, a group or level choice, or a level load, so nextMenuState is
 * the one hand-off between input and transitions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu state lives in instance fields shared by the three methods; the static fields belong to the
 * class rather than to one instance, such as the text scroll position and the unlocked missions.
 */
public final class GameController extends ResourceLoader {
    /**
     * String ids of the main menu items; mainMenuLinks is read in parallel, so the link at index i
     * is the state or action reached from item i.
     */
    private int[] mainMenuIds = {27, 26, 28, 29, 30, 31, 12, 32, 33};
    /**
     * Two entries longer than mainMenuIds; back reads the last entry, which as declared is -1, so
     * back on the main menu leaves nextMenuState at -1 and no action follows.
     */
    private int[] mainMenuLinks = {2, 1, 3, 7, 8, 9, 57, 10, 11, -1, -1};
    private int[] gridMenuIds = {37, 38, 39, 40, 41, 42, 43};
    /**
     * Links 46 to 52 give one group per grid cell, since dispatchGameAction subtracts 46 (cell 3
     * links to 49, group 3); the final 0 is the back target.
     */
    private int[] gridMenuLinks = {46, 47, 48, 49, 50, 51, 52, -1, 0};
    // Left, right, up and down neighbours of each grid cell.
    private int[][] gridNeighbours = {{2, 4, 6, 5}, {3, 3, 5, 2}, {6, 0, 1, 5}, {1, 1, 4, 6}, {0, 5, 6, 3}, {4, 0, 2, 1},
            {0, 2, 3, 4}};
    private int[] campaignMenuIds;
    private int[] campaignMenuLinks;
    private int[] optionsMenuIds;
    private int[] optionsMenuLinks;
    /**
     * In list states 1 and 4 this is a row within the visible window; the absolute item index is
     * scrollOffset + menuCrtSelection.
     */
    private int menuCrtSelection;
    /**
     * Pending transition or action code, -1 when none; set by input handling and consumed by
     * dispatchGameAction on the next frame.
     */
    private int nextMenuState;
    private int menuState;
    private int[] menuIds;
    private int[] menuLinks;
    /**
     * Copy of menuState taken at the start of every dispatchGameAction call, so setMenuState can
     * tell which screen it came from.
     */
    private int previousMenuState;
    private int scrollOffset;
    /**
     * Moves by 83 / visibleItemCount per scrolled row, e.g. 83 / 5 = 16 pixels with five visible
     * rows.
     */
    private int scrollBarPos;
    private int selectedGroup;
    private SoundPlayer menuTitleAnim;
    private SoundPlayer menuSoftkeyAnim;
    private SoundPlayer menuCursorAnim;
    /**
     * Index of the next item to fade in; once it reaches visibleItemCount the fade ends.
     */
    private int fadeItemIndex;
    private int visibleItemCount;
    /**
     * Shifted left two bits per fade frame; any value above 255 means the current item is done and
     * the next label is drawn.
     */
    private int fadeAlpha;
    /**
     * ARGB pixels of one 146 x 13 item label, 1898 values, whose alpha is built up frame by frame.
     */
    private int[] fadePixels;
    private Image fadeImage;
    private Graphics fadeGraphics;
    /**
     * True once all items are shown; screens without an item fade set it at once, and a select
     * only takes effect after it is true.
     */
    private boolean fadeFinished;
    /**
     * Set by state 3; makes a chosen level open its text screen (state 11) instead of loading the
     * level.
     */
    private boolean infoMode;
    private boolean secondaryOptionEnabled;
    private static int[] cachedValues;
    private boolean cheatActive;
    private int chosenMission;
    private static int creditsLineHeight;
    private static int creditsLineSpacing = 0;
    private static int textLineIndex;
    private static int textPageIndex;
    private static int creditsScrollY;
    private static int creditsScrollStep;
    private int scrollAnimState;
    private int scrollAnimDirection;
    private Image panelBackground;
    private Image highlightBar;
    private int loadStep;
    private int[] levelParams;
    private Sprite confirmText;
    private Sprite menuFont;
    private Sprite fadeFont;
    private Sprite textFont;
    private static int creditsLineCount;
    private int confirmNoAction;
    private int confirmYesAction;
    /**
     * 0 picks yes (text 3, confirmYesAction), 1 picks no (text 4, confirmNoAction); every dialog
     * opens on 1.
     */
    private int confirmSelection;
    private static int[] highScores;
    private int reservedCounter;
    private int[] itemIcons;
    private int[] campaignItemGroups;
    private int[] itemValues;
    private int[][] groupItemIds;
    private int[][] groupItemLinks;
    private byte[] levelProgress;
    private int[] bestScores;
    private int selectedLevel;
    private boolean[] achievementFlags;
    private int unlockedLevel;
    private int currentLevel;
    /**
     * Per level, the highest mission index that may be chosen while a lock is active; select is
     * refused past it.
     */
    private static int[] unlockedMissions;
    private boolean resumeSelection;
    private boolean keepGridSelection;
    /**
     * Set on entering the grid or list screens without the cheat; each enables the unlock checks
     * in the matching select branch.
     */
    private boolean campaignLocked;
    private boolean resourceLocked;
    private boolean missionLocked;
    private int tutorialActive;
    /**
     * 0 before the first select on a grid cell, 1 after it; the group screen opens only once it
     * equals 2.
     */
    private int confirmStage;
    private int tutorialTimer;
    private int tutorialDuration;
    private int screenWidth;
    private boolean needsRepaint;
    private int saveHeader;
    private static Sprite[] sprites;
    private boolean musicEnabled;
    private boolean vibrationEnabled;
    private static int currentMusic;
    /**
     * Held while the select animation plays; new key presses are ignored until menuUpdate turns
     * the selection into nextMenuState.
     */
    private boolean selectPending;
    /**
     * Held while the back animation plays; when it ends, the last link of the current array
     * becomes nextMenuState.
     */
    private boolean backPending;

    /**
     * Installs a screen: resets or restores the cursor, chooses the item and link arrays, starts
     * music and the title animation, and loads per-screen resources. It always ends by clearing
     * nextMenuState and rearming the item fade, so a transition fires once.
     */
    private void setMenuState(int state) {
        int previousState = menuState;
        menuState = state;
        // A remembered cursor that sits on the last item is dropped and the screen opens at the
        // top.
        if (menuIds != null && resumeSelection && menuCrtSelection == menuIds.length - 1) {
            resumeSelection = false;
            menuCrtSelection = 0;
        }
        // Returning to a mission list whose level has unlocked missions moves the cursor one item
        // past where it was, skipping one separator (link -1) and scrolling once it passes row 2.
        // Example: eight items, five visible, offset 0, cursor 2 moves to 3, then the window
        // scrolls to offset 1 with cursor 2 and scrollBarPos grows by 16.
        if (menuState == 4 && campaignLocked && resumeSelection && unlockedMissions[unlockedLevel] != 0) {
            visibleItemCount = 5;
            menuIds = groupItemIds[selectedGroup];
            menuLinks = groupItemLinks[selectedGroup];
            if (visibleItemCount > menuIds.length) {
                visibleItemCount = menuIds.length;
            }
            if (scrollOffset + menuCrtSelection < menuIds.length - 1) {
                menuCrtSelection++;
                if (menuLinks[menuCrtSelection] == -1) {
                    menuCrtSelection++;
                }
            }
            if (menuCrtSelection > 2 && scrollOffset < menuIds.length - visibleItemCount) {
                menuCrtSelection--;
                scrollOffset++;
                scrollBarPos += 83 / visibleItemCount;
            }
        } else if (menuState == 2 && campaignLocked && keepGridSelection) {
            menuCrtSelection = unlockedLevel;
        } else {
            menuCrtSelection = 0;
            scrollOffset = 0;
        }
        fadeFinished = false;
        menuTitleAnim.setCurrentSound(1, 1);
        // The main menu restarts its music unless the previous state is 9, 10, 12 or 13, where all
        // sound stops and currentMusic is marked -1; every other screen plays sound 4.
        if (menuState == 0) {
            if (previousState != 10 && previousState != 13 && previousState != 12 && previousState != 9) {
                playSound(0, 5, 1, 100, 0);
            } else {
                SoundPlayer.stopAll();
                currentMusic = -1;
            }
        } else {
            playSound(0, 4, 0, 100, 0);
        }
        switch (menuState) {
            case 0:
                {
                    infoMode = false;
                    campaignLocked = false;
                    resourceLocked = false;
                    missionLocked = false;
                    // Starts from the full arrays and removes the sound and vibration entries
                    // together with their links, so ids and links stay aligned index by index.
                    int[] mainIds = this.mainMenuIds;
                    int[] mainLinks = this.mainMenuLinks;
                    if (!Settings.isSoundOn()) {
                        mainIds = removeMenuItem(this.mainMenuIds, 29);
                        mainLinks = removeMenuItem(this.mainMenuLinks, 7);
                    }
                    if (!Settings.isVibrationOn()) {
                        mainIds = removeMenuItem(mainIds, 30);
                        mainLinks = removeMenuItem(mainLinks, 8);
                    }
                    menuIds = mainIds;
                    menuLinks = mainLinks;
                    visibleItemCount = menuIds.length;
                    menuTitleAnim.setCurrentSound(0, 1);
                    break;
                }
            // State 3 sets infoMode and then falls through to run the whole state 1 setup.
            case 3:
                infoMode = true;
            case 1:
                resourceLocked = true;
                for (int i = 0; i < groupItemLinks.length; i++) {
                    // The last link of every group list is its back target, so back from a group
                    // returns to the screen that opened it, 3 or 1; the entry before it becomes
                    // -1, which the cursor skips.
                    groupItemLinks[i][groupItemLinks[i].length - 1] = menuState != 1 ? 3 : 1;
                    groupItemLinks[i][groupItemLinks[i].length - 2] = -1;
                }
                menuIds = campaignMenuIds;
                menuLinks = campaignMenuLinks;
                visibleItemCount = menuIds.length;
                prepareMenuList(1);
                // Without the cheat, mission choice in the groups is limited by unlockedMissions.
                if (!cheatActive) {
                    missionLocked = true;
                }
                break;
            case 2:
                for (int i = 0; i < groupItemLinks.length; i++) {
                    // Back from a group opened from the grid returns to state 2.
                    groupItemLinks[i][groupItemLinks[i].length - 1] = 2;
                    groupItemLinks[i][groupItemLinks[i].length - 2] = -1;
                }
                menuIds = gridMenuIds;
                menuLinks = gridMenuLinks;
                // The grid is shown at once, without the item fade.
                fadeFinished = true;
                if (!cheatActive) {
                    campaignLocked = true;
                }
                break;
            case 4:
                {
                    fadeFinished = true;
                    visibleItemCount = 5;
                    menuIds = groupItemIds[selectedGroup];
                    menuLinks = groupItemLinks[selectedGroup];
                    if (visibleItemCount > menuIds.length) {
                        visibleItemCount = menuIds.length;
                    }
                    int itemId = menuIds[scrollOffset + menuCrtSelection];
                    getString(itemId);
                    // Drop the sprites of every level, then load the ones of the current level.
                    for (int i = 0; i < campaignMenuIds.length; i++) {
                        if (sprites[i + 177] != null) {
                            unloadSprite(i + 177);
                        }
                        if (sprites[i + 142] != null) {
                            unloadSprite(i + 142);
                        }
                        if (sprites[i + 184] != null) {
                            unloadSprite(i + 184);
                        }
                    }
                    // Level sprites sit in three id ranges offset by the level number, e.g. level
                    // 2 uses 179, 144 and 186.
                    loadSprite(177 + currentLevel, 0, true, false);
                    loadSprite(142 + currentLevel, 0, true, false);
                    loadSprite(184 + currentLevel, 0, true, false);
                    // Both overlay buffers are built on the first visit only and reused
                    // afterwards.
                    if (panelBackground == null) {
                        panelBackground = createBuffer(sprites[3].getFrameWidth(35), sprites[3].getFrameHeight(35), 0, 180);
                    }
                    if (highlightBar == null) {
                        highlightBar = createBuffer(screenWidth, 18, 16777215, 180);
                    }
                    loadSprite(65, 0, true, false);
                    break;
                }
            case 7:
            case 8:
                menuIds = null;
                menuLinks = null;
                fadeFinished = true;
                // nextMenuState still holds the requested state here because it is cleared only at
                // the end; 7 and 8 stop sound and pass string 19 to the primary or secondary link
                // launcher.
                if (nextMenuState == 7) {
                    SoundPlayer.stopAll();
                    currentMusic = -1;
                    Settings.launchPrimaryLink(getString(19), 0);
                }
                if (nextMenuState == 8) {
                    SoundPlayer.stopAll();
                    currentMusic = -1;
                    Settings.launchSecondaryLink(getString(19), 0);
                }
                break;
            case 9:
                // Returning from the confirm dialog puts the cursor on the third option instead of
                // the first.
                if (previousMenuState == 12) {
                    menuCrtSelection = 2;
                }
                menuIds = optionsMenuIds;
                menuLinks = optionsMenuLinks;
                visibleItemCount = menuIds.length;
                // menuIds refers to the same array as optionsMenuIds, so these writes change the
                // option labels in place and they persist across visits.
                if (musicEnabled) {
                    menuIds[0] = 44;
                } else {
                    menuIds[0] = 45;
                }
                if (secondaryOptionEnabled) {
                    menuIds[2] = 13;
                } else {
                    menuIds[2] = 14;
                }
                prepareMenuList(1);
                break;
            case 10:
                textLineIndex = 0;
                textPageIndex = 1;
                menuIds = null;
                menuLinks = null;
                fadeFinished = true;
                textFont.setText(getString(87));
                break;
            case 11:
                // Scrolling starts at y 65, which is also the top clamp in menuUpdate; here the
                // line height gets 3 extra pixels, unlike state 13.
                creditsScrollY = 65;
                creditsScrollStep = 0;
                menuIds = null;
                menuLinks = null;
                fadeFinished = true;
                textFont.setText(getString(216 + selectedLevel));
                creditsLineHeight = textFont.getLineHeight() + 3;
                break;
            case 12:
                menuIds = null;
                menuLinks = null;
                fadeFinished = true;
                break;
            case 13:
                // Same setup as state 11 but with the font's plain line height.
                creditsScrollY = 65;
                creditsScrollStep = 0;
                menuIds = null;
                menuLinks = null;
                fadeFinished = true;
                textFont.setText(getString(216 + selectedLevel));
                creditsLineHeight = textFont.getLineHeight();
                break;
            case 14:
                menuIds = null;
                menuLinks = null;
                fadeFinished = true;
                break;
            default:
                menuIds = null;
                menuLinks = null;
                break;
        }
        // Clearing the request stops the same transition from firing again; fadeAlpha 4095 is
        // above 255, so the first fade frame draws item 0 straight away.
        nextMenuState = -1;
        fadeItemIndex = 0;
        fadeAlpha = 4095;
        needsRepaint = true;
    }

    /**
     * Runs one frame of menu input, animation and drawing. Order matters: a running list slide
     * takes the whole frame; then dispatchGameAction acts on last frame's request and, if it
     * reports a change, nothing else runs. Otherwise keys are read, the title, cursor and fade
     * animations advance, the screen is painted, and finished select or back animations produce
     * the next request.
     */
    private void menuUpdate() {
        // While the slide plays only softkeys and arrows are repainted; the middle argument is
        // false when the highlighted mission lies past unlockedMissions[currentLevel] under a
        // lock.
        if (scrollAnimState == 1 && menuState == 4) {
            updateScrollAnimation();
            if (menuCrtSelection > unlockedMissions[currentLevel] && (campaignLocked || missionLocked)) {
                repaintSoftkeysAndArrows(false, false, true);
                return;
            }
            repaintSoftkeysAndArrows(false, true, true);
            return;
        }
        // In state 14 a select key (18 or 5) switches to state 7 and opens the primary link, then
        // the frame carries on to dispatching.
        if (menuState == 14) {
            paintScreen();
            if (getPressedKey() != 18 && getPressedKey() != 5) {
                return;
            }
            menuState = 7;
            SoundPlayer.stopAll();
            currentMusic = -1;
            Settings.launchPrimaryLink(getString(19), 0);
        }
        // True means a screen change or a pending group or level step was handled, and the rest of
        // the frame is skipped.
        if (dispatchGameAction()) {
            return;
        }
        int scrollKey;
        // pollKey is read apart from getPressedKey; in state 11 keys 1 and 2 move the text by 5
        // pixels per call, never above 65.
        if ((scrollKey = pollKey()) >= 0 && !selectPending) {
            if (menuState == 11 && scrollKey == 1) {
                creditsScrollStep = 5;
                if ((creditsScrollY += creditsScrollStep) >= 65) {
                    creditsScrollY = 65;
                }
            }
            if (menuState == 11 && scrollKey == 2) {
                creditsScrollStep = -5;
                // The bottom limit lets the last line reach y 179: e.g. line height 18, spacing 0
                // and 20 lines give 179 - 18 * 21 = -199.
                if ((creditsScrollY += creditsScrollStep) <= 179 - (creditsLineHeight + creditsLineSpacing) * (creditsLineCount + 1)) {
                    creditsScrollY = 179 - (creditsLineHeight + creditsLineSpacing) * (creditsLineCount + 1);
                }
            }
        }
        int key;
        if ((key = getPressedKey()) >= 0 && !selectPending) {
            // Text-only screens react to key 19 alone, returning to state 0, or to 4 from state
            // 11.
            if (menuState == 10) {
                if (key == 19) {
                    nextMenuState = 0;
                    paintScreen();
                }
                return;
            }
            if (menuState == 7) {
                if (key == 19) {
                    nextMenuState = 0;
                    paintScreen();
                }
                return;
            }
            if (menuState == 11) {
                if (key == 19) {
                    nextMenuState = 4;
                    paintScreen();
                }
                return;
            }
            if (menuState == 13) {
                if (key == 19) {
                    nextMenuState = 0;
                    paintScreen();
                    confirmText.setMode(0);
                }
                return;
            }
            // Keys other than the two select keys: 1 and 2 use the up and down neighbours, 3 and 4
            // left and right, and 19 starts back.
            if (key != 18 && key != 5) {
                if (key == 1) {
                    // In the dialog the choice wraps between 0 and 1, and the cursor is centred
                    // against the width of the text just set, on row confirmSelection + 1 below y
                    // 128.
                    if (menuState == 12) {
                        confirmSelection--;
                        if (confirmSelection < 0) {
                            confirmSelection = 1;
                        }
                        int textId = confirmSelection == 0 ? 3 : 4;
                        confirmText.setText(getString(textId));
                        menuCursorAnim.setPosition((screenWidth >> 1) - 11 - (Sprite.getLastTextWidth() >> 1), 128 + (confirmSelection + 1) * (menuFont.getLineHeight() + menuFont.getLineSpacing()));
                    } else if (menuState == 2) {
                        // Grid moves follow gridNeighbours; a -1 entry would keep the old cell,
                        // though the table as declared holds none.
                        int oldSelection = menuCrtSelection;
                        menuCrtSelection = gridNeighbours[menuCrtSelection][2];
                        if (menuCrtSelection == -1) {
                            menuCrtSelection = oldSelection;
                        }
                    } else if (menuCrtSelection > 0) {
                        menuCrtSelection--;
                        if (menuLinks[menuCrtSelection] == -1) {
                            menuCrtSelection--;
                        }
                    } else {
                        menuCrtSelection = menuIds.length - 1;
                    }
                    switch (menuState) {
                        case 1:
                        case 4:
                            {
                                // Keeps the cursor on row 2 or below while items remain above;
                                // after a wrap the window is pinned to the last page. Example:
                                // eight items, five visible give offset 3 and cursor 4, the
                                // absolute item 7.
                                if (menuCrtSelection < 2) {
                                    if (scrollOffset > 0) {
                                        scrollOffset--;
                                        menuCrtSelection++;
                                        scrollBarPos -= 83 / visibleItemCount;
                                    }
                                } else if (menuCrtSelection == menuIds.length - 1) {
                                    scrollOffset = menuIds.length - visibleItemCount;
                                    menuCrtSelection = visibleItemCount - 1;
                                }
                                int itemId = menuIds[scrollOffset + menuCrtSelection];
                                getString(itemId);
                                // Direction 1 with state 1 starts the slide that the top of the
                                // next frame animates.
                                scrollAnimDirection = 1;
                                scrollAnimState = 1;
                                break;
                            }
                        default:
                            break;
                    }
                } else if (key == 2) {
                    if (menuState == 12) {
                        confirmSelection++;
                        if (confirmSelection > 1) {
                            confirmSelection = 0;
                        }
                        int textId = confirmSelection == 0 ? 3 : 4;
                        confirmText.setText(getString(textId));
                        menuCursorAnim.setPosition((screenWidth >> 1) - 11 - (Sprite.getLastTextWidth() >> 1), 128 + (confirmSelection + 1) * (menuFont.getLineHeight() + menuFont.getLineSpacing()));
                    } else if (menuState == 2) {
                        int oldSelection = menuCrtSelection;
                        menuCrtSelection = gridNeighbours[menuCrtSelection][3];
                        if (menuCrtSelection == -1) {
                            menuCrtSelection = oldSelection;
                        }
                    } else if (scrollOffset + menuCrtSelection < menuIds.length - 1) {
                        menuCrtSelection++;
                        if (menuLinks[menuCrtSelection] == -1) {
                            if (scrollOffset + menuCrtSelection + 1 < menuIds.length - 1) {
                                menuCrtSelection++;
                            } else {
                                scrollOffset = 0;
                                menuCrtSelection = 0;
                            }
                        }
                    } else {
                        scrollOffset = 0;
                        menuCrtSelection = 0;
                    }
                    switch (menuState) {
                        case 1:
                        case 4:
                            {
                                // Scrolls once the cursor passes row 2 and the window is not on
                                // its last page, so the highlight stays on the third row while
                                // scrolling.
                                if (menuCrtSelection > 2 && scrollOffset < menuIds.length - visibleItemCount) {
                                    menuCrtSelection--;
                                    scrollOffset++;
                                    scrollBarPos += 83 / visibleItemCount;
                                }
                                int itemId = menuIds[scrollOffset + menuCrtSelection];
                                getString(itemId);
                                scrollAnimDirection = -1;
                                scrollAnimState = 1;
                                break;
                            }
                        default:
                            break;
                    }
                } else if (key == 3) {
                    // Left follows the grid's left column and mirrors up in lists 1 and 4; other
                    // screens ignore it.
                    if (menuState == 2) {
                        int oldSelection = menuCrtSelection;
                        menuCrtSelection = gridNeighbours[menuCrtSelection][0];
                        if (menuCrtSelection == -1) {
                            menuCrtSelection = oldSelection;
                        }
                    } else if (menuState == 1 || menuState == 4) {
                        if (menuCrtSelection > 0) {
                            menuCrtSelection--;
                            if (menuLinks[menuCrtSelection] == -1) {
                                menuCrtSelection--;
                            }
                        } else {
                            menuCrtSelection = menuIds.length - 1;
                        }
                        if (menuCrtSelection < 2) {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                                menuCrtSelection++;
                                scrollBarPos -= 83 / visibleItemCount;
                            }
                        } else if (menuCrtSelection == menuIds.length - 1) {
                            scrollOffset = menuIds.length - visibleItemCount;
                            menuCrtSelection = visibleItemCount - 1;
                        }
                        int itemId = menuIds[scrollOffset + menuCrtSelection];
                        getString(itemId);
                        scrollAnimDirection = 1;
                        scrollAnimState = 1;
                    }
                } else if (key == 4) {
                    // Right follows the grid's right column and, in lists, steps forward with the
                    // same separator skip and scroll rule as down.
                    if (menuState == 2) {
                        int oldSelection = menuCrtSelection;
                        menuCrtSelection = gridNeighbours[menuCrtSelection][1];
                        if (menuCrtSelection == -1) {
                            menuCrtSelection = oldSelection;
                        }
                    } else if (menuState == 4 || menuState == 1) {
                        if (menuCrtSelection < menuIds.length - 1) {
                            menuCrtSelection++;
                            if (menuLinks[menuCrtSelection] == -1) {
                                menuCrtSelection++;
                            }
                        } else {
                            menuCrtSelection = 0;
                        }
                        if (menuCrtSelection > 2 && scrollOffset < menuIds.length - visibleItemCount) {
                            menuCrtSelection--;
                            scrollOffset++;
                            scrollBarPos += 83 / visibleItemCount;
                        }
                        int itemId = menuIds[scrollOffset + menuCrtSelection];
                        getString(itemId);
                        scrollAnimDirection = -1;
                        scrollAnimState = 1;
                    }
                } else if (key == 19 && menuState != 12) {
                    // Back on a screen without links returns straight to state 0; otherwise the
                    // back animation plays first.
                    if (menuLinks == null) {
                        if (menuState == 12 && confirmSelection == 0) {
                            nextMenuState = 9;
                            return;
                        }
                        if (menuState == 13) {
                            nextMenuState = 9;
                            return;
                        }
                        nextMenuState = 0;
                        paintScreen();
                        return;
                    }
                    backPending = true;
                    menuSoftkeyAnim.setCurrentSound(3, 1);
                }
            } else {
                // A grid cell past unlockedLevel is refused under the lock; the first accepted
                // press only records the level and sets confirmStage to 1.
                if (menuState == 2) {
                    if (unlockedLevel < menuCrtSelection && campaignLocked) {
                        return;
                    }
                    currentLevel = menuCrtSelection;
                    if (confirmStage == 0) {
                        confirmStage = 1;
                        return;
                    }
                } else if (menuState == 4) {
                    // Missions past unlockedMissions[currentLevel] are refused while either lock
                    // is set.
                    if ((campaignLocked || missionLocked) && unlockedMissions[currentLevel] < scrollOffset + menuCrtSelection) {
                        return;
                    }
                    chosenMission = menuCrtSelection;
                } else if (menuState == 1) {
                    if (!cheatActive && unlockedLevel < menuCrtSelection && resourceLocked) {
                        return;
                    }
                    currentLevel = menuCrtSelection;
                    // For an item of the newest unlocked group, its position inside that group is
                    // counted and compared with unlockedMissions. Example: groups {0,0,1,1,1},
                    // unlockedLevel 1, absolute item 4 counts 2 (items 2 and 3) and is refused if
                    // unlockedMissions[1] is below 2.
                    if (!cheatActive && resourceLocked && campaignItemGroups[scrollOffset + menuCrtSelection] == unlockedLevel) {
                        int count = 0;
                        for (int i = 0; i < scrollOffset + menuCrtSelection; i++) {
                            if (campaignItemGroups[i] == unlockedLevel) {
                                count++;
                            }
                        }
                        if (unlockedMissions[campaignItemGroups[scrollOffset + menuCrtSelection]] < count) {
                            return;
                        }
                    }
                } else if (menuState == 3) {
                    if (!cheatActive && unlockedLevel < menuCrtSelection && resourceLocked) {
                        return;
                    }
                    currentLevel = menuCrtSelection;
                } else {
                    if (menuState == 12) {
                        if (confirmSelection == 0) {
                            // Yes hands confirmYesAction to the dispatcher; no hands over
                            // confirmNoAction.
                            nextMenuState = confirmYesAction;
                            if (nextMenuState == 9) {
                                // Wipe the saved progress.
                                try {
                                    // Rebuilds the whole record: settings bytes are kept, unlock
                                    // bytes, the flag and the two-byte best scores are zeroed, and
                                    // levelProgress is copied as it stands into its 33 bytes.
                                    byte[] record = new byte[SaveLayout.RECORD_SIZE];
                                    record[0] = (byte) saveHeader;
                                    record[1] = (byte) (musicEnabled ? 1 : 0);
                                    record[2] = (byte) (secondaryOptionEnabled ? 1 : 0);
                                    record[3] = (byte) SoundPlayer.volume;
                                    record[5] = 0;
                                    for (int i = 0; i < unlockedMissions.length; i++) {
                                        // One mission byte per level, written downward from
                                        // MISSIONS_END.
                                        record[SaveLayout.MISSIONS_END - i] = 0;
                                    }
                                    record[SaveLayout.FLAG_INDEX] = 0;
                                    System.arraycopy(levelProgress, 0, record, SaveLayout.PROGRESS_INDEX, 33);
                                    for (int i = 0; i < bestScores.length; i++) {
                                        int index = SaveLayout.SCORES_INDEX + i * 2;
                                        record[index] = 0;
                                        record[index + 1] = 0;
                                    }
                                    for (int i = 0; i < 20; i++) {
                                        highScores[i] = 0;
                                    }
                                    // If any step throws, the handler returns at that point, so
                                    // later steps such as clearing achievementFlags do not run.
                                    saveRecord("GloftMYCC", record);
                                    for (int i = 0; i < achievementFlags.length; i++) {
                                        achievementFlags[i] = false;
                                    }
                                    // Every path out of the wipe returns, so the fade skip and
                                    // select animation below never run for it.
                                    try {
                                        initPlayer();
                                        return;
                                    } catch (Exception e) {}
                                    return;
                                } catch (Exception e) {
                                    return;
                                }
                            }
                        } else {
                            nextMenuState = confirmNoAction;
                        }
                        return;
                    }
                    if (menuState == 9) {
                        // Options act at once: the link goes to nextMenuState without the select
                        // animation.
                        nextMenuState = menuLinks[menuCrtSelection];
                        return;
                    }
                }
                // A select during the fade only finishes it, by setting fadeItemIndex past
                // visibleItemCount; choosing needs another press.
                if (!fadeFinished) {
                    fadeFinished = true;
                    fadeItemIndex = visibleItemCount + 1;
                    return;
                }
                if (menuLinks == null) {
                    nextMenuState = 0;
                    paintScreen();
                    return;
                }
                // The cursor animation always starts; the main menu and every list except the
                // mission list also play a softkey animation, and selectPending blocks input until
                // they finish.
                menuCursorAnim.setCurrentSound(2, 1);
                if (menuState == 0) {
                    menuSoftkeyAnim.setCurrentSound(2, 1);
                } else if (menuState != 4) {
                    menuSoftkeyAnim.setCurrentSound(3, 1);
                }
                selectPending = true;
            }
            needsRepaint = true;
            start();
        }
        menuTitleAnim.advance(1);
        menuCursorAnim.advance(1);
        // Fade the menu items in one after another.
        if (menuTitleAnim.isFinished() && !fadeFinished) {
            // Above 255 the current item is done: either the fade ends, or the next label is drawn
            // into the 146 x 13 buffer, read back as 1898 pixels and stripped of alpha.
            if (fadeAlpha > 255) {
                if (fadeItemIndex == visibleItemCount) {
                    fadeFinished = true;
                    fadePixels = null;
                    menuCursorAnim.setCurrentSound(1, -1);
                } else {
                    // Starting at 3 and shifting two bits per frame gives 12, 48 and 192, ORed
                    // into the alpha byte to reach 252; the next shift gives 768, which passes 255
                    // and moves on to the next item.
                    fadeAlpha = 3;
                    fadeGraphics.setColor(0);
                    fadeGraphics.fillRect(0, 0, 146, 13);
                    fadeFont.setMode(0);
                    fadeFont.drawString(fadeGraphics, getString(menuIds[fadeItemIndex]), 73, 0, 17);
                    fadePixels = new int[1898];
                    fadeImage.getRGB(fadePixels, 0, 146, 0, 0, 146, 13);
                    int i = 0;
                    do {
                        fadePixels[i] &= 0xffffff;
                        i++;
                    } while (i < 1898);
                }
                fadeItemIndex++;
            }
            if (!fadeFinished) {
                fadeAlpha <<= 2;
                int i = 0;
                do {
                    // Pixels with colour keep the growing alpha; pixels with no colour, the
                    // cleared background, keep alpha 0.
                    if ((fadePixels[i] & 0xffffff) != 0) {
                        fadePixels[i] = fadePixels[i] | fadeAlpha << 24;
                    } else {
                        fadePixels[i] = fadePixels[i] & 0xffffff;
                    }
                } while (++i < 1898);
            }
        }
        paintScreen();
        // The softkey animation advances once the cursor animation is done for a select, or at
        // once for back.
        if (menuCursorAnim.isFinished() && selectPending || backPending) {
            menuSoftkeyAnim.advance(1);
        }
        // The mission list does not wait for the softkey animation; the link is read at the
        // absolute index and acted on next frame by dispatchGameAction.
        if ((menuSoftkeyAnim.isFinished() || menuState == 4) && selectPending) {
            new StringBuffer().append(" menuUpdate() :  m_menuCrtSelection: ").append(menuCrtSelection)
                    .append(" => Test (m_menuCrtSelection >= 0 && m_menuCrtSelection < m_menuIds.length) failed !!");
            nextMenuState = menuLinks[scrollOffset + menuCrtSelection];
            new StringBuffer().append("To -> ").append(menuLinks[scrollOffset + menuCrtSelection]);
            selectPending = false;
        }
        if (menuSoftkeyAnim.isFinished() && backPending) {
            // Back uses the last link of the current array, which setMenuState sets for the group
            // lists.
            nextMenuState = menuLinks[menuLinks.length - 1];
            backPending = false;
        }
    }

    /**
     * Turns nextMenuState into its effect and returns true when the caller should skip the rest of
     * the frame. Values 0 to 10 are screens, 11 opens a confirm dialog, 12 to 45 pick a level, 46
     * to 52 a group, 53 to 57 act on options and 59 stops sound.
     */
    private boolean dispatchGameAction() {
        previousMenuState = menuState;
        if (nextMenuState != -1) {
            if (nextMenuState >= 0 && nextMenuState < 11) {
                // States 0 to 10 map one to one onto the requested value.
                setMenuState(0 + nextMenuState);
                return true;
            }
            if (nextMenuState == 11) {
                setMenuState(12);
                // The dialog opens on the second choice with the cursor centred on text 4.
                setupConfirmDialog(22, 0, 59);
                confirmSelection = 1;
                confirmText.setText(getString(4));
                menuCursorAnim.setPosition((screenWidth >> 1) - 11 - (Sprite.getLastTextWidth() >> 1), 128 + (confirmSelection + 1) * (menuFont.getLineHeight() + menuFont.getLineSpacing()));
                return true;
            }
            // Stops sound and clears pendingKey but leaves nextMenuState set, so this branch runs
            // again each frame.
            if (nextMenuState == 59) {
                pendingKey = -1;
                SoundPlayer.stopAll();
                currentMusic = -1;
                return true;
            }
            // Option actions return false so input is still read this frame; nextMenuState is
            // cleared after the switch.
            if (nextMenuState >= 53) {
                switch (nextMenuState) {
                    case 53:
                        musicEnabled = !musicEnabled;
                        // The label in slot 0 follows the setting; enabling plays sound 4 only
                        // when isChannelReady(0) is false.
                        if (musicEnabled) {
                            menuIds[0] = 44;
                            try {
                                if (!SoundPlayer.isChannelReady(0)) {
                                    playSound(0, 4, 0, 100, 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            menuIds[0] = 45;
                            SoundPlayer.stopAll();
                            currentMusic = -1;
                        }
                        break;
                    case 54:
                        // The label in slot 1 follows the setting; enabling calls vibrate(100) as
                        // feedback.
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            menuIds[1] = 15;
                            try {
                                vibrate(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            menuIds[1] = 16;
                        }
                        break;
                    case 55:
                        secondaryOptionEnabled = !secondaryOptionEnabled;
                        if (secondaryOptionEnabled) {
                            menuIds[2] = 13;
                        } else {
                            menuIds[2] = 14;
                        }
                        // Any exception from enqueuePreloadSound is ignored, so the toggle itself
                        // always stands.
                        try {
                            enqueuePreloadSound();
                        } catch (Exception e) {
                        }
                        break;
                    case 56:
                        setMenuState(12);
                        // The yes branch in menuUpdate wipes the save only when confirmYesAction
                        // ends up as 9.
                        setupConfirmDialog(23, 9, 9);
                        confirmSelection = 1;
                        confirmText.setText(getString(4));
                        menuCursorAnim.setPosition((screenWidth >> 1) - 11 - (Sprite.getLastTextWidth() >> 1), 128 + (confirmSelection + 1) * (menuFont.getLineHeight() + menuFont.getLineSpacing()));
                        break;
                    case 57:
                        setMenuState(13);
                        break;
                    default:
                        break;
                }
                nextMenuState = -1;
                return false;
            }
            if (nextMenuState >= 46) {
                // Example: link 48 selects group 2.
                selectedGroup = nextMenuState - 46;
                // When the level has no unlocked missions and the tutorial is on, outside states 1
                // and 3, the tutorial ends, its timer is set to the full duration and the group
                // waits for a fresh confirm.
                if (unlockedMissions[currentLevel] == 0 && tutorialActive == 1 && menuState != 3 && menuState != 1) {
                    confirmStage = 0;
                    tutorialActive = 0;
                    tutorialTimer = tutorialDuration;
                    return true;
                }
                // The group screen opens only at confirmStage 2; until then the branch returns
                // true without clearing nextMenuState, so it repeats each frame and a select press
                // moves confirmStage from 0 to 1.
                if (confirmStage == 2) {
                    setMenuState(4);
                    return true;
                }
                paintScreen();
                if ((getPressedKey() == 18 || getPressedKey() == 5) && confirmStage == 0) {
                    confirmStage = 1;
                }
                return true;
            }
            if (nextMenuState >= 12) {
                // Example: link 15 gives selectedLevel 3, whose text in info mode is string 219.
                selectedLevel = nextMenuState - 12;
                loadStep = 0;
                if (infoMode) {
                    setMenuState(11);
                } else {
                    // Otherwise the level is loaded with levelParams and pendingKey 31 is queued.
                    loadLevel(levelParams);
                    pendingKey = 31;
                }
                SoundPlayer.stopAll();
                currentMusic = -1;
                return true;
            }
        }
        return false;
    }
}
