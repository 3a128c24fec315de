package VelviMex;

/**
 * Walks the clauses of a statement and rebuilds the expressions a hook changes. For every
 * expression of a clause, {@link #filterExpression(Expression2)} sees the item first and
 * {@link #filterNode(Expression)} then rewrites it and, through {@link #rewriteExpression} and
 * {@link #rewriteCondition}, its operands. A hook that returns null drops the expression.
 * {@link #clauseType} tells the hooks which clause is walked. Unchanged nodes come back as the
 * same instances.
 */
abstract class QueryTransformer
{
	/**
	 * Set before each clause is walked and back to NONE after a select; transform() of any other
	 * block kind leaves it at CRITERIA.
	 */
	protected ClauseType clauseType = ClauseType.NONE;
	/** The index of the FROM source being walked (0 for the main table). */
	protected int sourceIndex;
	/**
	 * Holds the output of the last rewrite() call for getResult().
	 */
	private Expression result;

	/** Transforms the statement's block; true when something changed. */
	public boolean transform(DmlStatement statement) throws Exception
	{
		QueryBlock block = statement.getBlock();
		if (block instanceof SelectBlock)
			return transformSelect((SelectBlock) block);
		if (block instanceof CompositeNode)
		{
			CompositeNode set = (CompositeNode) block;
			// The left result is kept first so that the right side is always walked; "left ||
			// transform(...)" would skip the right side once the left had changed.
			boolean left = transform(new DmlStatement(set.getLeft()));
			return transform(new DmlStatement(set.getRight())) || left;
		}
		clauseType = ClauseType.CRITERIA;
		Condition where = block.getCondition();
		// The hooks must return a Condition here, or the cast in rewriteWhole throws
		// ClassCastException.
		Condition changed = rewriteWhole(where);
		if (changed != where)
			block.setCondition(changed);
		return changed != where;
	}

	/** The same as {@link #transform(DmlStatement)}. */
	public boolean apply(DmlStatement statement) throws Exception
	{
		return transform(statement);
	}

	/** Rewrites a condition on its own (the WHERE of a request). */
	public Condition process(Condition condition) throws Exception
	{
		clauseType = ClauseType.CRITERIA;
		return rewriteWhole(condition);
	}

	/** Rewrites the condition; the rewritten one is {@link #getResult()}. True when it changed. */
	public boolean rewrite(Condition condition) throws Exception
	{
		// A null condition gives a null result and false.
		result = condition == null ? null : rewriteCondition(condition);
		return result != condition;
	}

	public boolean rewrite(Expression expression) throws Exception
	{
		result = visit(expression);
		return result != expression;
	}

	public Expression getResult()
	{
		return result;
	}

	protected boolean transformSelect(SelectBlock select) throws Exception
	{
		boolean changed = false;
		clauseType = ClauseType.TABLE;
		// Each select starts at the main FROM item.
		sourceIndex = 0;
		QuerySpec spec = select.getSpec();
		if (spec != null)
		{
			QuerySpec newSpec = transform(spec);
			if (newSpec != spec)
			{
				select.setSpec(newSpec);
				changed = true;
			}
		}
		clauseType = ClauseType.COLUMNS;
		// visitList gives null when no item changed, so the select list is replaced only on a
		// change.
		ClauseList<Expression2> items = visitList(select.getSelectList());
		if (items != null)
		{
			select.setSelectList(items);
			changed = true;
		}
		clauseType = ClauseType.CRITERIA;
		Condition where = select.getCondition();
		Condition newWhere = rewriteWhole(where);
		if (newWhere != where)
		{
			select.setCondition(newWhere);
			changed = true;
		}
		clauseType = ClauseType.GROUPBY;
		ClauseList<Expression2> groupBy = visitList(select.getGroupBy());
		if (groupBy != null)
		{
			select.setGroupBy(groupBy);
			changed = true;
		}
		clauseType = ClauseType.HAVING;
		Condition having = select.getHaving();
		Condition newHaving = rewriteWhole(having);
		if (newHaving != having)
		{
			select.setHaving(newHaving);
			changed = true;
		}
		clauseType = ClauseType.ORDERBY;
		ClauseList<OrderItem> orderBy = new ClauseList<OrderItem>();
		boolean orderChanged = false;
		// A dropped item (null) counts as a change and is left out; unchanged items stay the same
		// instance.
		for (OrderItem item : select.getOrderBy())
		{
			Expression e = visit(item.getExpression());
			if (e != item.getExpression())
				orderChanged = true;
			if (e != null)
				orderBy.add(e == item.getExpression() ? item : new OrderItem(e, item.getDirection(), item.getNullOrder(), item.getCollation()));
		}
		if (orderChanged)
		{
			select.setOrderBy(orderBy);
			changed = true;
		}
		clauseType = ClauseType.LIMIT;
		Expression limit = select.getLimitClause();
		// A missing LIMIT stays null, since visit passes null through.
		Expression newLimit = visit(limit);
		if (newLimit != limit)
		{
			select.setLimit(newLimit);
			changed = true;
		}
		clauseType = ClauseType.OFFSET;
		Expression offset = select.getOffsetClause();
		Expression newOffset = visit(offset);
		if (newOffset != offset)
		{
			select.setOffset(newOffset);
			changed = true;
		}
		clauseType = ClauseType.NONE;
		return changed;
	}

	/** A table spec of the FROM clause; the spec as it is by default. */
	protected QuerySpec transform(QuerySpec spec) throws Exception
	{
		return spec;
	}

	/** Sees each clause item before its operands are walked; the item as it is by default. */
	protected Expression2 filterExpression(Expression2 expression) throws Exception
	{
		return expression;
	}

