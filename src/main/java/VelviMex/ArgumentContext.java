package VelviMex;

/**
 * Metadata that carries schema properties ("other:..." keys): a column or a procedure argument.
 */
interface ArgumentContext
{
	/** The property, or null when it is not set. */
	String getProperty(String key);

	/**
	 * The same lookup as getProperty; null when the key is not set.
	 */
	default String getString(String key)
	{
		return getProperty(key);
	}
}
