/**
 * Runs a hold-to-charge session, a scene of moving entities and the loading of level settings into
 * fields. In the charge session, a held key or auto mode raises a tension value, and tension above
 * a threshold fills a 400-point energy bar. Entities are linked records in one int array: they
 * accelerate, bounce inside a clip rectangle, and a cursor can lock onto one of them. initSession
 * must run before runFrame and renderScene, because it creates the HUD players and the intro
 * segments. runFrame first moves each intro entry into place, one at a time, and only then reads
 * input. renderScene draws from the tension bands and energy that runFrame leaves behind.
 */
public final class GameController extends ResourceLoader
{
  private int[] directionCodes = { 2, 1, 3, 7, 8, 9, 57, 10, 11, -1, -1 };
  private int[] cellValues;
  private int frameCount;
  private int colCount;
  private int bakeCount;
  private int[] rowCells;
  private int[] cellRows;
  private int lives;
  private int columnIndex2;
  private static int[] levelData2;
  private static int frameCounter = 0;
  private int phase;
  private int levelIndex;
  private SoundScript smallFont;
  private static int labelWidth;
  private int arrowGap;
  private boolean isPaused;
  private int pendingCount;
  private int cursorX;
  private int currentY;
  private int currentX;
  private int currentZ;
  private int missCount;
  private long lastFrameTime;
  private long lastSpawnTime2;
  private int[] currentLevels;
  private int[] itemValues;
  private boolean hasBonus2;
  private boolean bonusActive2;
  private boolean autoMode;
  private boolean gameOver2;
  private boolean dirty3;
  private boolean bonusUnlocked;
  private int scoreTotal;
  private static int[] unitTable;
  private int[] markerIds;
  private int difficulty;
  private int cursorX2;
  private int cursorY;
  private int[] columnCells;
  private boolean alive;
  private boolean dirtyFlag;
  private boolean debugOverlay;
  private int overlayMode;
  private SoundScript bannerSprite;
  private SoundPlayer[] enemyTypes;
  private int rowCount3;
  private int headIndex;
  private int pointerIcon;
  /**
   * Holds -1 when no entity has the cursor; otherwise it keeps the id of the entity that
   * findHitTarget has locked on.
   */
  private int focusId;
  private int clipLeft;
  private int clipRight;
  private int clipTop;
  private int clipBottom;
  private int extraOffset;
  private int baseOffset;
  private boolean adjustOnly;
  private int reverseOffset;
  private int[] paletteA;
  // Entity records: id at offset 0, x/y at 3/4, velocity at 5/6, acceleration at 7/8, next record at 9.
  private int[] entityData;
  private SoundScript spriteRenderer;
  private SoundPlayer[] rowLayers;
  private SoundPlayer[] columnLayers;
  private SoundPlayer[] entityLayers;
  private int currentSegment;
  // Five ints per segment: entry id, current x, current y, target x, target y.
  private int[] segmentData;
  /**
   * Stays false while intro entries are still moving into place; runFrame ignores input until this
   * turns true.
   */
  private boolean segmentsDone;
  /**
   * Set when the last intro entry lands. The next charge frame removes those entries and clears
   * it; until then renderScene draws the prompt.
   */
  private boolean pendingReset;
  private boolean buttonHeld;
  private SoundPlayer meterLayer;
  private SoundPlayer speedLayer;
  private SoundPlayer shieldLayer;
  private SoundPlayer chargeLayer;
  private SoundPlayer powerLayer;
  private SoundScript hudSprite;
  /**
   * Charge progress out of 400. runFrame ends the session when this equals exactly 400, and
   * renderScene scales it to the bar height and the percentage.
   */
  private int energy;
  /**
   * Runs from 0 to 45. It rises by one per frame while charging and falls by one otherwise.
   */
  private int tension;
  /**
   * Set to -1 for no meter animation, or 0 to 2, from the tension bands in runFrame.
   */
  private int tensionLevel;
  private int tensionStep;
  private int warningThreshold;
  private int progressRate;
  private int dangerOffset;
  private int flipIndex;
  private int entityCount;
  private int selectedIndex;
  private int baseRate;
  private int barMode;
  private int goalScore;
  private int initialLives;
  private int bonusLimit;
  private int startDelay;
  private int spawnWeight;
  private int stageCount;
  private int paletteSize;
  private int rowOffset;
  private int columnOffset;
  private int frameRate;
  private int speedScale;
  private int spriteSheetIndex;
  private int meterValue;
  private int baseValue;
  private int prevValue;
  private int segmentStart;
  private int segmentEnd;
  private int minBound;
  private int maxBound;
  private int startFrame;
  private int endFrame;
  private int finalFrame;
  private int bossFrame;
  private int bossStep;
  private int bossDelay;
  private int[] endTableA;
  private int[] endTableB;
  private int activeSequence;
  private int comboCount3;
  private int offsetDelta;
  private int pulseDir;
  private int barBaseY;
  private int stepSize;
  private int barOffsetX;
  private int barOffsetY;
  private int barTop;
  private int groundY;
  private int ceilingY;
  private int scrollX2;
  private int scrollY2;
  private int scrollDx;
  private int scrollDy;
  private int timeLeft;
  private boolean finished;
  private boolean bonusActive;
  private boolean firstRun;
  private SoundScript endBackground;
  private int gemFrame;
  private SoundPlayer endOverlayA;
  private SoundPlayer endOverlayB;
  private int maxHealth;
  private int meterThreshold;
  private int ballDx;
  private int multiplier;
  private int bonusCount;
  private int screenWidth;
  private int screenHeight2;
  private static SoundScript[] sprites;
  private boolean soundEnabled;

