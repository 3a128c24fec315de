package VelviMex;

import java.util.ArrayList;

/**
 * Fixes the parameters of a compiled formula that a query context already holds (its parameters
 * "@1", "@2", ... in turn, up to the first it lacks), and works out once a formula that then
 * reads no other parameter. Evaluating the result with the parameters that follow gives what the
 * formula gives with all of them.
 */
public class ExpressionOptimizer
{
	private final CompiledExpression compiled;

	public ExpressionOptimizer(CompiledExpression compiled)
	{
		this.compiled = compiled;
	}

	public CompiledExpression optimize(QueryContext3 context)
	{
		ChainContext parameters = context.getSession();
		ArrayList<String> values = new ArrayList<String>();
		// Stops at the first gap: with @1=5, @2=7 and @4=9, only ["5", "7"] are bound, and @4 is
		// left for later.
		while (parameters.containsKey("@" + (values.size() + 1)))
			values.add(String.valueOf(parameters.get("@" + (values.size() + 1))));
		// The values fix the first parameters in turn, so the remaining ones become @1, @2, ... of
		// the result.
		CompiledExpression bound = compiled.bind(values.toArray(new String[0]));
		try
		{
			// Evaluating with no parameters only succeeds when the formula reads none, so its
			// value can be kept as a constant.
			return CompiledExpression.constant(bound.evaluate(new String[0]));
		}
		catch (ExpressionException | RuntimeException e)
		{
			// it reads a parameter still to come, or fails: evaluate gives the value or the error
			return bound;
		}
	}
}
