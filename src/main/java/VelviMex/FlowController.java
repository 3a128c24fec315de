package VelviMex;

/**
 * Send credit of one QUIC stream: the lower of this side's send window and the peer's limit for
 * the stream, less the data charged. Charges go to the connection's credit as well.
 */
public class FlowController
{
  private final QuicConnection connection;
  private final long sendLimit;
  private long charged = 0L;

  /**
   * The receive window is the credit this side grants; the stream checks none on receiving.
   */
  public FlowController(QuicConnection connection, long streamId, long sendWindow, long receiveWindow,
    long streamWindow)
  {
    this.connection = connection;
    // For example, send window 1000 and stream window 600 give a limit of 600.
    this.sendLimit = Math.min(sendWindow, streamWindow);
  }

  public long getAvailableWindow()
  {
    // Clamped at 0, so charges past the limit never give negative credit.
    return Math.max(sendLimit - charged, 0L);
  }

  /** Charges data sent, or (negative) returns the credit of data to be sent again. */
  public void adjust(int delta)
  {
    charged += delta;
    // The connection is charged the same delta, including a negative one.
    connection.charge(delta);
  }
}
