package VelviMex;

/**
 * The head of the row chain: it sees every row of a page before any is dropped, counts them and
 * keeps the paging values of the last one (the cursor of the page's last edge and whether more
 * pages follow) in the context's "paging" record, where the page loop reads them.
 */
public class PageSizeProcessor implements RowProcessor
{
	private final RowProcessor next;
	private int rows;

	public PageSizeProcessor(RowProcessor next)
	{
		this.next = next;
	}

	/** The throttle rule the read runs under, if one is set (see {@link ResultPipeline#getRowLimitRule}). */
	public static PageSizeSource fromContext(ExecutionContext context)
	{
		return ResultPipeline.getRowLimitRule(context);
	}

	/** True for the values that page a read rather than belong to a row of the table. */
	public static boolean isPagingValue(String key)
	{
		// Is_Empty_Row and Pagination_Depth count as paging values, although rewriteRequest does
		// not copy them.
		return key.startsWith("nextPageToken_") || key.startsWith("continuePagination_") || key.equals("Is_Empty_Row") || key.equals("Pagination_Depth");
	}

	/** The paging record of the context, made empty when the context has none yet. */
	public static ValueMap getPaging(ExecutionContext context)
	{
		Object paging = context.getAttribute("paging");
		// A missing record, or any value that is not a ValueMap, is replaced by a new empty one.
		if (!(paging instanceof ValueMap))
		{
			paging = new JsonRecord();
			context.put("paging", paging);
		}
		return (ValueMap) paging;
	}

	@Override
	public void rewriteRequest(OperationContext row) throws ProtocolException
	{
		ValueMap values = row.getPayload();
		ValueMap paging = getPaging(row);
		for (String key : values.getKeys())
		{
			// Each row overwrites the same keys, so the last row's values are the ones left.
			if (key.startsWith("nextPageToken_") || key.startsWith("continuePagination_"))
				paging.put(key, values.get(key));
		}
		// Counted before handing on, so rows dropped further down the chain still count.
		rows++;
		next.rewriteRequest(row);
	}

	/** Records the number of rows the page held, then hands on. */
	@Override
	public void forward(QueryContext2 plan) throws ProtocolException
	{
		// The count is stored as a string, as in "12".
		getPaging(plan.getOperationContext()).put("PageRowCount", String.valueOf(rows));
		// Reset so the next page counts from zero.
		rows = 0;
		next.forward(plan);
	}
}
