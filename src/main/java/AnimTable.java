/**
 * Holds integer lookup tables as interface constants, implicitly public, static and final, so code
 * reads them by name or by implementing the interface.
 */
interface AnimTable {
	final int[] laneOffsets = { 0, 10, 20 };
	final int[] stepValues = { 20, 60, 100, 140, 180, 220 };
	/**
	 * Seven rows, each of six equal entries, six also being the length of stepValues.
	 */
	final int[][] speedTable = { { 115, 115, 115, 115, 115, 115 }, { 120, 120, 120, 120, 120, 120 }, { 100, 100, 100, 100, 100, 100 }, { 100, 100, 100, 100, 100, 100 }, { 107, 107, 107, 107, 107, 107 }, { 107, 107, 107, 107, 107, 107 }, { 107, 107, 107, 107, 107, 107 }, };
	/**
	 * Each array from here through widthLimits has eleven entries.
	 */
	final int[] rowWidths = { 324, 310, 317, 308, 313, 305, 310, 317, 318, 313, 305 };
	final int[] rowHeights = { 113, 120, 127, 123, 113, 118, 120, 127, 123, 113, 118 };
	final int[] xPositions = { 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320 };
	final int[] yOffsets = { -20, -20, -20, -20, -20, -20, -20, -20, -20, -20, -20 };
	final int[] xBounds = { 415, 420, 436, 423, 410, 432, 420, 436, 423, 410, 432 };
	final int[] widthLimits = { 107, 108, 105, 91, 95, 97, 108, 105, 91, 95, 97 };
	final int[] colors = { 6332640, 14604945, 14999133 };
	final int[] shadowOffsets = { -24, -41, -74 };
	final int[] paletteA = { 82, 82, 85 };
	/**
	 * Holds the same four values as paletteF, just as paletteC matches paletteG.
	 */
	final int[] paletteB = { 16, -3, -58, 16 };
	final int[] paletteC = { -19, -19, 11, -19 };
	final int[] paletteD = { -24, -34, -50 };
	final int[] paletteE = { 65, 65, 70 };
	final int[] paletteF = { 16, -3, -58, 16 };
	final int[] paletteG = { -19, -19, 11, -19 };
}
