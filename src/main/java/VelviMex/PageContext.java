package VelviMex;

/**
 * The query state under the name the paging code uses; see {@link QueryContext2}.
 */
public class PageContext extends QueryContext2
{
	public PageContext(ExecutionContext context)
	{
		super(context);
	}

	/** The statement's execution state, kept in the operation context under "statement"; null outside a statement. */
	public QueryContext3 getQueryContext()
	{
		// Null when no "statement" attribute is set; any other type fails the cast.
		return (QueryContext3) context.getAttribute("statement");
	}
}
