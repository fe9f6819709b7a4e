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
      GameHarness.down(GameHarness.FIRE);
    } else {
      GameHarness.up(GameHarness.FIRE);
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
    int[] entries = (int[]) GameHarness.get("animScript");
    int at = GameHarness.getInt("cellHead");
    while (at != -1 && entries[at] != id) {
      at = entries[at + 8];
    }
    if (at != -1 && glide((entries[at + 1] >> 8) + 8, (entries[at + 2] >> 8) + 8, 4)) {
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

  /**
   * Holds one arrow toward x, then toward y, and lets it go once the cursor would coast onto the
   * target (posX/posY and speedX/speedY in 1/256 px, braked by velocityY a frame); returns true,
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
      int brake = Math.max(GameHarness.getInt("velocityY"), 1);
      long end = System.currentTimeMillis() + 2000;
      GameHarness.down(key);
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
      GameHarness.up(key);
      while (GameHarness.getInt(speed) != 0 && System.currentTimeMillis() < end + 1000) {
        Thread.sleep(10);
      }
      return false;
    }
    return true;
  }
}
