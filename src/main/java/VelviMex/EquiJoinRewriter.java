package VelviMex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Moves the equalities of the WHERE that join two tables into the ON condition of the inner join
 * that brings in the later of the two: FROM a, b WHERE a.x = b.y becomes FROM a JOIN b ON a.x =
 * b.y, so that the join is an equi-join on its own. A cross join that gains a condition becomes an
 * inner join; a FROM clause with a RIGHT or FULL join is left alone. The nested SELECTs of the
 * FROM clause are rewritten too.
 */
class EquiJoinRewriter extends QueryVisitor
{
	public EquiJoinRewriter(QueryVisitor parent, List<Exception> errors)
	{
		super(parent, errors);
	}

	@Override
	public void visit(QueryBlock block, ApiClient client, ResultSink sink) throws Exception
	{
		rewrite(block, client, sink);
	}

	public void rewrite(ExpressionNode node, ApiClient client, ResultSink sink)
	{
		try
		{
			rewrite(node);
		}
		catch (Exception e)
		{
			// The failure is collected, not thrown, so the visit goes on with the next block.
			errors.add(e);
		}
	}

	private void rewrite(ExpressionNode node) throws Exception
	{
		if (node instanceof CompositeNode)
		{
			// Each side of a composite is rewritten on its own.
			rewrite(((CompositeNode) node).getLeft());
			rewrite(((CompositeNode) node).getRight());
			return;
		}
		if (!(node instanceof SelectBlock) || ((SelectBlock) node).getSpec() == null)
			return;
		SelectBlock select = (SelectBlock) node;
		QuerySpec spec = select.getSpec();
		// Nested SELECTs are rewritten before any early return, so they are handled even when this
		// block is left alone.
		if (spec.getSubQuery() != null)
			rewrite(spec.getSubQuery());
		for (JoinClause join : spec.getJoins())
		{
			if (join.getSpec().getSubQuery() != null)
				rewrite(join.getSpec().getSubQuery());
			// On the first RIGHT or FULL join nothing of this block changes, and nested SELECTs of
			// later joins are left as they are.
			if (join.getJoinType() == JoinType.RIGHT || join.getJoinType() == JoinType.FULL)
				return;
		}
		if (spec.getJoins().isEmpty() || select.getCondition() == null)
			return;
		List<String> tables = new ArrayList<String>();
		// Position 0 is the FROM table and position i + 1 is join i, which is why moved is indexed
		// with at - 1.
		tables.add(lower(spec.getReferenceName()));
		for (JoinClause join : spec.getJoins())
			tables.add(lower(join.getSpec().getReferenceName()));
		List<Expression> where = Filter.conjuncts(select.getCondition(), new ArrayList<Expression>());
		List<List<Expression>> moved = new ArrayList<List<Expression>>();
		for (int i = 0; i < spec.getJoins().size(); i++)
			moved.add(new ArrayList<Expression>());
		List<Expression> kept = new ArrayList<Expression>();
		for (Expression term : where)
		{
			int at = joinIndex(term, tables);
			// An equality on a LEFT join stays in the WHERE, since in its ON it would no longer
			// drop the unmatched rows.
			if (at > 0 && spec.getJoins().get(at - 1).getJoinType() != JoinType.LEFT)
				moved.get(at - 1).add(term);
			else
				kept.add(term);
		}
		// Nothing moved, so the block stays as it is.
		if (kept.size() == where.size())
			return;
		QuerySpec.Builder from = QuerySpec.copyOf(spec);
		from.withJoin(null);
		for (int i = 0; i < spec.getJoins().size(); i++)
		{
			JoinClause join = spec.getJoins().get(i);
			if (moved.get(i).isEmpty())
			{
				from.withJoin(join);
				continue;
			}
			// The existing ON terms come first and the moved ones after: FROM a, b WHERE a.x = b.y
			// AND a.z > 1 gives JOIN b ON a.x = b.y with WHERE a.z > 1.
			List<Expression> on = Filter.conjuncts(join.getCondition(), new ArrayList<Expression>());
			on.addAll(moved.get(i));
			// Always INNER, so a cross join that gains a condition becomes an inner join.
			from.withJoin(new JoinClause(JoinType.INNER, join.getSpec(), Filter.and(on), join.getColumns(), join.getOptions()));
		}
		select.setSpec(from.build());
		select.setCondition(Filter.and(kept));
	}

	/**
	 * For an equality of a column of one table with a column of an other, the position (in the
	 * FROM clause, from 0) of the later table; else -1.
	 */
	private static int joinIndex(Expression term, List<String> tables)
	{
		if (!(term instanceof ArgumentKey) || ((ArgumentKey) term).getOperator() != Operator.EQUAL)
			return -1;
		ArgumentKey k = (ArgumentKey) term;
		if (!(k.getLeft() instanceof ColumnRef) || !(k.getRight() instanceof ColumnRef))
			return -1;
		int l = tables.indexOf(lower(((ColumnRef) k.getLeft()).getTableName()));
		int r = tables.indexOf(lower(((ColumnRef) k.getRight()).getTableName()));
		// A table named twice makes positions ambiguous, so nothing is moved; both columns of one
		// table, or of a table not in FROM, also give -1.
		if (l < 0 || r < 0 || l == r || new HashSet<String>(tables).size() != tables.size())
			return -1;
		// With tables [a, b, c], a.x = c.y gives 2, so the term goes to join 1, the join of c.
		return Math.max(l, r);
	}

	private static String lower(String name)
	{
		return name == null ? null : name.toLowerCase();
	}
}
