package VelviMex;

/**
 * The select item * or table.*.
 */
class StarItem extends NamedExpression
{
	private final QuerySpec table;

	public StarItem()
	{
		// A null table means the unqualified *.
		this(null);
	}

	public StarItem(QuerySpec table)
	{
		this.table = table;
	}

	/** The spec of table.*, or null for a plain *. */
	public QuerySpec getTable()
	{
		return table;
	}

	@Override
	public boolean isQualified()
	{
		return table != null;
	}

	@Override
	public String toString()
	{
		// Only table.* needs the reference name, passed through QuerySpec.name.
		return table == null ? "*" : QuerySpec.name(table.getReferenceName()) + ".*";
	}
}
