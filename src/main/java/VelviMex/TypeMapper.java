package VelviMex;

/**
 * Maps names of the data source to names for a table definition of a dialect.
 */
final class TypeMapper
{
	private TypeMapper()
	{
	}

	/**
	 * The column name for a table definition: characters other than letters, digits and _ become
	 * _, so the name is the same under every quoting of the dialect.
	 */
	public static String mapType(String columnName, Dialect dialect)
	{
		return columnName.replaceAll("[^\\p{L}\\p{N}_]", "_");
	}
}
