package VelviMex;

/**
 * A required argument was null; the message names the parameter.
 */
public class NullArgumentException extends IllegalArgumentException {
  public NullArgumentException(String paramName) {
    // For example, "name" gives the message "name must not be null".
    super(paramName + " must not be null");
  }
}
