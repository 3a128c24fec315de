package VelviMex;

/**
 * The values of one result row, in column order.
 */
class DataRow extends Row
{
	private final Object[] values;

	public DataRow(Object[] values)
	{
		// The array is kept as given, so later changes to it show in the row.
		this.values = values;
	}

	public Object[] getValues()
	{
		return values;
	}
}
