package VelviMex;

/**
 * Receives the events, messages and confirmations of a ResponseRecorder.
 */
public interface RecordSink
{
  void onEvent(int code, String name, String value);

  void onMessage(int code, String value);

  /**
   * answer is an out parameter: the sink writes its reply into the array.
   */
  void onConfirm(String value, boolean[] answer);
}
