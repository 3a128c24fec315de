package VelviMex;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * ZLIB input (RFC 1950, OpenPGP compression algorithm 2).
 */
class PackedInputStream extends InflaterInputStream
{
	PackedInputStream(InputStream in)
	{
		// The default inflater expects zlib headers, not raw deflate data.
		super(in);
	}
}
