package VelviMex;

import java.util.Collections;

/**
 * A rewriter of the planner: it gives the statement of a {@link PlanContext} as a query that the
 * source can do more of ({@link #rewriteQuery}), and plans the candidate SELECTs it is asked about
 * ({@link #planSelect}). A function takes part in a rewrite when the connector's
 * NormalizationOptions name its transform (TransformMinFunction, TransformMaxFunction).
 */
abstract class QueryRewriter
{
	protected final PlanContext context;
	protected final SelectivityEstimator selectivity;

	protected QueryRewriter(PlanContext context, SelectivityEstimator selectivity)
	{
		this.context = context;
		this.selectivity = selectivity;
	}

	/** The function a call names, under the name the engine knows it by; null for other expressions and unknown functions. */
	protected FunctionInfo resolveFunction(Expression2 expression) throws Exception
	{
		if (!(expression instanceof FunctionCall))
			return null;
		FunctionCall call = (FunctionCall) expression;
		// A known function gives the engine's name from its definition. An unknown aggregate falls
		// back to the call's name in upper case; anything else gives null.
		BaseFunction function = SessionEvaluator.FUNCTIONS.find(call.getName(), call.isDistinct());
		if (function != null)
			return new FunctionInfo(function.getName());
		return SelectEvaluator.isAggregate(call) ? new FunctionInfo(call.getName().toUpperCase()) : null;
	}

	/** True when the connector's NormalizationOptions do not name the transform of the function (Transform + Min/Max + Function). */
	protected boolean isExcluded(FunctionInfo function)
	{
		// The connector's settings are opened again on every call, for the schema version of the
		// context's settings.
		ConnectorSettings settings = new ShopifyGraphQlConnector().open(Collections.singletonMap("schema", context.getSettings().getVersion()));
		OptionSet options = settings == null ? null : (OptionSet) settings.get(SettingKey.NormalizationOptions);
		String name = function.getName();
		// For example, MIN gives TransformMinFunction. Missing options exclude every function, and
		// an empty name makes charAt throw.
		return options == null || !options.contains("Transform" + name.charAt(0) + name.substring(1).toLowerCase() + "Function");
	}

	/** The query that takes the place of the context's statement, or null when it stays as it is. */
	protected abstract JoinNode rewriteQuery(PlanContext context) throws Exception;

	/**
	 * The plan of a candidate SELECT: the connection's pushdown analysis of it, which tells what
	 * the source does and what the engine finishes; null when the source does none of it.
	 */
	protected PushdownResult planSelect(CandidatePlan candidate, PlanContext context, boolean inner) throws Exception
	{
		PushdownResult result = candidate.checkSatisfaction(context);
		// A result that covers none of the candidate gives null, so the caller sees no plan.
		return result.getCoverage() == PushdownLevel.None ? null : result;
	}
}
