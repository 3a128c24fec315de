package VelviMex;

/**
 * Reads the answer to the poll of a bulk operation: its status and, once it has completed, the
 * URL of its JSONL result. The poll's reader has no column map, so the values come under their
 * full paths.
 */
public class BulkResultReader implements ResponseFormat
{
	/**
	 * With no column map, values are keyed by their full path under the node field.
	 */
	private static final String NODE = "/json/data/node/";

	private String status;
	private String errorCode;
	private String url;

	/** The body of the poll request of the operation. */
	public String buildQuery(String bulkOperationId) throws ProtocolException
	{
		GraphQLQueryBuilder query = new GraphQLQueryBuilder();
		query.query("/node/... on BulkOperation/status");
		query.query("/node/... on BulkOperation/errorCode");
		query.query("/node/... on BulkOperation/url");
		// The operation id goes in as the variable $id, declared ID! on the query.
		query.queryWithArgs("/node", "id", "$id");
		query.queryWithArgs("/", "$id", "ID!");
		JsonWriter json = new JsonWriter();
		json.put("/json/query", query.toString(), JsonFormat.STRING);
		// The id travels in the variables, not in the query text.
		json.put("/json/variables/id", bulkOperationId, JsonFormat.STRING);
		return json.toString();
	}

	@Override
	public void handleHeader(QueryContext2 info)
	{
	}

	@Override
	public void handleRecord(OperationContext info) throws ProtocolException
	{
		ValueMap row = info.getOutputMap();
		// Each record sets all three fields, so the last record read wins.
		status = row.get(NODE + "status");
		errorCode = row.get(NODE + "errorCode");
		url = row.get(NODE + "url");
	}

	/** Whether the operation is still to finish (created, running or being canceled). */
	public boolean isInProgress()
	{
		// Any other status, a null one included, counts as finished.
		return "CREATED".equals(status) || "RUNNING".equals(status) || "CANCELING".equals(status);
	}

	/**
	 * The URL of the result (null when the operation found no objects); an operation that ended
	 * any other way than completed is an error.
	 */
	public String getResult() throws ProtocolException
	{
		// A null or empty status is reported as UNKNOWN.
		if (!"COMPLETED".equals(status))
			throw ExceptionFactory.create(new ErrorInfo2("The Shopify Bulk Operation ended with the status " + StringUtils.ifEmpty(status, "UNKNOWN")
				+ (StringUtils.isNullOrEmpty(errorCode) ? "." : " (" + errorCode + ").")));
		// An empty URL is treated like none and gives null.
		return StringUtils.isNullOrEmpty(url) ? null : url;
	}
}
