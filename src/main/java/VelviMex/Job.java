package VelviMex;

/**
 * A unit of work a {@link JobRunner} runs on one of its threads.
 */
public interface Job
{
	/**
	 * Runs on a pool thread; anything it throws goes to the result handler as the job's failure.
	 */
	void run(JobContext context) throws Exception;

	String getName();
}
