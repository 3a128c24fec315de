package VelviMex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An exception carrying a chain of errors; the most recent error is the last one added.
 *
 * @see ErrorInfo2
 */
public class ErrorChainException extends ProtocolException {
  private ArrayList<ErrorInfo2> errors = new ArrayList<ErrorInfo2>();
  private String customMessage = null;
  private transient ErrorCategory details = null;
  private boolean retryable = true;

  private boolean reported = false;

  public ErrorChainException(ErrorInfo2 error) {
    // The chain is never empty, since every constructor adds the first error, so getLastError is
    // always safe to call.
    super("" + error.getCode(), error.getMessage());
    errors.add(error);
  }

  private ErrorChainException(ErrorInfo2 error, Throwable e) {
    super("" + error.getCode(), error.getMessage(), e);
    errors.add(error);
  }

  /**
   * see {@link #getMessage()}
   */
  private String resolveMessage() {
    // Falls back to the latest error's message when the override is null or empty.
    return StringUtils.isNullOrEmpty(customMessage)
        ? getLastError().getMessage()
        : customMessage;
  }

  /**
   * The current message for this exception. Either the latest error added to the chain, or an
   * override.
   */
  @Override
  public String getMessage() {
    return resolveMessage();
  }

  /**
   * The error code of this exception. Returns the first non-zero specific code, starting from the
   * most recent error, or else the code of the last error.
   *
   * @return the basic error code for this exception.
   */
  public int getErrorCode() {
    int lastCode = -1;
    // Scans from newest to oldest; with specific codes 0, 7, 0 in insertion order, the result is
    // 7.
    for (int i = errors.size() - 1; i >= 0; --i) {
      lastCode = errors.get(i).getSpecificCode();
      if (lastCode != 0) {
        return lastCode;
      }
    }

    // Reached only when every specific code is 0, in which case the basic code of the newest error
    // is used.
    return getLastError().getCode();
  }

  public ErrorCategory getDetails() {
    return details;
  }

  /**
   * Set details onto this Exception.
   *
   * @param details
   * @return this
   */
  public ErrorChainException setDetails(ErrorCategory details) {
    this.details = details;
    return this;
  }

  /**
   * Can this exception be retried. This is intended to be a hint only. The caller may use this to
   * add retry behavior, or to determine what next to report.
   */
  public boolean isRetryable() {
    return retryable;
  }

  /**
   * Marks whether this error has already been reported.
   */
  public void setReported(boolean reported) {
    this.reported = reported;
  }

  public boolean isReported() {
    return reported;
  }

  /**
   * Set whether or not this error can be retried. This is not active behavior, but only a hint.
   *
   * @param retry
   * @return this exception
   * @see #isRetryable()
   */
  public ErrorChainException setRetryable(boolean retry) {
    this.retryable = retry;
    return this;
  }

  /**
   * Scans the error chain backwards, starting from the most recent error, for the value of a key.
   *
   * @param key
   * @return a value if found, null otherwise.
   */
  public String findValue(String key) {
    for (int i = errors.size() - 1; i >= 0; --i) {
      String value = errors.get(i).getValue(key);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /** Iterate over the errors in reverse. */
  public Iterable<ErrorInfo2> errorsInReverse() {
    // A fresh reverse cursor is made on each iteration, so the result can be looped over more than
    // once.
    return new ReverseIterable<ErrorInfo2>(errors);
  }

  public void writeTo(ErrorVisitor v) throws Exception {
    v.visitMessage(resolveMessage());
    for (ErrorInfo2 e : errorsInReverse()) {
      v.visitError(
          e.getKind().toString(),
          e.getCode(),
          e.getMessage(),
          e.getSource(),
          e.getContext());
    }
  }

  public ErrorInfo2 getLastError() {
    return errors.get(errors.size() - 1);
  }

  /**
   * Appends info to the error chain of the given exception.
   *
   * @param e
   * @param info
   * @return the same exception passed in as e with info added to the error chain.
   */
  public static ErrorChainException append(ErrorChainException e, ErrorInfo2 info) {
    // Changes the passed exception in place, so any other holder of it sees the added error.
    e.errors.add(info);
    return e;
  }

  public static ErrorChainException wrap(Throwable e, ErrorInfo2 info) {
    // An exception that is already a chain just gets the info appended, and its existing details
    // are kept.
    if (e instanceof ErrorChainException) {
      return append((ErrorChainException) e, info);
    }

    ErrorChainException chain = new ErrorChainException(info, e);

    // Details are set only for the four known error types; any other cause leaves them null.
    if (e instanceof TimeoutError) {
      chain.setDetails(new ErrorCategory.Timeout());
    } else if (e instanceof ConnectionError) {
      chain.setDetails(new ErrorCategory.Connection());
    } else if (e instanceof ProtocolError) {
      chain.setDetails(new ErrorCategory.Protocol());
    } else if (e instanceof ServerError) {
      ServerError se = (ServerError) e;

      ErrorCategory.Server details = new ErrorCategory.Server();
      details.serverState = se.getServerState();
      details.serverCode = se.getServerCode();
      details.serverDetail = se.getServerDetail();

      chain.setDetails(details);
    }

    return chain;
  }

  /**
   * Convenience wrapper for {@link #wrap(Throwable, ErrorInfo2)}.
   *
   * @param e
   * @param b
   * @return The exception wrapping e with builder.
   */
  public static ErrorChainException wrap(Throwable e, ErrorInfo2.ErrorMessageBuilder b) {
    return wrap(e, b.build());
  }

  /**
   * Logs the whole error chain at level 1 if the logger accepts that level for the context.
   *
   * @param logger to report this exception to.
   */
  public void report(DiagnosticLogger logger, ErrorContext context) {
    // A null logger, or level 1 not enabled for this context, means nothing is logged.
    if (logger == null || !logger.isLoggable(1, context)) {
      return;
    }

    logger.logFormatted(1, context, format(false));
  }

  /** Formats either the entire chain, or just the last error. */
  public String format(boolean onlyLast) {
    StringBuilder sb = new StringBuilder();

    if (onlyLast) {
      getLastError().appendTo(sb, false); // just the last message please
    } else {
      // Output in reverse, because the most recent error is most important.
      for (int i = errors.size() - 1; i >= 0; i--) {
        // do not add new line to first as this is appended to with the errors
        if (i < errors.size() - 1) {
          sb.append("\r\n");
        }
        errors.get(i).appendTo(sb, true);
      }
    }

    return sb.toString();
  }

  /** Formats only the last error. */
  @Override
  public String toString() {
    return format(true);
  }

  /**
   * This object is both iterable and iterator; iterator() returns a new copy so that each loop
   * starts again at the end.
   */
  static class ReverseIterable<T> implements Iterable<T>, Iterator<T> {
    private final List<T> items;
    private int index;

    public ReverseIterable(List<T> items) {
      this.items = items;
      // Starts at the last element; an empty list gives -1, so hasNext is false from the start.
      this.index = items.size() - 1;
    }

    @Override
    public Iterator<T> iterator() {
      return newIterator();
    }

    @Override
    public boolean hasNext() {
      return index >= 0;
    }

    @Override
    public T next() {
      T item = items.get(index);
      --index;
      return item;
    }

    private ReverseIterable<T> newIterator() {
      return new ReverseIterable<T>(items);
    }
  }
}
