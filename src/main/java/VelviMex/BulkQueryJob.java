package VelviMex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs a bulk query for a SELECT and pushes the rows of its result. The operation is started and
 * polled until it is done; its JSONL result has one line per node of each connection, the nodes of
 * a nested connection on lines of their own after their parent with "__parentId". A row is a line
 * of the deepest connection with the values of its parent lines, the columns taken by the paths
 * the query builder gave them, handed through the read's row chain.
 */
public class BulkQueryJob implements MetadataLoader
{
	/**
	 * Key of the parent link in a read line; a line without it starts a new top-level chain.
	 */
	private static final String PARENT_ID = "/json/__parentId";

	private final String bulkQuery;
	private final QueryBuilder builder;

	public BulkQueryJob(String bulkQuery, QueryBuilder builder)
	{
		this.bulkQuery = bulkQuery;
		this.builder = builder;
	}

	@Override
	public void execute(ExecutionContext context) throws BaseException
	{
		String url = runOperation((OperationContext) context);
		// an operation that found no objects has no result file
		if (StringUtils.isNullOrEmpty(url))
			return;
		ApiRequest request = BulkApiUtils.createRequest(context);
		request.setUrl(url);
		request.setMethod("GET");
		HttpUtil.Response response = request.send(null);
		// Any 4xx or 5xx status fails the read with the response text.
		if (response.status >= 400)
			throw new ProtocolException("http", "The result of the Shopify Bulk Operation could not be read: HTTP " + response.status + ": " + response.getText());
		pushRows(context, response.getText());
	}

	/** Starts the bulk operation, polls it until it is done and gives the URL of its result. */
	private String runOperation(OperationContext context) throws BaseException
	{
		return BulkOperationRunner2.ofGroupObjects(bulkQuery, true).run(context);
	}

	/**
	 * Pushes a row for each line of the deepest connection (for each item of the builder's root
	 * array, when it names one), with the values of the lines it lies in.
	 */
	private void pushRows(ExecutionContext context, String jsonl) throws BaseException
	{
		// a root object that is no connection (the shop, the nodes of ids) has a line of its own, the parent of its connection's lines
		int rootLines = builder.getEdgePathCount() > 0 && !builder.depthToPath.get(1).endsWith("/edges/node") ? 1 : 0;
		// One line per connection level plus the root line; e.g. two edge paths under a
		// non-connection root give 3, and no edge paths give 1.
		int rowDepth = Math.max(1, builder.getEdgePathCount()) + rootLines;
		String rootArray = builder.getRootArrayPath();
		Hashtable<String, String> columnPaths = builder.getColumnPaths();
		RowProcessor chain = BulkQueryHandler.createRowProcessor(context, builder, false);
		// the lines the current line lies in, outermost first, each as its values read by path
		Vector<JsonRecord> parents = new Vector<JsonRecord>();
		for (String line : jsonl.split("\r?\n"))
		{
			if (line.trim().isEmpty())
				continue;
			Vector<JsonRecord> read = readLine(context, line, null);
			JsonRecord values = read.isEmpty() ? new JsonRecord() : read.get(0);
			String parentId = values.get(PARENT_ID);
			if (StringUtils.isNullOrEmpty(parentId))
				parents.clear();
			else
				while (!parents.isEmpty() && !holdsId(parents.lastElement(), parentId))
					parents.remove(parents.size() - 1);
			parents.add(values);
			// Only lines at the row depth make rows; shallower lines are kept only as parents of
			// later lines.
			if (parents.size() != rowDepth)
				continue;
			if (!StringUtils.isNullOrEmpty(rootArray))
				read = readLine(context, line, "/json/" + rootArray);
			for (JsonRecord item : read)
			{
				// an empty array at the row path is read as one empty record: it gives no row
				if (item.getKeys().length == 0)
					continue;
				ValueMap out = context.getOutputMap();
				// All entries but the last are ancestors; the row line's own values come from item
				// below.
				for (int i = 0; i < parents.size() - 1; i++)
				{
					putColumns(parents.get(i), columnPaths, out);
					// the id column of a parent connection is selected by its field name (see
					// QueryBuilder.addColumn): the builder's edge column of that depth takes it, the
					// root object's id the column of depth 1 (mirrored: see QueryBuilder.collectEdgeArguments)
					ColumnDefinition2 edgeColumn = i < rootLines ? rootIdColumn() : builder.getLastEdgeArgs().get(i + 1 - rootLines);
					if (edgeColumn != null && parents.get(i).size("/json/" + edgeColumn.getAttribute("other:relativePath")) > 0)
						out.put(edgeColumn.getName(), parents.get(i).get("/json/" + edgeColumn.getAttribute("other:relativePath")));
				}
				putColumns(item, columnPaths, out);
				// Each item's rows are pushed right away, before the next item is processed.
				chain.rewriteRequest((OperationContext) context);
				pushResults(context);
			}
		}
		// After all lines the chain is forwarded once more, and whatever it yields is pushed too.
		chain.forward(new QueryContext2(context));
		pushResults(context);
	}

