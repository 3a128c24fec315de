package VelviMex;

/**
 * The query context a function call is invoked with: the connection, and the current record when
 * the caller sets one.
 */
class DefaultExecutionContext extends FunctionContext
{
	private final Connection2 connection;
	/**
	 * null until setRecord is called.
	 */
	private Connection2 record;

	public DefaultExecutionContext(Connection2 connection)
	{
		this.connection = connection;
	}

	public Connection2 getConnection()
	{
		return connection;
	}

	public void setRecord(Connection2 record)
	{
		this.record = record;
	}

	@Override
	public Connection2 getRecord()
	{
		return record;
	}

	@Override
	public boolean isReady()
	{
		// Always ready, since the connection is given at construction.
		return true;
	}

	@Override
	public ValueAccessor getCondition()
	{
		// This context carries no condition and, below, no target; callers get null.
		return null;
	}

	@Override
	public Formatter getTarget()
	{
		return null;
	}

	@Override
	public Dialect getLeftOperand()
	{
		// Both operands use the shared default dialect.
		return Dialect.DEFAULT;
	}

	@Override
	public Dialect getRightOperand()
	{
		return Dialect.DEFAULT;
	}
}
