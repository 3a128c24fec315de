package VelviMex;

import java.nio.charset.StandardCharsets;

/**
 * Growable byte buffer used as a byte or text sink (see {@link EncodingBuffer}).
 */
public class Counter extends EncodingBuffer
{
  public Counter()
  {
    super();
  }

  public int getLength()
  {
    return length();
  }

  /** Appends the first len bytes of b. */
  public void append(byte[] b, int len)
  {
    // Only the first len bytes of b are taken; the rest of the array is ignored.
    appendRange(b, 0, len);
  }

  /**
   * put, appendBytes and write do exactly what append(b, len) does.
   */
  public void put(byte[] b, int len)
  {
    appendRange(b, 0, len);
  }

  public void appendBytes(byte[] b, int len)
  {
    appendRange(b, 0, len);
  }

  public void write(byte[] b, int len)
  {
    appendRange(b, 0, len);
  }

  public void append(byte b)
  {
    appendByte(b);
  }

  public void reset()
  {
    clear();
  }

  /** The content read as UTF-8 text. */
  public String getText()
  {
    // Invalid UTF-8 sequences become U+FFFD, so binary content does not survive the round trip.
    return new String(getBytes(), StandardCharsets.UTF_8);
  }

  /** Same as getText. */
  public String getValue()
  {
    return getText();
  }
}
