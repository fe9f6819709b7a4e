import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Each minigame from its stage start to its grade: the level whose stage plays it is opened from
 * the level list, its start check and play take the minigame's own keys, and the grade of the
 * round is the one kept for that level.
 */
final class MinigamePlay {
  interface Keys {
    void send() throws Exception;
  }

  static void startGameWithoutTheDemo() throws Exception {
    GameHarness.toMainMenu();
    if (Boolean.TRUE.equals(GameHarness.get("flagE"))) {
      GameHarness.openEntry(5, 9);
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.waitFor("demo off", () -> Boolean.FALSE.equals(GameHarness.get("flagE")), 3000);
    }
  }

  static Keys keys(int... codes) {
    return () -> {
      for (int code : codes) {
        GameHarness.press(code);
      }
    };
  }

  /**
   * Opens record k, sends start in the start check and play while it runs, until the menu returns;
   * the round must pass (grade 0 or better), and its grade is the one kept for the level.
   */
  static void playsToItsGrade(int record, Keys start, Keys play) throws Exception {
    long back = System.currentTimeMillis() + 30000;
    while (GameHarness.getInt("menuState") != 0) {
      assertTrue("back to the main menu", System.currentTimeMillis() < back);
      GameHarness.press(GameHarness.SOFT_RIGHT);
      Thread.sleep(1500);
    }
    GameHarness.menuReady();
    GameHarness.startLevel(record);
    playsOpenLevelToItsGrade(record, start, play);
  }

  /** As playsToItsGrade, for record k already opened (play has begun). */
  static void playsOpenLevelToItsGrade(int record, Keys start, Keys play) throws Exception {
    int minigame = record == 0 ? 4 : record % 20;
    Set<Integer> phases = new HashSet<Integer>();
    StringBuilder trace = new StringBuilder();
    int grade = -2;
    int percent = 0;
    long end = System.currentTimeMillis() + 120000;
    while (ResourceLoader.currentState != 29 && System.currentTimeMillis() < end) {
      int phase = GameHarness.getInt("phase");
      String step = " " + ResourceLoader.currentState + ":" + GameHarness.getInt("minigameId") + ":" + phase;
      if (!trace.toString().endsWith(step)) {
        trace.append(step);
      }
      if (ResourceLoader.currentState != 30) {
        Thread.sleep(50);
        continue;
      }
      if (GameHarness.getInt("minigameId") == minigame) {
        phases.add(phase);
      }
      if (phase >= 5 && phase <= 7 && GameHarness.getInt("minigameId") == minigame) {
        int[] results = (int[]) GameHarness.get("itemWeights");
        grade = results[GameHarness.getInt("levelIndex") * 5 + 4];
        percent = results[GameHarness.getInt("levelIndex") * 5 + 2];
      }
      if (phase == 3) {
        start.send();
      } else if (phase == 4) {
        play.send();
      } else if (phase != 2) {
        GameHarness.press(GameHarness.FIRE);
      }
      Thread.sleep(50);
    }
    assertEquals(trace.toString(), 29, ResourceLoader.currentState);
    assertTrue(trace.toString(), phases.contains(4));
    System.out.println("record " + record + ", minigame " + minigame + ": grade " + grade + ", " + percent + "%");
    assertTrue("grade " + grade + " at " + percent + "%", grade >= 0 && grade <= 2);
    assertEquals(grade, ((byte[]) GameHarness.get("saveBuffer"))[record]);
  }

