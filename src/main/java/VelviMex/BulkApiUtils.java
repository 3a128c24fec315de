package VelviMex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Shared helpers for building and running Shopify GraphQL requests.
 */
public class BulkApiUtils {

	/**
	 * Each inner array is one pattern, and a message matches if any pattern is found; multi-word
	 * entries such as "ID" and "was provided invalid value" hold their phrases apart so that other
	 * text may sit between them.
	 */
	public static final PhraseMatcher errorPatterns = StringUtil.phraseMatcher(new String[] { "does not exist" }, new String[] { "doesn't exist" },
			new String[] { "could not be found" }, new String[] { "can't be found" }, new String[] { "not found" },
			new String[] { "invalid id" }, new String[] { "invalid global id" }, new String[] { "failed to locate" },
			new String[] { "ID", "was provided invalid value" }, new String[] { "file", "is invalid" });

	public static String[] errorCodePaths = new String[] { "/json/errors/extensions/code", "/json/status" };
	public static String[] errorMessagePaths = new String[] { "/json/errors/message", "/json/error", "/json/errors" };
	public static final String[] errorsPaths = new String[] { "/json/errors" };
	/**
	 * These messages must match the response text exactly to be treated as retryable, so rewording
	 * them here stops the retry for that response.
	 */
	public static final String[] retryableErrorMessages = new String[] { "Exceeded 2 calls per second for api client. Reduce request rates to resume uninterrupted service.", "Internal Server Error" };

	/**
	 * Whether the shop URL points at the admin GraphQL proxy endpoint
	 * 
	 * @param connection
	 * @return boolean
	 * @throws BaseException
	 */
	public static boolean isProxyEndpoint(Connection2 connection) throws BaseException {
		return isProxyUrl(getShopUrl(connection));
	}

	/**
	 * Whether the URL points at the admin GraphQL proxy endpoint
	 * 
	 * @param url
	 * @return boolean
	 */
	public static boolean isProxyUrl(String url) {
		// The check ignores case and compares only the start, so any path or query string after
		// the proxy prefix still counts as the proxy.
		return StringUtil.startsWith(url, "https://shopify.dev/admin-graphql-proxy", true);
	}

	/**
	 * Build the Graph QL URL based on the Shop URL
	 * 
	 * @param connection
	 * @param adminEnabled
	 * @return String
	 * @throws BaseException
	 */
	public static String buildGraphQlUrl(Connection2 connection, boolean adminEnabled) throws BaseException {

		String shopUrl = getShopUrl(connection);
		// A proxy URL is already a complete GraphQL endpoint, so the admin and version segments
		// are never appended to it.
		if (isProxyUrl(shopUrl)) {
			return shopUrl;
		}

		StringBuilder url = new StringBuilder(shopUrl);
		if (adminEnabled) {
			url.append("admin/");
		}
		url.append("api/").append(parseApiVersion(connection.getVersion())).append("/");
		url.append("graphql.json");
		return url.toString();
	}

	/**
	 * Returns the Shop URL
	 * 
	 * @param connection
	 * @return String
	 * @throws BaseException
	 */
	public static String getShopUrl(Connection2 connection) throws BaseException {
		// A missing ShopUrl becomes "", which the next step turns into "/".
		String shopUrl = StringUtil.trimToEmpty(ConnectionUtil.getProperty(connection, "ShopUrl"));

		// Guarantees a trailing slash so the path segments in buildGraphQlUrl can be appended
		// without a separator.
		if (!shopUrl.endsWith("/")) {
			shopUrl += "/";
		}
		return shopUrl;
	}

	/**
	 * Returns the API version
	 * 
	 * @param connection
	 * @return String
	 */
	public static String getApiVersion(Connection2 connection) {
		return parseApiVersion(connection.getVersion());
	}

	/**
	 * Parse and returns the API version from the API version string
	 * 
	 * @param apiVersion
	 * @return String
	 */
	private static String parseApiVersion(String apiVersion) {
		// Keeps everything after the first '-'; a string with no '-' is returned whole because
		// indexOf gives -1 and substring starts at 0.
		return apiVersion.substring(apiVersion.indexOf("-") + 1);
	}

