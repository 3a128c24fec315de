package VelviMex;

/**
 * The same SQL function base as {@link BaseFunction}.
 */
abstract class AbstractFunction extends BaseFunction
{
	protected AbstractFunction(String name, int sqlType, int minArgs, int maxArgs)
	{
		super(name, sqlType, minArgs, maxArgs);
	}

	/**
	 * Same as the other constructor, but the registry is passed on to the base as well.
	 */
	protected AbstractFunction(FunctionRegistry registry, String name, int sqlType, int minArgs, int maxArgs)
	{
		super(registry, name, sqlType, minArgs, maxArgs);
	}
}
