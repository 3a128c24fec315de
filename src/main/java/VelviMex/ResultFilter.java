package VelviMex;

/**
 * Listens to a response body as a reader streams it: told the path at the start of each value and
 * the path and text at the end of each plain value.
 */
public interface ResultFilter
{
	/**
	 * Copy the builder to keep the path: a StringBuilder can change after the call.
	 */
	void onBodyStart(StringBuilder path);

	void onBodyEnd(StringBuilder path, String value);
}