  /**
   * Adds 50 for each paletteA entry equal to 0 and 100 for each entry equal to 1; other values add
   * nothing. For example, {0,1,1,2} with rowCount3 of 4 gives 250 / 4 = 62.
   */
  private int rewardAverage()
  {
    int total = rowCount3;
    int sum = 0;

    for (int k = 0; k < paletteA.length; k++) {
      switch (paletteA[k]) {
      case 0:
        sum += 50;
        break;
      case 1:
        sum += 100;
      }

    }

    int average;
    // Integer division truncates, and a rowCount3 of zero throws ArithmeticException.
    return average = sum / total;
  }

  /**
   * Walks the entity list and returns the id of the first entity within reach of the cursor that
   * is not blocked by another focused entity. Returns -1 and resets the pointer icon when no
   * entity qualifies.
   */
  private int findHitTarget()
  {
    for (int node = headIndex; node != -1; node = entityData[(node + 9)]) {
      int id = entityData[node];
      int tx = entityData[(node + 3)];
      int ty = entityData[(node + 4)];
      // Reach is 7 in the same fixed-point units as the stored positions, so the check compares
      // fixed values directly.
      int reach = ResourceLoader.toFixed(7);

      int reachY = 0;
      // In level mode 5, the vertical reach is twice the horizontal one.
      if (getLevelMode(levelIndex) == 5)
        reachY = reach << 1;
      else {
        reachY = reach;
      }

      if ((ResourceLoader.abs(tx - cursorX2) >= reach) || 
        (ResourceLoader.abs(ty - cursorY) >= reachY)) {
        // An out-of-reach entity gives up focus only if it was the focused one, so focus on
        // another entity survives the loop.
        if (focusId == id) {
          focusId = -1;
        }
        pointerIcon = 2;
        extraOffset = 0;
      } else {
        // While a different entity holds focus, this entity is skipped even though it is in reach.
        if ((focusId != -1) && 
          (focusId != id)) {
          continue;
        }

        focusId = id;
        // Snapping the cursor onto the target keeps the same entity in reach on later calls, as
        // long as it moves less than reach per call.
        cursorX2 = tx;
        cursorY = ty;
        extraOffset = 6;
        // Swaps between icon 2 and icon 5 every four ticks, so the locked pointer blinks.
        if ((ResourceLoader.frameTick >> 2) % 2 == 1) {
          pointerIcon = 2;
        }
        else {
          pointerIcon = 5;
        }

        return id;
      }
    }
    pointerIcon = 2;
    return -1;
  }

