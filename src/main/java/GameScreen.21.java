/*
 * Draws and scores a scrolling track screen: a strip of coloured note segments moves left past a
 * fixed marker at x 170, and each pixel under the marker is checked against the player's input
 * type. initTrack builds the segment array and per-note state. updateTrack advances it from
 * elapsed time, recording hits, miss runs and note results, and drawTrack renders from those same
 * arrays. getAccuracy, getMissRate and getRating read the counters afterwards. Other helpers draw
 * a panel with a clamped player sprite and a gauge, lay out a two-ring slot set, and build tinted
 * fade images; the static note arrays are shared, so initTrack must run before drawTrack or
 * updateTrack.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {
    private int[] modelIds = {222, 223, 224, 225, 226, 227, 228};
    private int selection;
    private Cursor cursor;
    private int mask = 4095;
    private static int[] lookupTable;
    private int x = 0;
    private int y = 0;
    private static int sharedCount;
    private int baseOffset;
    private static int sharedMode;
    private int levelIndex;
    private int currentTime;
    private Sprite extraSprite;
    private int areaLeft;
    private int areaTop;
    private int areaRight;
    private int areaBottom;
    private int areaWidth;
    private int areaHeight;
    private int areaIndex;
    private int recoverCount;
    private String[] labels;
    private boolean loaded;
    private int posX;
    private int posY;
    private boolean active;
    private boolean visible;
    private boolean locked;
    private boolean dirty;
    private boolean pending;
    private String message;
    private int[] values;
    private int[][] table;
    private int ringSlotCount;
    private int frameBase;
    private static int fixedFrame;
    private int itemIndex;
    private int panelMode;
    private int barOffsetX;
    private int barOffsetY;
    private int barWidth;
    private int barHeight;
    private int barMax;
    private int barValue;
    private int iconOffsetX;
    private int iconOffsetY;
    private Cursor barIcon;
    private int panelSpriteIndex;
    private int panelOffsetX;
    private int panelOffsetY;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int layerCount;
    private int midX;
    private int midY;
    private int playerSpriteIndex;
    private int playerFrame;
    private Sprite gaugeFrameSprite;
    private Sprite gaugeFillSprite;
    private int gaugeBaseFrame;
    private int gaugeLevel;
    private int gaugeX;
    private int gaugeY;
    private Sprite markerSprite;
    /**
     * Pairs of (type, width) after initTrack; type -1 marks a gap, and widths hold durations until
     * initTrack converts them to pixels.
     */
    private int[] segments;
    /**
     * Groups of four ints: bonus type, start pixel, pixel width, and a bounce timer that stays
     * negative until checkBonus sets it to 0.
     */
    private int[] bonusEntries;
    private int trackScroll;
    private int trackPixelLength;
    private int trackDuration;
    private int hitTicks;
    private int missTicks;
    private int scoredLength;
    private int activeTicks;
    private int bonusHits;
    /**
     * Ring of (start, length, type) triples: 60 ints hold 20 runs, and a length of -1 marks the
     * run still open.
     */
    private int[] missRuns;
    private int missRunIndex;
    private int missLength;
    private int lastTrackTime;
    private boolean runClosed;
    private int segmentStart;
    private int segmentIndex;
    /**
     * Pairs of (sprite index, frame), indexed by bonus type times two.
     */
    private int[] bonusSprites;
    private Cursor[] particles;
    private int particleIndex;
    private int lastParticleTime;
    /**
     * Static copy of segmentStart that updateTrack reads for the near-note window.
     */
    private static int currentSegmentStart;
    /**
     * One entry per note: 0 until judged, 1 once hit, 2 once missed, as written by updateTrack.
     */
    private static byte[] noteResults;
    private static int[] noteBounce;
    private static int noteIconWidth;
    private static Cursor[] noteCursors;
    /**
     * Pairs of (sprite index, frame): entries 0 to 5 per note type, 6 and 7 for a hit icon, 8 and
     * 9 for a missed icon.
     */
    private static int[] noteIcons;
    private Sprite ringSprite;
    /**
     * Pairs of (state, angle) per slot; findSlot compares angles against the second int of each
     * pair.
     */
    private int[] ringSlots;
    private int[] ringAnimations;
    private int ringOuterWidth;
    private int ringOuterHeight;
    private int ringInnerWidth;
    private int ringInnerHeight;
    private int firstRingCount;
    private int secondRingCount;
    private int ringBoundary;
    private int firstRingStep;
    private int secondRingStep;
    private int ringRotation;
    private int flashSteps;
    private int flashTimer;
    private int flashStart;
    private Image[] fadeImages;
    private int stepDuration;
    private int elapsedTime;
    private static Sprite[] sprites;

    /**
     * Draws layer 0, then one panel element chosen by panelMode at the start, mid or end anchor,
     * then layers 1 through layerCount+1, and finally the player sprite on top.
     */
    private void drawPanel() {
        drawLayer(0);
        switch (panelMode) {
            case 0:
                sprites[panelSpriteIndex].drawFrame(GameCanvas.graphics, 35, startX + panelOffsetX, startY + panelOffsetY, 0);
                break;
            case 1:
                sprites[panelSpriteIndex].drawFrame(GameCanvas.graphics, 35, midX + panelOffsetX, midY + panelOffsetY, 0);
                break;
            case 2:
                {
                    // progress bar with its icon
                    Graphics graphics = GameCanvas.graphics;
                    int barX = midX + barOffsetX;
                    int barY = midY + barOffsetY;
                    // Bar width scales with barValue over barMax, so barMax must be nonzero; for
                    // example 30 of 60 on a 100-pixel bar fills 50 pixels.
                    int fill = barValue * barWidth / barMax;
                    graphics.setColor(16711680);
                    graphics.fillRect(barX, barY, fill, barHeight);
                    graphics.setColor(16777215);
                    graphics.drawRect(barX, barY, barWidth, barHeight);
                    barIcon.setPosition(midX + iconOffsetX, midY + iconOffsetY);
                    barIcon.draw();
                    break;
                }
            case 3:
                sprites[panelSpriteIndex].drawFrame(GameCanvas.graphics, 35, endX + panelOffsetX, endY + panelOffsetY, 0);
                break;
            default:
                break;
        }
        drawLayer(1);
        for (int layer = 0; layer < layerCount; layer++) {
            drawLayer(layer + 2);
        }
        System.out.println("**m_posY " + GameCanvas.fromFixed(posY));
        System.out.println("** m_posX" + GameCanvas.fromFixed(posX));
        // The clamp writes back into posX and posY, so every draw also keeps the stored position
        // inside 12..224 by 23..248 pixels, converted through toFixed.
        if (posY < GameCanvas.toFixed(23)) {
            posY = GameCanvas.toFixed(23);
        }
        if (posY > GameCanvas.toFixed(248)) {
            posY = GameCanvas.toFixed(248);
        }
        if (posX < GameCanvas.toFixed(12)) {
            posX = GameCanvas.toFixed(12);
        }
        if (posX > GameCanvas.toFixed(224)) {
            posX = GameCanvas.toFixed(224);
        }
        System.out.println("m_posY " + GameCanvas.fromFixed(posY));
        System.out.println(" m_posX" + GameCanvas.fromFixed(posX));
        sprites[playerSpriteIndex].drawFrame(GameCanvas.graphics, playerFrame, GameCanvas.fromFixed(posX), GameCanvas.fromFixed(posY), 0);
    }

    private void setupGauge(int level, Sprite frameSprite, Sprite fillSprite, int baseFrame, int x, int y) {
        gaugeFrameSprite = frameSprite;
        gaugeFillSprite = fillSprite;
        this.gaugeBaseFrame = baseFrame;
        this.gaugeLevel = level;
        this.gaugeX = x;
        this.gaugeY = y;
    }

    /**
     * No upper or lower bound is applied, and the result is always true.
     */
    private boolean addGaugeLevel(int amount) {
        gaugeLevel += amount;
        return true;
    }

    /**
     * Draws frame 0 of the frame sprite, then the fill, then frame 1 over them, so the fill sits
     * between two layers. Level 1 uses baseFrame itself, and level 0 or below draws no fill.
     */
    private void drawGauge() {
        gaugeFrameSprite.drawFrame(GameCanvas.graphics, 0, gaugeX, gaugeY, 0);
        if (gaugeLevel > 0) {
            gaugeFillSprite.setPalette(0);
            gaugeFillSprite.drawFrame(GameCanvas.graphics, gaugeBaseFrame + gaugeLevel - 1, gaugeX, gaugeY, 0);
        }
        gaugeFrameSprite.drawFrame(GameCanvas.graphics, 1, gaugeX, gaugeY, 0);
    }

    private void releaseGauge() {
        gaugeFrameSprite = null;
        gaugeFillSprite = null;
    }

    private void initMarker() {
        markerSprite = sprites[8];
    }

    // notes holds (type, duration) pairs; a gap segment is inserted after each note
    private void initTrack(int[] notes) {
        bonusEntries = null;
        bonusSprites = null;
        // n ints describe n/2 notes; notes and gaps alternate with no trailing gap, giving n-1
        // segments. For example 3 notes (6 ints) give 10 ints: note, gap, note, gap, note.
        segments = new int[(notes.length << 1) - 2];
        // One result, bounce timer and cursor per note.
        noteResults = new byte[notes.length >> 1];
        noteBounce = new int[notes.length >> 1];
        noteCursors = new Cursor[notes.length >> 1];
        for (int index = 0; index < noteCursors.length; index++) {
            noteCursors[index] = new Cursor();
        }
        trackDuration = 0;
        boolean gap = false;
        int read = 0;
        for (int index = 0; index < segments.length; index += 2) {
            if (gap) {
                segments[index] = -1;
                // Every gap gets a fixed duration of 1000 time units.
                segments[index + 1] = 1000;
            } else {
                segments[index] = notes[read++];
                segments[index + 1] = notes[read++];
            }
            trackDuration += segments[index + 1];
            gap = !gap;
        }
        // 10000 time units map to 240 pixels; for example two gaps of 1000 plus three notes of
        // 2000 total 8000, which gives 192 pixels.
        trackPixelLength = trackDuration * 240 / 10000;
        scoredLength = 0;
        missTicks = 0;
        activeTicks = 0;
        int previous = 0;
        int elapsed = 0;
        // convert durations to pixel widths
        for (int index = 0; index < segments.length; index += 2) {
            // Each width comes from the rounded cumulative end minus the previous end, so widths
            // always add up to exactly trackPixelLength with no rounding drift. In the example
            // above the first end is 2000*192/8000 = 48.
            int end = (elapsed += segments[index + 1]) * trackPixelLength / trackDuration;
            segments[index + 1] = end - previous;
            if (segments[index] != -1) {
                // Only note pixels count here; getMissRate divides by this total.
                scoredLength += end - previous;
            }
            previous = end;
        }
        trackScroll = 0;
        hitTicks = 0;
        missRuns = new int[60];
        missRunIndex = 0;
        missLength = 0;
        // runClosed true means no miss run is open, so the first wrong pixel opens one.
        runClosed = true;
        for (int index = 0; index < missRuns.length; index++) {
            missRuns[index] = -1;
        }
        particles = new Cursor[6];
        for (int index = 0; index < particles.length; index++) {
            particles[index] = null;
        }
        particleIndex = 0;
        // Starting 375 below zero lets the first particle spawn once currentTime passes 375, given
        // the 750 gap that updateTrack checks.
        lastParticleTime = -375;
        lastTrackTime = 0;
        segmentStart = 0;
        currentSegmentStart = 0;
        segmentIndex = 0;
    }

    /**
     * Uses the same time-to-pixel scaling as initTrack and updateTrack; trackDuration must be
     * nonzero.
     */
    private int toTrackPixels(int time) {
        return time * trackPixelLength / trackDuration;
    }

    private void releaseTrack() {
        missRuns = null;
        segments = null;
        particles = null;
        bonusEntries = null;
        bonusSprites = null;
    }

    private void drawTrack() {
        GameCanvas.setColor(13421772);
        GameCanvas.fillRect(0, 222, 240, 10);
        GameCanvas.setColor(0);
        GameCanvas.drawRect(-2, 220, 243, 13);
        GameCanvas.setColor(16777215);
        GameCanvas.drawRect(-1, 221, 241, 11);
        // The track origin sits at the marker and shifts left by trackScroll, so a segment reaches
        // the marker when the scroll equals its start pixel.
        int segmentX = 170 - trackScroll;
        int[] noteXs = new int[segments.length];
        int noteCount = 0;
        for (int index = 0; index < segments.length; index += 2) {
            int left = segmentX;
            int width = segments[index + 1];
            segmentX += width;
            // Segments wholly left of the screen are skipped. The loop stops at the first one
            // starting past x 240, since all later segments lie further right.
            if (left + width >= 0) {
                if (left > 240) {
                    break;
                }
                int type = segments[index];
                int color = 13421772;
                switch (type) {
                    case 0:
                        color = 16774912;
                        break;
                    case 1:
                        color = 15771136;
                        break;
                    case 2:
                        color = 14942208;
                        break;
                    default:
                        break;
                }
                GameCanvas.setColor(color);
                GameCanvas.fillRect(left, 222, width, 10);
                // The part already past the marker is repainted in the light shade, ending one
                // pixel short of the marker.
                if (left < 170) {
                    setSegmentColor(segments[index], true);
                    GameCanvas.fillRect(left, 222, 170 - left - 1, 10);
                }
                // Notes sit at even segment positions, so their int index is a multiple of 4 and
                // index/4 is the note number.
                if (index % 4 == 0) {
                    int iconY = 0;
                    int spriteIndex = 0;
                    int frame = 0;
                    switch (noteResults[index / 4]) {
                        case 0:
                            spriteIndex = noteIcons[segments[index] << 1];
                            frame = noteIcons[(segments[index] << 1) + 1];
                            iconY = 222;
                            break;
                        case 1:
                            spriteIndex = noteIcons[6];
                            frame = noteIcons[7];
                            iconY = 224;
                            break;
                        case 2:
                            spriteIndex = noteIcons[8];
                            frame = noteIcons[9];
                            iconY = 224;
                            break;
                        default:
                            break;
                    }
                    int bounce = 0;
                    // Only hit and missed icons bounce. The timer is capped at 250, so the
                    // percentage passed to interpolate falls from 100 to 0 and then stays at 0.
                    if (frame == noteIcons[7] || frame == noteIcons[9]) {
                        noteBounce[index / 4] += GameCanvas.frameDelta;
                        if (noteBounce[index / 4] > 250) {
                            noteBounce[index / 4] = 250;
                        }
                        bounce = interpolate(0, 10, 100 - noteBounce[index / 4] * 100 / 250);
                    }
                    Sprite sprite = sprites[spriteIndex];
                    int height = sprite.getFrameHeight(frame);
                    sprites[24].drawFrame(GameCanvas.graphics, 9, left, 222, 0);
                    sprite.drawFrame(GameCanvas.graphics, frame, left - (noteIconWidth >> 1), iconY - bounce - height + 8, 0);
                    // Icon positions are kept so the bonus icons below can move out of their way.
                    noteXs[noteCount++] = left - (noteIconWidth >> 1);
                }
            }
        }
        // missed stretches: (start, length, type) triples, length -1 while still open
        for (int index = 0; index < missRuns.length; index += 3) {
            int start;
            if ((start = missRuns[index]) != -1) {
                int left = start + (170 - trackScroll);
                int width;
                // An open run is drawn up to the marker, so it grows as the track scrolls.
                if ((width = missRuns[index + 1]) == -1) {
                    width = 170 - left;
                }
                if (left + width >= 0) {
                    setSegmentColor(missRuns[index + 2], false);
                    GameCanvas.fillRect(left, 222, width, 10);
                }
            }
        }
        int trackLeft = 170 - trackScroll;
        for (int index = 0; index < particles.length; index++) {
            Cursor particle;
            if ((particle = particles[index]) != null) {
                int particleX = particle.x;
                int particleY = particle.y;
                if (particleX >= 0) {
                    // Particles store track-relative coordinates. They are moved to screen space
                    // only to draw and then put back, so update keeps working in track
                    // coordinates.
                    particle.setPosition(trackLeft + particleX, particleY + 222);
                    particle.draw();
                    particle.setPosition(particleX, particleY);
                }
            }
        }
        if (bonusEntries != null) {
            for (int index = 0; index < bonusEntries.length; index += 4) {
                int left = bonusEntries[index + 1] + (170 - trackScroll);
                int width = bonusEntries[index + 2];
                if (left + width >= 0) {
                    // blend cycles from 0 to 99 once every 1000 milliseconds, so the bonus colour
                    // pulses.
                    int blend = (int) (GameCanvas.currentTimeMillis() % 1000L) * 100 / 1000;
                    if (blend > 100) {
                        blend = 100;
                    }
                    GameCanvas.setColor(blend * 0 / 100 + 0 * (100 - blend) / 100 << 24
                            | blend * 0 / 100 + 255 * (100 - blend) / 100 << 16
                            | blend * 255 / 100 + 255 * (100 - blend) / 100 << 8 | blend * 0 / 100 + 255 * (100 - blend) / 100);
                    int bounce = 0;
                    // The bounce starts only after checkBonus sets the timer to 0, and it follows
                    // the same 250 cap as the note icons.
                    if (bonusEntries[index + 3] >= 0) {
                        bonusEntries[index + 3] += GameCanvas.frameDelta;
                        if (bonusEntries[index + 3] > 250) {
                            bonusEntries[index + 3] = 250;
                        }
                        bounce = interpolate(0, 10, 100 - bonusEntries[index + 3] * 100 / 250);
                    }
                    int entry = bonusEntries[index] << 1;
                    Sprite sprite = sprites[bonusSprites[entry]];
                    int frame = bonusSprites[entry + 1];
                    int halfWidth = sprite.getFrameWidth(frame) >> 1;
                    int frameWidth = sprite.getFrameWidth(frame);
                    int iconOffset = 9;
                    int iconX = left + (width >> 1) - halfWidth;
                    boolean fillSlot = true;
                    // lift the icon when it overlaps a note icon
                    for (int note = 0; note < noteCount; note++) {
                        if (GameCanvas.abs(iconX - noteXs[note]) <= halfWidth) {
                            iconOffset = -11;
                            fillSlot = false;
                            break;
                        }
                    }
                    // A lifted icon leaves its slot unfilled, so the note icon under it stays
                    // visible.
                    if (fillSlot) {
                        GameCanvas.fillRect(left, 222, width, 10);
                    }
                    sprite.drawFrame(GameCanvas.graphics, frame, left + (width >> 1) - halfWidth, 222 - bounce - sprite.getFrameHeight(frame) + iconOffset, 0);
                }
            }
        }
        // The marker is drawn last so it stays above everything on the track.
        GameCanvas.setColor(16777215);
        GameCanvas.fillRect(170, 219, 2, 16);
        GameCanvas.setColor(0);
        GameCanvas.drawRect(169, 218, 3, 18);
    }

    /**
     * The light shade is used for track already passed and the dark shade for miss runs. Any other
     * type falls back to the track background colour.
     */
    private static void setSegmentColor(int type, boolean light) {
        int color = 13421772;
        switch (type) {
            case 0:
                color = light ? 15328389 : 11643698;
                break;
            case 1:
                color = light ? 14926723 : 11174450;
                break;
            case 2:
                color = light ? 14451587 : 10629682;
                break;
            default:
                break;
        }
        GameCanvas.setColor(color);
    }

    /**
     * The index moves forward before writing, so missRunIndex always points at the newest run.
     * After 20 runs it wraps and overwrites the oldest; the first run goes to slot 3, and slot 0
     * is used only after a wrap.
     */
    private void openMissRun(int start, int type) {
        missRunIndex += 3;
        if (missRunIndex >= missRuns.length) {
            missRunIndex = 0;
        }
        missRuns[missRunIndex] = start;
        missRuns[missRunIndex + 1] = -1;
        missRuns[missRunIndex + 2] = type;
    }

    /**
     * Closes the newest run at the given pixel and adds its length to missLength.
     */
    private void closeMissRun(int end) {
        int length = end - missRuns[missRunIndex];
        missRuns[missRunIndex + 1] = length;
        missLength += length;
    }

    private void updateTrack(int time, int inputType) {
        // Starting one past the pixel reached last time means each track pixel is judged once. For
        // example, if the last time maps to 47 and the new time to 50, pixels 48, 49 and 50 are
        // processed.
        int from = this.lastTrackTime * trackPixelLength / trackDuration + 1;
        int to = time * trackPixelLength / trackDuration;
        trackScroll = to;
        for (int pixel = from; pixel <= to; pixel++) {
            int segmentType = -1;
            int segmentEnd = this.segmentStart;
            // Scanning resumes from the cached segmentIndex and segmentStart and moves past every
            // segment ending at or before the pixel. This keeps each call's cost near the number
            // of new pixels.
            for (int index = this.segmentIndex; index < segments.length; index += 2) {
                segmentEnd += segments[index + 1];
                if (pixel < segmentEnd) {
                    segmentType = segments[index];
                    break;
                }
                this.segmentIndex = index + 2;
                this.segmentStart = segmentEnd;
                currentSegmentStart = this.segmentStart;
            }
            boolean nearNote = false;
            // The window is measured from the marker position `to`, not from the pixel, and opens
            // only within noteIconWidth after the current segment's start.
            if (to - currentSegmentStart > 0 && to - currentSegmentStart < noteIconWidth) {
                nearNote = true;
            }
            // For a gap, segmentIndex/4 rounds down to the note before it, so once the window has
            // passed, a note not hit is marked missed.
            if (to - currentSegmentStart > noteIconWidth && noteResults[this.segmentIndex / 4] != 1) {
                noteResults[this.segmentIndex / 4] = 2;
            }
            boolean matching = segmentType == inputType;
            for (int index = 0; index < particles.length; index++) {
                if (particles[index] != null) {
                    particles[index].update(1);
                }
            }
            // At most one particle spawns per call, because lastParticleTime is set to
            // currentTime, which does not change inside the loop. It also needs a 750 gap since
            // the last spawn, and a full ring of 6 overwrites the oldest particle.
            if (currentTime - lastParticleTime > 750) {
                if (segmentType != -1) {
                    int offsetY = GameCanvas.random(0, 10);
                    if (++particleIndex >= particles.length) {
                        particleIndex = 0;
                    }
                    Sprite sprite = matching ? sprites[29] : sprites[27];
                    particles[particleIndex] = new Cursor(sprite, 0, 0);
                    particles[particleIndex].setAnimation(0, 1);
                    particles[particleIndex].setPosition(pixel, offsetY);
                }
                lastParticleTime = currentTime;
            }
            // A gap ends any open miss run. recoverCount counts recoveries since the last miss,
            // and the third or later recovery plays effect 22 instead of 23.
            if (segmentType == -1) {
                if (!runClosed) {
                    closeMissRun(pixel);
                    runClosed = true;
                    recoverCount++;
                    if (recoverCount > 2) {
                        playEffect(22, 500);
                    } else {
                        playEffect(23, 500);
                    }
                    spawnEffectAt(GameCanvas.fromFixed(posX), GameCanvas.fromFixed(posY));
                }
            } else {
                if (segmentType == inputType) {
                    hitTicks++;
                    if (!runClosed) {
                        closeMissRun(pixel);
                        runClosed = true;
                        recoverCount++;
                        if (recoverCount > 2) {
                            playEffect(22, 500);
                        } else {
                            playEffect(23, 500);
                        }
                        spawnEffectAt(GameCanvas.fromFixed(posX), GameCanvas.fromFixed(posY));
                    }
                } else {
                    // The first wrong pixel opens a run, plays effect 21 and resets recoverCount.
                    if (runClosed) {
                        openMissRun(pixel, segmentType);
                        runClosed = false;
                        playEffect(21, 500);
                        spawnEffectAt(GameCanvas.fromFixed(posX), GameCanvas.fromFixed(posY));
                        recoverCount = 0;
                    } else if (segmentType != missRuns[missRunIndex + 2]) {
                        closeMissRun(pixel);
                        openMissRun(pixel, segmentType);
                    }
                    missTicks++;
                }
                // Counts every note pixel, hit or not; this is the accuracy denominator.
                activeTicks++;
                // Results are set only inside the near-note window, and a hit is never turned back
                // into a miss.
                if (nearNote) {
                    if (segmentType == inputType) {
                        noteResults[this.segmentIndex / 4] = 1;
                    } else if (noteResults[this.segmentIndex / 4] != 1) {
                        noteResults[this.segmentIndex / 4] = 2;
                    }
                }
            }
        }
        // Stored so the next call starts one pixel past this time.
        this.lastTrackTime = time;
    }

    /**
     * Maps accuracy to 2 at 90 or above, 1 at 70 or above, 0 at 50 or above, and -1 otherwise; for
     * example 75 gives 1.
     */
    private int getRating() {
        int accuracy;
        if ((accuracy = getAccuracy()) >= 90) {
            return 2;
        }
        if (accuracy >= 70) {
            return 1;
        }
        if (accuracy >= 50) {
            return 0;
        }
        return -1;
    }

    /**
     * Type 1 levels score per note and per bonus, so notes still at 0 count as not missed, and
     * bonusEntries must be set. For example, 10 notes with 2 missed, 3 bonus entries and 2 bonus
     * hits give (2+8)*100/13 = 76. Other levels use the share of note pixels hit, and 100 when no
     * note pixel has passed yet.
     */
    private int getAccuracy() {
        if (levelType(levelIndex) == 1) {
            int missed = 0;
            for (int index = 0; index < noteResults.length; index++) {
                if (noteResults[index] == 2) {
                    missed++;
                }
            }
            // Caps bonusHits at the number of bonus entries so accuracy cannot pass 100.
            bonusHits = bonusHits > bonusEntries.length / 4 ? bonusEntries.length / 4 : bonusHits;
            return (bonusHits + noteResults.length - missed) * 100 / (noteResults.length + bonusEntries.length / 4);
        }
        if (activeTicks == 0) {
            return 100;
        }
        return hitTicks * 100 / activeTicks;
    }

    /**
     * Type 1 levels give missed notes over notes plus bonuses, so the example above gives 2*100/13
     * = 15. Other levels give missed pixels over all note pixels from initTrack.
     */
    private int getMissRate() {
        if (levelType(levelIndex) == 1) {
            int missed = 0;
            for (int index = 0; index < noteResults.length; index++) {
                if (noteResults[index] == 2) {
                    missed++;
                }
            }
            return missed * 100 / (noteResults.length + bonusEntries.length / 4);
        }
        return missTicks * 100 / scoredLength;
    }

    /**
     * Only the first entry whose span holds the current scroll is checked. The result is whether
     * its type matches, and a match starts its bounce timer once.
     */
    private boolean checkBonus(int type) {
        for (int index = 0; index < bonusEntries.length; index += 4) {
            int start = bonusEntries[index + 1];
            int width = bonusEntries[index + 2];
            if (trackScroll >= start && trackScroll <= start + width) {
                if (type == bonusEntries[index]) {
                    if (bonusEntries[index + 3] < 0) {
                        bonusEntries[index + 3] = 0;
                    }
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Every slot starts in state -1 with its own animation. With 32 or more slots the first ring
     * holds 24 and the rest go to the second ring; otherwise the second ring holds the last 8, so
     * 20 slots give 12 and 8. Each ring divides a full turn, converted through toFixed, evenly
     * among its slots. ringBoundary of -1 makes findSlot return -1 until it is set.
     */
    private void initRing(int count, int spriteIndex, int offsetX, int offsetY) {
        ringSprite = sprites[spriteIndex];
        ringSlots = new int[count << 1];
        ringAnimations = new int[count];
        for (int index = 0; index < ringAnimations.length; index++) {
            ringSlots[index << 1] = -1;
            ringAnimations[index] = createAnimation(0, 0, spriteIndex, -1, 0, 1);
        }
        ringOuterWidth = 44;
        ringOuterHeight = 28;
        ringInnerWidth = 22;
        ringInnerHeight = 14;
        ringRotation = 0;
        if (count >= 32) {
            firstRingCount = 24;
            secondRingCount = count - 24;
        } else {
            firstRingCount = count - 8;
            secondRingCount = 8;
        }
        firstRingStep = GameCanvas.toFixed(360) / firstRingCount;
        secondRingStep = GameCanvas.toFixed(360) / secondRingCount;
        ringBoundary = -1;
    }

    /**
     * Each animation handle is released before the array is dropped.
     */
    private void releaseRing() {
        ringSprite = null;
        ringSlots = null;
        if (ringAnimations != null) {
            for (int index = 0; index < ringAnimations.length; index++) {
                releaseAnimation(ringAnimations[index]);
            }
        }
        ringAnimations = null;
    }

    /**
     * Second-ring angles are offset by one full turn so they never share a value with the first
     * ring.
     */
    private int slotAngle(int index) {
        if (index < firstRingCount) {
            return index * firstRingStep;
        }
        return (index - firstRingCount) * secondRingStep + GameCanvas.toFixed(360);
    }

    /**
     * Builds the ring on first use from ringSlotCount with sprite 5, then puts every slot and its
     * animation into state 3.
     */
    private void resetRing(int mode) {
        if (ringAnimations == null) {
            initRing(ringSlotCount, 5, 66, 42);
        }
        for (int index = 0; index < ringAnimations.length; index++) {
            ringSlots[index << 1] = 3;
            setAnimationState(ringAnimations[index], 3);
        }
    }

    /**
     * Keeps the slot array and its animation in the same state.
     */
    private void setSlotState(int index, int state) {
        ringSlots[index << 1] = state;
        setAnimationState(ringAnimations[index], state);
    }

    // nearest slot within 5 degrees of the angle, or -1
    private int findSlot(int angle, boolean firstRing) {
        // The first ring covers slots from 0 up to ringBoundary and the second from ringBoundary
        // to the end. The first slot whose angle is at or past the target is found, then compared
        // with the slot before it. If that is the range's first slot, the candidates become the
        // range's last slot and slot 0. Ties go to the later candidate.
        int from;
        int to;
        if (firstRing) {
            from = 0;
            to = this.ringBoundary;
        } else {
            angle += 360;
            from = this.ringBoundary;
            to = ringSlots.length >> 1;
        }
        if (this.ringBoundary == -1) {
            return -1;
        }
        int found = from;
        for (int index = from << 1; index < to << 1; index += 2) {
            if (angle <= ringSlots[index + 1]) {
                found = index >> 1;
                break;
            }
        }
        int before;
        int after;
        if (found == from) {
            before = to - 1;
            after = 0;
        } else {
            before = found - 1;
            after = found;
        }
        int distanceBefore = GameCanvas.abs(angle - ringSlots[(before << 1) + 1]);
        int distanceAfter = GameCanvas.abs(ringSlots[(after << 1) + 1] - angle);
        if (distanceBefore < distanceAfter) {
            if (distanceBefore <= 5) {
                return before;
            }
            return -1;
        }
        if (distanceAfter <= 5) {
            return after;
        }
        return -1;
    }

    /**
     * Type 2 levels always draw fixedFrame. Otherwise the frame is frameBase plus value/22, capped
     * at 15, so value 100 gives step 4 and value 400 gives step 15.
     */
    private void drawRingSlot(int value, int x, int y, int palette) {
        ringSprite.setPalette(palette);
        if (levelType(levelIndex) == 2) {
            ringSprite.drawFrameTransformed(GameCanvas.graphics, fixedFrame, x, y, 0, 0, 0);
            return;
        }
        int step;
        if ((step = value / 22) > 15) {
            step = 15;
        }
        ringSprite.drawFrameTransformed(GameCanvas.graphics, frameBase + step, x, y, 0, 0, 0);
    }

    // five images tinted from one colour towards the other
    private void buildFadeImages(int fromColor, int toColor, int fadeId, int firstIndex, int width, int height) {
        int[] from = new int[4];
        int[] to = new int[4];
        splitColor(from, fromColor);
        splitColor(to, toColor);
        for (int step = 0; step < 5; step++) {
            // ratio is step/5 in fixed point, so step 0 reproduces fromColor and step 4 reaches
            // four fifths of the way; toColor itself is never produced. The top byte is ignored,
            // and every image gets 127 from createTintedImage.
            int ratio = GameCanvas.toFixed(step) / 5;
            int color = GameCanvas.fromFixed((to[1] - from[1]) * ratio) + from[1] << 16 | GameCanvas.fromFixed((to[2] - from[2]) * ratio) + from[2] << 8
                    | GameCanvas.fromFixed((to[3] - from[3]) * ratio) + from[3];
            // fadeImages must already hold at least firstIndex+5 slots.
            fadeImages[firstIndex + step] = createTintedImage(width, height, color, 127);
        }
    }

    /**
     * The flash lasts a 1000 timer from the current time, with five steps per unit of strength.
     */
    private void startFlash(int strength, int unused) {
        flashTimer = 1000;
        flashStart = currentTime;
        flashSteps = strength * 5;
    }

    /**
     * Splits the colour into its four bytes, from the highest (index 0) to the lowest (index 3).
     */
    private static void splitColor(int[] channels, int color) {
        channels[0] = 0xff & color >> 24;
        channels[1] = 0xff & color >> 16;
        channels[2] = 0xff & color >> 8;
        channels[3] = 0xff & color;
    }

    /**
     * Returns a multiple of `multiple` ahead of the current step count; stepDuration must be
     * nonzero. For example, elapsedTime 2500 and stepDuration 1000 give step 3. With multiple 4,
     * that becomes 5 and rounds up to 8. With multiple 3, it becomes 4 and rounds up to 6.
     */
    private int nextAlignedStep(int multiple) {
        if (multiple <= 0) {
            return 0;
        }
        if (multiple == 1) {
            return 1;
        }
        int step;
        if ((step = elapsedTime / stepDuration + 1) % multiple != 0) {
            step += 2;
        } else {
            step++;
        }
        int groups = step / multiple;
        if (step % multiple != 0) {
            groups++;
        }
        return groups * multiple;
    }
}
