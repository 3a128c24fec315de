package VelviMex;

/**
 * Events of an SshClient used for file copy (SshClientWrapper).
 */
public interface SshClientEvents
{
  /**
   * SshClient reports host-key checks through sendPacket and transfer progress through sendData,
   * passing an empty string as the unused argument. It uses this interface ahead of SshEvents when
   * the events object implements both.
   */
  void sendStatus(int statusCode, String statusText);

  void sendDebugInfo(String message, int stamp, String meta);

  void sendError(int errorCode, String errorText);

  void sendHeaderLine(int attempt, String hello, String host, String stamp);

  void sendRequestDetail(int version, String host, String scheme, String length, String cipherSuite);

  void sendNotice(int typ, String opt, String confirm);

  void sendNames(String[] names);

  void sendChannelRequest(String host, String port, String originatorHost, String[] options, boolean preserveCase);

  /** The server's host key with its SHA-256 and MD5 fingerprints, algorithm and size in bits; accept[0] accepts it. */
  void sendPacket(byte[] hostKey, String sha256Fingerprint, String md5Fingerprint, String algorithm, String keyBits, String unused, boolean[] accept);

  void sendText(String msg);

  void sendList(int chan, String windowSize, String maxPacketSize, String sessionId, String[] values);

  /** Transfer progress: direction, local file, remote file, bytes so far, percent, the chunk. */
  void sendData(int direction, String localFile, String remoteFile, String unused, long bytesTransferred, int percentDone, byte[] data);
}
