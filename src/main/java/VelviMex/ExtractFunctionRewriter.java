/*
 * Checks that an EXTRACT call has two arguments and a unit given as a keyword or a constant, then
 * builds a new call with that unit as an upper-case string literal, keeping the alias and the
 * date-time argument.
 */
package VelviMex;

import java.util.Locale;

/**
 * Normalizes EXTRACT(unit, datetime): the unit becomes an upper-case text literal, and a unit the
 * engine does not know is refused.
 */
class ExtractFunctionRewriter
{
	/**
	 * Must list the same units as the switch in ExtractFunction.evaluate.
	 */
	private static final String[] UNITS = { "YEAR", "QUARTER", "MONTH", "WEEK", "DAY", "HOUR", "MINUTE", "SECOND", "MILLISECOND", "MICROSECOND" };

	public Expression rewrite(FunctionCall call) throws Exception
	{
		if (call.getArguments().size() != 2)
			throw ErrorMapper.createException(ErrorCategory.SQL, "EXTRACT takes a unit and a date-time.", new Object[0]);
		Expression2 unit = call.getArguments().get(0);
		// Any other kind of argument leaves name null, which matches no unit and so ends in the
		// error below.
		String name = unit instanceof Keyword ? ((Keyword) unit).getText() : unit.isConstant() ? unit.getConstant().getString() : null;
		name = name == null ? null : name.toUpperCase(Locale.ROOT);
		for (String known : UNITS)
		{
			if (known.equals(name))
			{
				ClauseList<Expression2> args = new ClauseList<Expression2>();
				args.add(new Literal(DataType.STRING, name));
				args.add(call.getArguments().get(1));
				return new FunctionCall("EXTRACT", call.getAlias(), args);
			}
		}
		throw ErrorMapper.createException(ErrorCategory.SQL, "EXTRACT does not know the unit '{0}'.", new Object[] { String.valueOf(unit) });
	}
}
