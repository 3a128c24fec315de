package VelviMex;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BZip2 input (OpenPGP compression algorithm 3) through the given decoder.
 */
class BlockInputStream extends FilterInputStream
{
	/**
	 * @param bufSize      Size of the read buffer before the decoder
	 * @param offset       Not used here (CompressionData passes 0)
	 * @param concatenated Whether streams following the first are decoded too
	 */
	BlockInputStream(InputStream in, BlockDecoder decoder, int bufSize, int offset, boolean concatenated)
		throws IOException
	{
		// The buffer of bufSize bytes sits between the raw input and the decoder; concatenated is
		// handed to decoder.open unchanged.
		super(decoder.open(new BufferedInputStream(in, bufSize), concatenated));
	}
}
