package VelviMex;

/**
 * The error record under the name some callers use; see {@link ErrorInfo2}.
 */
public class ErrorDetails extends ErrorInfo2 {
  public ErrorDetails(String message) {
    // Without a code the record's code stays 0.
    super(message);
  }

  public ErrorDetails(int code, String message) {
    super(code, message);
  }
}
