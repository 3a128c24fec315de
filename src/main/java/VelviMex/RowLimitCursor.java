/*
 * Wraps a cursor so at most limit rows are visible, with a negative limit treated as 0. count
 * holds how many rows have been taken. next, previous and seek update it alongside the delegate,
 * while row access and close pass straight through.
 */
package VelviMex;

class RowLimitCursor implements RowCursor {
    private RowCursor delegate;
    private int limit;
    private int count;

    public RowLimitCursor(RowCursor delegate, int limit) {
        if (limit < 0)
            limit = 0;

        this.delegate = delegate;
        this.limit = limit;
        this.count = 0;
    }

    private boolean decrementCount() {
        count--;

        if (count < 0)
            count = 0;

        return true;
    }

    private boolean incrementCount() {
        if (count >= limit)
            return false;

        count++;

        return true;
    }

    private boolean seekTo(int i) {
        if (i < 0)
            i = -1;

        if (i >= limit)
            return false;

        // seek(row) leaves count at row + 1, e.g. with limit 3, seek(2) sets it to 3 so next
        // returns false; a negative row gives 0.
        count = i + 1;

        return true;
    }

    @Override
    public boolean previous() throws Exception {
        // Decrements only after the delegate moves back, and never below 0.
        return delegate.previous()
                && decrementCount();
    }

    @Override
    public boolean next() throws Exception {
        // At the limit, next returns false without calling the delegate; count still rises when
        // the delegate then reports no row.
        return incrementCount()
                && delegate.next();
    }

    @Override
    public boolean seek(int row) throws Exception {
        return seekTo(row)
                && delegate.seek(row);
    }

    @Override
    public void close() throws Exception {
        delegate.close();
    }

    @Override
    public ColumnInfo[] getColumns() throws Exception {
        return delegate.getColumns();
    }

    @Override
    public Object getValue(int column) throws Exception {
        return delegate.getValue(column);
    }

    @Override
    public Object getValueAt(int cursor, int column) throws Exception {
        return delegate.getValueAt(cursor, column);
    }

    @Override
    public int getRowCount() {
        return Math.min(delegate.getRowCount(), limit);
    }

    @Override
    public RowData getRow(int i) throws ProtocolException {
        // Rows at or past the limit are not part of this cursor.
        return i < limit ? delegate.getRow(i) : null;
    }

    @Override
    public boolean hasNext() throws ProtocolException {
        return count < limit && delegate.hasNext();
    }

    @Override
    public int getPosition() throws Exception {
        return delegate.getPosition();
    }

    @Override
    public void setListener(CursorListener listener) {
        delegate.setListener(listener);
    }
}
