package VelviMex;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * HTTP for the driver: the OAuth 2.0 steps and the POST the GraphQL requests are sent with
 * (java.net.http does the protocol work).
 */
public class HttpUtil
{
	/**
	 * Redirects are never followed, so a 3xx answer is returned as it is and the token step treats
	 * it as a failed (non-2xx) answer.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

	/** The answer of one exchange. */
	public static class Response
	{
		public final int status;
		public final byte[] body;

		Response(int status, byte[] body)
		{
			this.status = status;
			this.body = body;
		}

		public String getText()
		{
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/**
	 * The URL the user opens to grant access: the authorize URL with client_id, the query
	 * parameters (scope, ...) and, when asked, redirect_uri.
	 */
	public static String getAuthorizationUrl(HttpRequest request, ExecutionContext context, boolean withCallback)
	{
		StringBuilder url = new StringBuilder(request.authorizeUrl);
		// The separator depends on whether the authorize URL already has a query: one ending in
		// "?a=1" gets "&client_id=...", a bare one gets "?client_id=...".
		url.append(request.authorizeUrl.contains("?") ? '&' : '?').append("client_id=").append(encode(request.clientId));
		for (Map.Entry<String, String> e : request.getQueryParams().entrySet())
			url.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		if (withCallback && !StringUtils.isNullOrEmpty(request.callbackUrl))
			url.append("&redirect_uri=").append(encode(request.callbackUrl));
		// The state comes only from the context; a null context or an empty state adds no state
		// parameter.
		String state = context == null ? null : context.getString("state");
		if (!StringUtils.isNullOrEmpty(state))
			url.append("&state=").append(encode(state));
		return url.toString();
	}

	/**
	 * Asks the token endpoint for an access token and keeps the answer in the request. The grant
	 * is the request's: refresh, client credentials, or the authorization code (the context's
	 * OAuthVerifier, or "code"). Mode 0 is the web flow, where the code comes from the callback
	 * the web application received; mode 1 sends redirect_uri with the code as well. An error
	 * answer is raised when failOnError is set.
	 */
	public static void requestAccessToken(HttpRequest request, ExecutionContext context, boolean failOnError, int mode)
		throws ProtocolException
	{
		StringBuilder body = new StringBuilder();
		param(body, "client_id", request.clientId);
		param(body, "client_secret", request.clientSecret);
		String grant = StringUtils.nullToEmpty(request.grantType);
		// Grant names match in any case; a null grant type becomes empty and falls through to the
		// authorization-code grant.
		if (grant.equalsIgnoreCase("refresh"))
		{
			param(body, "grant_type", "refresh_token");
			param(body, "refresh_token", request.refreshToken);
		}
		else if (grant.equalsIgnoreCase("client"))
			param(body, "grant_type", "client_credentials");
		else
		{
			// The request's own verifier wins; only when it is empty is the context asked,
			// OAuthVerifier before code.
			String code = request.verifier;
			if (StringUtils.isNullOrEmpty(code) && context != null)
				code = StringUtils.coalesce(context.getString("OAuthVerifier"), context.getString("code"));
			if (StringUtils.isNullOrEmpty(code))
				throw new ProtocolException("oauth", "There was a problem issuing an access token: no authorization code (OAuthVerifier) was given.");
			param(body, "code", code);
			// Any mode but 1 sends no redirect_uri with the code.
			if (mode == 1 && request.includeCallbackUrl)
				param(body, "redirect_uri", request.callbackUrl);
		}
		// The extra body parameters follow the fixed ones; param leaves out null values, so a null
		// client_secret sends no field at all.
		for (Map.Entry<String, String> e : request.getBodyParams().entrySet())
			param(body, e.getKey(), e.getValue());
		String url = request.accessTokenUrl;
		// The query parameters go on the token URL as well as on the authorize URL, with the same
		// rule for the separator.
		if (!request.getQueryParams().isEmpty())
		{
			StringBuilder q = new StringBuilder();
			for (Map.Entry<String, String> e : request.getQueryParams().entrySet())
				param(q, e.getKey(), e.getValue());
			url += (url.contains("?") ? "&" : "?") + q;
		}
		Response response = send("POST", url, new String[] {"Content-Type", "application/x-www-form-urlencoded",
			"Accept", request.options.getAccept()}, body.toString(), request.options);

		// Takes the answer's top JSON object as one record; with no result the answer stays an
		// empty record.
		JsonPathParser parser = new JsonPathParser(null);
		parser.setSeparator('/');
		parser.addRoot(null, "/json", false);
		ValueMap answer = new JsonRecord();
		try
		{
			parser.parse(response.getText());
			if (!parser.getResults().isEmpty())
				answer = parser.getResults().get(0);
		}
		catch (ProtocolException e)
		{
			// an answer that is not JSON is reported by its status below
		}
		// Only the last segment of a configured path is used as the field name: "/json/error"
		// reads "error".
		String code = answer.get(lastSegment(request.errorCodePath, "error"));
		String message = answer.get(lastSegment(request.errorMessagePath, "error_description"));
		String token = answer.get("access_token");
		// Any non-2xx status, any error code, or a missing access_token counts as failure, even
		// with status 200. Without failOnError the request's tokens are left as they were.
		if (response.status / 100 != 2 || code.length() > 0 || token.length() == 0)
		{
			if (!failOnError)
				return;
			// With no error code the status stands in: a 401 gives "[401]". The message falls back
			// to the raw body.
			if (code.length() == 0)
				code = String.valueOf(response.status);
			throw new ProtocolException(code, "There was a problem issuing an access token: [" + code + "] "
				+ (message.length() > 0 ? message : response.getText()));
		}
		String expires = answer.get("expires_in");
		// An empty refresh_token or expires_in is passed on as null rather than as empty text.
		request.setTokens(token, StringUtils.isNullOrEmpty(answer.get("refresh_token")) ? null : answer.get("refresh_token"),
			expires.length() == 0 ? null : expires);
	}

	private static String lastSegment(String path, String fallback)
	{
		if (StringUtils.isNullOrEmpty(path))
			return fallback;
		// With no '/', lastIndexOf gives -1, so the whole path is the name.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static void param(StringBuilder sb, String name, String value)
	{
		// Only null is skipped; an empty value still gives "name=".
		if (value == null)
			return;
		// The '&' goes before every pair but the first, so the builder must start empty.
		if (sb.length() > 0)
			sb.append('&');
		sb.append(encode(name)).append('=').append(encode(value));
	}

	private static String encode(String s)
	{
		// Form encoding: null is sent as empty text and a space becomes '+'.
		return URLEncoder.encode(StringUtils.nullToEmpty(s), StandardCharsets.UTF_8);
	}

	/** Sends one request; headers are name/value pairs. Network failures are raised. */
	public static Response send(String method, String url, String[] headers, String body, HttpOptions options)
		throws ProtocolException
	{
		try
		{
			java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(URI.create(url));
			// The timeout is in seconds; zero or less sets none.
			if (options != null && options.getTimeout() > 0)
				b.timeout(Duration.ofSeconds(options.getTimeout()));
			// Headers are read in name/value pairs; a trailing name without a value is ignored and
			// a pair with a null value is skipped, e.g. a null Accept.
			for (int i = 0; i + 1 < headers.length; i += 2)
				if (headers[i + 1] != null)
					b.header(headers[i], headers[i + 1]);
			// A null body sends no body; text is sent as UTF-8.
			b.method(method, body == null ? java.net.http.HttpRequest.BodyPublishers.noBody()
				: java.net.http.HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
			HttpResponse<byte[]> r = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
			return new Response(r.statusCode(), r.body());
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so the caller still sees the interrupt.
			Thread.currentThread().interrupt();
			throw new ProtocolException("http", "The request to " + url + " was interrupted.", e);
		}
		catch (java.io.IOException | IllegalArgumentException e)
		{
			throw new ProtocolException("http", "The request to " + url + " failed: " + StringUtils.getMessage(e), e);
		}
	}
}
