package VelviMex;

/**
 * Provide access to the contents of a value
 * 
 *
 */
public interface ValueAccessor
{

	/**
	 * Takes a start and a length, not an end index.
	 */
	Object substring(Object value, int start, int length)
			throws Exception;

	String toText(Object value);

}
