package VelviMex;

/**
 * Listener of {@link TlsClientConfig}: the events of {@link TlsListener} under their own names.
 */
public interface TlsEventHandler
{
  void send(byte[] data, int start, int length);

  void alert(int alertLevel, String alertDescription);

  void verifyServerCertificate(byte[] data, String issuer, String subject, String status, boolean[] accept);

  void connected();

  void receive(byte[] data, int start, int length);

  void disconnected();

  void verifyClientCertificate(byte[] data, String issuer, String subject, String status, boolean[] accept);

  void message(String message);
}