  /**
   * Minigame 0's knife on a one-row board: while it aims (moveState 0), moved along its line to
   * the first joint still holding (both pieces still lying, the left one's right link set) at
   * baseX plus the right piece's x, then it cuts there.
   */
  static final Keys CUT = () -> {
    if (GameHarness.getInt("moveState") != 0) {
      return;
    }
    int[] board = (int[]) GameHarness.get("boardB");
    for (int k = 5; k < GameHarness.getInt("cellW") * 5; k += 5) {
      if (board[k - 2] == 0 && board[k + 3] == 0 && (board[k - 1] & 2) != 0) {
        int off = GameHarness.getInt("baseX") + board[k] - ((SoundPlayer) GameHarness.get("backdrop")).originX;
        if (Math.abs(off) <= 1) {
          GameHarness.press(GameHarness.FIRE);
        } else {
          GameHarness.hold(off > 0 ? GameHarness.RIGHT : GameHarness.LEFT, Math.abs(off) > 6 ? 120 : 30);
        }
        return;
      }
    }
  };

  /** Minigame 1's cells the brush has passed over this round (cells that stay dirty are left). */
  private static final Set<Integer> brushed = new HashSet<Integer>();
  private static int brushX = -1;
  private static int brushY = -1;

  /** Minigame 1's brush before the start: moved onto the first cell of the map, then 5 starts. */
  static final Keys SCRUB_START = () -> {
    brushed.clear();
    brushX = -1;
    if (scrubTo(0)) {
      GameHarness.press(GameHarness.FIRE);
    }
  };

  /**
   * Minigame 1's brush, on once the start key is let go: it sweeps the map row by row, to and fro.
   * The target is the first dirty cell (mapCells -1) in that order it has not passed over yet; in
   * that cell's row it goes on to the last such cell of the row, so it cleans the row in one pass.
   */
  static final Keys SCRUB = () -> {
    int[] cells = (int[]) GameHarness.get("mapCells");
    int cols = GameHarness.getInt("rowLength");
    int x = GameHarness.getInt("posX") >> 8;
    int y = GameHarness.getInt("posY") >> 8;
    int from = brushX == -1 ? x : brushX;
    int fromY = brushX == -1 ? y : brushY;
    for (int i = 0; i <= 16; i++) {
      int cell = cellAt(from + (x - from) * i / 16, fromY + (y - fromY) * i / 16);
      if (cell >= 0) {
        brushed.add(cell);
      }
    }
    brushX = x;
    brushY = y;
    for (int i = 0; i < cells.length; i++) {
      int row = i / cols;
      int first = row * cols + (row % 2 == 0 ? i % cols : cols - 1 - i % cols);
      if (cells[first] == -1 && !brushed.contains(first)) {
        int last = first;
        for (int c = row * cols; c < row * cols + cols; c++) {
          if (cells[c] == -1 && !brushed.contains(c) && (row % 2 == 0 ? c > last : c < last)) {
            last = c;
          }
        }
        int here = cellAt(x, y);
        scrubTo(here >= 0 && here / cols == row ? last : first);
        return;
      }
    }
  };

  /** Minigame 1's map cell under (x, y), or -1 off the map. */
  private static int cellAt(int x, int y) {
    int col = Math.floorDiv(x - GameHarness.getInt("areaXSlot"), GameHarness.getInt("areaW"));
    int row = Math.floorDiv(y - GameHarness.getInt("areaYSlot"), GameHarness.getInt("areaH"));
    int cols = GameHarness.getInt("rowLength");
    return col < 0 || col >= cols || row < 0 || row >= GameHarness.getInt("rowSpacing") ? -1 : row * cols + col;
  }

  /**
   * Moves minigame 1's brush toward a cell's centre, first to its row, then along it; the arrow is
   * held about as long as the brush takes for the distance at its top speed of 2 px a frame, less
   * the 7 px it coasts. Returns true, pressing nothing, once the brush is within 4 px of it.
   */
  private static boolean scrubTo(int cell) throws InterruptedException {
    int cols = GameHarness.getInt("rowLength");
    int dx = GameHarness.getInt("areaXSlot") + cell % cols * GameHarness.getInt("areaW") + GameHarness.getInt("areaW") / 2
        - (GameHarness.getInt("posX") >> 8);
    int dy = GameHarness.getInt("areaYSlot") + cell / cols * GameHarness.getInt("areaH") + GameHarness.getInt("areaH") / 2
        - (GameHarness.getInt("posY") >> 8);
    if (Math.abs(dy) > 4) {
      GameHarness.hold(dy > 0 ? GameHarness.DOWN : GameHarness.UP, Math.max(40, (Math.abs(dy) - 7) * 20));
    } else if (Math.abs(dx) > 4) {
      GameHarness.hold(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT, Math.max(40, (Math.abs(dx) - 7) * 20));
    } else {
      return true;
    }
    return false;
  }

