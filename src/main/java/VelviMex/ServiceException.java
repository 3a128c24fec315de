package VelviMex;

/**
 * An error answer of the remote service; may ask the caller to wait before retrying.
 */
public class ServiceException extends ErrorChainException {
  private int retryAfter;

  public ServiceException(ErrorInfo2 error) {
    super(error);
  }

  public ServiceException(ErrorInfo2 error, Throwable cause) {
    super(error);
    // Null is never passed to initCause, so that call stays open for later.
    if (cause != null) {
      initCause(cause);
    }
  }

  /** Seconds to wait before retrying; 0 when the service asked for no wait. */
  public int getRetryAfter() {
    return retryAfter;
  }

  public void setRetryAfter(int seconds) {
    // No range check; a negative value is stored as given.
    this.retryAfter = seconds;
  }
}
