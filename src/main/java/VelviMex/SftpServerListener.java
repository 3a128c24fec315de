/*
 * Pairs each server event with a handler: every on* method is a default that forwards its
 * arguments unchanged and in the same order to its fire* partner, so an implementation only has to
 * supply the fire* methods. Overriding an on* method replaces that forwarding for one event. No
 * state is kept here; answers travel back only through the array arguments, which the caller reads
 * after the call returns.
 */
package VelviMex;

/**
 * Events of an SFTP server (SftpServerConfig), implemented by SshSession2. The server calls the
 * on* names; each is answered by the fire* method of the same parameter list. Array parameters
 * carry answers back: accept/allow flags, and an SFTP status code (0 = OK) in the last int[].
 */
public interface SftpServerListener
{
  void fireFlags(String text1, int number1, boolean[] flags1);

  /**
   * The listener answers by writing into flags1, which the caller reads after the call.
   */
  default void onConnectionRequest(String text1, int number1, boolean[] flags1)
  {
    fireFlags(text1, number1, flags1);
  }

  void fireStatus(String text1, int number1, String text2);

  /**
   * onConnectionError and onSessionEvent share the same parameter shape but reach different fire
   * methods, fireStatus and fireStatusNotice, so an implementation can tell them apart.
   */
  default void onConnectionError(String text1, int number1, String text2)
  {
    fireStatus(text1, number1, text2);
  }

  void fireStatusNotice(String text1, int number1, String text2);

  default void onSessionEvent(String text1, int number1, String text2)
  {
    fireStatusNotice(text1, number1, text2);
  }

  void fireCapabilities(String text1, String text2, String text3, String text4, String text5, boolean[] flags1, boolean[] flags2, String[] texts1, String[] texts2, String text6);

  /**
   * Has two boolean arrays and two String arrays, all of which can carry answers back; the last
   * String is passed in only.
   */
  default void onUserAuthRequest(String text1, String text2, String text3, String text4, String text5, boolean[] flags1, boolean[] flags2, String[] texts1, String[] texts2, String text6)
  {
    fireCapabilities(text1, text2, text3, text4, text5, flags1, flags2, texts1, texts2, text6);
  }

  void fireTextPair(String text1, String text2);

  default void onInfo(String text1, String text2)
  {
    fireTextPair(text1, text2);
  }

  void fireStatusDetail(String text1, int number1, String text2, String text3);

  default void onLog(String text1, int number1, String text2, String text3)
  {
    fireStatusDetail(text1, number1, text2, text3);
  }

  void fireListing(String text1, int number1, String text2, int[] numbers1, String[] texts1, String[] texts2, String[] texts3);

  /**
   * numbers1, the only int[] here, holds the status code; the three String arrays may carry
   * further answers.
   */
  default void onSessionRequest(String text1, int number1, String text2, int[] numbers1, String[] texts1, String[] texts2, String[] texts3)
  {
    fireListing(text1, number1, text2, numbers1, texts1, texts2, texts3);
  }

  void fireOptions(String text1, String text2, String text3, int number1, String[] texts1, int[] numbers1);

  /**
   * texts1 is the one String array here; numbers1, the last int[], is the status slot.
   */
  default void onDirList(String text1, String text2, String text3, int number1, String[] texts1, int[] numbers1)
  {
    fireOptions(text1, text2, text3, number1, texts1, numbers1);
  }

  void firePathEvent(String text1, String text2, String text3, boolean flag, int[] numbers1);

  /**
   * onRemoveDirectory, onRemoveFile and onResolvePath take the same five parameters and differ
   * only in the fire* method they reach; numbers1 carries the status back.
   */
  default void onRemoveDirectory(String text1, String text2, String text3, boolean flag, int[] numbers1)
  {
    firePathEvent(text1, text2, text3, flag, numbers1);
  }

  void firePathNotice(String text1, String text2, String text3, boolean flag, int[] numbers1);

  default void onRemoveFile(String text1, String text2, String text3, boolean flag, int[] numbers1)
  {
    firePathNotice(text1, text2, text3, flag, numbers1);
  }

  void firePathRequest(String text1, String text2, String text3, boolean flag, int[] numbers1);

  default void onResolvePath(String text1, String text2, String text3, boolean flag, int[] numbers1)
  {
    firePathRequest(text1, text2, text3, flag, numbers1);
  }

  void firePathPair(String text1, String text2, String text3, String text4, int[] numbers1);

