package VelviMex;

/**
 * The levels of {@link CompletionState} under the names the pushdown analysis uses.
 */
class PushdownLevel
{
	/** Nothing of the statement is pushed. */
	public static final CompletionState None = CompletionState.Empty;
	/** Part is pushed; the engine does the rest. */
	public static final CompletionState Partial = CompletionState.Partial;
	/** The source does the whole statement. */
	public static final CompletionState Complete = CompletionState.Full;
}