  /**
   * Assumes rowLayers holds at least rowCount3 players.
   */
  private void updateRowLayers()
  {
    for (int i = 0; i < rowCount3; i++)
      rowLayers[i].advance(1);
  }

  private void updateAllLayers()
  {
    // Reseeds from the clock on every call, so the random positions below depend on call timing.
    ResourceLoader.seedRandom(ResourceLoader.currentTime());

    for (int i = 0; i < columnLayers.length; i++) {
      columnLayers[i].advance(1);
      if (columnLayers[i].isFinished()) {
        int x = ResourceLoader.randomBetween(clipLeft, clipRight);
        int y = ResourceLoader.randomBetween(clipTop, clipBottom);
        // Layer 0 restarts as soon as it finishes. Each later layer restarts only when the layer
        // before it shows frame 3, which staggers the layers.
        if (i == 0) {
          columnLayers[i].setTrack(1, 1);
        }
        else if (columnLayers[(i - 1)].getFrameIndex() == 3)
        {
          columnLayers[i].setTrack(1, 1);
        }

        // The finished layer moves to a random point in the clip rectangle even when its track was
        // not restarted.
        columnLayers[i].setPosition(x, y);
      }
    }

    for (int i = 0; i < rowCount3; i++)
      entityLayers[i].advance(1);
  }

  private void updateEntities()
  {
    // Level mode 4 neither moves nor draws entities here.
    if (getLevelMode(levelIndex) == 4) {
      return;
    }
    for (int node = headIndex; node != -1; node = entityData[(node + 9)]) {
      int id = entityData[node];
      int sx = ResourceLoader.fromFixed(entityData[(node + 3)]);
      int sy = ResourceLoader.fromFixed(entityData[(node + 4)]);
      // Converts the fixed-point position to pixels and draws it two pixels lower.
      entityLayers[id].setPosition(sx, sy + 2);

      // In level mode 5, entities only have their layers placed; they never move.
      if (getLevelMode(levelIndex) != 5) {
        int offset = 0;

        // findHitTarget runs once per entity, and every call can change focusId, the cursor and
        // extraOffset.
        if (findHitTarget() == id) {
          // For example, with baseOffset 10 and id 2, the hovered frame is 10 + 2 + 6 = 18 and the
          // normal frame is 12. adjustOnly replaces both with fixed frames.
          offset = adjustOnly ? reverseOffset : baseOffset + id + extraOffset;
        }
        else
        {
          offset = adjustOnly ? baseOffset : baseOffset + id;
        }

        int[] box = new int[4];
        int bx = ResourceLoader.fromFixed(entityData[(node + 3)]);
        int by = ResourceLoader.fromFixed(entityData[(node + 4)]);
        // Measures the frame that will be drawn, so the bounce test uses the sprite's real extent
        // at its current position.
        spriteRenderer.getFrameBounds(box, offset, bx, by, 0);
        int left = box[0];
        int top = box[1];
        int right = box[2];
        int bottom = box[3];

        // Bounce off the clip rectangle.
        if ((left < clipLeft) || (right > clipRight)) {
          // Crossing the left or right edge stops horizontal velocity and reverses the
          // acceleration. Speed then builds back up in the opposite direction.
          entityData[(node + 5)] = 0;
          entityData[(node + 7)] = (-entityData[(node + 7)]);
        }

        if ((top < clipTop) || (bottom > clipBottom)) {
          entityData[(node + 6)] = 0;
          entityData[(node + 8)] = (-entityData[(node + 8)]);
        }

        int dx = entityData[(node + 7)];
        int dy = entityData[(node + 8)];

        // Acceleration feeds velocity, which then feeds position, all in fixed-point units.
        entityData[(node + 5)] += dx;
        entityData[(node + 6)] += dy;

        // Velocity is capped at ±64 per frame. For example, 60 plus an acceleration of 8 becomes
        // 64, not 68.
        if (entityData[(node + 5)] >= 64)
          entityData[(node + 5)] = 64;
        if (entityData[(node + 5)] <= -64) {
          entityData[(node + 5)] = -64;
        }
        if (entityData[(node + 6)] >= 64) {
          entityData[(node + 6)] = 64;
        }
        if (entityData[(node + 6)] <= -64) {
          entityData[(node + 6)] = -64;
        }

        int vx = entityData[(node + 5)];
        int vy = entityData[(node + 6)];

        entityData[(node + 3)] += vx;
        entityData[(node + 4)] += vy;
      }
    }
  }

