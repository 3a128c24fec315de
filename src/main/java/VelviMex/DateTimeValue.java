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
}
