package VelviMex;

/**
 * Makes the driver's exceptions from a category and a message format.
 */
public class Errors {
  public static ErrorChainException create(ErrorCategory category, String format, Object... args) {
    // The category is set on the record before the message is formatted into it.
    return ExceptionFactory.create(new ErrorInfo2.ErrorMessageBuilder().category(category).message(format, args).build());
  }

  /** An error raised by the named source (for example a function). */
  public static ProtocolException create(String source, String message) {
    // A plain protocol exception: no error record or category is built.
    return new ProtocolException(source, message);
  }
}
