package VelviMex;

/**
 * Static helpers that look through an exception's causes.
 */
public class ErrorUtils {
  /** The innermost cause (the exception itself when it has none). */
  public static Throwable getRootCause(Throwable e) {
    Throwable t = e;
    // Stops at a cause that is itself, so a self-referencing exception ends the walk; a null
    // argument gives null.
    while (t != null && t.getCause() != null && t.getCause() != t) {
      t = t.getCause();
    }
    return t;
  }

  /** Whether the error is a driver error marked as retryable (see {@link ErrorChainException#isRetryable()}). */
  public static boolean isRetryable(Throwable e) {
    // False for any other throwable, even one whose cause is retryable.
    return e instanceof ErrorChainException && ((ErrorChainException) e).isRetryable();
  }
}
