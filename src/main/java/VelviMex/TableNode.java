package VelviMex;

/**
 * A table of a statement's tree: its name, the node it is in, the condition attached to it, and
 * the description of its columns. The table itself is a value of type VARCHAR.
 */
abstract class TableNode implements SqlNode
{
	private final String name;
	private final SqlNode parent;
	private Condition condition;

	protected TableNode(String name, SqlNode parent)
	{
		this.name = name;
		this.parent = parent;
	}

	/** Attaches the condition that selects the table's rows. */
	public void attach(Condition condition)
	{
		this.condition = condition;
	}

	/** The column at the index (0-based) as it appears at the position of the result. */
	protected abstract ColumnInfo createColumnInfo(int index, int position);

	public String getName()
	{
		return name;
	}

	public int getDataType()
	{
		return java.sql.Types.VARCHAR;
	}

	public String getTypeName()
	{
		return "VARCHAR";
	}
}
