/*
 * Query block that consumes every remaining token when constructed and does nothing when visited.
 */
package VelviMex;

/**
 * Query node that consumes the remaining tokens without parsing them.
 */
final class StatementNode extends QueryBlock
{

	public StatementNode(Token t, ParseContext context) throws Exception
	{
		super(context);
		while (!t.isAtEnd())
			t.advance();
	}

	/**
	 * This null-context constructor is private and used by clone, which then fills the copy
	 * through copyFrom.
	 */
	private StatementNode()
	{
		super(null);
	}

	@Override
	public void process(Visitor visitor) throws Exception
	{
	}

	@Override
	public Object clone()
	{
		StatementNode copy = new StatementNode();
		copy.copyFrom(this);
		return copy;
	}

	@Override
	protected void copyFrom(QueryBlock clause)
	{
		super.copyFrom(clause);
	}

}
