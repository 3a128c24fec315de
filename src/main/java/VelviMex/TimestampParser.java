/*
 * Holds name, owner, size and time fields plus an eight-byte ASCII digit buffer that every
 * instance seeds with '6', '4', '4'. clampDigits makes each nonzero digit at positions 4 to 6 odd.
 */
package VelviMex;

class TimestampParser {

    public byte[] mode ;
    public String userName = "", groupName = "";
    public long userId, groupId, size, modTime;
    public boolean done = false, skipped = false;
    public String name;
    {
        mode = new byte[8];
        byte[] digits = new byte[3];
        digits[0] = 54; // 6
        digits[1] = 52; // 4
        digits[2] = 52; // 4
        fillBuffer(digits);
    }

    void fillBuffer(byte[] digits) {
        ByteUtils.copy(digits, mode);
    }

    void clampDigits() {
        // Example: '6' (54) gives 6|1 = 7, stored as '7', and '4' becomes '5'; '0' is left
        // unchanged.
        if (mode[4] - 48 > 0) mode[4] = (byte) (48 + ((mode[4] - 48) | 1));
        if (mode[5] - 48 > 0) mode[5] = (byte) (48 + ((mode[5] - 48) | 1));
        if (mode[6] - 48 > 0) mode[6] = (byte) (48 + ((mode[6] - 48) | 1));
    }
}
