/*
 * The tests run in name order on one started game. The first checks that a locked theme and a
 * locked level leave the menu where it was, then backs out to the main menu. The second starts
 * level 8 from the level list. Because NAME_ASCENDING ties the order to the a/b prefixes, the
 * second test begins from the main menu that the first returns to.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play by theme and the level list: the locks of a first start, then a turned wheel's level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMenuTest {
  @BeforeClass
  public static void startGame() throws Exception {
    GameHarness.toMainMenu();
  }

  @Test
  public void aLockedThemeAndALockedLevelRefuse() throws Exception {
    GameHarness.openThemeGrid();
    GameHarness.press(GameHarness.RIGHT);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.press(GameHarness.FIRE);
    // After two FIRE presses on the second theme, a menuState still at 2 shows that the theme
    // refused to open.
    Thread.sleep(1500);
    assertEquals(2, GameHarness.getInt("menuState"));
    GameHarness.press(GameHarness.LEFT);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.awaitWheel();
    GameHarness.turnWheel();
    GameHarness.press(GameHarness.FIRE);
    Thread.sleep(1500);
    // State 29 with menuState 4 means the locked level kept the game in the menus instead of
    // loading it.
    assertEquals(29, ResourceLoader.currentState);
    assertEquals(4, GameHarness.getInt("menuState"));
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.waitFor("theme grid", () -> GameHarness.getInt("menuState") == 2, 5000);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    GameHarness.waitFor("main menu", () -> GameHarness.getInt("menuState") == 0, 5000);
    GameHarness.menuReady();
  }

  @Test
  public void bTheLevelListOpensAThemeWhoseTurnedWheelStartsThatLevel() throws Exception {
    GameHarness.startLevel(8);
    GameHarness.waitFor("level 8 loaded", () -> GameHarness.getInt("minigameId") == 8, 5000);
    assertEquals(8, GameHarness.getInt("itemIndex"));
  }
}
