package VelviMex;

/**
 * The connection-level state that QUIC streams share: which side this is, whether it is
 * connected, the per-stream windows and the connection's send credit (the peer's MAX_DATA less
 * the stream data sent).
 */
public class QuicConnection
{
  private final QuicConfig config;
  private final boolean client;
  /**
   * Fixed at construction; nothing here changes the per-stream windows.
   */
  private final long initialSendWindow;
  private final long initialReceiveWindow;
  private boolean connected = false;
  /**
   * Total stream data charged; charge() adds to it, and negative amounts give credit back.
   */
  private long dataSent = 0L;

  /**
   * @param initialSendWindow the most this side sends on one stream before the peer's limit
   *        applies as well
   * @param initialReceiveWindow the most this side takes in on one stream
   */
  public QuicConnection(QuicConfig config, boolean client, long initialSendWindow, long initialReceiveWindow)
  {
    this.config = config;
    this.client = client;
    this.initialSendWindow = initialSendWindow;
    this.initialReceiveWindow = initialReceiveWindow;
  }

  public QuicConfig getConfig()
  {
    return config;
  }

  public boolean isClient()
  {
    return client;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public void setConnected(boolean connected)
  {
    this.connected = connected;
  }

  public long getInitialSendWindow()
  {
    return initialSendWindow;
  }

  public long getInitialReceiveWindow()
  {
    return initialReceiveWindow;
  }

  /** The bytes of stream data the peer still allows on the connection. */
  public long getConnectionWindow()
  {
    // maxData is read on each call, so a raised MAX_DATA shows up at once. Clamped at 0: with
    // maxData 1000 and 1200 charged, the window is 0, not -200.
    return Math.max(config.getTransportParams().maxData - dataSent, 0L);
  }

  /** The connection credit left for new data; a write that finds none marks its stream blocked. */
  public long getAvailableConnectionWindow()
  {
    return getConnectionWindow();
  }

  /** Charges (or, negative, returns) connection credit for stream data sent. */
  void charge(long bytes)
  {
    dataSent += bytes;
  }

  /** A stream that was blocked can take data again. */
  public void onStreamUnblocked(long streamId)
  {
    log("Stream unblocked: stream id: " + streamId);
  }

  public void log(String message)
  {
    // Logged at DEBUG through System.Logger, under this class's name.
    System.getLogger(QuicConnection.class.getName()).log(System.Logger.Level.DEBUG, message);
  }
}
