/*
 * Compresses bytes into a raw LZMA2 stream and expands such streams. compress fills the match
 * finder's window piece by piece, codes one literal or match per encodeSymbol call into the range
 * encoder, and closes a chunk through writeChunk near either size limit. The models, state, reps
 * and pos belong to the instance and carry across chunks, so one instance codes one stream.
 * decompress parses the chunk headers itself.
 */
package VelviMex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.lz.LZDecoder;
import org.tukaani.xz.lzma.LZMADecoder;
import org.tukaani.xz.lzma.LZMAEncoder;

/**
 * Raw LZMA2 streams (lc 3, lp 0, pb 2). Compression takes the longest match the match finder
 * reports at each position, coded with the range encoder and bit trees; decompression reads each
 * chunk with the range decoder and lets the xz package's LZMA decoder rebuild the bytes.
 */
final class LzmaCodec
{
    /**
     * One MiB: both the finder's look-back and the decoder's window, so the two agree.
     */
    static final int DICT_SIZE = 1 << 20;

    private static final int NICE_LEN = 64;
    private static final int MATCH_LEN_MAX = 273;
    /**
     * (pb * 5 + lp) * 9 + lc: pb 2, lp 0, lc 3 give 93, which newDecoder splits back as 93 / 45 =
     * 2, 93 % 45 / 9 = 0, 93 % 9 = 3.
     */
    private static final int PROPS = (2 * 5 + 0) * 9 + 3;
    private static final int CHUNK_MAX = 1 << 16;
    // a chunk ends before either limit can be passed by one more symbol
    private static final int UNCOMPRESSED_LIMIT = (2 << 20) - MATCH_LEN_MAX;
    /**
     * 2 << 20 is 2 MiB, the most the 21-bit size field plus one holds, and 64 KiB the most the
     * 16-bit compressed size field plus one holds.
     */
    private static final int COMPRESSED_LIMIT = CHUNK_MAX - 26;

    private final MatchFinderBase finder;
    private final RangeEncoder rc = new RangeEncoder(CHUNK_MAX);
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Indexed (state << 2) + posState, with posState pos & 3 (pb 2).
     */
    private final short[] isMatch = new short[12 << 2];
    private final short[] isRep = new short[12];
    /**
     * Eight contexts from the top three bits of the previous byte (lc 3); byte 0 uses context 0.
     */
    private final short[][] literals = new short[8][0x300];
    private final short[] lenChoice = new short[2];
    private final BitTreeCoder[] lenLow = new BitTreeCoder[4];
    private final BitTreeCoder[] lenMid = new BitTreeCoder[4];
    private final BitTreeCoder lenHigh = new BitTreeCoder(8);
    private final BitTreeCoder[] distSlots = new BitTreeCoder[4];
    private final short[] distSpecial = new short[114];
    private final BitTreeCoder distAlign = new BitTreeCoder(4);

    /**
     * LZMA state 0 to 11; below 7 means the last symbol was a literal.
     */
    private int state = 0;
    private final int[] reps = new int[4];
    private int pos = 0;
    private int chunkSize = 0;
    private boolean firstChunk = true;

    private LzmaCodec(MatchFinderBase finder)
    {
        this.finder = finder;
        for (int i = 0; i < 4; i++)
        {
            lenLow[i] = new BitTreeCoder(3);
            lenMid[i] = new BitTreeCoder(3);
            distSlots[i] = new BitTreeCoder(6);
            lenLow[i].reset();
            lenMid[i].reset();
            distSlots[i].reset();
        }
        lenHigh.reset();
        distAlign.reset();
        // Models are never reset between chunks, matching the 0x80 control byte of later chunks,
        // which keeps the state.
        RangeDecoder.initBitModels(isMatch);
        RangeDecoder.initBitModels(isRep);
        RangeDecoder.initBitModels(lenChoice);
        RangeDecoder.initBitModels(distSpecial);
        for (short[] probs : literals)
            RangeDecoder.initBitModels(probs);
    }

