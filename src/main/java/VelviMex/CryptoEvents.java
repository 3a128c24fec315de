/*
 * Callbacks by which the message-protection component reports attributes, counts, warnings,
 * errors, text, records, progress and block positions to its owner; each event returns nothing.
 */
package VelviMex;

/**
 * Events of the message-protection component to its owner.
 */
public interface CryptoEvents
{
  void onAttribute(String type, int code, String value);
  void onCount(int count);
  void onWarning(int code, String message);
  void onMessage(String text);
  void onText(String text);
  void onError(int code, String message);
  void onRecord(byte[] serialNumber, String validFrom, String validTo, String headers, boolean[] errors);
  void onProgress(int percentDone);
  void onBlock(int size, long position, int uploadPos, byte[] status);
}
