package VelviMex;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * BZip2 output (OpenPGP compression algorithm 3); commons-compress does the encoding.
 */
class BlockOutputStream extends FilterOutputStream
{
	/**
	 * @param level   Compression level, the BZip2 block size in 100k units (1 to 9)
	 * @param options Not used here (CompressionData passes null)
	 */
	BlockOutputStream(OutputStream out, int level, Object options) throws IOException
	{
		// Clamps the level to 1 to 9, the block sizes BZip2 accepts; e.g. 0 becomes 1 and 12
		// becomes 9.
		super(new BZip2CompressorOutputStream(out, Math.max(1, Math.min(9, level))));
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		// Passes the whole range at once instead of FilterOutputStream's byte-by-byte loop.
		out.write(b, off, len);
	}
}
