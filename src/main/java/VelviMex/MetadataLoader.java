package VelviMex;

/**
 * An operation the driver runs in an {@link ExecutionContext}: a stored procedure, a table
 * generator, a read or a write. The operations implement it under several spellings; each
 * default hands on to the next, so the runner calls {@link #execute(ExecutionContext)} and
 * reaches whichever one the class implements.
 */
public interface MetadataLoader
{
	default void execute(ExecutionContext context) throws BaseException
	{
		// The cast fails with ClassCastException unless the context is an OperationContext.
		execute((OperationContext) context);
	}

	default void execute(OperationContext context) throws BaseException
	{
		handle(context);
	}

	default void handle(OperationContext context) throws BaseException
	{
		process(context);
	}

	default void process(ExecutionContext context) throws BaseException
	{
		run(context);
	}

	default void run(ExecutionContext context) throws BaseException
	{
		// Reached only when the class overrides none of the methods in the chain.
		throw new ProtocolException("operation", "The operation " + getClass().getSimpleName() + " does not run.");
	}

	default String getDescription()
	{
		return null;
	}

	default String getName()
	{
		return null;
	}

	default String getMutationName()
	{
		return null;
	}
}
