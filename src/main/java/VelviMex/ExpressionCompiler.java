package VelviMex;

/**
 * Compiles the formula (see {@link CompiledExpression}) that a query context holds among its
 * parameters ({@link QueryContext3#setParameter}), under the name its settings give.
 */
public abstract class ExpressionCompiler
{
	protected final CompilerSettings settings;

	protected ExpressionCompiler(CompilerSettings settings)
	{
		this.settings = settings;
	}

	protected CompiledExpression compile(QueryContext3 context) throws Exception
	{
		// The formula text is read from the session under the configured name; any value is
		// compiled from its toString text.
		Object text = context.getSession().get(settings.getExpressionName());
		if (text == null)
			throw new ExpressionException(1, "The query has no expression '" + settings.getExpressionName() + "'.");
		return CompiledExpression.compile(text.toString());
	}
}
