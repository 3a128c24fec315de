package VelviMex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The temporary tables (#name) of a connection, kept in memory: INSERT INTO #name (columns)
 * VALUES (...) adds a row (a column not seen before extends the table), and SELECT reads them
 * through {@link #open(QuerySpec)}. A column's type is that of its first non-null value.
 */
class TemporaryTables implements SelectEvaluator.Tables
{
	private static final class Table
	{
		final ArrayList<ColumnDefinition2> columns = new ArrayList<ColumnDefinition2>();
		final ArrayList<Object[]> rows = new ArrayList<Object[]>();
		/** The columns that had only null values so far. */
		final java.util.HashSet<Integer> untyped = new java.util.HashSet<Integer>();
	}

	/**
	 * Keys are upper-cased names, so #Tmp and #TMP are the same table.
	 */
	private final Hashtable<String, Table> tables = new Hashtable<String, Table>();

	/** Adds the row of the INSERT; the number of rows added (1). */
	public int insert(InsertQuery insert, Connection2 connection) throws Exception
	{
		String name = insert.getSpec().getName();
		Table table = tables.get(name.toUpperCase());
		if (table == null)
		{
			table = new Table();
			tables.put(name.toUpperCase(), table);
		}
		// Values are evaluated with no source row, against a cursor with no columns and no rows.
		SessionEvaluator session = new SessionEvaluator(connection, 0, null);
		RowSetCursor none = new RowSetCursor(new ColumnDefinition2[0], new ArrayList<Object[]>());
		// The row starts as wide as the table and grows when the INSERT names a new column. An
		// unnamed column stays null, and if a column is named twice the last value wins.
		Object[] row = new Object[table.columns.size()];
		for (Expression2 assignment : insert.getAssignments())
		{
			ArgumentKey set = (ArgumentKey) assignment;
			Object value = ValueConverters.DEFAULT.convert(set.getRight()).execute(session, none);
			int index = columnIndex(table, set.getLeft().getName());
			if (index < 0)
			{
				index = table.columns.size();
				// Until a non-null value arrives, the column keeps this text type and size.
				ColumnDefinition2 column = new ColumnDefinition2(set.getLeft().getName(), 12, 2000);
				column.ordinal = index;
				table.columns.add(column);
				table.untyped.add(Integer.valueOf(index));
				// copyOf pads with nulls, so the values assigned so far keep their places.
				row = java.util.Arrays.copyOf(row, index + 1);
			}
			ColumnDefinition2 column = table.columns.get(index);
			// remove returns true only for the first non-null value, so that value fixes the type
			// and later values of other classes never change it.
			if (value != null && table.untyped.remove(Integer.valueOf(index)))
				setType(column, value);
			row[index] = value;
		}
		// Older rows are padded to the new width. For example, a 2-column table that gains a third
		// column turns its stored 2-slot rows into 3-slot rows.
		for (int i = 0; i < table.rows.size(); i++)
		{
			if (table.rows.get(i).length < table.columns.size())
				table.rows.set(i, java.util.Arrays.copyOf(table.rows.get(i), table.columns.size()));
		}
		table.rows.add(row);
		return 1;
	}

	/** The rows of the temporary table the spec names. */
	@Override
	public ExecutionOptions open(QuerySpec spec) throws Exception
	{
		// A spec that is not temporary is reported as a missing table.
		Table table = spec.isTemporary() ? tables.get(spec.getName().toUpperCase()) : null;
		if (table == null)
			throw ErrorMapper.createException(ErrorCategory.SQL, "The table '{0}' does not exist.", new Object[] { spec.getName() });
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object[] row : table.rows)
			rows.add(java.util.Arrays.copyOf(row, table.columns.size()));
		return new RowSetCursor(table.columns.toArray(new ColumnDefinition2[0]), rows);
	}

	/** Whether a temporary table of that name (compared without regard to case) exists. */
	public boolean contains(String name)
	{
		return tables.containsKey(name.toUpperCase());
	}

	/** Replaces the columns and rows of the table of that name, making it when there is none. */
	public void put(String name, ColumnDefinition2[] columns, List<Object[]> rows)
	{
		// The old table is replaced whole. untyped starts empty, so later inserts never retype
		// these columns.
		Table table = new Table();
		table.columns.addAll(java.util.Arrays.asList(columns));
		table.rows.addAll(rows);
		tables.put(name.toUpperCase(), table);
	}

	/** Drops the table of that name; false when there is none. */
	public boolean drop(String name)
	{
		return tables.remove(name.toUpperCase()) != null;
	}

	private static int columnIndex(Table table, String name)
	{
		// The first column whose name matches, ignoring case; -1 when there is none.
		for (int i = 0; i < table.columns.size(); i++)
		{
			if (table.columns.get(i).getName().equalsIgnoreCase(name))
				return i;
		}
		return -1;
	}

	private static void setType(ColumnDefinition2 column, Object value)
	{
		// A class not listed here, String included, keeps type 12, the type the column was made
		// with.
		int type = value instanceof Integer ? 4 : value instanceof Long ? -5 : value instanceof java.math.BigDecimal ? 3
			: value instanceof Double ? 8 : value instanceof Boolean ? 16 : value instanceof java.util.Date ? 93 : 12;
		int[] a = TypeResolver.getTypeAttributes(null, type, null, null, null, false);
		column.dataType = type;
		column.precision = a[0];
		column.size = a[2];
	}
}