  /**
   * Four strings go in, and the status code comes back through numbers1.
   */
  default void onRename(String text1, String text2, String text3, String text4, int[] numbers1)
  {
    firePathPair(text1, text2, text3, text4, numbers1);
  }

  void fireAttributeList(String text1, String text2, String text3, int number1, int[] numbers1, long[] values1, String[] texts1, String[] texts2, int[] numbers2, long[] values2, long[] values3, long[] values4, int[] numbers3, int[] numbers4, String[] texts3, int[] numbers5);

  /**
   * The widest callback: twelve array parameters after four plain ones, all passed through in
   * order; numbers5, the last int[], is the status slot.
   */
  default void onOpenFile(String text1, String text2, String text3, int number1, int[] numbers1, long[] values1, String[] texts1, String[] texts2, int[] numbers2, long[] values2, long[] values3, long[] values4, int[] numbers3, int[] numbers4, String[] texts3, int[] numbers5)
  {
    fireAttributeList(text1, text2, text3, number1, numbers1, values1, texts1, texts2, numbers2, values2, values3, values4, numbers3, numbers4, texts3, numbers5);
  }

  void fireAttributesUpdate(String text1, String text2, String text3, int number1, long value1, String text4, String text5, int number2, long value2, long value3, long value4, int number3, int number4, String text6, boolean flag, int[] numbers1);

  /**
   * onSetAttributes and onCreateDirectory have the same sixteen parameters but reach different
   * fire* methods; numbers1 is their only array, so it is the one value that comes back.
   */
  default void onSetAttributes(String text1, String text2, String text3, int number1, long value1, String text4, String text5, int number2, long value2, long value3, long value4, int number3, int number4, String text6, boolean flag, int[] numbers1)
  {
    fireAttributesUpdate(text1, text2, text3, number1, value1, text4, text5, number2, value2, value3, value4, number3, number4, text6, flag, numbers1);
  }

  void fireAttributes(String text1, String text2, String text3, int number1, long value1, String text4, String text5, int number2, long value2, long value3, long value4, int number3, int number4, String text6, boolean flag, int[] numbers1);

  default void onCreateDirectory(String text1, String text2, String text3, int number1, long value1, String text4, String text5, int number2, long value2, long value3, long value4, int number3, int number4, String text6, boolean flag, int[] numbers1)
  {
    fireAttributes(text1, text2, text3, number1, value1, text4, text5, number2, value2, value3, value4, number3, number4, text6, flag, numbers1);
  }

  void fireDetailedAttributes(String text1, String text2, String text3, int number1, int number2, int number3, long value1, String text4, String text5, int number4, long value2, long value3, long value4, int number5, int number6, String text6, String[] texts1, boolean flag, int[] numbers1);

  /**
   * Like the attribute updates, but with two extra ints and a String array, texts1, that can also
   * carry an answer; numbers1 stays the status slot.
   */
  default void onGetAttributes(String text1, String text2, String text3, int number1, int number2, int number3, long value1, String text4, String text5, int number4, long value2, long value3, long value4, int number5, int number6, String text6, String[] texts1, boolean flag, int[] numbers1)
  {
    fireDetailedAttributes(text1, text2, text3, number1, number2, number3, value1, text4, text5, number4, value2, value3, value4, number5, number6, text6, texts1, flag, numbers1);
  }

  void fireTransfer(String text1, String text2, String text3, long value1, int number1, int[] numbers1);

  /**
   * onReadFile and onWriteFile differ in one argument, an int against a boolean, and each sends
   * the status code back through numbers1.
   */
  default void onReadFile(String text1, String text2, String text3, long value1, int number1, int[] numbers1)
  {
    fireTransfer(text1, text2, text3, value1, number1, numbers1);
  }

  void fireTransferRequest(String text1, String text2, String text3, long value1, boolean flag, int[] numbers1);

  default void onWriteFile(String text1, String text2, String text3, long value1, boolean flag, int[] numbers1)
  {
    fireTransferRequest(text1, text2, text3, value1, flag, numbers1);
  }

  void firePathPairRequest(String text1, String text2, String text3, String text4, int number1, boolean flag, int[] numbers1);

  /**
   * Four strings, an int and a flag go in; numbers1 carries the status code back.
   */
  default void onCloseFile(String text1, String text2, String text3, String text4, int number1, boolean flag, int[] numbers1)
  {
    firePathPairRequest(text1, text2, text3, text4, number1, flag, numbers1);
  }
}
