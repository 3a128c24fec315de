package VelviMex;

import java.util.List;
import java.util.Map;

/**
 * Works out what the engine is left to finish of a candidate the source does in part, and whether
 * that plan holds: the source takes the clauses of a single table only, and unless filters may be
 * left to the engine, none is (a LIMIT the source applies before an engine filter would lose rows).
 */
class PartialEvaluator
{
	private final ClauseList<QuerySpec> tables;
	private final ClauseList<Condition> filters;
	private final ClauseList<Object> result = new ClauseList<Object>();

	/**
	 * @param statement the statement planned
	 * @param tables    the FROM items of the candidate
	 * @param filters   the WHERE conditions of the candidate, split at AND
	 * @param trace     the trace the caller records the outcome in
	 */
	public PartialEvaluator(DmlStatement statement, ClauseList<QuerySpec> tables, ClauseList<Condition> filters, PlanTrace trace)
	{
		this.tables = tables;
		this.filters = filters;
	}

	/**
	 * Collects the candidate's filters that the pushdown leaves to the engine; with all, also the
	 * other items it leaves (select items, ORDER BY items, the LIMIT).
	 */
	public void apply(PushdownResult satisfaction, boolean all)
	{
		result.clear();
		// Null when the pushdown leaves no WHERE item to the engine.
		List<Object> where = satisfaction.getRemaining().get(ClauseKind.Where);
		for (Condition filter : filters)
		{
			// Kept in the candidate's own filter order; items outside its filter list are left
			// out.
			if (where != null && where.contains(filter))
				result.add(filter);
		}
		if (all)
		{
			// WHERE is skipped here because the loop above already took its matching filters.
			for (Map.Entry<ClauseKind, List<Object>> clause : satisfaction.getRemaining().entrySet())
			{
				if (clause.getKey() != ClauseKind.Where)
					result.addAll(clause.getValue());
			}
		}
	}

	/** What the engine finishes: the items {@link #apply} collected. */
	public ClauseList<Object> getResult()
	{
		return result;
	}

	/** True when the candidate reads one table and, unless local filters are allowed, the engine is left no filter. */
	public boolean isFeasible(boolean allowLocal)
	{
		// A candidate over two or more tables, or none, never holds.
		if (tables.size() != 1)
			return false;
		for (Object item : result)
		{
			// With local filters allowed, conditions left to the engine do not break the plan.
			if (!allowLocal && item instanceof Condition)
				return false;
		}
		return true;
	}
}
