package VelviMex;

/**
 * A comparison left op right (x = 1, x IN (...), x LIKE 'a%', x IS NULL, ...). It also serves as
 * the column = value pair of SET lists, VALUES and EXEC arguments. As a map key each comparison
 * (and each clone) is its own key.
 */
class ArgumentKey extends Condition
{
	private Expression left;
	private final Operator operator;
	private Expression right;
	private final String text;

	/**
	 * Printed with the operator's own text.
	 */
	public ArgumentKey(Expression left, Operator operator, Expression right)
	{
		this(left, operator, null, right);
	}

	/** A comparison shown as "left text right" (text replaces the operator's own). */
	public ArgumentKey(Expression left, Operator operator, String text, Expression right)
	{
		this.left = left;
		this.operator = operator;
		this.text = text;
		this.right = right;
	}

	public Operator getOperator()
	{
		return operator;
	}

	public Expression getLeft()
	{
		return left;
	}

	public Expression getRight()
	{
		return right;
	}

	/** The left side. */
	public Expression getOperand()
	{
		return left;
	}

	/** The value side (right). */
	public Expression getExpression()
	{
		return right;
	}

	/** The compared side (left). */
	public Expression getField()
	{
		return left;
	}

	/**
	 * In SET lists and VALUES the key is the column, and getValue is what is assigned to it.
	 */
	public Expression getKey()
	{
		return left;
	}

	@Override
	public Expression getValue()
	{
		return right;
	}

	/** The name of the column on the left, or null when the left side is no column. */
	@Override
	public String getColumnName()
	{
		return left instanceof ColumnRef ? left.getName() : null;
	}

	@Override
	public String getName()
	{
		return getColumnName();
	}

	@Override
	public Object clone()
	{
		ArgumentKey copy = (ArgumentKey) super.clone();
		copy.left = (Expression) left.clone();
		// The right side may be null (x IS NULL), so it is cloned only when present. The left side
		// is always cloned.
		copy.right = right == null ? null : (Expression) right.clone();
		return copy;
	}

	@Override
	public String toString()
	{
		return left + " " + (text != null ? text : operator.getText()) + " " + right;
	}
}