  /**
   * Minigame 18's marker: kept with its span (shown y + knobOffset, knobWidth high) on the middle of
   * the gap around the curve (curveLine's y at a column, knobHeight high), a few columns ahead of
   * the scroll position to make up for the time a key takes. Up or down held moves it one step
   * (clipWidth) a frame, so the key is held for as many frames as whole steps are missing.
   */
  static final Keys FOLLOW = () -> {
    int[] curve = (int[]) GameHarness.get("curveLine");
    int column = Math.min((GameHarness.getInt("lastProgress") >> 8) + 4, curve.length / 2 - 1);
    int top = (GameHarness.getInt("highlightBase") >> 8) + GameHarness.getInt("knobOffset");
    int off = curve[column * 2 + 1] - GameHarness.getInt("knobWidth") / 2 - top;
    int frames = (Math.abs(off) + 1) / Math.max(1, GameHarness.getInt("clipWidth") >> 8);
    if (frames > 0) {
      int key = off > 0 ? GameHarness.DOWN : GameHarness.UP;
      GameHarness.keyDown(key, true);
      Thread.sleep(40L * frames - 20);
      GameHarness.keyDown(key, false);
    }
  };

  /**
   * Minigame 14's cursor: a unit is worth most when caught in stage 1, half in stage 0 and nothing
   * once stage 1 has run out (stage 2). The cursor goes to the first unit out in stage 1, else in
   * stage 0, else any; it waits on a stage 0 unit and catches a stage 1 unit (or, when only missed
   * ones are left, any unit) once the game has it under the cursor (selectedUnit).
   */
  static final Keys CATCH = () -> {
    int[] units = (int[]) GameHarness.get("bamboo");
    int head = GameHarness.getInt("canvasInstance");
    if (GameHarness.getInt("levelPhase") != 1 || head == -1) {
      return;
    }
    int selected = GameHarness.getInt("selectedUnit");
    int unit = -1;
    int under = -1;
    for (int stage : new int[] {1, 0, 2}) {
      for (int q = head; q != -1; q = units[q + 9]) {
        if (unit == -1 && units[q] != -1 && units[q + 1] == stage) {
          unit = q;
        }
        if (selected != -1 && units[q] == selected) {
          under = q;
        }
      }
    }
    if (under != -1 && (units[under + 1] == 1 || units[unit + 1] == 2)) {
      GameHarness.press(GameHarness.FIRE);
    } else if (under != unit) {
      int x = units[unit + 3] >> 8;
      int y = units[unit + 4] >> 8;
      int dx = Math.abs(x - (GameHarness.getInt("posX") >> 8));
      int far = dx > 3 ? dx : Math.abs(y - (GameHarness.getInt("posY") >> 8));
      steer(x, y, 3, Math.min(200, 40 + 4 * far));
    }
  };

  /**
   * Minigame 12's cursor: moved into the 16 x 16 frame of the first item still wanted (collected
   * fewer times than it needs); select collects the item under the cursor.
   */
  static final Keys COLLECT = () -> {
    int[] taken = (int[]) GameHarness.get("itemLabels");
    int[] needed = (int[]) GameHarness.get("itemCounts");
    int item = 0;
    while (item < taken.length - 1 && taken[item] >= needed[item]) {
      item++;
    }
    if (GameHarness.getInt("focusIndex2") == item
        || steer(((int[]) GameHarness.get("labelX"))[item] + 8, ((int[]) GameHarness.get("labelY"))[item] + 8, 5, 100)) {
      GameHarness.press(GameHarness.FIRE);
    }
  };

