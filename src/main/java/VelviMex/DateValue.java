package VelviMex;

/**
 * A date-time value of the search filter, shifted by whole seconds to turn a strict bound into
 * an inclusive one.
 */
class DateValue
{
	private long millis;

	private DateValue(long millis)
	{
		this.millis = millis;
	}

	/** Parses as DateTimeValue.parse does. */
	public static DateValue parse(String text, boolean dateOnly, boolean utc)
	{
		return new DateValue(DateTimeValue.parse(text, dateOnly, utc).getTicks());
	}

	public void shift(int seconds)
	{
		// 1000L keeps the product in long; a negative count moves the value earlier, so shift(-1)
		// takes off 1000 ms.
		this.millis += seconds * 1000L;
	}

	public String format(String pattern)
	{
		return new DateTimeValue(2, this.millis).format(pattern);
	}
}
