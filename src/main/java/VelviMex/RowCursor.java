package VelviMex;

public interface RowCursor extends ExecutionOptions
{
    /**
     * Fetches a row by its 0-based position.
     */
    RowData getRow(final int position) throws ProtocolException;
    
    boolean hasNext() throws ProtocolException;
    
    void close() throws Exception;

    /** Moves to the row at the 0-based index; false when there is no such row. */
    boolean seek(int row) throws Exception;

    ColumnInfo[] getColumns() throws Exception;

    /** The value of a column of the current row of a nested cursor; this cursor is cursor 0. */
    Object getValueAt(int cursor, int column) throws Exception;

    void setListener(CursorListener listener);

    @Override
    default boolean skip(int count) throws Exception
    {
        return seek(getPosition() + count);
    }

    @Override
    default Object getCursorValue(int cursor, int column) throws Exception
    {
        return getValueAt(cursor, column);
    }

    @Override
    default void setCallback(CursorCallback callback)
    {
        setListener(callback == null || callback instanceof CursorListener ? (CursorListener) callback : callback::rowChanged);
    }
}