  private int entityField(int index)
  {
    return entityData[index]; }

  /**
   * index is a record start; returns the record's y coordinate in pixels.
   */
  private int entityValue(int index) {
    return ResourceLoader.fromFixed(entityData[(index + 4)]);
  }

  /**
   * Leaves slots 5 to 8 untouched, so a reused record keeps its old velocity and acceleration
   * until they are written.
   */
  private void initUnit(int index) {
    entityData[index] = -1;
    entityData[(index + 3)] = 0;
    entityData[(index + 4)] = 0;
    entityData[(index + 9)] = -1;
  }

  /**
   * Linear search from headIndex. It returns the first record with a matching id, or -1.
   */
  private int findUnitRecord(int id) {
    for (int node = headIndex; node != -1; node = entityData[(node + 9)])
      if (entityData[node] == id)
        return node;
    return -1;
  }

  /**
   * Resets the charge state, builds five HUD players at the same spot, and loads this difficulty's
   * thresholds. It then prepares the intro segments that runFrame moves into place.
   */
  private void initSession()
  {
    initHud(0, 0, -1);
    energy = 0;
    tension = 0;

    hudSprite = sprites[getLevelValue(5)];
    hudSprite.setVariant(getLevelValue(6));

    meterLayer = new SoundPlayer(hudSprite, 88, 93);
    speedLayer = new SoundPlayer(hudSprite, 88, 93);
    shieldLayer = new SoundPlayer(hudSprite, 88, 93);
    chargeLayer = new SoundPlayer(hudSprite, 88, 93);
    powerLayer = new SoundPlayer(hudSprite, 88, 93);

    // Table lookups keyed by difficulty: the tension needed to charge, the offset of the danger
    // marker and the energy added per frame.
    warningThreshold = readByte(440, difficulty, 0);
    dangerOffset = readByte(430, difficulty, 0);
    progressRate = readByte(425, difficulty, 0);

    // The table value is multiplied by 1000 before the timer starts.
    startTimer(readByte(435, difficulty, 0) * 1000);
    setDefaultPanel();

    int count = getLevelValue(3);
    int firstIndex = getLevelValue(4);

    // With no intro entries, runFrame goes straight to input handling.
    if (count <= 0) {
      segmentsDone = true;
      currentSegment = -1;
      segmentData = null;
    } else {
      segmentsDone = false;
      currentSegment = 0;
      segmentData = new int[count * 5];

      int[] box = new int[4];
      for (int i = 0; i < count; i++) {
        int id = findEntry(firstIndex + i);
        int type = getEntryType(id);
        int x = getEntryX(id);
        int y = getEntryY(id);
        int img = getEntryImage(id);

        SoundScript sprite = sprites[type];
        sprite.getFrameBounds(box, img, 0, 0, 0);

        // x starts at its target, so only y moves. y starts at toFixed of minus the bottom bound
        // of the entry's frame drawn at the origin.
        int sy = x;
        int rx = ResourceLoader.toFixed(0 - box[3]);

        int base = i * 5;
        segmentData[base] = id;
        segmentData[(base + 1)] = sy;
        segmentData[(base + 2)] = rx;
        segmentData[(base + 3)] = x;
        segmentData[(base + 4)] = y;

        // Entries are placed at their start positions at once, so the first frame already shows
        // them there.
        setEntryX(id, sy);
        setEntryY(id, rx);
      }
    }

    // Starts the clock for the two-second prompt checks in runFrame.
    lastFrameTime = ResourceLoader.currentTime();
  }

