/*
 * Static lookup table: indexOf maps both the state and the input to a row and column from 0 to 13,
 * and that cell is returned. Thirteen codes have fixed slots, and any other value falls to slot
 * 13, whose row and column are all 8.
 */
package VelviMex;

final class TransitionTable {

    // rows and columns are indexed by indexOf(state)
    private final static int[][] table =
            {
                {12,-6, 5, 4,-5, 2, 3, 6, 8,5000,5001,5002,5003,8},
                {-6,-6, 5, 4,-5, 2, 3, 6, 8,5000,5001,5002,5003,8},
                { 5, 5, 5, 4,-5, 2, 3, 6, 8,5, 5001,5002,5003,8},
                { 4, 4, 4, 4,-5, 2, 3, 6, 8,4, 4,5002,5003,8},
                {-5,-5,-5,-5,-5, 2, 3, 6, 8,-5,-5,-5,5003,8},
                { 2, 2, 2, 2, 2, 2, 3, 6, 8, 2, 2, 2, 2, 8},
                { 3, 3, 3, 3, 3, 3, 3, 6, 8, 3, 3, 3, 3, 8},
                { 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 6, 8},
                { 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8},
                {5000,5000, 5, 4,-5, 2, 3, 6, 8, 5000,5001,5002,5003,8},
                {5001,5001,5001, 4,-5, 2, 3, 6, 8,5001,5001,5002,5003,8},
                {5002,5002,5002,5002,-5, 2, 3, 6, 8,5002,5002,5002,5003,8},
                {5003,5003,5003,5003,5003, 2, 3, 6, 8,5003,5003,5003,5003,8},
                { 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8}
            };

    /**
     * Example: lookup(5, 4) uses row indexOf(5) = 2 and column indexOf(4) = 3, which holds 4.
     */
    public static int lookup(int state, int input) {
        return table[indexOf(state)][indexOf(input)];
    }

    /**
     * Slots do not follow numeric order: 5 maps to 2 and 4 maps to 3, matching the table's row and
     * column layout.
     */
    private static int indexOf(int value) {
        switch (value) {
            case 12:
                return 0;
            case -6:
                return 1;
            case -5:
                return 4;
            case 2:
                return 5;
            case 3:
                return 6;
            case 6:
                return 7;
            case 8:
                return 8;
            case 5:
                return 2;
            case 4:
                return 3;
            case 5000:
                return 9;
            case 5001:
                return 10;
            case 5002:
                return 11;
            case 5003:
                return 12;
            // Unknown codes share slot 13, so lookup returns 8 whenever either argument is not one
            // of the thirteen listed codes.
            default:
                return 13;
        }
    }
}
