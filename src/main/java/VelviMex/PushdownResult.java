package VelviMex;

import java.util.Hashtable;
import java.util.List;

/**
 * How much of a statement is pushed to the source, with the statement it was found for.
 */
class PushdownResult implements Outcome
{
	private final CompletionState coverage;
	private Object state;
	/** The items left to the engine, by clause. */
	private Hashtable<ClauseKind, List<Object>> remaining = new Hashtable<ClauseKind, List<Object>>();

	/**
	 * Coverage is fixed at construction; the state and the remaining items are set afterwards.
	 */
	public PushdownResult(CompletionState coverage)
	{
		this.coverage = coverage;
	}

	public CompletionState getCoverage()
	{
		return coverage;
	}

	public void setState(Object state)
	{
		this.state = state;
	}

	public Object getState()
	{
		return state;
	}

	/** The items the engine finishes, by clause (see PushdownSelectBase#markUnsupported); empty when the source does all. */
	public Hashtable<ClauseKind, List<Object>> getRemaining()
	{
		return remaining;
	}

	public void setRemaining(Hashtable<ClauseKind, List<Object>> remaining)
	{
		// Stores the map itself, not a copy.
		this.remaining = remaining;
	}
}