	/**
	 * checks for the API Version and return a boolean.
	 * 
	 * @param connection
	 * @param minAPIVersion
	 */
	public static boolean isVersionAtLeast(Connection2 connection, int minAPIVersion) {
		// -1 means no upper bound.
		return isVersionInRange(connection, minAPIVersion, -1);

	}

	/**
	 * checks for the API Version and return a boolean.
	 * 
	 * @param connection
	 * @param minAPIVersion
	 * @param maxAPIVersion
	 */
	public static boolean isVersionInRange(Connection2 connection, int minAPIVersion, int maxAPIVersion) {
		return isVersionInRange(connection.getVersion(), minAPIVersion, maxAPIVersion);
	}

	/**
	 * checks for the API Version and return a boolean.
	 * 
	 * @param connectionString
	 * @param minAPIVersion
	 * @param maxAPIVersion
	 */
	public static boolean isVersionInRange(String connectionString, int minAPIVersion, int maxAPIVersion) {
		try {
			// Dashes are stripped so the remaining digits form one comparable integer; for
			// example, a parsed version of "2024-07" becomes 202407.
			int apiVersion = StringUtil.toInt(StringUtil.replace(parseApiVersion(connectionString), "-", ""));

			// A bound of -1 disables that side of the range.
			if ((minAPIVersion == -1 || apiVersion >= minAPIVersion) && (maxAPIVersion == -1 || apiVersion <= maxAPIVersion)) {
				return true;
			}
		} catch (Exception e) {
			// ignore
		}
		return false;
	}

	/**
	 * Set up the request method and required headers
	 * 
	 * @param executionContext
	 * @return ApiRequest
	 * @throws BaseException
	 */
	public static ApiRequest createRequest(ExecutionContext executionContext) throws BaseException {
		ConnectionSettings connection = (ConnectionSettings) executionContext.get("connection");
		JsonObject record = createRecord(executionContext);
		Query query = (Query) executionContext.get("query");

		ApiRequest request = new ApiRequest(record, ConnectionUtil.getRequestOptions(executionContext));
		// Both access-token headers are redacted whichever one this request ends up sending.
		request.setRedactHeaders(true);
		// Dynamically add redaction properties
		request.getRedactedHeaders().add("X-Shopify-Access-Token");
		request.getRedactedHeaders().add("X-Shopify-Storefront-Access-Token");

		boolean isLocalizationCountry = false;
		if (query != null && query.getTable() != null) {
			String collectionName = query.getTable().getName();
			isLocalizationCountry = isLocalizationCountry(collectionName);
			// Redact the access tokens returned for StorefrontAccessTokens.
			if (StringUtil.equalsIgnoreCase("StorefrontAccessTokens", collectionName)) {
				request.setRedactBody(true);
				request.getRedactedFields().add("AccessToken");
			}
		}

		// LocalizationCountries goes to the storefront endpoint, which has no "admin/" segment;
		// every other collection uses the admin endpoint.
		request.setUrl(buildGraphQlUrl(connection, !isLocalizationCountry));
		request.setContentType("application/json");
		request.setAccept("application/json");
		if (isLocalizationCountry) {
			// The token must be in the connection context before applyStorefrontToken reads it
			// from there.
			ensureStorefrontToken(connection);
			applyStorefrontToken(connection, request);
		} else {
			applyAuthHeaders(connection, request);
		}
		return request;
	}

	public static void applyAuthHeaders(ConnectionSettings connection, ApiRequest request) throws BaseException {
		final String authScheme = connection.getProperty("authscheme");
		final String oAuthAccessToken = connection.getProperty("oauthaccesstoken");
		final String accessToken = connection.getProperty("AccessToken");
		final String appId = connection.getProperty("AppId");
		final String appSecret = connection.getProperty("Password");

		// When both AppId and Password are set, Basic auth wins and AuthScheme is not checked at
		// all.
		if (!StringUtil.isEmpty(appId) && !StringUtil.isEmpty(appSecret)) {
			request.setAuthorization("Basic " + StringUtil.base64Encode(appId + ":" + appSecret));

		} else if (StringUtil.arrayContains(OAuthHandler.AUTH_SCHEMES, authScheme, true)) {
			if (StringUtil.isEmpty(oAuthAccessToken)) {
				throw ErrorFactory.create(
						ErrorFactory2.builder("To connect to the Shopify API when the AuthScheme is set to '{0}', you must specify the '{1}' property. Refer to the help documentation on how to obtain the token.", authScheme, "OAuthAccessToken")
								.setCode(196611).build());
			}

			request.setHeader("X-Shopify-Access-Token", oAuthAccessToken);
		} else if (StringUtil.equalsIgnoreCase("AccessToken", authScheme)) {
			if (StringUtil.isEmpty(accessToken)) {
				throw ErrorFactory2.error(
						"To connect to the Shopify API when the AuthScheme is set to '{0}', you must specify the '{1}' property. Refer to the help documentation on how to obtain the token.",
						"AccessToken",
						"AccessToken");
			}

			request.setHeader("X-Shopify-Access-Token", accessToken);
		} else {
			// Reached when no app credentials are given and AuthScheme matches no known scheme,
			// including when it is empty.
			throw ErrorFactory2.error("To connect to the Shopify API, you must specify the '{0}' property.", "AuthScheme");
		}
	}

