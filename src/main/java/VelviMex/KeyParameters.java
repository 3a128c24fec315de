package VelviMex;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The JDK keys of a key pair (the private key may be absent).
 */
public class KeyParameters
{
  public final PublicKey publicKey;
  public final PrivateKey privateKey;

  /**
   * Neither key is checked, so either may be null.
   */
  public KeyParameters(PublicKey publicKey, PrivateKey privateKey)
  {
    this.publicKey = publicKey;
    this.privateKey = privateKey;
  }
}
