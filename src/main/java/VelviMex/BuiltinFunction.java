package VelviMex;

/**
 * The same SQL function base as {@link BaseFunction}.
 */
abstract class BuiltinFunction extends BaseFunction
{
	/**
	 * Both constructors pass their arguments to BaseFunction unchanged.
	 */
	protected BuiltinFunction(String name, int sqlType, int minArgs, int maxArgs)
	{
		super(name, sqlType, minArgs, maxArgs);
	}

	protected BuiltinFunction(FunctionRegistry registry, String name, int sqlType, int minArgs, int maxArgs)
	{
		super(registry, name, sqlType, minArgs, maxArgs);
	}
}