	public static void applyStorefrontToken(ConnectionSettings connection, ApiRequest request) throws BaseException {
		final String token = (String) ConnectionUtil.getValue(connection.getContext(), "StorefrontAccessToken");

		// If no token is stored, the request is sent without a storefront header and no error is
		// raised.
		if (!StringUtil.isEmpty(token)) {
			request.setHeader("X-Shopify-Storefront-Access-Token", token);
		}
	}

	/**
	 * Ensures a storefront access token is stored in the connection context.
	 * <p>
	 * If the token is already set in the connection context, nothing is done.
	 * Otherwise, the most recently updated storefront token of the shop is
	 * fetched and stored in the connection context. If the shop has none, a new
	 * one is created first.
	 * 
	 * @param connectionSettings
	 * @throws BaseException
	 */
	public static void ensureStorefrontToken(ConnectionSettings connectionSettings) throws BaseException {
		ConnectionContext contextProperties = connectionSettings.getContext();
		String token = (String) ConnectionUtil.getValue(contextProperties, "StorefrontAccessToken");

		if (!StringUtil.isEmpty(token)) {
			return;
		}

		// The token updated most recently is picked when the shop has more than one.
		String accessTokenQuery = "SELECT TOP 1 AccessToken FROM [StorefrontAccessTokens] ORDER BY UpdatedAt DESC";
		JsonObject[] tokenObj = ModelLoader.executeSql(accessTokenQuery, connectionSettings);

		if (tokenObj.length > 0) {
			token = tokenObj[0].getString("AccessToken");
		}

		if (StringUtil.isEmpty(token)) {

			// Create a new Storefront Access Token if not found
			String query = "INSERT INTO [StorefrontAccessTokens] (Title) VALUES ('" + StringUtil.createUniqueId() + "')";
			ModelLoader.executeSql(query, connectionSettings);
			// Recursing re-reads the token the insert just created. If the insert succeeds but the
			// read still finds no token, this keeps inserting and recursing with no limit.
			ensureStorefrontToken(connectionSettings);
		} else {
			// Caching the token in the context makes later calls return at the early exit without
			// querying again.
			ConnectionUtil.setValue(contextProperties, "StorefrontAccessToken", token);
		}
	}

	/**
	 * Create a record based on the inputName-inputValue pair and return the record
	 * 
	 * @param executionContext
	 * @return JsonObject returns the record based on the inputName-inputValue pair.
	 * @throws BaseException
	 */
	public static JsonObject createRecord(ExecutionContext executionContext) throws BaseException {
		if (executionContext == null) {
			return null;
		}

		JsonObject record = executionContext.getRecord();
		// Copying inputs onto the record is done before the connection is applied, so the
		// connection's values are written last.
		StringUtil.copyValues(executionContext.getInputs(), record, false);
		ConnectionSettings connection = (ConnectionSettings) executionContext.get("connection");
		if (connection != null) {
			ConnectionUtil.applyConnection(record, connection);
		}

		StringUtil.setErrorPaths(record, errorMessagePaths, errorCodePaths, errorsPaths, retryableErrorMessages, null, null, null, "json");
		return record;
	}

	public static ResponseErrorParser createDefaultOptions() throws BaseException {
		return createOptions((ArrayList<String>) null);
	}

