package VelviMex;

/**
 * The same SQL function base as {@link BaseFunction}.
 */
abstract class NamedFunction extends BaseFunction
{
	/**
	 * The arguments go to BaseFunction unchanged: the name, SQL type, and the fewest and most
	 * arguments allowed.
	 */
	protected NamedFunction(String name, int sqlType, int minArgs, int maxArgs)
	{
		super(name, sqlType, minArgs, maxArgs);
	}

	protected NamedFunction(FunctionRegistry registry, String name, int sqlType, int minArgs, int maxArgs)
	{
		super(registry, name, sqlType, minArgs, maxArgs);
	}
}
