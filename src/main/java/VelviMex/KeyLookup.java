package VelviMex;

import java.util.List;

/**
 * The keys a command changes: the table, the names of its key columns, and the key values of
 * the rows (one value, or one array of values for a key of several columns, a row).
 */
class KeyLookup
{
	private final String table;
	private final String[] names;
	private final List<Object> values;

	/**
	 * The table, names and values are held as given, not copied. A caller that changes the list or
	 * array changes this lookup.
	 */
	public KeyLookup(String table, String[] names, List<Object> values)
	{
		this.table = table;
		this.names = names;
		this.values = values;
	}

	public String getTable()
	{
		return table;
	}

	public String[] getNames()
	{
		return names;
	}

	public List<Object> getValues()
	{
		return values;
	}
}
