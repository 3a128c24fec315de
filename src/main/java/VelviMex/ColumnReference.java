package VelviMex;

/**
 * A column as the parser makes it: a {@link ColumnRef} that also knows whether its name was
 * quoted and whether it refers to an outer query.
 */
class ColumnReference extends ColumnRef
{
	private final boolean quoted;
	private final boolean outer;

	public ColumnReference(QuerySpec table, String name)
	{
		this(table, name, null);
	}

	/** A column qualified by the named table (none when tableName is null). */
	public ColumnReference(String tableName, String name)
	{
		this(tableName == null ? null : QuerySpec.forTable(tableName).build(), name);
	}

	public ColumnReference(QuerySpec table, String name, String alias)
	{
		// A non-null alias counts as given; such a column is taken as unquoted and not outer.
		this(table, name, alias, false, alias != null, false);
	}

	public ColumnReference(QuerySpec table, String name, String alias, boolean quoted, boolean hasAlias, boolean outer)
	{
		// Without hasAlias the alias is dropped, even when one is passed.
		super(table, name, hasAlias ? alias : null);
		this.quoted = quoted;
		this.outer = outer;
	}

	/** The qualifier (table alias or name), or null. */
	public String getQualifier()
	{
		return getTableName();
	}

	public boolean isQuoted()
	{
		return quoted;
	}

	public boolean isOuter()
	{
		return outer;
	}
}
