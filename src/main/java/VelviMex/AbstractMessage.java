package VelviMex;

/**
 * OpenPGP packet whose body is not interpreted (see {@link DataElement}): the body is kept as
 * it is read and written back unchanged. The subclass sets the packet type.
 */
abstract class AbstractMessage extends DataElement
{
	protected Counter body = new Counter();

	@Override
	protected void writeTo(Counter buf) throws InvalidArgumentException
	{
		// Only the used length of the body buffer is written.
		buf.append(body.getBytes(), body.getLength());
	}

	@Override
	protected void readFrom() throws InvalidArgumentException
	{
		// Clears what an earlier read left, so the body holds only this packet's bytes.
		body.reset();
		readBytes(body, -1);
	}
}
