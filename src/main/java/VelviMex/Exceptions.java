package VelviMex;

/**
 * Turns lower-level exceptions into the core layer's {@link CoreException}.
 */
public class Exceptions {
  /** A core exception with the schema error's message and the error as cause. */
  public static CoreException wrap(SchemaException e) {
    // The schema error stays as the cause, so its own stack trace is kept.
    return new CoreException(e.getMessage(), e);
  }
}
