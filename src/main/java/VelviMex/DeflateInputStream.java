package VelviMex;

import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Raw deflate input (RFC 1951, OpenPGP compression algorithm 1 "ZIP").
 */
class DeflateInputStream extends InflaterInputStream
{
	DeflateInputStream(InputStream in)
	{
		// true selects raw deflate: no zlib header or checksum, as OpenPGP ZIP data has none.
		super(in, new Inflater(true));
	}
}
