package VelviMex;

import java.util.Hashtable;

/**
 * Objects a read keeps between its page requests (the bulk row iterator under "ITERATOR"); see
 * {@link Names#getCache(ExecutionContext)}.
 */
public class ContextCache
{
	/**
	 * Hashtable refuses nulls, so put with a null key or value throws instead of removing.
	 */
	private final Hashtable<String, Object> entries = new Hashtable<String, Object>();

	/** The object kept under the key, or null. */
	public Object get(String key)
	{
		return entries.get(key);
	}

	public void put(String key, Object value)
	{
		entries.put(key, value);
	}

	public void remove(String key)
	{
		entries.remove(key);
	}
}
