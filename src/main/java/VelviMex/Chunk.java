package VelviMex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * One sorted run of rows of a {@link SortingRowBuffer}: its pages (one per row: the sort key and
 * the row values) are encoded into a buffer between {@link #start} and {@link #finish}, then kept
 * by the {@link PageStore} that made it.
 */
class Chunk
{
	private final PageStore store;
	private ByteArrayOutputStream buffer;
	private ObjectOutputStream output;
	private int pageCount;
	/** The encoded pages when the store keeps them in memory. */
	byte[] data;
	/** Where the encoded pages are in the store's file when it keeps them on disk. */
	long offset;

	Chunk(PageStore store)
	{
		this.store = store;
	}

	/** Begins the encoding of a chunk of the number of rows. */
	public void start(int rows) throws IOException
	{
		// getPageCount reports this number, not a count of what was actually written.
		pageCount = rows;
		buffer = new ByteArrayOutputStream();
		output = new ObjectOutputStream(buffer);
	}

	ObjectOutputStream getOutput()
	{
		return output;
	}

	/** Ends the encoding and hands the pages to the store. */
	public void finish() throws IOException
	{
		// Closing flushes the object stream's buffered data. Without it, toByteArray would miss
		// the tail.
		output.close();
		store.store(this, buffer.toByteArray());
		// After finish, getOutput gives null until start is called again.
		buffer = null;
		output = null;
	}

	public int getPageCount()
	{
		return pageCount;
	}
}
