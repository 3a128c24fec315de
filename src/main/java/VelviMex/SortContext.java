package VelviMex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * The settings and storage of one sort by a {@link SortingRowBuffer}: the rows of a chunk, the
 * page store (on disk when the connection's RowSetBuffer is Disk, else in memory), the row
 * encoding and the key order.
 */
class SortContext
{
	/** The rows sorted in memory at a time; each full chunk is sorted and stored. */
	static final int CHUNK_ROWS = 1000;

	/** Stops the sort when the thread that runs it is interrupted. */
	static class Monitor
	{
		public void checkCancelled() throws Exception
		{
			if (Thread.currentThread().isInterrupted())
				throw ErrorMapper.createException(ErrorCategory.SQL, "The query was cancelled.", new Object[0]);
		}
	}

	private final Monitor monitor = new Monitor();
	private final PageStore pageStore;
	private final RowSerializer serializer = new RowSerializer();
	/**
	 * A null key sorts before any other and two nulls tie. A non-null key goes to compareKeys,
	 * which puts it after a null other.
	 */
	private final Comparator<SortKey> comparator = (a, b) -> a == null ? (b == null ? 0 : -1) : a.compareKeys(b, null);
	private final int chunkRows;
	private int chunks;

	public SortContext(boolean disk, int chunkRows)
	{
		this.pageStore = new PageStore(disk);
		this.chunkRows = chunkRows;
	}

	/**
	 * Sorts rows by their keys (the ORDER BY values at the same index) through a
	 * {@link SortingRowBuffer}; only the first maxRows rows are kept (all when it is negative).
	 */
	static List<Object[]> sort(Connection2 connection, List<Object[]> rows, List<Object[]> keys, List<OrderItem> order, int maxRows) throws Exception
	{
		boolean[] descending = new boolean[order.size()];
		boolean[] nullsFirst = new boolean[order.size()];
		for (int k = 0; k < descending.length; k++)
		{
			descending[k] = order.get(k).getDirection() == SortDirection.Desc;
			Object nulls = order.get(k).getNullsOrder();
			// Without NULLS FIRST or LAST, nulls come first ascending and last descending. The
			// parser stores the word upper-cased, so "FIRST" matches it.
			nullsFirst[k] = nulls == null ? !descending[k] : "FIRST".equals(nulls);
		}
		SortingRowBuffer buffer = new SortingRowBuffer();
		try
		{
			// The disk store is used only when RowSetBuffer is Disk, in any letter case. Each
			// chunk holds CHUNK_ROWS rows.
			buffer.init(new SortContext("Disk".equalsIgnoreCase(connection.getProperty("RowSetBuffer")), CHUNK_ROWS));
			// Rows and keys are paired by index, so keys needs at least as many entries as rows.
			for (int r = 0; r < rows.size(); r++)
				buffer.add(new SortKey(keys.get(r), descending, nullsFirst), new DataRow(rows.get(r)));
			List<Object[]> sorted = new ArrayList<Object[]>();
			Collection<DataRow> result = buffer.getRows(maxRows);
			for (DataRow row : result)
				sorted.add(row.getValues());
			return sorted;
		}
		finally
		{
			// The buffer is closed whether the sort completes, fails or is cancelled.
			buffer.close();
		}
	}

	public Monitor getMonitor()
	{
		return monitor;
	}

	public boolean isChunkFull(int rows)
	{
		// A chunk counts as full at chunkRows rows or more.
		return rows >= chunkRows;
	}

	public PageStore getPageStore()
	{
		return pageStore;
	}

	public RowSerializer getSerializer()
	{
		return serializer;
	}

	public Comparator<SortKey> getComparator()
	{
		return comparator;
	}

	/** Counts the chunks stored so far. */
	public void chunkWritten()
	{
		chunks++;
	}

	public int getChunkCount()
	{
		return chunks;
	}
}
