package VelviMex;

/**
 * The same SELECT block as {@link SelectBlock}; the parser makes its SELECTs of this class.
 */
class SelectStatement extends SelectNode
{
	public SelectStatement(ParseContext context)
	{
		// No state of its own; everything comes from SelectNode.
		super(context);
	}
}
