package VelviMex;

/**
 * A step of the row chain of an operation: prepare once before the first row, then process each
 * row of the context. It is the row sink a reader hands its rows to (a {@link RecordHandler});
 * a step implements one of the two pairs of names.
 */
public interface ExecutionStep extends RecordHandler
{
	/**
	 * prepare and handleHeader, like process and handleRecord, call each other by default, so a
	 * step must override one of each pair or the call never returns.
	 */
	default void prepare(QueryContext2 context) throws ProtocolException
	{
		handleHeader(context);
	}

	default void process(ExecutionContext context) throws ProtocolException
	{
		// The cast needs the context to be an OperationContext.
		handleRecord((OperationContext) context);
	}

	default void handleHeader(QueryContext2 info) throws ProtocolException
	{
		prepare(info);
	}

	default void handleRecord(OperationContext info) throws ProtocolException
	{
		process(info);
	}
}
