package VelviMex;

import java.util.ArrayList;
import java.util.List;

/**
 * The WHERE stage of a join chain (see {@link JoinBuilder}). It splits the WHERE of a SELECT into
 * its AND terms and offers each to the next stage, a {@link Join}, which may turn it into a join
 * of the FROM clause. With the terms that are left it turns outer joins into inner joins where
 * the WHERE rejects the rows an outer join adds (see {@link JoinPathSet} and
 * {@link OuterJoinPruner}).
 */
class Filter
{
	private final Join next;
	private final List<Exception> errors;

	public Filter(Join next, List<Exception> errors)
	{
		this.next = next;
		this.errors = errors;
	}

	public void apply(SelectBlock select) throws Exception
	{
		// There is nothing to split without a WHERE and no join to move terms into without a FROM.
		if (select.getCondition() == null || select.getSpec() == null)
			return;
		List<Expression> kept = new ArrayList<Expression>();
		boolean changed = false;
		for (Expression term : conjuncts(select.getCondition(), new ArrayList<Expression>()))
		{
			// next may return the term, a new term, or null; null drops the term from the WHERE.
			Expression e = next == null ? term : next.convert(select, term);
			// Compared by identity: the WHERE is rebuilt only when some term was replaced or
			// dropped.
			changed |= e != term;
			if (e != null)
				kept.add(e);
		}
		if (changed)
			select.setCondition(and(kept));
		// The paths are built from the WHERE as it now stands, so pruning sees only the terms
		// left.
		JoinPathSet paths = new JoinPathSet(select);
		if (!paths.getPaths().isEmpty())
			new OuterJoinPruner(paths).transform(new DmlStatement(select));
	}

	/** The operands of a chain of ANDs, added to found. */
	static List<Expression> conjuncts(Expression e, List<Expression> found)
	{
		// Only an And node splits, so an OR stays one term, e.g. (a AND b) AND c gives [a, b, c].
		if (e instanceof AndFilter && ((AndFilter) e).getOperator() == FilterOperator.And)
		{
			conjuncts(((AndFilter) e).getLeft(), found);
			conjuncts(((AndFilter) e).getRight(), found);
		}
		else if (e != null)
			found.add(e);
		return found;
	}

	/** The terms joined by AND; null for none. */
	static Condition and(List<? extends Expression> terms)
	{
		Expression result = null;
		for (Expression term : terms)
			result = result == null ? term : new AndFilter(result, FilterOperator.And, term);
		return (Condition) result;
	}

	/**
	 * The column references of the expression, added to found; false when it holds a sub-query
	 * (whose columns are not seen).
	 */
	static boolean columns(Expression e, List<ColumnRef> found) throws Exception
	{
		Walker w = new Walker();
		w.visit(e);
		found.addAll(w.columns);
		// found still gets the columns outside the sub-queries.
		return w.queries.isEmpty();
	}

	/** The queries of the sub-queries (EXISTS, IN) the expression holds, outside them. */
	static List<JoinNode> subqueries(Expression e) throws Exception
	{
		Walker w = new Walker();
		w.visit(e);
		return w.queries;
	}

	/** Collects the columns and the sub-queries of an expression. */
	private static final class Walker extends QueryTransformer
	{
		final List<ColumnRef> columns = new ArrayList<ColumnRef>();
		final List<JoinNode> queries = new ArrayList<JoinNode>();

		@Override
		protected Expression filterNode(Expression node) throws Exception
		{
			if (node instanceof ColumnRef)
				columns.add((ColumnRef) node);
			else if (node.getSubquery() != null)
				queries.add(node.getSubquery().getQuery());
			return super.filterNode(node);
		}
	}
}
