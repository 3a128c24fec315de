package VelviMex;

/**
 * Sends a prepared request and reads the answer with a reader: rows go to the reader's sink, and
 * an answer with an error status becomes the error the reader finds in it (the server's message),
 * else an error with the status and the text of the answer.
 */
public class HttpExecutor
{
	private final ApiRequest request;
	private final JsonReaderBase reader;
	private String body;
	private ResponseErrorHandler errorHandler;

	public HttpExecutor(ApiRequest request, JsonReaderBase reader)
	{
		this.request = request;
		this.reader = reader;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	/** The handler given the error of an answer with an error status before it is thrown (it may throw its own). */
	public void setErrorHandler(ResponseErrorHandler errorHandler)
	{
		this.errorHandler = errorHandler;
	}

	public void setUnauthorizedHandler(ResponseErrorHandler errorHandler)
	{
		// This uses the same slot as setErrorHandler, so setting either replaces the other.
		setErrorHandler(errorHandler);
	}

	public void execute() throws ProtocolException
	{
		Object connection = reader.context == null ? null : reader.context.getAttribute("connection");
		DataConnection log = connection instanceof DataConnection ? (DataConnection) connection : null;
		// Logging happens only when the reader's context holds a DataConnection; an explicit body
		// is logged in place of the request's own.
		if (log != null)
			log.log(2, LogCategory.QUERY, "Sending request to {0}: {1}", request.getUrl(), body == null ? request.getBody() : body);
		HttpUtil.Response response = request.send(body);
		String text = response.getText();
		if (log != null)
			log.log(2, LogCategory.QUERY, "Response status {0} from {1}", response.status, request.getUrl());
		// Statuses below 400, 3xx included, are read as data.
		if (response.status >= 400)
		{
			ProtocolException error;
			try
			{
				// With fail-on-error set, a reader that finds the server's error throws it, and
				// that exception becomes the error.
				reader.setFailOnError(true);
				reader.read(text);
				// a reader whose error parser only listens leaves the server's message there
				error = reader.getFilter() instanceof ResponseErrorParser ? ((ResponseErrorParser) reader.getFilter()).buildFirstError() : null;
				if (error == null)
					error = new ProtocolException("http", "HTTP " + response.status + ": " + text);
			}
			catch (ProtocolException e)
			{
				error = e;
			}
			// The handler sees the raw body and the built error; if it returns normally, the error
			// is still thrown.
			if (errorHandler != null)
				errorHandler.handleError(response.status, response.body, error);
			throw error;
		}
		reader.read(text);
	}

	public void send() throws ProtocolException
	{
		execute();
	}

	public void close()
	{
	}
}
