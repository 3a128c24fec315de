package VelviMex;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the chunks of a sort: in memory, or (when the connection buffers row sets on disk) in a
 * temporary file that is deleted when the store closes.
 */
class PageStore
{
	private final boolean disk;
	private File file;
	private long length;

	public PageStore(boolean disk)
	{
		this.disk = disk;
	}

	public Chunk createChunk()
	{
		return new Chunk(this);
	}

	/** Keeps the encoded pages of a finished chunk. */
	void store(Chunk chunk, byte[] data) throws IOException
	{
		if (!disk)
		{
			chunk.data = data;
			return;
		}
		if (file == null)
			file = File.createTempFile("sort", ".tmp");
		// Append mode puts each chunk after the ones before it in one file.
		try (FileOutputStream out = new FileOutputStream(file, true))
		{
			out.write(data);
		}
		// The chunk starts at the file length before it: chunks of 100 and 40 bytes get offsets 0
		// and 100.
		chunk.offset = length;
		length += data.length;
	}

	/** Reads the pages of the chunk back, in the order they were written. */
	public PageReader openReader(Chunk chunk) throws IOException
	{
		InputStream in;
		// A chunk held in memory is read from memory even when a file exists.
		if (chunk.data != null)
			in = new ByteArrayInputStream(chunk.data);
		else
		{
			FileInputStream f = new FileInputStream(file);
			// Positioned before buffering, so the buffer starts at the chunk's first byte.
			f.getChannel().position(chunk.offset);
			in = new BufferedInputStream(f);
		}
		return new PageReader(in, chunk.getPageCount());
	}

	/** Deletes the file of the chunks. */
	public void close()
	{
		if (file != null)
			file.delete();
		// Cleared so a later store starts a new file at offset 0.
		file = null;
		length = 0;
	}
}
