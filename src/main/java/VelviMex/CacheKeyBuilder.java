package VelviMex;

/**
 * Builds the key under which metadata of a catalog, schema and table is cached; names are
 * matched without regard to case, and a missing part counts as empty.
 */
final class CacheKeyBuilder
{
	private CacheKeyBuilder()
	{
	}

	public static String build(String catalog, String schema, String table)
	{
		return (part(catalog) + "\u0000" + part(schema) + "\u0000" + part(table)).toLowerCase();
	}

	private static String part(String name)
	{
		return name == null ? "" : name;
	}
}