  /**
   * Minigame 13's charge key: held while the tension is below 36 and let go above it, so the
   * tension stays in the band that charges (above the tuned threshold, at most 40).
   */
  static final Keys CHARGE = () -> {
    if (GameHarness.getInt("tension") < 36) {
      GameHarness.keyDown(GameHarness.FIRE, true);
    } else {
      GameHarness.keyDown(GameHarness.FIRE, false);
    }
  };

  /**
   * Minigame 4's cursor: moved to the middle of the nearest route cell it has not traced yet
   * (routeB -1; the grid is gapY cells of spanA x cellSpan from gapX, baseY2), letting go 8
   * pixels early, as the cursor slows down over that.
   */
  static final Keys TRACE = () -> {
    int[] d = toNearestEmptyCell((int[]) GameHarness.get("routeB"), -1, GameHarness.getInt("gapY"),
        GameHarness.getInt("gapX"), GameHarness.getInt("baseY2"), GameHarness.getInt("spanA"), GameHarness.getInt("cellSpan"));
    if (Math.abs(d[0]) >= Math.abs(d[1]) && d[0] != 0) {
      GameHarness.hold(d[0] > 0 ? GameHarness.RIGHT : GameHarness.LEFT, 20 * Math.max(2, Math.abs(d[0]) - 8));
    } else if (d[1] != 0) {
      GameHarness.hold(d[1] > 0 ? GameHarness.DOWN : GameHarness.UP, 20 * Math.max(2, Math.abs(d[1]) - 8));
    }
  };

  /**
   * Minigame 19's hand: onto the piece to take (pieces go from entryIds[gaugeDelta] down), the
   * slot entry (pauseTableA[1]), then the end entry (pauseTableA[2]), each a 16 x 16 box from its
   * entry's place, pressing select on each; in the slot select is held until the piece is seated.
   */
  static final Keys CARRY = () -> {
    int state = GameHarness.getInt("phase3");
    int id;
    if (state == 0) {
      id = ((int[]) GameHarness.get("entryIds"))[GameHarness.getInt("gaugeDelta") << 2];
    } else if (state == 1 || state == 3) {
      id = ((int[]) GameHarness.get("pauseTableA"))[state == 1 ? 1 : 2];
    } else {
      if (state == 2) {
        GameHarness.hold(GameHarness.FIRE, 400);
      }
      return;
    }
    int[] xy = entryPosition(id);
    if (glide(xy[0] + 8, xy[1] + 8, 4)) {
      GameHarness.press(GameHarness.FIRE);
    }
  };

  /**
   * Minigame 5's cursor: moved to the middle of the nearest board cell still empty (cellStates2
   * -1; cellW2 x cellH2 cells, boardCols2 to a row, from boardX, boardY) other than the one a drop
   * in flight will fill (pointerX, pointerY), where select releases a drop once none is in flight.
   */
  static final Keys FILL = () -> {
    int columns = GameHarness.getInt("boardCols2");
    int width = GameHarness.getInt("cellW2");
    int height = GameHarness.getInt("cellH2");
    int left = GameHarness.getInt("boardX");
    int top = GameHarness.getInt("boardY");
    boolean flying = GameHarness.getInt("particleTicks") > 0;
    int falling = (GameHarness.getInt("pointerX") - left) / width + (GameHarness.getInt("pointerY") - top) / height * columns;
    int[] d = toNearestEmptyCell((int[]) GameHarness.get("cellStates2"), flying ? falling : -1, columns, left, top, width, height);
    if (Math.abs(d[0]) > 4 && Math.abs(d[0]) >= Math.abs(d[1])) {
      GameHarness.hold(d[0] > 0 ? GameHarness.RIGHT : GameHarness.LEFT, 20 * Math.max(2, Math.abs(d[0]) - 8));
    } else if (Math.abs(d[1]) > 4) {
      GameHarness.hold(d[1] > 0 ? GameHarness.DOWN : GameHarness.UP, 20 * Math.max(2, Math.abs(d[1]) - 8));
    } else if (!flying) {
      GameHarness.press(GameHarness.FIRE);
    }
  };

