package VelviMex;

import java.sql.SQLException;

/**
 * A concrete SQL-layer exception: its message, SQL state and error code become a JDBC
 * {@link SQLException} with this exception as cause.
 */
public class DetailedException extends BaseSqlException {
  public DetailedException() {
  }

  @Override
  public SQLException toSqlException() {
    // This exception becomes the cause, so its stack trace stays with the SQLException.
    return new SQLException(getMessage(), sqlState, errorCode, this);
  }
}
