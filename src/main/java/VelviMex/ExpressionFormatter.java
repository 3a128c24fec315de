package VelviMex;

/**
 * Writes an expression back as SQL text.
 */
class ExpressionFormatter
{
	public String format(Expression expression) throws Exception
	{
		// The node's toString is the SQL text; subclasses of this formatter may write it
		// differently.
		return expression.toString();
	}
}
