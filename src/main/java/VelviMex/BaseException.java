package VelviMex;

/**
 * The checked driver exception: an error code (text) and a message, with an optional cause.
 */
public class BaseException extends Exception {
  /**
   * A text code kept apart from the message. It is null when the exception is made from a message
   * alone.
   */
  private final String code;

  public BaseException(String message) {
    this(null, message);
  }

  public BaseException(String code, String message) {
    super(message);
    this.code = code;
  }

  public BaseException(String code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  /** The code this exception was raised with; may be null or empty. */
  public String getCode() {
    return code;
  }
}
