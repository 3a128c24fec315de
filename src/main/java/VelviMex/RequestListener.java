/*
 * Eleven callbacks whose signatures match RequestBase's event hooks, except that onElement lacks
 * the trailing extra string and onClose takes the place of onEnd.
 */
package VelviMex;

/**
 * Listener of {@link SoapRequest}: the events of {@link RequestBase} it passes on.
 */
public interface RequestListener
{
  void onStatus(int statusCode, String description);

  void onElement(String httpVersion, int statusCode, String description);

  void onBooleanArray(String location, boolean[] accept);

  void onText(int errorCode, String description);

  void onNameValue(String name, String value);

  void onNamespace(String name, String value, String expires, String domain, String path, boolean secure);

  /**
   * Direction 0 is the sent payload and 1 the received body, as RequestBase numbers them.
   */
  void onInt(int direction);

  void onLong(int direction, long bytesTransferred, byte[] data);

  void onClose(int direction);

  void onValue(int statusCode, String description);

  void onPair(int level, String message, String type);
}
