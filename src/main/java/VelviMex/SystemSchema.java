package VelviMex;

import java.util.HashMap;
import java.util.List;

/**
 * A system table (sys_...): its columns and the rows it computes when a query reads it. A
 * subclass sets columnDefinitions in initColumns and builds its rows in getRows.
 */
abstract class SystemSchema
{
	private final String tableName;
	protected ColumnDefinition2[] columnDefinitions;

	public SystemSchema(String tableName)
	{
		this.tableName = tableName;
	}

	/** The system table of the name (sys_connection_hierarchy), or null when it is none. */
	public static SystemSchema forName(String name) throws Exception
	{
		// The name is compared ignoring case; each call makes a new schema object.
		return "sys_connection_hierarchy".equalsIgnoreCase(name) ? new ConnectionHierarchySchema() : null;
	}

	public String getTableName()
	{
		return tableName;
	}

	/** A VARCHAR column of the table at the position (from 0). */
	public ColumnDefinition2 createColumn(int index, String name, int size)
	{
		ColumnDefinition2 column = new ColumnDefinition2(name, java.sql.Types.VARCHAR, size);
		column.typeName = "varchar";
		// Ordinals count from 1, as in JDBC: index 0 gets ordinal 1.
		column.ordinal = index + 1;
		column.readOnly = true;
		return column;
	}

	/** Called by a subclass after it set its columns: they belong to this table. */
	public void initColumns() throws Exception
	{
		// columnDefinitions must be set before this loop runs; a null array throws
		// NullPointerException.
		for (ColumnDefinition2 column : columnDefinitions)
			column.tableName = tableName;
	}

	public ColumnDefinition2[] getColumns() throws Exception
	{
		// Built on first use; later calls return the same array.
		if (columnDefinitions == null)
			initColumns();
		return columnDefinitions;
	}

	/** The rows of the table for the query node that reads it, each a ValueMap keyed by column name. */
	public abstract List<ValueMap> getRows(DbConnection connection, RequestInfo requestInfo, JoinNode table, BatchInfo batchInfo) throws Exception;

	/**
	 * The value the query fixes for the column, or null when it fixes none (every row is made).
	 * The engine applies the WHERE clause to the rows afterwards, so a table node narrows nothing
	 * here.
	 */
	public String getFilterValue(JoinNode table, String column, BatchInfo batchInfo)
	{
		return null;
	}

	/** The columns a row is made of: all the table's columns (no selection narrows them). */
	public ColumnDefinition2[] resolveColumns(ColumnDefinition2[] columns, Object selection)
	{
		return columns;
	}

	/** The columns by lowercased name. */
	public HashMap<String, ColumnDefinition2> buildColumnMap(ColumnDefinition2[] columns)
	{
		HashMap<String, ColumnDefinition2> map = new HashMap<String, ColumnDefinition2>();
		for (ColumnDefinition2 column : columns)
			map.put(column.getName().toLowerCase(), column);
		return map;
	}
}
