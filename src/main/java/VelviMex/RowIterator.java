package VelviMex;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Reads the rows of a {@link RowProducer} in order through {@link #rows}. An error of the
 * producer (or a timeout) comes as a last row whose values throw it, so the reader meets it where
 * it reads the values.
 */
public class RowIterator
{
	private final RowProducer producer;
	private ValueMap next;
	private boolean ended;

	/** The rows; hasNext waits for the producer. */
	public final Iterator<ValueMap> rows = new Iterator<ValueMap>()
	{
		@Override
		public boolean hasNext()
		{
			if (next == null && !ended)
			{
				try
				{
					next = producer.take();
				}
				catch (ProtocolException e)
				{
					// The error becomes a row because hasNext cannot throw it; it reaches the
					// reader when the values are read.
					next = new FailedRow(e);
				}
				// After a null or the failed row, the producer is never asked again.
				ended = next == null || next instanceof FailedRow;
			}
			return next != null;
		}

		@Override
		public ValueMap next()
		{
			if (!hasNext())
				throw new NoSuchElementException();
			ValueMap row = next;
			// Cleared so the next hasNext fetches a new row.
			next = null;
			return row;
		}
	};

	public RowIterator(RowProducer producer)
	{
		this.producer = producer;
	}

	/** Stops the producer. */
	public void close()
	{
		ended = true;
		next = null;
		producer.close();
	}

	/** The row that stands for the producer's error: reading its values throws the error. */
	private static class FailedRow extends CaseInsensitiveStore
	{
		private final ProtocolException error;

		FailedRow(ProtocolException error)
		{
			this.error = error;
		}

		@Override
		public Vector values() throws ProtocolException
		{
			throw error;
		}
	}
}
