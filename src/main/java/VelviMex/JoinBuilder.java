package VelviMex;

import java.util.List;

/**
 * Runs a join chain (a {@link Projection} over a {@link Filter} over an optional {@link Join})
 * on each SELECT of a query: the nested ones (FROM and WHERE sub-queries, the sides of a set
 * operation) first, so that a sub-query is converted before the query that holds it. An error
 * goes to the error list.
 */
class JoinBuilder
{
	private final Projection next;
	private final List<Exception> errors;

	public JoinBuilder(Projection next, List<Exception> errors)
	{
		this.next = next;
		this.errors = errors;
	}

	public void build(JoinNode node, ApiClient client, RewriteContext context)
	{
		try
		{
			// The first exception ends the walk, so later SELECTs are not converted.
			walk(node);
		}
		catch (Exception e)
		{
			errors.add(e);
		}
	}

	private void walk(QueryBlock block) throws Exception
	{
		if (block instanceof CompositeNode)
		{
			// Both sides of a set operation are walked; the chain never runs on the set operation
			// itself.
			walk(((CompositeNode) block).getLeft());
			walk(((CompositeNode) block).getRight());
			return;
		}
		if (!(block instanceof SelectBlock))
			return;
		SelectBlock select = (SelectBlock) block;
		// Nested queries go first, so each sub-query is converted before the chain runs on this
		// SELECT.
		for (JoinNode query : select.getFromSubqueries())
			walk(query);
		for (JoinNode query : Filter.subqueries(select.getCondition()))
			walk(query);
		next.apply(select);
	}
}
