package VelviMex;

/**
 * The driver exception under the name the operation handlers use; see {@link ProtocolException}.
 */
public class OperationException extends ProtocolException {
  /**
   * Extends ProtocolException, so handlers catching that also catch this.
   */
  public OperationException(String code, String message) {
    super(code, message);
  }

  public OperationException(String code, String message, Throwable cause) {
    super(code, message, cause);
  }
}
