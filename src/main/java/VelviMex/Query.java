package VelviMex;

/**
 * The statement of one operation, as stored under the context key "query": the block of the
 * statement, the kind of change it makes and the table it names.
 */
class Query extends DmlStatement
{
	public Query(QueryBlock block)
	{
		super(block);
	}

	/** The statement as a Query: itself when it is one, else a Query over its block. */
	public static Query of(DmlStatement statement)
	{
		// A Query is returned as it is; any other statement gives a new Query built from that
		// statement's block.
		return statement instanceof Query ? (Query) statement : new Query(statement.getBlock());
	}

	public MutationType getOperation()
	{
		return getMutationType();
	}

	/** Whether the statement calls a stored procedure (EXEC). */
	public boolean isStoredProcedure()
	{
		return getBlock() instanceof ExecuteQuery;
	}

	/** The table node of the statement's block (null when the block names no table). */
	@Override
	public JoinNode getTable()
	{
		QueryBlock block = getBlock();
		// A statement with no block gives null here rather than failing.
		return block == null ? null : block.getTable();
	}

	/** The node that names what the statement works on: its table. */
	public Node getRoot()
	{
		return getTable();
	}

	public QueryBlock getSourceBlock()
	{
		return getBlock();
	}

	public QueryBlock getExecutor()
	{
		return getBlock();
	}

	public QuerySpec getSpecification()
	{
		QueryBlock block = getBlock();
		return block == null ? null : block.getSpec();
	}

	/** The query giving the input rows of the statement (INSERT ... SELECT), or null. */
	public JoinNode getInputSpecification()
	{
		QueryBlock block = getBlock();
		// Only a WriteQuery has an input query. Every other block gives null, and so does a null
		// block.
		return block instanceof WriteQuery ? ((WriteQuery) block).getQuery() : null;
	}

	/** The name of the table (or procedure) the statement names. */
	public String getName()
	{
		QueryBlock block = getBlock();
		return block == null ? null : block.getTableName();
	}

	/** The block the statement runs. */
	public QueryBlock getRootBlock()
	{
		return getBlock();
	}
}
