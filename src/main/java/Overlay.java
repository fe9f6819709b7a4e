import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The link helper behind the two link entries of the main menu. The links are the MIDlet
 * properties "Link-1" and "Link-2" (JAD or manifest); an entry is shown only when its link is
 * set. Opening a link hands its URL to the MIDlet's platformRequest (the host's part) and shows
 * a screen with the caption until back (command 26) closes it.
 */
final class Overlay {
  private static MIDlet midlet;
  private static int width;
  private static int height;
  private static String caption;
  private static boolean open;

  static void init(MIDlet owner, GameController controller, int w, int h) {
    midlet = owner;
    width = w;
    height = h;
  }

  private static String link(int index) {
    return midlet == null ? null : midlet.getAppProperty("Link-" + index);
  }

  static boolean isPrimaryLinkShown() {
    return link(1) != null;
  }

  static boolean isSecondaryLinkShown() {
    return link(2) != null;
  }

  static void launchPrimaryLink(String text, int index) {
    launch(link(1), text);
  }

  static void launchSecondaryLink(String text, int index) {
    launch(link(2), text);
  }

  private static void launch(String url, String text) {
    caption = text;
    open = true;
    try {
      midlet.platformRequest(url);
    } catch (ConnectionNotFoundException e) {
      caption = e.toString();
    }
  }

  /** Takes one menu command; true when the overlay is closed and there is nothing to draw. */
  static boolean isAvailable(int command) {
    if (command == 26) {
      open = false;
    }
    return !open;
  }

  static void draw(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    g.setColor(0xffffff);
    g.drawString(caption, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
  }

  static void drawIcon(Graphics g, Image icon, int x, int y, int anchor) {
    g.drawImage(icon, x, y, anchor);
  }
}
