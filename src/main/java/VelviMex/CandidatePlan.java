package VelviMex;

/**
 * A SELECT the planner considers: its tables, its filters, and how much of it the source does.
 */
class CandidatePlan
{
	/**
	 * Kept as given; each call to checkSatisfaction analyzes it again.
	 */
	private final SelectStatement select;

	public CandidatePlan(SelectStatement select)
	{
		this.select = select;
	}

	/** The connection's pushdown analysis of the SELECT; None when the analysis rejects it (the engine then does it all). */
	public PushdownResult checkSatisfaction(PlanContext context)
	{
		// Any failure of the analysis becomes level None, so planning goes on with the engine
		// doing the whole SELECT instead of failing.
		try
		{
			return context.getSettings().createPushdownHelper().analyze(select);
		}
		catch (Exception e)
		{
			return new PushdownResult(PushdownLevel.None);
		}
	}

	/** The items of the FROM clause. */
	public ClauseList<QuerySpec> getTables()
	{
		// A SELECT without a spec gives an empty list, never null.
		return select.getSpec() == null ? new ClauseList<QuerySpec>() : select.getSpec().getSources();
	}

	/** The conditions of the WHERE clause, split at AND. */
	public ClauseList<Condition> getFilters()
	{
		return select.getFilters();
	}
}
