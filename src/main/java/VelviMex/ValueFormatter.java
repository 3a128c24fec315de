/*
 * Implements the conversions by the class of the value. toDecimal is the shared numeric path that
 * toLong and toBoolean build on, and toTimestamp parses text into a Timestamp. convert dispatches
 * on a type code to these helpers. The helpers return their default for null or for text that does
 * not parse, except toTimestamp, which returns null for null and throws for text it cannot parse.
 */
package VelviMex;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Converts values between the Java classes of the SQL types (java.sql.Types, and the driver's
 * unsigned codes 5000-5003 for TINYINT, SMALLINT, INTEGER and BIGINT).
 */
class ValueFormatter
{
	/** The value as a double, or dflt when it is null or no number. */
	public static double toDouble(Object value, double dflt)
	{
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		if (value == null)
			return dflt;
		try
		{
			return Double.parseDouble(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return dflt;
		}
	}

	public static long toLong(Object value, long dflt)
	{
		// Whole-number classes are read directly. Anything else goes through toDecimal and is
		// truncated toward zero, so 2.9 gives 2 and -2.9 gives -2.
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
			return ((Number) value).longValue();
		BigDecimal d = toDecimal(value, null);
		return d == null ? dflt : d.setScale(0, RoundingMode.DOWN).longValue();
	}

	public static BigDecimal toDecimal(Object value, BigDecimal dflt)
	{
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		if (value instanceof BigInteger)
			return new BigDecimal((BigInteger) value);
		// BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 stays 0.1 rather than
		// its exact binary expansion.
		if (value instanceof Double || value instanceof Float)
			return BigDecimal.valueOf(((Number) value).doubleValue());
		if (value instanceof Number)
			return BigDecimal.valueOf(((Number) value).longValue());
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		if (value == null)
			return dflt;
		try
		{
			return new BigDecimal(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return dflt;
		}
	}

	/** The value as text; byte arrays are taken as UTF-8, dates in JDBC escape form. */
	public static String toText(Object value, String dflt)
	{
		if (value == null)
			return dflt;
		if (value instanceof byte[])
			return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
		if (value instanceof char[])
			return new String((char[]) value);
		// toPlainString avoids the exponent form, so 1E+3 gives "1000".
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		return value.toString();
	}

	/** true/false, yes/no, on/off or a number (non-zero is true); dflt otherwise. */
	public static boolean toBoolean(Object value, boolean dflt)
	{
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		if (value == null)
			return dflt;
		String s = value.toString().trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on"))
			return true;
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off"))
			return false;
		// Other text is parsed as a number, so "0" and "0.0" give false and "2" gives true; text
		// that does not parse gives dflt.
		BigDecimal d = toDecimal(s, null);
		return d == null ? dflt : d.signum() != 0;
	}

	public static Timestamp toTimestamp(Object value)
	{
		if (value == null)
			return null;
		if (value instanceof Timestamp)
			return (Timestamp) value;
		if (value instanceof java.util.Date)
			return new Timestamp(((java.util.Date) value).getTime());
		if (value instanceof Number)
			return new Timestamp(((Number) value).longValue());
		// Every 'T' becomes a space and a trailing Z is dropped without any zone shift. A text of
		// 10 characters, taken as a date alone, gets midnight added.
		String s = value.toString().trim().replace('T', ' ');
		if (s.endsWith("Z"))
			s = s.substring(0, s.length() - 1);
		if (s.length() == 10)
			s += " 00:00:00";
		try
		{
			return Timestamp.valueOf(s);
		}
		catch (IllegalArgumentException e)
		{
			// The message carries the original value. ValueComparer and ValueReader catch this
			// exception to fall back.
			throw new IllegalArgumentException("Can't convert the value '" + value + "' to a date or time.", e);
		}
	}

	/**
	 * The value in the Java class of the SQL type (scale for DECIMAL/NUMERIC); null stays null,
	 * type -99 keeps the value as it is.
	 */
	public static Object convert(Object value, int sqlType, int scale, Object options)
	{
		if (value == null)
			return null;
		switch (sqlType)
		{
			// Text that is not a known word or number becomes false.
			case -7:
			case 16:
				return Boolean.valueOf(toBoolean(value, false));
			// Integral codes go through toLong and are narrowed by a cast, so an out-of-range
			// value wraps: 300 under the byte code gives 44. The unsigned codes share the signed
			// classes, except the largest, which becomes a BigInteger.
			case -6:
				return Byte.valueOf((byte) toLong(value, 0));
			case 5:
			case 5000:
				return Short.valueOf((short) toLong(value, 0));
			case 4:
			case 5001:
				return Integer.valueOf((int) toLong(value, 0));
			case -5:
			case 5002:
				return Long.valueOf(toLong(value, 0));
			case 5003:
				return toDecimal(value, BigDecimal.ZERO).toBigInteger();
			case 6:
			case 8:
				return Double.valueOf(toDouble(value, 0));
			case 7:
				return Float.valueOf((float) toDouble(value, 0));
			// The scale applies only when it is positive and rounds half up, so 2.345 with scale 2
			// gives 2.35.
			case 2:
			case 3:
			{
				BigDecimal d = toDecimal(value, BigDecimal.ZERO);
				return scale > 0 ? d.setScale(scale, RoundingMode.HALF_UP) : d;
			}
			case 1:
			case 12:
			case -1:
			case -9:
			case -15:
			case -16:
				return toText(value, null);
			// The date keeps the timestamp's full millisecond time, with the time of day included.
			case 91:
				return new Date(toTimestamp(value).getTime());
			case 92:
				// A time text of up to 8 characters gets a fixed date put before it, so that
				// Timestamp.valueOf can parse it.
				return new Time(toTimestamp(value.toString().length() <= 8 ? "1970-01-01 " + value : value).getTime());
			case 93:
				return toTimestamp(value);
			// Binary codes keep a byte array as it is and encode any other value's text as UTF-8.
			case -2:
			case -3:
			case -4:
				return value instanceof byte[] ? value : toText(value, "").getBytes(java.nio.charset.StandardCharsets.UTF_8);
			// Any code not listed, -99 among them, returns the value unchanged.
			default:
				return value;
		}
	}
}
