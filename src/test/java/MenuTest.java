/*
 * Checks main-menu entries on one game started in @BeforeClass, so each test must end on the main
 * menu with its items shown. Entries are opened by the number of DOWN presses from the top and the
 * menuState they lead to: options 5/9, info 2/3, links 3/7 and 4/8, help 6/13, credits 7/10.
 * Several tests read the saved record right after a change to check it was written at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main-menu entries that keep the game running: options, help, credits, the cheat. */
public class MenuTest {
  @BeforeClass
  public static void startGame() throws Exception {
    GameHarness.toMainMenu();
  }

  /**
   * Each test ends here so the next one, in whatever order JUnit runs them, starts on the main
   * menu with its fade over.
   */
  private static void back() throws Exception {
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.waitFor("main menu", () -> GameHarness.getInt("menuState") == 0, 5000);
    GameHarness.menuReady();
  }

  @Test
  public void optionsToggleMusicVibrationAndTheSavedDemoFlag() throws Exception {
    GameHarness.openEntry(5, 9);
    // Each toggle is compared with the value read before select, so the test holds whatever the
    // starting settings are.
    boolean music = (Boolean) GameHarness.get("musicOn");
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("music toggled", () -> (Boolean) GameHarness.get("musicOn") != music, 3000);
    boolean vibration = (Boolean) GameHarness.get("soundEnabled");
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("vibration toggled", () -> (Boolean) GameHarness.get("soundEnabled") != vibration, 3000);
    boolean demo = (Boolean) GameHarness.get("flagE");
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("demo toggled", () -> (Boolean) GameHarness.get("flagE") != demo, 3000);
    // Byte 2 holds the new demo flag: if it was on before the toggle, it is now off and the byte
    // must be 0.
    assertEquals(demo ? 0 : 1, GameHarness.savedRecord()[2]);
    back();
  }

  @Test
  public void resetProgressAsksFirstAndRewritesTheRecord() throws Exception {
    // The cheat entered twice unlocks every theme and leaves full marks off, so the reset has
    // progress to clear.
    GameHarness.cheat();
    GameHarness.cheat();
    GameHarness.openEntry(5, 9);
    // Past music, vibration and demo (0, 1 and 2 downs), a third DOWN reaches the reset entry.
    for (int i = 0; i < 3; i++) {
      GameHarness.press(GameHarness.DOWN);
    }
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("confirm", () -> GameHarness.getInt("menuState") == 12, 5000);
    Thread.sleep(500);
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("options", () -> GameHarness.getInt("menuState") == 9, 5000);
    byte[] record = GameHarness.savedRecord();
    // Themes are stored backward from progressEnd, at progressEnd - theme; themes 1 to 6 must be
    // 0, and theme 0 is not checked.
    for (int theme = 1; theme < 7; theme++) {
      assertEquals(0, record[SaveLayout.progressEnd - theme]);
    }
    GameHarness.menuReady();
    back();
  }

  @Test
  public void linkEntriesOpenTheirLinkAndBackReturns() throws Exception {
    GameHarness.openEntry(3, 7);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.waitFor("main menu", () -> GameHarness.getInt("menuState") == 0, 5000);
    GameHarness.menuReady();
    GameHarness.openEntry(4, 8);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.waitFor("main menu", () -> GameHarness.getInt("menuState") == 0, 5000);
    GameHarness.menuReady();
  }

  @Test
  public void levelInfoShowsALevelsScrollingTextAndGoesBack() throws Exception {
    GameHarness.openEntry(2, 3);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.awaitWheel();
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("level text", () -> GameHarness.getInt("menuState") == 11, 5000);
    GameHarness.menuReady();
    assertEquals(0, GameHarness.getInt("itemIndex"));
    // Holding DOWN for 600 ms must move creditsScrollY away from 65.
    GameHarness.hold(GameHarness.DOWN, 600);
    assertNotEquals(65, GameHarness.getInt("creditsScrollY"));
    // Down scrolls no further than the text's end: its last line stays in the text area.
    int scrolled;
    int presses = 0;
    // DOWN is pressed until the scroll stops changing, at most 80 times, to find where the text
    // stops.
    do {
      scrolled = GameHarness.getInt("creditsScrollY");
      GameHarness.press(GameHarness.DOWN);
    } while (GameHarness.getInt("creditsScrollY") != scrolled && ++presses < 80);
    // The line step is sharedCounter plus frameCounter; the stop position plus labelWidth steps
    // must still pass 65. For example, -200 plus 20 steps of 14 gives 80.
    int lineStep = GameHarness.getInt("sharedCounter") + GameHarness.getInt("frameCounter");
    assertTrue("the text stops at " + scrolled, scrolled + GameHarness.getInt("labelWidth") * lineStep > 65);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.awaitWheel();
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.waitFor("info list", () -> GameHarness.getInt("menuState") == 3, 5000);
    GameHarness.menuReady();
    back();
  }

  @Test
  public void helpAndCreditsOpenAndGoBack() throws Exception {
    GameHarness.openEntry(6, 13);
    back();
    GameHarness.openEntry(7, 10);
    // The version comes from the JAD the harness passes to the emulator.
    assertEquals("1.0.0", GloftMYCC.midlet.getAppProperty("MIDlet-Version"));
    // Credits must keep scrolling on their own: tickCounter has to grow within 500 ms.
    int scrolled = GameHarness.getInt("tickCounter");
    Thread.sleep(500);
    assertTrue(GameHarness.getInt("tickCounter") > scrolled);
    back();
  }

  @Test
  public void cheatUnlocksEveryThemeAndSaves() throws Exception {
    assertNotEquals(Boolean.TRUE, GameHarness.get("cheatActive"));
    GameHarness.cheat();
    assertEquals(Boolean.TRUE, GameHarness.get("cheatActive"));
    byte[] record = GameHarness.savedRecord();
    int[] progress = (int[]) GameHarness.get("bitmaskArray");
    for (int theme = 0; theme < progress.length; theme++) {
      assertTrue(progress[theme] > 0);
      // Each theme's progress must be positive and match the saved byte at progressEnd - theme, so
      // the cheat saved at once.
      assertEquals(progress[theme], record[SaveLayout.progressEnd - theme]);
    }
    // A second entry switches cheatActive off again.
    GameHarness.cheat();
    assertEquals(Boolean.FALSE, GameHarness.get("cheatActive"));
  }
}
