package VelviMex;

/**
 * QUIC STOP_SENDING frame (type 0x05): the receiver asks the peer to stop sending on the stream;
 * stream id and application error code, as variable-length integers.
 */
public class StopSendingFrame extends QuicFrame
{
  public long streamId;
  public long errorCode;

  /**
   * Used when reading; readFrom fills the fields.
   */
  StopSendingFrame()
  {
    this.type = 0x05;
  }

  public StopSendingFrame(long streamId, long errorCode)
  {
    this.type = 0x05;
    this.streamId = streamId;
    this.errorCode = errorCode;
  }

  @Override
  public void readFrom(QuicBuffer reader)
  {
    // The frame type is expected to be consumed already; only writeTo emits it.
    streamId = reader.readVarInt();
    errorCode = reader.readVarInt();
  }

  @Override
  public void writeTo(QuicBuffer writer)
  {
    writer.writeVarInt(0x05);
    writer.writeVarInt(streamId);
    writer.writeVarInt(errorCode);
  }

  @Override
  public String toString()
  {
    return "STOP_SENDING: (StreamID: " + streamId + ", ErrorCode: " + errorCode + ")";
  }
}
