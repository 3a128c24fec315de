/*
 * An implementer must supply all twelve callbacks, each taking the event's values as plain strings
 * and ints; onSignal carries none.
 */
package VelviMex;

/**
 * Listener of ForwardingListener: its events, named on* for fire*.
 */
public interface ClientEventListener
{
  /**
   * onCodedText and onCodedTextNotice take the same parameters, as do the triple and quad forms
   * and their notices, so only the method called tells these events apart.
   */
  void onCodedText(String text1, String text2, int number1, String text3);

  void onTextTriple(String text1, String text2, String text3);

  void onSignal();

  void onCodedTextNotice(String text1, String text2, int number1, String text3);

  void onCodeMessage(int number1, String text1);

  void onTextPair(String text1, String text2);

  void onTextQuad(String text1, String text2, String text3, String text4);

  void onTextTripleNotice(String text1, String text2, String text3);

  void onTextTripleRequest(String text1, String text2, String text3);

  void onText(String text1);

  void onTextQuadNotice(String text1, String text2, String text3, String text4);

  void onRecord(int number1, String text1, int number2, String text2, String text3, String text4, String text5, int number3);
}
