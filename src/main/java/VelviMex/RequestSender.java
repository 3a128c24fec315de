package VelviMex;

/**
 * The request sender under the name the bulk classes use; see {@link HttpExecutor}.
 */
public class RequestSender extends Request
{
	public RequestSender(RequestHeaders request, JsonReaderBase reader)
	{
		// request must be an ApiRequest as well, since Request casts it.
		super(request, reader);
	}
}
