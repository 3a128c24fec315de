package VelviMex;

/**
 * The result of running a statement on a connection: how the run ended.
 */
public class ExecutionResult
{
	/**
	 * Set once; the outcome of a run doesn't change.
	 */
	private final ResultStatus status;

	public ExecutionResult(ResultStatus status)
	{
		this.status = status;
	}

	public ResultStatus getStatus()
	{
		return status;
	}
}
