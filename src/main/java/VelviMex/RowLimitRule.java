package VelviMex;

/**
 * The throttle rule of a read: how long to wait before the next request, and before a throttled
 * request is sent again, from what the connection allows.
 */
public interface RowLimitRule extends PageSizeSource
{
	/** Seconds to wait before a throttled request is sent again. */
	int getRetryWait(ConnectionSettings connection);

	/** Milliseconds to wait before the next request (0 or less: none). */
	int getPageSize(ConnectionSettings connection);
}
