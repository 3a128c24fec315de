package VelviMex;

/**
 * The outcomes of {@link ResultStatus} under the names the pushdown helper's callers use.
 */
class ExecutionStatus
{
	/** The source does the whole statement. */
	public static final ResultStatus Complete = ResultStatus.Complete;
	/** The source can't do the whole statement: the engine finishes it. */
	public static final ResultStatus Failed = ResultStatus.Failed;
}
