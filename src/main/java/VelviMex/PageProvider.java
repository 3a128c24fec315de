package VelviMex;

/**
 * The page loop of a read, kept in the operation context under "pageprovider": a read that stops
 * at a full page sets the token of the next page, and the loop asks for another page while a
 * token is set.
 */
public class PageProvider
{
	private String nextPageToken;

	public void setNextPageToken(String token)
	{
		// Setting null makes this page the last one the loop reads.
		this.nextPageToken = token;
	}

	/** The token the last page set, or null when no page follows. */
	public String getNextPageToken()
	{
		return nextPageToken;
	}
}
