package VelviMex;

import java.nio.charset.Charset;

/**
 * Encodes text in a character set.
 */
class TextEncoder
{
	/** The bytes of the text in the charset; dflt for null. */
	public byte[] encode(Object text, Charset charset, byte[] dflt)
	{
		// Non-null text is first formatted as a string, so any value can be encoded.
		return text == null ? dflt : ValueFormatter.toText(text, "").getBytes(charset);
	}
}
