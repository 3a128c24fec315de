/*
 * Exercises three byte-stream helpers through their public calls, each test with small in-memory
 * data whose expected output is worked out by hand in the assertions.
 */
package VelviMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

/**
 * The byte-stream helpers: DualInputStream by mode, ChunkedOutputStream's batches and
 * ByteStreamBuffer's limited writes and back-reference copies.
 */
public class ByteStreamsTest
{
  @Test
  public void dualStreamReadsPlainOrPacked() throws Exception
  {
    byte[] text = "row 1;row 2;row 3".getBytes();
    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) { z.write(text); }
    // Mode 0 returns the bytes unchanged; mode 1 inflates the DeflaterOutputStream data back to
    // the same text.
    assertArrayEquals(text, new DualInputStream(new ByteArrayInputStream(text), 0, true).readAllBytes());
    assertArrayEquals(text, new DualInputStream(new ByteArrayInputStream(packed.toByteArray()), 1, true).readAllBytes());
  }

  @Test
  public void chunkedStreamSendsEvery128KiBAndAnEmptyBatchAtClose() throws Exception
  {
    Vector<Integer> sizes = new Vector<Integer>();
    ChunkedOutputStream out = new ChunkedOutputStream(batch -> sizes.add(batch.size()));
    out.write(new byte[100000], 0, 100000);
    // 100000 bytes is below 128 KiB (131072), so no batch has been sent yet.
    assertTrue(sizes.isEmpty());
    out.write(new byte[40000], 0, 40000);
    out.write(7);
    out.close();
    // After 100000 + 40000 = 140000 bytes the threshold is crossed and all buffered bytes go out
    // as one batch of 140000, not as 131072; the single byte then goes at close, followed by an
    // empty batch.
    assertEquals(java.util.Arrays.asList(140000, 1, 0), sizes);
  }

  @Test
  public void bufferCopiesBackReferencesWithinItsLimit()
  {
    ByteStreamBuffer b = new ByteStreamBuffer();
    b.setWriteLimit(12);
    assertTrue(b.write("abc".getBytes(), 0, 3));
    // a match longer than its offset repeats the pattern (byte by byte: too little room for 16)
    assertTrue(b.copyMatch(3, 6));
    // The buffer holds "abcabc" after the two calls above (3 + 6 = 9 bytes); offset 1 repeats the
    // last byte, so this adds "cc" for 11.
    assertTrue(b.copyMatch(1, 2));
    // 11 + 2 = 13 would pass the limit of 12.
    assertFalse("past the limit", b.copyMatch(3, 2));
    // Only 11 bytes are held, so an offset of 12 points before the first byte.
    assertFalse("before the start", b.copyMatch(12, 1));
    byte[] got = new byte[20];
    // A read with room for 20 returns only the 11 bytes written.
    assertEquals(11, b.read(got, 0, 20));
    assertEquals("abcabcabccc", new String(got, 0, 11));
  }
}
