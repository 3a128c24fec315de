package VelviMex;

/**
 * A value of the value tree that holds other values in order: a list.
 */
class ArrayNode extends ValueNode
{
	private final NodeList<ValueNode> nodes = new NodeList<ValueNode>();

	public void add(ValueNode node)
	{
		nodes.add(node);
	}

	/** The values of the list, in the order they were added. */
	public NodeList<ValueNode> getNodes()
	{
		return nodes;
	}

	@Override
	public int getTypeCode()
	{
		// The LIST kind is reported whatever the nodes hold, even when there are none.
		return ValueTypes.Kind.LIST.code();
	}

	@Override
	public boolean isEmpty()
	{
		return nodes.isEmpty();
	}
}
