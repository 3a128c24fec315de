package VelviMex;

import java.io.IOException;

/**
 * A server answer that breaks the expected protocol.
 */
public class ProtocolError extends IOException {
  /**
   * No message, so getMessage() returns null.
   */
  public ProtocolError() {
  }

  public ProtocolError(String message) {
    super(message);
  }
}
