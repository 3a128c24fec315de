package VelviMex;

import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * ZLIB output (RFC 1950, OpenPGP compression algorithm 2).
 */
class PackedOutputStream extends DeflaterOutputStream
{
	PackedOutputStream(OutputStream out)
	{
		super(out);
	}

	void setLevel(int level)
	{
		// Affects only data deflated after the call, not bytes already compressed.
		def.setLevel(level);
	}
}
