package VelviMex;

/**
 * Base of the SQL functions: the name, the result type (-99 = taken from the column or the
 * arguments) and the allowed argument count. {@link #invoke} hands the call to {@link #evaluate}.
 */
abstract class BaseFunction implements CompiledStatement
{
	protected FunctionRegistry registry;
	private final String name;
	private final int sqlType;
	private final int minArgs;
	private final int maxArgs;

	protected BaseFunction(String name, int sqlType, int minArgs, int maxArgs)
	{
		this.name = name;
		this.sqlType = sqlType;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	protected BaseFunction(FunctionRegistry registry, String name, int sqlType, int minArgs, int maxArgs)
	{
		this(name, sqlType, minArgs, maxArgs);
		this.registry = registry;
	}

	public String getName()
	{
		return name;
	}

	public int getMinArgs()
	{
		return minArgs;
	}

	public int getMaxArgs()
	{
		return maxArgs;
	}

	/** Computes the value; functions override this or {@link #invoke}. */
	public Object evaluate(QueryContext context, Object[] args) throws Exception
	{
		// A subclass that overrides neither evaluate nor invoke fails here, with an error naming
		// the function.
		throw ErrorMapper.createException(ErrorCategory.SQL, "The function '{0}' is not supported.", new Object[] { name });
	}

	@Override
	public Object invoke(QueryContext context, Object[] args) throws Exception
	{
		return evaluate(context, args);
	}

	/** Throws when the number of arguments is outside the function's range. */
	public void checkArguments(Object[] args) throws Exception
	{
		// A null argument array counts as no arguments, so a function whose minimum is 0 accepts
		// it.
		int count = args == null ? 0 : args.length;
		// Both bounds are inclusive. For example, min 1 and max 2 accept one or two arguments.
		if (count < minArgs || count > maxArgs)
			throw ErrorMapper.createException(ErrorCategory.SQL, "Wrong number of arguments for the function '{0}': {1}.", new Object[] { name, Integer.valueOf(count) });
	}

	/**
	 * Checks the argument count; when nullIsNull is set, a null argument makes the result null,
	 * which the false return tells the caller.
	 */
	public boolean checkArguments(Object[] args, boolean nullIsNull) throws Exception
	{
		checkArguments(args);
		// The count is checked first, so a wrong count throws even when nullIsNull is set. A null
		// array returns true.
		if (nullIsNull && args != null)
		{
			for (Object arg : args)
			{
				// The first null ends the scan. isNull decides what counts as null, and subclasses
				// may widen it.
				if (isNull(arg))
					return false;
			}
		}
		return true;
	}

	/**
	 * This and the three methods below it are other names for the same two checks.
	 */
	public void checkArgumentCount(Object[] args) throws Exception
	{
		checkArguments(args);
	}

	public void validateArguments(Object[] args) throws Exception
	{
		checkArguments(args);
	}

	public boolean checkArgs(Object[] args, boolean nullIsNull) throws Exception
	{
		return checkArguments(args, nullIsNull);
	}

	public boolean validateArgs(Object[] args, boolean nullIsNull) throws Exception
	{
		return checkArguments(args, nullIsNull);
	}

	public boolean isNull(Object value)
	{
		return value == null;
	}

	/** A double result in the function's result type. */
	public Object toResult(double value)
	{
		return ValueFormatter.convert(Double.valueOf(value), sqlType, 0, null);
	}

	/** The SQL types the arguments are expected in, or null when any type is taken. */
	public int[] getArgumentTypes()
	{
		return null;
	}

	public boolean isAggregate()
	{
		return false;
	}

	/** True when a null argument makes the result null without calling the function. */
	public boolean isStrict()
	{
		return false;
	}

	public boolean isDeterministic()
	{
		return true;
	}

	@Override
	public int resolveType(Object[] args)
	{
		return sqlType;
	}

	@Override
	public boolean usesResultSetColumn()
	{
		return false;
	}

	@Override
	public boolean inheritsArgumentType()
	{
		// -99 marks a result type taken from the column or the arguments, not fixed by the
		// function.
		return sqlType == -99;
	}

	@Override
	public boolean isPreEvaluable()
	{
		// Aggregates and functions that are not deterministic are never pre-evaluated.
		return !isAggregate() && isDeterministic();
	}

	@Override
	public boolean hasErrors()
	{
		return false;
	}

	@Override
	public String getKind()
	{
		return isAggregate() ? "AGGREGATE" : "EXPR";
	}
}
