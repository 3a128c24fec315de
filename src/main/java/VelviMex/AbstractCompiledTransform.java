/*
 * Base for transform nodes that compile one BufferHandler from a TransformContext and share it
 * between both directions. init stores the context and calls the subclass's compileHandler.
 * buildForward and buildReverse then hand that handler to createForward or createReverse, so init
 * must run first, or they receive whatever resolveHandler left, possibly null. resolveHandler
 * creates a handler on first use and resizes it when a different length is requested. Children sit
 * in a lazily created list that isValid checks one by one.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCompiledTransform extends TransformNode
{
	/**
	 * Set by init or resolveHandler and passed to both build methods.
	 */
	private BufferHandler handler;
	private List<ChildNode> children;
	private TransformContext context;

	AbstractCompiledTransform( Expression2 expression, String name, TransformNode parent )
	{
		super( name, parent );
		setExpression( expression );
	}

	protected abstract BufferHandler compileHandler( TransformContext context ) throws Exception;

	protected abstract TransformResult createForward( TransformInput source, BufferHandler handler )
			throws Exception;

	protected abstract TransformResult createReverse( TransformInput target, BufferHandler handler )
			throws Exception;

	protected TransformContext getContext()
	{
		return context;
	}

	/** {@inheritDoc} */
	@Override
	protected BufferHandler resolveHandler( int len, int inputSizeEstimate )
	{
		// inputSizeEstimate is not consulted; only len decides. Example: a handler of size 64 with
		// len 128 requested goes through BufferHandler.resize.
		if ( handler == null )
		{
			handler = createHandler( len );
			return handler;
		} else if ( handler.getSize() != len )
		{
			handler = BufferHandler.resize( len, handler );
		}
		return handler;
	}

	@Override
	public int getBufferSize()
	{
		// Before any handler exists, the parent's value is reported.
		return ( handler != null ) ? handler.getSize() : super.getBufferSize();
	}

	@Override
	public void replaceChild( ChildNode oldChild, ChildNode newChild )
	{
		List list = getChildren();
		// A null oldChild means append. Otherwise only the first entry identical by reference is
		// replaced, and an absent oldChild leaves the list unchanged.
		if ( oldChild == null )
		{
			list.add( newChild );
			return;
		}
		for ( int i = 0; i < list.size(); i++ )
			if ( (ChildNode) list.get( i ) == oldChild )
			{
				list.set( i, newChild );
				break;
			}
	}

	@Override
	public List<ChildNode> getChildren()
	{
		if ( children == null )
			children = new ArrayList<ChildNode>();
		return children;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isValid()
	{
		// An empty child list counts as valid.
		for ( ChildNode child : getChildren() )
			if ( !child.isValid() )
				return false;
		return true;
	}

	/**
	 * Stores the context and compiles the handler for it.
	 *
	 * @param connection
	 *           The transform context
	 * @throws Exception
	 */
	@Override
	public void init( TransformContext connection ) throws Exception
	{
		this.context = connection;
		handler = compileHandler( connection );
	}

	/** {@inheritDoc} */
	@Override
	protected TransformResult buildForward( TransformInput source ) throws Exception
	{
		return createForward( source, handler );
	}

	/** {@inheritDoc} */
	@Override
	public TransformResult buildReverse( TransformInput target ) throws Exception
	{
		return createReverse( target, handler );
	}

}
