/*
 * Implements the JDBC Connection interface by forwarding each call to one physical connection and
 * reporting events to the pooled connection. Closing the wrapper does not call close on the
 * delegate; it only sets the closed flag and fires the closed event, after which checkOpen makes
 * most methods throw SQLException. Delegate failures take one of two paths: statement and call
 * factories, commit, both rollbacks, setSavepoint, setAutoCommit and setTransactionIsolation fire
 * the error event and rethrow, while the remaining forwarding methods only fire it. The schema,
 * network-timeout and abort methods call the delegate without any event.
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
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Wraps a physical connection and reports its closing (event 1) and any error raised by
 * the wrapped connection (event 2) to the pooled connection.
 */
public class ShopifyConnectionWrapper implements Connection {
	/**
	 * Every call is forwarded to this connection, which stays the same for the life of the
	 * wrapper; once the wrapper is closed, its calls throw instead.
	 */
	private Connection delegate;
	/**
	 * Must be non-null, since close and every catch block call it without a check. It gets
	 * CONNECTION_CLOSED with a null exception, or CONNECTION_ERROR with the exception the delegate
	 * threw.
	 */
	private ShopifyPooledConnection pool;
	/**
	 * Starts false and is set only by close, never cleared, so a closed wrapper cannot be
	 * reopened.
	 */
	private boolean closed;
	
	/**
	 * create a connection that wraps the real connection
	 * @param delegate - the real connection
	 * @param pool - the pooled connection that receives the events
	 */
	public ShopifyConnectionWrapper(final Connection delegate, ShopifyPooledConnection pool) {
		// Nothing is validated here; isClosed is the only method that tests delegate for null.
		this.delegate = delegate;
		this.pool = pool;
		this.closed = false;
	}

	/**
	 * Throws once this wrapper is closed, as the physical connection may now belong to another
	 * handle.
	 */
	private void checkOpen() throws SQLException {
		if (closed) {
			// 08003 is the standard SQLState for a connection that does not exist; both
			// setClientInfo overloads use the same state.
			throw new SQLException("The connection is closed.", "08003");
		}
	}

