package VelviMex;

/**
 * A SELECT a select rewriter made from another: a copy of it that keeps the select list it is
 * given (not a copy), so that the rewriter can fill the list after the wrapper is in place.
 */
class SubqueryWrapper extends SelectNode
{
	/** Which clauses of the copied SELECT the wrapper keeps. */
	enum Mode
	{
		/** All of them: the wrapper is the query itself, nested in an outer one. */
		Full,
		/** None but DISTINCT and the FROM: the wrapper only selects from its nested query. */
		None
	}

	private final boolean nested;
	private final Mode mode;
	/** The select list of the copied SELECT (kept by a Full wrapper), or null. */
	private ClauseList<Expression2> original;

	public SubqueryWrapper(SelectNode select, boolean nested, Mode mode)
	{
		super(select.getContext());
		// copyFrom fills every clause first, so the None branch below has clauses to clear.
		copyFrom(select);
		this.nested = nested;
		this.mode = mode;
		if (mode == Mode.Full)
			original = ClauseList.copyOf(selectList);
		if (mode == Mode.None)
		{
			condition = null;
			groupBy.clear();
			having = null;
			orderBy.clear();
			limit = null;
			offset = null;
			restoreOrder();
		}
	}

	/**
	 * An outer query that selects * and its own items from a Full wrapper gives the columns in
	 * the order of the wrapped SELECT's list: its own items where they stood, the inner columns
	 * by name in between. A star in the wrapped list leaves the star first.
	 */
	private void restoreOrder()
	{
		// Only an outer list that starts with * and selects from a wrapper is reordered; a None
		// wrapper below has no original list.
		if (spec == null || !(spec.getSubQuery() instanceof SubqueryWrapper) || selectList.isEmpty() || !(selectList.get(0) instanceof StarItem))
			return;
		ClauseList<Expression2> inner = ((SubqueryWrapper) spec.getSubQuery()).original;
		if (inner == null)
			return;
		QuerySpec table = QuerySpec.aliased(spec.getReferenceName()).build();
		ClauseList<Expression2> ordered = new ClauseList<Expression2>();
		for (Expression2 item : inner)
		{
			// A star anywhere in the wrapped list leaves the outer list as it is, star first.
			if (item instanceof StarItem)
				return;
			if (selectList.contains(item))
				ordered.add(item);
			else
				ordered.add(new ColumnRef(table, item.getAlias() != null ? item.getAlias() : item instanceof ColumnRef ? item.getName() : item.toString()));
		}
		selectList = ordered;
	}

	/** True for the inner query of a rewrite. */
	public boolean isNested()
	{
		return nested;
	}

	public Mode getMode()
	{
		return mode;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setSelectList(ClauseList<? extends Expression2> list)
	{
		// No copy is made, so items the rewriter adds to the list later show in this wrapper.
		selectList = (ClauseList<Expression2>) list;
	}
}
