package VelviMex;

/**
 * The retry loop under the name the bulk classes use; see {@link RetryHelper}. Here only a retry
 * error (ExceptionFactory.retry/createRetry) runs the action again; any other error is thrown at
 * once.
 */
public class RetryExecutor extends RetryHelper
{
	public static void execute(DataConnection connection, Action action, Object unused, int batchSize, int maxAttempts,
		int intervalMs) throws ProtocolException
	{
		final ProtocolException[] failure = new ProtocolException[1];
		retry(connection, () -> {
			try
			{
				action.run();
			}
			catch (RetryableException e)
			{
				throw e;
			}
			catch (BaseException e)
			{
				failure[0] = ExceptionFactory.wrap(e);
			}
		}, unused, batchSize, maxAttempts, intervalMs);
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
