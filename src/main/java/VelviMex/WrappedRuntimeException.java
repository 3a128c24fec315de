package VelviMex;

/**
 * Carries a component error through methods that declare no exceptions.
 */
public class WrappedRuntimeException extends RuntimeException {
  public WrappedRuntimeException(Throwable cause) {
    // Takes the cause's message as its own; a null cause leaves the message null.
    super(cause == null ? null : cause.getMessage(), cause);
  }
}
