/*
 * Holds two expressions joined by a logical operator. clone copies both sides as well, and
 * toString prints the condition in parentheses with the operator's constant name in upper case.
 */
package VelviMex;

/**
 * left AND right, or left OR right.
 */
class AndFilter extends Condition implements BinaryPredicate
{
	/**
	 * The sides are not final so that clone can replace them with copies.
	 */
	private Expression left;
	private final FilterOperator operator;
	private Expression right;

	public AndFilter(Expression left, FilterOperator operator, Expression right)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Expression getLeft()
	{
		return left;
	}

	public Expression getRight()
	{
		return right;
	}

	public FilterOperator getOperator()
	{
		return operator;
	}

	@Override
	public Object clone()
	{
		AndFilter copy = (AndFilter) super.clone();
		// Both sides are cloned so that the copy and this condition never share an expression.
		copy.left = (Expression) left.clone();
		copy.right = (Expression) right.clone();
		return copy;
	}

	@Override
	public String toString()
	{
		return "(" + left + " " + operator.name().toUpperCase() + " " + right + ")";
	}
}
