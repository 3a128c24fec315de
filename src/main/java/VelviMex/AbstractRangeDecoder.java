package VelviMex;

/**
 * Base of the range decoder; being an xz range decoder, it serves the xz package's LZMA decoder.
 */
public abstract class AbstractRangeDecoder extends org.tukaani.xz.rangecoder.RangeDecoder
{
    /**
     * Sets every probability to one half (1024 of 2048).
     */
    public static void initBitModels(short[] probs)
    {
        // The array is filled in place; its length stays as the caller made it.
        initProbs(probs);
    }
}
