package VelviMex;

/**
 * Result of {@link ErrorMessageMatcher#match(String)}: which of its patterns matched.
 */
public class PatternMatch {
  private final boolean[] matched;

  PatternMatch(boolean[] matched) {
    this.matched = matched;
  }

  /** Whether any pattern matched. */
  public boolean found() {
    // No patterns gives false.
    for (boolean m : matched) {
      if (m) {
        return true;
      }
    }
    return false;
  }

  /** Whether the pattern with that 1-based number matched. */
  public boolean hasGroup(int group) {
    // Numbers outside 1 to the pattern count give false instead of throwing.
    return group >= 1 && group <= matched.length && matched[group - 1];
  }
}
