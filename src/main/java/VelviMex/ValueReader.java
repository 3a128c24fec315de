package VelviMex;

import java.math.BigDecimal;

/**
 * Reads values in the domain a comparison works in: text, whole numbers, decimals, doubles,
 * dates, date-times and logical values. A value that does not convert gives the default.
 */
class ValueReader
{
	private final DataContext context;

	public ValueReader(DataContext context)
	{
		this.context = context;
	}

	public String getString(Object value, String dflt)
	{
		return ValueFormatter.toText(value, dflt);
	}

	public long getLong(Object value, long dflt)
	{
		return ValueFormatter.toLong(value, dflt);
	}

	public BigDecimal getDecimal(Object value, BigDecimal dflt)
	{
		return ValueFormatter.toDecimal(value, dflt);
	}

	public double getDouble(Object value, double dflt)
	{
		return ValueFormatter.toDouble(value, dflt);
	}

	public boolean getBoolean(Object value, boolean dflt)
	{
		return ValueFormatter.toBoolean(value, dflt);
	}

	/** The value as a date (kind 1), the time of day cut off in UTC. */
	public DateTimeValue getDate(Object value, DateTimeValue dflt)
	{
		DateTimeValue v = getDateTime(value, null);
		if (v == null)
			return dflt;
		// floorDiv rounds down before the epoch too: -1 ms gives the day starting at -86400000.
		return new DateTimeValue(1, Math.floorDiv(v.getTicks(), 86400000L) * 86400000L);
	}

	public DateTimeValue getDateTime(Object value, DateTimeValue dflt)
	{
		// An existing DateTimeValue is returned as it is, whatever its kind.
		if (value instanceof DateTimeValue)
			return (DateTimeValue) value;
		try
		{
			java.sql.Timestamp t = ValueFormatter.toTimestamp(value);
			return t == null ? dflt : new DateTimeValue(2, t.getTime());
		}
		catch (IllegalArgumentException e)
		{
			// Text that can't be read as a time gives dflt instead of throwing.
			return dflt;
		}
	}
}
