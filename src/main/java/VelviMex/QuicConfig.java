package VelviMex;

/**
 * Settings of a {@link QuicConnection}.
 */
public class QuicConfig
{
  private final TransportParams transportParams = new TransportParams();

  public TransportParams getTransportParams()
  {
    // The same instance every time, so a change to it is seen by every connection that shares this
    // config.
    return transportParams;
  }
}
