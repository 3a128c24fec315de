package VelviMex;

/**
 * Hands on only the rows that hold a value of the table: a page without nodes gives one row of
 * paging values alone, which is not a row of the table.
 */
public class ColumnProjectionProcessor implements RowProcessor
{
	private final RowProcessor next;
	private final int columnCount;

	public ColumnProjectionProcessor(RowProcessor next, int columnCount)
	{
		this.next = next;
		this.columnCount = columnCount;
	}

	@Override
	public void rewriteRequest(OperationContext row) throws ProtocolException
	{
		ValueMap values = row.getPayload();
		int found = 0;
		for (String key : values.getKeys())
		{
			// Counts only non-paging keys that hold at least one value.
			if (!PageSizeProcessor.isPagingValue(key) && values.count(key) > 0)
				found++;
		}
		// A table with no columns passes every row, as no row of it could hold a value.
		if (found > 0 || columnCount == 0)
			next.rewriteRequest(row);
	}

	@Override
	public void forward(QueryContext2 plan) throws ProtocolException
	{
		next.forward(plan);
	}
}
