package VelviMex;

/**
 * What a {@link JobRunner} hands each job it runs and then its result handler: the runner the job
 * runs in.
 */
public class JobContext
{
	private final JobRunner runner;

	/**
	 * A runner makes one context and hands it to all of its jobs.
	 */
	JobContext(JobRunner runner)
	{
		this.runner = runner;
	}

	public JobRunner getRunner()
	{
		return runner;
	}
}
