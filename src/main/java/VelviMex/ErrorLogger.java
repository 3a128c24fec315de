package VelviMex;

/**
 * Logs errors that are handled and not passed on.
 */
public class ErrorLogger {
  /** Writes the error's class and message to the connection's log at level 1. */
  public static void logError(DataConnection connection, Throwable e) {
    // With no connection the error is not logged.
    if (connection != null) {
      connection.log(1, LogCategory.ERRORS, "{0}", StringUtils.formatException(e));
    }
  }
}
