/*
 * None of these callbacks takes an array or returns a value, so an implementation can only observe
 * the events; nothing is answered back through them.
 */
package VelviMex;

/**
 * Events of an SftpClientConfig, forwarded by ForwardingListener.
 */
public interface SftpClientEvents
{
  void fireCodedText(String text1, String text2, int number1, String text3);

  void fireTextTriple(String text1, String text2, String text3);

  void fireSignal();

  void fireCodedTextNotice(String text1, String text2, int number1, String text3);

  void fireCodeMessage(int number1, String text1);

  void fireTextPair(String text1, String text2);

  void fireTextQuad(String text1, String text2, String text3, String text4);

  void fireTextTripleNotice(String text1, String text2, String text3);

  void fireTextTripleRequest(String text1, String text2, String text3);

  void fireText(String text1);

  void fireTextQuadNotice(String text1, String text2, String text3, String text4);

  /**
   * The widest callback, taking eight values in the order int, String, int, four Strings, int.
   */
  void fireRecord(int number1, String text1, int number2, String text2, String text3, String text4, String text5, int number3);
}
