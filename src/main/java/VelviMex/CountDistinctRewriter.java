/*
 * Rewrites query trees so that a select column COUNT(DISTINCT x) becomes COUNT_DISTINCT(x).
 * rewrite ignores nodes that are not JoinNode and recurses into both sides of a CompositeNode. It
 * treats any other JoinNode as a SelectBlock: it first runs ColumnCollector over it, then scans
 * its columns and replaces each matching call at the same index, keeping the outer call's alias.
 */
package VelviMex;

import java.util.List;

class CountDistinctRewriter extends BaseRewriter
{
	//********************************************************************
	//	Constructor
	//********************************************************************

    public CountDistinctRewriter(BaseRewriter resolver, List<Exception> errors)
    {
    	super(resolver, errors);
    }
    
	//********************************************************************
	//  Overrides
	//********************************************************************

    @Override
    public void rewrite(QueryBlock node, ApiClient mgr, ResultSink joins) throws Exception
    {
    	if (!(node instanceof JoinNode)) return;

    	if (node instanceof CompositeNode)
    	{
    		CompositeNode cn = (CompositeNode)node;
    		
    		rewrite(cn.getLeft(), mgr, joins);
    		rewrite(cn.getRight(), mgr, joins);
    	}
    	else
    	{
    		SelectBlock sb = (SelectBlock)node;

    		// build columns and joins
    		
    		new ColumnCollector(this, rules, mgr, joins).visit(sb);
    		
    		// turn COUNT(DISTINCT ...) into COUNT_DISTINCT(...)
    		
    		if (CollectionUtil.hasItems(sb.getColumns()))
    		{
    			for (int i=0; i<sb.getColumns().size(); i++)
    			{
    				Expression2 column = (Expression2)sb.getColumns().get(i);
    				
    				// Both name checks ignore case, so count(distinct a) is rewritten as well.
    				if (column instanceof FunctionCall && StringUtils.equalsIgnoreCase("COUNT", column.getName()))
    				{
    					FunctionCall fc = (FunctionCall)column;
    					Expression arg = (Expression)fc.getArguments().get(0);
    	    			
    	    			if (arg instanceof FunctionCall)
    	    			{
    	    				FunctionCall fc2 = (FunctionCall)arg;
    	    				
    	    				if (StringUtils.equalsIgnoreCase("DISTINCT", fc2.getName()))
    	    				{
    	    					// Example: COUNT(DISTINCT a, b) AS n becomes COUNT_DISTINCT(a, b)
    	    					// AS n, reusing the DISTINCT call's argument list.
    	    					column = new FunctionCall("COUNT_DISTINCT", fc.getAlias(), fc2.getArguments());
    	    					
    	    					sb.getColumns().set(i, column);
    	    				}
    	    			}
    				}
    			}
    		}
    	}
    }
}
