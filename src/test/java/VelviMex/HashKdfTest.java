/*
 * Checks hashing and key-derivation classes against fixed expected outputs. HmacSha224 is tested
 * with a key given to the constructor or through setKey. Pkcs12KeyDeriver is compared with the
 * JDK's own password-based triple-DES cipher, and PKCS#12 derivation must be refused while
 * EmptyBytes.fipsMode is set. HashDerivedKeyGenerator is tested with two hash settings and with an
 * unknown hash name.
 */
package VelviMex;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class HashKdfTest
{
  private static String hex(byte[] b)
  {
    // The width pads to two hex digits per byte, since BigInteger drops leading zero bytes; {0x00,
    // 0x0f} gives 000f instead of f.
    return String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
  }

  @Test
  public void hmacSha224GivesTheRfc4231Vectors() throws Exception
  {
    byte[] key = new byte[20];
    Arrays.fill(key, (byte)0x0b);
    assertEquals("896fb1128abbdf196832107cd49df33f47b4b1169912ba4f53684b22",
      hex(new HmacSha224(key).computeHash("Hi There".getBytes(StandardCharsets.US_ASCII))));
    HmacSha224 mac = new HmacSha224();
    mac.setKey("Jefe".getBytes(StandardCharsets.US_ASCII));
    assertEquals("a30e01098bc6dbbf45690f3a7e9e6d0f8bbea2a39e6148008fd05e44",
      hex(mac.computeHash("what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII))));
  }

  @Test
  public void pkcs12KeyAndIvMatchTheJdkPasswordBasedTripleDes() throws Exception
  {
    byte[] salt = { 10, 88, (byte)0xcf, 100, 83, 13, (byte)0x82, 63 };
    byte[] text = "PKCS#12 key derivation".getBytes(StandardCharsets.US_ASCII);
    Pkcs12KeyDeriver kdf = new Pkcs12KeyDeriver();
    kdf.setDigestAlgorithm("SHA1");
    kdf.setPassword("smeg");
    kdf.setSalt(salt);
    Cipher own = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    // A 24-byte key and an 8-byte IV are derived with 2048 iterations, the same count the JDK
    // cipher gets below, so equal ciphertexts show that both derivations agree.
    own.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kdf.deriveKey(2048, 24), "DESede"), new IvParameterSpec(kdf.deriveIv(2048, 8)));

    Cipher jdk = Cipher.getInstance("PBEWithSHA1AndDESede");
    jdk.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithSHA1AndDESede").generateSecret(new PBEKeySpec("smeg".toCharArray())),
      new PBEParameterSpec(salt, 2048));
    assertArrayEquals(jdk.doFinal(text), own.doFinal(text));
  }

  @Test
  public void pkcs12DerivationIsRefusedInFipsMode() throws Exception
  {
    // fipsMode is a static flag that the whole JVM sees, so the finally block resets it to keep
    // the other tests unaffected.
    EmptyBytes.fipsMode = true;
    try
    {
      new Pkcs12KeyDeriver().deriveMac(1, 20);
      fail();
    }
    catch (InvalidArgumentException e)
    {
      assertEquals(9999, e.getCode());
    }
    finally
    {
      EmptyBytes.fipsMode = false;
    }
  }

  @Test
  public void hashDerivedBytesAreMgf1() throws Exception
  {
    HashDerivedKeyGenerator mgf = new HashDerivedKeyGenerator();
    byte[] bar = "bar".getBytes(StandardCharsets.US_ASCII);
    // Output lengths need not be a multiple of the digest size: 5 and 50 bytes are requested.
    assertEquals("1ac9075cd4", hex(mgf.generateBytes("foo".getBytes(StandardCharsets.US_ASCII), 5)));
    assertEquals("bc0c655e016bc2931d85a2e675181adcef7f581f76df2739da74faac41627be2f7f415c89e983fd0ce80ced9878641cb4876",
      hex(mgf.generateBytes(bar, 50)));
    mgf.setHashAlgorithmName("SHA256");
    assertEquals("382576a7841021cc28fc4c0948753fb8312090cea942ea4c4e735d10dc724b155f9f6069f289d61daca0cb814502ef04eae1",
      hex(mgf.generateBytes(bar, 50)));
    mgf.setHashAlgorithmName("NOHASH");
    try
    {
      // Setting the unknown name did not throw; the CryptoException naming it only comes when
      // bytes are generated.
      mgf.generateBytes(bar, 5);
      fail();
    }
    catch (CryptoException e)
    {
      assertTrue(e.getMessage().contains("NOHASH"));
    }
  }
}
