package VelviMex;

/**
 * The metafield row rewriter (see {@link OwnerResourceRewriter}) under the name the row chain
 * uses: a direct lookup strips the namespace from the key.
 */
public class MetafieldRowProcessor extends OwnerResourceRewriter implements RowProcessor
{
	/**
	 * All behaviour is the superclass's; the arguments are only passed on.
	 */
	public MetafieldRowProcessor(RequestHandler delegate, boolean isDirect, String ownerResource)
	{
		super(delegate, isDirect, ownerResource);
	}
}
