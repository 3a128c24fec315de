package VelviMex;

/**
 * Function arguments read as text or numbers (see {@link ValueFormatter}).
 */
class ArgConverter extends ValueFormatter
{
	public static String asString(Object value, String dflt)
	{
		return toText(value, dflt);
	}

	public static int asInt(Object value, int dflt)
	{
		// Narrowed from long, so a value outside the int range keeps only its low 32 bits.
		return (int) toLong(value, dflt);
	}
}
