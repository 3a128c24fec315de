package VelviMex;

/**
 * A QUIC frame. {@link #writeTo} writes the type first; {@link #readFrom} reads what follows the
 * type, which {@link #parse} has read and set.
 */
public abstract class QuicFrame
{
  protected int type;

  public int getType()
  {
    return type;
  }

  public abstract void readFrom(QuicBuffer reader);

  public abstract void writeTo(QuicBuffer writer);

  /** Reads the next frame of the kinds a stream uses (STREAM, RESET_STREAM, STOP_SENDING, STREAM_DATA_BLOCKED). */
  public static QuicFrame parse(QuicBuffer reader)
  {
    int type = (int)reader.readVarInt();
    QuicFrame frame;
    // All eight types 0x08 to 0x0F are STREAM frames; the low three bits are flags, kept in type
    // for readFrom.
    if (type >= 0x08 && type <= 0x0F) {
      frame = new StreamFrame();
    } else if (type == 0x04) {
      frame = new ResetStreamFrame();
    } else if (type == 0x05) {
      frame = new StopSendingFrame();
    } else if (type == 0x15) {
      frame = new StreamDataBlockedFrame();
    } else {
      // Any other type throws, including valid connection-level frames.
      throw new InvalidArgumentException(101, "Unknown QUIC frame type: " + type + ".");
    }
    // Set before readFrom so that it can see the type bits.
    frame.type = type;
    frame.readFrom(reader);
    return frame;
  }
}