  /**
   * Plays one frame. It returns true when the timer ends or energy reaches 400, and false
   * otherwise. Until every intro entry has landed, it moves only those entries and returns false.
   */
  private boolean runFrame()
  {
    if (!segmentsDone) {
      int base = currentSegment * 5;

      int sy = segmentData[(base + 1)];
      int rx = segmentData[(base + 2)];

      int ex = segmentData[(base + 3)];
      int ey = segmentData[(base + 4)];
      int dist;
      // While the vertical gap exceeds 512, the entry steps toward its target; once the gap is 512
      // or less, it snaps there and the next segment begins.
      if ((dist = ResourceLoader.abs(ey - rx)) > 512)
      {
        int nx = approach(sy, ex, 70);
        int ny = approach(rx, ey, 70);

        segmentData[(base + 1)] = nx;
        segmentData[(base + 2)] = ny;

        int id = segmentData[base];
        setEntryX(id, nx);
        setEntryY(id, ny);

        if (currentSegment * 5 >= segmentData.length) {
          segmentsDone = true;
          pendingReset = true;
        } else {
          overlayMode = 1;
        }
      } else {
        sy = ex;
        rx = ey;

        segmentData[(base + 1)] = sy;
        segmentData[(base + 2)] = rx;

        int id = segmentData[base];
        setEntryX(id, sy);
        setEntryY(id, rx);

        currentSegment += 1;

        // After the last segment lands, pendingReset is set so that the first charge removes the
        // intro entries.
        if (currentSegment * 5 >= segmentData.length) {
          segmentsDone = true;
          pendingReset = true;
        } else {
          overlayMode = 1;
        }
      }

      return false;
    }

    // The charge prompt animates every frame, but it is drawn only while pendingReset is set.
    chargeLayer.setTrack(13, 4);
    chargeLayer.advance(1);

    if (isTimerDone()) {
      return true;
    }

    boolean active = false;

    if (autoMode)
    {
      // Only a scoreTotal of exactly 150 sets bonusUnlocked.
      if (scoreTotal == 150) {
        bonusUnlocked = true;
      }

      // Auto mode rises below 35 and falls at 35, so tension swings between 34 and 35.
      if ((tension < 35) && (tension < 45)) {
        if (tension < 45) {
          tension += 1;
        }

        active = true;

        if (pendingReset)
        {
          int count = getLevelValue(3);
          int firstIndex = getLevelValue(4);

          for (int i = 0; i < count; i++) {
            removeEntry(findEntry(firstIndex + i));
          }
          pendingReset = false;
        }

        if (tension > 40);
      }
      else
      {
        if (tension > 0) {
          tension -= 1;
        }

        if (tension != 0) {
          active = true;
        }
      }
    }
    else if ((ResourceLoader.isKeyPressed(5)) || (ResourceLoader.isKeyPressed(11))) {
      // A held key vibrates for 100; releasing it passes 0 below.
      if (soundEnabled) {
        ResourceLoader.vibrate(100);
      }
      buttonHeld = true;

      // Tension is capped at 45.
      if (tension < 45) {
        tension += 1;
      }

      active = true;

      if (pendingReset)
      {
        int count = getLevelValue(3);
        int firstIndex = getLevelValue(4);

        for (int i = 0; i < count; i++) {
          removeEntry(findEntry(firstIndex + i));
        }
        pendingReset = false;
      }

      if (tension > 40);
    }
    else
    {
      if (soundEnabled) {
        ResourceLoader.vibrate(0);
      }

      buttonHeld = false;

      // After release, tension falls by one per frame. The frame counts as active until it reaches
      // zero, so the animations can settle.
      if (tension > 0) {
        tension -= 1;
      }

      if (tension != 0) {
        active = true;
      }

    }

    // Energy grows only while tension is above warningThreshold.
    if ((tension > warningThreshold) && (energy < 400))
    {
      energy += progressRate;

      // Every two seconds of charging, a message appears: message 18 if tension is above 40,
      // otherwise 23. After more than two such low-tension messages in a row, it is message 22.
      if (ResourceLoader.currentTime() - lastFrameTime > 2000L)
      {
        if (tension > 40) {
          showMessage(18, 500);

          selectTarget(screenWidth >> 2, screenHeight2 >> 1);
          missCount = 0;

          lastFrameTime = ResourceLoader.currentTime();
          lastSpawnTime2 = ResourceLoader.currentTime();
        }
        else {
          missCount += 1;

          if (missCount > 2)
            showMessage(22, 500);
          else {
            showMessage(23, 500);
          }
          selectTarget(screenWidth >> 2, screenHeight2 >> 1);

          lastFrameTime = ResourceLoader.currentTime();
          lastSpawnTime2 = ResourceLoader.currentTime();
        }

      }

    }
    else if ((ResourceLoader.currentTime() - lastFrameTime > 2000L) && 
      (ResourceLoader.currentTime() - lastSpawnTime2 > 3000L)) {
      // While not charging, message 24 repeats every two seconds, once three seconds have passed
      // since the last charging message; lastSpawnTime2 is not reset here.
      showMessage(24, 500);

      selectTarget(screenWidth >> 2, screenHeight2 >> 1);
      missCount = 0;

      lastFrameTime = ResourceLoader.currentTime();
    }

    // This is checked before the drain below, so reaching 400 ends the session at once.
    if (energy == 400) {
      return true;
    }

    tensionLevel = -1;
    tensionStep = 0;

    // Bands run from the top: 41–45 gives step 8 and drains 2 energy per frame; 36–40 gives 7; and
    // so on down to 6–10, which gives 1. For example, tension 33 gives level 1, step 6.
    if (tension > 40) {
      tensionLevel = 2;
      tensionStep = 8;

      if (energy > 1)
        energy -= 2;
    }
    else if (tension > 35) {
      tensionLevel = 2;
      tensionStep = 7;
    }
    else if (tension > 30) {
      tensionLevel = 1;
      tensionStep = 6;
    }
    else if (tension > 25) {
      tensionLevel = 1;
      tensionStep = 5;
    }
    else if (tension > 20) {
      tensionLevel = 1;
      tensionStep = 4;
    }
    else if (tension > 15) {
      tensionLevel = 0;
      tensionStep = 3;
    }
    else if (tension > 10) {
      tensionLevel = 0;
      tensionStep = 2;
    }
    else if (tension > 5) {
      tensionStep = 1;
    }

    // Once activity stops, a started animation keeps playing until it finishes.
    if ((active) || (!meterLayer.isFinished()))
    {
      if (tensionLevel >= 0) {
        meterLayer.setTrack(1 + tensionLevel, 1);
        meterLayer.advance(1);
      }

    }

    // Step 0 plays the idle track, but only after the intro entries have been removed.
    if ((tensionStep == 0) && (!pendingReset)) {
      speedLayer.setTrack(4, 4);
      speedLayer.advance(1);
    }
    else if ((active) || (!speedLayer.isFinished())) {
      // Level mode 1 uses a different range of speed tracks.
      if (getLevelMode(levelIndex) == 1) {
        speedLayer.setTrack(15 + tensionStep, 1);
      }
      else {
        speedLayer.setTrack(4 + tensionStep, 1);
      }
      speedLayer.advance(1);
    }

    if ((active) || (!shieldLayer.isFinished()))
    {
      shieldLayer.setTrack(0, 4);
      shieldLayer.advance(1);
    }

    // The power animation advances only at the top band.
    if (tensionStep == 8) {
      powerLayer.setTrack(14, 2);
      powerLayer.advance(1);
    }
    return false;
  }

