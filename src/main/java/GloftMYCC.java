/*
 * Starts the game as a MIDlet: the first startApp creates and sets up one GameController, every
 * startApp resumes it, pauseApp pauses it, and destroyApp shuts down ResourceLoader once a
 * controller exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMYCC extends MIDlet {
  static GameController controller = null;
  static MIDlet midlet = null;

  public GloftMYCC() {
    midlet = this;
  }

  public final void startApp() {
    if (controller == null) {
      controller = new GameController(this, Display.getDisplay(this));
      controller.setup();
    }
    controller.resume();
  }

  public final void pauseApp() {
    controller.pause();
  }

  public final void destroyApp(boolean unconditional) {
    if (controller != null) ResourceLoader.shutdown();
  }
}
