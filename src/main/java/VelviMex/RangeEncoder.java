package VelviMex;

import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.rangecoder.RangeEncoderToBuffer;

/**
 * LZMA range encoder writing to a buffer; the coding itself is done by the xz package's encoder.
 */
class RangeEncoder
{
    private final RangeEncoderToBuffer coder;

    RangeEncoder(int bufSize)
    {
        // The dummy cache allocates new arrays instead of reusing pooled ones.
        coder = new RangeEncoderToBuffer(bufSize, ArrayCache.getDummyCache());
    }

    /**
     * Encodes bit with the probability probs[index] and adapts that probability.
     */
    void encode(short[] probs, int index, int bit) throws IOException
    {
        coder.encodeBit(probs, index, bit);
    }

    void encodeDirectBits(int value, int count) throws IOException
    {
        // Writes the low count bits of value with a fixed even probability; no model is adapted.
        coder.encodeDirectBits(value, count);
    }

    /**
     * Price of coding bit with probability prob, in 1/16 bits.
     */
    static int getPrice(int prob, int bit)
    {
        // Static: it reads no coder state, so prices can be computed without an encoder.
        return org.tukaani.xz.rangecoder.RangeEncoder.getBitPrice(prob, bit);
    }

    int getPendingSize()
    {
        return coder.getPendingSize();
    }

    /**
     * Flushes the coder state into the buffer and returns the buffered size.
     */
    int finish()
    {
        return coder.finish();
    }

    void write(OutputStream out) throws IOException
    {
        coder.write(out);
    }

    /**
     * Clears the coder so the same buffer can take a new run.
     */
    void reset()
    {
        coder.reset();
    }
}
