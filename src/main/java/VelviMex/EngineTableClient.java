package VelviMex;

/**
 * The table metadata the rules of a statement read: the engine's own tables (temporary and system
 * tables) give the columns they have now, the source's tables those of their models (through
 * {@link CachedMetadataProvider}).
 */
final class EngineTableClient implements ApiClient
{
	private final ApiClient models;
	private final SelectEvaluator.Tables tables;

	public EngineTableClient(Connection2 connection, SelectEvaluator.Tables tables)
	{
		this.models = new CachedMetadataProvider(connection);
		this.tables = tables;
	}

	@Override
	public ColumnDefinition2[] fetchFieldArrays(String catalog, String schema, String table) throws Exception
	{
		// Names with '#' or known to SystemSchema are the engine's own tables; everything else,
		// and a null table, goes to the models.
		if (table == null || (!table.contains("#") && SystemSchema.forName(table) == null))
			return models.fetchFieldArrays(catalog, schema, table);
		// The spec names only schema and table, and the columns are those the table has now.
		ExecutionOptions rows = tables.open(QuerySpec.create(schema, table, (String) null).build());
		try
		{
			return rows.getColumns();
		}
		finally
		{
			// Closed in finally, so a failing getColumns does not leave the rows open.
			rows.close();
		}
	}

	@Override
	public SelectFields[] fetchRecords(String catalog, String schema, String table) throws Exception
	{
		// Records, connections and edges always come from the models, even for the engine's own
		// tables.
		return models.fetchRecords(catalog, schema, table);
	}

	@Override
	public SelectFields[] fetchConnections(String catalog, String schema, String table) throws Exception
	{
		return models.fetchConnections(catalog, schema, table);
	}

	@Override
	public ArgumentDescriptor[] fetchEdges(String catalog, String schema, String table) throws Exception
	{
		return models.fetchEdges(catalog, schema, table);
	}

	@Override
	public String getApiName()
	{
		return models.getApiName();
	}

	@Override
	public String getApiVersion()
	{
		return models.getApiVersion();
	}
}
