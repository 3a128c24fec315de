package VelviMex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The outer joins of a SELECT that its WHERE makes inner, each by the alias path of the spec the
 * join hangs on in the join chain (see {@link QuerySpec#getJoin()}), as {@link OuterJoinPruner}
 * reads them. A WHERE term rejects the rows of a table whose columns are null when it compares a
 * column of the table (=, &lt;&gt;, the orderings, IN, LIKE, IS NOT NULL) with columns and
 * constants only: it is then unknown or false on the rows an outer join adds with nulls. A LEFT
 * join is inner when the WHERE rejects the joined table's null rows, a RIGHT join when it rejects
 * those of a table before it, a FULL join when both.
 */
class JoinPathSet
{
	private final HashSet<String> paths = new HashSet<String>();

	public JoinPathSet(SelectBlock select) throws Exception
	{
		HashSet<String> rejected = new HashSet<String>();
		for (Expression term : Filter.conjuncts(select.getCondition(), new ArrayList<Expression>()))
			rejectedTables(term, rejected);
		QuerySpec owner = select.getSpec();
		boolean before = rejected.contains(key(owner));
		for (JoinClause join : select.getJoins())
		{
			boolean joined = rejected.contains(key(join.getSpec()));
			JoinType type = join.getJoinType();
			boolean inner = type == JoinType.LEFT ? joined : type == JoinType.RIGHT ? before : type == JoinType.FULL && before && joined;
			if (inner && !TextUtil.isEmpty(owner.getAlias()))
				paths.add(toKey(new String[] { owner.getAlias() }));
			before |= joined;
			owner = join.getSpec();
		}
	}

	public HashSet<String> getPaths()
	{
		return paths;
	}

	/** The key of an alias path: the aliases in lower case, separated by '.'. */
	public static String toKey(String[] aliases)
	{
		StringBuilder key = new StringBuilder();
		for (String alias : aliases)
			key.append(key.length() > 0 ? "." : "").append(alias.toLowerCase());
		return key.toString();
	}

	private static String key(QuerySpec spec)
	{
		return spec.getReferenceName() == null ? "" : spec.getReferenceName().toLowerCase();
	}

	/** Adds the reference names of the tables whose null rows the term rejects. */
	private static void rejectedTables(Expression term, HashSet<String> rejected) throws Exception
	{
		if (!(term instanceof ArgumentKey))
			return;
		ArgumentKey k = (ArgumentKey) term;
		switch (k.getOperator())
		{
			case IS_NOT:
				if (k.getRight() == null || !k.getRight().isConstant() || !k.getRight().getConstant().isNull())
					return;
				break;
			case EQUAL: case NOT_EQUAL: case BIGGER: case BIGGER_EQUAL: case SMALLER: case SMALLER_EQUAL: case IN: case NOT_IN: case LIKE:
				break;
			default:
				return;
		}
		List<ColumnRef> columns = new ArrayList<ColumnRef>();
		for (Expression operand : new Expression[] { k.getLeft(), k.getRight() })
		{
			if (operand instanceof ExpressionList)
			{
				for (Expression item : ((ExpressionList) operand).getItems())
				{
					if (!item.isConstant())
						return;
				}
			}
			else if (operand instanceof ColumnRef)
				columns.add((ColumnRef) operand);
			else if (operand == null || !operand.isConstant())
				return;
		}
		for (ColumnRef c : columns)
		{
			if (c.getTableName() != null)
				rejected.add(c.getTableName().toLowerCase());
		}
	}
}
