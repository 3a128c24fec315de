package VelviMex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A prepared HTTP request to the shop: URL, headers (with authentication), body, and which
 * headers and body fields are hidden when the exchange is logged. The request record holds the
 * values and error paths the request was made from.
 */
public class ApiRequest implements RequestHeaders, OperationStreamReader
{
	private final JsonObject record;
	private final HttpOptions options;
	private String url;
	/**
	 * POST unless setMethod changes it.
	 */
	private String method = "POST";
	private String body;
	/**
	 * Insertion order is kept, so headers are sent and logged in the order they were set.
	 */
	private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
	private boolean redactHeaders;
	private boolean redactBody;
	private final List<String> redactedHeaders = new ArrayList<String>();
	private final List<String> redactedFields = new ArrayList<String>();

	public ApiRequest(JsonObject record, HttpOptions options)
	{
		this.record = record;
		// A null options is replaced, so getOptions never returns null.
		this.options = options == null ? new HttpOptions() : options;
	}

	public JsonObject getRecord()
	{
		return record;
	}

	public HttpOptions getOptions()
	{
		return options;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setContentType(String type)
	{
		setHeader("Content-Type", type);
	}

	public void setAccept(String accept)
	{
		setHeader("Accept", accept);
	}

	public void setAuthorization(String value)
	{
		setHeader("Authorization", value);
	}

	/** Sets a header; a null value removes it. */
	public void setHeader(String name, String value)
	{
		// Null values never enter the map, so send and describeHeaders only see real values.
		if (value == null)
			headers.remove(name);
		else
			headers.put(name, value);
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public String getBody()
	{
		return body;
	}

	public void setRedactHeaders(boolean redact)
	{
		this.redactHeaders = redact;
	}

	public List<String> getRedactedHeaders()
	{
		return redactedHeaders;
	}

	public void setRedactBody(boolean redact)
	{
		this.redactBody = redact;
	}

	public List<String> getRedactedFields()
	{
		return redactedFields;
	}

	/** The headers as they may be logged: the redacted ones show "[redacted]". */
	public String describeHeaders()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : headers.entrySet())
		{
			// Matched without regard to case, as header names are. The list only counts while
			// redactHeaders is on.
			boolean hide = redactHeaders && containsIgnoreCase(redactedHeaders, e.getKey());
			sb.append(e.getKey()).append(": ").append(hide ? "[redacted]" : e.getValue()).append("\r\n");
		}
		return sb.toString();
	}

	/** A JSON text as it may be logged: the values of the redacted fields show "[redacted]". */
	public String redact(String json)
	{
		if (!redactBody || json == null)
			return json;
		String result = json;
		// Only string values of the listed fields are replaced, matching the field name in any
		// case, and escaped quotes inside the value are skipped over. For example "Pass": "a\"b"
		// becomes "Pass": "[redacted]". Numbers, objects and arrays are left as they are.
		for (String field : redactedFields)
			result = result.replaceAll("(?i)(\"" + java.util.regex.Pattern.quote(field) + "\"\\s*:\\s*)\"(?:[^\"\\\\]|\\\\.)*\"", "$1\"[redacted]\"");
		return result;
	}

	private static boolean containsIgnoreCase(List<String> list, String s)
	{
		for (String item : list)
			if (item.equalsIgnoreCase(s))
				return true;
		return false;
	}

	/** Sends the request with the given body (null sends the one set) and returns the answer. */
	public HttpUtil.Response send(String content) throws ProtocolException
	{
		// Flattened to name, value, name, value, ... for HttpUtil.send.
		String[] pairs = new String[headers.size() * 2];
		int i = 0;
		for (Map.Entry<String, String> e : headers.entrySet())
		{
			pairs[i++] = e.getKey();
			pairs[i++] = e.getValue();
		}
		// A non-null content replaces the stored body for this send only.
		return HttpUtil.send(method, url, pairs, content == null ? body : content, options);
	}
}
