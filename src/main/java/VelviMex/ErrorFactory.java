package VelviMex;

/**
 * Makes the exceptions of the service layer: service errors, retries and throttles.
 */
public class ErrorFactory {
  /** A service error carrying the record. */
  public static ServiceException create(ErrorInfo2 error) {
    return new ServiceException(error);
  }

  public static ProtocolException create(String code, String format, Object[] args) {
    return ProtocolErrors.create(code, format, args);
  }

  /** An error of the category whose cause is the given exception. */
  public static ErrorChainException create(ErrorCategory category, Exception cause, String format, Object[] args) {
    return ExceptionFactory.wrap(cause, new ErrorInfo2.ErrorMessageBuilder().category(category).message(format, args).build());
  }

  /** An error with the text, chained onto the cause. */
  public static ErrorChainException create(String text, BaseException cause) {
    return ExceptionFactory.wrap(text, cause);
  }

  /** The error of a request that can not be split any smaller; a retry helps only when retryable. */
  public static BaseException create(boolean retryable) {
    ErrorInfo2 error = new ErrorInfo2("The request can not be split into smaller requests.");
    // Only a retryable error becomes a RetryableException; otherwise ExceptionFactory makes it.
    return retryable ? new RetryableException(error) : ExceptionFactory.create(error);
  }

  public static RetryableException createRetry(ErrorInfo2 error) {
    return new RetryableException(error);
  }

  /** A retryable error whose wait comes from the rule (rounded up to whole seconds). */
  public static RetryableException createRetry(ErrorInfo2 error, RetryRule rule) {
    RetryableException e = new RetryableException(error);
    if (rule != null && rule.getWaitTime() > 0) {
      // The wait is rounded up to whole seconds: 1500 gives 2, 1000 gives 1, 1 gives 1; a wait of
      // 0 or less sets no retry time.
      e.setRetryAfter((rule.getWaitTime() + 999) / 1000);
    }
    return e;
  }

  /** A throttle error: retried after a wait, 1 second unless {@link #setRetryAfter} says more. */
  public static ServiceException createThrottle(ErrorInfo2 error) {
    ServiceException e = new ServiceException(error);
    // One second unless a later setRetryAfter replaces it.
    e.setRetryAfter(1);
    return e;
  }

  /** Sets the wait before a retry, on service errors (others have no wait to set). */
  public static void setRetryAfter(BaseException e, int seconds) {
    // For other exceptions the call does nothing.
    if (e instanceof ServiceException) {
      ((ServiceException) e).setRetryAfter(seconds);
    }
  }

  /** The error with the given message chained onto it. */
  public static ErrorChainException withMessage(String message, BaseException e) {
    return ExceptionFactory.wrap(message, e);
  }

  public static ErrorChainException wrap(Throwable e) {
    return ExceptionFactory.wrap(e);
  }
}
