package VelviMex;

/**
 * A set operation: left UNION [ALL] right (also INTERSECT, EXCEPT), with its own ORDER BY and
 * LIMIT.
 */
class CompositeNode extends UnionNode
{
	private JoinNode left;
	private final String operator;
	private JoinNode right;

	/** operator is the SQL text, e.g. "UNION ALL". */
	public CompositeNode(ParseContext context, JoinNode left, String operator, JoinNode right)
	{
		super(context);
		this.left = left;
		this.operator = operator;
		this.right = right;
		// Links each SelectBlock side back to this node. A side that is not a SelectBlock, such as
		// a nested set operation, is left as it is.
		for (JoinNode side : new JoinNode[] { left, right })
		{
			if (side instanceof SelectBlock)
				((SelectBlock) side).union = this;
		}
	}

	public JoinNode getLeft()
	{
		return left;
	}

	public JoinNode getRight()
	{
		return right;
	}

	public String getOperator()
	{
		return operator;
	}

	/** The select list of the left side (the names of the result columns). */
	@Override
	public ClauseList<Expression2> getSelectList()
	{
		// The names of the right side are not used.
		return left.getSelectList();
	}

	@Override
	public void process(Visitor visitor) throws Exception
	{
		// The left side is visited before the right.
		left.accept(visitor);
		right.accept(visitor);
	}

	@Override
	public Object clone()
	{
		CompositeNode copy = (CompositeNode) super.clone();
		// Each side is cloned, so the copy shares no side with this node. The constructor's
		// back-links are not set again.
		copy.left = (JoinNode) left.clone();
		copy.right = (JoinNode) right.clone();
		return copy;
	}

	@Override
	public String toString()
	{
		return left + " " + operator + " " + right + tailText();
	}
}