  /**
   * The offset from the cursor (posX/posY) to the middle of the nearest grid cell still -1, other
   * than skip: cells of width x height, columns to a row, from (left, top); {0, 0} when none is left.
   */
  private static int[] toNearestEmptyCell(int[] cells, int skip, int columns, int left, int top, int width, int height) {
    int x = GameHarness.getInt("posX") >> 8;
    int y = GameHarness.getInt("posY") >> 8;
    int[] to = {0, 0};
    int best = Integer.MAX_VALUE;
    for (int cell = 0; cell < cells.length; cell++) {
      int cx = left + cell % columns * width + width / 2 - x;
      int cy = top + cell / columns * height + height / 2 - y;
      if (cells[cell] == -1 && cell != skip && Math.abs(cx) + Math.abs(cy) < best) {
        best = Math.abs(cx) + Math.abs(cy);
        to = new int[] {cx, cy};
      }
    }
    return to;
  }

  /**
   * Minigame 7's cursor: while a target shows, moved into the target's box (sprite 93, frame 0)
   * and onto the items whose middle lies in it, which the target would burn unless the cursor is
   * on them: to the point of that overlap (or of the box alone) nearest the middle of the area
   * the cursor moves in, and held there until the target goes out.
   */
  static final Keys TARGET = () -> {
    if (!Boolean.TRUE.equals(GameHarness.get("hasTouch"))) {
      return;
    }
    SoundScript[] sprites = (SoundScript[]) GameHarness.get("sprites");
    int[] target = new int[4];
    sprites[93].measureFrame(target, 0, ResourceLoader.fromFixed(GameHarness.getInt("bubbleX")),
        ResourceLoader.fromFixed(GameHarness.getInt("bubbleY")), 0);
    int[] area = target.clone();
    int[] items = (int[]) GameHarness.get("hitData");
    int[] entries = (int[]) GameHarness.get("animScript");
    int[] item = new int[4];
    for (int i = 0; i < GameHarness.getInt("spriteCount") * 4; i += 4) {
      int e = items[i + 3];
      sprites[entries[e + 3]].measureFrame(item, entries[e + 4], ResourceLoader.fromFixed(entries[e + 1]),
          ResourceLoader.fromFixed(entries[e + 2]), 0);
      int x = (item[0] + item[2]) >> 1;
      int y = (item[1] + item[3]) >> 1;
      if (x >= target[0] && x <= target[2] && y >= target[1] && y <= target[3]
          && Math.max(area[0], item[0]) < Math.min(area[2], item[2]) && Math.max(area[1], item[1]) < Math.min(area[3], item[3])) {
        area = new int[] {Math.max(area[0], item[0]), Math.max(area[1], item[1]), Math.min(area[2], item[2]), Math.min(area[3], item[3])};
      }
    }
    int dx = Math.max(area[0] + 1, Math.min(area[2] - 1, GameHarness.getInt("areaX"))) - (GameHarness.getInt("posX") >> 8);
    int dy = Math.max(area[1] + 1, Math.min(area[3] - 1, GameHarness.getInt("areaY"))) - (GameHarness.getInt("posY") >> 8);
    if (Math.abs(dx) > 0 && Math.abs(dx) >= Math.abs(dy)) {
      GameHarness.hold(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT, 20 * Math.abs(dx));
    } else if (Math.abs(dy) > 0) {
      GameHarness.hold(dy > 0 ? GameHarness.DOWN : GameHarness.UP, 20 * Math.abs(dy));
    }
  };

