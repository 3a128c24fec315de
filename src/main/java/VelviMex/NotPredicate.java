/*
 * Negates one operand; toString prints NOT and then the operand's text, adding no parentheses.
 */
package VelviMex;

/**
 * NOT operand.
 */
class NotPredicate extends Condition
{
	private Expression operand;

	public NotPredicate(Expression operand)
	{
		this.operand = operand;
	}

	public Expression getOperand()
	{
		return operand;
	}

	public Expression getInner()
	{
		return operand;
	}

	@Override
	public Object clone()
	{
		NotPredicate copy = (NotPredicate) super.clone();
		// Deep-copies the operand so that changes to the clone's tree leave this one alone.
		copy.operand = (Expression) operand.clone();
		return copy;
	}

	@Override
	public String toString()
	{
		return "NOT " + operand;
	}
}
