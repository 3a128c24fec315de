package VelviMex;

/**
 * Events of {@link HttpClient}: connection, status line, headers, cookies, redirects and the
 * data transferred (direction 0 sent, 1 received).
 */
public interface FileAccessListener
{
  /** The server's certificate (DER), its subject, issuer and check outcome; accept[0] decides. */
  void onServerAuthentication(byte[] cert, String subject, String issuer, String status, boolean[] accept);

  void onConnected(int statusCode, String description);

  /** The HTTP version, status code and reason phrase of the response. */
  void onConnectionStatus(String httpVersion, int statusCode, String description);

  void onDisconnected(int statusCode, String description);

  /**
   * Direction is 0 for sending and 1 for receiving, as in onTransfer.
   */
  void onStartTransfer(int direction);

  void onEndTransfer(int direction);

  void onError(int errorCode, String description);

  void onHeader(String name, String value);

  void onLog(int level, String message, String type);

  /** A redirect to location; accept[0] (as FollowRedirects decides) may be changed. */
  void onRedirect(String location, boolean[] accept);

  void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure);

  void onStatus(String httpVersion, int statusCode, String description);

  /**
   * bytesTransferred is a long, so counts past Integer.MAX_VALUE fit.
   */
  void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] text);
}
