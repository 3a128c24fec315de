package VelviMex;

/**
 * Listener that an EventSink reports to.
 */
public interface SinkListener {
}
