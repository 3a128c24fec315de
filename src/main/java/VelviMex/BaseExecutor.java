package VelviMex;

/**
 * Runs a prepared statement of a connection: the statement of the context is handed to the data
 * connection that executes it. Subclasses run a statement in parts around this.
 */
public abstract class BaseExecutor
{
  protected final Connection2 connection;
  protected final DbConnection dbConnection;

  public BaseExecutor(Connection2 connection, DbConnection dbConnection)
  {
    this.connection = connection;
    this.dbConnection = dbConnection;
  }

  /** Runs the statement of the context once; its result rows (or affected-row count). */
  public ExecutionOptions execute(QueryContext3 context, BatchInfo batch, int queryTimeout) throws Exception
  {
    // The whole context goes to the data connection in one call. The timeout is passed on
    // unchanged.
    return dbConnection.executeBatch(context, batch, queryTimeout);
  }
}