	@Override
	public void close() throws SQLException {
		// Closing again does nothing, so the close is reported once.
		if (closed) {
			return;
		}
		// The flag is set before the event fires, so a listener that calls back into this wrapper
		// already finds it closed.
		closed = true;
		// Null means the close carries no error; the delegate itself is left open.
		this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_CLOSED, null);
	}
	
	@Override
	public boolean isClosed() throws SQLException {
		// No checkOpen here, so it works after close. For example, an open wrapper over a delegate
		// that reports itself closed gives true. A failure in delegate.isClosed is not caught and
		// so is not reported to the pool.
		return closed ? true : (this.delegate == null || this.delegate.isClosed() ? true : false);
	}

	@Override
	public Statement createStatement() throws SQLException {
		checkOpen();
		// Failures are reported to the pool and rethrown here; methods that do not rethrow give
		// the caller null, false or 0 instead of an exception.
		try {
			return this.delegate.createStatement();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			// Rethrowing the caught Exception compiles under throws SQLException because the
			// compiler narrows e to what the try body can throw, SQLException or an unchecked
			// exception; the same holds in every rethrowing method.
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		checkOpen();
		try {
			// sql goes to the delegate unchanged; a failure to prepare it is both reported and
			// rethrown, like every statement factory.
			return this.delegate.prepareStatement(sql);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		checkOpen();
		try {
			return this.delegate.prepareCall(sql);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		checkOpen();
		try {
			return this.delegate.nativeSQL(sql);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		// A null result means the delegate failed; the exception went only to the pool, not to the
		// caller.
		return null;
	}

	/**
	 * This setter rethrows a failure; a setter that does not returns normally, so the caller
	 * cannot tell the setting was not applied.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		checkOpen();
		try {
			this.delegate.setAutoCommit(autoCommit);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		checkOpen();
		try {
			return this.delegate.getAutoCommit();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		// A failure gives false, the same as auto-commit being off, so the caller cannot tell the
		// two apart.
		return false;
	}
	
	@Override
	public void commit() throws SQLException {	
		checkOpen();
		// A failed commit is reported to the pool and then thrown to the caller.
		try {
			this.delegate.commit();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public void rollback() throws SQLException {
		checkOpen();
		try {
			// Rethrown like commit, so a failed rollback is never taken for a completed one.
			this.delegate.rollback();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		checkOpen();
		try {
			return this.delegate.getMetaData();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		// Returns null after a failure, so callers must test for null before using the metadata.
		return null;
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		checkOpen();
		try {
			this.delegate.setReadOnly(readOnly);
		} catch (Exception e) {
			// Only the pool sees this failure; setCatalog, setTypeMap, setHoldability,
			// clearWarnings and both setClientInfo overloads behave the same way.
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		checkOpen();
		try {
			return this.delegate.isReadOnly();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		return false;
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		checkOpen();
		try {
			this.delegate.setCatalog(catalog);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
	}

	@Override
	public String getCatalog() throws SQLException {
		checkOpen();
		try {
			// A delegate with no catalog may also return null, so that case and the failure case
			// below look the same.
			return this.delegate.getCatalog();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		return null;
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		checkOpen();
		try {
			this.delegate.setTransactionIsolation(level);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			// Rethrown, unlike setReadOnly, so a caller relying on a given isolation level learns
			// that it was not set.
			throw e;
		}
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		checkOpen();
		try {
			return this.delegate.getTransactionIsolation();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		// 0 equals Connection.TRANSACTION_NONE, so a failed call reads as a connection without
		// transactions.
		return 0;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		try {
			return this.delegate.getWarnings();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		// Null is also the normal result when there are no warnings, so a failure reads as an
		// empty warning chain.
		return null;
	}

	@Override
	public void clearWarnings() throws SQLException {
		checkOpen();
		try {
			this.delegate.clearWarnings();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		checkOpen();
		try {
			return this.delegate.createStatement(resultSetType, resultSetConcurrency);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		checkOpen();
		try {
			return this.delegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		checkOpen();
		try {
			return this.delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		checkOpen();
		try {
			// Null after a failure, so a caller that then adds entries to the map must check for
			// null first.
			return this.delegate.getTypeMap();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		return null;
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		checkOpen();
		try {
			this.delegate.setTypeMap(map);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		checkOpen();
		try {
			this.delegate.setHoldability(holdability);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
	}

	@Override
	public int getHoldability() throws SQLException {
		checkOpen();
		try {
			return this.delegate.getHoldability();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		// 0 matches neither ResultSet.HOLD_CURSORS_OVER_COMMIT (1) nor
		// ResultSet.CLOSE_CURSORS_AT_COMMIT (2), so a caller can detect the failure by that value.
		return 0;
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		checkOpen();
		try {
			return this.delegate.setSavepoint();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			// Rethrown, as a null savepoint would leave nothing to roll back to; both setSavepoint
			// overloads do this.
			throw e;
		}
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		checkOpen();
		try {
			return this.delegate.setSavepoint(name);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		checkOpen();
		try {
			this.delegate.rollback(savepoint);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			// Rethrown like rollback(), so a failed partial rollback reaches the caller.
			throw e;
		}
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		checkOpen();
		try {
			this.delegate.releaseSavepoint(savepoint);
		} catch (Exception e) {
			// Unlike rollback(Savepoint), a failed release is not rethrown: the caller returns
			// normally and only the pool learns of it.
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		checkOpen();
		try {
			return this.delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		checkOpen();
		try {
			return this.delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		checkOpen();
		try {
			return this.delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		checkOpen();
		try {
			return this.delegate.prepareStatement(sql, autoGeneratedKeys);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		checkOpen();
		try {
			return this.delegate.prepareStatement(sql, columnIndexes);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		checkOpen();
		try {
			return this.delegate.prepareStatement(sql, columnNames);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
			throw e;
		}
	}

	@Override
	public Clob createClob() throws SQLException {
		checkOpen();
		try {
			return this.delegate.createClob();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		// Each factory for Clob, Blob, NClob, SQLXML, Array and Struct returns null on failure
		// instead of rethrowing, unlike the statement factories.
		return null;
	}

	@Override
	public Blob createBlob() throws SQLException {
		checkOpen();
		try {
			return this.delegate.createBlob();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		return null;
	}

	@Override
	public NClob createNClob() throws SQLException {
		checkOpen();
		try {
			return this.delegate.createNClob();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		return null;
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		checkOpen();
		try {
			return this.delegate.createSQLXML();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		return null;
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		try {
			// Skips checkOpen so a closed wrapper gives false instead of throwing; the &&
			// short-circuits, so the delegate is not asked once closed. timeout is passed through
			// unchanged, in seconds.
			return !closed && this.delegate.isValid(timeout);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		return false;
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// The declared exception is thrown only for a closed wrapper; every failure of the
		// delegate is caught and handed to the pool.
		if (closed) {
			// The empty map reports no individual property as failed.
			throw new SQLClientInfoException("The connection is closed.", "08003", new HashMap<String, ClientInfoStatus>());
		}
		try {
			this.delegate.setClientInfo(name, value);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		// checkOpen cannot be used here because it throws a plain SQLException, which this
		// signature does not allow, so the closed check is written out instead.
		if (closed) {
			throw new SQLClientInfoException("The connection is closed.", "08003", new HashMap<String, ClientInfoStatus>());
		}
		try {
			this.delegate.setClientInfo(properties);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		checkOpen();
		try {
			return this.delegate.getClientInfo(name);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		// Null is also the usual result for a property that was never set, so a failure looks like
		// an absent value.
		return null;
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		checkOpen();
		try {
			return this.delegate.getClientInfo();
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		return null;
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		checkOpen();
		try {
			return this.delegate.createArrayOf(typeName, elements);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		return null;
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		checkOpen();
		try {
			return this.delegate.createStruct(typeName, attributes);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		return null;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		checkOpen();
		try {
			// Only the delegate is asked, so unwrapping to this wrapper's own class works only if
			// the delegate can supply it; a failure gives null.
			return this.delegate.unwrap(iface);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		return null;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// No checkOpen, so it still answers after close; it reports only on the delegate, never on
		// this wrapper's own class.
		try {
			return this.delegate.isWrapperFor(iface);
		} catch (Exception e) {
			this.pool.fireConnectionEvent(ShopifyPooledConnection.CONNECTION_ERROR, e);
		}
		return false;
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		checkOpen();
		// A failure passes straight to the caller, so setSchema and getSchema behave like the
		// delegate apart from the closed check.
		this.delegate.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		checkOpen();
		return this.delegate.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		// Aborting a closed wrapper does nothing; otherwise it acts on the delegate directly,
		// without marking this wrapper closed or firing an event.
		if (closed) {
			return;
		}
		this.delegate.abort(executor);	
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		checkOpen();
		// milliseconds is passed unchanged; under JDBC, 0 means no limit and a negative value
		// makes the delegate throw.
		this.delegate.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		checkOpen();
		return this.delegate.getNetworkTimeout();
	}
}
