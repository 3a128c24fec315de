package VelviMex;

/**
 * The driver's message texts: looked up by their English text and filled in.
 */
public class Messages {
  /** The text of a message; the English text is its own key. */
  public static String get(String message) {
    // No lookup table: the text comes back unchanged.
    return message;
  }

  /** The message with its {n} placeholders filled in. */
  public static String format(String message, Object... args) {
    // Lookup first, then the placeholders, so both paths go through get.
    return ErrorInfo2.format(get(message), args);
  }

  /** Starts an error record with this message. */
  public static ErrorInfo2.ErrorMessageBuilder builder(String message) {
    return new ErrorInfo2.ErrorMessageBuilder(get(message));
  }
}