	/** Rewrites an expression and its operands. */
	protected Expression filterNode(Expression expression) throws Exception
	{
		return rewriteExpression(expression);
	}

	/** Rewrites the operands of an expression; conditions go to {@link #rewriteCondition}. */
	protected Expression rewriteExpression(Expression expression) throws Exception
	{
		if (expression instanceof Condition)
		{
			// a condition in the select list keeps its alias
			Condition c = rewriteCondition((Condition) expression);
			// Set only when the rewrite made a new condition without an alias of its own.
			if (c != null && c != expression && c.getAlias() == null)
				c.setAlias(expression.getAlias());
			return c;
		}
		if (expression instanceof FunctionCall)
		{
			FunctionCall call = (FunctionCall) expression;
			ClauseList<Expression2> args = new ClauseList<Expression2>();
			boolean changed = false;
			for (Expression2 arg : call.getArguments())
			{
				Expression e = visit(arg);
				changed |= e != arg;
				// The hooks must return an Expression2 for an argument, or this cast throws.
				args.add((Expression2) e);
			}
			if (!changed)
				return call;
			// The copy keeps the name, the alias and DISTINCT.
			FunctionCall copy = new FunctionCall(call.getName(), call.getAlias(), args);
			copy.setDistinct(call.isDistinct());
			return copy;
		}
		if (expression instanceof BinaryExpression)
		{
			BinaryExpression b = (BinaryExpression) expression;
			Expression l = visit(b.getLeft());
			Expression r = visit(b.getRight());
			if (l == b.getLeft() && r == b.getRight())
				return b;
			BinaryExpression copy = new BinaryExpression(b.getOperator(), l, r);
			copy.setAlias(b.getAlias());
			return copy;
		}
		if (expression instanceof ExpressionList)
		{
			Expression[] items = ((ExpressionList) expression).getItems();
			Expression[] copy = new Expression[items.length];
			boolean changed = false;
			for (int i = 0; i < items.length; i++)
			{
				copy[i] = visit(items[i]);
				changed |= copy[i] != items[i];
			}
			if (!changed)
				return expression;
			// An ArrayValue stays one; any other list comes back as a ListExpression.
			return expression instanceof ArrayValue ? new ArrayValue(copy) : new ListExpression(copy);
		}
		return expression;
	}

	/** Rewrites the operands of AND/OR, NOT and comparisons. */
	protected Condition rewriteCondition(Condition condition) throws Exception
	{
		if (condition instanceof AndFilter)
		{
			AndFilter f = (AndFilter) condition;
			Expression l = visit(f.getLeft());
			Expression r = visit(f.getRight());
			if (l == f.getLeft() && r == f.getRight())
				return f;
			// With one side dropped the other stands alone, and it must be a Condition. With both
			// dropped the result is null.
			if (l == null || r == null)
				return (Condition) (l == null ? r : l);
			// Keeps the operator, so AND and OR both survive the rebuild.
			return new AndFilter(l, f.getOperator(), r);
		}
		if (condition instanceof NotPredicate)
		{
			Expression operand = ((NotPredicate) condition).getOperand();
			Expression e = visit(operand);
			// Dropping the operand drops the whole NOT.
			return e == operand ? condition : e == null ? null : new NotPredicate(e);
		}
		if (condition instanceof ArgumentKey)
		{
			ArgumentKey k = (ArgumentKey) condition;
			Expression l = visit(k.getLeft());
			Expression r = visit(k.getRight());
			if (l == k.getLeft() && r == k.getRight())
				return k;
			return copyComparison(k, l, r);
		}
		return condition;
	}

	/** A comparison of the same class and operator as k over other operands. */
	protected static ArgumentKey copyComparison(ArgumentKey k, Expression left, Expression right)
	{
		return copyComparison(k, left, k.getOperator(), right);
	}

	protected static ArgumentKey copyComparison(ArgumentKey k, Expression left, Operator op, Expression right)
	{
		// Only these three classes are rebuilt as themselves; any other subclass of ArgumentKey
		// comes back as a plain ArgumentKey.
		if (k instanceof ParameterComparison)
			return new ParameterComparison(left, op, right);
		if (k instanceof Criterion)
			return new Criterion(left, op, right);
		if (k instanceof ComparisonPredicate)
			return new ComparisonPredicate(left, op, right);
		return new ArgumentKey(left, op, right);
	}

	private Condition rewriteWhole(Condition condition) throws Exception
	{
		Expression e = visit(condition);
		return (Condition) e;
	}

	/** One expression through both hooks. */
	protected Expression visit(Expression expression) throws Exception
	{
		if (expression == null)
			return null;
		// Only Expression2 items pass filterExpression; a null from it skips filterNode.
		Expression e = expression instanceof Expression2 ? filterExpression((Expression2) expression) : expression;
		return e == null ? null : filterNode(e);
	}

	/** The list walked item by item; null when no item changed. */
	private ClauseList<Expression2> visitList(ClauseList<Expression2> list) throws Exception
	{
		ClauseList<Expression2> copy = new ClauseList<Expression2>();
		boolean changed = false;
		for (Expression2 item : list)
		{
			Expression e = visit(item);
			changed |= e != item;
			if (e != null)
			{
				// A rewritten item takes over the old alias when it has none.
				if (e != item && item.getAlias() != null && e.getAlias() == null)
					e.setAlias(item.getAlias());
				copy.add((Expression2) e);
			}
		}
		// An empty list gives null; a list whose items were all dropped gives an empty copy.
		return changed ? copy : null;
	}
}
