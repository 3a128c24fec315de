package VelviMex;

/**
 * The state of one query being built and read, over the operation context it runs in.
 */
public class QueryContext2
{
	protected final ExecutionContext context;

	public QueryContext2(ExecutionContext context)
	{
		this.context = context;
	}

	public ExecutionContext getOperationContext()
	{
		return context;
	}

	public Object getAttribute(String name)
	{
		return context.getAttribute(name);
	}

	public ConnectionSettings getConnection()
	{
		return (ConnectionSettings) context.getAttribute("connection");
	}

	public void setValue(String name, String value) throws ProtocolException
	{
		context.setValue(name, value);
	}
}
