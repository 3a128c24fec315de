package VelviMex;

/**
 * A list of values collected for one column: once bound, it belongs to the column and stands in
 * the target list of its visitor.
 */
class ListNode extends ArrayNode
{
	private ColumnDefinition2 definition;

	/** Binds the list to the column and adds it to the target (once). */
	public void bind(ColumnDefinition2 definition, NodeList<ValueNode> target)
	{
		this.definition = definition;
		// The contains check keeps a second bind from listing the node twice, though the
		// definition is replaced each time.
		if (!target.contains(this))
			target.add(this);
	}

	/** The column the list was bound to; null before {@link #bind}. */
	public ColumnDefinition2 getDefinition()
	{
		return definition;
	}
}
