package VelviMex;

import java.util.Hashtable;

/**
 * State shared along one execution chain (BulkExecutionStrategy, BulkCUDContext,
 * RetryAttemptCount, HalveSliceSize, ForceClientSideCount, ...), keyed by name.
 */
public class ChainContext extends Hashtable<String, Object>
{
	/**
	 * get, getValue, getProperty and getAttribute all read the same entry. An absent key gives
	 * null, and Hashtable throws on a null key.
	 */
	public Object get(String key)
	{
		return super.get(key);
	}

	public Object getValue(String key)
	{
		return super.get(key);
	}

	public Object getProperty(String key)
	{
		return super.get(key);
	}

	public Object getAttribute(String key)
	{
		return super.get(key);
	}

	public boolean containsKey(String key)
	{
		return super.containsKey(key);
	}

	/** The shared map itself. */
	public ChainContext getProperties()
	{
		// Returns this context itself, so changes through it change the shared state.
		return this;
	}
}
