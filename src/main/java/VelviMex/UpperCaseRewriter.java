package VelviMex;

/**
 * Rewrites a UCASE call as UPPER and keeps its arguments.
 */
final class UpperCaseRewriter implements ValueResolver
{
	@Override
	public Expression evaluate(Expression2 input) throws Exception
	{
		FunctionCall f = (FunctionCall) input;
		
		// The UPPER call keeps the output name (alias) of the UCASE call, if it has one, and all
		// its arguments.
		if (f.hasOutputName())
			return new FunctionCall("UPPER", f.getOutputName(), f.getArgumentList());

		return new FunctionCall("UPPER", f.getArgumentList());
	}
	
	@Override
	public boolean accepts(Expression2 input)
	{
		return (input instanceof FunctionCall && (StringUtils.equalsIgnoreCase("UCASE", input.getName())));
	}	
}
