package VelviMex;

import java.util.Arrays;

/**
 * Bytes written to a QUIC stream and not yet put into frames, taken from the front.
 */
public class SendBuffer
{
  private byte[] data = new byte[0];
  private int start = 0;
  private int end = 0;

  public void append(byte[] b, int off, int len)
  {
    // Grows only when the tail lacks room: live bytes move to index 0, dropping pulled ones, and
    // capacity at least doubles, e.g. 10 live plus 30 new gives max(20, 40) = 40.
    if (end + len > data.length)
    {
      data = Arrays.copyOfRange(data, start, start + Math.max(2 * (end - start), end - start + len));
      end -= start;
      start = 0;
    }
    System.arraycopy(b, off, data, end, len);
    end += len;
  }

  public int size()
  {
    return end - start;
  }

  /** Takes up to max bytes from the front. */
  public byte[] pull(int max)
  {
    // Clamped to 0..size, so a negative max takes nothing.
    int n = Math.max(Math.min(max, size()), 0);
    start += n;
    // A fresh array; the pulled bytes stay in data until the next growth drops them.
    return Arrays.copyOfRange(data, start - n, start);
  }
}
