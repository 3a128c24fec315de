package VelviMex;

/**
 * Fills the columns marked other:mirror. A mirror column is an argument of the query, not a
 * field of the answer: each row takes the value the WHERE clause gives it ([Col] = 'value').
 */
public class MirrorRowProcessor implements RowProcessor
{
	private final RowProcessor next;
	private final FieldCollector fields;

	public MirrorRowProcessor(RowProcessor next, FieldCollector fields)
	{
		this.next = next;
		this.fields = fields;
	}

	@Override
	public void rewriteRequest(OperationContext row) throws ProtocolException
	{
		ValueMap values = row.getPayload();
		Object query = row.getAttribute("query");
		// Without a DML query there is no condition, findValue gives null, and no column is
		// filled.
		Condition where = query instanceof DmlStatement ? ((DmlStatement) query).getBlock().getCondition() : null;
		for (int i = 0; i < fields.size(); i++)
		{
			String name = fields.getName(i);
			// A value the row already holds is kept; only absent mirror columns are filled.
			if (StringUtils.toBoolean(fields.getAttribute(i, "other:mirror"), false) && values.count(name) == 0)
			{
				String value = findValue(where, name);
				if (value != null)
					values.put(name, value);
			}
		}
		next.rewriteRequest(row);
	}

	/** The value of the [name] = value comparison among the AND-ed conditions, or null. */
	private static String findValue(Expression condition, String name)
	{
		// Only AND branches are searched, and the left side is tried first, so [Id] = '1' AND [Id]
		// = '2' gives '1'. An OR yields nothing.
		if (condition instanceof AndFilter && ((AndFilter) condition).getOperator() == FilterOperator.And)
		{
			String value = findValue(((AndFilter) condition).getLeft(), name);
			return value != null ? value : findValue(((AndFilter) condition).getRight(), name);
		}
		if (condition instanceof ArgumentKey)
		{
			ArgumentKey key = (ArgumentKey) condition;
			// Only column = literal with the column on the left counts; 'x' = [Col] and [Col] > 1
			// are ignored.
			if (key.getOperator() == Operator.EQUAL && key.getLeft() instanceof ColumnRef
					&& name.equalsIgnoreCase(((ColumnRef) key.getLeft()).getName()) && key.getValue() instanceof Literal)
				return key.getValue().getReference().resolve(null);
		}
		return null;
	}

	@Override
	public void forward(QueryContext2 plan) throws ProtocolException
	{
		next.forward(plan);
	}
}
