package VelviMex;

/**
 * A key column of a connection's stored rows, by name.
 */
public class KeyColumn
{
	private final String name;

	public KeyColumn(String name)
	{
		// The name is kept as given, null included.
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
