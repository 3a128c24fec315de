package VelviMex;

import java.util.List;

/**
 * Walks a SELECT for the queries nested in it (the nested queries of its FROM clause and joins,
 * and the sub-queries of its select list, WHERE, HAVING and ON conditions) and hands each to the
 * parent stage's {@link QueryVisitor#postVisit}.
 */
class NodeVisitor extends QueryVisitor
{
	private final QueryEnvironment environment;
	private final RewriteContext context;

	/**
	 * The environment and context go unchanged to every postVisit call.
	 */
	public NodeVisitor(QueryVisitor parent, List<Exception> exceptions, QueryEnvironment environment, RewriteContext context)
	{
		super(parent, exceptions);
		this.environment = environment;
		this.context = context;
	}

	/**
	 * Order of the walk: FROM spec, select list, WHERE, then HAVING.
	 */
	public void walk(SelectNode select) throws Exception
	{
		walk(select.getSpec());
		for (Expression2 item : select.getSelectList())
			walk(item);
		walk(select.getWhereCondition());
		walk(select.getHavingCondition());
	}

	private void walk(QuerySpec spec) throws Exception
	{
		// A null spec is a SELECT without FROM.
		if (spec == null)
			return;
		// A derived table's query goes to the parent, and its nested specs and joins are still
		// walked.
		if (spec.getSubQuery() != null)
			parent.postVisit(spec.getSubQuery(), environment, context);
		walk(spec.getNested());
		for (JoinClause join : spec.getJoins())
		{
			walk(join.getSpec());
			walk(join.getCondition());
		}
	}

	private void walk(Expression e) throws Exception
	{
		if (e == null)
			return;
		// An expression with a sub-query goes to the parent and is not walked further. Kinds not
		// listed below, such as columns and literals, end the walk.
		if (e.getSubquery() != null)
			parent.postVisit(e.getSubquery().getQuery(), environment, context);
		else if (e instanceof FunctionCall)
		{
			for (Expression2 arg : ((FunctionCall) e).getArguments())
				walk(arg);
		}
		else if (e instanceof BinaryExpression)
		{
			walk(((BinaryExpression) e).getLeft());
			walk(((BinaryExpression) e).getRight());
		}
		else if (e instanceof AndFilter)
		{
			walk(((AndFilter) e).getLeft());
			walk(((AndFilter) e).getRight());
		}
		else if (e instanceof ArgumentKey)
		{
			walk(((ArgumentKey) e).getLeft());
			walk(((ArgumentKey) e).getRight());
		}
		else if (e instanceof NotPredicate)
			walk(((NotPredicate) e).getOperand());
		else if (e instanceof ExpressionList)
		{
			for (Expression item : ((ExpressionList) e).getItems())
				walk(item);
		}
	}
}
