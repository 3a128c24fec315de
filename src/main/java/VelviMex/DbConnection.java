package VelviMex;

/**
 * Connection to a data source: metadata lookups, statement execution
 * and transaction control.
 */
public interface DbConnection
{
    /**
     * Creates a connection object that can be used for an independent concurrent operation.
     */
    public DbConnection duplicate() throws Exception;

    /**
     * Tests the connection.
     */
    public boolean isAlive() throws Exception;

    /**
     * Returns the tables of the current connection.
     */
    public TableInfo[] listTables() throws Exception;

    /**
     * Returns the available catalogs.
     * @param where LIKE spec for catalog name
     */
    public CatalogInfo[] getCatalogs(String where) throws Exception;

    /**
     * Returns the available tables.
     */
    public SelectFields[] findTables(String fromCatalog, String where, String name, String[] getTableTypes) throws Exception;

    /**
     * Returns the columns of the matching tables.
     */
    public ColumnDefinition2[] getColumns(String fromCatalog, String schema, String tableNamePattern, String columnNamePattern) throws Exception;

    /**
     * Returns the stored procedures.
     */
    public ProcedureInfo[] getProcedures(String fromCatalog, String schemaPattern, String procedureNamePattern) throws Exception;

    /**
     * Returns the procedure arguments.
     */
    public ProcedureColumnInfo[] getProcedureColumns(String fromCatalog, String procedureNamePattern, String columnNamePattern, int context) throws Exception;

    /**
     * Returns the available schemas.
     */
    public SchemaInfo[] getSchemas(String fromCatalog, String pattern, String tableNamePattern) throws Exception;

    /**
     * Returns the primary keys of a table.
     */
    public KeyInfo[] getPrimaryKeys(String fromCatalog, String schema, String table) throws Exception;

    /**
     * Returns the key descriptors of a table.
     */
    public ArgumentDescriptor[] getKeyDescriptors(String fromCatalog, String schema, String table) throws Exception;

    /**
     * Returns the foreign keys of a table.
     */
    public KeyInfo[] getForeignKeys(String fromCatalog, String foreignSchema, String foreignTable) throws Exception;

    /**
     * Returns the unique field descriptors of a table.
     */
    public ArgumentDescriptor[] getUniqueDescriptors(String fromCatalog, String schema, String uniqueTable) throws Exception;

    /**
     * Prepares a statement.
     * @param request the statement request
     */
    public QueryContext3 prepare(StatementRequest request) throws Exception;

    /**
     * Executes a prepared statement.
     * @param editContext the context to use
     */
    public ExecutionResult execute(QueryContext3 editContext) throws Exception;

    /**
     * Executes the current statement in batches.
     * @param context        the context to use
     * @param batchInfo      the batch to use
     * @param maxBatchSize   the batch size to use
     */
    public ExecutionOptions executeBatch(QueryContext3 context, BatchInfo batchInfo, int maxBatchSize) throws Exception;

    public void cancel() throws Exception;

    public void commit() throws Exception;

    public void rollback() throws Exception;

    public void beginTransaction() throws Exception;

    /**
     * Turns on or off the auto-commit mode.
     * @param autoCommit whether to commit automatically
     */
    public void setAutoCommit(boolean autoCommit) throws Exception;

    public void rollbackToSavepoint() throws Exception;

    public void lock() throws Exception;

    public void unlock() throws Exception;

    public void restoreState(int needsBuffer) throws Exception;

    public void saveState(QueryContext3 context) throws Exception;
}
