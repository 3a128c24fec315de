package VelviMex;

/**
 * Makes a fresh operation context.
 */
public class ExecutionContextFactory
{
	public OperationContext create()
	{
		// Each call makes a context with its own empty attributes.
		return new OperationContext();
	}
}
