package VelviMex;

/**
 * How much of a statement is pushed to the source, with the statement it was found for.
 */
class PushdownResult implements Outcome
{
	private final CompletionState coverage;
	private Object state;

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
}
