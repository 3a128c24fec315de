package VelviMex;

/**
 * Root of the parse tree: statements, query blocks and expressions. toString gives the node
 * back as SQL text.
 */
abstract class Node implements ExpressionNode, Cloneable
{
	protected ParseContext context;

	protected Node(ParseContext context)
	{
		this.context = context;
	}

	public ParseContext getContext()
	{
		return context;
	}

	/** The name the node carries (a table's name for a table node); null for nodes without one. */
	public String getName()
	{
		return null;
	}

	/** Passes the table specs of the node to the visitor; a node without tables passes none. */
	public void accept(Visitor visitor) throws Exception
	{
	}

	/** A shallow copy; nodes with children copy them (see the subclasses). */
	@Override
	public Object clone()
	{
		try
		{
			// Shallow: a subclass holding child nodes must clone them after this call, as
			// NotPredicate does.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Node implements Cloneable, so this cannot happen; it is rethrown unchecked so clone
			// needs no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies only the parse context.
	 */
	protected void copyFrom(Node node)
	{
		context = node.context;
	}
}
