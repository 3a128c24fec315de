package VelviMex;

/**
 * The same SQL function base as {@link BaseFunction}.
 */
abstract class SqlFunction extends BaseFunction
{
	/**
	 * Arguments pass unchanged to BaseFunction; minArgs to maxArgs bounds the argument count.
	 */
	protected SqlFunction(String name, int sqlType, int minArgs, int maxArgs)
	{
		super(name, sqlType, minArgs, maxArgs);
	}

	protected SqlFunction(FunctionRegistry registry, String name, int sqlType, int minArgs, int maxArgs)
	{
		super(registry, name, sqlType, minArgs, maxArgs);
	}
}
