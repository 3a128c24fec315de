package VelviMex;

/**
 * Events of {@link TlsEngine}, implemented by {@link TlsClientConfig}.
 */
public interface TlsListener
{
  /** TLS records to hand to the transport. */
  void onSend(byte[] data, int start, int length);

  /** An alert sent or received: level 1 warning, 2 fatal, and the alert's name. */
  void onAlert(int alertLevel, String alertDescription);

  /**
   * The server's certificate (DER), its issuer and subject, and the outcome of the trust check
   * ("OK" or the reason it failed). accept[0] holds that outcome and decides.
   */
  void onServerCertificate(byte[] data, String issuer, String subject, String status, boolean[] accept);

  void onConnected();

  /** Application data decrypted from the records the transport handed in. */
  void onReceive(byte[] data, int start, int length);

  void onDisconnected();

  /** Same shape as onServerCertificate, for a certificate a peer client presents. */
  void onClientCertificate(byte[] data, String issuer, String subject, String status, boolean[] accept);

  void onMessage(String message);
}
