package VelviMex;

import java.util.ArrayList;

/**
 * Turns an OR chain of equality tests of one column against constants into one IN test:
 * a = 1 OR a = 2 OR a IN (3, 4) becomes a IN (1, 2, 3, 4).
 */
class OrInRewriter extends QueryTransformer
{
	public void rewrite(DmlStatement statement) throws Exception
	{
		transform(statement);
	}

	@Override
	protected Condition rewriteCondition(Condition condition) throws Exception
	{
		// Only an OR node is folded; AND nodes and single tests are returned as they came.
		Condition c = super.rewriteCondition(condition);
		if (!(c instanceof AndFilter) || ((AndFilter) c).getOperator() != FilterOperator.Or)
			return c;
		ArrayList<Expression> values = new ArrayList<Expression>();
		Expression column = collect(c, null, values);
		// Null means a leaf tests another column, a parameter, NULL or a non-constant, so the OR
		// is kept unchanged and any values collected are dropped.
		if (column == null)
			return c;
		return new Criterion(column, Operator.IN, new ArrayValue(values.toArray(new Expression[values.size()])));
	}

	/** The column all leaves of the OR tree test, with their values added; null when they differ. */
	private static Expression collect(Expression e, Expression column, ArrayList<Expression> values)
	{
		if (e instanceof AndFilter && ((AndFilter) e).getOperator() == FilterOperator.Or)
		{
			AndFilter f = (AndFilter) e;
			column = collect(f.getLeft(), column, values);
			// The right side is walked only while the left side agreed on one column.
			return column == null ? null : collect(f.getRight(), column, values);
		}
		// A parameter comparison stops the fold even when it tests the same column.
		if (!(e instanceof ArgumentKey) || e instanceof ParameterComparison)
			return null;
		ArgumentKey k = (ArgumentKey) e;
		// Columns are matched by their text ignoring case, so a and A count as one column.
		if (!(k.getLeft() instanceof ColumnRef) || (column != null && !column.toString().equalsIgnoreCase(k.getLeft().toString())))
			return null;
		// Duplicates are kept: a = 1 OR a = 1 gives a IN (1, 1).
		if (k.getOperator() == Operator.EQUAL && k.getRight() != null && k.getRight().isConstant() && !k.getRight().getConstant().isNull())
			values.add(k.getRight());
		else if (k.getOperator() == Operator.IN && k.getRight() instanceof ArrayValue)
		{
			for (Expression item : ((ArrayValue) k.getRight()).getItems())
			{
				if (!item.isConstant())
					return null;
				values.add(item);
			}
		}
		else
			return null;
		return k.getLeft();
	}
}
