/*
 * Serves as the JDBC connection of the driver, keeping its session state (auto-commit, read-only,
 * catalog, schema, isolation, holdability, warnings, client info and network timeout) in fields.
 * Every statement and metadata object comes from the subclass's class factory, with the result set
 * type and concurrency forced to forward-only and read-only. Statements are held weakly so that
 * close can close whatever is still open. The constructor links the settings back to this
 * connection and gives them a table session over this connection's temporary tables. Most methods
 * first call checkOpen, so after close they throw with SQLState 08003.
 */
package VelviMex;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * JDBC connection of the driver over the settings parsed from the URL. Statements and metadata are
 * made by the class factory of the subclass. There are no transactions: each statement is sent as
 * it runs, so commit has nothing to send and rollback can't undo anything.
 */
public abstract class BaseConnection implements Connection
{
  /**
   * Shared both ways with the connection: the constructor stores itself and a table session into
   * them, and close closes them.
   */
  protected ConnectionSettings settings;
  /**
   * A failed licence check, kept to be raised when a statement that needs the licence is made.
   */
  protected RuntimeException connectionError;
  /**
   * The temporary tables (#name) of this connection, filled by INSERT and read by SELECT.
   */
  final TemporaryTables temporaryTables = new TemporaryTables();
  /**
   * Used only by nativeSQL to turn JDBC escape syntax into plain SQL.
   */
  private final EngineWrapper escapes = new EngineWrapper();

