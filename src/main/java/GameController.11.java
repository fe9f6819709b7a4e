/*
 * Runs one play screen. It moves a controlled position inside a box or an ellipse, driven by held
 * keys or scripted key bits, and animates a pool of particles. A small state machine covers the
 * intro, a fade transition, timed in-play messages and a result screen. It also builds per-level
 * entry lists and cell groups from command lists, and later releases them. updateMovement turns
 * direction bits into speeds and then moves, clamping to the box or walking an orbit angle along
 * the ellipse border. setState clears every display flag before setting those of the new state,
 * and handleStateInput reports when that state is done.
 */
import javax.microedition.lcdui.Image;

public final class GameController extends ResourceLoader {
    private int[] resourceIds = {27, 26, 28, 29, 30, 31, 12, 32, 33};
    private int[] slotIds = {2, 1, 3, 7, 8, 9, 57, 10, 11, -1, -1};
    private int[][] linkTable = {{2, 4, 6, 5}, {3, 3, 5, 2}, {6, 0, 1, 5}, {1, 1, 4, 6}, {0, 5, 6, 3}, {4, 0, 2, 1}, {0, 2, 3, 4}};
    private int[] tempValues;
    private int[] tempIndices;
    private int cursor;
    private int cursorLimit;
    private int[] values;
    private SoundPlayer player;
    private int[] extraValues;
    private boolean active;
    private boolean visible;
    private static int[] sharedTable;
    private static int[] bitMasks = {7, 15, 13, 9};
    private static int sharedState = 0;
    private static int sharedValue;
    private static int sharedCount;
    private static int sharedIndex;
    private int phase;
    private int level;
    private int tick;
    private boolean paused;
    private SoundScript textFont;
    private SoundScript iconSprite;
    private SoundScript overlaySprite;
    private boolean loaded;
    private int messageTimer;
    /**
     * Set from currentTime() whenever a direction is active and whenever a message is shown.
     */
    private long lastInputTime;
    private boolean dirty;
    private int gameMode;
    private boolean succeeded;
    /**
     * When set, updateMovement takes its direction bits from autoKeys instead of the keys, and
     * showMessage shows nothing.
     */
    private boolean autoControl;
    private boolean skipAllowed;
    /**
     * Uses the same bit layout as the keys built in updateMovement. Unlike real keys, it can hold
     * both bits of one axis, which the orbit code treats as no step.
     */
    private int autoKeys;
    private int posX;
    private int posY;
    private int speedX;
    private int speedY;
    private int deceleration;
    private int acceleration;
    private int startSpeed;
    private int maxSpeed;
    private int areaWidth;
    private int areaHeight;
    private int areaX;
    private int areaY;
    /**
     * -1 while not orbiting. Otherwise it is the current angle on the ellipse border, wrapped back
     * into 0 up to ANGLE_360 after each step.
     */
    private int orbitAngle;
    /**
     * -1 while idle. Otherwise it is the angle where the orbit stops: 0, ANGLE_90, ANGLE_180,
     * ANGLE_270 or ANGLE_360.
     */
    private int targetAngle;
    private boolean ellipseArea;
    /**
     * Sized to count * 3 by initParticles; updateParticles and drawParticles both walk it in steps
     * of 3.
     */
    private int[] particles;
    private int particleX;
    private int particleY;
    private int particleWidth;
    private int particleHeight;
    private boolean particlesElliptic;
    private String messageText;
    private String titleText;
    private SoundScript hudSprite;
    private boolean messageVisible;
    private boolean introActive;
    private boolean confirmPending;
    private boolean progressVisible;
    private boolean transitionActive;
    private boolean hudVisible;
    private boolean specialMode;
    private int hudFormat;
    private int hudValue;
    private String hudLabel;
    /**
     * Selects the branch taken in setState and handleStateInput; only values 0 to 3 are handled
     * there.
     */
    private int state;
    /**
     * Both messageStart and messageDuration count in tick units, compared with tick in state 2 of
     * handleStateInput.
     */
    private int messageStart;
    private int messageDuration;
    private int hudTarget;
    private int nextScreen;
    /**
     * The value of uptime() when setState last ran, truncated to int. State 3 measures its
     * 2000-unit timeout from it.
     */
    private int stateStartTime;
    private int titleTextId;
    private int hudOffset;
    private int[] levelEntries;
    private int[][] levelInfo;
    private int[][] levelValues;
    private int[][] resourceLists;
    private int[][] commandLists;
    /**
     * Holds the fixed-point x and y at offsets 1 and 2 of each 9-int entry. Command 0 allocates
     * 2304 ints, which is 256 entries.
     */
    private int[] entries;
    /**
     * The start of the entry chain walked by command 2; that walk stops at -1.
     */
    private int firstEntry;
    /**
     * allocateTables marks the first int of every 9-int record -1.
     */
    private int[] cells;
    private int cellCount;
    /**
     * Holds five groups. Each is an array of record numbers into cells, which getCellRecord
     * multiplies by 9; unused slots hold -1.
     */
    private int[][] cellGroups;
    private boolean groupsActive;
    private boolean[] groupEnabled;
    /**
     * handleStateInput tests this against 38 and 0, and key 5 in the intro sets it to 38.
     */
    private int fadeLevel;
    private int fadeStartTime;
    private int fadeDirection;
    private int fadePhase;
    private SoundPlayer[] players;
    private int loadStep;
    private int loadTotal;
    private byte[][] levelData;
    private byte[] levelBytes;
    private SoundScript[] levelSprites;
    private int[] levelSpriteIds;
    private SoundScript backgroundSprite;
    private static SoundScript[] sprites;
    private static Image[] images;
    private byte[] mapData;


