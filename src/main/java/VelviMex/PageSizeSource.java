package VelviMex;

/**
 * Tells a read how long to wait before its next request (milliseconds; 0 or less: no wait), from
 * the throttle budget the connection has left; see {@link RowLimitRule}.
 */
public interface PageSizeSource
{
	/**
	 * 0 or less means the read does not wait.
	 */
	int getPageSize(ConnectionSettings connection);
}
