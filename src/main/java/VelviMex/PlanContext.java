package VelviMex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * The planning of one statement on a connection: the connection, the statement planned and the
 * trace of the plan's decisions.
 */
class PlanContext
{
	private final ConnectionSettings settings;
	private final DmlStatement statement;
	private final PlanTrace trace;

	public PlanContext(ConnectionSettings settings, DmlStatement statement)
	{
		this.settings = settings;
		this.statement = statement;
		this.trace = new PlanTrace(settings);
	}

	/** The connection's engine-side state, whose statement is the one planned. */
	public ConnectionContext getConnection()
	{
		// Read once; the proxy keeps delegating to this same context.
		final ConnectionContext context = settings.getContext();
		// Only getStatement is answered here, with the planned statement; every other call goes to
		// the connection's context.
		return (ConnectionContext) Proxy.newProxyInstance(ConnectionContext.class.getClassLoader(), new Class<?>[] { ConnectionContext.class },
			(proxy, method, args) -> {
				if (method.getName().equals("getStatement"))
					return statement;
				try
				{
					return method.invoke(context, args);
				}
				catch (InvocationTargetException e)
				{
					// Rethrows the context's own exception rather than the reflection wrapper.
					throw e.getCause();
				}
			});
	}

	public ConnectionSettings getSettings()
	{
		return settings;
	}

	public PlanTrace getTrace()
	{
		return trace;
	}
}
