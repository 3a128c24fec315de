package VelviMex;

/**
 * A select rewriter (see {@link BaseRewriter}) that works on the SELECT of its analyzer through
 * {@link #transform}.
 */
abstract class BaseTransformer extends BaseRewriter
{
	protected BaseTransformer(QueryAnalyzer analyzer)
	{
		super(analyzer);
	}

	@Override
	protected ExpressionNode rewrite(QueryAnalyzer analyzer, RewriteContext context) throws Exception
	{
		return transform(analyzer, context);
	}

	/** The analyzed block when it is a SELECT, else null (nothing to transform). */
	protected JoinNode transform(QueryAnalyzer analyzer, RewriteContext context) throws Exception
	{
		QueryBlock node = analyzer.getNode();
		// A block that is not a SELECT gives null, so the rewriter leaves the block unchanged.
		return node instanceof SelectBlock ? (JoinNode) node : null;
	}
}
