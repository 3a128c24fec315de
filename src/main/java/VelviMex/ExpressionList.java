/*
 * Holds a parenthesized value list, returns one array from both getters, and writes it back as SQL
 * text.
 */
package VelviMex;

/**
 * A list of values, as in x IN (a, b, c).
 */
class ExpressionList extends NamedExpression
{
	private Expression[] items;

	public ExpressionList(Expression[] items)
	{
		this.items = items;
	}

	public Expression[] getItems()
	{
		return items;
	}

	public Expression[] getValues()
	{
		return items;
	}

	@Override
	public Object clone()
	{
		ExpressionList copy = (ExpressionList) super.clone();
		// The copy gets a new array of each item's clone instead of sharing this array.
		copy.items = new Expression[items.length];
		for (int i = 0; i < items.length; i++)
			copy.items[i] = (Expression) items[i].clone();
		return copy;
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder("(");
		// Items a, b, c give (a, b, c); an empty list gives ().
		for (int i = 0; i < items.length; i++)
			buf.append(i > 0 ? ", " : "").append(items[i]);
		return buf.append(')').toString();
	}
}
