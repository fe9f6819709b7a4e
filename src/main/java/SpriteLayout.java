/**
 * Constant tables of seven entries each for widths, heights and offsets, plus four frameTimes.
 */
interface SpriteLayout {
	final int[] spriteWidths = { 257, 160, 160, 350, 378, 160, 350 };
	final int[] spriteHeights = { 73, 232, 60, 180, 117, 135, 46 };
	final int[] offsetsX = { 87, 167, 80, 127, 102, 90, 100 };
	final int[] offsetsY = { 78, 91, 60, 79, 55, 90, 63 };
	final int[] frameTimes = { 200, 76, 267, 138 };
}
