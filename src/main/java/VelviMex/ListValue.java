package VelviMex;

/**
 * The same value list as {@link ExpressionList}.
 */
class ListValue extends ListExpression
{
	public ListValue(Expression[] items)
	{
		// Adds nothing to ListExpression; the items are passed on as given.
		super(items);
	}
}
