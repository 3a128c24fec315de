package VelviMex;

import java.util.Hashtable;

/**
 * The session context expressions are evaluated in: the connection, the columns of the rows
 * (qualified columns match the table name of the column), the engine's functions and the
 * comparison rules.
 */
class SessionEvaluator extends RowSession
{
	/**
	 * One registry shared by every evaluator.
	 */
	static final FunctionRegistry FUNCTIONS = new FunctionRegistry();

	private final Connection2 connection;
	private final Formatter comparer;
	/**
	 * Empty until setColumns, so evaluate matches nothing before then.
	 */
	private ColumnDefinition2[] columns = new ColumnDefinition2[0];

	/** sourceIndex is the FROM source the rows come from; the rows are those of {@link #setColumns}. */
	public SessionEvaluator(Connection2 connection, int sourceIndex, DataContext data)
	{
		this.connection = connection;
		// QueryEngineMode (CaseInsensitive by default) tells how text compares
		this.comparer = new ComparisonEvaluator(data, connection != null && "CaseSensitive".equalsIgnoreCase(connection.getProperty("QueryEngineMode")));
	}

	/** The columns of the rows the expressions are evaluated on; the ordinal is the index in the row. */
	public void setColumns(ColumnDefinition2[] columns)
	{
		// Kept as given; null makes evaluate throw on its scan.
		this.columns = columns;
	}

	public ColumnDefinition2[] getColumns()
	{
		return columns;
	}

	@Override
	public Connection2 getConfig()
	{
		return connection;
	}

	/**
	 * The connection function calls get (AggregateFunction casts it to {@link Connection}); null
	 * when the configuration connection is no such connection.
	 */
	@Override
	public Connection2 getConnection()
	{
		// Also null when there is no connection, since instanceof is false for null.
		return connection instanceof Connection ? connection : null;
	}

	@Override
	public Dialect getDialect()
	{
		return Dialect.DEFAULT;
	}

	@Override
	public Dialect getTypeMapper()
	{
		return Dialect.DEFAULT;
	}

	@Override
	public ValueAccessor getMetadata()
	{
		return null;
	}

	@Override
	public Formatter getFormatter()
	{
		return comparer;
	}

	@Override
	public boolean isConnected()
	{
		return connection != null;
	}

	@Override
	public Hashtable<String, Object> getAttributeMap()
	{
		// Made on first use and kept for later calls.
		if (attributes == null)
			attributes = new Hashtable<String, Object>();
		return attributes;
	}

	/**
	 * The column of the rows the item stands for: a column by name (and table when qualified),
	 * any other expression by its SQL text (a value computed before, such as an aggregate).
	 * Null when no column matches; an error when an unqualified name matches two tables.
	 */
	@Override
	public ColumnDefinition2 evaluate(SelectItem item) throws Exception
	{
		ColumnDefinition2 found = null;
		if (item instanceof ColumnRef)
		{
			ColumnRef ref = (ColumnRef) item;
			String table = ref.getTableName();
			// Scans every column instead of stopping at the first match, so a second match is
			// caught as ambiguous.
			for (ColumnDefinition2 c : columns)
			{
				// Names and tables compare ignoring case; an unqualified name matches any table,
				// and a qualified one skips columns whose table name differs or is null.
				if (!c.getName().equalsIgnoreCase(ref.getName()) || (table != null && !table.equalsIgnoreCase(c.getTableName())))
					continue;
				if (found != null)
					throw ErrorMapper.createException(ErrorCategory.SQL, "Ambiguous column '{0}'.", new Object[] { ref.toString() });
				found = c;
			}
			return found;
		}
		// Other expressions match by their SQL text; the first column of that name wins, with no
		// ambiguity check.
		String text = item.toString();
		for (ColumnDefinition2 c : columns)
		{
			if (c.getName().equalsIgnoreCase(text))
				return c;
		}
		return null;
	}

	@Override
	public CompiledStatement translateFunction(FunctionCall call) throws Exception
	{
		return FUNCTIONS.translate(call);
	}
}
