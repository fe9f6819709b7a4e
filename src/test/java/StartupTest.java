/*
 * Drives the game through GameHarness from start to the main menu, waiting on
 * ResourceLoader.currentState values 6, 7 and 29 in turn. It then checks that UP turned music on,
 * that a saved record of SaveLayout.recordSize bytes exists, and that DOWN raises the menu
 * selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up: splash, sound prompt, title, main menu, and the record created on the first run. */
public class StartupTest {
  @Test
  public void startsThroughSoundPromptAndTitleToTheMainMenu() throws Exception {
    GameHarness.start();
    GameHarness.waitFor("sound prompt", () -> ResourceLoader.currentState == 6, 20000);
    // Music is checked before FIRE confirms the prompt.
    GameHarness.press(GameHarness.UP);
    assertEquals(Boolean.TRUE, GameHarness.get("musicOn"));
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("title", () -> ResourceLoader.currentState == 7, 10000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("main menu", () -> ResourceLoader.currentState == 29, 5000);
    assertEquals(0, GameHarness.getInt("menuState"));

    byte[] record = GameHarness.savedRecord();
    assertNotNull(record);
    assertEquals(SaveLayout.recordSize, record.length);

    int selection = GameHarness.getInt("menuCrtSelection");
    GameHarness.press(GameHarness.DOWN);
    // Waits up to 3 seconds for a change from the captured selection instead of reading it right
    // after the press.
    GameHarness.waitFor("cursor moved", () -> GameHarness.getInt("menuCrtSelection") != selection, 3000);
    assertTrue(GameHarness.getInt("menuCrtSelection") > selection);
  }
}
