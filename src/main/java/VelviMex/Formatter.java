package VelviMex;

/**
 * Evaluates a comparison of two values; the result is a Boolean, or null when it is unknown.
 */
interface Formatter
{
	/**
	 * The result is Boolean.TRUE, Boolean.FALSE or null, and callers must handle all three.
	 */
	Object evaluate(Object left, Object right, Operator op) throws Exception;

	/** The formatter of SQL text (see {@link SqlFormatter}). */
	static SqlFormatter getInstance()
	{
		return SqlFormatter.getInstance();
	}
}