  /**
   * Minigame 9's throw: from the target's level (speedIndex) the power that brings it to 0..2
   * (the first charge band whose power lands it, else the strongest that does not overshoot),
   * charged by holding 5 until the charge reaches that band and let go there.
   */
  static final Keys THROW = () -> {
    if (GameHarness.getInt("pulse") != 0 || GameHarness.getInt("chargeLevel") != 0) {
      return;
    }
    int level = GameHarness.getInt("speedIndex");
    int[] power = (int[]) GameHarness.get("powerLevels");
    int band = -1;
    for (int b = 0; b < power.length && band == -1; b++) {
      if (level - power[b] >= 0 && level - power[b] <= 2) {
        band = b;
      }
    }
    for (int b = 0; b < power.length && band == -1; b++) {
      if (level - power[b] > 2 && (b + 1 == power.length || level - power[b + 1] < 0)) {
        band = b;
      }
    }
    int width = ResourceLoader.displayWidth / power.length;
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(GameHarness.FIRE);
    long end = System.currentTimeMillis() + 2000;
    while (GameHarness.getInt("chargeLevel") < band * width + 1 && System.currentTimeMillis() < end) {
      Thread.sleep(2);
    }
    display.keyReleased(GameHarness.FIRE);
    Thread.sleep(200);
  };

  /**
   * Minigame 10's serve: the cursor is moved to the stop of a station whose catch window runs
   * and, standing there at home height, serves with 5.
   */
  static final Keys SERVE = () -> {
    int[] window = (int[]) GameHarness.get("slotCooldown");
    int station = -1;
    for (int i = 0; i < window.length && station == -1; i++) {
      if (window[i] > 0) {
        station = i;
      }
    }
    int stop = GameHarness.getInt("targetStop");
    if (station == -1 || GameHarness.getInt("posY") != GameHarness.getInt("cursorHomeY")) {
      return;
    }
    if (station != stop) {
      GameHarness.press(station > stop ? GameHarness.RIGHT : GameHarness.LEFT);
    } else if (GameHarness.getInt("cursorStop") == stop) {
      GameHarness.press(GameHarness.FIRE);
    }
  };

  /**
   * Minigame 3's ring: 5 is held and let go once the wheel has turned one ring spacing past the
   * last ring (arcA on the first turn, arcB on the second) and the 400 ms pause after a ring is
   * over.
   */
  static final Keys RING = () -> {
    if (GameHarness.getInt("minigameId") != 3 || GameHarness.getInt("waveState") != 2) {
      return;
    }
    int[] rings = (int[]) GameHarness.get("pathData");
    int placed = GameHarness.getInt("pathCount");
    if (placed >= rings.length / 2) {
      return;
    }
    int last = rings[2 * placed - 1];
    int aim = last + ResourceLoader.fromFixed(GameHarness.getInt(last < 360 ? "arcA" : "arcB"));
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(GameHarness.FIRE);
    long end = System.currentTimeMillis() + 3000;
    while (System.currentTimeMillis() < end && GameHarness.getInt("pathCount") == placed
        && (ResourceLoader.fromFixed(GameHarness.getInt("angle")) < aim - 2
            || GameHarness.getInt("elapsedTime") + 40 <= GameHarness.getInt("spinTarget"))) {
      Thread.sleep(2);
    }
    display.keyReleased(GameHarness.FIRE);
    while (System.currentTimeMillis() < end && GameHarness.getInt("pathCount") == placed && GameHarness.getInt("waveState") == 2) {
      Thread.sleep(2);
    }
  };

