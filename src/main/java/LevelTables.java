/**
 * Constant layout tables; as interface fields they are implicitly public static final, so each
 * array is built once when the interface initializes, though its elements can still be written.
 * slotX through slotAltY are parallel 11-entry arrays, and the lane and point arrays come in
 * matching primary and Alt sets.
 */
interface LevelTables {
  int[] laneOffsets = new int[] { 0, 10, 20 };
  int[][] tileGrid = createTileGrid();
  int[] slotX = { 91, 73, 86, 79, 76, 77, 73, 86, 79, 74, 75 };
  int[] slotY = { 74, 73, 75, 76, 73, 72, 77, 70, 68, 77, 75 };
  int[] slotSizeX = {
    88, 88, 88, 88, 88, 88, 88, 88, 88, 88,
    88
  };

  int[] slotSizeY = {
    20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
    20
  };

  int[] slotAltX = {
    150, 154, 166, 156, 147, 163, 154, 155, 155, 146,
    162
  };

  int[] slotAltY = {
    74, 74, 72, 63, 65, 67, 74, 73, 62, 65,
    66
  };

  int[] colorTable = new int[] { 6332640, 14604945, 14999133 };
  int[] lanePosX = new int[] { -18, -30, -54 };
  int[] lanePosY = new int[] { 56, 56, 58 };
  int[] pointX = new int[] { 12, -2, -43, 11 };
  int[] pointY = new int[] { -13, -13, 8, -13 };
  int[] laneAltPosX = new int[] { -18, -25, -37 };
  int[] laneAltPosY = new int[] { 45, 45, 48 };
  int[] pointAltX = new int[] { 12, -2, -43, 12 };
  int[] pointAltY = new int[] { -13, -13, 8, -13 };

  /**
   * Reshapes the flat tiles list into rows as wide as columns has entries: 42 tiles / 6 = 7 rows,
   * with grid[row][col] = tiles[row*6 + col]. A tile count not divisible by 6 would drop the
   * leftover tiles.
   */
  static int[][] createTileGrid() {
    int[] columns = { 15, 44, 73, 103, 132, 161 };
    int[] tiles = {
      58, 58, 58, 58, 58, 58,
      58, 58, 58, 58, 58, 58,
      58, 58, 58, 58, 58, 58,
      58, 58, 58, 58, 58, 58,
      58, 58, 58, 58, 58, 58,
      58, 58, 58, 58, 58, 58,
      58, 58, 58, 58, 58, 58
    };
    int columnCount = columns.length;
    int rowCount = tiles.length / columnCount;
    int[][] grid = new int[rowCount][columnCount];
    for (int row = 0; row < rowCount; row++) {
      for (int col = 0; col < columnCount; col++) {
                grid[row][col] = tiles[row * columnCount + col];
      }
    }
    return grid;
  }
}
