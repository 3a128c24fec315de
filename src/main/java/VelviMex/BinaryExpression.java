/*
 * Holds an arithmetic operator and its two operand expressions; cloning copies both operands and
 * printing wraps the whole node in parentheses.
 */
package VelviMex;

/**
 * left op right for an arithmetic operator.
 */
class BinaryExpression extends NamedExpression
{
	private final ArithmeticOperator operator;
	private Expression left;
	private Expression right;

	public BinaryExpression(ArithmeticOperator operator, Expression left, Expression right)
	{
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	public ArithmeticOperator getOperator()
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

	@Override
	public Object clone()
	{
		BinaryExpression copy = (BinaryExpression) super.clone();
		// Replaces the operand references carried over by super.clone() with clones of their own.
		copy.left = (Expression) left.clone();
		copy.right = (Expression) right.clone();
		return copy;
	}

	@Override
	public String toString()
	{
		// The parentheses keep nesting visible when nodes are printed inside one another.
		return "(" + left + " " + operator + " " + right + ")";
	}
}
