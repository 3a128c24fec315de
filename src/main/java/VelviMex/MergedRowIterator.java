package VelviMex;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Merges the sorted chunks of a {@link SortingRowBuffer}: each call to {@link #nextKey} or
 * {@link #nextRow} looks at the smallest key among the chunks' next pages; {@link #nextRow} then
 * moves past it. At most maxRows rows come out (all of them when maxRows is negative).
 */
class MergedRowIterator
{
	private final ArrayList<PageReader> readers;
	private final int[] pagesLeft;
	private final RowSerializer serializer;
	private final Comparator<SortKey> comparator;
	private final SortKey[] keys;
	private final DataRow[] rows;
	private final int maxRows;
	private int returned;
	private int current = -1;

	public MergedRowIterator(ArrayList<PageReader> readers, int[] numPages, SortContext config, int maxRows) throws Exception
	{
		this.readers = readers;
		// Cloned, so counting pages down leaves the caller's array intact.
		this.pagesLeft = numPages.clone();
		this.serializer = config.getSerializer();
		this.comparator = config.getComparator();
		this.maxRows = maxRows;
		keys = new SortKey[readers.size()];
		rows = new DataRow[readers.size()];
		// Loads the first key and row of every chunk before any merge step.
		for (int i = 0; i < readers.size(); i++)
			advance(i);
	}

	/** Reads the next page of the chunk, or marks the chunk done. */
	private void advance(int i) throws Exception
	{
		if (pagesLeft[i] > 0)
		{
			pagesLeft[i]--;
			// Key before row: each page holds them in that order.
			keys[i] = serializer.readKey(readers.get(i));
			rows[i] = serializer.readRow(readers.get(i));
		}
		else
			rows[i] = null;
	}

	private int select()
	{
		// The choice stays cached until nextRow clears it, so hasNext, nextKey and nextRow agree
		// on the same row.
		if (current < 0)
		{
			for (int i = 0; i < rows.length; i++)
			{
				// ties go to the earlier chunk
				if (rows[i] != null && (current < 0 || comparator.compare(keys[i], keys[current]) < 0))
					current = i;
			}
		}
		return current;
	}

	public boolean hasNext()
	{
		// maxRows 0 yields no rows at all.
		return (maxRows < 0 || returned < maxRows) && select() >= 0;
	}

	public SortKey nextKey()
	{
		// Only after hasNext is true: with every chunk done, select returns −1.
		return keys[select()];
	}

	public DataRow nextRow() throws Exception
	{
		int i = select();
		DataRow row = rows[i];
		advance(i);
		current = -1;
		returned++;
		return row;
	}
}
