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
    MinigamePlay.playsToItsGrade(10, MinigamePlay.keys(), MinigamePlay.SERVE);
  }

  @Test
  public void minigame11BuildsBlocksOnTheBase() throws Exception {
    MinigamePlay.playsToItsGrade(11, MinigamePlay.keys(GameHarness.FIRE), MinigamePlay.BUILD);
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
    // Up starts the climb; once it climbs fast (state 2), down is pressed as the height comes within
    // the slow-down of the 20 px mark: 20 frames at 40 (fixed point) on top of one fast step of 180.
    MinigamePlay.playsToItsGrade(15, MinigamePlay.keys(GameHarness.UP), () -> {
      if (GameHarness.getInt("flipCount") == 2 && GameHarness.getInt("flipIndex") >= (20 << 8) - 20 * 40 - 180) {
        GameHarness.press(GameHarness.DOWN);
      }
    });
  }

  @Test
  public void minigame16TiltsAndPours() throws Exception {
    // Select is held to tilt the bottle while its stream is thin (flowFrame 0, under half the
    // spill flow) and let go while the stream is thick, so the tilt falls back.
    MinigamePlay.playsToItsGrade(16, MinigamePlay.keys(), () -> GameHarness.keyDown(GameHarness.FIRE, GameHarness.getInt("flowFrame") == 0));
  }

  @Test
  public void minigame17JumpsRightAndLeft() throws Exception {
    // The jumper waits for its jump key (state 0) on the side it faces: right while serving, else left.
    MinigamePlay.playsToItsGrade(17, MinigamePlay.keys(), () -> {
      if (GameHarness.getInt("ballSpeed") == 0) {
        GameHarness.press(Boolean.TRUE.equals(GameHarness.get("isServing")) ? GameHarness.RIGHT : GameHarness.LEFT);
      }
    });
  }

  @Test
  public void minigame18KeepsTheMarkerInTheGap() throws Exception {
    MinigamePlay.playsToItsGrade(18, MinigamePlay.keys(GameHarness.UP), MinigamePlay.FOLLOW);
  }

  @Test
  public void minigame19GrabsAndCarriesPieces() throws Exception {
    MinigamePlay.playsToItsGrade(19, MinigamePlay.keys(), MinigamePlay.CARRY);
  }

  @Test
  public void minigame9ChargesAndThrowsAfterMinigame16() throws Exception {
    int[] power = {0};
    MinigamePlay.playsToItsGrade(9, MinigamePlay.keys(GameHarness.FIRE), () -> {
      MinigamePlay.THROW.send();
      power[0] = Math.max(power[0], GameHarness.getInt("throwPower"));
    });
    assertTrue(power[0] > 0);
  }
}
