package VelviMex;

/**
 * The response reader under the name the bulk classes use; see {@link JsonReaderBase}.
 */
public class RequestBuilder extends JsonReaderBase
{
	public RequestBuilder(ExecutionContext context)
	{
		super(context);
	}
}
