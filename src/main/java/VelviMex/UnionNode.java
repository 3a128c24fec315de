package VelviMex;

/**
 * A set operation seen from the rewriters (UNION, INTERSECT, EXCEPT); the parser makes
 * {@link CompositeNode}s.
 */
abstract class UnionNode extends JoinNode
{
	protected UnionNode(ParseContext context)
	{
		super(context);
	}

	public abstract JoinNode getLeft();

	public abstract JoinNode getRight();
}
