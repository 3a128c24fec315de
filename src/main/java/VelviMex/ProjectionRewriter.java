package VelviMex;

import java.util.Hashtable;
import java.util.List;

/**
 * Puts the expressions of the projection in place of their aliases in GROUP BY, HAVING and ORDER
 * BY: SELECT UPPER(cat) AS c, COUNT(*) AS n ... GROUP BY c HAVING n > 1 ORDER BY c groups by
 * UPPER(cat) and filters on COUNT(*) > 1. A name is an alias there when it is unqualified and a
 * select item other than a column of that name carries it. The nested SELECTs of the FROM clause
 * and the sides of a set operation are rewritten too.
 */
class ProjectionRewriter extends QueryVisitor
{
	public ProjectionRewriter(QueryVisitor parent, List<Exception> errors)
	{
		super(parent, errors);
	}

	@Override
	public void visit(QueryBlock block, ApiClient client, ResultSink sink) throws Exception
	{
		apply(block, client, sink);
	}

	public void apply(QueryBlock block, ApiClient client, ResultSink sink)
	{
		try
		{
			rewrite(block);
		}
		catch (Exception e)
		{
			// Errors are collected rather than thrown, so the visit goes on.
			errors.add(e);
		}
	}

	private void rewrite(QueryBlock block) throws Exception
	{
		if (block instanceof CompositeNode)
		{
			rewrite(((CompositeNode) block).getLeft());
			rewrite(((CompositeNode) block).getRight());
			return;
		}
		if (!(block instanceof SelectBlock))
			return;
		SelectBlock select = (SelectBlock) block;
		for (JoinNode query : select.getFromSubqueries())
			rewrite(query);
		final Hashtable<String, Expression2> aliases = new Hashtable<String, Expression2>();
		for (Expression2 item : select.getSelectList())
		{
			// An item whose alias is its own column name (cat AS cat) is skipped, since replacing
			// it would change nothing.
			if (item.getAlias() != null && !(item instanceof ColumnRef && item.getName().equalsIgnoreCase(item.getAlias())))
				aliases.put(item.getAlias().toLowerCase(), item);
		}
		// With no aliases the clauses are left untouched.
		if (aliases.isEmpty())
			return;
		QueryTransformer replacer = new QueryTransformer()
		{
			@Override
			protected Expression filterNode(Expression e) throws Exception
			{
				// Only unqualified references are replaced, because t.c names a column and never
				// an alias.
				Expression2 item = e instanceof ColumnRef && !((ColumnRef) e).isQualified() ? aliases.get(e.getName().toLowerCase()) : null;
				if (item == null)
					return super.filterNode(e);
				// A copy without an alias for each use, so the select item itself is neither
				// shared nor changed.
				Expression2 copy = (Expression2) item.clone();
				copy.setAlias(null);
				return copy;
			}
		};
		ClauseList<Expression2> groupBy = new ClauseList<Expression2>();
		for (Expression2 e : select.getGroupBy())
			groupBy.add((Expression2) replacer.visit(e));
		select.setGroupBy(groupBy);
		select.setHaving((Condition) replacer.visit(select.getHaving()));
		ClauseList<OrderItem> orderBy = new ClauseList<OrderItem>();
		for (OrderItem item : select.getOrderBy())
		{
			Expression e = replacer.visit(item.getExpression());
			// An item whose expression came back as the same object is kept as it is.
			orderBy.add(e == item.getExpression() ? item : new OrderItem(e, item.getDirection(), item.getNullOrder(), item.getCollation()));
		}
		select.setOrderBy(orderBy);
	}
}
