package VelviMex;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies WHERE criteria across the equalities of inner joins: with ON a.x = b.y and WHERE a.x = 5,
 * the WHERE gains b.y = 5, so that each table can be filtered at its source. Only comparisons of a
 * column with constants are copied (=, IN and the orderings); outer joins are left alone.
 */
class JoinPropagator
{
	/** parent and errors are the rule's; propagation itself does not fail. */
	public JoinPropagator(Object parent, List<Exception> errors)
	{
	}

	public void propagate(JoinNode node, ApiClient client, ResultSink sink)
	{
		if (!(node instanceof SelectBlock) || node.getCondition() == null)
			return;
		SelectBlock select = (SelectBlock) node;
		List<ArgumentKey> equalities = new ArrayList<ArgumentKey>();
		for (JoinClause join : select.getJoins())
		{
			if (join.getJoinType() != JoinType.INNER)
				continue;
			for (Expression e : conjuncts(join.getCondition(), new ArrayList<Expression>()))
			{
				if (e instanceof ArgumentKey && ((ArgumentKey) e).getOperator() == Operator.EQUAL
					&& ((ArgumentKey) e).getLeft() instanceof ColumnRef && ((ArgumentKey) e).getRight() instanceof ColumnRef)
					equalities.add((ArgumentKey) e);
			}
		}
		List<Expression> where = conjuncts(select.getCondition(), new ArrayList<Expression>());
		Condition result = select.getCondition();
		for (Expression e : new ArrayList<Expression>(where))
		{
			if (!isColumnCriterion(e))
				continue;
			ArgumentKey k = (ArgumentKey) e;
			for (ArgumentKey eq : equalities)
			{
				Expression other = same(k.getLeft(), eq.getLeft()) ? eq.getRight() : same(k.getLeft(), eq.getRight()) ? eq.getLeft() : null;
				if (other == null)
					continue;
				ArgumentKey copy = QueryTransformer.copyComparison(k, other, k.getRight());
				if (!contains(where, copy))
				{
					where.add(copy);
					result = new AndFilter(result, FilterOperator.And, copy);
				}
			}
		}
		select.setCondition(result);
	}

	private static boolean isColumnCriterion(Expression e)
	{
		if (!(e instanceof ArgumentKey) || !(((ArgumentKey) e).getLeft() instanceof ColumnRef))
			return false;
		ArgumentKey k = (ArgumentKey) e;
		switch (k.getOperator())
		{
			case EQUAL: case BIGGER: case BIGGER_EQUAL: case SMALLER: case SMALLER_EQUAL:
				return k.getRight() != null && k.getRight().isConstant();
			case IN:
				if (!(k.getRight() instanceof ExpressionList))
					return false;
				for (Expression item : ((ExpressionList) k.getRight()).getItems())
				{
					if (!item.isConstant())
						return false;
				}
				return true;
			default:
				return false;
		}
	}

	private static boolean same(Expression a, Expression b)
	{
		return a.toString().equalsIgnoreCase(b.toString());
	}

	private static boolean contains(List<Expression> list, Expression e)
	{
		for (Expression x : list)
		{
			if (same(x, e))
				return true;
		}
		return false;
	}

	/** The operands of a chain of ANDs. */
	private static List<Expression> conjuncts(Expression e, List<Expression> found)
	{
		if (e instanceof AndFilter && ((AndFilter) e).getOperator() == FilterOperator.And)
		{
			conjuncts(((AndFilter) e).getLeft(), found);
			conjuncts(((AndFilter) e).getRight(), found);
		}
		else if (e != null)
			found.add(e);
		return found;
	}
}
