package VelviMex;

/**
 * A function definition invoked with a {@link FunctionContext}; the same SQL function base as
 * {@link BaseFunction}.
 */
abstract class FunctionDefinition extends BaseFunction
{
	protected FunctionDefinition(String name, int sqlType, int minArgs, int maxArgs)
	{
		super(name, sqlType, minArgs, maxArgs);
	}

	public abstract Object invoke(FunctionContext context, Object[] args) throws Exception;

	@Override
	public Object evaluate(QueryContext context, Object[] args) throws Exception
	{
		// A context of any other QueryContext type reaches invoke as null, so implementations must
		// accept a null context.
		return invoke(context instanceof FunctionContext ? (FunctionContext) context : null, args);
	}
}
