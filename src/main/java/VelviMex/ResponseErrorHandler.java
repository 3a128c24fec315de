package VelviMex;

/**
 * Sees an HTTP response's warnings and errors before they are raised; it may rethrow the error
 * in another form.
 */
public interface ResponseErrorHandler
{
	/**
	 * Declares no exception, so a warning can be noted but not raised.
	 */
	void onWarning(String message);

	/** The status, the response body and the error built from it (null when there is none). */
	void handleError(int status, byte[] body, ProtocolException error) throws ProtocolException;
}
