package VelviMex;

/**
 * A statement that writes rows to its spec: the column = value assignments of one row, or the
 * column list filled by a query (INSERT ... SELECT ... FROM #TEMP).
 */
abstract class WriteQuery extends QueryBlock
{
	/**
	 * Used only with a query; a single row is written from the inherited assignments instead.
	 */
	protected ClauseList<Expression2> columns = new ClauseList<Expression2>();
	protected JoinNode query;

	protected WriteQuery(ParseContext context)
	{
		super(context);
	}

	/** The SQL keyword of the statement. */
	protected abstract String keyword();

	/**
	 * The written columns: the column = value assignments of a single row, or the column list
	 * filled by the query.
	 */
	@Override
	public ClauseList<Expression2> getColumns()
	{
		// Which list is returned depends only on whether a query is set.
		return query == null ? assignments : columns;
	}

	/** The query the rows come from, or null. */
	public JoinNode getQuery()
	{
		return query;
	}

	@Override
	protected void copyFrom(QueryBlock block)
	{
		super.copyFrom(block);
		if (block instanceof WriteQuery)
		{
			// The column list is copied, while the query is shared with the source block.
			columns = ClauseList.copyOf(((WriteQuery) block).columns);
			query = ((WriteQuery) block).query;
		}
	}

	@Override
	public void process(Visitor visitor) throws Exception
	{
		super.process(visitor);
		// The query's table specs are visited after the statement's own.
		if (query != null)
			query.accept(visitor);
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder(keyword()).append(' ').append(spec);
		if (query != null)
			return buf.append(" (").append(columns).append(") ").append(query).toString();
		ClauseList<Expression2> names = new ClauseList<Expression2>();
		ClauseList<Expression2> values = new ClauseList<Expression2>();
		for (Expression2 a : assignments)
		{
			// Each assignment must be an ArgumentKey with the column on the left and the value on
			// the right, e.g. giving "INSERT t (a, b) VALUES (1, 2)".
			names.add((Expression2) ((ArgumentKey) a).getLeft());
			values.add((Expression2) ((ArgumentKey) a).getRight());
		}
		return buf.append(" (").append(names).append(") VALUES (").append(values).append(')').toString();
	}
}
