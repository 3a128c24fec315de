package VelviMex;

/**
 * Builds a copy of a column reference qualified with another table spec.
 */
class ColumnRefBuilder
{
	private ColumnRef column;
	private QuerySpec context;
	private String alias;

	public ColumnRefBuilder column(ColumnRef column)
	{
		this.column = column;
		return this;
	}

	/** The table spec the column is qualified with. */
	public ColumnRefBuilder context(QuerySpec context)
	{
		this.context = context;
		return this;
	}

	public ColumnRefBuilder alias(String alias)
	{
		this.alias = alias;
		return this;
	}

	public Expression build()
	{
		// Quoted and outer carry over only from a ColumnReference; any other ColumnRef gives
		// false.
		boolean quoted = column instanceof ColumnReference && ((ColumnReference) column).isQuoted();
		boolean outer = column instanceof ColumnReference && ((ColumnReference) column).isOuter();
		// hasAlias follows the builder's alias, so without one the result has none; the column's
		// own alias is not kept.
		return new ColumnReference(context, column.getName(), alias, quoted, alias != null, outer);
	}
}
