package VelviMex;

/**
 * Walks the rows of a source and collects the values of one column into a list of the value
 * tree. The list is chosen among the target's lists by the column's position
 * ({@link #selectChild}); each row's value is handed to {@link #visitRow}, and the list to
 * {@link #finishRow} at the end. A record without the column gives a null value.
 */
public abstract class ValueTreeVisitor
{
	private final NodeSource source;
	private final ColumnDefinition2 definition;
	protected final ConnectionContext context;
	private final NodeList<ValueNode> target = new NodeList<ValueNode>();

	public ValueTreeVisitor(NodeSource source, ColumnDefinition2 definition, ConnectionContext context)
	{
		this.source = source;
		this.definition = definition;
		this.context = context;
	}

	/**
	 * The list at the position of the target's lists; create tells whether a missing one may be
	 * made.
	 */
	protected abstract ArrayNode selectChild(NodeList list, int position, boolean create);

	/** Adds the row's value to the list. */
	protected ValueNode visitRow(ArrayNode list, ValueNode value) throws Exception
	{
		list.add(value);
		return list;
	}

	/** The list once every row is visited. */
	protected ValueNode finishRow(ArrayNode list) throws Exception
	{
		return list;
	}

	/**
	 * Visits the column's value in every record of the source's current list, the column being at
	 * the position among the target's lists; the source's current element stays as it was.
	 */
	public ValueNode visit(int position) throws Exception
	{
		// Lists are reached by position, so a column's list stays the same across calls.
		ArrayNode list = selectChild(target, position, true);
		String path = source.getPath();
		int count = source.getCount();
		try
		{
			// Rows are numbered from 1 in the path: the first row is path + "[1]". A count of 0
			// hands an empty list to finishRow.
			for (int i = 1; i <= count; i++)
			{
				source.setPath(path + "[" + i + "]");
				// The column defaults to a NULL item named after the column, so every row adds
				// exactly one value.
				ValueNode value = new JsonItem(JsonDocumentParser.NULL, definition.getName(), null);
				for (JsonItem member : source.getItems())
					if (TextUtils.matches(member.getName(), definition.getName()))
						value = member;
				// An override of visitRow may return a new list, but it must be an ArrayNode,
				// since the loop continues with it.
				list = (ArrayNode) visitRow(list, value);
			}
		}
		finally
		{
			// The path is restored even when a row throws.
			source.setPath(path);
		}
		return finishRow(list);
	}

	public ColumnDefinition2 getDefinition()
	{
		return definition;
	}

	/** The lists bound so far, at the positions of their columns. */
	public NodeList<ValueNode> getTarget()
	{
		return target;
	}
}
