package VelviMex;

/**
 * Finds known phrases in error messages. Each pattern is a list of phrases that must all occur, in
 * order, with any text between them; case is ignored.
 */
public class ErrorMessageMatcher {
  private final String[][] patterns;

  public ErrorMessageMatcher(String[][] patterns) {
    this.patterns = patterns;
  }

  /** Which patterns the message matches. */
  public PatternMatch match(String message) {
    // One entry per pattern, in pattern order; all stay false for a null message.
    boolean[] matched = new boolean[patterns.length];
    if (message != null) {
      String text = message.toLowerCase();
      for (int i = 0; i < patterns.length; i++) {
        matched[i] = matches(text, patterns[i]);
      }
    }
    return new PatternMatch(matched);
  }

  /** Same as {@link #match(String)}. */
  public PatternMatch find(String message) {
    return match(message);
  }

  private static boolean matches(String text, String[] phrases) {
    int from = 0;
    for (String phrase : phrases) {
      // The search starts after the end of the previous phrase's match, so phrases can't overlap:
      // ["ab", "b"] fails on "ab".
      int i = text.indexOf(phrase.toLowerCase(), from);
      if (i < 0) {
        return false;
      }
      from = i + phrase.length();
    }
    // A pattern with no phrases matches every non-null message.
    return true;
  }
}
