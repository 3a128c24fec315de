package VelviMex;

/**
 * Checked exception of the core (schema and SQL) layer.
 */
public class CoreException extends Exception {
  /**
   * Built without a message, getMessage returns null.
   */
  public CoreException() {
  }

  public CoreException(String message) {
    super(message);
  }

  public CoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