  /**
   * Draws the charge screen: labels, HUD frames and players, the prompts, and after the intro the
   * vertical energy bar with its percentage.
   */
  private void renderScene()
  {
    if (dirtyFlag) {
      dirtyFlag = false;
    }

    drawLabel(0);
    drawLabel(1);

    hudSprite.drawFrame(ResourceLoader.graphics, 6, screenWidth >> 1, 93, 0);

    speedLayer.draw();
    // The meter track is set only when tensionLevel is 0 or more, so it is drawn only then.
    if (tensionLevel >= 0) {
      meterLayer.draw();
    }
    shieldLayer.draw();

    sprites[93].drawFrame(ResourceLoader.graphics, 3, screenWidth >> 1, 93, 0);

    // Above 40, the animated power layer replaces static frame 49.
    if (tension <= 40) {
      hudSprite.drawFrame(ResourceLoader.graphics, 49, screenWidth >> 1, 93, 0);
    }
    else if (tension > 40) {
      powerLayer.draw();
    }

    int playerFrame = segmentsDone ? 3 : 3;
    // After the intro, the player frame switches to 2 while a charge key is held.
    if ((segmentsDone) && 
      ((ResourceLoader.isKeyPressed(5)) || (ResourceLoader.isKeyPressed(11)))) {
      playerFrame = 2;
    }
    hudSprite.drawFrame(ResourceLoader.graphics, playerFrame, screenWidth >> 1, 93, 0);

    // The marker rises as dangerOffset grows.
    hudSprite.drawFrame(ResourceLoader.graphics, 62, screenWidth >> 1, 93 - dangerOffset + 18, 0);

    if (segmentsDone)
    {
      if ((pendingReset) && (phase != 2)) {
        chargeLayer.draw();

        // Blinks the prompt: it shows on 10 of every 15 ticks.
        if (ResourceLoader.frameTick % 15 > 5) {
          smallFont.drawString(ResourceLoader.graphics, ResourceLoader.getText(7), screenWidth >> 1, 130, 17);
        }

      }

      // When the button is not held, the prompt also flashes on 9 of every 60 ticks.
      if ((!buttonHeld) && 
        (ResourceLoader.frameTick % 60 > 50)) {
        smallFont.drawString(ResourceLoader.graphics, ResourceLoader.getText(7), screenWidth >> 1, 130, 17);
      }

      sprites[8].drawFrame(ResourceLoader.graphics, 11, 133, 86, 0);

      // The fill is 105 pixels at full energy. For example, energy 200 draws 52 rows, since 105 ×
      // 200 / 400 = 52.5 truncates to 52.
      for (int i = 0; i < 105 * energy / 400; i++)
      {
        if (i > 0) {
          sprites[8].drawFrame(ResourceLoader.graphics, 7, 133, 86, 0);
        }
        sprites[8].drawFrame(ResourceLoader.graphics, 12, 133, 86 - i, 0);
      }

      // The cap sits at the top of the fill.
      sprites[8].drawFrame(ResourceLoader.graphics, 14, 133, 86 - 105 * energy / 400, 0);

      // Up to 60%, the label rides just above the fill; energy 200 puts it at 96 − 52 = 44. Above
      // 60%, it stays at 33.
      int labelY = energy * 100 / 400 > 60 ? 33 : 96 - 105 * energy / 400;
      smallFont.drawString(ResourceLoader.graphics, new StringBuffer().append(energy * 100 / 400).append("%").toString(), 
        133 + (sprites[8].getFrameWidth(11) >> 1), labelY, 33);
    }

    drawLabel(2);
  }

