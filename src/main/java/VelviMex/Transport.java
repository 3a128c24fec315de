package VelviMex;

/**
 * A prepared request that can be sent; {@link ApiRequest} is the one the driver makes.
 */
public interface Transport
{
	/** Sends the request with the given body (null sends the one set) and returns the answer. */
	HttpUtil.Response send(String content) throws ProtocolException;
}
