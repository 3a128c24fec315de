package VelviMex;

/**
 * SELECT [DISTINCT] items FROM spec [WHERE] [GROUP BY] [HAVING] [ORDER BY] [LIMIT] [OFFSET].
 * The FROM spec carries the joins; the WHERE condition and the select list are those of
 * {@link QueryBlock}.
 */
class SelectBlock extends JoinNode
{
	protected boolean distinct;
	/**
	 * Never null: it starts empty, and the setters and copyFrom store a copy of the list they get.
	 */
	protected ClauseList<Expression2> groupBy = new ClauseList<Expression2>();
	protected Condition having;
	protected String groupByMode;
	/** The set operation the block is a side of, or null. */
	protected CompositeNode union;
	/** The read of the block's table from the source (see {@link #getParent()}), made when first asked for. */
	protected DmlStatement parent;

	public SelectBlock(ParseContext context)
	{
		super(context);
	}

	@Override
	protected void copyFrom(QueryBlock block)
	{
		// The GROUP BY list is copied and HAVING is cloned, so later edits to one block do not
		// reach the other.
		super.copyFrom(block);
		if (block instanceof SelectBlock)
		{
			SelectBlock select = (SelectBlock) block;
			distinct = select.distinct;
			groupBy = ClauseList.copyOf(select.groupBy);
			groupByMode = select.groupByMode;
			having = select.having == null ? null : (Condition) select.having.clone();
		}
	}

	public QuerySpec getFrom()
	{
		return spec;
	}

	public void setFrom(QuerySpec spec)
	{
		// setFrom, setSource and setQuerySpec all store the same FROM spec through setSpec.
		setSpec(spec);
	}

	public void setSource(QuerySpec spec)
	{
		setSpec(spec);
	}

	public QuerySpec getQuerySpec()
	{
		return spec;
	}

	public void setQuerySpec(QuerySpec spec)
	{
		setSpec(spec);
	}

	public QuerySpec toQuerySpec()
	{
		return spec;
	}

	public Condition getWhereCondition()
	{
		return condition;
	}

	public void setWhereCondition(Condition condition)
	{
		this.condition = condition;
	}

	/** The nested SELECTs of the FROM clause: its table's and its joins' subqueries. */
	public ClauseList<JoinNode> getFromSubqueries()
	{
		ClauseList<JoinNode> queries = new ClauseList<JoinNode>();
		if (getSpec() != null)
		{
			if (getSpec().getSubQuery() != null)
				queries.add(getSpec().getSubQuery());
			for (JoinClause join : getJoins())
			{
				if (join.getSpec().getSubQuery() != null)
					queries.add(join.getSpec().getSubQuery());
			}
		}
		return queries;
	}

	/** The conditions of the WHERE clause, split at AND; empty without a WHERE clause. */
	public ClauseList<Condition> getFilters()
	{
		ClauseList<Condition> filters = new ClauseList<Condition>();
		addFilters(getCondition(), filters);
		return filters;
	}

	private static void addFilters(Condition condition, ClauseList<Condition> filters)
	{
		// Only AND is split; an OR stays one filter. "a AND (b OR c) AND d" gives a, (b OR c) and
		// d.
		if (condition instanceof AndFilter && ((AndFilter) condition).getOperator() == FilterOperator.And)
		{
			addFilters((Condition) ((AndFilter) condition).getLeft(), filters);
			addFilters((Condition) ((AndFilter) condition).getRight(), filters);
		}
		else if (condition != null)
			filters.add(condition);
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	public void setDistinct(boolean distinct)
	{
		this.distinct = distinct;
	}

	public ClauseList<Expression2> getGroupBy()
	{
		return groupBy;
	}

	public void setGroupBy(ClauseList<? extends Expression2> groupBy)
	{
		this.groupBy = ClauseList.copyOf(groupBy);
	}

	public Condition getHaving()
	{
		return having;
	}

	public Condition getHavingCondition()
	{
		return having;
	}

	public void setHaving(Condition having)
	{
		this.having = having;
	}

	/** Sets the HAVING condition; the expression must be a {@link Condition} (or null). */
	public void setHaving(Expression2 having)
	{
		// Anything other than a Condition or null fails with a ClassCastException.
		this.having = (Condition) having;
	}

	/** The GROUP BY modifier (such as ROLLUP), or null for a plain GROUP BY; the parser reads none. */
	public String getGroupByMode()
	{
		return groupByMode;
	}

	public void setGroupBy(ClauseList<? extends Expression2> groupBy, String mode)
	{
		setGroupBy(groupBy);
		groupByMode = mode;
	}

	/** False for a SELECT without select items (such as a rewriter's wrapper before it is filled). */
	public boolean isValid()
	{
		// Only the select list counts; a FROM or WHERE clause does not make a block valid.
		return !selectList.isEmpty();
	}

	public void setHavingCondition(Condition having)
	{
		this.having = having;
	}

	/** The HAVING condition as a list (empty when there is none). */
	public ClauseList<Condition> getHavingClauses()
	{
		ClauseList<Condition> list = new ClauseList<Condition>();
		if (having != null)
			list.add(having);
		return list;
	}

	/** The OFFSET expression, or null. */
	public Expression getLimitOffset()
	{
		return offset;
	}

	/** The FETCH FIRST clause: none, the parser reads only LIMIT (see {@link #getLimit()}). */
	public Expression getFetch()
	{
		// Always null.
		return null;
	}

	/** The WINDOW definitions: none, the parser reads no window clauses. */
	public ClauseList<Object> getWindows()
	{
		return new ClauseList<Object>();
	}

	/** The LIMIT expression, or null. */
	public Expression getExpression()
	{
		return limit;
	}

	/**
	 * The query that reads the block's table from the source, as the block's parent: its target
	 * starts empty, and the LIMIT a rule gives it is the number of rows the source is asked for
	 * when the block reads one table of the source (see ShopifyTables).
	 */
	public DmlStatement getParent()
	{
		if (parent == null)
			parent = new DmlStatement(new SelectNode(context));
		return parent;
	}

	public CompositeNode getUnion()
	{
		return union;
	}

	public Condition getCriteria()
	{
		return condition;
	}

	public void setCriteria(Expression2 condition)
	{
		this.condition = (Condition) condition;
	}

	/** The select list. */
	@Override
	public ClauseList<Expression2> getColumns()
	{
		return selectList;
	}

	public void setColumns(ClauseList<? extends Expression2> columns)
	{
		setSelectList(columns);
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder("SELECT ");
		if (distinct)
			buf.append("DISTINCT ");
		buf.append(selectList);
		if (spec != null)
			buf.append(" FROM ").append(spec);
		buf.append(whereText());
		// GROUP BY is printed only when non-empty, and HAVING only when set; the tail comes from
		// the base block.
		if (!groupBy.isEmpty())
			buf.append(" GROUP BY ").append(groupBy);
		if (having != null)
			buf.append(" HAVING ").append(having);
		return buf.append(tailText()).toString();
	}
}
