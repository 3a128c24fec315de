package VelviMex;

/**
 * A {@link QueryRequest} handed to a {@link PushdownHelper}.
 */
class ExecutionRequest extends QueryRequest
{
	public ExecutionRequest(DmlStatement statement, int maxRows)
	{
		// Only passes the statement and the row limit on.
		super(statement, maxRows);
	}
}
