package VelviMex;

/**
 * The result of a pushdown check: how much of a statement the source takes.
 */
interface Outcome
{
	/**
	 * How far the source covers the statement.
	 */
	CompletionState getCoverage();
}
