package VelviMex;

/**
 * A request ready to send with the reader of its answer; handlers added are told of an answer
 * with an error status. See {@link HttpExecutor}.
 */
public class RequestStatement extends HttpExecutor
{
	/**
	 * The request supplies the URL, headers and auth, and the reader parses the answer body.
	 */
	public RequestStatement(ApiRequest request, JsonReaderBase reader)
	{
		super(request, reader);
	}

	/** Adds the handler of an answer with an error status (a 401). */
	public void addHandler(ResponseErrorHandler handler)
	{
		setErrorHandler(handler);
	}
}
