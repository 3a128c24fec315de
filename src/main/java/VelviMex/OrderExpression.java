package VelviMex;

/**
 * A {@link SortStep} with the SQL text of its ORDER BY items.
 */
class OrderExpression extends SortStep
{
	private final String text;

	/**
	 * text is the ORDER BY items as written; the rest goes to SortStep unchanged.
	 */
	public OrderExpression(String text, int[] columns, boolean[] descending, boolean primary)
	{
		super(columns, descending, primary);
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
