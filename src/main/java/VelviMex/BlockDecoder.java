package VelviMex;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * BZip2 decoder (OpenPGP compression algorithm 3); commons-compress does the decoding.
 */
class BlockDecoder
{
	BlockDecoder()
	{
	}

	InputStream open(InputStream in, boolean concatenated) throws IOException
	{
		// With concatenated true, reading goes on through back-to-back bzip2 streams. With false
		// it stops after the first.
		return new BZip2CompressorInputStream(in, concatenated);
	}
}
