/*
 * Reads the serialized objects of one chunk from a byte stream that is owned and closed here.
 */
package VelviMex;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads the pages of one {@link Chunk} (see {@link RowSerializer}).
 */
class PageReader
{
	private final InputStream source;
	private final int pageCount;
	private ObjectInputStream input;

	PageReader(InputStream source, int pageCount)
	{
		this.source = source;
		this.pageCount = pageCount;
	}

	public int getPageCount()
	{
		return pageCount;
	}

	Object readObject() throws IOException, ClassNotFoundException
	{
		// The ObjectInputStream is made on the first read because its constructor reads the stream
		// header.
		if (input == null)
			input = new ObjectInputStream(source);
		return input.readObject();
	}

	public void close()
	{
		try
		{
			source.close();
		}
		catch (IOException e)
		{
		}
	}
}
