package VelviMex;

/**
 * QUIC STREAM frame (types 0x08 to 0x0F): the low bits of the type say whether the offset (0x04)
 * and the length (0x02) are present and whether the frame ends the stream (0x01, FIN). A frame
 * at offset 0 is written without the offset.
 */
public class StreamFrame extends QuicFrame
{
  public long streamId;
  public long offset;
  public byte[] data;

  StreamFrame()
  {
    this.type = 0x08;
  }

  public StreamFrame(long streamId, long offset, int length, byte[] data, boolean fin)
  {
    this.streamId = streamId;
    this.offset = offset;
    this.data = length == data.length ? data : java.util.Arrays.copyOf(data, length);
    this.type = 0x08 | 0x02 | (offset != 0 ? 0x04 : 0) | (fin ? 0x01 : 0);
  }

  public boolean isFin()
  {
    return (type & 0x01) != 0;
  }

  public void setFin(boolean fin)
  {
    type = fin ? type | 0x01 : type & ~0x01;
  }

  public boolean hasOffset()
  {
    return (type & 0x04) != 0;
  }

  @Override
  public void readFrom(QuicBuffer reader)
  {
    streamId = reader.readVarInt();
    offset = hasOffset() ? reader.readVarInt() : 0L;
    // Without a length the frame runs to the end of the packet.
    int length = (type & 0x02) != 0 ? (int)reader.readVarInt() : reader.remaining();
    data = reader.readBytes(length);
  }

  @Override
  public void writeTo(QuicBuffer writer)
  {
    writer.writeVarInt(type | 0x02);
    writer.writeVarInt(streamId);
    if (hasOffset()) {
      writer.writeVarInt(offset);
    }
    writer.writeVarInt(data.length);
    writer.writeBytes(data, 0, data.length);
  }

  @Override
  public String toString()
  {
    return "STREAM: (StreamID: " + streamId + ", Offset: " + offset + ", Length: " + data.length + ", Fin: " + isFin() + ")";
  }
}
