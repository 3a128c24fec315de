/*
 * Callbacks that an SshClient used as an interactive connection makes to its listener. A parameter
 * passed as a one-element array is an answer: the listener sets its first element, as accept[0]
 * does for the server's host key. SshListener combines this interface with SshEventListener so
 * that one object can receive the events of both client kinds.
 */
package VelviMex;

/**
 * Events of an SshClient used as an interactive connection (SshSessionAdapter).
 */
public interface SshEvents
{
  void onError(int code, String description);

  void onLog(String source, int level, String message);

  void onDirListing(String name, String longName, boolean isDirectory, long size, String modified, boolean isLink);

  void onDisconnected(int code, String description);

  void onStatus(int code, String name, String value);

  void onChannelRequest(int channel, String type, String name, String value);

  void onChannelEvent(int channel, String name, String value);

  void onPrompt(String[] prompts);

  void onAuthRequest(String name, String instruction, String language, String[] prompts, boolean echo);

  /** accept[0] accepts the server's host key. */
  void onServerAuthentication(byte[] hostKey, String fingerprint, String algorithm, String subject, String issuer, String status, boolean[] accept);

  void onCustomAuth(String text);

  void onTransferStatus(int code, String name, String value);

  /** direction 0 upload, 1 download. */
  void onTransfer(int direction, String localFile, String remoteFile, long bytesTransferred, int percentDone, byte[] data, boolean[] cancel);
}
