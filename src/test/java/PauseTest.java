/*
 * Reaches play in the first level, opens the pause menu with the left soft key and leaves it with
 * the right one. It then pauses and restarts the MIDlet through MicroEmulator's MIDletBridge, and
 * checks that the same controller, phase 11 and state 30 hold afterwards. Last, it toggles the
 * sound entry and leaves to the main menu through the confirm, waiting on harness reads after each
 * step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu from the left soft key, and the MIDlet's own pauseApp/startApp during play. */
public class PauseTest {
  @Test
  public void softKeyAndMidletPauseOpenThePauseMenuAndResumeTheSameGame() throws Exception {
    GameHarness.toMainMenu();
    GameHarness.startFirstLevel();
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("intro", () -> GameHarness.getInt("phase") != 1, 5000);

    GameHarness.press(GameHarness.SOFT_LEFT);
    GameHarness.waitFor("pause menu", () -> GameHarness.getInt("phase") == 11, 3000);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.waitFor("resumed", () -> GameHarness.getInt("phase") != 11, 3000);

    // The controller is kept so the test can prove that startApp resumes the existing controller
    // instead of a new one.
    GameController controller = GloftMYCC.controller;
    MIDletBridge.getMIDletAccess().pauseApp();
    GameHarness.waitFor("pause menu", () -> GameHarness.getInt("phase") == 11, 3000);
    MIDletBridge.getMIDletAccess().startApp();
    // Frames must advance past the tick read here, so the asserts run only after the game loop has
    // ticked again.
    int tick = ResourceLoader.frameTick;
    GameHarness.waitFor("frames again", () -> ResourceLoader.frameTick > tick + 2, 3000);
    assertSame(controller, GloftMYCC.controller);
    assertEquals(11, GameHarness.getInt("phase"));
    assertEquals(30, ResourceLoader.currentState);

    // Pause menu entries: the sound toggle, then main menu behind its confirm.
    Thread.sleep(500);
    boolean music = (Boolean) GameHarness.get("musicOn");
    GameHarness.press(GameHarness.DOWN);
    // The cursor moves to the chosen row; rows are 22 pixels apart from y 85.
    GameHarness.waitFor("cursor on row 1", () -> ((SoundPlayer) GameHarness.get("cursor")).originY == 85 + 22, 3000);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("sound toggled", () -> (Boolean) GameHarness.get("musicOn") != music, 3000);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.FIRE);
    // Either phase 9 or phase 10 is accepted as the confirm.
    GameHarness.waitFor("confirm", () -> GameHarness.getInt("phase") == 9 || GameHarness.getInt("phase") == 10, 3000);
    Thread.sleep(300);
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("main menu", () -> ResourceLoader.currentState == 29, 10000);
  }
}
