package VelviMex;

/**
 * Receives each certificate of a store: PEM, subject, issuer, serial number (hex).
 */
public interface CertificateVisitor
{
  /**
   * May throw any exception; enumerateCertificates declares the same.
   */
  void visit(byte[] pem, String subject, String issuer, String serialHex, boolean flag) throws Exception;
}
