package VelviMex;

import java.util.List;
import java.util.function.Function;

/**
 * Runs a rewriter in the connection's rule list (see {@link RuleRegistry}): a stage
 * ({@link QueryVisitor}) visits the statement's block, and a select rewriter, made for the
 * block's {@link QueryAnalyzer}, gives the block that takes the statement's place. Errors go to
 * the pass's error list.
 */
final class RewriterRule extends JoinCriteriaRule
{
	private final QueryVisitor stage;
	private final Function<QueryAnalyzer, ? extends BaseRewriter> factory;
	private Connection2 connection;

	public RewriterRule(QueryVisitor stage, ApiClient client, List<Exception> errors)
	{
		// A stage rule has no factory; apply then uses the stage alone.
		super(null, client, errors);
		this.stage = stage;
		this.factory = null;
	}

	public RewriterRule(Function<QueryAnalyzer, ? extends BaseRewriter> factory, ApiClient client, List<Exception> errors)
	{
		// Without a connection the analyzer is given null for it.
		this(factory, null, client, errors);
	}

	/** A select rewriter whose analysis asks the connection what the source takes of the block. */
	public RewriterRule(Function<QueryAnalyzer, ? extends BaseRewriter> factory, Connection2 connection, ApiClient client, List<Exception> errors)
	{
		super(null, client, errors);
		this.stage = null;
		this.factory = factory;
		this.connection = connection;
	}

	@Override
	public void apply(QueryBlock block, ResultSink sink)
	{
		try
		{
			if (stage != null)
			{
				stage.visit(block, client, sink);
				return;
			}
			QueryAnalyzer analyzer = new QueryAnalyzer(block, client, errors, connection);
			BaseRewriter rewriter = factory.apply(analyzer);
			// A rewriter that does not apply leaves the block unchanged.
			if (!rewriter.isApplicable())
				return;
			// Only a different SelectBlock replacing a SelectBlock is taken; any other result is
			// ignored.
			ExpressionNode result = rewriter.rewrite(analyzer, sink);
			// the statement keeps its block object: the new block's content is copied into it
			if (result instanceof SelectBlock && result != block && block instanceof SelectBlock)
				block.copyFrom((QueryBlock) result);
		}
		catch (Exception e)
		{
			// apply never throws an Exception; every failure is added to the shared error list.
			errors.add(e);
		}
	}
}
