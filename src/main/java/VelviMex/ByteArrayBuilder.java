package VelviMex;

/**
 * Growable byte array written in place by {@link ByteStreamBuffer}: {@link #array()} is the
 * backing array itself.
 */
public class ByteArrayBuilder extends EncodingBuffer
{
  /**
   * Thin aliases over EncodingBuffer with no behaviour of their own.
   */
  public void add(byte b)
  {
    appendByte(b);
  }

  public byte[] copyOfRange(int from, int to)
  {
    return copyRange(from, to);
  }
}
