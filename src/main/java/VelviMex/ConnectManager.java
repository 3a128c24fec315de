package VelviMex;

/**
 * Opens connection settings from a connection string (the factory under the name the Shopify
 * helpers use).
 */
public class ConnectManager extends ConnectionSettingsFactory
{
	/**
	 * One shared instance, created when the class loads.
	 */
	private static final ConnectManager instance = new ConnectManager();

	public static ConnectManager getInstance()
	{
		return instance;
	}

	/** New settings for the connection string (a ConnectionSettings). */
	public Object connect(String profileName, String connectionString) throws Exception
	{
		return create(profileName, connectionString);
	}
}
