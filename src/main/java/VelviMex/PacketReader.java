/*
 * Reads a MySQL packet payload through a cursor over a slice of a byte array; every integer read
 * goes through readByte and every string read checks the slice's end, so a read never passes end.
 */
package VelviMex;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads a MySQL packet payload. Integers are little-endian and unsigned; reading past the end
 * throws EOFException.
 */
class PacketReader
{
  private final byte[] data;
  private int pos;
  private final int end;

  public PacketReader(byte[] data, int off, int len)
  {
    this.data = data;
    this.pos = off;
    // end is exclusive: bytes off to off+len-1 belong to the payload.
    this.end = off + len;
  }

  public boolean hasRemaining()
  {
    return pos < end;
  }

  public int readByte() throws IOException
  {
    if (pos >= end)
      throw new EOFException();
    return data[pos++] & 0xff;
  }

  public int readShort() throws IOException
  {
    // Java evaluates left to right, so the first byte is the low one: bytes 0x34 0x12 give 0x1234.
    return readByte() | (readByte() << 8);
  }

  public int readMedium() throws IOException
  {
    return readShort() | (readByte() << 16);
  }

  public long readLong() throws IOException
  {
    // The long cast keeps bit 31 from turning negative before the halves are joined.
    long low = (readShort() | ((long) readShort() << 16));
    long high = (readShort() | ((long) readShort() << 16));
    return low | (high << 32);
  }

  /** The next length bytes decoded in the charset. */
  public String readString(int length, Charset charset) throws IOException
  {
    if (length > end - pos)
      throw new EOFException();
    String value = decode(data, pos, length, charset);
    pos += length;
    return value;
  }

  public static String decode(byte[] data, int off, int len, Charset charset)
  {
    return new String(data, off, len, charset);
  }
}
