package VelviMex;

/**
 * Plans how the engine runs the parts of one query block.
 */
public class QueryPlanner
{
	protected final QueryBlock block;

	public QueryPlanner(QueryBlock block)
	{
		this.block = block;
	}

	/** The plan of a call: an aggregate is required, since it is computed over all the rows. */
	public FunctionPlan plan(FunctionCall call, boolean pushdown) throws Exception
	{
		return new FunctionPlan(SelectEvaluator.isAggregate(call));
	}
}