    private void setSpeedLimits(int deceleration, int acceleration, int startSpeed, int maxSpeed) {
        this.deceleration = deceleration;
        this.acceleration = acceleration;
        this.startSpeed = startSpeed;
        this.maxSpeed = maxSpeed;
    }

    /**
     * Stops all motion and leaves orbit mode by setting both angles to -1, then applies the new
     * speed limits. posX and posY are taken as given, in the same units as toFixed results.
     */
    private void initPosition(int posX, int posY, int deceleration, int acceleration, int startSpeed, int maxSpeed) {
        this.posX = posX;
        this.posY = posY;
        speedX = 0;
        speedY = 0;
        orbitAngle = -1;
        targetAngle = -1;
        setSpeedLimits(deceleration, acceleration, startSpeed, maxSpeed);
    }

    /**
     * In ellipse mode, updateMovement treats areaX and areaY as the centre and areaWidth and
     * areaHeight as the radii. Otherwise they span a box from (areaX, areaY) to (areaX +
     * areaWidth, areaY + areaHeight).
     */
    private void setCollisionArea(boolean ellipseArea, int areaX, int areaY, int areaWidth, int areaHeight) {
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        this.areaX = areaX;
        this.areaY = areaY;
        // debug text, built but never output
        new StringBuffer().append("controlsInitCollision (x=").append(areaX).append(", y=").append(areaY).append(", w=")
                .append(areaWidth).append(", h=").append(areaHeight).append(") ellipse : ").append(ellipseArea);
        this.ellipseArea = ellipseArea;
    }

    /**
     * From rest, speed jumps straight to startSpeed with delta's sign; otherwise delta is added
     * and the magnitude is capped at maxSpeed. Example with startSpeed 2 and maxSpeed 8: (0, 3)
     * gives 2, (6, 3) gives 8, (-7, -3) gives -8, and (5, -3) gives 2, so reversing slows first. A
     * delta of 0 from rest returns -startSpeed.
     */
    private int clampSpeed(int speed, int delta) {
        if (speed == 0) {
            if (delta > 0) {
                return startSpeed;
            }
            return -startSpeed;
        }
        int result = speed + delta;
        if (delta > 0) {
            if (result <= maxSpeed) {
                return result;
            }
            return maxSpeed;
        }
        if (result >= -maxSpeed) {
            return result;
        }
        return -maxSpeed;
    }

