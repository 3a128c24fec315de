package VelviMex;

/**
 * Wraps another cursor and passes each movement, value, column, row-count, close and callback call
 * through to it, but reports a fixed position of its own. When no delegate is set, each method
 * returns an empty result instead: false for movement, null for values, no columns and a row count
 * of zero. In that case close and setCallback do nothing.
 */
public class ForwardingCursor implements ExecutionOptions
{
    private int position = -1;
    private ExecutionOptions delegate = null;

    public ForwardingCursor(int position, ExecutionOptions forwardTo) {
        this.position = position;
        this.delegate = forwardTo;
    }

    @Override
    public boolean next() throws Exception {
        if (delegate == null)
            return false;
        else
            return delegate.next();
    }

    @Override
    public boolean previous() throws Exception {
        if (delegate == null)
            return false;
        else
            return delegate.previous();
    }

    @Override
    public boolean skip(int lcount) throws Exception {
        if (delegate == null)
            return false;
        else
            return delegate.skip(lcount);
    }

    @Override
    public void close() throws Exception {
        if (delegate != null)
            delegate.close();
    }

    @Override
    public ColumnDefinition2[] getColumns() throws Exception {
        // Returns a new empty array rather than null, so callers can loop over the columns without
        // a null check.
        if (delegate == null)
            return new ColumnDefinition2[0];
        else
            return delegate.getColumns();
    }

    @Override
    public Object getValue(int index) throws Exception {
        if (delegate == null)
            return null;
        else
            return delegate.getValue(index);
    }

    @Override
    public Object getCursorValue(int cursorID, int index) throws Exception {
        if (delegate == null)
            return null;
        else
            return delegate.getCursorValue(cursorID, index);
    }

    @Override
    public int getRowCount() {
        if (delegate == null)
            return 0;
        else
            return delegate.getRowCount();
    }

    /**
     * This is never forwarded: it returns the value given to the constructor, which does not
     * change as next, previous or skip move the delegate.
     */
    @Override
    public int getPosition() throws Exception {
        return position;
    }

    @Override
    public void setCallback(CursorCallback callback) {
        if (delegate != null)
            delegate.setCallback( callback );
    }
}