    /**
     * Compresses data with the binary-tree finder (LzMatchFinder) or the hash-chain finder.
     */
    static byte[] compress(byte[] data, boolean binaryTree) throws IOException
    {
        MatchFinderBase finder = binaryTree
                ? new LzMatchFinder(DICT_SIZE, 1, MATCH_LEN_MAX, NICE_LEN, MATCH_LEN_MAX, 0)
                : new HashChainMatchFinder(DICT_SIZE, 1, MATCH_LEN_MAX, NICE_LEN, MATCH_LEN_MAX, 0);
        LzmaCodec codec = new LzmaCodec(finder);
        int off = 0;
        for (;;)
        {
            // fillWindow may copy less than remains when the window is full; the loop then encodes
            // and refills.
            off += finder.fillWindow(data, off, data.length - off);
            if (off == data.length)
                finder.setFinishing();
            while (finder.hasEnoughData(0))
            {
                codec.encodeSymbol();
                // Checked after every symbol, so a chunk is cut just after it passes a limit; the
                // limits keep room for that symbol.
                if (codec.chunkSize > UNCOMPRESSED_LIMIT || codec.rc.getPendingSize() > COMPRESSED_LIMIT)
                    codec.writeChunk();
            }
            if (off == data.length)
                break;
        }
        if (codec.chunkSize > 0)
            codec.writeChunk();
        // The 0x00 end marker; empty input yields this byte alone.
        codec.out.write(0x00);
        return codec.out.toByteArray();
    }

    private void encodeSymbol() throws IOException
    {
        MatchList matches = finder.getMatches();
        int posState = pos & 3;
        int len = 1;
        if (matches.count > 0)
        {
            // Always codes the longest match, the last entry, as a new match, never a repeated
            // distance.
            len = matches.lengths[matches.count - 1];
            int dist = matches.distances[matches.count - 1];
            rc.encode(isMatch, (state << 2) + posState, 1);
            rc.encode(isRep, state, 0);
            encodeLength(len - 2, posState);
            encodeDistance(dist, Math.min(len - 2, 3));
            System.arraycopy(reps, 0, reps, 1, 3);
            reps[0] = dist;
            // After a match the state is 7 when a literal came before, else 10.
            state = state < 7 ? 7 : 10;
            // getMatches already advanced one position; skip enters the other len - 1.
            finder.skip(len - 1);
        }
        else
        {
            rc.encode(isMatch, (state << 2) + posState, 0);
            encodeLiteral();
            state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
        }
        pos += len;
        chunkSize += len;
    }

    private void encodeLiteral() throws IOException
    {
        byte[] buf = finder.buf;
        int at = finder.readPos;
        short[] probs = literals[pos == 0 ? 0 : (buf[at - 1] & 0xFF) >>> 5];
        // The 0x100 bit ends the loop after eight shifts, at 0x10000; symbol >>> 8 indexes the
        // tree by the bits coded so far.
        int symbol = (buf[at] & 0xFF) | 0x100;
        if (state < 7)
        {
            do
            {
                rc.encode(probs, symbol >>> 8, (symbol >>> 7) & 1);
                symbol <<= 1;
            } while (symbol < 0x10000);
            return;
        }
        // After a match the bits of the byte at the last distance select the probabilities, until
        // the first bit that differs.
        int matchByte = buf[at - reps[0] - 1] & 0xFF;
        int offset = 0x100;
        do
        {
            matchByte <<= 1;
            rc.encode(probs, offset + (matchByte & offset) + (symbol >>> 8), (symbol >>> 7) & 1);
            symbol <<= 1;
            // offset turns 0 at the first bit where the byte and the match byte differ; from then
            // on only the plain part of probs is used.
            offset &= ~(matchByte ^ symbol);
        } while (symbol < 0x10000);
    }

    private void encodeLength(int len, int posState) throws IOException
    {
        // Lengths come minus 2: 2 to 9 in the low tree, 10 to 17 in the mid tree, the rest in the
        // high tree; e.g. 12 gives mid value 2.
        if (len < 8)
        {
            rc.encode(lenChoice, 0, 0);
            lenLow[posState].encode(rc, len);
            return;
        }
        rc.encode(lenChoice, 0, 1);
        if (len < 16)
        {
            rc.encode(lenChoice, 1, 0);
            lenMid[posState].encode(rc, len - 8);
        }
        else
        {
            rc.encode(lenChoice, 1, 1);
            lenHigh.encode(rc, len - 16);
        }
    }

