package VelviMex;

/**
 * The session context under the name functions that type themselves use (ModFunction); every
 * session context of the engine is one (see {@link RowSession}).
 */
abstract class EvalContext extends AbstractSessionContext
{
	/** The converter that brings a computed value to a result type and scale. */
	public TypeConverter getConverter()
	{
		// Same object as getTypeConverter; this name only serves callers typed to EvalContext.
		return getTypeConverter();
	}
}
