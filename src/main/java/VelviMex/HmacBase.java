package VelviMex;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC (RFC 2104) over a named hash, computed by the JDK's Mac, in the block-transform style of
 * {@link HashAlgorithm}.
 */
public class HmacBase extends HashAlgorithm
{
  private final Mac mac;

  /** A null key leaves the key unset until {@link #setKey}. */
  public HmacBase(String hashName, byte[] key) throws CryptoException
  {
    // For example, "sha-256" gives "HmacSHA256" and "SHA1" gives "HmacSHA1".
    String name = "Hmac" + HashAlgorithm.jdkName(hashName).replace("-", "");
    try
    {
      mac = Mac.getInstance(name);
    }
    catch (Exception e)
    {
      throw new CryptoException("Unsupported HMAC algorithm: " + name);
    }
    // Without a key, hashing throws IllegalStateException from Mac, so setKey must come first.
    if (key != null)
    {
      setKey(key);
    }
  }

  public void setKey(byte[] key) throws CryptoException
  {
    try
    {
      // An empty key is valid in HMAC but not in SecretKeySpec; one zero byte pads to the same key.
      mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, mac.getAlgorithm()));
    }
    catch (Exception e)
    {
      throw new CryptoException("Invalid HMAC key: " + e.getMessage());
    }
  }

  @Override
  protected void update(byte[] b, int off, int len)
  {
    mac.update(b, off, len);
  }

  @Override
  protected byte[] doFinal()
  {
    // Mac.doFinal also resets the Mac, keeping the key, ready for the next hash.
    return mac.doFinal();
  }

  @Override
  protected void reset()
  {
    mac.reset();
  }

  @Override
  public int getHashSize()
  {
    return mac.getMacLength() * 8;
  }
}
