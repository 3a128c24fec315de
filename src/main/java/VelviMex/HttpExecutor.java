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

	public HttpExecutor(ApiRequest request, JsonReaderBase reader)
	{
		this.request = request;
		this.reader = reader;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public void execute() throws ProtocolException
	{
		HttpUtil.Response response = request.send(body);
		String text = response.getText();
		if (response.status >= 400)
		{
			reader.setFailOnError(true);
			reader.read(text);
			throw new ProtocolException("http", "HTTP " + response.status + ": " + text);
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
