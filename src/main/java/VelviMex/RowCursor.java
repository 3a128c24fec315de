package VelviMex;

public interface RowCursor
{
    /**
     * Fetches a row by the given int argument.
     */
    RowData getRow(final int p0) throws ProtocolException;
    
    boolean hasNext() throws ProtocolException;
    
    void close() throws ProtocolException;
}
