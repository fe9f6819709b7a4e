/*
 * The engine base of GameController: a full-screen MIDP canvas with its own frame thread. Each
 * frame the thread asks for a repaint and waits for it; paint takes the key snapshot, stores the
 * screen Graphics in the static graphics field, and runs GameController.update() once. All the
 * helpers that update() uses are static here: keys, the frame clock and counter, Graphics
 * wrappers, fixed point (8 fractional bits) and trigonometry (256 angle units per turn), random
 * numbers, the resource-pack reader with its array decoder, string tables, the record store,
 * vibration and tones.
 *
 * A resource pack is read by opening it with openResource and then calling readBytes or
 * readObject; each of these moves one shared stream and keeps streamPos in step. The format: a
 * little-endian header of record count, chunk count and the first record of each chunk, then one
 * offset table per chunk; the first byte of every non-empty record is its type byte (the MIME
 * index into the "/0" list for sounds), which the readers skip and keep in lastSize.
 *
 * Most members came from the 128-wide version's main class (GameCanvas.11.java) and were renamed to
 * the spellings the program calls.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

abstract class ResourceLoader extends Canvas implements Runnable {
   // ---------------------------------------------------------------- lifecycle and frame state

   /**
    * The MIDlet and its Display, as handed to the constructor. The MIDlet is ended through
    * notifyDestroyed when currentState becomes -1; the Display shows the canvas and vibrates.
    */
   static Object midlet;
   static Object display;
   /**
    * The one canvas, so the static shutdown can stop its frame thread.
    */
   private static ResourceLoader instance;
   private Thread frameThread;
   private static volatile boolean running;
   private static volatile boolean paused;
   /**
    * Set by paint after a frame that started in state -1, so update has run its quit work once;
    * the frame thread then shuts down and ends the MIDlet.
    */
   private static volatile boolean quitPending;
   /**
    * The top-level state that update() switches on. 0 runs the one-time startup; -1 quits.
    */
   static int currentState;
   /**
    * Set by showNotify and resume and cleared after the next frame, so that frame redraws
    * everything and resumes the music.
    */
   static boolean repaintFlag;
   /**
    * Set by the suspend hook (GameController.handleSoftKey) when it has run; cleared by showNotify
    * and resume. pause() and hideNotify() skip the hook while it is set, so one interruption runs
    * it once.
    */
   static boolean pauseRequested;
   /**
    * The screen Graphics of the frame being painted. Valid while update() runs.
    */
   static Graphics graphics;
   /**
    * Canvas size, read at every frame; centerX/centerY are half of it.
    */
   static int displayWidth;
   static int displayHeight;
   static int centerX;
   static int centerY;
   /**
    * Frames painted so far; it grows by one after each update().
    */
   static int frameTick;
   /**
    * Milliseconds between the start of the previous frame and the start of this one.
    */
   static int frameDelta;
   /**
    * The frame clock: the system time taken once at the start of each frame, so every read in
    * one frame sees the same value. currentTime() returns it.
    */
   private static long frameClock;
   /**
    * Minimum frame period: 1000 / GameConfig.frameRateFps, 40 ms at 25 fps.
    */
   private static int frameDelayMs;
   /**
    * Time of the last completed frame wait; run clamps it so a clock that moves backwards cannot
    * stall the wait.
    */
   private long lastFrameTime2;

   // ---------------------------------------------------------------- resource packs

   private static String resourceName;
   private static InputStream resourceStream;
   /**
    * Number of bytes consumed from resourceStream since it was opened, compared by seekRecord with
    * record offsets to decide between skipping forward and reopening.
    */
   private static int streamPos;
   private static short recordCount;
   /**
    * Offset table of the current chunk, with one more entry than it has records, so record i spans
    * recordOffsets[i] to recordOffsets[i + 1].
    */
   private static int[] recordOffsets;
   private static short recordTotal;
   /**
    * First record id of each chunk, ascending, as read from the archive header.
    */
   private static short[] recordStarts;
   private static int recordIndex;
   private static byte[] skipBuffer;
   /**
    * The type byte of the record last sought: the first byte of a non-empty record, which is not
    * data. For sounds it is the MIME index that getMimeType takes; -1 for an empty record.
    */
   static int lastSize;
   /**
    * The MIME type strings from "/0", loaded once by selectBank.
    */
   private static byte[][] mimeTypes;
   /**
    * Bytes read by readSerialized and its readers, which bypass readByte and so must be added to
    * streamPos afterwards.
    */
   private static int byteCount;

   // ---------------------------------------------------------------- keys

   /**
    * Per-frame key snapshot, indexed by game key 0..19 (0 = unmapped key): 1 on the first frame
    * a key is down, 2, 3, ... while it stays down, and the negated hold count on the frame it is
    * released. 0 otherwise.
    */
   static byte[] keyStates;
   /**
    * Per-key counts written by the key callbacks and advanced once per frame: positive while
    * held (frames held, capped at 126), negated on release.
    */
   static byte[] keyHoldTimes;
   /**
    * Bit i set when keyStates[i] is negative this frame (key i released), the bit form of the
    * same key event for GameController.getPressedKey's mask mode.
    */
   static int keyMask;
   private static Hashtable keyCodeMap;
   private static Hashtable gameKeyMap;

   // ---------------------------------------------------------------- math

   private static Random random;
   /**
    * Angles: 256 units per turn (TrigTable.angleShift = 8).
    */
   static final int ANGLE_90;
   static final int ANGLE_180;
   static final int ANGLE_270;
   static final int ANGLE_360;
   /**
    * Pi with 8 fractional bits.
    */
   static final int fixedPi = 804;
   /**
    * The t range of drawBarSegments: t runs from 0 to curveRange.
    */
   static final int curveRange = 256;
   /**
    * The point computed by drawBarSegments.
    */
   static int frameXOffset;
   static int frameYOffset;
   /**
    * Cosine of 0 .. ANGLE_90 with 8 fractional bits (ANGLE_90 + 1 entries); cos and sin fold the
    * other quarters onto it.
    */
   private static int[] trigTable;
   /**
    * atan2's first-octant table: the angle whose tangent is i / 256, for i = 0 .. 256.
    */
   private static int[] atanTable;

   // ---------------------------------------------------------------- strings, records, tones

   private static int stringCount;
   private static String encoding;
   private static byte[] stringBytes;
   /**
    * String start offsets with one extra entry, so string i spans stringOffsets[i] to
    * stringOffsets[i + 1].
    */
   private static int[] stringOffsets;
   private static String[] strings;
   private static RecordStore recordStore;
   /**
    * Time at which the tone started by playTone ends; no new tone starts before it.
    */
   private static long toneEnd;

   static {
      currentState = 0;
      graphics = null;
      frameDelayMs = 1000 / GameConfig.frameRateFps;
      // Angle constants for a quarter, half, three quarters and a full turn, converted from
      // degrees by angleIndex so that angle code can compare against them in its own units.
      ANGLE_90 = angleIndex(90);
      ANGLE_180 = angleIndex(180);
      ANGLE_270 = angleIndex(270);
      ANGLE_360 = angleIndex(360);
      encoding = "UTF-8";
      trigTable = new int[ANGLE_90 + 1];
      for (int i = 0; i <= ANGLE_90; ++i) {
         trigTable[i] = (int) Math.floor(256.0 * Math.cos(i * Math.PI * 2 / ANGLE_360) + 0.5);
      }
      // Sized 20 because the internal key numbers in the maps go up to 19.
      keyStates = new byte[20];
      keyHoldTimes = new byte[20];
      seedRandom(System.currentTimeMillis());
      frameClock = System.currentTimeMillis();
   }

   /**
    * Builds the full-screen canvas and the key tables. midlet is the MIDlet (ended when
    * currentState becomes -1), display its Display. Nothing runs until setup().
    */
   ResourceLoader(Object midlet, Object display) {
      ResourceLoader.midlet = midlet;
      ResourceLoader.display = display;
      instance = this;
      gameKeyMap = new Hashtable();
      keyCodeMap = new Hashtable();
      // digit, '#', '*' and soft key codes mapped to game keys: '0'..'9' = 6..15, '*' = 16,
      // '#' = 17, left soft = 18, right soft = 19
      for (int digit = 0; digit <= 9; ++digit) {
         keyCodeMap.put(new Integer(Canvas.KEY_NUM0 + digit), new Integer(6 + digit));
      }
      keyCodeMap.put(new Integer('#'), new Integer(17));
      keyCodeMap.put(new Integer('*'), new Integer(16));
      keyCodeMap.put(new Integer(-6), new Integer(18));
      keyCodeMap.put(new Integer(-7), new Integer(19));
      // direction and select key codes of the default device: 1 up, 2 down, 3 left, 4 right,
      // 5 fire; other devices go through getGameAction in mapKeyCode
      gameKeyMap.put(new Integer(-5), new Integer(5));
      gameKeyMap.put(new Integer(-1), new Integer(1));
      gameKeyMap.put(new Integer(-2), new Integer(2));
      gameKeyMap.put(new Integer(-3), new Integer(3));
      gameKeyMap.put(new Integer(-4), new Integer(4));
      setFullScreenMode(true);
      readScreenSize();
      this.lastFrameTime2 = System.currentTimeMillis();
   }

   /**
    * Called once per frame from paint, with graphics set to the screen.
    */
   abstract void update();

   /**
    * The suspend hook, run by pause() and hideNotify() once per interruption (GameController
    * overrides it: it pauses the music and moves play to the pause menu).
    */
   protected void handleSoftKey() {
   }

   /**
    * Starts the frame thread. GloftMYCC calls it once, after the constructor.
    */
   public final void setup() {
      if (this.frameThread == null) {
         running = true;
         this.frameThread = new Thread(this);
         this.frameThread.start();
      }
   }

   /**
    * Shows the canvas and lets frames run again; the next frame redraws everything.
    */
   public final void resume() {
      paused = false;
      pauseRequested = false;
      repaintFlag = true;
      flushInput();
      if (display != null) {
         ((Display) display).setCurrent(this);
      }
   }

   /**
    * Stops frames until resume() and runs the suspend hook.
    */
   public final void pause() {
      paused = true;
      this.suspendGame();
      flushInput();
   }

   /**
    * Ends the frame thread and releases the open resource stream, the record store and the
    * strings. Safe to call more than once; GloftMYCC.destroyApp calls it.
    */
   static void shutdown() {
      running = false;
      paused = true;
      closeResource();
      closeRecordStore();
      clearStrings();
      flushResources();
   }

   /**
    * Asks for garbage collection after resources were dropped.
    */
   static void flushResources() {
      System.gc();
   }

   private void suspendGame() {
      // Only after the first frame, when the game has started, and once per interruption.
      if (frameTick > 0 && !pauseRequested) {
         try {
            this.handleSoftKey();
         } catch (RuntimeException e) {
            e.printStackTrace();
         }
         pauseRequested = true;
      }
   }

   /**
    * The frame loop. Each pass repaints and waits for the paint (which runs update), then yields
    * until frameDelayMs has passed since the previous frame ended. When a frame ran in state -1 it
    * shuts down and ends the MIDlet.
    */
   public final void run() {
      while (running) {
         if (!paused) {
            this.repaint();
            this.serviceRepaints();
         }

         if (quitPending) {
            shutdown();
            if (midlet != null) {
               ((MIDlet) midlet).notifyDestroyed();
            }
            return;
         }

         try {
            Thread.yield();
            long now = System.currentTimeMillis();
            // If the clock went backwards, for example last 5000 and now 4000, the last time becomes
            // 4000 so the wait lasts at most frameDelayMs.
            this.lastFrameTime2 = Math.min(this.lastFrameTime2, now);

            // wait until the frame delay has passed since the last frame
            while(now - this.lastFrameTime2 < (long)frameDelayMs) {
               Thread.sleep(Math.max(1L, (long)frameDelayMs - (now - this.lastFrameTime2)));
               now = System.currentTimeMillis();
               this.lastFrameTime2 = Math.min(this.lastFrameTime2, now);
            }

            // The end of the wait becomes the reference for the next frame's delay.
            this.lastFrameTime2 = System.currentTimeMillis();
         } catch (Exception e) {
         }
      }
   }

   /**
    * One frame: clock, screen size, key snapshot, update(), frame count; repaintFlag is cleared
    * afterwards.
    */
   protected final void paint(Graphics g) {
      graphics = g;
      long now = System.currentTimeMillis();
      frameDelta = (int) Math.max(0L, now - frameClock);
      frameClock = now;
      this.readScreenSize();
      takeKeySnapshot();
      int state = currentState;

      try {
         this.update();
      } catch (RuntimeException e) {
         e.printStackTrace();
      }

      if (state == -1) {
         quitPending = true;
      }

      ++frameTick;
      repaintFlag = false;
   }

   public final void hideNotify() {
      this.suspendGame();
      flushInput();
   }

   public final void showNotify() {
      pauseRequested = false;
      repaintFlag = true;
   }

   protected void sizeChanged(int w, int h) {
      this.readScreenSize();
      repaintFlag = true;
   }

   private void readScreenSize() {
      int w = this.getWidth();
      int h = this.getHeight();
      displayWidth = w > 0 ? w : GameConfig.screenWidth;
      displayHeight = h > 0 ? h : GameConfig.screenHeight;
      centerX = displayWidth >> 1;
      centerY = displayHeight >> 1;
   }

   // ---------------------------------------------------------------- clock

   /**
    * The frame clock in milliseconds (system time at the start of the current frame).
    */
   static long currentTime() {
      return frameClock;
   }

   // ---------------------------------------------------------------- keys

   protected final void keyPressed(int keyCode) {
      byte key = this.mapKeyCode(keyCode);
      // Ignores presses while the key is already held, so keyRepeated, which delegates here, never
      // adds more counts.
      if (keyHoldTimes[key] > 0) {
         return;
      }

      // A key released earlier has a negative count, which is reset to 0 before the new press is
      // counted.
      if (keyHoldTimes[key] < 0) {
         keyHoldTimes[key] = 0;
      }

      if (keyHoldTimes[key] < 126) {
         ++keyHoldTimes[key];
      }

   }

   protected final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   // a released key is marked by a negative count
   protected final void keyReleased(int keyCode) {
      byte key = this.mapKeyCode(keyCode);
      if (keyHoldTimes[key] > 0) {
         keyHoldTimes[key] = (byte)(-keyHoldTimes[key]);
      }

   }

   /**
    * Hashtable lookups need an object key, hence the Integer wrapper. keyCodeMap is tried before
    * gameKeyMap, then the device's game action. An unmapped code yields slot 0.
    */
   private byte mapKeyCode(int keyCode) {
      Integer code = new Integer(keyCode);
      Integer mapped;
      if ((mapped = (Integer)keyCodeMap.get(code)) != null) {
         return mapped.byteValue();
      } else if ((mapped = (Integer)gameKeyMap.get(code)) != null) {
         return mapped.byteValue();
      }

      int action = 0;
      try {
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      switch (action) {
      case Canvas.UP:
         return 1;
      case Canvas.DOWN:
         return 2;
      case Canvas.LEFT:
         return 3;
      case Canvas.RIGHT:
         return 4;
      case Canvas.FIRE:
         return 5;
      default:
         return 0;
      }
   }

   /**
    * Copies the callback counts into keyStates for this frame and advances them: held keys count
    * one more frame, a delivered release goes back to 0. A key pressed and released between two
    * frames is first delivered as pressed (1) and its release on the next frame, so no tap is lost.
    */
   private static void takeKeySnapshot() {
      int mask = 0;

      for(int i = 0; i < 20; ++i) {
         byte count = keyHoldTimes[i];
         if (count < 0 && keyStates[i] <= 0) {
            keyStates[i] = 1;
         } else {
            keyStates[i] = count;
            if (count < 0) {
               keyHoldTimes[i] = 0;
               mask |= 1 << i;
            } else if (count > 0 && count < 126) {
               ++keyHoldTimes[i];
            }
         }
      }

      keyMask = mask;
   }

   static void flushInput() {
      if (keyStates != null && keyHoldTimes != null) {
         // Covers the 20 key slots. It is skipped when either array has not been allocated yet.
         for(int i = 0; i < 20; ++i) {
            keyStates[i] = 0;
            keyHoldTimes[i] = 0;
         }
      }

      keyMask = 0;
   }

   /**
    * True on every frame the key is down, the first included.
    */
   static boolean isKeyDown(int key) {
      return keyStates[key] > 0;
   }

   /**
    * Returns the lowest slot whose state is negative (released this frame), or -1 when there is
    * none.
    */
   static int lastKeyCode() {
      for(int i = 0; i < 20; ++i) {
         if (keyStates[i] < 0) {
            return i;
         }
      }

      return -1;
   }

   /**
    * True only on the first frame the key is down.
    */
   static boolean isKeyPressed(int key) {
      return keyStates[key] == 1;
   }

   /**
    * True on the frame the key is released.
    */
   static boolean isReleased(int key) {
      return keyStates[key] < 0;
   }

   // ---------------------------------------------------------------- graphics wrappers

   static void setColor(int rgb) {
      graphics.setColor(rgb);
   }

   static void fillRect(int x, int y, int width, int height) {
      graphics.fillRect(x, y, width, height);
   }

   static void drawRect(int x, int y, int width, int height) {
      graphics.drawRect(x, y, width, height);
   }

   static void drawLine(int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   static void setClip(int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   static void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
   }

   static void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
   }

   static void drawImage(Image image, int x, int y, int anchor) {
      graphics.drawImage(image, x, y, anchor);
   }

   // ---------------------------------------------------------------- fixed point and integer math

   /**
    * An int as a value with 8 fractional bits: 3 gives 768.
    */
   static int toFixed(int value) {
      return value << 8;
   }

   /**
    * Rounds a value with 8 fractional bits half up: 384 (1.5) gives 2, 383 gives 1. Because of the
    * arithmetic shift, -384 gives -1.
    */
   static int fromFixed(int value) {
      return value + 128 >> 8;
   }

   static int abs(int value) {
      return value < 0 ? -value : value;
   }

   static int min(int a, int b) {
      return a < b ? a : b;
   }

   static int max(int a, int b) {
      return a > b ? a : b;
   }

   /**
    * Integer square root, rounded down; 0 for values of 0 or less.
    */
   static int sqrt(int value) {
      if (value <= 0) {
         return 0;
      }

      int root = value;
      int next = (root >> 1) + (root & 1);
      while (next < root) {
         root = next;
         next = (root + value / root) >> 1;
      }

      return root;
   }

   /**
    * 1 << bit.
    */
   static int bitMask(int bit) {
      return 1 << bit;
   }

   // ---------------------------------------------------------------- random

   static void seedRandom(long seed) {
      if (random == null) {
         random = new Random(seed);
      } else {
         random.setSeed(seed);
      }
   }

   /**
    * Returns a value from min up to but not including max. For example, min 3, max 7 and next 10
    * give 3 + 10 % 4 = 5. When max equals min it returns min without drawing.
    */
   static int randomRange(int min, int max) {
      int next;
      if (max != min) {
         if ((next = random.nextInt()) < 0) {
            next = -next;
         }

         min += next % (max - min);
      }

      return min;
   }

   // ---------------------------------------------------------------- trigonometry

   /**
    * Converts to units of 256 per full turn, truncating: 90 gives 64 and 45 gives 32.
    */
   static int angleIndex(int degrees) {
      return (degrees << 8) / 360;
   }

   static int sin(int angle) {
      // Uses the quarter-period shift between the two curves, so it shares cos's table and
      // folding.
      return cos(ANGLE_90 - angle);
   }

   // the table covers one quarter turn; the other quarters are mirrored from it
   static int cos(int angle) {
      if (angle < 0) {
         angle = -angle;
      }

      int index;
      // Masking with ANGLE_360 - 1 folds the angle into one turn, which needs ANGLE_360 to be a
      // power of two. Index equal to ANGLE_90 is read directly, so the table needs
      // ANGLE_90 + 1 entries.
      if ((index = angle & ANGLE_360 - 1) <= ANGLE_90) {
         return trigTable[index];
      } else if (index < ANGLE_180) {
         return -trigTable[ANGLE_180 - index];
      } else if (index <= ANGLE_270) {
         return -trigTable[index - ANGLE_180];
      } else {
         return trigTable[ANGLE_360 - index];
      }
   }

   /**
    * Returns sine over cosine with 8 fractional bits, for example 256 at 45 degrees.
    * Integer.MAX_VALUE serves as the value where cosine is zero.
    */
   private static int tangent(int angle) {
      int denominator;
      if ((denominator = cos(angle)) == 0) {
         return Integer.MAX_VALUE;
      } else {
         int numerator = sin(angle);
         return (numerator << 8) / denominator;
      }
   }

   /**
    * Searches angles from `from` to `to` for the step whose ratios from tangent bracket value. It
    * returns that step's start angle. When none matches, it falls back to a quarter or
    * three-quarter point that bounds the range, else 0.
    */
   private static int findSegment(int from, int to, int value) {
      for(int angle = from; angle < to; ++angle) {
         if (tangent(angle) <= value && value < tangent(angle + 1)) {
            return angle;
         }
      }

      if (from == ANGLE_90 || to == ANGLE_90) {
         return ANGLE_90;
      }

      if (from == ANGLE_270 || to == ANGLE_270) {
         return ANGLE_270;
      }

      return 0;
   }

   /**
    * The angle of the vector (dx, dy), y pointing up, from 0 up to ANGLE_360: (1, 0) gives 0,
    * (0, 1) gives ANGLE_90. The smaller of |dx| and |dy| is divided by the larger and scaled by
    * 256, and the first-octant table value is added to or subtracted from the nearest quarter.
    */
   static int atan2(int dx, int dy) {
      if (atanTable == null) {
         atanTable = new int[256 + 1];
         for (int i = 1; i < 256 + 1; i++) {
            atanTable[i] = findSegment(0, ANGLE_90, i);
         }
      }

      if (dx == 0) {
         return dy > 0 ? ANGLE_90 : (dy == 0 ? 0 : ANGLE_270);
      } else if (dx > 0) {
         if (dy >= 0) {
            return dx >= dy ? atanTable[(dy << 8) / dx] : ANGLE_90 - atanTable[(dx << 8) / dy];
         }
         return dx >= -dy ? ANGLE_360 - atanTable[((-dy) << 8) / dx] : ANGLE_270 + atanTable[(dx << 8) / (-dy)];
      } else if (dy >= 0) {
         return -dx >= dy ? ANGLE_180 - atanTable[(dy << 8) / (-dx)] : ANGLE_90 + atanTable[((-dx) << 8) / dy];
      } else {
         return -dx >= -dy ? ANGLE_180 + atanTable[((-dy) << 8) / (-dx)] : ANGLE_270 - atanTable[((-dx) << 8) / (-dy)];
      }
   }

   /**
    * Reads the math tables of pack `name`, records first .. last: record first may hold the cos
    * quarter table (int[ANGLE_90 + 1], 256 = 1.0) and record first + 1 atan2's octant table
    * (int[257]). A record that is missing, empty or of another shape leaves the computed table in
    * place.
    */
   static void openResourceAt(String name, int first, int last) {
      try {
         openResource(name);

         for (int id = first; id <= last; ++id) {
            Object table = readObject(id);
            if (id == first && table instanceof int[] && ((int[]) table).length == ANGLE_90 + 1) {
               trigTable = (int[]) table;
            } else if (id == first + 1 && table instanceof int[] && ((int[]) table).length == 256 + 1) {
               atanTable = (int[]) table;
            }
         }
      } catch (Exception e) {
      }

      closeResource();
   }

   // ---------------------------------------------------------------- curves

   private static int interpolate(int start, int control, int end, int controlWeight, int startWeight, int endWeight) {
      // The three weights are products of two values from 0 to 256 and together sum to 65536,
      // since t² + 2t(256 - t) + (256 - t)² = 256². Dividing by 65536 therefore normalises the
      // result. At t = 128 each weight is 16384.
      return (start * startWeight + control * 2 * controlWeight + end * endWeight) / 65536;
   }

   // quadratic curve from (startX, startY) through the control point, t in 1/256 steps
   static void drawBarSegments(int startX, int startY, int controlX, int controlY, int endX, int endY, int t) {
      // At t = 0 the point is (startX, startY); at t = 256 it is (endX, endY). The result is left
      // in frameXOffset and frameYOffset.
      int endWeight = t * t;
      int rest;
      int startWeight = (rest = 256 - t) * rest;
      int controlWeight = rest * t;
      frameXOffset = interpolate(startX, controlX, endX, controlWeight, startWeight, endWeight);
      frameYOffset = interpolate(startY, controlY, endY, controlWeight, startWeight, endWeight);
   }

   // ---------------------------------------------------------------- byte arrays

   static short readShort(byte[] data, int offset) {
      // Little-endian 16 bits, sign-extended by the cast: 0xFF, 0xFF gives -1.
      return (short)(data[offset++] & 255 | (data[offset] & 255) << 8);
   }

   /**
    * The signed byte at offset.
    */
   static int byteAt(byte[] data, int offset) {
      return data[offset];
   }

   static void copyArray(Object src, int srcPos, Object dst, int dstPos, int len) {
      System.arraycopy(src, srcPos, dst, dstPos, len);
   }

   // ---------------------------------------------------------------- resource packs

   // header: total record count, chunk count, first record of each chunk
   static void openResource(String name) {
      // A repeated call with the same name returns at once and keeps the current stream position;
      // a new name closes the old stream and reads the new header.
      if (resourceName == null || name.compareTo(resourceName) != 0) {
         closeResource();
         resourceName = name;
         resourceStream = openStream(name);
         recordCount = (short)readShort();
         recordTotal = (short)readShort();
         recordStarts = new short[recordTotal];

         for(int i = 0; i < recordTotal; ++i) {
            recordStarts[i] = (short)readShort();
         }

         recordIndex = 0;
         // Chunk 0's offset table follows the header directly, so it is read while the stream sits
         // just after the chunk starts.
         loadRecordTable();
      }
   }

   private static InputStream openStream(String name) {
      // Looks the name up through this class, so through the MIDlet's class loader (String's loader
      // cannot see the jar on a modular JVM). Names need a leading '/' to resolve from the archive
      // root, as "/4" does.
      return ResourceLoader.class.getResourceAsStream(name);
   }

   private static void loadRecordTable() {
      // Counts the records in the current chunk. With recordCount 10 and starts {0, 6}, chunk 0
      // has 6 records and the last chunk has 10 - 6 = 4.
      long count = (long)(recordIndex == recordTotal - 1 ? recordCount - recordStarts[recordIndex] : recordStarts[recordIndex + 1] - recordStarts[recordIndex]);
      recordOffsets = new int[(int)(count + 1L)];

      for(int i = 0; (long)i < count + 1L; ++i) {
         // Each offset is a little-endian 32-bit value. Offsets are later compared with streamPos,
         // which counts from byte 0 of the file, header included.
         recordOffsets[i] = readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
      }

   }

   static void closeResource() {
      if (resourceStream != null) {
         try {
            resourceStream.close();
         } catch (Exception e) {
         }

         resourceStream = null;
      }

      // A newly opened stream starts at byte 0. resourceName is kept so seekRecord can reopen the
      // same file.
      streamPos = 0;
   }

   // positions the stream at the given record and returns its length
   private static int seekRecord(int id) {
      int chunk;
      // Scans down from the last chunk to the first whose start is not above id. With starts {0,
      // 6}, id 7 gives chunk 1 and local index 1.
      for(chunk = recordTotal - 1; chunk >= 0 && recordStarts[chunk] > id; --chunk) {
      }

      // Chunk 0 is reopened through openResource; clearing resourceName forces a full header
      // reread, which also resets recordIndex. Other chunks live in files named like "/4.1", whose
      // offset table starts at their byte 0.
      if (recordIndex != chunk) {
         recordIndex = chunk;
         closeResource();
         if (recordIndex == 0) {
            String name = resourceName;
            resourceName = null;
            openResource(name);
         } else {
            resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(recordIndex).toString());
            loadRecordTable();
         }
      } else if (resourceStream == null) {
         if (recordIndex == 0) {
            String name = resourceName;
            resourceName = null;
            openResource(name);
         } else {
            resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(recordIndex).toString());
         }
      }

      int local = id - recordStarts[recordIndex];
      int offset = recordOffsets[local];
      int length = recordOffsets[local + 1] - recordOffsets[local];
      int skip = offset;
      // The stream only moves forward. With streamPos 100 and offset 140 it skips 40 bytes; with
      // streamPos 200 it reopens the file and skips all 140.
      if (streamPos != offset) {
         if (streamPos > offset) {
            closeResource();
            if (recordIndex == 0) {
               resourceStream = openStream(resourceName);
            } else {
               resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(recordIndex).toString());
            }
         } else {
            skip -= streamPos;
         }

         skipBytes(skip);
      }

      // the first byte of a record is not part of its data; it is kept in lastSize
      lastSize = -1;
      if (length > 0) {
         lastSize = readByte();
         --length;
      }

      // A zero-length record returns 0 without reading anything.
      return length;
   }

   /**
    * The data of record id (without its type byte, which goes to lastSize).
    */
   static byte[] readBytes(int id) {
      int length = seekRecord(id);
      byte[] data;
      // Allocates exactly the record's data length, which excludes the skipped leading byte.
      readFully(data = new byte[length], 0, data.length);
      return data;
   }

   /**
    * Discards bytes by reading them through a 255-byte scratch buffer, so streamPos advances with
    * them. A count of 600 is read as 255, 255 and then 90.
    */
   private static void skipBytes(int count) {
      if (count != 0) {
         if (skipBuffer == null) {
            skipBuffer = new byte[255];
         }

         while(true) {
            while(true) {
               if (count <= 255) {
                  if (count > 0) {
                     readFully(skipBuffer, 0, count);
                  }

                  return;
               }

               readFully(skipBuffer, 0, 255);
               count -= 255;
            }
         }
      }
   }

   /**
    * Read errors are swallowed and return 0. End of stream returns -1 to the caller. streamPos
    * grows by one on every call.
    */
   private static int readByte() {
      int value = 0;

      try {
         value = resourceStream.read();
      } catch (Exception e) {
      }

      ++streamPos;
      return value;
   }

   private static int readShort() {
      // Little-endian: the bytes 0x34, 0x12 give 0x1234.
      return readByte() & 255 | (readByte() & 255) << 8;
   }

   private static int readFully(byte[] buffer, int offset, int length) {
      int pos = 0;
      int remaining = length;

      try {
         // A single read may return fewer bytes than requested, so it loops until the full length
         // is delivered; streamPos then grows by the requested length.
         while(remaining > 0) {
            int read = resourceStream.read(buffer, pos, remaining);
            remaining -= read;
            pos += read;
         }
      } catch (Exception e) {
      }

      streamPos += length;
      return length;
   }

   /**
    * Decodes record id as a serialized array (byte[], short[], int[] or nested); null for an
    * empty record.
    */
   static Object readObject(int id) {
      // readSerialized counts its bytes in byteCount instead of streamPos, so the counter is
      // zeroed first and added afterwards to keep later seeks correct.
      if (seekRecord(id) == 0) {
         return null;
      }
      byteCount = 0;
      Object value = readSerialized(resourceStream);
      streamPos += byteCount;
      return value;
   }

   /**
    * Loads the MIME type list once, while mimeTypes is null, from a separate plain file: a count
    * byte, then records each prefixed by a one-byte length, so each holds at most 255 bytes. The
    * archive stream is swapped out and put back afterwards.
    */
   static void selectBank(String name) {
      if (mimeTypes == null) {
         InputStream saved = resourceStream;
         int savedPos = streamPos;
         resourceStream = openStream(name);
         int count;
         mimeTypes = new byte[count = readByte()][];

         for(int i = 0; i < count; ++i) {
            int length = readByte();
            mimeTypes[i] = new byte[length];
            readFully(mimeTypes[i], 0, length);
         }

         try {
            resourceStream.close();
         } catch (Exception e) {
         }

         resourceStream = saved;
         streamPos = savedPos;
      }

   }

   /**
    * The MIME type with the given index in the "/0" list (for example "audio/midi"), or null when
    * the list has no such entry.
    */
   static String getMimeType(int index) {
      if (mimeTypes == null || index < 0 || index >= mimeTypes.length) {
         return null;
      }

      return new String(mimeTypes[index]);
   }

   // header byte: low 3 bits type, bit 3 selects a 16-bit count, high nibble element size or nesting
   private static Object readSerialized(InputStream in) {
      Object result = null;

      try {
         int header = readCountedByte(in);
         int format = header >> 4;
         int type = header & 7;
         int count;
         // For example, header 0x19 gives format 1, a 16-bit count and type 1, which means a short
         // array of 16-bit elements.
         if ((header & 8) != 0) {
            count = readShortLE(in);
         } else {
            count = readCountedByte(in);
         }

         int i;
         switch(type) {
         case 0:
            result = new byte[count];

            for(i = 0; i < count; ++i) {
               ((byte[])result)[i] = (byte)readCountedByte(in);
            }
            break;
         case 1:
            result = new short[count];
            // For shorts, format 0 stores sign-extended single bytes and any other format stores
            // 16-bit values.
            if (format == 0) {
               for(i = 0; i < count; ++i) {
                  ((short[])result)[i] = (short)((byte)readCountedByte(in));
               }
            } else {
               for(i = 0; i < count; ++i) {
                  ((short[])result)[i] = (short)readShortLE(in);
               }
            }
            break;
         case 2:
            result = new int[count];
            // For ints, format 0 reads signed bytes, format 1 reads signed 16-bit values and
            // anything else reads full 32-bit values.
            if (format == 0) {
               for(i = 0; i < count; ++i) {
                  ((int[])result)[i] = (byte)readCountedByte(in);
               }
            } else if (format == 1) {
               for(i = 0; i < count; ++i) {
                  ((int[])result)[i] = (short)readShortLE(in);
               }
            } else {
               for(i = 0; i < count; ++i) {
                  ((int[])result)[i] = readIntLE(in);
               }
            }
            break;
         default:
            // Types 3 and above build arrays of arrays, choosing element kind from the low two
            // bits: format 2 gives one nesting level and other formats give two. Each element is
            // decoded by a recursive call.
            switch(type & 3) {
            case 0:
               if (format == 2) {
                  result = new byte[count][];
               } else {
                  result = new byte[count][][];
               }
               break;
            case 1:
               if (format == 2) {
                  result = new short[count][];
               } else {
                  result = new short[count][][];
               }
               break;
            default:
               if (format == 2) {
                  result = new int[count][];
               } else {
                  result = new int[count][][];
               }
            }

            Object[] items = (Object[])result;

            for(i = 0; i < count; ++i) {
               items[i] = readSerialized(in);
            }
         }
      } catch (Exception e) {
      }

      // On an exception the partly filled array, or null, is returned.
      return result;
   }

   private static int readCountedByte(InputStream in) throws IOException {
      int value;
      // Only bytes actually read are counted; the -1 at end of stream is passed on uncounted.
      if ((value = in.read()) >= 0) {
         ++byteCount;
      }

      return value;
   }

   private static int readShortLE(InputStream in) throws IOException {
      return readCountedByte(in) & 255 | (readCountedByte(in) & 255) << 8;
   }

   private static int readIntLE(InputStream in) throws IOException {
      // Little-endian: 01 00 00 00 gives 1.
      return readCountedByte(in) & 255 | (readCountedByte(in) & 255) << 8 | (readCountedByte(in) & 255) << 16 | (readCountedByte(in) & 255) << 24;
   }

   private static int readStreamFully(InputStream in, byte[] buffer, int offset, int length) {
      int pos = 0;
      int remaining = length;

      try {
         while(remaining > 0) {
            int read = in.read(buffer, pos, remaining);
            remaining -= read;
            pos += read;
         }
      } catch (Exception e) {
      }

      // byteCount grows by the requested length, as readFully does for streamPos.
      byteCount += length;
      return length;
   }

   // ---------------------------------------------------------------- string tables

   private static int readStringTable(InputStream in) {
      try {
         // Layout: a 32-bit count, then one 32-bit end offset per string, then the bytes.
         // stringOffsets[0] stays 0 as the start of the first string, and the last offset is the
         // byte total.
         stringCount = readIntLE(in);
         stringOffsets = new int[stringCount + 1];

         for(int i = 1; i < stringCount + 1; ++i) {
            stringOffsets[i] = readIntLE(in);
         }

         stringBytes = new byte[stringOffsets[stringCount]];
         readStreamFully(in, stringBytes, 0, stringBytes.length);
      } catch (Exception e) {
      }

      // Returns the bytes consumed: 4 for the count and 4 per offset, plus the data. Three strings
      // of 20 bytes give 16 + 20 = 36.
      return (stringCount + 1 << 2) + stringBytes.length;
   }

   /**
    * Loads string table `id` of pack `name` (for example "/8") in place of the current one and
    * decodes every string.
    */
   static void showMessage(String name, int id) {
      // strings must be null while the loop runs, because getString decodes from the raw table
      // only when strings is unset. The array is therefore assigned after decoding, and the raw
      // data is dropped afterwards.
      clearStrings();
      openResource(name);
      seekRecord(id);
      readStringTable(resourceStream);
      closeResource();
      String[] loaded = new String[stringCount];

      for(int i = 0; i < stringCount; ++i) {
         loaded[i] = getString(i);
      }

      strings = loaded;
      stringOffsets = null;
      stringBytes = null;
   }

   static void setEncoding(String name) {
      encoding = name;
   }

   private static String decodeUtf8(byte[] data, int offset, int length) {
      // Each character takes at least one byte, so length chars always suffice.
      char[] chars = new char[length];
      int count = 0;
      int pos = offset;

      while(pos < offset + length) {
         if ((data[pos] & 128) == 0) {
            chars[count++] = (char)data[pos++];
            continue;
         }

         // A two-byte sequence such as C3 A9 gives (3 << 6) | 0x29 = 0xE9.
         if ((data[pos] & 224) == 192 && pos + 1 < offset + length && (data[pos + 1] & 192) == 128) {
            chars[count++] = (char)((data[pos] & 31) << 6 | data[pos + 1] & 63);
            pos += 2;
            continue;
         }

         // Anything other than a complete one-, two- or three-byte sequence makes the whole string
         // empty.
         if ((data[pos] & 240) != 224 || pos + 2 >= offset + length || (data[pos + 1] & 192) != 128 || (data[pos + 2] & 192) != 128) {
            return "";
         }

         chars[count++] = (char)((data[pos] & 15) << 12 | (data[pos + 1] & 63) << 6 | data[pos + 2] & 63);
         pos += 3;
      }

      return new String(chars, 0, count);
   }

   static String getString(int id) {
      if (strings != null) {
         return strings[id];
      }

      try {
         int length;
         // A zero-length entry yields null, not an empty string.
         if ((length = stringOffsets[id + 1] - stringOffsets[id]) == 0) {
            return null;
         }

         // Non-UTF-8 encodings go to the platform String constructor; UTF-8 uses the local
         // decoder.
         if (!encoding.equals("UTF-8")) {
            return new String(stringBytes, stringOffsets[id], length, encoding);
         }

         return decodeUtf8(stringBytes, stringOffsets[id], length);
      } catch (Exception e) {
         new StringBuffer().append("Text_GetString::unable to create string, might try another encoding::").append(e);
         return null;
      }
   }

   private static void clearStrings() {
      if (strings != null) {
         // Entries are nulled before the array is dropped. stringCount resets to 0 so a later
         // clear touches nothing.
         for(int i = 0; i < stringCount; ++i) {
            strings[i] = null;
         }

         strings = null;
      }

      stringOffsets = null;
      stringBytes = null;
      stringCount = 0;
   }

   // ---------------------------------------------------------------- record store

   private static void closeRecordStore() {
      if (recordStore != null) {
         try {
            recordStore.closeRecordStore();
         } catch (RecordStoreException e) {
         }

         recordStore = null;
      }

   }

   private static void openRecordStore(String name) throws RecordStoreException {
      // The second argument creates the store if it does not exist.
      recordStore = RecordStore.openRecordStore(name, true);
   }

   /**
    * Returns record id 1, the first record of a store, or null when the store is empty or fails to
    * open. The store is closed afterwards either way.
    */
   static byte[] readRecord(String name) {
      byte[] data = null;

      try {
         openRecordStore(name);
         if (recordStore.getNumRecords() > 0) {
            data = recordStore.getRecord(1);
         }
      } catch (RecordStoreException e) {
         data = null;
      }

      closeRecordStore();
      return data;
   }

   /**
    * Writes data as record 1 of the store (added when the store is empty), which readRecord reads
    * back. Failures are ignored. The store is closed afterwards.
    */
   static void saveRecord(String name, byte[] data) {
      try {
         openRecordStore(name);
         // Record 1 is overwritten once any record exists; otherwise the first record is added.
         if (recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, data, 0, data.length);
         } else {
            recordStore.addRecord(data, 0, data.length);
         }
      } catch (RecordStoreException e) {
      }

      closeRecordStore();
   }

   // ---------------------------------------------------------------- vibration and tone

   /**
    * Vibrates for the given milliseconds; 0 stops a running vibration.
    */
   static void vibrate(int duration) {
      try {
         ((Display) display).vibrate(duration);
      } catch (Exception e) {
      }
   }

   /**
    * Plays a short beep of the given milliseconds unless the previous one is still sounding, so a
    * call on every frame gives one beep after another rather than a pile of tones.
    */
   static void playTone(int duration) {
      long now = System.currentTimeMillis();
      if (now < toneEnd) {
         return;
      }

      toneEnd = now + duration;
      try {
         Manager.playTone(72, duration, 60);
      } catch (Throwable e) {
         // A missing or busy audio device only loses the beep.
      }
   }
}
