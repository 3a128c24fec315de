package VelviMex;

/**
 * Reads the answer of a mutation that starts a job (it returns job { id }): with wait set, the
 * job is polled in the Jobs table until it is done, then the row goes on.
 */
public class AsyncJobReader extends CollectionRemoveProductsQuery
{
	public static final String[] ALLOWED_QUERIES = new String[] { "collectionReorderProducts", "productReorderMedia" };

	public AsyncJobReader(ExecutionContext context, ResponseStream next, boolean wait) throws ProtocolException
	{
		// The cast throws ClassCastException unless the context is an OperationContext.
		super((OperationContext) context, next, wait, 1000, false);
	}
}
