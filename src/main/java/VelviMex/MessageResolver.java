package VelviMex;

/**
 * Turns a message, keyed by the kind of message it is, into the text to show.
 */
public interface MessageResolver {
  /**
   * code names the kind of message; message is the text to turn.
   */
  String resolve(String code, String message);
}
