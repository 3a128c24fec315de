package VelviMex;

/**
 * Writes the query text of a bulk operation from the selection a query builder made. A bulk
 * operation reads the nodes of connections and takes no variables, so the arguments of the
 * selection are the ones written in it.
 */
public class BulkQueryComposer
{
	private final GraphQLQueryBuilder selection;
	private final boolean isEdges;

	private BulkQueryComposer(GraphQLQueryBuilder selection, boolean isEdges)
	{
		this.selection = selection;
		this.isEdges = isEdges;
	}

	/** isEdges: the rows are the nodes of the selection's root connection. */
	public static BulkQueryComposer create(GraphQLQueryBuilder selection, boolean isEdges)
	{
		return new BulkQueryComposer(selection, isEdges);
	}

	/**
	 * The bulk query, or null when the selection has nothing a bulk operation can read (no query,
	 * or no connection in it). The text is logged on the connection.
	 */
	public String compose(ExecutionContext context)
	{
		GraphQLNode query = selection == null ? null : selection.getQueryNode();
		// With isEdges the rows are known to be connection nodes, so the connection search is
		// skipped.
		if (query == null || (!isEdges && !hasConnection(query)))
			return null;
		String text = selection.toString();
		DataConnection connection = (DataConnection) context.getObject("connection");
		if (connection != null)
			connection.log(2, LogCategory.BULK_OPERATION, "Bulk query: " + text);
		return text;
	}

	/** Whether a field below the node is a connection (it selects edges or nodes). */
	private static boolean hasConnection(GraphQLNode node)
	{
		for (GraphQLNode child : node.getChildren())
		{
			// Only FIELD nodes named edges or nodes match; nodes of other kinds do not match but
			// their children are still searched.
			if (child.getKind() == GraphQLNode.NodeKind.FIELD && (child.getName().equals("edges") || child.getName().equals("nodes")))
				return true;
			if (hasConnection(child))
				return true;
		}
		return false;
	}
}
