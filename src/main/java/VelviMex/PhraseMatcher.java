package VelviMex;

/**
 * The error-message matcher under the name some callers use; see {@link ErrorMessageMatcher}.
 */
public class PhraseMatcher extends ErrorMessageMatcher {
  /**
   * Takes the patterns unchanged and hands them to ErrorMessageMatcher.
   */
  public PhraseMatcher(String[][] patterns) {
    super(patterns);
  }
}
