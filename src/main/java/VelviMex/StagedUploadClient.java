package VelviMex;

import java.util.UUID;

/**
 * Uploads a file to a staged target (from stagedUploadsCreate) as a multipart form POST: the
 * target's parameters first, in their order, then the file. The staged upload path of the file is
 * the value of the target's "key" parameter.
 */
public class StagedUploadClient
{
	public String upload(OperationContext ctx, String targetUrl, String content, String[] paramNames, String[] paramValues,
		String fileName) throws ProtocolException
	{
		ConnectionSettings connection = (ConnectionSettings) ctx.getAttribute("connection");
		// A random boundary makes it very unlikely to appear inside the parameters or the file
		// content; the dashes of the UUID are removed.
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		StringBuilder body = new StringBuilder();
		String path = null;
		// Pairs names with values by index; a longer array's extra entries are ignored.
		for (int i = 0; i < paramNames.length && i < paramValues.length; i++)
		{
			// With several "key" parameters the last one wins; with none, the method returns null
			// even when the upload succeeds.
			if ("key".equals(paramNames[i]))
				path = paramValues[i];
			body.append("--").append(boundary).append("\r\n");
			body.append("Content-Disposition: form-data; name=\"").append(paramNames[i]).append("\"\r\n\r\n");
			body.append(paramValues[i]).append("\r\n");
		}
		body.append("--").append(boundary).append("\r\n");
		body.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName).append("\"\r\n");
		body.append("Content-Type: text/jsonl\r\n\r\n");
		body.append(content).append("\r\n");
		body.append("--").append(boundary).append("--\r\n");
		HttpUtil.Response response = HttpUtil.send("POST", targetUrl, new String[] {"Content-Type", "multipart/form-data; boundary=" + boundary},
			body.toString(), Names.createHttpOptions(connection));
		// Any status of 300 or more fails the upload, redirects included.
		if (response.status >= 300)
			throw ExceptionFactory.create(new ErrorInfo2.ErrorMessageBuilder().message("The staged upload of " + fileName + " failed: HTTP "
				+ response.status + ": " + response.getText()).category(ErrorCategory.HTTP).build());
		return path;
	}
}
