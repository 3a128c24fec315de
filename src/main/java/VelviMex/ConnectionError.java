package VelviMex;

import java.io.IOException;

/**
 * The connection to a server could not be made or was lost.
 */
public class ConnectionError extends IOException {
  public ConnectionError() {
  }

  public ConnectionError(String message) {
    // An IOException, so code that catches IOException also catches it.
    super(message);
  }
}
