package VelviMex;

/**
 * Unchecked error of a component or engine, with a numeric error code (0 when none is given).
 */
public class EngineException extends RuntimeException {
  private final int code;

  public EngineException(String message) {
    // Code 0 means no code, and describe then leaves off the bracketed prefix.
    this(0, message);
  }

  public EngineException(int code, String message) {
    super(message);
    this.code = code;
  }

  public EngineException(Throwable cause) {
    // A null cause gives a null message.
    this(cause, 0, cause == null ? null : cause.getMessage());
  }

  public EngineException(Throwable cause, int code, String message) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public int getErrorCode() {
    return code;
  }

  /**
   * Text of an error for a user message: the message, with the code in front when there is one.
   */
  public static String describe(Throwable t) {
    if (t == null) {
      return "";
    }
    String message = t.getMessage();
    if (message == null || message.length() == 0) {
      // An empty or missing message falls back to the simple class name.
      message = t.getClass().getSimpleName();
    }
    // With code 101 and message "x" this gives "[101] x".
    if (t instanceof EngineException && ((EngineException) t).getCode() != 0) {
      return "[" + ((EngineException) t).getCode() + "] " + message;
    }
    return message;
  }
}
