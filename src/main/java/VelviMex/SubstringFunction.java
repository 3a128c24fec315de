/*
 * SUBSTRING query function with a 1-based start and an optional length.
 */
package VelviMex;

public class SubstringFunction extends AbstractFunction
{
	//********************************************************************
	//	Constructor
	//********************************************************************

	public SubstringFunction()
	{
		super("SUBSTRING", 12, 2, 3);
	}
	
	//********************************************************************
	//	Overrides
	//********************************************************************

	@Override
	public Object evaluate(QueryContext queryContext, Object[] arguments) throws Exception
	{
		if (!validateArgs(arguments, true)) return null;

		String value = ArgConverter.asString(arguments[0], (String)null);
		int start = -1;
		int len = -1;

		// the start position is 1-based

		start = ArgConverter.asInt(arguments[1], 0);
		// A start of 0 or below is treated as 1. Example: SUBSTRING('hello', 2, 3) gives index 1
		// and returns ell.
		start = (start - 1 < 0) ? 0 : start - 1;

		// A start past the end gives an empty string before the length is checked.
		if (start >= value.length()) return "";

		len = value.length() - start;

		if (arguments.length > 2) len = ArgConverter.asInt(arguments[2], 0);

		if (len < 0)
		{
			throw QueryErrors.create("Function", QueryErrors.createCause("You must specify a positive number for the length."), new Object[0]);
		}
		else
		{
			// A length running past the end is clipped to the end of the string.
			return value.substring(start, Math.min(value.length(), start + len));
		}
	}
}
