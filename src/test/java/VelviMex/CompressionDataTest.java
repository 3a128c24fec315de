/*
 * Tests CompressionData as an OpenPGP Compressed Data packet with tag 8. For algorithms 0 to 3 it
 * compresses and decompresses, and for 1 to 3 it also checks the output format against
 * java.util.zip or the bzip2 magic. It encodes and decodes the packet, streams input with partial
 * body lengths, and checks the error codes for corrupt data, a failing output, and a packet with
 * no data.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class CompressionDataTest {

    /**
     * 400 copies of one sentence give input that compresses well, which the format checks need.
     */
    private static final byte[] TEXT = "Compressed Data packet, tag 8. ".repeat(400).getBytes();

    private static byte[] decompressed(CompressionData packet) {
        Counter out = new Counter();
        // decompress writes into a Counter, whose bytes the tests compare.
        packet.decompress(out);
        return out.getBytes();
    }

    @Test
    public void eachAlgorithmCompressesToItsFormatAndBack() throws Exception {
        for (byte algorithm = 0; algorithm <= 3; algorithm++) {
            CompressionData packet = new CompressionData();
            packet.setAlgorithm(algorithm);
            packet.compress(TEXT, TEXT.length);
            byte[] data = packet.getData();
            assertArrayEquals(TEXT, decompressed(packet));
            // Algorithm 1 is raw deflate, so the Inflater uses nowrap. Algorithm 2 is zlib with
            // its header, and algorithm 3 is bzip2, which starts with "BZh".
            if (algorithm == 1)
                assertArrayEquals(TEXT, new InflaterInputStream(new ByteArrayInputStream(data), new Inflater(true)).readAllBytes());
            if (algorithm == 2)
                assertArrayEquals(TEXT, new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes());
            if (algorithm == 3)
                assertEquals("BZh", new String(data, 0, 3));

            // the packet: new-format header with tag 8, algorithm octet, then the data
            byte[] encoded = packet.getEncoded();
            // 0xC8 is 0xC0 | 8: a new-format header with tag 8.
            assertEquals(0xC8, encoded[0] & 0xFF);
            // The algorithm octet sits just before the compressed data, at index length -
            // data.length - 1.
            assertEquals(algorithm, encoded[encoded.length - data.length - 1]);
            CompressionData read = new CompressionData();
            read.decode(encoded);
            assertEquals(algorithm, read.getAlgorithm());
            assertArrayEquals(TEXT, decompressed(read));
            assertTrue(read.toString().contains("Compression Algorithm: " + TextUtil.getCompressionName(algorithm)));
        }
    }

    @Test
    public void streamedPacketsUsePartialLengths() throws Exception {
        byte[] big = new byte[300000];
        // 300000 seeded random bytes barely compress, so the output runs past one partial chunk.
        new java.util.Random(5).nextBytes(big);
        for (byte algorithm = 0; algorithm <= 3; algorithm++) {
            CompressionData packet = new CompressionData();
            packet.setAlgorithm(algorithm);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            packet.writeStream(new ByteArrayInputStream(big), out);
            byte[] encoded = out.toByteArray();
            // 224 + 13 is a partial body length of 2^13 = 8192 bytes.
            assertEquals(224 + 13, encoded[1] & 0xFF);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            new CompressionData().readStream(new ByteArrayInputStream(encoded), data);
            assertArrayEquals(big, data.toByteArray());
        }
        // an old-format header with no length (as gpg writes it) runs to the end of the input
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // 0xA3 is an old-format header for tag 8 with indeterminate length type 3, followed by
        // algorithm 0 and the raw text.
        new CompressionData().readStream(new ByteArrayInputStream(new byte[] {(byte) 0xA3, 0, 'h', 'i'}), data);
        assertEquals("hi", data.toString());
    }

    @Test
    public void badDataAndEmptyPacketsAreRefused() {
        CompressionData packet = new CompressionData();
        // Four arbitrary bytes with no algorithm set fail to decompress with code 132.
        packet.appendData(new byte[] {1, 2, 3, 4}, 4);
        try {
            decompressed(packet);
            fail("corrupt deflate data accepted");
        } catch (InvalidArgumentException e) {
            assertEquals(132, e.getCode());
        }
        // a failing output while streaming is a compression error
        java.io.OutputStream failing = new java.io.OutputStream() {
            public void write(int b) {
            }

            public void write(byte[] b, int off, int len) throws java.io.IOException {
                throw new java.io.IOException("disk full");
            }
        };
        CompressionData stored = new CompressionData();
        stored.setAlgorithm((byte) 0);
        try {
            stored.writeStream(new ByteArrayInputStream(new byte[20000]), failing);
            fail("write failure not reported");
        } catch (InvalidArgumentException e) {
            assertEquals(133, e.getCode());
            assertEquals("Compress data failed.", e.getMessage());
        } catch (java.io.IOException e) {
            fail(e.toString());
        }
        try {
            // Encoding a packet that holds no data fails with code 131.
            new CompressionData().getEncoded();
            fail("packet without data written");
        } catch (InvalidArgumentException e) {
            assertEquals(131, e.getCode());
        }
    }
}
