package VelviMex;

/**
 * The retry loop under the name the bulk classes use; see {@link RetryHelper}. Here only a retry
 * error (ExceptionFactory.retry/createRetry) runs the action again; any other error is thrown at
 * once. The connection's Timeout (the wait for one response) does not end the loop: the bulk
 * operations bound their own loops by BulkTimeout.
 */
public class RetryExecutor extends RetryHelper
{
	public static void execute(DataConnection connection, Action action, Object unused, int batchSize, int maxAttempts,
		int intervalMs) throws ProtocolException
	{
		// A non-retry error is stored, not thrown, so retry sees a success and stops; it is
		// rethrown after the loop.
		final ProtocolException[] failure = new ProtocolException[1];
		retry(() -> {
			try
			{
				action.run();
			}
			catch (RetryableException e)
			{
				// Must come before the BaseException catch, which would store it and end the loop
				// instead of retrying.
				throw e;
			}
			catch (BaseException e)
			{
				failure[0] = ExceptionFactory.wrap(e);
			}
		}, maxAttempts, intervalMs, 0);
		if (failure[0] != null)
			throw failure[0];
	}

	/** The default retry: a few attempts, a second apart. */
	private static final int DEFAULT_ATTEMPTS = 3;
	private static final int DEFAULT_INTERVAL_MS = 1000;

	public static void run(ConnectionSettings connection, Action action) throws ProtocolException
	{
		execute(connection, action, null, 1, DEFAULT_ATTEMPTS, DEFAULT_INTERVAL_MS);
	}
}
