package VelviMex;

/**
 * Where a reader hands the rows it reads: the sink at the end of the pipeline (a RecordHandler
 * takes them through the operation context).
 */
public class ResultPipeline implements ResponseStream
{
	private final Object sink;

	public ResultPipeline(Object sink)
	{
		this.sink = sink;
	}

	/** The throttle rule of the read the context runs (set under "RowLimitRule"), or null. */
	public static RowLimitRule getRowLimitRule(ExecutionContext context)
	{
		Object rule = context.get("RowLimitRule");
		// Any other value under that key counts as no rule.
		return rule instanceof RowLimitRule ? (RowLimitRule) rule : null;
	}

	/** The sink; a pipeline around another one hands on to that one's sink (none: the operation's own output). */
	public Object getSink()
	{
		// Follows nested pipelines down to the innermost sink, which is returned as it is, null
		// included.
		return sink instanceof ResultPipeline ? ((ResultPipeline) sink).getSink() : sink;
	}

	/** Hands the header on to the sink (when it takes rows). */
	public void handleHeader(QueryContext2 info) throws ProtocolException
	{
		// A sink that is not a RecordHandler drops headers and rows without notice.
		if (sink instanceof RecordHandler)
			((RecordHandler) sink).handleHeader(info);
	}

	/** Hands the row on to the sink (when it takes rows). */
	public void handleRecord(OperationContext info) throws ProtocolException
	{
		if (sink instanceof RecordHandler)
			((RecordHandler) sink).handleRecord(info);
	}
}
