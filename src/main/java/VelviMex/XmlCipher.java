/*
 * Decrypts an XML Encryption cipher value. resolveAlgorithm turns a URI into its index in URIS,
 * and init stores the key bytes and that index. setInput, or the stream form of decrypt, supplies
 * the IV followed by the ciphertext, and decrypt leaves the plaintext in result for getResult. The
 * key, algorithm, input and result fields carry state between these calls, so init and an input
 * must come before decrypt.
 */
package VelviMex;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * XML Encryption block cipher (AES-CBC, AES-GCM, 3DES-CBC, DES-CBC): the cipher value is the IV
 * followed by the ciphertext, padded as XML Encryption pads (ISO 10126). The JDK decrypts.
 */
class XmlCipher
{
  /**
   * The index of a URI is the code that decrypt branches on, so the order matters: 0-2 AES-CBC,
   * 3-5 AES-GCM, 6 triple DES, 7 DES.
   */
  private static final String[] URIS = {
    "http://www.w3.org/2001/04/xmlenc#aes128-cbc", "http://www.w3.org/2001/04/xmlenc#aes192-cbc",
    "http://www.w3.org/2001/04/xmlenc#aes256-cbc", "http://www.w3.org/2009/xmlenc11#aes128-gcm",
    "http://www.w3.org/2009/xmlenc11#aes192-gcm", "http://www.w3.org/2009/xmlenc11#aes256-gcm",
    "http://www.w3.org/2001/04/xmlenc#tripledes-cbc", "http://www.w3.org/2001/04/xmlenc#des-cbc",
  };

  private int algorithm = -1;
  private byte[] key = EmptyBytes.EMPTY;
  private byte[] input = EmptyBytes.EMPTY;
  private byte[] result = EmptyBytes.EMPTY;

  /** The code of an algorithm URI. */
  public int resolveAlgorithm(String uri)
  {
    // The match ignores case; a null or unlisted URI matches nothing and falls through to the
    // exception.
    for (int i = 0; i < URIS.length; i++) if (URIS[i].equalsIgnoreCase(uri)) return i;
    throw new InvalidArgumentException("Not implemented for:" + uri);
  }

  public void init(Object context, TextBuffer key, int algorithm)
  {
    this.key = key.getBytes();
    this.algorithm = algorithm;
  }

  /** The cipher value as base64 text. */
  public void setInput(String base64)
  {
    input = ByteUtils.fromBase64(base64);
  }

  public void decrypt()
  {
    // For example, code 4 gives GCM with AES and a 12-byte IV, and code 6 gives DESede with an
    // 8-byte IV.
    boolean gcm = algorithm >= 3 && algorithm <= 5;
    String name = algorithm <= 5 ? "AES" : algorithm == 6 ? "DESede" : "DES";
    int ivSize = gcm ? 12 : algorithm <= 5 ? 16 : 8;
    if (input.length < ivSize) throw new InvalidArgumentException(0, "The cipher value is too short.");
    try
    {
      // CBC uses NoPadding because the padding is removed by hand below: only its last byte is
      // read, so the other pad bytes may hold anything.
      Cipher c = Cipher.getInstance(name + (gcm ? "/GCM/NoPadding" : "/CBC/NoPadding"));
      byte[] iv = Arrays.copyOf(input, ivSize);
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, name), gcm ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
      // The ciphertext starts right after the IV; for GCM, doFinal also checks the 128-bit tag at
      // the end.
      byte[] plain = c.doFinal(input, ivSize, input.length - ivSize);
      if (!gcm)
      {
        // The last byte is the pad count: a 16-byte AES block ending in 0x05 loses 5 bytes. A
        // count of 0, or one above the block size, is rejected, and empty plaintext yields 0.
        int pad = plain.length == 0 ? 0 : plain[plain.length - 1] & 0xFF;
        if (pad < 1 || pad > c.getBlockSize()) throw new InvalidArgumentException(0, "Invalid padding.");
        plain = Arrays.copyOf(plain, plain.length - pad);
      }
      result = plain;
    }
    catch (InvalidArgumentException e)
    {
      // Rethrown as is, so the generic catch below does not wrap it a second time.
      throw e;
    }
    catch (Exception e)
    {
      throw new InvalidArgumentException(e, 0, "Decryption failed: " + InvalidArgumentException.describe(e));
    }
  }

  public byte[] getResult()
  {
    return result;
  }

  /** Decrypts the raw cipher value (IV and ciphertext) read from in to out. */
  public void decrypt(InputStream in, OutputStream out) throws java.io.IOException
  {
    input = in.readAllBytes();
    decrypt();
    out.write(result);
  }
}
