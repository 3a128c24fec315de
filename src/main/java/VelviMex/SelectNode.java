package VelviMex;

/**
 * The same SELECT block as {@link SelectBlock}.
 */
class SelectNode extends SelectBlock
{
	public SelectNode(ParseContext context)
	{
		// Adds no state; everything lives in SelectBlock.
		super(context);
	}
}
