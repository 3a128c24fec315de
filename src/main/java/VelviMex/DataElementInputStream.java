package VelviMex;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body octets of a packet being read, part after part.
 */
class DataElementInputStream extends InputStream
{
	private final DataElement element;

	DataElementInputStream(DataElement element)
	{
		this.element = element;
	}

	@Override
	public int read() throws IOException
	{
		byte[] one = new byte[1];
		// A result of 0 or less counts as the end; the mask keeps octet 0xFF from reading as -1.
		return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return element.readBody(b, off, len);
	}
}
