package VelviMex;

/**
 * The statement of one operation, as stored under the context key "query": the block of the
 * statement, the kind of change it makes and the table it names.
 */
class Query extends DmlStatement
{
	private final boolean storedProcedure;
	private QueryBlock inputSpecification;

	public Query(QueryBlock block)
	{
		this(block, false);
	}

	/**
	 * @param storedProcedure whether the statement calls a stored procedure (EXEC) rather than
	 *          reading or changing a table
	 */
	public Query(QueryBlock block, boolean storedProcedure)
	{
		super(block);
		this.storedProcedure = storedProcedure;
	}

	/** The statement as a Query: itself when it is one, else a Query over its block. */
	public static Query of(DmlStatement statement)
	{
		return statement instanceof Query ? (Query) statement : new Query(statement.getBlock());
	}

	public MutationType getOperation()
	{
		return getMutationType();
	}

	public boolean isStoredProcedure()
	{
		return storedProcedure;
	}

	/** The table node of the statement's block (null when the block names no table). */
	@Override
	public JoinNode getTable()
	{
		QueryBlock block = getBlock();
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

	/** The block giving the input rows of the statement (INSERT ... SELECT), or null. */
	public QueryBlock getInputSpecification()
	{
		return inputSpecification;
	}

	public void setInputSpecification(QueryBlock inputSpecification)
	{
		this.inputSpecification = inputSpecification;
	}

	/** The name of the table (or procedure) the statement names. */
	public String getName()
	{
		QueryBlock block = getBlock();
		return block == null ? null : block.getTableName();
	}
}
