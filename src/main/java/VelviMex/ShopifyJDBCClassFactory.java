package VelviMex;

import java.sql.DatabaseMetaData;

/**
 * The driver's JDBC objects. Prepared and callable statements carry the flag that refuses them
 * while the connection holds a licence error; plain statements do not.
 */
public class ShopifyJDBCClassFactory implements ClassFactory
{
  @Override
  public ShopifyStatement createStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
  {
    // Flags 0: plain statements still run while the connection holds a licence error.
    return new ShopifyStatement(connection, 0, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public ShopifyPreparedStatement createPreparedStatement(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
  {
    // Callable statements come from this same method, so they carry the flag too.
    return new ShopifyPreparedStatement(connection, sql, ShopifyStatement.BLOCKED_WITHOUT_LICENSE, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  @Override
  public DatabaseMetaData createMetaData(BaseConnection connection)
  {
    return new ShopifyDatabaseMetaData(connection);
  }
}
