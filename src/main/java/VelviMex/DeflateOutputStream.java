/*
 * Compresses written bytes as raw deflate, with no zlib header or checksum; the compression level
 * can be changed while writing.
 */
package VelviMex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Raw deflate output (RFC 1951, OpenPGP compression algorithm 1 "ZIP").
 */
class DeflateOutputStream extends DeflaterOutputStream
{
	DeflateOutputStream(OutputStream out)
	{
		super(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
	}

	void setLevel(int level)
	{
		def.setLevel(level);
	}

	@Override
	public void close() throws IOException
	{
		super.close();
		// super.close does not end a Deflater that was passed in, so its native memory is freed
		// here.
		def.end();
	}
}
