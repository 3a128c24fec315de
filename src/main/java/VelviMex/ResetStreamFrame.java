package VelviMex;

/**
 * QUIC RESET_STREAM frame (type 0x04): the sender abandons its side of the stream; stream id,
 * application error code and the final size, as variable-length integers.
 */
public class ResetStreamFrame extends QuicFrame
{
  public long streamId;
  public long errorCode;
  /**
   * Total bytes sent on the stream before the reset.
   */
  public long finalSize;

  /**
   * Used for reading: readFrom fills the fields.
   */
  ResetStreamFrame()
  {
    this.type = 0x04;
  }

  public ResetStreamFrame(long streamId, long errorCode, long finalSize)
  {
    this.type = 0x04;
    this.streamId = streamId;
    this.errorCode = errorCode;
    this.finalSize = finalSize;
  }

  @Override
  public void readFrom(QuicBuffer reader)
  {
    // The type must have been read already, since only the three fields follow it.
    streamId = reader.readVarInt();
    errorCode = reader.readVarInt();
    finalSize = reader.readVarInt();
  }

  @Override
  public void writeTo(QuicBuffer writer)
  {
    // The type goes first, so the reader can pick the frame class. 0x04 fits in a one-byte varint.
    writer.writeVarInt(0x04);
    writer.writeVarInt(streamId);
    writer.writeVarInt(errorCode);
    writer.writeVarInt(finalSize);
  }

  @Override
  public String toString()
  {
    return "RESET_STREAM: (StreamID: " + streamId + ", ErrorCode: " + errorCode + ", FinalSize: " + finalSize + ")";
  }
}
