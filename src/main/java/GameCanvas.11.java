/*
 * Drives a canvas game through a self-rescheduling frame callback, and pauses or resumes play and
 * sound when the canvas is hidden or shown. It also holds static helpers that share one input
 * stream and one byte counter. A chunked resource archive is read by opening it with loadResource
 * and then calling seekRecord, readRecord or readObject; each of these moves the stream and keeps
 * streamPos in step. The same stream feeds a compact array decoder and a string table loader that
 * decodes text eagerly. Further helpers cover key tracking, fixed-point trigonometry and random
 * numbers, record store reads and sound clips indexed by id.
 */
import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
   private int[] cardIds;
   private int[] cardCounts;
   private int[] bufferA;
   private int currentMenu;
   private Animation cursorSprite;
   private int codeIndex;
   private static int frameCounter3;
   private int gameState2;
   private int[] cellValues;
   private static boolean invincible;
   private static boolean autoPlay;
   private int cursorY3;
   private int[] colTotals;
   private int timer;
   private int[] cosTable;
   private int[] menuItemsPause;
   private long keyState2;
   private boolean dirty;
   private SpriteFont font;
   private SpriteFont altFont;
   private boolean cursorDirDown;
   private int fadeStep;
   private int countdownStart;
   private int countdownValue;
   private int columnCount;
   private int centerX;
   private int rowCount;
   private int flashTimer;
   private String pendingLabel;
   private boolean dirty2;
   private int bestScore;
   private Animation[] cardLabels;
   private int cellStates;
   /**
    * Per-record start times; the current clip's start is in sceneStartTime, not here.
    */
   private long[] timestamps;
   private long elapsedMs;
   private boolean needsRepaint;
   private byte[] rawBytes;
   private long menuTimeout;
   private static SpriteFont[] sprites;
   private static Image[] images;
   private static boolean soundOn;
   private static Image backgroundImage;
   private static boolean dirtyFlag;
   private static short[] kerning;
   private static int currentSceneIndex;
   private static long sceneStartTime;
   private static int lastSound;
   private static boolean activated;
   private static Sound sound;
   private static byte[][] soundData;

   /*
    * Moved to ResourceLoader (the program's engine base) and renamed there: the frame loop (run),
    * hideNotify/showNotify, the key callbacks and key state (keyState -> keyStates, keyCounts ->
    * keyHoldTimes, clearKeys -> flushInput, findPressedKey -> lastKeyCode, isKeyJustPressed ->
    * isKeyPressed), the pack reader (loadResource -> openResource, openResource -> openStream,
    * readRecord -> readBytes, readObject, seekRecord, closeResource, readSerialized, readShortAt ->
    * readShort, copyArray), the MIME list (loadStringTable -> selectBank, saveRecords -> mimeTypes),
    * string tables (loadStrings -> showMessage, getString, decodeUtf8, clearStrings), the record
    * store read (readRecordBytes -> readRecord), trig (sine -> cos, cosine -> sin, tangent,
    * findSegment, degreesToAngle -> angleIndex, quarterPeriod.. -> ANGLE_90..), random
    * (randomRange, seedRandom), computeBezier -> drawBarSegments (pulseX/Y -> frameXOffset/YOffset),
    * roundFixed -> fromFixed, and the fields screenGraphics -> graphics, gameState -> currentState,
    * nowMillis -> frameClock, frameDelayMs, lastFrameTime2. See .merge/resourceloader_aliases.tsv.
    */

   private static void loadSounds() {
      // Clips 0 to 4 are records of archive "/4". The sixth slot is left null here.
      loadResource("/4");

      try {
         if (soundData == null) {
            soundData = new byte[6][];
         }

         for(int i = 0; i < 5; ++i) {
            byte[] data = readRecord(i);
            soundData[i] = data;
         }

         // -1 means no clip is current. The player is created on the first clip so later plays can
         // re-init it.
         currentSceneIndex = -1;
         sound = new Sound(soundData[0], 1);
      } catch (Exception e) {
         e.printStackTrace();
      }

      closeResource();
   }

   private static void playSound(int id) {
      // Skips id -1 and the case where sound is off. Clips 1 and 2 are never restarted while
      // current; any other current clip restarts.
      if (id != -1 && soundOn && (id != currentSceneIndex || currentSceneIndex != 2 && currentSceneIndex != 1)) {
         try {
            // In state 0 a request for the current clip returns at once; a different clip stops
            // the player first.
            if (sound.getState() == 0) {
               if (currentSceneIndex == id) {
                  return;
               }

               sound.stop();
            }

            sound.init(soundData[id], 1);
            sound.play(1);
            currentSceneIndex = id;
            sceneStartTime = System.currentTimeMillis();
         } catch (Exception e) {
         }
      }

   }

   private static void stopSound() {
      // Acts only when a player exists, a clip is current and sound is enabled, then marks no clip
      // as current.
      if (sound != null && currentSceneIndex >= 0 && soundOn) {
         try {
            sound.stop();
         } catch (Exception e) {
         }

         currentSceneIndex = -1;
      }

   }
}
