package VelviMex;

/**
 * The Shopify request helpers under the name some callers use; see {@link BulkApiUtils}.
 */
public class ShopifyApiHelper extends BulkApiUtils
{
	/** The first error of an answer (see {@link BulkApiUtils#findFirstError}), as the read path throws it. */
	public static ProtocolException findFirstError(BaseException e, ExecutionContext executionContext) throws ProtocolException
	{
		BaseException first;
		try
		{
			first = BulkApiUtils.findFirstError(e, executionContext);
		}
		catch (ProtocolException ex)
		{
			throw ex;
		}
		catch (BaseException ex)
		{
			throw ExceptionFactory.wrap(ex);
		}
		return first == null || first instanceof ProtocolException ? (ProtocolException) first : ExceptionFactory.wrap(first);
	}
}
