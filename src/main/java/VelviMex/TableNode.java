package VelviMex;

import java.util.ArrayList;
import java.util.List;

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
		// Replaces any condition attached before; null detaches it.
		this.condition = condition;
	}

	/** The column at the index (0-based) as it appears at the position of the result. */
	protected abstract ColumnInfo createColumnInfo(int index, int position);

	public String getName()
	{
		return name;
	}

	/**
	 * The columns of the key as expressions on this table (qualified by its name when qualified
	 * is set): one array in the list, or an empty list when the table has no key.
	 */
	public List<Expression[]> getExpressions(KeyInfo key, boolean qualified)
	{
		List<Expression[]> list = new ArrayList<Expression[]>();
		// The list holds at most one array; no key, or a key without columns, gives an empty list.
		if (key == null || key.getColumnNames().length == 0)
			return list;
		Expression[] columns = new Expression[key.getColumnNames().length];
		for (int i = 0; i < columns.length; i++)
			columns[i] = new ColumnReference(qualified ? name : null, key.getColumnNames()[i]);
		list.add(columns);
		return list;
	}

	/** The columns of the key: one array in the list, or an empty list when the table has no key. */
	public List<KeyColumn[]> getKeyColumns(KeyInfo key, boolean qualified)
	{
		List<KeyColumn[]> list = new ArrayList<KeyColumn[]>();
		if (key == null || key.getColumnNames().length == 0)
			return list;
		KeyColumn[] columns = new KeyColumn[key.getColumnNames().length];
		for (int i = 0; i < columns.length; i++)
			columns[i] = new KeyColumn(qualified ? name + "." + key.getColumnNames()[i] : key.getColumnNames()[i]);
		list.add(columns);
		return list;
	}

	public int getDataType()
	{
		// The table as a value is always VARCHAR, matching getTypeName.
		return java.sql.Types.VARCHAR;
	}

	public String getTypeName()
	{
		return "VARCHAR";
	}
}
