package VelviMex;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Collects byte arrays into one.
 */
class ByteBuilder
{
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  public void append(byte[] b)
  {
    // A null array throws NullPointerException here.
    out.write(b, 0, b.length);
  }

  public byte[] toArray()
  {
    return out.toByteArray();
  }

  /** The bytes from index from up to (not including) index to. */
  public byte[] range(int from, int to)
  {
    // Copies the whole content first; a to past the end pads the result with zeros.
    return Arrays.copyOfRange(out.toByteArray(), from, to);
  }
}
