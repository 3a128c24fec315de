package VelviMex;

/**
 * The state of one rewrite pass, handed to every rule and rewriter of the pass.
 */
class ResultSink extends RewriteContext
{
	/**
	 * Private: instances come only from forBlock.
	 */
	private ResultSink(QueryBlock block)
	{
		super(block);
	}

	public static ResultSink forBlock(QueryBlock block)
	{
		return new ResultSink(block);
	}
}
