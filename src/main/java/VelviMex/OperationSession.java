package VelviMex;

/**
 * The data session a change runs in: the connection's temporary tables, and the models that
 * describe its tables. Every change is written as it is made, so flush has nothing to write.
 */
public class OperationSession implements DataSession
{
	private final DataConnection connection;
	private final DataSession tables;

	public OperationSession(DataConnection connection)
	{
		this.connection = connection;
		// The session is read once, here; every table operation below goes to it.
		this.tables = connection.getSession();
	}

	public DataConnection getConnection()
	{
		return connection;
	}

	public DataSession getDataSession()
	{
		// Returns this session, so describe goes through the models rather than the connection's
		// session.
		return this;
	}

	public void flush()
	{
	}

	/** The columns of the model of the table the spec names. */
	@Override
	public FieldCollector describe(QuerySpec spec) throws Exception
	{
		// The only method not delegated to the connection's session: columns come from the table's
		// model through Names.
		return Names.getFieldCollector(connection, spec.getTable());
	}

	public Object getFactory(QuerySpec spec) throws Exception
	{
		return tables.getFactory(spec);
	}

	public Object getTable(String name) throws Exception
	{
		return tables.getTable(name);
	}

	public ResultCursor openCursor(QuerySpec spec) throws Exception
	{
		return tables.openCursor(spec);
	}

	public ResultCursor openTable(QuerySpec spec) throws Exception
	{
		return tables.openTable(spec);
	}

	public void resetResult(QuerySpec spec) throws Exception
	{
		tables.resetResult(spec);
	}

	public void setColumns(QuerySpec spec, ColumnDefinition2[] columns) throws Exception
	{
		tables.setColumns(spec, columns);
	}

	public void dropTable(String name) throws Exception
	{
		tables.dropTable(name);
	}
}
