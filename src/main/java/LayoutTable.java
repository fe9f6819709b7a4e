/**
 * Two fixed lookup tables: columnOffsets counts from 0 to 126 in steps of 9, and columnPositions
 * lists sixteen ascending values from 310 to 458.
 */
public final class LayoutTable {
	static final int columnOffsets[];

	static final int columnPositions[];

	static {
		columnOffsets = (new int[] { 0, 9, 18, 27, 36, 45, 54, 63, 72, 81, 90,
				99, 108, 117, 126 });
		columnPositions = (new int[] { 310, 320, 332, 340, 348, 356, 366, 374,
				382, 394, 404, 414, 430, 438, 446, 458 });
	}
}
