package VelviMex;

import java.io.InputStream;

/**
 * Opens an input stream for the given connection, column and values.
 */
public interface StreamSource {
    /**
     * A failure to open is raised as an exception.
     */
    public InputStream openStream( DataConnection connection, ColumnDefinition2 column, ValueMap values) throws Exception;
}
