/*
 * Checks the block cipher classes against the JDK's CBC ciphers with PKCS5 padding, against a TEA
 * reference block, on a partial-block input, and through the triple DES encryptor's base64 format
 * with the IV in front. jdk is the reference that both DES tests compare against.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class BlockCipherTest
{
  /**
   * 24 bytes is a triple DES key; the DES test takes the first 8 bytes and the TEA test the first
   * 16.
   */
  private static final byte[] KEY24 = "0123456789abcdefghijklmn".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] IV = { 1, 2, 3, 4, 5, 6, 7, 8 };
  /**
   * At 38 bytes it is not a multiple of 8, so padding brings it up to 40.
   */
  private static final byte[] TEXT = "Block modes with padding and chaining.".getBytes(StandardCharsets.US_ASCII);

  private static byte[] jdk(String alg, int mode, byte[] key, byte[] data) throws Exception
  {
    Cipher c = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
    c.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(IV));
    return c.doFinal(data);
  }

  @Test
  public void tripleDesModeMatchesTheJdkBothWays() throws Exception
  {
    // The object built with 1 must give the JDK's ciphertext, and the one built with 3 must turn
    // that ciphertext back into TEXT.
    byte[] encrypted = new KeyedCipher(KEY24, IV, 1, 0, 0).transform(TEXT);
    assertArrayEquals(jdk("DESede", Cipher.ENCRYPT_MODE, KEY24, TEXT), encrypted);
    assertArrayEquals(TEXT, new KeyedCipher(KEY24, IV, 3, 0, 0).transform(encrypted));
  }

  @Test
  public void desModeMatchesTheJdkBothWays() throws Exception
  {
    byte[] key = Arrays.copyOf(KEY24, 8);
    byte[] encrypted = new BlockCipherMode2(key, IV, 1, 0, 0).transform(TEXT);
    assertArrayEquals(jdk("DES", Cipher.ENCRYPT_MODE, key, TEXT), encrypted);
    assertArrayEquals(TEXT, new BlockCipherMode2(key, IV, 4, 0, 0).transform(encrypted));
  }

  @Test
  public void teaModeGivesTheReferenceBlockAndRoundTrips() throws Exception
  {
    // TEA reference vector: zero key, zero block, 32 rounds gives 41ea3a0a94baa940. With a zero
    // IV the first CBC block is that block.
    byte[] encrypted = new KeyedBlockTransform(new byte[16], null, 1, 0, 32, 0).transform(new byte[8]);
    // 8 bytes in give 16 out, so a whole padding block is added when the input fills its blocks.
    assertEquals(16, encrypted.length);
    // BigInteger(1, ...) reads the bytes as unsigned, and %016x keeps any leading zeros.
    assertEquals("41ea3a0a94baa940", String.format("%016x", new java.math.BigInteger(1, Arrays.copyOf(encrypted, 8))));
    byte[] key = Arrays.copyOf(KEY24, 16);
    byte[] text = new KeyedBlockTransform(key, IV, 3, 0, 32, 0)
      .transform(new KeyedBlockTransform(key, IV, 1, 0, 32, 0).transform(TEXT));
    assertArrayEquals(TEXT, text);
  }

  @Test
  public void decryptingRefusesPartialBlocks() throws Exception
  {
    try
    {
      // 12 bytes is not a whole number of 8-byte blocks, so the expected error is code 222.
      new KeyedCipher(KEY24, IV, 3, 0, 0).transform(Arrays.copyOf(TEXT, 12));
      fail();
    }
    catch (InvalidArgumentException e)
    {
      assertEquals(222, e.getCode());
    }
  }

  @Test
  public void tripleDesEncryptorDecryptsWhatTheJdkEncrypted() throws Exception
  {
    // Default settings: empty key label and salt, SHA256 key derivation, IV carried in front.
    byte[] key = TripleDesCipher.deriveKey("SHA256", "", "", 24);
    byte[] data = jdk("DESede", Cipher.ENCRYPT_MODE, key, TEXT);
    // The IV goes in front of the ciphertext, as the encryptor expects.
    byte[] joined = Arrays.copyOf(IV, IV.length + data.length);
    System.arraycopy(data, 0, joined, IV.length, data.length);
    TripleDesEncryptor encryptor = new TripleDesEncryptor();
    assertEquals(new String(TEXT, StandardCharsets.US_ASCII), encryptor.decrypt(Base64.getEncoder().encodeToString(joined)));
    try
    {
      // 5 bytes cannot even hold an IV; the failure arrives as a WrappedRuntimeException around an
      // InvalidArgumentException.
      encryptor.decrypt(Base64.getEncoder().encodeToString(new byte[5]));
      fail();
    }
    catch (WrappedRuntimeException e)
    {
      assertTrue(e.getCause() instanceof InvalidArgumentException);
    }
  }
}
