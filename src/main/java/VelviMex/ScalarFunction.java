package VelviMex;

/**
 * The same SQL function base as {@link BaseFunction}.
 */
abstract class ScalarFunction extends BaseFunction
{
	/**
	 * Both constructors only forward to BaseFunction; the second also hands over the function
	 * registry.
	 */
	protected ScalarFunction(String name, int sqlType, int minArgs, int maxArgs)
	{
		super(name, sqlType, minArgs, maxArgs);
	}

	protected ScalarFunction(FunctionRegistry registry, String name, int sqlType, int minArgs, int maxArgs)
	{
		super(registry, name, sqlType, minArgs, maxArgs);
	}
}
