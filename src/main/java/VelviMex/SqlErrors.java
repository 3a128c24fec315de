package VelviMex;

/**
 * Errors of SQL evaluation.
 */
public class SqlErrors {
  /**
   * Builds the error through Errors; the caller throws it.
   */
  public static ErrorChainException create(ErrorCategory category, String message) {
    return Errors.create(category, message);
  }
}
