package VelviMex;

/**
 * The decisions of a plan, written to the connection's log (level 3): how much of a candidate the
 * source does, and what the engine is left to finish.
 */
class PlanTrace
{
	private final DataConnection connection;

	public PlanTrace(DataConnection connection)
	{
		this.connection = connection;
	}

	public void record(PushdownResult satisfaction, Object result)
	{
		// Logged at level 3 under QUERY. {0}, {1} and {2} take the coverage, the state and the
		// result, in that order.
		connection.log(3, LogCategory.QUERY, "Plan: the source does {0} of {1}; the engine finishes {2}", satisfaction.getCoverage(),
			satisfaction.getState(), result);
	}
}
