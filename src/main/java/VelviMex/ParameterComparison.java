package VelviMex;

/**
 * A comparison whose value side is a statement parameter (x = ?, x = @name).
 */
class ParameterComparison extends Criterion
{
	/**
	 * Built like any Criterion; only the type marks the parameter.
	 */
	public ParameterComparison(Expression left, Operator operator, Expression right)
	{
		super(left, operator, right);
	}
}
