package VelviMex;

/**
 * The same value list as {@link ExpressionList}.
 */
class ArrayValue extends ListValue
{
	public ArrayValue(Expression[] items)
	{
		// The array is passed to ListValue as given.
		super(items);
	}
}
