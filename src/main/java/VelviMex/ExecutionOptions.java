package VelviMex;

/**
 * The engine's result cursor: rows of values under column definitions, read forward (and back
 * where the cursor keeps its rows). Positions count from 0; -1 is before the first row.
 */
interface ExecutionOptions
{
	boolean next() throws Exception;

	/**
	 * Goes back a row; only cursors that keep their rows can do this.
	 */
	boolean previous() throws Exception;

	/** Moves count rows forward (backward when negative); false when it leaves the rows. */
	boolean skip(int count) throws Exception;

	void close() throws Exception;

	ColumnDefinition2[] getColumns() throws Exception;

	/** The value of the column (0-based) in the current row. */
	Object getValue(int column) throws Exception;

	/** The value of a column of the current row of a nested cursor; this cursor is cursor 0. */
	Object getCursorValue(int cursor, int column) throws Exception;

	/** The number of rows, or -1 when it is not known. */
	int getRowCount();

	int getPosition() throws Exception;

	void setCallback(CursorCallback callback);

	/** The value of the column converted to the SQL type. */
	default Object getValue(int column, int sqlType) throws Exception
	{
		// The raw value of the column is converted; the 0 and null arguments are passed on as they
		// are.
		return ValueFormatter.convert(getValue(column), sqlType, 0, null);
	}

	/** The row at the position, for cursors that keep their rows; null otherwise. */
	default Object getRow(int position) throws Exception
	{
		return null;
	}

	default boolean isOpen() throws Exception
	{
		// Open while the cursor can still give its columns.
		return getColumns() != null;
	}

	/** Moves to the row at the position. */
	default void moveTo(int position) throws Exception
	{
		// Skips by the difference from the current row: from position 2, moveTo(5) skips 3 and
		// moveTo(0) skips -2, which needs a cursor that goes back.
		skip(position - getPosition());
	}

	/** Rows changed by the statement; -1 for a query. */
	default int getAffectedRows() throws Exception
	{
		return -1;
	}

	default void release() throws Exception
	{
		// Releasing is the same as closing unless a cursor overrides it.
		close();
	}
}
