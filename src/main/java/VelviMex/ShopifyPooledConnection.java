package VelviMex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Physical driver connection kept by a connection pool. It hands out ShopifyConnectionWrapper
 * handles; closing a handle reports connectionClosed to the listeners and leaves the physical
 * connection open for the next handle, and an error raised through a handle reports
 * connectionErrorOccurred.
 */
public class ShopifyPooledConnection implements PooledConnection
{
  public static final int CONNECTION_CLOSED = 1;
  public static final int CONNECTION_ERROR = 2;

  /**
   * One physical connection, shared by every handle this object gives out.
   */
  private final Connection physical;
  private final Vector<ConnectionEventListener> listeners = new Vector<ConnectionEventListener>();
  private final Vector<StatementEventListener> statementListeners = new Vector<StatementEventListener>();

  public ShopifyPooledConnection(Connection physical)
  {
    this.physical = physical;
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    // 08003 means the connection does not exist. No handle is given out once the physical
    // connection is closed.
    if (physical.isClosed())
      throw new SQLException("The pooled connection is closed.", "08003");
    // Each call makes a new handle over the same physical connection.
    return new ShopifyConnectionWrapper(physical, this);
  }

  /**
   * Closes the physical connection.
   */
  @Override
  public void close() throws SQLException
  {
    // No connectionClosed event is sent here. That event comes only from closing a handle.
    physical.close();
  }

  @Override
  public void addConnectionEventListener(ConnectionEventListener listener)
  {
    listeners.add(listener);
  }

  @Override
  public void removeConnectionEventListener(ConnectionEventListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * Statements are not pooled, so statement listeners are kept but never called.
   */
  @Override
  public void addStatementEventListener(StatementEventListener listener)
  {
    statementListeners.add(listener);
  }

  @Override
  public void removeStatementEventListener(StatementEventListener listener)
  {
    statementListeners.remove(listener);
  }

  /**
   * Reports CONNECTION_CLOSED (1) or CONNECTION_ERROR (2, with its cause) to every listener.
   */
  public void fireConnectionEvent(int type, Exception cause)
  {
    // ConnectionEvent takes only an SQLException, so any other cause is wrapped with its message.
    // A null cause stays null.
    SQLException sqlCause = (cause == null || cause instanceof SQLException) ? (SQLException)cause : new SQLException(cause.getMessage(), cause);
    ConnectionEvent event = new ConnectionEvent(this, sqlCause);
    // Listeners are called on a copy, so a listener may add or remove listeners inside its
    // callback.
    for (ConnectionEventListener listener : listeners.toArray(new ConnectionEventListener[0]))
    {
      // A type other than 1 or 2 notifies no one.
      if (type == CONNECTION_CLOSED)
        listener.connectionClosed(event);
      else if (type == CONNECTION_ERROR)
        listener.connectionErrorOccurred(event);
    }
  }
}
