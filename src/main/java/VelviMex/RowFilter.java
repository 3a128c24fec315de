package VelviMex;

/**
 * A row sink in a reader's chain under the names begin/process (see {@link RecordHandler}).
 */
public interface RowFilter extends RecordHandler
{
	void begin(QueryContext2 context) throws ProtocolException;

	void process(OperationContext context) throws ProtocolException;

	@Override
	default void handleHeader(QueryContext2 info) throws ProtocolException
	{
		// Implementers supply begin and process; the RecordHandler calls are routed to them.
		begin(info);
	}

	@Override
	default void handleRecord(OperationContext info) throws ProtocolException
	{
		process(info);
	}
}
