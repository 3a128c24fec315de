package VelviMex;

/**
 * Sends a prepared request and reads the answer; see {@link HttpExecutor}.
 */
public class Request extends RequestStatement
{
	public Request(Transport transport, JsonReaderBase reader)
	{
		// transport must be an ApiRequest, or the cast throws ClassCastException.
		super((ApiRequest) transport, reader);
	}
}
