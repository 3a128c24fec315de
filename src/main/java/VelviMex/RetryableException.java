package VelviMex;

/**
 * An error after which the operation is to be run again; carries how often it has been retried.
 */
public class RetryableException extends ServiceException {
  /**
   * Starts at 0; neither constructor sets it, only setRetryCount does.
   */
  private int retryCount;

  public RetryableException(ErrorInfo2 error) {
    super(error);
  }

  public RetryableException(ErrorInfo2 error, Throwable cause) {
    super(error, cause);
  }

  public int getRetryCount() {
    return retryCount;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }
}
