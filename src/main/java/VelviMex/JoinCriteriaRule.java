package VelviMex;

import java.util.List;

/**
 * One rewrite rule of the normalization pass. The pass asks {@link #accepts(QueryBlock)} and, when
 * it is true, runs {@link #apply(QueryBlock, ResultSink)}. Rules override one step of each chain:
 * the action apply, visit, process or rewrite, and the guard accepts, needsRewrite, isConvertible,
 * isApplicable or matches. Errors go to the pass's error list so that the other rules still run.
 */
abstract class JoinCriteriaRule
{
	protected final JoinPolicy policy;
	/** The rule's metadata client, under the names the rules use. */
	protected final ApiClient client;
	protected final ApiClient apiClient;
	protected final ApiClient context;
	/** The pass's error list, under the names the rules use. */
	protected final List<Exception> errors;
	protected final List<Exception> warnings;
	protected final List<Exception> exceptions;

	protected JoinCriteriaRule(JoinPolicy policy, ApiClient client, List<Exception> errors)
	{
		this.policy = policy;
		this.client = client;
		// All three client fields hold one client and all three list fields one list, so an error
		// added through any name reaches the pass.
		this.apiClient = client;
		this.context = client;
		this.errors = errors;
		this.warnings = errors;
		this.exceptions = errors;
	}

	public JoinPolicy getPolicy()
	{
		return policy;
	}

	public void apply(QueryBlock block, ResultSink sink)
	{
		// The action chain is apply(QueryBlock) → apply(Node) → visit → process → rewrite(sink) →
		// rewrite(RewriteContext) → rewrite(Node); overriding one step cuts off the steps after
		// it.
		apply((Node) block, sink);
	}

	public void apply(Node node, ResultSink sink)
	{
		visit((QueryBlock) node, sink);
	}

	public void visit(QueryBlock block, ResultSink sink)
	{
		process(block, sink);
	}

	public void process(QueryBlock block, ResultSink sink)
	{
		rewrite(block, sink);
	}

	public void rewrite(QueryBlock block, ResultSink sink)
	{
		// The sink must be a RewriteContext, or the cast throws ClassCastException.
		rewrite(block, (RewriteContext) sink);
	}

	public void rewrite(QueryBlock block, RewriteContext context)
	{
		rewrite((Node) block, context);
	}

	/**
	 * The default last step changes nothing.
	 */
	public void rewrite(Node node, RewriteContext context)
	{
	}

	/**
	 * The guard chain is accepts → needsRewrite → isConvertible → isApplicable → matches →
	 * matchesDefault.
	 */
	protected boolean accepts(QueryBlock block)
	{
		return needsRewrite(block);
	}

	protected boolean needsRewrite(QueryBlock block)
	{
		return isConvertible(block);
	}

	protected boolean isConvertible(QueryBlock block)
	{
		return isApplicable(block);
	}

	protected boolean isApplicable(QueryBlock block)
	{
		return isApplicable((Node) block);
	}

	protected boolean isApplicable(Node node)
	{
		return matches(node);
	}

	protected boolean matches(Node node)
	{
		// A node that is no QueryBlock never matches.
		return node instanceof QueryBlock && matches((QueryBlock) node);
	}

	/** The default check: the block is a query expression (a SELECT or a set operation). */
	protected boolean matches(QueryBlock block)
	{
		return matchesDefault(block);
	}

	protected boolean matchesDefault(QueryBlock block)
	{
		return block instanceof ExpressionNode;
	}

	/** The other check: the block is a data change (INSERT, UPDATE, UPSERT, DELETE). */
	protected boolean matchesAlternate(QueryBlock block)
	{
		return block instanceof WriteQuery;
	}

	/**
	 * matchesJoin, appliesTo, canRewrite, isMatch and isCandidate are outside the guard chain;
	 * each gives matchesDefault.
	 */
	protected boolean matchesJoin(QueryBlock block)
	{
		return matchesDefault(block);
	}

	protected boolean appliesTo(QueryBlock block)
	{
		return matchesDefault(block);
	}

	protected boolean canRewrite(Node node)
	{
		return node instanceof QueryBlock && matchesDefault((QueryBlock) node);
	}

	protected boolean isMatch(QueryBlock block)
	{
		return matchesDefault(block);
	}

	protected boolean isCandidate(QueryBlock block)
	{
		return matchesDefault(block);
	}
}
