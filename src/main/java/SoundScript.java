/*
 * Parses a little-endian sprite bank into parallel arrays of modules (sized pieces of pixel data),
 * frames (lists of placed modules with optional bounds rectangles) and animations (lists of offset
 * frames). It then turns each module's packed palette indices into an Image by writing a small
 * indexed PNG into a static buffer and decoding it. Drawing runs from drawCell to drawFrame, which
 * places, mirrors or axis-swaps each module and either draws it or, in measuring mode, only widens
 * the static extremes that measureFrame reads back. The same frames serve as text glyphs:
 * setSpriteData maps character codes to frames, and wrapText, measureText, drawString and
 * drawLines lay text out with inline escapes for palette, shadow and underline. loadSprite must
 * run before loadPaletteImages, and both before drawing; the PNG buffer, pixel scratch buffer,
 * layout table and render mode are static, so all instances share them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundScript {
    private static byte[] pngSignature;
    private static byte[] pngIhdr;
    private static byte[] pngPlte;
    private static byte[] pngTrns;
    private static byte[] pngIdat;
    private static byte[] pngIndexedInfo;
    /**
     * Appended verbatim as the last bytes of every PNG built by encodePng, with no CRC computed
     * for it here.
     */
    private static byte[] pngIend;
    /**
     * Copied at the start of the IDAT data, ahead of the stored block's LEN and NLEN fields and
     * the pixel rows.
     */
    private static byte[] zlibHeader;
    /**
     * Output buffer for encodePng. A whole PNG must fit in its 4096 bytes: 68 bytes of fixed
     * framing, the palette chunks, and one filter byte plus width index bytes per row.
     */
    private static byte[] chunkBuffer;
    /**
     * Write position in chunkBuffer; encodePng resets it to 0, and every append helper advances
     * it.
     */
    private static int chunkPos;
    /**
     * Position of the current chunk's type field; appendChunkCrc hashes from here up to chunkPos,
     * so the length field is left out of the CRC as PNG requires.
     */
    private static int chunkStart;
    private static int[] crcTable;
    /**
     * Results of the last measureChars call: the widest line in pixels less one letterSpacing, and
     * the total height of all lines.
     */
    private static int textWidth;
    static int textHeight;
    /**
     * Maps a character code directly to a glyph frame index, so every character above ' ' that is
     * drawn or measured needs a code below this array's length.
     */
    private byte[] spriteData;
    /**
     * These four are set by setSpriteData from module 0 and frame-module entry 0, and are used by
     * all of the text methods.
     */
    private int lineGap;
    private int spaceWidth;
    private int letterSpacing;
    private int lineHeight;
    /**
     * drawStringInternal toggles these through escapes, and they stay toggled after it returns;
     * wrapText and measureChars start from shadowOn but toggle only a local copy.
     */
    private boolean underlineOn;
    private boolean shadowOn;
    /**
     * Scratch box for measureFrame, holding minX, minY, maxX and maxY, with the maxima exclusive.
     */
    private int[] glyphBox;
    /**
     * Result table of wrapText, overwritten by each call. Entry 0 is the line count, followed by
     * (end index, width) pairs, so 400 entries hold up to 199 lines.
     */
    private static short[] textLayout;
    /**
     * A value of -1 means the whole string. drawLines and drawMultiline narrow the range to one
     * line so that measureChars and drawStringInternal see only that line, then set it back to -1.
     */
    private static int textRangeStart;
    private static int textRangeEnd;
    /**
     * Palette restored after a string is drawn; a '\001' escape followed by code 255 also returns
     * to it.
     */
    private int savedPalette;
    /**
     * 0 draws modules and 1 only collects their extremes into clipMin and clipMax. measureFrame
     * switches it and sets it back to 0.
     */
    private static int renderMode;
    /**
     * Unpacked palette indices of the last module returned by getModule, reused by every instance.
     */
    private static byte[] tempPixels;
    int moduleCount;
    /**
     * Read back as each module's width (moduleTypes) and height (moduleFlags) by drawFrame,
     * loadPaletteImages and the text metrics.
     */
    byte[] moduleTypes;
    byte[] moduleFlags;
    /**
     * Per frame: how many frame-module entries it has, and the index of the first one in
     * cellImageIndex, cellDx, cellDy and cellFlags.
     */
    private byte[] cellCounts;
    private short[] frameStarts;
    /**
     * Four values per frame; getCellX and getCellY read the third and fourth. Flag 0x400 decides
     * which of the two arrays is allocated, and the other stays null.
     */
    private byte[] cellPosBytes;
    private short[] cellPosShorts;
    /**
     * Four values per rectangle, with each frame's rectangles stored one after another; as with
     * the positions, only one of the two arrays is allocated.
     */
    private byte[] cellBoundsBytes;
    private short[] cellBoundsShorts;
    /**
     * Prefix sums with frameCount + 1 entries, so frame f owns rectangles boundsStarts[f] up to,
     * but not including, boundsStarts[f + 1].
     */
    private short[] boundsStarts;
    /**
     * One entry per frame module: the module index, its x and y offset within the frame, and flip
     * flags that are XORed into the frame's flags.
     */
    private short[] cellImageIndex;
    private short[] cellDx;
    private short[] cellDy;
    private byte[] cellFlags;
    /**
     * Per animation: its frame count and the index of its first entry in the animation-frame
     * arrays below.
     */
    private byte[] cellAttrs;
    private short[] cellPixelStart;
    /**
     * Per animation frame: the frame index, a byte returned by getPixel, the x and y offset, and
     * mirror flags that drawCell XORs into the caller's flags.
     */
    private byte[] cellModules;
    private byte[] cellPixels;
    private byte[] cellOffsetX;
    private byte[] cellOffsetY;
    private byte[] cellMirror;
    /**
     * Sixteen optional tables that replace module indices in drawFrame while remapIndex is 0 or
     * more; -1 turns remapping off.
     */
    private short[][] moduleRemap;
    int remapIndex;
    /**
     * All modules' encoded pixel data, concatenated; moduleOffsets holds each module's start as an
     * unsigned 16-bit value.
     */
    private byte[] packedPixels;
    private short[] moduleOffsets;
    /**
     * Bits used here: 0x400 selects two-byte coordinates, 0x8000 selects bounds tables, 0x1000000
     * selects the palette and pixel block, and 0x2000000 selects the extra per-palette and
     * per-module tables.
     */
    int formatFlags;
    /**
     * ARGB colours of each loaded palette, with 16 slots.
     */
    private int[][] palettes;
    int paletteCount;
    private int paletteSize;
    private int paletteIndex;
    /**
     * Set once any decoded colour is transparent; from then on encodePng adds a transparency chunk
     * for every palette it encodes.
     */
    private boolean hasAlpha;
    /**
     * Selects the unpacker in getModule: 25840 is run length, 512 is one bit per pixel.
     */
    private short encoding;
    /**
     * For run-length data: the low bitShift bits of a byte hold the colour index, and bitMask
     * keeps only those bits.
     */
    private int bitMask;
    private int bitShift;
    /**
     * Indexed by palette, module and transform. loadPaletteImages fills only slot 0, so drawFrame
     * falls back to slot 0 plus a drawRegion transform.
     */
    private Image[][][] moduleImages;
    Image[][] frameImages;
    private int[] paletteRefs;
    private int[] paletteOffsets;
    private int[] moduleWidths;
    private int[] moduleHeights;
    private int[] moduleBases;
    /**
     * Running extremes that drawFrame updates while renderMode is 1; measureFrame seeds them with
     * the int limits first.
     */
    private static int clipMinX;
    private static int clipMinY;
    private static int clipMaxX;
    private static int clipMaxY;
    /**
     * Per-module position stored only for type-1 modules; type-0 modules keep 0.
     */
    byte[] xs;
    byte[] ys;
    static int[] rgbBuffer;
    /**
     * The same flag-to-transform mapping as the switch in drawFrame: index 1 gives 2, index 2
     * gives 1, 4 gives 5, and so on.
     */
    private static byte[] flipTransforms;

    SoundScript() {
        super();
        this.spriteData = null;
        this.underlineOn = false;
        this.shadowOn = false;
        this.glyphBox = (new int[4]);
    }

    static {
        pngSignature = (new byte[] { -119, 80, 78, 71, 13, 10, 26, 10});
        pngIhdr = (new byte[] { 73, 72, 68, 82});
        pngPlte = (new byte[] { 80, 76, 84, 69});
        pngTrns = (new byte[] { 116, 82, 78, 83});
        pngIdat = (new byte[] { 73, 68, 65, 84});
        pngIndexedInfo = (new byte[] { 8, 3, 0, 0, 0});
        pngIend = (new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126});
        zlibHeader = (new byte[] { 120, -100, 1});
        crcTable = new int[256];
        chunkBuffer = new byte[4096];
        // CRC-32 lookup table for the PNG chunks
        int crc = 0;
        for (int n = 0; n < 256; n++) {
            crc = n;
            // Each entry is the reflected CRC-32 of the single byte n: eight shift steps, folding
            // in the reversed polynomial whenever a set bit falls out.
            for (int bit = 8; bit > 0; bit--)
                if ((crc & 1) == 1)
                    crc = crc >>> 1 ^ 0xedb88320;
                else
                    crc >>>= 1;

            crcTable[n] = crc;
        }
        textLayout = (new short[400]);
        textRangeStart = -1;
        textRangeEnd = -1;
        renderMode = 0;
        flipTransforms = (new byte[] { 0, 2, 1, 3, 5, 4, 7, 6});
    }

    final void loadSprite(byte[] data, int offset)
    {
       // Parsing always starts at index 0 of data; the second argument is not read.
       if (data == null) {
            return;
        }
        try {
           int nLoop = 0;
           int paletteMask = 0xFFFFFF;
           int version;
           // The version is two little-endian bytes compared with 1503; a mismatch only builds a
           // message string, and loading continues.
           if((version = (short)((data[nLoop++] & 0xff) + ((data[nLoop++] & 0xff) << 8)))!= 1503)
               new StringBuffer("ASprite.Load.Invalid BSprite version !  cGame supports only (0x").append(Integer.toHexString(1503)).append(")    this sprite version (0x").append(Integer.toHexString(version)).append(")");
           formatFlags = (data[nLoop++] & 0xff)+((data[nLoop++] & 0xff) << 8)+((data[nLoop++] & 0xff) << 16)+((data[nLoop++] & 0xff) << 24);
           // Each section reader takes the current offset and returns the offset after its
           // section, so these calls must follow the order of the stream.
           nLoop = loadModules(nLoop, data);
           nLoop = loadCells(nLoop, data);
           nLoop = loadCellBounds(nLoop, data);
           nLoop = loadFrames(nLoop, data);
           nLoop = loadCellSources(nLoop, data);
           // A sprite without modules stops here: no palettes are read and moduleRemap stays null.
           if (moduleCount <= 0)
               return;
           // paletteMask 0xFFFFFF selects palettes 0 to 23. The offset that loadPalettes returns
           // is not needed because nothing follows that block.
           if((formatFlags & 0x1000000) != 0)
               loadPalettes(nLoop, data, paletteMask, 1);
           moduleRemap = new short[16][];
           remapIndex = -1;
       } catch(Exception exception) {
           new StringBuffer("Asprite.Load. error while loading sprite : ").append(exception);
       }
    }

    private int loadModules(int nLoop, byte[] data)
    {
        // Two-byte counts are cast to short, so a count above 32767 turns negative and the section
        // is treated as empty.
        moduleCount = (short) ((data[nLoop++] & 0xFF) + ((data[nLoop++] & 0xFF) << 8));
        if(moduleCount > 0)
        {
            moduleTypes = new byte[moduleCount];
            moduleFlags = new byte[moduleCount];
            xs = new byte[moduleCount];
            ys = new byte[moduleCount];
            for(int j = 0; j < moduleCount; j++)
            {
                // Type 1 is a module cut from a shared image: its x and y there come before the
                // width and height. Stage op 3 reads them through xs and ys.
                if((data[nLoop] & 0xFF) == 1)
                {
                    nLoop++;
                    xs[j] = data[nLoop++];
                    ys[j] = data[nLoop++];
                } else
                if((data[nLoop] & 0xFF) == 0)
                    nLoop++;
                else
                    new StringBuffer("Invalid module type : ").append(data[nLoop] & 0xFF).append("   module #").append(j);
                // Every record ends with the width byte and then the height byte, after the marker
                // and, for type 1, the x and y bytes.
                moduleTypes[j] = data[nLoop++];
                moduleFlags[j] = data[nLoop++];
            }
        }
        return nLoop;
    }

    private int loadCells(int nLoop, byte[] data) {
        // Each frame-module record is 4 bytes (index, dx, dy, flags), or 6 bytes when 0x400 widens
        // dx and dy to two little-endian bytes.
        short count;
        if((count = (short)((data[nLoop++] & 0xFF) + ((data[nLoop++] & 0xFF) << 8))) > 0)
        {
            cellImageIndex = new short[count];
            cellDx = new short[count];
            cellDy = new short[count];
            cellFlags = new byte[count];
            for(int k = 0; k < count; k++)
            {
                // The signed byte goes into a short; every reader masks it with 0xFF, so module
                // indices run from 0 to 255.
                cellImageIndex[k] = data[nLoop++];
                if((formatFlags & 0x400) == 0)
                {
                    cellDx[k] = data[nLoop++];
                    cellDy[k] = data[nLoop++];
                } else
                {
                    cellDx[k] = (short)((data[nLoop++] & 0xFF) + ((data[nLoop++] & 0xFF) << 8));
                    cellDy[k] = (short)((data[nLoop++] & 0xFF) + ((data[nLoop++] & 0xFF) << 8));
                }
                cellFlags[k] = data[nLoop++];
            }

        }
        return nLoop;
    }

    private int loadCellBounds(int nLoop, byte[] data) {
        if((formatFlags & 0x8000) != 0)
        {
            short boundsCount = (short)((data[nLoop++] & 0xFF) + ((data[nLoop++] & 0xFF) << 8));
            if((formatFlags & 0x400) == 0)
            {
                // boundsCount << 2 gives four values per rectangle; for example, 3 rectangles take
                // 12 bytes, or 24 when stored as shorts.
                cellBoundsBytes = new byte[boundsCount << 2];
                System.arraycopy(data, nLoop, cellBoundsBytes, 0, boundsCount << 2);
                nLoop += boundsCount << 2;
            } else
            {
                cellBoundsShorts = new short[boundsCount << 2];
                int size = boundsCount << 2;
                for (int k = 0; k < size; k++)
                    cellBoundsShorts[k] = (short) ((data[nLoop++] & 0xFF) + ((data[nLoop++] & 0xFF) << 8));
            }
        }
        short frameCount;
        if((frameCount = (short)((data[nLoop++] & 0xFF) + ((data[nLoop++] & 0xFF) << 8))) > 0)
        {
            cellCounts = new byte[frameCount];
            frameStarts = new short[frameCount];
            if((formatFlags & 0x8000) != 0)
                boundsStarts = new short[frameCount + 1];
            short boundsTotal = 0;
            for(int l = 0; l < frameCount; l++)
            {
                cellCounts[l] = data[nLoop++];
                // Each frame record has a byte here that is skipped.
                nLoop++;
                frameStarts[l] = (short)((data[nLoop++] & 0xFF) + ((data[nLoop++] & 0xFF) << 8));
                if((formatFlags & 0x8000) != 0 && (formatFlags & 0x8000) != 0)
                {
                    boundsStarts[l] = boundsTotal;
                    // The per-frame rectangle count is a signed byte. For example, counts 2, 0 and
                    // 1 give boundsStarts 0, 2, 2, 3 once the last entry is filled in after the
                    // loop.
                    boundsTotal += data[nLoop++];
                }
            }

            if((formatFlags & 0x8000) != 0)
                boundsStarts[boundsStarts.length - 1] = boundsTotal;
            // The frame records are followed by four position values per frame, all frames
            // together.
            int size = frameCount << 2;
            if((formatFlags & 0x400) == 0)
            {
                cellPosBytes = new byte[size];
                for(int index = 0; index < size; index++)
                    cellPosBytes[index] = data[nLoop++];

            } else
            {
                cellPosShorts = new short[size];
                for(int index = 0; index < size; index++)
                    cellPosShorts[index] = (short)((data[nLoop++] & 0xFF) + ((data[nLoop++] & 0xFF) << 8));

            }
        }
        return nLoop;
    }

    private int loadFrames(int nLoop, byte[] data) {
        int l;
        // Each animation-frame record is 5 single bytes: frame index, the getPixel byte, x offset,
        // y offset and mirror flags.
        if((l = (short)((data[nLoop++] & 0xFF) + ((data[nLoop++] & 0xFF) << 8))) > 0)
        {
            cellModules = new byte[l];
            cellPixels = new byte[l];
            cellOffsetX = new byte[l];
            cellOffsetY = new byte[l];
            cellMirror = new byte[l];
            for(int index = 0; index < l; index++)
            {
                cellModules[index] = data[nLoop++];
                cellPixels[index] = data[nLoop++];
                cellOffsetX[index] = data[nLoop++];
                cellOffsetY[index] = data[nLoop++];
                cellMirror[index] = data[nLoop++];
            }

        }
        return nLoop;
    }

    private int loadCellSources(int nLoop, byte[] data)
    {
        int l;
        // Each animation record is 4 bytes: frame count, one skipped byte, and the two-byte index
        // of its first animation frame.
        if((l = (short)((data[nLoop++] & 0xFF) + ((data[nLoop++] & 0xFF) << 8))) > 0)
        {
            cellAttrs = new byte[l];
            cellPixelStart = new short[l];
            for(int index = 0; index < l; index++)
            {
                cellAttrs[index] = data[nLoop++];
                nLoop++;
                cellPixelStart[index] = (short)((data[nLoop++] & 0xFF) + ((data[nLoop++] & 0xFF) << 8));
            }

        }
        return nLoop;
    }

    final int getPixel(int i, int j)
    {
        // Returns the getPixel byte of animation i's frame j, found through the animation's first
        // index in cellPixelStart.
        return cellPixels[cellPixelStart[i] + j] & 0xFF;
    }

    final int getCellAttr(int i)
    {
        // Returns the number of frames in animation i.
        return cellAttrs[i] & 0xFF;
    }

    final int getCellModule(int i)
    {
        // Returns the number of frame-module entries in frame i.
        return cellCounts[i] & 0xFF;
    }

    final int getModuleType(int i)
    {
        return moduleTypes[i] & 0xFF;
    }

    int getModuleFlags(int i)
    {
        return moduleFlags[i] & 0xFF;
    }

    final int getCellX(int i)
    {
        // Returns the third value of frame i's four-value record: unsigned, so 0 to 255 as bytes
        // or 0 to 65535 as shorts.
        if(cellPosBytes != null)
            return cellPosBytes[(i << 2) + 2] & 0xFF;
        else
            return cellPosShorts[(i << 2) + 2] & 0xFFFF;
    }

    final int getCellY(int i)
    {
        if(cellPosBytes != null)
            return cellPosBytes[(i << 2) + 3] & 0xFF;
        else
            return cellPosShorts[(i << 2) + 3] & 0xFFFF;
    }

    final int getCellImageIndex(int i, int j)
    {
        // frameStarts gives frame i's first entry; j counts from there, and the module index is
        // returned unsigned.
        int l = frameStarts[i] + j;
        j = cellImageIndex[l] & 0xFF;
        return j;
    }

    final int frameAt(int anim, int aframe)
    {
        // Returns the frame index shown by animation anim at its frame aframe.
        return cellModules[cellPixelStart[anim] + aframe] & 0xFF;
    }

    final int getFrameX(int frame, int fm)
    {
        // Returns the signed x offset of the fm-th module in the frame.
        return cellDx[frameStarts[frame] + fm];
    }

    final int getFrameY(int frame, int fm)
    {
        return cellDy[frameStarts[frame] + fm];
    }

    final int getAnimHeight(int anim)
    {
        // Returns the fourth record value of the animation's first frame.
        return getCellY(frameAt(anim, 0));
    }

    final void measureFrame(int[] box, int frame, int x, int y, int unused)
    {
        // Seeding with the int limits means that a frame with no modules leaves the box at
        // MAX_VALUE, MAX_VALUE, MIN_VALUE, MIN_VALUE.
        clipMinX = 0x7fffffff;
        clipMinY = 0x7fffffff;
        clipMaxX = 0x80000000;
        clipMaxY = 0x80000000;
        renderMode = 1;
        // With renderMode 1, drawFrame never touches the Graphics, so null is passed. For example,
        // modules of 8x8 at (0,0) and 4x10 at (6,2) give the box 0, 0, 10, 12.
        paintFrame(null, frame, x, y, 0);
        renderMode = 0;
        box[0] = clipMinX;
        box[1] = clipMinY;
        box[2] = clipMaxX;
        box[3] = clipMaxY;
    }

    final void getBounds(int[] box, int anim, int aframe, int x, int y, int flags)
    {
        // The animation frame's box, placed as drawCell places it: its offset is added, or
        // subtracted on a mirrored axis.
        int cell = cellPixelStart[anim] + aframe;
        int dx = (flags & 1) != 0 ? cellOffsetX[cell] : -cellOffsetX[cell];
        int dy = (flags & 2) != 0 ? cellOffsetY[cell] : -cellOffsetY[cell];
        // measureFrame paints with flags 0, so the frame's own box is unmirrored, and only the
        // offset follows the flags.
        measureFrame(box, frameAt(anim, aframe), x - dx, y - dy, flags);
    }

    final int getModuleCount()
    {
        return moduleCount;
    }

    private int getModuleOffset(int i)
    {
        // Masked to 0..65535, so packed pixel data past 32767 bytes is still addressed correctly.
        return moduleOffsets[i] & 0xFFFF;
    }


    final int getFrameCount()
    {
        // Returns 0 before a frame section has been loaded.
        if(cellCounts == null)
            return 0;
        else
            return cellCounts.length;
    }

    final void getFrameBounds(int frame, int index, int[] box, int unused)
    {
        // Leaves box untouched when no bounds table was loaded.
        if((cellBoundsBytes == null && cellBoundsShorts == null) || boundsStarts == null || box == null)
            return;
        // Only the frame's first rectangle, at boundsStarts[frame], is copied; a frame with no
        // rectangles gets all zeros.
        int start = boundsStarts[frame];
        int end = boundsStarts[frame + 1];
        int count;
        if((count = end - start) > 0 && 0 < count)
        {
            int pos = start << 2;
            if(cellBoundsBytes == null)
            {
                box[0] = cellBoundsShorts[pos + 0];
                box[1] = cellBoundsShorts[pos + 1];
                box[2] = cellBoundsShorts[pos + 2];
                box[3] = cellBoundsShorts[pos + 3];
            } else
            {
                box[0] = cellBoundsBytes[pos + 0];
                box[1] = cellBoundsBytes[pos + 1];
                box[2] = cellBoundsBytes[pos + 2];
                box[3] = cellBoundsBytes[pos + 3];
            }
        } else
        {
            box[0] = 0;
            box[1] = 0;
            box[2] = 0;
            box[3] = 0;
        }
    }

    final int[] getAnchor(int frame)
    {
        // The frame's first bounds rectangle when the 0x8000 table is loaded, else the offset of
        // its first cell; a frame with neither gives 0, 0.
        int[] anchor = new int[4];
        if(boundsStarts != null)
            getFrameBounds(frame, 0, anchor, 0);
        else
        if((cellCounts[frame] & 0xFF) > 0)
        {
            anchor[0] = cellDx[frameStarts[frame]];
            anchor[1] = cellDy[frameStarts[frame]];
        }
        return anchor;
    }

    final void drawCell(Graphics g, int cellSet, int index, int x, int y, int flags, int offsetX, int offsetY)
    {
        // cellSet is an animation and index is one of its frames. Example: offsetX 3 with flags 0
        // gives dx -3 and draws at x + 3; with flag 1 it gives dx 3 and draws at x - 3.
        int cell = cellPixelStart[cellSet] + index;
        int frame = cellModules[cell]&0xFF ;

        int dx;
        int dy;
        if((flags&1)!=0)dx = cellOffsetX[cell];
        else dx = -cellOffsetX[cell];

        if((flags&2)!=0)dy = cellOffsetY[cell];
        else dy = -cellOffsetY[cell];

        // The & binds tighter than the ^, so only the low four mirror bits of the animation frame
        // are XORed into the caller's flags.
        drawFrame(g, frame, x-dx, y-dy, flags^cellMirror[cell]&0xf, dx, dy);
    }

    final void paintFrame(Graphics g, int frame, int x, int y, int flags)
    {
        drawFrame(g, frame, x, y, flags, 0, 0);
    }


    void drawFrame(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY)
    {
        // Every module entry of the frame is placed relative to x and y, and then measured or
        // drawn.
        int count = cellCounts[frame]&0xFF ;

        for(int n = 0; n < count; n++)
        {
            int transform;
            int drawX;
            int drawY;

            int cell = frameStarts[frame] + n;
            int cellFlag = cellFlags[cell]&0xFF;
            int module = cellImageIndex[cell]&0xFF;
            // flag 4 swaps the axes, flags 1 and 2 mirror them
            if((flags&4)!=0)
            {
                // With the axes swapped, the x offset positions vertically and the y offset
                // horizontally, and each mirror subtracts the module size along the opposite
                // dimension.
                if((flags&1)!=0)drawY = y-(cellDx[cell] + getModuleType(module));
                else drawY = y + cellDx[cell];
                if((flags&2)!=0)drawX = x-(cellDy[cell] + getModuleFlags(module));
                else drawX = x + cellDy[cell];
            } else
            {
                // Mirroring subtracts offset plus width, so the module lands reflected about x.
                // Example: dx 2, width 8, x 100 gives 102..110 unmirrored and 90..98 mirrored.
                if((flags&1)!=0)drawX = x-(cellDx[cell] + getModuleType(module));
                else drawX = x + cellDx[cell];
                if((flags&2)!=0)drawY = y-(cellDy[cell] + getModuleFlags(module));
                else drawY = y + cellDy[cell];
            }
            // Only the module's low four flag bits are XORed in, as in drawCell, so each flip is
            // applied once at each level.
            transform = flags^cellFlag&0xf;
            // The remap applies after positioning, so a replacement module keeps the original
            // module's size for placement.
            if(remapIndex >= 0) module = moduleRemap[remapIndex][module];
            if(renderMode == 3)
            {
                ((byte[]) null)[module] |= 1 << (transform & 7);
                continue;
            }

            int width = getModuleType(module);
            int height = getModuleFlags(module);
            // Measuring only widens the extremes; the maxima use drawX + width, so they are
            // exclusive.
            if(renderMode == 1)
            {
                if(drawX < clipMinX)
                    clipMinX = drawX;
                if(drawY < clipMinY)
                    clipMinY = drawY;
                if(drawX + width > clipMaxX)
                    clipMaxX = drawX + width;
                if(drawY + height > clipMaxY)
                    clipMaxY = drawY + height;
            }
            else if((formatFlags & 0x1000000) != 0 && frameImages != null && frameImages.length > 0 && frameImages[0] != null)
            {
                // Modules cut from a shared image (stage op 3) are drawn from their RGB images,
                // with the same flag-to-transform mapping as below.
                if(module < frameImages[0].length && frameImages[0][module] != null)
                    g.drawRegion(frameImages[0][module], 0, 0, width, height, flipTransforms[transform & 7], drawX, drawY, 0);
            }
            else{
                if(moduleImages == null || paletteIndex >= moduleImages.length || moduleImages[paletteIndex] == null || module >= moduleImages[paletteIndex].length || moduleImages[paletteIndex][module] == null || transform >= moduleImages[paletteIndex][module].length || moduleImages[paletteIndex][module][transform] == null)
                           new StringBuffer("Not loaded module image: pal = ").append(paletteIndex).append(" module = ").append(module).append(" flags = ").append(transform);
                Image image = null;
                Image[] images = moduleImages[paletteIndex][module];
                // loadPaletteImages allocates each module's array with one slot, so only transform
                // 0 has a stored image.
                if(transform < images.length)
                    image = moduleImages[paletteIndex][module][transform];
                if(image == null){

                    image = moduleImages[paletteIndex][module][0];

                     // maps the sprite flip flags to a drawRegion transform
                     switch(transform){
                         case 0:
                            transform=0;
                             break;
                         case 1:
                            transform=2;
                             break;
                         case 2:
                            transform=1;
                             break;
                         case 3:
                            transform=3;
                            break;
                         case 4:
                             transform=5;
                             break;
                         case 5:
                             transform=4;
                             break;
                         case 6:
                             transform=7;
                             break;
                         case 7:
                             transform=6;
                             break;
                         default:
                             transform=-1;
                             break;
                     }
                    // The source region keeps the unrotated width and height, because the stored
                    // image itself is never rotated.
                    g.drawRegion(image, 0, 0, width, height, transform, drawX, drawY, 0);
                }else
                {
                    // Anchor 0 is treated as TOP | LEFT by MIDP Graphics.
                    if((image == null ? 0 : 1) != 0)
                        g.drawImage(image, drawX, drawY, 0);
                }
            }
        }
    }

 private int loadPalettes(int pos, byte[] data, int paletteMask, int unused)
    {
        // Reads the palette block: colours, pixel encoding, per-module packed data, and the
        // optional 0x2000000 tables, returning the offset after it.
        if((formatFlags & 0x1000000) == 0)
            return pos;
        if(pos >= data.length)
            return pos;
        // The signed two-byte format picks the size of each colour: 4 bytes for -30584 and 2 bytes
        // otherwise. Only 21781 is decoded here.
        int format = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        paletteCount = data[pos++] & 0xFF;
        paletteSize = data[pos++] & 0xFF;
        if(palettes == null)
            palettes = new int[16][];
        for(int palette = 0; palette < paletteCount; palette++)
            if((paletteMask & 1 << palette) == 0)
                pos += format != -30584 ? paletteSize << 1 : paletteSize << 2;
            else
            {
                palettes[palette] = new int[paletteSize];
                if(format == 21781)
                {
                    for(int index = 0; index < paletteSize; index++)
                    {
                        int alpha;
                        int color = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        // Bit 15 set means opaque; a clear bit 15 gives alpha 0 and marks the
                        // sprite as having transparency.
                        if((color & 0x8000) == 32768)
                            alpha = 0xff000000;
                        else
                        {
                            alpha = 0;
                             hasAlpha = true;
                        }
                        // Each 5-bit channel is moved to the top of its 8-bit channel. For
                        // example, 0xFFFF becomes 0xFFF8F8F8 and 0x7C00 (clear bit 15) becomes
                        // 0x00F80000.
                        palettes[palette][index] = alpha | (color & 0x7c00) << 9 | (color & 0x3e0) << 6 | (color & 0x1f) << 3;
                    }

                }
            }

        encoding = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if(encoding == 25840)
        {
            // bitShift becomes the number of bits needed for index paletteSize - 1. For example,
            // 16 colours give a shift of 4 and a mask of 15, and one colour gives 0 and 0.
            int rest = paletteSize - 1;
            bitMask = 1;
            bitShift = 0;
            for(; rest != 0; bitShift++)
            {
                rest >>= 1;
                bitMask <<= 1;
            }

            bitMask--;
        }
        if(moduleCount > 0)
        {
            if(moduleImages == null)
                moduleImages = new Image[paletteCount][][];
            for(int palette = 0; palette < paletteCount; palette++)
                if((paletteMask & 1 << palette) != 0 && moduleImages[palette] == null)
                {
                    moduleImages[palette] = new Image[moduleCount][];
                    for(int module = 0; module < moduleCount; module++)
                        moduleImages[palette][module] = new Image[1];

                }

            moduleOffsets = new short[moduleCount];
            int total = 0;
            int start = pos;
            // The first pass adds up the sizes to compute each module's offset and the total; the
            // second pass rewinds to start and copies the data into one array.
            for(int module = 0; module < moduleCount; module++)
            {
                short size = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                moduleOffsets[module] = (short)total;
                total += size;
                pos += size;
            }

            pos = start;
            packedPixels = new byte[total];
            for(int module = 0; module < moduleCount; module++)
            {
                short size = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                System.arraycopy(data, pos, packedPixels, getModuleOffset(module), size);
                pos += size;
            }

            // Five tables follow, each of 4-byte little-endian ints: two per palette, then three
            // per module.
            if((formatFlags & 0x2000000) != 0)
            {
                paletteRefs = new int[paletteCount];
                paletteOffsets = new int[paletteCount];
                moduleWidths = new int[moduleCount];
                moduleHeights = new int[moduleCount];
                moduleBases = new int[moduleCount];
                for(int index = 0; index < paletteCount; index++)
                    paletteRefs[index] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);

                for(int index = 0; index < paletteCount; index++)
                    paletteOffsets[index] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);

                for(int index = 0; index < moduleCount; index++)
                    moduleWidths[index] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);

                for(int index = 0; index < moduleCount; index++)
                    moduleHeights[index] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);

                for(int index = 0; index < moduleCount; index++)
                    moduleBases[index] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);

            }
        }
        return pos;
    }

     final void loadPaletteImages(int palette, int first, int last, int unused)
    {
        // frameImages gets one null row per palette; nothing here fills those rows.
        if(frameImages == null)
            frameImages = new Image[paletteCount][];
        int previous = 0;
        if(moduleCount == 0)
            return;
        // A sprite without a palette block (modules cut from an image) has no images to build.
        if(palette >= paletteCount)
            return;
        // A last value of -1 means through the last module; both first and last are inclusive.
        if(last == -1)
            last = moduleCount - 1;
        if(moduleImages == null)
            moduleImages = new Image[paletteCount][][];
        if(moduleImages[palette] == null)
            moduleImages[palette] = new Image[moduleCount][1];
        // paletteIndex is switched for the build and restored afterwards, so drawing keeps its
        // current palette.
        previous = paletteIndex;
        paletteIndex = palette;
        for(int module = first; module <= last; module++)
        {
            // Modules with zero width or height get no image, and encodePng would return null for
            // them anyway.
            if(getModuleType(module) <= 0 || getModuleFlags(module) <= 0)
                continue;
            if(moduleImages[paletteIndex][module] == null)
                moduleImages[paletteIndex][module] = new Image[1];
            // getModule returns the shared tempPixels buffer, so encodePng must consume it before
            // the next module is unpacked.
            moduleImages[paletteIndex][module][0] = encodePng(paletteIndex, false, getModule(module), getModuleType(module), getModuleFlags(module), 0);
        }

        paletteIndex = previous;
    }

    // Unpacks a module's palette indices into tempPixels
    private byte[] getModule(int module)
    {
        // Returns tempPixels with width × height indices, row by row; bytes past that count keep
        // values from earlier calls.
        if(moduleOffsets == null || packedPixels == null)
            return null;
        int src = getModuleOffset(module);
        int width = getModuleType(module);
        int height = getModuleFlags(module);
        int dst = 0;
        int size = width * height;
        if(tempPixels == null)
            tempPixels = new byte[4096];
        if(width * height > tempPixels.length)
            new StringBuffer("ERROR: sizeX x sizeY > temp_byte.length (").append(width).append(" x ").append(height).append(" = ").append(width * height).append(" > ").append(tempPixels.length).append(") !!!");
        if(encoding == 25840)
        {
            // run length: low bits hold the colour, high bits the extra repeat count
            while(dst < size)
            {
                // Each byte is one run: for example, with bitShift 4, the byte 0x23 writes colour
                // 3 three times, since the loop runs run + 1 times.
                int value = packedPixels[src++] & 0xFF;
                byte color = (byte)(value & bitMask);
                int run = value >> bitShift;
                while(run-- >= 0)
                    tempPixels[dst++] = color;
            }
        } else
        if(encoding == 512)
        {
            // one bit per pixel
            while(dst < size)
            {
                // Eight pixels per byte, highest bit first, each becoming index 0 or 1.
                byte bits = packedPixels[src++];
                tempPixels[dst++] = (byte)(bits >> 7 & 1);
                tempPixels[dst++] = (byte)(bits >> 6 & 1);
                tempPixels[dst++] = (byte)(bits >> 5 & 1);
                tempPixels[dst++] = (byte)(bits >> 4 & 1);
                tempPixels[dst++] = (byte)(bits >> 3 & 1);
                tempPixels[dst++] = (byte)(bits >> 2 & 1);
                tempPixels[dst++] = (byte)(bits >> 1 & 1);
                tempPixels[dst++] = (byte)(bits & 1);
            }
        } else
        {
            new StringBuffer("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ").append(encoding);
        }
        return tempPixels;
    }

    final void clearModuleImage(int i, int j)
    {
        // A j of -1 drops all of palette i's module images; any other index clears only module j's
        // entry.
        if(moduleImages == null || i >= moduleImages.length)
            return;
        if(j == -1)
        {
            moduleImages[i] = null;
            return;
        }
        if(moduleImages[i] != null && j < moduleImages[i].length)
            moduleImages[i][j] = null;
    }

    final void release()
    {
        // Drops every palette's images along with frameImages; drawing afterwards needs
        // loadPaletteImages again.
        for(int palette = 0; palette < paletteCount; palette++)
            clearModuleImage(palette, -1);
        frameImages = null;
    }

    final void reset()
    {
        // Drops the images and goes back to palette 0 (setVariant may have changed it).
        release();
        paletteIndex = 0;
    }

    private static void appendBytes(byte[] bytes)
    {
        // Copies the whole array at chunkPos, with no bounds check against the 4096-byte buffer
        // beyond what arraycopy does itself.
        System.arraycopy(bytes, 0, chunkBuffer, chunkPos, bytes.length);
        chunkPos += bytes.length;
    }

    private static void appendInt(int i)
    {
        // Big-endian, the byte order that PNG uses for lengths, dimensions, CRCs and the Adler
        // sum.
        chunkBuffer[chunkPos++] = (byte)(i >>> 24);
        chunkBuffer[chunkPos++] = (byte)(i >> 16);
        chunkBuffer[chunkPos++] = (byte)(i >> 8);
        chunkBuffer[chunkPos++] = (byte)i;
    }

    private static void appendChunk(byte[] type, int length)
    {
        // The length is written before the data exists, so callers pass the exact byte count they
        // will append.
        appendInt(length);
        chunkStart = chunkPos;
        appendBytes(type);
    }

    private static void appendChunkCrc()
    {
        byte[] buffer = chunkBuffer;
        int i = chunkStart;
        int j = chunkPos - chunkStart;
        int crc;
        // Standard CRC-32: the register starts at all ones, is updated one byte per table lookup,
        // and is complemented when written.
        for(crc = -1; j-- != 0;)
            crc = crcTable[(crc ^ buffer[i++]) & 0xff] ^ crc >>> 8;

        appendInt(~crc);
    }

    // Builds an indexed PNG (stored, uncompressed deflate) from palette indices
    private Image encodePng(int palette, boolean skipPalette, byte[] pixels, int width, int height, int flags)
    {

        // Builds a PNG of colour indices from pixels (row-major, width by height) using the
        // palette's colours; flags & 7 picks a mirror or rotation, and 0 means none.
        if(width == 0 || height == 0)
            return null;
        long l1=0;
        // Flag 4 yields a transposed image, so the output dimensions are swapped.
        if((flags & 4) != 0)
        {
            int swap = width;
            width = height;
            height = swap;
        }
        chunkPos = 0;
        appendBytes(pngSignature);
        appendChunk(pngIhdr, 13);
        appendInt(width);
        appendInt(height);
        appendBytes(pngIndexedInfo);
        appendChunkCrc();
        // With skipPalette set, the palette chunks are not rewritten. chunkPos jumps over 12 + 3n
        // bytes (length, type and CRC around n colours), plus 12 + n more with transparency, so a
        // previous encode must have left them there.
        if(skipPalette)
        {
            chunkPos += 12 + palettes[palette].length * 3;
            if(hasAlpha)
                chunkPos += 12 + palettes[palette].length;
        } else
        {
            int length = palettes[palette].length;
            appendChunk(pngPlte, length * 3);
            for(int index = 0; index < length; index++)
            {
                int color = palettes[palette][index];
                chunkBuffer[chunkPos++] = (byte)(color >>> 16 & 0xff);
                chunkBuffer[chunkPos++] = (byte)(color >>> 8 & 0xff);
                chunkBuffer[chunkPos++] = (byte)color;
            }

            appendChunkCrc();
            if(hasAlpha)
            {
                // One alpha byte per colour: the top byte of each ARGB value.
                appendChunk(pngTrns, length);
                for(int index = 0; index < length; index++)
                    chunkBuffer[chunkPos++] = (byte)((palettes[palette][index] & 0xff000000) >> 24);

                appendChunkCrc();
            }
        }
        // One filter byte per row plus the indices. For example, an 8x8 module gives 72 bytes, and
        // the chunk length 83 adds 3 header bytes, 4 LEN/NLEN bytes and 4 Adler bytes.
        int dataSize = width * height + height;
        appendChunk(pngIdat, dataSize + 11);
        System.arraycopy(zlibHeader, 0, chunkBuffer, chunkPos, 3);
        chunkPos += 3;
        // A deflate stored block's LEN is little-endian, followed by its one's complement NLEN.
        chunkBuffer[chunkPos++] = (byte)dataSize;
        chunkBuffer[chunkPos++] = (byte)(dataSize >> 8 & 0xff);
        chunkBuffer[chunkPos++] = (byte)~dataSize;
        chunkBuffer[chunkPos++] = (byte)(~dataSize >> 8 & 0xff);
        int dataStart = chunkPos;
        switch(flags & 7)
        {
        case 0:
            for(int row = 0; row < height; row++)
            {
                // Filter byte 0 means no filter, so each row's indices are stored as they are.
                chunkBuffer[chunkPos++] = 0;
                System.arraycopy(pixels, row * width, chunkBuffer, chunkPos, width);
                chunkPos += width;
            }

            break;

        // Each row is read from its end backward, which mirrors the image horizontally.
        case 1:
            for(int row = 0; row < height; row++)
            {
                int src = (row + 1) * width;
                chunkBuffer[chunkPos++] = 0;
                for(int col = 0; col < width; col++)
                    chunkBuffer[chunkPos++] = pixels[--src];

            }

            break;

        // Rows are taken bottom-up, which mirrors the image vertically; case 3 reverses both and
        // so turns it 180 degrees.
        case 2:
            for(int row = 0; row < height; row++)
            {
                chunkBuffer[chunkPos++] = 0;
                System.arraycopy(pixels, (height - row - 1) * width, chunkBuffer, chunkPos, width);
                chunkPos += width;
            }

            break;

        case 3:
            for(int row = 0; row < height; row++)
            {
                int src = (height - row) * width;
                chunkBuffer[chunkPos++] = 0;
                for(int col = 0; col < width; col++)
                    chunkBuffer[chunkPos++] = pixels[--src];

            }

            break;

        // Cases 4 to 7 read the source column by column with the swapped sizes (the source row
        // length is now height); they differ in which of the two axes is reversed.
        case 4:
            for(int row = 0; row < height; row++)
            {
                chunkBuffer[chunkPos++] = 0;
                for(int col = 0; col < width; col++)
                    chunkBuffer[chunkPos++] = pixels[(width - 1 - col) * height + row];

            }

            break;

        case 5:
            for(int row = 0; row < height; row++)
            {
                chunkBuffer[chunkPos++] = 0;
                for(int col = 0; col < width; col++)
                    chunkBuffer[chunkPos++] = pixels[(width - 1 - col) * height + (height - 1 - row)];

            }

            break;

        case 6:
            for(int row = 0; row < height; row++)
            {
                chunkBuffer[chunkPos++] = 0;
                for(int col = 0; col < width; col++)
                    chunkBuffer[chunkPos++] = pixels[col * height + row];

            }

            break;

        case 7:
            for(int row = 0; row < height; row++)
            {
                chunkBuffer[chunkPos++] = 0;
                for(int col = 0; col < width; col++)
                    chunkBuffer[chunkPos++] = pixels[col * height + (height - 1 - row)];

            }

            break;

        default:
            break;
        }

        // Adler-32 of the image data
        byte[] buffer = chunkBuffer;
        int remaining = dataSize;
        int pos = dataStart;
        long sum = 1L;
        while(remaining > 0)
        {
            // Sums are reduced modulo 65521 at least every 5552 bytes, the usual Adler-32 block
            // limit; here the sums are longs.
            int block = remaining < 5552 ? remaining : 5552;
            remaining -= block;
            while(block-- > 0)
            {
                sum += (long)(buffer[pos++] & 0xff);
                l1 += sum;
            }

            sum %= 65521L;
            l1 %= 65521L;
        }

        // The second sum goes in the high 16 bits and the first in the low 16 bits, then the IDAT
        // CRC closes the chunk.
        appendInt((int)(l1 << 16 | sum));
        appendChunkCrc();
        appendBytes(pngIend);
        // The PNG is decoded straight from the shared buffer, which the next encodePng call
        // overwrites.
        return Image.createImage(chunkBuffer, 0, chunkPos);
    }

    static int getTextWidth()
    {
        return textWidth;
    }

    static int getTextHeight()
    {
        return textHeight;
    }

    final byte[] getSpriteData()
    {
        return spriteData;
    }

    final void setSpriteData(byte[] data)
    {
        // Needs loadSprite first: metrics come from module 0 (width as space width, height as line
        // height, half the height as line gap) and frame-module entry 0's x offset.
        spriteData = data;
        lineGap = getModuleFlags(0) >> 1;
        spaceWidth = getModuleType(0);
        lineHeight = getModuleFlags(0);
        letterSpacing = cellDx[0];
    }

    final int getLineGap()
    {
        return lineGap;
    }

    final void setLineGap(int i)
    {
        lineGap = i;
    }

    final int getFirstModuleFlags()
    {
        return moduleFlags[0] & 0xFF;
    }

    final int getLineHeight()
    {
        return lineHeight;
    }

    // Fills textLayout with (end index, width) pairs per line; textLayout[0] holds the line count
    final short[] wrapText(String s, int maxWidth)
    {
        // Words are measured glyph by glyph; a line breaks at the last space once its width
        // exceeds maxWidth, and the word that overflowed is measured again on the next line.
        int length = s.length();
        short width = 0;
        short index = 1;
        short lastSpace = 0;
        int canBreak = 0;
        short wordWidth = 0;
        boolean shadow = shadowOn;
        for(int n = 0; n < length; n++)
        {
            char ch;
            if((ch = s.charAt(n)) == ' ')
            {
                // A space makes a break possible and starts a new word, so only the current word's
                // width is carried to the next line.
                width += spaceWidth;
                lastSpace = (short)n;
                canBreak = 1;
                wordWidth = 0;
                if(width > maxWidth)
                {
                    canBreak = 0;
                    // Trailing spaces are taken back out of the line width, and following spaces
                    // are skipped so the next line starts at a non-space.
                    int back = lastSpace;
                    for(; back >= 0 && s.charAt(back) == ' '; width -= spaceWidth)
                        back--;

                    for(; lastSpace < length && s.charAt(lastSpace) == ' '; lastSpace++);
                    n = --lastSpace;
                    textLayout[index++] = (short)(lastSpace + 1);
                    textLayout[index++] = width;
                    width = 0;
                }
            } else
            if(ch == '\\')
            {
                // A backslash consumes the next character; only '^' matters here, toggling shadow,
                // which widens each glyph by 1.
                n++;
                if(s.charAt(n) == '^')
                    shadow = !shadow;
            } else
            if(ch == '\n')
            {
                // A newline ends the line at its own index; drawLines skips that newline when
                // starting the next line.
                textLayout[index++] = (short)n;
                textLayout[index++] = width;
                width = 0;
                wordWidth = 0;
            } else
            {
                int glyph;
                if(ch < ' ')
                {
                    // '\001' skips its palette argument, '\002' takes the next char as a raw frame
                    // index, and other control characters are ignored.
                    if(ch == '\001')
                    {
                        n++;
                        continue;
                    }
                    if(ch != '\002')
                        continue;
                    n++;
                    glyph = s.charAt(n);
                } else
                {
                    glyph = spriteData[ch] & 0xFF;
                }
                measureFrame(glyphBox, glyph, 0, 0, 0);
                // The advance is the glyph's measured width plus letterSpacing.
                int advance = (glyphBox[2] - glyphBox[0]) + letterSpacing;
                if(shadow)
                    advance++;
                wordWidth += advance;
                // Example with width limit 50, advance 10 and space 4: "aaa bbb" reaches 54 at the
                // second b, so it records end 4 and width 30, then rescans "bbb" as a line of 30.
                if((width += advance) > maxWidth && canBreak != 0)
                {
                    canBreak = 0;
                    int back = lastSpace;
                    while(back >= 0 && s.charAt(back) == ' ')
                    {
                        back--;
                        width -= spaceWidth;
                    }
                    textLayout[index++] = (short)(lastSpace + 1);
                    textLayout[index++] = (short)(width - wordWidth);
                    width = 0;
                    n = lastSpace;
                }
            }
        }

        // The last unfinished line ends at the string length; a string that ends right after a
        // newline adds no empty line.
        if(width != 0)
        {
            textLayout[index++] = (short)length;
            textLayout[index++] = width;
        }
        // After k lines index is 2k + 1, so index / 2 equals k.
        textLayout[0] = (short)(index / 2);
        return textLayout;
    }

    final String fitText(String s, int i)
    {
        // Wraps to a fixed width of 120 and joins the pieces with "\n", adding none where a piece
        // already starts with a newline; the second argument is not read.
        String s1 = "";
        int j = 0;
        short[] layout = wrapText(s, 120);
        for(int k = 0; k < layout[0]; k++)
        {
            if(j != 0 && s.charAt(j) != '\n')
                s1 = (new StringBuffer()).append(s1).append("\n").toString();
            s1 = (new StringBuffer()).append(s1).append(s.substring(j, layout[(k << 1) + 1])).toString();
            j = layout[(k << 1) + 1];
        }

        return s1;
    }

    final void drawLines(Graphics g, String s, short[] layout, int x, int y, int firstLine, int lineCount, int anchor)
    {
        // layout comes from wrapText: line k ends at layout[2k + 1] and is layout[2k + 2] pixels
        // wide.
        int total = layout[0];
        int step = lineHeight;
        // A lineCount of -1 means all lines, and the count is clipped so no line after the last is
        // drawn.
        if(lineCount == -1)
            lineCount = total;
        if(firstLine + lineCount > total)
            lineCount = total - firstLine;
        step = lineGap + step;
        // Bits 0x20 and 2 hold the Graphics.BOTTOM and VCENTER values: the block's top moves up by
        // all, or half, of the line steps between the first and last line.
        if((anchor & 0x20) != 0)
            y -= (lineCount - 1) * step;
        else
        if((anchor & 2) != 0)
            y -= ((lineCount - 1) * step) >> 1;
        savedPalette = paletteIndex;
        int drawn = 0;
        // Palette escapes carry over from line to line, because each line is drawn with
        // keepPalette false; the palette is restored only once all lines are drawn.
        for(int line = firstLine; line < total && drawn <= lineCount - 1; line++)
        {
            textRangeStart = 0;
            if(line > 0)
                textRangeStart = layout[(line - 1 << 1) + 1];
            textRangeEnd = layout[(line << 1) + 1];
            // A line that ends at a forced break starts on the newline character, which is skipped
            // here.
            if(textRangeStart < s.length() && s.charAt(textRangeStart) == '\n')
                textRangeStart++;
            int lineX = x;
            int lineY = y + drawn * step;
            // 0x2b covers the RIGHT, HCENTER, BOTTOM and VCENTER bit values. Each line shifts by
            // its own wrapped width, and vertically by module 1's height.
            if((anchor & 0x2b) != 0)
            {
                if((anchor & 8) != 0)
                    lineX -= layout[line + 1 << 1];
                else
                if((anchor & 1) != 0)
                    lineX -= layout[line + 1 << 1] >> 1;
                if((anchor & 0x20) != 0)
                    lineY -= getModuleFlags(1);
                else
                if((anchor & 2) != 0)
                    lineY -= getModuleFlags(1) >> 1;
            }
            // Anchor 0 here prevents drawStringInternal from measuring and re-anchoring each line.
            drawStringInternal(g, s, lineX, lineY, 0, false);
            drawn++;
        }

        textRangeStart = -1;
        textRangeEnd = -1;
        paletteIndex = savedPalette;
    }

    final void measureText(String s)
    {
        // Measures the whole string, or only the active text range, into textWidth and textHeight.
        measureChars(s, null, 0, 0);
    }

    private void measureChars(String s, char[] chars, int start, int end)
    {
        textWidth = 0;
        // The height starts at one line, and each newline adds lineGap + lineHeight.
        textHeight = lineHeight;
        int width = 0;
        int from;
        int to;
        if(s != null)
        {
            // For a string the range defaults to all of it; for a char array it defaults to
            // start..end.
            from = textRangeStart < 0 ? 0 : textRangeStart;
            to = textRangeEnd < 0 ? s.length() : textRangeEnd;
        } else
        {
            from = textRangeStart < 0 ? start : textRangeStart;
            to = textRangeEnd < 0 ? end : textRangeEnd;
        }
        boolean shadow = shadowOn;
        for(int n = from; n < to; n++)
        {
            char c = s != null ? s.charAt(n) : chars[n];

            if(c == '\\')
            {
                n++;
                c = s != null ? s.charAt(n) : chars[n];
                if(c == '^')
                    shadow = !shadow;
            } else
            {
                int glyph;
                if(c > ' ')
                {
                    glyph = spriteData[c] & 0xFF;
                } else
                {
                    if(c == ' ')
                    {
                        width += spaceWidth;
                        continue;
                    }
                    if(c == '\n')
                    {
                        // A newline closes the line; only the widest line is kept.
                        if(width > textWidth)
                            textWidth = width;
                        width = 0;
                        textHeight += lineGap + lineHeight;
                        continue;
                    }
                    // '\001' skips its palette argument; '\002' makes the next char a raw frame
                    // index.
                    if(c == '\001')
                    {
                        n++;
                        continue;
                    }
                    if(c != '\002')
                        continue;
                    n++;
                    glyph = s != null ? s.charAt(n) : chars[n];
                }
                measureFrame(glyphBox, glyph, 0, 0, 0);
                width += (glyphBox[2] - glyphBox[0]) + letterSpacing;
                if(shadow)
                    width++;
            }
        }

        // Every glyph added a trailing letterSpacing, so one is removed. For example, glyphs 6 and
        // 5 wide with spacing 1 give 13 - 1 = 12.
        if(width > textWidth)
            textWidth = width;
        if(textWidth > 0)
            textWidth -= letterSpacing;
    }

    final void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        drawStringInternal(g, s, x, y, anchor, true);
    }

    private void drawStringInternal(Graphics g, String s, int x, int y, int anchor, boolean keepPalette)
    {
        int startX = x;
        // Drawing starts above y by the y offset of frame-module entry 0.
        int penY = y - cellDy[0];
        boolean hasString = s != null;
        // Any of the RIGHT, HCENTER, BOTTOM or VCENTER bit values triggers a measurement; other
        // anchors draw from x, y as given.
        if((anchor & 0x2b) != 0)
        {
            measureChars(s, null, 0, 0);
            if((anchor & 8) != 0)
                startX -= textWidth;
            else
            if((anchor & 1) != 0)
                startX -= textWidth >> 1;
            if((anchor & 0x20) != 0)
                penY -= textHeight;
            else
            if((anchor & 2) != 0)
                penY -= textHeight >> 1;
        }
        int penX = startX;
        char[] chars = null;
        // keepPalette saves the palette on entry and restores it on exit, so escapes affect only
        // this call; drawLines passes false and restores the palette itself.
        if(keepPalette)
          savedPalette = paletteIndex;
        int from;
        int to;
        if(hasString)
        {
            from = textRangeStart < 0 ? 0 : textRangeStart;
            to = textRangeEnd < 0 ? s.length() : textRangeEnd;
        } else
        {
            // With no string and no active range, the range is empty and nothing is drawn.
            from = textRangeStart < 0 ? 0 : textRangeStart;
            to = textRangeEnd < 0 ? 0 : textRangeEnd;
        }
        for(int n = from; n < to; n++)
        {
            char c = hasString ? s.charAt(n) : chars[n];
            if(c == '\\')
            {
                n++;
                c = hasString ? s.charAt(n) : chars[n];
                // "\_" and "\^" toggle underline and shadow on the instance, and the toggles last
                // past this call.
                if(c == '_')
                {
                    underlineOn = !underlineOn;
                    continue;
                }

                if(c == '^')
                {
                    shadowOn = !shadowOn;
                    continue;
                }

               // A backslash before any other character selects palette code - 48, so "\3" selects
               // palette 3; setPalette ignores values at or above paletteCount.
               setPalette((c & 0xFF) - 48);
            }else
            {
                int glyph;

                if(c > ' ')
                {
                    glyph = spriteData[c] & 0xFF;
                } else {
                    if(c == ' ') {
                        if(underlineOn)
                        {
                            // The underline glyph is the frame mapped to character 95 ('_'),
                            // centred within the space's width.
                            int underline = spriteData[95] & 0xFF;
                            measureFrame(glyphBox, underline, 0, 0, 0);
                            drawFrame(g, underline, penX + ((spaceWidth - glyphBox[2]) >> 1), penY, 0, 0, 0);
                        }
                        penX += spaceWidth;
                        continue;
                    }
                    if(c == '\n') {
                       penX = startX;
                       penY += lineGap + lineHeight;
                        continue;
                    }
                    // The next char is either a palette index below paletteCount or 255, which
                    // returns to the palette saved at entry.
                    if(c == '\001') {
                        n++;
                        c = hasString ? s.charAt(n) : chars[n];
                        if(c < paletteCount)
                            paletteIndex = c;
                        if(c == '\377')
                            paletteIndex = savedPalette;
                        continue;
                    }
                    if(c != '\002')
                        continue;
                    n++;
                    glyph = hasString ? s.charAt(n) : chars[n];
                }

                if(underlineOn)
                {
                    int underline = spriteData[95] & 0xFF;
                    measureFrame(glyphBox, underline, 0, 0, 0);
                    drawFrame(g, underline, penX + ((spaceWidth - glyphBox[2]) >> 1), penY, 0, 0, 0);
                }
                // The glyph is drawn first and then measured to advance the pen by its width plus
                // letterSpacing.
                drawFrame(g, glyph, penX, penY, 0, 0, 0);
                measureFrame(glyphBox, glyph, 0, 0, 0);
                penX += (glyphBox[2] - glyphBox[0]) + letterSpacing;
            }

        }

        if(keepPalette)
           paletteIndex = savedPalette;
    }

    final void drawMultiline(Graphics g, String s, int i, int j, int k)
    {
        // Draws each newline-separated line as its own text range, at a fixed origin of 2, 111
        // with anchor 20; the last three arguments are not read.
        int length = s.length();
        int anchor = 20;
        int top = 111;
        int left = 2;

        int[] lineBreaks = new int[300];
        int lines = 0;
        // Entry 0 is -1 so the first line starts at index 0. For example, "ab\ncd" gives breaks
        // -1, 2, 5 and the ranges 0..2 and 3..5.
        lineBreaks[lines] = lines - 1;
        for(int index = lines; index < length; index++)
            if(s.charAt(index) == '\n')
                lineBreaks[++lines] = index;

        lineBreaks[++lines] = length;
        int step = lineGap + lineHeight;
        // Anchor 20 sets neither the 0x20 nor the 2 bit, so the top stays at 111.
        if((anchor & 0x20) != 0)
            top -= (lines - 1) * step;
        else
        if((anchor & 2) != 0)
            top -= ((lines - 1) * step) >> 1;
        for(int line = 0; line < lines; line++)
        {
            textRangeStart = lineBreaks[line] + 1;
            textRangeEnd = lineBreaks[line + 1];
            // Anchor 20 shares no bits with 0x2b, so each line is drawn without measuring.
            drawStringInternal(g, s, left, top + line * step, anchor, true);
        }

        textRangeStart = -1;
        textRangeEnd = -1;
    }

    final void setPalette(int i)
    {
        // Indices at or above paletteCount are ignored and the palette is left unchanged.
        if(i < paletteCount)
            paletteIndex = i;
    }

    final int getPalette()
    {
        return paletteIndex;
    }

    final Object getData(int i)
    {
        // Returns palette i's ARGB colour array, or null if that palette was not selected or
        // decoded.
        return palettes[i];
    }

    final void setIndex(int i)
    {
        // Selects one of the moduleRemap tables for drawFrame; -1 turns remapping off.
        remapIndex = i;
    }


}
