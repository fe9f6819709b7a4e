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
   public static Graphics screenGraphics;
   private static int gameState;
   private static long nowMillis;
   private static boolean activated;
   private static int frameDelayMs;
   /**
    * Time of the last completed frame wait; run clamps it so a clock that moves backwards cannot
    * stall the wait.
    */
   private long lastFrameTime2;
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
   private static byte[][] saveRecords;
   private static byte[] keyState;
   /**
    * Per-key event counts written by the key callbacks: positive while held, negated on release,
    * capped at 126.
    */
   private static byte[] keyCounts;
   private static Hashtable keyCodeMap;
   private static Hashtable gameKeyMap;
   private static Random random;
   private static int pulseX;
   private static int pulseY;
   private static int[] sineTable;
   private static int quarterPeriod;
   private static int halfPeriod;
   private static int threeQuarterPeriod;
   private static int fullTurn;
   /**
    * Bytes read by readSerialized and its readers, which bypass readByte and so must be added to
    * streamPos afterwards.
    */
   private static int byteCount;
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
   private static Sound sound;
   private static byte[][] soundData;

   /**
    * Each call repaints, sleeps 20 ms and queues itself again with callSerially, so it repeats
    * once per frame. It then yields until frameDelayMs has passed since the previous frame ended.
    * Any exception is swallowed.
    */
   public final void run() {
      this.repaint();

      try {
         Thread.sleep(20L);
         Display.getDisplay(GloftMYCC.midlet).callSerially(this);
         long now = System.currentTimeMillis();
         // If the clock went backwards, for example last 5000 and now 4000, the last time becomes
         // 4000 so the wait lasts at most frameDelayMs.
         this.lastFrameTime2 = Math.min(this.lastFrameTime2, now);

         // wait until the frame delay has passed since the last frame
         while(now - this.lastFrameTime2 < (long)frameDelayMs) {
            Thread.yield();
            now = System.currentTimeMillis();
            this.lastFrameTime2 = Math.min(this.lastFrameTime2, now);
         }

         // The end of the wait becomes the reference for the next frame's delay.
         this.lastFrameTime2 = System.currentTimeMillis();
      } catch (Exception e) {
      }
   }

   /**
    * Does nothing until GloftMYCC.canvas is set. Remembers the current clip in lastSound so
    * showNotify can restart it, then stops sound.
    */
   public final void hideNotify() {
      if (GloftMYCC.canvas != null) {
         lastSound = currentSceneIndex;
         stopSound();
         // Only sub-states 2 and 3 of state 30 are moved to state 32 with keys cleared; any other
         // state just asks for a repaint on return.
         if (gameState == 30 && (this.gameState2 == 3 || this.gameState2 == 2) && this.gameState2 < 7) {
            if (this.gameState2 == 3) {
               this.dirty = true;
            }

            dirtyFlag = true;
            this.setScreenQuiet(0);
            gameState = 32;
            clearKeys();
            invincible = false;
            autoPlay = true;
         } else {
            this.needsRepaint = true;
         }

         if (gameState == 4) {
            // In state 4, stores how long the menu has been open at the moment of hiding.
            this.elapsedMs = nowMillis - this.menuTimeout;
         }
      }

   }

   public final void showNotify() {
      // Both branches restart the remembered clip, so sound resumes only in states 7 and 29.
      if (gameState != 7) {
         if (gameState == 29) {
            playSound(lastSound);
         }
      } else {
         playSound(lastSound);
      }

      if (this.currentMenu == 13) {
         this.flashTimer = 1;
         // Places the cursor three text lines below 69, less 2; with a line height of 10 that is y
         // = 97.
         this.cursorSprite.setOffset(49, 69 + 3 * this.font.getLineHeight() - 2);
         this.needsRepaint = true;
      }

      autoPlay = true;
      activated = true;
   }

   // header: total record count, chunk count, first record of each chunk
   private static void loadResource(String name) {
      // A repeated call with the same name returns at once and keeps the current stream position;
      // a new name closes the old stream and reads the new header.
      if (resourceName == null || name.compareTo(resourceName) != 0) {
         closeResource();
         resourceName = name;
         resourceStream = openResource(name);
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

   private static InputStream openResource(String name) {
      // Looks the name up through Class.getResourceAsStream on String, so names need a leading '/'
      // to resolve from the archive root, as "/4" does.
      return name.getClass().getResourceAsStream(name);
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

   private static void closeResource() {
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

      // Chunk 0 is reopened through loadResource; clearing resourceName forces a full header
      // reread, which also resets recordIndex. Other chunks live in files named like "/4.1", whose
      // offset table starts at their byte 0.
      if (recordIndex != chunk) {
         recordIndex = chunk;
         closeResource();
         if (recordIndex == 0) {
            String name = resourceName;
            resourceName = null;
            loadResource(name);
         } else {
            resourceStream = openResource(new StringBuffer().append(resourceName).append(".").append(recordIndex).toString());
            loadRecordTable();
         }
      } else if (resourceStream == null) {
         if (recordIndex == 0) {
            String name = resourceName;
            resourceName = null;
            loadResource(name);
         } else {
            resourceStream = openResource(new StringBuffer().append(resourceName).append(".").append(recordIndex).toString());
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
               resourceStream = openResource(resourceName);
            } else {
               resourceStream = openResource(new StringBuffer().append(resourceName).append(".").append(recordIndex).toString());
            }
         } else {
            skip -= streamPos;
         }

         skipBytes(skip);
      }

      // the first byte of a record is not part of its data
      if (length > 0) {
         readByte();
         --length;
      }

      // A zero-length record returns 0 without reading anything.
      return length;
   }

   private static byte[] readRecord(int id) {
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

   private static Object readObject(int id) {
      // readSerialized counts its bytes in byteCount instead of streamPos, so the counter is
      // zeroed first and added afterwards to keep later seeks correct.
      seekRecord(id);
      byteCount = 0;
      Object value = readSerialized(resourceStream);
      streamPos += byteCount;
      return value;
   }

   /**
    * Loads once, while saveRecords is null, from a separate file: a count byte, then records each
    * prefixed by a one-byte length, so each holds at most 255 bytes. The archive stream is swapped
    * out and put back afterwards.
    */
   private static void loadStringTable(String name) {
      if (saveRecords == null) {
         InputStream saved = resourceStream;
         resourceStream = openResource(name);
         int count;
         saveRecords = new byte[count = readByte()][];

         for(int i = 0; i < count; ++i) {
            int length = readByte();
            saveRecords[i] = new byte[length];
            readFully(saveRecords[i], 0, length);
         }

         try {
            resourceStream.close();
         } catch (Exception e) {
         }

         resourceStream = saved;
      }

   }

   protected final void keyPressed(int keyCode) {
      byte key = mapKeyCode(keyCode);
      // Ignores presses while the key is already held, so keyRepeated, which delegates here, never
      // adds more counts.
      if (keyCounts[key] > 0) {
         return;
      }

      // A key released earlier has a negative count, which is reset to 0 before the new press is
      // counted.
      if (keyCounts[key] < 0) {
         keyCounts[key] = 0;
      }

      if (keyCounts[key] < 126) {
         ++keyCounts[key];
      }

   }

   protected final void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   // a released key is marked by a negative count
   protected final void keyReleased(int keyCode) {
      byte key = mapKeyCode(keyCode);
      if (keyCounts[key] > 0) {
         keyCounts[key] = (byte)(-keyCounts[key]);
      }

   }

   /**
    * Hashtable lookups need an object key, hence the Integer wrapper. keyCodeMap is tried before
    * gameKeyMap. An unmapped code yields slot 0.
    */
   private static byte mapKeyCode(int keyCode) {
      Integer code = new Integer(keyCode);
      Integer mapped;
      if ((mapped = (Integer)keyCodeMap.get(code)) != null) {
         return mapped.byteValue();
      } else {
         return (mapped = (Integer)gameKeyMap.get(code)) != null ? mapped.byteValue() : 0;
      }
   }

   private static void clearKeys() {
      if (keyState != null && keyCounts != null) {
         // Covers the 20 key slots. It is skipped when either array has not been allocated yet.
         for(int i = 0; i < 20; ++i) {
            keyState[i] = 0;
            keyCounts[i] = 0;
         }
      }

   }

   private static boolean isKeyDown(int key) {
      return keyState[key] > 0;
   }

   /**
    * Returns the lowest slot whose state is negative, or -1 when there is none.
    */
   private static int findPressedKey() {
      for(int i = 0; i < 20; ++i) {
         if (keyState[i] < 0) {
            return i;
         }
      }

      return -1;
   }

   private static boolean isKeyJustPressed(int key) {
      return keyState[key] == 1;
   }

   /**
    * Rounds a value with 8 fractional bits half up: 384 (1.5) gives 2, 383 gives 1. Because of the
    * arithmetic shift, -384 gives -1.
    */
   private static int roundFixed(int value) {
      return value + 128 >> 8;
   }

   private static void seedRandom(long seed) {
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
   private static int randomRange(int min, int max) {
      int next;
      if (max != min) {
         if ((next = random.nextInt()) < 0) {
            next = -next;
         }

         min += next % (max - min);
      }

      return min;
   }

   /**
    * Converts to units of 256 per full turn, truncating: 90 gives 64 and 45 gives 32.
    */
   private static int degreesToAngle(int degrees) {
      return (degrees << 8) / 360;
   }

   private static int cosine(int angle) {
      // Uses the quarter-period shift between the two curves, so it shares sine's table and
      // folding.
      return sine(quarterPeriod - angle);
   }

   // the table covers one quarter turn; the other quarters are mirrored from it
   private static int sine(int angle) {
      if (angle < 0) {
         angle = -angle;
      }

      int index;
      // Masking with fullTurn - 1 folds the angle into one turn, which needs fullTurn to be a
      // power of two. Index equal to quarterPeriod is read directly, so the table needs
      // quarterPeriod + 1 entries.
      if ((index = angle & fullTurn - 1) <= quarterPeriod) {
         return sineTable[index];
      } else if (index < halfPeriod) {
         return -sineTable[halfPeriod - index];
      } else if (index <= threeQuarterPeriod) {
         return -sineTable[index - halfPeriod];
      } else {
         return sineTable[fullTurn - index];
      }
   }

   /**
    * Returns cosine over sine with 8 fractional bits, for example 256 when both are equal.
    * Integer.MAX_VALUE serves as the value where sine is zero.
    */
   private static int tangent(int angle) {
      int denominator;
      if ((denominator = sine(angle)) == 0) {
         return Integer.MAX_VALUE;
      } else {
         int numerator = cosine(angle);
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

      if (from == quarterPeriod || to == quarterPeriod) {
         return quarterPeriod;
      }

      if (from == threeQuarterPeriod || to == threeQuarterPeriod) {
         return threeQuarterPeriod;
      }

      return 0;
   }

   private static int interpolate(int start, int control, int end, int controlWeight, int startWeight, int endWeight) {
      // The three weights are products of two values from 0 to 256 and together sum to 65536,
      // since t² + 2t(256 - t) + (256 - t)² = 256². Dividing by 65536 therefore normalises the
      // result. At t = 128 each weight is 16384.
      return (start * startWeight + control * 2 * controlWeight + end * endWeight) / 65536;
   }

   // quadratic curve from a fixed start of 64, t in 1/256 steps
   private static void computeBezier(int startX, int startY, int controlX, int controlY, int endX, int endY, int t) {
      // At t = 0 the point is 64; at t = 256 it is (endX, endY). The result is left in pulseX and
      // pulseY.
      int endWeight = t * t;
      int rest;
      int startWeight = (rest = 256 - t) * rest;
      int controlWeight = rest * t;
      pulseX = interpolate(64, controlX, endX, controlWeight, startWeight, endWeight);
      pulseY = interpolate(64, controlY, endY, controlWeight, startWeight, endWeight);
   }

   private static short readShortAt(byte[] data, int offset) {
      // Little-endian 16 bits, sign-extended by the cast: 0xFF, 0xFF gives -1.
      return (short)(data[offset++] & 255 | (data[offset] & 255) << 8);
   }

   private static void copyArray(Object src, int srcPos, Object dst, int dstPos, int len) {
      System.arraycopy(src, srcPos, dst, dstPos, len);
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

   private static void loadStrings(String name, int id) {
      // strings must be null while the loop runs, because getString decodes from the raw table
      // only when strings is unset. The array is therefore assigned after decoding, and the raw
      // data is dropped afterwards.
      clearStrings();
      loadResource(name);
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

   private static String getString(int id) {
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
   private static byte[] readRecordBytes(String name) {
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
