package VelviMex;

/**
 * Takes the rows an operation pushes: the header once before the first row, then each row
 * (read through the context's value map).
 */
public interface RecordHandler
{
	void handleHeader(QueryContext2 info) throws ProtocolException;

	/**
	 * Comes after handleHeader. The row is read through info while this call runs.
	 */
	void handleRecord(OperationContext info) throws ProtocolException;
}
