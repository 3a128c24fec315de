package VelviMex;

/**
 * The same comparison as {@link ArgumentKey}.
 */
class ComparisonPredicate extends ArgumentKey
{
	public ComparisonPredicate(Expression left, Operator operator, Expression right)
	{
		// Adds no state or behavior; only the type differs.
		super(left, operator, right);
	}
}
