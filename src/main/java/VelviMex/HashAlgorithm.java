package VelviMex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digest in the block-transform style: blocks go in with {@link #transformBlock} and
 * {@link #transformFinalBlock}, after which the hash is ready. The JDK computes it.
 */
public class HashAlgorithm
{
  private MessageDigest digest;
  protected byte[] hashValue = null;

  /**
   * This leaves the digest null, so a subclass using it must override update, doFinal, reset and
   * getHashSize, as HmacBase does.
   */
  protected HashAlgorithm()
  {
  }

  public HashAlgorithm(String name) throws CryptoException
  {
    setName(name);
  }

  /** The JDK name of a hash given as "SHA1", "SHA-256", "sha384", "MD5", ... */
  static String jdkName(String name)
  {
    String n = name.trim().toUpperCase();
    // "sha256" becomes "SHA-256" and "SHA1" becomes "SHA-1"; "SHA-256" and "MD5" pass unchanged
    // once upper-cased.
    if (n.startsWith("SHA") && n.length() > 3 && Character.isDigit(n.charAt(3)))
    {
      n = "SHA-" + n.substring(3);
    }
    return n;
  }

  protected void setName(String name) throws CryptoException
  {
    try
    {
      digest = MessageDigest.getInstance(jdkName(name));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new CryptoException("Unsupported hash algorithm: " + name);
    }
  }

  protected void update(byte[] b, int off, int len)
  {
    digest.update(b, off, len);
  }

  protected byte[] doFinal()
  {
    return digest.digest();
  }

  protected void reset()
  {
    digest.reset();
  }

  /** The hash size in bits. */
  public int getHashSize()
  {
    // For example, SHA-256 gives 32 bytes, so 256.
    return digest.getDigestLength() * 8;
  }

  /** Hashes the bytes and copies them to out (when given). */
  public void transformBlock(byte[] in, int off, int len, byte[] out, int outOff)
  {
    update(in, off, len);
    // The copy is skipped when out is the input region itself.
    if (out != null && (out != in || outOff != off))
    {
      System.arraycopy(in, off, out, outOff, len);
    }
  }

  /** Hashes the last bytes and completes the hash. */
  public void transformFinalBlock(byte[] in, int off, int len)
  {
    update(in, off, len);
    hashValue = doFinal();
  }

  /** The completed hash. */
  public byte[] getHash()
  {
    // The hash is null until transformFinalBlock has run since the last initialize.
    return hashValue;
  }

  /** Starts a new hash. */
  public void initialize()
  {
    reset();
    hashValue = null;
  }

  public byte[] computeHash(byte[] data)
  {
    initialize();
    transformFinalBlock(data, 0, data.length);
    return hashValue;
  }
}
