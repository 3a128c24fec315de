package VelviMex;

/**
 * Events of the string cipher to its owner.
 */
public interface CipherEventListener
{
  void onStatus(int code, String message);

  /**
   * The password reaches every listener as plain text.
   */
  void onSecret(String key, String keyType, String subjectName, String password);

  void onKeyMaterial(String name, String key, String iv, byte[] salt);
}