  /**
   * Minigame 11's blocks: started with 5, then the cursor goes into the box of the first block
   * not yet built and takes it with 5 held, and carries it into the anchor's drop box
   * (blockBounds), where 5 builds it.
   */
  static final Keys BUILD = () -> {
    int step = GameHarness.getInt("animTimer");
    if (step == 0) {
      GameHarness.press(GameHarness.FIRE);
    } else if (step == 1) {
      int[] blocks = (int[]) GameHarness.get("blockIds");
      int[][] ranges = (int[][]) GameHarness.get("blockRanges");
      for (int i = 0; i < blocks.length; i++) {
        if (ranges[i][0] != -1) {
          int[] xy = entryPosition(blocks[i]);
          if (glide(xy[0] + 8, xy[1] + 8, 4)) {
            GameHarness.hold(GameHarness.FIRE, 200);
          }
          return;
        }
      }
    } else if (step == 2) {
      int[] box = (int[]) GameHarness.get("blockBounds");
      if (glide((box[0] + box[2]) / 2, (box[1] + box[3]) / 2, 4)) {
        GameHarness.press(GameHarness.FIRE);
      }
    }
  };

  /** The screen position of the entry with this id (the entry table: id, x, y, ..., next). */
  private static int[] entryPosition(int id) {
    int[] entries = (int[]) GameHarness.get("animScript");
    for (int e = GameHarness.getInt("cellHead"); e != -1; e = entries[e + 8]) {
      if (entries[e] == id) {
        return new int[] {entries[e + 1] >> 8, entries[e + 2] >> 8};
      }
    }
    throw new AssertionError("no entry " + id);
  }

  /**
   * Holds one arrow for millis to move the cursor (posX/posY) toward (x, y), x first; returns
   * true, pressing nothing, once both are within the given distance.
   */
  private static boolean steer(int x, int y, int within, long millis) throws InterruptedException {
    int dx = x - (GameHarness.getInt("posX") >> 8);
    int dy = y - (GameHarness.getInt("posY") >> 8);
    if (Math.abs(dx) > within) {
      GameHarness.hold(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT, millis);
    } else if (Math.abs(dy) > within) {
      GameHarness.hold(dy > 0 ? GameHarness.DOWN : GameHarness.UP, millis);
    } else {
      return true;
    }
    return false;
  }

  /**
   * Holds one arrow toward x, then toward y, and lets it go once the cursor would coast onto the
   * target (posX/posY and speedX/speedY in 1/256 px, braked by deceleration a frame); returns true,
   * pressing nothing, once the cursor is within the given distance on both axes.
   */
  private static boolean glide(int x, int y, int within) throws InterruptedException {
    for (int axis = 0; axis < 2; axis++) {
      String pos = axis == 0 ? "posX" : "posY";
      String speed = axis == 0 ? "speedX" : "speedY";
      int left = ((axis == 0 ? x : y) << 8) - GameHarness.getInt(pos);
      if (Math.abs(left) <= within << 8) {
        continue;
      }
      int sign = left > 0 ? 1 : -1;
      int key = axis == 0 ? (sign > 0 ? GameHarness.RIGHT : GameHarness.LEFT) : (sign > 0 ? GameHarness.DOWN : GameHarness.UP);
      int brake = Math.max(GameHarness.getInt("deceleration"), 1);
      long end = System.currentTimeMillis() + 2000;
      GameHarness.keyDown(key, true);
      // One more held frame moves next = speed + acceleration (at least the start speed), then
      // the cursor coasts next - brake, next - 2 brake ... : let go before that passes the target.
      while (System.currentTimeMillis() < end) {
        int next = Math.max(sign * GameHarness.getInt(speed) + GameHarness.getInt("acceleration"), GameHarness.getInt("startSpeed"));
        next = Math.min(next, GameHarness.getInt("maxSpeed"));
        int reach = next;
        for (int v = next - brake; v > 0; v -= brake) {
          reach += v;
        }
        if (sign * (((axis == 0 ? x : y) << 8) - GameHarness.getInt(pos)) <= reach) {
          break;
        }
        Thread.sleep(5);
      }
      GameHarness.keyDown(key, false);
      while (GameHarness.getInt(speed) != 0 && System.currentTimeMillis() < end + 1000) {
        Thread.sleep(10);
      }
      return false;
    }
    return true;
  }
}
