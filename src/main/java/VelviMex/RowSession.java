package VelviMex;

/**
 * A session context that counts the rows it is evaluated over (the _ROW_NUMBER_ column).
 */
abstract class RowSession extends EvalContext
{
	/**
	 * Stays 0 until setRowNumber is called; SelectEvaluator numbers rows from 1.
	 */
	private long rowNumber;

	/** The number of the current row, from 1. */
	public Long getRowNumber()
	{
		return Long.valueOf(rowNumber);
	}

	public void setRowNumber(long rowNumber)
	{
		this.rowNumber = rowNumber;
	}
}
