package VelviMex;

/**
 * Maps failures of the SQL engine to the driver's exceptions.
 */
public class ErrorMapper {
  public static ErrorChainException createException(ErrorCategory category, String format, Object[] args) {
    return Errors.create(category, format, args);
  }

  /** The exception as a driver exception of that category (a driver exception is kept as it is). */
  public static ProtocolException map(Exception e, ErrorCategory category) {
    // A driver exception is returned as it is, and the category is ignored.
    if (e instanceof ProtocolException) {
      return (ProtocolException) e;
    }
    // The message is the exception's own, or its class name when it has none.
    return ExceptionFactory.wrap(e, new ErrorInfo2.ErrorMessageBuilder().category(category).message(ErrorInfo2.messageOf(e)).build());
  }
}
