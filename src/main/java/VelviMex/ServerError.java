package VelviMex;

import java.io.IOException;

/**
 * An error reported by the server, with its state, code and detail text.
 */
public class ServerError extends IOException {
  private final String serverState;
  private final int serverCode;
  private final String serverDetail;

  public ServerError(String serverState, int serverCode, String serverDetail) {
    // The detail is also the exception message, so getMessage returns the same text.
    super(serverDetail);
    this.serverState = serverState;
    this.serverCode = serverCode;
    this.serverDetail = serverDetail;
  }

  public String getServerState() {
    return serverState;
  }

  public int getServerCode() {
    return serverCode;
  }

  public String getServerDetail() {
    return serverDetail;
  }
}
