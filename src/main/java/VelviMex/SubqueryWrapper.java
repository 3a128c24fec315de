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

	public SubqueryWrapper(SelectNode select, boolean nested, Mode mode)
	{
		super(select.getContext());
		copyFrom(select);
		this.nested = nested;
		this.mode = mode;
		if (mode == Mode.None)
		{
			condition = null;
			groupBy.clear();
			having = null;
			orderBy.clear();
			limit = null;
			offset = null;
		}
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
		selectList = (ClauseList<Expression2>) list;
	}
}
