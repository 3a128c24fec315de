package VelviMex;

/**
 * What an EventSink gives back once all events are in.
 */
public interface SinkResult {
}
