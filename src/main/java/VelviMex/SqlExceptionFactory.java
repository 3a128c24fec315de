/*
 * Contract for turning an ErrorChainException into a java.sql.SQLException.
 */
package VelviMex;

import java.sql.SQLException;

public interface SqlExceptionFactory {

	SQLException toSqlException(ErrorChainException e);
}
