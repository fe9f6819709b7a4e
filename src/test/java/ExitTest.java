/*
 * Drives the exit entry from the main menu twice. The first time, select takes the confirm's first
 * choice, and the menu (menuState 0) must come back. The second time, UP moves to the other
 * choice, and the MIDlet must end (currentState -1).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit asks first: no returns to the main menu, yes ends the MIDlet. */
public class ExitTest {
  @Test
  public void exitConfirmNoReturnsYesEndsTheMidlet() throws Exception {
    GameHarness.toMainMenu();
    // UP and then FIRE from the main menu's start selects the exit entry.
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("confirm", () -> GameHarness.getInt("menuState") == 12, 5000);
    // Gives the confirm time to settle before it reads select.
    Thread.sleep(500);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("main menu", () -> GameHarness.getInt("menuState") == 0, 5000);
    GameHarness.menuReady();
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("confirm", () -> GameHarness.getInt("menuState") == 12, 5000);
    Thread.sleep(500);
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("MIDlet ended", () -> ResourceLoader.currentState == -1, 5000);
    Thread.sleep(500);
    // frameTick is read twice, 500 ms apart, so an unchanged value shows that the frame loop
    // stopped with the MIDlet.
    int tick = ResourceLoader.frameTick;
    Thread.sleep(500);
    assertEquals("no frame runs after the end", tick, ResourceLoader.frameTick);
  }
}
