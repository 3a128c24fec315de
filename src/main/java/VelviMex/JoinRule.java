package VelviMex;

import java.util.Hashtable;

/**
 * How a child table is reached through its parent: the child's column(s) are the parent table's
 * column(s), read from the parent rows first. A rule may also carry a filter for the parent query
 * (a condition or a WHERE text), the parent columns the child needs, column aliases (child column
 * to parent column) and an ORDER BY ... LIMIT clause pushed onto the parent query.
 */
class JoinRule
{
	/** The child column the parent key fills (the first one when there are several). */
	public String column;
	public String[] columns;
	/** The parent table (the first one when the owner is one of several tables). */
	public QuerySpec target;
	public String[] targetTables;
	public String[] parentColumns;
	/** Parent columns the child rows also need. */
	public String[] requiredColumns;
	/** The filter of the parent query: a Condition, or WHERE text. */
	public Object filter;
	public String orderClause;
	private final Hashtable<String, String> aliases = new Hashtable<String, String>();

	public JoinRule(String column, String table, String parentColumn)
	{
		this(new String[] { column }, table == null ? null : new String[] { table }, parentColumn == null ? null : new String[] { parentColumn }, null, null);
	}

	public JoinRule(String column, String table, String parentColumn, String[] requiredColumns)
	{
		this(new String[] { column }, table == null ? null : new String[] { table }, parentColumn == null ? null : new String[] { parentColumn }, null, requiredColumns);
	}

	public JoinRule(String column, String table, String parentColumn, Condition filter)
	{
		this(new String[] { column }, table == null ? null : new String[] { table }, parentColumn == null ? null : new String[] { parentColumn }, filter, null);
	}

	public JoinRule(String column, String table, String parentColumn, String where)
	{
		this(new String[] { column }, table == null ? null : new String[] { table }, parentColumn == null ? null : new String[] { parentColumn }, where, null);
	}

	public JoinRule(String[] columns, String table, String[] parentColumns, String[] requiredColumns)
	{
		this(columns, new String[] { table }, parentColumns, null, requiredColumns);
	}

	public JoinRule(String column, String[] tables, String parentColumn, Condition filter, String[] requiredColumns)
	{
		this(new String[] { column }, tables, new String[] { parentColumn }, filter, requiredColumns);
	}

	private JoinRule(String[] columns, String[] tables, String[] parentColumns, Object filter, String[] requiredColumns)
	{
		this.columns = columns;
		this.column = columns[0];
		this.targetTables = tables;
		this.target = tables == null || tables.length == 0 ? null : QuerySpec.forTable(tables[0]).build();
		this.parentColumns = parentColumns;
		this.filter = filter;
		this.requiredColumns = requiredColumns;
		// each child key column is its parent column
		for (int i = 0; parentColumns != null && i < columns.length && i < parentColumns.length; i++)
			addAlias(columns[i], parentColumns[i]);
	}

	/** Names the parent column a child column is read from. */
	public void addAlias(String childColumn, String parentColumn)
	{
		aliases.put(StringUtils.normalize(childColumn), parentColumn);
	}

	/** Child column to parent column, keyed by the normalized child column name. */
	public Hashtable<String, String> getAliases()
	{
		return aliases;
	}

	/** A rule of its own with the same columns, parent tables, filter, aliases and clause. */
	public JoinRule copy()
	{
		JoinRule copy = new JoinRule(columns, targetTables, parentColumns, filter, requiredColumns);
		copy.aliases.putAll(aliases);
		copy.orderClause = orderClause;
		return copy;
	}
}
