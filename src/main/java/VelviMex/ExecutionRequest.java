package VelviMex;

/**
 * A statement handed to a {@link PushdownHelper}, with the number of rows it is asked for.
 */
class ExecutionRequest
{
	private final DmlStatement statement;
	private final int maxRows;

	public ExecutionRequest(DmlStatement statement, int maxRows)
	{
		this.statement = statement;
		this.maxRows = maxRows;
	}

	public DmlStatement getStatement()
	{
		return statement;
	}

	public int getMaxRows()
	{
		return maxRows;
	}
}
