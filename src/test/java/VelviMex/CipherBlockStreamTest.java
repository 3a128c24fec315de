/*
 * Checks that CipherBlockStream gives the CBC-MAC of everything written to it, comparing against a
 * reference computed here block by block with CipherUtil's key expansion and three-round TEA.
 * Input goes in through both processBytes and writeByte. Calling doFinal twice in a row shows that
 * each call resets the running state.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CipherBlockStreamTest
{
  private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] TEXT = "Twenty bytes of text and more".getBytes(StandardCharsets.US_ASCII);

  /**
   * CBC over TEA (3 rounds) from a zero chain of the PKCS#5-padded data, done block by block: the
   * last block, or the one before the padding block when the data fills whole blocks.
   */
  private static byte[] cbcMac(byte[] data)
  {
    int[] key = new int[4];
    CipherUtil.expandKey(KEY, key);
    // pad is always between 1 and 8, so input that fills whole blocks gets an extra block of
    // eights. 20 bytes give pad 4, three blocks, and blocks[2]; 16 bytes give pad 8, three blocks,
    // and blocks[1].
    int pad = 8 - data.length % 8;
    byte[] padded = Arrays.copyOf(data, data.length + pad);
    Arrays.fill(padded, data.length, padded.length, (byte) pad);
    byte[] chain = new byte[8];
    byte[][] blocks = new byte[padded.length / 8][];
    for (int b = 0; b < blocks.length; b++)
    {
      for (int i = 0; i < 8; i++)
      {
        chain[i] ^= padded[b * 8 + i];
      }
      CipherUtil.encryptBlock(chain, key, 3);
      blocks[b] = chain.clone();
    }
    // Empty input gives pad 8 and a single block; the data.length > 0 test keeps the index from
    // going to -1.
    return blocks[pad == 8 && data.length > 0 ? blocks.length - 2 : blocks.length - 1];
  }

  @Test
  public void streamGivesTheCbcMacOfItsInputAndStartsOver() throws Exception
  {
    CipherBlockStream stream = new CipherBlockStream(new CipherUtil(), KEY);
    stream.processBytes(TEXT, 0, 7);
    stream.writeByte(TEXT[7]);
    // 7 + 1 + 12 = 20 bytes, which matches the copy checked below.
    stream.processBytes(TEXT, 8, 12);
    assertArrayEquals(cbcMac(Arrays.copyOf(TEXT, 20)), stream.doFinal());

    stream.processBytes(TEXT, 0, 16);
    assertArrayEquals(cbcMac(Arrays.copyOf(TEXT, 16)), stream.doFinal());
    // Calling doFinal right after doFinal gives the MAC of empty input, so the earlier call left
    // no state behind.
    assertArrayEquals(cbcMac(new byte[0]), stream.doFinal());
  }
}
