package VelviMex;

import java.io.UnsupportedEncodingException;

/**
 * Reads the fields of an SSH message (RFC 4251 section 5): byte, boolean, uint32 and string, the
 * string being a uint32 length followed by that many bytes.
 */
class SshDataReader
{
  /**
   * Reads go past no bounds check of their own. Reading beyond the end throws
   * ArrayIndexOutOfBoundsException.
   */
  private final byte[] data;
  private int pos = 0;

  public SshDataReader(byte[] data)
  {
    this.data = data;
  }

  public byte readByte()
  {
    return this.data[this.pos++];
  }

  public boolean readBoolean()
  {
    return readByte() != 0;
  }

  public int readInt()
  {
    // The masks stop sign extension. For example, bytes 00 00 01 00 read as 256, and FF FF FF FF
    // reads as -1.
    int v = ((this.data[this.pos] & 0xFF) << 24) | ((this.data[this.pos + 1] & 0xFF) << 16)
      | ((this.data[this.pos + 2] & 0xFF) << 8) | (this.data[this.pos + 3] & 0xFF);
    this.pos += 4;
    return v;
  }

  public byte[] readBytes()
  {
    int len = readInt();
    byte[] out = new byte[len];
    System.arraycopy(this.data, this.pos, out, 0, len);
    this.pos += len;
    return out;
  }

  public String readString()
  {
    return readString("UTF-8");
  }

  public String readString(String charset)
  {
    try {
      return new String(readBytes(), charset);
    } catch (UnsupportedEncodingException e) {
      throw new InvalidArgumentException(e);
    }
  }

  public void skipString()
  {
    // Moves past the string's length and bytes without copying them.
    int len = readInt();
    this.pos += len;
  }
}
