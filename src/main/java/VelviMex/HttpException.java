package VelviMex;

/**
 * Unchecked wrapper of an HTTP or TLS component error.
 */
public class HttpException extends WrappedRuntimeException {
  /**
   * Being a WrappedRuntimeException, it is also caught by handlers of that type.
   */
  public HttpException(Throwable cause) {
    super(cause);
  }
}
