package VelviMex;

/**
 * One catalog as a database connection lists it.
 */
public class CatalogInfo
{
	/**
	 * Kept exactly as the connection reports it; case is not changed.
	 */
	private final String name;

	public CatalogInfo(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
