package VelviMex;

/**
 * The default type attributes under the name ModFunction uses; see {@link TypeResolver}.
 */
class TypeDefaults extends TypeResolver
{
	/** {precision, scale, displaySize} of the type under the dialect. */
	public static int[] lookup(Dialect dialect, int sqlType, Integer precision, Integer scale, Integer size, boolean signed)
	{
		return getTypeAttributes(dialect, sqlType, precision, scale, size, signed);
	}
}
