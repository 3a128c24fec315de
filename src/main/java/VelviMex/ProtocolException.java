package VelviMex;

/**
 * Exception raised by the driver's operation layer; the code names the source or kind of the error.
 */
public class ProtocolException extends BaseException {
  public ProtocolException(String code, String message) {
    super(code, message);
  }

  /**
   * Keeps the underlying failure as the cause.
   */
  public ProtocolException(String code, String message, Throwable cause) {
    super(code, message, cause);
  }
}
