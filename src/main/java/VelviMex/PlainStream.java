package VelviMex;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Reads its source as it is.
 */
class PlainStream extends FilterInputStream
{
  public PlainStream(InputStream source)
  {
    // Adds nothing: every read goes straight to the source.
    super(source);
  }
}
