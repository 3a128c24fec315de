package VelviMex;

/**
 * The end of the row chain: each row handed on becomes a result of the operation context.
 */
public class DefaultRowProcessor implements RowProcessor
{
	@Override
	public void rewriteRequest(OperationContext context) throws ProtocolException
	{
		// Each row's payload is added in the order the rows arrive.
		context.getResults().add(context.getPayload());
	}

	/** Nothing follows the end of the chain. */
	@Override
	public void forward(QueryContext2 plan) throws ProtocolException
	{
	}
}
