package VelviMex;

/**
 * Status and progress events of a component to its owner. Owners implement the events under
 * the names they use; onMessage/onValue reach onStatus/onProgress when only those are implemented.
 */
public interface ProgressListener
{
  default void onStatus(int eventId, String text)
  {
  }

  default void onProgress(long bytesComplete, int percent)
  {
  }

  default void onMessage(int eventId, String text)
  {
    // By default onMessage forwards to onStatus, so owners implementing either name receive the
    // event.
    onStatus(eventId, text);
  }

  default void onValue(long value, int index)
  {
    // index arrives as the percent argument of onProgress.
    onProgress(value, index);
  }
}
