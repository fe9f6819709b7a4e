/*
 * Drives one game from the main menu into the first level, opens the pause menu, views its help
 * screen and returns, then picks quit and confirms it. After each key press it waits until the
 * harness reads the expected phase value.
 */
import org.junit.Test;

/** Pause menu: help and back, then quit behind its confirm ends the MIDlet. */
public class PauseQuitTest {
  @Test
  public void pauseMenuHelpAndQuit() throws Exception {
    GameHarness.toMainMenu();
    GameHarness.startFirstLevel();
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("intro", () -> GameHarness.getInt("phase") != 1, 5000);
    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.waitFor("pause menu", () -> GameHarness.getInt("phase") == 11, 3000);
    // The pause pauses for a moment before the cursor keys are sent, and the two DOWN presses land
    // on the help row.
    Thread.sleep(300);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("help", () -> GameHarness.getInt("phase") == 12, 3000);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.waitFor("pause menu", () -> GameHarness.getInt("phase") == 11, 3000);
    Thread.sleep(300);
    // One UP from the help row selects the quit entry, which FIRE opens as the confirm (phase 10).
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("confirm", () -> GameHarness.getInt("phase") == 10, 3000);
    Thread.sleep(300);
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.FIRE);
    // A currentState of -1 is what the test reads as the MIDlet having ended.
    GameHarness.waitFor("MIDlet ended", () -> ResourceLoader.currentState == -1, 5000);
  }
}
