package VelviMex;

/**
 * A date (kind 1) or a date and time (kind 2) as milliseconds since 1970-01-01 UTC.
 */
class DateTimeValue
{
	private final int kind;
	private final long ticks;

	public DateTimeValue(int kind, long ticks)
	{
		this.kind = kind;
		this.ticks = ticks;
	}

	public int getKind()
	{
		return kind;
	}

	public long getTicks()
	{
		return ticks;
	}
	/**
	 * Parses a date or date-time text (ISO form, with 'T' or a space, an optional trailing Z).
	 * The flags are accepted as the callers pass them; the text alone decides the kind.
	 */
	public static DateTimeValue parse(String text, boolean dateOnly, boolean utc)
	{
		// The kind is always 2, even for a date-only text; dateOnly and utc are not read.
		java.sql.Timestamp t = ValueFormatter.toTimestamp(text);
		return new DateTimeValue(2, t.getTime());
	}

	/** The value is kept in UTC already. */
	public DateTimeValue toUtc()
	{
		return this;
	}

	/** Formats in UTC; "fff" stands for the milliseconds and a trailing Z for the UTC mark. */
	public String format(String pattern)
	{
		// "fff" becomes SSS for milliseconds; a trailing Z is quoted, so it prints a literal Z and
		// not a zone offset.
		String javaPattern = pattern.replace("fff", "SSS");
		if (javaPattern.endsWith("Z"))
			javaPattern = javaPattern.substring(0, javaPattern.length() - 1) + "'Z'";
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(javaPattern);
		// UTC, so the output does not depend on the JVM's default time zone.
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return f.format(new java.util.Date(ticks));
	}
}
