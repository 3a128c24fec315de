package VelviMex;

/**
 * Errors of query functions; see {@link ProtocolErrors}.
 */
public class QueryErrors extends ProtocolErrors {
  /** The message text of the error's cause. */
  public static String createCause(String message) {
    // Returns what Messages.get gives for the argument, not the argument itself.
    return Messages.get(message);
  }
}
