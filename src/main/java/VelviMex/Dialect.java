package VelviMex;

import java.math.BigDecimal;

/**
 * The SQL dialect of a session: quoting of names and the coercion of values in expressions.
 */
class Dialect extends Dialect2
{
	/**
	 * One shared instance, used wherever the default dialect is wanted.
	 */
	public static final Dialect DEFAULT = new Dialect();

	/** The name in double quotes, with inner quotes doubled. */
	public String quote(String name)
	{
		// The name a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	public String asString(Object value, String dflt)
	{
		return ValueFormatter.toText(value, dflt);
	}

	public long asLong(Object value, long dflt)
	{
		return ValueFormatter.toLong(value, dflt);
	}

	public double asDouble(Object value, double dflt)
	{
		return ValueFormatter.toDouble(value, dflt);
	}

	public BigDecimal asDecimal(Object value, BigDecimal dflt)
	{
		return ValueFormatter.toDecimal(value, dflt);
	}
}
