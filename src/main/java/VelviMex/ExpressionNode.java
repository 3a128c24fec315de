package VelviMex;

/**
 * A query expression that is a SELECT or a set operation (not a bare table).
 */
abstract class ExpressionNode extends JoinNode
{
	protected ExpressionNode(ParseContext context)
	{
		super(context);
	}

}
