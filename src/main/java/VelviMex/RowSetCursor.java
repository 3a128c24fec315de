/*
 * Walks an in-memory list of rows with one position that starts before the first row and moves
 * through next, previous or skip. getValue reads a column of the row at that position, and a
 * registered callback is told of every move.
 */
package VelviMex;

import java.util.List;

/**
 * A cursor over rows held in memory, each an Object[] in column order.
 */
class RowSetCursor implements ExecutionOptions
{
	private final ColumnDefinition2[] columns;
	private final List<Object[]> rows;
	/**
	 * Ranges from -1 (before the first row) to rows.size() (after the last).
	 */
	private int position = -1;
	private CursorCallback callback;

	public RowSetCursor(ColumnDefinition2[] columns, List<Object[]> rows)
	{
		this.columns = columns;
		this.rows = rows;
	}

	@Override
	public boolean next() throws Exception
	{
		return skip(1);
	}

	@Override
	public boolean previous() throws Exception
	{
		return skip(-1);
	}

	@Override
	public boolean skip(int count) throws Exception
	{
		int target = position + count;
		// The position is clamped. With 3 rows at position 2, skip(5) targets 7, stops at 3 and
		// returns false; previous() then lands on row 2.
		position = Math.max(-1, Math.min(rows.size(), target));
		if (callback != null)
			callback.rowChanged(position);
		// True only when the move was not clamped and ended on a row.
		return position == target && position >= 0 && position < rows.size();
	}

	@Override
	public void close()
	{
	}

	@Override
	public ColumnDefinition2[] getColumns()
	{
		return columns;
	}

	/** The rows, in their order. */
	public List<Object[]> getRows()
	{
		return rows;
	}

	@Override
	public Object getValue(int column) throws Exception
	{
		if (position < 0 || position >= rows.size())
			throw ErrorMapper.createException(ErrorCategory.SQL, "The cursor is not on a row.", new Object[0]);
		return rows.get(position)[column];
	}

	@Override
	public Object getCursorValue(int cursor, int column) throws Exception
	{
		// The cursor argument is ignored; the value always comes from the current row.
		return getValue(column);
	}

	@Override
	public int getRowCount()
	{
		return rows.size();
	}

	@Override
	public int getPosition()
	{
		return position;
	}

	@Override
	public void setCallback(CursorCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public Object getRow(int position)
	{
		// Reads by index and does not depend on or move the current position.
		return rows.get(position);
	}
}
