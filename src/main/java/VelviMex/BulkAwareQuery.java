package VelviMex;

/**
 * The query builder of a table read (see {@link QueryBuilder}) under the name the GraphQL
 * handler and the pushdown analysis use.
 */
public class BulkAwareQuery extends QueryBuilder
{
	public BulkAwareQuery(QueryContext2 context) throws ProtocolException
	{
		// A PageContext is reused as it is; any other context is wrapped in a new PageContext over
		// its operation context.
		super(context instanceof PageContext ? (PageContext) context : new PageContext(context.getOperationContext()));
	}

	/** The table the query reads, under the name the pushdown analysis uses. */
	public SelectFields getSelectFields()
	{
		return getExtraInfo();
	}

	/** The table the query reads (its name and extra info). */
	public SelectFields getOperationInfo()
	{
		return getExtraInfo();
	}
}
