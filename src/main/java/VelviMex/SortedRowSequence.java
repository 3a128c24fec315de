package VelviMex;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The rows of a {@link SortingRowBuffer} in key order, merged from its chunks while they are
 * read; it can be iterated once.
 */
class SortedRowSequence extends AbstractCollection<DataRow>
{
	private final ArrayList<PageReader> readers;
	private final MergedRowIterator merge;
	private final int size;

	public SortedRowSequence(ArrayList<PageReader> readers, int[] numPages, SortContext config, int maxRows) throws Exception
	{
		this.readers = readers;
		merge = new MergedRowIterator(readers, numPages, config, maxRows);
		int total = 0;
		for (int n : numPages)
			total += n;
		// The size is the sum of numPages, capped at maxRows; a negative maxRows caps nothing.
		// Example: numPages {3, 4}, maxRows 5 gives 5.
		size = maxRows < 0 ? total : Math.min(total, maxRows);
	}

	@Override
	public Iterator<DataRow> iterator()
	{
		// Every iterator shares the one merge, so the rows can be read only once.
		return new Iterator<DataRow>()
		{
			@Override
			public boolean hasNext()
			{
				return merge.hasNext();
			}

			@Override
			public DataRow next()
			{
				if (!merge.hasNext())
					throw new NoSuchElementException();
				try
				{
					return merge.nextRow();
				}
				catch (Exception e)
				{
					// Iterator.next cannot throw checked exceptions, so a failed read is wrapped.
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
		};
	}

	@Override
	public int size()
	{
		return size;
	}

	/** Closes the chunk readers. */
	public void close()
	{
		for (PageReader reader : readers)
			reader.close();
	}
}
