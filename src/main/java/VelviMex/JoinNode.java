package VelviMex;

import java.util.List;

/**
 * A query expression: a table (see {@link #of}), a SELECT ({@link SelectBlock}) or a set
 * operation ({@link CompositeNode}).
 */
class JoinNode extends QueryBlock
{
	protected ClauseList<OrderItem> orderBy = new ClauseList<OrderItem>();
	protected Expression limit;
	protected Expression offset;

	public JoinNode(ParseContext context)
	{
		super(context);
	}

	@Override
	protected void copyFrom(QueryBlock block)
	{
		super.copyFrom(block);
		if (block instanceof JoinNode)
		{
			JoinNode join = (JoinNode) block;
			// The ORDER BY list goes through ClauseList.copyOf; LIMIT and OFFSET share the other
			// block's expressions.
			orderBy = ClauseList.copyOf(join.orderBy);
			limit = join.limit;
			offset = join.offset;
		}
	}

	public ClauseList<OrderItem> getOrderBy()
	{
		return orderBy;
	}

	public ClauseList<OrderItem> getOrderItems()
	{
		return orderBy;
	}

	public void setOrderBy(ClauseList<OrderItem> orderBy)
	{
		this.orderBy = ClauseList.copyOf(orderBy);
	}

	/** The LIMIT expression, or null. */
	public Expression getLimitClause()
	{
		return limit;
	}

	/** The LIMIT as a number; null when there is none or it is no constant. */
	public Integer getLimit()
	{
		return number(limit);
	}

	public void setLimit(Expression limit)
	{
		this.limit = limit;
	}

	public void setLimit(Integer limit)
	{
		// Stored as a NUMBER literal: 10 gives the literal "10"; null removes the LIMIT.
		this.limit = limit == null ? null : new Literal(DataType.NUMBER, limit.toString());
	}

	public void addLimit(Literal limit)
	{
		setLimit(limit);
	}

	/** The OFFSET expression, or null. */
	public Expression getOffsetClause()
	{
		return offset;
	}

	/** The OFFSET as a number; null when there is none or it is no constant. */
	public Integer getOffset()
	{
		return number(offset);
	}

	public void setOffset(Expression offset)
	{
		this.offset = offset;
	}

	private static Integer number(Expression e)
	{
		// A value toInt cannot read gives -1, and any negative result gives null: LIMIT -5 reads
		// as null.
		int value = e == null ? -1 : e.toInt(-1);
		return value < 0 ? null : Integer.valueOf(value);
	}

	/** The joins of the FROM spec. */
	@Override
	public List<JoinClause> getJoins()
	{
		// Without a spec a new empty list is returned, so adding to it changes nothing.
		return spec == null ? new ClauseList<JoinClause>() : spec.getJoins();
	}

	/** The number of tables in the FROM clause (the spec and its joins). */
	public int getTableCount()
	{
		// FROM a JOIN b JOIN c gives 3; no spec gives 0.
		return spec == null ? 0 : 1 + spec.getJoins().size();
	}

	/** ORDER BY, LIMIT and OFFSET as SQL text, each with a leading space. */
	protected String tailText()
	{
		// For example " ORDER BY x LIMIT 10 OFFSET 5"; empty when there is none of them.
		StringBuilder buf = new StringBuilder();
		if (!orderBy.isEmpty())
			buf.append(" ORDER BY ").append(orderBy);
		if (limit != null)
			buf.append(" LIMIT ").append(limit);
		if (offset != null)
			buf.append(" OFFSET ").append(offset);
		return buf.toString();
	}

	/** The node for a table [schema.]name [alias]. */
	public static JoinNode of(String schema, String name, String alias)
	{
		// An empty alias is taken as none.
		return of(QuerySpec.create(schema, name, StringUtils.isNullOrEmpty(alias) ? null : alias).build());
	}

	public static JoinNode of(QuerySpec spec)
	{
		JoinNode node = new JoinNode(null);
		node.spec = spec;
		// The node's alias is the spec's alias.
		node.alias = spec.getAlias();
		return node;
	}

	public String getSchema()
	{
		return spec == null ? null : spec.getSchema();
	}

	public String getName()
	{
		return spec == null ? null : spec.getName();
	}

	/** The spec this node refers to, as passed to a {@link Visitor}. */
	public QuerySpec toReference()
	{
		return spec;
	}

	public String toQuotedString(char quote)
	{
		// Needs a spec; unlike getSchema there is no null check here.
		return spec.toQuotedString(quote);
	}

	@Override
	public String toString()
	{
		return "TABLE " + spec;
	}
}
