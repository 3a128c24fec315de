/*
 * Writes append at length and grow the array when needed, while reads move position toward length,
 * so bytes written can be read back from the same buffer. toByteArray copies only the written
 * bytes.
 */
package VelviMex;

import java.util.Arrays;

/**
 * Bytes of QUIC frames, written at the end and read from the front. Integers are QUIC
 * variable-length integers (RFC 9000, 16): the two top bits of the first byte give the length,
 * 1, 2, 4 or 8 bytes.
 */
public class QuicBuffer
{
  private byte[] data;
  private int length;
  private int position = 0;

  public QuicBuffer()
  {
    this.data = new byte[64];
  }

  /** A buffer to read the given bytes from. */
  public QuicBuffer(byte[] bytes)
  {
    this.data = bytes.clone();
    this.length = bytes.length;
  }

  public boolean hasRemaining()
  {
    return position < length;
  }

  public int remaining()
  {
    return length - position;
  }

  public int readByte()
  {
    if (position >= length) {
      throw new InvalidArgumentException(101, "QUIC frame is truncated.");
    }
    return data[position++] & 0xFF;
  }

  public byte[] readBytes(int count)
  {
    // Rejects a negative count and any read past the written or given bytes; on failure position
    // stays unchanged.
    if (count < 0 || position + count > length) {
      throw new InvalidArgumentException(101, "QUIC frame is truncated.");
    }
    position += count;
    return Arrays.copyOfRange(data, position - count, position);
  }

  public long readVarInt()
  {
    int first = readByte();
    long value = first & 0x3F;
    // The top two bits p of the first byte mean 2^p bytes in all, so n more bytes follow; e.g.
    // 0x7B 0xBD gives 0x3B, then (0x3B<<8)|0xBD = 15293.
    for (int n = (1 << (first >> 6)) - 1; n > 0; n--) {
      value = (value << 8) | readByte();
    }
    return value;
  }

  public void writeByte(int b)
  {
    ensure(1);
    data[length++] = (byte)b;
  }

  public void writeBytes(byte[] b, int off, int len)
  {
    ensure(len);
    System.arraycopy(b, off, data, length, len);
    length += len;
  }

  public void writeVarInt(long value)
  {
    if (value < 0 || value >= (1L << 62)) {
      throw new InvalidArgumentException(101, "Value out of range for a QUIC integer: " + value + ".");
    }
    // Picks the smallest size whose low bits, after the two prefix bits, hold the value; e.g. 300
    // needs 2 bytes, prefix 1.
    int size = value < (1 << 6) ? 1 : value < (1 << 14) ? 2 : value < (1L << 30) ? 4 : 8;
    int prefix = size == 1 ? 0 : size == 2 ? 1 : size == 4 ? 2 : 3;
    for (int i = size - 1; i >= 0; i--)
    {
      // Bytes go out most significant first, and the first one carries the prefix, so 300 becomes
      // 0x41 0x2C.
      int b = (int)(value >>> (8 * i)) & 0xFF;
      writeByte(i == size - 1 ? b | (prefix << 6) : b);
    }
  }

  public byte[] toByteArray()
  {
    return Arrays.copyOf(data, length);
  }

  private void ensure(int more)
  {
    if (length + more > data.length) {
      // Doubling the array keeps repeated single-byte writes from copying it each time.
      data = Arrays.copyOf(data, Math.max(data.length * 2, length + more));
    }
  }
}
