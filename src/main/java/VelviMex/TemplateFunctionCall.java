package VelviMex;

/**
 * A template function (see {@link TemplateFunction}) in the SQL function table: the arguments
 * are handed over as text (a template value is text, so NULL is the empty text) and the function
 * checks their number itself. The
 * function is named as its errors name it: EXPR for the expression function, else its class name.
 */
class TemplateFunctionCall extends ScalarFunction
{
	private final TemplateFunction function;

	public TemplateFunctionCall(String name, TemplateFunction function)
	{
		// The name is kept in upper case, and any argument count is let through, because the
		// function checks the count itself.
		super(name.toUpperCase(), 12, 0, Integer.MAX_VALUE);
		this.function = function;
	}

	public TemplateFunctionCall(TemplateFunction function)
	{
		this(StringUtils.nameOf(function), function);
	}

	@Override
	public Object evaluate(QueryContext context, Object[] args) throws Exception
	{
		// A null args counts as no arguments. A NULL argument becomes "", so the function cannot
		// tell NULL from the empty text.
		String[] values = new String[args == null ? 0 : args.length];
		for (int i = 0; i < values.length; i++)
			values[i] = ArgConverter.asString(args[i], "");
		// This calls evaluate, not apply: values[0] is the template value.
		return function.evaluate(values);
	}
}
