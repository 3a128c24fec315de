package VelviMex;

/**
 * A row of a system table under its key ("" when it has none).
 */
class RowEntry
{
	/**
	 * Both fields are set once and read directly within the package.
	 */
	final String key;
	final OrderedMap values;

	public RowEntry(String key, OrderedMap values)
	{
		this.key = key;
		this.values = values;
	}
}
