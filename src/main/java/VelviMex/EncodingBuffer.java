package VelviMex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable byte buffer. Besides plain appending it can wrap what it holds in a DER tag and
 * length, which is how the ASN.1 elements build their encodings.
 */
public class EncodingBuffer
{
  private byte[] data;
  private int count;
  private boolean definiteLength = true;
  private Charset charset = StandardCharsets.UTF_8;

  public EncodingBuffer()
  {
    this(64);
  }

  public EncodingBuffer(int initialSize)
  {
    // At least 16 bytes, so doubling always grows the array.
    data = new byte[Math.max(initialSize, 16)];
    count = 0;
  }

  private void ensure(int extra)
  {
    if (count + extra > data.length)
    {
      // Grows to double the size, or to exactly enough if that is more. With 64 bytes, 60 held and
      // 100 more to add, it grows to 160.
      data = Arrays.copyOf(data, Math.max(data.length * 2, count + extra));
    }
  }

  //********************************************************************
  //  Appending
  //********************************************************************

  /** Appends the bytes from index {@code from} up to (not including) index {@code to}. */
  public void appendRange(byte[] b, int from, int to)
  {
    // A null array, or an empty or backward range, appends nothing and does not fail.
    if (b == null || to <= from) return;
    ensure(to - from);
    System.arraycopy(b, from, data, count, to - from);
    count += to - from;
  }

  public void append(byte[] b)
  {
    if (b != null) appendRange(b, 0, b.length);
  }

  /** Appends text in the buffer's encoding (UTF-8 unless {@link #setEncoding} changed it). */
  public void append(String text)
  {
    // Null text appends nothing. The charset in force at the time of the call is used.
    if (text != null) append(text.getBytes(charset));
  }

  public void appendByte(byte b)
  {
    ensure(1);
    data[count++] = b;
  }

  public void write(byte[] b)
  {
    append(b);
  }

  /** Writes b[from..to): the third argument is an end index, not a length. */
  public void write(byte[] b, int from, int to)
  {
    appendRange(b, from, to);
  }

  public void writeBytes(byte[] b)
  {
    append(b);
  }

  public void writeRaw(byte[] b)
  {
    append(b);
  }

  public void add(byte[] b)
  {
    append(b);
  }

  //********************************************************************
  //  Replacing and reading
  //********************************************************************

  public void set(byte[] b)
  {
    count = 0;
    append(b);
  }

  /** Replaces the content with {@code count} bytes of b starting at offset. */
  public void setRange(byte[] b, int offset, int length)
  {
    count = 0;
    // Here the third argument is a length, unlike in write.
    appendRange(b, offset, offset + length);
  }

  public void clear()
  {
    count = 0;
  }

  public void shrink(int size)
  {
    // Only shortens: a larger size does nothing, and a negative one empties the buffer.
    if (size < count) count = Math.max(size, 0);
  }

  public int length()
  {
    return count;
  }

  public int size()
  {
    return count;
  }

  /** The backing array itself (its first size() bytes are the content), to write in place. */
  public byte[] array()
  {
    // Not a copy. Growth replaces the array, so a reference taken before appending may no longer
    // be the buffer.
    return data;
  }

  public byte byteAt(int index)
  {
    // Indexes at or past size() fail even where the backing array is larger.
    if (index >= count) throw new ArrayIndexOutOfBoundsException(index);
    return data[index];
  }

  public byte[] copyRange(int from, int to)
  {
    // to is clipped to size().
    return Arrays.copyOfRange(data, from, Math.min(to, count));
  }

  /** The bytes from index to the end. */
  public byte[] slice(int index)
  {
    return copyRange(index, count);
  }

  public byte[] getBytes()
  {
    return Arrays.copyOf(data, count);
  }

  public byte[] getRawBytes()
  {
    return getBytes();
  }

  public byte[] toByteArray()
  {
    return getBytes();
  }

  public byte[] toBytes()
  {
    return getBytes();
  }

  public void setEncoding(String name)
  {
    // "UTF8" in any case maps to "UTF-8". Other names go to Charset.forName, which throws on names
    // it does not know.
    charset = Charset.forName("UTF8".equalsIgnoreCase(name) ? "UTF-8" : name);
  }

  public static boolean rangeEquals(byte[] a, int aOff, byte[] b, int bOff, int length)
  {
    // Both ranges must lie within their arrays.
    return Arrays.equals(a, aOff, aOff + length, b, bOff, bOff + length);
  }

  //********************************************************************
  //  DER
  //********************************************************************

  public void setDefiniteLength(boolean definite)
  {
    definiteLength = definite;
  }

  /** The DER length octets for a content of the given size. */
  static byte[] lengthBytes(int length)
  {
    // Under 128 the length is one byte. Above that it is 0x80 | n, then n big-endian bytes: 300
    // gives 82 01 2C.
    if (length < 0x80) return new byte[] { (byte)length };
    // n is the fewest bytes that hold the length, at most 4.
    int n = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
    byte[] out = new byte[n + 1];
    out[0] = (byte)(0x80 | n);
    for (int i = n; i > 0; i--, length >>>= 8) out[i] = (byte)length;
    return out;
  }

  /**
   * Wraps everything held so far in a tag and length. With indefinite length (see
   * {@link #setDefiniteLength}) the length octet is 0x80.
   */
  public void writeTag(int tag)
  {
    // The content is copied first because the element is rebuilt over the same array.
    byte[] content = getBytes();
    byte[] len = definiteLength ? lengthBytes(content.length) : new byte[] { (byte)0x80 };
    count = 0;
    // Only one tag byte is written; higher bits of tag are dropped.
    appendByte((byte)tag);
    append(len);
    append(content);
    if (!definiteLength)
    {
      // The indefinite form ends with two zero octets.
      appendByte((byte)0);
      appendByte((byte)0);
    }
  }

  public void wrap(int tag)
  {
    writeTag(tag);
  }

  public void wrapWithTag(int tag)
  {
    writeTag(tag);
  }

  /** Appends one complete element: tag, length and the given content. */
  public void writeElement(byte[] content, int tag)
  {
    // Null content is written as empty, so tag 0x05 gives 05 00.
    if (content == null) content = new byte[0];
    appendByte((byte)tag);
    append(lengthBytes(content.length));
    append(content);
  }

  public void writeTagged(byte[] content, int tag)
  {
    writeElement(content, tag);
  }
}
