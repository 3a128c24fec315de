package VelviMex;

/**
 * The clock the bulk operations measure their time windows with.
 */
public class TimeSource
{
	/**
	 * One clock shared by every caller.
	 */
	private static final TimeSource INSTANCE = new TimeSource();

	public static TimeSource getInstance()
	{
		return INSTANCE;
	}

	public long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}
}
