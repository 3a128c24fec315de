package VelviMex;

/**
 * Events of an SshConnection (command execution over SSH).
 */
public interface SshEventListener
{
  void logMessage(int id, String message);

  void logWarning(int id, String message);

  /**
   * SshConnection reports failures here. The id is the error code (such as 301, 302 or 1001 to
   * 1003), and the message comes from the exception.
   */
  void logError(int id, String message);

  void logEvent(int id, String message, String memo);

  /**
   * Called with the prompts of one request.
   */
  void onPrompt(String[] message);

  void onAuthRequest(String username, String message, String content, String[] prompts, boolean content2);

  /** The server's host key: key blob, algorithm, key bits, memo, key type, MD5 fingerprint; flags[0] accepts. */
  void onKeyData(byte[] key, String type, String key_bits, String memo, String key_data_type, String md5, boolean[] flags);

  void onBanner(String content);

  /** Standard output of the remote command. */
  void onData(byte[] data);

  /** Standard error of the remote command. */
  void onExtData(byte[] data);
}
