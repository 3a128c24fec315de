package VelviMex;

/**
 * Sends a request and reads its answer with the reader (see {@link HttpExecutor}).
 */
public class RequestExecutor extends HttpExecutor
{
	public RequestExecutor(ApiRequest request, JsonReaderBase reader)
	{
		super(request, reader);
	}
}
