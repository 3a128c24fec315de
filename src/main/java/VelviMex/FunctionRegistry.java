package VelviMex;

import java.util.Hashtable;

/**
 * The SQL functions the engine evaluates itself, by name (case-insensitive), the template
 * functions among them (see {@link TemplateFunctionCall}). Aggregates with DISTINCT have their own
 * definitions.
 */
class FunctionRegistry
{
	/**
	 * Keys are whatever getName returns, and find upper-cases the name it looks up, so only
	 * upper-case keys can be found.
	 */
	private final Hashtable<String, BaseFunction> functions = new Hashtable<String, BaseFunction>();
	private final Hashtable<String, BaseFunction> distinctFunctions = new Hashtable<String, BaseFunction>();
	/**
	 * Hashtable rejects null keys and values, so setContext throws NullPointerException for a null
	 * connection or context.
	 */
	private final Hashtable<String, Object> contexts = new Hashtable<String, Object>();

	public FunctionRegistry()
	{
		register(new AbsFunction());
		register(new ArcSineFunction());
		register(new CaseFunction());
		register(new IsNullFunction());
		register(new SubstringFunction());
		register(new SubstringIndexFunction(this));
		register(new ToStringFunction());
		register(new UnicodeFunction());
		register(new TextEncodeFunction());
		register(new RowNumberFunction());
		register(new UpperFunction());
		register(new OctetLengthFunction());
		register(new DateAddFunction());
		register(new ExtractFunction());
		register(new ModuloFunction());
		register(new CountFunction(false));
		register(new MinFunction(false));
		register(new Sum(false));
		register(new MysqlSystemVariableFunction(this));
		register(new JsonPathFunction("JSON_EXTRACT", 12));
		register(new JsonPathFunction("JSON_COUNT", 4));
		register(new JsonPathFunction("JSON_SUM", 3));
		register(new JsonPathFunction("JSON_MIN", 3));
		register(new JsonPathFunction("JSON_MAX", 3));
		register(new TemplateFunctionCall("EXPR", new CachedExpressionFunction()));
		register(new TemplateFunctionCall(new NullSafeStringFunction()));
		register(new TemplateFunctionCall(new StringArgFunction()));
		register(new TemplateFunctionCall(new UpperCaseFunction()));
		register(new TemplateFunctionCall(new QueryStringEncoder()));
		register(new TemplateFunctionCall(new HrefFunction()));
		// Only COUNT, MIN and SUM have DISTINCT forms; any other name looked up with distinct set
		// gives null.
		distinctFunctions.put("COUNT", new CountFunction(true));
		distinctFunctions.put("MIN", new MinFunction(true));
		distinctFunctions.put("SUM", new Sum(true));
	}

	/** SUM: each row gives its value; the type of the sum is {@link SumFunction}'s. */
	private static final class Sum extends NamedFlagItem
	{
		Sum(boolean distinct)
		{
			super("SUM", -99, distinct);
		}

		@Override
		public Object evaluate(QueryContext context, Object[] args)
		{
			return args[0];
		}
	}

	private void register(BaseFunction function)
	{
		// A second function with the same name replaces the first.
		functions.put(function.getName(), function);
	}

	/** The function of the name, or null when the engine has none. */
	public BaseFunction find(String name, boolean distinct)
	{
		// Null is answered here because toUpperCase would throw on it.
		if (name == null)
			return null;
		String key = name.toUpperCase();
		// For example, "count" with distinct set finds the CountFunction(true) entry.
		return distinct ? distinctFunctions.get(key) : functions.get(key);
	}

	/** Keeps the session context (a TaskContext) of the named connection for functions that read it. */
	public void setContext(String connection, Object context)
	{
		contexts.put(connection, context);
	}

	/** The session context of the named connection, or null when none is kept. */
	public Object findContext(String connection)
	{
		// A null name is answered here because Hashtable.get would throw on it.
		return connection == null ? null : contexts.get(connection);
	}

	/** The function a call names, or null when the engine has none. */
	public CompiledStatement translate(FunctionCall call)
	{
		return find(call.getName(), call.isDistinct());
	}
}
