package VelviMex;

/**
 * A stage of the chain the rows of a read go through: each row is handed to
 * {@link #rewriteRequest}, which changes it or drops it and hands it on to the next stage; once
 * the page is read, {@link #forward} is called down the chain.
 */
public interface RequestHandler extends ResponseFormat
{
	/** Handles the row being filled in the context (see {@link OperationContext#getPayload()}). */
	void rewriteRequest(OperationContext context) throws ProtocolException;

	/** Called once the rows of a page are handed on. */
	void forward(QueryContext2 plan) throws ProtocolException;

	@Override
	default void handleHeader(QueryContext2 info) throws ProtocolException
	{
	}

	@Override
	default void handleRecord(OperationContext info) throws ProtocolException
	{
		// Every row goes to rewriteRequest, while the header is ignored by default.
		rewriteRequest(info);
	}
}
