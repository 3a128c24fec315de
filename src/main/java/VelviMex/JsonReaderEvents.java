package VelviMex;

/**
 * The events of a JSON parse, in document order.
 */
public interface JsonReaderEvents
{
	void onStartObject();

	void onEndObject();

	/** A member name. */
	void onKey(String key);

	void onString(String value);

	/**
	 * The number arrives as its text, so its form and precision are left to the handler.
	 */
	void onNumber(String value);

	/** "true" or "false". */
	void onBoolean(String value);

	/** A null value ("null"). */
	void onValue(String value);

	/** A syntax error the parse went on after. */
	void onError(int code, String message);
}
