package VelviMex;

/**
 * The state of one rewrite pass over a statement (see {@link ResultSink}).
 */
class RewriteContext
{
	/**
	 * Final: the context always refers to the block it was made for.
	 */
	protected final QueryBlock block;

	protected RewriteContext(QueryBlock block)
	{
		this.block = block;
	}

	/** The statement block the pass started on. */
	public QueryBlock getBlock()
	{
		return block;
	}
}
