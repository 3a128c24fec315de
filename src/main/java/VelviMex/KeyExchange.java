package VelviMex;

import java.math.BigInteger;

/**
 * Key exchange of a TLS handshake: the key share sent to the peer, the peer's share, and the
 * agreed secret.
 */
abstract class KeyExchange
{
  /**
   * Both are 0 until a subclass sets them.
   */
  protected int keySize = 0;
  protected int curveId = 0;

  public abstract byte[] getPublicKeyBytes();

  public abstract byte[] getEncodedPublicKey();

  public abstract void setPrivateValue(BigInteger value);

  public abstract void setPublicValue(BigInteger value);

  public abstract void reset();

  /**
   * Can throw CryptoException for a curve index the implementation cannot use.
   */
  public abstract void setCurve(int index) throws CryptoException;

  public abstract byte[] getAgreementBytes();

  public abstract byte[] getSharedSecretBytes();

  public abstract void setPublicBytes(byte[] bytes);
}