	public static ResponseErrorParser createOptions(ArrayList<String> customPaths) throws BaseException {
		String[] errorPaths;
		if (customPaths == null) {
			errorPaths = errorMessagePaths;
		} else {
			// The list passed in is changed: the default message paths are appended after the
			// custom ones, so custom paths come first.
			StringUtil.addAll(customPaths, errorMessagePaths);
			errorPaths = StringUtil.toArray(customPaths);
		}
		return new ResponseErrorParser(errorPaths, errorCodePaths, null, null, null, null, null, null);
	}

	/**
	 * Throws the first error in the list
	 * 
	 * @throws BaseException
	 */
	public static void throwFirstError(BaseException e, ExecutionContext executionContext) throws BaseException {
		BaseException firstError = findFirstError(e, executionContext);
		if (firstError != null) {
			throw firstError;
		}
	}

	/**
	 * Returns the first error in the list
	 * 
	 * @throws BaseException
	 */
	public static BaseException findFirstError(BaseException e, ExecutionContext executionContext) throws BaseException {
		ArrayList<BaseException> errorList = new ArrayList<BaseException>();
		if (e != null) {
			errorList.add(e);
		}
		// processErrors also clears or updates the retry counter on the statement context, so this
		// lookup has that side effect.
		errorList = processErrors(errorList, executionContext);

		// processErrors returns null only for a null list, which cannot happen here; the null
		// check is purely defensive.
		return (errorList != null && errorList.size() > 0) ? errorList.get(0) : null;
	}

	/**
	 * Process errors to find throttle errors, to find shopify known errors, and to
	 * reset retryCount in case no throttles
	 * 
	 * @param errorList
	 * @param executionContext
	 * @return ArrayList<BaseException> Set of basic and known throttle exceptions
	 * @throws BaseException
	 */
	public static ArrayList<BaseException> processErrors(ArrayList<BaseException> errorList, ExecutionContext executionContext)
			throws BaseException {
		QueryContext3 queryContext = (QueryContext3) executionContext.get("statement");
		ArrayList<BaseException> processedErrorList = new ArrayList<BaseException>();
		if (errorList == null) {
			// A null list means no throttle occurred, so the back-off counter starts over.
			clearRetryCount(queryContext);
			return null;
		}

		String queryName = null;
		if (queryContext != null) {
			QueryHandle queryHandle = queryContext.getHandle();
			if (queryHandle != null) {
				Query query = queryHandle.getQuery();
				if (query != null) {
					Node target = query.getRoot();
					if (target != null) {
						queryName = target.getName();
					}
				}
			}
		}

		boolean shouldResetRetry = true;
		BaseException newError;
		for (BaseException e : errorList) {
			String errorMessage = StringUtil.getMessage(e);

			// Any throttled error keeps the retry counter for this pass, so repeated throttles
			// keep lengthening the wait.
			if (StringUtil.contains(errorMessage, "Throttled", true)) {
				shouldResetRetry = false;
				newError = ErrorFactory.createThrottle(new ErrorDetail("Throttle exceeded!"));
				// Dry runs use a fixed one-second retry and never touch the counter.
				if (ConnectionUtil.isDryRun(executionContext)) {
					ErrorFactory.setRetryAfter(newError, 1);
				} else {
					RowLimitRule rule = ResultPipeline.getRowLimitRule(executionContext);
					if (rule != null) {
						scheduleThrottleRetry((ConnectionSettings) executionContext.get("connection"), queryContext, newError, rule);
					}
				}
				processedErrorList.add(newError);
			} else if (matchesKnownError(e) || isCustomerSegmentInternalError(e, queryName)) {
				// Replace the error with one carrying the detail message of the original.
				newError = ErrorFactory.withMessage(ErrorDetail.from(e).getMessage(), e);
				processedErrorList.add(newError);
			} else {
				processedErrorList.add(e);
			}
		}

		if (shouldResetRetry) {
			clearRetryCount(queryContext);
		}

		return processedErrorList;
	}

