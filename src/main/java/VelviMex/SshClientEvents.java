package VelviMex;

/**
 * Events of an SshClient used for file copy (SshClientWrapper).
 */
public interface SshClientEvents
{
  void sendStatus(int statusCode, String statusText);

  void sendDebugInfo(String message, int stamp, String meta);

  void sendError(int errorCode, String errorText);

  void sendHeaderLine(int attempt, String hello, String host, String stamp);

  void sendRequestDetail(int version, String host, String scheme, String length, String cipherSuite);

  void sendNotice(int typ, String opt, String confirm);

  void sendNames(String[] names);

  void sendChannelRequest(String host, String port, String originatorHost, String[] options, boolean preserveCase);

  /** The server's host key (buf) with fingerprint and algorithm; result[0] accepts it. */
  void sendPacket(byte[] buf, String terminator, String dir, String type, String erc, String suffix, boolean[] result);

  void sendText(String msg);

  void sendList(int chan, String windowSize, String maxPacketSize, String sessionId, String[] values);

  /** Transfer progress: direction, local file, remote file, bytes so far, percent, the chunk. */
  void sendData(int chan, String windowSize, String maxPacketSize, String sessionId, long stamp, int seq, byte[] handle);
}
