package VelviMex;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A byte stream for MySQL protocol packets. Multi-byte integers are written little-endian, as
 * the wire format lays them out.
 */
abstract class PacketOutput extends BaseOutputStream
{
  public void writeByte(int value) throws IOException
  {
    write(value);
  }

  public void writeShort(int value) throws IOException
  {
    // Low byte first: writeShort(0x1234) writes 0x34, then 0x12.
    writeByte(value);
    // write(int) keeps only the low eight bits, so no masking is needed.
    writeByte(value >>> 8);
  }

  /** Three bytes, as used by length-encoded integers and packet headers. */
  public void writeMedium(int value) throws IOException
  {
    writeShort(value);
    // Bits above the 24th are dropped.
    writeByte(value >>> 16);
  }

  public void writeInt(int value) throws IOException
  {
    writeShort(value);
    writeShort(value >>> 16);
  }

  public void writeLong(long value) throws IOException
  {
    writeInt((int) value);
    // Low four bytes first, then high four, matching the little-endian order.
    writeInt((int) (value >>> 32));
  }

  public void writeBytes(byte[] data) throws IOException
  {
    write(data, 0, data.length);
  }

  /** The string's bytes in the charset, with no length or terminator. */
  public void writeString(String value, Charset charset) throws IOException
  {
    writeBytes(encode(value, charset));
  }

  /** The string's bytes in the charset; null for a null string. */
  public static byte[] encode(String value, Charset charset)
  {
    // Null is passed through as null rather than encoded.
    if (value == null)
      return null;
    return value.getBytes(charset);
  }
}
