package VelviMex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rewrite rules of a connection, in the order they run, and the pass that runs them over a
 * parsed statement. A rule runs on the block when its guard accepts it; rule errors are collected
 * in the error list and the other rules still run.
 */
class RuleRegistry
{
	/** The rules that run only when the connector turns them on. */
	private static final JoinPolicy[] OPTIONAL = { JoinPolicy.TransformMinFunction, JoinPolicy.TransformMaxFunction, JoinPolicy.ValuesConstrainedCriteria };

	/**
	 * rewrite runs the rules in this list order, so a rule sees the block as the rules before it
	 * left it.
	 */
	private final List<JoinCriteriaRule> rules = new ArrayList<JoinCriteriaRule>();
	private final List<Exception> errors;

	public RuleRegistry(Connection2 connection, ApiClient client, List<Exception> errors)
	{
		// The same list goes to every rule; rules add their errors to it, and rewrite compares its
		// size.
		this.errors = errors;
		rules.add(new ObjectNameResolverRewriter(client, errors));
		rules.add(new FilterRewriter(JoinPolicy.RewriteFunctions, connection, client, errors, createResolvers()));
		rules.add(new OffsetNormalizerRewriter(client, connection, errors));
		rules.add(new OrToInClauseRule(client, errors));
		rules.add(new TransformLikeToEqualsRule(client, errors));
		rules.add(new AliasReplacementRule(client, errors));
		rules.add(new SemiAntiJoinRule(client, errors));
		rules.add(new ExistsSemiJoinRule(client, errors));
		rules.add(new DefaultJoinRule(JoinPolicy.ValuesConstrainedCriteria, client, errors));
		rules.add(new InnerJoinRewriter(client, errors));
		rules.add(new MinimizeIsnullKeyColumnRule(client, errors));
		rules.add(new PropagateJoinCriteriaRule(client, errors));
		rules.add(new MinMaxPushdownRule(JoinPolicy.TransformMinFunction, connection, client, errors));
		rules.add(new MinMaxPushdownRule(JoinPolicy.TransformMaxFunction, connection, client, errors));
		// The star expander is added only with a client; without one, star items stay unexpanded.
		if (client != null)
			rules.add(new RewriterRule(new StarColumnExpander(null, errors), client, errors));
		rules.add(new RewriterRule(new CountDistinctRewriter(null, errors), client, errors));
		rules.add(new RewriterRule(new SubqueryRewriter(null, errors), client, errors));
		rules.add(new RewriterRule(NoTableSelectRewriter::new, client, errors));
		rules.add(new RemoveDistinctIfColumnUniqueRule(client, errors));
		rules.add(new RewriterRule(LimitAwareInterceptor::new, connection, client, errors));
		// the MIN/MAX transforms and the outer-join pruning run only when the connector's
		// NormalizationOptions name them
		ConnectorSettings settings = connection == null ? null : new ShopifyGraphQlConnector().open(Collections.singletonMap("schema", connection.getVersion()));
		OptionSet options = settings == null ? null : (OptionSet) settings.get(SettingKey.NormalizationOptions);
		// A rule whose policy is in OPTIONAL stays only when the options list that policy's name.
		// For example, options naming only TransformMinFunction keep the MIN pushdown and drop the
		// MAX one.
		rules.removeIf(rule -> Arrays.asList(OPTIONAL).contains(rule.getPolicy()) && (options == null || !options.contains(rule.getPolicy().name())));
	}

	/** The function rewriters FilterRewriter runs: each turns a function into the one the engine evaluates. */
	public static List<ValueResolver> createResolvers()
	{
		List<ValueResolver> resolvers = new ArrayList<ValueResolver>();
		resolvers.add(new IfNullToCaseRewriter());
		resolvers.add(new IifToCaseRewriter());
		resolvers.add(new NullifToCaseRewriter());
		resolvers.add(new DateAddRewriter());
		resolvers.add(new OctetLengthRule());
		resolvers.add(new UpperCaseRewriter());
		resolvers.add(new MicrosecondExtractRewriter());
		resolvers.add(new StddevVarianceAliasRewriter());
		return resolvers;
	}

	public List<JoinCriteriaRule> getRules()
	{
		return rules;
	}

	/** Runs every rule that accepts the block; true when no rule reported an error. */
	public boolean rewrite(QueryBlock block)
	{
		// Errors already in the list from earlier passes do not make this pass fail.
		int before = errors.size();
		ResultSink sink = ResultSink.forBlock(block);
		for (JoinCriteriaRule rule : rules)
		{
			if (rule.accepts(block))
				rule.apply(block, sink);
		}
		return errors.size() == before;
	}
}
