/*
 * Checks LzmaCodec against the XZ for Java library. Compressible text and random bytes are
 * round-tripped with both match finders. Each stream is also decoded by LZMA2InputStream, and
 * LZMA2 output from the library is decoded by LzmaCodec. Flipped or truncated input must raise
 * CompressionException with the library's exception as its cause.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;
import org.tukaani.xz.FinishableOutputStream;
import org.tukaani.xz.FinishableWrapperOutputStream;
import org.tukaani.xz.LZMA2InputStream;
import org.tukaani.xz.LZMA2Options;

public class LzmaCodecTest {

    /**
     * Random(7) fixes the sequence, so the input is identical on every run. The result is 12000
     * "order N" entries with N below 3000, separated by ", " and by ";\n" on every ninth.
     */
    private static byte[] text() {
        StringBuilder sb = new StringBuilder();
        Random random = new Random(7);
        for (int i = 0; i < 12000; i++)
            sb.append("order ").append(random.nextInt(3000)).append(i % 9 == 0 ? ";\n" : ", ");
        return sb.toString().getBytes();
    }

    @Test
    public void bothMatchFindersRoundTripAndXzReadsTheirStreams() throws Exception {
        byte[] random = new byte[70000];
        new Random(3).nextBytes(random);
        for (byte[] data : new byte[][] {text(), random}) {
            for (boolean binaryTree : new boolean[] {true, false}) {
                byte[] packed = LzmaCodec.compress(data, binaryTree);
                // Identity comparison picks out the text input. Only that input must shrink below
                // a third of its size, since random bytes do not compress.
                if (data != random)
                    assertTrue(packed.length < data.length / 3);
                assertArrayEquals(data, LzmaCodec.decompress(packed));
                // The dictionary size passed to LZMA2InputStream must cover what the encoder used,
                // so the codec's own DICT_SIZE is given.
                byte[] byXz = new LZMA2InputStream(new ByteArrayInputStream(packed), LzmaCodec.DICT_SIZE).readAllBytes();
                assertArrayEquals(data, byXz);
            }
            // and the reverse: xz's own LZMA2 output read with the project's range decoder
            LZMA2Options options = new LZMA2Options();
            options.setDictSize(LzmaCodec.DICT_SIZE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FinishableOutputStream xz = options.getOutputStream(new FinishableWrapperOutputStream(out));
            xz.write(data);
            // finish() ends the LZMA2 stream so the complete data, end marker included, is in out
            // before it is read.
            xz.finish();
            assertArrayEquals(data, LzmaCodec.decompress(out.toByteArray()));
        }
    }

    @Test
    public void corruptStreamsRaiseCompressionException() throws Exception {
        byte[] packed = LzmaCodec.compress("The quick brown fox jumps over the lazy dog. ".repeat(200).getBytes(), true);
        // offset 6 is the range coder's leading byte (must be 0), the middle is coded data, the
        // first byte is a chunk control without dictionary reset
        for (int at : new int[] {6, packed.length / 2, 0}) {
            byte[] bad = packed.clone();
            // XOR with 0x55 always changes the byte, so each position is truly corrupted.
            bad[at] ^= 0x55;
            try {
                LzmaCodec.decompress(bad);
                fail("corruption at " + at + " not detected");
            } catch (CompressionException e) {
                assertEquals("Compressed data is corrupt", e.getMessage());
                assertTrue(e.getCause() instanceof org.tukaani.xz.CorruptedInputException);
            }
        }
        try {
            // Dropping the last four bytes leaves the decoder short of input, which surfaces as an
            // EOFException cause rather than corruption.
            LzmaCodec.decompress(java.util.Arrays.copyOf(packed, packed.length - 4));
            fail("truncated stream not detected");
        } catch (CompressionException e) {
            assertTrue(e.getCause() instanceof java.io.EOFException);
        }
    }
}
