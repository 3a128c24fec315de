/*
 * Keeps three hash tables of byte positions for match finding, indexed by hashes of the next two,
 * three and four bytes. computeHashes sets the three current slots, and the get methods read and
 * put writes those same slots, so it must be called first for each position. slideAll passes the
 * same offset to all three tables.
 */
package VelviMex;

class MatchHashTable extends MatchFinderBase
{
    private final int[] shortTable;
    private final int[] mediumTable;
    private final int[] longTable;
    private final int mask;
    private int shortIndex;
    private int mediumIndex;
    private int longIndex;
    
    /**
     * Positive capacities round to a power of two of at least 65536: 100 gives 65536, 2^20 gives
     * 2^19, and 2^25 gives 2^24 after the extra halving.
     */
    static int tableSizeFor(final int capacity) {
        final int n = capacity - 1;
        final int spread1 = n | n >>> 1;
        final int spread2 = spread1 | spread1 >>> 2;
        final int spread4 = spread2 | spread2 >>> 4;
        final int spread8 = spread4 | spread4 >>> 8;
        int size = (spread8 >>> 1) | 0xFFFF;
        if (size > 16777216) {
            size >>>= 1;
        }
        return size + 1;
    }
    
    MatchHashTable(final int capacity) {
        this.shortTable = new int[1024];
        this.mediumTable = new int[65536];
        this.shortIndex = 0;
        this.mediumIndex = 0;
        this.longIndex = 0;
        this.longTable = new int[tableSizeFor(capacity)];
        // A power-of-two length keeps every masked hash inside the long table.
        this.mask = this.longTable.length - 1;
    }
    
    void computeHashes(final byte[] data, final int offset) {
        // Reads data[offset] through data[offset + 3], so four bytes must be available starting at
        // offset.
        final int hash2 = MatchHashTable.mixTable[data[offset] & 0xFF] ^ (data[offset + 1] & 0xFF);
        this.shortIndex = (hash2 & 0x3FF);
        final int hash3 = hash2 ^ (data[offset + 2] & 0xFF) << 8;
        this.mediumIndex = (hash3 & 0xFFFF);
        final int hash4 = hash3 ^ MatchHashTable.mixTable[data[offset + 3] & 0xFF] << 5;
        this.longIndex = (hash4 & this.mask);
    }
    
    int getShortMatch() {
        return this.shortTable[this.shortIndex];
    }
    
    int getMediumMatch() {
        return this.mediumTable[this.mediumIndex];
    }
    
    int getLongMatch() {
        return this.longTable[this.longIndex];
    }
    
    void put(final int position) {
        this.shortTable[this.shortIndex] = position;
        this.mediumTable[this.mediumIndex] = position;
        this.longTable[this.longIndex] = position;
    }
    
    void slideAll(final int offset) {
        TableUtil.shift(this.shortTable, offset);
        TableUtil.shift(this.mediumTable, offset);
        TableUtil.shift(this.longTable, offset);
    }
}
