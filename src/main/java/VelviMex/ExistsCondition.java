/*
 * Holds the subquery of an EXISTS condition, returns it from getSubquery, and prints it after the
 * keyword.
 */
package VelviMex;

/**
 * EXISTS (query).
 */
class ExistsCondition extends Condition
{
	private final SubqueryExpression query;

	public ExistsCondition(SubqueryExpression query)
	{
		this.query = query;
	}

	@Override
	public SubqueryExpression getSubquery()
	{
		return query;
	}

	@Override
	public String toString()
	{
		return "EXISTS " + query;
	}
}
