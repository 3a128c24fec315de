package VelviMex;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A table function's rows over the rows of its source (such as {@link PivotRowSet}): the source
 * columns that are not the function's input pass on to the result as its key columns
 * ({@link #processColumn}), the function adds its own columns ({@link #createColumns}), and its
 * result is made from the source rows read into the cache ({@link #createResult},
 * {@link #getRow}). {@link #execute} runs these steps and gives the rows as a cursor.
 */
abstract class BaseRowSet
{
	private final ParseContext context;
	private final RowSource parent;
	private final Vector<ColumnNode> keyColumns = new Vector<ColumnNode>();
	/**
	 * Replaced by a fresh cache on each execute.
	 */
	private RowCache cache = new RowCache();

	protected BaseRowSet(ParseContext context, RowSource parent)
	{
		this.context = context;
		this.parent = parent;
	}

	/** Passes the source column (row) on to the result as a key column (column). */
	public void processColumn(ColumnNode column, ColumnNode row)
	{
		// By default only the source column is kept, and the result-column node is ignored. Key
		// columns are kept in call order.
		keyColumns.add(row);
	}

	/** Offers each source column that is not the function's input to {@link #processColumn}. */
	public void initialize(ConnectionContext connection) throws Exception
	{
		// Cleared so that a repeated initialize does not add the key columns twice.
		keyColumns.clear();
		for (int i = 0; i < parent.getColumnCount(); i++)
		{
			if (!parent.isInput(i))
			{
				// The name comes from the source's column definition for row 0.
				ColumnNode node = new ColumnNode(i, parent.getColumn(i, 0).getName());
				// Keys are numbered by how many exist so far. For example, source columns 0 (key),
				// 1 (input), 2 (key) give key 0 from source 0 and key 1 from source 2.
				processColumn(new ColumnNode(keyColumns.size(), node.getName()), node);
			}
		}
	}

	/** Reads what the function needs besides its source's rows. */
	protected abstract void fetch(ConnectionContext connection) throws Exception;

	/** The columns the function adds after the key columns. */
	protected abstract ColumnInfo[] createColumns() throws Exception;

	/** The result made from the cached rows. */
	protected abstract ExecutionOptions createResult(RowCache cache) throws Exception;

	/** The row at the position of the result. */
	protected abstract DataRow getRow(ExecutionOptions result, int position) throws Exception;

	/** Runs the row set over its source: its key and own columns and its rows. */
	public ExecutionOptions execute(ConnectionContext connection) throws Exception
	{
		initialize(connection);
		// fetch runs after the key columns are known and before the source rows are read.
		fetch(connection);
		// A fresh cache holds only this run's rows, not those of an earlier run.
		cache = new RowCache();
		cache.add(parent.getRows());
		ColumnInfo[] own = createColumns();
		ColumnDefinition2[] columns = new ColumnDefinition2[keyColumns.size() + own.length];
		for (int i = 0; i < keyColumns.size(); i++)
			columns[i] = parent.getColumn(keyColumns.get(i).getIndex(), 0);
		// The function's own columns follow the keys. The width is the key count plus the
		// own-column count.
		System.arraycopy(own, 0, columns, keyColumns.size(), own.length);
		ExecutionOptions result = createResult(cache);
		List<Object[]> rows = new ArrayList<Object[]>();
		for (int i = 0; i < result.getRowCount(); i++)
			rows.add(getRow(result, i).getValues());
		return new RowSetRowCursor(columns, rows);
	}

	public List<ColumnNode> getKeyColumns()
	{
		return keyColumns;
	}

	public RowSource[] getSources()
	{
		return new RowSource[] { parent };
	}

	/** The owner of the result columns: the parse context of the function call. */
	public Object getOwner()
	{
		return context;
	}

	/** The table of the rows: that of the source. */
	public String getTableName()
	{
		// With a source of no columns there is no table name, so the result is null.
		return parent.getColumnCount() == 0 ? null : parent.getColumn(0, 0).getTableName();
	}
}
