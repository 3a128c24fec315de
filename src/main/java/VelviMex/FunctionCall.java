package VelviMex;

/**
 * A function call name([DISTINCT] args). CASE is the call CASE with the arguments
 * [operand or NULL, when1, then1, ..., else].
 */
class FunctionCall extends NamedExpression
{
	private final String name;
	private ClauseList<Expression2> arguments;
	private boolean distinct;

	public FunctionCall(String name, ClauseList args)
	{
		this(name, null, args);
	}

	@SuppressWarnings("unchecked")
	public FunctionCall(String name, String alias, ClauseList args)
	{
		this.name = name;
		this.alias = alias;
		// A null list becomes empty, so arguments is never null and hasArguments needs no null
		// check.
		this.arguments = args == null ? new ClauseList<Expression2>() : args;
	}

	/** A call with the options (the DISTINCT flag) of another call. */
	public FunctionCall(String name, ClauseList args, Boolean options)
	{
		this(name, null, args);
		// options must not be null: booleanValue on null throws NullPointerException.
		distinct = options.booleanValue();
	}

	/** A call without arguments, with an output name and the options of another call. */
	public FunctionCall(String name, String alias, Boolean options)
	{
		this(name, alias, (ClauseList) null);
		distinct = options.booleanValue();
	}

	/** The options of the call: whether it is DISTINCT. */
	public Boolean getOptions()
	{
		// Passing this to the Boolean constructors carries the DISTINCT flag over.
		return Boolean.valueOf(distinct);
	}

	@Override
	public String getName()
	{
		return name;
	}

	public ClauseList<Expression2> getArguments()
	{
		return arguments;
	}

	public boolean hasArguments()
	{
		return !arguments.isEmpty();
	}

	public String getQualifier()
	{
		return alias;
	}

	public boolean hasQualifier()
	{
		return alias != null;
	}

	@Override
	public boolean isQualified()
	{
		return alias != null;
	}

	public String getSchema()
	{
		return alias;
	}

	/** Whether the call has an alias (then {@link #getColumnName} is that alias). */
	public boolean isAliased()
	{
		return alias != null;
	}

	/** Whether the call has an output name (an alias). */
	public boolean hasOutputName()
	{
		return alias != null;
	}

	/** The output name (the same as the alias). */
	public String getOutputName()
	{
		return alias;
	}

	/** The arguments. */
	public ClauseList<Expression2> getArgumentList()
	{
		return arguments;
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	/** The OVER clause of a window call: none, the parser reads no window clauses. */
	public Object getWindow()
	{
		return null;
	}

	public void setDistinct(boolean distinct)
	{
		this.distinct = distinct;
	}

	@Override
	public Object clone()
	{
		FunctionCall copy = (FunctionCall) super.clone();
		// Deep copy: each argument is cloned, so the copy's arguments are not shared with this
		// call; null arguments stay null.
		copy.arguments = new ClauseList<Expression2>();
		for (Expression2 arg : arguments)
			copy.arguments.add(arg == null ? null : (Expression2) arg.clone());
		return copy;
	}

	@Override
	public String toString()
	{
		if ("CASE".equalsIgnoreCase(name))
		{
			StringBuilder buf = new StringBuilder("CASE");
			Expression operand = arguments.get(0);
			// Without an operand (null or a NULL literal), this prints a searched CASE WHEN.
			if (operand != null && !(operand instanceof Literal && ((Literal) operand).getConstant().isNull()))
				buf.append(' ').append(operand);
			int i = 1;
			// Pairs start at index 1, e.g. [op, w1, t1, w2, t2, e]: i = 1 and 3 give WHEN/THEN,
			// then i = 5 < 6 gives ELSE e.
			for (; i + 1 < arguments.size(); i += 2)
				buf.append(" WHEN ").append(arguments.get(i)).append(" THEN ").append(arguments.get(i + 1));
			if (i < arguments.size())
				buf.append(" ELSE ").append(arguments.get(i));
			return buf.append(" END").toString();
		}
		// CAST prints as CAST(x AS type) only with exactly two arguments; otherwise it prints as a
		// plain call.
		if ("CAST".equalsIgnoreCase(name) && arguments.size() == 2)
			return "CAST(" + arguments.get(0) + " AS " + arguments.get(1) + ")";
		StringBuilder buf = new StringBuilder(name).append('(');
		if (distinct)
			buf.append("DISTINCT ");
		for (int i = 0; i < arguments.size(); i++)
			buf.append(i > 0 ? ", " : "").append(arguments.get(i));
		return buf.append(')').toString();
	}
}