    /**
     * Moves speed toward zero by amount without crossing it. For example, (5, 2) gives 3, (1, 2)
     * gives 0, (-3, 2) gives -1, and zero stays zero.
     */
    private static int decelerate(int speed, int amount) {
        if (speed > 0) {
            int result;
            if ((result = speed - amount) >= 0) {
                return result;
            }
        } else {
            int result;
            if (speed < 0 && (result = speed + amount) <= 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Runs one movement tick. It builds direction bits, turns them into per-axis speeds with
     * clampSpeed or decelerate, then moves. Box mode clamps the new position to the edges. In
     * ellipse mode, a move that would leave the ellipse becomes orbit steps along the border until
     * targetAngle is reached.
     */
    private void updateMovement(boolean ignored) {
        // bits: 1 up, 2 down, 4 left, 8 right
        int keys = 0;
        if (!autoControl) {
            // Up wins over down and left over right, so held keys give at most one bit per axis.
            if (isKeyDown(1) || isKeyDown(8)) {
                keys = 1;
            } else
            if (isKeyDown(2) || isKeyDown(14)) {
                keys = 2;
            }
            if (isKeyDown(3) || isKeyDown(10)) {
                keys |= 4;
            } else
            if (isKeyDown(4) || isKeyDown(12)) {
                keys |= 8;
            }
        } else
        if (autoControl) {
            keys = autoKeys;
        }
        if (keys > 0) {
            lastInputTime = currentTime();
        }
        // Bit 1 pushes speedY negative and bit 2 positive; with neither bit, deceleration brings
        // speedY back toward zero. The horizontal axis below follows the same pattern.
        if ((keys & 1) != 0) {
            speedY = clampSpeed(speedY, -acceleration);
        } else
        if ((keys & 2) != 0) {
            speedY = clampSpeed(speedY, acceleration);
        } else {
            speedY = decelerate(speedY, deceleration);
        }
        if ((keys & 4) != 0) {
            speedX = clampSpeed(speedX, -acceleration);
        } else
        if ((keys & 8) != 0) {
            speedX = clampSpeed(speedX, acceleration);
        } else {
            speedX = decelerate(speedX, deceleration);
        }
        // Positions are compared with toFixed of the area bounds, so posX and posY are kept in
        // toFixed units while the area fields are not.
        if (!ellipseArea) {
            posX += speedX;
            posY += speedY;
            if (posX < toFixed(areaX)) {
                posX = toFixed(areaX);
            }
            else
            if (posX > toFixed(areaX + areaWidth)) {
                posX = toFixed(areaX + areaWidth);
            }
            // The return after clamping the top edge skips the bottom check, which could only also
            // apply with a negative areaHeight.
            if (posY < toFixed(areaY)) {
                posY = toFixed(areaY);
                return;
            }
            if (posY > toFixed(areaY + areaHeight)) {
                posY = toFixed(areaY + areaHeight);
            }
            return;
        }
        // Free movement is suppressed while orbiting; the orbit step below recomputes both speeds.
        if (orbitAngle != -1) {
            speedX = 0;
            speedY = 0;
        }
        // dx and dy are the would-be position relative to the centre, in plain units. dy is
        // negated for angleOf, matching the negated sine used when placing the orbit position.
        int dx = fromFixed(posX + speedX) - areaX;
        int dy = fromFixed(posY + speedY) - areaY;
        int distanceSq = dx * dx + dy * dy;
        int angle = angleOf(dx, -dy);
        // edgeX and edgeY give the border point at that angle. The move counts as leaving the
        // ellipse when the squared distance from the centre exceeds that point's.
        int edgeX = fromFixed(areaWidth * cos(angle));
        int edgeY = fromFixed(areaHeight * sin(angle));
        // leaving the ellipse: start sliding along its border
        if (distanceSq > edgeX * edgeX + edgeY * edgeY && targetAngle == -1 && (speedX != 0 || speedY != 0)) {
            // With no direction held, the faster axis picks the direction, so a coasting exit
            // still gets a target.
            if (keys == 0) {
                if (abs(speedX) > abs(speedY)) {
                    keys |= speedX > 0 ? 8 : 4;
                } else {
                    keys |= speedY > 0 ? 2 : 1;
                }
            }
            speedX = 0;
            speedY = 0;
            // The target is the quarter angle that the chosen direction points to. For right,
            // ANGLE_360 or 0 is chosen by which half of the circle the exit angle lies in.
            if ((keys & 1) != 0) {
                targetAngle = ANGLE_90;
            }
            else
            if ((keys & 2) != 0) {
                targetAngle = ANGLE_270;
            }
            else
            if ((keys & 4) != 0) {
                targetAngle = ANGLE_180;
            }
            else
            if ((keys & 8) != 0) {
                targetAngle = angle > ANGLE_180 ? ANGLE_360 : 0;
            }
            // angle & 0xfe keeps bits 1 to 7, giving an even start from 0 to 254 for the steps of
            // 2.
            orbitAngle = angle & 0xfe;
        }
        // Each quadrant accepts the two keys that border it: one steps +2, the other -2, and both
        // together give no step. Example: in the first quadrant, up (1) gives +2, right (8) gives
        // -2, and up plus right (9) gives 0.
        if (targetAngle != -1 && orbitAngle != targetAngle) {
            int step = 0;
            if (orbitAngle > 0 && orbitAngle <= ANGLE_90 && (keys & 9) != 0) {
                if ((keys & 9) != 9) {
                    step = (keys & 1) != 0 ? 2 : -2;
                }
            }
            else
            if (orbitAngle >= ANGLE_90 && orbitAngle <= ANGLE_180 && (keys & 5) != 0) {
                if ((keys & 5) != 5) {
                    step = (keys & 4) != 0 ? 2 : -2;
                }
            }
            else
            if (orbitAngle >= ANGLE_180 && orbitAngle <= ANGLE_270 && (keys & 6) != 0) {
                if ((keys & 6) != 6) {
                    step = (keys & 2) != 0 ? 2 : -2;
                }
            }
            else
            if (orbitAngle >= ANGLE_270 && orbitAngle <= ANGLE_360 && (keys & 10) != 0) {
                if ((keys & 10) != 10) {
                    step = (keys & 8) != 0 ? 2 : -2;
                }
            }
            else
            if (orbitAngle == 0 && ((keys & 2) != 0 || (keys & 1) != 0)) {
                step = (keys & 1) != 0 ? 2 : -2;
            }
            // With no matching key the orbit ends, and this tick falls through to free movement
            // with the zeroed speeds.
            if (step == 0) {
                orbitAngle = -1;
                targetAngle = -1;
            }
            else {
                orbitAngle += step;
            }
            if (orbitAngle != -1 && targetAngle != -1) {
                int wrapped;
                for (wrapped = orbitAngle; wrapped < 0; wrapped += ANGLE_360);
                for (; wrapped >= ANGLE_360; wrapped -= ANGLE_360);
                orbitAngle = wrapped;
            }
        }
        // Places the position exactly on the border. speedX and speedY record the jump taken this
        // tick.
        if (orbitAngle != -1) {
            int offsetX = areaWidth * cos(orbitAngle);
            int offsetY = -(areaHeight * sin(orbitAngle));
            int oldX = posX;
            int oldY = posY;
            posX = toFixed(areaX) + offsetX;
            posY = toFixed(areaY) + offsetY;
            speedX = posX - oldX;
            speedY = posY - oldY;
            // Reaching the target ends the orbit and stops all motion.
            if (orbitAngle == targetAngle) {
                orbitAngle = -1;
                targetAngle = -1;
                speedX = 0;
                speedY = 0;
                return;
            }
        } else {
            posX += speedX;
            posY += speedY;
        }
    }

    /**
     * Places count particles over a box starting at (x, y) of size width by height, or around the
     * centre (x, y) when elliptic. Nothing is positioned until updateParticles runs.
     */
    private void initParticles(boolean elliptic, int count, int x, int y, int width, int height) {
        // each particle holds x, y and its animation step (-1 = not started)
        particles = new int[count * 3];
        particleX = x;
        particleY = y;
        particleWidth = width;
        particleHeight = height;
        particlesElliptic = elliptic;
        for (int i = 0; i < particles.length; i += 3) {
            particles[i + 2] = -1;
        }
    }

    /**
     * Each particle walks stepCount steps, which is twice sprite 66's frame count; drawParticles
     * halves a step to get its frame, so each frame shows for two ticks. With 5 frames, steps 0 to
     * 9 map to frames 0 to 4. A particle that is unset or on its last step is placed again at
     * random.
     */
    private void updateParticles() {
        int stepCount = sprites[66].getFrameCount() << 1;
        if (!particlesElliptic) {
            for (int i = 0; i < particles.length; i += 3) {
                int step;
                if ((step = particles[i + 2]) != -1 && step != stepCount - 1) {
                    particles[i + 2]++;
                } else {
                    particles[i] = random(particleX, particleWidth + 1);
                    particles[i + 1] = random(particleY, particleHeight + 1);
                    // An unset particle starts at a random step so the pool is staggered, while a
                    // recycled one restarts at step 0.
                    particles[i + 2] = (step == -1 ? random(0, stepCount) : 0);
                }
            }
        } else {
            for (int i = 0; i < particles.length; i += 3) {
                int step;
                if ((step = particles[i + 2]) != -1 && step != stepCount - 1) {
                    particles[i + 2]++;
                } else {
                    int angle = random(0, ANGLE_360);
                    // Shift binds looser than addition, so the factor is (1 + random(0, 7)) * 32.
                    // fromFixed is then applied twice on the way to the final position.
                    int radiusX = particleWidth * (1 + random(0, 7) << 5);
                    int radiusY = particleHeight * (1 + random(0, 7) << 5);
                    int offsetX = fromFixed(radiusX * cos(angle));
                    int offsetY = fromFixed(radiusY * sin(angle));
                    particles[i] = particleX + fromFixed(offsetX);
                    particles[i + 1] = particleY + -fromFixed(offsetY);
                    particles[i + 2] = (step == -1 ? random(0, stepCount) : 0);
                }
            }
        }
    }

    /**
     * Draws with the shared graphics object. Before the first updateParticles, every step is -1,
     * so nothing is drawn.
     */
    private void drawParticles() {
        SoundScript sprite = sprites[66];
        for (int i = 0; i < particles.length; i += 3) {
            int step;
            if ((step = particles[i + 2]) != -1) {
                int x = particles[i];
                int y = particles[i + 1];
                sprite.drawFrame(graphics, step >> 1, x, y, 0);
            }
        }
    }

    /**
     * Stores the HUD value together with its label, picks sprite 8, sets nextScreen to 190 and
     * enters state 0 through setState.
     */
    private void initHud(int format, int value, int target) {
        hudValue = value;
        hudFormat = format;
        hudLabel = formatHudLabel(hudValue);
        hudTarget = target;
        hudSprite = sprites[8];
        nextScreen = 190;
        setState(0);
        hudOffset = 0;
    }

    /**
     * Format 0 shows a percentage capped at 100, so 150 becomes "100%". Format 1 shows a count
     * such as "x 3", and any other format gives "?".
     */
    private String formatHudLabel(int value) {
        switch (hudFormat) {
            case 0:
                if (value >= 100) {
                    value = 100;
                }
                return new String(new StringBuffer().append(value).append("%").toString());

            case 1:
                return new String(new StringBuffer().append("x ").append(value).toString());
        }
        return "?";
    }

    /**
     * Keeps hudLabel in step with hudValue, which is why hudValue is changed only here and in
     * initHud.
     */
    private void setHudValue(int value) {
        hudValue = value;
        hudLabel = formatHudLabel(hudValue);
    }

    /**
     * Returns true when the current state is finished. Only the state 3 exit changes nextScreen,
     * setting it to 174.
     */
    private boolean handleStateInput(int key) {
        switch (state) {
            case 0:
                // Key 5 in the intro skips the fade straight to phase 1, with fadeLevel already at
                // 38, the level that phase 0 waits for.
                if (key == 5) {
                    fadePhase = 1;
                    fadeDirection = 2;
                    fadeLevel = 38;
                    return true;
                }
                // Any other key marks a confirmation; it ends the intro only when skipAllowed is
                // set.
                confirmPending = true;
                if (skipAllowed) {
                    return true;
                }
                break;

            case 1:
                // The fade has three phases. Phase 0 waits for fadeLevel 38, phase 1 lasts one
                // call, and phase 2 waits for fadeLevel 0 and then ends the state. fadeLevel is
                // not changed here; a change of fadeDirection restamps fadeStartTime.
                switch (fadePhase) {
                    case 0:
                        boolean fadedIn;
                        if (fadeLevel == 38) {
                            fadedIn = true;
                        } else {
                            if (fadeDirection != 0) {
                                fadeStartTime = (int) uptime();
                                fadeDirection = 0;
                            }
                            isTimeUp();
                            fadedIn = false;
                        }
                        if (fadedIn) {
                            fadePhase = 1;
                        }
                        break;

                    case 1:
                        fadePhase = 2;
                        break;

                    case 2:
                        boolean fadedOut;
                        if (fadeLevel == 0) {
                            fadedOut = true;
                        } else {
                            if (fadeDirection != 1) {
                                fadeStartTime = (int) uptime();
                                fadeDirection = 1;
                            }
                            isTimeUp();
                            fadedOut = false;
                        }
                        if (fadedOut) {
                            return true;
                        }
                        break;
                }
                break;

            case 2:
                // A message shown at tick 100 for a duration of 30 stays through tick 130 and
                // hides from tick 131.
                if (tick > messageStart + messageDuration) {
                    messageVisible = false;
                }
                break;

            case 3:
                // The result screen ends on key 5 or 18, or once more than 2000 units of uptime()
                // have passed since setState.
                if (key != 5 && key != 18 && (int) uptime() - stateStartTime <= 2000) {
                    break;
                }
                nextScreen = 174;
                return true;
        }
        return false;
    }

    /**
     * Clears the texts and every display flag and restamps stateStartTime. It then sets only the
     * flags of the new state; gameMode 6 and 8 turn some of them back off.
     */
    private void setState(int state) {
        this.state = state;
        titleText = null;
        messageText = null;
        transitionActive = false;
        messageVisible = false;
        introActive = false;
        progressVisible = false;
        confirmPending = false;
        hudVisible = false;
        specialMode = false;
        stateStartTime = (int) uptime();
        switch (this.state) {
            case 0:
                introActive = true;
                return;

            case 1:
                transitionActive = true;
                hudVisible = true;
                if (gameMode == 6) {
                    progressVisible = false;
                    hudVisible = false;
                    return;
                }
                break;

            case 2:
                progressVisible = true;
                hudVisible = true;
                if (gameMode == 8) {
                    progressVisible = false;
                    specialMode = true;
                    return;
                }
                if (gameMode == 6) {
                    progressVisible = false;
                    hudVisible = false;
                    return;
                }
                break;

            case 3:
                // Picks text 14 or 15 by succeeded and wraps it to width 125, so textFont must be
                // set before entering state 3.
                int textId = succeeded ? 14 : 15;
                titleText = getText(titleTextId);
                messageText = textFont.wrapText(getText(textId), 125);
                confirmPending = true;
                break;
        }
    }

    /**
     * Times the message from the current tick; state 2 of handleStateInput hides it once the
     * duration has passed.
     */
    private void showMessage(int textId, int duration) {
        if (autoControl) {
            return;
        }
        messageText = getText(textId);
        messageStart = tick;
        messageDuration = duration;
        messageVisible = true;
        messageTimer = 0;
        lastInputTime = currentTime();
    }

    /**
     * Any code other than 1 or 2, including 0 and negative codes, falls back to text 24.
     */
    private void startMessageForCode(int code, int duration) {
        int textId;
        switch (code) {
            case 1:
                textId = 23;
                break;

            case 2:
                textId = 22;
                break;

            default:
                textId = 24;
                break;
        }
        showMessage(textId, duration);
    }

    /**
     * Directions 0 to 2 map to frames 12 to 14; every other value, negatives included, gives 15.
     */
    private static int selectDirectionFrame(int direction) {
        int frame;
        switch (direction) {
            case 0:
                frame = 12;
                break;

            case 1:
                frame = 13;
                break;

            case 2:
                frame = 14;
                break;

            default:
                frame = 15;
                break;
        }
        return frame;
    }

    /**
     * Reads the current level's row, so levelValues must be loaded and level must be a valid row.
     */
    private int getLevelValue(int index) {
        return levelValues[level][index];
    }

    private int readByte(int offset, int index, int unused) {
        return byteAt(mapData, offset + index);
    }

    /**
     * index picks the levelInfo row directly, not through level.
     */
    private int getLevelMode(int index) {
        return levelInfo[index][0];
    }

    /**
     * Walks each entry's resource list. Codes 0 and 3 take two arguments and release the first as
     * a sprite, code 1 clears the image slot named by its one argument, codes 2 and 5 skip one
     * argument, and code 4 skips two. Example: {0, 12, 7, 1, 4} releases sprite 12, skips 7 and
     * clears images[4]. Every per-level table and sprite is then dropped, sprite 175 included, and
     * loadStep returns to 0.
     */
    private void releaseResources() {
        cells = null;
        cellCount = 0;
        cellGroups = null;
        groupsActive = false;
        groupEnabled = null;
        if (levelEntries != null) {
            // resourceLists is read at each levelEntries position, so it must be at least as long
            // as levelEntries.
            for (int i = 0; i < levelEntries.length; i++) {
                if (resourceLists[i] != null) {
                    int[] commands = resourceLists[i];
                    for (int pos = 0; pos < commands.length; pos++) {
                        if (commands[pos] == 0) {
                            pos++;
                            int spriteId = commands[pos];
                            pos++;
                            releaseSprite(spriteId);
                        } else if (commands[pos] == 1) {
                            pos++;
                            images[commands[pos]] = null;
                        } else if (commands[pos] == 2) {
                            pos++;
                        } else if (commands[pos] == 3) {
                            pos++;
                            int spriteId = commands[pos];
                            pos++;
                            releaseSprite(spriteId);
                        } else if (commands[pos] == 4) {
                            pos++;
                            pos++;
                        } else if (commands[pos] == 5) {
                            pos++;
                        }
                    }
                }
            }
        }
        loadStep = 0;
        levelEntries = null;
        if (levelInfo != null) {
            for (int i = 0; i < levelInfo.length; i++) {
                levelInfo[i] = null;
            }
        }
        levelInfo = null;
        if (levelValues != null) {
            for (int i = 0; i < levelValues.length; i++) {
                levelValues[i] = null;
            }
        }
        levelValues = null;
        if (resourceLists != null) {
            for (int i = 0; i < resourceLists.length; i++) {
                resourceLists[i] = null;
            }
        }
        resourceLists = null;
        if (levelData != null) {
            for (int i = 0; i < levelData.length; i++) {
                levelData[i] = null;
            }
        }
        levelData = null;
        levelBytes = null;
        if (levelSprites != null) {
            for (int i = 0; i < levelSprites.length; i++) {
                releaseSprite(levelSpriteIds[i]);
                levelSprites[i] = null;
            }
        }
        releaseSprite(175);
        backgroundSprite = null;
        levelSprites = null;
        levelSpriteIds = null;
    }

    /**
     * Runs command list listIndex. With filter -1 every command runs; otherwise only commands
     * equal to filter run, and the others are stepped over together with their arguments. Code 0
     * allocates and clears the entries, 1 adds an entry from seven values, 2 removes the entry
     * with an id, 3 clears, and 4 rewrites an existing entry.
     */
    private void executeCommands(int listIndex, int filter) {
        if (commandLists[listIndex] == null) {
            return;
        }
        int[] commands = commandLists[listIndex];
        for (int pos = 0; pos < commands.length; pos++) {
            if (filter != -1 && commands[pos] != filter) {
                // skip the arguments of commands that do not match the filter
                if (commands[pos] != 1 && commands[pos] != 4) {
                    if (commands[pos] == 2) {
                        pos++;
                    }
                } else {
                    pos += 7;
                }
            } else if (commands[pos] == 0) {
                entries = new int[2304];
                clearEntries();
            } else if (commands[pos] == 1) {
                pos++;
                int entryId = commands[pos];
                pos++;
                int x = commands[pos];
                pos++;
                int y = commands[pos];
                pos++;
                int param3 = commands[pos];
                pos++;
                int kind = commands[pos];
                pos++;
                int param5 = commands[pos];
                pos++;
                int param6 = commands[pos];
                // A kind of -256 or lower names cell template 0 - kind - 256 instead of a plain
                // entry: -256 is template 0 and -259 is template 3. param6 picks the group, which
                // must be 0 to 4.
                if (kind <= -256) {
                    if (cells == null) {
                        allocateTables();
                    }
                    groupsActive = true;
                    int group = param6;
                    int templateIndex = 0 - kind - 256;
                    int[] existing;
                    // The copy only serves to test whether the group is already filled. A filled
                    // group keeps its cells and is just recentred and enabled again.
                    if (cellGroups[group] == null) {
                        existing = null;
                    } else {
                        int[] copy = new int[cellGroups[group].length];
                        System.arraycopy(cellGroups[group], 0, copy, 0, copy.length);
                        existing = copy;
                    }
                    if (existing == null) {
                        ensureCellSlots(group, countSlots(templateIndex));
                        for (int slot = 0; slot < countSlots(templateIndex); slot++) {
                            addCell(group, getCellRecord(templateIndex, slot));
                        }
                    }
                    recenterGroup(group, x, y);
                    groupEnabled[group] = true;
                } else {
                    appendEntry(entryId, x, y, param3, kind, param5, param6);
                }
            } else if (commands[pos] == 2) {
                pos++;
                int entryId = commands[pos];
                // entries are 9 ints wide; slot 8 links to the next entry
                int entry;
                // If no entry has the id, the walk ends at -1, and removeEntry receives -1.
                for (entry = firstEntry; entry != -1 && entries[entry] != entryId; entry = entries[entry + 8]);
                removeEntry(entry);
            } else if (commands[pos] == 3) {
                clearEntries();
            } else if (commands[pos] == 4) {
                pos++;
                int entryId = commands[pos];
                pos++;
                int x = commands[pos];
                pos++;
                int y = commands[pos];
                pos++;
                int param3 = commands[pos];
                pos++;
                int param4 = commands[pos];
                pos++;
                int param5 = commands[pos];
                pos++;
                int param6 = commands[pos];
                // x and y are stored through toFixed, while the other four values are stored as
                // given.
                int entry = findEntry(entryId);
                entries[entry + 1] = toFixed(x);
                entries[entry + 2] = toFixed(y);
                entries[entry + 3] = param3;
                entries[entry + 4] = param4;
                entries[entry + 5] = param5;
                entries[entry + 6] = param6;
            }
        }
    }

    /**
     * Creates the cell pool and five groups with no slot arrays and none enabled. executeCommands
     * calls it on the first template command.
     */
    private void allocateTables() {
        // 50 cell records of 9 ints each
        cells = new int[450];
        for (int i = 0; i < cells.length; i += 9) {
            cells[i] = -1;
        }
        cellCount = 0;
        cellGroups = new int[5][];
        groupsActive = false;
        groupEnabled = new boolean[5];
    }

    /**
     * Returns a new 9-int copy of the record that this slot of the group names; for example,
     * record 3 starts at cells[27]. Writing to the copy does not change cells. Returns null when
     * the group has no slot array.
     */
    private int[] getCellRecord(int group, int slot) {
        if (cellGroups[group] == null) {
            return null;
        }
        int[] record = new int[9];
        for (int i = 0; i < 9; i++) {
            record[i] = cells[cellGroups[group][slot] * 9 + i];
        }
        return record;
    }

    /**
     * Throws NullPointerException when the group has no slot array, since getCellRecord then
     * returns null.
     */
    private int computeIndex(int group, int slot, int field) {
        return getCellRecord(group, slot)[field];
    }

    /**
     * Allocates the slot array only if the group has none, so size is ignored for an existing
     * group. Either way, every slot is reset to -1.
     */
    private void ensureCellSlots(int group, int size) {
        if (cellGroups[group] == null) {
            cellGroups[group] = new int[size];
        }
        for (int i = 0; i < cellGroups[group].length; i++) {
            cellGroups[group][i] = -1;
        }
    }

}
