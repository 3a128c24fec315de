package VelviMex;

import java.util.List;

/**
 * A function call that works out its own result type: {@link #getResultInfo} is the executor's
 * {@link #prepare} and {@link #evaluate} its {@link #execute}, on the engine's {@link EvalContext}.
 */
abstract class FunctionExpression extends AggregateFunction
{
	protected FunctionExpression(FunctionCall call, String name, List<QueryExecutor> args)
	{
		super(call, name, args);
	}

	/** The raw value of the function over the row. */
	public Object evaluate(EvalContext env, ExecutionOptions row) throws Exception
	{
		// This calls the superclass execute, not this one: the override below delegates here, so
		// calling this.execute would recurse.
		return super.execute(env, row);
	}

	@Override
	public ResultInfo getResultInfo(EvalContext env) throws Exception
	{
		// This uses super.prepare, because the prepare override below calls back into
		// getResultInfo.
		return ResultInfo.of(super.prepare(env));
	}

	protected QueryExecutor getArgument(int i)
	{
		return getArg(i);
	}

	@Override
	public Object execute(AbstractSessionContext context, ExecutionOptions row) throws Exception
	{
		// Both casts assume the session context is an EvalContext; any other type throws
		// ClassCastException.
		return evaluate((EvalContext) context, row);
	}

	/** Checks the argument count against the function before the arguments are typed. */
	@Override
	public ResultHandle prepare(AbstractSessionContext context) throws Exception
	{
		CompiledStatement function = plan(context);
		if (function instanceof BaseFunction)
			((BaseFunction) function).checkArguments(values);
		return getResultInfo((EvalContext) context);
	}
}
