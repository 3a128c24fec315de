package VelviMex;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A public/private key pair with its key type (1 RSA, 2 DSA, 3 ECC, 4 EdDSA).
 */
public class AsymmetricKeyData
{
  /**
   * 0 until one of the types 1 to 4 is set.
   */
  protected int keyType = 0;
  protected PublicKey publicKey = null;
  protected PrivateKey privateKey = null;

  /** The JDK key factory of the algorithm, from the named provider when one is given. */
  protected KeyFactory getKeyFactory(String algorithm, String provider) throws Exception
  {
    // An empty provider name counts as none, so the default JDK lookup is used.
    return provider == null || provider.length() == 0 ? KeyFactory.getInstance(algorithm)
      : KeyFactory.getInstance(algorithm, provider);
  }

  /** The key size in bits (0 when unknown). */
  public int getKeySize()
  {
    // Always 0 at this level.
    return 0;
  }

  public int getKeyType()
  {
    return keyType;
  }

  public PublicKey getPublicKey()
  {
    return publicKey;
  }

  public PrivateKey getPrivateKey()
  {
    return privateKey;
  }
}