    private void encodeDistance(int dist, int lenState) throws IOException
    {
        // For dist 100 the slot is 13: footerBits 5, base 96, reduced 4, coded with distSpecial
        // from index 82.
        int slot = LZMAEncoder.getDistSlot(dist);
        distSlots[lenState].encode(rc, slot);
        if (slot < 4)
            return;
        int footerBits = (slot >>> 1) - 1;
        int base = (2 | (slot & 1)) << footerBits;
        int reduced = dist - base;
        if (slot < 14)
        {
            BitTreeCoder.encodeWithProbs(distSpecial, base - slot - 1, rc, footerBits, reduced);
        }
        else
        {
            // Slots 14 and up send the footer directly except its low four bits, coded in reverse.
            rc.encodeDirectBits(reduced >>> 4, footerBits - 4);
            distAlign.encodeReverse(rc, reduced & 15);
        }
    }

    // the first chunk resets the dictionary and state and carries the properties byte
    private void writeChunk() throws IOException
    {
        int compSize = rc.finish();
        // 0x80 resets nothing; both control values take bits 16 to 20 of size minus one in their
        // low five bits.
        out.write((firstChunk ? 0xE0 : 0x80) | (chunkSize - 1) >>> 16);
        out.write((chunkSize - 1) >>> 8);
        out.write(chunkSize - 1);
        out.write((compSize - 1) >>> 8);
        out.write(compSize - 1);
        if (firstChunk)
            out.write(PROPS);
        rc.write(out);
        rc.reset();
        chunkSize = 0;
        firstChunk = false;
    }

    /**
     * Decompresses a raw LZMA2 stream with a dictionary of up to DICT_SIZE bytes.
     *
     * @throws CompressionException if the stream is corrupt or ends early (the cause tells which)
     */
    static byte[] decompress(byte[] data) throws CompressionException
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            LZDecoder window = new LZDecoder(DICT_SIZE, null, ArrayCache.getDummyCache());
            RangeDecoder rc = new RangeDecoder(CHUNK_MAX);
            LZMADecoder lzma = null;
            byte[] part = new byte[CHUNK_MAX];
            boolean needDictReset = true;
            // 0x01 and 0x02 are stored chunks, 0x01 resetting the dictionary; LZMA chunks from
            // 0x80 reset more as the value rises: 0xA0 state, 0xC0 new properties, 0xE0 dictionary
            // too.
            for (int control; (control = in.readUnsignedByte()) != 0x00;)
            {
                if (control >= 0xE0 || control == 0x01)
                {
                    needDictReset = false;
                    window.reset();
                }
                else if (needDictReset)
                    throw new CorruptedInputException();

                int size;
                boolean packed = control >= 0x80;
                if (packed)
                {
                    size = ((control & 0x1F) << 16) + in.readUnsignedShort() + 1;
                    int compSize = in.readUnsignedShort() + 1;
                    if (control >= 0xC0)
                        lzma = newDecoder(window, rc, in.readUnsignedByte());
                    else if (lzma == null)
                        throw new CorruptedInputException();
                    else if (control >= 0xA0)
                        lzma.reset();
                    rc.init(in, compSize);
                }
                else if (control > 0x02)
                    throw new CorruptedInputException();
                else
                    size = in.readUnsignedShort() + 1;

                // Output comes in pieces of at most 64 KiB, each flushed out of the window.
                while (size > 0)
                {
                    if (packed)
                    {
                        window.setLimit(Math.min(size, part.length));
                        lzma.decode();
                    }
                    else
                        window.copyUncompressed(in, Math.min(size, part.length));
                    int n = window.flush(part, 0);
                    result.write(part, 0, n);
                    size -= n;
                }
                // A packed chunk must consume exactly its compressed size and leave no match
                // pending in the window.
                if (packed && (!rc.isFinished() || window.hasPending()))
                    throw new CorruptedInputException();
            }
            return result.toByteArray();
        } catch (IOException e)
        {
            CompressionException error = new CompressionException();
            error.initCause(e);
            throw error;
        }
    }

    private static LZMADecoder newDecoder(LZDecoder window, RangeDecoder rc, int props)
            throws CorruptedInputException
    {
        // 224 = (4 * 5 + 4) * 9 + 8, the largest value with pb and lp up to 4.
        if (props > (4 * 5 + 4) * 9 + 8)
            throw new CorruptedInputException();
        int pb = props / 45;
        int lp = props % 45 / 9;
        int lc = props % 9;
        if (lc + lp > 4)
            throw new CorruptedInputException();
        return new LZMADecoder(window, rc, lc, lp, pb);
    }
}