	private static void scheduleThrottleRetry(ConnectionSettings connection, QueryContext3 queryContext, BaseException throttleException, RowLimitRule throttleCheck) {
		// The wait is never below one second, even when the rule returns 0 or a negative value.
		int retryWait = Math.max(1, throttleCheck.getRetryWait(connection));
		if (queryContext == null) {
			ErrorFactory.setRetryAfter(throttleException, retryWait);
			return;
		}

		int retryCount = 0;
		final ChainContext context = queryContext.getProperties();
		Object object = context.get("RetryAttemptCount");
		// The first throttle uses the plain wait; the counter is stored only from here on.
		if (object == null) {
			ErrorFactory.setRetryAfter(throttleException, retryWait);
		} else {
			retryCount = (Integer) object;

			// Exponential back-off based on the number of retry attempts so far.
			retryWait = Math.max(retryWait, ThrottleSettings.getMinRetryWait(connection));
			// The wait doubles with each attempt: a 2 s wait on count 3 becomes 16 s. Int overflow
			// is possible after about 30 attempts.
			retryWait = (int) (retryWait * Math.pow(2, retryCount));

			ErrorFactory.setRetryAfter(throttleException, retryWait);
		}

		// The counter is created on the first throttle, so the second throttle sees 1.
		context.put("RetryAttemptCount", retryCount + 1);
	}

	private static void clearRetryCount(QueryContext3 queryContext) {
		if (queryContext != null) {
			ChainContext context = queryContext.getProperties();
			context.remove("RetryAttemptCount");
		}
	}

	/**
	 * Whether the error message matches one of the known error patterns.
	 *
	 * @param e
	 * @return boolean
	 */
	public static boolean matchesKnownError(BaseException e) {
		String errorMessage = StringUtil.getMessage(e);
		return errorPatterns.find(errorMessage).found();
	}

	/**
	 * Whether the error is an internal server error returned for the
	 * CustomerSegmentMembersQueries query.
	 *
	 * @param e
	 * @param queryName
	 */
	public static boolean isCustomerSegmentInternalError(BaseException e, String queryName) {
		String errorMessage = StringUtil.getMessage(e);
		// This only matches for that query name; the same message on other queries passes through
		// unchanged.
		return StringUtil.equalsIgnoreCase(queryName, "CustomerSegmentMembersQueries") && StringUtil.contains(errorMessage, "INTERNAL_SERVER_ERROR", true);
	}

	/**
	 * Executes a given query on a new connection whose properties are copied from
	 * the given connection, using the mapped values where the mapping has one.
	 *
	 * @param connectionSettings The source connection settings.
	 * @param mappings           Hashtable of values keyed by lower-cased property
	 *                           name.
	 * @param query              The Query instance to execute.
	 * @return An array of JsonObjects representing the result of the query.
	 * @throws BaseException
	 */
	public static JsonObject[] queryWithMapping(ConnectionSettings connectionSettings, Hashtable mappings, Query query) throws BaseException {

		ConnectionSettings target = null;
		try {
			StringBuilder connectionString = new StringBuilder();

			for (String propName : connectionSettings.getPropertyNames()) {
				connectionString
						.append(propName)
						.append("=")
						.append("'")
						.append(quoteConnectionValue(StringUtil.coalesce((String) mappings.get(StringUtil.toLowerCase(propName)), connectionSettings.getProperty(propName))))
						.append("';");
			}

			// The temporary connection is closed in finally, even when the query fails.
			target = (ConnectionSettings) ConnectManager.getInstance().connect("", connectionString.toString());
			return ModelLoader.executeQuery(query, target);
		} catch (Exception e) {
			throw ErrorFactory.wrap((Throwable) e);
		} finally {
			if (target != null && target.isOpen()) {
				target.close();
			}
		}
	}

