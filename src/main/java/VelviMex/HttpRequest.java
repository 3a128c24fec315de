package VelviMex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An OAuth 2.0 exchange with the authorization server: the endpoints, the client, the
 * parameters to send, and the tokens received.
 */
public class HttpRequest
{
	String clientId;
	String clientSecret;
	String callbackUrl;
	String authorizeUrl;
	String accessTokenUrl;
	String grantType;
	String refreshToken;
	String verifier;
	boolean includeCallbackUrl = true;
	String errorCodePath;
	String errorMessagePath;
	HttpOptions options = new HttpOptions();
	/**
	 * Linked maps keep the parameters in the order they were added.
	 */
	private final Map<String, String> queryParams = new LinkedHashMap<String, String>();
	private final Map<String, String> bodyParams = new LinkedHashMap<String, String>();
	private String accessToken;
	private String expiresIn;

	/**
	 * Reads client_id, client_secret, callback_url, authorize_url, access_token_url, grant_type
	 * (refresh, client, else the authorization code), refresh_token, include_callback_url,
	 * oauthverifier and the options errorcodepath and errormessagepath.
	 */
	public static HttpRequest fromProperties(ValueMap props) throws ProtocolException
	{
		HttpRequest r = new HttpRequest();
		r.clientId = props.get("client_id");
		r.clientSecret = props.get("client_secret");
		r.callbackUrl = props.get("callback_url");
		r.authorizeUrl = props.get("authorize_url");
		r.accessTokenUrl = props.get("access_token_url");
		r.grantType = props.get("grant_type");
		r.refreshToken = props.get("refresh_token");
		r.verifier = props.get("oauthverifier");
		// Only the value "false", in any case, turns this off; a missing property leaves it on.
		r.includeCallbackUrl = !"false".equalsIgnoreCase(props.get("include_callback_url"));
		// The error paths are read as options, the rest as plain properties.
		r.errorCodePath = props.getOption("errorcodepath");
		r.errorMessagePath = props.getOption("errormessagepath");
		return r;
	}

	public Map<String, String> getQueryParams()
	{
		return queryParams;
	}

	public Map<String, String> getBodyParams()
	{
		return bodyParams;
	}

	public void setOptions(HttpOptions options)
	{
		this.options = options;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}

	/** Seconds, as the server gave them; null when it gave none. */
	public String getExpiresIn()
	{
		return expiresIn;
	}

	void setTokens(String accessToken, String refreshToken, String expiresIn)
	{
		this.accessToken = accessToken;
		// If the server returns no refresh token, the earlier one stays in place.
		if (refreshToken != null)
			this.refreshToken = refreshToken;
		// Unlike the refresh token, expiresIn is replaced even when it is null.
		this.expiresIn = expiresIn;
	}
}
