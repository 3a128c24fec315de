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
}
