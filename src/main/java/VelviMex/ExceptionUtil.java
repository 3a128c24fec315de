package VelviMex;

/**
 * Static exception helpers.
 */
public class ExceptionUtil {
  /** The message of the exception, or its class name when it has none. */
  public static String getMessage(Exception e) {
    // Uses the same text rule as the records that ExceptionFactory builds.
    return ErrorInfo2.messageOf(e);
  }
}
