/*
 * Wraps a Connection2 as an ApiClient and caches its answers per catalog, schema and table key.
 * Column definitions, select fields and connection fields each have their own Hashtable, and the
 * API name and version are kept in fields. Each fetch builds the key, asks the delegate only on a
 * miss, then returns from the cache; clearCache empties all of it so later calls reach the
 * delegate again.
 */
package VelviMex;

import java.util.Hashtable;

/**
 * Wraps the connection and caches the metadata it returns
 *
 */
final class CachedMetadataProvider implements ApiClient
{
	private final Connection2 delegate;
	private String cachedName;
	private String cachedDescription;
	private Hashtable<String, FieldCollector> metadataCache;
	private Hashtable<String, SelectFieldSet> statisticsCache;
	private Hashtable<String, SelectFieldSet> connectionsCache;

	public CachedMetadataProvider(Connection2 delegate)
	{
		metadataCache = new Hashtable<String, FieldCollector>();
		statisticsCache = new Hashtable<String, SelectFieldSet>();
		connectionsCache = new Hashtable<String, SelectFieldSet>();
		this.delegate = delegate;
	}

	@Override
	public ColumnDefinition2[] fetchFieldArrays(String catalog,
			String schema, String table) throws Exception
	{
		String key = CacheKeyBuilder.build(catalog, schema, table);
		// On a miss the delegate's columns are stored without checks, so an empty column list is
		// cached too, unlike the two field caches below.
		if (!metadataCache.containsKey(key))
		{
			ColumnDefinition2[] fields = delegate.fetchColumns(
					catalog, schema, table);
			metadataCache.put(key, new FieldCollector(fields));
		}
		return metadataCache.get(key).getColumns();
	}

	@Override
	public SelectFields[] fetchRecords(String catalog,
			String schema, String table) throws Exception
	{
		SelectFields[] view;
		String key = CacheKeyBuilder.build(catalog, schema, table);
		if (!statisticsCache.containsKey(key))
		{
			SelectFields[] imported = new SelectFields[0];
			// A DataConnection is asked through its wrapper call, whose getFields supplies the
			// array; any other connection returns the array directly.
			if (delegate instanceof DataConnection)
				view = ((DataConnection) delegate).fetchRecordsWrapper(
						catalog, schema, table).getFields();
			else
				view = delegate.fetchSelectFields(
					catalog, schema, table);
			// Null and empty results are never cached, so a table without fields goes to the
			// delegate on every call; null is turned into a new empty array.
			if (view == null)
				return new SelectFields[0];
			if (view.length == 0)
				return view;
			statisticsCache.put(key, new SelectFieldSet(view));
		}
		return statisticsCache.get(key).getFields();
	}

	@Override
	public SelectFields[] fetchConnections(String catalog,
			String schema, String table) throws Exception
	{
		SelectFields[] view;
		String key = CacheKeyBuilder.build(catalog, schema, table);
		if (!connectionsCache.containsKey(key))
		{
			SelectFields[] imported = new SelectFields[0];
			if (delegate instanceof DataConnection)
				view = ((DataConnection) delegate).fetchConnectionsWrapper(
						catalog, schema, table).getFields();
			else
				view = delegate.fetchConnectionFields(
					catalog, schema, table);
			if (view == null)
				return new SelectFields[0];
			if (view.length == 0)
				return view;
			connectionsCache.put(key, new SelectFieldSet(view));
		}
		return connectionsCache.get(key).getFields();
	}

	@Override
	public ArgumentDescriptor[] fetchEdges(String catalog,
			String schema, String table) throws Exception
	{
		// Edges are not looked up; each call returns a new empty array.
		return new ArgumentDescriptor[] {};
	}

	@Override
	public String getApiName()
	{
		// A null from the delegate is not remembered, so the delegate is asked again next time.
		if (cachedName == null)
			cachedName = delegate.getApiName();
		return cachedName;
	}

	@Override
	public String getApiVersion()
	{
		if (cachedDescription == null)
			cachedDescription = delegate.getApiVersion();
		return cachedDescription;
	}

	public void clearCache()
	{
		statisticsCache.clear();
		connectionsCache.clear();
		metadataCache.clear();
		cachedName = null;
		cachedDescription = null;
	}

}
