package VelviMex;

import java.util.List;

/**
 * A node of a two-way transform tree: it turns an input into a result forward (source to target)
 * and back (target to source), working in a buffer that its handler keeps. A node has a name, a
 * parent, the expression it was made from and child nodes; any node can be the child of another.
 */
public abstract class TransformNode implements ChildNode
{
	/** The buffer size of a node without a parent before it has a handler. */
	static final int DEFAULT_BUFFER_SIZE = 4096;

	private final String name;
	private final TransformNode parent;
	private Expression2 expression;

	protected TransformNode( String name, TransformNode parent )
	{
		this.name = name;
		this.parent = parent;
	}

	public String getName()
	{
		return name;
	}

	public TransformNode getParent()
	{
		return parent;
	}

	public Expression2 getExpression()
	{
		return expression;
	}

	public void setExpression( Expression2 expression )
	{
		this.expression = expression;
	}

	/**
	 * The handler of a buffer of len bytes for an input of about inputSizeEstimate bytes; here a new
	 * one each time.
	 */
	protected BufferHandler resolveHandler( int len, int inputSizeEstimate )
	{
		return createHandler( len );
	}

	protected BufferHandler createHandler( int size )
	{
		return new BufferHandler( size );
	}

	/** The buffer size of the node: its parent's, or the default at the root. */
	public int getBufferSize()
	{
		return parent != null ? parent.getBufferSize() : DEFAULT_BUFFER_SIZE;
	}

	/** Puts newChild in the place of oldChild among the children. */
	public abstract void replaceChild( ChildNode oldChild, ChildNode newChild );

	public abstract List<ChildNode> getChildren();

	/** Prepares the node for the context before it transforms anything. */
	public abstract void init( TransformContext context ) throws Exception;

	protected abstract TransformResult buildForward( TransformInput source ) throws Exception;

	public abstract TransformResult buildReverse( TransformInput target ) throws Exception;
}
