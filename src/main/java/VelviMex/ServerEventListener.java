/*
 * Declares the callbacks through which a session reports SFTP server events, one void method per
 * kind of event, so an implementor must provide all of them. The parameters have only positional
 * names, so each value is identified by its position and type in the signature.
 */
package VelviMex;

/**
 * Listener of SshSession2: the SFTP server events, named after SshSession2's fire* methods.
 */
public interface ServerEventListener
{
  void onListing(String text1, int number1, String text2, int[] numbers1, String[] texts1, String[] texts2, String[] texts3);

  /**
   * An array argument reaches the listener by reference, so a listener that writes into flags1 (or
   * any other array here) changes the caller's array too.
   */
  void onFlags(String text1, int number1, boolean[] flags1);

  /**
   * Has exactly the same parameter list as onAttributesUpdate, so one handler body can serve both.
   */
  void onAttributes(String text1, String text2, String text3, int number1, long value1, String text4, String text5, int number2, long value2, long value3, long value4, int number3, int number4, String text6, boolean flag, int[] numbers1);

  /**
   * Its signature matches onPathNotice and onPathRequest, three Strings, a boolean and an int
   * array, so only the method name tells these events apart.
   */
  void onPathEvent(String text1, String text2, String text3, boolean flag, int[] numbers1);

  void onPathNotice(String text1, String text2, String text3, boolean flag, int[] numbers1);

  /**
   * Shares its parameter list with onStatusNotice; onStatusDetail adds one more String at the end.
   */
  void onStatus(String text1, int number1, String text2);

  void onStatusNotice(String text1, int number1, String text2);

  void onPathPair(String text1, String text2, String text3, String text4, int[] numbers1);

  void onDetailedAttributes(String text1, String text2, String text3, int number1, int number2, int number3, long value1, String text4, String text5, int number4, long value2, long value3, long value4, int number5, int number6, String text6, String[] texts1, boolean flag, int[] numbers1);

  void onTransfer(String text1, String text2, String text3, long value1, int number1, int[] numbers1);

  void onPathRequest(String text1, String text2, String text3, boolean flag, int[] numbers1);

  void onPathPairRequest(String text1, String text2, String text3, String text4, int number1, boolean flag, int[] numbers1);

  void onTransferRequest(String text1, String text2, String text3, long value1, boolean flag, int[] numbers1);

  /**
   * After its first four values this event carries only arrays, one per field.
   */
  void onAttributeList(String text1, String text2, String text3, int number1, int[] numbers1, long[] values1, String[] texts1, String[] texts2, int[] numbers2, long[] values2, long[] values3, long[] values4, int[] numbers3, int[] numbers4, String[] texts3, int[] numbers5);

  void onStatusDetail(String text1, int number1, String text2, String text3);

  void onOptions(String text1, String text2, String text3, int number1, String[] texts1, int[] numbers1);

  void onAttributesUpdate(String text1, String text2, String text3, int number1, long value1, String text4, String text5, int number2, long value2, long value3, long value4, int number3, int number4, String text6, boolean flag, int[] numbers1);

  /**
   * The smallest event here, with just two Strings and no array.
   */
  void onTextPair(String text1, String text2);

  void onCapabilities(String text1, String text2, String text3, String text4, String text5, boolean[] flags1, boolean[] flags2, String[] texts1, String[] texts2, String text6);
}
