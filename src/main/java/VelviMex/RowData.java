package VelviMex;

/**
 * A row as a {@link RowCursor} hands it out.
 */
class RowData extends DataRow
{
	/**
	 * The values are passed straight on to DataRow.
	 */
	public RowData(Object[] values)
	{
		super(values);
	}
}
