package VelviMex;

/**
 * A query build context made by the pushdown analysis, over a context of its own.
 */
class BuilderContext extends QueryContext2
{
	public BuilderContext()
	{
		// Builds its own context from a new factory; the setters below write into it by key.
		super(new ExecutionContextFactory().create());
	}

	public void setConnection(Object connection)
	{
		context.put("connection", connection);
	}

	/** The statement analysed (context key "query"). */
	public void setModel(Object model)
	{
		context.put("query", model);
	}

	public void setOptions(Object options)
	{
		context.put("options", options);
	}
}
