package VelviMex;

import java.util.List;

/**
 * A {@link RowSetCursor} seen as a {@link RowCursor}, the cursor that the row cursors of the
 * engine (such as {@link RowLimitCursor}) take.
 */
class RowSetRowCursor extends RowSetCursor implements RowCursor
{
	private final ColumnInfo[] infos;

	public RowSetRowCursor(ColumnDefinition2[] columns, List<Object[]> rows)
	{
		super(columns, rows);
		infos = ColumnInfo.of(columns);
	}

	@Override
	public ColumnInfo[] getColumns()
	{
		return infos;
	}

	@Override
	public boolean seek(int row) throws Exception
	{
		// A relative skip from the current position, so seek(-1) or seek(getRowCount()) leaves the
		// cursor off the rows and returns false.
		return skip(row - getPosition());
	}

	@Override
	public Object getValueAt(int cursor, int column) throws Exception
	{
		return getCursorValue(cursor, column);
	}

	@Override
	public void setListener(CursorListener listener)
	{
		setCallback(listener);
	}

	@Override
	public RowData getRow(int row)
	{
		// Wraps the stored array itself, without copying it.
		return new RowData((Object[]) super.getRow(row));
	}

	@Override
	public boolean hasNext()
	{
		// Only looks ahead and never moves the cursor.
		return getPosition() + 1 < getRowCount();
	}
}
