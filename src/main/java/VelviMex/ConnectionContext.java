/*
 * Declares what a connection hands to the code that plans and runs statements: its collaborating
 * components, reader and writer factories, lock, and open, closed and read-only state. It also
 * offers a property table, listener registration, keyed entries, timeouts, iterators and metadata.
 * How each call behaves is left to implementations.
 */
package VelviMex;

import java.util.Hashtable;

public interface ConnectionContext {

    RewriteContext getAuthenticator();

    QueryExecutionContext getConnector();

    BatchInfo getPolicy();

    int getTimeout();

    QueryAnalyzer getSchema();

    Catalog getCatalog();

    Resource openResource(String name) throws Exception;

    QuerySpec getOptions();

    Encoder getEncoder();

    Dialect getDialect();

    DataReader createReader(boolean shared);

    DataWriter createWriter(boolean shared);

    /**
     * isOpen and isClosed are declared separately, so an implementation reports each on its own.
     */
    boolean isOpen();

    ConnectionLock getLock();

    boolean isClosed();

    boolean isReadOnly();

    void setAutoCommit(boolean autoCommit);

    Hashtable<String, Object>  getProperties();

    void registerListener(String name, Listener listener, ValueSource source);

    boolean hasEntry(String key) throws Exception;

    void removeEntry(String key) throws Exception;

    boolean isRegistered(String name);

    int readCount(int index) throws Exception;

    void flush();

    void setTimeout(int timeout);

    boolean matchesKeys(KeyColumn first, KeyColumn second);

    ResultIterator<Row,RowInfo> openIterator(int index, FetchOptions options) throws Exception;

    Metadata getMetadata() throws Exception;

    /**
     * The statement being planned on the connection (see PlanContext).
     */
    DmlStatement getStatement();
}
