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

  /** Minigame 0's knife: moved to the middle cut point, then it cuts there. */
  static final Keys CUT = () -> {
    int knife = ((SoundPlayer) GameHarness.get("backdrop")).originX;
    if (knife < 84) {
      GameHarness.hold(GameHarness.RIGHT, 80);
    } else if (knife > 92) {
      GameHarness.hold(GameHarness.LEFT, 80);
    } else {
      GameHarness.press(GameHarness.FIRE);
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
   * Minigame 4's cursor: moved to the middle of the nearest route cell it has not traced yet
   * (routeB -1; the grid is gapY cells of spanA x cellSpan from gapX, baseY2), letting go 8
   * pixels early, as the cursor slows down over that.
   */
  static final Keys TRACE = () -> {
    int[] cells = (int[]) GameHarness.get("routeB");
    int columns = GameHarness.getInt("gapY");
    int width = GameHarness.getInt("spanA");
    int height = GameHarness.getInt("cellSpan");
    int x = GameHarness.getInt("posX") >> 8;
    int y = GameHarness.getInt("posY") >> 8;
    int dx = 0;
    int dy = 0;
    int best = Integer.MAX_VALUE;
    for (int cell = 0; cell < cells.length; cell++) {
      int cx = GameHarness.getInt("gapX") + cell % columns * width + width / 2 - x;
      int cy = GameHarness.getInt("baseY2") + cell / columns * height + height / 2 - y;
      if (cells[cell] == -1 && Math.abs(cx) + Math.abs(cy) < best) {
        best = Math.abs(cx) + Math.abs(cy);
        dx = cx;
        dy = cy;
      }
    }
    if (Math.abs(dx) >= Math.abs(dy) && dx != 0) {
      GameHarness.hold(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT, 20 * Math.max(2, Math.abs(dx) - 8));
    } else if (dy != 0) {
      GameHarness.hold(dy > 0 ? GameHarness.DOWN : GameHarness.UP, 20 * Math.max(2, Math.abs(dy) - 8));
    }
  };

  /**
   * Minigame 5's cursor: moved to the middle of the nearest board cell still empty (cellStates2
   * -1; cellW2 x cellH2 cells, boardCols2 to a row, from boardX, boardY) other than the one a drop
   * in flight will fill (pointerX, pointerY), where select releases a drop once none is in flight.
   */
  static final Keys FILL = () -> {
    int[] cells = (int[]) GameHarness.get("cellStates2");
    int columns = GameHarness.getInt("boardCols2");
    int width = GameHarness.getInt("cellW2");
    int height = GameHarness.getInt("cellH2");
    int left = GameHarness.getInt("boardX");
    int top = GameHarness.getInt("boardY");
    boolean flying = GameHarness.getInt("particleTicks") > 0;
    int falling = (GameHarness.getInt("pointerX") - left) / width + (GameHarness.getInt("pointerY") - top) / height * columns;
    int x = GameHarness.getInt("posX") >> 8;
    int y = GameHarness.getInt("posY") >> 8;
    int dx = 0;
    int dy = 0;
    int best = Integer.MAX_VALUE;
    for (int cell = 0; cell < cells.length; cell++) {
      int cx = left + cell % columns * width + width / 2 - x;
      int cy = top + cell / columns * height + height / 2 - y;
      if (cells[cell] == -1 && !(flying && cell == falling) && Math.abs(cx) + Math.abs(cy) < best) {
        best = Math.abs(cx) + Math.abs(cy);
        dx = cx;
        dy = cy;
      }
    }
    if (Math.abs(dx) > 4 && Math.abs(dx) >= Math.abs(dy)) {
      GameHarness.hold(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT, 20 * Math.max(2, Math.abs(dx) - 8));
    } else if (Math.abs(dy) > 4) {
      GameHarness.hold(dy > 0 ? GameHarness.DOWN : GameHarness.UP, 20 * Math.max(2, Math.abs(dy) - 8));
    } else if (!flying) {
      GameHarness.press(GameHarness.FIRE);
    }
  };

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
