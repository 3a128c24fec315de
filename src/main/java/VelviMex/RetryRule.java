package VelviMex;

/**
 * A rule that makes an error response retryable: the value found at a response path, how it is
 * matched, how often to retry and how long to wait.
 */
public class RetryRule {
  private String path;
  private String value;
  private String match;
  private String statusKey;
  private int maxRetries = -1;
  private int waitTime = -1;

  public void setPath(String path) {
    this.path = path;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /** -1 when not set. */
  public void setMaxRetries(int maxRetries) {
    this.maxRetries = maxRetries;
  }

  public int getMaxRetries() {
    return maxRetries;
  }

  /** Milliseconds to wait before the retry; -1 when not set. */
  public void setWaitTime(int waitTime) {
    this.waitTime = waitTime;
  }

  public int getWaitTime() {
    return waitTime;
  }

  /** The response key whose value gives the wait time in seconds. */
  public void setStatusKey(String statusKey) {
    this.statusKey = statusKey;
  }

  /**
   * How the rule's value is compared with the response value: "contains", "regex", or, when empty
   * or anything else, equality; case is ignored except by "regex".
   */
  public void setMatch(String match) {
    this.match = match;
  }

  /** The response path this rule watches. */
  public String buildKey() {
    // The key is the path itself; null when no path was set.
    return path;
  }

  /** The status key (see {@link #setStatusKey(String)}), or null. */
  public String getKey() {
    return statusKey;
  }

  public boolean matches(String responseValue) {
    // A missing response value or a missing rule value never matches.
    if (responseValue == null || value == null) {
      return false;
    }
    if ("contains".equalsIgnoreCase(match)) {
      return StringUtils.contains(responseValue, value, true);
    }
    if ("regex".equalsIgnoreCase(match)) {
      // String.matches needs the pattern to match the whole response value, not a part of it, and
      // case counts.
      return responseValue.matches(value);
    }
    // Any other match mode, null included, compares for equality without regard to case.
    return responseValue.equalsIgnoreCase(value);
  }
}
