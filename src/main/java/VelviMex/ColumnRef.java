package VelviMex;

/**
 * A column: [qualifier.]name, where the qualifier is the table spec (name or alias) it belongs to.
 */
class ColumnRef extends NamedExpression implements ClauseElement
{
	protected final String name;
	/**
	 * Not final, so the qualifier can be set after construction.
	 */
	protected QuerySpec source;

	public ColumnRef(String name)
	{
		this(null, name, null);
	}

	public ColumnRef(String name, String alias)
	{
		this(null, name, alias);
	}

	public ColumnRef(QuerySpec source, String name)
	{
		this(source, name, null);
	}

	public ColumnRef(QuerySpec source, String name, String alias)
	{
		this.source = source;
		this.name = name;
		this.alias = alias;
	}

	/**
	 * A column as a rewrite remakes it; the alias is kept when hasAlias is true. A column of the
	 * query model carries no type or arguments of its own (see {@link #getType()}), so these are
	 * not kept.
	 */
	public ColumnRef(QuerySpec source, String name, String alias, DataType type, boolean hasAlias, ClauseList<Expression2> arguments)
	{
		// The alias is dropped when hasAlias is false; type and arguments are not kept.
		this(source, name, hasAlias ? alias : null);
	}

	/** The data type the statement gives the column: none, the type comes from the table when it runs. */
	public DataType getType()
	{
		return null;
	}

	/** The arguments of the column: a column of a table takes none. */
	public ClauseList<Expression2> getArguments()
	{
		// A new empty list on every call, so adding to it changes nothing here.
		return new ClauseList<Expression2>();
	}

	@Override
	public String getName()
	{
		return name;
	}

	/** The column's own name, alias or not: a column reference is looked up by it. */
	@Override
	public String getColumnName()
	{
		// Not the alias: for SELECT a AS b the column name is a.
		return name;
	}

	/** The spec the column is qualified with, or null. */
	public QuerySpec getSource()
	{
		return source;
	}

	public QuerySpec getTable()
	{
		return source;
	}

	/** The qualifier: the alias or name of the source spec, or null. */
	public String getTableName()
	{
		// Uses the source's reference name, so an aliased table gives its alias.
		return source == null ? null : source.getReferenceName();
	}

	@Override
	public boolean isQualified()
	{
		return source != null;
	}

	@Override
	public String toString()
	{
		// Both parts go through QuerySpec.name, giving the text qualifier.name.
		String n = QuerySpec.name(name);
		return source == null ? n : QuerySpec.name(source.getReferenceName()) + "." + n;
	}
}
