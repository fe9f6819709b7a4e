/**
 * Progress flag read when the last theme is finished: set (1) while progress is earned in play
 * and cleared by the menu cheat, so the closing message only follows real progress.
 */
final class Progress {
  static boolean isFlagSet() {
    return GloftMYCC.controller.flagsByte != 0;
  }
}
