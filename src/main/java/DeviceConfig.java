/**
 * Per-device switches. keyInputMode selects per-key states (ResourceLoader.keyStates) instead of
 * the key bit mask; rgbBufferSize is the pixel count of the buffer used to cut modules out of a
 * shared image (one full screen).
 */
final class DeviceConfig {
  static final boolean keyInputMode = true;
  static final int rgbBufferSize = 176 * 220;
}
