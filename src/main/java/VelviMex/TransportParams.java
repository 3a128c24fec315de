package VelviMex;

/**
 * The peer's QUIC transport parameters that limit what this side sends (RFC 9000, 18.2):
 * initial_max_data and the initial_max_stream_data limits, as the peer names them (bidi local
 * for streams the peer opened, bidi remote for streams this side opened, uni for this side's
 * unidirectional streams).
 */
public class TransportParams
{
  public long maxData;
  public long bidiLocalWindow;
  public long bidiRemoteWindow;
  public long uniWindow;
}
