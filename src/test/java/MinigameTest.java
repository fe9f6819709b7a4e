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
    MinigamePlay.playsToItsGrade(1, MinigamePlay.SCRUB_START, MinigamePlay.SCRUB);
  }

  @Test
  public void minigame2PicksTheSequence() throws Exception {
    // The shown order is answerRow; the strip (hitRecord) turns right until the answer due
    // (placedCount) stands under the marker (hitCount22), then 5 picks it. The shown notes
    // (pickCount 1) stay in view until each has moved past the right edge.
    long[] shown = new long[2];
    MinigamePlay.Keys timesTheShow = () -> {
      if (GameHarness.getInt("pickCount") == 1) {
        shown[shown[0] == 0 ? 0 : 1] = System.currentTimeMillis();
      }
    };
    MinigamePlay.playsToItsGrade(2, () -> {
      timesTheShow.send();
      GameHarness.press(GameHarness.FIRE);
    }, () -> {
      timesTheShow.send();
      if (GameHarness.getInt("pickCount") != 2 || GameHarness.getInt("hitX") != GameHarness.getInt("hitY")) {
        return;
      }
      int[] strip = (int[]) GameHarness.get("hitRecord");
      int[] answers = (int[]) GameHarness.get("answerRow");
      if (strip[GameHarness.getInt("hitCount22")] == answers[GameHarness.getInt("placedCount")]) {
        GameHarness.press(GameHarness.FIRE);
      } else {
        GameHarness.press(GameHarness.RIGHT);
      }
    });
    assertTrue("the notes are shown for " + (shown[1] - shown[0]) + " ms", shown[1] - shown[0] >= 1000);
  }

  @Test
  public void minigame8PushesTheWheelLeftAndRight() throws Exception {
    MinigamePlay.playsToItsGrade(8, () -> GameHarness.hold(GameHarness.LEFT, 400), MinigamePlay.keys(GameHarness.LEFT, GameHarness.RIGHT));
    assertTrue("the meter shows the distance pushed", GameHarness.getInt("barMax") >= 500);
  }

  @Test
  public void minigame3PlacesRingsOnTheTurningWheel() throws Exception {
    MinigamePlay.playsToItsGrade(3, MinigamePlay.keys(GameHarness.FIRE), MinigamePlay.RING);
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
    // The oven: the lane (avatarOffset) is moved to the track's lane at the current slot, or in
    // a gap to the next one; barSegments holds (lane, slots) pairs, lane -1 for a gap.
    MinigamePlay.playsToItsGrade(6, MinigamePlay.keys(GameHarness.FIRE), () -> {
      if (GameHarness.getInt("minigameId") == 3) {
        MinigamePlay.RING.send();
        return;
      }
      int[] track = (int[]) GameHarness.get("barSegments");
      if (track == null) {
        return;
      }
      int slot = GameHarness.getInt("elapsedTime") * GameHarness.getInt("pixelScale") / GameHarness.getInt("trackTotalLength");
      int lane = -1;
      for (int i = 0, end = 0; i < track.length && lane == -1; i += 2) {
        end += track[i + 1];
        if (end > slot) {
          lane = track[i];
        }
      }
      int at = GameHarness.getInt("avatarOffset");
      if (lane != -1 && lane != at) {
        GameHarness.press(lane < at ? GameHarness.LEFT : GameHarness.RIGHT);
      }
    });
  }

  @Test
  public void minigame7SteersIntoTheTarget() throws Exception {
    MinigamePlay.playsToItsGrade(7, MinigamePlay.keys(GameHarness.DOWN), MinigamePlay.TARGET);
  }
}
