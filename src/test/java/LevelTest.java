/*
 * Plays theme 0's first level from the main menu until the game is back in state 29, sending each
 * phase the key the loop chooses. It then checks which phases were seen and what the saved record
 * holds. Each pass of the loop waits at least 100 ms, and the trace keeps only changes of
 * state:phase for the failure message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/** A level from the theme grid and its wheel: stage map, intro, demo, play, results, save, menu. */
public class LevelTest {
  @Test
  public void levelPlaysThroughResultsToTheSavedRecordAndTheMenu() throws Exception {
    GameHarness.toMainMenu();
    GameHarness.startFirstLevel();
    // Read as play begins, then used to index the game's scores and the saved record.
    int item = GameHarness.getInt("itemIndex");
    int minigame = GameHarness.getInt("minigameId");

    Set<Integer> phases = new HashSet<Integer>();
    StringBuilder trace = new StringBuilder();
    long end = System.currentTimeMillis() + 90000;
    while (ResourceLoader.currentState != 29 && System.currentTimeMillis() < end) {
      int phase = GameHarness.getInt("phase");
      phases.add(phase);
      String step = " " + ResourceLoader.currentState + ":" + phase;
      // A state:phase pair that lasts many polls is recorded once, so the trace shows only
      // transitions.
      if (!trace.toString().endsWith(step)) {
        trace.append(step);
      }
      boolean demo = Boolean.TRUE.equals(GameHarness.get("autoMode"));
      if (ResourceLoader.currentState != 30) {
        Thread.sleep(50);
      } else if (phase == 3 && !demo) {
        GameHarness.press(GameHarness.UP);
      } else if (phase != 4 && phase != 3 && phase != 2) {
        GameHarness.press(GameHarness.FIRE);
      }
      Thread.sleep(100);
    }
    assertEquals(trace.toString(), 29, ResourceLoader.currentState);
    for (int phase : new int[] {1, 3, 4, 5, 6, 7, 8}) {
      assertTrue("phase " + phase + " in " + phases, phases.contains(phase));
    }
    byte[] record = GameHarness.savedRecord();
    assertEquals(1, record[SaveLayout.attemptsOffset + minigame]);
    // Scores are stored as two bytes, low byte first: bytes 0x34, 0x12 give 0x34 + (0x12 << 8) =
    // 4660.
    assertEquals(((int[]) GameHarness.get("bestScores"))[item], (record[SaveLayout.scoresOffset + 2 * item] & 0xff) + ((record[SaveLayout.scoresOffset + 2 * item + 1] & 0xff) << 8));
  }
}
