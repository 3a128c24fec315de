package VelviMex;

import java.util.ArrayList;

/**
 * ShowAggregate=PageSize: the rows of each page are held until the page is read, and each is
 * handed on with the number of rows of its page in the PageSize column.
 */
public class AggregateRowProcessor implements RowProcessor
{
	private final ExecutionContext context;
	private final RowProcessor next;
	private final ArrayList<ValueMap> page = new ArrayList<ValueMap>();

	public AggregateRowProcessor(ExecutionContext context, RowProcessor next)
	{
		this.context = context;
		this.next = next;
	}

	/** The page sizes are shown for a query on one table. */
	public boolean isApplicable()
	{
		Object query = context.getAttribute("query");
		return query instanceof DmlStatement && QueryUtils.isSingleSource(((DmlStatement) query).getBlock().getSource());
	}

	@Override
	public void rewriteRequest(OperationContext row) throws ProtocolException
	{
		// Held back, not handed on: the page size is only known when forward is called.
		page.add(row.getPayload());
	}

	@Override
	public void forward(QueryContext2 plan) throws ProtocolException
	{
		OperationContext row = (OperationContext) plan.getOperationContext();
		ValueMap saved = row.getPayload();
		for (ValueMap values : page)
		{
			// Every row of a page gets the same count; for example, a page of 3 rows shows "3" in
			// each.
			values.put("PageSize", String.valueOf(page.size()));
			row.setPayload(values);
			next.rewriteRequest(row);
		}
		// Restores the payload the context had, so later stages see it unchanged.
		row.setPayload(saved);
		// Cleared before forwarding, so the next page starts empty.
		page.clear();
		next.forward(plan);
	}
}
