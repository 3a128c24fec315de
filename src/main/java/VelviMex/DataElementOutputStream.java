package VelviMex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body octets of a packet being written; the packet sends them on in parts. Closing it leaves
 * the packet open: the packet writes its last part itself.
 */
class DataElementOutputStream extends OutputStream
{
	private final DataElement element;

	DataElementOutputStream(DataElement element)
	{
		this.element = element;
	}

	@Override
	public void write(int b) throws IOException
	{
		write(new byte[] { (byte)b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		// The octets join the packet's pending parts; the packet has an output for full parts only
		// while its writeStream runs.
		element.writeBody(b, off, len);
	}
}
