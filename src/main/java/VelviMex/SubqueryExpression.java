package VelviMex;

/**
 * A query used as a value: (SELECT ...), or the list of x IN (SELECT ...).
 */
class SubqueryExpression extends NamedExpression
{
	private final QueryBlock[] blocks;

	public SubqueryExpression(JoinNode query)
	{
		blocks = new QueryBlock[] { query };
	}

	public JoinNode getQuery()
	{
		return (JoinNode) blocks[0];
	}

	/** The query in a one-element array; a cleared cache slot is set to null. */
	public QueryBlock[] getBlocks()
	{
		// The array itself, not a copy: setting its slot changes what getQuery and toString give.
		return blocks;
	}

	@Override
	public SubqueryExpression getSubquery()
	{
		return this;
	}

	@Override
	public String toString()
	{
		return "(" + blocks[0] + ")";
	}
}
