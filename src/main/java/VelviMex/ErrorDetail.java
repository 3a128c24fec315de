package VelviMex;

/**
 * The error record under the name some callers use; see {@link ErrorInfo2}.
 */
public class ErrorDetail extends ErrorInfo2 {
  public ErrorDetail(String message) {
    // Without a code the record's code stays 0.
    super(message);
  }

  public ErrorDetail(int code, String message) {
    super(code, message);
  }
}
