package VelviMex;

/**
 * A digest algorithm that is unknown or not available.
 */
public class DigestAlgorithmException extends CryptoException {
  /**
   * The message goes to CryptoException unchanged.
   */
  public DigestAlgorithmException(String message) {
    super(message);
  }
}
