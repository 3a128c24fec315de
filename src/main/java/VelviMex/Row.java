package VelviMex;

/**
 * One row of a connection's stored data; its users only pass it along.
 */
public class Row
{
	/**
	 * Left 0 unless a subclass sets it.
	 */
	protected int rowNumber;

	/** The number of the row among the rows its reader has gone over (from 1); 0 when it has none. */
	public int getRowNumber()
	{
		return rowNumber;
	}
}
