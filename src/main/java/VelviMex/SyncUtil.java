package VelviMex;

/**
 * Signals for threads that wait on an event object.
 */
public class SyncUtil {
  /** Wakes every thread waiting on the event's monitor. */
  public static void signal(Object event) {
    // notifyAll needs the event's monitor held, or it throws IllegalMonitorStateException.
    synchronized (event) {
      event.notifyAll();
    }
  }
}
