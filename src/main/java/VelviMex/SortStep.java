package VelviMex;

/**
 * One step of an ORDER BY over rows of values: the key columns with their directions. A primary
 * step is the order the rows already come in; a secondary step is the order the engine completes.
 */
class SortStep
{
	private final int[] columns;
	private final boolean[] descending;
	private final boolean primary;

	public SortStep(int[] columns, boolean[] descending, boolean primary)
	{
		this.columns = columns;
		this.descending = descending;
		this.primary = primary;
	}

	public boolean isPrimary()
	{
		return primary;
	}

	public boolean isSecondary()
	{
		return !primary;
	}

	/** Checks the key columns before rows are keyed. */
	public void init(ConnectionContext context) throws Exception
	{
		for (int column : columns)
		{
			// A negative index means the ORDER BY column is not in the result; the check runs
			// before any row is keyed.
			if (column < 0)
				throw ErrorMapper.createException(ErrorCategory.SQL, "The ORDER BY column {0} is not in the result.", new Object[] { Integer.valueOf(column + 1) });
		}
	}

	/** The {@link SortKey} of the row (a {@link DataRow}). */
	public Object getKey(Row row) throws Exception
	{
		// The row must be a DataRow, and every key column must index into its values.
		Object[] values = ((DataRow) row).getValues();
		Object[] key = new Object[columns.length];
		for (int k = 0; k < key.length; k++)
			key[k] = values[columns[k]];
		// The key carries no nullsFirst, so nulls go where the direction puts them.
		return new SortKey(key, descending);
	}
}