	/** Pushes the rows the read's row chain gave (as the paged read's rows, see GraphQLBulkHandler) to the reader of the bulk rows. */
	private static void pushResults(ExecutionContext context) throws ProtocolException
	{
		// Copies the results first, since the same list is cleared right after.
		Vector<ValueMap> rows = new Vector<ValueMap>(context.getResults());
		context.getResults().clear();
		// Each row becomes the payload in turn before it is pushed.
		for (ValueMap row : rows)
		{
			((OperationContext) context).setPayload(row);
			context.pushOutput();
		}
		((OperationContext) context).setPayload(new JsonRecord());
	}

	/** The column of depth 1 that is the root object's id (e.g. the owner's id of Metafields read through nodes(ids:)), or null. */
	private ColumnDefinition2 rootIdColumn() throws ProtocolException
	{
		// Takes the first depth-1 column whose relative path is exactly id.
		FieldCollector fields = builder.getFieldCollector();
		for (int i = 0; i < fields.size(); i++)
			if ("1".equals(fields.getAttribute(i, "other:depth")) && "id".equals(fields.getAttribute(i, "other:relativePath")))
				return fields.getColumn(i);
		return null;
	}

	/** Whether the line's own id (a value of its top level other than its parent's id) is the given one. */
	private static boolean holdsId(JsonRecord line, String id) throws ProtocolException
	{
		// Only top-level keys count and the parent link is skipped; e.g. "/json/id" can match,
		// "/json/product/id" cannot.
		for (String key : line.getKeys())
			if (key.indexOf('/', "/json/".length()) < 0 && !key.equalsIgnoreCase(PARENT_ID) && id.equals(line.get(key)))
				return true;
		return false;
	}

	/** The values of the line by their paths: one record, or one for each item at the row path. */
	private static Vector<JsonRecord> readLine(ExecutionContext context, String line, String rowPath) throws ProtocolException
	{
		// A new context for each line, so values of one line do not carry into the next.
		OperationContext lineContext = new OperationContext();
		Vector<JsonRecord> rows = new Vector<JsonRecord>();
		JsonReaderBase reader = new JsonReaderBase(lineContext);
		ArrayList<String> paths = new ArrayList<String>();
		// The /json path is always read; rowPath, when given, is read as well.
		paths.add("/json");
		if (rowPath != null)
			paths.add(rowPath);
		reader.setPaths(paths);
		reader.setFormat(collector(rows));
		reader.read(line);
		return rows;
	}

	private static void putColumns(JsonRecord values, Hashtable<String, String> columnPaths, ValueMap out) throws ProtocolException
	{
		Enumeration<String> paths = columnPaths.keys();
		while (paths.hasMoreElements())
		{
			String path = paths.nextElement();
			String key = "/json/" + path;
			// Only paths present in the record are written, so a missing value leaves whatever out
			// already holds for that column.
			if (values.size(key) > 0)
				out.put(columnPaths.get(path), values.get(key));
		}
	}

	/** A sink that keeps a copy of each row read. */
	private static ResponseFormat collector(Vector<JsonRecord> rows)
	{
		return new ResponseFormat()
		{
			@Override
			public void handleHeader(QueryContext2 info)
			{
			}

			@Override
			public void handleRecord(OperationContext info) throws ProtocolException
			{
				// Each row is a new record filled from the output map.
				JsonRecord row = new JsonRecord();
				row.copyFrom(info.getOutputMap());
				rows.add(row);
			}
		};
	}
}