  private int progressPercent()
  {
    // Shows 400 energy as 100; partial values truncate.
    return energy * 100 / 400;
  }

  /**
   * Folds a fixed value into a triangle that peaks at 20. For example, 30 becomes 40 − 30 = 10,
   * which is 50%.
   */
  private int pulsePercent()
  {
    int value;
    if ((value = ResourceLoader.fromFixed(flipIndex)) > 20) {
      value = 40 - value;
    }
    return value * 100 / 20;
  }

  /**
   * Copies the current level's values into fields, builds the reference tables and the bar
   * geometry, and then starts the timer.
   */
  private void loadLevel()
  {
    initHud(0, 0, 1);

    entityCount = getLevelValue(1);
    selectedIndex = getLevelValue(2);
    // baseRate starts equal to maxHealth, so progressRatio reads 0 right after loading.
    maxHealth = readByte(78, difficulty, 0) * 100;
    baseRate = maxHealth;
    barMode = getLevelValue(4);
    goalScore = getLevelValue(5);
    initialLives = getLevelValue(6);
    bonusLimit = getLevelValue(7);

    startDelay = getLevelValue(9);
    spawnWeight = getLevelValue(10);
    stageCount = getLevelValue(11);
    paletteSize = getLevelValue(24);
    rowOffset = getLevelValue(12);
    columnOffset = getLevelValue(13);
    frameRate = getLevelValue(14);
    speedScale = readByte(83, difficulty, 0) * 100;
    spriteSheetIndex = getLevelValue(16);
    segmentStart = getLevelValue(17);
    segmentEnd = getLevelValue(18);
    minBound = getLevelValue(19);
    maxBound = getLevelValue(20);
    startFrame = getLevelValue(21);
    endFrame = getLevelValue(22);
    finalFrame = getLevelValue(23);

    if (barMode == 4) {
      try {
        bossFrame = getLevelValue(28 + paletteSize);
        bossStep = getLevelValue(29 + paletteSize);
        bossDelay = getLevelValue(30 + paletteSize);
      }
      catch (Exception ex) {
        // If reading these boss values throws, these defaults are used instead.
        bossFrame = 139;
        bossStep = 2;
        bossDelay = 1;
      }
    }

    meterValue = -1;
    baseValue = (prevValue = 0);

    // Level values from 25 onward hold paletteSize entries, followed by entityCount entries.
    endTableA = new int[paletteSize];
    for (int i = 0; i < paletteSize; i++) {
      endTableA[i] = getLevelValue(i + 25);
    }
    int offset = 25 + paletteSize;

    endTableB = new int[entityCount];
    for (int i = 0; i < entityCount; i++) {
      endTableB[i] = getLevelValue(offset + i);
    }
    // selectedIndex must be below entityCount, or this throws.
    activeSequence = endTableB[selectedIndex];

    comboCount3 = 0;
    offsetDelta = 0;
    pulseDir = 1;

    // Bar modes 3 and 5 use a shorter bar base and tighter offsets than the other modes.
    if ((barMode == 3) || (barMode == 5)) {
      barBaseY = ResourceLoader.toFixed(110);
      // Divides by baseRate, so a table value of zero at 78 would throw here.
      stepSize = ResourceLoader.toFixed(getLevelValue(8)) / baseRate;
      barOffsetX = -13;
      barOffsetY = 4;
      barTop = -2;
      groundY = 97;
      ceilingY = 56;
    }
    else {
      barBaseY = ResourceLoader.toFixed(116);
      stepSize = ResourceLoader.toFixed(getLevelValue(8)) / baseRate;
      barOffsetX = -29;
      barOffsetY = 10;
      barTop = 4;
      groundY = 97;
      ceilingY = 56;
    }

    scrollX2 = (scrollY2 = 0);
    scrollDx = (scrollDy = 0);

    timeLeft = 1200;
    finished = false;
    bonusActive = false;
    firstRun = true;

    endBackground = sprites[spriteSheetIndex];
    gemFrame = endFrame;

    endOverlayA = new SoundPlayer(endBackground, 99, 53);
    endOverlayA.setTrack(gemFrame, 1);

    // Created at the scroll origin, which is zero at this point.
    endOverlayB = new SoundPlayer(endBackground, scrollX2, scrollY2);
    endOverlayB.setTrack(finalFrame, -1);

    startTimer(readByte(88, difficulty, 0) * 1000);
    setDefaultPanel();

    // For example, segmentStart 2 and segmentEnd 10 give 7.
    meterThreshold = segmentEnd - segmentStart - 1;
    alive = false;
    initCounters(-1);
  }

  private int progressRatio()
  {
    int a = 0; int b = 0; int result = 0;

    if (barMode == 2) {
      // In mode 2, baseValue must be nonzero; loadLevel leaves it at 0.
      result = (baseValue - prevValue) * 100 / baseValue;
    } else {
      int max = maxHealth;
      // For example, max 500, baseRate 300 and offsetDelta 50 give 150 × 100 / 500 = 30.
      result = (max - baseRate - offsetDelta) * 100 / max;
    }

    return result;
  }

  private int computeRate() {
    // The divisor is 1 when multiplier is 0. For example, ballDx 40, multiplier 2 and level value
    // 4 give 4000 / 9 = 444.
    return ballDx * 100 / (1 + multiplier * getLevelValue(3));
  }
}
