package VelviMex;

/**
 * A statement handed to the rewrite workers: the block they work on.
 */
public class DmlStatement
{
	private QueryBlock block;

	public DmlStatement(QueryBlock block)
	{
		this.block = block;
	}

	public QueryBlock getBlock()
	{
		return block;
	}

	/**
	 * getTable and getTarget both return the same block as getBlock.
	 */
	public QueryBlock getTable()
	{
		return block;
	}

	public QueryBlock getTarget()
	{
		return block;
	}

	public Condition getCondition()
	{
		return block.getCondition();
	}

	/** The kind of data change the statement makes (SELECT for queries). */
	public MutationType getMutationType()
	{
		// The tests run in this order and the first match decides. A block of none of these kinds
		// is UNKNOWN.
		if (block instanceof InsertQuery)
			return MutationType.INSERT;
		if (block instanceof UpsertQuery)
			return MutationType.UPSERT;
		if (block instanceof UpdateQuery)
			return MutationType.UPDATE;
		if (block instanceof DeleteQuery)
			return MutationType.DELETE;
		// A JoinNode counts as SELECT.
		if (block instanceof JoinNode)
			return MutationType.SELECT;
		return MutationType.UNKNOWN;
	}

	public void setBlock(QueryBlock block)
	{
		this.block = block;
	}

	/** The block as a SELECT, or null when it is none. */
	public SelectBlock getSelect()
	{
		return block instanceof SelectBlock ? (SelectBlock) block : null;
	}

	@Override
	public String toString()
	{
		return String.valueOf(block);
	}
}
