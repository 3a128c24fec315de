package VelviMex;

/**
 * Maps type names of the data source to the type names of a dialect's table definition.
 */
final class TypeMapper
{
	private TypeMapper()
	{
	}

	/** The type name for a table definition; the dialects here name every type as the source does. */
	public static String mapType(String typeName, Dialect dialect)
	{
		return typeName;
	}
}
