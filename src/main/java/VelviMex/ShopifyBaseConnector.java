package VelviMex;

import java.util.Hashtable;
import java.util.Map;

/**
 * Base of a Shopify connector: it registers the API versions it serves, each with its own
 * engine settings, and picks the one the connection's "schema" property names.
 */
public abstract class ShopifyBaseConnector
{
	private final Hashtable<String, ConnectorSettings> versions = new Hashtable<String, ConnectorSettings>();
	private final Hashtable<String, Object> properties = new Hashtable<String, Object>();

	/** Registers every version the connector serves (through addVersion). */
	public abstract void registerVersions();

	/** The version the connection asks for (e.g. "graphql-2026-01"). */
	protected abstract String getSchemaName();

	protected void addVersion(String name, ConnectorSettings settings)
	{
		versions.put(name.toLowerCase(), settings);
	}

	/** The connection properties, keyed by lowercased name. */
	protected Map<String, Object> getProperties()
	{
		return properties;
	}

	/**
	 * Opens the connector for the connection properties: registers the versions and returns the
	 * settings of the version the schema names, or null when no such version is registered.
	 */
	public ConnectorSettings open(Map<String, String> connectionProperties)
	{
		for (Map.Entry<String, String> e : connectionProperties.entrySet())
			properties.put(e.getKey().toLowerCase(), e.getValue());
		if (versions.isEmpty())
			registerVersions();
		String schema = getSchemaName();
		return schema == null ? null : versions.get(schema.toLowerCase());
	}
}
