package VelviMex;

import java.io.IOException;

/**
 * A request that did not complete in time.
 */
public class TimeoutError extends IOException {
  /**
   * With no message, getMessage returns null.
   */
  public TimeoutError() {
  }

  public TimeoutError(String message) {
    super(message);
  }
}
