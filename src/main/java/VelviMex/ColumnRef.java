package VelviMex;

/**
 * A column: [qualifier.]name, where the qualifier is the table spec (name or alias) it belongs to.
 */
class ColumnRef extends NamedExpression
{
	protected final String name;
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

	@Override
	public String getName()
	{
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
		String n = QuerySpec.name(name);
		return source == null ? n : QuerySpec.name(source.getReferenceName()) + "." + n;
	}
}
