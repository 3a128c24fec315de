package VelviMex;

/**
 * Takes the rows a response gives, one at a time, as a reader's row sink: init once before the
 * first row, then handle for each row (the context's request record).
 */
public interface ResponseHandler extends ReaderOptions
{
	void init(PageContext context) throws OperationException;

	void handle(OperationContext context) throws OperationException;

	default void handleHeader(QueryContext2 info) throws ProtocolException
	{
		// A header that is not a PageContext is wrapped in one over its operation context, so init
		// always gets a PageContext.
		init(info instanceof PageContext ? (PageContext) info : new PageContext(info.getOperationContext()));
	}

	default void handleRecord(OperationContext info) throws ProtocolException
	{
		handle(info);
	}
}
