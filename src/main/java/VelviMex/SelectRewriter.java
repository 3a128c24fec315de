package VelviMex;

/**
 * A select rewriter (see {@link BaseRewriter}) that can wrap a SELECT into an outer query.
 */
abstract class SelectRewriter extends BaseRewriter
{
	protected SelectRewriter(QueryAnalyzer analyzer)
	{
		super(analyzer);
	}

	@Override
	protected abstract ExpressionNode rewrite(QueryAnalyzer analyzer, RewriteContext context) throws Exception;

	/**
	 * SELECT * FROM (inner) AS alias: the outer query over the inner one, with the inner's
	 * columns in its select list (a star) and DISTINCT when the inner is.
	 */
	protected SelectNode wrapSelect(SelectNode inner, String alias, QueryHint hint)
	{
		// The outer block shares the inner's parse context.
		SelectNode outer = new SelectNode(inner.getContext());
		// The inner block becomes the outer's FROM source, under the alias and hint given.
		outer.setSpec(QuerySpec.createQuery(inner).withAlias(alias).withHint(hint).build());
		// The star that passes every inner column through.
		outer.getSelectList().add(new DummyColumn());
		// Copied so the wrapper keeps the inner's duplicate removal.
		outer.setDistinct(inner.isDistinct());
		return outer;
	}

	/** An alias for a new nested query (see {@link #alias(String)}). */
	protected String createAlias(String name)
	{
		return alias(name);
	}
}
