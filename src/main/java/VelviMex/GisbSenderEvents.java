package VelviMex;

/**
 * Events of {@link GisbSenderImpl}, implemented by {@link GisbSender}.
 */
public interface GisbSenderEvents
{
  /** Connected: the HTTP status code and reason. */
  void onNotification(int code, String message);

  void onWarning(int code, String message);

  /**
   * GisbSenderImpl raises this when the POST fails, with the engine error's code, before the error
   * is thrown to the caller.
   */
  void onError(int errorCode, String description);

  /** A header of the response: name and value. */
  void onTrace(String name, String value);

  /** The receipt: its content type and body. */
  void onData(String contentType, byte[] body);

  /** A server certificate to accept; not raised over the JDK's HTTPS, which checks it itself. */
  void onRecord(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

  void onText(String message);

  /** Data transferred: direction (0 sent, 1 received), bytes so far, percent, the data. */
  void onBlock(int direction, long bytesTransferred, int percentDone, byte[] data);
}
