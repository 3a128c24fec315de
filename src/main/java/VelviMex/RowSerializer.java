package VelviMex;

/**
 * Encodes the page of a row (its sort key, then its values) into a {@link Chunk} and decodes it
 * from a {@link PageReader}.
 */
class RowSerializer
{
	/**
	 * The key goes out before the values; the reader must call readKey before readRow in the same
	 * order.
	 */
	public void writeKey(Chunk chunk, SortKey key) throws Exception
	{
		chunk.getOutput().writeObject(key);
	}

	public void writeRow(Chunk chunk, DataRow row) throws Exception
	{
		// Only the values array is written; readRow wraps it back in a new DataRow.
		chunk.getOutput().writeObject(row.getValues());
		// each page stands alone, so the stream keeps no references to earlier rows
		chunk.getOutput().reset();
	}

	public SortKey readKey(PageReader reader) throws Exception
	{
		return (SortKey) reader.readObject();
	}

	public DataRow readRow(PageReader reader) throws Exception
	{
		return new DataRow((Object[]) reader.readObject());
	}
}
