package VelviMex;

/**
 * Runs an action until it succeeds: each failure waits the interval and runs it again, until the
 * number of attempts or the connection's Timeout (seconds; 0 waits without end) is used up; then
 * the last failure is thrown.
 */
public class RetryHelper
{
	/** One attempt; a failure asks for another. */
	public interface Action
	{
		void run() throws BaseException;
	}

	public static void retry(DataConnection connection, Action action, Object unused, int batchSize, int maxAttempts,
		int intervalMs) throws ProtocolException
	{
		// Timeout is in seconds; multiplying by 1000L gives milliseconds as a long, so large
		// values do not overflow int.
		retry(action, maxAttempts, intervalMs, connection.getInt("Timeout", 0) * 1000L);
	}

	/** The same loop, bounded by the attempts and the timeout given (ms; 0 waits without end). */
	protected static void retry(Action action, int maxAttempts, int intervalMs, long timeout) throws ProtocolException
	{
		long start = System.currentTimeMillis();
		for (int attempt = 1;; attempt++)
		{
			try
			{
				action.run();
				return;
			}
			catch (BaseException e)
			{
				// Gives up early when the next wait would pass the timeout: timeout 5000, 4200 ms
				// gone and interval 1000 make 5200, so it throws now.
				if (attempt >= maxAttempts || (timeout > 0 && System.currentTimeMillis() - start + intervalMs > timeout))
					throw ExceptionFactory.wrap(e);
			}
			try
			{
				Thread.sleep(intervalMs);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new ProtocolException("retry", "Interrupted while waiting to retry.");
			}
		}
	}
}
