/*
 * Rewrites aliases in a query's projection, and applies whenever the inherited appliesTo check
 * accepts the root.
 */
package VelviMex;

import java.util.List;

/**
 * Replaces aliases in the projection of a query
 */
public final class AliasReplacementRule extends JoinCriteriaRule
{

	public AliasReplacementRule(ApiClient client, List<Exception> errors)
	{
		super(JoinPolicy.ReplaceAliasInProjection, client, errors);
	}

	@Override
	public void rewrite(QueryBlock root, ResultSink options)
	{
		// The rewriter gets a null first argument and shares this rule's error list.
		new ProjectionRewriter(null, errors).apply(root, apiClient, options);
	}

	@Override
	protected boolean needsRewrite(QueryBlock root)
	{
		return appliesTo(root);
	}

}
