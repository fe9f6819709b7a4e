/**
 * Interface constants filled when the interface is initialized: buildTable comes from
 * initBuildTable as seven rows of six ints, each row repeating a single value, and ready comes
 * from initReady, which always returns true. stepOffsets holds 0, 10 and 20, and the six data
 * arrays hold eleven ints each, with dataE and dataG holding the same values. As interface fields
 * they are implicitly public, static and final, yet the contents of the arrays can still be
 * changed by any code that reads them.
 */
interface GameTables {

	static final int buildTable[][] = initBuildTable();


    static final int stepOffsets[] = { 0, 10, 20 };

    static final int dataB[] = {
            124, 100, 117, 108, 103, 105, 100, 117, 108, 103, 
            105
    };

    static final int dataC[] = {
            108, 120, 127, 123, 113, 118, 120, 127, 123, 113, 
            118
    };

    static final int dataD[] = {
            22, 20, 38, 22, 18, 33, 23, 35, 27, 30, 
            18
    };

    static final int dataE[] = {
            105, 104, 105, 98, 99, 100, 104, 105, 98, 97, 
            100
    };

    static final int dataF[] = {
            205, 210, 218, 213, 200, 198, 210, 211, 213, 198, 
            217
    };

    static final int dataG[] = {
            105, 104, 105, 98, 99, 100, 104, 105, 98, 97, 
            100
    };

    static final boolean ready = initReady();


    static int[][] initBuildTable()
    {
        int rowOffsets[] = {
            20, 60, 100, 140, 180, 220
        };
        return new int[][] {
            {112, 112, 112, 112, 112, 112}, {112, 112, 112, 112, 112, 112}, {94, 94, 94, 94, 94, 94},
            {90, 90, 90, 90, 90, 90}, {97, 97, 97, 97, 97, 97}, {112, 112, 112, 112, 112, 112},
            {218, 218, 218, 218, 218, 218}
        };
    }

    static boolean initReady()
    {
        int posX[] = {
            6332640, 14604945, 14999133
        };
        int posY[] = {
            -24, -41, -74
        };
        int sizeX[] = {
            82, 82, 85
        };
        int selOffsetX[] = {
            16, -3, -58, 16
        };
        int selOffsetY[] = {
            -19, -19, 11, -19
        };
        int unselOffsetY[] = {
            -24, -34, -50
        };
        int unselSizeX[] = {
            65, 65, 70
        };
        int unselOffsetX[] = {
            16, -3, -58, 16
        };
        int unselOffsetY2[] = {
            -19, -19, 11, -19
        };
        return true;
    }

}
