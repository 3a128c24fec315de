/*
 * Computes one field of a date-time argument for the unit named by the first argument; the unit is
 * matched without regard to case, and an unknown unit is an SQL error.
 */
package VelviMex;

import java.time.LocalDateTime;
import java.util.Locale;

/**
 * SQL EXTRACT(unit, datetime) (MICROSECOND(x) is rewritten to it): one field of the date-time, the
 * fraction of the second in milliseconds or microseconds.
 */
class ExtractFunction extends ScalarFunction
{
	public ExtractFunction()
	{
		super("EXTRACT", 4, 2, 2);
	}

	@Override
	public Object evaluate(QueryContext context, Object[] args) throws Exception
	{
		// When checkArguments rejects the arguments, the result is SQL NULL, not an error.
		if (!checkArguments(args, true))
			return null;
		String unit = ArgConverter.asString(args[0], "").toUpperCase(Locale.ROOT);
		LocalDateTime t = ValueFormatter.toTimestamp(args[1]).toLocalDateTime();
		switch (unit)
		{
			case "YEAR": return t.getYear();
			// Months 1 to 3 give quarter 1; May gives (5 + 2) / 3 = 2, and December gives 14 / 3 =
			// 4.
			case "QUARTER": return (t.getMonthValue() + 2) / 3;
			case "MONTH": return t.getMonthValue();
			case "WEEK": return t.get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR);
			case "DAY": return t.getDayOfMonth();
			case "HOUR": return t.getHour();
			case "MINUTE": return t.getMinute();
			case "SECOND": return t.getSecond();
			// The fraction is truncated: 123456789 ns gives 123 here and 123456 for MICROSECOND
			// below.
			case "MILLISECOND": return t.getNano() / 1000000;
			case "MICROSECOND": return t.getNano() / 1000;
			default:
				throw ErrorMapper.createException(ErrorCategory.SQL, "EXTRACT does not know the unit '{0}'.", new Object[] { unit });
		}
	}
}
