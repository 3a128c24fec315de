package VelviMex;

/**
 * The rows of a generated table (a variant of an internal model, see
 * {@link ShopifyTableGenerator}): the answer holds the fields of the shared model, and only the
 * variant's own columns, and the paging values, are handed on.
 */
public class GeneratedTableProcessor implements RowProcessor
{
	private final ExecutionContext context;
	private final RowProcessor next;
	private FieldCollector columns;

	public GeneratedTableProcessor(ExecutionContext context, RowProcessor next)
	{
		this.context = context;
		this.next = next;
	}

	@Override
	public void rewriteRequest(OperationContext row) throws ProtocolException
	{
		// The column set is looked up once, on the first row, and reused for every later row.
		if (columns == null)
		{
			Object query = context.getAttribute("query");
			String table = ((DmlStatement) query).getBlock().getTableName();
			columns = Names.getFieldCollector((Connection2) context.getAttribute("connection"), table);
		}
		ValueMap values = row.getPayload();
		for (String key : values.getKeys())
		{
			// Keys that are neither columns of the table nor paging values are removed before the
			// row is passed on.
			if (columns.find(key) == null && !PageSizeProcessor.isPagingValue(key))
				values.clear(key);
		}
		next.rewriteRequest(row);
	}

	@Override
	public void forward(QueryContext2 plan) throws ProtocolException
	{
		next.forward(plan);
	}
}
