package VelviMex;

/**
 * A row sink in a reader's chain under the names onStart/onRow (see {@link ResponseStream}).
 */
public interface RowHandler extends ResponseStream
{
	/** Takes the row being filled in the context. */
	default void handleRow(OperationContext context) throws ProtocolException
	{
		// Same as handleRecord: both only forward to onRow.
		onRow(context);
	}

	void onStart(QueryContext2 context) throws ProtocolException;

	void onRow(OperationContext context) throws ProtocolException;

	@Override
	default void handleHeader(QueryContext2 info) throws ProtocolException
	{
		// onStart takes each header and onRow each row; implementers supply only these two.
		onStart(info);
	}

	@Override
	default void handleRecord(OperationContext info) throws ProtocolException
	{
		onRow(info);
	}
}
