package VelviMex;

/**
 * Provider connection opened by DriverConnectionFactory from a driver name and a connection string;
 * it carries the settings parsed from that string.
 */
public class DriverConnection implements ConnectionHandle
{
  private final ConnectionSettings settings;

  /**
   * @param settings the settings parsed from connectionString
   */
  public DriverConnection(ConnectionSettings settings, String driverName, String connectionString)
  {
    // Only the parsed settings are kept; the driver name and connection string are not stored.
    this.settings = settings;
  }

  @Override
  public Object getDataConnection()
  {
    // The data connection handed out is the settings object itself.
    return settings;
  }
}
