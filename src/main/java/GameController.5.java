/*
 * Renders one whole game frame into the shared back buffer: first the theme backdrop, then the
 * scene of the active minigame chosen by minigameId, then overlays shared by every minigame. Most
 * scenes follow one pattern: playEntriesFor(0) and playEntriesFor(1) paint the lower layers, the
 * scene's own sprites, shapes and actors go on top of them, and playEntriesFor(2) paints the top
 * layer. Drawing is not free of side effects, since several branches move actors forward, ease
 * values towards targets or change state flags (curX, curY, moving, activeIndex, barValue,
 * barCount, animStep and others). That means paintScreen is expected to run once per frame,
 * because each call moves those animations one step. drawBars runs last, so its output is never
 * covered by anything painted earlier in the frame.
 */
import javax.microedition.lcdui.Image;

/**
 * bufferGraphics, frameTick, frameStride and the static drawing helpers are used here without a
 * qualifier or a declaration, so they are inherited from ResourceLoader. Every draw call in this
 * class targets that shared buffer.
 */
final public class GameController extends ResourceLoader {
    private int frameCount;
    private int[] levelScores;
    private int columnIndex2;
    private int stageTimer;
    private int stageCounter;
    /**
     * Static fields such as this one, totalScore and bestScore belong to the class, not to one
     * controller, so they keep their values across instances.
     */
    private static int[] unlockedLevels;
    private static int[] bonusLevels = {7, 15, 13, 9};
    private static int totalScore;
    private static int bestScore;
    private int phase;
    private int levelIndex;
    private int elapsedTime;
    private int timeLimit;
    private SoundScript smallFont;
    private SoundScript titleFont;
    private static int labelWidth;
    private SoundScript arrowSprite;
    private int arrowGap;
    private boolean levelLoaded;
    private int progressValue;
    private int progressStep;
    private int progressMax;
    private int progressTarget;
    private int layer;
    private int lockY;
    private int animStep;
    private int captionId;
    private boolean menuOpen;
    private int minigameId;
    private boolean tutorialShown;
    private SoundScript dialSprite;
    private boolean autoMode;
    private int cursorX2;
    private int cursorY;
    private String messageText;
    private String captionText;
    private SoundScript barFont2;
    private boolean ignoreMisses;
    private boolean alive;
    private boolean dirtyFlag;
    private boolean curtainActive;
    private boolean isActive;
    private boolean meterVisible;
    private String hudLabel;
    private int barMax;
    private int barIndex;
    private int delayTicks2;
    private int barValue;
    private int barCount;
    private long animTimer2;
    private int[] gradeCodes;
    private boolean gameOver;
    private int curtainHeight;
    private int overlayMode;
    private int bulletCount;
    private int boardRows;
    private int boardCols;
    private int unitSize;
    private int cellCount3;
    private int mainFrame;
    private int subFrame;
    private boolean needsReset;
    private boolean hasBonus;
    private boolean isRunning;
    private boolean arrowsVisible;
    private boolean moving;
    private int curX;
    private int curY;
    private Actor backdrop;
    private int moveState;
    /**
     * Picks the layout of minigame 0. With 0, guide lines are vertical dashes at each cell, the
     * detection window runs along x and the arrows point left and right. Any other value gives a
     * horizontal dash row, a window along y and arrows pointing up and down.
     */
    private static int fillC = 0;
    private int baseX;
    private int baseY;
    /**
     * Flat table of 5-int records, read by record offset: +0 is an x offset and +1 a y offset from
     * baseX/baseY, +2 is the sprite frame, and +3 is a type code. Type 3 suppresses the guide line
     * next to that record.
     */
    private int[] boardB;
    /**
     * Each entry is an offset into boardB that marks the start of one record, not a record number,
     * so each value must be a multiple of 5 that leaves room for fields +1 and +2.
     */
    private int[] cellStates;
    private int cellW;
    private SoundScript ballSprite;
    private int checkInterval;
    private int bestDistance2;
    private Actor actorLayer;
    private Actor overlayLayer;
    private int pendingSpecial;
    private SoundScript bgSprite;
    private SoundScript enemyB;
    private int bodyFrame;
    private int shadowFrame;
    private int[] routeA;
    private int shadowCount;
    private int cellSpan;
    private int baseY2;
    private int rowCount2;
    private int pickCount;
    private int effectX;
    private int effectY;
    private int dirX;
    private int dirY;
    private int angle;
    private boolean isLarge;
    private boolean hasWheel;
    private boolean isFast;
    private int knobX;
    private int knobY;
    private boolean showTicks;
    private int angleSpan;
    private int wheelMode;
    private SoundScript effectSpriteC;
    private Actor cursor2;
    private int[] effectPosX;
    private int particleTicks;
    private int trailColor;
    private SoundScript levelBadgeSprite;
    private Actor hintActor;
    private Actor trackActor;
    private Actor glowActor;
    private Actor animSprite;
    private int badgeIndex;
    private boolean isRewarded;
    private Actor levelActor;
    /**
     * Static like touchY, so every instance shares one touch point; minigame 7 passes both through
     * ResourceLoader.toInt before using them as screen coordinates.
     */
    private static int touchX = 0;
    private static int touchY = 0;
    private boolean hasTouch;
    private int[] gridRow;
    private int[] gridCol;
    private int startIndex;
    private int endIndex;
    private int activeIndex;
    private Actor[] sliderActors;
    private Actor ovenTimer;
    private Actor backingTimer;
    private Actor[] enemyTypes;
    private int ovenCode;
    private SoundScript ovenSprite;
    private int avatarOffset;
    private SoundScript hudSprite2;
    private SoundScript badgeSprite;
    private int[] laneCounts;
    private int needleAngle;
    private SoundScript sideSprite;
    private SoundScript gaugeSprite;
    private SoundScript needleSprite;
    private Actor gaugeActor;
    private int beatFrames;
    private int beatSpeed;
    private int barFrame;
    private int barThreshold;
    private int pulse;
    private boolean isPathing;
    private SoundScript beatBack;
    private Actor hazardLayer;
    private int indicatorFrame;
    private int indicatorCount;
    private int boxX1;
    private int boxY1;
    private int boxX2;
    private int boxY2;
    private int boxFill;
    private SoundScript cursorSprite;
    private int cursorMode;
    private int[][] cellRanges;
    private int builtCount;
    private int gameMode;
    private int animTimer;
    private int mistakes;
    private int[] itemCounts;
    private int[] itemLabels;
    private int[] labelX;
    private int[] labelY;
    private int[] itemIcons;
    private Actor[] animLayers;
    private int currentBlockIndex;
    private int[] attackRanges;
    private int focusIndex2;
    private SoundScript creditsSprite;
    private SoundScript balloonSprite;
    private int itemCount;
    private int animCounter;
    private Actor cardLayer;
    private Actor cardLayer2;
    private SoundScript cardSprite;
    private int flipIndex;
    private int flipCount;
    private int gaugeFrame;
    private int bonusLow;
    private int bonusHigh;
    private int cardTime;
    private int barMode;
    private int meterValue;
    private int bossDelay;
    private int comboCount3;
    private int barBaseY;
    private int barOffsetX;
    private int barOffsetY;
    private int barTop;
    private Actor endOverlayA;
    private Actor endOverlayB;
    private int meterThreshold;
    private SoundScript creditsBackground;
    private int curTileX;
    private int curTileY;
    private int labelMax;
    private SoundScript powerSprite;
    private int paddleX;
    private int paddleIndex;
    private int paddleMin;
    private int paddleMax;
    private int clipWidth;
    private int clipHeight;
    private boolean isServing;
    private int ballAngle;
    private int ballCenter;
    private int ballX;
    private int ballW;
    private int ballSpeed;
    private boolean isBallOut;
    private int courtCenter;
    private int haloY;
    private Actor counterActor;
    private Actor helpLayerA;
    private Actor bonusActor;
    private Actor menuButton;
    private boolean showTrophy;
    private int lastProgress;
    private int colorLevelA;
    private int highlightBase;
    private int highlightWidth;
    private int knobOffset;
    private int knobWidth;
    private Image backgroundImage;
    private int[] curveLine;
    private int sliderLength;
    private int highlightColor;
    private int overlapColor;
    private int knobHeight;
    private int dialXNear;
    private int dialYNear;
    private int dialXFar;
    private int dialYFar;
    private int tileIndex;
    private Image[] frameImages;
    private int themeIndex;
    private int[] lanePositions;
    private boolean isActionPending;
    private int screenWidth;
    private int screenHeight;
    /**
     * Shared sprite table reached by fixed slot numbers: 184 + themeIndex for the backdrop, 142 +
     * themeIndex for the action panel, 8 for the countdown dial, and 93, 66, 51 and 37 inside
     * single minigames. themeIndex therefore has to stay within the range of slots filled in at
     * both bases.
     */
    private static SoundScript[] sprites;
    private boolean soundEnabled;
    /**
     * Added to animTimer2 on each frame that shows the help text. Each time the sum reaches 100
     * the text scrolls one pixel and the sum starts again at zero, so the scroll speed depends on
     * this value and not on the frame rate.
     */
    private long frameDelta;

