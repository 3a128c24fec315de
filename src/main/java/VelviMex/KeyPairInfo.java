/*
 * Wraps a JDK public and private key as asymmetric key data, deriving a numeric key type from the
 * algorithm name and a key size from the public key's parameters; getKeyParameters hands both keys
 * back unchanged.
 */
package VelviMex;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

/**
 * Key pair of a store (see {@link AsymmetricKeyData}); the key type follows the key algorithm.
 */
public class KeyPairInfo extends AsymmetricKeyData
{
  public KeyPairInfo(PublicKey publicKey, PrivateKey privateKey)
  {
    this.publicKey = publicKey;
    this.privateKey = privateKey;
    // The public key's algorithm wins; with neither key present the name is "", which gives key
    // type 0.
    String alg = publicKey != null ? publicKey.getAlgorithm() : privateKey != null ? privateKey.getAlgorithm() : "";
    // Any name starting with "Ed", such as "Ed25519", also gives type 4.
    keyType = alg.equals("RSA") ? 1 : alg.equals("DSA") ? 2 : alg.equals("EC") ? 3
      : (alg.equals("EdDSA") || alg.startsWith("Ed")) ? 4 : 0;
  }

  @Override
  public int getKeySize()
  {
    // The size comes only from the public key, so a pair holding just a private key reports 0,
    // except type 4.
    if (publicKey instanceof RSAKey) return ((RSAKey)publicKey).getModulus().bitLength();
    if (publicKey instanceof DSAKey) return ((DSAKey)publicKey).getParams().getP().bitLength();
    if (publicKey instanceof ECKey) return ((ECKey)publicKey).getParams().getCurve().getField().getFieldSize();
    return keyType == 4 ? 256 : 0;
  }

  public KeyParameters getKeyParameters()
  {
    return new KeyParameters(publicKey, privateKey);
  }
}
