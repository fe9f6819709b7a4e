import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

/** Finishing the last level of a theme unlocks the next theme and saves it. */
public class ThemeUnlockTest {
  @Test
  public void theLastLevelOfThemeZeroUnlocksThemeOneAndSavesIt() throws Exception {
    // Saved by an earlier session: theme 0 open (byte 5) with 4 of its 5 levels done, so its last
    // level, record 28 (minigame 8), is the one left; sound off, demo off.
    byte[] saved = new byte[SaveLayout.recordSize];
    saved[3] = 100;
    saved[SaveLayout.progressEnd] = 4;
    Arrays.fill(saved, SaveLayout.slotsOffset, SaveLayout.scoresOffset, (byte) -1);
    for (int k : new int[] {0, 7, 14, 21}) {
      saved[SaveLayout.slotsOffset + k] = 1;
    }
    GameHarness.toMainMenu(saved);
    assertEquals("the saved progress is loaded", 4, ((int[]) GameHarness.get("bitmaskArray"))[0]);

    GameHarness.openThemeGrid();
    GameHarness.press(GameHarness.FIRE);
    GameHarness.awaitWheel();
    for (int i = 0; i < 4; i++) {
      GameHarness.turnWheel();
    }
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("level", () -> ResourceLoader.currentState == 30, 5000);
    MinigamePlay.playsOpenLevelToItsGrade(28, () -> GameHarness.hold(GameHarness.LEFT, 400), MinigamePlay.keys(GameHarness.LEFT, GameHarness.RIGHT));

    assertEquals("highest theme saved", 1, GameHarness.savedRecord()[5]);
    boolean[] unlocked = (boolean[]) GameHarness.get("unlocked");
    assertTrue(unlocked[1]);
    assertFalse(unlocked[2]);
    // The menu comes back on the theme grid with the cursor on theme 1, which now opens its wheel.
    GameHarness.waitFor("theme grid", () -> GameHarness.getInt("menuState") == 2, 5000);
    assertEquals(1, GameHarness.getInt("menuCrtSelection"));
    Thread.sleep(1000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.awaitWheel();
  }
}
