package VelviMex;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Makes the driver's exceptions from error records, and tells kinds of failure apart.
 */
public class ExceptionFactory {
  /** Value key set by {@link #markRetryable(ErrorInfo2)}. */
  static final String RETRYABLE = "retryable";

  public static ErrorChainException create(ErrorInfo2 error) {
    return new ErrorChainException(error);
  }

  public static ErrorChainException create(ErrorInfo2.ErrorMessageBuilder builder) {
    return create(builder.build());
  }

  public static ErrorChainException create(String message) {
    return create(new ErrorInfo2(message));
  }

  /** A retryable error with the given code whose cause is the failed attempt. */
  public static RetryableException create(int code, Throwable cause) {
    // The message comes from the failed attempt, or its class name when it has none.
    return new RetryableException(new ErrorInfo2(code, ErrorInfo2.messageOf(cause)), cause);
  }

  public static ErrorChainException fromError(ErrorInfo2 error) {
    return create(error);
  }

  public static ErrorChainException wrapMessage(ErrorInfo2 error) {
    return create(error);
  }

  public static ErrorChainException newException(ErrorInfo2 error) {
    return create(error);
  }

  /** An error caused by the user's input: retrying cannot help. */
  public static ErrorChainException fromClientError(ErrorInfo2 error) {
    // setRetryable returns the same exception, so it is marked before it is returned.
    return create(error).setRetryable(false);
  }

  public static ErrorChainException fromException(Throwable e) {
    return wrap(e);
  }

  /** The exception itself when it is already a chain, else a chain with its message as cause. */
  public static ErrorChainException wrap(Throwable e) {
    // An existing chain is returned as it is, with no new record, so wrapping twice adds no layer.
    if (e instanceof ErrorChainException) {
      return (ErrorChainException) e;
    }
    return ErrorChainException.wrap(e, new ErrorInfo2(ErrorInfo2.messageOf(e)));
  }

  public static ErrorChainException wrap(ErrorInfo2 error) {
    return create(error);
  }

  public static ErrorChainException wrap(Throwable e, ErrorInfo2 error) {
    return ErrorChainException.wrap(e, error);
  }

  public static ErrorChainException wrap(Throwable e, ErrorInfo2.ErrorMessageBuilder builder) {
    return ErrorChainException.wrap(e, builder);
  }

  public static ErrorChainException wrap(ErrorInfo2 error, Throwable e) {
    return ErrorChainException.wrap(e, error);
  }

  public static ErrorChainException wrap(String message, Throwable e) {
    return ErrorChainException.wrap(e, new ErrorInfo2(message));
  }

  public static ErrorChainException wrapWith(Throwable e, ErrorInfo2 error) {
    return ErrorChainException.wrap(e, error);
  }

  public static ErrorChainException wrapError(ErrorInfo2 error, Throwable e) {
    return ErrorChainException.wrap(e, error);
  }

  public static RetryableException retry(ErrorInfo2 error) {
    return new RetryableException(error);
  }

  public static RetryableException createRetry(ErrorInfo2 error) {
    return retry(error);
  }

  public static void setRetryCount(RetryableException e, int count) {
    e.setRetryCount(count);
  }

  /** The error record that describes the exception. */
  public static ErrorInfo2 describe(Throwable e) {
    return ErrorInfo2.of(e);
  }

  /** A copy of the record marked as retryable; {@link #toException(ErrorInfo2)} honours the mark. */
  public static ErrorInfo2 markRetryable(ErrorInfo2 error) {
    // The copy carries only message, code and kind, plus the mark; other values of the record are
    // not carried over.
    return copyOf(error).property(RETRYABLE, "true").build();
  }

  public static ErrorChainException toException(ErrorInfo2 error) {
    // Only the exact text "true" counts; any other value, or none, gives a plain chain exception.
    if ("true".equals(error.getValue(RETRYABLE))) {
      return new RetryableException(error);
    }
    return create(error);
  }

  private static ErrorInfo2.ErrorMessageBuilder copyOf(ErrorInfo2 error) {
    ErrorInfo2.ErrorMessageBuilder b = new ErrorInfo2.ErrorMessageBuilder()
        .message(error.getMessage()).code(error.getCode()).category(error.getKind());
    return b;
  }

  /** The connection could not be made or was lost (anywhere in the cause chain). */
  public static boolean isNetworkError(Throwable e) {
    // Walks the cause chain and stops at a cause that is itself.
    for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
      // Both the driver's connection error and the JDK's socket and host failures count.
      if (t instanceof ConnectionError || t instanceof ConnectException || t instanceof UnknownHostException
          || t instanceof NoRouteToHostException
          || (t instanceof SocketException && !(t instanceof SocketTimeoutException))) {
        return true;
      }
      // A chain exception also counts when its details are a connection category, whatever its
      // causes.
      if (t instanceof ErrorChainException && ((ErrorChainException) t).getDetails() instanceof ErrorCategory.Connection) {
        return true;
      }
    }
    return false;
  }

  /** A request timed out (anywhere in the cause chain). */
  public static boolean isTimeoutError(Throwable e) {
    for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
      // Works like isNetworkError, for timeouts: the driver's timeout error, a socket timeout, or
      // details of the timeout category.
      if (t instanceof TimeoutError || t instanceof SocketTimeoutException) {
        return true;
      }
      if (t instanceof ErrorChainException && ((ErrorChainException) t).getDetails() instanceof ErrorCategory.Timeout) {
        return true;
      }
    }
    return false;
  }

  /** The service refused the request for its rate limit: a wait was asked for, HTTP 429, or "Throttled". */
  public static boolean isRateLimitError(Throwable e) {
    for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
      // A retry-after of 0 or less means no wait was asked for, so it is not counted here.
      if (t instanceof ServiceException && ((ServiceException) t).getRetryAfter() > 0) {
        return true;
      }
      if (t instanceof ServerError && ((ServerError) t).getServerCode() == 429) {
        return true;
      }
      String m = t.getMessage();
      // The match is case-sensitive: "throttled" in lower case is not counted.
      if (m != null && m.indexOf("Throttled") >= 0) {
        return true;
      }
    }
    return false;
  }

  /** The transport itself is broken, so no error answer can be written. */
  public static boolean isFatal(Exception e) {
    // Only network failures are fatal; a timeout or rate limit still leaves the transport able to
    // answer.
    return isNetworkError(e);
  }

  public static boolean isRetryable(Exception e) {
    // A plain chain exception marked retryable is not counted here; see ErrorUtils.isRetryable for
    // the mark.
    return e instanceof RetryableException;
  }

  /** The service asked for a wait, after which the same request may succeed. */
  public static boolean isRecoverable(Exception e) {
    // Only rate limits count: the wait that was asked for is what makes a retry succeed.
    return isRateLimitError(e);
  }
}
