package VelviMex;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES on one 8-byte block, done by the JDK's DES. The "round key" array given to
 * {@link #expandKey} holds the 8 key bytes (in its first two ints) that the block functions use.
 */
class KeySchedule
{
  /** Takes the 8 key bytes at off into the key array. */
  static void expandKey(byte[] key, int off, int[] roundKeys)
  {
    for (int i = 0; i < 2; i++)
    {
      // Big-endian: bytes 0-3 go to roundKeys[0] and 4-7 to roundKeys[1], so 01 02 03 04 gives
      // 0x01020304. This needs key.length >= off + 8 and two ints.
      roundKeys[i] = (key[off + 4 * i] & 0xFF) << 24 | (key[off + 4 * i + 1] & 0xFF) << 16
        | (key[off + 4 * i + 2] & 0xFF) << 8 | (key[off + 4 * i + 3] & 0xFF);
    }
  }

  static void expand(byte[] key, int off, int[] roundKeys)
  {
    expandKey(key, off, roundKeys);
  }

  static byte[] keyBytes(int[] roundKeys)
  {
    byte[] key = new byte[8];
    // Undoes expandKey: byte i comes from int i/4, shifted by 24-8*(i%4). Byte 5 is bits 16-23 of
    // roundKeys[1].
    for (int i = 0; i < 8; i++) key[i] = (byte)(roundKeys[i / 4] >>> (24 - 8 * (i % 4)));
    return key;
  }

  static void run(String algorithm, int direction, byte[] key, byte[] block)
  {
    try
    {
      // ECB with no padding on exactly the first 8 bytes of block, which are overwritten in place.
      Cipher c = Cipher.getInstance(algorithm + "/ECB/NoPadding");
      c.init(direction, new SecretKeySpec(key, algorithm));
      c.doFinal(block, 0, 8, block, 0);
    }
    catch (Exception e)
    {
      // Any failure from the JDK comes out as InvalidArgumentException with code 222.
      throw new InvalidArgumentException(e, 222, "DES failed: " + InvalidArgumentException.describe(e));
    }
  }

  /** Decrypts the block in place (the block modes call it for their decrypting modes 3 and 4). */
  static void applyBlock(byte[] block, int[] roundKeys)
  {
    run("DES", Cipher.DECRYPT_MODE, keyBytes(roundKeys), block);
  }

  /** Encrypts the block in place. */
  static void invertBlock(byte[] block, int[] roundKeys)
  {
    run("DES", Cipher.ENCRYPT_MODE, keyBytes(roundKeys), block);
  }
}
