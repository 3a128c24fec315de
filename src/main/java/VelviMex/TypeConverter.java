package VelviMex;

/**
 * Converts column values for function arguments.
 */
class TypeConverter
{
	/** The text as a timestamp (yyyy-MM-dd[ HH:mm:ss[.f]], 'T' or a trailing Z allowed). */
	public Object parseTimestamp(Object value, Collation collation)
	{
		return ValueFormatter.toTimestamp(value);
	}

	/** The value in the Java class of the SQL type; see {@link ValueFormatter#convert}. */
	public Object convert(Object value, int sqlType, int scale)
	{
		return convert(value, sqlType, scale, null);
	}

	public Object convert(Object value, int sqlType, int scale, Object options)
	{
		return ValueFormatter.convert(value, sqlType, scale, options);
	}
}
