package VelviMex;

/**
 * The throttle rule of a read: how many rows the next page may ask for, and how long to wait
 * before a throttled request is sent again, from what the connection allows.
 */
public interface RowLimitRule
{
	/** Seconds to wait before a throttled request is sent again. */
	int getRetryWait(ConnectionSettings connection);

	/** The rows the next page may ask for (0 or less: no limit of its own). */
	int getPageSize(ConnectionSettings connection);
}
