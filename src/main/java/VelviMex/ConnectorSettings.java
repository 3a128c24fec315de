package VelviMex;

import java.util.Hashtable;

/**
 * The engine settings a connector registers for one API version (see {@link SettingKey}).
 */
public class ConnectorSettings
{
	private final Hashtable<SettingKey, Object> values = new Hashtable<SettingKey, Object>();

	public void set(SettingKey key, Object value)
	{
		// Hashtable refuses nulls: a null key or value throws NullPointerException and cannot
		// clear an entry.
		values.put(key, value);
	}

	/** The value set for the key, or null. */
	public Object get(SettingKey key)
	{
		return values.get(key);
	}
}
