package VelviMex;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte buffer that bytes are appended to in chunks.
 */
class ByteAccumulator extends ByteArrayOutputStream
{
  public ByteAccumulator()
  {
    super();
  }

  /** Appends len bytes of b from off. */
  public void append(byte[] b, int off, int len)
  {
    // ByteArrayOutputStream.write checks the bounds and throws on a bad off or len.
    write(b, off, len);
  }
}
