package VelviMex;

import java.sql.Types;

/**
 * A constant value: its kind and its text (null for NULL).
 */
class Constant
{
	private static final Constant NULL = new Constant(DataType.NULL, null);
	private static final Constant TRUE = new Constant(DataType.BOOLEAN, "TRUE");

	private final DataType type;
	private final String text;

	public Constant(DataType type, String text)
	{
		this.type = type;
		this.text = text;
	}

	/** A constant of a java.sql.Types kind; extra is not used. */
	public Constant(int sqlType, Object value, Object extra)
	{
		// BOOLEAN needs a BOOLEAN or BIT type and a non-null value; otherwise any Number is NUMBER
		// and anything else is STRING. The text is value.toString().
		this(value == null ? DataType.NULL : sqlType == Types.BOOLEAN || sqlType == Types.BIT ? DataType.BOOLEAN
			: value instanceof Number ? DataType.NUMBER : DataType.STRING, value == null ? null : value.toString());
	}

	public static Constant nullConstant()
	{
		return NULL;
	}

	/** The shared TRUE constant (compared by identity). */
	public static Constant trueConstant()
	{
		return TRUE;
	}

	public DataType getDataType()
	{
		return type;
	}

	public boolean isNull()
	{
		return type == DataType.NULL;
	}

	public String getString()
	{
		return text;
	}

	public String getString(String dflt)
	{
		return asString(dflt);
	}

	public String asString(String dflt)
	{
		return text == null ? dflt : text;
	}

	/** The value as a whole number, or dflt when it is NULL; text that is no number throws. */
	public long getNumber(long dflt) throws Exception
	{
		if (text == null)
			return dflt;
		try
		{
			// Spaces are trimmed, and the value must be whole and fit in a long: "2.0" gives 2,
			// while "2.5" and "1e20" throw.
			return new java.math.BigDecimal(text.trim()).longValueExact();
		}
		catch (ArithmeticException | NumberFormatException e)
		{
			throw ParseErrors.create("'" + text + "' is not a whole number.");
		}
	}

	@Override
	public String toString()
	{
		switch (type)
		{
			case NULL:
				return "NULL";
			case STRING:
				// Single quotes are doubled for SQL: it's becomes 'it''s'.
				return "'" + text.replace("'", "''") + "'";
			default:
				// NUMBER and BOOLEAN text is written without quotes.
				return text;
		}
	}
}
