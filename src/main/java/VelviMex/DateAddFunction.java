package VelviMex;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

/**
 * SQL DATEADD(unit, n, datetime) (TIMESTAMPADD is rewritten to it): the date-time moved by n units
 * of YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND or MILLISECOND.
 */
class DateAddFunction extends ScalarFunction
{
	public DateAddFunction()
	{
		// 93 is the timestamp type code, matching the Timestamp this returns.
		super("DATEADD", 93, 3, 3);
	}

	@Override
	public Object evaluate(QueryContext context, Object[] args) throws Exception
	{
		// When checkArguments rejects the arguments, the result is SQL NULL, not an error.
		if (!checkArguments(args, true))
			return null;
		// Locale.ROOT keeps a default locale such as Turkish from changing the case of the "I" in
		// MINUTE and MILLISECOND.
		String unit = ArgConverter.asString(args[0], "").toUpperCase(Locale.ROOT);
		long n = ArgConverter.toLong(args[1], 0);
		LocalDateTime t = ValueFormatter.toTimestamp(args[2]).toLocalDateTime();
		switch (unit)
		{
			case "YEAR": t = t.plusYears(n); break;
			// Three months per quarter; plusMonths clamps to the month's end, so 31 August plus 2
			// quarters gives the last day of February.
			case "QUARTER": t = t.plusMonths(3 * n); break;
			case "MONTH": t = t.plusMonths(n); break;
			case "WEEK": t = t.plusWeeks(n); break;
			case "DAY": t = t.plusDays(n); break;
			case "HOUR": t = t.plusHours(n); break;
			case "MINUTE": t = t.plusMinutes(n); break;
			case "SECOND": t = t.plusSeconds(n); break;
			case "MILLISECOND": t = t.plus(n, ChronoUnit.MILLIS); break;
			default:
				// An unknown unit fails the call.
				throw ErrorMapper.createException(ErrorCategory.SQL, "DATEADD does not know the unit '{0}'.", new Object[] { unit });
		}
		return Timestamp.valueOf(t);
	}
}
