package VelviMex;

/**
 * Makes error records and exceptions from message formats ({n} placeholders).
 */
public class ErrorFactory2 extends ErrorLogger {
  /** Code of errors in the statement's input values. */
  static final int INVALID_INPUT = 393219;

  /** Logs an error that is handled and not passed on (see {@link #logError}). */
  public static void report(DataConnection connection, Throwable e) {
    logError(connection, e);
  }

  public static ErrorInfo2 create(String message) {
    // The text goes through Messages.get and is stored with code 0; no placeholders are filled.
    return new ErrorInfo2(Messages.get(message));
  }

  public static ErrorInfo2.ErrorMessageBuilder create(String format, Object... args) {
    return builder(format, args);
  }

  public static ErrorInfo2.ErrorMessageBuilder builder(String format, Object... args) {
    return new ErrorInfo2.ErrorMessageBuilder().message(Messages.get(format), args);
  }

  public static ErrorChainException createError(String format, Object... args) {
    return ExceptionFactory.create(builder(format, args).build());
  }

  public static ErrorChainException error(String format, Object... args) {
    return createError(format, args);
  }

  /** An error in the user's input sets; retrying cannot help. */
  public static ErrorChainException createInputSetError(String format, Object... args) {
    // Input errors always carry INVALID_INPUT, which is how they are told apart from other client
    // errors.
    return ExceptionFactory.fromClientError(builder(format, args).code(INVALID_INPUT).build());
  }

  /** An invalid input value; retrying cannot help. */
  public static ErrorChainException invalidInput(String format, Object... args) {
    return ExceptionFactory.fromClientError(builder(format, args).code(INVALID_INPUT).build());
  }

  /** The text of a message. */
  public static String getText(String message) {
    return Messages.get(message);
  }

  /** A message text that is built like an error record. */
  public static MessageText message(String format, Object[] args) {
    // Placeholders are filled after Messages.get, so those of the looked-up text are used.
    return new MessageText(ErrorInfo2.format(Messages.get(format), args));
  }

  /** Builder of a message text; the code is accepted for the same chain as error records. */
  public static class MessageText {
    private final String text;

    MessageText(String text) {
      this.text = text;
    }

    public MessageText withCode(int code) {
      // The code is dropped; only the text is kept.
      return this;
    }

    public String build() {
      return text;
    }
  }
}