	private static String quoteConnectionValue(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 *
	 * Fetches the set of access scopes granted to the app associated with the given
	 * connection.
	 *
	 * @param connection The connection settings.
	 *
	 * @return HashSet The HashSet of access scopes granted to the app.
	 *
	 * @throws BaseException
	 */
	public static HashSet<String> getAppScopes(ConnectionSettings connection) throws BaseException {
		loadAppInstallation(connection, "STATE_STORE_APP_SCOPES");
		return (HashSet<String>) ConnectionUtil.getValue(connection.getContext(), "STATE_STORE_APP_SCOPES");
	}

	/**
	 *
	 * Fetches the app ID for the app associated with the current connection.
	 *
	 * @param connection The connection settings.
	 *
	 * @return String App ID
	 * @throws BaseException
	 */
	public static String getAppId(ConnectionSettings connection) throws BaseException {
		loadAppInstallation(connection, "STATE_STORE_APP_ID");
		return (String) ConnectionUtil.getValue(connection.getContext(), "STATE_STORE_APP_ID");
	}

	/**
	 *
	 * Check whether the app associated with the connection is published
	 *
	 * @param connection The connection settings.
	 *
	 * @return boolean
	 * @throws BaseException
	 */
	public static boolean hasPublication(ConnectionSettings connection) throws BaseException {
		loadAppInstallation(connection, "STATE_STORE_APP_HAS_PUBLICATION");

		Object property = ConnectionUtil.getValue(connection.getContext(), "STATE_STORE_APP_HAS_PUBLICATION");
		return property != null && (boolean) property;
	}

	/**
	 * Loads app installation details (e.g., App ID, scopes, publication) into the
	 * connection context. If already present, the method exits early.
	 *
	 * @param connection
	 * @param key
	 * @throws BaseException
	 */
	private static void loadAppInstallation(ConnectionSettings connection, String key) throws BaseException {
		ConnectionContext contextProperties = connection.getContext();
		Object propertyValue = ConnectionUtil.getValue(contextProperties, key);
		// The three keys are always written together below, so any one being set means all are
		// loaded, and this returns early.
		if (propertyValue != null) {
			return;
		}

		ExecutionContext executionContext = new ExecutionContextFactory().create();
		executionContext.set("connection", connection);

		String query = "{\"query\": \"query {\\r\\nappInstallation {\\r\\napp {\\r\\nid\\r\\n}\\r\\npublication {\\r\\nid\\r\\n}\\r\\naccessScopes {\\r\\nhandle\\r\\n}\\r\\n}\\r\\n}\\r\\n\"}";
		SchemaCollector schemaCollector = new SchemaCollector();
		JsonReaderBase pipeline = new JsonReaderBase(executionContext);

		Hashtable copyFieldMap = new Hashtable();
		copyFieldMap.put("/json/data/appInstallation/app/id", "STATE_STORE_APP_ID");
		// Only whether a publication id is present matters; its value is reduced to a boolean
		// below.
		copyFieldMap.put("/json/data/appInstallation/publication/id", "STATE_STORE_APP_HAS_PUBLICATION");
		copyFieldMap.put("/json/data/appInstallation/accessScopes/handle", "STATE_STORE_APP_SCOPES");
		pipeline.setCopyFields(copyFieldMap);

		// Non-strict parsing lets a partial appInstallation response produce a row.
		pipeline.setStrict(false);
		pipeline.setFormatter(OrganizationHierarchyFormatter.DEFAULT);
		pipeline.setPipeline(new ResultPipeline(schemaCollector));
		// Scan for a collection in the response.
		pipeline
				.setRepeatElement("/json/data/appInstallation");

		ApiRequest request = createRequest(executionContext);

		HttpExecutor client = null;

		try {
			client = new HttpExecutor(request, pipeline);
			client.setBody(query);
			client.execute();
		} finally {
			try {
				// The pipeline is closed first, and the client is still closed even if that
				// throws.
				pipeline.close();
			} finally {
				if (client != null) {
					client.close();
				}
			}
		}

		// Defaults are stored even when nothing came back, so a failed lookup is not retried on
		// this connection.
		String appId = "";
		boolean hasPublication = false;
		HashSet<String> scopes = new HashSet<String>();
		Vector results = schemaCollector.getCollected();
		if (results.size() > 0) {
			JsonObject row = (JsonObject) results.get(0);
			String id = row.getString("STATE_STORE_APP_ID");
			if (!StringUtil.isEmpty(id)) {
				appId = id;
			}

			if (!StringUtil.isEmpty(row.getString("STATE_STORE_APP_HAS_PUBLICATION"))) {
				hasPublication = true;
			}

			String s = row.getString("STATE_STORE_APP_SCOPES");
			// The scope handles arrive as one comma-separated string.
			String[] scopeArray = StringUtil.split(s, true, ",", true);
			if (scopeArray != null) {
				Collections.addAll(scopes, scopeArray);
			}
		}
		ConnectionUtil.setValue(contextProperties, "STATE_STORE_APP_ID", appId);
		ConnectionUtil.setValue(contextProperties, "STATE_STORE_APP_HAS_PUBLICATION", hasPublication);
		ConnectionUtil.setValue(contextProperties, "STATE_STORE_APP_SCOPES", scopes);
	}

	public static boolean isLocalizationCountry(String collectionName) {
		return StringUtil.equalsIgnoreCase("LocalizationCountries", collectionName);
	}

	/*
	 * Returns the list item. from input string at index
	 */
	public static String getListItem(String inputString, int index) {
		String[] values = StringUtil.split(inputString, true, ",", true);
		// Returns null for a negative index only if the split yields nothing; a negative index
		// with values present throws.
		if (values != null && values.length >= index + 1) {
			return values[index];
		}
		return null;
	}

	public static int getBatchSize(ExecutionContext executionContext) throws BaseException {
		// Dry runs process one item per batch.
		return ConnectionUtil.isDryRun(executionContext) ? 1 : 1000;
	}

	/**
	 * Sleeps for the given amount of time. Does nothing if we are in dry run.
	 * 
	 * @param dryrunConnection
	 * @param o
	 * @param timeout
	 * @throws BaseException
	 */
	/** Waits the time the read's throttle rule gives before the next request (see pauseForThrottle). */
	public static void setPageSize(ExecutionContext context, Object monitor, int wait) throws ProtocolException {
		try {
			pauseForThrottle(context, monitor, wait);
		} catch (ProtocolException e) {
			throw e;
		} catch (BaseException e) {
			throw ExceptionFactory.wrap(e);
		}
	}

	public static void pauseForThrottle(ExecutionContext dryrunConnection, Object o, int timeout) throws BaseException {
		if (!ConnectionUtil.isDryRun(dryrunConnection)) {
			StringUtil.sleep(o, timeout);
		}
	}

	/*
	 * Concatenates multiple String[] array varargs
	 */
	public static String[] concatArrays(String[]... stringArrays) {
		int totalLength = 0;
		for (String[] array : stringArrays) {
			totalLength += array.length;
		}

		String[] concatenatedArray = new String[totalLength];
		int currentIndex = 0;
		for (String[] array : stringArrays) {
			System.arraycopy(array, 0, concatenatedArray, currentIndex, array.length);
			currentIndex += array.length;
		}

		return concatenatedArray;
	}

	/**
	 * Retrieves the bulk strategy from the query context. If the value is null,
	 * returns {@link BulkStrategy#NONE}.
	 * 
	 * @param executionContext The execution context from which to fetch the
	 *                         strategy.
	 * @return The associated {@link BulkStrategy}, or {@code BulkStrategy.NONE} if
	 *         not set.
	 * @throws BaseException
	 */
	public static BulkStrategy getBulkStrategy(ExecutionContext executionContext) throws BaseException {
		QueryContext3 queryContext3 = (QueryContext3) executionContext.get("statement");
		Object property = queryContext3.getProperties().getValue("BulkExecutionStrategy");

		return property != null ? (BulkStrategy) property : BulkStrategy.NONE;
	}

	/**
	 * Fetch the bulkcontext from querycontext
	 * 
	 * @param executionContext The execution context from which to fetch the
	 *                         bulk context.
	 * @return BulkContext The value of the property, or null if not set.
	 * @throws BaseException
	 */
	public static BulkContext getBulkContext(ExecutionContext executionContext) throws BaseException {
		QueryContext3 queryContext3 = (QueryContext3) executionContext.get("statement");
		BulkContext bulkContext = (BulkContext) queryContext3.getProperties().getValue("BulkCUDContext");
		return bulkContext;
	}

	/**
	 * The request record of an OAuth step: the inputs, the connection's values and the error
	 * paths (see createRecord).
	 */
	public static ValueMap getOAuthProperties(ExecutionContext executionContext) throws BaseException {
		return (ValueMap) createRecord(executionContext);
	}

	/** Whether the storefront endpoint serves the name (only LocalizationCountries does). */
	public static boolean usesStorefront(String name) {
		return isLocalizationCountry(name);
	}

	/** Whether the connection's API version is the given one (yyyymm) or later. */
	public static boolean isFeatureEnabled(Connection2 connection, int minAPIVersion) {
		return isVersionAtLeast(connection, minAPIVersion);
	}

	/** Runs the statement on a copy of the connection with the mapped properties; see queryWithMapping. */
	public static ValueMap[] select(ConnectionSettings connection, Hashtable mappings, DmlStatement statement) throws BaseException {
		return (ValueMap[]) queryWithMapping(connection, mappings, Query.of(statement));
	}
}
