import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet inside MicroEmulator (headless, in this JVM) and drives its canvas with keys. */
final class GameHarness {
  // MicroEmulator default device key codes
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static void start() throws Exception {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftMYCC",
        "--propertiesjad", "target/GloftMYCC.jad"});
    waitFor("controller", () -> GloftMYCC.controller != null, 10000);
  }

  /** Starts the game and goes through the sound prompt (sound off) and the title to the main menu. */
  static void toMainMenu() throws Exception {
    start();
    waitFor("sound prompt", () -> ResourceLoader.currentState == 6, 20000);
    press(FIRE);
    waitFor("title", () -> ResourceLoader.currentState == 7, 10000);
    press(FIRE);
    waitFor("main menu", () -> ResourceLoader.currentState == 29 && getInt("menuState") == 0, 5000);
    menuReady();
  }

  /** Waits until the menu's items have faded in (a select during the fade only ends the fade). */
  static void menuReady() throws InterruptedException {
    waitFor("menu items shown", () -> Boolean.TRUE.equals(get("fadeFinished")), 5000);
    Thread.sleep(300);
  }

  /** From the main menu: moves down to an entry and selects it; returns once its items are shown. */
  static void openEntry(int downs, int menuState) throws Exception {
    for (int i = 0; i < downs; i++) {
      press(DOWN);
    }
    press(FIRE);
    waitFor("menu state " + menuState, () -> getInt("menuState") == menuState, 5000);
    menuReady();
  }

  /** From the main menu: the theme grid, ready for keys. */
  static void openThemeGrid() throws InterruptedException {
    press(FIRE);
    waitFor("theme grid", () -> getInt("menuState") == 2, 5000);
    Thread.sleep(1000);
  }

  /** Waits until a theme's level wheel is open and ready for keys. */
  static void awaitWheel() throws InterruptedException {
    waitFor("level wheel", () -> getInt("menuState") == 4, 5000);
    Thread.sleep(1000);
  }

  /** Turns the open wheel one level on and waits until the turn has ended. */
  static void turnWheel() throws InterruptedException {
    press(DOWN);
    waitFor("wheel turned", () -> getInt("comboCount") == 0, 5000);
  }

  /** From the main menu: the theme grid, theme 0's wheel, its first level; returns when play has begun. */
  static void startFirstLevel() throws Exception {
    openThemeGrid();
    press(FIRE);
    awaitWheel();
    press(FIRE);
    waitFor("level", () -> ResourceLoader.currentState == 30, 5000);
  }

  /**
   * From the main menu: unlocks every level with the cheat entered twice (the second entry turns
   * the cheat's full marks off again, the unlock stays), then opens record k through the level
   * list: theme k % 7, its (k / 7)th level. Returns when play has begun.
   */
  static void startLevel(int k) throws Exception {
    cheat();
    cheat();
    openEntry(1, 1);
    for (int i = 0; i < k % 7; i++) {
      press(DOWN);
    }
    press(FIRE);
    awaitWheel();
    for (int i = 0; i < k / 7; i++) {
      turnWheel();
    }
    press(FIRE);
    waitFor("level", () -> ResourceLoader.currentState == 30, 5000);
  }

  /** The menu cheat: '1', '9', '7', '3'. */
  static void cheat() throws InterruptedException {
    for (int key : new int[] {'1', '9', '7', '3'}) {
      press(key);
    }
  }

  static void hold(int keyCode, long millis) throws InterruptedException {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(keyCode);
    Thread.sleep(millis);
    display.keyReleased(keyCode);
    Thread.sleep(120);
  }

  /** Puts a key down; it stays down until up(keyCode). */
  static void down(int keyCode) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
  }

  static void up(int keyCode) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
  }

  static void press(int keyCode) throws InterruptedException {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(keyCode);
    Thread.sleep(120);
    display.keyReleased(keyCode);
    Thread.sleep(120);
  }

  static void waitFor(String what, java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (state " + ResourceLoader.currentState + ")");
      }
      Thread.sleep(20);
    }
  }

  /** A field of the running controller (tests read the game's own state). */
  static Object get(String name) {
    try {
      Field f = GameController.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : GloftMYCC.controller);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static int getInt(String name) {
    return ((Number) get(name)).intValue();
  }

  static byte[] savedRecord() throws Exception {
    RecordStore store = RecordStore.openRecordStore("GloftMYCC", false);
    try {
      return store.getRecord(1);
    } finally {
      store.closeRecordStore();
    }
  }
}
