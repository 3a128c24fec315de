package VelviMex;

/**
 * A pushdown result found without analysing the statement's clauses.
 */
class SimplePushdownResult extends PushdownResult
{
	public SimplePushdownResult(CompletionState coverage)
	{
		super(coverage);
	}
}
