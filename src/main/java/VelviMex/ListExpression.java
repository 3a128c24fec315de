package VelviMex;

/**
 * The same value list as {@link ExpressionList}.
 */
class ListExpression extends ExpressionList
{
	public ListExpression(Expression[] items)
	{
		// Adds nothing to ExpressionList; the items are passed on as given.
		super(items);
	}
}
