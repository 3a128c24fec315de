package VelviMex;

/**
 * An ORDER BY item: expression, direction, NULLS order (null when not given) and collation.
 */
class OrderItem
{
	private final Expression expression;
	private final SortDirection direction;
	private final Object nullOrder;
	private final Object collation;

	public OrderItem(Expression expression, SortDirection direction, Object nullOrder, Object collation)
	{
		this.expression = expression;
		// A missing direction counts as ascending, so getDirection never returns null.
		this.direction = direction == null ? SortDirection.Asc : direction;
		this.nullOrder = nullOrder;
		this.collation = collation;
	}

	public Expression getExpression()
	{
		return expression;
	}

	public SortDirection getDirection()
	{
		return direction;
	}

	/**
	 * Same value as getDirection, under a second name.
	 */
	public SortDirection getSortOrder()
	{
		return direction;
	}

	public Object getNullOrder()
	{
		return nullOrder;
	}

	/**
	 * Same value as getNullOrder.
	 */
	public Object getNullsOrder()
	{
		return nullOrder;
	}

	/**
	 * Same value as getColumnName.
	 */
	public String getField()
	{
		return getColumnName();
	}

	public Object getCollation()
	{
		return collation;
	}

	/** The name of the ordered column (or the output name of the expression). */
	public String getColumnName()
	{
		return expression.getColumnName();
	}

	@Override
	public String toString()
	{
		// Only DESC is printed; the NULLS order and collation are left out of the text.
		return expression + (direction == SortDirection.Desc ? " DESC" : "");
	}
}
