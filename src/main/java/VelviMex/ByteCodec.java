package VelviMex;

import java.util.Arrays;

/**
 * Flat (not DER) reader and writer of a {@link RecordHeader}: bytes, and ints of four bytes, most
 * significant first.
 */
class ByteCodec
{
  private final EncodingBuffer out;
  private final byte[] data;
  private final int start;
  private final int end;
  /**
   * pos runs from start to end, all absolute indexes into data.
   */
  private int pos;

  /** A writer. */
  public ByteCodec()
  {
    out = new EncodingBuffer();
    data = EmptyBytes.EMPTY;
    // A writer has no data, so any read on it fails at once.
    start = end = pos = 0;
  }

  /** A reader of len bytes of data from off. */
  public ByteCodec(byte[] data, int off, int len)
  {
    out = null;
    this.data = data;
    start = pos = off;
    end = off + len;
  }

  private void need(int n)
  {
    // Negative counts are rejected too, so readBytes(-1) cannot move pos backward.
    if (n < 0 || pos + n > end) throw new InvalidArgumentException(222, "Unexpected end of record data.");
  }

  public byte readByte()
  {
    need(1);
    return data[pos++];
  }

  public int readInt()
  {
    need(4);
    // Most significant byte first: 01 02 03 04 gives 0x01020304; the masks stop sign extension.
    int v = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
    pos += 4;
    return v;
  }

  public byte[] readBytes(int n)
  {
    need(n);
    pos += n;
    // pos is advanced first, so the copy is taken from pos - n.
    return Arrays.copyOfRange(data, pos - n, pos);
  }

  public int remaining()
  {
    return end - pos;
  }

  /** How many bytes were read. */
  public int position()
  {
    return pos - start;
  }

  public void writeByte(int b)
  {
    out.appendByte((byte)b);
  }

  public void putByte(byte b)
  {
    out.appendByte(b);
  }

  public void writeInt(int v)
  {
    // Top byte first, the order readInt expects.
    out.write(new byte[] { (byte)(v >>> 24), (byte)(v >>> 16), (byte)(v >>> 8), (byte)v });
  }

  public void writeBytes(byte[] b)
  {
    out.write(b);
  }

  public byte[] toByteArray()
  {
    return out.toByteArray();
  }
}
