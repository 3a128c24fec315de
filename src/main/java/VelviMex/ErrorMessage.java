package VelviMex;

/**
 * The error record under the name some callers use; see {@link ErrorInfo2}.
 */
public class ErrorMessage extends ErrorInfo2 {
  /**
   * Adds no state to ErrorInfo2; both constructors only pass their arguments on.
   */
  public ErrorMessage(String message) {
    super(message);
  }

  public ErrorMessage(int code, String message) {
    super(code, message);
  }
}
