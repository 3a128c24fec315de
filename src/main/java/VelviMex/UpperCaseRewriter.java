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
		
		// With a first argument, both the first and last arguments are passed on. Otherwise only
		// the last argument is.
		if (f.hasFirstArg())
			return new FunctionCall("UPPER", f.getFirstArg(), f.getLastArg());

		return new FunctionCall("UPPER", f.getLastArg());
	}
	
	@Override
	public boolean accepts(Expression2 input)
	{
		return (input instanceof FunctionCall && (StringUtils.equalsIgnoreCase("UCASE", input.getName())));
	}	
}