    /**
     * Of the three flags, only statusBar changes the output: it is passed on to drawBars at the
     * end. The per-minigame switch and the overlays that follow it all read and update instance
     * state.
     */
    private void paintScreen(boolean background, boolean statusBar, boolean overlay) {
        // The theme backdrop is drawn first, at the origin, and everything after it is painted on
        // top.
        sprites[184 + this.themeIndex].draw(bufferGraphics, 0, 0, 0, 0);
        switch (this.minigameId) {
            // Minigame 0: a stack of pieces waits to the left of a start point, one piece slides
            // to the board at baseX/baseY, and the board cells, guide lines, hit window and arrows
            // are drawn around it.
            case 0: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                // Rounds boardRows up to the next multiple of cellCount3 that is strictly above
                // it, because of the +1: boardRows 10 with cellCount3 4 gives (2+1)*4 = 12, and
                // boardRows 8 also gives 12. cellCount3 and unitSize must not be zero.
                int used = (this.boardRows / this.cellCount3 + 1) * this.cellCount3;
                int remaining = this.boardCols * this.unitSize - used;
                // The space left is split into whole big pieces of unitSize, and the remainder
                // into small pieces of cellCount3. With boardCols 3, unitSize 10 and used 12:
                // remaining 18, mainCount 1, rest 8, subCount 2. If remaining is negative the
                // counts are negative and the drawing loops below do not run.
                int mainCount = remaining / this.unitSize;
                int rest = remaining - mainCount * this.unitSize;
                int subCount = rest / this.cellCount3;
                // When at least two big pieces fit, the stack shows exactly two and hides the
                // small ones.
                if (mainCount >= 2) {
                    mainCount = 2;
                    subCount = 0;
                }
                int drawX;
                // Level mode 6 starts the stack further left. Pieces are placed right to left,
                // each one main-frame width to the left of the one before.
                if (this.getLevelMode(this.levelIndex) == 6) {
                    drawX = 75;
                } else {
                    drawX = 139;
                }
                int mainWidth = this.ballSprite.getFrameWidth(this.mainFrame);
                for (int k = 0; k < mainCount; k++) {
                    this.ballSprite.draw(bufferGraphics, this.mainFrame, drawX, 68, 0);
                    // While no piece is travelling, curX/curY follow the leftmost piece drawn,
                    // because drawX only decreases. That piece is where the next slide starts.
                    // Once curX is below the start x it stays there until the slide resets it.
                    if (!this.moving && drawX < this.curX) {
                        this.curX = drawX;
                        this.curY = 68;
                    }
                    drawX -= mainWidth;
                }
                if (this.subFrame >= 0) {
                    int subWidth = this.ballSprite.getFrameWidth(this.subFrame);
                    // drawX already points one main width past the last big piece, so the small
                    // pieces continue from there, each one small width further left.
                    int subX = drawX - subWidth;
                    for (int k = 0; k < subCount; k++) {
                        this.ballSprite.draw(bufferGraphics, this.subFrame, subX, 68, 0);
                        if (!this.moving && subX < this.curX) {
                            this.curX = subX;
                            this.curY = 68;
                        }
                        subX -= subWidth;
                    }
                }
                // A slide starts once bulletCount reaches cellCount3. It needs both counts to be
                // non-negative (a deficit like remaining -18 truncates mainCount to -1) and no
                // bonus effect running.
                if (this.bulletCount >= this.cellCount3 && subCount >= 0 && mainCount >= 0 && !this.hasBonus) {
                    this.moving = true;
                }
                if (this.moving) {
                    // Each axis moves 4 pixels per frame towards baseX/baseY and snaps exactly to
                    // the target once it is within 2. For example, curY 68 towards baseY 100 goes
                    // 72, 76 … 100 in eight frames.
                    if (Math.abs(this.baseY - this.curY) > 2) {
                        int step = this.curY < this.baseY ? 4 : -4;
                        this.curY += step;
                    } else {
                        this.curY = this.baseY;
                    }
                    if (Math.abs(this.baseX - this.curX) > 2) {
                        int step = this.curX < this.baseX ? 4 : -4;
                        this.curX += step;
                    } else {
                        this.curX = this.baseX;
                    }
                    // The moving piece uses the small-piece frame when there is one, otherwise the
                    // big-piece frame.
                    this.ballSprite.draw(bufferGraphics, this.subFrame >= 0 ? this.subFrame : this.mainFrame, this.curX, this.curY, 0);
                    // The slide ends only when both axes have arrived and moveState is 0.
                    // Otherwise the piece keeps being drawn at the board. On ending, the start
                    // point goes back to 139,68, so the next frame picks the leftmost stacked
                    // piece again.
                    if (Math.abs(this.baseY - this.curY) < 4 && Math.abs(this.baseX - this.curX) < 4 && this.moveState == 0) {
                        this.moving = false;
                        this.curX = 139;
                        this.curY = 68;
                    }
                }
                // Board cells are drawn at their record offsets relative to baseX/baseY, with the
                // frame taken from field +2. The sprite's frame state is set to 11 before every
                // cell, the same for all cells.
                for (int k = 0; k < this.cellStates.length; k++) {
                    int offset = this.cellStates[k];
                    int cellX = this.boardB[offset];
                    int cellY = this.boardB[offset + 1];
                    int frame = this.boardB[offset + 2];
                    this.ballSprite.setFrame(11);
                    this.ballSprite.draw(bufferGraphics, frame, this.baseX + cellX, this.baseY + cellY, 0);
                }
                if (this.autoMode) {
                    // dashed guide lines between the cells
                    if (fillC == 0) {
                        // k starts at the second record and steps one record at a time. A dash
                        // column is drawn at record k's x only when neither record k nor the
                        // record before it has type code 3.
                        for (int k = 5; k < this.boardB.length; k += 5) {
                            if (this.boardB[k + 3] != 3 && this.boardB[k + 3 - 5] != 3) {
                                int lineX = this.boardB[k];
                                ResourceLoader.setColor(2053117);
                                for (int dash = 1; dash <= 4; dash++) {
                                    // Four 2-pixel dashes, 11 pixels apart, relative to baseY:
                                    // dash 1 gives -22 + 2*44/8 - 2 = -13 to -12, and the others
                                    // fall at -2, 9 and 20.
                                    int top = -22 + (dash << 1) * 44 / 8 - 2;
                                    int bottom = -22 + (dash << 1) * 44 / 8 - 1;
                                    ResourceLoader.drawLine(this.baseX + lineX, this.baseY + top, this.baseX + lineX, this.baseY + bottom);
                                }
                            }
                        }
                    } else if (this.moveState < 4) {
                        ResourceLoader.setColor(2053117);
                        // Only odd dash values 1, 3, 5 and 7 are used, so four 5-pixel segments
                        // are drawn along baseY at x offsets -5..0, 5..10, 15..20 and 25..30, with
                        // gaps between them. They show only while moveState is below 4.
                        for (int dash = 1; dash <= 8; dash += 2) {
                            ResourceLoader.drawLine(this.baseX + dash * 5 - 10, this.baseY, this.baseX + (dash + 1) * 5 - 10, this.baseY);
                        }
                    }
                }
                if (this.hasBonus) {
                    this.drawParticles();
                }
                if (this.needsReset) {
                    this.backdrop.draw();
                }
                if (this.isRunning) {
                    if (fillC == 0) {
                        // Horizontal window from the first record's +1 field minus checkInterval
                        // to the x of record cellW-1 plus checkInterval, relative to baseX. The
                        // centred sprite at 82,78 appears only while the backdrop actor's x is
                        // inside it.
                        int left = this.boardB[1] - this.checkInterval;
                        int right = this.boardB[(this.cellW - 1) * 5] + this.checkInterval;
                        if (this.backdrop.x >= this.baseX + left && this.backdrop.x <= this.baseX + right) {
                            this.drawCenteredSprite(82, 78);
                        }
                    } else {
                        // Vertical window, shifted up 10 pixels and widened by bestDistance2 on
                        // both sides. It reads the +1 field of record cellW+1, so boardB must hold
                        // at least cellW+2 records in this layout.
                        int top = this.boardB[1] - this.bestDistance2 - 10;
                        int bottom = this.boardB[(this.cellW + 1) * 5 + 1] + this.bestDistance2 - 10;
                        if (this.backdrop.y >= this.baseY + top && this.backdrop.y <= this.baseY + bottom) {
                            if (fillC == 0) {
                                this.drawCenteredSprite(82, 78);
                            } else {
                                this.drawCenteredSprite(29, 116);
                            }
                        }
                    }
                }
                if (this.arrowsVisible) {
                    if (fillC == 0) {
                        this.drawSpriteLeft(15, 110);
                        this.drawSpriteRight(161, 110);
                    } else {
                        this.drawSpriteUp(82, 69);
                        this.drawSpriteDown(82, 158);
                    }
                }
                // Layer 2 comes after the pieces, window sprite and arrows, so it covers all of
                // them.
                this.playEntriesFor(2);
                break;
            }
            case 1: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                this.playEntriesFor(2);
                // The overlay sits at the cursor and the actor 7 pixels above it. Both coordinates
                // go through ResourceLoader.toInt, like every other use of cursorX2/cursorY.
                this.overlayLayer.setPosition(ResourceLoader.toInt(this.cursorX2), ResourceLoader.toInt(this.cursorY));
                this.overlayLayer.draw();
                this.actorLayer.setPosition(ResourceLoader.toInt(this.cursorX2), ResourceLoader.toInt(this.cursorY) - 7);
                this.actorLayer.draw();
                // Called on every frame of minigame 1, with whatever value pendingSpecial holds at
                // that moment.
                this.setHudValue(this.pendingSpecial);
                break;
            }
            case 2: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                // pickCount selects the stage picture: 0 shows a sprite centred at half the width
                // and a third of the height, 2 shows only the scrolling strip, and 3 and 4 add an
                // effect over the strip. Stage 1 and any other value add nothing between the
                // layers.
                switch (this.pickCount) {
                    case 0:
                        this.drawCenteredSprite(this.screenWidth >> 1, this.screenHeight / 3);
                        break;
                    case 2:
                        this.drawScrollStrip();
                        break;
                    case 3:
                    case 4:
                        this.drawScrollStrip();
                        // dirX is used as a slot in the sprite table and dirY as the frame. Slot 0
                        // and negative values mean no effect.
                        if (this.dirX > 0) {
                            sprites[this.dirX].draw(bufferGraphics, this.dirY, this.effectX, this.effectY, 0);
                        }
                        break;
                    default:
                        break;
                }
                this.playEntriesFor(2);
                break;
            }
            // Minigame 3: a marker travels around an elliptical dial centred on knobX/knobY. The
            // angle can pass 360 and 720, and the radii change after the first full turn.
            case 3: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                this.playEntriesFor(2);
                ResourceLoader.setColor(0);
                if (this.isFast) {
                    int radiusX;
                    int radiusY;
                    // The near radii apply while the angle is below 360, the far radii from the
                    // second turn on.
                    if (ResourceLoader.toInt(this.angle) < 360) {
                        radiusX = this.dialXNear;
                        radiusY = this.dialYNear;
                    } else {
                        radiusX = this.dialXFar;
                        radiusY = this.dialYFar;
                    }
                    // The table index comes from 450 minus the angle, so the argument falls as the
                    // angle grows: angle 0 gives 450, angle 90 gives 360. The offsets are the
                    // radii times the table values, converted by ResourceLoader.toInt.
                    int index = ResourceLoader.angleIndex(450 - ResourceLoader.toInt(this.angle));
                    int offsetX = ResourceLoader.toInt(radiusX * ResourceLoader.cosTable(index));
                    int offsetY = ResourceLoader.toInt(radiusY * ResourceLoader.sinTable(index));
                    int flip = 0;
                    // The marker is mirrored for the second half of each turn: 180 to 359 after
                    // the modulo. For example, angle 540 gives 180, which is mirrored.
                    int degrees = ResourceLoader.toInt(this.angle) % 360;
                    if (degrees >= 180 && degrees < 360) {
                        flip = 1;
                    }
                    // With a wheel only frame 2 is drawn. Otherwise the level icon goes on the
                    // ellipse and a two-frame hand is drawn further out: 9 pixels more horizontal
                    // radius, 6 more vertical.
                    if (this.hasWheel) {
                        this.dialSprite.draw(bufferGraphics, 2, offsetX + this.knobX + 2, offsetY + this.knobY, flip);
                    } else {
                        int iconAngle = ResourceLoader.toInt(this.angle);
                        if (iconAngle >= 360) {
                            iconAngle %= 360;
                        }
                        int iconX = ResourceLoader.toInt(radiusX * ResourceLoader.cosTable(index));
                        int iconY = ResourceLoader.toInt(radiusY * ResourceLoader.sinTable(index));
                        this.drawLevelIcon(iconAngle, iconX + this.knobX, iconY + this.knobY, 0);
                        int handX = ResourceLoader.toInt((radiusX + 9) * ResourceLoader.cosTable(index));
                        int handY = ResourceLoader.toInt((radiusY + 6) * ResourceLoader.sinTable(index));
                        if (this.isLarge) {
                            this.dialSprite.draw(bufferGraphics, 0, handX + this.knobX + 2, handY + this.knobY, flip);
                            this.dialSprite.draw(bufferGraphics, 1, handX + this.knobX + 2, handY + this.knobY, flip);
                        } else {
                            this.dialSprite.draw(bufferGraphics, 3, handX + this.knobX + 2, handY + this.knobY, flip);
                            this.dialSprite.draw(bufferGraphics, 4, handX + this.knobX + 2, handY + this.knobY, flip);
                        }
                    }
                    if (this.showTicks) {
                        // the next three marks ahead of the current angle
                        for (int tick = 1; tick < 4; tick++) {
                            // Marks sit at multiples of angleSpan ahead of the angle. With span 30
                            // and angle 95 they are 120, 150 and 180. When the angle is less than
                            // 5 past a multiple, each mark moves back one span: with angle 93 the
                            // first mark becomes 90, because 93 + 30 - 120 = 3 is below 5.
                            int tickAngle = (ResourceLoader.toInt(this.angle) / this.angleSpan + tick) * this.angleSpan;
                            if (ResourceLoader.toInt(this.angle) + this.angleSpan - tickAngle < 5) {
                                tickAngle -= this.angleSpan;
                            }
                            // Marks stop at the end of the current turn, so while the angle is
                            // below 360 (or below 720) no mark past that boundary is drawn.
                            if (tickAngle > 360 && ResourceLoader.toInt(this.angle) < 360 || tickAngle > 720 && ResourceLoader.toInt(this.angle) < 720) {
                                break;
                            }
                            int tickIndex = ResourceLoader.angleIndex(450 - tickAngle);
                            int tickX = ResourceLoader.toInt(radiusX * ResourceLoader.cosTable(tickIndex));
                            int tickY = ResourceLoader.toInt(radiusY * ResourceLoader.sinTable(tickIndex));
                            int frame = 9;
                            // The mark within 5 degrees of the angle uses frame 10 instead of 9,
                            // and level modes 1 and 2 lower both frames by 8, to 1 and 2.
                            if (Math.abs(ResourceLoader.toInt(this.angle) - tickAngle) < 5) {
                                frame = 10;
                            }
                            // Only the icon choice is reduced to 0..359. The position was already
                            // worked out from the full angle above.
                            if (tickAngle >= 360) {
                                tickAngle %= 360;
                            }
                            if (this.getLevelMode(this.levelIndex) == 1 || this.getLevelMode(this.levelIndex) == 2) {
                                frame -= 8;
                            }
                            this.drawLevelIcon(tickAngle, tickX + this.knobX, tickY + this.knobY, frame);
                        }
                    }
                }
                this.drawParticles();
                // Only wheel mode 0 adds the sprite centred on the screen.
                switch (this.wheelMode) {
                    case 0:
                        this.drawCenteredSprite(this.screenWidth >> 1, this.screenHeight >> 1);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 4: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                if (this.enemyB != null) {
                    // routeA holds x,y pairs, and shadowCount counts ints, not pairs. Stopping at
                    // shadowCount - 2 keeps k + 1 inside the counted part.
                    for (int k = 0; k <= this.shadowCount - 2; k += 2) {
                        int shadowX = this.routeA[k];
                        int shadowY = this.routeA[k + 1];
                        // Shadows appear only strictly inside the vertical band from baseY2 to
                        // baseY2 + rowCount2 * cellSpan. Points on either edge are skipped.
                        if (shadowY < this.baseY2 + this.rowCount2 * this.cellSpan && shadowY > this.baseY2) {
                            this.enemyB.draw(bufferGraphics, this.shadowFrame, shadowX, shadowY, 0);
                        }
                    }
                }
                this.bgSprite.draw(bufferGraphics, this.bodyFrame, ResourceLoader.toInt(this.cursorX2), ResourceLoader.toInt(this.cursorY), 0);
                if (this.getLevelMode(this.levelIndex) == 0) {
                    this.drawActors();
                } else {
                    this.drawActors();
                }
                this.playEntriesFor(2);
                break;
            }
            case 5: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                // The body uses frame 3 of the effect sprite at the cursor. The trail below is
                // drawn over it.
                this.effectSpriteC.draw(bufferGraphics, 3, ResourceLoader.toInt(this.cursorX2), ResourceLoader.toInt(this.cursorY), 0);
                if (this.particleTicks > 0) {
                    ResourceLoader.setColor(this.trailColor);
                    // The trail is 40 one-pixel dots: the loop reads entries k and k+1 of every
                    // group of four, as x and y through toInt. The array must hold at least 158
                    // entries.
                    for (int k = 0; k < 160; k += 4) {
                        ResourceLoader.fillRect(ResourceLoader.toInt(this.effectPosX[k]), ResourceLoader.toInt(this.effectPosX[k + 1]), 1, 1);
                    }
                }
                // cursor2 follows the cursor, offset by level values 3 and 4, and moves one step
                // per painted frame before it is drawn.
                this.cursor2.setPosition(ResourceLoader.toInt(this.cursorX2) + this.getLevelValue(3), ResourceLoader.toInt(this.cursorY) + this.getLevelValue(4));
                this.cursor2.advance(1);
                this.cursor2.draw();
                this.playEntriesFor(2);
                break;
            }
            case 6: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                // gradeCodes is read at levelIndex - 1, so levelIndex counts from 1 here. A code
                // of 11 hides layer 2 for the level.
                if (this.gradeCodes[this.levelIndex - 1] != 11) {
                    this.playEntriesFor(2);
                }
                if (this.getLevelMode(this.levelIndex) == 2) {
                    if (this.laneCounts[0] != -1) {
                    }
                } else {
                    // Outside level mode 2, a panel sprite is drawn, followed by a 4 by 3 grid of
                    // tile images.
                    this.hudSprite2.draw(bufferGraphics, 0, 88, 70, 0);
                    // 4 x 3 grid of tiles
                    int tileX = 23;
                    int tileY = 71;
                    Image image = this.frameImages[this.tileIndex];
                    for (int k = 0; k < 12; k++) {
                        // Anchor 20 is TOP|LEFT in the MIDP Graphics constants, so each tile's
                        // top-left corner is placed at tileX,tileY. After every fourth tile the
                        // column goes back to 23 and the row moves down one tile height.
                        bufferGraphics.drawImage(image, tileX, tileY, 20);
                        tileX += image.getWidth();
                        if ((k + 1) % 4 == 0) {
                            tileX = 23;
                            tileY += image.getHeight();
                        }
                    }
                }
                if (this.phase == 2 || this.phase == 3 || this.phase == 4) {
                    // The badge switches between two frames every 6 ticks (frameTick / 6 % 2), and
                    // the pair is chosen by avatarOffset * 2.
                    this.badgeSprite.draw(bufferGraphics, 0 + (this.avatarOffset << 1) + ResourceLoader.frameTick / 6 % 2, 29, 176, 0);
                    this.paintTrack();
                }
                if (this.phase == 3 || this.phase == 2) {
                    this.drawCenteredSprite(88, 110);
                }
                break;
            }
            case 7: {
                this.playEntriesFor(0);
                // The level mode is read once and used for all the checks below. Mode 2 draws and
                // advances animSprite between layers 0 and 1.
                int mode = this.getLevelMode(this.levelIndex);
                if (mode == 2) {
                    this.animSprite.advance(1);
                    this.animSprite.draw();
                }
                this.playEntriesFor(1);
                if (mode == 0 || mode == 2 || mode == 3) {
                    // With touch input and a reward, the touch sprite plays frame frameTick modulo
                    // its frame count, so it loops. Otherwise its bounds are measured at the touch
                    // point into a 4-int array.
                    if (this.hasTouch && this.isRewarded) {
                        sprites[93].drawAnimFrame(bufferGraphics, 0, ResourceLoader.frameTick % sprites[93].getFrameCount(0), ResourceLoader.toInt(touchX), ResourceLoader.toInt(touchY), 0);
                    } else {
                        int[] bounds = new int[4];
                        sprites[93].measure(bounds, 0, ResourceLoader.toInt(touchX), ResourceLoader.toInt(touchY), 0);
                        // Each rewarded frame scatters five randomly chosen modules at random
                        // points between bounds 0 and 2 on x and bounds 1 and 3 on y, so the
                        // sparkle moves every frame.
                        for (int k = 0; k < 5; k++) {
                            if (this.isRewarded) {
                                sprites[66].drawModule(bufferGraphics, ResourceLoader.randomInt(0, 5), ResourceLoader.randomInt(bounds[0], bounds[2]), ResourceLoader.randomInt(bounds[1], bounds[3]), 0, 0, 0);
                            }
                        }
                    }
                    this.drawActors();
                    if (this.isRewarded) {
                        this.glowActor.advance(1);
                        this.glowActor.setPosition(ResourceLoader.toInt(this.cursorX2), ResourceLoader.toInt(this.cursorY));
                        this.glowActor.draw();
                    }
                    // When the track actor has a current sound (not -1), its track frame is set
                    // from getFrameIndex, it is moved to the cursor and advanced. It is not drawn
                    // in this branch.
                    if (this.trackActor.getCurrentSound() != -1) {
                        this.trackActor.getTrack().setFrame(this.getFrameIndex());
                        this.trackActor.setPosition(ResourceLoader.toInt(this.cursorX2), ResourceLoader.toInt(this.cursorY));
                        this.trackActor.advance(1);
                    }
                }
                this.playEntriesFor(2);
                this.hintActor.advance(1);
                this.hintActor.draw();
                if (mode == 1) {
                    this.levelBadgeSprite.draw(bufferGraphics, 0 + (this.badgeIndex << 1) + ResourceLoader.frameTick / 6 % 2, 29, 176, 0);
                    // Mode 1 advances and draws the level actor only when the sprite slot named by
                    // level value 10 is filled and the actor has a current sound.
                    if (sprites[this.getLevelValue(10)] != null && this.levelActor.getCurrentSound() != -1) {
                        this.levelActor.advance(1);
                        this.levelActor.draw();
                    }
                    this.paintTrack();
                }
                break;
            }
            case 8: {
                // The needle tip sits on a small ellipse, 10 pixels across and 7 down, around the
                // gauge centre at 88,110.
                int index = ResourceLoader.angleIndex(ResourceLoader.toInt(this.needleAngle));
                int needleX = ResourceLoader.toInt(10 * ResourceLoader.cosTable(index));
                int needleY = ResourceLoader.toInt(7 * ResourceLoader.sinTable(index));
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                this.gaugeSprite.draw(bufferGraphics, 1, 88, 110, 0);
                this.gaugeActor.draw();
                this.needleSprite.draw(bufferGraphics, 0, needleX + 88, needleY + 110, 0);
                // While beatSpeed is positive, one side marker shows: the left one (frame 10) when
                // beatFrames is 4, the right one (frame 11) otherwise.
                if (this.beatSpeed > 0) {
                    if (this.beatFrames == 4) {
                        this.sideSprite.draw(bufferGraphics, 10, 45, 95, 0);
                    } else {
                        this.sideSprite.draw(bufferGraphics, 11, 131, 95, 0);
                    }
                }
                this.playEntriesFor(2);
                break;
            }
            case 9: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                switch (this.pulse) {
                    case 0:
                    case 1: {
                        // In pulses 0 and 1 the segments run from 88,83 through 125,55 to 161,83,
                        // up to indicatorCount.
                        ResourceLoader.drawBarSegments(88, 83, 125, 55, 161, 83, this.indicatorCount);
                        // Sprite frames advance one step for every frameStride/4 indicators, so
                        // frameStride must be at least 4. For example, frameStride 16 and
                        // indicatorCount 9 give (9-1)/4 = 2, which draws frame indicatorFrame + 2.
                        int step = (this.indicatorCount - 1) / (ResourceLoader.frameStride >> 2);
                        this.beatBack.draw(bufferGraphics, this.indicatorFrame + step, ResourceLoader.frameXOffset, ResourceLoader.frameYOffset, 0);
                        break;
                    }
                    case 2:
                        // Pulse 2 uses the stored box corners and fill, and the indicator sprite
                        // stays on its base frame.
                        ResourceLoader.drawBarSegments(88, 83, this.boxX1, this.boxY1, this.boxX2, this.boxY2, this.boxFill);
                        this.beatBack.draw(bufferGraphics, this.indicatorFrame, ResourceLoader.frameXOffset, ResourceLoader.frameYOffset, 0);
                        break;
                    case 3:
                    case 4:
                        this.hazardLayer.draw();
                        break;
                    default:
                        break;
                }
                this.playEntriesFor(2);
                if (this.pulse == 0) {
                    // In pulse 0, slot 51 blinks while pathing: frameTick / 4 % 2 == 1 keeps it on
                    // for 4 ticks and off for 4.
                    if (this.isPathing && ResourceLoader.frameTick / 4 % 2 == 1) {
                        sprites[51].draw(bufferGraphics, 1, 110, 56, 0);
                    }
                    this.drawCenteredSprite(103, 96);
                }
                break;
            }
            case 10: {
                // Before any layer is drawn, grid entries with a non-negative row get their
                // parameters: one entry parameter while play goes on, or field 5 of every slot
                // from 1 up to countSlots(k) - 1 once the game is over.
                if (!this.gameOver) {
                    for (int k = 0; k < this.gridRow.length; k++) {
                        if (this.gridRow[k] >= 0) {
                            this.setEntryParamA(this.gridRow[k], this.gridCol[k]);
                        }
                    }
                } else {
                    for (int k = 0; k < this.gridRow.length; k++) {
                        if (this.gridRow[k] >= 0) {
                            for (int slot = 1; slot < this.countSlots(k); slot++) {
                                this.setCellField(k, slot, 5, this.gridCol[k]);
                            }
                        }
                    }
                }
                this.playEntriesFor(0);
                // The oven sprite is drawn in one of two places in the order. When activeIndex
                // equals endIndex it goes under layer 1. When they differ it goes after the
                // sliders (see below), over them. Either way, only while the oven timer has no
                // sound.
                if (this.ovenTimer.getCurrentSound() == -1 && this.activeIndex == this.endIndex) {
                    if (this.getLevelMode(this.levelIndex) == 1) {
                        this.ovenSprite.draw(bufferGraphics, 5, ResourceLoader.toInt(this.cursorX2), ResourceLoader.toInt(this.cursorY), 0);
                    } else {
                        this.ovenSprite.draw(bufferGraphics, 0, ResourceLoader.toInt(this.cursorX2), ResourceLoader.toInt(this.cursorY), 0);
                    }
                }
                this.playEntriesFor(1);
                if (this.gameOver) {
                    this.renderItems();
                }
                // The oven timer runs in two stages: sound 0 plays here and, when finished,
                // switches to sound 1. Sound 1 plays after the sliders and, when finished, clears
                // to -1 and resets activeIndex to startIndex.
                if (this.ovenTimer.getCurrentSound() == 0) {
                    this.ovenTimer.advance(1);
                    this.ovenTimer.draw();
                    if (this.ovenTimer.isFinished()) {
                        this.ovenTimer.setCurrentSound(1, 1);
                    }
                }
                if (!this.gameOver) {
                    // While play goes on, the single backing timer is shown. After game over, each
                    // enemy type with a track is shown instead. Both set their track frame from
                    // ovenCode first.
                    if (this.backingTimer.track != null) {
                        this.backingTimer.getTrack().setFrame(this.ovenCode);
                        this.backingTimer.advance(1);
                        this.backingTimer.draw();
                    }
                } else {
                    for (int k = 0; k < this.enemyTypes.length; k++) {
                        if (this.enemyTypes[k].track != null) {
                            this.enemyTypes[k].getTrack().setFrame(this.ovenCode);
                            this.enemyTypes[k].advance(1);
                            this.enemyTypes[k].draw();
                        }
                    }
                }
                // Each slider actor with a sound plays it once and then clears it to -1, so it
                // stops being drawn on the next frame.
                for (int k = 0; k < this.sliderActors.length; k++) {
                    if (this.sliderActors[k].getCurrentSound() != -1) {
                        this.sliderActors[k].advance(1);
                        this.sliderActors[k].draw();
                        if (this.sliderActors[k].isFinished()) {
                            this.sliderActors[k].setCurrentSound(-1, -1);
                        }
                    }
                }
                if (this.ovenTimer.getCurrentSound() == -1 && this.activeIndex != this.endIndex) {
                    if (this.getLevelMode(this.levelIndex) == 1) {
                        this.ovenSprite.draw(bufferGraphics, 5, ResourceLoader.toInt(this.cursorX2), ResourceLoader.toInt(this.cursorY), 0);
                    } else {
                        this.ovenSprite.draw(bufferGraphics, 0, ResourceLoader.toInt(this.cursorX2), ResourceLoader.toInt(this.cursorY), 0);
                    }
                }
                if (this.ovenTimer.getCurrentSound() == 1) {
                    this.ovenTimer.advance(1);
                    this.ovenTimer.draw();
                    if (this.ovenTimer.isFinished()) {
                        this.ovenTimer.setCurrentSound(-1, -1);
                        this.activeIndex = this.startIndex;
                    }
                }
                this.drawActors();
                this.playEntriesFor(2);
                break;
            }
            case 11: {
                // dirtyFlag is cleared before the overlays run, so minigame 11 never shows the HUD
                // label drawn near the end of this method.
                if (this.dirtyFlag) {
                    this.dirtyFlag = false;
                }
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                if (this.gameOver) {
                    this.renderItems();
                }
                this.drawActors();
                // In build mode, layers 2 through builtCount + 3 are painted. For example,
                // builtCount 1 paints entries 2, 3 and 4. Otherwise only layer 2 is painted.
                if (this.builtCount >= 0 && this.gameMode == 1) {
                    for (int k = 0; k <= this.builtCount + 1; k++) {
                        this.playEntriesFor(k + 2);
                    }
                } else {
                    this.playEntriesFor(2);
                }
                // animTimer 0 shows the centred sprite at 82,48 instead of the cursor. Value 2
                // also adds a down arrow outside build mode, and value 3 adds arrows on both sides
                // of the current block.
                if (this.animTimer != 0) {
                    this.cursorSprite.draw(bufferGraphics, this.cursorMode, ResourceLoader.toInt(this.cursorX2), ResourceLoader.toInt(this.cursorY), 0);
                } else {
                    this.drawCenteredSprite(82, 48);
                }
                if (this.animTimer == 2 && this.gameMode != 1) {
                    this.drawSpriteDown(82, 48);
                }
                if (this.animTimer == 3) {
                    // A range is read as left, top, right, bottom. The arrows sit 5 + arrowGap
                    // pixels outside the left and right edges, halfway between top and bottom.
                    // builtCount must be a valid index into cellRanges.
                    int[] range = this.cellRanges[this.builtCount];
                    int leftX = range[0] - 5 - this.arrowGap;
                    int rightX = range[2] + 5 + this.arrowGap;
                    int middleY = (range[3] + range[1]) / 2;
                    this.arrowSprite.draw(bufferGraphics, 15, leftX, middleY, 0);
                    this.arrowSprite.draw(bufferGraphics, 14, rightX, middleY, 0);
                }
                break;
            }
            case 12: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                if (this.getLevelMode(this.levelIndex) == 9) {
                    this.hintActor.advance(1);
                    this.hintActor.draw();
                }
                switch (this.mistakes) {
                    case 1: {
                        // Each item row takes its icon height plus 8, and 25 is added for the
                        // title. For example, icons 20 and 16 high give 28 + 24 + 25 = 77, so the
                        // panel starts at 82 - 38 = 44, centred on y 82.
                        int panelHeight = 0;
                        for (int k = 0; k < this.itemCount; k++) {
                            panelHeight += sprites[this.currentBlockIndex].getHeight(this.itemIcons[k], 0) + 8;
                        }
                        panelHeight += 25;
                        // Subtraction binds tighter than shift, so this is (screenWidth - 160) >>
                        // 1. A width of 176 gives 8.
                        int textX = this.screenWidth - 160 >> 1;
                        int rowY = 82 - panelHeight / 2;
                        Image panel = createBuffer(this.screenWidth, panelHeight, 0, 176);
                        bufferGraphics.drawImage(panel, 0, rowY, 0);
                        this.smallFont.drawString(bufferGraphics, ResourceLoader.getText(146), 88, rowY + 12, 3);
                        rowY += 25;
                        // Stays 1 only if no item has a count above 1. Counts 1,1 keep it; counts
                        // 1,2 clear it.
                        int singles = 1;
                        for (int k = 0; k < this.itemCount; k++) {
                            if (this.itemCounts[k] > 1) {
                                singles = 0;
                            }
                        }
                        for (int k = 0; k < this.itemCount; k++) {
                            // Each row adds 4 before and height + 4 after, which matches the
                            // height + 8 reserved for it. Icons repeat right to left from
                            // screenWidth - 1 - spacing/2, spacing being the icon width plus 12.
                            rowY += 4;
                            int spacing = sprites[this.currentBlockIndex].getWidth(this.itemIcons[k], 0) + 12;
                            for (int n = 0; n < this.itemCounts[k]; n++) {
                                sprites[this.currentBlockIndex].draw(bufferGraphics, this.itemIcons[k], this.screenWidth - 1 - n * spacing - spacing / 2, rowY, 0);
                            }
                            this.drawSpriteText(ResourceLoader.getText(this.attackRanges[k]), this.smallFont, textX + 4,
                                    rowY + sprites[this.currentBlockIndex].getHeight(this.itemIcons[k], 0) / 2, 80, 6);
                            // The "X" count text appears only when this item and every other item
                            // have a count of exactly one or less.
                            if (this.itemCounts[k] == 1 && singles != 0) {
                                this.drawSpriteText(new StringBuffer().append("X   ").append(this.itemCounts[k]).toString(),
                                        this.smallFont, textX + 20 + 80, rowY + sprites[this.currentBlockIndex].getHeight(this.itemIcons[k], 0) / 2, 80, 6);
                            }
                            rowY += sprites[this.currentBlockIndex].getHeight(this.itemIcons[k], 0) + 4;
                        }
                        break;
                    }
                    case 2:
                        this.playEntriesFor(1);
                        this.creditsSprite.draw(bufferGraphics, 5, ResourceLoader.toInt(this.cursorX2), ResourceLoader.toInt(this.cursorY), 0);
                        for (int k = 0; k < this.itemLabels.length; k++) {
                            this.smallFont.drawString(bufferGraphics, new StringBuffer().append("").append(this.itemLabels[k]).toString(),
                                    this.labelX[k] + 3, this.labelY[k] - 6, 3);
                        }
                        if (this.focusIndex2 != -1) {
                            // speech balloon under the focused label
                            String label = ResourceLoader.getText(this.attackRanges[this.focusIndex2]);
                            int anchorX = this.labelX[this.focusIndex2];
                            int anchorY = this.labelY[this.focusIndex2] + 20;
                            this.smallFont.setText(label);
                            int textWidth = SoundScript.getTextWidth();
                            int tipWidth = this.balloonSprite.getWidth(0, 0);
                            int tipHeight = this.balloonSprite.getHeight(0, 0);
                            int capWidth = this.balloonSprite.getWidth(1, 0);
                            int capHeight = this.balloonSprite.getHeight(1, 0);
                            int borderDark = 12593160;
                            int borderLight = 14186592;
                            // The shifts bind after the addition, so this tests anchorX +
                            // textWidth + 2 * (capWidth + 1) against the screen width. With anchor
                            // 100, text 50 and cap 6, 164 < 176, so the balloon grows right. If it
                            // would reach the edge, it is mirrored to the left of the anchor.
                            int toRight = anchorX + (textWidth + (capWidth + 1 << 1)) >= this.screenWidth ? 0 : 1;
                            int top = anchorY + 3;
                            int bottom = top + capHeight - 1;
                            int fillTop = top + 1;
                            int middleY = top + (bottom - top >> 1);
                            int fillHeight = capHeight - 2;
                            int anchor = 2;
                            int capX;
                            int lineStart;
                            int fillX;
                            int fillWidth;
                            int labelTextX;
                            // Growing right, the body runs from the end of the tip to the cap and
                            // the text starts one cap width in. Growing left, the body ends at the
                            // tip, starts at the cap, and the draw anchor changes from 2 to 3.
                            if (toRight != 0) {
                                capX = anchorX + capWidth + textWidth;
                                fillX = lineStart = anchorX + tipWidth;
                                fillWidth = capX - lineStart;
                                labelTextX = anchorX + capWidth;
                            } else {
                                capX = anchorX - capWidth - textWidth;
                                lineStart = anchorX - tipWidth;
                                fillX = capX;
                                fillWidth = lineStart - capX;
                                labelTextX = capX;
                                anchor = 3;
                            }
                            this.balloonSprite.draw(bufferGraphics, 0, anchorX, anchorY + tipHeight, anchor);
                            this.balloonSprite.draw(bufferGraphics, 1, capX, top + capHeight, anchor);
                            // The border lines are drawn before the fill. The fill covers rows top
                            // + 1 to bottom - 1, so where they overlap it paints over the two
                            // inner lines.
                            bufferGraphics.setColor(borderDark);
                            bufferGraphics.drawLine(lineStart, top, capX, top);
                            bufferGraphics.drawLine(lineStart, bottom - 1, capX, bottom - 1);
                            bufferGraphics.setColor(borderLight);
                            bufferGraphics.drawLine(lineStart, top + 1, capX, top + 1);
                            bufferGraphics.drawLine(lineStart, bottom, capX, bottom);
                            bufferGraphics.setColor(16511446);
                            bufferGraphics.fillRect(fillX, fillTop, fillWidth, fillHeight);
                            this.smallFont.drawString(bufferGraphics, label, labelTextX, middleY, 6);
                        }
                        break;
                    case 3:
                    case 4:
                        for (int k = 0; k < this.itemLabels.length; k++) {
                            // The focused label is hidden while animCounter is 0 or below, and its
                            // animation layer is drawn in its place.
                            if (k != this.focusIndex2 || this.animCounter > 0) {
                                this.smallFont.drawString(bufferGraphics, new StringBuffer().append("").append(this.itemLabels[k]).toString(),
                                        this.labelX[k] + 3, this.labelY[k] - 6, 3);
                            }
                        }
                        if (this.focusIndex2 != -1) {
                            this.animLayers[this.focusIndex2].draw();
                        }
                        break;
                    default:
                        break;
                }
                this.playEntriesFor(2);
                break;
            }
            case 13:
                this.renderScene();
                break;
            case 14:
                this.paintScene();
                break;
            case 15: {
                this.playEntriesFor(0);
                // flipIndex goes through toInt. When positive, three entries found by number get
                // fixed parameters and images, and a filled strip grows upward.
                int flip = ResourceLoader.toInt(this.flipIndex);
                if (flip > 0) {
                    this.setEntryParamA(this.findEntry(5), 1);
                    this.setEntryImage(this.findEntry(6), this.bonusLow);
                    this.setEntryImage(this.findEntry(4), this.bonusHigh);
                    // The first strip is at most 17 + 1 high and ends on row 110: flip 10 gives
                    // height 11 at y 100. From flip 19 on, a second strip 2 pixels wider is drawn:
                    // flip 25 adds height 9 at y 87.
                    bufferGraphics.drawImage(createBuffer(55, (flip > 18 ? 17 : flip) + 1, 6332640, 127), 61,
                            107 - (flip > 18 ? 17 : flip) - 2 + 5, 0);
                    if (flip > 18) {
                        bufferGraphics.drawImage(createBuffer(57, flip + 2 - 18, 6332640, 127), 60, 107 - flip + 5, 0);
                    }
                }
                this.playEntriesFor(1);
                this.cardSprite.setFrame(0);
                this.cardLayer.draw();
                this.cardLayer2.draw();
                if (this.flipCount != 0) {
                    int visibleWidth = this.cardSprite.getImageWidth(this.gaugeFrame);
                    // The card is clipped to a window at 88,51 that shrinks as flipIndex grows,
                    // and it alternates between two frames on even and odd ticks. The clip is
                    // restored to the full screen right after.
                    int visibleHeight = this.cardTime - ResourceLoader.toInt(this.flipIndex) + 40;
                    bufferGraphics.setClip(88, 51, visibleWidth, visibleHeight);
                    int frame;
                    if (ResourceLoader.frameTick % 2 == 0) {
                        frame = this.gaugeFrame;
                    } else {
                        frame = this.gaugeFrame + 1;
                    }
                    this.cardSprite.draw(bufferGraphics, frame, 88, 51, 0);
                    bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                }
                this.playEntriesFor(2);
                // A down arrow while flipping, otherwise an up arrow higher on the screen.
                if (this.flipIndex > 0) {
                    this.drawSpriteDown(117, 55);
                    break;
                }
                this.drawSpriteUp(117, 20);
                break;
            }
            case 16: {
                // barMode 2 clears dirtyFlag, which hides the HUD label for this frame.
                if (this.barMode == 2) {
                    this.dirtyFlag = false;
                }
                this.playEntriesFor(0);
                // Modes 3 and 5 draw a 19-pixel column ending 3 above y 110, in two different
                // colours. Other modes draw a 56-pixel column down to y 116, and mode 4 takes its
                // colour from LevelTables.colorTable[bossDelay]. Top converted to 70 gives height
                // 37 in mode 3. MIDP fillRect draws nothing when the height is zero or negative.
                if (this.barMode == 3) {
                    int barX = 94 + this.barOffsetX;
                    int bottom = 110 + this.barOffsetY;
                    int top = ResourceLoader.toInt(this.barBaseY) + this.barTop;
                    int height = bottom - top - 3;
                    bufferGraphics.setColor(6723840);
                    bufferGraphics.fillRect(barX, top, 19, height);
                } else if (this.barMode == 5) {
                    int barX = 94 + this.barOffsetX;
                    int bottom = 110 + this.barOffsetY;
                    int top = ResourceLoader.toInt(this.barBaseY) + this.barTop;
                    int height = bottom - top - 3;
                    bufferGraphics.setColor(14599680);
                    bufferGraphics.fillRect(barX, top, 19, height);
                } else {
                    int barX = 70 + this.barOffsetX;
                    int bottom = 116 + this.barOffsetY;
                    int top = ResourceLoader.toInt(this.barBaseY) + this.barTop;
                    int height = bottom - top;
                    if (this.barMode == 4) {
                        bufferGraphics.setColor(LevelTables.colorTable[this.bossDelay]);
                    } else {
                        bufferGraphics.setColor(6332640);
                    }
                    bufferGraphics.fillRect(barX, top, 56, height);
                }
                this.playEntriesFor(1);
                // Both end overlays appear only once the meter reaches its threshold and at least
                // one combo has been counted.
                if (this.meterValue >= this.meterThreshold && this.comboCount3 > 0) {
                    this.endOverlayA.draw();
                    this.endOverlayB.draw();
                }
                this.playEntriesFor(2);
                this.drawCenteredSprite(145, 60);
                break;
            }
            case 17: {
                this.playEntriesFor(0);
                if (this.isBallOut) {
                    sprites[this.getLevelValue(0)].draw(bufferGraphics, this.getLevelValue(4), this.courtCenter, this.haloY, 0);
                }
                // The tile row is clamped to labelMax, and the clamp is stored, so the field keeps
                // the clamped value after this frame.
                if (this.curTileY >= this.labelMax) {
                    this.curTileY = this.labelMax;
                }
                this.creditsBackground.draw(bufferGraphics, this.curTileY, this.courtCenter, this.ballCenter + 28, 0);
                this.playEntriesFor(1);
                this.playEntriesFor(2);
                // While the ball is still, the serve marker from slot 37 shows frame 11 at level x
                // value 11 when serving, or frame 10 at level x value 10 otherwise, on y level
                // value 9.
                if (this.ballSpeed == 0) {
                    sprites[37].draw(bufferGraphics, this.isServing ? 11 : 10,
                            this.isServing ? this.getLevelValue(11) : this.getLevelValue(10), this.getLevelValue(9), 0);
                }
                // The ball's x is ballX plus toInt(ballAngle * ballW). Its y is ballCenter, and
                // the halo frame below it is drawn 28 pixels lower.
                this.creditsBackground.draw(bufferGraphics, this.curTileX, this.ballX + ResourceLoader.toInt(this.ballAngle * this.ballW), this.ballCenter, 0);
                this.counterActor.draw();
                // filled part of the power meter
                bufferGraphics.setClip(this.paddleMin - (this.clipWidth >> 1), this.paddleMax - this.clipHeight,
                        this.computeRate() * this.clipWidth / 100, this.clipHeight);
                // The filled meter frame is clipped to a width of computeRate() * clipWidth / 100,
                // starting half the clip width left of paddleMin. Rate 50 with clipWidth 40 shows
                // 20 pixels. The frame paddleX is then drawn unclipped on top.
                this.powerSprite.draw(bufferGraphics, this.paddleIndex, this.paddleMin, this.paddleMax, 0);
                bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.powerSprite.draw(bufferGraphics, this.paddleX, this.paddleMin, this.paddleMax, 0);
                break;
            }
            case 18: {
                this.playEntriesFor(0);
                this.playEntriesFor(1);
                this.helpLayerA.draw();
                // The slider strip is a 117 by 35 window at 59,162. It is filled with
                // highlightColor, then the background image is scrolled inside it: sliderLength
                // 100 with progress 30 puts the image at x 38.
                bufferGraphics.setClip(59, 162, 117, 35);
                bufferGraphics.setColor(this.highlightColor);
                bufferGraphics.fillRect(59, 162, 117, 35);
                bufferGraphics.drawImage(this.backgroundImage, 108 - this.sliderLength + ResourceLoader.toInt(this.lastProgress), 162, 0);
                bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.drawSpriteDown(132, 193);
                this.drawSpriteUp(132, 158);
                this.playEntriesFor(2);
                if (this.showTrophy) {
                    this.menuButton.draw();
                }
                this.bonusActor.draw();
                int markerY = ResourceLoader.toInt(this.highlightBase);
                int progress = ResourceLoader.toInt(this.lastProgress);
                // The progress check, 1 to sliderLength - 1, keeps the curveLine index (progress *
                // 2 + 1) inside a table of x,y pairs. The overlap is drawn only when the marker
                // span and the curve span, knobHeight tall around the curve's y, overlap strictly.
                if (progress > 0 && progress < this.sliderLength
                        && markerY + this.knobOffset + this.knobWidth > this.curveLine[(progress << 1) + 1] - (this.knobHeight >> 1)
                        && markerY + this.knobOffset < this.curveLine[(progress << 1) + 1] + (this.knobHeight >> 1)) {
                    // overlap of the marker and the curve
                    bufferGraphics.setColor(this.overlapColor);
                    int overlapX = this.colorLevelA;
                    // The fill covers both spans from the higher top to the lower bottom. A marker
                    // at 50..60 and a curve point at 58 with knobHeight 8 (54..62) give y 50 and
                    // height 12.
                    int overlapY = ResourceLoader.min(markerY + this.knobOffset, this.curveLine[(progress << 1) + 1] - (this.knobHeight >> 1));
                    int overlapWidth = this.highlightWidth;
                    int overlapHeight = ResourceLoader.max(markerY + this.knobOffset + this.knobWidth, this.curveLine[(progress << 1) + 1] + (this.knobHeight >> 1))
                            - ResourceLoader.min(markerY + this.knobOffset, this.curveLine[(progress << 1) + 1] - (this.knobHeight >> 1));
                    bufferGraphics.fillRect(overlapX, overlapY, overlapWidth, overlapHeight);
                }
                break;
            }
            case 19:
                this.drawHud();
                break;
            default: {
                new StringBuffer().append("This minigame (id: ").append(this.minigameId)
                        .append(" does not have draw function");
                break;
            }
        }
        // floating message rising above its position
        if (this.ignoreMisses) {
            // The floating message shows only in phase 4 and rises one pixel per painted frame.
            // Its centre is pushed back inside the screen: text 60 wide at 160 on a 176-pixel
            // screen moves to 146. Once it has risen past 20 above lockY, the message flag is
            // cleared.
            if (this.phase == 4) {
                this.animStep--;
                this.smallFont.setText(this.messageText);
                int textWidth = SoundScript.getTextWidth();
                if (this.layer + textWidth / 2 > this.screenWidth) {
                    this.layer = this.screenWidth - textWidth / 2;
                }
                if (this.layer - textWidth / 2 < 0) {
                    this.layer = textWidth / 2;
                }
                this.smallFont.drawString(bufferGraphics, this.messageText, this.layer, this.lockY + this.animStep, 3);
                if (this.animStep < -20) {
                    this.ignoreMisses = false;
                }
            }
        }
        // captionText only decides whether a caption shows. The text drawn comes from captionId.
        if (this.captionText != null) {
            this.drawSpriteText(ResourceLoader.getText(this.captionId), this.titleFont, this.screenWidth >> 1, 75, this.screenWidth, 17);
        }
        // The clip is reset before the bands because earlier cases may leave a clip set. The two
        // black bands are 38 pixels high, top and bottom, and are skipped in phases 10 and 11.
        if (this.alive && this.phase != 11 && this.phase != 10) {
            ResourceLoader.setColor(0);
            bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            ResourceLoader.fillRect(0, 0, this.screenWidth, 38);
            ResourceLoader.fillRect(0, this.screenHeight - 38, this.screenWidth, 38);
            if (this.isActionPending) {
                sprites[142 + this.themeIndex].draw(bufferGraphics, 0, 0, 15, 0);
                // The action panel text uses font frame 1, and the font is set back to frame 0 so
                // later text keeps the normal style.
                this.smallFont.setFrame(1);
                this.drawPanelItem(this.smallFont, this.lanePositions[this.themeIndex] + (this.columnIndex2 + this.frameCount), 55, 68, 120, 15);
                this.smallFont.setFrame(0);
            }
        }
        if (this.dirtyFlag) {
            // The HUD label is indented to x 20 when a bar is selected. Otherwise it goes at x 2,
            // except in minigames 6 and 7, where it is not drawn.
            if (this.barIndex != -1) {
                this.titleFont.drawString(bufferGraphics, this.hudLabel, 20, this.delayTicks2, 36);
            } else if (this.minigameId != 7 && this.minigameId != 6) {
                this.titleFont.drawString(bufferGraphics, this.hudLabel, 2, this.delayTicks2, 36);
            }
        }
        // countdown dial
        if (this.isActive) {
            // The time left is elapsedTime minus timeLimit, and elapsedTime is used as the full
            // span for the dial, so the dial shows only while the left value is positive.
            int duration = this.elapsedTime;
            int left = duration - this.timeLimit;
            if (left > 0) {
                int shakeX = 0;
                int shakeY = 0;
                // In the last 4000 units the dial shakes up to 3 pixels each way and uses the
                // urgent frame, except while minigame 12 shows its item panel (mistakes 1).
                if (left <= 4000 && (this.mistakes != 1 || this.minigameId != 12)) {
                    shakeX = ResourceLoader.randomInt(-3, 3);
                    shakeY = ResourceLoader.randomInt(-3, 3);
                }
                ResourceLoader.setColor(15771136);
                // Using the MIDP fillArc angles, one slice starts at 90 and sweeps the share left;
                // the second slice fills the rest. With elapsedTime 20000 and limit 5000: left
                // 15000, sweeps of 270 and 90. The number shows whole thousands, so 15000 shows 15
                // and 999 shows 0.
                bufferGraphics.fillArc(shakeX + 76, shakeY + 171, 24, 24, 90, left * 360 / duration);
                ResourceLoader.setColor(16711680);
                bufferGraphics.fillArc(shakeX + 76, shakeY + 171, 24, 24, 90 - (360 - left * 360 / duration), 360 - left * 360 / duration);
                this.smallFont.drawString(bufferGraphics, new StringBuffer().append(left / 1000).append("").toString(), shakeX + 88, shakeY + 183, 3);
                if (left <= 4000 && (this.mistakes != 1 || this.minigameId != 12)) {
                    sprites[8].setFrame(1);
                } else {
                    sprites[8].setFrame(0);
                }
                sprites[8].draw(bufferGraphics, 13, shakeX + 88, shakeY + 181, 0);
                // The frame state of slot 8 is set back to 0 after drawing, so other users of that
                // sprite are not left on the urgent frame.
                sprites[8].setFrame(0);
                // Below 5000, with sound on, playTone is called on every painted frame, not just
                // once.
                if (left <= 5000 && (this.mistakes != 1 || this.minigameId != 12) && this.soundEnabled) {
                    ResourceLoader.playTone(1000);
                }
            }
        }
        if (this.curtainActive) {
            ResourceLoader.setColor(0);
            // The curtain bands close in from the top and the bottom by curtainHeight each.
            // Overlay mode 1 adds text in the middle of the screen.
            ResourceLoader.fillRect(0, 0, this.screenWidth, this.curtainHeight);
            ResourceLoader.fillRect(0, this.screenHeight - this.curtainHeight, this.screenWidth, this.curtainHeight);
            switch (this.overlayMode) {
                case 1:
                    this.smallFont.drawString(bufferGraphics, ResourceLoader.getText(8), this.screenWidth >> 1, this.screenHeight >> 1, 3);
                    break;
                default:
                    break;
            }
        }
        if (this.meterVisible) {
            int meterWidth = this.barFont2.getFrameWidth(this.barFrame);
            this.smallFont.setText(ResourceLoader.getText(141));
            // ease the marker towards its target
            if (this.barValue < this.barMax * meterWidth / 500 && this.barValue < meterWidth - 10) {
                // Integer division stops the easing early: going up, the marker can stay up to 4
                // below the target, and going down, up to 1 above it.
                this.barValue += (this.barMax * meterWidth / 500 - this.barValue) / 5;
            } else if (this.barValue > this.barMax * meterWidth / 500) {
                this.barValue -= (this.barValue - this.barMax * meterWidth / 500) / 2;
            }
            int meterHeight = this.barFont2.getFrameHeight(this.barFrame);
            bufferGraphics.setColor(16546326);
            // The part left of barThreshold and the part right of it are filled in two colours,
            // and the right part blinks for 4 of every 10 ticks once the marker passes the
            // threshold. The meter frame and the marker (frame 16) are drawn over these fills.
            bufferGraphics.fillRect(88 - (meterWidth >> 1) + 3, 150 - meterHeight, this.barThreshold - 3, meterHeight);
            int color = 832512;
            if (this.barValue > this.barThreshold && ResourceLoader.frameTick % 10 > 5) {
                color = 393053;
            }
            bufferGraphics.setColor(color);
            bufferGraphics.fillRect(88 - (meterWidth >> 1) + this.barThreshold, 150 - meterHeight, meterWidth - this.barThreshold - 2, meterHeight);
            this.barFont2.draw(bufferGraphics, this.barFrame, 88, 150, 0);
            this.barFont2.draw(bufferGraphics, 16, 88 - (meterWidth >> 1) + this.barValue + 5, 146, 0);
            this.smallFont.drawString(bufferGraphics, ResourceLoader.getText(141), this.screenWidth >> 1, 152, 17);
        }
        // scrolling help text at the top of the screen
        if (this.autoMode) {
            ResourceLoader.setColor(0);
            bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            ResourceLoader.fillRect(0, 0, this.screenWidth, 28);
            switch (this.minigameId) {
                // Minigame 18 keeps its bottom area clear of the band, because its slider is drawn
                // there.
                case 18:
                    break;
                default:
                    ResourceLoader.fillRect(0, this.screenHeight - 38, this.screenWidth, 38);
                    break;
            }
            this.smallFont.setFrame(0);
            this.animTimer2 += this.frameDelta;
            // Every time the accumulated frameDelta reaches 100, barCount drops by one, which
            // moves the help text up one pixel.
            if (this.animTimer2 >= 100L) {
                this.barCount--;
                this.animTimer2 = 0L;
            }
            // The help text for each minigame is found by offsetting its id from 222 and wrapped
            // to 168 pixels. The first value of the returned array is stored in the static
            // labelWidth.
            short[] lines = this.smallFont.measureWidth(ResourceLoader.getText(222 + this.minigameId), 168);
            labelWidth = lines[0];
            if (this.barCount + (labelWidth + 2) * this.smallFont.getLineHeight(1) == 0) {
                this.barCount = 2 * this.smallFont.getLineHeight(1);
            }
            // The wrapped text is clipped to the 28-pixel top band, then the clip is restored
            // before the blinking prompt.
            bufferGraphics.setClip(0, 0, this.screenWidth, 28);
            this.smallFont.drawWrapped(bufferGraphics, ResourceLoader.getText(222 + this.minigameId), lines, this.screenWidth >> 1, 3 + this.barCount, 0, -1, 1);
            bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // The prompt near the bottom blinks on for 4 of every 10 ticks and stays hidden in
            // phases 9, 10 and 11.
            if (ResourceLoader.frameTick % 10 > 5 && this.phase != 9 && this.phase != 11 && this.phase != 10) {
                this.smallFont.drawString(bufferGraphics, ResourceLoader.getText(276), this.screenWidth >> 1, 198, 3);
            }
        }
        // Bars are drawn last, over every scene and overlay. Only statusBar is passed through from
        // the caller.
        this.drawBars(false, statusBar, false);
    }
}
