/*
 * Applies a list of ValueResolver objects to each select block under a join tree. visit asks the
 * optional Connection2 for a Resolution of the node. rewriteRecursive then walks both sides of
 * each CompositeNode down to the leaves and runs a ResolverVisitor, over the leaf wrapped in a
 * DmlStatement, with that same Resolution. Any exception, including a failed cast, is added to the
 * shared errors list instead of reaching the caller.
 */
package VelviMex;

import java.util.List;

final class FilterRewriter extends JoinCriteriaRule
{
	private final List<ValueResolver> wrappers;
	private Connection2 resolver;
	
	//********************************************************************
	//	Overrides
	//********************************************************************

	@Override
	public void visit(QueryBlock node, ResultSink joins2)
	{
		try
		{
			Resolution token = null;

			// With no Connection2 the Resolution passed down is null.
			token = (resolver == null) ? null : resolver.evaluate(node);

			rewriteRecursive((JoinNode)node, wrappers, token);
		}
		catch (Exception e)
		{
			errors.add(e);
		}
	}
	
	//********************************************************************

	@Override
	protected boolean accepts(QueryBlock node)
	{
		return matchesJoin(node) || (node instanceof JoinNode);
	}
	
	//********************************************************************
	//	Private Methods
	//********************************************************************

	private static JoinNode rewriteRecursive(JoinNode node, List<ValueResolver> resolvers, Resolution linkResolver) throws Exception
	{
		if (node instanceof CompositeNode)
		{
			CompositeNode set = (CompositeNode)node;
			JoinNode left = set.getLeft();
			JoinNode right = set.getRight();

			rewriteRecursive(left, resolvers, linkResolver);
			rewriteRecursive(right, resolvers, linkResolver);

			return node;
		}
		else
		{
			new ResolverVisitor(resolvers, linkResolver).visit(new DmlStatement(node));

			return (SelectBlock)node;
		}
	}
	
	//********************************************************************

	public FilterRewriter(JoinPolicy joinType, Connection2 link2, ApiClient mgr, List<Exception> exceptions, List<ValueResolver> resolvers)
	{
		super(joinType, mgr, exceptions);
		
		this.wrappers = resolvers;
		resolver = link2;
	}
}
