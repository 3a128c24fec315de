package VelviMex;

/**
 * Takes the jobs of a {@link JobRunner} as they finish, one at a time, and keeps the first error a
 * job threw. Failed jobs are handed to handleResult too only when the handler is made to take them.
 */
public abstract class JobResultHandler
{
	private final boolean takeFailed;
	private Throwable error;

	public JobResultHandler(boolean takeFailed)
	{
		this.takeFailed = takeFailed;
	}

	public abstract void handleResult(JobContext context, Job job);

	/**
	 * Synchronized, so results arrive one at a time and handleResult runs under the handler's
	 * lock. Only the first failure is kept; later ones are dropped.
	 */
	synchronized void finished(JobContext context, Job job, Throwable failure)
	{
		if (failure != null && error == null)
			error = failure;
		if (failure == null || takeFailed)
			handleResult(context, job);
	}

	public synchronized boolean hasError()
	{
		return error != null;
	}

	public synchronized Throwable getError()
	{
		return error;
	}
}
