package VelviMex;

import java.util.List;

/**
 * A stage that walks the query blocks of a statement. A stage made by another passes itself as
 * the parent and shares its error list. {@link #visit} is the entry; by default it hands the
 * block to {@link #postVisit}.
 */
abstract class QueryVisitor
{
	protected final QueryVisitor parent;
	/** The error list of the pass, under the names the stages use. */
	protected final List<Exception> exceptions;
	protected final List<Exception> errors;

	protected QueryVisitor(QueryVisitor parent, List<Exception> exceptions)
	{
		this.parent = parent;
		this.exceptions = exceptions;
		// Both fields are the same list, so an error added under either name shows under the
		// other.
		this.errors = exceptions;
	}

	public void visit(QueryBlock block, ApiClient client, ResultSink sink) throws Exception
	{
		// The client and sink are passed on as postVisit's environment and context.
		postVisit(block, client, sink);
	}

	/** The work on a block after its parts have been seen; nothing by default. */
	public void postVisit(Node node, QueryEnvironment environment, RewriteContext context) throws Exception
	{
	}
}
