/*
 * Declares ten callbacks with no default bodies, so any implementation must supply every one; each
 * callback passes identifiers plus, for some, a payload.
 */
package VelviMex;

/**
 * Events of a ClientEngine, forwarded by ClientAdapter.
 */
public interface ProtocolListener
{
  void onCode(int executorId);

  void onText(int executorId, String text2);

  void onFlags(int releaseId, int operationId, boolean[] flags);

  void onPair(String accountId, String tag);

  /**
   * Takes the same account and tag as onPair, with an operation id in front.
   */
  void onTriple(int operationId, String accountId, String tag);

  void onRange(int installId, long groupId, long userId, int status);

  void onBlob(byte[] address, String storeId, String channelId, String tokenId, boolean[] scopes);

  void onName(String installId);

  void onSize(int signerId);

  void onBytes(int chunkId, long tokenId, int size, byte[] rawMessage);
}
