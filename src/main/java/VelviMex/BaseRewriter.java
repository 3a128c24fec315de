package VelviMex;

import java.util.List;
import java.util.Vector;

/**
 * A rewriter of query blocks, in one of two forms.
 * <ul>
 * <li>A stage: made with its parent stage and the error list of the pass, it rewrites each block
 * it visits in place ({@link #rewrite(QueryBlock, ApiClient, ResultSink)}, also named
 * {@link #expandStarColumns}).</li>
 * <li>A select rewriter: made for the {@link QueryAnalyzer} of one block, it gives the block that
 * replaces it, or null when nothing changes ({@link #rewrite(QueryAnalyzer, RewriteContext)}).</li>
 * </ul>
 * {@link RewriterRule} runs both forms in the connection's rule list.
 */
abstract class BaseRewriter extends QueryVisitor
{
	/** The error list, under the name the stages pass it to their helpers. */
	protected final List<Exception> rules;
	protected final QueryAnalyzer analyzer;
	private int aliases;

	protected BaseRewriter(BaseRewriter parent, List<Exception> errors)
	{
		super(parent, errors);
		// rules and the visitor's error list are the same list.
		this.rules = errors;
		this.analyzer = null;
	}

	protected BaseRewriter(QueryAnalyzer analyzer)
	{
		// Without an analyzer, the rewriter gets a fresh error list of its own.
		this(analyzer, analyzer == null ? new Vector<Exception>() : analyzer.getErrors());
	}

	private BaseRewriter(QueryAnalyzer analyzer, List<Exception> errors)
	{
		// A select rewriter has no parent visitor.
		super(null, errors);
		this.rules = errors;
		this.analyzer = analyzer;
	}

	@Override
	public void visit(QueryBlock block, ApiClient client, ResultSink sink) throws Exception
	{
		// Visiting a block runs the stage's in-place rewrite.
		rewrite(block, client, sink);
	}

	public void rewrite(QueryBlock block, ApiClient client, ResultSink sink) throws Exception
	{
		// The client is handed on as the context of expandStarColumns.
		expandStarColumns(block, client, sink);
	}

	/** The in-place rewrite of a stage; nothing by default. */
	public void expandStarColumns(QueryBlock block, ExecutionContext2 context, ResultSink sink) throws Exception
	{
	}

	/** Whether the select rewriter runs on its block. */
	public boolean isApplicable()
	{
		return true;
	}

	/** The block that replaces the analyzed one, or null when nothing changes; null by default. */
	protected ExpressionNode rewrite(QueryAnalyzer analyzer, RewriteContext context) throws Exception
	{
		return null;
	}

	/** True for a FROM item that joins nothing: a table or a nested query on its own. */
	protected boolean isTrivialSpec(QuerySpec spec)
	{
		return !spec.isJoin() && !spec.isNested();
	}

	/** A name for a new nested item: the given one, numbered from the second alias on. */
	protected String alias(String name)
	{
		// One counter per rewriter, shared across names. alias("a") gives "a", then alias("b")
		// gives "b2", then alias("a") gives "a3".
		return aliases++ == 0 ? name : name + aliases;
	}
}
