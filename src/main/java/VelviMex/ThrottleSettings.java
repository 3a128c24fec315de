package VelviMex;

/**
 * The throttle figures of a connection.
 */
public class ThrottleSettings
{
	/** Points a shop restores each second on the standard plan. */
	static final int RESTORE_RATE = 50;

	/**
	 * The shortest wait, in seconds, before a throttled call is repeated: the time the standard
	 * restore rate takes to give back the points of one call (MaxPointsPerCall plus the
	 * PointsBufferSize kept in reserve), at least one second.
	 */
	public static int getMinRetryWait(ConnectionSettings connection)
	{
		int points = connection.getInt("MaxPointsPerCall", 50) + connection.getInt("PointsBufferSize", 0);
		// Rounded-up division. 50 + 0 points gives 1 second, and 50 + 25 gives (75 + 49) / 50 = 2.
		// A total of zero or less still gives 1.
		return Math.max(1, (points + RESTORE_RATE - 1) / RESTORE_RATE);
	}
}
