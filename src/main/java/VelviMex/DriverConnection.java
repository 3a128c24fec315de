package VelviMex;

/**
 * Provider connection opened through a JDBC driver name and a connection string, with the settings
 * that were parsed from that string.
 */
public class DriverConnection implements ConnectionHandle
{
  private final ConnectionSettings settings;
  private final String driverName;
  private final String connectionString;

  public DriverConnection(ConnectionSettings settings, String driverName, String connectionString)
  {
    this.settings = settings;
    this.driverName = driverName;
    this.connectionString = connectionString;
  }

  @Override
  public Object getDataConnection()
  {
    return settings;
  }
}
