package VelviMex;

/**
 * A growing in-memory buffer that one packet's payload is built in.
 */
class PacketBuilder extends PacketOutput
{
  private byte[] buffer = new byte[64];
  private int count = 0;

  public PacketBuilder()
  {
  }

  @Override
  public void write(byte[] data, int off, int len)
  {
    if (count + len > buffer.length)
    {
      // Grows to double or to the exact need, whichever is larger: 64 bytes holding 60, plus 10,
      // gives 128; 200 written into an empty 64 gives 200.
      byte[] newArray = new byte[Math.max(buffer.length * 2, count + len)];
      System.arraycopy(buffer, 0, newArray, 0, count);
      buffer = newArray;
    }
    System.arraycopy(data, off, buffer, count, len);
    count += len;
  }

  /** A copy of the bytes written since the last reset. */
  @Override
  public byte[] toByteArray()
  {
    byte[] data = new byte[count];
    System.arraycopy(buffer, 0, data, 0, count);
    return data;
  }

  /** Empties the buffer, keeping its capacity. */
  public void reset()
  {
    // The old bytes stay in the array until later writes cover them.
    count = 0;
  }
}
