package VelviMex;

/**
 * Starts an {@link ErrorInfo2} builder from a message format.
 */
public class ErrorMessages {
  public static ErrorInfo2.ErrorMessageBuilder format(String format, Object... args) {
    // The format is first looked up through Messages.get, and only then are the arguments applied.
    return new ErrorInfo2.ErrorMessageBuilder().format(Messages.get(format), args);
  }
}
