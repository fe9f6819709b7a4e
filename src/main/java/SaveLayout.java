/**
 * Byte offsets of the saved record (record 1 of the record store "GloftMYCC"). Bytes 0-3 and 5
 * are the header (slot, music, demo flag, volume, -, highest theme); the seven theme-progress
 * bytes are written downwards from progressEnd; then one flag byte, 33 grades, 33 two-byte
 * best scores (low byte first) and 20 attempt counters.
 */
final class SaveLayout {
  static final int progressEnd = 12;
  static final int flagsOffset = progressEnd + 1;
  static final int slotsOffset = flagsOffset + 1;
  static final int scoresOffset = slotsOffset + 33;
  static final int attemptsOffset = scoresOffset + 33 * 2;
  static final int recordSize = attemptsOffset + 20;
}
