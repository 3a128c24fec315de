package VelviMex;

/**
 * The query state under the name the bulk reader uses; see {@link QueryContext2}.
 */
public class BulkQueryContext extends PageContext
{
	public BulkQueryContext(ExecutionContext context)
	{
		super(context);
	}

	/** The parameters of the page request (e.g. "rows@next"): the operation's input values. */
	public ValueMap getParameters()
	{
		return context.getRawInput();
	}
}
