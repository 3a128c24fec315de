package VelviMex;

import java.util.List;

/**
 * Clears the cached results of a query block and drops the first block
 * of each subquery found in its expressions.
 */
final class ClearCachedResultsVisitor extends QueryVisitor {
	public ClearCachedResultsVisitor(QueryVisitor parent, List<Exception> errors)
    {
        super(parent, errors);
    }

    @Override
	public void visit(QueryBlock qb, ApiClient a, ResultSink s)
    	    	throws Exception
    {
    	qb.getResultCache().clear();

        for (Expression2 e : qb.getExpressions()) {	        	
	        if (e.getSubquery() != null) {
	        	// Only the first block slot is nulled and the array keeps its length, so code that
	        	// reads it must allow a null entry.
	        	e.getSubquery().getBlocks()[0] = null;
	        }
        }	            
    }
}
