package VelviMex;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables a SELECT reads in the engine: a system table (see {@link SystemSchema#forName}) is
 * made from the rows it computes, any other table is opened by the tables given (the connection's
 * temporary tables).
 */
class SystemTables implements SelectEvaluator.Tables
{
	private final DataConnection connection;
	private final SelectEvaluator.Tables others;

	public SystemTables(DataConnection connection, SelectEvaluator.Tables others)
	{
		this.connection = connection;
		this.others = others;
	}

	@Override
	public ExecutionOptions open(QuerySpec spec) throws Exception
	{
		SystemSchema schema = SystemSchema.forName(spec.getName());
		if (schema == null)
			return others.open(spec);
		ColumnDefinition2[] columns = schema.getColumns();
		List<Object[]> rows = new ArrayList<Object[]>();
		// Each open computes every row anew, with a fresh RequestInfo and BatchInfo.
		for (ValueMap row : schema.getRows(handle(), new RequestInfo(), JoinNode.of(spec), new BatchInfo()))
		{
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				values[i] = row.get(columns[i].getName());
			rows.add(values);
		}
		return new RowSetCursor(columns, rows);
	}

	/**
	 * The connection a system table is read over: of a DbConnection it asks only for the data
	 * connection (ConnectionHandle.getDataConnection); nothing else is served.
	 */
	private DbConnection handle()
	{
		return (DbConnection) java.lang.reflect.Proxy.newProxyInstance(SystemTables.class.getClassLoader(),
			new Class<?>[] { DbConnection.class, ConnectionHandle.class }, (proxy, method, args) -> {
				// Every other call reaches this handler and throws, toString, equals and hashCode
				// included.
				if (method.getName().equals("getDataConnection"))
					return connection;
				throw new UnsupportedOperationException(method.getName());
			});
	}
}
