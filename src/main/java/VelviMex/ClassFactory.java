package VelviMex;

import java.sql.DatabaseMetaData;

/**
 * Creates the JDBC objects a BaseConnection hands out: statements and its metadata.
 */
public interface ClassFactory
{
  /**
   * Takes the JDBC result set type, concurrency and holdability constants for the statement it
   * builds.
   */
  public ShopifyStatement createStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability);

  /**
   * Creates the statement behind prepareStatement and prepareCall.
   */
  public ShopifyPreparedStatement createPreparedStatement(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability);

  public DatabaseMetaData createMetaData(BaseConnection connection);
}
