package VelviMex;

/**
 * Settings of an HTTP exchange: the Accept header and the timeout.
 */
public class HttpOptions
{
	/**
	 * Accept defaults to JSON, and the timeout defaults to 0, which waits without limit.
	 */
	private String accept = "application/json";
	private int timeoutSeconds;

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getAccept()
	{
		return accept;
	}

	/** Seconds; 0 waits without limit. */
	public void setTimeout(int seconds)
	{
		this.timeoutSeconds = seconds;
	}

	public int getTimeout()
	{
		return timeoutSeconds;
	}
}
