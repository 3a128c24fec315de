package VelviMex;

import java.util.Vector;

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

	public ConnectionSettings getSettings()
	{
		return getConnection();
	}

	public ConnectionSettings getConnection()
	{
		// An unset attribute gives null. A value of any other type makes the cast throw.
		return (ConnectionSettings) context.getAttribute("connection");
	}

	public void setValue(String name, String value) throws ProtocolException
	{
		context.setValue(name, value);
	}

	/** The statement the query runs (context key "query"). */
	public Query getQuery()
	{
		Object query = context.getAttribute("query");
		// A value that is not a DmlStatement, or no value at all, gives null. A plain DmlStatement
		// is wrapped as a Query.
		return query instanceof DmlStatement ? Query.of((DmlStatement) query) : null;
	}

	/** The context plans its own query's blocks. */
	public QueryContext2 getEngine()
	{
		return this;
	}

	public QueryPlanner createPlanner(QueryBlock block)
	{
		return new QueryPlanner(block);
	}

	/** The state the query keeps across its pages, kept in the operation context (key "state"). */
	public SessionContext getContext()
	{
		Object state = context.getAttribute("state");
		// The state is created on first use and stored, so later calls in the same operation get
		// the same object. A value of another type is replaced.
		if (!(state instanceof SessionContext))
		{
			state = new SessionContext();
			context.put("state", state);
		}
		return (SessionContext) state;
	}

	public StateStore getState()
	{
		return getContext();
	}

	/** The page tokens cached, as "depth:token" (context key "trace"). */
	@SuppressWarnings("unchecked")
	public Vector<String> getTrace()
	{
		Object trace = context.getAttribute("trace");
		// The trace is created on first use and stored, and a value that is not a Vector is
		// replaced. The unchecked cast assumes the elements are Strings.
		if (!(trace instanceof Vector))
		{
			trace = new Vector<String>();
			context.put("trace", trace);
		}
		return (Vector<String>) trace;
	}

	/** The statement being built for: its block and the kind of change it makes. */
	public Request getRequest()
	{
		// Each call makes a new Request. With no query set, both of its getters return null.
		return new Request(getQuery());
	}

	public static class Request
	{
		private final Query query;

		Request(Query query)
		{
			this.query = query;
		}

		public QueryBlock getStatement()
		{
			return query == null ? null : query.getBlock();
		}

		public MutationType getOperationType()
		{
			return query == null ? null : query.getMutationType();
		}
	}
}
