package VelviMex;

/**
 * The working buffer of a transform node.
 */
class BufferHandler
{
	private final byte[] buffer;

	public BufferHandler( int size )
	{
		buffer = new byte[size];
	}

	public int getSize()
	{
		return buffer.length;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	/** A handler of len bytes that starts with the content of the old one (cut to len). */
	public static BufferHandler resize( int len, BufferHandler old )
	{
		BufferHandler handler = new BufferHandler( len );
		// Copies only the shorter length: 8 bytes resized to 5 keep the first 5, and resized to 12
		// leave 4 zero bytes at the end.
		System.arraycopy( old.buffer, 0, handler.buffer, 0, Math.min( len, old.buffer.length ) );
		return handler;
	}
}
