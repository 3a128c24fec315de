/*
 * Listens to a streamed response body and turns the values found at configured paths into
 * exceptions. It collects error codes, error messages, success codes, extra attribute values and
 * retry matches from matching keys. Configuration comes either from a ValueMap or from arrays.
 * Each path goes into an exact list, or into a matcher list if it holds a wildcard, and the shared
 * prefix of the error paths decides where capturing may start. onBodyStart and onBodyEnd feed each
 * key and value to collectValues; afterwards buildFirstError or buildErrorList runs dispatchTo
 * with a sink that either joins the messages or makes one exception per message. reset clears the
 * collected values so the same configuration can serve another response.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ResponseErrorParser implements BodyListener
{
	/**
	 * Retry exception built by initClient once a retry rule has matched; each later dispatch hands
	 * it to the sink before any message.
	 */
	private ProtocolException pendingError = null;
	private RetryRule retryRule = null;
	/**
	 * Response value that matched the retry rule; initClient uses it as the retry error's message.
	 */
	private String requestUrl = null;

	/**
	 * True from the key that started capturing until that same key ends; values are collected only
	 * while it is set.
	 */
	private boolean capturing = false;
	/**
	 * Chooses StringUtils.jsonValue over rawValue for every stored value; a config
	 * errormessageencoding other than json clears it.
	 */
	private boolean jsonEncoded = true;
	/**
	 * Common prefix of the error message and code paths; while it is null, any key can start
	 * capturing.
	 */
	private String bodyPrefix;
	/**
	 * Key that started capturing, compared on each end event to find when capturing stops.
	 */
	private String startMarker;

	/**
	 * Values are collected per response in body order; dispatchTo pairs codes and messages by
	 * index.
	 */
	private final Vector<String> errorCodes = new Vector<String>();
	/**
	 * Filled from config successstatuscode entries and from values at success code paths; an error
	 * whose code appears here is skipped.
	 */
	private final Vector<String> successStatusCodes = new Vector<String>();
	private final Vector<String> errorMessages = new Vector<String>();

	// These are extra fields coupled to errorMessagePaths to extract fields from
	// the response that we want to add as additional attributes in an exception

	private final Hashtable<String, Vector<String>> extraFields = new Hashtable<String, Vector<String>>();

	// These are the literal paths of how to extract useful information from an error response

	protected Vector<String> successCodePaths = new Vector<String>();
	protected Vector<String> errorCodePaths = new Vector<String>();
	protected Vector<String> errorMessagePaths = new Vector<String>();
	
	/**
	 * Keyed by extra field name, parallel to extraMatchers; collectValues reads both under the
	 * same name.
	 */
	private final Hashtable<String, Vector<String>> extraPaths = new Hashtable<String, Vector<String>>();

	// These are the wildcard versions of successCodePaths, errorCodePaths, errorMessagePaths
	// and extraPaths

	protected Vector<String> successCodeMatchers = new Vector<String>();
	protected Vector<String> errorCodeMatchers = new Vector<String>();
	protected Vector<String> errorMessageMatchers = new Vector<String>();

	private final Hashtable<String, Vector<String>> extraMatchers = new Hashtable<String, Vector<String>>();

	// These are rules for retrying requests whose response matches a path and value

	protected Vector<String> retryPaths = new Vector<String>();
	/**
	 * Parallel to retryPaths: the rule at index i belongs to the key at index i, which
	 * collectValues relies on.
	 */
	protected Vector<RetryRule> retryRules = new Vector<RetryRule>();

	/**
	 * Keys whose values are kept in retryWaitValues; null unless loadArraysWithRetries received
	 * status keys.
	 */
	protected Vector<String> retryStatusKeys = null;

	/**
	 * Last value seen for each retry status key; initClient reads it as a wait time in seconds.
	 */
	private final Hashtable<String, String> retryWaitValues = new Hashtable<String, String>();
	
	//********************************************************************

	public ResponseErrorParser(OperationContext context) throws ProtocolException
	{
		// Every path and retry setting is read from the context's config.
		loadConfig(context.getConfig());
	}

	//********************************************************************
	
	public ResponseErrorParser(String[] errorMessagePaths, String[] errorCodePaths, String[] retryPaths,
		String[] retryValues, String matchesFunction, String[] maxRetryAttempts, String[] retryWaitTimes, String[] successCodePaths)
		throws ProtocolException
	{
		loadArrays(errorMessagePaths, errorCodePaths, retryPaths, retryValues, matchesFunction,
			maxRetryAttempts, retryWaitTimes, successCodePaths);
	}

	//********************************************************************

	public ProtocolException buildFirstError()
	{
		// all collected messages are joined into a single error

		return (ProtocolException)dispatchTo(new BodyErrorSink());
	}
	
	// ********************************************************************

	/** The first error (see buildFirstError), under the name the JSON operations use. */
	public ProtocolException getError()
	{
		return buildFirstError();
	}

	/** The errors (see buildErrorList), as the JSON operations handle them; null when none. */
	public ArrayList<BaseException> getErrors()
	{
		ArrayList<ProtocolException> list = buildErrorList();
		// Copies the list to widen its element type to BaseException.
		return list == null ? null : new ArrayList<BaseException>(list);
	}

	@SuppressWarnings("unchecked")
	public ArrayList<ProtocolException> buildErrorList()
	{
		// The unchecked cast holds because ListErrorSink.result returns either its ArrayList or
		// null.
		return (ArrayList<ProtocolException>)dispatchTo(new ListErrorSink(this));
	}

	//********************************************************************

	private Object dispatchTo(ErrorSink sink)
	{
		String code;
		String statusCode;

		// initClient turns a matched retry rule into pendingError first, so the retry error is
		// known before any message is offered.
		initClient();

		// A list sink gets the retry error followed by one error per message, while BodyErrorSink
		// returns the retry error alone.
		if (pendingError != null) sink.accept(pendingError);

		// With no messages, the sink's result is null unless a retry error was accepted.
		if (errorMessages.size() == 0) return sink.result();

		// Code used for every message when no error codes were collected.
		statusCode = "500";

		if (errorCodes.size() > 0)
		{
			// build one error per message, paired with its code
			
			int left = (errorCodes.size() > 0) ? errorCodes.size() : successStatusCodes.size();
			int right = errorMessages.size();

			// Only as many errors are built as there are both codes and messages. Example: 3
			// messages and 2 codes give 2 errors, using codes 0 and 1.
			int size = Math.min(left, right);

			for (int i=0; i<size; i++)
			{
				// with two codes per message only every second code is used

				code = ((errorMessages.size() * 2) == errorCodes.size()) ? errorCodes.get(i * 2) : errorCodes.get(i);
				
				String msg = errorMessages.get(i);
				boolean skipIt = false;

				// codes listed as success status codes are skipped

				for (String successStatusCode : successStatusCodes)
				{
					// The comparison ignores case; a code found among the success codes drops its
					// message entirely.
					if (StringUtils.equalsIgnoreCase(code, successStatusCode))
					{
						skipIt = true;

						break;
					}
				}

				if (!skipIt)
				{
					// Example: code 404 and message Not found give "[404] Not found. "; a message
					// that already ends in a period only gets the trailing space.
					sink.acceptChunk("[" + code + "] " + msg + ((!msg.endsWith(".")) ? ". " : " "), code, i);
				}
			}
		}
		else
		{
			// without codes every message gets the default status code
			
			for (int i = 0; i < errorMessages.size(); i++)
			{
				String msg = errorMessages.get(i);
				// BodyErrorSink joins the bare messages; any other sink gets each message prefixed
				// with [500].
				String codePrepend = "";

				if (!(sink instanceof BodyErrorSink))
					codePrepend += "[" + statusCode + "] ";

				sink.acceptChunk(codePrepend + msg + ((!msg.endsWith(".")) ? ". " : " "), statusCode, i);
			}
		}

		return sink.result();
	}

	//********************************************************************
	//
	//********************************************************************
	
	private ErrorMessage.ErrorMessageBuilder addExtraFields(int index, ErrorMessage.ErrorMessageBuilder b)
	{
		if (extraFields.size() == 0) return b;

		for (Enumeration en = StringUtils.enumerateKeys(extraFields); en.hasMoreElements();)
		{
			String key = (String)en.nextElement();
			// The i-th message is paired with the i-th collected value of each extra field.
			b.withAttribute(key, extraFields.get(key).get(index));
		}

		return b;
	}

	//********************************************************************
	//
	//********************************************************************

	@Override
	public void onBodyStart(StringBuilder sb)
	{
		String key = sb.toString();

		// Capturing starts at the first key that begins with bodyPrefix, or at any key when there
		// is no prefix. That key is remembered, so later keys do not restart capturing until it
		// ends.
		if (capturing == false)
		{
			if (bodyPrefix == null || key.startsWith(bodyPrefix))
			{
				capturing = true;
				startMarker = key;
			}
		}
	}
	
	//********************************************************************

	@Override
	public void onBodyEnd(StringBuilder sb, String value)
	{
		if (capturing == true)
		{
			String key = sb.toString();

			// Null values are skipped; capturing ends when the starting key ends, after that key's
			// own value has been collected.
			if (value != null) collectValues(key, value);
			if (key.equals(startMarker)) capturing = false;
		}
	}
	
	//********************************************************************

	private void collectValues(String key, String value)
	{
		// Status key values are kept even when no retry rule matches, so initClient can read the
		// wait time later.
		if (retryStatusKeys != null)
		{
			if (retryStatusKeys.contains(key))
			{
				retryWaitValues.put(key, value);
			}
		}
		
		// select the first retry rule whose value matches
		
		if (retryPaths != null && retryPaths.contains(key))
		{
			// Walks every position where the key appears in retryPaths, since several rules can
			// share a key; indexOf returns -1 after the last one, which ends the loop.
			for (int i=retryPaths.indexOf(key); i<retryPaths.size() && i != -1; i=retryPaths.indexOf(key, i+1))
			{
				RetryRule rrv = retryRules.get(i);
				
				if (rrv.matches(value))
				{
					// The first matching rule for this key wins; a match under a later key
					// replaces it.
					retryRule = rrv;
					requestUrl = value;
					
					break;
				}
			}
		}

		// Empty values are never stored as codes, messages or extra fields.
		if (value.length() > 0)
		{
			// One key can feed several lists at once if it matches paths in more than one of them.
			if (!StringUtils.isEmpty(matchValue(key, errorCodePaths, errorCodeMatchers)))
			{
				if (jsonEncoded)
					this.errorCodes.add(StringUtils.jsonValue(value));
				else
					this.errorCodes.add(StringUtils.rawValue(value));
			}

			if (!StringUtils.isEmpty(matchValue(key, successCodePaths, successCodeMatchers)))
			{
				if (jsonEncoded)
					this.successStatusCodes.add(StringUtils.jsonValue(value));
				else
					this.successStatusCodes.add(StringUtils.rawValue(value));
			}

			if (!StringUtils.isEmpty(matchValue(key, errorMessagePaths, errorMessageMatchers)))
			{
				if (jsonEncoded)
					this.errorMessages.add(StringUtils.jsonValue(value));
				else
					this.errorMessages.add(StringUtils.rawValue(value));
			}

			// Collect extra fields for error messages

			if (extraPaths.size() > 0)
			{
				Enumeration<String> en = extraPaths.keys();

				while (en.hasMoreElements())
				{
					String name = en.nextElement();
					Vector<String> paths = extraPaths.get(name);
					Vector<String> matchers = extraMatchers.get(name);

					if (!StringUtils.isEmpty(matchValue(key, paths, matchers)))
					{
						// A field's vector is created when its first value arrives.
						if (!extraFields.containsKey(name))
							extraFields.put(name, new Vector<String>());

						if (jsonEncoded)
							extraFields.get(name).add(StringUtils.jsonValue(value));
						else
							extraFields.get(name).add(StringUtils.rawValue(value));
					}
				}
			}
		}
	}
	
	//********************************************************************

	private void loadConfig(ValueMap config) throws ProtocolException
	{
		// Each config key can hold several values; count gives how many there are and getString
		// reads them by index.
		if (config.count("errormessagepath") > 0)
			for (int i = 0; i < config.count("errormessagepath"); i++)
				addPathValue(config.getString("errormessagepath", i), errorMessagePaths, errorMessageMatchers);

		if (config.count("errorcodepath") > 0)
			for (int i = 0; i < config.count("errorcodepath"); i++)
				addPathValue(config.getString("errorcodepath", i), errorCodePaths, errorCodeMatchers);

		if (config.count("successcodepath") > 0)
			for (int i = 0; i < config.count("successcodepath"); i++)
				addPathValue(config.getString("successcodepath", i), successCodePaths, successCodeMatchers);

		// Success status codes from config are stored as given and are not routed through
		// addPathValue.
		if (config.count("successstatuscode") > 0)
			for (int i = 0; i < config.count("successstatuscode"); i++)
				successStatusCodes.add(config.getString("successstatuscode", i));

		// if paths are found, then we can create a buffer match pattern for capturing
		// conditional path storage

		if (errorMessagePaths.size() > 0 || errorMessageMatchers.size() > 0 || errorCodePaths.size() > 0 || errorCodeMatchers.size() > 0)
		{
			// Folds the prefix over all four error lists, where matchers contribute only the part
			// before their first wildcard; success code paths are left out of the prefix.
			bodyPrefix = commonPrefix(null, errorMessagePaths, false);
			bodyPrefix = commonPrefix(bodyPrefix, errorMessageMatchers, true);

			bodyPrefix = commonPrefix(bodyPrefix, errorCodePaths, false);
			bodyPrefix = commonPrefix(bodyPrefix, errorCodeMatchers, true);
		}

		// Retry rules are built only when paths and values are both present and equal in number;
		// otherwise all retry settings are ignored.
		if (config.count("errorretrypath") > 0 && config.count("errorretryvalue") > 0 && config.count("errorretrypath") == config.count("errorretryvalue"))
		{
			// One match function is shared by every rule.
			String matchesFunction = config.getString("retrymatch");

			// add a new RetryRule for each path and value

			for (int i = 0; i < config.count("errorretrypath"); i++)
			{
				RetryRule rr = new RetryRule();

				rr.setPath(config.getString("errorretrypath", i));
				// Max retries and wait time are set only for indices that have an entry, with -1
				// passed as the fallback to toIntOr.
				rr.setValue(config.getString("errorretryvalue", i));

				// set max retry values and retry wait times explicitly if there are some

				if (config.count("errormaxreqretries") > i)
					rr.setMaxRetries(StringUtils.toIntOr(config.getString("errormaxreqretries", i), -1));

				if (config.count("errorretrywaittime") > i)
					rr.setWaitTime(StringUtils.toIntOr(config.getString("errorretrywaittime", i), -1));

				rr.setMatch(matchesFunction);

				// retryPaths holds each rule's buildKey result rather than its raw path, so
				// collectValues compares body keys against those keys.
				this.retryPaths.add(rr.buildKey());
				this.retryRules.add(rr);
			}
		}

		// A missing or empty encoding keeps JSON decoding; any value other than json, in any case,
		// switches to raw values.
		if (!StringUtils.isEmpty(config.getString("errormessageencoding")))
			jsonEncoded = StringUtils.equalsIgnoreCase(config.getString("errormessageencoding"), "json");
	}

	//********************************************************************

	private void loadArrays(String[] errorMessagePaths, String[] errorCodePaths, String[] retryPaths, String[] retryValues, String matchesFunction,
		String[] maxRetryAttempts, String[] retryWaitTimes, String[] successCodePaths) throws ProtocolException
	{
		// Same as loadArraysWithRetries without status keys, so retryStatusKeys stays null.
		loadArraysWithRetries(errorMessagePaths, errorCodePaths, retryPaths, retryValues, matchesFunction, maxRetryAttempts, retryWaitTimes, successCodePaths, null);
	}

	//********************************************************************

	private void loadArraysWithRetries(String[] errorMessagePaths, String[] errorCodePaths, String[] retryPaths, String[] retryValues,
		String matchesFunction, String[] maxRetryAttempts, String[] retryWaitTimes, String[] successCodePaths, String[] retryStatusKeys)
		throws ProtocolException
	{
		// A null array is skipped, leaving that kind of path unset.
		if (errorMessagePaths != null)
		{
			for (String s : errorMessagePaths)
				addPathValue(s, this.errorMessagePaths, this.errorMessageMatchers);
		}

		if (errorCodePaths != null)
		{
			for (String s : errorCodePaths)
				addPathValue(s, this.errorCodePaths, this.errorCodeMatchers);
		}

		if (successCodePaths != null)
		{
			for (String s : successCodePaths)
				addPathValue(s, this.successCodePaths, this.successCodeMatchers);
		}

		// if paths are found, then we can create a buffer match pattern for capturing
		// conditional path storage
		
		if (this.errorMessagePaths.size() > 0 || errorMessageMatchers.size() > 0 || this.errorCodePaths.size() > 0 || errorCodeMatchers.size() > 0)
		{
			bodyPrefix = commonPrefix(null, this.errorMessagePaths, false);
			bodyPrefix = commonPrefix(bodyPrefix, this.errorMessageMatchers, true);

			bodyPrefix = commonPrefix(bodyPrefix, this.errorCodePaths, false);
			bodyPrefix = commonPrefix(bodyPrefix, this.errorCodeMatchers, true);
		}

		// As in loadConfig, path and value counts that differ drop all retry rules.
		if (retryPaths != null && retryValues != null && retryPaths.length == retryValues.length)
		{
			for (int i = 0; i < retryPaths.length; i++)
			{
				RetryRule rr = new RetryRule();

				rr.setPath(retryPaths[i]);
				rr.setValue(retryValues[i]);

				// set max retry values for this rule if there are any values

				if (maxRetryAttempts != null && i < maxRetryAttempts.length)
					rr.setMaxRetries(StringUtils.toIntOr(maxRetryAttempts[i], -1));

				// set the wait time for this rule if there are any

				if (retryWaitTimes != null && i < retryWaitTimes.length)
					rr.setWaitTime(StringUtils.toIntOr(retryWaitTimes[i], -1));

				// Status keys are optional per rule; a shorter array leaves the later rules
				// without one.
				if (retryStatusKeys != null && i < retryStatusKeys.length)
				{
					rr.setStatusKey(retryStatusKeys[i]);

					// remember the key so its value is collected from the response

					if (this.retryStatusKeys == null)
						this.retryStatusKeys = new Vector<String>();

					this.retryStatusKeys.add(retryStatusKeys[i]);
				}

				rr.setMatch(matchesFunction);

				this.retryPaths.add(rr.buildKey());
				this.retryRules.add(rr);
			}
		}
	}

	//********************************************************************

	private void addPathValue(String path, Vector<String> invariants, Vector<String> variances)
	{
		// Stars become % first, so a*b is checked for wildcards as a%b.
		path = escapeStars(path);

		if (StringUtils.containsWildcard(path))
			variances.add(path);
		else
			invariants.add(path);
	}

	//********************************************************************

	private static int findWildcardIndex(String s)
	{
		char cx;

		for (int i=0; i<s.length(); i++)
		{
			cx = s.charAt(i);
			
			// Underscore, percent and backslash each end the literal part; a string without them
			// returns its full length. Example: err_x gives 3.
			if (cx == '_' || cx == '%' || cx == '\\') return i;
		}

		return s.length();
	}

	//********************************************************************

	private static String commonPrefix(String prefix, Vector<String> paths, boolean forMatchers)
	{
		// An empty list leaves the incoming prefix as it is, null included.
		for (String s : paths)
		{
			// Exact paths count in full; matchers count only up to their first wildcard.
			int length = forMatchers ? findWildcardIndex(s) : s.length();

			if (prefix == null)
			{
				if (length == s.length())
				{
					// there aren't any wildcard values to strip out, so just take the whole
					// string
					
					prefix = s;
				}
				else
				{
					prefix = s.substring(0, length);
				}
			}
			else
			{
				// Example: prefix /error/code and path /error/message shrink to /error/, which
				// then loses its trailing slash below.
				int min = Math.min(prefix.length(), length);

				for (int i=0; i<min; i++)
				{
					if (prefix.charAt(i) != s.charAt(i))
					{
						prefix = prefix.substring(0, i);

						break;
					}
				}

				// A shorter path also cuts the prefix to its length, so the prefix never grows
				// longer than any path.
				if (prefix.length() > min) prefix = prefix.substring(0, min);
			}
		}

		// drop a trailing separator
		
		if (StringUtils.endsWith(prefix, "/", true)) prefix = prefix.substring(0, prefix.length()-1);

		// Stays null when every list was empty.
		return prefix;
	}

	//********************************************************************

	private static String escapeStars(String s)
	{
		// turn * wildcards into % wildcards
		
		return s.replaceAll("\\*", "%");
	}

	//********************************************************************

	private static String matchValue(String name, Vector<String> paths, Vector<String> matchers)
	{
		// Exact paths are tried first, ignoring case, then wildcard matchers; callers only test
		// the returned path for emptiness.
		for (String s : paths)
			if (StringUtils.equalsIgnoreCase(s, name)) return s;

		for (String s : matchers)
			if (StringUtils.matchesPattern(s, name)) return s;

		return null;
	}

	//********************************************************************
	//
	//********************************************************************
	
	public void addErrorMessagePath(String path)
	{
		// Goes to the exact or matcher list by the same wildcard rule as configured paths.
		addPathValue(path, this.errorMessagePaths, this.errorMessageMatchers);
	}

	//********************************************************************
	
	public void reset()
	{
		// Paths and retry rules stay, so the parser can be reused for another response.
		pendingError = null;
		retryRule = null;
		requestUrl = null;
		capturing = false;

		errorCodes.clear();
		successStatusCodes.clear();
		errorMessages.clear();
		retryWaitValues.clear();
	}

	//********************************************************************
	//  Private Methods
	//********************************************************************
	
	private void initClient()
	{
		// Once pendingError is set, later dispatches reuse it instead of building another.
		if (retryRule != null && pendingError == null)
		{
			String key = retryRule.getKey();

			if (!StringUtils.isEmpty(key))
			{
				String value = retryWaitValues.get(key);

				if (!StringUtils.isEmpty(value))
				{
					// Example: a collected value of 30 sets a wait time of 30000; a value that
					// does not convert gives 0, the fallback passed to toInt.
					int val = StringUtils.toInt(value, 0);

					// the collected wait value is in seconds

					retryRule.setWaitTime(val * 1000);
				}
			}

			pendingError = ErrorFactory.createRetry(new ErrorMessage.ErrorMessageBuilder()
				.withMessage(requestUrl)
				.withCategory(ErrorCategory.HTTP)
				.withCode(262149).build(), retryRule);
		}
	}
	
	//********************************************************************
	//
	//********************************************************************

	interface ErrorSink
	{
		/**
		 * dispatchTo calls accept only for the retry error, then acceptChunk once per message, and
		 * returns whatever result gives.
		 */
		public void accept(ProtocolException ex2);
		public void acceptChunk(String message, String statusCode, int index);
		public Object result();
	}

	//********************************************************************

	class ListErrorSink implements ErrorSink
	{
		private final ArrayList<ProtocolException> errors = new ArrayList<ProtocolException>();
		private final ResponseErrorParser owner;

		public ListErrorSink(ResponseErrorParser owner)
		{
			this.owner = owner;
		}

		@Override
		public void accept(ProtocolException ex)
		{
			errors.add(ex);
		}

		@Override
		public void acceptChunk(String message, String statusCode, int index)
		{
			// Each message becomes its own exception, carrying its code as both status attributes
			// plus the extra fields at the same index.
			ServiceException ex = ErrorFactory.create(
				owner.addExtraFields(index, new ErrorMessage.ErrorMessageBuilder()
					.withCategory(ErrorCategory.HTTP)
					.withCode(262149)
					.withMessage(message)
					.withAttribute("http.status_code", statusCode)
					.withAttribute("exception.code", statusCode)
					.done()).build());

			errors.add(ex);
		}

		@Override
		public Object result()
		{
			// An empty list is reported as null.
			return (errors.isEmpty() ? null : errors);
		}
	}

	//********************************************************************

	class BodyErrorSink implements ErrorSink
	{
		private ProtocolException ex2;
		private final StringBuilder errorMessage = new StringBuilder();
		/**
		 * Stays 500 until a message arrives, then takes the first message's code.
		 */
		private String statusCode = "500";

		private BodyErrorSink()
		{
		}

		@Override
		public void accept(ProtocolException ex)
		{
			ex2 = ex;
		}

		@Override
		public void acceptChunk(String message, String statusCode, int index)
		{
			if (errorMessage.length() == 0) this.statusCode = statusCode;

			errorMessage.append(message);
		}

		@Override
		public Object result()
		{
			// A retry error wins over any joined messages.
			if (ex2 != null)
				return ex2;
			else if (errorMessage.length() == 0)
				return null;
			else
			{
				return ErrorFactory.create(new ErrorMessage.ErrorMessageBuilder()
					.withCategory(ErrorCategory.HTTP)
					.withCode(262149)
					.withMessage(errorMessage.toString())
					.withAttribute("http.status_code", statusCode)
					.withAttribute("exception.code", statusCode)
					.done().build());
			}
		}
	}
}
