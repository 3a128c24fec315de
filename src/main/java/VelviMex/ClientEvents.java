package VelviMex;

/**
 * Events of a ClientComponent, forwarded by ClientEventForwarder.
 */
public interface ClientEvents
{
  /**
   * onError and onWarning share one signature; only the method name tells them apart.
   */
  void onError(String message, String detail, int code);

  void onStatus(int code, String text);

  void onWarning(String message, String detail, int code);

  void onMessage(String name, String value);

  void onLog(String name, String value);
}
