package VelviMex;

/**
 * What an {@link ExpressionCompiler} reads from a query context: the name of the context
 * parameter that holds the formula text.
 */
public class CompilerSettings
{
	private final String expressionName;

	public CompilerSettings(String expressionName)
	{
		// Only the name is kept; the formula text is looked up under it in the context.
		this.expressionName = expressionName;
	}

	public String getExpressionName()
	{
		return expressionName;
	}
}
