package VelviMex;

/**
 * The execution state of one statement of the driver, kept in the operation context under
 * "statement": its connection, its query, the chain state shared by the operations it runs (e.g.
 * BulkExecutionStrategy, BulkCUDContext) and its paging position, request, response and options.
 */
class StatementContext implements QueryContext3
{
	private final Connection2 connection;
	private final Query query;
	/**
	 * One chain state per statement, created with it and never replaced, so every operation of the
	 * statement sees the same values.
	 */
	private final ChainContext session = new ChainContext();
	/**
	 * Starts at 0 until the driver sets it.
	 */
	private int position;
	private QueryRequest request;
	private BatchInfo response;
	/**
	 * Null until setOptions is called.
	 */
	private QueryOptions options;

	public StatementContext(Connection2 connection, Query query)
	{
		this.connection = connection;
		this.query = query;
	}

	public Connection2 getConnection()
	{
		return connection;
	}

	/** The statement has no server cursor of its own. */
	public String getCursor()
	{
		return null;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	/** Whether a response was received and has no more pages. */
	public boolean isDone()
	{
		// Only whether a response is set is checked; setting it back to null makes the statement
		// not done again.
		return response != null;
	}

	public QueryRequest getRequest()
	{
		return request;
	}

	public void setRequest(QueryRequest request)
	{
		this.request = request;
	}

	public BatchInfo getResponse()
	{
		return response;
	}

	public void setResponse(BatchInfo batchInfo)
	{
		this.response = batchInfo;
	}

	/** The driver runs the statement (ShopifyStatement); this state does not run by itself. */
	public void run() throws Exception
	{
		// Always throws; callers must go through the driver.
		throw new UnsupportedOperationException("The statement is run by the driver.");
	}

	/** Sets a value of the chain state. */
	public void setParameter(String name, String value)
	{
		session.put(name, value);
	}

	public ChainContext getSession()
	{
		return session;
	}

	public QueryHandle getHandle()
	{
		// The handle always yields the query given at construction.
		return () -> query;
	}

	public QueryOptions getOptions()
	{
		return options;
	}

	public void setOptions(QueryOptions options)
	{
		this.options = options;
	}
}
