package VelviMex;

import java.util.Locale;

/**
 * SQL UPPER(text) (UCASE is rewritten to it).
 */
class UpperFunction extends ScalarFunction
{
	public UpperFunction()
	{
		super("UPPER", 12, 1, 1);
	}

	@Override
	public Object evaluate(QueryContext context, Object[] args) throws Exception
	{
		if (!checkArguments(args, true))
			return null;
		return ArgConverter.asString(args[0], "").toUpperCase(Locale.ROOT);
	}
}
