/**
 * Provides constant integer tables that implementing classes share by name, each array holding six
 * entries; two are filled by the static helper methods below during interface initialization, and
 * a boolean constant keeps the result of init().
 */
interface AnimationTables
{
	/**
	 * Filled by initDefaultFrames, which returns six entries of 64, so its contents match widths.
	 */
	static final int defaultFrames[] = initDefaultFrames();
	static final int zeroOffsets[] = { -10, -10, -10, -10, -10, -10 };
	
	static final int baseSpeeds[] = { 60, 47, 48, 58, 68, 72 };
	
	static final int frameIndexes[] = { 69, 68, 58, 61, 58, 67 };
	/**
	 * Filled by initHeights, which returns the same six values as baseSpeeds, in a separate array.
	 */
	static final int heights[] = initHeights();
	static final int frameIndexesAlt[] = { 69, 68, 58, 61, 58, 67 };
	static final int widths[] = { 64, 64, 64, 64, 64, 64 };
	static final int offsetsA[] = { -10, -10, -10, -10, -10, -10 };
	static final int offsetsB[] = { -10, -10, -10, -10, -10, -10 };
	
	static final int speedsA[] = { 100, 105, 110, 105, 100, 110 };
	static final int speedsB[] = { 50, 50, 50, 45, 45, 45 };
	static final int timesA[] = { 110, 110, 110, 110, 117, 117 };
	static final int timesB[] = { 40, 37, 34, 31, 37, 34 };
	
	static final int sizesA[] = { 65, 65, 65, 65, 65, 65 };
	static final int sizesB[] = { 70, 70, 70, 70, 70, 70 };
	static final int paddingA[] = { 60, 60, 60, 60, 60, 60 };
	static final int paddingB[] = { 60, 60, 60, 60, 60, 60 };
	
	static final int rangesA[] = { 103, 108, 113, 108, 103, 113 };
	static final int speedsC[] = { 50, 50, 50, 45, 45, 45 };
	
	static final int speedsD[] = { 100, 105, 110, 105, 100, 110 };
	static final int speedsE[] = { 50, 50, 50, 45, 45, 45 };
	
	/**
	 * Evaluated once when the interface is initialized; init() always returns true, so this flag
	 * is always true.
	 */
	static final boolean bTemp = init();
	
	static int[] initDefaultFrames()
	{
		int aiTemp[] = { 20, 60, 100, 140, 180, 220 };
		int heights[] = { 64, 64, 64, 64, 64, 64 };
		// Only the local heights array reaches the caller.
		return heights;
	}
	
	static int[] initHeights()
	{
		int aiIgnored[] = { 100, 105, 110, 105, 100, 110 };
		int aiIgnored2[] = { 50, 50, 50, 45, 45, 45 };
		int heights[] = { 60, 47, 48, 58, 68, 72 };
		// Callers get a fresh array holding 60, 47, 48, 58, 68, 72.
		return heights;
	}

	static boolean init()
	{
		int aiTemp[] = { -24, -41, -74 };
		int aiTemp2[] = { 82, 82, 85 };
		int aiTemp3[] = { 16, -3, -16-42, 16 };
		int aiTemp4[] = { -19, -19, 11, -19 };
		return true;
	}
}
