package VelviMex;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments of a function call, in order, as the expression compiler made them.
 */
class ArgumentList2 extends ArrayList<Value>
{
	/** The compiled arguments; every executor of the engine is a {@link Value}. */
	public ArgumentList2(List<QueryExecutor> args)
	{
		for (QueryExecutor arg : args)
			add((Value) arg);
	}
}
