package VelviMex;

/**
 * A statement handed to a connection to run, with the number of rows wanted (-1 for all).
 */
public class QueryRequest
{
	private final DmlStatement statement;
	private final int maxRows;

	public QueryRequest(DmlStatement statement, int maxRows)
	{
		this.statement = statement;
		// -1 asks for all rows; the value is stored as given, with no check.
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

	/** The WHERE condition of the statement's block. */
	public Condition getCondition()
	{
		return statement.getCondition();
	}
}