  /**
   * Set only at the end of a close that succeeds. checkOpen, isClosed and isValid read it.
   */
  private boolean closed;
  /**
   * Stored only. It decides whether commit and rollback throw the auto-commit error.
   */
  private boolean autoCommit = true;
  private boolean readOnly;
  private String catalog;
  private String schema;
  private int transactionIsolation = TRANSACTION_NONE;
  /**
   * The holdability given to statements by the overloads that take none. Only setHoldability
   * changes it.
   */
  private int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
  private int networkTimeout;
  /**
   * The head of the warning chain. Later warnings hang off it until clearWarnings sets it back to
   * null.
   */
  private SQLWarning warnings;
  private Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();
  private final Properties clientInfo = new Properties();
  /**
   * Uses weak keys, so a statement the caller drops without closing can still be collected. The
   * set is synchronized, which means iterating it needs its lock (see close).
   */
  private final Set<Statement> statements = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Statement, Boolean>()));

  /**
   * The settings must not be null, because they are written to before anything else. readOnly
   * starts from the Readonly setting, which defaults to false.
   */
  public BaseConnection(ConnectionSettings settings)
  {
    this.settings = settings;
    settings.connection = this;
    settings.session = new TableSession(temporaryTables);
    this.readOnly = settings.getBoolean("Readonly", false);
    settings.log(1, LogCategory.CONNECTION, "Connection opened: ShopURL={0}, Schema={1}", settings.getProperty("ShopURL"), settings.getVersion());
  }

  /**
   * Called again for every statement and for each getMetaData, so the subclass decides whether to
   * cache a factory.
   */
  public abstract ClassFactory getClassFactory();

  /**
   * SQLState 08003 means the connection does not exist. Every method that checks uses this one
   * message.
   */
  private void checkOpen() throws SQLException
  {
    if (closed)
      throw new SQLException("The connection is closed.", "08003");
  }

  /**
   * The first warning becomes the head, and each later one is chained after it. 01000 is the
   * general warning state.
   */
  private void addWarning(String message)
  {
    SQLWarning warning = new SQLWarning(message, "01000");
    if (warnings == null)
      warnings = warning;
    else
      warnings.setNextWarning(warning);
  }

  /**
   * Result sets are read forward once and are read-only: another kind is given as that kind, with
   * a warning.
   */
  private int resultSetType(int resultSetType)
  {
    // For example, TYPE_SCROLL_INSENSITIVE adds a warning and TYPE_FORWARD_ONLY is returned. A
    // forward-only request adds nothing.
    if (resultSetType != ResultSet.TYPE_FORWARD_ONLY)
      addWarning("Scrollable result sets are not supported; the result set is forward-only.");
    return ResultSet.TYPE_FORWARD_ONLY;
  }

  private int resultSetConcurrency(int resultSetConcurrency)
  {
    if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)
      addWarning("Updatable result sets are not supported; the result set is read-only.");
    return ResultSet.CONCUR_READ_ONLY;
  }

  /**
   * The public methods call these directly, so a subclass that overrides one of them is entered
   * once per call.
   */
  private ShopifyStatement newStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
  {
    checkOpen();
    // Type and concurrency are coerced first, which may add warnings. Holdability is passed
    // through unchanged and is not checked here.
    ShopifyStatement statement = getClassFactory().createStatement(this, resultSetType(resultSetType), resultSetConcurrency(resultSetConcurrency), resultSetHoldability);
    // Registered so that close can close it if the caller has not.
    statements.add(statement);
    return statement;
  }

  private ShopifyPreparedStatement newPreparedStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
  {
    checkOpen();
    ShopifyPreparedStatement statement = getClassFactory().createPreparedStatement(this, sql, resultSetType(resultSetType), resultSetConcurrency(resultSetConcurrency), resultSetHoldability);
    statements.add(statement);
    return statement;
  }

  /** Runs a request's query on this connection, reading at most its row count; tells whether the run completed. */
  public ExecutionResult execute(QueryRequest request)
  {
    // Try-with-resources closes the statement on success and on failure alike.
    try (Statement statement = createStatement())
    {
      statement.setMaxRows(request.getMaxRows());
      // Only whether the query runs matters: its result set is closed at once. The query text is
      // the block's string form.
      statement.executeQuery(request.getStatement().getBlock().toString()).close();
      return new ExecutionResult(ResultStatus.Complete);
    }
    catch (SQLException e)
    {
      // Any SQLException, including one from a closed connection at createStatement, is logged at
      // level 2 and reported as Failed instead of being thrown.
      settings.log(2, LogCategory.ERRORS, "{0}", e.getMessage());
      return new ExecutionResult(ResultStatus.Failed);
    }
  }

  @Override
  public Statement createStatement() throws SQLException
  {
    return newStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
  {
    return newStatement(resultSetType, resultSetConcurrency, holdability);
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
  {
    return newStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    return newPreparedStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
  }

  /**
   * No keys are reported back (getGeneratedKeys is empty), so the key arguments change nothing.
   */
  @Override
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
  {
    return newPreparedStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
  {
    return newPreparedStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
  {
    return newPreparedStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    return newPreparedStatement(sql, resultSetType, resultSetConcurrency, holdability);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
  {
    return newPreparedStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException
  {
    // The prepared statement serves as the CallableStatement too, so calls are prepared exactly
    // like plain SQL.
    return newPreparedStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    return newPreparedStatement(sql, resultSetType, resultSetConcurrency, holdability);
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
  {
    return newPreparedStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public String nativeSQL(String sql) throws SQLException
  {
    checkOpen();
    try
    {
      // the JDBC escapes ({fn ...}, {d ...}, {ts ...}, {limit n}, ...) as plain SQL
      return escapes.convert(sql);
    }
    catch (WrappedRuntimeException e)
    {
      // A conversion error is raised as SQLState 42000 (syntax error), keeping the original cause.
      throw new java.sql.SQLSyntaxErrorException(e.getMessage(), "42000", e.getCause());
    }
  }

  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    checkOpen();
    // Nothing is sent when the mode changes, since there is no pending work to commit.
    this.autoCommit = autoCommit;
  }

  @Override
  public boolean getAutoCommit() throws SQLException
  {
    checkOpen();
    return autoCommit;
  }

  @Override
  public void commit() throws SQLException
  {
    checkOpen();
    // In manual mode commit returns having done nothing. Only auto-commit mode throws 25000
    // (invalid transaction state).
    if (autoCommit)
      throw new SQLException("Commit is not allowed in auto-commit mode.", "25000");
  }

  @Override
  public void rollback() throws SQLException
  {
    checkOpen();
    if (autoCommit)
      throw new SQLException("Rollback is not allowed in auto-commit mode.", "25000");
    // With auto-commit off, rollback always throws 0A000, because statements already sent cannot
    // be undone.
    throw new SQLFeatureNotSupportedException("Rollback is not supported: each statement is sent to Shopify as it runs.", "0A000");
  }

  @Override
  public void close() throws SQLException
  {
    // A second close returns at once, which also covers abort after close.
    if (closed)
      return;
    Statement[] open;
    // The set's contents are copied under its lock, so the statements are then closed outside it.
    synchronized (statements)
    {
      open = statements.toArray(new Statement[0]);
    }
    // If a statement's close throws, the exception leaves here before the settings are closed and
    // closed stays false, so close can be tried again.
    for (Statement statement : open)
      statement.close();
    statements.clear();
    // The settings are closed before the flag is set and before the closing message is logged
    // through them.
    settings.close();
    closed = true;
    settings.log(1, LogCategory.CONNECTION, "Connection closed.");
  }

  @Override
  public void abort(Executor executor) throws SQLException
  {
    // A null executor gives HY009. Otherwise the executor is not used and close runs on the
    // calling thread.
    if (executor == null)
      throw new SQLException("The executor can't be null.", "HY009");
    close();
  }

  @Override
  public boolean isClosed() throws SQLException
  {
    return closed;
  }

  @Override
  public boolean isValid(int timeout) throws SQLException
  {
    if (timeout < 0)
      throw new SQLException("The timeout can't be negative.", "HY024");
    // Nothing is sent to the server: the answer is only whether close has run. The timeout is
    // checked for its sign only.
    return !closed;
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException
  {
    checkOpen();
    return getClassFactory().createMetaData(this);
  }

  /**
   * For example, with Readonly=true in the settings, setReadOnly(false) still leaves readOnly
   * true. With Readonly false, the argument is stored as given.
   */
  @Override
  public void setReadOnly(boolean readOnly) throws SQLException
  {
    checkOpen();
    // a client's setReadOnly(false) (sqlline's on connect) does not lift Readonly=true
    this.readOnly = readOnly || settings.getBoolean("Readonly", false);
  }

  @Override
  public boolean isReadOnly() throws SQLException
  {
    checkOpen();
    return readOnly;
  }

  @Override
  public void setCatalog(String catalog) throws SQLException
  {
    checkOpen();
    this.catalog = catalog;
  }

  @Override
  public String getCatalog() throws SQLException
  {
    checkOpen();
    return catalog;
  }

  @Override
  public void setSchema(String schema) throws SQLException
  {
    checkOpen();
    this.schema = schema;
  }

  @Override
  public String getSchema() throws SQLException
  {
    checkOpen();
    return schema;
  }

  /**
   * The level is kept for getTransactionIsolation; with no transactions every level reads alike.
   */
  @Override
  public void setTransactionIsolation(int level) throws SQLException
  {
    checkOpen();
    // Only the five JDBC constants 0, 1, 2, 4 and 8 pass. For example, level 3 throws HY024.
    if (level != TRANSACTION_NONE && level != TRANSACTION_READ_UNCOMMITTED && level != TRANSACTION_READ_COMMITTED
        && level != TRANSACTION_REPEATABLE_READ && level != TRANSACTION_SERIALIZABLE)
      throw new SQLException("Unknown transaction isolation level " + level + ".", "HY024");
    transactionIsolation = level;
  }

  @Override
  public int getTransactionIsolation() throws SQLException
  {
    checkOpen();
    return transactionIsolation;
  }

  @Override
  public SQLWarning getWarnings() throws SQLException
  {
    checkOpen();
    // Includes the warnings added when statements asked for scrollable or updatable result sets.
    return warnings;
  }

  @Override
  public void clearWarnings() throws SQLException
  {
    checkOpen();
    warnings = null;
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException
  {
    checkOpen();
    // Returns the stored map itself, so a caller's changes to it are seen by later calls.
    return typeMap;
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException
  {
    checkOpen();
    // Any map, null included, replaces the stored one without checks.
    typeMap = map;
  }

  @Override
  public void setHoldability(int holdability) throws SQLException
  {
    checkOpen();
    // Only HOLD_CURSORS_OVER_COMMIT and CLOSE_CURSORS_AT_COMMIT are accepted. The value is only
    // passed on to new statements.
    if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT && holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT)
      throw new SQLException("Unknown holdability " + holdability + ".", "HY024");
    this.holdability = holdability;
  }

  @Override
  public int getHoldability() throws SQLException
  {
    checkOpen();
    return holdability;
  }

  @Override
  public Savepoint setSavepoint() throws SQLException
  {
    // All four savepoint methods throw 0A000 without checking whether the connection is open.
    throw new SQLFeatureNotSupportedException("Savepoints are not supported.", "0A000");
  }

  @Override
  public Savepoint setSavepoint(String name) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("Savepoints are not supported.", "0A000");
  }

  @Override
  public void rollback(Savepoint savepoint) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("Savepoints are not supported.", "0A000");
  }

  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("Savepoints are not supported.", "0A000");
  }

  @Override
  public Clob createClob() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("CLOB values are not supported.", "0A000");
  }

  @Override
  public Blob createBlob() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("BLOB values are not supported.", "0A000");
  }

  @Override
  public NClob createNClob() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("NCLOB values are not supported.", "0A000");
  }

  @Override
  public SQLXML createSQLXML() throws SQLException
  {
    throw new SQLFeatureNotSupportedException("SQLXML values are not supported.", "0A000");
  }

  @Override
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("ARRAY values are not supported.", "0A000");
  }

  @Override
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException
  {
    throw new SQLFeatureNotSupportedException("STRUCT values are not supported.", "0A000");
  }

  @Override
  public void setClientInfo(String name, String value) throws SQLClientInfoException
  {
    // This method may throw only SQLClientInfoException, so the closed case builds one mapping the
    // name to REASON_UNKNOWN.
    if (closed)
    {
      Map<String, ClientInfoStatus> failed = new HashMap<String, ClientInfoStatus>();
      failed.put(name, ClientInfoStatus.REASON_UNKNOWN);
      throw new SQLClientInfoException("The connection is closed.", "08003", failed);
    }
    // A null value removes the name rather than storing null, which Properties would reject.
    if (value == null)
      clientInfo.remove(name);
    else
      clientInfo.setProperty(name, value);
  }

  @Override
  public void setClientInfo(Properties properties) throws SQLClientInfoException
  {
    // Each name goes through the single-name setter, so a closed connection throws at the first
    // name.
    for (String name : properties.stringPropertyNames())
      setClientInfo(name, properties.getProperty(name));
  }

  @Override
  public String getClientInfo(String name) throws SQLException
  {
    checkOpen();
    return clientInfo.getProperty(name);
  }

  @Override
  public Properties getClientInfo() throws SQLException
  {
    checkOpen();
    // A copy, so a caller's changes do not reach this connection's client info.
    Properties copy = new Properties();
    copy.putAll(clientInfo);
    return copy;
  }

  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
  {
    checkOpen();
    // A negative value gives HY024. The executor is ignored, and the value is only stored for
    // getNetworkTimeout.
    if (milliseconds < 0)
      throw new SQLException("The timeout can't be negative.", "HY024");
    networkTimeout = milliseconds;
  }

  @Override
  public int getNetworkTimeout() throws SQLException
  {
    checkOpen();
    return networkTimeout;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // Only this connection can be unwrapped. For example, unwrap(Connection.class) returns this,
    // and any interface it does not implement gives HY000.
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLException("Not a wrapper for " + iface.getName() + ".", "HY000");
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return iface.isInstance(this);
  }
}
