import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigames 0 to 8 from their stage start to their grade (see MinigamePlay). */
public class MinigameTest {
  @BeforeClass
  public static void startGame() throws Exception {
    MinigamePlay.startGameWithoutTheDemo();
  }

  @Test
  public void minigame0CutsThePieces() throws Exception {
    MinigamePlay.playsToItsGrade(20, MinigamePlay.CUT, MinigamePlay.CUT);
  }

  @Test
  public void minigame1ScrubsTheMapWithTheCursor() throws Exception {
    MinigamePlay.playsToItsGrade(1, MinigamePlay.keys(GameHarness.FIRE), MinigamePlay.keys(GameHarness.RIGHT, GameHarness.DOWN));
  }

  @Test
  public void minigame2PicksTheSequence() throws Exception {
    MinigamePlay.playsToItsGrade(2, MinigamePlay.keys(GameHarness.FIRE), MinigamePlay.keys(GameHarness.RIGHT, GameHarness.FIRE));
  }

  @Test
  public void minigame8PushesTheWheelLeftAndRight() throws Exception {
    MinigamePlay.playsToItsGrade(8, () -> GameHarness.hold(GameHarness.LEFT, 400), MinigamePlay.keys(GameHarness.LEFT, GameHarness.RIGHT));
    assertTrue("the meter shows the distance pushed", GameHarness.getInt("barMax") >= 500);
  }

  @Test
  public void minigame3PlacesRingsOnTheTurningWheel() throws Exception {
    MinigamePlay.playsToItsGrade(3, MinigamePlay.keys(GameHarness.FIRE), MinigamePlay.keys(GameHarness.FIRE));
  }

  @Test
  public void minigame4TracesTheRouteWithTheArrows() throws Exception {
    MinigamePlay.playsToItsGrade(4, MinigamePlay.keys(GameHarness.UP), MinigamePlay.TRACE);
  }

  @Test
  public void minigame5MovesAndReleasesDrops() throws Exception {
    MinigamePlay.playsToItsGrade(5, MinigamePlay.keys(GameHarness.FIRE), MinigamePlay.FILL);
  }

  @Test
  public void minigame6FollowsTheOvenLanesAfterTheRingStage() throws Exception {
    MinigamePlay.playsToItsGrade(6, MinigamePlay.keys(GameHarness.FIRE), () -> {
      if (GameHarness.getInt("minigameId") == 3) {
        GameHarness.press(GameHarness.FIRE);
      } else {
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.LEFT);
      }
    });
  }

  @Test
  public void minigame7SteersIntoTheTarget() throws Exception {
    MinigamePlay.playsToItsGrade(7, MinigamePlay.keys(GameHarness.DOWN), MinigamePlay.TARGET);
  }
}
