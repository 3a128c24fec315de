package VelviMex;

/**
 * A driver factory for a JDBC driver, named by its class.
 */
abstract class JdbcDriverFactory extends DriverFactory
{
  /**
   * Class name of the JDBC driver this factory is for.
   */
  public abstract String getDriverClassName();
}
