package VelviMex;

/**
 * Creates the settings of a connection from a profile name and a connection string.
 */
public class ConnectionSettingsFactory
{
  private static final ConnectionSettingsFactory instance = new ConnectionSettingsFactory();

  public static ConnectionSettingsFactory getInstance()
  {
    return instance;
  }

  /**
   * Each call builds a new ConnectionSettings; the shared instance holds no per-connection state.
   */
  public Object create(String profileName, String connectionString) throws Exception
  {
    return new ConnectionSettings(profileName, connectionString);
  }
}
