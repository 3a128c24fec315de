package VelviMex;

/**
 * Sliding window of an LZ encoder: the match finders read buf at readPos, and the hash table keeps
 * the CRC-32 table its hashes mix with.
 */
abstract class MatchFinderBase
{
    /** CRC-32 table (polynomial 0xEDB88320) */
    static final int[] mixTable = new int[256];

    static
    {
        // The standard reflected CRC-32 table, one entry per byte value.
        for (int i = 0; i < 256; ++i)
        {
            int r = i;
            for (int j = 0; j < 8; ++j)
                r = (r & 1) != 0 ? (r >>> 1) ^ 0xEDB88320 : r >>> 1;
            mixTable[i] = r;
        }
    }

    protected byte[] buf;
    /**
     * Starts at −1 so the first advance lands on position 0.
     */
    protected int readPos = -1;

    /**
     * The finders extend a match up to matchLenMax (also held as maxLength) bytes and stop
     * searching at a match of niceLen (also held as niceLength) bytes.
     */
    protected int matchLenMax, maxLength;
    protected int niceLen, niceLength;

    private int keepSizeBefore;
    private int keepSizeAfter;
    /**
     * −1 until keepSizeAfter bytes have been written: nothing is readable before.
     */
    private int readLimit = -1;
    private int writePos = 0;
    private int pendingSize = 0;
    private boolean finishing = false;

    protected MatchFinderBase()
    {
    }

    /**
     * @param dictSize    Longest distance the finder looks back
     * @param extraBefore Bytes kept before the dictionary
     * @param extraAfter  Bytes kept after readPos besides the longest match
     * @param nice        Match length that ends a search
     * @param longest     Longest match length
     */
    protected MatchFinderBase(int dictSize, int extraBefore, int extraAfter, int nice, int longest)
    {
        // This many bytes stay behind readPos when the window moves, so every distance up to
        // dictSize stays reachable.
        keepSizeBefore = extraBefore + dictSize;
        keepSizeAfter = extraAfter + longest;
        // Spare room lets several fills pass between moves. Example: dictSize 1 MiB, extras 1 and
        // 273, longest 273 give 1048577 + 546 + 786432 = 1835555 bytes.
        buf = new byte[keepSizeBefore + keepSizeAfter + Math.min(dictSize / 2 + (256 << 10), 512 << 20)];
        matchLenMax = maxLength = longest;
        niceLen = niceLength = nice;
    }

    /**
     * Subtracts offset from every position in table; positions at or below offset become 0.
     */
    static void normalize(int[] table, int offset)
    {
        TableUtil.shift(table, offset);
    }

    /**
     * Copies up to len bytes of input into the window, moving the window first when the read
     * position nears its end, and returns the number of bytes copied.
     */
    int fillWindow(byte[] in, int off, int len)
    {
        if (readPos >= buf.length - keepSizeAfter)
        {
            // Aligned down to 16; keeps keepSizeBefore bytes up to readPos + 1.
            int moveOffset = (readPos + 1 - keepSizeBefore) & ~15;
            System.arraycopy(buf, moveOffset, buf, 0, writePos - moveOffset);
            readPos -= moveOffset;
            readLimit -= moveOffset;
            writePos -= moveOffset;
        }
        // Only what fits is copied; the caller must offer the rest again.
        if (len > buf.length - writePos)
            len = buf.length - writePos;
        System.arraycopy(in, off, buf, writePos, len);
        writePos += len;
        // Before finishing, readLimit trails writePos by keepSizeAfter, so a match can be extended
        // to the longest length without reaching past written data.
        if (writePos >= keepSizeAfter)
            readLimit = writePos - keepSizeAfter;
        processPendingBytes();
        return len;
    }

    /**
     * Marks the end of input: every byte in the window may now be read.
     */
    void setFinishing()
    {
        // At the end every written byte becomes readable, however short the look-ahead.
        readLimit = writePos - 1;
        finishing = true;
        processPendingBytes();
    }

    /**
     * True while the byte after readPos (less alreadyRead) lies within the readable part.
     */
    boolean hasEnoughData(int alreadyRead)
    {
        return readPos - alreadyRead < readLimit;
    }

    // positions skipped for lack of look-ahead are hashed once more bytes have come in
    private void processPendingBytes()
    {
        if (pendingSize > 0 && readPos < readLimit)
        {
            // Rewinds so skip revisits the positions that were passed over.
            readPos -= pendingSize;
            int pending = pendingSize;
            pendingSize = 0;
            skip(pending);
        }
    }

    /**
     * Moves to the next byte and returns the bytes available from there, or 0 when fewer than
     * required remain (before the end of input: requiredForFlushing, at the end:
     * requiredForFinishing).
     */
    protected int advance(int requiredForFlushing, int requiredForFinishing)
    {
        ++readPos;
        int avail = writePos - readPos;
        // At the end of input, requiredForFinishing is enough; before it, requiredForFlushing is
        // needed.
        if (avail < requiredForFlushing && (avail < requiredForFinishing || !finishing))
        {
            // Counted so processPendingBytes can hash this position later.
            ++pendingSize;
            avail = 0;
        }
        return avail;
    }

    protected int movePos(int requiredForFlushing, int requiredForFinishing)
    {
        return advance(requiredForFlushing, requiredForFinishing);
    }

    /**
     * Finds the matches at the next position, shortest first. Each finder overrides one of the two
     * names; the other one reaches it.
     */
    public MatchList getMatches()
    {
        // A subclass must override at least one of the two: each default calls the other.
        return getMatch();
    }

    public MatchList getMatch()
    {
        return getMatches();
    }

    /**
     * Moves over n positions, entering them in the finder's tables.
     */
    public void skip(int n)
    {
        // compress calls skip, so every finder it uses must override this.
        throw new UnsupportedOperationException();
    }
}
