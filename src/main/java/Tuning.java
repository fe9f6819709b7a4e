/**
 * Holds one mutable static default delay, set to 25.
 */
final class Tuning {
  public static int defaultDelay = 25;
}
