package VelviMex;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads its source unpacked (zlib).
 */
class PackedStream extends InflaterInputStream
{
  public PackedStream(InputStream source)
  {
    // The default inflater expects zlib headers, not raw deflate data.
    super(source);
  }
}
