package VelviMex;

/**
 * The same comparison as {@link ArgumentKey}; the parser makes its comparisons of this class.
 */
class Criterion extends ComparisonPredicate
{
	public Criterion(Expression left, Operator operator, Expression right)
	{
		super(left, operator, right);
	}
}
