import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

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
    while (GameHarness.getInt("menuState") != 0) {
      GameHarness.press(GameHarness.SOFT_RIGHT);
      Thread.sleep(1500);
    }
    GameHarness.menuReady();
    GameHarness.startLevel(record);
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
   * the scroll position to make up for the time a key takes. Each press of up or down moves it
   * one step (clipWidth), so it is pressed as many times as whole steps are missing.
   */
  static final Keys FOLLOW = () -> {
    int[] curve = (int[]) GameHarness.get("curveLine");
    int column = Math.min((GameHarness.getInt("lastProgress") >> 8) + 4, curve.length / 2 - 1);
    int top = (GameHarness.getInt("highlightBase") >> 8) + GameHarness.getInt("knobOffset");
    int off = curve[column * 2 + 1] - GameHarness.getInt("knobWidth") / 2 - top;
    int step = GameHarness.getInt("clipWidth") >> 8;
    for (int i = 0; i < (Math.abs(off) + step / 2) / step; i++) {
      GameHarness.tap(off > 0 ? GameHarness.DOWN : GameHarness.UP);
    }
  };

  /** Minigame 14's cursor: moved onto the first unit still out, which is caught once selected. */
  static final Keys CATCH = () -> {
    int[] units = (int[]) GameHarness.get("bamboo");
    int head = GameHarness.getInt("canvasInstance");
    if (GameHarness.getInt("levelPhase") != 1 || head == -1) {
      return;
    }
    int unit = head;
    for (int q = head; q != -1; q = units[q + 9]) {
      if (units[q] != -1 && units[q + 1] >= 1) {
        unit = q;
        break;
      }
    }
    if (GameHarness.getInt("selectedUnit") != -1 && units[unit + 1] >= 1) {
      GameHarness.press(GameHarness.FIRE);
    } else {
      steer(units[unit + 3] >> 8, units[unit + 4] >> 8, 3, 40);
    }
  };

  /** Minigame 12's cursor: moved into the first item's 16 x 16 frame, where select collects it. */
  static final Keys COLLECT = () -> {
    if (steer(((int[]) GameHarness.get("labelX"))[0] + 8, ((int[]) GameHarness.get("labelY"))[0] + 8, 5, 100)) {
      GameHarness.press(GameHarness.FIRE);
    }
  };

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
}
