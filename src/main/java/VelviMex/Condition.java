package VelviMex;

/**
 * A boolean expression: WHERE, HAVING and ON conditions.
 */
abstract class Condition extends NamedExpression
{
	/** False: a condition holds at least one test (a clause without one has no condition, it is null). */
	public boolean isEmpty()
	{
		return false;
	}
}
