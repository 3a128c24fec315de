package VelviMex;

import java.util.Collections;

/**
 * Tells the rewrite rules whether the source does a whole statement: the statement goes through
 * the pushdown analysis the connector registers for the connection's API version (its
 * QueryEvaluation, see {@link ShopifyGraphQlConnector}), and only a statement the analysis pushes
 * whole, up to the rows asked for, is complete. The engine's own tables (temporary and system
 * tables) take no clause, so no statement over them is.
 */
class PushdownHelper
{
	private final DataConnection connection;
	private final Class<?> evaluation;

	public PushdownHelper(DataConnection connection) throws Exception
	{
		this.connection = connection;
		// The connector's settings for the connection's API version. Null means there is no such
		// version, and construction fails.
		ConnectorSettings settings = new ShopifyGraphQlConnector().open(Collections.singletonMap("schema", connection.getVersion()));
		if (settings == null)
			throw new IllegalStateException("No API version " + connection.getVersion() + ".");
		// Kept as a class so that analyze and execute each make a fresh instance.
		this.evaluation = (Class<?>) settings.get(SettingKey.QueryEvaluation);
	}

	/** How much of the SELECT the connection's pushdown analysis gives the source, with what it leaves to the engine. */
	public PushdownResult analyze(SelectStatement select) throws Exception
	{
		PushdownSelectBase analysis = (PushdownSelectBase) evaluation.getDeclaredConstructor().newInstance();
		// The analysis gets no options.
		analysis.setConnection(connection, null);
		return analysis.analyze(select);
	}

	/** Complete when the analysis pushes the request's SELECT whole, with a LIMIT no larger than the rows asked for; Failed otherwise. */
	public ExecutionResult execute(ExecutionRequest request) throws Exception
	{
		QueryBlock block = request.getStatement().getBlock();
		// A non-SELECT, a missing LIMIT, or a LIMIT above the rows asked for fails before any
		// analysis: LIMIT 100 with 50 max rows is Failed.
		if (!(block instanceof SelectStatement) || ((SelectStatement) block).getLimit() == null
			|| ((SelectStatement) block).getLimit().intValue() > request.getMaxRows())
			return new ExecutionResult(ExecutionStatus.Failed);
		PushdownSelectBase analysis = (PushdownSelectBase) evaluation.getDeclaredConstructor().newInstance();
		analysis.setConnection(connection, null);
		try
		{
			// Partial and None coverage both end as Failed.
			if (analysis.analyze((SelectStatement) block).getCoverage() == PushdownLevel.Complete)
				return new ExecutionResult(ExecutionStatus.Complete);
		}
		catch (Exception e)
		{
			// a statement the analysis rejects is left to the engine as it is
		}
		return new ExecutionResult(ExecutionStatus.Failed);
	}
}
