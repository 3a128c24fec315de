package VelviMex;

/**
 * Events of an SftpConnection.
 */
public interface SftpListener
{
  void onStatus(int id, String name);

  void onEntry(String content, int content2, String content3);

  /** One directory entry: long name, "dir"/"file"/"link", name, size, modification time, owner. */
  void onFileInfo(String id, String type, String name, long size, String update_time, String owner);

  /**
   * Called from execCommand with the error's code and message just before the error is thrown.
   */
  void onError(int id, String exception2);

  void onCode(int code);

  void onDebug(int id, String message);

  void onLink(String source, String message);

  void onText(int id, String tag, String message);

  void onFlags(String buff, boolean[] flags);

  void onPair(String id, String readData);

  void onTransfer(String username, String data, String readData, String intent, String extra_data, boolean boolean1);

  /** The server's host key with its SHA-256 fingerprint and algorithm; flags[0] accepts it. */
  void onBlock(byte[] data, String session_name, String client_name, String port_name, boolean[] flags);

  void onInfo(String content3);

  void onProgress(int code);

  void onNamedEntry(String message, int content, String data_size);

  /** Transfer progress: direction (0 upload, 1 download), bytes so far, percent, the chunk. */
  void onChunk(int second_id, long id, int ordinal, byte[] data);
}
