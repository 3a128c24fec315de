package VelviMex;

/**
 * Error raised by the support-library components (invalid argument, state or data).
 */
public class InvalidArgumentException extends EngineException {
  public InvalidArgumentException(String message) {
    super(message);
  }

  /**
   * The code is a numeric error code carried with the message.
   */
  public InvalidArgumentException(int code, String message) {
    super(code, message);
  }

  public InvalidArgumentException(Throwable cause) {
    super(cause);
  }

  /**
   * Keeps the cause together with the code and the message.
   */
  public InvalidArgumentException(Throwable cause, int code, String message) {
    super(cause, code, message);
  }
}
