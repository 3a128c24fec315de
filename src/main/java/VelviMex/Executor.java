package VelviMex;

/**
 * Writes the result rows of a mutation (see {@link ResultSetWriter}); run writes them once the
 * mutation has run.
 */
public class Executor extends ResultSetWriter
{
	@Override
	public void configure(ExecutionContext context, JsonObject template, AbstractMutationOperation operation,
		java.util.ArrayList<ColumnDefinition2> columns, int minRows, MutationType type,
		java.util.HashMap<ColumnDefinition2, String[]> defaults, boolean batched, SelectFields table, FieldCollector fields,
		int affectedRows) throws ProtocolException
	{
		try
		{
			// A BaseException goes through ExceptionFactory.wrap, which keeps a chain exception as
			// it is and wraps any other error with it as cause.
			super.configure(context, template, operation, columns, minRows, type, defaults, batched, table, fields, affectedRows);
		}
		catch (BaseException e)
		{
			throw ExceptionFactory.wrap(e);
		}
	}

	public void run() throws ProtocolException
	{
		try
		{
			// Runs the writing set up by configure; call configure first.
			execute();
		}
		catch (BaseException e)
		{
			throw ExceptionFactory.wrap(e);
		}
	}
}
