package VelviMex;

/**
 * Events of a {@link SqlEngine} while it runs a remote command.
 */
public interface SqlEventHandler
{
  /** Connection state: ("Connected" or "Disconnected", 0, host:port). */
  void onStatus(String status, int severity, String message);

  void onProgress(int percentComplete);

  /** What is done, when Verbose is set (severity 0), and each line of the error output (1). */
  void onMessage(int severity, String message);

  /**
   * From SqlEngine: (exit status, message) when a command ends with a status other than 0, or -1
   * when no status came.
   */
  void onError(int error, String description);

  /**
   * The server's host key: (key blob, fingerprint in HashAlgorithm, the other fingerprint, key
   * algorithm, accept). accept[0] holds the default answer; setting it decides.
   */
  void onResult(byte[] data, String hText, String text, String extra, boolean[] isBinaryMap);

  /** One line of the command's output. */
  void onText(String text);

  /** The command's exit status. */
  void onCode(int code);

  /** Output data as it arrives: (1 output or 2 error stream, bytes so far, 0, the chunk). */
  void onBlock(int offset, long cptr, int offset2, byte[] data);
}
