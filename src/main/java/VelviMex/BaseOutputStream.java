package VelviMex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that keeps what is written and hands it out as bytes.
 */
abstract class BaseOutputStream extends OutputStream
{
  @Override
  public void write(int b) throws IOException
  {
    // A subclass must override write(byte[], int, int), because OutputStream's version writes
    // through this method.
    write(new byte[] { (byte)b }, 0, 1);
  }

  public abstract byte[] toByteArray() throws IOException;
}
