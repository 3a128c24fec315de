package VelviMex;

/**
 * Checks a query before the join rules rewrite it: the query of every x IN (query) of a WHERE or
 * HAVING, at any depth, must give one column. The query is valid when it is a query expression
 * (a SELECT or a set operation) and passed the check; a failed check throws.
 */
class Validator
{
	private boolean valid;

	public Validator()
	{
	}

	public void validate(Node node) throws Exception
	{
		// Reset first, so a non-query node or a failed check leaves isValid false.
		valid = false;
		if (!(node instanceof JoinNode))
			return;
		check((QueryBlock) node);
		valid = true;
	}

	public boolean isValid()
	{
		return valid;
	}

	private void check(QueryBlock block) throws Exception
	{
		// A set operation is valid only when both of its sides are.
		if (block instanceof CompositeNode)
		{
			check(((CompositeNode) block).getLeft());
			check(((CompositeNode) block).getRight());
			return;
		}
		if (!(block instanceof SelectBlock))
			return;
		SelectBlock select = (SelectBlock) block;
		// Queries in FROM are checked as well, at any depth.
		for (JoinNode query : select.getFromSubqueries())
			check(query);
		QueryTransformer walker = new QueryTransformer()
		{
			@Override
			protected Expression filterNode(Expression node) throws Exception
			{
				// Sub-queries nested inside the condition are checked recursively before this
				// node's own rule.
				if (node.getSubquery() != null)
					check(node.getSubquery().getQuery());
				// This applies to any comparison whose right side is a sub-query, not only IN. For
				// example, x = (SELECT a, b ...) also throws, and so does SELECT *.
				if (node instanceof ArgumentKey && ((ArgumentKey) node).getRight() instanceof SubqueryExpression)
				{
					JoinNode query = ((ArgumentKey) node).getRight().getSubquery().getQuery();
					ClauseList<Expression2> items = query.getSelectList();
					if (items.size() != 1 || (items.get(0) instanceof StarItem))
						throw ErrorMapper.createException(ErrorCategory.SQL, "The sub-query of IN must give one column: {0}.", new Object[] { query.toString() });
				}
				return super.filterNode(node);
			}
		};
		// Only WHERE and HAVING are walked; expressions in the select list are not checked here.
		walker.visit(select.getCondition());
		walker.visit(select.getHaving());
	}
}
