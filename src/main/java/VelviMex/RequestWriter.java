package VelviMex;

/**
 * Sends a prepared request and reads its answer (see {@link HttpExecutor}), under the name the
 * read handlers use.
 */
public class RequestWriter extends HttpExecutor
{
	public RequestWriter(OperationStreamReader request, JsonReaderBase reader)
	{
		// request must be an ApiRequest, or the cast throws ClassCastException.
		super((ApiRequest) request, reader);
	}
}
