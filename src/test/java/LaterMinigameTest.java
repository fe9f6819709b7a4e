import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Minigames 10 to 19 from their stage start to their grade (see MinigamePlay), then minigame 9,
 * whose charge table must outlive the tables minigame 16 releases.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaterMinigameTest {
  @BeforeClass
  public static void startGame() throws Exception {
    MinigamePlay.startGameWithoutTheDemo();
  }

  @Test
  public void minigame10ServesTheStations() throws Exception {
    MinigamePlay.playsToItsGrade(10, MinigamePlay.keys(), MinigamePlay.keys(GameHarness.RIGHT, GameHarness.FIRE, GameHarness.LEFT, GameHarness.FIRE));
  }

  @Test
  public void minigame11BuildsBlocksOnTheBase() throws Exception {
    MinigamePlay.playsToItsGrade(11, MinigamePlay.keys(GameHarness.FIRE), () -> GameHarness.hold(GameHarness.FIRE, 400));
  }

  @Test
  public void minigame12CollectsTheItemUnderTheCursor() throws Exception {
    MinigamePlay.playsToItsGrade(12, MinigamePlay.keys(), MinigamePlay.COLLECT);
  }

  @Test
  public void minigame13ChargesTheTension() throws Exception {
    MinigamePlay.playsToItsGrade(13, MinigamePlay.keys(GameHarness.FIRE), MinigamePlay.CHARGE);
  }

  @Test
  public void minigame14CatchesTheUnitsAndCarriesThemHome() throws Exception {
    MinigamePlay.playsToItsGrade(14, MinigamePlay.keys(), MinigamePlay.CATCH);
  }

  @Test
  public void minigame15ClimbsAndRests() throws Exception {
    MinigamePlay.playsToItsGrade(15, MinigamePlay.keys(GameHarness.UP), () -> GameHarness.hold(GameHarness.DOWN, 200));
  }

  @Test
  public void minigame16TiltsAndPours() throws Exception {
    MinigamePlay.playsToItsGrade(16, MinigamePlay.keys(), () -> GameHarness.hold(GameHarness.FIRE, 2000));
  }

  @Test
  public void minigame17JumpsRightAndLeft() throws Exception {
    MinigamePlay.playsToItsGrade(17, MinigamePlay.keys(), () -> {
      GameHarness.press(GameHarness.RIGHT);
      Thread.sleep(1000);
      GameHarness.press(GameHarness.LEFT);
      Thread.sleep(1000);
    });
  }

  @Test
  public void minigame18KeepsTheMarkerInTheGap() throws Exception {
    MinigamePlay.playsToItsGrade(18, MinigamePlay.keys(GameHarness.UP), () -> GameHarness.hold(GameHarness.UP, 300));
  }

  @Test
  public void minigame19GrabsAndCarriesPieces() throws Exception {
    MinigamePlay.playsToItsGrade(19, MinigamePlay.keys(), MinigamePlay.CARRY);
  }

  @Test
  public void minigame9ChargesAndThrowsAfterMinigame16() throws Exception {
    int[] power = {0};
    MinigamePlay.playsToItsGrade(9, MinigamePlay.keys(GameHarness.FIRE), () -> {
      GameHarness.hold(GameHarness.FIRE, 600);
      power[0] = Math.max(power[0], GameHarness.getInt("throwPower"));
    });
    assertTrue(power[0] > 0);
  }
}
